/*
 * Keeps a signal namespace, a latest-value cache and a bounded, sequence-numbered history in
 * memory, and serves sessions, reads, browsing and subscriptions from them. All mutable state is
 * guarded by one lock. Each publish or withdraw takes the next sequence number, updates the cache,
 * appends to the history ring (evicting the oldest events and raising the floor), bumps
 * subscription pending counts and wakes push attachments. Subscriptions come from
 * snapshotSubscribe or resume and are drained by poll or by an attached virtual thread; a cursor
 * outside the retained window, or a backlog over capacity, yields RESYNC_REQUIRED. Callers must
 * open a session first, and every session-scoped call must come from the same actor before the
 * invocation deadline.
 */
package com.rennerio.scadaops.signals;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.signals.SignalBytes;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.math.BigInteger;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/// In-memory signal provider with bounded capacity and cursor resynchronization.
public final class MemorySignalProvider implements SignalProvider {
    private static final System.Logger LOG = System.getLogger(MemorySignalProvider.class.getName());
    private static final long MIB = 1_048_576L;

    /// Capacity ceilings for the namespace, sessions, subscriptions, cache and retained history.
    public record Limits(int signals, int sessions, int subscriptions, int historyEvents,
                         long cacheBytes, long historyBytes) {
        public static final int MAX_SIGNALS = 100_000;
        public static final int MAX_SESSIONS = 64;
        public static final int MAX_SUBSCRIPTIONS = 4_096;
        public static final int MAX_HISTORY_EVENTS = 64 * 1_024;
        public static final long MAX_CACHE_BYTES = 256 * MIB;
        public static final long MAX_HISTORY_BYTES = 256 * MIB;

        /**
         * Every limit must lie between 1 and its MAX_ constant inclusive, so a zero or negative
         * ceiling is rejected at construction.
         */
        public Limits {
            if (signals < 1 || signals > MAX_SIGNALS || sessions < 1 || sessions > MAX_SESSIONS
                    || subscriptions < 1 || subscriptions > MAX_SUBSCRIPTIONS
                    || historyEvents < 1 || historyEvents > MAX_HISTORY_EVENTS
                    || cacheBytes < 1 || cacheBytes > MAX_CACHE_BYTES
                    || historyBytes < 1 || historyBytes > MAX_HISTORY_BYTES) {
                throw new IllegalArgumentException("Invalid bounded provider limits");
            }
        }

        /**
         * Every ceiling is at its maximum except retained history bytes, which defaults to 64 MiB
         * rather than MAX_HISTORY_BYTES.
         */
        public static Limits defaults() {
            return new Limits(MAX_SIGNALS, MAX_SESSIONS, MAX_SUBSCRIPTIONS,
                    MAX_HISTORY_EVENTS, MAX_CACHE_BYTES, 64 * MIB);
        }
    }

    /**
     * Monitor for every mutable field below and for Subscription state; Attachment threads take it
     * too, so listener callbacks are made outside it.
     */
    private final Object lock = new Object();
    private final Provider definition;
    private final Limits limits;
    private final Clock clock;
    /**
     * Fixed for this instance and stamped into every sample origin and cursor, so retained()
     * rejects cursors issued by any other provider instance.
     */
    private final UUID epoch = UUID.randomUUID();
    /**
     * Replaced on every namespace change and embedded in browse cursors, so a page cursor from an
     * earlier namespace fails with CONFLICT.
     */
    private UUID namespaceRevision = UUID.randomUUID();
    private final Map<SignalId, Signal> signals = new HashMap<>();
    private final Map<String, SignalId> paths = new HashMap<>();
    /**
     * Sorted view of the namespace, built lazily by ordered() and reset to null by
     * namespaceChanged().
     */
    private List<Signal> ordered;
    private final Map<SignalId, ReadResult> cache = new HashMap<>();
    private final Map<UUID, Session> sessions = new HashMap<>();
    private final Map<SignalId, Set<Attachment>> watchers = new HashMap<>();
    private final Map<SignalId, Set<Subscription>> subscribers = new HashMap<>();
    private final EventRing history = new EventRing();
    /**
     * Sequence of the newest appended event; zero until the first publish or withdraw.
     */
    private BigInteger sequence = BigInteger.ZERO;
    /**
     * Sequence of the most recently evicted event, so the history holds exactly sequences floor+1
     * through sequence and index() can map a cursor to a ring position.
     */
    private BigInteger floor = BigInteger.ZERO;
    /**
     * Running sum of SignalBytes.result over cache entries, checked against limits.cacheBytes()
     * before each publish.
     */
    private long cacheBytes;
    private long historyBytes;
    /**
     * Total subscriptions across all sessions, checked against limits.subscriptions() in
     * subscribe().
     */
    private int subscriptionCount;
    private boolean closed;

