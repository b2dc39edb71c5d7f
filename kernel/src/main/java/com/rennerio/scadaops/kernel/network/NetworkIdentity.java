/*
 * Derives an installation's Ed25519 public key and SHA-256 fingerprint from a 32-byte seed, which
 * is loaded from a key file, minted into it, or generated in memory. The private key signs
 * challenge messages built by challenge, which sorts purpose, nonce, from and to into one
 * canonical JSON encoding. The static verify methods rebuild the same bytes from the claimed
 * fields and check them against a Base64 public key. The remaining static helpers convert between
 * Base64 keys, hex fingerprints and their grouped display form.
 */
package com.rennerio.scadaops.kernel.network;

import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.kernel.InstallationFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * One installation's network identity: an Ed25519 key pair and the public face
 * derived from it. The private key is stored as 32 raw bytes in a file.
 *
 * <p>The challenge signature covers a canonical map binding
 * <em>purpose, nonce, from, to</em>.
 */
public final class NetworkIdentity {

    /** Domain-separates challenge signatures from any other use of the key. */
    public static final String PURPOSE = "scadaops-network-link-v1";

    /**
     * Both the Ed25519 seed and the encoded public key are this many bytes.
     */
    static final int KEY_BYTES = 32;

    private final UUID gatewayId;
    private final Supplier<String> name;
    private final Ed25519PrivateKeyParameters key;
    private final byte[] publicKey;
    private final String fingerprint;

    /**
     * The public key and fingerprint are computed once here; only the display name is read later,
     * through the supplier.
     */
    NetworkIdentity(UUID gatewayId, Supplier<String> name, byte[] seed) {
        this.gatewayId = Objects.requireNonNull(gatewayId);
        this.name = Objects.requireNonNull(name);
        this.key = new Ed25519PrivateKeyParameters(seed, 0);
        this.publicKey = key.generatePublicKey().getEncoded();
        this.fingerprint = fingerprint(publicKey);
    }

    /**
     * Opens the installation's key file, minting it on first use. A file of the
     * wrong length is rejected rather than re-minted.
     */
    public static NetworkIdentity load(Path file, UUID gatewayId, Supplier<String> name) throws IOException {
        byte[] seed;
        if (Files.exists(file)) {
            seed = Files.readAllBytes(file);
            // An existing file must hold exactly 32 bytes; any other length fails instead of being
            // overwritten, so a damaged file never silently replaces the installation's identity.
            if (seed.length != KEY_BYTES) {
                throw new IOException("The network key file is malformed");
            }
        } else {
            seed = new byte[KEY_BYTES];
            new SecureRandom().nextBytes(seed);
            // Resolving to an absolute path first gives a parent directory even for a bare file
            // name, whose own parent would be null.
            Files.createDirectories(file.toAbsolutePath().getParent());
            InstallationFiles.write(file, seed);
        }
        try {
            return new NetworkIdentity(gatewayId, name, seed);
        } finally {
            // The local seed array is zeroed whether construction succeeds or throws.
            Arrays.fill(seed, (byte) 0);
        }
    }

    /** A throwaway identity: never persisted. */
    public static NetworkIdentity generate(UUID gatewayId, String name) {
        byte[] seed = new byte[KEY_BYTES];
        new SecureRandom().nextBytes(seed);
        // The name is fixed at creation rather than read from a live source.
        return new NetworkIdentity(gatewayId, () -> name, seed);
    }

    public UUID gatewayId() {
        return gatewayId;
    }

    /** The current display name, defaulting to the gateway id. */
    public String name() {
        String value = name.get();
        // A null, empty or whitespace-only name falls back to the gateway id text.
        return value == null || value.isBlank() ? gatewayId.toString() : value;
    }

