/*
 * Shows a modal SWT dialog that collects a solution, plugin space, plugin name, label and two
 * binding flags, checks them, and then creates the plugin. `run` builds the editors and stores
 * them in fields, so it must run before `buttonOK`, `verifySpace` or `verifyName` read them. The
 * space and name rules run in two places: when those editors lose focus, and again on confirm.
 * Each failed rule shows its own message dialog. Creation first checks the full name `space.name`
 * against existing plugins, then asks the plugin factory and the IDE project manager to build it.
 */
package dravedor.gdt.actions.plugin;

import dravedor.designer.core.plugin.SolutionPluginFactory;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.ui.widgets.BooleanEditor;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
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

/**
 * 新建插件工作台动作
 */
public class CreateSolutionPluginAction extends WorkbenchWindowActionDelegateAdapter {

	/**
	 * Parent for every message dialog the checks show; each call to `run` replaces it with a new
	 * modal shell.
	 */
	private Shell shell;
	private Button buttonConfirm;
	private ComboEditor solutionEditor;
	private StringEditor spaceEditor;
	private StringEditor nameEditor;
	private StringEditor labelEditor;
	private BooleanEditor bindObjectEditor;
	private BooleanEditor bindIndustryEditor;

	@Override
	public void run(IAction action) {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText("创建插件");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(280), SWTUtils.zoom(260));
		// These colors and the font below are made on the display, and the dispose listener
		// releases them when the shell closes.
		final Color pink = new Color(display, 255, 218, 185);
		final Color white = new Color(display, 255, 255, 255);
		Color blue = new Color(display, 0, 0, 255);
		//获得所有应用(当前只支持二进制方式的应用插件开发)
		String[] binarySolutions = ObjectContainer
				.getInstance(SolutionDefinitionManager.class).getSolutions().stream()
				.filter(s -> s.getDeploymentMode() == SolutionDeploymentMode.Package)
				.map(SolutionDefinition::getSolutionName).toArray(String[]::new);
		//应用名称
		solutionEditor = new ComboEditor(shell, "应用名称", binarySolutions);
		// With no Package-mode solution the combo gets no value, and `buttonOK` then stops on the
		// blank solution name.
		if (binarySolutions.length > 0) {
			solutionEditor.setValue(binarySolutions[0]);
		}
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(10));
		formData.left = new FormAttachment(0, SWTUtils.zoom(15));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-15));
		solutionEditor.setLayoutData(formData);
		//插件空间
		spaceEditor = new StringEditor(shell, "插件空间");
		spaceEditor.setRequired(true);
		spaceEditor.setMessage("例：dravedor.erp");
		spaceEditor.setToolTipText("仅支持字母和点号(a-zA-Z.)");
		spaceEditor.setMaxLength(20);
		spaceEditor.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent event) {
			}

			@Override
			public void focusLost(FocusEvent event) {
				// A blank value skips `verifySpace`, so leaving the field empty gives a white
				// background and no dialog. A non-blank invalid value shows the failed rule's
				// dialog and turns the field pink.
				if (!StringUtils.isBlank(spaceEditor.getValue()) && !verifySpace()) {
					spaceEditor.setBackground(pink);
				} else {
					spaceEditor.setBackground(white);
				}
			}
		});
		spaceEditor.belowLayoutData(solutionEditor, 10, true);
		//插件名称
		nameEditor = new StringEditor(shell, "插件名称");
		nameEditor.setRequired(true);
		nameEditor.setMessage("例：invent");
		nameEditor.setToolTipText("仅支持字母(a-zA-Z)");
		nameEditor.setMaxLength(15);
		nameEditor.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent event) {
			}

			@Override
			public void focusLost(FocusEvent event) {
				// Same rule as the space field: blank stays white with no dialog, and an invalid
				// non-blank name pops the `verifyName` message and turns pink.
				if (!StringUtils.isBlank(nameEditor.getValue()) && !verifyName()) {
					nameEditor.setBackground(pink);
				} else {
					nameEditor.setBackground(white);
				}
			}
		});
		nameEditor.belowLayoutData(spaceEditor, 10, true);
		//插件标签
		labelEditor = new StringEditor(shell, "插件标签");
		labelEditor.setRequired(true);
		labelEditor.setMessage("例：库存管理");
		labelEditor.belowLayoutData(nameEditor, 10, true);
		//绑定对象层
		bindObjectEditor = new BooleanEditor(shell, "绑定对象层");
		bindObjectEditor.setValue(true);
		bindObjectEditor.setRequired(false);
		bindObjectEditor.setLabelRatio(50);
		// `belowLayoutData` returns the `FormData` it applied, so its right edge can be cut to
		// half the shell width. This leaves the right half for the industry checkbox.
		formData = bindObjectEditor.belowLayoutData(labelEditor, 10, true);
		formData.right = new FormAttachment(50);
		//绑定行业层
		bindIndustryEditor = new BooleanEditor(shell, "绑定行业层");
		bindIndustryEditor.setValue(true);
		bindIndustryEditor.setRequired(false);
		bindIndustryEditor.setLabelRatio(50);
		bindIndustryEditor.rightLayoutData(bindObjectEditor, 10, 100, -10, true);
		//提示文本行
		Label notifyLabel = new Label(shell, SWT.WRAP | SWT.SHADOW_NONE);
		notifyLabel.setText("提示：只有二进制应用支持创建插件。");
		formData = new FormData();
		formData.left = new FormAttachment(bindObjectEditor, SWTUtils.zoom(0), SWT.LEFT);
		// The bottom is tied to the object checkbox's bottom plus 20 scaled pixels, which puts the
		// note just under the checkbox row.
		formData.bottom = new FormAttachment(bindObjectEditor, SWTUtils.zoom(20), SWT.BOTTOM);
		notifyLabel.setLayoutData(formData);
		Font notifyFont = new Font(display, "楷体", 9, SWT.NORMAL);
		notifyLabel.setFont(notifyFont);
		notifyLabel.setForeground(blue);
		// SWT colors and fonts are not freed by garbage collection, so all four are disposed with
		// the shell.
		shell.addDisposeListener(e -> {
			pink.dispose();
			white.dispose();
			blue.dispose();
			notifyFont.dispose();
		});
		//确定按钮
		buttonConfirm = new Button(shell, SWT.PUSH);
		buttonConfirm.setText("确定");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(20);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		buttonConfirm.setLayoutData(formData);
		buttonConfirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> this.buttonOK()));
		//取消按钮
		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(buttonConfirm, SWTUtils.zoom(20), SWT.RIGHT);
		formData.bottom = new FormAttachment(buttonConfirm, SWTUtils.zoom(0), SWT.BOTTOM);
		buttonCancel.setLayoutData(formData);
		buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> shell.close()));
		showInScreenCenter(shell);
	}

	/**
	 * 创建动作
	 */
	private void buttonOK() {
		//应用名称
		String solutionName = solutionEditor.getValue();
		// The blank check comes first because the combo may hold no value when no Package-mode
		// solution exists.
		if (StringUtils.isBlank(solutionName)) {
			MessageDialog.openInformation(shell, "提示", "应用名称不允许为空");
			return;
		}
		//插件空间
		String space = spaceEditor.getValue();
		// `verifySpace` and `verifyName` show their own messages, so a failure here just returns
		// and leaves the dialog open for correction.
		if (!verifySpace()) {
			return;
		}
		//插件名称
		String name = nameEditor.getValue();
		if (!verifyName()) {
			return;
		}
		//插件标签
		String label = labelEditor.getValue();
		if (StringUtils.isBlank(label)) {
			MessageDialog.openInformation(shell, "提示", "插件标签不允许为空");
			return;
		}
		//绑定对象层
		boolean bindObject = bindObjectEditor.getValue();
		//绑定行业层
		boolean bindIndustry = bindIndustryEditor.getValue();
		//检查插件名称是否冲突
		String pluginFullName = space + "." + name;
		// The full name joins space and name with a dot. For example, `dravedor.erp` and `invent`
		// give `dravedor.erp.invent`. It is checked for a clash before anything is created.
		if (ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class)
						.solutionPluginExists(pluginFullName)) {
			MessageDialog.openInformation(shell, "提示", "插件名称与现有插件名称冲突");
			return;
		}
		// The factory call runs before the project manager call, and one catch covers both. Any
		// failure shows an error and keeps the shell open; only full success closes it.
		try {
			ObjectContainer.getInstance(SolutionPluginFactory.class)
					.createSolutionPlugin(solutionName, pluginFullName, label, bindObject, bindIndustry);
			ObjectContainer.getInstance(IDEProjectManager.class)
					.createSolutionPlugin(solutionName, pluginFullName);
			MessageDialog.openInformation(shell, "提示", String.format("%s插件创建成功", pluginFullName));
			shell.close();
		} catch (Throwable ex) {
			log.error(String.format("创建%s.%s插件错误", space, name), ex);
			MessageDialog.openError(shell, "提示", String.format("创建%s.%s插件错误", space, name));
		}
	}

	/**
	 * 验证插件空间
	 * @return 操作状态
	 */
	private boolean verifySpace() {
		String space = spaceEditor.getValue();
		if (StringUtils.isBlank(space)) {
			MessageDialog.openInformation(shell, "提示", "插件空间不允许为空");
			return false;
		}
		// `matches` must cover the whole string, so one character outside letters, digits and dots
		// fails. Digits pass here even though the tooltip names only letters and dots.
		if (!space.matches("^[0-9a-zA-Z.]+")) {
			MessageDialog.openInformation(shell, "提示", "插件空间不支持字母(a-z,A-Z,0-9)和“.”以外的字符");
			return false;
		}
		if (space.startsWith(".") || space.endsWith(".")) {
			MessageDialog.openInformation(shell, "提示", "插件空间存在以“.”开头或以“.”结尾");
			return false;
		}
		// For example, `ab` is rejected while `abc` passes.
		if (space.length() < 3) {
			MessageDialog.openInformation(shell, "提示", "插件空间最小长度不允许小于3个字符");
			return false;
		}
		// Reads the name editor too, where an empty name counts as 0. The space limit is 20 and
		// the name limit is 15, so the pair can reach 35. For example, 20 + 6 = 26 is rejected.
		if ((spaceEditor.getValue().length() + nameEditor.getValue().length()) > 25) {
			MessageDialog.openInformation(shell, "提示", "插件空间+插件名称的总长度不允许超过25字符");
			return false;
		}
		// Together with the start and end dot checks, this rule means the split below never yields
		// an empty part.
		if (space.indexOf("..") != -1) {
			MessageDialog.openInformation(shell, "提示", "插件空间存在以连续多个点号");
			return false;
		}
		String pluginSpaceLower = space.toLowerCase();
		// The space is lower-cased before splitting on dots, so the reserved-word and `layers`
		// rules ignore case. For example, `Dravedor.ERP` gives `dravedor` and `erp`.
		String[] spaceParts = pluginSpaceLower.split("\\.");
		for (int i = 0; i < spaceParts.length; i++) {
			// A one-letter part fails even when the whole space is long enough. For example,
			// `abc.d` is rejected.
			if (spaceParts[i].length() == 1) {
				MessageDialog.openInformation(shell, "提示", "插件空间以“.”分割的相关部分的存在长度小于2");
				return false;
			}
			// A part fails only if it equals a reserved word exactly. So `my.sys` fails, but
			// `my.system` passes.
			if (spaceParts[i].matches("sys|obj|iny|ent|app|plg|ext|prj")) {
				MessageDialog.openInformation(shell, "提示",
						"插件空间以“.”分割的相关部分存在sys、obj、iny、ent、app、plg、ext、prj字符（包含大小写）");
				return false;
			}
			// `layers` anywhere inside a part fails. For example, `mylayersx` is rejected.
			if (spaceParts[i].contains("layers")) {
				MessageDialog.openInformation(shell, "提示", "插件空间以不允许包含layers字符（包含大小写）");
				return false;
			}
		}
		return true;
	}

	/**
	 * 验证插件名称
	 * @return 操作状态
	 */
	private boolean verifyName() {
		String name = nameEditor.getValue();
		if (StringUtils.isBlank(name)) {
			MessageDialog.openInformation(shell, "提示", "插件名称不允许为空");
			return false;
		}
		// Unlike the space, the name allows no dots, so the name can never add a new segment to
		// the full name.
		if (!name.matches("^[a-zA-Z0-9]+")) {
			MessageDialog.openInformation(shell, "提示", "插件名称仅支持字母数字(a-z,A-Z,0-9)");
			return false;
		}
		if (name.length() < 3) {
			MessageDialog.openInformation(shell, "提示", "插件名称最小长度不允许小于3个字符");
			return false;
		}
		// Same combined limit as in `verifySpace`, so whichever field is checked last still
		// enforces it.
		if ((spaceEditor.getValue().length() + nameEditor.getValue().length()) > 25) {
			MessageDialog.openInformation(shell, "提示", "插件空间+插件名称的总长度不允许超过25字符");
			return false;
		}
		String nameLowerCase = name.toLowerCase();
		// Only an exact match fails. For example, `SYS` becomes `sys` and is rejected, while
		// `sysx` passes.
		if (nameLowerCase.matches("sys|obj|iny|ent|app|plg|ext|prj")) {
			MessageDialog.openInformation(shell, "提示", " 插件名称不允许为sys、obj、iny、ent、app、plg、ext、prj字符（包含大小写）");
			return false;
		}
		// Any name containing `layers` fails regardless of case. For example, `MyLayers` is
		// rejected.
		if (nameLowerCase.contains("layers")) {
			MessageDialog.openInformation(shell, "提示", " 插件名称不允许包含layers字符（包含大小写）");
			return false;
		}
		return true;
	}

}
