/*
 * Defines the contract a transport connector implements: subscribe and publish are abstract, while
 * request/reply, key-value and object-store calls default to throwing an UNSUPPORTED Failure, so a
 * connector overrides only what its transport offers. The nested records check their arguments in
 * compact constructors, so a malformed Subscription, Message or Watch fails with
 * IllegalArgumentException before any connector sees it. Message, Delivery and Reply all pass
 * headers through the private copy helper, which checks each header and keeps the caller's order.
 * Deliveries reach a Listener, and the caller controls the running subscription or watch through
 * the returned Handle, closing it when done.
 */
package com.rennerio.scadaops.sdk.messaging;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * The messaging contract a transport connector serves. A connector that cannot serve a call throws
 * {@code Failure(UNSUPPORTED)}.
 */
public interface MessagingService {

    /** The family this contract is scoped to. */
    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/messaging");

    /** The capability to use an MQTT connection. */
    NamespacedId MQTT_USE = new NamespacedId("com.rennerio.scadaops/mqtt.use");
    /** The capability to use a Kafka connection. */
    NamespacedId KAFKA_USE = new NamespacedId("com.rennerio.scadaops/kafka.use");
    /** The capability to use a NATS connection. */
    NamespacedId NATS_USE = new NamespacedId("com.rennerio.scadaops/nats.use");

    // Bounds the records below enforce.
    int MAX_PAYLOAD_BYTES = 16_777_216;
    /**
     * Upper bound on Message.key in bytes; a null key skips this check entirely.
     */
    int MAX_KEY_BYTES = 65_536;
    /**
     * Compared against the header count after a null headers map has become empty, so a message
     * with no headers always passes.
     */
    int MAX_HEADERS = 64;
    /**
     * Subscription also requires at least one filter, so the accepted range is 1 to this value.
     */
    int MAX_FILTERS = 64;
    /**
     * Shared by Subscription and Watch, which both reject values below 1 as well as above this
     * bound.
     */
    int MAX_IN_FLIGHT = 10_000;
    /** The largest session expiry, in seconds, a persistent subscription may request. */
    long MAX_SESSION_EXPIRY_SECONDS = 4_294_967_294L;

    /** The header naming the operation a watch delivery reports. */
    String KV_OPERATION = "KV-Operation";

    /** The largest object a bucket may hold. */
    int MAX_OBJECT_BYTES = 67_108_864;

    /** The acknowledgement level a publish asks for. */
    enum Acks {
        /** Acknowledged once every in-sync replica holds the message. */
        ALL,
        /** Acknowledged after one broker replica. */
        ONE,
        /** Not acknowledged. */
        NONE
    }

    /** Where a watch of a bucket begins. */
    enum WatchStart {
        /** Only values written after the watch starts. */
        NEW,
        /** The current value of every key, then each later change. */
        LAST_PER_KEY,
        /** The full history of the bucket, then each later change. */
        ALL
    }

