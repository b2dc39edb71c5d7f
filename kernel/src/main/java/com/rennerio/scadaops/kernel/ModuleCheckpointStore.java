/*
 * Stores opaque checkpoint blobs per module and key in a SQLite table, each call running inside
 * one `journal.atomic` transaction. Every write uses optimistic concurrency: the caller names the
 * revision it expects, and null means the key must not yet exist. A revision is a digest over
 * module, key, generation, schema and content digest. Every row read goes through `decode`, which
 * checks SQLite's stored types, sizes, the content digest and the recomputed revision, so an
 * edited row surfaces as an integrity failure. Capacity is bounded per module and across all
 * modules; `validate` rechecks the table definition and every row against the same limits.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.checkpoints.Checkpoint;
import com.rennerio.scadaops.sdk.checkpoints.CheckpointWrite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public final class ModuleCheckpointStore {
    /**
     * Per-module and global limits; record counts are rows and byte limits count only `content`
     * lengths, 4 MiB per module and 8 MiB overall.
     */
    static final int MAX_MODULE_RECORDS = 64;
    static final int MAX_RECORDS = 1024;
    static final long MAX_MODULE_BYTES = 4L * 1024 * 1024;
    static final long MAX_BYTES = 8L * 1024 * 1024;
    /**
     * `validate` compares this text character for character with the SQL SQLite recorded for the
     * table, so any edit here also rejects existing databases.
     */
    static final String SCHEMA = "CREATE TABLE module_checkpoint("
            + "module_id TEXT NOT NULL, checkpoint_key TEXT NOT NULL, generation INTEGER NOT NULL CHECK(generation>0), "
            + "schema_version INTEGER NOT NULL CHECK(schema_version>0), schema_digest TEXT NOT NULL, "
            + "content BLOB NOT NULL, content_digest TEXT NOT NULL, revision TEXT NOT NULL, "
            + "PRIMARY KEY(module_id,checkpoint_key))";
    /**
     * The `typeof` columns are needed because SQLite accepts any value type in any column, and
     * `content_size` lets `decode` reject an oversized blob before fetching it.
     */
    static final String COLUMNS = "*,length(content) AS content_size,typeof(content) AS content_type,"
            + "typeof(generation) AS generation_type,typeof(schema_version) AS schema_type,"
            + "typeof(module_id) AS module_type,typeof(checkpoint_key) AS key_type,"
            + "typeof(schema_digest) AS schema_digest_type,typeof(content_digest) AS content_digest_type,"
            + "typeof(revision) AS revision_type";
    private final SqliteActivationJournal journal;

    public ModuleCheckpointStore(SqliteActivationJournal journal) { this.journal = Objects.requireNonNull(journal); }

    public Optional<Checkpoint> read(String moduleId, String key) {
        // The key is validated against the same pattern as writes, so a malformed key fails as
        // invalid configuration instead of reading as absent.
        identity(moduleId, key); return journal.atomic(c -> read(c, moduleId, key).map(Stored::checkpoint));
    }

    /** Reads all checkpoints of a module in one transaction, bounded by the per-module limits. */
    public Map<String, Checkpoint> snapshot(String moduleId) {
        // A fixed valid key is passed only so the module id gets checked by `identity`.
        identity(moduleId, "snapshot");
        return journal.atomic(c -> {
            TreeMap<String, Checkpoint> found = new TreeMap<>(); long bytes = 0;
            try (PreparedStatement s = c.prepareStatement("SELECT " + COLUMNS
                    + " FROM module_checkpoint WHERE module_id=? ORDER BY checkpoint_key")) {
                s.setString(1, moduleId);
                try (ResultSet r = s.executeQuery()) { while (r.next()) {
                    Stored item = decode(r); found.put(item.checkpoint().key(), item.checkpoint());
                    // Exceeding the per-module limits here means stored data broke an invariant
                    // that writes enforce, so it is reported as an integrity failure, not a
                    // capacity one.
                    if (found.size() > MAX_MODULE_RECORDS || ((bytes += item.checkpoint().content().length) > MAX_MODULE_BYTES)) invalid();
                }}
            }
            return Collections.unmodifiableMap(found);
        });
    }

    /**
     * Computes the checkpoint a `write` would produce, with the same revision conflict and
     * overflow checks, but stores nothing and does not check capacity.
     */
    public Checkpoint preview(String moduleId, CheckpointWrite write, Digest expectedRevision) {
        Objects.requireNonNull(write); identity(moduleId, write.key());
        return journal.atomic(c -> {
            Optional<Stored> previous = read(c, moduleId, write.key());
            if (!Objects.equals(previous.map(x -> x.checkpoint().revision()).orElse(null), expectedRevision))
                throw new Failure(Failure.Code.CONFLICT, "Module checkpoint revision changed");
            long generation = previous.map(Stored::generation).orElse(0L);
            // Guards `generation + 1` against overflow; the stored generation is already bounded
            // below by `decode`.
            if (generation == Long.MAX_VALUE) throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Module checkpoint revision exhausted");
            return new Checkpoint(write.key(), write.schemaVersion(), write.schemaDigest(), write.content(),
                    revision(moduleId, write.key(), generation + 1, write.schemaVersion(),
                            write.schemaDigest(), CanonicalJson.sha256(write.content())));
        });
    }

    /**
     * `content` is taken once, so the digest, stored bytes and returned checkpoint all use the
     * same array.
     */
    public Checkpoint write(String moduleId, CheckpointWrite write, Digest expectedRevision) {
        Objects.requireNonNull(write); identity(moduleId, write.key()); byte[] content = write.content();
        return journal.atomic(c -> {
            Optional<Stored> previous = read(c, moduleId, write.key());
            // Conflict when the stored revision differs from the expected one, including a
            // non-null expectation for an absent key or a null one for an existing key.
            if (!Objects.equals(previous.map(x -> x.checkpoint().revision()).orElse(null), expectedRevision))
                throw new Failure(Failure.Code.CONFLICT, "Module checkpoint revision changed");
            long generation = previous.map(Stored::generation).orElse(0L);
            if (generation == Long.MAX_VALUE) throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Module checkpoint revision exhausted");
            generation++;
            // Passes the replaced checkpoint's size so an update is charged only the difference,
            // and `create` counts a new row only for a fresh key.
            checkCapacity(c, moduleId, previous.map(x -> x.checkpoint().content().length).orElse(0), content.length, previous.isEmpty());
            Digest contentDigest = CanonicalJson.sha256(content);
            Digest revision = revision(moduleId, write.key(), generation, write.schemaVersion(), write.schemaDigest(), contentDigest);
            // The upsert keeps module id and key and replaces every other column, so the row
            // always matches the revision just computed.
            try (PreparedStatement s = c.prepareStatement("INSERT INTO module_checkpoint VALUES(?,?,?,?,?,?,?,?) "
                    + "ON CONFLICT(module_id,checkpoint_key) DO UPDATE SET generation=excluded.generation,"
                    + "schema_version=excluded.schema_version,schema_digest=excluded.schema_digest,content=excluded.content,"
                    + "content_digest=excluded.content_digest,revision=excluded.revision")) {
                s.setString(1, moduleId); s.setString(2, write.key()); s.setLong(3, generation);
                s.setInt(4, write.schemaVersion()); s.setString(5, write.schemaDigest().hex());
                s.setBytes(6, content); s.setString(7, contentDigest.hex()); s.setString(8, revision.hex());
                s.executeUpdate();
            }
            return new Checkpoint(write.key(), write.schemaVersion(), write.schemaDigest(), content, revision);
        });
    }

    record Stored(long generation, Checkpoint checkpoint) { }

    /**
     * Reads at most one row, since module id and key form the primary key; the row is fully
     * validated by `decode`.
     */
    private static Optional<Stored> read(Connection c, String moduleId, String key) throws SQLException {
        try (PreparedStatement s = c.prepareStatement("SELECT " + COLUMNS + " FROM module_checkpoint "
                + "WHERE module_id=? AND checkpoint_key=?")) {
            s.setString(1, moduleId); s.setString(2, key);
            try (ResultSet r = s.executeQuery()) { return r.next() ? Optional.of(decode(r)) : Optional.empty(); }
        }
    }

    /**
     * Every check failure throws an integrity `Failure`, so a row is either returned whole or
     * rejected.
     */
    static Stored decode(ResultSet r) throws SQLException {
        for (String field : List.of("module_type", "key_type", "schema_digest_type", "content_digest_type", "revision_type"))
            if (!"text".equals(r.getString(field))) invalid();
        if (!"integer".equals(r.getString("generation_type")) || !"integer".equals(r.getString("schema_type"))) invalid();
        String module = r.getString("module_id"), key = r.getString("checkpoint_key"); identity(module, key);
        // Generations start at 1 on the first write, so anything below that cannot have come from
        // `write`.
        long generation = r.getLong("generation"); if (generation < 1 || !"blob".equals(r.getString("content_type"))) invalid();
        // Reading both as int and as long detects a schema version outside int range, which
        // `getInt` would otherwise silently truncate.
        int schema = r.getInt("schema_version"); if (r.getLong("schema_version") != schema) invalid();
        Digest schemaDigest = new Digest(r.getString("schema_digest")), contentDigest = new Digest(r.getString("content_digest")),
                revision = new Digest(r.getString("revision"));
        // The stored size is checked before the BLOB is read.
        if (r.getLong("content_size") > 1048576L) invalid();
        byte[] content = r.getBytes("content");
        Checkpoint checkpoint = new Checkpoint(key, schema, schemaDigest, content, revision);
        // Recomputes both digests from the stored fields, so changing any one column without
        // recomputing the revision makes the row fail.
        if (!contentDigest.equals(CanonicalJson.sha256(content)) || !revision.equals(
                revision(module, key, generation, schema, schemaDigest, contentDigest))) invalid();
        return new Stored(generation, checkpoint);
    }

    private static Digest revision(String module, String key, long generation, int schema,
            Digest schemaDigest, Digest content) {
        // The generation goes in as a decimal string while the schema version goes in as an int;
        // changing either form changes every revision and makes existing rows fail `decode`.
        return CanonicalJson.digestObject(CanonicalJson.encode(Map.of("module", module, "key", key,
                "generation", Long.toString(generation), "schemaVersion", schema, "schemaDigest", schemaDigest.hex(),
                "contentDigest", content.hex())));
    }

    /**
     * Module ids are 2 to 256 characters from lowercase letters, digits, dots and hyphens,
     * starting with a letter; keys are 1 to 128 characters and may also hold underscores.
     */
    private static void identity(String module, String key) {
        if (module == null || !module.matches("[a-z][a-z0-9.-]{1,255}")
                || key == null || !key.matches("[a-z][a-z0-9._-]{0,127}")) invalid();
    }

    private static void checkCapacity(Connection c, String module, int oldBytes, int newBytes, boolean create) throws SQLException {
        long count = 0, bytes = 0, moduleCount = 0, moduleBytes = 0;
        // One grouped query gives the global totals and, from the matching group, the target
        // module's own count and bytes.
        try (PreparedStatement s = c.prepareStatement("SELECT module_id,count(*),coalesce(sum(length(content)),0) "
                + "FROM module_checkpoint GROUP BY module_id"); ResultSet r = s.executeQuery()) {
            while (r.next()) { count += r.getLong(2); bytes += r.getLong(3); if (module.equals(r.getString(1))) { moduleCount = r.getLong(2); moduleBytes = r.getLong(3); } }
        }
        // Example: a module holding 64 rows fails when adding a new key (64 + 1 > 64) but may
        // still replace one of its existing keys.
        int delta = create ? 1 : 0;
        // The old size is subtracted from both byte totals because the replaced content leaves the
        // table; for a new key it is zero.
        if (count + delta > MAX_RECORDS || moduleCount + delta > MAX_MODULE_RECORDS
                || bytes - oldBytes + newBytes > MAX_BYTES || moduleBytes - oldBytes + newBytes > MAX_MODULE_BYTES)
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Module checkpoint capacity exhausted");
    }

    static void validate(SqliteActivationJournal journal) {
        journal.atomic(c -> {
            try (Statement s = c.createStatement(); ResultSet r = s.executeQuery(
                    "SELECT type,sql FROM sqlite_master WHERE tbl_name='module_checkpoint' ORDER BY type")) {
                boolean table = false; while (r.next()) {
                    if ("table".equals(r.getString(1))) {
                        // Exactly one table row is allowed and its SQL must equal `SCHEMA`.
                        if (table || !SCHEMA.equals(r.getString(2))) throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                                "Module checkpoint integrity failure"); table = true;
                    } else if (!"index".equals(r.getString(1)) || r.getString(2) != null)
                        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Module checkpoint integrity failure");
                }
                if (!table) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Module checkpoint integrity failure");
            }
            long count = 0, bytes = 0;
            HashMap<String,Integer> counts = new HashMap<>(); HashMap<String,Long> sizes = new HashMap<>();
            try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT " + COLUMNS + " FROM module_checkpoint")) {
                while (r.next()) {
                    // The row count and blob size are checked before `decode` reads the content,
                    // so an oversized row is refused before its blob is fetched.
                    if (++count > MAX_RECORDS || r.getLong("content_size") > 1048576L) invalid();
                    Stored stored = decode(r);
                    String module = r.getString("module_id"); long size = stored.checkpoint().content().length;
                    bytes += size;
                    // Running totals are kept per module in the maps and globally in `bytes`,
                    // applying the same limits that `write` enforces.
                    if (bytes > MAX_BYTES || counts.merge(module, 1, Integer::sum) > MAX_MODULE_RECORDS
                            || sizes.merge(module, size, Long::sum) > MAX_MODULE_BYTES) invalid();
                }
            }
            // `atomic` needs a result value, so null is returned once every check has passed.
            return null;
        });
    }

    /**
     * Every integrity violation throws the same code and message, giving no detail on which check
     * failed.
     */
    private static void invalid() { throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Module checkpoint integrity failure"); }
}
