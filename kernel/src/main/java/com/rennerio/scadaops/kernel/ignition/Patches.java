/*
 * Turns an instance's override of a UDT member into a partial update. The override is laid over a
 * copy of the inherited member, and the result is translated like a standalone atomic tag. Only
 * the fields that the overridden properties produce are kept. Translation notes go to a scratch
 * Notes, and only those about overridden properties reach the caller's notes.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds the partial that an Ignition instance member override writes over
 * the member's inherited definition.
 */
final class Patches {

    private Patches() {}

    /** Whether the member sets anything beyond its name and tag type. */
    static boolean overrides(JsonNode member) {
        // Returns true at the first field other than name and tagType; an empty member, or one
        // with just those two fields, gives false.
        for (Map.Entry<String, JsonNode> field : member.properties()) {
            if (field.getKey().equals("name") || field.getKey().equals("tagType")) continue;
            return true;
        }
        return false;
    }

    /**
     * The SCADAOps partial for {@code override}, translated over the
     * inherited member {@code base}. The data type cannot be overridden: the
     * inherited member's is kept when it has one.
     */
    static ObjectNode patch(JsonNode override,
                            JsonNode base,
                            TagContext context,
                            Notes notes) {
        Set<String> properties = new LinkedHashSet<>();
        override.fieldNames().forEachRemaining(properties::add);
        properties.remove("name");
        properties.remove("tagType");

        // base must be a JSON object; deepCopy keeps the inherited member unchanged while fields
        // are set below.
        ObjectNode merged = base == null ? WireJson.object() : ((ObjectNode) base).deepCopy();
        merged.remove("tags"); // UDT members do not nest
        for (String property : properties) merged.set(property, override.get(property));
        // Removing dataType also stops fieldsOf from emitting fields for it and keeps scratch
        // notes about it from being copied.
        if (properties.remove("dataType")) {
            notes.drop("dataType", "the data type of a member cannot be overridden");
        }
        if (base != null && base.has("dataType")) {
            merged.set("dataType", base.get("dataType"));
        }
        if (base == null && !merged.has("dataType")) {
            // No inherited member and no data type: assume Float8.
            merged.put("dataType", "Float8");
        }
        merged.put("tagType", "AtomicTag"); // translated as an atomic tag
        Notes scratch = new Notes();
        ObjectNode fields = TagTranslator.translate(new Props(merged), context, scratch);
        scratch.copyAbout(properties, notes);
        ObjectNode patch = WireJson.object();
        for (String field : TagTranslator.fieldsOf(properties)) {
            if (fields.has(field)) patch.set(field, fields.get(field));
            else if (!field.equals("source")) patch.putNull(field);
        }
        return patch;
    }
}
