import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the web service's JSON endpoints (MAIN_URL) on 127.0.0.1:PORT: java stubs/ServiceStub.java PORT.
 * api_version.php: the version held for the posted app name; api_kakao.php: a feed for the posted userKey.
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
            URI page = exchange.getRequestURI();
            reply(exchange, userKey.isEmpty() ? "{\"error\":4}" : "{\"error\":0,\"title\":" + quote("A rose from " + userKey)
                    + ",\"desc\":" + quote("Join with my invitation") + ",\"imageURL\":" + quote(page.resolve("images/rose.png").toString())
                    + ",\"link\":" + quote(page.resolve("join.php?ref=" + URLEncoder.encode(userKey, StandardCharsets.UTF_8)).toString()) + "}");
        });
        server.start();
    }

    static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = URLDecoder.decode(pair, StandardCharsets.UTF_8).split("=", 2);
            form.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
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
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
