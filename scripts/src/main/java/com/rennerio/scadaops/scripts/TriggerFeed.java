/*
 * Keeps standing subscriptions open so that the values of watched signals reach the sink.
 * reconcile takes the wanted signal ids per provider, opens one session per provider, packs the
 * ids into groups of at most GROUP, and snapshot-subscribes each changed group, delivering the
 * snapshot and then attaching a listener for pushed batches. Groups whose attach fails with
 * UNSUPPORTED are read by poll instead. Listener callbacks and poll failures only mark a group
 * stale or the feed dirty, and the next reconcile rebuilds, so reconcile has to be called
 * repeatedly. Only dirty, stale and cursor are volatile; sessions and groups are plain
 * collections.
 */
package com.rennerio.scadaops.scripts;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The standing subscriptions that feed tag triggers. One session per provider, its signals chunked
 * into groups; sessions are rebuilt when a provider redeploys or disappears, and groups are
 * resubscribed when they go stale. Changes are pushed where the provider supports attaching, and
 * polled where it does not.
 */
final class TriggerFeed implements AutoCloseable {

    /** Maximum signals per group, also the page size of a poll. */
    static final int GROUP = 256;
    /** Capacity requested for each snapshot subscription. */
    static final int CAPACITY = 4096;

    private static final System.Logger LOG = System.getLogger(TriggerFeed.class.getName());

    private final Services services;
    /**
     * Receives every non-empty list of values, whether from a snapshot, a pushed batch or a poll;
     * its runtime exceptions are logged and swallowed.
     */
    private final Consumer<List<SignalProvider.ReadResult>> sink;
    /**
     * At most one open session per provider id.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Starts true so that the first reconcile always runs; it is set again whenever work is left
     * to retry, such as a provider not yet live or a failed open.
     */
    private volatile boolean dirty = true;

    /**
     * Keeps the definition it was opened with so that a change of revision can be detected.
     */
    private static final class Session {
        final UUID providerId;
        final SignalProvider.Provider definition;
        final UUID id;
        final List<Group> groups = new ArrayList<>();

        Session(UUID providerId, SignalProvider.Provider definition, UUID id) {
            this.providerId = providerId;
            this.definition = definition;
            this.id = id;
        }
    }

    /**
     * One subscription over at most GROUP signal ids, kept sorted; a stale group is resubscribed
     * by the next reconcile.
     */
    private final class Group {
        final Set<UUID> ids = new TreeSet<>();
        UUID subscription;
        /**
         * Written from listener callbacks and read by poll, so its latest value must be visible
         * across threads.
         */
        volatile SignalProvider.Cursor cursor;
        AutoCloseable attachment;
        /**
         * True when attaching failed with UNSUPPORTED; poll reads only these groups.
         */
        boolean polled;
        volatile boolean stale = true;
    }

    TriggerFeed(Services services, Consumer<List<SignalProvider.ReadResult>> sink) {
        this.services = services;
        this.sink = sink;
    }

    void markDirty() {
        dirty = true;
    }

