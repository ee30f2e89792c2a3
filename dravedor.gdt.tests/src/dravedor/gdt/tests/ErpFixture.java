package dravedor.gdt.tests;

import dravedor.erp.framework.core.DravedorSetup;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;

/** A fresh copy of the sample ERP root, with its workspace projects imported; the given source layers made as the start makes them. */
public final class ErpFixture {

	private ErpFixture() {
	}

	/**
	 * The given names go to createLayers; with no names only the sample's own layers exist.
	 */
	public static File fresh(String... layers) throws Exception {
		// the previous test's background jobs (builds, HQL check) end first, and the projects are replaced in one
		// workspace operation: resource listeners get its changes at once, as after a user's import
		for (int i = 0; i < 300 && !Job.getJobManager().isIdle(); i++) {
			Dialogs.spin(100);
		}
		// A new temporary directory on every call, so no test sees another test's files.
		File root = Files.createTempDirectory("erp-root").toFile();
		DravedorSetup.prepare(new File(System.getProperty("dravedor.sample")), root);
		DravedorSetup.createLayers(layers);
		ResourcesPlugin.getWorkspace().run(DravedorSetup::importProjects, null);
		return root;
	}
}
