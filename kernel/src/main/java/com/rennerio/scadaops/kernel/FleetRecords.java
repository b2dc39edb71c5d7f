/*
 * Persists the fleet's target metadata, assignments, per-target receipt trail and held inventory
 * reports in PostgreSQL, each row carrying one body text produced by FleetCodec. Every public
 * method runs through run, which first creates the schema once per instance and then executes its
 * own work on a connection from the DataSource. Writes of single records go through one upsert
 * helper keyed by the record's id; receipts are appended and then pruned to a fixed depth per
 * target. Reads decode each body and drop, with a logged warning, any row the codec cannot read,
 * so one damaged row never fails a whole load.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.kernel.fleet.FleetCodec;
import com.rennerio.scadaops.kernel.fleet.FleetInventory;
import com.rennerio.scadaops.kernel.fleet.FleetStore;
import com.rennerio.scadaops.kernel.fleet.TargetReceipt;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.sql.DataSource;

/**
 * The fleet data session kept in PostgreSQL: the target metadata, the assignments, the
 * receipt trail and the held inventory, one encoded body per row.
 */
public final class FleetRecords {

    private static final System.Logger LOG = System.getLogger(FleetRecords.class.getName());

    private FleetRecords() {
    }

    /**
     * The fleet records in PostgreSQL. The first job against the store is the idempotent
     * creation of {@link #SCHEMA}.
     */
    public static final class Postgres implements FleetStore {

        /** The tables, idempotent so a first use needs no out-of-band migration. */
        static final List<String> SCHEMA = List.of(
                "CREATE TABLE IF NOT EXISTS ih_fleet_target "
                        + "(target_id uuid PRIMARY KEY, body text NOT NULL, "
                        + "updated_at timestamptz NOT NULL)",
                "CREATE TABLE IF NOT EXISTS ih_fleet_desired "
                        + "(id uuid PRIMARY KEY, body text NOT NULL, "
                        + "updated_at timestamptz NOT NULL)",
                "CREATE TABLE IF NOT EXISTS ih_fleet_receipt "
                        + "(id uuid PRIMARY KEY, target_id uuid NOT NULL, "
                        + "at timestamptz NOT NULL, body text NOT NULL)",
                "CREATE INDEX IF NOT EXISTS ih_fleet_receipt_target "
                        + "ON ih_fleet_receipt(target_id, at)",
                "CREATE TABLE IF NOT EXISTS ih_fleet_report "
                        + "(link_id uuid PRIMARY KEY, received_at timestamptz NOT NULL, "
                        + "body text NOT NULL)");

        private final DataSource source;
        /**
         * Becomes true only after the schema statements have run without throwing. If schema
         * creation fails it stays false and the next call tries again.
         */
        private final AtomicBoolean ensured = new AtomicBoolean();

        public Postgres(DataSource source) {
            this.source = Objects.requireNonNull(source);
        }

        private <T> T run(PostgresResourceStore.Work<T> work) {
            // Two threads arriving before the flag is set may both run the schema; every statement
            // uses IF NOT EXISTS, so the second pass changes nothing. The schema must run before
            // the work so a fresh database has its tables.
            if (!ensured.get()) {
                PostgresResourceStore.run(source, FleetRecords::schema, false, false);
                ensured.set(true);
            }
            return PostgresResourceStore.run(source, work, false, false);
        }

        @Override
        public Map<UUID, TargetMeta> targetMeta() {
            return run(c -> {
                // LinkedHashMap keeps the order the rows came back in, which has no ORDER BY. If
                // two bodies decode to the same targetId, the later row replaces the earlier.
                Map<UUID, TargetMeta> out = new LinkedHashMap<>();
                try (PreparedStatement s = c.prepareStatement("SELECT body FROM ih_fleet_target");
                     ResultSet r = s.executeQuery()) {
                    while (r.next()) {
                        TargetMeta meta = decode(r.getString(1), FleetCodec::decodeMeta);
                        if (meta != null) {
                            out.put(meta.targetId(), meta);
                        }
                    }
                }
                return out;
            });
        }

        @Override
        public void saveTargetMeta(TargetMeta meta) {
            // The stored updated_at is the time of saving, not a time taken from the metadata
            // itself.
            upsert(
                    "INSERT INTO ih_fleet_target(target_id,body,updated_at) VALUES (?,?,?) "
                            + "ON CONFLICT (target_id) DO UPDATE SET body=EXCLUDED.body,"
                            + " updated_at=EXCLUDED.updated_at",
                    meta.targetId(), FleetCodec.encode(meta), Instant.now());
        }

        @Override
        public List<Assignment> assignments() {
            return run(c -> {
                List<Assignment> out = new ArrayList<>();
                // Ordering by updated_at, which saveAssignment takes from assignment.updatedAt,
                // returns assignments oldest change first.
                try (PreparedStatement s = c.prepareStatement(
                        "SELECT body FROM ih_fleet_desired ORDER BY updated_at");
                     ResultSet r = s.executeQuery()) {
                    while (r.next()) {
                        Assignment assignment = decode(r.getString(1), FleetCodec::decodeAssignment);
                        if (assignment != null) {
                            out.add(assignment);
                        }
                    }
                }
                return out;
            });
        }

