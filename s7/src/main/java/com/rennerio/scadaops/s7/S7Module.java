/*
 * Plugs the S7 driver into the gateway host. prepare must run first: it keeps the context and
 * creates the connector. It then registers the connection resource type, an extension descriptor,
 * the connector service and, where possible, the device identity hook. start subscribes the
 * connector's watcher to connection resources and tolerates hosts that cannot watch. Every
 * registration uses the same settings digest from S7Settings.
 */
package com.rennerio.scadaops.s7;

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

/** Registers the S7 connection type, its connector service and the device identity hook. */
public final class S7Module implements GatewayModule {
    private static final System.Logger LOG = System.getLogger(S7Module.class.getName());
    static final String MODULE_ID = "com.rennerio.scadaops.s7";
    /**
     * The resource type, the service key, the connector's typeId and the descriptor all use this
     * id.
     */
    public static final NamespacedId CONNECTION_TYPE =
            new NamespacedId(MODULE_ID + "/connection");
    public static final ServiceKey<ConnectorProvider> SERVICE_KEY =
            new ServiceKey<>(CONNECTION_TYPE, ConnectorProvider.class, ConnectorProvider.READ);

    public static final class ConnectionType implements ResourceType {
        public NamespacedId typeId() {
            return CONNECTION_TYPE;
        }

        public int schemaVersion() {
            return 1;
        }

        public Digest schemaDigest() {
            return new Digest(S7Settings.SCHEMA_DIGEST);
        }

        /**
         * Validation is a full parse of the settings. An IllegalArgumentException becomes an
         * invalid-configuration failure carrying the parser's message, and a valid body returns an
         * empty set.
         */
        public Set<UUID> validate(String canonicalBodyJson) {
            try {
                S7Settings.parse(canonicalBodyJson);
            } catch (IllegalArgumentException e) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
            }
            return Set.of();
        }

        public Activation activation() {
            return Activation.LIVE;
        }

        public String schemaJson() {
            // The schema rejects unknown keys and requires only host; a null remoteTsap is
            // described as derived from rack and slot. The digest returned by schemaDigest comes
            // from S7Settings, not from this text.
            return """
                    {
                      "$schema": "https://json-schema.org/draft/2020-12/schema",
                      "title": "Siemens S7 connection",
                      "type": "object",
                      "additionalProperties": false,
                      "required": ["host"],
                      "properties": {
                        "name": {"type": ["string", "null"], "maxLength": 256},
                        "enabled": {"type": "boolean", "default": true},
                        "host": {"type": "string", "minLength": 1, "maxLength": 253, "pattern": "^[A-Za-z0-9._:-]+$", "description": "Hostname, IPv4 or IPv6 address of the CPU or CP"},
                        "port": {"type": "integer", "minimum": 1, "maximum": 65535, "default": 102, "description": "ISO-on-TCP port"},
                        "rack": {"type": "integer", "minimum": 0, "maximum": 7, "default": 0},
                        "slot": {"type": "integer", "minimum": 0, "maximum": 31, "default": 1, "description": "CPU slot: 1 for S7-1200/1500, usually 2 for S7-300/400"},
                        "localTsap": {"type": ["integer", "null"], "minimum": 0, "maximum": 65535, "default": 256, "description": "Calling TSAP (default 0x0100)"},
                        "remoteTsap": {"type": ["integer", "null"], "minimum": 0, "maximum": 65535, "description": "Called TSAP; null derives 0x03xx from rack and slot"},
                        "pduSize": {"type": "integer", "minimum": 240, "maximum": 960, "default": 480, "description": "Requested PDU length; the CPU may negotiate it down"},
                        "maxGap": {"type": "integer", "minimum": 0, "maximum": 240, "default": 8, "description": "Unused bytes bridged when adjacent addresses are read in one item"},
                        "requestTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 60000, "default": 1000},
                        "connectTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 60000, "default": 5000}
                      }
                    }
                    """;
        }
    }

    private ModuleContext context;
    private S7Connector connector;

    public void prepare(ModuleContext context) {
        this.context = context;
        this.connector = context.own(new S7Connector());
        context.register(new ConnectionType());
        context.register(new ExtensionDescriptor(CONNECTION_TYPE,
                ConnectorProvider.FAMILY, "0.2",
                new Digest(S7Settings.SCHEMA_DIGEST),
                Set.of()));
        context.register(SERVICE_KEY, connector);
        // Device identity registration is optional: a failure is logged and otherwise ignored
        try {
            DeviceIdentityAccess.register(context, MODULE_ID, CONNECTION_TYPE,
                    new Digest(S7Settings.SCHEMA_DIGEST),
                    connector);
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING, "Device identity hook not registered", e);
        }
    }

    public void start() {
        // hosts without live resource watching are tolerated; connections then open on demand
        try {
            // Needs the context and connector set by prepare. Only an UNSUPPORTED failure is
            // swallowed; any other failure propagates out of start.
            context.watch(CONNECTION_TYPE, connector.watcher());
        } catch (Failure e) {
            if (e.code() != Failure.Code.UNSUPPORTED) {
                throw e;
            }
            LOG.log(System.Logger.Level.INFO,
                    "Live resource watch unsupported; S7 connections open on demand");
        }
    }

    /**
     * Null until prepare has run.
     */
    public S7Connector connector() {
        return connector;
    }
}
