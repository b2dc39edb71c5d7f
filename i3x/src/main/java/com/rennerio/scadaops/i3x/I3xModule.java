/*
 * Plugs an I3X connector into the gateway host. prepare stores the host context, builds one
 * I3xConnector that reads secrets back through this module, then registers the connection resource
 * type, two extension descriptors sharing one schema digest, and two services. start runs after
 * prepare and asks the host to feed connection resource changes into the connector's watcher,
 * tolerating hosts that cannot watch. The status hook and the secret reader both go through the
 * stored context and clock, so prepare must have run before either is used.
 */
package com.rennerio.scadaops.i3x;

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

import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Module component. Registers the I3X connection resource type, the connector provider and the
 * connection status hook, and watches connection resources when the host supports it.
 */
public final class I3xModule implements GatewayModule {

  private static final System.Logger LOG = System.getLogger(I3xModule.class.getName());

  public static final String MODULE_ID = "com.rennerio.scadaops.i3x";

  public static final NamespacedId CONNECTION_TYPE =
      new NamespacedId(MODULE_ID + "/connection");

  /**
   * Publishes the connector under the connection type id with READ access; HOOK_KEY differs only
   * in its own id and its interface.
   */
  static final ServiceKey<ConnectorProvider> SERVICE_KEY =
      new ServiceKey<>(CONNECTION_TYPE, ConnectorProvider.class, ConnectorProvider.READ);

  static final ServiceKey<ConnectionStatusAccess> HOOK_KEY =
      new ServiceKey<>(
          new NamespacedId(MODULE_ID + "/connection-status"),
          ConnectionStatusAccess.class,
          ConnectorProvider.READ);

  /**
   * Time budget given to the invocation that each secret read runs under.
   */
  private static final Duration SECRET_TIMEOUT = Duration.ofSeconds(30);

  private final HttpClient http;
  private final Clock clock;
  /**
   * Set only by prepare and null before it, so calling start, readSecret or connectionStatus first
   * fails with a NullPointerException.
   */
  private ModuleContext context;
  private I3xConnector connector;

  public I3xModule() {
    this(I3xConnector.defaultHttpClient(), Clock.systemUTC());
  }

  /**
   * Package-private constructor that lets callers supply their own HTTP client and clock; the
   * clock is also used for the invocation checks in connectionStatus.
   */
  I3xModule(HttpClient http, Clock clock) {
    this.http = http;
    this.clock = clock;
  }

