/*
 * Parses a JSON connection body into an immutable, validated set of Modbus master settings. It
 * also publishes the JSON schema for that body and a hex SHA-256 digest of the schema. parse
 * rejects unknown top-level keys, then reads each field through typed helpers that substitute
 * defaults for absent or null values. It passes the results to the compact constructor, which
 * enforces every range and throws IllegalArgumentException on the first violation. sameTransport
 * and endpoint only read the validated state afterwards.
 */
package com.rennerio.scadaops.modbus;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Validated Modbus master connection settings.
 *
 * <p>Plain TCP, RTU-over-TCP and serial are separate transports. Plain TCP
 * allows unit ids 0..255, the other two allow 1..247.
 *
 * @param addressBase address number of the first register/bit: {@code 1}
 *                    (Modicon one-based, the default) or {@code 0} (zero-based)
 */
public record ModbusSettings(String name,
                             Mode mode,
                             String host,
                             int port,
                             String serialPort,
                             int baudRate,
                             int dataBits,
                             Parity parity,
                             int stopBits,
                             int unitId,
                             int addressBase,
                             BlockPlanner.Limits limits,
                             Duration requestTimeout,
                             Duration connectTimeout,
                             boolean alwaysWriteMultiple,
                             boolean enabled) {

    public enum Mode { TCP, RTU_OVER_TCP, SERIAL }

    public enum Parity { NONE, EVEN, ODD }

    /**
     * Runs on every construction path, including direct calls that bypass parse, so every instance
     * satisfies these checks. Port, baud rate, data bits and stop bits are checked in every mode,
     * so TCP settings still need in-range values for them. The parse defaults 502, 19200, 8 and 1
     * satisfy these checks.
     */
    public ModbusSettings {
        Objects.requireNonNull(mode);
        Objects.requireNonNull(parity);
        Objects.requireNonNull(limits);
        Objects.requireNonNull(requestTimeout);
        Objects.requireNonNull(connectTimeout);
        // A null name is allowed; only its length is bounded.
        if (name != null && name.length() > 256) {
            throw new IllegalArgumentException("name must be at most 256 characters");
        }
        // SERIAL needs a non-blank device name of at most 256 characters and never looks at host;
        // the other two modes need host and never look at serialPort.
        if (mode == Mode.SERIAL) {
            if (serialPort == null || serialPort.isBlank() || serialPort.length() > 256) {
                throw new IllegalArgumentException("serialPort is required for SERIAL");
            }
        } else if (host == null || !host.matches("[A-Za-z0-9._:-]{1,253}")) {
            throw new IllegalArgumentException("host must be a hostname or IP address");
        }
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("port must be 1..65535");
        }
        if (baudRate < 1200 || baudRate > 921_600) {
            throw new IllegalArgumentException("baudRate must be 1200..921600");
        }
        if (dataBits != 7 && dataBits != 8) {
            throw new IllegalArgumentException("dataBits must be 7|8");
        }
        if (stopBits != 1 && stopBits != 2) {
            throw new IllegalArgumentException("stopBits must be 1|2");
        }
        // Plain TCP takes the whole byte range while the serial-framed modes take 1..247, so
        // unitId 0 passes with TCP but fails with SERIAL, and 250 fails for both RTU_OVER_TCP and
        // SERIAL.
        int maxUnit = mode == Mode.TCP ? 255 : 247;
        int minUnit = mode == Mode.TCP ? 0 : 1;
        if (unitId < minUnit || unitId > maxUnit) {
            throw new IllegalArgumentException("unitId must be " + minUnit + ".." + maxUnit);
        }
        if (addressBase != 0 && addressBase != 1) {
            throw new IllegalArgumentException("addressBase must be 0 or 1");
        }
        // toMillis truncates, so a Duration of 99.9 ms counts as 99 and is rejected; values from
        // parse are whole milliseconds, and a negative count fails the lower bound.
        if (requestTimeout.toMillis() < 100 || requestTimeout.toMillis() > 60_000) {
            throw new IllegalArgumentException("requestTimeoutMs must be 100..60000");
        }
        if (connectTimeout.toMillis() < 100 || connectTimeout.toMillis() > 60_000) {
            throw new IllegalArgumentException("connectTimeoutMs must be 100..60000");
        }
    }

    /**
     * Describes the same body parse accepts, with the same defaults, but it allows unitId 0..255
     * for every transport. A body that validates against the schema can therefore still be refused
     * by the constructor for SERIAL or RTU_OVER_TCP.
     */
    public static final String SCHEMA_JSON = """
            {
              "$schema": "https://json-schema.org/draft/2020-12/schema",
              "title": "Modbus connection",
              "type": "object",
              "additionalProperties": false,
              "required": ["transport"],
              "properties": {
                "name": {"type": ["string", "null"], "maxLength": 256},
                "enabled": {"type": "boolean", "default": true},
                "transport": {"enum": ["TCP", "RTU_OVER_TCP", "SERIAL"]},
                "host": {"type": ["string", "null"], "minLength": 1, "maxLength": 253, "pattern": "^[A-Za-z0-9._:-]+$", "description": "Hostname, IPv4 or IPv6 address (TCP and RTU_OVER_TCP)"},
                "port": {"type": ["integer", "null"], "minimum": 1, "maximum": 65535, "default": 502},
                "serialPort": {"type": ["string", "null"], "minLength": 1, "maxLength": 256, "description": "Serial device, e.g. /dev/ttyUSB0 or COM3 (SERIAL)"},
                "baudRate": {"type": ["integer", "null"], "minimum": 1200, "maximum": 921600, "default": 19200},
                "dataBits": {"enum": [7, 8, null], "default": 8},
                "parity": {"enum": ["NONE", "EVEN", "ODD", null], "default": "EVEN"},
                "stopBits": {"enum": [1, 2, null], "default": 1},
                "unitId": {"type": "integer", "minimum": 0, "maximum": 255, "default": 1, "description": "Default unit; SERIAL and RTU_OVER_TCP allow 1..247"},
                "addressBase": {"enum": [0, 1], "default": 1, "description": "Number of the first register/bit in tag addresses (1 = Modicon one-based)"},
                "maxRegistersPerRead": {"type": "integer", "minimum": 1, "maximum": 125, "default": 125},
                "maxBitsPerRead": {"type": "integer", "minimum": 1, "maximum": 2000, "default": 2000},
                "maxGap": {"type": "integer", "minimum": 0, "maximum": 2000, "default": 16},
                "requestTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 60000, "default": 1000},
                "connectTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 60000, "default": 5000},
                "alwaysWriteMultiple": {"type": "boolean", "default": false, "description": "Use FC16 even for single-register writes"}
              }
            }
            """;

    /**
     * Lowercase hex of the SHA-256 of the schema text, 64 characters long; any edit to
     * SCHEMA_JSON, whitespace included, changes it.
     */
    public static final String SCHEMA_DIGEST = sha256(SCHEMA_JSON);
    /**
     * Must hold the same keys as the schema's properties, because parse refuses any body key
     * outside this set. A key added here but not read in parse is accepted and then ignored.
     */
    private static final Set<String> FIELDS = Set.of(
            "name", "transport", "host", "port", "serialPort", "baudRate", "dataBits", "parity",
            "stopBits", "unitId", "addressBase", "maxRegistersPerRead", "maxBitsPerRead", "maxGap",
            "requestTimeoutMs", "connectTimeoutMs", "alwaysWriteMultiple", "enabled");

    public static ModbusSettings parse(String bodyJson) {
        // Json.parse must yield a Map for a JSON object; any other result, such as an array or a
        // scalar, fails here.
        if (!(Json.parse(bodyJson) instanceof Map<?, ?> raw)) {
            throw new IllegalArgumentException("Connection body must be a JSON object");
        }
        // Runs before any value is read, so a misspelt key such as baudrate is reported as unknown
        // instead of silently falling back to a default.
        for (Object key : raw.keySet()) {
            if (!FIELDS.contains(key)) {
                throw new IllegalArgumentException("Unknown field '" + key + "'");
            }
        }
        // Enum.valueOf is case-sensitive, so tcp fails as an unsupported value; only an absent or
        // null transport reaches the required check.
        Mode mode = enumValue(raw, "transport", Mode.class, null);
        if (mode == null) {
            throw new IllegalArgumentException("transport is required");
        }
        // Absent keys and JSON nulls both take the defaults shown here; all range checks happen in
        // the constructor.
        return new ModbusSettings(
                string(raw, "name"), mode, string(raw, "host"), integer(raw, "port", 502),
                string(raw, "serialPort"), integer(raw, "baudRate", 19_200), integer(raw, "dataBits", 8),
                enumValue(raw, "parity", Parity.class, Parity.EVEN), integer(raw, "stopBits", 1),
                integer(raw, "unitId", 1), integer(raw, "addressBase", 1),
                new BlockPlanner.Limits(
                        integer(raw, "maxRegistersPerRead", 125),
                        integer(raw, "maxBitsPerRead", 2_000),
                        integer(raw, "maxGap", 16)),
                Duration.ofMillis(integer(raw, "requestTimeoutMs", 1_000)),
                Duration.ofMillis(integer(raw, "connectTimeoutMs", 5_000)),
                bool(raw, "alwaysWriteMultiple", false),
                bool(raw, "enabled", true));
    }

    /**
     * True when {@code other} has the same transport, connection parameters,
     * timeouts and enabled flag; unit id, address base, limits and write
     * policy are not compared.
     */
    public boolean sameTransport(ModbusSettings other) {
        // A null other is never the same transport.
        return other != null
                && mode == other.mode
                && Objects.equals(host, other.host)
                && port == other.port
                && Objects.equals(serialPort, other.serialPort)
                && baudRate == other.baudRate
                && dataBits == other.dataBits
                && parity == other.parity
                && stopBits == other.stopBits
                && requestTimeout.equals(other.requestTimeout)
                && connectTimeout.equals(other.connectTimeout)
                && enabled == other.enabled;
    }

    public String endpoint() {
        // Serial mode returns the device name alone; otherwise host and port are joined by a
        // colon, so plc1 with 502 gives plc1:502.
        return mode == Mode.SERIAL ? serialPort : host + ":" + port;
    }

    /**
     * Returns null for a missing or null value so the caller decides whether the field is
     * required; numbers and booleans are never converted to text.
     */
    private static String string(Map<?, ?> raw, String key) {
        Object value = raw.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof String text) {
            return text;
        }
        throw new IllegalArgumentException(key + " must be text");
    }

    /**
     * Numbers are expected as BigDecimal. intValueExact accepts 2.0 as 2 but rejects 2.5 and
     * 3000000000, and both report "must be an integer". A numeric string such as "502" is rejected
     * as well.
     */
    private static int integer(Map<?, ?> raw, String key, int fallback) {
        Object value = raw.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof BigDecimal number) {
            try {
                return number.intValueExact();
            } catch (ArithmeticException e) {
                throw new IllegalArgumentException(key + " must be an integer");
            }
        }
        throw new IllegalArgumentException(key + " must be an integer");
    }

    /**
     * Only a real JSON boolean counts; the text "true" or the number 1 fails.
     */
    private static boolean bool(Map<?, ?> raw, String key, boolean fallback) {
        Object value = raw.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof Boolean b) {
            return b;
        }
        throw new IllegalArgumentException(key + " must be boolean");
    }

    /**
     * Reads through string, so a non-text value fails with "must be text" before any enum lookup.
     */
    private static <E extends Enum<E>> E enumValue(Map<?, ?> raw, String key, Class<E> type, E fallback) {
        String text = string(raw, key);
        if (text == null) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, text);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(key + " has an unsupported value");
        }
    }

    /**
     * Encodes the text as UTF-8 before hashing. Every Java platform must provide SHA-256, so the
     * catch only turns the checked exception into an unchecked one.
     */
    static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
