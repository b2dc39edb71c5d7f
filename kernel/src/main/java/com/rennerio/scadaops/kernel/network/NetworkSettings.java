/*
 * Holds the operator's network settings as a validated record. read parses the stored JSON and
 * applies it over DEFAULTS through with, so a stored body may omit either field. Every
 * construction passes the hop range check, so any instance has maxHops from 0 to 8.
 */
package com.rennerio.scadaops.kernel.network;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.SystemSettings;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.util.Optional;

/**
 * Operator-governed network defaults, held in the system settings under
 * {@value #NAME}. Defaults when nothing is stored: incoming links allowed,
 * two relay hops.
 */
public record NetworkSettings(boolean allowIncoming, int maxHops) {

    public static final String NAME = "network";
    public static final int MAX_HOPS = 8;

    public static final NetworkSettings DEFAULTS = new NetworkSettings(true, 2);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public NetworkSettings {
        // For example, maxHops 9 or -1 throws here, which also rejects such a value arriving
        // through with.
        if (maxHops < 0 || maxHops > MAX_HOPS) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "maxHops must be 0 to " + MAX_HOPS);
        }
    }

    /** The stored settings, or the defaults when none are stored or the stored body is malformed. */
    public static NetworkSettings read(SystemSettings settings) {
        Optional<String> stored = settings.get(NAME);
        if (stored.isEmpty()) return DEFAULTS;
        try {
            // For example, a stored body of {"maxHops": 5} yields allowIncoming true and maxHops
            // 5.
            return DEFAULTS.with(MAPPER.readTree(stored.get()));
        } catch (IOException | Failure ex) {
            // A malformed stored body falls back to the defaults.
            System.getLogger(NetworkSettings.class.getName())
                    .log(System.Logger.Level.WARNING, "Stored network settings ignored", ex);
            // Invalid JSON, a non-object body and out-of-range values all end here.
            return DEFAULTS;
        }
    }

    /** A copy with the submitted fields applied; absent fields keep their current value. */
    public NetworkSettings with(JsonNode patch) {
        if (patch == null || !patch.isObject()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Settings must be an object");
        }
        boolean allow = allowIncoming;
        int hops = maxHops;
        JsonNode allowNode = patch.get("allowIncoming");
        if (allowNode != null) {
            // An explicit JSON null is present as a node, so it is rejected rather than treated as
            // absent.
            if (!allowNode.isBoolean()) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "allowIncoming must be a boolean");
            }
            allow = allowNode.booleanValue();
        }
        JsonNode hopsNode = patch.get("maxHops");
        if (hopsNode != null) {
            // Both checks are needed: 3.0 is rejected as not integral, and a value beyond int
            // range such as 5000000000 as not convertible. The range itself is checked by the
            // constructor.
            if (!hopsNode.canConvertToInt() || !hopsNode.isIntegralNumber()) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "maxHops must be an integer");
            }
            hops = hopsNode.intValue();
        }
        return new NetworkSettings(allow, hops);
    }

    public ObjectNode toJson() {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("allowIncoming", allowIncoming);
        node.put("maxHops", maxHops);
        return node;
    }
}
