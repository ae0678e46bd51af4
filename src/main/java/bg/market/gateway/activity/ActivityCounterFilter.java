package bg.market.gateway.activity;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * Брои бизнес заявките към тази инстанция и отделно отговорите на приключването на
 * продажба — вж. {@link #completeAnswered}.
 * <p>
 * Фоновите заявки, които не бива да се броят, се вписват в {@link #BACKGROUND}.
 *
 * @see #BACKGROUND
 */
@Component
public class ActivityCounterFilter implements WebFilter, Ordered {

    /**
     * One path segment: any run of characters without a slash.
     */
    private static final String ID = "[^/]+";

    /** Метод и шаблон на път на фонова заявка; метод {@code null} съвпада с всеки метод. */
    record Background(HttpMethod method, Pattern path) {
        /**
         * Compiled once when the class loads; an invalid regex makes class initialization fail.
         */
        static Background of(HttpMethod method, String regex) {
            return new Background(method, Pattern.compile(regex));
        }

        boolean matches(HttpMethod requestMethod, String requestPath) {
            return (method == null || method.equals(requestMethod)) && path.matcher(requestPath).matches();
        }
    }

    /** Заявки, които клиентите правят сами на фон и които не се броят за бизнес работа. */
    static final List<Background> BACKGROUND = List.of(
            Background.of(HttpMethod.GET, "^/api/till-layouts/?$"),
            Background.of(HttpMethod.GET, "^/api/till-layouts/(?!assets/?$)[^/]+$"),
            Background.of(HttpMethod.GET, "^/api/till-layouts/modules/[^/]+$"),
            Background.of(HttpMethod.GET, "^/api/till-layouts/assets/[^/]+$"),
            Background.of(HttpMethod.GET, "^/api/users/[^/]+/photo$"),
            Background.of(HttpMethod.GET, "^/api/journals/pending$"),
            Background.of(HttpMethod.PUT, "^/api/sales/[^/]+/fiscal-receipt$"),
            Background.of(HttpMethod.PUT, "^/api/sales/[^/]+/fiscal-state$"),
            Background.of(HttpMethod.GET, "^/api/sales/fiscal-pending$"),
            Background.of(HttpMethod.GET, "^/api/registers/pairing-code$"),
            Background.of(HttpMethod.POST, "^/api/products/label-prints/take$"),
            Background.of(HttpMethod.GET, "^/api/sales/activity$")
    );

    /** Хедъри, с които клиентът отбелязва заявката като фонова. */
    public static final String BACKGROUND_HEADER = "X-Market-Background";
    public static final String BACKGROUND_HEADER_NEW = "X-CTRL36-Background";

    /**
     * Only the header's presence is checked, never its value.
     */
    public static boolean background(HttpHeaders headers) {
        return headers.containsKey(BACKGROUND_HEADER) || headers.containsKey(BACKGROUND_HEADER_NEW);
    }

    /**
     * Matches /api/sales/42/complete, but not /api/sales/42/complete/x or /api/sales/complete. Any
     * HTTP method matches.
     */
    private static final Pattern SALE_COMPLETE = Pattern.compile("^/api/sales/" + ID + "/complete$");

    private final Clock clock;

    /** Моментът на стартиране на инстанцията. */
    private final Instant startedAt;

    /**
     * Atomics, because the filter runs concurrently for many requests.
     */
    private final AtomicLong businessRequests = new AtomicLong();

    /** Милисекунди от епохата; 0, докато не е имало бизнес заявка. */
    private final AtomicLong lastBusinessRequestAt = new AtomicLong();

    private final AtomicLong saleCompleteOk = new AtomicLong();
    private final AtomicLong saleComplete5xx = new AtomicLong();
    private final AtomicLong lastSaleComplete5xxAt = new AtomicLong();

    public ActivityCounterFilter() {
        // Stores epoch millis only, so the clock's zone does not affect stored values.
        this(Clock.systemUTC());
    }

    ActivityCounterFilter(Clock clock) {
        this.clock = clock;
        // Taken once, when the bean is constructed.
        this.startedAt = clock.instant();
    }

    @Override
    public int getOrder() {
        // Runs before every other web filter, including RequestTimingFilter at HIGHEST_PRECEDENCE
        // + 1, so a request is counted before any later filter can end it.
        return Ordered.HIGHEST_PRECEDENCE;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        ServerHttpRequest request = exchange.getRequest();
        String path = request.getPath().value();
        // An excluded request passes through with no counter or timestamp touched.
        if (notBusiness(request.getMethod(), path, background(request.getHeaders()))) {
            return chain.filter(exchange);
        }
        businessRequests.incrementAndGet();
        // A nonzero value also means at least one business request has happened.
        lastBusinessRequestAt.set(clock.millis());
        if (SALE_COMPLETE.matcher(path).matches()) {
            ServerHttpResponse response = exchange.getResponse();
            // The status is read just before commit, after downstream has set it. A response that
            // never commits is not counted as answered.
            response.beforeCommit(() -> {
                completeAnswered(response.getStatusCode());
                return Mono.empty();
            });
        }
        return chain.filter(exchange);
    }

    /**
     * {@code true}, когато заявката не трябва да се преброи:
     * <ul>
     *   <li>заявката носи фонов хедър;</li>
     *   <li>{@code /actuator};</li>
     *   <li>{@code /api/replication/**}, {@code /api/cluster/**};</li>
     *   <li>{@code /internal/**};</li>
     *   <li>път от {@link #BACKGROUND}.</li>
     * </ul>
     */
    public static boolean notBusiness(HttpMethod method, String path, boolean backgroundHeader) {
        if (backgroundHeader) {
            return true;
        }
        // These are substring checks, so /x/actuator/health is excluded too. /internal only
        // matches at the root of the path.
        if (path.contains("/actuator/") || path.endsWith("/actuator")
                || path.equals("/internal") || path.startsWith("/internal/")
                || path.contains("/api/replication/")
                || path.contains("/api/cluster/")) {
            return true;
        }
        // The first match returns, and every entry leads to the same result, so list order does
        // not matter.
        for (Background background : BACKGROUND) {
            if (background.matches(method, path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Брои отговора на приключването на продажба: 2xx (и липсващ статус) като успех, 5xx
     * отделно с момента на последния; останалите не се броят.
     */
    void completeAnswered(HttpStatusCode status) {
        // A null status counts as success. 3xx and 4xx are counted nowhere.
        if (status == null || status.is2xxSuccessful()) {
            saleCompleteOk.incrementAndGet();
        } else if (status.is5xxServerError()) {
            saleComplete5xx.incrementAndGet();
            // The timestamp is kept only for 5xx, not for successes.
            lastSaleComplete5xxAt.set(clock.millis());
        }
    }

    /** Моментите са {@code null}, докато не е имало такова събитие. */
    public record Activity(
            Instant startedAt,
            Instant lastBusinessRequestAt,
            long businessRequests,
            long saleCompleteOk,
            long saleComplete5xx,
            Instant lastSaleComplete5xxAt) {}

    public Activity activity() {
        // Each field is read separately, so counters in one snapshot may come from slightly
        // different moments.
        return new Activity(startedAt,
                instant(lastBusinessRequestAt.get()),
                businessRequests.get(),
                saleCompleteOk.get(),
                saleComplete5xx.get(),
                instant(lastSaleComplete5xxAt.get()));
    }

    private static Instant instant(long millis) {
        // 0 means never, so it maps to null rather than to the epoch.
        return millis == 0 ? null : Instant.ofEpochMilli(millis);
    }
}
