/*
 * Tests the create-application dialog by setting its private editors and pressing its confirm
 * button through reflection, then answering the message dialogs that the press raises. open runs
 * the action and returns with the dialog still up, because the tests read its fields afterwards.
 * ok fills the namespace, name and label editors and presses confirm inside Dialogs.answering, so
 * each message dialog is recorded and closed rather than blocking. The recorded texts come back in
 * the order they appeared. One test checks the descriptor, folder, classpath entry and solution
 * registration of a valid create; the other checks that refused input shows one message per press
 * and keeps the dialog open.
 */
package dravedor.gdt.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.actions.solution.CreateSolutionAction;
import dravedor.gdt.ui.widgets.BooleanEditor;
import dravedor.gdt.ui.widgets.StringEditor;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** Create application. */
public class CreateSolutionTest {

	private CreateSolutionAction open() {
		CreateSolutionAction action = new CreateSolutionAction();
		// A null argument is passed; the action's shell stays open for the test to fill.
		action.run(null);
		return action;
	}

	private List<String> ok(CreateSolutionAction action, String namespace, String name, String label) {
		((StringEditor) Dialogs.field(action, "namespaceEditor")).setValue(namespace);
		((StringEditor) Dialogs.field(action, "nameEditor")).setValue(name);
		((StringEditor) Dialogs.field(action, "labelEditor")).setValue(label);
		// The press runs while the Dialogs timer is polling, so any message dialog that confirm
		// opens is recorded and closed instead of blocking the press.
		return Dialogs.answering(() -> Dialogs.press((Button) Dialogs.field(action, "buttonConfirm")));
	}

	@Test
	public void createsSourceApplication() throws Exception {
		File root = ErpFixture.fresh();
		// Two source layers are made before the dialog opens. The descriptor checks below expect
		// obj's dependency to carry demo.obj, and iny's dependency to carry an empty namespace
		// once industry binding is off.
		ObjectContainer.getInstance(LayerService.class).createLayer("demo.obj", "obj", "对象层", true);
		ObjectContainer.getInstance(LayerService.class).createLayer("demo.iny", "iny", "行业层", true);
		CreateSolutionAction action = open();
		((BooleanEditor) Dialogs.field(action, "bindIndustryEditor")).setValue(false);
		// Exactly one message is expected, and a successful create disposes the dialog shell.
		assertEquals(Arrays.asList("demo.df.invent应用创建成功"), ok(action, "demo.df", "invent", "库存管理"));
		assertTrue(((Shell) Dialogs.field(action, "shell")).isDisposed());

		File descriptor = new File(root, "Project/Server/DravedorERP/WEB-INF/layers/app/demo.df.invent/Application.xml");
		Element app = new SAXReader().read(descriptor).getRootElement();
		// XPath picks the dependency whose layer child is obj and reads its namespace, the one
		// given when the layer was made above.
		assertEquals("demo.obj", app.selectSingleNode("./layerDependencies/layerDependency[layer='obj']/namespace").getText());
		// With industry binding turned off, the iny dependency is still written, but with an empty
		// namespace.
		assertEquals("", app.selectSingleNode("./layerDependencies/layerDependency[layer='iny']/namespace").getText());
		// The folder is named app_ followed by the full application name, and it must also appear
		// on the raw classpath as /LayerProject/app_demo.df.invent.
		assertTrue(ResourcesPlugin.getWorkspace().getRoot().getProject("LayerProject").getFolder("app_demo.df.invent").exists());
		assertTrue(Arrays.stream(JavaCore.create(ResourcesPlugin.getWorkspace().getRoot().getProject("LayerProject")).getRawClasspath())
				.anyMatch(entry -> entry.getPath().toString().equals("/LayerProject/app_demo.df.invent")));
		// The solution manager must list the new app under its full name with Source deployment
		// mode.
		assertTrue(ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions().stream()
				.anyMatch(s -> "demo.df.invent".equals(s.getSolutionName()) && s.getDeploymentMode() == SolutionDeploymentMode.Source));
	}

	@Test
	public void refusesInvalidNames() throws Exception {
		ErpFixture.fresh();
		CreateSolutionAction action = open();
		// The same dialog takes every case in turn, because a refused confirm leaves the shell
		// open.
		assertEquals(Arrays.asList("应用空间不允许为空"), ok(action, "", "invent", "库存管理"));
		assertEquals(Arrays.asList("应用空间无效，仅支持大小写字母与数字"), ok(action, "1demo", "invent", "库存管理"));
		assertEquals(Arrays.asList("应用名称不允许为sys、obj、iny、ent、app、plg、ext、layers字符"), ok(action, "demo.df", "sys", "库存管理"));
		// The whole namespace is 21 characters (10, a dot, 10), one more than the maximum of 20
		// the message names, although each dot-separated part has only 10.
		assertEquals(Arrays.asList("提示：应用空间长度不符合长度要求，最小长度1，最大长度20"),
				ok(action, "abcdefghij.klmnopqrst", "invent", "库存管理"));
		// No case was accepted, so the shell is still undisposed and is closed here by hand.
		assertFalse(((Shell) Dialogs.field(action, "shell")).isDisposed());
		((Shell) Dialogs.field(action, "shell")).close();
	}
}
