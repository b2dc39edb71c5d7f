package com.rennerio.scadaops.sdk.expressions;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

/**
 * Writes the expression-function catalog.
 */
public interface ExpressionExtensions {

    /** Service to request from the Host. */
    NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.expressions/extensions");
    /** Capability required to use this service. */
    NamespacedId EXTEND = new NamespacedId("com.rennerio.scadaops/expressions.extend");
    /** Maximum number of functions. */
    int MAX_FUNCTIONS = 512;

    /**
     * Publishes {@code function} under the calling extension's ownership.
     *
     * @return a handle that unregisters the function when closed
     */
    AutoCloseable register(Invocation invocation, FunctionType function);
}
