/*
 * Validated, immutable I3X server settings with JSON patching, parsing and serialization. The
 * compact constructor enforces every range, so each instance is valid whichever path built it.
 * read loads the stored row under NAME, and parse applies that row as a patch over DEFAULT, so
 * fields missing from the row take default values. with checks field types before the constructor
 * checks ranges, and toJson writes all six fields, so its output parses back to equal settings.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Failure;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** The I3X server's configuration: whether it answers, which providers it serves, and how much it will hold and
 * publish. Stored as one settings row under {@link #NAME}. */
public record I3xSettings(boolean enabled,
                          List<UUID> providers,
                          int maxResults,
                          int subscriptionLimit,
                          long subscriptionIdleMs,
                          boolean allowUpdates) {

    public static final String NAME = "i3x.server";
    public static final String BASE_PATH = "/i3x/v1";
    /** The most provider ids the settings may list. */
    public static final int MAX_PROVIDERS = 1000;
    /**
     * Disabled, serving every provider, 10000 results, 20 subscriptions, a 600000 ms (ten minute)
     * idle timeout, and updates off.
     */
    public static final I3xSettings DEFAULT = new I3xSettings(false, List.of(), 10_000, 20, 600_000, false);
    private static final ObjectMapper JSON = new ObjectMapper();

    public I3xSettings(boolean enabled,
                       List<UUID> providers,
                       int maxResults,
                       int subscriptionLimit,
                       long subscriptionIdleMs) {
        // The five-argument form leaves allowUpdates false.
        this(enabled, providers, maxResults, subscriptionLimit, subscriptionIdleMs, false);
    }

    public I3xSettings {
        // Repeats are dropped in first-seen order before the size check, so 1001 ids with one
        // repeat pass as 1000; a null list throws NullPointerException.
        providers = List.copyOf(new java.util.LinkedHashSet<>(Objects.requireNonNull(providers)));
        if (providers.size() > MAX_PROVIDERS) {
            throw invalid("providers holds at most " + MAX_PROVIDERS + " ids");
        }
        if (maxResults < 1 || maxResults > 100_000) {
            throw invalid("maxResults must be 1 to 100000");
        }
        if (subscriptionLimit < 1 || subscriptionLimit > 1000) {
            throw invalid("subscriptionLimit must be 1 to 1000");
        }
        // Idle timeout from 10 seconds to 24 hours, in milliseconds.
        if (subscriptionIdleMs < 10_000 || subscriptionIdleMs > 86_400_000) {
            throw invalid("subscriptionIdleMs must be 10000 to 86400000");
        }
    }

    public static I3xSettings read(SystemSettings settings) {
        return settings.get(NAME).map(I3xSettings::parse).orElse(DEFAULT);
    }

    /** A malformed stored row falls back to the defaults rather than failing every request that reads the
     * settings. */
    static I3xSettings parse(String json) {
        try {
            // Parse errors and range failures alike reach the catch, including a Failure from the
            // constructor, so a single bad field discards the whole stored row.
            return DEFAULT.with(JSON.readTree(json));
        } catch (Exception ex) {
            System.getLogger(I3xSettings.class.getName()).log(System.Logger.Level.WARNING,
                "Stored I3X settings are not valid; using defaults", ex);
            return DEFAULT;
        }
    }

    /** An empty list addresses every installed provider. */
    public boolean serves(UUID provider) {
        return providers.isEmpty() || providers.contains(provider);
    }

    /** Applies a settings patch. Every field is optional: a present field of the wrong type is an error; an absent
     * one keeps its current value. */
    public I3xSettings with(JsonNode patch) {
        // A null or non-object patch fails with INVALID_CONFIGURATION; the constructor then checks
        // ranges, so maxResults 0 passes the type check but fails there.
        if (patch == null || !patch.isObject()) {
            throw invalid("settings must be an object");
        }
        return new I3xSettings(flag(patch, "enabled", enabled),
            providers(patch.get("providers")),
            number(patch, "maxResults", maxResults),
            number(patch, "subscriptionLimit", subscriptionLimit),
            number(patch, "subscriptionIdleMs", subscriptionIdleMs),
            flag(patch, "allowUpdates", allowUpdates));
    }

    private List<UUID> providers(JsonNode value) {
        // An absent or null field keeps the current list; a present array replaces it whole, and
        // an empty array means every provider.
        if (value == null || value.isNull()) {
            return providers;
        }
        if (!value.isArray()) {
            throw invalid("providers must be an array of ids");
        }
        List<UUID> ids = new ArrayList<>();
        for (JsonNode item : value) {
            try {
                // Non-text elements become their text form or an empty string, neither a valid id,
                // so they fail the same way as a malformed id.
                ids.add(UUID.fromString(item.asText("")));
            } catch (IllegalArgumentException ex) {
                throw invalid("providers must be an array of ids");
            }
        }
        return ids;
    }

    private static boolean flag(JsonNode patch, String field, boolean current) {
        JsonNode value = patch.get(field);
        if (value == null || value.isNull()) {
            return current;
        }
        if (!value.isBoolean()) {
            throw invalid(field + " must be a boolean");
        }
        return value.booleanValue();
    }

    private static int number(JsonNode patch, String field, int current) {
        // The long overload accepts only values that fit in an int, so casting back loses nothing.
        return (int) number(patch, field, (long) current);
    }

    private static long number(JsonNode patch, String field, long current) {
        JsonNode value = patch.get(field);
        if (value == null || value.isNull()) {
            return current;
        }
        // canConvertToInt also limits the long field subscriptionIdleMs to int range, well above
        // its 86400000 cap; a fractional value such as 5.0 fails isIntegralNumber.
        if (!value.isIntegralNumber() || !value.canConvertToInt()) {
            throw invalid(field + " must be an integer");
        }
        return value.longValue();
    }

    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }

    /**
     * Providers are written as UUID strings in stored order.
     */
    public ObjectNode toJson() {
        ObjectNode node = JSON.createObjectNode();
        node.put("enabled", enabled);
        ArrayNode ids = node.putArray("providers");
        providers.forEach(id -> ids.add(id.toString()));
        node.put("maxResults", maxResults);
        node.put("subscriptionLimit", subscriptionLimit);
        node.put("subscriptionIdleMs", subscriptionIdleMs);
        node.put("allowUpdates", allowUpdates);
        return node;
    }
}
