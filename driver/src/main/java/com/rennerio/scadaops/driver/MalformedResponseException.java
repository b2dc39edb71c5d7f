/*
 * Signals a response frame whose structure is invalid; as an IOException it is thrown and caught
 * like transport failures.
 */
package com.rennerio.scadaops.driver;

import java.io.IOException;

/**
 * A structurally invalid response frame.
 */
public final class MalformedResponseException extends IOException {

    private static final long serialVersionUID = 1L;

    public MalformedResponseException(String message) {
        super(message);
    }
}