    /** Base64 of the 32 public bytes. */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(publicKey);
    }

    /** 64 lowercase hex characters: SHA-256 of the public key. */
    public String fingerprint() {
        return fingerprint;
    }

    /** This installation's signature over a challenge issued by {@code to}. */
    public String signChallenge(String nonce, UUID to) {
        // The signer's own gateway id is the from field and the challenger is the to field, so a
        // verifier must pass from as the signer and to as itself. An answer addressed to one
        // gateway fails at another, because the to field differs.
        byte[] message = challenge(nonce, gatewayId, to);
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, key);
        signer.update(message, 0, message.length);
        return Base64.getEncoder().encodeToString(signer.generateSignature());
    }

    /** Raw signature with this installation's key. */
    public String sign(byte[] message) {
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, key);
        signer.update(message, 0, message.length);
        return Base64.getEncoder().encodeToString(signer.generateSignature());
    }

    /** Verifies a raw signature; false on any malformed input. */
    public static boolean verify(String publicKey, String signature, byte[] message) {
        try {
            byte[] raw = Base64.getDecoder().decode(publicKey);
            byte[] sig = Base64.getDecoder().decode(signature);
            // Only the key length is checked here; Base64 errors and null arguments are caught
            // below and give false.
            if (raw.length != KEY_BYTES) return false;
            Ed25519Signer verifier = new Ed25519Signer();
            verifier.init(false, new Ed25519PublicKeyParameters(raw, 0));
            verifier.update(message, 0, message.length);
            return verifier.verifySignature(sig);
        } catch (IllegalArgumentException | NullPointerException ex) {
            return false;
        }
    }

    /**
     * Verifies a challenge answer against a claimed public key, bound to the
     * given direction. Returns false on any malformed input.
     */
    public static boolean verifyChallenge(String publicKey, String signature,
                                          String nonce, UUID from, UUID to) {
        try {
            byte[] raw = Base64.getDecoder().decode(publicKey);
            byte[] sig = Base64.getDecoder().decode(signature);
            if (raw.length != KEY_BYTES) return false;
            // A null nonce, from or to throws NullPointerException inside challenge, and the catch
            // turns that into false.
            byte[] message = challenge(nonce, from, to);
            Ed25519Signer verifier = new Ed25519Signer();
            verifier.init(false, new Ed25519PublicKeyParameters(raw, 0));
            verifier.update(message, 0, message.length);
            return verifier.verifySignature(sig);
        } catch (IllegalArgumentException | NullPointerException ex) {
            return false;
        }
    }

    /** The exact bytes signed: the canonical encoding of the four fields. */
    static byte[] challenge(String nonce, UUID from, UUID to) {
        // The TreeMap fixes the key order as from, nonce, purpose, to. Signer and verifier must
        // produce identical bytes, so renaming a field, changing PURPOSE or changing the encoding
        // invalidates every signature made before.
        Map<String, String> fields = new TreeMap<>();
        fields.put("purpose", PURPOSE);
        fields.put("nonce", Objects.requireNonNull(nonce));
        fields.put("from", from.toString());
        fields.put("to", to.toString());
        return CanonicalJson.canonicalObject(CanonicalJson.encode(fields))
                .getBytes(StandardCharsets.UTF_8);
    }

    /** 64 lowercase hex characters: SHA-256 of the public key bytes. */
    public static String fingerprint(byte[] publicKey) {
        return CanonicalJson.sha256(publicKey).hex();
    }

    /**
     * The fingerprint for a public key carried as Base64, or null when the string
     * is not a 32-byte key.
     */
    public static String fingerprintOf(String publicKey) {
        try {
            byte[] raw = Base64.getDecoder().decode(publicKey);
            // Any length other than 32, such as a 16-byte string, yields null, as do invalid
            // Base64 and a null argument.
            return raw.length == KEY_BYTES ? fingerprint(raw) : null;
        } catch (IllegalArgumentException | NullPointerException ex) {
            return null;
        }
    }

    /** The canonical form: lowercase hex, separators stripped; null unless 64 hex characters remain. */
    public static String normalizeFingerprint(String text) {
        if (text == null) return null;
        // Strips whitespace, colons and hyphens and lowercases, so "AB:CD ..." and "ab-cd..."
        // reduce to the same text; what remains must be exactly 64 hex digits.
        String hex = text.replaceAll("[\\s:-]", "").toLowerCase(Locale.ROOT);
        return hex.matches("[0-9a-f]{64}") ? hex : null;
    }

    /** The human display form: groups of four, space-separated. */
    public static String grouped(String fingerprint) {
        StringBuilder out = new StringBuilder();
        // A 64-character fingerprint gives 16 groups of four; a length not divisible by four
        // leaves a shorter last group, and a null argument throws.
        for (int i = 0; i < fingerprint.length(); i += 4) {
            if (i > 0) out.append(' ');
            out.append(fingerprint, i, Math.min(fingerprint.length(), i + 4));
        }
        return out.toString();
    }

    /** 32 random bytes, Base64 encoded: the challenge nonce. */
    static String nonce(SecureRandom random) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        // 32 bytes encode to 44 Base64 characters, the last one a single padding '='.
        return Base64.getEncoder().encodeToString(bytes);
    }
}
