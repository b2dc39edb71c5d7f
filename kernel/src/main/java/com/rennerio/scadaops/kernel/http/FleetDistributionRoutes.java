/*
 * Serves fleet targets, their labels and receipts, desired project revisions and the distribution
 * plan over HTTP, and leaves all fleet state to the Distribution the backend returns. Every route
 * first passes the DIAGNOSTICS_READ gate, and each handler then makes its own check: reads need
 * host SERVICE_READ, label changes need host SETTINGS_EDIT, and applying, setting or removing a
 * revision or building a plan needs resource edit rights. Handlers fetch backend.distribution() on
 * each request and encode results with the Distribution or FleetCodec JSON helpers.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.fleet.DesiredRevision;
import com.rennerio.scadaops.kernel.fleet.Distribution;
import com.rennerio.scadaops.kernel.fleet.FleetCodec;
import com.rennerio.scadaops.kernel.fleet.FleetLabels;
import com.rennerio.scadaops.kernel.fleet.FleetStore;
import com.rennerio.scadaops.kernel.fleet.FleetTarget;
import com.rennerio.scadaops.kernel.fleet.TargetReceipt;
import com.rennerio.scadaops.sdk.Failure;

import io.javalin.config.RoutesConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** HTTP routes for fleet targets, labels, desired revisions and distribution plans. */
final class FleetDistributionRoutes {
    private final WebBackend backend;

    FleetDistributionRoutes(WebBackend backend) {
        this.backend = backend;
    }

    void register(RoutesConfig routes, String prefix, HttpServer server) {
        routes.get(prefix + "/fleet/targets", server.authed(WebBackend.DIAGNOSTICS_READ, this::targets));
        routes.put(prefix + "/fleet/targets/{id}/labels",
                server.authed(WebBackend.DIAGNOSTICS_READ, this::setLabels));
        routes.post(prefix + "/fleet/targets/{id}/apply",
                server.authed(WebBackend.DIAGNOSTICS_READ, this::apply));
        routes.get(prefix + "/fleet/targets/{id}/receipts",
                server.authed(WebBackend.DIAGNOSTICS_READ, this::receipts));
        routes.get(prefix + "/fleet/desired", server.authed(WebBackend.DIAGNOSTICS_READ, this::desired));
        routes.put(prefix + "/fleet/desired", server.authed(WebBackend.DIAGNOSTICS_READ, this::setDesired));
        routes.delete(prefix + "/fleet/desired/{id}",
                server.authed(WebBackend.DIAGNOSTICS_READ, this::removeDesired));
        routes.post(prefix + "/fleet/distribution/plan",
                server.authed(WebBackend.DIAGNOSTICS_READ, this::plan));
    }

    private Object targets(HttpServer.Request request) {
        backend.authorizeHost(request.invocation(), WebBackend.SERVICE_READ);
        Distribution distribution = backend.distribution();
        ArrayNode array = WireJson.array();
        for (FleetTarget target : distribution.targets()) {
            array.add(distribution.json(target));
        }
        return array;
    }

    private Object setLabels(HttpServer.Request request) {
        backend.authorizeHost(request.invocation(), WebBackend.SETTINGS_EDIT);
        UUID id = ApiRoutes.uuid(request.http().pathParam("id"));
        JsonNode body = request.body();
        Map<String, String> labels = FleetLabels
                .parse(body.path("labels"), "Label");
        // The inventory binding is only changed when the body names inventoryId;
        // a non-text value clears it.
        boolean setInventory = body.has("inventoryId");
        JsonNode inventory = body.path("inventoryId");
        // Omitting the key gives setInventory false with a null inventoryId. Both values are
        // passed on so that Distribution can tell "leave unchanged" apart from "clear".
        String inventoryId = inventory.isTextual() ? inventory.textValue() : null;
        Distribution distribution = backend.distribution();
        FleetTarget target = distribution.setLabels(
                request.invocation(), id, labels, setInventory, inventoryId);
        return distribution.json(target);
    }

