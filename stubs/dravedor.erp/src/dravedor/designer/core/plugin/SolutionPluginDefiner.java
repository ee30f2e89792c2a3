/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.designer.core.plugin;

import dravedor.erp.framework.core.Descriptors;
import dravedor.erp.framework.core.plugin.SolutionPluginLayerDependency;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.List;

import org.dom4j.Document;

/** 写应用插件描述文件 ApplicationPlugin.xml */
public class SolutionPluginDefiner {

	public void defineSolution(String solutionName, String solutionVersion, String id, String pluginName,
			String version, String label, List<SolutionPluginLayerDependency> layerDependencies, File pluginDir) {
		Document document = Descriptors.create("applicationPlugin", "id", id, "name", pluginName, "label", label,
				"version", version, "solution", solutionName, "solutionVersion", solutionVersion);
		for (SolutionPluginLayerDependency dependency : layerDependencies) {
			Descriptors.addDependency(document, dependency.getLayerName(), dependency.getNamespace(),
					dependency.getLayerVersion());
		}
		FileUtils.writeDocumentToFile(new File(pluginDir, "ApplicationPlugin.xml"), document);
	}
}
