/*
 * Shows a modal dialog for packaging one source layer of the project. The user picks a layer, a
 * version of the form x.y.z and a release note, and can also choose SVN tagging, multi-layer
 * packing and upload to the store. run builds the widgets and selects the first layer, which fires
 * modifyLayerName to fill in version defaults and enable options for that layer. buttonOK
 * validates the input, then packs on a background thread: it pauses Eclipse automatic building,
 * checks and later tags the SVN working copies if asked, packs through PackPedestalLayer, reloads
 * layer definitions, uploads if asked, and reports back through Display.syncExec.
 */
package dravedor.gdt.actions.layer;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.ant.AntBuildFailException;
import dravedor.gdt.ant.PackPedestalLayer;
import dravedor.gdt.ant.ui.AntBuildResultDialog;
import dravedor.gdt.core.AppMarketServiceImpl;
import dravedor.gdt.market.LayerVersion;
import dravedor.gdt.market.MarketUtil;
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
import java.util.List;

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
 * Each call to run builds a fresh shell and fresh widgets, replacing the fields left by any
 * earlier dialog.
 */
public class PackLayerAction extends WorkbenchWindowActionDelegateAdapter {

	/**
	 * Parent for every message dialog, including those raised from the packing thread through
	 * syncExec.
	 */
	private Shell shell;
	private ComboEditor packLayerEditor; // 要打包的层
	private StringEditor currentVersionEditor; // 当前版本
	private StringEditor packVersionEditor; // 要打包的版本
	private BooleanEditor multiPackEditor;// 是否多层打包
	private BooleanEditor versionMarkEditor; // 版本标记
	private ProgressBar progressBar; // 打包进度条
	private StringEditor versionDescEditor; // 版本描述内容
	private ImageButton marketButton;// 打开商店版本
	private BooleanEditor marketEditor; // 上传商店
	private BooleanEditor trialEditor;// 上传试水版
	private Button buttonConfirm; // 确定按钮

	@Override
	public void run(IAction action) {
		Display display = Display.getCurrent();
		// APPLICATION_MODAL blocks the rest of the application while packing options are edited.
		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText("层打包");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(480), SWTUtils.zoom(445));

