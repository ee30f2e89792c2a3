/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package info.dravedor.got.database;

/** 数据库（仅供编译，插件未调用其成员） */
public interface Database {
}
