/*
 * Takes, stores, lists, downloads, deletes and accepts uploaded gzip'd JSON snapshots of every
 * resource head, plus any supplied tables, secrets and installation data. Every public operation
 * first asks the authorizer for the rollout permission, then works through a Store, and records an
 * audit entry; a failing recorder is logged rather than thrown. Taking a backup lists all
 * resources between two reads of the feed head, retrying up to ATTEMPTS times. It then streams the
 * JSON through a byte counter and a SHA-256 digest into gzip. Stores keep backups newest first,
 * either in process memory capped at KEEP or in a Postgres table that prunes scheduled and other
 * backups separately on every save.
 */
package com.rennerio.scadaops.kernel.fleet;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.ResourceStore;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.io.ByteArrayOutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import javax.sql.DataSource;

/**
 * A compressed snapshot of the whole configuration.
 *
 * <h2>A backup is a complete, consistent cut</h2>
 *
 * Taking one reads the feed head, every resource, and then the feed head again, and
 * retries when the head moved between the two reads.
 */
public final class RolloutBackups {

    /**
     * Used only by audit, to log a recorder failure that is deliberately swallowed there.
     */
    private static final System.Logger LOG = System.getLogger(RolloutBackups.class.getName());

    /** The action backups are audited under. */
    public static final NamespacedId BACKUP = new NamespacedId("com.rennerio.scadaops/fleet.backup");

    /** The wrapper format. "scadaops-configuration-backup-v1" is also accepted for reading. */
    public static final String FORMAT = "scadaops-configuration-backup-v2";
    /**
     * Accepted by upload alongside FORMAT; write always stamps FORMAT, so files in this format are
     * never produced here.
     */
    public static final String FORMAT_V1 = "scadaops-configuration-backup-v1";

    /**
     * How many backups the memory store retains, and how many scheduled backups the
     * database keeps by default.
     */
    public static final int KEEP = 10;

    /**
     * Together with OTHERS it sets the limit of 150 rows that recent asks the store for, enough to
     * list every backup the database keeps while the scheduled count is at most MAX_KEEP.
     */
    public static final int MAX_KEEP = 100;

    /** The note that marks a scheduled backup; those are retained separately. */
    public static final String SCHEDULED = "Scheduled";

    /** How many backups not noted as scheduled the database retains. */
    public static final int OTHERS = 50;

    /**
     * The most a backup may be: the cap on an uploaded file, and on the JSON written
     * when a backup is taken.
     */
    public static final long MAX_BYTES = 64L * 1024 * 1024;

    /** How often a capture is tried while the feed head keeps moving. */
    static final int ATTEMPTS = 3;

    /** One captured configuration. The digest is the SHA-256 of the unpacked JSON. */
    public record Backup(UUID id, java.time.Instant takenAt, long sequence, int resourceCount,
                         String digest, long bytes, String note,
                         boolean secrets) {
        /**
         * The shorter forms leave the note null and the secrets flag false.
         */
        public Backup(UUID id, java.time.Instant takenAt, long sequence, int resourceCount,
                      String digest, long bytes) {
            this(id, takenAt, sequence, resourceCount, digest, bytes, null, false);
        }
        public Backup(UUID id, java.time.Instant takenAt, long sequence, int resourceCount,
                      String digest, long bytes, String note) {
            this(id, takenAt, sequence, resourceCount, digest, bytes, note, false);
        }

        /**
         * Builds the metadata view with one field per component. A null note is written as JSON
         * null rather than left out, and the digest and byte count describe the uncompressed JSON,
         * not the gzip. The backup data itself is not included.
         */
        public ObjectNode json() {
            ObjectNode node = WireJson.object();
            node.put("backupId", id.toString());
            node.put("takenAt", takenAt.toString());
            node.put("sequence", sequence);
            node.put("resourceCount", resourceCount);
            node.put("digest", digest);
            node.put("bytes", bytes);
            node.put("note", note);
            node.put("secrets", secrets);
            return node;
        }
    }

    /** Where backups are retained. */
    public interface Store {

        /** Retains a backup with its gzip'd JSON, discarding whatever retention pushes out. */
        void save(Backup backup, byte[] gzip);

        /**
         * Returns at most limit backups, newest first; callers here ask for MAX_KEEP + OTHERS or
         * KEEP.
         */
        List<Backup> recent(int limit);

