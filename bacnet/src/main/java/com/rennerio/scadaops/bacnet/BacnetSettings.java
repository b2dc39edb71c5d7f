/*
 * Holds, validates and parses the settings for one BACnet/IP connection. parse turns a JSON body
 * into the record: it rejects keys not in FIELDS, reads each value with a typed helper and applies
 * the schema defaults. The compact constructor then enforces the same limits again, so a record
 * built directly in code obeys them too. Package-private helpers turn the validated address
 * strings into socket addresses and a route, and sameTransport compares only the settings that
 * change the link itself.
 */
package com.rennerio.scadaops.bacnet;

import com.rennerio.scadaops.driver.Json;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The connection settings of a BACnet/IP connection: how to reach one BACnet device object.
 *
 * <p>Routed devices are first-class: {@code deviceAddress} is the address of the router in front of
 * the device, and {@code network} plus {@code mac} identify the device behind it. A device on the
 * local network needs none of those.
 */
public record BacnetSettings(
        String name,
        boolean enabled,
        String bindAddress,
        int localPort,
        int deviceInstance,
        String deviceAddress,
        Integer network,
        String mac,
        String broadcastAddress,
        String bbmdAddress,
        int foreignTtlSeconds,
        Duration apduTimeout,
        int apduRetries,
        boolean covEnabled,
        boolean covConfirmed,
        int covLifetimeSeconds,
        int maxPropertiesPerRequest,
        Duration discoverTimeout) {

    /** The well-known BACnet/IP UDP port. */
    public static final int DEFAULT_PORT = 47808;

    /**
     * The limits and defaults here are repeated by hand in the constructor checks and the parse
     * fallbacks, so a change to one must be made in all three. The two timeouts appear here as
     * millisecond integers, while the record holds them as Durations.
     */
    public static final String SCHEMA_JSON = """
            {
              "$schema": "https://json-schema.org/draft/2020-12/schema",
              "title": "BACnet/IP connection",
              "type": "object",
              "additionalProperties": false,
              "required": ["deviceInstance"],
              "properties": {
                "name": {"type": ["string", "null"], "maxLength": 256},
                "enabled": {"type": "boolean", "default": true},
                "bindAddress": {"type": ["string", "null"], "maxLength": 253, "description": "Local address the UDP socket binds to; null binds every interface"},
                "localPort": {"type": "integer", "minimum": 0, "maximum": 65535, "default": 47808, "description": "Local UDP port; 0 picks a free port (the device must then answer unicast)"},
                "deviceInstance": {"type": "integer", "minimum": 0, "maximum": 4194302, "description": "Instance number of the target device object"},
                "deviceAddress": {"type": ["string", "null"], "maxLength": 260, "description": "host[:port] of the device or of the router in front of it; null finds the device with Who-Is"},
                "network": {"type": ["integer", "null"], "minimum": 1, "maximum": 65534, "description": "BACnet network number of a routed device"},
                "mac": {"type": ["string", "null"], "pattern": "^([0-9A-Fa-f]{2}){1,7}$", "description": "MAC address (hex) of a routed device on its network"},
                "broadcastAddress": {"type": "string", "maxLength": 260, "default": "255.255.255.255:47808", "description": "Where Who-Is is broadcast"},
                "bbmdAddress": {"type": ["string", "null"], "maxLength": 260, "description": "host[:port] of a BBMD to register with as a foreign device"},
                "foreignTtlSeconds": {"type": "integer", "minimum": 30, "maximum": 65535, "default": 300},
                "apduTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 60000, "default": 3000},
                "apduRetries": {"type": "integer", "minimum": 0, "maximum": 10, "default": 2},
                "covEnabled": {"type": "boolean", "default": true, "description": "Subscribe to changes of value for present values; objects without COV are polled"},
                "covConfirmed": {"type": "boolean", "default": false, "description": "Ask for confirmed COV notifications"},
                "covLifetimeSeconds": {"type": "integer", "minimum": 1, "maximum": 86400, "default": 300, "description": "Subscription lifetime; renewed at half of it"},
                "maxPropertiesPerRequest": {"type": "integer", "minimum": 1, "maximum": 256, "default": 32},
                "discoverTimeoutMs": {"type": "integer", "minimum": 200, "maximum": 30000, "default": 2000, "description": "How long Discover collects I-Am answers"}
              }
            }
            """;

    /** SHA-256 of the schema, in hex. */
    public static final String SCHEMA_DIGEST = sha256(SCHEMA_JSON);

    /**
     * Must list exactly the schema's property names; parse rejects any other key, so a new field
     * has to be added here as well as to the schema.
     */
    private static final Set<String> FIELDS = Set.of("name", "enabled", "bindAddress", "localPort",
            "deviceInstance", "deviceAddress", "network", "mac", "broadcastAddress", "bbmdAddress",
            "foreignTtlSeconds", "apduTimeoutMs", "apduRetries", "covEnabled", "covConfirmed",
            "covLifetimeSeconds", "maxPropertiesPerRequest", "discoverTimeoutMs");

    private static final Pattern HOST_PORT =
            Pattern.compile("^(\\[[0-9A-Fa-f:.]+\\]|[A-Za-z0-9._-]{1,253})(?::([0-9]{1,5}))?$");

    /**
     * Runs for every construction path, not only parse. A null broadcastAddress is replaced by the
     * default before it is checked. The two Durations must not be null, or requireNonNull throws
     * NullPointerException.
     */
    public BacnetSettings {
        Objects.requireNonNull(apduTimeout);
        Objects.requireNonNull(discoverTimeout);
        if (broadcastAddress == null) broadcastAddress = "255.255.255.255:" + DEFAULT_PORT;

        if (name != null && name.length() > 256) throw new IllegalArgumentException("name must be at most 256 characters");
        // Unlike HOST_PORT, this pattern allows bare colons and accepts no port part.
        if (bindAddress != null && !bindAddress.matches("[A-Za-z0-9._:-]{1,253}"))
            throw new IllegalArgumentException("bindAddress must be a hostname or IP address");
        range("localPort", localPort, 0, 65535);
        range("deviceInstance", deviceInstance, 0, 4_194_302);
        if (deviceAddress != null) hostPort("deviceAddress", deviceAddress);
        if (network != null) range("network", network, 1, 65534);
        if (mac != null && !mac.matches("([0-9A-Fa-f]{2}){1,7}"))
            throw new IllegalArgumentException("mac must be 1..7 octets in hex");
        // A device on a remote network needs both its MAC there and the router's address to be reached.
        if (network != null && mac == null) throw new IllegalArgumentException("A routed device needs its mac");
        if (network != null && deviceAddress == null)
            throw new IllegalArgumentException("A routed device needs the router's deviceAddress");
        hostPort("broadcastAddress", broadcastAddress);
        if (bbmdAddress != null) hostPort("bbmdAddress", bbmdAddress);
        range("foreignTtlSeconds", foreignTtlSeconds, 30, 65535);
        // The check uses whole milliseconds, because toMillis drops any sub-millisecond part. The
        // default of 3 s becomes 3000, which is within 100..60000.
        range("apduTimeoutMs", apduTimeout.toMillis(), 100, 60000);
        range("apduRetries", apduRetries, 0, 10);
        range("covLifetimeSeconds", covLifetimeSeconds, 1, 86400);
        range("maxPropertiesPerRequest", maxPropertiesPerRequest, 1, 256);
        range("discoverTimeoutMs", discoverTimeout.toMillis(), 200, 30000);
    }

    /**
     * Takes long so that Duration milliseconds fit; int arguments are widened.
     */
    private static void range(String field, long value, long min, long max) {
        if (value < min || value > max) throw new IllegalArgumentException(field + " must be " + min + ".." + max);
    }

    /** Parses a connection body, rejecting unknown fields and filling in the defaults. */
    public static BacnetSettings parse(String bodyJson) {
        // A JSON array, scalar or null fails the pattern match and is rejected here.
        if (!(Json.parse(bodyJson) instanceof Map<?, ?> raw))
            throw new IllegalArgumentException("Connection body must be a JSON object");
        for (var key : raw.keySet()) {
            if (!FIELDS.contains(key)) throw new IllegalArgumentException("Unknown field '" + key + "'");
        }
        // Checked explicitly because integer() would otherwise fall back to 0 and quietly target
        // device 0. An explicit JSON null counts as missing.
        if (raw.get("deviceInstance") == null)
            throw new IllegalArgumentException("deviceInstance is required");
        // The arguments must follow the record component order. Each fallback mirrors the schema
        // default, and optionalInteger keeps an absent network as null rather than 0.
        return new BacnetSettings(
                string(raw, "name"),
                bool(raw, "enabled", true),
                string(raw, "bindAddress"),
                integer(raw, "localPort", DEFAULT_PORT),
                integer(raw, "deviceInstance", 0),
                string(raw, "deviceAddress"),
                optionalInteger(raw, "network"),
                string(raw, "mac"),
                string(raw, "broadcastAddress"),
                string(raw, "bbmdAddress"),
                integer(raw, "foreignTtlSeconds", 300),
                Duration.ofMillis(integer(raw, "apduTimeoutMs", 3000)),
                integer(raw, "apduRetries", 2),
                bool(raw, "covEnabled", true),
                bool(raw, "covConfirmed", false),
                integer(raw, "covLifetimeSeconds", 300),
                integer(raw, "maxPropertiesPerRequest", 32),
                Duration.ofMillis(integer(raw, "discoverTimeoutMs", 2000)));
    }

    /** The route a frame to the device travels, derived from the configured addresses. */
    BacnetFrames.Route configuredRoute() {
        // Without a configured address there is no route, and null is returned.
        if (deviceAddress == null) return null;
        var address = socketAddress(deviceAddress);
        // The constructor has already checked that mac is an even count of hex digits, so parseHex
        // cannot fail here. For example, "0A1B" becomes the bytes 0x0A and 0x1B.
        byte[] macBytes = mac == null ? null : HexFormat.of().parseHex(mac);
        // The MAC bytes travel only when a network is set. A mac given for a local device is
        // dropped.
        return new BacnetFrames.Route(address, network, network == null ? null : macBytes);
    }

    InetSocketAddress broadcast() {
        // Never null, because the constructor substitutes the default broadcast address.
        return socketAddress(broadcastAddress);
    }

    InetSocketAddress bbmd() {
        // Null means no BBMD is configured.
        return bbmdAddress == null ? null : socketAddress(bbmdAddress);
    }

    /** Whether the transport, the target device, the APDU tuning and the COV settings are the same. */
    public boolean sameTransport(BacnetSettings other) {
        // name, maxPropertiesPerRequest and discoverTimeout are left out, so two settings that
        // differ only in those compare as the same transport.
        return other != null
                && enabled == other.enabled
                && Objects.equals(bindAddress, other.bindAddress)
                && localPort == other.localPort
                && deviceInstance == other.deviceInstance
                && Objects.equals(deviceAddress, other.deviceAddress)
                && Objects.equals(network, other.network)
                && Objects.equals(mac, other.mac)
                && Objects.equals(broadcastAddress, other.broadcastAddress)
                && Objects.equals(bbmdAddress, other.bbmdAddress)
                && foreignTtlSeconds == other.foreignTtlSeconds
                && apduTimeout.equals(other.apduTimeout)
                && apduRetries == other.apduRetries
                && covEnabled == other.covEnabled
                && covConfirmed == other.covConfirmed
                && covLifetimeSeconds == other.covLifetimeSeconds;
    }

    public String endpoint() {
        var where = deviceAddress == null ? "found by Who-Is" : deviceAddress;
        return "device " + deviceInstance + " " + where;
    }

    /** Parses host[:port], with IPv6 in brackets, defaulting to {@code 47808}. */
    static InetSocketAddress socketAddress(String text) {
        var m = HOST_PORT.matcher(text);
        if (!m.matches()) throw new IllegalArgumentException("Not a host[:port]: " + text);
        var host = m.group(1);
        // Strips the brackets so that InetSocketAddress receives a plain IPv6 literal.
        if (host.startsWith("[")) host = host.substring(1, host.length() - 1);
        int port = m.group(2) == null ? DEFAULT_PORT : Integer.parseInt(m.group(2));
        // This constructor tries to resolve a hostname and leaves the address unresolved if that
        // fails. It throws IllegalArgumentException for a port above 65535, which the regex alone
        // would allow.
        return new InetSocketAddress(host, port);
    }

    private static void hostPort(String field, String text) {
        var m = HOST_PORT.matcher(text);
        if (!m.matches()) throw new IllegalArgumentException(field + " must be host[:port]");
        // Rejects port 0 and ports above 65535, so an explicit device, broadcast or BBMD port is
        // always 1..65535. Only localPort may be 0.
        if (m.group(2) != null) range(field + " port", Integer.parseInt(m.group(2)), 1, 65535);
    }

    private static String string(Map<?, ?> raw, String key) {
        var value = raw.get(key);
        if (value == null) return null;
        if (!(value instanceof String text))
            throw new IllegalArgumentException(key + " must be text");
        // A blank value becomes null, so "  " for deviceAddress or mac behaves exactly like an
        // absent field. Other text is trimmed.
        return text.isBlank() ? null : text.trim();
    }

    private static Integer optionalInteger(Map<?, ?> raw, String key) {
        // The fallback of 0 is never used, because a missing or null value returns null before
        // integer() is called.
        return raw.get(key) == null ? null : integer(raw, key, 0);
    }

    private static int integer(Map<?, ?> raw, String key, int fallback) {
        var value = raw.get(key);
        if (value == null) return fallback;
        // Only BigDecimal is accepted, so a number the JSON parser delivers as any other type is
        // refused.
        if (!(value instanceof BigDecimal number))
            throw new IllegalArgumentException(key + " must be an integer");
        try {
            // Throws for a nonzero fraction or a value outside int range, so 3000.0 is accepted as
            // 3000, while 3000.5 and 1e12 are refused.
            return number.intValueExact();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException(key + " must be an integer");
        }
    }

    private static boolean bool(Map<?, ?> raw, String key, boolean fallback) {
        var value = raw.get(key);
        if (value == null) return fallback;
        // Only a JSON boolean is accepted; the string "true" is rejected.
        if (value instanceof Boolean b) return b;
        throw new IllegalArgumentException(key + " must be boolean");
    }

    static String sha256(String text) {
        try {
            // HexFormat.of() yields 64 lowercase hex digits. Every Java platform must support
            // SHA-256, so the catch below does not fire in practice.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
