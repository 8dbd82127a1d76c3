/*
 * Stand-in for the app's backend, which can't be had here: a small HTTPS server on this machine
 * that serves the RPCs the app's Uploader calls, POST /rest/v1/rpc/<name> with a JSON body. It
 * keeps what it is sent, in memory, and answers from it: reports get an id and a status, votes
 * change a known report's status, and rumbo_traffic_now answers from the contributions sent for
 * a graph. A request without an apikey header is refused. It is not the real service.
 *
 * Run: mvn -q test-compile exec:exec@backend (port 443; the keys are made by the build).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {
    private static final String PREFIX = "/rest/v1/rpc/";

    private final HttpsServer server;
    /** Report id to its status. */
    private final Map<String, String> reports = new HashMap<>();
    /** Graph id to the segments contributed for it. */
    private final Map<String, JsonArray> traffic = new HashMap<>();
    private final JsonArray analytics = new JsonArray();

    private Backend(HttpsServer server) {
        this.server = server;
    }

    /** Serves on [port] of this machine with the key in [keystore] (PKCS12). */
    public static Backend start(int port, String keystore, String password)
            throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Backend backend = new Backend(server);
        server.createContext(PREFIX, backend::handle);
        server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            String rpc = x.getRequestURI().getPath().substring(PREFIX.length());
            if (!"POST".equals(x.getRequestMethod())) {
                reply(x, 405, message("POST only"));
            } else if (x.getRequestHeaders().getFirst("apikey") == null) {
                reply(x, 401, message("No API key found in request"));
            } else {
                JsonObject body;
                try {
                    body = JsonParser.parseString(new String(x.getRequestBody().readAllBytes(),
                            StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (JsonParseException | IllegalStateException e) {
                    reply(x, 400, message("The body is not a JSON object"));
                    return;
                }
                answer(x, rpc, body);
            }
        }
    }

    private synchronized void answer(HttpExchange x, String rpc, JsonObject body) throws IOException {
        switch (rpc) {
            case "rumbo_contribute": {
                JsonObject p = body.getAsJsonObject("p_payload");
                if (p == null || !p.has("graph")) {
                    reply(x, 400, message("A contribution names its graph"));
                    return;
                }
                JsonArray segs = traffic.computeIfAbsent(p.get("graph").getAsString(), g -> new JsonArray());
                if (p.has("segs") && p.get("segs").isJsonArray()) segs.addAll(p.getAsJsonArray("segs"));
                reply(x, 200, ok());
                return;
            }
            case "rumbo_analytics_log":
                analytics.add(body.get("p_payload"));
                reply(x, 200, ok());
                return;
            case "rumbo_report": {
                String id = UUID.randomUUID().toString();
                reports.put(id, "active");
                reply(x, 200, report(id));
                return;
            }
            case "rumbo_report_vote": {
                JsonObject p = body.getAsJsonObject("p_payload");
                String id = p == null || !p.has("id") ? null : p.get("id").getAsString();
                if (id == null || !reports.containsKey(id) || !p.has("still")) {
                    reply(x, 400, message("No such report"));
                    return;
                }
                reports.put(id, p.get("still").getAsBoolean() ? "confirmed" : "cleared");
                reply(x, 200, report(id));
                return;
            }
            case "rumbo_traffic_now": {
                String graph = body.has("p_graph") ? body.get("p_graph").getAsString() : "";
                JsonArray segs = traffic.getOrDefault(graph, new JsonArray());
                JsonObject now = new JsonObject();
                now.addProperty("graph", graph);
                now.add("segs", segs);
                reply(x, 200, now);
                return;
            }
            default:
                reply(x, 404, message("No such function"));
        }
    }

    private JsonObject report(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("status", reports.get(id));
        return o;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        return o;
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static void reply(HttpExchange x, int status, JsonElement json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        start(port, args.length > 1 ? args[1] : "target/backend/keys.p12", args.length > 2 ? args[2] : "stand-in");
        System.out.println("Backend stand-in on https://maps-backend.example:" + port + " (127.0.0.1)");
    }
}
