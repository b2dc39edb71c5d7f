/*
 * Read-only service contract over the model catalog: type graph and change impact, paged
 * instances, bulk-instantiation plans, namespace browsing and search, and signal descriptor lookup
 * and streaming. Every method takes an Invocation first. Default methods cover optional features:
 * reconcile and diagnostics throw an UNSUPPORTED Failure, and metadata answers an empty map for
 * each id. watch reports a complete initial snapshot through its Listener, then incremental
 * changes, each tagged with a revision, and returns an AutoCloseable handle.
 */
package com.rennerio.scadaops.sdk.models;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Read-only model catalog: type graph, resolved members, instances,
 * template expansion preview and the SignalDescriptor index.
 */
public interface ModelCatalog {

    /**
     * Fixed NamespacedId constants on the interface, so every implementation shares the same
     * values.
     */
    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/models");
    NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.tags/models");
    NamespacedId READ = new NamespacedId("com.rennerio.scadaops/models.read");

    /** Maximum items one `describe(List)` may request. */
    int MAX_DESCRIBE = 1000;

    /** Type summaries, optionally by namespace. */
    List<TypeSummary> types(Invocation invocation, UUID namespaceId);

    /** Fully resolved type or empty when unknown. */
    Optional<ResolvedType> type(Invocation invocation, UUID typeId);

    /** Consequences of changing a member. */
    ImpactReport impact(Invocation invocation, UUID typeId, String memberPath);

    /** Paged instances. */
    InstancePage instances(Invocation invocation, InstanceQuery query);

    /** One resolved instance, or empty when unknown. */
    Optional<ResolvedInstance> instance(Invocation invocation, UUID instanceId);

    /** Signal writes a bulk instantiation would apply. */
    InstantiatePlan plan(Invocation invocation, InstantiateRequest request);

    /** Expansion preview for a template instance; unsupported by default. */
    default TemplatePlan reconcile(Invocation invocation, UUID templateId) {
        // Implementations without templates inherit this, and callers get a Failure with code
        // UNSUPPORTED instead of a plan.
        throw new Failure(
                Failure.Code.UNSUPPORTED,
                "Instance templates are not supported");
    }

    /** One level of the namespace tree. */
    NamespacePage browse(Invocation invocation, UUID namespaceRevision,
                         String cursor, String pathPrefix, int limit);

    /** Name/path/type search with paging. */
    NamespacePage search(Invocation invocation, NamespaceQuery query);

    /** Metadata per id; empty maps by default. */
    default Map<UUID, Map<String, String>> metadata(
            Invocation invocation, Collection<UUID> ids) {
        // The cap is checked before any work, so 1001 ids throw even though every answer would be
        // empty.
        if (ids.size() > 1000) {
            throw new IllegalArgumentException("At most 1000 ids per call");
        }
        // LinkedHashMap keeps the ids' iteration order and a repeated id yields one entry; an
        // empty collection returns an empty map.
        var result = new LinkedHashMap<UUID, Map<String, String>>();
        for (var id : ids) {
            result.put(id, Map.of());
        }
        return result;
    }

    /** Bounded batch descriptor lookup. */
    List<SignalDescriptor> describe(Invocation invocation, List<UUID> signalIds);

    /** Runtime signal diagnostics; unsupported by default. */
    default Optional<SignalDiagnostics> diagnostics(
            Invocation invocation, UUID signalId) {
        // Throws rather than returning Optional.empty, so callers must handle the Failure when
        // diagnostics are unsupported.
        throw new Failure(
                Failure.Code.UNSUPPORTED,
                "Signal diagnostics are not supported");
    }

    /** Resolve descriptors by path. */
    Map<String, SignalDescriptor> resolve(Invocation invocation, UUID namespaceId,
                                          Collection<String> paths);

    /**
     * Incremental SignalDescriptor/removal stream with revisions;
     * `snapshot` carries the complete initial set.
     */
    AutoCloseable watch(Invocation invocation, UUID namespaceId, String pathPrefix,
                        Listener listener);

    /** SignalDescriptor stream callbacks with revisions. */
    interface Listener {
        /** Complete initial snapshot. */
        void snapshot(List<SignalDescriptor> signals, long revision);

        /** Incremental change. */
        void changed(List<SignalDescriptor> descriptors, List<UUID> removed, long revision);
    }
}
