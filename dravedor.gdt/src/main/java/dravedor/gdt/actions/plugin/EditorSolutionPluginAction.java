/*
 * Shows a modal dialog for editing a solution plugin and saves the changes. When the dialog opens,
 * it lists the Package-mode solutions. Choosing a solution fills the plugin combo, and choosing a
 * plugin fills the label, version, deployment mode and the two layer-binding checkboxes. The
 * widgets are fields set up in run and read later by the listeners and by buttonOK. On OK, the
 * code checks the input and builds a dependency list by walking the layer chain. It then redefines
 * the plugin and re-resolves the layers and the plugins.
 */
package dravedor.gdt.actions.plugin;

import dravedor.designer.core.plugin.SolutionPluginDefiner;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginLayerDependency;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.ui.widgets.BooleanEditor;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class EditorSolutionPluginAction extends WorkbenchWindowActionDelegateAdapter {

	/**
	 * Parent for every message dialog; each call to run replaces it with a new modal shell.
	 */
	private Shell shell;

	private ComboEditor solutionEditor;
	private ComboEditor pluginEditor;
	private StringEditor labelEditor;
	private StringEditor versionEditor;
	private StringEditor deploymentModeEditor;
	private BooleanEditor bindObjectEditor;
	private BooleanEditor bindIndustryEditor;
	private Button buttonOK;

	@Override
	public void run(IAction action) {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("编辑插件");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(280), SWTUtils.zoom(285));

		solutionEditor = new ComboEditor(shell, "应用名称");
		solutionEditor.setRequired(true);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(10));
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		solutionEditor.setLayoutData(formData);
		// The lambda reads pluginEditor when the event fires, not when it is built. This works
		// only because the first programmatic notification comes after every widget exists.
		solutionEditor.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			String solutionName = solutionEditor.getValue();
			if (StringUtils.isBlank(solutionName)) {
				pluginEditor.setItems();
				pluginEditor.setValue("");
			} else {
				// The plugins are listed by name for the chosen solution, and the first one is
				// preselected so the plugin fields fill at once.
				String[] plugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
						.getSolutionPlugins(solutionName).stream().map(plugin -> plugin.getName())
						.toArray(i -> new String[i]);
				if (plugins == null || plugins.length == 0) {
					pluginEditor.setItems();
					pluginEditor.setValue("");
				} else {
					pluginEditor.setItems(plugins);
					pluginEditor.setValue(plugins[0]);
				}
			}
			// Fires even when the plugin value has not changed, so the label, version and binding
			// fields always show the plugin that is now selected.
			pluginEditor.notifySelectionListener();
		}));

		pluginEditor = new ComboEditor(shell, "插件名称");
		pluginEditor.setRequired(true);
		pluginEditor.belowLayoutData(solutionEditor, 10, true);
		pluginEditor.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			String pluginName = pluginEditor.getValue();
			if (StringUtils.isBlank(pluginName)) {
				labelEditor.setValue("");
				versionEditor.setValue("");
				deploymentModeEditor.setValue("");
				bindObjectEditor.setValue(false);
				bindIndustryEditor.setValue(false);
			} else {
				SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
						.getSolutionPlugin(pluginName);
				labelEditor.setValue(solutionPlugin.getLabel());
				versionEditor.setValue(solutionPlugin.getVersion());

				// A checkbox is ticked only when the plugin has a dependency on that layer with a
				// non-blank namespace. For example, an "obj" entry with namespace "" leaves the
				// object-layer box unticked.
				Optional<SolutionPluginLayerDependency> optional = solutionPlugin.getSolutionPluginLayerDependencies()
						.stream().filter(dep -> "obj".equals(dep.getLayerName())).findFirst();
				bindObjectEditor.setValue(optional.isPresent() ? StringUtils.isNotBlank(optional.get().getNamespace())
						: false);
				optional = solutionPlugin.getSolutionPluginLayerDependencies().stream()
						.filter(dep -> "iny".equals(dep.getLayerName())).findFirst();
				bindIndustryEditor.setValue(optional.isPresent() ? StringUtils.isNotBlank(optional.get().getNamespace())
						: false);

				deploymentModeEditor.setValue(solutionPlugin.getDeploymentMode().name());

				// Only Source-mode plugins can be saved. Any other mode shows its values but
				// disables OK.
				buttonOK.setEnabled(solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source);
			}
		}));

		labelEditor = new StringEditor(shell, "插件标签");
		labelEditor.setRequired(true);
		labelEditor.belowLayoutData(pluginEditor, 10, true);

		versionEditor = new StringEditor(shell, "插件版本");
		versionEditor.setRequired(true);
		versionEditor.belowLayoutData(labelEditor, 10, true);

		deploymentModeEditor = new StringEditor(shell, "部署模式");
		// Read-only display of the deployment mode. buttonOK reuses this text in its rejection
		// message.
		deploymentModeEditor.setEditable(false);
		deploymentModeEditor.setRequired(false);
		deploymentModeEditor.belowLayoutData(versionEditor, 10, true);

		bindObjectEditor = new BooleanEditor(shell, "绑定对象层");
		bindObjectEditor.setRequired(false);
		// belowLayoutData returns the FormData it applied. Setting its right edge to 50% keeps the
		// object checkbox in the left half, so the industry checkbox can sit beside it.
		formData = bindObjectEditor.belowLayoutData(deploymentModeEditor, 12, true);
		formData.right = new FormAttachment(50);
		bindObjectEditor.setLabelRatio(55);

		bindIndustryEditor = new BooleanEditor(shell, "绑定行业层");
		bindIndustryEditor.setRequired(false);
		bindIndustryEditor.setLabelRatio(55);
		// Anchored to the right of the object checkbox and stretched to the form's right edge,
		// minus a 12-unit margin.
		bindIndustryEditor.rightLayoutData(bindObjectEditor, 0, 100, -12, true);

		buttonOK = new Button(shell, SWT.PUSH);
		buttonOK.setText("确定");
		// Starts disabled. Only the plugin listener turns it on, and only when the selected plugin
		// is Source mode.
		buttonOK.setEnabled(false);
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.right = new FormAttachment(45);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		buttonOK.setLayoutData(formData);
		buttonOK.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> buttonOK()));

		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(55);
		// Bottom-aligned with OK. OK ends at 45% of the width and Cancel starts at 55%, which
		// leaves a centred gap.
		formData.bottom = new FormAttachment(buttonOK, 0, SWT.BOTTOM);
		buttonCancel.setLayoutData(formData);
		buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> shell.close()));

		showInScreenCenter(shell);

		// Only Package-mode solutions are offered. If there are none, both combos stay empty and
		// OK stays disabled.
		String[] binarySolutions = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolutions().stream().filter(solution -> solution.getDeploymentMode() == SolutionDeploymentMode.Package)
				.map(solution -> solution.getSolutionName()).toArray(i -> new String[i]);
		if (binarySolutions != null && binarySolutions.length > 0) {
			solutionEditor.setItems(binarySolutions);
			solutionEditor.setValue(binarySolutions[0]);
			// Starts the cascade: solution, then plugin list, then plugin fields.
			solutionEditor.notifySelectionListener();
		}
	}

	/**
	 * Checks the four required values in order and stops at the first blank one with a message. It
	 * then saves through the plugin definer.
	 */
	private void buttonOK() {
		// 执行功能1、检查各项值是否有效
		String solutionName = solutionEditor.getValue();
		if (StringUtils.isBlank(solutionName)) {
			MessageDialog.openInformation(shell, "提示", "应用名称不允许为空");
			return;
		}
		String pluginName = pluginEditor.getValue();
		if (StringUtils.isBlank(pluginName)) {
			MessageDialog.openInformation(shell, "提示", "插件名称不允许为空");
			return;
		}
		String label = labelEditor.getValue();
		if (StringUtils.isBlank(label)) {
			MessageDialog.openInformation(shell, "提示", "插件标签不允许为空");
			return;
		}
		String version = versionEditor.getValue();
		if (StringUtils.isBlank(version)) {
			MessageDialog.openInformation(shell, "提示", "插件版本不允许为空");
			return;
		}
		SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(pluginName);
		// The mode is checked again from the manager instead of trusting the button state, so a
		// non-Source plugin is refused here as well.
		if (solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
			MessageDialog.openInformation(shell, "提示",
					String.format("插件【%s】部署模式%s不允许编辑", pluginName, deploymentModeEditor.getValue()));
			return;
		}

		boolean bindObject = bindObjectEditor.getValue();
		boolean bindIndustry = bindIndustryEditor.getValue();

		// 执行功能2、从根层开始逐层构建分层依赖列表
		List<SolutionPluginLayerDependency> layerDependencies = new ArrayList<>();
		LayerDefinationManager definationManager = ObjectContainer
				.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = definationManager.getRootLayer();
		String upperLayer;
		// Walks the layers from the root upward and adds one dependency per layer, carrying that
		// layer's version. For example, a chain root, obj, iny gives three entries in that order.
		// Only "obj" and "iny" get their namespace, and only when their checkbox is ticked; every
		// other entry gets "".
		while (layerDefination != null) {
			SolutionPluginLayerDependency layerDependency = new SolutionPluginLayerDependency();
			layerDependency.setLayerName(layerDefination.getLayerName());
			if ("obj".equals(layerDefination.getLayerName()) && bindObject) {
				layerDependency.setNamespace(layerDefination.getLayerNamespace());
			} else if ("iny".equals(layerDefination.getLayerName()) && bindIndustry) {
				layerDependency.setNamespace(layerDefination.getLayerNamespace());
			} else {
				layerDependency.setNamespace("");
			}
			layerDependency.setLayerVersion(layerDefination.getLayerVersion());
			layerDependencies.add(layerDependency);
			upperLayer = layerDefination.getUpperLayer();
			// A blank upper-layer name or the "Dravedor_ERP_No_More_Layer" marker ends the chain.
			// Otherwise the loop moves on to the named upper layer.
			if (StringUtils.isBlank(upperLayer) || "Dravedor_ERP_No_More_Layer".equals(upperLayer))
				break;
			else
				layerDefination = definationManager.getLayer(upperLayer);
		}
		// The plugin keeps its stored id, solution version and directory, and only the version,
		// label and dependencies come from the dialog. Layers are resolved before the plugins. If
		// any step throws, the error is logged and shown, and the dialog stays open so the user
		// can try again.
		try {
			// 执行功能3、修改插件
			ObjectContainer.getInstance(SolutionPluginDefiner.class).defineSolution(solutionName,
					solutionPluginDefinition.getSolutionVersion(), solutionPluginDefinition.getId(), pluginName,
					version, label, layerDependencies, new File(solutionPluginDefinition.getSolutionPluginDir()));

			// 执行功能4、解析分层
			ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();

			// 执行功能5、解析解决方案插件
			ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
					.resolveSolutionPlugins();

			MessageDialog.openInformation(shell, "提示", "修改插件完成");
			// The dialog closes only after the define and both resolve steps succeed.
			shell.close();
		} catch (Exception ex) {
			this.log.error(String.format("修改%s插件错误", pluginName), ex);
			MessageDialog.openError(shell, "提示", String.format("修改%s插件错误：%s", pluginName, ex.getMessage()));
		}
	}

}
