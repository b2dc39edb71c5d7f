/*
 * Wraps one provider session opened for a single actor and mediates every browse, read,
 * subscription, poll, write and listener attachment made through it. Each public operation first
 * passes enter, which checks the actor and claims the operating flag, then runs provider work
 * through call, which rejects a closed handle, and clears the flag in a finally block. Provider
 * results are checked for provider identity, request order, epoch consistency and size limits, and
 * any breach raises a contract failure. Authorization is consulted before provider calls and often
 * again after them, and registered subscriptions are tracked in two maps kept in step.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/** Session-scoped, policy-filtered, defensively checked host signal access. */
public final class SignalAccess implements AutoCloseable {
    /**
     * Hands the provider to lambdas either through call, which takes the invocation, or through
     * release, which the cleanup paths use.
     */
    private final ExtensionRegistry.HostService<SignalProvider> service;
    private final AccessPolicy policy;
    private final SignalProvider.Provider provider;
    private final UUID session;
    private final UUID actor;
    /**
     * When true, every sample must carry the provider's current revision in hex, checked in
     * validate and in the attach listener.
     */
    private final boolean pinned;
    /**
     * Maps each registered subscription to the exact signal ids it was created with; poll and
     * attach use it both for ownership lookup and for checking that events belong to the
     * subscription.
     */
    private final Map<UUID, List<SignalProvider.SignalId>> subscriptions = new HashMap<>();
    /**
     * Keyed identically to subscriptions and always put, removed and cleared alongside it, so a
     * lookup in poll for a known subscription never returns null.
     */
    private final Map<UUID, Integer> capacities = new HashMap<>();
    /**
     * Fixed by the first cursor or sample seen on this handle and shared by cursor() and
     * validate(ReadResult); any later value with a different epoch is treated as a contract
     * breach.
     */
    private UUID epoch;
    /**
     * Set only by close after the provider session is released; call() checks it, so later
     * provider operations fail as unavailable.
     */
    private boolean closed;
    /**
     * Non-blocking guard against overlapping operations: a second caller fails at once with
     * CONFLICT instead of waiting, which also rejects a re-entrant call made from inside provider
     * work.
     */
    private final AtomicBoolean operating = new AtomicBoolean();
    /**
     * A separate lock from the operating flag; holding it does not mark the handle as busy for
     * enter().
     */
    private final ReentrantLock exclusive = new ReentrantLock();

    /** Runs work while holding the handle's mutual-exclusion lock. */
    public <T> T exclusively(Supplier<T> work) {
        exclusive.lock();
        try {
            return work.get();
        } finally {
            exclusive.unlock();
        }
    }

    private SignalAccess(
            ExtensionRegistry.HostService<SignalProvider> service,
            AccessPolicy policy,
            SignalProvider.Provider provider,
            UUID session,
            UUID actor,
            boolean pinned) {
        this.service = service;
        this.policy = policy;
        this.provider = provider;
        this.session = session;
        this.actor = actor;
        this.pinned = pinned;
    }

    static SignalAccess open(
            ExtensionRegistry.HostService<SignalProvider> service,
            AccessPolicy policy,
            Invocation invocation,
            SignalProvider.Provider provider) {
        // Defaults to pinned, so samples must match the provider's current revision.
        return open(service, policy, invocation, provider, true);
    }

    static SignalAccess open(
            ExtensionRegistry.HostService<SignalProvider> service,
            AccessPolicy policy,
            Invocation invocation,
            SignalProvider.Provider provider,
            boolean pinned) {
        // If the call fails after the provider opened a session, that session
        // is closed again so it is not left behind.
        var opened = new java.util.concurrent.atomic.AtomicReference<UUID>();
        try {
            return service.call(
                    invocation,
                    signals -> {
                        // A null session id is rejected here, before it is recorded, so the
                        // cleanup below never tries to close a null session.
                        UUID id = java.util.Objects.requireNonNull(
                                signals.open(invocation, provider));
                        // Recorded before the handle is built so that a failure after the provider
                        // opened the session can still close it.
                        opened.set(id);
                        return new SignalAccess(
                                service, policy, provider, id, invocation.actorId(), pinned);
                    });
        } catch (RuntimeException ex) {
            // Set only once the provider returned an id, so a failure inside signals.open itself
            // triggers no close.
            if (opened.get() != null) {
                try {
                    service.release(signals -> {
                        signals.close(opened.get());
                        return null;
                    });
                } catch (RuntimeException cleanup) {
                    // A close failure is attached to the original exception rather than replacing
                    // it, so the caller still sees why opening failed.
                    ex.addSuppressed(cleanup);
                }
            }
            throw ex;
        }
    }

