/*
 * Exposes the entitlement trust status over HTTP and lets a caller import a catalog or acknowledge
 * a suspected clock rollback. All three handlers pass the request invocation to the backend, get
 * back a TrustView and run it through encode, so every response has the same JSON shape. The two
 * writing routes also pass an actor, the username resolved from the web session user.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.entitlements.TrustState;
import com.rennerio.scadaops.kernel.entitlements.TrustView;

import io.javalin.config.RoutesConfig;

import java.time.Instant;

/** Entitlement trust status, catalog import and clock acknowledgement routes. */
final class EntitlementTrustRoutes {
    private final WebBackend backend;

    EntitlementTrustRoutes(WebBackend backend) {
        this.backend = backend;
    }

    /**
     * All three routes share the DIAGNOSTICS_READ gate of server.authed, and these handlers add no
     * permission check of their own.
     */
    void register(RoutesConfig routes, String prefix, HttpServer server) {
        routes.get(prefix + "/entitlements/trust", server.authed(WebBackend.DIAGNOSTICS_READ, this::trust));
        routes.post(prefix + "/entitlements/catalog",
                server.authed(WebBackend.DIAGNOSTICS_READ, this::importCatalog));
        routes.post(prefix + "/entitlements/trust/clock",
                server.authed(WebBackend.DIAGNOSTICS_READ, this::acknowledgeClock));
    }

    private Object trust(HttpServer.Request request) {
        return encode(backend.entitlementTrust(request.invocation()));
    }

    private Object importCatalog(HttpServer.Request request) {
        // The raw request body is forwarded as is, so parsing and checking the catalog happen in
        // the backend.
        return encode(backend.importEntitlementCatalog(request.invocation(), actor(request), request.body()));
    }

    private Object acknowledgeClock(HttpServer.Request request) {
        // A missing body, or a reason that is absent or JSON null, yields a null reason rather
        // than an error, because path() returns a missing node and asText(null) maps it to null.
        String reason = request.body() == null ? null : request.body().path("reason").asText(null);
        return encode(backend.acknowledgeEntitlementClock(request.invocation(), actor(request), reason));
    }

    private ObjectNode encode(TrustView view) {
        // Fields come from two sources: the TrustView for the evaluated status, and a separately
        // read TrustState for the uncertain count and the last evaluation time.
        TrustState trust = backend.entitlementTrust();
        ObjectNode out = WireJson.object();
        out.put("highWaterMark", view.highWaterMark().toString());
        out.put("clockRollbackSuspected", view.clockRollbackSuspected());
        TrustView.CatalogStatus newest = view.newestCatalog();
        // With no catalog imported, newest is null and both catalog fields are written as JSON
        // null instead of being left out.
        out.put("catalogRefreshedAt", newest == null ? null : newest.importedAt().toString());
        out.put("catalogSource", newest == null ? null : newest.source());
        out.put("catalogStale", view.stale());
        // The uncertain count is only reported while the view itself is uncertain.
        out.put("uncertainCount", view.uncertain() ? trust.uncertainCount() : 0);
        out.put("lastEvaluatedAt", trust.lastEvaluatedAt().toString());
        out.put("gatewayClock", view.wallClock().toString());
        out.put("evaluationTime", view.now().toString());
        out.put("uncertain", view.uncertain());
        ArrayNode reasons = out.putArray("uncertainReasons");
        view.uncertainReasons().forEach(reasons::add);
        // When there is no acknowledgement, the helper returns null and Jackson stores a JSON null
        // under clockAcknowledgement.
        out.set("clockAcknowledgement", acknowledgement(view.acknowledgement()));
        ArrayNode catalogs = out.putArray("catalogs");
        for (TrustView.CatalogStatus status : view.catalogs()) {
            catalogs.add(catalog(status));
        }
        return out;
    }

    /**
     * Returns null rather than an empty object when there is no acknowledgement; at and mark go
     * through text, so a missing instant becomes null.
     */
    private static ObjectNode acknowledgement(TrustView.ClockAcknowledgement ack) {
        if (ack == null) {
            return null;
        }
        ObjectNode out = WireJson.object();
        out.put("at", text(ack.at()));
        out.put("highWaterMark", text(ack.mark()));
        out.put("by", ack.by());
        out.put("reason", ack.reason());
        return out;
    }

    /**
     * Only the counts of revoked grants and revoked issuer keys are emitted, not their contents.
     * issuedAt and nextUpdateBefore are formatted without a null check, unlike importedAt.
     */
    private static ObjectNode catalog(TrustView.CatalogStatus status) {
        ObjectNode out = WireJson.object();
        out.put("issuer", status.catalog().issuer());
        out.put("sequence", status.catalog().sequence());
        out.put("issuedAt", status.catalog().issuedAt().toString());
        out.put("nextUpdateBefore", status.catalog().nextUpdateBefore().toString());
        out.put("importedAt", text(status.importedAt()));
        out.put("source", status.source());
        out.put("trusted", status.trusted());
        out.put("stale", status.stale());
        out.put("revokedGrants", status.catalog().revokedGrants().size());
        out.put("revokedIssuerKeys", status.catalog().revokedIssuerKeys().size());
        return out;
    }

    private static String text(Instant at) {
        return at == null ? null : at.toString();
    }

    /**
     * Resolves the session user to a username; an unknown user yields a null actor instead of
     * failing the request.
     */
    private String actor(HttpServer.Request request) {
        return backend.user(request.web().user).map(u -> u.username()).orElse(null);
    }
}
