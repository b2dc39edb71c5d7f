/*
 * Keeps simulation runs either in a process-local map or in a Postgres table, and both stores keep
 * only the newest 100 runs by start time. Each run becomes one JSON text through encode and is
 * rebuilt through decode, and both stores use that same pair. The Postgres store creates its table
 * and index on first use. After that, each save is an upsert followed by a trim, and each read is
 * an ordered, limited select whose rows pass through decodeInto.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.models.SignalSimulation;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

/**
 * Where kept simulation runs live. Each run is kept as one encoded record, and
 * there are at most 100 of them, so a row per run is read back whole.
 */
public final class SimulationRecords {

    /**
     * Used only by decodeInto, to report a stored body that could not be rebuilt.
     */
    private static final System.Logger LOG = System.getLogger(SimulationRecords.class.getName());

    private SimulationRecords() {
    }

    /** Process-local; lost on restart. */
    public static Simulations.Records memory() {
        // Every method is synchronized on this one instance, so a save, with its trim, and a read
        // never see each other half done.
        return new Simulations.Records() {
            // Keyed by run id, so saving a run whose id is already present replaces it instead of
            // adding a second entry.
            private final Map<UUID, Simulations.Run> runs = new LinkedHashMap<>();

            @Override
            public synchronized void save(Simulations.Run run) {
                // Round-trip through the wire form, so memory and Postgres
                // cannot drift: the same encoder and decoder serve both.
                runs.put(run.id(), decode(encode(run)));
                // A decode failure above throws out of save before this point, and the map already
                // holds the entry for an existing id. After a put that makes 101 runs, index 100
                // in this newest-first list is the oldest run and is removed. That can be the run
                // just saved, if it started earliest.
                List<Simulations.Run> newest = sorted();
                // Keep only the newest 100 runs.
                for (int n = 100; n < newest.size(); n++) {
                    runs.remove(newest.get(n).id());
                }
            }

            @Override
            public synchronized List<Simulations.Run> recent(int limit) {
                List<Simulations.Run> newest = sorted();
                // A limit of zero gives an empty list, and a limit above the count gives every
                // run. The copy is unmodifiable and does not change when later saves alter the
                // map.
                return List.copyOf(newest.subList(0, Math.min(limit, newest.size())));
            }

            // Rebuilt on every call from a snapshot of the map values and sorted newest first by
            // startedAt. Equal start times keep the map's insertion order, because List.sort is
            // stable.
            private List<Simulations.Run> sorted() {
                List<Simulations.Run> all = new ArrayList<>(runs.values());
                all.sort(java.util.Comparator.comparing(Simulations.Run::startedAt).reversed());
                return all;
            }
        };
    }

    /** Postgres-backed. */
    public static final class Postgres implements Simulations.Records {

        /**
         * Only started_at and body are ever read back. started_at drives ordering and the trim,
         * body holds the full encoded run, and active and recorded_at are written but never
         * queried here.
         */
        static final String TABLE = "CREATE TABLE IF NOT EXISTS ih_simulation_run ("
                + "id uuid PRIMARY KEY, started_at timestamptz NOT NULL, "
                + "active boolean NOT NULL, body text NOT NULL, recorded_at timestamptz NOT NULL)";
        /**
         * Serves the ORDER BY started_at DESC used by both the trim in save and the select in
         * recent.
         */
        static final String INDEX = "CREATE INDEX IF NOT EXISTS ih_simulation_run_started "
                + "ON ih_simulation_run(started_at)";

        private final DataSource source;
        /**
         * Set only after both DDL statements return, so a failed attempt is retried on the next
         * call. Two threads that start together may both run the DDL.
         */
        private final AtomicBoolean ensured = new AtomicBoolean();

        public Postgres(DataSource source) {
            this.source = Objects.requireNonNull(source);
        }

        private <T> T run(PostgresResourceStore.Work<T> work) {
            if (!ensured.get()) {
                PostgresResourceStore.run(source, c -> {
                    try (Statement s = c.createStatement()) {
                        s.execute(TABLE);
                        s.execute(INDEX);
                    }
                    return null;
                }, false, false);
                ensured.set(true);
            }
            return PostgresResourceStore.run(source, work, false, false);
        }

        @Override
        public void save(Simulations.Run record) {
            // Encoded before any connection work, so a run that cannot be encoded fails before the
            // database is touched.
            String body = encode(record);
            run(c -> {
                // On a repeated id only active, body and recorded_at change. started_at keeps its
                // first stored value, and ordering uses that value even if the new body carries
                // another start time.
                try (PreparedStatement s = c.prepareStatement("INSERT INTO ih_simulation_run(id,started_at,active,body,recorded_at) "
                        + "VALUES (?,?,?,?,?) ON CONFLICT (id) DO UPDATE SET active=EXCLUDED.active, "
                        + "body=EXCLUDED.body, recorded_at=EXCLUDED.recorded_at")) {
                    s.setObject(1, record.id());
                    s.setTimestamp(2, Timestamp.from(record.startedAt()));
                    s.setBoolean(3, record.active());
                    s.setString(4, body);
                    s.setTimestamp(5, Timestamp.from(java.time.Instant.now()));
                    s.executeUpdate();
                }
                // Same bound as memory: keep the newest 100, drop the rest.
                try (PreparedStatement s = c.prepareStatement(
                        "DELETE FROM ih_simulation_run WHERE id IN (SELECT id FROM ih_simulation_run "
                                + "ORDER BY started_at DESC OFFSET ?)")) {
                    s.setInt(1, 100);
                    s.executeUpdate();
                }
                return null;
            });
        }

