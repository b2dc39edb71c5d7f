/*
 * Builds, signs and checks the small status document one gateway gossips to its fleet peers. build
 * puts together the identity fields, a summary of each active module and a bounded copy of the
 * health result into one ObjectNode. sign wraps that node in an envelope with the public key and a
 * signature over canonical bytes. verify runs on the receiving side and checks the purpose, then
 * the key's fingerprint against the pinned one, then the signature. sign and verify both get their
 * signed bytes from canonical, so the two sides stay in step. All methods are static and keep no
 * state.
 */
package com.rennerio.scadaops.kernel.fleet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.kernel.HealthMonitor;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.kernel.network.NetworkIdentity;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

/**
 * A small, signed "what is this gateway and how is it doing" document that a fleet link ships
 * to its peers.
 *
 * <p>The report is not the whole kernel's state. It is enough to show a site tile: the modules
 * it runs, its environment, its version, and the result its health engine already computed.
 *
 * <p>The report is signed by the gateway that produced it, with the gateway's network identity,
 * over a canonical encoding of the report itself. A peer verifies it against the key the link
 * pinned.
 *
 * <p>Pure: no filesystem, no storage, no HTTP.
 */
public final class SiteReport {

  /** What a gossip payload is, so a peer can reject an unknown kind without guessing. */
  public static final String PURPOSE = "scadaops-fleet-report-v1";

  /** One report, bounded: at most this many health checks are carried. */
  static final int MAX_CHECKS = 64;

  /**
   * Only static methods are offered, so no instance is ever made.
   */
  private SiteReport() {}

  /**
   * Build this gateway's gossip document. Module summaries carry the module, its version and
   * its lifecycle state only, never its configuration.
   */
  public static ObjectNode build(
      UUID gatewayId,
      String name,
      String environment,
      String version,
      JsonNode modules,
      HealthMonitor.Snapshot health,
      Instant now) {
    ObjectNode report = WireJson.object();
    report.put("purpose", PURPOSE);
    report.put("gatewayId", gatewayId.toString());
    report.put("name", name);
    // A missing environment is written as an explicit JSON null, so a peer always finds the field.
    if (environment == null) {
      report.putNull("environment");
    } else {
      report.put("environment", environment);
    }
    report.put("version", version);
    // The caller supplies the clock, and Instant.toString renders it as an ISO-8601 UTC instant.
    report.put("reportedAt", now.toString());

    ArrayNode list = report.putArray("modules");
    // path("items") on an absent field yields a missing node, and iterating that adds nothing, so
    // the modules array is then empty. A field missing from a module reads as an empty string.
    for (JsonNode module : modules.path("items")) {
      // asBoolean(true) treats a module without an "active" flag as active. Only an explicit
      // false, or a value that reads as false, drops the module.
      if (!module.path("active").asBoolean(true)) continue;
      ObjectNode item = list.addObject();
      item.put("moduleId", module.path("moduleId").asText());
      item.put("version", module.path("version").asText());
      item.put("state", module.path("state").asText());
    }

    report.set("health", health(health));
    return report;
  }

  private static ObjectNode health(HealthMonitor.Snapshot snapshot) {
    ObjectNode body = WireJson.object();
    // Without a snapshot the health object keeps the same three fields, so readers need no special
    // shape.
    if (snapshot == null) {
      body.put("status", "UNKNOWN");
      body.putNull("checkedAt");
      body.putArray("checks");
      return body;
    }
    body.put("status", snapshot.status().name());
    body.put("checkedAt", snapshot.checkedAt().toString());
    ArrayNode checks = body.putArray("checks");
    // The bound is checked before each add, so 70 checks give the first 64 and the rest are
    // dropped.
    for (HealthMonitor.Check check : snapshot.checks()) {
      // A report summarises: past this bound the remaining checks are left out.
      if (checks.size() >= MAX_CHECKS) break;
      ObjectNode item = checks.addObject();
      item.put("id", check.id());
      item.put("status", check.status().name());
      item.put("subject", check.subject());
      item.put("message", check.message());
    }
    return body;
  }

  /** Sign a report with this gateway's identity. */
  public static ObjectNode sign(ObjectNode report, NetworkIdentity identity) {
    // The signature covers only the report object; the key and signature sit beside it in the
    // envelope.
    ObjectNode envelope = WireJson.object();
    envelope.set("report", report);
    envelope.put("publicKey", identity.publicKey());
    envelope.put("signature", identity.sign(canonical(report)));
    return envelope;
  }

  /** A received report, verified or not, and the reason when it is not. */
  public record Verified(JsonNode report, String error) {
    /**
     * Every failing path in verify passes a null report, so a caller must check ok before using
     * report.
     */
    public boolean ok() {
      return error == null;
    }
  }

  /**
   * Check a received report against the key its link pinned. Both must hold: the report
   * carries a key whose fingerprint is the pinned one, and that key's signature covers the
   * report.
   */
  public static Verified verify(JsonNode envelope, String expectedFingerprint) {
    JsonNode report = envelope.path("report");
    // Unknown payload kinds are turned away before any key or signature work is done.
    if (!report.isObject() || !PURPOSE.equals(report.path("purpose").asText())) {
      return new Verified(null, "not a fleet report");
    }
    String publicKey = envelope.path("publicKey").asText(null);
    String fingerprint = NetworkIdentity.fingerprintOf(publicKey);
    String pinned = NetworkIdentity.normalizeFingerprint(expectedFingerprint);
    // The fingerprint is matched before the signature. A report properly signed by some other key
    // is still refused, and a null on either side counts as a mismatch.
    if (fingerprint == null || pinned == null || !fingerprint.equals(pinned)) {
      // Either way the report is not from the peer this link is pinned to.
      return new Verified(null, "the report's key is not the one the link pins");
    }
    String signature = envelope.path("signature").asText(null);
    // The bytes are recomputed from the received report, so key order or whitespace changes in
    // transit do not break the match.
    if (!NetworkIdentity.verify(publicKey, signature, canonical(report))) {
      return new Verified(null, "the report's signature does not match");
    }
    return new Verified(report, null);
  }

  /** The bytes a report is signed over. Canonical, so the signature survives re-parsing. */
  static byte[] canonical(JsonNode report) {
    // sign and verify both depend on this encoding. Changing it makes every gateway using the old
    // encoding fail verification with the new one.
    return CanonicalJson.canonicalObject(report.toString()).getBytes(StandardCharsets.UTF_8);
  }
}
