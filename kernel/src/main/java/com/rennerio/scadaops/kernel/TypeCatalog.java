/*
 * Read-only view of published extension types: it lists them, looks one up by id and optional
 * version, and validates a canonical body against a type. Empty from validate means no verdict,
 * and the lookup-aware overload falls back to the lookup-free one unless an implementation
 * overrides it. EMPTY answers every call with nothing.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Read access to published extension types.
 */
interface TypeCatalog {
    List<ExtensionRegistry.PublishedType> types();
    Optional<ExtensionRegistry.PublishedType> type(NamespacedId type, Integer version);

    /**
     * Validates a body against the type bound to {@code type}. Empty means no
     * verdict is possible. By default the resource id and lookup are ignored
     * and the lookup-free validation answers.
     */
    default Optional<Set<UUID>> validate(
            NamespacedId type, int version, UUID resourceId, String canonicalBody,
            com.rennerio.scadaops.sdk.ResourceLookup lookup) {
        // The default drops resourceId and lookup, so an implementation that needs them must
        // override this overload.
        return validate(type, version, canonicalBody);
    }

    /**
     * Lookup-free validation of a body against the type bound to {@code type}.
     * Empty means no verdict is possible.
     */
    Optional<Set<UUID>> validate(NamespacedId type, int version, String canonicalBody);

    /** No loaded types. */
    TypeCatalog EMPTY = new TypeCatalog() {
        @Override public List<ExtensionRegistry.PublishedType> types() { return List.of(); }
        @Override public Optional<ExtensionRegistry.PublishedType> type(NamespacedId type, Integer version) { return Optional.empty(); }
        // Because the four-argument default delegates here, EMPTY gives no verdict for either
        // overload.
        @Override public Optional<Set<UUID>> validate(NamespacedId type, int version, String canonicalBody) { return Optional.empty(); }
    };
}
