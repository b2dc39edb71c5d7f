/*
 * Declares the client contract for one MQTT connection. A Factory builds a transport from Options,
 * and start hands it a Listener that later receives connect, disconnect and inbound Publish
 * callbacks. The publish, subscribe, unsubscribe and shutdown calls return futures that complete
 * when the client finishes the operation. Message is the outbound packet, and its constructor
 * rejects any QoS outside 0 or 1, so a QoS 2 message cannot be built.
 */
package com.rennerio.scadaops.mqtt;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * An MQTT client the module connects through: one per shared connection and one per lent session.
 */
interface MqttTransport extends AutoCloseable {

    /**
     * Everything needed to open a connection. The password is supplied on demand.
     */
    record Options(
            ConnectionSettings.Endpoint endpoint,
            ConnectionSettings.Version version,
            String clientId,
            int keepAliveSeconds,
            boolean cleanStart,
            long sessionExpirySeconds,
            String username,
            Supplier<byte[]> password,
            Tls.Material tls,
            Supplier<Message> will,
            int connectTimeoutMs,
            int reconnectMinMs,
            int reconnectMaxMs,
            boolean sessionSubscriptions) {
    }

    /**
     * The record holds the payload array reference it is given, so equality and hashing below
     * compare that array's contents.
     */
    record Message(String topic, byte[] payload, int qos, boolean retain) {

        public Message {
            Objects.requireNonNull(topic);
            Objects.requireNonNull(payload);
            // A qos of 2 or -1, for example, throws IllegalArgumentException before the record
            // exists.
            if (qos < 0 || qos > 1) {
                throw new IllegalArgumentException("QoS 0 or 1");
            }
        }

        /** Array content, not identity, so a will compares as the packet it would send. */
        @Override
        public boolean equals(Object o) {
            return o instanceof Message m && topic.equals(m.topic)
                    && Arrays.equals(payload, m.payload) && qos == m.qos && retain == m.retain;
        }

        @Override
        public int hashCode() {
            // Arrays.hashCode hashes the payload by content, which keeps hashCode consistent with
            // equals; hashing the array itself would hash by identity.
            return Objects.hash(topic, Arrays.hashCode(payload), qos, retain);
        }

        @Override
        public String toString() {
            // Prints the payload length rather than its bytes, and leaves out retain.
            return "Message[" + topic + ", " + payload.length + " bytes, qos " + qos + "]";
        }
    }

    /** One Publish received from the broker. */
    record Inbound(String topic, byte[] payload, boolean retained, int qos) {

        /** An inbound message at QoS 1. */
        Inbound(String topic, byte[] payload, boolean retained) {
            // Delegates with qos 1.
            this(topic, payload, retained, 1);
        }
    }

    interface Listener {

        /** A connection is up. */
        void connected(long sessionGeneration);

        /** The connection dropped. */
        void disconnected(String reason);

        /** A Publish for one of the subscribed filters. */
        void message(Inbound message);
    }

    /** Starts connecting, reporting to the listener. */
    void start(Listener listener);

    boolean isConnected();

    /** Completes when the publish is done. */
    CompletableFuture<Void> publish(Message message);

    /** Subscribes to a topic filter at QoS 0 or 1. */
    CompletableFuture<Void> subscribe(String filter, int qos);

    /** How many filters the transport keeps subscribed; 0 unless the transport counts them. */
    default int subscriptionCount() {
        // Transports that do not override this report 0 whatever they have subscribed.
        return 0;
    }

    /** Removes a subscribed topic filter. */
    CompletableFuture<Void> unsubscribe(String filter);

    /** End the client with the given will message. */
    CompletableFuture<Void> shutdown(Message will);

    /** Tear down the client. */
    @Override
    void close();

    /** Creates a transport for the given options. */
    interface Factory {
        /**
         * Each call returns a new transport; callers start it with a listener and close it when
         * done.
         */
        MqttTransport create(Options options);
    }
}
