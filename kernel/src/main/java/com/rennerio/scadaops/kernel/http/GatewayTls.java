/*
 * The TLS material of the HTTPS listener: a private key and its certificate chain, kept in an
 * owner-only PKCS12 key store. Material comes from a self-signed certificate generated here, an
 * uploaded PKCS12 store or a PEM certificate with a PKCS#8 key. validate refuses material whose key
 * does not belong to the certificate or whose certificate is outside its validity, and warns about
 * host names it does not cover and an expiry within 30 days. describe renders a certificate for the
 * security pages; sha256 is its thumbprint in the form PinnedTrust and link pins use.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Failure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/** Listener TLS material: reading, writing, generating, importing and judging it. */
public final class GatewayTls {

    /** The protocols the listener speaks. */
    public static final List<String> PROTOCOLS = List.of("TLSv1.3", "TLSv1.2");

    /** Cipher suites the listener never offers (Jetty patterns). */
    public static final List<String> EXCLUDED_SUITES = List.of(
            "^.*_(MD5|SHA|SHA1)$", "^TLS_RSA_.*$", "^SSL_.*$", "^.*_NULL_.*$", "^.*_anon_.*$");

    /** A certificate expiring sooner than this is reported. */
    static final Duration EXPIRY_WARNING = Duration.ofDays(30);

    /** How long a generated certificate is valid. */
    static final Duration GENERATED_VALIDITY = Duration.ofDays(825);

    private static final String ALIAS = "gateway";
    private static final Pattern PEM_KEY = Pattern.compile(
            "-----BEGIN PRIVATE KEY-----([A-Za-z0-9+/=\\s]+)-----END PRIVATE KEY-----");
    private static final SecureRandom RANDOM = new SecureRandom();

    private GatewayTls() {
    }

    /** A private key and its chain, leaf first. */
    public record Material(PrivateKey key, List<X509Certificate> chain) {

        public Material {
            chain = List.copyOf(chain);
            if (chain.isEmpty()) {
                throw invalid("The key store holds no certificate");
            }
        }

        public X509Certificate leaf() {
            return chain.getFirst();
        }
    }

    // --- files --------------------------------------------------------------------------------

    /** The key store password kept in this file, generated and stored owner-only when absent. */
    public static char[] password(Path file) throws IOException {
        if (Files.exists(file)) {
            return Files.readString(file, StandardCharsets.UTF_8).strip().toCharArray();
        }
        byte[] secret = new byte[24];
        RANDOM.nextBytes(secret);
        String password = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        createPrivate(file);
        Files.writeString(file, password, StandardCharsets.UTF_8);
        return password.toCharArray();
    }

    /** Writes the material as a PKCS12 store, through an owner-only temporary file moved into place. */
    public static void write(Path target, char[] password, Material material) throws IOException {
        Path temp = target.resolveSibling(target.getFileName() + ".partial");
        Files.deleteIfExists(temp);
        createPrivate(temp);
        try (OutputStream out = Files.newOutputStream(temp)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry(ALIAS, material.key(), password, material.chain().toArray(new Certificate[0]));
            store.store(out, password);
        } catch (GeneralSecurityException ex) {
            Files.deleteIfExists(temp);
            throw new IOException("The key store could not be written", ex);
        }
        move(temp, target);
    }

    /** Reads the first key entry of a PKCS12 store; a wrong password or a broken file is an IOException. */
    public static Material read(Path store, char[] password) throws IOException {
        try (InputStream in = Files.newInputStream(store)) {
            return material(in, password);
        } catch (GeneralSecurityException ex) {
            throw new IOException("The key store " + store.getFileName() + " cannot be read", ex);
        }
    }

    /** Moves a file over another, atomically where the file system can. */
    public static void move(Path from, Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Creates an empty file only its owner may read and write, and its missing parent folders. */
    public static void createPrivate(Path file) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            Files.createFile(file, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        } else {
            Files.createFile(file);
        }
    }

    // --- sources ------------------------------------------------------------------------------

