/*
 * Serves a broad set of HTTP endpoints covering models, namespace, alarms, notifications, MQTT,
 * pipelines, scripts, SQL and expressions, all backed by one FeatureBackend. register binds each
 * path to a handler method, and route wraps that method in server.authed and builds a Req from the
 * query map, the path map and the body, so every handler gets normalized, immutable input. A
 * handler parses and checks its parameters, often builds an SDK request record inside
 * FeatureBackend.valid, calls the backend with the caller's Invocation, and maps the result into
 * Jackson ObjectNode or ArrayNode trees. It does that mapping through FeatureWire, PipelineWire,
 * ScriptWire or the local helpers. The backend is the only state the handlers share, and no
 * handler keeps anything between requests. Only the script run and SQL preview endpoints skip
 * route, because they set their own HTTP status.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.expressions.Diagnostic;
import com.rennerio.scadaops.expressions.Input;
import com.rennerio.scadaops.kernel.FeatureBackend;
import com.rennerio.scadaops.kernel.ScriptTransforms;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.alarms.AlarmAction;
import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmNotifications;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;
import com.rennerio.scadaops.sdk.alarms.AlarmState;
import com.rennerio.scadaops.sdk.alarms.JournalQuery;
import com.rennerio.scadaops.sdk.alarms.NotificationOperations;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.models.InstanceQuery;
import com.rennerio.scadaops.sdk.models.InstantiateRequest;
import com.rennerio.scadaops.sdk.models.NamespaceNode;
import com.rennerio.scadaops.sdk.models.NamespaceQuery;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;
import com.rennerio.scadaops.sdk.sql.SqlService;

import io.javalin.config.RoutesConfig;

import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Holds no per-request state, so one instance can serve every registered route at once, as long as
 * the backend itself tolerates concurrent calls.
 */
final class FeatureRoutes {
    /**
     * Every handler delegates to this backend, passing the caller's Invocation so the backend can
     * apply its own access rules.
     */
    private final FeatureBackend backend;
    /**
     * Rejects a null backend at construction, so a missing dependency fails at startup rather than
     * on the first request.
     */
    FeatureRoutes(FeatureBackend backend) { this.backend = Objects.requireNonNull(backend); }

    /**
     * Page size used when a request gives no limit; scriptRuns uses 50 instead,
     * notificationDeliveries caps its limit at 500, and most other handlers pass the value on
     * unchecked.
     */
    static final int DEFAULT_LIMIT = 100;

    /**
     * Every route method has this shape, so it can be passed as a method reference to route and
     * called with a ready-made Req.
     */
    @FunctionalInterface interface Handler { Object handle(Req request); }

    /**
     * Immutable snapshot of one request: the caller identity, the raw query and path parameters
     * and the parsed JSON body.
     */
    record Req(Invocation invocation, Map<String, List<String>> query,
               Map<String, String> path, JsonNode body) {
        /**
         * Swaps nulls for empty maps and an empty JSON object, so handlers can chain
         * body().path(...) and query lookups without null checks; Map.copyOf also makes the maps
         * unmodifiable.
         */
        Req {
            query = query == null ? Map.of() : Map.copyOf(query);
            path = path == null ? Map.of() : Map.copyOf(path);
            body = body == null ? WireJson.object() : body;
        }
        /**
         * Uses only the first value of a repeated key and treats an empty string as absent, so
         * "?limit=&limit=5" yields null and the caller's fallback applies, not 5.
         */
        String param(String name) {
            var values = query.get(name);
            if (values == null || values.isEmpty()) return null;
            var value = values.getFirst();
            return value == null || value.isEmpty() ? null : value;
        }
        /**
         * Flattens repeated keys and comma-separated values into one list, trimming each piece and
         * dropping blanks; "?state=A, B&state=,C" gives [A, B, C], and an absent key gives an
         * empty list.
         */
        List<String> params(String name) {
            var result = new ArrayList<String>();
            for (var value : query.getOrDefault(name, List.of())) {
                if (value == null) continue;
                for (var part : value.split(",")) if (!part.isBlank()) result.add(part.trim());
            }
            return result;
        }
        /**
         * Returns null when the parameter is absent or empty, and otherwise hands the text to
         * FeatureWire.uuid, whose errors propagate to the caller.
         */
        UUID uuidParam(String name) {
            var value = param(name);
            return value == null ? null : FeatureWire.uuid(value);
        }
        /**
         * Returns the fallback only when the value is absent; any text Integer.parseInt rejects,
         * such as "ten" or "1.5", becomes a validation error naming the parameter, and no range is
         * checked here.
         */
        int intParam(String name, int fallback) {
            var value = param(name);
            if (value == null) return fallback;
            try { return Integer.parseInt(value); }
            catch (NumberFormatException ex) { throw WireJson.invalid(name + " must be an integer"); }
        }
        /**
         * Three-way result: null when absent, true or false matched case-insensitively ("TRUE"
         * works), and a validation error for anything else such as "yes" or "1".
         */
        Boolean boolParam(String name) {
            var value = param(name);
            if (value == null) return null;
            if (value.equalsIgnoreCase("true")) return true;
            if (value.equalsIgnoreCase("false")) return false;
            throw WireJson.invalid(name + " must be true or false");
        }
        /**
         * Reads the {id} path segment; on routes without that segment the lookup yields null,
         * which goes to FeatureWire.uuid as it is.
         */
        UUID id() { return FeatureWire.uuid(path.get("id")); }
    }

    /**
     * Every path is prefixed with v1, and all but two routes go through route; the script run and
     * SQL preview routes are built inline because they may set a non-default status code.
     */
    void register(RoutesConfig r, String v1, HttpServer server) {
        r.get(v1 + "/models/types", route(server, this::types));
        r.get(v1 + "/models/types/{id}", route(server, this::type));
        r.post(v1 + "/models/types/{id}/impact", route(server, this::impact));
        r.get(v1 + "/models/instances", route(server, this::instances));
        r.get(v1 + "/models/instances/{id}", route(server, this::instance));
        r.post(v1 + "/models/instances/{id}/read", route(server, this::readInstance));
        r.post(v1 + "/models/instantiate", route(server, this::instantiate));
        r.post(v1 + "/models/templates/{id}/reconcile", route(server, this::reconcileTemplate));
        r.get(v1 + "/namespace/browse", route(server, this::browse));
        r.get(v1 + "/namespace/search", route(server, this::search));
        r.get(v1 + "/namespace/signals/{id}/diagnostics", route(server, this::diagnostics));
        r.get(v1 + "/alarms/status", route(server, this::alarmStatus));
        r.post(v1 + "/alarms/acknowledge", route(server, this::acknowledge));
        r.post(v1 + "/alarms/shelve", route(server, this::shelve));
        r.post(v1 + "/alarms/unshelve", route(server, this::unshelve));
        r.post(v1 + "/alarms/notes", route(server, this::note));
        r.post(v1 + "/alarms/journal/query", route(server, this::journal));
        r.get(v1 + "/alarms/notification/pipelines", route(server, this::notificationPipelines));
        r.get(v1 + "/alarms/notification/deliveries", route(server, this::notificationDeliveries));
        r.post(v1 + "/alarms/notification/test", route(server, this::testNotification));
        r.get(v1 + "/alarms/notification/deliveries/search", route(server,
                this::searchDeliveries));
        r.get(v1 + "/alarms/notification/rosters/{id}/coverage", route(server,
                this::coverage));
        r.get(v1 + "/alarms/notification/channels", route(server, this::notificationChannels));
        r.get(v1 + "/alarms/notification/inspect", route(server, this::inspectNotification));
        r.get(v1 + "/alarms/notification/channel-health", route(server, this::channelHealth));
        r.get(v1 + "/alarms/notification/queue", route(server, this::notificationQueue));
        r.post(v1 + "/alarms/notification/test-contact", route(server, this::testContact));
        r.post(v1 + "/alarms/notification/deliveries/{id}/resend", route(server,
                this::resendDelivery));
        r.post(v1 + "/alarms/notification/deliveries/{id}/close", route(server,
                this::closeDelivery));
        r.get(v1 + "/mqtt/connections", route(server, this::mqttConnections));
        r.get(v1 + "/mqtt/publishers", route(server, this::mqttPublishers));
        r.get(v1 + "/pipelines", route(server, this::pipelines));
        r.post(v1 + "/pipelines/{id}/run", route(server, this::runPipeline));
        r.get(v1 + "/pipelines/{id}/dead-letters", route(server, this::deadLetters));
        r.post(v1 + "/pipelines/{id}/dead-letters/replay", route(server, this::replayDeadLetters));
        r.post(v1 + "/pipelines/{id}/dead-letters/discard",
               route(server, this::discardDeadLetters));
        r.get(v1 + "/pipelines/catalog", route(server, this::pipelineCatalog));
        r.post(v1 + "/pipelines/validate", route(server, this::validatePipeline));
        r.post(v1 + "/pipelines/test", route(server, this::testPipeline));
        r.get(v1 + "/pipelines/{id}/invocations", route(server, this::pipelineInvocations));
        r.get(v1 + "/pipelines/callable", route(server, this::callablePipelines));
        r.post(v1 + "/pipelines/stage/try", route(server, this::tryPipelineStage));
        r.post(v1 + "/pipelines/query", route(server, this::queryPipelineNamespace));
        r.post(v1 + "/pipelines/debug", route(server, this::startPipelineDebug));
        r.get(v1 + "/pipelines/debug/{sessionId}", route(server, this::pipelineDebugSession));
        r.post(v1 + "/pipelines/debug/{sessionId}/step", route(server, this::stepPipelineDebug));
        r.post(v1 + "/pipelines/debug/{sessionId}/continue",
               route(server, this::continuePipelineDebug));
        r.put(v1 + "/pipelines/debug/{sessionId}/breakpoints",
              route(server, this::pipelineDebugBreakpoints));
        r.delete(v1 + "/pipelines/debug/{sessionId}", route(server, this::stopPipelineDebug));
        r.post(v1 + "/pipelines/test/compare", route(server, this::comparePipelines));
        r.get(v1 + "/pipelines/{id}/stages/{stageId}/state", route(server, this::pipelineStageState));
        r.post(v1 + "/pipelines/{id}/invocations/{invocationId}/replay", route(server, this::replayPipelineInvocation));
        r.post(v1 + "/pipelines/{id}/capture", route(server, this::capturePipeline));
        r.get(v1 + "/pipelines/{id}/capture", route(server, this::pipelineCapture));
        r.delete(v1 + "/pipelines/{id}/capture", route(server, this::disarmPipelineCapture));
        r.get(v1 + "/scripts", route(server, this::scripts));
        // Builds the Req by hand, the same way route does, so the handler can reach q.http() and
        // set 202 when the run is queued.
        r.post(v1 + "/scripts/{id}/run",
                server.authed(q -> {
                    var req = new Req(q.invocation(), q.http().queryParamMap(),
                            q.http().pathParamMap(), q.body());
                    // Synchronous runs return the full receipt with the default status;
                    // asynchronous runs set 202 before returning just the new run id.
                    if (!asyncRun(req)) return runScript(req);
                    q.http().status(202);
                    return runScriptAsync(req);
                }));
        r.post(v1 + "/scripts/{id}/call", route(server, this::callScript));
        r.post(v1 + "/scripts/transform", route(server, this::transformScripts));
        r.get(v1 + "/scripts/events", route(server, this::scriptEvents));
        r.get(v1 + "/scripts/runs", route(server, this::scriptRuns));
        r.get(v1 + "/scripts/runs/{runId}", route(server, this::scriptRun));
        r.post(v1 + "/scripts/check", route(server, this::checkScript));
        r.post(v1 + "/scripts/preview", route(server, this::previewScript));
        r.get(v1 + "/sql/datasources", route(server, this::sqlDatasources));
        r.post(v1 + "/sql/datasources/{id}/test", route(server, this::testDatasource));
        r.get(v1 + "/sql/queries", route(server, this::sqlQueries));
        r.get(v1 + "/sql/migrations", route(server, this::sqlMigrations));
        r.post(v1 + "/sql/queries/{id}/run", route(server, this::runQuery));
        r.post(v1 + "/sql/queries/{id}/check", route(server, this::checkQuery));
        r.post(v1 + "/sql/transactions", route(server, this::runTransaction));
        r.get(v1 + "/sql/transaction-groups", route(server, this::sqlTransactionGroups));
        r.get(v1 + "/sql/transaction-groups/{id}/executions",
                route(server, this::sqlTransactionGroupExecutions));
        // Wrapped with authed directly so sqlPreviewHttp can turn certain backend failures into a
        // 400 response body instead of letting them propagate.
        r.post(v1 + "/sql/preview", server.authed(this::sqlPreviewHttp));
        r.get(v1 + "/sql/reports", route(server, this::sqlReports));
        r.post(v1 + "/sql/reports/{id}/run", route(server, this::runReport));
        r.get(v1 + "/expressions/functions", route(server, this::functions));
        r.post(v1 + "/expressions/validate", route(server, this::validate));
        r.post(v1 + "/expressions/evaluate", route(server, this::evaluate));
    }

