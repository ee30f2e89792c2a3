/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.core;

/** 层定义，读自 Layer.xml */
public class LayerDefination {

	private String layerName;
	private String layerNamespace;
	private String layerLabel;
	private String layerVersion;
	private String lowerLayer;
	private String upperLayer;
	private LayerDeploymentMode deploymentMode;
	private String layerDir;

	public LayerDefination(String layerName, String layerNamespace, String layerLabel, String layerVersion,
			String lowerLayer, LayerDeploymentMode deploymentMode, String layerDir) {
		this.layerName = layerName;
		this.layerNamespace = layerNamespace;
		this.layerLabel = layerLabel;
		this.layerVersion = layerVersion;
		this.lowerLayer = lowerLayer;
		this.deploymentMode = deploymentMode;
		this.layerDir = layerDir;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getLayerNamespace() {
		return layerNamespace;
	}

	public String getLayerLabel() {
		return layerLabel;
	}

	public String getLayerVersion() {
		return layerVersion;
	}

	public String getLowerLayer() {
		return lowerLayer;
	}

	public String getUpperLayer() {
		return upperLayer;
	}

	void setUpperLayer(String upperLayer) {
		this.upperLayer = upperLayer;
	}

	public LayerDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	/** 源码层为层目录，二进制层为层包文件 */
	public String getLayerDir() {
		return layerDir;
	}
}
