/*
 * Packs one base layer into layer_<name>.lyr. First, each layer below it, starting at sys, is
 * unzipped or compiled into the lib folder; then the layer's own source folder is compiled and
 * jarred. Before jarring, updateLayerInfoFile redefines the layer with the new version and the
 * dependencies listed in its Layer.xml. With multiLayer set, jars compiled from lower source
 * layers are also copied into package/binary/lib so they ship inside the package.
 */
package dravedor.gdt.ant;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.LayerDependency;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.ProjectConstants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class PackPedestalLayer extends AbstractPackLayer {

	private final PackType packType = PackType.Lyr;

	// 多层打包：下层的源码层一并打入包中
	private boolean multiLayer;

	public PackPedestalLayer(String layerName, String layerVersion, boolean multiLayer) throws Exception {
		super();
		this.layerName = layerName;
		this.layerVersion = layerVersion;
		this.multiLayer = multiLayer;

		// Field initializers have already set packType to Lyr, so exeBuild will run the init.Lyr
		// target.
		initBuildModel(packType);
	}

	@Override
	public File pack() throws Exception {
		setPropertyValue("project.dir", ProjectConstants.getBasePath().getAbsolutePath());
		setPropertyValue("layer.name", layerName);
		setPropertyValue("package.version", layerVersion);

		exeBuild();

		// For example, layer obj gives BakProject/layer_obj.lyr; the file is not checked for
		// existence.
		return new File(ProjectConstants.getBasePath(), String.format("BakProject/layer_%s.lyr", layerName));
	}

	@Override
	protected void updateLayerInfoFile() {
		// Layer.xml supplies only the dependency list. The other values passed to defineLayer come
		// from the registered definition, except the version, which is the one given to the
		// constructor.
		File layerFile = new File(ProjectConstants.getBasePath(),
				"Project/Server/DravedorERP/WEB-INF/layers/" + layerName + "/Layer.xml");
		LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = definationManager.getLayer(layerName);

		Element root = FileUtils.readFileToDocument(layerFile).getRootElement();

		// Each layerDependency element needs a layer child naming a registered layer. Its
		// namespace, name and version are then taken from that layer's current registered
		// definition.
		List<Element> layerDependencies = root.selectNodes("./layerDependencies/layerDependency");

		List<LayerDependency> dependencies = layerDependencies.stream().map(d -> {
			LayerDefination layerDefination = definationManager.getLayer(d.elementText("layer"));
			return new LayerDependency(layerDefination.getLayerNamespace(), layerDefination.getLayerName(),
					layerDefination.getLayerVersion());
		}).collect(Collectors.toList());

		// Only the version and the dependency list can differ from the existing definition;
		// directory, namespace, name, label and lower layer are carried over.
		ObjectContainer.getInstance(LayerDefiner.class).defineLayer(layer.getLayerDir(), layer.getLayerNamespace(),
				layer.getLayerName(), layer.getLayerLabel(), layerVersion, layer.getLowerLayer(), dependencies);
	}

	@Override
	protected void addLowerLayerLib(File libDir) throws Exception {
		File layerRoot = new File(ProjectConstants.getBasePath(), "Project/Server/DravedorERP/WEB-INF/layers");
		// Same folder that exeBuild later writes this layer's own jar into, so copied lower jars
		// sit beside it in the package.
		File packageLibDir = new File(getTempDir(), "package/binary/lib");

		LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("sys");
		// Stops on reaching this layer, so only layers below it are added. If the chain from sys
		// never reaches layerName, the loop ends only when the upper-layer lookup yields null.
		while (layerDefination != null && !layerDefination.getLayerName().equals(layerName)) {
			String currentLayer = layerDefination.getLayerName();
			if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Package) {
				File layerLibDir = new File(libDir, currentLayer);
				layerLibDir.mkdirs();
				File layerFile = new File(layerRoot, String.format("layer_%s.lyr", currentLayer));
				unzipLayerAndCopyToLibDir(layerFile, layerLibDir);
			} else {
				File jarFile = compileJarAndAddToLib(currentLayer, libDir);
				// Only source-mode layers are copied into the package, because Package-mode layers
				// come from their own .lyr files. REPLACE_EXISTING lets a repeated copy overwrite
				// an earlier one.
				if (multiLayer) {
					packageLibDir.mkdirs();
					Files.copy(jarFile.toPath(), new File(packageLibDir, jarFile.getName()).toPath(),
							StandardCopyOption.REPLACE_EXISTING);
				}
			}
			layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
					.getLayer(layerDefination.getUpperLayer());
		}
	}

	@Override
	protected void completionClassesDir(File buildClasses) {
		// Resources come from the layer_<name> folder of LayerProject.
		copyNonJavaFiles("layer_" + layerName, buildClasses);
	}

}
