package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's two backend servers (ws.backend.example and service.example), which
 * can't be had here: a small HTTP server, JDK only, keeping its state in memory. Start it with
 * {@code java stubs/backend/BackendServer.java PORT}; it listens on 127.0.0.1.
 */
public class BackendServer {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");

    /** One signed-up number: its uuid, push token, last posted purchase and watch list. */
    private static class Account {
        final String num;
        final String uuid = UUID.randomUUID().toString();
        String gcmToken;
        Map<String, String> purchase;
        final List<Map<String, String>> watches = new ArrayList<>();

        Account(String num) {
            this.num = num;
        }
    }

    private final Map<String, Account> accountsByNumber = new HashMap<>();
    private final Map<String, Account> accountsByToken = new HashMap<>();

    public static HttpServer start(int port) throws IOException {
        BackendServer backend = new BackendServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                backend.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Backend stand-in on http://127.0.0.1:" + args[0]);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        Map<String, String> body = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (route.equals("POST /reg/_authCode")) {
            String code = body.get("authCode");
            if (code == null || code.isEmpty()) {
                reply(exchange, 400, "{}");
                return;
            }
            Account account = accountsByNumber.computeIfAbsent(code, Account::new);
            if (body.get("gcmToken") != null) {
                account.gcmToken = body.get("gcmToken");
            }
            String token = UUID.randomUUID().toString();
            accountsByToken.put(token, account);
            reply(exchange, 200, json(Map.of("token", token, "num", account.num, "uuid", account.uuid)));
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Account account = auth == null ? null : accountsByToken.get(auth.replaceFirst("^Bearer ", ""));
        if (account == null) {
            reply(exchange, 401, "{}");
            return;
        }
        switch (route) {
            case "POST /push/android":
                account.gcmToken = body.get("gcmToken");
                reply(exchange, 200, "{}");
                break;
            case "GET /account/subscription/android":
                reply(exchange, 200, subscription(account));
                break;
            case "POST /account/subscription/android":
                if (body.get("productId") == null || body.get("purchaseTime") == null) {
                    reply(exchange, 400, "{}");
                    return;
                }
                account.purchase = body;
                reply(exchange, 200, "{}");
                break;
            case "GET /account/watch":
                List<String> items = new ArrayList<>();
                for (Map<String, String> watch : account.watches) {
                    items.add(json(watch));
                }
                reply(exchange, 200, "[" + String.join(",", items) + "]");
                break;
            case "POST /account/watch":
                String pnumber = body.get("pnumber"), name = body.get("name");
                if (pnumber == null || pnumber.isEmpty() || name == null || name.isEmpty()) {
                    reply(exchange, 400, "{}");
                    return;
                }
                account.watches.removeIf(watch -> watch.get("pnumber").equals(pnumber));
                account.watches.add(Map.of("pnumber", pnumber, "name", name));
                reply(exchange, 200, "{}");
                break;
            default:
                reply(exchange, 404, "{}");
        }
    }

    /** Days left and expiry (seconds) from the posted purchase: a week or a month from its time. */
    private static String subscription(Account account) {
        String pushToken = account.gcmToken == null ? ", \"isFCMTokenNull\": true" : "";
        if (account.purchase == null) {
            return "{\"subleft\": null" + pushToken + "}";
        }
        String product = account.purchase.get("productId");
        long expires = Long.parseLong(account.purchase.get("purchaseTime"))
                + (product.equals("wh.sub.week") ? 7 : 30) * DAY_MS;
        long left = Math.max(0, (expires - System.currentTimeMillis() + DAY_MS - 1) / DAY_MS);
        return "{\"subleft\": " + left + ", \"subexpires\": " + expires / 1000
                + ", \"autorenew\": " + "true".equals(account.purchase.get("autoRenewing"))
                + ", \"product\": \"" + product + "\"" + pushToken + "}";
    }

    /** The fields of a flat JSON object, each value as its text. */
    private static Map<String, String> parse(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher m = FIELD.matcher(text);
        while (m.find()) {
            if (m.group(2) != null) {
                fields.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
            } else if (!m.group(3).equals("null")) {
                fields.put(m.group(1), m.group(3));
            }
        }
        return fields;
    }

    private static String json(Map<String, String> fields) {
        List<String> pairs = new ArrayList<>();
        fields.forEach((key, value) -> pairs.add("\"" + key + "\": \"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""));
        return "{" + String.join(", ", pairs) + "}";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
