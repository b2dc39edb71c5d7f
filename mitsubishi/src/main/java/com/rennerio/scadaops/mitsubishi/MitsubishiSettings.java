/*
 * Holds one connection's validated settings together with the JSON schema of its body. parse reads
 * the body through BodyReader, limited to FIELDS, and fills defaults that match the schema's
 * defaults. It also turns millisecond fields into Durations. The compact constructor then
 * range-checks every field, so any instance, whether parsed or built directly, keeps to the
 * schema's bounds. The helper methods derive values from the settings: the MC monitoring timer, an
 * endpoint string, and whether two settings share the same transport.
 */
package com.rennerio.scadaops.mitsubishi;

import com.rennerio.scadaops.driver.BodyReader;
import com.rennerio.scadaops.driver.WordCodec;

import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Validated settings of a Mitsubishi connection resource.
 *
 * @param name optional display name
 * @param enabled whether the connection is enabled
 * @param host CPU module (or Ethernet module) hostname or address
 * @param port MC protocol port, 1-65535
 * @param transport transport of the binary frames
 * @param frame binary frame format
 * @param networkNo request destination network number
 * @param pcNo request destination PC number
 * @param moduleIo request destination module I/O number ({@code 0x03FF} = CPU)
 * @param stationNo request destination module station number
 * @param wordOrder word order of 32- and 64-bit values
 * @param maxGap unused words bridged when merging nearby reads
 * @param maxWordsPerRead maximum words per read request
 * @param requestTimeout per-request response timeout
 * @param connectTimeout connect timeout
 */
