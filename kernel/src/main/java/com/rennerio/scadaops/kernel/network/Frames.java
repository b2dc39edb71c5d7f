/*
 * Defines the shared wire vocabulary for gateway links: protocol limits, close codes, operation
 * tables, and helpers that build and read JSON frames through one configured Jackson mapper.
 * Builders start from object() or frame(type) and fill in fields, while parse and write turn a
 * single text message into a tree and back. The reading helpers caller(JsonNode) and
 * path(JsonNode) return defaults for absent input and cap sizes and string lengths. They report
 * malformed input as null rather than by throwing. The static block runs after MAPPER is built and
 * tightens the shared factory's read limits before any parse.
 */
package com.rennerio.scadaops.kernel.network;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The frame vocabulary: message builders, reading helpers and the code tables every gateway party
 * must share. Frames travel as one JSON object per text message.
 */
public final class Frames {

    /** The link endpoint's path on the node address. */
    public static final String PATH = "/api/v1/network/link";

    /** The identity document's path on the node address. */
    public static final String IDENTITY_PATH = "/api/v1/network/identity";

    /** The protocol revision a gateway speaks. */
    public static final int PROTOCOL = 1;

    /** The revisions a gateway supports. */
    public static final List<Integer> PROTOCOLS = List.of(PROTOCOL);

    /** The largest frame, in bytes. */
    public static final int MAX_FRAME = 1 << 20;

    /** The most open streams a link carries. */
    public static final int MAX_STREAMS = 256;

    /** The most signals one signals.subscribe stream names. */
    public static final int MAX_SIGNALS = 10_000;

    /** The most calls a link serves at once. */
    public static final int MAX_SERVED_CALLS = 256;

    /** The most a caller may ask for as a call timeout. */
    public static final int MAX_TIMEOUT_MS = 300_000;

    /** A close code: the peer ended the link, or the gateway is stopping. */
    public static final int CLOSE_NORMAL = 1000;

    /** A close code: policy, authentication or revocation. */
    public static final int CLOSE_POLICY = 1008;

    /** A close code: a frame exceeded the limits. */
    public static final int CLOSE_TOO_BIG = 1009;

    /** The calls a caller may invoke over a link. */
    public static final Set<String> CALL_OPS = Set.of("providers.list", "signals.browse",
            "signals.describe", "signals.read", "signals.subscribe.set", "signals.write",
            "commands.status", "history.query", "alarms.status", "alarms.journal",
            "alarms.acknowledge", "alarms.shelve", "alarms.unshelve", "alarms.note",
            "fleet.report", "fleet.diagnostics");

    /** The streaming operations a caller may open. */
    public static final Set<String> STREAM_OPS = Set.of("signals.subscribe", "alarms.subscribe");

    /** The operations a link advertises, calls and streams sorted together. */
    public static final List<String> CAPABILITIES = capabilities();

    /**
     * One shared parser: strict duplicate detection, and hard limits on nesting depth and string
     * length.
     */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(JsonParser.Feature.STRICT_DUPLICATE_DETECTION, true);

    static {
        // The string cap equals MAX_FRAME, so no single string can be longer than a whole frame.
        // Going past either limit makes readTree throw a JsonProcessingException, which parse
        // turns into null.
        MAPPER.getFactory().setStreamReadConstraints(StreamReadConstraints.builder()
                .maxNestingDepth(64)
                .maxStringLength(MAX_FRAME)
                .build());
    }

    private Frames() {
    }

    /**
     * Merges both operation sets into one list sorted by natural order and returns an immutable
     * copy. Sorting gives a fixed advertised order, because Set.of has no defined iteration order.
     * CALL_OPS and STREAM_OPS are declared above CAPABILITIES, so both are filled when this runs.
     */
    private static List<String> capabilities() {
        List<String> all = new ArrayList<>(CALL_OPS);
        all.addAll(STREAM_OPS);
        all.sort(String::compareTo);
        return List.copyOf(all);
    }

    // --- Builders ---------------------------------------------------------------------------

