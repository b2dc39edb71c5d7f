/*
 * Registers the OPC UA client, trust-list and hosted-server resource types with the module
 * context. It then keeps three in-memory views in step with resource journals: trusted
 * certificates feed TrustList, connection bodies feed OpcUaConnector, and tag providers and server
 * configurations feed the map of UaServerRuntime instances. prepare must run before start, because
 * start uses the context, connector and trust list that prepare sets. Server runtimes share the
 * providers map, the credentials, the trust list and one lazily built server identity through the
 * Services view from serverServices. Status and health merge running servers with recorded
 * configuration problems, and stop closes every runtime and then the connector.
 */
package com.rennerio.scadaops.opcua;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.ResourceStatusProvider;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.health.ContributedService;
import com.rennerio.scadaops.sdk.health.ServiceHealthContributor;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * OPC UA as a gateway module: client connections, trusted certificates and hosted servers,
 * with their resource types, status, health and certificate inspection.
 */
public final class OpcUaModule implements GatewayModule {

    /**
     * Logger named after the class; its warnings mark optional registrations or certificate steps
     * that failed without stopping the module.
     */
    private static final System.Logger LOG = System.getLogger(OpcUaModule.class.getName());
    /**
     * Resource type id for client connections; it keys the type registration, the connection watch
     * and three extension descriptors in prepare, so changing it moves all of them together.
     */
    public static final NamespacedId CONNECTION_TYPE =
        new NamespacedId("com.rennerio.scadaops.opcua/connection");
    /**
     * Type id of trust-list entries; TrustWatcher watches it, and trustRecord writes it into every
     * proposal it returns.
     */
    public static final NamespacedId TRUSTED_CERTIFICATE_TYPE =
        new NamespacedId("com.rennerio.scadaops.opcua/trusted-certificate");
    /** A hosted OPC UA server: endpoint, security, identity and exposed providers. */
    public static final NamespacedId SERVER_TYPE =
        new NamespacedId("com.rennerio.scadaops.opcua/server");
    /** The signal family's provider resource type. */
    static final NamespacedId TAG_PROVIDER_TYPE =
        new NamespacedId("com.rennerio.scadaops.tags/provider");
    /**
     * Family under which serverServices looks up the SignalProvider bound to TAG_PROVIDER_TYPE.
     */
    static final NamespacedId SIGNALS_FAMILY = new NamespacedId("com.rennerio.scadaops/signals");
    /**
     * Family that the find helper in serverServices pairs with HISTORY_STORE_TYPE for both the
     * history directory and history analysis lookups.
     */
    static final NamespacedId HISTORY_FAMILY = new NamespacedId("com.rennerio.scadaops/history");
    static final NamespacedId HISTORY_STORE_TYPE =
        new NamespacedId("com.rennerio.scadaops.history/store");
    /**
     * Resource type under which serverServices looks up the AlarmService for hosted servers.
     */
    static final NamespacedId ALARM_JOURNAL_TYPE =
        new NamespacedId("com.rennerio.scadaops.alarms/journal");
    /**
     * Purpose under which serverIdentity both looks up and stores the server certificate and
     * private key as one PEM bundle.
     */
    static final String SERVER_IDENTITY_PURPOSE = "opcua.server.identity";
    /**
     * Key under which the connector is registered with read access; the same connector object is
     * also registered under CERTIFICATES.
     */
    public static final ServiceKey<ConnectorProvider> CONNECTOR = new ServiceKey<>(
        new NamespacedId("com.rennerio.scadaops.opcua/connector"), ConnectorProvider.class,
        ConnectorProvider.READ);
    /** Read access to this gateway's certificates. */
    public static final ServiceKey<ServerCertificateAccess> CERTIFICATES = new ServiceKey<>(
        ServerCertificateAccess.KEY_ID, ServerCertificateAccess.class, ConnectorProvider.READ);
    /** Inspection of the hosted servers' clients. */
    public static final ServiceKey<ClientCertificateAccess> CLIENT_CERTIFICATES =
        new ServiceKey<>(ClientCertificateAccess.KEY_ID, ClientCertificateAccess.class,
            ConnectorProvider.READ);
    /**
     * Key of the status provider lambda, which routes to status and so covers both connections and
     * hosted servers.
     */
    public static final ServiceKey<ResourceStatusProvider> STATUS = new ServiceKey<>(
        new NamespacedId("com.rennerio.scadaops.opcua/connection-status"),
        ResourceStatusProvider.class, ConnectorProvider.READ);
    /**
     * Health contributor key built from the module's namespace; its entries come from health.
     */
    public static final ServiceKey<ServiceHealthContributor> HEALTH =
        ServiceHealthContributor.key("com.rennerio.scadaops.opcua");

    /**
     * Set once in prepare; start, the watchers and every Services lookup read it, so none of them
     * may run before prepare.
     */
    private ModuleContext context;
    /**
     * Trust list shared by the connector, client-certificate inspection and every runtime's
     * clientTrusted check; in this class only TrustWatcher changes it.
     */
    private TrustList trust;
    /**
     * Client connector; it stays null until prepare runs, which is why stop and clientCertificates
     * check it for null.
     */
    private OpcUaConnector connector;
    /**
     * Secret-store adapter built by credentials(context); the connector, the Services view and
     * serverIdentity all read and write secrets through it.
     */
    private Credentials credentials;
    /**
     * Tag provider resources by id, written by ProviderWatcher and read by runtimes through
     * Services.provider; a ConcurrentHashMap, so those reads take no lock.
     */
    private final Map<UUID, SignalProvider.Provider> providers = new ConcurrentHashMap<>();
    /**
     * Running server runtimes by resource id; only the synchronized serverApplied and
     * serverRetired add or remove entries, apart from stop, which closes and clears them all.
     */
    private final Map<UUID, UaServerRuntime> servers = new ConcurrentHashMap<>();
    /**
     * Parse errors by server id: set when a revision's body fails to parse, removed by the next
     * good parse or by retirement, and read by status and health.
     */
    private final Map<UUID, String> serverProblems = new ConcurrentHashMap<>();
    /**
     * Cached server identity; once set, serverIdentity returns it on every later call, whatever
     * host names that call passes.
     */
    private volatile Certificates.ApplicationIdentity serverIdentity;

    /**
     * Timeout given to every invocation this module creates for secret access and service calls:
     * 30 seconds.
     */
    static final Duration SECRET_TIMEOUT = Duration.ofSeconds(30);