        @Override
        public List<Simulations.Run> recent(int limit) {
            // Returns at most limit runs, newest first.
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement("SELECT body FROM ih_simulation_run "
                        + "ORDER BY started_at DESC LIMIT ?")) {
                    s.setInt(1, limit);
                    List<Simulations.Run> out = new ArrayList<>();
                    try (ResultSet r = s.executeQuery()) {
                        while (r.next()) {
                            // A row whose body fails to decode is skipped, so the result can hold
                            // fewer than limit runs even when more rows exist.
                            decodeInto(r.getString(1), out);
                        }
                    }
                    return List.copyOf(out);
                }
            });
        }
    }

    /**
     * Skip one run that cannot be read, with a warning, rather than fail every
     * other run read with it.
     */
    static void decodeInto(String body, List<Simulations.Run> out) {
        // Catches RuntimeException, which covers the IllegalStateException that decode throws for
        // bad JSON. It also covers errors from parsing a UUID, instant or enum name. A single bad
        // body therefore costs one run, not the whole read.
        try {
            out.add(decode(body));
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "A kept simulation run was skipped", ex);
        }
    }

    /**
     * id, scenarioId and providerId are converted with toString directly, so they must not be
     * null. The other ids and times go through the put helpers, which write JSON null. The field
     * names here must match those read by decode.
     */
    static String encode(Simulations.Run run) {
        ObjectNode node = WireJson.object();
        node.put("id", run.id().toString());
        node.put("scenarioId", run.scenarioId().toString());
        node.put("scenario", run.scenario());
        node.put("providerId", run.providerId().toString());
        put(node, "actorId", run.actorId());
        put(node, "startedAt", run.startedAt());
        put(node, "endsAt", run.endsAt());
        put(node, "endedAt", run.endedAt());
        node.put("state", run.state().name());
        node.put("active", run.active());
        node.put("interrupted", run.interrupted());
        node.put("samples", run.samples());
        node.put("writesCaptured", run.writesCaptured());
        node.put("deviceWritesBlocked", run.deviceWritesBlocked());
        ArrayNode targets = node.putArray("targets");
        for (SignalSimulation.Target target : run.targets()) {
            targets.add(target(target));
        }
        ArrayNode writes = node.putArray("writes");
        for (Simulations.Write write : run.writes()) {
            writes.add(write(write));
        }
        ArrayNode checks = node.putArray("checks");
        for (Simulations.CheckResult result : run.checks()) {
            checks.add(check(result));
        }
        ArrayNode alarms = node.putArray("alarms");
        for (Simulations.Observed observed : run.alarms()) {
            alarms.add(alarm(observed));
        }
        return node.toString();
    }

    /**
     * connectionId may be null and is written as JSON null. decode reads it back with uuid, which
     * gives null.
     */
    private static ObjectNode target(SignalSimulation.Target target) {
        ObjectNode node = WireJson.object();
        node.put("signalId", target.signalId().toString());
        node.put("path", target.path());
        put(node, "connectionId", target.connectionId());
        node.put("address", target.address());
        return node;
    }

    /**
     * The value is wrapped by WireJson.typed, and decode unwraps it with WireJson.parseTyped, so
     * the two must stay paired.
     */
    private static ObjectNode write(Simulations.Write write) {
        ObjectNode node = WireJson.object();
        node.put("signalId", write.signalId().toString());
        node.put("path", write.path());
        node.set("value", WireJson.typed(write.value()));
        put(node, "actorId", write.actorId());
        node.put("module", write.module());
        put(node, "time", write.time());
        node.put("via", write.via());
        put(node, "connectionId", write.connectionId());
        node.put("address", write.address());
        return node;
    }

    private static ObjectNode check(Simulations.CheckResult result) {
        Simulations.Check check = result.check();
        ObjectNode node = WireJson.object();
        node.put("kind", check.kind());
        node.put("alarm", check.alarm());
        node.put("path", check.path());
        node.put("withinSeconds", check.withinSeconds());
        // The field is left out when there is no expected value. decode turns a missing field and
        // a JSON null alike back into null.
        if (check.value() != null) {
            node.set("value", check.value());
        }
        node.put("outcome", result.outcome().name());
        node.put("detail", result.detail());
        put(node, "at", result.at());
        return node;
    }

    private static ObjectNode alarm(Simulations.Observed observed) {
        ObjectNode node = WireJson.object();
        put(node, "time", observed.time());
        node.put("kind", observed.kind());
        put(node, "alarmId", observed.alarmId());
        node.put("name", observed.name());
        node.put("sourcePath", observed.sourcePath());
        node.put("priority", observed.priority());
        node.put("value", observed.value());
        node.put("simulated", observed.simulated());
        node.put("computed", observed.computed());
        return node;
    }

    /**
     * Fields that are absent read as defaults rather than failing. Missing arrays become empty
     * lists, because path returns a missing node that iterates as empty. Numbers become 0,
     * booleans false, and absent ids or times become null. For example, the body
     * {"state":"RUNNING"} decodes with empty targets, zero samples and a null id.
     */
    static Simulations.Run decode(String body) {
        JsonNode node;
        try {
            // Invalid JSON is rethrown as IllegalStateException, which decodeInto catches.
            node = WireJson.MAPPER.readTree(body);
        } catch (IOException ex) {
            throw new IllegalStateException("A kept simulation run is not valid JSON", ex);
        }
        List<SignalSimulation.Target> targets = new ArrayList<>();
        for (JsonNode item : node.path("targets")) {
            targets.add(new SignalSimulation.Target(uuid(item.path("signalId")), item.path("path").asText(),
                    uuid(item.path("connectionId")), text(item.path("address"))));
        }
        List<Simulations.Write> writes = new ArrayList<>();
        for (JsonNode item : node.path("writes")) {
            writes.add(write(item));
        }
        List<Simulations.CheckResult> checks = new ArrayList<>();
        for (JsonNode item : node.path("checks")) {
            checks.add(check(item));
        }
        List<Simulations.Observed> alarms = new ArrayList<>();
        for (JsonNode item : node.path("alarms")) {
            alarms.add(alarm(item));
        }
        // state defaults to ENDED when absent. An unknown name still throws
        // IllegalArgumentException from valueOf.
        return new Simulations.Run(uuid(node.path("id")), uuid(node.path("scenarioId")), node.path("scenario").asText(""),
                uuid(node.path("providerId")), uuid(node.path("actorId")), instant(node.path("startedAt")),
                instant(node.path("endsAt")), instant(node.path("endedAt")),
                Simulations.State.valueOf(node.path("state").asText("ENDED")), node.path("active").asBoolean(),
                node.path("interrupted").asBoolean(), targets, node.path("samples").asLong(),
                node.path("writesCaptured").asLong(), node.path("deviceWritesBlocked").asLong(),
                writes, checks, alarms);
    }

    /**
     * via defaults to TAG when the field is absent.
     */
    private static Simulations.Write write(JsonNode item) {
        return new Simulations.Write(uuid(item.path("signalId")), item.path("path").asText(),
                WireJson.parseTyped(item.path("value")), uuid(item.path("actorId")), text(item.path("module")),
                instant(item.path("time")), item.path("via").asText("TAG"),
                uuid(item.path("connectionId")), text(item.path("address")));
    }

    private static Simulations.CheckResult check(JsonNode item) {
        Simulations.Check check = new Simulations.Check(item.path("kind").asText(""), text(item.path("alarm")),
                text(item.path("path")), item.path("withinSeconds").asInt(),
                item.has("value") && !item.get("value").isNull() ? item.get("value") : null);
        // outcome defaults to FAILED when absent. An unknown name throws IllegalArgumentException
        // from valueOf.
        return new Simulations.CheckResult(check,
                Simulations.Outcome.valueOf(item.path("outcome").asText("FAILED")),
                text(item.path("detail")), instant(item.path("at")));
    }

    private static Simulations.Observed alarm(JsonNode item) {
        return new Simulations.Observed(instant(item.path("time")), item.path("kind").asText(),
                uuid(item.path("alarmId")), item.path("name").asText(""), item.path("sourcePath").asText(""),
                item.path("priority").asText(""), text(item.path("value")),
                item.path("simulated").asBoolean(), item.path("computed").asBoolean());
    }

    /**
     * A null value is stored as JSON null, not left out, and decode reads it back as null.
     */
    private static void put(ObjectNode node, String field, UUID value) {
        node.put(field, value == null ? null : value.toString());
    }

    private static void put(ObjectNode node, String field, java.time.Instant value) {
        node.put(field, value == null ? null : value.toString());
    }

    /**
     * Anything other than a JSON string gives null, including numbers, JSON null and missing
     * nodes. Text that is not a valid UUID throws IllegalArgumentException.
     */
    private static UUID uuid(JsonNode node) {
        return node.isTextual() ? UUID.fromString(node.textValue()) : null;
    }

    /**
     * Expects the ISO-8601 form that Instant.toString writes in the encoders. Any other text
     * throws, and a non-string node gives null.
     */
    private static java.time.Instant instant(JsonNode node) {
        return node.isTextual() ? java.time.Instant.parse(node.textValue()) : null;
    }

    /**
     * Returns null instead of asText's empty string when the node is missing, null or not a
     * string.
     */
    private static String text(JsonNode node) {
        return node.isTextual() ? node.textValue() : null;
    }
}
