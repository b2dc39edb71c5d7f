/*
 * Compiles JSONata expressions and evaluates them against an event, a meta value and extra
 * variable bindings. compile parses once and maps a parse error to a line and column with
 * Sandbox.position. run and test first convert their inputs with toJsonata, so decimal numbers
 * become long or double values. They then evaluate inside Sandbox.run through runNow, which builds
 * a fresh frame, binds meta and the bindings, attaches a Timebox and converts the result back with
 * toJson. Engine limits and failures become StageFailure messages, and an empty result becomes
 * UNDEFINED.
 */
package com.rennerio.scadaops.pipelines;

import com.dashjoin.jsonata.JException;
import com.dashjoin.jsonata.Jsonata;
import com.dashjoin.jsonata.Timebox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compiles and runs JSONata expressions. An evaluation is bounded by a timeout
 * and a maximum depth through the engine's {@code Timebox}, and its result is
 * converted to plain JSON values.
 */
final class JsonataRuntime {

    private JsonataRuntime() {
    }

    /** Returned when the expression yields no result. */
    static final Object UNDEFINED = new Object();

    /** A parse error at a line and column of the expression. */
    static final class SyntaxError extends Exception {

        private static final long serialVersionUID = 1L;

        final int line;
        final int column;

        SyntaxError(final int line, final int column,
                final String message) {
            super(message);
            this.line = line;
            this.column = column;
        }
    }

    /**
     * One compiled expression is reused by every run; each evaluation gets its own frame in
     * runNow.
     */
    record Compiled(Jsonata expression) {
    }

    static Compiled compile(final String source) throws SyntaxError {
        try {
            final Jsonata expression = Jsonata.jsonata(source);
            // Null conversion is off, so a JSON null in the result stays Jsonata.NULL_VALUE, which
            // toJson maps to null, while a Java null still means no result.
            expression.setOutputConvertNulls(false);
            return new Compiled(expression);
        } catch (final JException e) {
            // The engine's location is turned into a line and column of the source by
            // Sandbox.position.
            final int[] at = Sandbox.position(source, e.getLocation());
            throw new SyntaxError(at[0], at[1], message(e));
        } catch (final RuntimeException e) {
            // any other failure to parse still reaches the author as a
            // syntax error
            throw new SyntaxError(1, 1, "the expression could not be parsed");
        }
    }

    /**
     * @param bindings values bound as variables of the expression
     */
    static Object run(final Compiled compiled, final Object event,
            final Map<String, Object> meta,
            final Map<String, Object> bindings, final long timeoutMs,
            final int maxDepth) {
        // Converted before the sandboxed call; the bindings keep their insertion order.
        final Object input = toJsonata(event);
        final Object metaValue = toJsonata(meta);
        final Map<String, Object> bound = new LinkedHashMap<>();
        bindings.forEach((k, v) -> bound.put(k, toJsonata(v)));
        return Sandbox.run(
                () -> runNow(compiled, input, metaValue, bound, timeoutMs,
                        maxDepth),
                timeoutMs, "the expression exceeded timeoutMs (" + timeoutMs
                        + " ms)");
    }

    /**
     * Evaluates one expression against each input under a single timeout and
     * reports which results are truthy.
     */
    static boolean[] test(final Compiled compiled, final List<Object> inputs,
            final long timeoutMs, final int maxDepth) {
        final List<Object> converted = new ArrayList<>(inputs.size());
        for (final Object input : inputs) {
            converted.add(toJsonata(input));
        }
        // one deadline for all inputs rather than one per input
        final long until = System.nanoTime() + timeoutMs * 1_000_000L;
        return Sandbox.run(() -> {
            final boolean[] out = new boolean[converted.size()];
            for (int i = 0; i < out.length; i++) {
                // Each evaluation gets what remains of the shared deadline, but at least 1 ms.
                // With timeoutMs 100 and 70 ms already spent, the next input gets 30 ms. Once the
                // deadline has passed, each later input still gets 1 ms.
                final long left = Math.max(1,
                        (until - System.nanoTime()) / 1_000_000L);
                // In a test, every input sees an empty meta map and no other bindings.
                final Object result = runNow(compiled, converted.get(i),
                        Map.of(), Map.of(), left, maxDepth);
                out[i] = truthy(result);
            }
            return out;
        }, timeoutMs, "the condition exceeded the query timeout ("
                + timeoutMs + " ms)");
    }

    /** undefined is false */
    static boolean truthy(final Object value) {
        if (value == UNDEFINED || value == null) {
            return false;
        }
        if (value instanceof Boolean b) {
            return b;
        }
        // Any nonzero number is true, including NaN, since NaN != 0 holds.
        if (value instanceof Number n) {
            return n.doubleValue() != 0;
        }
        if (value instanceof String s) {
            return !s.isEmpty();
        }
        // A list is true when any item is, checked recursively: [0, ""] is false, while [0, [1]]
        // is true.
        if (value instanceof List<?> list) {
            for (final Object item : list) {
                if (truthy(item)) {
                    return true;
                }
            }
            return false;
        }
        if (value instanceof Map<?, ?> map) {
            return !map.isEmpty();
        }
        // Any other value, a function for example, counts as true.
        return true;
    }

