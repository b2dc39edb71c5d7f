/*
 * Defines the contract between callers and a pipeline service. It has shared limits as interface
 * constants, immutable request and reply records, and the operations themselves. Each record
 * checks its fields in its constructor and copies its collections, so a record that exists always
 * holds values inside the stated limits. Several record checks read the interface limits such as
 * MAX_PAGE, MAX_BREAKPOINTS and MAX_CAPTURE_COUNT. Every operation takes an Invocation first. The
 * core operations are abstract, while the optional ones are default methods that either return an
 * empty result or throw a Failure with code UNSUPPORTED until an implementation overrides them.
 * Debug operations address one session through the sessionId carried in the DebugSession that
 * debug returns.
 */
package com.rennerio.scadaops.sdk.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The pipeline module's service: runs, dead letters, validation, trial runs,
 * stepping debugger, replay, capture, API triggers and node queries.
 */
public interface PipelineService {

    /** The pipeline family id. */
    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/pipelines");

    /** The service id. */
    NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.pipelines/service");

    /** Read graphs, catalog, invocations, stage counters. */
    NamespacedId READ = new NamespacedId("com.rennerio.scadaops/pipelines.read");

    /** Run pipelines. */
    NamespacedId RUN = new NamespacedId("com.rennerio.scadaops/pipelines.run");

    /** Replay pipelines. */
    NamespacedId REPLAY = new NamespacedId("com.rennerio.scadaops/pipelines.replay");

    /** Trial run of a graph. */
    NamespacedId TEST = new NamespacedId("com.rennerio.scadaops/pipelines.test");

    /** See a trial run's values. */
    NamespacedId INSPECT = new NamespacedId("com.rennerio.scadaops/pipelines.inspect");

    /** Payload cap in bytes: larger payloads are truncated. */
    int MAX_PAYLOAD_BYTES = 64 * 1024;

    /** Events kept for the inspector. */
    int MAX_KEPT_EVENTS = 200;

    /** Breakpoints per debug session. */
    int MAX_BREAKPOINTS = 128;

    /** Reply size cap for paginated replies. */
    int MAX_PAGE = 500;

    /** Ids per single call. */
    int MAX_IDS = 1000;

    /** Invocation summaries kept per graph. */
    int MAX_INVOCATIONS = 50;

    /** Events one capture samples at most. */
    int MAX_CAPTURE_COUNT = 10;

    /** Longest a capture stays armed. */
    long MAX_CAPTURE_MS = 600_000;

    /** API call limit. */
    int MAX_API_CALLS = 10;

    /** A graph's record of one manual run. */
    record RunReceipt(
            UUID pipelineId,
            UUID runId,
            Instant startedAt,
            Instant finishedAt,
            int records,
            int queued,
            List<String> diagnostics) {
        /**
         * Runs before the fields are assigned, and any failed check throws. So a RunReceipt that
         * exists always has non-null ids and times, non-negative counts and at most 64
         * diagnostics.
         */
        public RunReceipt {
            Objects.requireNonNull(pipelineId);
            Objects.requireNonNull(runId);
            Objects.requireNonNull(startedAt);
            Objects.requireNonNull(finishedAt);
            // Both counts are checked together and zero is allowed, so a run that moved nothing,
            // with records 0 and queued 0, is still a valid receipt.
            if (records < 0 || queued < 0) throw new IllegalArgumentException("Negative counts");
            // List.copyOf throws NullPointerException on a null list or a null element. It stores
            // an unmodifiable snapshot, so later edits to the caller's list never reach the
            // receipt.
            diagnostics = List.copyOf(diagnostics);
            // The cap is checked on the copy: 64 diagnostics pass and 65 throw. Unlike most caps
            // in this interface, 64 is a literal rather than a named constant.
            if (diagnostics.size() > 64) {
                throw new IllegalArgumentException("Too many diagnostics");
            }
        }
    }

    /**
     * One failed delivery frozen in the dead-letter queue.
     *
     * @param id dead-letter id
     * @param pipelineId the graph that produced the delivery
     * @param runId the run that moved the record
     * @param destination connection name
     * @param payload the frozen payload
     * @param reason why the delivery failed
     * @param attempts deliver attempts spent before it was frozen
     * @param createdAt when the record first entered the queue
     * @param failedAt when it was frozen here
     */
    record DeadLetter(
            long id,
            UUID pipelineId,
            UUID runId,
            String destination,
            String payload,
            String reason,
            int attempts,
            Instant createdAt,
            Instant failedAt) {
        /**
         * runId is not checked, so it may be null, while every other reference field must be set;
         * id is a primitive long.
         */
        public DeadLetter {
            Objects.requireNonNull(pipelineId);
            Objects.requireNonNull(destination);
            Objects.requireNonNull(payload);
            Objects.requireNonNull(reason);
            Objects.requireNonNull(createdAt);
            Objects.requireNonNull(failedAt);
            // Zero attempts is accepted; only a negative count is rejected.
            if (attempts < 0) throw new IllegalArgumentException("Negative attempts");
        }
    }

    /**
     * One page of dead letters.
     *
     * @param items the dead letters of this page
     * @param nextAfter pass as {@code after} for the next page, or null
     */
    record DeadLetterPage(List<DeadLetter> items, Long nextAfter) {
        /**
         * items is copied first, so the cap applies to the stored list: 500 items pass and 501
         * throw. nextAfter is not checked and may be null.
         */
        public DeadLetterPage {
            items = List.copyOf(items);
            if (items.size() > MAX_PAGE) throw new IllegalArgumentException("Page too big");
        }
    }

