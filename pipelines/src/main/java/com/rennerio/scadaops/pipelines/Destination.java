/*
 * Defines a delivery target. deliver takes a batch of queued items and returns one Outcome for the
 * whole batch, whose Status says whether the batch was accepted, should be retried or was refused
 * for good. Closing is optional and does nothing by default.
 */
package com.rennerio.scadaops.pipelines;

import java.util.List;

/**
 * Where queued records go.
 */
interface Destination extends AutoCloseable {

    /** What happened to a delivery attempt. */
    enum Status {
        /** Accepted. */
        DELIVERED,

        /** Not accepted, but worth trying again. */
        RETRY,

        /** Refused; trying again would not change the answer. */
        REJECTED
    }

    /** The result of one delivery attempt, with an optional message. */
    record Outcome(Status status, String message) {

        /**
         * A single shared instance with no message, because an accepted delivery has nothing to
         * report.
         */
        static final Outcome DELIVERED = new Outcome(Status.DELIVERED, null);

        static Outcome retry(String message) {
            return new Outcome(Status.RETRY, message);
        }

        static Outcome rejected(String message) {
            return new Outcome(Status.REJECTED, message);
        }
    }

    /**
     * Attempt delivery of a batch of queued records.
     */
    Outcome deliver(List<DeliveryStore.Item> batch);

    @Override
    default void close() {
        // Nothing to close by default.
    }
}
