/*
 * Implements the stages that steer flow rather than reshape data: Return hands a value back, while
 * Call, ForEach and While invoke another pipeline through run.call and read the values it
 * returned. Delay holds events in memory until a later begin finds them due. Each constructor
 * reads its settings through Cfg and finishes with done, so an unknown field fails when the stage
 * is built. Call and ForEach share target to place a result inside a copy of the event. Delay is
 * the only stateful stage here, and its held events are carried across checkpoint and restore.
 */
package com.rennerio.scadaops.pipelines;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The control stages: returning from a pipeline, calling another pipeline, looping over an array,
 * looping while a condition holds, and waiting.
 */
final class ControlStages {
  /**
   * Used when Call sets no timeoutMs.
   */
  static final long DEFAULT_CALL_TIMEOUT_MS = 30000L;
  /**
   * One day in milliseconds, the upper bound for both delayMs and a computed delay.
   */
  static final long MAX_DELAY_MS = 86400000L;

  private ControlStages() {}

  // ---------------- shared fields ----------------

  private static UUID pipelineId(Cfg c) {
    // uuid returns null only when the field is absent, so absence is reported here as required.
    var id = c.uuid("pipelineId");
    if (id == null) throw c.bad("pipelineId", "is required");
    return id;
  }

  // ---------------- call ----------------

  /** Stages that run another pipeline, so that a test can find what they reach. */
  interface Calling {
    UUID child();
  }

  /**
   * Runs another pipeline with the event, and emits what that call returns.
   *
   * <p>Where the results land is named by {@code target}: a copy of the event is given the results
   * at that path; without a target the results replace the event. A call that returns nothing
   * follows {@code onEmpty}: emit null, drop the event, or fail.
   */
  static final class Call extends Stage implements Calling {
    final UUID pipelineId;
    final Expr input;
    final String target;
    final String results;
    final String onEmpty;
    final long timeoutMs;

    Call(Graph.StageNode node, Cfg c) {
      super(node.id(), node.kind());
      this.pipelineId = pipelineId(c);
      this.input = c.has("input") ? c.expression("input") : null;
      this.target = c.path("target", false);
      // Choice arguments are key, default, then the allowed values; FIRST is the default.
      this.results = c.choice("results", "FIRST", "FIRST", "ARRAY", "EACH");
      this.onEmpty = c.choice("onEmpty", "EMIT_NULL", "EMIT_NULL", "DROP", "ERROR");
      // Bounded to 100 ms through 3600000 ms, one hour.
      this.timeoutMs = c.integer("timeoutMs", DEFAULT_CALL_TIMEOUT_MS, 100, 3600000);
      c.done();
    }

    @Override public UUID child() { return pipelineId; }

    @Override
    void accept(Run run, String from, Object event, Out out) {
      // The input expression, if set, builds the argument; otherwise the event itself is passed.
      var argument = input == null ? event : input.value(event, run.meta(), run.now());
      var called = run.call(id, pipelineId, argument, timeoutMs);
      var values = called.values();
      if (values.isEmpty()) {
        switch (onEmpty) {
          case "DROP" -> {
            return;
          }
          case "ERROR" -> throw new StageFailure("the called pipeline returned nothing");
          default -> {
            // EMIT_NULL: null is placed at the target, or emitted itself when there is no target.
            out.emit("out", target(event, target, null));
            return;
          }
        }
      }
      switch (results) {
        // ARRAY emits one event holding all values in a new list.
        case "ARRAY" -> out.emit("out", target(event, target, new ArrayList<Object>(values)));
        case "EACH" -> {
          // EACH emits one event per value; target copies the event each time, so three values
          // give three separate events.
          for (var value : values) out.emit("out", target(event, target, value));
        }
        // FIRST keeps only the first value and discards the rest.
        default -> out.emit("out", target(event, target, values.getFirst()));
      }
    }
  }

