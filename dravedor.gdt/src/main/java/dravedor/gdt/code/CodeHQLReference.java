/*
 * Keeps, for one Java source file, a map from each AST node that holds HQL to the set of table
 * names that statement uses, and runs HQL syntax checks from that map. Both constructors call
 * initReferences, which collects candidate nodes with findHQLNode, resolves each one to its HQL
 * node and records its tables, then swaps the finished map in. checkTableReference re-checks only
 * the statements that use a given table, after clearing their markers. checkAll re-checks every
 * statement and then runs CodeVerify. doCheck turns any failed check into a marker over the node's
 * range.
 */
package dravedor.gdt.code;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.util.ASTHelper;
import dravedor.gdt.util.Dravedor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * code和HQL的关系类
 */
public class CodeHQLReference {
    private static Logger log = Logger.getLogger(CodeHQLReference.class);
    private String codeFilePath;
    private IFile javaFile;
    /**
     * Replaced whole by initReferences and never changed in place, so a check running meanwhile
     * keeps iterating the map it started with; keys are nodes from the parse done at init time.
     */
    private volatile Map<ASTNode, Set<String>> references;

    public IFile getIFile() {
        return javaFile;
    }

    public String getCodeFilePath() {
        return codeFilePath;
    }

    public CodeHQLReference(IFile javaFile) {
        this.javaFile = javaFile;
        this.codeFilePath = javaFile.getFullPath().toString();
        initReferences(JavaCore.createCompilationUnitFrom(javaFile));
    }
    
    /**
     * Takes a caller-supplied compilation unit instead of creating one from the file.
     */
    public CodeHQLReference(IFile javaFile, ICompilationUnit unit) {
        this.javaFile = javaFile;
        this.codeFilePath = javaFile.getFullPath().toString();
        initReferences(unit);
    }

    public void initReferences(ICompilationUnit unit) {
        Map<ASTNode, Set<String>> references = new HashMap<>(); // 填完再替换, 正在遍历的检查仍用原关系
        List<ASTNode> nodes = findHQLNode(unit);
        for (ASTNode declaration : nodes) {
            // Each collected declaration or assignment is resolved to the node holding the HQL
            // text; null nodes and HQL that is empty after trimming get no entry.
            ASTNode node = ASTHelper.findHqlNode(declaration);
            if (node != null && !"".equals(ASTHelper.getHql(node).trim())) {
                try {
                    references.put(node, new HQLStatement(unit, node).getTableNames());
                } catch (Exception e) {
                    log.error("获取关联Table时出现异常", e);
                }
            }
        }
        this.references = references;
    }

    /**
     * 更新table关联关系
     */
    public void updateTableRelation(IFile javaFile) {
        // Rebuilds the map from the given file, but javaFile and codeFilePath keep the values set
        // by the constructor.
        initReferences(JavaCore.createCompilationUnitFrom(javaFile));
    }

    /**
     * 获取JavaFile文件中包含的HQL节点
     */
    private List<ASTNode> findHQLNode(ICompilationUnit unit) {
        List<ASTNode> nodes = new ArrayList<>();

        try {
            // Cheap text test before parsing: a source without the fully qualified Hql name yields
            // an empty list. If reading the source throws, the error is logged and parsing goes
            // ahead.
            if (!unit.getSource().contains("dravedor.erp.gotmodel.table.Hql")) {
                return nodes;
            }
        } catch (Exception e1) {
            log.error("", e1);
        }
        ASTParser parser = ASTParser.newParser(AST.JLS14);
        parser.setSource(unit);
        parser.setResolveBindings(true);
        final CompilationUnit domUnit = (CompilationUnit) parser.createAST(null);

        domUnit.accept(new ASTVisitor() {

            @Override
            public boolean visit(VariableDeclarationStatement node) {

                // A local declaration counts only when its modifiers carry the HQL annotation and
                // its text contains '=', so declarations without an initializer are skipped;
                // returning false stops descent into the statement.
                if (ASTHelper.isContainsHql(node.modifiers(), ASTHelper.HQL)
                        && node.toString().indexOf("=") != -1) {
                    nodes.add(node);
                }
                return false;
            }

            @Override
            public boolean visit(FieldDeclaration node) {
                if (ASTHelper.isContainsHql(node.modifiers(), ASTHelper.HQL)
                        && node.toString().indexOf("=") != -1) {

                    nodes.add(node);
                }
                return false;
            }

            @Override
            public boolean visit(Assignment node) {

                // An assignment counts when ASTHelper.isDeclaredWith reports that its target was
                // declared with the HQL annotation.
                if (ASTHelper.isDeclaredWith(node, unit, ASTHelper.HQL)) {
                    nodes.add(node);
                }

                return false;
            }

            public boolean visit(LambdaExpression node) {

                // The body is walked with this same visitor, and the false return keeps the
                // default traversal from walking it a second time.
                node.getBody().accept(this);

                return false;
            }
        });
        return nodes;
    }

    /**
     * 检测指定的表的所关联的HQL
     */
    public void checkTableReference(String tableName) {
        ICompilationUnit unit = JavaCore.createCompilationUnitFrom(javaFile);
        // Selects only the statements whose table set holds exactly this name.
        List<ASTNode> referenceNodes = references.entrySet().stream()
                .filter(r -> r.getValue().contains(tableName)).map(r -> r.getKey())
                .collect(Collectors.toList());
        // 只清除将重新检查的HQL的标记, 其他HQL的标记保留
        for (ASTNode node : referenceNodes) {
            Dravedor.deleteMarker(unit.getResource(), Dravedor.HQL_MARKER_ID, node.getStartPosition(),
                    node.getStartPosition() + node.getLength());
        }

        doCheck(referenceNodes, unit);
    }

    /**
     * 检测文件的HQL
     */
    public void checkAll() {

        ICompilationUnit unit = JavaCore.createCompilationUnitFrom(javaFile);
        Set<ASTNode> referenceNodes = references.keySet();

        doCheck(referenceNodes, unit);
        CompilationUnit domCompilationUnit = ASTHelper.parseDomCompilationUnit(unit);
        CodeVerify.verify(domCompilationUnit);
    }

    private void doCheck(Collection<ASTNode> referenceNodes, ICompilationUnit unit) {
        for (ASTNode astNode : referenceNodes) {
            try {
                // Any exception, whether from building the statement or from syntaxCheck, becomes
                // a marker over the node; doCheck itself removes no old markers, so callers clear
                // them first.
                new HQLStatement(unit, astNode).syntaxCheck();
            } catch (Exception e) {
                log.debug(
                        String.format("%s文件HQL语法检查错误", unit.getResource().getFullPath().toOSString()), e);
                Dravedor.createMarker(unit.getResource(), Dravedor.HQL_MARKER_ID, astNode.getStartPosition(),
                        astNode.getStartPosition() + astNode.getLength(), "文件HQL语法检查错误");
            }
        }
    }
}
