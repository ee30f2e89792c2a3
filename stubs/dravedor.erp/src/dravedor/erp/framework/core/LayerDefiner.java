/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.List;

import org.dom4j.Document;

/** 写层描述文件 Layer.xml */
public class LayerDefiner {

	public void defineLayer(String layerDir, String namespace, String layerName, String label, String version,
			String lowerLayer, List<LayerDependency> layerDependencies) {
		Document document = Descriptors.create("layer", "namespace", namespace, "name", layerName, "label", label,
				"version", version, "lowerLayer", lowerLayer);
		for (LayerDependency dependency : layerDependencies) {
			Descriptors.addDependency(document, dependency.getLayerName(), dependency.getNamespace(),
					dependency.getLayerVersion());
		}
		FileUtils.writeDocumentToFile(new File(layerDir, "Layer.xml"), document);
	}
}
