/*
 * Keeps a coalescing queue of locally written checkpoints and a virtual thread that sends them one
 * at a time to the arbiter store, tagged with this node's id and epoch. written() and pending()
 * are called from other threads, and all access to the queue synchronizes on the queue itself.
 * importInto() works the other way, copying mirrored rows into the local module store where they
 * differ. close() stops the worker, and queued entries are not sent after that.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.checkpoints.Checkpoint;
import com.rennerio.scadaops.sdk.checkpoints.CheckpointWrite;

import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Sends the checkpoints written on this gateway to the arbiter in the background.
 * <p>
 * Each mirror is stamped with this node's id and lease epoch, and is only attempted while the {@link RedundancyNode}
 * permits writes.
 */
public final class RedundancyMirror implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(RedundancyMirror.class.getName());

    private record Key(String moduleId, String key) {}

    private final RedundancyStore store;
    private final RedundancyNode node;
    /**
     * Insertion-ordered, with one entry per module and key, oldest first.
     */
    private final LinkedHashMap<Key, Checkpoint> queue = new LinkedHashMap<>();
    private final Thread worker;
    /**
     * Volatile because the worker writes this value and other threads read it.
     */
    private volatile Instant lastMirroredAt;
    private volatile boolean closed;

    public RedundancyMirror(RedundancyStore store, RedundancyNode node) {
        this.store = Objects.requireNonNull(store);
        this.node = Objects.requireNonNull(node);
        // The worker starts in the constructor, so written() may be called as soon as the object
        // exists.
        this.worker = Thread.ofVirtual().name("scadaops-redundancy-mirror").start(this::drain);
    }

    /**
     * Queues a written checkpoint and returns immediately.
     * <p>
     * Only the newest revision of each key is kept.
     */
    public void written(String moduleId, Checkpoint checkpoint) {
        synchronized (queue) {
            // remove() before put() moves a rewritten key to the back of the queue; put() alone
            // would keep its old place.
            queue.remove(new Key(moduleId, checkpoint.key()));
            queue.put(new Key(moduleId, checkpoint.key()), checkpoint);
            queue.notifyAll();
        }
    }

    /** Writes still waiting to reach the arbiter. */
    public int pending() {
        synchronized (queue) {
            return queue.size();
        }
    }

    public Instant lastMirroredAt() {
        return lastMirroredAt;
    }

    private void drain() {
        while (!closed) {
            Map.Entry<Key, Checkpoint> next;
            synchronized (queue) {
                while (queue.isEmpty() && !closed) {
                    try {
                        // The one-second timeout rechecks closed even when no notify arrives.
                        queue.wait(1000);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
                if (closed) return;
                // The oldest entry is read but stays in the queue until it has been sent.
                next = queue.entrySet().iterator().next();
            }

            if (!node.permits()) {
                // The checkpoints stay queued until this node may write again.
                pause();
                continue;
            }

            try {
                // The node id and epoch are read now, at send time.
                boolean written = store.mirror(node.id(), node.epoch(), next.getKey().moduleId(), next.getValue());
                // false means the store refused the write; the entry is still dropped below, and
                // lastMirroredAt does not move.
                if (!written) {
                    // The lease moved while this write was held.
                    LOG.log(System.Logger.Level.WARNING, "Checkpoint not mirrored: the lease moved on"
                        + ": module=" + next.getKey().moduleId() + " key=" + next.getKey().key());
                }
                synchronized (queue) {
                    // A newer revision may have arrived while this one was being sent. If so, it is sent next.
                    if (queue.get(next.getKey()) == next.getValue()) queue.remove(next.getKey());
                }
                if (written) lastMirroredAt = Instant.now();
            } catch (Failure ex) {
                // A failed send keeps the entry and retries it after the pause.
                pause();
            }
        }
    }

    private static void pause() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            // The interrupt flag is restored, so a later queue.wait() throws and the worker
            // returns.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Writes the arbiter's mirrored checkpoints into the local checkpoint store where they differ from the local ones.
     * Returns how many were written.
     */
    public static int importInto(RedundancyStore store, ModuleCheckpointStore module) {
        int imported = 0;
        for (var row : store.mirrored()) {
            try {
                // Rows that already match the local checkpoint are skipped.
                var local = module.read(row.moduleId(), row.key());
                // Schema version, schema digest and content bytes must all match for a row to be
                // skipped.
                if (local.isPresent()
                        && local.get().schemaVersion() == row.schemaVersion()
                        && local.get().schemaDigest().equals(row.schemaDigest())
                        && Arrays.equals(local.get().content(), row.content())) {
                    continue;
                }
                module.write(row.moduleId(),
                    new CheckpointWrite(row.key(), row.schemaVersion(), row.schemaDigest(), row.content()),
                    local.map(Checkpoint::revision).orElse(null));
                imported++;
            } catch (Failure ex) {
                LOG.log(System.Logger.Level.WARNING, "Mirrored checkpoint not imported: module="
                    + row.moduleId() + " key=" + row.key(), ex);
            }
        }
        return imported;
    }

    @Override
    public void close() {
        // closed is set before the worker is woken, so its checks see it; the interrupt also ends
        // a sleep in pause(). close() does not wait for the thread to finish.
        closed = true;
        synchronized (queue) {
            queue.notifyAll();
        }
        worker.interrupt();
    }
}
