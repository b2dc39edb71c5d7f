/*
 * Adds a simulated flag and the simulation run name to resolved alarm annotations when the source
 * quality reports a simulation, and reads that flag back; other sources leave the annotations
 * unchanged.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.SignalSimulation;

import java.util.Map;
import java.util.TreeMap;

/** Marks alarms raised from simulated signals with the simulation run they came from. */
final class Simulated {
    static final String PROPERTY = "simulated";
    static final String RUN = "simulationRun";

    private Simulated() {
    }

    static Annotations.Resolved mark(Annotations.Resolved resolved,
            Quality source) {
        if (!SignalSimulation.simulated(source)) {
            return resolved;
        }
        Map<String, TypedValue> properties = new TreeMap<>(resolved.properties());
        properties.put(PROPERTY, new TypedValue(TypedValue.Kind.BOOLEAN, Boolean.valueOf(true)));
        // The run name is the provider status after its leading "simulated:" prefix, so the status
        // must be at least ten characters long here.
        String run = source.providerStatus().substring(
                "simulated:".length());
        properties.put(RUN, new TypedValue(TypedValue.Kind.STRING, run));
        return new Annotations.Resolved(resolved.displayPath(), properties, resolved.problem());
    }

    static boolean marked(Map<String, TypedValue> properties) {
        TypedValue value = properties == null ? null : properties.get(PROPERTY);
        return value != null && Boolean.TRUE.equals(value.data());
    }
}
