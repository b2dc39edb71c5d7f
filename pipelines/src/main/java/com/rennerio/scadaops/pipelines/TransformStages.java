/*
 * Holds the stage types that reshape an event as it moves through a pipeline graph:
 * expression-built transforms, saved scripts, model-typed conversion, merges of several inputs,
 * and the format, parse and compression codecs. Each stage is built once from its graph node and a
 * Cfg, reading its keys and calling c.done last. It then receives accept calls per event and emits
 * its result on the "out" port through Out. Merge alone keeps state across calls: it buffers
 * events in accept and emits once in end. Model caches a resolved type shared by all runs of that
 * stage, and the codecs share path selection and target placement through Codec.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.ResolvedMember;
import com.rennerio.scadaops.sdk.models.ResolvedType;
import com.rennerio.scadaops.sdk.scripts.ScriptService;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The stages that shape events: transform, script, model typing, merge and the codecs. */
final class TransformStages {
  private TransformStages() {}

  /**
   * Builds new event content from expressions. In {@code MERGE} mode (the
   * default) the fields are set on a copy of the incoming event; in
   * {@code REPLACE} mode the result contains only the listed fields.
   * Removals apply afterwards in both modes.
   */
  static final class Transform extends Stage {
    /** One output field: where it lands and the expression that gives its value. */
    record Field(String path, Expr expression) {}

    /**
     * Filled in config order by the constructor, which is also the order accept evaluates them in;
     * at most 256 entries are read.
     */
    final List<Field> fields = new ArrayList<>();
    final boolean replace;
    final List<String> removals;
    final boolean nullOnError;

    Transform(Graph.StageNode node, Cfg c) {
      super(node.id(), node.kind());
      // Each field object must give a path and an expression, and f.done closes that object before
      // the next one is read.
      for (Cfg f : c.objects("fields", 256)) {
        String path = f.path("path", true);
        fields.add(new Field(path, f.expression("expression")));
        f.done();
      }
      this.replace = c.choice("mode", "MERGE", "MERGE", "REPLACE").equals("REPLACE");
      this.removals = c.strings("remove", 256, 1024);
      // Removal paths are checked when the stage is built, so a malformed path fails the
      // configuration rather than every run.
      for (String r : removals)
        if (Paths.problem(r) != null) throw c.bad("remove", "'" + r + "' " + Paths.problem(r));
      // FAIL (the default) turns a failing expression into a stage error; NULL writes null
      // and leaves a diagnostic.
      this.nullOnError = c.choice("onError", "FAIL", "FAIL", "NULL").equals("NULL");
      c.done();
    }

    @Override
    void accept(Run run, String from, Object event, Out out) {
      // REPLACE starts from an empty map, while MERGE starts from the event passed through
      // Paths.copy, so the fields are written onto the event's content.
      Object result = replace ? new LinkedHashMap<>() : Paths.copy(event);
      for (Field f : fields) {
        // In MERGE mode later fields see earlier ones; REPLACE reads the incoming event.
        Object source = replace ? event : result;
        Object value;
        try {
          value = f.expression().evaluate(source, run.meta(), run.now());
        } catch (StageFailure failure) {
          if (!nullOnError)
            throw new StageFailure(f.path() + ": " + failure.getMessage());
          run.diagnostic(id, f.path() + ": " + failure.getMessage());
          value = null;
        }
        // result is reassigned from the return of Paths.set rather than assumed to change in
        // place.
        result = Paths.set(result, f.path(), value);
      }
      // Removals run after every field is set, so a path that is both set and removed ends up
      // removed.
      for (String r : removals) Paths.remove(result, r);
      out.emit("out", result);
    }
  }

  /**
   * Runs a saved Python script through the scripts module. The event and run
   * info are passed as arguments ({@code event}, {@code meta}) and the result
   * continues downstream.
   *
   * <p>A {@code null} result drops the event; a failed script is a stage failure.
   */
  static final class Script extends Stage {
    final UUID scriptId;
    final String function;

    Script(Graph.StageNode node, Cfg c) {
      super(node.id(), node.kind());
      this.scriptId = c.uuid("scriptId");
      // A null scriptId is rejected here, which makes the key mandatory.
      if (scriptId == null) throw c.bad("scriptId", "is required");
      this.function = c.required("function", 128);
      // The name must be a letter or underscore followed by letters, digits or underscores, so
      // "handle_1" passes while "mod.handle" and "1run" fail.
      if (!function.matches("[A-Za-z_][A-Za-z0-9_]*"))
        throw c.bad("function", "must be a Python identifier");
      c.integer("timeoutMs", 0, 0, 3_600_000L);
      c.done();
    }

