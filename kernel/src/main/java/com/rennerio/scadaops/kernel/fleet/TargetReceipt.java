package com.rennerio.scadaops.kernel.fleet;

import java.time.Instant;
import java.util.UUID;

/** One settled attempt against one target. */
public record TargetReceipt(
    UUID id,
    UUID targetId,
    UUID projectId,
    String version,
    String previousVersion,
    TargetState state,
    String reason,
    String planDigest,
    UUID rolloutId,
    Instant at) {}
