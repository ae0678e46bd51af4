/*
 * Returns the timing summary built by TimingRecorder as JSON. Only requests that
 * ActivityController.fromThisMachineDirectly accepts get the summary; all others receive 403 with
 * a short message body. The all flag is passed through unchanged, and limit is clamped before use.
 */
package bg.market.gateway.timing;

import bg.market.gateway.activity.ActivityController;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Обобщение на измерените времена — {@code GET /internal/timing}.
 *
 * <p>Достъпно е само директно от тази машина, както {@code ActivityController}.</p>
 */
@RestController
public class TimingController {

    private final TimingRecorder recorder;

    public TimingController(TimingRecorder recorder) {
        this.recorder = recorder;
    }

    @GetMapping(value = "/internal/timing", produces = MediaType.APPLICATION_JSON_VALUE)
    public Mono<ResponseEntity<Object>> timing(ServerWebExchange exchange,
                                               @RequestParam(name = "all", defaultValue = "false") boolean all,
                                               @RequestParam(name = "limit", defaultValue = "30") int limit) {
        // This is the same loopback-and-no-forwarding-header check as the activity endpoint, and
        // it runs before any summary is built.
        if (!ActivityController.fromThisMachineDirectly(exchange.getRequest())) {
            return Mono.just(ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(Map.of("message", "Само от този компютър.")));
        }
        // Clamps limit to 1..300: limit=0 or -5 gives 1, the default 30 stays 30, and 1000 becomes
        // 300.
        int rows = Math.max(1, Math.min(limit, 300));
        return Mono.just(ResponseEntity.ok(recorder.summary(all, rows)));
    }
}
