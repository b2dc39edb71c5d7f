/*
 * Tracks remote peers found by discovery and the remote write commands each peer has sent, in two
 * interchangeable backends: a map held in memory and a pair of PostgreSQL tables. A peer is keyed
 * by its fingerprint. seen either inserts a peer as PENDING with the default export policy or
 * refreshes its gateway id, name, address and last sighting; state and policy change only the
 * operator fields. Write deduplication runs as claim, then settle, with write for reading a claim
 * back. Deleting a peer also drops its write records.
 */
package com.rennerio.scadaops.kernel.network;

import com.rennerio.scadaops.sdk.Failure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

/**
 * Remote peers this node has heard of and what it exports to them.
 *
 * <p>Discovery fills this passively; the operator approves each peer and issues the
 * grant ({@link ExportPolicy}). Write commands are deduplicated here per remote id, and
 * the dedup record is kept for {@link PeerStore#WRITE_RETENTION}.
 */
public interface PeerStore {

    /**
     * Stored by name in the PostgreSQL backend and read back with State.valueOf, so a constant
     * must keep its name to match existing rows.
     */
    enum State { PENDING, APPROVED, DENIED }

    /**
     * @param id         stable local handle
     * @param fingerprint identity the peer was approved against; never changes for a row
     * @param gatewayId  the peer's current id — refreshed on sight, may drift
     * @param name       the peer's <em>claimed</em> name
     * @param address    last observed address
     * @param state      operator decision
     * @param policy     what this node exports to the peer — defaults when first seen
     * @param firstSeen  when discovery first observed the fingerprint
     * @param lastSeen   most recent sighting of the peer
     */
    record Peer(
            UUID id,
            String fingerprint,
            UUID gatewayId,
            String name,
            String address,
            State state,
            ExportPolicy policy,
            Instant firstSeen,
            Instant lastSeen
    ) {

        /**
         * Copies every other field unchanged; the in-memory store uses it to apply an operator
         * decision without touching identity or timestamps.
         */
        Peer with(State next) {
            return new Peer(id, fingerprint, gatewayId, name, address, next, policy, firstSeen, lastSeen);
        }

        /**
         * Same copy as above, replacing only the export policy.
         */
        Peer with(ExportPolicy next) {
            return new Peer(id, fingerprint, gatewayId, name, address, state, next, firstSeen, lastSeen);
        }
    }

    /**
     * The write owned by a remote id. {@code outcome} is null while the write is still in
     * flight; {@code fresh} is set only for the delivery that claimed it.
     */
    record Claim(boolean fresh, String outcome) { }

    /** How long an accepted remote-command id is remembered as already-applied. */
    Duration WRITE_RETENTION = Duration.ofDays(7);

    /**
     * Exact match on the fingerprint; the PostgreSQL table declares it UNIQUE, so at most one peer
     * matches there.
     */
    Optional<Peer> byFingerprint(String fingerprint);

    Optional<Peer> byId(UUID id);

    List<Peer> list();

    /** Records discovery proof: fresh peers start {@link State#PENDING}, known ones refresh. */
    Peer seen(String fingerprint, UUID gatewayId, String name, String address, Instant at);

    /**
     * Sets only the operator decision; empty when no peer has the id.
     */
    Optional<Peer> state(UUID id, State state);

    /**
     * Replaces only the export grant; empty when no peer has the id.
     */
    Optional<Peer> policy(UUID id, ExportPolicy policy);

    /** {@code false} when the id was unknown. */
    boolean delete(UUID id);

    /**
     * Claims a remote command id for a peer. Only the first caller is told {@code fresh};
     * every later delivery reads the original claim back, carrying its settled
     * {@code outcome} once one has been recorded.
     */
    Claim claim(UUID peer, String remoteCommandId, Instant at);

    /** Records the outcome reported for a previously claimed command. */
    void settle(UUID peer, String remoteCommandId, String outcome);

    /** The claim for a remote id, {@code outcome} null while the dispatch is in flight. */
    Optional<Claim> write(UUID peer, String remoteCommandId);

    /**
     * Each call returns a new, empty store; instances share nothing.
     */
    static PeerStore memory() {
        return new Memory();
    }

    /** In-memory store. */
    final class Memory implements PeerStore {

