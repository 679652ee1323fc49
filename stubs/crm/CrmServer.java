/*
 * Stand-in for the CRM server (the maker's, not to be had): a small HTTP server on 127.0.0.1. It
 * loads leads from a JSON file, answers the caller-ID lookup for one bearer token, and stores and
 * prints the call-log rows that the sync job posts. Arguments: port, token, leads file.
 */
package crm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrmServer {
    public final HttpServer server;
    public final List<JSONObject> syncedLogs = new ArrayList<>();
    /** How many lookups were asked for, answered or not. */
    public volatile int lookups;
    private final String token;
    private final JSONArray leads;

    public CrmServer(int port, String token, JSONArray leads) throws IOException {
        this.token = token;
        this.leads = leads;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/calls/lookup-lead", this::lookupLead);
        server.createContext("/api/v1/calls/sync-logs", this::syncLogs);
    }

    public static void main(String[] args) throws Exception {
        String leads = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
        CrmServer crm = new CrmServer(Integer.parseInt(args[0]), args[1], new JSONArray(leads));
        crm.server.start();
        System.out.println("CRM server on http://127.0.0.1:" + crm.server.getAddress().getPort());
    }

    /** Matches the last ten digits of the asked number against each lead's. */
    private void lookupLead(HttpExchange exchange) throws IOException {
        lookups++;
        try {
            lookupLeadJson(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void lookupLeadJson(HttpExchange exchange) throws IOException, JSONException {
        if (!authorized(exchange)) {
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        String phone = query != null && query.startsWith("phone=") ? URLDecoder.decode(query.substring(6), "UTF-8") : "";
        JSONObject answer = new JSONObject().put("found", false);
        for (int index = 0; index < leads.length(); index++) {
            JSONObject lead = leads.getJSONObject(index);
            if (!lastTenDigits(phone).isEmpty() && lastTenDigits(lead.optString("phone")).equals(lastTenDigits(phone))) {
                JSONObject data = new JSONObject();
                for (String key : new String[]{"full_name", "company", "status", "total_calls", "last_called_at"}) {
                    data.putOpt(key, lead.opt(key));
                }
                answer = new JSONObject().put("found", true).put("data", data);
                break;
            }
        }
        reply(exchange, 200, answer);
    }

    private void syncLogs(HttpExchange exchange) throws IOException {
        try {
            syncLogsJson(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void syncLogsJson(HttpExchange exchange) throws IOException, JSONException {
        if (!authorized(exchange)) {
            return;
        }
        JSONArray logs = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("logs");
        synchronized (syncedLogs) {
            for (int index = 0; index < logs.length(); index++) {
                syncedLogs.add(logs.getJSONObject(index));
                System.out.println("sync-logs: " + logs.getJSONObject(index));
            }
        }
        reply(exchange, 200, new JSONObject().put("synced", logs.length()));
    }

    private boolean authorized(HttpExchange exchange) throws IOException, JSONException {
        if (("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        reply(exchange, 401, new JSONObject().put("error", "unauthorized"));
        return false;
    }

    private static String lastTenDigits(String phone) {
        String digits = phone.replaceAll("[^0-9]", "");
        return digits.substring(Math.max(0, digits.length() - 10));
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
