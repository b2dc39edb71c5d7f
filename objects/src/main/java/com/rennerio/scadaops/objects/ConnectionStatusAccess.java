package com.rennerio.scadaops.objects;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.Map;
import java.util.UUID;

/**
 * What the module needs from the connector-certificates module to report a connection's
 * material in its status view.
 */
public interface ConnectionStatusAccess {

    /** The certificates module's service family. */
    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/connector-certificates");

    /** The status-view entries for the connection's material. */
    Map<String, String> connectionStatus(Invocation invocation, UUID connectionId);
}
