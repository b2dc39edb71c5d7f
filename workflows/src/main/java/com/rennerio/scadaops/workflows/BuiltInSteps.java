/*
 * Defines the product's built-in workflow step types and registers them with a StepRegistry
 * through registerAll. There are seven control cards, which share one anonymous StepType. Its
 * create only checks the settings through control(kind, json) and returns an instance that
 * finishes at once. There are also five working steps: Action, Log, ReadTags, WriteTags and
 * Script. Action, ReadTags and WriteTags read a name-to-expression map through parseAssign and
 * expressions, and evaluate it against the run's context at each invocation. WriteTags checks
 * every destination before writing and stops at the first unsure or refused write. Script calls
 * the scripts service and fits the returned value to the target variable's type through ownType
 * and Values.typed.
 */
package com.rennerio.scadaops.workflows;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.scripts.ScriptService;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.sdk.workflows.StepInstance;
import com.rennerio.scadaops.sdk.workflows.StepType;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The step types that ship with the product: data steps, the script call, and the control
 * cards a chart is drawn from.
 */
final class BuiltInSteps {

    /**
     * No instances are made; every member is static.
     */
    private BuiltInSteps() {}

    /**
     * Namespaced kind identifiers of the working steps, used as each descriptor's kind.
     */
    static final String ACTION = "com.rennerio.scadaops/action";
    static final String LOG = "com.rennerio.scadaops/log";
    static final String READ_TAGS = "com.rennerio.scadaops/read-tags";
    static final String WRITE_TAGS = "com.rennerio.scadaops/write-tags";
    static final String SCRIPT = "com.rennerio.scadaops/script";

    /** A control card's settings. */
    record Control(long durationMs, String signal, String payloadVariable, UUID chartId,
                   Map<String, String> inputs, Map<String, String> outputs, String outcome,
                   String message) {}

    /** What a person is asked, and the variable their answer lands in. */
    record Ask(String prompt, List<String> answers, String answerVariable) {}

    /**
     * Parses Ask settings. For example, {"prompt":"Open the valve?"} yields the answers [Confirm]
     * and a null answerVariable. The 4-item and 40-character limits match the maxItems and
     * maxLength in the Ask schema that registerAll registers.
     */
    static Ask ask(String settingsJson) {
        Json.Obj o = Json.Obj.parse("settings", settingsJson);
        String prompt = o.required("prompt", 512);
        if (prompt.isBlank()) {
            throw o.bad("prompt", "says what the person is asked");
        }
        List<String> answers = o.strings("answers", List.of("Confirm"), 4, 40);
        // An explicit empty array also falls back to the single default, so an Ask always offers
        // at least one answer.
        if (answers.isEmpty()) {
            answers = List.of("Confirm");
        }
        for (String answer : answers) {
            if (answer.isBlank()) {
                throw o.bad("answers", "must not hold an empty answer");
            }
        }
        // Duplicates are found by comparing set and list sizes: ["Yes","Yes"] gives 1 against 2
        // and is refused. The comparison is case-sensitive, so "Yes" and "yes" both pass.
        if (new java.util.HashSet<String>(answers).size() != answers.size()) {
            throw o.bad("answers", "must not repeat");
        }
        // List.copyOf gives an unmodifiable list. The answer variable is optional and may be up to
        // 64 characters.
        Ask ask = new Ask(prompt, List.copyOf(answers), o.string("answerVariable", null, 64));
        // done() is called only after every field has been read.
        o.done();
        return ask;
    }

