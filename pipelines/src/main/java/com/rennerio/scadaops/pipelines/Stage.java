/*
 * Defines the base that every pipeline stage kind extends. The engine calls begin, then accept for
 * each input event, then end once the inputs finish, and close afterwards, and each call receives
 * an Out to emit on. Optional hooks report periodic work, secrets, warnings, a destination and
 * checkpointable state, all with neutral defaults so a kind overrides only what it uses. A
 * synchronized dirty flag, set by changed and drained by takeChanged, tells the checkpoint barrier
 * which stages have moved.
 */
package com.rennerio.scadaops.pipelines;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The runtime behavior of one pipeline stage kind: it receives events through {@link #accept} and
 * hands its results to the {@link Out} it is given.
 */
abstract class Stage {
  /** Good values leave through this port when the kind names no others. */
  static final String OUT = "out";

  /** Every kind may emit this port. */
  static final String ERROR = "error";

  /** Upper bound of held keyed state. */
  static final int MAX_HELD = 10_000;

  /** Where one input's events leave a stage. */
  interface Out {
    /** One value with no provenance. */
    void emit(String port, Object event);

    /**
     * One value with the metadata of the event it came from. By default the metadata is dropped and
     * the value is emitted as it is.
     */
    default void emit(String port, Object event, Map<String, Object> meta) {
      // Dropping meta lets an Out that implements only the two-argument emit still serve stages
      // that pass provenance.
      emit(port, event);
    }

    /** A failure attributable to one input's event. */
    default void error(String message) {}

    /** May {@code out.emit(port, ...)} have a consumer? Lets expensive events be skipped. */
    default boolean connected(String port) {
      // Because the default is true, stages never skip work for an Out that does not track wiring.
      return true;
    }
  }

  final String id;
  final String kind;
  /** Hash of the stage definition this stage was created from. */
  String configHash = "";

  Stage(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  /** The ports this kind emits on, for kinds with more than {@code out}. */
  List<String> outputs() {
    return List.of(OUT);
  }

  /** Every port the engine may wire a consumer to. */
  final List<String> ports() {
    // ERROR is appended after the kind's own outputs, so for a default kind the ports are out and
    // then error.
    List<String> out = new ArrayList<>(outputs());
    out.add(ERROR);
    return out;
  }

  /** The port events pass through on: the first of the kind's outputs. */
  String passPort() {
    // With the default outputs this is out; a kind that overrides outputs passes events through
    // its first listed port.
    return outputs().getFirst();
  }

  /** Processes one input's event. */
  abstract void accept(Run run, String port, Object event, Out out);

  /** Runs before any event. */
  void begin(Run run, Out out) {}

  /** Runs once every input has ended: flush what is still held. */
  void end(Run run, Out out) {}

  /** Periodic work between events, such as a scheduled emit or a time window that closes. */
  boolean due(Instant now) {
    return false;
  }

  /** Secrets this kind needs. */
  Set<UUID> secrets() {
    return Set.of();
  }

  /**
   * Non-fatal notes for the compile step's warnings (e.g. a JSONPath the linter cannot vouch for).
   */
  Map<String, String> warnings() {
    return Map.of();
  }

  /** Releases resources after the run has ended. */
  void close() {}

  /** The sink behind a stage that delivers out of the pipeline, or {@code null}. */
  Destination destination(Run.Env env) {
    return null;
  }

  // --- checkpointable state (optional) --------------------------------------------------------

  /** Does this stage hold state worth carrying across a checkpoint? */
  boolean stateful() {
    return false;
  }

  /**
   * The amount of state currently held, for the stage's metrics. {@code null} means the stage does
   * not measure its own memory.
   */
  Long held() {
    // null rather than zero separates a stage that does not measure from one that holds nothing.
    return null;
  }

  /** The state as JSON primitives, or {@code null} if there is none yet. */
  Object checkpoint() {
    return null;
  }

  /** Seeds a fresh instance from a previous {@link #checkpoint()}. */
  void restore(Object state) {}

  // --- change tracking for the post-run checkpoint barrier ------------------------------------

  private boolean dirty;

  /** Marks the stage as changed since the last check. */
  final synchronized void changed() {
    dirty = true;
  }

  /** Returns whether the stage changed since the last call, and resets the flag. */
  final synchronized boolean takeChanged() {
    // Reading and resetting under one lock means a changed() call that races with this check is
    // either reported now or kept for the next call, never lost.
    boolean was = dirty;
    dirty = false;
    return was;
  }
}
