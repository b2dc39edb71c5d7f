/*
 * Declares certificate operations on a device connection: reading its status and server
 * certificate, requesting trust with a reason, and listing the endpoints found at a discovery URL.
 * Results are returned as string maps, with an empty Optional when no certificate is available.
 */
package com.rennerio.scadaops.opcua;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public interface ServerCertificateAccess {

  NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/connector-certificates");

  NamespacedId KEY_ID = new NamespacedId("com.rennerio.scadaops.opcua/server-certificates");

  Map<String, String> connectionStatus(Invocation invocation, UUID connectionId);

  Optional<Map<String, String>> serverCertificate(Invocation invocation, UUID connectionId);

  Map<String, String> trustRequest(Invocation invocation, UUID connectionId, String reason);

  List<Map<String, String>> endpoints(Invocation invocation, String discoveryEndpointUrl);
}
