/*
 * Records each finished request in in-memory tables keyed by background flag, method and template.
 * It also queues a CSV line for the request to a writer for the "gateway" files, unless it is a
 * fast background request. summary() reads both back as writer counters plus last-hour and
 * since-start tables. Settings take ctrl36 properties first, then market ones, then the defaults.
 */
package bg.market.gateway.timing;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TimingRecorder implements AutoCloseable {

	static final String HEADER = "time,method,template,status,ms,ttfbMs,route,bg";
	/** Capacity of the write queue; requests never block on the disk. */
	static final int QUEUE = 4096;

	private final boolean enabled;
	private final Clock clock;
	private final Instant startedAt;
	private final TimingCsvWriter writer;
	private final TimingStats stats = new TimingStats();

	@Autowired
	public TimingRecorder(
			@Value("${ctrl36.timing.enabled:${market.timing.enabled:true}}") boolean enabled,
			@Value("${ctrl36.timing.dir:${market.timing.dir:}}") String dir,
			@Value("${ctrl36.timing.keep-days:${market.timing.keep-days:14}}") int keepDays,
			@Value("${ctrl36.timing.gateway-max-mb:${market.timing.gateway-max-mb:100}}") long maxMegabytes) {
		// Megabytes become bytes, so the default 100 gives 104,857,600.
		this(enabled, folder(dir), keepDays, maxMegabytes * 1024L * 1024, Clock.systemDefaultZone());
	}

	TimingRecorder(boolean enabled, Path dir, int keepDays, long maxBytes, Clock clock) {
		this.enabled = enabled;
		this.clock = clock;
		this.startedAt = clock.instant();
		this.writer = new TimingCsvWriter(dir, "gateway", HEADER, keepDays, maxBytes, QUEUE, clock);
	}

	/** The configured folder if one is set; otherwise one folder under the system temp dir. */
	static Path folder(String configured) {
		if (configured == null || configured.isBlank()) {
			// A blank or missing setting lands in market-timing under java.io.tmpdir, or under the
			// working directory if that property is unset.
			return Path.of(System.getProperty("java.io.tmpdir", "."), "market-timing");
		}
		return Path.of(configured.trim());
	}

	public void record(String method, String template, int status, long ms, long ttfbMs, String route,
			boolean background) {
		if (!enabled) {
			return;
		}
		try {
			long now = clock.millis();
			// Stats see every request, background ones included; only the CSV output is filtered.
			stats.record(now, method, template, background, status, ms);
			// Background requests go to the summary only, except one slow enough to be worth a
			// line of its own.
			if (!background || ms >= TimingStats.SLOW_MS) {
				// The line is stamped with the request start, now minus ms, so 10,000 and 200 give
				// 9,800; a negative ttfbMs leaves its field empty.
				writer.offer(now - ms, method + "," + template + "," + status + "," + ms + ","
						+ (ttfbMs < 0 ? "" : Long.toString(ttfbMs)) + "," + csv(route) + "," + (background ? 1 : 0));
			}
		} catch (RuntimeException e) {
			// Timing errors are swallowed.
		}
	}

	public record Summary(Instant startedAt, Instant at, long written, long dropped,
			List<TimingStats.Entry> lastHour, List<TimingStats.Entry> sinceStart) {}

	public Summary summary(boolean withBackground, int limit) {
		// One clock reading serves both the reported time and the last-hour window, so the two
		// agree.
		long now = clock.millis();
		return new Summary(startedAt, Instant.ofEpochMilli(now), writer.written(), writer.dropped(),
				stats.lastHour(now, withBackground, limit), stats.sinceStart(withBackground, limit));
	}

	/** For tests: the underlying CSV writer. */
	TimingCsvWriter writer() {
		return writer;
	}

	private static String csv(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(Math.min(value.length(), 80));
		// Routes are cut to 80 characters, and commas, quotes and line breaks become underscores,
		// so "a,b" lands as "a_b" in one field.
		for (int i = 0; i < value.length() && i < 80; i++) {
			char c = value.charAt(i);
			out.append(c == ',' || c == '"' || c == '\n' || c == '\r' ? '_' : c);
		}
		return out.toString();
	}

	@Override
	public void close() {
		writer.close();
	}
}
