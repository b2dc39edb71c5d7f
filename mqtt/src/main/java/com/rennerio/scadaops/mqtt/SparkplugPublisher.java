/*
 * The Sparkplug B edge node: its own MQTT session (client id "spb-" + publisher id) whose will is
 * the NDEATH carrying the bdSeq of that connect, kept in the queue's counters across restarts.
 * Once connected, and once the primary host's STATE says online where one is named, it sends the
 * NBIRTH (bdSeq, Node Control/Rebirth and the node metrics) and one DBIRTH per device, then lets
 * the outbox drain. With deviceLevel INSTANCE each instance is a device (its path below the
 * source, '/' read as '.') and its members are the metrics; other signals are node metrics named
 * by their path below the source. Data is queued with metric names and the birth it was made
 * under; prepare turns names into the current aliases, marks data of an earlier birth historical
 * and gives each message the next seq (0-255). A changed signal set or NCMD Rebirth brings a
 * rebirth, at most once per rebirthDebounceMs; with acceptCommands, NCMD and DCMD metrics are
 * written to their signals. Everything runs on the publisher's loop.
 */
package com.rennerio.scadaops.mqtt;

import com.rennerio.scadaops.mqtt.SparkplugCodec.DataType;
import com.rennerio.scadaops.mqtt.SparkplugCodec.Metric;
import com.rennerio.scadaops.mqtt.SparkplugCodec.Payload;
import com.rennerio.scadaops.mqtt.SparkplugCodec.Value;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

final class SparkplugPublisher extends PublisherBase {

    static final String NAMESPACE = "spBv1.0";
    static final String REBIRTH = "Node Control/Rebirth";
    private static final String BD_SEQ = "bdSeq";

    private final ConnectionRuntime connection;
    private final MqttTransport.Factory transports;
    private final PublisherSettings.Sparkplug sp;
    private volatile MqttTransport transport;
    private volatile long bdSeq = -1;
    private long seq;
    /** Counts births; queued data carries the birth it was made under as its tag. */
    private long birth;
    private boolean born;
    private boolean hostOnline;
    private long lastBirthAt = Long.MIN_VALUE;
    private Loop.Cancellable rebirthTimer;
    /** The metrics of the current birth by device and name, with their alias (0 without aliases). */
    private final Map<String, Long> births = new HashMap<>();
    private final Map<String, UUID> bornSignals = new HashMap<>();
    private final Map<Long, String> byAlias = new HashMap<>();

    SparkplugPublisher(UUID id, PublisherSettings settings, ConnectionRuntime connection,
                       MqttTransport.Factory transports, SignalSource source, MessageQueue queue, Loop loop) {
        super(id, settings, loop, source, queue);
        this.connection = connection;
        this.transports = transports;
        this.sp = settings.sparkplug();
        outbox = new Outbox(loop, () -> transport, queue, settings.storeAndForward().drainRatePerSec(),
                this::prepare);
    }

    @Override
    void start() {
        if (connection != null) {
            try {
                MqttTransport t = transports.create(connection.options("spb-" + id, true, 0, this::will));
                t.subscribe(topic("NCMD", null), 1);
                t.subscribe(topic("DCMD", "+"), 1);
                if (sp.primaryHostId() != null) t.subscribe(NAMESPACE + "/STATE/" + sp.primaryHostId(), 1);
                transport = t;
                t.start(this);
            } catch (IllegalArgumentException unusable) {
                lastError = unusable.getMessage();
            }
        }
        super.start();
    }

    private String topic(String type, String device) {
        return NAMESPACE + "/" + sp.groupId() + "/" + type + "/" + sp.edgeNodeId() + (device == null ? "" : "/" + device);
    }

    /** The NDEATH will of each connect, with the next bdSeq. */
    private MqttTransport.Message will() {
        long next = (queue.counter(BD_SEQ, -1) + 1) & 0xFF;
        queue.saveCounter(BD_SEQ, next);
        bdSeq = next;
        return death();
    }

    private MqttTransport.Message death() {
        Payload p = new Payload(loop.clock().millis(), List.of(bdSeqMetric()), null);
        return new MqttTransport.Message(topic("NDEATH", null), SparkplugCodec.encode(p), 1, false);
    }

    private Metric bdSeqMetric() {
        return new Metric(BD_SEQ, null, loop.clock().millis(), DataType.INT64.code, false, false, false, null, null,
                new Value(11, bdSeq));
    }

    // ---- the session ----

    @Override
    public void connected(long sessionGeneration) {
        loop.execute(() -> {
            sessionUp = true;
            born = false;
            if (sp.primaryHostId() == null) birth();
        });
    }

    @Override
    public void disconnected(String reason) {
        loop.execute(() -> {
            sessionUp = false;
            born = false;
            hostOnline = false;
            lastError = reason;
            outbox.disconnected();
        });
    }

