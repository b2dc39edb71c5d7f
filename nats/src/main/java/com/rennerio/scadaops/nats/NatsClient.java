/*
 * Wraps the nats.java client behind a narrow interface whose values are plain records, so callers
 * never touch library types. The production class `Jnats` builds library options from
 * `NatsSettings` and `Credentials` and starts a background connect. It then tracks the current
 * `Connection` in a volatile field that the library's connection callbacks keep replacing. Every
 * operation reads that field through `live()`, which throws `IOException` until the status is
 * CONNECTED. Results are mapped into `Inbound`, `PubAck`, `KvEntry` and `ObjInfo` by static
 * helpers. Lifecycle events and errors leave through `Listener` as a kind and a detail string,
 * with failures flattened by `describe`.
 */
package com.rennerio.scadaops.nats;

import io.nats.client.Connection;
import io.nats.client.ConnectionListener;
import io.nats.client.ErrorListener;
import io.nats.client.JetStreamApiException;
import io.nats.client.Nats;
import io.nats.client.Options;
import io.nats.client.PublishOptions;
import io.nats.client.api.AckPolicy;
import io.nats.client.api.ConsumerConfiguration;
import io.nats.client.api.DeliverPolicy;
import io.nats.client.api.KeyValueOperation;
import io.nats.client.api.ObjectMeta;
import io.nats.client.impl.Headers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The network edge: the only type here that speaks nats.java.
 *
 * <p>The shapes here are plain values rather than the library's interfaces, so an implementation of
 * this interface need not implement nats.java's.
 */
interface NatsClient extends AutoCloseable {

    /** The production client factory. */
    Factory JNATS = Jnats::new;

    /** Connection credentials. {@code caPem} is the connection's own CA. */
    record Credentials(
            String username, String password, String token, byte[] creds, String caPem) {}

    /**
     * Lets callers supply a different client; `JNATS` is the `Jnats` constructor, which returns
     * before the connection is up.
     */
    @FunctionalInterface
    interface Factory {
        /**
         * With `JNATS`, this throws while building options, for example on a CA PEM that holds no
         * certificates. An unreachable server does not make it throw; operations fail as not
         * connected until the library connects.
         */
        NatsClient connect(NatsSettings settings, String clientName, Credentials credentials, Listener listener)
                throws Exception;
    }

    /** A connection lifecycle observation, already flattened to a name and the broker's words. */
    interface Listener {
        /**
         * `kind` is the library's event name, or "ERROR" for error-listener callbacks; `detail`
         * may be null.
         */
        void event(String kind, String detail);
    }

    /** Whether we own a live connection. */
    boolean connected();

    /** The URL in use. */
    String connectedUrl();

    /** What INFO reported, once connected; null before then. */
    Info info();

    /** Core publish: no reply, no persistence. */
    void publish(String subject, Map<String, String> headers, byte[] body, Duration flushTimeout) throws Exception;

    /**
     * JetStream publish, answered by the broker's PubAck. {@code duplicate} means the broker already
     * held the message id and returned the original ack.
     */
    PubAck publishDurable(String subject, Map<String, String> headers, byte[] body, Duration timeout) throws Exception;

    /** Which stream captures this subject, if any; null when JetStream has never heard of it. */
    String streamOf(String subject) throws Exception;

    /** Core subscription, optionally in a queue group. */
    Core subscribeCore(List<String> subjects, String queue, Consumer<Inbound> onMessage) throws Exception;

    /**
     * Durable pull consumer, created explicit-ack.
     *
     * @param deliver where the consumer begins
     */
    Pull pull(
            List<String> subjects,
            String stream,
            String durable,
            Deliver deliver,
            int maxAckPending,
            Duration ackWait)
            throws Exception;

    /** One request: a single reply, null if none arrived, or throws on an error status. */
    Inbound request(String subject, Map<String, String> headers, byte[] payload, Duration timeout) throws Exception;

    // == JetStream key-value ==

    public record KvEntry(String bucket, String key, byte[] value, long revision, Instant created) {}

    /** One entry, or null for an absent or deleted key. */
    KvEntry kvGet(String bucket, String key) throws Exception;