    public MemorySignalProvider(Provider definition, List<Signal> definitions) {
        this(definition, definitions, Limits.defaults(), Clock.systemUTC());
    }

    /**
     * The initial definitions are checked for count, provider ownership and unique ids and paths;
     * a failure throws out of the constructor, so partially filled maps are never observed.
     */
    public MemorySignalProvider(Provider definition, List<Signal> definitions, Limits limits, Clock clock) {
        this.definition = Objects.requireNonNull(definition);
        this.limits = Objects.requireNonNull(limits);
        this.clock = Objects.requireNonNull(clock);
        Objects.requireNonNull(definitions);
        if (definitions.size() > limits.signals()) {
            capacity();
        }
        for (Signal signal : definitions) {
            // Map.put returning a non-null value is how a repeated id or path is detected while
            // inserting.
            if (!signal.id().providerId().equals(definition.resourceId())
                    || signals.put(signal.id(), signal) != null
                    || paths.put(signal.path(), signal.id()) != null) {
                invalid("Signal namespace must have unique identities and paths");
            }
        }
    }

    /// Adds a signal, or replaces one whose type is unchanged.
    /// Equal definitions are no-ops; a type or path collision fails before any change, so a type change needs a withdraw first.
    public boolean define(Signal signal) {
        Objects.requireNonNull(signal);
        synchronized (lock) {
            live();
            if (!signal.id().providerId().equals(definition.resourceId())) {
                invalid("Signal belongs to another provider");
            }
            // Equality means an identical definition, so the revision is left unchanged and browse
            // cursors stay valid.
            Signal existing = signals.get(signal.id());
            if (signal.equals(existing)) {
                return false;
            }
            SignalId holder = paths.get(signal.path());
            if (holder != null && !holder.equals(signal.id())) {
                invalid("Signal path already defined");
            }
            // The signal-count ceiling applies only to new ids; replacing an existing definition
            // never grows the namespace.
            if (existing == null && signals.size() >= limits.signals()) {
                capacity();
            }
            if (existing != null && existing.type() != signal.type()) {
                conflict("Withdraw a signal before changing its type");
            }
            // A replacement may move the signal to a new path, so the old path mapping is dropped
            // before the new one is written.
            if (existing != null) {
                paths.remove(existing.path());
            }
            signals.put(signal.id(), signal);
            paths.put(signal.path(), signal.id());
            // The cache is left untouched, so a replaced signal keeps its last observation.
            namespaceChanged();
            return true;
        }
    }

    /// Removes the signal after appending a terminal stale observation to the history.
    public boolean withdraw(SignalId id) {
        Objects.requireNonNull(id);
        synchronized (lock) {
            live();
            Signal removed = signals.get(id);
            if (removed == null) {
                return false;
            }
            // The terminal sample takes the next sequence number, so it lands in history and
            // reaches subscribers before the signal disappears.
            Sample terminal = sample(id.signalId(), new TypedValue(TypedValue.Kind.MISSING, null),
                    Quality.of(QualityCode.BAD_REFERENCE_NOT_FOUND, "Signal withdrawn", null),
                    null, clock.instant(), next());
            // Appended directly rather than cached, so later reads of this id return NOT_FOUND
            // while subscribers still see the withdrawal.
            append(new ReadResult(id, terminal, Freshness.STALE, null));
            signals.remove(id);
            paths.remove(removed.path());
            ReadResult cached = cache.remove(id);
            if (cached != null) {
                cacheBytes -= SignalBytes.result(cached);
            }
            namespaceChanged();
            return true;
        }
    }

    public Provider definition() { return definition; }

    public void checkSession(Invocation invocation, UUID session) {
        invocation.check(clock);
        synchronized (lock) {
            session(invocation, session);
        }
    }

    @Override
    public UUID open(Invocation invocation, Provider provider) {
        invocation.check(clock);
        synchronized (lock) {
            live();
            deadline(invocation);
            // Only the exact pinned definition is accepted; any differing generation gets
            // CONFLICT.
            if (!definition.equals(provider)) {
                throw new Failure(Failure.Code.CONFLICT, "Provider definition is not the pinned generation");
            }
            if (sessions.size() >= limits.sessions()) {
                capacity();
            }
            UUID token = UUID.randomUUID();
            // The session records the opening actor, and session() later refuses any other actor
            // using this token.
            sessions.put(token, new Session(invocation.actorId()));
            return token;
        }
    }

