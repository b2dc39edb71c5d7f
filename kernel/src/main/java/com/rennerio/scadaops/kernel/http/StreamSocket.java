/*
 * Runs one realtime WebSocket connection: inbound text frames are parsed by message and turned
 * into signal subscriptions or alarm subscriptions, and every reply or pushed update is serialized
 * into one bounded outbound queue that a single sender thread drains to the Transport. Signal
 * subscriptions register with the shared LiveValueHub, which writes into per-subscription pending
 * maps, and a per-subscription flusher thread sends the latest values every rateMs after
 * rechecking read permission and tag read security. Alarm subscriptions queue listener callbacks
 * and drain them on their own worker, which rechecks the alarm read capability before each frame.
 * The volatile closed flag is shared by every loop, and once set by closed() all threads wind down
 * and enqueue drops frames.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.Roles;
import com.rennerio.scadaops.kernel.SessionAuthority;
import com.rennerio.scadaops.kernel.TagSecurityChanges;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * One realtime WebSocket: bounded subscriptions over the shared hub, with a fixed sender and a bounded outbound queue.
 */
final class StreamSocket {

    private static final System.Logger LOG = System.getLogger(StreamSocket.class.getName());

    /**
     * Per-socket cap on live signal subscriptions; subscribe rejects the 65th with
     * CAPACITY_EXHAUSTED.
     */
    static final int MAX_SUBSCRIPTIONS = 64;
    /**
     * Upper bound on the signals list of one subscribe frame; an empty list is rejected as well.
     */
    static final int MAX_SIGNALS = 10_000;
    static final long MAX_INBOUND_TEXT = 1L << 20;
    /**
     * Bounds for the client's maxRateMs; subscribe clamps the requested value into this range.
     */
    static final int MIN_RATE_MS = 50;
    static final int MAX_RATE_MS = 60_000;
    static final int DEFAULT_RATE_MS = 250;
    /**
     * Standard WebSocket close codes: 1008 is a policy violation, used when the session has ended,
     * and 1013 means try again later, used when the outbound queue overflows.
     */
    static final int CLOSE_POLICY = 1008;
    static final int CLOSE_OVERLOAD = 1013;

    /** Recheck period for tag read security. */
    static final java.time.Duration TAG_RECHECK = java.time.Duration.ofSeconds(15);
    /** How long after a saved write the connection rechecks on the fast cadence. */
    static final java.time.Duration TAG_SETTLE = java.time.Duration.ofSeconds(10);
    /**
     * Recheck period used instead of TAG_RECHECK while a tag-security save is within TAG_SETTLE of
     * now.
     */
    static final java.time.Duration TAG_RECHECK_SOON = java.time.Duration.ofSeconds(1);

    /** Per-signal read decisions for a set of signals; returns the denied ones. */
    @FunctionalInterface
    interface TagReads {
        /**
         * Returns the subset of signals that tag security denies for the invocation; an empty set
         * means all are readable.
         */
        java.util.Set<UUID> denied(Invocation invocation, Collection<UUID> signals);
    }

    /**
     * Bounded alarm push subscriptions per socket.
     */
    static final int MAX_ALARM_SUBSCRIPTIONS = 8;
    /**
     * Capacity of each alarm subscription's event queue; a full queue ends that subscription
     * rather than blocking the alarm service's callback.
     */
    static final int ALARM_QUEUE = 256;
    /**
     * The alarm service's subscribe entry point.
     */
    @FunctionalInterface
    interface Alarms {
        /**
         * Returns a handle whose close stops delivery to the listener; releaseAlarm closes it.
         */
        AutoCloseable subscribe(Invocation invocation, AlarmFilter filter, AlarmService.Listener listener);
    }

    /** Queued alarm events. */
    private record AlarmSnapshot(List<AlarmStatus> current, long eventSeq) {}

    /**
     * Removals carry occurrence ids, which are written to the wire as the removed array.
     */
    private record AlarmChanged(List<AlarmStatus> upserts, List<UUID> removed, long eventSeq) {}

    /**
     * Terminal event queued behind earlier events, so the worker delivers everything already
     * queued before ending the subscription.
     */
    private record AlarmClosed(Failure.Code reason) {}

