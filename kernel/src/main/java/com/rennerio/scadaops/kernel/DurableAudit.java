/*
 * Keeps an append-only audit ledger in the journal. Each record's hash covers its sequence, the
 * previous record's hash and its canonical JSON payload, so a changed, missing or reordered row
 * breaks the chain. Writes go through appendAll: one transaction verifies the chain, inserts the
 * records and moves the head kept in identity row 1. Reads (query, recent, export, span) first
 * check and authorize the invocation for audit.read. Verification caches the last verified tip in
 * verified, so later calls only re-hash new records, and checkSlice re-hashes a rolling slice from
 * cursor. A detected break is latched in broken and fails every later verify. Archiving runs
 * archiveBatch, then writeArchive, then removeArchived, which deletes a verified prefix and
 * advances the anchor.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Durable, hash-chained, append-only audit ledger. Every record stores the
 * previous hash and its own hash over a canonical record, forming a
 * keyless tamper-evident chain.
 */
public final class DurableAudit {
    /** The module id every record names and audit reads are authorized against. */
    public static final String HOST = "com.rennerio.scadaops.gateway";

    /** One record's inputs; {@link #append} adds the chain's prevHash/hash. */
    public record Event(UUID operation, UUID principal, UUID correlation, NamespacedId action, String phase,
            String outcome, long epoch, long policyRevision, Map<String, String> details) {
        /**
         * Map.copyOf runs before the key check, so the map that is validated is the one stored; it
         * also rejects a null details map and null keys or values.
         */
        public Event {
            Objects.requireNonNull(operation);
            Objects.requireNonNull(principal);
            Objects.requireNonNull(correlation);
            Objects.requireNonNull(action);
            details = Map.copyOf(details);
            // Set.of collections throw on contains(null), so a null phase or outcome fails here as
            // well. For example, phase "outcome" with outcome "succeeded", epoch 0 and
            // policyRevision 1 passes, while policyRevision 0 is refused.
            if (!Set.of("intent", "outcome").contains(phase)
                    || !Set.of("accepted", "succeeded", "failed", "denied", "indeterminate",
                            "stored", "cancel-requested", "retried", "canceled").contains(outcome)
                    || epoch < 0 || policyRevision < 1) {
                throw new IllegalArgumentException("Invalid audit envelope");
            }
            // Every detail key must be on this fixed list and every value at most 1024 characters.
            // Any other key, such as "password", is refused outright instead of being dropped.
            for (var e : details.entrySet()) {
                if (!Set.of("planDigest", "state", "reason", "identityId", "permission", "checkpointModule",
                        "checkpointKey", "checkpointRevision", "resourceCount", "resourceId", "resourceType",
                        "changeSequence", "signalCount", "secretId", "thumbprint", "logger", "level", "flow",
                        "provider", "providerId", "subject", "userId", "username", "groups", "hint",
                        "account", "channel", "path", "previous", "jobId", "storeId", "kind", "dryRun",
                        "signals", "from", "to", "archive", "targetStoreId", "error", "createdBy", "rows",
                        "perSignal", "name", "bytes", "generation", "fingerprint").contains(e.getKey())
                        || e.getValue().length() > 1024) {
                    throw new IllegalArgumentException("Unsupported audit detail; credentials must never be included");
                }
            }
        }
    }

    /** One chain record: where it sits, its canonical payload, and its hash. */
    public record Record(long sequence, String canonicalJson, Digest hash) {}

    /**
     * A window of chain records. {@code anchor} is the highest record sequence
     * already moved out of the journal into the archive files; 0 means nothing
     * was archived yet. Records at or below it are NOT in the journal.
     */
    public record Page(long throughSequence, List<Record> records, long anchor) {
        /**
         * The copy makes the page's list unmodifiable; List.copyOf also rejects null elements.
         */
        public Page {
            records = List.copyOf(records);
        }

        /** A page read without an archive anchor in scope (anchor 0). */
        public Page(long throughSequence, List<Record> records) {
            // Used by query, whose pages do not report an archive anchor.
            this(throughSequence, records, 0);
        }
    }

    /**
     * Where the surviving chain starts. {@code hash} is the record hash the
     * next exported range must name as its {@code previous}; for a fresh chain
     * it is {@code 0×64} and {@code sequence} is 0.
     */
    public record Anchor(long sequence, String hash) {}

    /**
     * Supplies every transaction through atomic; records, the head and the anchor all live in this
     * store, and this class holds only cached verification state.
     */
    private final SqliteActivationJournal journal;
    private final Clock clock;
    private final AccessPolicy policy;
    /** A record's time truncated to whole seconds, as SQL. */
    private static final String SECOND = "substr(json_extract(payload,'$.time'),1,19)";

    /**
     * Construction runs a full verification, so a broken chain fails here, and it seeds the
     * verified cache. Field initializers, including retention and coverPeriod, run before this
     * body even though they are declared further down.
     */
    public DurableAudit(SqliteActivationJournal journal, Clock clock, AccessPolicy policy) {
        this.journal = Objects.requireNonNull(journal);
        this.clock = Objects.requireNonNull(clock);
        this.policy = Objects.requireNonNull(policy);
        verify();
    }

    /** The store this ledger chains into. */
    SqliteActivationJournal journal() {
        return journal;
    }

    public Record append(Event event) {
        // A one-element batch; appendAll's result holds exactly one record for one event.
        return appendAll(List.of(event)).getFirst();
    }

    /**
     * Appends {@code events} back-to-back in ONE transaction, so no concurrent
     * writer can interleave a foreign record into the batch's sub-chain: each
     * event's previous_hash is the event before it, and the first's is the
     * prevailing head. Empty input is a no-op.
     */
    public List<Record> appendAll(List<Event> events) {
        // An empty batch returns before a transaction is opened, so the head is left untouched.
        if (events.isEmpty()) {
            return List.of();
        }
        return journal.atomic(c -> appendIn(c, events));
    }

