/*
 * Contract for running and calling scripts and for reading what they recorded, together with the
 * request and result records it exchanges. An implementation must supply call, run and events.
 * Every other method has a default: it delegates to those three while dropping its extra argument
 * (from, person or viewer), returns an empty ledger, or throws Failure with code UNSUPPORTED. The
 * records validate in compact constructors: they null-check required fields, copy lists and maps
 * into unmodifiable forms, and bound page and log sizes, so bad values fail at construction rather
 * than later in callers.
 */
package com.rennerio.scadaops.sdk.scripts;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Runs and calls scripts, and reads their recorded events and runs. Optional capabilities have
 * defaults that either fall back to the basic methods or report {@code UNSUPPORTED}.
 */
public interface ScriptService {

    /**
     * READ and RUN extend FAMILY's prefix, while SERVICE uses a different prefix.
     */
    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/scripts");

    NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.scripts/service");

    NamespacedId READ = new NamespacedId("com.rennerio.scadaops/scripts.read");

    NamespacedId RUN = new NamespacedId("com.rennerio.scadaops/scripts.run");

    /**
     * This is a shared bound: EventPage rejects more items than this, and RunQuery requires a
     * limit from 1 to 500.
     */
    int MAX_PAGE = 500;

    int MAX_FUNCTION = 128;

    /** Ceiling on the JSON argument document per call. */
    int MAX_ARGS_BYTES = 256 * 1024;

    /**
     * The outcome of one execution. A non-null {@link #error} means the script failed.
     *
     * @param resultJson the returned value as JSON
     * @param error null on success, the error text otherwise
     * @param logs lines logged during the call, at most 256
     * @param refusedByRoles whether the call was refused because of the caller's roles
     */
    record Receipt(UUID scriptId, UUID runId, Instant startedAt, Instant finishedAt,
                   String resultJson, String error, List<String> logs, boolean refusedByRoles) {

        /**
         * Convenience form for ordinary outcomes, which sets refusedByRoles to false.
         */
        public Receipt(UUID scriptId, UUID runId, Instant startedAt, Instant finishedAt,
                       String resultJson, String error, List<String> logs) {
            this(scriptId, runId, startedAt, finishedAt, resultJson, error, logs, false);
        }

        /** Copies {@code logs} and bounds it to 256 lines. */
        public Receipt {
            // The ids and timestamps are mandatory, while resultJson and error may be null.
            Objects.requireNonNull(scriptId);
            Objects.requireNonNull(runId);
            Objects.requireNonNull(startedAt);
            Objects.requireNonNull(finishedAt);
            // The list is copied first so the size check sees the stored list. Null logs or a null
            // line throw NullPointerException, and 257 lines throw IllegalArgumentException.
            logs = List.copyOf(logs);
            if (logs.size() > 256) throw new IllegalArgumentException("Too many log lines");
        }

        /** True when no error was recorded. */
        public boolean succeeded() {
            // Only error decides the result, so a receipt with refusedByRoles true and a null
            // error still reports success.
            return error == null;
        }
    }

    /** One recorded event from a script's log. */
    record Event(long id, UUID projectId, UUID scriptId, UUID runId, Instant time,
                 String level, String category, String message, String dataJson) {

        /**
         * id is a primitive and is never null, while scriptId, runId and dataJson may be null.
         */
        public Event {
            Objects.requireNonNull(projectId);
            Objects.requireNonNull(time);
            Objects.requireNonNull(level);
            Objects.requireNonNull(category);
            Objects.requireNonNull(message);
        }
    }

    /** One page of events; {@link #nextAfter} is the cursor for the next page. */
    record EventPage(List<Event> items, Long nextAfter) {

        /** Copies {@code items} and enforces the maximum page size. */
        public EventPage {
            // A page of 500 events is accepted and 501 throws. nextAfter is kept as given,
            // including null.
            items = List.copyOf(items);
            if (items.size() > MAX_PAGE) throw new IllegalArgumentException("Page too big");
        }
    }

    /** What started one execution. */
    enum Trigger { TAG_CHANGE, TIMER, ALARM, STARTUP, SHUTDOWN, MANUAL, CALL, PREVIEW }

    /** How an execution ended. {@link #QUEUED}/{@link #RUNNING} are transient; the rest are final. */
    enum Outcome { QUEUED, RUNNING, COMPLETED, FAILED, TIMED_OUT, EXPIRED, CANCELLED;

        /** Whether the run has reached a final outcome. */
        public boolean finished() { return this != QUEUED && this != RUNNING; }
    }

    /** One frame of a captured traceback; {@link #own} marks frames in the script's own source. */
    record Frame(String file, int line, String function, boolean own) {

        /**
         * line is a plain int and is not range-checked.
         */
        public Frame {
            Objects.requireNonNull(file);
            Objects.requireNonNull(function);
        }
    }

    /** One recorded execution of a script. */
    record Run(UUID runId, UUID projectId, UUID scriptId, String scriptName, Trigger trigger,
               String scriptRevision,
               UUID actorId,
               Instant queuedAt,
               Instant startedAt, Instant finishedAt, Outcome outcome, String error,
               String traceback,
               List<Frame> frames,
               Double durationMs,
               String eventJson,
               String resultJson,
               List<String> logs) {
        public Run {
            // Only these five fields are required, so startedAt, finishedAt, outcome details and
            // durations may be null.
            Objects.requireNonNull(runId);
            Objects.requireNonNull(projectId);
            Objects.requireNonNull(trigger);
            Objects.requireNonNull(queuedAt);
            Objects.requireNonNull(outcome);
            // Null frames or logs become empty lists, whereas Receipt throws on null logs.
            frames = frames == null ? List.of() : List.copyOf(frames);
            logs = logs == null ? List.of() : List.copyOf(logs);
        }
    }

