/*
 * Stand-in for the web app's server, for tests and the start run only (never built into the app):
 * a small HTTP server on a loopback port that does the work of the API endpoints the app calls,
 * from the data it is started with. It keeps every request it receives.
 */
package nl.prinorel.tckl.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WebAppServer {
    /** One request as the server received it. */
    public static class Received {
        public final String method;
        public final String path;
        public final Headers headers;
        public final String body;

        Received(String method, String path, Headers headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + headers.entrySet() + (body.isEmpty() ? "" : " " + body);
        }
    }

    /** Routes: "menu" (key, label, icon, uri relative to the server) and "routes". */
    public JSONObject routes;
    /** Notification counts per menu key. */
    public JSONObject notifications;
    /** The "visible" answer of api/v1/authenticate: whether the user has finished onboarding. */
    public boolean visible;
    /** API token to user: the tokens given at start and those issued by api/v1/authenticate. */
    public final Map<String, String> tokens = new HashMap<>();
    /** Ticket PDFs by id. */
    public final Map<String, byte[]> tickets = new HashMap<>();
    /** Per user, the bodies posted to each user endpoint. */
    public final Map<String, Map<String, List<String>>> posted = new HashMap<>();
    public final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());

    private HttpServer server;
    private String base;

    /**
     * Reads the data in a folder: routes.json, notifications.json, users.json (tokens, visible)
     * and the tickets/ folder of ticket PDFs named by id.
     */
    public static WebAppServer fromFolder(File folder) throws IOException, JSONException {
        WebAppServer webApp = new WebAppServer();
        webApp.routes = read(folder, "routes.json");
        webApp.notifications = read(folder, "notifications.json");
        JSONObject users = read(folder, "users.json");
        webApp.visible = users.getBoolean("visible");
        JSONObject tokens = users.getJSONObject("tokens");
        for (Iterator<String> names = tokens.keys(); names.hasNext(); ) {
            String token = names.next();
            webApp.tokens.put(token, tokens.getString(token));
        }
        File[] tickets = new File(folder, "tickets").listFiles();
        for (File ticket : tickets == null ? new File[0] : tickets) {
            webApp.tickets.put(ticket.getName().replaceFirst("\\.pdf$", ""), Files.readAllBytes(ticket.toPath()));
        }
        return webApp;
    }

    private static JSONObject read(File folder, String name) throws IOException, JSONException {
        return new JSONObject(Files.readString(new File(folder, name).toPath()));
    }

    /** Serves at the base URL given, e.g. http://127.0.0.1:8765/ */
    public void start(String baseUrl) throws IOException {
        URI uri = URI.create(baseUrl);
        base = baseUrl;
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                answer(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies that the user with this token posted to a user endpoint, e.g. "locations". */
    public List<String> postedBy(String token, String endpoint) {
        Map<String, List<String>> byEndpoint = posted.get(tokens.get(token));
        List<String> bodies = byEndpoint == null ? null : byEndpoint.get(endpoint);
        return bodies == null ? new ArrayList<String>() : bodies;
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(new Received(method, exchange.getRequestURI().toString(), exchange.getRequestHeaders(), body));

        if (path.startsWith("api/v1/user/")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            if (user == null) {
                answerJson(exchange, 401, new JSONObject().put("error", "unauthenticated"));
                return;
            }
            String endpoint = path.substring("api/v1/user/".length());
            if (method.equals("GET") && endpoint.equals("notifications")) {
                answerJson(exchange, 200, notifications);
            } else if (method.equals("POST") && (endpoint.equals("registration_token") || endpoint.equals("locations"))) {
                posted.computeIfAbsent(user, u -> new HashMap<>()).computeIfAbsent(endpoint, e -> new ArrayList<>()).add(body);
                answerJson(exchange, 200, new JSONObject());
            } else {
                answer(exchange, 404, "text/plain", new byte[0]);
            }
        } else if (method.equals("GET") && path.equals("api/v1/routes")) {
            answerJson(exchange, 200, absoluteMenu());
        } else if (method.equals("POST") && path.equals("api/v1/authenticate")) {
            String accessToken = new JSONObject(body).optString("access_token");
            if (accessToken.isEmpty()) {
                answerJson(exchange, 401, new JSONObject().put("error", "no access token"));
                return;
            }
            String apiToken = UUID.randomUUID().toString();
            tokens.put(apiToken, "linkedin:" + accessToken);
            answerJson(exchange, 200, new JSONObject().put("api_token", apiToken).put("visible", visible));
        } else if (method.equals("GET") && path.startsWith("tickets/") && tickets.containsKey(path.substring(8))) {
            answer(exchange, 200, "application/pdf", tickets.get(path.substring(8)));
        } else {
            answer(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** The routes, with each menu uri made absolute against this server's base URL. */
    private JSONObject absoluteMenu() throws JSONException {
        JSONObject answer = new JSONObject(routes.toString());
        JSONArray menu = answer.getJSONArray("menu");
        for (int i = 0; i < menu.length(); i++) {
            menu.getJSONObject(i).put("uri", base + menu.getJSONObject(i).getString("uri"));
        }
        return answer;
    }

    private static void answerJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        answer(exchange, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Each connection ends with its answer, so no client keeps one to a stopped server.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
