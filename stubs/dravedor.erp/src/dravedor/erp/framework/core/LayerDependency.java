/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.core;

public class LayerDependency {

	private String namespace;
	private String layerName;
	private String layerVersion;

	public LayerDependency(String namespace, String layerName, String layerVersion) {
		this.namespace = namespace;
		this.layerName = layerName;
		this.layerVersion = layerVersion;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getLayerVersion() {
		return layerVersion;
	}
}
