/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** 对象容器：每个类一个实例 */
public class ObjectContainer {

	private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> type) {
		return (T) instances.computeIfAbsent(type, t -> {
			try {
				return t.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(String.format("创建%s实例错误", t.getName()), e);
			}
		});
	}
}
