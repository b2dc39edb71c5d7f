/*
 * Carries a device end code that was not successful, kept as an int and shown in the message as
 * four hex digits.
 */
package com.rennerio.scadaops.driver;

import java.io.IOException;
import java.util.Locale;

/**
 * The device answered with an unsuccessful end code.
 */
public final class EndCodeException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int code;

    public EndCodeException(int code) {
        super(String.format(Locale.ROOT, "Device end code 0x%04X", code));
        this.code = code;
    }

    public int code() {
        return code;
    }
}
