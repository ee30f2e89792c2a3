/*
 * Packs the extension of one solution by compiling its ext_<solution> source folder. It compiles
 * against jars of each layer from sys upward to the layer just below app, plus the extended
 * solution's own app jar. The caller writes version data, so updateLayerInfoFile does nothing
 * here.
 */
package dravedor.gdt.ant;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.ProjectConstants;

import java.io.File;

public class PackExtLayer extends AbstractPackLayer {

	private String solutionName;

	/**
	 * Passed to initBuildModel, which makes exeBuild run the init.Ext target.
	 */
	private final PackType packType = PackType.Ext;

	public PackExtLayer(String solutionName, String layerVersion) throws Exception {
		super();
		this.layerName = "ext";
		this.solutionName = solutionName;
		this.layerVersion = layerVersion;

		// Field initializers run right after super(), so packType is already Ext here. The call
		// must stay in the constructor, because setPropertyValue in pack needs the Ant project it
		// creates.
		initBuildModel(packType);
	}

	@Override
	public File pack() throws Exception {
		setPropertyValue("project.dir", ProjectConstants.getBasePath().getAbsolutePath());
		setPropertyValue("layer.name", layerName);
		setPropertyValue("solutionName", solutionName);
		setPropertyValue("package.version", layerVersion);

		exeBuild();

		// The returned path is not checked for existence; for example, solution crm gives
		// BakProject/crm.app.ext.
		return new File(ProjectConstants.getBasePath(), String.format("BakProject/%s%s", solutionName, ".app.ext"));
	}

	@Override
	protected void updateLayerInfoFile() {
		// 扩展版本已由调用方通过 SolutionService.packSolutionExtension 写入 Extension.xml
	}

	@Override
	protected void addLowerLayerLib(File libDir) throws Exception {
		File layerRoot = new File(ProjectConstants.getBasePath(), "Project/Server/DravedorERP/WEB-INF/layers");

		// Walks upward from sys through each layer's upper layer. Package-mode layers contribute
		// jars unzipped from their .lyr file into a per-layer subfolder; other layers are compiled
		// from source straight into libDir.
		LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("sys");
		while (layerDefination != null) {
			String currentLayer = layerDefination.getLayerName();
			if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Package) {
				File layerLibDir = new File(libDir, currentLayer);
				layerLibDir.mkdirs();
				File layerFile = new File(layerRoot, String.format("layer_%s.lyr", currentLayer));
				unzipLayerAndCopyToLibDir(layerFile, layerLibDir);
			} else {
				compileJarAndAddToLib(currentLayer, libDir);
			}

			// Stops after the layer whose upper layer is app, so app itself is never compiled in
			// this loop. Each visited layer must have a non-null upper layer, or equals throws
			// NullPointerException.
			if (layerDefination.getUpperLayer().equals("app")) {
				break;
			}
			layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
					.getLayer(layerDefination.getUpperLayer());
		}

		// 扩展的应用
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolution(solutionName);
		// Source-mode solutions are compiled from app_<solution>. Otherwise the package
		// layers/app/<solution>.app is unzipped into libDir/app.
		if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
			compileAppJarAndAddToLib(solutionName, libDir);
		} else {
			File appFile = new File(layerRoot, "app/" + solutionName + ".app");
			File layerLibDir = new File(libDir, "app");
			layerLibDir.mkdirs();
			unzipLayerAndCopyToLibDir(appFile, layerLibDir);
		}
	}

	@Override
	protected void completionClassesDir(File buildClasses) {
		// Resources come from the ext_<solution> folder of LayerProject.
		copyNonJavaFiles("ext_" + solutionName, buildClasses);
	}

}