    /**
     * Listener callbacks only enqueue, so the alarm service is never held up by permission checks
     * or serialization; the worker thread in run drains the queue in order and turns events into
     * frames. The ended flag makes termination one-way, whichever path gets there first.
     */
    private final class AlarmSubscription implements AlarmService.Listener {
        final String id;
        final String requestId;
        final ArrayBlockingQueue<Object> events = new ArrayBlockingQueue<>(ALARM_QUEUE);
        final AtomicBoolean ended = new AtomicBoolean();
        /**
         * Volatile because it is set by the request thread after subscribe returns but is read by
         * releaseAlarm, which may run on the worker or another thread.
         */
        volatile AutoCloseable handle;
        volatile Thread worker;

        AlarmSubscription(String id, String requestId) {
            this.id = id;
            this.requestId = requestId;
        }

        /**
         * Once ended, later callbacks are dropped; an overflow ends the subscription with
         * CAPACITY_EXHAUSTED instead of silently losing events.
         */
        private void offer(Object event) {
            if (ended.get()) return;
            if (!events.offer(event)) {
                endAlarm(this, Failure.Code.CAPACITY_EXHAUSTED.name(), true);
            }
        }

        @Override
        public void snapshot(List<AlarmStatus> current, long eventSeq) {
            // The lists are copied so the queued event does not depend on the caller's list after
            // the callback returns.
            offer(new AlarmSnapshot(List.copyOf(current), eventSeq));
        }

        @Override
        public void changed(List<AlarmStatus> upserts, List<UUID> removedOccurrences, long eventSeq) {
            offer(new AlarmChanged(List.copyOf(upserts), List.copyOf(removedOccurrences), eventSeq));
        }

        /**
         * If the terminal event cannot be queued, the subscription is ended at once with the
         * reason, or UNAVAILABLE when the reason is null.
         */
        @Override
        public void closed(Failure.Code reason) {
            if (ended.get()) return;
            if (!events.offer(new AlarmClosed(reason))) {
                endAlarm(this, reason == null ? Failure.Code.UNAVAILABLE.name() : reason.name(), true);
            }
        }

        /**
         * Polls with a one-second timeout so the loop notices ended or socket closure even when no
         * events arrive; an interrupt from releaseAlarm ends it immediately.
         */
        void run() {
            while (!ended.get() && !closed) {
                Object event;
                try {
                    event = events.poll(1, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    return;
                }
                if (event == null) continue;
                if (event instanceof AlarmClosed terminal) {
                    endAlarm(this, terminal.reason() == null ? Failure.Code.UNAVAILABLE.name() : terminal.reason().name(), true);
                    return;
                }
                // Permission is rechecked per event, so revoking alarm read stops the stream at
                // the next event with PERMISSION_DENIED.
                if (!alarmReadAllowed()) {
                    endAlarm(this, Failure.Code.PERMISSION_DENIED.name(), true);
                    return;
                }
                ObjectNode frame = WireJson.object();
                switch (event) {
                    case AlarmSnapshot snapshot -> {
                        frame.put("op", "alarms.snapshot");
                        // Only the snapshot frame echoes the client's request id; change frames
                        // are tied to the request through the subscription id alone.
                        frame.put("id", requestId);
                        frame.put("subscription", id);
                        frame.set("alarms", withGateways(FeatureWire.alarmStatuses(snapshot.current())));
                        frame.put("eventSeq", snapshot.eventSeq());
                    }
                    case AlarmChanged changed -> {
                        frame.put("op", "alarms.changed");
                        frame.put("subscription", id);
                        frame.set("upserts", withGateways(FeatureWire.alarmStatuses(changed.upserts())));
                        frame.set("removed", FeatureWire.ids(changed.removed()));
                        frame.put("eventSeq", changed.eventSeq());
                    }
                    default -> { continue; }
                }
                // Skipped if the subscription ended while the frame was being built, so no frame
                // follows its alarms.closed notice.
                if (!ended.get()) enqueue(frame);
            }
        }
    }

