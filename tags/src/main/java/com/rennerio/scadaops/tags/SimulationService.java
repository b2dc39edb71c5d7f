/*
 * Adapts the SignalSimulation service onto TagRuntime: run control goes to the runtime's simulator
 * and mark lookups go to runtime.marks. The Invocation argument is accepted but never passed on.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.models.SignalSimulation;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Exposes the tag simulator as the signal simulation service. */
final class SimulationService implements SignalSimulation {

    private final TagRuntime runtime;

    SimulationService(TagRuntime runtime) {
        this.runtime = Objects.requireNonNull(runtime);
    }

    @Override
    public Started start(Invocation invocation, UUID runId, UUID scenarioId, String scenarioJson) {
        // Only start rejects null ids up front; stop and progress pass runId through as given.
        Objects.requireNonNull(runId);
        Objects.requireNonNull(scenarioId);
        return runtime.simulator().start(runId, scenarioId, scenarioJson);
    }

    @Override
    public Optional<Progress> stop(Invocation invocation, UUID runId) {
        return runtime.simulator().stop(runId);
    }

    @Override
    public Optional<Progress> progress(Invocation invocation, UUID runId) {
        return runtime.simulator().progress(runId);
    }

    @Override
    public Map<UUID, Mark> simulated(Invocation invocation, Collection<UUID> signalIds) {
        return runtime.marks(signalIds);
    }
}
