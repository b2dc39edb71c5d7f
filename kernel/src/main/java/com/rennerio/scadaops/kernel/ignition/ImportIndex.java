/*
 * Walks an Ignition export once and records every node as an Entry with its kind, id, full path
 * and parent, in walk order, together with a map of UDT definitions and their flattened members.
 * of decides whether the export's top record is a folder that roots all paths, then walks the tags
 * recursively. A folder named _types_ and everything beneath it count as definition ground: UDT
 * types are collected there, and tags or instances become UNKNOWN. Each id is minted through the
 * IdSource from the node's kind, joined path and record. Parents are always added before their
 * children, which the translator's parent check depends on.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The nodes of an Ignition export, indexed for the translation.
 *
 * <p>The walk is structural: each node is classified by its {@code tagType}.
 * The reserved {@code _types_} folder is kept out of the instance tree:
 * the definitions it holds become types.
 */
final class ImportIndex {

    /** Where a node sits, decided once. */
    enum Kind { FOLDER, TYPE_FOLDER, TAG, INSTANCE, TYPE, UNKNOWN }

    /** One node: the full source path (root folder + the walk path) and its record. */
    record Entry(Kind kind, UUID id, List<String> path, Entry parent, JsonNode json) {

        /** The path joined for display. */
        String pathText() {
            return String.join("/", path);
        }

        /** The folder path excluding the name (its import parent). */
        List<String> folder() {
            // A root-level entry gives an empty list; every walked path holds at least the node's
            // own name, so the range is never negative.
            return path.subList(0, path.size() - 1);
        }

        /** The node's own name. */
        String name() {
            return path.getLast();
        }
    }

    /** A UDT member, located inside its definition. */
    record Member(UUID id, List<String> folder, String name, JsonNode json,
            String nestedType) {

        /**
         * The member path is relative to its definition: folder [Status] and name Running give
         * Status/Running.
         */
        String path() {
            List<String> all = new ArrayList<>(folder);
            all.add(name);
            return String.join("/", all);
        }
    }

    /** A UDT definition as its members see it, keyed by its normalized type path. */
    record Type(Entry entry, String typePath, String baseType, List<Member> members) { }

    /** The reserved folder an Ignition export files its UDT definitions under. */
    static final String TYPES_FOLDER = "_types_";

    /**
     * Walk order: a parent always precedes its children.
     */
    private final List<Entry> entries = new ArrayList<>();
    /**
     * A later definition with the same normalized key replaces the earlier one, and its entry is
     * then not found here.
     */
    private final Map<String, Type> types = new LinkedHashMap<>();
    private final IdSource ids;

    private ImportIndex(IdSource ids) {
        this.ids = ids;
    }

    static ImportIndex of(JsonNode export) {
        return of(export, IdSource.RANDOM);
    }

    /** Minted ids are a function of the node's source identity and {@code ids}. */
    static ImportIndex of(JsonNode export, IdSource ids) {
        ImportIndex index = new ImportIndex(ids);
        // An object export keeps its children under tags, and an object without tags walks
        // nothing; any other node, such as an array, is walked directly.
        JsonNode tags = export.isObject() ? export.path("tags") : export;
        Entry root = null;
        List<String> rootPath = List.of();
        if (export.isObject() && rootFolder(export)) {
            root = index.add(Kind.FOLDER, List.of(export.path("name").asText()), null, export);
            rootPath = root.path();
        }
        // An export rooted at the reserved definitions folder holds
        // definitions, not tags.
        boolean typesRoot = root != null && root.name().equals(TYPES_FOLDER);
        if (typesRoot) {
            index.entries.remove(root);
            root = index.add(Kind.TYPE_FOLDER, root.path(), null, export);
        }
        index.walk(tags, rootPath, root, typesRoot, List.of());
        return index;
    }

    /**
     * Whether the export's top record is itself a named folder; a record
     * without a {@code tagType} counts as a folder.
     */
    private static boolean rootFolder(JsonNode export) {
        // A missing tagType defaults to Folder: {"name":"Plant"} roots the paths, while a blank
        // name or another tagType never does.
        String type = export.path("tagType").asText("Folder");
        return !export.path("name").asText("").isBlank() && type.equalsIgnoreCase("folder");
    }

    List<Entry> entries() {
        return entries;
    }

    /** Definitions keyed by normalized type path (no leading slash, no {@code _types_}). */
    Map<String, Type> types() {
        return types;
    }

    private Entry add(Kind kind, List<String> path, Entry parent, JsonNode json) {
        UUID id = ids.id(SourceDigest.source(kind.name(), String.join("/", path), json));
        Entry entry = new Entry(kind, id, List.copyOf(path), parent, json);
        entries.add(entry);
        return entry;
    }

