/*
 * Checks that a compilation unit references no types from a higher layer. verify clears the unit's
 * old layer markers and ranks the unit by its source folder or provided_lib jar path. It then
 * visits each simple name and marks each one whose resolved type ranks higher. Ranks follow
 * LAYERS, from sys at 0 up to app at 4, with plugin and extension folders at 5.
 */
package dravedor.gdt.code;

import dravedor.gdt.util.Dravedor;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * 分层校验：下层的代码不允许引用上层的代码
 */
public class CodeVerify {

	/** 层的顺序, 由下至上 */
	private static final List<String> LAYERS = Arrays.asList("sys", "obj", "iny", "ent", "app");

	public static void verify(CompilationUnit domUnit) {
		IJavaElement element = domUnit.getJavaElement();
		if (element == null || element.getResource() == null) {
			return;
		}
		IResource resource = element.getResource();
		int layer = getLayerIndex(element);
		// Old markers are deleted before the layer check, so a unit that ranks -1 still loses
		// stale markers.
		Dravedor.deleteMarker(resource, Dravedor.LAYER_MARKER_ID);
		if (layer == -1) {
			return;
		}
		domUnit.accept(new ASTVisitor() {
			@Override
			public boolean visit(SimpleName node) {
				// resolveBinding returns null when the AST was built without bindings, and then
				// nothing is marked.
				IBinding binding = node.resolveBinding();
				if (binding instanceof ITypeBinding) {
					// Erasure maps a parameterized type such as List<Foo> to List, so the
					// declaring element is found. Types whose root matches no rule rank -1 and are
					// never flagged.
					IJavaElement type = ((ITypeBinding) binding).getErasure().getJavaElement();
					if (type != null && getLayerIndex(type) > layer) {
						// The marker spans exactly the offending name, from its start offset to
						// start plus length.
						Dravedor.createMarker(resource, Dravedor.LAYER_MARKER_ID, node.getStartPosition(),
								node.getStartPosition() + node.getLength(),
								String.format("不允许引用上层(%s)的代码: %s", getSourceFolder(type),
										((ITypeBinding) binding).getQualifiedName()));
					}
				}
				// SimpleName has no child nodes, so returning false skips nothing.
				return false;
			}
		});
	}

	/**
	 * 由源码目录名(layer_x, app_x, plg_x, ext_x)得到所在层的顺序, 不在层中时为-1;
	 * 包中的jar(provided_lib/<层>/x.jar, provided_lib/app/<应用>/x.jar)取其层的顺序
	 */
	private static int getLayerIndex(IJavaElement element) {
		String folder = getSourceFolder(element);
		IJavaElement root = element.getAncestor(IJavaElement.PACKAGE_FRAGMENT_ROOT);
		// For example, a jar at /LayerProject/provided_lib/obj/x.jar gives the segments
		// LayerProject, provided_lib, obj, x.jar.
		List<String> path = root == null ? List.of() : Arrays.asList(root.getPath().segments());
		int providedLib = path.indexOf("provided_lib");
		// At least two segments must follow provided_lib. Then provided_lib/obj/x.jar ranks as
		// obj, 1, and provided_lib/app/crm/x.jar ranks as app, 4; an unknown layer segment gives
		// -1.
		if (providedLib != -1 && providedLib + 2 < path.size()) {
			return LAYERS.indexOf(path.get(providedLib + 1));
		} else if (folder.startsWith("layer_")) {
			// For example, layer_iny gives 2, while layer_foo gives -1 and is not checked.
			return LAYERS.indexOf(folder.substring("layer_".length()));
		} else if (folder.startsWith("app_")) {
			return LAYERS.indexOf("app");
		} else if (folder.startsWith("plg_") || folder.startsWith("ext_")) {
			// Plugins and extensions rank above app, so app and lower code may not reference them,
			// while they may reference any layer.
			return LAYERS.size();
		}
		return -1;
	}

	private static String getSourceFolder(IJavaElement element) {
		IJavaElement root = element.getAncestor(IJavaElement.PACKAGE_FRAGMENT_ROOT);
		return root == null ? "" : root.getElementName();
	}
}
