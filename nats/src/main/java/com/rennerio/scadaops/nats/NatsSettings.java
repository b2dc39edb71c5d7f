/*
 * Holds a validated NATS connection definition and builds it from a JSON body. parse() reads the
 * object through small typed readers, each applying a default, a type check and a bound. It
 * normalizes the servers list, then checks that only the declared auth method's credential fields
 * are present and that a CA certificate comes with tls. The record stores secret ids only, and the
 * runtime later resolves them and derives dial URLs and the client name from these fields. The
 * compact constructor only checks nulls and copies servers, so the field rules hold for instances
 * that parse() builds.
 */
package com.rennerio.scadaops.nats;

import com.rennerio.scadaops.driver.Json;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/// A NATS connection's secret-free definition: what the operator wrote,
/// validated. Credentials are secret ids, never values.
record NatsSettings(String name,
                    boolean enabled,
                    List<String> servers,
                    Mode mode,
                    Auth auth,
                    String username,
                    UUID passwordSecretId,
                    UUID tokenSecretId,
                    UUID credentialsSecretId,
                    boolean tls,
                    UUID caCertificateSecretId,
                    String clientName,
                    int connectTimeoutMs,
                    int requestTimeoutMs,
                    int reconnectWaitMs,
                    int ackWaitMs) {

    /// CORE is plain core NATS: at-most-once. JETSTREAM uses durable streams
    /// with acknowledgements, which need a server with JetStream enabled.
    enum Mode { CORE, JETSTREAM }

    /// How the connection authenticates to the server.
    enum Auth { NONE, USER_PASSWORD, TOKEN, CREDENTIALS }

    /// The connection body's JSON schema.
    static final String SCHEMA_JSON = """
        {"$schema":"https://json-schema.org/draft/2020-12/schema",
         "$id":"https://vendor.example/schemas/nats/connection-1.json",
         "title":"NATS connection","type":"object","additionalProperties":false,
         "required":["name","servers"],
         "properties":{
          "name":{"type":"string","minLength":1,"maxLength":256},
          "enabled":{"type":"boolean","default":true},
          "servers":{"type":"string","minLength":1,"maxLength":2048,
            "description":"host:port[,host:port...], each optionally with a nats:// or tls:// scheme"},
          "mode":{"enum":["CORE","JETSTREAM"],"default":"CORE",
            "description":"CORE: at-most-once core NATS; JETSTREAM: durable streams with acknowledgements (the server must have JetStream enabled)"},
          "auth":{"enum":["NONE","USER_PASSWORD","TOKEN","CREDENTIALS"],"default":"NONE"},
          "username":{"type":["string","null"],"maxLength":256},
          "passwordSecretId":{"type":["string","null"],"format":"uuid"},
          "tokenSecretId":{"type":["string","null"],"format":"uuid"},
          "credentialsSecretId":{"type":["string","null"],"format":"uuid",
            "description":"A .creds file (user JWT and NKey seed) stored as a secret"},
          "tls":{"type":"boolean","default":false},
          "caCertificateSecretId":{"type":["string","null"],"format":"uuid"},
          "clientName":{"type":["string","null"],"minLength":1,"maxLength":200},
          "connectTimeoutMs":{"type":"integer","minimum":1000,"maximum":300000,"default":10000},
          "requestTimeoutMs":{"type":"integer","minimum":1000,"maximum":300000,"default":30000},
          "reconnectWaitMs":{"type":"integer","minimum":100,"maximum":60000,"default":2000},
          "ackWaitMs":{"type":"integer","minimum":1000,"maximum":3600000,"default":30000,
            "description":"JETSTREAM: how long a delivery may stay unacknowledged before the server redelivers it"}}}
        """;

    /**
     * The keys parse() accepts. Any other top-level key is rejected, which mirrors
     * additionalProperties false in the schema.
     */
    private static final Set<String> FIELDS = Set.of("name", "enabled", "servers", "mode", "auth",
            "username", "passwordSecretId", "tokenSecretId", "credentialsSecretId", "tls",
            "caCertificateSecretId", "clientName", "connectTimeoutMs", "requestTimeoutMs",
            "reconnectWaitMs", "ackWaitMs");

    /**
     * List.copyOf makes servers unmodifiable and rejects null elements. The other field rules are
     * enforced by parse(), not here.
     */
    NatsSettings {
        Objects.requireNonNull(name);
        servers = List.copyOf(servers);
        Objects.requireNonNull(mode);
        Objects.requireNonNull(auth);
    }

    /// The NATS client name: the configured one, or "scadaops-" followed by
    /// the first eight characters of the resource id.
    String effectiveClientName(UUID resourceId) {
        // For example, resource id 0f1e2d3c-0000-0000-0000-000000000000 gives scadaops-0f1e2d3c,
        // the UUID's first hex group.
        return clientName != null ? clientName : "scadaops-" + resourceId.toString().substring(0, 8);
    }

    /// The server URLs the client dials: each bare host:port expanded with
    /// the scheme TLS implies.
    List<String> urls() {
        List<String> out = new ArrayList<>();
        for (String server : servers) {
            out.add((tls ? "tls://" : "nats://") + server);
        }
        return out;
    }

    boolean durable() {
        return mode == Mode.JETSTREAM;
    }

    /// Parses and validates the body's JSON. Every failure is an
    /// IllegalArgumentException naming the offending field.
    static NatsSettings parse(String body) {
        Object parsed;
        try {
            // Json.parse failures are rethrown with a connection-level message, so every parse
            // error reaches callers as one exception type.
            parsed = Json.parse(body);
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("connection is not valid JSON: " + invalid.getMessage());
        }
        if (!(parsed instanceof Map<?, ?> o)) {
            throw new IllegalArgumentException("connection must be an object");
        }
        // Unknown keys are checked before any value, so a misspelled key fails even when required
        // fields are also missing.
        for (Object key : o.keySet()) {
            if (!FIELDS.contains(String.valueOf(key))) {
                throw new IllegalArgumentException("connection." + key + " is not a known field");
            }
        }

        String name = text(o, "name", 256);
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("connection.name is required");
        }
        boolean enabled = bool(o, "enabled", true);
        String serverText = text(o, "servers", 2048);
        if (serverText == null || serverText.isBlank()) {
            throw new IllegalArgumentException("connection.servers is required");
        }
        boolean tls = bool(o, "tls", false);
        List<String> servers = servers(serverText, tls);
        Mode mode = enumeration(o, "mode", Mode.class, Mode.CORE, "CORE or JETSTREAM");
        Auth auth = enumeration(o, "auth", Auth.class, Auth.NONE,
            "NONE, USER_PASSWORD, TOKEN or CREDENTIALS");
        String username = text(o, "username", 256);
        UUID passwordSecretId = uuid(o, "passwordSecretId");
        UUID tokenSecretId = uuid(o, "tokenSecretId");
        UUID credentialsSecretId = uuid(o, "credentialsSecretId");
        UUID caCertificateSecretId = uuid(o, "caCertificateSecretId");
        String clientName = text(o, "clientName", 200);
        // The pattern rejects spaces and other punctuation. For example, "edge-01.a" passes and
        // "edge 01" fails.
        if (clientName != null && (clientName.isBlank() || !clientName.matches("[A-Za-z0-9._-]+"))) {
            throw new IllegalArgumentException("connection.clientName must be letters, digits, '.', '_' or '-'");
        }
        // The casts are lossless because each maximum fits an int and integer() checks the range
        // before narrowing.
        int connectTimeoutMs = (int) integer(o, "connectTimeoutMs", 10_000, 1_000, 300_000);
        int requestTimeoutMs = (int) integer(o, "requestTimeoutMs", 30_000, 1_000, 300_000);
        int reconnectWaitMs = (int) integer(o, "reconnectWaitMs", 2_000, 100, 60_000);
        int ackWaitMs = (int) integer(o, "ackWaitMs", 30_000, 1_000, 3_600_000);

        // Reject credentials the declared auth would never send.
        switch (auth) {
            case USER_PASSWORD -> {
                // An empty username counts as missing here. For the other modes, any username,
                // even an empty one, is a stray field.
                if (username == null || username.isEmpty() || passwordSecretId == null) {
                    throw new IllegalArgumentException("connection.USER_PASSWORD needs username and passwordSecretId");
                }
                if (tokenSecretId != null || credentialsSecretId != null) {
                    throw otherAuth(auth);
                }
            }
            case TOKEN -> {
                if (tokenSecretId == null) {
                    throw new IllegalArgumentException("connection.TOKEN needs tokenSecretId");
                }
                if (username != null || passwordSecretId != null || credentialsSecretId != null) {
                    throw otherAuth(auth);
                }
            }
            case CREDENTIALS -> {
                if (credentialsSecretId == null) {
                    throw new IllegalArgumentException("connection.CREDENTIALS needs credentialsSecretId");
                }
                if (username != null || passwordSecretId != null || tokenSecretId != null) {
                    throw otherAuth(auth);
                }
            }
            case NONE -> {
                if (username != null || passwordSecretId != null
                    || tokenSecretId != null || credentialsSecretId != null) {
                    throw otherAuth(auth);
                }
            }
        }
        // The CA secret is used only with TLS, so setting it without tls is refused rather than
        // ignored.
        if (!tls && caCertificateSecretId != null) {
            throw new IllegalArgumentException("connection.caCertificateSecretId needs tls");
        }
        return new NatsSettings(name, enabled, servers, mode, auth, username, passwordSecretId,
            tokenSecretId, credentialsSecretId, tls, caCertificateSecretId, clientName,
            connectTimeoutMs, requestTimeoutMs, reconnectWaitMs, ackWaitMs);
    }

    private static IllegalArgumentException otherAuth(Auth auth) {
        return new IllegalArgumentException("connection.auth " + auth + " takes only its own credential fields");
    }

    /// Parses the comma-separated servers field into distinct host:port
    /// entries with the scheme prefix stripped; the URL shape is derived at
    /// dial time.
    static List<String> servers(String text, boolean tls) {
        Set<String> out = new LinkedHashSet<>();
        // String.split drops trailing empty pieces, so "a:4222," yields one entry. An empty middle
        // piece, as in "a:1,,b:2", fails the host:port check, and "," yields nothing and hits the
        // count check.
        for (String raw : text.split(",")) {
            String server = raw.strip();
            if (server.startsWith("nats://")) {
                server = server.substring("nats://".length());
            } else if (server.startsWith("tls://")) {
                if (!tls) {
                    throw new IllegalArgumentException("connection.servers entry '" + server
                        + "' uses tls:// but tls is off");
                }
                server = server.substring("tls://".length());
            }
            // The last colon splits host from port, so bracketed IPv6 works: [::1]:4222 gives host
            // [::1] and port 4222. A missing colon (-1), a leading colon or a trailing colon is
            // rejected.
            int colon = server.lastIndexOf(':');
            if (colon <= 0 || colon == server.length() - 1) {
                throw new IllegalArgumentException("connection.servers entry '" + server + "' is not host:port");
            }
            String host = server.substring(0, colon);
            // The host is either letters, digits, dots and hyphens, or a bracketed IPv6 literal.
            // Underscores, paths and user info fail.
            if (!host.matches("[A-Za-z0-9.\\-]+|\\[[0-9A-Fa-f:.]+\\]")) {
                throw new IllegalArgumentException("connection.servers entry '" + server + "' has an invalid host");
            }
            int port;
            try {
                port = Integer.parseInt(server.substring(colon + 1));
            } catch (NumberFormatException notNumber) {
                // A non-numeric port becomes -1, so it fails the same range check with one
                // message.
                port = -1;
            }
            if (port < 1 || port > 65_535) {
                throw new IllegalArgumentException("connection.servers entry '" + server + "' needs a port 1 to 65535");
            }
            out.add(server);
        }
        // The 32-server limit counts distinct entries, after duplicates are removed.
        if (out.isEmpty() || out.size() > 32) {
            throw new IllegalArgumentException("connection.servers names 1 to 32 servers");
        }
        return new ArrayList<>(out);
    }

    private static <E extends Enum<E>> E enumeration(Map<?, ?> o, String key, Class<E> type, E fallback,
                                                     String choices) {
        // Enum names are capped at 32 chars and matched case-sensitively, so "core" is rejected
        // with the list of choices.
        String text = text(o, key, 32);
        if (text == null) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, text);
        } catch (IllegalArgumentException unknown) {
            throw new IllegalArgumentException("connection." + key + " must be " + choices);
        }
    }

    private static String text(Map<?, ?> o, String key, int max) {
        Object v = o.get(key);
        // An absent key, or one mapped to null, reads as null, so each caller applies its own
        // default or required check.
        if (v == null) {
            return null;
        }
        if (!(v instanceof String s)) {
            throw new IllegalArgumentException("connection." + key + " must be a string");
        }
        // Length is counted in UTF-16 chars, not bytes.
        if (s.length() > max) {
            throw new IllegalArgumentException("connection." + key + " is longer than " + max);
        }
        return s;
    }

    private static boolean bool(Map<?, ?> o, String key, boolean fallback) {
        Object v = o.get(key);
        // As with text(), a missing or null value takes the fallback rather than failing.
        if (v == null) {
            return fallback;
        }
        if (!(v instanceof Boolean b)) {
            throw new IllegalArgumentException("connection." + key + " must be true or false");
        }
        return b;
    }

    private static long integer(Map<?, ?> o, String key, long fallback, long min, long max) {
        Object v = o.get(key);
        if (v == null) {
            return fallback;
        }
        // Numbers must arrive as BigDecimal. Stripping trailing zeros lets 2000.0 or 2E+3 count as
        // integers, while 2000.5 fails.
        if (!(v instanceof BigDecimal n) || n.stripTrailingZeros().scale() > 0) {
            throw new IllegalArgumentException("connection." + key + " must be an integer");
        }
        // The range is compared in BigDecimal before longValue, so a huge value such as 1E+30 is
        // rejected instead of wrapping.
        if (n.compareTo(BigDecimal.valueOf(min)) < 0 || n.compareTo(BigDecimal.valueOf(max)) > 0) {
            throw new IllegalArgumentException("connection." + key + " must be " + min + " to " + max);
        }
        return n.longValue();
    }

    private static UUID uuid(Map<?, ?> o, String key) {
        // The 64-char cap applies before UUID.fromString, and any string within it must still
        // parse as a UUID.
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
