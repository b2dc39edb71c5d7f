/*
 * Validates pipeline events against model types from a catalogue, and fails events on purpose.
 * ModelValidation resolves its type into a tree of Shape and Leaf nodes, caches that tree and
 * resolves it again after an interval. It then walks the event, or the subtree at its path,
 * collecting problems up to a cap, and emits either a verdict or the event with its changes. For
 * each leaf, typeProblem first checks that the JSON value can hold the member's data kind, and
 * only then does ruleProblem check the constraints. Raise throws for every event, and raisedBy and
 * callFailure find a Raise whose errors no error edge handles and turn them into a call failure
 * message.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.MemberRules;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.ResolvedMember;
import com.rennerio.scadaops.sdk.models.ResolvedType;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Stages that validate events:
 * <ul>
 *   <li>{@link ModelValidation} checks an event, or the subtree at a path, against a model type
 *       from the catalogue. Missing and undeclared members, nullability, the member's data kind,
 *       its allowed values and its numeric, string and array constraints are checked.</li>
 *   <li>{@link Raise} fails the event on purpose with a message rendered from it.</li>
 * </ul>
 *
 * Both check their configuration when they are constructed.
 */
final class ValidationStages {
  private ValidationStages() {}

  /**
   * Port names from ModelValidation.outputs: VALID carries the event, INVALID a map holding the
   * original event and its list of problems.
   */
  static final String VALID = "valid";
  static final String INVALID = "invalid";

  /** Cap on the problems reported per event, so a wildly wrong payload cannot balloon the outcome. */
  static final int MAX_PROBLEMS = 100;

  /** Bound on how deep model types may nest when a shape is resolved. */
  static final int MAX_DEPTH = 8;

  /**
   * Checks the event, or the subtree at {@code path}, against the model type {@code typeId}. The
   * resolved shape of the type is cached and resolved again once {@link #REFRESH} has passed.
   */
  static final class ModelValidation extends Stage {
    private static final Duration REFRESH = Duration.ofSeconds(60);

    final UUID typeId;
    final String path;
    final String additional;
    final boolean requireAll;
    final boolean applyDefaults;

    /**
     * These two fields are written one after the other by shape(run); a null shape forces
     * resolution whatever resolvedAt holds.
     */
    private volatile Shape shape;
    private volatile Instant resolvedAt = Instant.EPOCH;

    ModelValidation(Graph.StageNode node, Cfg cfg) {
      super(node.id(), node.kind());
      cfg.uuid("providerId");
      this.typeId = cfg.uuid("typeId");
      if (typeId == null) throw cfg.bad("typeId", "is required");
      // Optional: absent means the whole event is the object.
      this.path = cfg.path("path", false);
      // Defaults to ALLOW, which keeps undeclared members without complaint; REMOVE drops them and
      // REJECT reports each one.
      this.additional = cfg.choice("additionalProperties", "ALLOW", "ALLOW", "REMOVE", "REJECT");
      this.requireAll = cfg.bool("requireAll", true);
      this.applyDefaults = cfg.bool("applyDefaults", false);
      cfg.done();
    }

    @Override
    List<String> outputs() {
      return List.of(VALID, INVALID);
    }

    @SuppressWarnings("unchecked")
    @Override
    void accept(Run run, String from, Object event, Stage.Out out) {
      Shape shape = shape(run);
      // check may put defaults into the subject and remove members from it, so the later branches
      // choose between emitting the event and emitting the subject.
      Object subject = path == null ? Paths.copy(event) : Paths.copy(Paths.get(event, path));
      List<Object> problems = new ArrayList<>();
      // The root location is "" so that join gives bare keys; with path "a.b", a child x is
      // reported as "a.b.x".
      check(shape, subject, path == null ? "" : path, problems);
      if (!problems.isEmpty()) {
        Map<String, Object> verdict = new LinkedHashMap<>();
        verdict.put("event", event);
        verdict.put("problems", problems);
        out.emit(INVALID, verdict);
        return;
      }
      // This follows the configuration, not what actually happened: with applyDefaults on and
      // nothing missing, the checked subject is still emitted instead of the event.
      boolean changed = additional.equals("REMOVE") || applyDefaults;
      if (!changed) {
        out.emit(VALID, event); // untouched passes the very object through
        return;
      }
      // Without a path the checked subject is the whole event, so it replaces the event outright.
      if (path == null) {
        out.emit(VALID, subject);
        return;
      }
      // Write the checked subtree back, with its defaults filled and unknown members removed.
      out.emit(VALID, Paths.set(Paths.copy(event), path, subject));
    }

