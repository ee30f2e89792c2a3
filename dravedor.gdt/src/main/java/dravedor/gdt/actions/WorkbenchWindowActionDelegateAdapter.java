/*
 * Base class for workbench menu actions. It stores the window passed to init, gives empty defaults
 * for the delegate and selection-listener callbacks, and leaves only run to subclasses.
 * showInScreenCenter places a shell in the middle of the primary monitor and opens it.
 */
package dravedor.gdt.actions;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 工作台菜单动作的基类
 */
public abstract class WorkbenchWindowActionDelegateAdapter implements IWorkbenchWindowActionDelegate, SelectionListener {

	protected Logger log = Logger.getLogger(getClass());

	protected IWorkbenchWindow window;

	@Override
	public abstract void run(IAction action);

	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/** 在屏幕中央打开窗口 */
	protected void showInScreenCenter(Shell shell) {
		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
		// Uses the shell's current size, so the shell must be sized before this call.
		Rectangle rect = shell.getBounds();
		// Each axis is offset by half the spare space: a 400-wide shell on a 1920-wide monitor
		// starting at x 0 goes to x 760.
		shell.setLocation(bounds.x + (bounds.width - rect.width) / 2, bounds.y + (bounds.height - rect.height) / 2);
		shell.open();
	}
}
