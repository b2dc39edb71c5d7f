/*
 * Serves calls to a pipeline's API triggers. Spec validates and holds a trigger's options,
 * endpoint exposes them, and call runs one request from start to finish. A call resolves the
 * trigger in the compiled pipeline, checks the key for KEY triggers, and requires an active
 * pipeline. It then parses the body and takes one of ten permits shared by all calls to the same
 * pipeline and trigger. The run executes on its own virtual thread while the caller waits a second
 * beyond the trigger's timeout, and answer maps the finished run to an HTTP status with an
 * optional JSON body.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The code behind API triggers. One call runs the pipeline and answers with
 * what comes out of it.
 *
 * <p>Calls per trigger are capped: 429 once {@link #MAX_CONCURRENT} are in
 * flight.</p>
 */
final class ApiTrigger {

    private static final System.Logger LOG = System.getLogger(ApiTrigger.class.getName());

    /** Calls per trigger that may run before 429 instead of starting another. */
    private static final int MAX_CONCURRENT = 10;

    /** An API trigger's options. */
    record Spec(String authentication, UUID keySecretId, long timeoutMs,
                long maxBodyBytes, String response, String inputSchema)
            implements TriggerSpec.Options {

        /**
         * Used when maxBodyBytes is absent: 1048576 bytes. The accepted range is 2 to MAX_BODY,
         * which is 8388608.
         */
        static final long DEFAULT_MAX_BODY = 1024 * 1024;
        /** The schema stored on the trigger, in characters. */
        static final int MAX_SCHEMA = 64 * 1024;
        static final long MAX_BODY = 8 * 1024 * 1024;

        /**
         * KEY triggers must name a key secret and SESSION triggers must not, so keySecretId is
         * non-null exactly for KEY. timeoutMs defaults to 30000 within 100 to 120000, and response
         * is FIRST unless it is set to ARRAY.
         */
        static Spec parse(Cfg c) {
            String authentication = c.choice("authentication", "SESSION", "SESSION", "KEY");
            UUID key = c.uuid("keySecretId");
            if (authentication.equals("KEY") && key == null) {
                throw c.bad("keySecretId", "is required with KEY authentication");
            }
            if (authentication.equals("SESSION") && key != null) {
                throw c.bad("keySecretId", "is only used with KEY authentication");
            }
            long timeout = c.integer("timeoutMs", 30_000, 100, 120_000);
            long body = c.integer("maxBodyBytes", DEFAULT_MAX_BODY, 2, MAX_BODY);
            String response = c.choice("response", "FIRST", "FIRST", "ARRAY");
            return new Spec(authentication, key, timeout, body, response, schema(c));
        }

        /**
         * Optional: when absent, the result is null. When present, it must be an object whose
         * type, if given, is the string "object"; a schema without a type key is accepted. The
         * rendered text is capped at MAX_SCHEMA characters.
         */
        private static String schema(Cfg c) {
            Object schema = c.raw("inputSchema");
            if (schema == null) {
                return null;
            }
            if (!(schema instanceof Map<?, ?> map)) {
                throw c.bad("inputSchema", "must be a JSON Schema object");
            }
            Object type = map.get("type");
            if (type != null && !"object".equals(type)) {
                throw c.bad("inputSchema", "must describe an object (type: object)");
            }
            String text = Json.render(schema);
            if (text.length() > MAX_SCHEMA) {
                throw c.bad("inputSchema", "is longer than " + MAX_SCHEMA + " characters");
            }
            return text;
        }

        @Override
        public Set<UUID> secrets() {
            // Empty for SESSION triggers, since parse keeps keySecretId null for them.
            return keySecretId == null ? Set.of() : Set.of(keySecretId);
        }
    }

    /**
     * One semaphore per pipelineId/triggerId key. It is created on the first call with
     * MAX_CONCURRENT permits and shared by all later calls to that trigger.
     */
    private final Map<String, Semaphore> permits = new ConcurrentHashMap<>();