    /** Outbound frame transport. */
    interface Transport {
        /**
         * Called only from the sender thread, one frame at a time; a thrown exception closes the
         * socket with 1011.
         */
        void send(String text) throws Exception;

        void close(int code, String reason);
    }

    /**
     * One subscription and the coalesce-by-latest state the sink writes into.
     */
    private final class Subscription implements LiveValueHub.Sink {
        final String id;
        final List<UUID> signals;
        final int rateMs;
        /**
         * Keyed by signal, so a newer value for the same signal replaces the older one while
         * keeping its first-arrival position; the map is guarded by this.
         */
        final Map<UUID, ObjectNode> pending = new LinkedHashMap<>();
        /**
         * Sticky until the next flush: one resync delivery marks the whole batch as a resync
         * frame.
         */
        boolean resync;
        Thread flusher;
        /**
         * Set by release; the flusher checks it around its sleep so it stops without sending after
         * unsubscribe.
         */
        volatile boolean released;
        /** The flusher is waiting, not delivering; only in this state may release interrupt it. */
        volatile boolean sleeping;
        /** Signals currently denied for this subscription's binding. Empty until a recheck says otherwise. */
        Set<UUID> denied = Set.of();
        /**
         * Starts at creation time, so the first tag-security recheck in flush happens only after a
         * full period, or after TAG_RECHECK_SOON while a save is settling.
         */
        Instant checked = StreamSocket.this.clock.instant();

        Subscription(String id, List<UUID> signals, int rateMs) {
            this.id = id;
            this.signals = signals;
            this.rateMs = rateMs;
        }

        /**
         * Called by the hub on its own threads; it only records the value under the lock, and the
         * flusher does the sending.
         */
        @Override
        public void deliver(UUID signal, ObjectNode value, boolean resync) {
            synchronized (this) {
                pending.put(signal, value);
                this.resync |= resync;
            }
        }

        /**
         * Sends at most one frame per rateMs; values arriving during the sleep coalesce in
         * pending.
         */
        void flushLoop() {
            while (!closed && !released) {
                try {
                    // Set before checking released, so a concurrent release either sees sleeping
                    // and interrupts the sleep, or the flusher sees released and returns.
                    sleeping = true;
                    if (released) return;
                    Thread.sleep(rateMs);
                } catch (InterruptedException ex) {
                    return;
                } finally {
                    sleeping = false;
                }
                if (released) return;
                flush();
            }
        }

        /**
         * Takes and clears the pending batch under the lock, then authorizes outside it, so hub
         * deliveries are not blocked by permission calls.
         */
        void flush() {
            List<Map.Entry<UUID, ObjectNode>> values;
            boolean wasResync;
            synchronized (this) {
                if (pending.isEmpty()) {
                    return;
                }
                values = List.copyOf(pending.entrySet());
                wasResync = resync;
                pending.clear();
                resync = false;
            }
            Set<UUID> allowed = authorized(values.stream().map(Map.Entry::getKey).toList());
            // Null means the session ended and the socket is already closed; the taken batch is
            // dropped.
            if (allowed == null) return;
            ArrayNode array = WireJson.array();
            // Signals denied since the last recheck are reported once as unavailable.
            Set<UUID> newlyDenied = recheckFor(this);
            for (UUID signal : newlyDenied) {
                array.add(WireJson.unavailable(
                        signal, Failure.Code.PERMISSION_DENIED, clock.instant()));
            }
            for (Map.Entry<UUID, ObjectNode> entry : values) {
                // A value is sent only if the signal passes both the per-signal read check and the
                // latest tag-security decision.
                if (allowed.contains(entry.getKey()) && !denied.contains(entry.getKey())) {
                    array.add(entry.getValue());
                }
            }
            // No frame is sent when every value was filtered out and nothing was newly denied.
            if (array.isEmpty()) return;
            ObjectNode frame = WireJson.object();
            frame.put("op", wasResync ? "resync" : "values");
            frame.put("subscription", id);
            frame.set("values", array);
            enqueue(frame);
        }
    }

