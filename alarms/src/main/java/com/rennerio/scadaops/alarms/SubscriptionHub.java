/*
 * Fans alarm status changes out to filtered subscribers. add delivers a sorted snapshot of
 * matching statuses and remembers which occurrences the subscriber was shown. publish then sends
 * each subscriber only its matching upserts, plus removals of shown occurrences that were deleted
 * or stopped matching. Deliveries are queued per subscriber and run in order on a virtual thread
 * started on demand; a subscription ends on overflow, a throwing callback, closeAll or closing its
 * handle.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Push delivery to subscribers. Each subscriber owns a bounded queue drained by its own
 *  virtual thread, so a slow or throwing callback only costs that subscriber. Overflow ends the
 *  subscription with {@code CAPACITY_EXHAUSTED}. */
final class SubscriptionHub {
    static final int QUEUE = 1024;
    private static final System.Logger LOG = System.getLogger(SubscriptionHub.class.getName());

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    /**
     * How many deliveries a subscriber may have waiting; reaching it ends the subscription.
     */
    private final int queueLimit;

    SubscriptionHub() {
        this(QUEUE);
    }

    /** Queue limit per subscriber. */
    SubscriptionHub(int queueLimit) {
        this.queueLimit = queueLimit;
    }

    int size() {
        return subscriptions.size();
    }

    AutoCloseable add(AlarmFilter filter, AlarmService.Listener listener,
            List<AlarmStatus> current, long seq) {
        Subscription subscription = new Subscription(filter, listener);
        List<AlarmStatus> visible = new ArrayList<>();
        for (AlarmStatus status : current) {
            if (Filters.matches(filter, status)) {
                visible.add(status);
                subscription.visible.add(status.occurrenceId());
            }
        }
        visible.sort(Filters.ORDER);
        // The snapshot is the subscription's first delivery.
        subscription.offer(() -> listener.snapshot(List.copyOf(visible), seq));
        subscriptions.add(subscription);
        return subscription;
    }

    /** Delivers to each subscriber the changes matching its filter, and removals of occurrences
     *  it was shown that no longer match. */
    void publish(Map<UUID, AlarmStatus> changes, long seq) {
        if (changes.isEmpty()) {
            return;
        }
        for (Subscription subscription : subscriptions) {
            List<AlarmStatus> upserts = new ArrayList<>();
            List<UUID> removed = new ArrayList<>();
            for (Map.Entry<UUID, AlarmStatus> entry : changes.entrySet()) {
                // A null status means the occurrence is gone. Example: an occurrence the
                // subscriber was shown whose new status no longer matches is sent as a removal;
                // one it was never shown is skipped.
                AlarmStatus status = entry.getValue();
                if (status != null && Filters.matches(subscription.filter, status)) {
                    upserts.add(status);
                    subscription.visible.add(entry.getKey());
                } else if (subscription.visible.remove(entry.getKey())) {
                    removed.add(entry.getKey());
                }
            }
            if (upserts.isEmpty() && removed.isEmpty()) {
                continue;
            }
            upserts.sort(Filters.ORDER);
            // Upserts are sorted and both lists copied, so the queued delivery does not share them
            // with this loop.
            subscription.offer(() -> subscription.listener.changed(
                    List.copyOf(upserts), List.copyOf(removed), seq));
        }
    }

    void closeAll(Failure.Code reason) {
        for (Subscription subscription : subscriptions) {
            subscription.end(reason);
        }
    }

    private final class Subscription implements AutoCloseable {
        final AlarmFilter filter;
        final AlarmService.Listener listener;
        /** Occurrences this subscriber has been shown and not since removed. */
        final Set<UUID> visible = new HashSet<>();
        private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
        private boolean running;
        private boolean closed;

        Subscription(AlarmFilter filter, AlarmService.Listener listener) {
            this.filter = filter;
            this.listener = listener;
        }

        synchronized void offer(Runnable delivery) {
            if (closed) {
                return;
            }
            if (queue.size() >= queueLimit) {
                // Overflow ends the subscription instead of dropping deliveries, so the subscriber
                // is told through closed rather than silently losing changes.
                end(Failure.Code.CAPACITY_EXHAUSTED);
                return;
            }
            queue.add(delivery);
            start();
        }

        synchronized void end(Failure.Code reason) {
            if (closed) {
                return;
            }
            closed = true;
            subscriptions.remove(this);
            // Pending deliveries are discarded and the closed callback becomes the last one; it
            // still runs after closed is set, because drain does not check closed.
            queue.clear();
            queue.add(() -> listener.closed(reason));
            start();
        }

        /**
         * The running flag keeps at most one drain thread per subscriber, which keeps deliveries
         * in order.
         */
        private void start() {
            if (running) {
                return;
            }
            running = true;
            Thread.ofVirtual().name("alarms-subscription")
                    .start(this::drain);
        }

        private void drain() {
            while (true) {
                Runnable next;
                // Only the dequeue holds the lock; callbacks run outside it, so a slow listener
                // does not make offer wait.
                synchronized (this) {
                    next = queue.poll();
                    if (next == null) {
                        running = false;
                        return;
                    }
                }
                try {
                    next.run();
                } catch (RuntimeException failure) {
                    /* A callback that throws loses its subscription. */
                    LOG.log(System.Logger.Level.WARNING, "Alarm subscriber failed; ending it", failure);
                    // Unlike end, this path queues no closed callback.
                    synchronized (this) {
                        closed = true;
                        queue.clear();
                        subscriptions.remove(this);
                    }
                }
            }
        }

        @Override
        public synchronized void close() {
            // Closing the handle also sends no closed callback.
            closed = true;
            queue.clear();
            subscriptions.remove(this);
        }
    }
}
