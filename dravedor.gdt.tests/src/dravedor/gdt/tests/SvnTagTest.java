/*
 * Tests the 版本标记 option of the extension pack dialog against a real Subversion repository. Before
 * each test, a fresh ERP root is imported into a new local repository and then checked out over
 * itself, so the root becomes a working copy. The dialog is opened once per test, and the
 * extension first selected in its solution combo is kept in ext. The tests cover three cases:
 * tagging after a commit, refusing a pack when the working copy has local changes, and the history
 * window listing existing tags.
 */
package dravedor.gdt.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.gdt.actions.extension.PackExtensionAction;
import dravedor.gdt.svn.SVNClient;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.StringEditor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNRevisionProperty;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/** Pack extension with 版本标记: the ERP root is a working copy of a local repository. */
public class SvnTagTest {

	/**
	 * Log text expected on the tag commit; its newline checks that a multi-line description
	 * arrives unchanged.
	 */
	private static final String DESC = "【新增】\n1、版本标记";

	private final SVNClientManager svn = SVNClient.get().getClientManager();
	private File root;
	private SVNURL url;
	private PackExtensionAction action;
	private String ext;

	@BeforeEach
	void workingCopy() throws Exception {
		root = ErpFixture.fresh();
		// The import that follows is the first revision, so tags created later in a test start at
		// r2.
		url = SVNRepositoryFactory.createLocalRepository(Files.createTempDirectory("svn").toFile(), true, false);
		svn.getCommitClient().doImport(root, url, "ERP", null, false, false, SVNDepth.INFINITY);
		// Checkout onto the imported folder with unversioned obstructions allowed, which turns the
		// existing files into a working copy in place.
		svn.getUpdateClient().doCheckout(url, root, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, true);
		action = new PackExtensionAction();
		action.run(null);
		// Whichever extension the combo selects first is the one packed and tagged.
		ext = Dialogs.<ComboEditor>field(action, "solutionNameEditor").getValue();
	}

	@AfterEach
	void close() {
		// The dialog's shell is closed if still open, so the next test starts without it.
		Shell shell = Dialogs.field(action, "shell");
		if (!shell.isDisposed()) {
			shell.close();
		}
	}

	/** Ticks 版本标记 as a user does, writes the description and presses OK. */
	private void packMarked() {
		// The 版本标记 editor is a composite, and its checkbox is the first Button among its children.
		Button mark = child(Dialogs.field(action, "markVersionEditor"));
		assertTrue(mark.isEnabled(), "版本标记 can be ticked");
		mark.setSelection(true);
		Dialogs.<StringEditor>field(action, "versionDescEditor").setValue(DESC);
		Dialogs.press(Dialogs.field(action, "buttonOK"));
	}

	@Test
	void packTagsTheWorkingCopyAfterACommit() throws Exception {
		// a committed change leaves the working copy at mixed revisions (the file newer than its folder)
		String source = "Project/Server/LayerProject/ext_demo.pkg/demo/pkg/ext/OrderExt.java";
		File changed = new File(root, source);
		Files.writeString(changed.toPath(), "// 修改\n", StandardOpenOption.APPEND);
		// Commits only that file with depth EMPTY, so the file moves to the new revision while its
		// folders stay at the import revision.
		svn.getCommitClient().doCommit(new File[] { changed }, false, "修改", null, null, false, false, SVNDepth.EMPTY);
		// The version the dialog proposes, which also names the tag folder.
		String version = Dialogs.<StringEditor>field(action, "packVersionEditor").getValue();
		packMarked();
		// Waits for any message containing 扩展打包, so a failure message ends the wait too and then
		// appears in the assertion text.
		List<String> seen = Dialogs.answering(() -> Dialogs.await(m -> m.contains("扩展打包"), 180_000));
		assertTrue(seen.toString().contains("扩展打包完成"), seen.toString());

		SVNRepository repository = svn.createRepository(url, true);
		String tag = "tags/ext/" + ext + "/" + version;
		// The tag copies the whole working copy, so Extension.xml sits at its usual path below
		// tags/ext/<ext>/<version>.
		assertEquals(SVNNodeKind.FILE, repository.checkPath(tag + "/Project/Server/DravedorERP/WEB-INF/layers/ext/" + ext + "/Extension.xml", -1));
		ByteArrayOutputStream tagged = new ByteArrayOutputStream();
		repository.getFile(tag + "/" + source, -1, null, tagged);
		// The tagged source must contain the committed change, showing the tag reflects the file's
		// newer revision rather than its folder's.
		assertEquals(Files.readString(changed.toPath()), tagged.toString(StandardCharsets.UTF_8));
		long revision = repository.info(tag, -1).getRevision();
		// The tag commit's log must equal the version description.
		assertEquals(DESC, repository.getRevisionPropertyValue(revision, SVNRevisionProperty.LOG).getString());
	}

	@Test
	void modifiedWorkingCopyIsRefused() throws Exception {
		File extension = new File(root, "Project/Server/DravedorERP/WEB-INF/layers/ext/" + ext + "/Extension.xml");
		// An uncommitted append leaves Extension.xml locally modified.
		Files.writeString(extension.toPath(), "<!-- 修改 -->", StandardOpenOption.APPEND);
		packMarked();
		String message = Dialogs.answering(() -> Dialogs.await(m -> m.contains("未提交的修改"), 60_000)).get(0);

		assertTrue(message.contains("未提交的修改") && message.contains("Extension.xml"), message);
		// The refusal comes before packing: there is no archive in BakProject and no tags folder
		// in the repository.
		assertFalse(new File(root, "BakProject/" + ext + ".app.ext").exists(), "nothing packed");
		assertEquals(SVNNodeKind.NONE, svn.createRepository(url, true).checkPath("tags", -1));
	}

	@Test
	void historyListsTheTags() throws Exception {
		// Two tags are created directly in the repository as revisions 2 and 3, after the import
		// at 1.
		SVNURL tags = url.appendPath("tags/ext/" + ext, false);
		svn.getCommitClient().doMkDir(new SVNURL[] { tags.appendPath("1.0.1", false) }, "版本一", null, true);
		svn.getCommitClient().doMkDir(new SVNURL[] { tags.appendPath("1.0.2", false) }, "版本二", null, true);

		List<String> rows = new ArrayList<>();
		Display display = Display.getCurrent();
		// A timer scheduled before the press finds the history window by its title, reads its rows
		// and closes it, so the press can return.
		display.timerExec(500, () -> {
			for (Shell shell : display.getShells()) {
				if ("版本标记历史".equals(shell.getText())) {
					for (TableItem item : ((Table) shell.getChildren()[0]).getItems()) {
						// Columns 0, 1 and 4 give tag, revision and log, e.g. "1.0.2 r3 版本二".
						rows.add(item.getText(0) + " r" + item.getText(1) + " " + item.getText(4));
					}
					shell.close();
				}
			}
		});
		List<String> messages = Dialogs.answering(() -> Dialogs.press(child(Dialogs.field(action, "svnTagsButton"))));

		assertEquals(List.of(), messages);
		// The newest tag is listed first.
		assertEquals(List.of("1.0.2 r3 版本二", "1.0.1 r2 版本一"), rows);
	}

	/**
	 * Returns the first Button among the editor's direct children, and fails the test when there
	 * is none.
	 */
	private static Button child(Composite editor) {
		for (org.eclipse.swt.widgets.Control control : editor.getChildren()) {
			if (control instanceof Button) {
				return (Button) control;
			}
		}
		throw new AssertionError("no button in " + editor);
	}
}
