/*
 * Exposes cutover groups over HTTP and forwards each route to the MigrationCutover held by the
 * backend, passing the caller's invocation and, for changes, the acting username. Groups and
 * history entries are encoded by CutoverRecords, while comparison reports, in-flight items and
 * transition results are encoded here. Request bodies are read by the static wire readers.
 * register starts the cutover runtime after the routes are added, and the static stop shuts it
 * down. Both log a RuntimeException as a warning instead of throwing it, so a runtime that fails
 * to start leaves the routes registered.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.migration.cutover.ComparisonConfig;
import com.rennerio.scadaops.kernel.migration.cutover.ComparisonStats;
import com.rennerio.scadaops.kernel.migration.cutover.CutoverGroup;
import com.rennerio.scadaops.kernel.migration.cutover.CutoverRecords;
import com.rennerio.scadaops.kernel.migration.cutover.InFlight;
import com.rennerio.scadaops.kernel.migration.cutover.MigrationCutover;
import com.rennerio.scadaops.sdk.Failure;

import io.javalin.config.RoutesConfig;

import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cutover surface, under {@code /migration/cutover/}. Registering the routes also
 * starts the cutover runtime.
 */
final class MigrationCutoverRoutes {

    /**
     * One logger is shared by start and the static stop.
     */
    private static final System.Logger LOG =
            System.getLogger(MigrationCutoverRoutes.class.getName());
    /**
     * This is a relative path that register appends to the versioned prefix.
     */
    private static final String GROUPS = "/migration/cutover/groups";

    private final WebBackend backend;

    MigrationCutoverRoutes(WebBackend backend) {
        this.backend = backend;
    }

    void register(RoutesConfig r, String v1, HttpServer http) {
        String groups = v1 + GROUPS;
        r.get(groups, http.authed(this::list));
        r.post(groups, http.authed(this::create));
        r.get(groups + "/{id}", http.authed(this::detail));
        r.put(groups + "/{id}", http.authed(this::update));
        r.delete(groups + "/{id}", http.authed(this::delete));
        r.get(groups + "/{id}/comparison", http.authed(this::comparison));
        r.put(groups + "/{id}/comparison", http.authed(this::configure));
        r.post(groups + "/{id}/accept-comparison", http.authed(this::accept));
        r.get(groups + "/{id}/in-flight", http.authed(this::inFlight));
        r.post(groups + "/{id}/cutover", http.authed(this::cutover));
        r.post(groups + "/{id}/rollback", http.authed(this::rollback));
        r.post(groups + "/{id}/rehearse", http.authed(this::rehearse));
        r.get(groups + "/{id}/history", http.authed(this::history));
        // The runtime is started only after every route is added. If it fails, the failure is
        // logged and the routes stay registered.
        start();
    }

    /**
     * Only RuntimeException is caught here, so an Error still propagates out of register.
     */
    private void start() {
        try {
            backend.startMigrationCutover();
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Cutover groups not started", failure);
        }
    }

    /** Stops the cutover runtime, logging a failure instead of throwing it. */
    static void stop(WebBackend backend) {
        try {
            backend.stopMigrationCutover();
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Cutover groups not stopped", failure);
        }
    }

    private MigrationCutover cutover() {
        // The service is fetched from the backend on every request rather than kept in a field.
        return backend.migrationCutover();
    }

    // ---- Groups -------------------------------------------------------------

    private Object list(HttpServer.Request q) {
        var items = WireJson.array();
        // The group list is returned as a bare JSON array, unlike in-flight, which wraps its array
        // in an object.
        for (CutoverGroup group : cutover().list(q.invocation())) {
            items.add(CutoverRecords.encode(group));
        }
        return items;
    }

    private Object create(HttpServer.Request q) {
        JsonNode body = q.body();
        // actor(q) can be null when no account matches. connections(body) throws unless
        // "connections" is an array.
        CutoverGroup group = cutover().create(q.invocation(), actor(q),
                CommandRoutes.text(body, "name"), CommandRoutes.text(body, "description"),
                connections(body));
        // The 201 status is set only after create returns.
        q.http().status(201);
        return CutoverRecords.encode(group);
    }