        /** One retained backup by id, looked for among the most recent {@link #KEEP}. */
        default java.util.Optional<Backup> find(UUID backupId) {
            // Because this default looks only at the newest KEEP, a store that retains more must
            // override find, as Postgres does, or its older backups report not found.
            for (Backup backup : recent(KEEP))
                if (backup.id().equals(backupId)) return java.util.Optional.of(backup);
            return java.util.Optional.empty();
        }

        /** The gzip of a retained backup, or empty once it has been discarded. */
        default java.util.Optional<byte[]> data(UUID backupId) {
            // With this default, a store that keeps no data reports every download as not found.
            return java.util.Optional.empty();
        }

        /** Removes one backup, reporting whether it was there. */
        default boolean delete(UUID backupId) {
            // With this default, deleting from such a store fails with NOT_FOUND even after the
            // metadata lookup succeeds.
            return false;
        }
    }

    /** What a backup holds beyond the resources: tables, secrets and the installation. */
    public interface Contents {

        /** The tables written beside the resources. */
        ObjectNode tables();

        /** Null leaves the secrets out of the backup. */
        ObjectNode secrets();

        /** Null leaves the installation out of the backup. */
        default ObjectNode installation() {
            return null;
        }

        /**
         * The fallback when no Contents is supplied: an empty tables object and no secrets or
         * installation, so the written file carries an empty "tables" object and neither optional
         * field.
         */
        Contents NONE = new Contents() {
            @Override public ObjectNode tables() { return WireJson.object(); }
            @Override public ObjectNode secrets() { return null; }
        };
    }

    private final ResourceStore resources;
    private final Store store;
    private final Rollouts.Authorizer authorizer;
    private final Rollouts.Recorder recorder;
    private final Clock clock;
    private final java.util.function.Supplier<UUID> gatewayId;
    private final Contents contents;

    public RolloutBackups(ResourceStore resources, Store store, Rollouts.Authorizer authorizer,
                          Rollouts.Recorder recorder, Clock clock) {
        // The gateway supplier returns null here, which makes writeJson leave gatewayId out of
        // every backup.
        this(resources, store, authorizer, recorder, clock, () -> null);
    }

    public RolloutBackups(ResourceStore resources, Store store, Rollouts.Authorizer authorizer,
                          Rollouts.Recorder recorder, Clock clock, java.util.function.Supplier<UUID> gatewayId) {
        this(resources, store, authorizer, recorder, clock, gatewayId, Contents.NONE);
    }

    public RolloutBackups(ResourceStore resources, Store store, Rollouts.Authorizer authorizer,
                          Rollouts.Recorder recorder, Clock clock, java.util.function.Supplier<UUID> gatewayId,
                          Contents contents) {
        // All collaborators are required, so a null fails at construction rather than on the first
        // backup.
        this.contents = java.util.Objects.requireNonNull(contents);
        this.gatewayId = java.util.Objects.requireNonNull(gatewayId);
        this.resources = Objects.requireNonNull(resources);
        this.store = Objects.requireNonNull(store);
        this.authorizer = Objects.requireNonNull(authorizer);
        this.recorder = Objects.requireNonNull(recorder);
        this.clock = Objects.requireNonNull(clock);
    }

    /** Takes a backup now. */
    public Backup take(Invocation invocation) {
        return take(invocation, null);
    }

    /** Takes a backup now, retaining the note with it. */
    public Backup take(Invocation invocation, String note) {
        // Authorization comes before the try, so a refused caller gets no audit entry from this
        // method.
        authorizer.authorize(invocation, Rollouts.ROLLOUT);
        try {
            // Only Failure is caught and audited; any other runtime exception, such as the
            // IllegalStateException from sha256, propagates without an audit entry.
            Backup backup = takeConsistent(note);
            audit(invocation, "succeeded", backup.id().toString(), describe(backup));
            return backup;
        } catch (Failure failure) {
            // A backup that could not be taken is audited too.
            audit(invocation, "failed", "", "No backup: " + failure.getMessage());
            throw failure;
        }
    }

    /** The retained backups, newest first. */
    public List<Backup> recent(Invocation invocation) {
        authorizer.authorize(invocation, Rollouts.ROLLOUT);
        // Asks for 150 rows; the memory store never holds more than KEEP, so there it returns at
        // most 10.
        return store.recent(MAX_KEEP + OTHERS);
    }

