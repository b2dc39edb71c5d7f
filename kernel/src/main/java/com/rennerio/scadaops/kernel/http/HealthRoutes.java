/*
 * Serves the operator side of /api/v1/health*: the service health, its settings (GET and PUT) and
 * the redundancy check, for signed-in callers. The open GET /health that probes use is ApiRoutes'.
 * HttpServer's Host check and the standby gate let /api/v1/health* through, so a standby node
 * answers these too.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.HealthMonitor;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;

import io.javalin.config.RoutesConfig;

/** The service health with its settings, and the redundancy check. */
final class HealthRoutes {

    private final WebBackend backend;

    HealthRoutes(WebBackend backend) {
        this.backend = backend;
    }

    void register(RoutesConfig r, String v1, HttpServer server) {
        r.get(v1 + "/health/services", server.authed(WebBackend.SERVICE_READ,
                q -> backend.healthMonitor().servicesJson()));
        r.get(v1 + "/health/settings", server.authed(q -> backend.healthSettings(q.invocation()).toJson()));
        r.put(v1 + "/health/settings", server.authed(
                q -> backend.updateHealthSettings(q.invocation(), q.body()).toJson()));
        r.get(v1 + "/health/redundancy", server.authed(WebBackend.SERVICE_READ, q -> redundancy()));
    }

    private ObjectNode redundancy() {
        if (backend.redundancy().isEmpty()) {
            throw new Failure(Failure.Code.NOT_FOUND, "This gateway is not part of a redundant pair");
        }
        // Rendered like the checks of /system/health.
        HealthMonitor.Check check = backend.redundancyHealth();
        ObjectNode node = WireJson.object();
        node.put("id", check.id());
        node.put("status", check.status().name());
        node.put("subject", check.subject());
        node.put("message", check.message());
        node.put("runbook", check.runbook());
        return node;
    }
}
