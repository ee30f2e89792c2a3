package dravedor.gdt.market;

/** Placeholder: completed by its issue. */
public class PluginVersion {
	public PluginVersion(String appPluginId) {
	}

	public void open() {
	}
}
