package bg.market.gateway.timing;

import bg.market.gateway.activity.ActivityCounterFilter;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;
import reactor.core.publisher.SignalType;

/**
 * Мери колко време отнема всяка заявка през gateway-а.
 * <p>
 * Времето до изпращането на хедърите се добавя в отговора като {@code Server-Timing}, а
 * след края на заявката измерването се предава на {@link TimingRecorder}. Грешка при
 * измерването никога не проваля самата заявка.
 */
@Component
public class RequestTimingFilter implements WebFilter, Ordered {

    public static final String HEADER = "Server-Timing";

    private final TimingRecorder recorder;

    public RequestTimingFilter(TimingRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public int getOrder() {
        // Runs right after ActivityCounterFilter, so the measurement covers every later filter and
        // the routed call.
        return Ordered.HIGHEST_PRECEDENCE + 1;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        ServerHttpRequest request = exchange.getRequest();
        String path = request.getPath().value();
        // Narrower than notBusiness: background requests are still timed and only flagged in the
        // record.
        if (notTimed(path)) {
            return chain.filter(exchange);
        }

        // nanoTime rather than wall clock, so clock adjustments do not skew durations.
        long started = System.nanoTime();
        // Stays -1 if the response never commits, for example when the client cancels.
        AtomicLong headersOut = new AtomicLong(-1);
        ServerHttpResponse response = exchange.getResponse();
        try {
            response.beforeCommit(() -> {
                try {
                    long nanos = System.nanoTime() - started;
                    headersOut.set(nanos);
                    response.getHeaders().add(HEADER,
                            "gw;dur=" + String.format(Locale.ROOT, "%.1f", nanos / 1_000_000.0));
                } catch (RuntimeException ignored) {
                    // хедърът не е задължителен — отговорът продължава без него
                }
                return Mono.empty();
            });
        } catch (RuntimeException ex) {
            // без куката няма какво да се мери — заявката минава без измерване
            return chain.filter(exchange);
        }

        // doFinally fires on complete, error and cancel, so each timed request is recorded exactly
        // once.
        return chain.filter(exchange).doFinally(signal -> {
            try {
                // Integer division truncates: 1_999_999 ns gives 1 ms.
                long ms = (System.nanoTime() - started) / 1_000_000;
                long ttfb = headersOut.get();
                // ttfb stays -1 when headers never went out. The last argument flags requests that
                // are not business requests.
                recorder.record(
                        String.valueOf(request.getMethod()),
                        PathTemplate.of(path),
                        status(signal, response.getStatusCode()),
                        ms,
                        ttfb < 0 ? -1 : ttfb / 1_000_000,
                        routeOf(exchange),
                        ActivityCounterFilter.notBusiness(
                                request.getMethod(), path, ActivityCounterFilter.background(request.getHeaders())));
            } catch (RuntimeException ignored) {
                // грешка при записа на измерването не засяга заявката
            }
        });
    }

    /**
     * Не се мерят:
     * <ul>
     *   <li>{@code /actuator};</li>
     *   <li>{@code /internal}.</li>
     * </ul>
     */
    static boolean notTimed(String path) {
        return path.contains("/actuator/")
                || path.endsWith("/actuator")
                || path.equals("/internal")
                || path.startsWith("/internal/");
    }

    /**
     * Статусът, с който е завършила заявката. Прекъсната от клиента заявка се отчита като
     * 499, а липсващ статус — като 200.
     */
    static int status(SignalType signal, HttpStatusCode status) {
        if (signal == SignalType.CANCEL) {
            // Non-standard 499, kept apart from real server statuses.
            return 499;
        }
        return status == null ? 200 : status.value();
    }

    /** Id на маршрута, избран от gateway-а, или {@code null}. */
    private static String routeOf(ServerWebExchange exchange) {
        Object route = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
        // Null when the request was not matched to a gateway route, such as the local controllers.
        return route instanceof Route r ? r.getId() : null;
    }
}
