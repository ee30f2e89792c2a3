package dravedor.gdt.ant;

import java.io.File;

/** Placeholder: completed by its issue. */
public abstract class AbstractPackLayer {
	protected String layerName;
	protected String layerVersion;

	protected void initBuildModel(PackType packType) throws Exception {
	}

	protected void setPropertyValue(String key, String value) {
	}

	protected void exeBuild() throws Exception {
		throw new UnsupportedOperationException();
	}

	public File getTempDir() {
		return null;
	}

	protected void unzipLayerAndCopyToLibDir(File layerFile, File libDir) throws Exception {
	}

	protected void compileJarAndAddToLib(String layer, File libDir) throws Exception {
	}

	protected void compileAppJarAndAndToLib(String solution, File libDir) throws Exception {
	}

	public abstract File pack() throws Exception;

	protected abstract void updateLayerInfoFile();

	protected abstract void addLowerLayerLib(File libDir) throws Exception;

	protected abstract void completionClassesDir(File buildClasses);
}
