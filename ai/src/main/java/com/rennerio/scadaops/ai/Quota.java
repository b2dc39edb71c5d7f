/*
 * Enforces an optional per-minute request limit and an optional per-UTC-day token limit for one
 * connection. admit() runs before a call and records it in a sliding one-minute window, and used()
 * adds the call's tokens afterward. Every method is synchronized over the shared counters and
 * rolls the day first, so the token total resets at the first call after UTC midnight.
 */
package com.rennerio.scadaops.ai;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayDeque;

/**
 * The per-connection ceilings on requests per minute and tokens per UTC day, measured and
 * enforced here. The state is held in memory only.
 */
final class Quota {

    private final Integer requestsPerMinute;
    private final Long tokensPerDay;
    private final Clock clock;

    private final ArrayDeque<Instant> recent = new ArrayDeque<>();
    private LocalDate day;
    private long tokens;

    /**
     * A null limit turns that check off.
     */
    Quota(Integer requestsPerMinute, Long tokensPerDay, Clock clock) {
        this.requestsPerMinute = requestsPerMinute;
        this.tokensPerDay = tokensPerDay;
        this.clock = clock;
    }

    /**
     * Checks a call is allowed to start and, if so, counts it.
     *
     * @return why the call is refused, or null when it may proceed
     */
    synchronized String admit() {
        Instant now = clock.instant();
        rollDay(now);
        // The check uses tokens already counted, so one call can push the total past the ceiling;
        // the next admit then refuses.
        if (tokensPerDay != null && tokens >= tokensPerDay) {
            return "the connection used its " + tokensPerDay + " tokens of the day (UTC)";
        }
        if (requestsPerMinute != null) {
            Instant start = now.minusSeconds(60);
            // Timestamps at or before now minus 60 s drop out: one at 10:00:00 is gone when admit
            // runs at 10:01:00.
            while (!recent.isEmpty() && !recent.peekFirst().isAfter(start)) {
                recent.pollFirst();
            }
            if (recent.size() >= requestsPerMinute) {
                return "the connection made its " + requestsPerMinute + " requests of the minute";
            }
            // Refused calls return earlier and are never added to the window.
            recent.addLast(now);
        }
        return null;
    }

    /** Counts tokens after a call. A request that failed still spent against the minute ceiling. */
    synchronized void used(long count) {
        rollDay(clock.instant());
        tokens += count;
    }

    /** Tokens used in the current UTC day. */
    synchronized long tokensToday() {
        rollDay(clock.instant());
        return tokens;
    }

    private void rollDay(Instant now) {
        LocalDate today = LocalDate.ofInstant(now, ZoneOffset.UTC);
        if (!today.equals(day)) {
            day = today;
            tokens = 0;
        }
    }
}
