/*
 * Defines the contract of value-level simulation: callers start a run, poll its progress, stop it
 * and ask which signals are currently simulated, with each call carrying an Invocation. The nested
 * records are the data these calls exchange, and each checks its own required fields. Simulated
 * values are recognised by a provider status with a fixed prefix, which the static helper tests
 * without needing the service.
 */
package com.rennerio.scadaops.sdk.models;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Value-level simulation of signals: a run seeds simulated values into a list of signals and captures
 * the writes made to them while it is active.
 */
public interface SignalSimulation {
  /// Service of value-level simulation.
  NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.tags/simulation");
  /// Permission to run simulations.
  NamespacedId RUN = new NamespacedId("com.rennerio.scadaops/simulation.run");
  /// Prefix of the provider status of a simulated value.
  String PROVIDER_STATUS_PREFIX = "simulated:";
  /// Maximum number of captured writes.
  int MAX_CAPTURED = 500;
  /// Write through the tag service.
  String VIA_TAG = "TAG";
  /// Write to a device address.
  String VIA_ADDRESS = "ADDRESS";
  /// Write by explicit connection and address.
  String VIA_CONNECTION = "CONNECTION";

  /// True when the quality's provider status starts with {@link #PROVIDER_STATUS_PREFIX}.
  static boolean simulated(Quality quality) {
    // Null-safe on both the quality and its provider status, so a value with no quality or no
    // status counts as not simulated rather than throwing.
    return quality != null
        && quality.providerStatus() != null
        && quality.providerStatus().startsWith(PROVIDER_STATUS_PREFIX);
  }

  /// One signal of a run, optionally with a device binding. {@code connectionId} and {@code address}
  /// must be given together or both left out.
  record Target(UUID signalId, String path, UUID connectionId, String address) {
    public Target {
      Objects.requireNonNull(signalId);
      Objects.requireNonNull(path);
      // A half binding fails: a connection without an address throws. With neither given, the
      // target is bound by signal and path only.
      if ((connectionId == null) != (address == null)) {
        throw new IllegalArgumentException("A device binding needs a connection and an address");
      }
    }

    public Target(UUID signalId, String path) {
      // Convenience form for a target without a device binding.
      this(signalId, path, null, null);
    }
  }

  /// Result of starting a run.
  record Started(
      UUID runId,
      UUID providerId,
      List<Target> targets,
      Instant endsAt) {
    public Started {
      Objects.requireNonNull(runId);
      Objects.requireNonNull(providerId);
      // targets must not be null; the copy is immutable and throws on a null element.
      targets = List.copyOf(targets);
      Objects.requireNonNull(endsAt);
    }
  }

  /// A write captured during a run; {@code via} defaults to {@link #VIA_TAG}.
  record CapturedWrite(
      UUID signalId,
      String path,
      TypedValue value,
      UUID actorId,
      Instant time,
      String via,
      UUID correlationId) {
    public CapturedWrite {
      Objects.requireNonNull(signalId);
      Objects.requireNonNull(path);
      Objects.requireNonNull(value);
      Objects.requireNonNull(time);
      // Replacing null here means readers of a CapturedWrite never see a null via: they get
      // VIA_TAG or whatever non-null string was passed.
      via = via == null ? VIA_TAG : via;
    }

    public CapturedWrite(
        UUID signalId, String path, TypedValue value, UUID actorId, Instant time) {
      // Fills via with VIA_TAG and correlationId with null.
      this(signalId, path, value, actorId, time, VIA_TAG, null);
    }
  }

  /// Marks a signal as simulated: which run and which scenario seeded it.
  record Mark(UUID runId, UUID scenarioId, String scenario) {
    public Mark {
      Objects.requireNonNull(runId);
      // Only runId and scenarioId are required; the scenario name may be null.
      Objects.requireNonNull(scenarioId);
    }
  }

  /// State of a running or ended run, with its counters and captured writes.
  record Progress(
      UUID runId,
      boolean active,
      Instant endedAt,
      long samples,
      long writesCaptured,
      long deviceWritesBlocked,
      List<CapturedWrite> writes) {
    public Progress {
      Objects.requireNonNull(runId);
      // writes must not be null and is copied to an immutable list. The counters are not checked
      // against its size.
      writes = List.copyOf(writes);
    }
  }

  /// Starts a run.
  Started start(Invocation invocation, UUID runProviderId, UUID scenarioId, String scenario);

  /// Stops the run.
  Optional<Progress> stop(Invocation invocation, UUID runId);

  /// The state of the run.
  Optional<Progress> progress(Invocation invocation, UUID runId);

  /// The marks of the requested signals that are simulated.
  Map<UUID, Mark> simulated(Invocation invocation, Collection<UUID> signalIds);
}
