/*
 * Stores cutover groups and their history in one of two stores, in memory or PostgreSQL, and
 * converts groups, comparison settings and history entries to and from JSON. Both stores keep a
 * group as the text produced by encode and read it back through decodeInto, so a stored body that
 * no longer parses is logged and left out of a listing rather than failing the whole read. The
 * PostgreSQL store creates its tables on the first connection it opens, runs each operation in
 * autocommit and turns any SQLException into an UNAVAILABLE Failure. History is appended and read
 * newest first, and only the database store trims it to KEEP_HISTORY entries per group.
 */
package com.rennerio.scadaops.kernel.migration.cutover;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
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
 * The cutover records: the groups (with their comparison, acceptance and counters) and the
 * history of each group. Both store flavours keep a group as the same JSON document that
 * {@link #encode(CutoverGroup)} produces.
 */
public final class CutoverRecords {

    private static final System.Logger LOG = System.getLogger(CutoverRecords.class.getName());

    /** The history retention, per group. */
    public static final int KEEP_HISTORY = 500;

    /**
     * Holds only static members and nested types, so it is never instantiated.
     */
    private CutoverRecords() {}

    /** One line of a group's history. {@code body} is written out as its evidence. */
    public record Entry(UUID id, UUID groupId, Instant at, String kind, String actor, String summary,
                        JsonNode body) {
        /**
         * id, groupId, at and kind are required, while actor and summary may be null, matching the
         * nullable history columns. A null body becomes an empty object, so insert's
         * body().toString() and the evidence field written by entry(Entry) never see null.
         */
        public Entry {
            Objects.requireNonNull(id);
            Objects.requireNonNull(groupId);
            Objects.requireNonNull(at);
            Objects.requireNonNull(kind);
            body = body == null ? WireJson.object() : body;
        }
    }

    /**
     * save replaces any group with the same id, groups returns them oldest created first, and
     * history returns newest first, in both implementations.
     */
    public interface Store {
        void save(CutoverGroup group);

        /**
         * Removes the group only: neither store deletes that group's history entries.
         */
        void delete(UUID id);

        List<CutoverGroup> groups();

        void append(Entry entry);

        /** The newest {@code limit} entries of a group, newest first. */
        List<Entry> history(UUID groupId, int limit);
    }

    /** A volatile, in-memory store. */
    public static Store memory() {
        // Every method is synchronized on this one anonymous instance, so rows and entries change
        // under a single lock.
        return new Store() {
            // Keeps the encoded JSON text rather than the group object, so reads go through the
            // same decode path as the database store and return newly built groups.
            private final Map<UUID, String> rows = new LinkedHashMap<>();
            // Kept in append order and never trimmed, unlike the database store, which prunes to
            // KEEP_HISTORY.
            private final List<Entry> entries = new ArrayList<>();

            @Override public synchronized void save(CutoverGroup group) {
                // Replacing an existing key keeps its original position in the LinkedHashMap.
                rows.put(group.id(), encode(group).toString());
            }

            @Override public synchronized void delete(UUID id) {
                rows.remove(id);
            }

            @Override public synchronized List<CutoverGroup> groups() {
                List<CutoverGroup> out = new ArrayList<>();
                for (String body : rows.values()) {
                    decodeInto(body, out);
                }
                // Map order is first-save order, so this sort is what gives the
                // oldest-created-first result that the database gets from ORDER BY created_at.
                out.sort(Comparator.comparing(CutoverGroup::createdAt));
                return out;
            }

            @Override public synchronized void append(Entry entry) {
                entries.add(entry);
            }

            @Override public synchronized List<Entry> history(UUID groupId, int limit) {
                List<Entry> out = new ArrayList<>();
                // Walks backward from the last appended entry and stops once limit entries are
                // found, so order follows append order, not the at field. With entries A1, B1, A2,
                // A3 and limit 2 for group A, the result is A3, A2; a limit of zero or less
                // returns an empty list.
                for (int n = entries.size() - 1; n >= 0 && out.size() < limit; n--) {
                    if (entries.get(n).groupId().equals(groupId)) {
                        out.add(entries.get(n));
                    }
                }
                return out;
            }
        };
    }

    /** The PostgreSQL store; its tables are created on first use. */
    public static final class Postgres implements Store {

        /**
         * name and state are copied out of the body into their own columns, but reads use only
         * body, ordered by created_at.
         */
        static final String GROUPS = "CREATE TABLE IF NOT EXISTS ih_migration_cutover_group ("
                + "id uuid PRIMARY KEY, name text NOT NULL, state text NOT NULL, body text NOT NULL, "
                + "created_at timestamptz NOT NULL, updated_at timestamptz NOT NULL)";

        static final String HISTORY = "CREATE TABLE IF NOT EXISTS ih_migration_cutover_history ("
                + "id uuid PRIMARY KEY, group_id uuid NOT NULL, at timestamptz NOT NULL, "
                + "kind text NOT NULL, actor text, summary text, body text NOT NULL)";

        /**
         * Serves both prune and history, which filter by group_id and order by at.
         */
        static final String HISTORY_INDEX = "CREATE INDEX IF NOT EXISTS ih_migration_cutover_history_group "
                + "ON ih_migration_cutover_history(group_id, at)";

        private final DataSource source;
        /**
         * Set only after all three DDL statements succeed, so a failed attempt is retried on the
         * next call. Two first calls at once may both run the DDL; IF NOT EXISTS leaves existing
         * tables and the index as they are.
         */
        private final AtomicBoolean ensured = new AtomicBoolean();

        public Postgres(DataSource source) {
            this.source = Objects.requireNonNull(source);
        }

        /**
         * Each operation opens its own connection, which try-with-resources closes whether the
         * work returns or throws.
         */
        private <T> T run(Work<T> work) {
            try (Connection c = source.getConnection()) {
                // With autocommit on, each statement commits on its own, so in append the insert
                // stays committed even if the following prune fails.
                c.setAutoCommit(true);
                ensure(c);
                return work.run(c);
            } catch (SQLException ex) {
                LOG.log(System.Logger.Level.WARNING, "Cutover records unavailable", ex);
                throw new Failure(Failure.Code.UNAVAILABLE,
                        "Cutover records unavailable (SQL state " + ex.getSQLState() + ")");
            }
        }

        private void ensure(Connection c) throws SQLException {
            if (ensured.get()) {
                return;
            }
            try (Statement s = c.createStatement()) {
                s.execute(GROUPS);
                s.execute(HISTORY);
                s.execute(HISTORY_INDEX);
            }
            ensured.set(true);
        }

        @Override public void save(CutoverGroup group) {
            // Encoding happens before a connection is opened, so an encoding error is thrown as is
            // and never reported as UNAVAILABLE.
            String body = encode(group).toString();
            run(c -> {
                // On conflict the row keeps its first created_at and replaces name, state, body
                // and updated_at, so the listing order stays fixed across saves.
                try (PreparedStatement s = c.prepareStatement(
                        "INSERT INTO ih_migration_cutover_group(id,name,state,body,created_at,updated_at) "
                                + "VALUES (?,?,?,?,?,?) ON CONFLICT (id) DO UPDATE SET name=EXCLUDED.name, "
                                + "state=EXCLUDED.state, body=EXCLUDED.body, updated_at=EXCLUDED.updated_at")) {
                    s.setObject(1, group.id());
                    s.setString(2, group.name());
                    s.setString(3, group.state().name());
                    s.setString(4, body);
                    s.setTimestamp(5, Timestamp.from(group.createdAt()));
                    s.setTimestamp(6, Timestamp.from(group.updatedAt()));
                    s.executeUpdate();
                }
                return null;
            });
        }

        @Override public void delete(UUID id) {
            run(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "DELETE FROM ih_migration_cutover_group WHERE id=?")) {
                    s.setObject(1, id);
                    s.executeUpdate();
                }
                return null;
            });
        }

        @Override public List<CutoverGroup> groups() {
            return run(c -> {
                // Ordering is done by the database, so no sort in Java is needed here, unlike the
                // memory store.
                try (PreparedStatement s = c.prepareStatement(
                        "SELECT body FROM ih_migration_cutover_group ORDER BY created_at");
                     ResultSet r = s.executeQuery()) {
                    List<CutoverGroup> out = new ArrayList<>();
                    while (r.next()) {
                        // A row whose body no longer decodes is skipped and logged; the rest of
                        // the list is still returned.
                        decodeInto(r.getString(1), out);
                    }
                    return out;
                }
            });
        }

        @Override public void append(Entry entry) {
            run(c -> {
                // The new entry is inserted before pruning so it counts toward the limit: a group
                // holding 500 entries gets a 501st, then the oldest one is deleted.
                insert(c, entry);
                prune(c, entry.groupId());
                return null;
            });
        }

        private static void insert(Connection c, Entry entry) throws SQLException {
            try (PreparedStatement s = c.prepareStatement(
                    "INSERT INTO ih_migration_cutover_history(id,group_id,at,kind,actor,summary,body) "
                            + "VALUES (?,?,?,?,?,?,?)")) {
                s.setObject(1, entry.id());
                s.setObject(2, entry.groupId());
                s.setTimestamp(3, Timestamp.from(entry.at()));
                s.setString(4, entry.kind());
                s.setString(5, entry.actor());
                s.setString(6, entry.summary());
                s.setString(7, entry.body().toString());
                s.executeUpdate();
            }
        }

        private static void prune(Connection c, UUID groupId) throws SQLException {
            try (PreparedStatement s = c.prepareStatement("DELETE FROM ih_migration_cutover_history "
                    + "WHERE id IN (SELECT id FROM ih_migration_cutover_history WHERE group_id=? "
                    + "ORDER BY at DESC OFFSET ?)")) {
                s.setObject(1, groupId);
                s.setInt(2, KEEP_HISTORY);
                s.executeUpdate();
            }
        }

        @Override public List<Entry> history(UUID groupId, int limit) {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement("SELECT id,at,kind,actor,summary,body FROM "
                        + "ih_migration_cutover_history WHERE group_id=? ORDER BY at DESC LIMIT ?")) {
                    s.setObject(1, groupId);
                    s.setInt(2, limit);
                    try (ResultSet r = s.executeQuery()) {
                        List<Entry> out = new ArrayList<>();
                        while (r.next()) {
                            // The group id is taken from the argument because the query does not
                            // select group_id.
                            out.add(entry(groupId, r));
                        }
                        return out;
                    }
                }
            });
        }

        /**
         * Column indexes follow the SELECT list: 1 id, 2 at, 3 kind, 4 actor, 5 summary, 6 body.
         */
        private static Entry entry(UUID groupId, ResultSet r) throws SQLException {
            JsonNode body;
            try {
                body = WireJson.MAPPER.readTree(r.getString(6));
            } catch (java.io.IOException ex) {
                body = WireJson.object();
            }
            return new Entry(r.getObject(1, UUID.class), groupId, r.getTimestamp(2).toInstant(),
                    r.getString(3), r.getString(4), r.getString(5), body);
        }

        /**
         * Lets the lambdas passed to run throw SQLException, which run then catches in one place.
         */
        private interface Work<T> {
            T run(Connection c) throws SQLException;
        }
    }

    /**
     * Decodes one stored body into {@code out}, or skips it with a warning when it no longer reads.
     */
    static void decodeInto(String body, List<CutoverGroup> out) {
        // Catches IOException from parsing and any RuntimeException from decode, such as a
        // malformed UUID, an unknown state name, an unparseable instant or a Failure raised while
        // parsing the comparison.
        try {
            out.add(decode(WireJson.MAPPER.readTree(body)));
        } catch (java.io.IOException | RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "A kept cutover group was skipped", ex);
        }
    }

    /** The wire and storage document of a group. */
    public static ObjectNode encode(CutoverGroup group) {
        // Optional text fields and absent comparison or acceptance are written as JSON null. The
        // accepted flag is written for readers but never read back by decode.
        ObjectNode node = WireJson.object();
        node.put("id", group.id().toString());
        node.put("name", group.name());
        node.put("description", group.description());
        ArrayNode connections = node.putArray("connections");
        for (UUID id : group.connections()) {
            connections.add(id.toString());
        }
        node.put("state", group.state().name());
        node.set("comparison", group.comparison() == null ? null : comparison(group.comparison()));
        node.put("comparisonRevision", group.comparisonRevision());
        node.set("acceptance", group.acceptance() == null ? null : acceptance(group.acceptance()));
        node.put("accepted", group.accepted());
        node.put("refusedWrites", group.refusedWrites());
        node.put("shadowAlarms", group.shadowAlarms());
        node.put("createdBy", group.createdBy());
        // Instants are written as ISO-8601 text by Instant.toString and read back with
        // Instant.parse.
        node.put("createdAt", group.createdAt().toString());
        node.put("updatedAt", group.updatedAt().toString());
        return node;
    }

    /** The wire document of a comparison configuration. */
    public static ObjectNode comparison(ComparisonConfig config) {
        // Produces the same field names that comparison(JsonNode) reads, so a stored configuration
        // comes back unchanged.
        ObjectNode node = WireJson.object();
        ArrayNode pairs = node.putArray("pairs");
        for (ComparisonConfig.Pair pair : config.pairs()) {
            ObjectNode item = pairs.addObject();
            item.put("signal", pair.signal().toString());
            item.put("path", pair.path());
            item.put("reference", pair.reference().toString());
            item.put("referencePath", pair.referencePath());
        }
        node.put("tolerance", config.tolerance());
        node.put("minWindowSeconds", config.minWindowSeconds());
        node.put("sampleSeconds", config.sampleSeconds());
        node.put("maxStaleSeconds", config.maxStaleSeconds());
        return node;
    }

    /**
     * Mirrors acceptance(JsonNode), which reads these same field names back.
     */
    private static ObjectNode acceptance(CutoverGroup.Acceptance acceptance) {
        ObjectNode node = WireJson.object();
        node.put("comparisonRevision", acceptance.comparisonRevision());
        node.put("acceptedBy", acceptance.acceptedBy());
        node.put("acceptedAt", acceptance.acceptedAt().toString());
        node.put("override", acceptance.override());
        node.put("reason", acceptance.reason());
        node.put("pairs", acceptance.pairs());
        node.put("acceptedPairs", acceptance.acceptedPairs());
        return node;
    }

    /** Parses a comparison document. */
    public static ComparisonConfig comparison(JsonNode node) {
        // Missing fields take defaults: no pairs, tolerance 0, minWindowSeconds 60, sampleSeconds
        // 5, maxStaleSeconds 300. For example, {"tolerance":0.5} gives an empty pair list,
        // tolerance 0.5, and 60, 5 and 300 seconds.
        if (node == null || !node.isObject()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "comparison must be an object");
        }
        List<ComparisonConfig.Pair> pairs = new ArrayList<>();
        for (JsonNode item : node.path("pairs")) {
            // signal and reference must be valid UUIDs, or a Failure names the field; path and
            // referencePath may come back null.
            pairs.add(new ComparisonConfig.Pair(uuid(item.path("signal"), "signal"),
                    text(item.path("path")), uuid(item.path("reference"), "reference"),
                    text(item.path("referencePath"))));
        }
        return new ComparisonConfig(pairs, node.path("tolerance").asDouble(0),
                node.path("minWindowSeconds").asInt(60), node.path("sampleSeconds").asInt(5),
                node.path("maxStaleSeconds").asInt(300));
    }

    /**
     * id, createdAt and updatedAt are required, and a missing or malformed value throws, which
     * decodeInto catches. A missing state defaults to SHADOW, a missing revision to 0 and the
     * counters to 0, while an unknown state name throws.
     */
    static CutoverGroup decode(JsonNode node) {
        List<UUID> connections = new ArrayList<>();
        for (JsonNode id : node.path("connections")) {
            // One malformed connection id makes the whole group fail to decode, so decodeInto
            // skips it.
            connections.add(UUID.fromString(id.asText()));
        }
        JsonNode comparison = node.path("comparison");
        JsonNode acceptance = node.path("acceptance");
        return new CutoverGroup(UUID.fromString(node.path("id").asText()), node.path("name").asText(""),
                text(node.path("description")), connections,
                AuthorityState.valueOf(node.path("state").asText(AuthorityState.SHADOW.name())),
                comparison.isObject() ? comparison(comparison) : null, node.path("comparisonRevision").asInt(0),
                acceptance.isObject() ? acceptance(acceptance) : null, node.path("refusedWrites").asLong(0),
                node.path("shadowAlarms").asLong(0), text(node.path("createdBy")),
                Instant.parse(node.path("createdAt").asText()), Instant.parse(node.path("updatedAt").asText()));
    }

    /**
     * comparisonRevision defaults to -1 here when absent, while a group's own revision defaults to
     * 0; acceptedAt is required and throws when missing.
     */
    private static CutoverGroup.Acceptance acceptance(JsonNode node) {
        return new CutoverGroup.Acceptance(node.path("comparisonRevision").asInt(-1),
                text(node.path("acceptedBy")), Instant.parse(node.path("acceptedAt").asText()),
                node.path("override").asBoolean(false), text(node.path("reason")),
                node.path("pairs").asInt(0), node.path("acceptedPairs").asInt(0));
    }

    /** The wire document of one history entry. */
    public static ObjectNode entry(Entry entry) {
        // The history body is exposed under the name evidence, and a null actor or summary becomes
        // JSON null.
        ObjectNode node = WireJson.object();
        node.put("id", entry.id().toString());
        node.put("groupId", entry.groupId().toString());
        node.put("at", entry.at().toString());
        node.put("kind", entry.kind());
        node.put("actor", entry.actor());
        node.put("summary", entry.summary());
        node.set("evidence", entry.body());
        return node;
    }

    private static UUID uuid(JsonNode node, String field) {
        try {
            // A missing node gives an empty string, which UUID.fromString rejects, so it is
            // reported the same way as malformed text.
            return UUID.fromString(node.asText(""));
        } catch (IllegalArgumentException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, field + " must be a UUID");
        }
    }

    private static String text(JsonNode node) {
        // JSON null, a missing node and a null argument all give null; any other node gives its
        // text, so a number comes back as its digits.
        return node == null || node.isNull() || node.isMissingNode() ? null : node.asText();
    }
}
