/*
 * Moves audit journal records older than a configured number of days into JSON-lines archive
 * files, and asks the journal to remove them only after each file has been read back and verified.
 * decode, encode, parse and check turn the stored or submitted setting into days and a folder, and
 * directory resolves that folder. start schedules an hourly tick that calls run on the active node
 * when a run is requested or due. run reads the settings fresh, clears leftover partial files and
 * passes each journal batch to archive, which writes, renames, fsyncs, verifies and then removes.
 * Every outcome is logged as an archive run, which sets the next due time and feeds view and
 * health.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Bounds the audit journal without giving up tamper evidence.
 *
 * <p>Records older than the retention period are written to a JSON-lines file
 * before anything is removed: one file per batch, named by the range it holds,
 * with a header naming the range and a trailer naming its count and last hash.
 * A file that cannot be read back and verified is set aside and its records
 * are left in the journal.</p>
 *
 * <p>Only the active node archives.</p>
 */
public final class AuditRetention implements AutoCloseable {
    private static final System.Logger LOG = System.getLogger(AuditRetention.class.getName());

    public static final String SETTING = "audit.retention";
    public static final NamespacedId CHANGE = new NamespacedId("com.rennerio.scadaops/audit.retention");
    public static final NamespacedId ARCHIVE = new NamespacedId("com.rennerio.scadaops/audit.archive");
    /**
     * The health check uses the same string as the setting key for its id.
     */
    public static final String CHECK = SETTING;

    /**
     * decode clamps stored days into MIN_DAYS..MAX_DAYS, while check rejects values outside that
     * range; DEFAULT_DAYS is used when the stored value has no usable days.
     */
    public static final int DEFAULT_DAYS = 365;
    public static final int MIN_DAYS = 30;
    public static final int MAX_DAYS = 3650;
    public static final String DEFAULT_FOLDER = "audit-archive";
    /** How long after the last logged run the next one is due. */
    public static final Duration EVERY = Duration.ofDays(1);
    /**
     * The scheduler wakes about hourly, but tick only runs once EVERY has passed, so a due run
     * starts within roughly an hour of falling due.
     */
    static final Duration TICK = Duration.ofHours(1);
    /** Caps the number of files one run writes. */
    static final int MAX_FILES = 100;

    /**
     * Used both to build archive names and in the glob that removePartials matches, so changing
     * either leaves older partial files unmatched.
     */
    static final String PREFIX = "scadaops-audit-";
    static final String SUFFIX = ".jsonl";
    /**
     * Names carry the run's instant in UTC to the second. A second file for the same range in the
     * same second would collide, and archive refuses that.
     */
    private static final DateTimeFormatter FILE_TIME =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    /**
     * A null directory means the default folder under home; check only accepts a non-null
     * directory if it is absolute.
     */
    public record Settings(int days, String directory) {
        public static final Settings DEFAULT = new Settings(DEFAULT_DAYS, null);
    }

    private final DurableAudit audit;
    private final Clock clock;
    private final Supplier<Settings> settings;
    private final Path home;
    private final BooleanSupplier active;
    private final Function<Map<String, String>, DurableAudit.Event> events;
    /**
     * The maximum number of records per archive file, passed to archiveBatch on every pass; the
     * constructor only accepts values of one or more.
     */
    private final int batch;

    /** @param events builds the audit record a removal produces */
    AuditRetention(DurableAudit audit, Clock clock, Supplier<Settings> settings,
                   Path home, BooleanSupplier active,
                   Function<Map<String, String>, DurableAudit.Event> events, int batch) {
        this.audit = Objects.requireNonNull(audit);
        this.clock = Objects.requireNonNull(clock);
        this.settings = Objects.requireNonNull(settings);
        this.home = Objects.requireNonNull(home);
        this.active = Objects.requireNonNull(active);
        this.events = Objects.requireNonNull(events);
        if (batch < 1) throw new IllegalArgumentException("batch");
        this.batch = batch;
    }

