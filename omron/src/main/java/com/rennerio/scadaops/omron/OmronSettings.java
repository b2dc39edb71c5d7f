/*
 * Holds one FINS connection's settings and enforces their ranges in the compact constructor, so
 * every instance, from parse or built directly, passes the same checks. parse reads a connection
 * body with FIELDS as its key set, fills in the schema's defaults and converts the millisecond
 * keys to Durations. SCHEMA_JSON is the published schema, and SCHEMA_DIGEST ties the module's
 * registrations to its exact text. sameTransport compares two links, and endpoint describes one.
 */
package com.rennerio.scadaops.omron;

import com.rennerio.scadaops.driver.BodyReader;
import com.rennerio.scadaops.driver.WordCodec;

import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Settings for one FINS connection, parsed from a connection body.
 */
public record OmronSettings(
        String name,
        boolean enabled,
        String host,
        int port,
        Transport transport,
        Integer localNode,
        int remoteNetwork,
        int remoteNode,
        int remoteUnit,
        WordCodec.WordOrder wordOrder,
        int maxGap,
        int maxWordsPerRead,
        Duration requestTimeout,
        Duration connectTimeout) {

    /**
     * Selects FINS/TCP with its node-address handshake or plain FINS/UDP; the choice also decides
     * whether localNode may be null.
     */
    public enum Transport {
        TCP,
        UDP
    }

    /**
     * Ranges and defaults here must agree with the constructor checks and with the defaults in
     * parse, which are written out separately.
     */
    public static final String SCHEMA_JSON = """
            {
              "$schema": "https://json-schema.org/draft/2020-12/schema",
              "title": "Omron FINS connection",
              "type": "object",
              "additionalProperties": false,
              "required": ["host"],
              "properties": {
                "name": {"type": ["string", "null"], "maxLength": 256},
                "enabled": {"type": "boolean", "default": true},
                "host": {"type": "string", "minLength": 1, "maxLength": 253, "pattern": "^[A-Za-z0-9._:-]+$", "description": "Hostname, IPv4 or IPv6 address of the CPU or Ethernet unit"},
                "port": {"type": "integer", "minimum": 1, "maximum": 65535, "default": 9600},
                "transport": {"enum": ["TCP", "UDP"], "default": "TCP", "description": "FINS/TCP (node address handshake) or FINS/UDP"},
                "localNode": {"type": ["integer", "null"], "minimum": 1, "maximum": 254, "description": "Source node (SA1); null lets FINS/TCP assign it, required for UDP"},
                "remoteNetwork": {"type": "integer", "minimum": 0, "maximum": 127, "default": 0, "description": "Destination network (DNA); 0 is the local network"},
                "remoteNode": {"type": "integer", "minimum": 0, "maximum": 254, "default": 0, "description": "Destination node (DA1); 0 takes the node the FINS/TCP handshake reports"},
                "remoteUnit": {"type": "integer", "minimum": 0, "maximum": 255, "default": 0, "description": "Destination unit (DA2); 0 is the CPU unit"},
                "wordOrder": {"enum": ["CDAB", "ABCD"], "default": "CDAB", "description": "32- and 64-bit values: CDAB puts the low word at the lower address"},
                "maxGap": {"type": "integer", "minimum": 0, "maximum": 64, "default": 8, "description": "Unused words bridged when neighbouring addresses are read together"},
                "maxWordsPerRead": {"type": "integer", "minimum": 16, "maximum": 990, "default": 500},
                "requestTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 60000, "default": 1000},
                "connectTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 60000, "default": 5000}
              }
            }
            """;

    /**
     * Computed from the exact schema text, so any edit to SCHEMA_JSON changes the digest the
     * module registers.
     */
    public static final String SCHEMA_DIGEST = BodyReader.sha256(SCHEMA_JSON);

    /**
     * Must name every schema property, since it is the key set handed to BodyReader.of; timeouts
     * appear under their Ms key names, not the record component names.
     */
    private static final Set<String> FIELDS = Set.of(
            "name", "enabled", "host", "port", "transport",
            "localNode", "remoteNetwork", "remoteNode", "remoteUnit",
            "wordOrder", "maxGap", "maxWordsPerRead",
            "requestTimeoutMs", "connectTimeoutMs");

    /**
     * The Durations must be non-null before toMillis is called on them below.
     */
    public OmronSettings {
        Objects.requireNonNull(transport);
        Objects.requireNonNull(wordOrder);
        Objects.requireNonNull(requestTimeout);
        Objects.requireNonNull(connectTimeout);
        BodyReader.name(name);
        BodyReader.host(host);
        BodyReader.range("port", port, 1, 65535);
        // Null is allowed here and means no fixed source node; only UDP rejects it, below.
        if (localNode != null) {
            BodyReader.range("localNode", localNode, 1, 254);
        }
        if (localNode == null && transport == Transport.UDP) {
            // UDP has no handshake, so nothing assigns this host a node to answer on.
            throw new IllegalArgumentException("localNode is required for UDP");
        }
        BodyReader.range("remoteNetwork", remoteNetwork, 0, 127);
        BodyReader.range("remoteNode", remoteNode, 0, 254);
        BodyReader.range("remoteUnit", remoteUnit, 0, 255);
        BodyReader.range("maxGap", maxGap, 0, 64);
        BodyReader.range("maxWordsPerRead", maxWordsPerRead, 16, 990);
        // Timeouts are checked in whole milliseconds under their body key names, so a 50 ms
        // Duration fails as requestTimeoutMs outside 100 to 60000.
        BodyReader.range("requestTimeoutMs", (int) requestTimeout.toMillis(), 100, 60000);
        BodyReader.range("connectTimeoutMs", (int) connectTimeout.toMillis(), 100, 60000);
    }

    public static OmronSettings parse(String bodyJson) {
        BodyReader body = BodyReader.of(bodyJson, FIELDS);
        String host = body.string("host");
        // Checked here so a missing host reports as required; every other key falls back to a
        // default.
        if (host == null) {
            throw new IllegalArgumentException("host is required");
        }
        // Defaults match the schema: port 9600, TCP, node fields 0, CDAB, gap 8, 500 words per
        // read, and 1000 ms request and 5000 ms connect timeouts. choice limits the enum names
        // before valueOf, and the constructor then validates the result.
        return new OmronSettings(
                body.string("name"),
                body.bool("enabled", true),
                host,
                body.integer("port", 9600),
                Transport.valueOf(body.choice("transport", "TCP", Set.of("TCP", "UDP"))),
                body.optionalInteger("localNode"),
                body.integer("remoteNetwork", 0),
                body.integer("remoteNode", 0),
                body.integer("remoteUnit", 0),
                WordCodec.WordOrder.valueOf(body.choice("wordOrder", "CDAB", Set.of("CDAB", "ABCD"))),
                body.integer("maxGap", 8),
                body.integer("maxWordsPerRead", 500),
                Duration.ofMillis(body.integer("requestTimeoutMs", 1000)),
                Duration.ofMillis(body.integer("connectTimeoutMs", 5000)));
    }

    /** Compares every setting except name, word order, maxGap and maxWordsPerRead. */
    public boolean sameTransport(OmronSettings other) {
        // Returns false for null. Two settings that differ only in name, word order, maxGap or
        // maxWordsPerRead compare equal here, while any change to enabled, address, nodes or
        // timeouts does not.
        return other != null
                && enabled == other.enabled
                && Objects.equals(host, other.host)
                && port == other.port
                && transport == other.transport
                && Objects.equals(localNode, other.localNode)
                && remoteNetwork == other.remoteNetwork
                && remoteNode == other.remoteNode
                && remoteUnit == other.remoteUnit
                && requestTimeout.equals(other.requestTimeout)
                && connectTimeout.equals(other.connectTimeout);
    }

    public String endpoint() {
        return "fins/" + transport.name().toLowerCase(Locale.ROOT) + "://" + host + ":" + port;
    }
}