    /** Browses only signal identities that pass read authorization. */
    public SignalProvider.BrowsePage browse(Invocation invocation, String cursor, int limit) {
        // enter runs before the try, so the finally only clears a flag this call actually claimed;
        // a rejected entry leaves another operation's flag untouched.
        enter(invocation);
        try {
            // Limit must be 1 to 256 inclusive; for example 0 or 257 is rejected before the
            // provider is called.
            bound(limit, 256);
            if (cursor != null) {
                TypedValue.text(cursor, 4096);
            }
            return call(invocation, signals -> {
                var page = java.util.Objects.requireNonNull(
                        signals.browse(invocation, session, cursor, limit));
                // The provider may return at most limit signals and no duplicate ids; with limit
                // 10, eleven entries or two entries sharing an id count as a breach.
                if (page.signals().size() > limit
                        || page.signals().stream()
                                .map(SignalProvider.Signal::id)
                                .distinct()
                                .count()
                        != page.signals().size()) {
                    malformed();
                }
                // Only signals the caller may read are returned.
                var allowed = new java.util.ArrayList<SignalProvider.Signal>();
                for (var signal : page.signals()) {
                    // A signal from another provider aborts the whole page rather than being
                    // silently dropped.
                    identity(signal.id());
                    if (allowed(invocation, signal.id())) {
                        allowed.add(signal);
                    }
                }
                // Runs a second read check over the entries already accepted, dropping any that
                // the policy now denies.
                allowed.removeIf(entry -> !allowed(invocation, entry.id()));
                return new SignalProvider.BrowsePage(
                        allowed, page.nextCursor(), page.namespaceRevision());
            });
        } finally {
            operating.set(false);
        }
    }

    /** Reads authorized live values in request order; denied values contain no sample. */
    public List<SignalProvider.ReadResult> read(
            Invocation invocation, List<SignalProvider.SignalId> ids) {
        enter(invocation);
        try {
            // Copies the ids, bounds the count to 1..256 and checks each id belongs to this
            // provider; List.copyOf also rejects a null list or null elements.
            List<SignalProvider.SignalId> request = request(ids);
            return call(invocation, signals -> {
                Selection selection = select(invocation, request);
                List<SignalProvider.SignalId> selected = selection.ids();
                // When nothing is authorized the provider is not called and every entry comes back
                // as denied.
                List<SignalProvider.ReadResult> values = selected.isEmpty()
                        ? List.of()
                        : List.copyOf(signals.read(invocation, session, selected));
                // Confirms the provider answered exactly the selected ids in the same order before
                // any result is trusted.
                validate(selected, values);
                List<SignalProvider.ReadResult> checked = values.stream()
                        .map(value -> allowed(invocation, value.id()) ? value : denied(value.id()))
                        .toList();
                return merge(request, selection, checked);
            });
        } finally {
            operating.set(false);
        }
    }

