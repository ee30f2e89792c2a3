package dravedor.gdt.market;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.gdt.util.SWTUtils;

import java.io.IOException;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/** 应用商店中插件的版本列表 */
public class PluginVersion {
	private Shell shell;

	private Table table;
	private String appPluginId;

	public PluginVersion(String appPluginId) {
		this.appPluginId = appPluginId;
	}

	public void open() {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.CLOSE
				| SWT.APPLICATION_MODAL);
		shell.setText("插件版本");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(630), SWTUtils.zoom(475));
		Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);
		shell.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		createContent();
		shell.open();
		shell.layout();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	private void createContent() {
		table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		FormData data = new FormData();
		data.left = new FormAttachment(0, 5);
		data.right = new FormAttachment(100, -5);
		data.top = new FormAttachment(0, 5);
		data.bottom = new FormAttachment(99, -5);
		table.setLayoutData(data);
		Font font = new Font(Display.getCurrent(), "微软雅黑", 10, SWT.NORMAL);
		table.setFont(font);
		TableColumn tColumnValue = new TableColumn(table, SWT.NONE);
		tColumnValue.setText("版本号");
		tColumnValue.setWidth(120);
		TableColumn tColumnType = new TableColumn(table, SWT.NONE);
		tColumnType.setText("更新日期");
		tColumnType.setWidth(200);
		TableColumn tColumnDesc = new TableColumn(table, SWT.NONE);
		tColumnDesc.setText("版本介绍");
		tColumnDesc.setWidth(440);
		String cookies = MarketUtil.getCookie();
		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
			HttpGet httpGet = new HttpGet(String.format("%s/appuser/pluginVersions?appPluginId=%s", MarketUtil.baseUrl, appPluginId));
			httpGet.addHeader("Cookie", cookies);
			try (CloseableHttpResponse response = httpclient.execute(httpGet)) {
				if(response.getStatusLine().getStatusCode() == 200){
					HttpEntity entity = response.getEntity();
					JSONObject retJson = JSONObject.parseObject(EntityUtils.toString(entity, "utf-8"));
					if(retJson.getIntValue("errcode") == 0){
						JSONArray data1 = retJson.getJSONArray("content");
						for(int i=0; i < data1.size(); i++){
							JSONObject versionInfo = JSON.parseObject(data1.getString(i));
							String showVersion = versionInfo.getString("showVersion");
							if(StringUtils.isBlank(showVersion))
								showVersion = versionInfo.getString("version");
							String uploadDate = versionInfo.getString("date");
							JSONArray lines = versionInfo.getJSONArray("versionLine");
							String versionSummary = lines.stream().map(l -> ((JSONObject) l).getString("content"))
									.collect(Collectors.joining("\n"));
							TableItem itemRoot = new TableItem(table, 0);
							itemRoot.setText(new String[]{showVersion, uploadDate, versionSummary});
							itemRoot.setData(versionInfo.getString("url"));
						}
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("查询插件版本列表时发生错误", e);
		}
	}
}
