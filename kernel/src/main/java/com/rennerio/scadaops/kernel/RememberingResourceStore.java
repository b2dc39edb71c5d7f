/*
 * Wraps a ResourceStore so that single and batch head reads, and exact-revision reads, can still
 * be answered during an outage. Every successful read is remembered in one shared concurrent map,
 * and an empty Optional is remembered too, so a resource known to be absent stays absent. head
 * keys are bare UUID strings and revision keys add "@" and the digest hex, so the two kinds of key
 * cannot collide. Writes pass through without touching the map, so a remembered head stays in
 * place until the next successful read replaces it.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Answers head and exact-revision reads from the last successful read when the delegate reports an
 * outage (unavailable or timeout). A batch head read returns the heads it still knows and fails if any
 * requested head was never read. A read with nothing remembered still fails. All other operations pass
 * straight through to the delegate.
 */
final class RememberingResourceStore implements ResourceStore {
    /**
     * Rough bound on memory: once the map reaches this size, the next store empties it, and outage
     * reads then fail until the entries are read again.
     */
    private static final int MAX_REMEMBERED = 20_000;

    private final ResourceStore delegate;
    /** Last read per plain UUID id (head) and per "uuid@digest" (exact revision); cleared entirely once it
     *  reaches MAX_REMEMBERED entries. */
    private final Map<String, Optional<ResourceRevision>> remembered = new ConcurrentHashMap<>();

    RememberingResourceStore(ResourceStore delegate) {
        this.delegate = Objects.requireNonNull(delegate);
    }

    @Override
    public Optional<ResourceRevision> head(UUID id) {
        return remember(id.toString(), () -> delegate.head(id));
    }

    @Override
    public Optional<ResourceRevision> revision(UUID id, Digest revision) {
        return remember(id + "@" + revision.hex(), () -> delegate.revision(id, revision));
    }

    @Override
    public Map<UUID, ResourceRevision> heads(Collection<UUID> ids) {
        // Removes duplicate ids while keeping the request order; the same set goes to the delegate
        // and is then walked to store results.
        var wanted = new LinkedHashSet<UUID>(ids);
        try {
            var heads = delegate.heads(wanted);
            // Ids missing from the delegate's map are remembered as absent, so an outage read can
            // report them as absent rather than unknown.
            for (var id : wanted)
                store(id.toString(), Optional.ofNullable(heads.get(id)));
            return heads;
        } catch (Failure failure) {
            if (!outage(failure))
                throw failure;
            // Serve what is known; resources remembered as absent are left out of the result.
            var known = new HashMap<UUID, ResourceRevision>();
            // All or nothing: a single id that was never read fails the whole batch with the
            // original Failure.
            for (var id : wanted) {
                var head = remembered.get(id.toString());
                if (head == null)
                    throw failure;
                head.ifPresent(h -> known.put(id, h));
            }
            return known;
        }
    }

    @Override
    public List<Commit> commits(UUID id, int limit) {
        // Lists, commits and writes are not remembered and fail straight through during an outage.
        return delegate.commits(id, limit);
    }

    @Override
    public boolean compareAndAppend(Digest expectedHead, ResourceRevision next) {
        return delegate.compareAndAppend(expectedHead, next);
    }

    @Override
    public boolean retire(UUID id, Digest expectedHead) {
        return delegate.retire(id, expectedHead);
    }

    @Override
    public List<Listed> list(NamespacedId type, UUID parent, UUID after, int limit, boolean includeRetired) {
        return delegate.list(type, parent, after, limit, includeRetired);
    }

    @Override
    public List<Referrer> referrers(UUID target, int limit) {
        return delegate.referrers(target, limit);
    }

    @Override
    public BatchResult compareAndAppendAll(List<Change> changes) {
        return delegate.compareAndAppendAll(changes);
    }

    @Override
    public List<FeedEntry> changesAfter(long after, int limit) {
        return delegate.changesAfter(after, limit);
    }

    @Override
    public Snapshot snapshot(NamespacedId type) {
        return delegate.snapshot(type);
    }

    @Override
    public long feedHead() {
        return delegate.feedHead();
    }

    /**
     * Shared by head and revision: it stores each successful result under key, and on an outage
     * returns the last stored value for that key, which may be an empty Optional.
     */
    private Optional<ResourceRevision> remember(String key, Supplier<Optional<ResourceRevision>> read) {
        try {
            var value = read.get();
            store(key, value);
            return value;
        } catch (Failure failure) {
            if (!outage(failure))
                throw failure;
            var known = remembered.get(key);
            if (known == null)
                throw failure;
            return known;
        }
    }

    private void store(String key, Optional<ResourceRevision> value) {
        // The size check and the clear are separate steps on the concurrent map, so concurrent
        // writers may briefly push it past the bound.
        if (remembered.size() >= MAX_REMEMBERED)
            remembered.clear();
        remembered.put(key, value);
    }

    private static boolean outage(Failure failure) {
        // Only these two codes count as an outage; any other Failure, and any other exception, is
        // passed on unchanged.
        return failure.code() == Failure.Code.UNAVAILABLE
                || failure.code() == Failure.Code.TIMEOUT;
    }
}
