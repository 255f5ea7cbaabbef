package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend (the notices job, NoticeManager): a loopback HTTP server that
 * serves notices and releases from a JSON data file and records notice events.
 *
 * Data file (example: stubs/backend-data.json): {"notices": [{"id", "title", "body", "action"?,
 * "url"?, "platform"?, "language"?, "country"?, "tier"?}, ...], "releases": {releases.json} or a
 * string served as it is}. It is read again on every request. A notice that names a platform,
 * language, country or tier (one value or a list) is served only to a query with one of those
 * values (case ignored; language "pt" also takes "pt-BR" and "pt_PT"). Served in file order.
 * GET /api/app/notices, POST /api/app/notices/{id}/events (each event body, with "id" added, is
 * kept in events() and appended as one line to the events file), GET /dl/releases.json (404
 * without "releases"). Point the app at it with -Dnexoro.api.endpoints=<baseUrl()> (ApiClient).
 */
public final class NoticeBackend implements AutoCloseable {
    public final File dataFile;
    public final File eventsFile;
    private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public NoticeBackend(File dataFile, File eventsFile, int port) throws IOException {
        this.dataFile = dataFile;
        this.eventsFile = eventsFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to put in nexoro.api.endpoints. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The events recorded so far, oldest first. */
    public List<JSONObject> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            if (method.equals("GET") && path.equals("/api/app/notices")) {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                JSONArray served = new JSONArray();
                JSONArray notices = data.optJSONArray("notices");
                for (int i = 0; notices != null && i < notices.length(); i++) {
                    JSONObject notice = notices.getJSONObject(i);
                    if (matches(notice, query, "platform") && matches(notice, query, "language")
                            && matches(notice, query, "country") && matches(notice, query, "tier")) {
                        served.put(notice);
                    }
                }
                send(exchange, 200, new JSONObject().put("notices", served).toString());
            } else if (method.equals("POST") && path.startsWith("/api/app/notices/") && path.endsWith("/events")) {
                String id = path.substring("/api/app/notices/".length(), path.length() - "/events".length());
                JSONObject event;
                try (InputStream in = exchange.getRequestBody()) {
                    event = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).put("id", id);
                }
                events.add(event);
                if (eventsFile != null) {
                    Files.write(eventsFile.toPath(), (event + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                send(exchange, 204, null);
            } else if (method.equals("GET") && path.equals("/dl/releases.json") && data.has("releases")) {
                send(exchange, 200, String.valueOf(data.get("releases")));
            } else {
                send(exchange, 404, null);
            }
        } catch (JSONException e) {
            send(exchange, 400, null);
        }
    }

    private static boolean matches(JSONObject notice, Map<String, String> query, String key) {
        if (!notice.has(key)) return true;
        String asked = query.get(key);
        if (asked == null) return false;
        JSONArray wanted = notice.optJSONArray(key);
        if (wanted == null) wanted = new JSONArray().put(notice.optString(key));
        for (int i = 0; i < wanted.length(); i++) {
            String value = wanted.optString(i);
            if (value.equalsIgnoreCase(asked) || key.equals("language")
                    && asked.toLowerCase(Locale.ROOT).replace('_', '-').startsWith(value.toLowerCase(Locale.ROOT) + "-")) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Usage: NoticeBackend <data.json> [events.jsonl] [port]; serves until killed. */
    public static void main(String[] args) throws IOException {
        NoticeBackend backend = new NoticeBackend(new File(args[0]), args.length > 1 && !args[1].isEmpty() ? new File(args[1]) : null,
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("notice backend on " + backend.baseUrl());
    }
}
