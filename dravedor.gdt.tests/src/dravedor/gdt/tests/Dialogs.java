package dravedor.gdt.tests;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Answers the dialogs that the actions open: a timer on the UI thread finds the
 * JFace dialog's shell, keeps its message and closes it.
 */
public final class Dialogs {

	/**
	 * Filled on the UI thread by the poll timer; answering clears it on entry, so each call
	 * returns only the dialogs its own code opened.
	 */
	public static final List<String> messages = new ArrayList<>();

	/** When set, a dialog is answered with its default button (OK) instead of being closed. */
	public static boolean pressDefault = false;

	private Dialogs() {
	}

	/** Runs the given code and answers every JFace dialog it opens; returns the messages shown. */
	public static List<String> answering(Runnable code) {
		messages.clear();
		// The timer is scheduled before the code runs because a modal dialog blocks in its own
		// event loop; the timer fires inside that loop and closes the dialog, so code.run() can
		// return.
		boolean[] running = poll(Display.getCurrent());
		try {
			code.run();
		} finally {
			// Clearing the flag in finally ends the timer chain at its next tick even when the
			// code throws, so later tests' dialogs are not answered by it.
			running[0] = false;
		}
		// A copy, so dialogs answered later do not change the returned list.
		return new ArrayList<>(messages);
	}

	/** Spins the event loop, answering dialogs, until a dialog message matches or the time runs out. */
	public static String await(Predicate<String> condition, long millis) {
		String message = loop(condition, millis);
		if (message == null) {
			throw new AssertionError("no dialog as expected; seen: " + messages);
		}
		return message;
	}

	/** Spins the event loop for the given time, answering dialogs. */
	public static void spin(long millis) {
		loop(message -> false, millis);
	}

	/**
	 * Returns the first collected message that matches, checked before each dispatch, or null when
	 * the time runs out. It starts its own poll timer, so it also answers dialogs when called
	 * inside answering.
	 */
	private static String loop(Predicate<String> condition, long millis) {
		Display display = Display.getCurrent();
		boolean[] running = poll(display);
		try {
			long end = System.currentTimeMillis() + millis;
			while (System.currentTimeMillis() < end) {
				for (String message : new ArrayList<>(messages)) {
					if (condition.test(message)) {
						return message;
					}
				}
				// Sleeps only when no event is pending; the 100 ms poll timer wakes the display,
				// so the deadline is overshot by about that much at most.
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} finally {
			running[0] = false;
		}
		return null;
	}

	/** Answers dialogs from a UI timer, also inside the event loops of modal dialogs, while the flag is set. */
	private static boolean[] poll(Display display) {
		boolean[] running = { true };
		Runnable poll = new Runnable() {
			@Override
			public void run() {
				if (running[0]) {
					closeDialogs(display);
					// Reschedules itself every 100 ms for as long as the flag stays set.
					display.timerExec(100, this);
				}
			}
		};
		display.timerExec(100, poll);
		return running;
	}

	private static void closeDialogs(Display display) {
		for (Shell shell : display.getShells()) {
			// Only visible shells whose data is a JFace Dialog are answered; other windows stay
			// open.
			if (!shell.isDisposed() && shell.isVisible() && shell.getData() instanceof Dialog) {
				StringBuilder text = new StringBuilder();
				collect(shell, text);
				// The message is the text of every non-empty label in the dialog, one per line,
				// trimmed.
				messages.add(text.toString().trim());
				Button ok = shell.getDefaultButton();
				// Without pressDefault, or when the dialog has no default button, the dialog is
				// closed instead.
				if (pressDefault && ok != null) {
					ok.notifyListeners(SWT.Selection, new Event());
				} else {
					shell.close();
				}
			}
		}
	}

	private static void collect(Control control, StringBuilder text) {
		// Empty labels are skipped; the children of every other composite are searched depth
		// first.
		if (control instanceof Label && !((Label) control).getText().isEmpty()) {
			text.append(((Label) control).getText()).append('\n');
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, text);
			}
		}
	}

	/** Reads a private field of an action (its dialog's editors and buttons). */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			// getDeclaredField looks only in the owner's own class; an inherited or misspelled
			// field ends in an AssertionError.
			java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses a button as a user's click does. */
	public static void press(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Finds the button with the given text below a composite. */
	public static Button button(Composite parent, String text) {
		// Depth-first search in child order; returns the first match, or null when there is none.
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && text.equals(((Button) child).getText())) {
				return (Button) child;
			}
			if (child instanceof Composite) {
				Button found = button((Composite) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
