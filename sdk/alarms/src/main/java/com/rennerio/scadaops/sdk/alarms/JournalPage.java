/*
 * Bundles one journal page: events copied into an immutable list capped at 1000, the next cursor,
 * the retention start, and a pending count that must not be negative.
 */
package com.rennerio.scadaops.sdk.alarms;

import java.time.Instant;
import java.util.List;

/** One bounded page of journal events. */
public record JournalPage(
        List<AlarmEvent> events,
        String nextCursor,
        Instant retainedFrom,
        long pendingEvents) {
    public JournalPage {
        events = List.copyOf(events);
        if (events.size() > 1000) {
            throw new IllegalArgumentException("Page too big");
        }
        if (pendingEvents < 0) {
            throw new IllegalArgumentException("Invalid pending count");
        }
    }
}
