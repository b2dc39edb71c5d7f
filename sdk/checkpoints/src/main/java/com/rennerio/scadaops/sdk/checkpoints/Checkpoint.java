/*
 * Holds a stored checkpoint: the validated write fields plus a required revision digest, with the
 * byte content copied on entry and on every read.
 */
package com.rennerio.scadaops.sdk.checkpoints;

import com.rennerio.scadaops.sdk.Digest;

import java.util.Objects;

public record Checkpoint(String key, int schemaVersion, Digest schemaDigest, byte[] content, Digest revision) {
    public Checkpoint {
        // Reuses the CheckpointWrite constructor to check the key, version, digest, null content
        // and size, then keeps the copy it made.
        var checked = new CheckpointWrite(key, schemaVersion, schemaDigest, content);
        content = checked.content();
        Objects.requireNonNull(revision);
    }

    @Override
    public byte[] content() {
        return content.clone();
    }

    @Override
    public String toString() {
        return "Checkpoint[key=" + key + ",schemaVersion=" + schemaVersion + ",revision="
                + revision.hex() + ",bytes=" + content.length + "]";
    }
}