    /** Put a value; returns the revision the bucket assigned. */
    long kvPut(String bucket, String key, byte[] value) throws Exception;

    /** Delete leaves a tombstone revision in the bucket history, as the broker does. */
    void kvDelete(String bucket, String key) throws Exception;

    /**
     * `Jnats` returns a fresh mutable list of the bucket's keys.
     */
    List<String> kvKeys(String bucket) throws Exception;

    // == JetStream object store ==

    public record ObjInfo(
            String bucket,
            String name,
            long size,
            String digest,
            Instant modified,
            String description,
            boolean deleted) {}

    /** Put an object; returns the info the broker recorded for it. */
    ObjInfo objPut(String bucket, String name, byte[] payload, String description) throws Exception;

    /** An object's metadata, or null for an absent or deleted object. */
    ObjInfo objInfo(String bucket, String name) throws Exception;

    /** An object's bytes, or null for an absent or deleted object. */
    byte[] objGet(String bucket, String name) throws Exception;

    /** Delete an object. */
    void objDelete(String bucket, String name) throws Exception;

    /** Every object the broker lists for a bucket. */
    List<ObjInfo> objList(String bucket) throws Exception;

    /**
     * In `Jnats`, a second call finds the field already null and returns at once.
     */
    @Override
    void close();

    /** What INFO reported. */
    public record Info(
            String serverId, String serverName, String version, boolean jetStream, long maxPayload) {}

    /**
     * The broker's acceptance of one persisted message. {@code duplicate} means it already held the
     * message id and handed back the original ack.
     */
    public record PubAck(String stream, long sequence, boolean duplicate) {}

    /**
     * One received message. {@code sequence} and {@code time} come from the stream and are null for
     * core messages and request replies, whose {@code ack} does nothing.
     */
    public record Inbound(
            String subject,
            Map<String, String> headers,
            byte[] body,
            Long sequence,
            Instant time,
            Runnable ack) {}

    /** A core subscription. */
    interface Core extends AutoCloseable {
        /**
         * `Jnats` swallows runtime failures from closing the dispatcher.
         */
        @Override
        void close();
    }

    /** A durable pull consumer. */
    interface Pull extends AutoCloseable {
        /** Waits up to {@code wait} for a batch; an empty batch is not a failure. */
        List<Inbound> fetch(int batch, Duration wait) throws Exception;

        /**
         * `Jnats` swallows runtime failures from unsubscribing.
         */
        @Override
        void close();
    }

    /** Where a pull consumer begins. */
    public enum Deliver {
        /**
         * Maps to `DeliverPolicy.New` in `pull`.
         */
        NEW,
        /**
         * Maps to `DeliverPolicy.All`.
         */
        ALL,
        /**
         * Maps to `DeliverPolicy.LastPerSubject`.
         */
        LAST_PER_SUBJECT
    }

    /** Production implementation over nats.java. */
    final class Jnats implements NatsClient {

        /** The connection, as last reported by the library's connection events. */
        private volatile Connection connection;

        /** Set by `close`; any connection the library reports afterwards is closed at once. */
        private volatile boolean closed;

        /**
         * The timeout from settings, converted from milliseconds once and handed to the options
         * builder.
         */
        private final Duration connectTimeout;

