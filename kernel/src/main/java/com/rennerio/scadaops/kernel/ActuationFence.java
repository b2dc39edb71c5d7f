/*
 * Process-wide write permit: a supplier that install and reset replace within the package. It is
 * asked afresh on every open or require call, so its answer can change between writes. open
 * reports the answer; require turns a refusal into an UNAVAILABLE Failure.
 */
package com.rennerio.scadaops.kernel;

/**
 * How the kernel decides whether writes may be forwarded: only while the
 * installed permit grants it.
 *
 * <p>The default grants: a gateway with no redundancy permit installed is
 * solely responsible for its writes.
 */
public final class ActuationFence {

    /**
     * Volatile, so a newly installed permit is seen by all threads at once.
     */
    private static volatile java.util.function.BooleanSupplier permit = () -> true;

    private ActuationFence() {
    }

    static void install(java.util.function.BooleanSupplier value) {
        permit = java.util.Objects.requireNonNull(value);
    }

    /** Restores the default permit, which always grants. */
    static void reset() {
        permit = () -> true;
    }

    public static boolean open() {
        return permit.getAsBoolean();
    }

    public static void require() {
        if (!permit.getAsBoolean()) {
            throw new com.rennerio.scadaops.sdk.Failure(
            		com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE,
            		"Writes are fenced: this gateway does not hold the redundancy lease");
        }
    }
}
