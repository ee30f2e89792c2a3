package dravedor.gdt.ant;

import java.io.File;

/** Placeholder: completed by its issue. */
public class PackPedestalLayer extends AbstractPackLayer {
	public PackPedestalLayer(String layerName, String layerVersion, boolean multiLayer) throws Exception {
	}

	public File pack() throws Exception {
		throw new UnsupportedOperationException();
	}

	protected void updateLayerInfoFile() {
	}

	protected void addLowerLayerLib(File libDir) throws Exception {
	}

	protected void completionClassesDir(File buildClasses) {
	}
}
