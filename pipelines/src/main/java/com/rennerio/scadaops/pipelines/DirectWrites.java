/*
 * Performs a write stage's delivery inline instead of queueing it, then emits the outcome on the
 * stage's success or failure output. write handles dry runs and routes errors. perform chooses the
 * call by stage type: HTTP requests are built and sent here, while database, object, message and
 * file writes reuse the stage's own Destination on a single delivery item built for the call.
 * Every emitted value wraps the original event with either a result map, whose numbers are
 * BigDecimal, or an error map.
 */
package com.rennerio.scadaops.pipelines;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the queue-free write stages: the same HTTP/database/message calls the
 * target of a straight-through delivery does, performed inline.
 */
final class DirectWrites {

    /**
     * The output names used for emitting; write sends to FAILURE only when something is connected
     * to it.
     */
    static final String SUCCESS = "success";
    static final String FAILURE = "failure";

    /**
     * Cap on a response body kept in a result: 65,536 characters. A longer body is cut to this
     * length and is not parsed as JSON.
     */
    static final int MAX_BODY_CHARS = 64 * 1024;

    private DirectWrites() {
    }

    /** A failed direct write; carries result fields already gathered. */
    static final class Failed extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * Fields gathered before the failure, such as an HTTP status and body. write merges them
         * into the error map after stage and message, so a detail key with either of those names
         * replaces it.
         */
        private final transient Map<String, Object> detail;

        Failed(String message) {
            this(message, Map.of());
        }

