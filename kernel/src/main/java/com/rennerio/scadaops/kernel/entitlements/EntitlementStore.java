/*
 * Keeps the records that entitlement checks rest on: trusted issuers keyed by id, installed grants
 * keyed by grant id, and one policy. Two implementations sit behind the interface, one in memory
 * and one in PostgreSQL. Callers read whole lists and write one record at a time: a put replaces
 * any record with the same key, and a remove reports whether a record was there. The policy is
 * created lazily, so the first policy(now) call builds EntitlementPolicy.initial(now) and stores
 * it, and later reads return that stored value. Both implementations hand out immutable lists, so
 * a caller cannot change stored state through a returned list.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.rennerio.scadaops.sdk.Failure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

/**
 * Entitlement records: the trusted issuers, the installed grants, and the
 * gateway's entitlement policy.
 */
public interface EntitlementStore {

    /** An installed grant exactly as received. */
    record InstalledGrant(UUID grantId, String document, Instant installedAt) {
        /**
         * All three components are required, and a null fails here with a NullPointerException
         * that names the component, so no store ever holds a grant without its id, text or install
         * time.
         */
        public InstalledGrant {
            Objects.requireNonNull(grantId, "grantId");
            Objects.requireNonNull(document, "document");
            Objects.requireNonNull(installedAt, "installedAt");
        }
    }

    /** Every trusted issuer, active or revoked. */
    List<TrustedIssuer> issuers();

    /**
     * Inserts, or replaces by id; a later put with the same id overwrites every field, including
     * the revocation time.
     */
    void putIssuer(TrustedIssuer issuer);

    /** Removes an issuer and reports whether it existed. */
    boolean removeIssuer(String id);

    /**
     * Every installed grant, with the oldest installation first in both implementations.
     */
    List<InstalledGrant> grants();

    /**
     * Inserts, or replaces by grant id; installing the same id again replaces its document and
     * installedAt.
     */
    void putGrant(InstalledGrant grant);

    /**
     * True only when a grant with that id was present and has now been removed.
     */
    boolean removeGrant(UUID grantId);

    /** The policy in force; an initial policy is created on first read. */
    EntitlementPolicy policy(Instant now);

    /**
     * Replaces the whole policy; the in-memory store rejects null, and the database store
     * overwrites every column.
     */
    void setPolicy(EntitlementPolicy policy);

    /**
     * Each call returns a new, empty store, so separate callers share no state.
     */
    static EntitlementStore memory() {
        return new Memory();
    }

    /** In-memory store. */
    final class Memory implements EntitlementStore {

        /**
         * Insertion-ordered, so issuers() lists issuers in the order they were first put;
         * replacing an existing id keeps its original position.
         */
        private final Map<String, TrustedIssuer> issuers = new LinkedHashMap<>();
        private final Map<UUID, InstalledGrant> grants = new LinkedHashMap<>();
        /**
         * Null until the first policy(now) or setPolicy call.
         */
        private EntitlementPolicy policy;

        @Override
        public synchronized List<TrustedIssuer> issuers() {
            // Taken under the lock, so the returned list does not follow later puts or removes.
            return List.copyOf(issuers.values());
        }

        @Override
        public synchronized void putIssuer(TrustedIssuer issuer) {
            issuers.put(issuer.id(), issuer);
        }

        @Override
        public synchronized boolean removeIssuer(String id) {
            return issuers.remove(id) != null;
        }

        @Override
        public synchronized List<InstalledGrant> grants() {
            var all = new ArrayList<>(grants.values());
            // Sorted on every read rather than kept sorted; List.sort is stable, so grants with
            // equal installedAt keep their insertion order.
            all.sort(Comparator.comparing(InstalledGrant::installedAt));
            return List.copyOf(all);
        }

        @Override
        public synchronized void putGrant(InstalledGrant grant) {
            grants.put(grant.grantId(), grant);
        }

        @Override
        public synchronized boolean removeGrant(UUID grantId) {
            return grants.remove(grantId) != null;
        }

        @Override
        public synchronized EntitlementPolicy policy(Instant now) {
            // The now of the first call fixes the initial policy; later calls ignore their
            // argument until setPolicy replaces the value.
            if (policy == null) {
                policy = EntitlementPolicy.initial(now);
            }
            return policy;
        }

        @Override
        public synchronized void setPolicy(EntitlementPolicy value) {
            policy = Objects.requireNonNull(value);
        }
    }

    /**
     * Each record set lives in its own table, and the tables are created on first use. Every
     * operation borrows a fresh connection from the DataSource and closes it afterwards. Any
     * SQLException is logged and turned into a Failure with code UNAVAILABLE, so callers see one
     * error kind whichever statement failed.
     */
    final class Postgres implements EntitlementStore {

        private static final System.Logger LOG = System.getLogger(Postgres.class.getName());
        /**
         * One unit of database work run on an open connection; run translates any SQLException it
         * throws.
         */
        private interface Work<T> {
            T run(Connection connection) throws SQLException;
        }

