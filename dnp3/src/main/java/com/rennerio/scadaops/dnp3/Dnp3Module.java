/*
 * Plugs the DNP3 master into the gateway host. prepare keeps the context, creates the connector and
 * registers the connection resource type, an extension descriptor, the connector service and, where
 * possible, the device identity hook. start subscribes the connector's watcher to connection
 * resources and tolerates hosts that cannot watch. Every registration uses the schema digest from
 * Dnp3Settings.
 */
package com.rennerio.scadaops.dnp3;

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

/** Registers the DNP3 connection type, its connector service and the device identity hook. */
public final class Dnp3Module implements GatewayModule {
    private static final System.Logger LOG = System.getLogger(Dnp3Module.class.getName());
    static final String MODULE_ID = "com.rennerio.scadaops.dnp3";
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
            return new Digest(Dnp3Settings.SCHEMA_DIGEST);
        }

        /**
         * Validation is a full parse of the settings. An IllegalArgumentException becomes an
         * invalid-configuration failure carrying the parser's message, and a valid body returns an
         * empty set.
         */
        public Set<UUID> validate(String canonicalBodyJson) {
            try {
                Dnp3Settings.parse(canonicalBodyJson);
            } catch (IllegalArgumentException e) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
            }
            return Set.of();
        }

        public Activation activation() {
            return Activation.LIVE;
        }

        public String schemaJson() {
            return Dnp3Settings.SCHEMA_JSON;
        }
    }

    private ModuleContext context;
    private Dnp3Connector connector;

    public void prepare(ModuleContext context) {
        this.context = context;
        this.connector = context.own(new Dnp3Connector());
        context.register(new ConnectionType());
        context.register(new ExtensionDescriptor(CONNECTION_TYPE,
                ConnectorProvider.FAMILY, "0.2",
                new Digest(Dnp3Settings.SCHEMA_DIGEST),
                Set.of()));
        context.register(SERVICE_KEY, connector);
        // Device identity registration is optional: a failure is logged and otherwise ignored
        try {
            DeviceIdentityAccess.register(context, MODULE_ID, CONNECTION_TYPE,
                    new Digest(Dnp3Settings.SCHEMA_DIGEST),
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
                    "Live resource watch unsupported; DNP3 connections open on demand");
        }
    }

    /**
     * Null until prepare has run.
     */
    public Dnp3Connector connector() {
        return connector;
    }
}
