/*
 * The contract for a configuration resource type: its id and schema, how changes take effect, and
 * validation that returns the resource ids a body references. The lookup-aware validate falls back
 * to body-only validation unless overridden.
 */
package com.rennerio.scadaops.sdk;

import java.util.Set;
import java.util.UUID;

public interface ResourceType {
    enum Activation {
        /** The revision takes effect with a deployment. */
        DEPLOYMENT,
        /** Deliver the revision to the responsible module through live watch. */
        LIVE
    }

    NamespacedId typeId();
    int schemaVersion();
    Digest schemaDigest();

    /** How a change to this type takes effect; {@link Activation#DEPLOYMENT} by default. */
    default Activation activation() { return Activation.DEPLOYMENT; }

    /** The type's JSON Schema, or null when none is given. */
    default String schemaJson() { return null; }

    /**
     * Semantic validation of a resource body.
     *
     * @return referenced resource IDs
     */
    Set<UUID> validate(String canonicalBodyJson);

    /**
     * Validate with access to other resources. Delegates to
     * {@link #validate(String)} by default.
     */
    default Set<UUID> validate(UUID rootResourceId, String canonicalBodyJson,
            ResourceLookup currentRevisions) {
        // The default ignores both the root id and the lookup, so any check that spans resources
        // needs an override.
        return validate(canonicalBodyJson);
    }
}
