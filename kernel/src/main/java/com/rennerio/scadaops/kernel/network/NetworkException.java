/*
 * The unchecked error of a gateway link. Its code travels on the wire by name, in the error object
 * of a result or end frame, and the reading side turns the name back into a Code with valueOf.
 */
package com.rennerio.scadaops.kernel.network;

/** A refused or failed link call, carrying a {@link Code} both sides of a link understand. */
public final class NetworkException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** The wire codes of a link error. */
    public enum Code {
        BAD_REQUEST, DEADLINE_EXCEEDED, DENIED, HOPS_EXCEEDED, INTERNAL, LOOP, NOT_EXPORTED,
        NOT_FOUND, OVERLOADED, UNAVAILABLE, UNSUPPORTED
    }

    private final Code code;

    public NetworkException(Code code, String message) {
        super(message);
        this.code = java.util.Objects.requireNonNull(code, "code");
    }

    public Code code() {
        return code;
    }
}
