/*
 * Holds the health thresholds and the lists of required services and connections, and checks them
 * whenever an instance is built. Stored JSON is read as a patch over DEFAULT, so an absent or null
 * field keeps the default value. A stored value that fails to parse or check is logged, and
 * DEFAULT is used in its place. toJson writes the normalized lists, so its output can be fed back
 * through with.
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
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/** Product-level health policy. Services contributed by optional modules are opt-in by namespaced id. */
public record HealthSettings(int warningPercent,
                             int exhaustedPercent,
                             long historyOutboxLimit,
                             int streamSubscriberLimit,
                             List<String> requiredServices,
                             List<UUID> requiredConnections) {

    public static final String NAME = "health.services";
    /**
     * Cap on requiredConnections, checked both when a patch is parsed and in the constructor.
     */
    public static final int MAX_CONNECTIONS = 1_000;
    /**
     * Built-in service ids; any other id must have the namespaced form that contributedId accepts.
     */
    public static final Set<String> SERVICES = Set.of(
            "database.configuration", "storage.home", "history", "alarms.journal",
            "modules.runtime", "connections.devices", "streams", "workers.scripts",
            "http.listener");
    /**
     * DEFAULT is created during static initialization before CONTRIBUTED is assigned, so its
     * service ids must all be in SERVICES, which is checked first.
     */
    public static final HealthSettings DEFAULT = new HealthSettings(
            80, 95, 1_000_000L, 256,
            List.of("database.configuration", "storage.home", "history", "modules.runtime"),
            List.of());
    private static final ObjectMapper JSON = new ObjectMapper();

    public HealthSettings {
        // The legacy id is mapped before duplicates are dropped, so a list holding both
        // "notifications" and its namespaced id keeps a single entry, first-seen order preserved.
        requiredServices = List.copyOf(new LinkedHashSet<>(legacy(requiredServices)));
        requiredConnections = List.copyOf(new LinkedHashSet<>(Objects.requireNonNull(
                requiredConnections)));
        if (warningPercent < 1 || warningPercent > 99) {
            throw invalid("warningPercent must be 1 to 99");
        }
        // For example, a warning level of 96 against the default exhausted level of 95 is
        // rejected, because exhausted must be strictly higher.
        if (exhaustedPercent <= warningPercent || exhaustedPercent > 100) {
            throw invalid("exhaustedPercent must be above warningPercent and at most 100");
        }
        if (historyOutboxLimit < 1_000 || historyOutboxLimit > 1_000_000_000L) {
            throw invalid("historyOutboxLimit must be 1000 to 1000000000");
        }
        if (streamSubscriberLimit < 1 || streamSubscriberLimit > 100_000) {
            throw invalid("streamSubscriberLimit must be 1 to 100000");
        }
        // The size limit applies after duplicates are removed, so 300 copies of one id pass.
        if (requiredServices.size() > MAX_SERVICES) {
            throw invalid("requiredServices holds at most " + MAX_SERVICES + " ids");
        }
        for (String id : requiredServices) {
            if (!SERVICES.contains(id) && !contributedId(id)) {
                throw invalid("Unknown service in requiredServices: " + id);
            }
        }
        if (requiredConnections.size() > MAX_CONNECTIONS) {
            throw invalid("requiredConnections holds at most " + MAX_CONNECTIONS + " ids");
        }
    }

    /**
     * Whether the id has the namespaced form of a service contributed by an optional module.
     */
    public static boolean contributedId(String id) {
        return id != null && CONTRIBUTED.matcher(id).matches();
    }

    /**
     * A lowercase namespace of up to 128 characters, a slash, then a name of up to 64 characters;
     * "com.rennerio.scadaops.alarms/notifications" fits.
     */
    private static final Pattern CONTRIBUTED =
            Pattern.compile("[a-z][a-z0-9.-]{0,127}/[a-z0-9][a-z0-9._-]{0,63}");

    public static final int MAX_SERVICES = 256;

    /**
     * Swaps the bare "notifications" id for its namespaced form and keeps every other id as given;
     * a null list fails here.
     */
    private static List<String> legacy(List<String> ids) {
        List<String> out = new ArrayList<>();
        for (String id : Objects.requireNonNull(ids)) {
            out.add("notifications".equals(id)
                    ? "com.rennerio.scadaops.alarms/notifications" : id);
        }
        return out;
    }

    public static HealthSettings read(SystemSettings settings) {
        // Only an absent setting gives DEFAULT without a log entry; a stored value goes through
        // parse.
        return settings.get(NAME).map(HealthSettings::parse).orElse(DEFAULT);
    }

    static HealthSettings parse(String json) {
        try {
            // Any failure is caught here, including a Failure thrown by the constructor's checks,
            // so a bad stored value never stops the read.
            return DEFAULT.with(JSON.readTree(json));
        } catch (Exception ex) {
            System.getLogger(HealthSettings.class.getName()).log(
                    System.Logger.Level.WARNING,
                    "Stored health settings are not valid; using defaults", ex);
            return DEFAULT;
        }
    }

    /**
     * Exact match on the normalized ids; after legacy mapping, "notifications" itself is never
     * present.
     */
    public boolean requires(String service) {
        return requiredServices.contains(service);
    }

    /**
     * Each field is taken from the patch if present and not null, otherwise from this instance;
     * the new record then runs every constructor check on the combined values.
     */
    public HealthSettings with(JsonNode patch) {
        if (patch == null || !patch.isObject()) {
            throw invalid("settings must be an object");
        }
        return new HealthSettings(
                integer(patch, "warningPercent", warningPercent),
                integer(patch, "exhaustedPercent", exhaustedPercent),
                number(patch, "historyOutboxLimit", historyOutboxLimit),
                integer(patch, "streamSubscriberLimit", streamSubscriberLimit),
                services(patch.get("requiredServices")),
                connections(patch.get("requiredConnections")));
    }

    private List<String> services(JsonNode value) {
        if (value == null || value.isNull()) {
            // Returns the current list, which is already normalized; a new list gets the legacy
            // mapping and duplicate removal from the constructor.
            return requiredServices;
        }
        if (!value.isArray()) {
            throw invalid("requiredServices must be an array of service ids");
        }
        List<String> ids = new ArrayList<>();
        for (JsonNode item : value) {
            if (!item.isTextual()) {
                throw invalid("requiredServices must be an array of service ids");
            }
            ids.add(item.textValue());
        }
        return ids;
    }

    private List<UUID> connections(JsonNode value) {
        if (value == null || value.isNull()) {
            return requiredConnections;
        }
        if (!value.isArray()) {
            throw invalid("requiredConnections must be an array of ids");
        }
        // Checked before parsing so an oversized array fails early without building a list of
        // UUIDs.
        if (value.size() > MAX_CONNECTIONS) {
            throw invalid("requiredConnections holds at most " + MAX_CONNECTIONS + " ids");
        }
        List<UUID> ids = new ArrayList<>();
        for (JsonNode item : value) {
            try {
                // Any item that does not parse as a UUID throws IllegalArgumentException, which is
                // reported as an invalid configuration.
                ids.add(UUID.fromString(item.asText("")));
            } catch (IllegalArgumentException ex) {
                throw invalid("requiredConnections must be an array of ids");
            }
        }
        return ids;
    }

    private static int integer(JsonNode patch, String field, int current) {
        JsonNode value = patch.get(field);
        if (value == null || value.isNull()) {
            return current;
        }
        // A fractional value such as 80.5 or one beyond int range is rejected rather than
        // truncated.
        if (!value.isIntegralNumber() || !value.canConvertToInt()) {
            throw invalid(field + " must be an integer");
        }
        return value.intValue();
    }

    private static long number(JsonNode patch, String field, long current) {
        JsonNode value = patch.get(field);
        if (value == null || value.isNull()) {
            return current;
        }
        if (!value.isIntegralNumber() || !value.canConvertToLong()) {
            throw invalid(field + " must be an integer");
        }
        return value.longValue();
    }

    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }

    /**
     * Connection ids are written as strings so that connections() can parse them back.
     */
    public ObjectNode toJson() {
        ObjectNode node = JSON.createObjectNode();
        node.put("warningPercent", warningPercent);
        node.put("exhaustedPercent", exhaustedPercent);
        node.put("historyOutboxLimit", historyOutboxLimit);
        node.put("streamSubscriberLimit", streamSubscriberLimit);
        ArrayNode services = node.putArray("requiredServices");
        requiredServices.forEach(services::add);
        ArrayNode ids = node.putArray("requiredConnections");
        requiredConnections.forEach(id -> ids.add(id.toString()));
        return node;
    }
}
