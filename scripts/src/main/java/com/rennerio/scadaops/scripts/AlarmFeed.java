/*
 * Keeps one alarm subscription open while reconcile(true) keeps asking for it, and turns its
 * snapshot and change events into ACTIVE, CLEAR and ACK transitions, handing each non-empty batch
 * to the sink. Each subscribe bumps generation and builds a Listener that carries the new value,
 * and snapshot, changed and closed drop any event whose stamp no longer matches. The rows map is
 * the shared state: upsert and removed compare each incoming status with the stored one to decide
 * which transitions fire. A subscription that closes on its own resets retryAt so the next
 * reconcile subscribes at once, while close() also forgets rows and primed so the next
 * subscription is baselined again.
 */
package com.rennerio.scadaops.scripts;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Turns a live alarm subscription into active / clear / ack transitions for scripts. Synchronised
 * because subscription events and reconciling arrive on different threads.
 *
 * The snapshot that opens the first subscription is remembered as a baseline and never fired on.
 * A later snapshot (after a resubscribe) is compared with the rows already known, so only what
 * changed in between is delivered. When a subscription ends, the next reconcile subscribes again.
 */
final class AlarmFeed implements AutoCloseable {

    /** How soon to try again when no alarm service is running or a subscribe fails. */
    static final Duration RETRY = Duration.ofSeconds(10);

    /** One alarm transition handed to the sink. */
    record Transition(ScriptDef.AlarmEvent event, AlarmStatus status, Instant time, String actor) {}

    private static final System.Logger LOG =
            System.getLogger(AlarmFeed.class.getName());

    private final Supplier<Optional<AlarmService>> service;
    private final Supplier<Invocation> invocation;
    private final Clock clock;
    private final Consumer<List<Transition>> sink;
    /** occurrence -> what we last folded, so we only emit real transitions. */
    private final Map<UUID, AlarmStatus> rows = new HashMap<>();
    /**
     * Non-null while a subscription is held; reconcile only subscribes when this is null.
     */
    private AutoCloseable subscription;
    /** Whether the first snapshot has already been taken as the baseline. */
    private boolean primed;
    /**
     * Earliest instant reconcile may subscribe; starting at EPOCH lets the first reconcile
     * subscribe immediately.
     */
    private Instant retryAt = Instant.EPOCH;
    /**
     * Volatile because problem() reads it without taking the lock that every writer holds.
     */
    private volatile String problem;
    /**
     * Stamps each subscription. A listener is created per subscribe and carries the stamp it was
     * created with, so events from a subscription that has since ended are ignored.
     */
    private long generation;

    AlarmFeed(Supplier<Optional<AlarmService>> service, Supplier<Invocation> invocation,
              Clock clock, Consumer<List<Transition>> sink) {
        this.service = service;
        this.invocation = invocation;
        this.clock = clock;
        this.sink = sink;
    }

    /** Why the feed is not subscribed; null when it is. */
    String problem() {
        return problem;
    }

    /** Open the subscription a project wants, and stop holding it once nothing wants it. */
    synchronized void reconcile(boolean wanted) {
        // Rows and primed are kept here, so if the feed is wanted again the new subscription's
        // snapshot is diffed against them rather than taken as a fresh baseline.
        if (!wanted) {
            end();
            problem = null;
            return;
        }
        // Example: a subscribe fails at 12:00:00 and sets retryAt to 12:00:10; a reconcile at
        // 12:00:05 does nothing, and one at 12:00:10 retries because that instant is not before
        // retryAt.
        if (subscription == null && !clock.instant().isBefore(retryAt)) subscribe();
    }

    private void subscribe() {
        AlarmService alarms = find();
        if (alarms == null) {
            problem = "The alarms module is not running";
            retryAt = clock.instant().plus(RETRY);
            return;
        }
        // Bumped before subscribing so the new Listener's stamp differs from every earlier one,
        // and events from older listeners are ignored.
        long current = ++generation;
        try {
            subscription = alarms.subscribe(invocation.get(),
                    new AlarmFilter(Set.of(), null, null, null, null, true), new Listener(current));
            problem = null;
        } catch (Failure | IllegalArgumentException failure) {
            this.problem = "The alarm subscription failed: " + failure.getMessage();
            this.retryAt = clock.instant().plus(RETRY);
            LOG.log(System.Logger.Level.WARNING, "Script alarm subscription failed", failure);
        }
    }

    private AlarmService find() {
        try {
            // A Failure from the supplier is handled like an empty Optional, so subscribe reports
            // the module as not running.
            return service.get().orElse(null);
        } catch (Failure absent) {
            return null;
        }
    }

    private void end() {
        // The field is cleared and generation bumped before closing, so events the old listener
        // delivers during or after close no longer match and are dropped; close failures are only
        // logged.
        AutoCloseable handle = subscription;
        subscription = null;
        generation++;
        if (handle == null) return;
        try {
            handle.close();
        } catch (Exception failure) {
            LOG.log(System.Logger.Level.DEBUG, "Closing the script alarm subscription failed", failure);
        }
    }

    /** Stop holding the subscription and forget every known row. */
    @Override
    public synchronized void close() {
        end();
        // Resetting primed makes the next subscription's first snapshot a baseline again instead
        // of a diff against an empty map.
        rows.clear();
        primed = false;
    }