        /**
         * Nothing here waits for the server. The constructor only wires callbacks and credentials,
         * then hands the options to the library's asynchronous connect.
         */
        Jnats(NatsSettings settings, String clientName, Credentials credentials, Listener events) throws Exception {
            this.connectTimeout = Duration.ofMillis(settings.connectTimeoutMs());

            // Every configured URL goes into the server list, so the library can move between them
            // on reconnect.
            var options = new Options.Builder()
                    .servers(settings.urls().toArray(String[]::new))
                    .connectionName(clientName)
                    .connectionTimeout(connectTimeout)
                    // The connection owns reconnection; -1 means forever.
                    .reconnectWait(Duration.ofMillis(settings.reconnectWaitMs()))
                    .maxReconnects(-1)
                    .connectionListener(new ConnectionListener() {
                        @Override
                        @Deprecated
                        public void connectionEvent(Connection conn, ConnectionListener.Events event) {
                            // Each event replaces the field with whatever connection the library
                            // reports, so `connected()` and `live()` always read the library's
                            // latest view. This older overload passes a null detail.
                            connection = conn;
                            if (closed) {
                                connection = null;
                                discard(conn);
                            }
                            events.event(event.name(), null);
                        }

                        @Override
                        public void connectionEvent(
                                Connection conn, ConnectionListener.Events event, Long time, String detail) {
                            // Same tracking as the older overload, but the library's detail string
                            // is forwarded to the listener.
                            connection = conn;
                            if (closed) {
                                connection = null;
                                discard(conn);
                            }
                            events.event(event.name(), detail);
                        }
                    })
                    .errorListener(new ErrorListener() {
                        @Override
                        public void errorOccurred(Connection conn, String error) {
                            // Error strings reported by the broker reach the listener under the
                            // kind "ERROR".
                            if (closed && conn != null) discard(conn);
                            events.event("ERROR", error);
                        }

                        @Override
                        public void exceptionOccurred(Connection conn, Exception failure) {
                            // Exceptions are flattened by `describe` before they reach the
                            // listener, so the listener only ever sees text.
                            if (closed && conn != null) discard(conn);
                            events.event("ERROR", describe(failure));
                        }
                    });

            // Any other auth mode adds no credentials to the options.
            switch (settings.auth()) {
                case USER_PASSWORD -> options.userInfo(credentials.username(), credentials.password());
                case TOKEN -> options.token(credentials.token().toCharArray());
                case CREDENTIALS -> options.authHandler(Nats.staticCredentials(credentials.creds()));
                default -> {}
            }
            // TLS: a configured CA replaces the default trust store.
            if (settings.tls() && credentials.caPem() != null) {
                // Only when TLS is on and a CA PEM was supplied; otherwise the library's default
                // trust applies.
                options.sslContext(trust(credentials.caPem()));
            }

            // Connects in the background; until the library connects, every operation fails as not connected.
            Nats.connectAsynchronously(options.build(), true);
        }

        @Override
        public boolean connected() {
            // The volatile field is read once into a local. That way the null check and the status
            // check see the same instance even if an event or `close` swaps the field in between.
            var current = connection;
            // Reconnecting, disconnected or closed statuses all count as not connected.
            return current != null && current.getStatus() == Connection.Status.CONNECTED;
        }

        @Override
        public String connectedUrl() {
            var current = connection;
            // Null before the first connection event or after `close`.
            return current == null ? null : current.getConnectedUrl();
        }

        @Override
        public Info info() {
            var current = connection;
            // The library has no server info until INFO arrives; that case and a missing
            // connection both yield null.
            var server = current == null ? null : current.getServerInfo();
            if (server == null) return null;
            return new Info(
                    server.getServerId(),
                    server.getServerName(),
                    server.getVersion(),
                    server.isJetStreamAvailable(),
                    server.getMaxPayload());
        }

        /** The connected connection, or an IOException when there is none. */
        private Connection live() throws IOException {
            var current = connection;
            // This is the single gate for every operation, so each one fails the same way while
            // the background connect or a reconnect is in progress.
            if (current == null || current.getStatus() != Connection.Status.CONNECTED) {
                throw new IOException("Not connected to a NATS server");
            }
            return current;
        }

        @Override
        public void publish(String subject, Map<String, String> headers, byte[] payload, Duration flushTimeout)
                throws Exception {
            // Empty or null headers are sent as no headers; see `headers(Map)`.
            var current = live();
            // Publish then flush: we must not report success for a message still sitting in a buffer.
            current.publish(subject, headers(headers), payload);
            // `flush` waits for a round trip with the server and throws if none completes within
            // `flushTimeout`, so the call fails rather than returning early.
            current.flush(flushTimeout);
        }

