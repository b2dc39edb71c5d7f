/*
 * Stores versioned resource revisions in PostgreSQL and keeps a head pointer, reference edges and
 * an ordered change feed for each resource. The public read and write methods each run one
 * transaction through run, which sets timeouts, checks that the server is durable and that the
 * schema version is current, then sorts any failure into unavailable or indeterminate. Writes go
 * through apply, which validates input, takes the feed advisory lock, locks the head row, appends
 * the revision, rewrites the derived metadata and reference rows, and adds one feed entry per
 * committed change. migrate must run first, because every other entry point rejects a store whose
 * version row is not VERSION.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Failure.Code;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.sql.DataSource;

public final class PostgresResourceStore implements ResourceStore {
    /**
     * Schema version that run requires in ih_storage_version; migrate also accepts 1 and upgrades
     * it to this value.
     */
    public static final int VERSION = 2;
    /**
     * Advisory lock keys for pg_advisory_xact_lock. They are held until the surrounding
     * transaction ends.
     */
    private static final long MIGRATION_LOCK = 71983241001L;
    private static final long FEED_LOCK = 71983241003L;
    private final DataSource source;

    public PostgresResourceStore(DataSource source) {
        this.source = Objects.requireNonNull(source);
    }

    /**
     * Idempotent schema setup in one MIGRATION-mode transaction, which skips run's version check
     * because the version table may not exist yet. Every DDL statement uses IF NOT EXISTS, so
     * running it again on a current store changes nothing.
     */
    public void migrate() {
        transaction(connection -> {
            try (var s = connection.createStatement()) {
                // Taking both locks serializes concurrent migrations and blocks apply, which takes
                // FEED_LOCK, while an upgrade writes feed rows.
                s.execute("SELECT pg_advisory_xact_lock(" + MIGRATION_LOCK + ")");
                s.execute("SELECT pg_advisory_xact_lock(" + FEED_LOCK + ")");
                s.execute("CREATE TABLE IF NOT EXISTS ih_storage_version (id integer PRIMARY KEY CHECK(id=1), version integer NOT NULL)");
                // A fresh store gets version 2 and never runs the upgrade; an existing row, such
                // as one holding 1, is left in place by ON CONFLICT DO NOTHING.
                s.execute("INSERT INTO ih_storage_version VALUES (1,2) ON CONFLICT DO NOTHING");
                int version;
                try (var r = s.executeQuery("SELECT version FROM ih_storage_version WHERE id=1")) {
                    if (!r.next()) throw new Failure(Code.UNSUPPORTED, "Unsupported resource storage version");
                    version = r.getInt(1);
                }
                // Any other stored version, for example 3, is rejected as UNSUPPORTED before any
                // table is altered.
                if (version != 1 && version != VERSION)
                    throw new Failure(Code.UNSUPPORTED, "Unsupported resource storage version");
                s.execute("CREATE TABLE IF NOT EXISTS ih_resource_head (id uuid PRIMARY KEY, revision text, retired boolean NOT NULL DEFAULT false)");
                s.execute("CREATE TABLE IF NOT EXISTS ih_resource_revision (id uuid NOT NULL REFERENCES ih_resource_head(id), revision text NOT NULL, payload text NOT NULL, payload_sha256 text NOT NULL, PRIMARY KEY(id,revision))");
                s.execute("ALTER TABLE ih_resource_head ADD COLUMN IF NOT EXISTS type_id text");
                s.execute("ALTER TABLE ih_resource_head ADD COLUMN IF NOT EXISTS name text");
                s.execute("ALTER TABLE ih_resource_head ADD COLUMN IF NOT EXISTS parent_id uuid");
                s.execute("CREATE INDEX IF NOT EXISTS ih_resource_head_type_parent ON ih_resource_head(type_id, parent_id)");
                s.execute("CREATE TABLE IF NOT EXISTS ih_resource_ref (source uuid NOT NULL, target uuid NOT NULL, PRIMARY KEY(source,target))");
                s.execute("CREATE INDEX IF NOT EXISTS ih_resource_ref_target ON ih_resource_ref(target)");
                s.execute("CREATE TABLE IF NOT EXISTS ih_resource_change (seq bigserial PRIMARY KEY, id uuid NOT NULL, type_id text NOT NULL, revision text NOT NULL, retired boolean NOT NULL, committed_at timestamptz NOT NULL DEFAULT clock_timestamp())");
                s.execute("CREATE INDEX IF NOT EXISTS ih_resource_change_id ON ih_resource_change(id, seq)");
                s.execute("CREATE TABLE IF NOT EXISTS ih_secret (id uuid PRIMARY KEY, purpose text NOT NULL, module text, nonce bytea NOT NULL, ciphertext bytea NOT NULL, created_by uuid NOT NULL, created_at timestamptz NOT NULL DEFAULT clock_timestamp())");
                s.execute("CREATE INDEX IF NOT EXISTS ih_secret_module_purpose ON ih_secret(module, purpose, created_at)");
                // Resource a secret is bound to; nullable for unbound secrets.
                s.execute("ALTER TABLE ih_secret ADD COLUMN IF NOT EXISTS bound_resource uuid");
                // password_hash may be NULL for users that have no local password.
                s.execute("CREATE TABLE IF NOT EXISTS ih_user (id uuid PRIMARY KEY, username text NOT NULL UNIQUE, display_name text, roles text NOT NULL, enabled boolean NOT NULL, password_hash text NOT NULL, revision bigint NOT NULL CHECK(revision>0), created_at timestamptz NOT NULL DEFAULT clock_timestamp(), updated_at timestamptz NOT NULL DEFAULT clock_timestamp(), last_login_at timestamptz)");
                s.execute("ALTER TABLE ih_user ALTER COLUMN password_hash DROP NOT NULL");
                // Links an external subject of a provider to exactly one local user.
                s.execute("CREATE TABLE IF NOT EXISTS ih_user_link (provider_id uuid NOT NULL, subject text NOT NULL, user_id uuid NOT NULL REFERENCES ih_user(id), created_at timestamptz NOT NULL DEFAULT clock_timestamp(), last_login_at timestamptz, PRIMARY KEY(provider_id, subject))");
                s.execute("CREATE INDEX IF NOT EXISTS ih_user_link_user ON ih_user_link(user_id)");
                s.execute("CREATE TABLE IF NOT EXISTS ih_api_key (id uuid PRIMARY KEY, user_id uuid NOT NULL, name text NOT NULL, prefix text NOT NULL, key_sha256 text NOT NULL UNIQUE, created_at timestamptz NOT NULL, expires_at timestamptz, last_used_at timestamptz, roles text NOT NULL DEFAULT '[]')");
                s.execute("CREATE INDEX IF NOT EXISTS ih_api_key_user ON ih_api_key(user_id, created_at)");
                s.execute("CREATE TABLE IF NOT EXISTS ih_setting (name text PRIMARY KEY, value text NOT NULL, updated_at timestamptz NOT NULL DEFAULT clock_timestamp())");
                s.execute("CREATE TABLE IF NOT EXISTS ih_user_preference (user_id uuid NOT NULL, name text NOT NULL, value text NOT NULL, updated_at timestamptz NOT NULL DEFAULT clock_timestamp(), PRIMARY KEY (user_id, name))");
                s.execute("CREATE TABLE IF NOT EXISTS ih_display_link (id uuid PRIMARY KEY, project_id uuid NOT NULL, label text NOT NULL, prefix text NOT NULL, token_sha256 text NOT NULL UNIQUE, view_id uuid, params text, network text, created_by uuid NOT NULL, created_at timestamptz NOT NULL, expires_at timestamptz, last_used_at timestamptz)");
                s.execute("CREATE INDEX IF NOT EXISTS ih_display_link_project ON ih_display_link(project_id, created_at)");
                s.execute("CREATE TABLE IF NOT EXISTS ih_simulation_run (id uuid PRIMARY KEY, started_at timestamptz NOT NULL, active boolean NOT NULL, body text NOT NULL, recorded_at timestamptz NOT NULL)");
                s.execute("CREATE INDEX IF NOT EXISTS ih_simulation_run_started ON ih_simulation_run(started_at)");
                s.execute("CREATE TABLE IF NOT EXISTS ih_asset_file (sha256 text PRIMARY KEY, content_type text NOT NULL, size bigint NOT NULL, bytes bytea NOT NULL, created_at timestamptz NOT NULL DEFAULT clock_timestamp())");
                // The upgrade runs inside the same transaction as the DDL, so if it fails, both
                // the new columns and the backfill roll back together.
                if (version == 1) upgradeFromVersionOne(connection);
            }
            return null;
        }, Mode.MIGRATION);
    }

    /**
     * Backfills what version 1 lacked for every resource that has a head revision. This covers the
     * type, name and parent columns, the reference edges and one feed entry each, after which the
     * stored version is set to 2.
     */
    private static void upgradeFromVersionOne(Connection connection) throws SQLException {
        var ids = new ArrayList<UUID>();
        try (var s = connection.createStatement();
             var r = s.executeQuery("SELECT id FROM ih_resource_head WHERE revision IS NOT NULL ORDER BY id")) {
            while (r.next()) ids.add(r.getObject(1, UUID.class));
        }
        for (var id : ids) {
            // orElseThrow cannot trigger for these ids, because the query only selected heads with
            // a non-null revision. read still checks the checksum and identity of each one.
            var head = read(connection, id, null).orElseThrow();
            metadata(connection, head);
            // Retired heads get no reference rows, matching apply, which clears a resource's
            // references when it retires it.
            if (!head.retired()) references(connection, id, head.references());
            feed(connection, head.content().resourceId(), head.content().typeId(), head.revision(), head.retired());
        }
        // The version moves to 2 only after every head is backfilled, and the whole step commits
        // or rolls back with migrate's transaction.
        try (var s = connection.createStatement()) { s.execute("UPDATE ih_storage_version SET version=2 WHERE id=1"); }
    }

    @Override public Optional<ResourceRevision> head(UUID id) { return transaction(c -> read(c, id, null)); }

    /**
     * Returns only ids that have a current head; unknown ids are simply absent from the map.
     */
    @Override public Map<UUID, ResourceRevision> heads(Collection<UUID> ids) {
        // Duplicates are dropped while first-seen order is kept, so each id is read once.
        var requested = List.copyOf(new LinkedHashSet<>(ids));
        var result = new HashMap<UUID, ResourceRevision>();
        // Chunks of 1000: for example, 2500 ids are read as 0–999, 1000–1999 and 2000–2499.
        for (int from = 0; from < requested.size(); from += 1000) {
            var chunk = requested.subList(from, Math.min(requested.size(), from + 1000));
            // Each chunk is its own transaction, so heads from different chunks may reflect
            // different commits.
            transaction(connection -> {
                for (var id : chunk) read(connection, id, null).ifPresent(head -> result.put(id, head));
                return null;
            });
        }
        return result;
    }

    @Override public Optional<ResourceRevision> revision(UUID id, Digest digest) { return transaction(c -> read(c, id, digest)); }

    /**
     * With a null digest, reads the current head through the head's revision pointer; a head row
     * whose revision is still null yields empty. With a digest, reads that exact stored revision.
     */
    private static Optional<ResourceRevision> read(Connection c, UUID id, Digest digest) throws SQLException {
        String sql = digest == null
                ? "SELECT r.payload,r.payload_sha256,h.retired,r.revision FROM ih_resource_head h JOIN ih_resource_revision r ON h.id=r.id AND h.revision=r.revision WHERE h.id=?"
                : "SELECT payload,payload_sha256,false,revision FROM ih_resource_revision WHERE id=? AND revision=?";
        try (var s = c.prepareStatement(sql)) {
            s.setObject(1, id);
            if (digest != null) s.setString(2, digest.hex());
            try (var r = s.executeQuery()) {
                if (!r.next()) return Optional.empty();
                var value = decode(r.getString(1), r.getString(2), r.getBoolean(3), r.getString(4));
                // After decoding, the payload must name the requested id and, when a digest was
                // given, must hash to it; otherwise the row is treated as corrupt.
                if (!value.content().resourceId().equals(id) || (digest != null && !value.revision().equals(digest)))
                    throw new Failure(Code.INVALID_CONFIGURATION, "Stored resource identity mismatch");
                return Optional.of(value);
            }
        }
    }

    /**
     * Rebuilds a revision from stored text after two integrity checks: the payload digest must
     * equal the stored checksum, and the decoded revision must equal the stored revision key.
     */
    private static ResourceRevision decode(String payload, String checksum, boolean retired, String revision) {
        if (!CanonicalJson.digestObject(payload).hex().equals(checksum))
            throw new Failure(Code.INVALID_CONFIGURATION, "Stored resource metadata checksum mismatch");
        ResourceRevision value = ResourceEncoding.decode(payload, retired);
        if (!value.revision().hex().equals(revision))
            throw new Failure(Code.INVALID_CONFIGURATION, "Stored resource identity mismatch");
        return value;
    }

    /**
     * Single-item path with checkReferences false, so referenced ids are not verified to exist
     * here, unlike compareAndAppendAll.
     */
    @Override public boolean compareAndAppend(Digest expected, ResourceRevision next) {
        return transaction(c -> apply(c, List.of(new Append(expected, next)), false).committed(), Mode.NORMAL);
    }

    /**
     * expected must be non-null, because apply retires only a head whose current revision equals
     * it.
     */
    @Override public boolean retire(UUID id, Digest expected) {
        Objects.requireNonNull(expected);
        return transaction(c -> apply(c, List.of(new Retire(id, expected)), false).committed(), Mode.NORMAL);
    }

    /**
     * Copies the input before checking its size, so a list of 0 or 1001 changes fails before any
     * connection is opened.
     */
    @Override public BatchResult compareAndAppendAll(List<Change> changes) {
        var list = List.copyOf(changes);
        if (list.isEmpty() || list.size() > MAX_BATCH)
            throw new Failure(Code.INVALID_CONFIGURATION, "Batch must hold 1 to 1000 changes");
        return transaction(c -> apply(c, list, true), Mode.NORMAL);
    }

    /**
     * Rejects malformed input by throwing instead of reporting CONFLICT. The next revision must
     * not be retired, its baseRevision must equal expected (both may be null for a new resource),
     * and its revision must be the digest of its content.
     */
    private static void requireValid(Append append) {
        var next = append.next();
        if (next.retired() || !Objects.equals(append.expected(), next.content().baseRevision())
                || !ResourceEncoding.digest(next.content()).equals(next.revision()))
            throw new Failure(Code.INVALID_CONFIGURATION, "Invalid revision append");
    }

    /**
     * Applies changes in order inside the caller's transaction and is all-or-nothing. If any item
     * does not commit, every write made after the savepoint is undone, and items that had
     * succeeded are reported as ABORTED.
     */
    private static BatchResult apply(Connection c, List<Change> changes, boolean checkReferences) throws SQLException {
        // All appends are validated before any lock or write, so a malformed item throws and run
        // rolls back the whole transaction.
        changes.forEach(change -> { if (change instanceof Append a) requireValid(a); });
        // Holding FEED_LOCK until commit means only one writer adds feed rows at a time, so
        // committed seq values become visible in increasing order and a changesAfter cursor cannot
        // skip a later-committing lower seq.
        try (var s = c.createStatement()) { s.execute("SELECT pg_advisory_xact_lock(" + FEED_LOCK + ")"); }
        // The savepoint follows the lock so that rolling back to it undoes only the batch's
        // writes.
        var savepoint = c.setSavepoint();
        var results = new ArrayList<ItemResult>();
        boolean failed = false;
        long sequence = 0;
        for (var change : changes) {
            UUID id = change.id();
            ItemResult result;
            if (change instanceof Append append) {
                var next = append.next();
                // Ensures a head row exists for a new id so that lock has a row to lock. The new
                // row's revision is null, so read below returns empty for it.
                try (var s = c.prepareStatement("INSERT INTO ih_resource_head(id) VALUES (?) ON CONFLICT DO NOTHING")) {
                    s.setObject(1, id); s.executeUpdate();
                }
                lock(c, id);
                // Later items see earlier items' writes, because they share the transaction; a
                // second append on the same id must therefore expect the first one's revision.
                var old = read(c, id, null).orElse(null);
                if (!appendable(append, old)) {
                    result = new ItemResult(id, Status.CONFLICT, null, "Resource head changed");
                } else {
                    String payload = ResourceEncoding.encode(next);
                    // ON CONFLICT DO NOTHING lets a head move back to a revision that is already
                    // stored, such as on restore, without duplicating its row.
                    try (var s = c.prepareStatement("INSERT INTO ih_resource_revision VALUES (?,?,?,?) ON CONFLICT DO NOTHING")) {
                        s.setObject(1, id); s.setString(2, next.revision().hex()); s.setString(3, payload); s.setString(4, CanonicalJson.digestObject(payload).hex());
                        s.executeUpdate();
                    }
                    // An accepted append always un-retires the head; a restore is only accepted if
                    // the head was retired.
                    try (var s = c.prepareStatement("UPDATE ih_resource_head SET revision=?,retired=false WHERE id=?")) {
                        s.setString(1, next.revision().hex()); s.setObject(2, id); s.executeUpdate();
                    }
                    metadata(c, next);
                    references(c, id, next.references());
                    sequence = feed(c, id, next.content().typeId(), next.revision(), false);
                    result = new ItemResult(id, Status.COMMITTED, next.revision(), null);
                }
            } else {
                var retire = (Retire) change;
                // Only locks when a head row exists. An unknown id falls through to read returning
                // empty, which is reported as CONFLICT.
                try (var s = c.prepareStatement("SELECT id FROM ih_resource_head WHERE id=?")) {
                    s.setObject(1, id);
                    try (var r = s.executeQuery()) { if (r.next()) lock(c, id); }
                }
                var old = read(c, id, null).orElse(null);
                // Retiring an already-retired head is a conflict even if its revision matches
                // expected.
                if (old == null || old.retired() || !old.revision().equals(retire.expected())) {
                    result = new ItemResult(id, Status.CONFLICT, null, "Resource head changed or already retired");
                } else {
                    try (var s = c.prepareStatement("UPDATE ih_resource_head SET retired=true WHERE id=?")) {
                        s.setObject(1, id); s.executeUpdate();
                    }
                    references(c, id, Set.of());
                    sequence = feed(c, id, old.content().typeId(), old.revision(), true);
                    result = new ItemResult(id, Status.COMMITTED, old.revision(), null);
                }
            }
            // Any non-committed item marks the batch failed, but the loop keeps going so every
            // item gets its own status.
            failed |= result.status() != Status.COMMITTED;
            results.add(result);
        }
        // Reference checks run after all items are applied, so references between items of the
        // same batch are satisfied in either order.
        if (!failed && checkReferences) {
            for (int n = 0; n < changes.size(); n++) {
                var change = changes.get(n);
                Status status = null; String detail = null;
                // An append whose resource a later item retired is no longer live, so its
                // references are not checked.
                if (change instanceof Append append && live(c, change.id())) {
                    UUID missing = missingReference(c, append.next().references());
                    if (missing != null) { status = Status.MISSING_REFERENCE; detail = "Referenced resource or secret " + missing + " is missing or retired"; }
                } else if (change instanceof Retire) {
                    // Retiring a resource that some other live resource still references fails
                    // with REFERENCED, including when the referrer was appended earlier in this
                    // batch.
                    UUID referrer = referrer(c, change.id());
                    if (referrer != null) { status = Status.REFERENCED; detail = "Resource is still referenced by " + referrer; }
                }
                if (status != null) {
                    failed = true;
                    results.set(n, new ItemResult(change.id(), status, null, detail));
                }
            }
        }
        if (failed) {
            // Rolling back to the savepoint, rather than the transaction, lets run still commit
            // normally; only the batch's writes are discarded, and the returned sequence is 0.
            c.rollback(savepoint);
            var aborted = new ArrayList<ItemResult>();
            for (var item : results) aborted.add(item.status() == Status.COMMITTED
                    ? new ItemResult(item.id(), Status.ABORTED, null, "Batch rejected by another item") : item);
            return new BatchResult(false, aborted, 0);
        }
        // sequence is the feed seq of the last committed item, which is the highest seq this batch
        // wrote.
        return new BatchResult(true, results, sequence);
    }

    /**
     * Decides whether an append may replace the current head. The expected revision must equal the
     * current head, or be null when there is none. A new resource cannot be a restore. Otherwise
     * the head's retired flag must match the restore flag, and neither type nor project may
     * change.
     */
    private static boolean appendable(Append append, ResourceRevision old) {
        var next = append.next();
        if (!Objects.equals(append.expected(), old == null ? null : old.revision())) return false;
        if (old == null) return !append.restore();
        return old.retired() == append.restore() && old.content().typeId().equals(next.content().typeId())
                && Objects.equals(old.content().projectId(), next.content().projectId());
    }

    /**
     * True only when a head row exists and is not retired. A head row that was just inserted but
     * never got a revision also counts as live here.
     */
    private static boolean live(Connection c, UUID id) throws SQLException {
        try (var s = c.prepareStatement("SELECT retired FROM ih_resource_head WHERE id=?")) {
            s.setObject(1, id);
            try (var r = s.executeQuery()) { return r.next() && !r.getBoolean(1); }
        }
    }

    /**
     * Returns the first reference, by UUID ordering, that is neither a live resource with a
     * revision nor an existing secret, or null if all are present. Sorting makes the reported id
     * deterministic when several are missing.
     */
    private static UUID missingReference(Connection c, Set<UUID> references) throws SQLException {
        if (references.isEmpty()) return null;
        var found = new HashSet<UUID>();
        UUID[] ids = references.toArray(UUID[]::new);
        // A reference may name either a live resource or a secret.
        try (var s = c.prepareStatement("SELECT id FROM ih_resource_head WHERE id = ANY(?) AND retired=false AND revision IS NOT NULL UNION SELECT id FROM ih_secret WHERE id = ANY(?)")) {
            s.setArray(1, c.createArrayOf("uuid", ids));
            s.setArray(2, c.createArrayOf("uuid", ids));
            try (var r = s.executeQuery()) { while (r.next()) found.add(r.getObject(1, UUID.class)); }
        }
        return references.stream().filter(id -> !found.contains(id)).sorted().findFirst().orElse(null);
    }

    /**
     * Lists live resources other than target itself that point at it, ordered by source id.
     */
    @Override public List<Referrer> referrers(UUID target, int limit) {
        return transaction(c -> {
            var found = new ArrayList<Referrer>();
            try (var s = c.prepareStatement("SELECT f.source,h.type_id,h.name FROM ih_resource_ref f JOIN ih_resource_head h ON h.id=f.source WHERE f.target=? AND h.retired=false AND f.source<>? ORDER BY f.source LIMIT ?")) {
                // The limit is clamped to 1..100, so 0 becomes 1 and 500 becomes 100. The target
                // id is bound twice so that self-references are excluded.
                s.setObject(1, target); s.setObject(2, target); s.setInt(3, Math.max(1, Math.min(limit, 100)));
                try (var r = s.executeQuery()) {
                    while (r.next()) {
                        String type = r.getString(2);
                        found.add(new Referrer(r.getObject(1, UUID.class), type == null ? null : new NamespacedId(type), r.getString(3)));
                    }
                }
            }
            return found;
        });
    }

    /**
     * Same filter as referrers but returns only the lowest source id, or null; apply uses it to
     * block a retire.
     */
    private static UUID referrer(Connection c, UUID target) throws SQLException {
        try (var s = c.prepareStatement("SELECT f.source FROM ih_resource_ref f JOIN ih_resource_head h ON h.id=f.source WHERE f.target=? AND h.retired=false AND f.source<>? ORDER BY f.source LIMIT 1")) {
            s.setObject(1, target); s.setObject(2, target);
            try (var r = s.executeQuery()) { return r.next() ? r.getObject(1, UUID.class) : null; }
        }
    }

    /**
     * Copies the type, a name and a parent id, taken from the body JSON by ResourceStore, into the
     * head row. list and referrers filter and report on these columns, not on the payload.
     */
    private static void metadata(Connection c, ResourceRevision revision) throws SQLException {
        var w = revision.content();
        try (var s = c.prepareStatement("UPDATE ih_resource_head SET type_id=?,name=?,parent_id=? WHERE id=?")) {
            s.setString(1, w.typeId().value());
            s.setString(2, ResourceStore.name(w.bodyJson()));
            s.setObject(3, ResourceStore.parent(w.bodyJson()));
            s.setObject(4, w.resourceId()); s.executeUpdate();
        }
    }

    /**
     * Replaces a source's whole edge set: it deletes the old edges, then inserts the new ones. An
     * empty set just clears them, which is how retire removes a resource's outgoing references.
     */
    private static void references(Connection c, UUID source, Set<UUID> targets) throws SQLException {
        try (var s = c.prepareStatement("DELETE FROM ih_resource_ref WHERE source=?")) { s.setObject(1, source); s.executeUpdate(); }
        if (targets.isEmpty()) return;
        try (var s = c.prepareStatement("INSERT INTO ih_resource_ref VALUES (?,?)")) {
            for (UUID target : targets) { s.setObject(1, source); s.setObject(2, target); s.addBatch(); }
            s.executeBatch();
        }
    }

    /**
     * Adds one feed row and returns its bigserial seq. committed_at defaults to clock_timestamp,
     * the actual insert time within the transaction.
     */
    private static long feed(Connection c, UUID id, NamespacedId type, Digest revision, boolean retired) throws SQLException {
        try (var s = c.prepareStatement("INSERT INTO ih_resource_change(id,type_id,revision,retired) VALUES (?,?,?,?) RETURNING seq")) {
            s.setObject(1, id); s.setString(2, type.value()); s.setString(3, revision.hex()); s.setBoolean(4, retired);
            try (var r = s.executeQuery()) { r.next(); return r.getLong(1); }
        }
    }

    /**
     * Keyset pagination by id: pass the last id of one page as after to get the next page, since
     * rows with id equal to after are excluded.
     */
    @Override public List<Listed> list(NamespacedId type, UUID parent, UUID after, int limit, boolean includeRetired) {
        if (limit < 1 || limit > MAX_PAGE) throw new Failure(Code.INVALID_CONFIGURATION, "List limit must be 1 to 1000");
        return transaction(c -> {
            var sql = new StringBuilder("SELECT r.payload,r.payload_sha256,h.retired,r.revision,h.name,h.parent_id FROM ih_resource_head h JOIN ih_resource_revision r ON h.id=r.id AND h.revision=r.revision WHERE true");
            var args = new ArrayList<Object>();
            if (type != null) { sql.append(" AND h.type_id=?"); args.add(type.value()); }
            if (parent != null) { sql.append(" AND h.parent_id=?"); args.add(parent); }
            if (after != null) { sql.append(" AND h.id>?"); args.add(after); }
            if (!includeRetired) sql.append(" AND h.retired=false");
            sql.append(" ORDER BY h.id LIMIT ?"); args.add(limit);
            try (var s = c.prepareStatement(sql.toString())) {
                for (int n = 0; n < args.size(); n++) s.setObject(n + 1, args.get(n));
                var result = new ArrayList<Listed>();
                try (var r = s.executeQuery()) {
                    while (r.next()) result.add(new Listed(decode(r.getString(1), r.getString(2), r.getBoolean(3), r.getString(4)),
                            r.getString(5), r.getObject(6, UUID.class)));
                }
                return List.copyOf(result);
            }
        });
    }

    /**
     * Groups feed rows by revision, so a revision that appears more than once shows once with its
     * latest time. For example, retiring after an append adds a row with the same revision, so the
     * entry moves to the retire time. The limit is passed to the query unchecked.
     */
    @Override public List<Commit> commits(UUID id, int limit) {
        return transaction(c -> {
            try (var s = c.prepareStatement("SELECT revision,max(seq) AS last,max(committed_at) FROM ih_resource_change WHERE id=? GROUP BY revision ORDER BY last DESC LIMIT ?")) {
                s.setObject(1, id); s.setInt(2, limit);
                var result = new ArrayList<Commit>();
                try (var r = s.executeQuery()) { while (r.next()) result.add(new Commit(new Digest(r.getString(1)), r.getTimestamp(3).toInstant())); }
                return result;
            }
        });
    }

    /**
     * The cursor is exclusive: after=0 returns from the first entry, and passing the last seq
     * received continues from there.
     */
    @Override public List<FeedEntry> changesAfter(long after, int limit) {
        if (after < 0 || limit < 1 || limit > 1000) throw new Failure(Code.INVALID_CONFIGURATION, "Invalid change feed cursor");
        return transaction(c -> {
            try (var s = c.prepareStatement("SELECT seq,id,type_id,revision,retired,committed_at FROM ih_resource_change WHERE seq>? ORDER BY seq LIMIT ?")) {
                s.setLong(1, after); s.setInt(2, limit);
                var result = new ArrayList<FeedEntry>();
                try (var r = s.executeQuery()) {
                    while (r.next()) result.add(new FeedEntry(r.getLong(1), r.getObject(2, UUID.class), new NamespacedId(r.getString(3)),
                            new Digest(r.getString(4)), r.getBoolean(5), r.getTimestamp(6).toInstant()));
                }
                return List.copyOf(result);
            }
        });
    }

    /**
     * Runs in REPEATABLE READ so the max seq and the heads come from one snapshot. A consumer can
     * load these heads, then follow changesAfter(sequence) without missing or double-applying a
     * change.
     */
    @Override public Snapshot snapshot(NamespacedId type) {
        Objects.requireNonNull(type);
        return transaction(c -> {
            long sequence;
            // Takes the feed position first; coalesce yields 0 when the feed is empty.
            try (var s = c.createStatement(); var r = s.executeQuery("SELECT coalesce(max(seq),0) FROM ih_resource_change")) { r.next(); sequence = r.getLong(1); }
            var heads = new ArrayList<ResourceRevision>();
            try (var s = c.prepareStatement("SELECT r.payload,r.payload_sha256,h.retired,r.revision FROM ih_resource_head h JOIN ih_resource_revision r ON h.id=r.id AND h.revision=r.revision WHERE h.type_id=? AND h.retired=false ORDER BY h.id")) {
                s.setString(1, type.value());
                try (var r = s.executeQuery()) { while (r.next()) heads.add(decode(r.getString(1), r.getString(2), r.getBoolean(3), r.getString(4))); }
            }
            return new Snapshot(heads, sequence);
        }, Mode.SNAPSHOT);
    }

    /**
     * Highest committed seq, or 0 when no change exists.
     */
    @Override public long feedHead() {
        return transaction(c -> {
            try (var s = c.createStatement(); var r = s.executeQuery("SELECT coalesce(max(seq),0) FROM ih_resource_change")) { r.next(); return r.getLong(1); }
        });
    }

    /**
     * Row lock held until the transaction ends; waits are bounded by run's lock_timeout. A missing
     * row becomes an SQLException, which run reports as UNAVAILABLE.
     */
    private static void lock(Connection c, UUID id) throws SQLException {
        try (var s = c.prepareStatement("SELECT id FROM ih_resource_head WHERE id=? FOR UPDATE")) {
            s.setObject(1, id);
            try (var r = s.executeQuery()) { if (!r.next()) throw new SQLException("Missing resource lock"); }
        }
    }

    /**
     * Unit of work run inside one transaction on the given connection; it must not commit or roll
     * back itself.
     */
    @FunctionalInterface interface Work<T> { T run(Connection connection) throws SQLException; }
    /**
     * NORMAL checks the stored version; SNAPSHOT also uses REPEATABLE READ; MIGRATION skips the
     * version check.
     */
    private enum Mode { NORMAL, SNAPSHOT, MIGRATION }
    <T> T transaction(Work<T> work) { return transaction(work, Mode.NORMAL); }
    private <T> T transaction(Work<T> work, Mode mode) {
        return run(source, work, mode != Mode.MIGRATION, mode == Mode.SNAPSHOT);
    }

    /**
     * Cache of connections that already passed requireDurable. Weak keys let closed connections be
     * collected, and the synchronized wrapper allows concurrent callers.
     */
    static final Set<Connection> DURABLE = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<Connection, Boolean>()));

    /** Verifies PostgreSQL 18 with fsync and full_page_writes on, once per
     * physical connection. */
    static void requireDurable(Connection c, String message) throws SQLException {
        // Checks are cached per unwrapped connection, so a pooled wrapper and its underlying
        // connection share one entry.
        Connection physical = c.isWrapperFor(Connection.class) ? c.unwrap(Connection.class) : c;
        if (physical == null) physical = c;
        // Two threads can both miss and both run the check; the outcome is the same, because
        // adding twice is harmless.
        if (DURABLE.contains(physical)) return;
        try (var s = c.createStatement();
             var r = s.executeQuery("SELECT current_setting('server_version_num')::integer, current_setting('fsync'), current_setting('full_page_writes')")) {
            r.next();
            // server_version_num divided by 10000 gives the major version; for example, 180002 /
            // 10000 = 18 passes and 170005 gives 17, which fails.
            if (r.getInt(1) / 10000 != 18 || !r.getString(2).equals("on") || !r.getString(3).equals("on"))
                throw new Failure(Code.UNSUPPORTED, message);
        }
        DURABLE.add(physical);
    }

    /** Best-effort: restores auto-commit and, unless -1, the original
     * isolation level before the connection is closed. */
    static void restore(Connection c, int isolation) {
        // Runs in run's finally before the connection is closed, so a pooled connection goes back
        // in auto-commit mode with its prior isolation level.
        try {
            if (!c.getAutoCommit()) c.setAutoCommit(true);
            if (isolation != -1) c.setTransactionIsolation(isolation);
        } catch (SQLException ignored) {
            // ignored so the operation outcome is not masked
        }
    }

    /** Shared transaction runner: durable synchronous commit, bounded waits,
     * optional REPEATABLE READ for consistent snapshots, and explicit
     * committed/indeterminate classification. */
    static <T> T run(DataSource source, Work<T> work, boolean checkVersion, boolean snapshot) {
        // Becomes true just before commit, so that an SQLException from then on is reported as
        // INDETERMINATE instead of UNAVAILABLE.
        boolean committing = false;
        try (var c = source.getConnection()) {
            // -1 marks that the isolation level was left unchanged, so restore does not touch it.
            int isolation = snapshot ? c.getTransactionIsolation() : -1;
            try {
                if (snapshot) c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                // Auto-commit is turned off before the SET LOCAL statements, which only last for
                // the current transaction.
                c.setAutoCommit(false);
                try {
                    try (var s = c.createStatement()) {
                        // Each transaction waits for a synchronous commit, gives up on a lock
                        // after 5 seconds and on any statement after 15 seconds.
                        s.execute("SET LOCAL synchronous_commit=on");
                        s.execute("SET LOCAL lock_timeout='5s'");
                        s.execute("SET LOCAL statement_timeout='15s'");
                    }
                    // Runs on every transaction but queries the server only once per physical
                    // connection.
                    requireDurable(c, "PostgreSQL 18 with fsync/full_page_writes required");
                    // Blocks normal use of a store that migrate has not brought to VERSION.
                    if (checkVersion) {
                        try (var s = c.createStatement();
                             var r = s.executeQuery("SELECT version FROM ih_storage_version WHERE id=1")) {
                            if (!r.next() || r.getInt(1) != VERSION)
                                throw new Failure(Code.UNSUPPORTED, "Unsupported resource storage version; run provision to migrate");
                        }
                    }
                    var value = work.run(c);
                    // Once the commit statement is issued, network loss can no
                    // longer prove whether the transaction committed.
                    committing = true;
                    // Failure and other RuntimeExceptions from the work skip the outer catch: they
                    // are rolled back and rethrown unchanged. Only SQLExceptions are mapped to a
                    // Failure code.
                    c.commit();
                    return value;
                } catch (SQLException | RuntimeException failure) {
                    // A failed rollback is attached as suppressed so that the original error is
                    // the one thrown.
                    try { c.rollback(); } catch (SQLException rollback) { failure.addSuppressed(rollback); }
                    throw failure;
                }
            } finally {
                restore(c, isolation);
            }
        } catch (SQLException failure) {
            // The message carries only the SQL state, not the driver's message text.
            throw new Failure(committing ? Code.INDETERMINATE : Code.UNAVAILABLE,
                    "Resource database operation failed (SQL state " + failure.getSQLState() + ")");
        }
    }
}
