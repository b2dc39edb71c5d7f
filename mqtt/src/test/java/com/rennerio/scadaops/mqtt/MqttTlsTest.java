package com.rennerio.scadaops.mqtt;

import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * TLS with client certificates and WebSocket with a password, against a Mosquitto of the test's
 * own (the machine's binary, a CA and certificates made by openssl).
 */
class MqttTlsTest {
    static Path dir;
    static Process broker;
    static int tls;
    static int ws;
    static Host host;
    static final MqttModuleTest.Tags tags = new MqttModuleTest.Tags();

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("mqtt-tls");
        tls = freePort();
        ws = freePort();
        run("""
                openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 2 -subj /CN=test-ca
                openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj /CN=localhost
                printf 'subjectAltName=IP:127.0.0.1,DNS:localhost' > san
                openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -out server.pem -days 2 -extfile san
                openssl genrsa -traditional -out client.key 2048
                openssl req -new -key client.key -out client.csr -subj /CN=gateway
                openssl x509 -req -in client.csr -CA ca.pem -CAkey ca.key -CAcreateserial -out client.pem -days 2
                mosquitto_passwd -b -c passwd gw secret
                printf 'per_listener_settings true\\nlistener %d 127.0.0.1\\ncafile ca.pem\\ncertfile server.pem\\nkeyfile server.key\\nrequire_certificate true\\nallow_anonymous true\\nlistener %d 127.0.0.1\\nprotocol websockets\\nallow_anonymous false\\npassword_file passwd\\n' > mosquitto.conf
                chmod -R a+rX .
                """.formatted(tls, ws));
        broker = new ProcessBuilder("mosquitto", "-c", "mosquitto.conf").directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(dir.resolve("broker.log").toFile()).start();
        Host.await(() -> listening(tls) && listening(ws));
        host = new Host(new MqttModule(new MqttModule.Environment(dir, HiveMqTransport.FACTORY, Clock.systemUTC())),
                MqttModule.MODULE_ID);
        host.others.put(ModelCatalog.class, tags.catalog);
        host.others.put(SignalProvider.class, tags.provider);
        host.start();
        host.put("com.rennerio.scadaops.tags/provider", MqttModuleTest.PROVIDER, "{\"name\":\"plant\"}");
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
        broker.destroy();
        broker.waitFor(5, TimeUnit.SECONDS);
    }

    @Test
    void tlsConnectionsPresentTheClientCertificateFromSecrets() throws Exception {
        UUID ca = host.secret(Files.readAllBytes(dir.resolve("ca.pem")));
        String body = "{\"name\":\"tls\",\"serverUri\":\"ssl://127.0.0.1:" + tls + "\",\"tls\":{\"caCertificateSecretId\":\""
                + ca + "\"%s}}";
        UUID withCertificate = host.put("connection", body.formatted(",\"clientCertificateSecretId\":\""
                + host.secret(Files.readAllBytes(dir.resolve("client.pem"))) + "\",\"clientKeySecretId\":\""
                + host.secret(Files.readAllBytes(dir.resolve("client.key"))) + "\""));
        UUID without = host.put("connection", body.formatted(""));
        host.awaitStatus(withCertificate, ResourceStatus.State.RUNNING);
        host.awaitStatus(without, ResourceStatus.State.DEGRADED);
        UUID badCa = host.put("connection", body.formatted("").replace(ca.toString(),
                host.secret("not a certificate".getBytes()).toString()));
        assertEquals(ResourceStatus.State.FAILED, host.awaitStatus(badCa, ResourceStatus.State.FAILED).state());
    }

    @Test
    void webSocketConnectionsSignInWithThePasswordSecret() {
        String body = "{\"name\":\"ws\",\"serverUri\":\"ws://127.0.0.1:" + ws + "\",\"mqttVersion\":\"3.1.1\","
                + "\"username\":\"gw\",\"passwordSecretId\":\"%s\"}";
        UUID right = host.put("connection", body.formatted(host.secret("secret".getBytes())));
        UUID wrong = host.put("connection", body.formatted(host.secret("guess".getBytes())));
        host.awaitStatus(right, ResourceStatus.State.RUNNING);
        host.awaitStatus(wrong, ResourceStatus.State.DEGRADED);
    }

    @Test
    void publisherStoresWhileTheBrokerIsAwayAndForwardsWhatTheRateFilterLetsThrough() throws Exception {
        int port = freePort();
        UUID conn = host.put("connection", "{\"name\":\"later\",\"serverUri\":\"tcp://127.0.0.1:" + port
                + "\",\"reconnectMinMs\":100,\"reconnectMaxMs\":200}");
        var flow = tags.signal("Plant/Flow", com.rennerio.scadaops.sdk.data.TypedValue.Kind.FLOAT64, null, null);
        UUID publisher = host.put("publisher", "{\"name\":\"saf\",\"connectionId\":\"" + conn
                + "\",\"source\":{\"providerId\":\"" + MqttModuleTest.PROVIDER + "\",\"path\":\"Plant\"},"
                + "\"deadband\":1,\"uns\":{\"payload\":\"VALUE\"}}");
        var status = host.<com.rennerio.scadaops.sdk.ResourceStatusProvider>service("status");
        java.util.function.Function<String, Object> metric = name -> status.status(Host.invocation(), List.of(publisher))
                .stream().findFirst().map(r -> r.metrics().get(name)).orElse(null);
        Host.await(() -> Boolean.FALSE.equals(metric.apply("connected")));
        Host.await(() -> !tags.listeners.isEmpty());
        for (double v : new double[] {1.0, 1.5, 3.0}) {
            tags.push(flow, new com.rennerio.scadaops.sdk.data.TypedValue(com.rennerio.scadaops.sdk.data.TypedValue.Kind.FLOAT64, v));
        }
        Host.await(() -> Long.valueOf(2).equals(metric.apply("buffered")));
        assertTrue(Files.exists(dir.resolve(publisher + ".db")));

        Path conf = dir.resolve("later.conf");
        Files.writeString(conf, "listener " + port + " 127.0.0.1\nallow_anonymous true\nlog_type all\n");
        Process later = new ProcessBuilder("mosquitto", "-c", conf.toString()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("later.log").toFile()).start();
        try {
            Host.await(() -> Long.valueOf(2).equals(metric.apply("published")));
            assertEquals(0L, metric.apply("buffered"));
            String log = Files.readString(dir.resolve("later.log"));
            assertTrue(log.contains("PUBLISH") && log.contains("Plant/Flow"), log);
        } finally {
            later.destroy();
            later.waitFor(5, TimeUnit.SECONDS);
        }
    }

    static void run(String script) throws Exception {
        Process p = new ProcessBuilder("bash", "-ec", script).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(out);
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception notYet) {
            return false;
        }
    }
}
