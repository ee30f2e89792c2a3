/*
 * Drives a layer pack through an Ant project loaded from the classpath resource /ant/build.xml,
 * using a fresh temporary directory as its base. A subclass constructor must call initBuildModel
 * before anything else. Its pack method then sets properties and calls exeBuild. exeBuild runs
 * init.<type>, lets addLowerLayerLib fill lib, compiles, lets completionClassesDir add resources,
 * calls updateLayerInfoFile, then runs the jar and package targets. All Ant output goes to one
 * in-memory buffer, which is wrapped into AntBuildFailException when a target fails.
 */
package dravedor.gdt.ant;

import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.ProjectConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * 层打包：用Ant构建文件(/ant/build.xml)编译层的源码目录，打成层包
 */
public abstract class AbstractPackLayer {

	protected Logger log = Logger.getLogger(getClass());

	protected String layerName;

	protected String layerVersion;

	private Project project;

	private PackType packType;

	private File tempDir;

	/**
	 * Collects everything the Ant logger prints for the whole life of this object. It is never
	 * cleared, so a failure report holds the output of every target run so far.
	 */
	private ByteArrayOutputStream output = new ByteArrayOutputStream();

	/** 加载打包类型的构建文件 */
	protected void initBuildModel(PackType packType) throws Exception {
		this.packType = packType;
		// Each instance gets its own temp directory. It serves as Ant's base dir and as the parent
		// of the lib, classes and package folders, so two packers never write into the same build
		// folders.
		this.tempDir = Files.createTempDirectory("dravedor-pack").toFile();

		// UTF-8 here matches the UTF-8 decoding used when exeBuild reads the buffer back after a
		// failure.
		PrintStream out = new PrintStream(output, true, "UTF-8");
		DefaultLogger logger = new DefaultLogger();
		logger.setOutputPrintStream(out);
		logger.setErrorPrintStream(out);
		logger.setMessageOutputLevel(Project.MSG_INFO);

		project = new Project();
		project.addBuildListener(logger);
		// The project is initialised and its base dir is set before parse, because relative paths
		// in the build file resolve against the base dir.
		project.init();
		project.setBaseDir(tempDir);
		ProjectHelper helper = ProjectHelper.getProjectHelper();
		project.addReference(ProjectHelper.PROJECTHELPER_REFERENCE, helper);
		helper.parse(project, AbstractPackLayer.class.getResource("/ant/build.xml"));
	}

	protected void setPropertyValue(String key, String value) {
		// Ant property tasks cannot override user properties, so values set here win over defaults
		// in the build file. A later call with the same key replaces the earlier value.
		project.setUserProperty(key, value);
	}

	/** 执行构建：下层jar、编译、补全非java文件、更新层信息、打包 */
	protected void exeBuild() throws Exception {
		try {
			// src.dir is read just below. It must be defined by this type-specific target or by
			// the properties set earlier, otherwise new File(null) throws NullPointerException.
			project.executeTarget("init." + packType.name());

			File libDir = new File(tempDir, "lib");
			libDir.mkdirs();
			// lib.dir is published before addLowerLayerLib so the build file sees the folder that
			// subclasses fill with lower-layer jars before compile runs.
			setPropertyValue("lib.dir", libDir.getAbsolutePath());
			addLowerLayerLib(libDir);

			File sourceDir = new File(project.getProperty("src.dir"));
			File classesDir = new File(tempDir, "classes");
			compile(sourceDir, classesDir);
			// Non-Java files are added to the classes folder only after compile has filled it.
			completionClassesDir(classesDir);

			updateLayerInfoFile();

			File packageDir = new File(tempDir, "package");
			// The jar is named after the source folder; for example, a src.dir ending in layer_obj
			// gives package/binary/lib/layer_obj.jar. This replaces any jar.file value left by an
			// earlier compileJar call.
			setPropertyValue("jar.file", new File(packageDir, "binary/lib/" + sourceDir.getName() + ".jar").getAbsolutePath());
			project.executeTarget("jar");
			setPropertyValue("package.dir", packageDir.getAbsolutePath());
			project.executeTarget("package");
		} catch (BuildException e) {
			// Only BuildException is caught here; other exceptions, such as those from
			// addLowerLayerLib, propagate without the buffered log.
			String result = new String(output.toByteArray(), StandardCharsets.UTF_8);
			log.error(result, e);
			throw new AntBuildFailException(e.getMessage(), result, e);
		}
	}

	private void compile(File sourceDir, File classesDir) {
		// Both folders reach the compile target through jar.src and jar.classes. The values stay
		// set afterward and are replaced on the next call.
		setPropertyValue("jar.src", sourceDir.getAbsolutePath());
		setPropertyValue("jar.classes", classesDir.getAbsolutePath());
		project.executeTarget("compile");
	}

	public File getTempDir() {
		return tempDir;
	}

	/** 解压层包，将其binary/lib下的jar拷贝到libDir */
	protected void unzipLayerAndCopyToLibDir(File layerFile, File libDir) {
		// Delegates to the unzip target through the unzip.src and unzip.dest properties.
		setPropertyValue("unzip.src", layerFile.getAbsolutePath());
		setPropertyValue("unzip.dest", libDir.getAbsolutePath());
		project.executeTarget("unzip");
	}

	/** 编译源码层为jar，放入libDir */
	protected File compileJarAndAddToLib(String layer, File libDir) {
		// For example, layer sys compiles source folder layer_sys into libDir/layer_sys.jar and
		// returns that file.
		return compileJar("layer_" + layer, libDir);
	}

	/** 把LayerProject源码目录中的非Java文件拷贝到编译目录 */
	protected void copyNonJavaFiles(String sourceFolder, File buildClasses) {
		File sourceDir = new File(ProjectConstants.getBasePath(), "Project/Server/LayerProject/" + sourceFolder);
		try {
			// Directories always pass the filter. Files pass unless they end in .java or .class,
			// so Foo.java and Foo.class are skipped while messages.properties is copied.
			FileUtils.copyDirectory(sourceDir, buildClasses, pathname -> !pathname.isFile()
					|| !(pathname.getName().endsWith(".java") || pathname.getName().endsWith(".class")));
		} catch (Exception e) {
			// Wraps the checked failure so callers need not declare it.
			throw new RuntimeException("拷贝源码目录时出现异常", e);
		}
	}

	/** 编译源码应用为jar，放入libDir */
	protected File compileAppJarAndAddToLib(String solutionName, File libDir) {
		return compileJar("app_" + solutionName, libDir);
	}

	private File compileJar(String sourceFolder, File libDir) {
		File jarFile = new File(libDir, sourceFolder + ".jar");
		// Each folder compiles into its own classes_<folder> directory, so lower-layer classes
		// never mix into the main classes folder that gets packed.
		compile(new File(ProjectConstants.getBasePath(), "Project/Server/LayerProject/" + sourceFolder),
				new File(tempDir, "classes_" + sourceFolder));
		setPropertyValue("jar.file", jarFile.getAbsolutePath());
		project.executeTarget("jar");
		return jarFile;
	}

	/**
	 * Returns the expected location of the finished package under the project base path, not a
	 * file inside the temp directory.
	 */
	public abstract File pack() throws Exception;

	/** 更新层信息文件中的版本 */
	protected abstract void updateLayerInfoFile();

	/** 添加下层的jar到libDir */
	protected abstract void addLowerLayerLib(File libDir) throws Exception;

	/** 补全编译目录中的非java文件 */
	protected abstract void completionClassesDir(File buildClasses);
}
