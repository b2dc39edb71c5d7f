/*
 * Implements the array and document builtins: define registers five of them, and the aggregates
 * sum, avg, extreme and contains are exposed for callers that already hold a typed array argument.
 * Every builder works in two phases. At compile time it checks argument kinds, reporting through
 * the compiler and returning Typed.failed on error. It then captures the argument Evals in a
 * closure that runs once per frame. Aggregates load elements through elements(), so one NULL
 * element makes the result NULL. When the element kind is Values.DYNAMIC, the numeric result kind
 * is worked out on each evaluation instead.
 */
package com.rennerio.scadaops.expressions;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** The array and document functions: construction, JSON, and
 * the aggregates over a single array argument. */
final class Documents {
    private Documents() {
    }

    /**
     * Used for the first argument of jsonGet and jsonSet, so JSON text can stand in wherever a
     * document or array is accepted.
     */
    private static final Predicate<TypedValue.Kind> DOCUMENT_OR_TEXT =
            k -> Values.isContainer(k) || Values.cls(k) == Values.Cls.STRING;

    /**
     * Each def passes a name, an empty list, a category, a signature, a description, the lowest
     * and highest accepted argument counts (arrayOf takes 0 up to Integer.MAX_VALUE), and the
     * compile-time builder.
     */
    static void define() {
        Functions.def("arrayOf", List.of(), "Arrays and documents", "arrayOf(a, ...) -> ARRAY",
                "An array of the arguments, in order. Their types must unify (numbers widen as for "
                        + "if); NULL arguments are NULL elements. arrayOf() is an empty array.",
                0, Integer.MAX_VALUE, Documents::arrayOf);
        Functions.def("jsonEncode", List.of(), "Arrays and documents", "jsonEncode(x) -> STRING",
                "Compact JSON text of x. Document members are ordered by name; timestamps are "
                        + "ISO-8601 strings, durations milliseconds, BYTES base64 strings, and NaN "
                        + "or an infinity null. NULL encodes as null.",
                1, 1, Documents::jsonEncode);
        Functions.def("jsonDecode", List.of(), "Arrays and documents", "jsonDecode(text: STRING) -> document | array",
                "The document (JSON object) or array that text holds. Integers that fit INT64 are "
                        + "INT64, other numbers FLOAT64. Invalid JSON, a duplicate member or a scalar "
                        + "is an error.", 1, 1, Documents::jsonDecode);
        Functions.def("jsonGet", List.of(), "Arrays and documents",
                "jsonGet(doc: STRUCT | ARRAY | STRING, path: STRING) -> any",
                "The value at path, such as \"line.speeds[0]\", in a document, an array or JSON "
                        + "text. NULL when the path does not exist.", 2, 2, Documents::jsonGet);
        Functions.def("jsonSet", List.of(), "Arrays and documents",
                "jsonSet(doc: STRUCT | ARRAY | STRING, path: STRING, value) -> same as doc",
                "A copy of doc with value at path. Missing members along the path become documents; "
                        + "an index names an element or appends at the end. JSON text in gives JSON "
                        + "text out.", 3, 3, Documents::jsonSet);
    }

    /** arrayOf: the element type is the unification of all arguments. */
    private static Typed arrayOf(Compiler c, Ast.Call call, List<Typed> a) {
        // A null element kind means the arguments could not be unified, so the call compiles to a
        // failed node and no closure is built.
        TypedValue.Kind element = Functions.unify(c, call, a, 0, 1);
        if (element == null)
            return Typed.failed(call);
        // The argument evaluators are obtained once, at compile time, for the unified element
        // kind; the per-frame closure only runs them.
        Eval[] items = Functions.evals(a, element);
        TypedValue.Kind from = element;
        return Typed.array(element, f -> {
            List<TypedValue> out = new ArrayList<>(items.length);
            for (Eval item : items)
                out.add(Values.output(item.eval(f), from, null, null));
            return Json.bounded(TypedValue.Kind.ARRAY, out);
        }, call);
    }

    private static Typed jsonEncode(Compiler c, Ast.Call call, List<Typed> a) {
        // No null short-circuit here: the raw value, null included, goes to Json.encode together
        // with the argument's compile-time kind, which tells the encoder how to read it.
        Eval x = a.get(0).eval();
        TypedValue.Kind kind = a.get(0).type();
        return Typed.of(TypedValue.Kind.STRING, f -> Json.encode(x.eval(f), kind), call);
    }