    /**
     * A request for a stream of messages.
     *
     * @param filters topics to consume (at most {@link #MAX_FILTERS})
     * @param pattern whether the single filter is a topic pattern; exactly one filter when
     *     {@code true}
     * @param qos the maximum delivery guarantee (MQTT 0-2); {@code null} where the transport has
     *     none
     * @param group the consumer group, or {@code null}
     * @param fromBeginning whether the group begins at the oldest retained message rather than the
     *     newest
     * @param maxInFlight the delivery budget, at most {@link #MAX_IN_FLIGHT}
     * @param subscriber a stable identity for the subscription's state, or {@code null}
     * @param persistent whether the subscription's state is kept by the broker
     * @param sessionExpirySeconds how long the broker keeps a persistent subscription's state;
     *     {@code 0} for a subscription that does not persist
     */
    record Subscription(List<String> filters, boolean pattern, Integer qos, String group,
                        boolean fromBeginning, int maxInFlight,
                        String subscriber, boolean persistent, long sessionExpirySeconds) {
        /**
         * The checks run in order, so when several arguments are bad only the first failing check
         * is reported.
         */
        public Subscription {
            // Copies the filters before checking them, so the caller cannot change the list
            // afterwards and slip past these rules; List.copyOf also rejects a null list or a null
            // filter with NullPointerException.
            filters = List.copyOf(filters);
            if (filters.isEmpty() || filters.size() > MAX_FILTERS) {
                throw new IllegalArgumentException("A subscription has 1 to 64 filters");
            }
            // Lengths here are counted in Java chars, not encoded bytes, so a 4096-character
            // filter can encode to more than 4096 bytes.
            for (String f : filters) {
                if (f.isEmpty() || f.length() > 4096) {
                    throw new IllegalArgumentException("A filter has 1 to 4096 characters");
                }
            }
            // A pattern is a single expression, so pattern=true with two filters is rejected while
            // pattern=false accepts up to 64.
            if (pattern && filters.size() != 1) {
                throw new IllegalArgumentException("A pattern subscription has exactly one filter");
            }
            // A null qos passes untouched, for transports without delivery levels; only an
            // explicit value outside 0 to 2 fails.
            if (qos != null && (qos < 0 || qos > 2)) {
                throw new IllegalArgumentException("QoS is 0, 1 or 2");
            }
            if (group != null && (group.isEmpty() || group.length() > 255)) {
                throw new IllegalArgumentException("A group has 1 to 255 characters");
            }
            if (maxInFlight < 1 || maxInFlight > MAX_IN_FLIGHT) {
                throw new IllegalArgumentException("maxInFlight is 1 to " + MAX_IN_FLIGHT);
            }
            // A subscriber may be set on a non-persistent subscription; only persistence makes it
            // mandatory, as the next check enforces.
            if (subscriber != null && (subscriber.isEmpty() || subscriber.length() > 1024)) {
                throw new IllegalArgumentException("A subscriber key has 1 to 1024 characters");
            }
            if (persistent && subscriber == null) {
                throw new IllegalArgumentException("A persistent subscription names its subscriber");
            }
            // A persistent subscription must give a positive expiry, so persistentSession("s", 0)
            // fails here even though 0 is the value for non-persistent ones.
            if (persistent && (sessionExpirySeconds < 1 || sessionExpirySeconds > MAX_SESSION_EXPIRY_SECONDS)) {
                throw new IllegalArgumentException("sessionExpirySeconds is 1 to " + MAX_SESSION_EXPIRY_SECONDS);
            }
            // The reverse rule: a non-persistent subscription with expiry 60 is rejected, keeping
            // 0 as the sole marker of no session.
            if (!persistent && sessionExpirySeconds != 0) {
                throw new IllegalArgumentException("Only a persistent subscription has a session expiry");
            }
        }

        /** A subscription without a subscriber identity, so not persistent. */
        public Subscription(List<String> filters, boolean pattern, Integer qos, String group,
                            boolean fromBeginning, int maxInFlight) {
            // The null subscriber, false persistence and 0 expiry together satisfy the last three
            // checks of the canonical constructor.
            this(filters, pattern, qos, group, fromBeginning, maxInFlight, null, false, 0);
        }

        /** A bare MQTT subscription at the given maximum QoS. */
        public static Subscription mqtt(String filter, int qos) {
            // Uses the full delivery budget with no group, no pattern and newest-first start;
            // List.of throws NullPointerException for a null filter.
            return new Subscription(List.of(filter), false, qos, null, false, MAX_IN_FLIGHT);
        }

        /** The same subscription as a persistent one under the given subscriber. */
        public Subscription persistentSession(String subscriber, long sessionExpirySeconds) {
            // Builds a new record rather than changing this one, so every check runs again with
            // the new subscriber and expiry.
            return new Subscription(filters, pattern, qos, group, fromBeginning, maxInFlight,
                    subscriber, true, sessionExpirySeconds);
        }
    }

