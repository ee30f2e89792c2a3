/*
 * Eclipse JDT compilation participant that runs HQL syntax checks at two points. When a clean of
 * all projects starts and real-time checking is on, a background job clears and re-checks every
 * file known to CodeCompletetionManager, but only for the project named LayerProject. On each
 * editor reconcile, with automatic build and real-time checking both enabled, it reads the caret
 * offset on the UI thread and runs CodeVerify on the new AST. It then checks only the HQL inside
 * the method under the caret, skipping the check when that method's text matches the last checked
 * text held in lastMethodContent. Markers in the method's range are cleared, and each failing
 * statement is marked again.
 */
package dravedor.gdt.compiler;

import dravedor.gdt.code.CodeCompletetionManager;
import dravedor.gdt.code.CodeHQLReference;
import dravedor.gdt.code.CodeVerify;
import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.util.ASTHelper;
import dravedor.gdt.util.EclipsePluginUtils;
import dravedor.gdt.util.Dravedor;
import dravedor.gdt.util.PreferenceStoreUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.compiler.CompilationParticipant;
import org.eclipse.jdt.core.compiler.ReconcileContext;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.internal.ui.javaeditor.CompilationUnitEditor;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * 在清理和编辑时对Hql语句进行语法检查
 */
public class HQLCompilationParticipant extends CompilationParticipant {
    private static Logger log = Logger.getLogger(HQLCompilationParticipant.class);
    static {
        // Runs once when the class is loaded, so that CodeCompletetionManager receives workspace
        // resource change events.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(CodeCompletetionManager.getInstance());
    }

    @Override
    public boolean isActive(IJavaProject project) {
        // Active for every Java project; the project filter is applied later, in checkAllJob.
        return true;
    }

    @Override
    public void cleanStarting(IJavaProject project) {
        super.cleanStarting(project);
        // The current job's name tells what started the clean: no job means a single file is being
        // cleaned, and nothing is done then. Either the literal name or the IDE's clean-all task
        // name counts as a clean of all projects.
        Job currentJob = Job.getJobManager().currentJob();
        if (currentJob == null) {
            // 清理某个文件的时候
        } else if ("清理所有项目".equals(currentJob.getName())
                || IDEWorkbenchMessages.CleanDialog_cleanAllTaskName.equals(currentJob.getName())) {
            // 清理所有项目
            if (!PreferenceStoreUtil.isRealTimeCheck()) {
                return;
            }
            checkAllJob(project);
        }
    }

    @Override
    public void buildFinished(IJavaProject project) {
        super.buildFinished(project);
    }

