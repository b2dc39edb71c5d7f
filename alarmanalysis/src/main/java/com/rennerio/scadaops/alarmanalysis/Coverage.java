/*
 * Describes how far a scan reached across the window: where data was retained, the oldest event
 * seen, how many events were scanned, whether the event budget cut the scan short, and the horizon
 * up to which facts hold. gaps lists the spans with no facts, each with a reason.
 */
package com.rennerio.scadaops.alarmanalysis;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * What the scanned window actually contained, including the spans
 * that produced no facts.
 */
public record Coverage(
        Instant retainedFrom,
        /** The oldest event the scan observed. */
        Instant oldestEvent,
        /** The spans of the window that produced no facts. */
        List<Coverage.Gap> gaps,
        /** Events scanned. */
        long scannedEvents,
        /** True when the scan stopped at the budget. */
        boolean truncated,
        /** The instant up to which the scan holds facts; never null. */
        Instant horizon,
        long pendingEvents) {
    public Coverage {
        // The gaps are copied, so the record's list cannot be changed through the caller's list.
        gaps = List.copyOf(gaps);
        Objects.requireNonNull(horizon);
    }

    /** True whenever any part of the window produced no facts. */
    public boolean partial() {
        // A single gap of any reason makes the coverage partial.
        return !gaps.isEmpty();
    }

    /** Why a span produced no facts. */
    public enum Reason {
        RETENTION,
        NOT_HELD,
        TRUNCATED
    }

    /** A span that produced no facts, and why. */
    public record Gap(Instant from, Instant to, Reason reason) {
        /**
         * A gap always carries both ends and a reason.
         */
        public Gap {
            Objects.requireNonNull(from);
            Objects.requireNonNull(to);
            Objects.requireNonNull(reason);
        }
    }
}