    /**
     * verify(c) returns the verified head, and its final check makes identity's audit_hash equal
     * to that head's hash, so tip(c) is the right predecessor. For example, with head 41 and two
     * events, the inserted sequences are 42 and 43; 42 links to the stored tip, 43 links to 42's
     * hash, and identity becomes 43 with 43's hash.
     */
    private List<Record> appendIn(Connection c, List<Event> events) throws SQLException {
        long sequence = verify(c);
        String previous = tip(c);
        var out = new ArrayList<Record>(events.size());
        for (Event event : events) {
            // Pre-increment: the first record takes head + 1.
            Record record = insert(c, ++sequence, previous, event);
            out.add(record);
            previous = record.hash().hex();
        }
        // The head moves in the same transaction as the inserts; verify(c, from, hash) compares
        // identity with the last row, so the two must never diverge.
        try (var s = c.prepareStatement("UPDATE identity SET audit_sequence=?,audit_hash=? WHERE id=1")) {
            s.setLong(1, sequence);
            s.setString(2, previous);
            s.executeUpdate();
        }
        return out;
    }

    private Record insert(Connection c, long sequence, String previous, Event event) throws SQLException {
        // A fresh event id is written both to its own column and into the payload, and
        // verification requires the two copies to agree.
        UUID id = UUID.randomUUID();
        // A mutable copy lets the bookkeeping keys be added without touching the event's
        // unmodifiable map. None of the three added keys is on the detail allow-list, so they
        // cannot clash with caller keys.
        Map<String, Object> details = new LinkedHashMap<>(event.details());
        details.put("operationId", event.operation().toString());
        details.put("ownershipEpoch", event.epoch());
        details.put("policyRevision", event.policyRevision());
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("id", id.toString());
        // The time comes from the injected clock in Instant ISO-8601 form; its first 19 characters
        // are what SECOND and second() compare.
        envelope.put("time", clock.instant().toString());
        envelope.put("principalId", event.principal().toString());
        envelope.put("moduleId", HOST);
        envelope.put("action", event.action().value());
        // Records written here always carry a null resourceId.
        envelope.put("resourceId", null);
        envelope.put("correlationId", event.correlation().toString());
        envelope.put("phase", event.phase());
        envelope.put("outcome", event.outcome());
        envelope.put("details", details);
        // The canonical string is what gets stored, hashed and later re-parsed during
        // verification, so it is produced exactly once per record.
        String payload = CanonicalJson.canonicalObject(CanonicalJson.encode(envelope));
        // Because the hash binds sequence and previous, the same payload moved to another position
        // would no longer verify.
        Digest digest = hash(sequence, previous, payload);
        // Positional values follow the table's column order, which rowsOf and verify read back as
        // sequence, event_id, operation, phase, action, payload, previous_hash and hash.
        try (var s = c.prepareStatement("INSERT INTO audit VALUES(?,?,?,?,?,?,?,?)")) {
            s.setLong(1, sequence);
            s.setString(2, id.toString());
            s.setString(3, event.operation().toString());
            s.setString(4, event.phase());
            s.setString(5, event.action().value());
            s.setString(6, payload);
            s.setString(7, previous);
            s.setString(8, digest.hex());
            s.executeUpdate();
        }
        return new Record(sequence, payload, digest);
    }

    /** Verifies the hash chain in one transaction and returns its head. */
    public long verify() {
        // Takes the incremental path when the cached tip still holds, otherwise re-hashes
        // everything from the anchor.
        return journal.atomic(this::verify);
    }

    /**
     * Verifies the chain and reads the records in (after, through].
     * {@code through}=0 means the verified head. Concurrent later appends are
     * excluded so UI/exports never mix two committed chain heads.
     */
    public Page query(Invocation invocation, long after, long through, int limit) {
        // The invocation is checked and authorized before any argument is examined, so an
        // unauthorized caller learns nothing from the cursor errors.
        invocation.check(clock);
        policy.authorize(invocation, HOST, new NamespacedId("com.rennerio.scadaops/audit.read"), null);
        // Pages hold 1 to 1000 records; zero in after or through is allowed.
        if (after < 0 || through < 0 || limit < 1 || limit > 1000) {
            throw new IllegalArgumentException("Invalid audit cursor");
        }
        return journal.atomic(c -> {
            long head = verify(c);
            // Passing through=0 pins the snapshot to the current head. For example, with head 120,
            // query(after 100, through 0, limit 10) returns records 101 to 110 with
            // throughSequence 120; the next call passes after 110 and through 120 and stays on
            // that snapshot.
            long end = through == 0 ? head : through;
            // A through beyond the head is refused as a conflict; after equal to end yields an
            // empty page.
            if (end > head || after > end) {
                throw new Failure(Failure.Code.CONFLICT, "Invalid audit snapshot");
            }
            var rows = new ArrayList<Record>();
            // The range is not checked against the anchor; archived records are simply absent from
            // the result.
            try (var s = c.prepareStatement(
                    "SELECT sequence,payload,hash FROM audit WHERE sequence>? AND sequence<=? ORDER BY sequence LIMIT ?")) {
                s.setLong(1, after);
                s.setLong(2, end);
                s.setInt(3, limit);
                try (var r = s.executeQuery()) {
                    while (r.next()) rows.add(new Record(r.getLong(1), r.getString(2), new Digest(r.getString(3))));
                }
            }
            return new Page(end, rows);
        });
    }

    /**
     * One exported record, self-contained so an auditor verifies it without the
     * journal: it carries the previous hash, the record hash, and the
     * canonical payload whose fields (sequence, previous, record) hash to it —
     * so omitting or reordering a row breaks the chain.
     */
    public record ExportRow(long sequence, String previous, String hash, String canonicalJson) {}

    /** The exported window; see {@link Export#jsonLines} for the bundle format. */
    public record Export(long after, long through, String previous, List<ExportRow> rows) {
        public static final String FORMAT = "scadaops-audit-export-1";
        public static final String ALGORITHM = "sha256 of the RFC 8785 canonical JSON of "
                + "{sequence, previous, record}";

        public Export {
            rows = List.copyOf(rows);
        }

