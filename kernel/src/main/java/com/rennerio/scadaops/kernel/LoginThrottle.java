/*
 * Slows repeated login failures by keeping two independent counters, one under the account key and
 * one under the address key, each with its own number of free failures. check refuses with
 * Throttled while either key's delay, measured from its last failure, is still running. failure
 * adds one to both keys, and success clears only the account key. Counters lapse an hour after
 * their last failure, and the map is pruned when it reaches MAX_ENTRIES. Every method locks the
 * instance, which guards the map.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Slows credential guessing.
 *
 * <p>Counters are keyed by the account and by the address, with a delay that grows with
 * consecutive failures and a number of free failures before it starts.
 *
 * <p>Keyed rather than global, and bounded rather than growing.
 */
public final class LoginThrottle {

    /**
     * Thrown when an attempt is refused for now. Carries no reason beyond the wait.
     */
    public static final class Throttled extends RuntimeException {

        private static final long serialVersionUID = 1L;

        private final transient Duration retryAfter;

        Throttled(Duration retryAfter) {
            super("Too many login attempts; retry later");
            this.retryAfter = retryAfter;
        }

        /** The failure code reported for a refusal. */
        public Failure.Code code() {
            // Refusals report a capacity code, not an authentication one.
            return Failure.Code.CAPACITY_EXHAUSTED;
        }

        public Duration retryAfter() {
            return retryAfter;
        }
    }

    /**
     * @param failures consecutive failures since the last success, or since the window lapsed
     * @param last     when the most recent one happened
     */
    private record Entry(int failures, Instant last) {
    }

    /** Longest wait ever asked of a client. */
    private static final Duration MAX_DELAY = Duration.ofMinutes(15);

    /** How long a failure count is kept after the last failure. */
    private static final Duration FORGET = Duration.ofHours(1);

    /**
     * Bound on keys held at once.
     */
    private static final int MAX_ENTRIES = 100_000;

    private final Clock clock;

    /** Failures allowed before the wait begins. */
    private final int userFree;
    private final int addressFree;

    private final Map<String, Entry> entries = new HashMap<>();

    LoginThrottle(Clock clock) {
        // Defaults: 5 free failures per account, 20 per address.
        this(clock, 5, 20);
    }

    LoginThrottle(Clock clock, int userFree, int addressFree) {
        this.clock = Objects.requireNonNull(clock);
        this.userFree = userFree;
        this.addressFree = addressFree;
    }

    /**
     * Refuses while the delay for either key is still running, reporting the longer wait.
     */
    synchronized void check(String userKey, String addressKey) {
        Instant now = clock.instant();
        // remaining also removes a lapsed entry, so check cleans up as it reads.
        Duration wait = remaining(userKey, userFree, now);
        Duration other = remaining(addressKey, addressFree, now);
        // The longer of the two waits is reported, so retrying after it clears both.
        if (other.compareTo(wait) > 0) {
            wait = other;
        }
        if (!wait.isZero()) {
            throw new Throttled(wait);
        }
    }

    /** Counts a failure against both keys. */
    synchronized void failure(String userKey, String addressKey) {
        Instant now = clock.instant();
        if (entries.size() >= MAX_ENTRIES) {
            // Drop entries whose window has lapsed.
            entries.values().removeIf(e -> !now.isBefore(e.last().plus(FORGET)));
        }
        if (entries.size() >= MAX_ENTRIES) {
            // Still full: forget the keys with the fewest failures rather than grow, so the
            // counts furthest along are kept.
            int fewest = entries.values().stream().mapToInt(Entry::failures).min().orElse(0);
            // Every entry tied at the minimum goes; if all share one count, the map is emptied.
            entries.values().removeIf(e -> e.failures() <= fewest);
        }
        for (String key : List.of(userKey, addressKey)) {
            // A new key starts at 1. An existing key adds one and moves its last time to now, so
            // each failure restarts that key's delay. If both keys are the same string, it is
            // counted twice.
            entries.merge(key, new Entry(1, now),
                    (a, b) -> new Entry(a.failures() + 1, now));
        }
    }

    /** A success clears the account's count; the address count is kept. */
    synchronized void success(String userKey) {
        // Keeping the address count means one address trying many accounts is still slowed after a
        // success on one.
        entries.remove(userKey);
    }

    private Duration remaining(String key, int free, Instant now) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return Duration.ZERO;
        }
        if (!now.isBefore(entry.last().plus(FORGET))) {
            entries.remove(key);
            return Duration.ZERO;
        }
        // Example with 5 free: 5 failures wait 1 s, 6 wait 2 s, 15 would wait 1 024 s and are
        // capped at 900 s. Capping the exponent at 20 keeps the shift small for large counts.
        if (entry.failures() < free) {
            return Duration.ZERO;
        }
        // Doubles from one second past the free failures, capped at MAX_DELAY.
        int exponent = Math.min(entry.failures() - free, 20);
        Duration delay = Duration.ofSeconds(1L << exponent);
        if (delay.compareTo(MAX_DELAY) > 0) {
            delay = MAX_DELAY;
        }
        // The wait runs from the last failure, not from now, so a caller that already waited long
        // enough gets zero.
        Duration left = Duration.between(now, entry.last().plus(delay));
        return left.isNegative() ? Duration.ZERO : left;
    }
}