    /** Validation severity. */
    enum Severity {
        /**
         * The only two levels. Validation does not derive its valid flag from these, so whoever
         * builds a Validation sets the flag.
         */
        ERROR,
        WARNING
    }

    /** A connection: {@code from.port -> to}. */
    record Edge(String from, String port, String to) {
        /**
         * All three parts are required. For example, from "a", port "out" and to "b" stand for the
         * connection a.out -> b.
         */
        public Edge {
            Objects.requireNonNull(from);
            Objects.requireNonNull(port);
            Objects.requireNonNull(to);
        }
    }

    /**
     * One validation finding: the offending trigger/stage/edge/config field
     * of the diagnosed graph.
     */
    record Diagnostic(
            Severity severity,
            String triggerId,
            String stageId,
            Edge edge,
            String field,
            String message) {
        /**
         * Only severity and message are required. triggerId, stageId, edge and field may be null,
         * so one record type can point at whichever part of the graph a finding concerns.
         */
        public Diagnostic {
            Objects.requireNonNull(severity);
            Objects.requireNonNull(message);
        }
    }

    /**
     * The reply of a validation.
     *
     * @param valid whether the graph is valid
     * @param graphJson the graph as JSON
     * @param diagnostics every finding of the whole graph
     */
    record Validation(boolean valid, String graphJson, List<Diagnostic> diagnostics) {
        /**
         * Only the list is copied. graphJson may be null, and a null diagnostics list throws
         * NullPointerException from List.copyOf.
         */
        public Validation {
            diagnostics = List.copyOf(diagnostics);
        }
    }

    /**
     * A catalog trigger and its configuration schema. {@code eventShapeJson}
     * describes the shape of the events it emits, {@code "{}"} when absent.
     */
    record CatalogTrigger(
            String kind, String label, String description, String configSchemaJson, String eventShapeJson) {
        /**
         * kind and configSchemaJson are required, while label and description may be null.
         */
        public CatalogTrigger {
            Objects.requireNonNull(kind);
            Objects.requireNonNull(configSchemaJson);
            // Mapping null to "{}" means readers of eventShapeJson never see null.
            if (eventShapeJson == null) eventShapeJson = "{}";
        }

        /**
         * Delegates with "{}", so the result equals one built through the canonical constructor
         * with a null event shape.
         */
        public CatalogTrigger(String kind, String label, String description, String configSchemaJson) {
            this(kind, label, description, configSchemaJson, "{}");
        }
    }

    /** A catalog function. */
    record CatalogFunction(String name, String signature, String description) {
        /**
         * All three fields must be non-null; a catalog function has no optional parts.
         */
        public CatalogFunction {
            Objects.requireNonNull(name);
            Objects.requireNonNull(signature);
            Objects.requireNonNull(description);
        }
    }

    /**
     * A catalog stage template and its configuration schema. {@code outputs}
     * are the static output ports.
     */
    record CatalogStage(
            String kind,
            String category,
            String label,
            String description,
            int minInputs,
            Integer maxInputs,
            List<String> outputs,
            String dynamicOutputs,
            String sideEffects,
            String configSchemaJson) {
        /**
         * maxInputs is a nullable Integer while minInputs always has a value. dynamicOutputs,
         * label and description may also be null.
         */
        public CatalogStage {
            Objects.requireNonNull(kind);
            Objects.requireNonNull(category);
            // outputs is copied between the null checks, so a null list fails here with
            // NullPointerException before sideEffects is checked.
            outputs = List.copyOf(outputs);
            Objects.requireNonNull(sideEffects);
            Objects.requireNonNull(configSchemaJson);
        }
    }

    /**
     * The stage/trigger/function catalog.
     *
     * @param triggers trigger kinds
     * @param stages the stage palette
     * @param functions catalog functions, empty when omitted
     */
    record Catalog(List<CatalogTrigger> triggers, List<CatalogStage> stages, List<CatalogFunction> functions) {
        /**
         * All three lists are copied and a null list throws. A caller with no functions therefore
         * uses the two-argument constructor rather than passing null.
         */
        public Catalog {
            triggers = List.copyOf(triggers);
            stages = List.copyOf(stages);
            functions = List.copyOf(functions);
        }

        /**
         * Supplies an empty functions list, so functions() never returns null.
         */
        public Catalog(List<CatalogTrigger> triggers, List<CatalogStage> stages) {
            this(triggers, stages, List.of());
        }
    }

    /**
     * A trial run request.
     *
     * @param bodyJson the graph
     * @param triggerId which trigger to enter at
     * @param inputJson the event
     * @param runScripts whether scripts may run
     * @param maxEvents cap on events, never negative
     */
    record TestRequest(String bodyJson, String triggerId, String inputJson, boolean runScripts, int maxEvents) {
        /**
         * Only bodyJson and the sign of maxEvents are checked. maxEvents 0 passes, and unlike
         * DebugRequest there is no upper bound.
         */
        public TestRequest {
            Objects.requireNonNull(bodyJson);
            if (maxEvents < 0) throw new IllegalArgumentException("Negative maxEvents");
        }
    }

