/*
 * Exposes entitlement catalog sources over HTTP: listing them, creating or replacing one per
 * issuer, deleting one and triggering a fetch, all delegated to WebBackend with the caller's
 * invocation. Request bodies are loosened into CatalogSource.create arguments by pins and integer,
 * and every response is a source status rendered by status.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.entitlements.CatalogSource;
import com.rennerio.scadaops.kernel.entitlements.CatalogSources;

import io.javalin.config.RoutesConfig;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/// HTTP routes for configuring and fetching entitlement catalog sources.
final class EntitlementCatalogSourceRoutes {
	private final WebBackend backend;

	EntitlementCatalogSourceRoutes(WebBackend backend) {
		this.backend = backend;
	}

	void register(RoutesConfig r, String v1, HttpServer server) {
		var base = v1 + "/entitlements/catalog-sources";
		r.get(base, server.authed(WebBackend.DIAGNOSTICS_READ, this::list));
		r.put(base + "/{issuer}", server.authed(WebBackend.DIAGNOSTICS_READ, this::set));
		r.delete(base + "/{issuer}", server.authed(WebBackend.DIAGNOSTICS_READ, this::remove));
		r.post(base + "/{issuer}/fetch", server.authed(WebBackend.DIAGNOSTICS_READ, this::fetch));
		backend.entitlementCatalogSources();
	}

	private Object list(HttpServer.Request q) {
		var out = WireJson.array();
		for (var status : backend.entitlementCatalogSources(q.invocation())) {
			out.add(status(status));
		}
		return out;
	}

	private Object set(HttpServer.Request q) {
		// A missing body becomes an empty object, so every path lookup below yields a missing node
		// and the url resolves to null.
		JsonNode body = q.body() == null ? WireJson.object() : q.body();
		var source = CatalogSource.create(q.http().pathParam("issuer"), body.path("url").asText(null),
				pins(body.path("trustedCertificates")), integer(body.path("timeoutSeconds")),
				integer(body.path("intervalMinutes")));
		return status(backend.setEntitlementCatalogSource(q.invocation(), source));
	}

	private Object remove(HttpServer.Request q) {
		backend.removeEntitlementCatalogSource(q.invocation(), q.http().pathParam("issuer"));
		return null;
	}

	private Object fetch(HttpServer.Request q) {
		return status(backend.fetchEntitlementCatalogSource(q.invocation(), q.http().pathParam("issuer")));
	}

	/**
	 * Renders the source settings together with its fetch history; absent instants and a missing
	 * lastSequence are written as JSON null rather than left out.
	 */
	static ObjectNode status(CatalogSources.Status status) {
		CatalogSource source = status.source();
		ObjectNode out = WireJson.object();
		out.put("issuer", source.issuer());
		out.put("url", source.url().toString());
		ArrayNode pins = out.putArray("trustedCertificates");
		source.trustedCertificates().forEach(pins::add);
		out.put("timeoutSeconds", source.timeout().toSeconds());
		out.put("intervalMinutes", source.interval().toMinutes());
		out.put("lastAttemptAt", text(status.lastAttemptAt()));
		out.put("lastSuccessAt", text(status.lastSuccessAt()));
		out.put("lastError", status.lastError());
		if (status.lastSequence() == null) {
			out.putNull("lastSequence");
		} else {
			out.put("lastSequence", status.lastSequence());
		}
		out.put("nextAttemptAt", text(status.nextAttemptAt()));
		return out;
	}

	private static List<String> pins(JsonNode node) {
		var out = new ArrayList<String>();
		// An absent or null field means no pins; a single non-array value such as "abc" becomes
		// the one-element list ["abc"], and array elements are each taken as text.
		if (node.isMissingNode() || node.isNull()) {
			return out;
		}
		if (!node.isArray()) {
			out.add(node.asText());
			return out;
		}
		for (var pin : node) {
			out.add(pin.asText());
		}
		return out;
	}

	private static Integer integer(JsonNode node) {
		if (node.isMissingNode() || node.isNull()) {
			return null;
		}
		// A whole number that fits in an int passes through. Anything else present, such as 2.5,
		// "10" or 3000000000, becomes -1, which stays distinct from null, the marker for an absent
		// field.
		return node.canConvertToInt() && node.isIntegralNumber() ? node.intValue() : -1;
	}

	private static String text(Instant at) {
		return at == null ? null : at.toString();
	}
}
