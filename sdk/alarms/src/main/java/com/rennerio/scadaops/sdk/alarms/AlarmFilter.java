/*
 * Holds alarm query criteria. States become an immutable copy, null becomes an empty set, and the
 * text criteria have length caps. ALL sets every criterion to empty, null or false.
 */
package com.rennerio.scadaops.sdk.alarms;

import java.util.Set;
import java.util.UUID;

public record AlarmFilter(
        Set<AlarmState> states,
        AlarmPriority minPriority,
        UUID providerId,
        String pathPrefix,
        String text,
        boolean includeShelved) {
    public static final AlarmFilter ALL = new AlarmFilter(Set.of(), null, null, null, null, false);

    public AlarmFilter {
        // Set.copyOf rejects null elements, so a set containing null fails here.
        states = states == null ? Set.of() : Set.copyOf(states);
        if (pathPrefix != null && pathPrefix.length() > 1024) {
            throw new IllegalArgumentException("Path prefix too long");
        }
        if (text != null && text.length() > 256) {
            throw new IllegalArgumentException("Text too long");
        }
    }
}
