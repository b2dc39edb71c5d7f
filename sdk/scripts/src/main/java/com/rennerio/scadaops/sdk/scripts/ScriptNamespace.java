/*
 * Describes a script extension namespace as a set of validated records plus a two-method contract.
 * descriptor returns a Descriptor, whose Function and Parameter records check names, counts and
 * parameter order in their compact constructors. call receives a CallContext, a function name and
 * a JSON argument string, and returns a string. Every record copies its lists and turns a null
 * description into empty text, so a Descriptor that was built successfully cannot change.
 * Malformed input fails at construction with IllegalArgumentException or NullPointerException.
 */
package com.rennerio.scadaops.sdk.scripts;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A script extension namespace: a named group of functions that scripts reach as
 * {@code <namespace>.<function>(...)}. It advertises itself through a {@link Descriptor} and
 * handles calls through {@link #call}.
 */
public interface ScriptNamespace {

    /** Lowercase identifier, 1–32 chars — the {@code ns} in {@code ns.fn(...)}. */
    Pattern NAMESPACE_PATTERN = Pattern.compile("[a-z][a-z0-9_]{0,31}");

    /** Function names start lowercase and are 1–64 chars long. */
    Pattern FUNCTION_PATTERN = Pattern.compile("[a-z][A-Za-z0-9_]{0,63}");

    /**
     * Descriptor enforces this bound, so a 65th function is rejected.
     */
    int MAX_FUNCTIONS = 64;

    /**
     * Function enforces this bound on its parameter list.
     */
    int MAX_PARAMETERS = 16;

    /** Upper bound on the size of a call's result, in bytes. */
    int MAX_RESULT_BYTES = 1_048_576;

    /**
     * The advertised namespace: its name, a description and its 1 to {@link #MAX_FUNCTIONS}
     * uniquely named functions.
     */
    record Descriptor(String name, String description, List<Function> functions) {
        public Descriptor {
            if (name == null || !NAMESPACE_PATTERN.matcher(name).matches())
                throw new IllegalArgumentException("Namespace name must match " + NAMESPACE_PATTERN);
            description = description == null ? "" : description;
            // List.copyOf throws NullPointerException on a null list or a null entry, and it
            // detaches the record from the caller's list.
            functions = List.copyOf(functions);
            if (functions.isEmpty() || functions.size() > MAX_FUNCTIONS)
                throw new IllegalArgumentException("1 to " + MAX_FUNCTIONS + " functions");
            // Names are compared exactly. For example, "readTag" twice throws, while "readTag" and
            // "readtag" can coexist.
            var seen = new java.util.HashSet<String>();
            for (var f : functions) if (!seen.add(f.name()))
                throw new IllegalArgumentException("Duplicate function");
        }

        /** The function with the given name, or null when there is none. */
        public Function function(String name) {
            // This is a linear scan over at most 64 entries. A null name matches nothing, because
            // equals is called on the stored name.
            for (var f : functions) if (f.name().equals(name)) return f;
            return null;
        }
    }

    record Function(String name, String description, List<Parameter> parameters, String returns) {
        public Function {
            if (name == null || !FUNCTION_PATTERN.matcher(name).matches())
                throw new IllegalArgumentException("Function name must match " + FUNCTION_PATTERN);
            description = description == null ? "" : description;
            parameters = List.copyOf(parameters);
            if (parameters.size() > MAX_PARAMETERS)
                throw new IllegalArgumentException("At most " + MAX_PARAMETERS + " parameters");
            var seen = new java.util.HashSet<String>();
            // sawOptional turns on at the first optional parameter. For example, (a required, b
            // optional, c required) throws at c, while (a required, b required, c optional)
            // passes.
            boolean sawOptional = false;
            for (var p : parameters) {
                if (!seen.add(p.name())) throw new IllegalArgumentException("Duplicate parameter");
                // Required parameters must all come before the optional ones.
                if (!p.required()) sawOptional = true;
                else if (sawOptional)
                    throw new IllegalArgumentException("Optional parameters follow the required ones");
            }
            returns = returns == null ? "" : returns;
        }
    }

    /** One positional argument of a function. */
    record Parameter(String name, String type, boolean required, String description) {
        public Parameter {
            // Unlike a function name, a parameter name may start with an underscore, as in _limit,
            // but not with a digit or an uppercase letter.
            if (name == null || !name.matches("[a-z_][A-Za-z0-9_]{0,31}"))
                throw new IllegalArgumentException("Parameter names are identifiers of 1 to 32 characters");
            // type must be present, but its text is not checked against any pattern.
            Objects.requireNonNull(type);
            description = description == null ? "" : description;
        }

        /**
         * Shorthand for a parameter with an empty description.
         */
        public Parameter(String name, String type, boolean required) {
            this(name, type, required, "");
        }
    }

    /** Who is calling from which script and run, handed to {@link #call}. */
    record CallContext(UUID projectId, UUID scriptId, UUID runId, String scriptName,
                       String dialect, UUID actorId, UUID heldTo) {
        public CallContext {
            // Only the three ids are mandatory; actorId and heldTo may stay null.
            Objects.requireNonNull(projectId);
            Objects.requireNonNull(scriptId);
            Objects.requireNonNull(runId);
            scriptName = scriptName == null ? "" : scriptName;
            // dialect is free text: null is replaced with PYTHON, and any other value is kept
            // unchecked.
            dialect = dialect == null ? "PYTHON" : dialect;
        }

        /**
         * The shorter constructors pass null for the trailing ids, first heldTo and then actorId
         * as well.
         */
        public CallContext(UUID projectId, UUID scriptId, UUID runId, String scriptName, String dialect, UUID actorId) {
            this(projectId, scriptId, runId, scriptName, dialect, actorId, null);
        }

        public CallContext(UUID projectId, UUID scriptId, UUID runId, String scriptName, String dialect) {
            this(projectId, scriptId, runId, scriptName, dialect, null, null);
        }
    }

    /** This namespace's descriptor. */
    Descriptor descriptor();

    /** Dispatches {@code ns.function} with the given arguments and returns the result. */
    String call(CallContext context, String function, String argsJson);
}
