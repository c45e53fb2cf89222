/*
 * Stand-in for the app's backend and its update server, which cannot be had here: one HTTP server on 127.0.0.1
 * (port 18080, or the first argument) working on the data under stubs/data. Run: java stubs/StubServer.java
 * Accounts come from data/accounts.properties; registrations and password resets are kept while it runs.
 * It also plays WeChat's sign-in: the code the app sends is taken as the WeChat identity.
 */
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

    static final Path DATA = Paths.get("stubs/data");
    static final Properties accounts = new Properties();
    static final Map<String, String> wechatUsers = new HashMap<>();
    static final List<String> startLogs = new ArrayList<>();
    static String base;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        base = "http://127.0.0.1:" + port + "/";
        accounts.load(Files.newBufferedReader(DATA.resolve("accounts.properties")));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        Map<String, String> params = new HashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\":\"([^\"]*)\"").matcher(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        while (m.find()) {
            params.put(m.group(1), m.group(2));
        }
        String account = params.get("account");
        String password = params.get("password");
        String wechatUser = params.get("wxUserId");
        String json = null;
        String error = null;
        if (path.equals("/login")) {
            json = password != null && password.equals(accounts.getProperty(account)) ? login(account) : null;
            error = "账号或密码错误";
        } else if (path.equals("/register")) {
            // a taken account can only be bound to a WeChat user, with its password
            if (!accounts.containsKey(account) || wechatUser != null && accounts.getProperty(account).equals(password)) {
                accounts.setProperty(account, password);
                if (wechatUser != null) {
                    wechatUsers.put(wechatUser, account);
                }
                json = login(account);
            }
            error = "账号已存在";
        } else if (path.equals("/password/reset")) {
            if (accounts.containsKey(account)) {
                accounts.setProperty(account, password);
                json = "{}";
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
            String picture = DATA.resolve("ad").toFile().list()[0];
            json = "{\"data\":[{\"picture\":\"" + base + "files/" + picture + "\",\"gmId\":\"" + picture.split("\\.")[0] + "\"}]}";
        } else if (path.startsWith("/files/")) {
            send(exchange, 200, Files.readAllBytes(DATA.resolve("ad").resolve(parts[2])));
            return;
        } else if (path.startsWith("/update/h5/update/") && Files.isDirectory(DATA.resolve("packages/" + parts[4]))) {
            // the newest version folder of the app id
            String version = DATA.resolve("packages/" + parts[4]).toFile().list()[0];
            for (String name : DATA.resolve("packages/" + parts[4]).toFile().list()) {
                version = name.compareTo(version) > 0 ? name : version;
            }
            json = "{\"retData\":{\"appPack\":{\"version\":\"" + version + "\",\"packageUrl\":\"" + base + "update/package/" + parts[4] + "/" + version + "\"}}}";
        } else if (path.startsWith("/update/package/")) {
            send(exchange, 200, zip(DATA.resolve("packages/" + parts[3] + "/" + parts[4])));
            return;
        }
        if (json == null) {
            send(exchange, error == null ? 404 : 400, ("{\"message\":\"" + error + "\"}").getBytes(UTF_8));
        } else {
            send(exchange, 200, json.getBytes(UTF_8));
        }
    }

    static String login(String account) {
        return "{\"data\":{\"userId\":\"" + account + "\",\"token\":\"" + UUID.randomUUID() + "\",\"isBind\":\"1\"}}";
    }

    static byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (File file : dir.toFile().listFiles()) {
            zip.putNextEntry(new ZipEntry(file.getName()));
            zip.write(Files.readAllBytes(file.toPath()));
        }
        zip.close();
        return bytes.toByteArray();
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