    /**
     * Brings the subscriptions to {@code wanted} (provider id -> signal ids). Unchanged groups keep
     * their subscriptions and cursors. Returns at once when nothing is dirty or stale.
     */
    void reconcile(Map<UUID, Set<UUID>> wanted) {
        // The wanted map is not compared here: a changed map is ignored unless markDirty was
        // called or some group is stale, while a resync reported by a listener forces a run.
        boolean stale = sessions.values().stream()
                .anyMatch(s -> s.groups.stream().anyMatch(g -> g.stale));
        if (!dirty && !stale) {
            return;
        }
        // Cleared before the work so that any failure below can set it again for a retry.
        dirty = false;
        SignalProvider provider = services.signals().orElse(null);
        // Without a signal service nothing can be opened; the feed stays dirty and existing
        // sessions are kept as they are.
        if (provider == null) {
            dirty = true;
            return;
        }
        // Release what is gone or redeployed first, so re-opens see fresh definitions.
        Iterator<Map.Entry<UUID, Session>> it = sessions.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            var definition = services.providers().get(entry.getKey());
            // A session is dropped when its provider is no longer live or no longer wanted, and it
            // is rebuilt when the live revision differs from the one it was opened with.
            boolean gone = definition == null || !wanted.containsKey(entry.getKey());
            boolean redeployed = definition != null
                    && !definition.revision().equals(entry.getValue().definition.revision());
            if (gone || redeployed) {
                closeSession(provider, entry.getValue());
                it.remove();
            }
        }
        for (var entry : wanted.entrySet()) {
            var definition = services.providers().get(entry.getKey());
            if (definition == null) {
                dirty = true; // a binding waiting on its provider: keep looking
                continue;
            }
            try {
                Session session = sessions.get(entry.getKey());
                if (session == null) {
                    // If open throws, no session is stored and the provider is retried on the next
                    // run.
                    session = new Session(entry.getKey(), definition,
                            provider.open(services.invocation(), definition));
                    sessions.put(entry.getKey(), session);
                }
                // A Failure partway through leaves this provider's remaining stale groups
                // unprocessed, and the dirty flag set below brings them back.
                reconcile(provider, session, entry.getValue());
            } catch (Failure failure) {
                // Retried on the next reconcile.
                LOG.log(System.Logger.Level.WARNING,
                        "Script trigger subscription on provider " + entry.getKey()
                                + " failed: " + failure.code() + " " + failure.getMessage());
                dirty = true;
            }
        }
    }

    private void reconcile(SignalProvider provider, Session session, Set<UUID> wanted) {
        // Untouched groups keep their cursors; only groups whose signals changed get resubscribed.
        Set<UUID> placed = new HashSet<>();
        for (Group group : session.groups) {
            // retainAll returns true only when it removed ids, so a group that merely kept its ids
            // keeps its subscription and cursor.
            if (group.ids.retainAll(wanted)) {
                group.stale = true;
            }
            placed.addAll(group.ids);
        }
        // A TreeSet, so new ids are placed in sorted order.
        Set<UUID> missing = new TreeSet<>(wanted);
        missing.removeAll(placed);
        for (UUID id : missing) {
            Group target = null;
            // New ids fill the first group with room, so space freed by removals is reused before
            // a new group is made; 300 ids on an empty session give groups of 256 and 44.
            for (Group group : session.groups) {
                if (group.ids.size() < GROUP) {
                    target = group;
                    break;
                }
            }
            if (target == null) {
                target = new Group();
                session.groups.add(target);
            }
            target.ids.add(id);
            target.stale = true;
        }
        Iterator<Group> it = session.groups.iterator();
        while (it.hasNext()) {
            Group group = it.next();
            if (!group.stale) {
                continue;
            }
            // A group emptied by removals is released and dropped rather than subscribed with no
            // ids.
            if (group.ids.isEmpty()) {
                release(provider, session, group);
                it.remove();
            } else {
                subscribe(provider, session, group);
            }
        }
    }

    private void subscribe(SignalProvider provider, Session session, Group group) {
        // The previous attachment and subscription are released before a new subscription is
        // taken.
        release(provider, session, group);
        List<SignalProvider.SignalId> ids = new ArrayList<>();
        for (UUID id : group.ids) {
            ids.add(new SignalProvider.SignalId(session.providerId, id));
        }
        // The snapshot's initial values are delivered before attaching for changes.
        SignalProvider.Snapshot snapshot = provider.snapshotSubscribe(
                services.invocation(), session.id, ids, CAPACITY);
        // stale is cleared only after the snapshot subscription succeeds; if snapshotSubscribe
        // throws, the group stays stale with no subscription.
        group.subscription = snapshot.subscription();
        group.cursor = snapshot.cursor();
        group.stale = false;
        deliver(snapshot.values());
        try {
            group.attachment = provider.attach(services.invocation(), session.id,
                    group.subscription, group.cursor, new SignalProvider.Listener() {
                        @Override
                        public void batch(SignalProvider.Batch batch) {
                            // The cursor moves before delivery, so values the sink rejects are not
                            // redelivered.
                            group.cursor = batch.cursor();
                            deliver(batch.events());
                        }

                        @Override
                        public void resync(SignalProvider.Cursor current) {
                            group.stale = true; // resubscribed on the next reconcile
                        }
                    });
            group.polled = false;
        } catch (Failure failure) {
            // Only UNSUPPORTED switches the group to polling; any other failure reaches reconcile,
            // which logs it and marks the feed dirty.
            if (failure.code() != Failure.Code.UNSUPPORTED) {
                group.stale = true;
                throw failure;
            }
            group.polled = true;
        }
    }

    /** Pull pass for groups whose provider cannot push, one bounded page per group. */
    void poll() {
        SignalProvider provider = services.signals().orElse(null);
        if (provider == null) {
            return;
        }
        for (Session session : sessions.values()) {
            for (Group group : session.groups) {
                if (!group.polled || group.stale || group.subscription == null) {
                    continue;
                }
                try {
                    // At most GROUP events per group per pass, so a larger backlog drains over
                    // several poll calls.
                    SignalProvider.Batch batch = provider.poll(services.invocation(), session.id,
                            group.subscription, group.cursor, GROUP);
                    // The cursor is kept and the group waits to be resubscribed; stale alone is
                    // enough for reconcile to run, even though dirty is not set.
                    if (batch.delivery() == SignalProvider.Delivery.RESYNC_REQUIRED) {
                        group.stale = true;
                        continue;
                    }
                    group.cursor = batch.cursor();
                    deliver(batch.events());
                } catch (Failure failure) {
                    group.stale = true;
                    dirty = true;
                }
            }
        }
    }

    private void deliver(List<SignalProvider.ReadResult> results) {
        // Empty lists never reach the sink.
        if (results.isEmpty()) {
            return;
        }
        try {
            sink.accept(results);
        } catch (RuntimeException failure) {
            // A failing sink must not stop the feed; the cursor has already advanced, so these
            // values are dropped rather than redelivered.
            LOG.log(System.Logger.Level.ERROR, "Script trigger delivery failed", failure);
        }
    }

    /**
     * Close and unsubscribe errors are ignored so that both fields are always cleared; on a group
     * with nothing open this does nothing.
     */
    private void release(SignalProvider provider, Session session, Group group) {
        if (group.attachment != null) {
            try {
                group.attachment.close();
            } catch (Exception ignored) {
            }
            group.attachment = null;
        }
        if (group.subscription != null) {
            try {
                provider.unsubscribe(session.id, group.subscription);
            } catch (RuntimeException ignored) {
            }
            group.subscription = null;
        }
    }

    private void closeSession(SignalProvider provider, Session session) {
        for (Group group : session.groups) {
            release(provider, session, group);
        }
        try {
            // Runs after all groups are released; a failure to close is ignored.
            provider.close(session.id);
        } catch (RuntimeException ignored) {
        }
    }

    /** Number of signals currently placed in groups. */
    int subscribedSignals() {
        // Counts placed ids, including those in groups that are stale or not yet subscribed.
        int n = 0;
        for (Session s : sessions.values()) {
            for (Group g : s.groups) {
                n += g.ids.size();
            }
        }
        return n;
    }

    @Override
    public void close() {
        // If the signal service is gone at close, the sessions are forgotten without being
        // released on the provider.
        if (!sessions.isEmpty()) {
            try {
                SignalProvider provider = services.signals().orElse(null);
                if (provider != null) {
                    for (Session session : sessions.values()) {
                        closeSession(provider, session);
                    }
                }
            } catch (RuntimeException ex) {
                LOG.log(System.Logger.Level.WARNING, "Trigger sessions not released on close", ex);
            }
        }
        // Runs in every case, so close always leaves the feed with no sessions.
        sessions.clear();
    }
}
