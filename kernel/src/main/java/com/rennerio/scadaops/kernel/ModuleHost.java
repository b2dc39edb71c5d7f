/*
 * Declares what the kernel provides to a loaded module: resource watching, secrets, invocation
 * contexts and entitlements, each tied to its `ModuleDescriptor` and, where given, a cancellation
 * check. `release` takes a namespace string. Implementations that do not override `entitlements`
 * give every module unprotected entitlements.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.kernel.entitlements.EntitlementService;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleDescriptor;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.Secrets;
import com.rennerio.scadaops.sdk.entitlements.Entitlements;

import java.time.Duration;
import java.util.function.BooleanSupplier;

interface ModuleHost {
    AutoCloseable watch(ModuleDescriptor module, ClassLoader classLoader, NamespacedId alarmRoot,
            ResourceWatcher watcher, BooleanSupplier cancelled);
    Secrets secrets(ModuleDescriptor module, BooleanSupplier cancelled);
    Invocation invocation(ModuleDescriptor module, Duration timeout, BooleanSupplier cancelled);

    void release(String namespace);

    /** Defaults to unprotected entitlements for the module. */
    default Entitlements entitlements(ModuleDescriptor module) {
        return EntitlementService.unprotected(module.id());
    }
}
