/*
 * Packs a layer and a plug-in with market upload and trial turned on against a local MarketServer,
 * then checks the version the market lists and the refusals it gives. The server starts once for
 * the class with account dev, one known layer and one known plug-in. account writes the login into
 * the JDT preference store and clears MarketUtil.cookie before each test. marketVersions presses
 * an action's market button and reads the version window from a UI timer. When any dialog appears
 * during that press, it returns the dialog messages instead of the versions.
 */
package dravedor.gdt.tests;

import static dravedor.gdt.tests.Dialogs.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.gdt.actions.layer.CreateLayerAction;
import dravedor.gdt.actions.layer.PackLayerAction;
import dravedor.gdt.actions.plugin.PackSolutionPluginAction;
import dravedor.gdt.market.MarketUtil;
import dravedor.gdt.ui.widgets.BooleanEditor;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.stubs.market.MarketServer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Pack layer and pack plug-in with 上传商店/Beta against the app market stand-in, which resolves through stubs/hosts. */
@SuppressWarnings("restriction")
public class MarketTest {

	private static MarketServer market;

	@BeforeAll
	static void startMarket() throws Exception {
		// The market knows obj only under namespace dravedor.obj and the plug-in demo.shop.sale of
		// demo.pkg; a layer made with another namespace is not found there.
		market = MarketServer.start(55008, "dev", "secret", "obj=dravedor.obj", "plg=demo.pkg/demo.shop.sale");
	}

	@AfterAll
	static void stopMarket() {
		market.stop();
		// An empty password stores an empty preference, so no account remains once the class ends.
		account("");
	}

	@Test
	void packLayerAsBetaUploadsAndListsIt() throws Exception {
		ErpFixture.fresh();
		account("secret");
		// The layer gets the namespace the market knows, so its versions can be listed.
		createObjLayer("dravedor.obj");
		PackLayerAction pack = new PackLayerAction();
		pack.run(null);
		((BooleanEditor) field(pack, "marketEditor")).setValue(true);
		((BooleanEditor) field(pack, "trialEditor")).setValue(true);
		((StringEditor) field(pack, "versionDescEditor")).setValue("【新增】\r\n1、上传商店");
		// The shared list is cleared so that await matches only messages from this pack. The press
		// runs outside answering, but await's own loop polls and answers dialogs.
		Dialogs.messages.clear();
		Dialogs.press(field(pack, "buttonConfirm"));
		// Packing is waited for for up to three minutes, until a message about packing appears.
		String done = Dialogs.await(m -> m.contains("打包"), 180000);
		// The first trial pack at version 1.0.0 is named 1.0.0-Beta1.
		assertTrue(done.contains("打包成功, 版本为1.0.0-Beta1"), done);
		// The same action is run again to reopen its window before querying the market.
		pack.run(null);
		assertEquals(List.of("1.0.0-Beta1"), marketVersions(pack, "层版本"));
		((Shell) field(pack, "shell")).close();
	}

	@Test
	void packPluginUploadsBetaAndListsIt() throws Exception {
		ErpFixture.fresh();
		account("secret");
		PackSolutionPluginAction pack = new PackSolutionPluginAction();
		pack.run(null);
		((BooleanEditor) field(pack, "trialEditor")).setValue(true);
		((StringEditor) field(pack, "versionDescEditor")).setValue("【新增】\r\n1、上传商店");
		Dialogs.messages.clear();
		Dialogs.press(field(pack, "buttonOK"));
		String done = Dialogs.await(m -> m.contains("插件打包"), 180000);
		assertTrue(done.endsWith("版本为：1.0.0-Beta1"), done);
		Dialogs.spin(500);
		// The plug-in window is still open, so the market is queried after half a second of
		// spinning without rerunning the action.
		assertEquals(List.of("1.0.0-Beta1"), marketVersions(pack, "插件版本"));
		((Shell) field(pack, "shell")).close();
	}

	@Test
	void marketRefusesUnknownLayerAndWrongPassword() throws Exception {
		ErpFixture.fresh();
		account("secret");
		createObjLayer("dravedor.other");
		PackLayerAction packLayer = new PackLayerAction();
		packLayer.run(null);
		// A layer with an unknown namespace gives a single not-found message instead of a version
		// list.
		assertEquals(List.of("在商店未能找到匹配的底座dravedor.other"), marketVersions(packLayer, "层版本"));
		((Shell) field(packLayer, "shell")).close();
		account("wrong");
		PackSolutionPluginAction packPlugin = new PackSolutionPluginAction();
		packPlugin.run(null);
		// A wrong password gives the account check error instead of a version list.
		assertEquals(List.of("账号校验错误：用户名或密码错误"), marketVersions(packPlugin, "插件版本"));
		((Shell) field(packPlugin, "shell")).close();
	}

	private static void account(String password) {
		MarketUtil.cookie = null;
		// The account is stored as JSON with user dev and the given password; an empty password
		// stores an empty string.
		JavaPlugin.getDefault().getPreferenceStore().setValue("g3.market",
				password.isEmpty() ? "" : "{\"username\":\"dev\",\"password\":\"" + password + "\"}");
	}

	private static void createObjLayer(String namespace) {
		CreateLayerAction create = new CreateLayerAction();
		// The whole create, run included, happens inside answering, so the success dialog is
		// recorded and closed.
		Dialogs.answering(() -> {
			create.run(null);
			((StringEditor) field(create, "namespaceEditor")).setValue(namespace);
			((StringEditor) field(create, "labelEditor")).setValue("对象层");
			Dialogs.press(Dialogs.button(field(create, "shell"), "确定"));
		});
	}

	/** Presses the action's market button; returns the versions its window lists (double-clicking one) or the dialogs shown. */
	private static List<String> marketVersions(Object action, String title) {
		List<String> versions = new ArrayList<>();
		// done stops the timer from rescheduling itself once the press has returned without a
		// version window having been found.
		boolean[] done = { false };
		Display display = Display.getCurrent();
		// The timer runs every 300 ms, including inside the modal loop of the version window, and
		// looks for a shell whose title equals the given one.
		display.timerExec(300, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (title.equals(shell.getText())) {
						// The table is the window's first child, and the first column of each row
						// holds a version.
						Table table = (Table) shell.getChildren()[0];
						for (TableItem item : table.getItems()) {
							versions.add(item.getText(0));
						}
						table.setSelection(0);
						// Double-clicking the first row acts as a user's choice; if the window is
						// still open afterwards it is closed here, so the press can return.
						table.notifyListeners(SWT.MouseDoubleClick, new Event());
						if (!shell.isDisposed()) {
							shell.close();
						}
						return;
					}
				}
				if (!done[0]) {
					display.timerExec(300, this);
				}
			}
		});
		// The market button is a composite whose first child is the actual button.
		List<String> messages = Dialogs.answering(() -> Dialogs.press((Button) ((Composite) field(action, "marketButton")).getChildren()[0]));
		done[0] = true;
		// A non-empty message list means the market refused, as with an unknown base or a wrong
		// password, and those messages are returned instead of the versions.
		return messages.isEmpty() ? versions : messages;
	}
}
