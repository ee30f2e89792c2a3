/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.designer.core.plugin;

import dravedor.erp.framework.core.Descriptors;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginLayerDependency;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** 创建源码应用插件：layers/plg/<应用>/<插件>/ApplicationPlugin.xml */
public class SolutionPluginFactory {

	public void createSolutionPlugin(String solutionName, String pluginName, String label, boolean bindObject,
			boolean bindIndustry) {
		SolutionDefinition solution = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
		if (solution == null) {
			throw new RuntimeException(String.format("应用%s不存在", solutionName));
		}
		File pluginDir = new File(Descriptors.getLayersDir(), String.format("plg/%s/%s", solutionName, pluginName));
		if (pluginDir.exists()) {
			throw new RuntimeException(String.format("插件%s已存在", pluginName));
		}
		new File(pluginDir, "model").mkdirs();
		new File(pluginDir, "binary/lib").mkdirs();
		List<SolutionPluginLayerDependency> dependencies = new ArrayList<>();
		for (String[] item : Descriptors.bindLayers(bindObject, bindIndustry)) {
			SolutionPluginLayerDependency dependency = new SolutionPluginLayerDependency();
			dependency.setLayerName(item[0]);
			dependency.setNamespace(item[1]);
			dependency.setLayerVersion(item[2]);
			dependencies.add(dependency);
		}
		ObjectContainer.getInstance(SolutionPluginDefiner.class).defineSolution(solutionName,
				solution.getSolutionVersion(), UUID.randomUUID().toString(), pluginName, "1.0.0", label, dependencies,
				pluginDir);
	}
}
