/*
 * Compiles pipeline expressions with the shared expression engine and evaluates them per event.
 * compile checks up front, by probing kinds, that some typing of the unknown references
 * type-checks, and keeps only the source and reference list. At evaluation, each reference is
 * looked up in the event or meta and turned into a TypedValue. The resulting list of kinds selects
 * a program compiled for exactly those kinds, cached per Expr. value and test build on evaluate
 * for mappings and where conditions. The function list is static and read at every compilation,
 * including cached run-time ones, so a change affects only later compilations.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.expressions.CompileOptions;
import com.rennerio.scadaops.expressions.CompileResult;
import com.rennerio.scadaops.expressions.Diagnostic;
import com.rennerio.scadaops.expressions.EvaluationContext;
import com.rennerio.scadaops.expressions.ExpressionLanguage;
import com.rennerio.scadaops.expressions.Input;
import com.rennerio.scadaops.expressions.Program;
import com.rennerio.scadaops.expressions.Result;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.expressions.FunctionType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * A pipeline expression: the shared expression engine, bound to the event's
 * own fields and to {@code meta.*}. The engine is strictly typed, so an
 * expression is accepted when it type-checks with its unknown event fields
 * read as one of the probed kinds; programs for the actual value kinds are
 * compiled and cached at run time, where a failing expression fails the event.
 */
final class Expr {

    /**
     * Every input reaches the engine with GOOD quality.
     */
    private static final Quality GOOD = Quality.of(QualityCode.GOOD, null, null);
    /**
     * The order in which kinds are tried. The first typing that compiles ends the search, so
     * FLOAT64 is always tried first.
     */
    private static final List<TypedValue.Kind> PROBES = List.of(
        TypedValue.Kind.FLOAT64, TypedValue.Kind.STRING, TypedValue.Kind.BOOLEAN,
        TypedValue.Kind.INT64, TypedValue.Kind.TIMESTAMP);
    /** The compiled typings one expression keeps before its cache is cleared. */
    private static final int MAX_TYPINGS = 64;
    /**
     * Volatile so compilations on any thread see the latest list. It is copied on set, so later
     * changes to the caller's list do not leak in.
     */
    private static volatile List<FunctionType> registered = List.of();

    private final String source;
    private final List<String> references;

    /** Sets the expression functions passed to every compilation. */
    static void functions(List<FunctionType> functions) {
        registered = List.copyOf(functions);
    }

    /** The expression functions passed to every compilation. */
    static List<FunctionType> functions() {
        return registered;
    }
    /**
     * Maps the kinds of the references, in reference order, to either a compiled Program or the
     * rejection message as a String.
     */
    private final Map<List<TypedValue.Kind>, Object> programs = new ConcurrentHashMap<>();

    private Expr(String source, List<String> references) {
        this.source = source;
        this.references = List.copyOf(references);
    }

    String source() {
        return source;
    }

    List<String> references() {
        return references;
    }

    /**
     * Compiles the expression, probing kinds for its unknown references: first
     * all of them as each probed kind, then one reference at a time as each
     * probed kind with the rest as FLOAT64 or STRING.
     *
     * @throws IllegalArgumentException when no probed typing compiles
     */
    static Expr compile(String source) {
        if (source == null || source.isBlank()) {
            throw new IllegalArgumentException("is required");
        }
        // The 4096-character limit applies to the raw source, leading and trailing whitespace
        // included.
        if (source.length() > 4096) {
            throw new IllegalArgumentException("is longer than 4096 characters");
        }
        // Every path the engine asks a type for during the all-one-kind probes, in first-seen
        // order. It drives the per-reference probes below.
        List<String> seen = new ArrayList<>();
        String first = null;
        for (TypedValue.Kind probe : PROBES) {
            CompileResult result = compileWith(source, path -> probe, seen);
            if (result.ok()) {
                return new Expr(source, result.program().references());
            }
            // The error from the first attempt, with every reference as FLOAT64, is the one
            // reported if nothing compiles.
            if (first == null) {
                first = message(result);
            }
            if (seen.isEmpty()) {
                break; // the error never depended on a field type
            }
        }
        // One reference at a time as each probed kind, the rest as FLOAT64 or STRING.
        for (TypedValue.Kind base : List.of(TypedValue.Kind.FLOAT64, TypedValue.Kind.STRING)) {
            // With references a and b and base FLOAT64, a is tried as each of the five probes with
            // b as FLOAT64, then b likewise. The worst case is 2 × references × 5 compilations.
            for (String reference : List.copyOf(seen)) {
                for (TypedValue.Kind probe : PROBES) {
                    CompileResult result = compileWith(source,
                        path -> path.equals(reference) ? probe : base, new ArrayList<>());
                    if (result.ok()) {
                        return new Expr(source, result.program().references());
                    }
                }
            }
        }
        // first is set on the first pass of the probe loop, so it is never null here.
        throw new IllegalArgumentException(first);
    }

