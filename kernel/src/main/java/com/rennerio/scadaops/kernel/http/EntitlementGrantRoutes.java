/*
 * Serves the operator endpoints of the entitlement service. Each handler first asks WebBackend to
 * authorize a read or an edit for the invocation, then calls EntitlementService and turns the
 * result into JSON with the static wire-form helpers. The GET overview assembles policy, issuers,
 * grants, per-module rollups and a trust summary from a single read of the evaluations. The other
 * routes install or remove grants and issuers and replace the policy, and creations answer 201
 * with the created item.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.entitlements.EntitlementPolicy;
import com.rennerio.scadaops.kernel.entitlements.NoProviderPolicy;
import com.rennerio.scadaops.kernel.entitlements.TrustedIssuer;
import com.rennerio.scadaops.sdk.Failure;

import io.javalin.config.RoutesConfig;

import java.util.List;

/// The operator surface of the entitlement service: grants, issuers, policy, evaluations and
/// the read-only operations status.
final class EntitlementGrantRoutes {
	private final WebBackend backend;

	EntitlementGrantRoutes(WebBackend backend) {
		this.backend = backend;
	}

	void register(RoutesConfig r, String v1, HttpServer server) {
		var base = v1 + "/entitlements";
		r.get(base, server.authed(WebBackend.DIAGNOSTICS_READ, this::overview));
		r.get(base + "/evaluations", server.authed(WebBackend.DIAGNOSTICS_READ, this::evaluations));
		r.post(base + "/grants", server.authed(WebBackend.DIAGNOSTICS_READ, this::install));
		r.delete(base + "/grants/{id}", server.authed(WebBackend.DIAGNOSTICS_READ, this::removeGrant));
		r.post(base + "/issuers", server.authed(WebBackend.DIAGNOSTICS_READ, this::addIssuer));
		r.delete(base + "/issuers/{id}",
				server.authed(WebBackend.DIAGNOSTICS_READ, this::removeIssuer));
		r.put(base + "/policy", server.authed(WebBackend.DIAGNOSTICS_READ, this::policy));
	}

	private com.rennerio.scadaops.kernel.entitlements.EntitlementService service() {
		return backend.entitlements();
	}

	private Object overview(HttpServer.Request q) {
		// Authorization runs before any service call, so a refused caller never reaches
		// entitlement state.
		backend.authorizeEntitlementsRead(q.invocation());
		var service = service();
		var node = WireJson.object();
		var gatewayId = service.gatewayId();
		// A missing gateway id is sent as an empty string, not null.
		node.put("gatewayId", gatewayId == null ? "" : gatewayId);
		node.set("policy", policy(service.policy()));
		var issuers = node.putArray("issuers");
		for (var issuer : service.issuers()) {
			issuers.add(issuer(issuer));
		}
		var grants = node.putArray("grants");
		for (var grant : service.grants()) {
			grants.add(grant(grant));
		}
		// Read once and shared by modules and trust, so the module rollup and uncertainCount
		// describe the same list.
		var evaluations = service.evaluations();
		node.set("modules", modules(service, evaluations));
		node.set("trust", trust(service.evaluator().trust().now(), evaluations));
		return node;
	}

	private Object evaluations(HttpServer.Request q) {
		backend.authorizeEntitlementsRead(q.invocation());
		var out = WireJson.array();
		for (var status : service().evaluations()) {
			out.add(status(status));
		}
		return out;
	}

	private Object install(HttpServer.Request q) {
		backend.authorizeEntitlementsEdit(q.invocation());
		var document = q.http().body();
		var view = service().install(q.invocation(), document);
		// The status is set only after install returns, so an install that throws never answers
		// 201.
		q.http().status(201);
		return grant(view);
	}

	private Object removeGrant(HttpServer.Request q) {
		backend.authorizeEntitlementsEdit(q.invocation());
		service().removeGrant(q.invocation(), ApiRoutes.uuid(q.http().pathParam("id")));
		return null;
	}

	private Object addIssuer(HttpServer.Request q) {
		backend.authorizeEntitlementsEdit(q.invocation());
		var body = q.body();
		var issuer = service().addIssuer(q.invocation(), text(body, "id"), text(body, "name"),
				text(body, "publicKey"));
		q.http().status(201);
		return issuer(issuer);
	}

	private Object removeIssuer(HttpServer.Request q) {
		backend.authorizeEntitlementsEdit(q.invocation());
		// Revocation happens only for the exact query value true; TRUE, 1 or a missing parameter
		// remove the issuer without revoking.
		boolean revoke = "true".equals(q.http().queryParam("revoke"));
		service().removeIssuer(q.invocation(), q.http().pathParam("id"), revoke);
		return null;
	}

	private Object policy(HttpServer.Request q) {
		backend.authorizeEntitlementsEdit(q.invocation());
		var body = q.body();
		// Both fields are parsed before setPolicy is called, so a bad value fails the request
		// without calling it.
		var noProvider = noProvider(body.path("noProvider"));
		int days = days(body.path("evaluationDays"));
		return policy(service().setPolicy(q.invocation(), noProvider, days));
	}

	// -- Wire form.

	static ObjectNode policy(EntitlementPolicy policy) {
		var node = WireJson.object();
		node.put("noProvider", policy.noProvider().name());
		node.put("evaluationDays", policy.evaluationDays());
		node.put("evaluationStartedAt", text(policy.evaluationStartedAt()));
		return node;
	}

	static ObjectNode issuer(TrustedIssuer issuer) {
		var node = WireJson.object();
		node.put("id", issuer.id());
		node.put("name", issuer.name());
		node.put("publicKey", issuer.publicKey());
		node.put("fingerprint", issuer.fingerprint());
		node.put("addedAt", text(issuer.addedAt()));
		node.put("revokedAt", text(issuer.revokedAt()));
		return node;
	}

	static ObjectNode grant(com.rennerio.scadaops.kernel.entitlements.EntitlementService.GrantView view) {
		var grant = view.grant();
		var node = WireJson.object();
		node.put("grantId", grant.grantId().toString());
		node.put("issuer", grant.issuer());
		node.put("subject", grant.subject());
		node.put("product", grant.product());
		node.put("edition", grant.edition());
		var capabilities = node.putArray("capabilities");
		// Capabilities and limits are written in sorted order through TreeSet and TreeMap, giving
		// a stable wire form; duplicate capabilities collapse to one.
		for (var capability : new java.util.TreeSet<>(grant.capabilities())) {
			capabilities.add(capability);
		}
		node.put("notBefore", text(grant.notBefore()));
		node.put("expiresAt", text(grant.expiresAt()));
		node.put("graceSeconds", grant.grace().toSeconds());
		node.put("evaluation", grant.evaluation());
		var limits = node.putObject("limits");
		for (var limit : new java.util.TreeMap<>(grant.limits()).entrySet()) {
			limits.put(limit.getKey(), limit.getValue());
		}
		node.put("status", view.status());
		node.put("reason", view.reason());
		node.put("installedAt", text(view.installedAt()));
		return node;
	}

	static ObjectNode status(com.rennerio.scadaops.sdk.entitlements.EvaluationStatus status) {
		var node = WireJson.object();
		node.put("moduleId", status.moduleId());
		node.put("capability", status.capability());
		node.put("state", status.state().name());
		node.put("effective", status.effective());
		node.put("behavior", status.behavior().name());
		// A null grant id is written as JSON null rather than the text null.
		node.put("grantId", status.grantId() == null ? null : status.grantId().toString());
		node.put("expiresAt", text(status.expiresAt()));
		node.put("graceUntil", text(status.graceUntil()));
		node.put("uncertain", status.uncertain());
		node.put("reason", status.reason());
		return node;
	}

	/// Evaluations grouped by module, with the worst state rolled up per module.
	private static ArrayNode modules(com.rennerio.scadaops.kernel.entitlements.EntitlementService service,
			List<com.rennerio.scadaops.sdk.entitlements.EvaluationStatus> evaluations) {
		// LinkedHashMap keeps modules in the order they first appear in the evaluations, and each
		// module keeps its capabilities in their original order.
		var byModule = new java.util.LinkedHashMap<String, java.util.List<com.rennerio.scadaops.sdk.entitlements.EvaluationStatus>>();
		for (var status : evaluations) {
			byModule.computeIfAbsent(status.moduleId(), id -> new java.util.ArrayList<>()).add(status);
		}
		var out = WireJson.array();
		for (var entry : byModule.entrySet()) {
			// A module the evaluator returns no product for gets a null product field.
			var product = service.evaluator().product(entry.getKey());
			var node = module(entry.getKey(), product, entry.getValue());
			node.set("limits", limits(service.limits(entry.getKey())));
			out.add(node);
		}
		return out;
	}

	private static ObjectNode module(String moduleId,
			com.rennerio.scadaops.sdk.entitlements.ProductDescriptor product,
			java.util.List<com.rennerio.scadaops.sdk.entitlements.EvaluationStatus> capabilities) {
		var node = WireJson.object();
		node.put("moduleId", moduleId);
		// Name and version are always sent as null from here.
		node.putNull("moduleName");
		node.putNull("version");
		node.set("product", product == null ? null : product(product));
		node.put("state", worst(capabilities).name());
		// True if any single capability is in EVALUATION, even when the rolled-up state is more
		// severe.
		node.put("evaluation", capabilities.stream().anyMatch(
				c -> c.state() == com.rennerio.scadaops.sdk.entitlements.EntitlementState.EVALUATION));
		var list = node.putArray("capabilities");
		for (var status : capabilities) {
			list.add(status(status));
		}
		return node;
	}

	private static ObjectNode limits(java.util.Map<String, Long> limits) {
		var node = WireJson.object();
		for (var limit : new java.util.TreeMap<>(limits).entrySet()) {
			node.put(limit.getKey(), limit.getValue());
		}
		return node;
	}

	private static ObjectNode product(com.rennerio.scadaops.sdk.entitlements.ProductDescriptor product) {
		var node = WireJson.object();
		node.put("moduleId", product.moduleId());
		node.put("product", product.product());
		node.put("edition", product.edition());
		var protectedCaps = node.putObject("protectedCapabilities");
		for (var entry : new java.util.TreeMap<>(product.protectedCapabilities()).entrySet()) {
			protectedCaps.put(entry.getKey(), entry.getValue().name());
		}
		return node;
	}

	/// Rolls per-capability states up to the module line by the least favourable one.
	static com.rennerio.scadaops.sdk.entitlements.EntitlementState worst(
			java.util.List<com.rennerio.scadaops.sdk.entitlements.EvaluationStatus> capabilities) {
		// With no capabilities the result stays UNPROTECTED. Only a strictly higher rank replaces
		// it, so the first status wins among equal ranks. For an effective GRACE status (3)
		// followed by a non-effective one (4), the second one's state is returned.
		var worst = com.rennerio.scadaops.sdk.entitlements.EntitlementState.UNPROTECTED;
		int rank = -1;
		for (var status : capabilities) {
			int next = severity(status);
			if (next > rank) {
				rank = next;
				worst = status.state();
			}
		}
		return worst;
	}

	private static int severity(com.rennerio.scadaops.sdk.entitlements.EvaluationStatus status) {
		// From worst: INVALID 5, any other non-effective status 4, GRACE 3, EVALUATION 2, any
		// other state 1, UNPROTECTED 0. A non-effective EVALUATION capability therefore outranks
		// an effective GRACE one.
		if (status.state() == com.rennerio.scadaops.sdk.entitlements.EntitlementState.INVALID) {
			return 5;
		}
		if (!status.effective()) {
			return 4;
		}
		if (status.state() == com.rennerio.scadaops.sdk.entitlements.EntitlementState.GRACE) {
			return 3;
		}
		if (status.state() == com.rennerio.scadaops.sdk.entitlements.EntitlementState.EVALUATION) {
			return 2;
		}
		return status.state() == com.rennerio.scadaops.sdk.entitlements.EntitlementState.UNPROTECTED ? 0 : 1;
	}

	/// Trust summary; the catalog fields are reported as empty.
	private static ObjectNode trust(java.time.Instant now,
			java.util.List<com.rennerio.scadaops.sdk.entitlements.EvaluationStatus> evaluations) {
		var node = WireJson.object();
		// Both timestamps come from the same trust clock reading, while the rollback and catalog
		// fields are fixed values.
		node.put("highWaterMark", now.toString());
		node.put("clockRollbackSuspected", false);
		node.putNull("catalogRefreshedAt");
		node.putNull("catalogSource");
		node.put("catalogStale", false);
		node.put("uncertainCount", evaluations.stream()
				.filter(com.rennerio.scadaops.sdk.entitlements.EvaluationStatus::uncertain).count());
		node.put("lastEvaluatedAt", now.toString());
		return node;
	}

	private static NoProviderPolicy noProvider(JsonNode node) {
		try {
			// A missing field becomes the empty string, which valueOf rejects just like an unknown
			// or differently cased name, so both end as INVALID_CONFIGURATION.
			return NoProviderPolicy.valueOf(node.asText(""));
		} catch (IllegalArgumentException unknown) {
			throw new Failure(Failure.Code.INVALID_CONFIGURATION,
					"noProvider must be ALLOW_ALL, EVALUATION or RESTRICT_PROTECTED");
		}
	}

	private static int days(JsonNode node) {
		if (node.isMissingNode() || node.isNull()) {
			// Absent or null means the 30-day default. 14 is taken as is, while 14.5, "14" or a
			// value beyond int range fail. Zero and negative values are not rejected here.
			return 30;
		}
		if (!node.isIntegralNumber() || !node.canConvertToInt()) {
			throw new Failure(Failure.Code.INVALID_CONFIGURATION,
					"evaluationDays must be a whole number of days");
		}
		return node.intValue();
	}

	private static String text(JsonNode body, String field) {
		var node = body.path(field);
		// Non-text values such as numbers are treated as absent and passed on as null.
		return node.isTextual() ? node.textValue() : null;
	}

	private static String text(java.time.Instant instant) {
		return instant == null ? null : instant.toString();
	}
}
