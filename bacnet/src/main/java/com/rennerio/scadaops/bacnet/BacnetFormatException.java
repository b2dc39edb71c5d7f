/*
 * Unchecked exception that the BacnetFrames parsers throw when received bytes are not well-formed
 * BACnet/IP.
 */
package com.rennerio.scadaops.bacnet;

/** Malformed BACnet/IP bytes. */
final class BacnetFormatException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    BacnetFormatException(final String message) {
        super(message);
    }
}