    @Override
    public void prepare(ModuleContext context) {
        this.context = context;
        // The Milo resources go through context.own, and the connector below is built with the
        // value that call returns.
        var resources = context.own(new MiloResources());
        trust = new TrustList();
        // credentials and trust must exist before the connector is built, because its constructor
        // receives both.
        credentials = credentials(context);
        connector = context.own(new OpcUaConnector(resources, credentials, trust));

        context.register(type(CONNECTION_TYPE, """
            {
              "$schema": "https://json-schema.org/draft/2020-12/schema",
              "title": "OPC UA connection",
              "type": "object",
              "additionalProperties": false,
              "required": ["name", "endpointUrl"],
              "properties": {
                "name": {"type": "string", "minLength": 1, "maxLength": 256},
                "enabled": {"type": "boolean", "default": true},
                "endpointUrl": {"type": "string", "pattern": "^opc\\\\.tcp://", "maxLength": 1024},
                "securityPolicy": {"enum": ["None", "Basic128Rsa15", "Basic256", "Basic256Sha256",
                  "Aes128_Sha256_RsaOaep", "Aes256_Sha256_RsaPss"], "default": "Basic256Sha256"},
                "securityMode": {"enum": ["None", "Sign", "SignAndEncrypt"], "default": "SignAndEncrypt"},
                "allowDeprecatedPolicies": {"type": "boolean", "default": false},
                "identity": {
                  "type": "object",
                  "required": ["kind"],
                  "properties": {
                    "kind": {"enum": ["ANONYMOUS", "USERNAME", "CERTIFICATE"]},
                    "username": {"type": "string", "minLength": 1, "maxLength": 256},
                    "passwordSecretId": {"type": "string", "format": "uuid"},
                    "certificateSecretId": {"type": "string", "format": "uuid"},
                    "privateKeySecretId": {"type": "string", "format": "uuid"}
                  }
                },
                "requestTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 120000, "default": 5000},
                "sessionTimeoutMs": {"type": "integer", "minimum": 10000, "maximum": 3600000, "default": 120000},
                "connectTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 120000, "default": 5000},
                "keepAliveIntervalMs": {"type": "integer", "minimum": 500, "maximum": 60000, "default": 5000},
                "applicationCertificateSecretId": {"type": "string", "format": "uuid"},
                "applicationKeySecretId": {"type": "string", "format": "uuid"}
              }
            }
            """, OpcUaConnectionConfig::parse));
        // Trust entries require only the certificate. The optional thumbprint is exactly 40 hex
        // digits, which is a 20-byte SHA-1 digest in hex, and role defaults to SERVER.
        // TrustList.parse checks each body.
        context.register(type(TRUSTED_CERTIFICATE_TYPE, """
            {
              "$schema": "https://json-schema.org/draft/2020-12/schema",
              "title": "Trusted OPC UA certificate",
              "type": "object",
              "additionalProperties": false,
              "required": ["certificate"],
              "properties": {
                "certificate": {"type": "string", "description": "PEM or base64 DER X.509 certificate"},
                "thumbprint": {"type": "string", "pattern": "^[0-9A-Fa-f]{40}$",
                  "description": "Optional SHA-1 thumbprint; must match the certificate"},
                "label": {"type": "string", "maxLength": 256},
                "role": {"enum": ["SERVER", "CLIENT"], "default": "SERVER",
                  "description": "SERVER trusts a server the gateway connects to; CLIENT trusts a client of a hosted server"}
              }
            }
            """, TrustList::parse));
        // Server schema: port from 1 to 65535 with default 4840, a path that starts with a slash,
        // and caps of 32 users, 32 clients, 16 exposed providers and 64 grants. A client
        // thumbprint allows 40 to 59 hex-or-colon characters: either 40 hex digits alone, or the
        // same digits in 20 pairs with 19 colons between them (40 + 19 = 59).
        context.register(type(SERVER_TYPE, """
            {
              "$schema": "https://json-schema.org/draft/2020-12/schema",
              "$id": "https://schemas.example/opcua/server-1.json",
              "title": "SCADAOps OPC UA server",
              "type": "object",
              "additionalProperties": false,
              "required": ["name"],
              "properties": {
                "name": {"type": "string", "minLength": 1, "maxLength": 256},
                "enabled": {"type": "boolean", "default": true},
                "bindAddress": {"type": "string", "minLength": 1, "maxLength": 256, "default": "127.0.0.1"},
                "port": {"type": "integer", "minimum": 1, "maximum": 65535, "default": 4840},
                "hostname": {"type": ["string", "null"], "maxLength": 256},
                "path": {"type": "string", "pattern": "^/", "maxLength": 256, "default": "/scadaops"},
                "security": {"enum": ["NONE", "SIGN_AND_ENCRYPT", "BOTH"], "default": "SIGN_AND_ENCRYPT"},
                "anonymous": {"type": "boolean", "default": false},
                "users": {"type": "array", "maxItems": 32, "items": {"type": "object", "additionalProperties": false,
                  "required": ["username", "passwordSecretId"],
                  "properties": {"username": {"type": "string", "minLength": 1, "maxLength": 256},
                                 "passwordSecretId": {"type": "string", "format": "uuid"},
                                 "userId": {"type": ["string", "null"], "format": "uuid"},
                                 "service": {"type": "boolean", "default": false},
                                 "access": {"enum": ["NONE", "READ", "WRITE", null]},
                                 "grants": {"$ref": "#/$defs/grants"}}}},
                "clients": {"type": "array", "maxItems": 32, "items": {"type": "object", "additionalProperties": false,
                  "required": ["name", "thumbprint"],
                  "properties": {"name": {"type": "string", "minLength": 1, "maxLength": 256},
                                 "thumbprint": {"type": "string", "pattern": "^[0-9A-Fa-f:]{40,59}$"},
                                 "userId": {"type": ["string", "null"], "format": "uuid"},
                                 "service": {"type": "boolean", "default": false},
                                 "access": {"enum": ["NONE", "READ", "WRITE", null]},
                                 "grants": {"$ref": "#/$defs/grants"}}}},
                "expose": {"type": "array", "maxItems": 16, "items": {"type": "object", "additionalProperties": false,
                  "required": ["providerId"],
                  "properties": {"providerId": {"type": "string", "format": "uuid"},
                                 "path": {"type": ["string", "null"], "maxLength": 1024},
                                 "include": {"type": "array", "maxItems": 256, "items": {"type": "string", "minLength": 1, "maxLength": 1024}},
                                 "exclude": {"type": "array", "maxItems": 256, "items": {"type": "string", "minLength": 1, "maxLength": 1024}}}}},
                "description": {"type": "string", "maxLength": 4096}
              },
              "$defs": {
                "grants": {"type": "array", "maxItems": 64, "items": {"type": "object", "additionalProperties": false,
                  "required": ["providerId", "access"],
                  "properties": {"providerId": {"type": "string", "format": "uuid"},
                                 "path": {"type": ["string", "null"], "maxLength": 1024},
                                 "access": {"enum": ["NONE", "READ", "WRITE"]}}}}
              }
            }
            """, OpcUaServerConfig::parse));
        // The connector is registered outside any try block, so a failure here aborts prepare,
        // unlike the optional registrations further down.
        context.register(CONNECTOR, connector);
        // Declares connection resources in the ConnectorProvider family at version 0.2. The digest
        // covers text identical to the connection schema given to type above, so both digests are
        // equal; editing only one copy makes them differ.
        context.register(new ExtensionDescriptor(
            CONNECTION_TYPE, ConnectorProvider.FAMILY, "0.2", digest("""
            {
              "$schema": "https://json-schema.org/draft/2020-12/schema",
              "title": "OPC UA connection",
              "type": "object",
              "additionalProperties": false,
              "required": ["name", "endpointUrl"],
              "properties": {
                "name": {"type": "string", "minLength": 1, "maxLength": 256},
                "enabled": {"type": "boolean", "default": true},
                "endpointUrl": {"type": "string", "pattern": "^opc\\\\.tcp://", "maxLength": 1024},
                "securityPolicy": {"enum": ["None", "Basic128Rsa15", "Basic256", "Basic256Sha256",
                  "Aes128_Sha256_RsaOaep", "Aes256_Sha256_RsaPss"], "default": "Basic256Sha256"},
                "securityMode": {"enum": ["None", "Sign", "SignAndEncrypt"], "default": "SignAndEncrypt"},
                "allowDeprecatedPolicies": {"type": "boolean", "default": false},
                "identity": {
                  "type": "object",
                  "required": ["kind"],
                  "properties": {
                    "kind": {"enum": ["ANONYMOUS", "USERNAME", "CERTIFICATE"]},
                    "username": {"type": "string", "minLength": 1, "maxLength": 256},
                    "passwordSecretId": {"type": "string", "format": "uuid"},
                    "certificateSecretId": {"type": "string", "format": "uuid"},
                    "privateKeySecretId": {"type": "string", "format": "uuid"}
                  }
                },
                "requestTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 120000, "default": 5000},
                "sessionTimeoutMs": {"type": "integer", "minimum": 10000, "maximum": 3600000, "default": 120000},
                "connectTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 120000, "default": 5000},
                "keepAliveIntervalMs": {"type": "integer", "minimum": 500, "maximum": 60000, "default": 5000},
                "applicationCertificateSecretId": {"type": "string", "format": "uuid"},
                "applicationKeySecretId": {"type": "string", "format": "uuid"}
              }
            }
            """), Set.of()));

        // The health contribution is optional; a failed registration is logged rather than
        // failing the whole module.
        try {
            // The method reference is bound to health, so every call to the contributor rebuilds
            // its list from the current servers and problems maps.
            context.register(HEALTH, (ServiceHealthContributor) this::health);
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING,
                "Service health contributor not registered", failure);
        }
        try {
            // STATUS and the two descriptors share one try block. If one of them throws, the
            // registrations after it in the block are skipped, while those before it stay
            // registered.
            context.register(STATUS,
                (ResourceStatusProvider) (invocation, ids) -> status(invocation, ids));
            // Status-family descriptor for connection resources; its digest covers the same
            // connection schema text as the type registration.
            context.register(new ExtensionDescriptor(
                CONNECTION_TYPE, ResourceStatusProvider.FAMILY, "0.2",
                digest("""
            {
              "$schema": "https://json-schema.org/draft/2020-12/schema",
              "title": "OPC UA connection",
              "type": "object",
              "additionalProperties": false,
              "required": ["name", "endpointUrl"],
              "properties": {
                "name": {"type": "string", "minLength": 1, "maxLength": 256},
                "enabled": {"type": "boolean", "default": true},
                "endpointUrl": {"type": "string", "pattern": "^opc\\\\.tcp://", "maxLength": 1024},
                "securityPolicy": {"enum": ["None", "Basic128Rsa15", "Basic256", "Basic256Sha256",
                  "Aes128_Sha256_RsaOaep", "Aes256_Sha256_RsaPss"], "default": "Basic256Sha256"},
                "securityMode": {"enum": ["None", "Sign", "SignAndEncrypt"], "default": "SignAndEncrypt"},
                "allowDeprecatedPolicies": {"type": "boolean", "default": false},
                "identity": {
                  "type": "object",
                  "required": ["kind"],
                  "properties": {
                    "kind": {"enum": ["ANONYMOUS", "USERNAME", "CERTIFICATE"]},
                    "username": {"type": "string", "minLength": 1, "maxLength": 256},
                    "passwordSecretId": {"type": "string", "format": "uuid"},
                    "certificateSecretId": {"type": "string", "format": "uuid"},
                    "privateKeySecretId": {"type": "string", "format": "uuid"}
                  }
                },
                "requestTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 120000, "default": 5000},
                "sessionTimeoutMs": {"type": "integer", "minimum": 10000, "maximum": 3600000, "default": 120000},
                "connectTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 120000, "default": 5000},
                "keepAliveIntervalMs": {"type": "integer", "minimum": 500, "maximum": 60000, "default": 5000},
                "applicationCertificateSecretId": {"type": "string", "format": "uuid"},
                "applicationKeySecretId": {"type": "string", "format": "uuid"}
              }
            }
            """),
                Set.of()));
            // Status-family descriptor for server resources; its digest covers the same text as
            // the SERVER_TYPE schema, because status also reports hosted servers.
            context.register(new ExtensionDescriptor(
                SERVER_TYPE, ResourceStatusProvider.FAMILY, "0.2",
                digest("""
            {
              "$schema": "https://json-schema.org/draft/2020-12/schema",
              "$id": "https://schemas.example/opcua/server-1.json",
              "title": "SCADAOps OPC UA server",
              "type": "object",
              "additionalProperties": false,
              "required": ["name"],
              "properties": {
                "name": {"type": "string", "minLength": 1, "maxLength": 256},
                "enabled": {"type": "boolean", "default": true},
                "bindAddress": {"type": "string", "minLength": 1, "maxLength": 256, "default": "127.0.0.1"},
                "port": {"type": "integer", "minimum": 1, "maximum": 65535, "default": 4840},
                "hostname": {"type": ["string", "null"], "maxLength": 256},
                "path": {"type": "string", "pattern": "^/", "maxLength": 256, "default": "/scadaops"},
                "security": {"enum": ["NONE", "SIGN_AND_ENCRYPT", "BOTH"], "default": "SIGN_AND_ENCRYPT"},
                "anonymous": {"type": "boolean", "default": false},
                "users": {"type": "array", "maxItems": 32, "items": {"type": "object", "additionalProperties": false,
                  "required": ["username", "passwordSecretId"],
                  "properties": {"username": {"type": "string", "minLength": 1, "maxLength": 256},
                                 "passwordSecretId": {"type": "string", "format": "uuid"},
                                 "userId": {"type": ["string", "null"], "format": "uuid"},
                                 "service": {"type": "boolean", "default": false},
                                 "access": {"enum": ["NONE", "READ", "WRITE", null]},
                                 "grants": {"$ref": "#/$defs/grants"}}}},
                "clients": {"type": "array", "maxItems": 32, "items": {"type": "object", "additionalProperties": false,
                  "required": ["name", "thumbprint"],
                  "properties": {"name": {"type": "string", "minLength": 1, "maxLength": 256},
                                 "thumbprint": {"type": "string", "pattern": "^[0-9A-Fa-f:]{40,59}$"},
                                 "userId": {"type": ["string", "null"], "format": "uuid"},
                                 "service": {"type": "boolean", "default": false},
                                 "access": {"enum": ["NONE", "READ", "WRITE", null]},
                                 "grants": {"$ref": "#/$defs/grants"}}}},
                "expose": {"type": "array", "maxItems": 16, "items": {"type": "object", "additionalProperties": false,
                  "required": ["providerId"],
                  "properties": {"providerId": {"type": "string", "format": "uuid"},
                                 "path": {"type": ["string", "null"], "maxLength": 1024},
                                 "include": {"type": "array", "maxItems": 256, "items": {"type": "string", "minLength": 1, "maxLength": 1024}},
                                 "exclude": {"type": "array", "maxItems": 256, "items": {"type": "string", "minLength": 1, "maxLength": 1024}}}}},
                "description": {"type": "string", "maxLength": 4096}
              },
              "$defs": {
                "grants": {"type": "array", "maxItems": 64, "items": {"type": "object", "additionalProperties": false,
                  "required": ["providerId", "access"],
                  "properties": {"providerId": {"type": "string", "format": "uuid"},
                                 "path": {"type": ["string", "null"], "maxLength": 1024},
                                 "access": {"enum": ["NONE", "READ", "WRITE"]}}}}
              }
            }
            """),
                Set.of()));
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING,
                "Connection status provider not registered", failure);
        }

        // Certificate inspection is best-effort: a failed registration must not fail the
        // client stack that is already registered above.
        try {
            // The connector also serves certificate reads, so CERTIFICATES and CONNECTOR resolve
            // to the same object.
            context.register(CERTIFICATES, connector);
            context.register(new ExtensionDescriptor(
                CONNECTION_TYPE, ServerCertificateAccess.FAMILY, "0.2",
                digest("""
            {
              "$schema": "https://json-schema.org/draft/2020-12/schema",
              "title": "OPC UA connection",
              "type": "object",
              "additionalProperties": false,
              "required": ["name", "endpointUrl"],
              "properties": {
                "name": {"type": "string", "minLength": 1, "maxLength": 256},
                "enabled": {"type": "boolean", "default": true},
                "endpointUrl": {"type": "string", "pattern": "^opc\\\\.tcp://", "maxLength": 1024},
                "securityPolicy": {"enum": ["None", "Basic128Rsa15", "Basic256", "Basic256Sha256",
                  "Aes128_Sha256_RsaOaep", "Aes256_Sha256_RsaPss"], "default": "Basic256Sha256"},
                "securityMode": {"enum": ["None", "Sign", "SignAndEncrypt"], "default": "SignAndEncrypt"},
                "allowDeprecatedPolicies": {"type": "boolean", "default": false},
                "identity": {
                  "type": "object",
                  "required": ["kind"],
                  "properties": {
                    "kind": {"enum": ["ANONYMOUS", "USERNAME", "CERTIFICATE"]},
                    "username": {"type": "string", "minLength": 1, "maxLength": 256},
                    "passwordSecretId": {"type": "string", "format": "uuid"},
                    "certificateSecretId": {"type": "string", "format": "uuid"},
                    "privateKeySecretId": {"type": "string", "format": "uuid"}
                  }
                },
                "requestTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 120000, "default": 5000},
                "sessionTimeoutMs": {"type": "integer", "minimum": 10000, "maximum": 3600000, "default": 120000},
                "connectTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 120000, "default": 5000},
                "keepAliveIntervalMs": {"type": "integer", "minimum": 500, "maximum": 60000, "default": 5000},
                "applicationCertificateSecretId": {"type": "string", "format": "uuid"},
                "applicationKeySecretId": {"type": "string", "format": "uuid"}
              }
            }
            """),
                Set.of()));
            // The ClientCertificates instance reads the live servers map and trust list on each
            // call, so it also covers runtimes started after this registration.
            context.register(CLIENT_CERTIFICATES, new ClientCertificates());
            // Descriptor for server resources in the certificate family; its digest is taken over
            // the server schema text.
            context.register(
                new ExtensionDescriptor(SERVER_TYPE, ServerCertificateAccess.FAMILY,
                    "0.2", digest("""
            {
              "$schema": "https://json-schema.org/draft/2020-12/schema",
              "$id": "https://schemas.example/opcua/server-1.json",
              "title": "SCADAOps OPC UA server",
              "type": "object",
              "additionalProperties": false,
              "required": ["name"],
              "properties": {
                "name": {"type": "string", "minLength": 1, "maxLength": 256},
                "enabled": {"type": "boolean", "default": true},
                "bindAddress": {"type": "string", "minLength": 1, "maxLength": 256, "default": "127.0.0.1"},
                "port": {"type": "integer", "minimum": 1, "maximum": 65535, "default": 4840},
                "hostname": {"type": ["string", "null"], "maxLength": 256},
                "path": {"type": "string", "pattern": "^/", "maxLength": 256, "default": "/scadaops"},
                "security": {"enum": ["NONE", "SIGN_AND_ENCRYPT", "BOTH"], "default": "SIGN_AND_ENCRYPT"},
                "anonymous": {"type": "boolean", "default": false},
                "users": {"type": "array", "maxItems": 32, "items": {"type": "object", "additionalProperties": false,
                  "required": ["username", "passwordSecretId"],
                  "properties": {"username": {"type": "string", "minLength": 1, "maxLength": 256},
                                 "passwordSecretId": {"type": "string", "format": "uuid"},
                                 "userId": {"type": ["string", "null"], "format": "uuid"},
                                 "service": {"type": "boolean", "default": false},
                                 "access": {"enum": ["NONE", "READ", "WRITE", null]},
                                 "grants": {"$ref": "#/$defs/grants"}}}},
                "clients": {"type": "array", "maxItems": 32, "items": {"type": "object", "additionalProperties": false,
                  "required": ["name", "thumbprint"],
                  "properties": {"name": {"type": "string", "minLength": 1, "maxLength": 256},
                                 "thumbprint": {"type": "string", "pattern": "^[0-9A-Fa-f:]{40,59}$"},
                                 "userId": {"type": ["string", "null"], "format": "uuid"},
                                 "service": {"type": "boolean", "default": false},
                                 "access": {"enum": ["NONE", "READ", "WRITE", null]},
                                 "grants": {"$ref": "#/$defs/grants"}}}},
                "expose": {"type": "array", "maxItems": 16, "items": {"type": "object", "additionalProperties": false,
                  "required": ["providerId"],
                  "properties": {"providerId": {"type": "string", "format": "uuid"},
                                 "path": {"type": ["string", "null"], "maxLength": 1024},
                                 "include": {"type": "array", "maxItems": 256, "items": {"type": "string", "minLength": 1, "maxLength": 1024}},
                                 "exclude": {"type": "array", "maxItems": 256, "items": {"type": "string", "minLength": 1, "maxLength": 1024}}}}},
                "description": {"type": "string", "maxLength": 4096}
              },
              "$defs": {
                "grants": {"type": "array", "maxItems": 64, "items": {"type": "object", "additionalProperties": false,
                  "required": ["providerId", "access"],
                  "properties": {"providerId": {"type": "string", "format": "uuid"},
                                 "path": {"type": ["string", "null"], "maxLength": 1024},
                                 "access": {"enum": ["NONE", "READ", "WRITE"]}}}}
              }
            }
            """),
                    Set.of()));
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING,
                "Server certificate hook not registered", failure);
        }
    }

    /** The live certificate inventory of the hosted servers' client connections. */
    private final class ClientCertificates implements ClientCertificateAccess {

        /**
         * Builds one ordered string map per client that the runtime reports. Each map holds SHA-1
         * and SHA-256 fingerprints, subject, issuer, validity, first and last seen times, attempt
         * count, current trust and PEM, plus application URI and origin when present. A server id
         * with no running runtime gives an empty list, while the two hooks below throw NOT_FOUND
         * for it.
         */
        @Override
        public List<Map<String, String>> clientCertificates(Invocation invocation, UUID serverId) {
            // The invocation is only checked for null here; nothing else in the method uses it.
            Objects.requireNonNull(invocation);
            var server = servers.get(serverId);
            if (server == null) {
                return List.of();
            }
            var out = new ArrayList<Map<String, String>>();
            for (var client : server.clients()) {
                // LinkedHashMap keeps keys in insertion order, so every entry lists its fields in
                // the same fixed order.
                var entry = new LinkedHashMap<String, String>();
                var certificate = client.certificate();
                entry.put("thumbprint", Certificates.sha1(certificate));
                entry.put("sha256", Certificates.sha256(certificate));
                entry.put("subject", certificate.getSubjectX500Principal().getName());
                entry.put("issuer", certificate.getIssuerX500Principal().getName());
                entry.put("notBefore", certificate.getNotBefore().toInstant().toString());
                entry.put("notAfter", certificate.getNotAfter().toInstant().toString());
                entry.put("firstSeen", client.firstSeen().toString());
                entry.put("lastSeen", client.lastSeen().toString());
                entry.put("attempts", Long.toString(client.attempts()));
                // Trust is read from the shared trust list on every call rather than stored with
                // the client record, so it follows later trust-list changes.
                entry.put("trusted", Boolean.toString(trust.trustedClient(certificate)));
                entry.put("pem", Certificates.pem(certificate));
                // When the certificate carries no application URI, the key is left out rather than
                // set to an empty value.
                Certificates.applicationUri(certificate)
                    .ifPresent(uri -> entry.put("applicationUri", uri));
                // Certificates.origin receives the connector's client certificate, or an empty
                // optional when there is no connector; a null result leaves the origin key out.
                var origin = Certificates.origin(certificate,
                    connector == null ? Optional.empty() : connector.clientCertificate(null));
                if (origin != null) {
                    entry.put("origin", origin);
                }
                out.add(entry);
            }
            return out;
        }

        /**
         * Turns a client that has connected into a trust-list proposal. Nothing is stored here:
         * the caller receives a type id and a body to submit as a resource.
         */
        @Override
        public java.util.Map<String, String> trustClientRequest(
                Invocation invocation, UUID serverId, String thumbprint) {
            Objects.requireNonNull(invocation);
            var server = servers.get(serverId);
            if (server == null) {
                throw new Failure(Failure.Code.NOT_FOUND,
                    "The server is not running on this gateway");
            }
            // Normalizes thumbprints so both schema forms meet: for input "ab:cd:ef…" the colons
            // are dropped and the letters upper-cased, giving "ABCDEF…". A null thumbprint becomes
            // an empty string instead of throwing.
            var normalized = (thumbprint == null ? "" : thumbprint)
                .replace(":", "").toUpperCase();
            // Only clients that the running server has seen can be proposed; an unknown thumbprint
            // is reported as NOT_FOUND.
            var certificate = server.client(normalized).orElseThrow(() -> new Failure(
                Failure.Code.NOT_FOUND, "No client with this thumbprint has connected to the server"));
            // The label prefers the certificate's application URI and falls back to the subject
            // distinguished name.
            var label = Certificates.applicationUri(certificate)
                .orElse(certificate.getSubjectX500Principal().getName());
            return trustRecord(certificate, label);
        }

        /**
         * Runs ServerSelfTest against the running server. A null or blank username is passed on as
         * null, and a server id with no running runtime is NOT_FOUND.
         */
        @Override
        public List<Map<String, String>> selfTest(Invocation invocation, UUID serverId,
                String username) {
            Objects.requireNonNull(invocation);
            var server = servers.get(serverId);
            if (server == null) {
                throw new Failure(Failure.Code.NOT_FOUND,
                    "The server is not running on this gateway");
            }
            return ServerSelfTest.run(
                server, username == null || username.isBlank() ? null : username);
        }

        /** A proposed trust-list resource holding the certificate in the CLIENT role. */
        private java.util.Map<String, String> trustRecord(
                X509Certificate certificate, String label) {
            // The body comes from TrustList.body in the CLIENT role, so once applied it trusts a
            // client of a hosted server rather than a server the gateway connects to.
            var out = new LinkedHashMap<String, String>();
            out.put("typeId", TRUSTED_CERTIFICATE_TYPE.value());
            out.put("bodyJson",
                TrustList.body(certificate, label, TrustList.Role.CLIENT));
            return out;
        }
    }

    @Override
    public void start() {
        // Generate the client application certificate at module start; a failure is logged
        // and the module starts anyway.
        try {
            // Called only to prepare the identity early. The Services clientIdentity method calls
            // it again later and turns a failure into an empty result.
            connector.generatedIdentity();
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING,
                "OPC UA client certificate not ready at start", failure);
        }
        // Watches are registered in this order, and a Failure stops the ones after it. UNSUPPORTED
        // is logged and start continues without the remaining watches; any other code is rethrown
        // and fails start.
        try {
            context.watch(TRUSTED_CERTIFICATE_TYPE, new TrustWatcher());
            context.watch(CONNECTION_TYPE, new ConnectionWatcher());
            context.watch(TAG_PROVIDER_TYPE, new ProviderWatcher());
            context.watch(SERVER_TYPE, new ServerWatcher());
        } catch (Failure failure) {
            if (failure.code() != Failure.Code.UNSUPPORTED) {
                throw failure;
            }
            // Without live watches the module still starts.
            LOG.log(System.Logger.Level.INFO,
                "Live resource watch unavailable: " + failure.getMessage());
        }
    }

    @Override
    public void stop() {
        // Each runtime is closed before the map is cleared; serverProblems and providers are left
        // unchanged.
        for (var server : servers.values()) {
            server.close();
        }
        servers.clear();
        // connector is still null if prepare never ran.
        if (connector != null) {
            connector.close();
        }
    }

    /**
     * Per-resource statuses: the connector's connections, the running hosted servers, and a
     * failed state for servers whose configuration could not be read.
     */
    private List<ResourceStatus> status(Invocation invocation, List<UUID> ids) {
        // Starts from the connector's statuses for all requested ids and then adds hosted-server
        // entries. A running server takes precedence over a recorded problem: if revision 2 fails
        // to parse while revision 1 still runs, that id reports the runtime's own status, not
        // FAILED.
        var out = new ArrayList<ResourceStatus>(connector.resourceStatus(invocation, ids));
        for (var id : ids) {
            var server = servers.get(id);
            if (server != null) {
                out.add(server.status());
                continue;
            }
            // An id that is neither a running server nor a recorded problem gets nothing from this
            // loop, which leaves connection ids to the connector's answer.
            if (serverProblems.containsKey(id)) {
                // The FAILED entry is stamped with the time of this call, not with the time the
                // parse failed.
                out.add(new ResourceStatus(id, ResourceStatus.State.FAILED, serverProblems.get(id),
                    Instant.now(), Map.of()));
            }
        }
        return out;
    }

    /** Health entries of the hosted servers; a server with a broken configuration is down. */
    List<ContributedService> health(Invocation invocation) {
        // A TreeMap keyed by server id gives the result a stable order sorted by id.
        var out = new TreeMap<UUID, ContributedService>();
        for (var server : servers.entrySet()) {
            var service = server.getValue().health();
            // A runtime whose health is null is left out; a recorded problem for the same id, if
            // any, then fills that slot below.
            if (service != null) {
                out.put(server.getKey(), service);
            }
        }
        for (var problem : serverProblems.entrySet()) {
            // putIfAbsent lets a running server's own entry take precedence over its recorded
            // problem, as status does. The DOWN entry is named after the raw id and tagged
            // device-connection.
            out.putIfAbsent(problem.getKey(),
                new ContributedService(ServerHealth.id(problem.getKey()),
                    "OPC UA server " + problem.getKey(), ContributedService.State.DOWN,
                    problem.getValue(), null, List.of(), "device-connection"));
        }
        // List.copyOf returns an unmodifiable list, so callers cannot change the result.
        return List.copyOf(out.values());
    }

    /** Hosted servers by resource id — the view the self-test and inspection hooks read. */
    java.util.Map<UUID, UaServerRuntime> servers() {
        // A read-only view over the live map, not a copy: runtimes that start or retire later show
        // through it.
        return java.util.Collections.unmodifiableMap(servers);
    }

    /** The refused writers of each hosted server, one map per server id. */
    private final java.util.Map<UUID, java.util.Map<String, UaServerRuntime.RefusedWriter>>
        refusedWriters = new ConcurrentHashMap<>();

    /** The servers a fresh revision starts; a broken configuration stays a visible problem. */
    private synchronized void serverApplied(UUID id, Digest revision, String body) {
        // Synchronized together with serverRetired and serverIdentity, so changes to the servers
        // map run one at a time. An equal revision digest turns a repeated delivery into a no-op.
        var old = servers.get(id);
        if (old != null && old.revision().equals(revision)) {
            return;  // The same revision is already running.
        }
        OpcUaServerConfig config;
        try {
            // Parsing comes before any change to the running server, so a bad revision leaves the
            // old runtime serving and only records the problem.
            config = OpcUaServerConfig.parse(body);
            // A successful parse clears any earlier problem for this id before the new runtime is
            // built.
            serverProblems.remove(id);
        } catch (Failure failure) {
            // The problem is recorded and reported until the configuration is repaired.
            serverProblems.put(id, "Invalid configuration: " + failure.getMessage());
            LOG.log(System.Logger.Level.WARNING, "OPC UA server " + id + " ignored: "
                + failure.getMessage());
            return;
        }
        // The old runtime is removed and closed before the new one is constructed and started, so
        // its endpoint is shut first.
        if (old != null) {
            servers.remove(id);
            old.close();
        }
        // The runtime receives a fresh Services view, the UTC system clock and this id's
        // refused-writer map. computeIfAbsent hands every revision of the same id the same map, so
        // its contents carry over when a new revision replaces the runtime.
        var runtime = new UaServerRuntime(id, revision, config, serverServices(),
            Clock.systemUTC(), refusedWriters.computeIfAbsent(id, k -> new LinkedHashMap<>()));
        // The runtime is put in the map before start is called, so status and inspection can
        // already see it while it starts.
        servers.put(id, runtime);
        runtime.start();
    }

    /** Gone everywhere: the endpoint closes and the id leaves the known set. */
    private synchronized void serverRetired(UUID id) {
        // Clears the problem and closes any runtime; for an id that is not known, both removals
        // simply find nothing.
        serverProblems.remove(id);
        var old = servers.remove(id);
        if (old != null) {
            old.close();
        }
    }

    /**
     * The capability view one server runtime draws on. Every service is looked up anew on
     * each call.
     */
    private UaServerRuntime.Services serverServices() {
        // Anonymous Services view. Each method resolves its service at call time, so runtimes that
        // already exist see services registered or removed later.
        return new UaServerRuntime.Services() {
            @Override
            public java.util.Optional<com.rennerio.scadaops.sdk.models.ModelCatalog> catalog() {
                // The model catalog is looked up in its own family for the tag provider type and
                // wrapped by ServiceCalls.through with a fresh 30-second invocation per call. A
                // Failure from context.find propagates here, unlike in the find helper below.
                return context.find(com.rennerio.scadaops.sdk.models.ModelCatalog.FAMILY,
                        TAG_PROVIDER_TYPE, com.rennerio.scadaops.sdk.models.ModelCatalog.class)
                    .map(h -> ServiceCalls.through(h,
                        com.rennerio.scadaops.sdk.models.ModelCatalog.class,
                        () -> invocation(SECRET_TIMEOUT)));
            }

            @Override
            public java.util.Optional<SignalProvider> signals() {
                return context.find(SIGNALS_FAMILY, TAG_PROVIDER_TYPE, SignalProvider.class)
                    .map(h -> ServiceCalls.through(h, SignalProvider.class,
                        () -> invocation(SECRET_TIMEOUT)));
            }

            @Override
            public java.util.Optional<com.rennerio.scadaops.sdk.signals.PersonWrites>
                    personWrites() {
                // Person writes are looked up by their own family and service id rather than by a
                // resource type.
                return context.find(com.rennerio.scadaops.sdk.signals.PersonWrites.FAMILY,
                        com.rennerio.scadaops.sdk.signals.PersonWrites.SERVICE,
                        com.rennerio.scadaops.sdk.signals.PersonWrites.class)
                    .map(h -> ServiceCalls.through(h,
                        com.rennerio.scadaops.sdk.signals.PersonWrites.class,
                        () -> invocation(SECRET_TIMEOUT)));
            }

            @Override
            public java.util.Optional<Certificates.ApplicationIdentity> clientIdentity() {
                // Any RuntimeException while producing the client identity is reported as an empty
                // optional.
                try {
                    return java.util.Optional.of(connector.generatedIdentity());
                } catch (RuntimeException absent) {
                    return java.util.Optional.empty();
                }
            }

            @Override
            public java.util.Optional<SignalProvider.Provider> provider(UUID providerId) {
                // Reads the map kept by ProviderWatcher; an id that has not been seen yet, or that
                // has been retired, gives empty.
                return java.util.Optional.ofNullable(providers.get(providerId));
            }

            @Override
            public Invocation invocation(Duration timeout) {
                return context.invocation(timeout);
            }

            @Override
            public java.util.Optional<byte[]> secret(UUID secretId) {
                return credentials.secret(secretId);
            }

            @Override
            public Certificates.ApplicationIdentity identity(List<String> hostnames) {
                // All hosted servers share one identity; the host names matter only on the first
                // call, when the identity is generated.
                return serverIdentity(hostnames);
            }

            @Override
            public boolean clientTrusted(X509Certificate certificate) {
                // Client trust is decided by the shared trust list at the moment each check runs.
                return trust.trustedClient(certificate);
            }

            @Override
            public java.util.Optional<com.rennerio.scadaops.sdk.history.HistoryDirectory>
                    historyDirectory() {
                // The history directory and history analysis are both looked up under the history
                // store type through find.
                return find(HISTORY_FAMILY, HISTORY_STORE_TYPE,
                    com.rennerio.scadaops.sdk.history.HistoryDirectory.class);
            }

            @Override
            public java.util.Optional<com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider>
                    history() {
                return find(HISTORY_FAMILY, HISTORY_STORE_TYPE,
                    com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider.class);
            }

            @Override
            public java.util.Optional<com.rennerio.scadaops.sdk.alarms.AlarmService>
                    alarms() {
                return find(com.rennerio.scadaops.sdk.alarms.AlarmService.FAMILY,
                    ALARM_JOURNAL_TYPE,
                    com.rennerio.scadaops.sdk.alarms.AlarmService.class);
            }

            // Shared lookup for the optional history and alarm services. A Failure from
            // context.find becomes empty, with a DEBUG log naming the contract and the failure
            // code, so a missing service does not stop the runtime.
            private <T> java.util.Optional<T> find(
                    NamespacedId family, NamespacedId typeId, Class<T> contract) {
                try {
                    return context.find(family, typeId, contract)
                        .map(h -> ServiceCalls.through(
                            h, contract, () -> invocation(SECRET_TIMEOUT)));
                } catch (Failure failure) {
                    // A service that cannot be looked up is reported as absent.
                    LOG.log(System.Logger.Level.DEBUG,
                        "Service " + contract.getSimpleName()
                            + " unavailable: " + failure.code());
                    return java.util.Optional.empty();
                }
            }
        };
    }

    /**
     * The server's application identity that every endpoint presents. It is read from the
     * stored credential, or generated on first use and stored as credential material, with
     * the given host names split into DNS names and IP addresses.
     */
    synchronized Certificates.ApplicationIdentity serverIdentity(List<String> hostnames) {
        // Cached after the first success, so later calls skip the credential store entirely.
        if (serverIdentity != null) {
            return serverIdentity;
        }
        java.util.Optional<UUID> stored = java.util.Optional.empty();
        // A store without find support (UNSUPPORTED) counts as having no stored identity; any
        // other failure propagates to the caller.
        try {
            stored = credentials.find(SERVER_IDENTITY_PURPOSE);
        } catch (Failure failure) {
            if (failure.code() != Failure.Code.UNSUPPORTED) {
                throw failure;
            }
        }
        if (stored.isPresent()) {
            var bundle = credentials.secret(stored.get());
            if (bundle.isPresent()) {
                try {
                    // The secret is one UTF-8 PEM text holding both the certificate and the
                    // private key, the same layout written below; both are parsed from it.
                    var text = new String(bundle.get(), StandardCharsets.UTF_8);
                    var certificate = Certificates.certificate(text);
                    var key = Certificates.privateKey(text);
                    // The key pair joins the certificate's public key with the stored private key.
                    // The application URI falls back to the fixed server URN when the certificate
                    // has none.
                    serverIdentity = new Certificates.ApplicationIdentity(
                        Certificates.applicationUri(certificate).orElse("urn:scadaops:opcua:server"),
                        new java.security.KeyPair(certificate.getPublicKey(), key), certificate);
                    return serverIdentity;
                } catch (RuntimeException broken) {
                    // Regenerating changes the thumbprint; the log makes that visible.
                    LOG.log(System.Logger.Level.WARNING,
                        "Stored OPC UA server certificate unreadable", broken);
                }
            }
        }
        var dns = new ArrayList<String>();
        var ips = new ArrayList<String>();
        for (var host : hostnames) {
            if (host.matches("[0-9.]+|\\[?[0-9a-fA-F]*:[0-9a-fA-F:]*]?")) {
                ips.add(host);
            } else {
                dns.add(host);
            }
        }
        // Generated with the fixed server application URN and subject name, plus the split DNS and
        // IP lists.
        var created = Certificates.generate(
            "urn:scadaops:opcua:server", Certificates.named("SCADAOps OPC UA server"), dns, ips);
        try {
            // The bundle is the certificate PEM followed by the key PEM, which the read path above
            // parses back.
            var bundle = Certificates.pem(created.certificate())
                + Certificates.pem(created.keyPair().getPrivate());
            credentials.store(SERVER_IDENTITY_PURPOSE, bundle.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException failure) {
            // The identity still works for this runtime.
            LOG.log(System.Logger.Level.WARNING,
                "Could not store the OPC UA server certificate", failure);
        }
        // The identity is cached even when storing it failed, so this runtime keeps one
        // certificate until it stops.
        serverIdentity = created;
        // Logs the SHA-1 thumbprint of the newly generated certificate.
        LOG.log(System.Logger.Level.INFO,
            "Generated OPC UA server certificate " + Certificates.sha1(created.certificate()));
        return created;
    }

    /** The journal of tag provider resources, kept in memory for the hosted servers. */
    private final class ProviderWatcher implements ResourceWatcher {

        @Override
        public void snapshot(List<ResourceRevision> heads) {
            // A snapshot replaces the whole map: it is cleared and each head is reapplied, so
            // retired heads in the snapshot simply end up absent.
            providers.clear();
            heads.forEach(this::applied);
        }

        @Override
        public void applied(ResourceRevision head) {
            var id = head.content().resourceId();
            if (head.retired()) {
                providers.remove(id);
            } else {
                // Stores the id, revision digest and raw body JSON; the body is not parsed here.
                providers.put(id, new SignalProvider.Provider(
                    id, head.revision(), head.content().bodyJson()));
            }
        }

        @Override
        public void retired(UUID resourceId) {
            providers.remove(resourceId);
        }
    }

    /** The journal of server configurations: snapshot, live changes, retirement. */
    private final class ServerWatcher implements ResourceWatcher {

        @Override
        public void snapshot(List<ResourceRevision> heads) {
            // Only non-retired heads are recorded in live and passed to serverApplied, which skips
            // revisions that are already running.
            var live = new java.util.HashSet<UUID>();
            for (var head : heads) {
                if (!head.retired()) {
                    live.add(head.content().resourceId());
                    serverApplied(head.content().resourceId(),
                        head.revision(), head.content().bodyJson());
                }
            }
            // A running server, or one with a recorded problem, missing from the head set is
            // retired.
            var known = new java.util.LinkedHashSet<UUID>(servers.keySet());
            known.addAll(serverProblems.keySet());
            for (var id : known) {
                // The ids are copied first, so the loop does not iterate over the map that
                // serverRetired changes.
                if (!live.contains(id)) {
                    serverRetired(id);
                }
            }
        }

        @Override
        public void applied(ResourceRevision head) {
            // A retired head that arrives as a live change is handled the same way as the retired
            // callback.
            if (head.retired()) {
                serverRetired(head.content().resourceId());
            } else {
                serverApplied(head.content().resourceId(),
                    head.revision(), head.content().bodyJson());
            }
        }

        @Override
        public void retired(UUID resourceId) {
            serverRetired(resourceId);
        }
    }

    /** The client connector, for package-local access. */
    OpcUaConnector connector() {
        return connector;
    }

    /** The journal of connection resources, handed on to the connector. */
    private final class ConnectionWatcher implements ResourceWatcher {

        @Override
        public void snapshot(List<ResourceRevision> heads) {
            // Maps each live head's id to its revision and body, in head order, and hands the
            // whole set to connector.snapshot in one call.
            var current = new LinkedHashMap<
                java.util.UUID, Map.Entry<Digest, String>>();
            for (var head : heads) {
                if (!head.retired()) {
                    current.put(head.content().resourceId(),
                        Map.entry(head.revision(), head.content().bodyJson()));
                }
            }
            connector.snapshot(current);
        }

        @Override
        public void applied(ResourceRevision revision) {
            // A retired head is passed to the connector as a retirement; any other head is applied
            // with its revision so the connector can compare revisions.
            if (revision.retired()) {
                connector.retire(revision.content().resourceId());
            } else {
                connector.apply(revision.content().resourceId(), revision.revision(),
                    revision.content().bodyJson());
            }
        }

        @Override
        public void retired(java.util.UUID resourceId) {
            connector.retire(resourceId);
        }
    }

    /**
     * Feeds the trust list. A snapshot replaces its contents with the bodies of all live heads in
     * one replace call, and single changes apply or retire one entry by id.
     */
    private final class TrustWatcher implements ResourceWatcher {

        @Override
        public void snapshot(List<ResourceRevision> heads) {
            var bodies = new LinkedHashMap<
                java.util.UUID, String>();
            for (var head : heads) {
                if (!head.retired()) {
                    bodies.put(head.content().resourceId(), head.content().bodyJson());
                }
            }
            trust.replace(bodies);
        }

        @Override
        public void applied(ResourceRevision revision) {
            if (revision.retired()) {
                trust.retire(revision.content().resourceId());
            } else {
                trust.apply(revision.content().resourceId(), revision.content().bodyJson());
            }
        }

        @Override
        public void retired(java.util.UUID resourceId) {
            trust.retire(resourceId);
        }
    }

    /**
     * Parser hook for type: its return value is discarded, so a body passes unless validate
     * throws.
     */
    @FunctionalInterface
    private interface Validator {
        Object validate(String body);
    }

    /**
     * Adapter over the context's secret store. Every call opens a new invocation with
     * SECRET_TIMEOUT, so no invocation is shared between secret operations.
     */
    private static Credentials credentials(ModuleContext context) {
        return new Credentials() {
            @Override
            public Optional<byte[]> secret(UUID secretId) {
                return context.secrets().read(context.invocation(SECRET_TIMEOUT), secretId);
            }

            @Override
            public UUID store(String purpose, byte[] value) {
                return context.secrets().store(context.invocation(SECRET_TIMEOUT), purpose, value);
            }

            @Override
            public Optional<UUID> find(String purpose) {
                return context.secrets().find(context.invocation(SECRET_TIMEOUT), purpose);
            }
        };
    }

    /**
     * Wraps a schema and a parser as a ResourceType with schema version 1 and LIVE activation. The
     * digest is computed once, when the type is built. validate runs the parser only for its
     * exceptions and always returns an empty set of ids.
     */
    private static ResourceType type(NamespacedId id, String schema, Validator validator) {
        var digest = digest(schema);
        return new ResourceType() {
            @Override
            public NamespacedId typeId() {
                return id;
            }

            @Override
            public int schemaVersion() {
                return 1;
            }

            @Override
            public Digest schemaDigest() {
                return digest;
            }

            @Override
            public Set<UUID> validate(String canonicalBodyJson) {
                validator.validate(canonicalBodyJson);
                return Set.of();
            }

            @Override
            public Activation activation() {
                return Activation.LIVE;
            }

            @Override
            public String schemaJson() {
                return schema;
            }
        };
    }

    /**
     * SHA-256 of the UTF-8 text as lowercase hex, which is 64 characters for the 32-byte digest.
     * Any exception from MessageDigest is rethrown as IllegalStateException.
     */
    static Digest digest(String text) {
        try {
            return new Digest(java.util.HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }
}
