/* 替身：代替厂商的远程OS服务器（stand-in for the maker's remote OS server），只含插件调用的接口，域中的应用、插件、扩展及版本读自收到的安装包。 */
package dravedor.stubs.os;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 远程OS：登录、域信息、安装包上传（HTTP，/manage/...）与安装、更新（WebSocket，/socket/appinstall），只监听本机。
 * HTTP与WebSocket共用一个端口：入口按请求行把连接转给内部的HTTP服务或WebSocket服务。
 * 启动：main(端口[, 用户, 密码, 域])，端口为0时任选空闲端口并打印地址；默认用户admin、密码admin、域demo。
 */
public class OSServer {

	private final String user;
	private final String password;
	private final Set<String> tokens = new HashSet<>();
	/** 域 → (应用 → {appId, appName, version, extensionVersion, plugins}) */
	private final Map<String, Map<String, JSONObject>> domains = new LinkedHashMap<>();
	/** 上传编号 → 文件名、内容 */
	private final Map<String, Map<String, byte[]>> uploads = new HashMap<>();

	private final HttpServer http;
	private final WebSocketServer socket;
	private final ServerSocket front;

	public static void main(String[] args) throws Exception {
		OSServer server = args.length > 3 ? new OSServer(Integer.parseInt(args[0]), args[1], args[2], args[3])
				: start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("OS server: " + server.getURL());
	}

	public static OSServer start(int port) throws IOException {
		return new OSServer(port, "admin", "admin", "demo");
	}

	public OSServer(int port, String user, String password, String domain) throws IOException {
		this.user = user;
		this.password = password;
		domains.put(domain, new LinkedHashMap<>());
		InetAddress loopback = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		http.createContext("/manage/", this::manage);
		http.start();
		socket = new WebSocketServer(new InetSocketAddress(loopback, 0)) {
			@Override
			public void onStart() {
			}

			@Override
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				String resource = conn.getResourceDescriptor();
				if (!tokens.contains(resource.substring(resource.indexOf("token=") + 6))) {
					conn.close(1008, "未登录");
				}
			}

			@Override
			public void onMessage(WebSocket conn, String message) {
				appInstall(conn, message);
			}

			@Override
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}

