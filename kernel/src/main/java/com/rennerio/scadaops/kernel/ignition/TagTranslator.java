/*
 * Produces the body of one atomic tag by running a fixed sequence of mappers over its properties.
 * Each mapper writes into the same output object and records drops and refusals in Notes. A tag
 * that is not atomic, or whose data type cannot be mapped, yields an empty object after a refusal.
 * The data type goes first because every later mapper takes it. The source goes before the
 * property mapper because that mapper needs to know whether the source is a device. FIELDS records
 * which exported properties feed which output field, and fieldsOf turns a set of property names
 * into the fields they touch.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Translates one atomic tag node into a SCADAOps tag body.
final class TagTranslator {
    /// Tag fields and the Ignition properties that feed each of them.
    static final Map<String, List<String>> FIELDS = fields();

    private TagTranslator() {
    }

    private static Map<String, List<String>> fields() {
        Map<String, List<String>> fields = new LinkedHashMap<>();
        fields.put("source", List.of(
                "valueSource", "value", "opcServer", "opcItemPath", "expression", "executionMode",
                "executionRate", "sourceTagPath", "deriveExpressionGetter", "deriveExpressionSetter",
                "query", "datasource", "queryType"));
        fields.put("groupId", List.of("tagGroup"));
        fields.put("enabled", List.of("enabled"));
        fields.put("access", List.of("readOnly"));
        fields.put("unit", List.of("engUnit"));
        fields.put("scale", List.of(
                "scaleMode", "rawLow", "rawHigh", "scaledLow", "scaledHigh", "clampMode", "scaleFactor"));
        fields.put("history", List.of(
                "historyEnabled", "historyProvider", "historicalDeadband", "historicalDeadbandMode",
                "historicalDeadbandStyle", "sampleMode", "historySampleRate", "historySampleRateUnits",
                "historyMaxAge", "historyMaxAgeUnits", "historyTimeDeadband", "historyTimeDeadbandUnits",
                "historyTagGroup"));
        fields.put("alarms", List.of("alarms", "alarmEvalEnabled"));
        fields.put("deadband", List.of("deadband", "deadbandMode"));
        fields.put("display", List.of(
                "engLow", "engHigh", "formatString", "documentation", "tooltip", "engLimitMode"));
        fields.put("security", List.of("readPermissions", "writePermissions"));
        // The returned map is unmodifiable.
        return Collections.unmodifiableMap(fields);
    }

    static ObjectNode translate(Props props, TagContext context, Notes notes) {
        ObjectNode out = WireJson.object();
        if (!props.tagType().equals("atomictag")) {
            // The refusal quotes the raw tagType from the JSON rather than the value compared
            // above.
            notes.refuse("tagType", "a " + props.json().path("tagType").asText() + " is not a tag");
            return out;
        }
        IgnitionDataTypes.DataType type = dataType(props, notes);
        if (type == null) {
            // Without a data type the tag is not translated
            return out;
        }
        IgnitionDataTypes.put(out, type);

        // The source is mapped first; the property mapper needs to know whether it is a device source
        ObjectNode source = SourceMapper.map(props, type, context, notes);
        if (source != null) {
            out.set("source", source);
        }
        // Only a source whose kind is DEVICE counts; a missing source means not a device.
        boolean device = source != null && source.path("kind").asText().equals("DEVICE");

        new PropertyMapper(props, type, context, notes, out).map(device);

        HistoryMapper.map(props, type, context, notes, out);
        SecurityMapper.map(props, notes, out);
        AlarmMapper.map(props, type, context, notes, out);
        eventScripts(props, context, notes);

        // Runs last, so every mapper above has read its properties before the leftovers are
        // reported.
        props.reportUnused(notes);
        return out;
    }

    private static IgnitionDataTypes.DataType dataType(Props props, Notes notes) {
        JsonNode value = props.get("dataType");
        // A bound data type is refused before its text is read.
        if (Props.binding(value)) {
            notes.refuse("dataType", "a bound data type cannot be imported");
            return null;
        }
        // For an object, array or missing node the name passed on is null.
        String name = value.isValueNode() ? value.asText() : null;
        IgnitionDataTypes.DataType type = IgnitionDataTypes.map(name);
        if (type == null) {
            notes.refuse("dataType", "the data type " + name + " is not supported");
        }
        return type;
    }

    /**
     * Only records why event scripts are dropped and builds nothing; when a script project is set
     * and the tag is not in a type, it does nothing.
     */
    private static void eventScripts(Props props, TagContext context, Notes notes) {
        JsonNode scripts = props.get("eventScripts");
        // An absent property and an empty array or object both end here without a note.
        if (scripts.isMissingNode() || scripts.isEmpty()) {
            return;
        }
        // Event scripts need a script project and are not taken from UDT members
        if (context.request.scriptProjectId() == null) {
            notes.drop("eventScripts", "event scripts are not imported without scriptProjectId");
        } else if (context.inType()) {
            notes.drop("eventScripts", "event scripts of UDT members are not imported");
        }
    }

    /// The tag fields touched by the given properties.
    static Set<String> fieldsOf(Set<String> properties) {
        Set<String> touched = new LinkedHashSet<>();
        // For {"rawLow", "scaleMode", "tagGroup"} the result is scale and groupId; scale appears
        // once because the set ignores repeats, and properties no field lists touch nothing.
        FIELDS.forEach((field, sources) -> {
            for (String property : sources) {
                if (properties.contains(property)) {
                    touched.add(field);
                }
            }
        });
        return touched;
    }
}
