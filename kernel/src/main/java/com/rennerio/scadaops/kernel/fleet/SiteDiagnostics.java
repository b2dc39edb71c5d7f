/*
 * Builds, signs and checks a site's diagnostics report. build gathers health checks, module
 * entries and log lines into one JSON object, caps each list and each text field, cleans log
 * messages through sanitize, and then drops trailing log lines until the report fits MAX_BYTES.
 * sign wraps the finished report with the site's public key and a signature over its canonical
 * bytes. verify checks purpose, size, key fingerprint and signature in that order, and returns
 * either the report or the reason it was refused. Any change to the report after signing makes
 * verify fail, because verify recomputes the same canonical bytes.
 */
package com.rennerio.scadaops.kernel.fleet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.kernel.HealthMonitor;
import com.rennerio.scadaops.kernel.LogBuffer;
import com.rennerio.scadaops.kernel.Redactor;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.kernel.network.NetworkIdentity;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A signed diagnostics report of what a site was doing.
 *
 * <p>The report holds the site's health checks, its modules, and recent log lines, redacted
 * with a {@link Redactor} and with credential values masked. The whole report is bounded in size.
 *
 * <p>It is signed with the site's identity, and accepted only when the signing key matches the
 * fingerprint pinned for the sender.
 */
public final class SiteDiagnostics {
    /**
     * Its own purpose string, so a site report cannot be passed off as a diagnostics
     * report.
     */
    public static final String PURPOSE = "scadaops-fleet-diagnostics-v1";

    /** At most this many health checks. */
    public static final int MAX_CHECKS = 64;

    /** At most this many modules. */
    public static final int MAX_MODULES = 128;

    /** At most this many log lines. */
    public static final int MAX_LOG = 50;

    /** Longer text is cut to this many characters. */
    public static final int MAX_TEXT = 512;

    /** The whole report, in UTF-8 bytes. */
    public static final int MAX_BYTES = 64 * 1024;

    private SiteDiagnostics() {
    }

    /**
     * Build a report from sources the caller supplies.
     *
     * @param gatewayId which site
     * @param name the site's own name for itself
     * @param modules the module inventory snapshot, with its entries under 'items'
     * @param health the site's latest health evaluation, or {@code null} when there is none
     * @param log the log lines to export
     * @param now when the report was made
     * @return the report
     */
    public static ObjectNode build(UUID gatewayId, String name, JsonNode modules,
            HealthMonitor.Snapshot health, List<LogBuffer.Entry> log, Instant now) {
        // gatewayId and now must be non-null, because toString is called on them. A null health is
        // reported as UNKNOWN with an empty checks list.
        ObjectNode report = WireJson.object();
        report.put("purpose", PURPOSE);
        report.put("gatewayId", gatewayId.toString());
        report.put("name", name);
        report.put("reportedAt", now.toString());
        report.put("healthStatus", health == null ? "UNKNOWN" : health.status().name());
        report.set("checks", checks(health));
        report.set("modules", modules(modules));
        report.set("recentLog", log(log));
        // Bounding runs last because only the finished report's size can be measured.
        bound(report);
        return report;
    }

    private static ArrayNode checks(HealthMonitor.Snapshot health) {
        ArrayNode checks = WireJson.array();
        if (health == null) {
            return checks;
        }
        for (HealthMonitor.Check check : health.checks()) {
            // The cap is checked before each add, so exactly MAX_CHECKS entries are kept and the
            // rest are dropped without any marker.
            if (checks.size() >= MAX_CHECKS) {
                break;
            }
            ObjectNode c = checks.addObject();
            c.put("name", text(check.id()));
            c.put("status", check.status().name());
            c.put("message", text(check.message()));
        }
        return checks;
    }

    private static ArrayNode modules(JsonNode modules) {
        ArrayNode list = WireJson.array();
        // A snapshot without items gives a missing node, which iterates as empty. asText on a
        // missing field gives an empty string, so every module entry has all three keys.
        for (JsonNode item : modules.path("items")) {
            if (list.size() >= MAX_MODULES) {
                break;
            }
            ObjectNode module = list.addObject();
            module.put("moduleId", text(item.path("moduleId").asText()));
            module.put("version", text(item.path("version").asText()));
            module.put("state", text(item.path("state").asText()));
            // Only id, version and state are exported.
        }
        return list;
    }

    private static ArrayNode log(List<LogBuffer.Entry> entries) {
        ArrayNode list = WireJson.array();
        Redactor redactor = new Redactor();
        for (LogBuffer.Entry entry : entries) {
            if (list.size() >= MAX_LOG) {
                break;
            }
            ObjectNode item = list.addObject();
            item.put("at", entry.time().toString());
            item.put("level", entry.level());
            item.put("logger", text(entry.logger()));
            item.put("message", sanitize(redactor, entry.message()));
        }
        return list;
    }