    private void check(Shape shape, Object subject, String at, List<Object> problems) {
      // A subject that is not a map stops the walk at this level; at the root with no path, the
      // problem is reported at "".
      if (!(subject instanceof Map<?, ?> raw)) {
        problem(problems, at, "must be an object of type " + shape.name);
        return;
      }
      Map<String, Object> object = (Map<String, Object>) raw;
      for (Map.Entry<String, Object> entry : shape.members.entrySet()) {
        String child = join(at, entry.getKey());
        // Members hold only Leaf or Shape, so rules is null for nested shapes: a missing nested
        // object is judged by requireAll alone, and a null one passes.
        Leaf leaf = entry.getValue() instanceof Leaf value ? value : null;
        MemberRules rules = leaf == null ? null : leaf.rules();
        // The fallback stays null when defaults are off, so a missing member then depends on
        // requireAll or isRequired.
        Object fallback = rules != null && applyDefaults ? Record.json(rules.defaultValue()) : null;
        if (!object.containsKey(entry.getKey())) {
          if (fallback != null) {
            object.put(entry.getKey(), fallback);
          } else if (requireAll || (rules != null && rules.isRequired())) {
            problem(problems, child, "is missing");
          }
          // A filled default is not run through the type or rule checks.
          continue;
        }
        Object value = object.get(entry.getKey());
        if (value == null) {
          // A null in a non-nullable member takes the default when there is one.
          if (rules != null && !rules.isNullable()) {
            if (fallback != null) object.put(entry.getKey(), fallback);
            else problem(problems, child, "must not be null");
          }
          continue;
        }
        if (entry.getValue() instanceof Shape nested) {
          check(nested, value, child, problems);
          continue;
        }
        // leaf is non-null here because nested shapes were handled just above.
        String problem = typeProblem(leaf.kind(), value);
        // Rules are checked only once the kind fits, so each member gets at most one message.
        if (problem == null && rules != null) problem = ruleProblem(rules, value);
        if (problem != null) problem(problems, child, problem);
      }
      // An explicit iterator lets REMOVE delete keys during the scan; defaults filled above are
      // declared members and are never removed.
      Iterator<String> extra = object.keySet().iterator();
      while (extra.hasNext()) {
        String key = extra.next();
        if (shape.members.containsKey(key)) continue;
        if (additional.equals("REMOVE")) extra.remove();
        else if (additional.equals("REJECT")) problem(problems, join(at, key), "is not a member of " + shape.name);
      }
    }

    private static String join(String at, String key) {
      return at.isEmpty() ? key : at + "." + key;
    }

    private static void problem(List<Object> problems, String at, String detail) {
      // Past the cap, further problems are dropped silently while the walk still runs to the end.
      if (problems.size() >= MAX_PROBLEMS) return;
      Map<String, Object> entry = new LinkedHashMap<>();
      entry.put("path", at);
      entry.put("message", detail);
      problems.add(entry);
    }

    private Shape shape(Run run) {
      Shape cached = shape;
      Instant now = run.now();
      // Age is measured with run.now(): a shape resolved at 0s is reused for a call at 59s and
      // resolved again for a call at 60s.
      if (cached != null && Duration.between(resolvedAt, now).compareTo(REFRESH) < 0) return cached;
      ModelCatalog catalog = run.services().catalog()
          .orElseThrow(() -> new StageFailure("no model catalog is running"));
      // Each resolution starts a fresh set of the types on the current chain, used to detect
      // cycles.
      cached = Shape.of(catalog, run, typeId, new HashSet<>(), 0);
      this.shape = cached;
      this.resolvedAt = now;
      return cached;
    }
  }

