/*
 * Holds one domain's name, version strings and its solutions with their plugins, and fills them
 * from a remote service. Set osURL, token and domainId before calling loadDomainInfo. It sends two
 * POST requests over one HTTP client: the first fetches the domain list and copies the entry whose
 * pathName equals domainId, and the second posts domainId and turns each returned app and its
 * plugins into SolutionInfo and PluginInfo objects. HTTP errors, non-zero service codes and I/O
 * failures all surface as RuntimeException.
 */
package dravedor.gdt.actions.os.pojo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 域信息对象
 */
public class DomainInfo {

    private String osURL;

    private String domainId;

    private String domainName;

    private String sysVersion;

    private String objVersion;

    private String inyVersion;

    private String entVersion;

    /**
     * Starts as an empty list so addSolution works before any load; loadDomainInfo replaces it
     * with a new list rather than clearing it.
     */
    private List<SolutionInfo> solutions = new ArrayList<>();

    private String token;

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getSysVersion() {
        return sysVersion;
    }

    public void setSysVersion(String sysVersion) {
        this.sysVersion = sysVersion;
    }

    public String getObjVersion() {
        return objVersion;
    }

    public void setObjVersion(String objVersion) {
        this.objVersion = objVersion;
    }

    public String getInyVersion() {
        return inyVersion;
    }

    public void setInyVersion(String inyVersion) {
        this.inyVersion = inyVersion;
    }

    public String getEntVersion() {
        return entVersion;
    }

    public void setEntVersion(String entVersion) {
        this.entVersion = entVersion;
    }

    /**
     * Returns the live list, so changes a caller makes show up here until the next load swaps in a
     * fresh list.
     */
    public List<SolutionInfo> getSolutions() {
        return solutions;
    }

    public void addSolution(SolutionInfo solution) {
        solutions.add(solution);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getOsURL() {
        return osURL;
    }

    public void setOsURL(String osURL) {
        this.osURL = osURL;
    }

    public void loadDomainInfo() {
        // A fresh list keeps repeated loads from piling up duplicates, but a list obtained earlier
        // from getSolutions keeps the old entries.
        solutions = new ArrayList<>();
        JSONArray domainList = new JSONArray();
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // 获取域信息
            HttpPost httpPost = new HttpPost(osURL + "/manage/doMainInfo");
            //设置超时时间
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000).build();
            httpPost.setConfig(requestConfig);
            httpPost.addHeader("token", this.token);
            try (CloseableHttpResponse response = client.execute(httpPost)) {
                // This RuntimeException is not caught by the IOException handler below, so it
                // reaches the caller unwrapped.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new RuntimeException("网络请求错误, http code=" + response.getStatusLine().getStatusCode());
                }
                HttpEntity entity = response.getEntity();
                JSONObject responseResult = JSONObject.parseObject(EntityUtils.toString(entity, "utf-8"));
                // With fastjson, getIntValue gives 0 when "code" is absent, so a reply with no
                // code counts as success.
                if (responseResult.getIntValue("code") != 0) {
                    throw new RuntimeException("域信息获取异常：" + responseResult.getString("errmsg"));
                }
                domainList = responseResult.getJSONArray("result");
            }
            // 找出当前域的信息
            Optional<Object> currentDomain = domainList.stream().filter(d -> {
                JSONObject domain = (JSONObject) d;
                // The first entry whose pathName equals domainId wins; if none matches, the name
                // and version fields keep whatever values they had.
                return domain.getString("pathName").equals(this.domainId);
            }).findFirst();
            if (currentDomain.isPresent()) {
                JSONObject domain = (JSONObject) currentDomain.get();
                this.setDomainName(domain.getString("doMainName"));
                this.setSysVersion(domain.getString("sysVersion"));
                this.setObjVersion(domain.getString("objVersion"));
                this.setInyVersion(domain.getString("inyVersion"));
                this.setEntVersion(domain.getString("entVersion"));
            }
            // 获取高级域信息，包括：解决方案、插件
            httpPost = new HttpPost(osURL + "/manage/doMainDetail");
            httpPost.setConfig(requestConfig);
            httpPost.addHeader("token", this.token);
            List<BasicNameValuePair> params = new ArrayList<>();
            // The domain is sent as the form field "doMain", encoded as UTF-8 form data.
            params.add(new BasicNameValuePair("doMain", this.domainId));
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            try (CloseableHttpResponse response = client.execute(httpPost)) {
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new RuntimeException("网络请求错误, http code=" + response.getStatusLine().getStatusCode());
                }
                HttpEntity entity = response.getEntity();
                JSONObject responseResult = JSONObject.parseObject(EntityUtils.toString(entity, "utf-8"));
                if (responseResult.getIntValue("code") != 0) {
                    throw new RuntimeException("域信息获取异常：" + responseResult.getString("errmsg"));
                }
                JSONObject result = responseResult.getJSONObject("result");
                JSONArray apps = result.getJSONArray("apps");
                // Solutions are added in the order the service returns the apps, and each app's
                // plugins keep their order too.
                for (int i = 0; i < apps.size(); i++) {
                    JSONObject app = apps.getJSONObject(i);
                    SolutionInfo solutionInfo = new SolutionInfo();
                    solutionInfo.setAppId(app.getString("appId"));
                    solutionInfo.setAppName(app.getString("appName"));
                    solutionInfo.setVersion(app.getString("version"));
                    solutionInfo.setExtVersion(app.getString("extensionVersion"));
                    JSONArray plugins = app.getJSONArray("plugins");
                    for (int j = 0; j < plugins.size(); j++) {
                        JSONObject plugin = plugins.getJSONObject(j);
                        PluginInfo pluginInfo = new PluginInfo();
                        pluginInfo.setPluginId(plugin.getString("pluginId"));
                        pluginInfo.setPluginName(plugin.getString("name"));
                        pluginInfo.setVersion(plugin.getString("version"));
                        solutionInfo.addPlugin(pluginInfo);
                    }
                    // The solution is added only after all its plugins are attached, so the list
                    // never holds a half-built entry.
                    this.addSolution(solutionInfo);
                }
            }
        } catch (IOException e) {
            // Connection failures, timeouts and body-read errors are wrapped here. A failure in
            // the first request leaves solutions empty and the name and version fields unchanged.
            throw new RuntimeException("域列表获取异常", e);
        }
    }

}
