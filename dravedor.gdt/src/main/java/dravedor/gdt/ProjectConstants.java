/*
 * Gives plug-in code the ERP root folder, read from FrameworkEnvironment.
 */
package dravedor.gdt;

import dravedor.erp.framework.core.FrameworkEnvironment;

import java.io.File;

/**
 * 项目常量
 */
public final class ProjectConstants {

	private ProjectConstants() {
	}

	/** ERP根目录 */
	public static File getBasePath() {
		return FrameworkEnvironment.getDravedorDir();
	}
}
