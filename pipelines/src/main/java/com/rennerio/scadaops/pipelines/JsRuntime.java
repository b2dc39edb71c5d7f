/*
 * Runs author-written JavaScript bodies against an event and a meta map and turns the result into
 * plain Java JSON values. compile wraps the body in PROLOGUE and SUFFIX and compiles it once. run
 * renders the inputs to JSON text and hands runNow to Sandbox.run. runNow enters a context from
 * the single Factory and stores a fresh Budget as that context's thread local. It layers a per-run
 * scope over the sealed shared global, parses the inputs there, calls the wrapped function, and
 * converts the boxed result through toJson, array and object. Every failure leaves as a
 * StageFailure, or as a SyntaxError from compile.
 */
package com.rennerio.scadaops.pipelines;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Symbol;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.json.JsonParser;

/**
 * Compiles and runs ECMAScript bodies in Rhino. Every context is interpreted,
 * denies access to all Java classes and is built on the safe standard objects.
 * The builtins that allocate a caller-chosen size are guarded, and the shared
 * global scope is sealed so that no execution can change it for the next one.
 *
 * A run is metered by an instruction observer that checks an instruction
 * budget, a deadline and the thread's interrupt flag. The event and meta are
 * handed over as JSON and parsed inside the context, and the result is
 * converted back to plain JSON values; a {@code Date} becomes its ISO string,
 * while a symbol or a function is an error.
 */
final class JsRuntime {

    /** Instructions between observer calls. */
    private static final int OBSERVER_THRESHOLD = 10_000;

    /** Interpreter call depth allowed to a script. */
    static final int MAX_CALL_DEPTH = 1_000;

    /** Thread-local key of the current execution's budget, read by {@link Factory}. */
    private static final String BUDGET = "com.rennerio.scadaops.pipelines.js.budget";

    private JsRuntime() {
    }

    /**
     * Holds the compiled wrapper. Executing it yields the outer function of PROLOGUE rather than
     * the body's result, so one Compiled can be executed again for each run against a fresh scope.
     */
    record Compiled(Script script) {
    }

    /**
     * Wrapped around every body; on the first line, {@link #compile} subtracts
     * its length from any column the engine reports.
     */
    private static final String PROLOGUE =
            "(function (event, meta) { return [(function (event, meta) {";

    /**
     * Starts with a newline so that a body ending in a // comment cannot comment out the closing
     * text. The inner function's return value is boxed in a one-element array, so runNow can check
     * that the value came from the wrapper's own return and can tell undefined apart from any
     * other result.
     */
    private static final String SUFFIX = "\n}).call(this, event, meta)]; })";

    /** Stops a script that ran past its budget. */
    private static final class Limit extends Error {

        private static final long serialVersionUID = 1L;

        Limit(final String message) {
            // No suppression and no stack trace are recorded, so throwing it from the observer on
            // every overrun costs little.
            super(message, null, false, false);
        }
    }

    private static final class Budget {
        final long maxInstructions;
        final long timeoutMs;
        final long deadline;
        /**
         * Instructions counted so far. It grows by roughly OBSERVER_THRESHOLD per observer call,
         * so a run can pass maxInstructions by about one threshold before it is stopped.
         */
        long used;

        Budget(final long maxInstructions, final long timeoutMs) {
            this.maxInstructions = maxInstructions;
            this.timeoutMs = timeoutMs;
            // Fixed when runNow creates the Budget, so the clock starts at the start of the run.
            // For example, timeoutMs 250 puts the deadline 250,000,000 ns after that moment.
            this.deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        }
    }

    /**
     * Configures every context for the sandbox and meters instructions against
     * the budget found in the context's thread local.
     */
    private static final class Factory extends ContextFactory {

        @Override
        protected Context makeContext() {
            final Context cx = super.makeContext();
            cx.setLanguageVersion(Context.VERSION_ES6);
            // Interpreted mode is set before the depth limit, which Rhino accepts only for
            // interpreted contexts. It is also the mode in which the instruction observer is
            // called.
            cx.setInterpretedMode(true);
            cx.setGeneratingDebug(false);
            // Every Java class name is refused, so no script can reach host classes.
            cx.setClassShutter(name -> false);
            // With this threshold, observeInstructionCount runs about every 10,000 interpreted
            // instructions, receiving the count since its previous call.
            cx.setInstructionObserverThreshold(OBSERVER_THRESHOLD);
            cx.setMaximumInterpreterStackDepth(MAX_CALL_DEPTH);
            return cx;
        }