    /**
     * A message to publish.
     *
     * @param destination the topic, subject, or key expression
     * @param key a routing/ordering key, or {@code null}
     * @param payload the bytes to publish (at most {@link #MAX_PAYLOAD_BYTES})
     * @param headers message headers
     * @param qos the delivery guarantee (MQTT 0-2); {@code null} where the transport has none
     * @param retain whether the broker keeps it for later subscribers (MQTT)
     * @param acks the acknowledgement level; {@code null} for the transport's default
     */
    record Message(String destination, byte[] key, byte[] payload,
                   Map<String, String> headers, Integer qos, boolean retain, Acks acks) {
        /**
         * destination and payload are required, while key, qos and acks may be null; acks is never
         * checked.
         */
        public Message {
            Objects.requireNonNull(destination);
            Objects.requireNonNull(payload);
            if (destination.isEmpty() || destination.length() > 4096) {
                throw new IllegalArgumentException("A destination has 1 to 4096 characters");
            }
            if (payload.length > MAX_PAYLOAD_BYTES) {
                throw new IllegalArgumentException("The payload is larger than " + MAX_PAYLOAD_BYTES);
            }
            // An empty key passes; only a key longer than 65,536 bytes fails.
            if (key != null && key.length > MAX_KEY_BYTES) {
                throw new IllegalArgumentException("The key is larger than " + MAX_KEY_BYTES);
            }
            // copy checks each header before the count below is tested, so a bad header name fails
            // before an oversized map does; wrapping a fresh map keeps later changes by the caller
            // out of the record.
            headers = headers == null ? Map.of() : Collections.unmodifiableMap(copy(headers));
            if (headers.size() > MAX_HEADERS) {
                throw new IllegalArgumentException("A message has at most " + MAX_HEADERS + " headers");
            }
            if (qos != null && (qos < 0 || qos > 2)) {
                throw new IllegalArgumentException("QoS is 0, 1 or 2");
            }
        }

        /** An MQTT publish at the given QoS and retention. */
        public static Message mqtt(String topic, byte[] payload, int qos, boolean retain) {
            // Leaves key null, headers empty and acks null so the transport applies its default
            // acknowledgement.
            return new Message(topic, null, payload, Map.of(), qos, retain, null);
        }

        /**
         * Overrides the record default, which would compare the byte arrays by reference; two
         * messages with the same bytes in separate arrays compare equal here.
         */
        @Override public boolean equals(Object o) {
            return o instanceof Message m
                    && destination.equals(m.destination) && Arrays.equals(key, m.key)
                    && Arrays.equals(payload, m.payload) && headers.equals(m.headers)
                    && Objects.equals(qos, m.qos) && retain == m.retain && acks == m.acks;
        }

        /**
         * Hashes array contents with Arrays.hashCode so that messages equal under equals also
         * share a hash code.
         */
        @Override public int hashCode() {
            return Objects.hash(destination, Arrays.hashCode(key), Arrays.hashCode(payload),
                    headers, qos, retain, acks);
        }

        /**
         * Shows only the destination and payload length, so logging a message never prints its
         * bytes, key or headers.
         */
        @Override public String toString() { return "Message[" + destination + ", " + payload.length + " bytes]"; }
    }

    /**
     * What a confirmed publish reports.
     *
     * @param destination the topic it was published to
     * @param partition {@code null} where the transport has none
     * @param offset {@code null} where the transport has none
     * @param timestamp broker arrival time
     */
    record Receipt(String destination, Integer partition, Long offset, Instant timestamp) {
        /**
         * Only destination and timestamp are required; partition and offset stay null on
         * transports without them.
         */
        public Receipt {
            Objects.requireNonNull(destination);
            Objects.requireNonNull(timestamp);
        }
    }

    /** Acknowledges a delivery to the broker. */
    interface Acknowledgement {
        /**
         * A connector's implementation releases one delivery to the broker; Delivery.acknowledge
         * forwards to it.
         */
        void acknowledge();
    }

    /**
     * One delivered message, with {@link #acknowledge()} to call once it has been processed.
     *
     * @param destination the topic
     * @param partition {@code null} where the transport has none
     * @param offset the position in the stream, or {@code null}
     * @param key the routing key, or {@code null}
     * @param payload the bytes
     * @param headers message headers
     * @param timestamp broker arrival time
     * @param qos the delivery guarantee (MQTT 0-2); {@code null} where the transport has none
     * @param retained whether this is the broker's retained delivery rather than a live publish
     * @param ack releases the delivery to the broker
     */
    record Delivery(String destination, Integer partition, Long offset, byte[] key,
                    byte[] payload, Map<String, String> headers, Instant timestamp,
                    Integer qos, boolean retained, Acknowledgement ack) {
        /**
         * Unlike Message, no size limits are checked here; only the required fields are checked
         * for null, and headers still go through copy, so a null or over-long header is rejected.
         */
        public Delivery {
            Objects.requireNonNull(destination);
            Objects.requireNonNull(payload);
            Objects.requireNonNull(timestamp);
            Objects.requireNonNull(ack);
            headers = headers == null ? Map.of() : Collections.unmodifiableMap(copy(headers));
        }

        /** Releases the delivery to the broker. */
        public void acknowledge() { ack.acknowledge(); }

        /**
         * As with Message, only the destination and payload length are printed.
         */
        @Override public String toString() { return "Delivery[" + destination + ", " + payload.length + " bytes]"; }
    }

    /** Receives a subscription's deliveries. */
    interface Listener {
        /**
         * Called once for each message the subscription or watch receives; the listener calls
         * acknowledge on the delivery when it has processed it.
         */
        void delivered(Delivery delivery);

        /**
         * The subscription ended. Does nothing by default.
         *
         * @param reason why it ended
         */
        default void ended(String reason) { }
    }