    /** A filter on the run ledger; {@code limit} is 1 to {@link #MAX_PAGE}. */
    record RunQuery(UUID projectId, UUID scriptId,
                    Outcome outcome, Long before, int limit,
                    UUID viewer) {
        /**
         * A limit of 0 or 501 throws. projectId, scriptId, outcome, before and viewer are left
         * unchecked and may be null.
         */
        public RunQuery { if (limit < 1 || limit > MAX_PAGE) throw new IllegalArgumentException("limit must be 1 to " + MAX_PAGE); }
    }

    /** A page of the run ledger; {@link #nextBefore} is the cursor for the next page. */
    record RunPage(List<Run> items, Long nextBefore) {
        public RunPage {
            // Copies items but sets no size limit, unlike EventPage; nextBefore may be null.
            items = List.copyOf(items);
        }
    }

    /** One source diagnostic. */
    record Diagnostic(
            int line,
            int column,
            Integer endLine,
            Integer endColumn,
            String severity,
            String message) {
        /**
         * line and column are plain ints, while endLine and endColumn are boxed so they can be
         * absent.
         */
        public Diagnostic {
            Objects.requireNonNull(severity);
            Objects.requireNonNull(message);
        }
    }

    /** A request to check source code. */
    record CheckRequest(
            UUID projectId,
            String source,
            String dialect,
            String kind,
            String entry) {
        /**
         * Only projectId and source are required; dialect, kind and entry may be null.
         */
        public CheckRequest {
            Objects.requireNonNull(projectId);
            Objects.requireNonNull(source);
        }
    }

    /** A request to run source as a preview, with optional breakpoints. */
    record PreviewRequest(
            UUID projectId,
            UUID scriptId,
            String name,
            String source,
            String dialect,
            String kind,
            String entry,
            String eventJson,
            String function,
            String argsJson,
            List<Integer> breakpoints,
            long timeoutMs) {
        public PreviewRequest {
            Objects.requireNonNull(projectId);
            Objects.requireNonNull(source);
            // Null breakpoints become an empty list; a null element makes List.copyOf throw.
            // timeoutMs is taken as given.
            breakpoints = breakpoints == null ? List.of() : List.copyOf(breakpoints);
        }
    }

    /** Locals captured at one breakpoint hit. */
    record Snapshot(int line, int hit, Map<String, String> locals) {
        public Snapshot {
            // A null map becomes empty. Map.copyOf throws NullPointerException on a null key or a
            // null value.
            locals = locals == null ? Map.of() : Map.copyOf(locals);
        }
    }

    /** Everything one preview produced: the run, diagnostics and breakpoint snapshots. */
    record Preview(Run run, List<Diagnostic> diagnostics, List<Snapshot> snapshots) {
        public Preview {
            Objects.requireNonNull(run);
            // diagnostics and snapshots must be non-null here, unlike breakpoints in
            // PreviewRequest, which falls back to an empty list.
            diagnostics = List.copyOf(diagnostics);
            snapshots = List.copyOf(snapshots);
        }
    }

    /** Calls {@code function} of a script with the given JSON arguments. */
    Receipt call(Invocation invocation, UUID scriptId, String function, String argsJson);

    /** {@link #call} with a caller origin; the default ignores {@code from}. */
    default Receipt call(Invocation invocation, UUID scriptId, String function, String argsJson, String from) {
        // The default drops from and delegates to the four-argument call.
        return call(invocation, scriptId, function, argsJson);
    }

    /** {@link #call} on behalf of {@code person}; the default ignores {@code person}. */
    default Receipt callFor(Invocation invocation, UUID person, UUID scriptId, String function, String argsJson) {
        // The default drops person, so an implementation without an override handles this exactly
        // like a plain call.
        return call(invocation, scriptId, function, argsJson);
    }

    /** Runs a script. */
    Receipt run(Invocation invocation, UUID scriptId);

    /** Pages the recorded events of a script. */
    EventPage events(Invocation invocation, UUID projectId, UUID scriptId, Long after, int limit);

    /** {@link #events} with a viewer; the default ignores {@code viewer}. */
    default EventPage events(Invocation invocation, UUID projectId, UUID scriptId, Long after, int limit,
                             UUID viewer) {
        // The default drops viewer and answers with the five-argument events.
        return events(invocation, projectId, scriptId, after, limit);
    }

    /** Starts a run without waiting and returns its id. */
    default UUID runAsync(Invocation invocation, UUID scriptId) {
        // Callers get a Failure with UNSUPPORTED here unless the implementation overrides this
        // method.
        throw new Failure(Failure.Code.UNSUPPORTED, "Asynchronous runs are not supported");
    }

    /** The run ledger; empty by default. */
    default RunPage runs(Invocation invocation, RunQuery query) {
        // Returns an empty page with a null cursor, whatever the query holds.
        return new RunPage(List.of(), null);
    }

    /** The run with the given id; empty by default. */
    default Optional<Run> runRecord(Invocation invocation, UUID runId, UUID viewer) {
        // Always empty unless overridden, so a caller cannot tell an unknown runId from an
        // implementation that keeps no records.
        return Optional.empty();
    }

    /**
     * Checks source and returns its diagnostics.
     *
     * @throws Failure {@link Failure.Code#UNSUPPORTED} by default.
     */
    default List<Diagnostic> check(Invocation invocation, CheckRequest request) {
        throw new Failure(Failure.Code.UNSUPPORTED, "Checking source is not supported");
    }

    /**
     * Runs source as a preview.
     *
     * @throws Failure {@link Failure.Code#UNSUPPORTED} by default.
     */
    default Preview preview(Invocation invocation, PreviewRequest request) {
        throw new Failure(Failure.Code.UNSUPPORTED, "Previews are not supported");
    }

}