    /** A role refusal in a script's error text. */
    static final java.util.regex.Pattern HELD = java.util.regex.Pattern.compile(
        "your role can't (?:write \\S[^\\n]*?|see a tag this script (?:writes|reads))(?=\\s*$|\\n)",
        java.util.regex.Pattern.MULTILINE);

    @Override
    void accept(Run run, String from, Object event, Out out) {
      // A test run passes the event through unless it was asked to run scripts.
      if (run.dryRun && !run.runScripts) {
        run.note(id, "script not run in this test; the event passed through");
        out.emit("out", event);
        return;
      }
      // The scripts module is optional, and without it every real run of this stage fails with
      // this message.
      ScriptService scripts =
          run.services()
              .scripts()
              .orElseThrow(() -> new StageFailure("the scripts module is not running"));
      Map<String, Object> args = new LinkedHashMap<>();
      // Both arguments are rendered into one JSON object with the keys event and meta, in that
      // order.
      args.put("event", event);
      args.put("meta", run.meta());
      ScriptService.Receipt receipt;
      try {
        // A run started by a user calls the script on that user's behalf.
        receipt =
            run.startedBy == null
                ? scripts.call(run.services().invocation(), scriptId, function, Json.render(args))
                : scripts.callFor(
                    run.services().invocation(), run.startedBy, scriptId, function, Json.render(args));
      } catch (com.rennerio.scadaops.sdk.Failure failure) {
        // SDK failures are rewrapped with a message from ReadStages.failure, and the original is
        // kept as the cause.
        throw new StageFailure(ReadStages.failure(failure), failure);
      }
      if (!receipt.succeeded()) {
        // A role refusal is reported as a refusal.
        java.util.regex.Matcher held = HELD.matcher(receipt.error() == null ? "" : receipt.error());
        // Only the matched refusal sentence is reported, not the rest of the error text, e.g.
        // "refused: your role can't see a tag this script reads".
        if (held.find()) throw new StageFailure("refused: " + held.group());
        throw new StageFailure("script failed: " + receipt.error());
      }
      // Both a missing resultJson and JSON that parses to null lead to the drop below.
      Object result = receipt.resultJson() == null ? null : Json.parse(receipt.resultJson());
      if (result == null) {
        run.note(id, "the script returned null; the event was dropped");
        // Nothing is emitted, so downstream stages never see this event.
        return; // end the run quietly
      }
      out.emit("out", result);
    }
  }

  /**
   * Converts the event into a model-typed object. Each member of the type is
   * bound to an expression reading the source event and coerced to that
   * member's type. A binding that names a member the type does not have fails
   * the stage, with the resolved type's name.
   *
   * <p>The type comes from the model catalog; the configured provider is not used.
   */
  static final class Model extends Stage {
    private static final java.time.Duration REFRESH = java.time.Duration.ofSeconds(60);

    final UUID typeId;
    final Map<String, Expr> members = new LinkedHashMap<>();
    final boolean omitUnmapped;
    final String target;

    /**
     * Both fields are volatile so that a run on another thread sees the cached type; they start as
     * null and EPOCH, so the first run always resolves.
     */
    private volatile ResolvedType type;
    private volatile Instant resolvedAt = Instant.EPOCH;

    Model(Graph.StageNode node, Cfg c) {
      super(node.id(), node.kind());
      c.uuid("providerId"); // read but not used
      this.typeId = c.uuid("typeId");
      if (typeId == null) throw c.bad("typeId", "is required");
      // Each binding expression is compiled at build time, and a compile error is reported under
      // the key members.<member name>.
      for (var e : c.stringMap("members", 512, 4096).entrySet()) {
        try {
          members.put(e.getKey(), Expr.compile(e.getValue()));
        } catch (IllegalArgumentException invalid) {
          throw new Cfg.Invalid("members." + e.getKey(), invalid.getMessage());
        }
      }
      this.omitUnmapped = c.bool("omitUnmapped", false);
      this.target = c.path("target", false);
      c.done();
    }

