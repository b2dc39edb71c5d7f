/*
 * Holds what the concrete MQTT publishers share: signal descriptors, latest samples, per-signal
 * RateFilters, the MessageQueue and an Outbox that must be assigned before the first tick. start()
 * registers this object as the source's sink and queues tick on the loop. tick then repeats every
 * STATUS_MS: it reconciles the runtime, resumes the outbox and rebuilds an immutable
 * ResourceStatus that status() can read from any thread. Subclasses plug in through
 * reconcileRuntime, metrics, waiting and stopOnLoop. close() runs the teardown on the loop, waits
 * up to ten seconds, then closes the loop and the queue.
 */
package com.rennerio.scadaops.mqtt;

import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/// Shared core of the MQTT publishers: one MQTT session, one [SignalSource], one bounded outbox.
abstract class PublisherBase implements SignalSource.Sink, MqttTransport.Listener,
    AutoCloseable {

  static final long STATUS_MS = 1000;

  final UUID id;
  final PublisherSettings settings;
  final Loop loop;
  final SignalSource source;
  final MessageQueue queue;
  final java.util.Map<UUID, SignalDescriptor> signals = new java.util.HashMap<>();
  final java.util.Map<UUID, Sample> latest = new java.util.HashMap<>();
  final java.util.Map<UUID, RateFilter> filters = new java.util.HashMap<>();
  /**
   * Not set by the constructor; tick and refreshStatus dereference it, so it must be assigned
   * before start.
   */
  Outbox outbox;

  /// Source-level degradation reported by the adapter, folded into the resource state.
  String sourceProblem;
  String lastError;
  boolean sessionUp;
  boolean closed;

  private final java.time.Instant since;
  private java.time.Instant stateSince;
  private ResourceStatus.State shownState;
  /**
   * Volatile so that threads calling status() see the latest snapshot built on the loop.
   */
  private volatile ResourceStatus status;
  private Loop.Cancellable statusTimer;

  PublisherBase(UUID id, PublisherSettings settings, Loop loop, SignalSource source,
                MessageQueue queue) {
    this.id = id;
    this.settings = settings;
    this.loop = loop;
    this.source = source;
    this.queue = queue;
    since = loop.clock().instant();
    status = new ResourceStatus(id, ResourceStatus.State.STARTING, "Starting", since, java.util.Map.of());
  }

  void start() {
    source.start(this);
    loop.execute(this::tick);
  }

  ResourceStatus status() {
    return status;
  }

  UUID id() {
    return id;
  }

  RateFilter filter(UUID signalId) {
    // A filter is created once per signal id, from the settings in effect at that moment.
    return filters.computeIfAbsent(signalId, k -> new RateFilter(
        settings.effectiveMinIntervalMs(), settings.deadband(), settings.publishOnQualityChange()));
  }

  private void tick() {
    if (closed) return;
    reconcileRuntime();
    outbox.resumeRuntime();
    refreshStatus();
    // The handle is kept so close can cancel the next tick.
    statusTimer = loop.schedule(this::tick, STATUS_MS);
  }

  /// Hook run on every status tick before the outbox may resume draining.
  void reconcileRuntime() {}

  final void refreshStatus() {
    var m = new java.util.LinkedHashMap<String, Object>();
    m.put("connected", sessionUp);
    m.put("signals", (long) signals.size());
    m.put("published", outbox.published());
    m.put("publishRate", outbox.publishRate());
    m.put("buffered", outbox.buffered());
    m.put("bufferedBytes", outbox.bufferedBytes());
    m.put("dropped", outbox.dropped());
    m.put("inFlight", (long) outbox.inFlight());
    if (outbox.lastPublishAt() != null) m.put("lastPublishAt", outbox.lastPublishAt());
    // A storage failure's error wins; otherwise the publisher's own error comes before the
    // outbox's.
    String error = outbox.failed() ? outbox.lastError() : firstNonNull(lastError, outbox.lastError());
    if (error != null) m.put("lastError", ConnectionRuntime.truncate(error));
    metrics(m); // concrete publisher contributes its own metrics

    ResourceStatus.State state;
    String message;
    // Precedence runs storage failure, then no session, then a source problem, then the subclass's
    // waiting reason.
    if (outbox.failed()) {
      state = ResourceStatus.State.FAILED;
      message = "queue storage unavailable";
    } else if (!sessionUp) {
      state = ResourceStatus.State.DEGRADED;
      message = "Not connected; buffering";
    } else if (sourceProblem != null) {
      state = ResourceStatus.State.DEGRADED;
      message = ConnectionRuntime.truncate(sourceProblem);
    } else {
      String waiting = waiting();
      state = waiting == null ? ResourceStatus.State.RUNNING : ResourceStatus.State.DEGRADED;
      message = waiting == null ? "Publishing" : waiting;
    }
    // The first computed state is dated from construction, so start-up time counts toward it;
    // later changes are dated from now.
    if (state != shownState) {
      shownState = state;
      stateSince = status.state() == ResourceStatus.State.STARTING && stateSince == null
          ? since : loop.clock().instant();
    }
    status = new ResourceStatus(id, state, message, stateSince, m);
  }

  void metrics(java.util.Map<String, Object> target) {}

  String waiting() {
    return null;
  }

  private static String firstNonNull(String a, String b) {
    return a != null ? a : b;
  }

  @Override
  public void problem(String message) {
    // A null message clears the degradation at the next refresh.
    sourceProblem = message;
  }

  void stopOnLoop() {}

  @Override
  public void close() {
    // close may be called off the loop, so the teardown runs on the loop and this future lets the
    // caller wait for it.
    var done = new CompletableFuture<Void>();
    loop.execute(() -> {
      try {
        if (!closed) {
          closed = true;
          if (statusTimer != null) statusTimer.cancel();
          source.close();
          stopOnLoop();
          // Clears in-flight tracking and requeues non-durable messages before the queue is closed
          // below.
          outbox.disconnected();
        }
      } finally {
        done.complete(null);
      }
    });
    try {
      // A timeout or an interruption is ignored; the loop and the queue are closed regardless.
      done.get(10, TimeUnit.SECONDS);
    } catch (Exception ignored) {}
    loop.close();
    queue.close();
  }
}