    private static Object runNow(final Compiled compiled, final Object input,
            final Object meta, final Map<String, Object> bindings,
            final long timeoutMs, final int maxDepth) {
        final Jsonata expression = compiled.expression();
        // A new frame for each evaluation keeps bindings and the Timebox with this call. meta is
        // bound first, so a binding named meta replaces it.
        final var frame = expression.createFrame();
        frame.bind("meta", meta);
        bindings.forEach(frame::bind);
        // limits this evaluation's time and depth
        new Timebox(frame, timeoutMs, maxDepth);
        final Object result;
        try {
            result = expression.evaluate(input, frame);
        } catch (final JException e) {
            // Timebox limits arrive as a JException, and limit turns them into the budget
            // messages.
            throw new StageFailure(limit(e, timeoutMs, maxDepth));
        } catch (final StackOverflowError e) {
            throw new StageFailure("the expression exceeded maxDepth ("
                    + maxDepth + ")");
        } catch (final RuntimeException e) {
            // failures inside the library fail the stage with their type
            throw new StageFailure("the expression failed: " + e.getClass()
                    .getSimpleName() + detail(e));
        }
        // A Java null means the expression produced no result.
        if (result == null) {
            return UNDEFINED;
        }
        return toJson(result, new Sandbox.Size(), 0);
    }

    private static String limit(final JException e, final long timeoutMs,
            final int maxDepth) {
        // String.valueOf turns a null message into text, so the contains checks below cannot fail
        // on it.
        final String message = String.valueOf(e.getMessage());
        if (message.contains("Stack overflow")) {
            return "the expression exceeded maxDepth (" + maxDepth + ")";
        }
        if (message.contains("evaluation timeout")) {
            return "the expression exceeded timeoutMs (" + timeoutMs + " ms)";
        }
        return message(e);
    }

    /** the library's message without its prefix */
    private static String message(final JException e) {
        String message = e.getMessage();
        // Only a leading prefix of exactly this text is removed; a null message falls back to the
        // error code.
        if (message != null && message.startsWith("JSonataException ")) {
            message = message.substring("JSonataException ".length());
        }
        return message == null ? "JSONata error " + e.getError() : message;
    }

    private static String detail(final RuntimeException e) {
        final String message = e.getMessage();
        return message == null ? "" : ": " + message;
    }

    /** converts to the types the engine expects: decimals become longs or
     *  doubles */
    static Object toJsonata(final Object value) {
        if (value instanceof Map<?, ?> map) {
            final Map<String, Object> out = new LinkedHashMap<>();
            // Keys become strings through toString, in the map's iteration order.
            map.forEach((k, v) -> out.put(k.toString(), toJsonata(v)));
            return out;
        }
        if (value instanceof List<?> list) {
            final List<Object> out = new ArrayList<>(list.size());
            for (final Object item : list) {
                out.add(toJsonata(item));
            }
            return out;
        }
        if (value instanceof BigDecimal d) {
            // Example: 3.0 becomes 3L and 2.5 becomes the double 2.5; a value too large for long,
            // such as 1E+30, becomes a double.
            return number(d);
        }
        // Any other value, such as a string, a boolean or null, is passed on as it is.
        return value;
    }

    private static Object number(final BigDecimal d) {
        try {
            return d.longValueExact();
        } catch (final ArithmeticException notLong) {
            return d.doubleValue();
        }
    }

    /** Only JSON types survive: dates become their ISO form and a function is
     *  an error of the expression. */
    private static Object toJson(final Object value, final Sandbox.Size size,
            final int depth) {
        // Depth is 0 at the top result, so 65 levels of nesting fail, as in the script conversion.
        if (depth > 64) {
            throw new StageFailure(
                    "the result is nested more than 64 levels deep");
        }
        if (value == null || value == Jsonata.NULL_VALUE) {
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
        if (value instanceof java.util.Map<?, ?> map) {
            final Map<String, Object> out = new LinkedHashMap<>();
            size.add(2);
            for (final Map.Entry<?, ?> e : map.entrySet()) {
                if (e.getValue() == null) {
                    // JSONata does not emit properties whose value is undefined
                    continue;
                }
                // Keys go through String.valueOf and cost their length plus four, for quotes,
                // colon and separator.
                final String key = String.valueOf(e.getKey());
                size.add(key.length() + 4);
                out.put(key, toJson(e.getValue(), size, depth + 1));
            }
            return out;
        }
        if (value instanceof List<?> list) {
            // Two for the brackets plus one separator per element, added before the items are
            // converted.
            size.add(2 + list.size());
            final List<Object> out = new ArrayList<>(list.size());
            for (final Object item : list) {
                out.add(toJson(item, size, depth + 1));
            }
            return out;
        }
        // Dates are tried only after maps and lists. Sandbox.date gives a string for values it
        // takes as dates and null for anything else.
        final String date = Sandbox.date(value);
        if (date != null) {
            return Sandbox.string(date, size);
        }
        // functions, lambdas and other engine-internal values
        throw new StageFailure(
                "the result contains a function or another value that is not JSON");
    }
}
