/*
 * Converts fleet receipts, target metadata, label assignments and kept inventory reports to JSON
 * text and parses them back into their records. Encoders write each field under a fixed name, and
 * decoders read those same names back. Missing or non-text id and text fields decode to null, so
 * records written with optional fields left out still load. Text that is not JSON fails with an
 * IllegalStateException, and a missing or malformed timestamp fails in Instant.parse.
 */
package com.rennerio.scadaops.kernel.fleet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;

import java.io.IOException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/** Writes fleet records as plain JSON and reads them back field by field. */
public final class FleetCodec {

    private FleetCodec() {
    }

    public static ObjectNode json(TargetReceipt receipt) {
        ObjectNode node = WireJson.object();
        node.put("id", receipt.id().toString());
        node.put("targetId", receipt.targetId().toString());
        // A receipt with no project or rollout stores an explicit JSON null, which uuid reads back
        // as null.
        node.put("projectId", receipt.projectId() == null ? null : receipt.projectId().toString());
        node.put("version", receipt.version());
        node.put("previousVersion", receipt.previousVersion());
        node.put("state", receipt.state().name());
        node.put("reason", receipt.reason());
        node.put("planDigest", receipt.planDigest());
        node.put("rolloutId", receipt.rolloutId() == null ? null : receipt.rolloutId().toString());
        node.put("at", receipt.at().toString());
        return node;
    }

    public static String encode(TargetReceipt receipt) {
        return json(receipt).toString();
    }

    public static TargetReceipt decodeReceipt(String body) {
        JsonNode node = parse(body);
        // A missing state decodes as FAILED and a missing reason as an empty string. A state name
        // that TargetState does not define makes Enum.valueOf throw IllegalArgumentException.
        return new TargetReceipt(
                uuid(node.path("id")), uuid(node.path("targetId")),
                uuid(node.path("projectId")), text(node.path("version")),
                text(node.path("previousVersion")),
                Enum.valueOf(TargetState.class, node.path("state").asText("FAILED")),
                node.path("reason").asText(""), text(node.path("planDigest")),
                uuid(node.path("rolloutId")),
                Instant.parse(node.path("at").asText()));
    }

    public static String encode(FleetStore.TargetMeta meta) {
        ObjectNode node = WireJson.object();
        node.put("targetId", meta.targetId().toString());
        node.set("labels", labels(meta.labels()));
        node.put("inventoryId", meta.inventoryId());
        return node.toString();
    }

    public static FleetStore.TargetMeta decodeMeta(String body) {
        JsonNode node = parse(body);
        return new FleetStore.TargetMeta(uuid(node.path("targetId")),
                labels(node.path("labels")), text(node.path("inventoryId")));
    }

    public static String encode(FleetStore.Assignment assignment) {
        ObjectNode node = WireJson.object();
        node.put("id", assignment.id().toString());
        node.put("projectId", assignment.projectId().toString());
        node.put("version", assignment.version());
        node.set("selector", labels(assignment.selector()));
        node.put("updatedAt", assignment.updatedAt().toString());
        return node.toString();
    }

    public static FleetStore.Assignment decodeAssignment(String body) {
        JsonNode node = parse(body);
        // Unlike the optional fields elsewhere, a missing version here decodes as an empty string
        // rather than null.
        return new FleetStore.Assignment(uuid(node.path("id")),
                uuid(node.path("projectId")), node.path("version").asText(),
                labels(node.path("selector")),
                Instant.parse(node.path("updatedAt").asText()));
    }

    public static String encode(FleetInventory.Kept kept) {
        ObjectNode node = WireJson.object();
        node.put("linkId", kept.linkId().toString());
        node.put("receivedAt", kept.receivedAt().toString());
        node.set("report", kept.report());
        return node.toString();
    }

    public static FleetInventory.Kept decodeReport(String body) {
        JsonNode node = parse(body);
        return new FleetInventory.Kept(uuid(node.path("linkId")), node.path("report"),
                Instant.parse(node.path("receivedAt").asText()));
    }

    /**
     * Keys are written in sorted order, so the same labels always encode to the same text
     * regardless of the map's iteration order.
     */
    public static ObjectNode labels(Map<String, String> labels) {
        ObjectNode node = WireJson.object();
        labels.entrySet().stream().sorted(java.util.Map.Entry.comparingByKey())
                .forEach(e -> node.put(e.getKey(), e.getValue()));
        return node;
    }

    /**
     * Keeps the document's key order. A non-text value is stored as its text form, for example the
     * number 3 as "3". A missing node yields an empty map.
     */
    public static Map<String, String> labels(JsonNode node) {
        Map<String, String> labels = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> e : node.properties()) {
            labels.put(e.getKey(), e.getValue().asText());
        }
        return labels;
    }

    private static JsonNode parse(String body) {
        try {
            return WireJson.MAPPER.readTree(body);
        } catch (IOException ex) {
            // A stored record that fails to parse is a failure of the store's contents, so the
            // checked IOException becomes an unchecked exception carrying the cause.
            throw new IllegalStateException("A kept fleet record is not valid JSON", ex);
        }
    }

    private static java.util.UUID uuid(JsonNode node) {
        // A string that is not a UUID still throws from UUID.fromString; only a missing, null or
        // non-text node yields null.
        return node.isTextual() ? java.util.UUID.fromString(node.textValue()) : null;
    }

    private static String text(JsonNode node) {
        return node.isTextual() ? node.textValue() : null;
    }
}