        /**
         * Peers by local id; fingerprint lookups scan the values.
         */
        private final Map<UUID, Peer> peers = new ConcurrentHashMap<>();
        /**
         * Claims keyed by peer id and remote command id joined with a slash, for example "<peer
         * uuid>/cmd-42".
         */
        private final Map<String, Claim> writes = new ConcurrentHashMap<>();

        @Override
        public Optional<Peer> byFingerprint(String fingerprint) {
            // Linear scan over all peers, returning the first with an equal fingerprint.
            return peers.values().stream().filter(p -> p.fingerprint().equals(fingerprint)).findFirst();
        }

        @Override
        public Optional<Peer> byId(UUID id) {
            return Optional.ofNullable(peers.get(id));
        }

        @Override
        public List<Peer> list() {
            // Oldest sighting first, as in the PostgreSQL store, except that ties have no defined
            // order here.
            return peers.values().stream().sorted(Comparator.comparing(Peer::firstSeen)).toList();
        }

        @Override
        public synchronized Peer seen(String fingerprint, UUID gatewayId, String name, String address, Instant at) {
            // seen is synchronized so this lookup and the put below act as one step among seen
            // calls; otherwise two first sightings of one fingerprint could each create a peer
            // with a different id.
            Peer known = byFingerprint(fingerprint).orElse(null);
            // A known peer keeps its id, state, policy and firstSeen, and only the claimed fields
            // and lastSeen take new values; a new peer gets a random id, with firstSeen and
            // lastSeen both set to the sighting time. The refresh reads the current entry inside
            // computeIfPresent, so a concurrent state, policy or delete is not overwritten.
            Peer refreshed = known == null ? null : peers.computeIfPresent(known.id(),
                    (k, p) -> new Peer(p.id(), fingerprint, gatewayId, name, address,
                            p.state(), p.policy(), p.firstSeen(), at));
            if (refreshed != null) {
                return refreshed;
            }
            Peer next = new Peer(UUID.randomUUID(), fingerprint, gatewayId, name, address,
                    State.PENDING, ExportPolicy.DEFAULTS, at, at);
            // Keyed by id, so a refresh replaces the existing entry instead of adding a second
            // one.
            peers.put(next.id(), next);
            return next;
        }

        @Override
        public Optional<Peer> state(UUID id, State state) {
            // computeIfPresent applies the change atomically for that key and returns null for an
            // absent id, which becomes an empty Optional.
            return Optional.ofNullable(peers.computeIfPresent(id, (k, p) -> p.with(state)));
        }

        @Override
        public Optional<Peer> policy(UUID id, ExportPolicy policy) {
            return Optional.ofNullable(peers.computeIfPresent(id, (k, p) -> p.with(policy)));
        }

        @Override
        public boolean delete(UUID id) {
            // Claims are dropped by key prefix; a key starts with its peer's UUID string, so the
            // prefix "<id>/" matches only this peer's keys. The result reflects only whether a
            // peer was removed.
            writes.keySet().removeIf(key -> key.startsWith(id + "/"));
            return peers.remove(id) != null;
        }

        @Override
        public Claim claim(UUID peer, String remoteCommandId, Instant at) {
            String key = peer + "/" + remoteCommandId;
            // putIfAbsent makes the claim atomic: exactly one concurrent caller sees null and
            // wins. The stored placeholder has a null outcome, marking the write in flight.
            Claim stored = writes.putIfAbsent(key, new Claim(false, null));
            // The winner gets a fresh claim, but the stored entry is not fresh, so every later
            // delivery reads fresh as false. The at argument is not read here.
            return stored == null ? new Claim(true, null) : stored;
        }

        @Override
        public void settle(UUID peer, String remoteCommandId, String outcome) {
            // Stores the outcome whether or not a claim exists for the key, replacing the
            // in-flight placeholder.
            writes.put(peer + "/" + remoteCommandId, new Claim(false, outcome));
        }

        @Override
        public Optional<Claim> write(UUID peer, String remoteCommandId) {
            // Uses the same key form as claim and settle, so a read finds exactly what they
            // stored.
            return Optional.ofNullable(writes.get(peer + "/" + remoteCommandId));
        }
    }

    /** PostgreSQL-backed store; owns and self-creates {@code ih_network_*}. */
    final class Postgres implements PeerStore {

