/*
 * Plugs the Modbus connector into the gateway. prepare creates the connector, registers the
 * connection resource type, its extension descriptor and the connector service, and then tries the
 * optional status service and certificate hook descriptor. start subscribes the connector's
 * watcher to connection resources, so governed runtimes follow resource changes. prepare must run
 * before start, since start uses the context and connector that prepare stores.
 */
package com.rennerio.scadaops.modbus;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ModbusModule implements GatewayModule {
    private static final System.Logger LOG = System.getLogger(ModbusModule.class.getName());

    public static final NamespacedId CONNECTION_TYPE =
            new NamespacedId("com.rennerio.scadaops.modbus/connection");
    /**
     * Connector service key under the connection type, registered in prepare with the READ value
     * from ConnectorProvider.
     */
    public static final ServiceKey<ConnectorProvider> SERVICE_KEY =
            new ServiceKey<>(CONNECTION_TYPE, ConnectorProvider.class, ConnectorProvider.READ);

    /** The connector certificate hook family, registered as a descriptor for the connection type. */
    static final NamespacedId HOOK_FAMILY =
            new NamespacedId("com.rennerio.scadaops/connector-certificates");

    /** Status view of a connection runtime, registered as a service of this module. */
    public interface ConnectionStatusAccess {
        Map<String, String> connectionStatus(Invocation invocation, UUID resourceId);
    }

    private ModuleContext context;
    private ModbusConnector connector;

    @Override
    public void prepare(ModuleContext context) {
        this.context = context;
        // The connector is passed through context.own, and the instance it returns is the one
        // registered and watched below.
        this.connector = context.own(new ModbusConnector());
        context.register(new ConnectionType());
        // The descriptor and ConnectionType both use ModbusSettings.SCHEMA_DIGEST, so they name
        // the same settings schema.
        context.register(new ExtensionDescriptor(CONNECTION_TYPE, ConnectorProvider.FAMILY, "0.2",
                new Digest(ModbusSettings.SCHEMA_DIGEST), Set.of()));
        context.register(SERVICE_KEY, connector);
        // optional: a failure here only loses the status view and the hook descriptor
        try {
            context.register(
                    new ServiceKey<>(new NamespacedId("com.rennerio.scadaops.modbus/connection-status"),
                            ConnectionStatusAccess.class, ConnectorProvider.READ),
                    (ConnectionStatusAccess) (inv, resourceId) -> connector.connectionStatus(resourceId));
            context.register(new ExtensionDescriptor(CONNECTION_TYPE, HOOK_FAMILY, "0.2",
                    new Digest(ModbusSettings.SCHEMA_DIGEST), Set.of()));
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING, "Connection status hook not registered", e);
        }
    }

    @Override
    public void start() {
        try {
            // When watching works, the snapshot and live revisions drive apply and retire on the
            // connector.
            context.watch(CONNECTION_TYPE, connector.watcher());
        } catch (Failure e) {
            // Only UNSUPPORTED is tolerated. In that case runtimes exist only through open and
            // close, and every other failure aborts start.
            if (e.code() != Failure.Code.UNSUPPORTED) {
                throw e;
            }
            LOG.log(System.Logger.Level.INFO,
                    "Live resource watch unsupported; Modbus connections open on demand");
        }
    }

    /** Module-internal accessor for the connector; {@code null} before {@link #prepare}. */
    public ModbusConnector connector() {
        return connector;
    }

    /** Resource type and JSON schema of Modbus connections. */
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
            return new Digest(ModbusSettings.SCHEMA_DIGEST);
        }

        @Override
        public Set<UUID> validate(String canonicalBodyJson) {
            // Validation reuses the same parser the connector uses at runtime, so any body
            // accepted here also parses in apply and open. The resulting settings are discarded.
            try {
                ModbusSettings.parse(canonicalBodyJson);
            } catch (IllegalArgumentException e) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
            }
            // An empty set is always returned when the body parses.
            return Set.of();
        }

        @Override
        public Activation activation() {
            // LIVE activation is what lets revisions reach the running connector through the
            // watcher rather than only at startup.
            return Activation.LIVE;
        }

        @Override
        public String schemaJson() {
            // Per-field limits live here. The connector additionally rejects per-address units
            // outside 1..247 on RTU transports in validate.
            return """
                    {
                      "$schema": "https://json-schema.org/draft/2020-12/schema",
                      "title": "Modbus connection",
                      "type": "object",
                      "additionalProperties": false,
                      "required": ["transport"],
                      "properties": {
                        "name": {"type": ["string", "null"], "maxLength": 256},
                        "enabled": {"type": "boolean", "default": true},
                        "transport": {"enum": ["TCP", "RTU_OVER_TCP", "SERIAL"]},
                        "host": {"type": ["string", "null"], "minLength": 1, "maxLength": 253, "pattern": "^[A-Za-z0-9._:-]+$", "description": "Hostname, IPv4 or IPv6 address (TCP and RTU_OVER_TCP)"},
                        "port": {"type": ["integer", "null"], "minimum": 1, "maximum": 65535, "default": 502},
                        "serialPort": {"type": ["string", "null"], "minLength": 1, "maxLength": 256, "description": "Serial device, e.g. /dev/ttyUSB0 or COM3 (SERIAL)"},
                        "baudRate": {"type": ["integer", "null"], "minimum": 1200, "maximum": 921600, "default": 19200},
                        "dataBits": {"enum": [7, 8, null], "default": 8},
                        "parity": {"enum": ["NONE", "EVEN", "ODD", null], "default": "EVEN"},
                        "stopBits": {"enum": [1, 2, null], "default": 1},
                        "unitId": {"type": "integer", "minimum": 0, "maximum": 255, "default": 1, "description": "Default unit; SERIAL and RTU_OVER_TCP allow 1..247"},
                        "addressBase": {"enum": [0, 1], "default": 1, "description": "Number of the first register/bit in tag addresses (1 = Modicon one-based)"},
                        "maxRegistersPerRead": {"type": "integer", "minimum": 1, "maximum": 125, "default": 125},
                        "maxBitsPerRead": {"type": "integer", "minimum": 1, "maximum": 2000, "default": 2000},
                        "maxGap": {"type": "integer", "minimum": 0, "maximum": 2000, "default": 16},
                        "requestTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 60000, "default": 1000},
                        "connectTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 60000, "default": 5000},
                        "alwaysWriteMultiple": {"type": "boolean", "default": false, "description": "Use FC16 even for single-register writes"}
                      }
                    }
                    """;
        }
    }
}
