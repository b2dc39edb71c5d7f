/*
 * Creates byte-array Kafka consumers and producers and runs a one-shot cluster description that
 * reports the cluster id, broker count and controller id. The APACHE implementation builds every
 * client, including the short-lived Admin used by describe, inside withModuleLoader, so this
 * interface's classloader is the thread context classloader only while the client is constructed.
 * Consumers and producers are handed back open, while describe closes its Admin itself before
 * returning.
 */
package com.rennerio.scadaops.kafka;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.DescribeClusterOptions;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;

/**
 * The Kafka client surface: a consumer, a producer, and a bounded cluster probe.
 * {@link #APACHE} binds the real Apache client, each client created under the module loader.
 */
interface KafkaClients {

    /** A raw byte consumer. */
    Consumer<byte[], byte[]> consumer(Map<String, Object> properties);

    /** A raw byte producer. */
    Producer<byte[], byte[]> producer(Map<String, Object> properties);

    /**
     * Probe the cluster: an identity snapshot with a deadline on every leg.
     *
     * @throws Exception on timeout or broker error.
     */
    Cluster describe(Map<String, Object> properties, Duration timeout) throws Exception;

    /** What a cluster probe learned. */
    record Cluster(String clusterId, int brokers, String controller) {}

    /** The real Apache client. */
    KafkaClients APACHE = new KafkaClients() {
        @Override
        public Consumer<byte[], byte[]> consumer(Map<String, Object> properties) {
            // The consumer is returned still open, so whoever calls this is left to close it.
            return withModuleLoader(() -> new KafkaConsumer<>(
                properties, new ByteArrayDeserializer(), new ByteArrayDeserializer()));
        }

        @Override
        public Producer<byte[], byte[]> producer(Map<String, Object> properties) {
            return withModuleLoader(() -> new KafkaProducer<>(
                properties, new ByteArraySerializer(), new ByteArraySerializer()));
        }

        @Override
        public Cluster describe(Map<String, Object> properties, Duration timeout) throws Exception {
            // Try-with-resources closes the Admin on a normal return and also when any of the
            // future waits below throws.
            try (Admin admin = withModuleLoader(() -> Admin.create(properties))) {
                var result = admin.describeCluster(
                    new DescribeClusterOptions().timeoutMs((int) timeout.toMillis()));
                // Each get waits at most the full timeout on its own; a broker error or an expired
                // wait propagates out of describe as ExecutionException or TimeoutException.
                var clusterId = result.clusterId().get(timeout.toMillis(), TimeUnit.MILLISECONDS);
                var brokers = result.nodes().get(timeout.toMillis(), TimeUnit.MILLISECONDS).size();
                var controller = result.controller().get(timeout.toMillis(), TimeUnit.MILLISECONDS);
                // A null controller becomes a null controller string instead of failing the probe.
                return new Cluster(clusterId, brokers, controller == null ? null : controller.idString());
            }
        }
    };

    /**
     * Create a Kafka client with this module's classloader as the thread context classloader,
     * restoring the previous context classloader afterwards.
     */
    static <T> T withModuleLoader(Supplier<T> create) {
        var thread = Thread.currentThread();
        // The prior loader is captured first so the finally block can put it back.
        var previous = thread.getContextClassLoader();
        thread.setContextClassLoader(KafkaClients.class.getClassLoader());
        try {
            return create.get();
        } finally {
            // Runs even when creation throws, so the calling thread never keeps this module's
            // loader.
            thread.setContextClassLoader(previous);
        }
    }
}
