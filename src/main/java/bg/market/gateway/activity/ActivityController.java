package bg.market.gateway.activity;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Показва брояча на бизнес заявките — {@code GET /internal/activity}.
 * <p>
 * Достъпно е само за заявки, дошли директно от тази машина.
 */
@RestController
public class ActivityController {

    /** Хедъри, които показват, че заявката е минала през прокси. */
    static final List<String> FORWARDED_HEADERS = List.of(
            "Forwarded", "X-Forwarded-For", "X-Forwarded-Host",
            "X-Forwarded-Proto", "X-Forwarded-Port", "X-Forwarded-Prefix", "X-Real-IP");

    private final ActivityCounterFilter counter;

    public ActivityController(ActivityCounterFilter counter) {
        this.counter = counter;
    }

    @GetMapping(value = "/internal/activity", produces = MediaType.APPLICATION_JSON_VALUE)
    public Mono<ResponseEntity<Object>> activity(ServerWebExchange exchange) {
        // Checked before the counters are read, so a remote or proxied caller gets 403 and sees
        // none of them.
        if (!fromThisMachineDirectly(exchange.getRequest())) {
            return Mono.just(ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(Map.of("message", "Само от този компютър.")));
        }
        return Mono.just(ResponseEntity.ok(counter.activity()));
    }

    /**
     * {@code true}, когато заявката е директно от loopback, без следи, че е минала през
     * прокси.
     */
    public static boolean fromThisMachineDirectly(ServerHttpRequest request) {
        InetSocketAddress remote = request.getRemoteAddress();
        // A missing socket address counts as not local. Only a loopback peer can pass.
        if (remote == null || remote.getAddress() == null
                || !remote.getAddress().isLoopbackAddress()) {
            return false;
        }
        HttpHeaders headers = request.getHeaders();
        // A loopback peer may still be a local proxy relaying a remote client, so any forwarding
        // header is enough to reject the request.
        for (String header : FORWARDED_HEADERS) {
            if (headers.containsKey(header)) {
                return false;
            }
        }
        return true;
    }
}