    @Override
    void accept(Run run, String from, Object event, Out out) {
      ResolvedType resolved = type(run);
      // Only members with a data type can be bound.
      Map<String, TypedValue.Kind> kinds = new LinkedHashMap<>();
      for (ResolvedMember m : resolved.members())
        if (m.dataType() != null) kinds.put(m.path(), m.dataType());
      // A binding naming a member the type does not have fails, with the type's name.
      for (String member : members.keySet())
        if (!kinds.containsKey(member))
          throw new StageFailure("type " + resolved.summary().name() + " has no member " + member);
      // The output follows the type's member order, not the binding order, because the loop walks
      // kinds.
      Object result = new LinkedHashMap<>();
      for (var e : kinds.entrySet()) {
        Expr expression = members.get(e.getKey());
        // With omitUnmapped, an unbound member is left out; otherwise null goes through convert,
        // so the member's type decides what null becomes.
        if (expression == null && omitUnmapped) continue;
        Object value =
            expression == null ? null : expression.evaluate(event, run.meta(), run.now());
        // Slash-separated member paths become nested objects: area/speed
        // writes {"area":{"speed":…}}.
        result = Paths.set(result, e.getKey().replace('/', '.'), convert(e, value));
      }
      // Without a target the typed object replaces the event; with a target such as payload, the
      // event is kept and the object is set at payload in a copy of it.
      out.emit("out", target == null ? result : Paths.set(Paths.copy(event), target, result));
    }

    /** Coerces a bound value to the member's type. */
    private static Object convert(Map.Entry<String, TypedValue.Kind> member, Object value) {
      try {
        // Errors from JsonValues.coerce are rewrapped with the member path, so a failure reads
        // like "area/speed: …".
        return JsonValues.coerce(value, member.getValue());
      } catch (IllegalArgumentException e) {
        throw new StageFailure(member.getKey() + ": " + e.getMessage());
      }
    }

    /** Resolved from the catalog and cached for {@link #REFRESH}. */
    private ResolvedType type(Run run) {
      ResolvedType current = this.type;
      Instant now = run.now();
      // For example, a type resolved at 10:00:00 is reused by runs whose now is before 10:01:00,
      // and the first run at or after that reloads it; the clock used is the run's now.
      if (current != null && java.time.Duration.between(resolvedAt, now).compareTo(REFRESH) < 0)
        return current;
      ModelCatalog catalog =
          run.services()
              .catalog()
              .orElseThrow(() -> new StageFailure("no model catalog is running"));
      current =
          catalog
              .type(run.services().invocation(), typeId)
              .orElseThrow(() -> new StageFailure("model type " + typeId + " not found"));
      // A failed lookup throws before either field changes, so the previously cached type stays
      // until a later run succeeds.
      this.type = current;
      this.resolvedAt = now;
      return current;
    }
  }

  /**
   * Combines the events that reached it through its inputs.
   * {@code OBJECT} keys by input id (a single event keeps its shape, several
   * collect into an array; inputs that have not sent appear as null).
   * {@code ARRAY} collects the events in arrival order. {@code DEEP} merges
   * object events recursively, later events winning per member.
   */
  static final class Merge extends Stage {
    final String mode;
    private final List<String> inputs = new ArrayList<>();
    /**
     * Holds the events of this pass, keyed by sending input id, in the order each input first
     * sent.
     */
    private final Map<String, List<Object>> received = new LinkedHashMap<>();

    Merge(Graph.StageNode node, Cfg c) {
      super(node.id(), node.kind());
      this.mode = c.choice("mode", "OBJECT", "OBJECT", "ARRAY", "DEEP");
      c.done();
    }

    /**
     * Replaces the declared inputs wholesale; these fix the key order and the null entries of
     * OBJECT mode.
     */
    void inputs(List<String> from) {
      inputs.clear();
      inputs.addAll(from);
    }

    @Override
    void begin(Run run, Out out) {
      // Clearing at the start of each pass keeps events from an earlier pass out of this one.
      received.clear();
    }

    @Override
    void accept(Run run, String from, Object event, Out out) {
      received.computeIfAbsent(from, key -> new ArrayList<>()).add(event);
    }

    @Override
    void end(Run run, Out out) {
      // A pass in which no input sent produces no merged output at all.
      if (received.isEmpty()) return; // no input reached the merge this pass
      Object merged =
          switch (mode) {
            case "ARRAY" -> {
              List<Object> all = new ArrayList<>();
              // Events are grouped by input, so inputs a, b, a sending in that order give [a1, a2,
              // b1].
              received.values().forEach(all::addAll);
              yield all;
            }
            case "DEEP" -> {
              Object result = new LinkedHashMap<>();
              for (List<Object> events : received.values())
                for (Object e : events) result = deep(result, e);
              yield result;
            }
            default -> keyed();
          };
      // The buffer is cleared before emitting, so the stage is empty again whether or not another
      // pass begins.
      received.clear();
      out.emit("out", merged);
    }