    private static CompileResult compileWith(String source,
                                             Function<String, TypedValue.Kind> types, List<String> seen) {
        return ExpressionLanguage.compile(source,
            new CompileOptions("", path -> {
                if (!seen.contains(path)) {
                    seen.add(path);
                }
                return Optional.of(types.apply(path));
            }, null, null).withFunctions(registered));
    }

    private static String message(CompileResult result) {
        // Reports the first error diagnostic with its start offset, for example "msg (at 4)".
        // Without one, a generic message is used.
        if (result.diagnostics().isEmpty()) {
            return "is not a valid expression";
        }
        Optional<Diagnostic> d = result.diagnostics().stream()
            .filter(Diagnostic::error).findFirst();
        return d.map(x -> x.message() + " (at " + x.start() + ")")
            .orElse("is not a valid expression");
    }

    /** Evaluates against the event, binding {@code meta.*} to the given details. */
    Object evaluate(Object event, Map<String, Object> meta, Instant now) {
        // meta paths resolve against the meta map, and all others against the event.
        return evaluate(reference -> lookup(event, meta, reference), now);
    }

    /** Evaluates with a value supplied for each reference. */
    Object evaluate(Function<String, Object> values, Instant now) {
        List<Object> typedValues = new ArrayList<>(references.size());
        List<TypedValue.Kind> kinds = new ArrayList<>(references.size());
        // Kinds come from the actual values, so one expression can run different programs per
        // event. For example, a field holding 3 on one event gives INT64, and "3" on the next
        // gives STRING.
        for (String reference : references) {
            Object value = values.apply(reference);
            TypedValue typed = typed(value);
            typedValues.add(typed);
            kinds.add(typed.type());
        }
        Program program = program(kinds);
        Map<String, Input> inputs = new HashMap<>();
        for (int i = 0; i < references.size(); i++) {
            inputs.put(references.get(i), new Input((TypedValue) typedValues.get(i), GOOD, null));
        }
        Result result;
        try {
            result = program.evaluate(new EvaluationContext() {
                @Override
                public Input input(String path) {
                    return inputs.get(path);
                }

                @Override
                public Instant now() {
                    return now;
                }
            });
        } catch (RuntimeException failure) {
            throw new StageFailure("expression failed: " + failure.getMessage(), failure);
        }
        if (result.error() != null) {
            throw new StageFailure("expression failed: " + result.error());
        }
        return Record.json(result.value());
    }

    /**
     * A mapping's value: a thing referenced whole keeps its type (an object
     * stays an object); anything else is an expression's computed result.
     */
    Object value(Object event, Map<String, Object> meta, Instant now) {
        // Only a source that, once stripped, is exactly one braced reference, such as {a.b},
        // returns the referenced value whole, so an object stays an object. Sources like {x} + 1,
        // or any with a second brace, are evaluated.
        String trimmed = source.strip();
        if (references.size() == 1
            && trimmed.equals("{" + references.getFirst() + "}")
            && trimmed.indexOf('{', 1) < 0) {
            return Paths.copy(lookup(event, meta, references.getFirst()));
        }
        return evaluate(event, meta, now);
    }

    /** A where expression must be true to keep the event. */
    boolean test(Object event, Map<String, Object> meta, Instant now) {
        // A null result discards the event rather than failing it. Any other non-boolean fails the
        // event with its JSON text.
        Object value = evaluate(event, meta, now);
        if (value instanceof Boolean b) {
            return b;
        }
        if (value == null) {
            return false;
        }
        throw new StageFailure("condition is not a boolean: " + Json.render(value));
    }