    @Override
    public BrowsePage browse(Invocation invocation, UUID session, String cursor, int limit) {
        invocation.check(clock);
        // Page size is limited by SignalProvider.bound with an upper bound of 256.
        SignalProvider.bound(limit, SignalProvider.MAX_PAGE);
        synchronized (lock) {
            session(invocation, session);
            List<Signal> sorted = ordered();
            int offset = 0;
            if (cursor != null) {
                // A cursor has the form session:revision:offset, so it only works for the same
                // session and an unchanged namespace.
                String prefix = session + ":" + namespaceRevision + ":";
                if (cursor.length() > 128 || !cursor.startsWith(prefix)) {
                    conflict("Browse session or namespace changed");
                }
                try {
                    offset = Integer.parseInt(cursor.substring(prefix.length()));
                } catch (NumberFormatException ex) {
                    invalid("Malformed browse cursor");
                }
                // An offset equal to the namespace size is rejected, since a final page never
                // issues a cursor.
                if (offset < 0 || offset >= sorted.size()) {
                    invalid("Browse cursor outside namespace");
                }
            }
            // Example with 600 signals and limit 256: pages cover 0..256, 256..512 and 512..600,
            // and the third page carries a null cursor because end equals the size.
            int end = Math.min(sorted.size(), offset + limit);
            return new BrowsePage(sorted.subList(offset, end),
                    end < sorted.size() ? session + ":" + namespaceRevision + ":" + end : null, namespaceRevision);
        }
    }

    @Override
    public List<ReadResult> read(Invocation invocation, UUID session, List<SignalId> requested) {
        invocation.check(clock);
        List<SignalId> ids = SignalProvider.ids(requested);
        synchronized (lock) {
            session(invocation, session);
            // Every requested id gets a result, including an error result for ids that are unknown
            // or have no observation yet.
            return values(ids);
        }
    }

    @SuppressWarnings("PMD.CloseResource")
    @Override
    public Snapshot snapshotSubscribe(Invocation invocation, UUID session, List<SignalId> requested, int capacity) {
        invocation.check(clock);
        // Subscription ids must be unique and belong to this provider, unlike read, which reports
        // foreign ids as NOT_FOUND.
        List<SignalId> ids = subscriptionIds(requested);
        SignalProvider.bound(capacity, SignalProvider.MAX_CAPACITY);
        synchronized (lock) {
            Session owner = session(invocation, session);
            List<ReadResult> values = values(ids);
            // Fails the whole call if the snapshot results exceed the 4194304-byte budget, before
            // any subscription is created.
            requireSnapshotBytes(values);
            // The subscription starts at the current sequence with no pending events, matching the
            // cursor returned with the snapshot.
            UUID token = subscribe(owner, ids, capacity, sequence, 0);
            return new Snapshot(token, values, cursor());
        }
    }

    @SuppressWarnings("PMD.CloseResource")
    @Override
    public Resume resume(Invocation invocation, UUID session, List<SignalId> requested,
                         Cursor after, int capacity) {
        invocation.check(clock);
        List<SignalId> ids = subscriptionIds(requested);
        SignalProvider.bound(capacity, SignalProvider.MAX_CAPACITY);
        Objects.requireNonNull(after);
        synchronized (lock) {
            Session owner = session(invocation, session);
            Set<SignalId> selected = Set.copyOf(ids);
            // A cursor outside the retained window, or a backlog larger than capacity, gives -1,
            // and no subscription is created.
            int pending = retained(after) ? pending(after, selected, capacity) : -1;
            if (pending < 0) {
                // The returned cursor is the current head, so the caller takes a fresh snapshot
                // and subscribes from there.
                return new Resume(null, Delivery.RESYNC_REQUIRED, cursor());
            }
            // The subscription starts at the caller's cursor with its counted backlog, so the
            // first poll from that cursor delivers it without gaps.
            return new Resume(subscribe(owner, ids, capacity, after.sequence(), pending),
                    Delivery.CONTIGUOUS, after);
        }
    }

    @Override
    public Batch poll(Invocation invocation, UUID session, UUID subscription, Cursor after, int limit) {
        invocation.check(clock);
        SignalProvider.bound(limit, SignalProvider.MAX_PAGE);
        Objects.requireNonNull(after);
        synchronized (lock) {
            Session owner = session(invocation, session);
            // The lookup goes through the owning session, so a subscription token from another
            // session is reported as not found.
            Subscription selected = owner.subscriptions.get(subscription);
            if (selected == null) {
                throw new Failure(Failure.Code.NOT_FOUND, "Subscription not found in session");
            }
            return pollLocked(selected, after, limit);
        }
    }