        /**
         * Each CREATE uses IF NOT EXISTS, so running it against an existing schema changes
         * nothing. revoked_at is the only nullable issuer column, and a NULL there reads back as a
         * null revocation time.
         */
        public static final String ISSUERS = "CREATE TABLE IF NOT EXISTS ih_entitlement_issuer ("
            + "id text PRIMARY KEY, name text NOT NULL, public_key text NOT NULL, "
            + "fingerprint text NOT NULL, added_at timestamptz NOT NULL, "
            + "revoked_at timestamptz)";
        public static final String GRANTS = "CREATE TABLE IF NOT EXISTS ih_entitlement_grant ("
            + "grant_id uuid PRIMARY KEY, document text NOT NULL, "
            + "installed_at timestamptz NOT NULL)";
        /**
         * The CHECK (id = 1) limits the table to a single row, which is why every policy statement
         * targets id 1; evaluation_started_at may be NULL.
         */
        public static final String POLICY = "CREATE TABLE IF NOT EXISTS ih_entitlement_policy ("
            + "id integer PRIMARY KEY CHECK (id = 1), no_provider text NOT NULL, "
            + "evaluation_days integer NOT NULL, evaluation_started_at timestamptz)";

        private final DataSource source;
        /**
         * Set only after all three CREATE statements succeed, so later calls skip them; if one
         * fails, the flag stays false and the next call tries again.
         */
        private final AtomicBoolean ensured = new AtomicBoolean();

        public Postgres(DataSource source) {
            this.source = Objects.requireNonNull(source);
        }

        /**
         * Borrows a connection, ensures the tables exist, runs the work and closes the connection
         * on every path. Only SQLException is caught, so runtime exceptions from the work, such as
         * a Failure or an IllegalArgumentException, pass through unchanged.
         */
        private <T> T run(Work<T> work) {
            try (Connection c = source.getConnection()) {
                ensure(c);
                return work.run(c);
            } catch (SQLException failure) {
                LOG.log(System.Logger.Level.WARNING, "Entitlement records unavailable", failure);
                throw new Failure(Failure.Code.UNAVAILABLE, "Entitlement records are unavailable");
            }
        }

        private void ensure(Connection c) throws SQLException {
            if (ensured.get()) {
                return;
            }
            try (Statement s = c.createStatement()) {
                s.execute(ISSUERS);
                s.execute(GRANTS);
                s.execute(POLICY);
            }
            ensured.set(true);
        }

