/*
 * Opens a deployment window that compares the local solutions with those in a remote OS domain,
 * including each solution's plugins and extension, and pushes the checked solutions to that
 * domain. run() builds the two trees and the controls and asks for a login. It then fills
 * localDomainInfo and turns both sides into TreeNode rows. The sync button hands the checked rows
 * to a background thread, which calls doSyncApp for each one. doSyncApp uploads layer files over
 * HTTP, then follows the remote install or update over a WebSocket whose client is kept in a
 * shared field. Every widget change from that thread is posted back through Display.asyncExec.
 */
package dravedor.gdt.actions.os;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.ProjectConstants;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.actions.os.pojo.DomainInfo;
import dravedor.gdt.actions.os.pojo.PluginInfo;
import dravedor.gdt.actions.os.pojo.SolutionInfo;
import dravedor.gdt.actions.os.pojo.TreeNode;
import dravedor.gdt.actions.os.ui.CustomCheckboxTreeViewer;
import dravedor.gdt.ant.PackExtLayer;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 环境部署
 *
 */
public class EnvironmentDeploy extends WorkbenchWindowActionDelegateAdapter {

  /**
   * Top-level window, created anew on every run; all dialogs and background callbacks use it as
   * their parent.
   */
  private Shell shell;
  private CheckboxTreeViewer solutionTree;
  /**
   * Built by initLocalDomainInfo from the framework's layer, solution, plugin and extension
   * managers, using the domain id and name of the remote side.
   */
  private DomainInfo localDomainInfo; // 本地环境信息
  /**
   * Set by the login dialog and replaced on each new login; doSyncApp reloads it after every
   * synced solution.
   */
  private DomainInfo osDomainInfo; // OS环境信息
  private Label progressLabel;
  /**
   * Flat three-column view (name, local version, OS version) of the solution currently selected in
   * solutionTree.
   */
  private Tree compareTree;
  private Button syncButton;
  private Logger log = Logger.getLogger(EnvironmentDeploy.class);
  /**
   * Created once per action instance on the current display and used only by compareTree.
   */
  private Font font = new Font(Display.getCurrent(), "微软雅黑", 9, SWT.NORMAL);
  private Image extImg = Images.getIcon("layer/Ext.png");
  private Image lyrImg = Images.getIcon("layer/Lyr.png");

