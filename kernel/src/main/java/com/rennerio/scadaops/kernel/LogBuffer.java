/*
 * Keeps the most recent log records of the process in a fixed-size ring so they can be paged and
 * filtered in memory. shared() creates one buffer the first time it is called and attaches it to
 * the root logger. From then on, every published record is formatted, trimmed and stored under the
 * next sequence number, overwriting the slot of the record CAPACITY sequences older. query walks
 * sequences downward from a cursor, tests each retained entry with matches, and returns a Page
 * carrying the current head, so a caller can page backward with before or poll forward with after.
 * publish and query both lock the buffer itself, which guards next and the ring.
 */
package com.rennerio.scadaops.kernel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * An in-memory ring of the most recent log records, installed on the root logger.
 *
 * <p>Holds the 5 000 most recent records so they can be searched without reading the log files.
 * Records are held as they were written.
 */
public final class LogBuffer extends Handler {

    /**
     * Records kept, and therefore the depth of every query.
     */
    public static final int CAPACITY = 5000;

    /**
     * Longest message stored, in characters.
     */
    static final int MAX_MESSAGE = 8192;

    /**
     * Stack frames kept per exception.
     */
    static final int MAX_FRAMES = 40;

    /**
     * One retained record.
     *
     * @param sequence an increasing integer; the paging cursor
     * @param time     when the record was made
     * @param level    standard level name
     * @param logger   the logger that made it
     * @param message  the formatted message
     * @param thrown   the exception with its causes, or {@code null}
     */
    public record Entry(long sequence, Instant time, String level, String logger, String message,
                        String thrown) {
    }

    /**
     * Entries below a sequence, newest first.
     *
     * @param head    the highest sequence held, so a poller knows where to continue
     * @param entries newest first
     */
    public record Page(long head, List<Entry> entries) {

        public Page {
            // List.copyOf gives an unmodifiable copy, so a Page handed out does not change when
            // the caller's list does.
            entries = List.copyOf(entries);
        }
    }

    /**
     * Set once, under the class lock in shared(); volatile so the unlocked first read there sees a
     * fully built buffer.
     */
    private static volatile LogBuffer shared;

    /**
     * The entry for sequence s lives in slot s % length, so each slot holds only the newest
     * sequence that maps to it.
     */
    private final Entry[] ring;
    /**
     * Next sequence to assign, guarded by this; starting at 1 makes head 0 while empty and lets 0
     * mean "no cursor" for before.
     */
    private long next = 1;
    /**
     * Used only for formatMessage, which fills in the record's parameters; the full line layout of
     * SimpleFormatter is not applied.
     */
    private final Formatter formatter = new SimpleFormatter();

    /**
     * Creates a buffer of the given size. Package-private so tests can use a small one; the
     * gateway uses {@link #shared()}.
     */
    LogBuffer(int capacity) {
        this.ring = new Entry[capacity];
        // Accepting every level here leaves the choice of what arrives to the loggers' own levels.
        setLevel(Level.ALL);
    }

    /** The process-wide buffer, installed on the root logger the first time it is asked for. */
    public static LogBuffer shared() {
        // The common path is one volatile read with no lock.
        LogBuffer current = shared;
        if (current != null) {
            return current;
        }
        synchronized (LogBuffer.class) {
            // Rechecked under the lock so two racing first callers cannot attach two handlers to
            // the root logger.
            if (shared == null) {
                LogBuffer created = new LogBuffer(CAPACITY);
                Logger.getLogger("").addHandler(created);
                // Assigned only after addHandler, so a caller that sees the field set knows the
                // handler is already attached.
                shared = created;
            }
            return shared;
        }
    }

    @Override
    public void publish(LogRecord record) {
        // isLoggable applies this handler's level and filter.
        if (record == null || !isLoggable(record)) {
            return;
        }
        // The message is formatted when it is published, not when it is read.
        String text;
        try {
            // Filling in parameters here fixes the text, even if the parameter objects change
            // after the call.
            text = formatter.formatMessage(record);
        } catch (RuntimeException ex) {
            // A malformed message falls back to its raw text.
            text = String.valueOf(record.getMessage());
        }
        if (text == null) {
            text = "";
        }
        // Example: a 10 000-character message keeps its first 8 192 characters plus one ellipsis,
        // 8 193 in all.
        if (text.length() > MAX_MESSAGE) {
            text = text.substring(0, MAX_MESSAGE) + "…";
        }
        // The throwable is flattened outside the lock, like the message, so the lock covers only
        // the sequence and slot write.
        String failure = record.getThrown() == null ? null : describe(record.getThrown());
        String source = record.getLoggerName() == null ? "" : record.getLoggerName();
        synchronized (this) {
            // Taking the sequence and writing its slot under one lock means a query never sees
            // head count an entry that is not stored yet. With capacity 5 000, sequence 5 001 goes
            // to slot 1 and replaces sequence 1.
            long sequence = next++;
            ring[(int) (sequence % ring.length)] =
                    new Entry(sequence, record.getInstant(), levelName(record.getLevel()),
                            source, text, failure);
        }
    }

