/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.Descriptors;

import java.io.File;

import org.dom4j.Element;

/** 应用定义，读自 Application.xml */
public class SolutionDefinition {

	private String solutionId;
	private String solutionName;
	private String solutionLabel;
	private String solutionVersion;
	private String solutionDescription;
	private SolutionDeploymentMode deploymentMode;
	private String solutionDir;

	SolutionDefinition(File location, SolutionDeploymentMode deploymentMode) {
		Element root = Descriptors.read(location, "Application.xml");
		this.solutionId = root.elementTextTrim("id");
		this.solutionName = root.elementTextTrim("name");
		this.solutionLabel = root.elementTextTrim("label");
		this.solutionVersion = root.elementTextTrim("version");
		this.solutionDescription = root.elementTextTrim("description");
		this.deploymentMode = deploymentMode;
		this.solutionDir = location.getAbsolutePath();
	}

	public String getSolutionId() {
		return solutionId;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public String getSolutionLabel() {
		return solutionLabel;
	}

	public String getSolutionVersion() {
		return solutionVersion;
	}

	public String getSolutionDescription() {
		return solutionDescription;
	}

	public SolutionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	/** 源码应用为应用目录，二进制应用为应用包文件 */
	public String getSolutionDir() {
		return solutionDir;
	}
}