        @Override
        protected void observeInstructionCount(final Context cx,
                final int instructionCount) {
            if (!(cx.getThreadLocal(BUDGET) instanceof Budget budget)) {
                // no budget outside a run, e.g. while building the shared scope
                return;
            }
            // Example: with maxInstructions 25,000 and calls of about 10,000, used reaches about
            // 30,000 on the third call and the run stops there.
            budget.used += instructionCount;
            if (budget.used > budget.maxInstructions) {
                throw new Limit("the script exceeded maxInstructions ("
                        + budget.maxInstructions + " instructions)");
            }
            // isInterrupted leaves the thread's interrupt status intact
            if (System.nanoTime() > budget.deadline
                    || Thread.currentThread().isInterrupted()) {
                // An interrupted thread is reported with the same timeout message as a passed
                // deadline.
                throw new Limit("the script exceeded timeoutMs ("
                        + budget.timeoutMs + " ms)");
            }
        }
    }

    /**
     * One factory for every context, so each entered context gets the settings from makeContext
     * and the metering from observeInstructionCount.
     */
    private static final Factory FACTORY = new Factory();

    /** Built once, sealed, and shared by reference across executions. */
    private static volatile ScriptableObject shared;

    private static Context enter() {
        return FACTORY.enterContext();
    }

    private static ScriptableObject shared() {
        // Double-checked: the volatile field is read once into a local on the fast path, then
        // checked again under the class lock so only one thread builds the scope.
        final ScriptableObject scope = shared;
        if (scope != null) {
            return scope;
        }
        synchronized (JsRuntime.class) {
            if (shared == null) {
                try (Context cx = enter()) {
                    final ScriptableObject global =
                            cx.initSafeStandardObjects(null, false);
                    cx.evaluateString(global, GUARDS, "guards", 1, null);
                    seal(global, Collections.newSetFromMap(new IdentityHashMap<>()));
                    // Published only after sealing, so no thread ever reads an unsealed scope from
                    // the field.
                    shared = global;
                }
            }
            return shared;
        }
    }

    /**
     * Wraps the builtins that allocate a caller-chosen size so that a result
     * past {@link #MAX_NATIVE_SIZE} elements or characters raises a
     * {@code RangeError} before the original runs.
     */
    private static final String GUARDS = """
                (function () {
                  var MAX = %d;
                  function guard(owner, name, size) {
                    var original = owner[name];
                    Object.defineProperty(owner, name, {
                      value: function () {
                        if (size(this, arguments) > MAX)
                          throw new RangeError(name + ' would produce more than ' + MAX
                              + ' elements or characters');
                        return original.apply(this, arguments);
                      },
                      writable: true, configurable: true, enumerable: false
                    });
                  }
                  function number(n) { n = Number(n); return n > 0 ? n : 0; }
                  guard(String.prototype, 'repeat',
                      function (s, a) { return String(s).length * number(a[0]); });
                  guard(String.prototype, 'padStart', function (s, a) { return number(a[0]); });
                  guard(String.prototype, 'padEnd', function (s, a) { return number(a[0]); });
                  guard(Array.prototype, 'fill', function (s) { return number(s.length); });
                  guard(Array.prototype, 'join', function (s, a) {
                    var n = number(s.length);
                    var sep = a[0] === undefined ? 1 : String(a[0]).length;
                    var t = n > 0 ? (n - 1) * sep : 0;
                    for (var i = 0; i < n && n <= MAX && t <= MAX; i++) {
                      var e = s[i];
                      if (e != null) t += String(e).length;
                    }
                    return Math.max(n, t);
                  });
                  guard(Array, 'from', function (s, a) {
                    return a[0] == null ? 0 : number(a[0].length);
                  });
                })();
                """.formatted(JsRuntime.MAX_NATIVE_SIZE);

    /** Seals everything reachable from the shared scope, since a change to it
     *  would persist between executions. */
    private static void seal(final Object value,
            final Set<Object> seen) {
        // The identity set stops cycles, such as a prototype reachable again through its
        // constructor, and each distinct object is visited once even if it equals another.
        if (!(value instanceof final ScriptableObject object)
                || !seen.add(object)) {
            return;
        }
        // getAllIds includes non-enumerable ids, so hidden builtins are sealed too. String, index
        // and symbol ids each need their own getProperty overload.
        for (final Object id : object.getAllIds()) {
            try {
                if (id instanceof String key) {
                    seal(ScriptableObject.getProperty(object, key), seen);
                } else if (id instanceof Integer index) {
                    seal(ScriptableObject.getProperty(object, index), seen);
                } else if (id instanceof Symbol symbol) {
                    seal(ScriptableObject.getProperty(object, symbol), seen);
                }
            } catch (final RuntimeException ignored) {
                // a throwing getter must not keep an object from being sealed
            }
        }
        // Prototype and parent scope are followed as well. Each object is sealed only after the
        // walk from it has finished.
        seal(object.getPrototype(), seen);
        seal(object.getParentScope(), seen);
        object.sealObject();
    }

