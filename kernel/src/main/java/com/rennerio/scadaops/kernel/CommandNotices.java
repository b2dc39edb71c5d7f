/*
 * Converts command notification plans, and the record of notifications sent for them, between
 * in-memory records and JSON, both as nodes and as stored text. Writing goes through node and
 * json, and reading goes through plan and notifications, which share read for parsing. The field
 * names on each side must match for a stored value to round-trip. An absent plan and an empty
 * notification list are both stored as null, and null or blank text reads back as no plan and as
 * an empty list.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** JSON form of stored command notification plans and of the notifications sent for them. */
public final class CommandNotices {

    /**
     * One shared mapper serves every call; it is only used to build nodes and parse trees.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private CommandNotices() {
    }

    public static ObjectNode node(CommandStore.Notify notify) {
        ObjectNode node = JSON.createObjectNode();
        node.put("profileId", notify.profileId().toString());
        ArrayNode stages = node.putArray("stages");
        for (CommandStore.NotifyStage stage : notify.stages()) {
            ObjectNode item = stages.addObject();
            item.put("rosterId", stage.rosterId().toString());
            item.put("delayMs", stage.delayMs());
        }
        // A plan without outcome routing is written as an explicit JSON null, which plan reads
        // back as null outcomes.
        if (notify.outcomes() == null) {
            node.putNull("outcomes");
        } else {
            node.set("outcomes", outcomes(notify.outcomes()));
        }
        return node;
    }

    private static ObjectNode outcomes(CommandStore.NotifyOutcomes outcomes) {
        ObjectNode node = JSON.createObjectNode();
        node.put("rosterId", outcomes.rosterId().toString());
        ArrayNode states = node.putArray("states");
        // States are sorted in enum declaration order, so the same set always produces the same
        // JSON text whatever order the set iterates in.
        outcomes.states().stream().sorted().forEach(state -> states.add(state.name()));
        return node;
    }

    public static ArrayNode node(List<CommandStore.Notification> notifications) {
        ArrayNode array = JSON.createArrayNode();
        for (CommandStore.Notification n : notifications) {
            ObjectNode item = array.addObject();
            item.put("stage", n.stage());
            item.put("rosterId", n.rosterId().toString());
            item.put("dueAt", n.dueAt().toString());
            item.put("at", n.at().toString());
            item.put("outcome", n.outcome());
            item.put("recipients", n.recipients());
            item.put("detail", n.detail());
        }
        return array;
    }

    static String json(CommandStore.Notify notify) {
        return notify == null ? null : node(notify).toString();
    }

    static String json(List<CommandStore.Notification> notifications) {
        // An empty list is stored as null rather than as an empty array; notifications turns null
        // back into an empty list.
        return notifications.isEmpty() ? null : node(notifications).toString();
    }

    static CommandStore.Notify plan(String text) {
        JsonNode node = read(text);
        if (node == null || !node.isObject()) {
            return null;
        }
        List<CommandStore.NotifyStage> stages = new ArrayList<>();
        // A missing stages field iterates as nothing, giving an empty stage list. A missing
        // delayMs reads as 0, while a missing or malformed rosterId or profileId makes
        // UUID.fromString throw.
        for (JsonNode stage : node.path("stages")) {
            stages.add(new CommandStore.NotifyStage(
                    UUID.fromString(stage.path("rosterId").asText()),
                    stage.path("delayMs").asLong()));
        }
        // Outcomes are read with get rather than path, so a missing field gives null and a JSON
        // null gives a non-object node; both yield null outcomes.
        return new CommandStore.Notify(
                UUID.fromString(node.path("profileId").asText()), stages, outcomes(node.get("outcomes")));
    }

    private static CommandStore.NotifyOutcomes outcomes(JsonNode node) {
        if (node == null || !node.isObject()) {
            return null;
        }
        Set<CommandStore.State> states = EnumSet.noneOf(CommandStore.State.class);
        for (JsonNode state : node.path("states")) {
            // valueOf throws for any state name not declared in CommandStore.State, so an unknown
            // stored state fails the whole read.
            states.add(CommandStore.State.valueOf(state.asText()));
        }
        return new CommandStore.NotifyOutcomes(
                UUID.fromString(node.path("rosterId").asText()), states);
    }

    static List<CommandStore.Notification> notifications(String text) {
        JsonNode node = read(text);
        if (node == null || !node.isArray()) {
            return List.of();
        }
        List<CommandStore.Notification> out = new ArrayList<>();
        for (JsonNode item : node) {
            // Timestamps are parsed with Instant.parse, matching the Instant.toString form that
            // node writes; a detail that is absent or not text becomes null.
            out.add(new CommandStore.Notification(
                    item.path("stage").asInt(),
                    UUID.fromString(item.path("rosterId").asText()),
                    Instant.parse(item.path("dueAt").asText()),
                    Instant.parse(item.path("at").asText()),
                    item.path("outcome").asText(),
                    item.path("recipients").asInt(),
                    item.path("detail").isTextual() ? item.path("detail").textValue() : null));
        }
        return List.copyOf(out);
    }

    private static JsonNode read(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return JSON.readTree(text);
        } catch (IOException x) {
            // Unparseable stored text is raised as an unchecked error rather than treated as an
            // empty plan or an empty list.
            throw new IllegalStateException("Stored command notifications are not valid JSON", x);
        }
    }
}
