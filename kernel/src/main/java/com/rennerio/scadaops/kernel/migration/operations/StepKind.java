/*
 * Enumerates the step kinds a plan supports, ties each to the path of its owning workflow, and
 * groups kinds by the handling they need through predicates. PlanStep.followed relies on
 * follows(), and StepConfig.summary relies on imports() to decide which configurations to shorten.
 */
package com.rennerio.scadaops.kernel.migration.operations;

/** The kinds of step a plan carries, each with the path of the workflow that owns it. */
public enum StepKind {
  /** A tag export import. */
  IMPORT_TAGS("/system/migration"),
  /** A project import from an archive or files. */
  IMPORT_PROJECT("/system/migration"),
  /** Historical data transfer. */
  TRANSFER_HISTORY("/system/migration/history"),
  /** Alarm history transfer. */
  TRANSFER_ALARMS("/system/migration/history"),
  /** A shadow run, or its rehearsal. */
  SHADOW("/system/migration/cutover"),
  /** The cutover of a group. */
  CUTOVER("/system/migration/cutover"),
  /** The retirement of named candidates of a session. */
  RETIRE("/system/migration"),
  /** A step the operator runs and confirms. */
  MANUAL("/system/migration/plan");

  /**
   * Several kinds share one path, so the link alone does not identify a kind.
   */
  private final String link;

  StepKind(String link) {
    this.link = link;
  }

  /** The workflow that owns the step. */
  public String link() {
    return link;
  }

  /** Steps that must be confirmed. */
  public boolean confirms() {
    return this == MANUAL || this == CUTOVER || this == RETIRE;
  }

  /** Only a cutover rolls back. */
  public boolean rollsBack() {
    return this == CUTOVER;
  }

  /** Steps that hand off to a transfer the plan follows. */
  public boolean follows() {
    return this == TRANSFER_HISTORY || this == TRANSFER_ALARMS;
  }

  /** Steps whose configuration carries an import request. */
  public boolean imports() {
    return this == IMPORT_TAGS || this == IMPORT_PROJECT;
  }
}
