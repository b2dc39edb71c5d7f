/*
 * Serves POSTs to a pipeline's API trigger and turns each into a pipeline call, audited and mapped
 * to an HTTP answer. register wires the route and hands handle the path parameters, the key
 * header, the raw body and a Session that enters the caller's operator session. handle looks up
 * the trigger under a host invocation with a ten-second deadline and checks the body size. It then
 * calls the pipeline either under a fresh host invocation with the key, or inside the session
 * without it. handle and call split the auditing so each request is recorded once: refusals before
 * a call go under the lookup invocation, and a call's outcome goes under the call's invocation. A
 * thrown Failure is audited and then propagates to the server, while statuses the pipeline returns
 * become Answers.
 */
package com.rennerio.scadaops.kernel.http;

import com.rennerio.scadaops.kernel.FeatureBackend;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;

import java.time.Duration;
import java.util.UUID;
import java.util.function.Function;

/**
 * The public API trigger edge: a POST to a pipeline's API trigger becomes a
 * pipeline call.
 *
 * <p>A trigger authenticates either by key or by the caller's operator
 * session. The body is bounded before anything runs, and every outcome is
 * audited. The deadline of a call is the pipeline's own timeout plus
 * {@link #GRACE}.
 */
final class PipelineApiRoute {

  /** The header the caller's key travels in. */
  static final String KEY_HEADER = "X-SCADAOps-Key";

  /** The header that carries the run's invocation id. */
  static final String INVOCATION_HEADER = "X-SCADAOps-Invocation";

  /** The audit action vocabulary this route is accountable under. */
  static final NamespacedId ACTION = new NamespacedId("com.rennerio.scadaops/pipelines.api");

  /** The grammar a trigger id must already be in to be looked up at all. */
  private static final java.util.regex.Pattern TRIGGER_ID =
      java.util.regex.Pattern.compile("[A-Za-z][A-Za-z0-9_-]{0,63}");

  /** Added to the pipeline's timeout to give the deadline of a call. */
  static final Duration GRACE = Duration.ofSeconds(5);

  private final Host host;

  /** What this route needs from the kernel. */
  interface Host {
    Invocation hostInvocation(Duration deadline);

    FeatureBackend features();

    void audit(Invocation invocation, String outcome, java.util.Map<String, String> details);
  }

  /** Runs {@code body} inside the caller's operator session, under the deadline. */
  @FunctionalInterface
  interface Session {
    <R> R as(Duration deadline, Function<Invocation, R> body);
  }

  /** What one trigger sends back. */
  record Answer(int status, String json, UUID invocationId) {}

  PipelineApiRoute(Host host) {
    this.host = host;
  }

  static Host host(WebBackend backend) {
    return new Host() {
      @Override
      public Invocation hostInvocation(Duration deadline) {
        // Host invocations carry PipelineService.READ, both for the lookup and for keyed calls.
        return backend.hostInvocation(PipelineService.READ, deadline);
      }

      @Override
      public FeatureBackend features() {
        return backend.features();
      }

      @Override
      public void audit(
          Invocation invocation, String outcome, java.util.Map<String, String> details) {
        // Every audit record goes under the ACTION id through the feature backend.
        backend.features().recordPipelineApi(invocation, ACTION, outcome, details);
      }
    };
  }

  void register(RoutesConfig r, String v1, HttpServer server) {
    // Opened directly: a keyed trigger authenticates by its key, and a
    // session trigger enters the session in the handler below.
    r.post(
        v1 + "/pipelines/{id}/api/{triggerId}",
        server.openDirect(
            ctx -> {
              UUID id = FeatureWire.uuid(ctx.pathParam("id"));
              // The Session adapter defers to the server, so the operator session is entered only
              // when handle reaches the session branch. Keyed calls never touch it.
              Answer answer =
                  handle(
                      id,
                      ctx.pathParam("triggerId"),
                      ctx.header(KEY_HEADER),
                      ctx.bodyAsBytes(),
                      new Session() {
                        @Override
                        public <R> R as(Duration deadline, Function<Invocation, R> body) {
                          return server.asSession(ctx, deadline, body);
                        }
                      });
              write(ctx, answer);
            }));
  }

