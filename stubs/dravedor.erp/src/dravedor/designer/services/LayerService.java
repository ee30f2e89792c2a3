/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.designer.services;

import dravedor.erp.framework.core.Descriptors;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.util.ArrayList;

/** 层服务 */
public class LayerService {

	/**
	 * 在当前层之上创建源码层：layers/<层>/Layer.xml
	 * @param initDirs 同时建立 model 与 binary/lib 目录
	 */
	public void createLayer(String namespace, String layerName, String label, boolean initDirs) {
		LayerDefinationManager manager = ObjectContainer.getInstance(LayerDefinationManager.class);
		File layerDir = new File(Descriptors.getLayersDir(), layerName);
		if (layerDir.exists() || manager.getLayer(layerName) != null) {
			throw new RuntimeException(String.format("%s层已存在", layerName));
		}
		LayerDefination currentLayer = manager.getCurrentLayer();
		String lowerLayer = currentLayer == null ? LayerDefinationManager.NO_MORE_LAYER : currentLayer.getLayerName();
		layerDir.mkdirs();
		if (initDirs) {
			new File(layerDir, "model").mkdirs();
			new File(layerDir, "binary/lib").mkdirs();
		}
		ObjectContainer.getInstance(LayerDefiner.class).defineLayer(layerDir.getAbsolutePath(), namespace, layerName,
				label, "1.0.0", lowerLayer, new ArrayList<>());
	}
}