    @SuppressWarnings("PMD.CloseResource")
    @Override
    public AutoCloseable attach(Invocation invocation, UUID session, UUID subscription,
                                Cursor after, Listener listener) {
        invocation.check(clock);
        Objects.requireNonNull(after);
        Objects.requireNonNull(listener);
        Attachment attachment;
        synchronized (lock) {
            Session owner = session(invocation, session);
            Subscription selected = owner.subscriptions.get(subscription);
            if (selected == null) {
                throw new Failure(Failure.Code.NOT_FOUND, "Subscription not found in session");
            }
            // Only one push consumer per subscription is allowed, because both would advance the
            // same consumed and pending state.
            if (selected.attachment != null) {
                conflict("Subscription is already attached");
            }
            // Registering in watchers for every selected id lets append() wake this attachment
            // when any of them changes.
            attachment = new Attachment(selected, after, listener);
            selected.attachment = attachment;
            for (SignalId id : selected.ids) {
                watchers.computeIfAbsent(id, ignored -> new HashSet<>()).add(attachment);
            }
        }
        // The delivery thread starts after the lock is released; its first pass runs immediately
        // because the attachment begins with a permit.
        Thread.ofVirtual().name("signals-attach-" + subscription).start(attachment::run);
        // Closing the returned handle detaches the subscription and stops the thread.
        return attachment;
    }

    @Override
    public void unsubscribe(UUID session, UUID subscription) {
        synchronized (lock) {
            Session owner = sessions.get(session);
            // An unknown session or subscription is ignored, and no actor or deadline check is
            // made here.
            Subscription removed = owner == null ? null : owner.subscriptions.remove(subscription);
            if (removed != null) {
                // The count is lowered before release() removes the subscription from the
                // subscribers and watchers indexes.
                subscriptionCount--;
                release(removed);
            }
        }
    }

    @Override
    public void close(UUID session) {
        synchronized (lock) {
            Session removed = sessions.remove(session);
            if (removed != null) {
                // All of the session's subscriptions are released, and any attachment threads are
                // stopped.
                subscriptionCount -= removed.subscriptions.size();
                removed.subscriptions.values().forEach(this::release);
            }
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // The flag makes every later live() check throw UNAVAILABLE, including pending
            // attachment loops.
            closed = true;
            for (Session session : sessions.values()) {
                // Attachments are detached first so their threads are woken and exit before the
                // maps they use are cleared.
                session.subscriptions.values().forEach(this::detach);
            }
            sessions.clear();
            cache.clear();
            history.clear();
            watchers.clear();
            subscribers.clear();
            subscriptionCount = 0;
            cacheBytes = 0;
            historyBytes = 0;
        }
    }

    public Sample publish(UUID signal, TypedValue value, Quality quality,
                          Instant sourceTime, Instant receiveTime) {
        // A plain publish marks the observation as CACHED.
        return publish(signal, value, quality, sourceTime, receiveTime, Freshness.CACHED);
    }

    public Sample publish(UUID signal, TypedValue value, Quality quality, Instant sourceTime,
                          Instant receiveTime, Freshness freshness) {
        synchronized (lock) {
            return publishLocked(signal, value, quality, sourceTime, receiveTime, freshness);
        }
    }

    /// Republishes the retained observation with a new quality, preserving its value and source time.
    public Sample markQuality(UUID signal, Quality.Severity severity, String code,
                              String diagnostic, Instant receiveTime) {
        synchronized (lock) {
            return markQualityLocked(signal, severity, code, diagnostic, receiveTime, null);
        }
    }

    /// Republishes the retained observation with a new quality, preserving its value and source time.
    public Sample markQuality(UUID signal, Quality.Severity severity, String code,
                              String diagnostic, Instant receiveTime, Freshness freshness) {
        Objects.requireNonNull(freshness);
        synchronized (lock) {
            return markQualityLocked(signal, severity, code, diagnostic, receiveTime, freshness);
        }
    }

    private Sample markQualityLocked(UUID signal, Quality.Severity severity, String code,
                                     String diagnostic, Instant receiveTime,
                                     Freshness freshness) {
        live();
        // Only a retained cached observation can be re-qualified; a signal never published, or one
        // withdrawn, throws UNAVAILABLE.
        ReadResult retained = cache.get(new SignalId(definition.resourceId(), signal));
        if (retained == null) {
            throw new Failure(Failure.Code.UNAVAILABLE, "No observation to retain");
        }
        Sample previous = retained.sample();
        // The provider status of the previous quality is carried forward; only severity, code and
        // diagnostic change.
        Quality quality = new Quality(severity, code, diagnostic, previous.quality().providerStatus());
        // This is a full publish with a new sequence number, so subscribers receive the
        // re-qualified sample as a new event.
        return publishLocked(signal, previous.value(), quality, previous.sourceTime(),
                receiveTime, freshness == null ? retained.freshness() : freshness);
    }

