/*
 * Runs SDK-contributed trigger instances and buffers what they fire. Spec.parse validates a node's
 * configuration through its TriggerType and hashes kind plus configuration; a Want names which
 * instance should run under the key pipelineId/triggerId. Instances.reconcile closes instances no
 * longer wanted or whose hash changed and starts missing ones, waiting RETRY after a failed start
 * and recording its message as a problem. Each started instance fires into its own Inbox from any
 * thread; callers drain batches from it and requeue those they could not deliver. Instances
 * methods are synchronized on the instance set, and each Inbox on itself.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.pipelines.InvalidConfiguration;
import com.rennerio.scadaops.sdk.pipelines.TriggerContext;
import com.rennerio.scadaops.sdk.pipelines.TriggerInstance;
import com.rennerio.scadaops.sdk.pipelines.TriggerType;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Trigger kinds contributed by the SDK: their parsed specs, the inboxes their
 * instances fire into, and the set of running instances.
 *
 * <p>An instance that fails to start is retried after a cooldown, and its failure
 * is kept as a problem for its key.</p>
 */
final class ExternalTrigger {

    private static final System.Logger LOG = System.getLogger(ExternalTrigger.class.getName());

    /** A pause before retrying a trigger instance that would not start. */
    static final Duration RETRY = Duration.ofSeconds(10);

    private ExternalTrigger() {
    }

    /** What a trigger node means once its kind is resolved to an SDK type. */
    record Spec(String kind, TriggerType type, String configJson, String hash)
            implements TriggerSpec.Options {

        static Spec parse(Graph.TriggerNode node, TriggerType type) {
            // The configuration is rendered once, and that same text is validated, later passed to
            // create and hashed, so all three agree.
            String config = Json.render(node.config());
            try {
                type.validate(config);
            } catch (com.rennerio.scadaops.sdk.pipelines.InvalidConfiguration failure) {
                throw new Cfg.Invalid(failure.field() == null ? "config" : failure.field(),
                        failure.getMessage());
            }
            // Kind and configuration joined by a newline are hashed, so a change in either makes
            // reconcile close and restart the instance.
            return new Spec(node.kind(), type, config, Catalog.sha256(node.kind() + "\n" + config));
        }
    }

    /** A trigger instance to run, keyed like the inbox that feeds it. */
    record Want(UUID pipelineId, String triggerId, Spec spec) {
    }

    /** Events and drops drained from one inbox. */
    record Batch(List<Object> events, long dropped) {
    }

    /**
     * The bounded queue a trigger instance pushes into, from any thread.
     *
     * <p>When the queue is full the oldest event is dropped and counted.</p>
     */
    static final class Inbox implements TriggerContext {

        private final UUID pipelineId;
        private final String triggerId;
        /**
         * ArrayDeque is not thread-safe, so every access sits in a synchronized method of this
         * inbox.
         */
        private final ArrayDeque<Object> events = new ArrayDeque<>();
        /**
         * Counts events lost since the last drain, both unparsable and evicted ones.
         */
        private long dropped;

        Inbox(UUID pipelineId, String triggerId) {
            this.pipelineId = pipelineId;
            this.triggerId = triggerId;
        }

        public UUID pipelineId() {
            return pipelineId;
        }

        public String triggerId() {
            return triggerId;
        }

        public synchronized void fire(String eventJson) {
            Object value;
            try {
                value = Json.parse(eventJson);
            } catch (RuntimeException failure) {
                // An event that is not JSON is dropped and counted.
                dropped += 1;
                return;
            }
            // Capacity is 1000; the 1001st event evicts the oldest one and counts a drop.
            if (events.size() >= 1000) {
                events.pollFirst();
                dropped += 1;
            }
            events.addLast(value);
        }

        /** Takes up to {@code max} events; the remainder stays for the next pass. */
        synchronized Batch drain(int max) {
            // Takes from the front, e.g. 250 queued with max 100 returns 100 and leaves 150; the
            // drop count is reported and reset even when events remain.
            List<Object> out = new ArrayList<>();
            while (out.size() < max && !events.isEmpty()) {
                out.add(events.pollFirst());
            }
            long count = dropped;
            dropped = 0;
            return new Batch(out, count);
        }

        /** Puts an undelivered batch back ahead of whatever arrived meanwhile. */
        synchronized void requeue(Batch batch) {
            // Walking backwards with addFirst keeps the batch in its original order, ahead of
            // events fired since the drain.
            for (int i = batch.events().size() - 1; i >= 0; i--) {
                events.addFirst(batch.events().get(i));
            }
            // Overflow is trimmed from the newest end, e.g. 100 requeued onto 950 gives 1050 and
            // drops the 50 most recent.
            while (events.size() > 1000) {
                events.pollLast();
                dropped += 1;
            }
            // The batch's own drop count is returned so it is reported again by the next drain.
            dropped += batch.dropped();
        }
    }

