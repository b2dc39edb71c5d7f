/*
 * Keeps a bounded registry of client subscriptions keyed by random ids, each a live-hub sink that
 * turns signal deliveries into per-element update documents. register claims an element's signals
 * inside the subscription and attaches through Live only those that no other registration already
 * shares. It then adopts the returned values as a baseline and queues one update, while unregister
 * and delete detach whatever is no longer used. Updates collect in a staged queue: sync seals them
 * into numbered batches that stay until acknowledged, while an open Stream drains everything
 * through take instead, and the two modes exclude each other. Subscription state is guarded by
 * each subscription's own monitor, which also wakes a waiting take, and sweep deletes
 * subscriptions untouched for the idle span unless they stream.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Bounded I3X subscription state over shared live-hub attachments. */
final class I3xSubscriptions implements AutoCloseable {

    /**
     * Used only when delete cannot detach a subscription's signals from the hub.
     */
    private static final System.Logger LOG = System.getLogger(I3xSubscriptions.class.getName());

    /** Value updates one subscription may hold pending before the oldest are dropped. */
    static final int QUEUE_LIMIT = 10_000;

    /** Subscriptions the registry may hold at once. */
    static final int MAX_SUBSCRIPTIONS = 10_000;

    static final int MAX_SIGNALS = 10_000;

    /**
     * One generator shared by every registry; random() draws 32 bytes from it for each
     * subscription id.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Attachment target; every subscribe and unsubscribe passes the subscription itself as the
     * sink.
     */
    private final Live live;
    /**
     * All touch times and value timestamps come from this clock, so idle checks and update times
     * follow it.
     */
    private final Clock clock;
    /**
     * Concurrent so find, owned and size can read it without the registry lock while create and
     * delete change it.
     */
    private final Map<String, Subscription> byId = new ConcurrentHashMap<>();

    I3xSubscriptions(Live live, Clock clock) {
        this.live = live;
        this.clock = clock;
    }

    /** The live value source a subscription's registrations attach through. */
    interface Live {
        /**
         * register pairs the returned values with the requested signals by index, up to the
         * shorter of the two lists.
         */
        List<ObjectNode> subscribe(List<UUID> signals, LiveValueHub.Sink sink);

        void unsubscribe(Collection<UUID> signals, LiveValueHub.Sink sink);
    }

    /** One registration, resolved to signals at registration time. */
    record Monitored(I3xAddressSpace.Node node, int maxDepth, List<UUID> signals) {
    }

    /**
     * Sequence numbers count up from 1 within one subscription; passing a batch's sequence to sync
     * acknowledges it and every earlier batch.
     */
    record Batch(long sequence, List<ObjectNode> updates) {
    }

    /**
     * dropped tells whether updates were discarded for the queue limit since the previous sync.
     */
    record Synced(List<Batch> batches, boolean dropped) {
    }

    /** An open stream: closing it ends its take and releases the subscription. */
    static final class Stream {
        /**
         * Changed only under the owning subscription's lock; open, close and end set it, and take
         * returns null once it is set.
         */
        private boolean closed;
    }

