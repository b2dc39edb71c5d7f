/*
 * Connects once to a peer's identity endpoint during enrollment. Over https it uses a trust
 * manager that accepts any non-empty certificate chain and records the SHA-256 of the leaf
 * certificate; over plain http it records nothing. probe sends the request and maps transport
 * failures to Failure. answer checks that the advertised key and fingerprint agree, then builds
 * the reply. A new Capture is made per call, so concurrent probes never share a thumbprint.
 */
package com.rennerio.scadaops.kernel.network;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * The enrollment probe: fetches a peer's identity without verifying its
 * certificate, and captures the thumbprint of the certificate it actually
 * presented.
 *
 * <p>It records the certificate rather than checking it against a pin, since
 * no pin exists yet when the probe runs.
 */
public final class NetworkProbe {

    private static final System.Logger LOG = System.getLogger(NetworkProbe.class.getName());

    static final Duration TIMEOUT = Duration.ofSeconds(10);

    private NetworkProbe() {}

    /**
     * Fetches the peer's identity and the presented certificate's thumbprint
     * (null for plain-http, which has no certificate). Failures surface as the
     * SDK failure envelope.
     */
    public static ObjectNode probe(String endpoint, boolean allowInsecure) {
        URI base = LinkConfig.endpoint(endpoint, allowInsecure);
        Capture capture = new Capture();
        // Redirects are never followed, so the identity and thumbprint come from the named
        // endpoint. The same ten-second limit bounds both connecting and waiting for the response.
        HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER);
        // For plain http no TLS context is installed, the trust manager is never called, and the
        // thumbprint stays null.
        if (base.getScheme().equalsIgnoreCase("https")) {
            builder.sslContext(capture.context());
        }
        try (HttpClient http = builder.build()) {
            HttpRequest request = HttpRequest.newBuilder(LinkConfig.identityUri(base))
                    .timeout(TIMEOUT).GET().build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200, including an unfollowed redirect, is reported as
            // unavailable, with the status in the message.
            if (response.statusCode() != 200) {
                throw new Failure(Failure.Code.UNAVAILABLE,
                        "The peer answered " + response.statusCode() + "; is it a SCADAOps gateway?");
            }
            return answer(Frames.parse(response.body()), capture.thumbprint.get());
        } catch (IOException ex) {
            // Connection and TLS failures, including a chain rejected by Capture, are logged with
            // their cause but reach the caller only as a generic unreachable message.
            LOG.log(System.Logger.Level.INFO, "Gateway probe failed", ex);
            throw new Failure(Failure.Code.UNAVAILABLE, "The peer could not be reached");
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before turning the interruption into a Failure.
            Thread.currentThread().interrupt();
            throw new Failure(Failure.Code.UNAVAILABLE, "Interrupted while probing the peer");
        }
    }

    private static ObjectNode answer(JsonNode identity, String thumbprint) {
        if (identity == null) {
            throw new Failure(Failure.Code.UNAVAILABLE, "The peer's answer is not JSON");
        }
        // A missing key reads as "", which fingerprintOf rejects, so it fails the same consistency
        // check as a mismatch.
        String publicKey = identity.path("publicKey").asText("");
        String fingerprint = NetworkIdentity.fingerprintOf(publicKey);
        // Recomputes the fingerprint from the advertised key and requires an exact match, so an
        // advertised fingerprint in uppercase or grouped form is also refused.
        if (fingerprint == null || !fingerprint.equals(identity.path("fingerprint").asText())) {
            throw new Failure(Failure.Code.UNAVAILABLE, "The peer's network identity is inconsistent");
        }
        ObjectNode node = Frames.object();
        if (thumbprint == null) node.putNull("certificateThumbprint");
        else node.put("certificateThumbprint", thumbprint);
        // A missing gatewayId or name field comes out as an empty string.
        node.put("gatewayId", identity.path("gatewayId").asText());
        node.put("name", identity.path("name").asText());
        node.put("fingerprint", fingerprint);
        node.put("fingerprintGroups", NetworkIdentity.grouped(fingerprint));
        // -1 unless the peer lists protocol version 1
        int protocol = -1;
        // A missing protocols field iterates nothing and leaves -1; for example [2, 1] gives 1 and
        // [2] gives -1.
        for (JsonNode supported : identity.path("protocols")) {
            if (supported.asInt() == 1) protocol = 1;
        }
        node.put("protocol", protocol);
        return node;
    }

    /** Records the leaf thumbprint of whatever certificate the peer presented. */
    private static final class Capture extends X509ExtendedTrustManager {

        /**
         * Written on the thread that runs the TLS handshake and read after send returns; the
         * atomic reference makes the value visible across those threads.
         */
        final AtomicReference<String> thumbprint = new AtomicReference<>();

        SSLContext context() {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // No key managers are given, so this side presents no client certificate.
                context.init(null, new TrustManager[]{this}, new SecureRandom());
                return context;
            } catch (GeneralSecurityException ex) {
                throw new IllegalStateException(ex);
            }
        }

        /**
         * Accepts any non-empty chain without checking issuer or validity; only the DER encoding
         * of the leaf, chain[0], is hashed. An empty chain aborts the handshake.
         */
        private void record(X509Certificate[] chain) throws CertificateException {
            if (chain == null || chain.length == 0) {
                throw new CertificateException("No certificate");
            }
            thumbprint.set(CanonicalJson.sha256(chain[0].getEncoded()).hex());
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            record(chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
                throws CertificateException {
            record(chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                throws CertificateException {
            record(chain);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // This context only ever acts as a client, so any request to judge a client chain
            // fails.
            throw new CertificateException("Client authentication is not used");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
                throws CertificateException {
            throw new CertificateException("Client authentication is not used");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                throws CertificateException {
            throw new CertificateException("Client authentication is not used");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
