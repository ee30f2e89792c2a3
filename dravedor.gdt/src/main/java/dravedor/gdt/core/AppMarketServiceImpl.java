package dravedor.gdt.core;

import java.io.File;

/** Placeholder: completed by its issue. */
public class AppMarketServiceImpl {
	public void uploadPedestal(String layerName, File file, String description, Boolean trial) throws Exception {
		throw new UnsupportedOperationException();
	}

	public void uploadSolutionPlugin(File file, String description, boolean force, Boolean trial) throws Exception {
		throw new UnsupportedOperationException();
	}
}
