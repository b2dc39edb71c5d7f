/*
 * Sends alarm notifications on a schedule and records every delivery and acknowledgement. A
 * subscription to the alarm engine keeps three shared maps up to date: tracked unacknowledged,
 * unshelved occurrences, occurrences closing after they left, and the newest status of each. A
 * single daemon thread runs pass() at a fixed delay, and each pass sends the pipeline stages now
 * due through send() or sendByPreference() into Channels, which writes the DeliveryLedger. The
 * same pass runs the block pipelines in GraphRunner and prunes old stage records. Signed
 * acknowledgement links are verified, used once and turned into engine acknowledgements. start()
 * must be called before any pass runs, and recoverAttempts() runs once, on the first pass that
 * finds the alarm source available.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.alarms.AlarmAction;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmNotifications;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.alarms.AlarmState;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.alarms.NotificationChannel;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Sends notifications for alarm occurrences through the stages and blocks of
 * their pipelines, records every delivery, and acknowledges alarms from
 * signed links sent with the notifications.
 */
final class Notifier implements AutoCloseable {

  /**
   * Each pass gives it the current assignments and enabled pipelines before any route is checked.
   * entered() and GraphRunner read the same instance, so stage sends and block sends use one view
   * of route coverage.
   */
  private final RouteClock routeClock = new RouteClock();

  private static final System.Logger LOG = System.getLogger(Notifier.class.getName());

  /** A configuration object with its name. */
  record Named<T>(String name, T body) {}

  /** What a script reference needs: liveness and its classification. */
  record ScriptRef(String name, boolean library, boolean enabled) {
    /**
     * Parses one script's JSON body. A missing or non-string name becomes empty. The script counts
     * as a library only when kind is exactly "LIBRARY". It counts as enabled unless enabled is
     * literally false, so a missing field means enabled: {"kind":"LIBRARY"} gives ScriptRef("",
     * true, true).
     */
    static ScriptRef of(String bodyJson) {
      var body = Json.object(bodyJson);
      var name = body.get("name") instanceof String n ? n : "";
      return new ScriptRef(
          name,
          "LIBRARY".equals(body.get("kind")),
          !Boolean.FALSE.equals(body.get("enabled")));
    }
  }

  /** The recent-deliveries page; one ledger read of at most this many rows. */
  static final int RECENT = 500;

  /** Per-pipeline and per-profile counters shown as resource status. */
  static final class Metrics {
    /**
     * These counters are read and written under this object's own monitor: snapshot() is
     * synchronized, and fail() and status() lock the instance explicitly.
     */
    long sent;
    long failed;
    /** Callbacks whose signature did not verify. */
    long forgedCallbacks;
    Instant lastSentAt;
    String lastError;

    /**
     * Keys come out in a fixed order, sent then failed, followed by the optional keys. The
     * optional keys appear only when set, so an absent forgedCallbacks means zero and an absent
     * lastSentAt means nothing was sent yet.
     */
    synchronized Map<String, String> snapshot() {
      var out = new LinkedHashMap<String, String>();
      out.put("sent", String.valueOf(sent));
      out.put("failed", String.valueOf(failed));
      if (forgedCallbacks > 0) {
        out.put("forgedCallbacks", String.valueOf(forgedCallbacks));
      }
      if (lastSentAt != null) {
        out.put("lastSentAt", lastSentAt.toString());
      }
      if (lastError != null) {
        out.put("lastError", lastError);
      }
      return out;
    }
  }

  // --- configuration, read by collaborators ---
  final Map<UUID, Named<NotificationConfig.Profile>> profiles = new ConcurrentHashMap<>();
  /**
   * All configuration maps are keyed by configuration id and are concurrent because collaborators
   * replace entries while the loop thread reads them. Lookups such as send() and status() treat an
   * absent id as missing configuration rather than as an error.
   */
  final Map<UUID, Named<NotificationConfig.Roster>> rosters = new ConcurrentHashMap<>();
  final Map<UUID, Named<NotificationConfig.Pipeline>> pipelines = new ConcurrentHashMap<>();
  final Map<UUID, Named<NotificationConfig.Calendar>> calendars = new ConcurrentHashMap<>();
  /**
   * Keyed by pipeline id for pipeline sends and by profile id for tests and notices.
   * computeIfAbsent creates an entry on first use, including when status() is only queried.
   */
  final Map<UUID, Metrics> metrics = new ConcurrentHashMap<>();
  /**
   * Scripts as last seen. {@link #scriptsKnown} tells an empty list from an
   * unknown one; while scripts are unknown, script references are not checked.
   */
  final Map<UUID, ScriptRef> scripts = new ConcurrentHashMap<>();
  /**
   * Volatile, so the loop thread sees a new value as soon as the script list is set;
   * scriptProblem() passes every reference while this is false.
   */
  volatile boolean scriptsKnown;

