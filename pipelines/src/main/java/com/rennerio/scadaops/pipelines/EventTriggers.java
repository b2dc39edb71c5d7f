/*
 * Keeps one subscription per trigger key, each feeding its own Inbox that buffers deliveries until
 * the pipeline drains them. reconcile receives the complete wanted set. It drops entries that
 * vanished, changed or ended, subscribes the missing ones, and writes subscribe errors into the
 * caller's failed map, which also feeds problem reporting. A drained Batch can be acknowledged, or
 * requeued so that its deliveries come out first and in order on the next drain. The outer methods
 * lock this object and Inbox locks itself, so messaging callbacks touch only the Inbox.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.messaging.MessagingService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The live subscriptions behind pipeline triggers, keyed by pipeline and
 * trigger. reconcile opens what is wanted and closes or releases what no
 * longer is, including subscriptions that ended. Deliveries are buffered
 * here boundedly, handed out in batches, and can be put back whole.
 */
final class EventTriggers implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(EventTriggers.class.getName());

    /** The deliveries buffered per trigger; beyond it the oldest is dropped. */
    static final int MAX_QUEUED = 1000;
    /** Deliveries with a larger payload are dropped rather than buffered. */
    static final int MAX_PAYLOAD_BYTES = 1_048_576;

    /** What one trigger needs to be subscribed. */
    record Want(NamespacedId type, UUID connection, MessagingService.Subscription subscription,
                MessagingService.Watch watch) {

        /**
         * watch defaults to null. Want is a record, so reconcile compares all four components, and
         * a changed watch alone forces a new subscription.
         */
        Want(NamespacedId type, UUID connection, MessagingService.Subscription subscription) {
            this(type, connection, subscription, null);
        }
    }

    /** Opens a subscription delivering to the given listener. */
    interface Factory {

        /**
         * An exception thrown here is caught by reconcile and recorded as that trigger's failure.
         */
        MessagingService.Handle subscribe(Want want, MessagingService.Listener listener);
    }

    /** A batch of buffered deliveries, with the drops since the last drain. */
    record Batch(List<MessagingService.Delivery> deliveries, long dropped) {

        /**
         * Acknowledges each delivery in order. A failing acknowledgement is logged and does not
         * stop the rest.
         */
        void acknowledge() {
            deliveries.forEach(Batch::acknowledge);
        }

        static void acknowledge(MessagingService.Delivery d) {
            try {
                d.acknowledge();
            } catch (RuntimeException failure) {
                LOG.log(System.Logger.Level.WARNING, "Acknowledging a delivery failed", failure);
            }
        }
    }

    /** The buffer a subscription's deliveries fall into before the pipeline dispatches them. */
    static final class Inbox implements MessagingService.Listener {

        private final ArrayDeque<MessagingService.Delivery> deliveries = new ArrayDeque<>();
        /**
         * Drops since the last drain, counting both oversized and evicted deliveries. drain hands
         * the count to its batch and resets it.
         */
        private long dropped;
        /**
         * Total deliveries seen, never reset, and reported by position.
         */
        private long received;
        /**
         * Written by the messaging callback and read by reconcile without the inbox lock, hence
         * volatile.
         */
        private volatile String ended;

        @Override
        public void delivered(MessagingService.Delivery delivery) {
            // The delivery to acknowledge once the lock is released: either the oversized incoming
            // one or the oldest buffered one pushed out.
            MessagingService.Delivery evicted = null;
            synchronized (this) {
                received++;
                if (delivery.payload().length > MAX_PAYLOAD_BYTES) {
                    // Oversized: acknowledged and counted as dropped, never buffered.
                    dropped++;
                    evicted = delivery;
                } else {
                    // With 1000 already buffered, the oldest is evicted and acknowledged so the
                    // newest is kept. For example, the 1001st delivery pushes out the first.
                    if (deliveries.size() >= MAX_QUEUED) {
                        evicted = deliveries.pollFirst();
                        dropped++;
                    }
                    deliveries.addLast(delivery);
                }
            }
            // Acknowledged outside the lock.
            if (evicted != null) {
                Batch.acknowledge(evicted);
            }
        }

        @Override
        public void ended(String reason) {
            // A null reason still marks the inbox as ended, so reconcile replaces it.
            ended = reason == null ? "ended" : reason;
        }

        /**
         * Takes up to max deliveries from the head in arrival order. The drop count moves into the
         * batch and is reset, so each drop is reported once. A max of zero or less yields an empty
         * batch but still clears the count.
         */
        synchronized Batch drain(int max) {
            List<MessagingService.Delivery> out = new ArrayList<>();
            while (out.size() < max && !deliveries.isEmpty()) {
                out.add(deliveries.pollFirst());
            }
            Batch batch = new Batch(out, dropped);
            dropped = 0;
            return batch;
        }

        synchronized int size() {
            return deliveries.size();
        }

        synchronized long received() {
            return received;
        }

        /** Puts a drained batch back, ahead of anything received since. */
        synchronized void requeue(Batch batch) {
            List<MessagingService.Delivery> taken = batch.deliveries();
            // Pushing to the front in reverse restores the batch's order. For batch [a, b] with c
            // received since, b and then a are pushed, giving [a, b, c].
            for (int i = taken.size() - 1; i >= 0; i--) {
                deliveries.addFirst(taken.get(i));
            }
            // The batch's drop count is restored, so the next drain reports it again.
            dropped += batch.dropped();
        }
    }

    private record Entry(Want want, MessagingService.Handle handle, Inbox inbox) {
    }

    private final Map<String, Entry> entries = new HashMap<>();
    /** The last reported reason per failed trigger. */
    private final Map<String, String> problems = new HashMap<>();

    /**
     * A pipeline id and trigger t1 give "<pipeline id>/t1".
     */
    static String key(UUID pipelineId, String triggerId) {
        return pipelineId + "/" + triggerId;
    }

    /**
     * failed is both input and output, so it must be mutable. Keys already in it mark triggers
     * dropped for failing, and subscribe errors are added to it.
     */
    synchronized void reconcile(Map<String, Want> wanted, Map<String, String> failed, Factory factory) {
        for (Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            Want next = wanted.get(e.getKey());
            Entry entry = e.getValue();
            // An ended subscription is replaced just like a changed one.
            boolean ended = entry.handle().ended() || entry.inbox().ended != null;
            if (next != null && next.equals(entry.want()) && !ended) {
                continue;
            }
            // A trigger no longer wanted because it failed is released; every
            // other dropped subscription is closed.
            if (next == null && failed.containsKey(e.getKey())) {
                release(entry);
            } else {
                close(entry);
            }
            it.remove();
        }
        // Entries kept by the first loop are skipped, so an unchanged running subscription is
        // never reopened.
        for (Map.Entry<String, Want> e : wanted.entrySet()) {
            if (entries.containsKey(e.getKey())) {
                continue;
            }
            // Each subscription gets a fresh inbox. When a subscription is replaced, deliveries
            // its old inbox still held are discarded with it, unacknowledged.
            Inbox inbox = new Inbox();
            try {
                MessagingService.Handle handle = factory.subscribe(e.getValue(), inbox);
                entries.put(e.getKey(), new Entry(e.getValue(), handle, inbox));
            } catch (RuntimeException failure) {
                // No entry is stored on failure, so the next reconcile tries to subscribe again.
                failed.put(e.getKey(), "cannot subscribe: " + failure.getMessage());
            }
        }
        // Logged on changes only, so a persistently failing trigger does not spam.
        for (Map.Entry<String, String> e : failed.entrySet()) {
            // Map.put returns the previous reason, so the warning fires only when the reason is
            // new or has changed.
            if (!e.getValue().equals(problems.put(e.getKey(), e.getValue()))) {
                LOG.log(System.Logger.Level.WARNING, "Pipeline trigger " + e.getKey() + ": " + e.getValue());
            }
        }
        // Triggers that are no longer failing lose their stored reason, so a later recurrence is
        // logged again.
        problems.keySet().retainAll(failed.keySet());
    }

    private static void close(Entry entry) {
        try {
            entry.handle().close();
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Closing a trigger subscription failed", failure);
        }
    }

    private static void release(Entry entry) {
        try {
            entry.handle().release();
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Releasing a trigger subscription failed", failure);
        }
    }

    /** The reason the trigger is down, or null while it runs. */
    synchronized String problem(String key) {
        // A failure recorded by reconcile takes precedence over the transport's own problem.
        String problem = problems.get(key);
        if (problem != null) {
            return problem;
        }
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        String transport = entry.handle().problem();
        // A connection still being set up is not reported as a problem.
        return transport != null && !transport.equals("Connecting") ? transport : null;
    }

    synchronized Batch drain(String key, int max) {
        Entry entry = entries.get(key);
        // An unknown key yields an empty batch with no drops.
        return entry == null ? new Batch(List.of(), 0) : entry.inbox().drain(max);
    }

    synchronized void requeue(String key, Batch batch) {
        Entry entry = entries.get(key);
        if (entry != null) {
            entry.inbox().requeue(batch);
        }
    }

    synchronized boolean pending(String key) {
        Entry entry = entries.get(key);
        return entry != null && entry.inbox().size() > 0;
    }

    synchronized int size(String key) {
        Entry entry = entries.get(key);
        return entry == null ? 0 : entry.inbox().size();
    }

    /** The subscription's position plus the received count. */
    synchronized Map<String, Object> position(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return Map.of();
        }
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            out.putAll(entry.handle().position());
        } catch (RuntimeException failure) {
            // The position is informational; a failure is only logged.
            LOG.log(System.Logger.Level.DEBUG, "Trigger subscription position failed", failure);
        }
        // received is added after the handle's fields and replaces any field of the same name.
        out.put("received", entry.inbox().received());
        return out;
    }

    synchronized int count() {
        return entries.size();
    }

    @Override
    public synchronized void close() {
        for (Entry entry : entries.values()) {
            // Shutting down releases the subscriptions rather than closing them.
            release(entry);
        }
        entries.clear();
    }
}
