/*
 * Static helpers shared by the namespace (query) and flow triggers. resolve turns a trigger's
 * Smart Query into non-folder nodes plus their initial reads and hands both to the trigger state.
 * passing re-applies a value-dependent query to each incoming batch using the delivered values.
 * poll reads failed signals on demand, grouped by provider. sources, values, references and
 * current build the signal maps and event maps the flow trigger and the current-snapshot query
 * use.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.models.NamespaceNode;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Helpers for the query and flow triggers: resolving a Smart Query to the concrete signals a
 * trigger subscribes to, filtering and polling those signals, and reading sources and references.
 */
final class QueryTriggers {
    /**
     * Never instantiated; every member is static.
     */
    private QueryTriggers() {
    }

    /**
     * Resolves the query to its current non-folder nodes and hands them, with their reads, to the
     * state. A value-dependent query is matched first and its nodes' metadata loaded.
     */
    static void resolve(Services services, NamespaceTrigger.State state) {
        SmartQuery.Spec query = state.spec.query();
        // One deadline, taken from the query's timeoutMs, covers the match, the metadata load and
        // the reads, so the whole resolution shares a single time budget.
        SmartQuery.Deadline deadline = SmartQuery.Deadline.of(query.timeoutMs());
        List<SmartQuery.Node> nodes;
        if (query.usesValue()) {
            nodes = SmartQuery.match(services, query, false, deadline).nodes();
            SmartQuery.metadata(services, nodes, deadline);
        } else {
            nodes = SmartQuery.run(services, query, false, false).nodes();
        }
        // Only non-folder nodes are passed on and read.
        List<SmartQuery.Node> valued = new ArrayList<>();
        for (SmartQuery.Node n : nodes) {
            if (!n.folder()) {
                valued.add(n);
            }
        }
        state.resolved(valued, SmartQuery.reads(services, valued, deadline));
    }

    /**
     * The batch's events whose delivered value satisfies a value-dependent query; any other query
     * passes the batch's events through unchanged.
     */
    static List<Object> passing(NamespaceTrigger.State state, NamespaceTrigger.State.Batch batch) {
        SmartQuery.Spec query = state.spec.query();
        // When the query does not depend on values, or the batch is empty, the batch's own event
        // list is returned as is.
        if (!query.usesValue() || batch.events().isEmpty()) {
            return batch.events();
        }
        // Keys with no known node are dropped.
        List<SmartQuery.Node> nodes = new ArrayList<>();
        Map<SmartQuery.Node, Object> events = new LinkedHashMap<>();
        // keys and events are parallel lists indexed together, so events must be at least as long
        // as keys.
        for (int i = 0; i < batch.keys().size(); i++) {
            SmartQuery.Node known = state.node(batch.keys().get(i));
            if (known != null) {
                GraphRunner.Tagged tagged = (GraphRunner.Tagged) batch.events().get(i);
                // A fresh node per event, carrying the known node's metadata and the delivered value.
                SmartQuery.Node node = new SmartQuery.Node(known.node, known.path);
                node.metadata = known.metadata;
                node.value = ((Map<?, ?>) tagged.event()).get("value");
                // Marks the value as already present, so the filters use the delivered value.
                node.read = true;
                nodes.add(node);
                events.put(node, tagged);
            }
        }
        SmartQuery.Deadline deadline = SmartQuery.Deadline.of(query.timeoutMs());
        // condition and where are applied in turn, so an event survives only if its node passes
        // both.
        nodes = SmartQuery.filter(query, query.condition(), nodes, deadline);
        nodes = SmartQuery.filter(query, query.where(), nodes, deadline);
        List<Object> out = new ArrayList<>();
        // Output order follows the order the filters return the nodes in; each node maps back to
        // the tagged event it was built from.
        for (SmartQuery.Node n : nodes) {
            out.add(events.get(n));
        }
        return out;
    }

    /**
     * Reads the given signals on demand, per provider in chunks of 256, and feeds each result to
     * the state's sampler. Providers that are not defined are skipped.
     */
    static void poll(Services services, NamespaceTrigger.State state, Set<UUID> failed, Instant now) {
        // Nothing to do when no signal failed or none of the failed ids maps to a provider.
        if (failed.isEmpty()) {
            return;
        }
        Map<UUID, List<UUID>> byProvider = state.signalsOf(failed);
        if (byProvider.isEmpty()) {
            return;
        }
        var signals = Tags.signals(services);
        for (var e : byProvider.entrySet()) {
            SignalProvider.Provider definition = services.providers().get(e.getKey());
            // A provider that is not defined is skipped silently, and its signals get no sample
            // this pass.
            if (definition == null) {
                continue;
            }
            // One session per provider. The finally block closes it even when a read throws.
            UUID session = signals.open(services.invocation(), definition);
            try {
                List<UUID> ids = e.getValue();
                // Reads go in chunks of at most 256 ids: 600 ids become reads of 256, 256 and 88.
                for (int start = 0; start < ids.size(); start += 256) {
                    List<SignalProvider.SignalId> chunk = new ArrayList<>();
                    for (UUID id : ids.subList(start, Math.min(ids.size(), start + 256))) {
                        chunk.add(new SignalProvider.SignalId(e.getKey(), id));
                    }
                    for (SignalProvider.ReadResult r : signals.read(
                            services.invocation(), session, chunk)) {
                        // Every result in the pass is sampled with the same instant.
                        state.sample(r, now);
                    }
                }
            } finally {
                signals.close(session);
            }
        }
    }