        /**
         * Run in order the first time the store is used. Each statement is guarded by IF NOT
         * EXISTS. The created_at index matches the range delete done by prune.
         */
        public static final List<String> SCHEMA = List.of(
                """
                CREATE TABLE IF NOT EXISTS ih_network_peer (
                    id uuid PRIMARY KEY,
                    fingerprint text NOT NULL UNIQUE,
                    gateway_id uuid NOT NULL,
                    name text NOT NULL,
                    address text,
                    state text NOT NULL,
                    policy text NOT NULL,
                    first_seen timestamptz NOT NULL,
                    last_seen timestamptz NOT NULL
                )""",
                """
                CREATE TABLE IF NOT EXISTS ih_network_write (
                    peer_id uuid NOT NULL,
                    remote_command_id text NOT NULL,
                    created_at timestamptz NOT NULL,
                    outcome text,
                    PRIMARY KEY (peer_id, remote_command_id)
                )""",
                "CREATE INDEX IF NOT EXISTS ih_network_write_created ON ih_network_write(created_at)");

        /**
         * Every SELECT and RETURNING uses this list, so the positions peer() reads by stay
         * aligned.
         */
        private static final String COLUMNS =
                "id, fingerprint, gateway_id, name, address, state, policy, first_seen, last_seen";

        private final DataSource source;
        /**
         * Set once the schema statements succeed so that later calls skip them; it belongs to this
         * instance and is never reset.
         */
        private final AtomicBoolean ensured = new AtomicBoolean();

        public Postgres(DataSource source) {
            this.source = Objects.requireNonNull(source);
        }

        /**
         * Every write path goes through here: it borrows a connection, applies the schema if this
         * instance has not yet done so, then runs the work and closes the connection.
         */
        private <T> T run(Work<T> work) {
            try (Connection connection = source.getConnection()) {
                // With autocommit each statement commits on its own, so multi-statement work such
                // as claim or delete is not one transaction.
                connection.setAutoCommit(true);
                // ensured is checked and set without a lock, so several first calls may each run
                // the schema statements.
                if (!ensured.get()) {
                    try (Statement statement = connection.createStatement()) {
                        for (String ddl : SCHEMA) {
                            statement.execute(ddl);
                        }
                    }
                    ensured.set(true);
                }
                return work.run(connection);
            } catch (SQLException ex) {
                System.getLogger(PeerStore.class.getName()).log(System.Logger.Level.WARNING,
                        "Network peer store unavailable", ex);
                // Any SQLException, from the schema or from the work, is logged with its cause and
                // raised as an UNAVAILABLE Failure whose message carries no database detail.
                throw new Failure(Failure.Code.UNAVAILABLE, "The configuration database is unavailable");
            }
        }

        /**
         * Whether the tables exist at all — so a read before anything was ever written
         * answers "nothing" instead of creating them. Absent tables mean an empty store.
         */
        private static boolean exists(Connection connection) throws SQLException {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT to_regclass('ih_network_peer') IS NOT NULL");
                    ResultSet rows = statement.executeQuery()) {
                // to_regclass yields NULL for an unknown relation, so this is true only when the
                // peer table exists; the write table is not checked.
                return rows.next() && rows.getBoolean(1);
            }
        }

        /**
         * Works like run, except that when no tables exist it returns the caller's absent value
         * and creates nothing.
         */
        private <T> T read(Work<T> work, T absent) {
            try (Connection connection = source.getConnection()) {
                connection.setAutoCommit(true);
                if (!ensured.get()) {
                    if (!exists(connection)) {
                        // ensured stays false on this path, so every later read checks again until
                        // the tables appear.
                        return absent;
                    }
                    // Once the peer table exists the full schema is still applied, creating the
                    // write table or its index if they are missing.
                    try (Statement statement = connection.createStatement()) {
                        for (String ddl : SCHEMA) {
                            statement.execute(ddl);
                        }
                    }
                    ensured.set(true);
                }
                return work.run(connection);
            } catch (SQLException ex) {
                System.getLogger(PeerStore.class.getName()).log(System.Logger.Level.WARNING,
                        "Network peer store unavailable", ex);
                throw new Failure(Failure.Code.UNAVAILABLE, "The configuration database is unavailable");
            }
        }

        @FunctionalInterface
        private interface Work<T> {
            T run(Connection connection) throws SQLException;
        }

        @Override
        public Optional<Peer> byFingerprint(String fingerprint) {
            // The fingerprint is UNIQUE in the table, so one() sees at most one row.
            return read(c -> one(c, "SELECT " + COLUMNS + " FROM ih_network_peer WHERE fingerprint=?", fingerprint),
                    Optional.empty());
        }

