/*
 * Builds one script body for each supported event in a tag's eventScripts property. Each body is
 * addressed to the tag through a trigger path and gets an id derived from the tag and the event.
 * collect walks the normalised events, lets script() map each event id to an entry point and a
 * script kind, and stamps each result with the export path. Unknown events are dropped with a note
 * and events without text are skipped silently. Each accepted event adds an info note naming the
 * new script.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/// Turns the event scripts of a tag into SCADAOps scripts triggered by that tag.
final class TagEventScripts {
    /// One tag event script with its built script body.
    record Script(
            UUID tagId,
            String exportPath,
            String tagPath,
            String eventId,
            UUID id,
            ObjectNode body) {
        /**
         * Copies every field except the export path, which it replaces.
         */
        Script at(String path) {
            return new Script(tagId, path, tagPath, eventId, id, body);
        }
    }

    /**
     * Keys are lower-case and lookups lower-case the event id first, so "valueChanged" and
     * "VALUECHANGED" both map to TAG_VALUE_CHANGED.
     */
    private static final Map<String, String> ENTRIES = Map.of(
            "valuechanged", "TAG_VALUE_CHANGED",
            "qualitychanged", "TAG_QUALITY_CHANGED",
            "alarmactive", "TAG_ALARM_ACTIVE",
            "alarmcleared", "TAG_ALARM_CLEARED",
            "alarmacked", "TAG_ALARM_ACKED"
    );

    private TagEventScripts() {
    }

    static List<Script> collect(JsonNode eventScripts,
                                UUID tagId,
                                UUID projectId,
                                UUID providerId,
                                String exportPath,
                                String tagPath,
                                Notes notes) {
        List<Script> out = new ArrayList<>();
        for (JsonNode event : events(eventScripts)) {
            Script script = script(event, tagId, projectId, providerId, tagPath, notes);
            if (script != null) {
                // script() fills the export path with the tag path; here it is replaced by the
                // caller's export path.
                script = script.at(exportPath);
            }
            if (script != null) {
                out.add(script);
            }
        }
        return out;
    }

    /// Deterministic per tag and event.
    static UUID scriptId(UUID tagId, String eventId) {
        String key = "tag-event/" + tagId + "/" + eventId.toLowerCase(Locale.ROOT);
        // A name-based UUID: the same tag and event id always give the same id across runs, and
        // because the id is lower-cased, "valueChanged" and "valuechanged" give the same id.
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    /// Accepts both the array form and the object form keyed by event id.
    private static List<JsonNode> events(JsonNode eventScripts) {
        List<JsonNode> out = new ArrayList<>();
        // Any other node, such as a missing node, null or a scalar, yields no events.
        if (eventScripts.isArray()) {
            eventScripts.forEach(out::add);
        }
        if (eventScripts.isObject()) {
            for (var entry : eventScripts.properties()) {
                out.add(keyed(entry.getKey(), entry.getValue()));
            }
        }
        return out;
    }

    /// Normalises one keyed entry, given as script text or as an object, and adds its event id.
    private static ObjectNode keyed(String eventId, JsonNode value) {
        // An object is deep-copied so adding eventid does not alter the input; any other value
        // starts from an empty object.
        ObjectNode copy = value.isObject() ? ((ObjectNode) value).deepCopy() : WireJson.object();
        if (value.isTextual()) {
            copy.put("script", value.textValue());
        }
        // The key overrides any eventid already inside the object; a value that is neither text
        // nor object ends up with no script and is skipped later.
        copy.put("eventid", eventId);
        return copy;
    }

    private static Script script(JsonNode event,
                                 UUID tagId,
                                 UUID projectId,
                                 UUID providerId,
                                 String tagPath,
                                 Notes notes) {
        // Reads "eventid", falling back to "eventId" and then to empty; an empty id finds no entry
        // and is dropped.
        String eventId = event.path("eventid").asText(event.path("eventId").asText(""));
        String property = "eventScripts." + eventId;
        String entry = ENTRIES.get(eventId.toLowerCase(Locale.ROOT));
        if (entry == null) {
            notes.drop(property, "the tag event " + eventId + " has no trigger in SCADAOps");
            return null;
        }
        String text = event.path("script").asText("");
        if (text.isBlank()) {
            return null;
        }
        // The script name carries the tag path and the event
        String name = IgnitionScripts.name("tag-events/" + tagPath + "/" + eventId);
        String source = IgnitionScripts.fixed(text, notes, property);
        // An absent enabled flag means enabled.
        boolean enabled = event.path("enabled").asBoolean(true);
        // Alarm events run as ALARM scripts, the others as TAG_CHANGE
        String kind = entry.startsWith("TAG_ALARM_") ? "ALARM" : "TAG_CHANGE";
        var body = IgnitionScripts.body(projectId, name, kind, enabled, source);
        body.put("entry", entry);
        // The tag as SCADAOps addresses it
        ObjectNode trigger = body.putObject("trigger");
        // The provider id goes in brackets in front of the tag path, so a tag path of Pumps/P1
        // becomes "[" + providerId + "]Pumps/P1".
        trigger.putArray("paths").add("[" + providerId + "]" + tagPath);
        if (entry.equals("TAG_QUALITY_CHANGED")) {
            // A quality event fires on a change of quality
            trigger.put("onQualityChange", true);
        }
        notes.info(property + ": becomes the script " + name);
        return new Script(tagId, tagPath, tagPath, eventId, scriptId(tagId, eventId), body);
    }
}
