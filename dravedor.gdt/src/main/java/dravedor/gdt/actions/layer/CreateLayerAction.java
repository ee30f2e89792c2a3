/*
 * Shows a modal dialog that creates a new layer above the current one and then defines its
 * dependencies. run fills a read-only current-layer field, a filtered namespace field, a read-only
 * name taken from a fixed successor chain (sys to obj to iny to ent), and a label field. Any other
 * situation gets a red notice and a disabled confirm button. buttonOK validates the inputs and
 * creates the layer through LayerService and IDEProjectManager. It then walks the lower-layer
 * chain to collect dependencies and redefines the layer at version 1.0.0 with them.
 */
package dravedor.gdt.actions.layer;

import core.util.StringUtil;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.LayerDependency;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CreateLayerAction extends WorkbenchWindowActionDelegateAdapter {
    private Shell shell;
    private StringEditor currentLayerEditor;
    private StringEditor namespaceEditor;
    private StringEditor nameEditor;
    private StringEditor labelEditor;

    @Override
    public void run(IAction action) {
        Display display = Display.getCurrent();

        shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
        shell.setText("创建层");
        shell.setLayout(new FormLayout());

        // The current layer decides both the suggested name and whether creation is allowed at
        // all.
        LayerDefination currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer();

        currentLayerEditor = new StringEditor(shell, "当前层");
        currentLayerEditor.setEditable(false);
        currentLayerEditor.setValue(currentLayer.getLayerName());
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(12));
        formData.left = new FormAttachment(0, SWTUtils.zoom(10));
        formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
        currentLayerEditor.setLayoutData(formData);

        namespaceEditor = new StringEditor(shell, "层空间");
        namespaceEditor.setMaxLength(50);
        namespaceEditor.forceFocus();
        namespaceEditor.setToolTipText("支持大小写字母、数字、点号");
        namespaceEditor.belowLayoutData(currentLayerEditor, 10, true);
        // The listener remembers the last accepted text and restores it when an edit breaks the
        // pattern. For example, typing "-" after "com.a" gives "com.a-", which fails, so the field
        // goes back to "com.a". A blank value resets the remembered text to empty.
        namespaceEditor.addModifyListener(new ModifyListener() {
            private String lastText = "";
            @Override
            public void modifyText(ModifyEvent e) {
                String namespace = namespaceEditor.getValue();

                // 为空时重置
                if (StringUtils.isBlank(namespace)) {
                    this.lastText = "";
                    return;
                }

                // 只允许字母、数字、点号，且不能以点号开始
                if (!namespace.matches("^[a-zA-Z0-9]+(\\.[a-zA-Z0-9]*)*$")) {
                    namespaceEditor.setValue(this.lastText);
                    return;
                }

                this.lastText = namespace;
            }
        });
        // On focus loss, trailing dots are trimmed one at a time, so "com.demo.." becomes
        // "com.demo".
        namespaceEditor.addFocusListener(FocusListener.focusLostAdapter(e -> {
            String namespace = namespaceEditor.getValue();

            // 去掉结尾的点号
            while (StringUtils.isNotBlank(namespace) && namespace.endsWith(".")) {
                namespace = namespace.substring(0, namespace.length() - 1);
            }
            namespaceEditor.setValue(namespace);
        }));

        nameEditor = new StringEditor(shell, "层名称");
        // The user cannot type a name; it is set only by the successor mapping below and stays
        // empty whenever creation is blocked.
        nameEditor.setEditable(false);
        nameEditor.belowLayoutData(namespaceEditor, 10, true);

        labelEditor = new StringEditor(shell, "层标签");
        labelEditor.setMaxLength(20);
        labelEditor.belowLayoutData(nameEditor, 10, true);

        Label notifyMessage = new Label(shell, SWT.WRAP | SWT.SHADOW_NONE);
        Font notifyFont = new Font(display, "楷体", 8, SWT.NONE);
        Color red = new Color(display, 255, 0, 0);
        notifyMessage.setFont(notifyFont);
        notifyMessage.setForeground(red);
        shell.addDisposeListener(e -> {
            notifyFont.dispose();
            red.dispose();
        });
        formData = new FormData();
        formData.left = new FormAttachment(labelEditor, SWTUtils.zoom(0), SWT.LEFT);
        formData.top = new FormAttachment(labelEditor, SWTUtils.zoom(8), SWT.BOTTOM);
        notifyMessage.setLayoutData(formData);

        Button buttonConfirm= new Button(shell, SWT.PUSH);
        buttonConfirm.setText("确定");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        formData.left = new FormAttachment(0, SWTUtils.zoom(25));
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
        buttonConfirm.setLayoutData(formData);
        buttonConfirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK));

        Button buttonCancel= new Button(shell, SWT.PUSH);
        buttonCancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        formData.right = new FormAttachment(100, SWTUtils.zoom(-25));
        formData.bottom = new FormAttachment(buttonConfirm, 0, SWT.BOTTOM);
        buttonCancel.setLayoutData(formData);
        buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> shell.close()));



        // Only Package deployment allows creation: sys gets obj, obj gets iny, and iny gets ent.
        // An ent current layer, any other name, or a source-mode layer shows a notice and disables
        // confirm.
        if (currentLayer.getDeploymentMode() == LayerDeploymentMode.Package) {
            if (currentLayer.getLayerName().equals("sys")) {
                nameEditor.setValue("obj");
            } else if (currentLayer.getLayerName().equals("obj")) {
                nameEditor.setValue("iny");
            } else if (currentLayer.getLayerName().equals("iny")) {
                nameEditor.setValue("ent");
            } else if (currentLayer.getLayerName().equals("ent")) {
                notifyMessage.setText(String.format("提示：%s层属于虚拟层，不允许创建", currentLayer.getLayerName()));
                buttonConfirm.setEnabled(false);
            } else {
                notifyMessage.setText("提示：当前环境不允许创建层");
                buttonConfirm.setEnabled(false);
            }
        } else {
            notifyMessage.setText(String.format("提示：当前%s层为源码，无法创建新层", currentLayer.getLayerName()));
            buttonConfirm.setEnabled(false);
        }

        // The dialog is made taller (230 instead of 215 zoomed) only when a notice is shown,
        // leaving room for the wrapped label.
        if (StringUtil.isBlank(notifyMessage.getText())) {
            shell.setSize(SWTUtils.zoom(255), SWTUtils.zoom(215));
        } else {
            shell.setSize(SWTUtils.zoom(255), SWTUtils.zoom(230));
        }

        showInScreenCenter(shell);
    }

    /**
     * Checks namespace, name and label in that order, and the first failure shows a message and
     * stops. The name must be exactly three lowercase letters, so "obj" passes while "Obj" or
     * "objx" fail.
     */
    private void buttonOK(SelectionEvent e) {
        String namespace = namespaceEditor.getValue();
        if (StringUtils.isBlank(namespace)) {
            MessageDialog.openInformation(shell, "提示", "层空间不允许为空");
            return;
        }

        String layerName = nameEditor.getValue();
        if (StringUtils.isBlank(layerName)) {
            MessageDialog.openInformation(shell, "提示", "层名称不允许为空");
            return;
        }
        if (!layerName.matches("^[a-z]{3}$")) {
            MessageDialog.openInformation(shell, "提示", "层名称不符合规范：^[a-z]{3}$");
            return;
        }

        String label = labelEditor.getValue();
        if (StringUtils.isBlank(label)) {
            MessageDialog.openInformation(shell, "提示", "层标签不允许为空");
            return;
        }


        try {
            ObjectContainer.getInstance(LayerService.class).createLayer(namespace, layerName, label, true);
            ObjectContainer.getInstance(IDEProjectManager.class).createLayer(layerName);

            LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName);
            List<LayerDependency> layerDependencies = new ArrayList<>();
            String lowerLayer = layerDefination.getLowerLayer();

            // 收集所有下层作为依赖
            if (!"Dravedor_ERP_No_More_Layer".equals(lowerLayer)) {
                LayerDefination currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(lowerLayer);

                while (currentLayer != null) {
                    LayerDependency layerDependency = new LayerDependency(currentLayer.getLayerNamespace(), currentLayer.getLayerName(), currentLayer.getLayerVersion());
                    layerDependencies.add(layerDependency);

                    lowerLayer = currentLayer.getLowerLayer();

                    if ("Dravedor_ERP_No_More_Layer".equals(lowerLayer)) {
                        break;
                    }

                    currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(lowerLayer);
                }
            }

            // The layer is redefined with the version fixed to "1.0.0", its own lower layer, and
            // the dependency list built above.
            ObjectContainer.getInstance(LayerDefiner.class).defineLayer(layerDefination.getLayerDir(), layerDefination.getLayerNamespace(), layerDefination.getLayerName(), layerDefination.getLayerLabel(), "1.0.0", layerDefination.getLowerLayer(), layerDependencies);

            MessageDialog.openInformation(shell, "提示", String.format("%s层创建成功", layerName));
            shell.close();
        } catch (Throwable ex) {
            log.error(String.format("创建%s层错误", layerName), ex);
            MessageDialog.openError(shell, "提示", ex.getMessage());
        }
    }
}
