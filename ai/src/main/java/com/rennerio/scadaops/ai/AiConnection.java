/*
 * Sends a completion request to a configured AI provider and tracks the connection's health and
 * counters. A call checks and narrows the request into a Prompt, asks the Quota to admit it, then
 * exchange sends it with retries and backoff inside the invocation's deadline. The answer is
 * parsed, its tokens are charged, any JSON output is checked against the request's schema, and
 * every call, whatever its outcome, goes to the call log. Failures are mapped to AiService codes
 * and passed to failed, which moves the shared health, message and since fields. Those fields are
 * guarded by the object's monitor, while the counters are atomics that status reads for display.
 */
package com.rennerio.scadaops.ai;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.ai.AiCallLog;
import com.rennerio.scadaops.sdk.ai.AiService;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;

import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/// One running AI connection: the transport behind
/// [com.rennerio.scadaops.sdk.ai.AiService].
///
/// The connection bounds the prompt before sending, retries within the call's
/// deadline, applies the operator's quota, and maps a provider's failure to an
/// [AiService.Code]. Failures arrive as [Failure].
final class AiConnection {

    private static final System.Logger LOG = System.getLogger(AiConnection.class.getName());

    /**
     * Upper bound on a provider-requested wait; a Retry-After of 300 seconds is obeyed as 60.
     */
    static final Duration MAX_RETRY_AFTER = Duration.ofSeconds(60);
    /**
     * First computed backoff, doubled per attempt until MAX_BACKOFF; used only when the provider
     * gave no retry hint.
     */
    static final Duration FIRST_BACKOFF = Duration.ofMillis(500);
    static final Duration MAX_BACKOFF = Duration.ofSeconds(8);

    final UUID id;
    final Digest revision;
    final AiSettings settings;

    /**
     * Built from settings in the constructor, so a connection's provider API is fixed for its
     * lifetime.
     */
    private final Api api;
    private final Api.Keys keys;
    private final HttpClient http;
    private final Clock clock;
    private final Sleeper sleeper;
    private final Quota quota;
    private final CallLog log;

    /**
     * Lifetime counters, read without the monitor by status(); requests counts attempts, not
     * calls, so a call retried twice adds three.
     */
    private final AtomicLong requests = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();
    private final AtomicLong rateLimited = new AtomicLong();
    private final AtomicLong inputTokens = new AtomicLong();
    private final AtomicLong outputTokens = new AtomicLong();

    /**
     * Health, message, since and lastSuccess are read and written only in synchronized methods so
     * a status snapshot sees them together; health stays null until a call or probe moves it.
     */
    private ConnectorProvider.Health health;
    private String message;
    private Instant since;
    private Instant lastSuccess;

    AiConnection(UUID id, Digest revision, AiSettings settings, Api.Keys keys, HttpClient http,
                 Clock clock, Sleeper sleeper, CallLog log) {
        this.id = id;
        this.revision = revision;
        this.settings = settings;
        this.api = Api.of(settings);
        this.keys = keys;
        this.http = http;
        this.clock = clock;
        this.sleeper = sleeper;
        // Request and daily token limits come from settings; the quota reads time from the same
        // clock as the rest of the connection.
        this.quota = new Quota(settings.requestsPerMinute(), settings.tokensPerDay(), clock);
        this.log = log;
        // Set at construction so connectionStatus can report a since value before the first check.
        this.since = clock.instant();
    }

    // --- calls -----------------------------------------------------------

    AiService.Completion complete(Invocation invocation, AiService.Request request) {
        // Ordinary calls pass probe=false, so configuration errors and local quota refusals leave
        // health unchanged.
        return call(invocation, request, false);
    }

