/*
 * Keeps a live, in-memory copy of every node a query resolves to and turns value changes into
 * queued events for a pipeline. After each query run, State.resolved rebuilds the watched nodes
 * and the signal-to-node routing, keeping earlier values for nodes whose id is unchanged.
 * State.sample applies each reading, and State.offer queues one event per node path in an
 * insertion-ordered inbox. The trigger then takes events with drain and gives a failed batch back
 * with requeue. Every State method that touches shared fields is synchronized, so resolving,
 * sampling and draining can run on different threads against one instance.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.models.NamespaceNode;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Watches every node a query resolves to and keeps its value in memory as
 * samples arrive. The first sample of each signal only stores the baseline;
 * later samples that change the value queue an event for the node, one
 * waiting event per node.
 */
final class NamespaceTrigger {

    record Spec(SmartQuery.Spec query, long pollIntervalMs) implements TriggerSpec.Options {
        static Spec parse(Cfg c) {
            SmartQuery.Spec query = SmartQuery.Spec.parse(c, false);
            // The poll interval defaults to 1000 ms, and Cfg.integer is given 100 and 3,600,000 as
            // its bounds.
            long poll = c.integer("pollIntervalMs", 1_000, 100, 3_600_000);
            return new Spec(query, poll);
        }
    }

    /** One watched node: current value, the signals whose baseline passed. */
    static final class Watched {
        final SmartQuery.Node node;
        Object value;
        final Set<UUID> seen = new HashSet<>();

        Watched(SmartQuery.Node node) {
            this.node = node;
            // An INSTANCE node starts as an empty ordered map so that member samples have
            // somewhere to be written; other kinds stay null until their first whole-value sample.
            this.value = node.node.kind() == NamespaceNode.Kind.INSTANCE ? new LinkedHashMap<>() : null;
        }
    }

    /** A node path and the member a signal feeds (null for the whole value). */
    record Target(String node, String member) {}

    static final class State {
        final Spec spec;
        private final Map<String, Watched> nodes = new LinkedHashMap<>();
        /** Monitored signal id → the projections it feeds. */
        private final Map<UUID, List<Target>> targets = new HashMap<>();
        /**
         * Each signal id maps to exactly one provider id; if several reads name the same signal,
         * the last one read wins.
         */
        private final Map<UUID, UUID> providers = new HashMap<>();
        /**
         * Maps a node path to its latest waiting event. Putting an event for a key already present
         * keeps that key's place, so a coalesced node keeps its original drain position.
         */
        private final LinkedHashMap<String, Object> inbox = new LinkedHashMap<>();
        /**
         * coalesced and dropped count events since the last drain; drain resets them and requeue
         * adds them back.
         */
        private long coalesced;
        private long dropped;
        /**
         * EPOCH makes the first pollDue call return true.
         */
        private Instant polledAt = Instant.EPOCH;
        /**
         * Holds the message of the last failed resolve; a successful resolved call clears it.
         */
        private String problem;

        State(Spec spec) { this.spec = spec; }

        // --- writers ---

        synchronized void resolved(List<SmartQuery.Node> matched, List<SmartQuery.Read> reads) {
            Map<String, Watched> next = new LinkedHashMap<>();
            for (SmartQuery.Node n : matched) {
                // Folders are never watched, so reads that point at them are skipped further down.
                if (n.folder()) {
                    continue;
                }
                Watched old = this.nodes.get(n.path);
                Watched w = new Watched(n);
                // The value and the seen baselines carry over only when the path still names the
                // same node id. A different node at that path starts fresh, so its first sample
                // again counts only as a baseline.
                if (old != null && old.node.node.id().equals(n.node.id())) {
                    w.value = old.value;
                    w.seen.addAll(old.seen);
                }
                next.put(n.path, w);
            }
            // The map is refilled in place rather than replaced, so the nodes field keeps the same
            // map instance.
            this.nodes.clear();
            this.nodes.putAll(next);
            this.targets.clear();
            this.providers.clear();
            for (SmartQuery.Read r : reads) {
                // Reads are kept only for nodes that survived the filter above.
                if (!this.nodes.containsKey(r.node().path)) {
                    continue;
                }
                this.targets.computeIfAbsent(r.id().signalId(), k -> new ArrayList<>())
                        .add(new Target(r.node().path, r.member()));
                this.providers.put(r.id().signalId(), r.id().providerId());
            }
            // Waiting events for paths no longer watched are discarded here, so drain will not
            // find them later.
            this.inbox.keySet().retainAll(this.nodes.keySet());
            this.problem = null;
        }

        synchronized void failed(String message) { this.problem = message; }

        synchronized String problem() { return this.problem; }

        /**
         * Inverts providers into provider id → the signal ids that provider should deliver.
         */
        synchronized Map<UUID, Set<UUID>> wanted() {
            Map<UUID, Set<UUID>> out = new HashMap<>();
            for (Map.Entry<UUID, UUID> e : this.providers.entrySet()) {
                out.computeIfAbsent(e.getValue(), k -> new HashSet<>()).add(e.getKey());
            }
            return out;
        }

        synchronized Set<UUID> signals() { return Set.copyOf(this.targets.keySet()); }

        synchronized int size() { return this.nodes.size(); }

