/*
 * Declares an optional capability that returns the current status of one connection, identified by
 * id, as text name/value fields. It runs within a caller's Invocation and is tagged with a fixed
 * family id.
 */
package com.rennerio.scadaops.i3x;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.Map;
import java.util.UUID;

/**
 * Optional access to a certificate-based connector family's current connection status.
 */
public interface ConnectionStatusAccess {
    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/connector-certificates");

    /**
     * Returns current status fields for one connector connection.
     *
     * @return field name/value pairs
     */
    Map<String, String> connectionStatus(Invocation invocation, UUID connectionId);
}
