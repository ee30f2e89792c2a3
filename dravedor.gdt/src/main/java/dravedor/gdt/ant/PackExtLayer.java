package dravedor.gdt.ant;

import java.io.File;

/** Placeholder: completed by its issue. */
public class PackExtLayer extends AbstractPackLayer {
	public PackExtLayer(String solutionName, String layerVersion) throws Exception {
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
