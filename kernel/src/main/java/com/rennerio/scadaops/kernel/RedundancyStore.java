/*
 * Keeps the shared redundancy state in PostgreSQL: a single lease row that decides which node is
 * active, a node registry, a bounded event log, mirrored module checkpoints and hashed web resume
 * tokens. Every public method runs one unit of work through transaction, which turns SQL errors
 * into an UNAVAILABLE Failure. migrate must run before the other calls, because they assume its
 * tables and the seeded lease row. The lease fencing works through epoch: acquire increments it,
 * and renew, release and mirror only act for the node that holds the current unexpired lease under
 * that exact epoch. Expiry tests use the database clock, now(), rather than the caller's clock.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.checkpoints.Checkpoint;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

public final class RedundancyStore implements RedundancyArbiter {
    /**
     * Key for the transaction-scoped advisory lock in migrate; nodes that migrate at the same time
     * take turns on it.
     */
    private static final long MIGRATION_LOCK = 71_983_241_010L;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Length of the window after a resume token is first redeemed during which it can be redeemed
     * again; issueResume also uses it to decide when a used token may be purged.
     */
    static final int RESUME_GRACE_SECONDS = 120;

    private final DataSource source;

    public RedundancyStore(DataSource source) {
        this.source = Objects.requireNonNull(source);
    }

    /** A separate data source for the lease row, with the same credentials but short connect, login and
     *  socket timeouts. */
    static PGSimpleDataSource leaseSource(PGSimpleDataSource database) {
        // A new data source is built rather than the given one reconfigured, so the main
        // database's timeouts are left unchanged.
        var source = new PGSimpleDataSource();
        source.setURL(database.getURL());
        source.setUser(database.getUser());
        source.setPassword(database.getPassword());
        // The schema is copied only when one is set, so otherwise the driver default applies.
        if (database.getCurrentSchema() != null)
            source.setCurrentSchema(database.getCurrentSchema());
        // The PostgreSQL driver reads these three timeouts in seconds.
        source.setConnectTimeout(2);
        source.setLoginTimeout(2);
        source.setSocketTimeout(3);
        source.setApplicationName("scadaops-redundancy");
        return source;
    }

    @FunctionalInterface
    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    /**
     * Runs work on one connection with autocommit off and commits when it returns normally. On a
     * SQLException or RuntimeException it rolls back first and then rethrows. A rethrown
     * SQLException, or one from getConnection, commit or rollback, reaches the outer catch and
     * becomes a Failure with code UNAVAILABLE and the SQL error as its cause. A RuntimeException,
     * such as a Failure thrown inside work, passes through unchanged.
     */
    private <T> T transaction(Work<T> work) {
        try (var c = source.getConnection()) {
            c.setAutoCommit(false);
            try {
                var value = work.run(c);
                c.commit();
                return value;
            } catch (SQLException | RuntimeException ex) {
                c.rollback();
                throw ex;
            }
        } catch (SQLException ex) {
            var failure = new Failure(Failure.Code.UNAVAILABLE, "Redundancy arbiter unavailable");
            failure.initCause(ex);
            throw failure;
        }
    }

    @Override
    public void migrate() {
        transaction(c -> {
            try (var s = c.createStatement()) {
                // The advisory lock is released at commit or rollback, so the whole schema setup
                // below runs under it as one step.
                s.execute("SELECT pg_advisory_xact_lock(" + MIGRATION_LOCK + ")");
                s.execute("CREATE TABLE IF NOT EXISTS ih_redundancy_lease ("
                        + "id integer PRIMARY KEY CHECK(id=1), holder uuid, "
                        + "epoch bigint NOT NULL, expires_at timestamptz NOT NULL)");
                // PostgreSQL reads 'epoch' as the timestamp 1970-01-01, so the seeded lease has no
                // holder and is already expired, and the first acquire can take it. ON CONFLICT DO
                // NOTHING keeps an existing lease row when migrate is run again.
                s.execute("INSERT INTO ih_redundancy_lease VALUES (1, NULL, 0, 'epoch') "
                        + "ON CONFLICT DO NOTHING");
                // The four-value insert above fills columns by position, so handover, added here,
                // starts out null on a freshly seeded row.
                s.execute("ALTER TABLE ih_redundancy_lease ADD COLUMN IF NOT EXISTS handover uuid");
                s.execute("CREATE TABLE IF NOT EXISTS ih_redundancy_node ("
                        + "id uuid PRIMARY KEY, name text NOT NULL, preferred_role text NOT NULL, "
                        + "role text NOT NULL, url text, version text NOT NULL, since timestamptz NOT NULL, "
                        + "seen_at timestamptz NOT NULL)");
                s.execute("CREATE TABLE IF NOT EXISTS ih_redundancy_event ("
                        + "seq bigserial PRIMARY KEY, at timestamptz NOT NULL DEFAULT now(), "
                        + "node text NOT NULL, event text NOT NULL, epoch bigint NOT NULL, detail text NOT NULL)");
                s.execute("CREATE TABLE IF NOT EXISTS ih_redundancy_checkpoint ("
                        + "module_id text NOT NULL, checkpoint_key text NOT NULL, "
                        + "schema_version integer NOT NULL, schema_digest text NOT NULL, "
                        + "content bytea NOT NULL, epoch bigint NOT NULL, node uuid NOT NULL, "
                        + "written_at timestamptz NOT NULL, PRIMARY KEY(module_id, checkpoint_key))");
                s.execute("CREATE TABLE IF NOT EXISTS ih_web_resume ("
                        + "token_sha256 text PRIMARY KEY, user_id uuid NOT NULL, revision bigint NOT NULL, "
                        + "absolute_expires timestamptz NOT NULL, used_at timestamptz)");
            }
            return null;
        });
    }

    @Override
    public Lease lease() {
        return transaction(c -> {
            // The fourth column, expires_at > now(), is worked out by the database clock, so the
            // Lease's live flag does not depend on the local time.
            try (var s = c.createStatement();
                 var r = s.executeQuery("SELECT holder, epoch, expires_at, expires_at > now(), handover "
                         + "FROM ih_redundancy_lease WHERE id=1")) {
                // Only possible if migrate has not run or the row was deleted; this Failure passes
                // through transaction unchanged.
                if (!r.next())
                    throw new Failure(Failure.Code.UNAVAILABLE, "Lease row missing");
                var holder = r.getString(1);
                var handover = r.getString(5);
                return new Lease(holder == null ? null : UUID.fromString(holder), r.getLong(2),
                        r.getBoolean(4), r.getTimestamp(3).toInstant(),
                        handover == null ? null : UUID.fromString(handover));
            }
        });
    }

    @Override
    public OptionalLong acquire(UUID node, int leaseSeconds) {
        return transaction(c -> {
            // Takes the lease and returns the new epoch, or returns empty when the row is not
            // updated. If a handover was named and the lease expired less than leaseSeconds ago,
            // only that node may take it, and only once it has expired. Otherwise any node may
            // take a lease that is free or expired, and the holder may take its own lease again.
            // For example, with leaseSeconds=15, A releases at T and names B: at T+10 only B may
            // acquire, since T > T-5; at T+20 the window is over, since T > T+5 is false, and any
            // node may. Every successful acquire increments epoch and clears handover.
            try (var s = c.prepareStatement("UPDATE ih_redundancy_lease SET holder=?, epoch=epoch+1, "
                    + "expires_at=now() + make_interval(secs => ?), handover=NULL "
                    + "WHERE id=1 AND CASE "
                    + "WHEN handover IS NOT NULL AND expires_at > now() - make_interval(secs => ?) "
                    + "THEN handover=? AND expires_at <= now() "
                    + "ELSE holder IS NULL OR expires_at <= now() OR holder=? END "
                    + "RETURNING epoch")) {
                s.setObject(1, node);
                s.setInt(2, leaseSeconds);
                // leaseSeconds serves twice: once as the new lease length and once as the length
                // of the handover window.
                s.setInt(3, leaseSeconds);
                s.setObject(4, node);
                s.setObject(5, node);
                try (var r = s.executeQuery()) {
                    return r.next() ? OptionalLong.of(r.getLong(1)) : OptionalLong.empty();
                }
            }
        });
    }

    @Override
    public boolean renew(UUID node, long epoch, int leaseSeconds) {
        return transaction(c -> {
            // Extends the lease only while node still holds it under the same epoch and it has not
            // yet expired. Once it has expired, the node has to acquire again, which moves it to a
            // new epoch.
            try (var s = c.prepareStatement("UPDATE ih_redundancy_lease "
                    + "SET expires_at=now() + make_interval(secs => ?) "
                    + "WHERE id=1 AND holder=? AND epoch=? AND expires_at > now()")) {
                s.setInt(1, leaseSeconds);
                s.setObject(2, node);
                s.setLong(3, epoch);
                return s.executeUpdate() == 1;
            }
        });
    }

    @Override
    public void release(UUID node, long epoch, UUID handover) {
        transaction(c -> {
            // Makes the lease expire at once and records which node may take it next; with a null
            // handover any node may acquire straight away. It has no effect when node no longer
            // holds the lease at this epoch.
            try (var s = c.prepareStatement("UPDATE ih_redundancy_lease "
                    + "SET expires_at=now(), handover=? WHERE id=1 AND holder=? AND epoch=?")) {
                s.setObject(1, handover);
                s.setObject(2, node);
                s.setLong(3, epoch);
                s.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public void heartbeat(NodeRow self) {
        transaction(c -> {
            // Inserts the node or overwrites it by id; seen_at always comes from the database
            // clock, not from the caller.
            try (var s = c.prepareStatement("INSERT INTO ih_redundancy_node VALUES (?,?,?,?,?,?,?,now()) "
                    + "ON CONFLICT (id) DO UPDATE SET name=excluded.name, "
                    + "preferred_role=excluded.preferred_role, role=excluded.role, url=excluded.url, "
                    + "version=excluded.version, since=excluded.since, seen_at=now()")) {
                s.setObject(1, self.id());
                s.setString(2, self.name());
                s.setString(3, self.preferredRole());
                s.setString(4, self.role());
                s.setString(5, self.url());
                s.setString(6, self.version());
                s.setTimestamp(7, Timestamp.from(self.since()));
                s.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public List<NodeRow> nodes(int staleAfterSeconds) {
        return transaction(c -> {
            var rows = new ArrayList<NodeRow>();
            // The ninth column flags rows not seen within staleAfterSeconds, measured against the
            // database clock; rows come back sorted by name.
            try (var s = c.prepareStatement("SELECT id, name, preferred_role, role, url, version, since, "
                    + "seen_at, seen_at < now() - make_interval(secs => ?) "
                    + "FROM ih_redundancy_node ORDER BY name")) {
                s.setInt(1, staleAfterSeconds);
                try (var r = s.executeQuery()) {
                    while (r.next())
                        rows.add(new NodeRow(UUID.fromString(r.getString(1)), r.getString(2), r.getString(3),
                                r.getString(4), r.getString(5), r.getString(6),
                                r.getTimestamp(7).toInstant(), r.getTimestamp(8).toInstant(), r.getBoolean(9)));
                }
            }
            return rows;
        });
    }

    @Override
    public void event(String node, String event, long epoch, String detail) {
        transaction(c -> {
            try (var s = c.prepareStatement(
                    "INSERT INTO ih_redundancy_event (node, event, epoch, detail) VALUES (?,?,?,?)")) {
                s.setString(1, node);
                s.setString(2, event);
                s.setLong(3, epoch);
                // Cuts detail to its first 512 characters; detail must not be null, since length()
                // is called on it.
                s.setString(4, detail.length() > 512 ? detail.substring(0, 512) : detail);
                s.executeUpdate();
            }
            // Keeps only the newest events: for example, with max(seq)=5000 it deletes every row
            // below 4000, so at most 1001 rows remain.
            try (var s = c.prepareStatement("DELETE FROM ih_redundancy_event WHERE seq < "
                    + "(SELECT max(seq) - 1000 FROM ih_redundancy_event)")) {
                s.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public List<Event> events(int limit) {
        return transaction(c -> {
            var rows = new ArrayList<Event>();
            // Returns the newest events first, limit at most.
            try (var s = c.prepareStatement("SELECT at, node, event, epoch, detail "
                    + "FROM ih_redundancy_event ORDER BY seq DESC LIMIT ?")) {
                s.setInt(1, limit);
                try (var r = s.executeQuery()) {
                    while (r.next())
                        rows.add(new Event(r.getTimestamp(1).toInstant(), r.getString(2), r.getString(3),
                                r.getLong(4), r.getString(5)));
                }
            }
            return rows;
        });
    }

    /**
     * A stored checkpoint, read back by mirrored, with its digest rebuilt from the stored hex
     * text.
     */
    public record Mirrored(String moduleId, String key, int schemaVersion, Digest schemaDigest, byte[] content) {
    }

    public boolean mirror(UUID node, long epoch, String moduleId, Checkpoint checkpoint) {
        return transaction(c -> {
            // Stores the checkpoint only if node holds the current unexpired lease under epoch. An
            // existing row for the same module and key is overwritten only if its epoch is less
            // than or equal to epoch, so a writer with an older epoch never replaces newer state.
            // Returns false when the lease check fails or the stored row has a newer epoch.
            try (var s = c.prepareStatement(
                    "INSERT INTO ih_redundancy_checkpoint "
                            + "SELECT ?,?,?,?,?,?,?,now() "
                            + "WHERE EXISTS (SELECT 1 FROM ih_redundancy_lease "
                            + "WHERE id=1 AND holder=? AND epoch=? AND expires_at > now()) "
                            + "ON CONFLICT (module_id, checkpoint_key) DO UPDATE SET "
                            + "schema_version=excluded.schema_version, schema_digest=excluded.schema_digest, "
                            + "content=excluded.content, epoch=excluded.epoch, node=excluded.node, "
                            + "written_at=now() "
                            + "WHERE ih_redundancy_checkpoint.epoch <= excluded.epoch")) {
                s.setString(1, moduleId);
                s.setString(2, checkpoint.key());
                s.setInt(3, checkpoint.schemaVersion());
                s.setString(4, checkpoint.schemaDigest().hex());
                s.setBytes(5, checkpoint.content());
                s.setLong(6, epoch);
                s.setObject(7, node);
                // node and epoch are each bound twice: once as the stored values and once in the
                // lease check.
                s.setObject(8, node);
                s.setLong(9, epoch);
                return s.executeUpdate() == 1;
            }
        });
    }

    public List<Mirrored> mirrored() {
        return transaction(c -> {
            var rows = new ArrayList<Mirrored>();
            try (var s = c.createStatement();
                 var r = s.executeQuery("SELECT module_id, checkpoint_key, schema_version, "
                         + "schema_digest, content FROM ih_redundancy_checkpoint "
                         + "ORDER BY module_id, checkpoint_key")) {
                while (r.next())
                    rows.add(new Mirrored(r.getString(1), r.getString(2), r.getInt(3),
                            new Digest(r.getString(4)), r.getBytes(5)));
            }
            return rows;
        });
    }

    /** Number of mirrored checkpoints and the time of the latest write, or null when there is none. */
    public record MirrorSummary(int checkpoints, Instant lastWrittenAt) {
    }

    public MirrorSummary mirrorSummary() {
        return transaction(c -> {
            try (var s = c.createStatement();
                 var r = s.executeQuery("SELECT count(*), max(written_at) FROM ih_redundancy_checkpoint")) {
                // An aggregate with no GROUP BY always returns one row; on an empty table count is
                // 0 and max is null.
                r.next();
                var last = r.getTimestamp(2);
                return new MirrorSummary(r.getInt(1), last == null ? null : last.toInstant());
            }
        });
    }

    /**
     * What a redeemed token grants: the user, the revision it was issued for, and its fixed expiry
     * time.
     */
    public record Resume(UUID user, long revision, Instant absoluteExpires) {
    }

    /** Issues a resume token. Only its SHA-256 is stored; expired and long-used tokens are purged first. */
    public String issueResume(UUID user, long revision, Instant absoluteExpires) {
        // 32 random bytes encode to exactly 43 unpadded base64url characters, the shape that
        // redeemResume checks for.
        var bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        var token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        transaction(c -> {
            // Purges tokens past their absolute expiry or first used more than
            // RESUME_GRACE_SECONDS ago, so the table does not grow from issuing alone.
            try (var s = c.prepareStatement("DELETE FROM ih_web_resume "
                    + "WHERE absolute_expires <= now() OR used_at < now() - make_interval(secs => ?)")) {
                s.setInt(1, RESUME_GRACE_SECONDS);
                s.executeUpdate();
            }
            try (var s = c.prepareStatement("INSERT INTO ih_web_resume VALUES (?,?,?,?,NULL)")) {
                s.setString(1, hash(token));
                s.setObject(2, user);
                s.setLong(3, revision);
                s.setTimestamp(4, Timestamp.from(absoluteExpires));
                s.executeUpdate();
            }
            return null;
        });
        return token;
    }

    public Optional<Resume> redeemResume(String token) {
        // Input that cannot be an issued token is turned away without a database round trip.
        if (token == null || !token.matches("[A-Za-z0-9_-]{43}"))
            return Optional.empty();
        return transaction(c -> {
            // The first redemption stamps used_at, and coalesce keeps that first stamp on later
            // ones. The token can be redeemed again only within RESUME_GRACE_SECONDS of its first
            // use and before absolute_expires. For example, first use at T: a repeat at T+60
            // succeeds, while one at T+130 returns empty.
            try (var s = c.prepareStatement("UPDATE ih_web_resume SET used_at=coalesce(used_at, now()) "
                    + "WHERE token_sha256=? AND absolute_expires > now() "
                    + "AND (used_at IS NULL OR used_at > now() - make_interval(secs => ?)) "
                    + "RETURNING user_id, revision, absolute_expires")) {
                s.setString(1, hash(token));
                s.setInt(2, RESUME_GRACE_SECONDS);
                try (var r = s.executeQuery()) {
                    if (!r.next())
                        return Optional.empty();
                    return Optional.of(new Resume(UUID.fromString(r.getString(1)), r.getLong(2),
                            r.getTimestamp(3).toInstant()));
                }
            }
        });
    }

    public void revokeResume(String token) {
        if (token == null)
            return;
        transaction(c -> {
            // There is no format check here; a token that does not match any stored hash simply
            // deletes nothing.
            try (var s = c.prepareStatement("DELETE FROM ih_web_resume WHERE token_sha256=?")) {
                s.setString(1, hash(token));
                s.executeUpdate();
            }
            return null;
        });
    }

    private static String hash(String token) {
        // Tokens are looked up by the hex SHA-256 of their UTF-8 bytes, so the stored value alone
        // cannot be redeemed.
        return CanonicalJson.sha256(token.getBytes(StandardCharsets.UTF_8)).hex();
    }
}