    /**
     * Concurrent maps because the request thread, flushers, alarm workers and closed() all touch
     * them.
     */
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, AlarmSubscription> alarmSubscriptions = new ConcurrentHashMap<>();
    private final Alarms alarms;
    /**
     * Until tagReads is installed, no signal is tag-denied.
     */
    private volatile TagReads tagReads = (invocation, signals) -> Set.of();
    /**
     * One counter for both kinds, so ids are unique per socket: signal ids are s1, s2 and so on,
     * and alarm ids are a3, a4 and so on, with the prefix showing the kind.
     */
    private final AtomicInteger next = new AtomicInteger();
    private final WebSessions.WebSession web;
    private final SessionAuthority authority;
    private final LiveValueHub hub;
    private volatile boolean closed;
    private final Transport transport;
    private final Clock clock;
    /**
     * Holds serialized frames; its capacity is queueFrames, and overflow closes the socket with
     * 1013 instead of blocking producers.
     */
    private final ArrayBlockingQueue<String> outbound;
    private final Thread sender;
    /**
     * Passed into every session bind, so permission checks see the connection's origin; it may be
     * null until set.
     */
    private volatile Roles.Origin origin;

    Roles.Origin origin() { return origin; }

    void origin(Roles.Origin value) { origin = value; }

    StreamSocket(WebSessions.WebSession web, SessionAuthority authority, LiveValueHub hub, Transport transport,
                 Clock clock, int queueFrames) {
        // Without an Alarms entry point, alarms.subscribe answers UNAVAILABLE.
        this(web, authority, hub, null, transport, clock, queueFrames);
    }

    StreamSocket(WebSessions.WebSession web, SessionAuthority authority, LiveValueHub hub, Alarms alarms,
                 Transport transport, Clock clock, int queueFrames) {
        this.alarms = alarms;
        this.web = web;
        this.authority = authority;
        this.hub = hub;
        this.transport = transport;
        this.clock = clock;
        // queueFrames must be at least 1, since ArrayBlockingQueue rejects a smaller capacity.
        this.outbound = new ArrayBlockingQueue<>(queueFrames);
        // The sender starts in the constructor, so frames enqueued before any setter call are
        // still delivered.
        this.sender = Thread.ofVirtual().name("scadaops-stream-sender").start(this::send);
    }

    /**
     * Default finds no gateway, so alarm frames omit the field until a lookup is installed.
     */
    private volatile Function<UUID, String> alarmGateways = id -> null;

    /** Lookup of an alarm's producing gateway, added as the {@code gateway} field on alarm frames. */
    StreamSocket alarmGateways(Function<UUID, String> gateways) {
        alarmGateways = Objects.requireNonNull(gateways);
        return this;
    }

    /**
     * Mutates each status object in place, adding gateway when the lookup finds one, and returns
     * the same node.
     */
    private JsonNode withGateways(JsonNode statuses) {
        for (JsonNode item : statuses) {
            String gateway;
            try {
                gateway = alarmGateways.apply(UUID.fromString(item.path("alarmId").asText()));
            } catch (RuntimeException unknown) {
                gateway = null; // a malformed id cannot crash the stream; the field is simply absent
            }
            if (gateway != null) ((ObjectNode) item).put("gateway", gateway);
        }
        return statuses;
    }

    /** Install the tag read-security reader. */
    StreamSocket tagReads(TagReads reads) {
        this.tagReads = Objects.requireNonNull(reads);
        return this;
    }

