/*
 * One node returned by namespace browsing or search; the constructor requires its identity fields
 * and ties the optional dataType and typeId to the node kind.
 */
package com.rennerio.scadaops.sdk.models;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.Objects;
import java.util.UUID;

/**
 * One browsable namespace node. Only SIGNAL nodes carry a data type and
 * only INSTANCE nodes carry a type.
 */
public record NamespaceNode(String path, String name, Kind kind, UUID providerId,
                            UUID id, TypedValue.Kind dataType, UUID typeId,
                            String typeName, boolean hasChildren) {

    /** Discriminator for polymorphic nodes. */
    public enum Kind { PROVIDER, FOLDER, INSTANCE, SIGNAL }

    public NamespaceNode {
        Objects.requireNonNull(path);
        Objects.requireNonNull(name);
        Objects.requireNonNull(kind);
        Objects.requireNonNull(providerId);
        Objects.requireNonNull(id);
        // Enforced in both directions: a SIGNAL without a dataType throws, and so does a PROVIDER,
        // FOLDER or INSTANCE that has one.
        if ((kind == Kind.SIGNAL) != (dataType != null)) {
            throw new IllegalArgumentException("Only SIGNAL nodes have a data type");
        }
        // Likewise only an INSTANCE carries a typeId; typeName is not tied to the kind.
        if ((kind == Kind.INSTANCE) != (typeId != null)) {
            throw new IllegalArgumentException("Only INSTANCE nodes have a type");
        }
    }
}