    /** Live trigger instances, keyed for reconcile and drain. */
    static final class Instances implements AutoCloseable {

        private record Live(String hash, Inbox inbox, TriggerInstance instance) {
        }

        /**
         * live holds running instances by key(); failedAt and problems hold the last failed start
         * time and its message for keys that are not running.
         */
        private final Map<String, Live> live = new HashMap<>();
        private final Map<String, Instant> failedAt = new HashMap<>();
        private final Map<String, String> problems = new HashMap<>();

        static String key(UUID pipelineId, String triggerId) {
            return pipelineId + "/" + triggerId;
        }

        /**
         * Brings the instance set to {@code wanted}: closes instances that are no
         * longer wanted or whose configuration changed, and starts the missing ones.
         *
         * @param wanted trigger instances to run, keyed by {@link #key}
         */
        synchronized void reconcile(Map<String, Want> wanted, Instant now) {
            // Close what is no longer wanted, or what changed underneath.
            java.util.Iterator<Map.Entry<String, Live>> it = live.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Live> entry = it.next();
                Want want = wanted.get(entry.getKey());
                // A changed hash closes the instance here, and the start loop below restarts it in
                // the same pass; events left in the old inbox go with it.
                if (want == null || !want.spec().hash().equals(entry.getValue().hash())) {
                    close(entry.getKey(), entry.getValue());
                    it.remove();
                }
            }
            // Forget problems for triggers that are no longer wanted.
            problems.keySet().retainAll(wanted.keySet());
            failedAt.keySet().retainAll(wanted.keySet());

            for (Map.Entry<String, Want> entry : wanted.entrySet()) {
                String key = entry.getKey();
                if (live.containsKey(key)) {
                    continue;
                }
                Instant failed = failedAt.get(key);
                // Cooldown check, e.g. failed at 12:00:00: at 12:00:05 it is skipped, at 12:00:10
                // failed plus RETRY is no longer after now and it is retried.
                if (failed != null && failed.plus(RETRY).isAfter(now)) {
                    continue;
                }
                Want want = entry.getValue();
                // Each start gets a new, empty inbox.
                Inbox inbox = new Inbox(want.pipelineId(), want.triggerId());
                TriggerInstance instance = null;
                try {
                    instance = want.spec().type().create(inbox, want.spec().configJson());
                    if (instance == null) {
                        throw new IllegalStateException("created no trigger instance");
                    }
                    instance.start();
                    live.put(key, new Live(want.spec().hash(), inbox, instance));
                    failedAt.remove(key);
                    problems.remove(key);
                } catch (RuntimeException failure) {
                    // An instance that was created but whose start threw is closed before the
                    // failure is recorded.
                    if (instance != null) {
                        quietClose(instance);
                    }
                    failedAt.put(key, now);
                    // String.valueOf turns a null message into the text null.
                    problems.put(key, PipelineEngine.bounded(
                            String.valueOf(failure.getMessage())));
                    LOG.log(System.Logger.Level.WARNING, "Trigger " + want.triggerId()
                            + " of pipeline " + want.pipelineId() + " did not start", failure);
                }
            }
        }

        /** The reason an instance could not start, when it is currently broken. */
        synchronized String problem(String key) {
            return problems.get(key);
        }

        /** Drains the inbox of an instance, an empty batch when it is not running. */
        synchronized Batch drain(String key, int max) {
            Live l = live.get(key);
            // Keys that are not running, including ones in cooldown, yield an empty batch with no
            // drops.
            return l == null ? new Batch(List.of(), 0L) : l.inbox().drain(max);
        }

        /** Puts an unsubmitted batch back ahead of whatever the source fired meanwhile. */
        synchronized void requeue(String key, Batch batch) {
            Live l = live.get(key);
            // A batch for a key that is no longer running is discarded.
            if (l != null) {
                l.inbox().requeue(batch);
            }
        }

        private static void close(String key, Live l) {
            quietClose(l.instance());
            LOG.log(System.Logger.Level.DEBUG, "Trigger " + key + " closed");
        }

        private static void quietClose(TriggerInstance instance) {
            try {
                instance.close();
            } catch (RuntimeException failure) {
                // A trigger whose close throws must not stop the others from closing.
                LOG.log(System.Logger.Level.WARNING, "Closing a trigger instance failed", failure);
            }
        }

        @Override
        public synchronized void close() {
            for (Map.Entry<String, Live> entry : live.entrySet()) {
                close(entry.getKey(), entry.getValue());
            }
            live.clear();
        }
    }
}
