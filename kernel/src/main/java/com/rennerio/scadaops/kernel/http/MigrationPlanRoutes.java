/*
 * Exposes migration plans over HTTP: listing, creating, editing and deleting plans, adding,
 * editing, deleting and reordering their steps, running, retrying, skipping or rolling back a
 * step, and reading exceptions and versioned reports. Every handler forwards the invocation, path
 * ids and body to the backend's MigrationPlans service, and every changing call also passes the
 * caller's user name from actor(). Changes return the whole plan in the encode form, while the
 * list uses a summary. The report endpoint can serve one report as inline JSON, a JSON download or
 * an HTML page, chosen by query parameters.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.migration.operations.MigrationPlan;
import com.rennerio.scadaops.kernel.migration.operations.MigrationPlans;
import com.rennerio.scadaops.kernel.migration.operations.PlanJson;
import com.rennerio.scadaops.sdk.Failure;

import io.javalin.config.RoutesConfig;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Migration plans, their steps and their reports.
 *
 * <p>Changes and step actions pass the caller's user name as the actor.
 */
final class MigrationPlanRoutes {

    /**
     * Supplies the plan service and the user lookup behind actor().
     */
    private final WebBackend backend;

    MigrationPlanRoutes(WebBackend backend) {
        this.backend = backend;
    }

    void register(RoutesConfig api, String base, HttpServer auth) {
        // Reassigning the parameter changes only the local copy, so the caller's base string is
        // unaffected.
        base += "/migration/plans";
        api.get(base, auth.authed(this::list));
        api.post(base, auth.authed(this::create));
        api.get(base + "/{id}", auth.authed(this::detail));
        api.put(base + "/{id}", auth.authed(this::update));
        api.delete(base + "/{id}", auth.authed(this::delete));
        api.post(base + "/{id}/steps", auth.authed(this::addStep));
        api.put(base + "/{id}/steps/order", auth.authed(this::reorder));
        api.put(base + "/{id}/steps/{stepId}", auth.authed(this::updateStep));
        api.delete(base + "/{id}/steps/{stepId}", auth.authed(this::deleteStep));
        api.post(base + "/{id}/steps/{stepId}/run", auth.authed(this::run));
        api.post(base + "/{id}/steps/{stepId}/retry", auth.authed(this::retry));
        api.post(base + "/{id}/steps/{stepId}/skip", auth.authed(this::skip));
        api.post(base + "/{id}/steps/{stepId}/rollback", auth.authed(this::rollback));
        api.get(base + "/{id}/exceptions", auth.authed(this::exceptions));
        api.get(base + "/{id}/report", auth.authed(this::report));
        // GET on this path reads a report, while POST records a snapshot and answers 201.
        api.post(base + "/{id}/report", auth.authed(this::snapshot));
    }

    private MigrationPlans plans() {
        return backend.migrationPlans();
    }

    private Object list(HttpServer.Request request) {
        ObjectNode out = WireJson.object();
        ArrayNode array = out.putArray("plans");
        for (MigrationPlan plan : plans().list(request.invocation())) {
            // The list uses PlanJson.summary; single-plan responses go through encode instead.
            array.add(PlanJson.summary(plan));
        }
        return out;
    }

    private Object create(HttpServer.Request request) {
        // Creation and every later change carry actor(request), which is null when the backend
        // finds no user.
        MigrationPlan plan = plans().create(request.invocation(), actor(request), request.body());
        request.http().status(201);
        return encode(plan);
    }

    private Object detail(HttpServer.Request request) {
        return encode(plans().get(request.invocation(), id(request)));
    }

    private Object update(HttpServer.Request request) {
        return encode(plans().update(request.invocation(), actor(request), id(request),
                request.body()));
    }

    private Object delete(HttpServer.Request request) {
        plans().delete(request.invocation(), actor(request), id(request));
        return null;
    }

    private Object addStep(HttpServer.Request request) {
        // Adding a step answers 201 like creation, but returns the whole updated plan rather than
        // the step alone.
        MigrationPlan plan = plans().addStep(request.invocation(), actor(request), id(request),
                request.body());
        request.http().status(201);
        return encode(plan);
    }