    /**
     * One stage of a trial run's trace.
     *
     * @param samplesIn a sample of the stage's input payloads
     * @param samplesOut a sample of the values per output port
     * @param children nested traces, at most {@link #MAX_CHILDREN}
     */
    record StageTrace(
            String stageId,
            String kind,
            long durationMs,
            long in,
            Map<String, Long> out,
            List<String> samplesIn,
            Map<String, List<String>> samplesOut,
            List<String> errors,
            String note,
            List<String> writes,
            List<ChildTrace> children) {
        /** Nested traces per stage. */
        public static final int MAX_CHILDREN = 5;

        /**
         * Every collection is copied, so the trace cannot change after construction. A null out,
         * samplesIn, samplesOut, errors or writes throws NullPointerException, but a null children
         * list is read as empty.
         */
        public StageTrace {
            Objects.requireNonNull(stageId);
            // Copying through a LinkedHashMap keeps the caller's port order and allows null
            // counts, which Map.copyOf would not. The unmodifiable wrapper blocks writes.
            out = Collections.unmodifiableMap(new LinkedHashMap<>(out));
            samplesIn = List.copyOf(samplesIn);
            // The map and each port's list are copied, and port order is kept. Null lists and
            // null samples are kept as given.
            var samplePorts = new LinkedHashMap<String, List<String>>();
            samplesOut.forEach((port, values) -> samplePorts.put(
                    port, values == null ? null : Collections.unmodifiableList(new ArrayList<>(values))));
            samplesOut = Collections.unmodifiableMap(samplePorts);
            errors = List.copyOf(errors);
            writes = List.copyOf(writes);
            // Null children becomes an empty list before the cap check: five nested traces pass
            // and six throw.
            children = children == null ? List.of() : List.copyOf(children);
            if (children.size() > MAX_CHILDREN) throw new IllegalArgumentException("Too many children");
        }

        /** Construct with no nested traces. */
        public StageTrace(
                String stageId,
                String kind,
                long durationMs,
                long in,
                Map<String, Long> out,
                List<String> samplesIn,
                Map<String, List<String>> samplesOut,
                List<String> errors,
                String note,
                List<String> writes) {
            // Forwards List.of(), so the children check sees zero entries.
            this(stageId, kind, durationMs, in, out, samplesIn, samplesOut, errors, note, writes, List.of());
        }
    }

    /**
     * One nested run inside a stage's {@link StageTrace}.
     *
     * @param pipelineId the invoked pipeline
     * @param invocationId the nested run
     * @param stages the per-stage traces of the nested run
     */
    record ChildTrace(UUID pipelineId, UUID invocationId, List<StageTrace> stages) {
        /**
         * stages is copied. Each StageTrace in it can carry its own ChildTrace list, so traces
         * nest with at most five children per stage; nothing shown here limits the depth.
         */
        public ChildTrace {
            Objects.requireNonNull(pipelineId);
            Objects.requireNonNull(invocationId);
            stages = List.copyOf(stages);
        }
    }

    /** Outcome and per-stage trace of a trial run. */
    record TestResult(
            UUID invocationId,
            Instant startedAt,
            long durationMs,
            long events,
            List<StageTrace> stages,
            List<Diagnostic> diagnostics) {
        /**
         * Only invocationId and startedAt are required. The two lists are copied, and a null list
         * throws.
         */
        public TestResult {
            Objects.requireNonNull(invocationId);
            Objects.requireNonNull(startedAt);
            stages = List.copyOf(stages);
            diagnostics = List.copyOf(diagnostics);
        }
    }

    /**
     * Per-stage counters: events received, emitted in total and per output
     * port, errors, evaluation time in milliseconds and the last error.
     * {@code held} is the count of events parked inside the stage, or null.
     */
    record StageCounters(
            String stageId,
            long in,
            long out,
            Map<String, Long> ports,
            long errors,
            long durationMs,
            String lastError,
            Long held) {
        /**
         * ports keeps insertion order and may hold null counts through the LinkedHashMap copy.
         * held is left as given and may be null.
         */
        public StageCounters {
            Objects.requireNonNull(stageId);
            ports = Collections.unmodifiableMap(new LinkedHashMap<>(ports));
        }

        /** Counters without a held count. */
        public StageCounters(
                String stageId,
                long in,
                long out,
                Map<String, Long> ports,
                long errors,
                long durationMs,
                String lastError) {
            // Passes null for held, so counters built this way report no parked-event count.
            this(stageId, in, out, ports, errors, durationMs, lastError, null);
        }
    }

    /**
     * A summary of one invocation. {@code parentInvocationId} names the
     * parent invocation (null for a root) and {@code depth} is the nesting
     * depth (0 for a root, never negative).
     */
    record InvocationSummary(
            UUID invocationId,
            String triggerId,
            String kind,
            Instant startedAt,
            long durationMs,
            long events,
            long queued,
            long errors,
            List<StageCounters> stages,
            UUID parentInvocationId,
            int depth,
            UUID startedBy) {
        /**
         * Only depth is range-checked, and nothing here ties it to parentInvocationId. The root
         * constructor below sets both together: a null parent and depth 0.
         */
        public InvocationSummary {
            Objects.requireNonNull(invocationId);
            Objects.requireNonNull(startedAt);
            stages = List.copyOf(stages);
            if (depth < 0) throw new IllegalArgumentException("Negative depth");
        }

        /** A summary without its initiator. */
        public InvocationSummary(
                UUID invocationId,
                String triggerId,
                String kind,
                Instant startedAt,
                long durationMs,
                long events,
                long queued,
                long errors,
                List<StageCounters> stages,
                UUID parentInvocationId,
                int depth) {
            // Forwards null for startedBy and keeps the given parent and depth.
            this(invocationId, triggerId, kind, startedAt, durationMs, events, queued, errors, stages, parentInvocationId, depth, null);
        }

        /** A root summary. */
        public InvocationSummary(
                UUID invocationId,
                String triggerId,
                String kind,
                Instant startedAt,
                long durationMs,
                long events,
                long queued,
                long errors,
                List<StageCounters> stages) {
            // Sets parentInvocationId to null, depth to 0 and startedBy to null, which are the
            // values the record's documentation gives for a root.
            this(invocationId, triggerId, kind, startedAt, durationMs, events, queued, errors, stages, null, 0, null);
        }
    }

