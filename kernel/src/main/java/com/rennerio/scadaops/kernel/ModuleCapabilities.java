/*
 * Keeps each module's recorded capability decision (version, capability set, who accepted it, when
 * and why) in memory, loaded from and saved to one JSON object text through the supplied load and
 * store functions. The constructor loads right away, and `reload` swaps in the whole parsed set or
 * keeps the previous one if parsing fails. `accept` reloads, adds or replaces one decision, and
 * writes every decision back as canonical JSON. Lookups read the concurrent map without locking,
 * while `reload` and `accept` are synchronized against each other.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class ModuleCapabilities {
    static final String SETTING = "module.capabilities";
    private final Supplier<Optional<String>> load;
    private final Consumer<String> store;
    /**
     * Keyed by module id; a `ConcurrentHashMap` so the unsynchronized lookups can run while a
     * synchronized reload or accept replaces entries.
     */
    private final Map<String, Decision> decisions = new ConcurrentHashMap<>();
    /** Whether the most recent load or parse of the stored text failed. */
    private boolean loadFailed;

    public record Decision(String moduleId, String version, Set<String> capabilities, String by, Instant at, String why) {
    }

    ModuleCapabilities(Supplier<Optional<String>> load, Consumer<String> store) {
        this.load = load; this.store = store; reload();
    }

    synchronized void reload() {
        try {
            Optional<String> text = load.get();
            // Built off to the side so a parse failure partway through leaves the current
            // decisions untouched.
            Map<String, Decision> next = new HashMap<>();
            if (text.isPresent()) {
                JsonNode root = CanonicalJson.object(text.get());
                for (final Iterator<String> names = root.fieldNames(); names.hasNext();) {
                    String id = names.next(); JsonNode d = root.path(id);
                    Set<String> caps = new TreeSet<>();
                    // A missing or non-array `capabilities` member iterates as empty under
                    // Jackson, giving an empty capability set rather than an error.
                    for (JsonNode c : d.path("capabilities")) caps.add(c.asText());
                    // Missing `version`, `by` and `why` become empty strings and a missing `at`
                    // becomes the epoch; an unparsable `at` throws and so discards the whole
                    // reload.
                    next.put(id, new Decision(id, d.path("version").asText(""), Set.copyOf(caps), d.path("by").asText(""),
                            Instant.parse(d.path("at").asText(Instant.EPOCH.toString())), d.path("why").asText("")));
                }
            }
            // Replaces the map wholesale, so modules no longer present in the stored text lose
            // their decision.
            decisions.keySet().retainAll(next.keySet()); decisions.putAll(next);
            loadFailed = false;
        } catch (RuntimeException ignored) {
            // Previous decisions remain effective until a valid replacement is loaded.
            loadFailed = true;
        }
    }

    /** Accepted capabilities; Optional.empty means no decision is recorded for the module. */
    public Optional<Set<NamespacedId>> accepted(String moduleId) {
        Decision d = decisions.get(moduleId); if (d == null) return Optional.empty();
        // Capability strings are converted to `NamespacedId` on every call; the result is an
        // immutable copy the caller cannot change.
        Set<NamespacedId> out = new HashSet<>(); for (String c : d.capabilities()) out.add(new NamespacedId(c));
        return Optional.of(Set.copyOf(out));
    }

    public Optional<Decision> decision(String moduleId) { return Optional.ofNullable(decisions.get(moduleId)); }
    public List<Decision> all() { return List.copyOf(decisions.values()); }

    /**
     * Returns the requested capabilities, sorted and without duplicates, that the module's
     * decision does not hold; with no decision, every requested one is missing.
     */
    public List<String> missing(String moduleId, Collection<String> requested) {
        Decision d = decisions.get(moduleId); List<String> out = new ArrayList<>();
        // Example: requested ["b","a","b"] against a decision holding {"a"} yields ["b"]; with no
        // decision it yields ["a","b"].
        for (String c : new TreeSet<>(requested)) if (d == null || !d.capabilities().contains(c)) out.add(c);
        return out;
    }

    synchronized Decision accept(String moduleId, String version, Collection<String> capabilities,
            String by, String why) {
        // Reloads first so the write merges with the latest stored decisions instead of
        // overwriting them with a stale in-memory copy.
        reload();
        if (loadFailed) throw new IllegalStateException("stored capability decisions could not be loaded");
        // Duplicate capabilities collapse; the time recorded is always the moment of acceptance,
        // not anything the caller supplies.
        Decision decision = new Decision(moduleId, version, Set.copyOf(new TreeSet<>(capabilities)), by, Instant.now(), why);
        decisions.put(moduleId, decision);
        ObjectNode root = WireJsonNodes.object();
        // Serializes every decision, not just the new one, because the store receives the complete
        // object each time.
        for (Decision d : decisions.values()) {
            ObjectNode node = root.putObject(d.moduleId()); node.put("version", d.version());
            ArrayNode caps = node.putArray("capabilities"); for (String c : new TreeSet<>(d.capabilities())) caps.add(c);
            node.put("by", d.by()); node.put("at", d.at().toString()); node.put("why", d.why());
        }
        store.accept(CanonicalJson.canonicalObject(root.toString()));
        return decision;
    }

    /**
     * Holds one shared `ObjectMapper` used only to create empty object nodes for serialization.
     */
    static final class WireJsonNodes {
        private static final ObjectMapper JSON = new ObjectMapper();
        static ObjectNode object() { return JSON.createObjectNode(); }
    }
}