    private Sample publishLocked(UUID signal, TypedValue value, Quality quality, Instant sourceTime,
                                 Instant receiveTime, Freshness freshness) {
        live();
        SignalId id = new SignalId(definition.resourceId(), signal);
        Signal declared = signals.get(id);
        if (declared == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown signal");
        }
        // NULL and MISSING values may be published for any declared type; any other kind must
        // match the declaration.
        if (value.type() != declared.type()
                && value.type() != TypedValue.Kind.NULL && value.type() != TypedValue.Kind.MISSING) {
            invalid("Observed type differs from declared signal type");
        }
        // next() does not advance the sequence, so if the capacity check below throws, the number
        // is reused by the next publish.
        Sample sample = sample(signal, value, quality, sourceTime, receiveTime, next());
        ReadResult observed = new ReadResult(id, sample, Objects.requireNonNull(freshness), null);
        long size = SignalBytes.result(observed);
        // Reserve the complete post-state before mutating either retained collection.
        ReadResult previous = cache.get(id);
        // Example: cacheBytes 1000, old entry 200, new size 300 gives 1100, the total after the
        // replacement.
        long replacementBytes = cacheBytes + size - (previous == null ? 0 : SignalBytes.result(previous));
        // An event larger than the whole history budget could never be retained, so it is refused
        // instead of flushing the history.
        if (replacementBytes > limits.cacheBytes() || size > limits.historyBytes()) {
            capacity();
        }
        cache.put(id, observed);
        cacheBytes = replacementBytes;
        append(observed);
        return sample;
    }

    /**
     * Sequences are kept within 64 unsigned bits; a next value of 2^64 or more throws
     * CAPACITY_EXHAUSTED.
     */
    private BigInteger next() {
        BigInteger next = sequence.add(BigInteger.ONE);
        if (next.bitLength() > 64) {
            capacity();
        }
        return next;
    }

    /**
     * The origin ties the sample to this provider, its epoch and its sequence; the definition
     * revision is attached as hex.
     */
    private Sample sample(UUID signal, TypedValue value, Quality quality, Instant sourceTime,
                          Instant receiveTime, BigInteger next) {
        return new Sample(signal, value, quality, sourceTime, receiveTime,
                new Sample.Origin(definition.resourceId(), epoch, next), definition.revision().hex());
    }

    /**
     * Callers pass an event whose sequence is exactly sequence+1, which keeps the ring contiguous
     * for index().
     */
    private void append(ReadResult observed) {
        long size = SignalBytes.result(observed);
        // The provider sequence advances only here, once the event is actually recorded.
        sequence = observed.sample().origin().sequence();
        history.addLast(new Event(observed, size));
        historyBytes += size;
        // Eviction runs oldest first until both the event count and byte ceilings hold; the new
        // event always survives because its size was checked against the byte limit.
        while (history.size() > limits.historyEvents() || historyBytes > limits.historyBytes()) {
            Event removed = history.removeFirst();
            historyBytes -= removed.bytes;
            // Each eviction raises the floor to the evicted sequence, so cursors at or after it
            // stay resumable.
            floor = removed.value.sample().origin().sequence();
        }
        // Pending counts stop growing once they pass the subscription's capacity.
        Set<Subscription> selecting = subscribers.get(observed.id());
        if (selecting != null) {
            for (Subscription subscription : selecting) {
                // A count of capacity+1 marks an overflow that pollLocked turns into
                // RESYNC_REQUIRED.
                if (subscription.pending <= subscription.capacity) {
                    subscription.pending++;
                }
            }
        }
        Set<Attachment> attached = watchers.get(observed.id());
        if (attached != null) {
            for (Attachment attachment : attached) {
                // signal() coalesces wakeups, so a burst of appends costs at most one extra pass
                // per attachment.
                attachment.signal();
            }
        }
    }

