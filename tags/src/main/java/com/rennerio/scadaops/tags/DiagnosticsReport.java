/*
 * Builds a read-only SignalDiagnostics snapshot of one tag from its TagState, its group and its
 * neighbouring states. The source description, connection id and mode each switch on the
 * definition's source kind. The dependency and dependent lists are deduplicated, skip nulls and
 * are capped at 100 entries.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.models.SignalDiagnostics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

/** Builds a {@link SignalDiagnostics} view from engine state without exposing mutable runtime internals. */
final class DiagnosticsReport {
    private DiagnosticsReport() {
    }

    /**
     * A null group gives no group name and lets mode fall back to DIRECT; the value is passed
     * through Structured.bounded.
     */
    static SignalDiagnostics of(TagState state, TagGroupDef group, Collection<TagState> dependencies,
                                Collection<TagState> dependents, int activeConsumers) {
        TagDef definition = state.def;
        return new SignalDiagnostics(
                state.id,
                state.bound.providerId(),
                state.path,
                definition.descriptorKind(),
                source(state),
                connectionId(definition),
                group == null ? null : group.name(),
                mode(definition, group),
                state.rate,
                state.rateState.name(),
                Structured.bounded(state.value),
                state.quality,
                state.sourceTime,
                state.updatedAt,
                state.updates,
                state.evaluations,
                state.lastEvaluationNanos,
                state.lastError,
                state.lastErrorAt,
                activeConsumers,
                links(dependencies),
                links(dependents));
    }

    /**
     * Describes the source per kind. For example, a persistent memory tag gives "Memory
     * (persistent)" and an expression tag gives its expression text.
     */
    static String source(TagState state) {
        return switch (state.def.source()) {
            case TagDef.DeviceSource source -> "Device address " + source.address();
            case TagDef.MemorySource source ->
                    source.persistent() ? "Memory (persistent)" : "Memory";
            case TagDef.ExpressionSource source -> source.expression();
            case TagDef.ReferenceSource source -> "Reference to " + target(state, source.targetId(), source.targetPath());
            case TagDef.DerivedSource source -> "Derived from "
                    + target(state, source.sourceId(), source.sourcePath()) + ": " + source.read();
            case TagDef.QuerySource source -> "Named query " + source.queryId();
            case TagDef.SystemSource source -> "System metric " + source.metric();
        };
    }

    /**
     * Prefers the path of the resolved target node, then the configured id, then the configured
     * path. For example, an unresolved target with a null id shows the configured path string.
     */
    private static String target(TagState state, UUID targetId, String path) {
        TagState target = state.target();
        return target == null || target.path == null ? targetId != null ? targetId.toString() : path : target.path;
    }

    /**
     * A query source reports its query id in the connection field; every kind other than device
     * and query reports null.
     */
    private static UUID connectionId(TagDef definition) {
        return switch (definition.source()) {
            case TagDef.DeviceSource source -> source.connectionId();
            case TagDef.QuerySource source -> source.queryId();
            default -> null;
        };
    }

    /**
     * Expression tags report their execution name, reference and derived tags report EVENT_DRIVEN,
     * and memory tags report DIRECT. Other kinds take the group's mode, so a device tag without a
     * group gives DIRECT.
     */
    static String mode(TagDef definition, TagGroupDef group) {
        return switch (definition.source()) {
            case TagDef.ExpressionSource source -> source.execution().name();
            case TagDef.ReferenceSource ignored -> "EVENT_DRIVEN";
            case TagDef.DerivedSource ignored -> "EVENT_DRIVEN";
            case TagDef.MemorySource ignored -> "DIRECT";
            default -> group == null ? TagGroupDef.Mode.DIRECT.name() : group.mode().name();
        };
    }

    private static List<SignalDiagnostics.Link> links(Collection<TagState> states) {
        List<SignalDiagnostics.Link> links = new ArrayList<>();
        // The LinkedHashSet drops duplicates while keeping first-seen order.
        for (TagState state : new LinkedHashSet<>(states)) {
            if (state == null) {
                continue;
            }
            // The limit is checked before adding, so at most 100 links are listed.
            if (links.size() == 100) {
                break;
            }
            // An unbound state is listed by id with a null path.
            links.add(new SignalDiagnostics.Link(state.id, state.bound == null ? null : state.path));
        }
        return links;
    }
}
