/*
 * Holds a chart's variable values as an ordered map by name and, beside it, the set of tag ids
 * each variable was read from. remove drops both together, tag replaces or clears one variable's
 * set, and the readers return copies or a merged set.
 */
package com.rennerio.scadaops.workflows;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A chart's variables with the tags each of them was read from.
 *
 * <p>The tags are remembered per variable, not as a flat set.</p>
 */
final class Variables extends LinkedHashMap<String, TypedValue> {

    private static final long serialVersionUID = 1L;

    /**
     * Kept out of the serialized form; it is keyed by variable name but filled only through tag.
     */
    private final transient Map<String, Set<UUID>> tags = new LinkedHashMap<>();

    /** The tags {@code name} was read from — empty when it reads nothing. */
    Set<UUID> tagsOf(String name) {
        Set<UUID> of = tags.get(name);
        // Returns an immutable copy, so callers cannot change the stored set.
        return of == null ? Set.of() : Set.copyOf(of);
    }

    /** Every tag any variable was read from. */
    Set<UUID> allTags() {
        Set<UUID> out = new LinkedHashSet<>();
        for (Set<UUID> of : tags.values()) {
            out.addAll(of);
        }
        return out;
    }

    void tag(String name, Collection<UUID> from) {
        // Null or empty clears the entry, so tagsOf then returns an empty set and allTags skips
        // the variable.
        if (from == null || from.isEmpty()) {
            tags.remove(name);
        } else {
            tags.put(name, new LinkedHashSet<>(from));
        }
    }

    @Override
    public TypedValue remove(Object key) {
        // Clears the variable's tag set as well, so the tag lookups no longer report tags for a
        // removed variable.
        tags.remove(key);
        return super.remove(key);
    }
}
