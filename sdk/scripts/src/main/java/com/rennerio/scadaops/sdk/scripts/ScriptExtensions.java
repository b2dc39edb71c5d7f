/*
 * Contract for a registry of script extension namespaces. register adds a ScriptNamespace on
 * behalf of an invocation and returns an AutoCloseable whose close undoes that registration, while
 * namespaces lists the descriptors that an invocation can see. The twelve RESERVED names all
 * satisfy ScriptNamespace.NAMESPACE_PATTERN.
 */
package com.rennerio.scadaops.sdk.scripts;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.List;
import java.util.Set;

/**
 * Registry of script extension namespaces. Bundles register {@link ScriptNamespace}s here so that
 * scripts can call their functions.
 */
public interface ScriptExtensions {

    NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.scripts/extensions");

    NamespacedId EXTEND = new NamespacedId("com.rennerio.scadaops/scripts.extend");

    /** Namespace names reserved for the built-in script modules. */
    java.util.Set<String> RESERVED = java.util.Set.of(
            "system", "tag", "model", "db", "event", "util", "alarm", "history",
            "date", "dataset", "qualified", "scripterror");

    /** Registers a namespace; the returned handle is closed to undo the registration. */
    AutoCloseable register(Invocation invocation, ScriptNamespace namespace);

    /** The descriptors of the namespaces visible to the invocation. */
    List<ScriptNamespace.Descriptor> namespaces(Invocation invocation);
}