    /**
     * A graph other graphs can call. {@code hasReturn} says whether the graph
     * returns a result.
     */
    record CallablePipeline(UUID id, String name, boolean enabled, boolean hasReturn) {
        /**
         * enabled and hasReturn are primitives, so only id and name can be null-checked.
         */
        public CallablePipeline {
            Objects.requireNonNull(id);
            Objects.requireNonNull(name);
        }
    }

    /**
     * A captured value serialized as JSON: {@code truncated} reports that the
     * full value was cut, and {@code size} is the original byte length.
     */
    record Payload(String json, boolean truncated, long size) {
        /**
         * Only the sign of size is checked, so size 0 passes. When truncated is set, size can
         * exceed the length of json.
         */
        public Payload {
            Objects.requireNonNull(json);
            if (size < 0) throw new IllegalArgumentException("Negative size");
        }
    }

    /**
     * One difference between two values. {@code op} is added, removed, or
     * changed; {@code path} is the JSON path; {@code beforeJson}/{@code afterJson}
     * are the values on either side.
     */
    record Change(String op, String path, String beforeJson, String afterJson, boolean redacted) {
        /**
         * beforeJson and afterJson are not checked, so either may be null; redacted is a plain
         * flag.
         */
        public Change {
            Objects.requireNonNull(op);
            Objects.requireNonNull(path);
            // op must match one of the three words exactly; "Added" or "modified" throw
            // IllegalArgumentException.
            if (!List.of("added", "removed", "changed").contains(op)) {
                throw new IllegalArgumentException("Unknown change op");
            }
        }
    }

    /** One emitted value on an output port. */
    record PortPayload(String port, Payload payload) {
        /**
         * Both the port name and its payload are required.
         */
        public PortPayload {
            Objects.requireNonNull(port);
            Objects.requireNonNull(payload);
        }
    }

    /**
     * One input and the outputs it produced. {@code changes} may be null.
     */
    record PayloadPair(Payload input, List<PortPayload> outputs, List<Change> changes) {
        /**
         * outputs is always copied, but changes keeps null distinct from an empty list, so readers
         * must handle both cases.
         */
        public PayloadPair {
            Objects.requireNonNull(input);
            outputs = List.copyOf(outputs);
            changes = changes == null ? null : List.copyOf(changes);
        }
    }

    /** A captured error and its payload. */
    record PayloadError(String message, Payload payload) {
        /**
         * Only message is required; payload may be null.
         */
        public PayloadError {
            Objects.requireNonNull(message);
        }
    }

    /**
     * One buffered item inside a stage. {@code dueAt} is set when a timer is
     * armed.
     */
    record StateItem(String key, Payload value, Instant dueAt, Payload event) {}

    /**
     * A stage's buffered state: {@code held} and {@code keys} are aggregate
     * counts, {@code items} the buffered items.
     */
    record StageState(String stageId, String kind, Long held, Long keys, List<StateItem> items, boolean truncated) {
        /**
         * held and keys are nullable counts, so only the identifiers and the items list are
         * checked. StateItem has no checks, so its key, value, dueAt and event may all be null.
         */
        public StageState {
            Objects.requireNonNull(stageId);
            Objects.requireNonNull(kind);
            items = List.copyOf(items);
        }
    }

    /**
     * One trigger's live view: {@code problem} is null when the trigger runs,
     * {@code pending} is never negative, and {@code position} is its delivery
     * state.
     */
    record TriggerStatus(String triggerId, String kind, String problem, long pending, Map<String, Object> position) {
        /**
         * position is normalised: null becomes an empty map, and otherwise Map.copyOf takes an
         * unmodifiable copy. That copy rejects null keys or values and does not keep iteration
         * order.
         */
        public TriggerStatus {
            Objects.requireNonNull(triggerId);
            Objects.requireNonNull(kind);
            position = position == null ? Map.of() : Map.copyOf(position);
            // Checked after the map is copied; a pending count of 0 passes and -1 throws.
            if (pending < 0) throw new IllegalArgumentException("Negative pending count");
        }
    }

    /**
     * A stepping-debugger session request.
     *
     * @param bodyJson the graph
     * @param pipelineId the saved graph
     * @param triggerId which trigger to enter at
     * @param inputJson the event
     * @param breakpoints stage anchors, at most {@link PipelineService#MAX_BREAKPOINTS}
     * @param pauseOnStart pause before the first evaluation
     * @param runScripts as for {@link TestRequest#runScripts()}
     * @param maxEvents total events the session processes, 0 to {@link DebugRequest#MAX_EVENTS}
     */
    record DebugRequest(
            String bodyJson,
            UUID pipelineId,
            String triggerId,
            String inputJson,
            List<String> breakpoints,
            boolean pauseOnStart,
            boolean runScripts,
            int maxEvents) {
        public static final int DEFAULT_MAX_EVENTS = 1000;
        /**
         * The inclusive upper bound for maxEvents: 10000 passes and 10001 throws.
         */
        public static final int MAX_EVENTS = 10000;

        /**
         * Written as a full canonical constructor, so every field has to be assigned explicitly at
         * the end. A parameter reassigned above, such as breakpoints, is the value that gets
         * stored.
         */
        public DebugRequest(
                String bodyJson,
                UUID pipelineId,
                String triggerId,
                String inputJson,
                List<String> breakpoints,
                boolean pauseOnStart,
                boolean runScripts,
                int maxEvents) {
            Objects.requireNonNull(bodyJson);
            // Null becomes an empty list; otherwise List.copyOf copies it and rejects null
            // anchors.
            breakpoints = breakpoints == null ? List.of() : List.copyOf(breakpoints);
            // MAX_BREAKPOINTS resolves to the interface constant. The message repeats its value,
            // so the two must change together.
            if (breakpoints.size() > MAX_BREAKPOINTS) throw new IllegalArgumentException("At most 128 breakpoints");
            // Both ends are inclusive: 0 and 10000 pass, while -1 and 10001 throw.
            if (maxEvents < 0 || maxEvents > MAX_EVENTS) {
                throw new IllegalArgumentException("maxEvents must be 0 to " + MAX_EVENTS);
            }
            // pipelineId, triggerId and inputJson are stored without checks and may be null.
            this.bodyJson = bodyJson;
            this.pipelineId = pipelineId;
            this.triggerId = triggerId;
            this.inputJson = inputJson;
            // Stores the normalised copy from above, not the caller's list.
            this.breakpoints = breakpoints;
            this.pauseOnStart = pauseOnStart;
            this.runScripts = runScripts;
            this.maxEvents = maxEvents;
        }
    }

