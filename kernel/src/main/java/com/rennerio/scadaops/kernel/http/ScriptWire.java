/*
 * Turns script service runs, diagnostics and previews into JSON objects, and reads check and
 * preview request bodies into service requests, throwing WireJson.invalid on bad input. An editor
 * flag decides what a reader learns about a refused tag. For an editor, run() adds refusedTag,
 * taken from the host's log sentence that contains HELD. For anyone else, messageFor() and
 * logsFor() drop or replace the text carrying that sentence.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.scripts.ScriptService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shapes the scripting wire. */
final class ScriptWire {

  private ScriptWire() {}

  /**
   * REJECTED is tested first because it also starts with ACCOUNTING; non-numeric values are
   * skipped. Example: {"accounting.calls": 3, "accounting.rejected.rate": 1} gives {calls: 3,
   * rejectedBy: {rate: 1}}. When only rejected keys or no accounting keys exist, the result is a
   * JSON null.
   */
  static JsonNode accounting(Map<String, Object> metrics) {
    ObjectNode shape = WireJson.object();
    ObjectNode rejected = WireJson.object();
    metrics.forEach(
        (key, value) -> {
          if (!(value instanceof Number metric)) {
            return;
          }
          if (key.startsWith(REJECTED)) {
            rejected.put(key.substring(REJECTED.length()), metric.longValue());
          } else if (key.startsWith(ACCOUNTING)) {
            shape.put(key.substring(ACCOUNTING.length()), metric.longValue());
          }
        });
    if (shape.isEmpty()) {
      return WireJson.MAPPER.nullNode();
    }
    shape.set("rejectedBy", rejected);
    return shape;
  }

  static final String ACCOUNTING = "accounting.";
  static final String REJECTED = "accounting.rejected.";

  /**
   * Compared with String.length(), so the limit counts UTF-16 units, 262144 of them.
   */
  private static final int MAX_SOURCE = 256 * 1024;

  /**
   * Marker phrase: any log line or message containing it is treated as naming a refused tag.
   */
  static final String HELD =
      "the person who started this run is held to their tag roles";
  static final String REFUSED_UNNAMED =
      "A tag was refused to this run: the person who started it is held to their tag roles";

  /**
   * A null outcome stays null. Names must match an enum constant exactly, case included; anything
   * else becomes an invalid-request failure.
   */
  static ScriptService.Outcome outcome(String raw) {
    if (raw == null) {
      return null;
    }
    try {
      return ScriptService.Outcome.valueOf(raw);
    } catch (IllegalArgumentException unknown) {
      throw WireJson.invalid("outcome has unsupported value");
    }
  }

  /** The tag a run was refused, taken from the sentence the host wrote. */
  static String refusedTag(List<String> logs) {
    for (var line : logs) {
      if (!line.contains(HELD)) {
        continue;
      }
      // The lazy group stops at the first " was refused". For example, "write to Line1/Speed was
      // refused" yields "Line1/Speed". The first matching line wins, and a line with HELD but no
      // match is passed over.
      Matcher match = Pattern.compile("(?:write to|read of) (.+?) was refused").matcher(line);
      if (match.find()) {
        return match.group(1);
      }
    }
    return null;
  }

  /** Strip only the tag, never the sentence that explains it. */
  static String messageFor(String message, boolean editor) {
    if (editor || message == null || !message.contains(HELD)) {
      return message;
    }
    // The whole message is swapped for a fixed sentence that keeps the explanation but names no
    // tag.
    return REFUSED_UNNAMED;
  }

  /** Drops the lines naming a refused tag for a reader who is not an editor. */
  static List<String> logsFor(List<String> logs, boolean editor) {
    // An editor gets the same list back; anyone else gets a new unmodifiable list.
    return editor ? logs : logs.stream().filter(line -> !line.contains(HELD)).toList();
  }

  /**
   * Renders as an editor with no actor name, so refusedTag is included and the logs are
   * unfiltered.
   */
  static ObjectNode run(ScriptService.Run run, boolean detail) {
    return run(run, detail, null, true);
  }

