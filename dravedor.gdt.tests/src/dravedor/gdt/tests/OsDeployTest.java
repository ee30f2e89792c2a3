/*
 * Runs the remote deploy window against an OSServer started once for the class, and checks which
 * apps the window lists, compares, installs and updates. open schedules login on a UI timer before
 * running the action. The timer fills URL, user, password and domain in the login shell and
 * presses login; given a message array, it also reads the shell's labels and cancels. sync checks
 * apps in the tree, presses sync with pressDefault set so confirmations are accepted, and waits
 * for the expected message. Comparisons use the local and remote DomainInfo fields the window
 * holds.
 */
package dravedor.gdt.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.actions.extension.RecycleExtensionAction;
import dravedor.gdt.actions.os.EnvironmentDeploy;
import dravedor.gdt.actions.os.pojo.DomainInfo;
import dravedor.gdt.actions.os.pojo.SolutionInfo;
import dravedor.gdt.actions.os.pojo.TreeNode;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.stubs.os.OSServer;

import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Remote deploy against the OS stand-in: log in, compare, install and update. */
public class OsDeployTest {

	private static OSServer os;

	@BeforeAll
	static void start() throws Exception {
		os = OSServer.start(0);
	}

	@AfterAll
	static void stop() throws Exception {
		os.stop();
	}

	@Test
	public void syncInstallsThenUpdates() throws Exception {
		// the local apps are listed when the layers up to ent are there
		File layers = new File(ErpFixture.fresh("obj", "iny", "ent"), "Project/Server/DravedorERP/WEB-INF/layers");
		// demo.pkg without its source plug-in can be synced; demo.two is the sample's second package app
		FileUtils.deleteDirectory(new File(layers, "plg/demo.pkg/demo.shop.sale"));
		// The password admin is used, and the null message means the login is not cancelled.
		EnvironmentDeploy deploy = open("admin", null);
		TreeNode[] apps = (TreeNode[]) tree(deploy).getInput();
		TreeNode source = find(apps, "demo.src");
		// demo.src is deployed from source, so it is Forbidden and its remark says why.
		assertEquals(TreeNode.Status.Forbidden, source.getStatus());
		assertTrue(source.getRemark().contains("应用为源码部署"), source.getRemark());
		// Selecting demo.pkg fills compareTree. Its rows are the remaining plug-in demo.shop.base
		// and the application extension, demo.shop.sale having been deleted above.
		tree(deploy).setSelection(new StructuredSelection(find(apps, "demo.pkg")));
		Tree compare = Dialogs.field(deploy, "compareTree");
		assertEquals("demo.shop.base|应用扩展", Arrays.stream(compare.getItems()).map(i -> i.getText(0)).collect(Collectors.joining("|")));
		sync(deploy, "同步完成", find(apps, "demo.pkg"));
		// A finished sync leaves demo.pkg's node in Finish status.
		assertEquals(TreeNode.Status.Finish, find(apps, "demo.pkg").getStatus());
		close(deploy);
		// a newer local demo.pkg: the next sync updates it and installs demo.two (their source extensions packed anew)
		edit(new File(layers, "app/demo.pkg.app").toPath(), "version", EnvironmentDeploy::incrementVersion);
		deploy = open("admin", null);
		apps = (TreeNode[]) tree(deploy).getInput();
		assertEquals("1.0.0", find(apps, "demo.pkg").getOSVersion());
		// Both apps sync in one pass: demo.two is installed and demo.pkg is updated.
		sync(deploy, "同步完成", find(apps, "demo.two"), find(apps, "demo.pkg"));
		assertEquals(TreeNode.Status.Finish, find(apps, "demo.pkg").getStatus());
		DomainInfo local = Dialogs.field(deploy, "localDomainInfo");
		DomainInfo remote = Dialogs.field(deploy, "osDomainInfo");
		for (String id : new String[] { "demo.two", "demo.pkg" }) { // each with its source extension
			// Each app's version and sorted plug-in versions must match on both sides, and the
			// remote extension version must equal the local extension manager's.
			assertEquals(versions(local, id), versions(remote, id));
			assertEquals(ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(id)
					.getExtensionVersion(), app(remote, id).getExtVersion());
		}
		// demo.two's extension destroyed here (销毁扩展): its sync leaves the remote extension as it is
		String remoteExtension = app(remote, "demo.two").getExtVersion();
		close(deploy);
		// The extension is destroyed by choosing demo.two in the combo and confirming, with the
		// result dialog answered.
		RecycleExtensionAction recycle = new RecycleExtensionAction();
		recycle.run(null);
		Combo extensions = Dialogs.field(recycle, "solutionNameInput");
		extensions.select(extensions.indexOf("demo.two"));
		Dialogs.answering(() -> Dialogs.press(Dialogs.field(recycle, "buttonConfirm")));
		deploy = open("admin", null);
		apps = (TreeNode[]) tree(deploy).getInput();
		sync(deploy, "同步完成", find(apps, "demo.two"));
		// The remote extension version is still the one noted before the destroy.
		assertEquals(remoteExtension, app(Dialogs.field(deploy, "osDomainInfo"), "demo.two").getExtVersion());
		// a package file gone
		Files.delete(new File(layers, "app/demo.two.app").toPath());
		// The tree nodes from the last listing are reused; with the archive deleted, sync must end
		// with the message that demo.two's file could not be obtained.
		sync(deploy, "未能获得demo.two层文件", find(apps, "demo.two"));
		close(deploy);
	}