    /**
     * Delivers matching events after the cursor, page by page, and records how far the
     * subscription has been consumed.
     */
    private Batch pollLocked(Subscription selected, Cursor after, int limit) {
        int pending = -1;
        // Cursors before the subscription start, or outside the retained window, cannot be served
        // contiguously.
        if (after.sequence().compareTo(selected.start) >= 0 && retained(after)) {
            // Repeating the last returned cursor reuses the maintained pending count; any other
            // retained cursor is counted afresh from history.
            pending = after.sequence().equals(selected.consumed)
                    ? (selected.pending > selected.capacity ? -1 : selected.pending)
                    : pending(after, selected.ids, selected.capacity);
        }
        if (pending < 0) {
            return new Batch(List.of(), cursor(), Delivery.RESYNC_REQUIRED);
        }

        List<ReadResult> events = new ArrayList<>();
        BigInteger consumed = after.sequence();
        long bytes = 0;
        // Example: floor 10, sequence 15 and cursor 12 give index 2, the event with sequence 13.
        for (int index = index(after.sequence()); index < history.size(); index++) {
            Event event = history.get(index);
            if (selected.ids.contains(event.value.id())) {
                ReadResult value = event.value;
                long size = SignalBytes.result(value);
                // Stop at the page limit or the byte budget of one batch.
                if (events.size() == limit || bytes + size > 4194304L) {
                    break;
                }
                events.add(value);
                bytes += size;
            }
            // Non-matching events also advance the consumed position, so later polls skip them,
            // but an event that did not fit is not passed.
            consumed = event.value.sample().origin().sequence();
        }
        // With nothing retained, the cursor is pinned to the current head.
        if (history.size() == 0 || consumed.equals(sequence)) {
            consumed = sequence;
        }
        selected.consumed = consumed;
        // The backlog left after this page becomes the count for the next poll from the returned
        // cursor.
        selected.pending = pending - events.size();
        return new Batch(events,
                new Cursor(definition.resourceId(), epoch, consumed), Delivery.CONTIGUOUS);
    }

    /**
     * intValueExact throws ArithmeticException if the distance does not fit an int; callers first
     * use retained() so the cursor is not below the floor.
     */
    private int index(BigInteger after) {
        return after.subtract(floor).intValueExact();
    }

