/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package info.dravedor.got.database;

/** 数据库工厂（仅供编译：插件中唯一的调用方法未被调用） */
public class DatabaseFactory {

	public static Database createDatabase(String jdbcUrl, String username, String password, String[] ignoreRegexs) {
		throw new UnsupportedOperationException("替身框架不提供数据库连接");
	}
}
