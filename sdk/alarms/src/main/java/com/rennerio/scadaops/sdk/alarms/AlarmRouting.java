/*
 * Declares an alarm routing integration under SERVICE. An implementation returns shadow routes
 * keyed by UUID, registers change callbacks that the caller closes through the returned
 * AutoCloseable, and accepts routed reports for an occurrence.
 */
package com.rennerio.scadaops.sdk.alarms;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Alarm routing integration. */
public interface AlarmRouting {
    NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops/alarms.routing");

    /**
     * Both the id and the label are required and non-null.
     */
    record Route(String id, String label) {
        public Route {
            Objects.requireNonNull(id);
            Objects.requireNonNull(label);
        }
    }

    Map<UUID, Route> shadowRoutes(Invocation invocation);

    AutoCloseable watch(Invocation invocation, Runnable onChange);

    void routed(Invocation invocation, String targetGeneration, UUID exceptionId, UUID occurrenceId);
}
