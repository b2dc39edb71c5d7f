/*
 * Turns an MQTT connection JSON payload into an immutable tree of records, filling in defaults for
 * absent members and rejecting bad, out-of-range or conflicting ones with errors. parse reads the
 * top-level object through Json.Obj and hands the server URI to endpoint and each discovery filter
 * to checkFilter. Each nested object (tls, will, topicWrites, topicDiscovery) is read completely
 * and finished before the top-level object is finished. The finished settings give the effective
 * client id, whether TLS is used and the Sparkplug STATE topic, and statePayload builds the
 * message sent on that topic. SCHEMA_JSON describes the same payload as a JSON schema.
 */
package com.rennerio.scadaops.mqtt;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Parsed form of an MQTT connection payload. Secret references (password,
 * CA certificate, client certificate and key) are UUIDs only.
 *
 * <p>With {@link #sparkplugHostId} set the connection acts as a Sparkplug B
 * host application: {@link #stateTopic()} names its STATE topic.</p>
 */
record ConnectionSettings(String name, boolean enabled, Endpoint endpoint, Version mqttVersion,
        String clientId, int keepAliveSeconds, boolean cleanStart, long sessionExpirySeconds,
        String username, UUID passwordSecretId, Tls tls, Will will, int connectTimeoutMs,
        int reconnectMinMs, int reconnectMaxMs, String sparkplugHostId, boolean sparkplugDiscovery,
        TopicWrites topicWrites, TopicDiscovery topicDiscovery) {

    /**
     * The text of each constant is the spelling that parse accepts for it in mqttVersion, and "5"
     * is the default.
     */
    enum Version {
        V3_1_1("3.1.1"), V5("5");

        final String text;

        Version(String text) {
            this.text = text;
        }
    }

    /** scheme://host:port + websocket path, scheme in lowercase. */
    record Endpoint(String scheme, String host, int port, String path) {
        /**
         * Only ssl and wss imply TLS. This relies on endpoint() having already lowercased the
         * scheme, so "SSL" in the config still matches.
         */
        boolean tls() {
            return scheme.equals("ssl") || scheme.equals("wss");
        }

        /**
         * ws and wss are the WebSocket transports, and only they keep a non-empty path after
         * endpoint().
         */
        boolean webSocket() {
            return scheme.equals("ws") || scheme.equals("wss");
        }

        /** Canonical URI, e.g. "ssl://host:8883". */
        @Override
        public String toString() {
            return scheme + "://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + port + path;
        }
    }

    record Tls(boolean enabled, UUID caCertificateSecretId, UUID clientCertificateSecretId,
            UUID clientKeySecretId, boolean verifyHostname) {
        /**
         * This is used when the config has no tls object: off unless the scheme is ssl or wss
         * (parse then turns it on), no CA or client secrets, and hostname verification on.
         */
        static final Tls DEFAULT = new Tls(false, null, null, null, true);
    }

    /**
     * parse keeps qos to 0 or 1 and checks the topic with Topics.checkPublishTopic before building
     * this.
     */
    record Will(String topic, String payload, int qos, boolean retain) {}

    /**
     * Writes through topic (non-Sparkplug) tag addresses: the value is
     * published to the address's topic; with a JSON pointer, into the
     * topic's last payload. Disabled by default.
     */
    record TopicWrites(boolean enabled, Payload payload, int qos, boolean retain) {
        /**
         * This is used when topicWrites is absent. Its payload, qos and retain match the
         * per-member defaults that parse applies when the object is present but members are
         * missing.
         */
        static final TopicWrites DISABLED = new TopicWrites(false, Payload.VALUE, 1, false);

        enum Payload {
            /** The bare value as JSON literal ("true", "42.5", "\"on\""). */
            VALUE,
            /** The UNS object: {value, quality, timestamp}. */
            JSON
        }
    }

    /**
     * Plain-topic learning under the given filters: a retained-topic walk on
     * connect — the broker delivers every retained message at once, live
     * topics follow as they publish — so the browser lists the topics as a
     * tree with their last payloads, and JSON payloads expand into members.
     * Disabled by default.
     */
    record TopicDiscovery(boolean enabled, List<String> filters, int maxTopics) {
        /**
         * This is used when topicDiscovery is absent. It watches every topic through "#" and keeps
         * at most 5000.
         */
        static final TopicDiscovery DISABLED =
                new TopicDiscovery(false, List.of("#"), 5000);

        TopicDiscovery {
            // The copy is unmodifiable and rejects null elements, so later changes to the caller's
            // list never show up in the settings.
            filters = List.copyOf(filters);
        }
    }

    /**
     * Only these components must be non-null. clientId, username, passwordSecretId, will and
     * sparkplugHostId are null when the config leaves them out.
     */
    ConnectionSettings {
        Objects.requireNonNull(name);
        Objects.requireNonNull(endpoint);
        Objects.requireNonNull(mqttVersion);
        Objects.requireNonNull(tls);
        Objects.requireNonNull(topicWrites);
        Objects.requireNonNull(topicDiscovery);
    }

    /** The id to use when the config names none: stable per resource id. */
    String effectiveClientId(UUID resourceId) {
        // resourceId must be non-null when no clientId was configured. The fallback is the fixed
        // prefix plus the first eight hex digits of the UUID, so a resource id starting 123e4567
        // always gets the same id ending in "123e4567".
        return clientId != null ? clientId : "scadaops-" + resourceId.toString().substring(0, 8);
    }

    /** TLS is used when explicitly requested or the scheme implies it. */
    boolean tlsEnabled() {
        // For an ssl or wss endpoint this is true even if the tls component says disabled,
        // although parse already forces enabled in that case.
        return tls.enabled() || endpoint.tls();
    }

    /**
     * Reads members in a fixed order and throws on the first invalid one. Nested objects are
     * finished before the top level, and the cross-member rules (client certificate and key
     * together, reconnect order, Sparkplug host versus will) are checked only after the members
     * involved are read.
     */
    static ConnectionSettings parse(String config) {
        Json.Obj o = Json.Obj.parse("connection", config);

        String name = o.required("name", 256);
        boolean enabled = o.bool("enabled", true);
        Endpoint endpoint = endpoint(o.required("serverUri", 2048));

        // The match is exact and case-sensitive, so "5.0" or "v5" is rejected.
        Version mqttVersion = switch (o.string("mqttVersion", "5", 8)) {
            case "5" -> Version.V5;
            case "3.1.1" -> Version.V3_1_1;
            default -> throw o.bad("mqttVersion", "must be \"3.1.1\" or \"5\"");
        };

        String clientId = o.string("clientId", null, 256);
        // An explicit empty string is treated differently from an absent member: absent falls back
        // to effectiveClientId, but empty is rejected, as is any NUL character.
        if (clientId != null && (clientId.isEmpty() || clientId.indexOf(0) >= 0)) {
            throw o.bad("clientId", "must be a non-empty string without NUL characters");
        }
        // The 0..65535 range fits an int, so the cast cannot overflow. A value of 0 is accepted.
        int keepAlive = (int) o.integer("keepAliveSeconds", 30, 0, 65535);
        boolean cleanStart = o.bool("cleanStart", true);
        // The upper bound is 2^32−1, which does not fit an int, so this value stays a long.
        long sessionExpiry = o.integer("sessionExpirySeconds", 0, 0, 4294967295L);

        String username = o.string("username", null, 256);
        UUID password = o.uuid("passwordSecretId");

        Tls tls = Tls.DEFAULT;
        Json.Obj t = o.object("tls");
        if (t != null) {
            tls = new Tls(t.bool("enabled", true), t.uuid("caCertificateSecretId"),
                    t.uuid("clientCertificateSecretId"), t.uuid("clientKeySecretId"),
                    t.bool("verifyHostname", true));
            t.done();
            // This rejects a client certificate without a key, or a key without a certificate.
            // Both absent means no client authentication.
            if ((tls.clientCertificateSecretId() == null) != (tls.clientKeySecretId() == null)) {
                throw new IllegalArgumentException("connection.tls needs both clientCertificateSecretId"
                        + " and clientKeySecretId, or neither");
            }
        }
        // An ssl or wss scheme overrides "enabled": false but keeps the configured secrets and
        // hostname setting, so tls.enabled() agrees with the scheme.
        if (endpoint.tls() && !tls.enabled()) {
            tls = new Tls(true, tls.caCertificateSecretId(), tls.clientCertificateSecretId(),
                    tls.clientKeySecretId(), tls.verifyHostname());
        }

        Will will = null;
        Json.Obj w = o.object("will");
        if (w != null) {
            String topic = w.required("topic", 1024);
            // Topic errors from Topics are rethrown through w.bad so that the message names the
            // will's topic member.
            try {
                Topics.checkPublishTopic(topic);
            } catch (IllegalArgumentException e) {
                throw w.bad("topic", e.getMessage());
            }
            // Defaults are an empty payload, qos 1 and retained.
            will = new Will(topic, w.string("payload", "", 65536),
                    (int) w.integer("qos", 1, 0, 1), w.bool("retain", true));
            w.done();
        }

        int connectTimeout = (int) o.integer("connectTimeoutMs", 10000, 100, 120_000);
        int reconnectMin = (int) o.integer("reconnectMinMs", 1000, 100, 600_000);
        int reconnectMax = (int) o.integer("reconnectMaxMs", 30000, 100, 600_000);
        // Equal values are allowed, but for example reconnectMinMs 5000 with reconnectMaxMs 2000
        // is rejected.
        if (reconnectMax < reconnectMin) {
            throw o.bad("reconnectMaxMs", "must not be smaller than reconnectMinMs");
        }

        String sparkplugHostId = o.string("sparkplugHostId", null, 256);
        // The id pattern comes from PublisherSettings. The error message states the rule:
        // non-empty and free of '/', '+' and '#'.
        if (sparkplugHostId != null && !PublisherSettings.SPARKPLUG_ID.matcher(sparkplugHostId).matches()) {
            throw o.bad("sparkplugHostId", "must be non-empty without '/', '+' or '#'");
        }
        // A Sparkplug host connection's will is its STATE message, so a configured will is
        // rejected rather than silently replaced.
        if (sparkplugHostId != null && will != null) {
            throw o.bad("sparkplugHostId", "cannot be combined with a custom will (the STATE is the Will)");
        }
        boolean sparkplugDiscovery = o.bool("sparkplugDiscovery", false);

        TopicWrites topicWrites = TopicWrites.DISABLED;
        Json.Obj tw = o.object("topicWrites");
        if (tw != null) {
            // Only the exact uppercase spellings are accepted.
            TopicWrites.Payload payload = switch (tw.string("payload", "VALUE", 16)) {
                case "VALUE" -> TopicWrites.Payload.VALUE;
                case "JSON" -> TopicWrites.Payload.JSON;
                default -> throw tw.bad("payload", "must be \"VALUE\" or \"JSON\"");
            };
            topicWrites = new TopicWrites(tw.bool("enabled", false), payload,
                    (int) tw.integer("qos", 1, 0, 1), tw.bool("retain", false));
            tw.done();
        }

        TopicDiscovery topicDiscovery = TopicDiscovery.DISABLED;
        Json.Obj td = o.object("topicDiscovery");
        if (td != null) {
            List<String> filters = td.strings("filters", List.of("#"), 16, 1024);
            // An explicit empty array falls back to watching everything, the same as an absent
            // filters member.
            if (filters.isEmpty()) filters = List.of("#");
            for (String f : filters) {
                try {
                    // The failing filter is quoted in front of the reason, for example "'a/#/b'
                    // has '#' before the last level".
                    checkFilter(f);
                } catch (IllegalArgumentException e) {
                    throw td.bad("filters", "'" + f + "' " + e.getMessage());
                }
            }
            topicDiscovery = new TopicDiscovery(td.bool("enabled", false), filters,
                    (int) td.integer("maxTopics", 5000, 1, 50_000));
            td.done();
        }

        // The top-level object is finished only after every member, nested objects included, has
        // been read.
        o.done();
        return new ConnectionSettings(name, enabled, endpoint, mqttVersion, clientId, keepAlive,
                cleanStart, sessionExpiry, username, password, tls, will,
                connectTimeout, reconnectMin, reconnectMax,
                sparkplugHostId, sparkplugDiscovery, topicWrites, topicDiscovery);
    }

    /** The Sparkplug B STATE topic for this connection's host, or null. */
    String stateTopic() {
        // For example, host id plant1 gives "spBv1.0/STATE/plant1".
        return sparkplugHostId == null ? null : "spBv1.0/STATE/" + sparkplugHostId;
    }

    /** Sparkplug B STATE payload as a plain JSON document. */
    static byte[] statePayload(boolean online, long timestampMs) {
        // The document is built by concatenation without escaping. For example, true and 1234 give
        // {"online":true,"timestamp":1234} in UTF-8.
        return ("{\"online\":" + online + ",\"timestamp\":" + timestampMs + "}")
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A subscription filter: valid MQTT topic filter — '#' only as the last
     * full level, '+' only as a full level.
     */
    static void checkFilter(String filter) {
        // An empty or NUL-containing filter is rejected before the levels are examined.
        if (filter.isEmpty()) {
            throw new IllegalArgumentException("must not be empty");
        }
        if (filter.indexOf(0) >= 0) {
            throw new IllegalArgumentException("must not contain NUL");
        }
        // The limit of -1 keeps trailing empty levels, so "a/" splits into "a" and "". Empty
        // levels pass the checks below.
        String[] levels = filter.split("/", -1);
        for (int i = 0; i < levels.length; i++) {
            String level = levels[i];
            // '#' must be the last level, so "a/#" passes and "a/#/b" fails.
            if (level.equals("#") && i != levels.length - 1) {
                throw new IllegalArgumentException("has '#' before the last level");
            }
            // A level may be a lone wildcard or contain none. For example, "sensors/+/temp"
            // passes, while "sensors/t+" and "a/b#" fail.
            if (!level.equals("#") && !level.equals("+")
                    && (level.indexOf('#') >= 0 || level.indexOf('+') >= 0)) {
                throw new IllegalArgumentException("mixes a wildcard with other characters in a level");
            }
        }
    }

    /** Accepts tcp|ssl://host:port and ws|wss://host:port/path. */
    static Endpoint endpoint(String serverUri) {
        URI uri;
        try {
            uri = new URI(serverUri);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("connection.serverUri is not a valid URI");
        }
        // A URI without a scheme becomes the empty string and then fails the set check below.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!Set.of("tcp", "ssl", "ws", "wss").contains(scheme)) {
            throw new IllegalArgumentException(
                    "connection.serverUri scheme must be tcp, ssl, ws or wss");
        }
        // Credentials in the URI are refused, so they come only from username and
        // passwordSecretId.
        if (uri.getUserInfo() != null) {
            throw new IllegalArgumentException(
                    "connection.serverUri must not carry credentials; use username and passwordSecretId");
        }
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("connection.serverUri needs a host");
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1); // URI keeps IPv6 brackets in the host
        }
        // getPort returns -1 when the URI names no port, which selects the default for the scheme.
        // An explicit port outside 1..65535 fails the range check below.
        int port = uri.getPort();
        if (port == -1) {
            port = switch (scheme) {
                case "tcp" -> 1883;
                case "ssl" -> 8883;
                case "ws" -> 80;
                default -> 443; // wss
            };
        }
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("connection.serverUri port must be 1 to 65535");
        }
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (scheme.startsWith("ws") && path.isEmpty()) {
            path = "/mqtt";
        }
        // For tcp and ssl a bare "/" is tolerated and then dropped, but any longer path is an
        // error.
        if (!scheme.startsWith("ws") && !path.isEmpty() && !path.equals("/")) {
            throw new IllegalArgumentException("connection.serverUri path is only allowed for ws/wss");
        }
        if (!scheme.startsWith("ws")) {
            path = ""; // only websocket endpoints carry a path
        }
        // The raw query and fragment are checked after the path rules, so any query or fragment is
        // rejected for every scheme.
        if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("connection.serverUri must not have a query or fragment");
        }
        return new Endpoint(scheme, host, port, path);
    }

    /** Draft 2020-12 JSON schema of the connection payload. */
    static final String SCHEMA_JSON = """
            {"$schema":"https://json-schema.org/draft/2020-12/schema",
             "$id":"https://config.example/schemas/mqtt/connection-1.json",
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
