/*
 * A labelled check box: LabelEditor passes SWT.CHECK into createControl, and both the value and
 * the selection listeners go straight to that Button.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * 勾选编辑器
 */
public class BooleanEditor extends LabelEditor<Button> {

	public BooleanEditor(Composite parent, String text) {
		super(parent, text, SWT.CHECK);
	}

	@Override
	protected Button createControl(int style) {
		return new Button(this, style);
	}

	public boolean getValue() {
		return control.getSelection();
	}

	public void setValue(boolean value) {
		control.setSelection(value);
	}

	public void addSelectionListener(SelectionListener listener) {
		control.addSelectionListener(listener);
	}
}
