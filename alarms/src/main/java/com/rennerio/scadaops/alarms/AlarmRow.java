/*
 * Holds one alarm's stored settings, with the compact constructor rejecting null in every
 * component except label and shelvedUntil.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.alarms.AlarmPriority;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * The persistent state of one alarm: its identity, source, label, priority, enabled state and
 * shelving.
 */
record AlarmRow(
    UUID alarmId,
    UUID definitionId,
    UUID sourceSignalId,
    UUID providerId,
    String sourcePath,
    String name,
    String label,
    AlarmPriority priority,
    boolean enabled,
    Instant shelvedUntil) {

  AlarmRow {
    Objects.requireNonNull(alarmId);
    Objects.requireNonNull(definitionId);
    Objects.requireNonNull(sourceSignalId);
    Objects.requireNonNull(providerId);
    Objects.requireNonNull(sourcePath);
    Objects.requireNonNull(name);
    Objects.requireNonNull(priority);
  }

  /** Whether anything departs from the defaults and the row must be stored. */
  boolean needed() {
    // Example: enabled with shelvedUntil null gives false, so a default row need not be kept;
    // disabling or shelving makes it true.
    return !enabled || shelvedUntil != null;
  }
}
