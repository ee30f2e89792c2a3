/*
 * Talks to a remote app-market web service for the IDE plugin, using credentials kept as a JSON
 * string under the Eclipse preference key "g3.market". getCookie logs in with those credentials
 * once and caches the session cookie in a static field, and every request method sends that
 * cookie. Each request opens its own client, requires HTTP 200, parses the body as JSON and treats
 * errcode 0 as success before reading "content". getLayerDomainId builds on loadDomainInfo by
 * searching the filtered domain list.
 */
package dravedor.gdt.market;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jdt.internal.ui.JavaPlugin;

@SuppressWarnings("restriction")
public class MarketUtil {

	/**
	 * Request paths are appended to this base, and because the field is public and mutable,
	 * changing it redirects every later call.
	 */
	public static String baseUrl = "https://www.appmarket.example:55008/web";
	/**
	 * Session cookie shared by all requests; while it is null or blank, the next getCookie call
	 * logs in again, and nothing in this class clears it.
	 */
	public static String cookie = null;

	/**
	 * Returns true only when a username is set and a non-blank cookie can be obtained, which may
	 * trigger a network login; any exception from that login becomes false.
	 */
	public static boolean isAvailable(){
		if (StringUtils.isBlank(MarketUtil.getUserAccount())) {
			return false;
		}
		try {
			if (StringUtils.isNotBlank(MarketUtil.getCookie())){
				return true;
			}
			else{
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Posts the given JSON as the body and returns the "content" string when errcode is 0, or null
	 * otherwise; a non-200 status and every other failure surface as a wrapped RuntimeException.
	 */
	public static String fetchBetaVersion(JSONObject json) {
		try (CloseableHttpClient httpClient = HttpClients.createDefault()){
			HttpPost httpPost = new HttpPost(String.format("%s//appuser/fetchBetaVersion", MarketUtil.baseUrl));
			httpPost.addHeader("Cookie", MarketUtil.getCookie());
			httpPost.setHeader("Content-type", "application/json");
			httpPost.setEntity(new StringEntity(json.toJSONString(), "UTF-8"));
			try (CloseableHttpResponse res = httpClient.execute(httpPost)) {
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = res.getEntity();
					JSONObject resJson = JSONObject.parseObject(EntityUtils.toString(entity, "utf-8"));
					if (resJson.getIntValue("errcode") == 0){
						return resJson.getString("content");
					}
					else{
						return null;
					}
				} else {
					throw new RuntimeException("应用市场网络请求错误, http code=" + res.getStatusLine().getStatusCode());
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("获取Beta版本号时出现异常", e);
		}
	}

	/**
	 * Unknown layer names return an empty array without any request; on errcode 0 the result holds
	 * only the "content" entries of the mapped type, so "iny" keeps entries whose domainType is 2,
	 * and a non-zero errcode gives null.
	 */
	public static JSONArray loadDomainInfo(String layerName) {
		// "obj" maps to domain type 0, "iny" to domain type 2
		int layerType = 0;
		if (layerName.equals("obj")) {
			layerType = 0;
		} else if (layerName.equals("iny")) {
			layerType = 2;
		} else {
			return new JSONArray();
		}
		try (CloseableHttpClient httpClient = HttpClients.createDefault()){
			HttpGet httpGet = new HttpGet(String.format("%s/doMain/my/doMain", MarketUtil.baseUrl));
			httpGet.addHeader("Cookie", MarketUtil.getCookie());
			try (CloseableHttpResponse res = httpClient.execute(httpGet)) {
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = res.getEntity();
					JSONObject resJson = JSONObject.parseObject(EntityUtils.toString(entity, "utf-8"));
					if (resJson.getIntValue("errcode") == 0){
						JSONArray layerList = resJson.getJSONArray("content");
						// Copied into a local that is never reassigned because layerType is
						// reassigned above and so cannot be captured by the lambda.
						int type = layerType;
						return layerList.stream().filter(l -> {
							if (type == ((JSONObject)l).getInteger("domainType")) {
								return true;
							}
							return false;
						}).collect(Collectors.toCollection(JSONArray::new));
					}
					else{
						return null;
					}
				} else {
					throw new RuntimeException("应用市场网络请求错误, http code=" + res.getStatusLine().getStatusCode());
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("查询层类型时发生错误", e);
		}
	}

	/**
	 * Yields an empty string both when the preference is blank and when the JSON has no
	 * experienceCode, so callers never get null.
	 */
	public static String getExperienceCode() {
		String experienceCode = "";
		String marketData = JavaPlugin.getDefault().getPreferenceStore().getString("g3.market");
		if (StringUtils.isNotBlank(marketData)) {
			JSONObject marketDataJson = JSONObject.parseObject(marketData);
			experienceCode = marketDataJson.getString("experienceCode");
		}
		if (experienceCode == null){
			experienceCode = "";
		}
		return experienceCode;
	}

	/**
	 * Returns an empty string when the preference is blank; otherwise it returns whatever fastjson
	 * gives for "username", which isAvailable checks with isBlank.
	 */
	public static String getUserAccount() {
		String marketData = JavaPlugin.getDefault().getPreferenceStore().getString("g3.market");
		String username = "";
		if (StringUtils.isNotBlank(marketData)) {
			JSONObject marketDataJson = JSONObject.parseObject(marketData);
			username = marketDataJson.getString("username");
		}
		return username;
	}

	public static String getPassword() {
		String marketData = JavaPlugin.getDefault().getPreferenceStore().getString("g3.market");
		String password = "";
		if (StringUtils.isNotBlank(marketData)) {
			JSONObject marketDataJson = JSONObject.parseObject(marketData);
			password = marketDataJson.getString("password");
		}
		return password;
	}

	/**
	 * Lazy login: a cached non-blank cookie is returned directly; otherwise the stored username
	 * and password are posted as form fields, and on errcode 0 the cookie is cached and returned.
	 */
	public static String getCookie() {
		if (StringUtils.isNotBlank(MarketUtil.cookie)) {
			return MarketUtil.cookie;
		}
		String username = getUserAccount();
		String password = getPassword();
		try (CloseableHttpClient httpClient = HttpClients.createDefault()){
			HttpPost httpPost = new HttpPost(MarketUtil.baseUrl + "/account/login");
			// Only the connection phase is limited to five seconds; no socket or request timeout
			// is set here.
			RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000).build();
			httpPost.setConfig(requestConfig);
			try {
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("userAccount", username));
				nvps.add(new BasicNameValuePair("password", password));
				httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
			} catch (UnsupportedEncodingException e) {
			}
			try (CloseableHttpResponse res = httpClient.execute(httpPost)) {
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = res.getEntity();
					JSONObject resJson = JSONObject.parseObject(EntityUtils.toString(entity, "utf-8"));
					if (resJson.getIntValue("errcode") == 0){
						// Only the first Set-Cookie header is kept, and its whole value is sent
						// back verbatim in later Cookie headers.
						Header header = res.getFirstHeader("Set-Cookie");
						MarketUtil.cookie = header.getValue();
					}
					else{
						// A non-zero errcode means the credentials were rejected, and the server's
						// errmsg is included in the exception.
						throw new RuntimeException("账号校验错误：" + resJson.getString("errmsg"));
					}
				} else {
					throw new RuntimeException("应用市场网络请求错误, http code=" + res.getStatusLine().getStatusCode());
				}
			} catch (IOException e) {
				throw new RuntimeException("应用市场登录校验错误", e);
			}

		} catch (IOException e) {
			throw new RuntimeException("应用市场登录校验错误", e);
		}

		return MarketUtil.cookie;
	}

	/**
	 * Asks for active plugins matching appId, then scans "content" for the entry whose AppId
	 * equals appId and whose PluginNameSpace equals pluginId, returning its AppPluginId; no match
	 * or a non-zero errcode gives null.
	 */
	public static String getAppPluginId(String appId, String pluginId) {
		try (CloseableHttpClient httpClient = HttpClients.createDefault()){
			// Encoding keeps spaces and reserved characters in the id from breaking the query
			// string.
			String encodedAppId = appId == null ? null : URLEncoder.encode(appId, "UTF-8");
			HttpGet httpGet = new HttpGet(String.format("%s/appuser/PluginlistNew?isActive=true&aboutMe=false&info=%s&", MarketUtil.baseUrl, encodedAppId));
			httpGet.addHeader("Cookie", MarketUtil.getCookie());
			try (CloseableHttpResponse res = httpClient.execute(httpGet)) {
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = res.getEntity();
					JSONObject resJson = JSONObject.parseObject(EntityUtils.toString(entity, "utf-8"));
					if (resJson.getIntValue("errcode") == 0){
						JSONArray content = resJson.getJSONArray("content");
						for (int i = 0; i < content.size(); i++) {
							JSONObject app = content.getJSONObject(i);
							String solutionId = app.getString("AppId");
							if (solutionId.equals(appId)){
								String pluginNameSpace = app.getString("PluginNameSpace");
								if (pluginNameSpace.equals(pluginId)){
									return app.getString("AppPluginId");
								}
							}
						}
					}
					return null;
				} else {
					throw new RuntimeException("应用市场网络请求错误, http code=" + res.getStatusLine().getStatusCode());
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("查询插件列表时发生错误", e);
		}
	}

	/**
	 * Returns the id of the first domain of the mapped type whose domainNamespace equals
	 * solutionProjectName; an unknown layer name yields an empty list and so null.
	 */
	public static String getLayerDomainId(String layerName, String solutionProjectName) {
		JSONArray layerList = loadDomainInfo(layerName);
		// Null from loadDomainInfo means the server returned a non-zero errcode, as distinct from
		// an empty list.
		if (layerList == null){
			return null;
		}
		for (int i = 0; i < layerList.size(); i++) {
			JSONObject layer = layerList.getJSONObject(i);
			String domainNamespace = layer.getString("domainNamespace");
			if (solutionProjectName.equals(domainNamespace)){
				return layer.getString("id");
			}
		}
		return null;
	}

}