    private Map<String, Object> keyed() {
      Map<String, Object> result = new LinkedHashMap<>();
      // For example, inputs [a, b] where a sent x, b sent nothing and c sent y then z give {a: x,
      // b: null, c: [y, z]}.
      for (String input : inputs) {
        List<Object> events = received.get(input);
        // Single events keep their shape; repeats collect into an array.
        result.put(input, events == null ? null : events.size() == 1 ? events.getFirst() : events);
      }
      // Events from edges that are not declared inputs are kept too.
      for (var e : received.entrySet())
        if (!result.containsKey(e.getKey()))
          result.put(e.getKey(), e.getValue().size() == 1 ? e.getValue().getFirst() : e.getValue());
      return result;
    }

    /** Recursive merge: maps merge per member, everything else replaces. */
    static Object deep(Object into, Object from) {
      // The into map is written in place and returned, and end always starts the chain with a
      // fresh map, so the top level written to is always the stage's own map.
      if (into instanceof Map<?, ?> a && from instanceof Map<?, ?> b) {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) a;
        for (var e : b.entrySet()) {
          String key = e.getKey().toString();
          Object existing = result.get(key);
          // A new key takes the incoming value through Paths.copy, while an existing key recurses;
          // for example {x:{p:1}} then {x:{q:2}, y:3} gives {x:{p:1, q:2}, y:3}.
          result.put(
              key, existing == null ? Paths.copy(e.getValue()) : deep(existing, e.getValue()));
        }
        return result;
      }
      // When either side is not a map the later value wins outright, so a map followed by a number
      // leaves the number.
      return Paths.copy(from);
    }
  }

  /** Shared shape of the codec stages: pick the value at a path, hand the result to a path. */
  abstract static class Codec extends Stage {
    final String path;
    final String target;

    /**
     * Reads only path and target; each subclass reads its own keys and then calls c.done.
     */
    Codec(Graph.StageNode node, Cfg c) {
      super(node.id(), node.kind());
      this.path = c.path("path", false);
      this.target = c.path("target", false);
    }

    Object input(Object event) {
      // A null path hands the whole event to the codec.
      return path == null ? event : Paths.get(event, path);
    }

    void deliver(Object event, Object result, Out out) {
      // A null target lets the codec's result replace the event; otherwise the event is kept and
      // the result is set at target in a copy of it.
      out.emit("out", target == null ? result : Paths.set(Paths.copy(event), target, result));
    }
  }

  /** Turns a value into JSON, CSV or XML text, or into Parquet bytes as Base64 text. */
  static final class Format extends Codec {
    final String format;
    final boolean pretty;
    final Csv.Options options;
    final XmlCodec.Options xml;
    final ParquetCodec.Options parquet;

    Format(Graph.StageNode node, Cfg c) {
      super(node, c);
      this.format = c.choice("format", "JSON", "JSON", "CSV", "XML", "PARQUET");
      this.pretty = c.bool("pretty", false);
      // All option groups are read whichever format is chosen.
      this.options = Csv.options(c);
      this.xml = XmlCodec.formatOptions(c);
      this.parquet = ParquetCodec.options(c);
      c.done();
    }

    @Override
    void accept(Run run, String from, Object event, Out out) {
      Object value = input(event);
      String text =
          switch (format) {
            case "CSV" -> Csv.format(value, options);
            case "XML" -> XmlCodec.format(value, xml, pretty);
            // Parquet is binary: the result is Base64 text.
            case "PARQUET" -> java.util.Base64.getEncoder()
                .encodeToString(ParquetCodec.write(value, parquet));
            // JSON is the default branch, and pretty only affects JSON and XML output.
            default -> pretty ? Json.pretty(value) : Json.render(value);
          };
      deliver(event, text, out);
    }
  }

  /** Parses JSON, CSV or XML text, or Base64 Parquet bytes, into objects. */
  static final class Parse extends Codec {
    final String format;
    final Csv.Options options;
    final XmlCodec.Options xml;

    Parse(Graph.StageNode node, Cfg c) {
      super(node, c);
      this.format = c.choice("format", "JSON", "JSON", "CSV", "XML", "PARQUET");
      this.options = Csv.options(c);
      this.xml = XmlCodec.parseOptions(c);
      c.done();
    }

    @Override
    void accept(Run run, String from, Object event, Out out) {
      Object value = input(event);
      // Parquet is binary and arrives as Base64.
      if (format.equals("PARQUET")) {
        // PARQUET takes its bytes through ParquetCodec.base64 instead of requiring a String, and
        // it runs outside the try below, so its errors are not rewrapped here.
        deliver(event, ParquetCodec.read(ParquetCodec.base64(value)), out);
        return;
      }
      // The other formats need a String, so a map or number at the path fails before any parser
      // runs.
      if (!(value instanceof String text)) throw new StageFailure("the value to parse is not text");
      try {
        Object parsed =
            switch (format) {
              case "CSV" -> Csv.parse(text, options);
              case "XML" -> XmlCodec.parse(text, xml);
              default -> Json.parse(text);
            };
        deliver(event, parsed, out);
      } catch (IllegalArgumentException e) {
        // Parser errors of type IllegalArgumentException become stage failures that carry only
        // their message.
        throw new StageFailure(e.getMessage());
      }
    }
  }

  /**
   * Compresses or decompresses a value with GZIP or ZIP; compressed data is
   * carried as Base64 text. The value compressed is the text rendering of the
   * input. GZIP decompression is capped at {@link #MAX_BYTES}.
   */
  static final class Compress extends Codec {
    /** The most bytes GZIP decompression inflates. */
    static final int MAX_BYTES = 16_777_216;

    final boolean zip;
    final Template entryName;
    final boolean decompress;
    final boolean parseJson;

    Compress(Graph.StageNode node, Cfg c) {
      super(node, c);
      this.zip = c.choice("algorithm", "GZIP", "GZIP", "ZIP").equals("ZIP");
      this.entryName = c.template("entryName", false);
      // An entry name only applies to ZIP.
      if (entryName != null && !zip) throw c.bad("entryName", "needs algorithm ZIP");
      this.decompress = c.choice("mode", "COMPRESS", "COMPRESS", "DECOMPRESS").equals("DECOMPRESS");
      this.parseJson = c.bool("parseJson", false);
      c.done();
    }

    @Override
    void accept(Run run, String from, Object event, Out out) {
      Object value = input(event);
      if (zip) {
        // ZIP handles both directions inside zip and runs outside the try, so the catch below does
        // not rewrap its failures.
        deliver(event, zip(run, event, value), out);
        return;
      }
      try {
        if (!decompress) {
          // The value is first rendered to text with Template.text, so a map is compressed as its
          // text form.
          deliver(event, gzip(Template.text(value)), out);
          return;
        }
        if (!(value instanceof String text)) throw new StageFailure("the value is not Base64 text");
        String plain = gunzip(text);
        // With parseJson the inflated text is parsed as JSON; otherwise the text itself is
        // delivered.
        deliver(event, parseJson ? Json.parse(plain) : plain, out);
      } catch (IOException | IllegalArgumentException e) {
        // The message includes the exception's string form with its class name, e.g. "cannot
        // decompress: java.util.zip.ZipException: …".
        throw new StageFailure("cannot " + (decompress ? "decompress" : "compress") + ": " + e);
      }
    }

    /** ZIP holds one entry, named by {@code entryName} or {@code data.txt}. */
    private Object zip(Run run, Object event, Object value) {
      if (decompress) return ZipCodec.unzip(ParquetCodec.base64(value), parseJson);
      // The entry name template is rendered for each event, then checked with the same rule
      // WriteFile applies to file names.
      String name = entryName == null ? "data.txt" : entryName.render(event, run.meta());
      String problem = WriteStages.WriteFile.problem(name);
      if (problem != null) throw new StageFailure("entry name '" + name + "' " + problem);
      byte[] content = Template.text(value).getBytes(java.nio.charset.StandardCharsets.UTF_8);
      return java.util.Base64.getEncoder().encodeToString(ZipCodec.zip(name, content));
    }

    /** GZIP with Base64 output. */
    static String gzip(String text) throws IOException {
      var bytes = new java.io.ByteArrayOutputStream();
      // The stream is closed before toByteArray so that the GZIP trailer is written; reading the
      // bytes inside the try would give truncated data.
      try (var zip = new java.util.zip.GZIPOutputStream(bytes)) {
        zip.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
      }
      return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** Inflates Base64 GZIP data to text, at most {@link #MAX_BYTES}. */
    static String gunzip(String base64) throws IOException {
      // strip removes only surrounding whitespace; the basic decoder still rejects line breaks
      // inside the text, and that IllegalArgumentException becomes a stage failure.
      byte[] compressed = Base64.getDecoder().decode(base64.strip());
      try (var zip = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(compressed))) {
        // Reading one byte past the cap tells an exactly 16 MiB result apart from a larger one
        // without inflating the rest.
        byte[] plain = zip.readNBytes(MAX_BYTES + 1);
        // MAX_BYTES >> 20 turns 16,777,216 bytes into 16 for the message.
        if (plain.length > MAX_BYTES) throw new IOException("more than " + (MAX_BYTES >> 20) + " MiB uncompressed");
        return new String(plain, java.nio.charset.StandardCharsets.UTF_8);
      }
    }
  }
}