  @Override
  public void prepare(ModuleContext context) {
    this.context = context;
    // The connector gets readSecret as a callback rather than secret values, so each secret is
    // fetched through the context at the moment the connector asks for it.
    connector = context.own(new I3xConnector(http, clock, this::readSecret));
    context.register(new ConnectionType());
    // Hashes the same schema text that ConnectionType returns. The text here, in schemaDigest and
    // in schemaJson must stay identical character for character, newlines included, or the
    // registered descriptors and the resource type report different digests.
    Digest digest = I3xModule.digest("{\"$schema\":\"https://json-schema.org/draft/2020-12/schema\",\n \"$id\":\"https://vendor.example/schemas/i3x/connection-1.json\",\n \"title\":\"I3X connection\",\"type\":\"object\",\"additionalProperties\":false,\n \"required\":[\"name\",\"endpoint\"],\n \"properties\":{\n  \"name\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":128},\n  \"endpoint\":{\"type\":\"string\",\"pattern\":\"^https?://\",\"maxLength\":2048,\n    \"description\":\"The server's versioned base URL, for example https://host/i3x/v1\"},\n  \"auth\":{\"enum\":[\"NONE\",\"BEARER\",\"BASIC\"],\"default\":\"NONE\"},\n  \"tokenSecretId\":{\"type\":[\"string\",\"null\"],\"format\":\"secret-id\",\n    \"description\":\"The bearer token (auth BEARER)\"},\n  \"username\":{\"type\":[\"string\",\"null\"],\"maxLength\":256,\n    \"description\":\"The user name (auth BASIC)\"},\n  \"passwordSecretId\":{\"type\":[\"string\",\"null\"],\"format\":\"secret-id\",\n    \"description\":\"The password (auth BASIC)\"},\n  \"timeoutMs\":{\"type\":\"integer\",\"minimum\":1000,\"maximum\":300000,\"default\":10000},\n  \"pollIntervalMs\":{\"type\":\"integer\",\"minimum\":100,\"maximum\":3600000,\"default\":1000,\n    \"description\":\"Sync polling interval when the server offers no streaming or useStreaming is false\"},\n  \"useStreaming\":{\"type\":\"boolean\",\"default\":true,\n    \"description\":\"Use SSE streaming when the server declares capabilities.subscribe.stream\"},\n  \"enabled\":{\"type\":\"boolean\",\"default\":true}}}\n");
    // Both descriptors carry the same version string and digest, and declare an empty set.
    context.register(
        new ExtensionDescriptor(CONNECTION_TYPE, ConnectorProvider.FAMILY, "0.2", digest, Set.of()));
    context.register(
        new ExtensionDescriptor(
            CONNECTION_TYPE, ConnectionStatusAccess.FAMILY, "0.2", digest, Set.of()));
    context.register(SERVICE_KEY, connector);
    // The cast turns the method reference into the hook interface, so hook callers reach
    // connectionStatus with an invocation of their own.
    context.register(HOOK_KEY, (ConnectionStatusAccess) this::connectionStatus);
  }

  @Override
  public void start() {
    try {
      context.watch(CONNECTION_TYPE, connector.watcher());
    } catch (Failure failure) {
      // Only UNSUPPORTED is absorbed and logged; any other failure code propagates and aborts
      // start.
      if (failure.code() != Failure.Code.UNSUPPORTED) {
        throw failure;
      }
      LOG.log(
          System.Logger.Level.INFO,
          "Live resource watch unsupported; I3X connections open on demand");
    }
  }

  public I3xConnector connector() {
    return connector;
  }

  private Map<String, String> connectionStatus(Invocation invocation, UUID connectionId) {
    // The invocation is checked against the module clock before the connector is asked. Whatever
    // the check throws reaches the caller, and in that case the connector is not queried.
    invocation.check(clock);
    return connector.connectionStatus(connectionId);
  }

  private String readSecret(UUID secretId) {
    // An absent secret becomes an INVALID_CONFIGURATION failure, because the connection settings
    // name a secret that the store does not return.
    byte[] bytes =
        context
            .secrets()
            .read(context.invocation(SECRET_TIMEOUT), secretId)
            .orElseThrow(
                () -> new Failure(Failure.Code.INVALID_CONFIGURATION, "a connection secret is missing"));
    // Strips surrounding whitespace, so stored bytes for "abc\n" yield "abc".
    String text = new String(bytes, StandardCharsets.UTF_8).strip();
    // Clear the raw secret bytes once decoded
    Arrays.fill(bytes, (byte) 0);
    return text;
  }

  /** Resource type of an I3X connection, with its JSON schema and validation. */
  static final class ConnectionType implements ResourceType {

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
      return I3xModule.digest("{\"$schema\":\"https://json-schema.org/draft/2020-12/schema\",\n \"$id\":\"https://vendor.example/schemas/i3x/connection-1.json\",\n \"title\":\"I3X connection\",\"type\":\"object\",\"additionalProperties\":false,\n \"required\":[\"name\",\"endpoint\"],\n \"properties\":{\n  \"name\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":128},\n  \"endpoint\":{\"type\":\"string\",\"pattern\":\"^https?://\",\"maxLength\":2048,\n    \"description\":\"The server's versioned base URL, for example https://host/i3x/v1\"},\n  \"auth\":{\"enum\":[\"NONE\",\"BEARER\",\"BASIC\"],\"default\":\"NONE\"},\n  \"tokenSecretId\":{\"type\":[\"string\",\"null\"],\"format\":\"secret-id\",\n    \"description\":\"The bearer token (auth BEARER)\"},\n  \"username\":{\"type\":[\"string\",\"null\"],\"maxLength\":256,\n    \"description\":\"The user name (auth BASIC)\"},\n  \"passwordSecretId\":{\"type\":[\"string\",\"null\"],\"format\":\"secret-id\",\n    \"description\":\"The password (auth BASIC)\"},\n  \"timeoutMs\":{\"type\":\"integer\",\"minimum\":1000,\"maximum\":300000,\"default\":10000},\n  \"pollIntervalMs\":{\"type\":\"integer\",\"minimum\":100,\"maximum\":3600000,\"default\":1000,\n    \"description\":\"Sync polling interval when the server offers no streaming or useStreaming is false\"},\n  \"useStreaming\":{\"type\":\"boolean\",\"default\":true,\n    \"description\":\"Use SSE streaming when the server declares capabilities.subscribe.stream\"},\n  \"enabled\":{\"type\":\"boolean\",\"default\":true}}}\n");
    }

    @Override
    public String schemaJson() {
      return "{\"$schema\":\"https://json-schema.org/draft/2020-12/schema\",\n \"$id\":\"https://vendor.example/schemas/i3x/connection-1.json\",\n \"title\":\"I3X connection\",\"type\":\"object\",\"additionalProperties\":false,\n \"required\":[\"name\",\"endpoint\"],\n \"properties\":{\n  \"name\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":128},\n  \"endpoint\":{\"type\":\"string\",\"pattern\":\"^https?://\",\"maxLength\":2048,\n    \"description\":\"The server's versioned base URL, for example https://host/i3x/v1\"},\n  \"auth\":{\"enum\":[\"NONE\",\"BEARER\",\"BASIC\"],\"default\":\"NONE\"},\n  \"tokenSecretId\":{\"type\":[\"string\",\"null\"],\"format\":\"secret-id\",\n    \"description\":\"The bearer token (auth BEARER)\"},\n  \"username\":{\"type\":[\"string\",\"null\"],\"maxLength\":256,\n    \"description\":\"The user name (auth BASIC)\"},\n  \"passwordSecretId\":{\"type\":[\"string\",\"null\"],\"format\":\"secret-id\",\n    \"description\":\"The password (auth BASIC)\"},\n  \"timeoutMs\":{\"type\":\"integer\",\"minimum\":1000,\"maximum\":300000,\"default\":10000},\n  \"pollIntervalMs\":{\"type\":\"integer\",\"minimum\":100,\"maximum\":3600000,\"default\":1000,\n    \"description\":\"Sync polling interval when the server offers no streaming or useStreaming is false\"},\n  \"useStreaming\":{\"type\":\"boolean\",\"default\":true,\n    \"description\":\"Use SSE streaming when the server declares capabilities.subscribe.stream\"},\n  \"enabled\":{\"type\":\"boolean\",\"default\":true}}}\n";
    }

    @Override
    public Set<UUID> validate(String canonicalBodyJson) {
      try {
        // Parsing is the whole validation. A body that parses without throwing is accepted, and
        // the parsed settings are discarded.
        I3xSettings.parse(canonicalBodyJson);
      } catch (IllegalArgumentException invalid) {
        // Rewraps the parser's message as a configuration failure, the same code used for a
        // missing secret.
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, invalid.getMessage());
      }
      // Always reports an empty UUID set, whatever the body contains.
      return Set.of();
    }

    @Override
    public ResourceType.Activation activation() {
      return ResourceType.Activation.LIVE;
    }
  }

  /**
   * Hashes the UTF-8 bytes with SHA-256 and renders the 32-byte result as 64 lowercase hex
   * characters. Any change to the input, even one whitespace character, gives a different digest.
   */
  static Digest digest(String json) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
      return new Digest(HexFormat.of().formatHex(hash));
    } catch (NoSuchAlgorithmException cannotHappen) {
      throw new IllegalStateException(cannotHappen);
    }
  }
}