	// rewrites an element of the package's Application.xml
	private static void edit(Path app, String element, UnaryOperator<String> change) throws Exception {
		// The .app archive is opened as a zip file system, so Application.xml is rewritten inside
		// it, and the change is written back when the try block closes it.
		try (FileSystem zip = FileSystems.newFileSystem(app)) {
			Path xml = zip.getPath("Application.xml");
			String text = Files.readString(xml);
			// The reluctant group stops at the first closing tag, so only the first such element
			// changes; for example, a version element holding 1.0.0 yields group 1.0.0.
			Matcher m = Pattern.compile("<" + element + ">(.*?)</").matcher(text);
			m.find();
			Files.writeString(xml, text.substring(0, m.start(1)) + change.apply(m.group(1)) + text.substring(m.end(1)));
		}
	}

	@Test
	public void incrementVersionCarries() {
		// The last part 99 rolls to 00 and carries one into the middle part.
		assertEquals("1.1.00", EnvironmentDeploy.incrementVersion("1.0.99"));
		// A middle part of 9 carries on into the major part, giving 2.0.00.
		assertEquals("2.0.00", EnvironmentDeploy.incrementVersion("1.9.99"));
		// A two-part version gains a third part of 1.
		assertEquals("1.0.1", EnvironmentDeploy.incrementVersion("1.0"));
	}

	@Test
	public void cancelledSettingsLoginKeepsTheRemoteOS() {
		EnvironmentDeploy deploy = open("admin", null);
		DomainInfo remote = Dialogs.field(deploy, "osDomainInfo");
		// The timer waits for the login shell that the settings tool item opens, and presses its
		// cancel button.
		Display.getCurrent().timerExec(200, OsDeployTest::cancelLogin);
		ToolBar toolBar = (ToolBar) Arrays.stream(((Shell) Dialogs.field(deploy, "shell")).getChildren())
				.filter(c -> c instanceof ToolBar).findFirst().get();
		// The first tool item is the settings item; its login is cancelled by the timer.
		toolBar.getItem(0).notifyListeners(SWT.Selection, new Event()); // 设置, its login cancelled
		// It is the same DomainInfo object, so the cancelled login kept the earlier remote
		// connection.
		assertSame(remote, Dialogs.field(deploy, "osDomainInfo"));
		// pressDefault is off, so the confirmation dialog is closed instead of accepted, and no
		// sync runs.
		String asked = Dialogs.answering(() -> Dialogs.press(Dialogs.field(deploy, "syncButton"))).toString();
		assertTrue(asked.contains("是否要同步选中应用到" + os.getURL() + "的demo域?"), asked);
		close(deploy);
	}