    /**
     * 做所有文件的check
     */
    private synchronized void checkAllJob(IJavaProject project) {

        // The project is used only for this name test; the files checked come from
        // CodeCompletetionManager and are not filtered by project.
        if (!project.getElementName().equals("LayerProject")) {// 只进行layerProject的检查
            return;
        }

        // 触发hqlcheck
        try {
            // The check runs in a background job, so synchronized only serializes scheduling and
            // not the check itself.
            Job job = new Job("HQL Check") {

                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    long currentTimeMillis = System.currentTimeMillis();
                    Collection<CodeHQLReference> references = CodeCompletetionManager.getInstance()
                            .getReferences();

                    // One unit of work per file, matched by monitor.worked(1) after each checkAll.
                    monitor.beginTask("Hql语句检查",
                            references.size());

                    // All files' HQL markers are cleared before any file is checked, so after the
                    // job each file shows only markers from this run.
                    for (CodeHQLReference reference : references) {
                        Dravedor.deleteMarker(reference.getIFile(), Dravedor.HQL_MARKER_ID);
                    }

                    for (CodeHQLReference reference : references) {
                        monitor.setTaskName("正在检查"
                                + reference.getCodeFilePath());
                        // Runs the HQL syntax checks and then CodeVerify for that file.
                        reference.checkAll();
                        monitor.worked(1);
                    }
                    monitor.done();
                    log.info("HQL Check执行耗时："
                            + (System.currentTimeMillis() - currentTimeMillis));

                    return Status.OK_STATUS;
                }
            };

            job.schedule();
        } catch (Exception e) {
            // Covers only creating and scheduling the job; failures inside run are not caught
            // here.
            log.error("清理时 执行Hql检测出现异常", e);
        }
    }

    /** 光标位置，仅当活动编辑器是此编译单元的Java编辑器时 */
    private CompletableFuture<Integer> getOffsetAsync(ICompilationUnit unit) {
        // Completed from the UI thread through asyncExec; every case where no offset can be read
        // completes it exceptionally, so the reconcile work is skipped and the exceptionally
        // handler logs the cause.
        CompletableFuture<Integer> future = new CompletableFuture<>();
        Display.getDefault().asyncExec(() -> {
            IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            if (workbenchWindow == null) {
                future.completeExceptionally(new IllegalStateException("No active workbench window found"));
                return;
            }
            IWorkbenchPage activePage = workbenchWindow.getActivePage();
            if (activePage == null) {
                future.completeExceptionally(new IllegalStateException("No active page found"));
                return;
            }
            IEditorPart editor = activePage.getActiveEditor();
            CompilationUnitEditor activeEditor = editor instanceof CompilationUnitEditor ? (CompilationUnitEditor) editor : null;
            if (activeEditor == null) {
                future.completeExceptionally(new IllegalStateException("No active Java editor found"));
                return;
            }
            // The unit's resource must equal the file adapted from the editor input; otherwise the
            // caret belongs to another file and is not used.
            if (!unit.getResource().equals(activeEditor.getEditorInput().getAdapter(IFile.class))) {
                future.completeExceptionally(new IllegalStateException("The active editor shows another file"));
                return;
            }
            ISelectionProvider selectionProvider = activeEditor.getSelectionProvider();
            ITextSelection selection = (ITextSelection) selectionProvider.getSelection();
            if (selection == null) {
                future.completeExceptionally(new IllegalStateException("No text selection found"));
                return;
            }
            // The selection's start offset, which is the caret position when nothing is selected.
            int offset = selection.getOffset();
            future.complete(offset);
        });
        return future;
    }

    /**
     * Holds the source text of the method checked last. The comparison uses the text alone, so an
     * identical method in another file is also skipped.
     */
    private String lastMethodContent = "";
    /**
     * 检测此编译单元的最新状态下的Hql语句正确性
     */
    @Override
    public void reconcile(ReconcileContext context) {
        super.reconcile(context);
        boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
        // Real-time checking needs automatic build to be on and the preference to be enabled.
        if (!automaticallyBuild) {
            return;
        }

        if (!PreferenceStoreUtil.isRealTimeCheck()) {
            return;
        }
        CompilationUnit domUnit; // reconcile返回前取得此次的AST
        try {
            domUnit = context.getAST(AST.JLS14);
        } catch (JavaModelException e) {
            log.error("编译时, 进行Hql语法检查出现异常", e);
            return;
        }
        // No AST for this reconcile means nothing is checked.
        if (domUnit == null) {
            return;
        }
        ICompilationUnit iCompilationUnit = (ICompilationUnit) domUnit.getJavaElement();
        getOffsetAsync(iCompilationUnit).thenAccept(offset -> {
        // 此处是可以非UI线程执行的
            try {
            // Runs on the whole AST each time an offset is obtained, before the test for an
            // unchanged method.
            CodeVerify.verify(domUnit);

            // 获取当前光标所在的方法，找到当前所在的方法后，仅对此方法内的Hql进行排查

            List<MethodDeclaration> methods = new ArrayList<>();
            domUnit.accept(new ASTVisitor() {
                @Override
                public boolean visit(MethodDeclaration node) {

                    // Both bounds are inclusive: a method starting at 100 with length 50 matches
                    // offsets 100 through 150. Returning false skips method bodies, so methods of
                    // local or anonymous classes are never chosen.
                    if (node.getStartPosition() <= offset
                            && node.getStartPosition() + node.getLength() >= offset) {
                        methods.add(node);
                    }
                    return false;
                }
            });
            if (methods.isEmpty()) {
                return;
            }
            // Only the first matching method is used.
            int startPosition = methods.get(0).getStartPosition();
            int endPosition = startPosition + methods.get(0).getLength();
            String methodSource = iCompilationUnit.getSource().substring(startPosition, endPosition);
            // Moving the caret inside a method without editing it leaves its text unchanged, so no
            // check is repeated.
            if (lastMethodContent.equals(methodSource)) {
                return;
            }
            // Recorded before the check runs, so the same text is not checked again even if this
            // check stops early.
            lastMethodContent = methodSource;
            List<ASTNode> nodes = new ArrayList<>();
            domUnit.accept(new ASTVisitor() {

                @Override
                public boolean visit(VariableDeclarationStatement node) {
                    // Same filters as CodeHQLReference's scan, limited to nodes whose start falls
                    // within the method's bounds.
                    if (node.getStartPosition() >= startPosition
                            && node.getStartPosition() <= endPosition
                            && ASTHelper.isContainsHql(node.modifiers(), ASTHelper.HQL)
                            && node.toString().indexOf("=") != -1) {
                        nodes.add(node);
                    }
                    return false;
                }

                @Override
                public boolean visit(FieldDeclaration node) {
                    if (node.getStartPosition() >= startPosition
                            && node.getStartPosition() <= endPosition
                            && ASTHelper.isContainsHql(node.modifiers(), ASTHelper.HQL)
                            && node.toString().indexOf("=") != -1) {

                        nodes.add(node);
                    }
                    return false;
                }

                @Override
                public boolean visit(Assignment node) {

                    if (node.getStartPosition() >= startPosition
                            && node.getStartPosition() <= endPosition
                            && ASTHelper.isDeclaredWith(node, iCompilationUnit,
                                    ASTHelper.HQL)) {
                        nodes.add(node);
                    }

                    return false;
                }

                public boolean visit(LambdaExpression node) {

                    node.getBody().accept(this);

                    return false;
                }
            });
            // Only markers in the method's range are removed; markers elsewhere in the file stay.
            Dravedor.deleteMarker(iCompilationUnit.getResource(), Dravedor.HQL_MARKER_ID, startPosition,
                    endPosition);
            for (ASTNode declaration : nodes) {
                ASTNode node = ASTHelper.findHqlNode(declaration);
                // HQL that is empty after trimming is not checked.
                if (node != null && !"".equals(ASTHelper.getHql(node).trim())) {
                    try {
                        // Any exception marks the HQL node's range; unlike
                        // CodeHQLReference.doCheck, nothing is logged.
                        new HQLStatement(iCompilationUnit, node).syntaxCheck();
                    } catch (Exception e) {
                        // 打标记
                        Dravedor.createMarker(iCompilationUnit.getResource(), Dravedor.HQL_MARKER_ID,
                                node.getStartPosition(),
                                node.getStartPosition() + node.getLength(), "文件HQL语法检查错误");
                    }
                }
            }
        } catch (JavaModelException e) {
            // Catches JavaModelException, which getSource can throw.
            log.error("编译时, 进行Hql语法检查出现异常", e);
        }
        }).exceptionally(ex -> {
            // 处理异常情况
            log.error("获取偏移量时发生异常", ex);
            // Returning null lets the dependent future complete normally after the failure has
            // been logged.
            return null;
        });
    }
}