        @Override
        public Optional<Peer> byId(UUID id) {
            return read(c -> one(c, "SELECT " + COLUMNS + " FROM ih_network_peer WHERE id=?", id), Optional.empty());
        }

        @Override
        public List<Peer> list() {
            return read(c -> {
                // Ties on first_seen are broken by id, so the order is stable from call to call.
                try (PreparedStatement statement = c.prepareStatement(
                        "SELECT " + COLUMNS + " FROM ih_network_peer ORDER BY first_seen, id");
                        ResultSet rows = statement.executeQuery()) {
                    List<Peer> out = new ArrayList<>();
                    while (rows.next()) {
                        out.add(peer(rows));
                    }
                    return out;
                }
            }, List.of());
        }

        @Override
        public Peer seen(String fingerprint, UUID gatewayId, String name, String address, Instant at) {
            // Goes through run, so the first sighting is what creates the tables.
            return run(c -> {
                // A first sighting starts PENDING with default policy; re-sighting refreshes
                // the identity fields but never the operator's decision or grant.
                try (PreparedStatement statement = c.prepareStatement(
                        "INSERT INTO ih_network_peer (id, fingerprint, gateway_id, name, address, state,"
                                + " policy, first_seen, last_seen) VALUES (?,?,?,?,?,?,?,?,?)"
                                + " ON CONFLICT (fingerprint) DO UPDATE SET gateway_id=EXCLUDED.gateway_id,"
                                + " name=EXCLUDED.name, address=EXCLUDED.address, last_seen=EXCLUDED.last_seen"
                                + " RETURNING " + COLUMNS)) {
                    // Takes effect only when a new row is inserted; on a fingerprint conflict the
                    // existing id stays and RETURNING reports it.
                    statement.setObject(1, UUID.randomUUID());
                    statement.setString(2, fingerprint);
                    statement.setObject(3, gatewayId);
                    statement.setString(4, name);
                    statement.setString(5, address);
                    statement.setString(6, State.PENDING.name());
                    statement.setString(7, ExportPolicy.DEFAULTS.toJson().toString());
                    // first_seen also keeps its value from the first insert, because the DO UPDATE
                    // clause leaves it out.
                    statement.setTimestamp(8, Timestamp.from(at));
                    statement.setTimestamp(9, Timestamp.from(at));
                    try (ResultSet rows = statement.executeQuery()) {
                        // Both the insert branch and the update branch return the row, so next()
                        // always finds one.
                        rows.next();
                        return peer(rows);
                    }
                }
            });
        }

        @Override
        public Optional<Peer> state(UUID id, State state) {
            // The enum is stored by its name.
            return update(id, "state=?", state.name());
        }

        @Override
        public Optional<Peer> policy(UUID id, ExportPolicy policy) {
            // The policy is stored as its JSON text.
            return update(id, "policy=?", policy.toJson().toString());
        }

        /**
         * assignment is spliced into the SQL and holds one placeholder, which binds first; the id
         * binds second. Only the two fixed strings above are passed in.
         */
        private Optional<Peer> update(UUID id, String assignment, String value) {
            return run(c -> {
                try (PreparedStatement statement = c.prepareStatement(
                        "UPDATE ih_network_peer SET " + assignment + " WHERE id=? RETURNING " + COLUMNS)) {
                    statement.setString(1, value);
                    statement.setObject(2, id);
                    try (ResultSet rows = statement.executeQuery()) {
                        // No row means no peer with that id, reported as empty.
                        return rows.next() ? Optional.of(peer(rows)) : Optional.empty();
                    }
                }
            });
        }

        @Override
        public boolean delete(UUID id) {
            // Uses read, so deleting before any table exists returns false without creating
            // tables.
            return read(c -> {
                // Claims go first; the result depends only on whether a peer row was removed.
                try (PreparedStatement statement =
                             c.prepareStatement("DELETE FROM ih_network_write WHERE peer_id=?")) {
                    statement.setObject(1, id);
                    statement.executeUpdate();
                }
                try (PreparedStatement statement =
                             c.prepareStatement("DELETE FROM ih_network_peer WHERE id=?")) {
                    statement.setObject(1, id);
                    return statement.executeUpdate() > 0;
                }
            }, false);
        }

