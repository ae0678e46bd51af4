package bg.market.gateway.timing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Записва редове с измервания в CSV файлове по един на ден ({@code prefix-yyyy-MM-dd.csv}).
 * <p>
 * Редовете се приемат без блокиране в ограничена опашка и се записват от отделна фонова
 * нишка. Пази се не повече от {@code keepDays} дни и общо не повече от {@code maxBytes}
 * байта; при препълване редовете се отхвърлят и се броят в {@link #dropped()}.
 */
public final class TimingCsvWriter implements AutoCloseable {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ISO_LOCAL_DATE;
    /**
     * The format carries no zone. Times are rendered in the clock's zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private final Path dir;
    private final String prefix;
    private final String header;
    private final int keepDays;
    private final long maxBytes;
    private final Clock clock;

    /** Ограничена опашка — пълна опашка означава отхвърлен ред, не чакане. */
    private final BlockingQueue<Row> queue;

    private record Row(long at, String columns) {
    }

    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong written = new AtomicLong();

    /** Приети редове, които още не са обработени. */
    private final AtomicLong pending = new AtomicLong();

    /** Нишката и {@link #drain()} не пишат едновременно. */
    private final Object writing = new Object();

    private volatile Thread thread;
    private volatile boolean closed;

    /** Денят, за който последно е правено почистване. */
    private LocalDate cleanedFor;

    /** Общият размер на файловете с този префикс според последното почистване и записите след него. */
    private long prefixBytes;

    public TimingCsvWriter(Path dir, String prefix, String header,
                           int keepDays, long maxBytes, int queueSize, Clock clock) {
        this.dir = dir;
        this.prefix = prefix;
        this.header = header;
        // Values below 1 become 1. keepDays 0 therefore keeps only today's file.
        this.keepDays = Math.max(1, keepDays);
        this.maxBytes = Math.max(1, maxBytes);
        this.clock = clock;
        this.queue = new ArrayBlockingQueue<>(Math.max(1, queueSize));
    }

    /**
     * Поставя реда за запис, без да блокира. Ако опашката е пълна или писачът е затворен,
     * редът се отхвърля.
     *
     * @return дали редът е приет
     */
    public boolean offer(long atMillis, String columns) {
        try {
            // Counted before queueing, so the writer thread can never decrement it first and
            // drain() never sees fewer pending rows than are really queued.
            pending.incrementAndGet();
            if (closed || !queue.offer(new Row(atMillis, columns))) {
                pending.decrementAndGet();
                dropped.incrementAndGet();
                return false;
            }
            // The thread starts lazily, on the first accepted row.
            startIfNeeded();
            return true;
        } catch (RuntimeException | Error any) {
            // записът на измерване никога не бива да проваля извикващия
            dropped.incrementAndGet();
            return false;
        }
    }

    public long dropped() {
        return dropped.get();
    }

    public long written() {
        return written.get();
    }

    public Path dir() {
        return dir;
    }

    Path fileOf(LocalDate day) {
        return dir.resolve(prefix + "-" + DAY.format(day) + ".csv");
    }

    private void startIfNeeded() {
        // An unlocked fast path on the volatile field. The lock below rechecks it.
        if (thread != null) {
            return;
        }
        synchronized (this) {
            // Checking closed here keeps a thread from starting after close().
            if (thread != null || closed) {
                return;
            }
            Thread writer = new Thread(this::run, "timing-writer-" + prefix);
            // A daemon thread never holds the JVM open at exit.
            writer.setDaemon(true);
            writer.setPriority(Thread.MIN_PRIORITY);
            thread = writer;
            writer.start();
        }
    }

    private void run() {
        while (!closed) {
            try {
                // The timeout makes the loop recheck closed at least once a second.
                Row first = queue.poll(1, TimeUnit.SECONDS);
                if (first == null) {
                    continue;
                }
                List<Row> batch = new ArrayList<>();
                batch.add(first);
                // взима наведнъж и всичко останало в опашката
                queue.drainTo(batch);
                write(batch);
            } catch (InterruptedException end) {
                // Rows still queued are left for drain().
                return;
            } catch (RuntimeException | Error keepGoing) {
                // грешка при една партида не спира нишката
            }
        }
    }

    /** Записва оставащото в опашката и чака до 5 секунди всички приети редове да бъдат обработени. */
    void drain() {
        List<Row> batch = new ArrayList<>();
        queue.drainTo(batch);
        if (!batch.isEmpty()) {
            write(batch);
        }
        // Waits up to 5 s for rows the writer thread has already taken but not yet finished.
        long until = System.nanoTime() + 5_000_000_000L;
        while (pending.get() > 0 && System.nanoTime() < until) {
            Thread.onSpinWait();
            Thread.yield();
        }
    }

    private void write(List<Row> batch) {
        try {
            // Also guards cleanedFor and prefixBytes, which are plain fields shared by the writer
            // thread and drain().
            synchronized (writing) {
                // поредните редове от един и същи ден отиват в един файл наведнъж
                for (int i = 0; i < batch.size();) {
                    // Rows keep their arrival order and only consecutive runs are grouped. Days A,
                    // B, A therefore cause three appends.
                    LocalDate day = dayOf(batch.get(i).at());
                    int end = i;
                    while (end < batch.size() && dayOf(batch.get(end).at()).equals(day)) {
                        end++;
                    }
                    writeDay(day, batch.subList(i, end));
                    i = end;
                }
            }
        } finally {
            // Runs in finally, even when writing failed, so drain() never waits out its 5 s for
            // rows that will never be written.
            pending.addAndGet(-batch.size());
        }
    }

    private void writeDay(LocalDate day, List<Row> rows) {
        try {
            Files.createDirectories(dir);

            LocalDate today = LocalDate.now(clock);
            // Cleanup runs on the first write after start and then once per calendar day in the
            // clock's zone.
            if (!today.equals(cleanedFor)) {
                cleanedFor = today;
                prefixBytes = clean(today, maxBytes);
            }

            Path file = fileOf(day);
            // A missing file reads as size 0, so a new file starts with the header.
            byte[] bytes = render(rows, sizeOf(file) == 0);

            // партида, по-голяма от целия лимит, не може да се запише изобщо
            if (bytes.length > maxBytes) {
                dropped.addAndGet(rows.size());
                return;
            }

            if (prefixBytes + bytes.length > maxBytes) {
                // Leaves room for this batch: with maxBytes 1000 and a 200-byte batch, cleanup
                // aims for at most 800.
                prefixBytes = clean(today, maxBytes - bytes.length);

                // почистването може да е изтрило файла на този ден, затова заглавният ред
                // се преценява наново
                bytes = render(rows, sizeOf(file) == 0);
                if (prefixBytes + bytes.length > maxBytes) {
                    dropped.addAndGet(rows.size());
                    return;
                }
            }

            Files.write(file, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // Tracked incrementally and recomputed from disk only on the next cleanup.
            prefixBytes += bytes.length;
            written.addAndGet(rows.size());
        } catch (IOException | RuntimeException lost) {
            // Failed rows are counted as dropped and never retried.
            dropped.addAndGet(rows.size());
        }
    }

    private byte[] render(List<Row> rows, boolean withHeader) {
        StringBuilder out = new StringBuilder();
        if (withHeader) {
            out.append(header).append('\n');
        }
        for (Row row : rows) {
            out.append(TIME.format(LocalDateTime.ofInstant(
                            Instant.ofEpochMilli(row.at()), clock.getZone())))
                    .append(',').append(row.columns()).append('\n');
        }
        // Length is measured in UTF-8 bytes, the same as on disk.
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Трие файловете, по-стари от {@code keepDays}, после най-старите преди днес, докато
     * общият размер влезе в лимита. Връща общия размер на оставените файлове.
     */
    long clean(LocalDate today) {
        return clean(today, maxBytes);
    }

    private long clean(LocalDate today, long limit) {
        TreeMap<LocalDate, Path> files = new TreeMap<>();
        // The glob is broad. Names whose date does not parse are skipped and never deleted.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, prefix + "-*.csv")) {
            for (Path file : stream) {
                LocalDate day = dayOfName(file.getFileName().toString());
                if (day != null) {
                    files.put(day, file);
                }
            }
        } catch (IOException | RuntimeException cannotList) {
            // папката не може да се прочете — огромен размер, за да не се пише над лимита
            return Long.MAX_VALUE / 2;
        }

        // With keepDays 7 and today as day 10, days 4..10 are kept.
        LocalDate oldestKept = today.minusDays(keepDays - 1L);
        long total = 0;
        // оставените файлове, от най-стария към най-новия
        List<Path> kept = new ArrayList<>();
        for (Map.Entry<LocalDate, Path> entry : files.entrySet()) {
            if (entry.getKey().isBefore(oldestKept)) {
                deleteQuietly(entry.getValue());
                continue;
            }
            kept.add(entry.getValue());
            total += sizeOf(entry.getValue());
        }

        // при надвишен лимит се трият най-старите дни; днешният файл не се трие
        for (Path file : kept) {
            if (total <= limit) {
                break;
            }
            LocalDate day = dayOfName(file.getFileName().toString());
            // kept is sorted, so once today is reached nothing older remains. The total may then
            // stay above the limit.
            if (day == null || !day.isBefore(today)) {
                break;
            }
            long size = sizeOf(file);
            // Only a deleted file reduces the total. A file that cannot be deleted still counts.
            if (deleteQuietly(file)) {
                total -= size;
            }
        }
        return total;
    }

    private LocalDate dayOfName(String name) {
        String start = prefix + "-";
        if (!name.startsWith(start) || !name.endsWith(".csv")) {
            return null;
        }
        String day = name.substring(start.length(), name.length() - ".csv".length());
        try {
            return LocalDate.parse(day, DAY);
        } catch (DateTimeParseException notOurs) {
            return null;
        }
    }

    private LocalDate dayOf(long atMillis) {
        // The clock's zone, the same zone cleanup uses for today.
        return LocalDate.ofInstant(Instant.ofEpochMilli(atMillis), clock.getZone());
    }

    private static long sizeOf(Path file) {
        try {
            return Files.size(file);
        } catch (IOException missing) {
            return 0;
        }
    }

    private static boolean deleteQuietly(Path file) {
        try {
            return Files.deleteIfExists(file);
        } catch (IOException stuck) {
            return false;
        }
    }

    @Override
    public void close() {
        // Set first, so no new row is accepted and the writer loop ends within one poll timeout.
        closed = true;
        Thread writer = thread;
        if (writer != null) {
            try {
                // Up to 2 s: roughly one poll timeout plus the batch in progress.
                writer.join(2000);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
        // Writes whatever is still queued, on the closing thread.
        drain();
    }
}
