package com.rennerio.scadaops.sdk;

import java.util.function.Function;

/**
 * Calls a service contract through the host on behalf of an invocation.
 */
public interface ServiceHandle<T> {
    <R> R call(Invocation invocation, Function<T, R> operation);
}