  /**
   * Writes the call's result into the event at the target, or returns the result as the whole
   * event when no target is set.
   */
  private static Object target(Object event, String target, Object result) {
    if (target == null) return result;
    // An IllegalArgumentException from copying or setting becomes a StageFailure carrying the same
    // message.
    try {
      return Paths.set(Paths.copy(event), target, result);
    } catch (IllegalArgumentException e) {
      throw new StageFailure(e.getMessage());
    }
  }

  /**
   * Ends the pipeline with a value: the result of the value expression, or the event itself.
   *
   * <p>A called pipeline hands the value back to its caller; an invocation that collects answers
   * keeps it; otherwise it is dropped with a note.
   */
  static final class Return extends Stage {
    final Expr value;

    Return(Graph.StageNode node, Cfg c) {
      super(node.id(), node.kind());
      // has is checked first because expression treats the field as required.
      this.value = c.has("value") ? c.expression("value") : null;
      c.done();
    }

    /**
     * No output ports and no pass port, so nothing flows on from Return.
     */
    @Override List<String> outputs() { return List.of(); }

    @Override String passPort() { return null; }

    @Override
    void accept(Run run, String from, Object event, Out out) {
      // Without a value expression the whole event is returned.
      var result = value == null ? event : value.value(event, run.meta(), run.now());
      // A called pipeline takes precedence: its returns list receives the value even when answers
      // is also set.
      if (run.called()) run.returns.add(result);
      else if (run.answers != null) answer(run, result);
      else run.note(id, "the invocation was not called: returned events were dropped");
    }
  }

  /** Caps what one invocation can return at 1000 values. */
  private static void answer(Run run, Object value) {
    // Values past the 1000th are dropped, and every later call adds one more diagnostic.
    if (run.answers.size() < 1000) run.answers.add(value);
    else run.diagnostic("invocation", "more than 1000 values returned");
  }

  // ---------------- forEach ----------------

  /**
   * Calls a pipeline once for each element of an array and emits the event with the results in
   * their place, in order. Each call receives an object holding the item, its index, and the
   * original event.
   */
  static final class ForEach extends Stage implements Calling {
    final String path;
    final UUID pipelineId;
    final String itemAs;
    final String indexAs;
    final int maxIterations;
    final String target;
    final boolean truncate;

    ForEach(Graph.StageNode node, Cfg c) {
      super(node.id(), node.kind());
      this.path = c.path("path", false);
      this.pipelineId = pipelineId(c);
      // itemAs and indexAs are keys of the argument object alongside event, so any clash would
      // overwrite one entry with another.
      this.itemAs = name(c, "itemAs", "item");
      this.indexAs = name(c, "indexAs", "index");
      if (itemAs.equals(indexAs) || itemAs.equals("event") || indexAs.equals("event"))
        throw c.bad("indexAs", "itemAs, indexAs and event must be different names");
      // The int cast keeps the value because the range ends at 100000.
      this.maxIterations = (int) c.integer("maxIterations", 1000, 1, 100000);
      this.target = c.path("target", false);
      // onExhausted becomes a flag: TRUNCATE sets truncate, and the default ERROR clears it.
      this.truncate = c.choice("onExhausted", "ERROR", "ERROR", "TRUNCATE").equals("TRUNCATE");
      c.done();
    }

    private static String name(Cfg c, String key, String fallback) {
      var name = c.string(key, fallback, 64);
      // String.matches anchors the pattern, so the whole name must match; 2x and a-b are rejected.
      if (!name.matches("[A-Za-z_][A-Za-z0-9_]*"))
        throw c.bad(key, "must be a letter or _ followed by letters, digits or _");
      return name;
    }

    @Override public UUID child() { return pipelineId; }