    private static Typed jsonDecode(Compiler c, Ast.Call call, List<Typed> a) {
        if (!c.expect(a.get(0), call, 0, Functions.TEXT, "a string"))
            return Typed.failed(call);
        Eval x = a.get(0).eval();
        // The result kind is DYNAMIC because whether the text holds an object or an array is known
        // only once it has been decoded.
        return Typed.of(Values.DYNAMIC, f -> {
            Object v = x.eval(f);
            // NULL text gives NULL rather than an error.
            if (v == null)
                return null;
            TypedValue decoded = Json.decode(text(v, "jsonDecode"));
            // Json.decode may yield a scalar from text such as a bare number, but this function
            // accepts only a container.
            if (!Values.isContainer(decoded.type()))
                throw EvalError.fail("jsonDecode needs a JSON object or array, not a single value");
            return decoded;
        }, call);
    }

    private static Typed jsonGet(Compiler c, Ast.Call call, List<Typed> a) {
        if (!c.expect(a.get(0), call, 0, DOCUMENT_OR_TEXT, "a document, an array or JSON text")
                || !c.expect(a.get(1), call, 1, Functions.TEXT, "a string"))
            return Typed.failed(call);
        // nonEmpty is false here, so a literal empty path is allowed for jsonGet; a literal path
        // that does not parse is still a compile error.
        if (!constantPath(c, a.get(1), false))
            return Typed.failed(call);
        Eval doc = a.get(0).eval();
        Eval path = a.get(1).eval();
        return Typed.of(Values.DYNAMIC, Compiler.strict(doc, path, (d, p) -> {
            // The path text is parsed on every evaluation, and JSON text is decoded anew through
            // root; a null from Json.get means the path does not exist, and the result is NULL.
            TypedValue found = Json.get(root(d, "jsonGet"), Json.path(text(p, "jsonGet")));
            return found == null ? null : Values.own(found);
        }), call);
    }

    /** A literal path is checked at compile time; a path that does not parse
     * is then a compile error, not a runtime one. */
    private static Typed jsonSet(Compiler c, Ast.Call call, List<Typed> a) {
        if (!c.expect(a.get(0), call, 0, DOCUMENT_OR_TEXT, "a document, an array or JSON text")
                || !c.expect(a.get(1), call, 1, Functions.TEXT, "a string"))
            return Typed.failed(call);
        if (!constantPath(c, a.get(1), true))
            return Typed.failed(call);
        TypedValue.Kind docKind = a.get(0).type();
        TypedValue.Kind valueKind = a.get(2).type();
        Eval doc = a.get(0).eval();
        Eval path = a.get(1).eval();
        Eval value = a.get(2).eval();
        // JSON text in gives STRING out, and any other document keeps its own kind; jsonSet("{}",
        // "a", 1) is STRING, while jsonSet over a STRUCT stays STRUCT.
        TypedValue.Kind result = Values.cls(docKind) == Values.Cls.STRING
                ? TypedValue.Kind.STRING : docKind;
        // All three arguments are evaluated before the null test. Only a NULL doc or path makes
        // the result NULL; a NULL value is still handed to Values.output as the replacement.
        return Typed.of(result, f -> {
            Object d = doc.eval(f);
            Object p = path.eval(f);
            Object v = value.eval(f);
            if (d == null || p == null)
                return null;
            List<Object> steps = Json.path(text(p, "jsonSet"));
            // This repeats the non-empty check that constantPath makes for literal paths, so
            // computed paths obey the same rule.
            if (steps.isEmpty())
                throw EvalError.fail("jsonSet needs a non-empty path");
            // The replacement is converted using the value argument's compile-time kind, captured
            // above as valueKind.
            TypedValue replacement = Values.output(v, valueKind, null, null);
            // Json.set walks the path steps starting at index 0 and returns the updated document.
            TypedValue updated = Json.set(root(d, "jsonSet"), steps, 0, replacement);
            // A text input is answered with text, re-encoded from the updated tree.
            return d instanceof String ? Json.encode(updated, TypedValue.Kind.STRUCT) : updated;
        }, call);
    }

    /** Validates a literal path at compile time; a non-constant path is checked at
     * runtime. Returns false when an error was reported. */
    private static boolean constantPath(Compiler c, Typed path, boolean nonEmpty) {
        // A non-constant path, or a constant that is not a String, cannot be checked yet, so it
        // counts as "no error reported" and is left to runtime.
        if (!path.constant() || !(path.value() instanceof String p))
            return true;
        try {
            // Json.path runs first even when nonEmpty is false, so every literal path is
            // parse-checked. A parse failure arrives as EvalError.Failed and is re-reported at the
            // path node as a compile error.
            if (Json.path(p).isEmpty() && nonEmpty) {
                c.error(path.node(), "jsonSet needs a non-empty path");
                return false;
            }
            return true;
        } catch (EvalError.Failed e) {
            c.error(path.node(), e.getMessage());
            return false;
        }
    }

    /**
     * Only a Java String passes; any other runtime value fails with a message naming the calling
     * function and the value's kind.
     */
    private static String text(Object value, String function) {
        if (value instanceof String s)
            return s;
        throw EvalError.fail(function + " needs text, not " + Values.kindOf(value));
    }

