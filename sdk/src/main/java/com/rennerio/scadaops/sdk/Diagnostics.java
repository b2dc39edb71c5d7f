/*
 * Supplies one status line for diagnostic display.
 */
package com.rennerio.scadaops.sdk;

/** A diagnostic status line. */
public interface Diagnostics {
    String status();
}