    /**
     * Adapts a Handler to Javalin: authentication stays inside server.authed, and this wrapper
     * only builds the Req from the authenticated request before calling the method.
     */
    private static io.javalin.http.Handler route(HttpServer server, Handler handler) {
        return server.authed(q -> handler.handle(new Req(q.invocation(),
                q.http().queryParamMap(), q.http().pathParamMap(), q.body())));
    }

    /**
     * Lists type summaries, optionally narrowed to one provider; with no provider parameter the
     * backend receives null.
     */
    Object types(Req q) {
        var array = WireJson.array();
        backend.types(q.invocation(), q.uuidParam("provider"))
                .forEach(t -> array.add(FeatureWire.typeSummary(t)));
        return array;
    }
    /**
     * Resolves one type by the {id} path segment.
     */
    Object type(Req q) { return FeatureWire.resolvedType(backend.type(q.invocation(), q.id())); }
    /**
     * Expects the payload wrapped as {"body": {...}}; the inner object is serialized back to a
     * JSON string before the backend computes the impact for type {id}.
     */
    Object impact(Req q) {
        // path() returns a missing node rather than null, so a body with no "body" field lands on
        // the isObject check below.
        var body = q.body().path("body");
        if (!body.isObject()) throw WireJson.invalid("body must be a TypeBody object");
        return FeatureWire.impact(backend.impact(q.invocation(), q.id(), WireJson.write(body)));
    }
    /**
     * The subtypes flag is on unless the caller sends subtypes=false, so an absent parameter and
     * subtypes=true behave the same.
     */
    Object instances(Req q) {
        var subtypes = q.boolParam("subtypes");
        var limit = q.intParam("limit", DEFAULT_LIMIT);
        // The query record is built inside FeatureBackend.valid, so any check in its constructor
        // runs under that helper's handling instead of escaping as a raw exception.
        var query = FeatureBackend.valid(() -> new InstanceQuery(
                q.uuidParam("provider"), q.uuidParam("type"),
                subtypes == null || subtypes, q.param("path"), q.param("cursor"), limit));
        return FeatureWire.instancePage(backend.instances(q.invocation(), query));
    }
    Object instance(Req q) { return FeatureWire.resolvedInstance(backend.instance(q.invocation(), q.id())); }
    Object readInstance(Req q) { return FeatureWire.instanceValues(backend.instanceValues(q.invocation(), q.id())); }
    /**
     * Builds a bulk-instantiation request from the body; rows is optional, and when present each
     * row must be an object that FeatureWire.stringMap can turn into a string map.
     */
    Object instantiate(Req q) {
        var body = q.body();
        if (!body.isObject()) throw WireJson.invalid("InstantiateRequest required");
        List<Map<String, String>> rows = null;
        var rowList = body.path("rows");
        // Missing rows and explicit null rows both leave rows as null, which differs from an empty
        // array, where an empty list is sent.
        if (!rowList.isMissingNode() && !rowList.isNull()) {
            if (!rowList.isArray()) throw WireJson.invalid("rows must be an array");
            rows = new ArrayList<>();
            for (var row : rowList) rows.add(FeatureWire.stringMap(row, "rows"));
        }
        // count must be a numeric value convertible to int; without this check intValue() below
        // would quietly return 0 for a missing or text node.
        if (!body.path("count").canConvertToInt()) throw WireJson.invalid("count is required");
        // The lambda below needs an effectively final variable, and rows is reassigned above.
        var rowsFinal = rows;
        // Defaults for optional fields: start 0, enabled true and parameters as whatever stringMap
        // returns for a missing node; typeId and providerId are always passed to FeatureWire.uuid
        // even when absent.
        var request = FeatureBackend.valid(() -> new InstantiateRequest(
                FeatureWire.uuid(body.path("typeId").asText(null)),
                FeatureWire.uuid(body.path("providerId").asText(null)),
                FeatureWire.optionalUuid(body, "folderId"),
                body.path("namePattern").asText(null), body.path("start").asInt(0),
                body.path("count").intValue(), FeatureWire.stringMap(body.path("parameters"), "parameters"),
                rowsFinal, body.path("enabled").asBoolean(true)));
        // dryRun defaults to false, so instances are created unless the caller explicitly asks for
        // a dry run.
        var dryRun = body.path("dryRun").asBoolean(false);
        return FeatureWire.instantiation(backend.instantiate(q.invocation(), request, dryRun));
    }
    /**
     * Reconciles template {id}; dryRun is read from the body and defaults to false, and Req never
     * holds a null body, so only the flag decides.
     */
    Object reconcileTemplate(Req q) {
        var body = q.body();
        var dryRun = body != null && body.path("dryRun").asBoolean(false);
        return FeatureWire.reconciliation(backend.reconcile(q.invocation(), q.id(), dryRun));
    }

    /**
     * Browses one namespace level, then filters the page with backend.readable before anything
     * else, so metadata and write limits are looked up only for nodes the caller may see.
     */
    Object browse(Req q) {
        var found = backend.browse(q.invocation(), q.uuidParam("provider"),
                q.param("path"), q.param("cursor"), q.intParam("limit", DEFAULT_LIMIT));
        var page = backend.readable(q.invocation(), found);
        // The provider parameter is parsed again here; remoteWritable uses it to decide whether
        // signal nodes get a provider-wide writable flag.
        return remoteWritable(q, q.uuidParam("provider"),
                FeatureWire.namespacePage(page,
                        backend.namespaceMetadata(q.invocation(), page),
                        backend.namespaceWriteLimits(q.invocation(), page)));
    }

    /**
     * Always attaches simulation marks first; for a remote provider it then sets "writable" on
     * every SIGNAL node to the single value backend.remoteWritable returns, overwriting whatever
     * namespacePage wrote.
     */
    private ObjectNode remoteWritable(Req q, UUID provider, ObjectNode page) {
        markSimulated(page);
        // Local providers and requests without a provider keep the per-node writable data computed
        // by namespacePage.
        if (provider == null || !backend.isRemoteProvider(provider)) return page;
        boolean writable = backend.remoteWritable(q.invocation(), provider);
        for (var node : page.withArray("nodes"))
            if ("SIGNAL".equals(node.path("kind").asText())) ((ObjectNode) node).put("writable", writable);
        return page;
    }

    /**
     * Searches the namespace; each kind value may be a comma list, and an empty kind set goes to
     * the query as an empty EnumSet.
     */
    Object search(Req q) {
        var kinds = EnumSet.noneOf(NamespaceNode.Kind.class);
        // An unknown kind name fails through FeatureWire.enumValue with the field name "kind"
        // before any search runs.
        for (var kind : q.params("kind"))
            kinds.add(FeatureWire.enumValue(NamespaceNode.Kind.class, kind, "kind"));
        var limit = q.intParam("limit", DEFAULT_LIMIT);
        var query = FeatureBackend.valid(() -> new NamespaceQuery(
                q.uuidParam("provider"), q.param("q"), q.param("path"), kinds,
                q.uuidParam("type"), q.param("cursor"), limit));
        // Search results pass through the same readable filter as browse, so both endpoints expose
        // the same set of nodes to a caller.
        var page = backend.readable(q.invocation(), backend.search(q.invocation(), query));
        // Unlike browse, this uses the provider stored on the validated query record, so whatever
        // the record holds decides the remote-writable step.
        return remoteWritable(q, query.providerId(),
                FeatureWire.namespacePage(page,
                        backend.namespaceMetadata(q.invocation(), page),
                        backend.namespaceWriteLimits(q.invocation(), page)));
    }

    /**
     * Diagnostics for one signal, plus a "simulated" field that is always present: the mark's JSON
     * when one exists, or explicit null.
     */
    Object diagnostics(Req q) {
        var diagnostics = backend.diagnostics(q.invocation(), q.id());
        var node = FeatureWire.diagnostics(diagnostics);
        // simulationMarks works in batches, so a one-element list is passed and the single entry
        // is read back by signal id.
        var mark = backend.simulationMarks(java.util.List.of(diagnostics.signalId()))
                .get(diagnostics.signalId());
        if (mark == null) node.putNull("simulated");
        else node.set("simulated", SimulationRoutes.mark(mark));
        return node;
    }

