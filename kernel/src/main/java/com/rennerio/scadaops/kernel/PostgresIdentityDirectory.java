/*
 * Stores service identities (principals) in PostgreSQL and pins each database to one installation
 * and one bootstrap key. `initialize` creates the tables and writes the metadata row and the
 * bootstrap principal once. Later runs must present the same bootstrap id and key hash. `require`
 * reads principals through a one-second cache shared by every directory built on the same
 * `DataSource`. `replace` performs compare-and-set writes that advance the revision by exactly
 * one. Every database call goes through `transaction`, which fixes session settings, checks that
 * the database belongs to this installation, and maps SQL failures to `UNAVAILABLE` or
 * `INDETERMINATE`.
 */
package com.rennerio.scadaops.kernel;

import static com.rennerio.scadaops.sdk.Failure.Code.CONFLICT;
import static com.rennerio.scadaops.sdk.Failure.Code.INVALID_CONFIGURATION;
import static com.rennerio.scadaops.sdk.Failure.Code.PERMISSION_DENIED;
import static com.rennerio.scadaops.sdk.Failure.Code.TIMEOUT;
import static com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/** PostgreSQL-backed service identities with revision-one bootstrap immutability. */
public final class PostgresIdentityDirectory implements IdentityDirectory {
    private final DataSource source;
    private final UUID installation;
    private record Cached(Principal principal, long expires) {}
    @FunctionalInterface private interface Work<T> { T run(Connection c) throws SQLException; }
    private static final long CACHE_NANOS = 1_000_000_000L;
    /**
     * Caches are keyed weakly by `DataSource`, so instances built on the same source share one
     * principal cache, and the entry can be collected once the source is unreachable.
     */
    private static final Map<DataSource, Map<UUID, Cached>> CACHES =
            Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<UUID, Cached> cache;

    public PostgresIdentityDirectory(DataSource source, UUID installation) {
        this.source = Objects.requireNonNull(source);
        this.installation = Objects.requireNonNull(installation);
        // This instance adopts the shared map for its source instead of creating a private one, so
        // invalidations in `replace` are seen by every instance on that source.
        cache = CACHES.computeIfAbsent(source, ignored -> new ConcurrentHashMap<>());
    }

    public void initialize(Principal bootstrap) {
        if (!bootstrap.enabled() || bootstrap.revision() != 1L) {
            throw new IllegalArgumentException("Enabled revision-one bootstrap identity required");
        }
        transaction(c -> {
            try (Statement s = c.createStatement()) {
                // The transaction-scoped advisory lock serializes concurrent initializers and is
                // released at commit or rollback.
                s.execute("SELECT pg_advisory_xact_lock(71983241002)");
                s.execute("CREATE TABLE IF NOT EXISTS ih_identity_meta(" +
                        "id integer PRIMARY KEY CHECK(id=1), installation uuid NOT NULL, " +
                        "version integer NOT NULL, bootstrap uuid NOT NULL, key_hash text NOT NULL)");
                s.execute("CREATE TABLE IF NOT EXISTS ih_principal(" +
                        "id uuid PRIMARY KEY, revision bigint NOT NULL CHECK(revision>0), " +
                        "payload text NOT NULL, digest text NOT NULL)");
            }
            boolean inserted;
            try (PreparedStatement s = c.prepareStatement(
                    "INSERT INTO ih_identity_meta VALUES(1,?,1,?,?) ON CONFLICT DO NOTHING")) {
                s.setObject(1, installation); s.setObject(2, bootstrap.id());
                s.setString(3, PublisherTrust.keyId(bootstrap.publicKey()).hex());
                inserted = s.executeUpdate() == 1;
            }
            // `check` runs here, after the tables exist, because `transaction` skips it when
            // `initialization` is true.
            check(c);
            try (Statement s = c.createStatement(); ResultSet r = s.executeQuery(
                    "SELECT bootstrap,key_hash FROM ih_identity_meta WHERE id=1")) {
                r.next();
                // Whether the row is new or old, the stored bootstrap id and key hash must match
                // the ones presented, or initialization is refused.
                if (!bootstrap.id().equals(r.getObject(1, UUID.class)) ||
                        !PublisherTrust.keyId(bootstrap.publicKey()).hex().equals(r.getString(2))) {
                    throw new Failure(PERMISSION_DENIED, "Bootstrap trust anchor changed");
                }
            }
            // The bootstrap principal is written only together with a new metadata row, so
            // re-running initialization never rewrites it.
            if (inserted) insert(c, bootstrap);
            return null;
        }, true);
    }

