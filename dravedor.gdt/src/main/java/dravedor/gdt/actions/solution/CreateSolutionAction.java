/*
 * Opens a modal dialog that collects a namespace, a name, a label and two bind flags, then creates
 * a solution from them. run builds the shell and widgets and wires the listeners. Modify listeners
 * undo any keystroke that breaks the allowed character pattern, restoring the last accepted text
 * kept under the widget's "lastText" data key. Focus-lost listeners tint a field and swap its
 * tooltip when a reserved segment or a length bound fails. buttonOK repeats every check, joins
 * namespace and name as "namespace.name", and asks SolutionService and then IDEProjectManager to
 * create it.
 */
package dravedor.gdt.actions.solution;

import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.ui.widgets.BooleanEditor;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 创建应用
 */
public class CreateSolutionAction extends WorkbenchWindowActionDelegateAdapter{
	
	/**
	 * Inclusive namespace length bounds, checked only on focus loss and in buttonOK.
	 */
	private final int NAMESPACE_MIN_LENGTH=1;
	private final int NAMESPACE_MAX_LENGTH=20;
	
	/**
	 * Inclusive name bounds; the maximum also caps typing through setMaxLength.
	 */
	private final int NAME_MIN_LENGTH=1;
	private final int NAME_MAX_LENGTH=15;
	
	/**
	 * A new shell is built on each run and is the parent for every widget and message dialog
	 * below.
	 */
	private Shell shell;
	private Button buttonConfirm;
	
	private StringEditor namespaceEditor;
	private StringEditor nameEditor;
	private StringEditor labelEditor;
	
	private BooleanEditor bindObjectEditor;
	
	private BooleanEditor bindIndustryEditor;
	
