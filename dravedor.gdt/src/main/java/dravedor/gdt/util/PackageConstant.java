/*
 * Checks version strings: 1.0.12 passes, while 0.1.0, 1.2 and null fail.
 */
package dravedor.gdt.util;

/**
 * 打包常量
 */
public final class PackageConstant {

	private PackageConstant() {
	}

	/** 版本号是否符合规范x.y.z */
	public static boolean versionCheck(String version) {
		return version != null && version.matches("[1-9][0-9]*(\\.[0-9]+){2}");
	}
}
