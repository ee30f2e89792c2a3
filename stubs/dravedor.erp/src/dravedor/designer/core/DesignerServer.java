/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.designer.core;

public class DesignerServer {

	/** 数据库同步时忽略的表名规则（仅供编译） */
	public static String[] db_ignoreRegexs = new String[0];
}
