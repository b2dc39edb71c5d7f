/*
 * Connects pipeline stages to the MQTT, Kafka and NATS modules through shared helpers. Triggers
 * turn delivered bytes into output values with value and the Payload choice. Destinations queue
 * items whose payload is either raw text or an Envelope JSON string, and Publish turns each one
 * back into a MessagingService.Message. Every publish first resolves the configured connection
 * reference against the connection bodies Services reports, then fetches the running service of
 * that type; neither result is kept between items. Envelope.render and Envelope.parse share one
 * JSON shape, so a change to one must be mirrored in the other.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.messaging.MessagingService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Shared helpers of the messaging integrations: the three connection type ids, the rendering of delivered
 * payloads, the connection lookup (by id or by name), the queued message envelope and the publishing destination.
 */
final class Messaging {

    /**
     * Only static members and nested types live here, so the class is never instantiated.
     */
    private Messaging() {
    }

    /** The MQTT connection type. */
    static final NamespacedId MQTT = new NamespacedId("com.rennerio.scadaops.mqtt/connection");

    /** The Kafka connection type. */
    static final NamespacedId KAFKA = new NamespacedId("com.rennerio.scadaops.kafka/connection");

    /** The NATS connection type. */
    static final NamespacedId NATS = new NamespacedId("com.rennerio.scadaops.nats/connection");

    /** The connection type's display name, for diagnostics. */
    static String label(NamespacedId type) {
        // Any type other than Kafka or NATS, an unknown one included, is labelled MQTT, so the
        // label alone does not prove the type is one of the three.
        return type.equals(KAFKA) ? "Kafka" : type.equals(NATS) ? "NATS" : "MQTT";
    }

    /**
     * Resolves a configured connection reference to a connection id: the reference itself when it parses as an
     * id (checked against the known connections of {@code type} when there are any), else the first connection of
     * that type whose body carries the reference as its {@code name}. Fails when nothing matches.
     */
    static UUID resolve(Services services, NamespacedId type, String reference) {
        // Maps each known connection id of the type to its raw body text; an id reference is
        // checked against the keys and a name reference against the parsed bodies.
        Map<UUID, String> bodies = services.connections(type);
        UUID id = uuid(reference);
        if (id != null) {
            // With no known connections of the type the id is accepted unchecked. A reference that
            // parses as an id is never tried as a name, even when the id is unknown.
            if (!bodies.isEmpty() && !bodies.containsKey(id)) {
                throw new IllegalArgumentException("no " + label(type) + " connection '" + reference + "'");
            }
            return id;
        }
        // The first body in the map's iteration order whose name matches wins, so duplicate names
        // resolve to whichever entry comes first; the match is exact and case-sensitive.
        for (var entry : bodies.entrySet()) {
            try {
                if (Json.parse(entry.getValue()) instanceof Map<?, ?> m && reference.equals(m.get("name"))) {
                    return entry.getKey();
                }
            } catch (IllegalArgumentException notJson) {
                // A body that is not readable is skipped, not guessed at.
            }
        }
        // Thrown for both an unknown id and an unmatched name; Publish.send retries it, so a
        // connection created later can still take the item.
        throw new IllegalArgumentException("no " + label(type) + " connection '" + reference + "'");
    }

    /**
     * The running messaging service of {@code type}; fails as unavailable when its module is not running.
     */
    static MessagingService service(Services services, NamespacedId type) {
        // An absent provider is the only case reported as UNAVAILABLE.
        return services.messaging(type)
                .orElseThrow(() -> new Failure(
                        Failure.Code.UNAVAILABLE,
                        "the " + label(type) + " module is not running"));
    }

    /** The id inside a string reference, or {@code null} when it is not one. */
    static UUID uuid(String text) {
        try {
            // Any text UUID.fromString rejects, such as a plain connection name, yields null so
            // resolve goes on to a name match.
            return UUID.fromString(text);
        } catch (IllegalArgumentException notId) {
            return null;
        }
    }

    /** How a delivery's bytes render into the output document's {@code payload}. */
    enum Payload {
        /** The bytes must be JSON and project as such. */
        JSON,
        /** The bytes are UTF-8 text. */
        TEXT,
        /** Raw bytes as base64 text, the representation that makes no interpretation. */
        BASE64
    }

    /** The payload value of a delivery in the output document. */
    static Object value(byte[] bytes, Payload payload) {
        return switch (payload) {
            // Json.parse throws IllegalArgumentException on bytes that are not JSON;
            // MqttTrigger.events catches it per message. Malformed UTF-8 is replaced during
            // decoding, not reported.
            case JSON -> Json.parse(new String(bytes, StandardCharsets.UTF_8));
            case TEXT -> new String(bytes, StandardCharsets.UTF_8);
            // Standard base64 without line breaks, which the MIME decoder in Envelope.bytes also
            // reads.
            case BASE64 -> Base64.getEncoder().encodeToString(bytes);
        };
    }

    /**
     * A queued messaging destination item's envelope: the payload text (base64 when {@code base64} is set), an
     * optional record key and the message headers, flattened into one JSON string.
     */
    record Envelope(String value, boolean base64, String key, Map<String, String> headers) {

        /** Renders the queued string. */
        String render() {
            // The LinkedHashMap keeps the keys in the order value, base64, key, headers. Optional
            // entries are left out rather than written as false, null or empty.
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("value", value);
            if (base64) {
                out.put("base64", true);
            }
            // A null key is omitted and parse reads its absence back as null, so no key and an
            // empty key stay distinct.
            if (key != null) {
                out.put("key", key);
            }
            // headers must not be null, since isEmpty is called on it unconditionally.
            if (!headers.isEmpty()) {
                out.put("headers", new LinkedHashMap<>(headers));
            }
            return Json.render(out);
        }

