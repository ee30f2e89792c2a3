package dravedor.gdt.code;

import org.eclipse.jdt.core.dom.CompilationUnit;

/** Placeholder: completed by its issue. */
public class CodeVerify {
	public static void verify(CompilationUnit unit) {
	}
}
