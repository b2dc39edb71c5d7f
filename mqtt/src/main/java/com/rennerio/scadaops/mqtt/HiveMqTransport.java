/*
 * Keeps one MQTT connection alive to a single broker endpoint, using either protocol v5 or v3
 * through the HiveMQ client. start stores the listener and calls attempt, which builds a new
 * Client and dials it; on CONNACK it marks the client up, resends the wanted subscriptions and
 * reports a new session number. A failed dial or a later loss goes through schedule, which runs
 * attempt again on a shared timer after a growing delay. current, closed, pending, failures and
 * session are shared by caller threads, client callbacks and the timer, and the steps that change
 * several of them run under this object's monitor. shutdown or close ends the cycle for good.
 */
package com.rennerio.scadaops.mqtt;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttClientSslConfig;
import com.hivemq.client.mqtt.MqttClientTransportConfig;
import com.hivemq.client.mqtt.MqttClientTransportConfigBuilder;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.MqttWebSocketConfig;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3ClientBuilder;
import com.hivemq.client.mqtt.mqtt3.exceptions.Mqtt3ConnAckException;
import com.hivemq.client.mqtt.mqtt3.message.auth.Mqtt3SimpleAuth;
import com.hivemq.client.mqtt.mqtt3.message.connect.connack.Mqtt3ConnAck;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5ClientBuilder;
import com.hivemq.client.mqtt.mqtt5.exceptions.Mqtt5ConnAckException;
import com.hivemq.client.mqtt.mqtt5.exceptions.Mqtt5DisconnectException;
import com.hivemq.client.mqtt.mqtt5.message.auth.Mqtt5SimpleAuth;
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck;
import com.hivemq.client.mqtt.mqtt5.message.disconnect.Mqtt5DisconnectReasonCode;

import java.lang.System.Logger.Level;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

/**
 * The transport built on the HiveMQ MQTT Client, for MQTT v5 and v3.
 *
 * <p>Reconnecting is done here, not by HiveMQ: dial, wait for CONNACK, then on loss
 * exponential backoff until the next CONNACK. A fresh client is built for every dial,
 * so nothing carries over from the previous connection.
 */
final class HiveMqTransport implements MqttTransport {

    private static final System.Logger LOG = System.getLogger(HiveMqTransport.class.getName());

