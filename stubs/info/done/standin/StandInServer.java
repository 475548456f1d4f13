// Stand-in for the account server (config_master_url) and the sync server (config_sync_url), which
// can't be had here: one small HTTP server on this machine's loopback that answers the two actions
// the app asks for, login and sync_all, from the accounts and data that it holds.
package info.done.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds accounts (added with addAccount, none built in), the tokens that their logins gave, and for
 * each database the tables, fields and records that syncs sent, each under the server tid of the
 * sync that changed it last.
 */
public class StandInServer {

    public static class Account {
        final String email;
        final String password;
        final int id;
        final String gguid = UUID.randomUUID().toString();
        final Map<String, JSONObject> databases = new LinkedHashMap<>();

        Account(String email, String password, int id) {
            this.email = email;
            this.password = password;
            this.id = id;
        }

        public Account addDatabase(String name, String label, String seed) throws JSONException {
            databases.put(name, new JSONObject().put("name", name).put("label", label).put("seed", seed).put("size", "0"));
            return this;
        }
    }

    /** What a database holds: key → the row or sync box command, and the tid it changed at. */
    private static class Store {
        final Map<String, Object[]> tables = new LinkedHashMap<>();
        final Map<String, Object[]> fields = new LinkedHashMap<>();
        final Map<String, Object[]> records = new LinkedHashMap<>();
    }

    private final HttpServer http;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Store> stores = new HashMap<>();
    private long lastTid = 0;

    public StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public StandInServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized Account addAccount(String email, String password, int id) {
        Account account = new Account(email, password, id);
        accounts.put(email, account);
        return account;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer;
        try {
            answer = answer(query(exchange.getRequestURI().getRawQuery()), body).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            answer = "{\"result\":\"KO\",\"error\":\"unknown_error\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    private synchronized JSONObject answer(Map<String, String> q, String body) throws JSONException {
        switch (q.getOrDefault("action", "")) {
            case "login":
                return login(q.getOrDefault("email", ""), q.getOrDefault("password", ""));
            case "sync_all":
                return syncAll(q, body);
            default:
                return new JSONObject().put("result", "KO").put("error", "unknown_error");
        }
    }

    private JSONObject login(String email, String password) throws JSONException {
        if (email.trim().isEmpty() || password.trim().isEmpty()) {
            return new JSONObject().put("result", "KO").put("error", "validation");
        }
        Account account = accounts.get(email);
        if (account == null || !account.password.equals(password)) {
            return new JSONObject().put("result", "KO").put("error", "not_logged");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        JSONObject user = new JSONObject().put("id", account.id).put("email", account.email).put("token", token);
        return new JSONObject().put("result", "OK").put("user", user).put("db", new JSONArray(account.databases.values()));
    }

    private JSONObject syncAll(Map<String, String> q, String body) throws JSONException {
        String token = q.get("token");
        Account account = tokens.get(token);
        String db = q.get("db");
        if (account == null || !account.databases.containsKey(db)) {
            return new JSONObject().put("result", "KO").put("error", 401);
        }
        Store store = stores.computeIfAbsent(db, k -> new Store());
        long tid = ++lastTid;
        JSONObject sent = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        keep(store.tables, sent.optJSONArray("tables"), tid, false);
        keep(store.fields, sent.optJSONArray("fields"), tid, false);
        // An insert keeps the record's values; a delete replaces them with the delete command.
        keep(store.records, sent.optJSONArray("sync_box"), tid, true);

        long since = Long.parseLong(q.getOrDefault("tid_sync", "0"));
        List<Object> records = changedSince(store.records, since);
        int from = Math.min(Integer.parseInt(q.getOrDefault("partial_from", "0")), records.size());
        int to = Math.min(from + Integer.parseInt(q.getOrDefault("partial", String.valueOf(records.size()))), records.size());

        JSONObject user = new JSONObject().put("gguid", account.gguid).put("username", account.email)
                .put("id", account.id).put("token", token).put("categories", 2147483647L).put("param", "{}");
        return new JSONObject().put("result", "OK").put("tid_sync", tid)
                .put("users", new JSONArray().put(user))
                .put("tables", new JSONArray(changedSince(store.tables, since)))
                .put("fields", new JSONArray(changedSince(store.fields, since)))
                .put("sync_box", new JSONArray(records.subList(from, to)))
                .put("partial", to < records.size())
                .put("partial_total", records.size());
    }

    private static void keep(Map<String, Object[]> kept, JSONArray rows, long tid, boolean byTable) throws JSONException {
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String key = (byTable ? row.getString("tablename") + "/" : "") + row.getString("gguid");
            kept.remove(key);
            kept.put(key, new Object[]{tid, row});
        }
    }

    private static List<Object> changedSince(Map<String, Object[]> kept, long since) {
        List<Object> rows = new ArrayList<>();
        for (Object[] change : kept.values()) {
            if ((Long) change[0] > since) rows.add(change[1]);
        }
        return rows;
    }
}
