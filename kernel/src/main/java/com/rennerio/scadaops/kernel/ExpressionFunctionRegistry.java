/*
 * Keeps a case-insensitive table of expression functions contributed by extensions and publishes
 * it to readers as an immutable list. A registration first checks the name against the built-in
 * catalog. Under the lock, it then rejects duplicates and enforces the 512-entry cap before
 * storing the function and rebuilding the list. Readers only read the volatile list and never take
 * the lock. Watchers run after each change, outside the lock, and the handle returned by register
 * withdraws that one registration.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.expressions.ExpressionLanguage;
import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.expressions.ExpressionExtensions;
import com.rennerio.scadaops.sdk.expressions.ExpressionFunctions;
import com.rennerio.scadaops.sdk.expressions.FunctionType;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Registry of functions contributed to the expression language, implementing
 * both the read service ({@link ExpressionFunctions}) and the extend service
 * ({@link ExpressionExtensions}).
 *
 * <p>Every registration or withdrawal notifies the watchers through
 * {@link #changed()}. Registration of a name colliding with a built-in function
 * or alias from {@link ExpressionLanguage#functions()} is rejected as
 * {@code conflict}, using the catalog itself.
 */
public final class ExpressionFunctionRegistry implements ExpressionExtensions, ExpressionFunctions {
    public static final ServiceKey<ExpressionExtensions> EXTEND_KEY =
        new ServiceKey<>(ExpressionExtensions.SERVICE, ExpressionExtensions.class, ExpressionExtensions.EXTEND);
    public static final ServiceKey<ExpressionFunctions> READ_KEY =
        new ServiceKey<>(ExpressionFunctions.SERVICE, ExpressionFunctions.class, ExpressionFunctions.READ);
    /**
     * Both descriptors carry the same digest of the UTF-8 bytes of an empty JSON object; they
     * differ only in service name and capability set.
     */
    public static final ExtensionDescriptor EXTEND_DESCRIPTOR = new ExtensionDescriptor(
        ExpressionExtensions.SERVICE, ExpressionFunctions.FAMILY, "1.0",
        CanonicalJson.sha256("{}".getBytes(StandardCharsets.UTF_8)), Set.of(ExpressionExtensions.EXTEND));
    public static final ExtensionDescriptor READ_DESCRIPTOR = new ExtensionDescriptor(
        ExpressionFunctions.SERVICE, ExpressionFunctions.FAMILY, "1.0",
        CanonicalJson.sha256("{}".getBytes(StandardCharsets.UTF_8)), Set.of(ExpressionFunctions.READ));

    private static final Logger LOG = System.getLogger(ExpressionFunctionRegistry.class.getName());

    /**
     * Guards byName and every write to snapshot, so the map and the published list always change
     * together.
     */
    private final Object lock = new Object();
    /**
     * Keyed by the lowercased name; insertion order is kept, so snapshot and names() list
     * functions in registration order.
     */
    private final Map<String, FunctionType> byName = new LinkedHashMap<>();
    /**
     * Copy-on-write lets changed() iterate while watch handles add or remove listeners
     * concurrently.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Always replaced with a fresh unmodifiable copy and never mutated, so readers can hold a
     * returned list safely across later changes.
     */
    private volatile List<FunctionType> snapshot = List.of();

    public List<FunctionType> snapshot() {
        return snapshot;
    }

    /**
     * A {@link Supplier} of the registered functions. Every call re-reads the
     * current registry contents, so withdrawals are seen on the next call.
     */
    public Supplier<List<FunctionType>> supplier() {
        return this::snapshot;
    }

    @Override public List<FunctionType> functions(Invocation invocation) {
        return snapshot;
    }

    @Override public AutoCloseable watch(Invocation invocation, Runnable listener) {
        Objects.requireNonNull(listener);
        listeners.add(listener);
        // Removes a single matching entry, so a listener watched twice needs both handles closed.
        return () -> listeners.remove(listener);
    }

    @Override public AutoCloseable register(Invocation invocation, FunctionType type) {
        if (type == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Function required");
        }
        final FunctionType.Descriptor descriptor;
        try {
            // Any runtime exception from descriptor(), including a null result, is reported as
            // INVALID_CONFIGURATION.
            descriptor = Objects.requireNonNull(type.descriptor(), "descriptor");
        } catch (RuntimeException failure) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Function descriptor: " + failure.getMessage());
        }
        // Locale.ROOT keeps case folding independent of the default locale; "Avg" and "avg" map to
        // the same key.
        var key = descriptor.name().toLowerCase(Locale.ROOT);
        // Checked outside the lock because it reads only the static catalog.
        if (reserved(key)) {
            throw new Failure(Failure.Code.CONFLICT,
                "Function name '" + descriptor.name() + "' is a built-in function or alias");
        }
        synchronized (lock) {
            if (byName.containsKey(key)) {
                throw new Failure(Failure.Code.CONFLICT,
                    "Function name '" + descriptor.name() + "' is already registered");
            }
            // The duplicate check comes first, so a full registry still reports CONFLICT for an
            // existing name; the 513th distinct name fails here.
            if (byName.size() >= 512) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "At most 512 functions");
            }
            byName.put(key, type);
            snapshot = List.copyOf(byName.values());
        }
        // Logging and notification happen after the lock is released, so slow listeners never
        // block other registrations.
        LOG.log(Level.INFO, "Expression function registered: " + descriptor.name());
        changed();
        return () -> {
            synchronized (lock) {
                // Identity check makes a repeated close a no-op and stops a stale handle from
                // removing a later registration of the same name.
                if (byName.get(key) != type) {
                    return; // the name is no longer held by this registration
                }
                byName.remove(key);
                snapshot = List.copyOf(byName.values());
            }
            LOG.log(Level.INFO, "Expression function withdrawn: " + descriptor.name());
            changed();
        };
    }

    private void changed() {
        for (var listener : listeners) {
            try {
                listener.run();
            } catch (RuntimeException failure) {
                // A failing listener is logged and skipped, so the remaining listeners still run
                // and the registration itself still succeeds.
                LOG.log(Level.WARNING, "Expression function listener failed", failure);
            }
        }
    }

    /**
     * Expects an already lowercased name and scans the whole built-in catalog, including aliases,
     * on each call.
     */
    static boolean reserved(String lowerName) {
        for (var d : ExpressionLanguage.functions()) {
            if (d.name().toLowerCase(Locale.ROOT).equals(lowerName)) {
                return true;
            }
            for (var alias : d.aliases()) {
                if (alias.toLowerCase(Locale.ROOT).equals(lowerName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Names of the functions currently registered, in registration order. */
    public List<String> names() {
        // Reads snapshot once, so the names come from one consistent state even if functions
        // change meanwhile.
        var names = new ArrayList<String>();
        for (var type : snapshot) {
            names.add(type.descriptor().name());
        }
        return names;
    }
}
