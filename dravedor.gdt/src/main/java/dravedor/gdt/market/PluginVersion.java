/*
 * Reuses the LayerVersion window and table for one market plugin. createContent builds the table,
 * then sends a GET for the plugin's versions with the market cookie and passes the content array
 * to addVersions. A non-200 status or a nonzero errcode leaves the table empty without an error;
 * only I/O failures are raised.
 */
package dravedor.gdt.market;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/** 应用商店中插件的版本列表：窗口与表格同层版本列表 */
public class PluginVersion extends LayerVersion {

	private String appPluginId;

	public PluginVersion(String appPluginId) {
		this.appPluginId = appPluginId;
	}

	@Override
	protected String getTitle() {
		return "插件版本";
	}

	@Override
	protected void createContent() {
		// The table is created before the request so it exists even when the request adds no rows.
		createTable();
		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
			HttpGet httpGet = new HttpGet(String.format("%s/appuser/pluginVersions?appPluginId=%s", MarketUtil.baseUrl, appPluginId));
			httpGet.addHeader("Cookie", MarketUtil.getCookie());
			try (CloseableHttpResponse response = httpclient.execute(httpGet)) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					JSONObject retJson = JSONObject.parseObject(EntityUtils.toString(response.getEntity(), "utf-8"));
					if (retJson.getIntValue("errcode") == 0) {
						addVersions(retJson.getJSONArray("content"));
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("查询插件版本列表时发生错误", e);
		}
	}
}
