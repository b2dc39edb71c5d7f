/*
 * Runs the gateway's MQTT support: it registers broker connections and publishers as live resource
 * types, then keeps running connection runtimes and publisher workers in step with the
 * configuration the platform streams to it. prepare must run before start, and start before stop.
 * Resource watchers turn snapshots and changes into tasks on one control thread, and only that
 * thread touches the plain HashMap bookkeeping. Connection runtimes are shared with the connector,
 * the messaging service and the publishers. Any change to a connection makes reconcilePublishers
 * close and respawn the publishers bound to it. Status and health calls come in from other threads
 * and only read the concurrent maps.
 */
package com.rennerio.scadaops.mqtt;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceLookup;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.ResourceStatusProvider;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.entitlements.EvaluationStatus;
import com.rennerio.scadaops.sdk.health.ContributedService;
import com.rennerio.scadaops.sdk.health.ServiceHealthContributor;
import com.rennerio.scadaops.sdk.messaging.MessagingService;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * The MQTT module: broker connections and UNS / Sparkplug publishers,
 * registered as live resource types and reconciled on a single control thread.
 */
public final class MqttModule implements GatewayModule {

    /**
     * Platform logger keyed by the class name, so the JVM's System.Logger finder decides where
     * records go.
     */
    private static final System.Logger LOG = System.getLogger(MqttModule.class.getName());

    /**
     * Prefix of every id this module derives, so the connection type id becomes this string plus
     * "/connection".
     */
    public static final String MODULE_ID = "com.rennerio.scadaops.mqtt";

    /**
     * Resource type id of a broker connection; it also names the connector service key and the
     * connection extension descriptors.
     */
    public static final NamespacedId CONNECTION_TYPE =
            new NamespacedId(MODULE_ID + "/connection");
    /**
     * Resource type id of a publisher, watched in start and described by its own extension
     * descriptor in prepare.
     */
    public static final NamespacedId PUBLISHER_TYPE =
            new NamespacedId(MODULE_ID + "/publisher");

    /** The tag provider resource type publishers source signals from. */
    public static final NamespacedId TAG_PROVIDER_TYPE =
            new NamespacedId("com.rennerio.scadaops.tags/provider");
    /**
     * Family used to look up the SignalProvider service that the tag provider type exposes to
     * publishers.
     */
    public static final NamespacedId SIGNALS_FAMILY =
            new NamespacedId("com.rennerio.scadaops/signals");

    /**
     * Registers the connector under the connection type id itself, so consumers find it by the
     * resource type they hold.
     */
    public static final ServiceKey<ConnectorProvider> CONNECTOR_KEY =
            new ServiceKey<>(CONNECTION_TYPE, ConnectorProvider.class, ConnectorProvider.READ);
    /**
     * Service key for the status callback that answers for both connections and publishers by id.
     */
    public static final ServiceKey<ResourceStatusProvider> STATUS_KEY =
            new ServiceKey<>(new NamespacedId(MODULE_ID + "/status"),
                    ResourceStatusProvider.class, ConnectorProvider.READ);
    /**
     * Service key for the MQTT messaging service, built with its own id under this module's
     * prefix.
     */
    public static final ServiceKey<MessagingService> MESSAGING_KEY =
            new ServiceKey<>(new NamespacedId(MODULE_ID + "/messaging"),
                    MessagingService.class, MessagingService.MQTT_USE);
    /**
     * Health contributions are keyed on the module id through the platform's helper.
     */
    public static final ServiceKey<ServiceHealthContributor> HEALTH_KEY =
            ServiceHealthContributor.key(MODULE_ID);

    /** The module's own id as an invocation actor for background work. */
    public static final UUID MODULE_ACTOR = UUID.nameUUIDFromBytes(
            ("module:" + MODULE_ID).getBytes(java.nio.charset.StandardCharsets.UTF_8));

    /**
     * The environment behind the defaults: where publisher queue files
     * live, which transport factory connects, and the clock. Tests swap them;
     * {@link #fromSystem} reads the data directory from properties.
     */
    record Environment(Path dataDirectory, MqttTransport.Factory transports, Clock clock) {

        /**
         * Picks the queue data directory in a fixed order: system property, then environment
         * variable, then the "mqtt" folder under scadaops.home, then a folder in the JVM temp
         * directory.
         */
        static Environment fromSystem() {
            String dir = System.getProperty("scadaops.mqtt.dataDir");
            // A property that is set but blank counts as missing, so the environment variable is
            // tried next.
            if (dir == null || dir.isBlank()) {
                dir = System.getenv("SCADAOPS_MQTT_DATA_DIR");
            }
            Path data;
            // Blank values from the environment variable are skipped the same way.
            if (dir != null && !dir.isBlank()) {
                data = Path.of(dir);
            } else if (System.getProperty("scadaops.home") != null) {
                // Example: with scadaops.home set to some home directory H, queues go to H/mqtt.
                data = Path.of(System.getProperty("scadaops.home"), "mqtt");
            } else {
                // Last resort. Files in the temp directory can be lost on reboot, so a warning
                // names the chosen path.
                data = Path.of(System.getProperty("java.io.tmpdir"), "scadaops-mqtt");
                LOG.log(System.Logger.Level.WARNING,
                        "No scadaops.home; MQTT store-and-forward files go to " + data);
            }
            // Production defaults: the HiveMqTransport factory and a UTC system clock.
            return new Environment(data, HiveMqTransport.FACTORY, Clock.systemUTC());
        }
    }

    /**
     * Environment passed to the constructor, or null. prepare resolves it into env, which is what
     * the rest of the class reads.
     */
    private final Environment environment;
    /**
     * Set in prepare. start refuses to run while it is null.
     */
    private ModuleContext context;
    /**
     * Owned by the context through context.own. It is closed explicitly in shutdown and can also
     * open runtimes lazily through runtimeFor.
     */
    private MqttConnector connector;
    /**
     * Built in prepare over connections::get, so it always resolves whatever runtime the map
     * currently holds for an id.
     */
    private MqttMessaging messaging;
    /**
     * Single-thread executor created in start. Every reconciliation task runs on it, one after
     * another.
     */
    private ExecutorService control;

    /**
     * Identifies one configured resource state. Record equality compares both the revision digest
     * and the body, and reconcilePublishers relies on that to detect changes.
     */
    private record Head(Digest revision, String body) {
    }

    /**
     * Latest connection heads. It is a plain HashMap because it is read and written only on the
     * control thread.
     */
    private final Map<UUID, Head> connectionHeads = new HashMap<>();
    /**
     * Latest publisher heads. It is concurrent because status and publisherName read it from
     * callers' threads.
     */
    private final Map<UUID, Head> publisherHeads = new ConcurrentHashMap<>();
    /**
     * Tag provider descriptors by id, rebuilt from watch events. CatalogSource reads them from
     * publisher loop threads.
     */
    private final Map<UUID, SignalProvider.Provider> providers = new ConcurrentHashMap<>();
    /**
     * Live connection runtimes. Messaging, the connector, status and runtimeFor read it off the
     * control thread, and runtimeFor can also add to it.
     */
    private final Map<UUID, ConnectionRuntime> connections = new ConcurrentHashMap<>();
    /**
     * Running publisher workers by id. Status and health read them concurrently.
     */
    private final Map<UUID, PublisherBase> publishers = new ConcurrentHashMap<>();
    /** What each running publisher was built from, for change detection. */
    private final Map<UUID, Head> runningPublisherHeads = new HashMap<>();
    /**
     * The exact runtime instance each publisher was built with. It is compared by identity so a
     * replaced connection forces a respawn.
     */
    private final Map<UUID, ConnectionRuntime> publisherConnections = new HashMap<>();
    /** Why a publisher has no worker (bad config, unopenable queue). */
    private final Map<UUID, String> publisherProblems = new ConcurrentHashMap<>();

    /**
     * Written by stop and read by submit. Fallback invocations also read it as their cancellation
     * signal.
     */
    private volatile boolean stopped;
    /**
     * Resolved environment. It stays null until prepare runs.
     */
    private Environment env;

