package com.rennerio.scadaops.mqtt;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.connectors.BoundedSampleQueue;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * MQTT connector provider: maps plain topics and Sparkplug B nodes onto the
 * neutral connector contract, with shared per-connection subscriptions,
 * caches and browse. Sparkplug B is handled in both directions, including
 * metric commands.
 */
final class MqttConnector implements ConnectorProvider {
    private static final Logger LOG = System.getLogger(MqttConnector.class.getName());

    static final String WRITE_REJECTED = "MQTT topic writes are disabled on this connection (enable topicWrites)";

    static final int MAX_DISCOVERED_NODES = 1000;

    private static final String SPB = "spBv1.0/";
    /** Sparkplug discovery filters: births, data and deaths, never commands. */
    static final List<String> DISCOVERY_FILTERS =
            List.of(SPB + "+/NBIRTH/+", SPB + "+/NDATA/+", SPB + "+/NDEATH/+",
                    SPB + "+/DBIRTH/+/+", SPB + "+/DDATA/+/+", SPB + "+/DDEATH/+/+");
    private static final int MAX_SESSIONS = 1024;

    /** Bound on cached topic payloads. */
    private static final int MAX_CACHED_TOPICS = 10_000;
    /** Coalesced rebirth-request rate, minimum spacing. */
    private static final long REBIRTH_REQUEST_MS = 5_000;

    private static final UUID PLACEHOLDER = new UUID(0, 0);

    interface Runtimes { ConnectionRuntime runtime(ConnectorProvider.Connection connection); }

    private final Runtimes runtimes;
    private final Clock clock;
    private final Map<UUID, Session> sessions = new HashMap<>();
    private final Map<UUID, Hub> hubs = new HashMap<>();
    private boolean closed;

    MqttConnector(Runtimes runtimes, Clock clock) {
        this.runtimes = runtimes;
        this.clock = clock;
    }

    /**
     * Attaches a new runtime to the connection's hub; hubs are keyed by
     * connection id, so their subscriptions carry over.
     */
    synchronized void rebind(ConnectionRuntime runtime) {
        Hub hub = hubs.get(runtime.id());
        if (hub != null) hub.attach(runtime);
    }

    void retire(UUID connectionId) {
        // Collect and remove under the lock, close outside it.
        List<Session> ended = new ArrayList<>();
        Hub hub;
        synchronized (this) {
            hub = hubs.remove(connectionId);
            Iterator<Session> it = sessions.values().iterator();
            while (it.hasNext()) {
                Session s = it.next();
                if (s.connectionId.equals(connectionId)) { ended.add(s); it.remove(); }
            }
        }
        ended.forEach(this::closeSession);
        if (hub != null) hub.detach();
    }

    @Override
    public Capabilities capabilities(Connection connection) {
        settings(connection);
        Set<TypedValue.Kind> types = EnumSet.allOf(TypedValue.Kind.class);
        types.remove(TypedValue.Kind.MISSING);
        return new Capabilities(EnumSet.of(Operation.READ, Operation.SUBSCRIBE, Operation.BROWSE),
                types, 10_000, 1_000, 10_000);
    }

