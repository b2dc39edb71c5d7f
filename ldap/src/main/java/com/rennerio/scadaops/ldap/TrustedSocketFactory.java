/*
 * The socket factory JNDI uses for ldaps:// and STARTTLS. JNDI names the factory by class and asks
 * its static getDefault for an instance, so the profile's trust cannot be handed over directly:
 * with installs it for the current thread while one directory call runs, and every createSocket
 * overload delegates to the factory installed there (the JDK default outside of with).
 */
package com.rennerio.scadaops.ldap;

import com.rennerio.scadaops.sdk.Failure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.function.Supplier;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** A JNDI socket factory that carries one directory profile's trust. */
public final class TrustedSocketFactory extends SSLSocketFactory {

    private static final ThreadLocal<SSLSocketFactory> CURRENT = new ThreadLocal<>();

    public TrustedSocketFactory() {
    }

    /** The contract of {@code java.naming.ldap.factory.socket}. */
    public static SocketFactory getDefault() {
        return new TrustedSocketFactory();
    }

    /** A factory trusting exactly the certificates of the PEM text (a private CA or the server's own). */
    static SSLSocketFactory trusting(String pem) {
        try {
            var certificates = CertificateFactory.getInstance("X.509").generateCertificates(
                    new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
            if (certificates.isEmpty()) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The trusted certificate PEM holds no certificate");
            }
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            int i = 0;
            for (Certificate certificate : certificates) {
                store.setCertificateEntry("trusted-" + i++, certificate);
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException | IOException failure) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "The trusted certificate PEM is not usable: " + failure.getMessage());
        }
    }

    /** Runs the work with the factory installed for this thread. */
    static <T> T with(SSLSocketFactory factory, Supplier<T> work) {
        SSLSocketFactory previous = CURRENT.get();
        CURRENT.set(factory);
        try {
            return work.get();
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    private static SSLSocketFactory delegate() {
        SSLSocketFactory factory = CURRENT.get();
        return factory != null ? factory : (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate().getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return delegate().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate().createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
        return delegate().createSocket(host, port, local, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate().createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
        return delegate().createSocket(host, port, local, localPort);
    }
}
