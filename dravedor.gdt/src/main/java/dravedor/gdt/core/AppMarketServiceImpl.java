/*
 * Uploads packaged base layers and plugins to the app market as multipart POST requests. Each
 * upload first calls MarketUtil.getCookie, looks up the market id of the layer or plugin, and
 * fails when that id is blank. It then sends the id, version, description, flags and file through
 * upload. upload also fails on a non-200 status or a nonzero errcode in the JSON reply.
 */
package dravedor.gdt.core;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.gdt.market.MarketUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 应用商店服务：上传底座层、插件的版本包
 */
public class AppMarketServiceImpl {

	/**
	 * Free-text fields are marked text/plain with UTF-8 so that non-ASCII descriptions and
	 * versions keep their encoding. Id and flag fields use the builder's default type.
	 */
	private static final ContentType TEXT = ContentType.create("text/plain", "UTF-8");

	/**
	 * 上传底座层(obj、iny)的版本包, 版本号取打包后的层定义
	 */
	public void uploadPedestal(String layerName, File packFile, String description, Boolean trial) {
		MarketUtil.getCookie(); // 先校验账号
		// The version sent is read from the current layer definition, so that definition must
		// already hold the newly packed version.
		LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName);
		String doMainId = MarketUtil.getLayerDomainId(layerName, layerDefination.getLayerNamespace());
		if (StringUtils.isBlank(doMainId)) {
			throw new RuntimeException("在商店未能找到匹配的底座" + layerDefination.getLayerNamespace());
		}
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.addTextBody("doMainId", doMainId);
		builder.addTextBody("version", layerDefination.getLayerVersion(), TEXT);
		builder.addTextBody("description", description, TEXT);
		// A null trial is sent as the text "null".
		builder.addTextBody("isTrial", String.valueOf(trial));
		builder.addBinaryBody("file", packFile, ContentType.APPLICATION_OCTET_STREAM, packFile.getName());
		upload(String.format("%s/doMain/uploadDoMainVersion", MarketUtil.baseUrl), builder);
	}

	/**
	 * 上传插件的版本包(BakProject/插件名.plugin), 版本号取打包后的插件定义
	 */
	public void uploadSolutionPlugin(File pluginFile, String description, boolean forceUpdate, Boolean trial) {
		MarketUtil.getCookie(); // 先校验账号
		// For example, crm_report.plugin gives crm_report. A name without that suffix is used
		// unchanged.
		String pluginName = StringUtils.removeEnd(pluginFile.getName(), ".plugin");
		SolutionPluginDefinition plugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(pluginName);
		String appPluginId = MarketUtil.getAppPluginId(plugin.getSolutionName(), plugin.getName());
		if (StringUtils.isBlank(appPluginId)) {
			throw new RuntimeException("未在商店找到匹配的插件" + pluginName);
		}
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.addTextBody("appPluginId", appPluginId);
		builder.addTextBody("version", plugin.getVersion(), TEXT);
		builder.addTextBody("description", description, TEXT);
		builder.addTextBody("forceUpdate", String.valueOf(forceUpdate));
		builder.addTextBody("isTrial", String.valueOf(trial));
		builder.addBinaryBody("file", pluginFile, ContentType.APPLICATION_OCTET_STREAM, pluginFile.getName());
		upload(String.format("%s/appuser/uploadPluginVersion", MarketUtil.baseUrl), builder);
	}

	private void upload(String url, MultipartEntityBuilder builder) {
		// A fresh client is created for each upload and closed with the try block. The cookie is
		// fetched again for the request header.
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpPost httpPost = new HttpPost(url);
			httpPost.addHeader("Cookie", MarketUtil.getCookie());
			httpPost.setEntity(builder.build());
			try (CloseableHttpResponse res = httpClient.execute(httpPost)) {
				if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new RuntimeException("应用市场网络请求错误, http code=" + res.getStatusLine().getStatusCode());
				}
				JSONObject resJson = JSONObject.parseObject(EntityUtils.toString(res.getEntity(), "utf-8"));
				// fastjson's getIntValue returns 0 for a missing errcode, so a reply without it
				// counts as success.
				if (resJson.getIntValue("errcode") != 0) {
					throw new RuntimeException(resJson.getString("errmsg"));
				}
			}
		} catch (IOException e) {
			// Only IOException is wrapped; the RuntimeExceptions thrown above pass through
			// unchanged.
			throw new RuntimeException("上传版本包时发生错误", e);
		}
	}
}
