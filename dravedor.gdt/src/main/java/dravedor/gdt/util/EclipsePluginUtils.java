/*
 * Reads and switches the workspace's automatic build setting; the enable and disable methods both
 * go through setAutomaticallyBuild.
 */
package dravedor.gdt.util;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Eclipse工作空间辅助方法
 */
public final class EclipsePluginUtils {

	private EclipsePluginUtils() {
	}

	/** 工作空间是否自动构建 */
	public static boolean isAutomaticallyBuild() {
		return ResourcesPlugin.getWorkspace().isAutoBuilding();
	}

	/** 关闭自动构建 */
	public static void disableAutomaticallyBuild() {
		setAutomaticallyBuild(false);
	}

	/** 开启自动构建 */
	public static void enableAutomaticallyBuild() {
		setAutomaticallyBuild(true);
	}

	private static void setAutomaticallyBuild(boolean autoBuilding) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// getDescription returns a copy, so the change takes effect only when it is written back
		// through setDescription.
		IWorkspaceDescription description = workspace.getDescription();
		description.setAutoBuilding(autoBuilding);
		try {
			workspace.setDescription(description);
		} catch (CoreException e) {
			// A failure is only logged; the caller is not told.
			Logger.getLogger(EclipsePluginUtils.class).error("设置自动构建错误", e);
		}
	}
}
