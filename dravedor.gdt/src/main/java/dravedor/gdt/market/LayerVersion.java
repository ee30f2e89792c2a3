/*
 * Shows a modal table of versions for one layer and lets a double-click hand the chosen version
 * back to a StringEditor. open builds and centers the shell and calls createContent, then runs the
 * event loop until the shell is disposed. createContent must run after the shell exists, and it
 * calls createTable before addVersions fills rows. The rows come from a cookie-authenticated HTTP
 * GET whose JSON reply holds a version array under a key chosen by the layer name. Each row keeps
 * its download url as item data, which the double-click listener copies into the editor along with
 * the displayed version.
 */
package dravedor.gdt.market;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;

import java.io.IOException;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class LayerVersion {
	private Shell shell;

	private Table table;
	private String domainId;
	private String domain;
	private StringEditor layerVersionEditor;
	private String layerName;

	/**
	 * With this constructor layerName stays null, so createContent shows an empty table and sends
	 * no request.
	 */
	public LayerVersion() {

	}

	/**
	 * layerVersionEditor may be null, in which case a double-click only closes the dialog.
	 */
	public LayerVersion(final StringEditor layerVersionEditor,String domain, String domainId, String layerName) {
		this.layerVersionEditor = layerVersionEditor;
		this.domainId = domainId;
		this.domain = domain;
		this.layerName = layerName;
	}

	public void open() {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.CLOSE
				| SWT.APPLICATION_MODAL);
		shell.setText(getTitle());
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(630), SWTUtils.zoom(475));
		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		// Centers on the primary monitor; a 1920-wide monitor at x 0 and a 630-wide shell give x =
		// 645.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);
		shell.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		createContent();
		shell.open();
		shell.layout();
		// Blocks the caller until the shell is disposed, either by the close button or by a
		// double-click.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/** 窗口标题 */
	protected String getTitle() {
		return "层版本";
	}

	protected void createContent() {
		createTable();
		String cookies = MarketUtil.getCookie();
		String resultKey = null;
		// Only "obj" and "iny" are accepted; any other name leaves the table empty with no
		// double-click listener.
		if("obj".equals(this.layerName)){
			resultKey = "objdata";
		}else if("iny".equals(this.layerName)){
			resultKey = "inydata";
		}else{
			return ;
		}
		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
			String baseUrl = MarketUtil.baseUrl;
		    HttpGet httpGet = new HttpGet(String.format("%s/doMain/doMainVersions?doMain=%s&doMainId=%s&isTrial=false&trailCode=%s", baseUrl,domain,domainId,MarketUtil.getExperienceCode()));
		    httpGet.addHeader("Cookie", cookies);
		    try (CloseableHttpResponse response = httpclient.execute(httpGet)) {
		        // A non-200 status or a non-zero errcode leaves the table empty but still attaches
		        // the listener.
		        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
		        	HttpEntity entity = response.getEntity();
		        	JSONObject retJson = JSONObject.parseObject(EntityUtils.toString(entity, "utf-8"));
		        	int errcode = retJson.getIntValue("errcode");
		        	if(errcode == 0){
		        		JSONArray versions = retJson.getJSONObject("content").getJSONArray(resultKey);
		        		// If the array is absent, the method returns before the listener is
		        		// attached, so double-clicks do nothing.
		        		if(versions == null)
		        			return ;
		        		addVersions(versions);
		        	}
		        }
		    }
		} catch (IOException e) {
			// The wrapped exception propagates out of open before the shell is shown.
			throw new RuntimeException("查询版本列表时发生错误", e);
		}
		table.addListener(SWT.MouseDoubleClick, new Listener() {
			@Override
			public void handleEvent(Event event) {
				TableItem[] items = table.getSelection();
				if (items.length <= 0) {
					return;
				}
				// Without SWT.MULTI the table is single-select, so the first selected item is the
				// only one.
				TableItem item = items[0];
				if(layerVersionEditor != null){
					// Column 0 holds showVersion, or version when that is blank, and the item data
					// holds the url.
					layerVersionEditor.setValue(item.getText(0));
					layerVersionEditor.setData(item.getData());
				}
				shell.close();
			}
		});
	}

	/** 版本列表：版本号、更新日期、版本介绍 */
	protected void createTable() {
		table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		FormData data = new FormData();
		data.left = new FormAttachment(0, 5);
		data.right = new FormAttachment(100, -5);
		data.top = new FormAttachment(0, 5);
		data.bottom = new FormAttachment(99, -5);
		table.setLayoutData(data);
		// The font is created per table and released by the dispose listener below.
		Font font = new Font(Display.getCurrent(), "微软雅黑", 10, SWT.NORMAL);
		table.setFont(font);
		table.addDisposeListener(e -> font.dispose());
		TableColumn tColumnValue = new TableColumn(table, SWT.NONE);
		tColumnValue.setText("版本号");
		tColumnValue.setWidth(120);
		TableColumn tColumnType = new TableColumn(table, SWT.NONE);
		tColumnType.setText("更新日期");
		tColumnType.setWidth(200);
		TableColumn tColumnDesc = new TableColumn(table, SWT.NONE);
		tColumnDesc.setText("版本介绍");
		tColumnDesc.setWidth(440);
	}

	/** 每个版本一行，行数据为版本的下载地址 */
	protected void addVersions(JSONArray versions) {
		for(int i=0; i < versions.size(); i++){
			// Each element is parsed again from its string form into a JSONObject.
			JSONObject versionInfo = JSON.parseObject(versions.getString(i));
			String showVersion = versionInfo.getString("showVersion");
			String version = versionInfo.getString("version");
			if(StringUtils.isBlank(showVersion))
				showVersion = version;
			String uploadDate = versionInfo.getString("date");
			JSONArray lines = versionInfo.getJSONArray("versionLine");
			// Each versionLine entry's content becomes one line of the description; entries "a"
			// and "b" give "a\nb".
			String versionSummary = lines.stream().map(l -> ((JSONObject) l).getString("content"))
					.collect(Collectors.joining("\n"));
			String url = versionInfo.getString("url");
			TableItem itemRoot = new TableItem(table, SWT.NONE);
			itemRoot.setText(new String[]{showVersion, uploadDate, versionSummary});
			itemRoot.setData(url);
		}
	}
}
