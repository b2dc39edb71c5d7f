/*
 * Holds live counters for one link: classes in this package update the package-private atomic
 * fields directly or through the refused, error and connected hooks, and readers use the public
 * getters or toJson. Each field is updated on its own, so no lock ties the values together.
 */
package com.rennerio.scadaops.kernel.network;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Live operational counters for one peer link: connection health, refusal
 * tallies by reason, the in-flight window, and stream load. Every field is
 * atomic or volatile, so it may be written and read from different threads.
 */
public final class LinkCounters {

    final AtomicLong epoch = new AtomicLong();
    /**
     * -1 means no round trip has been measured yet; roundTripMs turns any negative value into
     * null.
     */
    final AtomicLong lastRttMs = new AtomicLong(-1);
    final AtomicInteger missedPings = new AtomicInteger();
    final AtomicInteger inflight = new AtomicInteger();
    final AtomicInteger streams = new AtomicInteger();
    final AtomicInteger subscribedSignals = new AtomicInteger();
    final AtomicLong reconnects = new AtomicLong();
    final AtomicLong bytesIn = new AtomicLong();
    final AtomicLong bytesOut = new AtomicLong();
    /**
     * One counter per refusal reason, created the first time that reason is refused.
     */
    private final Map<String, AtomicLong> refusals = new ConcurrentHashMap<>();
    private volatile String lastError;
    private volatile Instant lastErrorAt;
    private volatile Instant connectedAt;

    void refused(String reason) {
        // computeIfAbsent on the concurrent map creates at most one counter per reason, even when
        // two threads refuse with a new reason at once, so no increment is lost.
        refusals.computeIfAbsent(reason, r -> new AtomicLong()).incrementAndGet();
    }

    void error(String message, Instant at) {
        // A null message clears the stored text, but the time is still recorded.
        lastError = message == null ? null : Frames.truncate(message);
        lastErrorAt = at;
    }

    void connected(Instant at) {
        connectedAt = at;
    }

    /** Null until the first round trip is measured. */
    public Long roundTripMs() {
        long value = lastRttMs.get();
        return value < 0 ? null : value;
    }

    public long epoch() {
        return epoch.get();
    }

    public String lastError() {
        return lastError;
    }

    public long refusals(String reason) {
        AtomicLong count = refusals.get(reason);
        // A reason that was never refused reads as 0, not null.
        return count == null ? 0 : count.get();
    }

    public int inflight() {
        return inflight.get();
    }

    public int streams() {
        return streams.get();
    }

    public int subscribedSignals() {
        return subscribedSignals.get();
    }

    public int missedPings() {
        return missedPings.get();
    }

    public long reconnects() {
        return reconnects.get();
    }

    /** A JSON snapshot of the counters; refusals are listed in reason order. */
    public ObjectNode toJson() {
        // Each field is read separately, so a snapshot taken during updates can mix values from
        // slightly different moments. A missing round trip, error, error time or connect time is
        // written as JSON null; instants are written as Instant.toString text.
        ObjectNode node = Frames.object();
        node.put("epoch", epoch.get());
        Long rtt = roundTripMs();
        if (rtt == null) node.putNull("roundTripMs"); else node.put("roundTripMs", rtt);
        node.put("missedPings", missedPings.get());
        node.put("inflight", inflight.get());
        ObjectNode reasons = node.putObject("refusals");
        // Copying into a TreeMap sorts reasons in natural string order, for example "busy" before
        // "denied", whatever the hash order; each count is read as it is copied.
        new TreeMap<>(refusals).forEach((reason, count) -> reasons.put(reason, count.get()));
        node.put("streams", streams.get());
        node.put("subscribedSignals", subscribedSignals.get());
        node.put("reconnects", reconnects.get());
        node.put("bytesIn", bytesIn.get());
        node.put("bytesOut", bytesOut.get());
        if (lastError == null) node.putNull("lastError"); else node.put("lastError", lastError);
        if (lastErrorAt == null) node.putNull("lastErrorAt"); else node.put("lastErrorAt", lastErrorAt.toString());
        if (connectedAt == null) node.putNull("connectedAt"); else node.put("connectedAt", connectedAt.toString());
        return node;
    }
}
