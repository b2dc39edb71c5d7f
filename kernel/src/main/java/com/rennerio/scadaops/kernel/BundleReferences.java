/*
 * Finds UUID references in a project bundle's bodies that point outside the bundle, records each
 * one's type and canonical key at export, and resolves them at an importing destination. scan is a
 * purely syntactic walk. describe and resolve read current revisions through
 * ResourceAdministration and cache every read in reads and every per-type key index in indexes, so
 * one instance serves one export or one import against a fixed destination. An import typically
 * calls resolve and then rewrite, which writes the BY_NAME targets into the bundle bodies. Tags
 * and folders are keyed by path, and other types by name.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the identifiers an exported closure points at and maps them to destinations on import.
 *
 * <p>Closed-world references use the {@literal ...Id} suffix. Secrets are always omitted. A
 * reference that is present at the destination keeps its identifier. Otherwise a canonical key may
 * resolve it when exactly one destination resource matches; zero or multiple candidates leave it
 * missing.
 */
final class BundleReferences {

    private static final System.Logger LOG = System.getLogger(BundleReferences.class.getName());

    /**
     * Only TAG and FOLDER switch key to a path.
     */
    static final NamespacedId TAG = new NamespacedId("com.rennerio.scadaops.tags/tag");
    static final NamespacedId FOLDER = new NamespacedId("com.rennerio.scadaops.tags/folder");
    static final NamespacedId PROVIDER = new NamespacedId("com.rennerio.scadaops.tags/provider");

    /** Suffix-named fields that are never references. */
    static final Set<String> NOT_REFERENCES = Set.of("componentId", "resourceId");

    /** A quoted string shaped like a UUID in any form that UUID parsing may accept. */
    private static final Pattern QUOTED_UUID =
            Pattern.compile("\"([+-]?[0-9a-fA-F]+(?:-[+-]?[0-9a-fA-F]+){4})\"");

    /** An external reference with the type and canonical key it had at the source. */
    record Reference(UUID id, NamespacedId typeId, String key) {
    }

    /**
     * PRESENT keeps the source identifier, BY_NAME substitutes the single key match, and MISSING
     * leaves no destination identifier.
     */
    enum Status {
        PRESENT,
        BY_NAME,
        MISSING
    }

    /** How one external reference resolves at the destination. */
    record Dependency(UUID id, NamespacedId typeId, String key, Status status, UUID resolvedId,
            List<String> referencedBy) {
        /**
         * Keeps an unmodifiable copy; List.copyOf also rejects a null list or null elements.
         */
        Dependency {
            referencedBy = List.copyOf(referencedBy);
        }
    }

    /**
     * Every destination read and list goes through this pair, so results reflect what the caller's
     * invocation may see.
     */
    private final ResourceAdministration administration;
    private final Invocation invocation;
    /** Current revisions already read, preventing repeated reads. */
    private final Map<UUID, Optional<ResourceRevision>> reads = new HashMap<>();
    /** Canonical-key index per type, built by listing that type once at the destination. */
    private final Map<NamespacedId, Map<String, List<UUID>>> indexes = new HashMap<>();

    BundleReferences(ResourceAdministration administration, Invocation invocation) {
        this.administration = administration;
        this.invocation = invocation;
    }

    /**
     * References found by the syntactic scan that point outside the selected closure, together
     * with the resources that name them. A value is a reference when it is a string that parses
     * as a UUID and either its field name ends with {@code Id} but not {@code SecretId} and is not
     * one of {@link #NOT_REFERENCES}, or it is an element of an array whose field name ends with
     * {@code Ids} but not {@code SecretIds}.
     */
    static Map<UUID, Set<String>> scan(ProjectBundles.Item project, List<ProjectBundles.Item> members) {
        // The project and members form the closure, and add ignores any identifier in it, so only
        // outward references are returned.
        Set<UUID> closure = new LinkedHashSet<>();
        closure.add(project.resourceId());
        for (var member : members) {
            closure.add(member.resourceId());
        }
        Map<UUID, Set<String>> found = new LinkedHashMap<>();
        List<ProjectBundles.Item> items = new ArrayList<>();
        items.add(project);
        items.addAll(members);
        for (var item : items) {
            // The owner label is what appears in referencedBy; an unnamed item is labelled by its
            // identifier.
            var owner = item.name() == null ? item.resourceId().toString() : item.name();
            // Each body is parsed by CanonicalJson.object, so one malformed body makes the whole
            // scan throw Failure.
            collect(CanonicalJson.object(item.bodyJson()), null, owner, closure, found);
        }
        return found;
    }

