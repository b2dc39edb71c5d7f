/*
 * The grant an operator gives an approved peer: per tag provider NONE, READ or READ_WRITE, whether
 * history, alarm status, acknowledging and shelving are served, whether remote providers may be
 * proxied onward, and the local role the peer's calls run as. It is stored as JSON in PeerStore
 * and edited through PUT /network/peers/{id}/policy; parse refuses unknown fields and wrong types.
 */
package com.rennerio.scadaops.kernel.network;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/** What this gateway exports to one peer. {@link #DEFAULTS} exports nothing. */
public record ExportPolicy(Map<UUID, Access> providers, boolean history, boolean alarmStatus,
        boolean acknowledge, boolean shelve, boolean allowProxy, UUID role) {

    /** A peer's access to one tag provider. */
    public enum Access {
        NONE, READ, READ_WRITE;

        public boolean reads() {
            return this != NONE;
        }

        public boolean writes() {
            return this == READ_WRITE;
        }
    }

    /** The policy of a newly seen peer: no provider, no history, no alarms, no proxying, no role. */
    public static final ExportPolicy DEFAULTS =
            new ExportPolicy(Map.of(), false, false, false, false, false, null);

    private static final Set<String> FIELDS = Set.of("providers", "history", "alarmStatus",
            "acknowledge", "shelve", "allowProxy", "role");

    public ExportPolicy {
        providers = Map.copyOf(providers);
    }

    /** The access granted to one provider; a provider the policy does not name gets NONE. */
    public Access access(UUID providerId) {
        return providers.getOrDefault(providerId, Access.NONE);
    }

    public static ExportPolicy parse(String json) {
        try {
            return parse(Frames.MAPPER.readTree(json));
        } catch (IOException ex) {
            throw invalid("The export policy is not JSON");
        }
    }

    public static ExportPolicy parse(JsonNode body) {
        if (body == null || !body.isObject()) {
            throw invalid("The export policy must be an object");
        }
        body.fieldNames().forEachRemaining(name -> {
            if (!FIELDS.contains(name)) {
                throw invalid("Unknown export policy field " + name);
            }
        });
        Map<UUID, Access> providers = new LinkedHashMap<>();
        JsonNode listed = body.path("providers");
        if (!listed.isMissingNode() && !listed.isNull()) {
            if (!listed.isObject()) {
                throw invalid("providers must map provider ids to NONE, READ or READ_WRITE");
            }
            for (Map.Entry<String, JsonNode> entry : listed.properties()) {
                providers.put(uuid(entry.getKey(), "providers"), access(entry.getValue()));
            }
        }
        JsonNode role = body.path("role");
        return new ExportPolicy(providers, bool(body, "history"), bool(body, "alarmStatus"),
                bool(body, "acknowledge"), bool(body, "shelve"), bool(body, "allowProxy"),
                role.isMissingNode() || role.isNull() ? null
                        : uuid(role.isTextual() ? role.textValue() : "", "role"));
    }

    /** The stored and operator-facing form; parse reads it back unchanged. */
    public ObjectNode toJson() {
        ObjectNode node = summary();
        ObjectNode listed = node.putObject("providers");
        new TreeMap<>(providers).forEach((id, access) -> listed.put(id.toString(), access.name()));
        if (role == null) {
            node.putNull("role");
        } else {
            node.put("role", role.toString());
        }
        return node;
    }

    /** What the peer is told in the welcome: the grants, without provider ids or the local role. */
    public ObjectNode summary() {
        ObjectNode node = Frames.object();
        node.put("providers", providers.size());
        node.put("history", history);
        node.put("alarmStatus", alarmStatus);
        node.put("acknowledge", acknowledge);
        node.put("shelve", shelve);
        node.put("allowProxy", allowProxy);
        return node;
    }

    private static Access access(JsonNode value) {
        try {
            return Access.valueOf(value.isTextual() ? value.textValue() : "");
        } catch (IllegalArgumentException ex) {
            throw invalid("providers must map provider ids to NONE, READ or READ_WRITE");
        }
    }

    private static boolean bool(JsonNode body, String field) {
        JsonNode value = body.path(field);
        if (value.isMissingNode() || value.isNull()) {
            return false;
        }
        if (!value.isBoolean()) {
            throw invalid(field + " must be a boolean");
        }
        return value.booleanValue();
    }

    private static UUID uuid(String text, String field) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException ex) {
            throw invalid(field + " must hold UUIDs");
        }
    }

    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
