/*
 * Holds one plan step's definition and its run state; the package's code changes the fields
 * directly, while outside callers only read through the accessors. A run calls start to move the
 * step to RUNNING and clear the last run's results, then calls settle with a StepOutcome, possibly
 * several times while the outcome stays RUNNING. record appends to the bounded attempt log. The
 * evidence written by settle is where historyJob and alarmJob find the job ids that followed()
 * checks.
 */
package com.rennerio.scadaops.kernel.migration.operations;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * One step of a plan. Public members answer reads; the record and the fields are
 * package-private.
 */
public final class PlanStep {

  /** The most attempts kept per step; the oldest are dropped. */
  static final int MAX_ATTEMPTS = 20;

  /** One recorded attempt of the step. */
  public record Attempt(
      int number,
      String action,
      String operator,
      Instant startedAt,
      Instant finishedAt,
      String outcome,
      String diagnostic) {}

  final UUID id;
  StepKind kind;
  String name;
  List<UUID> dependsOn;
  String owner;
  boolean skippable;
  ObjectNode config;

  StepState state = StepState.PENDING;
  int attempts;
  String operator;
  Instant startedAt;
  Instant finishedAt;
  String diagnostic;
  String error;
  String skipReason;
  ObjectNode evidence = WireJson.object();
  final List<Attempt> log = new ArrayList<>();

  PlanStep(UUID id, StepKind kind, String name, List<UUID> dependsOn, ObjectNode config) {
    this.id = Objects.requireNonNull(id);
    this.kind = Objects.requireNonNull(kind);
    this.name = Objects.requireNonNull(name);
    // List.copyOf gives an unmodifiable list and rejects null ids, so dependsOn() can hand it out
    // without copying.
    this.dependsOn = List.copyOf(dependsOn);
    this.config = Objects.requireNonNull(config);
  }

  public UUID id() {
    return id;
  }

  public StepKind kind() {
    return kind;
  }

  public String name() {
    return name;
  }

  public List<UUID> dependsOn() {
    return dependsOn;
  }

  public String owner() {
    return owner;
  }

  public boolean skippable() {
    return skippable;
  }

  public ObjectNode config() {
    // A deep copy, so a caller editing the returned node cannot change the step; evidence() works
    // the same way.
    return config.deepCopy();
  }

  public StepState state() {
    return state;
  }

  public int attempts() {
    return attempts;
  }

  public String operator() {
    return operator;
  }

  public Instant startedAt() {
    return startedAt;
  }

  public Instant finishedAt() {
    return finishedAt;
  }

  public String diagnostic() {
    return diagnostic;
  }

  public String error() {
    return error;
  }

  public String skipReason() {
    return skipReason;
  }

  public ObjectNode evidence() {
    return evidence.deepCopy();
  }

  public List<Attempt> log() {
    return List.copyOf(log);
  }

  UUID historyJob() {
    // asText(null) yields null when the key is absent, so no job gives null; a present value that
    // is not a UUID makes UUID.fromString throw.
    var text = evidence.path("historyJobId").asText(null);
    return text == null ? null : UUID.fromString(text);
  }

  UUID alarmJob() {
    var text = evidence.path("alarmJobId").asText(null);
    return text == null ? null : UUID.fromString(text);
  }

  /** A transfer step whose evidence names a history or alarm job the plan follows. */
  boolean followed() {
    return kind.follows() && (historyJob() != null || alarmJob() != null);
  }

  void record(Attempt attempt) {
    log.add(attempt);
    // Keeps the newest MAX_ATTEMPTS entries: recording a 21st attempt drops attempt 1, leaving 2
    // through 21.
    while (log.size() > MAX_ATTEMPTS) {
      log.removeFirst();
    }
  }

  void start(String operator, Instant now) {
    state = StepState.RUNNING;
    // Counts every start, retries included, and is not capped the way the log is.
    attempts += 1;
    this.operator = operator;
    startedAt = now;
    finishedAt = null;
    diagnostic = null;
    error = null;
    // evidence is left untouched, so a retry still sees the earlier job ids until settle replaces
    // them.
    skipReason = null;
  }

  void settle(StepOutcome outcome, Instant now) {
    state = outcome.state();
    diagnostic = outcome.diagnostic();
    error = outcome.error();
    // A null evidence keeps the earlier evidence rather than clearing it.
    if (outcome.evidence() != null) {
      evidence = outcome.evidence();
    }
    // A RUNNING outcome is an interim update, so finishedAt stays null until another state is
    // reached.
    if (outcome.state() != StepState.RUNNING) {
      finishedAt = now;
    }
  }
}
