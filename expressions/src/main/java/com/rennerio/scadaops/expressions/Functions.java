/*
 * Builds and holds the expression language's built-in function catalogue. A static initializer
 * calls one registration method per category (logic, math, trigonometry, strings, conversion,
 * time, quality, bits, then Documents.define). Each registration passes a name, aliases, signature
 * text, an argument count range and a Builder to def, which fills the shared BY_NAME map and
 * DESCRIPTORS list. The compiler finds a Def through lookup, and its Builder type checks the typed
 * arguments, reports errors through the Compiler and returns a Typed whose evaluator later runs
 * against a Frame. Most evaluators give NULL when any argument is NULL, while the logic and
 * quality functions probe their arguments and merge quality into the Frame themselves.
 */
package com.rennerio.scadaops.expressions;

import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Predicate;

/**
 * The built-in function library. Each function is registered under a case-insensitive name
 * together with a {@link Builder} that type checks its arguments and compiles to an evaluator.
 */
final class Functions {

    /**
     * Validates the arguments and compiles the call. Returns {@link Typed#failed(Ast.Call)} for
     * any type error it has already reported.
     */
    @FunctionalInterface
    interface Builder {

        /**
         * Implementations read the static kinds of already typed arguments to pick an evaluator.
         * They return either Typed.of with a Frame lambda or Typed.failed after reporting through
         * the compiler, so type checking happens once at build time and the lambda does only the
         * per-evaluation work.
         */
        Typed build(Compiler compiler, Ast.Call call, List<Typed> arguments);
    }

    /** Largest {@code max} meaning "no upper bound". */
    static final int MANY = Integer.MAX_VALUE;

    /**
     * One registered function.
     *
     * @param descriptor    the public signature
     * @param min           fewest arguments accepted
     * @param max           most arguments accepted ({@link #MANY} for no limit)
     * @param builder       type checks the arguments and compiles the call
     * @param takesDynamic  accepts a statically NULL/ANY argument (the runtime decides)
     */
    record Def(FunctionDescriptor descriptor, int min, int max, Builder builder, boolean takesDynamic) {

        /**
         * Keeps takesDynamic false. def always builds its Def through this constructor, so a
         * function registered by def accepts a statically NULL or ANY argument only when its
         * lowercased name is in TAKES_DYNAMIC.
         */
        Def(FunctionDescriptor descriptor, int min, int max, Builder builder) {
            this(descriptor, min, max, builder, false);
        }
    }

    /**
     * Keyed by the lowercased canonical name and by every lowercased alias, all mapping to the
     * same Def instance.
     */
    private static final Map<String, Def> BY_NAME = new HashMap<>();
    /**
     * Holds one entry per function rather than per alias, so the catalogue lists each function
     * once; the static initializer sorts it in place at the end.
     */
    private static final List<FunctionDescriptor> DESCRIPTORS = new ArrayList<>();

    private Functions() {
    }

