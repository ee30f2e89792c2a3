/*
 * Shows a modal dialog that packs a source-deployed plugin of a package-deployed solution into a
 * versioned file, then can upload it to the app market and tag its sources in SVN. run builds the
 * form and wires its listeners: picking a solution refills the plugin list, and picking a plugin
 * fills the current version and a default pack version and enables the market button. buttonOK
 * checks the inputs on the UI thread, then packs on a background thread. That thread reaches the
 * widgets only through Display.syncExec, and its finally block restores the build setting, deletes
 * the temp directory and re-enables the button.
 */
package dravedor.gdt.actions.plugin;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.ant.AntBuildFailException;
import dravedor.gdt.ant.PackPluginLayer;
import dravedor.gdt.ant.ui.AntBuildResultDialog;
import dravedor.gdt.core.AppMarketServiceImpl;
import dravedor.gdt.market.MarketUtil;
import dravedor.gdt.market.PluginVersion;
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

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.tmatesoft.svn.core.SVNURL;

/**
 * Title: PackSolutionPluginAction
 * Description: 插件打包
 */
public class PackSolutionPluginAction extends WorkbenchWindowActionDelegateAdapter {

	/**
	 * Dialog window, created again on each run; the listeners and the worker thread use it as the
	 * parent of their message dialogs.
	 */
	private Shell shell;

	private ComboEditor solutionNameEditor;// 应用名称
	private ComboEditor pluginNameEditor;// 插件名称
	private StringEditor packVersionEditor;// 打包版本
	private BooleanEditor uploadMarketEditor;// 上传商店
	private StringEditor versionDescEditor;// 版本说明
	private BooleanEditor markVersionEditor;// 版本标记，SVN
	private ProgressBar progressBar;// 进度条
	private ImageButton marketButton;
	private BooleanEditor trialEditor;// 是否试用版本
	private Button buttonOK;

	/**
	 * Builds the form, attaches the listeners and fills the solution combo only at the end, after
	 * every editor and listener exists.
	 */
	@Override
	public void run(IAction action) {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("插件打包");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(530), SWTUtils.zoom(445));

