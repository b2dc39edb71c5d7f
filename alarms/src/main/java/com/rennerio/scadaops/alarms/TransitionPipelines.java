/*
 * Holds the pipeline ids to run when an alarm activates, clears or is acknowledged, taken from the
 * definition's pipelines and its clear and ack options.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.alarms.AlarmDefinition;

import java.util.List;
import java.util.UUID;

/** The configured pipelines for each alarm transition. */
record TransitionPipelines(List<UUID> active, List<UUID> clear, List<UUID> ack) {
    static final TransitionPipelines NONE = new TransitionPipelines(List.of(), List.of(), List.of());

    TransitionPipelines {
        // List.copyOf makes the lists unmodifiable and rejects null lists or elements with a
        // NullPointerException.
        active = List.copyOf(active);
        clear = List.copyOf(clear);
        ack = List.copyOf(ack);
    }

    static TransitionPipelines of(AlarmDefinition definition) {
        AlarmDefinition.Options options = definition.options();
        return new TransitionPipelines(definition.pipelines(),
                options.clearPipelines(), options.ackPipelines());
    }

    boolean isEmpty() {
        return active.isEmpty() && clear.isEmpty() && ack.isEmpty();
    }

    List<UUID> of(Transition transition) {
        // The switch covers every transition, so adding a transition without a case stops
        // compilation.
        return switch (transition) {
            case ACTIVE -> active;
            case CLEAR -> clear;
            case ACK -> ack;
        };
    }

    enum Transition {
        ACTIVE,
        CLEAR,
        ACK
    }
}
