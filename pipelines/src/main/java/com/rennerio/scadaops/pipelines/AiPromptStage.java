/*
 * Turns each event into a single model call. The constructor validates the stage configuration
 * once. At validation time, check reports when the templates reference event data that the AI
 * connection does not allow. At run time, accept performs the call for every event: it reads the
 * connection's disclosure, masks the event with the connection's and the pipeline's redaction,
 * renders both templates from the masked event and the run metadata, and sends one request. The
 * reply, parsed JSON or plain text, is placed in the event or replaces it. It is emitted on out
 * with model, token usage and latency as ai metadata, and a failed call is handled as onError
 * says.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ai.AiService;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends an event to a model through an AI connection, and answers with its
 * reply. <code>onError</code> chooses whether a failed call stops the run,
 * lets the event pass unchanged, or sets the result to null.
 */
final class AiPromptStage extends Stage {

    /** Longest prompt template, in characters. */
    static final int MAX_TEMPLATE = 64 * 1024;

    /** Token counts inside the stage note, parsed back on later calls. */
    private static final Pattern TOKENS =
            Pattern.compile("(\\d+) model calls? used (\\d+) input and (\\d+) output tokens");

    final UUID connectionId;
    final String model;
    final Template instructions;
    final Template message;
    /**
     * TEXT, JSON or JSON_SCHEMA, defaulting to TEXT; only JSON_SCHEMA carries a jsonSchema.
     */
    final AiService.ResponseFormat format;
    /** The schema rendered as JSON text. */
    final String jsonSchema;
    /**
     * Null when the key is absent; otherwise between 1 and 200000.
     */
    final Integer maxOutputTokens;
    /**
     * Null when absent; otherwise checked to lie between 0 and 2 inclusive before it becomes a
     * double.
     */
    final Double temperature;
    /**
     * Null when absent; otherwise between 100 and 600000 milliseconds, passed on in the request.
     */
    final Long timeoutMs;
    /** Where the result is written; null makes the result the event. */
    final String target;
    /**
     * ERROR, PASS or NULL, applied by recover; ERROR is the default and rethrows the failure.
     */
    final String onError;

    /**
     * Reads each key in turn and throws the Cfg error for the first bad one. A blank model is
     * refused, while an absent model stays null and is sent as null.
     */
    AiPromptStage(Graph.StageNode node, Cfg c) {
        super(node.id(), node.kind());
        connectionId = c.uuid("connectionId");
        if (connectionId == null) {
            throw c.bad("connectionId", "is required");
        }
        model = c.string("model", null, 256);
        if (model != null && model.isBlank()) {
            throw c.bad("model", "is empty");
        }
        instructions = template(c, "instructions", false);
        message = template(c, "message", true);
        format = AiService.ResponseFormat.valueOf(c.choice("responseFormat", "TEXT", "TEXT", "JSON", "JSON_SCHEMA"));
        jsonSchema = schema(c, format);
        // maxOutputTokens and timeoutMs are only read when the key is present, so an absent key
        // stays null instead of taking the default argument.
        Long max = c.has("maxOutputTokens") ? c.integer("maxOutputTokens", 0, 1, 200_000) : null;
        maxOutputTokens = max == null ? null : max.intValue();
        BigDecimal t = c.decimal("temperature", null);
        // The bounds are compared as BigDecimal, so 2 is accepted and 2.0001 is refused without
        // any rounding through double.
        if (t != null && (t.signum() < 0 || t.compareTo(BigDecimal.TWO) > 0)) {
            throw c.bad("temperature", "must be 0 to 2");
        }
        temperature = t == null ? null : t.doubleValue();
        timeoutMs = c.has("timeoutMs") ? c.integer("timeoutMs", 0, 100, 600_000) : null;
        target = c.path("target", false);
        onError = c.choice("onError", "ERROR", "ERROR", "PASS", "NULL");
        c.done();
    }

