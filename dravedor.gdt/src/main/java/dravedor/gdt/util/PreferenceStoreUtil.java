/*
 * Static wrapper over the JDT UI plugin's preference store, with typed getters, one setter that
 * dispatches on the value's runtime type, and two settings built on them. The real-time check flag
 * is stored inverted under the "dynamic" key, so it should be read and written only through
 * isRealTimeCheck and setRealTimeCheck. The merge-database configuration is kept as an XML string
 * and parsed into a dom4j root element on every read.
 */
package dravedor.gdt.util;

import java.io.StringReader;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * 参数首选项辅助方法
 *
 */
public class PreferenceStoreUtil {

    /**
     * Fetched once at class load; every method reads and writes this same store.
     */
    private static IPreferenceStore preferenceStore = JavaPlugin.getDefault().getPreferenceStore();

    /**
     * 是否即时检查
     * 
     * @return boolean
     */
    public static boolean isRealTimeCheck() {
        // Inverted: "dynamic" set to true means real-time checking is off.
        return !getBooleanValue("dynamic");
    }

    /**
     * 设置即时检查
     * 
     * @param realTimeCheck
     */
    public static void setRealTimeCheck(boolean realTimeCheck) {
        setValue("dynamic", !realTimeCheck);
    }

    /**
     * 获取合并数据库配置首选项
     * 
     * @return 数据库配置xml
     */
    public static Element getMergeDatabaseConfig() {
        try {
            String mergeDatabaseConfig = getStringValue("MergeDatabase");
            if (StringUtils.isBlank(mergeDatabaseConfig)) {
                // A missing or blank value yields an empty MergeDatabase element, so callers never
                // receive null.
                return DocumentHelper.createElement("MergeDatabase");
            }
            // 禁止DOCTYPE，防止外部实体注入
            SAXReader reader = new SAXReader();
            // With DOCTYPE declarations refused, a stored value containing one fails to parse and
            // ends in the catch below.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return reader.read(new StringReader(mergeDatabaseConfig)).getRootElement();
        } catch (Exception e) {
            // Any parse or reader failure also returns an empty MergeDatabase element rather than
            // propagating.
            return DocumentHelper.createElement("MergeDatabase");
        }

    }

    /**
     * 根据指定名称获取字符串参数值
     * 
     * @param name 参数名
     * @return String
     */
    public static String getStringValue(String name) {
        return preferenceStore.getString(name);
    }

    /**
     * 根据指定名称获取boolean类型参数值
     * 
     * @param name 参数名
     * @return boolean
     */
    public static boolean getBooleanValue(String name) {
        return preferenceStore.getBoolean(name);
    }

    /**
     * 根据指定名称获取int类型参数值
     * 
     * @param name 参数名
     * @return int
     */
    public static int getIntValue(String name) {
        return preferenceStore.getInt(name);
    }

    /**
     * 为首选项设置值
     * 
     * @param name 首选项名称
     * @param value 值（只支持String,boolean,int三种类型）
     */
    public static void setValue(String name, Object value) {
        // A null value throws NullPointerException before any type dispatch.
        Objects.requireNonNull(value, "值不允许为空");
        if (value instanceof String) {
            preferenceStore.setValue(name, (String) value);
        } else if (value instanceof Boolean) {
            // The cast unboxes the wrapper so the primitive setValue overload is chosen.
            preferenceStore.setValue(name, (boolean) value);
        } else if (value instanceof Integer) {
            preferenceStore.setValue(name, (int) value);
        } else {
            // Only String, Boolean and Integer are accepted; a Long such as 5L or a Double reaches
            // this throw.
            throw new RuntimeException("不支持的数据类型：" + value.getClass());
        }
    }

}
