/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.Descriptors;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 应用插件管理：每次读取 layers/plg/<应用>/ 下的 <插件>/ApplicationPlugin.xml（源码）与 <插件>.plugin（二进制） */
public class SolutionPluginDefinitionManager {

	public List<SolutionPluginDefinition> getSolutionPlugins(String solutionName) {
		Map<String, SolutionPluginDefinition> plugins = new LinkedHashMap<>();
		File[] files = new File(Descriptors.getLayersDir(), "plg/" + solutionName).listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory() && new File(file, "ApplicationPlugin.xml").isFile()) {
					plugins.put(file.getName(), new SolutionPluginDefinition(file, SolutionPluginDeploymentMode.Source));
				} else if (file.isFile() && file.getName().endsWith(".plugin")) {
					String name = file.getName().substring(0, file.getName().length() - ".plugin".length());
					plugins.putIfAbsent(name, new SolutionPluginDefinition(file, SolutionPluginDeploymentMode.Package));
				}
			}
		}
		return new ArrayList<>(plugins.values());
	}

	public SolutionPluginDefinition getSolutionPlugin(String pluginName) {
		File[] solutionDirs = new File(Descriptors.getLayersDir(), "plg").listFiles(File::isDirectory);
		if (solutionDirs != null) {
			for (File solutionDir : solutionDirs) {
				for (SolutionPluginDefinition plugin : getSolutionPlugins(solutionDir.getName())) {
					if (plugin.getName().equals(pluginName)) {
						return plugin;
					}
				}
			}
		}
		return null;
	}

	public boolean solutionPluginExists(String pluginName) {
		return getSolutionPlugin(pluginName) != null;
	}

	/** 描述文件每次都重新读取，解析即刷新 */
	public void resolveSolutionPlugins() {
	}
}
