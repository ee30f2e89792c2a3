/*
 * Drives the packing actions end to end against a freshly built ERP root. Each test opens an
 * action's dialog with run(null), fills its editors through Dialogs.field and presses the confirm
 * button. It then waits for the success message and checks two things: the version recorded by the
 * framework's definition managers, and the entries written into the archive under BakProject.
 * PackSolutionLayer is also called directly, once for a successful pack and once for a compile
 * failure that must leave the version unchanged. Before each test the root is rebuilt and the
 * shared message list cleared, so no test sees another's output.
 */
package dravedor.gdt.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.gdt.actions.extension.PackExtensionAction;
import dravedor.gdt.actions.extension.RecycleExtensionAction;
import dravedor.gdt.actions.layer.PackLayerAction;
import dravedor.gdt.actions.plugin.PackSolutionPluginAction;
import dravedor.gdt.ant.AntBuildFailException;
import dravedor.gdt.ant.PackSolutionLayer;
import dravedor.gdt.ui.widgets.BooleanEditor;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.StringEditor;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Pack layer, pack plug-in, pack extension, pack application, destroy extension. */
class PackJobsTest {

	/**
	 * ERP root of the current test; source() writes below its Project/Server/LayerProject and
	 * archives are looked for under its BakProject.
	 */
	private File root;

	@BeforeEach
	void fresh() throws Exception {
		root = ErpFixture.fresh();
		// Dialogs.messages is static and outlives a test, so a stale success text could otherwise
		// satisfy a later await at once.
		Dialogs.messages.clear();
	}

	@AfterEach
	void closeShells() {
		for (Shell shell : Display.getCurrent().getShells()) {
			// Only shells carrying no data are closed here; shells with data are left open.
			if (shell.getData() == null) {
				shell.close();
			}
		}
	}

	@Test
	void packLayerWithLowerSourceLayers() throws Exception {
		// Replaces the default fixture from fresh() with one holding the three layers obj, iny and
		// ent.
		root = ErpFixture.fresh("obj", "iny", "ent");
		// Obj uses an annotation from the ERP model and Ent extends Obj, so the ent layer compiles
		// only when the lower layers are on its classpath.
		source("layer_obj/demo/obj/Obj.java", "package demo.obj; public class Obj { @dravedor.erp.gotmodel.table.Hql String q; }");
		source("layer_ent/demo/ent/Ent.java", "package demo.ent; public class Ent extends demo.obj.Obj {}");
		// A non-Java resource, which must end up in layer_ent.jar beside the compiled class.
		source("layer_ent/demo/ent/ent.properties", "k=v");
		PackLayerAction action = new PackLayerAction();
		action.run(null);
		ComboEditor layer = Dialogs.field(action, "packLayerEditor");
		layer.setValue("e"); // 只能选择，不能输入
		assertEquals("ent", layer.getValue());
		((BooleanEditor) Dialogs.field(action, "multiPackEditor")).setValue(true); // 多层打包
		set(action, "packVersionEditor", "1.0.1");
		set(action, "versionDescEditor", "【新增】实体");
		// The pack finishes after the press returns, so the test waits for the success message
		// before checking results.
		Dialogs.press(Dialogs.field(action, "buttonConfirm"));
		Dialogs.await(m -> m.contains("ent层打包成功, 版本为1.0.1"), 120000);
		assertEquals("1.0.1", ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("ent").getLayerVersion());
		File lyr = new File(root, "BakProject/layer_ent.lyr");
		// With multi-layer packing on, the lower layers obj and iny are bundled as jars under
		// binary/lib, next to Layer.xml.
		assertTrue(entries(lyr, null).containsAll(List.of("Layer.xml", "binary/lib/layer_obj.jar", "binary/lib/layer_iny.jar")));
		// Naming the nested jar lists the entries inside layer_ent.jar rather than those of the
		// .lyr itself.
		assertTrue(entries(lyr, "binary/lib/layer_ent.jar").containsAll(List.of("demo/ent/Ent.class", "demo/ent/ent.properties")));
	}

