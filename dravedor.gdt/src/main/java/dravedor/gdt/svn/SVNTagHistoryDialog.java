/*
 * Lists the entries directly under an SVN tags URL in a modal window, newest revision first, with
 * one row per entry showing its name, revision, author, date and log message. open() reads every
 * entry and its log message into string rows before creating any widget. It then builds the shell,
 * fills the table through createContent and blocks in its own event loop until the window is
 * closed. It must run on the SWT UI thread, because Display.getCurrent() is null on any other
 * thread.
 */
package dravedor.gdt.svn;

import dravedor.gdt.util.SWTUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNRevisionProperty;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * SVN版本标记历史：列出指定地址下的标记
 */
public class SVNTagHistoryDialog {

	private Shell shell;
	private Table table;
	private SVNURL tagsURL;

	public SVNTagHistoryDialog(SVNURL tagsURL) {
		this.tagsURL = tagsURL;
	}

	public void open() throws SVNException {
		// 读取标记：名称、修订号、提交人、日期、提交说明
		List<SVNDirEntry> tags = new ArrayList<>();
		SVNRepository repository = SVNClient.get().getClientManager().createRepository(tagsURL, true);
		// Path "" is the tags URL itself and -1 means HEAD; if that path is missing or is a file,
		// tags stays empty and the table shows no rows.
		if (repository.checkPath("", -1) == SVNNodeKind.DIR) {
			repository.getDir("", -1, null, (Collection<SVNDirEntry>) tags);
		}
		// Sorts descending by the revision each entry was last changed in: revisions 95, 130, 120
		// come out as 130, 120, 95.
		tags.sort(Comparator.comparingLong(SVNDirEntry::getRevision).reversed());
		List<String[]> rows = new ArrayList<>();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (SVNDirEntry tag : tags) {
			// Makes one extra server request per tag to read the svn:log of that revision; a
			// missing message shows as empty text.
			SVNPropertyValue message = repository.getRevisionPropertyValue(tag.getRevision(), SVNRevisionProperty.LOG);
			rows.add(new String[] { tag.getName(), String.valueOf(tag.getRevision()), StringUtils.defaultString(tag.getAuthor()),
					tag.getDate() == null ? "" : format.format(tag.getDate()), message == null ? "" : message.getString() });
		}

		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText("版本标记历史");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(680), SWTUtils.zoom(420));
		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		// Centres the shell on the primary monitor: a 1920-wide monitor at x 0 and a 1020-wide
		// shell give x = 450.
		shell.setLocation(bounds.x + (bounds.width - rect.width) / 2, bounds.y + (bounds.height - rect.height) / 2);
		createContent(rows);
		shell.open();
		shell.layout();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * The positions in each row's array must match the order of titles and widths; the 5-pixel
	 * margins are not DPI scaled.
	 */
	private void createContent(List<String[]> rows) {
		table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		FormData data = new FormData();
		data.left = new FormAttachment(0, 5);
		data.right = new FormAttachment(100, -5);
		data.top = new FormAttachment(0, 5);
		data.bottom = new FormAttachment(100, -5);
		table.setLayoutData(data);
		String[] titles = { "版本号", "修订号", "提交人", "提交日期", "版本说明" };
		int[] widths = { 100, 70, 90, 150, 250 };
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(titles[i]);
			column.setWidth(SWTUtils.zoom(widths[i]));
		}

		for (String[] row : rows) {
			new TableItem(table, SWT.NONE).setText(row);
		}
	}
}