    /** One timer for all clients; a daemon thread, so it does not keep the JVM alive. */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "scadaops-mqtt-reconnect");
        t.setDaemon(true);
        return t;
    });

    /**
     * Exposes the constructor as a Factory that takes the Options for one transport.
     */
    static final Factory FACTORY = HiveMqTransport::new;

    private final Options options;

    /** The wanted subscriptions, sent again on every sign-in unless the session kept them. */
    private final Map<String, Integer> subscriptions = new ConcurrentHashMap<>();

    /**
     * Set by start before the first attempt; each Client's inbound handler keeps the value it read
     * when it was built.
     */
    private volatile Listener listener;
    /**
     * Holds the Client of the latest dial and is set before that dial completes, so readers
     * outside the lock must also check its up flag; only close clears it.
     */
    private volatile Client current;
    /**
     * Never reset once true: attempt and schedule both return early, so no dial follows shutdown
     * or close.
     */
    private volatile boolean closed;
    /**
     * Source of the id passed to connected; it is incremented under the lock on each successful
     * sign-in, so the first session is 1.
     */
    private long session;
    /**
     * Counts dials that failed or connections that were lost since the last CONNACK; it drives the
     * backoff in schedule.
     */
    private int failures;
    /**
     * Non-null while a retry is queued, which stops schedule from queueing a second one; attempt
     * clears it when it runs.
     */
    private ScheduledFuture<?> pending;

    HiveMqTransport(Options options) {
        this.options = Objects.requireNonNull(options);
    }

    @Override
    public void start(Listener listener) {
        // Must be set before attempt, because build5 and build3 read it to route inbound messages.
        this.listener = Objects.requireNonNull(listener);
        attempt();
    }

    @Override
    public boolean isConnected() {
        // The local copy makes the null check and the flag read apply to the same Client, even if
        // attempt swaps current in between.
        Client c = current;
        return c != null && c.up().get();
    }

    @Override
    public CompletableFuture<Void> publish(Message message) {
        Client c = current;
        // Publishes are never queued: with no connection up, the future fails at once with
        // IllegalStateException.
        if (c == null || !c.up().get()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Not connected"));
        }
        // Failures thrown synchronously by the client calls come back as a failed future instead
        // of being thrown.
        try {
            return c.publish(message);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public CompletableFuture<Void> subscribe(String topicFilter, int qos) {
        // Recorded first, so a filter added while offline is still sent by subscribeAll on the
        // next sign-in; the offline future completes without any broker ack.
        subscriptions.put(topicFilter, qos);
        Client c = current;
        if (c == null || !c.up().get()) {
            return CompletableFuture.completedFuture(null);
        }
        return c.subscribe(topicFilter, qos);
    }

    @Override
    public CompletableFuture<Void> unsubscribe(String topicFilter) {
        // Removing it from the map stops it being resent at the next sign-in, even when the broker
        // is not reached now.
        subscriptions.remove(topicFilter);
        Client c = current;
        if (c == null || !c.up().get()) {
            return CompletableFuture.completedFuture(null);
        }
        return c.unsubscribe(topicFilter);
    }

    @Override
    public CompletableFuture<Void> shutdown(Message last) {
        Client c;
        // Setting the flag, cancelling and reading current under the lock means a concurrent
        // attempt either sees closed or has already stored its client.
        synchronized (this) {
            closed = true;
            if (pending != null) {
                pending.cancel(false);
            }
            c = current;
        }
        // With no live connection there is nothing to send, so a client that is still dialling is
        // just told to disconnect, and its errors are ignored.
        if (c == null || !c.up().get()) {
            if (c != null) {
                c.disconnect().exceptionally(ex -> null);
            }
            return CompletableFuture.completedFuture(null);
        }
        // A null last message skips the publish. Each handle turns a failure into a normal null,
        // so a failed or hung final publish never blocks the disconnect: the wait is capped at 5
        // seconds, and the returned future always completes normally.
        CompletableFuture<Void> sent = last == null ? CompletableFuture.completedFuture(null) : c.publish(last);
        return sent
                .handle((ok, ex) -> null)
                .orTimeout(5, TimeUnit.SECONDS)
                .handle((ok, ex) -> null)
                .thenCompose(ok -> c.disconnect())
                .handle((ok, ex) -> null);
    }

    @Override
    public void close() {
        Client c;
        synchronized (this) {
            // Same stop as in shutdown, but current is also cleared, so a dial that finishes later
            // sees that current is no longer its client and disconnects itself.
            closed = true;
            if (pending != null) {
                pending.cancel(false);
            }
            c = current;
            current = null;
        }
        if (c != null) {
            // Clearing up first makes the compareAndSet in lost fail, so this close is not
            // reported to the listener as a lost connection.
            c.up().set(false);
            try {
                // Disconnect errors are dropped, whether they come back in the future or are
                // thrown.
                c.disconnect().exceptionally(ex -> null);
            } catch (RuntimeException ignored) {
                // Already torn down.
            }
        }
    }

    /**
     * Runs from start and from the timer. The client is built and stored under the lock, but the
     * dial runs outside it, so the connect callback can take the lock later.
     */
    private void attempt() {
        Client client;
        synchronized (this) {
            if (closed) {
                return;
            }
            // Clearing pending here lets a failure in this attempt queue the next retry through
            // schedule.
            pending = null;
            try {
                client = build();
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "MQTT client setup failed: " + e.getMessage());
                // A client that cannot even be built, for example because a WebSocket path is
                // empty, is retried with the same backoff as a failed dial.
                schedule();
                return;
            }
            current = client;
        }
        client.connect().whenComplete((sessionPresent, error) -> {
            // A failed dial leaves current pointing at this client with up still false, so callers
            // are refused until a later attempt succeeds.
            if (error != null) {
                LOG.log(Level.DEBUG, "MQTT connect to " + options.endpoint()
                        + " failed: " + describe(error));
                Listener l = listener;
                if (l != null) {
                    // The listener gets the explained cause, for example "The broker's host name
                    // is not known: check the address (UnknownHostException: …)".
                    l.disconnected(explain(error, options.endpoint().toString(), options.tls() != null));
                }
                schedule();
                return;
            }
            long id;
            synchronized (this) {
                // close clears current and a newer attempt replaces it; in either case this late
                // CONNACK must not be marked up.
                if (closed || current != client) {
                    // Something else replaced it in the meantime, or the plug was pulled.
                    client.disconnect().exceptionally(ex -> null);
                    return;
                }
                // Any successful sign-in restarts the backoff from reconnectMinMs.
                failures = 0;
                id = ++session;
                client.up().set(true);
            }
            // Resubscribing is skipped only when the broker reports a present session and the
            // options say it keeps subscriptions; a clean start or a fresh session always resends
            // the whole map.
            if (Boolean.TRUE.equals(sessionPresent) && options.sessionSubscriptions()) {
                // The broker kept the subscriptions.
                LOG.log(Level.DEBUG, "MQTT session " + options.clientId()
                        + " resumed with its subscriptions");
            } else {
                subscribeAll(client);
            }
            // Runs outside the lock, after the subscribes are sent but without waiting for their
            // acks.
            listener.connected(id);
        });
    }

    /**
     * Failures are logged, not thrown: a broker that refuses a subscription (ACL) must
     * not take down the connection.
     */
    private void subscribeAll(Client client) {
        // Sends one subscribe per stored filter without waiting for each ack; iterating the
        // concurrent map is allowed while callers add or remove filters.
        for (var entry : subscriptions.entrySet()) {
            client.subscribe(entry.getKey(), entry.getValue()).exceptionally(ex -> {
                LOG.log(Level.WARNING, "MQTT subscribe " + entry.getKey()
                        + " failed: " + describe(ex));
                return null;
            });
        }
    }

    private void lost(Client client, MqttClientDisconnectedContext ctx) {
        // Contexts also arrive from a client that has already been replaced.
        if (!client.up().compareAndSet(true, false)) {
            return;
        }
        String reason = describe(ctx.getCause());
        Listener l = listener;
        if (l != null) {
            l.disconnected(reason);
        }
        // A loss from a client that is no longer current still reaches the listener above, but
        // only the current client leads to a retry.
        synchronized (this) {
            if (current == client) {
                schedule();
            }
        }
    }

    /**
     * Synchronized because it is called both with and without the lock held.
     */
    private synchronized void schedule() {
        if (closed || pending != null) {
            return;
        }
        // The delay is reconnectMinMs doubled once per failure, capped at reconnectMaxMs, and the
        // shift stops at 16. With a min of 1000 and a max of 60000: 0 failures gives 1000 ms, 3
        // gives 8000 ms, and 6 gives 64000, which is capped to 60000.
        long delay = Math.min(options.reconnectMaxMs(),
                (long) options.reconnectMinMs() << Math.min(failures, 16));
        failures++;
        pending = TIMER.schedule(this::attempt, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public int subscriptionCount() {
        // Counts every wanted filter, including ones the broker has not yet acknowledged.
        return subscriptions.size();
    }

    /**
     * Turns connect, sign-in and TLS failures into a sentence that names the likely cause.
     */
    static String explain(Throwable error, String target, boolean tls) {
        // Every returned sentence includes raw, so the original exception text is never lost.
        String raw = describe(error);
        // root is the innermost cause and is used only for the timeout test; the loop stops at a
        // cause that refers to itself.
        Throwable root = error;
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        // Walks inward from the outer exception and returns on the first match, so the outermost
        // matching level decides; within one level, the cases are tried in the order below.
        for (Throwable walk = error; walk != null; walk = walk.getCause() == walk ? null : walk.getCause()) {
            // With TLS on, a closed channel counts as a failed TLS set-up; with TLS off, an
            // SSLException means the broker expects TLS.
            if (walk instanceof SSLException || (tls && walk instanceof ClosedChannelException)) {
                return tls
                        ? "The TLS set-up with " + target + " failed. If the broker does not use "
                                + "TLS, turn Use TLS off (tcp:// is plain, ssl:// is TLS); otherwise "
                                + "check its certificate (" + raw + ")"
                        : "The broker at " + target + " expects TLS: turn Use TLS on (" + raw + ")";
            }
            if (walk instanceof ConnectException) {
                return "The broker at " + target + " refused the connection: check the "
                        + "address and port, and that the broker runs (" + raw + ")";
            }
            if (walk instanceof UnknownHostException) {
                return "The broker's host name is not known: check the address (" + raw + ")";
            }
            // Reached only with TLS off, because with tls true the case above already takes a
            // closed channel.
            if (walk instanceof ClosedChannelException) {
                return "The broker at " + target + " closed the connection while it was being "
                        + "set up; if it uses TLS, turn Use TLS on (" + raw + ")";
            }
            if (walk instanceof Mqtt5ConnAckException || walk instanceof Mqtt3ConnAckException) {
                return "The broker refused the sign-in: check the user name, password and "
                        + "client id (" + raw + ")";
            }
        }
        // Timeouts are recognised only at the root, and only when no case above matched anywhere
        // in the chain.
        if (root instanceof TimeoutException
                || root instanceof SocketTimeoutException) {
            return "The broker at " + target + " did not answer in time (" + raw + ")";
        }
        return raw;
    }

    static String describe(Throwable error) {
        Throwable t = error;
        // CompletableFuture wraps failures in CompletionException; unwrapping names the real
        // cause, so a wrapped ConnectException with message "Connection refused" gives
        // "ConnectException: Connection refused".
        while (t instanceof CompletionException && t.getCause() != null) {
            t = t.getCause();
        }
        // Reached only for a null input.
        if (t == null) {
            return "disconnected";
        }
        if (t instanceof Mqtt5DisconnectException gone
                && gone.getMqttMessage().getReasonCode() == Mqtt5DisconnectReasonCode.SESSION_TAKEN_OVER) {
            return "The broker ended this connection because another client connected with "
                    + "the same client id. Give every gateway that uses this broker its own client id.";
        }
        String message = t.getMessage();
        // An exception with no message gives just its class name.
        return t.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    private MqttClientTransportConfig transport() {
        // The same connectTimeoutMs limits both the TCP connect and the wait for CONNACK.
        MqttClientTransportConfigBuilder b = MqttClientTransportConfig.builder()
                .serverHost(options.endpoint().host())
                .serverPort(options.endpoint().port())
                .socketConnectTimeout(options.connectTimeoutMs(), TimeUnit.MILLISECONDS)
                .mqttConnectTimeout(options.connectTimeoutMs(), TimeUnit.MILLISECONDS);
        // TLS is on whenever tls() is non-null; a trust or key manager factory that is null is
        // simply not set.
        if (options.tls() != null) {
            var ssl = MqttClientSslConfig.builder();
            if (options.tls().trust() != null) {
                ssl = ssl.trustManagerFactory(options.tls().trust());
            }
            if (options.tls().keys() != null) {
                ssl = ssl.keyManagerFactory(options.tls().keys());
            }
            if (!options.tls().verifyHostname()) {
                // Host name checking is turned off in the settings.
                ssl = ssl.hostnameVerifier((host, session) -> true);
            }
            b = b.sslConfig(ssl.build());
        }
        // A path of "/mqtt" becomes "mqtt"; an empty path throws here, and attempt catches that
        // and retries.
        if (options.endpoint().webSocket()) {
            // HiveMQ takes the path without its leading '/'.
            b = b.webSocketConfig(MqttWebSocketConfig.builder()
                    .serverPath(options.endpoint().path().substring(1))
                    .build());
        }
        return b.build();
    }

    private Client build() {
        // The will and password suppliers are called on every dial, so each new client gets their
        // current values.
        Message will = options.will() == null ? null : options.will().get();
        byte[] password = options.password() == null ? null : options.password().get();
        try {
            // Any version other than V5 builds an MQTT 3 client.
            return options.version() == ConnectionSettings.Version.V5 ? build5(will, password) : build3(will, password);
        } finally {
            // SimpleAuth got its own clone; clear the bytes held here.
            if (password != null) {
                Arrays.fill(password, (byte) 0);
            }
        }
    }

    private Client build5(Message will, byte[] password) {
        // The up flag belongs to this one client; the wrapper and lost both share it.
        AtomicBoolean up = new AtomicBoolean();
        // The disconnected listener is registered before the wrapper exists, and this one-slot
        // array lets the lambda reach it; the slot is filled before build returns, so before
        // connect can run.
        Client[] self = new Client[1];

        Mqtt5ClientBuilder b = MqttClient.builder()
                .useMqttVersion5()
                .identifier(options.clientId())
                .transportConfig(transport())
                .addDisconnectedListener(ctx -> lost(self[0], ctx));
        // Sends user name and password, or either one alone, or no auth when both are absent; each
        // client gets its own copy of the password, because build clears the array afterwards.
        if (options.username() != null && password != null) {
            b = b.simpleAuth(Mqtt5SimpleAuth.builder().username(options.username())
                    .password(password.clone()).build());
        } else if (options.username() != null) {
            b = b.simpleAuth(Mqtt5SimpleAuth.builder().username(options.username()).build());
        } else if (password != null) {
            b = b.simpleAuth(Mqtt5SimpleAuth.builder().password(password.clone()).build());
        }
        if (will != null) {
            b = b.willPublish()
                    .topic(will.topic())
                    .payload(will.payload())
                    .qos(qos(will.qos()))
                    .retain(will.retain())
                    .applyWillPublish();
        }
        Mqtt5AsyncClient client = b.buildAsync();
        Listener l = listener;
        // Every inbound publish goes to the listener captured at build time, with its QoS as a
        // numeric code.
        client.publishes(MqttGlobalPublishFilter.ALL,
                p -> l.message(new Inbound(p.getTopic().toString(), p.getPayloadAsBytes(),
                        p.isRetain(), p.getQos().getCode())));

        self[0] = new Client() {
            @Override
            public CompletableFuture<Boolean> connect() {
                // The resulting boolean is the CONNACK's session-present flag, which attempt uses
                // to decide whether to resubscribe.
                return client.connectWith()
                        .cleanStart(options.cleanStart())
                        .sessionExpiryInterval(options.sessionExpirySeconds())
                        .keepAlive(options.keepAliveSeconds())
                        .send()
                        .thenApply(Mqtt5ConnAck::isSessionPresent);
            }

            @Override
            public CompletableFuture<Void> publish(Message m) {
                // A v5 publish can complete with an error inside its result; that error becomes a
                // failed future so callers see it.
                return client.publishWith()
                        .topic(m.topic())
                        .payload(m.payload())
                        .qos(qos(m.qos()))
                        .retain(m.retain())
                        .send()
                        .thenCompose(result -> result.getError().isPresent()
                                ? CompletableFuture.failedFuture(result.getError().get())
                                : CompletableFuture.completedFuture(null));
            }

            @Override
            public CompletableFuture<Void> subscribe(String filter, int qos) {
                return client.subscribeWith().topicFilter(filter).qos(qos(qos)).send()
                        .thenApply(ack -> null);
            }

            @Override
            public CompletableFuture<Void> unsubscribe(String filter) {
                return client.unsubscribeWith().topicFilter(filter).send().thenApply(ack -> null);
            }

            @Override
            public CompletableFuture<Void> disconnect() {
                return client.disconnect();
            }

            @Override
            public AtomicBoolean up() {
                return up;
            }
        };
        return self[0];
    }

    private Client build3(Message will, byte[] password) {
        AtomicBoolean up = new AtomicBoolean();
        Client[] self = new Client[1];

        Mqtt3ClientBuilder b = MqttClient.builder()
                .useMqttVersion3()
                .identifier(options.clientId())
                .transportConfig(transport())
                .addDisconnectedListener(ctx -> lost(self[0], ctx));
        // MQTT 3 allows a password only together with a user name.
        if (options.username() != null && password != null) {
            // So a password given without a user name is not sent at all.
            b = b.simpleAuth(Mqtt3SimpleAuth.builder().username(options.username())
                    .password(password.clone()).build());
        } else if (options.username() != null) {
            b = b.simpleAuth(Mqtt3SimpleAuth.builder().username(options.username()).build());
        }
        if (will != null) {
            b = b.willPublish()
                    .topic(will.topic())
                    .payload(will.payload())
                    .qos(qos(will.qos()))
                    .retain(will.retain())
                    .applyWillPublish();
        }
        Mqtt3AsyncClient client = b.buildAsync();
        Listener l = listener;
        client.publishes(MqttGlobalPublishFilter.ALL,
                p -> l.message(new Inbound(p.getTopic().toString(), p.getPayloadAsBytes(),
                        p.isRetain(), p.getQos().getCode())));

        self[0] = new Client() {
            @Override
            public CompletableFuture<Boolean> connect() {
                // cleanStart becomes the v3 clean-session flag; v3 has no session expiry to set.
                return client.connectWith()
                        .cleanSession(options.cleanStart())
                        .keepAlive(options.keepAliveSeconds())
                        .send()
                        .thenApply(Mqtt3ConnAck::isSessionPresent);
            }

            @Override
            public CompletableFuture<Void> publish(Message m) {
                // The v3 result is not inspected; the future fails only when the send itself
                // fails.
                return client.publishWith()
                        .topic(m.topic())
                        .payload(m.payload())
                        .qos(qos(m.qos()))
                        .retain(m.retain())
                        .send()
                        .thenApply(p -> null);
            }

            @Override
            public CompletableFuture<Void> subscribe(String filter, int qos) {
                return client.subscribeWith().topicFilter(filter).qos(qos(qos)).send()
                        .thenApply(ack -> null);
            }

            @Override
            public CompletableFuture<Void> unsubscribe(String filter) {
                // send already returns a Void future, so no mapping is needed.
                return client.unsubscribeWith().topicFilter(filter).send();
            }

            @Override
            public CompletableFuture<Void> disconnect() {
                return client.disconnect();
            }

            @Override
            public AtomicBoolean up() {
                return up;
            }
        };
        return self[0];
    }

    private static MqttQos qos(int q) {
        // Only 0 maps to at-most-once; every other value, including 2, is sent as at-least-once.
        return q == 0 ? MqttQos.AT_MOST_ONCE : MqttQos.AT_LEAST_ONCE;
    }

    /** One concrete, disposable connection. */
    private interface Client {
        /**
         * Completes with the CONNACK's session-present flag.
         */
        CompletableFuture<Boolean> connect();

        CompletableFuture<Void> publish(Message m);

        CompletableFuture<Void> subscribe(String filter, int qos);

        CompletableFuture<Void> unsubscribe(String filter);

        CompletableFuture<Void> disconnect();

        /**
         * True only from a CONNACK that attempt accepted until the first loss or close; each
         * Client gets a fresh flag.
         */
        AtomicBoolean up();
    }
}
