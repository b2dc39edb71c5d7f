/*
 * Checks how passwords are hashed, verified and accepted, using one instance method pair (hash,
 * verify) and one static check (requireAcceptable). A hash is compared to the same password, to a
 * one-letter variant and to a fresh hash, and then paired with null or truncated input. The static
 * check refuses null, too-short and too-long values by throwing Failure.
 */
package com.rennerio.scadaops.kernel;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennerio.scadaops.sdk.Failure;
import org.junit.jupiter.api.Test;

class PasswordHasherTest {

    /**
     * JUnit builds a new test object for each test method by default, so each test gets its own
     * hasher.
     */
    private final PasswordHasher hasher = new PasswordHasher();

    @Test
    void hashesVerifyOnlyTheirOwnPassword() {
        String hash = hasher.hash("correct horse battery");
        assertTrue(hasher.verify("correct horse battery", hash));
        // Only the case of the last letter differs, so verification is case-sensitive.
        assertFalse(hasher.verify("correct horse batterY", hash));
        // Salted: the same password hashes differently each time.
        assertNotEquals(hash, hasher.hash("correct horse battery"));
        // A user without a local password, or a damaged hash, never verifies.
        assertFalse(hasher.verify("correct horse battery", null));
        // Dropping the last two characters leaves a malformed hash, which must give false rather
        // than throw.
        assertFalse(hasher.verify("correct horse battery", hash.substring(0, hash.length() - 2)));
        assertFalse(hasher.verify(null, hash));
    }

    @Test
    void acceptsOnlyPasswordsOfTwelveCharactersOrMore() {
        // "twelve chars" is exactly twelve characters counting its inner space, while "eleven
        // char" is one short.
        assertDoesNotThrow(() -> PasswordHasher.requireAcceptable("twelve chars"));
        assertThrows(Failure.class, () -> PasswordHasher.requireAcceptable("eleven char"));
        // Padding does not count toward the minimum.
        assertThrows(Failure.class, () -> PasswordHasher.requireAcceptable("   short     "));
        assertThrows(Failure.class, () -> PasswordHasher.requireAcceptable(null));
        // A 1025-character value is refused, so there is an upper bound at or below that length.
        assertThrows(Failure.class, () -> PasswordHasher.requireAcceptable("x".repeat(1025)));
    }
}
