/*
 * An unchecked exception for a function computation failure. Its message is the given text, or a
 * generic one when that is null or blank, and it records no cause, suppressed exceptions or stack
 * trace.
 */
package com.rennerio.scadaops.sdk.expressions;

/**
 * Safe failure of pure function computation. Carries no cause and no stack trace.
 */
public final class FunctionFailure extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param safeMessage message intentionally allowed to leave the extension; a generic one is used when
     *                    it is null or blank
     */
    public FunctionFailure(String safeMessage) {
        // The Throwable constructor arguments are message, cause, enableSuppression and
        // writableStackTrace.
        super(safeMessage == null || safeMessage.isBlank() ? "The function failed" : safeMessage,
                null, false, false);
    }
}
