/*
 * A labelled read-only drop-down whose value is the combo's current text, with its item list given
 * at construction.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * 下拉选择编辑器
 */
public class ComboEditor extends LabelEditor<Combo> {

	public ComboEditor(Composite parent, String text, String... items) {
		super(parent, text, SWT.DROP_DOWN | SWT.READ_ONLY);
		setItems(items);
	}

	@Override
	protected Combo createControl(int style) {
		return new Combo(this, style);
	}

	public String getValue() {
		return control.getText();
	}

	public void setValue(String value) {
		// Null becomes empty text, because SWT's setText rejects null.
		control.setText(value == null ? "" : value);
	}

	public String[] getItems() {
		return control.getItems();
	}

	public void setItems(String... items) {
		// Null clears the list instead of reaching Combo.setItems, which rejects null.
		control.setItems(items == null ? new String[0] : items);
	}

	public void addModifyListener(ModifyListener listener) {
		control.addModifyListener(listener);
	}

	public void addSelectionListener(SelectionListener listener) {
		control.addSelectionListener(listener);
	}

	/** 通知选择监听器（代码中改变值后触发联动） */
	public void notifySelectionListener() {
		// SWT sends no Selection event when code changes the value, so this sends one to the
		// selection listeners by hand.
		control.notifyListeners(SWT.Selection, new Event());
	}
}
