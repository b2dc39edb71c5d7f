package com.rennerio.scadaops.sdk.expressions;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.List;

/**
 * Reads the catalog of pure expression functions and observes its changes.
 */
public interface ExpressionFunctions {

    /** Permission and audit family. */
    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/expressions");
    /** Service to request from the Host. */
    NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.expressions/functions");
    /** Capability to request from the Host. */
    NamespacedId READ = new NamespacedId("com.rennerio.scadaops/expressions.read");

    /**
     * Returns a snapshot of the catalog.
     */
    List<FunctionType> functions(Invocation invocation);

    /**
     * Begins a catalog observation. The listener receives only a signal that the snapshot changed.
     *
     * @return a handle that ends the observation when closed
     */
    AutoCloseable watch(Invocation invocation, Runnable onChange);
}