    /** Snapshots and subscribes the authorized subset; denied signals carry no live state. */
    public SignalProvider.Snapshot snapshotSubscribe(
            Invocation invocation, List<SignalProvider.SignalId> ids, int capacity) {
        enter(invocation);
        try {
            List<SignalProvider.SignalId> request = request(ids);
            // Duplicates are rejected for subscriptions, while read accepts them.
            distinct(request);
            bound(capacity, 4096);
            // Checked before the provider call: with 64 subscriptions already registered, a 65th
            // request fails as capacity exhausted.
            quota();
            var created = new java.util.concurrent.atomic.AtomicReference<UUID>();
            try {
                return call(invocation, signals -> {
                    Selection selection = select(invocation, request);
                    List<SignalProvider.SignalId> selected = selection.ids();
                    // Unlike read, a request where every signal is denied fails outright instead
                    // of subscribing to nothing.
                    if (selected.isEmpty()) {
                        throw new Failure(
                                Failure.Code.PERMISSION_DENIED, "No authorized signals");
                    }
                    var provided = java.util.Objects.requireNonNull(
                            signals.snapshotSubscribe(invocation, session, selected, capacity));
                    // A reused subscription id is refused before created is set, so the rollback
                    // below never removes the existing registration.
                    if (subscriptions.containsKey(provided.subscription())) {
                        malformed();
                    }
                    // From here on, any failure unsubscribes this new provider subscription
                    // through rollback.
                    created.set(provided.subscription());
                    validate(selected, provided.values());
                    cursor(provided.cursor());
                    for (var value : provided.values()) {
                        // No snapshot sample may be newer than the snapshot cursor; with cursor
                        // sequence 50, a sample at sequence 51 is a breach, while 50 is accepted.
                        if (value.sample() != null
                                && value.sample().origin().sequence().compareTo(
                                        provided.cursor().sequence())
                                        > 0) {
                            malformed();
                        }
                    }
                    // Checked after the provider call so a revocation during it fails the request
                    // and rolls the new subscription back.
                    requireAllowed(invocation, selected);
                    subscriptions.put(provided.subscription(), selected);
                    capacities.put(provided.subscription(), capacity);
                    return new SignalProvider.Snapshot(
                            provided.subscription(),
                            merge(request, selection, provided.values()),
                            provided.cursor());
                });
            } catch (RuntimeException ex) {
                rollback(created.get(), ex);
                throw ex;
            }
        } finally {
            operating.set(false);
        }
    }

    /** Resumes delivery for this session; only contiguous delivery registers a subscription. */
    public SignalProvider.Resume resume(
            Invocation invocation,
            List<SignalProvider.SignalId> ids,
            SignalProvider.Cursor after,
            int capacity) {
        enter(invocation);
        try {
            List<SignalProvider.SignalId> request = request(ids);
            distinct(request);
            bound(capacity, 4096);
            java.util.Objects.requireNonNull(after);
            identity(after.providerId());
            quota();
            var created = new java.util.concurrent.atomic.AtomicReference<UUID>();
            try {
                return call(invocation, signals -> {
                    // Every requested signal must be readable.
                    requireAllowed(invocation, request);
                    List<SignalProvider.SignalId> selected = request;
                    var result = java.util.Objects.requireNonNull(
                            signals.resume(invocation, session, selected, after, capacity));
                    if (result.delivery() == SignalProvider.Delivery.CONTIGUOUS) {
                        if (subscriptions.containsKey(result.subscription())) {
                            malformed();
                        }
                        // Only contiguous results create a tracked subscription, so only they are
                        // rolled back on failure.
                        created.set(result.subscription());
                    }
                    cursor(result.cursor());
                    if (result.delivery() == SignalProvider.Delivery.CONTIGUOUS) {
                        // Contiguous delivery means the provider resumed exactly at the given
                        // cursor; any other cursor is a breach.
                        if (!after.equals(result.cursor())) {
                            malformed();
                        }
                        // Recheck authorization before registering the subscription.
                        requireAllowed(invocation, selected);
                        subscriptions.put(result.subscription(), selected);
                        capacities.put(result.subscription(), capacity);
                    }
                    // A non-contiguous result is returned without registering its subscription, so
                    // poll and attach do not accept it.
                    return result;
                });
            } catch (RuntimeException ex) {
                rollback(created.get(), ex);
                throw ex;
            }
        } finally {
            operating.set(false);
        }
    }

