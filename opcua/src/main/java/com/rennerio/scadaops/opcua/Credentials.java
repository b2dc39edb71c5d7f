/*
 * The OPC UA module's view of the gateway's secret store: read a secret, store one under a
 * purpose, and find the secret last stored under a purpose. OpcUaModule builds it over
 * ModuleContext.secrets().
 */
package com.rennerio.scadaops.opcua;

import java.util.Optional;
import java.util.UUID;

interface Credentials {

    Optional<byte[]> secret(UUID secretId);

    UUID store(String purpose, byte[] value);

    Optional<UUID> find(String purpose);
}