        @Override
        public void saveAssignment(Assignment assignment) {
            upsert(
                    "INSERT INTO ih_fleet_desired(id,body,updated_at) VALUES (?,?,?) "
                            + "ON CONFLICT (id) DO UPDATE SET body=EXCLUDED.body,"
                            + " updated_at=EXCLUDED.updated_at",
                    assignment.id(), FleetCodec.encode(assignment), assignment.updatedAt());
        }

        @Override
        public boolean removeAssignment(UUID id) {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "DELETE FROM ih_fleet_desired WHERE id=?")) {
                    s.setObject(1, id);
                    // True only when a row with that id existed and was deleted; an unknown id
                    // yields false.
                    return s.executeUpdate() > 0;
                }
            });
        }

        @Override
        public void saveReceipt(TargetReceipt receipt) {
            // The insert and the prune run in one run call, on the same connection, one after the
            // other.
            run(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "INSERT INTO ih_fleet_receipt(id,target_id,at,body) VALUES (?,?,?,?)")) {
                    s.setObject(1, receipt.id());
                    s.setObject(2, receipt.targetId());
                    s.setTimestamp(3, Timestamp.from(receipt.at()));
                    s.setString(4, FleetCodec.encode(receipt));
                    s.executeUpdate();
                }
                // Only the newest 100 receipts of a target are kept.
                try (PreparedStatement s = c.prepareStatement(
                        "DELETE FROM ih_fleet_receipt WHERE id IN ("
                                + "SELECT id FROM ih_fleet_receipt WHERE target_id=? "
                                + "ORDER BY at DESC OFFSET ?)")) {
                    s.setObject(1, receipt.targetId());
                    s.setInt(2, 100);
                    s.executeUpdate();
                }
                return null;
            });
        }

        @Override
        public List<TargetReceipt> receipts(UUID targetId, int limit) {
            return run(c -> {
                List<TargetReceipt> out = new ArrayList<>();
                try (PreparedStatement s = c.prepareStatement(
                        "SELECT body FROM ih_fleet_receipt WHERE target_id=? "
                                + "ORDER BY at DESC LIMIT ?")) {
                    s.setObject(1, targetId);
                    s.setInt(2, limit);
                    try (ResultSet r = s.executeQuery()) {
                        while (r.next()) {
                            TargetReceipt receipt = decode(r.getString(1), FleetCodec::decodeReceipt);
                            if (receipt != null) {
                                out.add(receipt);
                            }
                        }
                    }
                }
                // Returned as an unmodifiable list, unlike the other readers here, which return
                // their mutable working collections.
                return List.copyOf(out);
            });
        }

        @Override
        public List<FleetInventory.Kept> reports() {
            return run(c -> {
                List<FleetInventory.Kept> out = new ArrayList<>();
                try (PreparedStatement s = c.prepareStatement("SELECT body FROM ih_fleet_report");
                     ResultSet r = s.executeQuery()) {
                    while (r.next()) {
                        FleetInventory.Kept kept = decode(r.getString(1), FleetCodec::decodeReport);
                        if (kept != null) {
                            out.add(kept);
                        }
                    }
                }
                return out;
            });
        }

        @Override
        public void saveReport(FleetInventory.Kept kept) {
            // The column list is ordered link_id, body, received_at so it fits upsert's fixed
            // parameter order of id, body and time.
            upsert(
                    "INSERT INTO ih_fleet_report(link_id,body,received_at) VALUES (?,?,?) "
                            + "ON CONFLICT (link_id) DO UPDATE SET body=EXCLUDED.body,"
                            + " received_at=EXCLUDED.received_at",
                    kept.linkId(), FleetCodec.encode(kept), kept.receivedAt());
        }

        /**
         * Every SQL string passed here must take its parameters in the order id, body, timestamp,
         * and must resolve a repeated id with ON CONFLICT, or a second save of the same record
         * would fail on the primary key.
         */
        private void upsert(String sql, UUID id, String body, Instant at) {
            run(c -> {
                try (PreparedStatement s = c.prepareStatement(sql)) {
                    s.setObject(1, id);
                    s.setString(2, body);
                    s.setTimestamp(3, Timestamp.from(at));
                    s.executeUpdate();
                }
                return null;
            });
        }
    }

    private static Void schema(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            // Statements run in list order, so each CREATE TABLE comes before the index that
            // refers to its table.
            for (String statement : Postgres.SCHEMA) {
                s.execute(statement);
            }
        }
        return null;
    }

    /**
     * One kept row never takes the load down: an unreadable record is logged and left out.
     */
    private static <T> T decode(String body, Function<String, T> codec) {
        // Only codec failures are caught; an SQLException from reading the row is not, and still
        // ends the whole load. A null return tells the callers to skip the row.
        try {
            return codec.apply(body);
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "A kept fleet record was skipped", ex);
            return null;
        }
    }
}
