/*
 * Keeps a registry of script namespace modules by name and routes calls from running scripts to
 * them. Writers change the byName map while holding lock and then publish an immutable copy to the
 * volatile snapshot. Because of that, all(), descriptors(), loadItems() and call() read without
 * locking and always see one complete set. Each successful add or withdrawal notifies the
 * listeners after the lock is released. A call is checked against the module's descriptor before
 * the module runs. The module's JSON string result is then size-checked and parsed into plain
 * values.
 */
package com.rennerio.scadaops.scripts;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.scripts.ScriptExtensions;
import com.rennerio.scadaops.sdk.scripts.ScriptNamespace;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host-provided {@code system} modules a contributor publishes, keyed
 * by name.
 */
final class Namespaces {

    private static final System.Logger LOG = System.getLogger(Namespaces.class.getName());

    /**
     * Guards byName, and every write to snapshot happens while holding it, so the check-and-put in
     * add and the removal in the close handle cannot interleave.
     */
    private final Object lock = new Object();
    /**
     * Source of truth for registrations. It is touched only while holding lock and is never handed
     * out; readers get snapshot instead.
     */
    private final Map<String, ScriptNamespace> byName = new LinkedHashMap<>();
    /**
     * CopyOnWriteArrayList lets changed() iterate while another thread registers a listener, with
     * no locking and no ConcurrentModificationException.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Replaced as a whole on every change and never mutated, so a reader holding an old map keeps
     * a consistent view. Volatile makes each new map visible to other threads without lock. It
     * starts empty.
     */
    private volatile Map<String, ScriptNamespace> snapshot = Map.of();

    /** Notified whenever the registered set changes. */
    void onChange(Runnable listener) {
        listeners.add(listener);
    }

    Map<String, ScriptNamespace> all() {
        return snapshot;
    }

    /** The live set's catalogue. */
    List<ScriptNamespace.Descriptor> descriptors() {
        // Builds a fresh list on each call by asking every module in the current snapshot for its
        // descriptor, so callers may modify the result.
        var out = new ArrayList<ScriptNamespace.Descriptor>();
        for (var n : snapshot.values()) out.add(n.descriptor());
        return out;
    }

    /**
     * The live set as script metadata: one entry per namespace with its
     * functions.
     */
    List<Map<String, Object>> loadItems() {
        // A namespace with function f(a required, b optional) becomes {name, doc, functions:
        // [{name: f, params: [a, b], required: [a], doc}]}. Both lists keep the declaration order.
        var items = new ArrayList<Map<String, Object>>();
        for (var d : descriptors()) {
            var functions = new ArrayList<Map<String, Object>>();
            for (var f : d.functions()) {
                var params = new ArrayList<String>();
                var required = new ArrayList<String>();
                for (var p : f.parameters()) {
                    params.add(p.name());
                    if (p.required()) required.add(p.name());
                }
                var fn = new LinkedHashMap<String, Object>();
                fn.put("name", f.name()); fn.put("params", params);
                fn.put("required", required); fn.put("doc", f.description());
                functions.add(fn);
            }
            var item = new LinkedHashMap<String, Object>();
            item.put("name", d.name()); item.put("doc", d.description());
            item.put("functions", functions); items.add(item);
        }
        return items;
    }