    // ---------- subscription events -----------------------------------------------------------

    synchronized void snapshot(long from, List<AlarmStatus> current) {
        // Events from a listener whose subscription has since ended carry an older stamp and are
        // ignored.
        if (from != generation) return;
        // The table as it stands now, keyed by occurrence.
        Map<UUID, AlarmStatus> now = new HashMap<>();
        for (AlarmStatus status : current) now.put(status.occurrenceId(), status);

        if (!primed) {
            // The first snapshot is only a baseline: remember every row, fire nothing.
            primed = true;
            rows.putAll(now);
            return;
        }

        // A later snapshot: rows no longer present were removed, the rest are folded as changes.
        List<UUID> gone = new ArrayList<>();
        // Example: rows holds A and B and the snapshot holds B and C, so gone is [A]; changed then
        // folds B (only its changes), C (first sight) and removes A.
        for (UUID known : rows.keySet()) if (!now.containsKey(known)) gone.add(known);
        // Still under this object's lock, so the same stamp passes the generation check again in
        // changed.
        changed(from, current, gone);
    }

    synchronized void changed(long from, List<AlarmStatus> upserts, List<UUID> removed) {
        if (from != generation) return;
        List<Transition> out = new ArrayList<>();
        for (AlarmStatus status : upserts) {
            // put returns the previously folded status, or null when the occurrence is new.
            AlarmStatus previous = rows.put(status.occurrenceId(), status);
            upsert(previous, status, out);
        }
        for (UUID occurrence : removed) {
            AlarmStatus previous = rows.remove(occurrence);
            // Removals of occurrences that were never folded produce nothing.
            if (previous != null) removed(previous, out);
        }
        // The sink runs while this object's lock is held and is never called with an empty list.
        if (!out.isEmpty()) sink.accept(out);
    }

    /** The subscription ended; the next reconcile subscribes again right away. */
    private synchronized void closed(long from, Failure.Code reason) {
        // The handle is dropped without being closed; the bumped generation makes any late events
        // from this listener stale.
        if (from != generation) return;
        subscription = null;
        generation++;
        problem = "The alarm subscription ended (" + reason + "); subscribing again";
        retryAt = clock.instant();
    }

    // ---------- transitions -------------------------------------------------------------------

    /** First sight of a row fires its open transitions; a known row fires only what changed. */
    void upsert(AlarmStatus previous, AlarmStatus current, List<Transition> out) {
        // Example: a row first seen as acknowledged and no longer active yields ACTIVE, then ACK,
        // then CLEAR, in that order.
        if (previous == null) {
            out.add(active(current));
            if (current.state().acknowledged()) out.add(ack(current, current.ackTime()));
            if (!current.state().active()) out.add(clear(current, current.clearTime()));
            return;
        }
        // Only active-to-inactive and unacknowledged-to-acknowledged changes fire; a row that
        // becomes active again or loses its acknowledgement yields no transition.
        if (previous.state().active() && !current.state().active()) {
            out.add(clear(current, current.clearTime()));
        }
        if (!previous.state().acknowledged() && current.state().acknowledged()) {
            out.add(ack(current, current.ackTime()));
        }
    }

    /** A row that disappeared counts as cleared and acknowledged now, where it was not yet. */
    void removed(AlarmStatus previous, List<Transition> out) {
        // One timestamp is shared by the clear and the ack fired for the same removal.
        Instant now = clock.instant();
        if (previous.state().active()) out.add(clear(previous, now));
        if (!previous.state().acknowledged()) out.add(ack(previous, now));
    }

    private Transition active(AlarmStatus status) {
        // ACTIVE always takes the row's own activeTime and carries no actor.
        return new Transition(ScriptDef.AlarmEvent.ACTIVE, status, status.activeTime(), null);
    }

    private Transition clear(AlarmStatus status, Instant time) {
        // A missing clear time falls back to the feed clock's current instant.
        Instant at = time == null ? clock.instant() : time;
        return new Transition(ScriptDef.AlarmEvent.CLEAR, status, at, null);
    }

    private Transition ack(AlarmStatus status, Instant time) {
        Instant at = time == null ? clock.instant() : time;
        // Only ACK transitions carry an actor, taken from the row's ackActorLabel.
        return new Transition(ScriptDef.AlarmEvent.ACK, status, at, status.ackActorLabel());
    }

    /** Tags one subscription's events with the generation it was opened under. */
    private final class Listener implements AlarmService.Listener {

        /**
         * Generation stamp captured when this listener was created by subscribe.
         */
        private final long from;

        Listener(long from) {
            this.from = from;
        }

        @Override
        public void snapshot(List<AlarmStatus> current, long eventSeq) {
            // The event sequence number is not used; ordering relies on the generation check
            // alone.
            AlarmFeed.this.snapshot(from, current);
        }

        @Override
        public void changed(List<AlarmStatus> upserts, List<UUID> removedOccurrences, long eventSeq) {
            AlarmFeed.this.changed(from, upserts, removedOccurrences);
        }

        @Override
        public void closed(Failure.Code reason) {
            AlarmFeed.this.closed(from, reason);
        }
    }
}
