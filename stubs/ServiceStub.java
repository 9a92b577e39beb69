import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the web service's JSON endpoints (MAIN_URL), on 127.0.0.1:PORT.
 * Run: java stubs/ServiceStub.java PORT; the app reaches it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * POST api_version.php (name): the version held for that app; POST api_kakao.php (userKey): a feed for that user.
 */
public class ServiceStub {
    static final Map<String, String> VERSIONS = Map.of("com.a815q.rosedaddy", "1.0.1");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/account/api_version.php", exchange -> {
            String version = VERSIONS.get(readForm(exchange).get("name"));
            reply(exchange, version == null ? "{\"error\":-1}" : "{\"error\":0,\"version\":" + quote(version) + "}");
        });
        server.createContext("/account/api_kakao.php", exchange -> {
            String userKey = readForm(exchange).getOrDefault("userKey", "");
            if (userKey.isEmpty()) {
                reply(exchange, "{\"error\":4}");
                return;
            }
            String link = exchange.getRequestURI().resolve("join.php?ref=" + URLEncoder.encode(userKey, StandardCharsets.UTF_8)).toString();
            reply(exchange, "{\"error\":0,\"title\":" + quote("A rose from " + userKey)
                    + ",\"desc\":" + quote("Join with my invitation")
                    + ",\"imageURL\":" + quote(exchange.getRequestURI().resolve("images/rose.png").toString())
                    + ",\"link\":" + quote(link) + "}");
        });
        server.start();
        System.out.println("service stand-in on 127.0.0.1:" + args[0]);
    }

    static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
