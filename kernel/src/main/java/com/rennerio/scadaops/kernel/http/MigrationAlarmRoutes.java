/*
 * Maps the alarm-transfer routes onto backend.alarmTransfers(). A request body is parsed into an
 * AlarmRequest for planning or starting a job, and each job action takes the job UUID from the
 * path. Every job reply is encoded by AlarmJson and given the operator's name, and the job list
 * also strips the source lists from each entry. The static readers validate the body field by
 * field and throw INVALID_CONFIGURATION failures. Absent optional fields become null, zero or the
 * default policy.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.migration.alarms.AlarmJob;
import com.rennerio.scadaops.kernel.migration.alarms.AlarmJson;
import com.rennerio.scadaops.kernel.migration.alarms.AlarmRequest;
import com.rennerio.scadaops.sdk.Failure;

import io.javalin.config.RoutesConfig;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The alarm transfer over HTTP, under {@code /migration/alarms}.
 */
final class MigrationAlarmRoutes {

    private final WebBackend backend;

    MigrationAlarmRoutes(WebBackend backend) {
        this.backend = backend;
    }

    void register(RoutesConfig r, String v1, HttpServer http) {
        String base = v1 + "/migration/alarms";
        // Every route goes through http.authed, which supplies the invocation passed to each
        // backend call.
        r.post(base + "/plan", http.authed(this::plan));
        r.get(base + "/jobs", http.authed(this::jobs));
        r.post(base + "/jobs", http.authed(this::start));
        r.get(base + "/jobs/{id}", http.authed(this::job));
        r.post(base + "/jobs/{id}/pause", http.authed(this::pause));
        r.post(base + "/jobs/{id}/resume", http.authed(this::resume));
        r.post(base + "/jobs/{id}/cancel", http.authed(this::cancel));
        r.post(base + "/jobs/{id}/reconcile", http.authed(this::reconcile));
        r.post(base + "/jobs/{id}/accept", http.authed(this::accept));
    }

    private Object plan(HttpServer.Request q) {
        // Planning uses the same request parser as start, so the same body gives the same
        // AlarmRequest in both.
        return AlarmJson.plan(backend.alarmTransfers().plan(q.invocation(), request(q.body())));
    }

    private Object start(HttpServer.Request q) {
        JsonNode body = q.body();
        // The digest is passed to start alongside the parsed request. What it must match is
        // decided by the transfer service.
        String digest = ApiRoutes.text(body, "planDigest");
        AlarmJob job = backend.alarmTransfers().start(q.invocation(), request(body), digest);
        // The 201 status is set only after start returns. A failure thrown by start never reaches
        // this line.
        q.http().status(201);
        return encode(job);
    }

    private Object jobs(HttpServer.Request q) {
        ObjectNode root = WireJson.object();
        ArrayNode jobs = root.putArray("jobs");
        for (AlarmJob job : backend.alarmTransfers().jobs(q.invocation())) {
            jobs.add(summary(job));
        }
        return root;
    }

    private Object job(HttpServer.Request q) {
        // A single job gets the full encoding and keeps the plan and reconciliation sources that
        // the list removes.
        return encode(backend.alarmTransfers().job(q.invocation(), id(q)));
    }

    private Object pause(HttpServer.Request q) {
        return encode(backend.alarmTransfers().pause(q.invocation(), id(q)));
    }

    private Object resume(HttpServer.Request q) {
        return encode(backend.alarmTransfers().resume(q.invocation(), id(q)));
    }

    private Object cancel(HttpServer.Request q) {
        return encode(backend.alarmTransfers().cancel(q.invocation(), id(q)));
    }

    private Object reconcile(HttpServer.Request q) {
        return encode(backend.alarmTransfers().reconcile(q.invocation(), id(q)));
    }

    private Object accept(HttpServer.Request q) {
        return encode(backend.alarmTransfers().accept(q.invocation(), id(q)));
    }

    private static UUID id(HttpServer.Request q) {
        // The path id is parsed by ApiRoutes.uuid, which also decides how a malformed id is
        // refused.
        return ApiRoutes.uuid(q.http().pathParam("id"));
    }

    /** Adds the operator's name to the encoded job. */
    private ObjectNode encode(AlarmJob job) {
        ObjectNode node = AlarmJson.job(job);
        // A null actorId gives "actor": null. Otherwise the name is looked up per job, so a list
        // of n jobs makes n lookups.
        node.put("actor", job.actorId() == null ? null : backend.actorName(job.actorId()));
        return node;
    }

