/*
 * An abstract labelled field: a right-aligned label, a red asterisk just after it and the
 * subclass's control filling the rest of the width, all placed by a FormLayout. The constructor
 * calls createControl only after the label and star exist, then makes the label end at 30% of the
 * width. Enabling, tooltips, background, focus and focus listeners are forwarded to the control.
 * The two layout helpers place this editor inside a parent that also uses FormLayout.
 */
package dravedor.gdt.ui.widgets;

import dravedor.gdt.util.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 带标签的编辑器：左侧标签，右侧编辑控件
 */
public abstract class LabelEditor<C extends Control> extends Composite {

	protected Label label;
	protected Label star;
	protected C control;
	/**
	 * Kept so that setLabelRatio can move the label's right edge after construction.
	 */
	private FormData labelData;

	public LabelEditor(Composite parent, String text, int style) {
		super(parent, SWT.NONE);
		setLayout(new FormLayout());
		label = new Label(this, SWT.RIGHT);
		label.setText(text);
		labelData = new FormData();
		labelData.left = new FormAttachment(0);
		labelData.top = new FormAttachment(0, SWTUtils.zoom(3));
		label.setLayoutData(labelData);
		star = new Label(this, SWT.NONE);
		star.setText("*");
		star.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
		FormData starData = new FormData();
		// Because the star and the control are anchored to the label's right edge, both move
		// whenever the ratio changes.
		starData.left = new FormAttachment(label, 0, SWT.RIGHT);
		starData.top = new FormAttachment(label, 0, SWT.TOP);
		star.setLayoutData(starData);
		// This runs inside the super constructor, before any subclass field initializers, so
		// createControl may use only its argument and this.
		control = createControl(style);
		FormData controlData = new FormData();
		// The star is visible by default; hiding it keeps its space in the FormLayout, so the
		// control does not shift.
		controlData.left = new FormAttachment(star, SWTUtils.zoom(3), SWT.RIGHT);
		controlData.right = new FormAttachment(100);
		controlData.top = new FormAttachment(0);
		controlData.bottom = new FormAttachment(100);
		control.setLayoutData(controlData);
		setLabelRatio(30);
	}

	protected abstract C createControl(int style);

	/** 标签占编辑器宽度的百分比 */
	public void setLabelRatio(int ratio) {
		// The ratio is a percentage: in a 300-pixel-wide editor, ratio 30 puts the label's right
		// edge at 90 pixels.
		labelData.right = new FormAttachment(ratio);
		layout();
	}

	/** 是否必填（必填项标签后显示红色星号） */
	public void setRequired(boolean required) {
		star.setVisible(required);
	}

	public void setEditable(boolean editable) {
		control.setEnabled(editable);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		control.setEnabled(enabled);
	}

	@Override
	public void setToolTipText(String text) {
		label.setToolTipText(text);
		control.setToolTipText(text);
	}

	@Override
	public void setBackground(Color color) {
		control.setBackground(color);
	}

	@Override
	public boolean forceFocus() {
		return control.forceFocus();
	}

	@Override
	public void addFocusListener(FocusListener listener) {
		control.addFocusListener(listener);
	}

	/** 在指定控件下方布局 */
	public FormData belowLayoutData(Control above, int gap, boolean alignWidth) {
		return belowLayoutData(above, gap, 0, alignWidth);
	}

	/** 在指定控件下方布局，右侧偏移offset */
	public FormData belowLayoutData(Control above, int gap, int offset, boolean alignWidth) {
		FormData formData = new FormData();
		// With gap 5 at 120 DPI the top sits 6 pixels below above; without alignWidth the right
		// edge is left unset.
		formData.top = new FormAttachment(above, SWTUtils.zoom(gap), SWT.BOTTOM);
		formData.left = new FormAttachment(above, 0, SWT.LEFT);
		if (alignWidth) {
			formData.right = new FormAttachment(above, SWTUtils.zoom(offset), SWT.RIGHT);
		}
		setLayoutData(formData);
		return formData;
	}

	/** 在指定控件右侧布局，右边界为父容器宽度的percent%再偏移offset */
	public FormData rightLayoutData(Control left, int gap, int percent, int offset, boolean alignHeight) {
		FormData formData = new FormData();
		formData.left = new FormAttachment(left, SWTUtils.zoom(gap), SWT.RIGHT);
		formData.right = new FormAttachment(percent, SWTUtils.zoom(offset));
		formData.top = new FormAttachment(left, 0, SWT.TOP);
		if (alignHeight) {
			formData.bottom = new FormAttachment(left, 0, SWT.BOTTOM);
		}
		setLayoutData(formData);
		return formData;
	}
}
