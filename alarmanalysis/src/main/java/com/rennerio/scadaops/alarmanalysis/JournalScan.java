/*
 * Pages the journal over a window in ascending order and reports what the pages covered: the span
 * before the journal's retention, the span after now, and the rest of the window when the event
 * budget cut the scan short are gaps, and the horizon is the last instant facts hold for.
 */
package com.rennerio.scadaops.alarmanalysis;

import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.JournalPage;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Journal paging for the analyzers. */
public final class JournalScan {

    private JournalScan() {}

    /** Hands each event of the window, oldest first, to {@code sink}, at most {@code maxEvents}. */
    public static Coverage scan(
            JournalReader reader, AnalysisWindow window, Instant now, int maxEvents, Consumer<AlarmEvent> sink) {
        long scanned = 0;
        boolean truncated = false;
        Instant oldest = null;
        Instant last = null;
        JournalPage page;
        String cursor = null;
        do {
            // One more than the remaining budget shows whether anything lies beyond it.
            int limit = (int) Math.max(1, Math.min(1_000L, maxEvents - scanned + 1));
            page = reader.read(window.page(cursor, limit));
            for (AlarmEvent event : page.events()) {
                if (scanned >= maxEvents) {
                    truncated = true;
                    break;
                }
                sink.accept(event);
                scanned++;
                if (oldest == null) oldest = event.time();
                last = event.time();
            }
            cursor = page.events().isEmpty() ? null : page.nextCursor();
        } while (cursor != null && !truncated);
        return coverage(window, now, page, scanned, truncated, last, oldest);
    }

    /** The coverage of the window from the journal's retention alone, reading no events. */
    public static Coverage retention(JournalReader reader, AnalysisWindow window, Instant now) {
        JournalPage page = reader.read(window.page(null, 1));
        return coverage(window, now, page, 0, false, null, null);
    }

    private static Coverage coverage(
            AnalysisWindow window, Instant now, JournalPage page, long scanned, boolean truncated, Instant last,
            Instant oldest) {
        Instant from = window.from();
        // Facts hold up to the window end, or up to now when the window reaches into the future.
        Instant held = now.isBefore(window.to()) ? (now.isAfter(from) ? now : from) : window.to();
        // A scan cut short holds facts only up to the last event it handed on.
        Instant horizon = !truncated ? held : last != null && last.isAfter(from) ? last : from;
        List<Coverage.Gap> gaps = new ArrayList<>();
        Instant retained = page.retainedFrom();
        if (retained != null && retained.isAfter(from)) {
            gaps.add(new Coverage.Gap(from, retained.isBefore(window.to()) ? retained : window.to(),
                    Coverage.Reason.RETENTION));
        }
        if (truncated && horizon.isBefore(held)) {
            gaps.add(new Coverage.Gap(horizon, held, Coverage.Reason.TRUNCATED));
        }
        if (held.isBefore(window.to())) {
            gaps.add(new Coverage.Gap(held, window.to(), Coverage.Reason.NOT_HELD));
        }
        return new Coverage(retained, oldest, gaps, scanned, truncated, horizon, page.pendingEvents());
    }
}