	private static void cancelLogin() {
		for (Shell shell : Display.getCurrent().getShells()) {
			if ("登录远程OS".equals(shell.getText()) && shell.isVisible()) {
				Dialogs.press(Dialogs.button(shell, "取消"));
				return;
			}
		}
		// The check is rescheduled every 100 ms until a visible login shell appears.
		Display.getCurrent().timerExec(100, OsDeployTest::cancelLogin);
	}

	@Test
	public void wrongPasswordIsRefused() {
		String[] message = new String[1];
		EnvironmentDeploy deploy = open("wrong", message);
		assertTrue(message[0].contains("用户名或密码错误"), message[0]);
		// A refused login leaves no remote DomainInfo.
		assertNull(Dialogs.field(deploy, "osDomainInfo"));
	}

	// runs the action; a UI timer fills the login page and presses 登录 (then 取消 when a message is asked for)
	private static EnvironmentDeploy open(String password, String[] message) {
		// The timer is scheduled before run, so it fires while the login shell is up.
		Display.getCurrent().timerExec(200, () -> login(password, message));
		EnvironmentDeploy deploy = new EnvironmentDeploy();
		deploy.run(null);
		return deploy;
	}

	private static void login(String password, String[] message) {
		for (Shell shell : Display.getCurrent().getShells()) {
			if ("登录远程OS".equals(shell.getText()) && shell.isVisible()) {
				// The values go to the shell's StringEditor children in their order: URL, user,
				// password, domain.
				String[] values = { os.getURL(), "admin", password, "demo" };
				StringEditor[] editors = Arrays.stream(shell.getChildren()).filter(c -> c instanceof StringEditor)
						.toArray(StringEditor[]::new);
				for (int i = 0; i < values.length; i++) {
					editors[i].setValue(values[i]);
				}
				Dialogs.press(Dialogs.button(shell, "登录"));
				if (message != null) {
					// The texts of all labels in the shell are joined; the login error is among
					// them.
					message[0] = Arrays.stream(shell.getChildren()).filter(c -> c instanceof Label)
							.map(c -> ((Label) c).getText()).collect(Collectors.joining());
					Dialogs.press(Dialogs.button(shell, "取消"));
				}
				return;
			}
		}
		Display.getCurrent().timerExec(100, () -> login(password, message));
	}

	private static CheckboxTreeViewer tree(EnvironmentDeploy deploy) {
		return Dialogs.field(deploy, "solutionTree");
	}

	private static TreeNode find(TreeNode[] nodes, String name) {
		// get throws when no node has that name.
		return Arrays.stream(nodes).filter(n -> n.getName().equals(name)).findFirst().get();
	}

	// ticks the apps, presses 同步, confirms and waits for the closing message
	private static void sync(EnvironmentDeploy deploy, String expected, TreeNode... apps) {
		// Setting checked elements replaces any apps checked by an earlier sync.
		tree(deploy).setCheckedElements(apps);
		Dialogs.pressDefault = true;
		try {
			Dialogs.answering(() -> {
				Dialogs.press(Dialogs.field(deploy, "syncButton"));
				// answering clears the shared message list first, so await cannot match a message
				// left by an earlier sync.
				Dialogs.await(m -> m.contains(expected), 120000);
			});
		} finally {
			Dialogs.pressDefault = false;
		}
	}

	private static SolutionInfo app(DomainInfo domain, String id) {
		return domain.getSolutions().stream().filter(s -> s.getAppId().equals(id)).findFirst().get();
	}

	private static String versions(DomainInfo domain, String id) {
		SolutionInfo app = app(domain, id);
		// The app version is followed by the sorted plugin-id-plus-version strings, so plug-in
		// order does not matter; for example, version v with plug-ins b at 2 and a at 1 gives v,
		// a1, b2.
		return app.getVersion()
				+ app.getPlugins().stream().map(p -> p.getPluginId() + p.getVersion()).sorted().collect(Collectors.joining());
	}

	private static void close(EnvironmentDeploy deploy) {
		((Shell) Dialogs.field(deploy, "shell")).close();
	}
}