    /**
     * One stage of a debug session: its state, counts, captured values,
     * input/output pairs, errors, writes, nested traces and buffered state.
     */
    record DebugStage(
            String stageId,
            String kind,
            String state,
            long inCount,
            Map<String, Long> outCount,
            List<Payload> in,
            Map<String, List<Payload>> out,
            List<PayloadPair> pairs,
            List<PayloadError> errors,
            List<Payload> writes,
            List<ChildTrace> children,
            StageState stateView,
            String note) {
        /**
         * stageId, kind and state are required. Every collection except children must be non-null,
         * while stateView and note may be null.
         */
        public DebugStage {
            Objects.requireNonNull(stageId);
            Objects.requireNonNull(kind);
            Objects.requireNonNull(state);
            // As in StageTrace, the LinkedHashMap copy keeps port order and allows null counts.
            outCount = Collections.unmodifiableMap(new LinkedHashMap<>(outCount));
            in = List.copyOf(in);
            // As in StageTrace.samplesOut, each port's list is copied too, here through
            // List.copyOf, so a null list or a null payload throws. Port order is kept by the
            // LinkedHashMap.
            var ports = new LinkedHashMap<String, List<Payload>>();
            out.forEach((port, values) -> ports.put(port, List.copyOf(values)));
            // The outer map is wrapped, so neither the ports nor their lists can be changed
            // afterwards.
            out = Collections.unmodifiableMap(ports);
            pairs = List.copyOf(pairs);
            errors = List.copyOf(errors);
            writes = List.copyOf(writes);
            // Null children reads as empty. Unlike StageTrace, no five-entry cap is applied here.
            children = children == null ? List.of() : List.copyOf(children);
        }
    }

    /**
     * One stepping-debugger session: its status, where it is paused, its
     * breakpoints, expiry, the stages so far and diagnostics.
     *
     * @param pausedEvent the number of the current event, or null; never negative
     */
    record DebugSession(
            UUID sessionId,
            String status,
            String pausedAt,
            List<String> breakpoints,
            Instant expiresAt,
            long events,
            long durationMs,
            boolean redacted,
            List<DebugStage> stages,
            List<Diagnostic> diagnostics,
            Integer pausedEvent) {
        /**
         * expiresAt is required, so every session reports when it ends. pausedAt and pausedEvent
         * may be null.
         */
        public DebugSession {
            Objects.requireNonNull(sessionId);
            Objects.requireNonNull(status);
            Objects.requireNonNull(expiresAt);
            breakpoints = List.copyOf(breakpoints);
            stages = List.copyOf(stages);
            diagnostics = List.copyOf(diagnostics);
            // pausedEvent is an Integer, so null skips the check; 0 passes and -1 throws.
            if (pausedEvent != null && pausedEvent < 0) throw new IllegalArgumentException("Negative pausedEvent");
        }

        /** A session without a paused event number. */
        public DebugSession(
                UUID sessionId,
                String status,
                String pausedAt,
                List<String> breakpoints,
                Instant expiresAt,
                long events,
                long durationMs,
                boolean redacted,
                List<DebugStage> stages,
                List<Diagnostic> diagnostics) {
            // Forwards null for pausedEvent, so the range check is skipped.
            this(sessionId, status, pausedAt, breakpoints, expiresAt, events, durationMs, redacted, stages, diagnostics, null);
        }
    }

    /**
     * A request to compare a base graph with a body graph on one event.
     *
     * @param runScripts as for {@link TestRequest#runScripts()}
     */
    record CompareRequest(
            String baseJson,
            String bodyJson,
            UUID pipelineId,
            String triggerId,
            String inputJson,
            boolean runScripts) {
        /**
         * Both graphs are required; pipelineId, triggerId and inputJson may be null.
         */
        public CompareRequest {
            Objects.requireNonNull(baseJson);
            Objects.requireNonNull(bodyJson);
        }
    }

    /** A compared side's per-stage counts: {@code out} per port. */
    record StageCounts(long in, Map<String, Long> out) {
        /**
         * in is a primitive. out keeps port order through the LinkedHashMap copy, and a null map
         * throws.
         */
        public StageCounts {
            out = Collections.unmodifiableMap(new LinkedHashMap<>(out));
        }
    }

    /** The changes between the two sides' values at one port and index. */
    record Difference(String port, int index, List<Change> changes) {
        /**
         * port is required and changes is copied, so a null change list throws. index is not
         * range-checked.
         */
        public Difference {
            Objects.requireNonNull(port);
            changes = List.copyOf(changes);
        }
    }

