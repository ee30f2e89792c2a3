/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.solution.SolutionLayerDependency;

/** 插件对层的依赖：与应用对层的依赖相同（层、空间、版本） */
public class SolutionPluginLayerDependency extends SolutionLayerDependency {
}