    /** Polls an owned subscription without trusting the provider to obey its limit. */
    public SignalProvider.Batch poll(
            Invocation invocation, UUID subscription, SignalProvider.Cursor after, int limit) {
        enter(invocation);
        try {
            // Only subscriptions registered through this handle are found; anything else is
            // reported as not found.
            List<SignalProvider.SignalId> ids = subscriptions.get(subscription);
            if (ids == null) {
                throw new Failure(Failure.Code.NOT_FOUND, "Unknown signal subscription");
            }
            // Limit is bounded by both 256 and the subscription's capacity; with capacity 100,
            // limits 1 to 100 pass and 101 is rejected.
            bound(limit, Math.min(256, capacities.get(subscription)));
            java.util.Objects.requireNonNull(after);
            identity(after.providerId());
            return call(invocation, signals -> {
                // Recheck authorization before every poll.
                requireAllowed(invocation, ids);
                var result = java.util.Objects.requireNonNull(
                        signals.poll(invocation, session, subscription, after, limit));
                // Applies the provider identity and handle-wide epoch checks to every returned
                // cursor, whatever the delivery mode.
                cursor(result.cursor());
                if (result.events().size() > limit) {
                    malformed();
                }
                if (result.delivery() == SignalProvider.Delivery.CONTIGUOUS) {
                    // The cursor must stay in the same epoch and never move backwards;
                    // event sequences must rise strictly up to the returned cursor.
                    if (!after.epoch().equals(result.cursor().epoch())
                            || result.cursor().sequence().compareTo(after.sequence()) < 0) {
                        malformed();
                    }
                    // Starts from the after sequence so the first sampled event must be strictly
                    // newer than it.
                    java.math.BigInteger sequence = after.sequence();
                    for (var event : result.events()) {
                        if (!ids.contains(event.id())) {
                            malformed();
                        }
                        validate(event);
                        if (event.sample() != null) {
                            var next = event.sample().origin().sequence();
                            // With after 10 and cursor 13, sampled events at 11, 12, 13 pass; 11
                            // then 11 fails as not rising, and 14 fails as beyond the cursor.
                            if (next.compareTo(sequence) <= 0
                                    || next.compareTo(result.cursor().sequence()) > 0) {
                                malformed();
                            }
                            // Events without a sample do not advance the running sequence.
                            sequence = next;
                        }
                    }
                }
                // Recheck after the provider call so a revocation during it is not missed.
                requireAllowed(invocation, ids);
                return result;
            });
        } finally {
            operating.set(false);
        }
    }

    /**
     * Read from the provider object; no session or ownership check applies.
     */
    public java.util.UUID providerId() {
        return provider.resourceId();
    }

    /** Browses namespace structure while withholding signal nodes the caller may not read. */
    public SignalProvider.NodePage browseFolder(
            Invocation invocation, String folder, String cursor, int limit) {
        enter(invocation);
        try {
            bound(limit, 256);
            if (cursor != null) {
                TypedValue.text(cursor, 4096);
            }
            return call(invocation, signals -> {
                var page =
                        java.util.Objects.requireNonNull(
                                signals.browseFolder(invocation, session, folder, cursor, limit));
                // More nodes than requested is a breach; unlike browse, duplicates are not checked
                // here.
                if (page.nodes().size() > limit) malformed();
                var allowed = new java.util.ArrayList<SignalProvider.Node>();
                for (var node : page.nodes()) {
                    // Nodes without a signal, such as folders, always pass; only signal nodes need
                    // a matching provider identity and read permission.
                    if (node.signal() != null) {
                        identity(node.signal().id());
                        if (!allowed(invocation, node.signal().id())) {
                            continue;
                        }
                    }
                    allowed.add(node);
                }
                return new SignalProvider.NodePage(
                        allowed, page.nextCursor(), page.namespaceRevision());
            });
        } finally {
            operating.set(false);
        }
    }

    /**
     * Writes every authorized signal through the provider; entries the caller
     * may not write are reported as rejected with permission denied.
     */
    public List<SignalProvider.WriteResult> write(
            Invocation invocation, List<SignalProvider.WriteRequest> writes) {
        // Checked before entering, so a refusal here leaves the operating flag untouched.
        ActuationFence.require();
        enter(invocation);
        try {
            var request = List.copyOf(writes);
            bound(request.size(), 256);
            // A single foreign-provider id fails the whole batch before any write is attempted.
            request.forEach(writeRequest -> identity(writeRequest.id()));
            return call(invocation, signals -> {
                var selected = new java.util.ArrayList<SignalProvider.WriteRequest>();
                var indexes = new java.util.ArrayList<Integer>();
                for (int i = 0; i < request.size(); i++) {
                    // indexes records each writable entry's original position so provider results
                    // can be placed back in request order.
                    if (allowedWrite(invocation, request.get(i).id())) {
                        selected.add(request.get(i));
                        indexes.add(i);
                    }
                }
                var results = new java.util.ArrayList<SignalProvider.WriteResult>();
                // Every position starts as rejected with permission denied; only positions the
                // provider actually answers are overwritten.
                for (var writeRequest : request) {
                    results.add(new SignalProvider.WriteResult(
                            writeRequest.id(),
                            SignalProvider.WriteStatus.REJECTED,
                            QualityCode.BAD_ACCESS_DENIED,
                            Failure.Code.PERMISSION_DENIED));
                }
                if (!selected.isEmpty()) {
                    var provided = List.copyOf(
                            signals.write(invocation, session, List.copyOf(selected)));
                    // The provider must answer every forwarded write, one for one and in the same
                    // order.
                    if (provided.size() != selected.size()) malformed();
                    for (int i = 0; i < selected.size(); i++) {
                        if (!provided.get(i).id().equals(selected.get(i).id())) malformed();
                        // Example: request [X, Y] with Y not writable sends only [X]; the provider
                        // result for X replaces position 0 and Y stays rejected.
                        results.set(indexes.get(i), provided.get(i));
                    }
                }
                return List.copyOf(results);
            });
        } finally {
            operating.set(false);
        }
    }

