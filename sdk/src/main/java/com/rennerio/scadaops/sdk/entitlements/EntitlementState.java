/*
 * Lists the outcomes an entitlement evaluation can reach, and which of them count as effective
 * before behavior is weighed.
 */
package com.rennerio.scadaops.sdk.entitlements;

public enum EntitlementState {
    UNPROTECTED,
    NO_PROVIDER,
    VALID,
    EVALUATION,
    GRACE,
    RESTRICTED,
    INVALID;

    /** True when the state alone implies effective = true (before behavior/uncertainty). */
    public boolean effectiveByState() {
        return switch (this) {
            case UNPROTECTED, VALID, EVALUATION, GRACE -> true;
            // NO_PROVIDER, RESTRICTED and INVALID land here.
            default -> false;
        };
    }
}