    /**
     * Two passes over the page nodes: first collect every SIGNAL id so the backend is asked once
     * for all marks, then attach each mark to its node.
     */
    private void markSimulated(ObjectNode page) {
        var ids = new ArrayList<UUID>();
        // UUID.fromString throws on a malformed id, so every SIGNAL node in the page must carry a
        // valid UUID string.
        for (var node : page.withArray("nodes"))
            if ("SIGNAL".equals(node.path("kind").asText()))
                ids.add(UUID.fromString(node.path("id").asText()));
        var marks = backend.simulationMarks(ids);
        // With no marks at all the nodes are left untouched, so unmarked signals have no
        // "simulated" key here, whereas diagnostics writes an explicit null.
        if (marks.isEmpty()) return;
        for (var node : page.withArray("nodes")) {
            if (!"SIGNAL".equals(node.path("kind").asText())) continue;
            var mark = marks.get(UUID.fromString(node.path("id").asText()));
            if (mark != null) ((ObjectNode) node).set("simulated",
                    SimulationRoutes.mark(mark));
        }
    }

    /**
     * Alarm status page filtered by states, minimum priority, provider, path, text and shelved;
     * this filter is built before the branch, so it is the same for the federated and local paths.
     */
    Object alarmStatus(Req q) {
        var states = EnumSet.noneOf(AlarmState.class);
        for (var state : q.params("state")) states.add(FeatureWire.enumValue(AlarmState.class, state, "state"));
        var priority = q.param("minPriority");
        // shelved is passed as true only when the caller sends shelved=true; absent and false both
        // become false.
        var shelved = q.boolParam("shelved");
        var filter = FeatureBackend.valid(() -> new AlarmFilter(states,
                priority == null ? null : FeatureWire.enumValue(AlarmPriority.class, priority, "minPriority"),
                q.uuidParam("provider"), q.param("path"), q.param("q"),
                shelved != null && shelved));
        // Without federation the plain page is returned; with it, the backend returns a view that
        // also carries per-alarm gateway names and completeness data.
        if (!backend.federatedAlarms()) {
            return FeatureWire.statusPage(backend.alarmStatus(q.invocation(), filter,
                    q.param("cursor"), q.intParam("limit", DEFAULT_LIMIT)));
        }
        var view = backend.alarmView(q.invocation(), filter,
                q.param("cursor"), q.intParam("limit", DEFAULT_LIMIT));
        var node = FeatureWire.statusPage(view.page());
        // Adds a "gateway" field to each item whose alarmId the federated view maps to a gateway
        // name.
        gateways(node.path("items"), "alarmId", view.gateways());
        // complete and unavailable tell the client whether some gateways did not answer, so the
        // page may be partial.
        federated(node, view.complete(), view.unavailable());
        return node;
    }

    /**
     * Matches each item's id field against the gateway map; items with no entry are left without a
     * "gateway" field.
     */
    private static void gateways(com.fasterxml.jackson.databind.JsonNode items, String idField,
                                 Map<UUID, String> gateways) {
        for (var item : items) {
            var gateway = gateways.get(FeatureWire.uuid(item.path(idField).asText(null)));
            if (gateway != null) ((ObjectNode) item).put("gateway", gateway);
        }
    }

    /**
     * Writes the federation completeness flag and the list of unavailable sources onto a page
     * node.
     */
    private static void federated(ObjectNode node, boolean complete, List<String> unavailable) {
        node.put("complete", complete);
        node.set("unavailable", FeatureWire.strings(unavailable));
    }

    /**
     * Optional free-text note shared by the acknowledge, shelve, unshelve and note endpoints.
     */
    private static String note(JsonNode body) { return FeatureWire.optionalText(body, "note"); }
    /**
     * Requires "alarmIds" to be an array; each entry is read as text and parsed by
     * FeatureWire.uuid, and duplicates are kept as sent.
     */
    private static List<UUID> alarmIds(JsonNode body) {
        var list = body.path("alarmIds");
        if (!list.isArray()) throw WireJson.invalid("alarmIds must be an array");
        var ids = new ArrayList<UUID>();
        for (var id : list) ids.add(FeatureWire.uuid(id.asText(null)));
        return ids;
    }
    /**
     * Each item names an alarm and one occurrence to acknowledge; a single note applies to the
     * whole batch, and a non-array "items" is rejected before the backend is called.
     */
    Object acknowledge(Req q) {
        var list = q.body().path("items");
        if (!list.isArray()) throw WireJson.invalid("items must be an array");
        var items = new ArrayList<AlarmAction.Ack>();
        for (var item : list) items.add(new AlarmAction.Ack(FeatureWire.uuid(item.path("alarmId").asText(null)),
                FeatureWire.uuid(item.path("occurrenceId").asText(null))));
        return FeatureWire.actionResponse(backend.acknowledge(q.invocation(), items, note(q.body())));
    }
    /**
     * Shelves the listed alarms; duration and until are both optional and parsed only when
     * present, so the backend receives nulls and decides how to combine or default them.
     */
    Object shelve(Req q) {
        var body = q.body();
        var duration = FeatureWire.optionalText(body, "duration");
        var until = FeatureWire.optionalText(body, "until");
        return FeatureWire.actionResponse(backend.shelve(q.invocation(), alarmIds(body),
                duration == null ? null : FeatureWire.duration(duration, "duration"),
                until == null ? null : FeatureWire.instant(until, "until"), note(body)));
    }
    /**
     * Unshelves the listed alarms with an optional note and returns the same response shape as
     * shelve.
     */
    Object unshelve(Req q) { return FeatureWire.actionResponse(backend.unshelve(q.invocation(), alarmIds(q.body()), note(q.body()))); }
    /**
     * Adds a note to one alarm occurrence and, unlike the batch actions, returns a single action
     * result through actionResult.
     */
    Object note(Req q) {
        var body = q.body();
        return FeatureWire.actionResult(backend.addNote(q.invocation(),
                FeatureWire.uuid(body.path("alarmId").asText(null)),
                FeatureWire.uuid(body.path("occurrenceId").asText(null)), note(body)));
    }
    /**
     * Runs a journal query; with federation enabled the events get gateway names and completeness
     * fields the same way alarmStatus items do.
     */
    Object journal(Req q) {
        var query = journalQuery(q.body());
        if (!backend.federatedAlarms()) return FeatureWire.journalPage(backend.journal(q.invocation(), query));
        var view = backend.journalView(q.invocation(), query);
        var node = FeatureWire.journalPage(view.page());
        gateways(node.path("events"), "alarmId", view.gateways());
        federated(node, view.complete(), view.unavailable());
        return node;
    }

    /**
     * Static and package-visible so other code can build the same query from a JSON body; it
     * parses kinds, alarm ids, time bounds, a nested filter, a limit, a cursor and a sort order.
     */
    static JournalQuery journalQuery(JsonNode body) {
        var kinds = EnumSet.noneOf(AlarmEvent.Kind.class);
        for (var kind : body.path("kinds")) kinds.add(FeatureWire.enumValue(AlarmEvent.Kind.class, kind.asText(), "kind"));
        // A LinkedHashSet drops repeated alarm ids and keeps first-seen order.
        var ids = new LinkedHashSet<UUID>();
        for (var id : body.path("alarmIds")) ids.add(FeatureWire.uuid(id.asText(null)));
        var from = FeatureWire.instant(body.path("from").asText(null), "from");
        var to = FeatureWire.instant(body.path("to").asText(null), "to");
        var filter = FeatureWire.alarmFilter(body.path("filter"));
        // limit falls back to DEFAULT_LIMIT when it is missing or not an int-convertible number;
        // no range is checked here.
        int limit = body.path("limit").canConvertToInt() ? body.path("limit").intValue() : DEFAULT_LIMIT;
        // "after" wins when both are given; "cursor" is used only when "after" is absent or null,
        // so {"cursor":"c1"} gives c1 and {"after":"a1","cursor":"c1"} gives a1. ascending
        // defaults to false.
        return FeatureBackend.valid(() -> new JournalQuery(from, to, filter,
                kinds, ids,
                !body.hasNonNull("after") && body.hasNonNull("cursor")
                        ? FeatureWire.optionalText(body, "cursor") : FeatureWire.optionalText(body, "after"),
                limit, body.path("ascending").asBoolean(false)));
    }

    /**
     * One object per notification pipeline with its id, name, state, optional message and metrics.
     */
    Object notificationPipelines(Req q) {
        var array = WireJson.array();
        for (var p : backend.notificationPipelines(q.invocation())) {
            var node = array.addObject().put("resourceId", p.resourceId().toString())
                    .put("name", p.name()).put("state", p.state());
            FeatureWire.put(node, "message", p.message());
            node.set("metrics", WireJson.metrics(p.metrics()));
        }
        return array;
    }

    /**
     * Unlike most list endpoints, the limit is range-checked here: 0 or 501 is rejected, and
     * absence gives 100.
     */
    Object notificationDeliveries(Req q) {
        int limit = q.intParam("limit", DEFAULT_LIMIT);
        if (limit < 1 || limit > 500) throw WireJson.invalid("limit must be 1 to 500");
        var array = WireJson.array();
        for (var d : backend.notificationDeliveries(q.invocation(), limit)) array.add(delivery(d));
        return array;
    }

    /**
     * Searches delivery history by time window, channel, outcome, reference and pipeline, and
     * attaches a review to deliveries whose outcome is UNKNOWN.
     */
    Object searchDeliveries(Req q) {
        var limit = q.intParam("limit", DEFAULT_LIMIT);
        var from = instantParam(q, "from");
        var to = instantParam(q, "to");
        // Equal from and to values are allowed; only a window whose start comes after its end is
        // rejected.
        if (from != null && to != null && from.isAfter(to)) {
            throw WireJson.invalid("from must not be after to");
        }
        var query = FeatureBackend.valid(() -> new com.rennerio.scadaops.sdk.alarms.AlarmNotifications.DeliveryQuery(
                from, to, q.param("channel"), q.param("outcome"),
                q.param("reference"), q.uuidParam("pipelineId"),
                q.param("cursor"), limit));
        var page = backend.searchDeliveries(q.invocation(), query);
        // Reviews are fetched in one batch for just the UNKNOWN deliveries, then matched back by
        // delivery id.
        var reviews = backend.deliveryReviews(q.invocation(), unknownIds(page.items()));
        var node = WireJson.object();
        var items = node.putArray("items");
        for (var d : page.items()) {
            var item = delivery(d);
            // Deliveries without an id cannot have a review, so the lookup is skipped for them.
            var review = d.id() == null ? null : reviews.get(d.id());
            if (review != null) item.set("review", review(review));
            items.add(item);
        }
        // nextCursor is written through FeatureWire.put, which receives the value even when it is
        // null.
        FeatureWire.put(node, "nextCursor", page.nextCursor());
        return node;
    }

    /**
     * Collects ids only for deliveries that have an id and whose outcome is exactly "UNKNOWN", so
     * the review lookup stays limited to those.
     */
    private static List<UUID> unknownIds(List<com.rennerio.scadaops.sdk.alarms
            .AlarmNotifications.Delivery> deliveries) {
        var ids = new ArrayList<UUID>();
        for (var d : deliveries) {
            if (d.id() != null && d.outcome().equals("UNKNOWN")) ids.add(d.id());
        }
        return ids;
    }

