/*
 * Lets a module submit tasks to host-owned executors, choosing a lane and binding each task to an
 * Invocation.
 */
package com.rennerio.scadaops.sdk;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/** Host-owned bounded execution lanes. */
public interface ManagedExecution {
    enum Lane { ACQUISITION, USER_REQUEST, BACKGROUND }
    <T> Future<T> submit(Lane lane, Invocation invocation, Callable<T> task);
}