    /**
     * Every session-scoped call checks in this order: provider open, deadline not reached, token
     * known, same actor.
     */
    private Session session(Invocation invocation, UUID token) {
        live();
        deadline(invocation);
        Session session = sessions.get(token);
        if (session == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Session not found");
        }
        if (!session.actor.equals(invocation.actorId())) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "Session belongs to another actor");
        }
        return session;
    }

    /**
     * Sorted by path, then by signal id text, giving a stable browse order that is rebuilt only
     * after a namespace change.
     */
    private List<Signal> ordered() {
        if (ordered == null) {
            ordered = signals.values().stream()
                    .sorted(Comparator.comparing(Signal::path).thenComparing(signal -> signal.id().signalId().toString()))
                    .toList();
        }
        return ordered;
    }

    /**
     * Clearing the sorted list and changing the revision together invalidates every outstanding
     * browse cursor.
     */
    private void namespaceChanged() {
        ordered = null;
        namespaceRevision = UUID.randomUUID();
    }

    /**
     * Builds results in request order, substituting capacity errors once the 4194304-byte budget
     * would be exceeded.
     */
    private List<ReadResult> values(List<SignalId> requested) {
        List<ReadResult> values = new ArrayList<>();
        long bytes = 0;
        for (SignalId id : requested) {
            ReadResult observed = cache.get(id);
            // A declared signal without an observation reports UNAVAILABLE; an id not in the
            // namespace reports NOT_FOUND.
            ReadResult result = observed == null
                    ? new ReadResult(id, null, null, signals.containsKey(id)
                    ? Failure.Code.UNAVAILABLE : Failure.Code.NOT_FOUND) : observed;
            // Keep room so every remaining id still gets at least an error result.
            long size = SignalBytes.result(result);
            // The reserve is the current id's error-result size times the ids after it; for
            // example, with three ids and this one first, two error results are set aside.
            long remainingErrors = (requested.size() - values.size() - 1)
                    * SignalBytes.result(new ReadResult(id, null, null, Failure.Code.CAPACITY_EXHAUSTED));
            if (bytes + size + remainingErrors > 4194304L) {
                result = new ReadResult(id, null, null, Failure.Code.CAPACITY_EXHAUSTED);
            }
            bytes += SignalBytes.result(result);
            values.add(result);
        }
        // The result is an unmodifiable copy.
        return List.copyOf(values);
    }

    /**
     * Totals the full snapshot and throws capacity rather than returning a partial snapshot.
     */
    private static void requireSnapshotBytes(List<ReadResult> values) {
        long bytes = 0;
        for (ReadResult value : values) {
            bytes += SignalBytes.result(value);
        }
        if (bytes > 4194304L) {
            capacity();
        }
    }

    /**
     * A cursor is usable only if it has this provider and epoch and its sequence lies between
     * floor and the current sequence inclusive.
     */
    private boolean retained(Cursor after) {
        return after.providerId().equals(definition.resourceId()) && after.epoch().equals(epoch)
                && after.sequence().compareTo(sequence) <= 0 && after.sequence().compareTo(floor) >= 0;
    }

    /**
     * Counts retained events after the cursor that belong to the selected ids, giving -1 as soon
     * as the count passes capacity.
     */
    private int pending(Cursor after, Set<SignalId> ids, int capacity) {
        int pending = 0;
        for (int index = index(after.sequence()); index < history.size(); index++) {
            if (ids.contains(history.get(index).value.id()) && ++pending > capacity) {
                return -1;
            }
        }
        return pending;
    }

    /**
     * Registers the subscription in the owning session and in the subscribers index that append()
     * uses to count pending events.
     */
    private UUID subscribe(Session session, List<SignalId> ids, int capacity,
                           BigInteger start, int pending) {
        if (subscriptionCount >= limits.subscriptions()) {
            capacity();
        }
        UUID token = UUID.randomUUID();
        // The id set is copied, so later changes to the caller's list do not affect the selection.
        Subscription subscription = new Subscription(Set.copyOf(ids), capacity, start, pending);
        session.subscriptions.put(token, subscription);
        for (SignalId id : subscription.ids) {
            subscribers.computeIfAbsent(id, ignored -> new HashSet<>()).add(subscription);
        }
        subscriptionCount++;
        return token;
    }

    /**
     * Detaches any push thread, then removes the subscription from the per-signal index, dropping
     * index entries that become empty.
     */
    private void release(Subscription subscription) {
        detach(subscription);
        for (SignalId id : subscription.ids) {
            Set<Subscription> selecting = subscribers.get(id);
            if (selecting != null && selecting.remove(subscription) && selecting.isEmpty()) {
                subscribers.remove(id);
            }
        }
    }

    /**
     * Rejects duplicate ids and ids from another provider with INVALID_CONFIGURATION.
     */
    private List<SignalId> subscriptionIds(List<SignalId> requested) {
        List<SignalId> values = SignalProvider.ids(requested);
        if (new HashSet<>(values).size() != values.size()) {
            invalid("Duplicate subscription identity");
        }
        if (values.stream().anyMatch(id -> !id.providerId().equals(definition.resourceId()))) {
            invalid("Subscription crosses provider boundary");
        }
        return values;
    }

    /**
     * Called with the lock held; clearing subscription.attachment first makes the delivery thread
     * see it is no longer current and exit.
     */
    private void detach(Subscription subscription) {
        Attachment attachment = subscription.attachment;
        if (attachment == null) {
            return;
        }
        subscription.attachment = null;
        for (SignalId id : subscription.ids) {
            Set<Attachment> attached = watchers.get(id);
            if (attached != null && attached.remove(attachment) && attached.isEmpty()) {
                watchers.remove(id);
            }
        }
        // Stopping wakes a thread blocked in acquire so it can see the stop flag.
        attachment.stop();
    }

    /**
     * Cursor at the newest sequence of this epoch, used as the resync point and as the snapshot
     * position.
     */
    private Cursor cursor() {
        return new Cursor(definition.resourceId(), epoch, sequence);
    }

    private void live() {
        if (closed) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Provider is closed");
        }
    }

    /**
     * A deadline equal to the current instant already counts as expired.
     */
    private void deadline(Invocation invocation) {
        if (!clock.instant().isBefore(invocation.deadline())) {
            throw new Failure(Failure.Code.TIMEOUT, "Invocation expired");
        }
    }

    private static void invalid(String message) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }

    private static void conflict(String message) {
        throw new Failure(Failure.Code.CONFLICT, message);
    }

    private static void capacity() {
        throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Provider capacity exhausted");
    }

    private record Event(ReadResult value, long bytes) { }

    /**
     * Per-subscription delivery state, read and written only under the provider lock.
     */
    private static final class Subscription {
        final Set<SignalId> ids;
        final int capacity;
        final BigInteger start;
        Attachment attachment;
        /**
         * Sequence of the last cursor returned by pollLocked, starting at the subscription's
         * start.
         */
        BigInteger consumed;
        /**
         * Matching events not yet delivered after consumed; append() stops raising it past
         * capacity+1.
         */
        int pending;

        Subscription(Set<SignalId> ids, int capacity, BigInteger start, int pending) {
            this.ids = ids;
            this.capacity = capacity;
            this.start = start;
            consumed = start;
            this.pending = pending;
        }
    }

    private static final class Session {
        final UUID actor;
        final Map<UUID, Subscription> subscriptions = new HashMap<>();

        Session(UUID actor) {
            this.actor = actor;
        }
    }

    /**
     * Growable circular buffer holding the retained events oldest first, addressed by logical
     * index from head.
     */
    private static final class EventRing {
        private Event[] items = new Event[64];
        private int head;
        private int size;

        int size() {
            return size;
        }

        Event get(int index) {
            // Logical index 0 is the oldest retained event, whatever its physical slot.
            return items[(head + index) % items.length];
        }

        void addLast(Event event) {
            // When full, the buffer doubles and is copied in logical order; for example, with 64
            // slots and head 60, slots 60..63 then 0..59 become 0..63 and head resets to 0.
            if (size == items.length) {
                Event[] grown = new Event[items.length * 2];
                for (int i = 0; i < size; i++) {
                    grown[i] = get(i);
                }
                items = grown;
                head = 0;
            }
            items[(head + size++) % items.length] = event;
        }

        Event removeFirst() {
            // Only called while the ring is over a limit of at least one, so it is never empty
            // here; the slot is nulled so the evicted event is not kept reachable.
            Event first = items[head];
            items[head] = null;
            head = (head + 1) % items.length;
            size--;
            return first;
        }

        void clear() {
            items = new Event[64];
            head = 0;
            size = 0;
        }
    }

    /**
     * Push consumer for one subscription; its own virtual thread polls under the provider lock and
     * calls the listener outside it.
     */
    @SuppressWarnings("PMD.AvoidSynchronizedStatement")
    private final class Attachment implements AutoCloseable {
        private final Subscription subscription;
        private final Listener listener;
        private final Semaphore wake = new Semaphore(0);
        /**
         * Starts true to match the initial permit, so appends before the first pass do not add
         * extra permits.
         */
        private final AtomicBoolean signaled = new AtomicBoolean(true);
        private volatile boolean stopped;
        private Cursor cursor;

        Attachment(Subscription subscription, Cursor after, Listener listener) {
            this.subscription = subscription;
            cursor = after;
            this.listener = listener;
            // The initial permit makes the thread's first pass deliver any backlog after the
            // starting cursor without waiting for a publish.
            wake.release();
        }

        /**
         * A permit is released only on the false-to-true transition, so many appends between
         * passes collapse into one wakeup.
         */
        void signal() {
            if (!signaled.getAndSet(true)) {
                wake.release();
            }
        }

        /**
         * The volatile flag plus a permit lets a blocked thread return from acquire and leave its
         * loop.
         */
        void stop() {
            stopped = true;
            wake.release();
        }

        /**
         * Detaches only if this is still the subscription's current attachment, then stops; a
         * second close only releases another permit.
         */
        @Override
        public void close() {
            synchronized (lock) {
                if (subscription.attachment == this) {
                    detach(subscription);
                }
            }
            stop();
        }

        /**
         * Each wakeup drains the subscription in pages of up to 256 events until the cursor
         * reaches the provider head.
         */
        void run() {
            try {
                while (!stopped) {
                    wake.acquire();
                    // The flag is cleared before polling, so an append during the drain releases a
                    // fresh permit and causes another pass.
                    signaled.set(false);
                    boolean drained = false;
                    while (!drained && !stopped) {
                        Batch batch;
                        synchronized (lock) {
                            if (closed || subscription.attachment != this) {
                                return;
                            }
                            // The cursor field is only touched by this thread, so each page
                            // continues from the previous batch's cursor.
                            batch = pollLocked(subscription, cursor, 256);
                            // Compared under the lock, so the drain ends only when nothing newer
                            // had been appended at the time of this poll.
                            drained = batch.cursor().sequence().equals(sequence);
                        }
                        // An overflow or an evicted position ends push delivery: the subscription
                        // is detached and the listener gets the current head to resynchronize
                        // from.
                        if (batch.delivery() == Delivery.RESYNC_REQUIRED) {
                            synchronized (lock) {
                                if (subscription.attachment == this) {
                                    detach(subscription);
                                }
                            }
                            listener.resync(batch.cursor());
                            return;
                        }
                        // The cursor advances even for empty pages, which happens when only
                        // non-selected events were passed over.
                        cursor = batch.cursor();
                        if (!batch.events().isEmpty()) {
                            listener.batch(batch);
                        }
                    }
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException ex) {
                // A throwing listener stops push delivery rather than skipping the failed batch.
                LOG.log(System.Logger.Level.WARNING, "Signal listener failed; push delivery stopped", ex);
                synchronized (lock) {
                    if (subscription.attachment == this) {
                        detach(subscription);
                    }
                }
            }
        }
    }
}
