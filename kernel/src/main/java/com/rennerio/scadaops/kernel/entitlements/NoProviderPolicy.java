/*
 * What protected capabilities do while no grant provider applies: no issuer is trusted and no
 * grant is installed.
 */
package com.rennerio.scadaops.kernel.entitlements;

/** The behaviour of protected capabilities when licensing is not in use. */
public enum NoProviderPolicy {
    /** Every protected capability stays usable. */
    ALLOW_ALL,
    /** Protected capabilities are usable for the policy's evaluation window, then restricted. */
    EVALUATION,
    /** Protected capabilities are restricted until a grant covers them. */
    RESTRICT_PROTECTED
}
