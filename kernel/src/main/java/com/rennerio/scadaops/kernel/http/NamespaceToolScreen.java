/*
 * Filters namespace tool answers by read permission. screen parses the structured JSON, hands
 * browse answers to screenBrowse and read answers to screenRead, and rebuilds the tool result only
 * when one of them reports a change. Browse screening asks the reader once per provider which
 * signal paths are denied and removes those nodes. It then asks which listed folders have nothing
 * readable and clears their children flag. Read screening walks the values tree, collects every
 * sample path with the objects holding it, asks for denials once and hides each denied path in
 * every holder. Nodes and answers whose provider id is missing or not a UUID are left untouched.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.TagReadSecurity;
import com.rennerio.scadaops.sdk.mcp.McpToolProvider;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Screens the structured answers of the {@link #BROWSE} and {@link #READ} tools against what the
    {@link TagReadSecurity.Reader} may read: denied signals are removed from listings, folders left without
    readable content lose their children flag, and denied values are hidden. */
final class NamespaceToolScreen {

    private static final System.Logger LOG = System.getLogger(NamespaceToolScreen.class.getName());

    /** The tool names whose answers embed provider paths. */
    static final String BROWSE = "namespace_browse";

    static final String READ = "namespace_read";

    private NamespaceToolScreen() {
    }

    /** Returns the answer with denied content removed, rebuilding both the text and the structured content
        from the filtered document. Error answers, answers without structured content, other tools and
        answers that are not a JSON object pass through unchanged. */
    static McpToolProvider.ToolResult screen(TagReadSecurity.Reader reader, String tool,
                                             McpToolProvider.ToolResult result) {
        // Failed results and results with no structured JSON are never inspected.
        if (result.error() || result.structured() == null) {
            return result;
        }
        if (!tool.equals(BROWSE) && !tool.equals(READ)) {
            return result;
        }
        // parse returns null for text that is not JSON, which fails the object test below and
        // passes the result through.
        JsonNode parsed = parse(result.structured());
        if (!(parsed instanceof com.fasterxml.jackson.databind.node.ObjectNode answer)) {
            return result;
        }
        // Each screen edits the parsed tree in place and reports whether it changed anything. An
        // unchanged answer keeps the original result object.
        boolean changed = tool.equals(BROWSE) ? screenBrowse(reader, answer) : screenRead(reader, answer);
        if (!changed) {
            return result;
        }
        String json = answer.toString();
        // The rebuilt result carries the same JSON as both its text content and its structured
        // content, replacing any original text. It is marked as not an error.
        return new McpToolProvider.ToolResult(List.of(McpToolProvider.Content.text(json)), json, false);
    }

    private static JsonNode parse(String text) {
        try {
            return WireJson.MAPPER.readTree(text);
        } catch (Exception ex) {
            LOG.log(System.Logger.Level.DEBUG, "Namespace tool answer is not JSON", ex);
            return null;
        }
    }

    private static boolean screenBrowse(TagReadSecurity.Reader reader, com.fasterxml.jackson.databind.node.ObjectNode answer) {
        // A missing or non-array nodes field is not an ArrayNode, so such an answer is left as is.
        if (!(answer.path("nodes") instanceof com.fasterxml.jackson.databind.node.ArrayNode nodes)) {
            return false;
        }
        // Signal paths are grouped by provider so each provider is asked once which of them are denied.
        Map<UUID, List<String>> signals = new java.util.LinkedHashMap<>();
        for (JsonNode node : nodes) {
            // Only SIGNAL nodes with a parseable provider id are collected; no other node can be
            // removed here.
            if ("SIGNAL".equals(node.path("kind").asText()) && provider(node) != null) {
                signals.computeIfAbsent(provider(node), p -> new java.util.ArrayList<>())
                        .add(node.path("path").asText());
            }
        }
        // Even with no signals to check, the folders are still screened.
        if (signals.isEmpty()) {
            return emptyFolders(reader, nodes);
        }
        Map<UUID, Set<String>> denied = new java.util.LinkedHashMap<>();
        // There is one deniedPaths call per provider, carrying all of that provider's listed
        // signal paths.
        signals.forEach((provider, paths) -> denied.put(provider, reader.deniedPaths(provider, paths)));
        boolean changed = false;
        java.util.Iterator<JsonNode> it = nodes.iterator();
        while (it.hasNext()) {
            JsonNode node = it.next();
            // A node without a valid provider looks up the null key, finds nothing and gets the
            // empty set, so it is kept.
            Set<String> hidden = denied.getOrDefault(provider(node), Set.of());
            if ("SIGNAL".equals(node.path("kind").asText()) && hidden.contains(node.path("path").asText())) {
                it.remove();
                changed = true;
            }
        }
        // Java's || short-circuits, so emptyFolders sits on the left to run even when signals were
        // removed. It runs on the list after those removals.
        return emptyFolders(reader, nodes) || changed;
    }

