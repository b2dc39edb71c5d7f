/*
 * Decides whether a device write to a connection is refused. It asks the entitlement service
 * obtained at call time and maps the connection to its owning module through the given function.
 * refusal returns a reason, or null when the write is allowed; refused adds to a running count and
 * logs it. The count is atomic, so concurrent reports add to one total.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.rennerio.scadaops.kernel.DeviceWriteGuard;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The device write authority backed by the entitlement service. A write is
 * refused only while the service restricts writes, either for the website
 * runtime or for the module that owns the connection.
 */
public final class EntitlementWrites implements DeviceWriteGuard.Authority {

    private static final System.Logger LOG = System.getLogger(EntitlementWrites.class.getName());
    /**
     * Read on every refusal call; while it yields null, every write is allowed.
     */
    private final Supplier<EntitlementService> service;
    private final Function<UUID, String> connectionModule;
    private final AtomicLong refused = new AtomicLong();

    public EntitlementWrites(Supplier<EntitlementService> service,
                             Function<UUID, String> connectionModule) {
        this.service = Objects.requireNonNull(service);
        this.connectionModule = Objects.requireNonNull(connectionModule);
    }

    @Override
    public String refusal(UUID connectionId) {
        EntitlementService current = service.get();
        if (current == null || !current.writesRestricted()) {
            return null;
        }
        // A website-runtime refusal takes precedence over any per-module refusal and needs no
        // module lookup.
        String runtime = current.websiteRuntimeRefusal();
        if (runtime != null) {
            return runtime;
        }
        // A connection whose module is unknown is allowed at this point.
        String module = connectionModule.apply(connectionId);
        return module == null ? null : current.writeRefusal(module);
    }

    @Override
    public void refused(UUID connectionId, int count) {
        // addAndGet returns the new total; for example, reporting 3 refusals after 5 earlier ones
        // logs 8 since start.
        long total = refused.addAndGet(count);
        LOG.log(System.Logger.Level.INFO,
            "Entitlement refused " + count + " device write(s) to connection "
                + connectionId + " (" + total + " since start)");
    }

    /** Device writes refused since startup. */
    public long refusedCount() {
        return refused.get();
    }
}