  // --- state ---
  private boolean recovered;
  private final AlarmEngine engine;
  private final AlarmStore store;
  private final Clock clock;
  private final ZoneId zone;
  private final NotificationLinks links;
  /**
   * Channels and Callbacks share this ledger and the ack codes. Deliveries from sends, recoveries
   * and callbacks therefore land in one ledger.
   */
  final DeliveryLedger ledger;
  final AckCodes codes;
  final Channels channels;
  final Callbacks callbacks;
  /** Occurrences that are unacknowledged and not shelved. */
  private final Map<UUID, AlarmStatus> tracked = new ConcurrentHashMap<>();
  /** An occurrence that left tracking, and the instant until which its stages still count. */
  private record Closing(AlarmStatus status, Instant until) {}
  /** Occurrences that left tracking and still owe the stages due before they left. */
  private final Map<UUID, Closing> closing = new ConcurrentHashMap<>();
  /**
   * The newest state seen for each occurrence, active or not, handed to the
   * graphs with committed events; pruned to open occurrences every pass.
   */
  private final Map<UUID, AlarmStatus> latest = new ConcurrentHashMap<>();
  /** Runs pipelines made of blocks, fed by committed events and by every pass. */
  final GraphRunner graphs;
  final NotificationInspector inspector;
  final NotificationOps ops;
  /** One daemon thread runs every pass. */
  private final ScheduledExecutorService loop = Executors.newSingleThreadScheduledExecutor(r -> {
    // The thread is named so it can be recognised in thread dumps and logs.
    var thread = new Thread(r, "scadaops-alarms-notify");
    // A daemon thread, so a scheduled pass never keeps the JVM from exiting.
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Written by subscribe() on the caller's or the loop thread and read by close(), so it is
   * volatile.
   */
  private volatile AutoCloseable subscription;
  /**
   * Set by the listener's closed() callback and cleared by subscribe(). pass() checks it so that
   * renewing the subscription happens on the loop thread.
   */
  private volatile boolean resubscribe;
  /**
   * Starts at EPOCH, so the first pass always prunes. Only the loop thread reads or writes it.
   */
  private Instant lastPrune = Instant.EPOCH;
  /**
   * The unknown assignments found by the last pass: every pass repeats them,
   * so only new ones reach the log.
   */
  private volatile Set<String> unknownAssignments = Set.of();
  final ChannelRegistry registry;
  // While it returns a reason, passes do nothing.
  private volatile Supplier<String> runtimeRefusal = () -> null;

  /** Sets what refuses passes at runtime. */
  void runtimeRefusal(Supplier<String> supplier) {
    // Any supplier that returns a non-null reason makes every following pass return at once,
    // without subscribing, sending or pruning.
    runtimeRefusal = supplier;
  }

  /**
   * The ledger and codes are built first because Channels and Callbacks take them. GraphRunner
   * gets a BlockSender so block sends reuse send() and its bookkeeping. The committed-events hook
   * goes last and reads latest only when events arrive, so it sees whatever state the subscription
   * has stored by then.
   */
  Notifier(AlarmEngine engine, AlarmStore store, Clock clock, ZoneId zone,
      ChannelRegistry registry, NotificationLinks links,
      Function<UUID, String> secrets) {
    this.engine = engine;
    this.store = store;
    this.clock = clock;
    this.zone = zone;
    this.links = links;
    this.registry = registry;
    this.ledger = new DeliveryLedger(store, clock);
    this.codes = new AckCodes(store);
    this.channels = new Channels(registry, links, codes, ledger, secrets,
        clock, zone);
    this.callbacks = new Callbacks(registry, profiles, metrics, ledger,
        codes, links, store, engine, secrets, clock, zone);
    this.graphs = new GraphRunner(new GraphLedger(store), pipelines,
        new BlockSender(), clock, routeClock);
    this.inspector = new NotificationInspector(this);
    this.ops = new NotificationOps(this, clock);
    // Committed events reach the graphs with the newest known status.
    engine.onCommittedEvents(records -> graphs.committed(records, latest::get));
  }

  /** Wires the script facility. */
  void scripts(GraphRunner.Scripts scripts) {
    // Rejects null here, so a missing facility fails at wiring time rather than inside a pass.
    this.graphs.scripts = Objects.requireNonNull(scripts);
  }

  /** Pipeline blocks send through the stage machinery. */
  private final class BlockSender implements GraphRunner.Sender {
    @Override
    public String notify(UUID pipelineId, Named<NotificationConfig.Pipeline> p,
        UUID profileId, UUID rosterId, AlarmStatus status, int stage,
        String block, Instant now) {
      // A block send passes its block name, so problem() messages and delivery rows name the block
      // instead of a pipeline stage.
      return Notifier.this.send(pipelineId, p, profileId, rosterId, status,
          stage, block, now);
    }

    @Override
    public String notifyByPreference(UUID pipelineId,
        Named<NotificationConfig.Pipeline> p,
        Map<NotificationConfig.Channel, UUID> profiles, UUID rosterId,
        AlarmStatus status, int stage, String block, Instant now) {
      return Notifier.this.sendByPreference(pipelineId, p, profiles,
          rosterId, status, stage, block, now);
    }

    @Override
    public String scriptProblem(UUID scriptId) {
      return Notifier.this.scriptProblem(scriptId);
    }

    @Override
    public void record(AlarmNotifications.Delivery delivery) {
      Notifier.this.record(delivery);
    }

    @Override
    public String channelOf(UUID profileId) {
      return Notifier.this.channelOf(profileId);
    }
  }

  /** Starts the subscription and the stage timer. */
  void start(Duration tick) {
    // The subscription starts before the timer so the maps are filling before the first pass. The
    // first pass waits one tick. A fixed delay means a slow pass postpones the next one instead of
    // overlapping it.
    subscribe();
    loop.scheduleWithFixedDelay(this::pass,
        tick.toMillis(), tick.toMillis(), TimeUnit.MILLISECONDS);
  }

  private void subscribe() {
    // Cleared before subscribing again, so a closed() that arrives for the new subscription sets
    // it again and is not lost.
    resubscribe = false;
    subscription = engine.subscribe(AlarmFilter.ALL, new AlarmService.Listener() {
      @Override
      public void snapshot(List<AlarmStatus> current, long eventSeq) {
        // A snapshot replaces everything known: each listed status is observed, then any tracked
        // occurrence not in the list is sent to leave().
        var seen = new HashSet<UUID>();
        for (var status : current) {
          seen.add(status.occurrenceId());
          observe(status);
        }
        // Tracked occurrences missing from the snapshot have left.
        for (var id : List.copyOf(tracked.keySet())) {
          if (!seen.contains(id)) {
            leave(id);
          }
        }
      }

      @Override
      public void changed(List<AlarmStatus> upserts, List<UUID> removed, long eventSeq) {
        // Upserts are applied before removals, so an occurrence both updated and removed in one
        // batch ends up closing rather than tracked.
        upserts.forEach(Notifier.this::observe);
        removed.forEach(Notifier.this::leave);
      }

      @Override
      public void closed(Failure.Code reason) {
        resubscribe = true; // the next pass subscribes again
      }
    });
  }

  /**
   * latest is updated for every status, quiet ones included, so committed events and graphs always
   * get the newest state. Quiet occurrences are neither added to tracked nor made to leave it.
   */
  private void observe(AlarmStatus status) {
    latest.put(status.occurrenceId(), status);
    // Quiet occurrences are not notified.
    if (Shadowed.quiet(status.properties())) {
      return;
    }
    // put replaces the older status of the same occurrence. For example, ACTIVE_UNACKED and not
    // shelved is tracked, while CLEAR_ACKED or any shelved status goes to leave().
    if (!status.state().acknowledged() && !status.shelved()) {
      tracked.put(status.occurrenceId(), status);
    } else {
      // Acknowledged or shelved: the next pass cancels the stages not yet due.
      leave(status.occurrenceId(), status);
    }
  }

  private void leave(UUID occurrenceId) {
    leave(occurrenceId, null);
  }

  private void leave(UUID occurrenceId, AlarmStatus now) {
    // Only a tracked occurrence gets a closing entry. A repeated leave, or a leave for an id never
    // tracked, does nothing.
    var was = tracked.remove(occurrenceId);
    if (was == null) {
      return;
    }
    // The cut-off is the acknowledgement time when the status carries one, otherwise now. Example:
    // active 10:00, stage delays 0 s and 300 s, acknowledged 10:03, and the next pass at 10:06.
    // Stage 1, due 10:00, is still sent if it was not sent yet. Stage 2, due 10:05, lies after the
    // cut-off and is canceled.
    var until = now != null && now.ackTime() != null ? now.ackTime() : clock.instant();
    // Stages due before that instant are still sent; the rest are canceled.
    closing.put(occurrenceId, new Closing(was, until));
  }


  /**
   * Sends every stage now due, runs the pipelines made of blocks and prunes
   * stage records. Runs on the loop thread.
   */
  void pass() {
    try {
      // The refusal is checked first, so while it holds there is no resubscription, recovery,
      // sending or pruning.
      if (runtimeRefusal.get() != null) {
        return;
      }
      // The subscription is renewed here, on the loop thread, after the listener reported it
      // closed.
      if (resubscribe) {
        subscribe();
      }
      var now = clock.instant();
      // No assignments: the alarm source is unavailable.
      var assignments = engine.pipelineAssignments();
      if (assignments == null) {
        return;
      }
      // Only the loop thread reads this flag. It is set before recovery runs, so recovery is tried
      // once even if it fails, and only after the alarm source has produced assignments.
      if (!recovered) {
        recovered = true;
        recoverAttempts();
      }
      // The route clock is brought up to date before entered() asks it anything in this pass.
      routeClock.observe(assignments, enabledPipelines(), now);
      // Collects "alarm/pipeline" pairs for unknown pipelines from closing occurrences, tracked
      // occurrences and graphs alike. reportUnknown() logs them once per appearance.
      var unknown = new HashSet<String>();
      // Occurrences that left still get the stages due before they left;
      // the rest are canceled.
      for (var left : List.copyOf(closing.values())) {
        // Closing occurrences are handled before tracked ones. Each sends the stages due before
        // its cut-off, is removed, and then has its remaining stages recorded as canceled.
        var status = left.status();
        var routes = routes(status, assignments.getOrDefault(
            status.alarmId(), List.of()), unknown);
        sendDue(status, entered(status, routes, now), now, left.until());
        closing.remove(status.occurrenceId());
        cancelPending(status);
      }
      for (var status : List.copyOf(tracked.values())) {
        // Skip occurrences that left since the copy was taken.
        if (!tracked.containsKey(status.occurrenceId())) {
          continue;
        }
        var routes = routes(status, assignments.getOrDefault(
            status.alarmId(), List.of()), unknown);
        // With no cut-off, every stage due by now is sent.
        sendDue(status, entered(status, routes, now), now, null);
      }
      passGraphs(unknown);
      reportUnknown(unknown);
      // At most once a minute, forget the stages of occurrences no longer known.
      if (Duration.between(lastPrune, now).toMinutes() >= 1) {
        lastPrune = now;
        var keep = new HashSet<>(tracked.keySet());
        for (var s : engine.statuses()) {
          keep.add(s.occurrenceId());
        }
        store.forgetStages(keep);
      }
    } catch (RuntimeException failure) {
      // Catching here keeps the scheduled task alive, because ScheduledExecutorService suppresses
      // later runs of a task whose run throws.
      LOG.log(System.Logger.Level.WARNING, "Alarm notification pass failed", failure);
    }
  }

  /** Sends the stages of each route that are due for one occurrence. */
  private void sendDue(AlarmStatus status, List<Map.Entry<UUID, Named<NotificationConfig.Pipeline>>> routes,
      Instant now, Instant until) {
    // Notified stages are read lazily, only once some stage is due, which saves a store read for
    // occurrences with nothing due. Keys have the form "pipelineId/index" with a zero-based index.
    Set<String> done = null;
    for (var entry : routes) {
      var pipeline = entry.getValue().body();
      for (int i = 0; i < pipeline.stages().size(); i++) {
        var stage = pipeline.stages().get(i);
        // A stage is due at active time plus its delay. For example, active 08:00:00 with delay
        // 120 is due at 08:02:00. Stages are walked in list order, and the walk stops at the first
        // one not yet due.
        var due = status.activeTime().plusSeconds(stage.delaySeconds());
        if (now.isBefore(due) || (until != null && due.isAfter(until))) {
          break; // stop at the first stage not due
        }
        if (done == null) {
          done = store.notifiedStages(status.occurrenceId());
        }
        if (done.contains(entry.getKey() + "/" + i)) {
          continue;
        }
        // Applies only to tracked occurrences. A closing occurrence is bounded by its cut-off
        // instead.
        if (until == null && !tracked.containsKey(status.occurrenceId())) {
          break; // closed between the snapshot and this stamp
        }
        // SENDING is stored before the send and overwritten by the outcome afterwards. Adding the
        // key to done keeps a pipeline listed twice in the routes from sending the same stage
        // twice in one call.
        store.recordStage(status.occurrenceId(), entry.getKey(), i, "SENDING", now);
        var outcome = deliver(entry.getKey(), entry.getValue(), status,
            i, stage, now);
        store.recordStage(status.occurrenceId(), entry.getKey(), i, outcome, now);
        done.add(entry.getKey() + "/" + i);
      }
    }
  }

  /** Runs the pipelines made of blocks. */
  private void passGraphs(Set<String> unknown) {
    try {
      // A null result means the alarm source is unavailable, and graphs are skipped for this pass.
      var named = engine.transitionPipelines();
      if (named == null) {
        return; // the alarm source is unavailable
      }
      // The open occurrences are everything the engine lists right now, active or not.
      var open = new HashMap<UUID, AlarmStatus>();
      for (var s : engine.statuses()) {
        open.put(s.occurrenceId(), s);
      }
      // Graphs receive a copy of tracked, so changes from the listener during their run do not
      // reach them. They may add pairs to unknown before reportUnknown() logs them.
      graphs.pass(named, open, List.copyOf(tracked.values()), unknown);
      // Drop the newest states of occurrences no longer open.
      latest.keySet().retainAll(open.keySet());
    } catch (RuntimeException failure) {
      LOG.log(System.Logger.Level.WARNING,
          "Running notification pipelines of blocks failed", failure);
    }
  }

  /**
   * The matching enabled pipelines for an occurrence; unknown assignments
   * are returned through {@code unknown} for the caller to report.
   */
  private List<Map.Entry<UUID, Named<NotificationConfig.Pipeline>>> routes(
      AlarmStatus status,
      List<UUID> assigned, Set<String> unknown) {
    var routes = new ArrayList<Map.Entry<UUID, Named<NotificationConfig.Pipeline>>>();
    // getOrDefault in the callers turns an alarm without assignments into this empty list.
    if (assigned.isEmpty()) {
      // An alarm with no assignment follows every enabled matching pipeline
      // except those reached only through assignment.
      for (var entry : pipelines.entrySet()) {
        var pipeline = entry.getValue().body();
        if (!pipeline.assignedOnly() && pipeline.enabled() && pipeline.matches(status)) {
          routes.add(entry);
        }
      }
      return routes;
    }
    // Assigned ids are followed in the engine's order. An id with no pipeline is recorded as an
    // "alarm/pipeline" pair and skipped.
    for (var id : assigned) {
      var pipeline = pipelines.get(id);
      if (pipeline == null) {
        unknown.add(status.alarmId() + "/" + id);
        continue;
      }
      // An assigned pipeline still applies its matching rule.
      if (pipeline.body().enabled() && pipeline.body().matches(status)) {
        // Map.entry gives the same entry shape as the map's own entries, so sendDue() treats both
        // branches alike.
        routes.add(Map.entry(id, pipeline));
      }
    }
    return routes;
  }

  /** The ids of the enabled pipelines. */
  private List<UUID> enabledPipelines() {
    // Only enabled pipelines are given to the route clock.
    var out = new ArrayList<UUID>();
    for (var entry : pipelines.entrySet()) {
      if (entry.getValue().body().enabled()) {
        out.add(entry.getKey());
      }
    }
    return out;
  }

  /** The routes whose coverage on the route clock includes the occurrence's active time. */
  private List<Map.Entry<UUID, Named<NotificationConfig.Pipeline>>> entered(
      AlarmStatus status, List<Map.Entry<UUID, Named<NotificationConfig.Pipeline>>> routes,
      Instant now) {
    var out = new ArrayList<Map.Entry<UUID, Named<NotificationConfig.Pipeline>>>();
    for (var route : routes) {
      // Coverage is tested at the occurrence's active time, not at now.
      if (routeClock.covers(status.alarmId(), route.getKey(), status.activeTime())) {
        out.add(route);
      }
    }
    return out;
  }

  /** The matching pipelines for one occurrence. */
  List<Map.Entry<UUID, Named<NotificationConfig.Pipeline>>> routesOf(AlarmStatus status) {
    // Uses a fresh unknown set that is then discarded, so callers never trigger warnings. The
    // result is not filtered through the route clock.
    var assignments = engine.pipelineAssignments();
    if (assignments == null) {
      return List.of();
    }
    return routes(status,
        assignments.getOrDefault(status.alarmId(), List.of()), new HashSet<>());
  }

  /** Warns about assignments naming pipelines that do not exist. */
  private void reportUnknown(Set<String> unknown) {
    // Read once, so a pass compares against a single earlier set. Example: last pass {a/p} and
    // this pass {a/p, b/q} logs only b/q. A pair that disappears for one pass and then returns is
    // logged again.
    var previous = unknownAssignments;
    for (var pair : unknown) {
      if (previous.contains(pair)) {
        continue; // already reported
      }
      // The pair is split at its first slash into the alarm and pipeline parts of the message.
      int slash = pair.indexOf('/');
      LOG.log(System.Logger.Level.WARNING,
          "Alarm " + pair.substring(0, slash) + " names notification pipeline "
              + pair.substring(slash + 1) + ", which does not exist; it is ignored");
    }
    // Replaced every pass, so it always reflects the last pass only.
    unknownAssignments = Set.copyOf(unknown);
  }

  /** Unknown assignments seen by the last pass. */
  Set<String> unknownAssignments() {
    return unknownAssignments;
  }

  /** Cancels the unsent stages of enabled pipelines that already notified the occurrence. */
  private void cancelPending(AlarmStatus status) {
    try {
      // Notified stages are read once per occurrence. Only enabled pipelines are considered, and
      // only those with at least one recorded stage.
      var done = store.notifiedStages(status.occurrenceId());
      var now = clock.instant();
      for (var entry : pipelines.entrySet()) {
        var pipeline = entry.getValue().body();
        if (!pipeline.enabled()) {
          continue;
        }
        boolean anySent = false;
        for (int i = 0; i < pipeline.stages().size(); i++) {
          // Example: stages 0 and 1 recorded and stage 2 not. anySent is true, so stage 2 is
          // stored as CANCELED and reported as stage 3.
          anySent |= done.contains(entry.getKey() + "/" + i);
        }
        if (!anySent) {
          continue; // this pipeline never notified the occurrence
        }
        for (int i = 0; i < pipeline.stages().size(); i++) {
          if (!done.contains(entry.getKey() + "/" + i)) {
            store.recordStage(status.occurrenceId(), entry.getKey(), i,
                "CANCELED", now);
            // The delivery row numbers stages from one, while the stage record above numbers them
            // from zero.
            record(new AlarmNotifications.Delivery(now, entry.getKey(), entry.getValue().name(),
                status.occurrenceId(), alarmName(status),
                i + 1, channelOf(pipeline.profileId()),
                null, "CANCELED",
                "Acknowledged or shelved before the stage was due"));
          }
        }
      }
    } catch (RuntimeException failure) {
      // A failure is logged and not rethrown, so the pass goes on with the other occurrences.
      LOG.log(System.Logger.Level.WARNING, "Recording canceled notification stages failed", failure);
    }
  }

  private String deliver(UUID pipelineId, Named<NotificationConfig.Pipeline> pipeline,
      AlarmStatus status, int index, NotificationConfig.Stage stage, Instant now) {
    // A plain stage uses the pipeline's profile and the stage's roster, numbers the stage from
    // one, and has no block name.
    var profileId = pipeline.body().profileId();
    return send(pipelineId, pipeline, profileId, stage.rosterId(), status,
        index + 1, null, now);
  }

  /**
   * Notifies one roster through one profile and returns the stage outcome.
   * {@code block} names the sending block, or is null for a stage.
   */
  private String send(UUID pipelineId, Named<NotificationConfig.Pipeline> pipeline,
      UUID profileId, UUID rosterId, AlarmStatus status, int stage, String block,
      Instant now) {
    // Counted against the pipeline, creating its counters on first use.
    var m = metrics.computeIfAbsent(pipelineId, k -> new Metrics());
    var profile = profiles.get(profileId);
    var roster = rosters.get(rosterId);
    // Checks, in order, that the profile exists, that it is enabled and that the roster exists,
    // and stops at the first problem.
    String problem = problem(profile, roster, block);
    if (problem != null) {
      fail(m, problem);
      var failed = delivery(now, pipelineId, pipeline, profileId, status,
          stage, block, "FAILED", problem);
      // A failure found before sending is written to the ledger with its profile id, and
      // Channels.send is never called.
      channels.add(DeliveryLedger.Entry.of(failed, profileId));
      return "FAILED";
    }
    var onCall = onCall(roster.body(), now);
    var job = new Channels.Job(profileId, profile, roster.name(), pipelineId, pipeline.name(),
        status, null, stage, now, block);
    // Channels returns one delivery per send, and stageOutcome() reduces them to a single stage
    // outcome.
    String outcome = stageOutcome(channels.send(job, onCall, m));
    // NO_RECIPIENTS counts as a failure in the metrics but is returned unchanged, so the stage
    // record keeps it apart from FAILED.
    if (outcome.equals("NO_RECIPIENTS")) {
      fail(m, "Nobody in " + roster.name() + " can be reached");
    }
    return outcome;
  }

  /**
   * Notifies one roster through each contact's first usable preferred
   * channel. Contacts are grouped by the chosen channel, and how each
   * channel was chosen is noted on the delivery.
   */
  private String sendByPreference(UUID pipelineId,
      Named<NotificationConfig.Pipeline> pipeline,
      Map<NotificationConfig.Channel, UUID> profiles, UUID rosterId,
      AlarmStatus status, int stage, String block, Instant now) {
    // A missing roster is the only check made before choosing channels; profile problems are found
    // per contact in unusable().
    var m = metrics.computeIfAbsent(pipelineId, k -> new Metrics());
    var roster = rosters.get(rosterId);
    if (roster == null) {
      String problem = "The roster of block " + block + " does not exist";
      fail(m, problem);
      // Any of the block's profiles stands in for the channel.
      var any = profiles.values().iterator().next();
      record(delivery(now, pipelineId, pipeline, any, status, stage, block,
          "FAILED", problem));
      return "FAILED";
    }
    var onCall = onCall(roster.body(), now);
    var groups = new EnumMap<NotificationConfig.Channel, List<NotificationConfig.Contact>>(
        NotificationConfig.Channel.class);
    var notes = new HashMap<String, String>();
    var out = new ArrayList<AlarmNotifications.Delivery>();
    // Each on-call contact gets the first usable channel from its own preferences. A contact
    // without one gets its own NO_RECIPIENTS row.
    for (var contact : onCall) {
      var passed = new ArrayList<String>();
      var chosen = choose(contact, profiles, passed);
      if (chosen == null) {
        // Recorded as unreachable under the contact's first preference.
        String why = contact.name() + " has no usable channel: "
            + String.join("; ", passed);
        String wanted = contact.preference().getFirst().label();
        out.add(unreachable(now, pipelineId, pipeline, wanted,
            status, stage, block, why));
        continue;
      }
      // EnumMap iterates in the channel enum's declaration order, so channel sends happen in that
      // order regardless of contact order.
      groups.computeIfAbsent(chosen, k -> new ArrayList<>()).add(contact);
      // Notes are keyed by contact name, and every group receives all of them.
      notes.put(contact.name(), note(chosen, passed));
    }
    // An empty on-call list still produces exactly one NO_RECIPIENTS row, which stageOutcome()
    // turns into NO_RECIPIENTS.
    if (onCall.isEmpty()) {
      // Nobody on call still leaves a record for the stage.
      String why = "Nobody in " + roster.name() + " is on call";
      String any = channelOf(profiles.values().iterator().next());
      out.add(unreachable(now, pipelineId, pipeline, any,
          status, stage, block, why));
    }
    for (var group : groups.entrySet()) {
      // The profile is the one the block names for the chosen channel; choose() found it present,
      // enabled and of an available kind.
      var profileId = profiles.get(group.getKey());
      var job = new Channels.Job(profileId, this.profiles.get(profileId),
          roster.name(), pipelineId, pipeline.name(), status, null,
          stage, now, block);
      // Each group gets its own copy, so the entry added for webhooks stays with the webhook group
      // only.
      var groupNotes = new HashMap<>(notes);
      if (group.getKey() == NotificationConfig.Channel.WEBHOOK) {
        // Webhook sends carry who preferred the channel.
        groupNotes.put("", "Preferred by " + names(group.getValue()));
      }
      out.addAll(channels.send(job, group.getValue(), m, groupNotes));
    }
    // Anything but SENT counts as a failure here, unlike send(). Example: two contacts both
    // unreachable give two NO_RECIPIENTS rows, which stageOutcome() reports as FAILED.
    String outcome = stageOutcome(out);
    if (!outcome.equals("SENT")) {
      fail(m, "Nobody in " + roster.name() + " could be reached");
    }
    return outcome;
  }

  /**
   * The first preference usable for the contact, or null; the reason each
   * passed-over channel was unusable goes into {@code passed}.
   */
  private NotificationConfig.Channel choose(NotificationConfig.Contact contact,
      Map<NotificationConfig.Channel, UUID> profiles, List<String> passed) {
    // Preferences are tried in order. Example: preferences [SMS, EMAIL] and a block with no SMS
    // profile put the SMS reason in passed and choose EMAIL, which note() then reports as a
    // fallback.
    for (var channel : contact.preference()) {
      String why = unusable(contact, channel, profiles.get(channel));
      if (why == null) {
        return channel;
      }
      passed.add(channel + ": " + why);
    }
    return null;
  }

  /** Why a channel cannot carry the send, or null when it can. */
  private String unusable(NotificationConfig.Contact contact,
      NotificationConfig.Channel channel, UUID profileId) {
    // Checks, in order, that the block names a profile, that the profile exists, that it is
    // enabled, that its kind is registered and that the contact has an address for the channel.
    if (profileId == null) {
      return "the block names no " + channel + " profile";
    }
    var profile = profiles.get(profileId);
    if (profile == null) {
      return "its profile does not exist";
    }
    if (!profile.body().enabled()) {
      return "the profile " + profile.name() + " is disabled";
    }
    if (registry.type(profile.body().kind()) == null) {
      return "the channel is not available";
    }
    if (contact.address(channel) == null) {
      // Every channel except EMAIL is reported as lacking a phone.
      return channel == NotificationConfig.Channel.EMAIL ? "no e-mail address" : "no phone";
    }
    return null;
  }

  /** How the channel a contact got was chosen. */
  private static String note(NotificationConfig.Channel chosen, List<String> passed) {
    // With no passed-over channels this reads as the contact's preference; otherwise it lists why
    // each earlier channel was skipped.
    if (passed.isEmpty()) {
      return "Preferred channel " + chosen;
    }
    return "Fell back to " + chosen + " (" + String.join("; ", passed) + ")";
  }

  /** The contacts' names, comma-separated. */
  private static String names(List<NotificationConfig.Contact> contacts) {
    var names = new ArrayList<String>();
    for (var contact : contacts) {
      names.add(contact.name());
    }
    return String.join(", ", names);
  }

  /** Records and returns a delivery that reached nobody. */
  private AlarmNotifications.Delivery unreachable(Instant now, UUID pipelineId,
      Named<NotificationConfig.Pipeline> pipeline, String channel,
      AlarmStatus status, int stage, String block, String detail) {
    // Each such delivery gets an attempt id of its own.
    var failed = new AlarmNotifications.Delivery(now, pipelineId, pipeline.name(),
        status.occurrenceId(), alarmName(status), stage, channel, null,
        "NO_RECIPIENTS", detail, UUID.randomUUID(), null, null, block);
    // Recorded at once and also returned, so stageOutcome() counts it with the channel deliveries.
    record(failed);
    return failed;
  }

  /** Why a send cannot start, or null. */
  private static String problem(Named<NotificationConfig.Profile> profile,
      Named<NotificationConfig.Roster> roster, String block) {
    // The messages differ for stages (block is null) and blocks, so a stage failure names the
    // pipeline's profile and a block failure names the block.
    if (profile == null) {
      return block == null ? "The pipeline's profile does not exist"
          : "The profile does not exist";
    }
    if (!profile.body().enabled()) {
      return "The profile " + profile.name() + " is disabled";
    }
    if (roster == null) {
      return block == null ? "The stage's roster does not exist"
          : "The roster of block " + block + " does not exist";
    }
    return null;
  }

  /** What one stage's sends add up to: reached, nobody, or neither. */
  private static String stageOutcome(List<AlarmNotifications.Delivery> out) {
    // Example: any SENT gives SENT. [NO_RECIPIENTS] gives NO_RECIPIENTS. [NO_RECIPIENTS,
    // NO_RECIPIENTS], [FAILED] and an empty list all give FAILED.
    if (out.stream().anyMatch(delivery -> delivery.outcome().equals("SENT"))) {
      return "SENT";
    }
    if (out.size() == 1 && out.getFirst().outcome().equals("NO_RECIPIENTS")) {
      return "NO_RECIPIENTS";
    }
    return "FAILED";
  }

  /**
   * The channel label of a profile: {@code preference} without a profile,
   * {@code email} when the profile is unknown.
   */
  private String channelOf(UUID profileId) {
    // "preference" marks a pipeline that names no single profile; the "email" label is the default
    // when the profile id is unknown.
    if (profileId == null) {
      return "preference";
    }
    var profile = profiles.get(profileId);
    return profile == null ? "email" : profile.body().channelLabel();
  }

  /** The roster's contacts inside their coverage at the instant {@code now}. */
  private List<NotificationConfig.Contact> onCall(NotificationConfig.Roster roster,
      Instant now) {
    // A new Coverage is built on every call, so roster and calendar changes take effect at once.
    return coverage(roster).onCall(now);
  }

  /** The roster's on-call contacts at {@code at}; empty for an unknown roster. */
  List<NotificationConfig.Contact> onCallAt(UUID rosterId, Instant at) {
    var roster = rosters.get(rosterId);
    return roster == null ? List.of() : onCall(roster.body(), at);
  }

  /**
   * The coverage of a roster with the holidays of its calendar; an unknown
   * calendar means no holidays.
   */
  private Coverage coverage(NotificationConfig.Roster roster) {
    return new Coverage(roster, zone, holidays(roster));
  }

  private Set<LocalDate> holidays(NotificationConfig.Roster roster) {
    // A roster without a calendar gets no holidays silently. A missing calendar logs a warning on
    // every lookup.
    if (roster.calendarId() == null) {
      return Set.of();
    }
    var calendar = calendars.get(roster.calendarId());
    if (calendar == null) {
      LOG.log(System.Logger.Level.WARNING, "The calendar " + roster.calendarId()
          + " of a roster does not exist; no holidays apply");
      return Set.of();
    }
    return calendar.body().dates();
  }

  /**
   * Per-contact on-call segments for a roster over a span, holidays included.
   */
  List<AlarmNotifications.CoverageSegment> coverage(UUID rosterId, Instant from, Instant to) {
    // A null, empty or reversed span is rejected before the span length is checked against
    // MAX_COVERAGE.
    if (from == null || to == null || !to.isAfter(from)) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION,
          "Coverage needs from before to");
    }
    if (Duration.between(from, to).compareTo(AlarmNotifications.MAX_COVERAGE) > 0) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION,
          "Coverage spans at most 62 days at a time");
    }
    // Only once the span is valid is the roster looked up; an unknown one gives NOT_FOUND rather
    // than an empty list.
    var roster = rosters.get(rosterId);
    if (roster == null) {
      throw new Failure(Failure.Code.NOT_FOUND, "Unknown notification roster");
    }
    return coverage(roster.body()).segments(from, to);
  }

  private static void fail(Metrics m, String error) {
    // Locks the same monitor that snapshot() and status() use, so the count and the last error
    // change together.
    synchronized (m) {
      m.failed++;
      m.lastError = error;
    }
  }

  /** What a notification calls the alarm: its label, else its name. */
  static String alarmName(AlarmStatus status) {
    // A null or blank label falls back to the alarm's name.
    return status.label() != null && !status.label().isBlank()
        ? status.label() : status.name();
  }

  /** A single line, so a name cannot add mail headers. */
  static String subject(AlarmStatus status) {
    String text = "[" + status.priority() + "] " + alarmName(status)
        + " at " + status.sourcePath()
        + " is " + stateText(status.state());
    // Each run of CR, LF or tab becomes one space: "Pump\r\nA" becomes "Pump A".
    return text.replaceAll("[\\r\\n\\t]+", " ");
  }

  private static String stateText(AlarmState state) {
    // The switch has no default, so a new AlarmState constant fails compilation here until it is
    // given text.
    return switch (state) {
      case ACTIVE_UNACKED -> "active";
      case ACTIVE_ACKED -> "active, acknowledged";
      case CLEAR_UNACKED -> "cleared, unacknowledged";
      case CLEAR_ACKED -> "cleared";
    };
  }

  private AlarmNotifications.Delivery delivery(Instant now, UUID pipelineId, Named<NotificationConfig.Pipeline> pipeline,
      UUID profileId, AlarmStatus status, int stage, String block, String outcome, String detail) {
    // Rows built here have no recipient and no attempt id.
    return new AlarmNotifications.Delivery(now, pipelineId, pipeline.name(), status.occurrenceId(),
        alarmName(status), stage, channelOf(profileId), null, outcome, detail,
        null, null, null, block);
  }

  private void record(AlarmNotifications.Delivery delivery) {
    // Recorded without a profile id.
    channels.add(DeliveryLedger.Entry.of(delivery));
  }

  /** Recent deliveries, newest first, bounded. */
  List<AlarmNotifications.Delivery> deliveries(int limit) {
    // The limit is clamped to 1..RECENT: 0 reads one row and 10000 reads RECENT rows.
    return ledger.newest(Math.max(1, Math.min(limit, RECENT)));
  }

  /** The paged ledger read behind the deliveries explorer. */
  AlarmNotifications.DeliveryPage search(AlarmNotifications.DeliveryQuery query) {
    return ledger.search(query);
  }

  /** Handles a channel callback. */
  AlarmNotifications.CallbackReply callback(AlarmNotifications.Callback callback) {
    return callbacks.handle(callback);
  }

  /** What a verified link names. */
  AlarmNotifications.LinkTarget inspect(String token) {
    // Verifies the link and checks the occurrence, but never consumes the link.
    var claims = verified(token);
    return target(claims, current(claims));
  }

  /**
   * Acknowledges the alarm a link names, as the contact it was sent to. A
   * link is used once; every outcome is recorded.
   */
  AlarmAction.Result acknowledge(String token) {
    var claims = verified(token);
    var status = current(claims);
    var now = clock.instant();
    // The link is consumed only after verification and the current-occurrence check pass, so a
    // link for a stale occurrence stays unused. A second use is recorded and refused.
    if (!store.useLink(claims.nonce(), claims.expires(), now)) {
      rejected(claims, "The link was already used");
      throw new Failure(Failure.Code.PERMISSION_DENIED, "The link was already used");
    }
    // Deterministic from the contact, so the same mailbox is the same actor.
    UUID actor = UUID.nameUUIDFromBytes(
        ("com.rennerio.scadaops.alarms/contact:"
            + claims.email().toLowerCase(Locale.ROOT))
            .getBytes(StandardCharsets.UTF_8));
    // One acknowledgement is sent, and its single result is taken. The actor above lowercases the
    // address, so case variants of one mailbox map to the same actor.
    var result = engine.acknowledge(actor, claims.contactName() + " via e-mail link",
        "Acknowledged from the notification sent to "
            + claims.email(),
        List.of(new AlarmAction.Ack(status.alarmId(), status.occurrenceId()))).getFirst();
    // Recorded whether the engine accepted the acknowledgement or not, with stage 0 and the link's
    // address as recipient.
    record(new AlarmNotifications.Delivery(now, null, null, status.occurrenceId(), alarmName(status), 0,
        "email", claims.email(), "ACKNOWLEDGED",
        result.ok() ? result.message() : result.error() + ": " + result.message()));
    return result;
  }

  /** Verification, with every rejection recorded and reported. */
  private NotificationLinks.Claims verified(String token) {
    // Only a Failure from verify() is recorded and logged before being rethrown; other exceptions
    // pass through without a ledger row.
    try {
      return links.verify(token, clock.instant());
    } catch (Failure failure) {
      record(new AlarmNotifications.Delivery(clock.instant(), null, null, null, null, 0,
          "email", null, "LINK_REJECTED", failure.getMessage()));
      LOG.log(System.Logger.Level.WARNING,
          "Alarm acknowledgement link rejected: " + failure.getMessage());
      throw failure;
    }
  }

  private void rejected(NotificationLinks.Claims claims, String why) {
    record(new AlarmNotifications.Delivery(clock.instant(), null, null, claims.occurrenceId(), null, 0,
        "email", claims.email(), "LINK_REJECTED", why));
    LOG.log(System.Logger.Level.WARNING,
        "Alarm acknowledgement link rejected: " + why);
  }

  private AlarmStatus current(NotificationLinks.Claims claims) {
    // A linear scan of the engine's current statuses.
    for (var status : engine.statuses()) {
      if (status.occurrenceId().equals(claims.occurrenceId())) {
        // A matching occurrence under a different alarm is rejected the same way as a missing one.
        if (status.alarmId().equals(claims.alarmId())) {
          return status;
        }
        // The occurrence now belongs to a different alarm.
        rejected(claims, "The alarm occurrence is no longer current");
        throw new Failure(Failure.Code.NOT_FOUND, "The alarm occurrence is no longer current");
      }
    }
    rejected(claims, "The alarm occurrence is no longer current");
    throw new Failure(Failure.Code.NOT_FOUND, "The alarm occurrence is no longer current");
  }

  /**
   * Alarm details come from the live status, and contact and expiry come from the link.
   */
  private static AlarmNotifications.LinkTarget target(NotificationLinks.Claims claims, AlarmStatus status) {
    return new AlarmNotifications.LinkTarget(status.alarmId(), status.occurrenceId(),
        status.sourcePath(), alarmName(status), status.priority(), status.state(),
        status.activeTime(), claims.contactName(), claims.expires());
  }

  /** Sends a test message through one profile. */
  AlarmNotifications.Delivery test(UUID profileId, String to) {
    // An unknown profile is refused without a ledger row, and a disabled profile is passed on to
    // Channels.
    var profile = profiles.get(profileId);
    if (profile == null) {
      throw new Failure(Failure.Code.NOT_FOUND, "Unknown notification profile");
    }
    // Test sends are counted against the profile, not a pipeline.
    var m = metrics.computeIfAbsent(profileId, k -> new Metrics());
    return channels.test(profileId, profile, to, m);
  }

  /**
   * Sends a one-off notice to a roster's on-call contacts through a profile.
   * An unknown profile or roster is recorded and refused; a disabled profile
   * is recorded as a failed delivery.
   */
  List<AlarmNotifications.Delivery> notify(AlarmNotifications.Notice notice) {
    var now = clock.instant();
    var profile = profiles.get(notice.profileId());
    var roster = rosters.get(notice.rosterId());
    // Without a profile there is no channel label, so the refusal row uses "email".
    if (profile == null || roster == null) {
      String problem = profile == null ? "Unknown notification profile"
          : "Unknown notification roster";
      record(noticeDelivery(now, notice, "email", "FAILED", problem));
      throw new Failure(Failure.Code.NOT_FOUND, problem);
    }
    // Notices are counted against their profile.
    var m = metrics.computeIfAbsent(notice.profileId(), k -> new Metrics());
    if (!profile.body().enabled()) {
      String problem = "The profile " + profile.name() + " is disabled";
      fail(m, problem);
      var failed = noticeDelivery(now, notice,
          profile.body().channelLabel(), "FAILED", problem);
      record(failed);
      return List.of(failed);
    }
    var onCall = onCall(roster.body(), now);
    // A notice job has no pipeline and no alarm status; the notice itself carries subject and
    // text.
    var job = new Channels.Job(notice.profileId(), profile, roster.name(),
        null, null, null, notice, notice.stage(), now);
    return channels.send(job, onCall, m);
  }

  /** A notice's row: keyed by its caller reference, with no occurrence. */
  private static AlarmNotifications.Delivery noticeDelivery(Instant now, AlarmNotifications.Notice notice,
      String channel, String outcome, String detail) {
    // The caller reference fills the alarm-name slot, and each row gets its own random attempt id.
    return new AlarmNotifications.Delivery(now, null, null, null, notice.reference(), notice.stage(),
        channel, null, outcome, detail, UUID.randomUUID(), null, null);
  }

  /** Resolves the attempts a restart interrupted; runs once, on the first pass. */
  void recoverAttempts() {
    List<AttemptLedger.Row> rows;
    try {
      // If the orphans cannot be read, recovery ends with an error log. Because the flag was
      // already set, it is not tried again.
      rows = channels.attempts.orphans(channels.run);
    } catch (Failure failure) {
      LOG.log(System.Logger.Level.ERROR,
          "Reading checkpointed notification attempts failed", failure);
      return;
    }
    for (var row : rows) {
      try {
        // Each row recovers on its own, so one failing row does not stop the rest.
        recover(row);
      } catch (RuntimeException failure) {
        // A failing attempt is dropped with a record; the others still recover.
        LOG.log(System.Logger.Level.ERROR, "Recovering notification attempt "
            + row.id() + " failed; it is dropped", failure);
        // The fallback row is written under the attempt's own id.
        channels.add(DeliveryLedger.Entry.of(recoveryFailed(row)), row.id());
      }
    }
  }

  private AlarmNotifications.Delivery recoveryFailed(AttemptLedger.Row row) {
    return new AlarmNotifications.Delivery(clock.instant(), null, null, null, null, 0,
        "pipeline", null, "UNKNOWN",
        "A send interrupted by a restart could not be recovered", row.id(), null, null);
  }

  /** Gives one interrupted attempt its final outcome, or resumes it. */
  private void recover(AttemptLedger.Row row) {
    // The planned send is decoded from the checkpoint before its state decides how to finish it.
    var planned = Channels.PlannedSend.decode(row.jobJson());
    // A row caught mid-send ends as UNKNOWN instead of resending, so the recipient never gets a
    // duplicate.
    if (row.state() == AttemptLedger.State.SENDING) {
      // The message may have gone out; it is not sent again.
      String detail = "The gateway stopped during attempt " + row.attempts()
          + " of " + row.maxAttempts()
          + "; the message may have been sent, so it is not sent again";
      LOG.log(System.Logger.Level.WARNING, "Notification for "
          + planned.reference() + ": " + detail);
      finish(row, planned, "UNKNOWN", detail);
      return;
    }
    // A missing or disabled profile ends the attempt as FAILED, noting how many attempts were
    // already made.
    var profile = planned.profileId() == null ? null : profiles.get(planned.profileId());
    if (profile == null || !profile.body().enabled()) {
      finish(row, planned, "FAILED", "The profile is gone or disabled; "
          + made(row) + " were made");
      return;
    }
    AlarmStatus status = null;
    AlarmNotifications.Notice notice = null;
    // Alarm sends are checked against the live occurrence, while notices are rebuilt from the
    // checkpoint.
    if (planned.alarm()) {
      status = currentStatus(planned.occurrenceId());
      String why = canceled(status, planned);
      if (why != null) {
        finish(row, planned, "CANCELED", why
            + "; the remaining attempts were not made");
        return;
      }
    } else {
      notice = notice(planned);
    }
    var job = new Channels.Job(planned.profileId(), profile, planned.roster(),
        planned.pipelineId(), planned.pipeline(), status, notice,
        planned.stage(), clock.instant(), planned.block());
    // A recipient exists only when the checkpoint named a contact.
    var recipient = planned.contact() == null ? null
        : new NotificationChannel.Recipient(planned.contact(), planned.to());
    // Counted against the pipeline when there is one, otherwise against the profile, matching
    // send() and notify().
    UUID metricsId = planned.pipelineId() != null ? planned.pipelineId() : planned.profileId();
    var m = metrics.computeIfAbsent(metricsId, k -> new Metrics());
    // Resumes under the same attempt row, using the planned note.
    channels.resume(job, row, recipient, planned.note(), m);
  }

  private static String made(AttemptLedger.Row row) {
    return row.attempts() + " of " + row.maxAttempts() + " attempts";
  }

  /** Why an un-started attempt must not run any more, or null. */
  private static String canceled(AlarmStatus status, Channels.PlannedSend planned) {
    // A vanished occurrence always cancels. Acknowledgement or shelving cancels only when the send
    // was planned with dropOnAck.
    if (status == null) {
      return "The alarm occurrence is no longer current";
    }
    boolean dropped = status.state().acknowledged() || status.shelved();
    if (planned.dropOnAck() && dropped) {
      return "Acknowledged or shelved since the send started";
    }
    return null;
  }

  /** The live status behind an occurrence; null once it is no longer current. */
  AlarmStatus currentStatus(UUID occurrenceId) {
    for (var status : engine.statuses()) {
      if (status.occurrenceId().equals(occurrenceId)) {
        return status;
      }
    }
    return null;
  }

  private static AlarmNotifications.Notice notice(Channels.PlannedSend planned) {
    // Text defaults to empty and the stage is clamped to 1..5: stage 0 becomes 1 and 7 becomes 5.
    return new AlarmNotifications.Notice(planned.profileId(), planned.rosterId(),
        planned.subject(), planned.text() == null ? "" : planned.text(),
        planned.reference(), Math.max(1, Math.min(5, planned.stage())));
  }

  /** Writes a recovered attempt's final row, reference intact. */
  private void finish(AttemptLedger.Row row, Channels.PlannedSend planned,
      String outcome, String detail) {
    // The final row keeps the planned reference, channel, recipient and block, and the attempt id
    // is the row's id.
    var delivery = new AlarmNotifications.Delivery(clock.instant(), planned.pipelineId(),
        planned.pipeline(), planned.occurrenceId(), planned.reference(),
        planned.stage(), planned.channel(), planned.to(), outcome, detail,
        row.id(), null, null, planned.block());
    var outgoing = new DeliveryLedger.Entry(delivery, planned.profileId(),
        planned.alarmId(), planned.contact(), null, null);
    // Written with the checkpointed profile, alarm and contact so the entry links back to the
    // original send.
    channels.add(outgoing, row.id());
  }

  /**
   * Why a script reference cannot run, or null; always null while the
   * scripts are unknown.
   */
  String scriptProblem(UUID scriptId) {
    // Scripts are checked in order: deleted, not a library, disabled.
    if (!scriptsKnown) {
      return null;
    }
    var script = scripts.get(scriptId);
    if (script == null) {
      return "The script " + scriptId + " was deleted";
    }
    if (!script.library()) {
      return "The script " + script.name() + " is not a LIBRARY script";
    }
    if (!script.enabled()) {
      return "The script " + script.name() + " is disabled";
    }
    return null;
  }

  /** Why a jump target cannot run, or null. */
  String jumpProblem(UUID pipelineId) {
    // A missing pipeline and a disabled one give different messages; anything present and enabled
    // passes.
    var target = pipelines.get(pipelineId);
    if (target == null) {
      return "The pipeline jumped to was deleted or is invalid";
    }
    if (!target.body().enabled()) {
      return "The pipeline jumped to (" + target.name() + ") is disabled";
    }
    return null;
  }

  /** The first problem among a graph pipeline's block references, or null. */
  private String graphProblem(UUID self, NotificationConfig.Pipeline pipeline) {
    // A pipeline that is not a graph never has block problems. Otherwise blocks are checked in
    // order and the first problem, prefixed with the block id, is returned.
    if (!pipeline.isGraph()) {
      return null;
    }
    for (var block : pipeline.graph().blocks()) {
      String why = blockProblem(self, block);
      if (why != null) {
        return "Block " + block.id() + ": " + why;
      }
    }
    return null;
  }

  private String blockProblem(UUID self, PipelineGraph.Block block) {
    return switch (block) {
      // A jump to the pipeline itself is never reported.
      case PipelineGraph.Jump j -> j.pipelineId().equals(self)
          ? null : jumpProblem(j.pipelineId());
      case PipelineGraph.Script s -> scriptProblem(s.scriptId());
      case PipelineGraph.Notify n -> notifyProblem(n);
      default -> null;
    };
  }

  private String notifyProblem(PipelineGraph.Notify n) {
    // Only existence is checked here, not whether the profiles are enabled.
    if (n.profileId() != null && !profiles.containsKey(n.profileId())) {
      return "the profile does not exist";
    }
    for (var entry : n.profiles().entrySet()) {
      if (!profiles.containsKey(entry.getValue())) {
        return "the " + entry.getKey() + " profile does not exist";
      }
    }
    return null;
  }

  /**
   * The id may name a pipeline or a profile; when both maps hold it, the pipeline branch is used.
   */
  ResourceStatus status(UUID id) {
    var pipeline = pipelines.get(id);
    var profile = profiles.get(id);
    if (pipeline == null && profile == null) {
      return null;
    }
    // Querying creates empty counters for an id that has none yet.
    var m = metrics.computeIfAbsent(id, k -> new Metrics());
    var values = new LinkedHashMap<String, Object>();
    String lastError;
    Instant lastSent;
    // Values are copied under the lock and the map is finished outside it.
    synchronized (m) {
      values.put("sent", m.sent);
      values.put("failed", m.failed);
      if (m.forgedCallbacks > 0) {
        values.put("forgedCallbacks", m.forgedCallbacks);
      }
      lastError = m.lastError;
      lastSent = m.lastSentAt;
    }
    if (lastSent != null) {
      values.put("lastSentAt", lastSent);
    }
    if (lastError != null) {
      // A long error is cut to its first 512 characters.
      values.put("lastError", lastError.length() > 512 ? lastError.substring(0, 512) : lastError);
    }
    String message = null;
    boolean enabled;
    if (pipeline != null) {
      enabled = pipeline.body().enabled();
      // The tracked count is for all occurrences, not just those of this pipeline.
      values.put("tracked", (long) tracked.size());
      // Every profile and roster the pipeline references must exist.
      var defaultProfile = pipeline.body().profileId();
      // A missing default profile takes precedence. Otherwise the roster loop keeps going, so the
      // message reflects the last missing roster found.
      if (defaultProfile != null && !profiles.containsKey(defaultProfile)) {
        message = "The profile does not exist";
      } else {
        for (var rosterId : pipeline.body().rosters()) {
          if (!rosters.containsKey(rosterId)) {
            message = pipeline.body().isGraph()
                ? "A block's roster does not exist"
                : "A stage's roster does not exist";
          }
        }
      }
      // Graph block problems are checked only when no profile or roster is missing.
      if (message == null) {
        message = graphProblem(id, pipeline.body());
      }
    } else {
      enabled = profile.body().enabled();
      if (registry.type(profile.body().kind()) == null) {
        message = "The channel kind " + profile.body().kind() + " is not available";
      }
    }
    // Disabled outranks degraded, and degraded outranks running: a disabled pipeline with a
    // missing roster reports DISABLED.
    var state = !enabled ? ResourceStatus.State.DISABLED
        : message != null ? ResourceStatus.State.DEGRADED : ResourceStatus.State.RUNNING;
    return new ResourceStatus(id, state, message, null, values);
  }

  /** Occurrences being tracked. */
  int tracked() {
    return tracked.size();
  }

  @Override
  public void close() {
    // shutdownNow interrupts a running pass and cancels later ones. The subscription is closed
    // afterwards, and any failure while closing is ignored.
    loop.shutdownNow();
    var current = subscription;
    if (current != null) {
      try {
        current.close();
      } catch (Exception ignored) {
      }
    }
  }
}
