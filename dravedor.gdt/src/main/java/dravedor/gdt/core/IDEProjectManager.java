/*
 * Creates a source folder named layer_<name>, app_<name> or plg_<name> in the workspace project
 * LayerProject and appends it to the raw classpath. Each step is skipped when already done, so
 * calling a create method twice leaves the project unchanged.
 */
package dravedor.gdt.core;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * IDE工程管理：为新建的层、应用、插件在LayerProject中建立源码目录
 */
public class IDEProjectManager {

	private Logger log = Logger.getLogger(IDEProjectManager.class);

	public void createLayer(String layerName) throws CoreException {
		addSourceFolder("layer_" + layerName);
	}

	public void createSolution(String solutionName) throws CoreException {
		addSourceFolder("app_" + solutionName);
	}

	public void createSolutionPlugin(String solutionName, String pluginName) throws CoreException {
		// The solution name does not affect the folder; plugin folders are keyed only by plugin
		// name.
		addSourceFolder("plg_" + pluginName);
	}

	/**
	 * 建立源码目录并加入LayerProject的类路径
	 */
	private void addSourceFolder(String folderName) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("LayerProject");
		IFolder folder = project.getFolder(folderName);
		// Refreshing first syncs the workspace with disk, so a folder made outside Eclipse counts
		// as existing and is not created again.
		folder.refreshLocal(IResource.DEPTH_ZERO, null);
		if (!folder.exists()) {
			folder.create(true, true, null);
		}
		IJavaProject javaProject = JavaCore.create(project);
		IClasspathEntry entry = JavaCore.newSourceEntry(folder.getFullPath());
		IClasspathEntry[] entries = javaProject.getRawClasspath();
		// An equal source entry already on the classpath ends the call before the classpath is
		// rewritten or the change is logged.
		if (Arrays.asList(entries).contains(entry)) {
			return;
		}
		// The new entry goes at the end, keeping the existing entry order.
		IClasspathEntry[] newEntries = Arrays.copyOf(entries, entries.length + 1);
		newEntries[entries.length] = entry;
		javaProject.setRawClasspath(newEntries, null);
		log.info(String.format("LayerProject增加源码目录%s", folderName));
	}
}