		solutionNameEditor = new ComboEditor(shell, "应用名称");
		solutionNameEditor.setLabelRatio(35);
		solutionNameEditor.setRequired(true);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(10));
		formData.left = new FormAttachment(0, SWTUtils.zoom(5));
		formData.right = new FormAttachment(35);
		solutionNameEditor.setLayoutData(formData);
		// The lambda reads pluginNameEditor, which is assigned further down, so it must not run
		// before that assignment; the solution combo is filled only at the end of run for this
		// reason. It lists only the chosen solution's plugins whose deployment mode is Source.
		solutionNameEditor.addModifyListener(e -> {
			SolutionPluginDefinitionManager pluginDefManager =
					ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
			String[] sourcePlugins =
					pluginDefManager.getSolutionPlugins(solutionNameEditor.getValue()).stream()
							.filter(plugin -> plugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source)
							.map(plugin -> plugin.getName()).toArray(String[]::new);
			// When there are no matching plugins, the plugin combo is emptied and cleared instead
			// of keeping the previous solution's entries.
			if (sourcePlugins == null || sourcePlugins.length == 0) {
				pluginNameEditor.setItems();
				pluginNameEditor.setValue("");
			} else {
				pluginNameEditor.setItems(sourcePlugins);
				pluginNameEditor.setValue(sourcePlugins[0]);
			}
		});

		// Read-only display of the plugin's recorded version with any Beta suffix cut off; it is
		// set by the plugin listener below.
		StringEditor currentVersionEditor = new StringEditor(shell, "当前版本");
		currentVersionEditor.setLabelRatio(40);
		currentVersionEditor.setEditable(false);
		currentVersionEditor.setRequired(false);
		currentVersionEditor.rightLayoutData(solutionNameEditor, 10, 65, 0, true);

		markVersionEditor = new BooleanEditor(shell, "版本标记");
		markVersionEditor.setLabelRatio(60);
		markVersionEditor.setRequired(false);
		markVersionEditor.rightLayoutData(currentVersionEditor, 10, 88, -5, true);
		markVersionEditor.setValue(false);

		pluginNameEditor = new ComboEditor(shell, "插件名称");
		pluginNameEditor.setLabelRatio(35);
		pluginNameEditor.setRequired(true);
		pluginNameEditor.belowLayoutData(solutionNameEditor, 10, true);

		packVersionEditor = new StringEditor(shell, "打包版本");
		packVersionEditor.setLabelRatio(40);
		formData = new FormData();
		formData.top = new FormAttachment(pluginNameEditor, 0, SWT.TOP);
		formData.left = new FormAttachment(currentVersionEditor, 0, SWT.LEFT);
		formData.right = new FormAttachment(currentVersionEditor, 0, SWT.RIGHT);
		packVersionEditor.setLayoutData(formData);

		// Stays disabled until a plugin with a known definition is selected; it opens the market
		// version list for that plugin.
		marketButton = new ImageButton(shell, Images.loadImage("/market.png"),
				Images.loadImage("/market.png"));
		formData = new FormData();
		formData.left = new FormAttachment(packVersionEditor, SWTUtils.zoom(3), SWT.RIGHT);
		formData.top = new FormAttachment(packVersionEditor, 0, SWT.TOP);
		formData.bottom = new FormAttachment(packVersionEditor, 0, SWT.BOTTOM);
		marketButton.setEnabled(false);
		marketButton.setLayoutData(formData);
		marketButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::openMarketVersion));

		uploadMarketEditor = new BooleanEditor(shell, "上传商店");
		uploadMarketEditor.setLabelRatio(60);
		uploadMarketEditor.setRequired(false);
		uploadMarketEditor.setValue(true);
		uploadMarketEditor.belowLayoutData(markVersionEditor, 10, true);
		// Unchecking the upload box also clears Beta; together with the Beta listener this keeps
		// the rule that a Beta build is always uploaded.
		uploadMarketEditor.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!uploadMarketEditor.getValue()) {
					trialEditor.setValue(false);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		trialEditor = new BooleanEditor(shell, "Beta");
		trialEditor.setLabelRatio(60);
		trialEditor.setRequired(false);
		trialEditor.rightLayoutData(uploadMarketEditor, 0, 100, -5, true);
		// Checking Beta forces the upload box on, because the Beta version number comes from the
		// market and the file is uploaded as a trial.
		trialEditor.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (trialEditor.getValue()) {
					uploadMarketEditor.setValue(true);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// The preset text is a template, and buttonOK rejects a description equal to it, so both
		// copies of the string must stay identical.
		versionDescEditor = new StringEditor(shell, "版本说明", true);
		versionDescEditor.setLabelRatio(11);
		versionDescEditor.setMessage("描述版本更新内容");
		formData = versionDescEditor.belowLayoutData(pluginNameEditor, 10, true);
		formData.left = new FormAttachment(pluginNameEditor, SWTUtils.zoom(7), SWT.LEFT);
		formData.right = new FormAttachment(trialEditor, 0, SWT.RIGHT);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-55));
		versionDescEditor.setValue("【新增】\r\n" + "1、新增xxxx；\r\n" + "2、新增xxxx；\r\n" + "\r\n"
				+ "【调整】\r\n" + "1、调整xxx;\r\n" + "2、调整xxx;\r\n" + "\r\n" + "【删除】\r\n"
				+ "1、删除xxx;\r\n" + "2、删除xxx;");

		buttonOK = new Button(shell, SWT.PUSH);
		buttonOK.setText("确定");
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
		formData.top = new FormAttachment(versionDescEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.right = new FormAttachment(45);
		buttonOK.setLayoutData(formData);
		buttonOK.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK));

		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
		formData.top = new FormAttachment(buttonOK, 0, SWT.TOP);
		formData.left = new FormAttachment(55);
		buttonCancel.setLayoutData(formData);
		buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> shell.close()));

		// Derives the version fields from the selected plugin's definition; an unknown name clears
		// both fields and disables the market button.
		pluginNameEditor.addModifyListener(e -> {
			String pluginName = pluginNameEditor.getValue();
			SolutionPluginDefinitionManager pluginDefManager =
					ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
			SolutionPluginDefinition solutionPluginDefinition =
					pluginDefManager.getSolutionPlugin(pluginName);
			if (solutionPluginDefinition == null) {
				currentVersionEditor.setValue("");
				packVersionEditor.setValue("");
				marketButton.setEnabled(false);
			} else {
				String currentVersion = solutionPluginDefinition.getVersion();
				// The cut also drops the single character before "Beta", so "1.2.0.Beta1" becomes
				// "1.2.0".
				if (currentVersion.contains("Beta")) {
					currentVersion = currentVersion.substring(0, currentVersion.indexOf("Beta") - 1);
				}
				currentVersionEditor.setValue(currentVersion);
				// Three numeric parts such as "2.3.1" are kept as they are, two parts such as
				// "2.3" become "2.3.0", and anything else, such as "0.9.1" with its leading zero,
				// leaves the pack version empty so the user has to type one.
				if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){2}$")) {
					packVersionEditor.setValue(currentVersion);
				} else if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){1}$")) {
					packVersionEditor.setValue(currentVersion + ".0");
				} else { // 不按规格的版本不给默认打包版本
					packVersionEditor.setValue("");
				}
				marketButton.setEnabled(true);
			}
		});

		// Indeterminate bar 5 pixels high along the bottom edge; it stays hidden except while a
		// pack runs.
		progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.bottom = new FormAttachment(100, 0);
		progressBar.setLayoutData(formData);
		progressBar.setVisible(false);

		showInScreenCenter(shell);

		SolutionDefinitionManager solutionDefManager =
				ObjectContainer.getInstance(SolutionDefinitionManager.class);
		// Only solutions deployed as Package are offered; the first one is preselected, so the
		// plugin list starts filled for it.
		String[] binarySolutions = solutionDefManager.getSolutions().stream()
				.filter(solution -> solution.getDeploymentMode() == SolutionDeploymentMode.Package)
				.map(solution -> solution.getSolutionName()).toArray(String[]::new);
		if (binarySolutions == null || binarySolutions.length == 0) {
			solutionNameEditor.setItems();
			solutionNameEditor.setValue("");
		} else {
			solutionNameEditor.setItems(binarySolutions);
			solutionNameEditor.setValue(binarySolutions[0]);
		}
	}

	/**
	 * Resolves the market id for the chosen solution and plugin, opens its version list, and shows
	 * a notice when no id is found or the lookup throws; it does nothing if either name is blank.
	 */
	private void openMarketVersion(SelectionEvent e) {
		String solutionName = solutionNameEditor.getValue();
		String solutionPluginName = pluginNameEditor.getValue();

		if (StringUtils.isBlank(solutionName) || StringUtils.isBlank(solutionPluginName)) {
			return;
		}

		try {
			String appPluginId = MarketUtil.getAppPluginId(solutionName, solutionPluginName);
			if (StringUtils.isBlank(appPluginId)) {
				MessageDialog.openInformation(shell, "提示", "未在商店找到匹配的插件");
				return;
			}

			PluginVersion pluginVersion = new PluginVersion(appPluginId);
			pluginVersion.open();
		} catch (Exception e1) {
			MessageDialog.openInformation(shell, "提示", e1.getMessage());
			return;
		}
	}

	/**
	 * Uses the plugin's server layer working copy only to find the repository root, then opens the
	 * tag history under /tags/plg/<solution>/<plugin>, the same path markTagByWC writes to in
	 * buttonOK.
	 */
	private void openSVNHistory(SelectionEvent e) {
		String solutionName = solutionNameEditor.getValue();
		String solutionPluginName = pluginNameEditor.getValue();

		if (StringUtils.isBlank(solutionName) || StringUtils.isBlank(solutionPluginName)) {
			return;
		}

		try {
			SVNClient svnClient = SVNClient.get();
			File dravedorDir = FrameworkEnvironment.getDravedorDir();
			File layer = new File(dravedorDir, String.format(
					"Project/Server/DravedorERP/WEB-INF/layers/plg/%s/%s", solutionName, solutionPluginName));
			SVNURL rootURL = svnClient.getRepositoryRootURL(layer);
			SVNURL layerURL = rootURL
					.appendPath("/tags/plg/" + solutionName + "/" + solutionPluginName, false);

			SVNTagHistoryDialog historyDialog = new SVNTagHistoryDialog(layerURL);
			historyDialog.open();
		} catch (Exception e1) {
			MessageDialog.openInformation(shell, "提示", e1.getMessage());
			return;
		}
	}

	/**
	 * Checks the fields in a fixed order, and the first failure shows a notice and returns before
	 * anything changes; only then does it start the pack.
	 */
	private void buttonOK(SelectionEvent e) {
		String solutionName = solutionNameEditor.getValue();
		if (StringUtils.isBlank(solutionName)) {
			MessageDialog.openInformation(shell, "提示", "应用名称不允许为空");
			return;
		}

		String pluginName = pluginNameEditor.getValue();
		if (StringUtils.isBlank(pluginName)) {
			MessageDialog.openInformation(shell, "提示", "插件名称不允许为空");
			return;
		}

		String packVersion = packVersionEditor.getValue();
		if (StringUtils.isBlank(packVersion)) {
			MessageDialog.openInformation(shell, "提示", "打包版本不允许为空");
			return;
		}

		if (!PackageConstant.versionCheck(packVersion)) {
			MessageDialog.openInformation(shell, "提示", "应用版本不符合版本规范x.y.z (示例：1.0.0)");
			return;
		}

		String description = versionDescEditor.getValue();
		if (StringUtils.isBlank(description)) {
			MessageDialog.openInformation(shell, "提示", "版本说明不允许为空");
			return;
		}

		if (description.equals("【新增】\r\n" + "1、新增xxxx；\r\n" + "2、新增xxxx；\r\n" + "\r\n"
				+ "【调整】\r\n" + "1、调整xxx;\r\n" + "2、调整xxx;\r\n" + "\r\n" + "【删除】\r\n"
				+ "1、删除xxx;\r\n" + "2、删除xxx;")) {
			MessageDialog.openInformation(shell, "提示", "请填写版本说明");
			return;
		}

		// All widget values are read here on the UI thread, because SWT widgets must not be
		// accessed from the worker thread started below.
		boolean markVersion = markVersionEditor.getValue();
		boolean uploadMarket = uploadMarketEditor.getValue();
		boolean trial = trialEditor.getValue();

		// Disabling OK blocks a second concurrent pack; each exit path of the worker enables it
		// again.
		buttonOK.setEnabled(false);
		progressBar.setVisible(true);

		new Thread(() -> {
			// Workspace auto-build is turned off while packing and turned back on in finally only
			// if it was on before.
			boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
			if (automaticallyBuild) {
				EclipsePluginUtils.disableAutomaticallyBuild();
			}
			PackPluginLayer pluginLayer = null;
			try {
				File projectDir = new File(FrameworkEnvironment.getDravedorDir(), "Project");
				// The six paths are the plugin's server lib, model and ApplicationPlugin.xml, its
				// server layer project, its client layer and its client layer project sources; the
				// same array is checked before tagging and then tagged.
				File[] sourceFiles = {
						new File(projectDir, String.format(
								"/Server/DravedorERP/WEB-INF/layers/plg/%s/%s/binary/lib", solutionName, pluginName)),
						new File(projectDir,
								String.format("/Server/DravedorERP/WEB-INF/layers/plg/%s/%s/model", solutionName,
										pluginName)),
						new File(projectDir,
								String.format("/Server/DravedorERP/WEB-INF/layers/plg/%s/%s/%s", solutionName,
										pluginName, "ApplicationPlugin.xml")),
						new File(projectDir, String.format("/Server/LayerProject/plg_%s", pluginName)),
						new File(projectDir,
								String.format("/Client/DravedorERP/layers/plg/%s/%s", solutionName, pluginName)),
						new File(projectDir, String.format("/Client/LayerProject/src/plg_%s", pluginName)) };

				// The SVN check runs before any packing, so a problem with the working copy stops
				// the run before a file is built or uploaded; the return still passes through
				// finally.
				if (markVersion) {
					try {
						SVNClient.get().checkBeforeMark(sourceFiles);
					} catch (Exception e1) {
						log.error("版本标记错误", e1);
						Display.getDefault().syncExec(() -> {
							progressBar.setVisible(false);
							buttonOK.setEnabled(true);
							MessageDialog.openInformation(shell, "提示", e1.getMessage());
						});
						return;
					}
				}

				JSONObject body = new JSONObject();
				body.put("nameSpace", pluginName);
				body.put("type", 1);
				body.put("versionId", packVersion);
				// For a Beta build the market supplies the version from this request body;
				// otherwise the typed pack version is used, so newVersion can differ from what the
				// user entered.
				String newVersion = trial ? MarketUtil.fetchBetaVersion(body) : packVersion;

				pluginLayer = new PackPluginLayer(solutionName, pluginName, newVersion);
				// After packing, layers and plugin definitions are resolved again, so the plugin's
				// stored version reflects the new pack the next time the dialog opens.
				File solutionPluginFile = pluginLayer.pack();
				ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
				ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
						.resolveSolutionPlugins();

				// Upload comes before tagging, so a failed upload throws to the Throwable handler
				// and the SVN tag is never written.
				if (uploadMarket) {
					try {
						AppMarketServiceImpl appMarketService = new AppMarketServiceImpl();
						appMarketService.uploadSolutionPlugin(solutionPluginFile,
								description, false, trial);
					} catch (Exception ex) {
						throw new RuntimeException("插件上传应用商店错误： " + ex.getMessage(), ex);
					}
				}

				// The tag path ends in newVersion, so a Beta build is tagged with the version
				// number issued by the market.
				if (markVersion) {
					try {
						SVNClient.get().markTagByWC(sourceFiles,
								String.format("/plg/%s/%s/%s", solutionName, pluginName, newVersion), description);
					} catch (Exception ex) {
						throw new RuntimeException("插件标记SVN Tag错误", ex);
					}
				}

				// syncExec blocks the worker until the UI thread has shown the message, which
				// keeps it before the cleanup in finally.
				Display.getDefault().syncExec(() -> MessageDialog.openInformation(shell,
						"提示", "插件打包完成, 版本为：" + newVersion));

			} catch (AntBuildFailException e1) {
				Display.getDefault().syncExec(() -> {
					AntBuildResultDialog dialog = new AntBuildResultDialog(shell, e1);
					dialog.open();
				});
				return;
			} catch (Throwable ex) {
				log.error(String.format("插件【%s】打包错误", solutionName), ex);
				Display.getDefault().syncExec(() -> MessageDialog.openError(shell,
						"提示", String.format("插件打包错误：%s", ex.getMessage())));
				return;
			} finally {
				if (automaticallyBuild) {
					EclipsePluginUtils.enableAutomaticallyBuild();
				}
				File tempDir = pluginLayer != null ? pluginLayer.getTempDir() : null;
				if (tempDir != null) {
					FileUtils.deleteQuietly(tempDir);
				}
				Display.getDefault().syncExec(() -> {
					buttonOK.setEnabled(true);
					progressBar.setVisible(false);
				});
			}
		}).start();
	}

}