			@Override
			public void onError(WebSocket conn, Exception ex) {
				ex.printStackTrace();
			}
		};
		socket.setReuseAddr(true);
		socket.start();
		front = new ServerSocket(port, 50, loopback);
		Thread accept = new Thread(this::accept, "OS server");
		accept.setDaemon(true);
		accept.start();
	}

	public String getURL() {
		return "http://127.0.0.1:" + front.getLocalPort();
	}

	public void stop() throws Exception {
		front.close();
		http.stop(0);
		socket.stop();
	}

	// 入口：/socket/ 的连接转给WebSocket服务，其余转给HTTP服务
	private void accept() {
		while (!front.isClosed()) {
			try {
				Socket client = front.accept();
				new Thread(() -> route(client)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void route(Socket client) {
		try (Socket in = client) {
			InputStream input = in.getInputStream();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			while ((b = input.read()) != -1 && b != '\n') {
				line.write(b);
			}
			line.write('\n');
			int port = line.toString("ISO-8859-1").contains(" /socket/") ? socket.getPort() : http.getAddress().getPort();
			try (Socket out = new Socket(InetAddress.getLoopbackAddress(), port)) {
				out.getOutputStream().write(line.toByteArray());
				new Thread(() -> pump(input, out)).start();
				pump(out.getInputStream(), in);
			}
		} catch (IOException e) {
			// 连接已断开
		}
	}

	private static void pump(InputStream input, Socket output) {
		try {
			input.transferTo(output.getOutputStream());
			output.shutdownOutput();
		} catch (IOException e) {
			// 连接已断开
		}
	}

	private void manage(HttpExchange exchange) throws IOException {
		JSONObject response = new JSONObject();
		try {
			String action = exchange.getRequestURI().getPath().substring("/manage/".length());
			Object result;
			if (action.equals("login")) {
				result = login(form(exchange));
			} else if (!tokens.contains(exchange.getRequestHeaders().getFirst("token"))) {
				throw new IllegalStateException("未登录或登录已失效");
			} else if (action.equals("doMainInfo")) {
				result = domainInfo();
			} else if (action.equals("doMainDetail")) {
				result = domainDetail(form(exchange).get("doMain"));
			} else if (action.equals("uploadInstallFile") || action.equals("uploadUpdateFile")) {
				result = upload(exchange);
			} else {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			response.put("code", 0);
			response.put("result", result);
		} catch (RuntimeException e) {
			response.put("code", 1);
			response.put("errmsg", e.getMessage());
		}
		byte[] body = response.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized JSONObject login(Map<String, String> form) {
		if (!user.equals(form.get("userName")) || !password.equals(form.get("password"))) {
			throw new IllegalArgumentException("用户名或密码错误");
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		JSONObject result = new JSONObject();
		result.put("token", token);
		return result;
	}

	private synchronized JSONArray domainInfo() {
		JSONArray result = new JSONArray();
		for (String domain : domains.keySet()) {
			JSONObject info = new JSONObject();
			info.put("pathName", domain);
			info.put("doMainName", domain);
			result.add(info);
		}
		return result;
	}

	private synchronized JSONObject domainDetail(String domain) {
		JSONObject result = new JSONObject();
		result.put("apps", new JSONArray(new ArrayList<>(apps(domain).values())));
		return JSONObject.parseObject(result.toJSONString());
	}

	private Map<String, JSONObject> apps(String domain) {
		Map<String, JSONObject> apps = domains.get(domain);
		if (apps == null) {
			throw new IllegalArgumentException("域不存在：" + domain);
		}
		return apps;
	}

	// 收下上传的文件，不是应用、插件或扩展安装包的列为失败
	private synchronized JSONObject upload(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = exchange.getRequestBody().readAllBytes();
		JSONObject result = new JSONObject();
		JSONArray fail = new JSONArray();
		Map<String, byte[]> files = new LinkedHashMap<>();
		int start = indexOf(body, boundary, 0);
		while (start >= 0 && body[start + boundary.length] != '-') {
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, boundary, headEnd);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = param(head, "name");
			String fileName = param(head, "filename");
			if (fileName == null) {
				result.put(name, new String(data, StandardCharsets.UTF_8));
			} else if (descriptor(data) == null) {
				JSONObject detail = new JSONObject();
				detail.put("fileName", fileName);
				detail.put("info", "不是应用、插件或扩展安装包");
				fail.add(detail);
			} else {
				files.put(fileName, data);
			}
			start = next;
		}
		String uuid = UUID.randomUUID().toString();
		uploads.put(uuid, files);
		result.put("uuid", uuid);
		result.put("fail", fail);
		return result;
	}

	// 安装：installUploadApp@{uuid, domain}；更新：uploadUpgradeApp@{uuid, appId, domain}
	private void appInstall(WebSocket conn, String message) {
		String command = message.substring(0, message.indexOf('@'));
		JSONObject upload = JSONObject.parseObject(message.substring(message.indexOf('@') + 1));
		boolean install = command.equals("installUploadApp");
		String key = install ? upload.getString("uuid") : upload.getString("appId");
		try {
			Map<String, byte[]> files;
			synchronized (this) {
				files = uploads.remove(upload.getString("uuid"));
			}
			if (files == null) {
				throw new IllegalArgumentException("上传文件不存在");
			}
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				conn.send(file.getKey() + (install ? "@正在安装" : "@正在更新") + file.getKey());
				deploy(upload.getString("domain"), install ? null : key, file.getValue());
			}
			conn.send(install ? key + "@安装结束" : key + "@更新成功:更新成功");
		} catch (RuntimeException e) {
			conn.send(key + (install ? "@Fail:" : "@fail:") + e.getMessage());
		}
	}

	// 把安装包的应用、插件或扩展记入域
	private synchronized void deploy(String domain, String appId, byte[] data) {
		JSONObject pack = descriptor(data);
		Map<String, JSONObject> apps = apps(domain);
		String solution = pack.getString("solution");
		if (appId != null && !appId.equals(solution)) {
			throw new IllegalArgumentException(String.format("安装包属于应用%s，不属于%s", solution, appId));
		}
		JSONObject app = apps.get(solution);
		if (pack.getString("descriptor").equals("Application.xml")) {
			if (app == null) {
				app = new JSONObject();
				app.put("appId", solution);
				app.put("plugins", new JSONArray());
				apps.put(solution, app);
			}
			app.put("appName", pack.getString("label"));
			app.put("version", pack.getString("version"));
			return;
		}
		if (app == null) {
			throw new IllegalArgumentException("应用未安装：" + solution);
		}
		if (pack.getString("descriptor").equals("Extension.xml")) {
			app.put("extensionVersion", pack.getString("version"));
			return;
		}
		JSONArray plugins = app.getJSONArray("plugins");
		plugins.removeIf(p -> ((JSONObject) p).getString("pluginId").equals(pack.getString("name")));
		JSONObject plugin = new JSONObject();
		plugin.put("pluginId", pack.getString("name"));
		plugin.put("name", pack.getString("label"));
		plugin.put("version", pack.getString("version"));
		plugins.add(plugin);
	}

	// 安装包（zip）根下的Application.xml、ApplicationPlugin.xml或Extension.xml：{descriptor, solution, name, label, version}，都没有时为null
	private static JSONObject descriptor(byte[] data) {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (Arrays.asList("Application.xml", "ApplicationPlugin.xml", "Extension.xml").contains(entry.getName())) {
					Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new ByteArrayInputStream(zip.readAllBytes())).getDocumentElement();
					JSONObject pack = new JSONObject();
					pack.put("descriptor", entry.getName());
					pack.put("solution", text(root, entry.getName().equals("Application.xml") ? "name" : "solution"));
					pack.put("name", text(root, "name"));
					pack.put("label", text(root, "label"));
					pack.put("version", text(root, "version"));
					return pack;
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	private static String text(Element root, String name) {
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeName().equals(name)) {
				return node.getTextContent().trim();
			}
		}
		return null;
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String param(String head, String name) {
		int at = head.indexOf(" " + name + "=\"");
		return at < 0 ? null : head.substring(at + name.length() + 3, head.indexOf('"', at + name.length() + 3));
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