    /**
     * One stage's comparison: which sides reached it ({@code presence}), each
     * side's {@link StageCounts}, and the {@code differences}.
     */
    record StageComparison(
            String stageId, String kind, String presence, StageCounts base, StageCounts body, List<Difference> differences) {
        /**
         * presence is an unchecked string. base and body are not checked, so either side's counts
         * may be null.
         */
        public StageComparison {
            Objects.requireNonNull(stageId);
            Objects.requireNonNull(presence);
            differences = List.copyOf(differences);
        }
    }

    /** The compare reply: each side's {@link TestResult} and the per-stage comparisons. */
    record Comparison(TestResult base, TestResult body, List<StageComparison> stages) {
        /**
         * Both TestResults are required, so a comparison always carries the full outcome of each
         * side.
         */
        public Comparison {
            Objects.requireNonNull(base);
            Objects.requireNonNull(body);
            stages = List.copyOf(stages);
        }
    }

    /** A single-stage trial: run one stage of {@code kind} against {@code eventJson}. */
    record TryRequest(String kind, String configJson, String eventJson, String metaJson) {
        /**
         * kind, configJson and eventJson are required; metaJson is the only optional field.
         */
        public TryRequest {
            Objects.requireNonNull(kind);
            Objects.requireNonNull(configJson);
            Objects.requireNonNull(eventJson);
        }
    }

    /** One emitted value of a single-stage trial and its port. */
    record TryOutput(String port, String valueJson) {
        /**
         * Both the port and the emitted value must be present.
         */
        public TryOutput {
            Objects.requireNonNull(port);
            Objects.requireNonNull(valueJson);
        }
    }

    /**
     * Outcome of one {@link PipelineService#tryStage trial}: the values it
     * emitted, the error, its duration and diagnostics.
     */
    record TryResult(List<TryOutput> outputs, String error, long durationMs, List<Diagnostic> diagnostics) {
        public static final int MAX_OUTPUTS = 100;

        /**
         * outputs is copied before the cap, so 100 outputs pass and 101 throw. A null diagnostics
         * list becomes empty rather than failing.
         */
        public TryResult {
            outputs = List.copyOf(outputs);
            diagnostics = diagnostics == null ? List.of() : List.copyOf(diagnostics);
            if (outputs.size() > MAX_OUTPUTS) throw new IllegalArgumentException("Too many outputs");
            // error is not checked and may be null; a duration of 0 passes and only a negative one
            // throws.
            if (durationMs < 0) throw new IllegalArgumentException("Negative duration");
        }
    }

    /**
     * The recorded input of one invocation. {@code recorded} says whether an
     * input was kept and {@code tooLarge} whether it was too large to keep.
     */
    record InvocationInput(
            UUID invocationId, boolean recorded, boolean tooLarge, int events, Payload input, boolean redacted) {
        /**
         * input is not checked and may be null. events must be 0 or more.
         */
        public InvocationInput {
            Objects.requireNonNull(invocationId);
            if (events < 0) throw new IllegalArgumentException("Negative events");
        }
    }

    /**
     * Replay a recorded invocation's input.
     *
     * @param mode DRY, DEBUG or LIVE
     * @param bodyJson a graph to replay through; not allowed for LIVE
     * @param breakpoints pause anchors, at most {@link PipelineService#MAX_BREAKPOINTS}
     * @param pauseOnStart pause before the first evaluation
     * @param runScripts not allowed for LIVE
     */
    record ReplayRequest(String mode, String bodyJson, List<String> breakpoints, boolean pauseOnStart, boolean runScripts) {
        public static final List<String> MODES = List.of("DRY", "DEBUG", "LIVE");

        /**
         * The checks run in order: mode, then breakpoints, then the LIVE-only rules. So an unknown
         * mode fails before its breakpoints are looked at.
         */
        public ReplayRequest {
            Objects.requireNonNull(mode);
            // The match is exact and case-sensitive, so "dry" throws.
            if (!MODES.contains(mode)) throw new IllegalArgumentException("mode must be one of " + MODES);
            breakpoints = breakpoints == null ? List.of() : List.copyOf(breakpoints);
            if (breakpoints.size() > MAX_BREAKPOINTS) throw new IllegalArgumentException("At most 128 breakpoints");
            // A LIVE replay needs a null bodyJson and runScripts false, so LIVE with a body
            // throws. DRY and DEBUG accept either setting.
            if (mode.equals("LIVE") && bodyJson != null) {
                throw new IllegalArgumentException("A LIVE replay runs the saved graph: body is not allowed");
            }
            if (mode.equals("LIVE") && runScripts) {
                throw new IllegalArgumentException("runScripts applies to DRY and DEBUG replays");
            }
        }
    }

    /** The result of one replay: {@code mode} is always set. */
    record ReplayResult(String mode, TestResult test, DebugSession session, RunReceipt receipt) {
        /**
         * test, session and receipt are all nullable, and nothing here enforces which of them a
         * given mode fills.
         */
        public ReplayResult {
            Objects.requireNonNull(mode);
        }
    }

    /**
     * Arm a capture on a graph.
     *
     * @param count events to sample, 1 to {@link PipelineService#MAX_CAPTURE_COUNT}
     * @param timeoutMs window length, 1 to {@link PipelineService#MAX_CAPTURE_MS}
     * @param breakpoints pause anchors, at most {@link PipelineService#MAX_BREAKPOINTS}
     * @param pauseOnStart pause before the first evaluation
     */
    record CaptureRequest(int count, long timeoutMs, List<String> breakpoints, boolean pauseOnStart) {
        /**
         * All bounds are inclusive: count from 1 to 10, timeoutMs from 1 to 600000 and at most 128
         * breakpoints. The messages repeat the constant values, so they must change together.
         */
        public CaptureRequest {
            if (count < 1 || count > MAX_CAPTURE_COUNT) throw new IllegalArgumentException("count must be 1 to 10");
            if (timeoutMs < 1 || timeoutMs > MAX_CAPTURE_MS) {
                throw new IllegalArgumentException("timeoutMs must be 1 to 600000");
            }
            // Null breakpoints become an empty list before the cap check.
            breakpoints = breakpoints == null ? List.of() : List.copyOf(breakpoints);
            if (breakpoints.size() > MAX_BREAKPOINTS) throw new IllegalArgumentException("At most 128 breakpoints");
        }
    }

