/*
 * Stand-in for the market backend, which is not part of this repository. It answers every request
 * with 200 and a JSON echo of the method, path and query, so that a proxied call can be seen to
 * arrive. Run with: java stubs/Backend.java [port]   (default 8081)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Backend {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = ("{\"method\":" + json(exchange.getRequestMethod())
                    + ",\"path\":" + json(exchange.getRequestURI().getRawPath())
                    + ",\"query\":" + (query == null ? "null" : json(query)) + "}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Backend stand-in on http://localhost:" + port);
    }

    private static String json(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
