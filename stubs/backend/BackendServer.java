// Stand-in for the app's vendor backend (ApiService: device, settings, servers, WireGuard
// registration, purchase verification, trial premium) and for ipapi.co's "json/" IP lookup.
// A small loopback-only HTTP server; data comes from servers.json, settings.json and
// locations.json in the directory named by System property "backend.data" (default "stubs/backend").
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    private static final long SUBSCRIPTION_MS = 30L * 24 * 60 * 60 * 1000;
    private static final long TRIAL_MS = 60L * 60 * 1000;
    private static final int TRIALS_PER_DAY = 3;
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private interface Handler {
        Reply handle(HttpExchange ex, JsonObject body, Map<String, String> query);
    }

    private record Route(String method, Handler handler) {}

    private record Reply(int status, Object body) {}

    private static final class Device {
        String appVersion;
        long expiry;                 // premium until this time (ms), 0 = never premium
        String trialDay;             // UTC day of the trial counter
        int trialCount;
        final Map<String, String> clientKeys = new HashMap<>();   // serverId -> client public key
        final Map<String, String> addresses = new HashMap<>();    // serverId -> tunnel address
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<JsonObject> servers = new ArrayList<>();
    private final JsonObject settings;
    private final List<JsonObject> locations = new ArrayList<>();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Set<String> paidTokens = new HashSet<>();
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    private final Map<String, Integer> nextHost = new HashMap<>();   // serverId -> next n in 10.66.x.n

    private BackendServer(int port) throws IOException {
        Path dir = Path.of(System.getProperty("backend.data", "stubs/backend"));
        for (JsonElement e : readJson(dir.resolve("servers.json")).getAsJsonArray()) servers.add(e.getAsJsonObject());
        settings = readJson(dir.resolve("settings.json")).getAsJsonObject();
        for (JsonElement e : readJson(dir.resolve("locations.json")).getAsJsonArray()) locations.add(e.getAsJsonObject());

        routes.put("/api/device/ensure", new Route("POST", this::ensureDevice));
        routes.put("/api/settings", new Route("GET", (ex, b, q) -> new Reply(200, settings)));
        routes.put("/api/servers", new Route("GET", this::listServers));
        routes.put("/api/servers/auto-select", new Route("GET", this::autoSelect));
        routes.put("/api/wg/register", new Route("POST", this::wgRegister));
        routes.put("/api/purchase/verify", new Route("POST", this::purchaseVerify));
        routes.put("/api/trial/premium", new Route("POST", this::trialPremium));
        routes.put("/json/", new Route("GET", this::ipLookup));

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(executor);
        http.start();
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdown();
    }

    /** Test hook: makes verify accept this purchase token. */
    public synchronized void markTokenPaid(String purchaseToken) {
        paidTokens.add(purchaseToken);
    }

    /** Test hook: sets the device's premium expiry. */
    public synchronized void grantPremium(String deviceId, long untilMillis) {
        device(deviceId).expiry = untilMillis;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.url());
    }

    // ---- routing ----

    private void dispatch(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Route route = routes.get(ex.getRequestURI().getPath());
            if (route == null) {
                reply = new Reply(404, message("Not found"));
            } else if (!route.method().equals(ex.getRequestMethod())) {
                reply = new Reply(405, message("Method not allowed"));
            } else {
                JsonObject body = null;
                if ("POST".equals(route.method())) {
                    JsonElement parsed = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
                    body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
                }
                reply = route.handler().handle(ex, body, query(ex.getRequestURI().getRawQuery()));
            }
        } catch (RuntimeException e) {
            reply = new Reply(400, message("Bad request"));   // malformed JSON or field types
        }
        byte[] out = gson.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // ---- endpoints ----

    private synchronized Reply ensureDevice(HttpExchange ex, JsonObject body, Map<String, String> q) {
        String deviceId = str(body, "deviceId");
        if (deviceId == null) return new Reply(400, message("deviceId required"));
        Device d = device(deviceId);
        d.appVersion = str(body, "appVersion");
        boolean premium = isPremium(d);
        Map<String, Object> dev = new LinkedHashMap<>();
        dev.put("deviceId", deviceId);
        dev.put("premium", premium);
        dev.put("subscriptionExpiry", premium ? d.expiry : null);
        dev.put("premiumUntil", premium ? ISO.format(Instant.ofEpochMilli(d.expiry)) : null);
        return new Reply(200, Map.of("device", dev));
    }

    private Reply listServers(HttpExchange ex, JsonObject body, Map<String, String> q) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject s : servers) list.add(serverItem(s));
        return new Reply(200, Map.of("servers", list));
    }

    private synchronized Reply autoSelect(HttpExchange ex, JsonObject body, Map<String, String> q) {
        Device d = devices.get(q.get("deviceId"));
        boolean premium = d != null && isPremium(d);
        for (JsonObject s : servers) {
            if (premium || !s.get("isPremium").getAsBoolean()) return new Reply(200, Map.of("server", serverItem(s)));
        }
        return new Reply(404, message("No server available"));
    }

    private synchronized Reply wgRegister(HttpExchange ex, JsonObject body, Map<String, String> q) {
        String serverId = str(body, "serverId");
        String deviceId = str(body, "deviceId");
        String clientKey = str(body, "clientPublicKey");
        if (serverId == null || deviceId == null || clientKey == null) {
            return new Reply(400, message("serverId, deviceId and clientPublicKey required"));
        }
        int index = -1;
        for (int i = 0; i < servers.size(); i++) {
            if (servers.get(i).get("id").getAsString().equals(serverId)) index = i;
        }
        if (index < 0) return new Reply(404, message("Unknown server"));
        JsonObject server = servers.get(index);
        Device d = device(deviceId);
        if (server.get("isPremium").getAsBoolean() && !isPremium(d)) {
            return new Reply(403, message("Premium server requires a subscription"));
        }
        d.clientKeys.put(serverId, clientKey);
        String address = d.addresses.get(serverId);
        if (address == null) {
            int n = nextHost.merge(serverId, 1, Integer::sum) + 1;   // first address gets .2
            address = "10.66." + (index + 1) + "." + n + "/32";
            d.addresses.put(serverId, address);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("address", address);
        out.put("dns", "1.1.1.1");
        out.put("endpoint", endpoint(server));
        out.put("mtu", 1280);
        return new Reply(200, out);
    }

    private synchronized Reply purchaseVerify(HttpExchange ex, JsonObject body, Map<String, String> q) {
        String deviceId = str(body, "deviceId");
        String token = str(body, "token");
        if (deviceId == null || token == null || !paidTokens.contains(token)) {
            return new Reply(200, Map.of("ok", false, "subscriptionExpiry", 0L));
        }
        // A token buys one period, fixed at its first verification.
        long expiry = tokenExpiry.computeIfAbsent(token, t -> System.currentTimeMillis() + SUBSCRIPTION_MS);
        Device d = device(deviceId);
        d.expiry = Math.max(d.expiry, expiry);
        return new Reply(200, Map.of("ok", true, "subscriptionExpiry", expiry));
    }

    private synchronized Reply trialPremium(HttpExchange ex, JsonObject body, Map<String, String> q) {
        String deviceId = str(body, "deviceId");
        if (deviceId == null) return new Reply(400, Map.of("ok", false, "premiumUntil", 0L, "message", "deviceId required"));
        Device d = device(deviceId);
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        if (!today.equals(d.trialDay)) {
            d.trialDay = today;
            d.trialCount = 0;
        }
        if (d.trialCount >= TRIALS_PER_DAY) {
            return new Reply(429, Map.of("ok", false, "premiumUntil", 0L, "message", "Daily limit reached"));
        }
        d.trialCount++;
        long until = System.currentTimeMillis() + TRIAL_MS;
        d.expiry = Math.max(d.expiry, until);
        return new Reply(200, Map.of("ok", true, "premiumUntil", until, "message", "Trial premium activated"));
    }

    private Reply ipLookup(HttpExchange ex, JsonObject body, Map<String, String> q) {
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        JsonObject out = new JsonObject();
        out.addProperty("ip", ip);
        for (JsonObject loc : locations) {
            if (ip.startsWith(loc.get("prefix").getAsString())) {
                // Only these six location fields are copied, and only when a locations.json prefix
                // matches, otherwise the reply holds just "ip"; ipapi.co's reply also carries
                // further fields such as timezone and currency.
                for (String key : new String[] {"country_code", "country_name", "city", "region", "latitude", "longitude"}) {
                    out.add(key, loc.get(key));
                }
                break;
            }
        }
        return new Reply(200, out);
    }

    // ---- helpers ----

    private Device device(String deviceId) {
        return devices.computeIfAbsent(deviceId, id -> new Device());
    }

    private static boolean isPremium(Device d) {
        return d.expiry > System.currentTimeMillis();
    }

    private static String endpoint(JsonObject server) {
        return server.get("host").getAsString() + ":" + server.get("port").getAsInt();
    }

    private static JsonObject serverItem(JsonObject s) {
        JsonObject item = new JsonObject();
        for (String key : new String[] {"id", "name", "host", "publicKey"}) item.add(key, s.get(key));
        item.addProperty("endpoint", endpoint(s));
        item.add("country", s.get("country"));
        item.add("isPremium", s.get("isPremium"));
        return item;
    }

    private static String str(JsonObject body, String key) {
        JsonElement e = body == null ? null : body.get(key);
        if (e == null || e.isJsonNull()) return null;
        String s = e.getAsString();
        return s.isEmpty() ? null : s;
    }

    private static Map<String, Object> message(String text) {
        return Map.of("message", text);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static JsonElement readJson(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file));
    }
}
