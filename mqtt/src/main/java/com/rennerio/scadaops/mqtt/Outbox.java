/*
 * Accepts outgoing messages and sends them straight to the session when the connection is ready
 * and nothing is queued; otherwise it appends them to a MessageQueue that pump drains in id order,
 * limited by a token bucket and an in-flight cap. Each send records an InFlight entry under a
 * counter key and captures the current generation, and every completion is handed to loop.execute
 * before it touches state. A success retires the durable row and counts the publish. A failure
 * bumps the generation, puts non-durable in-flight messages back at the queue head, resets the
 * read cursor and retries after a second. A storage error sets a failed flag that stops all
 * further buffering and draining.
 */
package com.rennerio.scadaops.mqtt;

import java.util.concurrent.CompletableFuture;

/// The bounded, offline-tolerant publish pipeline operating on the connection. Payloads are
/// encoded when they are sent, throughput is throttled by a [token bucket][#drainRate] so a
/// reconnect cannot saturate the broker, and confirmations retire the durable rows so only
/// unconfirmed messages are replayed. A queued message that keeps failing is discarded after
/// a retry budget and counted as `dropped`.
final class Outbox {

  /// Maximum concurrently in-flight publishes.
  static final int MAX_IN_FLIGHT = 1000;

  /// Delivery attempts after which a queued message is discarded rather than retried forever.
  private static final int MAX_ATTEMPTS = 5;

  /**
   * Completion callbacks and pump timers are run through this loop, and its clock drives the token
   * refill and the rate buckets.
   */
  private final Loop loop;
  private final MessageQueue queue;
  /**
   * May yield null when there is no session; send and direct then fail with "No session" instead
   * of publishing.
   */
  private final java.util.function.Supplier<MqttTransport> transport;
  /**
   * Encodes an entry into its wire form; the boolean is true for a durable queue row. A null
   * result or a RuntimeException retires the message and counts it as discarded.
   */
  private final java.util.function.BiFunction<MessageQueue.Entry, Boolean,
      MqttTransport.Message> prepare;

  /**
   * Keeps the unencoded message and its tag so a failed send can be requeued and encoded again; a
   * null queueId marks a message that was sent without a queue row.
   */
  private record InFlight(MqttTransport.Message logical, long tag, Long queueId) {}

  /**
   * Insertion order is kept so that requeue restores the non-durable messages in the order they
   * were sent.
   */
  private final java.util.Map<Long, InFlight> inFlight = new java.util.LinkedHashMap<>();
  /**
   * Failure count per durable queue id; the entry is removed on success or when the message is
   * discarded.
   */
  private final java.util.Map<Long, Integer> attempts = new java.util.HashMap<>();
  /**
   * Ten one-second buckets indexed by epoch second modulo 10, giving the trailing ten-second
   * publish count.
   */
  private final long[] perSecond = new long[10];

  private int drainRate;
  private boolean ready;
  /**
   * Incremented on disconnect and on any publish failure; a callback that captured an older value
   * is ignored.
   */
  private long generation;
  private long nextKey;
  /**
   * Id of the last entry handed to send, passed to peek so the next batch continues past it;
   * Long.MIN_VALUE makes the next peek start from the head again.
   */
  private long cursor = Long.MIN_VALUE;
  /**
   * A fractional budget refilled by elapsed milliseconds times drainRate/1000 and capped at
   * max(drainRate, 1); one token is spent per queued send.
   */
  private double tokens;
  private long tokensAt;
  private Loop.Cancellable pumpTimer;

  private long published;
  private long discarded;
  private java.time.Instant lastPublishAt;
  private String lastError;
  /**
   * Last epoch second the buckets were rolled to; 0 means not yet seeded.
   */
  private long rateSecond;
  private boolean failed;
  /**
   * Set when pump stopped because of a runtime refusal, so resumeRuntime knows a restart is due.
   */
  private boolean paused;
  private java.util.function.Supplier<String> runtimeRefusal = () -> null;

  /// Connection-local runtime barrier: a non-null refusal stops publishing.
  void runtimeRefusal(java.util.function.Supplier<String> refusal) {
    this.runtimeRefusal = refusal;
  }

  boolean runtimeAllowed() {
    return runtimeRefusal.get() == null;
  }

  Outbox(Loop loop, java.util.function.Supplier<MqttTransport> transport, MessageQueue queue,
         int drainRateMessagesPerSecond,
         java.util.function.BiFunction<MessageQueue.Entry, Boolean,
             MqttTransport.Message> prepare) {
    this.loop = loop;
    this.transport = transport;
    this.queue = queue;
    this.drainRate = drainRateMessagesPerSecond;
    this.prepare = prepare;
  }

