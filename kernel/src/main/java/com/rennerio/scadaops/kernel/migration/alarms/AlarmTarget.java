package com.rennerio.scadaops.kernel.migration.alarms;

import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmJournalImport;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Writes events to the alarm journal, counting admitted events and duplicates, and answers what
 * the journal now holds for an alarm.
 */
interface AlarmTarget {

    /** Writes one batch under the given idempotency key. */
    AlarmJournalImport.Result write(String idempotencyKey, List<AlarmJournalImport.Event> events);

    /** The earliest instant of the configured retention. */
    Instant retainedFrom();

    /**
     * The imported events of one alarm within the window.
     *
     * @param alarmId   the alarm definition
     * @param from      inclusive window start
     * @param to        exclusive window end
     * @param sourceKey the datasource key imported events carry
     */
    List<AlarmEvent> imported(UUID alarmId, Instant from, Instant to, String sourceKey);
}
