/*
 * Compiles one alarm definition into operands once, then answers per evaluation whether the alarm
 * condition is TRUE or FALSE, or must HOLD. compile picks the path by mode: an expression compiles
 * to a BOOLEAN operand kept in low, setpoint modes compile one or two setpoints, and other modes
 * keep only the definition and the source's engineering limits. evaluate runs the per-mode check
 * with a one-slot array that collects a failure message, then stores that message as the runtime
 * problem. A compile problem makes every later evaluation hold without reading the inputs.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.expressions.CompileOptions;
import com.rennerio.scadaops.expressions.CompileResult;
import com.rennerio.scadaops.expressions.Diagnostic;
import com.rennerio.scadaops.expressions.ExpressionLanguage;
import com.rennerio.scadaops.expressions.Input;
import com.rennerio.scadaops.sdk.alarms.AlarmDefinition;
import com.rennerio.scadaops.sdk.alarms.AlarmDefinition.Mode;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * One alarm definition compiled into a decision over its source signal and the
 * signals its operands reference. A problem found while compiling makes every
 * evaluation hold; the problem is kept for reporting.
 */
final class Condition {
    /**
     * Stored as the runtime problem when OUT_OF_RANGE runs but neither engineering limit is known.
     */
    static final String NO_LIMITS = "The source has no engineering limits";

    /** The outcome of evaluating the condition once. */
    enum Verdict { TRUE, FALSE, HOLD }

    /** The current inputs: the source signal and referenced signals by name. */
    interface Inputs {
        Input input(String alias);

        /**
         * May return null, and verdict then holds without a message.
         */
        Input self();
    }

    private final AlarmDefinition definition;
    /**
     * The decision for the expression mode, the lower setpoint for every
     * setpoint mode and {@code null} otherwise.
     */
    private final Operand low;
    /**
     * The upper setpoint, set only for BETWEEN and OUTSIDE and null in every other mode.
     */
    private final Operand high;
    /**
     * Engineering limits taken from the source's display; either may be null, and OUT_OF_RANGE
     * then checks only the side that is present.
     */
    private final Double engLow;
    private final Double engHigh;
    /**
     * Union of both operands' references; Set.copyOf makes it unmodifiable and does not keep the
     * insertion order gathered in the constructor.
     */
    private final Set<String> references;
    private final String problem;
    /**
     * Volatile so that a reader on another thread sees the latest message written by evaluate.
     */
    private volatile String runtimeProblem;

    private Condition(
            AlarmDefinition definition,
            Operand low,
            Operand high,
            SignalDescriptor.Display display,
            String problem) {
        this.definition = definition;
        this.low = low;
        this.high = high;
        // Invalid and expression conditions pass no display, so both limits stay null for them.
        this.engLow = display == null ? null : display.engLow();
        this.engHigh = display == null ? null : display.engHigh();
        var refs = new LinkedHashSet<String>();
        if (low != null) {
            refs.addAll(low.references());
        }
        if (high != null) {
            refs.addAll(high.references());
        }
        this.references = Set.copyOf(refs);
        this.problem = problem;
    }

    /** Compile the definition against its source and the types of the signals it points at. */
    static Condition compile(
            AlarmDefinition definition,
            String path,
            TypedValue.Kind sourceType,
            Function<String, Optional<TypedValue.Kind>> referenceType,
            Compiler compiler) {
        // Without a display, an OUT_OF_RANGE condition built here always holds with NO_LIMITS.
        return compile(definition, path, sourceType, null, referenceType, compiler);
    }

    static Condition compile(
            AlarmDefinition definition,
            String path,
            TypedValue.Kind sourceType,
            SignalDescriptor.Display display,
            Function<String, Optional<TypedValue.Kind>> referenceType,
            Compiler compiler) {
        var scope = new Operand.Scope(path, sourceType, referenceType, compiler);
        var mode = definition.mode();
        if (mode == Mode.EXPRESSION) {
            return expression(definition, scope);
        }
        // Modes without setpoints, such as BAD_QUALITY, OUT_OF_RANGE and BIT_STATE, need nothing
        // compiled; the display is kept for OUT_OF_RANGE.
        if (!setpointMode(mode)) {
            return new Condition(definition, null, null, display, null);
        }
        var low = setpoint(definition.setpoint(), mode, scope);
        // The first failing setpoint stops compiling, so a bad lower setpoint hides any problem in
        // the upper one.
        if (low.problem() != null) {
            return invalid(definition, low.problem());
        }
        if (!rangeMode(mode)) {
            return new Condition(definition, low, null, display, null);
        }
        // The upper bound comes from the options, not from the definition's own setpoint field.
        var high = setpoint(definition.options().setpointHigh(), mode, scope);
        if (high.problem() != null) {
            return invalid(definition, high.problem());
        }
        return new Condition(definition, low, high, display, null);
    }

