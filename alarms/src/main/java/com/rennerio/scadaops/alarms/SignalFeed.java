/*
 * Keeps provider subscriptions in step with the signals the alarm engine needs, and forwards
 * readings to it. reconcile opens one session per provider and packs its signal ids into groups of
 * at most GROUP. Each changed group is subscribed: snapshot values are delivered first, then a
 * push listener is attached, or the group is polled when the provider answers UNSUPPORTED. Both
 * push and poll turn read results into engine inputs through deliver, and the dirty and per-group
 * stale flags ask for the next reconcile.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.expressions.Input;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

/** Feeds signal readings to the {@link AlarmEngine} through grouped provider subscriptions,
 *  using push notifications where the provider supports them and polling otherwise. */
final class SignalFeed implements AutoCloseable {
    /** Signals per subscription group. */
    static final int GROUP = 256;
    /**
     * Capacity passed with each snapshot subscription.
     */
    static final int CAPACITY = 4096;
    private static final System.Logger LOG = System.getLogger(SignalFeed.class.getName());

    private final AlarmEngine engine;
    private final Supplier<SignalProvider> signals;
    private final Function<UUID, SignalProvider.Provider> definitions;
    private final Supplier<Invocation> invocations;
    /**
     * Open sessions keyed by provider id.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Starts true so the first reconcile subscribes everything.
     */
    private volatile boolean dirty = true;

    /**
     * An opened provider session: id is the handle returned by provider.open, and definition is
     * kept so later changes can be detected.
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
     * Up to GROUP signal ids sharing one provider subscription; subscription and attachment are
     * null until subscribed and again after release.
     */
    private final class Group {
        final Set<UUID> ids = new TreeSet<>();
        UUID subscription;
        /**
         * Advanced by push batches and by polls, and used as the starting point when attaching.
         */
        volatile SignalProvider.Cursor cursor;
        AutoCloseable attachment;
        /**
         * True when attach answered UNSUPPORTED, so poll reads this group.
         */
        boolean polled;
        /** Set when the group must be resubscribed as a whole. */
        volatile boolean stale = true;
    }

    SignalFeed(AlarmEngine engine, Supplier<SignalProvider> signals,
            Function<UUID, SignalProvider.Provider> definitions, Supplier<Invocation> invocations) {
        this.engine = Objects.requireNonNull(engine);
        this.signals = Objects.requireNonNull(signals);
        this.definitions = Objects.requireNonNull(definitions);
        this.invocations = Objects.requireNonNull(invocations);
    }

    void markDirty() {
        this.dirty = true;
    }

    /** Whether a reconcile has been requested. */
    boolean dirty() {
        return dirty;
    }

    int groups() {
        return sessions.values().stream().mapToInt(s -> s.groups.size()).sum();
    }

    /** Brings provider sessions and subscription groups in line with what the engine wants. */
    void reconcile() {
        // A stale group forces a pass even when nothing is dirty; this is how resync requests and
        // poll failures get acted on.
        boolean stale = false;
        for (Session session : sessions.values()) {
            for (Group group : session.groups) {
                stale |= group.stale;
            }
        }
        if (!dirty && !stale) {
            return;
        }
        dirty = false; // re-set on failure below, so a write landing mid-pass still triggers one
        SignalProvider provider;
        try {
            provider = signals.get();
        } catch (Failure failure) {
            provider = null; // keep the subscriptions
        }
        if (provider == null) {
            // Retry on the next pass.
            dirty = true;
            return;
        }
        // What must be observed: providers and their signals.
        Map<UUID, Set<UUID>> wanted = engine.subscriptions();
        // Close sessions whose provider is no longer wanted or whose definition changed.
        Iterator<Session> it = sessions.values().iterator();
        while (it.hasNext()) {
            Session session = it.next();
            // A provider whose definition is now null or different also has its session closed
            // here, then reopened below if it is still wanted.
            SignalProvider.Provider definition = definitions.apply(session.providerId);
            if (!wanted.containsKey(session.providerId) || !Objects.equals(definition, session.definition)) {
                closeSession(provider, session);
                it.remove();
            }
        }
        for (Map.Entry<UUID, Set<UUID>> entry : wanted.entrySet()) {
            UUID providerId = entry.getKey();
            try {
                Session session = sessions.get(providerId);
                if (session == null) {
                    SignalProvider.Provider definition = definitions.apply(providerId);
                    if (definition == null) {
                        dirty = true; // retry once the definition is available
                        continue;
                    }
                    // A new session has no groups, so assign places every wanted signal.
                    session = new Session(providerId, definition,
                            provider.open(invocations.get(), definition));
                    sessions.put(providerId, session);
                }
                assign(provider, session, entry.getValue());
            } catch (Failure failure) {
                // One provider's failure does not stop the others; it is retried on the next pass.
                LOG.log(System.Logger.Level.WARNING, "Alarm source subscription for provider "
                        + providerId + " failed: " + failure.code());
                // Closing the whole session drops every group of this provider, so the retry
                // rebuilds them from scratch.
                Session broken = sessions.remove(providerId);
                if (broken != null) {
                    closeSession(provider, broken);
                }
                dirty = true;
            }
        }
    }