        /** Parses a queued string back into an envelope. */
        static Envelope parse(String payload) {
            // Only a JSON object with a string value qualifies; a numeric value or any other shape
            // is refused below. Malformed JSON fails inside Json.parse.
            if (Json.parse(payload) instanceof Map<?, ?> m && m.get("value") instanceof String v) {
                Map<String, String> headers = new LinkedHashMap<>();
                if (m.get("headers") instanceof Map<?, ?> h) {
                    // Names and values are coerced with String.valueOf, so a number 5 becomes "5";
                    // a headers entry that is not an object is ignored.
                    h.forEach((name, value) -> headers.put(String.valueOf(name), String.valueOf(value)));
                }
                String key = m.get("key") instanceof String k ? k : null;
                // base64 holds only when the flag is literally the boolean true; a missing flag or
                // the string "true" means plain text. A non-string key becomes null.
                return new Envelope(v, Boolean.TRUE.equals(m.get("base64")), key, headers);
            }
            throw new IllegalArgumentException("the queued payload is not a message envelope");
        }

        /** The message bytes the envelope stands for. */
        byte[] bytes() {
            // The MIME decoder skips characters outside the base64 alphabet, such as line breaks,
            // but throws IllegalArgumentException on malformed input; Publish.send rejects that as
            // an invalid message.
            return base64 ? Base64.getMimeDecoder().decode(value) : value.getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * A publishing destination over a messaging connection: resolves the connection (by id or by name) and the
     * running service of its type, builds one message per queued item (the payload as stored, or the envelope
     * form) and classifies each publish: delivered, rejected (no topic, an invalid message, or an invalid
     * configuration reported by the service), or retry (no such connection, the module down, any other failure).
     * Stops at the first item that is not delivered.
     */
    static final class Publish implements Destination {

        final Services services;

        final NamespacedId type;

        final String connection;

        /**
         * Chooses how message reads a queued payload: as an Envelope JSON string, or as the raw
         * text to publish.
         */
        final boolean enveloped;

        /**
         * May be null; it, retain and acks go into every message unchanged, whatever the
         * connection type.
         */
        final Integer qos;

        final boolean retain;

        final MessagingService.Acks acks;

        /** Creates the leg over a destination's resolved configuration. */
        Publish(Services services, NamespacedId type, String connection, boolean enveloped, Integer qos, boolean retain,
                MessagingService.Acks acks) {
            this.services = services;
            this.type = type;
            this.connection = connection;
            this.enveloped = enveloped;
            this.qos = qos;
            this.retain = retain;
            this.acks = acks;
        }

        /**
         * Items are published in order, and the first outcome that is not delivered is returned as
         * is. Items before it stay published and those after it are not tried. An empty list
         * counts as delivered.
         */
        @Override
        public Destination.Outcome deliver(List<DeliveryStore.Item> items) {
            for (DeliveryStore.Item item : items) {
                Sent sent = send(item);
                if (sent.outcome().status() != Destination.Status.DELIVERED) {
                    return sent.outcome();
                }
            }
            return Destination.Outcome.DELIVERED;
        }

        /** Publishes one item, classified. */
        Sent send(DeliveryStore.Item item) {
            // Checked before any lookup, so an item without a topic is rejected even while the
            // connection or module is unavailable.
            if (item.target() == null) {
                return new Sent(null, Destination.Outcome.rejected("no topic"));
            }
            UUID id;
            MessagingService service;
            try {
                // Resolved again for every item, so a connection renamed or removed mid-batch
                // takes effect at the next item.
                id = resolve(services, type, connection);
                service = service(services, type);
            } catch (IllegalArgumentException | Failure unavailable) {
                // An unknown connection and a stopped module are both retried, since either can
                // change without touching the queued item.
                return new Sent(null, Destination.Outcome.retry(unavailable.getMessage()));
            }
            MessagingService.Message message;
            try {
                message = message(item);
            } catch (IllegalArgumentException invalid) {
                // A parse or decode failure comes from the item itself and would fail the same way
                // on every retry, so it is rejected.
                return new Sent(null, Destination.Outcome.rejected("invalid message: " + invalid.getMessage()));
            }
            try {
                // Only a publish that returns normally yields a receipt; every other Sent carries
                // a null receipt.
                return new Sent(service.publish(services.invocation(), id, message), Destination.Outcome.DELIVERED);
            } catch (Failure failure) {
                String reason = label(type) + " publish failed: " + failure.getMessage();
                // An invalid configuration is rejected; any other failure is retried.
                if (failure.code() == Failure.Code.INVALID_CONFIGURATION) {
                    return new Sent(null, Destination.Outcome.rejected(reason));
                }
                return new Sent(null, Destination.Outcome.retry(reason));
            }
        }

        /** The message one queued item publishes. */
        private MessagingService.Message message(DeliveryStore.Item item) {
            if (!enveloped) {
                // Without an envelope the queued text is published as its UTF-8 bytes, with no
                // record key and no headers.
                return new MessagingService.Message(item.target(), null,
                        item.payload().getBytes(StandardCharsets.UTF_8), Map.of(), qos, retain, acks);
            }
            Envelope e = Envelope.parse(item.payload());
            // A missing key stays null rather than becoming an empty byte array.
            byte[] key = e.key() == null ? null : e.key().getBytes(StandardCharsets.UTF_8);
            return new MessagingService.Message(item.target(), key, e.bytes(),
                    e.headers(), qos, retain, acks);
        }

    }

    /** The classified answer of one publish, with the broker receipt on delivery. */
    record Sent(MessagingService.Receipt receipt, Destination.Outcome outcome) {
    }

}