    private static void collect(JsonNode node, String field, String owner, Set<UUID> closure,
            Map<UUID, Set<String>> found) {
        if (node.isObject()) {
            for (var property : node.properties()) {
                collect(property.getValue(), property.getKey(), owner, closure, found);
            }
        } else if (node.isArray()) {
            // Only text elements of an array field such as "tagIds" count; elements of
            // "apiSecretIds" or of an unrelated array are recursed with no field name, so nested
            // objects are still scanned but bare strings there never count.
            var collection = field != null && field.endsWith("Ids") && !field.endsWith("SecretIds");
            for (var element : node) {
                if (collection && element.isTextual()) {
                    add(element.textValue(), owner, closure, found);
                } else {
                    collect(element, null, owner, closure, found);
                }
            }
        } else if (node.isTextual() && field != null && isReferenceField(field)) {
            // A string counts only under a reference-named field, e.g. "folderId" qualifies while
            // "Id", "passwordSecretId" and "componentId" do not.
            add(node.textValue(), owner, closure, found);
        }
    }

    static boolean isReferenceField(String field) {
        // A field named exactly "Id" is excluded because it has no prefix.
        return field.endsWith("Id") && !field.equals("Id") && !field.endsWith("SecretId")
                && !NOT_REFERENCES.contains(field);
    }

    private static void add(String value, String owner, Set<UUID> closure, Map<UUID, Set<String>> found) {
        UUID id;
        try {
            // Non-UUID text is ignored, so "serialId": "A-17" never becomes a reference.
            id = UUID.fromString(value);
        } catch (IllegalArgumentException ex) {
            return;
        }
        if (closure.contains(id)) {
            return;
        }
        // Insertion-ordered collections keep results in first-seen order, and a resource naming
        // the same identifier twice is listed once.
        found.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(owner);
    }

    /**
     * External references of one node with the key each is recognized by at this source. Only
     * references to existing, non-retired resources are described.
     */
    List<Reference> describe(ProjectBundles.Item project, List<ProjectBundles.Item> members) {
        List<Reference> total = new ArrayList<>();
        for (var id : scan(project, members).keySet()) {
            var head = read(id);
            // Missing or retired referents are dropped here, so they never reach the bundle's
            // declared references.
            if (head.isEmpty() || head.get().retired()) {
                continue;
            }
            // The key may be null when a tag or folder path cannot be built.
            total.add(new Reference(id, head.get().content().typeId(), key(head.get())));
        }
        return total;
    }

    /** Canonical key: a path for tags and folders, the resource name otherwise. */
    String key(ResourceRevision head) {
        var type = head.content().typeId();
        var body = CanonicalJson.object(head.content().bodyJson());
        if (type.equals(TAG) || type.equals(FOLDER)) {
            // The boolean picks the first parent field: folders start from parentId, tags from
            // folderId.
            return path(body, type.equals(FOLDER));
        }
        return ResourceStore.name(head.content().bodyJson());
    }

    /** Identity under its provider: {@code [provider]Folder/.../name}; {@code null} if a segment is missing. */
    private String path(JsonNode body, boolean folder) {
        // Without a name there is no key, so the resource can never resolve by name.
        var name = body.path("name").asText(null);
        if (name == null) {
            return null;
        }
        var path = new StringBuilder(name);
        // Example: tag "Temp" in folder "Line1" under root folder "Plant", with provider named
        // "Default", gives "[Default]Plant/Line1/Temp".
        var parentId = uuid(body.path(folder ? "parentId" : "folderId"));
        var walked = 0;
        // The counter bounds the climb to 64 ancestors, so a parent cycle cannot loop forever.
        while (parentId != null && walked++ < 64) {
            var parent = read(parentId);
            // An unreadable ancestor yields no key at all rather than a partial path.
            if (parent.isEmpty()) {
                return null;
            }
            var parentBody = CanonicalJson.object(parent.get().content().bodyJson());
            // Ancestors are prepended; one without a name contributes an empty segment.
            path.insert(0, parentBody.path("name").asText("") + "/");
            parentId = uuid(parentBody.path("parentId"));
        }
        // A missing or unreadable provider gives the prefix "[]".
        var provider = Optional.ofNullable(uuid(body.path("providerId")))
                .flatMap(this::read).map(p -> ResourceStore.name(p.content().bodyJson()))
                .orElse("");
        return "[" + provider + "]" + path;
    }

    /** Destination resolutions for the closure of this source bundle. */
    List<Dependency> resolve(ProjectBundles.Bundle bundle) {
        // Rescanning the bodies means a reference absent from the declared list still gets a
        // Dependency, just without type or key.
        var from = scan(bundle.project(), bundle.resources());
        Map<UUID, Reference> recorded = new LinkedHashMap<>();
        for (var reference : bundle.references()) {
            recorded.put(reference.id(), reference);
        }
        List<Dependency> total = new ArrayList<>();
        for (var entry : from.entrySet()) {
            // A reference the bundle did not declare has neither type nor key.
            var reference = recorded.getOrDefault(entry.getKey(),
                    new Reference(entry.getKey(), null, null));
            total.add(resolve(reference, List.copyOf(entry.getValue())));
        }
        return total;
    }