    public static ObjectNode object() {
        return MAPPER.createObjectNode();
    }

    public static ArrayNode array() {
        return MAPPER.createArrayNode();
    }

    /** Parse one text message, or {@code null} when it is not one JSON object. */
    static ObjectNode parse(String text) {
        try {
            JsonNode node = MAPPER.readTree(text);
            // A valid JSON array, string or number still yields null here, so callers only ever
            // receive objects.
            return node instanceof ObjectNode object ? object : null;
        } catch (JsonProcessingException ex) {
            // Syntax errors, duplicate keys (strict detection) and breached read limits all end
            // here.
            return null;
        }
    }

    static String write(JsonNode node) {
        try {
            return MAPPER.writeValueAsString(node);
        } catch (JsonProcessingException ex) {
            // The checked exception is rethrown unchecked, so frame builders' callers need no try
            // block.
            throw new IllegalStateException(ex);
        }
    }

    static ObjectNode frame(String type) {
        return object().put("type", type);
    }

    static ObjectNode error(NetworkException.Code code, String message) {
        ObjectNode error = object();
        error.put("code", code.name());
        // The message field is never null: a missing message falls back to the code's name, and a
        // long one is cut by truncate.
        error.put("message", message == null ? code.name() : truncate(message));
        return error;
    }

    /** Outward messages stay bounded whatever a provider or parser threw. */
    static String truncate(String message) {
        // Counts UTF-16 chars, so a 600-char message keeps its first 512.
        return message.length() > 512 ? message.substring(0, 512) : message;
    }

    static ObjectNode rejected(String reason) {
        ObjectNode frame = frame("rejected").put("reason", reason);
        // Only an INCOMPATIBLE rejection lists the supported revisions, which today is just [1]
        // from PROTOCOLS.
        if (reason.equals("INCOMPATIBLE")) {
            ArrayNode supported = frame.putArray("supported");
            PROTOCOLS.forEach(supported::add);
        }
        return frame;
    }

    static ObjectNode caller(Caller caller) {
        ObjectNode node = object();
        // A null caller is sent as Caller.system("NETWORK"), the same default the reader below
        // returns for a missing or non-object node.
        Caller c = caller == null ? Caller.system("NETWORK") : caller;
        node.put("user", c.user());
        ArrayNode roles = node.putArray("roles");
        c.roles().forEach(roles::add);
        node.put("source", c.source());
        return node;
    }

    static Caller caller(JsonNode node) {
        if (node == null || !node.isObject()) {
            return Caller.system("NETWORK");
        }
        List<String> roles = new ArrayList<>();
        for (JsonNode role : node.path("roles")) {
            // Non-text roles are skipped and at most 16 are kept: a list of 20 strings yields its
            // first 16.
            if (role.isTextual() && roles.size() < 16) {
                roles.add(role.textValue());
            }
        }
        // On a missing field, asText("") returns the empty string. The user is cut to 128 chars
        // and the source to 32.
        return new Caller(limited(node.path("user").asText(""), 128), roles,
                limited(node.path("source").asText(""), 32));
    }

    static ArrayNode path(List<UUID> path) {
        ArrayNode array = array();
        path.forEach(id -> array.add(id.toString()));
        return array;
    }

    static List<UUID> path(JsonNode node) {
        // An absent or JSON-null path means an empty route. That is distinct from a null return,
        // which marks the path as invalid.
        if (node == null || node.isNull() || node.isMissingNode()) {
            return List.of();
        }
        // A non-array, or more than 10 hops, rejects the whole path.
        if (!node.isArray() || node.size() > 10) {
            return null;
        }
        List<UUID> out = new ArrayList<>();
        for (JsonNode item : node) {
            try {
                // Any entry that does not parse as a UUID (for example a number's text "12", or
                // the empty text of an object) rejects the whole path rather than being skipped.
                out.add(UUID.fromString(item.asText()));
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
        return out;
    }

    private static String limited(String text, int max) {
        return text.length() > max ? text.substring(0, max) : text;
    }
}
