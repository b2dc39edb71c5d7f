/*
 * X.509 helpers of the OPC UA module: self-signed application certificates with the application
 * URI in the subject alternative names, PEM text of certificates and PKCS#8 private keys and back,
 * SHA-1 and SHA-256 thumbprints in upper-case hex, and the application URI a certificate names.
 */
package com.rennerio.scadaops.opcua;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import org.eclipse.milo.opcua.stack.core.util.CertificateUtil;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;

final class Certificates {

    private Certificates() {}

    /** The application URI, key pair and certificate that one side of a session presents. */
    record ApplicationIdentity(String applicationUri, KeyPair keyPair, X509Certificate certificate) {
    }

    /** The subject of a generated certificate. */
    record Subject(String commonName) {
    }

    static Subject named(String commonName) {
        return new Subject(commonName);
    }

    /** A fresh RSA 2048 key pair with a self-signed certificate naming the application URI. */
    static ApplicationIdentity generate(String applicationUri) {
        return generate(applicationUri, named("SCADAOps OPC UA client"), List.of(), List.of());
    }

    static ApplicationIdentity generate(String applicationUri, Subject subject,
            List<String> dnsNames, List<String> ipAddresses) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            SelfSignedCertificateBuilder builder = new SelfSignedCertificateBuilder(keyPair)
                    .setCommonName(subject.commonName())
                    .setOrganization("SCADAOps")
                    .setApplicationUri(applicationUri);
            dnsNames.forEach(builder::addDnsName);
            ipAddresses.forEach(ip -> builder.addIpAddress(ip.replace("[", "").replace("]", "")));
            return new ApplicationIdentity(applicationUri, keyPair, builder.build());
        } catch (Exception e) {
            throw new IllegalStateException("Could not generate an application certificate", e);
        }
    }

    /** The first certificate of a PEM text, or a certificate given as base64 DER. */
    static X509Certificate certificate(String text) {
        if (text == null) throw new IllegalArgumentException("Certificate text is missing");
        String body = block(text, "CERTIFICATE");
        if (body == null) {
            if (text.contains("-----BEGIN")) throw new IllegalArgumentException("No PEM certificate in the text");
            body = text;
        }
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(body)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Not a PEM or base64 DER X.509 certificate");
        }
    }

    /** The PKCS#8 private key ("BEGIN PRIVATE KEY") of a PEM text, RSA or EC. */
    static PrivateKey privateKey(String text) {
        String body = text == null ? null : block(text, "PRIVATE KEY");
        if (body == null) throw new IllegalArgumentException("No PKCS#8 private key (BEGIN PRIVATE KEY) in the text");
        byte[] der;
        try {
            der = Base64.getMimeDecoder().decode(body);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("The private key is not base64");
        }
        for (String algorithm : List.of("RSA", "EC")) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
            } catch (GeneralSecurityException tryNext) {
                // Not a key of this algorithm.
            }
        }
        throw new IllegalArgumentException("The private key is neither RSA nor EC PKCS#8");
    }

    static String pem(X509Certificate certificate) {
        try {
            return pem("CERTIFICATE", certificate.getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String pem(PrivateKey key) {
        return pem("PRIVATE KEY", key.getEncoded());
    }

    static String sha1(X509Certificate certificate) {
        return digest("SHA-1", certificate);
    }

    static String sha256(X509Certificate certificate) {
        return digest("SHA-256", certificate);
    }

    /** The URI in the certificate's subject alternative names, if it has one. */
    static Optional<String> applicationUri(X509Certificate certificate) {
        return CertificateUtil.getSanUri(certificate);
    }

    /**
     * Where a client certificate comes from, as far as this gateway knows: its own OPC UA client
     * (the self-test, or a connection to its own server); null when unknown.
     */
    static String origin(X509Certificate certificate, Optional<X509Certificate> own) {
        return own.filter(certificate::equals).isPresent() ? "this gateway's OPC UA client" : null;
    }

    private static String digest(String algorithm, X509Certificate certificate) {
        try {
            return HexFormat.of().withUpperCase().formatHex(
                    MessageDigest.getInstance(algorithm).digest(certificate.getEncoded()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String pem(String label, byte[] der) {
        return "-----BEGIN " + label + "-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + label + "-----\n";
    }

    /** The base64 body between the BEGIN and END lines of the first block with the label. */
    private static String block(String text, String label) {
        String begin = "-----BEGIN " + label + "-----";
        int start = text.indexOf(begin);
        if (start < 0) return null;
        int end = text.indexOf("-----END " + label + "-----", start);
        if (end < 0) throw new IllegalArgumentException("The PEM " + label + " block has no END line");
        return text.substring(start + begin.length(), end);
    }
}
