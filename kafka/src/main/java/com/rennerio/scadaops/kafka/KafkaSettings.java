/*
 * Parses and validates a Kafka connection's JSON into an immutable record. parse requires an
 * object with only known keys and reads each field through typed helpers that throw
 * IllegalArgumentException naming the field. It then splits the bootstrap servers and enforces
 * cross-field rules tying the credentials to a SASL protocol and the CA reference to a TLS one.
 * The record holds only secret ids; KafkaRuntime resolves them and uses servers(),
 * effectiveClientId() and the Protocol predicates to build client properties.
 */
package com.rennerio.scadaops.kafka;

import com.rennerio.scadaops.driver.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * {@code connection_json} for a Kafka connection: how to reach the cluster and
 * how to authenticate. {@link #parse} validates every field, because this is
 * what {@link KafkaRuntime} builds a client from — a secret is referenced by its
 * id, never carried in it.
 */
record KafkaSettings(String name, boolean enabled, List<String> bootstrapServers, Protocol securityProtocol,
                     Mechanism saslMechanism, String username, UUID passwordSecretId, UUID caCertificateSecretId,
                     String clientId, int requestTimeoutMs) {

    /** The wire security of the connection. */
    enum Protocol {
        PLAINTEXT, SSL, SASL_PLAINTEXT, SASL_SSL;

        /**
         * True for the two SASL protocols; KafkaRuntime then adds the SASL mechanism and login
         * configuration.
         */
        boolean sasl() {
            return this == SASL_PLAINTEXT || this == SASL_SSL;
        }

        /**
         * True for the two TLS protocols, the only ones allowed to carry a CA certificate
         * reference.
         */
        boolean tls() {
            return this == SSL || this == SASL_SSL;
        }
    }

    /** How the client proves who it is. */
    enum Mechanism {
        PLAIN("PLAIN"), SCRAM_SHA_256("SCRAM-SHA-256"), SCRAM_SHA_512("SCRAM-SHA-512");

        /**
         * The mechanism name as JSON and Kafka spell it, with hyphens, unlike the constant name.
         */
        final String text;

        Mechanism(String text) {
            this.text = text;
        }

        /**
         * Matches exactly and with case, returning null for anything else, so SCRAM_SHA_256 or
         * plain is rejected by parse.
         */
        static Mechanism of(String text) {
            for (Mechanism m : values()) {
                if (m.text.equals(text)) {
                    return m;
                }
            }
            return null;
        }
    }

    /**
     * The only keys parse accepts; any other key in the object rejects the whole connection.
     */
    private static final Set<String> FIELDS = Set.of("name", "enabled", "bootstrapServers", "securityProtocol",
            "saslMechanism", "username", "passwordSecretId", "caCertificateSecretId", "clientId", "requestTimeoutMs");

    /** The schema a {@code connection_json} must satisfy. */
    static final String SCHEMA_JSON = """
            {"$schema":"https://json-schema.org/draft/2020-12/schema",
             "$id":"https://vendor.example/schemas/kafka/connection-1.json",
             "title":"Kafka connection","type":"object","additionalProperties":false,
             "required":["name","bootstrapServers"],
             "properties":{
              "name":{"type":"string","minLength":1,"maxLength":256},
              "enabled":{"type":"boolean","default":true},
              "bootstrapServers":{"type":"string","minLength":1,"maxLength":2048,
                "description":"host:port[,host:port...]"},
              "securityProtocol":{"enum":["PLAINTEXT","SSL","SASL_PLAINTEXT","SASL_SSL"],
                "default":"PLAINTEXT"},
              "saslMechanism":{"enum":["PLAIN","SCRAM-SHA-256","SCRAM-SHA-512"],"default":"PLAIN"},
              "username":{"type":["string","null"],"maxLength":256},
              "passwordSecretId":{"type":["string","null"],"format":"uuid"},
              "caCertificateSecretId":{"type":["string","null"],"format":"uuid"},
              "clientId":{"type":["string","null"],"minLength":1,"maxLength":200},
              "requestTimeoutMs":{"type":"integer","minimum":1000,"maximum":300000,"default":30000}}}
            """;

    /**
     * List.copyOf makes the list immutable and rejects null entries. username, the secret ids and
     * clientId may be null.
     */
    KafkaSettings {
        Objects.requireNonNull(name);
        bootstrapServers = List.copyOf(bootstrapServers);
        Objects.requireNonNull(securityProtocol);
        Objects.requireNonNull(saslMechanism);
    }

    /** The configured client id, or a short and stable one from the identity. */
    String effectiveClientId(UUID resourceId) {
        // Example: an id beginning 1a2b3c4d gives scadaops-1a2b3c4d.
        return clientId != null ? clientId : "scadaops-" + resourceId.toString().substring(0, 8);
    }

    /** The servers as the client takes them. */
    String servers() {
        // Joins the servers with commas in the operator's order, without spaces.
        return String.join(",", bootstrapServers);
    }

    static KafkaSettings parse(String body) {
        Object parsed;
        try {
            parsed = Json.parse(body);
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("connection is not valid JSON: " + invalid.getMessage());
        }
        if (!(parsed instanceof Map<?, ?> o)) {
            throw new IllegalArgumentException("connection must be an object");
        }
        // Unknown keys are checked before any value, so a misspelt field is reported even when
        // other fields are also invalid.
        for (Object key : o.keySet()) {
            if (!FIELDS.contains(String.valueOf(key))) {
                throw new IllegalArgumentException("connection." + key + " is not a known field");
            }
        }
        String name = text(o, "name", 256);
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("connection.name is required");
        }
        // Absent means enabled.
        boolean enabled = bool(o, "enabled", true);

        String servers = text(o, "bootstrapServers", 2048);
        if (servers == null || servers.isBlank()) {
            throw new IllegalArgumentException("connection.bootstrapServers is required");
        }
        List<String> bootstrap = servers(servers);

        String protocolText = text(o, "securityProtocol", 32);
        Protocol protocol;
        try {
            // valueOf is case-sensitive, so ssl is rejected. Absent means PLAINTEXT.
            protocol = protocolText == null ? Protocol.PLAINTEXT : Protocol.valueOf(protocolText);
        } catch (IllegalArgumentException unknown) {
            throw new IllegalArgumentException("connection.securityProtocol must be PLAINTEXT, SSL, "
                    + "SASL_PLAINTEXT or SASL_SSL");
        }
        String mechanismText = text(o, "saslMechanism", 32);
        // Defaults to PLAIN even for non-SASL protocols, where it is never used.
        Mechanism mechanism = mechanismText == null ? Mechanism.PLAIN : Mechanism.of(mechanismText);
        if (mechanism == null) {
            throw new IllegalArgumentException("connection.saslMechanism must be PLAIN, SCRAM-SHA-256 "
                    + "or SCRAM-SHA-512");
        }
        String username = text(o, "username", 256);
        UUID password = uuid(o, "passwordSecretId");
        UUID ca = uuid(o, "caCertificateSecretId");
        String clientId = text(o, "clientId", 200);
        // Restricts the id to letters, digits, dot, underscore and hyphen, and rejects an empty or
        // blank one.
        if (clientId != null && (clientId.isBlank() || !clientId.matches("[A-Za-z0-9._-]+"))) {
            throw new IllegalArgumentException(
                    "connection.clientId must be letters, digits, '.', '_' or '-'");
        }
        // The cast cannot overflow, since integer has already bounded the value to at most 300000.
        int timeout = (int) integer(o, "requestTimeoutMs", 30_000L, 1_000L, 300_000L);

        // Under SASL, both a non-empty username and a password reference are required.
        if (protocol.sasl() && (username == null || username.isEmpty() || password == null)) {
            throw new IllegalArgumentException("connection." + protocol
                    + " needs username and passwordSecretId");
        }
        // Without SASL, any credential is rejected rather than ignored.
        if (!protocol.sasl() && (username != null || password != null)) {
            throw new IllegalArgumentException("connection.username and passwordSecretId need "
                    + "SASL_PLAINTEXT or SASL_SSL");
        }
        if (!protocol.tls() && ca != null) {
            throw new IllegalArgumentException("connection.caCertificateSecretId needs SSL or "
                    + "SASL_SSL");
        }
        return new KafkaSettings(name, enabled, bootstrap, protocol, mechanism,
                username, password, ca, clientId, timeout);
    }

    static List<String> servers(String text) {
        // A LinkedHashSet keeps the operator's order and drops a repeat.
        Set<String> out = new java.util.LinkedHashSet<>();
        for (String raw : text.split(",")) {
            String server = raw.strip();
            // The last colon is taken, so [::1]:9092 splits into the host [::1] and the port 9092.
            int colon = server.lastIndexOf(':');
            // Rejects an entry with no colon or an empty host (colon at 0 or absent), and one with
            // an empty port (colon last).
            if (colon <= 0 || colon == server.length() - 1) {
                throw new IllegalArgumentException(
                        "connection.bootstrapServers entry '" + server + "' is not host:port");
            }
            String host = server.substring(0, colon);
            // A host name, a dotted address or a bracketed IPv6 address.
            if (!host.matches("[A-Za-z0-9.\\-]+|\\[[0-9A-Fa-f:.]+\\]")) {
                throw new IllegalArgumentException("connection.bootstrapServers entry '"
                        + server + "' has an invalid host");
            }
            int port;
            try {
                // A port too large for an int throws NumberFormatException and becomes -1, which
                // the range check rejects.
                port = Integer.parseInt(server.substring(colon + 1));
            } catch (NumberFormatException notNumber) {
                port = -1;
            }
            if (port < 1 || port > 0xFFFF) {
                throw new IllegalArgumentException("connection.bootstrapServers entry '"
                        + server + "' needs a port 1 to 65535");
            }
            // Duplicates are exact text matches after stripping, so A:1 and a:1 are both kept.
            out.add(server);
        }
        // Counts distinct entries: at most 32 after duplicates are dropped.
        if (out.isEmpty() || out.size() > 32) {
            throw new IllegalArgumentException("connection.bootstrapServers names 1 to 32 servers");
        }
        return new ArrayList<>(out);
    }

    /**
     * Returns null when o.get yields null. Any non-string value, number or boolean alike, is
     * rejected.
     */
    private static String text(Map<?, ?> o, String key, int max) {
        Object v = o.get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof String s) {
            if (s.length() > max) {
                throw new IllegalArgumentException("connection." + key + " is longer than " + max);
            }
            return s;
        }
        throw new IllegalArgumentException("connection." + key + " must be a string");
    }

    private static boolean bool(Map<?, ?> o, String key, boolean fallback) {
        Object v = o.get(key);
        if (v == null) {
            return fallback;
        }
        if (v instanceof Boolean b) {
            return b;
        }
        throw new IllegalArgumentException("connection." + key + " must be true or false");
    }

    /**
     * Only a BigDecimal whose value is whole counts: 30000.0 is accepted, 30000.5 is rejected.
     * Bounds are compared before longValue, so a huge value is rejected rather than wrapped.
     */
    private static long integer(Map<?, ?> o, String key, long fallback, long min, long max) {
        Object v = o.get(key);
        if (v == null) {
            return fallback;
        }
        if (v instanceof java.math.BigDecimal n && n.stripTrailingZeros().scale() <= 0) {
            if (n.compareTo(java.math.BigDecimal.valueOf(min)) < 0
                    || n.compareTo(java.math.BigDecimal.valueOf(max)) > 0) {
                throw new IllegalArgumentException("connection." + key + " must be " + min + " to " + max);
            }
            return n.longValue();
        }
        throw new IllegalArgumentException("connection." + key + " must be an integer");
    }

    private static UUID uuid(Map<?, ?> o, String key) {
        // Capped at 64 characters before UUID.fromString.
        String s = text(o, key, 64);
        if (s == null) {
            return null;
        }
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("connection." + key + " must be a UUID");
        }
    }
}
