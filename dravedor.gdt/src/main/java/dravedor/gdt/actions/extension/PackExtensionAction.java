/*
 * Shows a modal dialog that packs one or more source-deployed solution extensions into layers,
 * with an optional SVN version tag for each. run builds the widgets and wires their listeners, and
 * the pack-type combo switches between single mode (name combo, version fields, tag flag and
 * description) and batch mode (a checkable table with an editable pack-version column). buttonOK
 * gathers names and versions, validates them, then packs on a background thread that reports back
 * to the UI thread through syncExec. Every listener and buttonOK read the widget fields that run
 * assigns, so run must execute first.
 */
package dravedor.gdt.actions.extension;

import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.ant.AntBuildFailException;
import dravedor.gdt.ant.PackExtLayer;
import dravedor.gdt.ant.ui.AntBuildResultDialog;
import dravedor.gdt.svn.SVNClient;
import dravedor.gdt.svn.SVNTagHistoryDialog;
import dravedor.gdt.ui.widgets.BooleanEditor;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.ImageButton;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.EclipsePluginUtils;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.PackageConstant;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.tmatesoft.svn.core.SVNURL;

public class PackExtensionAction extends WorkbenchWindowActionDelegateAdapter {
	/**
	 * These two strings are both the combo entries and the values compared against
	 * packTypeEditor.getValue() to choose the single or batch path.
	 */
	private static final String SINGLE_PACK = "单个打包";
	private static final String MULTI_PACK = "批量打包";

	private Shell shell;

	// 打包类型
	private ComboEditor packTypeEditor;
	// 选中扩展名称
	private ComboEditor solutionNameEditor;
	// 打包版本
	private StringEditor packVersionEditor;
	// 打包扩展信息
	private Table extensionTable;

	// 是否版本标记到SVN
	private BooleanEditor markVersionEditor;
	/**
	 * Prefilled with a template; in single mode buttonOK rejects both a blank value and the
	 * unchanged template text.
	 */
	private StringEditor versionDescEditor;

	/**
	 * Indeterminate bar shown only while the background packing thread runs.
	 */
	private ProgressBar progressBar;
	private ImageButton svnTagsButton;
	private Button buttonOK;

	/**
	 * Widgets are created in dependency order, and FormAttachments refer to earlier widgets. The
	 * pack type is set only at the very end, after every widget its listener touches exists.
	 */
	@Override
	public void run(IAction action) {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("扩展打包");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(520), SWTUtils.zoom(400));

