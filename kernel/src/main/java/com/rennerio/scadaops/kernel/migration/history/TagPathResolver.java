/*
 * Builds two indexes from tag definitions once, at construction, and answers every lookup from
 * them. One maps the lower-cased full folder path to every tag with that path, the other maps tag
 * id to tag. Each tag's path comes from walking parent folder ids upward. Source paths are
 * normalized and prefixed with the configured folder before lookup.
 */
package com.rennerio.scadaops.kernel.migration.history;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Resolves source paths against tag definitions — folder-tree paths joined
 * with {@code /}, under an optional folder prefix, matched
 * case-insensitively.
 *
 * <p>The default mode resolves only history-enabled signals; a tag that
 * exists but has history off resolves to NO_HISTORY. {@link #anyTag}
 * resolves tags regardless of their history flag.</p>
 */
public final class TagPathResolver implements SignalResolver {

    /** Bound against folder cycles. */
    private static final int MAX_DEPTH = 256;

    /**
     * history holds the tag's history.enabled flag, false when absent.
     */
    private record Target(UUID id, String path, TypedValue.Kind kind, boolean history) {
    }

    /**
     * A list per key keeps every tag whose path matches ignoring case, so duplicates are found at
     * resolve time instead of one replacing another.
     */
    private final Map<String, List<Target>> byPath = new HashMap<>();
    private final Map<UUID, Target> byId = new HashMap<>();
    private final String folder;
    private final boolean requireHistory;

    /**
     * Builds the history-required resolver.
     *
     * @param folders tag-folder id to folder node
     * @param tags    signal id to tag definition
     * @param folder  optional prefix the source places every tag under
     */
    public TagPathResolver(Map<UUID, JsonNode> folders, Map<UUID, JsonNode> tags, String folder) {
        this(folders, tags, folder, true);
    }

    /**
     * Builds a resolver that matches any tag, whatever its history flag.
     */
    public static TagPathResolver anyTag(Map<UUID, JsonNode> folders, Map<UUID, JsonNode> tags, String folder) {
        return new TagPathResolver(folders, tags, folder, false);
    }

    private TagPathResolver(Map<UUID, JsonNode> folders, Map<UUID, JsonNode> tags, String folder, boolean history) {
        this.requireHistory = history;
        // The prefix is normalized like source paths, so a leading bracketed part and stray
        // slashes are dropped; a null or blank prefix becomes empty.
        this.folder = normalize(folder == null ? "" : folder);
        tags.forEach((id, body) -> {
            String path = path(body, folders);
            Target target = new Target(id, path, kind(body),
                    body.path("history").path("enabled").asBoolean(false));
            byPath.computeIfAbsent(key(path), k -> new ArrayList<>()).add(target);
            byId.put(id, target);
        });
    }

    @Override
    public Resolution resolve(String sourcePath) {
        String wanted = normalize(sourcePath);
        // Example: folder "Plant" and source "[default]Line1//Temp" give "Plant/Line1/Temp",
        // looked up in lower case.
        String full = folder.isEmpty() ? wanted : folder + "/" + wanted;
        List<Target> found = byPath.getOrDefault(key(full), List.of());
        if (found.isEmpty()) {
            return Resolution.unresolved(sourcePath, NOT_FOUND);
        }
        // Shared paths are never resolved, even when only one of the tags stores history.
        if (found.size() > 1) {
            return Resolution.unresolved(sourcePath, AMBIGUOUS);
        }
        Target target = found.getFirst();
        if (requireHistory && !target.history()) {
            return Resolution.unresolved(sourcePath, NO_HISTORY);
        }
        return Resolution.of(sourcePath, target.id(), target.path(), target.kind());
    }

    /**
     * Resolves a tag by its id rather than by path, checking only that it
     * exists and, when required, stores history.
     */
    public Resolution resolveTag(String sourcePath, UUID tagId) {
        // No path matching takes place, so AMBIGUOUS cannot arise; the result still carries the
        // tag's own built path.
        Target target = byId.get(tagId);
        if (target == null) {
            return Resolution.unresolved(sourcePath, NOT_FOUND);
        }
        if (requireHistory && !target.history()) {
            return Resolution.unresolved(sourcePath, NO_HISTORY);
        }
        return Resolution.of(sourcePath, target.id(), target.path(), target.kind());
    }

    private static String path(JsonNode body, Map<UUID, JsonNode> folders) {
        List<String> names = new ArrayList<>();
        // The walk prepends each folder name and stops at a non-UUID parent, an unknown folder, or
        // MAX_DEPTH names, so a folder cycle cannot loop forever. Example: folder B under A gives
        // "A/B/name".
        for (UUID next = uuid(body.path("folderId"));
             next != null && folders.containsKey(next) && names.size() < MAX_DEPTH;
             ) {
            JsonNode folder = folders.get(next);
            names.addFirst(folder.path("name").asText(""));
            next = uuid(folder.path("parentId"));
        }
        names.add(body.path("name").asText(""));
        return String.join("/", names);
    }

    private static TypedValue.Kind kind(JsonNode body) {
        try {
            // A missing or unrecognized dataType falls back to FLOAT64.
            return TypedValue.Kind.valueOf(body.path("dataType").asText("FLOAT64"));
        } catch (IllegalArgumentException unknown) {
            return TypedValue.Kind.FLOAT64;
        }
    }

    static String normalize(String path) {
        String text = path.trim();
        // Text up to the first ']' is dropped after a leading '['; a '[' with no ']' is kept.
        if (text.startsWith("[")) {
            int close = text.indexOf(']');
            if (close >= 0) {
                text = text.substring(close + 1);
            }
        }
        List<String> segments = new ArrayList<>();
        // Blank segments from repeated, leading or trailing slashes are dropped, and each kept
        // segment is trimmed.
        for (String segment : text.split("/")) {
            if (!segment.isBlank()) {
                segments.add(segment.trim());
            }
        }
        return String.join("/", segments);
    }

    private static String key(String path) {
        return path.toLowerCase(Locale.ROOT);
    }

    private static UUID uuid(JsonNode node) {
        // Non-text or malformed ids read as null, which ends the folder walk.
        if (!node.isTextual()) {
            return null;
        }
        try {
            return UUID.fromString(node.textValue());
        } catch (IllegalArgumentException notUuid) {
            return null;
        }
    }
}
