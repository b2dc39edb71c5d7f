/*
 * Validates a checkpoint write request: it checks the key pattern, version, digest, content and
 * size, then keeps a private copy of the bytes.
 */
package com.rennerio.scadaops.sdk.checkpoints;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;

import java.util.Objects;

public record CheckpointWrite(String key, int schemaVersion, Digest schemaDigest, byte[] content) {
    public CheckpointWrite {
        // The key must start with a lowercase letter, followed by up to 127 lowercase letters,
        // digits, dots, underscores or hyphens, so 128 characters at most.
        if (key == null || !key.matches("[a-z][a-z0-9._-]{0,127}") || schemaVersion < 1) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid checkpoint identity or schema version");
        }
        Objects.requireNonNull(schemaDigest);
        Objects.requireNonNull(content);
        // Exactly 1,048,576 bytes passes; one byte more fails with CAPACITY_EXHAUSTED.
        if (content.length > 1_048_576) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Checkpoint exceeds one MiB");
        }
        // Copying here and in the accessor means callers can never change the stored bytes.
        content = content.clone();
    }

    @Override
    public byte[] content() {
        return content.clone();
    }

    @Override
    public String toString() {
        return "CheckpointWrite[key=" + key + ",schemaVersion=" + schemaVersion + ",bytes="
                + content.length + "]";
    }
}
