// Stand-in for the ads SDK's config and event server: plain HTTP on 127.0.0.1:18080.
// GET /config?app_id=ID answers the data file adconfig/ID.json (404 when there is none), with
// {server} replaced by this server's base URL. POST /event keeps the body and answers 200.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdConfigServer {
    public static final int PORT = 18080;
    private static final String BASE = "http://127.0.0.1:" + PORT;
    private static HttpServer server;
    private static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> configRequests = Collections.synchronizedList(new ArrayList<>());
    /** Status that event posts get; a test may set another to make them fail. */
    public static volatile int eventStatus = 200;

    private AdConfigServer() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/config", AdConfigServer::config);
        server.createContext("/event", AdConfigServer::event);
        server.start();
    }

    /** Bodies of the event posts taken so far, oldest first. */
    public static List<String> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** App ids of the config requests so far, oldest first. */
    public static List<String> configRequests() {
        synchronized (configRequests) {
            return new ArrayList<>(configRequests);
        }
    }

    private static void config(HttpExchange exchange) throws IOException {
        String appId = "";
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("app_id=")) {
                appId = pair.substring(7);
            }
        }
        configRequests.add(appId);
        InputStream in = AdConfigServer.class.getClassLoader()
                .getResourceAsStream("adconfig/" + appId.replaceAll("[^A-Za-z0-9_]", "") + ".json");
        if (in == null) {
            answer(exchange, 404, "unknown app id");
            return;
        }
        try (in) {
            answer(exchange, 200, new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{server}", BASE));
        }
    }

    private static void event(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int status = eventStatus;
        if (status == 200) {
            events.add(body);
        }
        answer(exchange, status, "");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
