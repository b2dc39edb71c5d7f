/*
 * A functional interface whose single compile method is the expression compiler, supplied by
 * LANGUAGE or by any lambda. The default methods turn configuration into compile calls and a
 * failed compile into an INVALID_CONFIGURATION Failure. Wrappers nest their context into the
 * message, so an alarm property fails with a message such as "Alarm High: Property p: Expression
 * error at 3: …". firstError produces the innermost part of that message.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.expressions.CompileOptions;
import com.rennerio.scadaops.expressions.CompileResult;
import com.rennerio.scadaops.expressions.Diagnostic;
import com.rennerio.scadaops.expressions.ExpressionLanguage;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmDefinition;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The expression compiler as the engine sees it. Injectable; the {@code check} methods turn compile
 * failures into {@link Failure}s with INVALID_CONFIGURATION.
 */
@FunctionalInterface
public interface ExpressionEngine {
    /** The shipped engine: the expression language. */
    ExpressionEngine LANGUAGE = ExpressionLanguage::compile;

    CompileResult compile(String expression, CompileOptions options);

    /**
     * Compiles an expression in {@code ownerFolder}, requiring success.
     *
     * @throws Failure when the expression does not compile (the first error is the message)
     */
    default void check(String expression, String ownerFolder, TypedValue.Kind selfType) {
        // Builds options from the owner folder, CommitTypes.untyped(null) and selfType.
        CompileResult result = compile(expression, new CompileOptions(
                ownerFolder, CommitTypes.untyped(null), selfType, null));
        if (!result.ok()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, firstError(result));
        }
    }

    /**
     * Compiles an expression that may reference only {@code allowed} names, requiring success.
     */
    default void checkOnly(String expression, Set<String> allowed, String label) {
        // Uses an empty folder path and passes the allowed names to CommitTypes.untyped.
        CompileResult result = compile(expression, new CompileOptions(
                "", CommitTypes.untyped(allowed), null, null));
        if (!result.ok()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, label + ": " + firstError(result));
        }
    }

    /**
     * Compiles a group condition, which may use absolute references only.
     *
     * @throws Failure (INVALID_CONFIGURATION) unless the condition is a valid absolute-reference expression
     */
    default void checkCondition(String condition) {
        // Rejects relative references before compiling. For example, "{./a}", "{ ../a}" and
        // "{/.x}" match, while "{Line/a}" does not.
        if (RELATIVE.matcher(condition).find()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Group conditions use absolute references ({path} or {[Provider]path})");
        }
        try {
            // The condition is compiled with an empty folder path and no self type, and any error
            // is re-prefixed with "Group condition: ".
            check(condition, "", null);
        } catch (Failure e) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Group condition: " + e.getMessage());
        }
    }

    /** A relative reference: a brace followed by a dot-led path such as {@code {./name}} or {@code {../name}}. */
    Pattern RELATIVE = Pattern.compile("\\{\\s*/*\\.");

    /**
     * Compiles a tag's expressions — its own expression, derived read/write expressions, query
     * parameters, and its alarms' setpoints, expressions and properties.
     *
     * @throws Failure (INVALID_CONFIGURATION) naming the expression that does not compile
     */
    default void check(TagDef tag, String ownerPath) {
        // Relative references in the tag's expressions resolve against the parent of the owner's
        // path.
        String folderPath = NamespaceIndex.parent(ownerPath);
        switch (tag.source()) {
            case TagDef.ExpressionSource expression -> check(expression.expression(), folderPath, null);
            case TagDef.DerivedSource derived -> {
                // The derived read expression may name only source, and the write expression may
                // also name value.
                checkOnly(derived.read(), Set.of("source"), "Derived read expression");
                if (derived.write() != null) {
                    checkOnly(derived.write(), Set.of("source", "value"), "Derived write expression");
                }
            }
            case TagDef.QuerySource query -> query.params().forEach(
                    (name, expression) -> checkParam(name, expression, folderPath));
            default -> {
            }
        }
        // Setpoints, expressions and properties are compiled with the tag's data type as the self
        // type; any failure inside, including a property's, gains the "Alarm name: " prefix.
        for (AlarmDefinition alarm : tag.alarms()) {
            try {
                if (alarm.setpoint() != null) {
                    check(alarm.setpoint(), folderPath, tag.dataType());
                }
                if (alarm.expression() != null) {
                    check(alarm.expression(), folderPath, tag.dataType());
                }
                if (alarm.options().setpointHigh() != null) {
                    check(alarm.options().setpointHigh(), folderPath, tag.dataType());
                }
                alarm.options().properties().forEach(
                        (name, expression) -> checkProperty(name, expression, folderPath, tag.dataType()));
            } catch (Failure e) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "Alarm " + alarm.name() + ": " + e.getMessage());
            }
        }
    }

    private void checkProperty(String name, String expression, String folderPath, TypedValue.Kind owner) {
        try {
            check(expression, folderPath, owner);
        } catch (Failure e) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Property " + name + ": " + e.getMessage());
        }
    }

    private void checkParam(String name, String expression, String folderPath) {
        try {
            check(expression, folderPath, null);
        } catch (Failure e) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Query parameter " + name + ": " + e.getMessage());
        }
    }

    /** The first error diagnostic of a failed compile, for user-facing messages. */
    static String firstError(CompileResult result) {
        // Reports the first error diagnostic's start offset and message; warnings are skipped, and
        // the generic text is used when no error is present.
        for (Diagnostic diagnostic : result.diagnostics()) {
            if (diagnostic.error()) {
                return "Expression error at " + diagnostic.start() + ": " + diagnostic.message();
            }
        }
        return "Expression does not compile";
    }
}