  /** A resolved type's members: leaves paired with their validation metadata, nested types as shapes. */
  static final class Shape {
    final String name;
    final Map<String, Object> members = new LinkedHashMap<>();

    Shape(String name) {
      this.name = name;
    }

    /**
     * The root is depth 0 and only depth above MAX_DEPTH fails, so types may nest eight levels
     * below the root. A type is added to path on the way down and removed on the way back, so two
     * sibling members may share a type, but a type inside itself fails.
     */
    static Shape of(ModelCatalog catalog, Run run, UUID typeId, Set<UUID> path, int depth) {
      if (depth > MAX_DEPTH) throw new StageFailure("model types nest deeper than " + MAX_DEPTH);
      if (!path.add(typeId)) throw new StageFailure("model type " + typeId + " contains itself");
      ResolvedType type = catalog.type(run.services().invocation(), typeId)
          .orElseThrow(() -> new StageFailure("model type " + typeId + " not found"));
      Shape shape = new Shape(type.summary().name());
      for (ResolvedMember member : type.members()) {
        Object leaf = member.kind() == ResolvedMember.Kind.INSTANCE
            ? of(catalog, run, member.nestedTypeId(), path, depth + 1)
            : new Leaf(member.dataType(), member.rules());
        // Member paths split on "/", so "Motor/Speed" becomes ["Motor", "Speed"] and is placed
        // through a folder level.
        shape.put(List.of(member.path().split("/")), leaf);
      }
      path.remove(typeId);
      return shape;
    }

    /**
     * Example: on Shape "Pump", put(["Motor", "Speed"], leaf) creates Shape "Pump/Motor" under key
     * "Motor" and stores the leaf as its "Speed".
     */
    private void put(List<String> path, Object leaf) {
      if (path.size() == 1) {
        members.put(path.get(0), leaf);
        return;
      }
      // A member under a folder: the folder becomes a nested level named after its parent.
      Object node = members.get(path.get(0));
      // An existing Shape at that key, folder or nested instance, is reused so its members merge;
      // a Leaf at that key is replaced by the new folder.
      Shape folder = node instanceof Shape found ? found : new Shape(name + "/" + path.get(0));
      members.put(path.get(0), folder);
      folder.put(path.subList(1, path.size()), leaf);
    }
  }

  /** A leaf's data kind and its validation metadata. */
  record Leaf(TypedValue.Kind kind, MemberRules rules) {}

  /** The first constraint of the member that the value breaks, or null when it breaks none. */
  static String ruleProblem(MemberRules rules, Object value) {
    // Allowed values are checked before any range or length, and one match is enough; numbers
    // match by value, so 7 matches 7.0.
    if (!rules.allowed().isEmpty()) {
      boolean listed = false;
      for (TypedValue point : rules.allowed()) listed |= same(Record.json(point), value);
      if (!listed) return "is not one of the " + rules.allowed().size() + " allowed values";
    }
    if (value instanceof BigDecimal number) {
      // BigDecimal.valueOf uses the double's shortest decimal text, so a min of 0.1 compares as
      // exactly 0.1; plain prints 5.0 as "5".
      if (rules.min() != null && number.compareTo(BigDecimal.valueOf(rules.min())) < 0) {
        return "must be at least " + plain(rules.min());
      }
      if (rules.max() != null && number.compareTo(BigDecimal.valueOf(rules.max())) > 0) {
        return "must be at most " + plain(rules.max());
      }
    }
    if (value instanceof String text) {
      // Length in Unicode code points, not UTF-16 units.
      int length = text.codePointCount(0, text.length());
      if (rules.minLength() != null && length < rules.minLength()) {
        return "must have at least " + rules.minLength() + " characters";
      }
      if (rules.maxLength() != null && length > rules.maxLength()) {
        return "must have at most " + rules.maxLength() + " characters";
      }
      // Pattern.matches must match the whole text, not a part of it, and it compiles the pattern
      // again on every call.
      if (rules.pattern() != null && !Pattern.matches(rules.pattern(), text)) {
        return "does not match the pattern " + rules.pattern();
      }
    }
    // Only the item count is checked; the items' own types are not.
    if (value instanceof List<?> items) {
      if (rules.minItems() != null && items.size() < rules.minItems()) {
        return "must have at least " + rules.minItems() + " items";
      }
      if (rules.maxItems() != null && items.size() > rules.maxItems()) {
        return "must have at most " + rules.maxItems() + " items";
      }
    }
    return null;
  }

