/*
 * Checks the recorder that feeds both the in-memory stats and the CSV writer. Background requests
 * always reach the stats but reach the file only when they take at least TimingStats.SLOW_MS. A
 * disabled recorder writes nothing and counts nothing.
 */
package bg.market.gateway.timing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimingRecorderTest {

    private static final Clock CLOCK = Clock.fixed(Instant.parse("2026-03-10T12:00:01Z"), ZoneOffset.UTC);

    @TempDir
    Path dir;

    /**
     * Flushes the queued rows, then reads the day's file, using the same fixed clock as the
     * recorder.
     */
    private List<String> lines(TimingRecorder recorder) throws IOException {
        recorder.writer().drain();
        return Files.readAllLines(recorder.writer().fileOf(LocalDate.now(CLOCK)));
    }

    @Test
    void backgroundRequestsReachTheFileOnlyWhenSlow() throws IOException {
        TimingRecorder recorder = new TimingRecorder(true, dir, 14, 1 << 20, CLOCK);
        recorder.record("GET", "/api/a", 200, TimingStats.SLOW_MS - 1, 3, "backend", true);
        // At exactly SLOW_MS the row is written. The time column is the clock minus the duration:
        // 12:00:01 less 150 ms gives 12:00:00.850. A ttfb of -1 and a null route leave their
        // columns empty, and bg is 1.
        recorder.record("GET", "/api/b", 200, TimingStats.SLOW_MS, -1, null, true);
        assertEquals(List.of(TimingRecorder.HEADER, "2026-03-10T12:00:00.850,GET,/api/b,200,150,,,1"),
                lines(recorder));
        // Both requests reach the stats, even though only one reached the file.
        assertEquals(2, recorder.summary(true, 30).sinceStart().size());
    }

    @Test
    void disabledRecordsNothing() {
        TimingRecorder recorder = new TimingRecorder(false, dir, 14, 1 << 20, CLOCK);
        recorder.record("GET", "/api/a", 200, 10, 3, "backend", false);
        recorder.writer().drain();
        assertFalse(Files.exists(recorder.writer().fileOf(LocalDate.now(CLOCK))));
        assertTrue(recorder.summary(true, 30).sinceStart().isEmpty());
    }
}
