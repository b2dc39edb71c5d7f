/*
 * Decides whether an alarm status passes an alarm filter, and orders statuses for display. matches
 * runs its tests in a fixed order and returns false at the first one that fails. underPrefix and
 * contains are the helpers it uses for the path test and the text test. ORDER stands on its own
 * and shares no state with the other members.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;

import java.util.Comparator;
import java.util.Locale;

/** Filtering and ordering of alarm statuses. */
final class Filters {
    private Filters() {
    }

    /** Highest priority first, then most recently active, then by occurrence id. */
    static final Comparator<AlarmStatus> ORDER =
        Comparator.<AlarmStatus, Integer>comparing(s -> s.priority().ordinal())
            .reversed()
            .thenComparing(AlarmStatus::activeTime, Comparator.reverseOrder())
            .thenComparing(AlarmStatus::occurrenceId);

    /**
     * Every criterion that is set must hold. An unset criterion lets everything through: empty
     * states, null minPriority, null providerId, null or slash-only prefix, and null or empty
     * text. The text test comes last, and its result alone decides the outcome.
     */
    static boolean matches(AlarmFilter f, AlarmStatus s) {
        if (s.shelved() && !f.includeShelved()) {
            return false;
        }
        if (!f.states().isEmpty() && !f.states().contains(s.state())) {
            return false;
        }
        // Enum compareTo follows declaration order, so a status whose priority is declared earlier
        // than minPriority fails.
        if (f.minPriority() != null && s.priority().compareTo(f.minPriority()) < 0) {
            return false;
        }
        if (f.providerId() != null && !f.providerId().equals(s.providerId())) {
            return false;
        }
        if (!underPrefix(s.sourcePath(), f.pathPrefix())) {
            return false;
        }
        if (f.text() != null && !f.text().isEmpty()) {
            String needle = f.text().toLowerCase(Locale.ROOT);
            return contains(s.name(), needle)
                || contains(s.label(), needle)
                || contains(s.sourcePath(), needle);
        }
        return true;
    }

    /** Path boundary semantics: {@code Area/Cell} includes {@code Area/Cell/Pump01}. */
    static boolean underPrefix(String path, String prefix) {
        if (prefix == null) {
            return true;
        }
        String p = prefix;
        // Slashes are trimmed from both ends, so "/Area/Cell/" behaves as "Area/Cell". A prefix
        // made only of slashes ends up empty and matches every path.
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        if (p.isEmpty()) {
            return true;
        }
        // The appended "/" keeps "Area/Cell" from matching "Area/Cell2" while still matching
        // "Area/Cell/Pump01".
        return path.equals(p) || path.startsWith(p + "/");
    }

    private static boolean contains(String text, String needle) {
        // A null field never matches. Only the text is lower-cased here, because matches has
        // already lower-cased the needle.
        return text != null && text.toLowerCase(Locale.ROOT).contains(needle);
    }
}
