package dravedor.gdt.ant;

/** Placeholder: completed by its issue. */
public enum PackType {
	Layer, Plg, Ext, APP
}
