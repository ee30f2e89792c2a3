/*
 * Runs the create-layer, create-plugin and edit-plugin dialogs against a fresh sample ERP root,
 * then checks the XML descriptors and source folders they write. Editors are reached by their
 * private field names. set also fires a combo's selection listener, so the dialog reacts as it
 * would to a user's choice. ok presses the confirm button, found by its label, inside
 * Dialogs.answering and returns the recorded messages as one string for contains checks. After
 * each test, every shell whose data is null is closed, which takes down the action windows that
 * the tests leave open.
 */
package dravedor.gdt.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.actions.layer.CreateLayerAction;
import dravedor.gdt.actions.plugin.CreateSolutionPluginAction;
import dravedor.gdt.actions.plugin.EditorSolutionPluginAction;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.StringEditor;

import java.io.File;
import java.util.Arrays;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Create layer, create plug-in, edit plug-in, on the sample ERP root. */
class LayerPluginJobsTest {

	/**
	 * This is the layers folder of the current fresh root; xml and the existence checks resolve
	 * paths against it.
	 */
	private File layers;

	@BeforeEach
	void fresh() throws Exception {
		layers = new File(ErpFixture.fresh(), "Project/Server/DravedorERP/WEB-INF/layers");
	}

	@AfterEach
	void closeDialogs() {
		// Shells with data set, such as the JFace dialog shells that Dialogs answers, are skipped.
		for (Shell shell : Display.getCurrent().getShells()) {
			if (shell.getData() == null) {
				shell.close();
			}
		}
	}

	@Test
	void createLayerOnPackageTopLayer() throws Exception {
		CreateLayerAction action = new CreateLayerAction();
		action.run(null);
		// On this root, the dialog proposes obj as the new layer's name.
		assertEquals("obj", get(action, "nameEditor"));
		set(action, "namespaceEditor", "demo.obj");
		set(action, "labelEditor", "对象层");
		// contains is used because ok returns the whole message list as a string.
		assertTrue(ok(action).contains("obj层创建成功"));
		Element layer = xml("obj/Layer.xml");
		assertEquals("1.0.0", layer.elementText("version"));
		assertEquals("sys", layer.elementText("lowerLayer"));
		// The new layer sits above sys, and its first dependency is sys with namespace
		// dravedor.sys.
		assertEquals("sys dravedor.sys", layer.selectSingleNode("layerDependencies/layerDependency/layer").getText() + " "
				+ layer.selectSingleNode("layerDependencies/layerDependency/namespace").getText());
		// The layer_obj folder must exist and must also be on LayerProject's raw classpath.
		assertTrue(sourceFolder("layer_obj"));

		// 新层为源码：不能再建层
		action = new CreateLayerAction();
		action.run(null);
		Shell shell = Dialogs.field(action, "shell");
		// With obj now in source, a reopened dialog disables its confirm button and shows the hint
		// as a label directly in the shell.
		assertFalse(Dialogs.button(shell, "确定").getEnabled());
		assertTrue(Arrays.stream(shell.getChildren()).anyMatch(
				c -> c instanceof Label && ((Label) c).getText().equals("提示：当前obj层为源码，无法创建新层")));
	}

	@Test
	void createPluginInPackageApplication() throws Exception {
		CreateSolutionPluginAction action = new CreateSolutionPluginAction();
		action.run(null);
		// Only the package applications demo.pkg and demo.two are offered, in that order.
		assertArrayEquals(new String[] { "demo.pkg", "demo.two" }, ((ComboEditor) Dialogs.field(action, "solutionEditor")).getItems());
		set(action, "spaceEditor", "demo.shop");
		set(action, "nameEditor", "invent");
		set(action, "labelEditor", "库存");
		assertTrue(ok(action).contains("demo.shop.invent插件创建成功"));
		// The descriptor is written under plg, then the chosen application, then the plug-in's
		// space and name joined by a dot.
		Element plugin = xml("plg/demo.pkg/demo.shop.invent/ApplicationPlugin.xml");
		assertEquals("库存 1.0.0 demo.pkg", plugin.elementText("label") + " " + plugin.elementText("version") + " "
				+ plugin.elementText("solution"));
		// The new plug-in's folder plg_demo.shop.invent must exist and be on the classpath.
		assertTrue(sourceFolder("plg_demo.shop.invent"));
	}

