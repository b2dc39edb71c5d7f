/*
 * Resolves the tag paths a project names to signals: the provider part picks a tag provider
 * through the request's tagProviders (the default provider for paths without one), and the
 * rest is looked up among that provider's signal paths.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The signals a project's tag paths point at, per tag provider. */
final class ProjectTags {

    private final Map<String, UUID> providers;
    private final UUID defaultProvider;
    private final Map<UUID, Map<String, UUID>> signals;

    ProjectTags(Map<String, UUID> providers, UUID defaultProvider, Map<UUID, Map<String, UUID>> signals) {
        this.providers = Map.copyOf(providers);
        this.defaultProvider = defaultProvider;
        this.signals = signals;
    }

    /**
     * Every signal path of a namespace read from the provider root: its tags, and the member
     * signals of its UDT instances. The map is a fresh, mutable copy.
     */
    static Map<String, UUID> signalPaths(IgnitionTarget.Namespace namespace) {
        Map<String, UUID> out = new HashMap<>(namespace.tags());
        TypeShapes shapes = new TypeShapes(ImportIndex.of(JsonNodeFactory.instance.arrayNode()), namespace.types());
        namespace.instances().forEach((path, instance) ->
            TypeShapes.signals(instance.id(), shapes.byId(instance.typeId()))
                .forEach((member, id) -> out.put(path + "/" + member, id)));
        return out;
    }

    /** The provider a path names, or the default for a path without one; null when unmapped. */
    UUID provider(IgnitionPaths.TagPath path) {
        if (path.anchor() != IgnitionPaths.Anchor.PROVIDER || path.provider().isEmpty()) {
            return defaultProvider;
        }
        return providers.get(path.provider());
    }

    /** The signal an absolute tag path names, or null. */
    UUID signal(IgnitionPaths.TagPath path) {
        UUID provider = provider(path);
        java.util.List<String> segments = IgnitionPaths.absolute(path, java.util.List.of());
        if (provider == null || segments == null) {
            return null;
        }
        return signals.getOrDefault(provider, Map.of()).get(IgnitionPaths.join(segments));
    }
}
