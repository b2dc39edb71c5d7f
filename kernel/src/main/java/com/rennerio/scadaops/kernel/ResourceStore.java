/*
 * Defines the persistence contract for immutable resource revisions: single-resource reads,
 * compare-and-append and retire must be implemented. Listing, batches, the change feed, snapshots
 * and the feed head default to UNSUPPORTED failures, while history and referrers default to empty
 * lists. Writers pass the digest they expect as the current head, so a concurrent update makes the
 * write fail instead of overwriting. Batch changes are a sealed pair, Append and Retire, each
 * keyed by resource id and answered with per-item statuses plus a sequence number. Static helpers
 * pull a name and a parent UUID out of canonical JSON bodies, matching the fields of Listed.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Stores immutable resource revisions. Implementations enforce compare-and-append.
 */
public interface ResourceStore {
    Optional<ResourceRevision> head(UUID resourceId);

    Optional<ResourceRevision> revision(UUID resourceId,
                                        Digest revisionDigest);

    record Commit(Digest revision, Instant committedAt) {}
    /** The default returns no history. */
    default java.util.List<Commit> commits(UUID id, int limit) {
        // Stores without history report an empty list, which callers cannot tell apart from a
        // resource that has no commits.
        return java.util.List.of();
    }

    /** Appends only if the current head equals {@code expected}. */
    boolean compareAndAppend(Digest expected, ResourceRevision next);

    /**
     * Like compareAndAppend, a refusal is reported as false instead of being thrown, and
     * ResourceRegistry turns that false into CONFLICT.
     */
    boolean retire(UUID resourceId, Digest expectedCurrent);

    /**
     * Interface fields are implicitly public static final, so this and MAX_BATCH are shared
     * constants.
     */
    int MAX_PAGE = 1000;
    /** Metadata listing projection. */
    record Listed(ResourceRevision revision, String name, UUID parentId) {
        /**
         * Only the revision is required; name and parentId may be null, just as the name and
         * parent helpers return null when nothing fits.
         */
        public Listed { Objects.requireNonNull(revision); }
    }
    default java.util.List<Listed> list(com.rennerio.scadaops.sdk.NamespacedId type,
                                        UUID parent, UUID after, int limit, boolean includeRetired) {
        throw new Failure(Failure.Code.UNSUPPORTED, "Resource listing requires storage version 2");
    }

    int MAX_BATCH = 1000;

    /**
     * Sealed, so batch handling can switch over exactly Append and Retire with no other cases.
     */
    sealed interface Change permits Append, Retire {
        UUID id();
    }

    record Append(Digest expected, ResourceRevision next,
                  boolean restore) implements Change {
        /**
         * expected may be null here, unlike in Retire, but next is mandatory because id is read
         * from its content.
         */
        public Append { Objects.requireNonNull(next); }
        /**
         * Plain appends get restore set to false.
         */
        public Append(Digest expected, ResourceRevision next) {
            this(expected, next, false);
        }
        @Override
        public UUID id() {
            return next.content().resourceId();
        }
    }

    record Retire(UUID id, Digest expected) implements Change {
        public Retire {
            Objects.requireNonNull(id);
            Objects.requireNonNull(expected);
        }
    }

    enum Status { COMMITTED, CONFLICT, MISSING_REFERENCE, REFERENCED, ABORTED }

    record ItemResult(UUID id, Status status, Digest revision, String detail) {
        public ItemResult { Objects.requireNonNull(id); Objects.requireNonNull(status); }
    }

    record BatchResult(boolean committed, java.util.List<ItemResult> items, long sequence) {
        /**
         * List.copyOf makes the item list unmodifiable and rejects null items, so later changes to
         * the caller's list do not show through.
         */
        public BatchResult { items = java.util.List.copyOf(items); }
    }

    default BatchResult compareAndAppendAll(java.util.List<Change> changes) {
        throw new Failure(Failure.Code.UNSUPPORTED, "Resource batches require storage version 2");
    }

    /** Ordered current-revision feed entry; retirement is visible but body is omitted. */
    record FeedEntry(long sequence, UUID id, NamespacedId typeId,
                     Digest revision, boolean retired, Instant committedAt) {
        public FeedEntry { Objects.requireNonNull(id); Objects.requireNonNull(typeId);
            Objects.requireNonNull(revision); Objects.requireNonNull(committedAt); }
    }

    default java.util.List<FeedEntry> changesAfter(long after, int limit) {
        throw new Failure(Failure.Code.UNSUPPORTED, "Change feed requires storage version 2");
    }

    record Snapshot(java.util.List<ResourceRevision> heads, long sequence) {
        /**
         * Copied the same way as BatchResult items, so the heads list cannot change after
         * construction.
         */
        public Snapshot { heads = java.util.List.copyOf(heads); }
    }

    default Snapshot snapshot(NamespacedId optionalType) {
        throw new Failure(Failure.Code.UNSUPPORTED, "Snapshots require storage version 2");
    }

    /** Fetches current heads; missing resources are absent from the map. */
    default java.util.Map<UUID, ResourceRevision> heads(java.util.Collection<UUID> ids) {
        // Makes one head lookup per id, so duplicate ids collapse into one map entry and an empty
        // collection yields an empty map; the result is a mutable HashMap.
        var result = new java.util.HashMap<UUID, ResourceRevision>();
        for (var id : ids) head(id).ifPresent(value -> result.put(id, value));
        return result;
    }

    /** Resource referencing a target. */
    record Referrer(UUID id, NamespacedId type, String name) {}
    default java.util.List<Referrer> referrers(UUID targetId, int limit) {
        // The default reports no referrers for any target.
        return java.util.List.of();
    }

    default long feedHead() {
        throw new Failure(Failure.Code.UNSUPPORTED, "Change feed requires storage version 2");
    }

    /** Textual "name" field of a canonical body, or null. */
    static String name(String canonicalBody) {
        // path gives a missing node for an absent key, so an absent name and a non-text name such
        // as a number both yield null.
        var n = com.rennerio.scadaops.kernel.CanonicalJson
                .object(canonicalBody).path("name");
        return n.isTextual() ? n.textValue() : null;
    }

    /** First parent-like field holding a valid UUID, or null. */
    static java.util.UUID parent(String canonicalBody) {
        var n = com.rennerio.scadaops.kernel.CanonicalJson.object(canonicalBody);
        // Fields are tried in this fixed order and the first textual value that parses as a UUID
        // wins; a body with a non-UUID folderId and a valid providerId returns the providerId.
        for (var field : java.util.List.of("parentId", "folderId", "providerId")) {
            var value = n.path(field);
            if (value.isTextual())
                try { return java.util.UUID.fromString(value.textValue()); }
                catch (IllegalArgumentException ignored) { /* not a UUID; try the next field */ }
        }
        // Null also covers bodies that have none of the three fields or hold only non-UUID values
        // in them.
        return null;
    }

}
