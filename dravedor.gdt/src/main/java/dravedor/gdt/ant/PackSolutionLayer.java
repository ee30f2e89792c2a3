/*
 * Builds the package for a solution's application ("app") layer using the same AbstractPackLayer
 * build model as the plugin packer. The constructor sets the layer name "app", the solution and
 * the version, then initialises the build with PackType.APP. The target archive is supplied
 * separately through setpackFile and must be set before pack(), which reads its absolute path
 * unconditionally and returns that same File after running the build. The hooks rewrite the
 * solution definition from Application.xml, add every layer below "app" to the lib directory, and
 * copy the solution project's non-source files into the build classes.
 */
package dravedor.gdt.ant;

import dravedor.designer.core.solution.SolutionDefiner;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLayerDependency;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.ProjectConstants;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class PackSolutionLayer extends AbstractPackLayer {

	private String solutionName;

	private final PackType packType = PackType.APP;

	/**
	 * Output archive chosen by the caller; pack() passes it to the build as package.file and
	 * returns it.
	 */
	private File packFile;

	public void setpackFile(File packFile) {
		this.packFile = packFile;
	}

	public PackSolutionLayer(String solutionName, String layerVersion) throws Exception {
		super();
		this.layerName = "app";
		this.solutionName = solutionName;
		this.layerVersion = layerVersion;

		// Called only after the fields are set, so the build model sees this solution and version.
		initBuildModel(packType);
	}

	@Override
	protected void updateLayerInfoFile() {
		// Solution descriptor inside the deployed web application:
		// WEB-INF/layers/app/<solution>/Application.xml.
		File application = new File(ProjectConstants.getBasePath(), "Project/Server/DravedorERP/WEB-INF/layers/app/"
				+ solutionName + "/" + "Application.xml");
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolution(solutionName);

		// solution Dependency
		Element root = FileUtils.readFileToDocument(application).getRootElement();

		List<Element> layerDependencies = root.selectNodes("./layerDependencies/layerDependency");

		// Dependencies keep the XML layer name but take their version from the currently
		// registered layer definition.
		List<SolutionLayerDependency> dependencies = layerDependencies.stream().map(d -> {
			SolutionLayerDependency dependency = new SolutionLayerDependency();
			String layerName = d.elementText("layer");
			LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
					.getLayer(layerName);
			dependency.setLayerName(layerName);
			dependency.setLayerVersion(layerDefination.getLayerVersion());
			String namespace = d.elementText("namespace");
			// A non-blank namespace from the XML is swapped for the layer definition's namespace;
			// a blank one is kept as read.
			if (StringUtils.isNotBlank(namespace)) {
				namespace = layerDefination.getLayerNamespace();
			}
			dependency.setNamespace(namespace);
			return dependency;
		}).collect(Collectors.toList());

		SolutionDefiner solutionDefiner = ObjectContainer.getInstance(SolutionDefiner.class);

		// Redefines the solution with its existing directory, id, name, label and description, the
		// new layerVersion, the rebuilt dependencies and an empty final list.
		solutionDefiner.defineSolution(new File(solutionDefinition.getSolutionDir()),
				solutionDefinition.getSolutionId(), solutionDefinition.getSolutionName(),
				solutionDefinition.getSolutionLabel(), layerVersion, solutionDefinition.getSolutionDescription(),
				dependencies, new ArrayList<>());
	}

	@Override
	protected void addLowerLayerLib(File libDir) throws Exception {
		File layerRoot = new File(ProjectConstants.getBasePath(), "Project/Server/DravedorERP/WEB-INF/layers");

		// Starts at "sys" and climbs via getUpperLayer, adding each layer as an unzipped package
		// or a compiled jar.
		LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("sys");
		while (layerDefination != null) {
			String currentLayer = layerDefination.getLayerName();
			layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(currentLayer);
			if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Package) {
				File layerLibDir = new File(libDir, layerDefination.getLayerName());
				layerLibDir.mkdirs();
				File layerFile = new File(layerRoot, String.format("layer_%s.lyr", currentLayer));
				unzipLayerAndCopyToLibDir(layerFile, layerLibDir);
			} else {
				compileJarAndAddToLib(currentLayer, libDir);
			}

			// Stops once the next layer up is "app"; unlike the plugin packer, nothing for the
			// application itself is added to libDir.
			if (layerDefination.getUpperLayer().equals("app")) {
				break;
			}
			layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
					.getLayer(layerDefination.getUpperLayer());
		}
	}

	@Override
	protected void completionClassesDir(File buildClasses) {
		// Sources are read from LayerProject/app_<solutionName>.
		File sourceDir = new File(ProjectConstants.getBasePath(), String.format("Project/Server/LayerProject/app_%s", solutionName));

		try {
			FileUtils.copyDirectory(sourceDir, buildClasses, new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					// Only .java and .class files are filtered out; directories pass so their
					// contents are visited.
					if (pathname.isFile()) {
						if (pathname.getName().endsWith(".java") || pathname.getName().endsWith(".class")) {
							return false;
						}
					}
					return true;
				}
			});
		} catch (Exception e) {
			throw new RuntimeException("拷贝源码目录时出现异常", e);
		}
	}

	@Override
	public File pack() throws Exception {
		setPropertyValue("project.dir", ProjectConstants.getBasePath().getAbsolutePath());
		setPropertyValue("layer.name", layerName);
		setPropertyValue("solutionName", solutionName);
		setPropertyValue("package.version", layerVersion);
		// packFile must already be set by setpackFile, since its path is taken here without a
		// check.
		setPropertyValue("package.file", packFile.getAbsolutePath());

		exeBuild();

		return packFile;
	}

}
