/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.core.plugin;

public class SolutionPluginLayerDependency {

	private String layerName;
	private String namespace;
	private String layerVersion;

	public String getLayerName() {
		return layerName;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getLayerVersion() {
		return layerVersion;
	}

	public void setLayerVersion(String layerVersion) {
		this.layerVersion = layerVersion;
	}
}
