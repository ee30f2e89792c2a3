/* 替身：代替厂商 Dravedor ERP 框架（stand-in for the maker's Dravedor ERP framework），只含插件调用的成员，读写 ERP 根目录下的描述文件。 */
package dravedor.erp.framework.core;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.JavaModelManager;

/** ERP 环境的安装：复制样例根目录、生成二进制包、导入工作空间工程 */
public class DravedorSetup {

	/** 二进制包的后缀：样例中同名的普通目录打包为 zip */
	private static final String[] PACKAGES = { ".lyr", ".app", ".plugin", ".app.ext" };

	public static File prepare(File sample, File target) throws IOException {
		FileUtils.copyDirectory(sample, target);
		build(target);
		System.setProperty("dravedor.dir", target.getAbsolutePath());
		// LayerProject 的 provided_lib：二进制层与二进制应用包中的 jar
		File layersDir = Descriptors.getLayersDir();
		File providedLib = new File(target, "Project/Server/LayerProject/provided_lib");
		File[] layers = layersDir.listFiles((dir, name) -> name.matches("layer_.+\\.lyr"));
		for (File layer : layers == null ? new File[0] : layers) {
			extractJars(layer, new File(providedLib, layer.getName().replaceAll("^layer_|\\.lyr$", "")));
		}
		File[] apps = new File(layersDir, "app").listFiles((dir, name) -> name.endsWith(".app"));
		for (File app : apps == null ? new File[0] : apps) {
			extractJars(app, new File(providedLib, "app/" + app.getName().replaceAll("\\.app$", "")));
		}
		return target;
	}

	/**
	 * 在当前层之上依次创建源码层，留下创建层所留下的：层描述文件，LayerProject 中加入类路径的源码目录 layer_<层>。
	 * 在导入工程之前调用
	 */
	public static void createLayers(String... layers) throws IOException {
		File project = new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/LayerProject");
		File classpath = new File(project, ".classpath");
		for (String layer : layers) {
			ObjectContainer.getInstance(LayerService.class).createLayer("dravedor." + layer, layer, layer, true);
			new File(project, "layer_" + layer).mkdirs();
			String entry = String.format("\t<classpathentry kind=\"src\" path=\"layer_%s\"/>\n</classpath>", layer);
			Files.writeString(classpath.toPath(), Files.readString(classpath.toPath()).replace("</classpath>", entry));
		}
	}

	/** 先处理子目录：名为 *.jar 的源码目录编译为 jar，名为二进制包后缀的目录打包为 zip */
	private static void build(File dir) throws IOException {
		File[] children = dir.listFiles(File::isDirectory);
		for (File child : children == null ? new File[0] : children) {
			build(child);
		}
		if (dir.getName().endsWith(".jar")) {
			compileJar(dir);
		} else if (Arrays.stream(PACKAGES).anyMatch(dir.getName()::endsWith)) {
			zip(dir, dir);
		}
	}

	private static void compileJar(File sourceDir) throws IOException {
		File classes = Files.createTempDirectory("classes").toFile();
		List<String> args = new ArrayList<>(Arrays.asList("-d", classes.getAbsolutePath(), "-encoding", "UTF-8"));
		FileUtils.listFiles(sourceDir, new String[] { "java" }, true).forEach(f -> args.add(f.getAbsolutePath()));
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		if (compiler == null || compiler.run(null, null, null, args.toArray(new String[0])) != 0) {
			throw new IOException(String.format("编译%s错误", sourceDir));
		}
		FileUtils.copyDirectory(sourceDir, classes, f -> f.isDirectory() || !f.getName().endsWith(".java"));
		zip(classes, sourceDir);
		FileUtils.deleteQuietly(classes);
	}

	/** 把目录内容写成 zip 文件 target（target 可以就是该目录） */
	private static void zip(File dir, File target) throws IOException {
		File zipFile = File.createTempFile("package", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (File file : FileUtils.listFiles(dir, null, true)) {
				out.putNextEntry(new ZipEntry(dir.toPath().relativize(file.toPath()).toString().replace('\\', '/')));
				Files.copy(file.toPath(), out);
				out.closeEntry();
			}
		}
		FileUtils.deleteDirectory(target);
		FileUtils.moveFile(zipFile, target);
	}

	private static void extractJars(File zip, File targetDir) throws IOException {
		try (ZipFile zipFile = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.getName().startsWith("binary/lib/") && entry.getName().endsWith(".jar")) {
					File file = new File(targetDir, new File(entry.getName()).getName());
					file.getParentFile().mkdirs();
					try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
						in.transferTo(out);
					}
				}
			}
		}
	}

	/** 导入工作空间工程 DravedorERP 与 LayerProject（替换同名工程，不删除其原有内容） */
	public static void importProjects(IProgressMonitor monitor) throws CoreException {
		// 源码扩展的用户库 ext_<应用>：其 binary/lib 下的 jar
		for (SolutionExtensionDefinition extension : ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
				.getSolutionExtensions()) {
			if (extension.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
				File libDir = new File(Descriptors.getLayersDir(), "ext/" + extension.getSolutionName() + "/binary/lib");
				File[] jars = libDir.listFiles((dir, name) -> name.endsWith(".jar"));
				IClasspathEntry[] entries = Arrays.stream(jars == null ? new File[0] : jars)
						.map(jar -> JavaCore.newLibraryEntry(new Path(jar.getAbsolutePath()), null, null))
						.toArray(IClasspathEntry[]::new);
				JavaModelManager.getUserLibraryManager().setUserLibrary("ext_" + extension.getSolutionName(), entries, false);
			}
		}
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		File serverDir = new File(FrameworkEnvironment.getDravedorDir(), "Project/Server");
		for (String name : new String[] { "DravedorERP", "LayerProject" }) {
			IProject project = workspace.getRoot().getProject(name);
			if (project.exists()) {
				project.delete(IResource.NEVER_DELETE_PROJECT_CONTENT | IResource.FORCE, monitor);
			}
			File location = new File(serverDir, name);
			File dotProject = new File(location, ".project");
			IProjectDescription description = dotProject.isFile()
					? workspace.loadProjectDescription(new Path(dotProject.getAbsolutePath()))
					: workspace.newProjectDescription(name);
			description.setLocation(new Path(location.getAbsolutePath()));
			project.create(description, monitor);
			project.open(monitor);
		}
	}
}