    /**
     * Parse and handle one inbound frame. Request-scoped failures return a canonical error frame; the socket remains open.
     */
    void message(String text) {
        // Frames arriving after close are ignored and get no reply.
        if (closed) return;
        JsonNode frame;
        try {
            frame = WireJson.parse(text);
        } catch (Failure ex) {
            error(null, Failure.Code.INVALID_CONFIGURATION.name(), "Malformed frame");
            return;
        }
        String op = frame.path("op").asText("");
        // A non-text id is treated as absent, so the error reply carries no id.
        String id = frame.path("id").isTextual() ? frame.path("id").textValue() : null;
        try {
            switch (op) {
                case "ping" -> enqueue(WireJson.object().put("op", "pong"));
                case "subscribe" -> subscribe(frame, id);
                case "unsubscribe" -> unsubscribe(frame.path("subscription").asText(""));
                case "alarms.subscribe" -> alarmSubscribe(frame, id);
                case "alarms.unsubscribe" -> alarmUnsubscribe(frame.path("subscription").asText(""));
                default -> error(id, Failure.Code.INVALID_CONFIGURATION.name(), "Unknown op");
            }
        } catch (Failure ex) {
            // Failures raised by handlers become an error frame carrying the failure's code; the
            // socket stays open unless the handler itself closed it.
            error(id, ex.code().name(), ex.getMessage() == null ? ex.code().name() : ex.getMessage());
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Stream frame failed: op=" + op, ex);
            error(id, Failure.Code.UNAVAILABLE.name(), "Request failed");
        }
    }

