/*
 * Keeps live subscriptions open for tag triggers and hands every received batch of read results to
 * the sink. reconcile() takes the wanted provider id → signal ids, reuses or opens one session per
 * provider, closes sessions whose provider disappeared or changed revision, and packs signals into
 * groups of at most GROUP. Each stale group is released and resubscribed with a snapshot whose
 * values are delivered first, then attached for push; groups whose attach is UNSUPPORTED are
 * drained by poll() instead. The dirty flag and the per-group stale flags make reconcile a no-op
 * when nothing changed, and they request a retry after failures or a resync.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Keeps tag-change subscriptions open across every enabled tag trigger:
 * one session per provider, with its signals split into subscription groups.
 * Groups that cannot attach for push delivery are polled instead, and a
 * failing provider is retried on the next reconcile.
 */
final class TagFeed implements AutoCloseable {

    private static final System.Logger LOG =
            System.getLogger(TagFeed.class.getName());
    /** Most signals placed in one subscription group. */
    static final int GROUP = 256;
    /** Capacity requested for each snapshot subscription. */
    static final int CAPACITY = GROUP * 16;

    private final Services services;
    private final Consumer<List<SignalProvider.ReadResult>> sink;
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Starts true so the first reconcile always runs.
     */
    private volatile boolean dirty = true;
    // Providers whose subscription is currently failing, by provider id.
    private final Set<UUID> failed = ConcurrentHashMap.newKeySet();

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
     * Ids are kept in a TreeSet so each subscription lists its signals in sorted order. stale
     * starts true so a new group subscribes on its first pass.
     */
    private final class Group {
        final Set<UUID> ids = new TreeSet<>();
        UUID subscription;
        /**
         * Volatile because listener callbacks write it while poll() and subscribe() also read and
         * write it.
         */
        volatile SignalProvider.Cursor cursor;
        AutoCloseable attachment;
        boolean polled;
        volatile boolean stale = true;
    }

    TagFeed(Services services, Consumer<List<SignalProvider.ReadResult>> sink) {
        this.services = services;
        this.sink = sink;
    }

    /** Called when enabled triggers or their revisions change. */
    void markDirty() {
        dirty = true;
    }

