/*
 * Checks the HQL and layer markers that the plug-in puts on the sample app's Java sources in
 * LayerProject, and the accept and reject rules of its HQL statement parser. Each test starts from
 * a fresh ERP root with the obj layer made, and waits until the code completion manager lists a
 * reference in OrderQuery.java. All editors are closed afterwards without saving. Marker state is
 * read as a list of start offsets through starts. Every wait goes through until, which spins the
 * UI loop while polling so that builds, reconciles and dialogs keep progressing.
 */
package dravedor.gdt.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.gdt.code.CodeCompletetionManager;
import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.javaeditor.CompilationUnitEditor;
import dravedor.gdt.util.Dravedor;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.ide.dialogs.CleanDialog;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** HQL check on clean, on edit and on a table change, layer markers; the ERP Java editor. */
class HqlCheckTest {

	/**
	 * This is the workspace path of the sample source package; file joins a file name to it to
	 * reach OrderQuery.java and OrderSale.java.
	 */
	private static final String SRC = "/LayerProject/app_demo.src/demo/src/";

	@BeforeEach
	void fresh() throws Exception {
		ErpFixture.fresh("obj");
		// A test does not start until the index holds a reference whose code file path ends in
		// OrderQuery.java.
		until(() -> CodeCompletetionManager.getInstance().getReferences().stream()
				.anyMatch(r -> r.getCodeFilePath().endsWith("OrderQuery.java")));
	}

	@AfterEach
	void closeEditors() {
		// The false argument closes without saving, so text inserted into documents by a test is
		// discarded.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
	}

	@Test
	void cleanMarksTheBadHql() throws Exception {
		IFile file = file(SRC + "OrderQuery.java");
		int bad = clean(file);
		// The wait in clean has already succeeded here, and the list must still hold exactly that
		// one offset after three more seconds.
		Dialogs.spin(3000); // the build after the clean keeps the marker
		assertEquals(List.of(bad), starts(file, Dravedor.HQL_MARKER_ID));
	}

