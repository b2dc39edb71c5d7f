/*
 * Gates every resource read, write and retirement behind an invocation clock check and a
 * namespaced permission, then hands state to the store. A write is checked against the current
 * head for stable identity, its body is canonicalized and validated by the extension registry, and
 * it is wrapped in a revision stamped with the actor and clock time. That revision is appended
 * only if the store's head still matches the caller's base revision. validateKnown repeats the
 * type and extension checks on a stored revision before activation, without any permission check.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceWrite;

import java.time.Clock;
import java.util.Objects;
import java.util.UUID;

/** Authorized resource state facade. */
public final class ResourceRegistry {
    private final ResourceStore store;
    private final Clock clock;
    private final AccessPolicy policy;
    private final ExtensionRegistry extensions;

    public ResourceRegistry(ResourceStore store, Clock clock, AccessPolicy policy, ExtensionRegistry extensions) {
        this.extensions = Objects.requireNonNull(extensions);
        this.store = Objects.requireNonNull(store);
        this.clock = Objects.requireNonNull(clock);
        this.policy = Objects.requireNonNull(policy);
    }

    /**
     * Order matters: authorization and the identity check run before the body is parsed, and the
     * invocation and permission are checked a second time just before the append, so an invocation
     * that stops passing its clock check during canonicalization and validation does not write.
     */
    public ResourceRevision commit(String moduleId, Invocation invocation, ResourceWrite input) {
        authorize(moduleId, invocation, "resources.edit", input.resourceId());
        LabProfile.validate(input.typeId());
        var old = store.head(input.resourceId()).orElse(null);
        // An existing head pins the resource: a retired head cannot be revived, and the type id
        // and project id must match exactly, with projectId compared null-tolerantly so a null
        // project only matches a null project; no head at all means a new resource.
        if (old != null && (old.retired()
                || !old.content().typeId().equals(input.typeId())
                || !java.util.Objects.equals(old.content().projectId(), input.projectId()))) {
            throw new Failure(Failure.Code.CONFLICT,
                    "Stable resource identity/type/project cannot change or revive");
        }
        String body = CanonicalJson.canonicalObject(input.bodyJson());
        // An empty result means the extensions do not recognize this type and schema version; the
        // write still goes ahead, with no references and the validated flag set to false.
        var validated = extensions.validateResource(input.typeId(), input.schemaVersion(), body);
        var references = validated.orElse(java.util.Set.of());
        var revision = ResourceEncoding.digest(input);
        // The stored content carries the canonical body in place of the caller's raw JSON, while
        // every other field is copied from the input.
        var normalized = new ResourceWrite(input.resourceId(), input.typeId(), input.schemaVersion(),
                input.baseRevision(), input.projectId(), body);
        var result = new ResourceRevision(normalized, revision, invocation.actorId(),
                clock.instant(), references, validated.isPresent(), false);
        invocation.check(clock);
        policy.authorize(invocation, moduleId, new NamespacedId("com.rennerio.scadaops/resources.edit"), input.resourceId());
        // The store appends only if its head still equals baseRevision, so a concurrent writer
        // turns this into CONFLICT instead of being overwritten.
        if (!store.compareAndAppend(input.baseRevision(), result))
            throw new Failure(Failure.Code.CONFLICT, "Resource head changed");
        // The stored copy is read back by its digest instead of returning result, so the caller
        // gets what the store actually holds.
        return store.revision(input.resourceId(), revision).orElseThrow();
    }

    public ResourceRevision read(String moduleId, Invocation invocation, UUID id) {
        authorize(moduleId, invocation, "resources.read", id);
        // Retired heads are not filtered out here; only a resource with no head at all becomes
        // NOT_FOUND.
        return store.head(id).orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Resource not found"));
    }

    public void retire(String moduleId, Invocation invocation,
                       UUID id, Digest expected) {
        authorize(moduleId, invocation, "resources.edit", id);
        // A head that differs from expected and an already retired resource both come back as
        // false and share one CONFLICT failure.
        if (!store.retire(id, expected))
            throw new Failure(Failure.Code.CONFLICT, "Resource head changed or already retired");
    }

    /** Rechecks known support immediately before activation. */
    public java.util.Set<UUID> validateKnown(ResourceRevision revision) {
        // Unlike commit, an unrecognized type or schema here fails as UNSUPPORTED instead of being
        // accepted unvalidated, and this method performs no invocation or permission check.
        LabProfile.validate(revision.content().typeId());
        if (revision.retired())
            throw new Failure(Failure.Code.UNSUPPORTED, "Retired resource cannot activate");
        return extensions.validateResource(revision.content().typeId(),
                        revision.content().schemaVersion(), revision.content().bodyJson())
                .orElseThrow(() -> new Failure(Failure.Code.UNSUPPORTED, "Unknown resource cannot activate"));
    }

    /**
     * Every permission is prefixed with the kernel namespace, so "resources.edit" becomes
     * com.rennerio.scadaops/resources.edit, and the clock check always runs before the policy.
     */
    private void authorize(String moduleId, Invocation invocation,
                           String permission, UUID targetId) {
        invocation.check(clock);
        policy.authorize(invocation, moduleId,
                new NamespacedId("com.rennerio.scadaops/" + permission), targetId);
    }
}