  private static void write(Context ctx, Answer answer) {
    ctx.status(answer.status());
    // The invocation header is set whenever a run produced an id, including on 504 and 500
    // answers.
    if (answer.invocationId() != null) {
      ctx.header(INVOCATION_HEADER, answer.invocationId().toString());
    }
    // A 204 answer carries no body and no content type.
    if (answer.json() == null) {
      return;
    }
    ctx.contentType("application/json");
    ctx.result(answer.json());
  }

  Answer handle(UUID pipelineId, String triggerId, String key, byte[] body, Session session) {
    // The trigger is looked up, and early refusals audited, under the host.
    Invocation lookup = host.hostInvocation(java.time.Duration.ofSeconds(10));
    // A null trigger id is audited as the text "null" through String.valueOf, since audit reads
    // the id's length.
    if (triggerId == null || !TRIGGER_ID.matcher(triggerId).matches()) {
      // A trigger id outside the trigger-id grammar cannot name a trigger,
      // so it is a miss before the lookup is made.
      audit(lookup, pipelineId, String.valueOf(triggerId), null, 404, null);
      throw new Failure(Failure.Code.NOT_FOUND, "No API trigger");
    }
    PipelineService.ApiEndpoint endpoint;
    try {
      endpoint = host.features().pipelineApiEndpoint(lookup, pipelineId, triggerId);
    } catch (Failure failure) {
      // A lookup failure is audited with its mapped status and no endpoint, so the mode reads
      // unknown. The failure is then rethrown unchanged.
      audit(lookup, pipelineId, triggerId, null, HttpStatus.of(failure), null);
      throw failure;
    }
    // Any authentication value other than KEY takes the session path.
    boolean keyed = endpoint.authentication().equals("KEY");

    // An oversized body is refused before anything runs.
    if (body.length > endpoint.maxBodyBytes()) {
      // The size is checked on raw bytes before decoding. For example, a 1025-byte body against a
      // 1024-byte limit answers 413 with no invocation header.
      audit(lookup, pipelineId, triggerId, endpoint, 413, null);
      return error(
          413, "PAYLOAD_TOO_LARGE", "The body is larger than " + endpoint.maxBodyBytes() + " bytes");
    }
    // Invalid UTF-8 sequences become replacement characters rather than failing.
    String text = new String(body, java.nio.charset.StandardCharsets.UTF_8);

    // For example, a 30000 ms pipeline timeout gives a 35-second deadline.
    Duration deadline = Duration.ofMillis(endpoint.timeoutMs()).plus(GRACE);
    if (keyed) {
      // A keyed call runs as the host and passes the key on. Checking the key is left to
      // callPipelineApi, whose 401 result maps to UNAUTHENTICATED.
      Invocation invocation = host.hostInvocation(deadline);
      return call(
          invocation,
          new PipelineService.ApiCall(pipelineId, triggerId, key, text),
          endpoint,
          /* sessionAuthenticated= */ false);
    }

    // Session-authenticated: call() audits what happens once it runs, so
    // only the refusals before it are audited here.
    boolean[] called = {false};
    try {
      return session.as(
          deadline,
          invocation -> {
            // The flag is a one-element array so the lambda can set it. It separates a Failure
            // raised while entering the session, audited below, from one raised after call already
            // audited it.
            called[0] = true;
            return call(
                invocation,
                new PipelineService.ApiCall(pipelineId, triggerId, null, text),
                endpoint,
                /* sessionAuthenticated= */ true);
          });
    } catch (HttpServer.Unauthenticated refused) {
      // Failing to enter the session is audited as 401 under the lookup invocation, then rethrown
      // for the server to answer.
      audit(lookup, pipelineId, triggerId, endpoint, 401, null);
      throw refused;
    } catch (Failure failure) {
      if (!called[0]) {
        audit(lookup, pipelineId, triggerId, endpoint, HttpStatus.of(failure), null);
      }
      throw failure;
    }
  }

