/*
 * The UNS publisher: every selected signal's samples go out on the connection's shared session
 * under topicPrefix + topicTemplate, with {path} the signal path (SIGNAL granularity) or its
 * instance path (INSTANCE granularity). A signal payload is {"value","quality","timestamp"} or the
 * bare JSON value; an instance payload is {"values":{member:value},"qualities":{member:quality}
 * for the members that are not GOOD,"timestamp"}, the shape the connector reads back. The rate
 * filter decides per signal; held values go out when due. Everything runs on the publisher's loop.
 */
package com.rennerio.scadaops.mqtt;

import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

final class UnsPublisher extends PublisherBase {

    /**
     * May be null; then the publisher has no session and its outbox gets no transport.
     */
    private final ConnectionRuntime connection;

    UnsPublisher(UUID id, PublisherSettings settings, ConnectionRuntime connection, SignalSource source,
                 MessageQueue queue, Loop loop) {
        super(id, settings, loop, source, queue);
        this.connection = connection;
        // The transport is fetched from the connection at each call rather than held. Queued
        // messages go out as they were queued, with the durable flag unused.
        outbox = new Outbox(loop, () -> connection == null ? null : connection.transport(), queue,
                settings.storeAndForward().drainRatePerSec(), (entry, durable) -> entry.message());
    }

    @Override
    void start() {
        // Registering brings the connection's link events here; stopOnLoop removes the listener
        // again.
        if (connection != null) connection.addListener(this);
        super.start();
    }

    @Override
    void reconcileRuntime() {
        boolean up = connection != null && connection.isConnected();
        // Only a change of state reaches the outbox, so two connected events in a row call
        // ready(true) once.
        if (up != sessionUp) {
            sessionUp = up;
            if (up) outbox.ready(true);
            else outbox.disconnected();
        }
    }

    @Override
    void stopOnLoop() {
        if (connection != null) connection.removeListener(this);
    }

    // ---- the connection's link events, taken onto the loop ----

    @Override
    public void connected(long sessionGeneration) {
        // Link events may arrive on another thread; handling them on the loop keeps all publisher
        // state on one thread.
        loop.execute(this::reconcileRuntime);
    }

    @Override
    public void disconnected(String reason) {
        loop.execute(() -> {
            // The reason is kept as lastError even when the session was already marked down.
            lastError = reason;
            reconcileRuntime();
        });
    }

    @Override
    public void message(MqttTransport.Inbound message) {
        // The UNS publisher subscribes to nothing.
    }

    // ---- the source ----

    @Override
    public void snapshot(Map<UUID, SignalDescriptor> descriptors) {
        signals.clear();
        signals.putAll(descriptors);
        // Samples and rate filters of signals no longer present are dropped, so instance payloads
        // stop showing those members.
        latest.keySet().retainAll(descriptors.keySet());
        filters.keySet().retainAll(descriptors.keySet());
    }

    @Override
    public void changed(List<SignalDescriptor> updated, List<UUID> removed) {
        for (SignalDescriptor d : updated) signals.put(d.signalId(), d);
        for (UUID gone : removed) {
            signals.remove(gone);
            latest.remove(gone);
            filters.remove(gone);
        }
    }

    @Override
    public void samples(List<Sample> samples) {
        long now = loop.clock().millis();
        for (Sample s : samples) {
            UUID id = s.signalId();
            // Samples of unknown signals, or any sample after close, are not even stored as
            // latest.
            if (closed || !signals.containsKey(id)) continue;
            // Stored before the filter decides, so even a skipped sample shows up in the next
            // instance payload of its instance.
            latest.put(id, s);
            RateFilter f = filter(id);
            switch (f.offer(s, now)) {
                case PUBLISH -> publish(s);
                // A held sample is flushed at the filter's due time; a due time already past runs
                // at once.
                case DEFER -> loop.schedule(() -> flush(id), Math.max(0, f.dueAt() - now));
                case SKIP -> { }
            }
        }
    }

