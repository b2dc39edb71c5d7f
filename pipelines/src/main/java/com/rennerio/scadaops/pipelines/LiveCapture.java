/*
 * Tracks one live capture: how many runs it may still claim, a deadline, and a disarm flag,
 * together with a count of missed runs and the ids of the sessions it opened. All mutable state is
 * guarded by the instance lock. view reports that state according to who asks.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.pipelines.PipelineService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A live capture of a pipeline's runs, bounded by a count, a deadline and being
 * disarmed. */
final class LiveCapture {
    final UUID owner;
    final int count;
    final Instant expiresAt;
    /** The stages the capture will also stop at. */
    final List<String> breakpoints;
    final boolean pauseOnStart;
    private int remaining;
    private int missed;
    private boolean disarmed;
    private final List<UUID> sessions = new ArrayList<>();

    LiveCapture(UUID owner, int count, Instant expiresAt,
            List<String> breakpoints, boolean pauseOnStart) {
        this.owner = owner;
        this.count = count;
        this.expiresAt = expiresAt;
        // Keeps an immutable copy, so later changes to the caller's list do not reach the capture.
        this.breakpoints = List.copyOf(breakpoints);
        this.pauseOnStart = pauseOnStart;
        this.remaining = count;
    }

    synchronized boolean armed(Instant now) {
        // Armed only strictly before expiresAt; at the deadline itself, or once remaining reaches
        // zero, the capture is spent.
        return !disarmed && remaining > 0 && now.isBefore(expiresAt);
    }

    /** Claims one of the capture's runs while it is armed. */
    synchronized boolean take(Instant now) {
        if (!armed(now)) return false;
        // With count 1 the first take returns true and leaves 0, so every later take returns
        // false.
        remaining--;
        return true;
    }

    synchronized void opened(UUID sessionId) {
        sessions.add(sessionId);
    }

    synchronized void missed() {
        missed++;
    }

    synchronized void disarm() {
        disarmed = true;
    }

    synchronized PipelineService.Capture view(UUID caller, Instant now) {
        boolean owned = owner.equals(caller);
        // The remaining count is only reported while armed; the sessions only to the owner.
        return new PipelineService.Capture(armed(now), owned, count,
                armed(now) ? remaining : 0, missed, expiresAt,
                owned ? sessions : List.of());
    }
}
