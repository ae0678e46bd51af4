/*
 * Tests the in-memory latency stats: how durations map to buckets, and percentiles reported as
 * bucket upper edges capped at the largest value seen. It also covers the one-hour window, the
 * hiding of background kinds unless all are asked for, and the cap on distinct kinds, past which
 * new kinds fold into "(other)".
 */
package bg.market.gateway.timing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class TimingStatsTest {

    private static final long MINUTE = 60_000;

    @Test
    void bucketEdgesAreInclusive() {
        // Bucket edges are inclusive: 5 ms is still bucket 0, 6 ms is bucket 1, and 10000 ms is
        // the last value in bucket 17.
        assertEquals(0, TimingStats.bucketOf(5));
        assertEquals(1, TimingStats.bucketOf(6));
        assertEquals(17, TimingStats.bucketOf(10000));
        assertEquals(18, TimingStats.bucketOf(10001));
    }

    @Test
    void percentilesAreBucketEdgesCappedAtTheMax() {
        TimingStats stats = new TimingStats();
        stats.record(0, "GET", "/a", false, 200, 12);
        stats.record(0, "GET", "/a", false, 503, 18);
        stats.record(0, "GET", "/a", false, 404, 40);
        TimingStats.Entry entry = stats.sinceStart(false, 30).get(0);
        // Durations 12, 18 and 40 ms give a count of 3 and one each of 5xx and 4xx. The percentile
        // fields read 20, the upper edge of the bucket holding 18, and 40, a higher edge capped at
        // the maximum. The last field is 23, the mean 70/3 rounded down.
        assertEquals(new TimingStats.Entry("GET", "/a", false, 3, 1, 1, 0, 20, 40, 40, 23), entry);
    }

    @Test
    void lastHourLeavesOutOlderMinutes() {
        TimingStats stats = new TimingStats();
        stats.record(0, "GET", "/a", false, 200, 1);
        stats.record(2 * MINUTE, "GET", "/a", false, 200, 1);
        stats.record(61 * MINUTE, "GET", "/a", false, 200, 1);
        // At minute 61 the window keeps the records from minutes 2 and 61 and leaves out minute 0.
        assertEquals(2, stats.lastHour(61 * MINUTE, false, 30).get(0).count());
        assertEquals(3, stats.sinceStart(false, 30).get(0).count());
    }

    @Test
    void backgroundKindsOnlyWithAll() {
        TimingStats stats = new TimingStats();
        stats.record(0, "GET", "/a", true, 200, 1);
        assertTrue(stats.sinceStart(false, 30).isEmpty());
        assertEquals(1, stats.sinceStart(true, 30).size());
    }

    @Test
    void newKindsPastTheCapFoldIntoOtherAndTheLimitCuts() {
        TimingStats stats = new TimingStats();
        // Fills the stats with exactly MAX_KINDS distinct kinds.
        for (int i = 0; i < TimingStats.MAX_KINDS; i++) {
            stats.record(0, "GET", "/k" + i, false, 200, 1);
        }
        // A repeat of a known kind still counts under that kind, so /k0 now has 2.
        stats.record(0, "GET", "/k0", false, 200, 1);
        stats.record(0, "GET", "/new1", false, 200, 1);
        stats.record(0, "POST", "/new2", false, 200, 1);
        // Both new kinds, one GET and one POST, land in "(other)" with 2 requests, the same as
        // /k0; the test expects "(other)" first, and a limit of 2 cuts the rest.
        List<TimingStats.Entry> top = stats.sinceStart(false, 2);
        assertEquals(2, top.size());
        assertEquals("(other)", top.get(0).template());
        assertEquals("/k0", top.get(1).template());
        // Every real kind plus the single "(other)" entry.
        assertEquals(TimingStats.MAX_KINDS + 1, stats.sinceStart(false, 1000).size());
    }
}