        /** Store a sample; queue the node when this is not its baseline. */
        synchronized void sample(SignalProvider.ReadResult r, Instant now) {
            UUID signal = r.id().signalId();
            List<Target> list = this.targets.get(signal);
            if (list == null) {
                return;
            }
            // The event timestamp is the sample's source time when it has one; otherwise it is the
            // caller's now.
            Object value = SmartQuery.value(r);
            String time = r.sample() != null && r.sample().sourceTime() != null
                    ? r.sample().sourceTime().toString() : now.toString();
            for (Target t : list) {
                Watched w = this.nodes.get(t.node());
                if (w == null) {
                    continue;
                }
                // Set.add returns true only the first time this signal reaches this node. Because
                // seen is kept per node, when one signal feeds two members of the same node, only
                // the first of those targets counts as the baseline.
                boolean baseline = w.seen.add(signal);
                // The old value is read before the write so that the change test compares old
                // against new.
                Object before = t.member() == null ? w.value : member(w.value, t.member());
                if (t.member() == null) {
                    w.value = value;
                } else {
                    SmartQuery.setMember(w.value, t.member(), value);
                }
                // An event is queued only after the baseline, and only when
                // FlowStages.OnChange.same reports that the value differs.
                if (!baseline && !FlowStages.OnChange.same(before, value)) {
                    offer(w, time);
                }
            }
        }

        /**
         * Walks a slash-separated member path through nested maps. For example, "a/b" returns
         * map.get("a").get("b"), and the walk returns null as soon as a level is not a map.
         */
        private static Object member(Object instance, String member) {
            Object current = instance;
            for (String part : member.split("/")) {
                if (!(current instanceof Map<?, ?> map)) {
                    return null;
                }
                current = map.get(part);
            }
            return current;
        }

        /** Latest value per node waits; a node already waiting coalesces. */
        private void offer(Watched w, String time) {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("value", Paths.copy(w.value));
            event.put("path", w.node.path);
            event.put("name", w.node.name);
            event.put("model", w.node.model);
            event.put("timestamp", time);
            String key = w.node.path;
            // A node that is already waiting gets its event replaced by the newer one and is
            // counted as coalesced, not queued again.
            if (this.inbox.containsKey(key)) {
                this.coalesced++;
                this.inbox.put(key, event);
                return;
            }
            // At most 10,000 distinct nodes wait at once. A new node beyond that loses its event
            // and is counted as dropped, while nodes already waiting can still coalesce.
            if (this.inbox.size() >= 10000) {
                this.dropped++;
                return;
            }
            this.inbox.put(key, event);
        }

        record Batch(List<Object> events, List<String> keys, long coalesced, long dropped) {}

        /**
         * Takes up to max events in inbox order and removes each entry it visits. Entries for
         * nodes unwatched since they were queued are removed but do not count toward max, and the
         * counters are returned and then reset.
         */
        synchronized Batch drain(int max) {
            List<Object> events = new ArrayList<>();
            List<String> keys = new ArrayList<>();
            Iterator<Map.Entry<String, Object>> it = this.inbox.entrySet().iterator();
            while (it.hasNext() && events.size() < max) {
                Map.Entry<String, Object> e = it.next();
                Watched w = this.nodes.get(e.getKey()); // unwatched meanwhile → null
                it.remove();
                if (w == null) {
                    continue;
                }
                keys.add(e.getKey());
                // Each event is tagged with its node's query.
                events.add(new GraphRunner.Tagged(e.getValue(), Map.of("query", w.node.query())));
            }
            Batch batch = new Batch(events, keys, this.coalesced, this.dropped);
            this.coalesced = 0;
            this.dropped = 0;
            return batch;
        }

        /** A failed wave's events go back, but only for nodes not updated
         *  since the drain; the older event never overwrites a newer value
         *  that arrived meanwhile. */
        synchronized void requeue(Batch batch) {
            // The batch's keys come first in merged, so requeued nodes drain before anything
            // queued since. A node that got a newer event meanwhile keeps that newer event, in the
            // batch's position. Nodes no longer watched are left out, and the 10,000 cap is not
            // applied here.
            LinkedHashMap<String, Object> merged = new LinkedHashMap<>();
            for (int i = 0; i < batch.keys().size(); i++) {
                String key = batch.keys().get(i);
                if (this.nodes.containsKey(key)) {
                    Object event = ((GraphRunner.Tagged) batch.events().get(i)).event();
                    merged.put(key, this.inbox.containsKey(key) ? this.inbox.get(key) : event);
                }
            }
            // Events queued after the drain for nodes outside the batch follow, in their existing
            // order.
            for (Map.Entry<String, Object> e : this.inbox.entrySet()) {
                merged.putIfAbsent(e.getKey(), e.getValue());
            }
            this.inbox.clear();
            this.inbox.putAll(merged);
            this.coalesced += batch.coalesced();
            this.dropped += batch.dropped();
        }

        synchronized boolean pending() {
            // Nonzero counters alone count as pending, so a drain still runs to report coalesced
            // or dropped events when the inbox is empty.
            return !this.inbox.isEmpty() || this.coalesced > 0 || this.dropped > 0;
        }

        synchronized SmartQuery.Node node(String key) {
            Watched w = this.nodes.get(key);
            return w == null ? null : w.node;
        }

        synchronized boolean pollDue(Instant now) {
            // With polledAt at 10:00:00.000 and a 1000 ms interval, calls before 10:00:01.000
            // return false. The first call at or after that time returns true and moves polledAt
            // to that call's now.
            if (now.isBefore(this.polledAt.plusMillis(this.spec.pollIntervalMs()))) {
                return false;
            }
            this.polledAt = now;
            return true;
        }

        /** Provider → the signals it owes a value to. */
        synchronized Map<UUID, List<UUID>> signalsOf(Set<UUID> providerIds) {
            Map<UUID, List<UUID>> out = new HashMap<>();
            for (Map.Entry<UUID, UUID> e : this.providers.entrySet()) {
                if (providerIds.contains(e.getValue())) {
                    out.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
                }
            }
            return out;
        }
    }

    private NamespaceTrigger() {}
}