    @Override public Principal require(UUID id) {
        long now = System.nanoTime();
        Cached old = cache.get(id);
        // Subtracting and comparing with zero stays correct when `nanoTime` wraps around; an entry
        // is fresh for one second after it was loaded.
        if (old != null && old.principal != null && now - old.expires < 0) return old.principal;
        try {
            Principal p = load(id);
            // The loaded principal is stored only if the entry is still the one seen before the
            // load, so a load that overlapped a `replace` never overwrites its marker.
            cache.compute(id, (k, cur) -> cur == old ? new Cached(p, now + CACHE_NANOS) : cur);
            return p;
        } catch (Failure f) {
            // Only on `UNAVAILABLE` or `TIMEOUT` is a cached entry served, even an expired one.
            // Any other failure, such as an unknown id or an integrity failure, evicts the entry
            // before rethrowing.
            if (f.code() == UNAVAILABLE || f.code() == TIMEOUT) {
                if (old != null && old.principal != null) return old.principal;
            } else cache.computeIfPresent(id, (k, cur) -> new Cached(null, now));
            throw f;
        }
    }

    private Principal load(UUID id) {
        return transaction(c -> {
            try (PreparedStatement s = c.prepareStatement(
                    "SELECT revision,payload,digest FROM ih_principal WHERE id=?")) {
                s.setObject(1, id);
                try (ResultSet r = s.executeQuery()) {
                    if (!r.next()) throw new Failure(PERMISSION_DENIED, "Unknown service identity");
                    String payload = r.getString(2);
                    // The stored digest must equal the digest of the stored payload, and the
                    // decoded id and revision must match the row's columns, so a row edited out of
                    // step is rejected.
                    if (!CanonicalJson.digestObject(payload).hex().equals(r.getString(3))) {
                        throw new Failure(INVALID_CONFIGURATION, "Identity integrity failure");
                    }
                    Principal p = decode(payload);
                    if (!id.equals(p.id()) || p.revision() != r.getLong(1)) {
                        throw new Failure(INVALID_CONFIGURATION, "Identity revision mismatch");
                    }
                    return p;
                }
            }
        }, false);
    }

    /** Compare-and-set replacement of a principal; the revision must advance by exactly one. */
    boolean replace(long expected, Principal next) {
        // The `Long.MAX_VALUE` guard stops `expected + 1` from overflowing. Example: `expected=3`
        // requires `next.revision()==4`.
        if (expected < 0 || expected == Long.MAX_VALUE || next.revision() != expected + 1) {
            throw new Failure(CONFLICT, "Identity revision must advance by one");
        }
        cache.remove(next.id());
        // The cache is cleared before the write and marked with an empty entry after it, so a
        // reload that happens during the write cannot leave an older principal cached.
        try { return write(expected, next); } finally { cache.put(next.id(), new Cached(null, System.nanoTime())); }
    }

    private boolean write(long expected, Principal next) {
        return transaction(c -> {
            // `expected == 0` means create: the insert reports false when the id already exists.
            if (expected == 0) {
                try (PreparedStatement s = c.prepareStatement(
                        "INSERT INTO ih_principal VALUES(?,?,?,?) ON CONFLICT DO NOTHING")) {
                    bind(s, next); return s.executeUpdate() == 1;
                }
            }
            String payload = encode(next);
            try (PreparedStatement s = c.prepareStatement(
                    "UPDATE ih_principal SET revision=?,payload=?,digest=? WHERE id=? AND revision=?")) {
                s.setLong(1, next.revision()); s.setString(2, payload);
                s.setString(3, CanonicalJson.digestObject(payload).hex()); s.setObject(4, next.id());
                s.setLong(5, expected); return s.executeUpdate() == 1;
            }
        }, false);
    }