    /** A syntax error at a line and column of the author's body. */
    static final class SyntaxError extends Exception {

        private static final long serialVersionUID = 1L;
        final int line;
        final int column;

        SyntaxError(final int line, final int column, final String message) {
            super(message);
            this.line = line;
            this.column = column;
        }
    }

    /**
     * @throws SyntaxError when the body does not compile
     */
    static Compiled compile(final String body) throws SyntaxError {
        try {
            // SyntaxError is checked and the callback cannot throw it, so compileNow wraps it in
            // Compile and it is unwrapped here.
            return Sandbox.withLoader(() -> compileNow(body));
        } catch (final Compile e) {
            throw e.error;
        }
    }

    /** Carries a {@link SyntaxError} out of the {@code Sandbox.withLoader}
     *  callback. */
    private static final class Compile extends RuntimeException {

        private static final long serialVersionUID = 1L;

        final transient SyntaxError error;

        Compile(final SyntaxError error) {
            // No stack trace is recorded; the exception only carries the SyntaxError across the
            // callback.
            super(error.getMessage(), null, false, false);
            this.error = error;
        }
    }

    private static Compiled compileNow(final String body) {
        // Builds the shared scope and runs GUARDS if no earlier call has done so.
        shared();
        try (Context cx = enter()) {
                // PROLOGUE contains no newline, so the line numbers the engine reports for the
                // body match the author's lines.
                final Script script = cx.compileString(PROLOGUE + body
                        + SUFFIX, "script", 1, null);
                return new Compiled(script);
            } catch (final EvaluatorException e) {
                final int line = Math.max(e.lineNumber(), 1);
                int column = e.columnNumber();
                // the prologue produces no newline, so on line 1 the column
                // carries it in front of the body
                if (line == 1 && column > PROLOGUE.length()) {
                    column -= PROLOGUE.length();
                }
                throw new Compile(new SyntaxError(line, Math.max(column, 1),
                        e.details()));
            }
    }

    static Object run(final Compiled compiled, final Object event,
            final Map<String, Object> meta, final long timeoutMs,
            final long maxInstructions) {
        // Inputs are rendered to JSON text before the sandboxed call and parsed again inside the
        // context, so the script gets its own JavaScript objects rather than the caller's Java
        // maps.
        final String eventJson = Json.render(event);
        final String metaJson = Json.render(meta);
        return Sandbox.run(
                () -> runNow(compiled, eventJson, metaJson, timeoutMs,
                        maxInstructions),
                timeoutMs, "the script exceeded timeoutMs (" + timeoutMs + " ms)");
    }

    private static Object runNow(final Compiled compiled,
            final String eventJson, final String metaJson,
            final long timeoutMs, final long maxInstructions) {
        final ScriptableObject global = shared();

        try (Context cx = enter()) {
                // A fresh Budget for each run, kept in this context's thread local, where
                // observeInstructionCount looks for it.
                cx.putThreadLocal(BUDGET, new Budget(maxInstructions, timeoutMs));
                // The run scope inherits from the sealed global through its prototype and has no
                // parent. Builtins are therefore still found, while writes through this land on
                // this per-run object and are gone after the run.
                final Scriptable scope = cx.newObject(global);
                scope.setPrototype(global);
                scope.setParentScope(null);

                // Parsed against the run scope, so the objects and arrays it creates belong to
                // this run.
                final JsonParser parser = new JsonParser(cx, scope);
                final Object event = parser.parseValue(eventJson);
                final Object meta = parser.parseValue(metaJson);

                // exec only evaluates the outer function expression of PROLOGUE. The body runs in
                // the call below, with this bound to the run scope.
                final Object function = compiled.script().exec(cx, scope, scope);
                if (!(function instanceof Callable callable)) {
                    throw new StageFailure("the script is not a function body");
                }
                final Object boxed = callable.call(cx, scope, scope,
                        new Object[] { event, meta });
                // Anything other than a one-element array means the value did not come from the
                // wrapper's return statement.
                if (!(boxed instanceof NativeArray box) || box.getLength() != 1) {
                    throw new StageFailure("the script is not a function body");
                }
                // Because of the box, a body that returns nothing or returns undefined yields
                // UNDEFINED here, separate from a JSON null.
                final Object result = box.get(0, box);
                if (Undefined.isUndefined(result)) {
                    return UNDEFINED;
                }
                // Each result gets its own Size, shared by the whole recursive conversion.
                return toJson(cx, result, new Sandbox.Size(), 0);
            } catch (final Limit e) {
                // Limit is not a RhinoException, so it needs its own handler; its message already
                // names the exceeded limit.
                throw new StageFailure(e.getMessage());
            } catch (final RhinoException e) {
                // errors thrown by the script or raised by the engine
                throw new StageFailure(describe(e));
            } catch (final JsonParser.ParseException e) {
                throw new StageFailure(
                        "the event could not be passed to the script: "
                                + e.getMessage());
            }
    }