    /** One retained backup's metadata — or not found. */
    public Backup find(Invocation invocation, UUID backupId) {
        authorizer.authorize(invocation, Rollouts.ROLLOUT);
        return find(backupId);
    }

    /** One retained backup's gzip'd JSON — or not found once it has been discarded. */
    public byte[] download(Invocation invocation, UUID backupId) {
        authorizer.authorize(invocation, Rollouts.ROLLOUT);
        // Looked up first, so a missing backup reports "Backup not found", while a row whose data
        // is gone reports "Backup data not found" from data.
        find(backupId);
        return data(backupId);
    }

    /** Deletes one backup; the audit record names what was lost. */
    public void delete(Invocation invocation, UUID backupId) {
        authorizer.authorize(invocation, Rollouts.ROLLOUT);
        // Fetched before deleting so the audit reason can still describe the lost backup; a
        // missing id fails here with NOT_FOUND and is not audited.
        Backup backup = find(backupId);
        // False here means the row vanished between the lookup and the delete, which is reported
        // the same way as not found.
        if (!store.delete(backupId))
            throw new Failure(Failure.Code.NOT_FOUND, "Backup not found");
        audit(invocation, "succeeded", backupId.toString(), "Deleted " + describe(backup));
    }

    /** Accepts a backup produced elsewhere. */
    public Backup upload(Invocation invocation, byte[] gzip, String filename) {
        authorizer.authorize(invocation, Rollouts.ROLLOUT);
        try {
            Backup backup = accept(gzip, filename);
            audit(invocation, "succeeded", backup.id().toString(), "Uploaded " + describe(backup));
            return backup;
        } catch (Failure failure) {
            audit(invocation, "failed", "", "Upload refused: " + failure.getMessage());
            throw failure;
        }
    }

