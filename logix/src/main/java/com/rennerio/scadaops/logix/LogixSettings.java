/*
 * Turns a connection's JSON body into an immutable record of controller connection settings,
 * checked in full, and derives transport values from it. parse checks that the body is a JSON
 * object and rejects unknown keys. It requires host, fills absent fields with defaults through the
 * string, integer and bool helpers and the two enum parsers, and then the compact constructor
 * enforces every range. The schema text advertises the same rules, and its SHA-256 is computed
 * once when the class loads. route and endpoint both derive the path from routePath or else from
 * slot, and sameTransport compares the fields that shape messaging.
 */
package com.rennerio.scadaops.logix;

import com.rennerio.scadaops.driver.Json;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The connection settings of one Allen-Bradley controller.
 *
 * <p>Immutable and fully validated. {@link #parse} reads them from the driver
 * {@code bodyJson}; {@link #SCHEMA_JSON} advertises the same shape.
 */
public record LogixSettings(
  String name,
  boolean enabled,
  String host,
  int port,
  int slot,
  String routePath,
  int maxRequestBytes,
  boolean programTags,
  Duration requestTimeout,
  Duration connectTimeout,
  Connected connected,
  int connectionSize,
  BitWrites bitWrites
) {

  /** How connected messaging is used. */
  public enum Connected {
    /** Large Forward Open, then Forward Open, then unconnected messaging. */
    AUTO,
    /** Fail the connection instead of using unconnected messaging. */
    ALWAYS,
    /** Unconnected messaging only. */
    NEVER;

    /**
     * The lower-cased constant name, so AUTO appears as "auto" in JSON; parse compares against
     * this form exactly, so "AUTO" in a body is rejected.
     */
    String json() {
      return name().toLowerCase(Locale.ROOT);
    }

    static Connected parse(String text) {
      for (var candidate : values()) {
        if (candidate.json().equals(text)) {
          return candidate;
        }
      }
      throw new IllegalArgumentException("connected must be auto, always or never");
    }
  }

  /** What to do with a bit write on a controller without Read-Modify-Write. */
  public enum BitWrites {
    /** Reject the write: read-modify-write is not atomic against the logic. */
    ATOMIC,
    /** Read the containing integer, change the bit, write it back. */
    READ_THEN_WRITE;

    /**
     * The JSON forms are spelled out because READ_THEN_WRITE maps to the camel-case
     * "readThenWrite", which lower-casing the name would not produce.
     */
    String json() {
      return this == ATOMIC ? "atomic" : "readThenWrite";
    }

    /**
     * Exact, case-sensitive match against the JSON forms; for example "readthenwrite" throws.
     */
    static BitWrites parse(String text) {
      for (var candidate : values()) {
        if (candidate.json().equals(text)) {
          return candidate;
        }
      }
      throw new IllegalArgumentException("bitWrites must be atomic or readThenWrite");
    }
  }

  /**
   * The documented connection body. Its patterns are advisory: {@link #parse}
   * enforces the same rules field by field.
   */
  public static final String SCHEMA_JSON =
    """
    {
      "$schema": "https://json-schema.org/draft/2020-12/schema",
      "title": "Allen-Bradley Logix connection",
      "type": "object",
      "additionalProperties": false,
      "required": ["host"],
      "properties": {
        "name": {"type": ["string", "null"], "maxLength": 256},
        "enabled": {"type": "boolean", "default": true},
        "host": {"type": "string", "minLength": 1, "maxLength": 253, "pattern": "^[A-Za-z0-9._:-]+$", "description": "Hostname, IPv4 or IPv6 address of the EtherNet/IP port"},
        "port": {"type": "integer", "minimum": 1, "maximum": 65535, "default": 44818},
        "slot": {"type": "integer", "minimum": 0, "maximum": 31, "default": 0, "description": "Backplane slot of the controller (ignored when routePath is set)"},
        "routePath": {"type": ["string", "null"], "maxLength": 64, "pattern": "^([0-9]{1,3},[0-9]{1,3})(,[0-9]{1,3},[0-9]{1,3})*$|^$", "description": "Port,link pairs; null derives 1,<slot>; empty sends requests without routing (Micro800)"},
        "maxRequestBytes": {"type": "integer", "minimum": 100, "maximum": 2000, "default": 480, "description": "Largest request or reply packed into one message"},
        "programTags": {"type": "boolean", "default": true, "description": "Browse program-scoped tags"},
        "requestTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 60000, "default": 1000},
        "connectTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 60000, "default": 5000},
        "connected": {"type": "string", "enum": ["auto", "always", "never"], "default": "auto", "description": "Connected messaging: auto falls back from a Large Forward Open to a Forward Open and then to unconnected messaging; always fails the connection instead of using unconnected messaging; never uses unconnected messaging only"},
        "connectionSize": {"type": "integer", "minimum": 504, "maximum": 4002, "default": 4002, "description": "Requested Large Forward Open connection size in bytes; a standard Forward Open uses at most 504"},
        "bitWrites": {"type": "string", "enum": ["atomic", "readThenWrite"], "default": "atomic", "description": "Bit writes on a controller without Read-Modify-Write: atomic rejects them; readThenWrite reads the integer, changes the bit and writes it back, which is not atomic against the controller's logic"}
      }
    }
    """;

  /** SHA-256 of {@link #SCHEMA_JSON}. */
  public static final String SCHEMA_DIGEST = sha256(SCHEMA_JSON);

  /**
   * Bounds shared by the constructor check and the parse default; the schema text repeats 504 and
   * 4002 literally, so a change here must be made there too.
   */
  public static final int MIN_CONNECTION_SIZE = 504;
  public static final int MAX_CONNECTION_SIZE = 4002;

  /**
   * Every key parse accepts; it must list the same names as the schema properties and the keys
   * read in parse, or valid bodies are refused as unknown.
   */
  private static final Set<String> FIELDS = Set.of(
    "name", "enabled", "host", "port", "slot", "routePath", "maxRequestBytes",
    "programTags", "requestTimeoutMs", "connectTimeoutMs", "connected",
    "connectionSize", "bitWrites");

  /**
   * Null checks come first because the range checks below call toMillis on the durations. name and
   * routePath may be null; host may not.
   */
  public LogixSettings {
    Objects.requireNonNull(requestTimeout);
    Objects.requireNonNull(connectTimeout);
    Objects.requireNonNull(connected);
    Objects.requireNonNull(bitWrites);
    if (name != null && name.length() > 256) {
      throw new IllegalArgumentException("name must be at most 256 characters");
    }
    // One to 253 characters of letters, digits, dot, underscore, colon and hyphen, which admits
    // hostnames, IPv4 and IPv6 text but not brackets or spaces.
    if (host == null || !host.matches("[A-Za-z0-9._:-]{1,253}")) {
      throw new IllegalArgumentException("host must be a hostname or IP address");
    }
    if (port < 1 || port > 65535) {
      throw new IllegalArgumentException("port must be 1..65535");
    }
    if (slot < 0 || slot > 31) {
      throw new IllegalArgumentException("slot must be 0..31");
    }
    // An empty path sends unrouted requests (Micro800).
    if (routePath != null && !routePath.isEmpty()
      && !routePath.matches("([0-9]{1,3},[0-9]{1,3})(,[0-9]{1,3},[0-9]{1,3})*")) {
      // Each segment is one to three digits, so values up to 999 pass here; route() throws for
      // segments above 255 when the bytes are built.
      throw new IllegalArgumentException("routePath must be port,link pairs such as 1,0");
    }
    if (maxRequestBytes < 100 || maxRequestBytes > 2000) {
      throw new IllegalArgumentException("maxRequestBytes must be 100..2000");
    }
    // Both durations are compared as whole milliseconds, so toMillis truncates any sub-millisecond
    // part of a Duration built directly before the check.
    if (requestTimeout.toMillis() < 100 || requestTimeout.toMillis() > 60000) {
      throw new IllegalArgumentException("requestTimeoutMs must be 100..60000");
    }
    if (connectTimeout.toMillis() < 100 || connectTimeout.toMillis() > 60000) {
      throw new IllegalArgumentException("connectTimeoutMs must be 100..60000");
    }
    if (connectionSize < MIN_CONNECTION_SIZE || connectionSize > MAX_CONNECTION_SIZE) {
      throw new IllegalArgumentException("connectionSize must be 504..4002");
    }
  }

  /** Parse and validate the JSON body of a connection. Only host is required. */
  public static LogixSettings parse(String bodyJson) {
    // The pattern match checks the type and binds the map in one step; any other JSON value, such
    // as an array or a number, is rejected before keys are looked at.
    if (!(Json.parse(bodyJson) instanceof Map<?, ?> raw)) {
      throw new IllegalArgumentException("Connection body must be a JSON object");
    }
    // Unknown keys are refused before any value is read, so a misspelt field such as "hostname"
    // fails instead of being ignored.
    for (var key : raw.keySet()) {
      if (!FIELDS.contains(key)) {
        throw new IllegalArgumentException("Unknown field '" + key + "'");
      }
    }
    // host is read on its own so that a missing host gets a specific message instead of the
    // constructor's generic one.
    var host = string(raw, "host");
    if (host == null) {
      throw new IllegalArgumentException("host is required");
    }
    // Defaults are port 44818, slot 0, maxRequestBytes 480, timeouts of 1000 and 5000 ms,
    // connectionSize 4002, connected auto and bitWrites atomic, matching the schema's default
    // values; all ranges are checked by the constructor.
    return new LogixSettings(
      string(raw, "name"),
      bool(raw, "enabled", true),
      host,
      integer(raw, "port", 44818),
      integer(raw, "slot", 0),
      string(raw, "routePath"),
      integer(raw, "maxRequestBytes", 480),
      bool(raw, "programTags", true),
      Duration.ofMillis(integer(raw, "requestTimeoutMs", 1000)),
      Duration.ofMillis(integer(raw, "connectTimeoutMs", 5000)),
      connected(raw),
      integer(raw, "connectionSize", MAX_CONNECTION_SIZE),
      bitWrites(raw));
  }

  /**
   * A missing key, or one mapped to null, means AUTO; a non-string value throws from string().
   */
  private static Connected connected(Map<?, ?> raw) {
    var text = string(raw, "connected");
    return text == null ? Connected.AUTO : Connected.parse(text);
  }

  private static BitWrites bitWrites(Map<?, ?> raw) {
    var text = string(raw, "bitWrites");
    return text == null ? BitWrites.ATOMIC : BitWrites.parse(text);
  }

  /** The CIP route path: the explicit one, or port 1 on the configured slot. */
  public byte[] route() {
    // With no routePath the path is port 1 and the slot, so slot 3 gives "1,3" and the bytes {1,
    // 3}. An explicit empty string skips this and yields no routing.
    var text = routePath != null ? routePath : "1," + slot;
    if (text.isEmpty()) {
      return new byte[0];
    }
    // Records built through the constructor hold only digits and commas here, so "1,0,2,192"
    // splits into four segments and gives four bytes.
    var parts = text.split(",");
    var path = new byte[parts.length];
    for (var i = 0; i < parts.length; i++) {
      var segment = Integer.parseInt(parts[i]);
      if (segment > 255) {
        throw new IllegalArgumentException("routePath segments must be 0..255");
      }
      // Values 128 to 255 become negative Java bytes, so 192 is stored as -64, whose bit pattern
      // is still 0xC0.
      path[i] = (byte) segment;
    }
    return path;
  }

  /**
   * Whether another connection points at the same endpoint with the same
   * messaging parameters.
   *
   * <p>{@code name}, {@code programTags} and {@code bitWrites} are not compared.
   */
  public boolean sameTransport(LogixSettings other) {
    // Routes are compared as built bytes, so a null routePath with slot 0 equals an explicit
    // "1,0". enabled is compared, so toggling it counts as a different transport. route() throws
    // here for a segment above 255.
    return other != null
      && enabled == other.enabled
      && Objects.equals(host, other.host)
      && port == other.port
      && Arrays.equals(route(), other.route())
      && connected == other.connected
      && connectionSize == other.connectionSize
      && maxRequestBytes == other.maxRequestBytes
      && requestTimeout.equals(other.requestTimeout)
      && connectTimeout.equals(other.connectTimeout);
  }

  /** A human endpoint string for logs and diagnostics. */
  public String endpoint() {
    // Uses the same slot-derived default as route(), so a null routePath shows as "1,<slot>" and
    // an empty one shows nothing after "route ".
    return host + ":" + port + " route " + (routePath != null ? routePath : "1," + slot);
  }

  /**
   * Returns null for a missing key or a null mapping so callers can apply defaults; any non-string
   * value, such as a number, is an error that names the key.
   */
  private static String string(Map<?, ?> raw, String key) {
    var value = raw.get(key);
    if (value == null) {
      return null;
    }
    if (value instanceof String s) {
      return s;
    }
    throw new IllegalArgumentException(key + " must be text");
  }

  /**
   * Only BigDecimal values are accepted. intValueExact takes 5000 and 5000.0 but throws for 1.5 or
   * anything outside the int range, and both cases report the same message. Range checks happen
   * later in the constructor.
   */
  private static int integer(Map<?, ?> raw, String key, int fallback) {
    var value = raw.get(key);
    if (value == null) {
      return fallback;
    }
    if (value instanceof BigDecimal number) {
      try {
        return number.intValueExact();
      } catch (ArithmeticException ex) {
        throw new IllegalArgumentException(key + " must be an integer");
      }
    }
    throw new IllegalArgumentException(key + " must be an integer");
  }

  /**
   * Only a Boolean is accepted, so the string "true" or the number 1 throws.
   */
  private static boolean bool(Map<?, ?> raw, String key, boolean fallback) {
    var value = raw.get(key);
    if (value == null) {
      return fallback;
    }
    if (value instanceof Boolean b) {
      return b;
    }
    throw new IllegalArgumentException(key + " must be boolean");
  }

  /**
   * Hex-encodes the SHA-256 of the UTF-8 bytes as 64 lower-case characters, so any change to the
   * schema text, whitespace included, changes SCHEMA_DIGEST. Java platforms must provide SHA-256,
   * so the checked exception is wrapped rather than declared.
   */
  static String sha256(String text) {
    try {
      var digest = MessageDigest.getInstance("SHA-256")
        .digest(text.getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(digest);
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }
}
