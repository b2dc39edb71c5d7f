package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hashes web-user passwords with PBKDF2-HMAC-SHA256, as {@code pbkdf2-sha256$ITERATIONS$SALT$HASH}
 * with URL-safe Base64 salt and hash. The iteration count travels with the hash, so stored hashes
 * stay verifiable if the count for new hashes changes.
 */
final class PasswordHasher {

    static final String KDF = "PBKDF2WithHmacSHA256";
    static final String PREFIX = "pbkdf2-sha256";
    static final int ITERATIONS = 310_000;
    static final int MIN_LENGTH = 12;
    static final int MAX_LENGTH = 1024;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Verified against by dummyVerify, so an unknown user costs as much as a known one. */
    private static final class Dummy {
        static final String HASH = new PasswordHasher().hash("dummy-password-for-timing");
    }

    /** Refuses a password shorter than 12 characters after stripping, or longer than 1024. */
    static void requireAcceptable(String password) {
        if (password == null || password.strip().length() < MIN_LENGTH) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "The password must be at least " + MIN_LENGTH + " characters");
        }
        if (password.length() > MAX_LENGTH) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The password is too long");
        }
    }

    String hash(String password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return PREFIX + "$" + ITERATIONS + "$" + b64.encodeToString(salt) + "$"
                + b64.encodeToString(derive(password, salt, ITERATIONS));
    }

    /** False for a null password, a null or malformed hash, and a wrong password. */
    boolean verify(String password, String hash) {
        if (password == null || hash == null) {
            return false;
        }
        String[] parts = hash.split("\\$", -1);
        if (parts.length != 4 || !PREFIX.equals(parts[0])) {
            return false;
        }
        try {
            int iterations = Integer.parseInt(parts[1]);
            if (iterations < 1 || iterations > 10_000_000) {
                return false;
            }
            Base64.Decoder b64 = Base64.getUrlDecoder();
            byte[] expected = b64.decode(parts[3]);
            return MessageDigest.isEqual(expected, derive(password, b64.decode(parts[2]), iterations));
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    /** Spends one verification's work on nothing, for a login whose user does not exist. */
    void dummyVerify(String password) {
        verify(password == null ? "" : password, Dummy.HASH);
    }

    private static byte[] derive(String password, byte[] salt, int iterations) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
        try {
            return SecretKeyFactory.getInstance(KDF).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            spec.clearPassword();
        }
    }
}