    /** A new EC P-256 key with a self-signed certificate naming every host (the first as subject). */
    public static Material generate(List<String> hosts, Instant now) {
        List<String> names = hosts.isEmpty() ? List.of("localhost") : hosts;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
            KeyPair pair = generator.generateKeyPair();
            X500Name subject = new X500NameBuilder(BCStyle.INSTANCE)
                    .addRDN(BCStyle.CN, names.getFirst()).addRDN(BCStyle.O, "SCADAOps gateway").build();
            AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
            V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
            tbs.setSerialNumber(new ASN1Integer(new BigInteger(96, RANDOM).add(BigInteger.ONE)));
            tbs.setSignature(algorithm);
            tbs.setIssuer(subject);
            tbs.setSubject(subject);
            tbs.setStartDate(new Time(Date.from(now.minus(Duration.ofHours(1)))));
            tbs.setEndDate(new Time(Date.from(now.plus(GENERATED_VALIDITY))));
            tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
            ExtensionsGenerator extensions = new ExtensionsGenerator();
            extensions.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            extensions.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
            extensions.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
            List<GeneralName> alternative = new ArrayList<>();
            for (String name : names) {
                alternative.add(new GeneralName(ipLiteral(name) ? GeneralName.iPAddress : GeneralName.dNSName, name));
            }
            extensions.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(alternative.toArray(new GeneralName[0])));
            tbs.setExtensions(extensions.generate());
            TBSCertificate body = tbs.generateTBSCertificate();
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(pair.getPrivate());
            signer.update(body.getEncoded(ASN1Encoding.DER));
            ASN1EncodableVector certificate = new ASN1EncodableVector();
            certificate.add(body);
            certificate.add(algorithm);
            certificate.add(new DERBitString(signer.sign()));
            byte[] der = new DERSequence(certificate).getEncoded(ASN1Encoding.DER);
            X509Certificate leaf = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
            return new Material(pair.getPrivate(), List.of(leaf));
        } catch (GeneralSecurityException | IOException | IllegalArgumentException ex) {
            throw new Failure(Failure.Code.UNAVAILABLE, "The certificate could not be generated: " + ex.getMessage());
        }
    }

    /** The key entry of an uploaded PKCS12 store. */
    public static Material fromPkcs12(byte[] store, char[] password) {
        try {
            return material(new ByteArrayInputStream(store), password);
        } catch (IOException | GeneralSecurityException ex) {
            throw invalid("The PKCS12 store cannot be opened with this password");
        }
    }

    /** A PEM certificate chain, leaf first, and its unencrypted PKCS#8 private key. */
    public static Material fromPem(String certificatePem, String privateKeyPem) {
        if (privateKeyPem == null || privateKeyPem.isBlank()) {
            throw invalid("privateKeyPem is required with certificatePem");
        }
        List<X509Certificate> chain = new ArrayList<>();
        try {
            Collection<? extends Certificate> read = CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(certificatePem.getBytes(StandardCharsets.US_ASCII)));
            for (Certificate certificate : read) {
                chain.add((X509Certificate) certificate);
            }
        } catch (GeneralSecurityException ex) {
            throw invalid("certificatePem holds no readable certificate");
        }
        if (chain.isEmpty()) {
            throw invalid("certificatePem holds no readable certificate");
        }
        Matcher key = PEM_KEY.matcher(privateKeyPem);
        if (!key.find()) {
            throw invalid("privateKeyPem must be an unencrypted PKCS#8 key (BEGIN PRIVATE KEY)");
        }
        try {
            byte[] der = Base64.getMimeDecoder().decode(key.group(1).strip());
            String algorithm = chain.getFirst().getPublicKey().getAlgorithm();
            return new Material(KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der)), chain);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw invalid("privateKeyPem is not a key of the certificate's type");
        }
    }

    private static Material material(InputStream in, char[] password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(in, password);
        for (String alias : java.util.Collections.list(store.aliases())) {
            if (store.isKeyEntry(alias)) {
                List<X509Certificate> chain = new ArrayList<>();
                for (Certificate certificate : store.getCertificateChain(alias)) {
                    chain.add((X509Certificate) certificate);
                }
                return new Material((PrivateKey) store.getKey(alias, password), chain);
            }
        }
        throw new IOException("The key store holds no private key");
    }

    // --- judging ------------------------------------------------------------------------------

    /**
     * Refuses material the listener cannot serve (a key that is not the certificate's, a certificate
     * not yet or no longer valid) and returns what the operator should know about the rest.
     */
    public static List<String> validate(Material material, List<String> hosts, Instant now) {
        X509Certificate leaf = material.leaf();
        if (!matches(material.key(), leaf)) {
            throw invalid("The private key does not belong to the certificate");
        }
        if (now.isBefore(leaf.getNotBefore().toInstant())) {
            throw invalid("The certificate is not valid before " + leaf.getNotBefore().toInstant());
        }
        if (!now.isBefore(leaf.getNotAfter().toInstant())) {
            throw invalid("The certificate expired at " + leaf.getNotAfter().toInstant());
        }
        List<String> warnings = new ArrayList<>();
        Duration left = Duration.between(now, leaf.getNotAfter().toInstant());
        if (left.compareTo(EXPIRY_WARNING) < 0) {
            warnings.add("The certificate expires in " + left.toDays() + " days");
        }
        List<String> covered = hostnames(leaf);
        for (String host : hosts) {
            if (!covers(covered, host)) {
                warnings.add("The certificate does not name " + host);
            }
        }
        return warnings;
    }

    /** Opens a key store on disk and validates it: the installation check of a proposed listener. */
    public static List<String> preflight(Path store, char[] password, List<String> hosts, Instant now) {
        if (!Files.isRegularFile(store)) {
            throw invalid("The key store " + store + " does not exist");
        }
        Material material;
        try {
            material = read(store, password);
        } catch (IOException ex) {
            throw invalid("The key store " + store.getFileName() + " cannot be opened with its password file");
        }
        return validate(material, hosts, now);
    }

    /** The certificate as the security pages show it. */
    public static ObjectNode describe(X509Certificate certificate, Instant now) {
        ObjectNode node = WireJson.object();
        node.put("subject", certificate.getSubjectX500Principal().getName());
        node.put("issuer", certificate.getIssuerX500Principal().getName());
        node.put("serialNumber", certificate.getSerialNumber().toString(16));
        node.put("notBefore", certificate.getNotBefore().toInstant().toString());
        node.put("notAfter", certificate.getNotAfter().toInstant().toString());
        node.put("daysLeft", Duration.between(now, certificate.getNotAfter().toInstant()).toDays());
        node.put("valid", !now.isBefore(certificate.getNotBefore().toInstant())
                && now.isBefore(certificate.getNotAfter().toInstant()));
        node.put("selfSigned", certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal()));
        node.put("keyAlgorithm", certificate.getPublicKey().getAlgorithm());
        node.put("signatureAlgorithm", certificate.getSigAlgName());
        node.put("sha256", sha256(certificate));
        ArrayNode names = node.putArray("hostnames");
        hostnames(certificate).forEach(names::add);
        return node;
    }

    /** The SHA-256 thumbprint of the certificate's DER encoding, lowercase hex. */
    public static String sha256(X509Certificate certificate) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The refusal of unusable TLS input. */
    public static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }

    /** True when the key signs what the certificate's public key verifies. */
    private static boolean matches(PrivateKey key, X509Certificate certificate) {
        String algorithm = switch (certificate.getPublicKey().getAlgorithm()) {
            case "RSA" -> "SHA256withRSA";
            case "EC" -> "SHA256withECDSA";
            case "Ed25519", "EdDSA" -> "Ed25519";
            default -> null;
        };
        if (algorithm == null) {
            throw invalid("Only RSA, EC and Ed25519 certificates are supported");
        }
        try {
            byte[] probe = new byte[32];
            RANDOM.nextBytes(probe);
            Signature signer = Signature.getInstance(algorithm);
            signer.initSign(key);
            signer.update(probe);
            byte[] signature = signer.sign();
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(probe);
            return verifier.verify(signature);
        } catch (GeneralSecurityException ex) {
            return false;
        }
    }

    /** The DNS names and IP addresses the certificate names as alternatives. */
    private static List<String> hostnames(X509Certificate certificate) {
        List<String> out = new ArrayList<>();
        try {
            Collection<List<?>> names = certificate.getSubjectAlternativeNames();
            if (names != null) {
                for (List<?> name : names) {
                    int type = (Integer) name.get(0);
                    if (type == GeneralName.dNSName || type == GeneralName.iPAddress) {
                        out.add(String.valueOf(name.get(1)));
                    }
                }
            }
        } catch (CertificateParsingException ex) {
            // An unreadable extension names nothing.
        }
        return out;
    }

    /** Exact names case-insensitively, a wildcard for one leftmost label, addresses by value. */
    private static boolean covers(List<String> names, String host) {
        String wanted = host.toLowerCase(Locale.ROOT);
        for (String name : names) {
            String candidate = name.toLowerCase(Locale.ROOT);
            if (ipLiteral(wanted) || ipLiteral(candidate)) {
                if (ipLiteral(wanted) && ipLiteral(candidate) && sameAddress(wanted, candidate)) {
                    return true;
                }
            } else if (candidate.equals(wanted)) {
                return true;
            } else if (candidate.startsWith("*.") && wanted.indexOf('.') > 0
                    && wanted.substring(wanted.indexOf('.')).equals(candidate.substring(1))) {
                return true;
            }
        }
        return false;
    }

    private static boolean ipLiteral(String text) {
        return text.matches("[0-9.]+") || text.contains(":");
    }

    private static boolean sameAddress(String a, String b) {
        try {
            // Literals only: InetAddress parses them without a name lookup.
            return InetAddress.getByName(a).equals(InetAddress.getByName(b));
        } catch (IOException ex) {
            return false;
        }
    }
}
