/*
 * Registers the read-only listing of module licences, which ModuleLicenses renders from the
 * backend's view for the caller's invocation, and hooks the entitlement health checks into the
 * health monitor when the routes are registered.
 */
package com.rennerio.scadaops.kernel.http;

import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.entitlements.ModuleLicenses;

import io.javalin.config.RoutesConfig;

/// HTTP route listing the module licences seen by the entitlement service.
final class EntitlementModuleRoutes {
	private final WebBackend backend;

	EntitlementModuleRoutes(WebBackend backend) {
		this.backend = backend;
	}

	void register(RoutesConfig r, String v1, HttpServer server) {
		r.get(v1 + "/entitlements/modules", server.authed(WebBackend.DIAGNOSTICS_READ, this::modules));
		// Adds the entitlement health checks to the health monitor.
		backend.healthMonitor().also(backend::entitlementHealthChecks);
	}

	private Object modules(HttpServer.Request q) {
		return ModuleLicenses.json(backend.moduleLicenses(q.invocation()));
	}
}