    /** Attaches a listener to an owned subscription; a malformed batch ends delivery with a resync. */
    public AutoCloseable attach(
            Invocation invocation,
            UUID subscription,
            SignalProvider.Cursor after,
            SignalProvider.Listener listener) {
        enter(invocation);
        try {
            List<SignalProvider.SignalId> ids = subscriptions.get(subscription);
            if (ids == null) {
                throw new Failure(Failure.Code.NOT_FOUND, "Unknown signal subscription");
            }
            java.util.Objects.requireNonNull(after);
            java.util.Objects.requireNonNull(listener);
            identity(after.providerId());
            // Shared by the wrapper and the returned handle; once set, no further batch or resync
            // reaches the consumer.
            var ended = new AtomicBoolean();
            var checked = new SignalProvider.Listener() {
                @Override
                public void batch(SignalProvider.Batch batch) {
                    // Batches arriving after a resync or after the handle was closed are dropped.
                    if (ended.get()) return;
                    try {
                        identity(batch.cursor().providerId());
                        for (var event : batch.events()) {
                            if (!ids.contains(event.id())) {
                                malformed();
                            }
                            identity(event.id());
                            if (event.sample() != null) {
                                // Sampled events must originate from this provider and, when
                                // pinned, carry its current revision; unsampled events only need
                                // matching identity and membership.
                                if (!event.sample()
                                                .origin()
                                                .providerId()
                                                .equals(provider.resourceId())
                                        || pinned
                                                && !event.sample()
                                                        .resourceRevision()
                                                        .equals(provider.revision().hex())) {
                                    malformed();
                                }
                            }
                        }
                    } catch (RuntimeException ex) {
                        // Set before calling resync so the wrapper's own resync method cannot
                        // deliver a second resync.
                        ended.set(true);
                        // The malformed batch is never passed on to the consumer.
                        listener.resync(batch.cursor());
                        return;
                    }
                    listener.batch(batch);
                }

                @Override
                public void resync(SignalProvider.Cursor current) {
                    // compareAndSet ensures at most one resync reaches the consumer, whether it
                    // comes from the provider or from a rejected batch.
                    if (ended.compareAndSet(false, true)) {
                        listener.resync(current);
                    }
                }
            };
            var handle = call(invocation,
                    signals -> java.util.Objects.requireNonNull(
                            signals.attach(
                                    invocation, session, subscription, after, checked)));
            return () -> {
                // Stops delivery immediately, even if closing the provider attachment then fails.
                ended.set(true);
                service.release(signals -> {
                    try {
                        handle.close();
                        return null;
                    } catch (Exception ex) {
                        // Any close failure surfaces as UNAVAILABLE; the original exception is not
                        // carried along.
                        throw new Failure(
                                Failure.Code.UNAVAILABLE,
                                "Attachment close failed");
                    }
                });
            };
        } finally {
            operating.set(false);
        }
    }

    /**
     * Same decision rule as allowed, but for the write permission: only a PERMISSION_DENIED
     * failure means no, and any other failure propagates.
     */
    private boolean allowedWrite(Invocation invocation, SignalProvider.SignalId id) {
        try {
            policy.authorize(
                    invocation,
                    "com.rennerio.scadaops.gateway",
                    SignalProvider.WRITE,
                    id.signalId());
            return true;
        } catch (Failure e) {
            if (e.code() == Failure.Code.PERMISSION_DENIED) {
                return false;
            }
            throw e;
        }
    }