  // ---- producing ----

  /// Accepts a live message. While connected with an empty queue and spare in-flight budget it
  /// is sent straight through; otherwise it is appended (with its tag) and the pump drains the
  /// queue in order under the rate budget.
  void submit(MqttTransport.Message message, long tag) {
    if (!runtimeAllowed()) return; // stopped connections submit nothing.
    if (failed) {
      discarded++; // nothing can be buffered anymore.
      return;
    }
    // The direct path is used only with an empty queue, so a live message never overtakes messages
    // already stored.
    if (ready && queue.size() == 0 && inFlight.size() < MAX_IN_FLIGHT) {
      // The placeholder id and null queueId mark the message as non-durable, so a failure sends it
      // back through requeue instead of relying on a stored row.
      send(new MessageQueue.Entry(Long.MIN_VALUE, message, tag), null);
      return;
    }
    try {
      queue.append(message, tag);
    } catch (MessageQueue.StorageException e) {
      fail(e);
      return;
    }
    // When not ready the message just stays stored until ready(true) starts the pump.
    if (ready) pump();
  }

  /// Publishes a message out of band, bypassing the queue; fails when there is no session.
  CompletableFuture<Void> direct(MqttTransport.Message message) {
    String refusal = runtimeRefusal.get();
    if (refusal != null) return CompletableFuture.failedFuture(new IllegalStateException(refusal));
    java.util.concurrent.CompletableFuture<Void> done =
        new java.util.concurrent.CompletableFuture<>();
    // Captured so that a success arriving after a disconnect or a failure is not counted.
    final long gen = generation;
    final var session = transport.get();
    if (session == null) {
      return java.util.concurrent.CompletableFuture.failedFuture(
          new IllegalStateException("No session"));
    }
    // Out-of-band publishes are not tracked in inFlight, so disconnects and failures never requeue
    // them; the caller learns the outcome only from the returned future.
    session.publish(message).whenComplete((ok, error) -> loop.execute(() -> {
      if (error == null) {
        // Only successes within the current session generation are counted.
        if (gen == generation) count();
        done.complete(null);
      } else {
        lastError = HiveMqTransport.describe(error);
        done.completeExceptionally(error);
      }
    }));
    return done;
  }

  // ---- connection lifecycle ----

  void ready(boolean ready) {
    // Repeating the same state is ignored, so a second ready(true) does not reset the token
    // budget.
    if (this.ready == ready) return;
    this.ready = ready;
    if (ready) {
      // Resetting the cursor makes unconfirmed durable rows from the earlier session readable
      // again.
      cursor = Long.MIN_VALUE;
      // With drainRate 50 this starts at 1 token, so the first pump sends one message; with
      // drainRate 0 it starts at 0 and the refill adds nothing.
      tokens = Math.min(drainRate, 1); // start with at most one token after reconnect
      tokensAt = loop.clock().millis();
      pump();
    }
  }

  boolean isReady() {
    return ready;
  }

  /// Session lost: in-flight memory messages return to the head of the outbox (durable ones
  /// are only re-sent if the stored row was never confirmed).
  void disconnected() {
    ready = false;
    generation++; // invalidates pending callbacks
    var bypass = new java.util.ArrayList<InFlight>();
    for (var f : inFlight.values()) {
      // Durable messages stay in the queue as unconfirmed rows and are read again after the cursor
      // reset; only bypass messages need requeueing.
      if (f.queueId() == null) bypass.add(f);
    }
    inFlight.clear();
    cursor = Long.MIN_VALUE;
    requeue(bypass);
    // No pump may fire while disconnected; ready(true) starts a fresh one.
    if (pumpTimer != null) pumpTimer.cancel();
    pumpTimer = null;
  }

  void drainRate(int messagesPerSecond) {
    this.drainRate = messagesPerSecond;
  }

  // ---- introspection ----

  MessageQueue queue() {
    return queue;
  }

  long published() {
    return published;
  }

  /**
   * Counts every stored row, including durable rows currently in flight, because a row is removed
   * only on confirmation.
   */
  long buffered() {
    return queue.size();
  }

  long bufferedBytes() {
    return queue.bytes();
  }

  long dropped() {
    // Combines the queue's own overflow drops with the messages discarded here for encoding
    // failures, poison retries or a failed store.
    return queue.dropped() + discarded;
  }