    private static Condition expression(AlarmDefinition definition, Operand.Scope scope) {
        // The result type is checked again below, and a compiled operand of any other type is
        // rejected with its own message.
        var operand = Operand.compile(definition.expression(), scope, TypedValue.Kind.BOOLEAN);
        if (operand.problem() != null) {
            return invalid(definition, operand.problem());
        }
        if (operand.resultType() != TypedValue.Kind.BOOLEAN) {
            return invalid(definition, "An alarm expression must be BOOLEAN");
        }
        return new Condition(definition, operand, null, null, null);
    }

    private static Operand setpoint(String text, Mode mode, Operand.Scope scope) {
        var operand = Operand.literalOrCompile(text, scope);
        var literal = operand.constant();
        // Only a constant setpoint is type-checked here; a computed one is checked by bound on
        // each evaluation. EQUAL and NOT_EQUAL accept a constant of any type.
        if (literal != null && numericMode(mode) && literal.type() != TypedValue.Kind.DECIMAL) {
            return Operand.invalid("The setpoint of " + mode + " must be a number");
        }
        return operand;
    }

    private static boolean setpointMode(Mode mode) {
        return switch (mode) {
            case ABOVE_SETPOINT, BELOW_SETPOINT, EQUAL, NOT_EQUAL, BETWEEN, OUTSIDE -> true;
            default -> false;
        };
    }

    private static boolean rangeMode(Mode mode) {
        return mode == Mode.BETWEEN || mode == Mode.OUTSIDE;
    }

    private static boolean numericMode(Mode mode) {
        return mode == Mode.ABOVE_SETPOINT || mode == Mode.BELOW_SETPOINT || rangeMode(mode);
    }

    private static Condition invalid(AlarmDefinition definition, String problem) {
        return new Condition(definition, null, null, null, problem);
    }

    AlarmDefinition definition() {
        return definition;
    }

    /** The compile problem, or {@code null} when the condition decides. */
    String problem() {
        return problem;
    }

    /** The last evaluation problem. */
    String runtimeProblem() {
        return runtimeProblem;
    }

    /** The signals the operands reference. */
    Set<String> references() {
        return references;
    }

    /** The poll interval declared by the lower operand, else by the upper one. */
    Optional<Duration> pollInterval() {
        var low = this.low == null ? Optional.<Duration>empty() : this.low.pollInterval();
        return low.isPresent() ? low : (high == null ? Optional.empty() : high.pollInterval());
    }

    /**
     * Evaluate the condition once. {@code active} says whether the alarm is
     * currently active; while it is, the deadband applies before it may clear.
     */
    Verdict evaluate(boolean active, Inputs inputs, Instant now) {
        // A one-slot out parameter: the helpers write a failure message into it while still
        // returning a verdict.
        var failure = new String[1];
        var verdict = verdict(active, inputs, now, failure);
        // A decided verdict overwrites the runtime problem with whatever failure was set, usually
        // null, which clears it. A hold that wrote a failure records it. A quiet hold, such as bad
        // quality or a missing source, keeps the previous message.
        if (verdict != Verdict.HOLD || failure[0] != null) {
            runtimeProblem = failure[0];
        }
        return verdict;
    }

    private Verdict verdict(boolean active, Inputs inputs, Instant now, String[] failure) {
        if (problem != null) {
            return Verdict.HOLD;
        }
        var self = inputs.self();
        if (self == null) {
            return Verdict.HOLD;
        }
        var mode = definition.mode();
        // BAD_QUALITY is checked before unusable, which would otherwise hold on the very quality
        // it looks for; a missing or NULL value with usable quality yields FALSE.
        if (mode == Mode.BAD_QUALITY) {
            return verdict(self.quality().severity() == Quality.Severity.BAD);
        }
        if (unusable(self)) {
            return Verdict.HOLD;
        }
        return switch (mode) {
            case ABOVE_SETPOINT, BELOW_SETPOINT -> threshold(active, self, inputs, now, failure);
            case EQUAL, NOT_EQUAL -> equality(self, inputs, now, failure);
            case BETWEEN, OUTSIDE -> range(active, self, inputs, now, failure);
            case OUT_OF_RANGE -> engineering(active, self, failure);
            case BIT_STATE -> bit(self, failure);
            case EXPRESSION -> expression(inputs, now, failure);
            // Any mode not listed holds without a message.
            default -> Verdict.HOLD;
        };
    }