    @Override
    public UUID open(Invocation invocation, Connection connection) {
        invocation.check(clock);
        settings(connection);
        ConnectionRuntime runtime = runtimes.runtime(connection);
        if (runtime == null) throw new Failure(Failure.Code.UNAVAILABLE, "MQTT connection unavailable");
        UUID id = UUID.randomUUID();
        synchronized (this) {
            if (closed) throw new Failure(Failure.Code.UNAVAILABLE, "MQTT provider closed");
            if (sessions.size() >= MAX_SESSIONS) throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "MQTT session quota exhausted");
            Hub hub = hubs.computeIfAbsent(connection.resourceId(), key -> new Hub(key));
            hub.attach(runtime);
            sessions.put(id, new Session(id, connection.resourceId(),
                    ConcurrentHashMap.newKeySet(), new ConcurrentHashMap<>()));
        }
        return id;
    }

    @Override
    public Health health(Invocation invocation, UUID session) {
        invocation.check(clock);
        return hub(session(session)).health();
    }

    @Override
    public BrowsePage browse(Invocation invocation, UUID session, String cursor, int limit) {
        invocation.check(clock);
        ConnectorProvider.bound(limit, MAX_CACHED_TOPICS);
        return hub(session(session)).browseFlat(cursor, limit);
    }

    @Override
    public NodePage browseNodes(Invocation invocation, UUID session, String parentNodeId,
                                String continuation, int limit) {
        invocation.check(clock);
        ConnectorProvider.bound(limit, MAX_CACHED_TOPICS);
        return hub(session(session)).browseNodes(parentNodeId, continuation, limit);
    }

    @Override
    public void releaseContinuation(UUID session, String continuation) {
        // Continuations are stateless tokens; there is nothing to release.
    }

    @Override
    public List<ReadResult> read(Invocation invocation, UUID session, List<Address> addresses) {
        invocation.check(clock);
        ConnectorProvider.bound(addresses.size(), MAX_CACHED_TOPICS);
        Hub hub = hub(session(session));
        List<ReadResult> out = new ArrayList<>();
        for (Address a : addresses) out.add(hub.read(a));
        return out;
    }

    @Override
    public UUID subscribe(Invocation invocation, UUID session,
                          List<Address> addresses, int capacity) {
        invocation.check(clock);
        Session s = session(session);
        Hub hub = hub(s);
        BoundedSampleQueue queue = new BoundedSampleQueue(capacity, hub.epoch);
        Mon mon = hub.monitor(List.copyOf(addresses), new ConnectorProvider.Observer() {
            @Override public void values(List<ReadResult> results) {
                try {
                    results.forEach(queue::offer);
                } catch (Failure ignored) {
                    // The queue rejected the batch; drop it quietly.
                }
            }
            @Override public void health(Health health) { }
        });
        UUID token = UUID.randomUUID();
        s.subs.put(token, new Sub(mon, queue));
        return token;
    }

    @Override
    public Batch poll(Invocation invocation, UUID session, UUID subscription, int limit) {
        invocation.check(clock);
        Sub sub = session(session).subs.get(subscription);
        if (sub == null) throw new Failure(Failure.Code.NOT_FOUND, "Unknown subscription");
        return sub.queue().poll(limit);
    }

    @Override
    public void unsubscribe(UUID session, UUID subscription) {
        Session s;
        synchronized (this) { s = sessions.get(session); }
        if (s == null) return;
        Sub sub = s.subs.remove(subscription);
        if (sub != null) { sub.mon().close(); sub.queue().close(); }
    }

    @Override
    public void close(UUID session) {
        Session s;
        synchronized (this) { s = sessions.remove(session); }
        if (s != null) closeSession(s);
    }

    @Override
    public void close() {
        List<Session> open;
        List<Hub> all;
        synchronized (this) {
            if (closed) return;
            closed = true;
            open = new ArrayList<>(sessions.values());
            all = new ArrayList<>(hubs.values());
            sessions.clear();
            hubs.clear();
        }
        open.forEach(MqttConnector.this::closeSession);
        all.forEach(Hub::detach);
    }

    private void closeSession(Session s) {
        s.monitors.forEach(Mon::close);
        for (Sub sub : s.subs.values()) { sub.mon().close(); sub.queue().close(); }
    }

    @Override
    public List<AddressCheck> validate(Invocation invocation, UUID session, List<String> addresses) {
        invocation.check(clock);
        ConnectorProvider.bound(addresses.size(), MAX_CACHED_TOPICS);
        session(session);
        List<AddressCheck> out = new ArrayList<>();
        for (String input : addresses) {
            try {
                MqttAddress a = MqttAddress.parse(input);
                out.add(new AddressCheck(input, new Address(a.text(), PLACEHOLDER,
                        TypedValue.Kind.STRING), null, null));
            } catch (IllegalArgumentException e) {
                String text = input == null ? "" : input.length() > 4096 ? input.substring(0, 4096) : input;
                out.add(new AddressCheck(text, null, Failure.Code.INVALID_CONFIGURATION, e.getMessage()));
            }
        }
        return List.copyOf(out);
    }

    @Override
    public CompletableFuture<List<WriteResult>> write(Invocation invocation, UUID session,
                                                      List<Write> writes) {
        invocation.check(clock);
        Session s = session(session);
        List<Write> all = List.copyOf(writes);
        ConnectorProvider.bound(all.size(), MAX_DISCOVERED_NODES);
        return hub(s).command(all);
    }

    @Override
    public Monitor monitor(Invocation invocation, UUID session, Duration rate,
                           List<Address> addresses, Observer observer) {
        invocation.check(clock);
        Objects.requireNonNull(observer);
        Session s = session(session);
        Mon mon = hub(s).monitor(List.copyOf(addresses), observer);
        s.monitors.add(mon);
        return mon;
    }

    private static ConnectionSettings settings(Connection connection) {
        if (!connection.typeId().equals(MqttModule.CONNECTION_TYPE)) {
            throw new Failure(Failure.Code.UNSUPPORTED, "Connection type not supported");
        }
        try {
            return ConnectionSettings.parse(connection.bodyJson());
        } catch (IllegalArgumentException e) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
        }
    }

    private synchronized Session session(UUID id) {
        Session s = closed ? null : sessions.get(id);
        if (s == null) throw new Failure(Failure.Code.NOT_FOUND, "Unknown or closed MQTT session");
        return s;
    }

    private synchronized Hub hub(Session s) {
        Hub hub = hubs.get(s.connectionId);
        if (hub == null) throw new Failure(Failure.Code.UNAVAILABLE, "MQTT connection retired");
        return hub;
    }

    private record Session(UUID id, UUID connectionId, Set<Mon> monitors,
                           Map<UUID, Sub> subs) {
    }

    /** A push subscription: its bound monitor plus the bounded queue it feeds. */
    private record Sub(Mon mon, BoundedSampleQueue queue) {
    }

    /** A monitor: its bindings by address and the observer it notifies. */
    final class Mon implements ConnectorProvider.Monitor {
        private final Hub hub;
        private final Observer observer;
        final Map<String, List<Binding>> byAddress = new HashMap<>();
        private boolean closed;

        Mon(Hub hub, Observer observer) { this.hub = hub; this.observer = observer; }

        @Override public void add(List<Address> addresses) { hub.add(this, addresses); }
        @Override public void remove(List<Address> addresses) { hub.remove(this, addresses); }
        @Override public void close() { hub.close(this); }

        synchronized void deliver(List<ReadResult> results) {
            if (closed || results.isEmpty()) return;
            try { observer.values(results); } catch (RuntimeException e) {
                // A broken observer must not affect the others.
                LOG.log(Level.WARNING, "MQTT observer failed", e);
            }
        }

        synchronized void health(Health health) {
            if (closed) return;
            try { observer.health(health); } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "MQTT observer failed", e);
            }
        }

        synchronized void end() { closed = true; }
    }

    static final class Binding {
        final Mon monitor;
        final Address address;
        final MqttAddress parsed;
        volatile Sample last;

        Binding(Mon monitor, Address address, MqttAddress parsed) {
            this.monitor = monitor; this.address = address; this.parsed = parsed;
        }
    }

    /** Per Sparkplug node state. */
    static final class NodeState {
        final Map<Long, String> aliases = new HashMap<>();
        final Map<String, SparkplugCodec.DataType> types = new HashMap<>();
        final Map<String, SparkplugCodec.Metric> values = new HashMap<>();
        final Map<String, SparkplugCodec.Template> templates = new HashMap<>();
        final Set<String> devices = new HashSet<>();
        long seq = -1;
        Long bdSeq;
        long lastRebirthRequest = Long.MIN_VALUE;

        boolean born() { return seq >= 0; }
    }

    /** Per-connection shared broker subscriptions, cache, and node models. */
    final class Hub implements MqttTransport.Listener {
        final UUID connectionId;
        final UUID epoch = UUID.randomUUID();
        private final AtomicLong sequence = new AtomicLong(1);
        private final Map<String, Integer> filters = new HashMap<>();
        private final Map<String, List<Binding>> topics = new HashMap<>();
        private final Map<String, List<Binding>> nodes = new HashMap<>();
        private final Map<String, NodeState> nodeStates = new HashMap<>();
        private UUID namespace = UUID.randomUUID();
        private boolean discovery;

        /** Learned (non-Sparkplug) topics with the last payload seen on each. */
        private final TreeMap<String, MqttTransport.Inbound> learned = new TreeMap<>();

        private ConnectionSettings.TopicDiscovery topicDiscovery =
                ConnectionSettings.TopicDiscovery.DISABLED;
        private final Set<String> topicFilters = new LinkedHashSet<>();

        private final LinkedHashMap<String, MqttTransport.Inbound> cache =
                new LinkedHashMap<>(16, 0.75f, true) {
                    @Override protected boolean removeEldestEntry(
                            Map.Entry<String, MqttTransport.Inbound> e) { return size() > MAX_CACHED_TOPICS; }
                };

        /** Last receive time per topic, reused when a retained replay is absorbed. */
        private final Map<String, Instant> received = bounded();

        /** Last seen payload per retained topic, for replay dedupe by content. */
        private final Map<String, byte[]> retainedSeen = bounded();

        private ConnectionRuntime runtime;

        Hub(UUID connectionId) { this.connectionId = connectionId; }

        synchronized void attach(ConnectionRuntime next) {
            if (runtime == next) return;
            if (runtime != null) runtime.removeListener(this);
            runtime = next;
            next.addListener(this);
            if (next.settings().sparkplugDiscovery()) discover();
            discoverTopics(next.settings().topicDiscovery());
            // Re-join every held filter on the new transport.
            MqttTransport t = next.transport();
            if (t != null) for (String f : filters.keySet()) subscribeFilter(t, f);
        }

        private void discoverTopics(ConnectionSettings.TopicDiscovery next) {
            topicDiscovery = next;
            if (!next.enabled()) return;
            MqttTransport t = runtime == null ? null : runtime.transport();
            for (String f : next.filters()) {
                // Discovery filters share the monitors' refcount.
                if (topicFilters.add(f) && filters.merge(f, 1, Integer::sum) == 1 && t != null) {
                    subscribeFilter(t, f);
                }
            }
        }

        private void learn(MqttTransport.Inbound m) {
            if (m.topic().startsWith(SPB)) return;
            boolean matches = false;
            for (String f : topicFilters) if (Topics.matches(f, m.topic())) matches = true;
            if (!matches) return;
            if (m.payload().length == 0) {
                if (learned.remove(m.topic()) != null) namespace = UUID.randomUUID();
                return;
            }
            if (!learned.containsKey(m.topic())) {
                if (learned.size() >= topicDiscovery.maxTopics()) return;
                namespace = UUID.randomUUID();
            }
            learned.put(m.topic(), m);
        }

        private synchronized void discover() {
            if (discovery) return;
            discovery = true;
            MqttTransport t = runtime == null ? null : runtime.transport();
            for (String f : DISCOVERY_FILTERS) {
                if (filters.merge(f, 1, Integer::sum) == 1 && t != null) subscribeFilter(t, f);
            }
        }

        synchronized void detach() {
            if (runtime != null) {
                runtime.removeListener(this);
                MqttTransport t = runtime.transport();
                if (t != null) for (String f : filters.keySet()) t.unsubscribe(f);
            }
            runtime = null;
        }

        Health health() {
            ConnectionRuntime r = runtime;
            return r == null ? Health.DISCONNECTED : r.health();
        }

        Mon monitor(List<Address> addresses, Observer observer) {
            // A new monitor receives cached values (or a not-connected quality)
            // as its initial event.
            Mon mon = new Mon(this, observer);
            add(mon, addresses);
            return mon;
        }

        void add(Mon mon, List<Address> addresses) {
            List<ReadResult> initial = new ArrayList<>();
            synchronized (this) {
                for (Address a : addresses) {
                    MqttAddress parsed;
                    try {
                        parsed = MqttAddress.parse(a.id());
                    } catch (IllegalArgumentException e) {
                        throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
                    }
                    Binding b = new Binding(mon, a, parsed);
                    mon.byAddress.computeIfAbsent(a.id() + "\0" + a.signalId(),
                            k -> new ArrayList<>()).add(b);
                    if (parsed.sparkplug()) {
                        nodes.computeIfAbsent(parsed.nodeKey(), k -> new ArrayList<>()).add(b);
                    } else {
                        topics.computeIfAbsent(parsed.topic(), k -> new ArrayList<>()).add(b);
                    }
                    for (String f : parsed.filters()) {
                        if (filters.merge(f, 1, Integer::sum) == 1 && runtime != null) {
                            MqttTransport t = runtime.transport();
                            if (t != null) subscribeFilter(t, f);
                        }
                    }
                    ReadResult r = cached(b);
                    if (r != null) {
                        initial.add(r);
                    } else if (runtime == null || !runtime.isConnected()) {
                        initial.add(qualityOnly(b, QualityCode.BAD_NOT_CONNECTED, "Not connected"));
                    }
                }
            }
            mon.deliver(initial);
        }

        synchronized void remove(Mon mon, List<Address> addresses) {
            for (Address a : addresses) {
                List<Binding> list = mon.byAddress.remove(a.id() + "\0" + a.signalId());
                if (list != null) list.forEach(this::unbind);
            }
        }

        synchronized void close(Mon mon) {
            mon.end();
            for (List<Binding> list : mon.byAddress.values()) list.forEach(this::unbind);
            mon.byAddress.clear();
        }

        private void unbind(Binding b) {
            Map<String, List<Binding>> index = b.parsed.sparkplug() ? nodes : topics;
            String key = b.parsed.sparkplug() ? b.parsed.nodeKey() : b.parsed.topic();
            List<Binding> list = index.get(key);
            if (list != null) {
                list.remove(b);
                if (list.isEmpty()) index.remove(key);
            }
            for (String f : b.parsed.filters()) {
                Integer n = filters.get(f);
                if (n == null) continue;
                if (n > 1) filters.put(f, n - 1);
                else {
                    filters.remove(f);
                    MqttTransport t = runtime == null ? null : runtime.transport();
                    if (t != null) t.unsubscribe(f);
                }
            }
        }

        /**
         * Subscribes at QoS 1 and reports a rejected subscription on the
         * runtime as degraded instead of swallowing it.
         */
        private void subscribeFilter(MqttTransport t, String filter) {
            ConnectionRuntime r = runtime;
            t.subscribe(filter, 1).whenComplete((ok, e) -> {
                if (e != null && r != null) r.degraded("Subscription " + filter + " failed: "
                        + HiveMqTransport.describe(e));
            });
        }

        ReadResult read(Address a) {
            MqttAddress parsed;
            try { parsed = MqttAddress.parse(a.id()); }
            catch (IllegalArgumentException e) {
                return new ReadResult(a, null, null, Failure.Code.INVALID_CONFIGURATION);
            }
            synchronized (this) {
                ReadResult r = cached(new Binding(null, a, parsed));
                return r != null ? r : new ReadResult(a, null, null, Failure.Code.UNAVAILABLE);
            }
        }

        private ReadResult cached(Binding b) {
            if (!b.parsed.sparkplug()) {
                MqttTransport.Inbound m = cache.get(b.parsed.topic());
                if (m != null) return fromTopic(b, m, true, received.get(b.parsed.topic()));
                MqttTransport.Inbound seen = learned.get(b.parsed.topic());
                return seen == null ? null : fromTopic(b, seen, true, null);
            }
            NodeState state = nodeStates.get(b.parsed.nodeKey());
            if (state == null) return null;
            String key = MqttConnector.key(b.parsed.device(), b.parsed.metric());
            SparkplugCodec.Metric metric = state.values.get(key);
            return metric == null ? null : fromMetric(b, metric, state.types.get(key), true);
        }

        @Override public void connected(long session) {
            for (Mon m : monitors()) m.health(health());
        }

        @Override public void disconnected(String reason) {
            Map<Mon, List<ReadResult>> out = new LinkedHashMap<>();
            synchronized (this) {
                for (List<Binding> list : topics.values()) for (Binding b : list) {
                    out.computeIfAbsent(b.monitor, k -> new ArrayList<>())
                            .add(qualityOnly(b, QualityCode.BAD_NOT_CONNECTED, "Broker connection lost"));
                }
                for (List<Binding> list : nodes.values()) for (Binding b : list) {
                    out.computeIfAbsent(b.monitor, k -> new ArrayList<>())
                            .add(qualityOnly(b, QualityCode.BAD_NOT_CONNECTED, "Broker connection lost"));
                }
            }
            out.forEach(Mon::deliver);
            for (Mon m : out.keySet()) m.health(Health.DISCONNECTED);
        }

        private synchronized List<Mon> monitors() {
            Set<Mon> mons = new LinkedHashSet<>();
            for (List<Binding> l : topics.values()) for (Binding b : l) mons.add(b.monitor);
            for (List<Binding> l : nodes.values()) for (Binding b : l) mons.add(b.monitor);
            return new ArrayList<>(mons);
        }

        @Override public void message(MqttTransport.Inbound m) {
            Map<Mon, List<ReadResult>> out = new LinkedHashMap<>();
            synchronized (this) {
                if (m.topic().startsWith(SPB)) sparkplug(m, out);
                else if (topicDiscovery.enabled()) learn(m);
                List<Binding> list = topics.get(m.topic());
                if (list != null) {
                    MqttTransport.Inbound before = cache.get(m.topic());
                    boolean replay = replay(m, before, retainedSeen.get(m.topic()));
                    if (m.retained()) retainedSeen.put(m.topic(), m.payload());
                    if (replay) {
                        // Replay of an unchanged retained payload: redeliver the
                        // cached value with its original receive time.
                        Instant at = received.get(m.topic());
                        for (Binding b : list) out.computeIfAbsent(b.monitor,
                                k -> new ArrayList<>()).add(fromTopic(b, before, true, at));
                    } else {
                        if (m.payload().length == 0) {
                            cache.remove(m.topic());
                            received.remove(m.topic());
                        } else {
                            cache.put(m.topic(), m);
                        }
                        for (Binding b : list) {
                            ReadResult r = fromTopic(b, m, m.retained(), null);
                            if (m.payload().length > 0 && r.sample() != null)
                                received.put(m.topic(), r.sample().receiveTime());
                            out.computeIfAbsent(b.monitor, k -> new ArrayList<>()).add(r);
                        }
                    }
                }
            }
            out.forEach(Mon::deliver);
        }

        private ReadResult fromTopic(Binding b, MqttTransport.Inbound m, boolean retained,
                                     Instant receivedAt) {
            TypedValue.Kind kind = b.address.type();
            if (m.payload().length == 0) {
                // An empty payload clears the value: report NULL with a bad
                // quality instead of inventing a value.
                return sample(b, new TypedValue(TypedValue.Kind.NULL, null),
                        QualityCode.BAD_REFERENCE_NOT_FOUND, "Retained value cleared", null, false);
            }
            try {
                Decoded d = decodeTopic(m.payload(), b.parsed.pointer(), kind);
                QualityCode q = d.quality;
                if (q == null) q = retained ? QualityCode.UNCERTAIN_LAST_KNOWN_VALUE : QualityCode.GOOD;
                return sample(b, d.value, q, null, d.time != null ? d.time : receivedAt, retained);
            } catch (IllegalArgumentException e) {
                Sample last = b.last;
                return sample(b, last == null ? new TypedValue(TypedValue.Kind.NULL, null) : last.value(),
                        QualityCode.BAD_TYPE_MISMATCH, ConnectionRuntime.truncate(e.getMessage()),
                        last == null ? null : last.sourceTime() != null ? last.sourceTime() : last.receiveTime(), false);
            }
        }

        // ---- Sparkplug B model and Birth/Death lifecycle ----

        private void sparkplug(MqttTransport.Inbound m, Map<Mon, List<ReadResult>> out) {
            String[] parts = m.topic().split("/", -1);
            // spBv1.0/group/TYPE/node[/device]
            if (parts.length < 4 || parts.length > 5 || parts[1].equals("STATE")) return;
            String type = parts[2];
            String nodeKey = parts[1] + "/" + parts[3];
            String device = parts.length == 5 ? parts[4] : "";
            List<Binding> bindings = nodes.getOrDefault(nodeKey, List.of());
            if (type.equals("NCMD") || type.equals("DCMD")) return;
            if (bindings.isEmpty() && (!discovery
                    || (!nodeStates.containsKey(nodeKey) && nodeStates.size() >= MAX_DISCOVERED_NODES))) return;
            SparkplugCodec.Payload p;
            try {
                p = SparkplugCodec.decode(m.payload());
            } catch (IllegalArgumentException e) {
                LOG.log(Level.DEBUG, "Malformed Sparkplug payload on " + m.topic());
                return;
            }
            NodeState state = nodeStates.computeIfAbsent(nodeKey, k -> new NodeState());
            switch (type) {
                case "NBIRTH" -> {
                    // Fresh birth certificate: new namespace generation and state.
                    namespace = UUID.randomUUID();
                    state.aliases.clear();
                    state.types.clear();
                    state.values.clear();
                    state.templates.clear();
                    state.devices.clear();
                    state.seq = p.seq() == null ? 0 : p.seq();
                    for (SparkplugCodec.Metric metric : p.metrics()) {
                        if ("bdSeq".equals(metric.name()) && metric.value().value() instanceof Long bd) {
                            state.bdSeq = bd;
                        }
                    }
                    learn(state, "", p);
                    deliver(state, "", p, bindings, out);
                }
                case "DBIRTH" -> {
                    namespace = UUID.randomUUID();
                    checkSeq(state, nodeKey, p);
                    state.values.keySet().removeIf(k -> k.startsWith(device + "\0"));
                    state.templates.keySet().removeIf(k -> k.startsWith(device + "\0"));
                    state.devices.add(device);
                    learn(state, device, p);
                    deliver(state, device, p, bindings, out);
                }
                case "NDATA", "DDATA" -> {
                    checkSeq(state, nodeKey, p);
                    deliver(state, device, p, bindings, out);
                }
                case "NDEATH" -> {
                    // Out-of-order delivery guard: a stale DEATH with an old
                    // bdSeq must not mark the node offline. A missing bdSeq is
                    // accepted unconditionally.
                    Long bd = null;
                    for (SparkplugCodec.Metric metric : p.metrics()) {
                        if ("bdSeq".equals(metric.name()) && metric.value().value() instanceof Long v) bd = v;
                    }
                    if (bd != null && state.bdSeq != null && !bd.equals(state.bdSeq)) return;
                    namespace = UUID.randomUUID();
                    state.seq = -1;
                    state.devices.clear();
                    for (Binding b : bindings) {
                        out.computeIfAbsent(b.monitor, k -> new ArrayList<>()).add(
                                qualityOnly(b, QualityCode.BAD_NOT_CONNECTED, "Edge node offline (NDEATH)"));
                    }
                }
                case "DDEATH" -> {
                    namespace = UUID.randomUUID();
                    checkSeq(state, nodeKey, p);
                    state.devices.remove(device);
                    for (Binding b : bindings) {
                        if (device.equals(b.parsed.device())) {
                            out.computeIfAbsent(b.monitor, k -> new ArrayList<>()).add(
                                    qualityOnly(b, QualityCode.BAD_NOT_CONNECTED, "Device offline (DDEATH)"));
                        }
                    }
                }
                default -> { }
            }
        }

        private void learn(NodeState state, String device, SparkplugCodec.Payload p) {
            for (SparkplugCodec.Metric metric : p.metrics()) {
                if (metric.name() == null) continue;
                String key = MqttConnector.key(device, metric.name());
                if (metric.alias() != null) state.aliases.put(metric.alias(), key);
                learnType(state, key, metric);
            }
        }

        private void learnType(NodeState state, String key, SparkplugCodec.Metric metric) {
            SparkplugCodec.DataType type = metric.datatype() != null
                    ? SparkplugCodec.DataType.of(metric.datatype())
                    : SparkplugValues.inferredType(metric);
            state.types.put(key, type);
            if (metric.value().value() instanceof SparkplugCodec.Template t) {
                state.templates.put(key, t);
                // Remember the members' types too (including nested instances)
                // so the whole instance tree is addressable later.
                for (SparkplugCodec.Metric member : t.metrics()) {
                    if (member.name() != null) learnType(state, key + "/" + member.name(), member);
                }
            }
        }

        /** Applies a Birth/Data payload and queues Data-Change events. */
        private void deliver(NodeState state, String device, SparkplugCodec.Payload p,
                             List<Binding> bindings, Map<Mon, List<ReadResult>> out) {
            Map<String, SparkplugCodec.Metric> changed = new HashMap<>();
            for (SparkplugCodec.Metric metric : p.metrics()) {
                String key = metric.name() != null
                        ? MqttConnector.key(device, metric.name())
                        : state.aliases.get(metric.alias());
                if (key == null) continue; // unknown alias: cannot be decoded
                SparkplugCodec.Metric resolved = metric;
                if (metric.timestamp() == null && p.timestamp() != null) {
                    // Metrics without a timestamp inherit the payload timestamp.
                    resolved = new SparkplugCodec.Metric(metric.name(), metric.alias(), p.timestamp(),
                            metric.datatype(), metric.historical(), metric.transientValue(),
                            metric.isNull(), metric.metadata(), metric.properties(), metric.value());
                }
                store(state, key, resolved, changed);
            }
            for (Binding b : bindings) {
                String key = MqttConnector.key(b.parsed.device(), b.parsed.metric());
                SparkplugCodec.Metric metric = changed.get(key);
                // A partial template update changed a member (key = instance +
                // "/" + member), and its event is the full recomposed instance.
                if (metric == null && state.templates.containsKey(key)) {
                    String prefix = key + "/";
                    for (String c : changed.keySet()) if (c.startsWith(prefix)) {
                        metric = state.values.get(key);
                        break;
                    }
                }
                if (metric == null) continue;
                out.computeIfAbsent(b.monitor, k -> new ArrayList<>()).add(
                        fromMetric(b, metric, state.types.get(key), false));
            }
        }

        /** Stores one metric record; templates are recomposed against state. */
        private void store(NodeState state, String key, SparkplugCodec.Metric metric,
                           Map<String, SparkplugCodec.Metric> changed) {
            if (metric.value().value() instanceof SparkplugCodec.Template t) {
                SparkplugCodec.Metric previous = state.values.get(key);
                SparkplugCodec.Template whole = merge(previous, t);
                SparkplugCodec.Metric stored = new SparkplugCodec.Metric(metric.name(),
                        metric.alias(), metric.timestamp(), metric.datatype(), metric.historical(),
                        metric.transientValue(), metric.isNull(), metric.metadata(),
                        metric.properties(),
                        new SparkplugCodec.Value(18, whole));
                state.values.put(key, stored);
                changed.put(key, stored);
                if (!state.templates.containsKey(key)) state.templates.put(key, whole);
                // Every member record is processed for its own push.
                for (SparkplugCodec.Metric member : t.metrics()) {
                    if (member.name() == null) continue;
                    SparkplugCodec.Metric resolved = member;
                    if (member.timestamp() == null && metric.timestamp() != null) {
                        resolved = new SparkplugCodec.Metric(member.name(), member.alias(),
                                metric.timestamp(), member.datatype(), member.historical(),
                                member.transientValue(), member.isNull(), member.metadata(),
                                member.properties(), member.value());
                    }
                    String memberKey = key + "/" + member.name();
                    if (!state.types.containsKey(memberKey)) learnType(state, memberKey, resolved);
                    store(state, memberKey, resolved, changed);
                }
            } else {
                state.values.put(key, metric);
                changed.put(key, metric);
            }
        }

        /**
         * Merges a partial template update into the previously stored
         * instance: the members it carries replace the old ones (keeping a
         * known datatype when the update omits it), and nested instances are
         * merged recursively. Nothing here depends on aliases.
         */
        private static SparkplugCodec.Template merge(SparkplugCodec.Metric previous,
                                                     SparkplugCodec.Template update) {
            if (previous == null || !(previous.value().value() instanceof
                    SparkplugCodec.Template old)) return update;
            Map<String, SparkplugCodec.Metric> members = new LinkedHashMap<>();
            for (SparkplugCodec.Metric m : old.metrics()) if (m.name() != null) members.put(m.name(), m);
            for (SparkplugCodec.Metric m : update.metrics()) {
                if (m.name() == null) continue;
                SparkplugCodec.Metric was = members.get(m.name());
                if (was != null && m.value().value() instanceof SparkplugCodec.Template inner) {
                    members.put(m.name(), new SparkplugCodec.Metric(m.name(), m.alias(),
                            m.timestamp(), m.datatype() != null ? m.datatype() : was.datatype(),
                            m.historical(), m.transientValue(), m.isNull(), m.metadata(),
                            m.properties(), new SparkplugCodec.Value(18, merge(was, inner))));
                } else if (was != null && m.datatype() == null) {
                    members.put(m.name(), new SparkplugCodec.Metric(m.name(), m.alias(),
                            m.timestamp(), was.datatype(), m.historical(), m.transientValue(),
                            m.isNull(), m.metadata(), m.properties(), m.value()));
                } else {
                    members.put(m.name(), m);
                }
            }
            return new SparkplugCodec.Template(update.version() != null ? update.version() : old.version(),
                    new ArrayList<>(members.values()),
                    update.parameters().isEmpty() ? old.parameters() : update.parameters(),
                    update.templateRef() != null ? update.templateRef() : old.templateRef(),
                    update.definition() || old.definition());
        }

        /** Tracks message sequence; a gap triggers a coalesced rebirth request. */
        private void checkSeq(NodeState state, String nodeKey, SparkplugCodec.Payload p) {
            if (p.seq() == null) return;
            boolean gap = state.seq < 0 || p.seq() != ((state.seq + 1) & 0xFF);
            state.seq = p.seq();
            if (!gap) return;
            long now = clock.millis();
            if (state.lastRebirthRequest != Long.MIN_VALUE
                    && now - state.lastRebirthRequest < REBIRTH_REQUEST_MS) return;
            ConnectionRuntime r = runtime;
            MqttTransport t = r == null ? null : r.transport();
            if (t == null || !r.isConnected()) return; // retried on a later gap
            state.lastRebirthRequest = now;
            String[] ids = nodeKey.split("/", 2);
            SparkplugCodec.Payload request = new SparkplugCodec.Payload(now, List.of(
                    new SparkplugCodec.Metric("Node Control/Rebirth", null, now,
                            SparkplugCodec.DataType.BOOLEAN.code, false, false, false, null, null,
                            new SparkplugCodec.Value(14, true))), null);
            LOG.log(Level.INFO, "Sparkplug seq gap from " + nodeKey + "; requesting rebirth");
            t.publish(new MqttTransport.Message(SPB + ids[0] + "/NCMD/" + ids[1],
                    SparkplugCodec.encode(request), 0, false));
        }

        private ReadResult fromMetric(Binding b, SparkplugCodec.Metric metric,
                                      SparkplugCodec.DataType type, boolean cached) {
            SparkplugCodec.DataType t = type != null ? type : SparkplugValues.inferredType(metric);
            try {
                TypedValue v = SparkplugValues.decode(metric, t, b.address.type());
                Instant time = metric.timestamp() == null ? null
                        : Instant.ofEpochMilli(metric.timestamp());
                return sample(b, v, SparkplugValues.quality(metric), null, time, cached);
            } catch (IllegalArgumentException | ClassCastException e) {
                // A malformed member or a wrong-typed record surfaces as a
                // per-declaration quality result, never a reader-killing throw.
                return sample(b, new TypedValue(TypedValue.Kind.NULL, null),
                        QualityCode.BAD_TYPE_MISMATCH,
                        "Sparkplug value does not convert to " + b.address.type(), null, false);
            }
        }

        // ---- Browse ----

        /** Hierarchical browse with "offset:parent" continuation tokens. */
        synchronized NodePage browseNodes(String parent, String continuation, int limit) {
            discover();
            String at = parent;
            int offset = 0;
            if (continuation != null) {
                int colon = continuation.indexOf(':');
                if (colon <= 0 || !continuation.substring(0, colon)
                        .matches("0|[1-9][0-9]{0,8}")) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid continuation");
                }
                offset = Integer.parseInt(continuation.substring(0, colon));
                at = continuation.length() > colon + 1 ? continuation.substring(colon + 1) : null;
            }
            List<Node> all = children(at);
            offset = Math.min(offset, all.size());
            List<Node> page = all.subList(offset, Math.min(all.size(), offset + limit));
            int end = offset + page.size();
            String next = end < all.size() ? end + ":" + (at == null ? "" : at) : null;
            return new NodePage(List.copyOf(page), next);
        }

        /** Flat browse of Sparkplug metrics and learned topics, in sorted order. */
        synchronized BrowsePage browseFlat(String cursor, int limit) {
            discover();
            int offset = 0;
            if (cursor != null) {
                int colon = cursor.indexOf(':');
                // Full-token offset grammar: substring/parseInt would admit
                // malformed or overflowing tokens.
                if (colon <= 0 || !cursor.substring(colon + 1)
                        .matches("0|[1-9][0-9]{0,8}")) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid cursor");
                }
                if (!cursor.substring(0, colon).equals(namespace.toString())) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The namespace changed; browse again");
                }
                offset = Integer.parseInt(cursor.substring(colon + 1));
            }
            List<Address> all = new ArrayList<>();
            for (String nodeKey : new TreeSet<>(nodeStates.keySet())) {
                NodeState state = nodeStates.get(nodeKey);
                for (String key : new TreeSet<>(state.types.keySet())) {
                    SparkplugCodec.DataType type = state.types.get(key);
                    if (type == SparkplugCodec.DataType.TEMPLATE) continue;
                    int nul = key.indexOf('\u0000');
                    String device = key.substring(0, nul);
                    String metric = key.substring(nul + 1);
                    String id = "spb:" + nodeKey + (device.isEmpty() ? "" : "/" + device)
                            + ":" + metric;
                    all.add(new Address(id, PLACEHOLDER, SparkplugValues.kind(type)));
                }
            }
            // Learned topics share the flat address space.
            for (Map.Entry<String, MqttTransport.Inbound> e : learned.entrySet()) {
                all.add(new Address(e.getKey(), PLACEHOLDER, kindOf(payloadOf(e.getValue()))));
            }
            offset = Math.min(offset, all.size());
            List<Address> page = all.subList(offset, Math.min(all.size(), offset + limit));
            int end = offset + page.size();
            String next = end < all.size() ? namespace + ":" + end : null;
            return new BrowsePage(List.copyOf(page), next, namespace);
        }

        private List<Node> children(String parent) {
            List<Node> out = new ArrayList<>();
            if (parent == null) {
                TreeSet<String> groups = new TreeSet<>();
                for (String nodeKey : nodeStates.keySet()) {
                    groups.add(nodeKey.substring(0, nodeKey.indexOf('/')));
                }
                for (String g : groups) {
                    out.add(new Node("spb:" + g, g, NodeKind.FOLDER, null, true, false, "Sparkplug group"));
                }
                // The topic tree presents as one more top-level space beside
                // the Sparkplug groups.
                out.addAll(topicChildren(null));
                return out;
            }
            if (parent.startsWith("t:")) return topicChildren(parent.substring(2));
            if (!parent.startsWith("spb:")) throw unknownNode(parent);
            String rest = parent.substring(4);
            int colon = rest.indexOf(':');
            String[] ids = (colon < 0 ? rest : rest.substring(0, colon)).split("/", -1);
            if (ids.length < 1 || ids.length > 3 || Arrays.stream(ids).anyMatch(String::isEmpty)) {
                throw unknownNode(parent);
            }
            if (ids.length == 1) {
                // A real group always contains at least one known node.
                if (colon >= 0) throw unknownNode(parent);
                boolean any = false;
                for (String nodeKey : new TreeSet<>(nodeStates.keySet())) {
                    if (!nodeKey.startsWith(ids[0] + "/")) continue;
                    any = true;
                    NodeState state = nodeStates.get(nodeKey);
                    out.add(new Node("spb:" + nodeKey,
                            nodeKey.substring(ids[0].length() + 1), NodeKind.OBJECT, null, true, false,
                            state.born() ? "Edge node online" : "Edge node offline (no birth or NDEATH)"));
                }
                if (!any) throw unknownNode(parent);
                return out;
            }
            String nodeKey = ids[0] + "/" + ids[1];
            NodeState state = nodeStates.get(nodeKey);
            if (state == null) throw unknownNode(parent);
            String device = ids.length == 3 ? ids[2] : "";
            String base = "spb:" + nodeKey + (device.isEmpty() ? "" : "/" + device);
            // Only devices and namespaces that exist in the model are browsable.
            if (!device.isEmpty() && !state.devices.contains(device) && !hasMetrics(state, device)) {
                throw unknownNode(parent);
            }
            if (colon < 0) {
                if (device.isEmpty()) {
                    // At the edge node level, list its devices before its metrics.
                    for (String d : new TreeSet<>(state.devices)) {
                        out.add(new Node(base + "/" + d, d, NodeKind.OBJECT, null, true, false,
                                state.born() ? "Device online" : "Device offline (its edge node is offline)"));
                    }
                }
            }
            String prefix = colon < 0 ? "" : rest.substring(colon + 1);
            out.addAll(metricChildren(state, device, prefix, base, parent));
            return out;
        }

        /** Whether any known metric belongs to the device. */
        private static boolean hasMetrics(NodeState state, String device) {
            String head = device + "\u0000";
            for (String key : state.types.keySet()) if (key.startsWith(head)) return true;
            return false;
        }

        private List<Node> metricChildren(NodeState state, String device, String prefix,
                                          String base, String parent) {
            // Lists the next path level under the prefix: folders, metrics and
            // template instances.
            String head = device + "\u0000" + (prefix.isEmpty() ? "" : prefix + "/");
            // segment -> {is a metric itself, has deeper levels}
            TreeMap<String, boolean[]> segments = new TreeMap<>();
            for (String key : state.types.keySet()) {
                if (!key.startsWith(head)) continue;
                String rest = key.substring(head.length());
                int slash = rest.indexOf('/');
                boolean[] flags = segments.computeIfAbsent(
                        slash < 0 ? rest : rest.substring(0, slash), k -> new boolean[2]);
                flags[slash < 0 ? 0 : 1] = true;
            }
            if (segments.isEmpty() && !prefix.isEmpty()
                    && !state.types.containsKey(device + "\u0000" + prefix)) {
                throw unknownNode(parent);
            }
            List<Node> out = new ArrayList<>();
            for (Map.Entry<String, boolean[]> e : segments.entrySet()) {
                String name = e.getKey();
                if (name.isEmpty()) continue;
                String path = prefix.isEmpty() ? name : prefix + "/" + name;
                String nodeId = base + ":" + path;
                boolean[] flags = e.getValue();
                if (!flags[0]) {
                    out.add(new Node(nodeId, name, NodeKind.FOLDER, null, true, false, null));
                    continue;
                }
                String key = device + "\u0000" + path;
                SparkplugCodec.DataType type = state.types.get(key);
                boolean template = type == SparkplugCodec.DataType.TEMPLATE;
                Long alias = aliasOf(state, key);
                String description = "Sparkplug " + type.name()
                        + (alias == null ? "" : ", alias " + alias);
                out.add(new Node(nodeId, name, template ? NodeKind.OBJECT : NodeKind.VARIABLE,
                        new Address(nodeId, PLACEHOLDER, SparkplugValues.kind(type)),
                        template || flags[1], !template, description));
            }
            return out;
        }

        private List<Node> topicChildren(String parent) {
            List<Node> out = new ArrayList<>();
            String topic = parent;
            String pointer = null;
            if (parent != null) {
                int bar = parent.indexOf('|');
                if (bar >= 0) {
                    topic = parent.substring(0, bar);
                    pointer = parent.substring(bar + 1);
                }
            }
            // A learned topic with deeper levels is also a namespace: list its
            // levels.
            if (pointer == null && (topic == null || !learned.containsKey(topic)
                    || hasLevelsUnder(topic))) {
                String prefix = topic == null ? "" : topic + "/";
                TreeMap<String, Boolean> levels = new TreeMap<>();
                for (String t : learned.tailMap(prefix, true).keySet()) {
                    if (!t.startsWith(prefix)) break;
                    String rest = t.substring(prefix.length());
                    int slash = rest.indexOf('/');
                    String level = slash < 0 ? rest : rest.substring(0, slash);
                    levels.merge(level, slash >= 0, Boolean::logicalOr);
                }
                // Unknown namespace when neither a node exists here nor any
                // descendant: the node is unknown, not an empty folder.
                if (levels.isEmpty() && topic != null && !learned.containsKey(topic)) {
                    throw unknownNode("t:" + parent);
                }
                for (Map.Entry<String, Boolean> e : levels.entrySet()) {
                    String full = prefix + e.getKey();
                    MqttTransport.Inbound m = learned.get(full);
                    boolean deeper = e.getValue();
                    if (m == null) {
                        out.add(new Node("t:" + full, e.getKey(), NodeKind.FOLDER, null, true,
                                false, "Topic level"));
                        continue;
                    }
                    Object payload = payloadOf(m);
                    boolean object = payload instanceof Map;
                    String description = (m.retained() ? "Retained topic" : "Topic")
                            + (object ? ", JSON object" : "");
                    out.add(new Node("t:" + full, e.getKey(),
                            deeper || object ? NodeKind.OBJECT : NodeKind.VARIABLE,
                            // Scalars are subscribable as the whole payload; a
                            // topic with members also keeps them subscribable
                            // via JSON Pointers.
                            new Address(full, PLACEHOLDER, kindOf(payload)),
                            deeper || object, writableTopics(), description));
                }
                return out;
            }
            // Expanding a JSON node is available only on actually learned
            // topics.
            MqttTransport.Inbound m = learned.get(topic);
            if (m == null) throw unknownNode("t:" + parent);
            Object document = payloadOf(m);
            Object at = pointer == null ? document
                    : MqttAddress.resolve(document, pointer).orElse(null);
            if (at instanceof Map<?, ?> object) {
                for (Map.Entry<String, Object> e :
                        new TreeMap<>(castMembers(object)).entrySet()) {
                    String p = (pointer == null ? "" : pointer) + "/" + escape(e.getKey());
                    Object v = e.getValue();
                    boolean nested = v instanceof Map;
                    out.add(new Node("t:" + topic + "|" + p, e.getKey(),
                            nested ? NodeKind.OBJECT : NodeKind.VARIABLE,
                            new Address(topic + "|" + p, PLACEHOLDER, kindOf(v)),
                            nested, !nested && writableTopics(), "JSON member"
                            + (nested ? " (object)" : "")));
                }
                return out;
            }
            // A dangling pointer or a scalar is not browsable structure: an
            // unresolved id, not an empty object.
            if (pointer != null) throw unknownNode("t:" + parent);
            return out;
        }

        /** Whether a learned topic has deeper levels (it is also a namespace). */
        private boolean hasLevelsUnder(String topic) {
            String higher = learned.higherKey(topic);
            return higher != null && higher.startsWith(topic + "/");
        }

        /** Whether topic writes are enabled on the current runtime. */
        private boolean writableTopics() {
            return runtime != null && runtime.settings().topicWrites().enabled();
        }

        private static Object payloadOf(MqttTransport.Inbound m) {
            String text = Values.utf8(m.payload());
            try {
                return Json.parse(text);
            } catch (IllegalArgumentException notJson) {
                return text;
            }
        }

        /** The scalar or container kind of a JSON value (folders are not values). */
        static TypedValue.Kind kindOf(Object value) {
            if (value instanceof Boolean) return TypedValue.Kind.BOOLEAN;
            // Integral decimals are INT64, scale-bearing ones FLOAT64.
            if (value instanceof BigDecimal d) {
                return d.stripTrailingZeros().scale() <= 0
                        ? TypedValue.Kind.INT64 : TypedValue.Kind.FLOAT64;
            }
            // Other numeric carriers: Double and Float are floating point.
            if (value instanceof Number n) return n instanceof Double || n instanceof Float
                    ? TypedValue.Kind.FLOAT64 : TypedValue.Kind.INT64;
            // Structure is classified before the string fallback.
            if (value instanceof Map) return TypedValue.Kind.STRUCT;
            if (value instanceof List) return TypedValue.Kind.ARRAY;
            return TypedValue.Kind.STRING;
        }

        /** Copies a decoded JSON object's members with their keys as strings. */
        private static Map<String, Object> castMembers(Map<?, ?> object) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : object.entrySet()) {
                out.put(String.valueOf(e.getKey()), e.getValue());
            }
            return out;
        }

        private static String escape(String member) {
            return member.replace("~", "~0").replace("/", "~1");
        }

        private static Failure unknownNode(String nodeId) {
            return new Failure(Failure.Code.NOT_FOUND, "Unknown browse node " + nodeId);
        }

        // ---- Writes ----

        /**
         * Builds the publish for one topic write. A whole-topic write
         * replaces the payload with the rendered value (wrapped in the
         * timestamped envelope when so configured); a JSON-pointer write
         * overwrites the member in the last received payload, preserving
         * sibling fields.
         */
        private MqttTransport.Message topicMessage(MqttAddress a, TypedValue value,
                                                   ConnectionSettings.TopicWrites tw, long now) {
            String json = Values.json(value);
            String payload;
            if (a.pointer() == null) {
                payload = tw.payload() == ConnectionSettings.TopicWrites.Payload.JSON
                        ? "{\"value\":" + json + ",\"quality\":\"GOOD\",\"timestamp\":\""
                                + Values.iso(Instant.ofEpochMilli(now)) + "\"}"
                        : json;
            } else {
                MqttTransport.Inbound last = cache.get(a.topic());
                if (last == null) last = learned.get(a.topic());
                if (last == null) throw new NoSuchElementException(
                        "No payload received on " + a.topic() + " yet to set " + a.pointer() + " in");
                Object document;
                try {
                    document = Json.parse(Values.utf8(last.payload()));
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("The last payload on " + a.topic() + " is not JSON");
                }
                payload = Json.render(set(document, a.pointer(), Json.parse(json)));
            }
            return new MqttTransport.Message(a.topic(), payload.getBytes(
                    StandardCharsets.UTF_8), tw.qos(), tw.retain());
        }

        private record Command(String topic, List<SparkplugCodec.Metric> metrics,
                               List<Integer> indexes) {
        }

        /**
         * Publishes topic writes and commands for Sparkplug metrics. Each
         * target's state is checked before publishing, and writes never modify
         * local or retained current values: the edge node confirms the value by
         * reporting it.
         */
        CompletableFuture<List<WriteResult>> command(List<Write> writes) {
            WriteResult[] results = new WriteResult[writes.size()];
            Map<String, Command> commands = new LinkedHashMap<>();
            // Topic writes publish as plain data messages, not control commands.
            Map<Integer, MqttTransport.Message> topicWrites = new LinkedHashMap<>();
            long now = clock.millis();
            MqttTransport t;
            synchronized (this) {
                ConnectionRuntime r = runtime;
                t = r == null ? null : r.transport();
                boolean up = t != null && r.isConnected();
                for (int i = 0; i < writes.size(); i++) {
                    Write w = writes.get(i);
                    MqttAddress parsed;
                    try { parsed = MqttAddress.parse(w.address().id()); }
                    catch (IllegalArgumentException e) {
                        results[i] = refused(w, QualityCode.BAD_CONFIGURATION, e.getMessage());
                        continue;
                    }
                    if (!parsed.sparkplug()) {
                        // Topic writes are an explicit operator opt-in: unlike
                        // Sparkplug, the connector does not know which topics
                        // the bus treats as commands.
                        ConnectionSettings.TopicWrites tw = r == null ? null
                                : r.settings().topicWrites();
                        if (tw == null || !tw.enabled()) {
                            results[i] = refused(w, QualityCode.BAD_WRITE_REJECTED, WRITE_REJECTED);
                        } else if (!up) {
                            results[i] = refused(w, QualityCode.BAD_NOT_CONNECTED, "Broker connection down");
                        } else try {
                            topicWrites.put(i, topicMessage(parsed, w.value(), tw, now));
                        } catch (NoSuchElementException e) {
                            results[i] = refused(w, QualityCode.BAD_REFERENCE_NOT_FOUND, e.getMessage());
                        } catch (IllegalArgumentException | ClassCastException e) {
                            // A non-JSON payload or an unconvertible value is a
                            // per-target type mismatch, not a reader fault.
                            results[i] = refused(w, QualityCode.BAD_TYPE_MISMATCH, e.getMessage());
                        }
                        continue;
                    }
                    if (!up) {
                        results[i] = refused(w, QualityCode.BAD_NOT_CONNECTED, "Broker connection down");
                        continue;
                    }
                    NodeState state = nodeStates.get(parsed.nodeKey());
                    if (state == null || !state.born()) {
                        results[i] = refused(w, QualityCode.BAD_NOT_CONNECTED, "Edge node offline (no NBIRTH seen)");
                        continue;
                    }
                    String device = parsed.device() == null ? "" : parsed.device();
                    if (!device.isEmpty() && !state.devices.contains(device)) {
                        results[i] = refused(w, QualityCode.BAD_NOT_CONNECTED, "Device offline (no DBIRTH seen)");
                        continue;
                    }
                    SparkplugCodec.Metric metric;
                    try {
                        metric = commandMetric(state, device, parsed.metric(), w.value(), now);
                    } catch (IllegalArgumentException | ClassCastException e) {
                        // A wrong-typed write is a per-target type mismatch,
                        // not a reader-killing exception.
                        results[i] = refused(w, QualityCode.BAD_TYPE_MISMATCH, e.getMessage());
                        continue;
                    } catch (NoSuchElementException e) {
                        results[i] = refused(w, QualityCode.BAD_REFERENCE_NOT_FOUND, e.getMessage());
                        continue;
                    }
                    String type = device.isEmpty() ? "NCMD" : "DCMD";
                    String topic = SPB + parsed.group() + "/" + type + "/" + parsed.node()
                            + (device.isEmpty() ? "" : "/" + device);
                    Command c = commands.computeIfAbsent(topic,
                            k -> new Command(k, new ArrayList<>(), new ArrayList<>()));
                    c.metrics().add(metric);
                    c.indexes().add(i);
                }
            }
            List<CompletableFuture<Void>> sent = new ArrayList<>();
            for (Map.Entry<Integer, MqttTransport.Message> e : topicWrites.entrySet()) {
                int i = e.getKey();
                Write w = writes.get(i);
                MqttTransport.Message message = e.getValue();
                sent.add(t.publish(message).handle((ok, failure) -> {
                    results[i] = failure == null
                            ? new WriteResult(w.address(), WriteStatus.ACCEPTED, QualityCode.GOOD,
                                    "mqtt:published to " + message.topic()
                                            + " at QoS " + message.qos())
                            : refused(w, QualityCode.BAD_NOT_CONNECTED,
                                    "Publish failed: " + HiveMqTransport.describe(failure));
                    return null;
                }));
            }
            for (Command c : commands.values()) {
                SparkplugCodec.Payload payload = new SparkplugCodec.Payload(now, c.metrics(), null);
                MqttTransport.Message message = new MqttTransport.Message(c.topic(),
                        SparkplugCodec.encode(payload), 0, false);
                String type = c.topic().contains("/NCMD/") ? "NCMD" : "DCMD";
                sent.add(t.publish(message).handle((ok, e) -> {
                    for (int i : c.indexes()) {
                        Write write = writes.get(i);
                        results[i] = e == null
                                ? new WriteResult(write.address(), WriteStatus.ACCEPTED, QualityCode.GOOD,
                                        "sparkplug:" + type + " sent; the edge node reports the value")
                                : refused(write, QualityCode.BAD_NOT_CONNECTED,
                                        "Command publish failed: " + HiveMqTransport.describe(e));
                    }
                    return null;
                }));
            }
            return CompletableFuture.allOf(sent.toArray(CompletableFuture[]::new))
                    .thenApply(v -> List.of(results));
        }

        private static WriteResult refused(Write w, QualityCode code, String reason) {
            return new WriteResult(w.address(), WriteStatus.REJECTED, code,
                    ConnectionRuntime.truncate(reason));
        }

        /**
         * Builds a metric command from the birth-known metric or template
         * state. A template member write carries only the changed member,
         * wrapped in its enclosing instance records.
         */
        private SparkplugCodec.Metric commandMetric(NodeState state, String device,
                                                    String metricName, TypedValue value, long now) {
            String key = MqttConnector.key(device, metricName);
            SparkplugCodec.DataType type = state.types.get(key);
            if (type == null) throw new NoSuchElementException("Metric " + metricName + " is not in the birth");
            String instanceKey = instanceOf(state, key);
            if (instanceKey == null) {
                if (type == SparkplugCodec.DataType.TEMPLATE) {
                    throw new IllegalArgumentException("Write a member of template instance "
                            + metricName + ", not the whole instance");
                }
                return metric(state, key, metricName, type, value, now);
            }
            String instanceName = instanceKey.substring(instanceKey.indexOf('\u0000') + 1);
            SparkplugCodec.Template instance = state.templates.get(instanceKey);
            // Rebuild the single changed member path inside its enclosing instance.
            String rest = key.substring(instanceKey.length() + 1);
            SparkplugCodec.Metric member = nestedMember(state, instanceKey, rest, value, now);
            // Commands carry only the changed member inside its instance record.
            SparkplugCodec.Template carrier = new SparkplugCodec.Template(instance.version(),
                    List.of(member), List.of(), instance.templateRef(), false);
            Long alias = aliasOf(state, instanceKey);
            return new SparkplugCodec.Metric(alias == null ? instanceName : null, alias, now,
                    SparkplugCodec.DataType.TEMPLATE.code, false, false, false, null, null,
                    new SparkplugCodec.Value(18, carrier));
        }

        private SparkplugCodec.Metric nestedMember(NodeState state, String instanceKey,
                                                   String path, TypedValue value, long now) {
            // Templates can be nested: wrap each enclosing instance even when
            // this command targets a deeper changed member.
            String inner = null;
            for (String candidate : state.templates.keySet()) if (candidate.startsWith(instanceKey + "/")
                    && path.startsWith(candidate.substring(instanceKey.length() + 1) + "/")
                    && (inner == null || candidate.length() > inner.length())) inner = candidate;
            if (inner == null) {
                String key = instanceKey + "/" + path;
                SparkplugCodec.DataType type = state.types.get(key);
                if (type == null) throw new NoSuchElementException("Member " + path + " is not in the birth");
                if (type == SparkplugCodec.DataType.TEMPLATE) {
                    throw new IllegalArgumentException("Write a member of template "
                            + path + ", not the whole");
                }
                return metric(state, key, path, type, value, now);
            }
            String innerName = inner.substring(instanceKey.length() + 1);
            SparkplugCodec.Template innerTemplate = state.templates.get(inner);
            SparkplugCodec.Metric member = nestedMember(state, inner, path.substring(innerName.length() + 1), value, now);
            return new SparkplugCodec.Metric(innerName, null, now,
                    SparkplugCodec.DataType.TEMPLATE.code, false, false, false, null, null,
                    new SparkplugCodec.Value(18,
                            new SparkplugCodec.Template(innerTemplate.version(), List.of(member),
                                    List.of(), innerTemplate.templateRef(), false)));
        }

        private static String instanceOf(NodeState state, String key) {
            String found = null;
            for (String candidate : state.templates.keySet()) if (key.startsWith(candidate + "/")
                    && (found == null || candidate.length() < found.length())) found = candidate;
            return found;
        }

        private static Long aliasOf(NodeState state, String key) {
            for (Map.Entry<Long, String> e : state.aliases.entrySet()) {
                if (e.getValue().equals(key)) return e.getKey();
            }
            return null;
        }

        private SparkplugCodec.Metric metric(NodeState state, String key, String name,
                                             SparkplugCodec.DataType type, TypedValue value, long now) {
            Long alias = aliasOf(state, key);
            boolean isNull = value == null || value.type() == TypedValue.Kind.NULL
                    || value.type() == TypedValue.Kind.MISSING;
            SparkplugCodec.Value v = isNull ? SparkplugCodec.Value.NONE
                    : SparkplugValues.value(value, type);
            return new SparkplugCodec.Metric(alias == null ? name : null, alias, now, type.code,
                    false, false, isNull, null, null, v);
        }

        private ReadResult sample(Binding b, TypedValue value, QualityCode code,
                                  String diagnostic, Instant sourceTime, boolean cached) {
            ConnectionRuntime r = runtime;
            String revision = r == null ? "0".repeat(64) : r.revision().hex();
            Sample s = new Sample(b.address.signalId(), value,
                    Quality.of(code, diagnostic, null), sourceTime, clock.instant(),
                    new Sample.Origin(connectionId, epoch, BigInteger.valueOf(sequence.getAndIncrement())),
                    revision);
            if (b.monitor != null) b.last = s;
            Freshness freshness = code.severity() == Quality.Severity.BAD ? Freshness.STALE
                    : cached ? Freshness.CACHED : Freshness.FRESH;
            return new ReadResult(b.address, s, freshness, null);
        }

        /** A quality event without a value update: repeat the last value. */
        private ReadResult qualityOnly(Binding b, QualityCode code, String diagnostic) {
            Sample last = b.last;
            TypedValue value = last == null ? new TypedValue(TypedValue.Kind.NULL, null) : last.value();
            Instant at = last == null ? null
                    : last.sourceTime() != null ? last.sourceTime() : last.receiveTime();
            return sample(b, value, code, diagnostic, at, false);
        }
    }

    /**
     * Whether a retained delivery is a replay to absorb: the topic has a
     * cached value and the payload is byte-identical to the cached one or to
     * the last retained payload seen.
     */
    static boolean replay(MqttTransport.Inbound m, MqttTransport.Inbound before, byte[] retainedSeen) {
        if (!m.retained() || m.payload().length == 0 || before == null
                || before.payload().length == 0) return false;
        return Arrays.equals(m.payload(), before.payload())
                || retainedSeen != null && Arrays.equals(m.payload(), retainedSeen);
    }

    private static <V> Map<String, V> bounded() {
        return new LinkedHashMap<>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(
                    Map.Entry<String, V> e) { return size() > MAX_CACHED_TOPICS; }
        };
    }

    private static String key(String device, String metric) {
        return (device == null ? "" : device) + "\u0000" + metric;
    }

    /**
     * Applies a write to a cached JSON document at the given pointer and
     * returns the new document (copies; originals untouched). Intermediate
     * containers must exist; an index one past the end appends.
     */
    static Object set(Object document, String pointer, Object value) {
        if (pointer.isEmpty()) return value;
        return set(document, pointer.substring(1).split("/", -1), 0, value);
    }

    private static Object set(Object node, String[] tokens, int i, Object value) {
        // JSON-Pointer unescaping: "~1" before "~0".
        String token = tokens[i].replace("~1", "/").replace("~0", "~");
        boolean last = i == tokens.length - 1;
        if (node instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((k, v) -> copy.put(String.valueOf(k), v));
            if (last) { copy.put(token, value); return copy; }
            if (!copy.containsKey(token)) {
                throw new NoSuchElementException("JSON pointer member " + token + " is not in the payload");
            }
            copy.put(token, set(copy.get(token), tokens, i + 1, value));
            return copy;
        }
        if (node instanceof List<?> list) {
            // Strict array-index grammar (no sign, no padding).
            if (!token.matches("0|[1-9][0-9]{0,8}")) {
                throw new NoSuchElementException("JSON pointer index " + token + " is not a number");
            }
            int index = Integer.parseInt(token);
            List<Object> copy = new ArrayList<>(list);
            if (index > copy.size() || (index == copy.size() && !last)) {
                throw new NoSuchElementException("JSON pointer index " + token + " is past the array");
            }
            if (last) {
                if (index == copy.size()) copy.add(value); else copy.set(index, value);
                return copy;
            }
            copy.set(index, set(copy.get(index), tokens, i + 1, value));
            return copy;
        }
        throw new NoSuchElementException("JSON pointer crosses a scalar at " + tokens[i]);
    }

    record Decoded(TypedValue value, QualityCode quality, Instant time) { }

    /**
     * Decodes a topic message into a typed value plus optional quality/time
     * from the {value, quality, timestamp} envelope.
     */
    static Decoded decodeTopic(byte[] payload, String pointer, TypedValue.Kind kind) {
        String text;
        try {
            text = Values.utf8(payload);
        } catch (IllegalArgumentException e) {
            // Only a Bytes address can transport arbitrary binary messages.
            if (kind == TypedValue.Kind.BYTES && pointer == null) {
                return new Decoded(new TypedValue(kind, Base64.getEncoder().encodeToString(payload)),
                        null, null);
            }
            throw e;
        }
        Object json;
        try { json = Json.parse(text); }
        catch (IllegalArgumentException e) {
            if (pointer != null) throw new IllegalArgumentException("Payload is not JSON");
            return new Decoded(Values.fromText(text, kind), null, null);
        }
        if (pointer != null) {
            Object node = MqttAddress.resolve(json, pointer).orElseThrow(() ->
                    new IllegalArgumentException("JSON pointer " + pointer + " not found"));
            QualityCode q = null;
            Instant time = null;
            if (json instanceof Map<?, ?> root) {
                time = time(root.get("timestamp"));
                if (pointer.startsWith("/values/") && root.get("qualities") instanceof Map<?, ?> qs) {
                    String member = pointer.substring(8).replace("~1", "/").replace("~0", "~");
                    q = qs.containsKey(member) ? quality(qs.get(member)) : QualityCode.GOOD;
                }
            }
            return new Decoded(value(node, kind), q, time);
        }
        if (json instanceof Map<?, ?> map && map.containsKey("value")) {
            QualityCode q = map.containsKey("quality") ? quality(map.get("quality")) : null;
            return new Decoded(value(map.get("value"), kind), q, time(map.get("timestamp")));
        }
        if (!(json instanceof Map) && !(json instanceof List)) {
            return new Decoded(value(json, kind), null, null);
        }
        // A container without a "value" member is readable only by a String
        // address, as the payload text.
        if (kind == TypedValue.Kind.STRING) {
            return new Decoded(new TypedValue(kind, text), null, null);
        }
        throw new IllegalArgumentException("JSON payload has no \"value\"");
    }

    private static TypedValue value(Object node, TypedValue.Kind kind) {
        if (node == MqttAddress.NULL || node == null) {
            return new TypedValue(TypedValue.Kind.NULL, null);
        }
        if ((node instanceof Map || node instanceof List) && kind == TypedValue.Kind.STRING) {
            return new TypedValue(kind, Json.render(node));
        }
        return Values.fromJson(node, kind);
    }

    static QualityCode quality(Object q) {
        if (q instanceof Map<?, ?> m) q = m.get("code");
        if (q instanceof String s) {
            try { return QualityCode.valueOf(s); } catch (IllegalArgumentException e) {
                return QualityCode.UNCERTAIN;
            }
        }
        return QualityCode.UNCERTAIN;
    }

    static Instant time(Object t) {
        try {
            if (t instanceof String s) return Instant.parse(s);
            // Exact integral epoch milliseconds only: `longValue` would
            // truncate a fraction.
            if (!(t instanceof BigDecimal d)) return null;
            return Instant.ofEpochMilli(d.longValueExact());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