		// 要打包的层
		this.packLayerEditor = new ComboEditor(shell, "层", this.getSourceLayers());
		this.packLayerEditor.setLabelRatio(25);
		this.packLayerEditor.setRequired(false);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(10));
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		// The right edge sits at 25% of the shell width; the version editors are chained to the
		// right of this combo.
		formData.right = new FormAttachment(25);
		this.packLayerEditor.setLayoutData(formData);
		// Every value change resets the option checkboxes through modifyLayerName, including the
		// change made when run selects the first item.
		this.packLayerEditor.addModifyListener(e -> modifyLayerName());

		// 当前版本
		this.currentVersionEditor = new StringEditor(shell, "当前版本");
		this.currentVersionEditor.setLabelRatio(35);
		// Read-only; modifyLayerName fills it with the layer's declared version, minus any Beta
		// suffix.
		this.currentVersionEditor.setEditable(false);
		this.currentVersionEditor.setRequired(false);
		this.currentVersionEditor.rightLayoutData(this.packLayerEditor, 10, 60, 0, true);

		// 要打包的版本
		this.packVersionEditor = new StringEditor(shell, "打包版本");
		this.packVersionEditor.setLabelRatio(35);
		this.packVersionEditor.rightLayoutData(this.currentVersionEditor, 10, 100, -30, true);
		this.marketButton = new ImageButton(shell, Images.loadImage("/market.png"), Images.loadImage("/market.png"));
		formData = new FormData();
		formData.left = new FormAttachment(this.packVersionEditor, SWTUtils.zoom(3), SWT.RIGHT);
		formData.top = new FormAttachment(packVersionEditor, -1, SWT.TOP);
		formData.bottom = new FormAttachment(packVersionEditor, 1, SWT.BOTTOM);
		// Stays disabled until modifyLayerName sees a non-blank layer name.
		this.marketButton.setEnabled(false);
		this.marketButton.setLayoutData(formData);
		this.marketButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::openMarketVersion));
		
		// 版本标记
		this.versionMarkEditor = new BooleanEditor(shell, "版本标记");
		this.versionMarkEditor.setLabelRatio(70);
		this.versionMarkEditor.setRequired(false);
		this.versionMarkEditor.setValue(false);
		formData = new FormData();
		formData.top = new FormAttachment(packLayerEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		formData.left = new FormAttachment(0, SWTUtils.zoom(23));
		formData.right = new FormAttachment(25);
		this.versionMarkEditor.setLayoutData(formData);
		
		// 多层打包
		this.multiPackEditor = new BooleanEditor(shell, "多层打包");
		this.multiPackEditor.setLabelRatio(50);
		this.multiPackEditor.setRequired(false);
		formData = new FormData();
		formData.top = new FormAttachment(this.versionMarkEditor, 0, SWT.TOP);
		formData.left = new FormAttachment(25, SWTUtils.zoom(15));
		formData.right = new FormAttachment(50);
		this.multiPackEditor.setLayoutData(formData);
		// modifyLayerName makes this editable only for the ent layer.
		this.multiPackEditor.setEditable(false);
		
		// 上传商店
		this.marketEditor = new BooleanEditor(shell, "上传商店");
		this.marketEditor.setLabelRatio(50);
		this.marketEditor.setRequired(false);
		formData = new FormData();
		formData.top = new FormAttachment(this.versionMarkEditor, 0, SWT.TOP);
		formData.left = new FormAttachment(50, SWTUtils.zoom(15));
		formData.right = new FormAttachment(75);
		this.marketEditor.setLayoutData(formData);
		// modifyLayerName makes store upload and Beta editable only for the obj and iny layers.
		this.marketEditor.setEditable(false);
		this.marketEditor.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Unchecking upload also clears Beta, so Beta does not stay checked while upload
				// is off.
				if(!marketEditor.getValue()) {
					trialEditor.setValue(false);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		// 试水版
		this.trialEditor = new BooleanEditor(shell, "Beta");
		this.trialEditor.setLabelRatio(50);
		this.trialEditor.setRequired(false);
		formData = new FormData();
		formData.top = new FormAttachment(this.versionMarkEditor, 0, SWT.TOP);
		formData.left = new FormAttachment(75, SWTUtils.zoom(5));
		formData.right = new FormAttachment(100, 0);
		this.trialEditor.setLayoutData(formData);
		this.trialEditor.setEditable(false);
		this.trialEditor.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checking Beta turns upload on; buttonOK fetches the Beta version number from the
				// store and passes the trial flag to the upload.
				if(trialEditor.getValue()) {
					marketEditor.setValue(true);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		// 版本描述内容
		this.versionDescEditor = new StringEditor(shell, "版本说明", true);
		this.versionDescEditor.setLabelRatio(12);
		this.versionDescEditor.setMessage("描述版本更新内容");
		formData = this.versionDescEditor.belowLayoutData(versionMarkEditor, 10, true);
		formData.left = new FormAttachment(this.versionMarkEditor, SWTUtils.zoom(-6), SWT.LEFT);
		formData.right = new FormAttachment(100, SWTUtils.zoom(-15));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-55));
		// buttonOK compares the description verbatim against this same template text and rejects
		// it unchanged, so both copies must be edited together.
		this.versionDescEditor.setValue("【新增】\r\n"
				+ "1、新增xxxx；\r\n"
				+ "2、新增xxxx；\r\n"
				+ "\r\n"
				+ "【调整】\r\n"
				+ "1、调整xxx;\r\n"
				+ "2、调整xxx;\r\n"
				+ "\r\n"
				+ "【删除】\r\n"
				+ "1、删除xxx;\r\n"
				+ "2、删除xxx;");

		// 进度条
		this.progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.bottom = new FormAttachment(100, 0);
		this.progressBar.setLayoutData(formData);
		this.progressBar.setVisible(false);

		this.buttonConfirm = new Button(shell, SWT.PUSH);
		this.buttonConfirm.setText("确定");
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
		formData.top = new FormAttachment(versionDescEditor, SWTUtils.zoom(10), SWT.BOTTOM);
		// The confirm button's right edge sits at 45% and the cancel button's left edge at 55%,
		// centring the pair.
		formData.right = new FormAttachment(45);
		this.buttonConfirm.setLayoutData(formData);
		this.buttonConfirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK));

		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
		formData.top = new FormAttachment(buttonConfirm, 0, SWT.TOP);
		formData.left = new FormAttachment(55);
		buttonCancel.setLayoutData(formData);
		buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			shell.close();
		}));

		// Selecting the first item fires modifyLayerName, so the version fields are filled before
		// the dialog shows; with no source layers they stay blank.
		String[] items = this.packLayerEditor.getItems();
		if (items != null && items.length > 0) {
			this.packLayerEditor.setValue(items[0]);
		}
		showInScreenCenter(shell);
	}

	/** 打开在应用商店的层版本 */
	private void openMarketVersion(SelectionEvent e) {
		String layerName = this.packLayerEditor.getValue();
		if (StringUtils.isBlank(layerName)) {
			return;
		}
		try {
			LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName);
			// The store's domain id is looked up from the layer name and namespace; a blank id
			// means no matching pedestal, so no version dialog opens.
			String layerDomainId = MarketUtil.getLayerDomainId(layerName, layerDefination.getLayerNamespace());
			if (StringUtils.isBlank(layerDomainId)) {
				MessageDialog.openInformation(shell, "提示", "在商店未能找到匹配的底座" + layerDefination.getLayerNamespace());
				return;
			}
			LayerVersion dialog = new LayerVersion(null, layerDefination.getLayerLabel(), layerDomainId, layerName);
			dialog.open();
		} catch (Exception ex) {
			// Any failure, including the layer definition lookup, is shown with the exception's
			// message.
			MessageDialog.openInformation(shell, "提示", ex.getMessage());
		}
	}
	
	/**
	 * 打开SVN历史记录
	 * 
	 * @param event
	 */
	private void openSVNHistory(SelectionEvent event) {
		String layerName = this.packLayerEditor.getValue();
		if (StringUtils.isBlank(layerName)) {
			return;
		}

		try {
			SVNClient svnClient = SVNClient.get();
			// The layer's working-copy folder gives the repository root, and the tag history is
			// read from /tags/<layer> under that root.
			File layer = new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/DravedorERP/WEB-INF/layers/" + layerName);
			SVNURL rootURL = svnClient.getRepositoryRootURL(layer);
			SVNURL layerURL = rootURL.appendPath("/tags/" + layerName, false);
			SVNTagHistoryDialog historyDialog = new SVNTagHistoryDialog(layerURL);
			historyDialog.open();
		} catch (Exception e) {
			log.error("打开版本历史记录错误", e);
			MessageDialog.openInformation(shell, "提示", e.getMessage());
		}
	}

	/**
	 * Validates the layer, version format and description on the UI thread, returning with a
	 * message at the first failure. Only then does it disable confirm and hand the packing to a
	 * worker thread, so the dialog stays responsive.
	 */
	private void buttonOK(SelectionEvent event) {

		// 打包的层次名称
		String packLayer = this.packLayerEditor.getValue();
		if (StringUtils.isBlank(packLayer)) {
			this.progressBar.setVisible(false);
			MessageDialog.openInformation(shell, "提示", "请选择需要打包的层");
			return;
		}

		// 检查打包版本
		String packVersion = this.packVersionEditor.getValue();
		if (StringUtils.isBlank(packVersion)) {
			MessageDialog.openInformation(shell, "提示", "版本号不允许为空");
			return;
		}

		if (!PackageConstant.versionCheck(packVersion)) {
			MessageDialog.openInformation(shell, "提示", String.format("打包版本%s不符合版本规范x.y.z (示例：1.0.0)", packVersion));
			return;
		}

		// All widget values are read here on the UI thread and captured by the worker lambda,
		// because SWT forbids widget access from other threads.
		boolean versionMark = this.versionMarkEditor.getValue(); // 版本标记
		boolean multiLayer = this.multiPackEditor.getValue(); // 多层打包
		boolean uploadMarket = this.marketEditor.getValue(); // 上传商店
		boolean trial = this.trialEditor.getValue(); // 是否是试水版本
		String versionDesc = this.versionDescEditor.getValue(); // 版本描述
		if (StringUtils.isBlank(versionDesc)) {
			MessageDialog.openInformation(shell, "提示", "版本说明不允许为空");
			return;
		}
		// Rejects the description if it still equals the placeholder template set in run.
		if(versionDesc.equals("【新增】\r\n"
				+ "1、新增xxxx；\r\n"
				+ "2、新增xxxx；\r\n"
				+ "\r\n"
				+ "【调整】\r\n"
				+ "1、调整xxx;\r\n"
				+ "2、调整xxx;\r\n"
				+ "\r\n"
				+ "【删除】\r\n"
				+ "1、删除xxx;\r\n"
				+ "2、删除xxx;")) {
			MessageDialog.openInformation(shell, "提示", "请填写版本说明");
			return;
		}

		// 禁用确定按钮
		this.buttonConfirm.setEnabled(false);
		this.progressBar.setVisible(true);

		new Thread(() -> {

			// Remembers whether automatic building was on and switches it off for the pack; it is
			// restored only if it was on before.
			boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
			if (automaticallyBuild) {
				EclipsePluginUtils.disableAutomaticallyBuild();
			}

			File projectDir = new File(FrameworkEnvironment.getDravedorDir(), "Project");
			// The layer's server binaries, model folder, Layer.xml, and its server and client
			// layer projects; the same set is checked before packing and tagged after it.
			File[] sourceFiles = new File[] {
					new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/%s/binary/lib", packLayer)),
					new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/%s/model", packLayer)),
					new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/%s/%s", packLayer, "Layer.xml")),
					new File(projectDir, String.format("/Server/LayerProject/layer_%s", packLayer)),
					new File(projectDir, String.format("/Client/DravedorERP/layers/%s", packLayer)),
					new File(projectDir, String.format("/Client/LayerProject/src/layer_%s", packLayer)) };

			// 版本标记
			if (versionMark) {
				try {
					// Checking before packing stops on a working-copy problem before anything is
					// built. This path lies outside the try, so it restores automatic building and
					// the widgets itself.
					SVNClient.get().checkBeforeMark(sourceFiles);
				} catch (Exception e) {
					log.error("版本标记错误", e);
					if (automaticallyBuild) {
						EclipsePluginUtils.enableAutomaticallyBuild();
					}
					Display.getDefault().syncExec(() -> {
						this.progressBar.setVisible(false);
						this.buttonConfirm.setEnabled(true);
						MessageDialog.openInformation(shell, "提示", e.getMessage());
					});
					return;
				}
			}
			
			PackPedestalLayer pedestalLayer = null; 
			try {

				// 试水版本号处理
				LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(packLayer);
				// For a Beta build the store supplies the version number from this body; otherwise
				// the entered version is used as it is.
				JSONObject body = new JSONObject();
				body.put("nameSpace", layerDefination.getLayerNamespace());
				body.put("type", 2);
				body.put("versionId", packVersion);
				String newVersion = trial ? MarketUtil.fetchBetaVersion(body) : packVersion;
				
				pedestalLayer = new PackPedestalLayer(packLayer, newVersion, multiLayer);
				File packFile = pedestalLayer.pack();
				// Layer definitions are reloaded after a successful pack.
				ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
				
				
				// 上传应用商店
				if (uploadMarket) {
					try {
						new AppMarketServiceImpl().uploadPedestal(packLayer, packFile, versionDesc, trial);
					} catch (Exception ex) {
						// Wrapping puts the upload step into the message; the outer Throwable
						// handler reports it and tagging is skipped.
						throw new Exception("上传应用商店失败" + ex.getMessage(), ex);
					}
				}

				// 版本标记
				if (versionMark) {
					try {
						// The tag path uses newVersion, so layer obj packed as 1.2.0 is tagged
						// "/obj/1.2.0" and a Beta build gets the store's number.
						SVNClient.get().markTagByWC(sourceFiles, String.format("/%s/%s", packLayer, newVersion), versionDesc);
					} catch (Exception e) {
						log.error("版本标记错误", e);
						Display.getDefault().syncExec(() -> {
							this.progressBar.setVisible(false);
							this.buttonConfirm.setEnabled(true);
							MessageDialog.openInformation(shell, "提示", e.getMessage());
						});
						// Returning inside the try still runs the finally block, which restores
						// automatic building and deletes the temp folder.
						return;
					}
				}
				
				Display.getDefault().syncExec(() -> {
					MessageDialog.openInformation(shell, "提示", String.format("%s层打包成功, 版本为%s", packLayer, newVersion));
					// On success closing the shell disposes its widgets before the finally block
					// runs.
					shell.close();
				});
			} catch (AntBuildFailException e) {
				// Ant build failures get a dedicated dialog with the build result instead of a
				// plain message.
				Display.getDefault().syncExec(() -> {
					AntBuildResultDialog dialog = new AntBuildResultDialog(shell, e);
					dialog.open();
				});
			} catch (Throwable ex) {
				log.error(String.format("%s层打包错误", packLayer), ex);
				Display.getDefault().syncExec(() -> MessageDialog.openError(shell, "提示", String.format("%s层打包错误：%s", packLayer, ex.getMessage())));
			} finally {
				if (automaticallyBuild) {
					EclipsePluginUtils.enableAutomaticallyBuild();
				}
				// pedestalLayer is still null when the failure happens before it is built, such as
				// in the definition lookup or the Beta version fetch.
				File tempDir = pedestalLayer != null ? pedestalLayer.getTempDir() : null;
				if (tempDir != null) {
					FileUtils.deleteQuietly(tempDir);
				}
				
				Display.getDefault().syncExec(() -> {
					// The disposed check covers the success path, where the shell was already
					// closed.
					if (!this.progressBar.isDisposed()) {
						this.progressBar.setVisible(false);
						this.buttonConfirm.setEnabled(true);
					}
				});
			}
		}).start();
	}

	/** 层名称变化事件 */
	private void modifyLayerName() {

		// All three option checkboxes are cleared and locked first, so options enabled for the
		// previous layer never carry over.
		String layerName = this.packLayerEditor.getValue();
		this.multiPackEditor.setValue(false);
		this.multiPackEditor.setEditable(false);
		this.marketEditor.setValue(false);
		this.marketEditor.setEditable(false);
		this.trialEditor.setValue(false);
		this.trialEditor.setEditable(false);
		if (StringUtils.isBlank(layerName)) {
			this.currentVersionEditor.setValue("");
			this.packVersionEditor.setValue("");
			this.marketButton.setEnabled(false);
			return;
		}

		this.marketButton.setEnabled(true);

		// 当前版本
		LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = definationManager.getLayer(layerName);
		String currentVersion = layerDefination.getLayerVersion();
		// Cuts the text from one character before "Beta": "1.2.0-Beta1" has Beta at index 6, so
		// substring(0, 5) gives "1.2.0".
		if (currentVersion.contains("Beta")) {
			currentVersion = currentVersion.substring(0, currentVersion.indexOf("Beta") - 1);
		}

		this.currentVersionEditor.setValue(currentVersion);

		// 默认打包版本
		if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){2}$")) {
			packVersionEditor.setValue(currentVersion);
		} else if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+){1}$")) {
			packVersionEditor.setValue(currentVersion + ".0");
		} else { // 不按规格的版本不给默认打包版本
			packVersionEditor.setValue("");
		}

		// 根据层做后续处理
		switch (layerName) {
		
		case "sys":
			break;
		
		case "ent":
			this.multiPackEditor.setEditable(true);
			break;
			
		case "obj":
			this.marketEditor.setEditable(true);
			this.trialEditor.setEditable(true);
			break;
			
		case "iny":
			this.marketEditor.setEditable(true);
			this.trialEditor.setEditable(true);
			break;

		default:
			break;
		}
	
	}	
	

	/**
	 * Walks the layer chain from the current layer downward and collects the names of layers
	 * deployed as Source, leaving out app, plg and ext. The list runs top to bottom, so the first
	 * entry is the default selection in run.
	 */
	private String[] getSourceLayers() {
		List<String>  sourceLayers = new ArrayList<>();
		LayerDefination layer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer();
		while (layer != null) {
			if (layer.getDeploymentMode() == LayerDeploymentMode.Source && !"app".equals(layer.getLayerName()) && !"plg".equals(layer.getLayerName()) && !"ext".equals(layer.getLayerName())) {
				sourceLayers.add(layer.getLayerName());
			}
			// This lower-layer name marks the bottom of the chain, so the loop stops after the
			// last real layer.
			if ("Dravedor_ERP_No_More_Layer".equals(layer.getLowerLayer())) {
				break;
			}
			layer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer.getLowerLayer());
		}
		// An empty chain result gives an empty array, which run treats as no default selection.
		if (sourceLayers.isEmpty()) {
			return new String[0];
		}
		return sourceLayers.toArray(new String[sourceLayers.size()]);
	}

}
