/*
 * Wires the MC connection type into the gateway. prepare creates one connector owned by the
 * context and registers the resource type, an extension descriptor and the connector under
 * SERVICE_KEY. It then tries the optional device identity hook. start must follow prepare because
 * it reads the context and connector fields that prepare sets, and it subscribes the connector's
 * watcher to connection resources. The same SCHEMA_DIGEST appears in the resource type, the
 * descriptor and the identity hook, so they always agree on one schema.
 */
package com.rennerio.scadaops.mitsubishi;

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
 * The Mitsubishi MELSEC MC protocol connection type module. It supports 3E and
 * 4E framing; tag addresses are device expressions such as {@code D100} and
 * {@code M0:INT}.
 */
public final class MitsubishiModule implements GatewayModule {

    private static final System.Logger LOG = System.getLogger(MitsubishiModule.class.getName());

    static final String MODULE_ID = "com.rennerio.scadaops.mitsubishi";

    public static final NamespacedId CONNECTION_TYPE =
            new NamespacedId(MODULE_ID + "/connection");

    /**
     * Pairs the connection type with the ConnectorProvider interface and its READ constant;
     * prepare registers the connector under this key.
     */
    public static final ServiceKey<ConnectorProvider> SERVICE_KEY =
            new ServiceKey<>(CONNECTION_TYPE, ConnectorProvider.class,
                    ConnectorProvider.READ);

    /**
     * Both fields stay null until prepare runs; start and connector() rely on that order.
     */
    private ModuleContext context;
    private MitsubishiConnector connector;

    /** Connection resource type descriptor. */
    public static final class ConnectionType implements ResourceType {

        public NamespacedId typeId() {
            return CONNECTION_TYPE;
        }

        public int schemaVersion() {
            return 1;
        }

        public Digest schemaDigest() {
            return new Digest(MitsubishiSettings.SCHEMA_DIGEST);
        }

        /**
         * Validation reuses MitsubishiSettings.parse, so a body passes here exactly when the
         * connector could parse it. IllegalArgumentException becomes an INVALID_CONFIGURATION
         * Failure with the same message, and a valid body always yields an empty set.
         */
        public Set<UUID> validate(String canonicalBodyJson) {
            try {
                MitsubishiSettings.parse(canonicalBodyJson);
            } catch (IllegalArgumentException bad) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, bad.getMessage());
            }
            return Set.of();
        }

        public Activation activation() {
            return Activation.LIVE;
        }

        /** The JSON schema of the settings body. */
        public String schemaJson() {
            return MitsubishiSettings.SCHEMA_JSON;
        }
    }

    public void prepare(ModuleContext context) {
        this.context = context;
        // The value returned by context.own is what gets stored and registered, so later
        // registrations use that instance.
        connector = context.own(new MitsubishiConnector());
        context.register(new ConnectionType());
        context.register(new ExtensionDescriptor(CONNECTION_TYPE, ConnectorProvider.FAMILY,
                "0.2", new Digest(MitsubishiSettings.SCHEMA_DIGEST), Set.of()));
        // The connector is registered before the identity hook is tried, so it stays available
        // even when the hook fails.
        context.register(SERVICE_KEY, connector);

        // Optional device identity hook; a failure is only logged.
        try {
            // Only RuntimeException is caught and logged as a warning; prepare still completes.
            DeviceIdentityAccess.register(context, MODULE_ID, CONNECTION_TYPE,
                    new Digest(MitsubishiSettings.SCHEMA_DIGEST), connector);
        } catch (RuntimeException hookUnavailable) {
            LOG.log(System.Logger.Level.WARNING,
                    "Device identity hook not registered", hookUnavailable);
        }
    }

    public void start() {
        try {
            // Any Failure whose code is not UNSUPPORTED is rethrown and fails start; UNSUPPORTED
            // is only logged at INFO.
            context.watch(CONNECTION_TYPE, connector.watcher());
        } catch (Failure noWatch) {
            if (noWatch.code() != Failure.Code.UNSUPPORTED) {
                throw noWatch;
            }
            // Without a watch, connections open on demand.
            LOG.log(System.Logger.Level.INFO,
                    "Live resource watch unsupported; Mitsubishi connections open on demand");
        }
    }

    /** The connector created in {@link #prepare}. */
    public MitsubishiConnector connector() {
        // Returns null if prepare has not run yet.
        return connector;
    }
}
