/*
 * Plugs the Omron FINS connector into the gateway. prepare records the context, hands a new
 * OmronConnector to the context to own, and registers the connection resource type, an extension
 * descriptor, the connector under SERVICE_KEY and, when possible, a device identity hook. start
 * must follow prepare, since it reads both fields, and subscribes the connector's watcher to live
 * connection changes. The nested ConnectionType supplies the schema, its digest and body
 * validation for connection resources.
 */
package com.rennerio.scadaops.omron;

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
 * Registers the Omron connection type and publishes the connector through the
 * service registry.
 */
public final class OmronModule implements GatewayModule {

    private static final System.Logger LOG = System.getLogger(OmronModule.class.getName());

    static final String MODULE_ID = "com.rennerio.scadaops.omron";
    /**
     * Both the resource type and the service key are built from this id, so changing MODULE_ID
     * renames them together.
     */
    public static final NamespacedId CONNECTION_TYPE =
            new NamespacedId(MODULE_ID + "/connection");
    public static final ServiceKey<ConnectorProvider> SERVICE_KEY =
            new ServiceKey<>(CONNECTION_TYPE, ConnectorProvider.class, ConnectorProvider.READ);

    /**
     * Both stay null until prepare runs; start and connector() read them as they are.
     */
    private ModuleContext context;
    private OmronConnector connector;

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
            // Same digest as the one passed in the extension descriptor and the identity hook, all
            // taken from OmronSettings.SCHEMA_DIGEST.
            return new Digest(OmronSettings.SCHEMA_DIGEST);
        }

        /**
         * Rejects bodies that do not parse as settings. A connection references
         * no other resource.
         */
        @Override
        public Set<UUID> validate(String canonicalBodyJson) {
            try {
                // Parsing is the whole check: an IllegalArgumentException from the settings
                // becomes an INVALID_CONFIGURATION failure carrying its message.
                OmronSettings.parse(canonicalBodyJson);
            } catch (IllegalArgumentException badSettings) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, badSettings.getMessage());
            }
            return Set.of();
        }

        @Override
        public ResourceType.Activation activation() {
            return ResourceType.Activation.LIVE;
        }

        @Override
        public String schemaJson() {
            return OmronSettings.SCHEMA_JSON;
        }
    }

    @Override
    public void prepare(ModuleContext context) {
        this.context = context;
        this.connector = context.own(new OmronConnector());
        context.register(new ConnectionType());
        context.register(new ExtensionDescriptor(
                CONNECTION_TYPE,
                ConnectorProvider.FAMILY,
                "0.2",
                new Digest(OmronSettings.SCHEMA_DIGEST),
                Set.of()));
        context.register(SERVICE_KEY, connector);
        // A failure here is logged and swallowed, so the connector stays registered under
        // SERVICE_KEY even without the identity hook.
        try {
            DeviceIdentityAccess.register(
                    context, MODULE_ID, CONNECTION_TYPE,
                    new Digest(OmronSettings.SCHEMA_DIGEST), connector);
        } catch (RuntimeException unavailable) {
            LOG.log(System.Logger.Level.WARNING, "Device identity hook not registered", unavailable);
        }
    }

    @Override
    public void start() {
        try {
            context.watch(CONNECTION_TYPE, connector.watcher());
        } catch (Failure unsupported) {
            // Only UNSUPPORTED is tolerated, and the module then runs without a watch; any other
            // failure is rethrown and fails start.
            if (unsupported.code() == Failure.Code.UNSUPPORTED) {
                LOG.log(System.Logger.Level.INFO,
                        "Live resource watch unsupported; Omron connections open on demand");
                return;
            }
            throw unsupported;
        }
    }

    public OmronConnector connector() {
        return connector;
    }
}