        @Override
        public Claim claim(UUID peer, String remoteCommandId, Instant at) {
            return run(c -> {
                // Expired claims are removed before the insert, so a remote id last claimed more
                // than WRITE_RETENTION ago is claimed fresh again.
                prune(c, at);
                try (PreparedStatement statement = c.prepareStatement(
                        "INSERT INTO ih_network_write (peer_id, remote_command_id, created_at) VALUES (?,?,?)"
                                + " ON CONFLICT DO NOTHING")) {
                    statement.setObject(1, peer);
                    statement.setString(2, remoteCommandId);
                    statement.setTimestamp(3, Timestamp.from(at));
                    // ON CONFLICT DO NOTHING on the (peer_id, remote_command_id) key makes the
                    // count 1 only for the first claimant.
                    if (statement.executeUpdate() > 0) {
                        return new Claim(true, null);
                    }
                }
                // A conflict means another delivery owns the id, so its row is read back with any
                // outcome. The fallback returns an in-flight claim if the row is gone between the
                // two statements, for example after a delete.
                return stored(c, peer, remoteCommandId).orElseGet(() -> new Claim(false, null));
            });
        }

        private static void prune(Connection c, Instant at) throws SQLException {
            try (PreparedStatement statement =
                         c.prepareStatement("DELETE FROM ih_network_write WHERE created_at < ?")) {
                // The cutoff is at minus seven days: a claim made at noon removes rows created
                // before noon seven days earlier.
                statement.setTimestamp(1, Timestamp.from(at.minus(WRITE_RETENTION)));
                statement.executeUpdate();
            }
        }

        @Override
        public void settle(UUID peer, String remoteCommandId, String outcome) {
            // When the id was never claimed or has been pruned, no row matches and nothing is
            // stored.
            run(c -> {
                try (PreparedStatement statement = c.prepareStatement(
                        "UPDATE ih_network_write SET outcome=? WHERE peer_id=? AND remote_command_id=?")) {
                    statement.setString(1, outcome);
                    statement.setObject(2, peer);
                    statement.setString(3, remoteCommandId);
                    statement.executeUpdate();
                    // Work must return a value, so null stands in for void.
                    return null;
                }
            });
        }

        @Override
        public Optional<Claim> write(UUID peer, String remoteCommandId) {
            // Uses read, so an unknown id and absent tables both give empty.
            return read(c -> stored(c, peer, remoteCommandId), Optional.empty());
        }

        private static Optional<Claim> stored(Connection c, UUID peer, String remoteCommandId)
                throws SQLException {
            try (PreparedStatement statement = c.prepareStatement(
                    "SELECT outcome FROM ih_network_write WHERE peer_id=? AND remote_command_id=?")) {
                statement.setObject(1, peer);
                statement.setString(2, remoteCommandId);
                try (ResultSet rows = statement.executeQuery()) {
                    // A claim read back is never fresh; a null outcome means it is not settled
                    // yet.
                    return rows.next() ? Optional.of(new Claim(false, rows.getString(1))) : Optional.empty();
                }
            }
        }

        /**
         * Binds the single key with setObject, so it serves both the UUID id lookup and the text
         * fingerprint lookup.
         */
        private static Optional<Peer> one(Connection c, String sql, Object key) throws SQLException {
            try (PreparedStatement statement = c.prepareStatement(sql)) {
                statement.setObject(1, key);
                try (ResultSet rows = statement.executeQuery()) {
                    return rows.next() ? Optional.of(peer(rows)) : Optional.empty();
                }
            }
        }

        /**
         * Positions 1 to 9 follow COLUMNS. address may be null, as the table allows, and is passed
         * through as is.
         */
        private static Peer peer(ResultSet rows) throws SQLException {
            return new Peer(
                    rows.getObject(1, UUID.class),
                    rows.getString(2),
                    rows.getObject(3, UUID.class),
                    rows.getString(4),
                    rows.getString(5),
                    State.valueOf(rows.getString(6)),
                    policy(rows.getString(7)),
                    rows.getTimestamp(8).toInstant(),
                    rows.getTimestamp(9).toInstant());
        }

        /** An unreadable stored policy falls back to the defaults instead of failing the read. */
        private static ExportPolicy policy(String json) {
            // Only a Failure from parse is caught. The row is still returned, with the default
            // policy.
            try {
                return ExportPolicy.parse(json);
            } catch (Failure ex) {
                System.getLogger(PeerStore.class.getName()).log(System.Logger.Level.WARNING,
                        "Stored peer policy unreadable; defaults apply", ex);
                return ExportPolicy.DEFAULTS;
            }
        }
    }
}
