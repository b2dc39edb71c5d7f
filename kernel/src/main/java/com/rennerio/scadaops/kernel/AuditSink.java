/*
 * Gives components a record-only view of the audit log: one action per record call, several
 * through recordAll, or nothing at all through NONE.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.List;
import java.util.Map;

/**
 * The narrow view of the audit log handed to components. They can record, never read or
 * prune. {@link #NONE} records nothing.
 */
@FunctionalInterface
public interface AuditSink {

    /** One action to record. */
    record Entry(Invocation invocation, NamespacedId action, String outcome, Map<String, String> details) {}

    void record(Invocation invocation, NamespacedId action, String outcome, Map<String, String> details);

    /**
     * Records several actions at once; by default one by one, in order.
     */
    default void recordAll(List<Entry> entries) {
        // Stops at the first exception, so entries before it stay recorded and those after it are
        // not.
        for (Entry e : entries) record(e.invocation(), e.action(), e.outcome(), e.details());
    }

    /**
     * Ignores every argument, including nulls.
     */
    AuditSink NONE = (invocation, action, outcome, details) -> { };
}
