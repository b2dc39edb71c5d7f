/*
 * Holds a read-only snapshot of one signal's runtime state for diagnostics, together with the
 * signals it reads from and those that read from it. Identity, path, kind and mode are required.
 * The value, timing, rate, connection and error fields are not checked and may be null.
 */
package com.rennerio.scadaops.sdk.models;

import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A diagnostic view of one signal: its source, current value, evaluation counters, last error and
 * its dependency and dependent links.
 */
public record SignalDiagnostics(
    UUID signalId,
    UUID providerId,
    String path,
    SignalDescriptor.SourceKind kind,
    String source,
    UUID connectionId,
    String group,
    String mode,
    Duration rate,
    String rateState,
    TypedValue value,
    Quality quality,
    Instant sourceTime,
    Instant updatedAt,
    long updates,
    long evaluations,
    long lastEvaluationNanos,
    String lastError,
    Instant lastErrorAt,
    int subscribers,
    List<Link> dependencies,
    List<Link> dependents) {

  /// Maximum number of links per list.
  public static final int MAX_LINKS = 100;

  /// A signal this one depends on, or one that depends on it. The path is only a label; the id identifies it.
  public record Link(UUID signalId, String path) {
    public Link {
      // Only the id is required and path may be null, so code that resolves links should match on
      // signalId.
      Objects.requireNonNull(signalId);
    }
  }

  public SignalDiagnostics {
    Objects.requireNonNull(signalId);
    Objects.requireNonNull(providerId);
    Objects.requireNonNull(path);
    Objects.requireNonNull(kind);
    Objects.requireNonNull(mode);
    // Null link lists become empty, and both lists are copied to immutable lists before the size
    // limit is checked. A null element throws.
    dependencies = dependencies == null ? List.of() : List.copyOf(dependencies);
    dependents = dependents == null ? List.of() : List.copyOf(dependents);
    if (dependencies.size() > MAX_LINKS || dependents.size() > MAX_LINKS) {
      throw new IllegalArgumentException("At most " + MAX_LINKS + " links");
    }
  }
}
