/*
 * Stub server (a small working replacement, on this machine only) for the servers the CT app talks
 * to: the config host with its images, the SGI web gateway, the SGI push service and the web site
 * with its login form. Settings: stubs/server/server.properties. Run from the repository's root:
 *
 *     java stubs/server/StubServer.java
 *
 * GET  /configs/...                      a file of the config folder
 * GET  /gateway/nativeShellConfigUri     ?appId&lotteryId&deviceId&sharedKey -> {configUri, deviceRegId}
 * POST /push/register                    DeviceId, PushToken, DeviceType (basic auth) -> {"Status":...}
 * GET  /push/devices                     the registrations, with the user agent that sent each
 * GET  /site/login, POST /site/login     the login form (a fresh hidden token each time) and its check
 * GET  /site/NAME                        a plain page
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Answers every request through handle; the three synchronized collections keep state shared
 * between requests, which the cached thread pool may serve at the same time, and live only as long
 * as the process.
 */
public class StubServer {

    private final Properties settings = new Properties();
    /**
     * Push registrations in arrival order, each a map of DeviceId, PushToken, DeviceType and
     * UserAgent; a device that registers twice appears twice.
     */
    private final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<>());
    /**
     * Device id to its "GW-n" id; entries are never removed, so a device gets the same id on every
     * gateway call.
     */
    private final Map<String, String> gatewayDevices = Collections.synchronizedMap(new HashMap<>());
    /**
     * Tokens handed out in the login form; each is good for one POST and is removed by it, whether
     * or not the login succeeds.
     */
    private final Set<String> loginTokens = Collections.synchronizedSet(new HashSet<>());

    public static void main(String[] args) throws IOException {
        // An optional first argument replaces the settings path, which is relative to the working
        // directory.
        new StubServer().start(args.length > 0 ? args[0] : "stubs/server/server.properties");
    }

    void start(String settingsFile) throws IOException {
        try (InputStream in = new FileInputStream(settingsFile)) {
            settings.load(in);
        }
        int port = Integer.parseInt(settings.getProperty("port", "8765"));
        // Binding to the loopback address keeps other machines out; a backlog of 0 lets the system
        // choose.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // Without an executor HttpServer runs handlers on its own dispatcher thread; the pool lets
        // requests overlap, which is why the collections are synchronized.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("StubServer listening on http://localhost:" + port + "/");
    }

    /**
     * The exact /site/login test must come before the /site/ prefix test, or the login form would
     * be served as a plain page.
     */
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
            if (path.startsWith("/configs/"))
                serveFile(ex, path);
            else if (path.equals("/gateway/nativeShellConfigUri"))
                gateway(ex, query(ex.getRequestURI().getRawQuery()));
            else if (path.equals("/push/register"))
                register(ex);
            else if (path.equals("/push/devices"))
                send(ex, 200, "application/json", json(registrations));
            else if (path.equals("/site/login"))
                login(ex);
            else if (path.startsWith("/site/"))
                send(ex, 200, "text/html", page(path.substring(6), "<p>" + path.substring(6) + "</p>"));
            else
                send(ex, 404, "text/plain", "not found");
        } catch (RuntimeException e) {
            // Only runtime exceptions become a 500 reply; an IOException leaves handle, and the
            // finally block still closes the exchange.
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString());
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        // The alias key is the whole request path, e.g. alias./configs/app.xml, and its value may
        // name any file, outside the files folder too.
        String alias = settings.getProperty("alias." + path);
        // A missing files setting makes Paths.get throw, which handle answers with a 500.
        Path root = Paths.get(settings.getProperty("files")).toAbsolutePath().normalize();
        // Dropping the leading slash resolves /configs/a.xml to root/configs/a.xml; normalize
        // folds any .. segments first.
        Path file = alias != null ? Paths.get(alias) : root.resolve(path.substring(1)).normalize();
        // After normalizing, /configs/../../x lies outside root and gets a 404 like a missing
        // file.
        if ((alias == null && !file.startsWith(root)) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        // The type comes from the extension alone: .png is an image, anything else is sent as XML.
        String type = path.endsWith(".png") ? "image/png" : "application/xml";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private void gateway(HttpExchange ex, Map<String, String> q) throws IOException {
        // Settings are read per app, e.g. appId=42 uses gateway.42.configUri, gateway.42.sharedKey
        // and gateway.42.device.<id>.
        String app = "gateway." + q.get("appId") + ".";
        // A missing appId also lands here, and its message then reads unknown app null.
        if (q.get("appId") == null || settings.getProperty(app + "configUri") == null) {
            send(ex, 404, "application/json", "{\"error\":\"unknown app " + q.get("appId") + "\"}");
            return;
        }
        if (!settings.getProperty(app + "sharedKey").equals(q.get("sharedKey"))) {
            send(ex, 403, "application/json", "{\"error\":\"wrong shared key\"}");
            return;
        }
        // A missing deviceId becomes the string null, so all such requests share one device entry.
        String device = String.valueOf(q.get("deviceId"));
        String configUri = settings.getProperty(app + "device." + device, settings.getProperty(app + "configUri"));
        // computeIfAbsent on the synchronized map holds its lock, so the size read inside is
        // stable: the first new device gets GW-1, the second GW-2.
        String regId = gatewayDevices.computeIfAbsent(device, d -> "GW-" + (gatewayDevices.size() + 1));
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("configUri", configUri);
        answer.put("deviceRegId", regId);
        send(ex, 200, "application/json", json(answer));
    }

    private void register(HttpExchange ex) throws IOException {
        // The expected header is built from the settings, e.g. user u and password p give Basic
        // dTpw; the comparison below is an exact string match.
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (settings.getProperty("push.user") + ":" + settings.getProperty("push.password")).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + settings.getProperty("push.realm") + "\"");
            send(ex, 401, "application/json", "{\"Status\":\"Unauthorized\"}");
            return;
        }
        // The body is read as a URL-encoded form, with the same parser as query strings.
        Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String token = form.get("PushToken");
        // A missing or empty token still answers 200, with the reason in Status, and records
        // nothing.
        if (token == null || token.isEmpty()) {
            send(ex, 200, "application/json", "{\"Status\":\"MissingPushToken\"}");
            return;
        }
        Map<String, String> device = new LinkedHashMap<>();
        device.put("DeviceId", form.get("DeviceId"));
        device.put("PushToken", token);
        device.put("DeviceType", form.get("DeviceType"));
        device.put("UserAgent", ex.getRequestHeaders().getFirst("User-Agent"));
        registrations.add(device);
        System.out.println("registered " + device);
        send(ex, 200, "application/json", "{\"Status\":\"Ok\"}");
    }

    private void login(HttpExchange ex) throws IOException {
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // remove is true only for a token that was issued and not yet used, so sending the
            // same form twice fails the second time.
            boolean tokenOk = form.get("token") != null && loginTokens.remove(form.get("token"));
            if (tokenOk && settings.getProperty("site.user").equals(form.get("user"))
                    && settings.getProperty("site.password").equals(form.get("password"))) {
                // The cookie value is random and is not stored; /site/ pages are served without
                // checking any cookie.
                ex.getResponseHeaders().add("Set-Cookie", settings.getProperty("site.cookie") + "=" + UUID.randomUUID() + "; Path=/");
                ex.getResponseHeaders().set("Location", "/site/home");
                send(ex, 302, "text/plain", "");
                return;
            }
        }
        // Reached by a GET or by any failed POST, which both get a form with a new token.
        String token = UUID.randomUUID().toString();
        loginTokens.add(token);
        send(ex, 200, "text/html", page("Log in", "<form method=\"post\" action=\"/site/login\">"
                + "<input type=\"text\" name=\"user\"><input type=\"password\" name=\"password\">"
                + "<input type=\"hidden\" name=\"token\" value=\"" + token + "\">"
                + "<input type=\"submit\" value=\"Log in\"></form>"));
    }

    /**
     * For /site/home, handle passes home as both title and paragraph text.
     */
    private static String page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    /**
     * Turns a&b=c into {a:"", b:"c"} in order; a later duplicate key replaces the earlier value.
     */
    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty())
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * Maps become objects and lists arrays; null becomes null, and any other value, numbers
     * included, becomes a string with backslashes and quotes escaped.
     */
    private static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            // Iterating a synchronized list needs its lock held by hand, as register may append to
            // registrations meanwhile.
            synchronized (value) {
                for (Object item : (List<?>) value)
                    sb.append(sb.length() > 1 ? "," : "").append(json(item));
            }
            return sb.append(']').toString();
        }
        if (value == null)
            return "null";
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer there is no body, as with the empty 302 reply; 0 would
        // mean a chunked body.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