    public void unsubscribe(UUID subscription) {
        // Uses the actor-free entry, so no actor match is required to release a subscription.
        enter();
        try {
            // Unknown or already removed ids are a silent no-op, so repeated calls are harmless.
            if (!subscriptions.containsKey(subscription)) {
                return;
            }
            service.release(signals -> {
                signals.unsubscribe(session, subscription);
                return null;
            });
            // Local entries are dropped only after the provider release returns, so a failed
            // release leaves the subscription registered for a retry.
            subscriptions.remove(subscription);
            capacities.remove(subscription);
        } finally {
            operating.set(false);
        }
    }

    /**
     * Null means no new subscription was recorded, so there is nothing to undo.
     */
    private void rollback(UUID subscription, RuntimeException cause) {
        if (subscription == null) {
            return;
        }
        // Local maps are cleared first so the handle forgets the subscription even if the provider
        // unsubscribe fails.
        subscriptions.remove(subscription);
        capacities.remove(subscription);
        try {
            service.release(signals -> {
                signals.unsubscribe(session, subscription);
                return null;
            });
        } catch (RuntimeException cleanup) {
            // Cleanup failure is suppressed into the original exception, which the caller
            // rethrows.
            cause.addSuppressed(cleanup);
        }
    }

    /**
     * Pairs authorized ids with their positions in the original request; both lists are copied and
     * kept in the same order.
     */
    private record Selection(List<SignalProvider.SignalId> ids, List<Integer> indexes) {}

    private Selection select(Invocation invocation, List<SignalProvider.SignalId> request) {
        var ids = new java.util.ArrayList<SignalProvider.SignalId>();
        var indexes = new java.util.ArrayList<Integer>();
        for (int i = 0; i < request.size(); i++) {
            if (allowed(invocation, request.get(i))) {
                ids.add(request.get(i));
                indexes.add(i);
            }
        }
        // Example: request [A, B, C] with B denied gives ids [A, C] and indexes [0, 2].
        return new Selection(List.copyOf(ids), List.copyOf(indexes));
    }

    private List<SignalProvider.ReadResult> merge(
            List<SignalProvider.SignalId> request,
            Selection selection,
            List<SignalProvider.ReadResult> values) {
        // Starts with a denied result at every request position; continuing the example, values
        // [va, vc] are placed at positions 0 and 2 while B stays denied.
        var result = new java.util.ArrayList<SignalProvider.ReadResult>(
                request.stream().map(SignalAccess::denied).toList());
        for (int i = 0; i < selection.indexes().size(); i++) {
            result.set(selection.indexes().get(i), values.get(i));
        }
        SignalProvider.results(result);
        return List.copyOf(result);
    }

    /**
     * A PERMISSION_DENIED failure from the policy becomes false; any other failure from the policy
     * propagates to the caller.
     */
    private boolean allowed(Invocation invocation, SignalProvider.SignalId id) {
        try {
            policy.authorize(
                    invocation,
                    "com.rennerio.scadaops.gateway",
                    SignalProvider.READ,
                    id.signalId());
            return true;
        } catch (Failure e) {
            if (e.code() == Failure.Code.PERMISSION_DENIED) {
                return false;
            }
            throw e;
        }
    }

    /**
     * The first denied id aborts the check with a permission failure, whichever subset was denied.
     */
    private void requireAllowed(Invocation invocation, List<SignalProvider.SignalId> ids) {
        for (var id : ids) {
            if (!allowed(invocation, id)) {
                throw new Failure(Failure.Code.PERMISSION_DENIED, "Signal permission revoked");
            }
        }
    }

    private static SignalProvider.ReadResult denied(SignalProvider.SignalId id) {
        return new SignalProvider.ReadResult(
                id, null, null, Failure.Code.PERMISSION_DENIED);
    }

    /**
     * Shared entry check for read, snapshotSubscribe and resume: 1 to 256 ids, all from this
     * provider.
     */
    private List<SignalProvider.SignalId> request(List<SignalProvider.SignalId> ids) {
        List<SignalProvider.SignalId> result = List.copyOf(ids);
        bound(result.size(), 256);
        result.forEach(this::identity);
        return result;
    }

