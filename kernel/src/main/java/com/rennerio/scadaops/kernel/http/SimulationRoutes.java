/*
 * Exposes simulation runs over HTTP and turns the backend's run records into JSON. register wires
 * four authenticated routes. Each handler passes the request's invocation to the backend's
 * simulations service and serializes the run it returns. summary builds the shared fields and
 * counts: list uses it for every run, and encode extends it with targets, captured writes, check
 * results and alarms for single-run responses. The static mark and markAll helpers let other
 * routes attach the run and scenario a value was simulated under to rows they have already built.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.Simulations;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.models.SignalSimulation;

import io.javalin.config.RoutesConfig;

import java.util.Map;
import java.util.UUID;

/** HTTP routes for listing, starting, inspecting and stopping simulation runs. */
final class SimulationRoutes {

    private final WebBackend backend;

    SimulationRoutes(WebBackend backend) { this.backend = backend; }

    void register(RoutesConfig r, String v1, HttpServer server) {
        // Every route is wrapped by server.authed, so each handler receives an HttpServer.Request
        // whose invocation is handed on to the simulations service.
        r.get(v1 + "/simulation/runs", server.authed(this::list));
        r.get(v1 + "/simulation/runs/{runId}", server.authed(this::detail));
        r.post(v1 + "/simulation/scenarios/{id}/start", server.authed(this::start));
        r.post(v1 + "/simulation/runs/{runId}/stop", server.authed(this::stop));
    }

    private Object list(HttpServer.Request q) {
        var simulations = backend.simulations();
        ObjectNode json = WireJson.object();
        json.put("enabled", simulations.enabled());
        ArrayNode runs = json.putArray("runs");
        // Each listed entry is only the summary; writes, check results and alarms are left to the
        // single-run responses.
        for (var run : simulations.runs(q.invocation())) {
            ObjectNode entry = summary(run);
            // Targets are only listed for active runs.
            if (run.active()) entry.set("targets", targets(run));
            runs.add(entry);
        }
        return json;
    }

    private static ArrayNode targets(Simulations.Run run) {
        ArrayNode targets = WireJson.array();
        for (var target : run.targets()) {
            ObjectNode entry = WireJson.object()
                    .put("signalId", target.signalId().toString())
                    .put("path", target.path());
            // The connection id and address are written together, and only when the target has a
            // connection, so unconnected targets carry neither key rather than nulls.
            if (target.connectionId() != null) {
                entry.put("connectionId", target.connectionId().toString());
                entry.put("address", target.address());
            }
            targets.add(entry);
        }
        return targets;
    }

    private Object detail(HttpServer.Request q) {
        return encode(backend.simulations().run(q.invocation(), runId(q)));
    }

    private Object start(HttpServer.Request q) {
        UUID scenario = ApiRoutes.uuid(q.http().pathParam("id"));
        var run = backend.simulations().start(q.invocation(), scenario);
        // The 201 is set only after start returns a run, so a start call that throws never reaches
        // it.
        q.http().status(201);
        return encode(run);
    }

    private Object stop(HttpServer.Request q) {
        return encode(backend.simulations().stop(q.invocation(), runId(q)));
    }

    private static UUID runId(HttpServer.Request q) {
        return ApiRoutes.uuid(q.http().pathParam("runId"));
    }

    private ObjectNode summary(Simulations.Run run) {
        ObjectNode json = WireJson.object();
        json.put("id", run.id().toString());
        json.put("scenarioId", run.scenarioId().toString());
        json.put("scenario", run.scenario());
        json.put("providerId", run.providerId().toString());
        // The actor's name is sent alongside the id so a UI can show who ran it.
        put(json, "actorId", run.actorId() == null ? null : run.actorId().toString());
        // backend.actorName is only called when the run has an actor; runs without one get null
        // for both actorId and actor.
        put(json, "actor", run.actorId() == null ? null : backend.actorName(run.actorId()));
        put(json, "startedAt", run.startedAt());
        put(json, "endsAt", run.endsAt());
        put(json, "endedAt", run.endedAt());
        json.put("state", run.state().name());
        json.put("active", run.active());
        json.put("interrupted", run.interrupted());
        // Holds the number of targets, so a run with three targets reports 3.
        json.put("tags", run.targets().size());
        json.put("samples", run.samples());
        json.put("writesCaptured", run.writesCaptured());
        json.put("deviceWritesBlocked", run.deviceWritesBlocked());
        // count walks the check list once per outcome. Checks with any other outcome are counted
        // in checks but in neither of these, so 5 checks with 3 passed and 1 failed leave 1 in
        // neither count.
        json.put("checksPassed", count(run, Simulations.Outcome.PASSED));
        json.put("checksFailed", count(run, Simulations.Outcome.FAILED));
        json.put("checks", run.checks().size());
        return json;
    }

