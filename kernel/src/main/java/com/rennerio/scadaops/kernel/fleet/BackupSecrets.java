/*
 * Encrypts exported secret rows under a passphrase for a backup and decrypts them on restore. seal
 * serialises the rows to a JSON array, derives a 256-bit AES key with PBKDF2 and a fresh salt, and
 * encrypts with AES-GCM under a fresh nonce; the node it returns records the derivation name,
 * iterations, salt, nonce, row count and ciphertext. open reads those fields back, repeats the
 * derivation, and maps tag failures and malformed data to typed Failure codes. Plaintext and key
 * byte arrays are zeroed after use.
 */
package com.rennerio.scadaops.kernel.fleet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.SecretStore;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Backup sealing for the secret rows a backup carries. Sealed entries are
 * opened with a passphrase supplied at restore time
 * (PBKDF2-HMAC-SHA256 → AES-256-GCM).
 */
public final class BackupSecrets {

    private BackupSecrets() {
    }

    /**
     * seal always writes these values, but open accepts any iteration count from 100,000 to
     * 10,000,000, so archives sealed with another count still open.
     */
    static final String KDF = "PBKDF2WithHmacSHA256";
    static final int ITERATIONS = 310_000;
    static final int MIN_PASSPHRASE = 12;
    /**
     * Bound as associated data on both encryption and decryption; a ciphertext sealed with
     * different associated data fails the tag check.
     */
    private static final byte[] AAD = "scadaops-backup-secrets-v1".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Rejects passphrases that are too short or too long. */
    public static void checkPassphrase(String passphrase) {
        // The minimum counts characters after strip, so "   abc   " fails, while the 1024 limit
        // counts the raw string.
        if (passphrase == null || passphrase.strip().length() < MIN_PASSPHRASE) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "The backup passphrase must be at least " + MIN_PASSPHRASE + " characters");
        }
        if (passphrase.length() > 1024) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The backup passphrase is too long");
        }
    }

    /** Seals rows into a node holding the key derivation parameters and the ciphertext. */
    public static ObjectNode seal(List<SecretStore.Exported> secrets, String passphrase) {
        // Salt and nonce are fresh per call, so sealing the same rows twice gives different
        // ciphertext.
        byte[] salt = random(16);
        byte[] nonce = random(12);
        byte[] plain = encode(secrets);
        try {
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, passphrase, salt,
                    ITERATIONS, nonce).doFinal(plain);
            ObjectNode node = WireJson.object();
            node.put("kdf", KDF);
            node.put("iterations", ITERATIONS);
            node.put("salt", b64(salt));
            node.put("nonce", b64(nonce));
            node.put("count", secrets.size());
            node.put("ciphertext", b64(sealed));
            return node;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            // The serialised plaintext is zeroed whether encryption succeeds or throws.
            Arrays.fill(plain, (byte) 0);
        }
    }

    /** The row count sealed into a node, or zero for archives without secrets. */
    public static int count(JsonNode sealed) {
        // A missing or non-numeric count also gives zero through asInt's default.
        return sealed == null || !sealed.isObject() ? 0 : sealed.path("count").asInt(0);
    }

    /**
     * Opens a sealed node. A wrong passphrase fails the GCM tag and surfaces as
     * a typed {@code PERMISSION_DENIED}.
     */
    public static List<SecretStore.Exported> open(JsonNode sealed, String passphrase) {
        // No minimum length applies here; only a null or empty passphrase is refused, as
        // PERMISSION_DENIED.
        if (passphrase == null || passphrase.isEmpty()) {
            throw new Failure(Failure.Code.PERMISSION_DENIED,
                    "The backup passphrase is required");
        }
        if (!KDF.equals(sealed.path("kdf").asText())) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "The backup's secrets use an unknown key derivation");
        }
        // A missing iteration count reads as 0 and fails; the upper bound stops a stored value
        // from demanding an unbounded derivation.
        int iterations = sealed.path("iterations").asInt(0);
        if (iterations < 100_000 || iterations > 10_000_000) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "The backup's secrets have an invalid key derivation");
        }
        byte[] plain;
        try {
            byte[] salt = unb64(sealed.path("salt"));
            byte[] nonce = unb64(sealed.path("nonce"));
            byte[] ciphertext = unb64(sealed.path("ciphertext"));
            plain = cipher(Cipher.DECRYPT_MODE, passphrase, salt,
                    iterations, nonce).doFinal(ciphertext);
        } catch (AEADBadTagException e) {
            // AEADBadTagException extends GeneralSecurityException, so it must be caught first to
            // report a wrong passphrase or altered ciphertext as PERMISSION_DENIED; bad base64 or
            // non-text fields fall to the corrupt case.
            throw new Failure(Failure.Code.PERMISSION_DENIED,
                    "The passphrase does not open this backup's secrets");
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The backup's secrets are corrupt");
        }
        try {
            return decode(plain);
        } finally {
            // decode may throw Failure, and the decrypted bytes are still zeroed.
            Arrays.fill(plain, (byte) 0);
        }
    }

    private static Cipher cipher(int mode, String passphrase, byte[] salt, int iterations,
                                 byte[] nonce) throws GeneralSecurityException {
        // The passphrase is copied into a char array so that copy can be wiped after derivation.
        char[] password = passphrase.toCharArray();
        // 256 is the derived key length in bits, giving an AES-256 key.
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 256);
        byte[] key = SecretKeyFactory.getInstance(KDF).generateSecret(spec).getEncoded();
        spec.clearPassword();
        Arrays.fill(password, '\0');
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits; the stored or fresh nonce serves as the IV.
            cipher.init(mode, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, nonce));
            cipher.updateAAD(AAD);
            return cipher;
        } finally {
            // Zeroes the derived key bytes whether cipher setup succeeds or fails.
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Absent module, createdBy and boundResource become JSON null and the value standard base64;
     * decode reads back the same field names.
     */
    private static byte[] encode(List<SecretStore.Exported> secrets) {
        ArrayNode array = WireJson.MAPPER.createArrayNode();
        for (SecretStore.Exported secret : secrets) {
            ObjectNode row = array.addObject();
            row.put("id", secret.id().toString());
            row.put("purpose", secret.purpose());
            row.put("module", secret.module());
            row.put("createdBy", secret.createdBy() == null ? null : secret.createdBy().toString());
            row.put("boundResource", secret.boundResource() == null ? null : secret.boundResource().toString());
            row.put("value", b64(secret.value()));
        }
        try {
            return WireJson.MAPPER.writeValueAsBytes(array);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<SecretStore.Exported> decode(byte[] plain) {
        List<SecretStore.Exported> secrets = new ArrayList<>();
        try {
            for (JsonNode row : WireJson.MAPPER.readTree(plain)) {
                // A missing or malformed id, or a non-text value, throws IllegalArgumentException
                // and becomes the corrupt Failure; module and the two UUIDs become null unless
                // text.
                secrets.add(new SecretStore.Exported(UUID.fromString(row.path("id").asText()),
                        row.path("purpose").asText(),
                        row.path("module").isTextual() ? row.path("module").textValue() : null,
                        uuid(row.path("createdBy")),
                        uuid(row.path("boundResource")),
                        unb64(row.path("value"))));
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The backup's secrets are corrupt");
        }
        return secrets;
    }

    private static UUID uuid(JsonNode node) {
        // Non-text nodes, including the JSON null encode writes, give null; text that is not a
        // UUID throws IllegalArgumentException.
        return node.isTextual() ? UUID.fromString(node.textValue()) : null;
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String b64(byte[] bytes) {
        // Standard alphabet with padding, the form unb64 decodes.
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] unb64(JsonNode node) {
        // Throwing IllegalArgumentException lets both open and decode report non-text fields as
        // corrupt data.
        if (!node.isTextual()) {
            throw new IllegalArgumentException("not base64 text");
        }
        return Base64.getDecoder().decode(node.textValue());
    }
}
