/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.Descriptors;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 应用管理：每次读取 layers/app/ 下的 <应用>/Application.xml（源码）与 <应用>.app（二进制） */
public class SolutionDefinitionManager {

	public List<SolutionDefinition> getSolutions() {
		Map<String, SolutionDefinition> solutions = new LinkedHashMap<>();
		File[] files = new File(Descriptors.getLayersDir(), "app").listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory() && new File(file, "Application.xml").isFile()) {
					solutions.put(file.getName(), new SolutionDefinition(file, SolutionDeploymentMode.Source));
				} else if (file.isFile() && file.getName().endsWith(".app")) {
					String name = file.getName().substring(0, file.getName().length() - ".app".length());
					solutions.putIfAbsent(name, new SolutionDefinition(file, SolutionDeploymentMode.Package));
				}
			}
		}
		return new ArrayList<>(solutions.values());
	}

	public SolutionDefinition getSolution(String solutionName) {
		return getSolutions().stream().filter(s -> s.getSolutionName().equals(solutionName)).findFirst().orElse(null);
	}
}
