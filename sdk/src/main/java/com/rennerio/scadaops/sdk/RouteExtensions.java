/*
 * Host registry through which modules add route contributions and list every registered route with
 * the id of its owning module. Registering returns an AutoCloseable whose close removes that
 * contribution again.
 */
package com.rennerio.scadaops.sdk;

import java.util.List;

/**
 * Host registry of module {@link RouteContribution}s.
 */
public interface RouteExtensions {

    /** The host service id of the route registry. */
    NamespacedId SERVICE =
        new NamespacedId("com.rennerio.scadaops.routes/extensions");

    NamespacedId EXTEND = new NamespacedId("com.rennerio.scadaops/routes.extend");

    /** Registers a contribution; closing the result removes it. */
    AutoCloseable register(Invocation invocation, RouteContribution contribution);

    /** Registered routes with their owning module. */
    List<Route> routes(Invocation invocation);

    record Route(String moduleId, RouteContribution.Descriptor descriptor) {}
}