    /**
     * Resolves the flow trigger's source paths on its provider and returns a map from signal id to
     * path. If two paths resolve to the same signal, the later path wins.
     */
    static Map<UUID, String> sources(Services services, FlowTrigger.State state) {
        UUID provider = Tags.provider(services, state.spec.provider());
        List<String> paths = state.spec.sources();
        Map<String, SignalDescriptor> resolved = Tags.resolve(services, provider, paths);
        Map<UUID, String> out = new HashMap<>();
        List<String> missing = new ArrayList<>();
        for (String path : paths) {
            SignalDescriptor found = resolved.get(path);
            if (found == null) {
                missing.add(path);
            } else {
                out.put(found.signalId(), path);
            }
        }
        // The problem is set on every call, so a later call that finds every path clears an
        // earlier "not found" message by setting null.
        state.problem(missing.isEmpty() ? null : "event sources not found: " + missing);
        return out;
    }

    static Map<String, Object> values(Services services, String providerRef, List<String> paths) {
        // Paths are normalized and deduplicated while keeping first-seen order, so two spellings
        // that normalize alike are read once.
        List<String> normalized = new ArrayList<>(new LinkedHashSet<>(paths.stream().map(Tags::normalize).toList()));
        UUID provider = Tags.provider(services, providerRef);
        Map<String, Object> out = new HashMap<>();
        for (var e : Tags.readLive(services, provider, normalized).entrySet()) {
            // Each live read that is a map contributes its "value" entry; any other result maps to
            // null.
            out.put(e.getKey(), e.getValue() instanceof Map<?, ?> m ? m.get("value") : null);
        }
        return out;
    }

    /**
     * Builds one event per reference path, keyed by path, for a flow trigger. Paths that are not
     * found or that are folders are appended to the caller's missing list instead of being
     * returned. A repeated path collapses into one entry.
     */
    static Map<String, Map<String, Object>> references(Services services, FlowTrigger.Spec spec,
                                                       Instant now, List<String> missing) {
        // Without a running model catalog, references cannot be looked up and the stage fails.
        var catalog = services.catalog().orElseThrow(() ->
                new StageFailure("no model catalog is running"));
        UUID provider = Tags.provider(services, spec.provider());
        // A fixed 30-second deadline covers fetching all reference values in one batch.
        var deadline = SmartQuery.Deadline.of(30_000);
        Map<String, SmartQuery.Node> nodes = new LinkedHashMap<>();
        for (String path : spec.references()) {
            var node = SmartQuery.nodeAt(catalog, services, provider, path);
            if (node == null || node.kind() == NamespaceNode.Kind.FOLDER) {
                missing.add(path);
                continue;
            }
            nodes.put(path, new SmartQuery.Node(node, path));
        }
        SmartQuery.values(services, new ArrayList<>(nodes.values()), deadline);
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (var entry : nodes.entrySet()) {
            SmartQuery.Node n = entry.getValue();
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("path", entry.getKey());
            event.put("name", n.name);
            event.put("model", n.model);
            event.put("value", n.value);
            // Every event in the call carries the same timestamp, the given now, rather than a
            // per-value time.
            event.put("timestamp", now.toString());
            out.put(entry.getKey(), event);
        }
        return out;
    }

    /**
     * A one-off snapshot of a query trigger. It runs the query with its first flag set and tags
     * one event per non-folder node with that node's query. The events have the same
     * value/path/name/model/timestamp shape as the flow references.
     */
    static List<Object> current(Services services, NamespaceTrigger.Spec spec, Instant now) {
        List<Object> out = new ArrayList<>();
        for (SmartQuery.Node n : SmartQuery.run(services, spec.query(), true, false).nodes()) {
            if (n.folder()) {
                continue;
            }
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("value", n.value);
            event.put("path", n.path);
            event.put("name", n.name);
            event.put("model", n.model);
            event.put("timestamp", now.toString());
            out.add(new GraphRunner.Tagged(event, Map.of("query", n.query())));
        }
        return out;
    }

    /** The union of both sets. */
    static Set<UUID> keys(Set<UUID> first, Set<UUID> second) {
        // Builds a new set, so neither argument is modified.
        Set<UUID> out = new HashSet<>(first);
        out.addAll(second);
        return out;
    }
}