        @Override
        public List<TrustedIssuer> issuers() {
            // Ordered by added_at with id breaking ties, so the order is stable across calls; it
            // can differ from the in-memory store, which keeps insertion order.
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "SELECT id,name,public_key,fingerprint,added_at,revoked_at"
                    + " FROM ih_entitlement_issuer ORDER BY added_at, id");
                        ResultSet r = s.executeQuery()) {
                    var out = new ArrayList<TrustedIssuer>();
                    while (r.next()) {
                        out.add(issuer(r));
                    }
                    return List.copyOf(out);
                }
            });
        }

        /**
         * Reads columns by position, so it depends on the SELECT order: id, name, public_key,
         * fingerprint, added_at, revoked_at. added_at is NOT NULL and is converted directly;
         * revoked_at may be NULL and maps to a null Instant.
         */
        private static TrustedIssuer issuer(ResultSet r) throws SQLException {
            var revoked = r.getTimestamp(6);
            return new TrustedIssuer(r.getString(1), r.getString(2), r.getString(3),
                r.getString(4), r.getTimestamp(5).toInstant(),
                revoked == null ? null : revoked.toInstant());
        }

        @Override
        public void putIssuer(TrustedIssuer issuer) {
            run(c -> {
                // An upsert: a new id inserts a row, and an existing id has every column
                // overwritten, matching the in-memory put.
                try (PreparedStatement s = c.prepareStatement(
                        "INSERT INTO ih_entitlement_issuer(id,name,public_key,fingerprint,added_at,revoked_at)"
                    + " VALUES (?,?,?,?,?,?)"
                    + " ON CONFLICT (id) DO UPDATE SET name=EXCLUDED.name,"
                    + " public_key=EXCLUDED.public_key, fingerprint=EXCLUDED.fingerprint,"
                    + " added_at=EXCLUDED.added_at, revoked_at=EXCLUDED.revoked_at")) {
                    s.setString(1, issuer.id());
                    s.setString(2, issuer.name());
                    s.setString(3, issuer.publicKey());
                    s.setString(4, issuer.fingerprint());
                    s.setTimestamp(5, Timestamp.from(issuer.addedAt()));
                    // An unrevoked issuer is stored as SQL NULL; the check is needed because
                    // Timestamp.from rejects a null Instant.
                    s.setTimestamp(6, issuer.revokedAt() == null ? null : Timestamp.from(issuer.revokedAt()));
                    s.executeUpdate();
                }
                return null;
            });
        }

        @Override
        public boolean removeIssuer(String id) {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "DELETE FROM ih_entitlement_issuer WHERE id = ?")) {
                    s.setString(1, id);
                    // executeUpdate returns the number of deleted rows, and with id as the primary
                    // key that is 0 or 1.
                    return s.executeUpdate() > 0;
                }
            });
        }

        @Override
        public List<InstalledGrant> grants() {
            return run(c -> {
                // Same order as the in-memory store, with grant_id breaking ties between equal
                // install times.
                try (PreparedStatement s = c.prepareStatement(
                        "SELECT grant_id,document,installed_at FROM ih_entitlement_grant"
                    + " ORDER BY installed_at, grant_id");
                        ResultSet r = s.executeQuery()) {
                    var out = new ArrayList<InstalledGrant>();
                    while (r.next()) {
                        out.add(new InstalledGrant(r.getObject(1, UUID.class), r.getString(2),
                            r.getTimestamp(3).toInstant()));
                    }
                    return List.copyOf(out);
                }
            });
        }

        @Override
        public void putGrant(InstalledGrant grant) {
            run(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "INSERT INTO ih_entitlement_grant(grant_id,document,installed_at)"
                    + " VALUES (?,?,?) ON CONFLICT (grant_id) DO UPDATE"
                    + " SET document=EXCLUDED.document, installed_at=EXCLUDED.installed_at")) {
                    s.setObject(1, grant.grantId());
                    s.setString(2, grant.document());
                    s.setTimestamp(3, Timestamp.from(grant.installedAt()));
                    s.executeUpdate();
                }
                return null;
            });
        }

        @Override
        public boolean removeGrant(UUID grantId) {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "DELETE FROM ih_entitlement_grant WHERE grant_id = ?")) {
                    s.setObject(1, grantId);
                    return s.executeUpdate() > 0;
                }
            });
        }

        @Override
        public EntitlementPolicy policy(Instant now) {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "SELECT no_provider,evaluation_days,evaluation_started_at"
                    + " FROM ih_entitlement_policy WHERE id = 1");
                        ResultSet r = s.executeQuery()) {
                    if (r.next()) {
                        return policy(r);
                    }
                }
                // Reached only when the SELECT found no row; that statement and its result set are
                // already closed.
                var initial = EntitlementPolicy.initial(now);
                insertInitial(c, initial);
                return readBack(c, initial);
            });
        }

        /**
         * Column positions match the policy SELECTs: no_provider, evaluation_days,
         * evaluation_started_at. valueOf throws IllegalArgumentException for a stored name that is
         * not a NoProviderPolicy constant; this is not an SQLException, so run lets it propagate.
         */
        private static EntitlementPolicy policy(ResultSet r) throws SQLException {
            var started = r.getTimestamp(3);
            return new EntitlementPolicy(NoProviderPolicy.valueOf(r.getString(1)), r.getInt(2),
                started == null ? null : started.toInstant());
        }

        private static void insertInitial(Connection c, EntitlementPolicy initial) throws SQLException {
            try (PreparedStatement s = c.prepareStatement(
                    "INSERT INTO ih_entitlement_policy(id,no_provider,evaluation_days,"
                + "evaluation_started_at) VALUES (1,?,?,?) ON CONFLICT (id) DO NOTHING")) {
                s.setString(1, initial.noProvider().name());
                s.setInt(2, initial.evaluationDays());
                // Requires the initial policy to carry a start time, because Timestamp.from
                // rejects null; setPolicy, by contrast, accepts a null start.
                s.setTimestamp(3, Timestamp.from(initial.evaluationStartedAt()));
                s.executeUpdate();
            }
        }

        private static EntitlementPolicy readBack(Connection c, EntitlementPolicy fallback) throws SQLException {
            try (PreparedStatement s = c.prepareStatement(
                    "SELECT no_provider,evaluation_days,evaluation_started_at"
                + " FROM ih_entitlement_policy WHERE id = 1");
                    ResultSet r = s.executeQuery()) {
                // Falls back to the policy just built only if the row is still missing after the
                // insert.
                return r.next() ? policy(r) : fallback;
            }
        }

        @Override
        public void setPolicy(EntitlementPolicy policy) {
            // Writes row 1 whether or not policy() has ever run, overwriting all three columns
            // when the row exists.
            run(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "INSERT INTO ih_entitlement_policy(id,no_provider,evaluation_days,"
                    + "evaluation_started_at) VALUES (1,?,?,?)"
                    + " ON CONFLICT (id) DO UPDATE SET no_provider=EXCLUDED.no_provider,"
                    + " evaluation_days=EXCLUDED.evaluation_days,"
                    + " evaluation_started_at=EXCLUDED.evaluation_started_at")) {
                    s.setString(1, policy.noProvider().name());
                    s.setInt(2, policy.evaluationDays());
                    // A null start time is stored as SQL NULL and is read back as null by
                    // policy(ResultSet).
                    s.setTimestamp(3, policy.evaluationStartedAt() == null
                        ? null : Timestamp.from(policy.evaluationStartedAt()));
                    s.executeUpdate();
                }
                return null;
            });
        }
    }
}
