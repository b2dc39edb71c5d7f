/*
 * Reads the redundancy settings from a JSON file in the installation home, where each environment
 * variable takes precedence over its file field, and validates them in the record's compact
 * constructor. load() reads the file when it is present, from() merges it with the environment,
 * and the constructor rejects bad values with an INVALID_CONFIGURATION failure. Without a
 * preferred role, redundancy is off, and the other fields are then neither validated nor needed.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The redundancy settings, read from a file in the installation home and overridden by the environment.
 */
public record RedundancyConfig(
    boolean enabled,
    String nodeName,
    PreferredRole preferredRole,
    /** The address this node is reached at; optional. */
    String publicUrl,
    int leaseSeconds,
    int renewSeconds,
    Failback failback
) {

    public enum PreferredRole { PRIMARY, BACKUP }
    public enum Failback { MANUAL, AUTOMATIC }

    static final String FILE = "redundancy.json";
    static final int MAX_BYTES = 16 * 1024;

    public RedundancyConfig {
        // The checks run only when enabled, so disabled() can pass nulls.
        if (enabled) {
            // One leading letter or digit, then up to 63 more, for 1 to 64 characters in all.
            if (nodeName == null || !nodeName.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,63}")) {
                invalid("nodeName must be 1 to 64 letters, digits, '.', '_' or '-'");
            }
            Objects.requireNonNull(preferredRole);
            Objects.requireNonNull(failback);
            if (publicUrl != null && (!publicUrl.matches("https?://[^\\s/?#]+(/[^\\s?#]*)?") || publicUrl.length() > 512)) {
                invalid("publicUrl must be an http or https URL");
            }
            if (leaseSeconds < 4 || leaseSeconds > 120) invalid("leaseSeconds must be 4 to 120");
            // At least three renewals fall within one lease: lease 10 allows renew 3 (3*3=9), but
            // renew 4 fails (12>10).
            if (renewSeconds < 1 || renewSeconds * 3 > leaseSeconds) {
                invalid("renewSeconds must be at least 1 and at most a third of leaseSeconds");
            }
        }
        if (publicUrl != null && publicUrl.endsWith("/")) {
            publicUrl = publicUrl.substring(0, publicUrl.length() - 1);
        }
    }

    public static RedundancyConfig disabled() {
        return new RedundancyConfig(false, null, null, null, 10, 2, Failback.MANUAL);
    }

    /** Half of the lease duration. */
    public Duration fenceAfter() {
        // 500L makes the product a long: 10 seconds gives 5000 ms.
        return Duration.ofMillis(leaseSeconds * 500L);
    }

    /** Reads the settings file and applies the environment overrides. */
    public static RedundancyConfig load(Path home, Map<String, String> env) throws IOException {
        var file = home.resolve(FILE);
        // A missing file reads as an empty object, so the environment alone decides.
        var json = Files.exists(file, LinkOption.NOFOLLOW_LINKS)
            ? CanonicalJson.object(InstallationFiles.read(file, MAX_BYTES))
            : CanonicalJson.object("{}");
        return from(json, env);
    }

    public static RedundancyConfig from(JsonNode json, Map<String, String> env) {
        // The role decides whether redundancy is switched on.
        var role = env.getOrDefault("SCADAOPS_REDUNDANCY_ROLE", text(json, "preferredRole"));
        if (role == null || role.isBlank()) return disabled();
        var preferred = parse(PreferredRole.class, role,
            "preferredRole must be PRIMARY or BACKUP");
        var failback = parse(Failback.class, env.getOrDefault("SCADAOPS_REDUNDANCY_FAILBACK",
            textOr(json, "failback", "MANUAL")), "failback must be MANUAL or AUTOMATIC");
        var name = env.getOrDefault("SCADAOPS_REDUNDANCY_NODE",
            textOr(json, "nodeName", preferred == PreferredRole.PRIMARY ? "primary" : "backup"));
        var url = env.getOrDefault("SCADAOPS_REDUNDANCY_URL", text(json, "publicUrl"));
        int lease = number(env, "SCADAOPS_REDUNDANCY_LEASE_SECONDS", json, "leaseSeconds", 10);
        int renew = number(env, "SCADAOPS_REDUNDANCY_RENEW_SECONDS", json, "renewSeconds", 2);

        return new RedundancyConfig(
            true,
            name,
            preferred,
            url != null && !url.isBlank() ? url : null,
            lease,
            renew,
            failback);
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String value, String message) {
        try {
            // The value is trimmed and upper-cased with the root locale, so " backup " parses as
            // BACKUP.
            return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            invalid(message);
            // Not reached, since invalid() always throws; the compiler still needs a return.
            return null;
        }
    }

    private static String text(JsonNode json, String field) {
        var value = json.path(field);
        // Non-text values, such as a number, read as absent.
        return value.isTextual() ? value.asText() : null;
    }

    private static String textOr(JsonNode json, String field, String fallback) {
        var value = text(json, field);
        return value == null ? fallback : value;
    }

    private static int number(Map<String, String> env, String variable, JsonNode json, String field, int fallback) {
        var value = env.get(variable);
        if (value != null) {
            try {
                // When the variable is set, it must parse or the load fails; the file is then not
                // consulted.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException ex) {
                invalid(variable + " must be an integer");
            }
        }
        var node = json.path(field);
        // Only a missing field falls back to the default; JSON null, "10" and 10.5 are rejected,
        // because none of them is an int node.
        if (node.isMissingNode()) return fallback;
        if (!node.isInt()) invalid(field + " must be an integer");
        return node.asInt();
    }

    private static void invalid(String message) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid redundancy settings: " + message);
    }
}
