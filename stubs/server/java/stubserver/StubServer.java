package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's three outside servers, which can't be had here: the content API
 * (InterfaceAPI.URL_STR), the image host (Feelings.IMAGE_BASE_URL) and the analytics collector
 * (AnalyticsBase.QUANTUM_ANALYTICS_URL). It runs in-process on 127.0.0.1 and a free port, and
 * works from the feelings and files in data/stubserver beside it.
 * <ul>
 * <li>GET /api?page_size=N&amp;update_gt=UNIX&amp;language=L: {"results":[...]}, the feelings
 * of language L published after UNIX seconds, oldest first, at most N of them (10 if not
 * given);</li>
 * <li>GET /files/NAME: the file NAME (images, audio);</li>
 * <li>POST /analytics: a JSON array of events, kept in {@link #events()}; answers
 * "saved N".</li>
 * </ul>
 */
public class StubServer {

    private static final int DEFAULT_PAGE_SIZE = 10;

    private final HttpServer server;
    private final List<JSONObject> feelings = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    public StubServer() throws IOException, JSONException {
        JSONArray data = new JSONArray(new String(read("feelings.json"), StandardCharsets.UTF_8));
        for (int i = 0; i < data.length(); i++) {
            feelings.add(data.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", this::content);
        server.createContext("/files/", this::file);
        server.createContext("/analytics", this::analytics);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** Publishes one more feeling, as an editor would on the real server. */
    public synchronized void publish(JSONObject feeling) {
        feelings.add(feeling);
    }

    /** The requests received so far, as "METHOD /path?query". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The analytics events received so far. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    private synchronized void content(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        requests.add("GET " + exchange.getRequestURI());
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        int pageSize = params.containsKey("page_size")
                ? Integer.parseInt(params.get("page_size")) : DEFAULT_PAGE_SIZE;
        long after = params.containsKey("update_gt") ? Long.parseLong(params.get("update_gt")) : 0;
        try {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject feeling : feelings) {
                if (feeling.getString("language").equals(params.get("language"))
                        && unixTime(feeling.getString("nod_published_date")) > after) {
                    rows.add(feeling);
                }
            }
            rows.sort((a, b) -> a.optString("nod_published_date")
                    .compareTo(b.optString("nod_published_date")));
            JSONArray results = new JSONArray();
            for (JSONObject row : rows.subList(0, Math.min(pageSize, rows.size()))) {
                results.put(row);
            }
            send(exchange, 200, new JSONObject().put("results", results).toString()
                    .getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | ParseException e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        byte[] body = name.contains("/") ? null : read("files/" + name);
        if (body == null) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, body);
        }
    }

    private synchronized void analytics(HttpExchange exchange) throws IOException {
        requests.add("POST " + exchange.getRequestURI());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JSONArray array = new JSONArray(body);
            for (int i = 0; i < array.length(); i++) {
                events.add(array.getJSONObject(i));
            }
            send(exchange, 200, ("saved " + array.length()).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static long unixTime(String dateTime) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime).getTime() / 1000;
    }

    private static byte[] read(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
