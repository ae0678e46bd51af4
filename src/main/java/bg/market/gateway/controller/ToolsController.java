/*
 * Serves six fixed HTML pages over GET. The constructor reads each page once from the classpath as
 * UTF-8 text, and each handler returns its cached string wrapped in a Mono. All reading happens at
 * construction, so a missing or unreadable resource makes the constructor throw IOException and
 * the bean is never created; requests cannot fail on file access. The fields never change after
 * construction, so concurrent requests share the strings without locking.
 */
package bg.market.gateway.controller;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * Отдава статичните HTML страници, заредени веднъж от classpath-а.
 */
@RestController
public class ToolsController {

    /**
     * Each field holds a whole page for the bean's lifetime, so changes to the resource files
     * appear only after a restart.
     */
    private final String landingHtml;
    private final String cashCountCalculatorHtml;
    private final String posTerminalHtml;
    private final String warehouseTerminalHtml;
    private final String shelfStockerTerminalHtml;
    private final String adminTerminalHtml;

    /**
     * Each try-with-resources closes its stream even if copying fails, and the first failure stops
     * the rest of the reads.
     */
    public ToolsController() throws IOException {
        try (InputStream in = new ClassPathResource("landing/index.html").getInputStream()) {
            landingHtml = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }
        try (InputStream in = new ClassPathResource("calculator/cash-count-calculator.html").getInputStream()) {
            cashCountCalculatorHtml = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }
        try (InputStream in = new ClassPathResource("pos-terminal/pos-terminal.html").getInputStream()) {
            posTerminalHtml = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }
        try (InputStream in = new ClassPathResource("warehouse-terminal/warehouse-terminal.html").getInputStream()) {
            warehouseTerminalHtml = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }
        try (InputStream in = new ClassPathResource("shelf-stocker-terminal/shelf-stocker-terminal.html").getInputStream()) {
            shelfStockerTerminalHtml = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }
        try (InputStream in = new ClassPathResource("admin-terminal/admin-terminal.html").getInputStream()) {
            adminTerminalHtml = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * The root path serves the landing page. The other handlers each map one fixed .html path to
     * one cached page, and all of them declare text/html.
     */
    @GetMapping(value = "/", produces = MediaType.TEXT_HTML_VALUE)
    public Mono<String> landing() {
        return Mono.just(landingHtml);
    }

    @GetMapping(value = "/cash-count-calculator.html", produces = MediaType.TEXT_HTML_VALUE)
    public Mono<String> cashCountCalculator() {
        return Mono.just(cashCountCalculatorHtml);
    }

    @GetMapping(value = "/pos-terminal.html", produces = MediaType.TEXT_HTML_VALUE)
    public Mono<String> posTerminal() {
        return Mono.just(posTerminalHtml);
    }

    @GetMapping(value = "/warehouse-terminal.html", produces = MediaType.TEXT_HTML_VALUE)
    public Mono<String> warehouseTerminal() {
        return Mono.just(warehouseTerminalHtml);
    }

    @GetMapping(value = "/shelf-stocker-terminal.html", produces = MediaType.TEXT_HTML_VALUE)
    public Mono<String> shelfStockerTerminal() {
        return Mono.just(shelfStockerTerminalHtml);
    }

    @GetMapping(value = "/admin-terminal.html", produces = MediaType.TEXT_HTML_VALUE)
    public Mono<String> adminTerminal() {
        // This page is served with the same content type as the others, and nothing here restricts
        // who may request it.
        return Mono.just(adminTerminalHtml);
    }
}
