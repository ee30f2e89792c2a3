/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.core;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.ui.IStartup;

/**
 * 启动时安装 ERP 环境：给出样例目录 dravedor.sample 且 dravedor.dir 尚不存在时，复制样例并导入工程；
 * dravedor.layers 列出的层（如 obj,iny,ent）在导入前作为源码层创建
 */
public class DravedorStartup implements IStartup {

	private Logger log = Logger.getLogger(DravedorStartup.class);

	@Override
	public void earlyStartup() {
		String sample = System.getProperty("dravedor.sample");
		String dravedorDir = System.getProperty("dravedor.dir");
		if (sample == null || dravedorDir == null || new File(dravedorDir).exists()) {
			return;
		}
		try {
			DravedorSetup.prepare(new File(sample), new File(dravedorDir));
			String layers = System.getProperty("dravedor.layers", "").trim();
			DravedorSetup.createLayers(layers.isEmpty() ? new String[0] : layers.split("[, ]+"));
			DravedorSetup.importProjects(null);
		} catch (Exception e) {
			log.error("安装ERP环境错误", e);
		}
	}
}
