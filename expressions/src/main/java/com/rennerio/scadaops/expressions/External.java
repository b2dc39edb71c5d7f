/*
 * Adapts registered extension functions to the compiler's builtin machinery. lookup finds a
 * registration by case-insensitive name, and def wraps it in a Functions.Def whose builder is
 * build. At compile time, build checks every argument against the declared parameter types and
 * coerces static ones. It then returns a closure that, per frame, converts each argument to a
 * TypedValue and invokes the extension. The closure turns any exception into EvalError.Failed and
 * loads the result as the declared kind.
 */
package com.rennerio.scadaops.expressions;

import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.expressions.FunctionFailure;
import com.rennerio.scadaops.sdk.expressions.FunctionType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The engine-side bridge for extension functions: looks one up by name and
 * presents it as a builtin {@link Functions.Def}, so the compiler resolves,
 * checks arity, and coerces arguments exactly as it does for a builtin. */
final class External {
    private External() {
    }

    /** The first registered function with this name, ignoring case, or null. */
    static Functions.Def lookup(List<FunctionType> functions, String name) {
        // Registrations are scanned in list order, so the first case-insensitive match wins and
        // later duplicates are never reached.
        for (FunctionType type : functions) {
            var d = type.descriptor();
            if (d.name().equalsIgnoreCase(name))
                return def(type, d);
        }
        return null;
    }

    /** The catalogue entry for a registered function. */
    static FunctionDescriptor describe(FunctionType.Descriptor d) {
        return new FunctionDescriptor(d.name(), List.of(), d.category(),
                d.signature(), d.description());
    }

    private static Functions.Def def(FunctionType type, FunctionType.Descriptor d) {
        // The flag is true when any declared parameter is ANY, and it is handed to the Def as its
        // last argument.
        boolean anyParameter = d.parameters().stream()
                .anyMatch(p -> p.type() == FunctionType.ParameterType.ANY);
        return new Functions.Def(describe(d), d.minArguments(), d.maxArguments(),
                (c, call, args) -> build(c, call, args, type, d), anyParameter);
    }

    /** The compile step: the arguments are checked and coerced against the declared
     * parameter types like a builtin's, the result kind is the declared one, and the
     * last parameter repeats for variadic functions. */
    private static Typed build(Compiler c, Ast.Call call, List<Typed> args,
            FunctionType type, FunctionType.Descriptor d) {
        // Combined with &=, which does not short-circuit, so expect runs for every argument and
        // each bad one is reported, not just the first.
        boolean good = true;
        TypedValue.Kind[] kinds = new TypedValue.Kind[args.size()];
        for (int i = 0; i < args.size(); i++) {
            var p = parameter(d, i);
            var arg = args.get(i);
            if (p.type() == FunctionType.ParameterType.ANY) {
                kinds[i] = arg.type();
                continue;
            }
            good &= c.expect(arg, call, i, predicate(p.type()), what(p.type()));
            kinds[i] = target(p.type(), arg.type());
        }
        if (!good)
            return Typed.failed(call);
        final Eval[] evals = new Eval[args.size()];
        for (int i = 0; i < args.size(); i++) {
            var arg = args.get(i);
            // Coercion is compiled in only when the target kind differs and the argument is
            // neither the NULL literal nor dynamic. Dynamic arguments pass through raw, and their
            // kind is taken from the runtime value below.
            evals[i] = kinds[i] != arg.type() && arg.type() != TypedValue.Kind.NULL && !arg.dynamic()
                    ? Compiler.coerce(arg, kinds[i]) : arg.eval();
        }
        if (!d.deterministic())
            c.poll(1000L);
        // A descriptor without a result kind yields a DYNAMIC result.
        TypedValue.Kind result = d.resultKind() == null ? Values.DYNAMIC : d.resultKind();
        String name = d.name();
        Eval eval = frame -> {
            List<TypedValue> values = new ArrayList<>(evals.length);
            for (int j = 0; j < evals.length; j++) {
                Object v = evals[j].eval(frame);
                TypedValue.Kind from = args.get(j).dynamic() ? Values.kindOf(v) : kinds[j];
                // A Java null becomes Values.NULL_VALUE; besides giving the extension a NULL
                // element, this is needed because List.copyOf throws on null elements.
                values.add(v == null ? Values.NULL_VALUE
                        : Values.output(v, from, null, null));
            }
            TypedValue out;
            try {
                // The extension receives an unmodifiable copy of the argument values.
                out = type.call(List.copyOf(values));
            } catch (FunctionFailure e) {
                throw EvalError.fail(name + ": " + e.getMessage());
            } catch (RuntimeException e) {
                // Only the exception's class name is reported, not its message.
                throw EvalError.fail(name + " failed (" + e.getClass().getSimpleName() + ")");
            }
            // A null, NULL or MISSING result all become NULL and skip loading.
            if (out == null || out.type() == TypedValue.Kind.NULL
                    || out.type() == TypedValue.Kind.MISSING)
                return null;
            try {
                return Values.load(out, result, name + "()", "The result of " + name);
            } catch (EvalError.Failed e) {
                // A result that does not load as the declared kind is an evaluation error.
                throw EvalError.fail(e.getMessage());
            }
        };
        return Typed.of(result, eval, call);
    }