    private Object apply(HttpServer.Request request) {
        backend.resources().authorizeEdit(request.invocation());
        UUID id = ApiRoutes.uuid(request.http().pathParam("id"));
        JsonNode body = request.body();
        UUID project = ApiRoutes.uuid(ApiRoutes.text(body, "projectId"));
        String version = body.path("version").asText(null);
        // A missing, JSON-null or blank version is rejected before any target lookup, so apply
        // never receives an empty revision.
        if (version == null || version.isBlank()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "version is required");
        }
        Distribution distribution = backend.distribution();
        // The target is looked up first, so an unknown id gives NOT_FOUND before
        // Distribution.apply is reached.
        FleetTarget target = distribution.target(id)
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Fleet target not found"));
        TargetReceipt receipt = distribution.apply(request.invocation(), target, new DesiredRevision(project, version), null);
        return FleetCodec.json(receipt);
    }

    private Object receipts(HttpServer.Request request) {
        backend.authorizeHost(request.invocation(), WebBackend.SERVICE_READ);
        UUID id = ApiRoutes.uuid(request.http().pathParam("id"));
        ArrayNode array = WireJson.array();
        // Receipts are fetched by the path id without first checking that the target exists;
        // whatever receipts() returns, even nothing, becomes the array.
        for (var receipt : backend.distribution().receipts(id)) {
            array.add(FleetCodec.json(receipt));
        }
        return array;
    }

    private Object desired(HttpServer.Request request) {
        backend.authorizeHost(request.invocation(), WebBackend.SERVICE_READ);
        Distribution distribution = backend.distribution();
        // Targets are read once and reused for every assignment, so all rows are matched against
        // the same snapshot of the list.
        List<FleetTarget> targets = distribution.targets();
        // Caches project names for this request. With three assignments for one project,
        // projectName reads the resource once and the other two reuse the cached name.
        Map<UUID, String> names = new HashMap<>();
        ArrayNode array = WireJson.array();
        for (FleetStore.Assignment assignment : distribution.assignments()) {
            String name = names.computeIfAbsent(assignment.projectId(),
                    p -> projectName(request, p));
            array.add(distribution.json(assignment, name, distribution.matching(assignment, targets)));
        }
        return array;
    }

    /**
     * Reads the project resource, parses its body JSON and returns its name field. A missing name,
     * a Failure from the read or unparsable JSON all fall back to the project id text, so one bad
     * project never fails the whole listing.
     */
    private String projectName(HttpServer.Request request, UUID projectId) {
        try {
            return WireJson.MAPPER.readTree(backend.resources()
                            .read(request.invocation(), projectId).content().bodyJson())
                    .path("name").asText(projectId.toString());
        } catch (Failure | IOException error) {
            return projectId.toString();
        }
    }

    private Object setDesired(HttpServer.Request request) {
        backend.resources().authorizeEdit(request.invocation());
        JsonNode body = request.body();
        UUID project = ApiRoutes.uuid(ApiRoutes.text(body, "projectId"));
        String version = body.path("version").asText(null);
        Map<String, String> selector = FleetLabels
                .parse(body.path("selector"), "Selector");
        Distribution distribution = backend.distribution();
        FleetStore.Assignment assignment = distribution.setDesired(
                request.invocation(), project, version, selector);
        // The response uses the same row shape as the desired listing, with the saved assignment
        // matched against the current targets.
        return distribution.json(assignment, projectName(request, project),
                distribution.matching(assignment, distribution.targets()));
    }

    private Object removeDesired(HttpServer.Request request) {
        backend.resources().authorizeEdit(request.invocation());
        UUID id = ApiRoutes.uuid(request.http().pathParam("id"));
        backend.distribution().removeDesired(request.invocation(), id);
        // Nothing is returned on success.
        return null;
    }

    private Object plan(HttpServer.Request request) {
        backend.resources().authorizeEdit(request.invocation());
        Distribution distribution = backend.distribution();
        ArrayNode array = WireJson.array();
        // The plan is recomputed from the current state on every call, and its rows are encoded in
        // the order plan returns them.
        for (Distribution.Row row : distribution.plan(request.invocation())) {
            array.add(distribution.json(row));
        }
        return array;
    }

}