  /**
   * The summary form ends after event; result, traceback, frames and logs appear only when detail
   * is true.
   */
  static ObjectNode run(ScriptService.Run run, boolean detail, String actorName, boolean editor) {
    var node = WireJson.object();
    node.put("runId", run.runId().toString());
    node.put("projectId", run.projectId().toString());
    FeatureWire.put(node, "scriptId", run.scriptId());
    FeatureWire.put(node, "scriptName", run.scriptName());
    node.put("trigger", run.trigger().name());
    FeatureWire.put(node, "scriptRevision", run.scriptRevision());
    FeatureWire.put(node, "actorId", run.actorId());
    FeatureWire.put(node, "actorName", actorName);
    // Which tag the run was refused sits in the log it wrote; only an editor is told its name.
    if (editor) {
      FeatureWire.put(node, "refusedTag", refusedTag(run.logs()));
    }
    node.put("queuedAt", run.queuedAt().toString());
    FeatureWire.put(node, "startedAt", run.startedAt());
    FeatureWire.put(node, "finishedAt", run.finishedAt());
    node.put("outcome", run.outcome().name());
    FeatureWire.put(node, "error", messageFor(run.error(), editor));
    // durationMs is always present, written as an explicit null when the run has no duration.
    if (run.durationMs() == null) {
      node.putNull("durationMs");
    } else {
      node.put("durationMs", run.durationMs());
    }
    node.set("event", json(run.eventJson()));
    if (!detail) {
      return node;
    }
    node.set("result", json(run.resultJson()));
    FeatureWire.put(node, "traceback", run.traceback());
    node.set("frames", frames(run.frames()));
    var logs = node.putArray("logs");
    logsFor(run.logs(), editor).forEach(logs::add);
    return node;
  }

  /** Add the detail of a run to an audit receipt. */
  static void receiptDetail(ObjectNode node, ScriptService.Run run) {
    node.put("outcome", run.outcome().name());
    FeatureWire.put(node, "scriptRevision", run.scriptRevision());
    FeatureWire.put(node, "traceback", run.traceback());
    node.set("frames", frames(run.frames()));
  }

  private static JsonNode frames(List<ScriptService.Frame> frames) {
    var array = WireJson.array();
    for (var frame : frames) {
      var node = array.addObject();
      node.put("file", frame.file());
      node.put("line", frame.line());
      node.put("function", frame.function());
      node.put("own", frame.own());
    }
    return array;
  }

  /** A stored payload that cannot be parsed never hides the run. */
  private static JsonNode json(String text) {
    if (text == null) {
      return WireJson.MAPPER.nullNode();
    }
    try {
      return WireJson.parse(text);
    } catch (RuntimeException unreadable) {
      // The unreadable payload is presented as one string.
      return WireJson.MAPPER.getNodeFactory().textNode(text);
    }
  }

  /**
   * endLine and endColumn are left out entirely, not written as null, when the diagnostic has
   * none.
   */
  static ObjectNode diagnostic(ScriptService.Diagnostic diagnostic) {
    var node = WireJson.object();
    node.put("line", diagnostic.line());
    node.put("column", diagnostic.column());
    if (diagnostic.endLine() != null) {
      node.put("endLine", diagnostic.endLine());
    }
    if (diagnostic.endColumn() != null) {
      node.put("endColumn", diagnostic.endColumn());
    }
    node.put("severity", diagnostic.severity());
    node.put("message", diagnostic.message());
    return node;
  }

  /**
   * projectId and source are validated here and throw when missing; the remaining fields are
   * passed on as read.
   */
  static ScriptService.CheckRequest checkRequest(JsonNode body) {
    return new ScriptService.CheckRequest(
        projectId(body),
        source(body),
        FeatureWire.optionalText(body, "dialect"),
        FeatureWire.optionalText(body, "kind"),
        FeatureWire.optionalText(body, "entry"));
  }

