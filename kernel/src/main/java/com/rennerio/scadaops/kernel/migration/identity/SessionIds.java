/*
 * Hands out resource ids for one session and scope, and remembers each source it hands an id to.
 * Lookup tries adopted, fixed, mapped and moved entries before falling back to a name-based id.
 */
package com.rennerio.scadaops.kernel.migration.identity;

import com.rennerio.scadaops.kernel.ignition.IdSource;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Ids for the sources of one scope. Adopted, fixed, mapped and moved identities are kept, so a
 * second import updates rather than duplicates; anything new gets a deterministic id namespaced
 * by the session and scope.
 */
final class SessionIds implements IdSource {

    private final UUID sessionId;
    private final String scope;
    private final Map<String, Identity> mapped;
    private final Map<String, UUID> adopted;
    private final Map<String, UUID> fixed;
    private final Map<String, Identity> moved;
    private final Map<String, Source> byKey = new LinkedHashMap<>();
    private final Map<UUID, Source> byId = new HashMap<>();

    SessionIds(UUID sessionId, String scope, Map<String, Identity> mapped, Map<String, UUID> adopted) {
        this(sessionId, scope, mapped, adopted, Map.of(), Map.of());
    }

    SessionIds(UUID sessionId, String scope, Map<String, Identity> mapped,
               Map<String, UUID> adopted, Map<String, UUID> fixed,
               Map<String, Identity> moved) {
        this.sessionId = sessionId;
        this.scope = scope;
        this.mapped = Map.copyOf(mapped);
        this.adopted = Map.copyOf(adopted);
        this.fixed = Map.copyOf(fixed);
        this.moved = Map.copyOf(moved);
    }

    /**
     * This is the only path that registers a source, so source and sources see only keys resolved
     * here, not ones looked up through idFor.
     */
    @Override
    public UUID id(Source source) {
        UUID id = idFor(source.key());
        byKey.put(source.key(), source);
        byId.put(id, source);
        return id;
    }

    /** The id a source keyed with `key` resolves to, whether or not it has been seen. */
    UUID idFor(String key) {
        // Explicitly adopted ids come first.
        UUID chosen = adopted.get(key);
        if (chosen != null) return chosen;
        UUID pinned = fixed.get(key);
        if (pinned != null) return pinned;
        Identity known = mapped.get(key);
        if (known != null) return known.resourceId();
        // A source moved from an earlier identity keeps its id.
        Identity earlier = moved.get(key);
        if (earlier != null) return earlier.resourceId();
        return derived(key);
    }

    /** A name-based id from the session, the scope and the key. */
    UUID derived(String key) {
        // For example, session S, scope "project:Plant" and key "PROJECT:Plant" always hash
        // "S|project:Plant|PROJECT:Plant" to the same version-3 UUID.
        String text = sessionId + "|" + scope + "|" + key;
        return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The source an id was handed out for, so a created resource can be attributed in the plan. */
    Source source(UUID id) {
        return byId.get(id);
    }

    boolean seen(String key) {
        return byKey.containsKey(key);
    }

    Map<String, Source> sources() {
        // A snapshot in registration order; later registrations do not show in it.
        return Collections.unmodifiableMap(new LinkedHashMap<>(byKey));
    }
}