        @Override
        public PubAck publishDurable(String subject, Map<String, String> headers, byte[] payload, Duration timeout)
                throws Exception {
            // A fresh JetStream context is taken from the live connection on every call.
            var jetStream = live().jetStream();
            // `timeout` bounds how long the publish waits for the broker's PubAck.
            var options = PublishOptions.builder().streamTimeout(timeout).build();
            var ack = jetStream.publish(subject, headers(headers), payload, options);
            // Only the stream, its sequence and the duplicate flag survive; everything else in the
            // library's ack is dropped.
            return new PubAck(ack.getStream(), ack.getSeqno(), ack.isDuplicate());
        }

        @Override
        public String streamOf(String subject) throws Exception {
            // getStreamNames matches a subject against each stream's configured subjects server-side.
            var names = live().jetStreamManagement().getStreamNames(subject);
            // When several streams match, only the first name the broker returned is used; an
            // empty list means no stream captures the subject.
            return names.isEmpty() ? null : names.getFirst();
        }

        @Override
        public Core subscribeCore(List<String> subjects, String queue, Consumer<Inbound> onMessage) throws Exception {
            var current = live();
            // One dispatcher serves every subject, and the callback runs on the dispatcher's
            // thread. Each message is wrapped with null sequence and time and a no-op ack.
            var dispatcher = current.createDispatcher(message -> onMessage.accept(new Inbound(
                    message.getSubject(),
                    headers(message.getHeaders()),
                    message.getData(),
                    null,
                    null,
                    () -> {
                        // Core messages carry no progress.
                    })));
            // With a null queue each subject is a plain subscription. Otherwise every subject
            // joins the same queue group, so the broker splits messages among the group's members.
            for (var subject : subjects) {
                if (queue == null) dispatcher.subscribe(subject);
                else dispatcher.subscribe(subject, queue);
            }
            // Closing the returned `Core` closes the whole dispatcher, which ends all its subject
            // subscriptions together.
            return () -> {
                try {
                    current.closeDispatcher(dispatcher);
                } catch (RuntimeException ignored) {
                    // Closing is already how this ends; a dispatcher the connection has let go of stays let go.
                }
            };
        }

        @Override
        public Pull pull(
                List<String> subjects,
                String stream,
                String durable,
                Deliver deliver,
                int maxAckPending,
                Duration ackWait)
                throws Exception {
            // Like every operation, this fails with `IOException` before any consumer work if the
            // connection is not live.
            var jetStream = live().jetStream();

            // Durable and explicit ack: progress lives in the broker and survives this process.
            var configuration = ConsumerConfiguration.builder()
                    .durable(durable)
                    .ackPolicy(AckPolicy.Explicit)
                    .deliverPolicy(switch (deliver) {
                        case NEW -> DeliverPolicy.New;
                        case ALL -> DeliverPolicy.All;
                        case LAST_PER_SUBJECT -> DeliverPolicy.LastPerSubject;
                    })
                    .ackWait(ackWait)
                    .maxAckPending(maxAckPending)
                    // Several subjects ride one consumer as a filter list.
                    .filterSubjects(subjects);

            // A single subject is passed as the subscribe subject. With several subjects the
            // subject is null and the filter list carries them; for example ["a.>", "b.>"] gives a
            // null subject and two filters.
            var subscription = jetStream.subscribe(
                    subjects.size() == 1 ? subjects.getFirst() : null,
                    configuration.buildPullSubscribeOptions(stream));

            return new Pull() {
                @Override
                public List<Inbound> fetch(int batch, Duration wait) {
                    // `fetch` waits up to `wait` and may return fewer messages than `batch`,
                    // including none.
                    var batchOut = new ArrayList<Inbound>();
                    for (var message : subscription.fetch(batch, wait)) {
                        var meta = message.metaData();
                        // The stream sequence and timestamp come from the message metadata. The
                        // caller must run `ack`; an unacked message is redelivered after
                        // `ackWait`, and at most `maxAckPending` stay outstanding.
                        batchOut.add(new Inbound(
                                message.getSubject(),
                                headers(message.getHeaders()),
                                message.getData(),
                                meta.streamSequence(),
                                meta.timestamp().toInstant(),
                                message::ack));
                    }
                    return batchOut;
                }

                @Override
                public void close() {
                    try {
                        // Only the local subscription is ended here.
                        subscription.unsubscribe();
                    } catch (RuntimeException ignored) {
                        // The subscription is gone either way.
                    }
                }
            };
        }