	@Override
	public void run(IAction action) {
		Display display=Display.getCurrent();
		// APPLICATION_MODAL blocks input to the other windows until this dialog closes.
		this.shell=new Shell(display.getActiveShell(),SWT.CLOSE | SWT.APPLICATION_MODAL);
		this.shell.setText("创建应用");
		this.shell.setLayout(new FormLayout());
		this.shell.setSize(SWTUtils.zoom(280), SWTUtils.zoom(220));
		
		// Pink marks an invalid field and white restores it; both hold native resources, so they
		// are disposed together with the shell.
		final Color pink=new Color(display, 255, 218, 185);
		final Color white=new Color(display, 255, 255, 255);
		this.shell.addDisposeListener(e -> {
			pink.dispose();
			white.dispose();
		});
		
		final int labelRatio=25;
		
		this.namespaceEditor=new StringEditor(this.shell,"应用空间");
		this.namespaceEditor.setMessage("例：demo.df");
		this.namespaceEditor.setToolTipText("仅支持字母、数字和点号(a-zA-Z0-9.)");
		this.namespaceEditor.setLabelRatio(labelRatio);
		// Typing may reach 25 characters, so a namespace of 21 to 25 characters is reported only
		// by the focus-lost tint or by buttonOK.
		this.namespaceEditor.setMaxLength(25);
		FormData formData=new FormData();
		formData.top=new FormAttachment(0,SWTUtils.zoom(10));
		formData.left=new FormAttachment(0,SWTUtils.zoom(10));
		formData.right=new FormAttachment(100,SWTUtils.zoom(-10));
		this.namespaceEditor.setLayoutData(formData);
		
		this.nameEditor=new StringEditor(this.shell,"应用名称");
		this.nameEditor.setMessage("例：invent");
		this.nameEditor.setToolTipText("仅支持字母(a-zA-Z)");
		this.nameEditor.setLabelRatio(labelRatio);
		this.nameEditor.setMaxLength(this.NAME_MAX_LENGTH);
		this.nameEditor.belowLayoutData(this.namespaceEditor, 10, true);
		
		this.labelEditor=new StringEditor(this.shell,"应用标签");
		this.labelEditor.setMessage("例：库存管理");
		this.labelEditor.setLabelRatio(labelRatio);
		this.labelEditor.setMaxLength(20);
		this.labelEditor.belowLayoutData(this.nameEditor, 10, true);
		
		this.bindObjectEditor=new BooleanEditor(this.shell,"绑定对象层");
		this.bindObjectEditor.setValue(true);
		this.bindObjectEditor.setRequired(false);
		this.bindObjectEditor.setLabelRatio(55);
		// belowLayoutData returns the FormData it applied, so the right edge can be pulled back to
		// mid-width to leave room for bindIndustryEditor.
		formData=this.bindObjectEditor.belowLayoutData(this.labelEditor, 10, true);
		formData.right=new FormAttachment(50);
		
		this.bindIndustryEditor=new BooleanEditor(this.shell,"绑定行业层");
		this.bindIndustryEditor.setValue(true);
		this.bindIndustryEditor.setRequired(false);
		this.bindIndustryEditor.setLabelRatio(55);
		this.bindIndustryEditor.rightLayoutData(this.bindObjectEditor, 10, 100, -10, true);
		
		this.namespaceEditor.addModifyListener(e->{
			String namespace=this.namespaceEditor.getValue();
			if(StringUtils.isBlank(namespace)) {
				this.namespaceEditor.setData("lastText", "");
				return;
			}
			// The pattern allows an empty segment so that a trailing dot can be typed: "demo."
			// passes. It also matches "demo..", which the indexOf test rejects. If "demo" was
			// accepted and "demo-" is typed, the field falls back to "demo".
			if(!namespace.matches("^[a-zA-Z0-9]+(\\.[a-zA-Z0-9]*)*") || namespace.indexOf("..")!=-1) {
				String lastText=(String)this.namespaceEditor.getData("lastText");
				this.namespaceEditor.setValue(lastText==null?"":lastText);
				return;
			}
			this.namespaceEditor.setData("lastText", namespace);
		});
		this.namespaceEditor.addFocusListener(FocusListener.focusLostAdapter(e->{
			String namespace=this.namespaceEditor.getValue();
			// The check returns early only when blank and nothing was accepted before. A field
			// cleared after input falls through: validateKeywords passes a blank value, and the
			// length 0 < 1 turns it pink.
			if(StringUtils.isBlank(namespace) && this.namespaceEditor.getData("lastText")==null){
				this.namespaceEditor.setData("lastText", "");
				return;
			}
			// Keywords are checked first, so for a value failing both checks the keyword tooltip
			// is shown.
			if(!this.validateKeywords(namespace)) {
				this.namespaceEditor.setBackground(pink);
				this.namespaceEditor.setToolTipText("提示：命名空间不允许包含sys、obj、iny、ent、app、plg、ext、layers字符");
				return;
			}
			if(namespace.length()>this.NAMESPACE_MAX_LENGTH || namespace.length()<this.NAMESPACE_MIN_LENGTH) {
				this.namespaceEditor.setBackground(pink);
				this.namespaceEditor.setToolTipText(String.format("提示：应用空间长度不符合长度要求，最小长度%s，最大长度%s", this.NAMESPACE_MIN_LENGTH, this.NAMESPACE_MAX_LENGTH));
				return;
			}
			this.namespaceEditor.setBackground(white);
			this.namespaceEditor.setToolTipText("仅支持字母、数字和点号(a-zA-Z0-9.)");
		}));
		
		this.nameEditor.addModifyListener(e->{
			String solutionName=this.nameEditor.getValue();
			if(StringUtils.isBlank(solutionName)) {
				this.nameEditor.setData("lastText", "");
				return;
			}
			// Letters and digits are accepted while typing, for example "invent2"; a dot or dash
			// is rolled back.
			if(!solutionName.matches("^[a-zA-Z0-9]+")) {
				String lastText=(String)this.nameEditor.getData("lastText");
				this.nameEditor.setValue(lastText==null?"":lastText);
				return;
			}
			this.nameEditor.setData("lastText", solutionName);
		});
		this.nameEditor.addFocusListener(FocusListener.focusLostAdapter(e->{
			String solutionName=this.nameEditor.getValue();
			// There is no blank early return here. An empty name passes validateKeywords, fails
			// the minimum length of 1 and is tinted.
			if(!this.validateKeywords(solutionName)) {
				this.nameEditor.setBackground(pink);
				this.nameEditor.setToolTipText("提示：应用名称不允许为sys、obj、iny、ent、app、plg、ext、layers字符");
				return;
			}
			if(solutionName.length()>this.NAME_MAX_LENGTH || solutionName.length()<this.NAME_MIN_LENGTH) {
				this.nameEditor.setBackground(pink);
				this.nameEditor.setToolTipText(String.format("提示：应用名称长度不符合长度要求，最小长度%s，最大长度%s", this.NAME_MIN_LENGTH, this.NAME_MAX_LENGTH));
				return;
			}
			this.nameEditor.setBackground(white);
			this.nameEditor.setToolTipText("仅支持字母和数字(a-zA-Z0-9)");
		}));
		
		this.buttonConfirm=new Button(this.shell,SWT.PUSH);
		this.buttonConfirm.setText("确定");
		// The two buttons are 70x28 before zoom and sit on either side of the centre. Confirm ends
		// at 45% of the width and cancel starts at 55%, aligned to confirm's bottom edge.
		formData=new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.right=new FormAttachment(45);
		formData.bottom=new FormAttachment(100,SWTUtils.zoom(-10));
		this.buttonConfirm.setLayoutData(formData);
		this.buttonConfirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK));
		
		Button buttonCancel=new Button(this.shell,SWT.PUSH);
		buttonCancel.setText("取消");
		formData=new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left=new FormAttachment(55);
		formData.bottom=new FormAttachment(this.buttonConfirm,0,SWT.BOTTOM);
		buttonCancel.setLayoutData(formData);
		buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e->{
			this.shell.close();
		}));
		
		showInScreenCenter(this.shell);
		
	}

	/**
	 * Runs the checks in field order and stops at the first failure with a message. The dialog
	 * stays open so the user can correct the value.
	 */
	private void buttonOK(SelectionEvent e) {
		String namespace=this.namespaceEditor.getValue();
		if(StringUtils.isBlank(namespace)) {
			MessageDialog.openInformation(this.shell, "提示", "应用空间不允许为空");
			return;
		}
		// This pattern is stricter than the one used while typing. The first segment must be
		// letters only, and each later segment needs at least one letter or digit. "demo.df"
		// passes, while "1demo" and "demo." are refused.
		if(!namespace.matches("^[a-zA-Z]+(\\.[a-zA-Z0-9]+)*")) {
			MessageDialog.openInformation(this.shell, "提示", "应用空间无效，仅支持大小写字母与数字");
			return;
		}
		if(!this.validateKeywords(namespace)) {
			MessageDialog.openInformation(this.shell, "提示", "提示：命名空间不允许包含sys、obj、iny、ent、app、plg、ext、layers字符");
			return;
		}
		// Length is checked after the pattern and the keywords. For example "a.b" counts the dots
		// and has length 3.
		if(namespace.length()>this.NAMESPACE_MAX_LENGTH || namespace.length()<this.NAMESPACE_MIN_LENGTH) {
			MessageDialog.openInformation(this.shell, "提示", String.format("提示：应用空间长度不符合长度要求，最小长度%s，最大长度%s", this.NAMESPACE_MIN_LENGTH, this.NAMESPACE_MAX_LENGTH));
			return;
		}
		String name=this.nameEditor.getValue();
		if(StringUtils.isBlank(name)) {
			MessageDialog.openInformation(this.shell, "提示", "应用名称不允许为空");
			return;
		}
		if(!name.matches("^[a-zA-Z0-9]+")) {
			MessageDialog.openInformation(this.shell, "提示", "应用名称无效，仅支持大小写字母与数字");
			return;
		}
		if(!this.validateKeywords(name)) {
			MessageDialog.openInformation(this.shell, "提示", "应用名称不允许为sys、obj、iny、ent、app、plg、ext、layers字符");
			return;
		}
		if(name.length()>this.NAME_MAX_LENGTH || name.length()<this.NAME_MIN_LENGTH) {
			MessageDialog.openInformation(this.shell, "提示", String.format("应用名称长度不符合长度要求，最小长度%s，最大长度%s", this.NAME_MIN_LENGTH, this.NAME_MAX_LENGTH));
			return;
		}
		String label=this.labelEditor.getValue();
		if(StringUtils.isBlank(label)) {
			MessageDialog.openInformation(this.shell, "提示", "应用标签不允许为空");
			return;
		}
		boolean bindObject=this.bindObjectEditor.getValue();
		boolean bindIndustry=this.bindIndustryEditor.getValue();
		// For example, namespace "demo.df" and name "invent" give "demo.df.invent".
		String solutionName=String.format("%s.%s", namespace, name);
		try {
			// The service creates the solution before the IDE project. If the IDE step throws, the
			// service step has already run, and the error is shown with the dialog still open.
			SolutionService solutionService=ObjectContainer.getInstance(SolutionService.class);
			solutionService.createSolution(solutionName, label, bindObject, bindIndustry);
			IDEProjectManager ideProjectManager=ObjectContainer.getInstance(IDEProjectManager.class);
			ideProjectManager.createSolution(solutionName);
			MessageDialog.openInformation(this.shell, "提示", String.format("%s应用创建成功", solutionName));
			this.shell.close();
		} catch (Throwable ex) {
			log.error(String.format("创建%s应用错误", solutionName),ex);
			MessageDialog.openError(this.shell, "提示", ex.getMessage());
		}
	}

	/**
	 * Returns false when any dot-separated segment equals a reserved word, ignoring case:
	 * "demo.Sys" fails, but "system" passes because only whole segments are compared. Blank text
	 * returns true, leaving emptiness to the callers.
	 */
	private boolean validateKeywords(String text) {
		if(StringUtils.isBlank(text)) {
			return true;
		}
		// split drops trailing empty strings, so "demo." yields ["demo"] and "." yields an empty
		// array, which reaches the final return true.
		String[] items=text.split("\\.");
		if(items.length>0) {
			for (String item : items) {
				if("sys".equalsIgnoreCase(item) || "obj".equalsIgnoreCase(item) 
						|| "iny".equalsIgnoreCase(item) || "ent".equalsIgnoreCase(item)
						|| "app".equalsIgnoreCase(item) || "plg".equalsIgnoreCase(item)
						|| "ext".equalsIgnoreCase(item) || "layers".equalsIgnoreCase(item)) {
					return false;
				}
			}
			return true;
		}
		return true;
	}
	
}