    /**
     * Returns null only for an absent optional template; a missing required one is raised by
     * c.required. A parse error is reported against the same key.
     */
    private static Template template(Cfg c, String key, boolean required) {
        String source = required ? c.required(key, MAX_TEMPLATE) : c.string(key, null, MAX_TEMPLATE);
        if (source == null) {
            return null;
        }
        try {
            return Template.parse(source);
        } catch (IllegalArgumentException e) {
            throw c.bad(key, e.getMessage());
        }
    }

    /**
     * The schema key must appear exactly when the format is JSON_SCHEMA. With another format its
     * presence is refused, and with JSON_SCHEMA it must be an object. Its rendered JSON text is
     * capped at MAX_TEMPLATE characters.
     */
    private static String schema(Cfg c, AiService.ResponseFormat format) {
        Object schema = c.raw("jsonSchema");
        if (format != AiService.ResponseFormat.JSON_SCHEMA) {
            if (schema != null) {
                throw c.bad("jsonSchema", "goes with responseFormat JSON_SCHEMA");
            }
            return null;
        }
        if (!(schema instanceof Map)) {
            throw c.bad("jsonSchema", "must be a JSON schema object");
        }
        String text = Json.render(schema);
        if (text.length() > MAX_TEMPLATE) {
            throw c.bad("jsonSchema", "is longer than " + MAX_TEMPLATE + " characters");
        }
        return text;
    }

    /**
     * True when either template references the event; this decides whether the connection's
     * allowEventData flag matters at all.
     */
    boolean usesEvent() {
        return message.usesEvent() || instructions != null && instructions.usesEvent();
    }

    /**
     * Names the field to blame, preferring message when both templates use the event.
     */
    private String eventField() {
        return message.usesEvent() ? "message" : "instructions";
    }

    /**
     * Adds a diagnostic only when the AI module is present, a template uses the event, the
     * disclosure can be read, and it forbids event data. A missing module or a disclosure failure
     * adds nothing at this point.
     */
    void check(Services services, List<PipelineService.Diagnostic> out) {
        AiService ai = services.ai().orElse(null);
        if (ai == null || !usesEvent()) {
            return;
        }
        AiService.Disclosure d;
        try {
            d = ai.disclosure(services.invocation(), connectionId);
        } catch (Failure failure) {
            return;
        }
        if (!d.allowEventData()) {
            out.add(Graph.error(null, id, null, eventField(), notAllowed()));
        }
    }

    private static String notAllowed() {
        return "the AI connection does not allow event data in prompts: "
                + "use only {meta.\u2026} placeholders";
    }

    /**
     * Only a failure from call goes through onError. A StageFailure from place, for a target that
     * cannot be set, leaves accept directly.
     */
    @Override
    void accept(Run run, String from, Object event, Out out) {
        AiService.Completion done;
        try {
            done = call(run, event);
        } catch (StageFailure failure) {
            recover(run, event, failure, out);
            return;
        }
        // A JSON reply is parsed into event values; otherwise the raw text becomes the result.
        Object result = done.json() != null ? Json.parse(done.json()) : done.text();
        if (run.dryRun) {
            // In a dry run the tokens spent are recorded in the stage's note.
            noteTokens(run, done.usage());
        }
        out.emit("out", place(event, result), Map.of("ai", metadata(done)));
    }

    /**
     * Every Failure from the disclosure or the completion is wrapped by failed into a
     * StageFailure, the one kind that accept hands to recover. The event-data rule is enforced
     * again here, so a run refuses with INVALID_CONFIGURATION even if check was never run.
     */
    private AiService.Completion call(Run run, Object event) {
        AiService ai = run.services().ai().orElseThrow(() -> failed(
                AiService.Code.UNAVAILABLE.failure("the AI connections module is not running")));
        try {
            AiService.Disclosure d = ai.disclosure(run.services().invocation(), connectionId);
            if (!d.allowEventData() && usesEvent()) {
                throw AiService.Code.INVALID_CONFIGURATION.failure(notAllowed());
            }
            // The connection's redaction and the pipeline's own both apply
            // before the event is sent.
            Object masked = Redaction.of(d.redactPaths()).and(run.redaction).apply(event);
            return ai.complete(run.services().invocation(), connectionId, request(run, masked));
        } catch (Failure failure) {
            throw failed(failure);
        }
    }

