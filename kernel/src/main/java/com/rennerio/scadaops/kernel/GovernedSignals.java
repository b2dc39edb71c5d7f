/*
 * Wraps a SignalProvider for one named consumer so that its writes can be held to the session they
 * use. open records each new session in the shared sessions map with the consumer and the
 * provider's resource id, and close removes it. write asks the gate on every call: with no gate it
 * forwards unchanged; otherwise it resolves the session to its provider, refuses requests aimed
 * elsewhere and sends the rest as one batch to ModuleWrites, merging both into one result per
 * request. Every other call forwards to the delegate.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The provider a consumer's module is handed.
 *
 * <p>When a write gate is present, writes go through it and may name only
 * the provider their session was opened on. Everything else delegates
 * unchanged.
 */
final class GovernedSignals implements SignalProvider {
    private final SignalProvider delegate;
    private final String consumer;
    /** Asked on every write, so a module swapped or removed is noticed. */
    private final Supplier<ModuleWrites> gate;
    /**
     * Passed in and written here by open and close, then read by providerOf, so a session must be
     * opened through this wrapper before it can write under a gate.
     */
    private final Map<UUID, Opened> sessions;

    /** Who holds a session and which provider it was opened on. */
    record Opened(String consumer, UUID provider) {}

    GovernedSignals(
            SignalProvider delegate,
            String consumer,
            Supplier<ModuleWrites> gate,
            Map<UUID, Opened> sessions) {
        this.delegate = delegate;
        this.consumer = consumer;
        this.gate = gate;
        this.sessions = sessions;
    }

    @Override
    public UUID open(Invocation invocation, Provider provider) {
        UUID session = delegate.open(invocation, provider);
        // A null session from the delegate is returned but not recorded.
        if (session != null) {
            sessions.put(session, new Opened(consumer, provider.resourceId()));
        }
        return session;
    }

    @Override
    public List<WriteResult> write(
            Invocation invocation, UUID session, List<WriteRequest> writes) {
        ModuleWrites writer = gate.get();
        // With no gate, the session is not checked against the map and the list reaches the
        // delegate as given.
        if (writer == null) {
            return delegate.write(invocation, session, writes);
        }
        // A list the module supplies is read once, and not in unbounded
        // space. Everything below works on this copy.
        List<WriteRequest> requests = List.copyOf(writes);
        // The size goes through SignalProvider.bound with a limit of 256 before the session is
        // looked up.
        SignalProvider.bound(requests.size(), 256);
        // An unknown or foreign session throws NOT_FOUND here, before any request is refused or
        // written.
        UUID provider = providerOf(session);

        // Results go back in request order whatever was refused or
        // forwarded: one answer per request.
        WriteResult[] results = new WriteResult[requests.size()];
        List<WriteRequest> addressed = new ArrayList<>();
        List<Integer> order = new ArrayList<>();
        for (int n = 0; n < requests.size(); n++) {
            WriteRequest request = requests.get(n);
            // Example: for requests A, B and C where only B names another provider, A and C are
            // forwarded with order [0, 2], and slot 1 gets B's refusal.
            if (request.id().providerId().equals(provider)) {
                addressed.add(request);
                order.add(n);
            } else {
                // Not on the session's provider: refused here.
                results[n] = notInProvider(request);
            }
        }
        if (!addressed.isEmpty()) {
            // The module sees only requests for the session's provider, in their original relative
            // order; its k-th result goes to slot order[k].
            List<WriteResult> written = writer.write(consumer, invocation, addressed);
            for (int k = 0; k < order.size(); k++) {
                results[order.get(k)] = written.get(k);
            }
        }
        return List.of(results);
    }

    /** Only the sessions this consumer opened, on the provider it opened them on. */
    private UUID providerOf(UUID session) {
        // A null session is reported as not found without touching the map.
        Opened opened = session == null ? null : sessions.get(session);
        // A session opened by another consumer is answered exactly like an unknown one.
        if (opened == null || !opened.consumer().equals(consumer)) {
            throw new Failure(Failure.Code.NOT_FOUND, "Session not found");
        }
        return opened.provider();
    }

    private static WriteResult notInProvider(WriteRequest request) {
        // The reference cannot be addressed through this session.
        return new WriteResult(
                request.id(),
                WriteStatus.REJECTED,
                QualityCode.BAD_REFERENCE_NOT_FOUND,
                Failure.Code.NOT_FOUND);
    }

    // ------ passthrough ------

    @Override
    public void close(UUID session) {
        try {
            delegate.close(session);
        } finally {
            // Forgotten even when the inner close threw.
            if (session != null) {
                sessions.remove(session);
            }
        }
    }

    @Override
    public BrowsePage browse(
            Invocation invocation, UUID session, String cursor, int limit) {
        // Browse, read and subscription calls go to the delegate directly and do not consult the
        // sessions map.
        return delegate.browse(invocation, session, cursor, limit);
    }

    @Override
    public List<ReadResult> read(
            Invocation invocation, UUID session, List<SignalId> signals) {
        return delegate.read(invocation, session, signals);
    }

    @Override
    public Snapshot snapshotSubscribe(
            Invocation invocation,
            UUID session,
            List<SignalId> signals,
            int capacity) {
        return delegate.snapshotSubscribe(invocation, session, signals, capacity);
    }

    @Override
    public Resume resume(
            Invocation invocation,
            UUID session,
            List<SignalId> signals,
            Cursor after,
            int capacity) {
        return delegate.resume(invocation, session, signals, after, capacity);
    }

    @Override
    public Batch poll(
            Invocation invocation,
            UUID session,
            UUID subscription,
            Cursor after,
            int limit) {
        return delegate.poll(invocation, session, subscription, after, limit);
    }

    @Override
    public void unsubscribe(UUID session, UUID subscription) {
        delegate.unsubscribe(session, subscription);
    }

    @Override
    public NodePage browseFolder(
            Invocation invocation,
            UUID session,
            String folderPath,
            String cursor,
            int limit) {
        return delegate.browseFolder(invocation, session, folderPath, cursor, limit);
    }

    @Override
    public AutoCloseable attach(
            Invocation invocation,
            UUID session,
            UUID subscription,
            Cursor after,
            Listener listener) {
        return delegate.attach(invocation, session, subscription, after, listener);
    }

    @Override
    public void close() {
        // Closes only the delegate; entries this wrapper added to the sessions map stay until each
        // session is closed.
        delegate.close();
    }
}