    private static boolean emptyFolders(TagReadSecurity.Reader reader, com.fasterxml.jackson.databind.node.ArrayNode nodes) {
        Map<UUID, List<String>> folders = new java.util.LinkedHashMap<>();
        for (JsonNode node : nodes) {
            // A folder here is any non-SIGNAL node that is flagged with children and has a
            // parseable provider. Nodes already without children are not asked about.
            if (!"SIGNAL".equals(node.path("kind").asText()) && node.path("hasChildren").asBoolean(false)
                    && provider(node) != null) {
                folders.computeIfAbsent(provider(node), p -> new java.util.ArrayList<>())
                        .add(node.path("path").asText());
            }
        }
        if (folders.isEmpty()) {
            return false;
        }
        boolean changed = false;
        for (Map.Entry<UUID, List<String>> entry : folders.entrySet()) {
            // withoutReadable returns those of this provider's folder paths that hold nothing
            // readable; only those folders are cleared.
            Set<String> empty = reader.withoutReadable(entry.getKey(), entry.getValue());
            for (JsonNode node : nodes) {
                // The ObjectNode test is needed to write the flag. The provider check keeps equal
                // paths under different providers apart.
                if (node instanceof com.fasterxml.jackson.databind.node.ObjectNode folder
                        && entry.getKey().equals(provider(node)) && empty.contains(node.path("path").asText())) {
                    folder.put("hasChildren", false);
                    changed = true;
                }
            }
        }
        return changed;
    }

    private static UUID provider(JsonNode node) {
        // asText(null) yields null when providerId is absent or JSON null, and uuid turns that, or
        // a malformed id, into null.
        return uuid(node.path("providerId").asText(null));
    }

    private static UUID uuid(String text) {
        if (text == null) {
            return null;
        }
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private static boolean screenRead(TagReadSecurity.Reader reader, com.fasterxml.jackson.databind.node.ObjectNode answer) {
        UUID provider = uuid(answer.path("providerId").asText(null));
        // A read answer has one provider for all of its values. Without a valid provider, or
        // without a values object, nothing is hidden.
        if (provider == null || !(answer.path("values") instanceof com.fasterxml.jackson.databind.node.ObjectNode values)) {
            return false;
        }
        // Every sample path is collected together with each object that holds it, including samples
        // nested below a top-level value.
        Map<String, List<com.fasterxml.jackson.databind.node.ObjectNode>> containers = new java.util.LinkedHashMap<>();
        List<String> paths = new java.util.ArrayList<>();
        // Each top-level entry starts the walk with the values object itself as holder; hide later
        // relies on that to tell top-level samples apart.
        values.properties().forEach(e -> collect(e.getKey(), e.getValue(), values, containers, paths));
        if (paths.isEmpty()) {
            return false;
        }
        // All collected paths go to the reader in one call, in the order they were first seen.
        Set<String> denied = reader.deniedPaths(provider, paths);
        if (denied.isEmpty()) {
            return false;
        }
        // A denied path is hidden in every object that holds it.
        for (String path : denied) {
            for (com.fasterxml.jackson.databind.node.ObjectNode holder : containers.getOrDefault(path, List.of())) {
                hide(path, holder, values);
            }
        }
        return true;
    }

    /** Records {@code value} under {@code path} when it is a sample, otherwise walks its members (or its
        own properties) with the path extended by each key. */
    private static void collect(String path, JsonNode value, com.fasterxml.jackson.databind.node.ObjectNode holder,
                                Map<String, List<com.fasterxml.jackson.databind.node.ObjectNode>> containers,
                                List<String> paths) {
        // A path joins the query list only the first time it is seen, but every holder is
        // recorded. For example, a top-level key a/b and a sample b nested under a both yield a/b,
        // with two holders.
        if (sample(value)) {
            if (!containers.containsKey(path)) {
                paths.add(path);
            }
            containers.computeIfAbsent(path, p -> new java.util.ArrayList<>())
                    .add(holder);
            return;
        }
        // At top level the path equals the key, so a value with a members object is walked through
        // members. Example: key pump holding members with a sample speed records pump/speed, with
        // the members object as holder. At deeper levels the holder has no key equal to the
        // prefixed path, so the value itself is walked.
        JsonNode members = value.has("members") && holder.has(path) ? value.path("members") : value;
        if (!(members instanceof com.fasterxml.jackson.databind.node.ObjectNode object)) {
            return; // any other shape holds no sample
        }
        object.properties().forEach(e -> collect(
                path + "/" + e.getKey(), e.getValue(), object, containers, paths));
    }

    private static boolean sample(JsonNode value) {
        // A sample is any JSON object with both a quality and a value field, whatever their
        // contents.
        return value.isObject() && value.has("quality") && value.has("value");
    }

    private static void hide(String path, com.fasterxml.jackson.databind.node.ObjectNode holder,
                             com.fasterxml.jackson.databind.node.ObjectNode values) {
        // A top-level sample is replaced by a not-found placeholder.
        if (holder == values) {
            // putObject replaces the existing property under the same key. The path stays listed,
            // but its value and time become null and its quality becomes BAD_NOT_FOUND.
            com.fasterxml.jackson.databind.node.ObjectNode unknown = values.putObject(path);
            unknown.putNull("value");
            unknown.put("quality", "BAD_NOT_FOUND");
            unknown.putNull("time");
            return;
        }
        // A nested sample is removed from its holder by its last path segment.
        holder.remove(path.substring(path.lastIndexOf('/') + 1));
    }
}