    /** A running subscription. */
    interface Handle extends AutoCloseable {
        /** Whether the subscription has ended. */
        boolean ended();

        /** Why the subscription ended, or {@code null}. */
        String problem();

        /** Closes the subscription. Does not throw a checked exception. */
        @Override void close();

        /** Releases the subscription; by default the same as {@link #close()}. */
        default void release() { close(); }

        /** Where this subscription stands; empty by default. */
        default Map<String, Object> position() { return Map.of(); }
    }

    /**
     * A reply to a request.
     *
     * @param destination where the reply came from
     * @param payload the bytes
     * @param headers message headers
     * @param timestamp arrival time
     */
    record Reply(String destination, byte[] payload, Map<String, String> headers, Instant timestamp) {
        /**
         * Same null and header checks as Delivery, but with no partition, offset or
         * acknowledgement.
         */
        public Reply {
            Objects.requireNonNull(destination);
            Objects.requireNonNull(payload);
            Objects.requireNonNull(timestamp);
            headers = headers == null ? Map.of() : Collections.unmodifiableMap(copy(headers));
        }

        /**
         * Keeps payload bytes and headers out of the printed form.
         */
        @Override public String toString() { return "Reply[" + destination + ", " + payload.length + " bytes]"; }
    }

    /** Subscribes to a stream the way the transport consumes one. */
    Handle subscribe(Invocation invocation, UUID connectionId, Subscription subscription, Listener listener);

    /** Publishes a message. */
    Receipt publish(Invocation invocation, UUID connectionId, Message message);

    /** Sends a request and waits for its reply. */
    default Reply request(Invocation invocation, UUID connectionId, Message message) {
        // Transports that support request and reply override this; any other connector fails with
        // UNSUPPORTED.
        throw new Failure(Failure.Code.UNSUPPORTED, "This transport has no request and reply");
    }

    /** A key-value entry with its revision. */
    record KeyValueEntry(String bucket, String key, byte[] value, long revision, Instant created) {
        /**
         * value is not checked for null, so an entry can carry no value bytes.
         */
        public KeyValueEntry {
            Objects.requireNonNull(bucket);
            Objects.requireNonNull(key);
            Objects.requireNonNull(created);
        }
    }

    /** Reads a value; {@link Optional#empty()} when the key has no live value. */
    default Optional<KeyValueEntry> get(Invocation invocation, UUID connectionId, String bucket, String key) {
        // An unsupported transport throws rather than returning empty, so an empty Optional always
        // means a missing key, never a missing feature.
        throw new Failure(Failure.Code.UNSUPPORTED, "This transport has no key-value store");
    }

    /** Writes a value and returns its revision. */
    default long put(Invocation invocation, UUID connectionId, String bucket, String key, byte[] value) {
        // A connector that supports a key-value store overrides this together with get, delete and
        // keys.
        throw new Failure(Failure.Code.UNSUPPORTED, "This transport has no key-value store");
    }

    /** Deletes a key. */
    default void delete(Invocation invocation, UUID connectionId, String bucket, String key) {
        // Without an override the delete throws UNSUPPORTED.
        throw new Failure(Failure.Code.UNSUPPORTED, "This transport has no key-value store");
    }

    /** Lists a bucket's live keys. */
    default List<String> keys(Invocation invocation, UUID connectionId, String bucket) {
        // Without an override the listing throws UNSUPPORTED instead of returning an empty list.
        throw new Failure(Failure.Code.UNSUPPORTED, "This transport has no key-value store");
    }

    /** A live watch of a bucket's changes; a missing key filter watches every key. */
    record Watch(String bucket, String keys, WatchStart start, int maxInFlight, String subscriber) {
        /**
         * Unlike Subscription, a null subscriber is the only form the check allows to skip it, and
         * no persistence or expiry is attached.
         */
        public Watch {
            Objects.requireNonNull(bucket);
            Objects.requireNonNull(start);
            // A null or empty key filter becomes ">", so after this line keys is never empty and
            // only its upper length is checked.
            keys = (keys == null || keys.isEmpty()) ? ">" : keys;
            // Runs after the null check above, so a null bucket fails with NullPointerException
            // rather than this message.
            if (bucket.isEmpty() || bucket.length() > 255) {
                throw new IllegalArgumentException("A bucket name has 1 to 255 characters");
            }
            if (keys.length() > 4096) {
                throw new IllegalArgumentException("A key filter has at most 4096 characters");
            }
            if (maxInFlight < 1 || maxInFlight > MAX_IN_FLIGHT) {
                throw new IllegalArgumentException("maxInFlight is 1 to " + MAX_IN_FLIGHT);
            }
            if (subscriber != null && (subscriber.isEmpty() || subscriber.length() > 1024)) {
                throw new IllegalArgumentException("A subscriber key has 1 to 1024 characters");
            }
        }
    }