    /**
     * Checks and parses a control card's settings by kind. ASK is handled before the parse here
     * because ask() does its own parse and done(). Its answer variable travels in the
     * payloadVariable slot and its prompt in the message slot. The answers themselves are not kept
     * in the Control.
     */
    static Control control(String kind, String settingsJson) {
        if (kind.equals(ASK)) {
            Ask ask = ask(settingsJson);
            return new Control(0, null, ask.answerVariable(), null, Map.of(), Map.of(), null,
                    ask.prompt());
        }
        Json.Obj o = Json.Obj.parse("settings", settingsJson);
        Control control = switch (kind) {
            // DELAY defaults to 1000 ms and accepts from 0 up to 86,400,000 ms, which is one day.
            case DELAY -> new Control(o.integer("durationMs", 1000, 0, 86_400_000), null, null,
                    null, Map.of(), Map.of(), null, null);
            case WAIT_SIGNAL -> {
                // The signal name is required, is at most 64 characters and must match
                // ChartDef.ID.
                String name = o.required("name", 64);
                if (!ChartDef.ID.matcher(name).matches()) {
                    throw o.bad("name", "must match " + ChartDef.ID.pattern());
                }
                yield new Control(0, name, o.string("payloadVariable", null, 64), null,
                        Map.of(), Map.of(), null, null);
            }
            case CALL -> {
                // uuid returns null when the key is absent, so a missing chartId is refused here.
                UUID chart = o.uuid("chartId");
                if (chart == null) {
                    throw o.bad("chartId", "is required");
                }
                // Inputs and outputs are both maps keyed by variable names. An absent map becomes
                // an empty one.
                yield new Control(0, null, null, chart, expressions(o, "inputs"),
                        expressions(o, "outputs"), null, null);
            }
            case END -> {
                // The outcome defaults to COMPLETED, and any other value except FAILED is refused.
                // The message defaults to an empty string.
                String outcome = o.string("outcome", "COMPLETED", 16);
                if (!outcome.equals("COMPLETED") && !outcome.equals("FAILED")) {
                    throw o.bad("outcome", "must be COMPLETED or FAILED");
                }
                yield new Control(0, null, null, null, Map.of(), Map.of(), outcome,
                        o.string("message", "", 512));
            }
            // PARALLEL, JOIN and any other kind carry no settings, but their JSON still goes
            // through parse and done().
            default -> new Control(0, null, null, null, Map.of(), Map.of(), null, null);
        };
        // Runs after the switch so that every kind's fields have been read first.
        o.done();
        return control;
    }

    /**
     * Shortcut for maps whose keys must be variable names.
     */
    private static Map<String, String> expressions(Json.Obj o, String key) {
        return expressions(o, key, true);
    }

    /** {@code variables=false} is for writes, whose names are tag paths. */
    private static Map<String, String> expressions(Json.Obj o, String key, boolean variables) {
        // An absent key gives an empty, mutable LinkedHashMap. Entries keep the order that
        // map.keys() returns.
        Json.Obj map = o.object(key);
        Map<String, String> out = new LinkedHashMap<>();
        if (map == null) {
            return out;
        }
        for (String name : map.keys()) {
            // Variable names must match ChartDef.VARIABLE. Tag paths are only required to be
            // non-blank.
            if (variables && !ChartDef.VARIABLE.matcher(name).matches()) {
                throw map.bad(name, "is not a variable name");
            }
            if (!variables && name.isBlank()) {
                throw map.bad(name, "is not a tag path");
            }
            // Each value is a required string expression of at most 4096 characters.
            out.put(name, map.required(name, 4096));
        }
        return out;
    }

    /**
     * Kinds of the control cards, gathered in CONTROL below.
     */
    static final String PARALLEL = "com.rennerio.scadaops/parallel";
    static final String JOIN = "com.rennerio.scadaops/join";
    static final String DELAY = "com.rennerio.scadaops/delay";
    static final String WAIT_SIGNAL = "com.rennerio.scadaops/wait-signal";
    static final String ASK = "com.rennerio.scadaops/ask";
    static final String CALL = "com.rennerio.scadaops/call";
    static final String END = "com.rennerio.scadaops/end";

    /** The control card kinds. */
    static final java.util.Set<String> CONTROL =
            java.util.Set.of(PARALLEL, JOIN, DELAY, WAIT_SIGNAL, ASK, CALL, END);

