/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.Descriptors;

import java.io.File;

import org.dom4j.Element;

/** 应用扩展定义，读自 Extension.xml */
public class SolutionExtensionDefinition {

	private String solutionName;
	private String extensionVersion;
	private SolutionExtensionDeploymentMode deploymentMode;

	SolutionExtensionDefinition(File location, SolutionExtensionDeploymentMode deploymentMode) {
		Element root = Descriptors.read(location, "Extension.xml");
		this.solutionName = root.elementTextTrim("solution");
		this.extensionVersion = root.elementTextTrim("version");
		this.deploymentMode = deploymentMode;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public String getExtensionVersion() {
		return extensionVersion;
	}

	public SolutionExtensionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}
}