    /** Starts a watch of a bucket's changes. */
    default Handle watch(Invocation invocation, UUID connectionId, Watch watch, Listener listener) {
        // Deliveries from a watch arrive at the same Listener type as subscription deliveries.
        throw new Failure(Failure.Code.UNSUPPORTED, "This transport has no key-value store");
    }

    /**
     * What an object is, apart from its bytes.
     *
     * @param size the payload's length in bytes
     * @param digest the transport's content digest, {@code null} where it computes none
     * @param modified when the object was last written
     * @param description what the object is, or {@code null} where the caller gave none
     */
    record ObjectInfo(String bucket, String name, long size, String digest,
                      Instant modified, String description) {
        /**
         * digest and description may be null, and size is not range-checked here.
         */
        public ObjectInfo {
            Objects.requireNonNull(bucket);
            Objects.requireNonNull(name);
            Objects.requireNonNull(modified);
        }
    }

    /** An object with its bytes. */
    record StoredObject(ObjectInfo info, byte[] data) {
        /**
         * data may be empty but not null.
         */
        public StoredObject {
            Objects.requireNonNull(info);
            Objects.requireNonNull(data);
        }

        /**
         * Compares the object bytes by content, as Message does, so two copies of the same object
         * compare equal.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof StoredObject s
                    && info.equals(s.info) && Arrays.equals(data, s.data);
        }

        /**
         * Hashes array contents to stay consistent with equals.
         */
        @Override
        public int hashCode() { return Objects.hash(info, Arrays.hashCode(data)); }

        /**
         * Prints the object name and byte count, not the data.
         */
        @Override
        public String toString() { return "StoredObject[" + info.name() + ", " + data.length + " bytes]"; }
    }

    /** Stores an object under the given name. */
    default ObjectInfo putObject(Invocation invocation, UUID connectionId,
                                 String bucket, String name, byte[] data, String description) {
        // Connectors without an object store fail here with UNSUPPORTED.
        throw new Failure(Failure.Code.UNSUPPORTED, "This transport has no object store");
    }

    /** Gets an object; {@link Optional#empty()} when the name has no live object. */
    default Optional<StoredObject> getObject(Invocation invocation, UUID connectionId,
                                             String bucket, String name) {
        // As with get, an unsupported transport throws, so an empty Optional means only that no
        // live object has that name.
        throw new Failure(Failure.Code.UNSUPPORTED, "This transport has no object store");
    }

    /** What an object is, without its bytes; {@link Optional#empty()} when it does not exist. */
    default Optional<ObjectInfo> objectInfo(Invocation invocation, UUID connectionId,
                                            String bucket, String name) {
        // Fails with UNSUPPORTED unless the connector overrides it.
        throw new Failure(Failure.Code.UNSUPPORTED, "This transport has no object store");
    }

    /**
     * Deletes an object.
     *
     * @return whether the delete removed an object
     */
    default boolean deleteObject(Invocation invocation, UUID connectionId, String bucket, String name) {
        // The boolean reports whether an object existed; an unsupported transport throws instead
        // of returning false.
        throw new Failure(Failure.Code.UNSUPPORTED, "This transport has no object store");
    }

    /** Lists a bucket's live objects. */
    default List<ObjectInfo> objects(Invocation invocation, UUID connectionId, String bucket) {
        // Fails with UNSUPPORTED unless the connector overrides it.
        throw new Failure(Failure.Code.UNSUPPORTED, "This transport has no object store");
    }

    /** Copies headers, rejecting null and oversized ones. */
    private static Map<String, String> copy(Map<String, String> headers) {
        // A LinkedHashMap keeps the headers in the order the source map yields them.
        Map<String, String> out = new LinkedHashMap<>();
        headers.forEach((k, v) -> {
            // A null name or value fails the whole message instead of being skipped.
            if (k == null || v == null) { throw new IllegalArgumentException("Null header"); }
            if (k.isEmpty() || k.length() > 256) {
                throw new IllegalArgumentException("A header name has 1 to 256 characters");
            }
            // Values are limited in chars, and an empty value is allowed, unlike an empty name.
            if (v.length() > 65_536) { throw new IllegalArgumentException("A header is too long"); }
            out.put(k, v);
        });
        // Returns a mutable map; each caller wraps it with Collections.unmodifiableMap before
        // storing it.
        return out;
    }
}
