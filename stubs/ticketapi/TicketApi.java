// Stand-in for the event's ticket REST API, which can't be had here: a small working server on
// this machine. It loads the tickets (code;name;surname;quantity, one a line) from a data file and
// answers a POST of {"code": "..."} with the state of that ticket, letting each ticket in once.
package ticketapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TicketApi {
    private final Map<String, String[]> tickets = new HashMap<>();
    private final Set<String> inside = new HashSet<>();
    private final String apiKey;
    private final String authorization;

    private TicketApi(Path ticketsFile, String apiKey, String user, String password) throws IOException {
        for (String line : Files.readAllLines(ticketsFile)) {
            String[] fields = line.trim().split("\\s*;\\s*");
            if (fields.length == 4 && !line.startsWith("#")) {
                tickets.put(fields[0], fields);
            }
        }
        this.apiKey = apiKey;
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Serves the tickets on 127.0.0.1:port at path, accepting the key and credentials the app sends. */
    public static HttpServer start(int port, String path, Path ticketsFile) throws IOException {
        return start(port, path, ticketsFile, "YOUR_API_KEY", "admin", "YOUR_PASSWORD");
    }

    public static HttpServer start(int port, String path, Path ticketsFile, String apiKey, String user, String password) throws IOException {
        TicketApi api = new TicketApi(ticketsFile, apiKey, user, password);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, api::answer);
        server.start();
        return server;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String credentials = exchange.getRequestHeaders().getFirst("Authorization");
        try {
            if (credentials == null) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"tickets\"");
                send(exchange, 401, null);
            } else if (!credentials.equals(authorization) || !apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-KEY"))) {
                send(exchange, 403, null);
            } else {
                String code = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("code");
                send(exchange, 200, check(code));
            }
        } catch (JSONException e) {
            send(exchange, 400, null);
        }
    }

    private synchronized JSONObject check(String code) throws JSONException {
        String[] ticket = tickets.get(code);
        JSONObject answer = new JSONObject();
        if (ticket == null) {
            return answer.put("error", "Entrada desconocida: " + code);
        }
        answer.put("error", inside.add(code) ? JSONObject.NULL : "dentro");
        answer.put("name", ticket[1]);
        answer.put("surname", ticket[2]);
        return answer.put("quantity", Integer.parseInt(ticket[3]));
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
