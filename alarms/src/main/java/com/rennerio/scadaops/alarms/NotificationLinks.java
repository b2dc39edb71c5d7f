/*
 * Issues and checks acknowledgment-link tokens. A token is the URL-safe Base64 of a
 * newline-separated payload, then a dot, then the URL-safe Base64 of that payload's HMAC-SHA256
 * under a key of at least 32 bytes. The key comes either from a file in a given directory (open)
 * or from the platform secret service, which is seeded once from that file when it is present
 * (fromSecrets). issue and verify share one payload layout and one mac, so a change to the field
 * order must be made in both.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.Secrets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signed, tamper-evident links for the acknowledgment pages.
 *
 * <p>A link carries the alarm, the occurrence, the recipient it was sent
 * to and an expiry. Those facts are signed with an HMAC key, so a link
 * cannot be altered or forged without it.</p>
 */
final class NotificationLinks {

    /**
     * Resolved under the caller's directory by both open and fromSecrets, so the two paths look
     * for the same key file.
     */
    static final String KEY_FILE = "notify.key";

    record Claims(UUID alarmId, UUID occurrenceId, String contactName, String email,
                  Instant expires, String nonce) {}

    /**
     * Padding-free URL-safe Base64 never emits '.', which is what lets verify split a token at its
     * single dot.
     */
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder D64 = Base64.getUrlDecoder();

    /**
     * Private copy of the key, so callers may zero their own array after construction without
     * affecting signing.
     */
    private final byte[] key;
    /**
     * Used only by issue, to draw nonces.
     */
    private final SecureRandom random = new SecureRandom();

    /** Purpose under which the signing key is kept in the secret service. */
    static final String SECRET_PURPOSE = "com.rennerio.scadaops.alarms notification link key";

    NotificationLinks(byte[] key) {
        // 32 bytes is the size that open and fromSecrets generate; a shorter key file read by open
        // fails here with IllegalArgumentException rather than a Failure.
        if (key.length < 32) throw new IllegalArgumentException("Link key too short");
        this.key = key.clone();
    }

    static NotificationLinks open(Path directory) {
        Path file = directory.resolve(KEY_FILE);
        try {
            if (!Files.exists(file)) {
                Files.createDirectories(directory);
                byte[] fresh = new byte[32];
                new SecureRandom().nextBytes(fresh);
                try {
                    // CREATE_NEW lets two concurrent first starts agree: only one write succeeds,
                    // and the other reads the winner's bytes below.
                    Files.write(file, fresh, StandardOpenOption.CREATE_NEW,
                            StandardOpenOption.WRITE);
                } catch (FileAlreadyExistsException ignored) {
                    // Another process created the key first; its key is used.
                }
                try {
                    Files.setPosixFilePermissions(file,
                            PosixFilePermissions.fromString("rw-------"));
                } catch (UnsupportedOperationException ignored) {
                    // not a POSIX filesystem
                }
            }
            // Read back even right after writing, so the instance always uses what is on disk.
            byte[] key = Files.readAllBytes(file);
            return new NotificationLinks(key);
        } catch (IOException failure) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Notification link key unavailable");
        }
    }

    /**
     * Resolves the signing key from the platform secret service, or creates
     * one there on first use from any legacy key file.
     */
    static NotificationLinks fromSecrets(Secrets secrets, Invocation invocation, Path directory) {
        // A key already held by the service wins; the file is read only when nothing is stored
        // under SECRET_PURPOSE.
        Optional<UUID> existing = secrets.find(invocation, SECRET_PURPOSE);
        if (existing.isPresent()) {
            byte[] key = secrets.read(invocation, existing.get())
                    .orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE, "Notification link key unreadable"));
            try {
                return new NotificationLinks(key);
            } finally {
                // The constructor has cloned the key, so the fetched bytes are zeroed whether
                // construction succeeds or throws.
                Arrays.fill(key, (byte) 0);
            }
        }
        Path file = directory.resolve(KEY_FILE);
        byte[] key = null;
        try {
            // An unreadable file, or one shorter than 32 bytes, is replaced by fresh random bytes
            // rather than failing.
            if (Files.exists(file)) key = Files.readAllBytes(file);
        } catch (IOException ignored) {
            // treated as missing
        }
        if (key == null || key.length < 32) {
            key = new byte[32];
            new SecureRandom().nextBytes(key);
        }
        try {
            // Stored first, so later calls find it by purpose; the local array is then zeroed in
            // finally.
            secrets.store(invocation, SECRET_PURPOSE, key);
            return new NotificationLinks(key);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    String issue(UUID alarmId, UUID occurrenceId, String contactName, String email,
                 Instant expires) {
        // 12 random bytes, written as 24 hex characters, make two links with identical facts
        // differ.
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        // Seven lines: version "1", alarm, occurrence, expiry in epoch seconds, nonce, email and
        // contact name. verify demands exactly seven, so line breaks in the name become spaces.
        String payload = String.join("\n",
                "1",
                alarmId.toString(),
                occurrenceId.toString(),
                String.valueOf(expires.getEpochSecond()),
                HexFormat.of().formatHex(nonce),
                email,
                contactName.replace('\n', ' ').replace('\r', ' '));
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        return B64.encodeToString(bytes) + "." + B64.encodeToString(mac(bytes));
    }

    Claims verify(String token, Instant now) {
        // Null or more than 1024 characters is rejected before any decoding.
        if (token == null || token.length() > 1024) throw denied();
        int dot = token.indexOf('.');
        // Exactly one dot, and not at the start: "a.b" passes, while ".b" and "a.b.c" are denied.
        if (dot <= 0 || dot != token.lastIndexOf('.')) throw denied();
        byte[] bytes;
        byte[] signature;
        try {
            bytes = D64.decode(token.substring(0, dot));
            signature = D64.decode(token.substring(dot + 1));
        } catch (IllegalArgumentException failure) {
            throw denied();
        }
        // Constant-time comparison; the payload is parsed only after its signature matches.
        if (!MessageDigest.isEqual(mac(bytes), signature)) throw denied();
        // Limit -1 keeps trailing empty fields, so an empty contact name still yields seven parts.
        String[] parts = new String(bytes, StandardCharsets.UTF_8).split("\n", -1);
        if (parts.length != 7 || !parts[0].equals("1")) throw denied();
        try {
            Instant expires = Instant.ofEpochSecond(Long.parseLong(parts[3]));
            // Expiry is exclusive: with expires at second 1000, a now of exactly 1000 is already
            // expired.
            if (!now.isBefore(expires)) {
                throw new Failure(Failure.Code.PERMISSION_DENIED, "The link has expired");
            }
            // A malformed number or UUID throws an IllegalArgumentException subtype and ends in
            // the same generic denial as a bad signature.
            return new Claims(UUID.fromString(parts[1]), UUID.fromString(parts[2]),
                    parts[6], parts[5], expires, parts[4]);
        } catch (IllegalArgumentException failure) {
            throw denied();
        }
    }

    private byte[] mac(byte[] payload) {
        try {
            // A fresh Mac per call leaves no mutable state shared between threads that call issue
            // and verify.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(payload);
        } catch (GeneralSecurityException impossible) {
            // HmacSHA256 is required of every Java platform.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * One message for every rejection, so the caller cannot tell which check failed.
     */
    private static Failure denied() {
        return new Failure(Failure.Code.PERMISSION_DENIED, "The link is not valid");
    }
}