    private Verdict bit(Input self, String[] failure) {
        // The cast below assumes that an integer kind carries a BigInteger.
        if (!Values.integer(self.value().type())) {
            failure[0] = "BIT_STATE needs an integer source, not " + self.value().type();
            return Verdict.HOLD;
        }
        // Bit 0 is the least significant: for data 6 (binary 110), bit 1 gives TRUE and bit 0
        // gives FALSE.
        return verdict(((BigInteger) self.value().data()).testBit(definition.bit().intValue()));
    }

    private Verdict expression(Inputs inputs, Instant now, String[] failure) {
        // In expression mode low holds the compiled BOOLEAN operand; a null result holds and keeps
        // whatever failure the operand wrote.
        var result = low.evaluate(inputs, now, failure);
        if (result == null) {
            return Verdict.HOLD;
        }
        if (result.type() != TypedValue.Kind.BOOLEAN) {
            failure[0] = "The expression result is " + result.type() + ", not BOOLEAN";
            return Verdict.HOLD;
        }
        return verdict(((Boolean) result.data()).booleanValue());
    }

    private Verdict equality(Input self, Inputs inputs, Instant now, String[] failure) {
        var operand = low.evaluate(inputs, now, failure);
        if (operand == null) {
            return Verdict.HOLD;
        }
        // Values are compared with Values.equal rather than as numbers, so non-numeric sources
        // work here too.
        var equal = Values.equal(self.value(), operand);
        return verdict(definition.mode() == Mode.EQUAL ? equal : !equal);
    }

    private Verdict threshold(boolean active, Input self, Inputs inputs, Instant now, String[] failure) {
        // A setpoint that fails to evaluate or convert holds before the source value is read.
        var setpoint = bound(low, inputs, now, failure);
        if (setpoint == null) {
            return Verdict.HOLD;
        }
        var value = sourceNumber(self, failure);
        if (value == null) {
            return Verdict.HOLD;
        }
        // Example for ABOVE_SETPOINT with setpoint 100 and deadband 5: while inactive, 100 gives
        // FALSE and 100.1 gives TRUE; once active, 97 stays TRUE and the alarm clears only at 95
        // or below. BELOW_SETPOINT mirrors this around setpoint plus deadband.
        var deadband = definition.deadband();
        var above = definition.mode() == Mode.ABOVE_SETPOINT;
        if (!active) {
            var compared = value.compareTo(setpoint);
            return verdict(above ? compared > 0 : compared < 0);
        }
        // Once active, the value must come back past the setpoint by the
        // deadband before the alarm clears.
        var clears = above
                ? value.compareTo(setpoint.subtract(deadband)) <= 0
                : value.compareTo(setpoint.add(deadband)) >= 0;
        return verdict(!clears);
    }

    private Verdict range(boolean active, Input self, Inputs inputs, Instant now, String[] failure) {
        var from = bound(low, inputs, now, failure);
        if (from == null) {
            return Verdict.HOLD;
        }
        var to = bound(high, inputs, now, failure);
        if (to == null) {
            return Verdict.HOLD;
        }
        var value = sourceNumber(self, failure);
        if (value == null) {
            return Verdict.HOLD;
        }
        var inclusiveLow = definition.options().inclusiveLow();
        var inclusiveHigh = definition.options().inclusiveHigh();
        // The deadband applies only while the alarm is active, so raising and clearing use
        // different edges.
        var deadband = active ? definition.deadband() : BigDecimal.ZERO;
        if (definition.mode() == Mode.BETWEEN) {
            // BETWEEN alarms inside the band, and while active the band widens. Example: with 10
            // to 20 and deadband 2, the alarm raises at 15 and stays TRUE for any value within 8
            // to 22.
            var widenedLow = from.subtract(deadband);
            var widenedHigh = to.add(deadband);
            return verdict(inside(value, widenedLow, widenedHigh, inclusiveLow, inclusiveHigh));
        }
        // While active, the band narrows by the deadband, so the value must move
        // well inside it before the alarm clears.
        var narrowedLow = from.add(deadband);
        // For OUTSIDE with 10 to 20 and deadband 2, an active alarm clears only once the value
        // lies inside 12 to 18. A deadband larger than half the width leaves no value inside, so
        // an active OUTSIDE alarm then stays TRUE.
        var narrowedHigh = to.subtract(deadband);
        return verdict(!inside(value, narrowedLow, narrowedHigh, inclusiveLow, inclusiveHigh));
    }

