/*
 * Mutable holder for one solution's identity, its version strings, its two deployment modes and
 * its list of plugins. Every field starts null except the plugin list, which starts empty and
 * grows only through addPlugin.
 */
package dravedor.gdt.actions.os.pojo;

import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;

import java.util.ArrayList;
import java.util.List;

public class SolutionInfo {
	private String appId;
	private String appName;
	private String version;
	private String extVersion;
	/**
	 * Created up front, so getPlugins never returns null and addPlugin can append without a check.
	 */
	private List<PluginInfo> plugins = new ArrayList<>();
	private SolutionDeploymentMode solutionDeploymentMode;
	private SolutionExtensionDeploymentMode solutionExtensionDeploymentMode;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getExtVersion() {
		return extVersion;
	}

	public void setExtVersion(String extVersion) {
		this.extVersion = extVersion;
	}

	/**
	 * Returns the live list itself, so a caller that modifies it changes this object's plugins.
	 */
	public List<PluginInfo> getPlugins() {
		return plugins;
	}

	/**
	 * ArrayList allows duplicates and nulls, so adding the same plugin twice lists it twice.
	 */
	public void addPlugin(PluginInfo plugin) {
		plugins.add(plugin);
	}

	public SolutionDeploymentMode getSolutionDeploymentMode() {
		return solutionDeploymentMode;
	}

	public void setSolutionDeploymentMode(SolutionDeploymentMode solutionDeploymentMode) {
		this.solutionDeploymentMode = solutionDeploymentMode;
	}

	public SolutionExtensionDeploymentMode getSolutionExtensionDeploymentMode() {
		return solutionExtensionDeploymentMode;
	}

	public void setSolutionExtensionDeploymentMode(SolutionExtensionDeploymentMode solutionExtensionDeploymentMode) {
		this.solutionExtensionDeploymentMode = solutionExtensionDeploymentMode;
	}
}