    /**
     * Explains how an alarm occurrence moved through notification; either id is enough, and the
     * backend gets both with null for the one left out.
     */
    Object inspectNotification(Req q) {
        var occurrence = q.uuidParam("occurrenceId");
        var delivery = q.uuidParam("deliveryId");
        if (occurrence == null && delivery == null)
            throw WireJson.invalid("occurrenceId or deliveryId is required");
        // The returned inspection is copied field by field into JSON: a verdict enum name, a
        // summary, reasons, the pipeline path steps, the people involved, roster coverage and
        // deliveries.
        var i = backend.inspectNotification(q.invocation(), occurrence, delivery);
        var node = WireJson.object();
        node.put("occurrenceId", i.occurrenceId().toString());
        FeatureWire.put(node, "alarmId", i.alarmId());
        FeatureWire.put(node, "alarm", i.alarm());
        FeatureWire.put(node, "sourcePath", i.sourcePath());
        FeatureWire.put(node, "state", i.state());
        FeatureWire.put(node, "activeTime", i.activeTime());
        node.put("verdict", i.verdict().name());
        node.put("summary", i.summary());
        var reasons = node.putArray("reasons");
        i.reasons().forEach(reasons::add);
        var path = node.putArray("path");
        for (var step : i.path()) path.add(step(step));
        var people = node.putArray("people");
        for (var person : i.people()) people.add(person(person));
        var coverage = node.putArray("coverage");
        for (var roster : i.coverage()) coverage.add(rosterCoverage(roster));
        var deliveries = node.putArray("deliveries");
        for (var d : i.deliveries()) deliveries.add(delivery(d));
        return node;
    }

    /**
     * Serializes one pipeline step of an inspection; optional fields go through FeatureWire.put,
     * while stage and kind are written directly.
     */
    private static ObjectNode step(com.rennerio.scadaops.sdk.alarms.NotificationOperations.Step s) {
        var node = WireJson.object();
        FeatureWire.put(node, "pipelineId", s.pipelineId());
        FeatureWire.put(node, "pipeline", s.pipeline());
        node.put("stage", s.stage());
        FeatureWire.put(node, "block", s.block());
        node.put("kind", s.kind());
        FeatureWire.put(node, "at", s.at());
        FeatureWire.put(node, "outcome", s.outcome());
        FeatureWire.put(node, "detail", s.detail());
        return node;
    }

    /**
     * Serializes one person reached or considered during notification, including roster, on-call
     * status and outcome.
     */
    private static ObjectNode person(com.rennerio.scadaops.sdk.alarms.NotificationOperations.Person p) {
        var node = WireJson.object();
        FeatureWire.put(node, "rosterId", p.rosterId());
        FeatureWire.put(node, "roster", p.roster());
        node.put("name", p.name());
        node.put("onCall", p.onCall());
        FeatureWire.put(node, "channel", p.channel());
        FeatureWire.put(node, "outcome", p.outcome());
        FeatureWire.put(node, "reason", p.reason());
        return node;
    }

    /**
     * Serializes a roster and its coverage segments in the same segment shape that the coverage
     * endpoint returns.
     */
    private static ObjectNode rosterCoverage(NotificationOperations.RosterCoverage roster) {
        var node = WireJson.object();
        node.put("rosterId", roster.rosterId().toString());
        FeatureWire.put(node, "roster", roster.roster());
        var segments = node.putArray("segments");
        for (AlarmNotifications.CoverageSegment segment : roster.segments()) {
            var item = segments.addObject()
                    .put("from", segment.from().toString())
                    .put("to", segment.to().toString());
            var contacts = item.putArray("contacts");
            segment.contacts().forEach(contacts::add);
            FeatureWire.put(item, "why", segment.why());
        }
        return node;
    }

    /**
     * Per-profile channel health with last success and failure, hourly and daily counts, latency
     * and pending work; averageLatencyMillis is always present, as explicit null when the backend
     * has no value.
     */
    Object channelHealth(Req q) {
        var array = WireJson.array();
        for (var health : backend.channelHealth(q.invocation())) {
            var node = array.addObject()
                    .put("profileId", health.profileId().toString());
            FeatureWire.put(node, "profile", health.profile());
            FeatureWire.put(node, "channel", health.channel());
            node.put("state", health.state());
            FeatureWire.put(node, "lastSuccess", health.lastSuccess());
            FeatureWire.put(node, "lastFailure", health.lastFailure());
            FeatureWire.put(node, "lastFailureReason", health.lastFailureReason());
            node.set("lastHour", counts(health.lastHour()));
            node.set("lastDay", counts(health.lastDay()));
            if (health.averageLatencyMillis() == null) node.putNull("averageLatencyMillis");
            else node.put("averageLatencyMillis", health.averageLatencyMillis());
            node.put("receiptsPending", health.receiptsPending());
            node.put("failingSends", health.failingSends());
        }
        return array;
    }

    /**
     * Copying into a TreeMap sorts the keys, so the JSON order is stable: {"sent":3,"failed":1} is
     * written as failed then sent.
     */
    private static ObjectNode counts(java.util.Map<String, Long> counts) {
        var node = WireJson.object();
        new java.util.TreeMap<>(counts).forEach(node::put);
        return node;
    }

    /**
     * Copies the notification queue's counters and limit as flat numeric fields.
     */
    Object notificationQueue(Req q) {
        var queue = backend.notificationQueue(q.invocation());
        var node = WireJson.object();
        node.put("tokens", queue.tokens());
        node.put("entries", queue.entries());
        node.put("attempts", queue.attempts());
        node.put("tracked", queue.tracked());
        node.put("waiting", queue.waiting());
        node.put("limit", queue.limit());
        return node;
    }

    /**
     * Sends a test to one roster contact; contact must be non-blank text, while profileId and
     * rosterId go through FeatureWire.uuid and address is optional.
     */
    Object testContact(Req q) {
        var body = q.body();
        var profile = FeatureWire.uuid(body.path("profileId").asText(null));
        var roster = FeatureWire.uuid(body.path("rosterId").asText(null));
        var contact = body.path("contact").asText(null);
        if (contact == null || contact.isBlank()) {
            throw WireJson.invalid("contact is required");
        }
        return delivery(backend.testContact(q.invocation(), profile, roster, contact,
                body.path("address").asText(null)));
    }

    /**
     * Resends delivery {id} and returns the resulting delivery in the same shape as the other
     * delivery endpoints.
     */
    Object resendDelivery(Req q) {
        return delivery(backend.resendDelivery(q.invocation(), q.id()));
    }

    /**
     * Closing a delivery requires a non-blank note; the response is the resulting review record.
     */
    Object closeDelivery(Req q) {
        var note = q.body().path("note").asText(null);
        if (note == null || note.isBlank()) throw WireJson.invalid("note is required");
        return review(backend.closeDelivery(q.invocation(), q.id(), note));
    }

    /**
     * Serializes a delivery review; deliveryId, action and at are written directly, and the rest
     * may be absent.
     */
    private static ObjectNode review(com.rennerio.scadaops.sdk.alarms.NotificationOperations.Review r) {
        var node = WireJson.object();
        node.put("deliveryId", r.deliveryId().toString());
        node.put("action", r.action());
        FeatureWire.put(node, "by", r.by());
        node.put("at", r.at().toString());
        FeatureWire.put(node, "note", r.note());
        FeatureWire.put(node, "resendId", r.resendId());
        return node;
    }

    /**
     * Describes every registered notification channel kind, including its addressing mode,
     * attempts, acknowledgement support, callbacks and settings schema.
     */
    Object notificationChannels(Req q) {
        var array = WireJson.array();
        for (var kind : backend.notificationChannels(q.invocation())) {
            // builtIn is derived only from the kind string's prefix, so any kind starting with
            // that namespace counts as built in.
            var node = array.addObject()
                    .put("kind", kind.kind())
                    .put("label", kind.label())
                    .put("description", kind.description())
                    .put("addressing", kind.addressing().name())
                    .put("attempts", kind.attempts())
                    .put("acknowledges", kind.acknowledges())
                    .put("builtIn", kind.kind().startsWith("com.rennerio."
                            + "scadaops/"));
            var callbacks = node.putArray("callbacks");
            // Callbacks are sorted so their order in the output does not depend on the backend's
            // collection order.
            kind.callbacks().stream().sorted().forEach(callbacks::add);
            // The schema is embedded as parsed JSON when it parses; otherwise the catch stores the
            // raw text, so one bad schema does not fail the whole listing.
            try {
                node.set("settingsSchema", WireJson.MAPPER.readTree(kind.settingsSchema()));
            } catch (java.io.IOException invalid) {
                node.put("settingsSchema", kind.settingsSchema());
            }
        }
        return array;
    }

    /**
     * Window length used when the coverage request gives no end time.
     */
    static final java.time.Duration COVERAGE_DEFAULT =
            java.time.Duration.ofDays(14);

    /**
     * Coverage for roster {id}: from defaults to the backend clock's now, to defaults to from plus
     * 14 days, so a bare request covers the next two weeks.
     */
    Object coverage(Req q) {
        var roster = q.id();
        var from = instantParam(q, "from");
        if (from == null) from = backend.clock().instant();
        var to = instantParam(q, "to");
        if (to == null) to = from.plus(COVERAGE_DEFAULT);
        // from must be strictly before to, so a zero-length window is rejected along with a
        // reversed one.
        if (!from.isBefore(to)) throw WireJson.invalid("from must be before to");
        // The window length is compared with AlarmNotifications.MAX_COVERAGE, and anything longer
        // is refused before the backend is called.
        if (java.time.Duration.between(from, to).compareTo(
                com.rennerio.scadaops.sdk.alarms.AlarmNotifications.MAX_COVERAGE) > 0) {
            throw WireJson.invalid("The coverage window must be at most 62 days");
        }
        var array = WireJson.array();
        for (var segment : backend.rosterCoverage(q.invocation(), roster, from, to)) {
            var node = array.addObject()
                    .put("from", segment.from().toString())
                    .put("to", segment.to().toString());
            var contacts = node.putArray("contacts");
            segment.contacts().forEach(contacts::add);
            FeatureWire.put(node, "why", segment.why());
        }
        return array;
    }

    /**
     * Absent or empty values give null; otherwise the text must be something Instant.parse
     * accepts, such as a UTC timestamp ending in Z.
     */
    private static Instant instantParam(Req q, String name) {
        var value = q.param(name);
        if (value == null) return null;
        try {
            return Instant.parse(value);
        } catch (java.time.format.DateTimeParseException ex) {
            throw WireJson.invalid(name + " must be an ISO-8601 instant");
        }
    }

    /**
     * Sends a test through one notification profile; "to" is optional and passed as null when
     * absent.
     */
    Object testNotification(Req q) {
        var body = q.body();
        var profile = FeatureWire.uuid(body.path("profileId").asText(null));
        var to = body.path("to").asText(null);
        return delivery(backend.testNotification(q.invocation(), profile, to));
    }