    private void flush(UUID id) {
        RateFilter f = filters.get(id);
        // The signal may have been removed, or the publisher closed, between scheduling and
        // running.
        if (closed || f == null || !signals.containsKey(id)) return;
        Sample s = f.flush(loop.clock().millis());
        if (s != null) publish(s);
    }

    private void publish(Sample sample) {
        SignalDescriptor d = signals.get(sample.signalId());
        PublisherSettings.Uns uns = settings.uns();
        String path = Topics.trim(d.path());
        String body;
        // With INSTANCE granularity the body is built from the latest samples of every member of
        // the instance, not just this sample, and the payload setting is not consulted.
        if (uns.granularity() == PublisherSettings.Granularity.INSTANCE) {
            path = instancePath(d);
            body = instancePayload(path);
        } else if (uns.payload() == PublisherSettings.Payload.VALUE) {
            body = Values.json(sample.value());
        } else {
            body = "{\"value\":" + Values.json(sample.value()) + ",\"quality\":"
                    + Json.quote(quality(sample)) + ",\"timestamp\":" + Json.quote(Values.iso(time(sample)))
                    + (uns.includeMetadata() ? metadata(d) : "") + "}";
        }
        // Tag 0, since this publisher has no births; qos and retain come from the UNS settings.
        outbox.submit(new MqttTransport.Message(Topics.resolve(uns.topicPrefix(), uns.topicTemplate(), path),
                body.getBytes(StandardCharsets.UTF_8), uns.qos(), uns.retain()), 0);
    }

    private String instancePayload(String instance) {
        Map<String, Object> values = new TreeMap<>();
        Map<String, Object> qualities = new TreeMap<>();
        Instant newest = null;
        // Every latest sample is scanned on each publish and matched by its instance path.
        for (Sample s : latest.values()) {
            SignalDescriptor d = signals.get(s.signalId());
            if (d == null || !instancePath(d).equals(instance)) continue;
            String member = member(d);
            // Rendering and parsing back nests the value as JSON rather than as a quoted string.
            values.put(member, Json.parse(Values.json(s.value())));
            // A member appears in qualities only when not GOOD, so with all members good the
            // object is empty.
            if (s.quality().normalized() != QualityCode.GOOD) qualities.put(member, quality(s));
            Instant t = time(s);
            if (newest == null || t.isAfter(newest)) newest = t;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("values", values);
        out.put("qualities", qualities);
        // The newest member time is used, or the clock's current instant when no member sample
        // matched.
        out.put("timestamp", Values.iso(newest == null ? loop.clock().instant() : newest));
        return Json.render(out);
    }

    /** The instance a signal belongs to: the path less its member path, or less its last level. */
    private static String instancePath(SignalDescriptor d) {
        String path = Topics.trim(d.path());
        String member = member(d);
        // For path "plant/line1/motor/speed" with member "speed" this gives "plant/line1/motor"; a
        // single-level path stays as it is.
        return path.length() > member.length() ? path.substring(0, path.length() - member.length() - 1) : path;
    }

    private static String member(SignalDescriptor d) {
        String path = Topics.trim(d.path());
        String member = d.memberPath() == null ? "" : Topics.trim(d.memberPath());
        // The member path counts only when it is the path's tail: "a/b/c" with memberPath "b/c"
        // gives "b/c", with "x/y" it gives "c".
        if (!member.isEmpty() && path.endsWith("/" + member)) return member;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String metadata(SignalDescriptor d) {
        return ",\"type\":" + Json.quote(d.type().name())
                + (d.unit() == null ? "" : ",\"unit\":" + Json.quote(d.unit()))
                + (d.description() == null ? "" : ",\"description\":" + Json.quote(d.description()));
    }

    private static String quality(Sample s) {
        return s.quality().normalized().name();
    }

    private Instant time(Sample s) {
        // Source time first, then receive time, then the loop clock, so the timestamp is never
        // null.
        return s.sourceTime() != null ? s.sourceTime()
                : s.receiveTime() != null ? s.receiveTime() : loop.clock().instant();
    }
}