    /** Drop signals no longer wanted, place new ones into groups with room, and resubscribe
     *  changed groups. */
    private void assign(SignalProvider provider, Session session, Set<UUID> wanted) {
        Set<UUID> placed = new HashSet<>();
        for (Group group : session.groups) {
            // retainAll returns true when it removed something, so a group that lost signals is
            // resubscribed.
            if (group.ids.retainAll(wanted)) {
                group.stale = true;
            }
            placed.addAll(group.ids);
        }
        // Sorting the wanted ids gives a fixed placement order.
        List<UUID> missing = new ArrayList<>(new TreeSet<>(wanted));
        missing.removeAll(placed);
        // First fit: each missing id joins the first group below GROUP. Example: with groups of
        // 256 and 100 ids, a new id goes to the second, which becomes 101.
        for (UUID id : missing) {
            Group target = null;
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
            // Stale groups left empty are released and removed, and the rest are resubscribed; a
            // Failure from subscribe leaves this loop and is handled by reconcile's catch.
            if (group.stale) {
                if (group.ids.isEmpty()) {
                    release(provider, session, group);
                    it.remove();
                } else {
                    subscribe(provider, session, group);
                }
            }
        }
    }

    private void subscribe(SignalProvider provider, Session session, Group group) {
        // Releasing first keeps a resubscribe from leaving the old subscription or listener open.
        release(provider, session, group);
        List<SignalProvider.SignalId> ids = new ArrayList<>();
        for (UUID id : group.ids) {
            ids.add(new SignalProvider.SignalId(session.providerId, id));
        }
        SignalProvider.Snapshot snapshot = provider.snapshotSubscribe(
                invocations.get(), session.id, ids, CAPACITY);
        group.subscription = snapshot.subscription();
        group.cursor = snapshot.cursor();
        // Cleared before attach so a resync arriving from the new listener can set it again.
        group.stale = false;
        // Snapshot values reach the engine before any push events from the cursor onward.
        deliver(snapshot.values());
        try {
            group.attachment = provider.attach(invocations.get(), session.id,
                    group.subscription, group.cursor,
                    new SignalProvider.Listener() {
                        @Override
                        public void batch(SignalProvider.Batch batch) {
                            group.cursor = batch.cursor();
                            deliver(batch.events());
                        }

                        @Override
                        public void resync(SignalProvider.Cursor current) {
                            /* Resubscribe this group on the next pass. */
                            group.stale = true;
                        }
                    });
            group.polled = false;
        } catch (Failure failure) {
            // Any other failure propagates to reconcile, which closes this provider's session and
            // marks the feed dirty.
            if (failure.code() != Failure.Code.UNSUPPORTED) {
                throw failure;
            }
            // No push: this group is polled instead.
            group.polled = true;
        }
    }

    /** Polls the groups whose provider has no push channel. */
    void poll() {
        // A missing or failing provider just skips this poll; nothing is marked dirty.
        SignalProvider provider;
        try {
            provider = signals.get();
        } catch (Failure failure) {
            return;
        }
        if (provider == null) {
            return;
        }
        for (Session session : sessions.values()) {
            for (Group group : session.groups) {
                // Groups waiting to be resubscribed are skipped until reconcile gives them a fresh
                // subscription.
                if (!group.polled || group.stale || group.subscription == null) {
                    continue;
                }
                try {
                    // Each poll asks for at most GROUP events per group.
                    SignalProvider.Batch batch = provider.poll(invocations.get(), session.id,
                            group.subscription, group.cursor, GROUP);
                    // A resync marks only the group stale; reconcile still acts on it through its
                    // stale scan, without dirty being set.
                    if (batch.delivery() == SignalProvider.Delivery.RESYNC_REQUIRED) {
                        group.stale = true;
                        continue;
                    }
                    group.cursor = batch.cursor();
                    deliver(batch.events());
                } catch (Failure failure) {
                    group.stale = true;
                    this.dirty = true;
                }
            }
        }
    }

    /**
     * Results go to the engine in one call, keyed by signal id in arrival order; an empty list
     * makes no call, and an engine Failure is logged rather than rethrown.
     */
    private void deliver(List<SignalProvider.ReadResult> results) {
        if (results.isEmpty()) {
            return;
        }
        List<Map.Entry<UUID, Input>> inputs = new ArrayList<>(results.size());
        for (SignalProvider.ReadResult result : results) {
            inputs.add(Map.entry(result.id().signalId(), input(result)));
        }
        try {
            engine.onInputs(inputs);
        } catch (Failure failure) {
            LOG.log(System.Logger.Level.ERROR, "Alarm evaluation could not be stored", failure);
        }
    }

    /** A failed read becomes a missing value with bad quality. */
    static Input input(SignalProvider.ReadResult result) {
        if (result.sample() != null) {
            return new Input(result.sample().value(), result.sample().quality(),
                    result.sample().sourceTime());
        }
        // Example: a NOT_FOUND read becomes a MISSING value with BAD_REFERENCE_NOT_FOUND quality,
        // and any other error becomes plain BAD; either way the error code is the status text and
        // there is no source time.
        QualityCode code = result.error() == Failure.Code.NOT_FOUND
                ? QualityCode.BAD_REFERENCE_NOT_FOUND : QualityCode.BAD;
        return new Input(new TypedValue(TypedValue.Kind.MISSING, null),
                Quality.of(code, String.valueOf(result.error()), null), null);
    }

    /**
     * Close and unsubscribe errors are ignored and both fields are nulled, so calling release
     * twice does nothing more.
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
            provider.close(session.id);
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void close() {
        SignalProvider provider;
        try {
            provider = signals.get();
        } catch (RuntimeException failure) {
            // No provider: sessions are dropped without closing them.
            provider = null;
        }
        for (Session session : sessions.values()) {
            if (provider != null) {
                closeSession(provider, session);
            } else {
                for (Group group : session.groups) {
                    if (group.attachment != null) {
                        try {
                            group.attachment.close();
                        } catch (Exception ignored) {
                        }
                        group.attachment = null;
                    }
                }
            }
        }
        // The map is cleared whether or not a provider was available to close the sessions.
        sessions.clear();
    }
}