    /** Reads the stored value; days out of range are clamped into it. */
    public static Settings decode(String json) {
        // No stored value yields the defaults: 365 days in the home archive folder.
        if (json == null) return Settings.DEFAULT;
        JsonNode n = CanonicalJson.object(json);
        // A missing or non-integer days falls back to DEFAULT_DAYS rather than failing, so a
        // damaged stored value still produces usable settings.
        int days = n.path("days").canConvertToInt() ? n.path("days").asInt() : DEFAULT_DAYS;
        // For example, 10 becomes 30 and 5000 becomes 3650.
        days = Math.max(MIN_DAYS, Math.min(MAX_DAYS, days));
        // A non-text directory becomes null, meaning the default folder. Unlike parse, decode does
        // not check the path.
        String directory = n.path("directory").isTextual() ? n.path("directory").asText() : null;
        return new Settings(days, directory);
    }

    public static String encode(Settings s) {
        // Insertion order keeps days before directory, and the directory key is present even when
        // null.
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("days", s.days());
        node.put("directory", s.directory());
        return CanonicalJson.encode(node);
    }

    /** Validates a change against what this host can actually do. */
    public Settings parse(JsonNode body) {
        JsonNode days = body.path("days");
        // Fractions such as 30.5 and numbers beyond int range are refused.
        if (!days.isIntegralNumber() || !days.canConvertToInt()) {
            throw invalid("days must be a whole number of days");
        }
        String directory = null;
        JsonNode folder = body.path("directory");
        // A blank string is treated like null, meaning the default folder. Surrounding whitespace
        // is stripped from a real path.
        if (folder.isTextual() && !folder.asText().isBlank()) {
            directory = folder.asText().strip();
        } else if (!folder.isMissingNode() && !folder.isNull() && !folder.isTextual()) {
            throw invalid("directory must be a folder path or null");
        }
        Settings s = new Settings(days.asInt(), directory);
        check(s);
        return s;
    }

    /** Refuses a change this host could not honour, before it is recorded. */
    public void check(Settings s) {
        if (s.days() < MIN_DAYS || s.days() > MAX_DAYS) {
            throw invalid("Keep audit records " + MIN_DAYS + " to " + MAX_DAYS + " days");
        }
        if (s.directory() != null) {
            // Caps the length at 1024 characters and refuses embedded newlines before the string
            // is parsed as a path.
            if (s.directory().length() > 1024 || s.directory().contains("\n")) {
                throw invalid("The archive folder is not a valid path");
            }
            Path path;
            try {
                // Path.of throws an unchecked InvalidPathException for strings the platform cannot
                // parse, which is reported here as a configuration error.
                path = Path.of(s.directory());
            } catch (RuntimeException ex) {
                throw invalid("The archive folder is not a valid path");
            }
            // A relative folder is refused, so the archive location does not depend on the
            // process's working directory.
            if (!path.isAbsolute()) {
                throw invalid("The archive folder must be an absolute path");
            }
        }
        // The default folder is checked as well. Accepting a change may therefore create the
        // folder, and it fails when the host cannot write there.
        checkDirectory(directory(s));
    }

    /** Where this settings' archives go. */
    public Path directory(Settings s) {
        // The default resolves against home, so a relative home still gives an absolute folder.
        return s.directory() == null
                ? home.resolve(DEFAULT_FOLDER).toAbsolutePath()
                : Path.of(s.directory()).toAbsolutePath();
    }

    /** Creates the folder if missing and refuses one that is not a writable folder. */
    private static void checkDirectory(Path path) {
        // A missing folder is created, including missing parents; a creation failure, including a
        // permission refusal, becomes an INVALID_CONFIGURATION failure.
        if (!Files.exists(path)) {
            try {
                Files.createDirectories(path);
            } catch (IOException | SecurityException ex) {
                throw invalid("The archive folder " + path + " does not exist and the gateway cannot create it");
            }
        }
        if (!Files.isDirectory(path)) {
            throw invalid("The archive folder " + path + " is not a folder");
        }
        if (!Files.isWritable(path)) {
            throw invalid("The gateway cannot write to the archive folder " + path);
        }
    }

