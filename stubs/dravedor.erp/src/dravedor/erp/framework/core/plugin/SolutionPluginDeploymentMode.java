/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.core.plugin;

/** 部署模式：Source 源码目录，Package 二进制包 */
public enum SolutionPluginDeploymentMode {
	Source, Package
}
