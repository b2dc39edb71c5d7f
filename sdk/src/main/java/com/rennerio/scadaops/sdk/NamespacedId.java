/*
 * A checked namespace/name identifier that sorts and prints as its raw string.
 */
package com.rennerio.scadaops.sdk;

/** Owner-namespaced, case-sensitive capability and contract identifier. */
public record NamespacedId(String value) implements Comparable<NamespacedId> {
    public NamespacedId {
        // example.mod/users.read passes. A one-letter namespace, uppercase in the namespace, or
        // more than 256 chars throws.
        if (value == null || value.length() > 256 ||
            !value.matches("[a-z][a-z0-9.-]+/[a-zA-Z0-9._-]+"))
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid namespaced identifier");
    }
    @Override public int compareTo(NamespacedId other) { return value.compareTo(other.value); }
    @Override public String toString() { return value; }
}
