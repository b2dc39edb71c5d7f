/*
 * Runs one stage kind on a single sample event for the designer and returns what it emitted. run
 * looks the kind up among the built-ins and then the extensions, refuses anything but
 * side-effect-free TRANSFORM kinds, parses the config, event and meta JSON, and creates the stage.
 * execute then drives begin, accept and end on a one-off Run and collects outputs through a capped
 * Out. Bad requests throw a Failure with INVALID_CONFIGURATION, while configuration errors and
 * stage exceptions come back inside the TryResult.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;
import com.rennerio.scadaops.sdk.pipelines.StageType;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Tries one stage from the designer: present a sample event, get back the events the stage emits,
 * with no trigger, no destination and no persistence.
 *
 * <p>It runs the same {@link Stage} implementations deployed pipelines do: one stage, fed the
 * sample once. Only TRANSFORM stages whose side effects are NONE or EXTERNAL may be tried. At most
 * 100 outputs are kept.
 *
 * <p>A failure is returned as the result's error and also emitted on the error port, wrapped with
 * the event like in deployed runs.
 */
final class StageTry {
  /** The one stage a try creates. */
  static final String STAGE_ID = "try";

  /** The tried run's time limit. */
  private static final long TIMEOUT_MS = 60_000;

  private StageTry() {}

  static PipelineService.TryResult run(Run.Env env, PipelineService.TryRequest request) {
    return run(env, request, Extensions.withBuiltIns());
  }

  static PipelineService.TryResult run(
      Run.Env env, PipelineService.TryRequest request, Extensions extensions) {
    // Built-in kinds are checked first, so an extension with the same kind name is never
    // consulted.
    Catalog.Kind built = Catalog.Kind.of(request.kind());
    String category;
    String sideEffects;
    String label;
    if (built != null) {
      category = built.category;
      sideEffects = built.sideEffects;
      label = built.label;
    } else {
      StageType extension = extensions.stage(request.kind());
      if (extension == null) {
        throw invalid("kind is not a known stage kind");
      }
      PipelineService.CatalogStage c = extension.descriptor();
      category = c.category();
      sideEffects = c.sideEffects();
      label = c.label();
    }
    // EXTERNAL counts as tryable alongside NONE; any other side-effect value, or a category other
    // than TRANSFORM, is refused before the config is parsed.
    boolean tryable = sideEffects.equals("NONE") || sideEffects.equals("EXTERNAL");
    if (!category.equals("TRANSFORM") || !tryable) {
      throw invalid("only TRANSFORM stages without side effects can be tried");
    }
    Object config = parse(request.configJson(), "config");
    // A config that is valid JSON but not an object, such as [] or 3, is rejected here.
    if (!(config instanceof Map)) {
      throw invalid("config must be an object");
    }
    Object event = parse(request.eventJson(), "event");
    Map<String, Object> meta = meta(request.metaJson());
    Stage stage;
    try {
      stage = Catalog.create(node(request.kind(), label, config), extensions);
    } catch (Cfg.Invalid invalid) {
      PipelineService.Diagnostic d =
          Graph.error(null, STAGE_ID, null, invalid.field, invalid.getMessage());
      return new PipelineService.TryResult(List.of(), invalid.getMessage(), 0, List.of(d));
    }
    return execute(env, stage, event, meta);
  }

  private static Graph.StageNode node(String kind, String label, Object config) {
    return new Graph.StageNode(STAGE_ID, kind, label, BigDecimal.ZERO, BigDecimal.ZERO, false,
        (Map<String, Object>) config);
  }