        /**
         * Writes one header line, one line per row and a trailer line. last starts as previous, so
         * an export with no rows names previous as its last hash.
         */
        public byte[] jsonLines(Instant exportedAt) {
            var out = new ByteArrayOutputStream();
            try {
                header(out, exportedAt, after, through, previous);
                var last = previous;
                for (var row : rows) {
                    row(out, row);
                    last = row.hash();
                }
                trailer(out, rows.size(), through, last);
            } catch (IOException impossible) {
                throw new UncheckedIOException(impossible);
            }
            return out.toByteArray();
        }

        /**
         * Shared with writeArchive, so archive files and exports use the same header layout.
         */
        static void header(OutputStream out, Instant exportedAt, long after, long through, String previous)
                throws IOException {
            var header = new LinkedHashMap<String, Object>();
            header.put("format", FORMAT);
            header.put("exportedAt", exportedAt.toString());
            header.put("after", after);
            header.put("through", through);
            header.put("previous", previous);
            header.put("algorithm", ALGORITHM);
            line(out, CanonicalJson.encode(header));
        }

        static void row(OutputStream out, ExportRow row) throws IOException {
            // Built by concatenation with fixed key order sequence, previous, hash, record; the
            // stored payload is re-canonicalized before it is embedded as the record object.
            line(out, "{\"sequence\":" + row.sequence() + ",\"previous\":\"" + row.previous()
                    + "\",\"hash\":\"" + row.hash() + "\",\"record\":"
                    + CanonicalJson.canonicalObject(row.canonicalJson()) + "}");
        }

        /**
         * The trailer repeats the row count, the end sequence and the final hash, so a reader can
         * check that no row was dropped from the end.
         */
        static void trailer(OutputStream out, long count, long through, String last) throws IOException {
            var trailer = new LinkedHashMap<String, Object>();
            trailer.put("trailer", true);
            trailer.put("count", count);
            trailer.put("through", through);
            trailer.put("last", last);
            line(out, CanonicalJson.encode(trailer));
        }

        private static void line(OutputStream out, String json) throws IOException {
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.write('\n');
        }
    }

