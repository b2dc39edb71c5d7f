/*
 * Lets operators subscribe to Kafka topics and publish records on connections looked up by id, and
 * every entry point checks the connection through runtime() before any client is touched.
 * subscribe validates the filters, registers a Lent handle in the per-connection map under the
 * service lock, then binds it, which starts a Worker thread that owns one consumer. rebind, retire
 * and close walk copies of that map to restart or end handles. Each Worker's poll loop delivers
 * records and drains acknowledgements posted from any thread through a queue. It commits only
 * contiguous acknowledged runs and pauses partitions at the in-flight limit. publish sends one
 * record through the runtime's producer for the requested acks level and waits for it until the
 * invocation's deadline.
 */
package com.rennerio.scadaops.kafka;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.messaging.MessagingService;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.CloseOptions;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.InvalidTopicException;
import org.apache.kafka.common.errors.RecordTooLargeException;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.header.internals.RecordHeaders;

/**
 * Topic subscriptions and record production for Kafka connections.
 *
 * <p>Each subscription is a <em>thread of its own</em>: one consumer instance,
 * one poll loop, one group membership. The loop hands each record to the
 * listener, which acknowledges it then or later, from any thread. Records not
 * yet acknowledged count against the subscription's in-flight limit; at the
 * limit the assigned partitions are paused.</p>
 * <p>Offsets are only ever committed for an unbroken prefix, in order, so a
 * record acknowledged last can never drag an earlier, still-unanswered one
 * forward. A commit that fails is logged; the records are delivered again
 * after the next assignment.</p>
 */
final class KafkaMessaging implements MessagingService, AutoCloseable {

  /**
   * Shared by the service, its handles and every worker thread.
   */
  private static final System.Logger LOG = System.getLogger(KafkaMessaging.class.getName());

  /** How long one poll waits for records. */
  private static final Duration POLL = Duration.ofMillis(200);

  /** A literal topic name. */
  private static final Pattern TOPIC =
      Pattern.compile("[A-Za-z0-9._-]{1,249}");

  /** The runtime of a connection, or null if there is none. */
  private final Function<UUID, KafkaRuntime> runtimes;
  /**
   * Creates the consumer each Worker owns, from the properties the worker builds.
   */
  private final KafkaClients clients;
  /**
   * Used for invocation deadlines and as the fallback time when a record carries no timestamp.
   */
  private final Clock clock;

  /** Open lent subscriptions, by connection. */
  private final Map<UUID, Set<Lent>> lent = new HashMap<>();
  /**
   * Numbers handles from 1 in creation order, guarded by the service lock; the number names the
   * worker thread and appears in its log lines.
   */
  private long sequence;
  /**
   * Set once by close, under the service lock, after which subscribe refuses new handles.
   */
  private boolean closed;

  KafkaMessaging(Function<UUID, KafkaRuntime> runtimes, KafkaClients clients, Clock clock) {
    this.runtimes = runtimes;
    this.clients = clients;
    this.clock = clock;
  }

