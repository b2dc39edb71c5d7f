/*
 * Declares the alarm operations the host exposes: paging the current alarm list, acknowledging,
 * shelving and unshelving, attaching notes, reading the journal, and live subscription. status
 * takes an after cursor and returns a StatusPage carrying nextCursor and an eventSeq, and the
 * listener callbacks carry an eventSeq as well. A subscription calls snapshot once, then changed
 * for each batch of updated and removed alarms, and closed with a reason once it ends.
 */
package com.rennerio.scadaops.sdk.alarms;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/** Reads and operates alarms. */
public interface AlarmService {
    /**
     * Fixed namespaced identifiers: one for the alarm family, one for this service, and one each
     * for read, acknowledge, shelve and journal access.
     */
    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/alarms");
    NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.alarms/service");
    NamespacedId READ = new NamespacedId("com.rennerio.scadaops/alarms.read");
    NamespacedId ACKNOWLEDGE = new NamespacedId("com.rennerio.scadaops/alarms.acknowledge");
    NamespacedId SHELVE = new NamespacedId("com.rennerio.scadaops/alarms.shelve");
    NamespacedId JOURNAL = new NamespacedId("com.rennerio.scadaops/alarms.journal");
    /**
     * Nothing in this interface checks a request against MAX_ACTIONS or an until time against
     * MAX_SHELVE; both are plain published limits.
     */
    int MAX_ACTIONS = 256;
    Duration MAX_SHELVE = Duration.ofHours(24);

    /** Returns one page of the current alarm list. */
    StatusPage status(Invocation invocation, AlarmFilter filter, String after, int limit);

    /** Acknowledges the alarms named in the request. */
    List<AlarmAction.Result> acknowledge(Invocation invocation, List<AlarmAction.Ack> actions,
                                         AlarmAction.Context context);

    /** Shelves the given alarms until the given time. */
    List<AlarmAction.Result> shelve(Invocation invocation, List<UUID> alarms, Instant until,
                                    AlarmAction.Context context);

    /** Removes shelving from the given alarms. */
    List<AlarmAction.Result> unshelve(Invocation invocation, List<UUID> alarms,
                                      AlarmAction.Context context);

    /** Appends a note to an alarm. */
    AlarmAction.Result addNote(Invocation invocation, UUID alarmId, UUID occurrenceId,
                               AlarmAction.Context context);

    /** Reads one journal page. */
    JournalPage journal(Invocation invocation, JournalQuery query);

    /** Streams the current alarm view, starting with a snapshot. */
    AutoCloseable subscribe(Invocation invocation, AlarmFilter filter, Listener listener);

    /** Subscription callbacks. */
    interface Listener {
        /** Receives the complete filtered view with its {@code eventSeq}. */
        void snapshot(List<AlarmStatus> items, long eventSeq);

        /** Receives updated alarms and removed identifiers. */
        void changed(List<AlarmStatus> updated, List<UUID> removed, long eventSeq);

        /** Called when the subscription ends. */
        void closed(Failure.Code reason);
    }
}