    @Override
    void accept(Run run, String from, Object event, Out out) {
      // Without a path, the event itself must be the array.
      var array = path == null ? event : Paths.get(event, path);
      if (!(array instanceof List<?> items))
        throw new StageFailure(
            (path == null ? "the event" : "'" + path + "'") + " is not an array to loop over");
      int n = items.size();
      // Checked before any call, so nothing has been called when it fails. With maxIterations 1000
      // and 1500 elements, ERROR fails, while TRUNCATE calls elements 0 to 999 and emits 1000
      // results.
      if (n > maxIterations && !truncate)
        throw new StageFailure(
            "loop exhausted: " + n + " elements exceed maxIterations " + maxIterations
                + "; nothing was called");
      if (n > maxIterations) {
        run.note(id, "loop truncated to " + maxIterations + " iterations");
        n = maxIterations;
      }
      var results = new ArrayList<Object>(n);
      for (int i = 0; i < n; i++) {
        var argument = new LinkedHashMap<String, Object>();
        // Each iteration gets its own copy of the item, so that a called pipeline that edits it
        // does not write into the caller's array.
        argument.put(itemAs, Paths.copy(items.get(i)));
        // The index is a BigDecimal, the same number type Cfg expects for numbers.
        argument.put(indexAs, BigDecimal.valueOf(i));
        // The original event is put in as it is, alongside the copied item.
        argument.put("event", event);
        // No timeout is applied per iteration: Long.MAX_VALUE is passed.
        var returned = run.call(id, pipelineId, argument, Long.MAX_VALUE).values();
        // An empty call still fills its slot, so every result stays at its element's index.
        results.add(returned.isEmpty() ? null : returned.getFirst());
      }
      // With no target, the result list replaces the event.
      out.emit("out", target(event, target, results));
    }
  }

  // ---------------- while ----------------

  /**
   * Calls a pipeline so long as a condition on the state is true, feeding the first value each call
   * returns back in as the new state, and emits the final state.
   */
  static final class While extends Stage implements Calling {
    final UUID pipelineId;
    final Expr condition;
    final int maxIterations;
    final boolean emitOnExhausted;

    While(Graph.StageNode node, Cfg c) {
      super(node.id(), node.kind());
      this.pipelineId = pipelineId(c);
      this.condition = c.expression("condition");
      this.maxIterations = (int) c.integer("maxIterations", 100, 1, 100000);
      this.emitOnExhausted = c.choice("onExhausted", "ERROR", "ERROR", "EMIT").equals("EMIT");
      c.done();
    }

    @Override public UUID child() { return pipelineId; }

    @Override
    void accept(Run run, String from, Object event, Out out) {
      // The event is the initial state; if the condition is false at once, the event is emitted
      // unchanged and nothing is called.
      var state = event;
      for (int i = 0; condition.test(state, run.meta(), run.now()); i++) {
        // The limit is checked only after the condition holds again, so with maxIterations 3 there
        // are three calls, and it stops or fails only if the condition is still true before a
        // fourth.
        if (i == maxIterations) {
          if (emitOnExhausted) {
            run.note(id, "loop stopped after " + maxIterations + " iterations");
            break;
          }
          throw new StageFailure("loop exhausted after " + maxIterations + " iterations");
        }
        var returned = run.call(id, pipelineId, state, Long.MAX_VALUE).values();
        // An empty return makes the state null, and the condition is next evaluated on null.
        state = returned.isEmpty() ? null : returned.getFirst();
      }
      // Under EMIT, this is the state after the last allowed call.
      out.emit("out", state);
    }
  }

  // ---------------- delay ----------------

  /**
   * Holds each event for a number of milliseconds, from {@code delayMs} or
   * {@code delayExpression}, and emits it once it is due. In a dry run events pass straight
   * through.
   */
  static final class Delay extends Stage {
    final long delayMs;
    final Expr delayExpression;

    /**
     * seq breaks ties between events due at the same instant, keeping arrival order.
     */
    private record Held(Instant due, long seq, Object event) {}

    /**
     * Kept in arrival order, not due order; begin sorts only the due subset.
     */
    private final List<Held> held = new ArrayList<>();
    private long seq;

    Delay(Graph.StageNode node, Cfg c) {
      super(node.id(), node.kind());
      // Required even when delayExpression is set, because it is the fallback when the expression
      // yields null.
      if (!c.has("delayMs")) throw c.bad("delayMs", "is required");
      this.delayMs = c.integer("delayMs", 0, 0, MAX_DELAY_MS);
      this.delayExpression = c.has("delayExpression") ? c.expression("delayExpression") : null;
      c.done();
    }

