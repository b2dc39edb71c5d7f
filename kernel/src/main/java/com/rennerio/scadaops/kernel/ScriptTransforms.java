/*
 * Runs a batch of script-function calls, one per item, on virtual threads and collects their
 * answers in item order under one shared deadline. Calls are keyed by actor, script, function and
 * value in a shared map. A repeat of a call that is running or was recently started, from the same
 * batch or from a concurrent one, reuses its future instead of calling again. close stops the
 * executor.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.scripts.ScriptService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

/**
 * Runs a list of transform steps, each one call to a script function with the step's value, and
 * waits for all of them under one 2 s deadline. Identical (actor, script, function, value) steps
 * share one execution while it runs and for 5 s after it finishes (at most 4096 kept keys).
 */
public final class ScriptTransforms implements AutoCloseable {
  public static final int MAX_ITEMS = 32;
  static final int MAX_VALUE_CHARS = 16 * 1024;
  static final long DEADLINE_MS = 2_000L;
  static final long KEEP_MS = 5_000L;
  static final int MAX_KEPT = 4096;
  /**
   * A function name starts with a letter or underscore and has at most 128 characters.
   */
  static final Pattern FUNCTION = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,127}");

  public static record Item(UUID scriptId, String function, String valueJson) {
    public Item {
      Objects.requireNonNull(scriptId);
      if (function == null || !FUNCTION.matcher(function).matches()) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "function must be a function name");
      }
      if (valueJson == null || valueJson.length() > MAX_VALUE_CHARS) {
        throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "a value is larger than 16384 characters");
      }
    }
  }

  /** One step's answer: the value it returned, or its error. */
  public static record Result(String valueJson, String error) {}

  /** The script call each step makes. */
  @FunctionalInterface
  interface Caller {
    ScriptService.Receipt call(UUID scriptId, String function, String inputJson);
  }

  /**
   * The actor is part of the key, so identical calls by different actors never share a result.
   */
  private static record Key(UUID actor, UUID scriptId, String function, String valueJson) {}

  /**
   * at is the clock reading when the call was submitted, not when it finished.
   */
  private static record Kept(CompletableFuture<Result> result, long at) {}

  private final ConcurrentHashMap<Key, Kept> kept = new ConcurrentHashMap<>();
  /** Virtual threads run each step: a hung call strands no platform thread. */
  private final ExecutorService calls = Executors.newVirtualThreadPerTaskExecutor();

  private final LongSupplier millis;

  ScriptTransforms(LongSupplier millis) {
    this.millis = Objects.requireNonNull(millis);
  }

  /**
   * Returns one result per item, in item order; duplicate items in one batch share one call.
   */
  List<Result> run(UUID actor, List<Item> items, Caller caller) {
    if (items.isEmpty() || items.size() > MAX_ITEMS) {
      throw new Failure(
          Failure.Code.INVALID_CONFIGURATION, "items must hold 1 to " + MAX_ITEMS + " steps");
    }
    long now = millis.getAsLong();
    // Pruning runs only once the map exceeds MAX_KEPT, and drops finished entries that are at
    // least KEEP_MS old. If that is not enough, it clears everything. Clearing only ends sharing:
    // futures already handed out keep running.
    if (kept.size() > MAX_KEPT) {
      kept.values()
          .removeIf(k -> k.result.isDone() && (now - k.at) >= KEEP_MS);
      if (kept.size() > MAX_KEPT) kept.clear(); // a flood of first-seen keys
    }
    List<CompletableFuture<Result>> answers = new ArrayList<>();
    for (Item item : items) {
      Key key = new Key(actor, item.scriptId(), item.function(), item.valueJson());
      // compute is atomic per key, so concurrent runs cannot start two calls for one key. An entry
      // is reused while it runs, and once done until KEEP_MS after submission. For example, an
      // entry submitted at 0 that finished at 1500 is reused at 4000 and replaced at 5000.
      Kept entry =
          kept.compute(
              key,
              (k, old) ->
                  old == null || (old.result.isDone() && now - old.at >= KEEP_MS)
                      ? new Kept(
                          CompletableFuture.supplyAsync(() -> once(caller, item), calls), now)
                      : old);
      answers.add(entry.result);
    }
    // All answers share the 2 s budget. If the first takes 1800 ms, the next waits at most 200 ms;
    // once the budget is spent, each get waits zero and returns only results that are already
    // done. A timed-out call is not cancelled and stays kept.
    long deadline = now + DEADLINE_MS;
    List<Result> out = new ArrayList<>();
    for (CompletableFuture<Result> answer : answers) {
      long left = Math.max(0, deadline - millis.getAsLong());
      try {
        out.add(answer.get(left, TimeUnit.MILLISECONDS));
      } catch (TimeoutException ex) {
        out.add(new Result(null, "the function did not answer within 2 s"));
      } catch (ExecutionException ex) {
        // once already turns a Failure into a Result, so this catches other exceptions.
        // String.valueOf turns a null message into the text "null".
        out.add(new Result(null, String.valueOf(ex.getCause().getMessage())));
      } catch (InterruptedException ex) {
        // Restores the interrupt flag so the caller can still see it.
        Thread.currentThread().interrupt();
        out.add(new Result(null, "interrupted"));
      }
    }
    return out;
  }

  private static Result once(Caller caller, Item item) {
    try {
      ScriptService.Receipt receipt =
          caller.call(item.scriptId(), item.function(), "{\"value\":" + item.valueJson() + "}");
      if (receipt.succeeded()) {
        // A null result becomes the JSON literal null, so a success always has a non-null
        // valueJson and a null error.
        return new Result(receipt.resultJson() == null ? "null" : receipt.resultJson(), null);
      }
      return new Result(null, receipt.error());
    } catch (Failure ex) {
      return new Result(null, ex.getMessage());
    }
  }

  @Override
  public void close() {
    // Interrupts calls that are still running and accepts no new tasks.
    calls.shutdownNow();
  }
}
