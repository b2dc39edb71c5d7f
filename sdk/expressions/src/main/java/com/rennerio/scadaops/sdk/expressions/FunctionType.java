/*
 * Defines a pure function that a provider exposes to the expression language: a Descriptor states
 * its name, category, parameters and result kind, and call computes a result from a list of
 * arguments. The Descriptor constructor rejects malformed metadata before any instance exists.
 * Every Descriptor therefore holds an immutable parameter list where optional parameters follow
 * the required ones and a variadic function has at least one parameter. minArguments, maxArguments
 * and signature derive their results from that list.
 */
package com.rennerio.scadaops.sdk.expressions;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * One pure function registered by a provider and exposed by the host to the expression language.
 */
public interface FunctionType {

    /** Case-sensitive function name in the expression language. */
    Pattern NAME_PATTERN = Pattern.compile("[a-z][A-Za-z0-9_]{0,63}");

    /** Maximum position parameters in one function. */
    int MAX_PARAMETERS = 16;

    /** Describes the function's name, parameters and result. */
    Descriptor descriptor();

    /**
     * Computes the function's result.
     *
     * @param arguments arguments in the order of the descriptor; for a variadic function, the order of
     *                  supply
     * @return result compatible with the declared type
     * @throws FunctionFailure safe computational error
     */
    TypedValue call(List<TypedValue> arguments);

    /**
     * Validated description of a function.
     *
     * @param category grouping of the function, 1 to 64 characters
     * @param parameters fixed position parameters in order
     * @param variadic repetition of the last parameter
     * @param resultKind result kind; {@code null} means any result
     * @param deterministic result depends only on arguments
     */
    record Descriptor(String name, String category, String description, List<Parameter> parameters,
            boolean variadic, TypedValue.Kind resultKind, boolean deterministic) {
        /** Canonical validation. */
        public Descriptor {
            // The name must begin with a lowercase letter and have 1 to 64 characters, so "sumAll"
            // passes while "SumAll", "2x" and "" are rejected.
            if (name == null || !NAME_PATTERN.matcher(name).matches()) {
                throw new IllegalArgumentException(
                        "Function name must match " + NAME_PATTERN);
            }
            if (category == null || category.isBlank() || category.length() > 64) {
                throw new IllegalArgumentException("Function category is 1 to 64 characters");
            }
            // An empty description is accepted; only null and text over 512 characters are
            // rejected.
            if (description == null || description.length() > 512) {
                throw new IllegalArgumentException("Function description is at most 512 characters");
            }
            // List.copyOf throws NullPointerException on a null list or a null element, and it
            // makes the stored list unmodifiable and detached from the caller's list; the size
            // check reads this copy.
            parameters = List.copyOf(parameters);
            if (parameters.size() > MAX_PARAMETERS) {
                throw new IllegalArgumentException("At most " + MAX_PARAMETERS + " parameters");
            }
            // Once an optional parameter is seen, any later required one fails: (a, b?, c) is
            // rejected, while (a, b?, c?) passes.
            boolean optionalSeen = false;
            for (Parameter parameter : parameters) {
                if (parameter.optional()) {
                    optionalSeen = true;
                } else if (optionalSeen) {
                    throw new IllegalArgumentException(
                            "Optional parameters follow the required ones");
                }
            }
            // The last parameter is the one that repeats, so a variadic function needs at least
            // one.
            if (variadic && parameters.isEmpty()) {
                throw new IllegalArgumentException(
                        "A variadic function declares its repeated parameter");
            }
            // A null result kind means any result, and signature prints it as "any".
            if (resultKind == TypedValue.Kind.MISSING) {
                throw new IllegalArgumentException("Result kind MISSING is not allowed; use null");
            }
        }

        /** Number of required arguments. */
        public int minArguments() {
            // Because optional parameters always trail, this count is also the position of the
            // first optional one: (a, b, c?) gives 2.
            int n = 0;
            for (Parameter parameter : parameters) {
                if (!parameter.optional()) {
                    n++;
                }
            }
            return n;
        }

        /**
         * Upper bound of the argument count; unbounded for a variadic function.
         */
        public int maxArguments() {
            // A non-variadic (a, b?) gives 2; a variadic function gets Integer.MAX_VALUE because
            // its last parameter may repeat.
            return variadic ? Integer.MAX_VALUE : parameters.size();
        }

        /** Readable call pattern, e.g. {@code name(a: number, b: text = ?) -> any}. */
        public String signature() {
            // For "clamp" with x: NUMBER, an optional lo: NUMBER, not variadic, and a null result
            // kind, the result is "clamp(x: number, lo: number = ?) -> any". Parameter types are
            // lowercased, but a result kind keeps its enum name.
            StringBuilder out = new StringBuilder(name).append('(');
            for (int i = 0; i < parameters.size(); i++) {
                Parameter parameter = parameters.get(i);
                if (i > 0) {
                    out.append(", ");
                }
                out.append(parameter.name()).append(": ")
                        .append(parameter.type().name().toLowerCase(Locale.ROOT));
                if (parameter.optional()) {
                    out.append(" = ?");
                }
                // On a variadic last parameter, "..." comes after any " = ?" marker.
                if (variadic && i == parameters.size() - 1) {
                    out.append("...");
                }
            }
            out.append(") -> ").append(resultKind == null ? "any" : resultKind.name());
            return out.toString();
        }
    }

    /**
     * One input parameter of a function.
     *
     * @param optional may be omitted
     */
    record Parameter(String name, ParameterType type, boolean optional) {
        /** Validated name. */
        public Parameter {
            Objects.requireNonNull(type);
            // Parameter names follow the function-name rule but are limited to 1 to 32 characters.
            if (name == null || !name.matches("[a-z][A-Za-z0-9_]{0,31}")) {
                throw new IllegalArgumentException(
                        "Parameter names are identifiers of 1 to 32 characters");
            }
        }

        /**
         * @param name parameter name
         * @param type expected type
         */
        public Parameter(String name, ParameterType type) {
            // A parameter built this way is always required.
            this(name, type, false);
        }
    }

    /**
     * Types for function parameters.
     */
    enum ParameterType {
        /**
         * Any value.
         */
        ANY,
        /**
         * Number.
         */
        NUMBER,
        /**
         * Integer value.
         */
        INTEGER,
        /**
         * Text value.
         */
        TEXT,
        /**
         * Boolean value.
         */
        BOOLEAN,
        /**
         * Timestamp.
         */
        TIMESTAMP,
        /**
         * Duration.
         */
        DURATION,
        /**
         * Array.
         */
        ARRAY,
        /**
         * Document.
         */
        DOCUMENT
    }
}