  @Override
  public Handle subscribe(
      Invocation invocation, UUID connectionId, Subscription subscription, Listener listener) {
    invocation.check(clock);
    // Offsets are committed per group, so a subscription without one has nowhere to keep its
    // position.
    if (subscription.group() == null) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Kafka subscriptions need a group");
    }
    // Validate the filters before any consumer is started.
    if (subscription.pattern()) {
      try {
        // A pattern subscription uses only the first filter; compiling it here turns a bad
        // expression into a configuration failure instead of an error inside the worker thread.
        Pattern.compile(subscription.filters().getFirst());
      } catch (java.util.regex.PatternSyntaxException invalid) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The topic pattern is not a regular expression");
      }
    } else {
      for (String topic : subscription.filters()) {
        // Literal topics must be 1 to 249 characters of letters, digits, dot, underscore or
        // hyphen; one bad name rejects the whole subscription.
        if (!TOPIC.matcher(topic).matches()) {
          throw new Failure(Failure.Code.INVALID_CONFIGURATION, "'" + topic + "' is not a Kafka topic name");
        }
      }
    }
    KafkaRuntime runtime = runtime(connectionId);
    Lent handle;
    // The closed check and the registration share one lock, so close either sees this handle and
    // ends it or runs first and makes this call fail.
    synchronized (this) {
      if (closed) {
        throw new Failure(Failure.Code.UNAVAILABLE, "The Kafka module is stopping");
      }
      handle = new Lent(connectionId, subscription, listener, ++sequence);
      lent.computeIfAbsent(connectionId, id -> new LinkedHashSet<>()).add(handle);
    }
    // Bound outside the service lock; if close already ended the handle in between, bind sees
    // ended and returns without starting a worker.
    handle.bind(runtime);
    return handle;
  }

  @Override
  public Receipt publish(Invocation invocation, UUID connectionId, Message message) {
    invocation.check(clock);
    if (!TOPIC.matcher(message.destination()).matches()) {
      throw new Failure(
          Failure.Code.INVALID_CONFIGURATION, "'" + message.destination() + "' is not a Kafka topic name");
    }
    KafkaRuntime runtime = runtime(connectionId);
    // With no acks level given, the producer for ALL is used.
    Acks acks = message.acks() == null ? Acks.ALL : message.acks();
    // The runtime's producer for this acks level.
    Producer<byte[], byte[]> producer = runtime.producer(acks);
    RecordHeaders headers = new RecordHeaders();
    // Header values are sent as UTF-8 bytes; a name that repeats in the map cannot occur, so each
    // name is added once.
    message.headers()
        .forEach((name, value) -> headers.add(name, value.getBytes(StandardCharsets.UTF_8)));
    // Null partition and timestamp: left to the producer's defaults.
    ProducerRecord<byte[], byte[]> record =
        new ProducerRecord<>(message.destination(), null, null, message.key(), message.payload(), headers);
    RecordMetadata metadata;
    try {
      // Blocks until the broker answers or the deadline passes; remainingMillis never passes less
      // than one millisecond.
      metadata = producer.send(record).get(remainingMillis(invocation), TimeUnit.MILLISECONDS);
    } catch (java.util.concurrent.TimeoutException timeout) {
      // Every failed send is reported to the runtime before the failure is thrown, except an
      // interrupt, which is reported as cancelled and not counted.
      runtime.published(false);
      throw new Failure(Failure.Code.TIMEOUT, "No Kafka acknowledgement before the deadline");
    } catch (ExecutionException failed) {
      runtime.published(false);
      // The producer wraps the broker's error, so the cause is what gets classified.
      throw failure(failed.getCause() == null ? failed : failed.getCause());
    } catch (KafkaException failed) {
      // Thrown by send itself.
      runtime.published(false);
      throw failure(failed);
    } catch (InterruptedException interrupted) {
      // The interrupt flag is restored so the caller's thread still sees it.
      Thread.currentThread().interrupt();
      throw new Failure(Failure.Code.CANCELED, "Interrupted");
    }
    runtime.published(true);
    // The record's own timestamp, or the clock if it carries none.
    Instant time = metadata.timestamp() >= 0
        ? Instant.ofEpochMilli(metadata.timestamp())
        : clock.instant();
    // The offset is null when the broker did not report one, for instance under a lower acks
    // level.
    return new Receipt(metadata.topic(), metadata.partition(),
        metadata.hasOffset() ? metadata.offset() : null, time);
  }

  /**
   * Maps a publish failure to a failure code.
   *
   * @param cause the failure Kafka reported
   * @return a failure that names the mistake rather than the mechanism
   */
  private static Failure failure(Throwable cause) {
    // KafkaRuntime.describe supplies the text; the class of the cause picks the code.
    String message = "Kafka publish failed: " + KafkaRuntime.describe(cause);
    // Oversized records, bad topics and serialization errors fail the same way on every retry, so
    // they count as configuration rather than availability.
    if (cause instanceof RecordTooLargeException
        || cause instanceof InvalidTopicException
        || cause instanceof SerializationException) {
      return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
    // Kafka's own timeout type, unrelated to java.util.concurrent.TimeoutException caught in
    // publish.
    if (cause instanceof org.apache.kafka.common.errors.TimeoutException) {
      return new Failure(Failure.Code.TIMEOUT, message);
    }
    return new Failure(Failure.Code.UNAVAILABLE, message);
  }

  private KafkaRuntime runtime(UUID connectionId) {
    // Checked in order: missing, disabled, then failed; the first that applies decides the
    // failure.
    KafkaRuntime runtime = runtimes.apply(connectionId);
    if (runtime == null) {
      throw new Failure(Failure.Code.NOT_FOUND, "No Kafka connection");
    }
    if (!runtime.settings().enabled()) {
      throw new Failure(Failure.Code.UNAVAILABLE, "The Kafka connection is disabled");
    }
    if (runtime.failure() != null) {
      throw new Failure(Failure.Code.UNAVAILABLE, runtime.failure());
    }
    return runtime;
  }

  private long remainingMillis(Invocation invocation) {
    // A deadline already passed gives a negative figure, e.g. thirty milliseconds late gives -30,
    // which the floor below raises to 1.
    long millis = Duration.between(clock.instant(), invocation.deadline()).toMillis();
    return Math.max(1, millis);
  }

  /** The connection changed: bind its subscriptions to the new runtime. */
  void rebind(UUID connectionId, KafkaRuntime runtime) {
    // Iterates a copy, so handles ending or binding meanwhile cannot disturb the map.
    for (Lent l : lentOn(connectionId)) {
      l.bind(runtime);
    }
  }

  /** The connection is gone: end, do not rebind. */
  void retire(UUID connectionId) {
    for (Lent l : lentOn(connectionId)) {
      // end removes each handle from the map and tells its listener; nothing is rebound.
      l.end("The Kafka connection was removed");
    }
  }

  synchronized int open() {
    int n = 0;
    // Sums the handles of every connection; forget removes empty sets, so no set contributes zero.
    for (Set<Lent> set : lent.values()) {
      n += set.size();
    }
    return n;
  }

  private synchronized List<Lent> lentOn(UUID connectionId) {
    // Returns a copy because ending a handle calls forget, which changes the live set.
    return new ArrayList<>(lent.getOrDefault(connectionId, Set.of()));
  }

  private synchronized void forget(Lent handle) {
    Set<Lent> set = lent.get(handle.connectionId);
    if (set == null) {
      return;
    }
    set.remove(handle);
    // An empty set is removed so the map holds only connections with open handles.
    if (set.isEmpty()) {
      lent.remove(handle.connectionId);
    }
  }

  @Override
  public void close() {
    // Handles are collected under the lock and ended outside it; ending one joins its worker for
    // up to fifteen seconds and calls forget, which changes the live sets.
    List<Lent> all = new ArrayList<>();
    synchronized (this) {
      closed = true;
      for (Set<Lent> set : lent.values()) {
        all.addAll(set);
      }
    }
    for (Lent l : all) {
      l.end("The Kafka module stopped");
    }
  }

  /** One subscription: the handle the operator holds and the loop behind it. */
  private final class Lent implements Handle {
    /**
     * Fixed for the handle's life, so forget can find its set after the runtime changes.
     */
    private final UUID connectionId;
    private final Subscription subscription;
    private final Listener listener;
    /**
     * The value of the service's sequence at creation.
     */
    private final long number;

    /** Replaced on rebind. Guarded by {@code this}. */
    private KafkaRuntime runtime;

    /** One loop at a time: a replaced consumer is woken and joined first. */
    private Worker worker;
    /**
     * Null means healthy; the loop clears it once the consumer has an assignment or the runtime is
     * connected.
     */
    private volatile String problem = "Connecting";
    /**
     * Once true the handle never binds again; both end and close set it under the handle's lock.
     */
    private volatile boolean ended;

    Lent(UUID connectionId, Subscription subscription, Listener listener, long number) {
      this.connectionId = connectionId;
      this.subscription = subscription;
      this.listener = listener;
      this.number = number;
    }

    /** Starts consuming against {@code next}, stopping whatever ran before. */
    synchronized void bind(KafkaRuntime next) {
      // An ended handle is never restarted, whatever rebind asks.
      if (ended) {
        return;
      }
      // The old worker is stopped and joined before the new runtime is recorded, so two loops
      // never consume for one handle at once.
      stopConsumer();
      runtime = next;
      // This +1 is paired with the -1 in stopConsumer, and it is counted even when the connection
      // is disabled and no worker starts.
      runtime.subscription(1);
      if (!next.settings().enabled()) {
        problem = "The Kafka connection is disabled";
        return;
      }
      problem = "Connecting"; // a rebind retries, so an old error is not final
      worker = new Worker(this, next);
      worker.start();
    }

    private void stopConsumer() {
      // The field is cleared first so position no longer reads the stopping worker's figures.
      Worker w = worker;
      worker = null;
      if (w != null) {
        w.stop();
      }
      if (runtime != null) {
        runtime.subscription(-1);
      }
      runtime = null;
    }

    /**
     * Stops for good and tells the listener.
     *
     * @param reason why, for the operator
     */
    void end(String reason) {
      synchronized (this) {
        if (ended) {
          return;
        }
        ended = true;
        problem = reason;
        stopConsumer();
      }
      // forget runs outside the handle's lock, since it takes the service lock.
      KafkaMessaging.this.forget(this);
      try {
        // The listener is told last, after the worker has stopped; a failing listener is logged so
        // the end still completes.
        listener.ended(reason);
      } catch (RuntimeException failure) {
        LOG.log(System.Logger.Level.WARNING, "Kafka messaging listener failed", failure);
      }
    }

    @Override
    public boolean ended() {
      return ended;
    }

    @Override
    public String problem() {
      String own = problem;
      KafkaRuntime r = runtime;
      // The handle's own text wins unless it is null or still "Connecting"; in that case, with a
      // runtime that reports a problem and is not connected, the runtime's problem is shown
      // instead.
      if (own != null && !own.equals("Connecting") || r == null
          || r.problem() == null || r.isConnected()) {
        return own;
      }
      // Still connecting while the runtime already knows the cluster is down.
      return "The Kafka cluster is unreachable: " + r.problem();
    }

    @Override
    public void close() {
      // Unlike end, closing by the operator does not call the listener.
      synchronized (this) {
        if (ended) {
          return;
        }
        ended = true;
        problem = "Closed";
        stopConsumer();
      }
      KafkaMessaging.this.forget(this);
    }

    @Override
    public Map<String, Object> position() {
      // Transport and group come first; the worker's latest snapshot is merged after them, and no
      // figures appear while no worker runs.
      Map<String, Object> out = new LinkedHashMap<>();
      out.put("transport", "Kafka");
      out.put("group", subscription.group());
      Worker w = worker;
      if (w != null) {
        out.putAll(w.position);
      }
      return out;
    }
  }

  /** A listener's answer to one record, posted back to the loop. */
  private record Ack(TopicPartition partition, long offset) {
  }

  /**
   * The loop behind one subscription. One consumer, one thread; nothing here
   * is shared with an other subscription or with publishing.
   */
  private final class Worker implements Runnable, ConsumerRebalanceListener {
    /**
     * Its problem field is where this loop reports what the operator sees.
     */
    private final Lent owner;
    private final KafkaRuntime runtime;
    /**
     * Its loop is the only thread that touches the consumer and the maps below, apart from wakeup
     * and the queue.
     */
    private final Thread thread;

    // acknowledged from an other thread, read only here
    private final ConcurrentLinkedQueue<Ack> acks = new ConcurrentLinkedQueue<>();

    // everything below is touched only by the loop
    /** delivered and not yet committed, by offset; the flag is "answered" */
    private final Map<TopicPartition, TreeMap<Long, Boolean>> pending = new HashMap<>();
    /** acknowledged and not yet committed: the next offset to read */
    private final Map<TopicPartition, OffsetAndMetadata> uncommitted = new HashMap<>();
    /** the newest offset handed to the listener, answered or not */
    private final Map<TopicPartition, Long> delivered = new HashMap<>();
    /** the newest offset confirmed committed */
    private final Map<TopicPartition, Long> committed = new HashMap<>();
    /** how far each partition goes, for the lag figures operators look for */
    private final Map<TopicPartition, Long> ends = new HashMap<>();
    /**
     * Milliseconds from System.nanoTime of the last end-offset refresh; the first check compares
     * against zero.
     */
    private long endsAt;
    /**
     * Records handed out and not yet answered, across all partitions; deliver raises it,
     * acknowledge and drop lower it.
     */
    private int unacknowledged;
    /**
     * Set by stop or by an interrupted pause, and checked by the loop at the top of each pass.
     */
    private volatile boolean stopping;
    /** woken to stop a poll that is waiting */
    private volatile Consumer<byte[], byte[]> consumer;

    /** The worker's progress, for the operator. Replaced whole, read anywhere. */
    volatile Map<String, Object> position = Map.of();

    Worker(Lent owner, KafkaRuntime runtime) {
      this.owner = owner;
      this.runtime = runtime;
      // Named with the handle's number so log lines and threads match up.
      thread = new Thread(this, "scadaops-kafka-consumer-" + owner.number);
      // A daemon thread does not keep the JVM alive on its own.
      thread.setDaemon(true);
      // Classes the consumer loads by name come from this module's loader.
      thread.setContextClassLoader(KafkaMessaging.class.getClassLoader());
    }

    void start() {
      thread.start();
    }

    /**
     * The flag is set before the wakeup so the WakeupException the poll throws is taken as a
     * requested stop.
     */
    void stop() {
      stopping = true;
      Consumer<byte[], byte[]> c = consumer;
      if (c != null) {
        c.wakeup();
      }
      // A listener closing its own handle during delivery calls this from the loop thread, which
      // must not join itself; the loop exits once the delivery returns.
      if (Thread.currentThread() == thread) {
        return;
      }
      try {
        // Bounded: the close has to leave the group, and a broker that does
        // not answer must not keep a rebind waiting forever.
        thread.join(15_000);
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
      }
    }

    @Override
    public void run() {
      Consumer<byte[], byte[]> c;
      try {
        // Consumer construction happens on the worker thread, so slow or failing setup never holds
        // up bind.
        c = clients.consumer(properties());
      } catch (IllegalArgumentException unusable) {
        // The settings cannot be rescued by retrying them.
        owner.problem = unusable.getMessage();
        // An unusable setting is reported to the runtime as well as the handle, and the worker
        // ends without retrying.
        runtime.failed(unusable.getMessage());
        return;
      } catch (RuntimeException failed) {
        owner.problem = "Cannot create the consumer: " + KafkaRuntime.describe(failed);
        LOG.log(System.Logger.Level.WARNING, "Kafka consumer creation failed", failed);
        return;
      }
      // Published so stop can wake it; a stop that came before this line finds it null and is
      // caught by the check below.
      consumer = c;
      try {
        // Stopped before it got to subscribe.
        if (stopping) {
          return;
        }
        if (owner.subscription.pattern()) {
          c.subscribe(Pattern.compile(owner.subscription.filters().getFirst()), this);
        } else {
          c.subscribe(owner.subscription.filters(), this);
        }
        loop(c);
      } finally {
        // Runs however the loop ends, including a stop before subscribing, so the consumer is
        // always committed and closed.
        finish(c);
      }
    }

    private Map<String, Object> properties() {
      // Starts from the runtime's consumer settings, then overrides what this loop depends on.
      Map<String, Object> p = runtime.properties("consumer");
      p.put(ConsumerConfig.GROUP_ID_CONFIG, owner.subscription.group());
      // Committed by hand, and only once acknowledged, never on a timer.
      p.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
      // Where an operator group meets a topic with no stored position: start
      // from now, or replay the topic. Once a position is stored it wins,
      // which is what a group is for.
      p.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG,
          owner.subscription.fromBeginning() ? "earliest" : "latest");
      // At most what will be outstanding, so one poll cannot push the window.
      p.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG,
          Math.min(500, owner.subscription.maxInFlight()));
      // The map comes from the runtime and is changed in place here.
      return p;
    }

    private void loop(Consumer<byte[], byte[]> c) {
      while (!stopping) {
        try {
          // Each pass applies new answers and commits them before deciding whether to pause, so a
          // commit is never held back by a slow poll.
          acknowledge();
          commit(c);
          // Pausing before the poll keeps a full window from fetching more records.
          pauseOrResume(c);
          ConsumerRecords<byte[], byte[]> records = c.poll(POLL);
          // An empty poll still proves health once partitions are assigned or the runtime reports
          // it is connected.
          if (!c.assignment().isEmpty() || runtime.isConnected()) {
            owner.problem = null;
          }
          deliver(records);
          snapshot(c);
        } catch (WakeupException wakeup) {
          if (!stopping) {
            // A wakeup that stop did not ask for.
            owner.problem = "Woken up";
          }
        } catch (org.apache.kafka.common.KafkaException failed) {
          // A failed commit leaves its offsets in uncommitted, so the next pass after the pause
          // tries it again.
          owner.problem = KafkaRuntime.describe(failed);
          LOG.log(System.Logger.Level.WARNING,
              "Kafka consumer " + owner.number + " failed", failed);
          // Retried after a pause; the error above is what the operator sees.
          pause(5_000);
        } catch (LinkageError codec) {
          // A compression codec missing from the classpath.
          owner.problem = "a record batch uses a compression codec this "
              + "gateway does not include (zstd or snappy)";
          // The loop keeps retrying every five seconds; the problem text stays until a later poll
          // succeeds.
          LOG.log(System.Logger.Level.WARNING,
              "Kafka consumer " + owner.number + " failed", codec);
          pause(5_000);
        }
      }
    }

    private void pause(long millis) {
      try {
        Thread.sleep(millis);
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        // An interrupt during the pause is treated as a stop, so the loop exits at its next check.
        stopping = true;
      }
    }

    private void snapshot(Consumer<byte[], byte[]> c) {
      Map<String, Object> out = new LinkedHashMap<>();
      Set<TopicPartition> assigned = c.assignment();
      // End offsets are refreshed here at most every five seconds; between refreshes the lag uses
      // the last known ends.
      refreshEnds(c, assigned);
      out.put("partitions", (long) assigned.size());
      out.put("unacknowledged", (long) unacknowledged);
      Map<String, Object> parts = new java.util.TreeMap<>();
      long lag = 0;
      // The total lag is reported only when every assigned partition has both an end and a
      // position.
      boolean lagKnown = !assigned.isEmpty();
      for (TopicPartition p : assigned) {
        Map<String, Object> part = new LinkedHashMap<>();
        Long d = delivered.get(p);
        Long k = committed.get(p);
        Long end = ends.get(p);
        if (d != null) {
          part.put("delivered", d);
        }
        if (k != null) {
          part.put("committed", k);
        }
        TreeMap<Long, Boolean> waiting = pending.get(p);
        if (waiting != null && !waiting.isEmpty()) {
          part.put("pending", (long) waiting.size());
        }
        if (end != null) {
          part.put("end", end);
          // The committed position counts; failing that, the one after the
          // last delivered record. With neither, the lag is not known.
          Long next = k != null ? k : d == null ? null : d + 1;
          if (next != null) {
            long partLag = Math.max(0, end - next);
            part.put("lag", partLag);
            lag += partLag;
          } else {
            lagKnown = false;
          }
        } else {
          lagKnown = false;
        }
        // Keyed "topic-partition" in a sorted map so operators see a stable order.
        parts.put(p.topic() + "-" + p.partition(), part);
      }
      out.put("offsets", parts);
      if (lagKnown) {
        out.put("lag", lag);
      }
      // Replaced whole so readers on other threads see one consistent snapshot.
      position = out;
    }

    /**
     * Refreshes the end offsets of the assigned partitions, at most once every
     * {@link #ENDS_EVERY_MS}.
     *
     * @param c the consumer
     * @param assigned what is assigned to it
     */
    private void refreshEnds(Consumer<byte[], byte[]> c, Set<TopicPartition> assigned) {
      long now = System.nanoTime() / 1_000_000;
      // Nothing is assigned, or the last refresh was under five seconds ago.
      if (assigned.isEmpty() || now - endsAt < ENDS_EVERY_MS) {
        return;
      }
      endsAt = now;
      try {
        // Bounded to two seconds so a slow broker delays the loop only briefly.
        Map<TopicPartition, Long> fresh = c.endOffsets(assigned, Duration.ofSeconds(2));
        // Partitions no longer assigned lose their ends; fresh figures overwrite the rest.
        ends.keySet().retainAll(assigned);
        ends.putAll(fresh);
      } catch (RuntimeException unavailable) {
        // The previous figures stay.
        LOG.log(System.Logger.Level.DEBUG, "Kafka end offsets unavailable", unavailable);
      }
    }

    private void deliver(ConsumerRecords<byte[], byte[]> records) {
      int count = 0;
      for (ConsumerRecord<byte[], byte[]> record : records) {
        TopicPartition partition = new TopicPartition(record.topic(), record.partition());
        // Recorded as unanswered before the listener sees it, so an answer given at any moment has
        // an entry to mark.
        pending.computeIfAbsent(partition, p -> new TreeMap<>()).put(record.offset(), false);
        delivered.put(partition, record.offset());
        unacknowledged++;
        count++;
        Delivery delivery = delivery(record, partition);
        try {
          // The listener acknowledges now or later, from any thread; until
          // then the record counts against the in-flight limit.
          owner.listener.delivered(delivery);
        } catch (RuntimeException failure) {
          // A bug in the operator's code, not the topic's.
          LOG.log(System.Logger.Level.WARNING, "Kafka messaging listener failed", failure);
        }
      }
      // Counted once per poll.
      if (count > 0) {
        // One call per poll with the number of records, not one per record.
        runtime.received(count);
      }
    }

    private Delivery delivery(ConsumerRecord<byte[], byte[]> record, TopicPartition partition) {
      Map<String, String> headers = new LinkedHashMap<>();
      for (org.apache.kafka.common.header.Header h : record.headers()) {
        // At most 64 distinct header names are kept; a repeated name overwrites its earlier value,
        // so the last occurrence wins.
        if (headers.size() >= 64 && !headers.containsKey(h.key())) {
          continue;
        }
        headers.put(h.key(), h.value() == null ? "" : new String(h.value(), StandardCharsets.UTF_8));
      }
      Instant time = record.timestamp() >= 0
          ? Instant.ofEpochMilli(record.timestamp())
          : KafkaMessaging.this.clock.instant();
      AtomicBoolean once = new AtomicBoolean();
      long offset = record.offset();
      Acknowledgement ack = () -> {
        // The flag makes a second acknowledgement of the same delivery do nothing.
        if (once.compareAndSet(false, true)) {
          // Only queued here; the loop applies it on its next pass.
          acks.add(new Ack(partition, offset));
        }
      };
      return new Delivery(record.topic(), record.partition(), offset, record.key(),
          record.value() == null ? new byte[0] : record.value(), headers,
          time, null, false, ack);
    }

    /** Answers become acknowledged offsets, one unbroken run at a time. */
    private void acknowledge() {
      Ack ack;
      while ((ack = acks.poll()) != null) {
        TreeMap<Long, Boolean> offsets = pending.get(ack.partition());
        // Answers for partitions already dropped, or for offsets already answered, change nothing.
        if (offsets != null && Boolean.FALSE.equals(offsets.get(ack.offset()))) {
          offsets.put(ack.offset(), true);
          unacknowledged--;
        }
      }
      for (Map.Entry<TopicPartition, TreeMap<Long, Boolean>> e : pending.entrySet()) {
        TreeMap<Long, Boolean> offsets = e.getValue();
        Long next = null;
        // Takes answered entries from the front until one is unanswered: with 5 and 6 answered, 7
        // not and 8 answered, next becomes 7 and 8 waits for 7.
        while (!offsets.isEmpty() && offsets.firstEntry().getValue()) {
          next = offsets.pollFirstEntry().getKey() + 1;
        }
        if (next != null) {
          // The committed position is the offset after the last answered record in the run, which
          // is the next record to read.
          uncommitted.put(e.getKey(), new OffsetAndMetadata(next));
        }
      }
    }

    private void commit(Consumer<byte[], byte[]> c) {
      // Commits every partition that has an acknowledged position.
      commit(c, uncommitted.keySet());
    }

    /** Commits the acknowledged offsets of {@code partitions} and forgets them. */
    private void commit(Consumer<byte[], byte[]> c, Collection<TopicPartition> partitions) {
      Map<TopicPartition, OffsetAndMetadata> offsets = new HashMap<>();
      // Only partitions with an acknowledged position enter the request; with none, no broker call
      // is made.
      for (TopicPartition p : List.copyOf(partitions)) {
        OffsetAndMetadata o = uncommitted.get(p);
        if (o != null) {
          offsets.put(p, o);
        }
      }
      if (offsets.isEmpty()) {
        return;
      }
      // On failure this throws before anything below, so uncommitted still holds the offsets for a
      // later attempt.
      c.commitSync(offsets, Duration.ofMillis(runtime.settings().requestTimeoutMs()));
      offsets.forEach((p, o) -> committed.put(p, o.offset()));
      offsets.keySet().forEach(uncommitted::remove);
      runtime.committed(offsets.size());
    }

    /** Stops the topic when the operator falls behind, restarts it when not. */
    private void pauseOrResume(Consumer<byte[], byte[]> c) {
      // E.g. with maxInFlight 100, reaching 100 unanswered pauses every assigned partition, and
      // dropping to 99 resumes them all.
      if (unacknowledged >= owner.subscription.maxInFlight()) {
        Set<TopicPartition> assigned = c.assignment();
        // Skipped when all are already paused, and it catches partitions assigned since the last
        // pause.
        if (!assigned.isEmpty() && !c.paused().containsAll(assigned)) {
          c.pause(assigned);
        }
      } else if (!c.paused().isEmpty()) {
        c.resume(c.paused());
      }
    }

    @Override
    public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
      // Kafka calls this from inside poll on the loop thread, so the loop-only maps are safe to
      // touch here.
      Consumer<byte[], byte[]> c = consumer;
      // Answers queued since the last pass are applied first so they are committed before the
      // partitions go.
      acknowledge();
      try {
        // Only the partitions being revoked.
        if (c != null) {
          commit(c, partitions);
        }
      } catch (org.apache.kafka.common.KafkaException failed) {
        // The deliveries already happened; the operator meets them again on
        // the next assignment, which is what at-least-once means.
        LOG.log(System.Logger.Level.WARNING, "Kafka commit on revocation failed", failed);
      }
      // Dropped whether or not the commit worked; the new owner starts from whatever was
      // committed.
      drop(partitions);
    }

    @Override
    public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
      // Nothing to do: the position comes from the group or the offset reset.
    }

    @Override
    public void onPartitionsLost(Collection<TopicPartition> partitions) {
      // Committing now would race the new owner of the partition.
      drop(partitions);
    }

    private void drop(Collection<TopicPartition> partitions) {
      for (TopicPartition p : partitions) {
        // Every record on a dropped partition is forgotten, and its unanswered ones stop counting
        // against the limit.
        TreeMap<Long, Boolean> offsets = pending.remove(p);
        uncommitted.remove(p);
        delivered.remove(p);
        committed.remove(p);
        if (offsets == null) {
          continue;
        }
        for (Boolean acked : offsets.values()) {
          if (!acked) {
            unacknowledged--;
          }
        }
      }
    }

    private void finish(Consumer<byte[], byte[]> c) {
      try {
        // A last attempt to commit what was answered before closing.
        acknowledge();
        commit(c);
      } catch (RuntimeException failed) {
        // Nothing to do about it; the records come back on the next run.
        LOG.log(System.Logger.Level.DEBUG, "Kafka final commit failed", failed);
      }
      try {
        // Closing is bounded to five seconds and its failure logged, so stop's fifteen-second join
        // covers it.
        c.close(CloseOptions.timeout(Duration.ofSeconds(5)));
      } catch (RuntimeException failed) {
        LOG.log(System.Logger.Level.WARNING, "Kafka consumer close failed", failed);
      }
    }
  }

  /** Five seconds between end offset refreshes. */
  static final long ENDS_EVERY_MS = 5_000;
}
