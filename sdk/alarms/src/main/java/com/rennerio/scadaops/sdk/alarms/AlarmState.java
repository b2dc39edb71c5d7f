/*
 * Packs two flags, active and acknowledged, into four constants, one per combination; active() and
 * acknowledged() read each flag back.
 */
package com.rennerio.scadaops.sdk.alarms;

/** Alarm states combining activity and acknowledgement. */
public enum AlarmState {
    ACTIVE_UNACKED, ACTIVE_ACKED, CLEAR_UNACKED, CLEAR_ACKED;

    public boolean active() {
        return this == ACTIVE_UNACKED || this == ACTIVE_ACKED;
    }

    public boolean acknowledged() {
        return this == ACTIVE_ACKED || this == CLEAR_ACKED;
    }
}
