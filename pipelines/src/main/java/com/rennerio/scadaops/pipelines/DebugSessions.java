/*
 * Keeps debug sessions in an insertion-ordered map guarded by the registry's monitor, and open and
 * get run sweep first to expire or forget sessions. open enforces per-owner and gateway-wide
 * limits on open sessions, registers the new one, trims ended ones, and then starts it outside the
 * monitor. Sessions are always stopped outside the monitor, because stop can block on the worker
 * join. get reports another owner's session as not found and refreshes its idle time.
 */
package com.rennerio.scadaops.pipelines;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Bounded registry of live debug sessions: in-memory, owned by one user
 * each. {@link #close()} stops every session and refuses new ones.
 */
final class DebugSessions implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(DebugSessions.class.getName());

    /** Debug session lifetime. */
    static final java.time.Duration LIFE = java.time.Duration.ofMinutes(10);
    /** Idle timeout, separate from expiry. */
    static final java.time.Duration IDLE = java.time.Duration.ofMinutes(2);

    /** Maximum simultaneously open sessions per user. */
    static final int PER_USER = 2;
    /** Maximum simultaneously open sessions on the gateway. */
    static final int TOTAL = 8;
    /** Maximum ended sessions kept in the registry. */
    static final int RETAINED = 16;

    private final java.time.Clock clock;
    /**
     * Insertion order lets evictEnded drop the earliest-registered ended sessions first.
     */
    private final Map<UUID, DebugSession> sessions = new LinkedHashMap<>();
    private boolean closed;

    DebugSessions(java.time.Clock clock) {
        this.clock = clock;
    }

    /** Registers and starts the session, waiting for it to settle. */
    DebugSession open(DebugSession session) {
        return open(session, true);
    }

    /**
     * Registers and starts the session, enforcing the quotas, and optionally
     * waits for it to settle.
     */
    DebugSession open(DebugSession session, boolean wait) {
        // Sweeping first means expired sessions no longer count against the limits.
        sweep();
        synchronized (this) {
            if (closed) {
                throw new com.rennerio.scadaops.sdk.Failure(com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE,
                        "Pipelines module is stopped");
            }
            int mine = 0;
            int all = 0;
            for (DebugSession s : sessions.values()) {
                // Only open sessions count, so an owner with one running and three ended sessions
                // can still open one more.
                if (!s.open()) continue;
                all++;
                if (s.owner.equals(session.owner)) mine++;
            }
            if (mine >= PER_USER) {
                throw new com.rennerio.scadaops.sdk.Failure(
                        com.rennerio.scadaops.sdk.Failure.Code.CAPACITY_EXHAUSTED,
                        "At most " + PER_USER + " open debug sessions per user; stop one first");
            }
            if (all >= TOTAL) {
                throw new com.rennerio.scadaops.sdk.Failure(
                        com.rennerio.scadaops.sdk.Failure.Code.CAPACITY_EXHAUSTED,
                        "At most " + TOTAL + " open debug sessions on the gateway");
            }
            sessions.put(session.id, session);
            // The new session is still open, so it never counts as ended here.
            evictEnded();
        }
        // Started outside the registry lock so waiting does not block other callers.
        session.start(wait);
        return session;
    }

    /** Returns the owner's session, refreshing its idle clock. */
    DebugSession get(UUID owner, UUID id) {
        sweep();
        DebugSession s;
        synchronized (this) {
            s = sessions.get(id);
        }
        // Another owner's id gets the same NOT_FOUND as an unknown id.
        if (s == null || !s.owner.equals(owner)) {
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.NOT_FOUND, "Unknown debug session");
        }
        s.touch(clock.instant());
        return s;
    }

    /** Stops and forgets the owner's session. */
    void remove(UUID owner, UUID id) {
        DebugSession s = get(owner, id);
        synchronized (this) {
            // Removed before stopping, so no other caller finds it while it stops.
            sessions.remove(id);
        }
        s.stop(DebugSession.Status.STOPPED);
    }

    /** Expires open sessions past their end or idle timeout, and forgets ended ones past theirs. */
    void sweep() {
        java.time.Instant now = clock.instant();
        List<DebugSession> expire = new ArrayList<>();
        synchronized (this) {
            java.util.Iterator<DebugSession> it = sessions.values().iterator();
            while (it.hasNext()) {
                DebugSession s = it.next();
                // Uses !isBefore, so a session idle for exactly IDLE already counts as stale.
                boolean stale = !now.isBefore(s.idleSince().plus(IDLE));
                if (s.open()) {
                    // Open sessions expire once expiresAt passes or they go stale; they are
                    // collected here and stopped only after the monitor is released.
                    if (stale || !now.isBefore(s.expiresAt)) {
                        expire.add(s);
                    }
                } else if (stale || !now.isBefore(s.expiresAt.plus(IDLE))) {
                    it.remove();
                }
            }
        }
        for (DebugSession s : expire) {
            LOG.log(System.Logger.Level.DEBUG, "Pipeline debug session " + s.id + " expired");
            s.stop(DebugSession.Status.EXPIRED);
            // The expired session counts as used from now, so it is kept for one more idle period.
            s.touch(now);
        }
    }

    /**
     * Enforce the ended-session bound (call with the registry lock held):
     * keeps at most {@link #RETAINED} ended sessions, dropping oldest-first.
     */
    private void evictEnded() {
        // Counts first, then removes from the oldest while skipping open sessions; with 18 ended,
        // the two earliest ended are dropped.
        int ended = 0;
        for (DebugSession s : sessions.values()) {
            if (!s.open()) ended++;
        }
        java.util.Iterator<DebugSession> it = sessions.values().iterator();
        while (it.hasNext() && ended > RETAINED) {
            if (!it.next().open()) {
                it.remove();
                ended--;
            }
        }
    }

    synchronized int size() {
        return sessions.size();
    }

    /** Stops every session and refuses new ones. */
    @Override
    public void close() {
        List<DebugSession> all;
        synchronized (this) {
            closed = true;
            // Copied and cleared under the monitor; the stops, which can block, happen after it is
            // released.
            all = new ArrayList<>(sessions.values());
            sessions.clear();
        }
        for (DebugSession s : all) {
            s.stop(DebugSession.Status.STOPPED);
        }
    }
}
