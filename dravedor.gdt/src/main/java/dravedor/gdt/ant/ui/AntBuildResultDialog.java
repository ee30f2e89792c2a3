package dravedor.gdt.ant.ui;

import dravedor.gdt.ant.AntBuildFailException;

import org.eclipse.swt.widgets.Shell;

/** Placeholder: completed by its issue. */
public class AntBuildResultDialog {
	public AntBuildResultDialog(Shell parent, AntBuildFailException exception) {
	}

	public void open() {
	}
}