		packTypeEditor = new ComboEditor(shell, "打包类型", SINGLE_PACK, MULTI_PACK);
		packTypeEditor.setLabelRatio(30);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(10));
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		formData.right = new FormAttachment(35);
		packTypeEditor.setLayoutData(formData);

		solutionNameEditor = new ComboEditor(shell, "扩展名称");
		solutionNameEditor.setLabelRatio(30);
		solutionNameEditor.rightLayoutData(packTypeEditor, 10, 75, 0, true);

		// svnTagsButton is assigned further down; the lambda reads the field when a selection
		// event arrives, not when it is registered.
		solutionNameEditor.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			if (StringUtils.isBlank(solutionNameEditor.getValue())) {
				svnTagsButton.setEnabled(false);
			} else {
				svnTagsButton.setEnabled(true);
			}
		}));

		StringEditor currentVersionEditor = new StringEditor(shell, "当前版本");
		currentVersionEditor.setLabelRatio(30);
		currentVersionEditor.setEditable(false);
		currentVersionEditor.setRequired(false);
		currentVersionEditor.belowLayoutData(packTypeEditor, 10, true);

		packVersionEditor = new StringEditor(shell, "打包版本");
		packVersionEditor.setLabelRatio(32);
		packVersionEditor.setRequired(true);
		packVersionEditor.belowLayoutData(solutionNameEditor, 10, -20, true);

		// Each name change clears both version fields first, so a name with no matching extension
		// leaves them empty. For a blank stored version, formatVersion gives 1.0.0 and the
		// increment gives 1.0.1. For 1.2.9 the last segment 9 becomes 10, giving 1.2.10.
		solutionNameEditor.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				currentVersionEditor.setValue("");
				packVersionEditor.setValue("");

				String extName = solutionNameEditor.getValue();
				if (StringUtils.isNotBlank(extName)) {
					SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer
							.getInstance(SolutionExtensionDefinitionManager.class);
					SolutionExtensionDefinition solutionExtension = solutionExtensionDefinitionManager
							.getSolutionExtension(extName);

					if (solutionExtension != null) {
						String currentVersion = solutionExtension.getExtensionVersion();
						currentVersionEditor.setValue(solutionExtension.getExtensionVersion());
						String packVersion = formatVersion(currentVersion);
						// 判断当前版本按规格递增（x.y.z）
						if (packVersion.matches("[1-9][0-9]*(\\.[0-9]+)+$")) {
							String currentSubversion = packVersion.substring(packVersion.lastIndexOf(".") + 1);
							String packSubversion = String.valueOf(Integer.parseInt(currentSubversion) + 1);
							// When the incremented number has fewer digits than the original
							// segment (05 becomes 6), StringHelper.long2str is given the original
							// width, here 2.
							if (packSubversion.length() < currentSubversion.length()) {
								packSubversion = StringHelper.long2str(Long.parseLong(packSubversion),
										currentSubversion.length());
							}
							packVersion = packVersion.substring(0, packVersion.lastIndexOf(".") + 1) + packSubversion;
						}
						packVersionEditor.setValue(packVersion);
					}
				}
			}
		});

		// Starts disabled; it is enabled by selecting a non-blank name, and also while the table
		// is filled.
		svnTagsButton = new ImageButton(shell, Images.loadImage("/svn/svn_history.gif"),
				Images.loadImage("/svn/svn_history.gif"));
		svnTagsButton.setEnabled(false);
		formData = new FormData();
		formData.left = new FormAttachment(packVersionEditor, SWTUtils.zoom(5), SWT.RIGHT);
		formData.top = new FormAttachment(packVersionEditor, SWTUtils.zoom(1), SWT.TOP);
		formData.bottom = new FormAttachment(packVersionEditor, SWTUtils.zoom(-1), SWT.BOTTOM);
		svnTagsButton.setLayoutData(formData);

		svnTagsButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::openSVNHistory));

		markVersionEditor = new BooleanEditor(shell, "版本标记");
		markVersionEditor.setLabelRatio(70);
		markVersionEditor.setRequired(false);
		markVersionEditor.rightLayoutData(svnTagsButton, 10, 100, -10, true);
		// The tag flag stays off and read-only until single mode finds at least one extension.
		markVersionEditor.setValue(false);
		markVersionEditor.setEditable(false);

		versionDescEditor = new StringEditor(shell, "版本说明", true);
		versionDescEditor.setLabelRatio(12);
		versionDescEditor.setMessage("描述版本更新内容");
		formData = new FormData();
		formData.top = new FormAttachment(currentVersionEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-50));
		versionDescEditor.setLayoutData(formData);
		// buttonOK compares the description against this exact string, so any edit to the template
		// must be made in both places.
		versionDescEditor.setValue("【新增】\r\n" + "1、新增xxxx；\r\n" + "2、新增xxxx；\r\n" + "\r\n" + "【调整】\r\n" + "1、调整xxx;\r\n" + "2、调整xxx;\r\n"
				+ "\r\n" + "【删除】\r\n" + "1、删除xxx;\r\n" + "2、删除xxx;");

		// 扩展信息表格
		extensionTable = new Table(shell, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);
		extensionTable.setHeaderVisible(true);
		extensionTable.setLinesVisible(true);
		// The table and the single-mode fields share the same area, so only one set is visible at
		// a time.
		extensionTable.setVisible(false);
		formData = new FormData();
		formData.top = new FormAttachment(packTypeEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-50));
		extensionTable.setLayoutData(formData);

		TableColumn selectColumn = new TableColumn(extensionTable, SWT.CENTER);
		selectColumn.setWidth(SWTUtils.zoom(30));
		selectColumn.setImage(Images.loadImage("/select/select_None.png"));
		// The column data holds the check state the next header click applies. It starts true: the
		// first click checks every row and shows the select_All image, and the second click
		// unchecks them all.
		selectColumn.setData(true);
		selectColumn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			boolean checked = (Boolean) selectColumn.getData();
			Arrays.stream(extensionTable.getItems()).forEach(item -> item.setChecked(checked));
			selectColumn.setData(!checked);
			selectColumn.setImage(checked ? Images.loadImage("/select/select_All.png")
					: Images.loadImage("/select/select_None.png"));
		}));

		TableColumn solutionColumn = new TableColumn(extensionTable, SWT.NONE);
		solutionColumn.setWidth(SWTUtils.zoom(200));
		solutionColumn.setText("扩展名称");

		TableColumn currentVersionColumn = new TableColumn(extensionTable, SWT.NONE);
		currentVersionColumn.setWidth(SWTUtils.zoom(90));
		currentVersionColumn.setText("当前版本");

		TableColumn packVersionColumn = new TableColumn(extensionTable, SWT.NONE);
		packVersionColumn.setWidth(SWTUtils.zoom(90));
		packVersionColumn.setText("打包版本");

		SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class);

		// Rows list only Source-mode extensions. Unlike single mode, the pack version here is
		// formatVersion of the current version with no increment, so 2 shows as 2.0.0. Each row
		// also overwrites the single-mode version editors, which therefore hold the last row's
		// values.
		solutionExtensionDefinitionManager.getSolutionExtensions().stream().filter(
				extension -> extension.getDeploymentMode() == SolutionExtensionDeploymentMode.Source).forEach(extension -> {
					TableItem item = new TableItem(extensionTable, SWT.NONE);
					item.setText(0, "");
					item.setText(1, extension.getSolutionName());
					String currentVersion = extension.getExtensionVersion();
					currentVersionEditor.setValue(currentVersion);
					svnTagsButton.setEnabled(true);
					item.setText(2, currentVersion);
					String packVersion = formatVersion(currentVersion);
					item.setText(3, packVersion);
					packVersionEditor.setValue(packVersion);
				});

		// Column index 3 is the pack-version column; buttonOK later reads each checked row's
		// column 3 as that extension's version.
		SWTUtils.editorTableCell(extensionTable, 3);

		buttonOK = new Button(shell, SWT.PUSH);
		buttonOK.setText("确定");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.right = new FormAttachment(45);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		buttonOK.setLayoutData(formData);

		buttonOK.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK));

		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.top = new FormAttachment(buttonOK, 0, SWT.TOP);
		formData.left = new FormAttachment(55);
		buttonCancel.setLayoutData(formData);

		buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> shell.close()));

		// Single mode rebuilds the name list from the Source-mode extensions and selects the first
		// one. Batch mode hides the name and description fields and moves the pack-version field
		// next to the type combo; the tag flag stays visible in both modes.
		packTypeEditor.addModifyListener(e -> {
			String packType = packTypeEditor.getValue();

			if (SINGLE_PACK.equals(packType)) {
				solutionNameEditor.setVisible(true);
				packVersionEditor.belowLayoutData(solutionNameEditor, 10, -20, true);
				currentVersionEditor.setVisible(true);
				markVersionEditor.setVisible(true);
				versionDescEditor.setVisible(true);
				extensionTable.setVisible(false);

				SolutionExtensionDefinitionManager definitionManager = ObjectContainer
						.getInstance(SolutionExtensionDefinitionManager.class);
				String[] solutionNames = definitionManager.getSolutionExtensions().stream()
						.filter(extension -> extension.getDeploymentMode() == SolutionExtensionDeploymentMode.Source)
						.map(extension -> extension.getSolutionName()).toArray(String[]::new);
				solutionNameEditor.setItems(solutionNames);

				// With no Source-mode extensions, the name combo and the tag flag keep their
				// earlier editable state.
				if (solutionNames != null && solutionNames.length > 0) {
					solutionNameEditor.setValue(solutionNames[0]);
					solutionNameEditor.setEditable(true);
					markVersionEditor.setEditable(true);
				}
			} else {
				solutionNameEditor.setVisible(false);
				packVersionEditor.rightLayoutData(packTypeEditor, 10, 75, 0, true);
				currentVersionEditor.setVisible(false);
				extensionTable.setVisible(true);
				versionDescEditor.setVisible(false);
			}

			// Visibility and attachment changes take effect only after the shell is laid out
			// again.
			shell.layout();
		});

		// A 5-pixel strip along the bottom edge, spanning the full width.
		progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.bottom = new FormAttachment(100, 0);
		progressBar.setLayoutData(formData);
		progressBar.setVisible(false);

		showInScreenCenter(shell);
		packTypeEditor.setValue(SINGLE_PACK);
	}

	/**
	 * Derives the working-copy folder layers/ext/<name> and asks the SVN client for its repository
	 * root. It then opens the tag history under tags/ext/<name>. Any failure, including a folder
	 * that is not under SVN, is shown as an information message with the exception text.
	 */
	private void openSVNHistory(SelectionEvent e) {
		String solutionName = solutionNameEditor.getValue();
		if (StringUtils.isBlank(solutionName)) {
			return;
		}
		try {
			SVNClient svnClient = SVNClient.get();
			File dravedorDir = FrameworkEnvironment.getDravedorDir();
			File layer = new File(dravedorDir,
					String.format("Project/Server/DravedorERP/WEB-INF/layers/ext/%s", solutionName));
			SVNURL rootURL = svnClient.getRepositoryRootURL(layer);
			SVNURL layerURL = rootURL.appendPath("/tags/ext/" + solutionName, false);
			SVNTagHistoryDialog historyDialog = new SVNTagHistoryDialog(layerURL);
			historyDialog.open();
		} catch (Exception ex) {
			MessageDialog.openInformation(shell, "提示", ex.getMessage());
		}
	}

	/**
	 * Builds an ordered name-to-version map from whichever mode is active, rejects empty
	 * selections and malformed versions, then hands the work to a background thread.
	 */
	private void buttonOK(SelectionEvent event) {
		String packType = packTypeEditor.getValue();

		List<String> packExtensions = new ArrayList<>();
		Map<String, String> packVersions = new LinkedHashMap<>(); // 扩展的打包版本, 批量打包时取表格中各行的版本
		// In single mode with a blank name, control falls to the table branch, so any rows still
		// checked there are used instead.
		if (SINGLE_PACK.equals(packType) && StringUtils.isNotBlank(solutionNameEditor.getValue())) {
			packExtensions.add(solutionNameEditor.getValue());
			packVersions.put(solutionNameEditor.getValue(), packVersionEditor.getValue());
		} else {
			TableItem[] items = extensionTable.getItems();
			if (items != null && items.length > 0) {
				// Because this is a LinkedHashMap, table order is kept, and a duplicate name keeps
				// a single entry holding the later row's version. packExtensions then mirrors the
				// map's key order.
				Arrays.stream(items).filter(tableItem -> tableItem.getChecked())
						.forEach(tableItem -> packVersions.put(tableItem.getText(1), tableItem.getText(3)));
				packExtensions.addAll(packVersions.keySet());
			}

		}

		if (packExtensions.isEmpty()) {
			MessageDialog.openInformation(shell, "提示", "打包的扩展不允许为空");
			return;
		}

		// Every collected version must be non-blank and pass PackageConstant.versionCheck; the
		// first failure shows a message and stops before any packing.
		for (String packVersion : packVersions.values()) {
			if (StringUtils.isBlank(packVersion)) {
				MessageDialog.openInformation(shell, "提示", "打包版本不允许为空");
				return;
			}
			// 版本检查
			if (!PackageConstant.versionCheck(packVersion)) {
				MessageDialog.openInformation(shell, "提示", "应用版本不符合版本规范x.y.z (示例：1.0.0)");
				return;
			}
		}
		boolean markVersion = markVersionEditor.getValue();
		String description = versionDescEditor.getValue();

		// The description is checked only in single mode, although the tagging step below uses it
		// in both modes.
		if (SINGLE_PACK.equals(packType)) {
			if (StringUtils.isBlank(description)) {
				MessageDialog.openInformation(shell, "提示", "版本说明不允许为空");
				return;
			}
			if (description.equals("【新增】\r\n" + "1、新增xxxx；\r\n" + "2、新增xxxx；\r\n" + "\r\n" + "【调整】\r\n" + "1、调整xxx;\r\n" + "2、调整xxx;\r\n"
					+ "\r\n" + "【删除】\r\n" + "1、删除xxx;\r\n" + "2、删除xxx;")) {
				MessageDialog.openInformation(shell, "提示", "请填写版本说明");
				return;
			}
		}

		// OK is disabled before the thread starts so a second click cannot launch a parallel run;
		// the finally block re-enables it.
		buttonOK.setEnabled(false);
		progressBar.setVisible(true);
		// Packing runs off the UI thread; every widget access inside goes through
		// Display.syncExec.
		new Thread(() -> {
			// Workspace auto-build is turned off for the whole run, and the finally block turns it
			// back on only if it was on at the start.
			boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
			if (automaticallyBuild) {
				EclipsePluginUtils.disableAutomaticallyBuild();
			}
			PackExtLayer packExtLayer = null;
			List<File> tempDirs = new ArrayList<>();

			try {
				File projectDir = new File(FrameworkEnvironment.getDravedorDir(), "Project");
				for (String solutionName : packExtensions) {
					log.info(String.format("打包应用扩展%s", solutionName));
					String packVersion = packVersions.get(solutionName);

					// Six working-copy paths per extension: server lib and model folders,
					// Extension.xml, the server layer project, the client layer, and the client
					// layer project sources. The SVN check and the tag both use this list.
					File[] sourceFiles = new File[] {
							new File(projectDir,
									String.format("/Server/DravedorERP/WEB-INF/layers/ext/%s/binary/lib", solutionName)),
							new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/ext/%s/model", solutionName)),
							new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/ext/%s/%s", solutionName,
									"Extension.xml")),
							new File(projectDir, String.format("/Server/LayerProject/ext_%s", solutionName)),
							new File(projectDir, String.format("/Client/DravedorERP/layers/ext/%s", solutionName)),
							new File(projectDir, String.format("/Client/LayerProject/src/ext_%s", solutionName)), };

					// The pre-tag check runs per extension just before that extension is packed,
					// so extensions earlier in the loop stay packed and tagged when a later check
					// fails. The return still runs the finally block.
					if (markVersion) {
						try {
							SVNClient.get().checkBeforeMark(sourceFiles);
						} catch (Exception e) {
							log.error("版本标记错误", e);
							Display.getDefault().syncExec(() -> {
								progressBar.setVisible(false);
								buttonOK.setEnabled(true);
								MessageDialog.openInformation(shell, "提示", e.getMessage());
							});
							return;
						}
					}

					// 更新扩展版本
					SolutionService solutionService = ObjectContainer.getInstance(SolutionService.class);
					// The stored extension version is updated before the layer is packed with that
					// same version.
					solutionService.packSolutionExtension(solutionName, packVersion);

					// 应用打包
					packExtLayer = new PackExtLayer(solutionName, packVersion);
					packExtLayer.pack();
					// Temp directories are collected so the finally block can delete every one,
					// even after a later extension fails.
					tempDirs.add(packExtLayer.getTempDir());

					// 版本标记
					if (markVersion) {
						try {
							// The tag path is /ext/<name>/<version>, for example /ext/foo/1.0.1. A
							// failure is wrapped and reaches the Throwable handler, which stops
							// the remaining extensions.
							SVNClient.get().markTagByWC(sourceFiles,
									String.format("/ext/%s/%s", solutionName, packVersion), description);
						} catch (Exception ex) {
							throw new RuntimeException(String.format("应用扩展%s标记SVN版本错误", solutionName), ex);
						}
					}
				}

				// Layers are resolved once, after all extensions are packed, and then the dialog
				// is closed on success.
				ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
				Display.getDefault().syncExec(() -> {
					MessageDialog.openInformation(shell, "提示", "扩展打包完成");
					shell.close();
				});

			} catch (AntBuildFailException e) {
				Display.getDefault().syncExec(() -> {
					AntBuildResultDialog dialog = new AntBuildResultDialog(shell, e);
					dialog.open();
				});
				return;

			} catch (Throwable ex) {
				log.error("打包扩展错误", ex);
				Display.getDefault()
						.syncExec(() -> MessageDialog.openInformation(shell, "提示", "扩展打包错误：" + ex.getMessage()));
				return;

			} finally {
				// Runs after success, after either error branch and after the early return on a
				// failed pre-tag check.
				if (automaticallyBuild) {
					EclipsePluginUtils.enableAutomaticallyBuild();
				}
				for (File tempDir : tempDirs) {
					FileUtils.deleteQuietly(tempDir);
				}

				Display.getDefault().syncExec(() -> {
					// On success the shell is already closed, so its widgets are disposed and must
					// not be touched.
					if (progressBar.isDisposed()) { // 打包完成时对话框已关闭
						return;
					}
					progressBar.setVisible(false);
					buttonOK.setEnabled(true);
				});

			}
		}).start();

	}

	private String formatVersion(String version) {
		if (StringUtils.isBlank(version)) {
			return "1.0.0";
		}
		if (version.matches("^[1-9][0-9]*(\\.\\d+){2}")) {
			return version;
		}
		if (version.matches("^[1-9][0-9]*(\\.\\d+){1}")) {
			return version + ".0";
		}
		if (version.matches("^[1-9][0-9]*")) {
			return version + ".0.0";
		}
		return "1.0.0";
	}
}
