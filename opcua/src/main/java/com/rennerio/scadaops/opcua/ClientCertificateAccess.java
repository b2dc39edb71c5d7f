/*
 * Declares the client-certificate operations of a hosted OPC UA server: the certificates its
 * clients presented, a trust-list proposal for one of them, and a self-test of the server.
 * Results are string maps, as with ServerCertificateAccess.
 */
package com.rennerio.scadaops.opcua;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface ClientCertificateAccess {

  NamespacedId KEY_ID = new NamespacedId("com.rennerio.scadaops.opcua/client-certificates");

  List<Map<String, String>> clientCertificates(Invocation invocation, UUID serverId);

  Map<String, String> trustClientRequest(Invocation invocation, UUID serverId, String thumbprint);

  List<Map<String, String>> selfTest(Invocation invocation, UUID serverId, String username);
}
