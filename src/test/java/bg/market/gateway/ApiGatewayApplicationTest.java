/*
 * Starts the whole gateway on a random port against a throwaway loopback HTTP server that echoes
 * the request URI. Real HTTP calls then check the static tool pages, proxying, activity counting,
 * the loopback-only guard on internal endpoints and the timing CSV. The static block runs before
 * the Spring context starts, so properties() can already read the backend's port and the temp
 * directory. Both tests share the one backend and the one timing directory, so counters are
 * checked as before and after differences, not as absolute values.
 */
package bg.market.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

import com.sun.net.httpserver.HttpServer;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApiGatewayApplicationTest {

    /**
     * Created in the static initializer so that it exists before Spring asks for properties; it is
     * stopped only in stopBackend, after all tests.
     */
    private static final HttpServer BACKEND;
    private static final Path TIMING_DIR;

    static {
        try {
            // Binding to port 0 lets the system pick a free port, which properties() reads back
            // through getAddress().
            BACKEND = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            BACKEND.createContext("/", exchange -> {
                // The body echoes the exact URI the backend received, which lets a test see that
                // the gateway forwarded the path unchanged.
                byte[] body = ("backend saw " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            BACKEND.start();
            // Timing CSV files are written here; the second test lists this directory to find the
            // .csv file.
            TIMING_DIR = Files.createTempDirectory("gateway-timing-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // These override the backend address and the timing directory before the application
        // context is built.
        registry.add("market.backend.uri", () -> "http://127.0.0.1:" + BACKEND.getAddress().getPort());
        registry.add("ctrl36.timing.dir", TIMING_DIR::toString);
    }

    @AfterAll
    static void stopBackend() {
        BACKEND.stop(0);
    }

    @Autowired
    WebTestClient client;

    @Test
    void servesTheLandingPageAndTheTools() {
        // Maps each path to an h1 text that must appear in the HTML served there.
        Map<String, String> headings = Map.of(
                "/", "<h1>Market API gateway</h1>",
                "/cash-count-calculator.html", "<h1>Калкулатор за преброяване на касата</h1>",
                "/pos-terminal.html", "<h1>POS терминал</h1>",
                "/warehouse-terminal.html", "<h1>Складов терминал</h1>",
                "/shelf-stocker-terminal.html", "<h1>Терминал за зареждане на рафтове</h1>",
                "/admin-terminal.html", "<h1>Администраторски терминал</h1>");
        // Each page must answer 200 with an HTML content type and contain its heading; the path is
        // the assertion message, so a failure names the page.
        headings.forEach((path, heading) -> client.get().uri(path).exchange()
                .expectStatus().isOk()
                .expectHeader().contentTypeCompatibleWith(MediaType.TEXT_HTML)
                .expectBody(String.class).value(body -> assertTrue(body.contains(heading), path)));
    }

    @Test
    void proxiesCountsAndTimesASaleCompletion() throws Exception {
        // The counters live for the whole context, so a snapshot is taken first and only the
        // changes are asserted.
        Map<String, Object> before = json("/internal/activity");

        // Server-Timing must carry the gateway duration in milliseconds with one decimal, for
        // example gw;dur=12.3.
        client.post().uri("/api/sales/7/complete").exchange()
                .expectStatus().isOk()
                .expectHeader().valueMatches("Server-Timing", "gw;dur=\\d+\\.\\d")
                .expectBody(String.class).isEqualTo("backend saw /api/sales/7/complete");
        // The X-Market-Background header marks this call as background, so it must not raise
        // businessRequests; that is why the expected change below is 1 and not 2.
        client.get().uri("/api/products").header("X-Market-Background", "1").exchange()
                .expectStatus().isOk();

        Map<String, Object> after = json("/internal/activity");
        assertEquals(1, count(after, "businessRequests") - count(before, "businessRequests"));
        assertEquals(1, count(after, "saleCompleteOk") - count(before, "saleCompleteOk"));

        // X-Forwarded-For makes a loopback call look relayed, so /internal/activity refuses it
        // with 403 and its own message.
        client.get().uri("/internal/activity").header("X-Forwarded-For", "10.1.2.3").exchange()
                .expectStatus().isForbidden()
                .expectBody().jsonPath("$.message").isEqualTo("Само от този компютър.");

        // The record is written after the response has gone out, so wait for it.
        Map<String, Object> timing = json("/internal/timing");
        // Polls up to 50 times, 100 ms apart (about five seconds in all), until at least one row
        // is reported as written.
        for (int i = 0; i < 50 && count(timing, "written") < 1; i++) {
            Thread.sleep(100);
            timing = json("/internal/timing");
        }
        // The stats are compared through their string form: the kind must show method POST and the
        // templated path, where 7 became {id}.
        assertTrue(timing.get("sinceStart").toString().contains("method=POST, template=/api/sales/{id}/complete"));
        try (Stream<Path> files = Files.list(TIMING_DIR)) {
            // Reads the first .csv file found in the timing directory.
            List<String> lines = Files.readAllLines(files.filter(f -> f.toString().endsWith(".csv")).findFirst().orElseThrow());
            assertEquals("time,method,template,status,ms,ttfbMs,route,bg", lines.get(0));
            // The sale row must show status 200, route backend and bg 0, since that request
            // carried no background header.
            assertTrue(lines.stream().anyMatch(l -> l.contains(",POST,/api/sales/{id}/complete,200,") && l.endsWith(",backend,0")));
        }
    }

    /**
     * GETs a JSON endpoint, requires 200 and returns the body as a map; JSON numbers may arrive as
     * Integer or Long, which is why count reads them through Number.
     */
    private Map<String, Object> json(String path) {
        return client.get().uri(path).exchange().expectStatus().isOk()
                .expectBody(new ParameterizedTypeReference<Map<String, Object>>() {}).returnResult().getResponseBody();
    }

    private static long count(Map<String, Object> json, String field) {
        return ((Number) json.get(field)).longValue();
    }
}