    /**
     * Registers the seven control cards and then the five working steps. The Tags supplier is
     * passed along unresolved, and the steps call get() only while running.
     */
    static void registerAll(StepRegistry registry, Supplier<Tags> tags, Services services) {
        // The control cards a chart is drawn from.
        registry.builtIn(control(PARALLEL, "Parallel",
                "Activates every transition; each branch runs as its own token",
                "{\"type\":\"object\",\"additionalProperties\":false}"));
        registry.builtIn(control(JOIN, "Join",
                "Waits until every branch of the matching parallel step arrives",
                "{\"type\":\"object\",\"additionalProperties\":false}"));
        // The bounds and default in this schema match those that control() enforces for DELAY.
        registry.builtIn(control(DELAY, "Delay", "Waits for a duration",
                "{\"type\":\"object\",\"additionalProperties\":false,\"properties\":"
                        + "{\"durationMs\":{\"type\":\"integer\",\"minimum\":0,"
                        + "\"maximum\":86400000,\"default\":1000}}}"));
        registry.builtIn(control(WAIT_SIGNAL, "Wait for signal",
                "Waits for a named signal sent to the instance; its payload goes into a variable",
                "{\"type\":\"object\",\"required\":[\"name\"],\"additionalProperties\":false,"
                        + "\"properties\":{\"name\":{\"type\":\"string\"},"
                        + "\"payloadVariable\":{\"type\":\"string\"}}}"));
        // The limits in this schema match the ones that ask() enforces.
        registry.builtIn(control(ASK, "Ask a person",
                "Waits until a person answers a question on the instance's page (or a "
                        + "screen button sends the answer); the answer chosen goes into a variable",
                "{\"type\":\"object\",\"required\":[\"prompt\"],\"additionalProperties\":false,"
                        + "\"properties\":{\"prompt\":{\"type\":\"string\",\"maxLength\":512},"
                        + "\"answers\":{\"type\":\"array\",\"maxItems\":4,"
                        + "\"items\":{\"type\":\"string\",\"maxLength\":40},"
                        + "\"default\":[\"Confirm\"]},"
                        + "\"answerVariable\":{\"type\":\"string\"}}}"));
        registry.builtIn(control(CALL, "Call chart",
                "Starts another chart as a child instance and waits for it; inputs are "
                        + "expressions, outputs map the child's output variables to this chart's",
                "{\"type\":\"object\",\"required\":[\"chartId\"],\"additionalProperties\":false,"
                        + "\"properties\":{\"chartId\":{\"type\":\"string\",\"format\":\"uuid\"},"
                        + "\"inputs\":{\"type\":\"object\",\"additionalProperties\":"
                        + "{\"type\":\"string\"}},"
                        + "\"outputs\":{\"type\":\"object\",\"additionalProperties\":"
                        + "{\"type\":\"string\"}}}}"));
        registry.builtIn(control(END, "End", "Ends the whole instance, completed or failed",
                "{\"type\":\"object\",\"additionalProperties\":false,\"properties\":"
                        + "{\"outcome\":{\"enum\":[\"COMPLETED\",\"FAILED\"],\"default\":\"COMPLETED\"},"
                        + "\"message\":{\"type\":\"string\",\"maxLength\":512}}}"));

        // Action and Log need no collaborators. The tag steps get the supplier and Script gets the
        // services.
        registry.builtIn(new Action());
        registry.builtIn(new Log());
        registry.builtIn(new ReadTags(tags));
        registry.builtIn(new WriteTags(tags));
        registry.builtIn(new Script(services));
    }

