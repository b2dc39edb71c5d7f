/*
 * Turns a trigger's tag path strings into signal descriptors from the model catalogue, adding any
 * string it cannot resolve to the caller's unresolved list instead of failing. Each path is parsed
 * by TagPaths, and its provider is looked up among the known providers and the project's binding.
 * Exact paths are grouped per provider and resolved with one catalog.resolve call each once every
 * path has been seen. Wildcard paths are expanded at once by paging catalog.browse and then
 * describing the collected signal ids. The invocation supplier is asked again for every catalogue
 * call, and a catalogue Failure affects only the paths of that one call.
 */
package com.rennerio.scadaops.scripts;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.NamespaceNode;
import com.rennerio.scadaops.sdk.models.NamespacePage;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Resolves Ignition tag paths carried by a trigger to signal descriptors,
 * one catalogue call per provider for exact paths. An unparseable or
 * unknown provider keeps the path unresolved.
 */
final class PathTriggers {

    /** Cap on the signals a folder expansion collects. */
    static final int MAX_FOLDER = 10_000;

    private final ModelCatalog catalog;
    private final Supplier<Invocation> invocation;
    /**
     * Known providers keyed by id; only passed on to TagPaths.provider for name resolution.
     */
    private final Map<UUID, SignalProvider.Provider> providers;

    PathTriggers(ModelCatalog catalog, Supplier<Invocation> invocation,
                 Map<UUID, SignalProvider.Provider> providers) {
        this.catalog = catalog;
        this.invocation = invocation;
        this.providers = providers;
    }

    List<SignalDescriptor> resolve(List<String> paths, TagPaths.Ignition ignition,
                                   List<String> unresolved) {
        // Order of results: wildcard expansions are appended as the loop meets them, and exact
        // matches are appended afterwards, grouped by provider in first-seen order.
        var out = new ArrayList<SignalDescriptor>();
        // Exact paths batch per provider (one catalogue call each).
        var exact = new LinkedHashMap<UUID, Map<String, String>>();
        for (var raw : paths) {
            var parsed = TagPaths.parse(raw);
            UUID provider = providerOrNull(parsed.provider(), ignition);
            if (provider == null) {
                unresolved.add(raw);
                continue;
            }
            if (wildcard(parsed.path())) {
                folder(provider, raw, parsed.path(), out, unresolved);
                continue;
            }
            // Keyed by parsed path and mapped to the raw string. Two raw strings that parse to the
            // same path on the same provider share one entry, and the later raw string replaces
            // the earlier one.
            exact.computeIfAbsent(provider, k -> new LinkedHashMap<>())
                    .put(parsed.path(), raw);
        }
        for (var entry : exact.entrySet()) {
            tags(entry.getKey(), entry.getValue(), out, unresolved);
        }
        return out;
    }

    /** A single trailing segment, or the whole provider. */
    static boolean wildcard(String path) {
        return path.equals("*") || path.endsWith("/*");
    }

    /**
     * The provider a handle names, never throwing: an unknown or unparseable
     * provider is an unresolved path, not a failed load.
     */
    private UUID providerOrNull(String text, TagPaths.Ignition ignition) {
        try {
            // Only Failure is converted to null; any other exception from TagPaths still
            // propagates out of resolve.
            return TagPaths.provider(text, providers, ignition);
        } catch (Failure unknown) {
            return null;
        }
    }

    /**
     * Several tags on one provider; a lookup failure leaves all of them
     * unresolved.
     */
    private void tags(UUID provider, Map<String, String> rawByPath,
                      List<SignalDescriptor> out, List<String> unresolved) {
        Map<String, SignalDescriptor> found;
        try {
            // One batch per provider, sent as the set of parsed paths; the returned map is keyed
            // by those same paths.
            found = catalog.resolve(invocation.get(), provider, rawByPath.keySet());
        } catch (Failure failure) {
            // A failed batch marks every raw string of that provider unresolved, and none of them
            // reach out.
            unresolved.addAll(rawByPath.values());
            return;
        }
        for (var e : rawByPath.entrySet()) {
            // A path absent from the catalogue's answer is unresolved on its own, without
            // affecting the rest of the batch.
            var d = found.get(e.getKey());
            if (d == null) unresolved.add(e.getValue());
            else out.add(d);
        }
    }

    /**
     * Every signal under a folder (or everything on the provider), paged
     * and capped.
     */
    private void folder(UUID provider, String raw, String path,
                        List<SignalDescriptor> out, List<String> unresolved) {
        String folder = path.equals("*") ? "" : path.substring(0, path.length() - 2);
        var ids = new ArrayList<UUID>();
        try {
            String cursor = null;
            do {
                // A null cursor asks for the first page, and each page requests up to 500 nodes.
                var page = catalog.browse(invocation.get(), provider, folder, cursor, 500);
                for (var node : page.nodes()) {
                    // Only SIGNAL nodes are collected; nodes of other kinds are skipped, not
                    // expanded here.
                    if (node.kind() == NamespaceNode.Kind.SIGNAL) ids.add(node.id());
                }
                cursor = page.nextCursor();
            } while (cursor != null && ids.size() < MAX_FOLDER);
            // Describe in batches of a thousand.
            for (int start = 0; start < ids.size(); start += 1000) {
                int end = Math.min(ids.size(), start + 1000);
                out.addAll(catalog.describe(invocation.get(), ids.subList(start, end)));
            }
        } catch (Failure failure) {
            unresolved.add(raw);
        }
    }
}
