/*
 * Decides each cycle whether a transaction group fires. A timer always fires; otherwise the
 * trigger tag is read once and judged by change or by condition. The caller's `GroupState` carries
 * the baseline, the primed flag and the latch between cycles, and `Decision.changed` tells the
 * caller that state was modified. The gate itself remembers the tag's last wire kind, so
 * `resetValue` should follow at least one `evaluate` to write back in that kind. After writing the
 * reset, `reset` makes a change gate adopt the written value.
 */
package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;
import java.util.List;

/// The decision is made on the JDBC-converted value of the trigger tag.
final class TriggerGate
{
    /**
     * Trigger definition; only its kind, signal, operator, constant, onlyOnChange flag and reset
     * are consulted.
     */
    private final TransactionGroupDef.Trigger trigger;
    /// Wire kind last read from the trigger tag; the reset value is
    /// coerced into it.
    private TypedValue.Kind kind;

    TriggerGate(TransactionGroupDef.Trigger trigger)
    {
        this.trigger = trigger;
    }

    /// Whether the group fires this cycle, and whether the gate state
    /// changed.
    record Decision(boolean fire, boolean changed) {}

    /// One trigger read per evaluation; a timer trigger always fires.
    Decision evaluate(TagIo tags, GroupState state)
    {
        if (trigger.kind() == TransactionGroupDef.TriggerKind.TIMER) {
            return new Decision(true, false);
        }
        // Remember the kind the tag was read in, for the reset value.
        var read = tags.read(List.of(trigger.signalId())).getFirst();
        // A missing read keeps the kind from an earlier read instead of clearing it.
        if (read.kind() != null) {
            kind = read.kind();
        }
        Object value = read.jdbc();
        if (trigger.kind() == TransactionGroupDef.TriggerKind.TAG_CHANGE) {
            return change(state, value);
        }
        return condition(state, value);
    }

    /// The first evaluation only records the value as the baseline; later
    /// evaluations fire when the value differs from it.
    private static Decision change(GroupState state, Object value)
    {
        if (!state.primed) {
            state.primed = true;
            state.trigger = value;
            return new Decision(false, true);
        }
        // Uses `TagIo.same`, so 1 versus 1.0, or a null followed by another null, counts as
        // unchanged.
        if (TagIo.same(value, state.trigger)) {
            return new Decision(false, false);
        }
        state.trigger = value;
        return new Decision(true, true);
    }

    private Decision condition(GroupState state, Object value)
    {
        boolean holds = holds(value, trigger.op(), trigger.value());
        // Without onlyOnChange the result is level-triggered: it fires every cycle the condition
        // holds and never touches state.
        if (!trigger.onlyOnChange()) {
            return new Decision(holds, false);
        }
        // Only a rising edge fires; the latch resets when the
        // condition clears, so it fires again on the next rising edge.
        if (holds && !state.latched) {
            state.latched = true;
            return new Decision(true, true);
        }
        if (!holds && state.latched) {
            state.latched = false;
            return new Decision(false, true);
        }
        return new Decision(false, false);
    }

    /// Comparison is numeric when both sides convert to numbers (booleans
    /// count as 1 and 0), otherwise by text form.
    static boolean holds(Object value, TransactionGroupDef.Op op, Object constant)
    {
        // A missing or null tag value never satisfies any operator, including NE.
        if (value == null) {
            return false;
        }
        int cmp;
        try {
            BigDecimal left = TagIo.number(value);
            BigDecimal right = TagIo.number(constant);
            cmp = left.compareTo(right);
        } catch (IllegalArgumentException | ArithmeticException e) {
            // Text fallback is lexical: "abc" GT "abb" holds, but "10" against a non-numeric
            // constant compares character by character.
            cmp = String.valueOf(value).compareTo(String.valueOf(constant));
        }
        return switch (op) {
            case GT -> cmp > 0;
            case GE -> cmp >= 0;
            case LT -> cmp < 0;
            case LE -> cmp <= 0;
            case EQ -> cmp == 0;
            case NE -> cmp != 0;
        };
    }

    /// Reset value coerced into the trigger tag's wire kind, or null when
    /// no reset is configured.
    TypedValue resetValue()
    {
        if (trigger.reset() == null) {
            return null;
        }
        // Example: a reset of 0 against a BOOLEAN tag is written as false; a null kind falls back
        // to the value's own type.
        return TagIo.typed(trigger.reset().value(), kind);
    }

    /// A change gate adopts the written reset value as its new baseline so
    /// it does not fire again on it.
    void reset(GroupState state, TypedValue written)
    {
        if (trigger.kind() == TransactionGroupDef.TriggerKind.TAG_CHANGE) {
            // baseline in JDBC form, the representation evaluate() compares
            state.trigger = SqlRuntime.jdbcData(written);
        }
    }
}