    /// The shared path of [AiService.complete] and the health probe of a
    /// provider that does not list its models. The probe goes through the same
    /// bounds, the same quota and the same failure mapping.
    private AiService.Completion call(Invocation invocation, AiService.Request request,
                                      boolean probe) {
        long started = System.nanoTime();
        // A one-element array lets exchange report how many attempts ran even when it ends by
        // throwing, so a failed call is still logged with its count.
        int[] attempts = {0};
        Api.Parsed parsed = null;
        // Resolved before anything can throw so a call that fails validation is still logged with
        // a model name; it is replaced by the bounded model once the prompt is built.
        String model = request.model() != null ? request.model() : settings.defaultModel();
        try {
            Prompt prompt = prompt(request);
            model = prompt.model();
            admit();
            var timeout = Duration.ofMillis(timeoutMs(request));
            // The lambda rebuilds the provider request on every attempt, passing the current clock
            // instant.
            var response = exchange(invocation, now -> api.call(prompt, keys, now), timeout, attempts);
            parsed = read(response);
            // Tokens are charged before the JSON check, so an answer later rejected as malformed
            // still counts against the daily quota.
            counted(parsed);
            // JSON checking runs before succeeded(), so a malformed answer takes the failure path
            // instead of marking the connection healthy.
            String json = prompt.json() ? json(parsed, prompt) : null;
            long latency = elapsed(started);
            succeeded();
            // Prefers the model the provider says answered; on Azure that may differ from the
            // deployment name sent.
            String answered = parsed.model() != null ? parsed.model() : prompt.model();
            record(invocation, answered, parsed, latency, attempts[0], null);
            return new AiService.Completion(parsed.text(), json, parsed.stopReason(),
                    new AiService.Usage(parsed.inputTokens(), parsed.outputTokens()),
                    answered, latency);
        } catch (Failure failure) {
            AiService.Code code = AiService.Code.of(failure);
            // A cancellation is not the connection failing; anything else is.
            if (failure.code() != Failure.Code.CANCELED) {
                // Cancellations skip failed(), so they move neither the failure counter nor
                // health, but they are still written to the call log below.
                failed(code, failure.getMessage(), probe);
            }
            record(invocation, model, parsed, elapsed(started), attempts[0], code);
            // The original failure is rethrown unchanged, so the caller sees the same code that
            // was logged and stored.
            throw failure;
        }
    }

    /// The request after every bound is applied — the prompt a provider sees.
    private Prompt prompt(AiService.Request request) {
        // A disabled connection fails before any bound, quota or network step is applied.
        if (!settings.enabled()) {
            throw AiService.Code.INVALID_CONFIGURATION
                    .failure("the connection is disabled");
        }
        long chars = request.chars();
        if (chars > settings.maxInputChars()) {
            throw AiService.Code.INVALID_CONFIGURATION.failure("the prompt has " + chars
                    + " characters, more than the connection's maxInputChars ("
                    + settings.maxInputChars() + ")");
        }
        String model = model(request);
        Object schema = schema(request);
        int maxOutput = settings.maxOutputTokens();
        if (request.maxOutputTokens() != null) {
            if (request.maxOutputTokens() < 1) {
                throw AiService.Code.INVALID_CONFIGURATION
                        .failure("maxOutputTokens must be at least 1");
            }
            // The request can only lower the connection's cap: with a cap of 4096, a request for
            // 10000 sends 4096 and a request for 256 sends 256.
            maxOutput = Math.min(maxOutput, request.maxOutputTokens());
        }
        Double temperature = request.temperature();
        // Written as a negated range test so NaN, which fails both comparisons, is rejected too.
        if (temperature != null && !(temperature >= 0d && temperature <= 2d)) {
            throw AiService.Code.INVALID_CONFIGURATION.failure("temperature must be 0 to 2");
        }
        return new Prompt(model, request.instructions(), request.messages(),
                request.responseFormat(), schema, maxOutput, temperature);
    }

    /// An Azure deployment fixes the model; on every other API the request's
    /// model, else the connection's default, is used — or the request cannot
    /// be sent at all.
    private String model(AiService.Request request) {
        if (settings.provider() == AiSettings.Provider.AZURE_OPENAI) {
            return settings.deployment();
        }
        String model = request.model() != null ? request.model() : settings.defaultModel();
        if (model == null || model.isBlank()) {
            throw AiService.Code.INVALID_CONFIGURATION.failure("no model: fill in Default model "
                    + "on the AI connection, or name a model where it is used");
        }
        // Names over 256 characters or containing control characters are refused before they reach
        // the outgoing request.
        if (model.length() > 256 || model.chars().anyMatch(Character::isISOControl)) {
            throw AiService.Code.INVALID_CONFIGURATION.failure("the model name is not valid");
        }
        return model;
    }