    private void walk(JsonNode tags, List<String> folder, Entry parent,
            boolean inTypes, List<String> typePath) {
        // Non-object elements are skipped and get no entry.
        for (JsonNode node : tags) {
            if (!node.isObject()) {
                continue;
            }
            // A missing name becomes an empty path element, which the translator later refuses as
            // an invalid name.
            String name = node.path("name").asText("");
            List<String> path = append(folder, name);
            String tagType = new Props(node).tagType();
            switch (tagType) {
                case "folder" -> folder(node, name, path, parent, inTypes, typePath);
                case "udttype" -> type(node, path, parent, append(typePath, name));
                // A tag or instance lying in the types folder is not imported.
                case "atomictag" -> add(inTypes ? Kind.UNKNOWN : Kind.TAG,
                        path, parent, node);
                case "udtinstance" -> add(inTypes ? Kind.UNKNOWN : Kind.INSTANCE,
                        path, parent, node);
                // Provider records get no entry: their children keep the current folder path and
                // parent.
                case "provider" -> walk(node.path("tags"), folder, parent, inTypes, typePath);
                // Unrecognized records are surfaced, never swallowed.
                default -> add(Kind.UNKNOWN, path, parent, node);
            }
        }
    }

    private void folder(JsonNode node, String name, List<String> path, Entry parent,
            boolean inTypes, List<String> typePath) {
        // Once inside definition ground, it stays there; a folder named _types_ at any depth
        // starts it.
        boolean types = inTypes || name.equals(TYPES_FOLDER);
        Entry entry = add(types ? Kind.TYPE_FOLDER : Kind.FOLDER, path, parent, node);
        // The type path grows only inside definition ground, and the _types_ folder itself starts
        // it empty, so a UDT at _types_/Motors/Pump gets the key Motors/Pump.
        List<String> nextTypePath = !inTypes ? List.of() : append(typePath, name);
        walk(node.path("tags"), path, entry, types, nextTypePath);
    }

    private void type(JsonNode node, List<String> path, Entry parent, List<String> typePath) {
        Entry entry = add(Kind.TYPE, path, parent, node);
        String key = String.join("/", typePath);
        List<Member> members = new ArrayList<>();
        members(node.path("tags"), key, List.of(), members);
        // A blank typeId means no base type; otherwise the base is normalized like any definition
        // path.
        String base = node.path("typeId").asText("");
        types.put(key, new Type(entry, key,
                base.isBlank() ? null : normalize(base), members));
    }

    private void members(JsonNode tags, String typeKey, List<String> folder, List<Member> into) {
        for (JsonNode node : tags) {
            if (!node.isObject()) {
                continue;
            }
            String name = node.path("name").asText("");
            String tagType = new Props(node).tagType();
            // Folders inside a definition are not members; they only extend the folder prefix of
            // the members below them.
            if (tagType.equals("folder")) {
                members(node.path("tags"), typeKey, append(folder, name), into);
                continue;
            }
            // Only nested UDT instances carry a type, normalized; other members carry null.
            String nested = tagType.equals("udtinstance")
                    ? normalize(node.path("typeId").asText("")) : null;
            String memberPath = typeKey + "/" + String.join("/", append(folder, name));
            // No record goes into a member's id, so it depends only on the path, for example
            // Motors/Pump/Status/Running.
            UUID id = ids.id(new IdSource.Source("MEMBER", memberPath, null, null));
            into.add(new Member(id, List.copyOf(folder), name, node, nested));
        }
    }

    /**
     * Normalize a definition path as Ignition writes it: the {@code [Provider]}
     * prefix is dropped, as are leading slashes, and a definition path given
     * as {@code _types_/...} resolves to the same key as one given without
     * the root.
     */
    static String normalize(String typeId) {
        String ref = typeId.trim();
        if (ref.startsWith("[")) {
            // "[Provider]_types_/Motors/Pump" becomes "_types_/Motors/Pump", then "Motors/Pump";
            // without a closing bracket only the "[" is dropped.
            ref = ref.substring(Math.max(ref.indexOf(']') + 1, 1));
        }
        while (ref.startsWith("/")) {
            ref = ref.substring(1);
        }
        // Only one _types_ prefix is removed, and only after the leading slashes are gone.
        if (ref.startsWith(TYPES_FOLDER + "/")) {
            ref = ref.substring(TYPES_FOLDER.length() + 1);
        }
        return ref;
    }

    private static List<String> append(List<String> path, String name) {
        // A fresh list each time, so paths that share a prefix never alias one another.
        List<String> out = new ArrayList<>(path);
        out.add(name);
        return out;
    }
}
