/*
 * The lifecycle a host drives on a module: prepare and start must be implemented, while quiesce,
 * stop and dispose default to doing nothing.
 */
package com.rennerio.scadaops.sdk;

/** Lifecycle contract for gateway modules. */
public interface GatewayModule {
    void prepare(ModuleContext context) throws Exception;
    void start() throws Exception;

    /** Cooperatively ceases new work. */
    default void quiesce() throws Exception {}

    default void stop() throws Exception {}
    default void dispose() throws Exception {}
}
