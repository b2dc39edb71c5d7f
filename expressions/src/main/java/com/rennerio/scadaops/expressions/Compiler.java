/*
 * Compiles one expression's source text into a runnable program, or into a list of diagnostics
 * when it cannot. run() checks length and the owner's declared types, parses with Parser, then
 * walks the tree with compile(), which turns each node into a Typed pair of static type and
 * evaluation closure. Built-in function builders call back into error, warn, poll and expect, so
 * diagnostics, the errors flag, the reference slots and the poll interval are shared state for one
 * compile. Signal references are numbered into slots in first-seen order, and the program receives
 * their paths and kinds in that order. Operators whose operand type is known only at run time go
 * through the dynamic tier, which probes with scratch compilers at compile time and rebuilds the
 * subtree on a fresh scratch compiler at each evaluation.
 */
package com.rennerio.scadaops.expressions;

import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.data.TypedValue.Kind;

import java.math.BigInteger;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/**
 * Resolves references and types once, then returns a closure tree
 * wrapped in a {@link CompileResult}.
 *
 * <p>The compiler collects diagnostics and errors freely so that one
 * run reports every problem. An operator applied to an operand whose
 * type is known only at run time goes through the dynamic tier, which
 * rebuilds its subtree per evaluation to reach the specialized form.</p>
 */
final class Compiler {
    /**
     * Upper bound on distinct signals per expression. It is checked after deduplication and before
     * a new slot is added, so the 128th distinct path is accepted and the 129th is an error.
     */
    static final int MAX_REFERENCES = 128;
    static final long DEFAULT_POLL_MS = 1000;

    private final String source;
    private final CompileOptions options;
    private final List<Diagnostic> diagnostics = new ArrayList<>();
    /**
     * Maps each absolute path to its slot index. Insertion order equals index order, so
     * keySet().toArray() in run() lists paths by slot. slotKinds and slotElements are parallel
     * lists indexed by the same slot number.
     */
    private final Map<String, Integer> slots = new LinkedHashMap<>();
    /**
     * The declared kind for each slot, with ENUM recorded as STRING.
     */
    private final List<Kind> slotKinds = new ArrayList<>();
    /**
     * The element type for each slot, or null when the slot is not an array or its element type is
     * unknown.
     */
    private final List<Kind> slotElements = new ArrayList<>();
    /**
     * Zero means no built-in asked for polling. Otherwise it holds the smallest interval requested
     * so far: poll(5000) followed by poll(1000) leaves 1000.
     */
    private long pollMs;
    /**
     * Set by every error() call, including errors that leave the root Typed intact, such as the
     * owner-conversion check. run() therefore tests this flag as well as root.failed().
     */
    private boolean errors;

    private Compiler(String source, CompileOptions options) {
        this.source = source;
        this.options = options;
    }

    /** The single compile entry point. Runtime exceptions and stack
        overflows become an internal-error diagnostic. */
    static CompileResult compile(String source, CompileOptions options) {
        // Created outside the try block so the catch can copy whatever diagnostics were gathered
        // before the failure.
        Compiler compiler = new Compiler(source, options);
        try {
            return compiler.run();
        } catch (RuntimeException | StackOverflowError ex) {
            // a compiler bug degrades to a diagnostic instead of
            // escaping to the caller
            List<Diagnostic> diagnostics = new ArrayList<>(compiler.diagnostics);
            // The internal error spans the whole source because no node position is known at this
            // point.
            diagnostics.add(new Diagnostic(0, source.length(), true,
                "Internal compiler error (" + ex.getClass().getSimpleName() + ")"));
            // A null program together with diagnostics is the failure shape that every early exit
            // in run() also returns.
            return new CompileResult(null, diagnostics);
        }
    }