    /**
     * A TypedValue is used as is and a String is decoded on each call. Unlike jsonDecode, a
     * decoded scalar is not rejected here.
     */
    private static TypedValue root(Object doc, String function) {
        if (doc instanceof TypedValue value)
            return value;
        if (doc instanceof String s)
            return Json.decode(s);
        throw EvalError.fail(function + " needs a document, an array or JSON text, not "
                + Values.kindOf(doc));
    }

    /** True when an aggregate's single argument is an array. */
    static boolean single(List<Typed> a) {
        // True only for exactly one argument whose static type is ARRAY; an argument typed DYNAMIC
        // does not qualify.
        return a.size() == 1 && a.get(0).type() == TypedValue.Kind.ARRAY;
    }

    /** The element count of an array's or a struct's value. */
    static int size(TypedValue value) {
        // Any value that is not an ARRAY is read as a struct, whose data is cast to a Map.
        return value.type() == TypedValue.Kind.ARRAY ? ((List<?>) value.data()).size()
                : ((Map<?, ?>) value.data()).size();
    }

    /** The elements of an array, loaded against the element type; null when any is
     * NULL (sum, avg and the extremes are NULL over one). */
    private static Object[] elements(TypedValue array, TypedValue.Kind element) {
        // The walk stops at the first NULL: for [1, NULL, 3] it returns null, so the aggregate is
        // NULL. An empty array gives an empty result, not null.
        int n = size(array);
        Object[] out = new Object[n];
        for (int i = 0; i < n; i++) {
            out[i] = Values.element(array, i, element);
            if (out[i] == null)
                return null;
        }
        return out;
    }

    /** Rejects a known non-numeric element type at compile time. */
    private static boolean numericElements(Compiler c, Ast.Call call, Typed array) {
        // A null element kind passes the check, so numeric checking is left to numericClass at
        // runtime.
        TypedValue.Kind element = array.element();
        if (element != null && !Values.isNumeric(element)) {
            c.error(array.node(), call.name() + " over an array needs numeric elements, not "
                    + element + " elements");
            return false;
        }
        return true;
    }

    private static TypedValue.Kind numericClass(Object[] values, String function) {
        // Folds Values.arith over the runtime kinds of the values, starting from INT64. A UINT64
        // element is folded as INT64, and the first non-numeric element fails with its index.
        TypedValue.Kind kind = TypedValue.Kind.INT64;
        for (int i = 0; i < values.length; i++) {
            TypedValue.Kind next = Values.kindOf(values[i]);
            if (!Values.isNumeric(next))
                throw EvalError.fail(function + " needs numeric elements; element " + i + " is " + next);
            kind = Values.arith(kind, next == TypedValue.Kind.UINT64 ? TypedValue.Kind.INT64 : next);
        }
        return kind;
    }

    /** sum folds the elements with {@link Arith#add} of the result kind; when the
     * element type is only known at runtime, the kind is found per call. */
    static Typed sum(Compiler c, Ast.Call call, Typed array) {
        if (!numericElements(c, call, array))
            return Typed.failed(call);
        TypedValue.Kind element = array.elementKind();
        // With a static element kind, the result kind is fixed at compile time as arith of the
        // kind with itself; a DYNAMIC element kind leaves it null so numericClass chooses it per
        // call.
        TypedValue.Kind fixed = element == Values.DYNAMIC ? null : Values.arith(element, element);
        Eval x = array.eval();
        return Typed.of(fixed == null ? Values.DYNAMIC : fixed, f -> {
            Object v = x.eval(f);
            if (v == null)
                return null;
            Object[] items = elements((TypedValue) v, element);
            if (items == null)
                return null;
            TypedValue.Kind kind = fixed != null ? fixed : numericClass(items, "sum");
            // The fold starts from the zero of the result kind: 0.0 for FLOAT64, BigDecimal.ZERO
            // for DECIMAL, and a Long 0 for every other kind. An empty array therefore sums to
            // that zero, whereas avg gives NULL.
            Object total = kind == TypedValue.Kind.FLOAT64 ? Double.valueOf(0.0)
                    : kind == TypedValue.Kind.DECIMAL ? BigDecimal.ZERO : Long.valueOf(0L);
            Compiler.BinOp add = Arith.add(kind);
            for (Object item : items)
                total = add.apply(total, item);
            return total;
        }, call);
    }

