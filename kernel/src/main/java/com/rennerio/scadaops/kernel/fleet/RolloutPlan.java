/*
 * Holds a rollout's plan as an immutable record, checks that it can run, and derives wave numbers
 * from the order of its targets. The compact constructor copies the target list and both selectors
 * into unmodifiable collections. The shorter constructor builds the named-target form with no
 * selectors, and resolved puts in the targets and canary count that a selector produced while
 * keeping every other setting. validate throws a Failure for the first rule broken, and batchOf
 * and batches turn a list index into a wave number using canary and batchSize.
 */
package com.rennerio.scadaops.kernel.fleet;

import com.rennerio.scadaops.sdk.Failure;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The operator's plan for a rollout: which project and version go to which targets, in which
 * waves, how many may change at once, and how long a wave must stay healthy before the next
 * one starts.
 *
 * <p>{@code version} is a label chosen by the operator, not a number the kernel invents.
 *
 * <p>Wave positions are <b>derived</b> from the plan — {@link #batchOf}, {@link #batches} — so
 * the plan carries no wave count that can disagree with its targets.
 */
public record RolloutPlan(
      String name,
      UUID projectId,
      String version,
      List<UUID> targetIds,
      int canary,
      int batchSize,
      int maxConcurrency,
      int healthGateSeconds,
      int failureThreshold,
      boolean backupFirst,
      Instant startAt,
      /* When the rollout was chosen by labels rather than by name: the selector is what was asked,
       * and {@link #targetIds} holds what it resolved to.
       */
      Map<String, String> selector,
      Map<String, String> canarySelector) {

   /**
    * These are the bounds that validate enforces, and both ends are inclusive: a health gate of
    * exactly 5 or exactly 3600 seconds passes.
    */
   public static final int MAX_TARGETS = 256;
   public static final int MAX_CONCURRENCY = 16;
   public static final int MIN_GATE_SECONDS = 5;
   public static final int MAX_GATE_SECONDS = 3600;
   public static final int MAX_NAME = 120;

   /**
    * A null target list becomes empty so that validate and batches never see null. A null selector
    * stays null, because bySelector and validate read null as "targets were named", while an empty
    * map stays empty and validate later refuses it. List.copyOf rejects null elements, so a list
    * holding a null id fails here.
    */
   public RolloutPlan
   {
      targetIds = targetIds == null ? List.of() : List.copyOf(targetIds);
      selector = selector == null ? null : Map.copyOf(selector);
      canarySelector = canarySelector == null ? null : Map.copyOf(canarySelector);
   }

   /**
    * The explicit (no-selector) form.
    * @param name the operator-chosen name
    * @param projectId the project deployed
    * @param version the operator-chosen version label
    * @param targetIds the targets, in rollout order
    * @param canary how many go first, alone
    * @param batchSize how many change together after the canary
    * @param maxConcurrency how many may be changing at the same moment within a batch
    * @param healthGateSeconds how long a batch must be healthy before the next batch begins
    * @param failureThreshold how many failures the rollout tolerates
    * @param backupFirst whether every target is backed up before its project moves
    * @param startAt when it starts
    */
   public RolloutPlan(String name, UUID projectId, String version, List<UUID> targetIds, int canary,
         int batchSize, int maxConcurrency, int healthGateSeconds, int failureThreshold, boolean backupFirst, Instant startAt)
   {
      this(name, projectId, version, targetIds, canary, batchSize, maxConcurrency, healthGateSeconds,
            failureThreshold, backupFirst, startAt, null, null);
   }

   /**
    * {@code true} when the rollout was chosen by
    * {@link #selector()}/{@link #canarySelector()}, rather than by names.
    */
   public boolean bySelector()
   {
      // Either selector alone is enough, so a plan with only a canarySelector still counts as
      // chosen by labels.
      return selector != null || canarySelector != null;
   }

   /**
    * The same plan with the selector resolved: its targets now
    * stand in {@link #targetIds()}.
    * @param ids the resolved targets
    * @param canaryCount of those, how many go first alone
    * @return the resolved plan
    */
   public RolloutPlan resolved(List<UUID> ids, int canaryCount)
   {
      // The selectors are carried over, so the resolved plan still answers true to bySelector and
      // still encodes what the operator asked for.
      return new RolloutPlan(name, projectId, version, ids, canaryCount, batchSize, maxConcurrency,
            healthGateSeconds, failureThreshold, backupFirst, startAt, selector, canarySelector);
   }

   /** Refuse a plan that cannot run, with a {@link Failure} naming the first problem found. */
   public void validate()
   {
      if (name == null || name.isBlank()) {
         throw invalid("name is required");
      }
      if (name.length() > MAX_NAME) {
         throw invalid("name is longer than " + MAX_NAME + " characters");
      }
      if (projectId == null) {
         throw invalid("projectId is required");
      }
      if (version == null || version.isBlank()) {
         throw invalid("version is required");
      }
      if (selector != null && selector.isEmpty()) {
         throw invalid("selector needs at least one label");
      }
      if (canarySelector != null && canarySelector.isEmpty()) {
         throw invalid("canarySelector needs at least one label");
      }
      // A selector plan may arrive with no targets yet, because resolved fills them in later. A
      // plan with only a canarySelector and no targets is refused.
      if (targetIds.isEmpty() && selector == null) {
         throw invalid("targetIds or selector needs at least one target");
      }
      if (targetIds.size() > MAX_TARGETS) {
         throw invalid("At most " + MAX_TARGETS + " targets");
      }
      // HashSet.add returns false for an id already present, so the message names the first
      // repeated id.
      Set<UUID> seen = new HashSet<>();
      for (UUID id : targetIds) {
         if (!seen.add(id)) {
            throw invalid("Target " + id + " appears more than once");
         }
      }
      if (canary < 1) {
         throw invalid("canary must be at least 1");
      }
      // batchSize is the divisor in batchOf, and this check keeps it from being zero.
      if (batchSize < 1) {
         throw invalid("batchSize must be at least 1");
      }
      if (maxConcurrency < 1 || maxConcurrency > MAX_CONCURRENCY) {
         throw invalid("maxConcurrency must be between 1 and " + MAX_CONCURRENCY);
      }
      if (healthGateSeconds < MIN_GATE_SECONDS || healthGateSeconds > MAX_GATE_SECONDS) {
         throw invalid(
               "healthGateSeconds must be between " + MIN_GATE_SECONDS + " and " + MAX_GATE_SECONDS);
      }
      if (failureThreshold < 0) {
         throw invalid("failureThreshold must be 0 or more");
      }
   }

   /**
    * Which batch position {@code index} falls in: the canary wave is {@code 0}, and
    * every following wave is {@code batchSize} targets.
    */
   public int batchOf(int index)
   {
      // For example, with canary 2 and batchSize 3, indexes 0 and 1 are wave 0, indexes 2 to 4 are
      // wave 1 (1 + 0/3 up to 1 + 2/3), and index 5 starts wave 2.
      if (index < canary) {
         return 0;
      }
      return 1 + (index - canary) / batchSize;
   }

   /**
    * How many
    * waves the plan has: the canary, and every batch after it.
    */
   public int batches()
   {
      // An empty plan has no waves. Otherwise the count is the last target's wave plus one: with
      // canary 2, batchSize 3 and 6 targets, index 5 is wave 2, which gives 3 waves.
      if (targetIds.isEmpty()) {
         return 0;
      }
      return batchOf(targetIds.size() - 1) + 1;
   }

   /**
    * Every refusal from validate carries INVALID_CONFIGURATION.
    */
   private static Failure invalid(String message)
   {
      return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
   }
}
