package com.rennerio.scadaops.mcp;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.Map;
import java.util.UUID;

/** What this module shares with its own UI: the status of its connections. */
public interface ConnectionStatusAccess {

    /** The family these handlers serve. */
    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/connector-certificates");

    /** The status of one connection. */
    Map<String, String> connectionStatus(Invocation invocation, UUID connectionId);
}