    /** Looks a function up by name, case-insensitively. */
    static Def lookup(String name) {
        // Lowercasing with Locale.ROOT matches the keys def stored whatever the default locale is;
        // in a Turkish locale "I" would otherwise become a dotless i. An unknown name gives null
        // from HashMap.get.
        return BY_NAME.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Whether this function accepts a statically NULL/ANY argument, either by declaring
     * {@code takesDynamic} or by being listed in {@link #TAKES_DYNAMIC}.
     */
    static boolean acceptsDynamic(Def def) {
        // Either flag is enough; for functions registered through def the first is always false,
        // so the name set decides.
        return def.takesDynamic()
                || TAKES_DYNAMIC.contains(def.descriptor().name().toLowerCase(Locale.ROOT));
    }

    /** Functions that accept a statically NULL/ANY argument. */
    private static final java.util.Set<String> TAKES_DYNAMIC = java.util.Set.of(
        "if", "switch", "case", "coalesce", "try",
        "isnull", "isgood", "isbad", "isuncertain", "qualityof", "hasvalue", "forcequality",
        "arrayof", "jsonencode", "jsondecode", "jsonget", "jsonset");

    /** Whether this function passes a dynamically typed argument through to its result. */
    static boolean passesThrough(Def def) {
        // A subset of TAKES_DYNAMIC: the functions whose result is one of their own arguments (a
        // chosen branch, the first usable value, or x under a forced quality), so a dynamic
        // argument makes the result dynamic too.
        return PASSES_THROUGH.contains(def.descriptor().name().toLowerCase(Locale.ROOT));
    }

    private static final java.util.Set<String> PASSES_THROUGH =
            java.util.Set.of("if", "switch", "case", "coalesce", "try", "forcequality");

    /** Every registered function, sorted by name. */
    static List<FunctionDescriptor> descriptors() {
        // Returns the live backing list itself, not a copy; after static initialization it is
        // sorted, and ALL is an unmodifiable snapshot in the same order.
        return DESCRIPTORS;
    }

    /**
     * Registers a function.
     *
     * @param name         canonical name
     * @param aliases      additional case-insensitive names
     * @param category     display category
     * @param signature    parameter and result signature shown in the catalogue
     * @param description  one-line description
     * @param minArgs      fewest arguments accepted
     * @param maxArgs      most arguments accepted ({@link #MANY} for no limit)
     * @param builder      type checks the arguments and compiles the call
     */
    static void def(String name, List<String> aliases, String category, String signature,
                    String description, int minArgs, int maxArgs, Builder builder) {
        // The descriptor is shared by the Def and the catalogue list, so lookup and the catalogue
        // always describe the same signature.
        FunctionDescriptor descriptor = new FunctionDescriptor(name, aliases, category, signature, description);
        Def def = new Def(descriptor, minArgs, maxArgs, builder);
        // Registers the canonical name first, then each alias, all lowercased. A repeated key,
        // within one call or across calls, throws during class initialization, so a clash stops
        // Functions from loading rather than silently replacing an earlier function.
        for (String key : concat(name, aliases)) {
            if (BY_NAME.put(key.toLowerCase(Locale.ROOT), def) != null) {
                throw new IllegalStateException("Duplicate function name " + key);
            }
        }
        // Added once however many aliases there are.
        DESCRIPTORS.add(descriptor);
    }

    private static List<String> concat(String name, List<String> aliases) {
        // Copies the aliases so the caller's list, usually an immutable List.of, is never
        // modified; the canonical name is placed at index 0.
        List<String> all = new ArrayList<>(aliases);
        all.add(0, name);
        return all;
    }

    /** An immutable copy of the registered descriptors. */
    private static List<FunctionDescriptor> sortedCopy() {
        // List.copyOf gives an unmodifiable list in whatever order DESCRIPTORS has when it is
        // called. It is sorted only because ALL is initialized textually after the static block
        // that sorts.
        return List.copyOf(DESCRIPTORS);
    }

    // ---------------------------------------------------------- shared helpers

    /** Compiles each argument coerced to {@code target}. */
    static Eval[] evals(List<Typed> args, TypedValue.Kind target) {
        // Coercion is decided at build time through Compiler.coerce. Callers use this after unify
        // so that every argument evaluates to the single kind reported as the result.
        Eval[] out = new Eval[args.size()];
        for (int i = 0; i < out.length; i++) out[i] = Compiler.coerce(args.get(i), target);
        return out;
    }

    /**
     * Unifies the types of the arguments from {@code first} to the end, stepping by {@code step}.
     * Reports the first conflict against the offending argument and returns {@code null}.
     */
    static TypedValue.Kind unify(Compiler c, Ast.Call call, List<Typed> args, int first, int step) {
        // The fold starts at NULL and unifies each argument at first, first + step, and so on into
        // the running kind. if calls it with first = 1, so its condition never takes part in the
        // result type.
        TypedValue.Kind kind = TypedValue.Kind.NULL;
        for (int i = first; i < args.size(); i += step) {
            var next = Values.unify(kind, args.get(i).type());
            // A null from Values.unify means the kinds cannot be combined. The error is placed on
            // the argument that broke the fold, quotes the kind accumulated so far, and no later
            // argument is examined.
            if (next == null) {
                c.error(args.get(i).node(), "Results of " + call.name()
                        + " must have compatible types; " + args.get(i).type()
                        + " does not unify with " + kind);
                return null;
            }
            kind = next;
        }
        return kind;
    }

    /**
     * Checks that every argument satisfies {@code ok}. Unlike {@code a && b} this checks all of
     * them, so each argument reports its own error rather than only the first.
     */
    static boolean all(Compiler c, Ast.Call call, List<Typed> args, Predicate<TypedValue.Kind> ok,
                       String what) {
        // Starts true so an empty argument list passes.
        boolean good = true;
        for (int i = 0; i < args.size(); i++) {
            // Uses &= instead of && so c.expect runs for every argument even after one has failed,
            // letting each bad argument report its own error in a single compile.
            good &= c.expect(args.get(i), call, i, ok, what);
        }
        return good;
    }

    /**
     * The per-class operator used by numeric1; it always receives a non-null value, because
     * numeric1 filters NULL first.
     */
    @FunctionalInterface
    private interface Unary {
        Object apply(Object x);
    }

    /** Any numeric kind. */
    static final java.util.function.Predicate<TypedValue.Kind> NUMBER = Values::isNumeric;

    /**
     * Used for counts, indices, digits, scales and bit positions.
     */
    private static final java.util.function.Predicate<TypedValue.Kind> INTEGER = Values::isInt;

    /**
     * Matches every kind whose Values.cls is STRING, not only the STRING kind itself.
     */
    static final java.util.function.Predicate<TypedValue.Kind> TEXT =
            k -> Values.cls(k) == Values.Cls.STRING;

    /**
     * Only the exact TIMESTAMP kind; durations are rejected.
     */
    private static final java.util.function.Predicate<TypedValue.Kind> TIMESTAMP =
            k -> k == TypedValue.Kind.TIMESTAMP;

    /**
     * Defers to Compiler.logic, so the condition of if accepts exactly what that method accepts.
     */
    private static final java.util.function.Predicate<TypedValue.Kind> LOGICAL = Compiler::logic;

    /**
     * Builds the result for a numeric function of one argument that returns the same class and
     * accepts any number. A NULL argument yields NULL.
     */
    private static Typed numeric1(Compiler c, Ast.Call call, List<Typed> a, Unary integer,
                                  Unary floating, Unary decimal) {
        // After the check, Values.arith of the argument's kind with itself picks the arithmetic
        // result kind, so the result class follows the argument's class.
        if (!c.expect(a.get(0), call, 0, NUMBER, "a number")) return Typed.failed(call);
        var kind = Values.arith(a.get(0).type(), a.get(0).type());
        // The operator is chosen once, at build time. Any kind other than INT64, FLOAT64 or
        // DECIMAL (the NULL-typed case) gets an operator that returns null.
        Unary op = switch (kind) {
            case INT64 -> integer;
            case FLOAT64 -> floating;
            case DECIMAL -> decimal;
            default -> v -> null;                           // NULL argument
        };
        var x = a.get(0).eval();
        return Typed.of(kind, f -> {
            var v = x.eval(f);
            // A runtime null short-circuits before op is called, so the operators never see null.
            return v == null ? null : op.apply(v);
        }, call);
    }

    /** Builds a {@code FLOAT64} function of one argument. A NULL argument yields NULL. */
    private static void float1(String name, List<String> aliases, String category,
                               String description, DoubleUnaryOperator op) {
        // The signature text is derived from the name, so every float1 function shows a single
        // numeric x. Every numeric class is turned into a double with Values.d before op runs; for
        // example, an INT64 4 given to sqrt yields 2.0.
        def(name, aliases, category, name + "(x: number) -> FLOAT64", description, 1, 1, (c, call, a) -> {
            if (!c.expect(a.get(0), call, 0, NUMBER, "a number")) return Typed.failed(call);
            var x = a.get(0).eval();
            return Typed.of(TypedValue.Kind.FLOAT64, f -> {
                var v = x.eval(f);
                return v == null ? null : op.applyAsDouble(Values.d(v));
            }, call);
        });
    }

    /** Builds a {@code FLOAT64} function of two numeric arguments. A NULL argument yields NULL. */
    private static void float2(String name, String params, String category, String description,
                               java.util.function.DoubleBinaryOperator op) {
        // Both arguments are checked through all so each can report its own error. Compiler.strict
        // wraps the pair and both values become doubles; for example, pow(2, 10) evaluates
        // StrictMath.pow(2.0, 10.0) = 1024.0.
        def(name, List.of(), category, name + "(" + params + ") -> FLOAT64", description, 2, 2, (c, call, a) -> {
            if (!all(c, call, a, NUMBER, "a number")) return Typed.failed(call);
            var x = a.get(0).eval();
            var y = a.get(1).eval();
            return Typed.of(TypedValue.Kind.FLOAT64,
                Compiler.strict(x, y, (p, q) -> op.applyAsDouble(Values.d(p), Values.d(q))),
                call);
        });
    }

    // ------------------------------------------------------------- shared evaluation

    /** Compiles each argument as-is. */
    static Eval[] each(List<Typed> args) {
        // Unlike evals, this applies no coercion: each evaluator returns the argument's own
        // runtime representation, and callers convert it with Values.d, Values.bd, Values.l or a
        // cast.
        Eval[] out = new Eval[args.size()];
        for (int i = 0; i < out.length; i++) out[i] = args.get(i).eval();
        return out;
    }

    /** Evaluates the arguments in order, or returns {@code null} when any is SQL NULL. */
    static Object[] values(Frame f, Eval[] evals) {
        Object[] out = new Object[evals.length];
        boolean nulls = false;
        // Every evaluator runs even after a NULL has been seen, so arguments are always evaluated
        // left to right and a failing later argument still throws. The array is dropped only at
        // the end.
        for (int i = 0; i < evals.length; i++) {
            out[i] = evals[i].eval(f);
            nulls |= out[i] == null;
        }
        return nulls ? null : out;
    }

    /** A numeric argument as a long, converted from its kind unless it already is one. */
    private static long integerArg(Object value, TypedValue.Kind kind) {
        // A Long passes through untouched; any other number goes through Values.convert to INT64,
        // which the add descriptions state rounds HALF_EVEN. So 2.5 becomes 2 and 1.5 becomes 2.
        return value instanceof Long v ? v : Values.l(Values.convert(value, kind, TypedValue.Kind.INT64));
    }

    // =============================================================== Logic ============

    static final String LOGIC = "Logic";

    /**
     * Branching and null handling.
     */
    private static void logic() {
        def("if", List.of(), LOGIC, "if(condition: BOOLEAN, then: any, else: any) -> any",
            "Returns then when the condition is true (nonzero; NULL is false), otherwise else."
                + " Only the chosen branch is evaluated.", 3, 3, (c, call, a) -> {
                if (!c.expect(a.get(0), call, 0, LOGICAL, "BOOLEAN or a number")) return Typed.failed(call);
                // The result kind is unified over then and else only (starting at index 1), and
                // both branches are coerced to it, so whichever branch runs yields that kind.
                var kind = unify(c, call, a, 1, 1);
                if (kind == null) return Typed.failed(call);
                var condition = a.get(0).eval();
                var then = Compiler.coerce(a.get(1), kind);
                var otherwise = Compiler.coerce(a.get(2), kind);
                // Values.truth picks the branch. The unchosen branch's evaluator is never called,
                // so its failures and quality cannot affect the result.
                return Typed.of(kind, f -> Values.truth(condition.eval(f)) ? then.eval(f) : otherwise.eval(f), call);
            });
        def("switch", List.of(), LOGIC, "switch(value, case1, ..., caseN, result1, ..., resultN, default) -> any",
            "Ignition layout: returns the result whose case equals value, otherwise default.", 4, MANY,
            (c, call, a) -> {
                // The count must be even because value, N cases, N results and a default make 2N +
                // 2 arguments; the minimum of 4 guarantees at least one case.
                if (a.size() % 2 != 0) {
                    return c.error(call, "switch needs value, N cases, N results and a default"
                        + " (an even argument count), but got " + a.size());
                }
                // Example: switch(v, 1, 2, "a", "b", "z") has 6 arguments, so n = 2. The cases sit
                // at 1 and 2, the results at 1 + n = 3 and 4, and the default at 5.
                int n = (a.size() - 2) / 2;
                return select(c, call, a, 1, 1, /* resultsAt */ 1 + n, 1);
            });
        def("case", List.of(), LOGIC, "case(value, key1, result1, ..., keyN, resultN, default) -> any",
            "Returns the result paired with the first key equal to value, otherwise default.", 4, MANY,
            (c, call, a) -> {
                // The same count rule as switch, but here keys and results alternate.
                if (a.size() % 2 != 0) {
                    return c.error(call, "case needs value, key/result pairs and a default"
                        + " (an even argument count), but got " + a.size());
                }
                // Example: case(v, 1, "a", 2, "b", "z") has keys starting at 1 with step 2
                // (indices 1 and 3), results starting at 2 with step 2 (indices 2 and 4), and the
                // default as the last argument.
                return select(c, call, a, 1, 2, /* resultsAt */ 2, 2);
            });
        def("coalesce", List.of(), LOGIC, "coalesce(a, ...) -> any",
            "Returns the first argument that has a non-NULL value and is not BAD, with its quality."
                + " When none qualifies, the last argument's outcome is returned. Consumes quality.", 1, MANY,
            (c, call, a) -> {
                var kind = unify(c, call, a, 0, 1);
                if (kind == null) return Typed.failed(call);
                // Every argument is coerced to the unified kind, so an argument that is skipped
                // cannot change the result type.
                var args = evals(a, kind);
                int last = args.length - 1;
                return Typed.of(kind, f -> {
                    // Every argument except the last is probed. One is taken only when it produced
                    // a value that is non-null and whose quality is not BAD, and only that
                    // argument's quality is merged into the frame.
                    for (int i = 0; i < last; i++) {
                        var o = f.probe(args[i]);
                        if (o.hasValue() && o.value() != null && o.quality().severity() != Quality.Severity.BAD) {
                            f.merge(o.quality());
                            return o.value();
                        }
                    }
                    // The last argument is evaluated normally rather than probed, so its failure,
                    // NULL or quality reaches the caller unchanged. With a single argument the
                    // loop is empty and coalesce is just that argument.
                    return args[last].eval(f);
                }, call);
            });
        def("try", List.of(), LOGIC, "try(x, fallback) -> any",
            "Returns x with its quality, or fallback when x fails or has no value. Consumes quality.", 2, 2,
            (c, call, a) -> {
                var kind = unify(c, call, a, 0, 1);
                if (kind == null) return Typed.failed(call);
                var x = Compiler.coerce(a.get(0), kind);
                var fallback = Compiler.coerce(a.get(1), kind);
                return Typed.of(kind, f -> {
                    var o = f.probe(x);
                    // Unlike coalesce, a present NULL value or a BAD quality is accepted here.
                    // Only a failure or a missing value selects fallback, which is evaluated
                    // normally so its own failure propagates.
                    if (o.hasValue()) {
                        f.merge(o.quality());
                        return o.value();
                    }
                    return fallback.eval(f);
                }, call);
            });
        def("isNull", List.of(), LOGIC, "isNull(x) -> BOOLEAN",
            "True when x is NULL.", 1, 1, (c, call, a) -> {
                // There is no type check on x, so any kind is accepted. The result is never NULL,
                // and a failure of x propagates because x is evaluated directly rather than
                // probed.
                var x = a.get(0).eval();
                return Typed.of(TypedValue.Kind.BOOLEAN, f -> x.eval(f) == null, call);
            });
    }

    /**
     * Shared body of {@code case} and {@code switch}: a {@code value} argument, then key/result
     * pairs (strided per the layout), then a default. The first key {@link Values#equal equal} to
     * the value wins.
     */
    private static Typed select(Compiler c, Ast.Call call, List<Typed> a, int keysAt, int keyStep,
                                int resultsAt, int resultStep) {
        // In both layouts the argument list is value, default and 2N pair members, so n is the
        // number of key/result pairs.
        int n = (a.size() - 2) / 2;
        var value = a.get(0);
        boolean ok = true;
        // Every key is checked for comparability with value before any result is examined, so each
        // bad key is reported. The result unification below is skipped once any error is known.
        for (int i = 0; i < n; i++) {
            Typed key = a.get(keysAt + i * keyStep);
            if (!Compiler.comparable(value.type(), key.type())) {
                c.error(key.node(), "Cannot compare " + value.type() + " with " + key.type());
                ok = false;
            }
        }
        TypedValue.Kind kind = TypedValue.Kind.NULL;
        // i runs through n inclusive, and i == n stands for the default, which is the last
        // argument. The && ok condition stops the loop at the first conflict.
        for (int i = 0; i <= n && ok; i++) {
            var next = i < n ? a.get(resultsAt + i * resultStep) : a.get(a.size() - 1);
            var unified = Values.unify(kind, next.type());
            if (unified == null) {
                c.error(next.node(), "Results of " + call.name() + " must have compatible types; "
                    + next.type() + " does not unify with " + kind);
                ok = false;
            } else {
                kind = unified;
            }
        }
        if (!ok) return Typed.failed(call);

        var v = value.eval();
        var keys = new Eval[n];
        var results = new Eval[n];
        // Keys are compiled without coercion and compared by Values.equal; results and the default
        // are coerced to the unified kind.
        for (int i = 0; i < n; i++) {
            keys[i] = a.get(keysAt + i * keyStep).eval();
            results[i] = Compiler.coerce(a.get(resultsAt + i * resultStep), kind);
        }
        var fallback = Compiler.coerce(a.get(a.size() - 1), kind);

        return Typed.of(kind, f -> {
            // The value is evaluated once per call. Keys are evaluated lazily in order until one
            // matches, so keys after the match and all unchosen results never run.
            Object x = v.eval(f);
            for (int j = 0; j < keys.length; j++) {
                if (Values.equal(x, keys[j].eval(f))) return results[j].eval(f);
            }
            return fallback.eval(f);
        }, call);
    }

    // =============================================================== Math =============

    static final String MATH = "Math";

    /**
     * Numeric functions.
     */
    private static void math() {
        // Math.abs(Long.MIN_VALUE) returns Long.MIN_VALUE itself, because +2^63 does not fit in a
        // long, so that one input is turned into an explicit overflow failure. Floats and decimals
        // have no such case.
        def("abs", List.of(), MATH, "abs(x: number) -> number",
            "Absolute value. Integers give INT64 (overflow is an error), floats FLOAT64, decimals DECIMAL.", 1, 1,
            (c, call, a) -> numeric1(c, call, a,
                v -> { long x = Values.l(v); if (x == Long.MIN_VALUE) throw EvalError.fail("Integer overflow"); return Math.abs(x); },
                v -> Math.abs(Values.d(v)), v -> Values.bd(v).abs()));
        // An integer is already integral, so the integer operator returns it unchanged. Decimals
        // use setScale(0, CEILING), so 2.1 becomes 3 and -2.1 becomes -2; floats use StrictMath
        // for results that are identical on every platform.
        def("ceil", List.of("CEILING"), MATH, "ceil(x: number) -> number",
            "Smallest integral value not less than x, in the class of x.", 1, 1,
            (c, call, a) -> numeric1(c, call, a, v -> Values.l(v),
                v -> StrictMath.ceil(Values.d(v)), v -> Values.bd(v).setScale(0, RoundingMode.CEILING)));
        // Mirrors ceil with FLOOR: a decimal 2.1 becomes 2 and -2.1 becomes -3.
        def("floor", List.of(), MATH, "floor(x: number) -> number",
            "Largest integral value not greater than x, in the class of x.", 1, 1,
            (c, call, a) -> numeric1(c, call, a, v -> Values.l(v),
                v -> StrictMath.floor(Values.d(v)), v -> Values.bd(v).setScale(0, RoundingMode.FLOOR)));
        def("round", List.of(), MATH, "round(x: number, digits: INT = 0) -> number",
            "Rounds HALF_UP to digits decimal places (negative digits round to tens, hundreds, ...)."
                + " Floats round their shortest decimal form.", 1, 2, Functions::round);

        // These go through float1 and float2, so they accept any number, convert it to double and
        // return FLOAT64. Domain errors are not failures: StrictMath gives NaN for sqrt(-1) or
        // log(-1), and -Infinity for log(0).
        float1("sqrt", List.of(), MATH, "Square root; NaN for negative x.", StrictMath::sqrt);
        float2("pow", "x: number, y: number", MATH, "x raised to the power y.", StrictMath::pow);
        float1("exp", List.of(), MATH, "e raised to the power x.", StrictMath::exp);
        float1("log", List.of(), MATH, "Natural logarithm.", StrictMath::log);
        float1("log10", List.of(), MATH, "Base-10 logarithm.", StrictMath::log10);

        // A single ARRAY argument, as judged by Documents.single, is handed to Documents.extreme;
        // otherwise the local extreme runs. Here -1 selects the minimum and 1 the maximum.
        def("min", List.of(), MATH, "min(a, ...) -> any | min(array: ARRAY) -> element",
            "Smallest argument (numbers, strings, timestamps or durations). NULL if any argument"
                + " is NULL; NaN if any float is NaN. With one ARRAY argument, the smallest element;"
                + " NULL for an empty array.", 1, MANY,
            (c, call, a) -> Documents.single(a) ? Documents.extreme(c, call, a.get(0), -1) : extreme(c, call, a, -1));
        def("max", List.of(), MATH, "max(a, ...) -> any | max(array: ARRAY) -> element",
            "Largest argument (numbers, strings, timestamps or durations). NULL if any argument"
                + " is NULL; NaN if any float is NaN. With one ARRAY argument, the largest element;"
                + " NULL for an empty array.", 1, MANY,
            (c, call, a) -> Documents.single(a) ? Documents.extreme(c, call, a.get(0), 1) : extreme(c, call, a, 1));
        def("avg", List.of("AVERAGE"), MATH, "avg(x: number, ...) -> FLOAT64 | DECIMAL | avg(array: ARRAY) -> FLOAT64 | DECIMAL",
            "Arithmetic mean. DECIMAL when any argument is DECIMAL and none is a float, otherwise FLOAT64."
                + " With one ARRAY argument, the mean of its numeric elements; NULL for an empty array.", 1, MANY,
            (c, call, a) -> Documents.single(a) ? Documents.avg(c, call, a.get(0)) : avg(c, call, a));
        def("sum", List.of(), MATH, "sum(x: number, ...) -> number | sum(array: ARRAY) -> number",
            "Sum with the arithmetic rules of '+' (checked INT64, FLOAT64 or exact DECIMAL)."
                + " With one ARRAY argument, the sum of its numeric elements; 0 for an empty array.", 1, MANY,
            (c, call, a) -> {
                // A single ARRAY argument is summed by Documents.sum; the path below handles one
                // or more scalar numbers.
                if (Documents.single(a)) return Documents.sum(c, call, a.get(0));
                if (!all(c, call, a, NUMBER, "a number")) return Typed.failed(call);
                // Kinds are folded through Values.arith starting from NULL. If the fold stays
                // NULL, the result is NULL typed and the adder returns null; otherwise Arith.add
                // supplies the checked addition for the folded kind.
                var kind = TypedValue.Kind.NULL;
                for (var t : a) kind = Values.arith(kind, t.type());
                var result = kind == TypedValue.Kind.NULL ? TypedValue.Kind.NULL : kind;
                var add = kind == TypedValue.Kind.NULL ? (Compiler.BinOp) ((x, y) -> null) : Arith.add(kind);
                var args = each(a);
                return Typed.of(result, f -> {
                    Object[] v = values(f, args);
                    if (v == null) return null;
                    // The first value is converted to the result class so the running total has
                    // that class from the start. For example, with a FLOAT64 result, sum(1, 2.5)
                    // starts from 1.0 rather than from an INT64 1.
                    Object total = v[0];
                    if (result == TypedValue.Kind.FLOAT64) total = Values.d(total);
                    else if (result == TypedValue.Kind.DECIMAL) total = Values.bd(total);
                    for (int i = 1; i < v.length; i++) total = add.apply(total, v[i]);
                    return total;
                }, call);
            });
        def("clamp", List.of(), MATH, "clamp(x: number, lo: number, hi: number) -> number",
            "x limited to [lo, hi]. lo greater than hi is an error; NaN x stays NaN.", 3, 3, (c, call, a) -> {
                if (!all(c, call, a, NUMBER, "a number")) return Typed.failed(call);
                // All three kinds are folded through Values.arith and the arguments are coerced to
                // the result, so the comparisons below always see values of one class.
                var kind = Values.arith(Values.arith(a.get(0).type(), a.get(1).type()), a.get(2).type());
                var args = evals(a, kind);
                return Typed.of(kind, f -> {
                    Object[] v = values(f, args);
                    if (v == null) return null;
                    // Any comparison result of Integer.MIN_VALUE is excluded from every test
                    // below. Together with the description's NaN rule, this is how a NaN x falls
                    // through all tests and is returned unchanged.
                    int bounds = Values.compare(v[1], v[2]);
                    if (bounds != Integer.MIN_VALUE && bounds > 0) {
                        throw EvalError.fail("clamp lower bound exceeds the upper bound");
                    }
                    // Example: for clamp(5, 0, 3), compare(0, 3) < 0 passes the bound check.
                    // compare(5, 0) > 0 skips the low return, and compare(5, 3) > 0 returns 3.
                    int low = Values.compare(v[0], v[1]);
                    if (low != Integer.MIN_VALUE && low < 0) return v[1];
                    int high = Values.compare(v[0], v[2]);
                    if (high != Integer.MIN_VALUE && high > 0) return v[2];
                    return v[0];
                }, call);
            });
        def("sign", List.of(), MATH, "sign(x: number) -> INT64 | FLOAT64",
            "-1, 0 or 1: INT64 for integers and decimals, FLOAT64 (signum, NaN stays NaN) for floats.", 1, 1,
            (c, call, a) -> {
                if (!c.expect(a.get(0), call, 0, NUMBER, "a number")) return Typed.failed(call);
                var kind = a.get(0).type();
                var x = a.get(0).eval();
                // Floats use Math.signum, which returns NaN for NaN and keeps the sign of a zero,
                // so -0.0 stays -0.0.
                if (Values.isFloat(kind)) {
                    return Typed.of(TypedValue.Kind.FLOAT64, f -> {
                        var v = x.eval(f);
                        return v == null ? null : Math.signum(Values.d(v));
                    }, call);
                }
                // Integers and decimals go through BigDecimal.signum, giving an INT64 -1, 0 or 1.
                // A NULL-typed argument keeps the result NULL typed.
                return Typed.of(kind == TypedValue.Kind.NULL ? TypedValue.Kind.NULL : TypedValue.Kind.INT64, f -> {
                    var v = x.eval(f);
                    return v == null ? null : (long) Values.bd(v).signum();
                }, call);
            });
        // The evaluator ignores the frame and always returns the same double.
        def("pi", List.of(), MATH, "pi() -> FLOAT64", "The constant pi.", 0, 0,
            (c, call, a) -> Typed.of(TypedValue.Kind.FLOAT64, f -> Math.PI, call));
    }

    /** {@code round(x[, digits])}, preserving the class of {@code x}. */
    private static Typed round(Compiler c, Ast.Call call, List<Typed> a) {
        if (!c.expect(a.get(0), call, 0, NUMBER, "a number")) return Typed.failed(call);
        // digits is optional and must have an integer kind; when it is absent, an evaluator that
        // always yields 0L is used.
        if (a.size() > 1 && !c.expect(a.get(1), call, 1, INTEGER, "an integer")) return Typed.failed(call);
        var kind = Values.arith(a.get(0).type(), a.get(0).type());
        var x = a.get(0).eval();
        Eval digits = a.size() > 1 ? a.get(1).eval() : f -> 0L;
        return Typed.of(kind, f -> {
            var v = x.eval(f);
            var d = digits.eval(f);
            if (v == null || d == null) return null;
            long n = Values.l(d);
            // Limiting places to -100..100 makes the int cast exact and keeps the setScale
            // exponents small.
            if (n < -100 || n > 100) throw EvalError.fail("round digits must be -100 to 100");
            int places = (int) n;
            // NaN and the infinities are returned unchanged because BigDecimal.valueOf rejects
            // them with a NumberFormatException.
            if (v instanceof Double dbl) {
                if (!Double.isFinite(dbl)) return dbl;
                // BigDecimal.valueOf goes through Double.toString, so 2.675 is rounded from its
                // printed form "2.675" to 2.68 at two places. Rounding the exact binary value
                // would give 2.67.
                return BigDecimal.valueOf(dbl).setScale(places, RoundingMode.HALF_UP).doubleValue();
            }
            if (v instanceof BigDecimal bd) {
                var r = bd.setScale(places, RoundingMode.HALF_UP);
                // Negative places produce a negative scale; for example, 1250.4 at -2 becomes
                // 13E+2. setScale(0) rewrites that as 1300, so the result carries no exponent.
                return r.scale() < 0 ? r.setScale(0) : r;
            }
            long value = Values.l(v);
            // An integer is already exact at places of zero or more, so it is returned unchanged.
            if (places >= 0) return value;
            // Example: 1250 at -2 rounds HALF_UP to 13E+2, and setScale(0) gives 1300. checkedLong
            // fails when rounding leaves the long range, as Long.MAX_VALUE at -1 does.
            var r = BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).setScale(0);
            return Values.checkedLong(r.toBigIntegerExact());
        }, call);
    }

    /** min and max over one orderable class. {@code direction} is -1 for min, 1 for max. */
    private static Typed extreme(Compiler c, Ast.Call call, List<Typed> a, int direction) {
        java.util.function.Predicate<TypedValue.Kind> orderable = k -> {
            var cls = Values.cls(k);
            return Values.isNumeric(k) || cls == Values.Cls.STRING || cls == Values.Cls.TIMESTAMP
                || cls == Values.Cls.DURATION;
        };
        // Each argument must be orderable, and all are then unified and coerced to one kind, so a
        // string is never compared with a number at run time.
        if (!all(c, call, a, orderable, "a number, string, timestamp or duration")) return Typed.failed(call);
        var kind = unify(c, call, a, 0, 1);
        if (kind == null) return Typed.failed(call);
        var args = evals(a, kind);
        boolean floating = Values.isFloat(kind);
        return Typed.of(kind, f -> {
            Object[] v = values(f, args);
            if (v == null) return null;
            Object best = v[0];
            // The loop starts at 0 only so that v[0] also gets the NaN check; comparisons begin at
            // index 1. Because the test is strict, equal values keep the earliest. Example: max(3,
            // 7, 5) keeps 3, takes 7, then ignores 5.
            for (int i = 0; i < v.length; i++) {
                if (floating && Double.isNaN(((Double) v[i]))) return v[i];  // NaN dominates
                if (i > 0 && Values.compare(v[i], best) * direction > 0) best = v[i];
            }
            return best;
        }, call);
    }

    private static Typed avg(Compiler c, Ast.Call call, List<Typed> a) {
        if (!all(c, call, a, NUMBER, "a number")) return Typed.failed(call);
        // The result is DECIMAL when the folded kind is DECIMAL, NULL when the fold stays NULL,
        // and FLOAT64 otherwise, which includes all-integer arguments.
        var kind = TypedValue.Kind.NULL;
        for (var t : a) kind = Values.arith(kind, t.type());
        boolean decimal = kind == TypedValue.Kind.DECIMAL;
        boolean floating = kind == TypedValue.Kind.FLOAT64;
        var args = each(a);
        // The divisor is fixed from the argument count at build time. values returns null before
        // any division when an argument is NULL, so a partial count is never used.
        var count = java.math.BigDecimal.valueOf(a.size());
        return Typed.of(kind == TypedValue.Kind.NULL ? TypedValue.Kind.NULL
                        : decimal ? TypedValue.Kind.DECIMAL : TypedValue.Kind.FLOAT64, f -> {
            Object[] v = values(f, args);
            if (v == null) return null;
            // Floats are summed in double: avg(1.0, 2.0) gives 3.0 / 2 = 1.5.
            if (floating) {
                double total = 0;
                for (var x : v) total += Values.d(x);
                return total / v.length;
            }
            var total = java.math.BigDecimal.ZERO;
            // Other classes are summed exactly in BigDecimal, with Values.dec applied at each
            // step. An integer mean becomes a double only at the end: avg(1, 2) gives 1.5, and
            // avg(1, 2, 2) divides 5 by 3 under Values.DIVISION before conversion.
            for (var x : v) total = Values.dec(total.add(Values.bd(x)));
            // Averages like 1/3 do not terminate, so the mean is divided with Values.DIVISION.
            var mean = total.divide(count, Values.DIVISION);
            return decimal ? mean : mean.doubleValue();
        }, call);
    }

    // ============================================================ Trigonometry ===========

    static final String TRIG = "Trigonometry";

    /**
     * Trigonometry and the hyperbolic functions. All work in radians; convert with
     * {@link StrictMath#toRadians} ({@code toRadians}) or {@link StrictMath#toDegrees} ({@code toDegrees}).
     */
    private static void trigonometry() {
        // All except atan2 go through float1; atan2 uses float2 with y first, matching
        // StrictMath.atan2. Every one takes its angles in radians and returns FLOAT64.
        float1("sin", List.of("SINR"), TRIG, "Sine of x radians.", StrictMath::sin);
        float1("cos", List.of("COSR"), TRIG, "Cosine of x radians.", StrictMath::cos);
        float1("tan", List.of("TANR"), TRIG, "Tangent of x radians.", StrictMath::tan);
        float1("asin", List.of(), TRIG, "Arc sine, in radians.", StrictMath::asin);
        float1("acos", List.of(), TRIG, "Arc cosine, in radians.", StrictMath::acos);
        float1("atan", List.of(), TRIG, "Arc tangent, in radians.", StrictMath::atan);
        float2("atan2", "y: number, x: number", TRIG, "Angle of the point (x, y), in radians.", StrictMath::atan2);
        float1("sinh", List.of(), TRIG, "Hyperbolic sine.", StrictMath::sinh);
        float1("cosh", List.of(), TRIG, "Hyperbolic cosine.", StrictMath::cosh);
        float1("tanh", List.of(), TRIG, "Hyperbolic tangent.", StrictMath::tanh);
        float1("toDegrees", List.of("DEG"), TRIG, "Radians to degrees.", StrictMath::toDegrees);
        float1("toRadians", List.of("RAD"), TRIG, "Degrees to radians.", StrictMath::toRadians);
    }

    // =============================================================== Strings ==========

    static final String STRINGS = "Strings";

    /** An operation on the first argument's text, given all argument values. */
    @FunctionalInterface
    private interface TextOp {
        Object apply(String text, Object[] args);
    }

    /** Builds a string function whose result is {@code result} and whose arguments are {@code kinds}. */
    private static void text(String name, List<String> aliases, String signature, String description,
                             TypedValue.Kind result, List<java.util.function.Predicate<TypedValue.Kind>> kinds,
                             List<String> what, int minArgs, TextOp op) {
        // The maximum argument count is kinds.size(), so the lists fix both the arity and the
        // check for each position. minArgs lets trailing arguments be optional, as with the end of
        // substring.
        def(name, aliases, STRINGS, signature, description, minArgs, kinds.size(), (c, call, a) -> {
            boolean ok = true;
            // Checks every argument without short-circuiting, so each bad argument reports its own
            // error.
            for (int i = 0; i < a.size(); i++) ok &= c.expect(a.get(i), call, i, kinds.get(i), what.get(i));
            if (!ok) return Typed.failed(call);
            var args = each(a);
            return Typed.of(result, f -> {
                Object[] v = values(f, args);
                if (v == null) return null;
                // Every caller puts a TEXT check first, so v[0] is a String. op also receives the
                // full value array for the remaining arguments.
                return op.apply((String) v[0], v);
            }, call);
        });
    }

    /** Length in Unicode code points, the unit every string function here is defined in. */
    private static int length(String s) {
        // Example: "a😀b" is 4 UTF-16 units but 3 code points.
        return s.codePointCount(0, s.length());
    }

    /** The index of the code point that is {@code n} into {@code s}, clamped to the string. */
    private static int offset(String s, long n) {
        // Values of n at or below 0 map to 0, and n at or beyond the length maps to s.length(), so
        // the int cast below only ever sees a value smaller than the code point count. Example: in
        // "a😀b", n = 2 gives char index 3, just past the surrogate pair.
        if (n <= 0) return 0;
        int count = length(s);
        if (n >= count) return s.length();
        return s.offsetByCodePoints(0, (int) n);
    }

    /**
     * The string family. Case mapping uses {@link Locale#ROOT}; the substring functions count
     * Unicode code points, not UTF-16 units, so an emoji is one character rather than two.
     */
    private static void strings() {
        // Reusable argument checks and error texts for the text registrations; index i of each
        // list applies to argument i.
        var s1 = List.of(TEXT);
        var w1 = List.of("a string");
        var s2 = List.of(TEXT, TEXT);
        var w2 = List.of("a string", "a string");
        var si = List.of(TEXT, INTEGER);
        var wi = List.of("a string", "an integer");

        // concat is null-strict: a NULL argument gives NULL.
        def("concat", List.of(), STRINGS, "concat(a, ...) -> STRING",
            "Concatenates the text (toStr) of every argument. NULL if any argument is NULL.", 1, MANY,
            (c, call, a) -> {
                // Arrays and documents are refused at build time, and the message points the user
                // to jsonEncode.
                if (!all(c, call, a, k -> !Values.isContainer(k), "a scalar value (use jsonEncode)")) {
                    return Typed.failed(call);
                }
                var args = each(a);
                var kinds = new TypedValue.Kind[a.size()];
                // The static kinds are captured because Values.str formats each value according to
                // its kind.
                for (int i = 0; i < kinds.length; i++) kinds[i] = a.get(i).type();
                return Typed.of(TypedValue.Kind.STRING, f -> {
                    Object[] v = values(f, args);
                    if (v == null) return null;
                    var out = new StringBuilder();
                    // Once the builder passes 1 << 20 (1,048,576) characters, its text is handed
                    // to Values.text after every further append, so an over-long result is caught
                    // as soon as it crosses that size rather than only at the end.
                    for (int j = 0; j < v.length; j++) {
                        out.append(Values.str(v[j], kinds[j]));
                        if (out.length() > 1 << 20) Values.text(out.toString());    // checks the length limit
                    }
                    return out.toString();
                }, call);
            });

        def("len", List.of("STR_LENGTH"), STRINGS, "len(x: STRING | ARRAY | STRUCT) -> INT64",
            "Length of a string in Unicode code points, the number of elements of an array or the"
                + " number of members of a document.", 1, 1, (c, call, a) -> {
                if (!c.expect(a.get(0), call, 0, k -> TEXT.test(k) || Values.isContainer(k),
                    "a string, an array or a document")) {
                    return Typed.failed(call);
                }
                var x = a.get(0).eval();
                return Typed.of(TypedValue.Kind.INT64, f -> {
                    Object v = x.eval(f);
                    if (v == null) return null;
                    // Strings are measured in code points; any other non-null value is passed to
                    // Documents.size as a TypedValue.
                    if (v instanceof String s) return (long) length(s);
                    return (long) Documents.size((TypedValue) v);
                }, call);
            });

        // Results go through Values.text, as concat's do, because case mapping can lengthen a
        // string: "ß" upper-cases to "SS".
        text("upper", List.of("STR_UPPER"), "upper(s: STRING) -> STRING", "Upper case (locale independent).",
            TypedValue.Kind.STRING, s1, w1, 1, (s, v) -> Values.text(s.toUpperCase(Locale.ROOT)));
        text("lower", List.of("STR_LOWER"), "lower(s: STRING) -> STRING", "Lower case (locale independent).",
            TypedValue.Kind.STRING, s1, w1, 1, (s, v) -> Values.text(s.toLowerCase(Locale.ROOT)));
        // String.strip removes every character for which Character.isWhitespace is true, which is
        // wider than String.trim's set of characters at or below U+0020.
        text("trim", List.of("STR_TRIM"), "trim(s: STRING) -> STRING", "Removes leading and trailing white space.",
            TypedValue.Kind.STRING, s1, w1, 1, (s, v) -> s.strip());

        // nonNegative rejects a negative n before offset could clamp it to 0. Example: left("a😀b",
        // 2) is "a😀".
        text("left", List.of("STR_LEFT"), "left(s: STRING, n: INT) -> STRING",
            "The first n code points (all of s when shorter). Negative n is an error.",
            TypedValue.Kind.STRING, si, wi, 2, (s, v) -> s.substring(0, offset(s, nonNegative(v[1]))));
        text("right", List.of("STR_RIGHT"), "right(s: STRING, n: INT) -> STRING",
            "The last n code points (all of s when shorter). Negative n is an error.",
            TypedValue.Kind.STRING, si, wi, 2, (s, v) -> {
                long n = nonNegative(v[1]);
                int count = length(s);
                // Example: right("a😀b", 2) has count 3, and the offset of code point 1 is char
                // index 1, giving "😀b".
                return n >= count ? s : s.substring(s.offsetByCodePoints(0, count - (int) n));
            });
        text("substring", List.of("STR_SUBSTRING"), "substring(s: STRING, start: INT, end: INT = len(s)) -> STRING",
            "Code points from start (inclusive, 0-based) to end (exclusive). Indices are clamped to"
                + " [0, len(s)]; an end before start gives an empty string.",
            TypedValue.Kind.STRING, List.of(TEXT, INTEGER, INTEGER), List.of("a string", "an integer", "an integer"),
            2, (s, v) -> {
                // Example: substring("abcdef", -2, 3) clamps the start to 0 and returns "abc";
                // substring("abc", 2, 1) returns "".
                int from = offset(s, Values.l(v[1]));
                int to = v.length > 2 ? offset(s, Values.l(v[2])) : s.length();
                return to <= from ? "" : s.substring(from, to);
            });

        text("indexOf", List.of(), "indexOf(s: STRING, find: STRING) -> INT64",
            "Code point index of the first occurrence of find, or -1.", TypedValue.Kind.INT64, s2, w2, 2,
            (s, v) -> {
                // String.indexOf counts UTF-16 units, so the index is turned into code points by
                // counting those before it. In "😀x", "x" is at char 2 but code point 1; an empty
                // find gives 0.
                int index = s.indexOf((String) v[1]);
                return index < 0 ? -1L : (long) s.codePointCount(0, index);
            });

        text("replace", List.of(), "replace(s: STRING, find: STRING, replacement: STRING) -> STRING",
            "Replaces every occurrence of find (literal text). An empty find returns s.",
            TypedValue.Kind.STRING, List.of(TEXT, TEXT, TEXT), List.of("a string", "a string", "a string"), 3,
            (s, v) -> {
            String find = (String) v[1];
            String with = (String) v[2];
            // An empty find is returned early; otherwise the counting loop below would never
            // advance, since its step i + find.length() would equal i.
            if (find.isEmpty()) return s;
            long count = 0;
            // Counts non-overlapping occurrences, scanning the same way String.replace does.
            for (int i = s.indexOf(find); i >= 0; i = s.indexOf(find, i + find.length())) count++;
            // The final length is predicted in long before anything is built. Example: a 10-char s
            // with three "a" replaced by "xyz" predicts 10 + 3 × 2 = 16; only a prediction above
            // 1,048,576 fails.
            if (s.length() + count * (with.length() - find.length()) > 1L << 20) {
                throw EvalError.fail("String result exceeds " + (1 << 20) + " characters");
            }
            return s.replace(find, with);
            });

        def("contains", List.of("STR_CONTAINS"), STRINGS,
            "contains(s: STRING, find: STRING) -> BOOLEAN | contains(array: ARRAY, value) -> BOOLEAN",
            "True when s contains find, or when an element of the array equals value (elements of"
                + " another type are unequal). NULL if either argument is NULL.", 2, 2, (c, call, a) -> {
                // An ARRAY-typed first argument goes to Documents.contains without any further
                // check here; otherwise both arguments must be text.
                if (a.get(0).type() == TypedValue.Kind.ARRAY) return Documents.contains(c, call, a);
                if (!all(c, call, a, TEXT, "a string")) return Typed.failed(call);
                var args = each(a);
                return Typed.of(TypedValue.Kind.BOOLEAN, f -> {
                    Object[] v = values(f, args);
                    if (v == null) return null;
                    return ((String) v[0]).contains((String) v[1]);
                }, call);
            });

        // Built through text, so a NULL argument gives NULL, as it does for endsWith.
        text("startsWith", List.of("STR_STARTS_WITH"), "startsWith(s: STRING, prefix: STRING) -> BOOLEAN",
            "True when s starts with prefix.", TypedValue.Kind.BOOLEAN, s2, w2, 2,
            (s, v) -> s.startsWith((String) v[1]));
        text("endsWith", List.of("STR_ENDS_WITH"), "endsWith(s: STRING, suffix: STRING) -> BOOLEAN",
            "True when s ends with suffix.", TypedValue.Kind.BOOLEAN, s2, w2, 2,
            (s, v) -> s.endsWith((String) v[1]));

        def("numberFormat", List.of(), STRINGS, "numberFormat(x: number, pattern: STRING) -> STRING",
            "Formats x with a java.text.DecimalFormat pattern such as \"#,##0.00\" (Locale.ROOT"
                + " symbols, HALF_UP rounding).", 2, 2, (c, call, a) -> {
                if (!c.expect(a.get(0), call, 0, NUMBER, "a number")) return Typed.failed(call);
                if (!c.expect(a.get(1), call, 1, TEXT, "a string")) return Typed.failed(call);
                var pattern = a.get(1);
                // A constant pattern is compiled once here only so that an invalid pattern becomes
                // a compile error at the pattern. The format is discarded, and every evaluation
                // builds a fresh DecimalFormat.
                if (pattern.constant() && pattern.value() instanceof String text) {
                    try {
                        decimalFormat(text);
                    } catch (EvalError.Failed e) {
                        return c.error(pattern.node(), e.getMessage());
                    }
                }
                var x = a.get(0).eval();
                var pe = pattern.eval();
                return Typed.of(TypedValue.Kind.STRING, Compiler.strict(x, pe, (v, fmt) -> {
                    var format = decimalFormat((String) fmt);
                    // Long and Double use DecimalFormat's primitive overloads; any other value,
                    // such as a BigDecimal, goes through format(Object). The text then passes
                    // through Values.text.
                    String out = v instanceof Long l ? format.format(l.longValue())
                            : v instanceof Double d ? format.format(d.doubleValue()) : format.format(v);
                    return Values.text(out);
                }), call);
            });
    }

    /**
     * A length argument, rejecting a negative value.
     */
    private static long nonNegative(Object value) {
        // Converted with Values.l, and the value is quoted in the failure message.
        long n = Values.l(value);
        if (n < 0) throw EvalError.fail("Length must not be negative, not " + n);
        return n;
    }

    /**
     * Builds a {@link DecimalFormat} from a user-supplied pattern, raising a clean error (not an
     * unchecked {@link IllegalArgumentException}) for an invalid pattern.
     */
    private static java.text.DecimalFormat decimalFormat(String pattern) {
        // The 256-character cap is checked before construction. Locale.ROOT symbols give '.' and
        // ',' the same meaning on every host, and HALF_UP replaces DecimalFormat's default
        // HALF_EVEN.
        if (pattern.length() > 256) {
            throw EvalError.fail("Number pattern exceeds 256 characters");
        }
        try {
            var format = new java.text.DecimalFormat(pattern,
                    java.text.DecimalFormatSymbols.getInstance(Locale.ROOT));
            format.setRoundingMode(RoundingMode.HALF_UP);
            return format;
        } catch (IllegalArgumentException e) {
            // The pattern is clipped and made printable before it is quoted in the message.
            throw EvalError.fail("Invalid number pattern '" + Lexer.printable(Lexer.clip(pattern)) + "'");
        }
    }

    // ============================================================= Conversion =========

    static final String CONVERSION = "Conversion";

    /** A conversion function to a fixed type; NULL gives NULL. */
    private static void convert(String name, TypedValue.Kind target, String description) {
        def(name, List.of(), CONVERSION, name + "(x) -> " + target, description, 1, 1, (c, call, a) -> {
            var from = a.get(0).type();
            // A negative Values.convertible means no conversion exists from x's static kind, and
            // this is reported at compile time against x. Conversions that can still fail for
            // particular values fail inside Values.convert at run time.
            if (Values.convertible(from, target) < 0) {
                return c.error(a.get(0).node(), name + " cannot convert " + from + " to " + target);
            }
            var x = a.get(0).eval();
            return Typed.of(target, f -> Values.convert(x.eval(f), from, target), call);
        });
    }

    /** Explicit conversions. */
    private static void conversion() {
        // Each goes through convert, so the source kind is fixed at build time and a NULL value
        // gives NULL.
        convert("toBoolean", TypedValue.Kind.BOOLEAN,
            "Numbers are true when nonzero; strings \"true\" and \"false\" (any case).");
        convert("toInt", TypedValue.Kind.INT32,
            "To INT32. Floats and decimals round HALF_EVEN; strings are parsed; out of range is an error.");
        convert("toLong", TypedValue.Kind.INT64,
            "To INT64. Floats and decimals round HALF_EVEN; strings are parsed; out of range is an error.");
        convert("toFloat", TypedValue.Kind.FLOAT32, "To FLOAT32; strings are parsed.");
        convert("toDouble", TypedValue.Kind.FLOAT64, "To FLOAT64; strings are parsed.");
        convert("toStr", TypedValue.Kind.STRING,
            "Text form: integers in decimal, floats as Java shortest form, decimals in plain notation,"
                + " timestamps in ISO-8601 UTC, durations in ISO-8601.");

        // toDecimal is an overload rather than two functions: the scale is the optional part.
        def("toDecimal", List.of(), CONVERSION, "toDecimal(x, scale: INT = natural) -> DECIMAL",
            "Exact decimal. Strings are parsed exactly; floats use their shortest decimal form."
                + " With a scale (0 to 38), rounds HALF_EVEN. At most 38 digits.", 1, 2, (c, call, a) -> {
                var from = a.get(0).type();
                if (Values.convertible(from, TypedValue.Kind.DECIMAL) < 0) {
                    return c.error(a.get(0).node(), "toDecimal cannot convert " + from + " to DECIMAL");
                }
                if (a.size() > 1 && !c.expect(a.get(1), call, 1, INTEGER, "an integer")) {
                    return Typed.failed(call);
                }
                var x = a.get(0).eval();
                // Without a scale the value keeps its natural scale from the conversion.
                if (a.size() == 1) {
                    return Typed.of(TypedValue.Kind.DECIMAL,
                        f -> Values.convert(x.eval(f), from, TypedValue.Kind.DECIMAL), call);
                }
                var scale = a.get(1).eval();
                return Typed.of(TypedValue.Kind.DECIMAL, Compiler.strict(x, scale, (v, s) -> {
                    long n = Values.l(s);
                    if (n < 0 || n > 38) throw EvalError.fail("Decimal scale must be 0 to 38");
                    // Example: toDecimal("123.456", 2) gives 123.46, and toDecimal("2.5", 0) gives
                    // 2 under HALF_EVEN. The precision check runs after rounding, catching, for
                    // instance, a 37-digit integer that grows to 39 digits at scale 2.
                    var r = ((java.math.BigDecimal) Values.convert(v, from, TypedValue.Kind.DECIMAL))
                            .setScale((int) n, RoundingMode.HALF_EVEN);
                    if (r.precision() > 38) throw EvalError.fail("Decimal exceeds 38 digits");
                    return r;
                }), call);
            });

        def("typeOf", List.of(), CONVERSION, "typeOf(x) -> STRING",
            "The type name of x, such as \"INT64\" or \"STRING\"; \"NULL\" for a NULL value.", 1, 1,
            (c, call, a) -> {
                var x = a.get(0).eval();
                // The name is taken from the static kind at build time, so the result reports x's
                // compile-time kind; only a runtime null changes it to "NULL".
                var name = a.get(0).type().name();
                return Typed.of(TypedValue.Kind.STRING, f -> x.eval(f) == null ? "NULL" : name, call);
            });
    }

    // ============================================================= Time ===============

    static final String TIME = "Time";

    /** Registers a function adding {@code n} units of {@code millis} milliseconds to a timestamp. */
    private static void add(String name, long millis, String unit) {
        def(name, List.of(), TIME, name + "(t: TIMESTAMP, n: number) -> TIMESTAMP",
            "t plus n " + unit + "; n rounds HALF_EVEN to an integer.", 2, 2, (c, call, a) -> {
                if (!c.expect(a.get(0), call, 0, TIMESTAMP, "a timestamp")
                    || !c.expect(a.get(1), call, 1, NUMBER, "a number")) {
                    return Typed.failed(call);
                }
                // The amount's static kind is captured for integerArg, which skips conversion when
                // the value is already a Long.
                var amount = a.get(1).type();
                var t = a.get(0).eval();
                var n = a.get(1).eval();
                return Typed.of(TypedValue.Kind.TIMESTAMP, Compiler.strict(t, n, (time, value) -> {
                    try {
                        // Example: addHours(t, 1.5) rounds 1.5 to 2 and adds 2 × 3,600,000 =
                        // 7,200,000 ms. multiplyExact throws on long overflow and plusMillis
                        // throws outside the Instant range; both become the same failure.
                        return ((java.time.Instant) time).plusMillis(Math.multiplyExact(integerArg(value, amount), millis));
                    } catch (ArithmeticException | DateTimeException e) {
                        throw EvalError.fail("Timestamp is out of range");
                    }
                }), call);
            });
    }

    /**
     * The signed difference {@code b - a} in whole milliseconds or seconds, truncated toward zero.
     */
    private static void between(String name, long milliseconds, String description) {
        def(name, List.of(), TIME, name + "(a: TIMESTAMP, b: TIMESTAMP) -> INT64", description, 2, 2,
            (c, call, a) -> {
                if (!all(c, call, a, TIMESTAMP, "a timestamp")) return Typed.failed(call);
                var x = a.get(0).eval();
                var y = a.get(1).eval();
                return Typed.of(TypedValue.Kind.INT64,
                    Compiler.strict(x, y, (start, end) -> {
                        try {
                            // Duration.toMillis throws ArithmeticException when the span exceeds
                            // the long millisecond range. Long division truncates toward zero, so
                            // a span of -1,500 ms gives -1 from secondsBetween.
                            return java.time.Duration.between((java.time.Instant) start,
                                    (java.time.Instant) end).toMillis() / milliseconds;
                        } catch (ArithmeticException e) {
                            // the span does not fit in INT64 milliseconds
                            throw EvalError.fail("Interval is out of the INT64 millisecond range");
                        }
                    }), call);
            });
    }

    /**
     * Timestamps and durations.
     */
    private static void time() {
        def("now", List.of(), TIME, "now(pollMs: INT = 1000) -> TIMESTAMP",
            "The evaluation time. The owner re-evaluates every pollMs (an integer literal, 100 to"
                + " 86400000).", 0, 1, (c, call, a) -> {
                long poll = 1000;
                if (a.size() == 1) {
                    var ms = a.get(0);
                    // The interval must be a constant Long known at build time, because it is
                    // handed to c.poll while compiling rather than read per evaluation.
                    if (!ms.constant() || !(ms.value() instanceof Long interval)) {
                        return c.error(ms.node(), "now() takes an integer literal poll interval in ms");
                    }
                    if (interval < 100 || interval > 86_400_000L) {
                        return c.error(ms.node(), "The now() poll interval must be 100 to 86400000 ms");
                    }
                    poll = interval;
                }
                // Registers the re-evaluation interval with the compiler; without an argument the
                // 1000 ms default is registered.
                c.poll(poll);
                return Typed.of(TypedValue.Kind.TIMESTAMP, Frame::now, call);
            });

        def("toMillis", List.of(), TIME, "toMillis(t: TIMESTAMP | DURATION) -> INT64",
            "Milliseconds since the Unix epoch, or of a duration.", 1, 1, (c, call, a) -> {
                if (!c.expect(a.get(0), call, 0,
                    k -> k == TypedValue.Kind.TIMESTAMP || k == TypedValue.Kind.DURATION,
                    "a timestamp or duration")) {
                    return Typed.failed(call);
                }
                var x = a.get(0).eval();
                return Typed.of(TypedValue.Kind.INT64, f -> {
                    Object v = x.eval(f);
                    if (v == null) return null;
                    if (v instanceof java.time.Instant t) {
                        try {
                            // Instant.toEpochMilli throws ArithmeticException for instants beyond
                            // the long millisecond range.
                            return t.toEpochMilli();
                        } catch (ArithmeticException e) {
                            throw EvalError.fail("Timestamp is out of the INT64 millisecond range");
                        }
                    }
                    return v;
                }, call);
            });
        def("fromMillis", List.of(), TIME, "fromMillis(ms: INT) -> TIMESTAMP",
            "The timestamp ms milliseconds after the Unix epoch.", 1, 1, (c, call, a) -> {
                if (!c.expect(a.get(0), call, 0, INTEGER, "an integer")) return Typed.failed(call);
                var x = a.get(0).eval();
                return Typed.of(TypedValue.Kind.TIMESTAMP, f -> {
                    Object v = x.eval(f);
                    // Every long is a valid input to Instant.ofEpochMilli, so this path has no
                    // range failure.
                    return v == null ? null : java.time.Instant.ofEpochMilli(Values.l(v));
                }, call);
            });

        // Time arithmetic; out-of-range values fail the evaluation rather than wrapping.
        add("addMillis", 1, "milliseconds");
        add("addSeconds", 1000, "seconds");
        add("addMinutes", 60_000, "minutes");
        add("addHours", 3_600_000, "hours");
        add("addDays", 86_400_000, "days of 24 hours");

        // The divisors 1 and 1000 turn the millisecond difference into milliseconds or whole
        // seconds.
        between("millisBetween", 1, "Milliseconds from a to b (negative when b is earlier).");
        between("secondsBetween", 1000, "Whole seconds from a to b, truncated toward zero (negative"
            + " when b is earlier).");

        def("dateFormat", List.of(), TIME, "dateFormat(t: TIMESTAMP, pattern: STRING, zoneId: STRING = \"UTC\") -> STRING",
            "Formats t with a java.time DateTimeFormatter pattern such as \"yyyy-MM-dd HH:mm:ss\""
                + " (Locale.ROOT) in the given zone.", 2, 3, Functions::dateFormat);
    }

    /**
     * {@code dateFormat(t, pattern[, zone])}. A malformed pattern or an unknown zone is checked
     * once when constant, otherwise per evaluation.
     */
    private static Typed dateFormat(Compiler c, Ast.Call call, List<Typed> a) {
        // && binds tighter than ||, so the third argument is checked only when it is present.
        if (!c.expect(a.get(0), call, 0, TIMESTAMP, "a timestamp")
            || !c.expect(a.get(1), call, 1, TEXT, "a string")
            || a.size() > 2 && !c.expect(a.get(2), call, 2, TEXT, "a string")) {
            return Typed.failed(call);
        }
        var pattern = a.get(1);
        var zone = a.size() > 2 ? a.get(2) : null;
        DateTimeFormatter fixed = null;
        try {
            // A constant pattern is first checked against UTC so that a bad pattern is reported
            // even when the zone varies at run time; a constant zone is checked on its own.
            if (pattern.constant() && pattern.value() instanceof String text) dateFormatter(text, ZoneOffset.UTC);
            if (zone != null && zone.constant() && zone.value() instanceof String text) zoneId(text);
            // When the pattern is constant and the zone is absent or constant, a single formatter
            // is built here and reused by every evaluation; DateTimeFormatter is immutable and
            // thread-safe.
            if (pattern.constant() && pattern.value() instanceof String text
                    && (zone == null || (zone.constant() && zone.value() instanceof String))) {
                fixed = dateFormatter(text, zone == null ? ZoneOffset.UTC : zoneId((String) zone.value()));
            }
        } catch (EvalError.Failed e) {
            // Failures from either check are reported against the whole call.
            return c.error(call, e.getMessage());
        }
        var t = a.get(0).eval();
        var pe = pattern.eval();
        Eval ze = zone == null ? (f -> "UTC") : zone.eval();
        DateTimeFormatter cached = fixed;
        return Typed.of(TypedValue.Kind.STRING, f -> {
            Object time = t.eval(f);
            Object pat = pe.eval(f);
            Object z = ze.eval(f);
            // Any NULL part gives NULL before a formatter is built.
            if (time == null || pat == null || z == null) return null;
            // When a part is not constant, the formatter is rebuilt per evaluation and raises the
            // same pattern or zone failures at run time.
            var fmt = cached != null ? cached : dateFormatter((String) pat, zoneId((String) z));
            try {
                return Values.text(fmt.format((java.time.Instant) time));
            } catch (DateTimeException e) {
                // A DateTimeException thrown by format becomes an evaluation failure instead of
                // escaping as an unchecked exception.
                throw EvalError.fail("Timestamp cannot be formatted with this pattern");
            }
        }, call);
    }

    /**
     * A malformed pattern raises a clean error (not an unchecked {@link IllegalArgumentException}),
     * and a pattern that cannot format an instant (such as a date-only pattern) fails at format time.
     */
    private static DateTimeFormatter dateFormatter(String pattern, java.time.ZoneId zone) {
        // Caps the length, fixes Locale.ROOT text, and attaches the zone so that an Instant can be
        // formatted into date and time fields; without a zone, DateTimeFormatter cannot format an
        // Instant.
        if (pattern.length() > 256) throw EvalError.fail("Date pattern exceeds 256 characters");
        try {
            return DateTimeFormatter.ofPattern(pattern, Locale.ROOT).withZone(zone);
        } catch (IllegalArgumentException e) {
            throw EvalError.fail("Invalid date pattern '" + Lexer.printable(Lexer.clip(pattern)) + "'");
        }
    }

    private static java.time.ZoneId zoneId(String zone) {
        try {
            // ZoneId.of accepts region ids such as "Europe/Paris" and offsets such as "+02:00"; it
            // throws DateTimeException for malformed or unknown ids.
            return java.time.ZoneId.of(zone);
        } catch (DateTimeException e) {
            throw EvalError.fail("Unknown time zone '" + Lexer.printable(Lexer.clip(zone)) + "'");
        }
    }

    // ================================================================ Quality ==========

    static final String QUALITY = "Quality";

    /**
     * Registers a quality function whose result is {@code test} applied to the outcome of probing
     * its argument.
     */
    private static void probe(String name, TypedValue.Kind result, String description, OutcomeTest test) {
        // No type check is done on x, so any kind works; the test sees the Frame.Outcome of x,
        // never the raw value.
        def(name, List.of(), QUALITY, name + "(x) -> " + result, description, 1, 1, (c, call, a) -> {
            var x = a.get(0).eval();
            return Typed.of(result, f -> test.apply(f.probe(x)), call);
        });
    }

    /** A probe's verdict on an outcome. */
    @FunctionalInterface
    private interface OutcomeTest {
        Object apply(Frame.Outcome o);
    }

    /**
     * The quality functions.
     */
    private static void quality() {
        probe("isGood", TypedValue.Kind.BOOLEAN,
            "True when x has a value and its quality is GOOD. Consumes quality.",
            o -> o.hasValue() && o.quality().severity() == Quality.Severity.GOOD);
        // The inverse of isGood only for GOOD and BAD: an UNCERTAIN value makes both isGood and
        // isBad false.
        probe("isBad", TypedValue.Kind.BOOLEAN,
            "True when x's quality is BAD, or x fails or has no value. Consumes quality.",
            o -> !o.hasValue() || o.quality().severity() == Quality.Severity.BAD);
        probe("isUncertain", TypedValue.Kind.BOOLEAN,
            "True when x has a value and its quality is UNCERTAIN. Consumes quality.",
            o -> o.hasValue() && o.quality().severity() == Quality.Severity.UNCERTAIN);
        // Reads the code even when x failed, so this function reports a failure instead of
        // propagating it.
        probe("qualityOf", TypedValue.Kind.STRING,
            "The quality code of x, such as \"GOOD\" or \"BAD_COMM_FAILURE\"; \"BAD_EXPRESSION_ERROR\""
                + " when x fails. Consumes quality.", o -> o.quality().code());
        // Requires both a produced outcome and a non-null value; quality plays no part.
        probe("hasValue", TypedValue.Kind.BOOLEAN,
            "True when x evaluates to a non-NULL value, whatever its quality. Consumes quality.",
            o -> o.hasValue() && o.value() != null);

        def("forceQuality", List.of(), QUALITY, "forceQuality(x, code: STRING) -> any",
            "x with the quality code given (a QualityCode name such as \"GOOD\")."
                + " A failure or a missing value of x still propagates.", 2, 2, (c, call, a) -> {
                // Only the code is checked; x may have any kind, and the result takes x's kind.
                if (!c.expect(a.get(1), call, 1, TEXT, "a string")) return Typed.failed(call);
                var code = a.get(1);
                Quality fixed = null;
                // A constant code is resolved at build time, so an unknown code becomes a compile
                // error at the code argument; a constant that is not a String is refused there
                // too.
                if (code.constant()) {
                    if (!(code.value() instanceof String text)) {
                        return c.error(code.node(), "forceQuality needs a quality code");
                    }
                    try {
                        fixed = qualityOf(text);
                    } catch (EvalError.Failed e) {
                        return c.error(code.node(), e.getMessage());
                    }
                }
                var x = a.get(0).eval();
                var ce = code.eval();
                Quality forced = fixed;
                return Typed.of(a.get(0).type(), f -> {
                    // x's own quality is isolated and discarded; the forced quality replaces it
                    var saved = f.worst;
                    var savedRank = f.worstRank;
                    // Resetting to GOOD with rank 0 gives x's evaluation a clean slate. The
                    // finally block restores the caller's worst quality whether x returns or
                    // throws, so a failure of x still propagates but its quality never leaks.
                    f.worst = Frame.GOOD;
                    f.worstRank = 0;
                    Object value;
                    try {
                        value = x.eval(f);
                    } finally {
                        f.worst = saved;
                        f.worstRank = savedRank;
                    }
                    // A non-constant code is evaluated after x on every call, and a null or
                    // non-string code fails.
                    Quality q = forced;
                    if (q == null) {
                        var text = ce.eval(f);
                        if (!(text instanceof String s)) throw EvalError.fail("forceQuality needs a quality code");
                        q = qualityOf(s);
                    }
                    // The forced quality is merged into the restored state, so it joins whatever
                    // quality the rest of the expression has already contributed.
                    f.merge(q);
                    return value;
                }, call);
            });
    }

    private static Quality qualityOf(String code) {
        // Example: " good " strips and upper-cases to "GOOD". The scan then needs an exact match
        // with a QualityCode name.
        String name = code.strip().toUpperCase(Locale.ROOT);
        for (var value : QualityCode.values()) {
            if (value.name().equals(name)) return Quality.of(value, null, null);
        }
        throw EvalError.fail("Unknown quality code '" + Lexer.printable(Lexer.clip(code)) + "'");
    }

    // ================================================================= Bits ===========

    static final String BITS = "Bits";

    static final String DOCUMENTS = "Arrays and documents";

    /**
     * Bit operations.
     */
    private static void bits() {
        def("getBit", List.of(), BITS, "getBit(x: INT, n: INT) -> BOOLEAN",
            "True when bit n (0 = least significant, 0 to 63) of x is set.", 2, 2, (c, call, a) -> {
                if (!all(c, call, a, INTEGER, "an integer")) return Typed.failed(call);
                var x = a.get(0).eval();
                var n = a.get(1).eval();
                return Typed.of(TypedValue.Kind.BOOLEAN, Compiler.strict(x, n, (value, index) -> {
                    long bit = Values.l(index);
                    // The range check must come first because Java masks long shift distances to
                    // six bits, so without it n = 64 would silently read bit 0.
                    if (bit < 0 || bit > 63) {
                        throw EvalError.fail("Bit index must be 0 to 63, not " + bit);
                    }
                    // Uses an arithmetic shift. Example: getBit(5, 2) computes 5 >> 2 = 1 and 1 &
                    // 1 = 1, giving true; for a negative x, bit 63 is the sign bit and reads true.
                    return (Values.l(value) >> (int) bit & 1) == 1;
                }), call);
            });
    }

    static {
        // Runs after every static field above it (BY_NAME, DESCRIPTORS, TAKES_DYNAMIC and the
        // predicates) is initialized; placed earlier, def would meet a null map.
        logic();
        math();
        trigonometry();
        strings();
        conversion();
        time();
        quality();
        bits();
        // Documents registers its functions last, so a name clash with any of them fails at its
        // own def.
        Documents.define();
        // Sorts by lowercased name, then by the exact name, so names that differ only in case
        // still get a fixed order.
        DESCRIPTORS.sort(java.util.Comparator.<FunctionDescriptor, String>comparing(f -> f.name().toLowerCase(Locale.ROOT))
                .thenComparing(FunctionDescriptor::name));
    }

    /** The catalogue sorted by name, case-insensitively first. */
    static final List<FunctionDescriptor> ALL = sortedCopy();
}
