/*
 * Declares the lookup from a parsed source path to an alarm definition. Its Resolution holds
 * either the found alarm's identifiers or a reason string.
 */
package com.rennerio.scadaops.kernel.migration.alarms;

import com.rennerio.scadaops.sdk.alarms.AlarmPriority;

import java.util.Objects;
import java.util.UUID;

/**
 * Maps a source path to an alarm definition, or to the reason it could not.
 */
interface AlarmResolver {

    String UNPARSEABLE = "UNPARSEABLE";
    String NOT_FOUND = "NOT_FOUND";
    String AMBIGUOUS = "AMBIGUOUS";
    String NO_ALARM = "NO_ALARM";
    String AMBIGUOUS_ALARM = "AMBIGUOUS_ALARM";

    Resolution resolve(AlarmSourcePath path);

    record Resolution(
            UUID tagId, UUID providerId, String targetPath, UUID definitionId,
            String alarmName, String label, AlarmPriority priority, String unresolved) {

        public Resolution {
            // Exactly one of tagId and unresolved must be set, so unresolved(null) throws here. A
            // resolved result also needs a provider, target path, definition, name and priority;
            // label may be null.
            if ((tagId == null) == (unresolved == null)) {
                throw new IllegalArgumentException("A resolution has an alarm or a reason, not both");
            }
            if (tagId != null) {
                Objects.requireNonNull(providerId);
                Objects.requireNonNull(targetPath);
                Objects.requireNonNull(definitionId);
                Objects.requireNonNull(alarmName);
                Objects.requireNonNull(priority);
            }
        }

        static Resolution unresolved(String reason) {
            return new Resolution(null, null, null, null, null, null, null, reason);
        }

        boolean resolved() {
            return tagId != null;
        }
    }
}