    private void subscribe(JsonNode frame, String id) {
        // An id is mandatory for subscribe and is limited to 128 characters.
        if (id == null || id.length() > 128) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Subscribe requires an id");
        }
        JsonNode list = frame.path("signals");
        if (!list.isArray() || list.isEmpty() || list.size() > MAX_SIGNALS) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Subscribe 1 to " + MAX_SIGNALS + " signals");
        }
        // Checked before parsing, so an over-limit socket fails fast.
        if (subscriptions.size() >= MAX_SUBSCRIPTIONS) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Too many subscriptions on this socket");
        }
        // Duplicates collapse while request order is kept; for example, signals A, B, A subscribe
        // as A, B.
        Set<UUID> signals = new LinkedHashSet<>();
        for (JsonNode signal : list) {
            try {
                signals.add(UUID.fromString(signal.asText()));
            } catch (IllegalArgumentException ex) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Signals must be UUIDs");
            }
        }
        // Clamped into range, so 10 becomes 50 and 120000 becomes 60000; a missing or non-integer
        // value gives 250, and 5.5 converts to 5 and then clamps to 50.
        int rate = frame.path("maxRateMs").canConvertToInt()
                ? Math.max(MIN_RATE_MS, Math.min(MAX_RATE_MS, frame.path("maxRateMs").intValue()))
                : DEFAULT_RATE_MS;
        List<UUID> requested = List.copyOf(signals);
        Set<UUID> allowed = authorized(requested);
        // Null means the session ended and the socket has closed, so no reply is sent.
        if (allowed == null) return;
        // Missing read permission on any one signal fails the whole request.
        if (!allowed.containsAll(requested)) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "Signal read permission required");
        }
        // Tag-denied signals do not fail the request; they stay out of the hub subscription and
        // appear as unavailable entries in the reply.
        Set<UUID> denied = tagDenied(requested);
        if (denied == null) return;
        List<UUID> live = requested.stream().filter(s -> !denied.contains(s)).toList();

        Subscription subscription = new Subscription("s" + next.incrementAndGet(), live, rate);
        // Subscribe to the hub first; the values it returns form the initial snapshot.
        List<ObjectNode> initial = initial(requested, denied,
                live.isEmpty() ? List.of() : hub.subscribe(live, subscription));
        // Registered only after the hub subscription succeeds, so a failing hub call leaves no
        // entry behind.
        subscriptions.put(subscription.id, subscription);
        // Drop updates already covered by the initial snapshot.
        synchronized (subscription) {
            Set<ObjectNode> covered = new HashSet<>(initial);
            subscription.pending.values().removeIf(covered::contains);
            if (subscription.pending.isEmpty()) subscription.resync = false;
        }
        ArrayNode values = WireJson.array();
        initial.forEach(values::add);
        ObjectNode response = WireJson.object();
        response.put("op", "subscribed");
        response.put("id", id);
        response.put("subscription", subscription.id);
        response.set("values", values);
        enqueue(response);
        // Started after the subscribed frame is queued, so the first values frame always follows
        // it.
        subscription.flusher = Thread.ofVirtual()
                .name("scadaops-stream-flush")
                .start(subscription::flushLoop);
        // If the socket closed during subscribe, closed() may have missed this subscription, so it
        // is released here.
        if (closed) release(subscription);
    }

    /**
     * Recheck tag read security if the period has elapsed or a write has just settled; return the denied signals not already denied.
     */
    private Set<UUID> recheckFor(Subscription subscription) {
        // Called from flush on the flusher thread; it returns only the signals that became denied
        // since the last decision, so each is reported unavailable once.
        Instant now = clock.instant();
        if (!recheckDue(subscription.checked, now, TagSecurityChanges.lastSaved())) {
            return Set.of();
        }
        // Updated before the check, so a failed check still waits a full period before retrying.
        subscription.checked = now;
        Set<UUID> denied = tagDenied(subscription.signals);
        if (denied == null) return Set.of();
        // For example, previous denied {A} and current {A, B} give fresh {B}; if A later becomes
        // readable, it drops out of denied and its values flow again.
        java.util.Set<UUID> fresh = new LinkedHashSet<>(denied);
        fresh.removeAll(subscription.denied);
        subscription.denied = java.util.Set.copyOf(denied);
        return fresh;
    }

    /** Whether a subscription is due to recheck read security at {@code now}: settle after a recent save, period otherwise. */
    static boolean recheckDue(java.time.Instant checked, java.time.Instant now, long lastSaved) {
        // For example, with lastSaved at 1000 ms and now at 5000 ms the save is within 10 s, so
        // the recheck comes 1 s after checked rather than 15 s; Long.MIN_VALUE means no save, and
        // a save later than now does not count.
        long at = now.toEpochMilli();
        boolean settling = lastSaved != Long.MIN_VALUE && at >= lastSaved
                && at - lastSaved <= TAG_SETTLE.toMillis();
        return !now.isBefore(checked.plus(settling ? TAG_RECHECK_SOON : TAG_RECHECK));
    }

    /**
     * Returns null after closing the socket when the session is no longer open.
     */
    private Set<UUID> tagDenied(Collection<UUID> signals) {
        if (!web.session().open() || web.closed()) {
            close(CLOSE_POLICY, "Session ended");
            return null;
        }
        // Binds a fresh call with a 10 second deadline that is also cancelled once the socket
        // closes; the call is closed when the check returns.
        try (SessionAuthority.Call call = web.session().bind(UUID.randomUUID(),
                clock.instant().plus(Duration.ofSeconds(10)), () -> closed, origin)) {
            return tagReads.denied(call.invocation(), signals);
        }
    }

    /**
     * Unknown ids answer NOT_FOUND; removal comes first, so a second unsubscribe for the same id
     * fails.
     */
    private void unsubscribe(String id) {
        Subscription subscription = subscriptions.remove(id);
        if (subscription == null) throw new Failure(Failure.Code.NOT_FOUND, "Unknown subscription");
        release(subscription);
    }

    private void alarmSubscribe(JsonNode frame, String id) {
        if (id == null || id.length() > 128) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "alarms.subscribe requires an id");
        }
        if (alarms == null) throw new Failure(Failure.Code.UNAVAILABLE, "Alarm streams are not available");
        AlarmFilter filter = FeatureWire.alarmFilter(frame.path("filter"));
        AlarmSubscription subscription = new AlarmSubscription("a" + next.incrementAndGet(), id);
        // The size check and insert happen under one lock, so concurrent requests cannot exceed
        // MAX_ALARM_SUBSCRIPTIONS.
        synchronized (alarmSubscriptions) {
            if (alarmSubscriptions.size() >= MAX_ALARM_SUBSCRIPTIONS) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Too many alarm subscriptions on this socket");
            }
            alarmSubscriptions.put(subscription.id, subscription);
        }
        // The slot is reserved before the session check and handed back if the session has ended.
        if (!web.session().open() || web.closed()) {
            alarmSubscriptions.remove(subscription.id);
            close(CLOSE_POLICY, "Session ended");
            return;
        }
        try (SessionAuthority.Call call = web.session().bind(UUID.randomUUID(),
                clock.instant().plus(Duration.ofSeconds(10)), () -> closed, origin)) {
            // Authorized before any thread starts or the service is called, so a denied request
            // leaves no worker.
            authority.authorize(call.invocation(), "com.rennerio.scadaops.gateway", AlarmService.READ, null);
            // The worker starts before subscribe, so an initial snapshot delivered during the call
            // is drained immediately instead of filling the queue.
            subscription.worker = Thread.ofVirtual()
                    .name("scadaops-stream-alarms")
                    .start(subscription::run);
            subscription.handle = alarms.subscribe(call.invocation(), filter, subscription);
        } catch (RuntimeException ex) {
            alarmSubscriptions.remove(subscription.id);
            subscription.ended.set(true);
            if (subscription.worker != null) subscription.worker.interrupt();
            throw ex;
        }
        // If the subscription ended during the call, endAlarm ran before handle was set, so the
        // handle is closed here; the same applies when the socket closed meanwhile.
        if (subscription.ended.get() || closed) releaseAlarm(subscription);
    }

    private void alarmUnsubscribe(String id) {
        AlarmSubscription subscription = alarmSubscriptions.remove(id);
        if (subscription == null) throw new Failure(Failure.Code.NOT_FOUND, "Unknown alarm subscription");
        // Marking ended first stops the worker and drops further callbacks before the handle is
        // closed; no alarms.closed frame is sent.
        subscription.ended.set(true);
        releaseAlarm(subscription);
    }

    /**
     * The compare-and-set makes this run once per subscription, whichever of overflow, terminal
     * event, denial or socket close comes first.
     */
    private void endAlarm(AlarmSubscription subscription, String code, boolean notify) {
        if (!subscription.ended.compareAndSet(false, true)) return;
        // Removes only this exact subscription object, so another entry under the same id is left
        // alone.
        alarmSubscriptions.remove(subscription.id, subscription);
        releaseAlarm(subscription);
        if (notify && !closed) {
            ObjectNode frame = WireJson.object();
            frame.put("op", "alarms.closed");
            frame.put("subscription", subscription.id);
            frame.put("code", code);
            enqueue(frame);
        }
    }

    /**
     * Skips interrupting the current thread because the worker calls this on itself when ending.
     */
    private static void releaseAlarm(AlarmSubscription subscription) {
        Thread worker = subscription.worker;
        if (worker != null && worker != Thread.currentThread()) worker.interrupt();
        subscription.events.clear();
        AutoCloseable handle = subscription.handle;
        if (handle != null) {
            try {
                handle.close();
            } catch (Exception ex) {
                LOG.log(System.Logger.Level.DEBUG, "Alarm subscription close failed", ex);
            }
        }
    }

    /**
     * Recheck the alarm read capability immediately before delivering a queued alarm event.
     */
    private boolean alarmReadAllowed() {
        // Permission denial ends only the alarm subscription; any other failure, such as an
        // expired session, closes the whole socket.
        if (!web.session().open() || web.closed()) {
            close(CLOSE_POLICY, "Session ended");
            return false;
        }
        try (SessionAuthority.Call call = web.session().bind(UUID.randomUUID(),
                clock.instant().plus(Duration.ofSeconds(10)), () -> closed, origin)) {
            authority.authorize(call.invocation(), "com.rennerio.scadaops.gateway", AlarmService.READ, null);
            return true;
        } catch (Failure ex) {
            if (ex.code() != Failure.Code.PERMISSION_DENIED) close(CLOSE_POLICY, "Session ended");
            return false;
        }
    }

    /**
     * Interleave unavailable entries for denied signals with the hub's initial values, in request order.
     */
    private List<ObjectNode> initial(List<UUID> requested, Set<UUID> denied, List<ObjectNode> subscribed) {
        if (denied.isEmpty()) {
            return subscribed;
        }
        List<ObjectNode> out = new ArrayList<>();
        Iterator<ObjectNode> values = subscribed.iterator();
        for (UUID signal : requested) {
            out.add(
                    denied.contains(signal)
                            ? WireJson.unavailable(signal, Failure.Code.PERMISSION_DENIED, clock.instant())
                            : values.next());
        }
        return out;
    }

    /**
     * Interrupts the flusher only while it sleeps, so a flush in progress is not cut short by the
     * interrupt.
     */
    private void release(Subscription subscription) {
        subscription.released = true;
        if (subscription.flusher != null && subscription.sleeping) subscription.flusher.interrupt();
        hub.unsubscribe(subscription.signals, subscription);
    }

    /**
     * Checks each signal separately; PERMISSION_DENIED only excludes that signal. Any other
     * failure, including one from binding, closes the socket and returns null, so callers treat
     * null as a closed socket.
     */
    private Set<UUID> authorized(List<UUID> signals) {
        if (!web.session().open() || web.closed()) {
            close(CLOSE_POLICY, "Session ended");
            return null;
        }
        try (SessionAuthority.Call call = web.session().bind(UUID.randomUUID(),
                clock.instant().plus(Duration.ofSeconds(10)), () -> closed, origin)) {
            Invocation invocation = call.invocation();
            Set<UUID> allowed = new HashSet<>();
            for (UUID signal : signals) {
                try {
                    authority.authorize(invocation, "com.rennerio.scadaops.gateway", READ, signal);
                    allowed.add(signal);
                } catch (Failure ex) {
                    if (ex.code() != Failure.Code.PERMISSION_DENIED) {
                        throw ex;
                    }
                }
            }
            return allowed;
        } catch (Failure ex) {
            close(CLOSE_POLICY, "Session ended");
            return null;
        }
    }

    private static final NamespacedId READ = SignalProvider.READ;

    /**
     * The id is omitted when the request had none or it was not text.
     */
    private void error(String id, String code, String message) {
        ObjectNode frame = WireJson.object();
        frame.put("op", "error");
        if (id != null) frame.put("id", id);
        frame.put("code", code);
        frame.put("message", message);
        enqueue(frame);
    }

    /**
     * Refused when closed or when the web session has a display; true means the frame was passed
     * to enqueue. Payload text that does not parse as JSON returns false and sends nothing.
     */
    boolean deliverMessage(String type, String payloadJson) {
        if (closed || web.display != null) return false;
        ObjectNode frame = WireJson.object();
        frame.put("op", "message");
        frame.put("type", type);
        if (payloadJson != null) {
            try {
                frame.set("payload", new ObjectMapper().readTree(payloadJson));
            } catch (Exception ex) {
                return false;
            }
        } else {
            frame.putNull("payload");
        }
        enqueue(frame);
        return true;
    }

    /**
     * Serializes on the caller's thread; a full queue closes the socket with 1013 instead of
     * waiting for a slow client.
     */
    private void enqueue(ObjectNode frame) {
        if (closed) return;
        if (!outbound.offer(WireJson.write(frame))) close(CLOSE_OVERLOAD, "Client too slow");
    }

    /**
     * The only thread that calls transport.send, so frames leave in queue order; the one-second
     * poll lets it notice closure.
     */
    private void send() {
        while (!closed) {
            String text;
            try {
                text = outbound.poll(1, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                return;
            }
            if (text == null) continue;
            try {
                transport.send(text);
            } catch (Exception ex) {
                // Any send failure ends the connection with 1011, the WebSocket internal-error
                // code.
                close(1011, "Send failed");
                return;
            }
        }
    }

    /**
     * Sets closed before releasing anything, so loops exit and enqueue stops accepting frames.
     * Subscriptions are copied before release because release and endAlarm change the maps; alarm
     * subscriptions end without a notice frame, and queued frames are discarded.
     */
    void closed() {
        if (closed) return;
        closed = true;
        sender.interrupt();
        for (Subscription subscription : List.copyOf(subscriptions.values())) release(subscription);
        subscriptions.clear();
        for (AlarmSubscription subscription : List.copyOf(alarmSubscriptions.values())) {
            endAlarm(subscription, Failure.Code.CANCELED.name(), false);
        }
        alarmSubscriptions.clear();
        outbound.clear();
    }

    /**
     * Tears down local state first, then asks the transport to close with the given code.
     */
    void close(int code, String reason) {
        if (closed) return;
        closed();
        try {
            transport.close(code, reason);
        } catch (RuntimeException ex) {
            // Closing the transport is best effort.
        }
    }

    boolean isClosed() {
        return closed;
    }
}
