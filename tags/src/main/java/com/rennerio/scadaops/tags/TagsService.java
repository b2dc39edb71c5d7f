/*
 * Fronts every tag provider instance as one `SignalProvider`, using two maps: provider id to
 * instance, and session id to the instance that opened it. `open` picks the instance named by the
 * request's resource id and records the session it returns. Every later session call looks the
 * owner up in the session map and delegates to it, failing with `NOT_FOUND` for unknown or null
 * sessions. `remove` and `close()` only forget entries; they never close the providers' own
 * sessions.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/// The tags [SignalProvider]: routes each session to the provider instance it was opened
/// against; removing a provider instance drops its sessions.
final class TagsService implements SignalProvider {

    private final Map<UUID, TagSignalProvider> providers = new ConcurrentHashMap<>();
    private final Map<UUID, TagSignalProvider> sessions = new ConcurrentHashMap<>();
    private volatile boolean closed;

    /// Registers a provider instance.
    void add(TagSignalProvider provider) {
        // A second provider with the same id replaces the first here, but sessions already opened
        // on the old one keep routing to it.
        providers.put(provider.providerId(), provider);
    }

    /// Removes a provider instance and forgets its sessions.
    void remove(TagSignalProvider provider) {
        // Two-argument `remove` only deletes the mapping if it still points at this instance, so a
        // replacement that reused the id stays registered. Sessions are dropped by identity, so
        // the replacement's sessions survive.
        providers.remove(provider.providerId(), provider);
        sessions.values().removeIf(owner -> owner == provider);
    }

    Optional<TagSignalProvider> provider(UUID providerId) {
        return Optional.ofNullable(providers.get(providerId));
    }

    @Override
    public UUID open(Invocation invocation, Provider provider) {
        // After `close()`, new sessions are refused here, and calls on old sessions fail with
        // `NOT_FOUND` because the session map was cleared.
        if (closed) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Tags module is stopped");
        }
        var target = providers.get(provider.resourceId());
        if (target == null) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Tag provider is not active");
        }
        var session = target.open(invocation);
        // The session is recorded only after the provider has opened it, so a failing `open`
        // leaves no entry.
        sessions.put(session, target);
        if (closed) {
            sessions.remove(session);
            target.close(session);
            throw new Failure(Failure.Code.UNAVAILABLE, "Tags module is stopped");
        }
        return session;
    }

    private TagSignalProvider route(UUID session) {
        // The null check comes first because `ConcurrentHashMap.get(null)` throws; a null session
        // gets the same `NOT_FOUND` as an unknown one.
        var target = session == null ? null : sessions.get(session);
        if (target == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Session not found");
        }
        return target;
    }

    @Override
    public BrowsePage browse(Invocation invocation, UUID session, String cursor, int limit) {
        return route(session).browse(invocation, session, cursor, limit);
    }

    @Override
    public List<ReadResult> read(Invocation invocation, UUID session, List<SignalId> signals) {
        return route(session).read(invocation, session, signals);
    }

    @Override
    public Snapshot snapshotSubscribe(Invocation invocation, UUID session, List<SignalId> signals, int capacity) {
        return route(session).snapshotSubscribe(invocation, session, signals, capacity);
    }

    @Override
    public Resume resume(Invocation invocation, UUID session, List<SignalId> signals, Cursor after, int capacity) {
        return route(session).resume(invocation, session, signals, after, capacity);
    }

    @Override
    public Batch poll(Invocation invocation, UUID session, UUID subscription, Cursor after, int limit) {
        return route(session).poll(invocation, session, subscription, after, limit);
    }

    @Override
    public AutoCloseable attach(
            Invocation invocation, UUID session, UUID subscription, Cursor after, Listener listener) {
        return route(session).attach(invocation, session, subscription, after, listener);
    }

    @Override
    public NodePage browseFolder(Invocation invocation, UUID session, String folderPath, String cursor, int limit) {
        return route(session).browseFolder(invocation, session, folderPath, cursor, limit);
    }

    @Override
    public List<WriteResult> write(Invocation invocation, UUID session, List<WriteRequest> writes) {
        return route(session).write(invocation, session, writes);
    }

    @Override
    public void unsubscribe(UUID session, UUID subscription) {
        // Unknown sessions are ignored rather than reported.
        var target = session == null ? null : sessions.get(session);
        if (target != null) {
            target.unsubscribe(session, subscription);
        }
    }

    @Override
    public void close(UUID session) {
        // The entry is removed before the provider closes the session, so a concurrent routed call
        // gets `NOT_FOUND` rather than a session that is being closed.
        var target = session == null ? null : sessions.remove(session);
        if (target != null) {
            target.close(session);
        }
    }

    public void close() {
        closed = true;
        sessions.clear();
    }
}