    /**
     * Exports {@code after..through} for offline verification. The range must
     * lie within the surviving chain (an archived prefix is gone and refused
     * with a message that names the anchor); at most {@code max} rows per call.
     */
    public Export export(Invocation invocation, long after, long through, int max) {
        invocation.check(clock);
        policy.authorize(invocation, HOST, new NamespacedId("com.rennerio.scadaops/audit.read"), null);
        // Only sign checks here; the relationship to the chain is checked inside the transaction,
        // after verification.
        if (after < 0 || through < 0) {
            throw new IllegalArgumentException("Invalid audit range");
        }
        return journal.atomic(c -> {
            long head = verify(c);
            var anchor = anchorOf(c);
            // after=0 starts at the anchor. For example, with anchor 500 and head 800,
            // export(after 0, through 0, max 1000) yields start 500, end 800, 300 rows, and
            // previous set to the anchor's hash.
            long start = after == 0 ? anchor.sequence() : after;
            long end = through == 0 ? head : through;
            // Records at or below the anchor were deleted by archiving, so a start below it cannot
            // be served; the message names the anchor to retry from.
            if (start < anchor.sequence()) {
                throw new Failure(Failure.Code.CONFLICT, "Records 1 to " + anchor.sequence()
                        + " were archived and are no longer in the journal; they are in the audit archive files."
                        + " Export after " + anchor.sequence() + " or later (0 starts at the first record kept)");
            }
            if (end > head || start > end) {
                throw new Failure(Failure.Code.CONFLICT, "The range must lie within the chain (records "
                        + (anchor.sequence() + 1) + " to " + head + ")");
            }
            // The row count is end minus start. For example, start 500 and end 1600 with max 1000
            // gives 1100 rows and is refused.
            if (end - start > max) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "The range holds " + (end - start) + " records; export at most " + max + " at a time");
            }
            // Starting at the anchor uses the stored anchor hash, because that record itself is
            // gone; otherwise the predecessor is the stored hash of record start.
            String previous = start == anchor.sequence() ? anchor.hash() : hashAt(c, start);
            // corrupt() always throws, so a null previous never reaches the export.
            if (previous == null) {
                corrupt();
            }
            var rows = new ArrayList<ExportRow>();
            try (var s = c.prepareStatement("SELECT sequence,previous_hash,hash,payload FROM audit"
                    + " WHERE sequence>? AND sequence<=? ORDER BY sequence")) {
                s.setLong(1, start);
                s.setLong(2, end);
                try (var r = s.executeQuery()) {
                    while (r.next()) {
                        rows.add(new ExportRow(r.getLong(1), r.getString(2), r.getString(3), r.getString(4)));
                    }
                }
            }
            // The rows are raw stored values; verify(c) already re-hashed them in this same
            // transaction.
            return new Export(start, end, previous, rows);
        });
    }

    /** The hash of record {@code sequence}, or null when the journal does not hold it. */
    private static String hashAt(Connection c, long sequence) throws SQLException {
        try (var s = c.prepareStatement("SELECT hash FROM audit WHERE sequence=?")) {
            s.setLong(1, sequence);
            try (var r = s.executeQuery()) {
                return r.next() ? r.getString(1) : null;
            }
        }
    }

    /** The lowest record still held at or below the anchor, else null.
     *  Chains MUST start exactly above their anchor. */
    private static Long belowAnchor(Connection c, Anchor anchor) throws SQLException {
        // Anchor 0 means nothing was archived, so no record can lie at or below it.
        if (anchor.sequence() == 0) {
            return null;
        }
        // MIN always returns one row; it is SQL NULL when no record qualifies, which wasNull
        // detects.
        try (var s = c.prepareStatement("SELECT MIN(sequence) FROM audit WHERE sequence<=?")) {
            s.setLong(1, anchor.sequence());
            try (var r = s.executeQuery()) {
                r.next();
                long found = r.getLong(1);
                return r.wasNull() ? null : found;
            }
        }
    }

    /** The surviving chain's start; the anchor the next export's first row names. */
    public Anchor anchor() {
        return journal.atomic(DurableAudit::anchorOf);
    }

    /**
     * Identity row 1 holds the anchor. A missing row, a negative sequence, a hash that is not 64
     * lowercase hex, or sequence 0 with a hash other than ZERO all count as corruption.
     */
    private static Anchor anchorOf(Connection c) throws SQLException {
        try (var s = c.createStatement();
                var r = s.executeQuery("SELECT audit_anchor_sequence,audit_anchor_hash FROM identity WHERE id=1")) {
            if (!r.next()) {
                corrupt();
            }
            long sequence = r.getLong(1);
            String hash = r.getString(2);
            if (sequence < 0 || hash == null || !hash.matches("[0-9a-f]{64}")
                    || (sequence == 0 && !hash.equals(ZERO))) {
                corrupt();
            }
            return new Anchor(sequence, hash);
        }
    }

    /** The surviving chain, newest first, filtered by action prefix and outcome. */
    public Page recent(Invocation invocation, long before, int limit, String actionPrefix, String outcome) {
        // A convenience overload that leaves user and time bounds unset.
        return recent(invocation, before, limit, new Filter(actionPrefix, outcome, null, null, null));
    }

    /**
     * Optional criteria ANDed together; a null field matches everything. Times
     * are UTC at second precision. The user matches the record's principal,
     * its user, or its identity.
     */
    public record Filter(String actionPrefix, String outcome, UUID user, Instant from, Instant to) {}

    public Page recent(Invocation invocation, long before, int limit, Filter filter) {
        invocation.check(clock);
        policy.authorize(invocation, HOST, new NamespacedId("com.rennerio.scadaops/audit.read"), null);
        // Pages hold 1 to 500 records; before=0 means start from the newest record.
        if (before < 0 || limit < 1 || limit > 500) throw new IllegalArgumentException("Invalid audit cursor");
        String outcome = filter.outcome();
        // The outcome is checked against the fixed set before it is placed in a LIKE pattern.
        if (outcome != null && !Set.of("accepted", "succeeded", "failed", "denied", "indeterminate",
                "stored", "cancel-requested", "retried", "canceled")
                .contains(outcome)) throw new IllegalArgumentException("Unknown audit outcome");
        return journal.atomic(c -> {
            // The head, the anchor and the rows come from one transaction, so the page reports
            // both as they were at that snapshot.
            long head = headOf(c);
            long anchor = anchorOf(c).sequence();
            // The anchor is a number read from the database; rows at or below it are excluded as
            // archived.
            var sql = new StringBuilder("SELECT sequence,payload,hash FROM audit WHERE sequence<?"
                    + " AND sequence>" + anchor);
            var values = new ArrayList<String>();
            if (filter.actionPrefix() != null) {
                // Backslashes are escaped first, so the escapes added for % and _ are not doubled.
                // For example, prefix "a_b" becomes the pattern a\_b%, which matches the literal
                // underscore.
                sql.append(" AND action LIKE ? ESCAPE '\\'");
                values.add(filter.actionPrefix().replace("\\", "\\\\").replace("%", "\\%")
                        .replace("_", "\\_") + "%");
            }
            if (outcome != null) {
                // Matches the outcome as a substring of the stored payload text, relying on the
                // canonical payload's compact "key":"value" form.
                sql.append(" AND payload LIKE ?");
                values.add("%\"outcome\":\"" + outcome + "\"%");
            }
            if (filter.user() != null) {
                // principalId, details.userId, details.identityId
                sql.append(" AND ? IN (json_extract(payload,'$.principalId'),"
                        + "json_extract(payload,'$.details.userId'),"
                        + "json_extract(payload,'$.details.identityId'))");
                values.add(filter.user().toString());
            }
            timeRange(sql, values, filter.from(), filter.to());
            // Newest first; the before cursor lets the next page continue below the last sequence
            // seen.
            sql.append(" ORDER BY sequence DESC LIMIT ?");
            var rows = new ArrayList<Record>();
            try (var s = c.prepareStatement(sql.toString())) {
                int n = 1;
                // Parameters are bound in the order their placeholders were appended: before, then
                // each filter value, then limit. before=0 becomes Long.MAX_VALUE so the page
                // starts at the newest record.
                s.setLong(n++, before == 0 ? Long.MAX_VALUE : before);
                for (String value : values) {
                    s.setString(n++, value);
                }
                s.setInt(n, limit);
                try (var r = s.executeQuery()) {
                    while (r.next()) rows.add(new Record(r.getLong(1), r.getString(2), new Digest(r.getString(3))));
                }
            }
            // The page reports the anchor, so a caller can tell where archived history begins.
            return new Page(head, rows, anchor);
        });
    }

    /** AND optional inclusive time bounds onto {@code sql}. The timestamp is
     *  compared at second precision. */
    private static void timeRange(StringBuilder sql, List<String> values, Instant from, Instant to) {
        // Both bounds are inclusive text comparisons; they work because both sides use the same
        // fixed-width date-and-time form.
        if (from != null) {
            sql.append(" AND ").append(SECOND).append(">=?");
            values.add(second(from));
        }
        if (to != null) {
            sql.append(" AND ").append(SECOND).append("<=?");
            values.add(second(to));
        }
    }

    /** {@code yyyy-MM-dd'T'HH:mm:ss} — the {@link #SECOND} form of an instant. */
    private static String second(Instant time) {
        // Truncating first drops any fraction, and the first 19 characters of the ISO-8601 text
        // are the date and time to the second without the trailing Z, matching SECOND's substr.
        return time.truncatedTo(ChronoUnit.SECONDS).toString().substring(0, 19);
    }

    /** The first and last sequence inside a time window (0, 0 when empty). */
    public record Span(long first, long last) {}

    /** Where a period maps onto the chain. */
    public Span span(Invocation invocation, Instant from, Instant to) {
        invocation.check(clock);
        policy.authorize(invocation, HOST, new NamespacedId("com.rennerio.scadaops/audit.read"), null);
        return journal.atomic(c -> {
            // COALESCE turns an empty window into the span (0, 0); with both bounds null the span
            // covers every record still in the journal.
            var sql = new StringBuilder("SELECT COALESCE(MIN(sequence),0),COALESCE(MAX(sequence),0)"
                    + " FROM audit WHERE 1=1");
            var values = new ArrayList<String>();
            timeRange(sql, values, from, to);
            try (var s = c.prepareStatement(sql.toString())) {
                // JDBC parameters are 1-based, hence i + 1.
                for (int i = 0; i < values.size(); i++) {
                    s.setString(i + 1, values.get(i));
                }
                try (var r = s.executeQuery()) {
                    r.next();
                    return new Span(r.getLong(1), r.getLong(2));
                }
            }
        });
    }

    /**
     * Verifies the chain from the last verified tip when that tip still holds,
     * else in full from the anchor; once a break was found, every call fails.
     */
    private long verify(Connection c) throws SQLException {
        // Once a break has been latched, every later verification throws, which refuses appends,
        // queries and exports.
        if (broken != null) {
            corrupt();
        }
        // The volatile field is read once, so the check below works on a single consistent
        // snapshot.
        Verified last = verified;
        if (last != null) {
            Long head = incremental(c, last);
            if (head != null) {
                return head;
            }
        }
        var anchor = anchorOf(c);
        // A record at or below the anchor means the chain does not start exactly above it.
        if (belowAnchor(c, anchor) != null) {
            corrupt();
        }
        // The full path re-hashes from the anchor, with the anchor hash as the first predecessor.
        long head = verify(c, anchor.sequence(), anchor.hash());
        var now = clock.instant();
        // Caches the new tip for later incremental runs and records when full coverage was last
        // achieved.
        verified = new Verified(head, tip(c), now);
        lastFullCover = now;
        return head;
    }

    private static final String ZERO = "0".repeat(64);
    /** The slice cadence: one tick every ten minutes. */
    static final java.time.Duration CHECK_EVERY = java.time.Duration.ofMinutes(10);
    /**
     * The default total window over which every surviving record above the
     * anchor is re-hashed at least once. Tune it with
     * SCADAOPS_AUDIT_COVER_PERIOD (minimum one {@link #CHECK_EVERY} tick).
     */
    public static final java.time.Duration COVER_PERIOD = java.time.Duration.ofDays(1);
    /**
     * Caps how many rows one transaction reads in slice checks, batch selection and archive
     * writing.
     */
    static final int CHUNK = 5_000;

    /**
     * The next slice starts after cursor; 0 restarts a pass from the anchor after clamping.
     * through is the last sequence slice checking reached, reported as verifiedThrough.
     */
    private volatile long cursor;
    private volatile long through;
    /**
     * The time the current pass began at the anchor; it becomes lastFullCover when the pass
     * reaches the head.
     */
    private volatile java.time.Instant coverStarted;
    private volatile java.time.Instant lastFullCover;
    /**
     * The first sequence found bad, latched together with brokenFoundAt by brokenAt.
     */
    private volatile Long broken;
    private volatile java.time.Instant brokenFoundAt;
    /**
     * Reported in Integrity; both checkSlice and startRollingCheck overwrite it.
     */
    private volatile java.time.Duration coverPeriod = COVER_PERIOD;

    /** The operator-facing verification state. */
    public record Integrity(long head, long verifiedThrough, java.time.Instant lastFullCover,
            Long brokenAt, java.time.Instant brokenFoundAt, Duration coverPeriod, long anchor) {}

    /** The cover period set by SCADAOPS_AUDIT_COVER_PERIOD, or {@link #COVER_PERIOD} when unset. */
    public static java.time.Duration coverPeriod(Map<String, String> env) {
        // An ISO-8601 duration such as "PT12H"; Duration.parse throws on malformed text. "PT5M" is
        // shorter than one ten-minute tick and is refused.
        String text = env.get("SCADAOPS_AUDIT_COVER_PERIOD");
        if (text == null || text.isBlank()) {
            return COVER_PERIOD;
        }
        var period = java.time.Duration.parse(text.strip());
        if (period.compareTo(CHECK_EVERY) < 0) {
            throw new IllegalArgumentException("SCADAOPS_AUDIT_COVER_PERIOD must be at least " + CHECK_EVERY);
        }
        return period;
    }

    public Integrity integrity() {
        // Only the head and the anchor come from the database; the other fields are in-memory
        // state from this instance's checks.
        long[] state = journal.atomic(c -> new long[] { headOf(c), anchorOf(c).sequence() });
        return new Integrity(state[0], through, lastFullCover, broken, brokenFoundAt, coverPeriod, state[1]);
    }

    /** Serializes slice checks with archive removal. */
    private final Object retention = new Object();
    /** The archive ledger's retained history — one row per run. */
    static final String ARCHIVE_SCHEMA = "CREATE TABLE IF NOT EXISTS audit_archive(id INTEGER PRIMARY KEY"
            + " AUTOINCREMENT, at TEXT NOT NULL, ok INTEGER NOT NULL CHECK(ok IN (0,1)), after INTEGER NOT NULL,"
            + " through INTEGER NOT NULL, count INTEGER NOT NULL, file TEXT, last_hash TEXT, message TEXT NOT NULL)";
    /** The most archive runs kept in the ledger. */
    static final int ARCHIVE_LOG = 200;
    /**
     * The tip of the last successful verification, full or incremental.
     */
    private volatile Verified verified;

    /**
     * Re-hashes the next slice of the surviving chain, sized so that the whole
     * chain is covered once per {@code period}.
     */
    public Integrity checkSlice(java.time.Duration period) {
        synchronized (retention) {
            return checkSliceHeld(period);
        }
    }

    private Integrity checkSliceHeld(java.time.Duration period) {
        // The period is recorded even when the chain is already broken.
        coverPeriod = period;
        if (broken != null) {
            return integrity();
        }
        // cursor is read once; the transaction below clamps it.
        long at = cursor;
        // One transaction reads the bounds, the below-anchor test, and the
        // slice's predecessor hash.
        var begin = journal.atomic(c -> {
            long head = headOf(c);
            var anchor = anchorOf(c);
            Long below = belowAnchor(c, anchor);
            // from is clamped to no more than the head and no less than the anchor. For example,
            // cursor 300, head 1000 and anchor 500 after archiving give from 500.
            long from = Math.max(Math.min(at, head), anchor.sequence());
            return new SliceStart(head, anchor,
                    from == anchor.sequence() ? anchor.hash() : hashAt(c, from), from, below);
        });
        // A record left at or below the anchor latches the break at that record.
        if (begin.below() != null) {
            return brokenAt(begin.below());
        }
        long head = begin.head();
        long from = begin.from();
        // A slice starting at the anchor begins a new pass, so its start time is captured.
        if (from == begin.anchor().sequence()) {
            coverStarted = clock.instant();
        }
        long kept = head - begin.anchor().sequence();
        // The negated floorDiv computes the ceiling of kept × tick seconds ÷ period seconds, with
        // at least 1. For example, 10,000 kept records over one day give ceil(10,000 × 600 /
        // 86,400) = 70 per tick, and 144 ticks cover 10,080.
        long slice = Math.max(1, -Math.floorDiv(-kept * CHECK_EVERY.toSeconds(), period.toSeconds()));
        long to = Math.min(head, from + slice);
        String previous = begin.previous();
        // A missing predecessor record latches the break at from.
        if (previous == null) {
            return brokenAt(from);
        }
        // Each chunk is read in its own transaction; previous carries the link from one chunk to
        // the next.
        for (long sequence = from; sequence < to; ) {
            long start = sequence;
            long end = Math.min(to, sequence + CHUNK);
            List<String[]> rows = journal.atomic(c -> rowsOf(c, start, end));
            for (var row : rows) {
                // intact checks the sequence, the link, the recomputed hash and agreement between
                // the columns and the payload.
                if (!intact(++sequence, previous, row)) {
                    return brokenAt(sequence);
                }
                previous = row[7];
            }
            // Fewer rows than the chunk should hold means the next sequence is absent, so the
            // break is reported at sequence + 1.
            if (sequence != end) {
                return brokenAt(sequence + 1);
            }
        }
        through = to;
        cursor = to;
        // Reaching the head completes a pass. lastFullCover becomes the pass's start time, and
        // cursor resets so the next tick begins again at the anchor.
        if (to >= head) {
            lastFullCover = coverStarted == null ? clock.instant() : coverStarted;
            cursor = 0;
        }
        return integrity();
    }

    /**
     * Rows come back as string arrays in select order; callers use index 5 for the payload, 6 for
     * previous_hash and 7 for hash.
     */
    private static List<String[]> rowsOf(Connection c, long start, long end) throws SQLException {
        var out = new ArrayList<String[]>();
        try (var s = c.prepareStatement("SELECT sequence,event_id,operation,phase,action,payload,"
                + "previous_hash,hash FROM audit WHERE sequence>? AND sequence<=? ORDER BY sequence")) {
            s.setLong(1, start);
            s.setLong(2, end);
            try (var r = s.executeQuery()) {
                while (r.next()) {
                    out.add(new String[] {
                        Long.toString(r.getLong(1)), r.getString(2), r.getString(3), r.getString(4),
                        r.getString(5), r.getString(6), r.getString(7), r.getString(8) });
                }
            }
        }
        return out;
    }

    /**
     * One archive attempt as kept in the run log. {@code after} is the anchor
     * before the run, {@code through} the last removed record; {@code lastHash}
     * is the exported chain's tip and the anchor the survivor now carries.
     */
    public record ArchiveRun(java.time.Instant at, boolean ok, long after, long through, long count,
            String file, String lastHash, String message) {}

    /** The contiguous prefix a run may remove, and the anchor it advances to. */
    record Batch(Anchor from, long through) {
        /**
         * The number of records in (from, through]; 0 when through equals the anchor.
         */
        long count() {
            return through - from.sequence();
        }
    }

    /**
     * Selects the longest surviving run from the anchor whose records are older
     * than {@code cutoff}, capped at {@code max}.
     */
    Batch archiveBatch(java.time.Instant cutoff, int max) {
        // A batch always starts at the current anchor, so removal stays a contiguous prefix.
        var from = anchor();
        long through = from.sequence();
        while (through - from.sequence() < max) {
            long after = through;
            // Each query asks for the smaller of CHUNK and what is left of max. For example, max
            // 12,000 reads 5,000, 5,000 and then 2,000.
            int limit = (int) Math.min(CHUNK, max - (through - from.sequence()));
            List<long[]> rows = journal.atomic(c -> {
                var out = new ArrayList<long[]>();
                try (var s = c.prepareStatement("SELECT sequence,json_extract(payload,'$.time') FROM audit"
                        + " WHERE sequence>? ORDER BY sequence LIMIT ?")) {
                    s.setLong(1, after);
                    s.setInt(2, limit);
                    try (var r = s.executeQuery()) {
                        while (r.next()) {
                            long time;
                            try {
                                // An unreadable time becomes Long.MAX_VALUE, which is never before
                                // the cutoff, so that record ends the batch.
                                time = java.time.Instant.parse(r.getString(2)).toEpochMilli();
                            } catch (RuntimeException unreadable) {
                                time = Long.MAX_VALUE; // an unparsable time never archives
                            }
                            out.add(new long[] { r.getLong(1), time });
                        }
                    }
                }
                return out;
            });
            for (var row : rows) {
                // The batch stops at the first gap or the first record not older than the cutoff.
                // For example, with anchor 100, records 101 to 150 older and 151 newer, the batch
                // is Batch(anchor 100, 150) with count 50.
                if (row[0] != through + 1 || row[1] >= cutoff.toEpochMilli()) {
                    return new Batch(from, through);
                }
                through = row[0];
            }
            // A short read means the journal has no more records after this one.
            if (rows.size() < limit) {
                break; // the survivor ran out of journal
            }
        }
        return new Batch(from, through);
    }

    /**
     * Streams the batch as the exported format, re-verifying every row's chain
     * as it writes: a record that does not verify aborts BEFORE anything is
     * removed. Returns the tip hash.
     */
    String writeArchive(Batch batch, java.time.Instant at, OutputStream out) throws IOException {
        // The header names the anchor's sequence and hash, so the file's first row links to the
        // anchor.
        Export.header(out, at, batch.from().sequence(), batch.through(), batch.from().hash());
        String previous = batch.from().hash();
        long sequence = batch.from().sequence();
        // The same chunked check as checkSlice, except that each verified row is also written to
        // out.
        while (sequence < batch.through()) {
            long start = sequence;
            long end = Math.min(batch.through(), sequence + CHUNK);
            List<String[]> rows = journal.atomic(c -> rowsOf(c, start, end));
            for (var row : rows) {
                if (!intact(++sequence, previous, row)) {
                    // The break is latched before throwing, so later verifies fail too, and the
                    // failure comes before any deletion.
                    brokenAt(sequence);
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                            "Audit record " + sequence + " does not verify; nothing was archived");
                }
                // The row is written from the stored previous_hash, hash and payload just
                // verified.
                Export.row(out, new ExportRow(sequence, row[6], row[7], row[5]));
                previous = row[7];
            }
            if (sequence != end) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "Audit record " + (sequence + 1) + " is missing; nothing was archived");
            }
        }
        // The trailer's last is the tip hash; the caller passes the returned value to
        // removeArchived.
        Export.trailer(out, batch.count(), batch.through(), previous);
        return previous;
    }

    /**
     * Deletes the batch's rows and advances the anchor to {@code lastHash} in
     * ONE transaction under the retention lock, re-checking the precondition
     * (the anchor still where the export was cut, the archived tip still the
     * row's hash). The run entry and, when given, {@code event} are written in
     * the same transaction.
     */
    Anchor removeArchived(Batch batch, String lastHash, ArchiveRun run, Event event) {
        // The same lock as checkSlice, so no slice check runs during removal.
        synchronized (retention) {
            return journal.atomic(c -> {
                // Verifies inside the deleting transaction, so a corrupt chain throws before any
                // row is touched.
                verify(c);
                // Record equality compares both sequence and hash, so any archive run in between
                // causes a refusal.
                if (!anchorOf(c).equals(batch.from())) {
                    throw new Failure(Failure.Code.CONFLICT,
                            "The audit anchor moved; nothing was removed");
                }
                // The journal's record at through must still carry the hash the archive file ended
                // with.
                if (!lastHash.equals(hashAt(c, batch.through()))) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                            "The archive does not end in the journal's record " + batch.through()
                            + "; nothing was removed");
                }
                try (var s = c.prepareStatement("DELETE FROM audit WHERE sequence>? AND sequence<=?")) {
                    s.setLong(1, batch.from().sequence());
                    s.setLong(2, batch.through());
                    // Every record in (from, through] must be present, so the deleted count must
                    // equal the batch count.
                    if (s.executeUpdate() != batch.count()) {
                        throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                                "The journal does not hold every archived record; nothing was removed");
                    }
                }
                try (var s = c.prepareStatement(
                        "UPDATE identity SET audit_anchor_sequence=?,audit_anchor_hash=? WHERE id=1")) {
                    // The anchor becomes through with lastHash. The next full verify then starts
                    // from it, and record through + 1 already names lastHash as its previous.
                    s.setLong(1, batch.through());
                    s.setString(2, lastHash);
                    s.executeUpdate();
                }
                // The run entry and the optional event share the transaction; the event goes
                // through appendIn, so it is chained after the current head.
                logRun(c, run);
                if (event != null) {
                    appendIn(c, List.of(event));
                }
                return new Anchor(batch.through(), lastHash);
            });
        }
    }

    /** Records a failed or empty run (no removal to co-commit with). */
    void logArchiveRun(ArchiveRun run) {
        journal.atomic(c -> {
            logRun(c, run);
            return null;
        });
    }

    /**
     * Inserts the run, then keeps only the newest ARCHIVE_LOG ids. For example, when the insert
     * makes max id 450, ids up to 250 are deleted and 251 to 450 remain, 200 rows.
     */
    private static void logRun(Connection c, ArchiveRun run) throws SQLException {
        try (var s = c.prepareStatement("INSERT INTO audit_archive(at,ok,after,through,count,file,last_hash,"
                + "message) VALUES(?,?,?,?,?,?,?,?)")) {
            s.setString(1, run.at().toString());
            s.setInt(2, run.ok() ? 1 : 0);
            s.setLong(3, run.after());
            s.setLong(4, run.through());
            s.setLong(5, run.count());
            s.setString(6, run.file());
            s.setString(7, run.lastHash());
            s.setString(8, run.message());
            s.executeUpdate();
        }
        try (var s = c.createStatement()) {
            s.executeUpdate("DELETE FROM audit_archive WHERE id<=(SELECT max(id) FROM audit_archive)-"
                    + ARCHIVE_LOG);
        }
    }

    /** The run log, newest first. */
    List<ArchiveRun> archiveRuns(int limit) {
        return journal.atomic(c -> {
            var out = new ArrayList<ArchiveRun>();
            try (var s = c.prepareStatement("SELECT at,ok,after,through,count,file,last_hash,message FROM"
                    + " audit_archive ORDER BY id DESC LIMIT ?")) {
                s.setInt(1, limit);
                try (var r = s.executeQuery()) {
                    while (r.next()) {
                        // at was stored with Instant.toString, so Instant.parse reads it back.
                        out.add(new ArchiveRun(java.time.Instant.parse(r.getString(1)), r.getInt(2) == 1,
                                r.getLong(3), r.getLong(4), r.getLong(5), r.getString(6),
                                r.getString(7), r.getString(8)));
                    }
                }
            }
            return out;
        });
    }

    /**
     * Latches the break, logs it at ERROR and returns the resulting state; every later verify then
     * throws.
     */
    private Integrity brokenAt(long sequence) {
        broken = sequence;
        brokenFoundAt = clock.instant();
        System.getLogger(DurableAudit.class.getName()).log(System.Logger.Level.ERROR,
                "Critical audit chain broken at record " + sequence
                        + "; audited operations are refused (runbook audit-integrity)");
        return integrity();
    }

    /**
     * Applies the same checks as verify(c, from, hash) but reports false instead of throwing; any
     * parse or number error on the row also gives false.
     */
    private static boolean intact(long sequence, String previous, String[] row) {
        try {
            var n = CanonicalJson.object(row[5]);
            return Long.parseLong(row[0]) == sequence && previous.equals(row[6])
                    && hash(sequence, previous, row[5]).hex().equals(row[7])
                    && n.path("id").asText().equals(row[1])
                    && n.path("details").path("operationId").asText().equals(row[2])
                    && n.path("phase").asText().equals(row[3])
                    && n.path("action").asText().equals(row[4]);
        } catch (RuntimeException unreadable) {
            return false;
        }
    }

    /**
     * Reads the stored head without re-hashing anything.
     */
    private static long headOf(Connection c) throws SQLException {
        try (var s = c.createStatement();
                var r = s.executeQuery("SELECT audit_sequence FROM identity WHERE id=1")) {
            if (!r.next()) {
                corrupt();
            }
            return r.getLong(1);
        }
    }

    /**
     * Starts the daemon slice verifier: every {@link #CHECK_EVERY} it runs one
     * re-hash slice sized for {@code period}, so each tick's work is bounded and
     * the whole surviving chain is covered once per period. Loop failures are
     * logged, never fatal. Stops with the returned handle.
     */
    public AutoCloseable startRollingCheck(java.time.Duration period) {
        // The first slice runs only after one full CHECK_EVERY sleep.
        coverPeriod = period;
        // A daemon thread does not keep the JVM alive.
        var thread = Thread.ofPlatform().daemon().name("scadaops-audit-check").start(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(CHECK_EVERY);
                } catch (InterruptedException stopped) {
                    // An interrupt during the sleep ends the loop; one that arrives while a slice
                    // runs is seen by the loop condition.
                    return;
                }
                try {
                    checkSlice(period);
                } catch (RuntimeException ex) {
                    System.getLogger(DurableAudit.class.getName()).log(System.Logger.Level.WARNING,
                            "Audit rolling check failed", ex);
                }
            }
        });
        // Closing only interrupts the thread; it does not wait for it to finish.
        return thread::interrupt;
    }

    /**
     * fullAt is carried over unchanged by incremental updates.
     */
    private record Verified(long sequence, String hash, java.time.Instant fullAt) {}

    /**
     * Re-verifies only the journal grown since the last verification, provided
     * the recorded tip still carries its hash; returns null when the full path
     * must run instead.
     */
    private Long incremental(Connection c, Verified last) throws SQLException {
        var anchor = anchorOf(c);
        // Archiving moved the anchor beyond the cached tip, so that tip no longer exists.
        if (last.sequence() < anchor.sequence()) {
            return null; // the anchor moved past the verified tip
        }
        // null when the verified tip is the anchor itself
        Long from = last.sequence() > anchor.sequence() ? last.sequence() : null;
        if (from == null) {
            // A tip at the anchor must still match the anchor's hash.
            if (!last.hash().equals(anchor.hash())) {
                return null;
            }
        } else if (!last.hash().equals(hashAt(c, from))) {
            return null; // the tip's hash moved: something rewrote the past
        }
        long head;
        try {
            // Re-hashes only the records after the cached tip, starting from its known hash.
            head = verify(c, from == null ? anchor.sequence() : from,
                    from == null ? anchor.hash() : last.hash());
        } catch (Failure failure) {
            return null;
        }
        // The cache is replaced only when the chain grew, keeping the time of the last full pass.
        if (head != last.sequence()) {
            verified = new Verified(head, tip(c), last.fullAt());
        }
        return head;
    }

    // Verifies every record after {@code from}, each link against the one
    // before, then checks that the identity row's head matches the last record.
    private long verify(Connection c, long from, String fromHash) throws SQLException {
        // from is the record just before the first one checked, and fromHash is its hash.
        long sequence = from;
        String previous = fromHash;
        try (var s = c.prepareStatement("SELECT sequence,event_id,operation,phase,action,payload,"
                + "previous_hash,hash FROM audit WHERE sequence>? ORDER BY sequence")) {
            s.setLong(1, from);
            try (var r = s.executeQuery()) {
                while (r.next()) {
                    String payload = r.getString(6);
                    var n = CanonicalJson.object(payload);
                    // Each row needs the next consecutive sequence, a link to the previous hash, a
                    // matching recomputed hash, and event_id, operation, phase and action columns
                    // equal to their copies in the payload.
                    if (r.getLong(1) != ++sequence || !previous.equals(r.getString(7))
                        || !hash(sequence, previous, payload).hex().equals(r.getString(8))
                        || !n.path("id").asText().equals(r.getString(2))
                        || !n.path("details").path("operationId").asText().equals(r.getString(3))
                        || !n.path("phase").asText().equals(r.getString(4))
                        || !n.path("action").asText().equals(r.getString(5))) {
                        corrupt();
                    }
                    previous = r.getString(8);
                }
            }
        }
        // The identity head must equal the last row checked. For example, with no records after
        // anchor 500, the loop does not run and identity must hold 500 and the anchor hash.
        try (var s = c.createStatement();
                var r = s.executeQuery("SELECT audit_sequence,audit_hash FROM identity WHERE id=1")) {
            if (!r.next() || r.getLong(1) != sequence || !previous.equals(r.getString(2))) {
                corrupt();
            }
        }
        return sequence;
    }

    /**
     * The payload is parsed and embedded as an object under record, matching the algorithm named
     * in Export.ALGORITHM.
     */
    static Digest hash(long sequence, String previous, String payload) {
        return CanonicalJson.digestObject(CanonicalJson.encode(Map.of(
                "sequence", sequence, "previous", previous, "record", CanonicalJson.object(payload))));
    }

    private static String tip(Connection c) throws SQLException {
        try (var s = c.createStatement();
                var r = s.executeQuery("SELECT audit_hash FROM identity WHERE id=1")) {
            if (!r.next()) {
                corrupt();
            }
            return r.getString(1);
        }
    }

    /**
     * Always throws, so callers that appear to continue after calling it never fall through.
     */
    private static void corrupt() {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Critical audit chain integrity failure");
    }
}
