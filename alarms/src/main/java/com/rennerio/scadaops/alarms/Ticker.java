/*
 * Abstracts a nanosecond tick source; SYSTEM reads System.nanoTime.
 */
package com.rennerio.scadaops.alarms;

/** Monotonic elapsed-time source in nanoseconds. */
@FunctionalInterface
interface Ticker {
    Ticker SYSTEM = System::nanoTime;

    long nanos();
}
