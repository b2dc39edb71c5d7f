/*
 * Publishes one connector's live connection data as two module-scoped read services and binds the
 * connection type to the certificates extension family. register wires each service key to a
 * lambda that ignores the invocation and delegates by resource id to the connector. Both answers
 * therefore come straight from the connector's live connections.
 */
package com.rennerio.scadaops.driver;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The generic "did you identify the device" read, registered per module as
 * {@code {moduleId}/device-identity} and answered by the connector from its live connections.
 */
public interface DeviceIdentityAccess {

    /** The extension family the connection type is bound to. */
    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/connector-certificates");

    /** The identity one connection read from its device. */
    Map<String, String> deviceIdentity(Invocation invocation, UUID connectionResourceId);

    /**
     * Registers the identity read and the connection status read, both served by the connector, and
     * binds the connection type to {@link #FAMILY}.
     */
    static void register(ModuleContext context, String moduleId, NamespacedId connectorId,
                         Digest certificatesPointDigest, DriverConnector<?, ?> connector) {
        // The service id is the module id plus a fixed suffix, e.g. module "m1" gives
        // "m1/device-identity"; both keys are registered with ConnectorProvider.READ.
        context.register(new ServiceKey<>(new NamespacedId(moduleId + "/device-identity"),
                        DeviceIdentityAccess.class, ConnectorProvider.READ),
                (DeviceIdentityAccess) (invocation, id) -> connector.deviceIdentity(id));
        // Same pattern as above under the "/connection-status" suffix, so one module always
        // publishes both reads together.
        context.register(new ServiceKey<>(new NamespacedId(moduleId + "/connection-status"),
                        ConnectionStatusAccess.class, ConnectorProvider.READ),
                (ConnectionStatusAccess) (invocation, id) -> connector.connectionStatus(id));
        // The given digest is passed through unchanged as the certificates point, with an empty
        // set as the last descriptor argument.
        context.register(new ExtensionDescriptor(connectorId, FAMILY, "0.2",
                certificatesPointDigest, Set.of()));
    }
}