  @Override
  public void run(IAction action) {
    Display display = Display.getCurrent();
    this.shell = new Shell(display.getActiveShell(), SWT.MIN | SWT.CLOSE | SWT.RESIZE);
    this.shell.setLayout(new FormLayout());

    this.shell.setSize(SWTUtils.zoom(1000), SWTUtils.zoom(500));

    // Left pane takes 60% of the width and leaves 35 scaled pixels at the bottom for the toolbar
    // and sync button row.
    this.solutionTree = new CustomCheckboxTreeViewer(this.shell, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.CHECK);
    Tree tree = this.solutionTree.getTree();
    FormData formData = new FormData();
    formData.left = new FormAttachment(0, SWTUtils.zoom(5));
    formData.right = new FormAttachment(60, SWTUtils.zoom(-5));
    formData.top = new FormAttachment(0, SWTUtils.zoom(5));
    formData.bottom = new FormAttachment(100, SWTUtils.zoom(-35));
    tree.setLayoutData(formData);
    tree.setHeaderVisible(true);
    
    // Right pane starts 5 scaled pixels past the solution tree's right edge and fills the rest of
    // the window height.
    this.compareTree = new Tree(this.shell, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL);
    formData = new FormData();
    formData.left = new FormAttachment(this.solutionTree.getTree(), SWTUtils.zoom(5), SWT.RIGHT);
    formData.right = new FormAttachment(100, SWTUtils.zoom(-5));
    formData.top = new FormAttachment(0, SWTUtils.zoom(5));
    formData.bottom = new FormAttachment(100, SWTUtils.zoom(-5));
    this.compareTree.setLayoutData(formData);
    this.compareTree.setHeaderVisible(true);
    this.compareTree.setFont(this.font);

    // Column order must match the three-element text arrays written in the selection listener:
    // name, local version, OS version.
    TreeColumn compareItemColumn = new TreeColumn(this.compareTree, SWT.CENTER);
    compareItemColumn.setText("插件/扩展");
    compareItemColumn.setWidth(SWTUtils.zoom(220));

    TreeColumn localColumn = new TreeColumn(this.compareTree, SWT.CENTER);
    localColumn.setText("本机");
    localColumn.setWidth(SWTUtils.zoom(80));

    TreeColumn osColumn = new TreeColumn(this.compareTree, SWT.CENTER);
    osColumn.setText("远程OS");
    osColumn.setWidth(SWTUtils.zoom(80));
    

    ToolBar toolBar = new ToolBar(this.shell, SWT.FLAT | SWT.WRAP | SWT.LEFT);
    formData = new FormData();
    formData.top = new FormAttachment(this.solutionTree.getTree(), SWTUtils.zoom(5), SWT.BOTTOM);
    formData.left = new FormAttachment(this.solutionTree.getTree(), SWTUtils.zoom(2), SWT.LEFT);
    formData.right = new FormAttachment(0, SWTUtils.zoom(30));
    toolBar.setLayoutData(formData);
    
    // Rebuilds compareTree from the first selected node: one row per "plg" child, then one row for
    // the first "ext" child under a fixed label.
    this.solutionTree.addSelectionChangedListener(new ISelectionChangedListener() {
      
      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        // Cleared before the null check, so an empty selection leaves the right pane blank.
        compareTree.removeAll();
        StructuredSelection select = (StructuredSelection) event.getSelection();
        TreeNode node = (TreeNode) select.getFirstElement();
        if(node == null) {
          return;
        }
        List<TreeNode> children = node.getChildren();
        List<TreeNode> pluginNodes = children.stream()
            .filter(child -> child.getLayerName().equals("plg"))
            .collect(Collectors.toList());
        if (!pluginNodes.isEmpty()) {
          for (TreeNode pluginNode : pluginNodes) {
            TreeItem item = new TreeItem(compareTree, SWT.NONE);
            item.setText(new String[] {pluginNode.getName(), pluginNode.getLocalVersion(), pluginNode.getOSVersion()});
            item.setImage(lyrImg);
          }
        }
        
        // buildSolutionLayerTree adds at most one "ext" child per solution, so findFirst loses
        // nothing.
        Optional<TreeNode> optional = children.stream()
            .filter(child -> child.getLayerName().equals("ext")).findFirst();
        if (optional.isPresent()) {
          TreeItem item = new TreeItem(compareTree, SWT.NONE);
          item.setText(new String[] {"应用扩展", optional.get().getLocalVersion(), optional.get().getOSVersion()});
          item.setImage(extImg);
        }
        
      }
    });