	@Test
	void editSourcePlugin() throws Exception {
		EditorSolutionPluginAction action = new EditorSolutionPluginAction();
		action.run(null);
		assertArrayEquals(new String[] { "demo.shop.base", "demo.shop.sale" },
				((ComboEditor) Dialogs.field(action, "pluginEditor")).getItems());
		set(action, "pluginEditor", "demo.shop.sale");
		// Choosing demo.shop.sale fills label, version and deployment mode from the plug-in; it is
		// a source plug-in at 1.0.0.
		assertEquals("销售 1.0.0 Source", get(action, "labelEditor") + " " + get(action, "versionEditor") + " "
				+ get(action, "deploymentModeEditor"));
		set(action, "labelEditor", "销售管理");
		set(action, "versionEditor", "1.0.1");
		assertTrue(ok(action).contains("修改插件完成"));
		// After the edit, the descriptor's first layer dependency is still sys.
		assertEquals("sys", xml("plg/demo.pkg/demo.shop.sale/ApplicationPlugin.xml")
				.selectSingleNode("layerDependencies/layerDependency/layer").getText());

		// A new action reads back the saved label and version, proving that the edit was written.
		action = new EditorSolutionPluginAction();
		action.run(null);
		set(action, "pluginEditor", "demo.shop.sale");
		assertEquals("销售管理 1.0.1", get(action, "labelEditor") + " " + get(action, "versionEditor"));
		// 二进制插件不能编辑
		set(action, "pluginEditor", "demo.shop.base");
		// demo.shop.base is deployed as Package, so its OK button is disabled.
		assertEquals("Package", get(action, "deploymentModeEditor"));
		assertFalse(((Button) Dialogs.field(action, "buttonOK")).getEnabled());
	}

	@Test
	void emptyFieldsRefused() {
		CreateLayerAction layer = new CreateLayerAction();
		layer.run(null);
		set(layer, "labelEditor", "对象层");
		// Each refused action stays open; the AfterEach closes them.
		assertTrue(ok(layer).contains("层空间不允许为空"));
		CreateSolutionPluginAction plugin = new CreateSolutionPluginAction();
		plugin.run(null);
		set(plugin, "nameEditor", "invent");
		assertTrue(ok(plugin).contains("插件空间不允许为空"));
		EditorSolutionPluginAction editor = new EditorSolutionPluginAction();
		editor.run(null);
		set(editor, "pluginEditor", "demo.shop.sale");
		set(editor, "versionEditor", "");
		assertTrue(ok(editor).contains("插件版本不允许为空"));
		// No refusal may have written the obj layer folder.
		assertFalse(new File(layers, "obj").exists());
	}

	@Test
	void badPluginNamesRefused() {
		// The cases are, in order: a space with a part equal to sys, a two-character name below
		// the minimum of 3, a name with a hyphen, and sale, which clashes with an existing
		// plug-in.
		String[][] cases = { { "demo.sys", "invent", "插件空间以“.”分割的相关部分存在sys" }, { "demo.shop", "ab", "插件名称最小长度不允许小于3个字符" },
				{ "demo.shop", "in-vent", "插件名称仅支持字母数字" }, { "demo.shop", "sale", "插件名称与现有插件名称冲突" } };
		for (String[] c : cases) {
			CreateSolutionPluginAction action = new CreateSolutionPluginAction();
			action.run(null);
			set(action, "spaceEditor", c[0]);
			set(action, "nameEditor", c[1]);
			set(action, "labelEditor", "库存");
			// The expected message doubles as the assertion text, so a failure names the case.
			assertTrue(ok(action).contains(c[2]), c[2]);
			((Shell) Dialogs.field(action, "shell")).close();
		}
		// plg/demo.pkg still holds just its two entries, so none of the refused plug-ins was
		// written.
		assertEquals(2, new File(layers, "plg/demo.pkg").list().length);
	}

	private static String ok(Object action) {
		// The confirm button is looked up by its label anywhere below the action's shell.
		Button ok = Dialogs.button(Dialogs.field(action, "shell"), "确定");
		return Dialogs.answering(() -> Dialogs.press(ok)).toString();
	}

	private static void set(Object action, String editor, String value) {
		Control control = Dialogs.field(action, editor);
		// Combos need notifySelectionListener after setValue so that dependent fields update, as
		// when the edit dialog fills a plug-in's label and version.
		if (control instanceof ComboEditor) {
			((ComboEditor) control).setValue(value);
			((ComboEditor) control).notifySelectionListener();
		} else {
			((StringEditor) control).setValue(value);
		}
	}

	private static String get(Object action, String editor) {
		Object control = Dialogs.field(action, editor);
		return control instanceof ComboEditor ? ((ComboEditor) control).getValue() : ((StringEditor) control).getValue();
	}

	private Element xml(String path) {
		// Paths are relative to the layers folder of the current fresh root.
		return FileUtils.readFileToDocument(new File(layers, path)).getRootElement();
	}

	private static boolean sourceFolder(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("LayerProject");
		// Full workspace paths such as /LayerProject/layer_obj are compared with the raw classpath
		// entry paths.
		return project.getFolder(name).exists() && Arrays.stream(JavaCore.create(project).getRawClasspath())
				.anyMatch(e -> e.getPath().equals(project.getFolder(name).getFullPath()));
	}
}
