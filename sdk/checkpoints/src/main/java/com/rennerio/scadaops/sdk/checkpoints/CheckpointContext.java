/*
 * Module context that also gives access to the module's checkpoint store.
 */
package com.rennerio.scadaops.sdk.checkpoints;

import com.rennerio.scadaops.sdk.ModuleContext;

public interface CheckpointContext extends ModuleContext {
    ModuleCheckpoints checkpoints();
}
