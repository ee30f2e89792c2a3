/*
 * Shows a modal dialog that lists the registered solution extensions and, on confirmation, removes
 * the chosen extension from the workbench and from disk. The recycle path edits the .classpath and
 * .project XML in the parent of the extension's source root to drop its entries, refreshes
 * LayerProject on the UI thread, and removes the JDT user library. It then deletes the source
 * root, the extension file and the provided_lib folder, and finally asks the definition manager to
 * re-resolve extensions. run stores the shell and combo in fields because widgetSelected,
 * registered on the confirm button, reads them later.
 */
package dravedor.gdt.actions.extension;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.util.SWTUtils;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jdt.internal.core.UserLibraryManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RecycleExtensionAction extends WorkbenchWindowActionDelegateAdapter {
    /**
     * Replaced on every run call, so widgetSelected and the cancel listener always act on the
     * dialog opened most recently.
     */
    private Shell shell;
    private Button buttonConfirm;
    private Combo solutionNameInput;
    
    @Override
    public void run(IAction action) {
        Display display = Display.getCurrent();

        shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
        shell.setText("销毁扩展");
        shell.setLayout(new FormLayout());
        shell.setSize(SWTUtils.zoom(260), SWTUtils.zoom(115));

        Color red = new Color(display, 255, 0, 0);

        // 应用名称
        Label solutionNameLabel = new Label(shell, SWT.SHADOW_NONE);
        solutionNameLabel.setText("应用名称");
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(20));
        formData.left = new FormAttachment(0, SWTUtils.zoom(15));
        solutionNameLabel.setLayoutData(formData);

        solutionNameInput = new Combo(shell, SWT.READ_ONLY);
        // The items are read once when the dialog opens, so a recycled extension disappears from
        // the list only when the dialog is opened again.
        String[] solutionNames = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
            .getSolutionExtensions()
            .stream()
            .map(extension -> extension.getSolutionName())
            .toArray(String[]::new);
        solutionNameInput.setItems(solutionNames);
        // With no extensions nothing is selected, getText returns an empty string, and confirm
        // shows the "please select" prompt instead of recycling.
        if (solutionNameInput.getItemCount() > 0) {
            solutionNameInput.select(0);
        }
        formData = new FormData();
        formData.height = SWTUtils.zoom(18);
        formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(-5), SWT.TOP);
        formData.left = new FormAttachment(solutionNameLabel, SWTUtils.zoom(8), SWT.RIGHT);
        formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
        solutionNameInput.setLayoutData(formData);

        Label solutionNameStar = new Label(shell, SWT.SHADOW_NONE);
        solutionNameStar.setText("*");
        formData = new FormData();
        formData.right = new FormAttachment(solutionNameLabel, SWTUtils.zoom(7), SWT.RIGHT);
        formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(3), SWT.TOP);
        solutionNameStar.setLayoutData(formData);
        solutionNameStar.setForeground(red);
        Font starFont = new Font(display, "", 10, SWT.NORMAL);
        solutionNameStar.setFont(starFont);
        shell.addDisposeListener(e -> {
            red.dispose();
            starFont.dispose();
        });

        buttonConfirm = new Button(shell, SWT.PUSH);
        buttonConfirm.setText("确定");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        formData.right = new FormAttachment(45);
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
        buttonConfirm.setLayoutData(formData);
        // The action itself is the listener; widgetSelected tells this button apart by comparing
        // the event widget with buttonConfirm.
        buttonConfirm.addSelectionListener(this);

        Button buttonCancel = new Button(shell, SWT.PUSH);
        buttonCancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        formData.left = new FormAttachment(55);
        formData.bottom = new FormAttachment(buttonConfirm, 0, SWT.BOTTOM);
        buttonCancel.setLayoutData(formData);
        buttonCancel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                shell.close();
            }
        });

        showInScreenCenter(shell);
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (buttonConfirm == e.widget) {
            String appName = solutionNameInput.getText();
            if (StringUtils.isBlank(appName)) {
                MessageDialog.openInformation(shell, "提示", "请选择要销毁的扩展");
                return;
            }

            // Any Throwable is logged and shown while the dialog stays open. Steps that completed
            // before the failure, such as rewritten XML files, are not rolled back.
            try {
                this.recycleExt(appName);
                MessageDialog.openInformation(shell, "提示", String.format("已成功销毁扩展【%s】", appName));
                shell.close();
            } catch (Throwable ex) {
                log.error(String.format("销毁扩展%s错误", appName), ex);
                MessageDialog.openError(shell, "提示", ex.getMessage());
            }
        }
    }
    
    private void recycleExt(String appName) throws Exception {
        SolutionExtensionLocator extensionLocator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
        // The project root is the parent of the extension's source root, and both .classpath and
        // .project are read from there.
        File sourceRoot = extensionLocator.getSolutionExtensionSourceRootDir(appName).getParentFile();
        File classpathFile = new File(sourceRoot, ".classpath");
        Document classpathDocument = FileUtils.readFileToDocument(classpathFile);
        List<Element> childElements = classpathDocument.getRootElement().elements();
        String pathValue = "";
        // An entry is removed when its path is exactly ext_<name> or ends with
        // USER_LIBRARY/ext_<name>. For "crm", "ext_crm" and "org.eclipse.jdt.USER_LIBRARY/ext_crm"
        // match, while "ext_crm2" does not.
        for (Element childElement : childElements) {
            pathValue = childElement.attribute("path").getStringValue();
            if (pathValue.equals("ext_" + appName) || pathValue.endsWith(String.format("USER_LIBRARY/ext_%s", appName))) {
                classpathDocument.getRootElement().remove(childElement);
            }
        }
        FileUtils.writeDocumentToFile(classpathFile, classpathDocument);
        
        File projectFile = new File(sourceRoot, ".project");
        Document projectDocument = FileUtils.readFileToDocument(projectFile);
        // The XPath picks the link element whose name child is ext_<name>_classes, and that
        // element is detached from linkedResources.
        Element linkEl = (Element) projectDocument.selectSingleNode(String.format("//link[name='ext_%s_classes']", appName));
        Element linkedResourcesEl = (Element) projectDocument.selectSingleNode("//linkedResources");
        linkedResourcesEl.remove(linkEl);
        FileUtils.writeDocumentToFile(projectFile, projectDocument);
        
        // 刷新LayerProject
        Display.getDefault().syncExec(() -> this.refreshLayerProject("LayerProject"));
        
        // Drops the user library named ext_<name>, the same name the deleted classpath entry
        // pointed to.
        UserLibraryManager manager = JavaModelManager.getUserLibraryManager();
        manager.removeUserLibrary("ext_" + appName);
        
        // Only the source root is deleted; its parent, which holds the edited .classpath and
        // .project, is kept.
        File javaDir = extensionLocator.getSolutionExtensionSourceRootDir(appName);
        if (javaDir.exists()) {
            FileUtils.deleteDirectory(javaDir);
        }
        
        // Both variables come from the same call and name the same file. recycleRefreshDeleteFile
        // deletes it on the first pass and skips the second because it no longer exists.
        File layerFile = extensionLocator.getSolutionExtensionFile(appName);
        File extFile = extensionLocator.getSolutionExtensionFile(appName);
        recycleRefreshDeleteFile(layerFile,extFile);
        
        // For app "crm" this resolves to
        // <dravedorDir>/Project/Server/LayerProject/provided_lib/ext/crm. An IOException here is
        // swallowed, so the recycle still reaches the re-resolve step.
        File providedLib =  new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), String.format("Project/Server/LayerProject/provided_lib/%s/%s", "ext",appName));
        if (providedLib.exists()) {
            try {
                FileUtils.deleteDirectory(providedLib);
            } catch (IOException e) {
            }
        }
        // Re-resolving rebuilds the manager's extension list so later readers, such as the next
        // dialog, no longer see the removed extension.
        ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).resolveSolutionExtensions();
        
    }
    
    /**
     * Builds a Database from the dev data area's Hibernate settings. DataArea.xml names the dev
     * data area, for example "dev", which selects dataArea.dev.xml, whose session-factory supplies
     * the JDBC URL, username and password.
     */
    private Database getDatabase(){
        // 获取hibernate配置
        File containerDir =ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir();
        Element rootElement = FileUtils.readFileToDocument(new File(containerDir, "/WEB-INF/config/DataArea.xml")).getRootElement();
        String devDataArea = rootElement.selectSingleNode("./general-configuration/property[@name='dravedor.framework.data.dev_data_area']").getText();
        Element dataAreaConfigurationElement = FileUtils.readFileToDocument(new File(containerDir, String.format("/WEB-INF/config/dataArea/dataArea.%s.xml", devDataArea))).getRootElement();
        Element sessionFactoryElement = (Element) dataAreaConfigurationElement.selectSingleNode("./hibernate-configuration/session-factory");

        String jdbcUrl = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.url")).getText();
        String jdbcUsername = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.username")).getText();
        String jdbcPassword = sessionFactoryElement.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.password")).getText();

        return DatabaseFactory.createDatabase(jdbcUrl, jdbcUsername, jdbcPassword, DesignerServer.db_ignoreRegexs);
    }
    
    /**
     * Refreshes each named workspace project to full depth so Eclipse sees changes made on disk. A
     * failure on one project is swallowed and the loop moves on, and a null array does nothing.
     */
    private void refreshLayerProject(String... projectNames) {
        if (projectNames != null) {
            for (String projectName : projectNames) {
                try {
                    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
                    IProject project = root.getProject(projectName);
                    project.refreshLocal(IResource.DEPTH_INFINITE, null);
                } catch (Throwable e) {
                    continue;
                }
            }
        }

    }

    /**
     * Deletes each target, looping while it still exists. A plain file that delete() refuses
     * raises an IOException naming its path. After a two-second sleep it refreshes LayerProject
     * and DravedorERP on the UI thread.
     */
    private void recycleRefreshDeleteFile(File... targetFiles) throws Exception {
        for (File file: targetFiles) {
            while (file.exists()) {
                if (file.isDirectory()) {
                    FileUtils.deleteDirectory(file);
                }else if (!file.delete()) {
                    throw new IOException("无法删除文件" + file.getAbsolutePath());
                }
            }
        }
        TimeUnit.SECONDS.sleep(2L);
        Display.getDefault().syncExec(() -> this.refreshLayerProject("LayerProject", "DravedorERP"));
        
    }
    
}
