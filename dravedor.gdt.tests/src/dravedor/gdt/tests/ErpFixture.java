package dravedor.gdt.tests;

import dravedor.erp.framework.core.DravedorSetup;

import java.io.File;
import java.nio.file.Files;

/** A fresh copy of the sample ERP root, with its workspace projects imported. */
public final class ErpFixture {

	private ErpFixture() {
	}

	public static File fresh() throws Exception {
		File root = Files.createTempDirectory("erp-root").toFile();
		DravedorSetup.prepare(new File(System.getProperty("dravedor.sample")), root);
		DravedorSetup.importProjects(null);
		return root;
	}
}
