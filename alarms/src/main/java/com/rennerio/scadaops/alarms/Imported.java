/*
 * Reads the flag that the journal import sets on the events it brings in from another system
 * (AlarmJournalImport.IMPORTED), so that such history stays quiet like simulated and shadowed events.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.alarms.AlarmJournalImport;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.Map;

/** Marks alarm events that came in through the journal import. */
final class Imported {
    private Imported() {
    }

    static boolean marked(Map<String, TypedValue> properties) {
        TypedValue value = properties == null ? null : properties.get(AlarmJournalImport.IMPORTED);
        return value != null && Boolean.TRUE.equals(value.data());
    }
}
