/*
 * Turns a stored checkpoint into a write request for a target schema.
 */
package com.rennerio.scadaops.sdk.checkpoints;

public interface CheckpointMigration {
    CheckpointWrite migrate(Checkpoint current, CheckpointSchema target);
}
