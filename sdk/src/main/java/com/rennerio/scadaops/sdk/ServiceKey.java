/*
 * Binds a service id to its Java contract type and required permission. It rejects nulls and any
 * contract that is not an interface, such as a concrete class.
 */
package com.rennerio.scadaops.sdk;

import java.util.Objects;

/** Immutable identity for a capability-gated provider service. */
public record ServiceKey<T>(NamespacedId id, Class<T> contract, NamespacedId permission) {
    public ServiceKey {
        Objects.requireNonNull(id); Objects.requireNonNull(contract); Objects.requireNonNull(permission);
        if (!contract.isInterface()) throw new IllegalArgumentException("Services require a public interface");
    }
}
