package bg.market.gateway.timing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * In-memory summary tables: counts, error counts and latency histograms per request kind
 * (background flag, method and template). Two windows share the same buckets: the last 60 minutes
 * (one slot per minute, recycled on wrap-around) and the total since start.
 */
final class TimingStats {

	/** Histogram bucket upper bounds in ms; a final bucket catches everything above the last edge. */
	static final long[] EDGES = {5, 10, 20, 30, 50, 75, 100, 150, 200, 300, 500, 750, 1000, 1500, 2000, 3000, 5000, 10000};
	/** Duration in ms from which a request counts as slow. */
	static final long SLOW_MS = 150;
	/** Distinct request kinds tracked in memory; past that, calls fold into the "(other)" row. */
	static final int MAX_KINDS = 300;
	private static final int SLOTS = 60;

	record Entry(String method, String template, boolean background,
			long count, long errors, long refused, long over150,
			long p50, long p95, long max, long avg) {}

	private static final class Counts {
		long count;
		long errors; // >= 500
		long refused; // 4xx
		long over150;
		long max;
		long sum;
		final long[] buckets = new long[EDGES.length + 1];

		void add(int status, long ms, int bucket) {
			count++;
			if (status >= 500) {
				errors++;
			} else if (status >= 400) {
				refused++;
			}
			if (ms >= SLOW_MS) {
				over150++;
			}
			max = Math.max(max, ms);
			sum += ms;
			buckets[bucket]++;
		}

		void addAll(Counts other) {
			count += other.count;
			errors += other.errors;
			refused += other.refused;
			over150 += other.over150;
			max = Math.max(max, other.max);
			sum += other.sum;
			for (int i = 0; i < buckets.length; i++) {
				buckets[i] += other.buckets[i];
			}
		}

		void clear() {
			count = errors = refused = over150 = max = sum = 0;
			Arrays.fill(buckets, 0L);
		}
	}

	/** One request kind: its 60-minute ring plus its since-start totals, guarded by its own monitor
	 *  so different kinds never contend. */
	private static final class Kind {
		final String method;
		final String template;
		final boolean background;
		final Counts sinceStart = new Counts();
		final Counts[] minutes = new Counts[SLOTS];
		final long[] minuteOf = new long[SLOTS];

		Kind(String method, String template, boolean background) {
			this.method = method;
			this.template = template;
			this.background = background;
			for (int i = 0; i < SLOTS; i++) {
				minutes[i] = new Counts();
				minuteOf[i] = -1;
			}
		}

		synchronized void add(long minute, int status, long ms) {
			int bucket = bucketOf(ms);
			sinceStart.add(status, ms, bucket);
			// The slot is the minute modulo 60, so minutes 125 and 185 share slot 5; the stamp
			// tells them apart, and a newer minute wipes the older counts before adding.
			int slot = Math.floorMod(minute, SLOTS);
			if (minuteOf[slot] != minute) {
				minutes[slot].clear();
				minuteOf[slot] = minute;
			}
			minutes[slot].add(status, ms, bucket);
		}

		/** The last 60 minutes: every slot still holding one of them. */
		synchronized Counts lastHour(long minute) {
			Counts total = new Counts();
			for (int i = 0; i < SLOTS; i++) {
				// Slots are only cleared when reused, so stale ones are skipped by their stamp: at
				// minute 185 only minutes 126 to 185 count.
				if (minuteOf[i] > minute - SLOTS && minuteOf[i] <= minute) {
					total.addAll(minutes[i]);
				}
			}
			return total;
		}

		synchronized Counts sinceStart() {
			// The copy is taken under the monitor, so callers read the totals without holding the
			// lock.
			Counts copy = new Counts();
			copy.addAll(sinceStart);
			return copy;
		}
	}

	private final Map<String, Kind> kinds = new ConcurrentHashMap<>();

	void record(long atMillis, String method, String template, boolean background, int status, long ms) {
		// The b/p prefix keeps background and foreground calls to the same route in separate rows.
		String key = (background ? "b " : "p ") + method + " " + template;
		Kind kind = kinds.get(key);
		if (kind == null) {
			// Past the cap, new kinds share one "(other)" row per background flag, with an empty
			// method; kinds already tracked keep their own rows.
			if (kinds.size() >= MAX_KINDS) {
				key = (background ? "b " : "p ") + OTHER;
				kind = kinds.computeIfAbsent(key, k -> new Kind("", OTHER, background));
			} else {
				kind = kinds.computeIfAbsent(key, k -> new Kind(method, template, background));
			}
		}
		// Negative durations count as 0 ms.
		kind.add(Math.floorDiv(atMillis, 60_000), status, Math.max(0, ms));
	}

	List<Entry> lastHour(long nowMillis, boolean withBackground, int limit) {
		long minute = Math.floorDiv(nowMillis, 60_000);
		return entries(withBackground, limit, k -> k.lastHour(minute));
	}

	List<Entry> sinceStart(boolean withBackground, int limit) {
		return entries(withBackground, limit, Kind::sinceStart);
	}

	private static final String OTHER = "(other)";

	private List<Entry> entries(boolean withBackground, int limit, Function<Kind, Counts> window) {
		List<Entry> out = new ArrayList<>();
		for (Kind kind : kinds.values()) {
			if (kind.background && !withBackground) {
				continue;
			}
			Counts counts = window.apply(kind);
			if (counts.count == 0) {
				continue;
			}
			out.add(new Entry(kind.method, kind.template, kind.background,
					counts.count, counts.errors, counts.refused, counts.over150,
					percentile(counts, 0.50), percentile(counts, 0.95), counts.max,
					Math.round((double) counts.sum / counts.count)));
		}
		out.sort(Comparator.comparingLong(Entry::count).reversed()
				.thenComparing(Entry::template).thenComparing(Entry::method));
		// Longer lists are cut to the limit; a negative limit yields an empty list.
		return out.size() > limit ? List.copyOf(out.subList(0, Math.max(0, limit))) : out;
	}

	/**
	 * Edges are inclusive: 5 ms falls in bucket 0, 6 ms in bucket 1, and anything over 10000 ms in
	 * the overflow bucket 18.
	 */
	static int bucketOf(long ms) {
		for (int i = 0; i < EDGES.length; i++) {
			if (ms <= EDGES[i]) {
				return i;
			}
		}
		return EDGES.length;
	}

	/** The p-th percentile as a bucket's upper bound, capped at the observed max. */
	private static long percentile(Counts counts, double p) {
		// The rank is at least 1. With samples of 12, 18 and 40 ms, p50 has rank 2 and lands in
		// the 20 bucket; p95 has rank 3 and lands in the 50 bucket, which is capped to the max,
		// 40.
		long rank = Math.max(1, (long) Math.ceil(p * counts.count));
		long seen = 0;
		for (int i = 0; i < counts.buckets.length; i++) {
			seen += counts.buckets[i];
			if (seen >= rank) {
				return i < EDGES.length ? Math.min(EDGES[i], counts.max) : counts.max;
			}
		}
		return counts.max;
	}
}
