/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.Descriptors;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/** 应用插件定义，读自 ApplicationPlugin.xml */
public class SolutionPluginDefinition {

	private String id;
	private String name;
	private String label;
	private String version;
	private String solutionName;
	private String solutionVersion;
	private SolutionPluginDeploymentMode deploymentMode;
	private String solutionPluginDir;
	private List<SolutionPluginLayerDependency> solutionPluginLayerDependencies = new ArrayList<>();

	SolutionPluginDefinition(File location, SolutionPluginDeploymentMode deploymentMode) {
		Element root = Descriptors.read(location, "ApplicationPlugin.xml");
		this.id = root.elementTextTrim("id");
		this.name = root.elementTextTrim("name");
		this.label = root.elementTextTrim("label");
		this.version = root.elementTextTrim("version");
		this.solutionName = root.elementTextTrim("solution");
		this.solutionVersion = root.elementTextTrim("solutionVersion");
		this.deploymentMode = deploymentMode;
		this.solutionPluginDir = location.getAbsolutePath();
		for (String[] item : Descriptors.dependencies(root)) {
			SolutionPluginLayerDependency dependency = new SolutionPluginLayerDependency();
			dependency.setLayerName(item[0]);
			dependency.setNamespace(item[1]);
			dependency.setLayerVersion(item[2]);
			solutionPluginLayerDependencies.add(dependency);
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getVersion() {
		return version;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public String getSolutionVersion() {
		return solutionVersion;
	}

	public SolutionPluginDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	/** 源码插件为插件目录，二进制插件为插件包文件 */
	public String getSolutionPluginDir() {
		return solutionPluginDir;
	}

	public List<SolutionPluginLayerDependency> getSolutionPluginLayerDependencies() {
		return solutionPluginLayerDependencies;
	}
}