    /**
     * A graph's capture window.
     *
     * @param armed the window is open right now
     * @param owned the caller owns this window
     * @param count sample cap
     * @param remaining samples still available
     * @param missed events that were not sampled
     * @param expiresAt when the window closes, or null
     * @param sessions {@link DebugSession} ids of this window
     */
    record Capture(
            boolean armed,
            boolean owned,
            int count,
            int remaining,
            int missed,
            Instant expiresAt,
            List<UUID> sessions) {
        /**
         * Zero counts pass this check, which is what lets NONE be built with count 0, although a
         * CaptureRequest needs at least 1. expiresAt is not checked, and NONE sets it to null.
         */
        public Capture {
            if (count < 0 || remaining < 0 || missed < 0) throw new IllegalArgumentException("Negative counts");
            // A null sessions list throws NullPointerException; NONE passes List.of().
            sessions = List.copyOf(sessions);
        }

        /** The value when not armed. */
        public static final Capture NONE = new Capture(false, false, 0, 0, 0, null, List.of());
    }

    /** Runs this graph. */
    RunReceipt run(Invocation invocation, UUID pipelineId);

    /** Runs this graph with a body at a trigger. */
    RunReceipt run(Invocation invocation, UUID pipelineId, String triggerId, String bodyJson);

    /** One page of dead letters, continued after {@code after}. */
    DeadLetterPage deadLetters(Invocation invocation, UUID pipelineId, Long after, int limit);

    /** Re-queues the dead letters. */
    int replay(Invocation invocation, UUID pipelineId, List<Long> ids);

    /** Drops the dead letters. */
    int discard(Invocation invocation, UUID pipelineId, List<Long> ids);

    /** The catalog. */
    Catalog catalog(Invocation invocation);

    /** Validates a graph. */
    Validation validate(Invocation invocation, String graphJson);

    /** Validates a graph of a pipeline; by default ignores {@code pipelineId}. */
    default Validation validate(Invocation invocation, UUID pipelineId, String bodyJson) {
        // An implementation that implements only the two-argument validate still answers both
        // overloads, with the pipelineId dropped.
        return validate(invocation, bodyJson);
    }

    /** A trial run. */
    TestResult test(Invocation invocation, TestRequest request);

    /** The invocation summaries of a pipeline. */
    List<InvocationSummary> invocations(Invocation invocation, UUID pipelineId);

    /** Stage counters per pipeline. */
    Map<UUID, List<StageCounters>> stageCounters(Invocation invocation, List<UUID> pipelineIds);

    /** The graphs another graph may call. */
    default List<CallablePipeline> callable(Invocation invocation) {
        // Returns an empty list rather than failing, so a service that does not override this
        // simply reports no callable graphs.
        return List.of();
    }

    /** A trial run; by default ignores {@code inspect}. */
    default TestResult test(Invocation invocation, TestRequest request, boolean inspect) {
        // The inspect flag is dropped, so a service that does not override this gives the same
        // result as the plain test.
        return test(invocation, request);
    }

    /** Opens a stepping-debugger session. */
    default DebugSession debug(Invocation invocation, DebugRequest request, boolean inspect) {
        // Every debug operation throws UNSUPPORTED until it is overridden. The granularity
        // overload of debugStep relies on the three-argument debugStep, so that one must be
        // overridden too.
        throw unsupported();
    }

    /** A session snapshot. */
    default DebugSession debugSession(Invocation invocation, UUID sessionId, boolean inspect) {
        throw unsupported();
    }

    /** Advances one step. */
    default DebugSession debugStep(Invocation invocation, UUID sessionId, boolean inspect) {
        throw unsupported();
    }

    /** Resumes to the next breakpoint. */
    default DebugSession debugContinue(Invocation invocation, UUID sessionId, boolean inspect) {
        throw unsupported();
    }

    /** Replaces the session's breakpoints. */
    default DebugSession debugBreakpoints(Invocation invocation, UUID sessionId, List<String> breakpoints, boolean inspect) {
        throw unsupported();
    }

    /** Ends the session. */
    default void debugStop(Invocation invocation, UUID sessionId) {
        throw unsupported();
    }

    /** Compares two graphs on one event. */
    default Comparison compare(Invocation invocation, CompareRequest request, boolean inspect) {
        throw unsupported();
    }

    /** The buffered state of one stage. */
    default StageState stageState(Invocation invocation, UUID pipelineId, String stageId, boolean inspect) {
        throw unsupported();
    }

    /** The trigger statuses per pipeline. */
    default Map<UUID, List<TriggerStatus>> triggerStatuses(Invocation invocation, List<UUID> pipelineIds) {
        // Returns an empty map, so callers get no statuses rather than an error.
        return Map.of();
    }

    /**
     * Returns the Failure instead of throwing it, so the defaults can write "throw unsupported()"
     * and the compiler sees they never complete normally. Since those methods declare no throws
     * clause, Failure is unchecked.
     */
    private static Failure unsupported() {
        return new Failure(Failure.Code.UNSUPPORTED, "Not supported by this pipeline service");
    }

