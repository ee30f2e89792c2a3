/*
 * Static helpers for an Eclipse plugin that create and delete problem markers on workspace
 * resources, join arrays with a separator character, hold shared SWT colors, and find the
 * file-system location of the project the user is working in. The marker methods catch failures,
 * log them through JavaPlugin and return false instead of throwing. getProjectPath tries the
 * active editor's input first and falls back to the current workbench selection only when no
 * project came out of the editor.
 */
package dravedor.gdt.util;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.packageview.PackageFragmentRootContainer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;

public final class Dravedor {

    /**
     * Marker type IDs are formed by appending a suffix to the JDT UI plugin id.
     */
    public static final String HQL_MARKER_ID = JavaPlugin.getPluginId() + ".HQLmarker";

    public static final String LAYER_MARKER_ID = JavaPlugin.getPluginId() + ".layersMark";

    /**
     * 建立标记
     *
     * @param errinfo
     *            标记信息
     * @param start
     *            标记开始位置
     * @param end
     *            标记结束位置
     * @return boolean
     */
    public static boolean createMarker(IResource resource, String markerId, int start, int end, String errinfo) {
        try {
            IMarker marker = resource.createMarker(markerId);
            marker.setAttribute(IMarker.MESSAGE, errinfo);
            marker.setAttribute(IMarker.CHAR_START, start);
            marker.setAttribute(IMarker.CHAR_END, end);
            // Severity is fixed at error for every marker made here; start and end are character
            // offsets into the resource's contents.
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
            return true;
        } catch (CoreException e) {
            JavaPlugin.logErrorMessage("创建标记失败：" + e.getMessage());
            return false;
        }
    }

    /**
     * These four colors are created once at class load with a null device, e.g. tableField is RGB
     * (150, 50, 180).
     */
    public static Color keyWord = new Color(null, 0, 0, 0);
    public static Color table = new Color(null, 0xFF, 0, 0);
    public static Color tableAlias = new Color(null, 0, 0xFF, 0);
    public static Color tableField = new Color(null, 0x96, 0x32, 0xB4);

    public static boolean deleteMarker(IResource resource, String markerId) {
        try {
            // Removes markers of exactly markerId (false excludes subtypes) on the resource and
            // every descendant.
            resource.deleteMarkers(markerId, false, IResource.DEPTH_INFINITE);
        } catch (Exception e) {
            JavaPlugin.logErrorMessage("删除标志失败：" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Deletes only markers lying wholly inside [charStart, charEnd]: with range 10..50, a marker
     * at 12..40 goes but one at 5..20 stays.
     */
    public static boolean deleteMarker(IResource resource, String markerId, int charStart, int charEnd) {
        IMarker[] markers;
        try {
            markers = resource.findMarkers(markerId, false, IResource.DEPTH_INFINITE);
            for (IMarker marker : markers) {
                // A marker without CHAR_START or CHAR_END yields null here, and unboxing throws;
                // the catch then returns false and later markers are not examined.
                int markerStart = (Integer) marker.getAttribute(IMarker.CHAR_START);
                int markerEnd = (Integer) marker.getAttribute(IMarker.CHAR_END);
                if (charStart <= markerStart && charEnd >= markerEnd) {
                    marker.delete();
                }
            }
        } catch (Exception e) {
            JavaPlugin.logErrorMessage("删除标志失败：" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * The separator goes only between elements, so {"a","b","c"} with '.' gives "a.b.c", and an
     * empty array gives "".
     */
    public static final String concatWith(char[][] chars, char p) {
        StringBuffer buffer = new StringBuffer();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            buffer.append(new String(chars[i]));
            if (i < length - 1) {
                buffer.append(p);
            }
        }
        return buffer.toString();
    }

    /**
     * Same joining rule as the char[][] version; StringBuffer appends a null element as the text
     * "null".
     */
    public static final String concatWith(String[] strings, char p) {
        StringBuffer buffer = new StringBuffer();
        int length = strings.length;
        for (int i = 0; i < length; i++) {
            buffer.append(strings[i]);
            if (i < length - 1) {
                buffer.append(p);
            }
        }
        return buffer.toString();
    }

    /**
     * 动态获取项目路径
     * 
     * @return 项目路径（操作系统路径）
     */
    public static String getProjectPath() {
        // 先尝试从当前编辑器获取IProject
        IProject project = null;
        IEditorPart part = null;
        // Any failure in this chain, such as no active window or page, is logged and leaves part
        // null, so the selection fallback below is tried.
        try {
            // 对于NullPointerException等异常会在后面直接从选中的项中获取
            IWorkbench workbench = PlatformUI.getWorkbench();
            IWorkbenchWindow activeWindow = workbench.getActiveWorkbenchWindow();
            part = activeWindow.getActivePage().getActiveEditor();
        } catch (Exception e) {
            Logger.getLogger(Dravedor.class).error("", e);
        }

        if (part != null) {
            IEditorInput editorInput = part.getEditorInput();
            Object object = editorInput.getAdapter(IFile.class);
            if (object != null) {
                project = ((IFile) object).getProject();
            }
            // Checked after the IFile adapter, so when an input adapts to both, the class file's
            // project wins.
            object = editorInput.getAdapter(IClassFile.class);
            if (object != null) {
                project = ((IClassFile) object).getJavaProject().getProject();
            }
        }
        // The selection is consulted only when the editor gave no project and a workbench window
        // is active.
        if (project == null && Workbench.getInstance().getActiveWorkbenchWindow() != null) {
            // 获取当前选中的资源
            ISelectionService selectionService = Workbench.getInstance().getActiveWorkbenchWindow().getSelectionService();
            ISelection selection = selectionService.getSelection();
            if (selection instanceof IStructuredSelection) {
                IStructuredSelection structuredSelection = (IStructuredSelection) selection;
                // Only the first selected element is used; other selected items are ignored.
                Object element = structuredSelection.getFirstElement();
                if (element instanceof IResource) {
                    project = ((IResource) element).getProject();
                } else if (element instanceof PackageFragmentRootContainer) {
                    IJavaProject jProject = ((PackageFragmentRootContainer) element).getJavaProject();
                    project = jProject.getProject();
                } else if (element instanceof IJavaElement) {
                    IJavaProject jProject = ((IJavaElement) element).getJavaProject();
                    project = jProject.getProject();
                }
            }
        }
        if (project != null) {
            // Returns the project's absolute location in the operating system's path format.
            return project.getLocation().toOSString();
        }
        // Null when neither the editor nor the selection yields a project.
        return null;
    }
}
