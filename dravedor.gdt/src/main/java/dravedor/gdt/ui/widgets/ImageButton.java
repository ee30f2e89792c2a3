/*
 * A flat push button that fills its composite, swaps to hoverImage while the pointer is over it
 * and switches back on exit; neither image is disposed here.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * 图片按钮：鼠标悬停时显示另一张图片
 */
public class ImageButton extends Composite {

	private Button button;

	public ImageButton(Composite parent, Image image, Image hoverImage) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		button = new Button(this, SWT.PUSH | SWT.FLAT);
		button.setImage(image);
		button.addListener(SWT.MouseEnter, e -> button.setImage(hoverImage));
		button.addListener(SWT.MouseExit, e -> button.setImage(image));
	}

	/**
	 * Passes the state on to the inner button as well, so the button itself shows as enabled or
	 * disabled.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		button.setEnabled(enabled);
	}

	public void addSelectionListener(SelectionListener listener) {
		button.addSelectionListener(listener);
	}
}