	// Project → Clean, until the bad HQL of the file is marked; returns its offset
	private static int clean(IFile file) throws Exception {
		// With pressDefault set, Dialogs presses the clean dialog's default button instead of
		// closing it, which starts the clean. The flag is static and shared, so it is reset in
		// finally.
		Dialogs.pressDefault = true;
		try {
			Dialogs.answering(() -> new CleanDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow(),
					new IProject[0]).open());
		} finally {
			Dialogs.pressDefault = false;
		}
		// This is the offset of the opening quote of the literal naming demo_missing, the value a
		// marker's CHAR_START is compared with.
		int bad = source(file).indexOf("\"from demo_missing");
		// The wait ends only when the file carries exactly one HQL marker and it starts at that
		// quote.
		until(() -> starts(file, Dravedor.HQL_MARKER_ID).equals(List.of(bad)));
		return bad;
	}

	@Test
	void editingMarksAndUnmarksTheHqlAtTheCaret() throws Exception {
		IFile file = file(SRC + "OrderQuery.java");
		IEditorPart part = IDE.openEditor(page(), file);
		assertTrue(part instanceof CompilationUnitEditor, "ERP Java editor: " + part.getClass());
		CompilationUnitEditor editor = (CompilationUnitEditor) part;
		IDocument doc = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		// A method with an @Hql-annotated local is inserted before the last closing brace, that
		// is, inside the class body.
		doc.replace(doc.get().lastIndexOf('}'), 0, "\n\tvoid find() {\n\t\t@Hql\n\t\tString q = \"from demo_order x\";\n\t}\n");
		int literal = doc.get().indexOf("\"from demo_order x\"");
		// The caret is put on the literal, because the checks while editing follow the HQL at the
		// caret.
		editor.selectAndReveal(literal, 0);
		Dialogs.spin(1000);
		// The added 6 steps over the quote and the five characters of from plus its space, so the
		// replace swaps the table name in place. For example, a quote at offset 500 puts
		// demo_order at 506.
		doc.replace(literal + 6, "demo_order".length(), "demo_missing");
		until(() -> starts(file, Dravedor.HQL_MARKER_ID).contains(literal));
		doc.replace(literal + 6, "demo_missing".length(), "demo_order");
		// Restoring a known table name must remove the marker at the literal's offset.
		until(() -> !starts(file, Dravedor.HQL_MARKER_ID).contains(literal));
	}

	@Test
	void tableChangeRechecksTheHqlNamingIt() throws Exception {
		IFile file = file(SRC + "OrderQuery.java");
		IFile table = file("/DravedorERP/WEB-INF/layers/app/demo.src/model/tables/demo.order.xml");
		// The table file's bytes are kept so the file can be recreated with the same content after
		// it is deleted.
		byte[] content = table.readAllBytes();
		// good points at a literal naming demo_order; bad, returned by clean, points at the one
		// naming demo_missing.
		int good = source(file).indexOf("\"from demo_order");
		int bad = clean(file);
		until(() -> Job.getJobManager().isIdle()); // the check follows changes made outside a build
		table.delete(true, null);
		// Deleting demo.order.xml must mark the literal that names that table.
		until(() -> starts(file, Dravedor.HQL_MARKER_ID).contains(good));
		assertTrue(starts(file, Dravedor.HQL_MARKER_ID).contains(bad), "the mark of an HQL not naming the table stays");
		until(() -> Job.getJobManager().isIdle());
		// Recreating the table with its old content must clear the good literal's mark again.
		table.create(new ByteArrayInputStream(content), true, null);
		until(() -> !starts(file, Dravedor.HQL_MARKER_ID).contains(good));
	}

	@Test
	void lowerLayerImportingHigherLayerGetsLayerMarker() throws Exception {
		IFile file = file(SRC + "OrderSale.java");
		IDE.openEditor(page(), file);
		// The layer marker is expected at the SaleService name in the import, since the class
		// comes from a higher layer.
		int imported = source(file).indexOf("SaleService;");
		until(() -> starts(file, Dravedor.LAYER_MARKER_ID).contains(imported));
		// OrderQuery.java imports nothing from a higher layer and so carries no layer marker.
		assertTrue(starts(file(SRC + "OrderQuery.java"), Dravedor.LAYER_MARKER_ID).isEmpty());
		// a class of the layer obj using a class of the package application demo.pkg (provided_lib/app/demo.pkg)
		IJavaProject project = JavaCore.create(file(SRC).getProject());
		// This class in package dravedor.obj imports demo.pkg.PkgOrder and is created in the
		// layer_obj source folder of the same Java project.
		String customer = "package dravedor.obj;\n\nimport demo.pkg.PkgOrder;\n\npublic class Customer {\n\tPkgOrder order;\n}\n";
		IFile lower = (IFile) project.getPackageFragmentRoot(project.getProject().getFolder("layer_obj"))
				.createPackageFragment("dravedor.obj", true, null).createCompilationUnit("Customer.java", customer, true, null)
				.getResource();
		IDE.openEditor(page(), lower);
		// customer.indexOf gives the marker offset directly, because the created file holds
		// exactly this string.
		until(() -> starts(lower, Dravedor.LAYER_MARKER_ID).contains(customer.indexOf("PkgOrder;")));
	}

	@Test
	void hqlStatementRules() throws Exception {
		ICompilationUnit unit = JavaCore.createCompilationUnitFrom(file(SRC + "OrderQuery.java"));
		// With bindings off, this AST serves only as a factory for the literal and infix nodes
		// handed to HQLStatement.
		AST ast = AST.newAST(AST.JLS14, false);
		// The query combines a path join, an explicit join with on, a named parameter and order
		// by. It must pass, and the table names hold only demo_order, not the o.lines path.
		HQLStatement joins = new HQLStatement(unit, literal(ast, "select o.no, l.no from demo_order o left join o.lines l "
				+ "join demo_order p on p.id = o.id where l.no = :no order by o.no"));
		joins.syntaxCheck();
		assertEquals(Set.of("demo_order"), joins.getTableNames());
		// A + of two literals is checked as the concatenated query text.
		InfixExpression concat = ast.newInfixExpression();
		concat.setOperator(InfixExpression.Operator.PLUS);
		concat.setLeftOperand(literal(ast, "from demo_order o "));
		concat.setRightOperand(literal(ast, "where o.no = 'A'"));
		new HQLStatement(unit, concat).syntaxCheck();
		// A doubled = must fail the syntax check.
		assertThrows(Exception.class, () -> new HQLStatement(unit, literal(ast, "from demo_order o where o.no = = 1")).syntaxCheck());
		HQLStatement unknown = new HQLStatement(unit, literal(ast, "from demo_order o, demo_missing m"));
		// getTableNames is called before any syntaxCheck here and still lists the unknown table;
		// the check then rejects it.
		assertEquals(Set.of("demo_order", "demo_missing"), unknown.getTableNames());
		assertThrows(Exception.class, unknown::syntaxCheck);
	}

	private static StringLiteral literal(AST ast, String value) {
		StringLiteral literal = ast.newStringLiteral();
		literal.setLiteralValue(value);
		return literal;
	}

	/**
	 * Only markers of exactly this type on the file itself are read, with no subtypes and depth
	 * zero. Each contributes its CHAR_START, or -1 when it has none, in the order findMarkers
	 * returns.
	 */
	private static List<Integer> starts(IFile file, String type) {
		List<Integer> starts = new ArrayList<>();
		try {
			for (IMarker marker : file.findMarkers(type, false, IResource.DEPTH_ZERO)) {
				starts.add(marker.getAttribute(IMarker.CHAR_START, -1));
			}
		} catch (Exception e) {
			// The failure becomes an AssertionError because findMarkers throws a checked
			// exception, which the BooleanSupplier lambdas passed to until could not propagate.
			throw new AssertionError(e);
		}
		return starts;
	}

	private static IFile file(String path) {
		return ResourcesPlugin.getWorkspace().getRoot().getFile(new org.eclipse.core.runtime.Path(path));
	}

	private static String source(IFile file) throws Exception {
		// The text is decoded with the file's own charset, since offsets found in it are compared
		// with marker character offsets.
		return new String(file.readAllBytes(), file.getCharset());
	}

	private static org.eclipse.ui.IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static void until(BooleanSupplier condition) {
		// It polls up to 300 times with 100 ms of UI spinning between polls, about 30 seconds,
		// then asserts once more so that a timeout fails with the timed out message.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Dialogs.spin(100);
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}
}
