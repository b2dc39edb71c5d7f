/*
 * Exposes HTTP endpoints for planning historical data transfers and for driving transfer jobs
 * through start, pause, resume, cancel, reconcile and accept, each wrapped by the authentication
 * helper. Every handler turns the request into one call on the backend's history transfer service
 * and shapes the JSON that comes back. The static request parser validates a JSON body into a
 * TransferRequest, and both the plan and start endpoints use it, so the same body can be planned
 * and then started. Job responses pass through encode, and listings strip more fields through
 * summary. Input errors surface as a Failure with the invalid-configuration code.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.migration.history.TransferJob;
import com.rennerio.scadaops.kernel.migration.history.TransferJson;
import com.rennerio.scadaops.kernel.migration.history.TransferPlan;
import com.rennerio.scadaops.kernel.migration.history.TransferRequest;
import com.rennerio.scadaops.sdk.Failure;

import io.javalin.config.RoutesConfig;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Historical migration routes: transfer planning and the transfer job lifecycle. */
final class MigrationHistoryRoutes {
    /**
     * Source of the history transfer service and of actor name lookup; set once at construction
     * and never changed.
     */
    private final WebBackend backend;

    MigrationHistoryRoutes(WebBackend backend) {
        this.backend = backend;
    }

    void register(RoutesConfig api, String base, HttpServer auth) {
        // All routes hang off this prefix, and the {id} segment is read as a UUID by id().
        String v = base + "/migration/history";
        api.post(v + "/plan", auth.authed(this::plan));
        api.get(v + "/jobs", auth.authed(this::jobs));
        api.post(v + "/jobs", auth.authed(this::start));
        api.get(v + "/jobs/{id}", auth.authed(this::job));
        api.post(v + "/jobs/{id}/pause", auth.authed(this::pause));
        api.post(v + "/jobs/{id}/resume", auth.authed(this::resume));
        api.post(v + "/jobs/{id}/cancel", auth.authed(this::cancel));
        api.post(v + "/jobs/{id}/reconcile", auth.authed(this::reconcile));
        api.post(v + "/jobs/{id}/accept", auth.authed(this::accept));
    }

    private Object plan(HttpServer.Request request) {
        // The body is validated by request() before the service sees it, so a malformed field
        // fails here rather than inside planning.
        TransferPlan plan = backend.historyTransfers().plan(request.invocation(), request(request.body()));
        ObjectNode node = TransferJson.plan(plan);
        // The data types are dropped from the plan response, just as encode drops them from job
        // responses.
        node.remove("dataTypes");
        return node;
    }

    private Object start(HttpServer.Request request) {
        JsonNode body = request.body();
        // The digest is handed to the service unchanged, alongside a request parsed again from the
        // same body.
        String digest = ApiRoutes.text(body, "planDigest");
        var job = backend.historyTransfers().start(request.invocation(), request(body), digest);
        // 201 marks a newly created job; the body is the fully encoded job, not the summary form.
        request.http().status(201);
        return encode(job);
    }

    private Object jobs(HttpServer.Request request) {
        ObjectNode out = WireJson.object();
        ArrayNode array = out.putArray("jobs");
        for (var job : backend.historyTransfers().jobs(request.invocation())) {
            // Listings use the summary form, so each entry lacks tags, partitions and rejections.
            array.add(summary(job));
        }
        return out;
    }

    private Object job(HttpServer.Request request) {
        return encode(backend.historyTransfers().job(request.invocation(), id(request)));
    }

    private Object pause(HttpServer.Request request) {
        return encode(backend.historyTransfers().pause(request.invocation(), id(request)));
    }

    private Object resume(HttpServer.Request request) {
        return encode(backend.historyTransfers().resume(request.invocation(), id(request)));
    }

    private Object cancel(HttpServer.Request request) {
        return encode(backend.historyTransfers().cancel(request.invocation(), id(request)));
    }

    private Object reconcile(HttpServer.Request request) {
        return encode(backend.historyTransfers().reconcile(request.invocation(), id(request)));
    }

    private Object accept(HttpServer.Request request) {
        return encode(backend.historyTransfers().accept(request.invocation(), id(request)));
    }

    private static UUID id(HttpServer.Request request) {
        return ApiRoutes.uuid(request.http().pathParam("id"));
    }

