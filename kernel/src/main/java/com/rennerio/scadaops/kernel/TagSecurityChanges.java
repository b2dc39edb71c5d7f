/*
 * Holds one process-wide, volatile timestamp of the last saved tag security change; each save
 * overwrites it, and readers see the latest write.
 */
package com.rennerio.scadaops.kernel;

/**
 * The time of the last saved tag security change.
 */
public final class TagSecurityChanges {

    private static volatile long last = Long.MIN_VALUE;

    private TagSecurityChanges() {}

    /** Records a saved change at the given epoch millis. */
    public static void saved(long epochMillis) {
        last = epochMillis;
    }

    /** The epoch of the last saved change, or Long.MIN_VALUE before the first. */
    public static long lastSaved() {
        return last;
    }
}
