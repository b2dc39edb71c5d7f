/*
 * A type with inheritance applied; the constructor requires a summary and stores immutable copies
 * of the ancestry, parameter and member lists, whose entries may not be null.
 */
package com.rennerio.scadaops.sdk.models;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Full type view with inheritance resolved. */
public record ResolvedType(TypeSummary summary, List<UUID> ancestry,
                           List<ParameterDef> parameters, List<ResolvedMember> members) {
    public ResolvedType {
        Objects.requireNonNull(summary);
        ancestry = List.copyOf(ancestry);
        parameters = List.copyOf(parameters);
        members = List.copyOf(members);
    }
}
