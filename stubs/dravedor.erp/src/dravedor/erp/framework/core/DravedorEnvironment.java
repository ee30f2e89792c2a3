/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.core;

import java.io.File;

public class DravedorEnvironment {

	public File getDravedorDir() {
		return new File(System.getProperty("dravedor.dir"));
	}

	/** 服务端容器目录 */
	public File getContainerDir() {
		return new File(getDravedorDir(), "Project/Server/DravedorERP");
	}
}
