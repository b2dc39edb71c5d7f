package com.rennerio.scadaops.kernel.http;

import static org.junit.jupiter.api.Assertions.*;

import com.rennerio.scadaops.sdk.Failure;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GatewayTlsTest {

    @Test
    void aSelfSignedStoreIsWrittenReadAndJudged(@TempDir Path home) throws Exception {
        Instant now = Instant.now();
        GatewayTls.Material generated = GatewayTls.generate(List.of("localhost", "127.0.0.1"), now);
        Path store = home.resolve("tls/gateway.p12");
        char[] password = GatewayTls.password(home.resolve("tls/gateway.p12.password"));
        GatewayTls.write(store, password, generated);
        GatewayTls.Material read = GatewayTls.read(store, password);
        assertEquals(GatewayTls.sha256(generated.leaf()), GatewayTls.sha256(read.leaf()));

        assertEquals(List.of(), GatewayTls.preflight(store, password, List.of("LOCALHOST", "127.0.0.1"), now));
        assertEquals(List.of("The certificate does not name gw.example"),
                GatewayTls.validate(read, List.of("localhost", "gw.example"), now));
        assertThrows(Failure.class, () -> GatewayTls.preflight(store, "wrong".toCharArray(), List.of(), now));
        assertThrows(Failure.class, () -> GatewayTls.validate(read, List.of(), now.plus(Duration.ofDays(900))));
        assertTrue(GatewayTls.validate(read, List.of(), now.plus(Duration.ofDays(810))).getFirst().startsWith("The certificate expires"));

        // PEM import of the same pair, and the refusal of a key that is not the certificate's.
        String certificate = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(read.leaf().getEncoded()) + "\n-----END CERTIFICATE-----\n";
        String key = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(read.key().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
        GatewayTls.Material pem = GatewayTls.fromPem(certificate, key);
        assertEquals(List.of(), GatewayTls.validate(pem, List.of("localhost"), now));
        GatewayTls.Material foreign = new GatewayTls.Material(
                GatewayTls.generate(List.of("localhost"), now).key(), List.of(read.leaf()));
        assertEquals(Failure.Code.INVALID_CONFIGURATION,
                assertThrows(Failure.class, () -> GatewayTls.validate(foreign, List.of(), now)).code());
    }
}