    private Dependency resolve(Reference reference, List<String> referencedBy) {
        var head = read(reference.id());
        // PRESENT needs a live resource whose type matches when the type is known; a
        // same-identifier resource of another type falls through to key matching.
        if (head.isPresent() && !head.get().retired()
                && (reference.typeId() == null || head.get().content().typeId().equals(reference.typeId()))) {
            return new Dependency(reference.id(), head.get().content().typeId(), reference.key(),
                    Status.PRESENT, reference.id(), referencedBy);
        }
        // References without type or key, and member or project types, can only end PRESENT or
        // MISSING.
        if (reference.typeId() != null && reference.key() != null && byName(reference.typeId())) {
            var candidates = index(reference.typeId()).getOrDefault(reference.key(), List.of()).stream()
                    .filter(id -> !id.equals(reference.id())).toList();
            // Only a unique match resolves; e.g. two destination tags keyed "[Default]Plant/Temp"
            // leave the reference MISSING with an informational log.
            if (candidates.size() == 1) {
                return new Dependency(reference.id(), reference.typeId(), reference.key(),
                        Status.BY_NAME, candidates.getFirst(), referencedBy);
            }
            if (candidates.size() > 1) {
                LOG.log(System.Logger.Level.INFO,
                        "Reference " + reference.key() + " matches " + candidates.size() + " resources");
            }
        }
        return new Dependency(reference.id(), reference.typeId(), reference.key(),
                Status.MISSING, null, referencedBy);
    }

    /** Member types and projects are never resolved by canonical key. */
    private static boolean byName(NamespacedId type) {
        return !ProjectBundles.MEMBER_TYPES.contains(type) && !type.equals(ProjectBundles.PROJECT);
    }

    /** One list pass per type, indexing the destination's current heads by canonical key. */
    private Map<String, List<UUID>> index(NamespacedId type) {
        // Each type's index is built once per instance and reused by every later resolution of
        // that type.
        return indexes.computeIfAbsent(type, t -> {
            Map<String, List<UUID>> index = new HashMap<>();
            UUID cursor = null;
            while (true) {
                // Pages of 1000 are requested after a cursor of the previous page's last
                // identifier; a short page ends the loop, so exactly 1000 items costs one more
                // request.
                var page = administration.list(invocation, t, null, cursor, 1000);
                for (var item : page) {
                    var head = item.revision();
                    if (head.retired()) {
                        continue;
                    }
                    // Seeding listed heads into reads lets later reads and parent lookups for path
                    // keys skip a destination call.
                    reads.put(head.content().resourceId(), Optional.of(head));
                    var key = key(head);
                    // Resources whose key is null stay unindexed.
                    if (key != null) {
                        index.computeIfAbsent(key, k -> new ArrayList<>()).add(head.content().resourceId());
                    }
                }
                if (page.size() < 1000) {
                    return index;
                }
                cursor = page.getLast().revision().content().resourceId();
            }
        });
    }

    /**
     * Substitutes every by-name resolution into the bodies of the project and its members by
     * textual replacement of the quoted source identifier.
     */
    static ProjectBundles.Bundle rewrite(ProjectBundles.Bundle bundle,
            List<Dependency> resolutions) {
        // Quoting the UUIDs limits replacement to whole JSON strings equal to the source
        // identifier.
        Map<String, String> replacements = new LinkedHashMap<>();
        for (var resolution : resolutions) {
            if (resolution.status() == Status.BY_NAME) {
                replacements.put("\"" + resolution.id() + "\"", "\"" + resolution.resolvedId() + "\"");
            }
        }
        if (replacements.isEmpty()) {
            // With no BY_NAME resolution the same bundle instance is returned.
            return bundle;
        }
        List<ProjectBundles.Item> resources = new ArrayList<>();
        for (var item : bundle.resources()) {
            resources.add(rewrite(item, replacements));
        }
        // Declared references are carried over unchanged, still holding source identifiers.
        return new ProjectBundles.Bundle(bundle.exportedAt(), rewrite(bundle.project(), replacements),
                resources, bundle.references());
    }

    private static ProjectBundles.Item rewrite(ProjectBundles.Item item, Map<String, String> replacements) {
        // Every quoted occurrence is substituted, names as well as values, matching the source
        // identifier in any textual form that UUID parsing accepts.
        var body = QUOTED_UUID.matcher(item.bodyJson()).replaceAll(match -> {
            String replacement;
            try {
                replacement = replacements.get("\"" + UUID.fromString(match.group(1)) + "\"");
            } catch (IllegalArgumentException ex) {
                replacement = null;
            }
            return Matcher.quoteReplacement(replacement == null ? match.group() : replacement);
        });
        return new ProjectBundles.Item(item.resourceId(), item.typeId(), item.schemaVersion(), body);
    }

    private Optional<ResourceRevision> read(UUID id) {
        // Found and not-found results are both cached; any other Failure propagates and, since
        // computeIfAbsent stores nothing when the function throws, is retried on the next read.
        return reads.computeIfAbsent(id, key -> {
            try {
                return Optional.of(administration.read(invocation, key));
            } catch (Failure failure) {
                if (failure.code() == Failure.Code.NOT_FOUND) {
                    return Optional.empty();
                }
                throw failure;
            }
        });
    }

    private static UUID uuid(JsonNode node) {
        // Non-text or non-UUID values give null, which callers treat as no parent or provider.
        if (!node.isTextual()) {
            return null;
        }
        try {
            return UUID.fromString(node.textValue());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