    private Object reorder(HttpServer.Request request) {
        return encode(plans().reorder(request.invocation(), actor(request), id(request),
                request.body()));
    }

    private Object updateStep(HttpServer.Request request) {
        return encode(plans().updateStep(request.invocation(), actor(request), id(request),
                stepId(request), request.body()));
    }

    private Object deleteStep(HttpServer.Request request) {
        return encode(plans().deleteStep(request.invocation(), actor(request), id(request),
                stepId(request)));
    }

    private Object run(HttpServer.Request request) {
        // Run, retry, skip and rollback share one shape: plan id, step id and the raw body, with
        // the updated plan returned.
        return encode(plans().run(request.invocation(), actor(request), id(request),
                stepId(request), request.body()));
    }

    private Object retry(HttpServer.Request request) {
        return encode(plans().retry(request.invocation(), actor(request), id(request),
                stepId(request), request.body()));
    }

    private Object skip(HttpServer.Request request) {
        return encode(plans().skip(request.invocation(), actor(request), id(request),
                stepId(request), request.body()));
    }

    private Object rollback(HttpServer.Request request) {
        return encode(plans().rollback(request.invocation(), actor(request), id(request),
                stepId(request), request.body()));
    }

    private Object exceptions(HttpServer.Request request) {
        ObjectNode out = WireJson.object();
        // The service's node is nested under an exceptions key instead of being returned bare.
        out.set("exceptions", plans().exceptions(request.invocation(), id(request)));
        return out;
    }

    private Object report(HttpServer.Request request) {
        // A missing or blank version reaches the service as null; live is true only for the exact
        // lowercase text true, so True or 1 count as false.
        Integer version = version(request.http().queryParam("version"));
        boolean live = "true".equals(request.http().queryParam("live"));
        ObjectNode report = plans().report(request.invocation(), id(request), version, live);
        // The file name comes from the report itself: plan id p and version 3 give
        // migration-report-p-v3, and missing fields give an empty id or v0.
        String label = "migration-report-" + report.path("planId").asText() + "-v";
        label += report.path("version").asInt();
        // html wins over download when both are given; with neither, the report goes out as
        // ordinary JSON.
        if ("html".equals(request.http().queryParam("format"))) {
            // Both downloads are UTF-8 bytes named after the label plus the matching extension.
            byte[] page = MigrationPlans.html(report).getBytes(StandardCharsets.UTF_8);
            return new HttpServer.Download("text/html; charset=utf-8", label + ".html", page);
        }
        if ("true".equals(request.http().queryParam("download"))) {
            byte[] json = WireJson.write(report).getBytes(StandardCharsets.UTF_8);
            return new HttpServer.Download("application/json", label + ".json", json);
        }
        return report;
    }

    private Object snapshot(HttpServer.Request request) {
        // The snapshot record is answered with 201, as a newly created resource.
        ObjectNode record = plans().snapshot(request.invocation(), actor(request), id(request));
        request.http().status(201);
        return record;
    }

    private static ObjectNode encode(MigrationPlan plan) {
        return PlanJson.encode(plan, false);
    }

    private static Integer version(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            int version = Integer.parseInt(raw);
            // Zero and negatives raise a NumberFormatException so they share the parse-failure
            // path: 0, -2 and abc all give the same message, while +5 parses as 5.
            if (version < 1) {
                throw new NumberFormatException();
            }
            return version;
        } catch (NumberFormatException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "version must be a positive number");
        }
    }

    private static UUID id(HttpServer.Request request) {
        return ApiRoutes.uuid(request.http().pathParam("id"));
    }

    private static UUID stepId(HttpServer.Request request) {
        return ApiRoutes.uuid(request.http().pathParam("stepId"));
    }

    private String actor(HttpServer.Request request) {
        // Maps the web session's user to its user name, or null when the backend has no such user.
        return backend.user(request.web().user).map(user -> user.username()).orElse(null);
    }
}