    private ObjectNode encode(TransferJob job) {
        // The data types are left out of the wire form; the actor is shown by name.
        ObjectNode node = TransferJson.job(job);
        node.remove("dataTypes");
        // A null actor id stays JSON null with no lookup; otherwise the id is replaced by the
        // backend's display name.
        node.put("actor", job.actorId() == null ? null : backend.actorName(job.actorId()));
        return node;
    }

    /** The listing view: the job without its tags, partitions and rejections. */
    private ObjectNode summary(TransferJob job) {
        ObjectNode node = encode(job);
        node.remove("tags");
        node.remove("partitions");
        node.remove("rejections");
        // Only an object reconciliation is trimmed; path() returns a missing node rather than
        // null, so an absent or null reconciliation is left alone without a null check.
        if (node.path("reconciliation").isObject()) {
            ((ObjectNode) node.get("reconciliation")).remove("tags");
        }
        return node;
    }

    static TransferRequest request(JsonNode body) {
        List<String> paths = new ArrayList<>();
        JsonNode array = body.path("paths");
        // A missing or null paths field yields an empty list, because iterating such a node gives
        // no elements; any other non-array value is rejected.
        if (!array.isMissingNode() && !array.isNull() && !array.isArray()) {
            throw invalid("paths must be a list of tag paths");
        }
        for (JsonNode path : array) {
            // Numbers, blank strings and strings over 512 characters are refused, and the first
            // bad entry rejects the whole request.
            if (!path.isTextual() || path.textValue().isBlank() || path.textValue().length() > 512) {
                throw invalid("Each path must be text of 1 to 512 characters");
            }
            paths.add(path.textValue());
        }
        // Missing ids reach ApiRoutes.uuid as null through asText(null); missing numeric fields
        // become 0 and a missing policy becomes SKIP_EXISTING_RANGE.
        return new TransferRequest(ApiRoutes.uuid(body.path("datasourceId").asText(null)),
                paths, optional(body, "prefix"), optional(body, "sourceProvider"),
                ApiRoutes.uuid(body.path("targetProviderId").asText(null)),
                optional(body, "targetFolder"),
                instant(body, "from"), instant(body, "to"),
                policy(body.path("collisionPolicy")), integer(body, "batchSize"),
                integer(body, "rowsPerSecond"));
    }

    private static String optional(JsonNode body, String field) {
        JsonNode value = body.path(field);
        // An absent field and an explicit null are treated alike and both give null.
        if (value.isMissingNode() || value.isNull()) {
            return null;
        }
        // The limit counts characters; a number or boolean is refused rather than turned into
        // text.
        if (!value.isTextual() || value.textValue().length() > 512) {
            throw invalid(field + " must be text of at most 512 characters");
        }
        return value.textValue();
    }

    private static TransferRequest.Policy policy(JsonNode value) {
        if (value.isMissingNode() || value.isNull()) {
            return TransferRequest.Policy.SKIP_EXISTING_RANGE;
        }
        try {
            // valueOf is case-sensitive and asText turns non-text nodes into text, so "merge" or
            // the number 2 both land in the error below.
            return TransferRequest.Policy.valueOf(value.asText());
        } catch (IllegalArgumentException ex) {
            throw invalid("collisionPolicy must be SKIP_EXISTING_RANGE, FAIL or MERGE");
        }
    }

    private static int integer(JsonNode body, String field) {
        JsonNode value = body.path(field);
        if (value.isMissingNode() || value.isNull()) {
            // An absent or null field gives 0, so a client sending 0 cannot be told apart from one
            // that left the field out.
            return 0;
        }
        // Both checks are needed: 2.5 fails the integral test, while 3000000000 is integral but
        // does not fit in an int.
        if (!value.isIntegralNumber() || !value.canConvertToInt()) {
            throw invalid(field + " must be an integer");
        }
        return value.intValue();
    }

    private static Instant instant(JsonNode body, String field) {
        String raw = ApiRoutes.text(body, field);
        try {
            // OffsetDateTime.parse needs an explicit offset such as Z or +02:00, so a local
            // date-time without one is rejected; toInstant then fixes the point on the UTC
            // timeline.
            return OffsetDateTime.parse(raw).toInstant();
        } catch (DateTimeParseException ex) {
            throw invalid(field + " must be an ISO-8601 instant");
        }
    }

    /**
     * Returned rather than thrown, so every caller writes throw invalid(...) and the compiler sees
     * the branch end.
     */
    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
