/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/** 描述文件的读写：源码目录下的描述文件，或二进制包（zip）根下的同名条目 */
public class Descriptors {

	/** WEB-INF/layers 目录 */
	public static File getLayersDir() {
		return new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/DravedorERP/WEB-INF/layers");
	}

	public static Element read(File location, String descriptor) {
		if (location.isDirectory()) {
			return FileUtils.readFileToDocument(new File(location, descriptor)).getRootElement();
		}
		try (ZipFile zip = new ZipFile(location)) {
			ZipEntry entry = zip.getEntry(descriptor);
			if (entry == null) {
				throw new RuntimeException(String.format("%s中没有%s", location, descriptor));
			}
			try (InputStream in = zip.getInputStream(entry)) {
				return new SAXReader().read(in).getRootElement();
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(String.format("读取%s错误", location), e);
		}
	}

	/** 新建描述文件，按顺序写入子元素（名称、值成对） */
	public static Document create(String rootName, String... children) {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement(rootName);
		for (int i = 0; i < children.length; i += 2) {
			root.addElement(children[i]).setText(children[i + 1] == null ? "" : children[i + 1]);
		}
		root.addElement("layerDependencies");
		return document;
	}

	public static void addDependency(Document document, String layerName, String namespace, String version) {
		Element dependency = document.getRootElement().element("layerDependencies").addElement("layerDependency");
		dependency.addElement("layer").setText(layerName);
		dependency.addElement("namespace").setText(namespace == null ? "" : namespace);
		dependency.addElement("version").setText(version == null ? "" : version);
	}

	/** 读出依赖：每项为 {层, 层空间, 版本} */
	public static List<String[]> dependencies(Element root) {
		List<String[]> dependencies = new ArrayList<>();
		for (Object node : root.selectNodes("./layerDependencies/layerDependency")) {
			Element element = (Element) node;
			dependencies.add(new String[] { element.elementTextTrim("layer"), element.elementTextTrim("namespace"),
					element.elementTextTrim("version") });
		}
		return dependencies;
	}

	/** 从根层逐层向上的依赖，对象层、行业层按是否绑定写入层空间 */
	public static List<String[]> bindLayers(boolean bindObject, boolean bindIndustry) {
		List<String[]> dependencies = new ArrayList<>();
		LayerDefinationManager manager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = manager.getRootLayer();
		while (layer != null) {
			String name = layer.getLayerName();
			boolean bind = ("obj".equals(name) && bindObject) || ("iny".equals(name) && bindIndustry);
			dependencies.add(new String[] { name, bind ? layer.getLayerNamespace() : "", layer.getLayerVersion() });
			layer = manager.getLayer(layer.getUpperLayer());
		}
		return dependencies;
	}
}