public record MitsubishiSettings(String name, boolean enabled, String host, int port,
        Transport transport, Frame frame, int networkNo, int pcNo, int moduleIo,
        int stationNo, WordCodec.WordOrder wordOrder, int maxGap, int maxWordsPerRead,
        Duration requestTimeout, Duration connectTimeout) {

    /** Transport of the binary frames. */
    public enum Transport { TCP, UDP }

    /** Binary frame format; 4E pairs each response with its request serial. */
    public enum Frame {

        /**
         * The published text is kept separately because Java enum constants cannot start with a
         * digit.
         */
        E3("3E"), E4("4E");

        private final String text;

        Frame(String text) {
            this.text = text;
        }

        /** The value published in the settings body. */
        public String text() {
            return text;
        }

        static Frame of(String text) {
            // Any value other than exactly "4E", including null, maps to E3; parse only passes
            // values already limited by choice.
            return "4E".equals(text) ? E4 : E3;
        }
    }

    /** Canonical JSON schema; its digest is the registered schema digest. */
    public static final String SCHEMA_JSON = """
            {
              "$schema": "https://json-schema.org/draft/2020-12/schema",
              "title": "Mitsubishi MC protocol connection",
              "type": "object",
              "additionalProperties": false,
              "required": ["host"],
              "properties": {
                "name": {"type": ["string", "null"], "maxLength": 256},
                "enabled": {"type": "boolean", "default": true},
                "host": {"type": "string", "minLength": 1, "maxLength": 253, "pattern": "^[A-Za-z0-9._:-]+$", "description": "Hostname, IPv4 or IPv6 address of the CPU or Ethernet module"},
                "port": {"type": "integer", "minimum": 1, "maximum": 65535, "default": 5007, "description": "The port opened for MC protocol (binary) in the PLC's Ethernet settings"},
                "transport": {"enum": ["TCP", "UDP"], "default": "TCP"},
                "frame": {"enum": ["3E", "4E"], "default": "3E", "description": "4E adds a serial number that pairs each response with its request"},
                "networkNo": {"type": "integer", "minimum": 0, "maximum": 255, "default": 0},
                "pcNo": {"type": "integer", "minimum": 0, "maximum": 255, "default": 255},
                "moduleIo": {"type": "integer", "minimum": 0, "maximum": 65535, "default": 1023, "description": "Request destination module I/O number (0x03FF is the own station CPU)"},
                "stationNo": {"type": "integer", "minimum": 0, "maximum": 255, "default": 0, "description": "Request destination module station number"},
                "wordOrder": {"enum": ["CDAB", "ABCD"], "default": "CDAB", "description": "32- and 64-bit values: CDAB puts the low word at the lower device number"},
                "maxGap": {"type": "integer", "minimum": 0, "maximum": 64, "default": 8, "description": "Unused words bridged when neighbouring devices are read together"},
                "maxWordsPerRead": {"type": "integer", "minimum": 16, "maximum": 960, "default": 480},
                "requestTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 60000, "default": 1000},
                "connectTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 60000, "default": 5000}
              }
            }
            """;

    /** Registered schema digest. */
    public static final String SCHEMA_DIGEST = BodyReader.sha256(SCHEMA_JSON);

    /**
     * Keys BodyReader accepts; it must list the same names as the schema's properties.
     * SCHEMA_DIGEST is a SHA-256 of the exact SCHEMA_JSON text, so even a whitespace edit to the
     * schema changes the registered digest.
     */
    private static final Set<String> FIELDS = Set.of("name", "enabled", "host", "port",
            "transport", "frame", "networkNo", "pcNo", "moduleIo", "stationNo",
            "wordOrder", "maxGap", "maxWordsPerRead", "requestTimeoutMs", "connectTimeoutMs");

    /** Parses and validates a settings body. */
    public static MitsubishiSettings parse(String bodyJson) {
        BodyReader body = BodyReader.of(bodyJson, FIELDS);
        String host = body.string("host");
        // host is the only required field, so it gets an explicit null check; every other field
        // falls back to a default.
        if (host == null) {
            throw new IllegalArgumentException("host is required");
        }
        return new MitsubishiSettings(
                body.string("name"),
                body.bool("enabled", true),
                host,
                body.integer("port", 5007),
                Transport.valueOf(body.choice("transport", "TCP", Set.of("TCP", "UDP"))),
                Frame.of(body.choice("frame", "3E", Set.of("3E", "4E"))),
                body.integer("networkNo", 0),
                body.integer("pcNo", 255),
                body.integer("moduleIo", 0x03FF),
                body.integer("stationNo", 0),
                WordCodec.WordOrder.valueOf(body.choice("wordOrder", "CDAB", Set.of("CDAB", "ABCD"))),
                body.integer("maxGap", 8),
                body.integer("maxWordsPerRead", 480),
                Duration.ofMillis(body.integer("requestTimeoutMs", 1000)),
                Duration.ofMillis(body.integer("connectTimeoutMs", 5000)));
    }

    /**
     * Runs for every construction, including the one in parse. The null checks come first, and
     * parse relies on the range calls below for all numeric bounds.
     */
    public MitsubishiSettings {
        Objects.requireNonNull(transport);
        Objects.requireNonNull(frame);
        Objects.requireNonNull(wordOrder);
        Objects.requireNonNull(requestTimeout);
        Objects.requireNonNull(connectTimeout);
        BodyReader.name(name);
        BodyReader.host(host);
        BodyReader.range("port", port, 1, 65535);
        BodyReader.range("networkNo", networkNo, 0, 255);
        BodyReader.range("pcNo", pcNo, 0, 255);
        BodyReader.range("moduleIo", moduleIo, 0, 65535);
        BodyReader.range("stationNo", stationNo, 0, 255);
        BodyReader.range("maxGap", maxGap, 0, 64);
        BodyReader.range("maxWordsPerRead", maxWordsPerRead, 16, 960);
        BodyReader.range("requestTimeoutMs", (int) requestTimeout.toMillis(), 100, 60000);
        BodyReader.range("connectTimeoutMs", (int) connectTimeout.toMillis(), 100, 60000);
    }

    /** The monitoring timer in 250 ms units, within the request timeout. */
    public int monitoringTimer() {
        // Divides the request timeout by 250 with floor, then clamps to 1..65535; 1000 ms gives 4,
        // 60000 ms gives 240, and 100 ms gives 0, which is raised to 1.
        return (int) Math.max(1, Math.min(65535, requestTimeout.toMillis() / 250));
    }

    /** Whether {@code other} describes the same transport. */
    public boolean sameTransport(MitsubishiSettings other) {
        // A null argument yields false. name, wordOrder, maxGap and maxWordsPerRead are left out,
        // so settings that differ only in those still count as the same transport.
        return other != null
                && enabled == other.enabled
                && Objects.equals(host, other.host)
                && port == other.port
                && transport == other.transport
                && frame == other.frame
                && networkNo == other.networkNo
                && pcNo == other.pcNo
                && moduleIo == other.moduleIo
                && stationNo == other.stationNo
                && requestTimeout.equals(other.requestTimeout)
                && connectTimeout.equals(other.connectTimeout);
    }

    /** The {@code mc/transport://host:port} endpoint. */
    public String endpoint() {
        return "mc/" + transport.name().toLowerCase(Locale.ROOT) + "://" + host + ":" + port;
    }
}
