/*
 * TLS material of an MQTT connection built from PEM secrets: the CA certificates become the trust
 * managers, a client certificate chain with its private key (PKCS#8, or PKCS#1 for RSA) the key
 * managers. A part that is not given stays null, so the transport falls back to the platform's
 * trust or sends no client certificate. Unreadable PEM throws IllegalArgumentException.
 */
package com.rennerio.scadaops.mqtt;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Holds only static helpers; the private constructor below keeps it from being instantiated.
 */
final class Tls {

    /**
     * Group 1 is the block label and group 2 the base64 body, whitespace allowed; the
     * backreference requires the END label to equal the BEGIN label, and a body holding any other
     * character, such as a header line with ':', makes that block not match at all.
     */
    private static final Pattern BLOCK =
            Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----([A-Za-z0-9+/=\\s]*)-----END \\1-----");
    /**
     * The same empty password is used when storing the key entry and when initialising the key
     * manager factory, so both must agree.
     */
    private static final char[] NO_PASSWORD = new char[0];

    private Tls() {
    }

    /** What a connection's TLS uses; trust and keys are null where no PEM was given. */
    record Material(TrustManagerFactory trust, KeyManagerFactory keys, boolean verifyHostname) {
    }

    static Material material(byte[] caPem, byte[] certPem, byte[] keyPem, boolean verifyHostname) {
        // Exactly one of the two given is refused; both null means no client certificate is sent.
        if ((certPem == null) != (keyPem == null)) {
            throw new IllegalArgumentException("A client certificate and its key go together");
        }
        try {
            TrustManagerFactory trust = null;
            if (caPem != null) {
                KeyStore store = store();
                int i = 0;
                // Every CA certificate gets its own alias, ca-0, ca-1 and so on, so no entry
                // replaces another.
                for (X509Certificate ca : certificates(caPem, "CA certificate")) {
                    store.setCertificateEntry("ca-" + i++, ca);
                }
                trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(store);
            }
            KeyManagerFactory keys = null;
            if (certPem != null) {
                List<X509Certificate> chain = certificates(certPem, "client certificate");
                KeyStore store = store();
                // The key algorithm comes from the first certificate's public key, so the leaf
                // must come first in the chain; an EC leaf makes the key be parsed with an "EC"
                // key factory.
                store.setKeyEntry("client", key(keyPem, chain.get(0).getPublicKey().getAlgorithm()),
                        NO_PASSWORD, chain.toArray(new Certificate[0]));
                keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(store, NO_PASSWORD);
            }
            return new Material(trust, keys, verifyHostname);
        } catch (IllegalArgumentException e) {
            // Our own messages pass through unchanged instead of being wrapped with the generic
            // prefix below.
            throw e;
        } catch (Exception e) {
            // Keystore, certificate and key-spec failures, such as a key that does not fit its
            // certificate's algorithm, all surface as IllegalArgumentException.
            throw new IllegalArgumentException("TLS material unusable: " + e.getMessage(), e);
        }
    }

    private static KeyStore store() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty keystore; entries cannot be set before a load.
        store.load(null, null);
        return store;
    }

    private static List<X509Certificate> certificates(byte[] pem, String what) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<X509Certificate> out = new ArrayList<>();
        // Only CERTIFICATE blocks are read, so other blocks in the same PEM are ignored.
        for (byte[] der : blocks(pem, "CERTIFICATE")) {
            out.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
        }
        if (out.isEmpty()) throw new IllegalArgumentException("The " + what + " holds no CERTIFICATE block");
        return out;
    }

    private static PrivateKey key(byte[] pem, String algorithm) throws Exception {
        // A PKCS#8 block is preferred, and only the first matching block is used.
        List<byte[]> pkcs8 = blocks(pem, "PRIVATE KEY");
        byte[] der;
        if (!pkcs8.isEmpty()) {
            der = pkcs8.get(0);
        } else {
            List<byte[]> rsa = blocks(pem, "RSA PRIVATE KEY");
            if (rsa.isEmpty()) {
                // An "ENCRYPTED PRIVATE KEY" block matches neither label, so encrypted keys end
                // here.
                throw new IllegalArgumentException("The client key holds no unencrypted PRIVATE KEY block");
            }
            der = rsaPkcs8(rsa.get(0));
        }
        return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /** A PKCS#1 RSA key wrapped as PKCS#8: version 0, the rsaEncryption algorithm, the key. */
    private static byte[] rsaPkcs8(byte[] pkcs1) {
        byte[] head = {0x02, 0x01, 0x00, 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
                (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00};
        // The PKCS#1 bytes go inside an OCTET STRING after the fixed head, and the whole body
        // becomes one SEQUENCE.
        byte[] octets = der(0x04, pkcs1);
        byte[] body = new byte[head.length + octets.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(octets, 0, body, head.length, octets.length);
        return der(0x30, body);
    }

    private static byte[] der(int tag, byte[] content) {
        int n = content.length;
        // DER length: one byte below 128, otherwise 0x81, 0x82 or 0x83 followed by 1 to 3
        // big-endian bytes; a 1190-byte key (0x04A6) gives 0x82 0x04 0xA6.
        byte[] length = n < 0x80 ? new byte[] {(byte) n}
                : n < 0x100 ? new byte[] {(byte) 0x81, (byte) n}
                : n < 0x10000 ? new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n}
                : new byte[] {(byte) 0x83, (byte) (n >> 16), (byte) (n >> 8), (byte) n};
        byte[] out = new byte[1 + length.length + n];
        out[0] = (byte) tag;
        System.arraycopy(length, 0, out, 1, length.length);
        System.arraycopy(content, 0, out, 1 + length.length, n);
        return out;
    }

    private static List<byte[]> blocks(byte[] pem, String type) {
        List<byte[]> out = new ArrayList<>();
        Matcher m = BLOCK.matcher(new String(pem, StandardCharsets.US_ASCII));
        while (m.find()) {
            // The MIME decoder skips the line breaks inside the body, which the basic decoder
            // would reject.
            if (m.group(1).equals(type)) out.add(Base64.getMimeDecoder().decode(m.group(2)));
        }
        return out;
    }
}
