/*
 * Works out a tag's effective SecurityConfiguration, preferring the tag's own setting and
 * otherwise walking folder parent links until a folder carries one. effective picks the starting
 * folder: the tag's own folder, or for an instance member the folder that instanceFolder returns
 * for its instance. It then passes that folder to inherited, which does the walk over the supplied
 * folder map.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.models.SignalDescriptor;

import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/** The SecurityConfiguration on folders, and the inheritance that turns it into a tag's effective security. */
final class FolderSecurity {
    /** Guards against a cyclic parent chain in a corrupt configuration. */
    private static final int MAX_DEPTH = 64;

    private FolderSecurity() {}

    /**
     * The effective SecurityConfiguration of a tag: its own, or else the nearest enclosing folder's, up to
     * the root's. An instance member without its own starts from the folder of its enclosing instance.
     */
    static SignalDescriptor.Security effective(TagDef def, TagRuntime.MemberInfo member,
            Map<UUID, FolderDef> folders, Function<UUID, UUID> instanceFolder) {
        if (def.security() != null) {
            return def.security();
        }
        // A null start folder makes inherited return null straight away, since its loop never
        // runs.
        UUID start = member == null ? def.folderId() : instanceFolder.apply(member.instanceId());
        return inherited(start, folders);
    }

    /**
     * The nearest enclosing folder's SecurityConfiguration, starting with the folder itself; null when
     * the whole chain up to the root has none, or a folder no longer exists.
     */
    static SignalDescriptor.Security inherited(UUID folderId, Map<UUID, FolderDef> folders) {
        int depth = 0;
        // The walk ends at a null parent (the root) or after MAX_DEPTH folders; a two-folder cycle
        // A→B→A with no security visits 64 folders and then returns null instead of spinning.
        for (UUID next = folderId; next != null && depth < MAX_DEPTH; depth++) {
            FolderDef folder = folders.get(next);
            if (folder == null) {
                return null;
            }
            if (folder.security() != null) {
                return folder.security();
            }
            next = folder.parentId();
        }
        return null;
    }
}