        Failed(String message, Map<String, Object> detail) {
            super(message);
            this.detail = detail;
        }
    }

    /**
     * In a dry run the suppressed write is recorded through run.suppressed, and a success with
     * result {suppressed: true} is emitted without contacting the target.
     */
    static void write(WriteStages.Queued stage, Run run, String target, String payload,
                      Object event, Stage.Out out) {
        if (run.dryRun) {
            run.suppressed(stage.id, stage.describe(target, payload, event));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("suppressed", true);
            out.emit(SUCCESS, success(event, result));
            return;
        }
        try {
            Map<String, Object> result = perform(stage, run, target, payload);
            out.emit(SUCCESS, success(event, result));
        } catch (Failed failed) {
            // The error map holds stage, the scrubbed message, then the failure's own detail
            // fields.
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("stage", stage.id);
            error.put("message", run.scrub(failed.getMessage()));
            error.putAll(failed.detail);
            // With nothing wired to the failure output, the same message and map are thrown as a
            // StageFailure instead of being emitted.
            if (!out.connected(FAILURE)) {
                throw new StageFailure(error.get("message").toString(), error);
            }
            Map<String, Object> wrapped = new LinkedHashMap<>();
            wrapped.put("event", event);
            wrapped.put("error", error);
            out.emit(FAILURE, wrapped);
        }
    }

    private static Map<String, Object> success(Object event, Map<String, Object> result) {
        Map<String, Object> wrapped = new LinkedHashMap<>();
        wrapped.put("event", event);
        wrapped.put("result", result);
        return wrapped;
    }

    private static Map<String, Object> perform(WriteStages.Queued stage, Run run,
                                               String target, String payload) throws Failed {
        if (stage instanceof WriteStages.WriteHttp http) {
            return http(http, run, target, payload);
        }
        // The database and message brokers deliver through the queue's own
        // Destinations; route the one item to them directly.
        DeliveryStore.Item item = new DeliveryStore.Item(0, run.pipelineId, run.invocationId,
            stage.id, payload, 0, run.now(), null, target);
        // The item built above exists only for this call and is handed straight to the stage's
        // destination.
        Destination destination = stage.direct(run.env);
        // Object destinations build the whole result themselves and bypass the DELIVERED check
        // below.
        if (destination instanceof ObjectStages.ObjectDestination objects) {
            return objects.direct(item);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        Destination.Outcome outcome;
        if (destination instanceof SqlDestination sql) {
            // deliver reports the affected row count through this one-element array.
            int[] rows = new int[1];
            outcome = sql.deliver(List.of(item), rows);
            result.put("rowsAffected", BigDecimal.valueOf(rows[0]));
        } else if (destination instanceof Messaging.Publish publish) {
            Messaging.Sent sent = publish.send(item);
            outcome = sent.outcome();
            // NATS results report the subject, with the receipt's offset as sequence (null without
            // a receipt). Every other broker reports the target as topic.
            if (stage instanceof WriteStages.WriteNats) {
                result.put("subject", target);
                Long sequence = sent.receipt() == null ? null : sent.receipt().offset();
                result.put("sequence", sequence == null ? null : BigDecimal.valueOf(sequence));
            } else {
                result.put("topic", target);
            }
            // MQTT results add the stage's qos. Other non-NATS brokers add partition and offset
            // when a receipt exists, each null if the receipt lacks it.
            if (stage instanceof WriteStages.WriteMqtt mqtt) {
                result.put("qos", BigDecimal.valueOf(mqtt.qos));
            } else if (sent.receipt() != null && !(stage instanceof WriteStages.WriteNats)) {
                Integer partition = sent.receipt().partition();
                Long offset = sent.receipt().offset();
                result.put("partition", partition == null ? null : BigDecimal.valueOf(partition));
                result.put("offset", offset == null ? null : BigDecimal.valueOf(offset));
            }
        } else {
            // Any other destination is reported as a file write, with the target under file.
            outcome = destination.deliver(List.of(item));
            result.put("file", target);
        }
        // Anything other than DELIVERED becomes a Failed with the destination's message and no
        // detail.
        if (outcome.status() != Destination.Status.DELIVERED) {
            throw new Failed(outcome.message());
        }
        return result;
    }

    private static Map<String, Object> http(WriteStages.WriteHttp stage, Run run,
                                            String target, String payload) throws Failed {
        // A resolved target takes precedence over the source text of the stage's URL.
        String url = target != null ? target : stage.url.source();
        HttpRequest.Builder request;
        // URI.create and method reject a malformed URL or method with IllegalArgumentException,
        // which is turned into a failure of this write.
        try {
            request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMillis(stage.timeoutMs))
                .header("Content-Type", "application/json")
                .method(stage.method, HttpRequest.BodyPublishers.ofString(payload));
        } catch (IllegalArgumentException invalid) {
            throw new Failed("invalid request: " + invalid.getMessage());
        }
        // Stage headers are added before Authorization. The builder appends headers, so a
        // configured Authorization header is sent alongside the bearer one.
        stage.headers.forEach(request::header);
        // The bearer secret is resolved on every call. No header is added when the stage names
        // none or the lookup returns null.
        String token = stage.bearer == null ? null : run.services().secret(stage.bearer);
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        java.net.http.HttpResponse<String> response;
        try {
            response = run.env.http().send(request.build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException failure) {
            throw new Failed("I/O failure: " + HttpDestination.describe(failure));
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored so code further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new Failed("interrupted");
        } catch (IllegalArgumentException invalid) {
            throw new Failed("invalid request: " + invalid.getMessage());
        }
        int status = response.statusCode();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", BigDecimal.valueOf(status));
        result.put("body", body(response.body()));
        // Only a 2xx status succeeds. For example, a 503 fails with the message "HTTP 503" and
        // carries the status and parsed body as detail to the failure output.
        if (status >= 200 && status < 300) {
            return result;
        }
        throw new Failed("HTTP " + status, result);
    }

    /** The response body, parsed as JSON when possible; an over-long body stays truncated text. */
    private static Object body(String text) {
        // An empty or missing body is reported as null.
        if (text == null || text.isEmpty()) {
            return null;
        }
        // Truncation happens before parsing, so a 70,000-character JSON body comes back as its
        // first 65,536 characters of raw text.
        if (text.length() > MAX_BODY_CHARS) {
            return text.substring(0, MAX_BODY_CHARS);
        }
        try {
            return Json.parse(text);
        } catch (IllegalArgumentException notJson) {
            return text;
        }
    }
}