    private static String describe(final RhinoException e) {
        String details = e.details();
        // Rhino's own wording for the depth limit is replaced by one naming MAX_CALL_DEPTH; other
        // details pass through unchanged.
        if (details != null && details.contains("Exceeded maximum stack depth")) {
            details = "the script exceeded the call depth limit ("
                    + MAX_CALL_DEPTH + ")";
        }
        final int line = e.lineNumber();
        return line > 0 ? details + " (line " + line + ")" : details;
    }

    /** Returned when the script returns {@code undefined}, distinct from
     *  {@code null}. */
    static final Object UNDEFINED = new Object();

    /** Most elements or characters a guarded builtin may produce. */
    static final int MAX_NATIVE_SIZE = 1_048_576;

    private static Object toJson(final Context cx, final Object value,
            final Sandbox.Size size, final int depth) {
        // Depth is 0 for the top result, so a value nested 65 containers deep fails. A
        // self-referencing object also stops here instead of recursing without end.
        if (depth > 64) {
            throw new StageFailure(
                    "the result is nested more than 64 levels deep");
        }
        if (value == null || Undefined.isUndefined(value)) {
            // The amounts added follow the rendered text: 4 for null, and 5 for a boolean, the
            // length of "false".
            size.add(4);
            return null;
        }
        if (value instanceof Boolean b) {
            size.add(5);
            return b;
        }
        if (value instanceof CharSequence s) {
            return Sandbox.string(s, size);
        }
        if (value instanceof Number n) {
            return Sandbox.number(n, size);
        }
        // Symbol and Callable are tested before the object branches, because a function is also a
        // ScriptableObject and would otherwise become a map.
        if (value instanceof Symbol) {
            throw new StageFailure("the result contains a symbol");
        }
        if (value instanceof Callable) {
            throw new StageFailure("the result contains a function");
        }
        // NativeArray has to be tested before ScriptableObject, which it extends.
        if (value instanceof NativeArray array) {
            return array(cx, array, size, depth);
        }
        if (value instanceof ScriptableObject object) {
            return object(cx, object, size, depth);
        }
        // host objects and anything else without a JSON form
        throw new StageFailure("the result contains a value that is not JSON");
    }

    private static List<Object> array(final Context cx, final NativeArray array,
            final Sandbox.Size size, final int depth) {
        final long length = array.getLength();
        // Two for the brackets plus one per element for separators, added before any element is
        // converted.
        size.add(2 + length);
        // Initial capacity is capped at 1,024 so a large declared length does not preallocate a
        // huge list; the list still grows as elements are added.
        final List<Object> out = new ArrayList<>((int) Math.min(length, 1024));
        for (int i = 0; i < length; i++) {
            Object item = array.get(i, array);
            // A hole reads as NOT_FOUND and becomes null, so [1,,3] converts to [1, null, 3].
            if (item == Scriptable.NOT_FOUND) {
                item = null;
            }
            out.add(toJson(cx, item, size, depth + 1));
        }
        return out;
    }

    private static Object object(final Context cx,
            final ScriptableObject object, final Sandbox.Size size,
            final int depth) {
        // A Date is converted through its own toISOString, and the resulting string is counted
        // like any other string.
        if ("Date".equals(object.getClassName())) {
            final Object iso = ScriptableObject.callMethod(cx, object, "toISOString",
                    new Object[0]);
            return Sandbox.string(Context.toString(iso), size);
        }

        final Map<String, Object> out = new LinkedHashMap<>();
        size.add(2);
        for (final Object id : object.getIds()) {
            if (!(id instanceof String) && !(id instanceof Number)) {
                // only string and index keys are kept
                continue;
            }
            final String key = id.toString();
            // Integer ids need the index overload of getProperty, while the map key stays the
            // decimal string.
            final Object item = id instanceof Number n
                    ? ScriptableObject.getProperty(object, n.intValue())
                    : ScriptableObject.getProperty(object, key);
            // Missing and undefined values are dropped, so {a: undefined} becomes an empty map.
            if (item == Scriptable.NOT_FOUND || Undefined.isUndefined(item)) {
                continue;
            }
            // The key's length plus four, for its quotes, the colon and a separator.
            size.add(key.length() + 4);
            out.put(key, toJson(cx, item, size, depth + 1));
        }
        return out;
    }

}
