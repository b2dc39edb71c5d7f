/*
 * Rate-limits the unauthenticated callbacks per source address with fixed one-minute windows. Each
 * window starts with an address's first callback, counts admissions until the minute ends, then
 * starts again. All state sits in a plain HashMap guarded by the synchronized acquire. makeRoom
 * keeps the map at MAX_ADDRESSES keys or fewer whenever a new address arrives.
 */
package com.rennerio.scadaops.kernel.http;

import com.rennerio.scadaops.sdk.Failure;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Limits the unauthenticated notification callbacks per source address, and bounds how many
 * addresses it remembers.
 */
final class CallbackLimiter {

    /** Callbacks admitted per source address and minute. */
    static final int PER_MINUTE = 600;

    /** Distinct addresses remembered at once. */
    static final int MAX_ADDRESSES = 10_000;

    private static final Duration WINDOW = Duration.ofMinutes(1);

    /**
     * The start of an address's current minute and the callbacks admitted in it; replaced, never
     * changed, on each admission.
     */
    private record Window(Instant start, int count) {}

    private final Clock clock;
    private final int perMinute;
    private final Map<String, Window> windows = new HashMap<>();

    CallbackLimiter(Clock clock) {
        this(clock, PER_MINUTE);
    }

    CallbackLimiter(Clock clock, int perMinute) {
        this.clock = Objects.requireNonNull(clock);
        this.perMinute = perMinute;
    }

    /** Admits a callback from this address, or throws once its minute is used up. */
    synchronized void acquire(String remote) {
        Instant now = clock.instant();
        // Callbacks with no address all share one window.
        String key = remote == null ? "" : remote;
        Window window = windows.get(key);
        // A window ends exactly one minute after its start: a callback at start plus 60 seconds
        // opens a fresh window with count 1.
        if (window == null || !now.isBefore(window.start().plus(WINDOW))) {
            // A new address or a fresh minute; a new address may need room first.
            if (window == null) makeRoom(now);
            windows.put(key, new Window(now, 1));
            return;
        }
        // With the default 600, the first callback sets the count to 1 and the next 599 raise it
        // to 600; the 601st within the minute throws, and a refused callback is not counted.
        if (window.count() >= perMinute)
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                    "Too many notification callbacks; retry later");
        windows.put(key, new Window(window.start(), window.count() + 1));
    }

    private void makeRoom(Instant now) {
        // Only new addresses call this, and it does nothing until the map is full.
        if (windows.size() < MAX_ADDRESSES) return;
        windows.values().removeIf(w -> !now.isBefore(w.start().plus(WINDOW)));
        // Every slot still within its minute: abandon accuracy rather than refuse a stranger outright.
        if (windows.size() >= MAX_ADDRESSES) windows.clear();
    }
}
