/*
 * Calls the services that running modules publish, through the live activation coordinator: keys
 * are looked up in the current committed generation, and each call authorizes the key's
 * permission and runs on the module's call lane (LiveActivationCoordinator.callModule).
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ServiceKey;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/** A facade for calling the services that running modules publish. */
public final class ModuleServices {

    private final LiveActivationCoordinator coordinator;

    private ModuleServices(LiveActivationCoordinator coordinator) {
        this.coordinator = Objects.requireNonNull(coordinator);
    }

    public static ModuleServices of(LiveActivationCoordinator coordinator) {
        return new ModuleServices(coordinator);
    }

    /** Calls a module service with no resource target. */
    public <T, R> R call(Invocation invocation, ServiceKey<T> key, Function<T, R> action) {
        return coordinator.callModule(invocation, key, action);
    }

    /** The key that one type publishes in a family, empty unless a generation is running. */
    public <T> Optional<ServiceKey<T>> key(NamespacedId family, NamespacedId typeId, Class<T> contract) {
        return coordinator.serviceKey(family, typeId, contract);
    }

    /** The first key published in a family, in published-type order. */
    public <T> Optional<ServiceKey<T>> first(NamespacedId family, Class<T> contract) {
        return keys(family, contract).stream().findFirst();
    }

    /** Every distinct key published in a family. */
    public <T> List<ServiceKey<T>> keys(NamespacedId family, Class<T> contract) {
        return coordinator.serviceKeys(family, contract);
    }
}
