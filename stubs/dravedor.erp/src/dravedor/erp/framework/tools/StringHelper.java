/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.tools;

public class StringHelper {

	/** 数字转字符串，左补零到指定宽度 */
	public static String long2str(long value, int width) {
		return String.format("%0" + width + "d", value);
	}
}