    private static void insert(Connection c, Principal p) throws SQLException {
        try (PreparedStatement s = c.prepareStatement("INSERT INTO ih_principal VALUES(?,?,?,?)")) {
            bind(s, p); s.executeUpdate();
        }
    }

    private static void bind(PreparedStatement s, Principal p) throws SQLException {
        String payload = encode(p);
        s.setObject(1, p.id()); s.setLong(2, p.revision()); s.setString(3, payload);
        s.setString(4, CanonicalJson.digestObject(payload).hex());
    }

    public static String encode(Principal p) {
        // Grants are sorted by their canonical encoding and resources by UUID text, so equal
        // principals always produce the same payload and digest. The revision is stored as a
        // string and parsed back by `decode`.
        return CanonicalJson.canonicalObject(CanonicalJson.encode(java.util.Map.of(
                "id", p.id().toString(), "key", Base64.getEncoder().encodeToString(p.publicKey().getEncoded()),
                "revision", Long.toString(p.revision()), "enabled", p.enabled(),
                "grants", p.grants().stream().map(g -> java.util.Map.of(
                        "module", g.moduleId(), "permission", g.permission().value(),
                        "resources", g.resources().stream().map(UUID::toString).sorted().toList(),
                        "allResources", g.allResources()))
                .sorted(Comparator.comparing(CanonicalJson::encode)).toList())));
    }

    private static Principal decode(String payload) {
        JsonNode n = CanonicalJson.object(payload);
        try {
            PublicKey key = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(n.get("key").asText())));
            Set<Grant> grants = new HashSet<>();
            for (JsonNode g : n.get("grants")) {
                Set<UUID> resources = new HashSet<>();
                g.get("resources").forEach(r -> resources.add(UUID.fromString(r.asText())));
                grants.add(new Grant(g.get("module").asText(),
                        new NamespacedId(g.get("permission").asText()), resources, g.get("allResources").asBoolean()));
            }
            return new Principal(UUID.fromString(n.get("id").asText()), key,
                    Long.parseLong(n.get("revision").asText()), n.get("enabled").asBoolean(), grants);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Failure(INVALID_CONFIGURATION, "Malformed identity record");
        }
    }

    private void check(Connection c) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet r = s.executeQuery(
                "SELECT installation,version FROM ih_identity_meta WHERE id=1")) {
            // The metadata row must exist, name this installation, and have version 1.
            if (!r.next() || !installation.equals(r.getObject(1, UUID.class)) || r.getInt(2) != 1) {
                throw new Failure(PERMISSION_DENIED, "Identity installation/version mismatch: the "
                        + "database belongs to another installation home (for a development gateway, "
                        + "reset the database and home together)");
            }
        }
    }

    private <T> T transaction(Work<T> job, boolean initialization) {
        boolean attempted = false;
        try (Connection c = source.getConnection()) {
            try {
                c.setAutoCommit(false);
                try {
                    try (Statement s = c.createStatement()) {
                        // `SET LOCAL` settings last only for this transaction.
                        s.execute("SET LOCAL synchronous_commit=on");
                        s.execute("SET LOCAL statement_timeout='15s'");
                        s.execute("SET LOCAL lock_timeout='5s'");
                    }
                    PostgresResourceStore.requireDurable(c, "Durable PostgreSQL 18 required");
                    // Every call except initialization first confirms that the database belongs to
                    // this installation.
                    if (!initialization) check(c);
                    // `attempted` turns true only after the job has run. A failure during commit
                    // is reported as `INDETERMINATE` because the outcome is unknown, while earlier
                    // SQL failures are `UNAVAILABLE`.
                    T result = job.run(c); attempted = true; c.commit(); return result;
                } catch (SQLException | RuntimeException e) {
                    // The rollback covers both SQL and runtime failures; a `Failure` thrown by the
                    // job is rethrown unchanged after rollback, not mapped.
                    try { c.rollback(); } catch (SQLException s) { e.addSuppressed(s); } throw e;
                }
            } finally { PostgresResourceStore.restore(c, -1); }
        } catch (SQLException e) {
            throw new Failure(attempted ? Failure.Code.INDETERMINATE : Failure.Code.UNAVAILABLE,
                    "Identity database unavailable");
        }
    }
}
