/*
 * Defines one catalogue folder: its provider, its optional parent, its name and optional security,
 * all checked when the record is built.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.models.SignalDescriptor;

import java.util.Objects;
import java.util.UUID;

/** A folder node of the catalogue. */
public record FolderDef(UUID providerId, UUID parentId, String name,
                        SignalDescriptor.Security security) {

    /**
     * providerId must be non-null, the name must pass Names.check and the security must pass
     * TagDef.checkSecurity; parentId is not checked.
     */
    public FolderDef {
        Objects.requireNonNull(providerId, "providerId");
        Names.check(name, "Folder name");
        TagDef.checkSecurity(security);
    }

    /** A folder without its own security. */
    public FolderDef(UUID providerId, UUID parentId, String name) {
        // Delegates with null security, which also goes through checkSecurity.
        this(providerId, parentId, name, null);
    }
}
