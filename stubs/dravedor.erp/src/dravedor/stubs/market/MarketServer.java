/*
 * Stands in for the maker's app market (应用商店), the server behind dravedor.gdt.market.MarketUtil.baseUrl.
 * Serves the calls the plug-in makes under /web over HTTPS, with the key of the JVM's default key store
 * (javax.net.ssl.keyStore, stubs/market.p12), checks the account it was started with and keeps what is
 * uploaded (in memory, the packages in a temporary folder).
 */
package dravedor.stubs.market;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class MarketServer {

	private final String username;
	private final String password;
	private final Set<String> sessions = new HashSet<>();
	private final JSONArray domains = new JSONArray(); // 账号的底座 {id, domainNamespace, domainType}
	private final JSONArray plugins = new JSONArray(); // 账号的插件 {AppPluginId, AppId, PluginNameSpace}
	private final Map<String, JSONArray> versions = new HashMap<>(); // 底座id/插件id -> 已上传的版本, 新的在前
	private final Map<String, Integer> betas = new HashMap<>(); // 类型/空间/版本 -> 已发出的Beta号
	private final File uploadDir;
	private HttpServer server;

	/**
	 * 命令行启动: MarketServer 端口 账号 密码 [obj=层空间 | iny=层空间 | plg=应用/插件]...
	 */
	public static void main(String[] args) throws IOException, NoSuchAlgorithmException {
		start(Integer.parseInt(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
		System.out.println("app market stand-in listening on port " + args[0]);
	}

	/** 在本机端口上启动, items 为账号拥有的底座(obj=空间、iny=空间)和插件(plg=应用/插件) */
	public static MarketServer start(int port, String username, String password, String... items)
			throws IOException, NoSuchAlgorithmException {
		MarketServer market = new MarketServer(username, password, items);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		market.server = server;
		market.server.createContext("/web/", market::handle);
		market.server.start();
		return market;
	}

	public void stop() {
		server.stop(0);
	}

	private MarketServer(String username, String password, String... items) throws IOException {
		this.username = username;
		this.password = password;
		this.uploadDir = Files.createTempDirectory("appmarket").toFile();
		for (String item : items) {
			String kind = item.substring(0, item.indexOf('='));
			String value = item.substring(item.indexOf('=') + 1);
			if ("plg".equals(kind)) {
				JSONObject plugin = new JSONObject();
				plugin.put("AppPluginId", "P" + (plugins.size() + 1));
				plugin.put("AppId", value.substring(0, value.indexOf('/')));
				plugin.put("PluginNameSpace", value.substring(value.indexOf('/') + 1));
				plugins.add(plugin);
			} else {
				JSONObject domain = new JSONObject();
				domain.put("id", "D" + (domains.size() + 1));
				domain.put("domainNamespace", value);
				domain.put("domainType", "obj".equals(kind) ? 0 : 2);
				domains.add(domain);
			}
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").substring("/web".length());
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		JSONObject res;
		if ("/account/login".equals(path)) {
			res = login(exchange);
		} else if (!loggedIn(exchange)) {
			res = error("未登录或登录已失效");
		} else if ("/doMain/my/doMain".equals(path)) {
			res = ok(domains);
		} else if ("/doMain/doMainVersions".equals(path)) {
			JSONObject domain = find(domains, "id", query.get("doMainId"));
			if (domain == null) {
				res = error("底座不存在");
			} else {
				JSONObject content = new JSONObject();
				content.put(domain.getIntValue("domainType") == 0 ? "objdata" : "inydata", versionsOf(domain.getString("id")));
				res = ok(content);
			}
		} else if ("/appuser/fetchBetaVersion".equals(path)) {
			JSONObject body = JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String versionId = body.getString("versionId");
			int beta = betas.merge(body.getString("type") + "/" + body.getString("nameSpace") + "/" + versionId, 1, Integer::sum);
			res = ok(versionId + "-Beta" + beta);
		} else if ("/appuser/PluginlistNew".equals(path)) {
			String info = query.getOrDefault("info", "");
			res = ok(plugins.stream().filter(p -> ((JSONObject) p).getString("AppId").contains(info))
					.collect(JSONArray::new, JSONArray::add, JSONArray::addAll));
		} else if ("/appuser/pluginVersions".equals(path)) {
			res = ok(versionsOf(query.get("appPluginId")));
		} else if ("/doMain/uploadDoMainVersion".equals(path)) {
			res = upload(exchange, domains, "id", "doMainId");
		} else if ("/appuser/uploadPluginVersion".equals(path)) {
			res = upload(exchange, plugins, "AppPluginId", "appPluginId");
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = res.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JSONObject login(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (!username.equals(form.get("userAccount")) || !password.equals(form.get("password"))) {
			return error("用户名或密码错误");
		}
		String session = UUID.randomUUID().toString();
		sessions.add(session);
		exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/web");
		return ok(username);
	}

	private boolean loggedIn(HttpExchange exchange) {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		Matcher matcher = Pattern.compile("SESSION=([^;]+)").matcher(cookie == null ? "" : cookie);
		return matcher.find() && sessions.contains(matcher.group(1));
	}

	/** 上传版本包: owners 中 key 等于表单 idField 的底座/插件, 记下版本, 包存到上传目录 */
	private JSONObject upload(HttpExchange exchange, JSONArray owners, String key, String idField) throws IOException {
		Map<String, String> fields = multipart(exchange);
		JSONObject owner = find(owners, key, fields.get(idField));
		if (owner == null) {
			return error("未找到要上传版本的底座或插件");
		}
		JSONArray lines = new JSONArray();
		for (String line : fields.get("description").split("\r?\n")) {
			if (!line.isBlank()) {
				JSONObject versionLine = new JSONObject();
				versionLine.put("content", line);
				lines.add(versionLine);
			}
		}
		JSONObject version = new JSONObject();
		version.put("version", fields.get("version"));
		version.put("showVersion", fields.get("version"));
		version.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		version.put("versionLine", lines);
		version.put("isTrial", Boolean.parseBoolean(fields.get("isTrial")));
		version.put("forceUpdate", Boolean.parseBoolean(fields.get("forceUpdate")));
		version.put("url", fields.get("file"));
		versionsOf(owner.getString(key)).add(0, version);
		return ok(version);
	}

	/** 解析 multipart/form-data: 文本字段取其值, 文件存到上传目录, 取其 URL */
	private Map<String, String> multipart(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<>();
		int start = text.indexOf(boundary);
		int next;
		while ((next = text.indexOf("\r\n" + boundary, start + boundary.length())) > 0) {
			int content = text.indexOf("\r\n\r\n", start) + 4;
			String headers = text.substring(start, content);
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			if (fileName == null) {
				fields.put(name, new String(body, content, next - content, StandardCharsets.UTF_8));
			} else {
				File file = new File(uploadDir, UUID.randomUUID() + "/" + fileName);
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), Arrays.copyOfRange(body, content, next));
				fields.put(name, file.toURI().toString());
			}
			start = next + 2;
		}
		return fields;
	}

	private static String attribute(String headers, String name) {
		Matcher matcher = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(headers);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> values = new HashMap<>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	private JSONArray versionsOf(String id) {
		return versions.computeIfAbsent(id, k -> new JSONArray());
	}

	private static JSONObject find(JSONArray list, String key, String value) {
		return (JSONObject) list.stream().filter(o -> ((JSONObject) o).getString(key).equals(value)).findFirst().orElse(null);
	}

	private static JSONObject ok(Object content) {
		JSONObject res = new JSONObject();
		res.put("errcode", 0);
		res.put("content", content);
		return res;
	}

	private static JSONObject error(String message) {
		JSONObject res = new JSONObject();
		res.put("errcode", 1);
		res.put("errmsg", message);
		return res;
	}
}