    /**
     * Production constructor. The null environment makes prepare read directories and defaults
     * from system settings.
     */
    public MqttModule() {
        this(null);
    }

    /** Test seam: fixed transports, clock and data directory. */
    MqttModule(Environment environment) {
        // Stored as given. Resolution is deferred to prepare so constructing the module reads no
        // system state.
        this.environment = environment;
    }

    /**
     * Wires everything the module offers. The connector, messaging and status pieces only read the
     * maps here; nothing is watched until start.
     */
    @Override
    public void prepare(ModuleContext context) {
        // Kept for start, secrets, entitlements, service lookups and invocations, all of which run
        // later.
        this.context = context;
        // An injected environment wins. Otherwise system properties and environment variables
        // decide.
        env = environment != null ? environment : Environment.fromSystem();
        // The connector gets runtimeFor, so it can use a watched runtime or open one itself from
        // the connection body.
        connector = context.own(new MqttConnector(this::runtimeFor, env.clock()));
        // Registers both resource types before any service that refers to their ids.
        context.register(new ConnectionType());
        context.register(new PublisherType());
        // Registers the connector under CONNECTOR_KEY.
        context.register(CONNECTOR_KEY, connector);
        // Messaging shares the transport factory and clock with the runtimes but keeps its own
        // per-connection state, which connectionApplied updates through rebind and retire.
        messaging = new MqttMessaging(connections::get, env.transports(), env.clock());
        context.register(MESSAGING_KEY, messaging);
        // Declares that connections serve the messaging family, with a SHA-256 digest of the
        // schema text. The digest covers the exact bytes after the text block strips its common
        // indentation.
        context.register(new ExtensionDescriptor(CONNECTION_TYPE, MessagingService.FAMILY, "0.1",
                digest("""
                {"$schema":"https://json-schema.org/draft/2020-12/schema",
                 "$id":"https://schemas.example/mqtt/connection-1.json",
                 "title":"MQTT broker connection","type":"object","additionalProperties":false,
                 "required":["name","serverUri"],
                 "properties":{
                  "name":{"type":"string","minLength":1,"maxLength":256},
                  "enabled":{"type":"boolean","default":true},
                  "serverUri":{"type":"string","pattern":"^(tcp|ssl|ws|wss)://","maxLength":2048},
                  "mqttVersion":{"enum":["3.1.1","5"],"default":"5"},
                  "clientId":{"type":["string","null"],"minLength":1,"maxLength":256},
                  "keepAliveSeconds":{"type":"integer","minimum":0,"maximum":65535,"default":30},
                  "cleanStart":{"type":"boolean","default":true},
                  "sessionExpirySeconds":{"type":"integer","minimum":0,"maximum":4294967295,"default":0},
                  "username":{"type":["string","null"],"maxLength":256},
                  "passwordSecretId":{"type":["string","null"],"format":"uuid"},
                  "tls":{"type":["object","null"],"additionalProperties":false,"properties":{
                    "enabled":{"type":"boolean","default":true},
                    "caCertificateSecretId":{"type":["string","null"],"format":"uuid"},
                    "clientCertificateSecretId":{"type":["string","null"],"format":"uuid"},
                    "clientKeySecretId":{"type":["string","null"],"format":"uuid"},
                    "verifyHostname":{"type":"boolean","default":true}}},
                  "will":{"type":["object","null"],"additionalProperties":false,"required":["topic"],
                    "properties":{
                    "topic":{"type":"string","minLength":1,"maxLength":1024},
                    "payload":{"type":"string","maxLength":65536,"default":""},
                    "qos":{"enum":[0,1],"default":1},
                    "retain":{"type":"boolean","default":true}}},
                  "connectTimeoutMs":{"type":"integer","minimum":100,"maximum":120000,"default":10000},
                  "reconnectMinMs":{"type":"integer","minimum":100,"maximum":600000,"default":1000},
                  "reconnectMaxMs":{"type":"integer","minimum":100,"maximum":600000,"default":30000},
                  "sparkplugHostId":{"type":["string","null"],"minLength":1,"maxLength":256,
                    "pattern":"^[^/+#]+$",
                    "description":"Sparkplug B host application id: the connection publishes spBv1.0/STATE/<id> online on connect (retained) with the offline state as its Will, and edge nodes that name it as their primary host wait for it. Not combined with a custom will."},
                  "sparkplugDiscovery":{"type":"boolean","default":false,
                    "description":"Learn every Sparkplug B edge node, device and metric on the broker from the connect on (subscribing to the namespace's births, data and deaths), so the tag browser lists them at once; without it the learning starts with the first browse."},
                  "topicDiscovery":{"type":["object","null"],"additionalProperties":false,"properties":{
                    "enabled":{"type":"boolean","default":false,
                      "description":"Learn the plain (non-Sparkplug) topics under the filters from the connect on (a retained-topic walk: the broker sends every retained message at once, live topics follow as they publish), so the tag browser lists them as a tree with their last payloads; JSON payloads expand into members."},
                    "filters":{"type":"array","items":{"type":"string","minLength":1,"maxLength":1024},"minItems":1,"maxItems":16,"default":["#"],
                      "description":"Topic filters to learn under (MQTT wildcards)."},
                    "maxTopics":{"type":"integer","minimum":1,"maximum":50000,"default":5000,
                      "description":"At most this many topics are remembered per connection; later ones are ignored."}}},
                  "topicWrites":{"type":["object","null"],"additionalProperties":false,"properties":{
                    "enabled":{"type":"boolean","default":false,
                      "description":"Accept writes through topic (non-Sparkplug) tag addresses: the value is published to the topic; with a JSON pointer, into the topic's last payload."},
                    "payload":{"enum":["VALUE","JSON"],"default":"VALUE",
                      "description":"VALUE publishes the bare JSON value; JSON the UNS object {value, quality, timestamp}."},
                    "qos":{"enum":[0,1],"default":1},
                    "retain":{"type":"boolean","default":false}}}}}
                """),
                Set.of()));
        // Same schema digest, declared again for the connector family at descriptor version "0.2".
        context.register(new ExtensionDescriptor(CONNECTION_TYPE, ConnectorProvider.FAMILY, "0.2",
                digest("""
                {"$schema":"https://json-schema.org/draft/2020-12/schema",
                 "$id":"https://schemas.example/mqtt/connection-1.json",
                 "title":"MQTT broker connection","type":"object","additionalProperties":false,
                 "required":["name","serverUri"],
                 "properties":{
                  "name":{"type":"string","minLength":1,"maxLength":256},
                  "enabled":{"type":"boolean","default":true},
                  "serverUri":{"type":"string","pattern":"^(tcp|ssl|ws|wss)://","maxLength":2048},
                  "mqttVersion":{"enum":["3.1.1","5"],"default":"5"},
                  "clientId":{"type":["string","null"],"minLength":1,"maxLength":256},
                  "keepAliveSeconds":{"type":"integer","minimum":0,"maximum":65535,"default":30},
                  "cleanStart":{"type":"boolean","default":true},
                  "sessionExpirySeconds":{"type":"integer","minimum":0,"maximum":4294967295,"default":0},
                  "username":{"type":["string","null"],"maxLength":256},
                  "passwordSecretId":{"type":["string","null"],"format":"uuid"},
                  "tls":{"type":["object","null"],"additionalProperties":false,"properties":{
                    "enabled":{"type":"boolean","default":true},
                    "caCertificateSecretId":{"type":["string","null"],"format":"uuid"},
                    "clientCertificateSecretId":{"type":["string","null"],"format":"uuid"},
                    "clientKeySecretId":{"type":["string","null"],"format":"uuid"},
                    "verifyHostname":{"type":"boolean","default":true}}},
                  "will":{"type":["object","null"],"additionalProperties":false,"required":["topic"],
                    "properties":{
                    "topic":{"type":"string","minLength":1,"maxLength":1024},
                    "payload":{"type":"string","maxLength":65536,"default":""},
                    "qos":{"enum":[0,1],"default":1},
                    "retain":{"type":"boolean","default":true}}},
                  "connectTimeoutMs":{"type":"integer","minimum":100,"maximum":120000,"default":10000},
                  "reconnectMinMs":{"type":"integer","minimum":100,"maximum":600000,"default":1000},
                  "reconnectMaxMs":{"type":"integer","minimum":100,"maximum":600000,"default":30000},
                  "sparkplugHostId":{"type":["string","null"],"minLength":1,"maxLength":256,
                    "pattern":"^[^/+#]+$",
                    "description":"Sparkplug B host application id: the connection publishes spBv1.0/STATE/<id> online on connect (retained) with the offline state as its Will, and edge nodes that name it as their primary host wait for it. Not combined with a custom will."},
                  "sparkplugDiscovery":{"type":"boolean","default":false,
                    "description":"Learn every Sparkplug B edge node, device and metric on the broker from the connect on (subscribing to the namespace's births, data and deaths), so the tag browser lists them at once; without it the learning starts with the first browse."},
                  "topicDiscovery":{"type":["object","null"],"additionalProperties":false,"properties":{
                    "enabled":{"type":"boolean","default":false,
                      "description":"Learn the plain (non-Sparkplug) topics under the filters from the connect on (a retained-topic walk: the broker sends every retained message at once, live topics follow as they publish), so the tag browser lists them as a tree with their last payloads; JSON payloads expand into members."},
                    "filters":{"type":"array","items":{"type":"string","minLength":1,"maxLength":1024},"minItems":1,"maxItems":16,"default":["#"],
                      "description":"Topic filters to learn under (MQTT wildcards)."},
                    "maxTopics":{"type":"integer","minimum":1,"maximum":50000,"default":5000,
                      "description":"At most this many topics are remembered per connection; later ones are ignored."}}},
                  "topicWrites":{"type":["object","null"],"additionalProperties":false,"properties":{
                    "enabled":{"type":"boolean","default":false,
                      "description":"Accept writes through topic (non-Sparkplug) tag addresses: the value is published to the topic; with a JSON pointer, into the topic's last payload."},
                    "payload":{"enum":["VALUE","JSON"],"default":"VALUE",
                      "description":"VALUE publishes the bare JSON value; JSON the UNS object {value, quality, timestamp}."},
                    "qos":{"enum":[0,1],"default":1},
                    "retain":{"type":"boolean","default":false}}}}}
                """),
                Set.of()));
        // The method references are cast to the single-method service interfaces so status and
        // health can be registered directly.
        context.register(STATUS_KEY, (ResourceStatusProvider) this::status);
        // Health rows come from health below: running publishers plus publishers with a recorded
        // problem.
        context.register(HEALTH_KEY, (ServiceHealthContributor) this::health);
        // Declares the status family for connections. The status callback answers for connection
        // ids from the live runtimes.
        context.register(new ExtensionDescriptor(CONNECTION_TYPE, ResourceStatusProvider.FAMILY, "0.2",
                digest("""
                {"$schema":"https://json-schema.org/draft/2020-12/schema",
                 "$id":"https://schemas.example/mqtt/connection-1.json",
                 "title":"MQTT broker connection","type":"object","additionalProperties":false,
                 "required":["name","serverUri"],
                 "properties":{
                  "name":{"type":"string","minLength":1,"maxLength":256},
                  "enabled":{"type":"boolean","default":true},
                  "serverUri":{"type":"string","pattern":"^(tcp|ssl|ws|wss)://","maxLength":2048},
                  "mqttVersion":{"enum":["3.1.1","5"],"default":"5"},
                  "clientId":{"type":["string","null"],"minLength":1,"maxLength":256},
                  "keepAliveSeconds":{"type":"integer","minimum":0,"maximum":65535,"default":30},
                  "cleanStart":{"type":"boolean","default":true},
                  "sessionExpirySeconds":{"type":"integer","minimum":0,"maximum":4294967295,"default":0},
                  "username":{"type":["string","null"],"maxLength":256},
                  "passwordSecretId":{"type":["string","null"],"format":"uuid"},
                  "tls":{"type":["object","null"],"additionalProperties":false,"properties":{
                    "enabled":{"type":"boolean","default":true},
                    "caCertificateSecretId":{"type":["string","null"],"format":"uuid"},
                    "clientCertificateSecretId":{"type":["string","null"],"format":"uuid"},
                    "clientKeySecretId":{"type":["string","null"],"format":"uuid"},
                    "verifyHostname":{"type":"boolean","default":true}}},
                  "will":{"type":["object","null"],"additionalProperties":false,"required":["topic"],
                    "properties":{
                    "topic":{"type":"string","minLength":1,"maxLength":1024},
                    "payload":{"type":"string","maxLength":65536,"default":""},
                    "qos":{"enum":[0,1],"default":1},
                    "retain":{"type":"boolean","default":true}}},
                  "connectTimeoutMs":{"type":"integer","minimum":100,"maximum":120000,"default":10000},
                  "reconnectMinMs":{"type":"integer","minimum":100,"maximum":600000,"default":1000},
                  "reconnectMaxMs":{"type":"integer","minimum":100,"maximum":600000,"default":30000},
                  "sparkplugHostId":{"type":["string","null"],"minLength":1,"maxLength":256,
                    "pattern":"^[^/+#]+$",
                    "description":"Sparkplug B host application id: the connection publishes spBv1.0/STATE/<id> online on connect (retained) with the offline state as its Will, and edge nodes that name it as their primary host wait for it. Not combined with a custom will."},
                  "sparkplugDiscovery":{"type":"boolean","default":false,
                    "description":"Learn every Sparkplug B edge node, device and metric on the broker from the connect on (subscribing to the namespace's births, data and deaths), so the tag browser lists them at once; without it the learning starts with the first browse."},
                  "topicDiscovery":{"type":["object","null"],"additionalProperties":false,"properties":{
                    "enabled":{"type":"boolean","default":false,
                      "description":"Learn the plain (non-Sparkplug) topics under the filters from the connect on (a retained-topic walk: the broker sends every retained message at once, live topics follow as they publish), so the tag browser lists them as a tree with their last payloads; JSON payloads expand into members."},
                    "filters":{"type":"array","items":{"type":"string","minLength":1,"maxLength":1024},"minItems":1,"maxItems":16,"default":["#"],
                      "description":"Topic filters to learn under (MQTT wildcards)."},
                    "maxTopics":{"type":"integer","minimum":1,"maximum":50000,"default":5000,
                      "description":"At most this many topics are remembered per connection; later ones are ignored."}}},
                  "topicWrites":{"type":["object","null"],"additionalProperties":false,"properties":{
                    "enabled":{"type":"boolean","default":false,
                      "description":"Accept writes through topic (non-Sparkplug) tag addresses: the value is published to the topic; with a JSON pointer, into the topic's last payload."},
                    "payload":{"enum":["VALUE","JSON"],"default":"VALUE",
                      "description":"VALUE publishes the bare JSON value; JSON the UNS object {value, quality, timestamp}."},
                    "qos":{"enum":[0,1],"default":1},
                    "retain":{"type":"boolean","default":false}}}}}
                """),
                Set.of()));
        // Declares the status family for publishers, with the digest of the publisher schema text.
        context.register(new ExtensionDescriptor(PUBLISHER_TYPE, ResourceStatusProvider.FAMILY, "0.2",
                digest("""
                {"$schema":"https://json-schema.org/draft/2020-12/schema",
                 "$id":"https://schemas.example/mqtt/publisher-1.json",
                 "title":"MQTT publisher","type":"object","additionalProperties":false,
                 "required":["name","connectionId","source"],
                 "properties":{
                  "name":{"type":"string","minLength":1,"maxLength":256},
                  "enabled":{"type":"boolean","default":true},
                  "connectionId":{"type":"string","format":"uuid"},
                  "source":{"type":"object","additionalProperties":false,"required":["providerId"],
                    "properties":{
                    "providerId":{"type":"string","format":"uuid"},
                    "path":{"type":"string","maxLength":1024,"default":""},
                    "include":{"type":"array","items":{"type":"string","minLength":1,"maxLength":1024},
                      "maxItems":64,"default":["**"]},
                    "exclude":{"type":"array","items":{"type":"string","minLength":1,"maxLength":1024},
                      "maxItems":64,"default":[]}}},
                  "mode":{"enum":["UNS","SPARKPLUG_B"],"default":"UNS"},
                  "uns":{"type":["object","null"],"additionalProperties":false,"properties":{
                    "topicPrefix":{"type":"string","maxLength":1024,"default":""},
                    "topicTemplate":{"type":"string","minLength":1,"maxLength":1024,"default":"{path}"},
                    "granularity":{"enum":["SIGNAL","INSTANCE"],"default":"SIGNAL"},
                    "payload":{"enum":["JSON","VALUE"],"default":"JSON"},
                    "qos":{"enum":[0,1],"default":1},
                    "retain":{"type":"boolean","default":true},
                    "includeMetadata":{"type":"boolean","default":false}}},
                  "sparkplug":{"type":["object","null"],"additionalProperties":false,
                    "required":["groupId","edgeNodeId"],"properties":{
                    "groupId":{"type":"string","pattern":"^[^/+#]{1,256}$"},
                    "edgeNodeId":{"type":"string","pattern":"^[^/+#]{1,256}$"},
                    "deviceLevel":{"enum":["INSTANCE","NONE"],"default":"INSTANCE"},
                    "useAliases":{"type":"boolean","default":true},
                    "primaryHostId":{"type":["string","null"],"pattern":"^[^/+#]{1,256}$"},
                    "rebirthDebounceMs":{"type":"integer","minimum":0,"maximum":600000,"default":5000},
                    "acceptCommands":{"type":"boolean","default":false,"description":"Write NCMD and DCMD metrics to the published tags through the gateway's command service (Phase 6bh); off: only Node Control/Rebirth is honoured"}}},
                  "minIntervalMs":{"type":["integer","null"],"minimum":0,"maximum":3600000},
                  "deadband":{"type":["number","null"],"minimum":0},
                  "publishOnQualityChange":{"type":"boolean","default":true},
                  "storeAndForward":{"type":["object","null"],"additionalProperties":false,"properties":{
                    "enabled":{"type":"boolean","default":true},
                    "maxRecords":{"type":"integer","minimum":1,"maximum":100000000,"default":1000000},
                    "maxBytes":{"type":"integer","minimum":65536,"maximum":68719476736,
                      "default":268435456},
                    "overflow":{"enum":["DROP_OLDEST","REJECT_NEW"],"default":"DROP_OLDEST"},
                    "mode":{"enum":["ALL","LATEST"],"default":"ALL"},
                    "drainRatePerSec":{"type":"integer","minimum":1,"maximum":100000,"default":2000}}}}}
                """),
                Set.of()));
    }

