/*
 * Persists a group's trigger state and a bounded execution history through the connection held by
 * a GroupQueue. Every read and write takes the queue's monitor, so these statements never
 * interleave with other code that locks the same queue. State lives in one group_state row per
 * group, keyed by grp, holding a shape string and a JSON payload. Executions are rows keyed by grp
 * and id, ordered by a seq column the inserts leave to the database. Values pass through encode
 * and Json.render on the way in and Json.parse and decode on the way out, and database errors
 * become UNAVAILABLE Failures.
 */
package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.sql.SqlService;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The durable half of a trigger group: its {@link GroupState} and its
 * execution history, stored in the same queue database.
 *
 * <p>The executions are bounded: only the newest 50 per group are kept.</p>
 *
 * <p>All methods synchronize on the queue, so the insert-then-bound sequence
 * runs as one step against other users of the queue.</p>
 */
final class GroupRecords {

    /**
     * Supplies both the connection and the lock object, so holding this queue's monitor covers
     * every statement below.
     */
    private final GroupQueue queue;

    GroupRecords(GroupQueue queue) {
        this.queue = queue;
    }

    /** The group's trigger state for {@code shape}; empty state when none stored
     *  under that shape (state stored under another shape is ignored). */
    GroupState load(UUID group, String shape) {
            synchronized (queue) {
        try (var s = db().prepareStatement(
                "SELECT shape, payload FROM group_state WHERE grp = ?")) {
            s.setString(1, group.toString());
            try (var rs = s.executeQuery()) {
                // At most one row exists per group because save upserts on grp. A missing row and
                // a row saved under another shape both yield a fresh GroupState, so a shape change
                // starts the trigger state over.
                if (!rs.next() || !shape.equals(rs.getString(1))) {
                    return new GroupState();
                }
                return GroupState.decode(Json.parse(rs.getString(2)));
            }
        } catch (SQLException | IllegalArgumentException | IllegalStateException e) {
            // Parse and decode failures of a stored payload are reported the same way as database
            // errors, as UNAVAILABLE with the underlying message.
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "Cannot read the group's trigger state: " + e.getMessage());
        }
            }
    }

    /**
     * Upserts the group's single row: on conflict both shape and payload are overwritten, so the
     * last saved shape decides what load accepts next.
     */
    void save(UUID group, String shape, GroupState state) {
            synchronized (queue) {
        try (var s = db().prepareStatement(
                "INSERT INTO group_state(grp, shape, payload) VALUES (?, ?, ?) "
                        + "ON CONFLICT(grp) DO UPDATE SET shape = excluded.shape, "
                        + "payload = excluded.payload")) {
            s.setString(1, group.toString());
            s.setString(2, shape);
            s.setString(3, Json.render(state.encode()));
            s.executeUpdate();
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "Cannot store the group's trigger state: " + e.getMessage());
        }
        // Executions are kept across a shape change.
            }
    }

    // ---- execution history --------------------------------------------------

    void append(UUID group, SqlService.GroupExecution execution) {
            synchronized (queue) {
        try {
            // seq is not bound here; the bounding DELETE below treats a larger seq as newer.
            try (var s = db().prepareStatement(
                    "INSERT INTO executions(grp, id, payload) VALUES (?, ?, ?)")) {
                s.setString(1, group.toString());
                s.setString(2, execution.id().toString());
                s.setString(3, Json.render(encode(execution)));
                s.executeUpdate();
            }
            // Bound the history: delete everything but the newest 50 rows.
            try (var s = db().prepareStatement(
                    "DELETE FROM executions WHERE grp = ? AND seq NOT IN (SELECT seq "
                            + "FROM executions WHERE grp = ? ORDER BY seq DESC LIMIT ?)")) {
                s.setString(1, group.toString());
                s.setString(2, group.toString());
                s.setInt(3, 50);
                s.executeUpdate();
            }
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "Cannot record the execution: " + e.getMessage());
        }
            }
    }

    /**
     * Rewrites the payload of an execution already appended, found by group and execution id. The
     * row keeps its seq, so its place in the newest-first history does not move.
     */
    void replace(UUID group, SqlService.GroupExecution execution) {
            synchronized (queue) {
        try (var s = db().prepareStatement(
                "UPDATE executions SET payload = ? WHERE grp = ? AND id = ?")) {
            s.setString(1, Json.render(encode(execution)));
            s.setString(2, group.toString());
            s.setString(3, execution.id().toString());
            s.executeUpdate();
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "Cannot update the execution: " + e.getMessage());
        }
            }
    }

    /**
     * Newest first by seq, and at most 50 entries because append trims the history after every
     * insert.
     */
    List<SqlService.GroupExecution> executions(UUID group) {
            synchronized (queue) {
        try (var s = db().prepareStatement(
                "SELECT payload FROM executions WHERE grp = ? ORDER BY seq DESC")) {
            s.setString(1, group.toString());
            List<SqlService.GroupExecution> out = new ArrayList<>();
            try (var rs = s.executeQuery()) {
                while (rs.next()) {
                    out.add(decode(Json.parse(rs.getString(1))));
                }
            }
            return out;
        } catch (SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "Cannot read the executions: " + e.getMessage());
        }
            }
    }

    // ---- (de)serialization --------------------------------------------------

    private Connection db() {
        return queue.db();
    }

    /**
     * The LinkedHashMap fixes the field order. The instant is stored in its toString form and the
     * two outcome enums by name, which decode reads back with Instant.parse and valueOf.
     */
    static Map<String, Object> encode(SqlService.GroupExecution e) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", e.id().toString());
        out.put("at", e.at().toString());
        out.put("db", e.db().name());
        out.put("device", e.device().name());
        out.put("commandIds", ids(e.commandIds()));
        out.put("pendingCommandIds", ids(e.pendingCommandIds()));
        out.put("error", e.error());
        return out;
    }

    /**
     * UUIDs are written as strings, since the JSON form has no UUID type.
     */
    private static List<Object> ids(List<UUID> ids) {
        List<Object> out = new ArrayList<>();
        for (UUID id : ids) {
            out.add(id.toString());
        }
        return out;
    }

    /**
     * Reverses encode. A missing or null error stays null. A missing id, at, db or device key
     * returns null from get, and the toString call on it throws.
     */
    static SqlService.GroupExecution decode(Object json) {
        if (json instanceof Map<?, ?> m) {
            return new SqlService.GroupExecution(
                    UUID.fromString(m.get("id").toString()),
                    Instant.parse(m.get("at").toString()),
                    SqlService.DbOutcome.valueOf(m.get("db").toString()),
                    SqlService.DeviceOutcome.valueOf(m.get("device").toString()),
                    uuids(m.get("commandIds")),
                    uuids(m.get("pendingCommandIds")),
                    m.get("error") == null ? null : m.get("error").toString());
        }
        throw new IllegalStateException("Execution is not a map");
    }

    /**
     * A key that is absent or not a list decodes to an empty list rather than null, so the
     * execution always carries lists.
     */
    private static List<UUID> uuids(Object json) {
        List<UUID> out = new ArrayList<>();
        if (json instanceof List<?> list) {
            for (Object id : list) {
                out.add(UUID.fromString(id.toString()));
            }
        }
        return out;
    }
}