    /**
     * The whole acceptance rule: bounded, and unpacks to a SCADAOps backup in a known
     * format.
     */
    private Backup accept(byte[] gzip, String filename) {
        // The checks run from cheapest to dearest: size before unpacking, unpacking before
        // parsing, and parsing before the format check.
        if (gzip == null || gzip.length == 0)
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The uploaded file is empty");
        // The cap applies to the compressed upload. For example, a 70 MiB file of 73,400,320 bytes
        // exceeds the 67,108,864-byte MAX_BYTES and is refused before unpacking.
        if (gzip.length > MAX_BYTES)
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                    "The uploaded file is larger than a backup may be");
        byte[] json;
        try {
            // Only unpacking tells a backup from arbitrary bytes.
            json = SiteRestore.inflate(gzip);
        } catch (java.io.IOException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "The uploaded file is not a gzip-compressed backup");
        }
        JsonNode root;
        try {
            root = WireJson.MAPPER.readTree(json);
        } catch (java.io.IOException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The uploaded file is not a backup");
        }
        // A null tree is treated as an empty format, and a root that is not an object has no
        // "format" member, so both fall through to the rejection below.
        String format = root == null ? "" : root.path("format").asText("");
        // Either format string is accepted, but resources must be a JSON array; its size becomes
        // resourceCount without the entries being checked.
        if (!(FORMAT.equals(format) || FORMAT_V1.equals(format)) || !root.path("resources").isArray())
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The uploaded file is not a SCADAOps backup");
        // The digest is computed here over the unpacked JSON, not taken from the file.
        String digest = HexFormat.of().formatHex(sha256().digest(json));
        // The file's own takenAt only goes into the note. The record's takenAt is the upload time
        // from the clock, so an upload orders as the newest backup.
        String takenAt = root.path("takenAt").asText("");
        String name = filename == null || filename.isBlank() ? "a file" : filename.strip();
        // Long names are cut to their first 120 characters; a 200-character filename keeps
        // characters 0 to 119, which keeps the note and the audit reason bounded.
        if (name.length() > 120) name = name.substring(0, 120);
        String note = "Uploaded " + name + (takenAt.isEmpty() ? "" : " (taken " + takenAt + ")");
        // The sequence defaults to 0 when absent, and bytes is the unpacked length, matching what
        // write counts. The secrets flag depends on the file's secrets section.
        Backup backup = new Backup(UUID.randomUUID(), clock.instant(),
                root.path("sequence").asLong(0),
                root.path("resources").size(), digest, json.length, note,
                BackupSecrets.count(root.path("secrets")) > 0);
        // The uploaded bytes are stored as received, not re-compressed, so a later download
        // returns the same file.
        store.save(backup, gzip);
        return backup;
    }

    /** The metadata of one retained backup — or a not-found to the caller. */
    Backup find(UUID backupId) {
        // Delegates to the store, so with a store using the default find only the newest KEEP
        // backups can be found.
        return store.find(backupId).orElseThrow(
                () -> new Failure(Failure.Code.NOT_FOUND, "Backup not found"));
    }

    /** The gzip'd JSON of one retained backup — or a not-found once it was discarded. */
    byte[] data(UUID backupId) {
        // An empty result from the store, including the Store default, becomes NOT_FOUND.
        return store.data(backupId).orElseThrow(
                () -> new Failure(Failure.Code.NOT_FOUND, "Backup data not found"));
    }

    // ---- the capture --------------------------------------------------------

    private Backup takeConsistent(String note) {
        // Each attempt reads the head, lists every resource, and reads the head again. Equal heads
        // mean the feed head did not move during the listing, and that value becomes the backup's
        // sequence. Three attempts with a moving head end in CONFLICT.
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            long sequence = resources.feedHead();
            List<ResourceRevision> heads = heads();
            // Only the resource listing sits between the two reads; tables, secrets and
            // installation are read afterwards, inside write.
            if (resources.feedHead() == sequence)
                return write(heads, sequence, note);
        }
        throw new Failure(Failure.Code.CONFLICT,
                "The configuration kept changing while the backup was taken");
    }

    /** Every resource's head, paged by resource id. */
    private List<ResourceRevision> heads() {
        List<ResourceRevision> heads = new ArrayList<>();
        UUID after = null;
        while (true) {
            // Fetches pages of 1000, resuming after the last id seen. With 2,500 resources the
            // pages hold 1000, 1000 and 500, and the short page ends the loop; exactly 2,000
            // resources need a third, empty page to stop.
            List<ResourceStore.Listed> page = resources.list(null, null, after, 1000, false);
            for (ResourceStore.Listed listed : page)
                heads.add(listed.revision());
            if (page.size() < 1000) return heads;
            // The next page starts after this id, so the listing must be ordered by resource id
            // for no head to be skipped or repeated.
            after = page.getLast().revision().content().resourceId();
        }
    }

    private Backup write(List<ResourceRevision> heads, long sequence, String note) {
        // Contents are read before the stream opens; secrets is kept in hand so the secrets flag
        // is derived from exactly what was written.
        ObjectNode tables = contents.tables();
        ObjectNode secrets = contents.secrets();
        ObjectNode installation = contents.installation();
        UUID id = UUID.randomUUID();
        java.time.Instant takenAt = clock.instant();
        MessageDigest sha = sha256();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        long size;
        // The stream order matters. JSON goes into Counting, then DigestOutputStream, then gzip,
        // so both the size cap and the SHA-256 see the uncompressed JSON, matching the digest that
        // accept computes.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes);
             DigestOutputStream digesting = new DigestOutputStream(gzip, sha);
             Counting counting = new Counting(digesting)) {
            // A Failure from the cap in Counting is not an IOException, so it passes the catch
            // below and reaches take as CAPACITY_EXHAUSTED; the streams are still closed on the
            // way out.
            writeJson(counting, heads, sequence, takenAt, gatewayId.get(), tables, secrets, installation);
            // Flushing pushes any buffered bytes through before count is read; the count is final
            // because writeJson has already closed its generator.
            counting.flush();
            size = counting.count;
        } catch (java.io.IOException ex) {
            throw new Failure(Failure.Code.UNAVAILABLE, "The backup could not be written");
        }
        // The digest is taken after the streams are closed; the DigestOutputStream sits before
        // gzip, so closing adds no JSON bytes to it.
        String digest = HexFormat.of().formatHex(sha.digest());
        Backup backup = new Backup(id, takenAt, sequence, heads.size(), digest, size, note,
                BackupSecrets.count(secrets) > 0);
        // toByteArray comes after the try, so the gzip stream has been closed and its trailer
        // written; reading the bytes inside the try would store a truncated file.
        store.save(backup, bytes.toByteArray());
        return backup;
    }

    private static void writeJson(java.io.OutputStream out, List<ResourceRevision> heads,
                                  long sequence, java.time.Instant takenAt, UUID gateway,
                                  ObjectNode tables,
                                  ObjectNode secrets,
                                  ObjectNode installation)
            throws java.io.IOException {
        // Closing the generator at the end of this try writes out its buffered output.
        try (JsonGenerator json = WireJson.MAPPER.getFactory().createGenerator(out)) {
            // The stream belongs to the caller, which flushes it and reads its count
            // before closing it.
            json.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
            json.writeStartObject();
            // Every written file declares FORMAT, so only v2 files come out of this class.
            json.writeStringField("format", FORMAT);
            json.writeStringField("takenAt", takenAt.toString());
            // Where this cut was taken, when known.
            if (gateway != null)
                json.writeStringField("gatewayId", gateway.toString());
            // The sequence is the feed head matched before and after the listing, which tells a
            // reader which point of the feed the resources reflect.
            json.writeNumberField("sequence", sequence);
            json.writeArrayFieldStart("resources");
            for (ResourceRevision head : heads) {
                json.writeStartObject();
                json.writeStringField("id", head.content().resourceId().toString());
                json.writeStringField("type", head.content().typeId().value());
                json.writeStringField("revision", head.revision().hex());
                json.writeNumberField("schemaVersion", head.content().schemaVersion());
                json.writeFieldName("body");
                // The body is copied as raw text without parsing, so it must already be one valid
                // JSON value or the whole file fails to parse on upload.
                json.writeRawValue(head.content().bodyJson());
                json.writeEndObject();
            }
            json.writeEndArray();
            // The tables ride beside the resources (see Contents).
            json.writeFieldName("tables");
            // A null tables object still yields an empty object, so readers always find "tables".
            json.writeTree(tables == null ? WireJson.object() : tables);
            // Present only when supplied, so an empty set differs from a file that
            // says nothing about secrets.
            if (secrets != null) {
                json.writeFieldName("secrets");
                json.writeTree(secrets);
            }
            // Present only when supplied.
            if (installation != null) {
                json.writeFieldName("installation");
                json.writeTree(installation);
            }
            json.writeEndObject();
        }
    }

    /** Fails the write at the cap — the count is of the uncompressed JSON bytes written. */
    private static final class Counting extends java.io.FilterOutputStream {
        /**
         * The running total of bytes offered, counted before they are passed on, so the write that
         * would cross the cap is never forwarded.
         */
        long count;
        Counting(java.io.OutputStream out) {
            super(out);
        }
        @Override
        public void write(int b) throws java.io.IOException {
            // Single bytes go through add too, so the cap holds however the generator writes.
            add(1);
            out.write(b);
        }
        @Override
        public void write(byte[] b, int off, int len) throws java.io.IOException {
            // Overriding the bulk write keeps whole chunks moving downstream, where
            // FilterOutputStream would pass them one byte at a time. Since write(byte[]) also
            // arrives here, each byte is counted once.
            add(len);
            out.write(b, off, len);
        }
        private void add(long n) {
            count += n;
            // The check is strict: exactly MAX_BYTES (67,108,864) bytes is allowed, and one more
            // fails.
            if (count > MAX_BYTES)
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                        "The configuration is larger than a backup may be");
        }
    }

    private static MessageDigest sha256() {
        try {
            // SHA-256 is required of every Java platform, so the catch turns an impossible checked
            // exception into an unchecked one.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String describe(Backup backup) {
        // Serves as the success reason for take and, with a prefix, as the reason in upload and
        // delete audits.
        return "Backup of " + backup.resourceCount() + " resources at sequence "
                + backup.sequence() + ", digest " + backup.digest();
    }

    private void audit(Invocation invocation, String outcome, String id, String reason) {
        try {
            Map<String, String> details = new LinkedHashMap<>();
            // Failed takes and uploads pass an empty id, so their details carry no resourceId.
            if (!id.isEmpty()) details.put("resourceId", id);
            // Any outcome other than "succeeded" maps to FAILED; the LinkedHashMap keeps
            // resourceId, state and reason in insertion order.
            details.put("state", "succeeded".equals(outcome) ? "HEALTHY" : "FAILED");
            details.put("reason", Rollouts.clip(reason));
            recorder.record(invocation, BACKUP, outcome, details);
        } catch (RuntimeException ex) {
            // A failed audit does not fail the backup.
            LOG.log(System.Logger.Level.WARNING, "Auditing a backup failed", ex);
        }
    }

    /** Process-memory storage, retaining the most recent {@link #KEEP}. */
    public static Store memory() {
        return new Store() {
            private final List<Backup> backups = new ArrayList<>();
            private final java.util.Map<UUID, byte[]> data = new LinkedHashMap<>();

            @Override
            public synchronized void save(Backup backup, byte[] gzip) {
                // The newest goes first so recent can take a prefix. Once the list exceeds KEEP,
                // the oldest entries leave together with their data; the eleventh save evicts the
                // first backup.
                backups.addFirst(backup);
                data.put(backup.id(), gzip);
                while (backups.size() > KEEP)
                    data.remove(backups.removeLast().id());
            }

            @Override
            public synchronized List<Backup> recent(int limit) {
                // Copies the prefix under the lock, so callers never see later saves or evictions
                // through the returned list.
                return List.copyOf(backups.subList(0, Math.min(limit, backups.size())));
            }

            @Override
            public synchronized java.util.Optional<byte[]> data(UUID backupId) {
                return java.util.Optional.ofNullable(data.get(backupId));
            }

            @Override
            public synchronized boolean delete(UUID backupId) {
                // The data is removed even when no metadata matches; the return value reflects
                // only the metadata list.
                data.remove(backupId);
                return backups.removeIf(b -> b.id().equals(backupId));
            }
        };
    }

    /** Postgres storage — the gzip'd JSON is a bytea, and the table is created at first use. */
    public static final class Postgres implements Store {

        /**
         * The schema DDL and two additive migrations, run in this order by run before its first
         * piece of work.
         */
        static final String TABLE = "CREATE TABLE IF NOT EXISTS ih_fleet_backup ("
                + "id uuid PRIMARY KEY, taken_at timestamptz NOT NULL, "
                + "sequence bigint NOT NULL, resource_count integer NOT NULL, "
                + "digest text NOT NULL, bytes bigint NOT NULL, data bytea NOT NULL)";

        static final String NOTE = "ALTER TABLE ih_fleet_backup ADD COLUMN IF NOT EXISTS note text";

        static final String SECRETS = "ALTER TABLE ih_fleet_backup ADD COLUMN IF NOT EXISTS "
                + "secrets boolean NOT NULL DEFAULT false";

        private final DataSource source;

        /** How many SCHEDULED backups survive, read on every write. */
        private final java.util.function.IntSupplier keep;
        /**
         * Set only after all three statements succeed, so a failure leaves it false and the next
         * call tries again. Two threads racing may both run the statements, which their IF NOT
         * EXISTS clauses tolerate.
         */
        private final AtomicBoolean ensured = new AtomicBoolean();

        public Postgres(DataSource source) {
            this(source, () -> KEEP);
        }

        public Postgres(DataSource source, java.util.function.IntSupplier keep) {
            this.source = Objects.requireNonNull(source);
            this.keep = Objects.requireNonNull(keep);
        }

        private interface Work<T> {
            T run(Connection connection) throws SQLException;
        }

        /**
         * Every store method borrows a connection for one unit of work and returns it; any
         * SQLException becomes UNAVAILABLE, carrying only the SQL state.
         */
        private <T> T run(Work<T> work) {
            try (Connection c = source.getConnection()) {
                // With autocommit on, each statement commits on its own, so the insert and the two
                // prunes in save are not one transaction.
                c.setAutoCommit(true);
                if (!ensured.get()) {
                    try (Statement s = c.createStatement()) {
                        s.execute(TABLE);
                        // A cheap no-op once present; the migration path an
                        // existing fleet database needs.
                        s.execute(NOTE);
                        // Idempotent, and the migration path an existing fleet database needs.
                        s.execute(SECRETS);
                    }
                    ensured.set(true);
                }
                return work.run(c);
            } catch (SQLException ex) {
                throw new Failure(Failure.Code.UNAVAILABLE,
                        "Backups unavailable (SQL state " + ex.getSQLState() + ")");
            }
        }

        @Override
        public void save(Backup backup, byte[] gzip) {
            run(c -> {
                // The column order here differs from COLUMNS, with data seventh, so the parameter
                // indexes must follow this list.
                try (PreparedStatement s = c.prepareStatement(
                        "INSERT INTO ih_fleet_backup(id,taken_at,sequence,resource_count,"
                                + "digest,bytes,data,note,secrets) VALUES (?,?,?,?,?,?,?,?,?)")) {
                    s.setObject(1, backup.id());
                    s.setTimestamp(2, java.sql.Timestamp.from(backup.takenAt()));
                    s.setLong(3, backup.sequence());
                    s.setInt(4, backup.resourceCount());
                    s.setString(5, backup.digest());
                    s.setLong(6, backup.bytes());
                    s.setBytes(7, gzip);
                    s.setString(8, backup.note());
                    s.setBoolean(9, backup.secrets());
                    s.executeUpdate();
                }
                // Scheduled and other backups are retained separately; at least one
                // scheduled backup is always kept.
                try (PreparedStatement s = c.prepareStatement(
                        "DELETE FROM ih_fleet_backup WHERE id IN (SELECT id FROM ih_fleet_backup "
                                + "WHERE note = ? ORDER BY taken_at DESC OFFSET ?)")) {
                    s.setString(1, SCHEDULED);
                    // OFFSET skips the newest keep rows and deletes the rest. A supplier giving 0
                    // or less is raised to 1, and with 10 the eleventh-newest scheduled backup and
                    // all older ones are removed.
                    s.setInt(2, Math.max(1, keep.getAsInt()));
                    s.executeUpdate();
                }
                // Backups not noted as scheduled keep the most recent OTHERS.
                try (PreparedStatement s = c.prepareStatement(
                        "DELETE FROM ih_fleet_backup WHERE id IN (SELECT id FROM ih_fleet_backup "
                                + "WHERE note IS DISTINCT FROM ? ORDER BY taken_at DESC OFFSET ?)")) {
                    // IS DISTINCT FROM also matches rows whose note is null, so backups taken
                    // without a note and uploads are counted among the 50 others.
                    s.setString(1, SCHEDULED);
                    s.setInt(2, OTHERS);
                    s.executeUpdate();
                }
                return null;
            });
        }

        @Override
        public List<Backup> recent(int limit) {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "SELECT " + COLUMNS + " FROM ih_fleet_backup "
                                + "ORDER BY taken_at DESC LIMIT ?")) {
                    s.setInt(1, limit);
                    List<Backup> out = new ArrayList<>();
                    try (ResultSet r = s.executeQuery()) {
                        while (r.next())
                            out.add(backup(r));
                    }
                    return out;
                }
            });
        }

        /**
         * Leaves out data so that listings and lookups do not load the gzip'd bytes; backup reads
         * the columns by these positions.
         */
        private static final String COLUMNS =
                "id,taken_at,sequence,resource_count,digest,bytes,note,secrets";

        private static Backup backup(ResultSet r) throws SQLException {
            // The indexes follow COLUMNS, not the table layout, so a change to COLUMNS means
            // updating them together.
            return new Backup(r.getObject(1, UUID.class), r.getTimestamp(2).toInstant(),
                    r.getLong(3), r.getInt(4), r.getString(5), r.getLong(6),
                    r.getString(7), r.getBoolean(8));
        }

        @Override
        public java.util.Optional<Backup> find(UUID backupId) {
            // Overrides the default so any retained row, not just the newest KEEP, can be found by
            // its primary key.
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "SELECT " + COLUMNS + " FROM ih_fleet_backup WHERE id = ?")) {
                    s.setObject(1, backupId);
                    try (ResultSet r = s.executeQuery()) {
                        return r.next() ? java.util.Optional.of(backup(r))
                                : java.util.Optional.empty();
                    }
                }
            });
        }

        @Override
        public boolean delete(UUID backupId) {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "DELETE FROM ih_fleet_backup WHERE id = ?")) {
                    s.setObject(1, backupId);
                    // executeUpdate reports the rows removed, so a second delete of the same id
                    // returns false.
                    return s.executeUpdate() > 0;
                }
            });
        }

        @Override
        public java.util.Optional<byte[]> data(UUID backupId) {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "SELECT data FROM ih_fleet_backup WHERE id = ?")) {
                    s.setObject(1, backupId);
                    try (ResultSet r = s.executeQuery()) {
                        // Reads only the data column; an id with no row yields empty, which data
                        // turns into NOT_FOUND.
                        return r.next() ? java.util.Optional.of(r.getBytes(1))
                                : java.util.Optional.empty();
                    }
                }
            });
        }
    }
}
