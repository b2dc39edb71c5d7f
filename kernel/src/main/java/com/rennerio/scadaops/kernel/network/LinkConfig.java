/*
 * Parses and validates the JSON body of an outbound link's configuration into an immutable record.
 * Unknown fields, wrong types and out-of-range numbers each throw an INVALID_CONFIGURATION
 * Failure, and omitted optional fields take defaults. The endpoint is checked once as a bare base
 * URL, and linkUri and identityUri later append the fixed gateway paths to its path.
 */
package com.rennerio.scadaops.kernel.network;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * The configuration of one outbound link to another gateway, stored under the type
 * {@code com.rennerio.scadaops.network/link}. The peer has to match the pinned key fingerprint;
 * plain {@code http://} endpoints demand an explicit {@code allowInsecure} opt-in.
 */
public record LinkConfig(
        UUID id,
        String name,
        URI endpoint,
        boolean allowInsecure,
        List<String> trustedCertificates,
        String peerFingerprint,
        boolean enabled,
        int pingRateMs,
        int pingTimeoutMs,
        int missedPings,
        int maxInflight,
        int callTimeoutMs) {

    public static final NamespacedId TYPE = new NamespacedId("com.rennerio.scadaops.network/link");
    /** At most this many pinned certificate thumbprints. */
    public static final int MAX_PINS = 4;
    /**
     * Counted in characters after stripping surrounding whitespace.
     */
    public static final int MAX_NAME = 128;

    /** Defensive copies: a link configuration is immutable once parsed. */
    public LinkConfig {
        // List.copyOf rejects a null list or null elements and yields an unmodifiable list.
        trustedCertificates = List.copyOf(trustedCertificates);
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * id is absent on purpose of the check: the id comes from the caller, so a body carrying one
     * is rejected.
     */
    private static final Set<String> FIELDS = Set.of("name", "endpoint", "allowInsecure",
            "trustedCertificates", "peerFingerprint", "enabled", "pingRateMs", "pingTimeoutMs",
            "missedPings", "maxInflight", "callTimeoutMs");

    public static LinkConfig parse(UUID id, String bodyJson) {
        JsonNode body;
        try {
            body = MAPPER.readTree(bodyJson);
        } catch (IOException ex) {
            throw invalid("The link body is not JSON");
        }
        return parse(id, body);
    }

    public static LinkConfig parse(UUID id, JsonNode body) {
        if (body == null || !body.isObject()) {
            throw invalid("The link body must be an object");
        }
        // Any field outside FIELDS rejects the whole body, so a misspelled field fails rather than
        // silently taking a default.
        body.fieldNames().forEachRemaining(name -> {
            if (!FIELDS.contains(name)) {
                throw invalid("Unknown link field " + name);
            }
        });
        String name = name(body);
        boolean insecure = bool(body, "allowInsecure", false);
        // allowInsecure is read first because the endpoint's scheme check depends on it.
        URI endpoint = endpoint(text(body, "endpoint"), insecure);
        // Missing or null numbers take the first value, others must lie in the range: pingRateMs
        // absent gives 1000, 50 is rejected, 60000 passes.
        return new LinkConfig(id, name, endpoint, insecure,
                pins(body.get("trustedCertificates")), fingerprint(body),
                bool(body, "enabled", true),
                integer(body, "pingRateMs", 1000, 100, 60_000),
                integer(body, "pingTimeoutMs", 3000, 100, 60_000),
                integer(body, "missedPings", 10, 1, 100),
                integer(body, "maxInflight", 64, 1, 1024),
                integer(body, "callTimeoutMs", 10_000, 100, 300_000));
    }

    /** The link websocket: the endpoint's scheme mapped to ws/wss, the gateway link path appended. */
    public URI linkUri() {
        return resolve(endpoint,
                endpoint.getScheme().equalsIgnoreCase("https") ? "wss" : "ws", "/api/v1/network/link");
    }

    /** The identity document under the endpoint's base path, with the endpoint's scheme. */
    public static URI identityUri(URI endpoint) {
        return resolve(endpoint, endpoint.getScheme(), "/api/v1/network/identity");
    }

    private static URI resolve(URI endpoint, String scheme, String path) {
        String base = endpoint.getRawPath() == null ? "" : endpoint.getRawPath();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        try {
            // The raw authority keeps host and port; query and fragment are dropped.
            return new URI(scheme + "://" + endpoint.getRawAuthority() + base + path);
        } catch (URISyntaxException ex) {
            throw invalid("endpoint is not a valid URL");
        }
    }

    /** A well-formed link endpoint: an https base URL, http only with an explicit opt-in. */
    public static URI endpoint(String text, boolean allowInsecure) {
        URI uri;
        try {
            // Surrounding whitespace is stripped before parsing.
            uri = new URI(text.strip());
        } catch (URISyntaxException ex) {
            throw invalid("endpoint is not a valid URL");
        }
        // The scheme is compared lowercased, so "HTTPS" is accepted here.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !scheme.equals("http")) {
            throw invalid("endpoint must be an https URL");
        }
        if (scheme.equals("http") && !allowInsecure) {
            throw invalid("endpoint must be https unless allowInsecure is true");
        }
        if (uri.getHost() == null) {
            throw invalid("endpoint must name a host");
        }
        // A base URL: the link paths are appended to it.
        if (uri.getRawQuery() != null || uri.getRawFragment() != null || uri.getRawUserInfo() != null) {
            throw invalid("endpoint must be a base URL without query, fragment or user");
        }
        return uri;
    }

    private static String name(JsonNode body) {
        String name = text(body, "name").strip();
        if (name.isEmpty() || name.length() > MAX_NAME) {
            throw invalid("name must be 1 to 128 characters");
        }
        return name;
    }

    private static String fingerprint(JsonNode body) {
        String value = NetworkIdentity.normalizeFingerprint(text(body, "peerFingerprint"));
        if (value == null) {
            throw invalid("peerFingerprint must be 64 hex digits (SHA-256)");
        }
        return value;
    }

    private static List<String> pins(JsonNode node) {
        List<String> pins = new ArrayList<>();
        // Absent or null means no pins, leaving default TLS trust.
        if (node == null || node.isNull()) {
            return pins;
        }
        if (!node.isArray()) {
            throw invalid("trustedCertificates must be an array");
        }
        if (node.size() > MAX_PINS) {
            throw invalid("trustedCertificates holds at most " + MAX_PINS + " thumbprints");
        }
        for (JsonNode item : node) {
            // Non-text items are passed as null and so rejected.
            String pin = NetworkIdentity.normalizeFingerprint(
                    item.isTextual() ? item.textValue() : null);
            if (pin == null) {
                throw invalid("trustedCertificates must be SHA-256 thumbprints");
            }
            pins.add(pin);
        }
        return pins;
    }

    private static String text(JsonNode body, String field) {
        JsonNode value = body.get(field);
        // Absent, null and non-text values all report the field as required.
        if (value == null || !value.isTextual()) {
            throw invalid(field + " is required");
        }
        return value.textValue();
    }

    private static boolean bool(JsonNode body, String field, boolean fallback) {
        JsonNode value = body.get(field);
        if (value == null || value.isNull()) {
            return fallback;
        }
        if (!value.isBoolean()) {
            throw invalid(field + " must be a boolean");
        }
        return value.booleanValue();
    }

    private static int integer(JsonNode body, String field, int fallback, int min, int max) {
        JsonNode value = body.get(field);
        if (value == null || value.isNull()) {
            return fallback;
        }
        // Fractions such as 1.5, and integers beyond int range, are rejected here before the range
        // check.
        if (!value.isIntegralNumber() || !value.canConvertToInt()) {
            throw invalid(field + " must be an integer");
        }
        int n = value.intValue();
        if (n < min || n > max) {
            throw invalid(field + " must be " + min + " to " + max);
        }
        return n;
    }

    /**
     * Returns rather than throws so callers write throw invalid(...), which the compiler sees as
     * ending the path.
     */
    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