  /**
   * scriptId is turned into a UUID only when present.
   */
  static ScriptService.PreviewRequest previewRequest(JsonNode body) {
    var scriptId = FeatureWire.optionalText(body, "scriptId");
    return new ScriptService.PreviewRequest(
        projectId(body),
        scriptId == null ? null : FeatureWire.uuid(scriptId),
        FeatureWire.optionalText(body, "name"),
        source(body),
        FeatureWire.optionalText(body, "dialect"),
        FeatureWire.optionalText(body, "kind"),
        FeatureWire.optionalText(body, "entry"),
        object(body, "event"),
        FeatureWire.optionalText(body, "function"),
        object(body, "args"),
        breakpoints(body),
        timeoutMs(body));
  }

  private static UUID projectId(JsonNode body) {
    var text = FeatureWire.optionalText(body, "projectId");
    if (text == null) {
      throw WireJson.invalid("projectId is required");
    }
    return FeatureWire.uuid(text);
  }

  /**
   * Must be a JSON string; a number or an object in source is rejected, not converted to text.
   */
  private static String source(JsonNode body) {
    var value = body.path("source");
    if (!value.isTextual()) {
      throw WireJson.invalid("source is required");
    }
    if (value.textValue().length() > MAX_SOURCE) {
      throw WireJson.invalid("source is longer than " + MAX_SOURCE + " characters");
    }
    return value.textValue();
  }

  /**
   * Returns the object's JSON text, or null when the field is missing or JSON null; arrays and
   * scalars are rejected.
   */
  private static String object(JsonNode body, String field) {
    JsonNode value = body.path(field);
    if (value.isMissingNode() || value.isNull()) {
      return null;
    }
    if (!value.isObject()) {
      throw WireJson.invalid(field + " must be an object");
    }
    return value.toString();
  }

  /**
   * Duplicates are dropped and first-seen order is kept, so [3, 1, 3] gives [3, 1]. The result is
   * an empty mutable list when the field is absent.
   */
  private static List<Integer> breakpoints(JsonNode body) {
    JsonNode value = body.path("breakpoints");
    List<Integer> lines = new ArrayList<>();
    if (value.isMissingNode() || value.isNull()) {
      return lines;
    }
    if (!value.isArray()) {
      throw WireJson.invalid("breakpoints must be an array of lines");
    }
    for (JsonNode item : value) {
      // Only whole numbers from 1 up name a line.
      if (!item.canConvertToInt() || !item.isIntegralNumber() || item.intValue() < 1) {
        throw WireJson.invalid("breakpoints must be an array of lines");
      }
      if (!lines.contains(item.intValue())) {
        lines.add(item.intValue());
      }
    }
    return lines;
  }

  /**
   * Absent or null gives 0. Any integral value is passed on as is, and 1.5 or "500" is rejected.
   */
  private static long timeoutMs(JsonNode body) {
    JsonNode value = body.path("timeoutMs");
    if (value.isMissingNode() || value.isNull()) {
      return 0;
    }
    // This decides how long the evaluator may run, so it is never coerced.
    if (!value.isIntegralNumber()) {
      throw WireJson.invalid("timeoutMs must be an integer");
    }
    return value.longValue();
  }

  static ObjectNode preview(ScriptService.Preview preview) {
    var node = WireJson.object();
    // The preview's run is rendered in full detail as an editor would see it.
    node.set("run", run(preview.run(), true));
    var diagnostics = node.putArray("diagnostics");
    preview.diagnostics().forEach(item -> diagnostics.add(diagnostic(item)));
    var snapshots = node.putArray("snapshots");
    // One snapshot per breakpoint line, with the locals seen there.
    for (var snapshot : preview.snapshots()) {
      var item = snapshots.addObject();
      item.put("line", snapshot.line());
      item.put("hit", snapshot.hit());
      var locals = item.putObject("locals");
      snapshot.locals().forEach(locals::put);
    }
    return node;
  }
}