  int inFlight() {
    return inFlight.size();
  }

  java.time.Instant lastPublishAt() {
    return lastPublishAt;
  }

  String lastError() {
    return lastError;
  }

  boolean failed() {
    return failed;
  }

  /// Average publish throughput over the trailing 10 seconds, bucketed by wall-clock second.
  double publishRate() {
    // Rolling first clears buckets for seconds with no publishes, so idle time lowers the rate; 30
    // publishes in the last ten seconds give 3.0.
    roll(loop.clock().millis() / 1000);
    long sum = 0;
    for (long n : perSecond) sum += n;
    return sum / 10.0;
  }

  // ---- machinery ----

  private void requeue(java.util.List<InFlight> messages) {
    // After a storage failure nothing can be stored, so the messages are not requeued.
    if (messages.isEmpty() || failed) return;
    // Prepend each contiguous same-tag run separately so every run keeps its own tag.
    var runs = new java.util.ArrayList<java.util.List<InFlight>>();
    for (var f : messages) {
      var last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
      // Tags A, A, B, A give three runs: [A, A], [B], [A].
      if (last == null || last.get(0).tag() != f.tag()) {
        last = new java.util.ArrayList<>();
        runs.add(last);
      }
      last.add(f);
    }
    try {
      // Each prepend goes in front of the previous one, so inserting the last run first leaves the
      // original order at the head.
      for (int i = runs.size() - 1; i >= 0; i--) { // back-to-front keeps run order intact
        var run = new java.util.ArrayList<MqttTransport.Message>();
        for (var f : runs.get(i)) run.add(f.logical());
        queue.prepend(run, runs.get(i).get(0).tag()); // all `messages` are non-durable (null id)
      }
    } catch (MessageQueue.StorageException e) {
      fail(e);
    }
  }

  /// Encodes and publishes one message, tracking it as in flight until it completes.
  private void send(MessageQueue.Entry entry, Long queueId) {
    MqttTransport.Message wire;
    try {
      wire = prepare.apply(entry, queueId != null);
    } catch (RuntimeException e) {
      // Encoding failed: report, and retire the message.
      wire = null;
      lastError = "Cannot encode queued message: " + e.getMessage();
    }
    if (wire == null) {
      discarded++;
      // The row is removed so the pump does not peek it again.
      if (queueId != null) remove(queueId);
      return;
    }
    final long key = nextKey++;
    final long gen = generation;
    // The unencoded message is kept, so a requeued message is encoded again when it is next sent.
    inFlight.put(key, new InFlight(entry.message(), entry.tag(), queueId));
    final var session = transport.get();
    final java.util.concurrent.CompletableFuture<Void> sent = session == null
        ? java.util.concurrent.CompletableFuture.failedFuture(new IllegalStateException("No session"))
        : session.publish(wire);
    sent.whenComplete((ok, error) -> loop.execute(() -> completed(gen, key, error)));
  }

  private void completed(long gen, long key, Throwable error) {
    if (gen != generation) return; // session replaced: the messages already returned to the outbox
    InFlight f = inFlight.remove(key);
    // The entry may already be gone if the map was cleared by a failure in the same generation.
    if (f == null) return;
    if (error == null) {
      if (f.queueId() != null) {
        attempts.remove(f.queueId());
        remove(f.queueId()); // confirmation retires the durable row
      }
      count();
      // The freed in-flight slot lets the pump continue draining.
      if (ready) pump();
      return;
    }
    lastError = HiveMqTransport.describe(error);
    var bypass = new java.util.ArrayList<InFlight>();
    if (f.queueId() != null) {
      // Counts failures per row; on the fifth failure n reaches MAX_ATTEMPTS and the row is
      // dropped.
      int n = attempts.merge(f.queueId(), 1, Integer::sum);
      if (n >= MAX_ATTEMPTS) {
        attempts.remove(f.queueId());
        discarded++; // poison message: discarded, not merely retried again
        remove(f.queueId());
      }
      // otherwise the durable row is unconfirmed and is read again after the cursor reset
    }
    // Any publish error returns this message plus the other unconfirmed non-durable messages
    // in order to the head of the outbox, invalidates the pending callbacks and retries later.
    boolean pending = f.queueId() == null;
    for (var other : inFlight.entrySet()) {
      if (pending && other.getKey() > key) {
        bypass.add(f);
        pending = false;
      }
      if (other.getValue().queueId() == null) bypass.add(other.getValue());
    }
    if (pending) bypass.add(f);
    inFlight.clear();
    generation++; // invalidates the other in-flight callbacks
    // The cursor reset makes the next pump read durable rows from the head, including the one that
    // just failed.
    cursor = Long.MIN_VALUE;
    requeue(bypass);
    // The retry waits one second; schedulePump does nothing if a timer is already pending.
    schedulePump(1000);
  }

