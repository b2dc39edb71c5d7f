package com.rennerio.scadaops.mqtt;

import com.rennerio.scadaops.sdk.ResourceStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
                MqttModule.MODULE_ID).start();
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
