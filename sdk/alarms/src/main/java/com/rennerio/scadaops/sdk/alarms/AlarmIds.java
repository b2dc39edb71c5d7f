/*
 * Derives alarm ids deterministically. One signal and definition pair always yields the same
 * name-based UUID, and changing either input yields a different one.
 */
package com.rennerio.scadaops.sdk.alarms;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

/** Deterministic alarm identities. */
public final class AlarmIds {
    private AlarmIds() {
    }

    public static UUID alarmId(UUID signalId, UUID definitionId) {
        Objects.requireNonNull(signalId);
        Objects.requireNonNull(definitionId);
        // The '/' separator keeps the two UUIDs apart within the hashed text.
        return UUID.nameUUIDFromBytes(("scadaops-alarm:" + signalId + "/" + definitionId)
                .getBytes(StandardCharsets.UTF_8));
    }
}
