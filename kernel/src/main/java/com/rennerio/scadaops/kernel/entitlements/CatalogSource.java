/*
 * The fetch settings of one issuer's revocation catalog feed: the address, the pinned server
 * certificates, the request timeout and the fetch interval. create validates what an operator
 * sends; read and write carry the settings through the trust store.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.network.NetworkIdentity;
import com.rennerio.scadaops.sdk.Failure;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/** Where and how often one issuer's catalog is fetched. */
public record CatalogSource(String issuer, URI url, List<String> trustedCertificates,
                            Duration timeout, Duration interval) {

    /** The issuer id grammar of {@link TrustedIssuer}. */
    private static final Pattern ISSUER = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}");
    /**
     * The pin count and the timeout and interval bounds below are inclusive: create accepts up to
     * four thumbprints, a timeout of 1 to 120 seconds and an interval of 1 to 10080 minutes.
     */
    static final int MAX_PINS = 4;
    static final int DEFAULT_TIMEOUT_SECONDS = 10;
    static final int MAX_TIMEOUT_SECONDS = 120;
    static final int DEFAULT_INTERVAL_MINUTES = 15;
    /**
     * 7 * 24 * 60 = 10080 minutes, so the longest fetch interval is one week.
     */
    static final int MAX_INTERVAL_MINUTES = 7 * 24 * 60;

    public CatalogSource {
        Objects.requireNonNull(issuer);
        Objects.requireNonNull(url);
        // List.copyOf makes the pins unmodifiable and throws on a null list or a null element.
        trustedCertificates = List.copyOf(trustedCertificates);
        Objects.requireNonNull(timeout);
        Objects.requireNonNull(interval);
    }

    /** Validates an operator's settings; null numbers take their defaults. */
    public static CatalogSource create(String issuer, String url, List<String> pins,
                                       Integer timeoutSeconds, Integer intervalMinutes) {
        if (issuer == null || !ISSUER.matcher(issuer).matches()) {
            throw invalid("issuer must be a trusted issuer id");
        }
        URI address;
        try {
            // A null url becomes the empty string, which parses without a scheme and is refused by
            // the scheme check below.
            address = new URI(url == null ? "" : url.strip());
        } catch (URISyntaxException malformed) {
            throw invalid("url must be an http or https address");
        }
        // An address whose host cannot be parsed, such as one with no authority, is refused even
        // when its scheme is http or https.
        if (!("https".equals(address.getScheme()) || "http".equals(address.getScheme())) || address.getHost() == null) {
            throw invalid("url must be an http or https address");
        }
        List<String> pinned = new ArrayList<>();
        for (String pin : pins == null ? List.<String>of() : pins) {
            // A null answer is taken to mean the text is not a SHA-256 thumbprint.
            String normalized = NetworkIdentity.normalizeFingerprint(pin);
            if (normalized == null) {
                throw invalid("trustedCertificates must be SHA-256 thumbprints");
            }
            pinned.add(normalized);
        }
        // The count is checked only after every pin is normalized, so a malformed pin is reported
        // before too many pins, and duplicates each count toward the limit.
        if (pinned.size() > MAX_PINS) {
            throw invalid("trustedCertificates holds at most " + MAX_PINS + " thumbprints");
        }
        // For example, a null timeout yields 10 seconds, 0 or 121 fails, and 120 is kept.
        int timeout = bounded(timeoutSeconds, DEFAULT_TIMEOUT_SECONDS, MAX_TIMEOUT_SECONDS, "timeoutSeconds");
        int interval = bounded(intervalMinutes, DEFAULT_INTERVAL_MINUTES, MAX_INTERVAL_MINUTES, "intervalMinutes");
        return new CatalogSource(issuer, address, pinned, Duration.ofSeconds(timeout), Duration.ofMinutes(interval));
    }

    /** Reads the settings as {@link #write} stored them. */
    public static CatalogSource read(JsonNode node) {
        List<String> pins = new ArrayList<>();
        // A missing trustedCertificates array yields no pins.
        node.path("trustedCertificates").forEach(pin -> pins.add(pin.asText()));
        // Stored settings pass through create again, so they are revalidated; a non-integral
        // timeoutSeconds or intervalMinutes, such as 10.5 or "10", falls back to its default.
        return create(node.path("issuer").asText(null), node.path("url").asText(null), pins,
            node.path("timeoutSeconds").isIntegralNumber() ? node.path("timeoutSeconds").intValue() : null,
            node.path("intervalMinutes").isIntegralNumber() ? node.path("intervalMinutes").intValue() : null);
    }

    public ObjectNode write() {
        ObjectNode out = JsonNodeFactory.instance.objectNode();
        out.put("issuer", issuer);
        out.put("url", url.toString());
        trustedCertificates.forEach(out.putArray("trustedCertificates")::add);
        // The timeout is stored in seconds and the interval in minutes, the units read expects.
        out.put("timeoutSeconds", timeout.toSeconds());
        out.put("intervalMinutes", interval.toMinutes());
        return out;
    }

    private static int bounded(Integer value, int otherwise, int max, String field) {
        if (value == null) {
            return otherwise;
        }
        // A value of zero, a negative value or one above max is refused; only null falls back to
        // the default.
        if (value < 1 || value > max) {
            throw invalid(field + " must be a whole number from 1 to " + max);
        }
        return value;
    }

    /**
     * The failure is returned rather than thrown, so each caller writes throw invalid(...).
     */
    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