    @Override
    public void message(MqttTransport.Inbound message) {
        loop.execute(() -> inbound(message));
    }

    private void inbound(MqttTransport.Inbound m) {
        if (m.topic().startsWith(NAMESPACE + "/STATE/")) {
            boolean online;
            try {
                online = Json.parse(Values.utf8(m.payload())) instanceof Map<?, ?> state
                        && Boolean.TRUE.equals(state.get("online"));
            } catch (IllegalArgumentException notState) {
                return;
            }
            hostOnline = online;
            if (online && sessionUp && !born) {
                birth();
            } else if (!online && born) {
                born = false;
                outbox.disconnected();
            }
            return;
        }
        Payload p;
        try {
            p = SparkplugCodec.decode(m.payload());
        } catch (IllegalArgumentException malformed) {
            return;
        }
        String device = m.topic().startsWith(topic("DCMD", "")) ? m.topic().substring(topic("DCMD", "").length()) : null;
        for (Metric metric : p.metrics()) {
            if (device == null && REBIRTH.equals(metric.name())) {
                if (Boolean.TRUE.equals(metric.value().value())) requestRebirth();
            } else if (sp.acceptCommands()) {
                command(device, metric);
            }
        }
    }

    private void command(String device, Metric m) {
        String key = m.alias() != null ? byAlias.get(m.alias()) : key(device, m.name());
        UUID target = key == null ? null : bornSignals.get(key);
        SignalDescriptor d = target == null ? null : signals.get(target);
        if (d == null) return;
        DataType type = m.datatype() != null ? DataType.of(m.datatype()) : SparkplugValues.dataType(d.type());
        TypedValue value;
        try {
            value = SparkplugValues.decode(m, type, d.type());
        } catch (IllegalArgumentException | ClassCastException e) {
            lastError = "Command for " + d.path() + " refused: " + e.getMessage();
            return;
        }
        source.write(List.of(new SignalProvider.WriteRequest(new SignalProvider.SignalId(d.providerId(), target), value)),
                results -> { });
    }

    // ---- births ----

    private void requestRebirth() {
        long now = loop.clock().millis();
        long due = lastBirthAt == Long.MIN_VALUE ? now : lastBirthAt + sp.rebirthDebounceMs();
        if (due <= now) {
            rebirth();
        } else if (rebirthTimer == null) {
            rebirthTimer = loop.schedule(this::rebirth, due - now);
        }
    }

    private void rebirth() {
        rebirthTimer = null;
        if (!closed && sessionUp && (sp.primaryHostId() == null || hostOnline)) birth();
    }

    private void birth() {
        long now = loop.clock().millis();
        lastBirthAt = now;
        born = true;
        birth++;
        seq = 0;
        births.clear();
        bornSignals.clear();
        byAlias.clear();
        List<Metric> node = new ArrayList<>(List.of(bdSeqMetric(), new Metric(REBIRTH, null, now,
                DataType.BOOLEAN.code, false, false, false, null, null, new Value(14, false))));
        Map<String, List<Metric>> devices = new TreeMap<>();
        List<SignalDescriptor> all = new ArrayList<>(signals.values());
        all.sort(Comparator.comparing(SignalDescriptor::path));
        for (SignalDescriptor d : all) {
            String[] place = place(d);
            String key = key(place[0], place[1]);
            long alias = sp.useAliases() ? births.size() + 1 : 0;
            births.put(key, alias);
            bornSignals.put(key, d.signalId());
            if (alias != 0) byAlias.put(alias, key);
            Sample s = latest.get(d.signalId());
            Metric m = SparkplugValues.metric(place[1], alias == 0 ? null : alias, d.type(),
                    s == null ? null : s.value(), s == null ? null : s.quality(), s == null ? null : time(s), true);
            (place[0] == null ? node : devices.computeIfAbsent(place[0], k -> new ArrayList<>())).add(m);
        }
        outbox.direct(new MqttTransport.Message(topic("NBIRTH", null),
                SparkplugCodec.encode(new Payload(now, node, nextSeq())), 0, false));
        devices.forEach((device, metrics) -> outbox.direct(new MqttTransport.Message(topic("DBIRTH", device),
                SparkplugCodec.encode(new Payload(now, metrics, nextSeq())), 0, false)));
        outbox.ready(true);
    }

    /** The device (null for the node) and metric name of a signal. */
    private String[] place(SignalDescriptor d) {
        String relative = Topics.relative(settings.source().path(), d.path());
        String path = relative == null ? Topics.trim(d.path()) : relative;
        String member = d.memberPath() == null ? "" : Topics.trim(d.memberPath());
        if (sp.deviceLevel() == PublisherSettings.DeviceLevel.INSTANCE && d.instanceId() != null) {
            if (member.isEmpty() || !path.endsWith("/" + member)) member = path.substring(path.lastIndexOf('/') + 1);
            if (path.length() > member.length()) {
                return new String[] {path.substring(0, path.length() - member.length() - 1).replace('/', '.'), member};
            }
        }
        return new String[] {null, path};
    }

