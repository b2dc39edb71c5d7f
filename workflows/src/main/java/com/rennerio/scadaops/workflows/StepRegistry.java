/*
 * Keeps the step kinds, keyed by kind string, in registration order. builtIn() adds the module's
 * own kinds. register() adds external ones and returns a handle whose close() removes that
 * registration, and listeners hear the kind on each register and unregister. All access to the map
 * and the listener list is synchronized on the registry.
 */
package com.rennerio.scadaops.workflows;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.workflows.StepType;
import com.rennerio.scadaops.sdk.workflows.WorkflowExtensions;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Published flow step kinds. Implements {@link WorkflowExtensions} and serves
 * the built-in kinds directly. Registration under the publisher
 * {@code com.rennerio.scadaops} requires the invocation of the reserved
 * {@link #MODULE_ACTOR}.
 */
final class StepRegistry implements WorkflowExtensions, AutoCloseable {

    /** The workflows module's id. */
    static final String MODULE_ID = "com.rennerio.scadaops.workflows";

    /** Deterministic synthetic actor of the module's own callbacks. */
    static final UUID MODULE_ACTOR =
            UUID.nameUUIDFromBytes(("scadaops-module:" + MODULE_ID).getBytes(StandardCharsets.UTF_8));

    /**
     * A LinkedHashMap, so catalog() lists kinds in the order they were added.
     */
    private final Map<String, StepType> types = new LinkedHashMap<>();
    private final List<Consumer<String>> listeners = new ArrayList<>();

    /** Built-ins bypass the reservation rule: they are who reserves the namespace. */
    synchronized void builtIn(StepType type) {
        String kind = type.descriptor().kind();
        // A repeated built-in throws IllegalStateException. builtIn() never notifies listeners.
        if (types.containsKey(kind)) {
            throw new IllegalStateException("Kind " + kind + " repeats");
        }
        types.put(kind, type);
    }

    @Override
    public synchronized AutoCloseable register(Invocation invocation, StepType type) {
        StepType.Descriptor descriptor = type.descriptor();
        String kind = descriptor.kind();
        // The publisher is the text before the first '/'; for example,
        // "com.rennerio.scadaops/read-tags" gives "com.rennerio.scadaops".
        String publisher = kind.substring(0, kind.indexOf('/'));
        if (publisher.equals("com.rennerio.scadaops")
                && !MODULE_ACTOR.equals(invocation.actorId())) {
            throw new Failure(Failure.Code.PERMISSION_DENIED,
                    "The publisher com.rennerio.scadaops is reserved for the workflows module");
        }
        // Any existing kind, built-in ones included, rejects the new registration with CONFLICT
        // instead of replacing it.
        if (types.containsKey(kind)) {
            throw new Failure(Failure.Code.CONFLICT, "Step kind " + kind + " is already registered");
        }
        types.put(kind, type);
        // Listeners run while the registry's lock is held, because the calling method is
        // synchronized.
        notifyChange(kind);
        return () -> {
            synchronized (this) {
                // Closing a handle twice, or after close() has emptied the map, finds no matching
                // entry and does nothing.
                if (types.get(kind) == type) {          // only while this handle's type is registered
                    types.remove(kind);
                    notifyChange(kind);
                }
            }
        };
    }

    @Override
    public synchronized List<StepType.Descriptor> kinds(Invocation invocation) {
        return catalog();
    }

    synchronized List<StepType.Descriptor> catalog() {
        List<StepType.Descriptor> out = new ArrayList<>();
        for (StepType t : types.values()) {
            out.add(t.descriptor());
        }
        // The copy is unmodifiable, and later registrations do not change it.
        return List.copyOf(out);
    }

    synchronized StepType type(String kind) {
        return types.get(kind);
    }

    /** Fired after a registered kind appears or disappears. */
    synchronized void onChange(Consumer<String> listener) {
        listeners.add(listener);
    }

    private void notifyChange(String kind) {
        // Iterates over a copy, so a listener that calls onChange on the same thread does not
        // change the list being looped over.
        for (Consumer<String> l : List.copyOf(listeners)) {
            try {
                l.accept(kind);
            } catch (RuntimeException ignored) {
                // notification is best-effort; the registry change already happened
            }
        }
    }

    @Override
    public synchronized void close() {
        // Clears kinds and listeners without notifying anyone.
        types.clear();
        listeners.clear();
    }
}