    /**
     * Package-visible delivery serializer shared by every delivery-returning endpoint here; time,
     * stage, channel and outcome are written directly, and the rest may be null.
     */
    static ObjectNode delivery(com.rennerio.scadaops.sdk.alarms.AlarmNotifications.Delivery d) {
        var node = WireJson.object();
        node.put("time", d.time().toString());
        FeatureWire.put(node, "pipelineId", d.pipelineId());
        FeatureWire.put(node, "pipeline", d.pipeline());
        FeatureWire.put(node, "occurrenceId", d.occurrenceId());
        FeatureWire.put(node, "alarm", d.alarm());
        node.put("stage", d.stage());
        node.put("channel", d.channel());
        FeatureWire.put(node, "to", d.to());
        node.put("outcome", d.outcome());
        FeatureWire.put(node, "detail", d.detail());
        FeatureWire.put(node, "id", d.id());
        FeatureWire.put(node, "receipt", d.receipt());
        FeatureWire.put(node, "receiptTime", d.receiptTime());
        FeatureWire.put(node, "block", d.block());
        return node;
    }

    /**
     * One object per MQTT connection with health, state, optional message and since, and metrics.
     */
    Object mqttConnections(Req q) {
        var array = WireJson.array();
        for (var c : backend.mqttConnections(q.invocation())) {
            var node = array.addObject().put("resourceId", c.resourceId().toString()).put("name", c.name())
                    .put("health", c.health()).put("state", c.state());
            FeatureWire.put(node, "message", c.message());
            FeatureWire.put(node, "since", c.since());
            node.set("metrics", WireJson.metrics(c.metrics()));
        }
        return array;
    }

    /**
     * One object per MQTT publisher, including its mode and the optional connection it uses.
     */
    Object mqttPublishers(Req q) {
        var array = WireJson.array();
        for (var p : backend.mqttPublishers(q.invocation())) {
            var node = array.addObject().put("resourceId", p.resourceId().toString()).put("name", p.name())
                    .put("mode", p.mode());
            FeatureWire.put(node, "connectionId", p.connectionId());
            node.put("state", p.state());
            FeatureWire.put(node, "message", p.message());
            FeatureWire.put(node, "since", p.since());
            node.set("metrics", WireJson.metrics(p.metrics()));
        }
        return array;
    }

    /**
     * Lists pipelines with per-stage counters and trigger statuses; both are fetched once for all
     * pipeline ids, so each listing costs two batch calls, not two per pipeline.
     */
    Object pipelines(Req q) {
        var array = WireJson.array();
        var pipelines = backend.pipelines(q.invocation());
        var ids = pipelines.stream().map(FeatureBackend.Pipeline::resourceId).toList();
        var counters = backend.pipelineStageCounters(q.invocation(), ids);
        var triggers = backend.pipelineTriggerStatuses(q.invocation(), ids);
        for (var p : pipelines) {
            var node = array.addObject().put("resourceId", p.resourceId().toString()).put("name", p.name())
                    .put("enabled", p.enabled()).put("trigger", p.triggerKind()).put("state", p.state());
            FeatureWire.put(node, "message", p.message());
            FeatureWire.put(node, "since", p.since());
            node.set("metrics", WireJson.metrics(p.metrics()));
            // "stages" is always present and may be empty, keyed by stage id.
            var stages = node.putObject("stages");
            for (var s : counters.getOrDefault(p.resourceId(), List.of())) {
                stages.set(s.stageId(), PipelineWire.counters(s));
            }
            var triggerStatuses = triggers.getOrDefault(p.resourceId(), List.of());
            // "triggers" appears only when the pipeline has trigger statuses, so clients must
            // treat the key as optional.
            if (!triggerStatuses.isEmpty()) {
                var out = node.putObject("triggers");
                for (var t : triggerStatuses) out.set(t.triggerId(), PipelineWire.triggerStatus(t));
            }
        }
        return array;
    }

    /**
     * Runs pipeline {id}, optionally through a named trigger with input taken from the body, and
     * returns a receipt with timing, record count, whether it was queued, and diagnostic strings.
     */
    Object runPipeline(Req q) {
        var body = q.body();
        var triggerId = FeatureWire.optionalText(body, "triggerId");
        var input = PipelineWire.input(body);
        var receipt = backend.runPipeline(q.invocation(), FeatureWire.uuid(q.path().get("id")),
                triggerId, input);
        var node = WireJson.object();
        node.put("pipelineId", receipt.pipelineId().toString());
        node.put("runId", receipt.runId().toString());
        node.put("startedAt", receipt.startedAt().toString());
        node.put("finishedAt", receipt.finishedAt().toString());
        node.put("records", receipt.records());
        node.put("queued", receipt.queued());
        var diagnostics = node.putArray("diagnostics");
        receipt.diagnostics().forEach(diagnostics::add);
        return node;
    }

    /**
     * Pages dead letters for pipeline {id}; the numeric "after" cursor is the id to continue
     * after, and text that is not a valid long is rejected.
     */
    Object deadLetters(Req q) {
        var after = q.param("after");
        Long cursor = null;
        if (after != null) {
            try { cursor = Long.parseLong(after); }
            catch (NumberFormatException ex) { throw WireJson.invalid("after must be an integer"); }
        }
        var page = backend.pipelineDeadLetters(q.invocation(), FeatureWire.uuid(q.path().get("id")),
                cursor, q.intParam("limit", DEFAULT_LIMIT));
        var node = WireJson.object();
        var items = node.putArray("items");
        for (var d : page.items()) {
            var item = items.addObject();
            item.put("id", d.id());
            item.put("pipelineId", d.pipelineId().toString());
            item.put("runId", d.runId().toString());
            item.put("destination", d.destination());
            item.put("payload", d.payload());
            item.put("reason", d.reason());
            item.put("attempts", d.attempts());
            item.put("createdAt", d.createdAt().toString());
            item.put("failedAt", d.failedAt().toString());
        }
        // nextAfter is written as explicit null when there are no more pages, so clients can stop
        // on null.
        if (page.nextAfter() == null) node.putNull("nextAfter");
        else node.put("nextAfter", page.nextAfter());
        return node;
    }

    /**
     * Replays the given dead-letter ids and returns how many the backend reports as replayed.
     */
    Object replayDeadLetters(Req q) {
        var n = backend.replayDeadLetters(q.invocation(), FeatureWire.uuid(q.path().get("id")), ids(q));
        return WireJson.object().put("replayed", n);
    }

    /**
     * Discards the given dead-letter ids and returns how many the backend reports as discarded.
     */
    Object discardDeadLetters(Req q) {
        var n = backend.discardDeadLetters(q.invocation(), FeatureWire.uuid(q.path().get("id")), ids(q));
        return WireJson.object().put("discarded", n);
    }

    Object pipelineCatalog(Req q) { return PipelineWire.catalog(backend.pipelineCatalog(q.invocation())); }

    /**
     * Checks a pipeline definition from the body; pipelineId is optional, so unsaved definitions
     * can also be checked.
     */
    Object validatePipeline(Req q) {
        var body = q.body();
        var id = FeatureWire.optionalUuid(body, "pipelineId");
        return PipelineWire.validation(backend.validatePipeline(q.invocation(), id, PipelineWire.body(body)));
    }

    /**
     * Wraps the callable pipelines in an "items" object rather than returning a bare array.
     */
    Object callablePipelines(Req q) {
        var node = WireJson.object();
        var items = node.putArray("items");
        for (var p : backend.callablePipelines(q.invocation())) items.add(PipelineWire.callable(p));
        return node;
    }

    /**
     * maxEvents and runScripts are type-checked first because asInt and asBoolean would otherwise
     * turn a bad value quietly into 0 or false; when absent or null, they default to 0 and false.
     */
    Object testPipeline(Req q) {
        var body = q.body();
        var maxEvents = body.path("maxEvents");
        if (!maxEvents.isMissingNode() && !maxEvents.isNull()
                && (!maxEvents.canConvertToInt() || maxEvents.asInt() != maxEvents.asDouble())) {
            throw WireJson.invalid("maxEvents must be an integer");
        }
        var runScripts = body.path("runScripts");
        if (!runScripts.isMissingNode() && !runScripts.isNull() && !runScripts.isBoolean()) {
            throw WireJson.invalid("runScripts must be true or false");
        }
        var request = FeatureBackend.valid(() -> new PipelineService.TestRequest(
                PipelineWire.body(body), FeatureWire.optionalText(body, "triggerId"),
                PipelineWire.input(body), runScripts.asBoolean(false),
                maxEvents.asInt(0)));
        return PipelineWire.testResult(backend.testPipeline(q.invocation(), request));
    }

    /**
     * The query must be a JSON object; it goes to the backend as its serialized JSON text.
     */
    Object queryPipelineNamespace(Req q) {
        var query = q.body().path("query");
        if (!query.isObject()) throw WireJson.invalid("query must be an object");
        return PipelineWire.queryResult(backend.queryPipelineNamespace(q.invocation(), query.toString()));
    }

    /**
     * Runs one stage kind against one event without a saved pipeline; stage.kind must be text, and
     * config and meta must be objects when given.
     */
    Object tryPipelineStage(Req q) {
        var body = q.body();
        var stage = body.path("stage");
        if (!stage.isObject()) throw WireJson.invalid("stage must be an object");
        var kind = stage.path("kind");
        if (!kind.isTextual()) throw WireJson.invalid("stage.kind must be a string");
        var config = stage.path("config");
        if (!config.isMissingNode() && !config.isNull() && !config.isObject()) {
            throw WireJson.invalid("stage.config must be an object");
        }
        var event = body.path("event");
        var meta = body.path("meta");
        if (!meta.isMissingNode() && !meta.isNull() && !meta.isObject()) {
            throw WireJson.invalid("meta must be an object");
        }
        // Defaults: config "{}", a missing event becomes the JSON text "null", and a missing meta
        // becomes null; an explicit null event also serializes to "null".
        var request = FeatureBackend.valid(() -> new PipelineService.TryRequest(
                kind.textValue(), config.isObject() ? config.toString() : "{}",
                event.isMissingNode() ? "null" : event.toString(), meta.isObject() ? meta.toString() : null));
        return PipelineWire.tryResult(backend.tryPipelineStage(q.invocation(), request));
    }

