/*
 * Builds lookup tables once, in the constructor. Import entries map paths to signal ids along with
 * the artefact that carries each one; target tags and the members of target instances then add the
 * signals already present. signal resolves a path first in the import's own path space, relative
 * to the owner's folder, and only then in the target, where folder-relative paths sit under the
 * target folder. absoluteReference prefixes absolute paths that point into the import with the
 * target folder the import lands in.
 */
package com.rennerio.scadaops.kernel.ignition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Resolves Ignition tag paths to signal ids, first among the signals the
 * import materialises, then among the tags already in the target.
 */
final class PathResolver {

    /** A signal and the upserted artefact that carries its definition. */
    record Resolved(UUID signal, UUID owner) {}

    /**
     * Signals the import creates, keyed by joined path; for instance members the key is the
     * instance path plus the member name.
     */
    private final Map<String, Resolved> importSignals = new HashMap<>();
    /** Every path the import materialises a tag at, signal or not. */
    private final Set<String> importPaths = new HashSet<>();
    /** Signals already in the target, by path. */
    private final Map<String, UUID> targetSignals = new HashMap<>();
    /** Every signal this import materialises, and the upsert that carries it. */
    private final Map<UUID, UUID> owners = new HashMap<>();
    /**
     * Folder the import is placed under in the target; it is prefixed when import paths are mapped
     * to target paths.
     */
    private final List<String> targetFolder;

    PathResolver(ImportIndex index, IgnitionTarget.Namespace target, TypeShapes shapes) {
        this.targetFolder = target.folderPath();
        for (ImportIndex.Entry entry : index.entries()) indexEntry(entry, shapes);
        // Target instance members are added after plain tags, so a member path that equals a tag
        // path takes the member's id.
        this.targetSignals.putAll(target.tags());
        target.instances().forEach((path, instance) -> TypeShapes.signals(
                instance.id(), shapes.byId(instance.typeId()))
                .forEach((member, id) -> targetSignals.put(path + "/" + member, id)));
    }

    /** Records one import entry; an instance contributes one signal per member of its type. */
    private void indexEntry(ImportIndex.Entry entry, TypeShapes shapes) {
        String path = entry.pathText();
        switch (entry.kind()) {
            case TAG -> {
                // A plain tag is its own owner: the signal id and the upsert id are the same.
                importSignals.put(path, new Resolved(entry.id(), entry.id()));
                owners.put(entry.id(), entry.id());
                importPaths.add(path);
            }
            case INSTANCE -> {
                importPaths.add(path);
                TypeShapes.Shape type = shapes.byReference(
                        ImportIndex.normalize(entry.json().path("typeId").asText("")));
                for (Map.Entry<String, UUID> signal : TypeShapes.signals(entry.id(), type).entrySet()) {
                    importSignals.put(path + "/" + signal.getKey(),
                            new Resolved(signal.getValue(), entry.id()));
                    // Each member signal is owned by its instance, so owner maps it back to the
                    // instance upsert.
                    owners.put(signal.getValue(), entry.id());
                }
            }
            // Folders resolve to no signal but still count as materialised paths in
            // absoluteReference.
            case FOLDER -> importPaths.add(path);
            default -> { }
        }
    }

    /** The upserted artefact that carries this signal's definition. */
    UUID owner(UUID signal) {
        return owners.get(signal);
    }

    /**
     * Resolve {@code path} relative to {@code ownerFolder} (the container
     * holding the artefact being upserted); null when nothing the import
     * owns exists under that path and the target has no such tag either.
     */
    Resolved signal(IgnitionPaths.TagPath path, List<String> ownerFolder) {
        // In the import space the path is resolved against ownerFolder alone, because import paths
        // do not include the target folder.
        List<String> inImport = IgnitionPaths.absolute(path, ownerFolder);
        if (inImport != null) {
            Resolved found = importSignals.get(IgnitionPaths.join(inImport));
            if (found != null) return found;
        }
        List<String> inTarget = targetPath(path, ownerFolder);
        UUID id = inTarget == null ? null : targetSignals.get(IgnitionPaths.join(inTarget));
        // A hit in the target has a null owner, since no artefact in this import carries that
        // signal.
        return id == null ? null : new Resolved(id, null);
    }

    boolean exists(IgnitionPaths.TagPath path, List<String> ownerFolder) {
        return signal(path, ownerFolder) != null;
    }

    /**
     * The fully-qualified path of a syntactically absolute provider path.
     * Null for a relative or malformed path.
     *
     * <p>A path outside what the import materialises is returned as is. A
     * path the import materialises lands under the target folder, so it is
     * prefixed with that folder.
     */
    String absoluteReference(IgnitionPaths.TagPath path) {
        List<String> segments = IgnitionPaths.absolute(path, List.of());
        if (segments == null) return null;
        String joined = IgnitionPaths.join(segments);
        // Example: with target folder [Plant], segments [Line1, Speed] that the import
        // materialises become the join of [Plant, Line1, Speed]. A path the import does not touch
        // stays the join of [Line1, Speed].
        if (!importSignals.containsKey(joined) && !importPaths.contains(joined)) return joined;
        List<String> placed = new ArrayList<>(targetFolder);
        placed.addAll(segments);
        return IgnitionPaths.join(placed);
    }

    /** Where a path points in the target; folder-relative paths are taken under the target folder. */
    private List<String> targetPath(IgnitionPaths.TagPath path, List<String> ownerFolder) {
        // Only folder-anchored paths depend on where the owner sits; other anchors resolve with no
        // owner folder.
        if (path.anchor() != IgnitionPaths.Anchor.FOLDER) return IgnitionPaths.absolute(path, List.of());
        List<String> owner = new ArrayList<>(targetFolder);
        owner.addAll(ownerFolder);
        return IgnitionPaths.absolute(path, owner);
    }
}
