// Stand-in for the backend, update server and WeChat sign-in (a code is a WeChat identity), on 127.0.0.1:18080
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class StubServer {

	static final String BASE = "http://127.0.0.1:18080/";
	static final File DATA = new File("stubs/data");
	static final Properties accounts = new Properties();
	static final Map<String, String> wechatUsers = new HashMap<>();
	static final List<String> startLogs = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		accounts.load(new FileReader(new File(DATA, "accounts.properties")));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		server.createContext("/", StubServer::handle);
		server.start();
	}

	static synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.split("/");
		Map<String, String> params = new HashMap<>();
		Matcher m = Pattern.compile("\"(\\w+)\":\"([^\"]*)\"").matcher(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
		while (m.find()) {
			params.put(m.group(1), m.group(2));
		}
		String account = params.get("account");
		String password = params.get("password");
		String wechatUser = params.get("wxUserId");
		String json = null;
		String error = "not found";
		if (path.equals("/login")) {
			json = password != null && password.equals(accounts.getProperty(account)) ? login(account) : null;
			error = "账号或密码错误";
		} else if (path.equals("/register")) {
			// a taken account may only be bound to a WeChat user, with its password
			if (!accounts.containsKey(account) || wechatUser != null && accounts.getProperty(account).equals(password)) {
				accounts.setProperty(account, password);
				if (wechatUser != null) {
					wechatUsers.put(wechatUser, account);
				}
				json = login(account);
			}
			error = "账号已存在";
		} else if (path.equals("/password/reset")) {
			json = accounts.containsKey(account) ? "{}" : null;
			if (json != null) {
				accounts.setProperty(account, password);
			}
			error = "账号不存在";
		} else if (path.equals("/login/wechat")) {
			String bound = wechatUsers.get(params.get("code"));
			json = bound != null ? login(bound) : "{\"data\":{\"userId\":\"" + params.get("code") + "\",\"isBind\":\"0\"}}";
		} else if (path.startsWith("/log/start")) {
			if (parts.length > 3) {
				startLogs.add(parts[3]);
			}
			json = "{\"data\":\"" + String.join(",", startLogs) + "\"}";
		} else if (path.equals("/advertisement")) {
			String picture = new File(DATA, "ad").list()[0];
			json = "{\"data\":[{\"picture\":\"" + BASE + "ad/" + picture + "\",\"gmId\":\"" + picture.split("\\.")[0] + "\"}]}";
		} else if (path.startsWith("/ad/")) {
			send(exchange, 200, Files.readAllBytes(new File(DATA, path).toPath()));
			return;
		} else if (path.startsWith("/update/h5/update/") && new File(DATA, "packages/" + parts[4]).isDirectory()) {
			String version = "";
			for (String name : new File(DATA, "packages/" + parts[4]).list()) {
				version = name.compareTo(version) > 0 ? name : version;
			}
			json = "{\"retData\":{\"appPack\":{\"version\":\"" + version
					+ "\",\"packageUrl\":\"" + BASE + "update/packages/" + parts[4] + "/" + version + "\"}}}";
		} else if (path.startsWith("/update/packages/")) {
			// the version folder, zipped
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			for (File file : new File(DATA, path.substring(8)).listFiles()) {
				zip.putNextEntry(new ZipEntry(file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
			}
			zip.close();
			send(exchange, 200, bytes.toByteArray());
			return;
		}
		send(exchange, json == null ? 400 : 200, (json == null ? "{\"message\":\"" + error + "\"}" : json).getBytes("UTF-8"));
	}

	static String login(String account) {
		return "{\"data\":{\"userId\":\"" + account + "\",\"token\":\"" + UUID.randomUUID() + "\",\"isBind\":\"1\"}}";
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