	@Test
	void packPlugin() throws Exception {
		PackSolutionPluginAction action = new PackSolutionPluginAction();
		action.run(null);
		((BooleanEditor) Dialogs.field(action, "uploadMarketEditor")).setValue(false);
		set(action, "packVersionEditor", "1.0.1");
		set(action, "versionDescEditor", "【新增】销售");
		Dialogs.press(Dialogs.field(action, "buttonOK"));
		Dialogs.await(m -> m.contains("插件打包完成, 版本为：1.0.1"), 120000);
		Dialogs.spin(500); // 让后台线程收尾后再关闭对话框
		assertEquals("1.0.1", ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
				.getSolutionPlugin("demo.shop.sale").getVersion());
		// The plug-in demo.shop.sale comes from the fixture, and its compiled SaleService must be
		// inside the plug-in jar.
		assertTrue(entries(new File(root, "BakProject/demo.shop.sale.plugin"), "binary/lib/plg_demo.shop.sale.jar")
				.contains("demo/shop/sale/SaleService.class"));
	}

	@Test
	void packExtensionSingleThenBatch() throws Exception {
		PackExtensionAction action = new PackExtensionAction();
		action.run(null);
		// Before anything is typed, the dialog proposes 1.0.10 for demo.pkg; the first pack keeps
		// that proposal.
		assertEquals("1.0.10", ((StringEditor) Dialogs.field(action, "packVersionEditor")).getValue());
		set(action, "versionDescEditor", "【新增】扩展");
		Dialogs.press(Dialogs.field(action, "buttonOK"));
		Dialogs.await(m -> m.contains("扩展打包完成"), 120000);
		assertEquals("1.0.10", extensionVersion());
		assertTrue(entries(new File(root, "BakProject/demo.pkg.app.ext"), "binary/lib/ext_demo.pkg.jar")
				.contains("demo/pkg/ext/OrderExt.class"));

		// Second round: clearing the messages stops the first 扩展打包完成 from ending the next await
		// immediately.
		Dialogs.messages.clear();
		action = new PackExtensionAction();
		action.run(null);
		((ComboEditor) Dialogs.field(action, "packTypeEditor")).setValue("批量打包");
		Table table = Dialogs.field(action, "extensionTable");
		// Batch mode lists both fixture extensions; row 0 is demo.pkg and row 1 is demo.two, as
		// the final assertions show.
		assertEquals(2, table.getItemCount());
		TableItem item = table.getItem(0);
		// Row 0 already shows the 1.0.10 written by the first pack.
		assertEquals("demo.pkg 1.0.10 1.0.10", item.getText(1) + " " + item.getText(2) + " " + item.getText(3));
		item.setChecked(true);
		item.setText(3, "1.0.11"); // each row's 打包版本, as its cell editor sets it
		// Both rows are checked, so a single press packs two extensions at different versions.
		table.getItem(1).setChecked(true);
		table.getItem(1).setText(3, "1.0.2");
		Dialogs.press(Dialogs.field(action, "buttonOK"));
		Dialogs.await(m -> m.contains("扩展打包完成"), 120000);
		assertEquals("1.0.11", extensionVersion());
		assertEquals("1.0.2", ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
				.getSolutionExtension("demo.two").getExtensionVersion());
	}

	@Test
	void packApplication() throws Exception {
		// 样例中 OrderSale 引用插件层（层标记用），应用单独打包时去掉
		source("app_demo.src/demo/src/OrderSale.java", "package demo.src; class OrderSale {}");
		File app = new File(root, "demo.src.app");
		// Packs demo.src directly at 1.0.1; setpackFile picks the output file, and pack() returns
		// that same file.
		PackSolutionLayer layer = new PackSolutionLayer("demo.src", "1.0.1");
		layer.setpackFile(app);
		assertEquals(app, layer.pack());
		// A successful pack also records the new version with the solution manager.
		assertEquals("1.0.1", solutionVersion());
		assertTrue(entries(app, null).containsAll(List.of("Application.xml", "model/tables/demo.order.xml")));
		assertTrue(entries(app, "binary/lib/app_demo.src.jar").contains("demo/src/OrderQuery.class"));
	}

