/*
 * Registers the BACnet/IP connection type with the gateway and wires one BacnetConnector into it.
 * prepare() creates the connector and registers the ConnectionType schema, an extension
 * descriptor, the connector as the ConnectorProvider under SERVICE_KEY, and an optional device
 * identity hook. start() then asks the context to feed changes to connection resources into the
 * connector's watcher. The context and connector fields are shared between the two calls, so
 * prepare() must run before start(). Every registration builds its digest from
 * BacnetSettings.SCHEMA_DIGEST, so the type, the descriptor and the identity hook all report the
 * same schema.
 */
package com.rennerio.scadaops.bacnet;

import com.rennerio.scadaops.driver.DeviceIdentityAccess;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;

import java.util.Set;
import java.util.UUID;

/**
 * The {@code com.rennerio.scadaops.bacnet} bundle: the BACnet/IP
 * connection type and the connector that speaks the protocol.
 */
public final class BacnetModule implements GatewayModule {

    /**
     * Used only to report the two non-fatal outcomes below: a failed identity hook and a watch the
     * context does not support.
     */
    private static final System.Logger LOG = System.getLogger(BacnetModule.class.getName());

    /**
     * Package-private so other classes in the package can reach it; it is also the prefix of
     * CONNECTION_TYPE, giving "com.rennerio.scadaops.bacnet/connection".
     */
    static final String MODULE_ID = "com.rennerio.scadaops.bacnet";

    /** The connection resource type this module implements. */
    public static final NamespacedId CONNECTION_TYPE =
        new NamespacedId(MODULE_ID + "/connection");

    /**
     * Binds the connection type to the ConnectorProvider interface with the READ flag; prepare()
     * publishes the connector under this key.
     */
    public static final ServiceKey<ConnectorProvider> SERVICE_KEY =
        new ServiceKey<>(CONNECTION_TYPE, ConnectorProvider.class,
            ConnectorProvider.READ);

    /**
     * Set by prepare() and read by start(); it stays null until prepare() has run, so calling
     * start() first throws a NullPointerException.
     */
    private ModuleContext context;
    /**
     * One instance is shared by the service registration, the identity hook and the watcher passed
     * to the context in start().
     */
    private BacnetConnector connector;

    /** The connection type: schema, validation, activation policy. */
    public static final class ConnectionType implements ResourceType {

        @Override
        public NamespacedId typeId() {
            return CONNECTION_TYPE;
        }

        @Override
        public int schemaVersion() {
            return 1;
        }

        @Override
        public Digest schemaDigest() {
            return new Digest(BacnetSettings.SCHEMA_DIGEST);
        }

        /**
         * The parse result is discarded, because parsing serves only as the check. Success returns
         * an empty set, while an IllegalArgumentException becomes a Failure with
         * INVALID_CONFIGURATION and the parser's message; other exception types pass through
         * unchanged.
         */
        @Override
        public Set<UUID> validate(String canonicalBodyJson) {
            try {
                BacnetSettings.parse(canonicalBodyJson);
                return Set.of();
            } catch (IllegalArgumentException e) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
            }
        }

        @Override
        public ResourceType.Activation activation() {
            return ResourceType.Activation.LIVE;
        }

        /**
         * Only deviceInstance is required. additionalProperties is false, so a body with any key
         * not listed here fails schema validation.
         */
        @Override
        public String schemaJson() {
            return """
                {
                  "$schema": "https://json-schema.org/draft/2020-12/schema",
                  "title": "BACnet/IP connection",
                  "type": "object",
                  "additionalProperties": false,
                  "required": ["deviceInstance"],
                  "properties": {
                    "name": {"type": ["string", "null"], "maxLength": 256},
                    "enabled": {"type": "boolean", "default": true},
                    "bindAddress": {"type": ["string", "null"], "maxLength": 253, "description": "Local address the UDP socket binds to; null binds every interface"},
                    "localPort": {"type": "integer", "minimum": 0, "maximum": 65535, "default": 47808, "description": "Local UDP port; 0 picks a free port (the device must then answer unicast)"},
                    "deviceInstance": {"type": "integer", "minimum": 0, "maximum": 4194302, "description": "Instance number of the target device object"},
                    "deviceAddress": {"type": ["string", "null"], "maxLength": 260, "description": "host[:port] of the device or of the router in front of it; null finds the device with Who-Is"},
                    "network": {"type": ["integer", "null"], "minimum": 1, "maximum": 65534, "description": "BACnet network number of a routed device"},
                    "mac": {"type": ["string", "null"], "pattern": "^([0-9A-Fa-f]{2}){1,7}$", "description": "MAC address (hex) of a routed device on its network"},
                    "broadcastAddress": {"type": "string", "maxLength": 260, "default": "255.255.255.255:47808", "description": "Where Who-Is is broadcast"},
                    "bbmdAddress": {"type": ["string", "null"], "maxLength": 260, "description": "host[:port] of a BBMD to register with as a foreign device"},
                    "foreignTtlSeconds": {"type": "integer", "minimum": 30, "maximum": 65535, "default": 300},
                    "apduTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 60000, "default": 3000},
                    "apduRetries": {"type": "integer", "minimum": 0, "maximum": 10, "default": 2},
                    "covEnabled": {"type": "boolean", "default": true, "description": "Subscribe to changes of value for present values; objects without COV are polled"},
                    "covConfirmed": {"type": "boolean", "default": false, "description": "Ask for confirmed COV notifications"},
                    "covLifetimeSeconds": {"type": "integer", "minimum": 1, "maximum": 86400, "default": 300, "description": "Subscription lifetime; renewed at half of it"},
                    "maxPropertiesPerRequest": {"type": "integer", "minimum": 1, "maximum": 256, "default": 32},
                    "discoverTimeoutMs": {"type": "integer", "minimum": 200, "maximum": 30000, "default": 2000, "description": "How long Discover collects I-Am answers"}
                  }
                }
                """;
        }
    }

    @Override
    public void prepare(ModuleContext context) {
        this.context = context;
        // The value returned by context.own is the one stored, and that stored instance is the one
        // registered and watched afterwards.
        connector = context.own(new BacnetConnector());
        context.register(new ConnectionType());
        // The digest is rebuilt from the same SCHEMA_DIGEST that ConnectionType.schemaDigest uses,
        // so the descriptor and the type cannot disagree about the schema.
        context.register(new ExtensionDescriptor(
            CONNECTION_TYPE, ConnectorProvider.FAMILY, "0.2",
            new Digest(BacnetSettings.SCHEMA_DIGEST), Set.of()));
        context.register(SERVICE_KEY, connector);
        // The identity hook is optional: a RuntimeException here is logged as a warning and
        // prepare() still returns, so the registrations above stay in effect.
        try {
            DeviceIdentityAccess.register(context, MODULE_ID,
                CONNECTION_TYPE, new Digest(BacnetSettings.SCHEMA_DIGEST), connector);
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING,
                "Device identity hook not registered", e);
        }
    }

    @Override
    public void start() {
        try {
            // Depends on prepare() having set both context and connector.
            context.watch(CONNECTION_TYPE, connector.watcher());
        } catch (Failure e) {
            // Only UNSUPPORTED is tolerated and logged; any other failure code is rethrown and
            // fails start().
            if (e.code() != Failure.Code.UNSUPPORTED) throw e;
            LOG.log(System.Logger.Level.INFO,
                "Live resource watch unsupported; "
                    + "BACnet connections open on demand");
        }
    }

    /**
     * Returns the instance created in prepare(), or null before prepare() has run.
     */
    public BacnetConnector connector() {
        return connector;
    }
}