    private CompileResult run() {
        // Oversized input is rejected before parsing. The span begins at 4096 and marks only the
        // excess: a 5000-character source is flagged from 4096 to 5000.
        if (source.length() > 4096) {
            error(4096, source.length(), "Expression exceeds 4096 characters");
            return new CompileResult(null, diagnostics);
        }
        // A null expected type means the owner puts no constraint on the result, and the program's
        // type becomes whatever the root infers.
        Kind expected = options.expectedType();
        Kind expectedElement = options.expectedElementType();
        if (expected != null && (expected == Kind.MISSING || expected == Kind.NULL)) {
            // no value can ever travel through an owner of this type, so
            // no expression could ever succeed: reject it once, here
            error(0, source.length(), "An owner of type "
                + expected + " cannot have an expression");
            return new CompileResult(null, diagnostics);
        }
        String elementProblem = elementProblem(expected, expectedElement);
        if (elementProblem != null) {
            error(0, source.length(), elementProblem);
            return new CompileResult(null, diagnostics);
        }
        Ast ast;
        try {
            ast = Parser.parse(source);
        } catch (CompileFailure failure) {
            // Blank input is reported with a single plain message over the whole source, instead
            // of the parser's position-specific one.
            if (source.isBlank()) {
                error(0, source.length(), "Expression is empty");
            } else {
                error(failure.start, failure.end, failure.getMessage());
            }
            return new CompileResult(null, diagnostics);
        }
        // Compiling continues past failed subtrees, so the diagnostics can hold several
        // independent errors from one run.
        Typed root = compile(ast);
        if (!root.failed() && expected != null) {
            // the result converts to the owner's type at run time, so
            // the conversion is checked here rather than left to return
            // the owner a value it would refuse
            int conversion = Values.convertible(root.type(), expected);
            if (conversion < 0) {
                error(ast.start(), ast.end(), "The result type "
                    + root.type() + " cannot convert to the owner's type " + expected);
            } else if (conversion > 0) {
                warn(ast.start(), ast.end(), "The " + root.type()
                    + " result converts to " + expected
                    + ", rounding HALF_EVEN; out-of-range values are errors");
            }
        }
        if (!root.failed() && expectedElement != null) {
            checkElements(ast, root, expectedElement);
        }
        // The owner and element checks above can add errors without marking root as failed, so
        // both conditions are needed.
        if (errors || root.failed()) {
            return new CompileResult(null, diagnostics);
        }
        // The owner's declared element type wins. With no owner type, the root's inferred element
        // is used. An owner typed ARRAY with no element type gives null here.
        Kind resultElement = expectedElement != null ? expectedElement
            : expected == null ? root.element() : null;
        // Slot i's path and kind sit at index i, matching the frame.ref(slot) reads built by
        // slot().
        String[] paths = slots.keySet().toArray(new String[0]);
        Kind[] kinds = slotKinds.toArray(new Kind[0]);
        // The declared type is the owner's type when there is one. The root's own type is passed
        // alongside so the program knows what to convert from.
        Program program = new CompiledProgram(source,
            expected != null ? expected : root.type(),
            root.type(), expected, expectedElement, resultElement,
            paths, kinds,
            pollMs > 0 ? Optional.of(Duration.ofMillis(pollMs)) : Optional.empty(),
            root.eval());
        return new CompileResult(program, diagnostics);
    }

    /** A malformed element type is an owner-side mistake reported for
        every expression against the owner; a valid one is only a
        boundary that array values crossing it are checked against. */
    private static String elementProblem(Kind expected, Kind element) {
        // No element type means there is nothing to validate.
        if (element == null) {
            return null;
        }
        // For example, an INT64 owner that declares an element type is rejected before parsing.
        if (expected != Kind.ARRAY) {
            return "An element type applies only to an ARRAY owner, not " + expected;
        }
        if (element == Kind.MISSING || element == Kind.NULL || Values.isContainer(element)) {
            return "An ARRAY owner's element type must be a scalar type, not "
                + element;
        }
        return null;
    }

    /**
     * Applies the same convertible ladder as the owner check in run(), but to the array's elements
     * instead of the whole value.
     */
    private void checkElements(Ast ast, Typed root, Kind expectedElement) {
        if (root.type() != Kind.ARRAY) {
            // only an array value is carried into the owner's element
            // boundary; any other result reaches the owner whole and
            // its own type check above is the whole story
            return;
        }
        if (root.element() == null) {
            // an array whose element type is unknown cannot be checked here
            return;
        }
        int conversion = Values.convertible(root.element(), expectedElement);
        if (conversion < 0) {
            error(ast.start(), ast.end(), "Elements of type " + root.element()
                + " cannot convert to the owner's element type " + expectedElement);
        } else if (conversion > 0) {
            warn(ast.start(), ast.end(), "The " + root.element()
                + " elements convert to " + expectedElement
                + ", rounding HALF_EVEN; out-of-range values are errors");
        }
    }

    /**
     * Used by the dynamic tier to turn a scratch compiler's rejection into a run-time error
     * message. The fallback covers a failed rebuild that recorded no error diagnostic.
     */
    private String firstError() {
        for (Diagnostic d : diagnostics) {
            if (d.error()) {
                return d.message();
            }
        }
        return "The operation does not apply to these values";
    }

    // ---- diagnostics (used by the built-in set) ----

    void error(int start, int end, String message) {
        // Math.max clamps a reversed span to an empty one at start, so end is never below start.
        errors = true;
        diagnostics.add(new Diagnostic(start, Math.max(start, end), true, clip(message)));
    }

    void warn(int start, int end, String message) {
        diagnostics.add(new Diagnostic(start, Math.max(start, end), false, clip(message)));
    }

    /** Records an error and returns the failed sentinel. */
    Typed error(Ast node, String message) {
        error(node.start(), node.end(), message);
        return Typed.failed(node);
    }

    /** Keeps messages bounded: names that may be arbitrarily long are clipped. */
    private static String clip(String message) {
        if (message.length() <= 512) {
            return message;
        }
        // never split a surrogate pair at the cut
        int cut = 509;
        if (Character.isHighSurrogate(message.charAt(cut - 1))) {
            cut--;
        }
        return message.substring(0, cut) + "...";
    }

    /**
     * The smallest requested interval wins across all built-ins in the expression.
     */
    void poll(long ms) {
        pollMs = pollMs == 0 ? ms : Math.min(pollMs, ms);
    }

    // ---- checks (used by the built-in set) ----

    /** True when the argument is acceptable: NULL and dynamic
        arguments defer the check to run time. */
    boolean expect(Typed arg, Ast.Call call, int index,
        Predicate<Kind> ok, String what
    ) {
        if (arg.type() != Kind.NULL && !arg.dynamic() && !ok.test(arg.type())) {
            error(arg.node(), "Argument " + (index + 1) + " of "
                + call.name() + " must be " + what + ", not " + arg.type());
            return false;
        }
        return true;
    }