    /**
     * Entries matching the filters, newest first.
     *
     * <p>The filters are applied to every retained record, so a page holds only matches.
     *
     * @param before only entries with a sequence below this; {@code 0} for the newest
     * @param after  only entries with a sequence above this
     * @param floor  the minimum level, inclusive, or {@code null}
     * @param logger a logger name, matched on whole dot-separated segments
     * @param text   a case-insensitive substring search over the logger, message, and exception
     * @param limit  at most this many, 1 to 1 000
     * @throws IllegalArgumentException when the limit is out of range
     */
    public Page query(long before, long after, Level floor, String logger, String text, int limit) {
        // Checked before taking the lock, so a bad limit costs nothing.
        if (limit < 1 || limit > 1000) {
            throw new IllegalArgumentException("limit must be 1 to 1000");
        }
        // Lowercased once with Locale.ROOT and matched against fields lowercased the same way, so
        // matching does not depend on the default locale; a blank text means no text filter.
        String needle = text == null || text.isBlank() ? null : text.toLowerCase(Locale.ROOT);
        String under = logger == null || logger.isBlank() ? null : logger.trim();

        List<Entry> found = new ArrayList<>();
        long head;
        synchronized (this) {
            // head is the last sequence assigned, 0 while nothing is stored.
            head = next - 1;
            // Oldest sequence still held. Example: capacity 5 000 and next 7 001 give oldest 2 001
            // and head 7 000.
            long oldest = Math.max(1, next - ring.length);
            // before is exclusive and is clamped to head, so a cursor past the newest simply
            // starts at the newest.
            long from = before > 0 ? Math.min(before - 1, head) : head;
            // Stops at the oldest retained sequence, at after (exclusive), or at limit matches.
            // Entries that fail the filters are not counted, so filling one page may scan the
            // whole ring.
            for (long s = from; s >= oldest && s > after && found.size() < limit; s--) {
                Entry entry = ring[(int) (s % ring.length)];
                if (entry != null && matches(entry, floor, under, needle)) {
                    found.add(entry);
                }
            }
        }
        // head is reported even when nothing matched, so a poller can move its after cursor
        // forward anyway.
        return new Page(head, found);
    }

    private static boolean matches(Entry entry, Level floor, String under, String needle) {
        // Compares the numeric level values, so a FINE floor also admits INFO, WARNING and SEVERE.
        if (floor != null && Level.parse(entry.level()).intValue() < floor.intValue()) {
            return false;
        }
        // Segment match, so "com.example" finds "com.example.http" and not "com.examplehouse".
        // A filter without a dot also matches a logger whose last segment it is.
        if (under != null && !entry.logger().equals(under)
                && !entry.logger().startsWith(under + ".")
                && (under.indexOf('.') >= 0 || !entry.logger().endsWith("." + under))) {
            // Example: filter "http" matches "com.example.http" through the last-segment rule but
            // not "com.example.http.client"; filter "com.example" matches only itself and names
            // below it.
            return false;
        }
        if (needle == null) {
            return true;
        }
        // The text search also covers the flattened exception, which is null when the record had
        // none.
        return entry.logger().toLowerCase(Locale.ROOT).contains(needle)
                || entry.message().toLowerCase(Locale.ROOT).contains(needle)
                || (entry.thrown() != null
                && entry.thrown().toLowerCase(Locale.ROOT).contains(needle));
    }

    /** The level's name; a record without a level reads as INFO. */
    static String levelName(Level level) {
        return level == null ? Level.INFO.getName() : level.getName();
    }

    /**
     * Flattens a throwable, with every distinct non-null {@code cause} under it, as text.
     *
     * <p>Bounded by {@link #MAX_FRAMES} per exception. A cycle is broken rather than followed.
     */
    static String describe(Throwable thrown) {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        // An identity set tracks each throwable object even if its equals is overridden, and the
        // loop ends as soon as an object repeats.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = thrown;
        boolean first = true;
        while (current != null && seen.add(current)) {
            writer.print(first ? "" : "Caused by: ");
            // Prints the throwable's toString, its class name and message.
            writer.println(current);
            StackTraceElement[] frames = current.getStackTrace();
            for (int i = 0; i < Math.min(frames.length, MAX_FRAMES); i++) {
                writer.println("\tat " + frames[i]);
            }
            // Example: 55 frames print the first 40, then "... 15 more".
            if (frames.length > MAX_FRAMES) {
                writer.println("\t... " + (frames.length - MAX_FRAMES) + " more");
            }
            current = current.getCause();
            first = false;
        }
        writer.flush();
        return out.toString();
    }

    /**
     * Records are stored as they are published, so there is nothing pending to flush.
     */
    @Override
    public void flush() {
    }

    @Override
    public void close() {
        // Nothing to release; the records stay in memory.
    }
}