	@Test
	void compileErrorReachesBuildFailure() throws Exception {
		// 样例中 OrderSale 引用上层插件的类
		PackSolutionLayer layer = new PackSolutionLayer("demo.src", "1.0.1");
		layer.setpackFile(new File(root, "demo.src.app"));
		// Without the overwrite made in packApplication, OrderSale fails to compile; the exception
		// carries the build output, which is also shown if the assertion fails.
		AntBuildFailException e = assertThrows(AntBuildFailException.class, layer::pack);
		assertTrue(e.getOutput().contains("OrderSale.java:3: error: package demo.shop.sale does not exist"), e.getOutput());
		// A failed build leaves the solution at the fixture's 1.0.0.
		assertEquals("1.0.0", solutionVersion());
	}

	@Test
	void versionChecksRefused() {
		PackSolutionPluginAction plugin = new PackSolutionPluginAction();
		plugin.run(null);
		// Each pair is a version to enter and the only message expected on OK; the third pair has
		// a valid version but no description, so it reaches the description check.
		for (String[] c : new String[][] { { "", "打包版本不允许为空" }, { "1.0", "应用版本不符合版本规范x.y.z (示例：1.0.0)" },
				{ "1.0.1", "请填写版本说明" } }) {
			set(plugin, "packVersionEditor", c[0]);
			// The brackets come from the list's toString, so exactly one message must be shown.
			assertEquals("[" + c[1] + "]", ok(plugin, "buttonOK"));
		}
		PackExtensionAction ext = new PackExtensionAction();
		ext.run(null);
		set(ext, "packVersionEditor", "1.0.x");
		assertEquals("[应用版本不符合版本规范x.y.z (示例：1.0.0)]", ok(ext, "buttonOK"));
	}

	@Test
	void destroyExtension() throws Exception {
		RecycleExtensionAction action = new RecycleExtensionAction();
		action.run(null);
		// Destroying demo.pkg must remove every trace of it, as the checks below go through one by
		// one.
		assertEquals("[已成功销毁扩展【demo.pkg】]", ok(action, "buttonConfirm"));
		File project = new File(root, "Project/Server/LayerProject");
		// Neither the Eclipse .classpath nor the .project of LayerProject may still name
		// ext_demo.pkg.
		assertFalse((Files.readString(new File(project, ".classpath").toPath())
				+ Files.readString(new File(project, ".project").toPath())).contains("ext_demo.pkg"));
		// The JDT user library of the same name must be gone as well.
		assertFalse(List.of(JavaCore.getUserLibraryNames()).contains("ext_demo.pkg"));
		assertFalse(new File(project, "ext_demo.pkg").exists());
		assertFalse(new File(root, "Project/Server/DravedorERP/WEB-INF/layers/ext/demo.pkg").exists());
		// Only demo.two remains registered.
		assertEquals(List.of("demo.two"), ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
				.getSolutionExtensions().stream().map(e -> e.getSolutionName()).toList());
	}

	/**
	 * Writes a file below LayerProject's source tree, creating any missing folders and replacing
	 * existing content.
	 */
	private void source(String path, String text) throws Exception {
		File file = new File(root, "Project/Server/LayerProject/" + path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	private static void set(Object action, String editor, String value) {
		((StringEditor) Dialogs.field(action, editor)).setValue(value);
	}

	/**
	 * Presses the named button while Dialogs.answering collects the messages shown, and returns
	 * them as the list's toString, e.g. "[请填写版本说明]".
	 */
	private static String ok(Object action, String button) {
		return Dialogs.answering(() -> Dialogs.press((Button) Dialogs.field(action, button))).toString();
	}

	/**
	 * Version currently registered for the extension demo.pkg.
	 */
	private static String extensionVersion() {
		return ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension("demo.pkg")
				.getExtensionVersion();
	}

	/**
	 * Version currently registered for the solution demo.src.
	 */
	private static String solutionVersion() {
		return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution("demo.src").getSolutionVersion();
	}

	/** The entries of a zip, or of a jar in it. */
	private static List<String> entries(File zip, String jar) throws Exception {
		List<String> names = new ArrayList<>();
		// With jar null, the zip itself is streamed; otherwise the named entry's stream is read as
		// a second zip, and the ZipFile stays open while it is read.
		try (ZipFile file = new ZipFile(zip);
				ZipInputStream in = new ZipInputStream(jar == null ? new FileInputStream(zip) : file.getInputStream(file.getEntry(jar)))) {
			// getNextEntry returns null after the last entry, which ends the loop; directory
			// entries are listed too.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				names.add(entry.getName());
			}
		}
		return names;
	}
}
