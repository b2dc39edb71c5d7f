/*
 * Everything a module reaches from the host during its lifetime. It registers services, extension
 * types and resource types, hands AutoCloseable resources to own, resolves required services and
 * runs work on host lanes. The default methods cover optional host features, and each throws an
 * UNSUPPORTED Failure unless the host overrides it. A module that uses watch, find, entitlements,
 * secrets or invocation must therefore be ready for that Failure.
 */
package com.rennerio.scadaops.sdk;

import com.rennerio.scadaops.sdk.entitlements.Entitlements;

import java.time.Duration;
import java.util.Optional;

/** Capability and lifetime boundary supplied to a gateway module. */
public interface ModuleContext {
    String moduleId();
    <T extends AutoCloseable> T own(T resource);
    <T> void register(ServiceKey<T> key, T service);
    void register(ExtensionDescriptor descriptor);
    void register(ResourceType type);
    <T> ServiceHandle<T> require(ServiceKey<T> key);
    ManagedExecution execution();
    /**
     * Subscribe to live resource events. A snapshot is delivered before delta
     * updates.
     *
     * @param typeId the namespaced resource type to watch; never null
     * @param watcher the delivery sink
     */
    default void watch(NamespacedId typeId, ResourceWatcher watcher) {
        // Throws instead of ignoring the watcher, so a module learns at subscription time that no
        // snapshot or deltas will arrive.
        throw new Failure(Failure.Code.UNSUPPORTED,
            "Live resource watch is not supported by this host");
    }

    /**
     * Find a contract another module supplied, addressed by its family and the
     * service type it registered under.
     *
     * @return empty when nothing is supplied
     */
    default <T> Optional<ServiceHandle<T>> find(
            NamespacedId family, NamespacedId typeId, Class<T> contract) {
        // Throws instead of returning empty. From an overriding host, an empty Optional means
        // nothing is supplied, while this Failure means the host cannot look at all.
        throw new Failure(Failure.Code.UNSUPPORTED,
            "Service discovery is not supported by this host");
    }

    /** The effective host entitlements for this module. */
    default Entitlements entitlements() {
        throw new Failure(Failure.Code.UNSUPPORTED,
            "Entitlements are not supported by this host");
    }

    /** Module-scoped secret storage. */
    default Secrets secrets() {
        throw new Failure(Failure.Code.UNSUPPORTED,
            "Secrets are not supported by this host");
    }

    /**
     * Mint the bounded invocation a service call needs when the caller has no
     * request of its own to carry one. The result is bound by {@code timeout}.
     *
     * @throws Failure with {@link Failure.Code#UNSUPPORTED} from a host that
     *                 does not accept direct module service calls
     */
    default Invocation invocation(Duration timeout) {
        // On such a host, a module can call other services only with an Invocation taken from an
        // incoming request.
        throw new Failure(Failure.Code.UNSUPPORTED,
            "Module service invocations are not supported by this host");
    }
}
