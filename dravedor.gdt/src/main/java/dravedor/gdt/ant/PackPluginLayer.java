/*
 * Builds the package for one solution's plugin ("plg") layer by driving the build model inherited
 * from AbstractPackLayer. The constructor fills the layer, solution, plugin and version fields and
 * then calls initBuildModel with PackType.Plg. pack() hands those same values to the build as
 * properties, runs it, and returns the .plugin file path under BakProject. The overridden hooks
 * supply the plugin-specific steps: rewriting the plugin definition from its
 * ApplicationPlugin.xml, collecting the libraries of the lower layers and the owning application
 * into a lib directory, and copying the plugin project's non-source files into the build classes
 * directory.
 */
package dravedor.gdt.ant;

import dravedor.designer.core.plugin.SolutionPluginDefiner;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLayerDependency;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.ProjectConstants;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class PackPluginLayer extends AbstractPackLayer {

	/**
	 * Owning solution; used in the descriptor path and to look up the SolutionDefinition whose
	 * deployment mode decides how the app library is added.
	 */
	private String solutionName;

	private String pluginName;

	private final PackType packType = PackType.Plg;

	public PackPluginLayer(String solutionName, String pluginName,
			String layerVersion) throws Exception {
		super();
		this.layerName = "plg";
		this.solutionName = solutionName;
		this.layerVersion = layerVersion;
		this.pluginName = pluginName;

		// Runs after the fields are assigned, so the build model is initialised with this layer's
		// name, solution, plugin and version already in place.
		initBuildModel(packType);
	}

	@Override
	public File pack() throws Exception {
		// Property names are the keys the build reads; project.dir is the absolute base path of
		// the workspace project.
		setPropertyValue("project.dir", ProjectConstants.getBasePath()
				.getAbsolutePath());
		setPropertyValue("layer.name", layerName);
		setPropertyValue("solutionName", solutionName);
		setPropertyValue("pluginName", pluginName);
		setPropertyValue("package.version", layerVersion);

		exeBuild();

		// The result is composed from the plugin name, not read back from the build; for
		// pluginName "crm" it is <base>/BakProject/crm.plugin.
		return new File(ProjectConstants.getBasePath(), String.format(
				"BakProject/%s%s", pluginName, ".plugin"));
	}

	@Override
	protected void updateLayerInfoFile() {
		// Plugin descriptor inside the deployed web application, e.g.
		// WEB-INF/layers/plg/<solution>/<plugin>/ApplicationPlugin.xml.
		File applicationPlugin = new File(ProjectConstants.getBasePath(),
				"Project/Server/DravedorERP/WEB-INF/layers/plg/" + solutionName
						+ "/" + pluginName + "/ApplicationPlugin.xml");
		SolutionPluginDefinition solutionPlugin = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class)
				.getSolutionPlugin(pluginName);

		Element root = FileUtils.readFileToDocument(applicationPlugin)
				.getRootElement();

		// Each matched layerDependency element is expected to carry layer and namespace child
		// elements.
		List<Element> layerDependencies = root
				.selectNodes("./layerDependencies/layerDependency");

		List<SolutionPluginLayerDependency> dependencies = layerDependencies
				.stream()
				.map(d -> {
					SolutionPluginLayerDependency dependency = new SolutionPluginLayerDependency();
					// Only the layer name comes from the XML; the version is taken from the layer
					// definition currently registered under that name.
					String layerName = d.elementText("layer");
					LayerDefination layerDefination = ObjectContainer
							.getInstance(LayerDefinationManager.class)
							.getLayer(layerName);
					dependency.setLayerName(layerName);
					dependency.setLayerVersion(layerDefination
							.getLayerVersion());
					String namespace = d.elementText("namespace");
					// A non-blank namespace from the XML is replaced by the layer definition's
					// namespace, while a blank or absent one is passed through unchanged.
					if (StringUtils.isNotBlank(namespace)) {
						namespace = layerDefination.getLayerNamespace();
					}
					dependency.setNamespace(namespace);
					return dependency;
				}).collect(Collectors.toList());

		SolutionPluginDefiner solutionDefiner = ObjectContainer
				.getInstance(SolutionPluginDefiner.class);

		// Re-registers the plugin with the same solution, id, name and label but with layerVersion
		// as the new version and the dependency list rebuilt above.
		solutionDefiner.defineSolution(solutionPlugin.getSolutionName(),
				solutionPlugin.getSolutionVersion(), solutionPlugin.getId(),
				solutionPlugin.getName(), layerVersion,
				solutionPlugin.getLabel(), dependencies, new File(
						solutionPlugin.getSolutionPluginDir()));
	}

	@Override
	protected void addLowerLayerLib(File libDir) throws Exception {
		File layerRoot = new File(ProjectConstants.getBasePath(),
				"Project/Server/DravedorERP/WEB-INF/layers");

		// Walks the layer chain upward from "sys" through getUpperLayer, adding each layer's
		// classes to libDir.
		LayerDefination layerDefination = ObjectContainer.getInstance(
				LayerDefinationManager.class).getLayer("sys");
		while (layerDefination != null) {
			String currentLayer = layerDefination.getLayerName();
			layerDefination = ObjectContainer.getInstance(
					LayerDefinationManager.class).getLayer(currentLayer);
			// A packaged layer is unzipped from its archive, e.g. layer "sys" from
			// layers/layer_sys.lyr into libDir/sys; any other deployment mode is compiled to a jar
			// instead.
			if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Package) {
				File layerLibDir = new File(libDir,
						layerDefination.getLayerName());
				layerLibDir.mkdirs();
				File layerFile = new File(layerRoot,
						String.format("layer_%s.lyr", currentLayer));
				unzipLayerAndCopyToLibDir(layerFile, layerLibDir);
			} else {
				compileJarAndAddToLib(currentLayer, libDir);
			}

			// The walk stops after the layer directly below "app", so the application itself is
			// handled separately after the loop.
			if (layerDefination.getUpperLayer().equals("app")) {
				break;
			}
			layerDefination = ObjectContainer.getInstance(
					LayerDefinationManager.class).getLayer(
					layerDefination.getUpperLayer());
		}

		// 已经处理完所有更下层的层
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(
				SolutionDefinitionManager.class).getSolution(solutionName);
		// The owning application is added last: compiled when deployed as source, otherwise
		// unzipped from layers/app/<solution>.app into libDir/app.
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
		// Plugin project sources live under LayerProject/plg_<pluginName>.
		File sourceDir = new File(ProjectConstants.getBasePath(),
				String.format("Project/Server/LayerProject/plg_%s", pluginName));

		try {
			FileUtils
					.copyDirectory(sourceDir, buildClasses, new FileFilter() {

						@Override
						public boolean accept(File pathname) {
							// Directories are always accepted so the copy recurses; among files
							// only .java and .class are rejected, leaving resources such as XML to
							// be copied.
							if (pathname.isFile()) {
								if (pathname.getName().endsWith(".java")
										|| pathname.getName()
												.endsWith(".class")) {
									return false;
								}
							}
							return true;
						}
					});
		} catch (Exception e) {
			// Copy failures are rethrown unchecked because this override declares no checked
			// exceptions.
			throw new RuntimeException("拷贝源码目录时出现异常", e);
		}
	}

}
