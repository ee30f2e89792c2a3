/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.core;

import java.io.File;

/** 框架环境：ERP 根目录取自系统属性 dravedor.dir */
public class FrameworkEnvironment {

	public static File getDravedorDir() {
		return new File(System.getProperty("dravedor.dir"));
	}
}
