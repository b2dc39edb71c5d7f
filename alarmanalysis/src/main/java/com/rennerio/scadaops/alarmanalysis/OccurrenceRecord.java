package com.rennerio.scadaops.alarmanalysis;

import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;

import java.time.Instant;
import java.util.UUID;

/**
 * One folded alarm occurrence, from its activation to its close (cleared and acknowledged) or its
 * end by removal or disabling. Times unknown to the window are null; the durations that need two
 * known times are null without them. observedActiveMs and shelvedMs are clipped to the window and
 * the scan horizon.
 */
public record OccurrenceRecord(
        UUID occurrenceId,
        UUID alarmId,
        String name,
        String sourcePath,
        String displayPath,
        AlarmPriority priority,
        Instant firstSeen,
        Instant activeAt,
        Instant ackedAt,
        String ackedBy,
        Instant clearedAt,
        Instant closedAt,
        Instant endedAt,
        AlarmEvent.Kind endedBy,
        boolean startedBeforeWindow,
        boolean openAtEnd,
        boolean unacknowledgedAtEnd,
        Long activeMs,
        Long timeToAckMs,
        Long timeToCloseMs,
        long shelvedMs,
        long observedActiveMs,
        int notes) {

    /** The activation time, or the first event seen for an occurrence activated before the window. */
    public Instant sortTime() {
        return activeAt != null ? activeAt : firstSeen;
    }

    /** True when the occurrence's ACTIVE transition was in the scan. */
    public boolean activatedInWindow() {
        return !startedBeforeWindow;
    }
}