    /**
     * Lists invocations of pipeline {id}; recorded inputs are attached only when inputs is exactly
     * "true", a case-sensitive match unlike boolParam.
     */
    Object pipelineInvocations(Req q) {
        var node = WireJson.object();
        var items = node.putArray("items");
        var invocations = backend.pipelineInvocations(q.invocation(), q.id());
        var inputs = "true".equals(q.param("inputs"));
        // Inputs are indexed by invocation id so each invocation finds its own record in constant
        // time.
        var recorded = new java.util.HashMap<UUID, PipelineService.InvocationInput>();
        for (var i : backend.pipelineInvocationInputs(q.invocation(), q.id(), inputs)) {
            recorded.put(i.invocationId(), i);
        }
        var names = new java.util.HashMap<UUID, String>();
        for (var s : invocations) {
            var item = PipelineWire.invocation(s, recorded.get(s.invocationId()), inputs);
            if (s.startedBy() != null) {
                // Caches actor labels per actor id, so one actor's many invocations cost one
                // lookup; HashMap.computeIfAbsent stores nothing for a null label, so unknown
                // actors are looked up again.
                var name = names.computeIfAbsent(s.startedBy(), backend::actorLabel);
                if (name == null) item.putNull("startedByName"); else item.put("startedByName", name);
            }
            items.add(item);
        }
        return node;
    }

    /**
     * Starts a debug session from a pipeline body with optional saved id, trigger, input,
     * breakpoints, pause-on-start, script execution and event cap, and returns the session state.
     */
    Object startPipelineDebug(Req q) {
        var body = q.body();
        var request = FeatureBackend.valid(() -> new PipelineService.DebugRequest(
                PipelineWire.body(body), FeatureWire.optionalUuid(body, "pipelineId"),
                FeatureWire.optionalText(body, "triggerId"), PipelineWire.input(body),
                PipelineWire.breakpoints(body), PipelineWire.flag(body, "pauseOnStart"),
                PipelineWire.flag(body, "runScripts"), PipelineWire.maxEvents(body)));
        return PipelineWire.session(backend.startPipelineDebug(q.invocation(), request));
    }

    /**
     * Fetches the current state of debug session {sessionId}.
     */
    Object pipelineDebugSession(Req q) {
        return PipelineWire.session(backend.pipelineDebugSession(q.invocation(), sessionId(q)));
    }

    /**
     * A granularity in the body selects the granular step overload; without one the backend's
     * default step is used.
     */
    Object stepPipelineDebug(Req q) {
        var granularity = PipelineWire.granularity(q.body());
        return granularity != null
                ? PipelineWire.session(backend.stepPipelineDebug(q.invocation(), sessionId(q), granularity))
                : PipelineWire.session(backend.stepPipelineDebug(q.invocation(), sessionId(q)));
    }

    /**
     * Resumes debug session {sessionId} until the backend stops it again and returns the new
     * state.
     */
    Object continuePipelineDebug(Req q) {
        return PipelineWire.session(backend.continuePipelineDebug(q.invocation(), sessionId(q)));
    }

    /**
     * The array check runs before PipelineWire.breakpoints, so an empty array is valid and clears
     * breakpoints, while a missing field is rejected.
     */
    Object pipelineDebugBreakpoints(Req q) {
        var breakpoints = q.body().path("breakpoints");
        if (!breakpoints.isArray()) throw WireJson.invalid("breakpoints must be an array of stage ids");
        return PipelineWire.session(
                backend.pipelineDebugBreakpoints(q.invocation(), sessionId(q), PipelineWire.breakpoints(q.body())));
    }

    /**
     * Ends the session; a null return leaves the response body up to HttpServer.
     */
    Object stopPipelineDebug(Req q) {
        backend.stopPipelineDebug(q.invocation(), sessionId(q));
        return null;
    }

    /**
     * Runs a "base" body and the main body under the same trigger, input and script settings, and
     * returns the backend's comparison of the two.
     */
    Object comparePipelines(Req q) {
        var body = q.body();
        var request = FeatureBackend.valid(() -> new PipelineService.CompareRequest(
                PipelineWire.body(body, "base"), PipelineWire.body(body),
                FeatureWire.optionalUuid(body, "pipelineId"),
                FeatureWire.optionalText(body, "triggerId"), PipelineWire.input(body),
                PipelineWire.flag(body, "runScripts")));
        return PipelineWire.comparison(backend.comparePipelines(q.invocation(), request));
    }

    /**
     * Reads the stored state of one stage of pipeline {id}; a blank stageId is rejected here.
     */
    Object pipelineStageState(Req q) {
        var stageId = q.path().get("stageId");
        if (stageId == null || stageId.isBlank()) throw WireJson.invalid("stageId is required");
        return PipelineWire.stageState(backend.pipelineStageState(q.invocation(), q.id(), stageId));
    }

    /**
     * mode must be text; the message names DRY, DEBUG and LIVE, but the value itself is checked
     * only inside the ReplayRequest construction.
     */
    Object replayPipelineInvocation(Req q) {
        var body = q.body();
        var mode = body.path("mode");
        if (!mode.isTextual()) throw WireJson.invalid("mode must be DRY, DEBUG or LIVE");
        var request = FeatureBackend.valid(() -> new PipelineService.ReplayRequest(
                mode.textValue(), PipelineWire.optionalBody(body),
                PipelineWire.breakpoints(body), PipelineWire.flag(body, "pauseOnStart"),
                PipelineWire.flag(body, "runScripts")));
        // The invocation to replay comes from the {invocationId} path segment, and the pipeline
        // from {id}.
        var invocationId = FeatureWire.uuid(q.path().get("invocationId"));
        return PipelineWire.replay(backend.replayPipelineInvocation(q.invocation(), q.id(), invocationId, request));
    }

    /**
     * Arms capture on pipeline {id}; count is required, and timeoutMs is optional but must be an
     * integer when given.
     */
    Object capturePipeline(Req q) {
        var body = q.body();
        var count = body.path("count");
        if (!count.canConvertToInt()) throw WireJson.invalid("count must be an integer");
        var timeout = body.path("timeoutMs");
        if (!timeout.isMissingNode() && !timeout.isNull() && !timeout.canConvertToLong()) {
            throw WireJson.invalid("timeoutMs must be an integer");
        }
        // Missing or null timeoutMs defaults to 600000 ms, which is ten minutes.
        var timeoutMs = timeout.isMissingNode() || timeout.isNull()
                ? 600000L : timeout.asLong();
        var request = FeatureBackend.valid(() -> new PipelineService.CaptureRequest(
                count.asInt(), timeoutMs, PipelineWire.breakpoints(body),
                PipelineWire.flag(body, "pauseOnStart")));
        return PipelineWire.capture(backend.capturePipeline(q.invocation(), q.id(), request));
    }

    /**
     * Returns the current capture state for pipeline {id}.
     */
    Object pipelineCapture(Req q) { return PipelineWire.capture(backend.pipelineCapture(q.invocation(), q.id())); }

    /**
     * Disarms capture on pipeline {id}; like stopPipelineDebug, it returns no body of its own.
     */
    Object disarmPipelineCapture(Req q) {
        backend.disarmPipelineCapture(q.invocation(), q.id());
        return null;
    }

    /**
     * Debug session ids come from the {sessionId} path segment, not {id}.
     */
    private static UUID sessionId(Req q) { return FeatureWire.uuid(q.path().get("sessionId")); }

    /**
     * Dead-letter ids must form a non-empty array of numeric values convertible to long; the first
     * bad entry fails the whole request.
     */
    private static List<Long> ids(Req q) {
        var ids = q.body().path("ids");
        if (!ids.isArray() || ids.isEmpty()) throw WireJson.invalid("ids must be a non-empty array");
        var out = new ArrayList<Long>();
        for (var id : ids) {
            if (!id.canConvertToLong()) throw WireJson.invalid("ids must be integers");
            out.add(id.asLong());
        }
        return out;
    }

    /**
     * One object per SQL datasource with connection details, enabled and read-only flags, state
     * and metrics.
     */
    Object sqlDatasources(Req q) {
        var array = WireJson.array();
        for (var d : backend.sqlDatasources(q.invocation())) {
            var node = array.addObject()
                    .put("resourceId", d.resourceId().toString())
                    .put("name", d.name());
            FeatureWire.put(node, "jdbcUrl", d.jdbcUrl());
            FeatureWire.put(node, "user", d.user());
            node.put("enabled", d.enabled())
                    .put("readOnly", d.readOnly())
                    .put("state", d.state());
            FeatureWire.put(node, "message", d.message());
            FeatureWire.put(node, "since", d.since());
            node.set("metrics", WireJson.metrics(d.metrics()));
        }
        return array;
    }

    /**
     * "ok": true is returned only when the backend test call completes without throwing; a failure
     * propagates as the backend's error.
     */
    Object testDatasource(Req q) {
        backend.testDatasource(q.invocation(), FeatureWire.uuid(q.path().get("id")));
        return WireJson.object().put("ok", true);
    }

    /**
     * Migrations and named queries share one summary shape, so both go through named.
     */
    Object sqlMigrations(Req q) {
        return named(backend.sqlMigrations(q.invocation(), q.uuidParam("projectId")));
    }

    /**
     * Optional projectId narrows the list; without it the backend receives null.
     */
    Object sqlQueries(Req q) {
        return named(backend.sqlQueries(q.invocation(), q.uuidParam("projectId")));
    }

    /**
     * Serializes named query summaries; projectId is converted to text only when present, and
     * datasourceId, name, kind, enabled and state are written directly.
     */
    private static Object named(List<FeatureBackend.NamedQuery> found) {
        var array = WireJson.array();
        for (var n : found) {
            var node = array.addObject()
                    .put("resourceId", n.resourceId().toString());
            FeatureWire.put(node, "projectId",
                    n.projectId() == null ? null : n.projectId().toString());
            node.put("datasourceId", n.datasourceId().toString())
                    .put("name", n.name())
                    .put("kind", n.kind())
                    .put("enabled", n.enabled())
                    .put("state", n.state());
            FeatureWire.put(node, "message", n.message());
            FeatureWire.put(node, "since", n.since());
            node.set("metrics", WireJson.metrics(n.metrics()));
        }
        return array;
    }

    /**
     * Runs saved query {id}; "params" and "filters" are separate objects, each checked and
     * converted by params.
     */
    Object runQuery(Req q) {
        var result = backend.runQuery(q.invocation(), FeatureWire.uuid(q.path().get("id")),
                params(q.body().path("params")), params(q.body().path("filters")));
        return queryResult(result);
    }

    /**
     * Checks saved query {id} against the given params and returns the backend result as converted
     * by Jackson's valueToTree.
     */
    Object checkQuery(Req q) {
        return WireJson.MAPPER.valueToTree(backend.checkQuery(q.invocation(),
                FeatureWire.uuid(q.path().get("id")), params(q.body().path("params"))));
    }

    /**
     * Missing or null gives an empty map; any other non-object is rejected. Each value becomes a
     * plain Java value (Map, List, String, Number, Boolean or null), and LinkedHashMap keeps the
     * body's field order.
     */
    private static Map<String, Object> params(JsonNode params) {
        if (!params.isMissingNode() && !params.isNull() && !params.isObject()) {
            throw WireJson.invalid("params must be an object");
        }
        var values = new LinkedHashMap<String, Object>();
        if (params.isObject()) {
            for (var name : (Iterable<String>) params::fieldNames) {
                values.put(name, WireJson.MAPPER.convertValue(params.get(name), Object.class));
            }
        }
        return values;
    }