    /**
     * Registers a module; closing the returned handle withdraws it.
     *
     * @throws Failure {@code INVALID_CONFIGURATION} for a missing namespace
     *     or an invalid descriptor, {@code CONFLICT} for a reserved or taken
     *     name.
     */
    AutoCloseable add(ScriptNamespace namespace) {
        // Rejected before descriptor() is touched, so a null module never reaches the lock.
        if (namespace == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Namespace required");
        }
        final ScriptNamespace.Descriptor descriptor;
        // A descriptor() that throws or returns null becomes INVALID_CONFIGURATION. For null, the
        // requireNonNull message makes the text "Namespace descriptor: descriptor".
        try {
            descriptor = Objects.requireNonNull(namespace.descriptor(), "descriptor");
        } catch (RuntimeException failure) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Namespace descriptor: " + failure.getMessage());
        }
        var name = descriptor.name();
        // The reserved-name test is case-insensitive and uses Locale.ROOT so that the default
        // locale's case rules cannot change the result. The duplicate test below compares names
        // exactly.
        if (ScriptExtensions.RESERVED.contains(name.toLowerCase(Locale.ROOT))) {
            throw new Failure(Failure.Code.CONFLICT,
                    "system." + name + " is a built-in namespace of the library");
        }
        // The containsKey check and the put happen under one lock, so of two concurrent adds of
        // the same name exactly one succeeds and the other gets CONFLICT.
        synchronized (lock) {
            if (byName.containsKey(name)) {
                throw new Failure(Failure.Code.CONFLICT,
                        "system." + name + " is already registered");
            }
            byName.put(name, namespace);
            snapshot = Map.copyOf(byName);
        }
        LOG.log(System.Logger.Level.INFO, "Script namespace registered: system." + name);
        // Runs after the synchronized block, so listener code never executes while lock is held.
        changed();
        // The handle captures both name and the exact module instance. Closing it a second time
        // finds nothing to remove and sends no second notification.
        return () -> {
            synchronized (lock) {
                // Compares by identity. If the name was withdrawn and then registered again by
                // another module, closing this old handle leaves the new registration in place.
                if (byName.get(name) != namespace) return;
                byName.remove(name);
                snapshot = Map.copyOf(byName);
            }
            LOG.log(System.Logger.Level.INFO, "Script namespace withdrawn: system." + name);
            changed();
        };
    }

    private void changed() {
        // Each listener runs in isolation: a RuntimeException is logged and the remaining
        // listeners still run, and add or close still return normally.
        for (var listener : listeners) {
            try {
                listener.run();
            } catch (RuntimeException failure) {
                LOG.log(System.Logger.Level.WARNING,
                        "Script namespace listener failed", failure);
            }
        }
    }

    /**
     * Invokes a function from a running script and parses its JSON result.
     *
     * @throws Failure {@code UNSUPPORTED} for an unknown namespace or
     *     function, {@code INVALID_CONFIGURATION} for arguments that miss a
     *     required parameter or name one the function does not have,
     *     {@code CAPACITY_EXHAUSTED} for an oversized result, and
     *     {@code UNAVAILABLE} when the module fails or answers non-JSON -
     *     distinct from a successful {@code null}.
     */
    Object call(UUID projectId, UUID scriptId, UUID runId, String scriptName,
                String dialect, String namespace, String function, Map<String, Object> args) {
        // Packs the run identifiers into a CallContext and delegates to the overload below.
        return call(new ScriptNamespace.CallContext(projectId, scriptId, runId, scriptName, dialect),
                namespace, function, args);
    }

    Object call(ScriptNamespace.CallContext context,
                String namespace, String function, Map<String, Object> args) {
        // String.valueOf turns a null namespace into "null", because the immutable map from
        // Map.copyOf throws on a get(null). The lookup then simply misses and reports UNSUPPORTED.
        var selected = snapshot.get(String.valueOf(namespace));
        if (selected == null) {
            throw new Failure(Failure.Code.UNSUPPORTED,
                    "system." + namespace + " is not available in SCADAOps");
        }
        // The descriptor is fetched again on every call, so validation follows whatever the module
        // currently declares.
        var scheme = selected.descriptor();
        var definition = scheme.function(String.valueOf(function));
        if (definition == null) {
            throw new Failure(Failure.Code.UNSUPPORTED,
                    "system." + namespace + "." + function + " is not available in SCADAOps");
        }
        // Missing required parameters are reported before unknown ones. If required a is absent
        // and an undeclared z is given, the message names a.
        for (var parameter : definition.parameters()) {
            if (parameter.required() && !args.containsKey(parameter.name())) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "system." + namespace + "." + function + "() needs " + parameter.name());
            }
        }
        // Every supplied key must match a declared parameter name exactly. Any extra key fails the
        // call before the module is invoked.
        for (var given : args.keySet()) {
            if (definition.parameters().stream().noneMatch(p -> p.name().equals(given))) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "system." + namespace + "." + function + "() has no parameter " + given);
            }
        }
        String result;
        try {
            // Arguments travel to the module as a JSON string, and its answer comes back as JSON
            // text.
            result = selected.call(context, function, Json.render(args));
        } catch (Failure failure) {
            // A module's own failure passes through unchanged.
            throw failure;
        } catch (RuntimeException failure) {
            // The cause may be an exception rendered from module code, so it
            // stays in the log only; the payload names the function alone.
            LOG.log(System.Logger.Level.WARNING,
                    "system." + namespace + "." + function + " failed in its module", failure);
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "system." + namespace + "." + function + " failed");
        }
        // A null answer is the successful null result, distinct from the UNAVAILABLE failure.
        if (result == null) return null;
        // The limit is measured in UTF-8 bytes, not characters: 1,048,576 bytes. For example,
        // 600,000 two-byte characters make 1,200,000 bytes and are refused. The check runs before
        // parsing, so oversized text is never parsed.
        if (result.getBytes(StandardCharsets.UTF_8).length > 1048576) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                    "system." + namespace + "." + function
                            + " returned more than the result limit");
        }
        try {
            // Any parse failure becomes UNAVAILABLE. The log records only the function, never the
            // returned text.
            return Json.parse(result);
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING,
                    "system." + namespace + "." + function + " returned text that is not JSON");
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "system." + namespace + "." + function + " returned no JSON");
        }
    }
}
