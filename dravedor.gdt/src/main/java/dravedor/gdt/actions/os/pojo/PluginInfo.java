/*
 * Plain holder for a plug-in's id, name, version and deployment mode, with a getter and setter for
 * each field and no checks or defaults.
 */
package dravedor.gdt.actions.os.pojo;

import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;

public class PluginInfo {
	private String pluginId;
	private String pluginName;
	private String version;
	/**
	 * Deployment mode of the plug-in, held as the framework's SolutionPluginDeploymentMode; null
	 * until set.
	 */
	private SolutionPluginDeploymentMode solutionPluginDeploymentMode;

	public String getPluginId() {
		return pluginId;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public SolutionPluginDeploymentMode getSolutionPluginDeploymentMode() {
		return solutionPluginDeploymentMode;
	}

	public void setSolutionPluginDeploymentMode(SolutionPluginDeploymentMode solutionPluginDeploymentMode) {
		this.solutionPluginDeploymentMode = solutionPluginDeploymentMode;
	}
}
