/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.designer.services;

import dravedor.designer.core.solution.SolutionDefiner;
import dravedor.erp.framework.core.Descriptors;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionLayerDependency;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.Element;

/** 应用服务 */
public class SolutionService {

	/** 创建源码应用：layers/app/<应用>/Application.xml，依赖从根层起的各层，对象层、行业层按勾选绑定层空间 */
	public void createSolution(String solutionName, String label, boolean bindObject, boolean bindIndustry) {
		File solutionDir = new File(Descriptors.getLayersDir(), "app/" + solutionName);
		if (solutionDir.exists() || new File(Descriptors.getLayersDir(), "app/" + solutionName + ".app").exists()) {
			throw new RuntimeException(String.format("应用%s已存在", solutionName));
		}
		new File(solutionDir, "model").mkdirs();
		new File(solutionDir, "binary/lib").mkdirs();
		List<SolutionLayerDependency> dependencies = new ArrayList<>();
		for (String[] item : Descriptors.bindLayers(bindObject, bindIndustry)) {
			SolutionLayerDependency dependency = new SolutionLayerDependency();
			dependency.setLayerName(item[0]);
			dependency.setNamespace(item[1]);
			dependency.setLayerVersion(item[2]);
			dependencies.add(dependency);
		}
		ObjectContainer.getInstance(SolutionDefiner.class).defineSolution(solutionDir, UUID.randomUUID().toString(),
				solutionName, label, "1.0.0", "", dependencies, new ArrayList<>());
	}

	/** 打包应用扩展前写入新版本：layers/ext/<应用>/Extension.xml */
	public void packSolutionExtension(String solutionName, String version) {
		File extensionFile = new File(Descriptors.getLayersDir(), "ext/" + solutionName + "/Extension.xml");
		if (!extensionFile.isFile()) {
			throw new RuntimeException(String.format("应用扩展%s不是源码", solutionName));
		}
		Document document = FileUtils.readFileToDocument(extensionFile);
		Element versionElement = document.getRootElement().element("version");
		if (versionElement == null) {
			versionElement = document.getRootElement().addElement("version");
		}
		versionElement.setText(version);
		FileUtils.writeDocumentToFile(extensionFile, document);
	}
}
