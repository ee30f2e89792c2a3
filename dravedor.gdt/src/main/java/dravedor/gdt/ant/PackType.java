package dravedor.gdt.ant;

/**
 * 打包类型，对应构建文件中的 init.&lt;类型&gt; 目标
 */
public enum PackType {
	/** 底座层 */
	Lyr,
	/** 应用层 */
	APP,
	/** 插件层 */
	Plg,
	/** 扩展层 */
	Ext
}