    /**
     * Creates the control thread and subscribes to the three resource types. Watch callbacks may
     * arrive at once, so the executor must exist before any watch is registered.
     */
    @Override
    public void start() {
        // prepare must have run, because the watchers and reconcilers use the context and the
        // connector.
        if (context == null) {
            throw new IllegalStateException("Module not prepared");
        }
        // A daemon thread, so a stuck reconciliation never keeps the JVM alive. The fixed name
        // makes it easy to find in thread dumps.
        control = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "scadaops-mqtt-control");
            t.setDaemon(true);
            return t;
        });
        // The executor runs tasks in order, so queued snapshots apply in registration order:
        // providers, then connections, then publishers.
        try {
            // Providers first so publisher signals resolve when they arrive
            context.watch(TAG_PROVIDER_TYPE, new Watcher(this::providerHeads, this::providerApplied));
            // Connections come before publishers so a publisher's first reconcile can already find
            // its connection runtime.
            context.watch(CONNECTION_TYPE, new Watcher(this::connectionHeads, this::connectionApplied));
            // Publisher events drive reconcilePublishers, which needs both the provider and
            // connection maps filled.
            context.watch(PUBLISHER_TYPE, new Watcher(this::publisherHeads, this::publisherApplied));
        } catch (Failure e) {
            // Only UNSUPPORTED is tolerated. Any other watch failure leaves start by rethrowing.
            if (e.code() != Failure.Code.UNSUPPORTED) {
                throw e;
            }
            // Without live watches the connector stays lazy and publishers idle
            LOG.log(System.Logger.Level.INFO,
                    "Live resource watch unavailable; MQTT connections open on demand, publishers are idle");
        }
    }

    /**
     * Marks the module stopped, runs shutdown on the control thread behind any queued tasks, waits
     * up to 30 seconds, then interrupts what remains.
     */
    @Override
    public void stop() {
        // Set before anything else so submit drops watch events that arrive during shutdown.
        stopped = true;
        // Nothing was started, so there is no thread to shut down.
        if (control == null) {
            return;
        }
        // Runs on the control thread itself, so shutdown never overlaps a reconciliation that is
        // still working through the maps.
        Future<?> done = control.submit(this::shutdown);
        try {
            // A timeout, interruption or shutdown exception is only logged. Teardown still goes on
            // to shutdownNow.
            done.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOG.log(System.Logger.Level.WARNING, "MQTT shutdown incomplete", e);
        }
        // Interrupts a shutdown that overran the wait and discards any tasks still queued.
        control.shutdownNow();
    }

    /**
     * Closes in dependency order: publishers, then messaging and the connector, then the runtimes
     * they all use.
     */
    private void shutdown() {
        // Publishers first: they use the connections
        for (PublisherBase p : publishers.values()) {
            // A close failure is logged and the loop continues, so one bad publisher does not
            // leave the others open.
            closeQuietly(p);
        }
        publishers.clear();
        // Messaging and the connector close before the runtimes, so neither hands out a runtime
        // that is being closed.
        messaging.close();
        connector.close();
        // Closes every runtime, including ones runtimeFor opened lazily without a watch.
        synchronized (connections) {
            for (ConnectionRuntime c : connections.values()) {
                closeQuietly(c);
            }
            connections.clear();
        }
    }

    // --- connections ---

    MqttMessaging messaging() {
        // Package-private accessor, null before prepare.
        return messaging;
    }

    /**
     * Package-private accessor for the connector created in prepare, null before it.
     */
    MqttConnector connector() {
        return connector;
    }

    /**
     * Connection resource type: live activation, schema version 1, and validation done by parsing
     * the body into ConnectionSettings.
     */
    static final class ConnectionType implements ResourceType {

        /**
         * Same id the connector key and extension descriptors use.
         */
        @Override
        public NamespacedId typeId() {
            return CONNECTION_TYPE;
        }

        /**
         * Version of the schema text returned by schemaJson.
         */
        @Override
        public int schemaVersion() {
            return 1;
        }

        /**
         * Recomputed on every call from schemaJson. Any byte change there, even whitespace,
         * changes the digest.
         */
        @Override
        public Digest schemaDigest() {
            return digest(schemaJson());
        }

        /**
         * Checks the body alone. A connection refers to no other resource, so the reference set is
         * always empty.
         */
        @Override
        public Set<UUID> validate(String canonicalBodyJson) {
            try {
                // Only the parse's side effect matters here. The settings object is thrown away.
                ConnectionSettings.parse(canonicalBodyJson);
            } catch (IllegalArgumentException e) {
                // A parse error becomes INVALID_CONFIGURATION, carrying the parser's message to
                // the caller.
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
            }
            // No references to other resources.
            return Set.of();
        }

        /**
         * LIVE activation is what makes the platform stream changes to the watcher registered in
         * start.
         */
        @Override
        public Activation activation() {
            return Activation.LIVE;
        }

        @Override
        public String schemaJson() {
            // Text block: the digest depends on these exact bytes
            return """
                {"$schema":"https://json-schema.org/draft/2020-12/schema",
                 "$id":"https://schemas.example/mqtt/connection-1.json",
                 "title":"MQTT broker connection","type":"object","additionalProperties":false,
                 "required":["name","serverUri"],
                 "properties":{
                  "name":{"type":"string","minLength":1,"maxLength":256},
                  "enabled":{"type":"boolean","default":true},
                  "serverUri":{"type":"string","pattern":"^(tcp|ssl|ws|wss)://","maxLength":2048},
                  "mqttVersion":{"enum":["3.1.1","5"],"default":"5"},
                  "clientId":{"type":["string","null"],"minLength":1,"maxLength":256},
                  "keepAliveSeconds":{"type":"integer","minimum":0,"maximum":65535,"default":30},
                  "cleanStart":{"type":"boolean","default":true},
                  "sessionExpirySeconds":{"type":"integer","minimum":0,"maximum":4294967295,"default":0},
                  "username":{"type":["string","null"],"maxLength":256},
                  "passwordSecretId":{"type":["string","null"],"format":"uuid"},
                  "tls":{"type":["object","null"],"additionalProperties":false,"properties":{
                    "enabled":{"type":"boolean","default":true},
                    "caCertificateSecretId":{"type":["string","null"],"format":"uuid"},
                    "clientCertificateSecretId":{"type":["string","null"],"format":"uuid"},
                    "clientKeySecretId":{"type":["string","null"],"format":"uuid"},
                    "verifyHostname":{"type":"boolean","default":true}}},
                  "will":{"type":["object","null"],"additionalProperties":false,"required":["topic"],
                    "properties":{
                    "topic":{"type":"string","minLength":1,"maxLength":1024},
                    "payload":{"type":"string","maxLength":65536,"default":""},
                    "qos":{"enum":[0,1],"default":1},
                    "retain":{"type":"boolean","default":true}}},
                  "connectTimeoutMs":{"type":"integer","minimum":100,"maximum":120000,"default":10000},
                  "reconnectMinMs":{"type":"integer","minimum":100,"maximum":600000,"default":1000},
                  "reconnectMaxMs":{"type":"integer","minimum":100,"maximum":600000,"default":30000},
                  "sparkplugHostId":{"type":["string","null"],"minLength":1,"maxLength":256,
                    "pattern":"^[^/+#]+$",
                    "description":"Sparkplug B host application id: the connection publishes spBv1.0/STATE/<id> online on connect (retained) with the offline state as its Will, and edge nodes that name it as their primary host wait for it. Not combined with a custom will."},
                  "sparkplugDiscovery":{"type":"boolean","default":false,
                    "description":"Learn every Sparkplug B edge node, device and metric on the broker from the connect on (subscribing to the namespace's births, data and deaths), so the tag browser lists them at once; without it the learning starts with the first browse."},
                  "topicDiscovery":{"type":["object","null"],"additionalProperties":false,"properties":{
                    "enabled":{"type":"boolean","default":false,
                      "description":"Learn the plain (non-Sparkplug) topics under the filters from the connect on (a retained-topic walk: the broker sends every retained message at once, live topics follow as they publish), so the tag browser lists them as a tree with their last payloads; JSON payloads expand into members."},
                    "filters":{"type":"array","items":{"type":"string","minLength":1,"maxLength":1024},"minItems":1,"maxItems":16,"default":["#"],
                      "description":"Topic filters to learn under (MQTT wildcards)."},
                    "maxTopics":{"type":"integer","minimum":1,"maximum":50000,"default":5000,
                      "description":"At most this many topics are remembered per connection; later ones are ignored."}}},
                  "topicWrites":{"type":["object","null"],"additionalProperties":false,"properties":{
                    "enabled":{"type":"boolean","default":false,
                      "description":"Accept writes through topic (non-Sparkplug) tag addresses: the value is published to the topic; with a JSON pointer, into the topic's last payload."},
                    "payload":{"enum":["VALUE","JSON"],"default":"VALUE",
                      "description":"VALUE publishes the bare JSON value; JSON the UNS object {value, quality, timestamp}."},
                    "qos":{"enum":[0,1],"default":1},
                    "retain":{"type":"boolean","default":false}}}}}
                """;
        }
    }

    // --- publishers ---

    static final class PublisherType implements ResourceType {

        /**
         * The publisher type id, which the publisher watcher and descriptor share.
         */
        @Override
        public NamespacedId typeId() {
            return PUBLISHER_TYPE;
        }

        /**
         * Version of the publisher schema text below.
         */
        @Override
        public int schemaVersion() {
            return 1;
        }

        /**
         * Digest of the exact schemaJson bytes, recomputed on every call.
         */
        @Override
        public Digest schemaDigest() {
            return digest(schemaJson());
        }

        /**
         * Body-only validation: it parses the body and reports the resources it references,
         * without checking that they exist.
         */
        @Override
        public Set<UUID> validate(String canonicalBodyJson) {
            // references comes from PublisherSettings, so the reference set follows whatever that
            // parser collects.
            return parse(canonicalBodyJson).references();
        }

        /**
         * Lookup-aware validation. Both referenced ids must name existing resources of the right
         * type before the references are returned.
         */
        @Override
        public Set<UUID> validate(UUID resourceId, String canonicalBodyJson, ResourceLookup lookup) {
            PublisherSettings s = parse(canonicalBodyJson);
            // Example: a connectionId that names a tag provider fails with "publisher.connectionId
            // does not name an MQTT connection".
            expect(lookup, s.connectionId(), CONNECTION_TYPE, "connectionId", "an MQTT connection");
            // The source provider must be a tag provider resource, because publishers read signals
            // from it.
            expect(lookup, s.source().providerId(), TAG_PROVIDER_TYPE,
                    "source.providerId", "a tag provider");
            return s.references();
        }

        /**
         * Fails with the same message whether the id is missing or has the wrong type.
         */
        private static void expect(ResourceLookup lookup, UUID id, NamespacedId type,
                                   String field, String what) {
            // lookup.find returns the resource the validation sees, so it can include writes in
            // the same batch as well as stored resources.
            Optional<ResourceWrite> found = lookup.find(id);
            // Types are compared with equals, so two NamespacedId instances with the same value
            // match.
            if (found.isEmpty() || !found.get().typeId().equals(type)) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "publisher." + field + " does not name " + what);
            }
        }

        /**
         * Turns a parse IllegalArgumentException into INVALID_CONFIGURATION. Both validate
         * overloads go through here.
         */
        private static PublisherSettings parse(String body) {
            try {
                return PublisherSettings.parse(body);
            } catch (IllegalArgumentException e) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
            }
        }

        /**
         * LIVE, so publisher changes reach the watcher and reconcilePublishers.
         */
        @Override
        public Activation activation() {
            return Activation.LIVE;
        }

        @Override
        public String schemaJson() {
            return """
                {"$schema":"https://json-schema.org/draft/2020-12/schema",
                 "$id":"https://schemas.example/mqtt/publisher-1.json",
                 "title":"MQTT publisher","type":"object","additionalProperties":false,
                 "required":["name","connectionId","source"],
                 "properties":{
                  "name":{"type":"string","minLength":1,"maxLength":256},
                  "enabled":{"type":"boolean","default":true},
                  "connectionId":{"type":"string","format":"uuid"},
                  "source":{"type":"object","additionalProperties":false,"required":["providerId"],
                    "properties":{
                    "providerId":{"type":"string","format":"uuid"},
                    "path":{"type":"string","maxLength":1024,"default":""},
                    "include":{"type":"array","items":{"type":"string","minLength":1,"maxLength":1024},
                      "maxItems":64,"default":["**"]},
                    "exclude":{"type":"array","items":{"type":"string","minLength":1,"maxLength":1024},
                      "maxItems":64,"default":[]}}},
                  "mode":{"enum":["UNS","SPARKPLUG_B"],"default":"UNS"},
                  "uns":{"type":["object","null"],"additionalProperties":false,"properties":{
                    "topicPrefix":{"type":"string","maxLength":1024,"default":""},
                    "topicTemplate":{"type":"string","minLength":1,"maxLength":1024,"default":"{path}"},
                    "granularity":{"enum":["SIGNAL","INSTANCE"],"default":"SIGNAL"},
                    "payload":{"enum":["JSON","VALUE"],"default":"JSON"},
                    "qos":{"enum":[0,1],"default":1},
                    "retain":{"type":"boolean","default":true},
                    "includeMetadata":{"type":"boolean","default":false}}},
                  "sparkplug":{"type":["object","null"],"additionalProperties":false,
                    "required":["groupId","edgeNodeId"],"properties":{
                    "groupId":{"type":"string","pattern":"^[^/+#]{1,256}$"},
                    "edgeNodeId":{"type":"string","pattern":"^[^/+#]{1,256}$"},
                    "deviceLevel":{"enum":["INSTANCE","NONE"],"default":"INSTANCE"},
                    "useAliases":{"type":"boolean","default":true},
                    "primaryHostId":{"type":["string","null"],"pattern":"^[^/+#]{1,256}$"},
                    "rebirthDebounceMs":{"type":"integer","minimum":0,"maximum":600000,"default":5000},
                    "acceptCommands":{"type":"boolean","default":false,"description":"Write NCMD and DCMD metrics to the published tags through the gateway's command service (Phase 6bh); off: only Node Control/Rebirth is honoured"}}},
                  "minIntervalMs":{"type":["integer","null"],"minimum":0,"maximum":3600000},
                  "deadband":{"type":["number","null"],"minimum":0},
                  "publishOnQualityChange":{"type":"boolean","default":true},
                  "storeAndForward":{"type":["object","null"],"additionalProperties":false,"properties":{
                    "enabled":{"type":"boolean","default":true},
                    "maxRecords":{"type":"integer","minimum":1,"maximum":100000000,"default":1000000},
                    "maxBytes":{"type":"integer","minimum":65536,"maximum":68719476736,
                      "default":268435456},
                    "overflow":{"enum":["DROP_OLDEST","REJECT_NEW"],"default":"DROP_OLDEST"},
                    "mode":{"enum":["ALL","LATEST"],"default":"ALL"},
                    "drainRatePerSec":{"type":"integer","minimum":1,"maximum":100000,"default":2000}}}}}
                """;
        }
    }

    // --- watchers ---

    private interface Heads {
        /**
         * Receives a full snapshot: the complete set of live heads for one type.
         */
        void replace(Map<UUID, Head> heads);
    }

    /**
     * Receives one change. A null head means the resource was retired.
     */
    private interface Applied {
        void apply(UUID id, Head head);
    }

    /**
     * Adapts platform watch callbacks into control-thread tasks. Snapshots go to a Heads handler,
     * single changes and retirements to an Applied handler.
     */
    private final class Watcher implements ResourceWatcher {

        private final Heads heads;
        private final Applied applied;

        Watcher(Heads heads, Applied applied) {
            this.heads = heads;
            this.applied = applied;
        }

        /**
         * Builds the head map on the calling thread, then hands it to the control thread as one
         * replace task.
         */
        @Override
        public void snapshot(List<ResourceRevision> revisions) {
            // LinkedHashMap keeps the platform's revision order when the handlers later iterate.
            Map<UUID, Head> current = new LinkedHashMap<>();
            for (ResourceRevision r : revisions) {
                // Retired revisions are left out, so the replace handler treats them as gone.
                if (!r.retired()) {
                    current.put(r.content().resourceId(),
                            new Head(r.revision(), r.content().bodyJson()));
                }
            }
            // The map is not changed after this point, so the control thread can read it without a
            // copy.
            submit(() -> heads.replace(current));
        }

        /**
         * A single change. Its content is captured now and applied later on the control thread.
         */
        @Override
        public void applied(ResourceRevision r) {
            UUID id = r.content().resourceId();
            // A retired revision maps to a null head, the same signal retired() sends.
            Head head = r.retired() ? null
                    : new Head(r.revision(), r.content().bodyJson());
            // The id and head are final locals, so the queued task does not depend on the revision
            // object later.
            submit(() -> applied.apply(id, head));
        }

        /**
         * Retirement by id only. It reaches the same handler with a null head.
         */
        @Override
        public void retired(UUID resourceId) {
            // Goes through submit, so a retirement that arrives after stop is dropped.
            submit(() -> applied.apply(resourceId, null));
        }
    }

    /**
     * Queues a task on the control thread. It does nothing once stopped, or before start has
     * created the executor.
     */
    private void submit(Runnable task) {
        // Watch events that arrive after stop are discarded, so shutdown only competes with tasks
        // already queued.
        if (stopped || control == null) {
            return;
        }
        try {
            // Each task is wrapped so a runtime exception is logged and the next queued task still
            // runs.
            control.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    // Logs the failure only. Any map changes the task made before it threw stay in
                    // place.
                    LOG.log(System.Logger.Level.ERROR, "MQTT reconciliation failed", e);
                }
            });
        } catch (RejectedExecutionException e) {
            // Stopping
        }
    }

    // --- providers ---

    private void providerHeads(Map<UUID, Head> heads) {
        // A snapshot replaces all provider descriptors: clear, then re-add each live head.
        providers.clear();
        // Reuses the single-change handler, so snapshots and changes build descriptors the same
        // way.
        heads.forEach(this::providerApplied);
    }

    /**
     * Keeps the provider descriptor map current. Publishers resolve their source provider from it
     * on each lookup.
     */
    private void providerApplied(UUID id, Head head) {
        // A null head is a retirement, so the descriptor is removed.
        if (head == null) {
            providers.remove(id);
        } else {
            // The descriptor holds the id, revision and raw body. Replacing it is enough for the
            // next lookup to see the change.
            providers.put(id, new SignalProvider.Provider(id, head.revision(), head.body()));
        }
    }

    // --- connections ---

    private void connectionHeads(Map<UUID, Head> heads) {
        // A fresh snapshot replaces the lot: heads missing from it are retired
        for (UUID id : List.copyOf(connectionHeads.keySet())) {
            // Retires only ids the snapshot no longer contains. The copy lets connectionApplied
            // remove entries while this loop iterates.
            if (!heads.containsKey(id)) {
                // Goes through the full retirement path, so bound publishers stop and the runtime
                // closes.
                connectionApplied(id, null);
            }
        }
        // Ids whose revision is unchanged return early in connectionApplied, so their runtimes
        // survive the snapshot.
        heads.forEach(this::connectionApplied);
    }

    /**
     * Applies one connection change: retire it, ignore an unchanged revision, or build and swap a
     * new runtime. The old runtime always closes last, after the publishers have let go of it.
     */
    private void connectionApplied(UUID id, Head head) {
        // Retirement: drop the head and runtime, detach the connector and messaging, stop bound
        // publishers, then close the runtime.
        if (head == null) {
            connectionHeads.remove(id);
            // Removed before reconciling, so publishers compare their stored runtime against null,
            // see a mismatch and stop.
            ConnectionRuntime old = connections.remove(id);
            // The connector and messaging forget the id before the runtime closes, so neither
            // hands it out again.
            connector.retire(id);
            messaging.retire(id);
            // Publishers bound to it stop; they rebind to a recreated one
            reconcilePublishers();
            // Closing comes after reconcilePublishers, so no running publisher still holds this
            // runtime when it closes.
            if (old != null) {
                closeQuietly(old);
            }
            return;
        }
        // The head is recorded even when the body fails to parse below, so a later snapshot will
        // not retire this id.
        connectionHeads.put(id, head);
        // A lazily opened runtime from runtimeFor counts as current when its revision matches.
        ConnectionRuntime old = connections.get(id);
        // Same revision digest means same body, so the running runtime stays and publishers are
        // not disturbed.
        if (old != null && old.revision().equals(head.revision())) {
            return;
        }
        // An unparseable body is only logged, and any previous runtime keeps running on its old
        // settings.
        ConnectionSettings settings;
        try {
            // Parsed again here even though validation already passed, so a body from the watch is
            // never trusted unchecked.
            settings = ConnectionSettings.parse(head.body());
        } catch (IllegalArgumentException e) {
            LOG.log(System.Logger.Level.WARNING,
                    "MQTT connection " + id + " ignored: " + e.getMessage());
            return;
        }
        // Built and started before anything is swapped, so messaging and the connector never see a
        // runtime that has not been started.
        ConnectionRuntime runtime = newRuntime(id, head.revision(), settings);
        // Replaces the old runtime in the shared map. messaging's connections::get sees the new
        // one at once.
        synchronized (connections) {
            old = connections.put(id, runtime);
        }
        // Started before rebinding, so the connector and messaging are handed a live runtime.
        runtime.start();
        // The connector switches to the new instance by id.
        connector.rebind(runtime);
        // Messaging is rebound with the same instance.
        messaging.rebind(id, runtime);
        // Publishers key their binding on the connection instance, so a
        // recreated connection respawns its publishers too
        reconcilePublishers();
        // Only closed once publishers have moved to the new runtime, so nothing is still
        // publishing through it.
        if (old != null) {
            closeQuietly(old);
        }
    }

    /**
     * Creates a runtime with the environment's transports and clock. Secrets are read through the
     * context on demand.
     */
    private ConnectionRuntime newRuntime(UUID id, Digest revision, ConnectionSettings settings) {
        // Each secret read gets its own 30-second invocation from invocation(), so it has a
        // deadline and stops with the module.
        return new ConnectionRuntime(id, revision, settings, env.transports(),
                secretId -> context.secrets().read(invocation(Duration.ofSeconds(30)), secretId),
                env.clock());
    }

    /**
     * Called by the connector for a connection it needs. It returns the watched runtime if
     * present, otherwise opens one from the connection body.
     */
    private ConnectionRuntime runtimeFor(ConnectorProvider.Connection connection) {
        // A runtime from the live watch if there is one, otherwise one opened
        // on first use from the connection's own body
        ConnectionRuntime runtime = connections.get(connection.resourceId());
        // Fast path without locking, since the map is concurrent.
        if (runtime != null) {
            return runtime;
        }
        // Locks the map so two callers that miss at the same time create only one runtime for the
        // id.
        synchronized (connections) {
            // Checked again under the lock. Another caller may have created the runtime while this
            // one waited.
            runtime = connections.get(connection.resourceId());
            if (runtime != null) {
                return runtime;
            }
            if (stopped) {
                throw new Failure(Failure.Code.UNAVAILABLE, "The MQTT module is stopping");
            }
            // An invalid body fails the caller with INVALID_CONFIGURATION instead of being ignored
            // as on the watch path.
            ConnectionSettings settings;
            try {
                settings = ConnectionSettings.parse(connection.bodyJson());
            } catch (IllegalArgumentException e) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
            }
            // Uses the revision the connector holds. A later watch change with a different
            // revision replaces this runtime in connectionApplied.
            runtime = newRuntime(connection.resourceId(), connection.revision(), settings);
            // Stored before start, so later lookups return this instance.
            connections.put(connection.resourceId(), runtime);
            // Started under the lock, so a second caller never gets an unstarted runtime.
            runtime.start();
            return runtime;
        }
    }

    // --- publishers ---

    private void publisherHeads(Map<UUID, Head> heads) {
        // A snapshot replaces every publisher head. reconcilePublishers then stops the ones that
        // vanished and starts the new ones.
        publisherHeads.clear();
        // Copied in after the clear, so status readers on other threads briefly see an empty map.
        publisherHeads.putAll(heads);
        // One reconcile for the whole snapshot, not one per head.
        reconcilePublishers();
    }

    /**
     * Applies one publisher change: a null head removes the configuration, any other head replaces
     * it.
     */
    private void publisherApplied(UUID id, Head head) {
        if (head == null) {
            publisherHeads.remove(id);
        } else {
            publisherHeads.put(id, head);
        }
        // Reconciles everything, not just this id, which also picks up publishers that earlier
        // failed to start.
        reconcilePublishers();
    }

    /**
     * Brings the running publishers in line with the known heads: stop
     * what changed, retired or hangs off a recreated connection, start what is
     * enabled. Runs on the single control thread.
     */
    private void reconcilePublishers() {
        // Phase one: close every running publisher that is no longer wanted. The copy allows
        // removal while iterating.
        for (UUID id : List.copyOf(publishers.keySet())) {
            // A missing head means the publisher was retired.
            Head head = publisherHeads.get(id);
            // parseQuietly also records or clears the publisher's problem entry as a side effect.
            PublisherSettings s = head == null ? null : parseQuietly(id, head);
            // Keep only if the head is still there, parses, is enabled, equals the head the worker
            // was built from, and the current connection is the same object.
            boolean keep = head != null && s != null && s.enabled()
                    && head.equals(runningPublisherHeads.get(id))
                    && publisherConnections.get(id) == connections.get(s.connectionId());
            // Example: connection C is replaced, so connections holds the new instance. The stored
            // old instance is a different object, keep is false, and the publisher closes here and
            // respawns in phase two.
            if (!keep) {
                // closeQuietly accepts null, so this is safe even if the entry is already gone.
                closeQuietly(publishers.remove(id));
                runningPublisherHeads.remove(id);
                publisherConnections.remove(id);
            }
        }
        // Phase two: start every enabled head that has no worker, including ones just closed in
        // phase one.
        for (Map.Entry<UUID, Head> e : publisherHeads.entrySet()) {
            UUID id = e.getKey();
            // Survivors of phase one are already running.
            if (publishers.containsKey(id)) {
                continue;
            }
            // Invalid bodies are skipped with their problem recorded. Disabled ones are skipped
            // without one, and status shows them as DISABLED.
            PublisherSettings s = parseQuietly(id, e.getValue());
            if (s == null || !s.enabled()) {
                continue;
            }
            // The connection may be null when none is known yet. The publisher is still built with
            // it, and once a runtime appears the identity check in phase one respawns it.
            ConnectionRuntime connection = connections.get(s.connectionId());
            // Only queue storage failures are caught here. Any other runtime exception leaves
            // reconcile and submit logs it.
            try {
                // create opens the queue and loop thread, but the worker is not started yet.
                PublisherBase p = create(id, s, connection);
                // Refusal is armed before the publisher starts
                p.outbox.runtimeRefusal(this::runtimeRefusal);
                // Registered before start, so status can see the worker as soon as it runs.
                publishers.put(id, p);
                // Records the exact head and connection instance that phase one compares against
                // next time.
                runningPublisherHeads.put(id, e.getValue());
                publisherConnections.put(id, connection);
                // A successful start clears any earlier problem.
                publisherProblems.remove(id);
                // Started last, after the refusal check is armed and the bookkeeping is complete.
                p.start();
            } catch (MessageQueue.StorageException ex) {
                // Recorded so status reports FAILED and health lists it. The next reconcile tries
                // again.
                publisherProblems.put(id, "queue storage unavailable");
                LOG.log(System.Logger.Level.ERROR,
                        "MQTT publisher " + id + " cannot open its queue", ex);
            }
        }
    }

    /**
     * Why the runtime entitlement refuses publishing, or null when it is
     * allowed or no entitlement service is available.
     */
    private String runtimeRefusal() {
        // Asks the entitlement service about the runtime feature each time the outbox calls.
        // Nothing is cached.
        try {
            EvaluationStatus status =
                    context.entitlements().evaluate("scadaops:runtime");
            // null means allowed. Otherwise the service's reason becomes the refusal text.
            return status.effective() ? null : status.reason();
        } catch (Failure failure) {
            // UNSUPPORTED means there is no entitlement service, so publishing is allowed.
            if (failure.code() == Failure.Code.UNSUPPORTED) {
                // No entitlement service: fail open
                return null;
            }
            // Other failures go back to the outbox caller.
            throw failure;
        }
    }

    /**
     * Parses without throwing. Success clears the recorded problem, failure records it, so status
     * and health follow the latest body.
     */
    private PublisherSettings parseQuietly(UUID id, Head head) {
        try {
            PublisherSettings s = PublisherSettings.parse(head.body());
            // Clears any problem, including a queue-storage one, so a retry starts clean. A failed
            // create records it again.
            publisherProblems.remove(id);
            return s;
        } catch (IllegalArgumentException e) {
            // The parser's message is prefixed so health and status show why the publisher is not
            // running.
            publisherProblems.put(id, "Invalid configuration: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds a publisher's queue, worker thread and signal source, then picks the UNS or Sparkplug
     * implementation by mode.
     */
    private PublisherBase create(UUID id, PublisherSettings s, ConnectionRuntime connection) {
        // Store-and-forward settings size either queue kind.
        PublisherSettings.StoreAndForward f = s.storeAndForward();
        // The configured limits apply unchanged to the file-backed queue.
        MessageQueue.Limits limits = new MessageQueue.Limits(
                f.maxRecords(), f.maxBytes(), f.overflow(), f.mode());
        // With store-and-forward enabled, messages go to a SQLite file named after the publisher
        // id in the data directory. This is where StorageException can come from.
        MessageQueue queue = f.enabled()
                ? SqliteQueue.open(env.dataDirectory().resolve(id + ".db"), limits)
                : new MemoryQueue(new MessageQueue.Limits(
                        Math.min(10_000L, f.maxRecords()), f.maxBytes(), f.overflow(), f.mode()));
        // Thread name takes the first eight characters of the id, the group before its first
        // hyphen.
        Loop loop = Loop.thread("scadaops-mqtt-" + id.toString().substring(0, 8), env.clock());
        // The source reaches catalog and signal services through services(), on this publisher's
        // loop.
        SignalSource source = new CatalogSource(services(), loop, s.source());
        // SPARKPLUG_B also gets the transport factory. Any other mode falls through to the UNS
        // publisher.
        return s.mode() == PublisherSettings.Mode.SPARKPLUG_B
                ? new SparkplugPublisher(id, s, connection, env.transports(), source, queue, loop)
                : new UnsPublisher(id, s, connection, source, queue, loop);
    }

    private CatalogSource.Services services() {
        // Adapter that resolves platform services for a CatalogSource on each call, so providers
        // that appear or go away later are picked up.
        return new CatalogSource.Services() {
            // The lookup is repeated on every call, and calls made through the returned proxy each
            // get a fresh 30-second invocation.
            @Override
            public Optional<ModelCatalog> catalog() {
                // Looked up on every call, never cached
                return context.find(ModelCatalog.FAMILY, TAG_PROVIDER_TYPE, ModelCatalog.class)
                        .map(h -> ServiceCalls.through(h, ModelCatalog.class,
                                () -> invocation(Duration.ofSeconds(30))));
            }

            @Override
            public Optional<SignalProvider> signals() {
                // Same per-call lookup for the signals family, keyed by tag provider type.
                return context.find(SIGNALS_FAMILY, TAG_PROVIDER_TYPE, SignalProvider.class)
                        .map(h -> ServiceCalls.through(h, SignalProvider.class,
                                () -> invocation(Duration.ofSeconds(30))));
            }

            // Reads the descriptor the provider watcher maintains. Empty while the provider is
            // unknown or retired.
            @Override
            public Optional<SignalProvider.Provider> provider(UUID providerId) {
                // ofNullable turns a missing map entry into an empty Optional.
                return Optional.ofNullable(providers.get(providerId));
            }

            @Override
            public Invocation invocation(Duration timeout) {
                // Delegates to the module's invocation, which falls back to a module-owned one
                // when propagation is unsupported.
                return MqttModule.this.invocation(timeout);
            }
        };
    }

    // --- status ---

    private List<ResourceStatus> status(Invocation invocation, List<UUID> ids) {
        // The caller's invocation is checked against the clock before any work is done.
        invocation.check(env.clock());
        // At most 1024 ids per call. Example: a list of 1025 fails before any lookup.
        if (ids.size() > 1024) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Too many ids");
        }
        // Ids that match nothing produce no row, so the result can be shorter than the request.
        List<ResourceStatus> out = new ArrayList<>();
        // One timestamp for all synthesized rows in this call.
        Instant now = env.clock().instant();
        // Precedence per id: connection runtime, running publisher, recorded problem, then a
        // configured but idle head.
        for (UUID id : ids) {
            // Connection ids are answered only from live runtimes, lazily opened ones included.
            ConnectionRuntime c = connections.get(id);
            if (c != null) {
                out.add(c.status());
                continue;
            }
            PublisherBase p = publishers.get(id);
            if (p != null) {
                out.add(p.status());
                continue;
            }
            // A problem only shows when no worker is running for the id.
            String problem = publisherProblems.get(id);
            if (problem != null) {
                out.add(new ResourceStatus(id, ResourceStatus.State.FAILED,
                        problem, now, Map.of()));
                continue;
            }
            // A head with no worker and no problem is either disabled or waiting for its
            // connection or reconcile.
            Head head = publisherHeads.get(id);
            if (head != null) {
                // Configured but not running: starting if enabled, else disabled
                boolean enabled;
                try {
                    // Parsed directly so the problem map is not touched. A bad body counts as
                    // disabled.
                    enabled = PublisherSettings.parse(head.body()).enabled();
                } catch (IllegalArgumentException e) {
                    enabled = false;
                }
                // Enabled becomes STARTING, otherwise DISABLED. Both are stamped with the call's
                // timestamp and carry no details.
                out.add(enabled
                        ? new ResourceStatus(id, ResourceStatus.State.STARTING,
                                "Starting", now, Map.of())
                        : new ResourceStatus(id, ResourceStatus.State.DISABLED,
                                "Disabled", now, Map.of()));
            }
        }
        // Rows come in the order of the request ids, minus those that matched nothing.
        return out;
    }

    /** One row per running publisher and per publisher with a problem. */
    List<ContributedService> health(Invocation invocation) {
        // Checked first, like status.
        invocation.check(env.clock());
        // TreeMap sorts rows by UUID order, so repeated calls list publishers in the same order.
        Map<UUID, ContributedService> out = new TreeMap<>();
        // Rows for running publishers are built from each worker's settings and current status.
        for (PublisherBase p : publishers.values()) {
            out.put(p.id(), PublisherHealth.of(p.id(), p.settings, p.status()));
        }
        // putIfAbsent keeps the running publisher's row when the same id also has a problem entry.
        for (Map.Entry<UUID, String> problem : publisherProblems.entrySet()) {
            // The name comes from the latest head, falling back to the id text.
            out.putIfAbsent(problem.getKey(), PublisherHealth.failed(
                    problem.getKey(), publisherName(problem.getKey()), problem.getValue()));
        }
        // Returns an unmodifiable copy in sorted order.
        return List.copyOf(out.values());
    }

    private String publisherName(UUID id) {
        // A missing head means the problem outlived its configuration, so the id is used as the
        // name.
        Head head = publisherHeads.get(id);
        if (head == null) {
            return id.toString();
        }
        // Parsed directly so the problem map is not touched.
        try {
            return PublisherSettings.parse(head.body()).name();
        } catch (IllegalArgumentException e) {
            // An unparseable body also falls back to the id.
            return id.toString();
        }
    }

    // --- helpers ---

    Invocation invocation(Duration timeout) {
        // Without invocation propagation, a module-owned invocation that is
        // cancelled once the module stops
        try {
            // Prefers the platform's invocation with the given timeout. It falls back only when
            // the context reports UNSUPPORTED.
            return context.invocation(timeout);
        } catch (Failure e) {
            // Any other failure reaches the caller.
            if (e.code() != Failure.Code.UNSUPPORTED) {
                throw e;
            }
            // Fallback: actor MODULE_ACTOR, a random id, a deadline of now plus timeout (for
            // example T plus 30 seconds), and cancellation once stopped turns true.
            return new Invocation(MODULE_ACTOR, UUID.randomUUID(),
                    env.clock().instant().plus(timeout), () -> stopped);
        }
    }

    /**
     * Closes anything AutoCloseable. null is ignored and exceptions are only logged, so teardown
     * loops keep going.
     */
    private static void closeQuietly(AutoCloseable c) {
        // Callers pass map.remove results, which are null when the entry is already gone.
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            LOG.log(System.Logger.Level.WARNING, "MQTT close failed", e);
        }
    }

    /**
     * Lowercase hex SHA-256 of the text's UTF-8 bytes, 64 characters. Both schema digests and
     * extension descriptors go through here.
     */
    static Digest digest(String text) {
        try {
            // Fixed UTF-8 encoding, so the digest does not depend on the platform charset.
            return new Digest(HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256")
                            .digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            // Any exception, such as a missing SHA-256 algorithm, is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