    /**
     * Returns the failure rather than throwing it, so each caller's throw statement shows the
     * exit. Failure is thrown from methods that declare no checked exceptions, so it is unchecked.
     */
    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }

    // ---- lifecycle --------------------------------------------------------------

    private ScheduledExecutorService executor;
    /**
     * Set by request on any thread and cleared by tick; volatile so the scheduler thread sees the
     * write.
     */
    private volatile boolean requested;
    /**
     * Kept in memory so health can still warn when logging the failed run itself failed and the
     * journal shows no runs.
     */
    private volatile DurableAudit.ArchiveRun lastFailure;

    /**
     * Starts the scheduler. When no run has been logged yet, a start run is
     * logged so the first archive comes a day later.
     *
     * <p>A second call does nothing.</p>
     */
    public synchronized void start() {
        // A repeat call is ignored; after close sets this back to null, start can schedule again.
        if (executor != null) return;
        try {
            // The start run is what the first schedule is measured from.
            if (audit.archiveRuns(1).isEmpty()) {
                // The start run covers an empty range (after equals through, count 0) at the
                // current anchor, so it removes nothing but dates the schedule.
                long anchor = audit.anchor().sequence();
                audit.logArchiveRun(new DurableAudit.ArchiveRun(clock.instant(), true,
                        anchor, anchor, 0, null, null,
                        "Audit retention started; the first archive runs a day later"));
            }
        } catch (RuntimeException ex) {
            // When this log fails, the scheduler still starts. nextRun then returns null, so the
            // first tick on the active node runs at once.
            LOG.log(System.Logger.Level.WARNING, "Audit retention start not logged", ex);
        }
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "scadaops-audit-retention");
            // A daemon thread does not keep the JVM alive at shutdown.
            t.setDaemon(true);
            return t;
        });
        // The first tick comes 300 seconds after start, and each later one an hour after the
        // previous tick ends, so a long run pushes the next tick back.
        executor.scheduleWithFixedDelay(this::tickQuietly, 300, TICK.toSeconds(), TimeUnit.SECONDS);
    }

    @Override
    public synchronized void close() {
        // shutdownNow interrupts a tick in progress.
        if (executor != null) executor.shutdownNow();
        executor = null;
    }

    private void tickQuietly() {
        try {
            // A scheduled task that throws stops its later executions, so exceptions are caught
            // here to keep the hourly schedule alive.
            tick();
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Audit retention check failed", ex);
        }
    }

    /**
     * On the active node, runs when a run was requested, none has been logged,
     * or a day has passed since the last logged run.
     */
    synchronized List<DurableAudit.ArchiveRun> tick() {
        // On the standby, requested stays set, so an operator's request waits until this node
        // becomes active.
        if (!active.getAsBoolean()) return List.of();
        Instant next = nextRun();
        // With the last run logged at T, a tick at T plus 23 hours is not due, while one at
        // exactly T plus 24 hours is, because isBefore is false at equality.
        boolean due = requested || next == null || !clock.instant().isBefore(next);
        if (!due) return List.of();
        // Cleared before running: a request arriving during run is kept for the next tick.
        requested = false;
        return run();
    }

    /** Runs on the next tick regardless of the schedule, for an operator asking for an archive now. */
    void request() {
        // Not synchronized, so it never waits for a run in progress.
        requested = true;
    }

    /** When the scheduler will next try; null when nothing has run, which makes it due at once. */
    Instant nextRun() {
        List<DurableAudit.ArchiveRun> runs = audit.archiveRuns(1);
        // archiveRuns(1) is read as the latest run, and the next is due one EVERY after it.
        return runs.isEmpty() ? null : runs.getFirst().at().plus(EVERY);
    }

    // ---- the work ---------------------------------------------------------------

    /**
     * Archives records older than the retention period, one file per batch and
     * at most {@link #MAX_FILES} files per run. The settings are read fresh each
     * run.
     *
     * <p>The first failure stops the run and is logged; its records stay in the
     * journal for the next run. When nothing is old enough, an empty run is
     * logged.</p>
     */
    synchronized List<DurableAudit.ArchiveRun> run() {
        // One instant serves for the cutoff, every file name and every run record of this pass.
        Instant now = clock.instant();
        Settings s;
        Path directory;
        try {
            s = settings.get();
            directory = directory(s);
        } catch (RuntimeException ex) {
            // Unreadable settings are logged as a failed run with no range, which also counts as
            // the last run for scheduling.
            return List.of(failed(now, null, null, message(ex)));
        }
        // With 365 days, everything stamped before this instant less 365 days is eligible.
        Instant cutoff = now.minus(Duration.ofDays(s.days()));

        // A write opens its partial file with CREATE_NEW, so a stale partial left by an
        // interrupted run would otherwise make the same name fail.
        removePartials(directory);
        List<DurableAudit.ArchiveRun> runs = new ArrayList<>();
        // One pass archives at most MAX_FILES times batch records; with a batch of 1000 that is
        // 100000, and the rest waits for a later run.
        for (int files = 0; files < MAX_FILES; files++) {
            DurableAudit.Batch next;
            try {
                // next.from() is the anchor just before the batch and next.through() its last
                // sequence.
                next = audit.archiveBatch(cutoff, batch);
            } catch (RuntimeException ex) {
                // Nothing was written, so nothing was removed either.
                runs.add(failed(now, null, null, message(ex)));
                return runs;
            }
            // An empty batch ends the pass. The empty run is logged only when this pass archived
            // nothing, so files already written stand as the pass's result.
            if (next.count() == 0) {
                if (runs.isEmpty()) {
                    // Nothing is past the horizon: log an empty run so the next one waits a period.
                    DurableAudit.ArchiveRun none = new DurableAudit.ArchiveRun(now, true, next.from().sequence(),
                            next.from().sequence(), 0, null, null, "No record is older than " + s.days() + " days");
                    audit.logArchiveRun(none);
                    runs.add(none);
                }
                return runs;
            }
            try {
                // A success moves on to the next batch in the same pass.
                runs.add(archive(next, directory, now));
            } catch (IOException | RuntimeException ex) {
                // Stop at the first failure; the records stay for the next run.
                LOG.log(System.Logger.Level.WARNING, "Audit archive failed", ex);
                // Runs recorded before the failure are still returned; their files and removals
                // stand.
                runs.add(failed(now, next, null, message(ex)));
                return runs;
            }
        }
        // When the file cap is reached, nothing more is logged, and the remaining old records wait
        // for the next due run.
        return runs;
    }

    private DurableAudit.ArchiveRun failed(Instant at, DurableAudit.Batch b, String file, String message) {
        // Without a batch, the failed run is logged with the range 0 to 0.
        long after = b == null ? 0 : b.from().sequence();
        long through = b == null ? 0 : b.through();
        // The suffix is skipped when the message already states the removal outcome, so an
        // indeterminate removal is not reported as certainly not done.
        String words = message.contains("nothing was removed") || message.contains("may have been removed")
                ? message : message + "; nothing was removed";
        DurableAudit.ArchiveRun run = new DurableAudit.ArchiveRun(at, false, after, through, 0, file, null, words);
        try {
            // A logging failure is swallowed here; lastFailure is still set below so health
            // reports the failure.
            audit.logArchiveRun(run);
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Failed audit archive not logged", ex);
        }
        lastFailure = run;
        return run;
    }

    /** Writes one archive, verifies it, and records and performs the removal it authorises. */
    private DurableAudit.ArchiveRun archive(DurableAudit.Batch b, Path directory, Instant now) throws IOException {
        // Rechecked for every file, in case the folder was removed or made read-only since the
        // settings were accepted.
        checkDirectory(directory);
        // With an anchor at 500 and through at 1500, first is 501 and the name begins
        // scadaops-audit-000000000501-000000001500-. The 12-digit padding makes names sort by
        // range.
        long first = b.from().sequence() + 1;
        String name = PREFIX + String.format("%012d-%012d-", first, b.through()) + FILE_TIME.format(now) + SUFFIX;
        Path target = directory.resolve(name);
        Path partial = directory.resolve(name + ".partial");
        if (Files.exists(target)) {
            // Never overwrite an existing archive.
            throw new IOException("The archive " + target + " already exists");
        }
        String last;
        // CREATE_NEW fails if the partial already exists rather than appending to or truncating
        // it.
        try (FileChannel channel = FileChannel.open(partial,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            try (OutputStream out = new BufferedOutputStream(Channels.newOutputStream(channel), 65536)) {
                // writeArchive returns the last hash it wrote, which the read-back must reproduce.
                last = audit.writeArchive(b, now, out);
                out.flush();
                // The flush pushes buffered bytes into the channel, and force puts them on disk
                // before the rename makes the file visible under its final name.
                channel.force(true);
            }
        } catch (IOException | RuntimeException ex) {
            // Any write failure removes the partial and rethrows to run, which logs a failed run.
            Files.deleteIfExists(partial);
            throw ex;
        }
        try {
            // With ATOMIC_MOVE the final name either is absent or names the complete file. A file
            // system that cannot do this throws an IOException, and the batch fails.
            Files.move(partial, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            Files.deleteIfExists(partial);
            throw ex;
        }
        forceDirectory(directory);

        // Read the file back and check that its chain ends at the hash the
        // journal gave; only then may the records be removed.
        try {
            // Runs inside the try, so an exception from the hook sets the file aside like a failed
            // verification.
            written.accept(target);
            // Verification reads the bytes back from disk, independently of the writer, and must
            // end at the same hash the journal reported.
            String verified = verify(target, b.from(), b.through());
            if (!verified.equals(last)) {
                throw new IOException("the file's last hash is not the journal's");
            }
        } catch (IOException | RuntimeException ex) {
            // The suffix no longer ends in the archive suffix, so the file is not taken for an
            // archive, and removePartials, which only matches .partial files, leaves it in place.
            Path aside = directory.resolve(name + ".unverified");
            try {
                Files.move(target, aside, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                // keeping a copy we cannot move changes nothing about the records
            }
            // The message already states that nothing was removed, so failed adds no second
            // suffix.
            throw new IOException("The archive " + aside + " did not verify when read back ("
                    + message(ex) + "); nothing was removed", ex);
        }

        String reason = "Archived records " + first + " to " + b.through() + " to " + target
                + "; last hash " + last;
        DurableAudit.ArchiveRun run = new DurableAudit.ArchiveRun(now, true,
                b.from().sequence(), b.through(), b.count(), target.toString(), last, reason);
        Map<String, String> details = new LinkedHashMap<>();
        // Only the event detail is cut to 1024 characters; the run record keeps the full reason.
        details.put("reason", reason.length() > 1024 ? reason.substring(0, 1024) : reason);
        details.put("resourceCount", Long.toString(b.count()));
        details.put("changeSequence", Long.toString(b.through()));
        try {
            // Removal is asked for only after verification, with the verified last hash, the run
            // record and the event built from the details.
            audit.removeArchived(b, last, run, events.apply(details));
        } catch (Failure ex) {
            // An indeterminate outcome may or may not have removed the records;
            // the verified file is kept either way.
            if (ex.code() == Failure.Code.INDETERMINATE) {
                throw new IOException("The archive " + target + " verified, but whether its records"
                        + " may have been removed is unknown (" + ex.getMessage() + "); the file is kept", ex);
            }
            // Other unchecked exceptions from the removal propagate to run, which logs them as
            // failures.
            throw new IOException("The archive " + target + " verified, but its records were not removed ("
                    + ex.getMessage() + "); nothing was removed", ex);
        }
        LOG.log(System.Logger.Level.INFO, reason);
        return run;
    }

    /** Makes the new name survive power loss, which the file's own fsync cannot. */
    private static void forceDirectory(Path directory) {
        // Forcing a directory opened for reading persists its entries where the platform allows
        // it; elsewhere the open or the force throws, and the failure is ignored.
        try (FileChannel d = FileChannel.open(directory, StandardOpenOption.READ)) {
            d.force(true);
        } catch (IOException | RuntimeException ignored) {
            // not every file system offers this; the file itself is already durable
        }
    }

    private static void removePartials(Path directory) {
        // A folder that does not exist yet has nothing to clean; archive creates it later through
        // checkDirectory.
        if (!Files.isDirectory(directory)) return;
        // The glob only matches partial files with this class's prefix and suffix, so other files
        // in a shared folder are untouched.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, PREFIX + "*" + SUFFIX + ".partial")) {
            for (Path p : stream) Files.deleteIfExists(p);
        } catch (IOException ex) {
            // Logged only at debug level; a stale partial that still collides makes that batch's
            // write fail and be logged there.
            LOG.log(System.Logger.Level.DEBUG, "Partial audit archives not removed", ex);
        }
    }

    /**
     * Falls back to the class name, so an exception without a message is reported as, for example,
     * NullPointerException.
     */
    private static String message(Throwable ex) {
        String text = ex.getMessage();
        return text == null || text.isBlank() ? ex.getClass().getSimpleName() : text;
    }

    // ---- read-back verification ---------------------------------------------------

    /**
     * Reads an archive back and checks it on its own: the header names the
     * range, each record follows the one before and hashes to its hash, and the
     * trailer matches the records.
     *
     * @param from the state the head held before the range
     * @return the archive's last hash
     * @throws IOException when the file is not the archive it claims to be
     */
    static String verify(Path file, DurableAudit.Anchor from, long through) throws IOException {
        try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line = in.readLine();
            // An empty file fails before any JSON is parsed.
            if (line == null) throw new IOException("the file is empty");
            JsonNode header = CanonicalJson.object(line);
            // Missing numbers read as -1 and a missing previous reads as empty text, so a header
            // lacking any field fails the comparison.
            if (!"scadaops-audit-export-1".equals(header.path("format").asText())
                    || header.path("after").asLong(-1) != from.sequence()
                    || header.path("through").asLong(-1) != through
                    || !from.hash().equals(header.path("previous").asText())) {
                throw new IOException("the header does not name the archived range");
            }
            // The chain starts from the anchor's hash, and the first record must be the anchor's
            // sequence plus one.
            String previous = from.hash();
            long expected = from.sequence() + 1;
            JsonNode trailer = null;
            while ((line = in.readLine()) != null) {
                // Blank lines are skipped anywhere in the file.
                if (line.isEmpty()) continue;
                // Anything after the trailer, a second trailer included, is refused.
                if (trailer != null) throw new IOException("lines follow the trailer");
                JsonNode n = CanonicalJson.object(line);
                if (n.path("trailer").asBoolean(false)) {
                    trailer = n;
                    continue;
                }
                long sequence = n.path("sequence").asLong(-1);
                // Gaps, duplicates and reordering all fail here, because each record must carry
                // exactly the next expected sequence.
                if (sequence != expected) throw new IOException("record " + expected + " is missing");
                if (!previous.equals(n.path("previous").asText())) {
                    throw new IOException("record " + sequence + " does not follow the one before");
                }
                JsonNode record = n.path("record");
                if (!record.isObject()) throw new IOException("record " + sequence + " is unreadable");
                // The hash is recomputed from the sequence, the previous hash and Jackson's
                // compact rendering of the record, so it matches only if that text is what the
                // journal hashed.
                String computed = DurableAudit.hash(sequence, previous, record.toString()).hex();
                if (!computed.equals(n.path("hash").asText())) {
                    throw new IOException("record " + sequence + " does not hash to its hash");
                }
                previous = computed;
                expected += 1;
            }
            if (trailer == null) throw new IOException("the file has no trailer; it was cut short");
            // With an anchor at 500 and through at 1500, the file must hold records 501 to 1500,
            // and the trailer must give count 1000, through 1500, and the recomputed last hash.
            if (expected - 1 != through
                    || trailer.path("count").asLong(-1) != through - from.sequence()
                    || trailer.path("through").asLong(-1) != through
                    || !previous.equals(trailer.path("last").asText())) {
                throw new IOException("the trailer does not match the records");
            }
            // A range with no records passes with the anchor's hash as its last hash.
            return previous;
        }
    }

    /**
     * Called with each archive after it is written and before it is verified;
     * does nothing unless replaced, as a test seam.
     */
    interface Written {
        void accept(Path file) throws IOException;
    }

    /**
     * Volatile so a replacement set on another thread is seen by the scheduler thread.
     */
    volatile Written written = file -> {};

    // ---- operator view ---------------------------------------------------------

    /** The settings plus what they reach right now, for the config surface. */
    public ObjectNode view() {
        // Read fresh on every call, like run, so the view reflects a change at once.
        Settings s = settings.get();
        ObjectNode node = WireJson.object();
        node.put("days", s.days());
        node.put("directory", s.directory());
        // The default folder is shown even when a custom one is set, next to the folder actually
        // in use.
        node.put("defaultDirectory", home.resolve(DEFAULT_FOLDER).toAbsolutePath().toString());
        node.put("effectiveDirectory", directory(s).toString());
        node.put("minDays", MIN_DAYS);
        node.put("maxDays", MAX_DAYS);
        node.put("batch", batch);
        DurableAudit.Anchor anchor = audit.anchor();
        DurableAudit.Integrity integrity = audit.integrity();
        ObjectNode a = node.putObject("anchor");
        a.put("sequence", anchor.sequence());
        a.put("hash", anchor.hash());
        node.put("head", integrity.head());
        node.put("active", active.getAsBoolean());
        Instant next = nextRun();
        // Null, meaning due at the next tick, is sent as JSON null.
        node.put("nextRun", next == null ? null : next.toString());
        ArrayNode runs = node.putArray("runs");
        // Up to ten runs, in the order archiveRuns returns them, the first being the one nextRun
        // and health treat as the latest.
        for (DurableAudit.ArchiveRun run : audit.archiveRuns(10)) {
            ObjectNode r = runs.addObject();
            r.put("at", run.at().toString());
            r.put("ok", run.ok());
            r.put("after", run.after());
            r.put("through", run.through());
            r.put("count", run.count());
            r.put("file", run.file());
            r.put("lastHash", run.lastHash());
            r.put("message", run.message());
        }
        return node;
    }

    // ---- health ------------------------------------------------------------------

    /** The retention health check: a warning when the last archive failed. */
    public HealthMonitor.Check health() {
        String subject = "Audit retention";
        try {
            Settings s = settings.get();
            // A standby reports OK without reading its runs, since only the active node archives.
            if (!active.getAsBoolean()) {
                return check(HealthMonitor.Status.OK, subject,
                        "This node is the standby; the active node archives its own audit");
            }
            List<DurableAudit.ArchiveRun> runs = audit.archiveRuns(1);
            // The in-memory failure is used only when the journal shows no run at all.
            DurableAudit.ArchiveRun last = runs.isEmpty() ? lastFailure : runs.getFirst();
            if (last != null && !last.ok()) {
                return check(HealthMonitor.Status.WARNING, subject,
                        "The last audit archive failed (" + last.at().truncatedTo(ChronoUnit.SECONDS) + "): "
                                + last.message() + ". Records older than " + s.days()
                                + " days stay in the journal until an archive succeeds");
            }
            String what = last == null ? "no archive has run yet"
                    : "last run " + last.at().truncatedTo(ChronoUnit.SECONDS) + ": " + last.message();
            return check(HealthMonitor.Status.OK, subject,
                    "Records older than " + s.days() + " days are archived to " + directory(s) + "; " + what);
        } catch (RuntimeException ex) {
            return check(HealthMonitor.Status.WARNING, subject, "Audit retention unreadable: " + message(ex));
        }
    }

    private static HealthMonitor.Check check(HealthMonitor.Status status, String subject, String message) {
        // Every result carries CHECK as its id, and none carries a null fifth argument.
        return new HealthMonitor.Check(CHECK, status, subject, message, null, "audit-integrity", List.of());
    }
}
