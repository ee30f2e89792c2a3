package dravedor.gdt.core;

/** Placeholder: completed by its issue. */
public class IDEProjectManager {
	public void createLayer(String layerName) {
	}

	public void createSolution(String solutionName) {
	}

	public void createSolutionPlugin(String solutionName, String pluginName) {
	}
}