    private static void distinct(List<SignalProvider.SignalId> ids) {
        // Uses SignalId equality; [A, A] counts one distinct id against a size of two and is
        // rejected.
        if (ids.stream().distinct().count() != ids.size()) {
            throw new IllegalArgumentException("Duplicate subscription signal");
        }
    }

    private void identity(SignalProvider.SignalId id) {
        identity(id.providerId());
    }

    /**
     * Mismatches are reported as configuration failures rather than contract breaches.
     */
    private void identity(java.util.UUID id) {
        if (!provider.resourceId().equals(id)) {
            throw new Failure(
                    Failure.Code.INVALID_CONFIGURATION, "Signal provider identity mismatch");
        }
    }

    private void cursor(SignalProvider.Cursor cursor) {
        identity(cursor.providerId());
        if (epoch == null) {
            epoch = cursor.epoch();
        } else if (!epoch.equals(cursor.epoch())) {
            malformed();
        }
    }

    private void validate(
            List<SignalProvider.SignalId> request, List<SignalProvider.ReadResult> values) {
        SignalProvider.results(values);
        // Results must line up positionally with the request: same count, and the same id at each
        // index.
        if (request.size() != values.size()) {
            malformed();
        }
        for (int i = 0; i < request.size(); i++) {
            if (!request.get(i).equals(values.get(i).id())) {
                malformed();
            }
            validate(values.get(i));
        }
    }

    private void validate(SignalProvider.ReadResult value) {
        identity(value.id());
        if (value.sample() != null) {
            var sample = value.sample();
            // A sample must name the same signal as its result, come from this provider and, when
            // pinned, carry the current revision.
            if (!sample.signalId().equals(value.id().signalId())
                    || !sample.origin().providerId().equals(provider.resourceId())
                    || pinned && !sample.resourceRevision().equals(provider.revision().hex())) {
                malformed();
            }
            // Sample epochs share the handle-wide epoch with cursors, so the first one seen fixes
            // it.
            if (epoch == null) {
                epoch = sample.origin().epoch();
            } else if (!epoch.equals(sample.origin().epoch())) {
                malformed();
            }
        }
    }

    private void enter() {
        if (!operating.compareAndSet(false, true)) {
            throw new Failure(
                    Failure.Code.CONFLICT,
                    "Signal session operation already in progress; retry cleanup or use another session");
        }
    }

    private void enter(Invocation invocation) {
        // The actor is checked before the operating flag is claimed, so a rejected principal never
        // blocks the real owner.
        if (!actor.equals(invocation.actorId())) {
            throw new Failure(
                    Failure.Code.PERMISSION_DENIED, "Session belongs to another principal");
        }
        enter();
    }

    private <R> R call(
            Invocation invocation, java.util.function.Function<SignalProvider, R> action) {
        // Only provider work is refused once closed; validation done before call still runs.
        if (closed) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Signal session closed");
        }
        // Repeats the actor check from enter, so provider work runs only for the session owner.
        if (!actor.equals(invocation.actorId())) {
            throw new Failure(
                    Failure.Code.PERMISSION_DENIED, "Session belongs to another principal");
        }
        return service.call(invocation, action);
    }

    private void quota() {
        if (subscriptions.size() >= 64) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Signal subscription quota exhausted");
        }
    }

    private static void bound(int value, int max) {
        // Both ends are inclusive: bound(x, 256) accepts 1 through 256.
        if (value < 1 || value > max) {
            throw new IllegalArgumentException("Signal request bound exceeded");
        }
    }

    private static void malformed() {
        throw new Failure(
                Failure.Code.INVALID_CONFIGURATION,
                "Signal provider violated its declared contract");
    }

    @Override
    public void close() {
        enter();
        try {
            if (closed) {
                return;
            }
            try {
                service.release(signals -> {
                    signals.close(session);
                    return null;
                });
            } catch (Failure e) {
                // An UNAVAILABLE failure is tolerated only when the service itself reports it is
                // not available; the handle is then marked closed anyway and its subscriptions are
                // dropped.
                if (e.code() != Failure.Code.UNAVAILABLE || service.available()) {
                    throw e;
                }
            }
            // Reached only after a successful release or a tolerated outage; any other failure
            // leaves the handle open so close can be retried.
            closed = true;
            subscriptions.clear();
            capacities.clear();
        } finally {
            operating.set(false);
        }
    }
}