    /** Raised when a sync request arrives while the subscription has a live stream. */
    static final class Streaming extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Streaming() {
            super("The subscription has an open stream; close it before calling sync");
        }
    }

    /** One client subscription: its registrations, pending deliveries, and wake-up signal. */
    final class Subscription implements LiveValueHub.Sink {

        /**
         * A 43-character URL-safe token from random(), also the key in byId.
         */
        final String id;
        final String clientId;
        final String displayName;
        final UUID owner;

        /**
         * Registrations by element id in insertion order, so monitored() lists them in the order
         * they were added.
         */
        private final Map<String, Monitored> monitored = new LinkedHashMap<>();
        /**
         * For each attached signal, the registrations using it; a key exists only while some
         * registration still uses that signal.
         */
        private final Map<UUID, List<Monitored>> bySignal = new HashMap<>();
        /**
         * Nodes of every element registered so far; neither release nor end removes them, so
         * known() still resolves an unregistered element.
         */
        private final Map<String, I3xAddressSpace.Node> known = new HashMap<>();
        /**
         * Last value per attached signal, from the baseline or a delivery; update() builds every
         * document from it.
         */
        private final Map<UUID, I3xWire.Vqt> latest = new HashMap<>();
        private final ArrayDeque<ObjectNode> staged = new ArrayDeque<>();
        private final ArrayDeque<Batch> batches = new ArrayDeque<>();
        private long sequence;
        /**
         * Total updates in staged plus all batches; this is what QUEUE_LIMIT is checked against.
         */
        private int queued;
        /**
         * Set when the limit discarded updates; sync reports and clears it, take clears it without
         * reporting.
         */
        private boolean dropped;
        private boolean closed;
        /**
         * Last activity time read by idle; claim, release, sync, open, take and close refresh it.
         */
        private Instant touched;
        /**
         * The single open stream or null; while set, sync throws Streaming and idle never reports
         * true.
         */
        private Stream stream;

        private Subscription(String clientId, String displayName, UUID owner) {
            this.id = random();
            this.clientId = clientId;
            this.displayName = displayName;
            this.owner = owner;
            this.touched = clock.instant();
        }

        synchronized List<Monitored> monitored() {
            return List.copyOf(monitored.values());
        }

        synchronized boolean registered(String elementId) {
            return monitored.containsKey(elementId);
        }

        synchronized I3xAddressSpace.Node known(String elementId) {
            return known.get(elementId);
        }

        synchronized int signalCount() {
            return bySignal.size();
        }

        /** Adds a registration; returns its signals not already shared by another member. */
        private synchronized List<UUID> claim(Monitored entry) {
            // Checked before any change, so a deleted subscription gains neither a registration
            // nor a hub attachment.
            if (closed) {
                throw new IllegalStateException("Subscription deleted");
            }
            if (monitored.containsKey(entry.node().elementId)) {
                return null;
            }
            monitored.put(entry.node().elementId, entry);
            known.put(entry.node().elementId, entry.node());
            List<UUID> fresh = new ArrayList<>();
            for (UUID signal : entry.signals()) {
                // Example: registering A with signals s1, s2 and then B with s2, s3 returns [s1,
                // s2] and then [s3], because s2 already has a user.
                List<Monitored> users = bySignal.computeIfAbsent(signal, k -> new ArrayList<>());
                if (users.isEmpty()) {
                    fresh.add(signal);
                }
                users.add(entry);
            }
            touched = clock.instant();
            return fresh;
        }

        /** Drops a registration; returns its signals used by no remaining member. */
        private synchronized List<UUID> release(String elementId) {
            Monitored entry = monitored.remove(elementId);
            if (entry == null) {
                return List.of();
            }
            List<UUID> released = new ArrayList<>();
            for (UUID signal : entry.signals()) {
                List<Monitored> users = bySignal.get(signal);
                if (users == null) {
                    continue;
                }
                users.remove(entry);
                // A signal another registration still uses stays attached; only the last user's
                // removal detaches it and forgets its latest value.
                if (!users.isEmpty()) {
                    continue;
                }
                bySignal.remove(signal);
                latest.remove(signal);
                released.add(signal);
            }
            touched = clock.instant();
            return released;
        }

        /** Closes the subscription for good: its stream ends and queues are discarded. */
        private synchronized List<UUID> end() {
            // Set first so later deliver calls are ignored and claim and open refuse this
            // subscription.
            closed = true;
            if (stream != null) {
                stream.closed = true;
            }
            stream = null;
            // Copied before clearing so delete can detach every signal from the hub.
            List<UUID> signals = new ArrayList<>(bySignal.keySet());
            monitored.clear();
            bySignal.clear();
            latest.clear();
            staged.clear();
            batches.clear();
            queued = 0;
            // Wakes a take waiting on this monitor; it then sees its stream closed and returns
            // null.
            notifyAll();
            return signals;
        }

        /** Adopts baseline values as current without queueing deliveries. */
        private synchronized void initial(List<UUID> signals, List<ObjectNode> values) {
            Instant now = clock.instant();
            for (int n = 0; n < signals.size() && n < values.size(); n++) {
                // putIfAbsent keeps a value that a delivery already stored after the hub attached
                // the signal, so a stale baseline does not overwrite it.
                latest.putIfAbsent(signals.get(n), I3xWire.vqt(values.get(n), now));
            }
        }

        /** Queues the current value of one registration, e.g. right after registering. */
        private synchronized void queueValue(String elementId) {
            Monitored entry = monitored.get(elementId);
            // Null when the element was unregistered in the meantime; then nothing is queued.
            if (entry != null) {
                enqueue(update(entry, clock.instant()));
            }
        }

        @Override
        public synchronized void deliver(UUID signal, ObjectNode value, boolean resync) {
            if (closed) {
                return;
            }
            // No users means the signal was released or never claimed here, and the value is not
            // stored.
            List<Monitored> users = bySignal.get(signal);
            if (users == null) {
                return;
            }
            Instant now = clock.instant();
            latest.put(signal, I3xWire.vqt(value, now));
            // Each registration sharing the signal gets its own complete document, so one delivery
            // can queue several updates.
            for (Monitored entry : users) {
                enqueue(update(entry, now));
            }
        }

        /** One update document for a registration, assembled from the current signal values. */
        private ObjectNode update(Monitored entry, Instant now) {
            I3xValues.Budget budget = new I3xValues.Budget(Integer.MAX_VALUE);
            ObjectNode value = I3xValues.current(entry.node(), entry.maxDepth(), latest, budget, now);
            // The isComposition field is removed before the remaining fields are merged after
            // elementId.
            value.remove("isComposition");
            ObjectNode update = WireJson.object();
            update.put("elementId", entry.node().elementId);
            update.setAll(value);
            return update;
        }

        /** Stages one update, dropping the oldest pending work beyond {@link #QUEUE_LIMIT}. */
        private void enqueue(ObjectNode update) {
            staged.add(update);
            queued++;
            // Oldest sealed batches go first and whole, then staged updates one at a time.
            // Example: a 300-update batch plus 9,700 staged, then one more update, makes 10,001
            // and drops the batch, leaving 9,701.
            while (queued > QUEUE_LIMIT) {
                drop();
            }
            notifyAll();
        }

        private void drop() {
            // Reported by the next sync as Synced.dropped.
            dropped = true;
            if (!batches.isEmpty()) {
                queued -= batches.removeFirst().updates().size();
            } else {
                staged.removeFirst();
                queued--;
            }
        }

        synchronized long sequence() {
            // Sequence of the newest sealed batch; 0 before the first seal.
            return sequence;
        }

        /** Acknowledges through {@code last}, seals the staged updates, and returns the pending batches. */
        synchronized Synced sync(Long last) {
            // Polling and streaming exclude each other: a subscription with a stream refuses sync
            // instead of sharing its queue.
            if (stream != null) {
                throw new Streaming();
            }
            // A last of -1 discards all pending work; any other value acknowledges through that
            // sequence; null acknowledges nothing and only seals.
            if (last != null && last == -1) {
                clear();
            } else if (last != null) {
                acknowledge(last);
            }
            // Only a non-empty stage is sealed, so no sequence number belongs to an empty batch.
            // Example: with batches 1 and 2 pending, sync(1) removes 1, seals the staged updates
            // as 3 and returns 2 and 3.
            if (!staged.isEmpty()) {
                batches.add(new Batch(++sequence, List.copyOf(staged)));
                staged.clear();
            }
            boolean lost = dropped;
            dropped = false;
            touched = clock.instant();
            // Unacknowledged batches come back on every sync until a later call acknowledges them.
            return new Synced(List.copyOf(batches), lost);
        }

        private void clear() {
            batches.clear();
            staged.clear();
            queued = 0;
        }

        private void acknowledge(long last) {
            // Removes whole batches from the front up to and including last, keeping queued in
            // step; a last past the newest batch removes them all.
            while (!batches.isEmpty() && batches.getFirst().sequence() <= last) {
                queued -= batches.removeFirst().updates().size();
            }
        }

        /** Opens the single permitted stream, closing any previous one; null once ended. */
        synchronized Stream open() {
            if (closed) {
                return null;
            }
            // The newer open takes over: the old stream is marked closed so its take returns null.
            if (stream != null) {
                stream.closed = true;
            }
            stream = new Stream();
            touched = clock.instant();
            // Wakes a take on the previous stream so it ends promptly.
            notifyAll();
            return stream;
        }

        /** Waits up to {@code timeout} for updates, then drains every pending update. */
        synchronized List<ObjectNode> take(Stream open, Duration timeout) throws InterruptedException {
            if (open.closed) {
                return null;
            }
            // Waits only when nothing is pending, for at least 1 ms because wait(0) would block
            // without limit; any notifyAll from an update, open, close or end ends it early.
            if (queued == 0) {
                wait(Math.max(1, timeout.toMillis()));
            }
            // Checked again because close, open or end may have run during the wait.
            if (open.closed) {
                return null;
            }
            touched = clock.instant();
            // Drains sealed batches and then staged updates, oldest first, with no
            // acknowledgement; after a timeout the list may be empty.
            List<ObjectNode> out = new ArrayList<>();
            for (Batch batch : batches) {
                out.addAll(batch.updates());
            }
            out.addAll(staged);
            batches.clear();
            staged.clear();
            queued = 0;
            dropped = false;
            return out;
        }

        synchronized void close(Stream open) {
            // Clears the field only if this is still the current stream, so closing a stream
            // already replaced by open leaves the newer one in place.
            open.closed = true;
            if (stream == open) {
                stream = null;
            }
            touched = clock.instant();
            notifyAll();
        }

        synchronized boolean streaming() {
            return stream != null;
        }

        private synchronized boolean idle(Instant now, Duration idle) {
            // Idle from the instant the span is reached: touched at t with a 5-minute span is idle
            // from t plus 5 minutes, inclusive.
            return stream == null && !now.isBefore(touched.plus(idle));
        }
    }

    private static String random() {
        // 32 random bytes in URL-safe Base64 without padding give a 43-character id.
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Creates a subscription for {@code owner}; null when a count limit would be exceeded. */
    synchronized Subscription create(UUID owner, String clientId, String displayName, int limit) {
        // Synchronized so the count checks and the insert happen together against other creates; a
        // limit of 0 refuses every create.
        if (byId.size() >= MAX_SUBSCRIPTIONS || owned(owner) >= limit) {
            return null;
        }
        Subscription created = new Subscription(clientId, displayName, owner);
        byId.put(created.id, created);
        return created;
    }

    int owned(UUID owner) {
        // Linear scan over every subscription, counting those whose owner matches.
        int count = 0;
        for (Subscription s : byId.values()) {
            if (s.owner.equals(owner)) {
                count++;
            }
        }
        return count;
    }

    int size() {
        return byId.size();
    }

    /** The subscription {@code id} of this {@code owner} and {@code clientId}, or null. */
    Subscription find(UUID owner, String clientId, String id) {
        Subscription found = id == null ? null : byId.get(id);
        // A wrong owner or clientId returns null just like an unknown id, so callers cannot tell
        // another client's subscription exists.
        if (found == null || !found.owner.equals(owner) || !found.clientId.equals(clientId)) {
            return null;
        }
        return found;
    }

    /**
     * Adds a registration and attaches its signals, queueing the current value so the client
     * observes it without a sync. False when the element is already registered.
     */
    boolean register(Subscription subscription, Monitored entry) {
        List<UUID> fresh = subscription.claim(entry);
        if (fresh == null) {
            return false;
        }
        // An empty list means every signal is already attached for another registration, whose
        // latest values are reused.
        if (!fresh.isEmpty()) {
            try {
                subscription.initial(fresh, live.subscribe(fresh, subscription));
            } catch (RuntimeException ex) {
                live.unsubscribe(subscription.release(entry.node().elementId), subscription);
                throw ex;
            }
        }
        // Runs after initial so the queued update already carries the baseline values.
        subscription.queueValue(entry.node().elementId);
        return true;
    }

    /** Drops a registration and detaches the signals no remaining registration uses. */
    void unregister(Subscription subscription, String elementId) {
        List<UUID> released = subscription.release(elementId);
        // An unknown element id or fully shared signals release nothing, and then the hub is not
        // called.
        if (!released.isEmpty()) {
            live.unsubscribe(released, subscription);
        }
    }

    /** Removes the subscription from the registry, ends it, and detaches its signals. */
    void delete(Subscription subscription) {
        // The two-argument remove succeeds only for this exact instance, so concurrent deletes
        // from sweep and close end and detach it once.
        if (!byId.remove(subscription.id, subscription)) {
            return;
        }
        List<UUID> signals = subscription.end();
        if (signals.isEmpty()) {
            return;
        }
        try {
            live.unsubscribe(signals, subscription);
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "I3X subscription live values not released", ex);
        }
    }

    /** Deletes subscriptions idle past {@code idle}; a streaming subscription is never idle. */
    void sweep(Duration idle) {
        Instant now = clock.instant();
        // Iterates a snapshot so delete can remove entries during the loop.
        for (Subscription subscription : List.copyOf(byId.values())) {
            if (subscription.idle(now, idle)) {
                delete(subscription);
            }
        }
    }

    @Override
    public void close() {
        // Deletes over a snapshot, as sweep does, ending and detaching every subscription.
        for (Subscription subscription : List.copyOf(byId.values())) {
            delete(subscription);
        }
    }
}
