/*
 * Minimal journal access for the analyzers: each query returns one page of events.
 */
package com.rennerio.scadaops.alarmanalysis;

import com.rennerio.scadaops.sdk.alarms.JournalPage;
import com.rennerio.scadaops.sdk.alarms.JournalQuery;

/**
 * The window onto the journal the analyzers need: one page per query.
 */
@FunctionalInterface
public interface JournalReader {
    JournalPage read(JournalQuery query);
}