        @Override
        public Inbound request(String subject, Map<String, String> headers, byte[] payload, Duration timeout)
                throws Exception {
            // A null from the library is passed through as a null `Inbound`.
            var message = live().request(subject, headers(headers), payload, timeout);
            if (message == null) return null;
            // A reply can itself carry an error status.
            if (message.isStatusMessage()) {
                // A status reply becomes an `IOException` carrying the status code and message
                // instead of being returned as data.
                throw new IOException(
                        "Error " + message.getStatus().getCode() + ": " + message.getStatus().getMessage());
            }
            // A reply gets no acknowledgment and has no stream sequence.
            return new Inbound(
                    message.getSubject(), headers(message.getHeaders()), message.getData(), null, null, () -> {});
        }

        @Override
        public KvEntry kvGet(String bucket, String key) throws Exception {
            // The bucket handle is looked up afresh on every call, so nothing is cached between
            // calls.
            var entry = live().keyValue(bucket).get(key);
            // The library still hands back a DELETE or PURGE entry; neither is a value.
            if (entry == null || entry.getOperation() != KeyValueOperation.PUT) return null;
            // `created` is converted to an `Instant`; only PUT entries reach this point.
            return new KvEntry(
                    bucket,
                    key,
                    entry.getValue(),
                    entry.getRevision(),
                    entry.getCreated().toInstant());
        }

        @Override
        public long kvPut(String bucket, String key, byte[] value) throws Exception {
            // Returns the revision the bucket assigned to this put.
            return live().keyValue(bucket).put(key, value);
        }

        @Override
        public void kvDelete(String bucket, String key) throws Exception {
            // The key stays listed as deleted in the history; a later `kvGet` returns null for it.
            live().keyValue(bucket).delete(key);
        }

        @Override
        public List<String> kvKeys(String bucket) throws Exception {
            // The library's key list is copied into a new `ArrayList`.
            return new ArrayList<>(live().keyValue(bucket).keys());
        }

        @Override
        public ObjInfo objPut(String bucket, String name, byte[] payload, String description) throws Exception {
            // The description is set only when one is given; null leaves the library's default.
            var meta = ObjectMeta.builder(name);
            if (description != null) meta.description(description);
            // The whole payload is already in memory; it is wrapped as a stream for the library's
            // put.
            var info = live().objectStore(bucket).put(meta.build(), new java.io.ByteArrayInputStream(payload));
            return info(info);
        }

        @Override
        public ObjInfo objInfo(String bucket, String name) throws Exception {
            var info = live().objectStore(bucket).getInfo(name);
            // A deleted object is reported as absent, the same as a missing one.
            return info == null || info.isDeleted() ? null : info(info);
        }

        @Override
        public byte[] objGet(String bucket, String name) throws Exception {
            var store = live().objectStore(bucket);
            // The metadata is checked first so that an absent or deleted object returns null
            // without reading any content.
            var info = store.getInfo(name);
            if (info == null || info.isDeleted()) return null;
            var out = new java.io.ByteArrayOutputStream();
            // The whole object is buffered in memory before it is returned.
            store.get(name, out);
            return out.toByteArray();
        }

        @Override
        public void objDelete(String bucket, String name) throws Exception {
            live().objectStore(bucket).delete(name);
        }

        @Override
        public List<ObjInfo> objList(String bucket) throws Exception {
            var out = new ArrayList<ObjInfo>();
            // Unlike `objInfo`, entries are not filtered; each carries its `deleted` flag as the
            // broker listed it.
            for (var info : live().objectStore(bucket).getList()) out.add(info(info));
            return out;
        }

        private static ObjInfo info(io.nats.client.api.ObjectInfo info) {
            // A missing modification time becomes `Instant.EPOCH`, so `ObjInfo.modified` is never
            // null.
            return new ObjInfo(
                    info.getBucket(),
                    info.getObjectName(),
                    info.getSize(),
                    info.getDigest(),
                    info.getModified() == null ? Instant.EPOCH : info.getModified().toInstant(),
                    info.getDescription(),
                    info.isDeleted());
        }

