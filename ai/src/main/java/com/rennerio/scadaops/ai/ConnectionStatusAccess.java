/*
 * Declares how this module asks another connector for the status keys and values it reports for
 * one connection, identified by the FAMILY id.
 */
package com.rennerio.scadaops.ai;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.Map;
import java.util.UUID;

/**
 * Lets this module read the certificate connector's own connection status.
 */
public interface ConnectionStatusAccess {

    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/connector-certificates");

    /**
     * The reported keys/values for {@code connectionId}.
     */
    Map<String, String> connectionStatus(Invocation invocation, UUID connectionId);
}
