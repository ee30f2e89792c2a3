/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.designer.core.solution;

import dravedor.erp.framework.core.Descriptors;
import dravedor.erp.framework.core.solution.SolutionLayerDependency;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/** 写应用描述文件 Application.xml */
public class SolutionDefiner {

	public void defineSolution(File solutionDir, String id, String solutionName, String label, String version,
			String description, List<SolutionLayerDependency> layerDependencies, List<String> solutionDependencies) {
		Document document = Descriptors.create("application", "id", id, "name", solutionName, "label", label,
				"version", version, "description", description);
		for (SolutionLayerDependency dependency : layerDependencies) {
			Descriptors.addDependency(document, dependency.getLayerName(), dependency.getNamespace(),
					dependency.getLayerVersion());
		}
		Element solutions = document.getRootElement().addElement("solutionDependencies");
		for (String solution : solutionDependencies) {
			solutions.addElement("solution").setText(solution);
		}
		FileUtils.writeDocumentToFile(new File(solutionDir, "Application.xml"), document);
	}
}
