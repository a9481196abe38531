/*
 * Runs an HTTP server on the loopback address that answers every path with JSON carrying an int
 * "code". handle calls answer, which under the McsServer's lock maps the X-Token header to a user
 * through server.tokens: five-segment paths whose fourth segment is "visitor" go to visitor with
 * no token, other requests without a known token get 401, and the rest go to serve, which matches
 * routes against server.settings and gives 404 when none fits. Codes 401 and 404 also become the
 * HTTP status, and any exception becomes status 500 naming the exception's class.
 */
package mcsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the customer-service server stand-in: its REST side. Every answer is JSON with an int
 * "code"; all but the visitor's login and token requests need a valid X-Token.
 */
class RestApi {
    private final McsServer server;
    private final HttpServer http;
    final Map<String, Integer> counts = new HashMap<>();

    RestApi(McsServer server, int port) throws IOException {
        this.server = server;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    int port() {
        return http.getAddress().getPort();
    }

    void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            JSONObject json = answer(exchange);
            reply = json.toString();
            if (json.getInt("code") == 401 || json.getInt("code") == 404) status = json.getInt("code");
        } catch (Exception e) {
            status = 500;
            reply = "{\"code\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JSONObject answer(HttpExchange exchange) throws IOException, JSONException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        synchronized (server) {
            String user = server.tokens.get(exchange.getRequestHeaders().getFirst("X-Token"));
            if (path.length == 5 && "visitor".equals(path[3])) {
                return visitor(path[4], new JSONObject(body.isEmpty() ? "{}" : body));
            } else if (user == null) {
                return new JSONObject().put("code", 401).put("message", "invalid token");
            }
            return serve(exchange.getRequestMethod(), path, query, body.isEmpty() ? null : body, user);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 200);
    }

    /** login: registers a new visitor and hands out a token; token: a new token for the password. */
    private JSONObject visitor(String action, JSONObject request) throws JSONException {
        String username = request.getString("username");
        if ("login".equals(action)) {
            String password = server.register(username);
            JSONObject settings = server.settings;
            return token(username).put("password", password).put("xmppPort", server.xmppPort())
                    .put("domain", server.domain).put("conferenceDomain", "conference." + server.domain)
                    .put("config", settings.getJSONObject("config"));
        }
        if ("token".equals(action) && server.checkPassword(server.visitorNode(username), request.optString("password"))) {
            return token(username);
        }
        return new JSONObject().put("code", 401).put("message", "invalid visitor");
    }

    private JSONObject token(String username) throws JSONException {
        String token = UUID.randomUUID().toString();
        server.tokens.values().remove(username);
        server.tokens.put(token, username);
        return ok().put("token", token);
    }

    private JSONObject serve(String method, String[] path, Map<String, String> query, String body, String user) throws JSONException {
        JSONObject settings = server.settings;
        String last = path[path.length - 1];
        String route = String.join("/", path);
        if (route.equals("mcs/getRobotFollow") || route.endsWith("/robot/follow")) {
            String answer = settings.getJSONObject("robotFollow").optString(query.get("fid"), null);
            if (answer == null) return new JSONObject().put("code", 404).put("message", "no follow-up for " + query.get("fid"));
            return ok().put(path[0].equals("mcs") ? "answer" : "data", answer);
        }
        if (route.endsWith("/imroutes")) {
            return ok().put("imroutes", settings.getJSONArray("imroutes"));
        }
        if (path.length == 5 && "exclusiveAgent".equals(path[3])) {
            return ok().put("agentJIDNode", settings.getJSONObject("exclusiveAgent").optString("agentJIDNode", null))
                    .put("workgroupJIDNode", settings.getJSONObject("exclusiveAgent").optString("workgroupJIDNode", null));
        }
        if (route.endsWith("/workgroups")) {
            JSONArray groups = new JSONArray();
            for (JSONObject group : McsServer.each(settings.getJSONArray("workgroups"))) {
                if (!group.getString("suborgId").equals(query.get("suborgId"))) continue;
                groups.put(new JSONObject().put("workgroupName", group.getString("skillsId"))
                        .put("displayName", group.getString("displayName"))
                        .put("workgroupJID", server.workgroupJid(group.getString("skillsId")))
                        .put("serviceId", group.optString("serviceId", null)));
            }
            return ok().put("workgroups", groups).put("serviceTypes", settings.getJSONArray("serviceTypes"));
        }
        if (path.length == 5 && "chatlogs".equals(path[3])) {
            return ok().put("chatLogs", chatLogs(server.visitorNode(path[4]) + "@" + server.domain, query));
        }
        if ("count".equals(path[path.length - 2]) || route.endsWith("/satisfy/robot")) {
            counts.merge(route.endsWith("/satisfy/robot") ? "robot" : last, 1, Integer::sum);
            server.agentLog.add("satisfy count <- " + (route.endsWith("/satisfy/robot") ? "robot" : last));
            return ok();
        }
        if (route.endsWith("/commonQuestion")) {
            int page = Integer.parseInt(query.get("pageNo"));
            int size = Integer.parseInt(query.get("pageSize"));
            JSONArray all = settings.getJSONArray("commonQuestions");
            JSONArray records = new JSONArray();
            for (int i = (page - 1) * size; i < Math.min(all.length(), page * size); i++) records.put(all.get(i));
            return ok().put("data", new JSONObject().put("records", records));
        }
        if (route.endsWith("/robotNotSatisfyReason/getAllReason")) {
            JSONArray reasons = new JSONArray();
            for (int i = 0; i < settings.getJSONArray("robotReasons").length(); i++) {
                reasons.put(new JSONObject().put("reason", settings.getJSONArray("robotReasons").getString(i)));
            }
            return ok().put("data", reasons);
        }
        if (route.endsWith("/robot/smartbox")) {
            String question = new JSONObject(body).getString("question");
            JSONArray matches = new JSONArray();
            for (JSONObject q : McsServer.each(settings.getJSONArray("commonQuestions"))) {
                if (q.getString("question").contains(question)) matches.put(q.getString("question"));
            }
            return ok().put("data", matches);
        }
        if (route.endsWith("/robot/satisfy")) {
            server.agentLog.add("robot feedback <- " + body);
            return ok().put("message", settings.getString("feedbackThanks"));
        }
        return new JSONObject().put("code", 404).put("message", "no such request: " + method + " " + route);
    }

    /** The newest records of the visitor first, before the given time, at most the limit. */
    private JSONArray chatLogs(String visitor, Map<String, String> query) throws JSONException {
        long before = query.containsKey("before") ? Long.parseLong(query.get("before")) : Long.MAX_VALUE;
        int limit = Integer.parseInt(query.get("limit").split(",")[1]);
        List<JSONObject> found = new ArrayList<>();
        for (int i = server.chatLogs.size() - 1; i >= 0 && found.size() < limit; i--) {
            JSONObject record = server.chatLogs.get(i);
            if (record.getString("visitor").equals(visitor) && record.getString("suborgId").equals(query.get("suborgId"))
                    && record.getLong("timestamp") < before
                    && (!query.containsKey("workgroupId") || record.getString("workgroupId").equals(query.get("workgroupId")))) {
                found.add(record);
            }
        }
        return new JSONArray(found);
    }
}
