/*
 * The behaviors a ProductDescriptor can assign to a protected capability.
 */
package com.rennerio.scadaops.sdk.entitlements;

public enum RestrictedBehavior {
    CONTINUE,
    READ_ONLY,
    REFUSE_NEW,
    STOP
}