    /** The credential choice an endpoint needs; refused when the trigger is
     *  missing or not an API trigger. */
    static PipelineService.ApiEndpoint endpoint(PipelineEngine engine,
                                                UUID pipelineId, String triggerId) {
        // The cast holds because trigger only returns triggers of kind API.
        TriggerSpec trigger = trigger(engine.pipeline(pipelineId), triggerId);
        Spec spec = (Spec) trigger.options();
        return new PipelineService.ApiEndpoint(pipelineId, triggerId,
                spec.authentication(), spec.keySecretId(), spec.timeoutMs(),
                spec.maxBodyBytes(), spec.response());
    }

    /**
     * A pipeline with no compiled form gets the same NOT_FOUND as an unknown trigger id or a
     * trigger of another kind.
     */
    private static TriggerSpec trigger(PipelineEngine.Pipeline p, String triggerId) {
        GraphCompiler.Compiled compiled = p.compiled;
        TriggerSpec trigger = compiled == null ? null : compiled.triggers().get(triggerId);
        if (trigger == null || trigger.kind() != TriggerSpec.Kind.API) {
            throw new Failure(Failure.Code.NOT_FOUND, "No API trigger '" + triggerId + "'");
        }
        return trigger;
    }

    /**
     * Runs one trigger. Throws {@link Failure} for the refusals — an unknown
     * trigger, a disabled pipeline, a body over the API's limit.
     */
    PipelineService.ApiResult call(PipelineEngine engine, Services services,
                                   PipelineService.ApiCall call) {
        // Passes false for authenticated, so KEY triggers always check the key on this path.
        return call(engine, services, call, false);
    }

    /** @param authenticated the caller is already trusted, so the trigger's
     *                       KEY check steps aside. */
    PipelineService.ApiResult call(PipelineEngine engine, Services services,
                                   PipelineService.ApiCall call, boolean authenticated) {
        // The order of steps matters. A wrong key gets 401 before the pipeline's state is
        // revealed. The body is parsed before a permit is taken, so a body refused for size or
        // syntax never occupies one.
        PipelineEngine.Pipeline p = engine.pipeline(call.pipelineId());
        TriggerSpec trigger = trigger(p, call.triggerId());
        Spec spec = (Spec) trigger.options();
        if (!authenticated && spec.authentication().equals("KEY")
                && !keyMatches(services, spec, call.key())) {
            return new PipelineService.ApiResult(401, null, null,
                    "The key is missing or wrong");
        }
        if (!p.active()) {
            throw new Failure(Failure.Code.UNAVAILABLE, "The pipeline is disabled or not valid");
        }
        Object event = event(call.inputJson(), spec);
        // Refused, not queued.
        Semaphore permit = permits.computeIfAbsent(
                call.pipelineId() + "/" + call.triggerId(), k -> new Semaphore(MAX_CONCURRENT));
        // tryAcquire does not wait: with ten runs in flight, the eleventh call gets 429 at once.
        if (!permit.tryAcquire()) {
            return new PipelineService.ApiResult(429, null, null,
                    "More than " + MAX_CONCURRENT + " calls are running");
        }
        // The run goes to a thread of its own; the caller waits for it up to
        // its timeout.
        CompletableFuture<RunOptions> run = new CompletableFuture<>();
        long timeoutMs = spec.timeoutMs();
        // The permit is released when the run ends, not when the caller stops waiting, so a call
        // answered with 504 keeps its slot busy until the engine returns.
        Thread.ofVirtual().name("scadaops-pipelines-api").start(() -> {
            try {
                run.complete(engine.runApi(p, trigger, event, timeoutMs));
            } catch (Throwable error) {
                run.completeExceptionally(error);
            } finally {
                permit.release();
            }
        });
        // With the default timeout of 30000 ms, the caller waits at most 31000 ms. The extra
        // second lets the engine's own timeout, reported through timedOut or a TIMEOUT failure,
        // arrive before this wait gives up.
        try {
            // One second past the run's own timeout.
            return answer(run.get(timeoutMs + 1000, TimeUnit.MILLISECONDS), spec);
        } catch (TimeoutException timedOut) {
            return new PipelineService.ApiResult(504, null, null,
                    "The pipeline did not answer within its timeout");
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag before refusing, so code further up the stack still sees
            // it.
            Thread.currentThread().interrupt();
            throw new Failure(Failure.Code.UNAVAILABLE, "Interrupted");
        } catch (ExecutionException failed) {
            // A TIMEOUT failure from the engine becomes a 504 with its message. Any other Failure
            // is rethrown unchanged, and anything else is logged and replaced by an INDETERMINATE
            // failure.
            if (failed.getCause() instanceof Failure busy
                    && busy.code() == Failure.Code.TIMEOUT) {
                return new PipelineService.ApiResult(504, null, null, busy.getMessage());
            }
            if (failed.getCause() instanceof Failure failure) {
                throw failure;
            }
            LOG.log(System.Logger.Level.ERROR, "API trigger call failed", failed.getCause());
            throw new Failure(Failure.Code.INDETERMINATE, "The pipeline failed");
        }
    }