    private static FunctionType.Parameter parameter(FunctionType.Descriptor d, int index) {
        List<FunctionType.Parameter> parameters = d.parameters();
        // Indexes past the declared parameters reuse the last one. With two parameters, argument 4
        // is checked against parameters.get(1), which is how variadic functions repeat their tail.
        return index < parameters.size() ? parameters.get(index) : parameters.get(parameters.size() - 1);
    }

    private static Predicate<TypedValue.Kind> predicate(
            FunctionType.ParameterType type) {
        // TEXT accepts any string-class kind, while DOCUMENT accepts only STRUCT.
        return switch (type) {
            case ANY -> k -> true;
            case NUMBER -> Values::isNumeric;
            case INTEGER -> Values::isInt;
            case TEXT -> k -> Values.cls(k) == Values.Cls.STRING;
            case BOOLEAN -> k -> k == TypedValue.Kind.BOOLEAN;
            case TIMESTAMP -> k -> k == TypedValue.Kind.TIMESTAMP;
            case DURATION -> k -> k == TypedValue.Kind.DURATION;
            case ARRAY -> k -> k == TypedValue.Kind.ARRAY;
            case DOCUMENT -> k -> k == TypedValue.Kind.STRUCT;
        };
    }

    /**
     * Supplies the expected-type wording that expect puts in its error message.
     */
    private static String what(FunctionType.ParameterType type) {
        return switch (type) {
            case ANY -> "a value";
            case NUMBER -> "a number";
            case INTEGER -> "an integer";
            case TEXT -> "a string";
            case BOOLEAN -> "a boolean";
            case TIMESTAMP -> "a timestamp";
            case DURATION -> "a duration";
            case ARRAY -> "an array";
            case DOCUMENT -> "a document";
        };
    }

    /** The kind an argument is coerced to: ANY keeps its own; a number keeps an
     * already-known numeric kind or becomes FLOAT64; an integer becomes INT64; the
     * rest map one to one. */
    private static TypedValue.Kind target(FunctionType.ParameterType type, TypedValue.Kind actual) {
        return switch (type) {
            case ANY -> actual;
            // For example, an INT64 argument to a NUMBER parameter stays INT64, so no coercion is
            // compiled; a NULL or DYNAMIC argument targets FLOAT64.
            case NUMBER -> actual == TypedValue.Kind.NULL || actual == Values.DYNAMIC
                    ? TypedValue.Kind.FLOAT64 : actual;
            case INTEGER -> TypedValue.Kind.INT64;
            case TEXT -> TypedValue.Kind.STRING;
            case BOOLEAN -> TypedValue.Kind.BOOLEAN;
            case TIMESTAMP -> TypedValue.Kind.TIMESTAMP;
            case DURATION -> TypedValue.Kind.DURATION;
            case ARRAY -> TypedValue.Kind.ARRAY;
            case DOCUMENT -> TypedValue.Kind.STRUCT;
        };
    }
}
