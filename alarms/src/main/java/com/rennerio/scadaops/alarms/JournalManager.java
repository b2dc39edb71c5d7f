/*
 * Keeps one alarm journal target in step with configuration changes and moves buffered records
 * from the local outbox into it. The watcher callbacks only record the latest revision per
 * resource and set a dirty flag. reconcile later picks the winning definition, builds its journal
 * through the factory and closes the one it replaced. drain and maintain then work on whatever
 * journal is current, and status reports every requested definition. Selection state is changed
 * under the instance monitor, and the volatile fields let drain and maintain read the target and
 * its health without it.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.ResourceWatcher;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Passive alarm-journal outputs: watches the configuration set, keeps EXACTLY ONE
 * connected journal (the oldest active definition; newer ones are refused), drains
 * the local outbox into it, and runs its maintenance (see {@link AlarmJournal}).
 */
final class JournalManager implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(JournalManager.class.getName());

    /** Events pulled per drain step. */
    static final int BATCH = 1000;

    /**
     * A Failure thrown here or while parsing the config leaves no active journal, and status
     * reports it as that definition's problem.
     */
    @FunctionalInterface
    interface Factory {
        AlarmJournal create(UUID id, JournalConfig config);
    }

    private final Factory factory;
    private final AlarmStore store;
    private final Clock clock;

    /**
     * Latest known revision per resource id. It can hold retired revisions, which reconcile
     * filters out.
     */
    private final Map<UUID, ResourceRevision> heads = new HashMap<>();
    /**
     * Error message per definition from a failed parse or create, shown as FAILED by status.
     */
    private final Map<UUID, String> problems = new HashMap<>();
    private UUID activeId;
    private ResourceRevision activeHead;
    private volatile AlarmJournal journal;
    private volatile boolean connected;
    /**
     * Set by the first append or probe of the current target and reset by reconcile; status uses
     * it to tell STARTING from DEGRADED.
     */
    private volatile boolean attempted;
    private volatile Instant lastCommitAt;
    private volatile String lastError;
    /**
     * Starts true so the first reconcile runs even before any watcher callback.
     */
    private boolean dirty = true;

    JournalManager(Factory factory, AlarmStore store, Clock clock) {
        this.factory = Objects.requireNonNull(factory);
        this.store = Objects.requireNonNull(store);
        this.clock = Objects.requireNonNull(clock);
    }

    /** Tracks the configuration heads; changes take effect on the next {@link #reconcile}. */
    ResourceWatcher watcher() {
        return new ResourceWatcher() {
            @Override
            public void snapshot(List<ResourceRevision> snapshot) {
                synchronized (JournalManager.this) {
                    // Clearing first makes the snapshot authoritative, so any id absent from it is
                    // forgotten.
                    heads.clear();
                    for (ResourceRevision head : snapshot) {
                        heads.put(head.content().resourceId(), head);
                    }
                    dirty = true;
                }
            }

            @Override
            public void applied(ResourceRevision revision) {
                synchronized (JournalManager.this) {
                    heads.put(revision.content().resourceId(), revision);
                    dirty = true;
                }
            }

            @Override
            public void retired(UUID resourceId) {
                synchronized (JournalManager.this) {
                    heads.remove(resourceId);
                    dirty = true;
                }
            }
        };
     }

    /**
     * Picks the single active definition as the OLDEST non-retired one (resource id
     * tie-break) and rebuilds the target only on change. Any other definition is
     * reported as failed in {@link #status}.
     */
    void reconcile() {
        // Captured inside the lock but closed after leaving it, so a slow close does not block
        // watcher callbacks or status.
        AlarmJournal retired = null;
        synchronized (this) {
            if (!dirty) {
                return;
            }
            dirty = false;
            // Example: heads A (createdAt t2) and B (createdAt t1 < t2) pick B, and with equal
            // createdAt the smaller UUID wins. Retired heads never win, so retiring the active
            // definition hands over to the next oldest.
            ResourceRevision chosen = heads.values().stream()
                    .filter(head -> !head.retired())
                    .min(Comparator.comparing(ResourceRevision::createdAt)
                            .thenComparing(head -> head.content().resourceId()))
                    .orElse(null);
            // Same resource at the same revision keeps the open journal and its health flags; a
            // new revision of that resource falls through and rebuilds.
            if (chosen != null && activeHead != null
                    && chosen.content().resourceId().equals(activeId)
                    && chosen.revision().equals(activeHead.revision())) {
                return;
            }
            // Dropping the old target and resetting the flags makes status show STARTING until
            // drain touches the new one.
            retired = journal;
            journal = null;
            connected = false;
            attempted = false;
            activeId = chosen == null ? null : chosen.content().resourceId();
            activeHead = chosen;
            // Clears a stale error for the newly chosen id so an edited definition is no longer
            // shown as failed; errors of other ids stay.
            problems.remove(activeId);
            if (chosen != null) {
                try {
                    JournalConfig config = JournalConfig.parse(chosen.content().bodyJson());
                    journal = factory.create(activeId, config);
                } catch (Failure failure) {
                    // journal stays null, so drain leaves records in the outbox and status reports
                    // FAILED with this message.
                    problems.put(activeId, failure.getMessage());
                    LOG.log(System.Logger.Level.ERROR,
                            "Alarm journal " + activeId + " cannot be used: " + failure.getMessage());
                }
            }
        }
        if (retired != null) {
            retired.close();
        }
    }

    AlarmJournal active() {
        return journal;
    }

    /**
     * Drains up to {@code maxBatches} whole batches into the active journal.
     *
     * @return true when the active target is fully drained
     */
    boolean drain(int maxBatches) {
        // Read once so that a concurrent reconcile or close cannot swap the target partway through
        // the loop.
        AlarmJournal target = journal;
        if (target == null) {
            // No definition to write into; records stay in the local outbox.
            return true;
        }
        // Example: with 3500 pending and maxBatches 3, three batches of 1000 are appended and the
        // call returns false. With 2500 pending, the third batch holds 500 and the final check
        // returns true.
        for (int i = 0; i < maxBatches; i++) {
            // peek does not consume, so after a failed append the same records are retried on the
            // next call.
            List<JournalRecord> batch = store.peek(BATCH);
            if (batch.isEmpty()) {
                // First contact probes the target even when there is nothing to write.
                if (!attempted) {
                    // Set before probing so that a failed probe is not repeated on every idle
                    // drain; status then shows DEGRADED.
                    synchronized (this) {
                        if (journal != target) {
                            return false;
                        }
                        attempted = true;
                    }
                    try {
                        target.maintain();
                        synchronized (this) {
                            if (journal == target) {
                                connected = true;
                            }
                        }
                    } catch (Failure failure) {
                        failedFor(target, failure);
                        return false;
                    }
                }
                return true;
            }
            try {
                // Marked before the write so that a failing append also moves status out of
                // STARTING.
                synchronized (this) {
                    if (journal == target) {
                        attempted = true;
                    }
                }
                target.append(batch);
            } catch (Failure failure) {
                failedFor(target, failure);
                return false;
            }
            // Committed: the only point at which the outbox advances.
            store.confirm(batch.get(batch.size() - 1).localSeq());
            synchronized (this) {
                if (journal == target) {
                    connected = true;
                    // Clearing the error also re-arms the warning in failed for the next outage.
                    lastError = null;
                    lastCommitAt = clock.instant();
                }
            }
        }
        // Returns false when more than maxBatches × BATCH records were waiting or new ones arrived
        // meanwhile.
        return store.pending() == 0;
    }

    /**
     * Example: the first failure ever logs because lastError is null, and repeats while the target
     * is down stay silent. After a successful append sets connected and clears lastError, the next
     * failure logs again.
     */
    private void failed(Failure failure) {
        // Transitions (and the first failure ever) are logged; a target that stays
        // down re-failing each idle cycle must not flood the log.
        if (connected || lastError == null) {
            LOG.log(System.Logger.Level.WARNING,
                    "Alarm journal unavailable; events stay buffered locally: " + failure.getMessage());
        }
        connected = false;
        lastError = failure.getMessage();
    }

    /** Records the failure only while target is still the current journal. */
    private synchronized void failedFor(AlarmJournal target, Failure failure) {
        if (journal == target) {
            failed(failure);
        }
    }

    /** Runs maintenance on the active target. */
    void maintain() {
        // A successful run here never sets connected; only drain marks the target reachable.
        AlarmJournal target = journal;
        if (target == null) {
            return;
        }
        try {
            target.maintain();
        } catch (Failure failure) {
            failedFor(target, failure);
        }
    }

    /** Status rows for the requested definitions that are known. */
    synchronized List<ResourceStatus> status(List<UUID> ids, Map<String, Object> engineMetrics) {
        // Ids without a known head get no row, so the result can be shorter than ids.
        List<ResourceStatus> out = new ArrayList<>();
        for (UUID id : ids) {
            ResourceRevision head = heads.get(id);
            if (head == null) {
                continue;
            }
            // A fresh copy for each row, so the added metrics never reach engineMetrics or other
            // rows.
            Map<String, Object> metrics = new HashMap<>(engineMetrics);
            // There is only one outbox, so every row, active or not, shows the same pending and
            // dropped counts.
            metrics.put("pendingEvents", store.pending());
            metrics.put("droppedJournalEvents", store.dropped());
            if (!id.equals(activeId)) {
                metrics.put("connected", false);
                out.add(new ResourceStatus(id, ResourceStatus.State.FAILED,
                        "Only one alarm journal is supported", head.createdAt(), metrics));
                continue;
            }
            metrics.put("connected", connected);
            if (lastCommitAt != null) {
                metrics.put("lastCommitAt", lastCommitAt);
            }
            AlarmJournal target = journal;
            if (target != null && target.backend() != null) {
                metrics.put("backend", target.backend());
            }
            String problem = problems.get(id);
            ResourceStatus.State state;
            String message;
            // Precedence: a creation problem first, then connected (RUNNING, or DEGRADED once any
            // event was dropped), then never tried (STARTING), otherwise tried and unreachable
            // (DEGRADED).
            if (problem != null) {
                state = ResourceStatus.State.FAILED;
                message = problem;
            } else if (connected) {
                state = store.dropped() > 0 ? ResourceStatus.State.DEGRADED : ResourceStatus.State.RUNNING;
                message = store.dropped() > 0 ? "Journal events were dropped: outbox full" : null;
            } else if (!attempted) {
                // Nothing has tried the target yet.
                state = ResourceStatus.State.STARTING;
                message = null;
            } else {
                state = ResourceStatus.State.DEGRADED;
                message = "Journal database unavailable; events are buffered locally";
            }
            if (message != null && message.length() > 1024) {
                message = message.substring(0, 1024);
            }
            out.add(new ResourceStatus(id, state, message, head.createdAt(), metrics));
        }
        return out;
    }

    boolean connected() {
        return connected;
    }

    @Override
    public void close() {
        AlarmJournal target;
        // Detaches the target under the lock and closes it outside, as reconcile does. Until
        // reconcile installs another target, drain and maintain find none.
        synchronized (this) {
            target = journal;
            journal = null;
        }
        if (target != null) {
            target.close();
        }
    }
}
