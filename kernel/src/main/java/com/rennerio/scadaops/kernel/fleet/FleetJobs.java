package com.rennerio.scadaops.kernel.fleet;

import com.rennerio.scadaops.sdk.Invocation;

import java.util.UUID;

/**
 * Fleet jobs run on a target. The one operation is a <b>backup</b>.
 */
public interface FleetJobs {

    /**
     * Takes one target's backup for {@code rolloutId}. A target that took no backup reports
     * {@code FAILED}, with the reason.
     */
    TargetReceipt backup(Invocation invocation, FleetTarget target, UUID rolloutId);
}