    /**
     * Both templates render from the masked event, not the raw one. A system text that renders
     * blank is sent as null, and the message always goes as the single USER message.
     */
    private AiService.Request request(Run run, Object masked) {
        String system = instructions == null ? null : instructions.render(masked, run.meta());
        String text = message.render(masked, run.meta());
        return new AiService.Request(model, system == null || system.isBlank() ? null : system,
                List.of(new AiService.Message(AiService.Role.USER, text)),
                format, jsonSchema, maxOutputTokens, temperature, timeoutMs);
    }

    /** Keeps an {@link AiService} failure and marks which code it was. */
    private static StageFailure failed(Failure failure) {
        // Prefixes the message with the code name unless it already starts with it. With code
        // UNAVAILABLE, the text "module down" becomes "UNAVAILABLE: module down", while
        // "UNAVAILABLE: module down" is kept as it is. The code name is also stored in the
        // failure's details under "code".
        AiService.Code code = AiService.Code.of(failure);
        String message = failure.getMessage();
        if (message == null || !message.startsWith(code.name() + ":")) {
            message = code.name() + ": " + message;
        }
        return new StageFailure(message, Map.of("code", code.name()));
    }

    /** Applies {@code onError} to a failed call. */
    private void recover(Run run, Object event, StageFailure failure, Out out) {
        // PASS and NULL record a diagnostic and still emit on out; with NULL and no target, the
        // emitted event is null itself.
        switch (onError) {
            case "PASS" -> {
                run.diagnostic(id, failure.getMessage() + "; the event passed unchanged");
                out.emit("out", event);
            }
            case "NULL" -> {
                run.diagnostic(id, failure.getMessage() + "; the result was set to null");
                out.emit("out", place(event, null));
            }
            default -> throw failure;
        }
    }

    /**
     * Without a target, the value replaces the event. With one, a copy of the event receives the
     * value at that path, so the incoming event is not changed. A path that Paths.set rejects
     * becomes a StageFailure.
     */
    private Object place(Object event, Object value) {
        if (target == null) {
            return value;
        }
        try {
            return Paths.set(Paths.copy(event), target, value);
        } catch (IllegalArgumentException e) {
            throw new StageFailure(e.getMessage());
        }
    }

    /**
     * Builds the ai metadata with numbers as BigDecimal and keys in insertion order: model, then
     * usage with inputTokens and outputTokens, then latencyMs.
     */
    private static Map<String, Object> metadata(AiService.Completion done) {
        Map<String, Object> usage = new LinkedHashMap<>();
        usage.put("inputTokens", BigDecimal.valueOf(done.usage().inputTokens()));
        usage.put("outputTokens", BigDecimal.valueOf(done.usage().outputTokens()));
        Map<String, Object> ai = new LinkedHashMap<>();
        ai.put("model", done.model());
        ai.put("usage", usage);
        ai.put("latencyMs", BigDecimal.valueOf(done.latencyMs()));
        return ai;
    }

    /** Adds this call to what the stage has already spent in this run. */
    private void noteTokens(Run run, AiService.Usage usage) {
        // Starts from this call alone and adds the counts of an existing note that matches TOKENS
        // in full. For example, the note "2 model calls used 300 input and 40 output tokens" plus
        // a call of 100 and 10 becomes "3 model calls used 400 input and 50 output tokens". A note
        // in any other form is overwritten, counting from 1.
        long calls = 1;
        long input = usage.inputTokens();
        long output = usage.outputTokens();
        String previous = run.notes.get(id);
        Matcher m = previous == null ? null : TOKENS.matcher(previous);
        if (m != null && m.matches()) {
            calls += Long.parseLong(m.group(1));
            input += Long.parseLong(m.group(2));
            output += Long.parseLong(m.group(3));
        }
        // This wording must stay in step with TOKENS, including the singular "call" for a count of
        // 1, or later calls stop adding to it.
        run.notes.put(id, calls + (calls == 1 ? " model call used " : " model calls used ")
                + input + " input and " + output + " output tokens");
    }
}