    /**
     * Shared result shape for single queries and transactions; "affected" is explicit null when
     * the backend reports none, and rows and scalar are converted through Jackson.
     */
    private static ObjectNode queryResult(SqlService.QueryResult result) {
        var node = WireJson.object().put("kind", result.kind());
        var columns = node.putArray("columns");
        for (var c : result.columns()) {
            columns.addObject().put("name", c.name()).put("type", c.type());
        }
        node.set("rows", WireJson.MAPPER.valueToTree(result.rows()));
        if (result.affected() == null) node.putNull("affected");
        else node.put("affected", result.affected());
        node.set("scalar", WireJson.MAPPER.valueToTree(result.scalar()));
        node.put("cached", result.cached());
        node.put("durationMs", result.durationMs());
        return node;
    }

    /**
     * Runs several saved queries in one backend transaction; each call's queryId goes through
     * FeatureWire.uuid, and its params must be an object when given.
     */
    Object runTransaction(Req q) {
        var items = q.body().path("calls");
        if (!items.isArray() || items.isEmpty())
            throw WireJson.invalid("calls must be a non-empty array");
        var calls = new ArrayList<SqlService.Call>();
        for (var item : items) {
            var queryId = FeatureWire.optionalText(item, "queryId");
            calls.add(new SqlService.Call(FeatureWire.uuid(queryId), params(item.path("params"))));
        }
        var node = WireJson.object();
        var results = node.putArray("results");
        // Results are written in the order the backend returns them, using the same shape as
        // runQuery.
        for (var result : backend.runTransaction(q.invocation(), calls)) results.add(queryResult(result));
        return node;
    }

    /**
     * One object per SQL transaction group, with mode, optional table or procedure, interval, item
     * count, state and metrics.
     */
    Object sqlTransactionGroups(Req q) {
        var array = WireJson.array();
        for (var g : backend.sqlTransactionGroups(q.invocation(), q.uuidParam("projectId"))) {
            var node = array.addObject()
                    .put("resourceId", g.resourceId().toString());
            FeatureWire.put(node, "projectId",
                    g.projectId() == null ? null : g.projectId().toString());
            node.put("datasourceId", g.datasourceId().toString())
                    .put("name", g.name())
                    .put("mode", g.mode());
            FeatureWire.put(node, "table", g.table());
            FeatureWire.put(node, "procedure", g.procedure());
            node.put("everyMs", g.everyMs())
                    .put("items", g.items())
                    .put("enabled", g.enabled())
                    .put("state", g.state());
            FeatureWire.put(node, "message", g.message());
            FeatureWire.put(node, "since", g.since());
            node.set("metrics", WireJson.metrics(g.metrics()));
        }
        return array;
    }

    /**
     * Execution history for transaction group {id}, including command ids, pending command ids,
     * the db and device enum names, and an optional error.
     */
    Object sqlTransactionGroupExecutions(Req q) {
        var node = WireJson.object();
        var array = node.putArray("executions");
        for (var e : backend.sqlGroupExecutions(q.invocation(), q.id())) {
            var item = array.addObject()
                    .put("id", e.id().toString())
                    .put("at", e.at().toString())
                    .put("db", e.db().name())
                    .put("device", e.device().name());
            var commands = item.putArray("commandIds");
            for (var id : e.commandIds()) commands.add(id.toString());
            var pending = item.putArray("pendingCommandIds");
            for (var id : e.pendingCommandIds()) pending.add(id.toString());
            FeatureWire.put(item, "error", e.error());
        }
        return node;
    }

    /**
     * Runs ad-hoc SQL: text up to 65536 characters, maxRows 1 to 1000 (default 100) and timeoutMs
     * 100 to 30000 (default 10000); the request is built directly, without FeatureBackend.valid.
     */
    Object sqlPreview(Req q) {
        var body = q.body();
        var sql = FeatureWire.optionalText(body, "sql");
        if (sql == null || sql.isBlank()) throw WireJson.invalid("sql is required");
        if (sql.length() > 65536) throw WireJson.invalid("sql is too long");
        int maxRows = (int) bounded(body, "maxRows", 100, 1, 1000);
        long timeoutMs = bounded(body, "timeoutMs", 10000, 100, 30000);
        var request = new SqlService.PreviewRequest(
                FeatureWire.uuid(FeatureWire.optionalText(body, "datasourceId")),
                sql, params(body.path("params")), maxRows, timeoutMs);
        var result = backend.sqlPreview(q.invocation(), request);
        var node = WireJson.object();
        var columns = node.putArray("columns");
        for (var c : result.columns()) columns.addObject().put("name", c.name()).put("type", c.type());
        node.set("rows", WireJson.MAPPER.valueToTree(result.rows()));
        node.put("truncated", result.truncated());
        node.put("durationMs", result.durationMs());
        return node;
    }

    /**
     * Missing or null gives the fallback; anything else must be numeric and within min..max
     * inclusive, so with min 1, maxRows 0 is rejected and 1 is accepted.
     */
    private static long bounded(JsonNode body, String field, long fallback, long min, long max) {
        var value = body.path(field);
        if (value.isMissingNode() || value.isNull()) return fallback;
        if (!value.canConvertToLong() || value.asLong() < min || value.asLong() > max) {
            throw WireJson.invalid(field + " must be an integer from " + min + " to " + max);
        }
        return value.asLong();
    }

    /**
     * Turns the one backend refusal that previewRefusal recognizes into a 400 response; every
     * other failure is rethrown unchanged.
     */
    private Object sqlPreviewHttp(HttpServer.Request request) {
        var q = new Req(request.invocation(), request.http().queryParamMap(),
                request.http().pathParamMap(), request.body());
        try {
            return sqlPreview(q);
        } catch (Failure failure) {
            var refusal = previewRefusal(failure);
            if (refusal == null) throw failure;
            request.http().status(400);
            return refusal;
        }
    }

    /**
     * Recognizes a refusal only when the code is INVALID_CONFIGURATION and the message starts with
     * the prefix. For example, "MUTATION_NOT_PREVIEWED: writes data" becomes "Preview runs one
     * read statement: writes data"; any other failure yields null.
     */
    static ObjectNode previewRefusal(Failure failure) {
        final var prefix = "MUTATION_NOT_PREVIEWED:";
        var message = failure.getMessage();
        if (failure.code() != com.rennerio.scadaops.sdk.Failure.Code.INVALID_CONFIGURATION
                || message == null || !message.startsWith(prefix)) {
            return null;
        }
        var node = WireJson.object();
        node.put("code", "MUTATION_NOT_PREVIEWED");
        node.put("message", "Preview runs one read statement: "
                + message.substring(prefix.length()).trim());
        return node;
    }

    /**
     * One object per SQL report with its query, optional schedule interval (explicit null when
     * unscheduled), destination, state and metrics.
     */
    Object sqlReports(Req q) {
        var array = WireJson.array();
        for (var r : backend.sqlReports(q.invocation(), q.uuidParam("projectId"))) {
            var node = array.addObject()
                    .put("resourceId", r.resourceId().toString());
            FeatureWire.put(node, "projectId",
                    r.projectId() == null ? null : r.projectId().toString());
            node.put("queryId", r.queryId().toString()).put("name", r.name());
            if (r.everyMs() == null) node.putNull("everyMs");
            else node.put("everyMs", r.everyMs());
            node.put("destination", r.destination())
                    .put("enabled", r.enabled())
                    .put("state", r.state());
            FeatureWire.put(node, "message", r.message());
            FeatureWire.put(node, "since", r.since());
            node.set("metrics", WireJson.metrics(r.metrics()));
        }
        return array;
    }

    /**
     * Runs report {id} once and returns timing, row and byte counts, destination, success and an
     * optional error.
     */
    Object runReport(Req q) {
        var receipt = backend.runReport(q.invocation(), FeatureWire.uuid(q.path().get("id")));
        var node = WireJson.object()
                .put("reportId", receipt.reportId().toString())
                .put("runId", receipt.runId().toString())
                .put("startedAt", receipt.startedAt().toString())
                .put("finishedAt", receipt.finishedAt().toString())
                .put("rows", receipt.rows()).put("bytes", receipt.bytes());
        FeatureWire.put(node, "destination", receipt.destination());
        node.put("succeeded", receipt.succeeded());
        FeatureWire.put(node, "error", receipt.error());
        return node;
    }

    /**
     * Script summaries include both the raw metrics and an accounting view that ScriptWire derives
     * from the same metrics.
     */
    Object scripts(Req q) {
        var array = WireJson.array();
        for (var s : backend.scripts(q.invocation(), q.uuidParam("projectId"))) {
            var node = array.addObject()
                    .put("resourceId", s.resourceId().toString());
            FeatureWire.put(node, "projectId",
                    s.projectId() == null ? null : s.projectId().toString());
            node.put("name", s.name()).put("kind", s.kind())
                    .put("enabled", s.enabled()).put("state", s.state());
            FeatureWire.put(node, "message", s.message());
            FeatureWire.put(node, "since", s.since());
            node.set("metrics", WireJson.metrics(s.metrics()));
            node.set("accounting", ScriptWire.accounting(s.metrics()));
        }
        return array;
    }

    /**
     * Runs script {id} synchronously and returns the receipt, plus run detail when it is available
     * to the caller.
     */
    Object runScript(Req q) {
        return withRun(q, backend.runScript(q.invocation(), FeatureWire.uuid(q.path().get("id"))));
    }

    /**
     * Query ?async=true (exact lowercase) wins; otherwise the body "async" must be a boolean when
     * present, so ?async=TRUE falls through to the body and, with no body flag, runs
     * synchronously.
     */
    static boolean asyncRun(Req q) {
        if ("true".equals(q.param("async"))) return true;
        var value = q.body().path("async");
        if (!value.isMissingNode() && !value.isNull() && !value.isBoolean())
            throw WireJson.invalid("async must be true or false");
        return value.asBoolean(false);
    }

    /**
     * Starts script {id} in the background and returns only the new run id; the 202 status is set
     * by the calling route.
     */
    Object runScriptAsync(Req q) {
        var runId = backend.runScriptAsync(q.invocation(), FeatureWire.uuid(q.path().get("id")));
        return WireJson.object().put("runId", runId.toString());
    }

    /**
     * Builds the receipt with editor-dependent log visibility, then adds run detail only when
     * backend.ownScriptRun returns a run for this caller.
     */
    private ObjectNode withRun(Req q, com.rennerio.scadaops.sdk.scripts.ScriptService.Receipt receipt) {
        var node = receipt(receipt, backend.editsResources(q.invocation()));
        backend.ownScriptRun(q.invocation(), receipt.runId())
                .ifPresent(run -> ScriptWire.receiptDetail(node, run));
        return node;
    }

