package dravedor.gdt.hql;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.ASTNode;

/** Placeholder: completed by its issue. */
public class HQLStatement {
	public HQLStatement(ICompilationUnit unit, ASTNode node) {
	}

	public Set<String> getTableNames() {
		return new HashSet<>();
	}

	public void syntaxCheck() throws Exception {
	}
}