        @Override
        public void close() {
            closed = true;
            var current = connection;
            // The field is cleared before closing, so concurrent `live()` calls fail as not
            // connected instead of using a closing connection.
            connection = null;
            // Null here means no connection was ever reported or `close` already ran, which makes
            // repeated calls harmless.
            if (current == null) return;
            try {
                current.close();
            } catch (InterruptedException interrupted) {
                // Closing can be interrupted; the interrupt flag is restored instead of the
                // failure being propagated.
                Thread.currentThread().interrupt();
            }
        }

        /** Closes a connection reported after `close`, off the library's callback thread. */
        private static void discard(Connection conn) {
            var closer = new Thread(() -> {
                try {
                    conn.close();
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            });
            closer.setDaemon(true);
            closer.start();
        }

        // -- Mappings to and from nats.java. --

        /** Empty headers map to {@code null}, not an empty collection. */
        static Headers headers(Map<String, String> headers) {
            // The library calls take null for no headers, so both a null map and an empty map
            // become null.
            if (headers == null || headers.isEmpty()) return null;
            var out = new Headers();
            // Each entry adds exactly one value under its key.
            headers.forEach((key, value) -> out.add(key, value));
            return out;
        }

        /** Only the first value of each header key is kept. */
        static Map<String, String> headers(Headers headers) {
            // A `LinkedHashMap` keeps the order in which the library's key set iterates.
            var out = new LinkedHashMap<String, String>();
            // The result is never null; missing headers give an empty map.
            if (headers == null) return out;
            for (var key : headers.keySet()) {
                var values = headers.get(key);
                if (values == null || values.isEmpty()) continue;
                // For example, a key whose values are ["a", "b"] maps to "a"; keys with no values
                // are skipped.
                out.put(key, values.iterator().next());
            }
            return out;
        }

        /**
         * TLS against this server's own CA. The store is built by hand, and a PEM that holds no
         * certificates is refused.
         */
        static SSLContext trust(String caPem) throws Exception {
            // Every certificate in the PEM is parsed, so a bundle of several CAs is trusted as a
            // whole.
            var factory = CertificateFactory.getInstance("X.509");
            var certificates = factory.generateCertificates(
                    new java.io.ByteArrayInputStream(caPem.getBytes(StandardCharsets.UTF_8)));
            if (certificates.isEmpty()) {
                throw new IllegalArgumentException("CA certificate secret holds no CERTIFICATE block");
            }
            var trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // `load(null, null)` initialises an empty in-memory store, which is required before
            // entries can be added.
            trustStore.load(null, null);
            int index = 0;
            for (var certificate : certificates) {
                // The aliases run "ca-0", "ca-1" and so on in parse order, so each one is unique.
                trustStore.setCertificateEntry("ca-" + index++, certificate);
            }
            var managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            managers.init(trustStore);

            var context = SSLContext.getInstance("TLS");
            // No key managers are set, so no client certificate is presented; the trust managers
            // hold only the given CAs.
            context.init(null, managers.getTrustManagers(), null);
            return context;
        }

        /** The broker's own words for a failure, so the runtime's event log is readable. */
        static String describe(Throwable failure) {
            // Wrapper exceptions are peeled away while they still have a cause.
            Throwable cause = failure;
            // Unwrap future wrappers down to the underlying cause.
            while ((cause instanceof ExecutionException || cause instanceof CompletionException)
                    && cause.getCause() != null) {
                // For example, an `ExecutionException` wrapping a `JetStreamApiException` becomes
                // "JetStream <code>: <description>".
                cause = cause.getCause();
            }
            if (cause instanceof JetStreamApiException api) {
                return "JetStream " + api.getErrorCode() + ": " + api.getErrorDescription();
            }
            if (cause instanceof TimeoutException) return "timed out";
            // Anything else becomes its simple class name plus its message, if any; for example
            // `IOException("closed")` gives "IOException: closed".
            return cause.getClass().getSimpleName()
                    + (cause.getMessage() == null ? "" : ": " + cause.getMessage());
        }
    }
}
