/*
 * Exposes the identity-migration API: an inventory, create, read, update and delete on migration
 * sessions, planning and applying an import, and each session's identities, report, remembered
 * choices, history and retirement. Each handler fetches the MigrationIdentities service from the
 * backend on every call, passes it the caller's invocation with the path id and body, and returns
 * either the service result as is or a JSON wrapper it builds. Sessions are encoded through the
 * service instance, while identities, choices, history entries and retire candidates use its
 * static encode overloads. History is the only view that also maps actor ids to display names.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.migration.identity.Identity;
import com.rennerio.scadaops.kernel.migration.identity.ImportPlan;
import com.rennerio.scadaops.kernel.migration.identity.MigrationIdentities;
import com.rennerio.scadaops.kernel.migration.identity.MigrationSession;
import com.rennerio.scadaops.kernel.migration.identity.MigrationStore;

import io.javalin.config.RoutesConfig;

import java.util.UUID;

/** Migration sessions, the identity report and resolved plans. */
final class MigrationIdentityRoutes {

    /**
     * Supplies the identity service and actor name lookup; no other state is held, so nothing
     * carries over between requests.
     */
    private final WebBackend backend;

    MigrationIdentityRoutes(WebBackend backend) {
        this.backend = backend;
    }

    void register(RoutesConfig api, String base, HttpServer auth) {
        // Inventory is the only route not scoped to a session id.
        api.get(base + "/migration/inventory", auth.authed(this::inventory));
        api.get(base + "/migration/sessions", auth.authed(this::list));
        api.post(base + "/migration/sessions", auth.authed(this::create));
        api.get(base + "/migration/sessions/{id}", auth.authed(this::detail));
        api.put(base + "/migration/sessions/{id}", auth.authed(this::update));
        api.delete(base + "/migration/sessions/{id}", auth.authed(this::delete));
        api.post(base + "/migration/sessions/{id}/plan", auth.authed(this::plan));
        api.post(base + "/migration/sessions/{id}/apply", auth.authed(this::apply));
        api.get(base + "/migration/sessions/{id}/identities", auth.authed(this::identities));
        api.get(base + "/migration/sessions/{id}/report", auth.authed(this::report));
        api.get(base + "/migration/sessions/{id}/choices", auth.authed(this::choices));
        api.delete(base + "/migration/sessions/{id}/choices", auth.authed(this::forgetChoice));
        api.get(base + "/migration/sessions/{id}/history", auth.authed(this::history));
        api.get(base + "/migration/sessions/{id}/retire-candidates",
                auth.authed(this::candidates));
        api.post(base + "/migration/sessions/{id}/retire", auth.authed(this::retire));
    }

    /**
     * Looked up on each call instead of being cached in a field, so each handler uses whatever
     * service the backend returns at that moment.
     */
    private MigrationIdentities service() {
        return backend.migrationIdentities();
    }

    private Object inventory(HttpServer.Request request) {
        // The service result goes out unchanged; its JSON shape is defined by the service.
        return service().inventory(request.invocation());
    }

    private Object list(HttpServer.Request request) {
        MigrationIdentities service = service();
        ObjectNode out = WireJson.object();
        ArrayNode sessions = out.putArray("sessions");
        // Encoding a session needs the service instance, unlike the static encoders used for
        // identities, choices and candidates below.
        for (MigrationSession session : service.sessions(request.invocation())) {
            sessions.add(service.encode(session));
        }
        return out;
    }

    private Object create(HttpServer.Request request) {
        MigrationIdentities service = service();
        MigrationSession session = service.create(request.invocation(), request.body());
        // 201 marks a created session; the body is that session encoded.
        request.http().status(201);
        return service.encode(session);
    }

    private Object detail(HttpServer.Request request) {
        MigrationIdentities service = service();
        return service.encode(service.session(request.invocation(), id(request)));
    }

    private Object update(HttpServer.Request request) {
        MigrationIdentities service = service();
        return service.encode(
                service.update(request.invocation(), id(request), request.body()));
    }

    private Object delete(HttpServer.Request request) {
        // No body is returned for a delete; the null result is handed to HttpServer as is.
        service().delete(request.invocation(), id(request));
        return null;
    }

    private Object plan(HttpServer.Request request) {
        // The raw request body is passed through untouched; this class parses nothing for planning
        // or applying.
        return service().plan(request.invocation(), id(request), request.body());
    }

    private Object apply(HttpServer.Request request) {
        return service().apply(request.invocation(), id(request), request.body());
    }

    private Object identities(HttpServer.Request request) {
        ObjectNode out = WireJson.object();
        ArrayNode array = out.putArray("identities");
        for (Identity identity : service().identities(request.invocation(), id(request))) {
            array.add(MigrationIdentities.encode(identity));
        }
        return out;
    }

    private Object report(HttpServer.Request request) {
        return service().report(request.invocation(), id(request));
    }

    private Object choices(HttpServer.Request request) {
        ObjectNode out = WireJson.object();
        ArrayNode array = out.putArray("choices");
        for (MigrationStore.Choice choice
                : service().rememberedChoices(request.invocation(), id(request))) {
            array.add(MigrationIdentities.encode(choice));
        }
        return out;
    }

    private Object forgetChoice(HttpServer.Request request) {
        // Javalin returns null for a missing query parameter, so scope or key can reach
        // forgetChoice as null.
        String scope = request.http().queryParam("scope");
        String key = request.http().queryParam("key");
        service().forgetChoice(request.invocation(), id(request), scope, key);
        return null;
    }

    private Object history(HttpServer.Request request) {
        ObjectNode out = WireJson.object();
        ArrayNode array = out.putArray("history");
        for (MigrationStore.HistoryEntry entry
                : service().history(request.invocation(), id(request))) {
            ObjectNode node = MigrationIdentities.encode(entry);
            // A null actor id stays JSON null; otherwise the static encoding is extended with the
            // backend's display name for that actor.
            node.put("actor", entry.actorId() == null ? null : backend.actorName(entry.actorId()));
            array.add(node);
        }
        return out;
    }

    private Object candidates(HttpServer.Request request) {
        ObjectNode out = WireJson.object();
        ArrayNode array = out.putArray("retireCandidates");
        for (ImportPlan.Retire candidate
                : service().retireCandidates(request.invocation(), id(request))) {
            array.add(MigrationIdentities.encode(candidate));
        }
        return out;
    }

    private Object retire(HttpServer.Request request) {
        // Like plan and apply, the body reaches the service without any parsing here.
        return service().retire(request.invocation(), id(request), request.body());
    }

    private static UUID id(HttpServer.Request request) {
        // Every session route reads its id through this helper, so all of them parse the path id
        // the same way.
        return ApiRoutes.uuid(request.http().pathParam("id"));
    }
}