    // ---- recursive compile ----

    Typed compile(Ast node) {
        // Every node kind is dispatched to its own handler. Literals become constants with a fixed
        // kind, and integers are first checked for range.
        return switch (node) {
            case Ast.IntLit n -> integer(n, n.value());
            case Ast.FloatLit n -> Typed.constant(Kind.FLOAT64, n.value(), n);
            case Ast.StrLit n -> Typed.constant(Kind.STRING, n.value(), n);
            case Ast.BoolLit n -> Typed.constant(Kind.BOOLEAN, n.value(), n);
            case Ast.NullLit n -> Typed.constant(Kind.NULL, null, n);
            case Ast.Ref n -> reference(n);
            case Ast.Unary n -> unary(n);
            case Ast.Binary n -> binary(n);
            case Ast.Call n -> call(n);
            case Ast.Index n -> index(n);
        };
    }

    /**
     * A bitLength above 63 means the value does not fit a long. Positive 9223372036854775808 has
     * bitLength 64 and fails, while its negation has bitLength 63 and fits; unary() folds the sign
     * in first for exactly that reason.
     */
    private Typed integer(Ast node, BigInteger value) {
        if (value.bitLength() > 63) {
            return error(node, "Integer literal is out of INT64 range; "
                + "use a float literal or toDecimal(\"...\")");
        }
        return Typed.constant(Kind.INT64, value.longValue(), node);
    }

    /**
     * Outer whitespace and slashes are removed first, so "{ /a/b/ }" and "{a/b}" name the same
     * path. Leading "." or ".." segments resolve against the owner's folder. With owner folder
     * "plant/line1", "../pump/speed" resolves to "plant/pump/speed" and "./x" resolves to
     * "plant/line1/x".
     */
    private Typed reference(Ast.Ref node) {
        String raw = node.path().strip();
        int s = 0;
        int e = raw.length();
        while (s < e && raw.charAt(s) == '/') {
            s++;
        }
        while (e > s && raw.charAt(e - 1) == '/') {
            e--;
        }
        String path = raw.substring(s, e);
        if (path.isEmpty()) {
            return error(node, "Empty reference; write {path/to/signal}");
        }
        String absolute;
        Kind kind;
        // A lone "." is the owner's own source signal, typed by selfType rather than looked up.
        if (path.equals(".")) {
            if (options.selfType() == null) {
                return error(node, "{.} refers to the owner's source signal "
                    + "and is allowed only in alarm conditions and setpoints");
            }
            absolute = ".";
            kind = options.selfType();
        } else {
            // The -1 limit keeps empty segments, so "a//b" produces an empty segment that
            // segmentProblem rejects.
            String[] segments = path.split("/", -1);
            List<String> resolved = new ArrayList<>();
            int k = 0;
            if (segments[0].equals(".") || segments[0].equals("..")) {
                // Empty pieces are dropped, so extra slashes in the owner folder add no segments.
                for (String folder : options.ownerFolder().split("/")) {
                    if (!folder.isEmpty()) {
                        resolved.add(folder);
                    }
                }
                if (segments[0].equals(".")) {
                    k = 1;
                }
                // Each ".." drops one folder. "./.." is accepted because the loop starts after the
                // ".".
                while (k < segments.length && segments[k].equals("..")) {
                    if (resolved.isEmpty()) {
                        return error(node, "Reference '"
                            + shown(path) + "' climbs above the provider root");
                    }
                    resolved.remove(resolved.size() - 1);
                    k++;
                }
            }
            // A path made only of ".." parts, such as "..", names a folder rather than a signal.
            if (k >= segments.length) {
                return error(node, "Reference '"
                    + shown(path) + "' must name a signal");
            }
            for (; k < segments.length; k++) {
                String problem = segmentProblem(segments[k]);
                if (problem != null) {
                    return error(node, "Reference '" + shown(path)
                        + "' " + problem);
                }
                resolved.add(segments[k]);
            }
            // The slot key is the joined path with no leading slash, so absolute and relative
            // spellings of one signal land on the same key.
            absolute = String.join("/", resolved);
            Integer existing = slots.get(absolute);
            if (existing != null) {
                // a second spelling of a referenced signal (absolute or
                // relative) must stay the same reference, not report the
                // cardinality limit
                return slot(node, existing);
            }
            Optional<Kind> found;
            try {
                // A null Optional and an empty Optional are both treated as an unknown signal
                // below.
                found = options.referenceTypes().apply(absolute);
            } catch (RuntimeException ex) {
                // the lookup belongs to the loader and may fail; an
                // unresolvable tag must stay a diagnostic, not escape
                // compile()
                return error(node, "Signal '" + shown(absolute) + "' could not be resolved");
            }
            if (found == null || found.isEmpty()) {
                return error(node, "Unknown signal '"
                    + shown(absolute) + "'");
            }
            kind = found.get();
        }
        // every reference, {.} included, is deduplicated before the
        // slot count is bounded
        Integer existing = slots.get(absolute);
        if (existing != null) {
            return slot(node, existing);
        }
        if (kind == Kind.NULL) {
            return error(node, "Signal '"
                + shown(absolute) + "' has type " + kind
                + ", which expressions do not support");
        }
        // Counted only for new paths, so repeating an already-known signal never hits the limit.
        if (slots.size() >= MAX_REFERENCES) {
            return error(node, "Expression references more than "
                + MAX_REFERENCES + " signals");
        }
        // The new index equals the previous size, so indices stay dense from 0 and match positions
        // in the parallel lists.
        slots.put(absolute, slots.size());
        // an enum signal is typed as its string label, so every boundary
        // downstream can treat it as text
        slotKinds.add(kind == Kind.ENUM ? Kind.STRING : kind);
        // {.} carries no element type; other array signals look theirs up
        slotElements.add(kind == Kind.ARRAY && !absolute.equals(".")
            ? elementType(absolute)
            : null);
        return slot(node, slots.size() - 1);
    }

