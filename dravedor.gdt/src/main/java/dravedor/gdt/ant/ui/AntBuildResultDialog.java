/*
 * JFace dialog that reports a failed Ant build. It shows the exception message in a wrapping label
 * above a read-only, scrollable text holding the captured build log, with OK as its only button.
 */
package dravedor.gdt.ant.ui;

import dravedor.gdt.ant.AntBuildFailException;
import dravedor.gdt.util.SWTUtils;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 显示Ant构建失败的输出
 */
public class AntBuildResultDialog extends Dialog {

	private AntBuildFailException exception;

	public AntBuildResultDialog(Shell parentShell, AntBuildFailException exception) {
		super(parentShell);
		// RESIZE is added to the default style so the user can enlarge the log area.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.exception = exception;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("打包失败");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		Label label = new Label(composite, SWT.WRAP);
		label.setText("构建失败：" + exception.getMessage());

		Text outputText = new Text(composite, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		// Text.setText rejects null with IllegalArgumentException, so the exception must carry
		// non-null output.
		outputText.setText(exception.getOutput());
		// FILL_BOTH lets the text grow with the shell. The hints set a starting size of 640 by
		// 360, passed through SWTUtils.zoom.
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.widthHint = SWTUtils.zoom(640);
		gridData.heightHint = SWTUtils.zoom(360);
		outputText.setLayoutData(gridData);
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only OK is created, so the dialog offers no separate cancel choice.
		createButton(parent, IDialogConstants.OK_ID, "确定", true);
	}
}
