package dravedor.gdt.util;

import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CompilationUnit;

/** Placeholder: completed by its issue. */
public class ASTHelper {
	public static ASTNode findHqlNode(ASTNode node) {
		return null;
	}

	public static String getHql(ASTNode node) {
		return "";
	}

	public static boolean isContainsHql(List<?> modifiers, int type) {
		return false;
	}

	public static boolean getDeclarationNode(Assignment node, ICompilationUnit unit, int type) {
		return false;
	}

	public static CompilationUnit parseDomCompilationUnit(ICompilationUnit unit) {
		return null;
	}
}
