/*
 * Identifies a checkpoint schema by a positive version and a non-null digest.
 */
package com.rennerio.scadaops.sdk.checkpoints;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;

import java.util.Objects;

public record CheckpointSchema(int schemaVersion, Digest schemaDigest) {
    public CheckpointSchema {
        // Version 1 is the lowest accepted; 0 or below fails with INVALID_CONFIGURATION.
        if (schemaVersion < 1) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Checkpoint schema version must be positive");
        }
        Objects.requireNonNull(schemaDigest);
    }
}
