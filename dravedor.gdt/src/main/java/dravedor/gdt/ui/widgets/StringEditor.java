/*
 * A labelled Text field: single-line with a border, or wrapped with a vertical scroll bar when
 * multiLine is set.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * 文本编辑器
 */
public class StringEditor extends LabelEditor<Text> {

	public StringEditor(Composite parent, String text) {
		this(parent, text, false);
	}

	public StringEditor(Composite parent, String text, boolean multiLine) {
		super(parent, text, multiLine ? SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL : SWT.BORDER | SWT.SINGLE);
	}

	@Override
	protected Text createControl(int style) {
		return new Text(this, style);
	}

	public String getValue() {
		return control.getText();
	}

	public void setValue(String value) {
		// Null becomes empty text, because Text.setText rejects null.
		control.setText(value == null ? "" : value);
	}

	/**
	 * The base version disables the control; this one only makes the text read-only and leaves it
	 * enabled.
	 */
	@Override
	public void setEditable(boolean editable) {
		control.setEditable(editable);
	}

	public void setMaxLength(int length) {
		// Limits how many characters the user can type.
		control.setTextLimit(length);
	}

	public void setMessage(String message) {
		control.setMessage(message);
	}

	public void addModifyListener(ModifyListener listener) {
		control.addModifyListener(listener);
	}
}
