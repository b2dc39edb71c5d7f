/*
 * Reads and writes a module's checkpoints by key for an Invocation, and declares the READ and
 * WRITE identifiers.
 */
package com.rennerio.scadaops.sdk.checkpoints;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.Optional;

public interface ModuleCheckpoints {
    NamespacedId READ = new NamespacedId("com.rennerio.scadaops/module.checkpoints.read");
    NamespacedId WRITE = new NamespacedId("com.rennerio.scadaops/module.checkpoints.write");

    Optional<Checkpoint> read(Invocation invocation, String key);

    /**
     * Takes an expected revision digest with the request and returns the stored Checkpoint,
     * including its revision.
     */
    Checkpoint write(Invocation invocation, CheckpointWrite checkpoint, Digest expectedRevision);
}