    private Object detail(HttpServer.Request q) {
        return CutoverRecords.encode(cutover().get(q.invocation(), id(q)));
    }

    private Object update(HttpServer.Request q) {
        JsonNode body = q.body();
        // An update resends every field. Omitting "connections" fails the request even when the
        // connections are unchanged.
        CutoverGroup group = cutover().update(q.invocation(), actor(q), id(q),
                CommandRoutes.text(body, "name"), CommandRoutes.text(body, "description"),
                connections(body));
        return CutoverRecords.encode(group);
    }

    private Object delete(HttpServer.Request q) {
        cutover().delete(q.invocation(), actor(q), id(q));
        // A successful delete returns no body.
        return null;
    }

    // ---- Comparison ---------------------------------------------------------

    private Object configure(HttpServer.Request q) {
        // The config is parsed before the service is called, so a malformed body fails before the
        // group id is used.
        ComparisonConfig config = CutoverRecords.comparison(q.body());
        return CutoverRecords.encode(cutover()
                .configureComparison(q.invocation(), actor(q), id(q), config));
    }

    private Object comparison(HttpServer.Request q) {
        return report(cutover().comparison(q.invocation(), id(q)));
    }

    private Object accept(HttpServer.Request q) {
        // overrideReason is passed as read. Whether it is needed is decided by acceptComparison.
        String override = CommandRoutes.text(q.body(), "overrideReason");
        return CutoverRecords.encode(cutover()
                .acceptComparison(q.invocation(), actor(q), id(q), override));
    }

    private Object inFlight(HttpServer.Request q) {
        ObjectNode root = WireJson.object();
        ArrayNode items = root.putArray("items");
        // In-flight items are wrapped under "items" in an object rather than returned as a bare
        // array.
        for (InFlight.Item item : cutover().inFlight(q.invocation(), id(q))) {
            items.add(item(item));
        }
        return root;
    }

    // ---- Transitions --------------------------------------------------------

    private Object cutover(HttpServer.Request q) {
        // Cutover, rollback and rehearse share the request reader and the transition encoding, and
        // differ only in the service method they call.
        return transition(cutover().cutover(q.invocation(), actor(q), id(q), request(q.body())));
    }

    private Object rollback(HttpServer.Request q) {
        return transition(cutover().rollback(q.invocation(), actor(q), id(q), request(q.body())));
    }

    private Object rehearse(HttpServer.Request q) {
        return transition(cutover().rehearse(q.invocation(), actor(q), id(q), request(q.body())));
    }

    private Object history(HttpServer.Request q) {
        // An absent or blank limit gives 100, and "abc" fails with INVALID_CONFIGURATION. Any
        // parsed int, including 0 or -5, is passed through unchanged.
        int limit = limit(q.http().queryParam("limit"));
        var items = WireJson.array();
        for (CutoverRecords.Entry entry : cutover().history(q.invocation(), id(q), limit)) {
            items.add(CutoverRecords.entry(entry));
        }
        return items;
    }

    // ---- Encoding -----------------------------------------------------------

    private static ObjectNode transition(MigrationCutover.Transition result) {
        // The result holds the encoded group, the passed flag and the evidence node as the service
        // returned it.
        ObjectNode root = WireJson.object();
        root.set("group", CutoverRecords.encode(result.group()));
        root.put("passed", result.passed());
        root.set("evidence", result.evidence());
        return root;
    }

    /**
     * Each field maps to one field of ComparisonReport. The config is encoded through
     * CutoverRecords.comparison, the overload that takes a config rather than JSON.
     */
    static ObjectNode report(MigrationCutover.ComparisonReport result) {
        ObjectNode root = WireJson.object();
        root.put("groupId", result.groupId().toString());
        root.put("oracle", result.oracle());
        root.put("accepted", result.accepted());
        root.put("acceptedPairs", result.acceptedPairs());
        root.put("openPairs", result.openPairs());
        root.put("at", result.at().toString());
        root.set("config", CutoverRecords.comparison(result.config()));
        var pairs = root.putArray("pairs");
        for (ComparisonStats.Report pair : result.pairs()) {
            pairs.add(pair(pair));
        }
        return root;
    }

