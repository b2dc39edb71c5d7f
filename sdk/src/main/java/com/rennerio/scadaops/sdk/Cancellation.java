/*
 * A flag that gateway work polls so it can stop early.
 */
package com.rennerio.scadaops.sdk;

/** Cooperative cancellation for gateway work. */
@FunctionalInterface
public interface Cancellation {
    boolean isCanceled();
}
