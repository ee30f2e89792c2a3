/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.Descriptors;
import dravedor.erp.framework.core.FrameworkEnvironment;

import java.io.File;

/** 应用扩展的位置 */
public class SolutionExtensionLocator {

	/** 扩展源码目录：LayerProject/ext_<应用> */
	public File getSolutionExtensionSourceRootDir(String solutionName) {
		return new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/LayerProject/ext_" + solutionName);
	}

	/** 扩展层：源码时为 layers/ext/<应用> 目录，否则为 layers/ext/<应用>.app.ext 包 */
	public File getSolutionExtensionFile(String solutionName) {
		File dir = new File(Descriptors.getLayersDir(), "ext/" + solutionName);
		return dir.exists() ? dir : new File(Descriptors.getLayersDir(), "ext/" + solutionName + ".app.ext");
	}
}
