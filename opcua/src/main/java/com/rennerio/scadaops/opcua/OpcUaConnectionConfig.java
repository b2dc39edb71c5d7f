/*
 * Turns an OPC UA connection definition, given as JSON or as record components, into a validated
 * immutable value. parse checks the JSON for unknown keys, pulls each property through small typed
 * readers that fill in defaults, and builds the identity variant. Every path ends in the canonical
 * constructor, which enforces the cross-field rules. All rejections surface as a Failure with code
 * INVALID_CONFIGURATION, built by invalid, so callers see one error type for bad input.
 */
package com.rennerio.scadaops.opcua;

import com.rennerio.scadaops.sdk.Failure;

import java.math.BigDecimal;
import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Typed OPC UA endpoint and policy settings. */
public record OpcUaConnectionConfig(
    String name,
    String endpointUrl,
    Policy securityPolicy,
    Mode securityMode,
    Identity identity,
    UUID applicationCertificateSecretId,
    UUID applicationKeySecretId,
    int requestTimeoutMs,
    int connectTimeoutMs,
    int sessionTimeoutMs,
    int keepAliveIntervalMs,
    boolean allowDeprecatedPolicies,
    boolean enabled) {

  /**
   * Fallbacks used by parse when a timeout property is absent; each lies inside the range the
   * constructor enforces and matches the default declared in SCHEMA.
   */
  public static final int DEFAULT_REQUEST_TIMEOUT_MS = 5_000;
  public static final int DEFAULT_CONNECT_TIMEOUT_MS = 5_000;
  public static final int DEFAULT_SESSION_TIMEOUT_MS = 120_000;
  public static final int DEFAULT_KEEP_ALIVE_INTERVAL_MS = 5_000;

  /**
   * The flag set here drives the constructor check: a deprecated policy is accepted only when
   * allowDeprecatedPolicies is true, so Basic128Rsa15 or Basic256 with the flag false is rejected.
   */
  public enum Policy {
    None(false),
    Basic128Rsa15(true),
    Basic256(true),
    Basic256Sha256(false),
    Aes128_Sha256_RsaOaep(false),
    Aes256_Sha256_RsaPss(false);

    private final boolean deprecated;

    Policy(boolean deprecated) {
      this.deprecated = deprecated;
    }

    public boolean deprecated() {
      return deprecated;
    }
  }

  public enum Mode {
    None,
    Sign,
    SignAndEncrypt
  }

  /** Closed set of supported authentication identities. */
  public sealed interface Identity permits Anonymous, Username, Certificate {}

  public record Anonymous() implements Identity {}

  /**
   * Both parts are mandatory; parse applies the 1..256 length rule before construction.
   */
  public record Username(String username, UUID passwordSecretId) implements Identity {
    public Username {
      Objects.requireNonNull(username);
      Objects.requireNonNull(passwordSecretId);
    }

    /**
     * Only the username is printed, so logging an identity does not show the password secret id.
     */
    @Override
    public String toString() {
      return "Username[" + username + "]";
    }
  }

  /**
   * Only the certificate id is required; privateKeySecretId may stay null.
   */
  public record Certificate(UUID certificateSecretId, UUID privateKeySecretId)
      implements Identity {
    public Certificate {
      Objects.requireNonNull(certificateSecretId);
    }
  }

  /**
   * Whitelist of top-level JSON properties, kept equal to the record components; a new component
   * needs an entry here, in SCHEMA and in parse, or parse rejects it as unknown or ignores it.
   */
  private static final Set<String> KEYS =
      Set.of(
          "name",
          "endpointUrl",
          "securityPolicy",
          "securityMode",
          "identity",
          "applicationCertificateSecretId",
          "applicationKeySecretId",
          "requestTimeoutMs",
          "connectTimeoutMs",
          "sessionTimeoutMs",
          "keepAliveIntervalMs",
          "allowDeprecatedPolicies",
          "enabled");

  /** JSON schema describing the connection configuration. */
  public static final String SCHEMA =
      """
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
      """;

  /**
   * Checks run in a fixed order, so the first violated rule decides the message: name, nulls,
   * endpoint form, policy/mode pairing, deprecation, application key pairing, then the four
   * timeout ranges.
   */
  public OpcUaConnectionConfig {
    Objects.requireNonNull(name);
    if (name.isBlank() || name.length() > 256) {
      throw invalid("name length 1..256");
    }
    Objects.requireNonNull(endpointUrl);
    Objects.requireNonNull(securityPolicy);
    Objects.requireNonNull(securityMode);
    Objects.requireNonNull(identity);
    endpoint(endpointUrl);
    // Because == binds tighter than ^, this is true exactly when one side is None and the other is
    // not; Policy.None with Mode.Sign gives true ^ false and is rejected.
    if (securityPolicy == Policy.None ^ securityMode == Mode.None) {
      throw invalid("securityPolicy None requires securityMode None and vice versa");
    }
    if (securityPolicy.deprecated() && !allowDeprecatedPolicies) {
      throw invalid(
          "Security policy " + securityPolicy + " is deprecated; set allowDeprecatedPolicies");
    }
    // An application key without its certificate is refused, but a certificate alone is allowed.
    if (applicationKeySecretId != null && applicationCertificateSecretId == null) {
      throw invalid("applicationKeySecretId requires applicationCertificateSecretId");
    }
    range("requestTimeoutMs", requestTimeoutMs, 100, 120_000);
    range("connectTimeoutMs", connectTimeoutMs, 100, 120_000);
    range("sessionTimeoutMs", sessionTimeoutMs, 10_000, 3_600_000);
    range("keepAliveIntervalMs", keepAliveIntervalMs, 500, 60_000);
  }

  /** Strictly parses a JSON object into typed configuration. */
  public static OpcUaConnectionConfig parse(String bodyJson) {
    final Map<String, Object> body;
    try {
      // Syntax errors from the JSON reader are rethrown as configuration failures carrying the
      // reader's message.
      body = Json.object(bodyJson);
    } catch (IllegalArgumentException e) {
      throw invalid(e.getMessage());
    }
    // Unknown keys are rejected before any value is read, so a typo fails fast instead of being
    // silently defaulted.
    for (String key : body.keySet()) {
      if (!KEYS.contains(key)) {
        throw invalid("Unknown connection property " + key);
      }
    }
    try {
      return new OpcUaConnectionConfig(
          text(body, "name", null),
          text(body, "endpointUrl", null),
          enumValue(Policy.class, text(body, "securityPolicy", "Basic256Sha256")),
          enumValue(Mode.class, text(body, "securityMode", "SignAndEncrypt")),
          identity(body.get("identity")),
          uuid(body, "applicationCertificateSecretId"),
          uuid(body, "applicationKeySecretId"),
          integer(body, "requestTimeoutMs", DEFAULT_REQUEST_TIMEOUT_MS),
          integer(body, "connectTimeoutMs", DEFAULT_CONNECT_TIMEOUT_MS),
          integer(body, "sessionTimeoutMs", DEFAULT_SESSION_TIMEOUT_MS),
          integer(body, "keepAliveIntervalMs", DEFAULT_KEEP_ALIVE_INTERVAL_MS),
          bool(body, "allowDeprecatedPolicies", false),
          bool(body, "enabled", true));
    } catch (Failure f) {
      // Failure is itself a RuntimeException, so it is rethrown first to keep the specific message
      // rather than being wrapped again by the broader catch below.
      throw f;
    } catch (RuntimeException e) {
      throw invalid(e.getMessage());
    }
  }

  /** Any configuration change requires reopening the connection. */
  boolean requiresReopen(OpcUaConnectionConfig next) {
    // Record equality compares every component, including enabled and the identity records by
    // value, so even toggling enabled reports that a reopen is needed.
    return !this.equals(next);
  }

  URI uri() {
    // Cannot throw for a constructed instance, because the constructor already parsed endpointUrl
    // with the same URI syntax rules.
    return URI.create(endpointUrl);
  }

  @SuppressWarnings("unchecked")
  private static Identity identity(Object value) {
    // A missing identity object means anonymous access, matching a missing kind inside the object.
    if (value == null) return new Anonymous();
    if (!(value instanceof Map<?, ?> raw)) throw invalid("identity must be an object");
    Map<String, Object> map = (Map<String, Object>) raw;
    String kind = text(map, "kind", "ANONYMOUS");
    // The first switch fixes which keys each kind may carry, so for example a USERNAME identity
    // holding certificateSecretId is rejected instead of ignored.
    Set<String> allowed =
        switch (kind) {
          case "ANONYMOUS" -> Set.of("kind");
          case "USERNAME" -> Set.of("kind", "username", "passwordSecretId");
          case "CERTIFICATE" -> Set.of("kind", "certificateSecretId", "privateKeySecretId");
          default -> throw invalid("identity.kind must be ANONYMOUS, USERNAME or CERTIFICATE");
        };
    for (String key : map.keySet()) {
      if (!allowed.contains(key)) {
        throw invalid("Unknown identity property " + key);
      }
    }
    return switch (kind) {
      case "ANONYMOUS" -> new Anonymous();
      case "USERNAME" -> {
        String user = text(map, "username", null);
        if (user.isEmpty() || user.length() > 256) throw invalid("username length 1..256");
        UUID secret = uuid(map, "passwordSecretId");
        if (secret == null) throw invalid("passwordSecretId required");
        yield new Username(user, secret);
      }
      case "CERTIFICATE" -> {
        UUID certificate = uuid(map, "certificateSecretId");
        if (certificate == null) throw invalid("certificateSecretId required");
        yield new Certificate(certificate, uuid(map, "privateKeySecretId"));
      }
      // A String switch expression needs a default to compile; other kinds were already rejected
      // by the first switch.
      default -> new Anonymous();
    };
  }

  static void endpoint(String url) {
    final URI uri;
    try {
      uri = new URI(url);
    } catch (Exception e) {
      throw invalid("endpointUrl is not a valid URI");
    }
    if (url.length() > 1024
        || !"opc.tcp".equalsIgnoreCase(uri.getScheme())
        || uri.getHost() == null
        || uri.getRawUserInfo() != null
        || uri.getRawQuery() != null
        || uri.getRawFragment() != null) {
      throw invalid("endpointUrl must be opc.tcp://host[:port][/path] without credentials");
    }
  }

  private static String text(Map<String, Object> map, String key, String fallback) {
    Object value = map.get(key);
    if (value == null) {
      // A null fallback marks the key as required, so an absent name or endpointUrl fails here
      // rather than in the constructor.
      if (fallback == null) throw invalid(key + " required");
      return fallback;
    }
    if (value instanceof String s) return s;
    throw invalid(key + " must be a string");
  }

  private static UUID uuid(Map<String, Object> map, String key) {
    Object value = map.get(key);
    if (value == null) return null;
    if (value instanceof String s) {
      try {
        UUID id = UUID.fromString(s);
        // UUID.fromString accepts short forms such as "1-2-3-4-5", whose canonical string
        // "00000001-0002-0003-0004-000000000005" differs, so only full canonical text is accepted;
        // comparing against the lowercased input still admits uppercase hex.
        if (!id.toString().equals(s.toLowerCase(Locale.ROOT))) {
          throw new IllegalArgumentException();
        }
        return id;
      } catch (IllegalArgumentException e) {
        throw invalid(key + " must be a UUID string");
      }
    }
    throw invalid(key + " must be a UUID string");
  }

  private static int integer(Map<String, Object> map, String key, int fallback) {
    Object value = map.get(key);
    if (value == null) return fallback;
    // Numbers are expected as BigDecimal; intValueExact accepts 5000.0 but rejects 5000.5 and
    // 3000000000, which does not fit in an int.
    if (value instanceof BigDecimal number) {
      try {
        return number.intValueExact();
      } catch (ArithmeticException e) {
        throw invalid(key + " must be an integer");
      }
    }
    throw invalid(key + " must be an integer");
  }

  private static boolean bool(Map<String, Object> map, String key, boolean fallback) {
    Object value = map.get(key);
    if (value == null) return fallback;
    if (value instanceof Boolean b) return b;
    throw invalid(key + " must be a boolean");
  }

  /**
   * Matching is exact and case-sensitive on the constant name, so "basic256sha256" fails with
   * "Unsupported policy basic256sha256".
   */
  private static <E extends Enum<E>> E enumValue(Class<E> type, String name) {
    for (E value : type.getEnumConstants()) {
      if (value.name().equals(name)) return value;
    }
    throw invalid("Unsupported " + type.getSimpleName().toLowerCase(Locale.ROOT) + " " + name);
  }

  private static void range(String key, int value, int min, int max) {
    // Both bounds are inclusive: 100 and 120000 pass for requestTimeoutMs, while 99 fails.
    if (value < min || value > max) {
      throw invalid(key + " must be between " + min + " and " + max);
    }
  }

  static Failure invalid(String message) {
    return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
  }
}
