/*
 * Creates a resource or brings it up to date: it reads the current head, treating NOT_FOUND as
 * absent, and rejects a head of a different type with CONFLICT. It skips the write when the
 * canonical body already matches a live head at the asked schema version. Otherwise it commits
 * against the head's revision as the base.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.util.UUID;

/** Idempotent create-or-update of a resource over the resource administration contract. */
public final class ResourceApply {
    private ResourceApply() {
    }

    public record Applied(ResourceRevision head, boolean created, boolean changed) {
    }

    public static Applied apply(ResourceAdministration resources, Invocation invocation, UUID id,
            NamespacedId type, Integer schemaVersion, String bodyJson) {
        ResourceRevision head = null;
        try {
            head = resources.read(invocation, id);
        } catch (Failure missing) {
            if (missing.code() != Failure.Code.NOT_FOUND)
                throw missing;
        }
        // An existing id can never change type through apply.
        if (head != null && !head.content().typeId().equals(type))
            throw new Failure(Failure.Code.CONFLICT, "The resource " + id
                    + " is a " + head.content().typeId().value());
        var canonical = CanonicalJson.canonicalObject(bodyJson);
        // A retired head is always written again, even when its body is equal, and so is a head
        // at another schema version than the one asked for.
        if (head != null && !head.retired() && canonical.equals(head.content().bodyJson())
                && (schemaVersion == null || schemaVersion == head.content().schemaVersion()))
            return new Applied(head, false, false);
        var committed = resources.commit(invocation, new ResourceAdministration.WriteRequest(
                id, type, schemaVersion, head == null ? null : head.revision(), canonical));
        // created is true only when no head existed; changed is true whenever a commit ran.
        return new Applied(committed, head == null, true);
    }
}
