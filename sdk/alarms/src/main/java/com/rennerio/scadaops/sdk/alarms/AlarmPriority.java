/*
 * Five priorities, DIAGNOSTIC through CRITICAL, in ascending ordinal order.
 */
package com.rennerio.scadaops.sdk.alarms;

public enum AlarmPriority {
    DIAGNOSTIC,
    LOW,
    MEDIUM,
    HIGH,
    CRITICAL
}