    /**
     * Builds the shared control-card StepType: a PURE descriptor, with a create that refuses bad
     * settings at creation time rather than at run time.
     */
    private static StepType control(String kind, String label, String description, String schema) {
        StepType.Descriptor descriptor = new StepType.Descriptor(kind, label, description, schema,
                StepType.Effect.PURE, false);
        return new StepType() {
            @Override
            public StepType.Descriptor descriptor() {
                return descriptor;
            }

            @Override
            public StepInstance create(String settingsJson, StepType.Host host) {
                // Only validates the settings; the instance itself completes at once.
                try {
                    // Only the exception matters here; the parsed Control is discarded.
                    BuiltInSteps.control(kind, settingsJson);
                } catch (IllegalArgumentException failure) {
                    // Parse errors become INVALID_CONFIGURATION failures and keep their message.
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION, failure.getMessage());
                }
                return (invocation, context) -> StepInstance.Outcome.done();
            }
        };
    }

    /** Assigns expressions to variables. Settings: {@code {"assign": {"var": "expr", ...}}}. */
    static final class Action implements StepType {

        /**
         * PURE: the step only evaluates expressions.
         */
        static final StepType.Descriptor DESCRIPTOR = new StepType.Descriptor(
                ACTION, "Action", "Assigns expressions to variables",
                "{\"type\":\"object\",\"required\":[\"assign\"],\"additionalProperties\":false,"
                        + "\"properties\":{\"assign\":{\"type\":\"object\","
                        + "\"additionalProperties\":{\"type\":\"string\"}}}}",
                StepType.Effect.PURE, false);

        @Override
        public StepType.Descriptor descriptor() {
            return DESCRIPTOR;
        }

        @Override
        public StepInstance create(String settingsJson, StepType.Host host) {
            // Parsed once at creation. The map is guaranteed non-empty.
            Map<String, String> assign = parseAssign(settingsJson, "assign");
            // Each run evaluates every expression in map order. Results are gathered in a local
            // map and returned together, and nothing here stores them in context before the
            // outcome is returned.
            return (invocation, context) -> {
                Map<String, TypedValue> out = new LinkedHashMap<>();
                for (Map.Entry<String, String> e : assign.entrySet()) {
                    out.put(e.getKey(), context.evaluate(e.getValue()));
                }
                return StepInstance.Outcome.done(out);
            };
        }
    }

    /**
     * Shortcut for maps keyed by variable names.
     */
    static Map<String, String> parseAssign(String settingsJson, String key) {
        return parseAssign(settingsJson, key, true);
    }

    /**
     * Parses one expression map, requires it to be non-empty, and reports every problem as
     * INVALID_CONFIGURATION. For example, both {} and {"assign":{}} fail with "settings.assign
     * must not be empty", because an absent key also yields an empty map.
     */
    static Map<String, String> parseAssign(String settingsJson, String key,
                                           boolean variables) {
        try {
            Json.Obj o = Json.Obj.parse("settings", settingsJson);
            Map<String, String> out = expressions(o, key, variables);
            o.done();
            // The emptiness check runs after done(), so other problems in the settings are
            // reported first.
            if (out.isEmpty()) {
                throw new IllegalArgumentException("settings." + key + " must not be empty");
            }
            return out;
        } catch (IllegalArgumentException failure) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, failure.getMessage());
        }
    }

    /** Evaluates a message expression into this instance's history. */
    static final class Log implements StepType {

        /**
         * Declared PURE: the only result is a history record.
         */
        static final StepType.Descriptor DESCRIPTOR = new StepType.Descriptor(
                LOG, "Log", "Records a message (an expression) in the instance's history",
                "{\"type\":\"object\",\"required\":[\"message\"],\"additionalProperties\":false,"
                        + "\"properties\":{\"message\":{\"type\":\"string\"}}}",
                StepType.Effect.PURE, false);

        @Override
        public StepType.Descriptor descriptor() {
            return DESCRIPTOR;
        }

        @Override
        public StepInstance create(String settingsJson, StepType.Host host) {
            String message;
            try {
                Json.Obj o = Json.Obj.parse("settings", settingsJson);
                // The message is an expression, not literal text, and is limited to 4096
                // characters.
                message = o.required("message", 4096);
                o.done();
            } catch (IllegalArgumentException failure) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, failure.getMessage());
            }
            return (invocation, context) -> {
                TypedValue value = context.evaluate(message);
                // String.valueOf turns a null rendering into the text null rather than throwing.
                String text = String.valueOf(Values.json(value));
                // No variables are set. The receipt is {"message": text}.
                return StepInstance.Outcome.done(Map.of(), Json.render(Map.of("message", text)));
            };
        }
    }

    /**
     * Copies tag values into variables: {@code {"reads": {"var": "[provider]folder/tag", ...}}}.
     * Values come from {@link Tags}, as held to the instance's starter.
     */
    static final class ReadTags implements StepType {

        /**
         * PURE: reading tags sets variables only.
         */
        static final StepType.Descriptor DESCRIPTOR = new StepType.Descriptor(
                READ_TAGS, "Read tags", "Copies tag values into variables",
                "{\"type\":\"object\",\"required\":[\"reads\"],\"additionalProperties\":false,"
                        + "\"properties\":{\"reads\":{\"type\":\"object\","
                        + "\"additionalProperties\":{\"type\":\"string\","
                        + "\"description\":\"[provider]folder/tag\"}}}}",
                StepType.Effect.PURE, false);

        /**
         * Resolved through get() on every run rather than captured at construction.
         */
        private final Supplier<Tags> tags;

        ReadTags(Supplier<Tags> tags) {
            this.tags = tags;
        }

        @Override
        public StepType.Descriptor descriptor() {
            return DESCRIPTOR;
        }

        @Override
        public StepInstance create(String settingsJson, StepType.Host host) {
            // Keys are variable names and values are tag paths.
            Map<String, String> reads = parseAssign(settingsJson, "reads");
            return (invocation, context) -> {
                // The starter's permissions are worked out once per run and used for every read.
                Set<String> heldTo = tags.get().heldTo(context.startedBy());
                Map<String, TypedValue> out = new LinkedHashMap<>();
                for (Map.Entry<String, String> e : reads.entrySet()) {
                    // The outputs are returned only after the loop ends, so an exception from any
                    // read leaves the step with no outputs at all.
                    out.put(e.getKey(), tags.get().read(e.getValue(), heldTo));
                }
                return StepInstance.Outcome.done(out);
            };
        }
    }

    /**
     * Writes {@code {"writes": {"tag path": "expression", ...}}}. Every destination is
     * checked before the first write is sent; the first rejected or indeterminate write
     * stops the rest.
     */
    static final class WriteTags implements StepType {

        /**
         * Marked EFFECT because it changes tag values in the field.
         */
        static final StepType.Descriptor DESCRIPTOR = new StepType.Descriptor(
                WRITE_TAGS, "Write tags", "Writes expression values to tags through the command service",
                "{\"type\":\"object\",\"required\":[\"writes\"],\"additionalProperties\":false,"
                        + "\"properties\":{\"writes\":{\"type\":\"object\","
                        + "\"additionalProperties\":{\"type\":\"string\",\"description\":\"expression\"}}}}",
                StepType.Effect.EFFECT, false);

        private final Supplier<Tags> tags;

        WriteTags(Supplier<Tags> tags) {
            this.tags = tags;
        }

        @Override
        public StepType.Descriptor descriptor() {
            return DESCRIPTOR;
        }

        @Override
        public StepInstance create(String settingsJson, StepType.Host host) {
            // Keys are tag paths, checked only for being non-blank.
            Map<String, String> writes = parseAssign(settingsJson, "writes", false);
            return (invocation, context) -> {
                Set<String> heldTo = tags.get().heldTo(context.startedBy());
                // Every destination is checked before the first value is evaluated or sent.
                for (String path : writes.keySet()) {
                    // The result of hold is not used, so a check can only stop the step by
                    // throwing, and no value has been sent at that point.
                    tags.get().hold(tags.get().describe(path), path, heldTo);
                }
                // At most one of indeterminate and rejected ends up set, because each is followed
                // by a break.
                List<Map<String, Object>> results = new ArrayList<>();
                boolean indeterminate = false;
                String rejected = null;
                for (Map.Entry<String, String> e : writes.entrySet()) {
                    // Each value is evaluated just before its own write. An expression that fails
                    // therefore ends the step with the earlier writes already sent and no receipt
                    // returned.
                    TypedValue value = context.evaluate(e.getValue());
                    SignalProvider.WriteResult result;
                    try {
                        result = tags.get().write(e.getKey(), value);
                    } catch (Failure failure) {
                        // Only an unavailable or timed-out write may still have reached the
                        // field; any other failure is thrown as it is.
                        if (failure.code() != Failure.Code.UNAVAILABLE
                                && failure.code() != Failure.Code.TIMEOUT) {
                            throw failure;
                        }
                        // The failure's message is recorded as detail, and no later path is
                        // attempted.
                        indeterminate = true;
                        results.add(Map.of("path", e.getKey(), "status", "INDETERMINATE",
                                "detail", failure.getMessage()));
                        break;
                    }
                    // The receipt entry holds the path, value, status and quality code, plus the
                    // command id and detail when present.
                    Map<String, Object> r = new LinkedHashMap<>();
                    r.put("path", e.getKey());
                    r.put("value", Values.json(value));
                    r.put("status", result.status().name());
                    r.put("quality", result.code().name());
                    if (result.commandId() != null) {
                        r.put("commandId", result.commandId().toString());
                    }
                    if (result.detail() != null) {
                        r.put("detail", result.detail());
                    }
                    results.add(r);
                    // An unsure result stops the loop before the next write.
                    if (result.status() == SignalProvider.WriteStatus.INDETERMINATE) {
                        indeterminate = true;
                        break;
                    }
                    if (result.status() == SignalProvider.WriteStatus.REJECTED) {
                        // The reason falls back to the code's name when there is no detail. For
                        // example, a path Line1/Speed with no detail yields "Line1/Speed: "
                        // followed by that name.
                        rejected = e.getKey() + ": "
                                + (result.detail() == null ? result.code().name() : result.detail());
                        // A workflow cannot ask for approval, so say how to let its writes through.
                        if (rejected.contains("APPROVAL_REQUIRED")) {
                            rejected = e.getKey()
                                    + ": a command policy requires approval for writes to this"
                                    + " tag, and a workflow cannot ask for one (System >"
                                    + " Command policies: exclude the Module source, under"
                                    + " which workflows write, or the tag)";
                        }
                        break;
                    }
                }
                // The receipt lists only the writes that were attempted, up to and including the
                // one that stopped the loop.
                String receipt = Json.render(Map.of("writes", results));
                // An unsure write is reported as indeterminate, not as failed.
                if (indeterminate) {
                    return StepInstance.Outcome.indeterminate(receipt, "A write's outcome is unknown");
                }
                if (rejected != null) {
                    // FAILED, with no variables, carrying the receipt and the rejection reason.
                    return new StepInstance.Outcome(StepInstance.Outcome.Status.FAILED, Map.of(),
                            receipt, "Write rejected: " + rejected, null);
                }
                // Reached only when every write was accepted.
                return StepInstance.Outcome.done(Map.of(), receipt);
            };
        }
    }

    /**
     * Calls a library function of a script with arguments evaluated from expressions, and
     * puts the result into an optional variable. The call is made for the person who
     * started the instance, if one did.
     */
    static final class Script implements StepType {

        /**
         * EFFECT: the script may act outside the workflow.
         */
        static final StepType.Descriptor DESCRIPTOR = new StepType.Descriptor(
                SCRIPT, "Script",
                "Calls a library function of a script with arguments from expressions; "
                        + "the result goes into a variable",
                "{\"type\":\"object\",\"required\":[\"scriptId\",\"function\"],"
                        + "\"additionalProperties\":false,\"properties\":{"
                        + "\"scriptId\":{\"type\":\"string\",\"format\":\"uuid\"},"
                        + "\"function\":{\"type\":\"string\"},"
                        + "\"args\":{\"type\":\"object\",\"additionalProperties\":"
                        + "{\"type\":\"string\"}},"
                        + "\"resultVariable\":{\"type\":\"string\"}}}",
                StepType.Effect.EFFECT, false);

        /**
         * Looked up on each run for the scripts module, which may be absent.
         */
        private final Services services;

        Script(Services services) {
            this.services = services;
        }

        @Override
        public StepType.Descriptor descriptor() {
            return DESCRIPTOR;
        }

        @Override
        public StepInstance create(String settingsJson, StepType.Host host) {
            UUID scriptId;
            String function;
            Map<String, String> args;
            String resultVariable;
            try {
                Json.Obj o = Json.Obj.parse("settings", settingsJson);
                // uuid returns null when scriptId is absent, hence the explicit check.
                scriptId = o.uuid("scriptId");
                if (scriptId == null) {
                    throw o.bad("scriptId", "is required");
                }
                // The function name is required and at most 128 characters. Unlike Action, args
                // may be empty or absent.
                function = o.required("function", 128);
                args = expressions(o, "args");
                resultVariable = o.string("resultVariable", null, 64);
                o.done();
            } catch (IllegalArgumentException failure) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, failure.getMessage());
            }
            return (invocation, context) -> {
                // A run with no scripts module fails as UNAVAILABLE before any argument is
                // evaluated.
                ScriptService scripts = services.scripts().orElseThrow(() ->
                        new Failure(Failure.Code.UNAVAILABLE, "The scripts module is not running"));
                // Each argument is evaluated in order and converted to a JSON value. They are sent
                // together as one rendered JSON object keyed by argument name.
                Map<String, Object> values = new LinkedHashMap<>();
                for (Map.Entry<String, String> e : args.entrySet()) {
                    values.put(e.getKey(), Values.json(context.evaluate(e.getValue())));
                }
                // A run started by a person calls the script for that person; one started
                // by the module calls it without one.
                UUID person = context.startedBy() != null
                        && !StepRegistry.MODULE_ACTOR.equals(context.startedBy())
                        ? context.startedBy() : null;
                ScriptService.Receipt receipt = person == null
                        ? scripts.call(invocation, scriptId, function, Json.render(values))
                        : scripts.callFor(invocation, person, scriptId, function, Json.render(values));
                // The record becomes the step's receipt whether the call succeeds, fails or
                // misfits.
                Map<String, Object> record = new LinkedHashMap<>();
                record.put("runId", receipt.runId().toString());
                record.put("succeeded", receipt.succeeded());
                if (receipt.error() != null) {
                    record.put("error", receipt.error());
                }
                // A failed run sets no variables. The reason includes the error text, which reads
                // null if none was given.
                if (!receipt.succeeded()) {
                    return new StepInstance.Outcome(StepInstance.Outcome.Status.FAILED, Map.of(),
                            Json.render(record), "Script failed: " + receipt.error(), null);
                }
                Map<String, TypedValue> out = new LinkedHashMap<>();
                if (resultVariable != null) {
                    // A missing variable, or one holding NULL or MISSING, counts as untyped.
                    TypedValue declared = context.variable(resultVariable);
                    TypedValue.Kind kind = declared == null || declared.type() == TypedValue.Kind.NULL
                            || declared.type() == TypedValue.Kind.MISSING
                            ? null : declared.type();
                    // With no result JSON the result is null. The warning below goes into the
                    // record, which warningOf can read back later.
                    Object result = receipt.resultJson() == null ? null
                            : Json.parse(receipt.resultJson());
                    if (result == null) {
                        record.put("warning", "The function returned nothing, so "
                                + resultVariable + " is empty: have the function return a value");
                    }
                    // For example, the result 42 into an untyped variable becomes DECIMAL 42, and
                    // {"a":1} into a STRING variable becomes the text {"a":1}. A String result
                    // into a STRING variable goes through Values.typed.
                    TypedValue value;
                    try {
                        // A variable with no type of its own takes the type of the result; a
                        // STRING variable takes any result, rendered as JSON, and no result as
                        // NULL; any other typed variable must fit the result.
                        value = kind == null ? ownType(result)
                                : kind == TypedValue.Kind.STRING && result != null
                                        && !(result instanceof String)
                                        ? new TypedValue(TypedValue.Kind.STRING, Json.render(result))
                                        : Values.typed(result, kind);
                    } catch (Failure misfit) {
                        // A misfit is reported as FAILED with no variables. The receipt still
                        // carries any warning.
                        return new StepInstance.Outcome(StepInstance.Outcome.Status.FAILED, Map.of(),
                                Json.render(record), "The function's result does not fit "
                                        + resultVariable + " (" + kind + ")", null);
                    }
                    out.put(resultVariable, value);
                }
                // Without a result variable, no variables are set and the receipt alone is
                // returned.
                return StepInstance.Outcome.done(out, Json.render(record));
            };
        }
    }

    /**
     * Maps a parsed JSON value to a TypedValue by its own shape. Every Number becomes DECIMAL
     * through its toString, so 3 gives 3, and a Double printed as 1.0E10 is still accepted by
     * BigDecimal. Maps, lists and other objects become their JSON text as STRING.
     */
    static TypedValue ownType(Object result) {
        if (result == null) {
            return new TypedValue(TypedValue.Kind.NULL, null);
        }
        if (result instanceof Boolean b) {
            return new TypedValue(TypedValue.Kind.BOOLEAN, b);
        }
        if (result instanceof Number n) {
            return Values.typed(n instanceof BigDecimal d ? d : new BigDecimal(n.toString()),
                    TypedValue.Kind.DECIMAL);
        }
        if (result instanceof String text) {
            return new TypedValue(TypedValue.Kind.STRING, text);
        }
        return new TypedValue(TypedValue.Kind.STRING, Json.render(result));
    }

    /** The note a Script step left behind when its function returned nothing to keep. */
    static String warningOf(String receiptJson) {
        // Returns null for a missing receipt, a receipt that is not an object, one without a
        // string warning, or one that cannot be parsed.
        if (receiptJson == null) {
            return null;
        }
        try {
            return Json.parse(receiptJson) instanceof Map<?, ?> m
                    && m.get("warning") instanceof String w ? w : null;
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    /** The given timeout, or 60 seconds when none is set. */
    static Duration timeout(long ms) {
        // Zero or a negative value falls back to 60 seconds. For example, 0 gives 60 s and 1500
        // gives 1.5 s.
        return ms > 0 ? Duration.ofMillis(ms) : Duration.ofSeconds(60);
    }
}