    private static ObjectNode pair(ComparisonStats.Report report) {
        ObjectNode node = WireJson.object();
        // The signal and reference ids are rendered with toString, and lastMismatchAt goes through
        // time so a missing instant stays JSON null.
        node.put("signal", report.pair().signal().toString());
        node.put("path", report.pair().path());
        node.put("reference", report.pair().reference().toString());
        node.put("referencePath", report.pair().referencePath());
        node.put("status", report.status().name());
        node.put("samples", report.samples());
        node.put("matches", report.matches());
        node.put("matchRatio", report.matchRatio());
        node.put("maxDeviation", report.maxDeviation());
        node.put("lastMismatchAt", time(report.lastMismatchAt()));
        node.put("agreeingForSeconds", report.agreeingForSeconds());
        node.put("stalenessSeconds", report.stalenessSeconds());
        node.put("lastValue", report.lastValue());
        node.put("lastReference", report.lastReference());
        node.put("accepted", report.accepted());
        return node;
    }

    private static ObjectNode item(InFlight.Item value) {
        ObjectNode node = WireJson.object();
        node.put("kind", value.kind().name());
        node.put("commandId", value.commandId().toString());
        // The signal is the only field checked for null here. kind is written by enum name and the
        // rest are copied as they are.
        node.put("signal", value.signal() == null ? null : value.signal().toString());
        node.put("path", value.path());
        node.put("state", value.state());
        node.put("at", time(value.at()));
        return node;
    }

    // ---- Wire readers -------------------------------------------------------

    static MigrationCutover.TransitionRequest request(JsonNode body) {
        // The checklist must contain only JSON strings, so one number fails the whole request. An
        // absent checklist gives an empty list.
        List<String> checklist = new ArrayList<>();
        for (JsonNode item : body.path("checklist")) {
            if (!item.isTextual()) {
                throw WireJson.invalid("checklist items must be strings");
            }
            checklist.add(item.textValue());
        }
        // A "resolutions" value that is not an object, such as an array, is ignored. Each key must
        // name an InFlight.Kind and each value an InFlight.Resolution, and both are checked by
        // CommandRoutes.enumValue under the field name "resolutions".
        Map<InFlight.Kind, InFlight.Resolution> resolutions = new EnumMap<>(InFlight.Kind.class);
        JsonNode given = body.path("resolutions");
        if (given.isObject()) {
            for (Map.Entry<String, JsonNode> entry : given.properties()) {
                resolutions.put(
                        CommandRoutes.enumValue(InFlight.Kind.class, entry.getKey(), "resolutions"),
                        CommandRoutes.enumValue(InFlight.Resolution.class,
                                entry.getValue().asText(""), "resolutions"));
            }
        }
        // An absent "confirmed" gives false. The override reason is read with the same helper the
        // group routes use.
        return new MigrationCutover.TransitionRequest(body.path("confirmed").asBoolean(false),
                checklist, resolutions, CommandRoutes.text(body, "overrideReason"));
    }

    private static List<UUID> connections(JsonNode body) {
        // "connections" is required. An absent or null value fails, and an empty array gives an
        // empty list. Each element's text is parsed by ApiRoutes.uuid, and the first bad id fails
        // the request.
        JsonNode array = body.path("connections");
        if (!array.isArray()) {
            throw WireJson.invalid("connections must be an array");
        }
        List<UUID> ids = new ArrayList<>();
        for (JsonNode id : array) {
            ids.add(ApiRoutes.uuid(id.asText(null)));
        }
        return ids;
    }

    private static int limit(String value) {
        // The blank check runs before parsing, so "  " gives the default instead of failing.
        if (value == null || value.isBlank()) {
            return 100;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "limit must be a whole number");
        }
    }

    private static String time(Instant instant) {
        // A null instant stays null, so JSON gets null rather than the text "null".
        return instant == null ? null : instant.toString();
    }

    private static UUID id(HttpServer.Request q) {
        return ApiRoutes.uuid(q.http().pathParam("id"));
    }

    private String actor(HttpServer.Request q) {
        // The acting username is looked up from the web user. When no account is found the actor
        // is null instead of the request failing.
        return backend.user(q.web().user).map(account -> account.username()).orElse(null);
    }
}
