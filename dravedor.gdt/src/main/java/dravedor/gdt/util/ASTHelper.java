/*
 * Locates HQL strings in Java code through the JDT DOM. parseDomCompilationUnit builds an AST with
 * bindings. isDeclaredWith follows an assignment's target to its declaration and asks
 * isContainsHql whether that declaration carries @Hql. findHqlNode picks the string expression of
 * a declaration or assignment, and getHql flattens it into text. The binding-based steps need an
 * AST parsed with bindings; without them they give false or "?".
 */
package dravedor.gdt.util;

import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TextBlock;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * AST辅助方法：查找@Hql注解的声明和赋值及其中的Hql语句
 */
public class ASTHelper {

	/** 注解类型：@Hql */
	public static final int HQL = 1;

	private static final String HQL_ANNOTATION = "dravedor.erp.gotmodel.table.Hql";

	/**
	 * 修饰符中是否包含指定类型的注解
	 *
	 * @param modifiers 修饰符(IExtendedModifier)
	 * @param type 注解类型, 1为@Hql
	 */
	public static boolean isContainsHql(List modifiers, int type) {
		if (type != HQL || modifiers == null) {
			return false;
		}
		for (Object modifier : modifiers) {
			if (modifier instanceof Annotation) {
				// This is the type name as written in the source, not a resolved one, so a plain
				// "Hql" matches any imported type with that simple name.
				String name = ((Annotation) modifier).getTypeName().getFullyQualifiedName();
				if (name.equals("Hql") || name.equals(HQL_ANNOTATION)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 赋值语句的左边变量是否由带指定注解的声明定义
	 */
	public static boolean isDeclaredWith(Assignment node, ICompilationUnit unit, int type) {
		Expression left = node.getLeftHandSide();
		IBinding binding = null;
		// Handles simple and qualified names and this.x field accesses; any other left side leaves
		// binding null and gives false.
		if (left instanceof Name) {
			binding = ((Name) left).resolveBinding();
		} else if (left instanceof FieldAccess) {
			binding = ((FieldAccess) left).resolveFieldBinding();
		}
		if (binding == null) {
			return false;
		}
		// Only declarations inside this compilation unit are found; a field declared in another
		// unit gives null and therefore false.
		ASTNode declaration = ((CompilationUnit) node.getRoot()).findDeclaringNode(binding);
		// Method parameters and catch or for-each variables are SingleVariableDeclaration nodes,
		// so they give false here.
		if (!(declaration instanceof VariableDeclarationFragment)) {
			return false;
		}
		ASTNode parent = declaration.getParent();
		if (parent instanceof VariableDeclarationStatement) {
			return isContainsHql(((VariableDeclarationStatement) parent).modifiers(), type);
		} else if (parent instanceof FieldDeclaration) {
			return isContainsHql(((FieldDeclaration) parent).modifiers(), type);
		} else if (parent instanceof VariableDeclarationExpression) {
			return isContainsHql(((VariableDeclarationExpression) parent).modifiers(), type);
		}
		return false;
	}

	/**
	 * 找到声明或赋值中保存Hql语句的节点(字符串或字符串拼接)
	 */
	public static ASTNode findHqlNode(ASTNode node) {
		Expression expression = null;
		if (node instanceof Assignment) {
			expression = ((Assignment) node).getRightHandSide();
		} else {
			// Only the first fragment counts: for @Hql String a = "x", b = "y", the result is "x".
			List fragments = node instanceof FieldDeclaration ? ((FieldDeclaration) node).fragments()
					: node instanceof VariableDeclarationStatement ? ((VariableDeclarationStatement) node).fragments()
							: null;
			if (fragments != null && !fragments.isEmpty()) {
				expression = ((VariableDeclarationFragment) fragments.get(0)).getInitializer();
			}
		}
		// Method calls, names and other expressions give null; infix expressions pass with any
		// operator, although getHql joins only +.
		if (expression instanceof StringLiteral || expression instanceof TextBlock
				|| expression instanceof InfixExpression || expression instanceof ParenthesizedExpression) {
			return expression;
		}
		return null;
	}

	/**
	 * 获取节点中的Hql语句, 拼接的非字符串部分取常量值, 否则作为参数(?)
	 */
	public static String getHql(ASTNode node) {
		if (node instanceof StringLiteral) {
			return ((StringLiteral) node).getLiteralValue();
		} else if (node instanceof TextBlock) {
			return ((TextBlock) node).getLiteralValue();
		} else if (node instanceof ParenthesizedExpression) {
			return getHql(((ParenthesizedExpression) node).getExpression());
		} else if (node instanceof InfixExpression
				&& ((InfixExpression) node).getOperator() == InfixExpression.Operator.PLUS) {
			InfixExpression infix = (InfixExpression) node;
			// JDT stores a + b + c as left a, right b and extended operands [c], so all three
			// parts are appended in order.
			StringBuilder hql = new StringBuilder(getHql(infix.getLeftOperand())).append(getHql(infix.getRightOperand()));
			for (Object operand : infix.extendedOperands()) {
				hql.append(getHql((ASTNode) operand));
			}
			return hql.toString();
		} else if (node instanceof Expression) {
			// For example, "from User where id = " + ID + " and name = " + name, with ID a static
			// final int 5 and name a local, yields "from User where id = 5 and name = ?".
			Object value = ((Expression) node).resolveConstantExpressionValue();
			return value != null ? String.valueOf(value) : "?";
		}
		// A null node, such as a null from findHqlNode, and any non-expression node give empty
		// text.
		return "";
	}

	/**
	 * 解析编译单元为带绑定信息的DOM
	 */
	public static CompilationUnit parseDomCompilationUnit(ICompilationUnit unit) {
		ASTParser parser = ASTParser.newParser(AST.JLS14);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null);
	}
}
