/*
 * Wires the Logix connector into the gateway. prepare stores the context, hands a new connector to
 * it, registers the connection resource type, an extension descriptor and the connector under its
 * service key, then tries to add the device identity hook. start must follow prepare, since it
 * uses the stored context and connector to subscribe the connector's watcher to edits of the
 * connection type. The nested resource type validates a connection body by parsing it with the
 * same settings parser the connector uses, and it publishes the JSON schema that describes that
 * body.
 */
package com.rennerio.scadaops.logix;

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
 * Allen-Bradley Logix module. Owns the connector, registers the connection type and its descriptor,
 * and publishes the connector provider.
 */
public final class LogixModule
        implements GatewayModule {

    private static final System.Logger LOG = System.getLogger(LogixModule.class.getName());

    static final String MODULE_ID = "com.rennerio.scadaops.logix";
    public static final NamespacedId CONNECTION_TYPE = new NamespacedId(MODULE_ID + "/connection");
    /**
     * The service is keyed by the connection type and the ConnectorProvider interface and tagged
     * with ConnectorProvider.READ.
     */
    public static final ServiceKey<ConnectorProvider> SERVICE_KEY
            = new ServiceKey<>(CONNECTION_TYPE, ConnectorProvider.class, ConnectorProvider.READ);

    /** The resource type the connection body validates against. */
    public static final class ConnectionType
            implements ResourceType {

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
            // The resource type, the extension descriptor and the identity hook all report the
            // same schema digest from LogixSettings.
            return new Digest(LogixSettings.SCHEMA_DIGEST);
        }

        @Override
        public Set<UUID> validate(String canonicalBodyJson) {
            // Validation is a full parse: any IllegalArgumentException from the parser becomes
            // INVALID_CONFIGURATION with its message, and a body that parses returns an empty set
            // of ids.
            try {
                LogixSettings.parse(canonicalBodyJson);
            } catch (IllegalArgumentException e) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
            }
            return Set.of();
        }

        @Override
        public Activation activation() {
            return Activation.LIVE;
        }

        @Override
        public String schemaJson() {
            // The schema requires only host and rejects unknown properties; every other field has
            // a bounded range or an enum and most have defaults, e.g. port 44818, slot 0 to 31,
            // maxRequestBytes 100 to 2000 with default 480, and connectionSize 504 to 4002.
            return "{\n  \"$schema\": \"https://json-schema.org/draft/2020-12/schema\",\n  \"title\": \"Allen-Bradley Logix connection\",\n  \"type\": \"object\",\n  \"additionalProperties\": false,\n  \"required\": [\"host\"],\n  \"properties\": {\n    \"name\": {\"type\": [\"string\", \"null\"], \"maxLength\": 256},\n    \"enabled\": {\"type\": \"boolean\", \"default\": true},\n    \"host\": {\"type\": \"string\", \"minLength\": 1, \"maxLength\": 253, \"pattern\": \"^[A-Za-z0-9._:-]+$\", \"description\": \"Hostname, IPv4 or IPv6 address of the EtherNet/IP port\"},\n    \"port\": {\"type\": \"integer\", \"minimum\": 1, \"maximum\": 65535, \"default\": 44818},\n    \"slot\": {\"type\": \"integer\", \"minimum\": 0, \"maximum\": 31, \"default\": 0, \"description\": \"Backplane slot of the controller (ignored when routePath is set)\"},\n    \"routePath\": {\"type\": [\"string\", \"null\"], \"maxLength\": 64, \"pattern\": \"^([0-9]{1,3},[0-9]{1,3})(,[0-9]{1,3},[0-9]{1,3})*$|^$\", \"description\": \"Port,link pairs; null derives 1,<slot>; empty sends requests without routing (Micro800)\"},\n    \"maxRequestBytes\": {\"type\": \"integer\", \"minimum\": 100, \"maximum\": 2000, \"default\": 480, \"description\": \"Largest request or reply packed into one message\"},\n    \"programTags\": {\"type\": \"boolean\", \"default\": true, \"description\": \"Browse program-scoped tags\"},\n    \"requestTimeoutMs\": {\"type\": \"integer\", \"minimum\": 100, \"maximum\": 60000, \"default\": 1000},\n    \"connectTimeoutMs\": {\"type\": \"integer\", \"minimum\": 100, \"maximum\": 60000, \"default\": 5000},\n    \"connected\": {\"type\": \"string\", \"enum\": [\"auto\", \"always\", \"never\"], \"default\": \"auto\", \"description\": \"Connected messaging: auto falls back from a Large Forward Open to a Forward Open and then to unconnected messaging; always fails the connection instead of using unconnected messaging; never uses unconnected messaging only\"},\n    \"connectionSize\": {\"type\": \"integer\", \"minimum\": 504, \"maximum\": 4002, \"default\": 4002, \"description\": \"Requested Large Forward Open connection size in bytes; a standard Forward Open uses at most 504\"},\n    \"bitWrites\": {\"type\": \"string\", \"enum\": [\"atomic\", \"readThenWrite\"], \"default\": \"atomic\", \"description\": \"Bit writes on a controller without Read-Modify-Write: atomic rejects them; readThenWrite reads the integer, changes the bit and writes it back, which is not atomic against the controller's logic\"}\n  }\n}\n";
        }
    }

    private ModuleContext context;
    private LogixConnector connector;

    @Override
    public void prepare(ModuleContext context) {
        this.context = context;
        // The instance returned by context.own is the one registered, hooked and watched below.
        connector = context.own(new LogixConnector());
        context.register(new ConnectionType());
        // The descriptor ties the connection type to the connector provider family and the
        // settings schema digest.
        context.register(new ExtensionDescriptor(CONNECTION_TYPE, ConnectorProvider.FAMILY, "0.2",
                new Digest(LogixSettings.SCHEMA_DIGEST), Set.of()));
        context.register(SERVICE_KEY, connector);
        // The device identity hook is optional; a failure to register it is logged, not fatal.
        try {
            // Only a RuntimeException is caught, so the connector, resource type and service stay
            // registered even when this hook fails.
            DeviceIdentityAccess.register(context, MODULE_ID, CONNECTION_TYPE,
                    new Digest(LogixSettings.SCHEMA_DIGEST), connector);
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING, "Device identity hook not registered", e);
        }
    }

    @Override
    public void start() {
        // Watch connection edits; without watch support connections open on demand.
        try {
            // Relies on prepare having stored context and connector. Any Failure other than
            // UNSUPPORTED is rethrown and aborts start.
            context.watch(CONNECTION_TYPE, connector.watcher());
        } catch (Failure e) {
            if (e.code() != Failure.Code.UNSUPPORTED) {
                throw e;
            }
            LOG.log(System.Logger.Level.INFO, "Live resource watch unsupported; Logix connections open on demand");
        }
    }

    /**
     * Returns null until prepare has run.
     */
    public LogixConnector connector() {
        return connector;
    }
}