    private Program program(List<TypedValue.Kind> kinds) {
        // Two threads can miss on the same kinds and both compile them. The later put replaces the
        // earlier one.
        Object cached = programs.get(kinds);
        if (cached == null) {
            // Once 64 distinct kind lists are cached, the next new one clears all of them before
            // it is added.
            if (programs.size() >= MAX_TYPINGS) {
                programs.clear(); // bound by dropping, not tracking recency
            }
            Map<String, TypedValue.Kind> byPath = new HashMap<>();
            for (int i = 0; i < references.size(); i++) {
                byPath.put(references.get(i), kinds.get(i));
            }
            CompileResult result = compileWith(source,
                path -> byPath.getOrDefault(path, TypedValue.Kind.NULL), new ArrayList<>());
            cached = result.ok() ? result.program() : message(result);
            // A rejection is cached too: re-compiling the same shape on every
            // event would turn one bad expression into a per-event cost.
            programs.put(List.copyOf(kinds), cached);
        }
        if (cached instanceof Program p) {
            return p;
        }
        // A cached rejection fails every event whose values have these kinds, each time with the
        // same message.
        throw new StageFailure("expression does not accept these values: " + cached);
    }

    static Object lookup(Object event, Map<String, Object> meta, String path) {
        // "meta" alone yields the whole meta map, and "meta.x.y" looks up x.y inside it. Any other
        // path is read from the event, so an event field named meta is never reached.
        if (path.equals("meta")) {
            return meta;
        }
        if (path.startsWith("meta.")) {
            return Paths.get(meta, path.substring("meta.".length()));
        }
        return Paths.get(event, path);
    }

    /** The event's own values as the engine's typed ones. */
    static TypedValue typed(Object value) {
        if (value == null) {
            return new TypedValue(TypedValue.Kind.NULL, null);
        }
        if (value instanceof Boolean b) {
            return new TypedValue(TypedValue.Kind.BOOLEAN, b);
        }
        if (value instanceof String s) {
            // Strings longer than 1,048,576 characters are cut to that length.
            return new TypedValue(TypedValue.Kind.STRING,
                s.length() > 1048576 ? s.substring(0, 1048576) : s);
        }
        if (value instanceof BigDecimal d) {
            return number(d);
        }
        if (value instanceof Number n) {
            // Other Number types go through their decimal text, so a Double 0.1 becomes BigDecimal
            // 0.1, not its binary expansion.
            return number(new BigDecimal(n.toString()));
        }
        // Anything else reaches the engine as its JSON text, empty when too long.
        String text = Json.render(value);
        return new TypedValue(TypedValue.Kind.STRING,
            text.length() > 1048576 ? "" : text);
    }

    private static TypedValue number(BigDecimal d) {
        // Whole numbers of at most 18 digits that fit in signed 64 bits become INT64. For example,
        // 12.00 strips to 12 and becomes INT64 12.
        BigDecimal stripped = d.stripTrailingZeros();
        if (stripped.scale() <= 0 && stripped.precision() - stripped.scale() <= 18) {
            BigInteger integer = stripped.toBigIntegerExact();
            if (integer.bitLength() < 64) {
                return new TypedValue(TypedValue.Kind.INT64, integer);
            }
        }
        // A value a double holds exactly is FLOAT64; others become DECIMAL when they fit.
        double asDouble = d.doubleValue();
        if (Double.isFinite(asDouble) && new BigDecimal(Double.toString(asDouble)).compareTo(d) == 0) {
            return new TypedValue(TypedValue.Kind.FLOAT64, asDouble);
        }
        // A negative scale (a round whole number) widens to its full integer digits.
        BigDecimal decimal = stripped.scale() < 0 ? stripped.setScale(0) : stripped;
        // The declared precision is at least 1 and at least the scale. For a value below 0.1 with
        // leading fractional zeros, the scale exceeds the digit count, so it sets the precision.
        int precision = Math.max(Math.max(1, decimal.precision()), decimal.scale());
        if (precision <= 38) {
            return new TypedValue(TypedValue.Kind.DECIMAL, decimal, precision, decimal.scale());
        }
        return new TypedValue(TypedValue.Kind.FLOAT64, asDouble); // beyond DECIMAL's range: approximate
    }
}
