/*
 * Shows a flat checkbox table of TreeNode items in three columns: application label and name,
 * status with an icon, and remark. The content provider accepts only a TreeNode[] input and
 * reports no children. Checking a row marks it Preparation, unless it is Forbidden, in which case
 * the check is undone; unchecking puts a non-Forbidden row back to Normal. The fonts created here
 * are disposed together with the tree.
 */
package dravedor.gdt.actions.os.ui;

import dravedor.gdt.actions.os.pojo.TreeNode;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.SWTUtils;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;

/**
 * 自定义的树表
 */
public class CustomCheckboxTreeViewer extends CheckboxTreeViewer {

    private Font font;
    /**
     * The four status icons are loaded once at a zoomed 20x20 size and shared by every row of the
     * status column.
     */
    private Image forbidden;
    private Image preparation;
    private Image syncing;
    private Image finish;

    public CustomCheckboxTreeViewer(Composite parent, int style) {
        super(parent, style);
        // Display.getCurrent returns null off the UI thread, so this viewer must be built on the
        // SWT UI thread.
        this.font = new Font(Display.getCurrent(), "微软雅黑", 9, SWT.NONE);
        this.forbidden = Images.loadImage("/osRemoteUpdate/forbidden.png", SWTUtils.zoom(20), SWTUtils.zoom(20));
        this.preparation = Images.loadImage("/osRemoteUpdate/preparation.png", SWTUtils.zoom(20), SWTUtils.zoom(20));
        this.syncing = Images.loadImage("/osRemoteUpdate/syncing.png", SWTUtils.zoom(20), SWTUtils.zoom(20));
        this.finish = Images.loadImage("/osRemoteUpdate/finish.png", SWTUtils.zoom(20), SWTUtils.zoom(20));
        // The bold variant is built from the first FontData of the base font, with only its style
        // changed.
        FontData fontData = font.getFontData()[0];
        fontData.setStyle(SWT.BOLD);
        Font bold = new Font(Display.getCurrent(), fontData);

        Tree tree = this.getTree();
        tree.setHeaderVisible(false);
        tree.setFont(font);
        // SWT fonts are operating-system resources, so both are released when the tree is
        // disposed.
        tree.addDisposeListener(e -> {
            font.dispose();
            bold.dispose();
        });

        TreeViewerColumn appColumn = new TreeViewerColumn(this, SWT.CENTER);
        appColumn.getColumn().setText("应用");
        appColumn.getColumn().setWidth(SWTUtils.zoom(250));
        appColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof TreeNode) {
                    TreeNode node = (TreeNode) element;
                    // A label that is not blank gives "label(name)", so label "Sales" with name
                    // "crm" shows "Sales(crm)". A blank or whitespace-only label shows just "crm".
                    return StringUtils.isNotBlank(node.getLabel()) ? node.getLabel() + "(" + node.getName() + ")" : node.getName();
                }
                return element == null ? "" : element.toString();
            }

            @Override
            public Image getImage(Object element) {
                // The application column has no icon; the status column carries all the images.
                return null;
            }
        });

        TreeViewerColumn statusColumn = new TreeViewerColumn(this, SWT.CENTER);
        statusColumn.getColumn().setText("状态");
        statusColumn.getColumn().setWidth(SWTUtils.zoom(70));
        statusColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof TreeNode) {
                    TreeNode node = (TreeNode) element;
                    return node.getStatus().getName();
                }
                return element == null ? "" : element.toString();
            }

            @Override
            public Image getImage(Object element) {
                if (element instanceof TreeNode) {
                    TreeNode.Status status = ((TreeNode) element).getStatus();
                    // Fail and Forbidden share the forbidden icon. Normal, and any status not
                    // listed, gets no icon.
                    if (status == TreeNode.Status.Forbidden || status == TreeNode.Status.Fail) return forbidden;
                    else if (status == TreeNode.Status.Preparation) return preparation;
                    else if (status == TreeNode.Status.Syncing) return syncing;
                    else if (status == TreeNode.Status.Finish) return finish;
                    else if (status == TreeNode.Status.Normal) return null;
                }
                return null;
            }
        });

        TreeViewerColumn remarkColumn = new TreeViewerColumn(this, SWT.LEFT);
        remarkColumn.getColumn().setText("备注");
        remarkColumn.getColumn().setWidth(SWTUtils.zoom(180));
        remarkColumn.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                if (element instanceof TreeNode) {
                    return ((TreeNode) element).getRemark();
                }
                return element == null ? "" : element.toString();
            }

            @Override
            public Font getFont(Object element) {
                // Returning null makes JFace use the tree's own font for the remark column.
                return null;
            }
        });

        // The table is flat: no element has children or a parent, so rows never show expand
        // arrows.
        this.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getChildren(Object parentElement) {
                return new Object[0];
            }

            @Override
            public Object getParent(Object element) {
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                return false;
            }

            @Override
            public Object[] getElements(Object inputElement) {
                // Any input other than a TreeNode array, such as a List, produces an empty table.
                if (inputElement instanceof TreeNode[]) return (TreeNode[]) inputElement;
                return new Object[0];
            }

            @Override
            public void dispose() {

            }

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

            }
        });

        this.addCheckStateListener(event -> {
            // The cast relies on getElements only ever returning TreeNode items.
            TreeNode element = (TreeNode) event.getElement();
            if (event.getChecked()) {
                if (element.getStatus() == TreeNode.Status.Forbidden) {
                    // A Forbidden row cannot be checked: its check is reverted at once and its
                    // status stays the same.
                    this.setChecked(element, false);
                } else {
                    // Any row other than a Forbidden one, including a Fail or Finish row, goes
                    // back to Preparation. refresh redraws the status text and icon.
                    element.setStatus(TreeNode.Status.Preparation);
                    this.refresh(element);
                }
            } else {
                // Unchecking resets every status except Forbidden to Normal, so a Finish or Fail
                // result is cleared from the row as well.
                if (element.getStatus() != TreeNode.Status.Forbidden) {
                    element.setStatus(TreeNode.Status.Normal);
                    this.refresh(element);
                }
            }
        });
    }

}