    private static boolean inside(BigDecimal value, BigDecimal from, BigDecimal to, boolean lowInclusive,
                                  boolean highInclusive) {
        var aboveLow = value.compareTo(from);
        var belowHigh = value.compareTo(to);
        // Each bound is exclusive unless its flag is set: with 10 to 20, the value 10 counts as
        // inside only when lowInclusive is set.
        var okLow = aboveLow > 0 || (lowInclusive && aboveLow == 0);
        var okHigh = belowHigh < 0 || (highInclusive && belowHigh == 0);
        return okLow && okHigh;
    }

    private Verdict engineering(boolean active, Input self, String[] failure) {
        if (engLow == null && engHigh == null) {
            failure[0] = NO_LIMITS;
            return Verdict.HOLD;
        }
        var value = sourceNumber(self, failure);
        if (value == null) {
            return Verdict.HOLD;
        }
        var deadband = active ? definition.deadband() : BigDecimal.ZERO;
        // Each limit is turned from a double into a BigDecimal as the reading was: a float reading
        // keeps its exact binary value (Values.number), so it meets the limit's exact value, and a
        // DECIMAL or integer reading meets the limit as written, so DECIMAL 0.1 equals 0.1. While
        // active, each limit moves inward by the deadband: with engLow 0 and deadband 1, the alarm
        // raises below 0 and clears only at 1 or above.
        var exact = self.value().type() == TypedValue.Kind.FLOAT32 || self.value().type() == TypedValue.Kind.FLOAT64;
        var lowLimit = engLow == null ? null : exact ? new BigDecimal(engLow) : BigDecimal.valueOf(engLow);
        var highLimit = engHigh == null ? null : exact ? new BigDecimal(engHigh) : BigDecimal.valueOf(engHigh);
        var below = lowLimit != null && value.compareTo(lowLimit.add(deadband)) < 0;
        var above = highLimit != null && value.compareTo(highLimit.subtract(deadband)) > 0;
        return verdict(below || above);
    }

    /**
     * A null from evaluating or from Values.number makes the caller hold; a message is written
     * only when the conversion fails.
     */
    private static BigDecimal bound(Operand operand, Inputs inputs, Instant now, String[] failure) {
        var value = operand.evaluate(inputs, now, failure);
        if (value == null) {
            return null;
        }
        var number = Values.number(value);
        if (number == null) {
            failure[0] = "The setpoint is " + value.type() + ", not a finite number";
        }
        return number;
    }

    private static BigDecimal sourceNumber(Input self, String[] failure) {
        var number = Values.number(self.value());
        // A numeric kind that Values.number still cannot convert holds without a message; only a
        // non-numeric kind is reported.
        if (number == null && !Values.numeric(self.value().type())) {
            failure[0] = "The source value is " + self.value().type() + ", not a number";
        }
        return number;
    }

    /**
     * Whether the evaluation must hold because there is no trustworthy value to
     * compare: bad quality, a missing value or a {@code NULL} value.
     */
    static boolean unusable(Input input) {
        var type = input.value().type();
        // Bad quality alone is enough to hold, even when a value is present.
        return input.quality().severity() == Quality.Severity.BAD
                || type == TypedValue.Kind.MISSING
                || type == TypedValue.Kind.NULL;
    }

    private static Verdict verdict(boolean value) {
        return value ? Verdict.TRUE : Verdict.FALSE;
    }

    /** Compiles an expression; the default delegates to the expression language. */
    @FunctionalInterface
    interface Compiler {
        /**
         * A runtime exception from the expression language is turned into a failed result, so
         * callers receive a result instead of an exception.
         */
        Compiler DEFAULT = (source, options) -> {
            try {
                return ExpressionLanguage.compile(source, options);
            } catch (RuntimeException unavailable) {
                return failed("The expression language is unavailable: " + unavailable.getMessage());
            }
        };

        CompileResult compile(String source, CompileOptions options);

        static CompileResult failed(String message) {
            // A null or blank message falls back to fixed text, and long text is cut to 512
            // characters; the result holds null and a single diagnostic carrying that text.
            var text = message == null || message.isBlank() ? "Expression failed" : message;
            var bounded = text.length() > 512 ? text.substring(0, 512) : text;
            return new CompileResult(null, List.of(new Diagnostic(0, 0, true, bounded)));
        }
    }
}