    /**
     * Returns null when the request has no schema; otherwise the parsed schema after SchemaCheck
     * accepts its shape, so a bad schema fails before anything is sent.
     */
    private static Object schema(AiService.Request request) {
        if (request.jsonSchema() == null) {
            return null;
        }
        Object schema;
        try {
            schema = Json.parse(request.jsonSchema());
        } catch (IllegalArgumentException e) {
            throw AiService.Code.INVALID_CONFIGURATION
                    .failure("jsonSchema is not JSON: " + e.getMessage());
        }
        String problem = SchemaCheck.schemaProblem(schema);
        if (problem != null) {
            throw AiService.Code.INVALID_CONFIGURATION.failure("jsonSchema " + problem);
        }
        return schema;
    }

    /// The per-attempt bound: the request's own if it names one, otherwise the
    /// connection's.
    private long timeoutMs(AiService.Request request) {
        Long requested = request.timeoutMs();
        if (requested == null) {
            return settings.timeoutMs();
        }
        // The upper limit of 600000 ms lets a single attempt run for at most ten minutes.
        if (requested < 1 || requested > 600_000L) {
            throw AiService.Code.INVALID_CONFIGURATION.failure("timeoutMs must be 1 to 600000");
        }
        return requested;
    }

    /// Refuse the call if the quota does not admit it.
    private void admit() {
        // The quota returns a refusal text, or null when the call may proceed.
        String refused = quota.admit();
        if (refused != null) {
            throw AiService.Code.CAPACITY_EXHAUSTED.failure(refused);
        }
    }

    /**
     * Adds one parsed answer's tokens to the lifetime counters and charges their sum to the
     * quota's token allowance.
     */
    private void counted(Api.Parsed parsed) {
        inputTokens.addAndGet(parsed.inputTokens());
        outputTokens.addAndGet(parsed.outputTokens());
        quota.used(parsed.inputTokens() + parsed.outputTokens());
    }

    private Api.Parsed read(Http.Response response) {
        try {
            // The body is decoded as UTF-8 and handed to the provider-specific parser; a parse
            // error becomes UNAVAILABLE, since the provider's answer is at fault rather than the
            // request.
            var answer = Json.parse(new String(response.body(), StandardCharsets.UTF_8));
            return api.parse(answer);
        } catch (Api.Blocked blocked) {
            // A blocked prompt is reported as a configuration failure, with the provider's reason
            // cut to 64 characters.
            throw AiService.Code.INVALID_CONFIGURATION.failure(api.label()
                    + " blocked the prompt (" + bounded(blocked.getMessage(), 64) + ")");
        } catch (IllegalArgumentException e) {
            throw AiService.Code.UNAVAILABLE.failure(api.label() + "'s answer could not be read: "
                    + e.getMessage());
        }
    }

    /// The answer read as JSON and, when the request gave a schema, held to it.
    /// Re-rendered so the caller parses one stable form.
    private static String json(Api.Parsed parsed, Prompt prompt) {
        Object value;
        try {
            // Any surrounding code fence is removed first; an answer that then fails to parse is
            // reported as MALFORMED_OUTPUT.
            value = Json.parse(unfenced(parsed.text()));
        } catch (IllegalArgumentException e) {
            // When the stop reason shows the output limit was hit, the message says so, because
            // truncated JSON is the likely cause.
            String cut = truncated(parsed.stopReason()) ? " (it was cut at the output token limit)" : "";
            throw AiService.Code.MALFORMED_OUTPUT.failure("the model's answer is not JSON" + cut);
        }
        if (prompt.schema() != null) {
            String problem = SchemaCheck.check(value, prompt.schema());
            if (problem != null) {
                throw AiService.Code.MALFORMED_OUTPUT
                        .failure("the model's answer does not match the schema: " + problem);
            }
        }
        // Rendering the parsed value gives callers one normalized form instead of the model's own
        // spacing.
        return Json.render(value);
    }

    /// Some models wrap JSON in a code fence. Only a fence that is the whole
    /// answer is stripped.
    static String unfenced(String text) {
        String t = text.strip();
        // The length test keeps a lone ``` from counting as both fences; "```json\n{\"a\":1}\n```"
        // drops the first line and the closing fence and returns {"a":1}.
        if (t.startsWith("```") && t.endsWith("```") && t.length() >= 6) {
            int firstLine = t.indexOf('\n');
            // A fence with no newline, such as ```{}```, is returned whole, and its JSON parse
            // then fails.
            if (firstLine < 0) {
                return t;
            }
            return t.substring(firstLine + 1, t.length() - 3).strip();
        }
        return t;
    }