  private static boolean same(Object point, Object value) {
    // compareTo ignores scale, whereas equals would tell 7 from 7.00.
    if (point instanceof BigDecimal expected && value instanceof BigDecimal actual) {
      return expected.compareTo(actual) == 0;
    }
    return Objects.equals(point, value);
  }

  private static String plain(double value) {
    return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
  }

  /**
   * Is the payload something the data kind could hold?
   *
   * <p>JSON has no integer, so this is what tells 7 from 7.5 and turns an overflow into a complaint.
   * A timestamp is an ISO-8601 instant or epoch milliseconds, a duration whole milliseconds.
   * STRUCT and ENUM read as maps and strings. Returns null when the value fits.
   */
  static String typeProblem(TypedValue.Kind kind, Object value) {
    // A switch expression over the enum with no default fails to compile if a kind is left
    // uncovered.
    boolean ok = switch (kind) {
      case BOOLEAN -> value instanceof Boolean;
      case STRING -> value instanceof String;
      // Allowed values are checked by ruleProblem; here only that it is a non-empty name.
      case ENUM -> value instanceof String name && !name.isEmpty();
      case BYTES -> value instanceof String text && base64(text);
      // A string must parse with Instant.parse; any other value must be an integer of any size,
      // with no range check on the milliseconds.
      case TIMESTAMP -> value instanceof String text ? instant(text) : integral(value) != null;
      case DURATION -> int64(value);
      case INT8 -> fits(value, Byte.MIN_VALUE, Byte.MAX_VALUE);
      case UINT8 -> fits(value, 0, 255);
      case INT16 -> fits(value, Short.MIN_VALUE, Short.MAX_VALUE);
      case UINT16 -> fits(value, 0, 65_535);
      case INT32 -> fits(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
      case UINT32 -> fits(value, 0, 4_294_967_295L);
      case INT64 -> int64(value);
      case UINT64 -> unsigned64(value);
      // No NaN or infinity: a JSON token reads as a number, they do not, and JSON cannot name them.
      case FLOAT32 -> value instanceof BigDecimal number && number.abs().doubleValue() <= Float.MAX_VALUE;
      case FLOAT64 -> value instanceof BigDecimal number && Double.isFinite(number.abs().doubleValue());
      // Precision counts significant digits: 123.45 has 5.
      case DECIMAL -> value instanceof BigDecimal number && number.precision() <= 38;
      case ARRAY -> value instanceof List;
      case STRUCT -> value instanceof Map;
      // check handles null before it gets here, so through check a member of these kinds fails
      // whenever its value is non-null.
      case MISSING, NULL -> value == null;
    };
    // Example: 7.5 for UINT8 gives "must be UINT8 (a whole number in the range of UINT8), not a
    // number with a fraction".
    return ok ? null : "must be " + kind + " (" + describe(kind) + "), not " + jsonType(value);
  }

  private static String describe(TypedValue.Kind kind) {
    return switch (kind) {
      case BOOLEAN -> "true or false";
      case STRING -> "a string";
      case ENUM -> "a non-empty string";
      case BYTES -> "Base64 text";
      case TIMESTAMP -> "an ISO-8601 instant or epoch milliseconds";
      case DURATION -> "whole milliseconds";
      case INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 ->
          "a whole number in the range of " + kind;
      case FLOAT32, FLOAT64, DECIMAL -> "a number";
      case ARRAY -> "an array";
      case STRUCT -> "an object";
      case MISSING, NULL -> "null";
    };
  }

  private static String jsonType(Object value) {
    if (value == null) return "null";
    if (value instanceof String) return "a string";
    // A zero fraction counts as integral, so 7.0 is reported as an integer.
    if (value instanceof BigDecimal number) return integral(number) != null ? "an integer" : "a number with a fraction";
    if (value instanceof Boolean) return "a boolean";
    if (value instanceof List) return "an array";
    return "an object";
  }

  private static BigInteger integral(Object value) {
    if (!(value instanceof BigDecimal number)) return null;
    try {
      // toBigIntegerExact throws only for a non-zero fraction, so 7.5 gives null and 7.0 gives 7.
      return number.toBigIntegerExact();
    } catch (ArithmeticException fraction) {
      return null;
    }
  }

  private static boolean int64(Object value) {
    return fits(value, Long.MIN_VALUE, Long.MAX_VALUE);
  }

  private static boolean fits(Object value, long min, long max) {
    BigInteger number = integral(value);
    return number != null && number.compareTo(BigInteger.valueOf(min)) >= 0
        && number.compareTo(BigInteger.valueOf(max)) <= 0;
  }

  private static boolean unsigned64(Object value) {
    BigInteger number = integral(value);
    // 2^64 − 1 has bitLength 64 and passes, while 2^64 has 65 and fails.
    return number != null && number.signum() >= 0 && number.bitLength() <= 64;
  }

  private static boolean base64(String text) {
    try {
      // The basic decoder rejects characters outside its alphabet, such as '-', '_' or line
      // breaks.
      Base64.getDecoder().decode(text);
      return true;
    } catch (IllegalArgumentException invalid) {
      return false;
    }
  }

  private static boolean instant(String text) {
    try {
      // A string that Instant.parse rejects fails outright; it is never read again as a number.
      Instant.parse(text);
      return true;
    } catch (DateTimeParseException invalid) {
      return false;
    }
  }

  /**
   * Fails the event with a message rendered from it; a blank message falls back to one naming the
   * stage. The stage has no outputs.
   */
  static final class Raise extends Stage {
    final Template message;

    Raise(Graph.StageNode node, Cfg cfg) {
      super(node.id(), node.kind());
      this.message = cfg.template("message", true);
      cfg.done();
    }

    @Override
    List<String> outputs() {
      return List.of();
    }

    @Override
    String passPort() {
      return null;
    }

    @Override
    void accept(Run run, String from, Object event, Stage.Out out) {
      String rendered = message.render(event, run.meta());
      // Every event that arrives ends in a failure; whitespace-only output also counts as blank.
      throw new StageFailure(rendered.isBlank() ? "error raised by stage " + id : rendered);
    }
  }

  /**
   * The first {@link Raise} stage, in compile order, that counted an error and has no edge on its
   * {@code error} port. Null when there is none.
   */
  static String raisedBy(GraphCompiler.Compiled compiled, GraphRunner.Result result) {
    // Stages are visited in compile order and the first match wins, so the result is the same from
    // run to run.
    for (String id : compiled.order()) {
      if (!(compiled.stages().get(id) instanceof Raise)) continue;
      GraphRunner.Stats stats = result.stages().get(id);
      // Stats are null for a stage that never ran.
      if (stats != null && stats.errors > 0 && !routed(compiled, id)) return id;
    }
    return null;
  }

  /**
   * The failure message for a call of the pipeline whose run hit an unrouted raise, naming the
   * stage and its last error. Null when no such raise happened.
   */
  static String callFailure(String pipeline, GraphCompiler.Compiled compiled, GraphRunner.Result result) {
    String id = raisedBy(compiled, result);
    if (id == null) return null;
    // raisedBy only returns an id whose stats exist, so this lookup finds an entry.
    String reason = result.stages().get(id).lastError;
    return PipelineEngine.bounded("pipeline '" + pipeline + "' failed at stage " + id + ": " + reason);
  }

  /**
   * Whether any edge leaves the stage on its {@code error} port: the marker of a raise the graph
   * means as a routed outcome rather than a halt.
   */
  private static boolean routed(GraphCompiler.Compiled compiled, String id) {
    // getOrDefault makes a stage with no outgoing edges count as unrouted.
    for (PipelineService.Edge edge : compiled.outgoing().getOrDefault(id, List.of())) {
      if (edge.port().equals("error")) return true;
    }
    return false;
  }
}
