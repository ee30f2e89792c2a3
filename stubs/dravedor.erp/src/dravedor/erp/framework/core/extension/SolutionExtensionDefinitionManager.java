/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.Descriptors;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 应用扩展管理：每次读取 layers/ext/ 下的 <应用>/Extension.xml（源码）与 <应用>.app.ext（二进制） */
public class SolutionExtensionDefinitionManager {

	public List<SolutionExtensionDefinition> getSolutionExtensions() {
		Map<String, SolutionExtensionDefinition> extensions = new LinkedHashMap<>();
		File[] files = new File(Descriptors.getLayersDir(), "ext").listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory() && new File(file, "Extension.xml").isFile()) {
					extensions.put(file.getName(), new SolutionExtensionDefinition(file, SolutionExtensionDeploymentMode.Source));
				} else if (file.isFile() && file.getName().endsWith(".app.ext")) {
					String name = file.getName().substring(0, file.getName().length() - ".app.ext".length());
					extensions.putIfAbsent(name, new SolutionExtensionDefinition(file, SolutionExtensionDeploymentMode.Package));
				}
			}
		}
		return new ArrayList<>(extensions.values());
	}

	public SolutionExtensionDefinition getSolutionExtension(String solutionName) {
		return getSolutionExtensions().stream().filter(e -> e.getSolutionName().equals(solutionName)).findFirst()
				.orElse(null);
	}

	/** 描述文件每次都重新读取，解析即刷新 */
	public void resolveSolutionExtensions() {
	}
}