    private long delay(Run run, Object event) {
      if (delayExpression == null) return delayMs;
      var value = delayExpression.evaluate(event, run.meta(), run.now());
      if (value == null) return delayMs;
      // Rounded to whole milliseconds and clamped to 0 .. MAX_DELAY_MS.
      if (value instanceof BigDecimal d) {
        // Rounds half up and floors at zero: 1500.4 gives 1500, 1500.5 gives 1501, -20 gives 0.
        long millis = d.setScale(0, RoundingMode.HALF_UP).max(BigDecimal.ZERO).longValue();
        // Compared on the unrounded value, so anything above the cap, such as 90000000, becomes
        // 86400000 whatever longValue returned.
        if (d.compareTo(BigDecimal.valueOf(MAX_DELAY_MS)) > 0) millis = MAX_DELAY_MS;
        return millis;
      }
      throw new StageFailure("delayExpression is not a number: " + Json.render(value));
    }

    @Override
    synchronized void begin(Run run, Out out) {
      // In a dry run the events were passed straight through, so there is nothing held back.
      if (run.dryRun) return;
      // One reading of now is used for the whole scan, so every event is judged against the same
      // instant.
      var now = run.now();
      // Every due event is collected and removed before any is emitted.
      var due = new ArrayList<Held>();
      for (var it = held.iterator(); it.hasNext(); ) {
        var h = it.next();
        if (!h.due().isAfter(now)) {
          due.add(h);
          it.remove();
        }
      }
      if (due.isEmpty()) return;
      // They come out in the order of their deadlines, then of their arrival.
      due.sort(order());
      // changed is called once per batch, before the released events are emitted.
      changed();
      for (var h : due) out.emit("out", h.event());
    }

    private static Comparator<Held> order() {
      return Comparator.comparing(Held::due).thenComparingLong(Held::seq);
    }

    @Override
    synchronized void accept(Run run, String from, Object event, Out out) {
      var millis = delay(run, event);
      if (run.dryRun) {
        run.note(
            id,
            "delay of "
                + (delayExpression == null
                    ? delayMs + " ms"
                    : "delayExpression (default " + delayMs + " ms)")
                + " skipped in this test; events passed straight through");
        out.emit("out", event);
        return;
      }
      // The deadline is fixed when the event arrives.
      held.add(new Held(run.now().plusMillis(millis), seq++, event));
      changed();
      // removeFirst drops the earliest arrival, which is not necessarily the earliest deadline;
      // one error is reported per dropped event.
      while (held.size() > 10000) {
        held.removeFirst();
        out.error("more than 10000 events held: the oldest was dropped");
      }
    }

    @Override
    synchronized boolean due(Instant now) {
      // A deadline exactly equal to now counts as due, matching begin.
      for (var h : held) if (!h.due().isAfter(now)) return true;
      return false;
    }

    @Override
    boolean stateful() {
      return true;
    }

    @Override
    synchronized Long held() {
      return (long) held.size();
    }

    @Override
    synchronized Object checkpoint() {
      // Null when nothing is held.
      if (held.isEmpty()) return null;
      var items = new ArrayList<Object>();
      for (var h : held) {
        var item = new LinkedHashMap<String, Object>();
        // Instant.toString writes ISO-8601, which restore reads back with Instant.parse; seq is
        // not saved.
        item.put("due", h.due().toString());
        item.put("event", h.event());
        items.add(item);
      }
      var state = new LinkedHashMap<String, Object>();
      state.put("held", items);
      return state;
    }

    @Override
    synchronized void restore(Object state) {
      // Cleared first, so a missing or malformed state leaves nothing held.
      held.clear();
      if (!(state instanceof Map<?, ?> map)
          || !(map.get("held") instanceof List<?> items)) return;
      for (var item : items)
        if (item instanceof Map<?, ?> m && m.get("due") instanceof String due)
          held.add(new Held(Instant.parse(due), seq++, m.get("event")));
    }
  }
}
