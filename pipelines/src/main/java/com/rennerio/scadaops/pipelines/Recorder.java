/*
 * Collects a per-stage trace of one graph run from the runner's observer callbacks, every callback
 * synchronized on the recorder. Stages listed at construction keep that order, and any other stage
 * id is added on first sight. For each stage it counts everything routed, consumed and emitted,
 * keeps capped samples, and links outputs to the input being processed through the current pair,
 * which input opens and settled closes.
 */
package com.rennerio.scadaops.pipelines;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The trace observer. Per stage, three buckets:
 * <ul>
 *   <li><em>in</em> — everything routed to the stage.</li>
 *   <li><em>out</em> — raw emissions per output port.</li>
 *   <li><em>pairs</em> — each consumed input with the outputs it
 *       produced.</li>
 * </ul>
 * Samples are capped at the first {@value #KEEP} entries per bucket.
 */
final class Recorder implements GraphRunner.Observer {
  /** Samples kept per trace bucket; counts keep going regardless. */
  static final int KEEP = 200;

  static final class Pair {
    final Object input;
    final List<Map.Entry<String, Object>> outputs = new ArrayList<>();
    /**
     * Outputs attributed to this input, counted even past the KEEP samples.
     */
    long produced;

    Pair(Object input) {
      this.input = input;
    }
  }

  record Failed(String message, Object event) {}

  static final class StageRecord {
    final List<Object> in = new ArrayList<>();
    long received;
    long consumed;
    final Map<String, List<Object>> out = new LinkedHashMap<>();
    final Map<String, Long> emitted = new LinkedHashMap<>();
    final List<Pair> pairs = new ArrayList<>();
    final List<Failed> errors = new ArrayList<>();
    boolean started;
    boolean finished;
    /**
     * Pair for the input in progress; null before the first input and after settled.
     */
    Pair current;

    long emittedTotal() {
      long n = 0;
      for (long v : emitted.values()) n += v;
      return n;
    }
  }

  private final Map<String, StageRecord> stages = new LinkedHashMap<>();

  Recorder(List<String> order) {
    for (var id : order) stages.put(id, new StageRecord());
  }

  private StageRecord at(String id) {
    // Creating on demand means callbacks for unlisted stages never fail; such stages come after
    // the listed ones.
    return stages.computeIfAbsent(id, k -> new StageRecord());
  }

  @Override
  public synchronized void routed(String to, Object event) {
    var r = at(to);
    r.received += 1;
    if (r.in.size() < KEEP) r.in.add(event);
  }

  @Override
  public synchronized boolean before(String stageId, int pending) {
    at(stageId).started = true;
    // Always lets the stage run; the recorder only observes.
    return true;
  }

  @Override
  public synchronized void input(String stageId, Object event) {
    var r = at(stageId);
    r.consumed += 1;
    r.current = new Pair(event);
    // Beyond KEEP inputs the pair is still tracked as current, so its produced count stays right,
    // but it is not kept among the samples.
    if (r.pairs.size() < KEEP) r.pairs.add(r.current);
  }

  @Override
  public synchronized void output(String stageId, String port, Object event) {
    var r = at(stageId);
    r.emitted.merge(port, 1L, Long::sum);
    var list = r.out.computeIfAbsent(port, k -> new ArrayList<>());
    if (list.size() < KEEP) list.add(event);
    // Outside an invocation (after settled) the output counts per port but
    // pairs with no input.
    if (r.current == null) return;
    r.current.produced += 1;
    if (r.current.outputs.size() < KEEP) r.current.outputs.add(Map.entry(port, event));
  }

  @Override
  public synchronized void error(String stageId, String message, Object event) {
    var r = at(stageId);
    if (r.errors.size() < KEEP) r.errors.add(new Failed(message, event));
  }

  @Override
  public synchronized void settled(String stageId) {
    at(stageId).current = null;
  }

  @Override
  public synchronized void after(String stageId) {
    at(stageId).finished = true;
  }

  StageRecord stage(String id) {
    // Null for an id neither listed nor seen by a callback.
    return stages.get(id);
  }
}
