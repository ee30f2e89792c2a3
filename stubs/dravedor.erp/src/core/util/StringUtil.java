/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package core.util;

public class StringUtil {

	public static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}
}