  /**
   * A failing removal marks the outbox failed, which stops further draining.
   */
  private void remove(long queueId) {
    try {
      queue.remove(queueId);
    } catch (MessageQueue.StorageException e) {
      fail(e);
    }
  }

  /// A stopped connection does not drain; once allowed again the paused pump resumes.
  void resumeRuntime() {
    // Only a pump that was stopped by a refusal is restarted here.
    if (!paused || !runtimeAllowed()) return;
    paused = false;
    pump();
  }

  private void pump() {
    if (!ready || failed) return;
    if (!runtimeAllowed()) {
      paused = true;
      return;
    }
    long now = loop.clock().millis();
    // With drainRate 100, 0.4 tokens and 25 ms elapsed, the budget becomes 0.4 + 2.5 = 2.9, under
    // the cap of 100.
    tokens = Math.min(Math.max(drainRate, 1),
        tokens + (now - tokensAt) * drainRate / 1000.0);
    tokensAt = now;
    while (ready && inFlight.size() < MAX_IN_FLIGHT && tokens >= 1.0) {
      // A batch is bounded by 256, by the whole tokens and by the free in-flight slots; 2.9 tokens
      // give a limit of 2.
      int limit = (int) Math.min(256, Math.min(tokens, MAX_IN_FLIGHT - inFlight.size()));
      java.util.List<MessageQueue.Entry> batch;
      try {
        batch = queue.peek(cursor, limit);
      } catch (MessageQueue.StorageException e) {
        fail(e);
        return;
      }
      // Nothing is stored past the cursor, so no timer is set; a later submit or completion calls
      // pump again.
      if (batch.isEmpty()) return;
      for (var e : batch) {
        if (!runtimeAllowed()) {
          paused = true; // leave the rest of the batch stored
          return;
        }
        // The cursor advances per entry, so a pause part-way leaves the unsent rest of the batch
        // to the next peek.
        cursor = e.id();
        tokens -= 1;
        send(e, e.id());
        if (!ready) return;
      }
    }
    // Token-throttled: wake when the budget should have refilled.
    if (ready && queue.size() > inFlightQueued() && inFlight.size() < MAX_IN_FLIGHT) {
      // Waits about one token's interval, at least 10 ms: drainRate 20 gives 50 ms, drainRate 500
      // gives 10 ms.
      long delay = Math.max(10, (long) Math.ceil(1000.0 / Math.max(drainRate, 1)));
      schedulePump(delay);
    }
  }

  private int inFlightQueued() {
    int n = 0;
    for (var f : inFlight.values()) if (f.queueId() != null) n++;
    return n;
  }

  private void schedulePump(long delayMs) {
    // At most one pump timer is pending at a time.
    if (pumpTimer != null) return;
    pumpTimer = loop.schedule(() -> {
      pumpTimer = null;
      pump();
    }, delayMs);
  }

  private void count() {
    published++;
    lastPublishAt = loop.clock().instant();
    long second = loop.clock().millis() / 1000;
    roll(second);
    // Second 1234 falls into bucket 4.
    perSecond[(int) (second % perSecond.length)]++;
  }

  private void roll(long second) {
    // The first call seeds the reference second.
    if (rateSecond == 0) rateSecond = second;
    // A gap of ten or more seconds clears every bucket; otherwise only the skipped seconds are
    // cleared, so going from 100 to 103 clears buckets 1, 2 and 3.
    if (second - rateSecond >= perSecond.length) {
      java.util.Arrays.fill(perSecond, 0);
    } else {
      for (long s = rateSecond + 1; s <= second; s++) perSecond[(int) (s % perSecond.length)] = 0;
    }
    // An earlier second never moves the reference backwards.
    if (second > rateSecond) rateSecond = second;
  }

  private void fail(MessageQueue.StorageException e) {
    // Nothing in this class clears the flag, so submit, pump and requeue stay disabled from here
    // on.
    failed = true;
    lastError = "queue storage unavailable";
    System.getLogger(Outbox.class.getName()).log(System.Logger.Level.ERROR,
        "MQTT store-and-forward failed", e);
  }
}