    private ObjectNode encode(Simulations.Run run) {
        // Starting from summary means the detail, start and stop responses carry every list field
        // plus the full sections, and they include targets whatever the run's state.
        ObjectNode json = summary(run);
        json.set("targets", targets(run));
        json.set("writes", writes(run));
        ArrayNode checks = json.putArray("checkResults");
        for (var result : run.checks()) checks.add(check(result));
        ArrayNode alarms = json.putArray("alarms");
        for (var alarm : run.alarms()) alarms.add(alarm(alarm));
        return json;
    }

    private ArrayNode writes(Simulations.Run run) {
        ArrayNode writes = WireJson.array();
        for (var write : run.writes()) {
            ObjectNode json = WireJson.object();
            json.put("signalId", write.signalId().toString());
            json.put("path", write.path());
            json.set("value", WireJson.typed(write.value()));
            put(json, "actorId", write.actorId() == null ? null : write.actorId().toString());
            put(json, "actor", write.actorId() == null ? null : backend.actorName(write.actorId()));
            put(json, "module", write.module());
            put(json, "time", write.time());
            json.put("via", write.via());
            put(json, "connectionId", write.connectionId() == null ? null : write.connectionId().toString());
            put(json, "address", write.address());
            writes.add(json);
        }
        return writes;
    }

    private static ObjectNode check(Simulations.CheckResult result) {
        var check = result.check();
        ObjectNode json = WireJson.object();
        json.put("kind", check.kind());
        put(json, "alarm", check.alarm());
        put(json, "path", check.path());
        json.put("withinSeconds", check.withinSeconds());
        // A check with no expected value still gets the key, written as an explicit JSON null.
        if (check.value() == null) json.putNull("value"); else json.set("value", check.value());
        json.put("outcome", result.outcome().name());
        put(json, "detail", result.detail());
        put(json, "at", result.at());
        return json;
    }

    private static ObjectNode alarm(Simulations.Observed alarm) {
        ObjectNode json = WireJson.object();
        put(json, "time", alarm.time());
        json.put("kind", alarm.kind());
        put(json, "alarmId", alarm.alarmId() == null ? null : alarm.alarmId().toString());
        json.put("name", alarm.name());
        json.put("sourcePath", alarm.sourcePath());
        json.put("priority", alarm.priority());
        put(json, "value", alarm.value());
        json.put("simulated", alarm.simulated());
        json.put("computed", alarm.computed());
        return json;
    }

    private static int count(Simulations.Run run, Simulations.Outcome outcome) {
        int n = 0;
        for (var result : run.checks()) if (result.outcome() == outcome) n++;
        return n;
    }

    /**
     * Null becomes an explicit JSON null, so optional fields keep their key in every response
     * instead of disappearing.
     */
    private static void put(ObjectNode node, String field, String value) {
        if (value == null) node.putNull(field); else node.put(field, value);
    }

    /**
     * Instants go out as their ISO-8601 text from toString, or as null when absent.
     */
    private static void put(ObjectNode node, String field, java.time.Instant value) {
        put(node, field, value == null ? null : value.toString());
    }

    /** The run and scenario a value was simulated under, or {@code null} when there is no mark. */
    static ObjectNode mark(SignalSimulation.Mark mark) {
        if (mark == null) return null;
        ObjectNode json = WireJson.object();
        json.put("runId", mark.runId().toString());
        json.put("scenarioId", mark.scenarioId().toString());
        put(json, "scenario", mark.scenario());
        return json;
    }

    /**
     * Sets a {@code simulated} mark on every row whose {@code idField} names an id that the simulator
     * currently reports a mark for. The marks for all {@code ids} are fetched in a single call.
     */
    static void markAll(WebBackend backend, ArrayNode array, String idField, java.util.Collection<UUID> ids) {
        // One backend lookup covers every id, and rows whose id has no entry in the returned map
        // are left unchanged.
        Map<UUID, SignalSimulation.Mark> marks = backend.simulations().marks(ids);
        // With no marks there is nothing to set, so the rows are not scanned at all.
        if (marks.isEmpty()) return;
        for (JsonNode row : array) {
            // Rows that lack idField, or hold null in it, are skipped.
            String id = row.path(idField).asText(null);
            if (id == null) continue;
            try {
                var mark = marks.get(UUID.fromString(id));
                // The simulated field is added to the row in place, so the caller's own array
                // gains the marks.
                if (mark != null) ((ObjectNode) row).set("simulated", mark(mark));
            } catch (IllegalArgumentException ignored) {
                // Not a UUID, so there is nothing to mark.
            }
        }
    }
}
