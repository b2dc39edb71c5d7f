/*
 * The SDK-wide unchecked error: a machine code the HTTP layer maps to a status, and a message
 * that is safe to show to the caller.
 */
package com.rennerio.scadaops.sdk;

/** Unchecked failure of a service contract, carrying a {@link Code} and a safe message. */
public class Failure extends RuntimeException {
    /** What went wrong, as a machine-readable category. */
    public enum Code {
        INVALID_CONFIGURATION, UNAVAILABLE, NOT_FOUND, CONFLICT, PERMISSION_DENIED, UNSUPPORTED,
        CAPACITY_EXHAUSTED, TIMEOUT, CANCELED, INDETERMINATE
    }

    private final Code code;

    public Failure(Code code, String message) {
        super(message);
        this.code = java.util.Objects.requireNonNull(code, "code");
    }

    public Code code() { return code; }
}