    /**
     * Pages script runs newest-first using the numeric "before" cursor, filtered by project,
     * script and outcome; the limit defaults to 50.
     */
    Object scriptRuns(Req q) {
        var before = q.param("before");
        Long cursor = null;
        if (before != null) {
            try { cursor = Long.parseLong(before); }
            catch (NumberFormatException ex) { throw WireJson.invalid("before must be an integer"); }
        }
        var page = backend.scriptRuns(q.invocation(), q.uuidParam("projectId"),
                q.uuidParam("scriptId"), ScriptWire.outcome(q.param("outcome")),
                cursor, q.intParam("limit", 50));
        var node = WireJson.object();
        var items = node.putArray("items");
        boolean editor = backend.editsResources(q.invocation());
        for (var run : page.items()) {
            // List entries are built without detail, and each run's actor id is resolved to a
            // display label.
            items.add(ScriptWire.run(run, false, backend.actorLabel(run.actorId()), editor));
        }
        // nextBefore is explicit null on the last page.
        if (page.nextBefore() == null) node.putNull("nextBefore");
        else node.put("nextBefore", page.nextBefore());
        return node;
    }

    /**
     * A single run is rendered with detail; the editor flag decides what ScriptWire exposes.
     */
    Object scriptRun(Req q) {
        var run = backend.scriptRun(q.invocation(), FeatureWire.uuid(q.path().get("runId")));
        return ScriptWire.run(run, true, backend.actorLabel(run.actorId()),
                backend.editsResources(q.invocation()));
    }

    /**
     * Checks script source without running it and returns the diagnostics as an array, which is
     * empty when nothing is reported.
     */
    Object checkScript(Req q) {
        var request = ScriptWire.checkRequest(q.body());
        var node = WireJson.object();
        var items = node.putArray("diagnostics");
        for (var d : backend.checkScript(q.invocation(), request)) {
            items.add(ScriptWire.diagnostic(d));
        }
        return node;
    }

    /**
     * Body parsing and response shaping are both delegated to ScriptWire.
     */
    Object previewScript(Req q) {
        return ScriptWire.preview(backend.previewScript(q.invocation(), ScriptWire.previewRequest(q.body())));
    }

    /**
     * Calls one function of script {id}; function is required, args must be an object when given
     * and is passed as JSON text, and the optional caller label "from" is capped at 200
     * characters.
     */
    Object callScript(Req q) {
        var body = q.body();
        var function = FeatureWire.optionalText(body, "function");
        if (function == null) throw WireJson.invalid("function is required");
        var args = body.path("args");
        if (!args.isMissingNode() && !args.isNull() && !args.isObject()) {
            throw WireJson.invalid("args must be an object");
        }
        var argsJson = args.isObject() ? args.toString() : null;
        var from = FeatureWire.optionalText(body, "from");
        if (from != null && from.length() > 200) throw WireJson.invalid("from is too long");
        return withRun(q, backend.callScript(q.invocation(), FeatureWire.uuid(q.path().get("id")),
                function, argsJson, from));
    }

    /**
     * Applies 1 to 32 transform steps in one backend call; each step needs a non-empty scriptId.
     */
    Object transformScripts(Req q) {
        var items = q.body().path("items");
        if (!items.isArray() || items.isEmpty() || items.size() > 32)
            throw WireJson.invalid("items must hold 1 to 32 steps");
        var list = new ArrayList<ScriptTransforms.Item>();
        for (var item : items) {
            var id = item.path("scriptId").asText("");
            if (id.isEmpty()) throw WireJson.invalid("scriptId is required");
            list.add(new ScriptTransforms.Item(FeatureWire.uuid(id),
                    item.path("function").asText(null),
                    item.has("value") ? item.get("value").toString() : "null"));
        }
        var node = WireJson.object();
        var out = node.putArray("results");
        for (var result : backend.transformScripts(q.invocation(), list)) {
            var o = out.addObject();
            // Each result slot holds either an error or a parsed value, never both, in the order
            // the backend returns them.
            if (result.error() != null) { o.put("error", result.error()); continue; }
            o.set("value", WireJson.parse(result.valueJson()));
        }
        return node;
    }

    /**
     * Serializes a script receipt; a null resultJson becomes explicit null, and logs are filtered
     * by ScriptWire.logsFor according to the editor flag.
     */
    private static ObjectNode receipt(com.rennerio.scadaops.sdk.scripts.ScriptService.Receipt receipt,
                                      boolean editor) {
        var node = WireJson.object()
                .put("scriptId", receipt.scriptId().toString())
                .put("runId", receipt.runId().toString())
                .put("startedAt", receipt.startedAt().toString())
                .put("finishedAt", receipt.finishedAt().toString())
                .put("succeeded", receipt.succeeded());
        if (receipt.resultJson() == null) node.putNull("result");
        else node.set("result", WireJson.parse(receipt.resultJson()));
        FeatureWire.put(node, "error", receipt.error());
        var logs = node.putArray("logs");
        ScriptWire.logsFor(receipt.logs(), editor).forEach(logs::add);
        return node;
    }

    /**
     * Pages script events in ascending id order using the numeric "after" cursor; the limit
     * defaults to 100, and non-editors get messages filtered by ScriptWire.messageFor.
     */
    Object scriptEvents(Req q) {
        var after = q.param("after");
        Long cursor = null;
        if (after != null) {
            try { cursor = Long.parseLong(after); }
            catch (NumberFormatException ex) { throw WireJson.invalid("after must be an integer"); }
        }
        var page = backend.scriptEvents(q.invocation(), q.uuidParam("projectId"),
                q.uuidParam("scriptId"), cursor, q.intParam("limit", DEFAULT_LIMIT));
        var node = WireJson.object();
        var items = node.putArray("items");
        boolean editor = backend.editsResources(q.invocation());
        for (var e : page.items()) {
            var item = items.addObject().put("id", e.id())
                    .put("projectId", e.projectId().toString());
            FeatureWire.put(item, "scriptId",
                    e.scriptId() == null ? null : e.scriptId().toString());
            FeatureWire.put(item, "runId",
                    e.runId() == null ? null : e.runId().toString());
            item.put("time", e.time().toString()).put("level", e.level())
                    .put("category", e.category()).put("message", ScriptWire.messageFor(e.message(), editor));
            // Event data is stored as JSON text, embedded as a parsed tree, or written as explicit
            // null when absent.
            if (e.dataJson() == null) item.putNull("data");
            else item.set("data", WireJson.parse(e.dataJson()));
        }
        if (page.nextAfter() == null) node.putNull("nextAfter");
        else node.put("nextAfter", page.nextAfter());
        return node;
    }

    /**
     * Lists expression functions with aliases, category, signature and description.
     */
    Object functions(Req q) {
        var array = WireJson.array();
        for (var f : backend.functions(q.invocation())) {
            var node = array.addObject().put("name", f.name());
            node.set("aliases", FeatureWire.strings(f.aliases()));
            node.put("category", f.category()).put("signature", f.signature()).put("description", f.description());
        }
        return array;
    }

    /**
     * Shared parsing for validate and evaluate: the body must be an object with a text
     * "expression"; expectedType is optional and parsed through FeatureWire.kind only when
     * present.
     */
    private static FeatureBackend.ExpressionRequest expression(JsonNode body) {
        if (!body.isObject()) throw WireJson.invalid("Expression request required");
        if (!body.path("expression").isTextual()) {
            throw WireJson.invalid("expression is required");
        }
        var expected = FeatureWire.optionalText(body, "expectedType");
        return new FeatureBackend.ExpressionRequest(body.path("expression").textValue(), FeatureWire.optionalUuid(body, "providerId"),
                FeatureWire.optionalText(body, "ownerPath"), FeatureWire.optionalUuid(body, "selfSignal"),
                expected == null ? null : FeatureWire.kind(expected, "expectedType"),
                FeatureWire.stringMap(body.path("parameters"), "parameters"));
    }

    /**
     * Copies each diagnostic's start, end, error flag and message into an array.
     */
    private static ArrayNode diagnostics(List<Diagnostic> diagnostics) {
        var array = WireJson.array();
        for (var d : diagnostics) {
            array.addObject().put("start", d.start()).put("end", d.end())
                    .put("error", d.error()).put("message", d.message());
        }
        return array;
    }

    /**
     * Validates an expression and returns the result type, the signal references it resolves,
     * diagnostics, and a poll interval that is explicit null when none applies.
     */
    Object validate(Req q) {
        var result = backend.validate(q.invocation(), expression(q.body()));
        var node = WireJson.object().put("valid", result.valid());
        FeatureWire.put(node, "resultType", result.resultType() == null ? null : result.resultType());
        var references = node.putArray("references");
        for (var r : result.references()) {
            var ref = references.addObject().put("path", r.path());
            FeatureWire.put(ref, "signal", r.signal());
            FeatureWire.put(ref, "type", r.type());
        }
        node.set("diagnostics", diagnostics(result.diagnostics()));
        if (result.pollIntervalMs() == null) node.putNull("pollIntervalMs");
        else node.put("pollIntervalMs", result.pollIntervalMs());
        return node;
    }

    /**
     * Evaluates an expression against caller-supplied inputs keyed by name, optionally using live
     * values instead.
     */
    Object evaluate(Req q) {
        var body = q.body();
        var request = expression(body);
        var inputs = new LinkedHashMap<String, Input>();
        var given = body.path("inputs");
        if (!given.isMissingNode() && !given.isNull()) {
            if (!given.isObject()) throw WireJson.invalid("inputs must be an object");
            // At most 10000 named inputs are accepted per request.
            if (given.size() > 10_000) throw WireJson.invalid("Too many inputs");
            given.properties().forEach(e -> {
                var item = e.getValue();
                var code = FeatureWire.optionalText(item, "quality");
                var time = FeatureWire.optionalText(item, "sourceTime");
                // An input without "quality" gets GOOD, and without "sourceTime" gets null;
                // {"a":{"value":1}} thus becomes input "a" with GOOD quality and no timestamp.
                inputs.put(e.getKey(), new Input(WireJson.parseTyped(item.path("value")),
                        Quality.of(code == null ? QualityCode.GOOD
                                : FeatureWire.enumValue(QualityCode.class, code, "quality"),
                                null, null), time == null ? null : FeatureWire.instant(time, "sourceTime")));
            });
        }
        // useLive defaults to false, so only the supplied inputs are used unless the caller opts
        // in.
        var result = backend.evaluate(q.invocation(), request, inputs, body.path("useLive").asBoolean(false));
        var node = WireJson.object();
        node.set("value", WireJson.typed(result.value()));
        node.set("quality", WireJson.quality(result.quality()));
        FeatureWire.put(node, "sourceTime", result.sourceTime());
        FeatureWire.put(node, "error", result.error());
        node.set("diagnostics", diagnostics(result.diagnostics()));
        return node;
    }
}
