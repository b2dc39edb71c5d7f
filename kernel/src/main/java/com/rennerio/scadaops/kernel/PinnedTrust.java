package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.kernel.network.NetworkIdentity;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * TLS client trust by pinned certificate: a server is trusted only when the SHA-256 thumbprint of
 * the DER encoding of its leaf certificate is one of the pins. Issuer, validity and host name are
 * not consulted; the pin is the whole trust decision. Pins are read like
 * {@link NetworkIdentity#normalizeFingerprint}, so colons, hyphens, spaces and case do not matter;
 * a pin that is not 64 hex digits then matches nothing.
 */
public final class PinnedTrust {

    private final Set<String> pins = new LinkedHashSet<>();
    /** The thumbprint of the last leaf certificate a server presented, null before a handshake. */
    private final AtomicReference<String> presented = new AtomicReference<>();

    public PinnedTrust(List<String> pins) {
        for (String pin : pins) {
            String normalized = NetworkIdentity.normalizeFingerprint(pin);
            if (normalized != null) {
                this.pins.add(normalized);
            }
        }
    }

    /** A client context that trusts only the pinned certificates and presents none itself. */
    public SSLContext context() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new Manager()}, new SecureRandom());
            return context;
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The SHA-256 thumbprint, lowercase hex, of the certificate last presented; null if none. */
    public String presented() {
        return presented.get();
    }

    private final class Manager extends X509ExtendedTrustManager {

        private void check(X509Certificate[] chain) throws CertificateException {
            if (chain == null || chain.length == 0) {
                throw new CertificateException("No certificate");
            }
            String thumbprint = CanonicalJson.sha256(chain[0].getEncoded()).hex();
            presented.set(thumbprint);
            if (!pins.contains(thumbprint)) {
                throw new CertificateException("Certificate " + thumbprint + " is not pinned");
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
                throws CertificateException {
            check(chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                throws CertificateException {
            check(chain);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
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