    /** A key is stored as a secret; the caller's is compared without leaking
     *  how much of it is right. */
    private static boolean keyMatches(Services services, Spec spec, String key) {
        // An empty or absent key fails before the secret is read.
        if (key == null || key.isEmpty()) {
            return false;
        }
        // Unreadable reads as a mismatch, with a warning naming the cause.
        String expected = services.secret(spec.keySecretId());
        if (expected == null || expected.isEmpty()) {
            LOG.log(System.Logger.Level.WARNING,
                    "API trigger key secret " + spec.keySecretId()
                            + " is missing or unreadable");
            return false;
        }
        // Both sides are hashed first, so isEqual always compares two 32-byte digests, whatever
        // the lengths of the stored and supplied keys.
        return MessageDigest.isEqual(digest(expected), digest(key));
    }

    /**
     * SHA-256 is required on every Java platform, so the NoSuchAlgorithmException branch is not
     * expected to be reached.
     */
    private static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The event a call carries: its JSON body, or an empty object when there is
     * none.
     */
    private static Object event(String inputJson, Spec spec) {
        // The size limit counts UTF-8 bytes, not characters: a character outside ASCII counts two
        // or more bytes toward maxBodyBytes. Parse errors are reported with a "body:" prefix.
        if (inputJson == null || inputJson.isBlank()) {
            return new LinkedHashMap<String, Object>();
        }
        if (inputJson.getBytes(StandardCharsets.UTF_8).length > spec.maxBodyBytes()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "The body is larger than " + spec.maxBodyBytes() + " bytes");
        }
        try {
            return Json.parse(inputJson);
        } catch (IllegalArgumentException invalid) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "body: " + invalid.getMessage());
        }
    }

    /** Turns a finished run into the HTTP-style answer of the call. */
    private static PipelineService.ApiResult answer(RunOptions done, Spec spec) {
        // The checks run in a fixed order. First comes a raise from a validation stage (500 with
        // that stage's last error), then the run's timeout (504), then a full delivery queue
        // (503), then no output (204), and only then 200. invocationId is null when the run record
        // is absent.
        UUID invocationId = done.run == null ? null : done.run.invocationId;
        String raisedBy = ValidationStages.raisedBy(done.compiled, done.result);
        if (raisedBy != null) {
            String message = done.result.stages().get(raisedBy).lastError;
            return new PipelineService.ApiResult(500, null, invocationId, message);
        }
        if (done.timedOut()) {
            return new PipelineService.ApiResult(504, null, invocationId,
                    "The pipeline stopped at its timeout");
        }
        if (done.queueFull) {
            return new PipelineService.ApiResult(503, null, invocationId,
                    "The pipeline's delivery queue is full; nothing was written");
        }
        List<Object> answers = done.answers;
        if (answers.isEmpty()) {
            return new PipelineService.ApiResult(204, null, invocationId, null);
        }
        // With answers [a, b], FIRST returns a and ARRAY returns [a, b].
        Object body = spec.response().equals("ARRAY") ? answers : answers.getFirst();
        return new PipelineService.ApiResult(200, Json.render(body), invocationId, null);
    }
}