  /** Calls the pipeline, audits the outcome once, and maps it to an answer. */
  private Answer call(
      Invocation invocation,
      PipelineService.ApiCall call,
      PipelineService.ApiEndpoint endpoint,
      boolean sessionAuthenticated) {
    PipelineService.ApiResult result;
    try {
      // sessionAuthenticated tells the service which credential applies. On the session path the
      // key is null.
      result = host.features().callPipelineApi(invocation, call, sessionAuthenticated);
    } catch (Failure failure) {
      // A thrown Failure is audited with its mapped status and no run id, then rethrown.
      audit(invocation, call.pipelineId(), call.triggerId(), endpoint, HttpStatus.of(failure), null);
      throw failure;
    }
    // A returned result is audited with its own status even when that status is an error. A 500
    // result is recorded as failed, with its run id.
    audit(
        invocation,
        call.pipelineId(),
        call.triggerId(),
        endpoint,
        result.status(),
        result.invocationId());
    // Any status not listed, such as another 2xx or 4xx, becomes 500 PIPELINE_ERROR. Only 504 and
    // the default keep the run id, while 401 and 429 drop it.
    return switch (result.status()) {
      case 200 -> new Answer(200, result.bodyJson(), result.invocationId());
      case 204 -> new Answer(204, null, result.invocationId());
      case 401 -> error(401, "UNAUTHENTICATED", result.message());
      case 429 -> error(429, "CAPACITY_EXHAUSTED", result.message());
      case 504 -> withInvocation(error(504, "TIMEOUT", result.message()), result);
      default -> withInvocation(error(500, "PIPELINE_ERROR", result.message()), result);
    };
  }

  private static Answer withInvocation(Answer answer, PipelineService.ApiResult result) {
    return new Answer(answer.status(), answer.json(), result.invocationId());
  }

  private static Answer error(int status, String code, String message) {
    var node = WireJson.object();
    node.put("code", code);
    // A null message falls back to the code. Longer messages keep their first 512 characters, so a
    // 600-character message loses its last 88.
    String text = message == null ? code : message;
    node.put("message", text.length() > 512 ? text.substring(0, 512) : text);
    return new Answer(status, WireJson.write(node), null);
  }

  private void audit(
      Invocation invocation,
      UUID pipelineId,
      String triggerId,
      PipelineService.ApiEndpoint endpoint,
      int status,
      UUID runInvocation) {
    var details = new java.util.LinkedHashMap<String, String>();
    // The resource is the pipeline; the trigger id is caller input and only
    // goes into the reason, truncated.
    details.put("resourceId", pipelineId.toString());
    details.put("resourceType", FeatureBackend.PIPELINE.value());
    // endpoint is null only for refusals before a successful lookup, recorded as mode unknown.
    String mode = endpoint == null ? "unknown" : endpoint.authentication();
    // The trigger id is cut to 64 characters. Only ids that failed the grammar can be longer,
    // since the grammar caps ids at 64.
    StringBuilder reason =
        new StringBuilder("trigger ")
            .append(triggerId.length() > 64 ? triggerId.substring(0, 64) : triggerId)
            .append(" authentication ")
            .append(mode)
            .append(" status ")
            .append(status);
    if (runInvocation != null) {
      reason.append(" invocation ").append(runInvocation);
    }
    details.put("reason", reason.toString());
    // The key itself is never recorded, only the id of its secret.
    if (endpoint != null && endpoint.keySecretId() != null) {
      details.put("secretId", endpoint.keySecretId().toString());
    }
    // Below 300 counts as succeeded, 401 and 403 as denied, and anything else as failed, so 413
    // and 429 both count as failed.
    String outcome = status < 300 ? "succeeded" : (status == 401 || status == 403) ? "denied" : "failed";
    try {
      host.audit(invocation, outcome, details);
    } catch (RuntimeException failure) {
      // The answer is already decided; a failed audit does not change it.
      System.getLogger(PipelineApiRoute.class.getName())
          .log(System.Logger.Level.ERROR, "Pipeline API call not audited", failure);
    }
  }

  /** Maps a failure's code to the HTTP status a trigger answers with. */
  static final class HttpStatus {
    private HttpStatus() {}

    static int of(Failure failure) {
      // Any code without a case here maps to 500.
      return switch (failure.code()) {
        case PERMISSION_DENIED -> 403;
        case CONFLICT -> 409;
        case CAPACITY_EXHAUSTED -> 429;
        case UNAVAILABLE -> 503;
        case TIMEOUT -> 504;
        case NOT_FOUND -> 404;
        case UNSUPPORTED -> 501;
        case INVALID_CONFIGURATION -> 400;
        default -> 500;
      };
    }
  }
}
