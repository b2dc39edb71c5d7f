/*
 * Filters each batch of connector writes in three tiers. The authority can reject the whole batch.
 * Writes whose connection and address are in the held map are recorded in a bounded per-run log
 * and answered as accepted overrides. The rest go to the caller's send function. A run registers
 * addresses with hold, stops interception with release and drops its log with forget, while
 * captured and count read the log in between. A refusal writes its reason into the thread-local
 * slot opened by noting, so a caller that wraps write in noting learns why its batch was rejected.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.models.SignalSimulation;

import java.time.Clock;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Guards connector writes: writes to a connection the {@link Authority} refuses are rejected,
 * writes to an address a simulation run holds ({@link #hold}) are captured instead of sent, and
 * all other writes go through to the device unchanged.
 *
 * <p>A captured write keeps its connection identity ({@link #captured}). {@link #noting} carries
 * the refusal reason of a call back to its caller.
 */
public final class DeviceWriteGuard {

  /** Decides whether writes to a connection may be made on this side. */
  public interface Authority {

    /** Why the connection must not be written here, or {@code null} when it may be written. */
    String refusal(UUID connectionId);

    /** Told how many writes to the connection were refused. */
    void refused(UUID connectionId, int count);

    /** Consult {@code first}, then {@code second} only when {@code first} has no say. */
    static Authority chain(Authority first, Authority second) {
      // A null side drops out: chaining null with an authority returns that authority unchanged,
      // and two nulls give null, which the guard treats as no authority at all.
      if (first == null) return second;
      if (second == null) return first;
      return new Authority() {
        @Override
        public String refusal(UUID connectionId) {
          String refusal = first.refusal(connectionId);
          return refusal != null ? refusal : second.refusal(connectionId);
        }

        @Override
        public void refused(UUID connectionId, int count) {
          // Asks first.refusal again to find out which side refused, so the count goes to the same
          // authority whose reason refusal returned.
          if (first.refusal(connectionId) != null) {
            first.refused(connectionId, count);
          } else {
            second.refused(connectionId, count);
          }
        }
      };
    }
  }

  /**
   * A call's value paired with the refusal reason recorded while it ran, or {@code null} when
   * nothing was refused.
   */
  public record Noted<T>(T value, String refusal) {}

  /**
   * Lookup key for one address on one connection; record equality lets a freshly built key find
   * the held entry.
   */
  private record Key(UUID connectionId, String address) {}

  /**
   * Which run holds the address, plus the signal id and path stamped onto each write captured
   * there.
   */
  private record Held(UUID runId, UUID signalId, String path) {}

  /**
   * One run's log; both fields are read and changed only while synchronized on the instance, and
   * count keeps growing after old writes are trimmed.
   */
  private static final class Captures {
    final Deque<Simulations.Write> writes = new ArrayDeque<>();
    long count;
  }

  /** Per-thread slot where a refusal records its reason for the innermost {@link #noting} scope. */
  private static final ThreadLocal<String[]> NOTES = new ThreadLocal<>();

  private final Clock clock;

  /**
   * Volatile so a value set by authority() on one thread is seen by write on others; each use
   * reads it once into a local.
   */
  private volatile Authority authority;

  /**
   * Shared by all runs with one entry per connection and address, so a later hold from another run
   * takes the address over.
   */
  private final Map<Key, Held> held = new ConcurrentHashMap<>();
  private final Map<UUID, Captures> captures = new ConcurrentHashMap<>();

  public DeviceWriteGuard(Clock clock) {
    this.clock = Objects.requireNonNull(clock);
  }

  public void authority(Authority value) {
    this.authority = value;
  }

  /** Runs {@code call} and pairs its value with the refusal reason recorded during it. */
  public static <T> Noted<T> noting(Supplier<T> call) {
    // Saves the outer slot so nested noting calls each see only refusals from their own call, then
    // restores it.
    String[] previous = NOTES.get();
    String[] note = new String[1];
    NOTES.set(note);
    try {
      T value = call.get();
      return new Noted<>(value, note[0]);
    } finally {
      // Removed rather than set to null so the thread keeps no slot once the outermost scope ends.
      if (previous == null) NOTES.remove();
      else NOTES.set(previous);
    }
  }

  /**
   * Holds the run's targets that have a connection; a later hold of the same connection and
   * address replaces an earlier one.
   */
  public void hold(UUID runId, Collection<SignalSimulation.Target> targets) {
    // putIfAbsent keeps an existing log when a run holds again, so earlier captures survive.
    captures.putIfAbsent(runId, new Captures());
    for (SignalSimulation.Target target : targets) {
      // A target without a connection could never match, since write looks keys up by connection
      // id.
      if (target.connectionId() == null) continue;
      held.put(
          new Key(target.connectionId(), target.address()),
          new Held(runId, target.signalId(), target.path()));
    }
  }

  public void release(UUID runId) {
    // Only stops interception; the run's captured writes stay until forget.
    held.values().removeIf(h -> h.runId().equals(runId));
  }

  public void forget(UUID runId) {
    captures.remove(runId);
  }

  /**
   * Linear scan over every held key; true when any run holds any address on the connection.
   */
  public boolean holds(UUID connectionId) {
    for (Key key : held.keySet()) {
      if (key.connectionId().equals(connectionId)) return true;
    }
    return false;
  }