    /** Runs a single stage against an event. */
    default TryResult tryStage(Invocation invocation, TryRequest request) {
        // Uses its own message instead of unsupported(), although the failure code is the same
        // UNSUPPORTED.
        throw new Failure(Failure.Code.UNSUPPORTED, "Trying a stage is not supported");
    }

    /** The recorded inputs of a pipeline's invocations. */
    default List<InvocationInput> invocationInputs(
            Invocation invocation, UUID pipelineId, boolean withInputs, boolean inspect) {
        // Returns an empty list rather than a failure, as callable and triggerStatuses also do.
        return List.of();
    }

    /** Replays a recorded invocation's input. */
    default ReplayResult replayInvocation(
            Invocation invocation, UUID pipelineId, UUID invocationId, ReplayRequest request, boolean inspect) {
        // Throws UNSUPPORTED until overridden. A ReplayRequest has already been checked in its
        // constructor before it reaches an implementation.
        throw unsupported();
    }

    /** Arms a capture. */
    default Capture capture(Invocation invocation, UUID pipelineId, CaptureRequest request) {
        // The three capture methods are independent defaults, so a service that overrides capture
        // alone still fails on captureStatus and disarmCapture.
        throw unsupported();
    }

    /** Reports the capture window. */
    default Capture captureStatus(Invocation invocation, UUID pipelineId) {
        throw unsupported();
    }

    /** Closes a capture window. */
    default void disarmCapture(Invocation invocation, UUID pipelineId) {
        throw unsupported();
    }

    /** Advances one step at a granularity; by default only STAGE is supported. */
    default DebugSession debugStep(Invocation invocation, UUID sessionId, String granularity, boolean inspect) {
        // Calling equals on the constant handles a null granularity, which falls through to the
        // failure. For "STAGE" the call goes to the three-argument debugStep, which also throws
        // unless overridden.
        if ("STAGE".equals(granularity)) {
            return debugStep(invocation, sessionId, inspect);
        }
        throw unsupported();
    }

    /**
     * An API trigger's endpoint. {@code keySecretId} is a reference, never
     * the key; limits must be positive.
     */
    record ApiEndpoint(
            UUID pipelineId,
            String triggerId,
            String authentication,
            UUID keySecretId,
            long timeoutMs,
            long maxBodyBytes,
            String response) {
        /**
         * authentication and response are required strings; keySecretId may be null.
         */
        public ApiEndpoint {
            Objects.requireNonNull(pipelineId);
            Objects.requireNonNull(triggerId);
            Objects.requireNonNull(authentication);
            Objects.requireNonNull(response);
            // Both limits must be at least 1, so timeoutMs 0 or maxBodyBytes 0 throw.
            if (timeoutMs < 1 || maxBodyBytes < 1) throw new IllegalArgumentException("Limits must be positive");
        }
    }

    /** The endpoint of an API trigger. */
    default ApiEndpoint apiEndpoint(Invocation invocation, UUID pipelineId, String triggerId) {
        throw unsupported();
    }

    /** Calls an API trigger. */
    default ApiResult callApi(Invocation invocation, ApiCall call) {
        // Throws UNSUPPORTED until overridden. A reply built as ApiResult must carry a status from
        // 200 to 599.
        throw unsupported();
    }

    /** One call of an API trigger. */
    record ApiCall(UUID pipelineId, String triggerId, String key, String inputJson) {
        /**
         * key and inputJson may be null; only the pipeline and trigger are required.
         */
        public ApiCall {
            Objects.requireNonNull(pipelineId);
            Objects.requireNonNull(triggerId);
        }

        // The key value is left out so it never shows up in logs.
        @Override
        public String toString() {
            // For example, a null key prints key=absent and any other key prints key=present.
            // inputJson is not shown either.
            return "ApiCall[pipelineId=" + pipelineId + ", triggerId=" + triggerId + ", key="
                    + (key == null ? "absent" : "present") + "]";
        }
    }

    /** The reply of an API call; {@code status} is 200 to 599. */
    record ApiResult(int status, String bodyJson, UUID invocationId, String message) {
        /**
         * Both ends are inclusive: 200 and 599 pass, while 199 and 600 throw. bodyJson,
         * invocationId and message are not checked.
         */
        public ApiResult {
            if (status < 200 || status > 599) throw new IllegalArgumentException("Invalid status");
        }
    }

    /** One node in a query reply. */
    record QueryNode(String path, String name, String kind, String model, Map<String, String> metadata) {
        /**
         * A null model becomes an empty string and a null metadata map becomes empty. Map.copyOf
         * rejects null keys or values and does not keep order.
         */
        public QueryNode {
            Objects.requireNonNull(path);
            Objects.requireNonNull(name);
            Objects.requireNonNull(kind);
            model = model == null ? "" : model;
            metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
        }
    }

    /** A query reply: at most {@link #MAX_NODES} nodes, and {@code count} at least their number. */
    record QueryResult(List<QueryNode> nodes, int count, boolean truncated) {
        /**
         * The cap on nodes in one reply, shared by the size check below.
         */
        public static final int MAX_NODES = 1000;

        public QueryResult {
            nodes = List.copyOf(nodes);
            // Checked on the copy: 1000 nodes pass and 1001 throw.
            if (nodes.size() > MAX_NODES) throw new IllegalArgumentException("Too many nodes");
            // count may exceed the list, so 3 nodes with count 40 pass, but 3 nodes with count 2
            // throw. truncated is not checked against count.
            if (count < nodes.size()) throw new IllegalArgumentException("Count below the nodes");
        }
    }

    /** Runs a node query. */
    default QueryResult query(Invocation invocation, String queryJson) {
        // Throws UNSUPPORTED until an implementation overrides it, like the other optional
        // operations.
        throw unsupported();
    }
}