    private static boolean truncated(String reason) {
        // Stop reasons that mark an answer cut at the output token limit.
        return reason != null && List.of("length", "max_tokens", "MAX_TOKENS").contains(reason);
    }

    // --- the one attempt loop --------------------------------------------

    /// Send, and retry only failures worth repeating — all inside the call's
    /// deadline. Each attempt is bounded by the time left.
    Http.Response exchange(Invocation invocation, Function<Instant, Http.Prepared> request,
                           Duration perAttempt, int[] attempts) {
        // Retries count beyond the first try: retries=2 allows three attempts.
        int max = settings.retries() + 1;
        for (int attempt = 1; ; attempt++) {
            // Checked before every attempt, so a passed deadline or a cancellation ends the loop
            // before another send.
            Duration left = remaining(invocation);
            attempts[0] = attempt;
            requests.incrementAndGet();
            // Each attempt gets the smaller of the per-attempt timeout and the time left; with 10
            // s per attempt and 3 s left, the attempt gets 3 s.
            Duration timeout = left.compareTo(perAttempt) < 0 ? left : perAttempt;
            var response = Http.send(http, request.apply(clock.instant()), timeout);
            if (response.ok()) {
                return response;
            }
            Failure failure = failure(response);
            // Non-retryable failures and the last allowed attempt throw the mapped failure at
            // once.
            if (!retryable(response) || attempt >= max) {
                throw failure;
            }
            Duration wait = backoff(attempt, response);
            // The remaining time is read again after the failed attempt, because that attempt used
            // part of it.
            if (wait.compareTo(remaining(invocation)) >= 0) {
                // Waiting would pass the deadline: report the provider's
                // failure now rather than a late timeout.
                throw failure;
            }
            pause(wait);
        }
    }

    /**
     * Returns the time left until the invocation's deadline, throwing instead when the invocation
     * is already canceled or out of time.
     */
    private Duration remaining(Invocation invocation) {
        // check() throws the call's own failure (cancellation or timeout).
        try {
            invocation.check(clock);
        } catch (Failure failure) {
            if (failure.code() == Failure.Code.TIMEOUT) {
                // The invocation's own timeout is rethrown under the AI TIMEOUT code, so callers
                // see one code family; other failures, such as a cancellation, pass through
                // unchanged.
                throw AiService.Code.TIMEOUT.failure("the call's deadline passed");
            }
            throw failure;
        }
        return Duration.between(clock.instant(), invocation.deadline());
    }

    private void pause(Duration wait) {
        try {
            sleeper.sleep(wait);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the resulting CANCELED failure is not counted
            // against the connection's health by call().
            Thread.currentThread().interrupt();
            throw new Failure(Failure.Code.CANCELED, "interrupted");
        }
    }

    /// Retried: a transport timeout or an unreachable provider, 408, 429 and
    /// 5xx. Other statuses answer the same for every identical request.
    private static boolean retryable(Http.Response response) {
        // Status 0 means no HTTP answer arrived; only a transport timeout or an unreachable
        // provider is retried, never an oversized answer or an interrupt.
        if (response.status() == 0) {
            return response.transport() == Http.Transport.TIMEOUT
                    || response.transport() == Http.Transport.UNREACHABLE;
        }
        int s = response.status();
        return s == 408 || s == 429 || s >= 500;
    }

    /// The wait before the next attempt: the provider's `retry-after-ms` or
    /// `Retry-After` when it gave one, capped at [#MAX_RETRY_AFTER]; otherwise
    /// an exponential schedule with jitter, capped at [#MAX_BACKOFF].
    Duration backoff(int attempt, Http.Response response) {
        Duration after = retryAfter(response);
        if (after != null) {
            return after.compareTo(MAX_RETRY_AFTER) > 0 ? MAX_RETRY_AFTER : after;
        }
        // The shift is capped at 10 so a large attempt number cannot overflow: attempt 1 gives 500
        // ms, 2 gives 1000, 5 gives 8000, and attempt 12 shifts by 10 and is capped at 8000.
        long base = FIRST_BACKOFF.toMillis() << Math.min(attempt - 1, 10);
        long capped = Math.min(base, MAX_BACKOFF.toMillis());
        // Up to a fifth is subtracted, so attempt 1 waits 400 to 500 ms and a capped attempt waits
        // 6400 to 8000 ms.
        long jitter = ThreadLocalRandom.current().nextLong(capped / 5 + 1);
        return Duration.ofMillis(capped - jitter);
    }