  public List<Simulations.Write> captured(UUID runId) {
    Captures run = captures.get(runId);
    // An unknown or forgotten run reads as an empty list.
    if (run == null) return List.of();
    synchronized (run) {
      // Copied under the lock, so the caller gets a snapshot that later captures and trims do not
      // change.
      return List.copyOf(run.writes);
    }
  }

  public long count(UUID runId) {
    Captures run = captures.get(runId);
    if (run == null) return 0;
    synchronized (run) {
      return run.count;
    }
  }

  /**
   * Rejects every write when the authority refuses the connection; otherwise captures the writes
   * to held addresses and sends the rest through {@code send}. While nothing is held the call is
   * {@code send} alone, the result untouched.
   */
  public CompletableFuture<List<ConnectorProvider.WriteResult>> write(
      UUID connectionId,
      Invocation invocation,
      String module,
      List<ConnectorProvider.Write> writes,
      Function<List<ConnectorProvider.Write>, CompletableFuture<List<ConnectorProvider.WriteResult>>>
          send) {
    // The refusal check comes before any held lookup, so a refused connection rejects even writes
    // to held addresses and captures nothing.
    String refusal = refusal(connectionId);
    if (refusal != null) {
      return CompletableFuture.completedFuture(refuse(connectionId, refusal, writes));
    }
    if (held.isEmpty()) return send.apply(writes);

    ConnectorProvider.WriteResult[] results = new ConnectorProvider.WriteResult[writes.size()];
    List<ConnectorProvider.Write> passed = new ArrayList<>();
    // Each captured write fills its own slot and sent writes leave theirs null for merge. For
    // writes A, B, C with only B held, results is [null, R_B, null] and passed is [A, C].
    for (int n = 0; n < writes.size(); n++) {
      ConnectorProvider.Write write = writes.get(n);
      Held match = held.get(new Key(connectionId, write.address().id()));
      if (match == null) {
        passed.add(write);
        continue;
      }
      results[n] = capture(match, connectionId, write, invocation, module);
    }
    // Every write was captured, so send is never called.
    if (passed.isEmpty()) return CompletableFuture.completedFuture(List.of(results));
    // Nothing matched a held address, so the original list is sent and send's future returned as
    // is.
    if (passed.size() == writes.size()) return send.apply(writes);
    return send.apply(List.copyOf(passed)).thenApply(answered -> merge(results, answered));
  }

  private String refusal(UUID connectionId) {
    Authority current = authority;
    // No authority, or a null connection id, means no refusal.
    return current == null || connectionId == null ? null : current.refusal(connectionId);
  }

  private List<ConnectorProvider.WriteResult> refuse(
      UUID connectionId, String reason, List<ConnectorProvider.Write> writes) {
    // The reason is recorded only inside a noting scope on this thread; otherwise it reaches the
    // caller only through the results.
    String[] note = NOTES.get();
    if (note != null) note[0] = reason;
    Authority current = authority;
    if (current != null) {
      // The whole batch is reported, since every write in it is rejected.
      current.refused(connectionId, writes.size());
    }
    List<ConnectorProvider.WriteResult> results = new ArrayList<>();
    for (ConnectorProvider.Write write : writes) {
      results.add(
          new ConnectorProvider.WriteResult(
              write.address(),
              ConnectorProvider.WriteStatus.REJECTED,
              QualityCode.BAD_ACCESS_DENIED,
              reason));
    }
    return results;
  }

  private ConnectorProvider.WriteResult capture(
      Held match,
      UUID connectionId,
      ConnectorProvider.Write write,
      Invocation invocation,
      String module) {
    var captured =
        new Simulations.Write(
            match.signalId(),
            match.path(),
            write.value(),
            invocation == null ? null : invocation.actorId(),
            module,
            clock.instant(),
            "CONNECTION",
            connectionId,
            write.address().id());
    // computeIfAbsent recreates the log if the run was forgotten while its hold is still in place.
    Captures run = captures.computeIfAbsent(match.runId(), k -> new Captures());
    synchronized (run) {
      run.count++;
      run.writes.addLast(captured);
      // Only the latest 500 captured writes are kept; the count covers all of them.
      while (run.writes.size() > 500) {
        run.writes.removeFirst();
      }
    }
    // Accepted status with an override quality; the message names the run that captured the write.
    return new ConnectorProvider.WriteResult(
        write.address(),
        ConnectorProvider.WriteStatus.ACCEPTED,
        QualityCode.GOOD_OVERRIDE,
        "simulated:" + match.runId());
  }

  // Fills the unanswered slots with send's answers in order, or returns send's answers as they are
  // when their number does not match the unanswered slots.
  private static List<ConnectorProvider.WriteResult> merge(
      ConnectorProvider.WriteResult[] results, List<ConnectorProvider.WriteResult> answered) {
    int missing = 0;
    for (ConnectorProvider.WriteResult result : results) {
      if (result == null) missing++;
    }
    // Example: with results [null, R_B, null] and two answers X, Y the merge gives [X, R_B, Y];
    // three answers are returned unmerged.
    if (answered == null || answered.size() != missing) return answered;
    int next = 0;
    for (int n = 0; n < results.length; n++) {
      if (results[n] == null) results[n] = answered.get(next++);
    }
    return List.of(results);
  }
}
