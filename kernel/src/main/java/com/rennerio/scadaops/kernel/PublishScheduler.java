/*
 * Polls the stored publish-schedule resources on one daemon thread and fires publishes through
 * ProjectPublisher once a schedule's due instant has passed. Each tick lists every non-retired
 * schedule page by page. It re-arms any schedule whose head revision differs from the one recorded
 * for it, then runs those whose slot is not after now. Three concurrent maps keyed by schedule id
 * hold the state they share: `due` for the next slot, `armed` for the revision that slot came
 * from, and `statuses` for the last attempt. Every tick prunes all three maps to the ids it saw.
 * status and encode merge the last attempt with the live slot for reporting.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static java.lang.System.Logger.Level.WARNING;

/// Runs each project's publish schedule unattended, ticking on the injected
/// clock.
///
/// Scheduling only says *when*; every publish goes through
/// [ProjectPublisher] with the scheduled trigger.
///
/// Due times are armed in memory. Restarting re-arms from "now" — a publish
/// missed during the outage is caught by the next slot, never replayed in a
/// burst.
public final class PublishScheduler implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(PublishScheduler.class.getName());


    /// Desired state: project, target, posture, timing. The runtime status
    /// ([#encode]) is reported separately from the stored body.
    public static final NamespacedId SCHEDULE = new NamespacedId("com.rennerio.scadaops.views/publishSchedule");

    /// Resolution of the tick. Wall-time schedules quantize to this.
    static final Duration TICK = Duration.ofSeconds(5);

    /**
     * Actor name passed to ProjectPublisher.publish for every scheduled publish, alongside the
     * SCHEDULED trigger.
     */
    static final String ACTOR = "schedule";


    public enum Outcome {
        /// The bundle was applied by the target — the target moved.
        PUBLISHED,
        /// The project digest equals its last published one; nothing was published.
        UNCHANGED,
        /// The publish failed or the target rejected it.
        FAILED
    }


    /// @param lastRunAt the instant the attempt ran
    /// @param message   operator-facing, never a stack trace
    /// @param slot      the due instant this attempt was *for*
    public record RunStatus(Instant lastRunAt, Outcome outcome, String message, Instant nextRunAt, Instant slot) {}


    /**
     * Last attempt per schedule id. Only run writes it, and tick drops it once the schedule stops
     * being listed.
     */
    private final Map<UUID, RunStatus> statuses = new ConcurrentHashMap<>();
    /**
     * Next due instant per schedule id. It is absent while the schedule is disabled, or when its
     * timing yields no further instant.
     */
    private final Map<UUID, Instant> due = new ConcurrentHashMap<>();
    /**
     * Head revision that each `due` entry was computed from. A mismatch with the current head
     * forces a re-arm from the tick's now.
     */
    private final Map<UUID, Digest> armed = new ConcurrentHashMap<>();

    private final ResourceAdministration administration;
    private final ProjectPublisher publisher;
    private final Supplier<Invocation> invocations;
    private final Clock clock;
    /**
     * Guarded by the synchronized start and close; null whenever no tick loop is running.
     */
    private ScheduledExecutorService executor;


    public PublishScheduler(ResourceAdministration administration, ProjectPublisher publisher, Supplier<Invocation> invocations, Clock clock) {
        this.administration = Objects.requireNonNull(administration);
        this.publisher = Objects.requireNonNull(publisher);
        this.invocations = Objects.requireNonNull(invocations);
        this.clock = Objects.requireNonNull(clock);
    }


    /// Starts the tick. Idempotent.
    public synchronized void start() {
        // A second start while running returns here, so at most one tick loop exists until close
        // clears the field.
        if (executor != null) return;
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            var thread = new Thread(r, "scadaops-publish-scheduler");
            // Daemon, so a scheduler that is never closed does not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        });
        // The first tick comes one TICK after start, and each later tick begins one TICK after the
        // previous one ends. On this single thread a slow publish delays later ticks rather than
        // overlapping them.
        executor.scheduleWithFixedDelay(this::tickQuietly, TICK.toMillis(), TICK.toMillis(), TimeUnit.MILLISECONDS);
    }

    private void tickQuietly() {
        // An exception escaping a fixed-delay task cancels all its later runs. Logging it here
        // keeps the loop alive.
        try {
            tick();
        } catch (RuntimeException ex) {
            LOG.log(WARNING, "Publish scheduler tick failed", ex);
        }
    }

    /// One scheduling instant: re-arm changed schedules, fire due ones, and
    /// forget deleted ones.
    public void tick() {
        // Read once, so every schedule in this tick is judged against the same instant.
        var now = clock.instant();
        var invocation = invocations.get();
        var seen = new ArrayList<UUID>();
        for (var schedule : schedules(invocation)) {
            seen.add(schedule.id());
            // A disabled schedule loses its slot and armed revision, so re-enabling re-arms from
            // that later tick. Its status survives because its id is still in `seen`.
            if (!schedule.enabled()) {
                due.remove(schedule.id());
                armed.remove(schedule.id());
                continue;
            }
            var revision = schedule.head().revision();
            // On first sight armed.get returns null, and after any edit the revision differs.
            // Either way the slot is recomputed from now, so an edited schedule never fires on a
            // slot computed from its old timing.
            if (!revision.equals(armed.get(schedule.id()))) {
                armed.put(schedule.id(), revision);
                arm(schedule, now);
            }
            var slot = due.get(schedule.id());
            // A slot equal to now counts as due. With no slot (timing exhausted) the schedule
            // stays idle.
            if (slot == null || now.isBefore(slot)) continue;
            // Re-arming happens before the run and from now rather than from the slot. A slot
            // missed by several periods therefore fires once, and run reads this fresh slot as
            // nextRunAt.
            arm(schedule, now);
            run(invocations.get(), schedule, now, slot);
        }
        // Ids not listed this tick are dropped from every map, including their status. That covers
        // deleted, retired and malformed schedules.
        due.keySet().retainAll(seen);
        armed.keySet().retainAll(seen);
        statuses.keySet().retainAll(seen);
    }

    /**
     * Uses whatever instant the timing gives for now. An empty result removes the slot, and the
     * schedule then waits for a revision change.
     */
    private void arm(Schedule schedule, Instant now) {
        var next = schedule.timing().next(now);
        if (next.isPresent()) due.put(schedule.id(), next.get());
        else due.remove(schedule.id());
    }

    /**
     * Records exactly one RunStatus per attempt and returns normally on Failure or
     * RuntimeException, so one failing schedule never stops the tick.
     */
    private void run(Invocation invocation, Schedule schedule, Instant now, Instant slot) {
        // The following slot, already re-armed by the caller.
        var next = due.get(schedule.id());
        try {
            // The publish is skipped only if an earlier publish to this target exists and its
            // digest equals the project's current one. A project never published to the target
            // always publishes.
            if (schedule.onlyWhenChanged()) {
                var current = publisher.currentDigest(invocation, schedule.projectId());
                var last = publisher.lastPublishedDigest(invocation, schedule.projectId(), schedule.targetId());
                if (last.isPresent() && last.get().equals(current)) {
                    statuses.put(schedule.id(), new RunStatus(now, Outcome.UNCHANGED, "Already published: nothing changed", next, slot));
                    return;
                }
            }
            // Only prune and release come from the schedule; the other options are the same for
            // every scheduled publish.
            var options = new ProjectPublisher.Options(schedule.prune(), false, schedule.release(), "Scheduled publish", false, false);
            var result = publisher.publish(invocation, schedule.projectId(), schedule.targetId(), options, ACTOR, ProjectPublisher.Trigger.SCHEDULED);
            if (result.applied()) {
                // Missing summary counts read as 0 through path().asInt(). A release error takes
                // precedence over the released version in the message.
                var summary = result.remote().path("summary");
                statuses.put(schedule.id(), new RunStatus(now, Outcome.PUBLISHED,
                        "Published " + result.resources() + " resources: " + summary.path("add").asInt() + " added, " + summary.path("update").asInt() + " updated, " + summary.path("remove").asInt() + " removed"
                                + (result.releaseError() != null ? "; " + result.releaseError() : (result.release() != null ? "; released v" + result.release().path("version").asInt() : "")), next, slot));
            } else {
                // The remote error text is used when present, otherwise the generic rejection
                // text.
                var error = result.remote().path("error").asText("The target rejected the publish");
                statuses.put(schedule.id(), new RunStatus(now, Outcome.FAILED, error, next, slot));
            }
        } catch (Failure ex) {
            // A Failure's message is shown to the operator as is.
            LOG.log(WARNING, "Scheduled publish of project " + schedule.projectId() + " failed: " + ex.getMessage(), ex);
            statuses.put(schedule.id(), new RunStatus(now, Outcome.FAILED, ex.getMessage(), next, slot));
        } catch (RuntimeException ex) {
            // Other exceptions are logged in full, but the status gets only fixed text, keeping
            // stack details out of the operator message.
            LOG.log(WARNING, "Scheduled publish of project " + schedule.projectId() + " failed", ex);
            statuses.put(schedule.id(), new RunStatus(now, Outcome.FAILED, "Unexpected failure; see the log", next, slot));
        }
    }

    /// Runtime status of one schedule, if it has run or is armed.
    public Optional<RunStatus> status(UUID scheduleId) {
        // The live due slot is read separately, so nextRunAt reflects any re-arming since the last
        // attempt.
        var status = statuses.get(scheduleId);
        var next = due.get(scheduleId);
        if (status == null && next == null) return Optional.empty();
        // Armed but never run: only nextRunAt is set.
        if (status == null) return Optional.of(new RunStatus(null, null, null, next, null));
        return Optional.of(new RunStatus(status.lastRunAt(), status.outcome(), status.message(), next, status.slot()));
    }


    /// A parsed schedule: the desired-state shape. Malformed revisions are
    /// skipped by [#schedules].
    public record Schedule(UUID id, UUID projectId, UUID targetId, boolean enabled, com.rennerio.scadaops.sdk.Schedule timing, boolean prune, boolean onlyWhenChanged, boolean release, ResourceRevision head) {}

    /// All non-retired schedules, read page by page through the
    /// administration.
    public List<Schedule> schedules(Invocation invocation) {
        // Keyset paging: `after` holds the last resource id of the previous page.
        var result = new ArrayList<Schedule>();
        UUID after = null;
        while (true) {
            var page = administration.list(invocation, SCHEDULE, null, after, 1000);
            for (var listed : page) {
                var head = listed.revision();
                // Retired heads are skipped, so tick stops seeing them and clears their state.
                if (head.retired()) continue;
                try {
                    var body = json(head.content().bodyJson());
                    // Defaults when absent: enabled true, prune false, onlyWhenChanged true,
                    // release false.
                    result.add(new Schedule(head.content().resourceId(),
                            UUID.fromString(body.path("projectId").asText()),
                            UUID.fromString(body.path("targetId").asText()),
                            body.path("enabled").asBoolean(true),
                            timing(body),
                            body.path("prune").asBoolean(false),
                            body.path("onlyWhenChanged").asBoolean(true),
                            body.path("release").asBoolean(false),
                            head));
                } catch (Failure ex) {
                    // A body that is not valid JSON skips only that schedule.
                    LOG.log(WARNING, "Skipping a malformed publish schedule: " + ex.getMessage(), ex);
                } catch (IllegalArgumentException ex) {
                    // A missing or non-UUID projectId or targetId makes UUID.fromString throw.
                    // Only that schedule is skipped, and the rest are still listed.
                    LOG.log(WARNING, "Skipping a malformed publish schedule", ex);
                }
            }
            // A short page ends paging. A page of exactly 1000 costs one more request, which may
            // come back empty.
            if (page.size() < 1000) return result;
            after = page.getLast().revision().content().resourceId();
        }
    }

    /// `{schedule:{…}}` → [com.rennerio.scadaops.sdk.Schedule], otherwise `{everyMs}` → interval.
    static com.rennerio.scadaops.sdk.Schedule timing(JsonNode body) {
        var schedule = body.path("schedule");
        // A `schedule` object takes precedence over everyMs. With neither, the interval defaults
        // to 3,600,000 ms, which is one hour.
        if (schedule.isObject()) {
            return com.rennerio.scadaops.sdk.Schedule.fromMap(WireJson.MAPPER.convertValue(schedule, Map.class), clockZone());
        }
        return com.rennerio.scadaops.sdk.Schedule.interval(Duration.ofMillis(body.path("everyMs").asLong(3_600_000)));
    }

    private static ZoneId clockZone() {
        // Calendar schedules resolve in the JVM's default zone, not the injected clock's zone.
        return ZoneId.systemDefault();
    }

    /// The wire summary of a schedule together with its runtime status.
    public ObjectNode encode(Schedule schedule) {
        var node = WireJson.object();
        node.put("resourceId", schedule.id().toString());
        node.put("revision", schedule.head().revision().hex());
        // The stored body is re-parsed and returned unchanged; runtime state goes only under
        // `status`.
        node.set("body", json(schedule.head().content().bodyJson()));
        var status = node.putObject("status");
        var run = status(schedule.id());
        // All five status members are always written, null when unknown, so clients see a fixed
        // shape.
        if (run.isEmpty()) {
            status.putNull("lastRunAt");
            status.putNull("outcome");
            status.putNull("message");
            status.putNull("nextRunAt");
            status.putNull("slot");
        } else {
            var r = run.get();
            if (r.lastRunAt() == null) status.putNull("lastRunAt");
            else status.put("lastRunAt", r.lastRunAt().toString());
            if (r.outcome() == null) status.putNull("outcome");
            else status.put("outcome", r.outcome().name());
            if (r.message() == null) status.putNull("message");
            else status.put("message", r.message());
            if (r.nextRunAt() == null) status.putNull("nextRunAt");
            else status.put("nextRunAt", r.nextRunAt().toString());
            if (r.slot() == null) status.putNull("slot");
            else status.put("slot", r.slot().toString());
        }
        return node;
    }


    @Override
    public synchronized void close() {
        // shutdownNow interrupts a tick in progress. Clearing the field lets a later start build a
        // fresh executor.
        if (executor != null) executor.shutdownNow();
        executor = null;
    }

    /**
     * Parse errors surface as an INVALID_CONFIGURATION Failure carrying the parser's message.
     */
    private static JsonNode json(String text) {
        try {
            return WireJson.MAPPER.readTree(text);
        } catch (IOException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid JSON: " + ex.getMessage());
        }
    }
}
