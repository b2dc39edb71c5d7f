/*
 * An immutable outbox entry that pairs an alarm lifecycle event with its definition, its provider
 * and an optional label. The compact constructor rejects a localSeq below 1 and a null event,
 * definition id or provider id.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.alarms.AlarmEvent;

import java.util.Objects;
import java.util.UUID;

/**
 * One outbox entry.
 *
 * @param localSeq  monotonic outbox id from 1
 * @param event     the lifecycle event
 * @param label     optional label; may be null
 */
record JournalRecord(
        long localSeq,
        AlarmEvent event,
        UUID definitionId,
        UUID providerId,
        String label) {

    JournalRecord {
        if (localSeq < 1) {
            throw new IllegalArgumentException("Local sequence starts at 1");
        }
        Objects.requireNonNull(event);
        Objects.requireNonNull(definitionId);
        Objects.requireNonNull(providerId);
    }
}