    /** The list leaves out the source lists of the plan and the reconciliation. */
    private ObjectNode summary(AlarmJob job) {
        // This edits the encoded node. If "plan" or "reconciliation" is missing or null, path()
        // yields a non-object and nothing is removed.
        ObjectNode node = encode(job);
        if (node.path("plan").isObject()) {
            ((ObjectNode) node.get("plan")).remove("sources");
        }
        if (node.path("reconciliation").isObject()) {
            ((ObjectNode) node.get("reconciliation")).remove("sources");
        }
        return node;
    }

    /**
     * "sources" may be absent, null or an array, and any other value such as a single string is
     * refused. Each element must be non-blank text of at most 1024 characters, so one number or "
     * " element fails the whole request.
     */
    static AlarmRequest request(JsonNode body) {
        List<String> sources = new ArrayList<>();
        JsonNode given = body.path("sources");
        if (!given.isMissingNode() && !given.isNull() && !given.isArray()) {
            throw invalid("sources must be a list of alarm source paths");
        }
        // Iterating a missing or null node yields no elements, so sources stays empty in those
        // cases.
        for (JsonNode source : given) {
            if (!source.isTextual() || source.textValue().isBlank()
                    || source.textValue().length() > 1024) {
                throw invalid("Each source must be text of 1 to 1024 characters");
            }
            sources.add(source.textValue());
        }
        // Fields are read in argument order and the first invalid one throws, so later fields go
        // unchecked. The two ids use asText(null), so an absent id reaches ApiRoutes.uuid as null.
        return new AlarmRequest(
                ApiRoutes.uuid(body.path("datasourceId").asText(null)),
                sources,
                optional(body, "prefix"),
                optional(body, "sourceProvider"),
                ApiRoutes.uuid(body.path("targetProviderId").asText(null)),
                optional(body, "targetFolder"),
                instant(body, "from"),
                instant(body, "to"),
                optional(body, "sourceZone"),
                policy(body.path("collisionPolicy")),
                integer(body, "batchSize"),
                integer(body, "eventsPerSecond"));
    }

    /**
     * An absent or null field gives null, while an empty string is accepted as it is. A number, or
     * text longer than 512 characters, is refused.
     */
    private static String optional(JsonNode body, String field) {
        JsonNode value = body.path(field);
        if (value.isMissingNode() || value.isNull()) {
            return null;
        }
        if (!value.isTextual() || value.textValue().length() > 512) {
            throw invalid(field + " must be text of at most 512 characters");
        }
        return value.textValue();
    }

    /** An absent policy defaults to SKIP_IMPORTED. */
    private static AlarmRequest.Policy policy(JsonNode value) {
        if (value.isMissingNode() || value.isNull()) {
            return AlarmRequest.Policy.SKIP_IMPORTED;
        }
        try {
            // valueOf is case-sensitive, so "skip_imported" is refused. A non-text value such as 1
            // is turned into text by asText and fails the same way.
            return AlarmRequest.Policy.valueOf(value.asText());
        } catch (IllegalArgumentException unknown) {
            throw invalid("collisionPolicy must be SKIP_IMPORTED or FAIL");
        }
    }

    private static int integer(JsonNode body, String field) {
        JsonNode value = body.path(field);
        if (value.isMissingNode() || value.isNull()) {
            // An absent integer becomes 0. What zero means for batchSize or eventsPerSecond is
            // left to the transfer service.
            return 0;
        }
        // 3.0 fails because it is not integral, and 3000000000 fails because it does not fit in an
        // int.
        if (!value.isIntegralNumber() || !value.canConvertToInt()) {
            throw invalid(field + " must be an integer");
        }
        return value.intValue();
    }

    private static Instant instant(JsonNode body, String field) {
        String text = ApiRoutes.text(body, field);
        try {
            // The text must carry an offset such as Z or +02:00. A local date-time without an
            // offset throws DateTimeParseException and gets this message.
            return OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeParseException malformed) {
            throw invalid(field + " must be an ISO-8601 instant");
        }
    }

    private static Failure invalid(String message) {
        // Every parse error in this class uses the INVALID_CONFIGURATION code, and only the
        // message tells them apart.
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
