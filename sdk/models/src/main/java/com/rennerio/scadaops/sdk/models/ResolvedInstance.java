/*
 * One instance with its parameter bindings and member descriptors; the constructor makes immutable
 * copies, sorting parameters by name.
 */
package com.rennerio.scadaops.sdk.models;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * A resolved instance: parameter bindings sorted by name and members as
 * their SignalDescriptor.
 */
public record ResolvedInstance(InstanceSummary summary, Map<String, TypedValue> parameters,
                               List<SignalDescriptor> members,
                               /** Member ids with instance-local overrides. */
                               Set<UUID> overriddenMembers) {
    public ResolvedInstance {
        Objects.requireNonNull(summary);
        // Copying into a TreeMap orders names naturally and detaches the map from the caller's; a
        // null name throws.
        parameters = Collections.unmodifiableMap(new TreeMap<>(parameters));
        members = List.copyOf(members);
        // Set.copyOf collapses duplicate ids.
        overriddenMembers = Set.copyOf(overriddenMembers);
    }
}
