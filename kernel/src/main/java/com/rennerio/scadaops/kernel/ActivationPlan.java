/*
 * Immutable record pinning resource and package digests, checked on construction. canonicalJson
 * writes it with sorted keys and hex digests. parse goes back through the same constructor, so
 * stored plans get the same checks.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The resources and packages a candidate configuration depends on, pinned by
 * digest.
 *
 * @param resources resource digests, keyed by resource ID
 * @param packages  artifact digests, keyed by module ID
 */
public record ActivationPlan(Map<UUID, com.rennerio.scadaops.sdk.Digest> resources,
		Map<String, com.rennerio.scadaops.sdk.Digest> packages) {

    /**
     * The maps are copied first, so later changes to the caller's maps cannot reach the record.
     * Limits are 10,000 resources and 256 packages. A module ID must be 2 to 256 characters: a
     * lowercase letter, then lowercase letters, digits, dots or hyphens, so "a" alone is rejected.
     */
    public ActivationPlan {
        resources = Map.copyOf(resources);
        packages = Map.copyOf(packages);
        if (resources.size() > 10_000 || packages.size() > 256) {
            throw new com.rennerio.scadaops.sdk.Failure(
            		com.rennerio.scadaops.sdk.Failure.Code.CAPACITY_EXHAUSTED,
            		"Deployment lock too large");
        }
        for (String id : packages.keySet()) {
            if (!id.matches("[a-z][a-z0-9.-]{1,255}")) {
            	throw new IllegalArgumentException("Invalid module ID");
            }
        }
    }

    /** Canonical JSON form, with digests as hex. */
    public String canonicalJson() {
        // TreeMaps sort the keys, so the same plan always yields the same string whatever order
        // the stored maps iterate in.
        Map<String, String> r = new TreeMap<>();
        Map<String, String> p = new TreeMap<>();
        resources.forEach((k, v) -> r.put(k.toString(), v.hex()));
        packages.forEach((k, v) -> p.put(k, v.hex()));
        return com.rennerio.scadaops.kernel.CanonicalJson.canonicalObject(
        		com.rennerio.scadaops.kernel.CanonicalJson.encode(Map.of(
        				"resources", r, "packages", p)));
    }

    /** Parses stored JSON with exactly a resources and a packages object. */
    static ActivationPlan parse(String json) {
        JsonNode n = com.rennerio.scadaops.kernel.CanonicalJson.object(json);
        Map<java.util.UUID, com.rennerio.scadaops.sdk.Digest> r =
        		new java.util.HashMap<>();
        Map<String, com.rennerio.scadaops.sdk.Digest> p =
        		new java.util.HashMap<>();
        // Exactly two top-level members are allowed; an extra member is rejected even when both
        // required objects are present.
        if (n.size() != 2 || !n.path("resources").isObject()
        		|| !n.path("packages").isObject()) {
            throw new com.rennerio.scadaops.sdk.Failure(
            		com.rennerio.scadaops.sdk.Failure.Code.INVALID_CONFIGURATION,
            		"Invalid deployment lock");
        }
        // A key that is not a UUID throws IllegalArgumentException from UUID.fromString, not the
        // INVALID_CONFIGURATION Failure above.
        n.get("resources").properties().forEach(e -> r.put(
        		java.util.UUID.fromString(e.getKey()),
        		new com.rennerio.scadaops.sdk.Digest(e.getValue().asText())));
        n.get("packages").properties().forEach(e -> p.put(
        		e.getKey(),
        		new com.rennerio.scadaops.sdk.Digest(e.getValue().asText())));
        return new ActivationPlan(r, p);
    }
}