    /** The element type a signal declares, if the loader knows one;
        a failing lookup leaves the element unproven rather than
        failing the compile the type lookup already allows. */
    private Kind elementType(String path) {
        try {
            Optional<Kind> found = options.elementTypes().apply(path);
            return found == null ? null : Values.knownElement(found.orElse(null));
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Every spelling of a signal shares this slot's frame read and its recorded kind and element.
     */
    private Typed slot(Ast node, int slot) {
        return Typed.of(slotKinds.get(slot),
            frame -> frame.ref(slot), node).withElement(slotElements.get(slot));
    }

    /** A path rendered for a diagnostic, bounded so that one absurd
        input cannot grow an unbounded diagnostic. */
    private static String shown(String path) {
        return Lexer.printable(path.length() > 200
            ? path.substring(0, 200) + "..." : path);
    }

    /**
     * Returns a problem phrase that completes "Reference '...' ", or null when the segment is
     * acceptable.
     */
    private static String segmentProblem(String segment) {
        if (segment.isEmpty()) {
            return "has an empty segment";
        }
        if (segment.equals(".") || segment.equals("..")) {
            return "may use '.' and '..' only at the start";
        }
        if (segment.length() > 128) {
            return "has a segment longer than 128 characters";
        }
        if (!segment.strip().equals(segment)) {
            return "has a segment that starts or ends with whitespace";
        }
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            if (Character.isISOControl(c)) {
                return "contains a control character";
            }
            if (Character.isHighSurrogate(c)) {
                if (i + 1 >= segment.length() || !Character.isLowSurrogate(segment.charAt(i + 1))) {
                    return "contains an unpaired surrogate";
                }
                i++;
            } else if (Character.isLowSurrogate(c)) {
                return "contains an unpaired surrogate";
            }
        }
        return null;
    }

    // ---- operators ----

    private Typed unary(Ast.Unary node) {
        // Negating the literal before its range check is what lets -9223372036854775808 compile.
        if (node.op() == Ast.Op.NEG && node.operand() instanceof Ast.IntLit literal) {
            return integer(node, literal.value().negate());
        }
        Typed operand = compile(node.operand());
        if (operand.failed()) {
            return Typed.failed(node);
        }
        // NOT is excluded because logic() accepts dynamic operands and truth is decided at run
        // time for any value.
        if (operand.dynamic() && node.op() != Ast.Op.NOT) {
            return dynamic(node, List.of(operand), (c, ops) -> c.unary(node, ops.get(0)));
        }
        return unary(node, operand);
    }

    private Typed unary(Ast.Unary node, Typed operand) {
        Kind kind = operand.type();
        Eval x = operand.eval();
        switch (node.op()) {
            case NOT -> {
                if (!logic(kind)) {
                    return operatorError(node, kind);
                }
                return Typed.of(Kind.BOOLEAN,
                    f -> Values.truth(x.eval(f)) ? Boolean.FALSE : Boolean.TRUE, node);
            }
            case PLUS -> {
                if (!numericOrNull(kind)) {
                    return operatorError(node, kind);
                }
                return Typed.of(kind, x, node);
            }
            case NEG -> {
                if (!numericOrNull(kind)) {
                    return operatorError(node, kind);
                }
                // Values.arith with the operand kind on both sides yields the result class. It
                // returns NULL when the operand is NULL, which the default branch handles.
                Kind result = Values.arith(kind, kind);
                return switch (result) {
                    case INT64 -> Typed.of(result, f -> {
                        Object v = x.eval(f);
                        if (v == null) {
                            return null;
                        }
                        long y = Values.l(v);
                        // In two's complement -Long.MIN_VALUE equals Long.MIN_VALUE, so negation
                        // would silently return the same value.
                        if (y == Long.MIN_VALUE) {
                            throw EvalError.fail("Integer overflow");
                        }
                        return -y;
                    }, node);
                    case FLOAT64 -> Typed.of(result, f -> {
                        Object v = x.eval(f);
                        return v == null ? null : -Values.d(v);
                    }, node);
                    case DECIMAL -> Typed.of(result, f -> {
                        Object v = x.eval(f);
                        return v == null ? null : Values.bd(v).negate();
                    }, node);
                    default -> // NULL: null negates to null
                        Typed.of(Kind.NULL, x, node);
                };
            }
            case BITNOT -> {
                if (!intOrNull(kind)) {
                    return operatorError(node, kind);
                }
                // The result is typed INT64 even when the operand's static type is NULL; at run
                // time a null value still yields null.
                return Typed.of(Kind.INT64,
                    f -> {
                        Object v = x.eval(f);
                        return v == null ? null : ~Values.l(v);
                    }, node);
            }
            default -> throw new IllegalStateException(node.op().name());
        }
    }

    private Typed operatorError(Ast.Unary node, Kind kind) {
        return error(node, "Operator '" + node.op().symbol + "' does not apply to " + kind);
    }

    /**
     * Both sides are compiled before either failure is checked, so errors on the left and the
     * right are reported together.
     */
    private Typed binary(Ast.Binary node) {
        Typed left = compile(node.left());
        Typed right = compile(node.right());
        if (left.failed() || right.failed()) {
            return Typed.failed(node);
        }
        boolean logical = node.op() == Ast.Op.AND || node.op() == Ast.Op.OR;
        if (left.dynamic() || right.dynamic()) {
            if (logical) {
                // && / || work on truth, which handles dynamic
                // operands directly
                return binary(node, left, right);
            }
            return dynamic(node, List.of(left, right),
                (c, ops) -> c.binary(node, ops.get(0), ops.get(1)));
        }
        return binary(node, left, right);
    }

    private Typed binary(Ast.Binary node, Typed left, Typed right) {
        Kind lt = left.type();
        Kind rt = right.type();
        Eval a = left.eval();
        Eval b = right.eval();
        Ast.Op op = node.op();
        return switch (op) {
            // Java's && and || skip the right operand's evaluation once the left decides the
            // result.
            case OR, AND -> {
                if (!logic(lt) || !logic(rt)) {
                    yield error(node, "Operator '" + op.symbol
                        + "' needs BOOLEAN or numeric operands, not " + lt + " and " + rt);
                }
                yield Typed.of(Kind.BOOLEAN, f -> op == Ast.Op.AND
                    ? Values.truth(a.eval(f)) && Values.truth(b.eval(f))
                    : Values.truth(a.eval(f)) || Values.truth(b.eval(f)), node);
            }
            case EQ, NE, LT, LE, GT, GE -> comparison(node,
                lt, rt, a, b);
            case ADD -> {
                // Containers are rejected before the string check, so an ARRAY added to a STRING
                // is an error rather than a concatenation.
                if (Values.isContainer(lt) || Values.isContainer(rt)) {
                    yield mismatch(node, lt, rt, "numeric");
                }
                // If either side is text, + concatenates, rendering each side with Values.str
                // under its static kind. A null on either side yields null.
                if (Values.cls(lt) == Values.Cls.STRING || Values.cls(rt) == Values.Cls.STRING) {
                    yield Typed.of(Kind.STRING, f -> {
                        Object x = a.eval(f);
                        Object y = b.eval(f);
                        return x == null || y == null ? null
                            : Values.text(Values.str(x, lt).concat(Values.str(y, rt)));
                    }, node);
                }
                yield arithmetic(node, lt, rt, a, b);
            }
            case SUB, MUL, DIV, MOD, POW -> arithmetic(node, lt, rt, a, b);
            case BITOR, BITXOR, BITAND, SHL, SHR -> {
                if (!intOrNull(lt) || !intOrNull(rt)) {
                    yield mismatch(node, lt, rt, "integer");
                }
                // The operation is chosen once at compile time, so no evaluation has to switch on
                // the operator.
                BinOp f = switch (op) {
                    case BITOR -> (x, y) -> Values.l(x) | Values.l(y);
                    case BITXOR -> (x, y) -> Values.l(x) ^ Values.l(y);
                    case BITAND -> (x, y) -> Values.l(x) & Values.l(y);
                    // Java uses only the low 6 bits of a long shift count. shiftCount fails
                    // instead, so 1 << 64 is an error rather than 1.
                    case SHL -> (x, y) -> Values.l(x) << shiftCount(y);
                    default -> // SHR, arithmetic shift (sign bit shifted in)
                        (x, y) -> Values.l(x) >> shiftCount(y);
                };
                yield Typed.of(Kind.INT64, strict(a, b, f), node);
            }
            default -> throw new IllegalStateException(op.name());
        };
    }

    /** Evaluates both operands and applies the operation only when
        neither is null; otherwise the result is null. */
    static Eval strict(Eval l, Eval r, BinOp op) {
        return f -> {
            Object p = l.eval(f);
            Object q = r.eval(f);
            return p == null || q == null ? null : op.apply(p, q);
        };
    }

    @FunctionalInterface
    interface BinOp {
        Object apply(Object left, Object right);
    }

    private static int shiftCount(Object y) {
        long shift = Values.l(y);
        if (shift < 0 || shift > 63) {
            // an out-of-range count is a value-dependent data condition,
            // not a compile-time property of the expression
            throw EvalError.fail("Shift count must be 0 to 63, not " + shift);
        }
        return (int) shift;
    }

    /**
     * POW always yields FLOAT64, and DIV on two INT64 operands is typed FLOAT64, so 7 / 2 is
     * FLOAT64. The other operators keep the class chosen by Values.arith.
     */
    private Typed arithmetic(Ast.Binary node,
        Kind lt, Kind rt, Eval a, Eval b
    ) {
        Ast.Op op = node.op();
        if (!numericOrNull(lt) || !numericOrNull(rt)) {
            return mismatch(node, lt, rt, "numeric");
        }
        Kind cls = Values.arith(lt, rt);
        if (cls == Kind.NULL) {
            // a null operand gives null whatever the operator; division
            // and power are still typed FLOAT64
            return Typed.of(op == Ast.Op.DIV || op == Ast.Op.POW
                ? Kind.FLOAT64 : Kind.NULL,
                strict(a, b, (x, y) -> null), node);
        }
        Kind result = op == Ast.Op.POW
            || (op == Ast.Op.DIV && cls == Kind.INT64)
            ? Kind.FLOAT64 : cls;
        BinOp f = switch (op) {
            case ADD -> Arith.add(cls);
            case SUB -> Arith.sub(cls);
            case MUL -> Arith.mul(cls);
            case DIV -> Arith.div(cls);
            case MOD -> Arith.mod(cls);
            // StrictMath.pow gives the same bits on every platform.
            default -> // POW
                (x, y) -> StrictMath.pow(Values.d(x), Values.d(y));
        };
        return Typed.of(result, strict(a, b, f), node);
    }

    private Typed mismatch(Ast.Binary node, Kind lt, Kind rt, String what) {
        return error(node, "Operator '" + node.op().symbol
            + "' needs " + what + " operands, not " + lt + " and " + rt);
    }

    /**
     * Type checks apply only when neither side is NULL. Numeric kinds of different classes may
     * compare, such as INT64 with DECIMAL, while STRING with INT64 is rejected.
     */
    private Typed comparison(Ast.Binary node,
        Kind lt, Kind rt, Eval a, Eval b
    ) {
        Ast.Op op = node.op();
        Values.Cls ca = Values.cls(lt);
        Values.Cls cb = Values.cls(rt);
        if (Values.isContainer(lt) || Values.isContainer(rt)) {
            // containers do not compare; the message points at their
            // elements or their jsonEncode text instead
            return error(node, "Cannot compare " + lt
                + " with " + rt
                + "; compare their elements, or their jsonEncode text");
        }
        if (ca != Values.Cls.NULL && cb != Values.Cls.NULL) {
            boolean numeric = Values.isNumeric(lt) && Values.isNumeric(rt);
            if (!numeric && ca != cb) {
                return error(node, "Cannot compare " + lt + " with " + rt);
            }
            // BOOLEAN and BYTES values support only equality and inequality.
            if (op != Ast.Op.EQ && op != Ast.Op.NE
                && (ca == Values.Cls.BOOLEAN || ca == Values.Cls.BYTES)) {
                return error(node, "Operator '" + op.symbol + "' does not apply to " + lt);
            }
        }
        // The test maps the sign of Values.compare to the operator's answer.
        IntPredicate test = switch (op) {
            case EQ -> c -> c == 0;
            case NE -> c -> c != 0;
            case LT -> c -> c < 0;
            case LE -> c -> c <= 0;
            case GT -> c -> c > 0;
            default -> // GE
                c -> c >= 0;
        };
        boolean unorderedResult = op == Ast.Op.NE;
        return Typed.of(Kind.BOOLEAN, f -> {
            Object x = a.eval(f);
            Object y = b.eval(f);
            if (x == null || y == null) {
                // equality with null compares identity; ordering with
                // null is false
                return op == Ast.Op.EQ ? (x == y)
                    : op == Ast.Op.NE ? (x != y) : Boolean.FALSE;
            }
            int c = Values.compare(x, y);
            // unordered values (NaN): = and > and < are false, <> is true
            return c == Integer.MIN_VALUE ? unorderedResult : test.test(c);
        }, node);
    }

    /** Whether two types can be compared at all, by the same class
        rules the comparison operators apply. */
    static boolean comparable(Kind a, Kind b) {
        if (a == Values.DYNAMIC || b == Values.DYNAMIC) {
            return true;
        }
        if (Values.isContainer(a) || Values.isContainer(b)) {
            return false;
        }
        Values.Cls ca = Values.cls(a);
        Values.Cls cb = Values.cls(b);
        if (ca == Values.Cls.NULL || cb == Values.Cls.NULL) {
            return true;
        }
        return (Values.isNumeric(a) && Values.isNumeric(b)) || ca == cb;
    }

    // ---- functions ----

    private Typed call(Ast.Call node) {
        // All arguments are compiled before the name is resolved, so argument errors are reported
        // even for an unknown function.
        List<Typed> args = new ArrayList<>(node.args().size());
        boolean failed = false;
        for (Ast arg : node.args()) {
            Typed typed = compile(arg);
            failed |= typed.failed();
            args.add(typed);
        }
        // A built-in shadows an external function with the same name.
        Functions.Def builtIn = Functions.lookup(node.name());
        Functions.Def def = builtIn != null ? builtIn
            : External.lookup(options.functions(), node.name());
        if (def == null) {
            error(node.start(), node.nameEnd(),
                "Unknown function '" + Lexer.clip(node.name()) + "'");
            return Typed.failed(node);
        }
        // Checked after the lookup so an unknown name is reported even when its arguments failed.
        if (failed) {
            return Typed.failed(node);
        }
        int n = args.size();
        if (n < def.min() || n > def.max()) {
            // For example, min 1 with no maximum reads "at least 1 argument", min 2 and max 3
            // reads "2 to 3 arguments", and min equal to max at 1 reads "1 argument".
            String expected = def.min() == def.max()
                ? def.min() + (def.min() == 1 ? " argument" : " arguments")
                : def.max() == Integer.MAX_VALUE
                    ? "at least " + def.min() + (def.min() == 1 ? " argument" : " arguments")
                    : def.min() + " to " + def.max() + " arguments";
            return error(node, def.descriptor().name()
                + " expects " + expected + " but got " + n
                + "; " + def.descriptor().signature());
        }
        boolean dynamic = args.stream().anyMatch(Typed::dynamic);
        // A builder that cannot handle dynamic arguments is run through the dynamic tier on
        // scratch compilers, once at compile time for each probe and again at every evaluation.
        if (dynamic && !Functions.acceptsDynamic(def)) {
            return dynamic(node, args, (c, ops) -> def.builder().build(c, node, ops));
        }
        Typed result = def.builder().build(this, node, args);
        if (Functions.passesThrough(def) && !result.failed() && result.element() == null) {
            // the one shared record of which functions a value crosses
            // unchanged: the element type is the arguments', seen here
            // once rather than carried by each of those builders
            return result.withElement(commonElement(args));
        }
        return result;
    }

    /** The element type shared by every ARRAY among the arguments;
        an array of unknown element type, or two different element
        types, give null. */
    private static Kind commonElement(List<Typed> args) {
        Kind common = null;
        for (Typed arg : args) {
            if (arg.type() != Kind.ARRAY) {
                continue;
            }
            if (arg.element() == null) {
                return null;
            }
            if (common != null && common != arg.element()) {
                return null;
            }
            common = arg.element();
        }
        return common;
    }

    // ---- indexing ----

    private Typed index(Ast.Index node) {
        Typed target = compile(node.target());
        Typed key = compile(node.index());
        if (target.failed() || key.failed()) {
            return Typed.failed(node);
        }
        Kind kind = target.type();
        Kind keyKind = key.type();
        // A NULL or dynamic key satisfies both the integer and the name rule at compile time; at()
        // checks the actual key at run time.
        boolean anyKey = keyKind == Kind.NULL || key.dynamic();
        boolean intKey = anyKey || Values.isInt(keyKind);
        boolean nameKey = anyKey || Values.cls(keyKind) == Values.Cls.STRING;
        if (kind == Kind.ARRAY && !intKey) {
            return error(node.index(),
                "An array index must be an integer, not " + keyKind);
        }
        if (kind == Kind.STRUCT && !nameKey) {
            return error(node.index(),
                "A document member name must be a string, not " + keyKind);
        }
        if (kind == Values.DYNAMIC && !intKey && !nameKey) {
            return error(node.index(),
                "An index must be an integer or a member name, not " + keyKind);
        }
        // A NULL target is allowed here; its result is typed NULL, and strict yields null when it
        // is evaluated.
        if (!Values.isContainer(kind) && kind != Values.DYNAMIC && kind != Kind.NULL) {
            return error(node, "Indexing applies to ARRAY and STRUCT values, "
                + "not " + kind + "; use substring for text");
        }
        // an array yields its element kind; a document member's type is
        // known only at run time
        Kind result = kind == Kind.NULL ? Kind.NULL
            : kind == Kind.ARRAY ? target.elementKind() : Values.DYNAMIC;
        Eval t = target.eval();
        Eval k = key.eval();
        // Through strict, a null target or a null key produces null rather than an error.
        return Typed.of(result, strict(t, k, (p, q) -> at(p, q, result)), node);
    }

    /**
     * Array indices are zero-based and are not counted from the end. For a 3-element array, key 3
     * or key -1 fails with the out-of-range message. A BigInteger key passes the type check but
     * always fails the range check, since only a Long is used as an index.
     */
    static Object at(Object target, Object key, Kind element) {
        // a document member is returned as an owned value
        if (target instanceof TypedValue container) {
            if (container.type() == Kind.ARRAY) {
                if (!(key instanceof Long) && !(key instanceof BigInteger)) {
                    throw EvalError.fail(
                        "An array index must be an integer, not " + Values.kindOf(key));
                }
                int size = ((List<?>) container.data()).size();
                if (!(key instanceof Long index) || index < 0 || index >= size) {
                    throw EvalError.fail("Index " + key
                        + " is out of range for an array of " + size + " elements");
                }
                return Values.element(container, (int) index.longValue(), element);
            }
            if (!(key instanceof String name)) {
                throw EvalError.fail("A document member name must be "
                    + "a string, not " + Values.kindOf(key));
            }
            // A member that is absent, or not a TypedValue, is reported as missing.
            Object member = ((Map<?, ?>) container.data()).get(name);
            if (member instanceof TypedValue value) {
                return Values.own(value);
            }
            throw EvalError.fail("The document has no member '"
                + Lexer.printable(Lexer.clip(name)) + "'");
        }
        // Reached when a dynamic or NULL-typed target turns out at run time to be neither an array
        // nor a document.
        throw EvalError.fail("Indexing applies to arrays and documents, not "
            + Values.kindOf(target));
    }

    // ---- the dynamic tier ----

    private static final List<Kind> PROBES = List.of(Kind.NULL,
        Kind.INT64, Kind.FLOAT64, Kind.DECIMAL, Kind.STRING,
        Kind.BOOLEAN, Kind.TIMESTAMP, Kind.ARRAY, Kind.STRUCT);

    /** Rebuilds the expression for each probe type to find the common
        result type of a dynamic operand (where it is common at all),
        then builds the runtime closure: per evaluation, each dynamic
        operand's actual type is read and the subtree specialized for
        exactly that type. */
    private Typed dynamic(Ast node, List<Typed> operands, Rebuild rebuild) {
        // NULL results are left out of kinds, so a probe where null simply propagates does not
        // prevent the type from being fixed.
        Set<Kind> kinds = new HashSet<>();
        boolean fits = false;
        for (Kind probe : PROBES) {
            Typed built = probe(operands, rebuild, probe);
            if (built == null) {
                continue;
            }
            fits = true;
            if (built.type() != Kind.NULL) {
                kinds.add(built.type());
            }
        }
        if (!fits) {
            // no binding type-checks: surface the concrete diagnostic once
            rebuild.build(this, substitute(operands, Kind.NULL));
            return Typed.failed(node);
        }
        // the result is fixed when every fitting probe gives the same
        // non-null type; otherwise it stays dynamic
        Kind fixed = kinds.size() == 1 ? kinds.iterator().next() : null;
        Eval eval = f -> {
            List<Typed> actual = new ArrayList<>(operands.size());
            for (Typed operand : operands) {
                if (!operand.dynamic()) {
                    actual.add(operand);
                    continue;
                }
                // Only dynamic operands are evaluated here; static operands keep their compiled
                // closures and are evaluated inside the rebuilt tree.
                Object value = operand.eval().eval(f);
                // the operand's value stands in, typed by its actual kind
                actual.add(Typed.of(Values.kindOf(value), frame -> value, operand.node()));
            }
            // A fresh scratch compiler per evaluation keeps run-time rebuild errors out of the
            // compile's diagnostics and out of other evaluations.
            Compiler scratch = new Compiler(source, options);
            Typed rebuilt = rebuild.build(scratch, actual);
            if (rebuilt.failed() || scratch.errors) {
                throw EvalError.fail(scratch.firstError());
            }
            Object result = rebuilt.eval().eval(f);
            // When a type was fixed at compile time, every evaluation's value is made to agree
            // with it.
            return fixed == null ? result : conform(result, rebuilt.type(), fixed);
        };
        return Typed.of(fixed == null ? Values.DYNAMIC : fixed, eval, node);
    }

    @FunctionalInterface
    interface Rebuild {
        Typed build(Compiler compiler, List<Typed> operands);
    }

    /**
     * Replaces each dynamic operand with a constant-null closure of the probe kind and leaves
     * static operands unchanged, so only the typing rules are exercised.
     */
    private static List<Typed> substitute(List<Typed> operands, Kind kind) {
        List<Typed> out = new ArrayList<>(operands.size());
        for (Typed op : operands) {
            out.add(op.dynamic() ? Typed.of(kind, f -> null, op.node()) : op);
        }
        return out;
    }

    /**
     * Returns the built tree, or null when this kind is rejected by a recorded error, a failed
     * result or an exception.
     */
    private Typed probe(List<Typed> operands, Rebuild rebuild, Kind kind) {
        Compiler scratch = new Compiler(source, options);
        try {
            Typed built = rebuild.build(scratch, substitute(operands, kind));
            return !built.failed() && !scratch.errors ? built : null;
        } catch (RuntimeException ex) {
            // any stumble (a shape the substituted kind breaks) ends this
            // probe; a bug must never fail compilation of a legitimate
            // dynamic expression
            return null;
        }
    }

    /** The dynamic tier's checks run on scratch compilers, so their
        conversions cannot warn through the real diagnostics; the
        agreement is checked here instead and the same-class result
        passes through unconverted. */
    private static Object conform(Object value, Kind from, Kind to) {
        // A null value, an identical kind or a NULL-typed rebuild passes through unchanged.
        if (value == null || from == to || from == Kind.NULL) {
            return value;
        }
        if (Values.cls(from) == Values.cls(to)) {
            return value;
        }
        return Values.convert(value, from, to);
    }

    // ---- shared helpers used by the built-in set ----

    static boolean logic(Kind kind) {
        return kind == Kind.BOOLEAN || kind == Kind.NULL || kind == Values.DYNAMIC
            || Values.isNumeric(kind);
    }

    static boolean numericOrNull(Kind kind) {
        return kind == Kind.NULL || Values.isNumeric(kind);
    }

    static boolean intOrNull(Kind kind) {
        return kind == Kind.NULL || Values.isInt(kind);
    }

    /** An argument's evaluation, converted to the target at run time
        when its class differs; null and dynamic arguments pass through
        unconverted. */
    static Eval coerce(Typed arg, Kind target) {
        Kind given = arg.type();
        Eval eval = arg.eval();
        if (given == Kind.NULL || target == Kind.NULL || Values.cls(given) == Values.cls(target)) {
            return eval;
        }
        if (target == Values.DYNAMIC || given == Values.DYNAMIC) {
            return eval;
        }
        return f -> Values.convert(eval.eval(f), given, target);
    }
}
