/*
 * Keeps a single watch on the model catalog and passes its signal snapshots and changes to
 * AlarmEngine.applyCatalog. ensure is called repeatedly: once a watch exists it does nothing,
 * otherwise it tries to open one. While the catalog is missing or the watch fails, ensure warns
 * only once. close releases the watch and clears it, so a later ensure can open a new one.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ServiceHandle;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

/** Watches the model catalog and passes its signal definitions to the alarm engine. */
final class CatalogFeed implements AutoCloseable {
    private static final System.Logger LOG = System.getLogger(CatalogFeed.class.getName());

    private final AlarmEngine engine;
    private final Supplier<Optional<ServiceHandle<ModelCatalog>>> catalogs;
    private final Supplier<Invocation> invocations;
    private AutoCloseable watch;
    /**
     * True after a warning; reset when a watch is opened, so the next loss of the catalog is
     * logged again.
     */
    private boolean warned;

    CatalogFeed(AlarmEngine engine, Supplier<Optional<ServiceHandle<ModelCatalog>>> catalogs,
            Supplier<Invocation> invocations) {
        this.engine = Objects.requireNonNull(engine);
        this.catalogs = Objects.requireNonNull(catalogs);
        this.invocations = Objects.requireNonNull(invocations);
    }

    boolean watching() {
        return watch != null;
    }

    void ensure() {
        if (watch != null) {
            return;
        }
        try {
            java.util.Optional<ServiceHandle<ModelCatalog>> handle = catalogs.get();
            if (handle.isEmpty()) {
                warn("The model catalog is not available yet; alarm definitions are pending");
                return;
            }
            Invocation invocation = invocations.get();
            // The same Invocation is used both to reach the catalog and to open the watch. The
            // returned handle is what close releases.
            watch = handle.get().call(invocation,
                    catalog -> catalog.watch(invocation, null, null, new ModelCatalog.Listener() {
                        @Override
                        public void snapshot(List<SignalDescriptor> signals, long revision) {
                            // A snapshot replaces the whole catalog, so it carries no removals.
                            apply(signals, List.of(), true);
                        }

                        @Override
                        public void changed(List<SignalDescriptor> upserts, List<UUID> removed, long revision) {
                            apply(upserts, removed, false);
                        }
                    }));
            // Set only after the watch call returns; a Failure leaves watch null, so the next
            // ensure tries again.
            warned = false;
        } catch (Failure failure) {
            warn("Cannot watch the model catalog: " + failure.code() + " " + failure.getMessage());
        }
    }

    /** Errors while applying definitions are logged, not passed back to the catalog listener. */
    private void apply(List<SignalDescriptor> upserts, List<UUID> removed, boolean snapshot) {
        try {
            // Runtime failures are caught here so a bad definition does not break the listener's
            // later notifications.
            engine.applyCatalog(upserts, removed, snapshot);
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.ERROR, "Alarm definitions could not be applied", failure);
        }
    }

    private void warn(String message) {
        if (warned) {
            return;   // warn once until a watch is established again
        }
        warned = true;
        LOG.log(System.Logger.Level.WARNING, message);
    }

    @Override
    public void close() {
        if (watch == null) {
            return;
        }
        try {
            // A failure while closing is ignored, and watch is cleared anyway so a later ensure
            // starts fresh.
            watch.close();
        } catch (Exception ignored) {
        }
        watch = null;
    }
}