    ToolItem setting = new ToolItem(toolBar, SWT.RIGHT);
    setting.setImage(Images.loadImage("/osRemoteUpdate/setting.png", SWTUtils.zoom(20), SWTUtils.zoom(20)));
    // Re-login button. A successful login replaces osDomainInfo, retitles the window and rebuilds
    // the comparison against the new domain. The existing localDomainInfo is reused, not re-read.
    setting.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        OSLoginPage loginPage = new OSLoginPage();
        DomainInfo domainInfo = loginPage.open();
        if (domainInfo == null) { // 取消登录时仍用原来的远程OS
          return;
        }
        osDomainInfo = domainInfo;
        shell.setText(String.format("远程部署-%s (%s【%s】)", osDomainInfo.getOsURL(),
            osDomainInfo.getDomainId(), osDomainInfo.getDomainName()));
        // Empty input clears the old domain's rows before the tree is rebuilt.
        solutionTree.setInput(new TreeNode[] {});
        compareTree.removeAll();
        buildSolutionLayerTree();
      }
    });

    // Right-aligned with the solution tree's right edge and pinned to the bottom of the window.
    this.syncButton = new Button(this.shell, SWT.NONE);
    this.syncButton.setText("同步");
    formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
    formData.right = new FormAttachment(this.solutionTree.getTree(), 0, SWT.RIGHT);
    formData.bottom = new FormAttachment(100, SWTUtils.zoom(-5));
    this.syncButton.setLayoutData(formData);

    // Sits between the toolbar and the sync button; updateProgressLabel writes to it from the
    // background thread.
    this.progressLabel = new Label(this.shell, SWT.NONE);
    formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
    formData.left = new FormAttachment(toolBar, SWTUtils.zoom(5), SWT.RIGHT);
    formData.right = new FormAttachment(this.syncButton, SWTUtils.zoom(-5), SWT.LEFT);
    formData.top = new FormAttachment(toolBar, SWTUtils.zoom(4), SWT.TOP);
    this.progressLabel.setLayoutData(formData);
    this.progressLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));

    // The button is disabled before the confirm dialog, so a second sync cannot start. It is
    // enabled again here on cancel, or by syncApp's UI callbacks when the worker thread ends.
    this.syncButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        syncButton.setEnabled(false);
        boolean confirm = MessageDialog.openConfirm(shell, "确认",
            String.format("是否要同步选中应用到%s的%s域?", osDomainInfo.getOsURL(), osDomainInfo.getDomainId()));
        if (confirm) {
          syncApp();
        } else {
          syncButton.setEnabled(true);
        }
      }
    });

    // The first login happens after the widgets exist; cancelling it closes the window before any
    // local data is read.
    OSLoginPage loginPage = new OSLoginPage();
    osDomainInfo = loginPage.open();
    if (osDomainInfo == null) {
      this.shell.close();
      return;
    }

    this.shell.setText(
        String.format("远程部署-%s (%s【%s】)", osDomainInfo.getOsURL(), osDomainInfo.getDomainId(), osDomainInfo.getDomainName()));

    // initLocalDomainInfo needs osDomainInfo for the domain id and name, so it must follow the
    // login. If it throws, no tree is built and the window opens empty after the error dialog.
    try {
      initLocalDomainInfo();
      buildSolutionLayerTree();
    } catch (Exception e) {
      log.error("", e);
      MessageDialog.openError(shell, "提示", "读取本机应用信息错误：" + e.getMessage());
    }

    showInScreenCenter(shell);
  }

  /**
   * Reads the checked rows on the UI thread, then syncs them one by one on a new thread so the
   * dialog stays responsive. The first exception marks that row Fail, shows its message and resets
   * the controls. The remaining rows are then skipped. If no row fails, including when none is
   * checked, a completion message is shown.
   */
  private void syncApp() {
    Object[] treeNodes = solutionTree.getCheckedElements();
    new Thread(() -> {
      boolean success = true;
      for (Object checkedElement : treeNodes) {
        // Any checked element that is not a TreeNode is skipped.
        if(!(checkedElement instanceof TreeNode)) {
          continue;
        }
        TreeNode treeNode = (TreeNode) checkedElement;
        try {
          doSyncApp(treeNode);
        } catch (Exception e) {
          success = false;
          // The failure handling runs in asyncExec because SWT widgets may only be touched on the
          // UI thread.
          Display.getDefault().asyncExec(() -> {
            treeNode.setStatus(TreeNode.Status.Fail);
            solutionTree.refresh(checkedElement);
            MessageDialog.openError(shell, "提示", e.getMessage());
            syncButton.setEnabled(true);
            progressLabel.setText("");
          });
          // Stops the loop, so the rows after the failing one are never attempted.
          break;
        }
      }
      if (success) {
        Display.getDefault().asyncExec(() -> {
          MessageDialog.openInformation(shell, "提示", "同步完成");
          syncButton.setEnabled(true);
          progressLabel.setText("");
        });
      }
    }).start();
  }
  
    // 同步单个应用
    private void doSyncApp(TreeNode treeNode) {
      File layerDir = new File(ProjectConstants.getBasePath(), "Project/Server/DravedorERP/WEB-INF/layers");
      // The status is set on the worker thread, while the row refresh that displays it is posted
      // to the UI thread.
      treeNode.setStatus(TreeNode.Status.Syncing);

      String solutionId = treeNode.getName();
      Display.getDefault().asyncExec(() -> {
        progressLabel.setText("正在同步应用：" + solutionId);
        solutionTree.refresh(treeNode);
      });

      List<File> files = new ArrayList<File>();

      // 应用层
      File solutionFile = new File(layerDir, "app/" + treeNode.getName() + ".app");
      if (!solutionFile.exists()) {
        solutionFile = new File(layerDir, "app/" + treeNode.getName() + ".gpk");
      }
      if (!solutionFile.exists()) {
        throw new RuntimeException("未能获得" + treeNode.getName() + "层文件");
      }
      // OS未安装应用，安装文件到OS
      if (StringUtils.isBlank(treeNode.getOSVersion())) {
        installSolutionOrPlugin(Arrays.asList(solutionFile));
      } else if (!treeNode.getOSVersion().equals(treeNode.getLocalVersion())) { // 版本不一致，直接覆盖
        files.add(solutionFile);
      }

      // 插件层
      List<File> installFiles = new ArrayList<File>(); // OS未安装应用，以安装包方式发送
      List<TreeNode> children = treeNode.getChildren();
      for (TreeNode child : children) {
        if (child.getLayerName().equals("plg")) { // 插件层
          File plgFile = new File(layerDir,
              "plg/" + solutionId + "/" + child.getName() + ".plugin");
          if (!plgFile.exists()) {
            throw new RuntimeException("未能获得插件" + child.getName() + "层文件");
          }
          // OS未安装应用，安装文件到OS
          if (StringUtils.isBlank(child.getOSVersion())) {
            installFiles.add(plgFile);
          } else if (!child.getOSVersion().equals(child.getLocalVersion())) { // 版本不一致，直接覆盖
            files.add(plgFile);
          }
        } else if (child.getLayerName().equals("ext")) { // 扩展层
          // The deployment mode comes from the extension manager, not from the tree node. If there
          // is no local extension, a remote-only extension is left untouched.
          SolutionExtensionDefinition extensionDefinition = ObjectContainer
              .getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(treeNode.getName());
          if (extensionDefinition == null) { // 本机无扩展，远程的扩展不同步
            continue;
          }
          // A source-mode extension is packed again on every sync under an incremented version. It
          // is always sent: it is installed if the OS has no extension, otherwise uploaded as an
          // update, even when the versions are equal.
          if (extensionDefinition.getDeploymentMode().equals(SolutionExtensionDeploymentMode.Source)) { // 扩展打包成ext
            updateProgressLabel("正在打包扩展：" + solutionId);
            // For example, extension version 1.0.09 is packed as 1.0.10.
            String packVersion = incrementVersion(extensionDefinition.getExtensionVersion());
            SolutionService solutionService = ObjectContainer.getInstance(SolutionService.class);
            solutionService.packSolutionExtension(solutionId, packVersion);
            File pack = null;
            try {
              PackExtLayer packExtLayer = new PackExtLayer(solutionId, packVersion);
              pack = packExtLayer.pack();
            } catch (Exception e) {
              log.error("", e);
              throw new RuntimeException("打包扩展层异常", e);
            }
            if (StringUtils.isBlank(child.getOSVersion())) {
              installFiles.add(pack);
            } else {
              files.add(pack);
            }
          } else { // 扩展本身为ext
            // A file-mode extension is read from ext/<solutionId>.app.ext and, like plugins, is
            // only sent when it is missing remotely or its version differs.
            File extFile = new File(layerDir, "ext/" + treeNode.getName() + ".app.ext");
            if (!extFile.exists()) {
              throw new RuntimeException("未能获得扩展" + treeNode.getName() + "层文件");
            }
            if (StringUtils.isBlank(child.getOSVersion())) {
              installFiles.add(extFile);
            } else if (!child.getOSVersion().equals(child.getLocalVersion())) { // 版本不一致，直接覆盖
              files.add(extFile);
            }
          }
        }
      }

      // 安装文件
      if (!installFiles.isEmpty()) {
        installSolutionOrPlugin(installFiles);
      }

      // 更新文件
      if (!files.isEmpty()) {
        updateProgressLabel("正在上传更新文件...");
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addTextBody("appId", solutionId);
        builder.addTextBody("domain", osDomainInfo.getDomainId());
        builder.addTextBody("uuid", "");

        for (File file : files) {
          builder.addBinaryBody("files", file, ContentType.APPLICATION_OCTET_STREAM, file.getName());
        }

        JSONObject uuid = uploadAppFiles(osDomainInfo.getOsURL() + "/manage/uploadUpdateFile",
            builder.build());

        String osURL = osDomainInfo.getOsURL();
        String uri = "ws:" + osURL.substring(osURL.indexOf("//")) + "/socket/appinstall?token=" + osDomainInfo.getToken();
        webSocketToOSUpdate(uri, uuid.toJSONString());
      }

      // 重新获取OS环境信息
      osDomainInfo.loadDomainInfo();
      treeNode.setStatus(TreeNode.Status.Finish);
      Display.getDefault().asyncExec(() -> {
        solutionTree.refresh(treeNode);
      });
  }
  
  /**
   * Posts the files as "files" parts to the install endpoint. It adds the domain id to the
   * returned result object and drops its imageByte entry. The resulting JSON goes over the
   * WebSocket, and the call blocks until the remote install ends or fails.
   */
  private void installSolutionOrPlugin(List<File> files) {
    log.info("上传安装文件");
    updateProgressLabel("正在上传文件");
    MultipartEntityBuilder builder = MultipartEntityBuilder.create();

    for (File file : files) {
      builder.addBinaryBody("files", file, ContentType.APPLICATION_OCTET_STREAM, file.getName());
    }

    JSONObject uuid = uploadAppFiles(osDomainInfo.getOsURL() + "/manage/uploadInstallFile",
        builder.build());

    String osURL = osDomainInfo.getOsURL();
    String uri = "ws:" + osURL.substring(osURL.indexOf("//")) + "/socket/appinstall?token=" + osDomainInfo.getToken();
    // The install upload sends no domain field, so the domain is added to the WebSocket request
    // instead.
    uuid.put("domain", osDomainInfo.getDomainId());
    uuid.remove("imageByte");
    webSocketToOSInstall(uri, uuid.toJSONString());
  }
  
  /**
   * 安装应用或插件
   * 
   * @param osURL
   * @param uuid
   */
  private void webSocketToOSInstall(String osURL, String uuid) {
    closeWebSocketClient();
    CountDownLatch latch = new CountDownLatch(1);
    // One-element array, because the anonymous callback cannot assign a captured local variable.
    final String[] result = new String[] {""};
    try {
      URI uri = new URI(osURL);
      client = new WebSocketToOSClient(uri, "installUploadApp@" + uuid, new WebSocketCallback() {
        @Override
        public void onMessage(String message) {
          System.out.println("Handling message: " + message);
          // The label shows the text from the first '@' on, including the '@'.
          String msg = message.substring(message.indexOf("@"));
          updateProgressLabel(msg);

          if (message.contains("@安装结束")) {
            closeWebSocketClient();
          } else if (message.contains("@Fail")) {
            closeWebSocketClient();
            // Keeps the text from "@Fail" onward. For example, "x@Fail:bad" becomes "@Fail:bad",
            // which is thrown once the latch opens.
            result[0] = message.substring(message.indexOf("@Fail"));
          }
        }

        @Override
        public void onClose() {
          latch.countDown();
        }
      });
      client.connect();

      // 阻塞当前线程，等待WebSocket完成
      try {
        latch.await(); // 等待直到计数器为零
      } catch (InterruptedException e) {
        // The interrupt flag is restored, and the failure check below still runs.
        Thread.currentThread().interrupt(); // 重新中断线程
        log.error("线程被中断", e);
      }
      if (StringUtils.isNotBlank(result[0])) {
        throw new RuntimeException(result[0]);
      }
    } catch (URISyntaxException e) {
      log.error("WebSocket推送异常", e);
    }
  }
  

  /**
   * Shared by both WebSocket methods, so only one connection is active at a time; each method
   * closes the previous one before connecting.
   */
  private WebSocketToOSClient client = null;

  /**
   * Closes the client only when one exists and its connection reports open, so repeated calls from
   * the callbacks and the sync methods do nothing extra.
   */
  private void closeWebSocketClient() {
    if (this.client != null && this.client.getConnection().isOpen()) {
      this.client.close();
    }
  }

  /**
   * 升级应用或插件
   * 
   * @param osURL
   * @param uuid
   */
  private void webSocketToOSUpdate(String osURL, String uuid) {
    closeWebSocketClient();
    CountDownLatch latch = new CountDownLatch(1); // 计数器初始值为1
    final String[] result = new String[] {""};
    try {
      URI uri = new URI(osURL);
      client = new WebSocketToOSClient(uri, "uploadUpgradeApp@" + uuid, new WebSocketCallback() {
        @Override
        public void onMessage(String message) {
          System.out.println("Handling message: " + message);
          updateProgressLabel(message);

          if (message.contains("@更新成功:更新成功")) {
            closeWebSocketClient();
          } else if (message.contains("@fail")) {
            closeWebSocketClient();
            result[0] = message;
          }
        }

        @Override
        public void onClose() {
          latch.countDown(); // 减少计数器
        }
      });
      client.connect();

      // 阻塞当前线程，等待WebSocket完成
      try {
        latch.await(); // 等待直到计数器为零
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt(); // 重新中断线程
        log.error("线程被中断", e);
      }
      if (StringUtils.isNotBlank(result[0])) {
        throw new RuntimeException(result[0]);
      }
    } catch (URISyntaxException e) {
      log.error("WebSocket推送异常", e);
    }
  }

  /**
   * Can be called from any thread; the label change is queued onto the UI thread.
   */
  private void updateProgressLabel(String msg) {
    Display.getDefault().asyncExec(() -> {
      progressLabel.setText(msg);
    });
  }

  /**
   * POSTs the entity with the OS token header and returns the response's "result" object. A
   * non-200 status, a nonzero "code" (reported with "errmsg") or a non-empty "fail" array throws.
   * The "fail" entries are joined as "fileName:info" lines. IO errors are wrapped; the client and
   * response are closed by try-with-resources.
   */
  private JSONObject uploadAppFiles(String url, HttpEntity httpEntity) {
    try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
      // 创建HTTP POST请求
      HttpPost httpPost = new HttpPost(url);

      // Only the connect timeout is set here; no socket read timeout is configured.
      RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000).build(); // 连接超时5秒

      httpPost.setConfig(requestConfig);
      httpPost.addHeader("token", osDomainInfo.getToken());
      httpPost.setEntity(httpEntity);
      // 执行HTTP POST请求
      try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
          // 请求成功，处理响应内容
          HttpEntity responseEntity = response.getEntity();
          JSONObject responseResult = JSONObject.parseObject(EntityUtils.toString(responseEntity, "utf-8"));
          if (responseResult.getIntValue("code") != 0) {
            throw new RuntimeException("文件上传异常：" + responseResult.getString("errmsg"));
          }
          JSONObject result = responseResult.getJSONObject("result");
          JSONArray fail = result.getJSONArray("fail");
          if (!fail.isEmpty()) {
            StringBuilder msg = new StringBuilder();
            for (int i = 0; i < fail.size(); i++) {
              JSONObject detail = fail.getJSONObject(i);
              msg.append(detail.getString("fileName") + ":");
              msg.append(detail.getString("info") + System.lineSeparator());
            }
            throw new RuntimeException(msg.toString());
          }
          return result;
        } else {
          // 请求失败
          throw new RuntimeException("网络请求错误, http code=" + response.getStatusLine().getStatusCode());
        }
      }
    } catch (IOException e) {
      throw new RuntimeException("文件上传异常", e);
    }
  }

  /**
   * 版本号递增，仅支持M.m.NN X.N.NN
   */
  public static String incrementVersion(String version) {
    // 验证输入的版本号格式是否正确
    if (!version.matches("^\\d\\.\\d{1}\\.\\d{1,2}$")) {
      // Anything outside one-digit major, one-digit minor and one- or two-digit patch, such as
      // 10.0.1 or 1.0, yields 1.0.1.
      return "1.0.1";
    }

    // 分割版本号为三个部分
    String[] parts = version.split("\\.");

    // 对最右边的部分进行递增
    int patch = Integer.parseInt(parts[2]) + 1;

    // 检查是否需要进位到前面的部分
    if (patch >= 100) {
      // The patch carries into the minor at 100: 1.2.99 becomes 1.3.00.
      patch = 0;
      int minor = Integer.parseInt(parts[1]) + 1;

      // 检查是否需要进位到最前面的部分
      if (minor >= 10) {
        minor = 0;
        int major = Integer.parseInt(parts[0]) + 1;
        // The minor carries into the major at 10: 1.9.99 becomes 2.0.00.
        return String.format("%d.%d.%02d", major, minor, patch);
      } else {
        return String.format("%s.%d.%02d", parts[0], minor, patch);
      }
    } else {
      // The usual case keeps the first two parts and pads the patch to two digits: 1.0.5 becomes
      // 1.0.06.
      return String.format("%s.%s.%02d", parts[0], parts[1], patch);
    }
  }

  /**
   * 初始化本地环境信息
   */
  private void initLocalDomainInfo() {
    // The domain id and name come from the remote side, so both DomainInfo objects describe the
    // same domain. The sys, obj, iny and ent layer versions are read in that order. The method
    // returns at the first missing layer, leaving no solutions and therefore an empty tree.
    localDomainInfo = new DomainInfo();
    localDomainInfo.setDomainId(osDomainInfo.getDomainId());
    localDomainInfo.setDomainName(osDomainInfo.getDomainName());
    LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("sys");
    if (layerDefination == null) {
      return;
    }
    localDomainInfo.setSysVersion(layerDefination.getLayerVersion());
    layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("obj");
    if (layerDefination == null) {
      return;
    }
    localDomainInfo.setObjVersion(layerDefination.getLayerVersion());
    layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("iny");
    if (layerDefination == null) {
      return;
    }
    localDomainInfo.setInyVersion(layerDefination.getLayerVersion());
    layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("ent");
    if (layerDefination == null) {
      return;
    }
    localDomainInfo.setEntVersion(layerDefination.getLayerVersion());

    // After the base layers, each solution is recorded with all its plugins and, when present, its
    // extension version and mode.
    SolutionDefinitionManager solutionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
    SolutionPluginDefinitionManager pluginManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
    SolutionExtensionDefinitionManager extensionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);

    List<SolutionDefinition> solutionDefinitions = solutionManager.getSolutions();
    for (SolutionDefinition solutionDefinition : solutionDefinitions) {
      SolutionInfo info = new SolutionInfo();
      info.setAppId(solutionDefinition.getSolutionName());
      info.setAppName(solutionDefinition.getSolutionLabel());
      info.setVersion(solutionDefinition.getSolutionVersion());
      info.setSolutionDeploymentMode(solutionDefinition.getDeploymentMode());

      // 获取插件信息
      List<SolutionPluginDefinition> solutionPlugins = pluginManager.getSolutionPlugins(solutionDefinition.getSolutionName());
      for (SolutionPluginDefinition solutionPlugin : solutionPlugins) {
        PluginInfo pluginInfo = new PluginInfo();
        pluginInfo.setPluginId(solutionPlugin.getName());
        pluginInfo.setPluginName(solutionPlugin.getLabel());
        pluginInfo.setVersion(solutionPlugin.getVersion());
        pluginInfo.setSolutionPluginDeploymentMode(solutionPlugin.getDeploymentMode());
        info.addPlugin(pluginInfo);
      }

      // 扩展信息
      SolutionExtensionDefinition extInfo = extensionManager.getSolutionExtension(solutionDefinition.getSolutionName());
      // Without an extension the version stays unset, and buildSolutionLayerTree treats a blank
      // version as no extension.
      if (extInfo != null) {
        info.setExtVersion(extInfo.getExtensionVersion());
        info.setSolutionExtensionDeploymentMode(extInfo.getDeploymentMode());
      }

      localDomainInfo.addSolution(info);
    }
  }

  /**
   * 比较两个应用环境的差异
   */
  private void buildSolutionLayerTree() {
    // 解析数据
    List<SolutionInfo> localApps = localDomainInfo.getSolutions();
    List<SolutionInfo> osApps = osDomainInfo.getSolutions();

    List<TreeNode> treeNodes = new ArrayList<TreeNode>();

    // 以本机的应用为基型
    for (SolutionInfo solutionInfo : localApps) {
      // 标注信息
      StringBuilder remark = new StringBuilder();
      TreeNode treeNode = new TreeNode("app", solutionInfo.getAppId());
      treeNode.setLocalVersion(solutionInfo.getVersion());
      treeNode.setLabel(solutionInfo.getAppName());

      // The first remote solution with the same app id supplies the OS version; if none matches,
      // the OS version stays unset and doSyncApp installs the solution.
      Optional<SolutionInfo> optional = osApps.stream().filter(a -> a.getAppId().equals(solutionInfo.getAppId())).findFirst();
      SolutionInfo osSolutionInfo = null;
      if (optional.isPresent()) {
        osSolutionInfo = optional.get();
        treeNode.setOSVersion(optional.get().getVersion());
      }

      // 应用源码部署不能更新
      if (solutionInfo.getSolutionDeploymentMode() == SolutionDeploymentMode.Source) {
        treeNode.setStatus(TreeNode.Status.Forbidden);
        remark.append("应用为源码部署;");
      }

      // 插件比较
      List<PluginInfo> plugins = solutionInfo.getPlugins();
      boolean sourcePlg = false;
      for (PluginInfo plugin : plugins) {
        if (plugin.getSolutionPluginDeploymentMode() == SolutionPluginDeploymentMode.Source) {
          treeNode.setStatus(TreeNode.Status.Forbidden);
          sourcePlg = true;
        }

        // 创建本地插件TreeNode
        TreeNode child = new TreeNode("plg", plugin.getPluginId());
        // 设置节点的本地环境版本
        child.setLocalVersion(plugin.getVersion());

        // 查找远程插件
        if (osSolutionInfo != null) {
          // Plugins are only looked up inside the matched remote solution; remote-only plugins get
          // no row.
          Optional<PluginInfo> osPlugin = osSolutionInfo.getPlugins().stream().filter(a -> a.getPluginId().equals(plugin.getPluginId())).findFirst();
          if (osPlugin.isPresent()) {
            // 设置节点的远程环境版本
            child.setOSVersion(osPlugin.get().getVersion());
          }
        }

        treeNode.addChild(child);
      }
      if (sourcePlg) {
        remark.append("存在源码部署的插件;");
      }

      // 扩展比较，本地或远端存在扩展时都加入
      if (StringUtils.isNotBlank(solutionInfo.getExtVersion())
          || osSolutionInfo != null && StringUtils.isNotBlank(osSolutionInfo.getExtVersion())) {
        // 本地扩展
        TreeNode child = new TreeNode("ext", "应用扩展");
        child.setLocalVersion(solutionInfo.getExtVersion());
        // 远程扩展
        if (osSolutionInfo != null) {
          child.setOSVersion(osSolutionInfo.getExtVersion());
        }
        // 存在源码扩展
        if (solutionInfo.getSolutionExtensionDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
          remark.append("存在源码扩展;");
        }
        treeNode.addChild(child);
      }
      treeNode.setRemark(remark.toString());
      treeNodes.add(treeNode);
    }
    // Replaces the tree's whole input with the rows built here.
    solutionTree.setInput(treeNodes.toArray(new TreeNode[] {}));
  }

}