  private static PipelineService.TryResult execute(
      Run.Env env, Stage stage, Object event, Map<String, Object> meta) {
    Run run = run(env, meta);
    List<PipelineService.TryOutput> outputs = new ArrayList<>();
    // Only the two-argument emit is implemented, so metadata passed by the stage is dropped, error
    // notes are ignored and every port counts as connected. After 100 outputs, further emits are
    // discarded without notice, the error wrapper included.
    Stage.Out out = (port, value) -> {
      if (outputs.size() < 100) {
        outputs.add(new PipelineService.TryOutput(port, Json.render(value)));
      }
    };
    String error = null;
    long started = System.nanoTime();
    try {
      stage.begin(run, out);
      // The sample enters on a port named after STAGE_ID.
      stage.accept(run, STAGE_ID, event, out);
      stage.end(run, out);
    } catch (RuntimeException failure) {
      // Anything the stage throws becomes the stage's error instead of failing the request.
      error = message(failure);
      // Outputs emitted before the failure are kept, and the wrapped error is appended after them.
      out.emit(Stage.ERROR, wrapped(error, failure, event));
    }
    long durationMs = (System.nanoTime() - started) / 1_000_000;
    // When nothing was thrown, the first diagnostic the run recorded becomes the error.
    if (error == null && !run.diagnostics.isEmpty()) {
      error = run.diagnostics.getFirst().message();
    }
    return new PipelineService.TryResult(outputs, error, durationMs, List.of());
  }

  /** A stage failure's own message, or a description of an unexpected exception. */
  private static String message(RuntimeException failure) {
    if (failure instanceof StageFailure) {
      return failure.getMessage();
    }
    // The stack trace stays out of the result; it goes to the service log.
    System.getLogger(StageTry.class.getName())
        .log(System.Logger.Level.WARNING, "A tried stage failed", failure);
    String message = ReadStages.failure(failure);
    // When ReadStages.failure gives no message, the exception's toString is used instead.
    return message == null ? failure.toString() : message;
  }

  private static Map<String, Object> wrapped(String message, RuntimeException failure, Object event) {
    Map<String, Object> error = new LinkedHashMap<>();
    error.put("stage", STAGE_ID);
    error.put("message", message);
    if (failure instanceof StageFailure f && f.detail() != null) {
      // Detail entries are merged after stage and message, so a detail key with either name
      // replaces that entry.
      error.putAll(f.detail());
    }
    Map<String, Object> wrapped = new LinkedHashMap<>();
    wrapped.put("error", error);
    wrapped.put("event", event);
    return wrapped;
  }

  /** What a `$meta` reference resolves against, all defaulted so an empty object is valid. */
  private static Run run(Run.Env env, Map<String, Object> meta) {
    String name = text(meta.get("pipeline"), "try");
    // Without a pipelineId, the id is a name-based UUID of the pipeline name, so repeated tries
    // under the same name share an id; invocationId is fresh each time.
    UUID pipelineId = uuid(meta.get("pipelineId"),
        UUID.nameUUIDFromBytes(name.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    UUID invocationId = uuid(meta.get("invocationId"), UUID.randomUUID());
    String trigger = text(meta.get("trigger"), "manual");
    Instant time = instant(meta.get("time"), env.clock().instant());
    return new Run(env, pipelineId, name, invocationId, trigger, time, true, false, TIMEOUT_MS);
  }

  private static String text(Object value, String fallback) {
    // Non-strings and blank strings take the fallback.
    return value instanceof String s && !s.isBlank() ? s : fallback;
  }

  private static UUID uuid(Object value, UUID fallback) {
    // Only strings are parsed, so a number or an object under these keys takes the fallback
    // without an error.
    if (value instanceof String s) {
      try {
        return UUID.fromString(s);
      } catch (IllegalArgumentException e) {
        throw invalid("meta.pipelineId and meta.invocationId must be UUIDs");
      }
    }
    return fallback;
  }

  private static Instant instant(Object value, Instant fallback) {
    if (value instanceof String s) {
      try {
        return Instant.parse(s);
      } catch (DateTimeParseException e) {
        throw invalid("meta.time must be an ISO-8601 instant");
      }
    }
    return fallback;
  }

  private static Map<String, Object> meta(String json) {
    if (json == null) {
      return Map.of();
    }
    Object meta = parse(json, "meta");
    // A JSON null meta is treated like an absent one.
    if (meta == null) {
      return Map.of();
    }
    if (!(meta instanceof Map)) {
      throw invalid("meta must be an object");
    }
    return (Map<String, Object>) meta;
  }

  private static Object parse(String json, String field) {
    try {
      return Json.parse(json);
    } catch (IllegalArgumentException e) {
      throw invalid(field + ": " + e.getMessage());
    }
  }

  private static Failure invalid(String message) {
    return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
  }
}
