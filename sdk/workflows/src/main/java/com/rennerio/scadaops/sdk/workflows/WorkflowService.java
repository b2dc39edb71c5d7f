/*
 * Gives callers control over workflow runs. start creates an instance from a chart and returns its
 * id, and signal, pause, resume and cancel act on that id. inspect and instances read runs back as
 * JSON or as Summary rows. Every call takes an Invocation first. The id constants name the service
 * and the read, run and operate capabilities, and the size and page constants set bounds on
 * variables, signals and list length.
 */
package com.rennerio.scadaops.sdk.workflows;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Starting and reading runs, and signaling, pausing, resuming, or cancelling them.
 */
public interface WorkflowService {

    /** The capability family of the workflow subsystem. */
    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/workflows");

    /**
     * This is the service's own address, separate from FAMILY and the capability ids below.
     */
    NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.workflows/service");

    /** View charts and inspect instances. */
    NamespacedId READ = new NamespacedId("com.rennerio.scadaops/workflows.read");

    /** Start a run of a chart. */
    NamespacedId RUN = new NamespacedId("com.rennerio.scadaops/workflows.run");

    /** Operate on runs. */
    NamespacedId OPERATE = new NamespacedId("com.rennerio.scadaops/workflows.operate");

    /** How much run-variable state one start may carry. */
    int MAX_VARIABLES_BYTES = 256 * 1024;

    /** How much a signal may carry. */
    int MAX_SIGNAL_BYTES = 64 * 1024;

    /** The most run summaries one call may return. */
    int MAX_PAGE = 500;

    /**
     * Start a run of the chart and return its instance id.
     */
    UUID start(Invocation invocation, UUID chartId, String variablesJson);

    /**
     * Deliver an event to a run.
     *
     * @return whether the event was delivered
     */
    boolean signal(Invocation invocation, UUID instanceId, String stepId, String name, String payloadJson);

    /** Pause a run. */
    void pause(Invocation invocation, UUID instanceId);

    /** Resume a paused run. */
    void resume(Invocation invocation, UUID instanceId);

    /** Cancel a run. */
    void cancel(Invocation invocation, UUID instanceId);

    /** Read-model JSON for one instance. */
    String inspect(Invocation invocation, UUID instanceId);

    /**
     * Summaries of instances for one chart, optionally active runs only.
     */
    List<Summary> instances(Invocation invocation, UUID chartId, boolean activeOnly, int limit);

    /** An instance's lifecycle state. */
    enum State {
        RUNNING, PAUSED, ATTENTION, COMPENSATING, COMPLETED, FAILED, CANCELED
    }

    /** One row of the run list. */
    record Summary(UUID instanceId, UUID chartId, String chartName, State state,
                   Instant startedAt, Instant updatedAt, Instant endedAt,
                   UUID parentId, long transitions, String error) {
        /**
         * Identity, state and the start and update times must be present. endedAt, parentId,
         * chartName and error may be null, and transitions is a plain count with no range check.
         */
        public Summary {
            Objects.requireNonNull(instanceId);
            Objects.requireNonNull(chartId);
            Objects.requireNonNull(state);
            Objects.requireNonNull(startedAt);
            Objects.requireNonNull(updatedAt);
        }

        /**
         * This is derived only from endedAt: a Summary in state COMPLETED with a null endedAt
         * reports false, since the state is not consulted.
         */
        public boolean ended() {
            return endedAt != null;
        }
    }
}
