/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Element;

/** 层定义管理：每次读取 WEB-INF/layers 下的 <层>/Layer.xml（源码）与 layer_<层>.lyr（二进制） */
public class LayerDefinationManager {

	public static final String NO_MORE_LAYER = "Dravedor_ERP_No_More_Layer";

	private List<LayerDefination> readLayers() {
		List<LayerDefination> layers = new ArrayList<>();
		File[] files = Descriptors.getLayersDir().listFiles();
		if (files == null) {
			return layers;
		}
		Arrays.sort(files);
		for (File file : files) {
			LayerDeploymentMode mode;
			if (file.isDirectory() && new File(file, "Layer.xml").isFile()) {
				mode = LayerDeploymentMode.Source;
			} else if (file.isFile() && file.getName().matches("layer_.+\\.lyr")
					&& !new File(file.getParentFile(), file.getName().replaceAll("^layer_|\\.lyr$", "") + "/Layer.xml").isFile()) {
				mode = LayerDeploymentMode.Package;
			} else {
				continue;
			}
			Element root = Descriptors.read(file, "Layer.xml");
			layers.add(new LayerDefination(root.elementTextTrim("name"), root.elementTextTrim("namespace"),
					root.elementTextTrim("label"), root.elementTextTrim("version"), root.elementTextTrim("lowerLayer"), mode,
					file.getAbsolutePath()));
		}
		// 上层：以本层为下层的层，最上面的底座层之上为应用层
		for (LayerDefination layer : layers) {
			layer.setUpperLayer(layers.stream().filter(l -> layer.getLayerName().equals(l.getLowerLayer()))
					.map(LayerDefination::getLayerName).findFirst().orElse("app"));
		}
		return layers;
	}

	public LayerDefination getLayer(String layerName) {
		return readLayers().stream().filter(l -> l.getLayerName().equals(layerName)).findFirst().orElse(null);
	}

	public LayerDefination getRootLayer() {
		return readLayers().stream().filter(l -> NO_MORE_LAYER.equals(l.getLowerLayer())).findFirst().orElse(null);
	}

	/** 当前层：最上面的底座层 */
	public LayerDefination getCurrentLayer() {
		return readLayers().stream().filter(l -> "app".equals(l.getUpperLayer())).findFirst().orElse(null);
	}

	/** 描述文件每次都重新读取，解析即刷新 */
	public void resolveLayers() {
	}
}
