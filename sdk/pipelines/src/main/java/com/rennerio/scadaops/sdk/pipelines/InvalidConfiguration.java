/*
 * Unchecked exception pairing a rejection message with the name of the configuration field it
 * concerns.
 */
package com.rennerio.scadaops.sdk.pipelines;

/**
 * Thrown by a {@link StageType} or {@link TriggerType} to reject a configuration,
 * naming the offending {@code field}. A null message becomes "is invalid".
 */
public final class InvalidConfiguration extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Stored as given, so it may be null.
     */
    private final String field;

    public InvalidConfiguration(String field, String message) {
        super(message == null ? "is invalid" : message);
        this.field = field;
    }

    public String field() {
        return field;
    }
}
