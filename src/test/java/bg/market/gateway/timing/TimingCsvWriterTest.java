/*
 * Drives the CSV writer in a temp directory with a fixed clock, so every row and every file name
 * falls on one day. Rows are queued with offer and written by drain. The tests check the header on
 * a new day file, deletion by age, deletion of the oldest days once the total size passes the
 * limit, and dropping of a row that cannot fit.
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

class TimingCsvWriterTest {

    private static final Instant NOW = Instant.parse("2026-03-10T12:00:00Z");
    private static final LocalDate TODAY = LocalDate.parse("2026-03-10");

    @TempDir
    Path dir;

    private TimingCsvWriter writer(int keepDays, long maxBytes) {
        // The header is "h", so a new file starts with that single letter and its line break.
        return new TimingCsvWriter(dir, "gateway", "h", keepDays, maxBytes, 16, Clock.fixed(NOW, ZoneOffset.UTC));
    }

    /** Writes one row of 26 bytes, "2026-03-10T12:00:00.000,x" and its line break. */
    private static void writeRow(TimingCsvWriter writer) {
        assertTrue(writer.offer(NOW.toEpochMilli(), "x"));
        writer.drain();
    }

    /**
     * Creates a day file of the given size under the writer's name pattern gateway-<date>.csv.
     */
    private Path file(LocalDate day, int bytes) throws IOException {
        return Files.write(dir.resolve("gateway-" + day + ".csv"), new byte[bytes]);
    }

    @Test
    void newDayFileStartsWithTheHeader() throws IOException {
        TimingCsvWriter writer = writer(14, 1000);
        writeRow(writer);
        writeRow(writer);
        assertEquals(List.of("h", "2026-03-10T12:00:00.000,x", "2026-03-10T12:00:00.000,x"),
                Files.readAllLines(writer.fileOf(TODAY)));
        assertEquals(2, writer.written());
    }

    @Test
    void daysOlderThanKeepDaysAreDeleted() throws IOException {
        Path old = file(TODAY.minusDays(3), 10);
        Path kept = file(TODAY.minusDays(2), 10);
        // With keepDays 3 and today 03-10, the file from three days back is removed and the one
        // from two days back survives.
        writeRow(writer(3, 1000));
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(kept));
    }

    @Test
    void overTheLimitTheOldestDaysGoAndTodayStays() throws IOException {
        // The files total 20 + 20 + 50 = 90 bytes; one 26-byte row would make 116, over the limit
        // of 100. The oldest day is deleted, and today's file grows from 50 to 76 bytes without a
        // header, since it already exists.
        Path oldest = file(TODAY.minusDays(2), 20);
        Path older = file(TODAY.minusDays(1), 20);
        Path today = file(TODAY, 50);
        TimingCsvWriter writer = writer(14, 100);
        writeRow(writer);
        assertFalse(Files.exists(oldest));
        assertTrue(Files.exists(older));
        assertEquals(76, Files.size(today));

        // Only today's file is left, and it is never deleted, so the next row does not fit.
        Files.delete(older);
        // At 76 bytes, another 26 would make 102, over 100, and nothing else can be removed, so
        // the row is counted as dropped.
        writeRow(writer);
        assertEquals(76, Files.size(today));
        assertEquals(1, writer.dropped());
    }

    @Test
    void batchLargerThanTheLimitIsDropped() {
        // A 20-byte limit is smaller than one 26-byte row, so the row is dropped and no file is
        // created, not even one with just the header.
        TimingCsvWriter writer = writer(14, 20);
        writeRow(writer);
        assertEquals(1, writer.dropped());
        assertEquals(0, writer.written());
        assertFalse(Files.exists(writer.fileOf(TODAY)));
    }
}