    /**
     * Cleans a log message: the redactor first, then the value after any credential
     * keyword is masked, then the result is cut to {@link #MAX_TEXT}.
     */
    static String sanitize(Redactor redactor, String message) {
        // A null message becomes an empty string, so the log line is still exported.
        if (message == null) {
            return "";
        }
        String cleaned = redactor.text(message);
        // Masking runs after the redactor, so it catches what the redactor left behind. For
        // example, "login password=abc123 ok" becomes "login password=[redacted] ok": $1 and $2
        // keep the keyword and its separator with their original case and spacing.
        cleaned = NAMED_CREDENTIAL.matcher(cleaned).replaceAll("$1$2[redacted]");
        return text(cleaned);
    }

    /**
     * {@code keyword = value} and {@code keyword: value}, only when the keyword is one
     * that names a credential.
     */
    private static final Pattern NAMED_CREDENTIAL =
            Pattern.compile(
                    "(?i)\\b(password|passwd|pwd|secret|token|apikey|api_key|passphrase|credential)"
                            + "(\\s*[=:]\\s*)[^\\s,;&\"']+");

    private static String text(String value) {
        if (value == null) {
            return "";
        }
        // For example, a 600-character value keeps its first 512 characters and gains an ellipsis,
        // which makes 513 characters in all.
        if (value.length() <= MAX_TEXT) {
            return value;
        }
        return value.substring(0, MAX_TEXT) + "…";
    }

    /**
     * Log lines go first: they are dropped from the end of the list until the report
     * fits in {@link #MAX_BYTES}.
     */
    private static void bound(ObjectNode report) {
        // Only recentLog is trimmed, and the whole report is serialized again on each pass. If
        // checks and modules alone exceed MAX_BYTES, the loop stops with an empty log and the
        // report stays too large, and verify will then refuse it.
        ArrayNode log = (ArrayNode) report.get("recentLog");
        while (size(report) > MAX_BYTES && !log.isEmpty()) {
            log.remove(log.size() - 1);
        }
    }

    static int size(JsonNode node) {
        // This counts the UTF-8 bytes of the compact JSON text, the same measure verify applies on
        // receipt.
        return node.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Wraps the report with this site's public key and a signature over its canonical bytes.
     *
     * @param report the report
     * @param identity this site's identity
     * @return the report and its signature
     */
    public static ObjectNode sign(ObjectNode report, NetworkIdentity identity) {
        ObjectNode envelope = WireJson.object();
        envelope.set("report", report);
        envelope.put("publicKey", identity.publicKey());
        // The signature covers only the report's canonical bytes. The public key beside it is not
        // signed; verify ties it to the pinned fingerprint instead.
        envelope.put("signature", identity.sign(canonical(report)));
        return envelope;
    }

    /**
     * Verify who sent the report, and that nobody
     * rewrote it on the way.
     *
     * @param envelope the signed report
     * @param expectedFingerprint the fingerprint pinned for the sender
     * @return the verified report, or the reason it was refused
     */
    public static SiteReport.Verified verify(JsonNode envelope, String expectedFingerprint) {
        JsonNode report = envelope.path("report");
        // asText on a missing purpose gives an empty string, which never equals PURPOSE, so
        // reports of any other kind stop here.
        if (!report.isObject() || !PURPOSE.equals(report.path("purpose").asText())) {
            return new SiteReport.Verified(null, "not a diagnostics report");
        }
        // Checked before the signature: the body is under the sender's control.
        if (size(report) > MAX_BYTES) {
            return new SiteReport.Verified(null, "the diagnostics report is too large");
        }
        // A missing public key or signature reads as null through asText(null).
        String publicKey = envelope.path("publicKey").asText(null);
        String fingerprint = NetworkIdentity.fingerprintOf(publicKey);
        String pinned = NetworkIdentity.normalizeFingerprint(expectedFingerprint);
        // A null on either side is a refusal, so a missing pin never lets a report through;
        // otherwise the two fingerprints must be equal.
        if (fingerprint == null || pinned == null || !fingerprint.equals(pinned)) {
            return new SiteReport.Verified(null, "the report's key is not the one the link pins");
        }
        String signature = envelope.path("signature").asText(null);
        // The bytes are recomputed from the received report with the same canonical function sign
        // used, so any changed value makes the check fail.
        if (!NetworkIdentity.verify(publicKey, signature, canonical(report))) {
            return new SiteReport.Verified(null, "the report's signature does not match");
        }
        return new SiteReport.Verified(report, null);
    }

    /** The bytes that are signed: the report's canonical JSON in UTF-8. */
    static byte[] canonical(JsonNode report) {
        // sign and verify both go through this method, so any change to this conversion makes
        // every report signed before the change fail verification.
        return CanonicalJson.canonicalObject(report.toString()).getBytes(StandardCharsets.UTF_8);
    }
}