    static Typed avg(Compiler c, Ast.Call call, Typed array) {
        if (!numericElements(c, call, array))
            return Typed.failed(call);
        TypedValue.Kind element = array.elementKind();
        // Any static element kind whose self-arith is not DECIMAL averages to FLOAT64, so an
        // integer array yields a floating mean.
        TypedValue.Kind fixed = element == Values.DYNAMIC ? null
                : (Values.arith(element, element) == TypedValue.Kind.DECIMAL
                        ? TypedValue.Kind.DECIMAL : TypedValue.Kind.FLOAT64);
        Eval x = array.eval();
        return Typed.of(fixed == null ? Values.DYNAMIC : fixed, f -> {
            Object v = x.eval(f);
            if (v == null)
                return null;
            Object[] items = elements((TypedValue) v, element);
            if (items == null || items.length == 0)
                return null; // avg over no elements is NULL
            // The runtime class is computed even when fixed is known, because it chooses between
            // the double loop and the BigDecimal loop. For [1, 2] of INT64, the BigDecimal path
            // sums to 3, divides by 2 to get 1.5, and the fixed FLOAT64 result returns 1.5 as a
            // double.
            TypedValue.Kind kind = numericClass(items, "avg");
            if (kind == TypedValue.Kind.FLOAT64) {
                double total = 0.0;
                for (Object item : items)
                    total += Values.d(item);
                return total / items.length;
            }
            BigDecimal total = BigDecimal.ZERO;
            for (Object item : items)
                total = Values.dec(total.add(Values.bd(item)));
            // The division uses Values.DIVISION, and only a DECIMAL class keeps the BigDecimal
            // result; other classes are converted back with doubleValue.
            BigDecimal mean = total.divide(BigDecimal.valueOf(items.length), Values.DIVISION);
            return kind == TypedValue.Kind.DECIMAL ? mean : mean.doubleValue();
        }, call);
    }

    /** The largest (direction &gt; 0) or smallest (direction &lt; 0) element by
     * {@link Values#compare}; a NaN element is the result. */
    static Typed extreme(Compiler c, Ast.Call call, Typed array, int direction) {
        // Non-orderable static element kinds are compile errors; a DYNAMIC element kind is
        // accepted and its elements are checked while scanning.
        TypedValue.Kind element = array.elementKind();
        if (element != Values.DYNAMIC && !orderable(element))
            return c.error(array.node(), call.name() + " over an array needs numbers, strings, "
                    + "timestamps or durations, not " + element + " elements");
        Eval x = array.eval();
        // The result keeps the element kind, so a DYNAMIC array gives a DYNAMIC result.
        return Typed.of(element, f -> {
            Object v = x.eval(f);
            if (v == null)
                return null;
            Object[] items = elements((TypedValue) v, element);
            if (items == null || items.length == 0)
                return null;
            Object best = items[0];
            // The loop starts at 0 so the first element also gets the NaN and container checks;
            // comparison is skipped for it because best already holds it. Only a strictly greater
            // compare times direction replaces best, so for max over [3, 7, 7] the first 7 wins. A
            // NaN returns at once, even if a later element cannot be ordered.
            for (int i = 0; i < items.length; i++) {
                if (items[i] instanceof Double d && Double.isNaN(d))
                    return d;
                if (items[i] instanceof TypedValue)
                    throw EvalError.fail(call.name() + " cannot order element " + i);
                if (i > 0 && Values.compare(items[i], best) * direction > 0)
                    best = items[i];
            }
            return best;
        }, call);
    }

    /** The classes with a total order; NULL/BYTES/structs/arrays do not. */
    private static boolean orderable(TypedValue.Kind kind) {
        Values.Cls cls = Values.cls(kind);
        return Values.isNumeric(kind) || cls == Values.Cls.STRING
                || cls == Values.Cls.TIMESTAMP || cls == Values.Cls.DURATION;
    }

    /** contains: whether any element equals the value; a container value, or one not
     * comparable with the known element type, is a compile error. */
    static Typed contains(Compiler c, Ast.Call call, List<Typed> a) {
        Typed array = a.get(0);
        Typed value = a.get(1);
        TypedValue.Kind element = array.elementKind();
        // A container value is rejected before the kind-compatibility check, whatever the array's
        // element kind.
        if (Values.isContainer(value.type()))
            return c.error(value.node(), "contains looks for a scalar value, not " + value.type());
        // A DYNAMIC element kind skips this check, and comparability is then decided only by
        // Values.equal at runtime.
        if (element != Values.DYNAMIC && !Compiler.comparable(element, value.type()))
            return c.error(value.node(), "contains cannot look for " + value.type()
                    + " in an array of " + element + " elements");
        Eval x = array.eval();
        Eval wanted = value.eval();
        return Typed.of(TypedValue.Kind.BOOLEAN, Compiler.strict(x, wanted, (arr, w) -> {
            TypedValue items = (TypedValue) arr;
            // Each element is loaded against the compile-time element kind, and the scan stops at
            // the first equal element; an empty array gives false.
            for (int i = 0; i < size(items); i++) {
                if (Values.equal(Values.element(items, i, element), w))
                    return true;
            }
            return false;
        }), call);
    }
}