    private Duration retryAfter(Http.Response response) {
        String ms = response.header("retry-after-ms");
        // The millisecond header wins when it holds one to nine digits; anything else there is
        // ignored and Retry-After is tried.
        if (ms != null && ms.strip().matches("[0-9]{1,9}")) {
            return Duration.ofMillis(Long.parseLong(ms.strip()));
        }
        String value = response.header("retry-after");
        if (value == null) {
            return null;
        }
        String v = value.strip();
        if (v.matches("[0-9]{1,6}")) {
            return Duration.ofSeconds(Long.parseLong(v));
        }
        if (v.matches("[0-9]{1,6}\\.[0-9]+")) {
            // Fractional seconds are accepted: "2.5" becomes 2500 ms.
            return Duration.ofMillis((long) (Double.parseDouble(v) * 1000));
        }
        try {
            Instant at = ZonedDateTime.parse(v, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
            // An HTTP date is turned into a wait from now; a date already past gives a zero wait
            // rather than a negative one.
            Duration d = Duration.between(clock.instant(), at);
            return d.isNegative() ? Duration.ZERO : d;
        } catch (DateTimeParseException e) {
            return null; // a value we cannot read is ignored, not obeyed badly
        }
    }

    // --- failures, health and diagnostics --------------------------------

    /// Map an unsuccessful exchange to the code its cause deserves. The
    /// provider's type and message are bounded in the text.
    Failure failure(Http.Response response) {
        if (response.status() == 0) {
            return transport(response.transport());
        }
        int status = response.status();
        if (status == 429) {
            // Counted per 429 response, including ones that are later retried, so rateLimited can
            // exceed the number of failed calls.
            rateLimited.incrementAndGet();
        }
        var info = info(response);
        // The head reads as the API label, the status and the provider's error type if it passed
        // the filter in info(), for example a label followed by "429 rate_limit_error".
        String head = api.label() + " " + status
                + (info.type() == null ? "" : " " + bounded(info.type(), 64));
        if (status == 401 || status == 403) {
            return AiService.Code.PERMISSION_DENIED
                    .failure(head + ": the provider refused the credentials");
        }
        if (status == 404) {
            return AiService.Code.INVALID_CONFIGURATION.failure(head
                    + (info.message() == null ? ": unknown model or deployment"
                       : ": " + bounded(info.message(), 200)));
        }
        if (status == 408) {
            return AiService.Code.TIMEOUT.failure(head + ": the provider timed out");
        }
        if (status == 429) {
            return AiService.Code.RATE_LIMITED.failure(head + ": the provider limited the rate");
        }
        if (status >= 500) {
            return AiService.Code.UNAVAILABLE.failure(head + ": the provider failed");
        }
        // The remaining 4xx statuses, such as 400 or 422, are treated as a problem with the
        // request or setup and are not retried.
        return AiService.Code.INVALID_CONFIGURATION
                .failure(head + ": the provider refused the request");
    }

    private Api.ErrorInfo info(Http.Response response) {
        Object answer;
        try {
            // A body that is not JSON is passed on as null; the API adapter still gets the raw
            // response to draw error details from.
            answer = Json.parse(new String(response.body(), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            answer = null;
        }
        var info = api.error(answer, response);
        // A type outside a plain alphabet, or longer than 64 characters, is
        // dropped.
        String type = info.type() != null && info.type().matches("[A-Za-z0-9_.:-]{1,64}")
                ? info.type() : null;
        return new Api.ErrorInfo(type, info.message());
    }

    private Failure transport(Http.Transport transport) {
        return switch (transport) {
            // Status-0 outcomes map to codes here; the default covers UNREACHABLE and any other
            // transport value.
            case TIMEOUT ->
                    AiService.Code.TIMEOUT.failure(api.label() + " did not answer in time");
            case TOO_LARGE ->
                    AiService.Code.UNAVAILABLE.failure(api.label() + "'s answer is larger than 8 MiB");
            // An interrupt during the send is a cancellation, which call() and probe() keep out of
            // health.
            case INTERRUPTED -> new Failure(Failure.Code.CANCELED, "interrupted");
            default -> AiService.Code.UNAVAILABLE.failure("cannot reach " + api.label());
        };
    }

    /// A diagnostic check. A provider that lists its models is asked for the
    /// listing; one that does not is answered by the smallest call.
    ConnectorProvider.Health probe(Invocation invocation) {
        if (!settings.enabled()) {
            return ConnectorProvider.Health.DISCONNECTED;
        }
        if (api.lists()) {
            try {
                // The listing probe gets at most 30 s per attempt, even when the connection allows
                // longer calls.
                Duration timeout = Duration.ofMillis(Math.min(settings.timeoutMs(), 30_000));
                // The listing goes through the retry loop only, so it passes neither the quota nor
                // the call log, and its attempt count is discarded.
                exchange(invocation, now -> api.listing(keys, now), timeout, new int[1]);
                succeeded();
                return ConnectorProvider.Health.CONNECTED;
            } catch (Failure failure) {
                if (failure.code() == Failure.Code.CANCELED) {
                    throw failure;
                }
                // Passed with probe=true, so even a configuration failure marks the connection
                // DISCONNECTED.
                failed(AiService.Code.of(failure), failure.getMessage(), true);
                return checked();
            }
        }
        try {
            // This probe runs as a full call, so it is admitted by the quota, charged tokens and
            // logged like any completion.
            call(invocation, probeRequest(), true);
            return ConnectorProvider.Health.CONNECTED;
        } catch (Failure failure) {
            if (failure.code() == Failure.Code.CANCELED) {
                throw failure;
            }
            // the detail was stored by the call
            return checked();
        }
    }

    /// The probe's own prompt: one output token, with nothing of the caller's
    /// in it.
    private static AiService.Request probeRequest() {
        // The request asks for one output token in plain text with a fixed "ping" message and
        // leaves the model to the connection's default.
        return new AiService.Request(null, null,
                List.of(new AiService.Message(AiService.Role.USER, "ping")),
                AiService.ResponseFormat.TEXT, null, 1, null, null);
    }

    /**
     * since moves only when health changes to CONNECTED, so repeated successes keep the time the
     * connection first recovered; the last failure message is cleared.
     */
    private synchronized void succeeded() {
        lastSuccess = clock.instant();
        if (health != ConnectorProvider.Health.CONNECTED) {
            health = ConnectorProvider.Health.CONNECTED;
            since = lastSuccess;
        }
        message = null;
    }

    /// Record a failed call. Timeouts, an unavailable provider and refused
    /// credentials make the connection DISCONNECTED; throttling makes it
    /// DEGRADED. Only a diagnostic probe moves health on a configuration
    /// failure or an exhausted local quota. Malformed output never moves it.
    private synchronized void failed(AiService.Code code, String text, boolean probe) {
        // The failure counter and the warning log grow on every failure, including ones that leave
        // health unchanged.
        failures.incrementAndGet();
        var next = switch (code) {
            case TIMEOUT, UNAVAILABLE, PERMISSION_DENIED -> ConnectorProvider.Health.DISCONNECTED;
            case RATE_LIMITED -> ConnectorProvider.Health.DEGRADED;
            case CAPACITY_EXHAUSTED -> probe ? ConnectorProvider.Health.DEGRADED : null;
            case INVALID_CONFIGURATION -> probe ? ConnectorProvider.Health.DISCONNECTED : null;
            case MALFORMED_OUTPUT -> null; // the model failed; the connection did not
        };
        LOG.log(System.Logger.Level.WARNING, "AI connection " + id + " call failed: " + text);
        if (next == null) {
            return;
        }
        // since records when the current state began, so a repeated failure of the same kind keeps
        // the earlier time but replaces the message.
        if (health != next) {
            since = clock.instant();
        }
        health = next;
        message = text;
    }

    /**
     * Writes one call-log entry for a finished call, succeeded or not: the outcome is "denied" for
     * refused credentials, the model name is cut to 256 characters, and tokens are 0 when no
     * answer was parsed.
     */
    private void record(Invocation invocation, String model, Api.Parsed parsed, long latencyMs,
                        int attempts, AiService.Code code) {
        String outcome = code == null ? "succeeded"
                : code == AiService.Code.PERMISSION_DENIED ? "denied" : "failed";
        log.add(new AiCallLog.Call(invocation.actorId(), invocation.correlationId(), id,
                settings.provider().name(), model == null ? null : bounded(model, 256),
                parsed == null ? 0L : parsed.inputTokens(),
                parsed == null ? 0L : parsed.outputTokens(), latencyMs, attempts, outcome,
                code == null ? null : code.name(), clock.instant()));
    }

    /// The health after a failed check; DISCONNECTED when none was recorded.
    private synchronized ConnectorProvider.Health checked() {
        // A probe whose failure left health unchanged, for example malformed output, still reports
        // DISCONNECTED when nothing had been recorded before.
        return health == null ? ConnectorProvider.Health.DISCONNECTED : health;
    }

    // --- lifecycle and state ---------------------------------------------

    /// The connection's health, or null when it has not been checked since it
    /// was (re)started.
    synchronized ConnectorProvider.Health health() {
        return health;
    }

    /**
     * Builds the displayed status from the counters and health under the monitor so health,
     * message and since come from the same moment; the LinkedHashMap keeps metrics in insertion
     * order.
     */
    synchronized ResourceStatus status() {
        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("provider", settings.provider().name());
        metrics.put("requests", requests.get());
        metrics.put("failures", failures.get());
        metrics.put("rateLimited", rateLimited.get());
        metrics.put("inputTokens", inputTokens.get());
        metrics.put("outputTokens", outputTokens.get());
        metrics.put("tokensToday", quota.tokensToday());
        if (lastSuccess != null) {
            metrics.put("lastSuccess", lastSuccess);
        }
        // The disabled check comes before health, so a disabled connection shows DISABLED whatever
        // its last recorded health.
        if (!settings.enabled()) {
            return new ResourceStatus(id, ResourceStatus.State.DISABLED, "Disabled", since, metrics);
        }
        if (health == null) {
            return new ResourceStatus(id, ResourceStatus.State.STARTING, "Not checked yet", since, metrics);
        }
        return switch (health) {
            case CONNECTED -> new ResourceStatus(id, ResourceStatus.State.RUNNING, "Connected", since, metrics);
            case DEGRADED -> new ResourceStatus(id, ResourceStatus.State.DEGRADED, bounded(message, 1_000), since, metrics);
            case DISCONNECTED -> new ResourceStatus(id, ResourceStatus.State.FAILED, bounded(message, 1_000), since, metrics);
        };
    }

    /// The state a connector surface shows.
    synchronized Map<String, String> connectionStatus() {
        Map<String, String> out = new LinkedHashMap<>();
        // Produces string values for a connector view; unlike status(), it leaves out the
        // counters.
        if (!settings.enabled()) {
            out.put("state", "DISABLED");
            return out;
        }
        if (health == null) {
            out.put("state", "CONNECTING");
            out.put("since", since.toString());
            return out;
        }
        // DEGRADED is shown as state CONNECTED, with the finer value in the health entry.
        out.put("state", health == ConnectorProvider.Health.DISCONNECTED ? "DISCONNECTED" : "CONNECTED");
        out.put("health", health.name());
        out.put("since", since.toString());
        if (message != null) {
            out.put("message", bounded(message, 1_000));
        }
        return out;
    }

    private static long elapsed(long startedNanos) {
        // Uses nanoTime, so wall-clock changes do not distort the latency; the result is whole
        // milliseconds.
        return (System.nanoTime() - startedNanos) / 1_000_000L;
    }

    static String bounded(String text, int max) {
        if (text == null) {
            return null;
        }
        // Cuts by UTF-16 units: bounded("abcdef", 4) is "abcd", and null stays null.
        return text.length() > max ? text.substring(0, max) : text;
    }

    @FunctionalInterface
    interface Sleeper {
        /**
         * Backoff waits go through this; an interrupt thrown here is turned into a CANCELED
         * failure by pause().
         */
        void sleep(Duration duration) throws InterruptedException;
    }
}