    private static String key(String device, String name) {
        return (device == null ? "" : device) + "\u0000" + name;
    }

    private long nextSeq() {
        long s = seq;
        seq = (seq + 1) & 0xFF;
        return s;
    }

    /** A queued data message as it goes out now: current aliases, historical when of an earlier birth, next seq. */
    private MqttTransport.Message prepare(MessageQueue.Entry entry, boolean durable) {
        if (!born) return null;
        String topic = entry.message().topic();
        String device = topic.startsWith(topic("DDATA", "")) ? topic.substring(topic("DDATA", "").length()) : null;
        Payload p = SparkplugCodec.decode(entry.message().payload());
        boolean historical = entry.tag() != birth;
        List<Metric> out = new ArrayList<>();
        for (Metric m : p.metrics()) {
            Long alias = births.get(key(device, m.name()));
            if (alias == null) continue;
            out.add(new Metric(alias == 0 ? m.name() : null, alias == 0 ? null : alias, m.timestamp(), null,
                    historical || m.historical(), m.transientValue(), m.isNull(), null, m.properties(), m.value()));
        }
        if (out.isEmpty()) return null;
        return new MqttTransport.Message(topic, SparkplugCodec.encode(new Payload(p.timestamp(), out, nextSeq())), 0,
                false);
    }

    // ---- the source ----

    @Override
    public void snapshot(Map<UUID, SignalDescriptor> descriptors) {
        signals.clear();
        signals.putAll(descriptors);
        latest.keySet().retainAll(descriptors.keySet());
        filters.keySet().retainAll(descriptors.keySet());
        if (born) requestRebirth();
    }

    @Override
    public void changed(List<SignalDescriptor> updated, List<UUID> removed) {
        for (SignalDescriptor d : updated) signals.put(d.signalId(), d);
        for (UUID gone : removed) {
            signals.remove(gone);
            latest.remove(gone);
            filters.remove(gone);
        }
        if (born) requestRebirth();
    }

    @Override
    public void samples(List<Sample> samples) {
        long now = loop.clock().millis();
        List<Sample> out = new ArrayList<>();
        for (Sample s : samples) {
            UUID id = s.signalId();
            if (closed || !signals.containsKey(id)) continue;
            latest.put(id, s);
            RateFilter f = filter(id);
            switch (f.offer(s, now)) {
                case PUBLISH -> out.add(s);
                case DEFER -> loop.schedule(() -> flush(id), Math.max(0, f.dueAt() - now));
                case SKIP -> { }
            }
        }
        data(out);
    }

    private void flush(UUID id) {
        RateFilter f = filters.get(id);
        if (closed || f == null || !signals.containsKey(id)) return;
        Sample s = f.flush(loop.clock().millis());
        if (s != null) data(List.of(s));
    }

    /** Queues NDATA and DDATA messages of the samples, with metric names, under the current birth. */
    private void data(List<Sample> samples) {
        Map<String, List<Metric>> byDevice = new LinkedHashMap<>();
        for (Sample s : samples) {
            SignalDescriptor d = signals.get(s.signalId());
            String[] place = place(d);
            byDevice.computeIfAbsent(place[0] == null ? "" : place[0], k -> new ArrayList<>()).add(
                    SparkplugValues.metric(place[1], null, d.type(), s.value(), s.quality(), time(s), false));
        }
        long now = loop.clock().millis();
        byDevice.forEach((device, metrics) -> outbox.submit(new MqttTransport.Message(
                device.isEmpty() ? topic("NDATA", null) : topic("DDATA", device),
                SparkplugCodec.encode(new Payload(now, metrics, null)), 0, false), birth));
    }

    private java.time.Instant time(Sample s) {
        return s.sourceTime() != null ? s.sourceTime() : s.receiveTime();
    }

    // ---- status and end ----

    @Override
    void metrics(Map<String, Object> target) {
        target.put("bdSeq", bdSeq);
        target.put("seq", seq);
        target.put("births", birth);
    }

    @Override
    String waiting() {
        if (sp.primaryHostId() != null && !hostOnline) return "Waiting for primary host " + sp.primaryHostId();
        return born ? null : "Waiting for the birth";
    }

    @Override
    void stopOnLoop() {
        if (rebirthTimer != null) rebirthTimer.cancel();
        MqttTransport t = transport;
        transport = null;
        if (t != null) t.shutdown(death()).whenComplete((ok, error) -> t.close());
    }
}