    /** Reconciles provider, group, and subscribed-signal sets to the enabled tag paths. */
    void reconcile(Map<UUID, Set<UUID>> wanted) {
        // Stale groups left by a resync or a failed poll force a reconcile even when nothing was
        // marked dirty.
        boolean stale = sessions.values().stream()
                .anyMatch(s -> s.groups.stream().anyMatch(g -> g.stale));
        if (!dirty && !stale) return;
        // Cleared before the work; every failure path below sets it back so the next call retries.
        dirty = false;
        // Forget providers that left the wanted set, so they are no longer
        // reported as failing.
        failed.retainAll(wanted.keySet());
        SignalProvider provider = services.signals().orElse(null);
        // Without a signal service nothing can be opened, so the call stays dirty and is retried.
        if (provider == null) { dirty = true; return; }

        var it = sessions.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            SignalProvider.Provider def =
                    services.providers().get(entry.getKey());
            // A session is closed when its provider is no longer live or no longer wanted. A
            // redeployed one is closed and removed here, so the loop below reopens it against the
            // new definition.
            boolean gone = def == null || !wanted.containsKey(entry.getKey());
            boolean redeployed = def != null && !def.revision()
                    .equals(entry.getValue().definition.revision());
            if (gone || redeployed) {
                closeSession(provider, entry.getValue());
                it.remove();
            }
        }
        for (var entry : wanted.entrySet()) {
            SignalProvider.Provider def =
                    services.providers().get(entry.getKey());
            // A wanted provider with no live definition is skipped and retried on a later
            // reconcile.
            if (def == null) { dirty = true; continue; }
            try {
                Session session = sessions.get(entry.getKey());
                if (session == null) {
                    session = new Session(entry.getKey(), def,
                            provider.open(services.invocation(), def));
                    sessions.put(entry.getKey(), session);
                }
                reconcile(provider, session, entry.getValue());
                // Success clears any earlier failure mark for this provider.
                failed.remove(entry.getKey());
            } catch (Failure f) {
                failed.add(entry.getKey());
                // Other providers keep their sessions; this one is retried on
                // the next reconcile.
                LOG.log(System.Logger.Level.WARNING,
                        "Pipeline tag-change subscription on provider "
                        + entry.getKey() + " failed: " + f.code() + " "
                        + f.getMessage());
                dirty = true;
            }
        }
    }

    /** uuid-set diff within one provider: unchanged subscriptions keep their events. */
    private void reconcile(SignalProvider provider, Session session,
            Set<UUID> wanted) {
        // retainAll returns true when it removed ids, and such a group must resubscribe with its
        // shorter list.
        Set<UUID> placed = new HashSet<>();
        for (Group group : session.groups) {
            if (group.ids.retainAll(wanted)) group.stale = true;
            placed.addAll(group.ids);
        }
        Set<UUID> missing = new TreeSet<>(wanted);
        missing.removeAll(placed);
        // Missing ids fill the first group with room, in sorted order. For example, 300 new ids on
        // a session with no groups give one group of 256 and one of 44.
        for (UUID id : missing) {
            Group target = null;
            for (Group group : session.groups) {
                if (group.ids.size() < GROUP) { target = group; break; }
            }
            if (target == null) {
                target = new Group();
                session.groups.add(target);
            }
            target.ids.add(id);
            target.stale = true;
        }
        for (var it = session.groups.iterator(); it.hasNext();) {
            Group group = it.next();
            if (!group.stale) continue;
            // A group emptied by the retain step is released and dropped instead of resubscribed.
            if (group.ids.isEmpty()) {
                release(provider, session, group);
                it.remove();
                continue;
            }
            // A Failure thrown here propagates to the outer reconcile, which marks the provider
            // failed. Groups later in the list stay stale for the retry.
            subscribe(provider, session, group);
        }
    }

    private void subscribe(SignalProvider provider, Session session, Group group) {
        // Releasing first closes the old attachment and subscription before the new one is made,
        // so the group never holds two at once.
        release(provider, session, group);
        List<SignalProvider.SignalId> ids = new ArrayList<>();
        for (UUID id : group.ids) {
            ids.add(new SignalProvider.SignalId(session.providerId, id));
        }
        SignalProvider.Snapshot snapshot = provider.snapshotSubscribe(
                services.invocation(), session.id, ids, CAPACITY);
        group.subscription = snapshot.subscription();
        group.cursor = snapshot.cursor();
        // Cleared before attaching, so a resync that arrives during attach can still mark the
        // group stale again.
        group.stale = false;
        // Snapshot values go to the sink first, so consumers see the current state before any
        // change batches.
        deliver(snapshot.values());
        try {
            group.attachment = provider.attach(services.invocation(),
                    session.id, group.subscription, group.cursor,
                    new SignalProvider.Listener() {
                public void batch(SignalProvider.Batch batch) {
                    group.cursor = batch.cursor();
                    deliver(batch.events());
                }
                public void resync(SignalProvider.Cursor current) {
                    // A resync only flags the group; the next reconcile resubscribes it from a
                    // fresh snapshot.
                    group.stale = true;
                }
            });
            group.polled = false;
        } catch (Failure f) {
            // Only UNSUPPORTED falls back to polling; any other failure propagates to reconcile.
            if (f.code() != Failure.Code.UNSUPPORTED) {
                group.stale = true;
                throw f;
            }
            group.polled = true; // batches arrive from poll() instead
        }
    }

    /** Provider ids whose subscription is currently failing (for the operator). */
    Set<UUID> failedProviders() {
        // Returns a copy, so the caller's set does not follow later changes.
        return Set.copyOf(failed);
    }

    /** Drains the groups that could not attach to push-batch delivery. */
    void poll() {
        SignalProvider provider = services.signals().orElse(null);
        if (provider == null) return;
        for (Session session : sessions.values()) {
            for (Group group : session.groups) {
                // Skips push-attached groups, stale groups waiting to be resubscribed, and groups
                // without a subscription.
                if (!group.polled || group.stale || group.subscription == null) {
                    continue;
                }
                try {
                    SignalProvider.Batch batch = provider.poll(
                            services.invocation(), session.id,
                            group.subscription, group.cursor, GROUP);
                    // On RESYNC_REQUIRED the cursor is left as it was, and the group is
                    // resubscribed on the next reconcile.
                    if (batch.delivery()
                            == SignalProvider.Delivery.RESYNC_REQUIRED) {
                        group.stale = true;
                        continue;
                    }
                    group.cursor = batch.cursor();
                    deliver(batch.events());
                } catch (Failure f) {
                    // A failed poll flags both the group and the feed, so the next reconcile runs
                    // and resubscribes.
                    group.stale = true;
                    dirty = true;
                }
            }
        }
    }

    private void deliver(List<SignalProvider.ReadResult> results) {
        if (results.isEmpty()) return;
        try {
            sink.accept(results);
        } catch (RuntimeException f) {
            LOG.log(System.Logger.Level.ERROR,
                    "Pipeline tag-change delivery failed", f);
        }
    }

    /**
     * Nulls each handle after closing it, so repeated calls are no-ops. Close and unsubscribe
     * errors are ignored.
     */
    private void release(SignalProvider provider, Session session, Group group) {
        if (group.attachment != null) {
            try {
                group.attachment.close();
            } catch (Exception ignored) {
                // best-effort
            }
            group.attachment = null;
        }
        if (group.subscription != null) {
            try {
                provider.unsubscribe(session.id, group.subscription);
            } catch (RuntimeException ignored) { /* best-effort */ }
            group.subscription = null;
        }
    }

    private void closeSession(SignalProvider provider, Session session) {
        for (Group group : session.groups) release(provider, session, group);
        try {
            provider.close(session.id);
        } catch (RuntimeException ignored) { /* best-effort */ }
    }

    /** Number of signals currently placed in subscription groups. */
    int subscribedSignals() {
        // Counts the ids placed in groups, including groups whose subscription has not yet
        // succeeded.
        int n = 0;
        for (Session s : sessions.values()) {
            for (Group g : s.groups) n += g.ids.size();
        }
        return n;
    }

    @Override
    public void close() {
        // If the signal service is gone, the sessions are only dropped locally.
        if (!sessions.isEmpty()) {
            try {
                SignalProvider provider = services.signals().orElse(null);
                if (provider != null) {
                    for (Session session : sessions.values()) {
                        closeSession(provider, session);
                    }
                }
            } catch (RuntimeException ex) {
                LOG.log(System.Logger.Level.WARNING,
                        "Trigger sessions not released on close", ex);
            }
        }
        sessions.clear();
    }
}
