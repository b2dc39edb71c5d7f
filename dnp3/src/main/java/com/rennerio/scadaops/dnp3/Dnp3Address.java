/*
 * Parses DNP3 point address strings into an immutable record and turns the record back into a
 * canonical string. parse matches the whole lowercased text against one regular expression and
 * reads the type, index, class and option run from its groups. It then builds the record, and the
 * compact constructor enforces the numeric ranges and which options each type accepts. The nested
 * enum gives each type its prefix, value kind and writability, and Key is the type-plus-index
 * identity used to find a point.
 */
package com.rennerio.scadaops.dnp3;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A DNP3 point address.
 *
 * <p><b>Syntax:</b> {@code <type>:<index>[@<class>][/<opt>...]}, read case-insensitively. Types:
 * {@code bi} binary input, {@code dbi} double-bit input, {@code bo} binary output,
 * {@code c} counter, {@code fc} frozen counter, {@code ai} analog input, {@code ao} analog
 * output. {@code <index>} is the 0-based DNP3 point index (0..65535); the {@code @<class>}
 * tag gives the point's event class 0..3.
 *
 * <p>Options: {@code /sbo} forces select-before-operate for an output and {@code /direct}
 * forces direct operate; {@code /pulse=<ms>} makes a binary output a latch-on pulse of that
 * duration (1..60000 ms) instead of a latch. The defaults come from the connection's control
 * mode. Output options are rejected on inputs and counters; {@code pulse} is rejected on
 * analog outputs.
 *
 * @param type the point type
 * @param index the 0-based point index
 * @param eventClass the event class 0..3, or null when not given
 * @param selectBeforeOperate the per-point control mode, or null to use the connection's
 *        default (outputs only)
 * @param pulseMs the latch-on pulse duration for a binary output, or null to latch
 */
record Dnp3Address(Dnp3Address.PointType type, int index, Integer eventClass,
                   Boolean selectBeforeOperate, Integer pulseMs) {

    /** The point types, each with its address prefix, value kind and writability. */
    enum PointType {
        /**
         * Only BO and AO are marked writable, and the constructor uses that flag to reject sbo and
         * direct on every other type.
         */
        BI("bi", TypedValue.Kind.BOOLEAN, false),
        DBI("dbi", TypedValue.Kind.UINT8, false),
        BO("bo", TypedValue.Kind.BOOLEAN, true),
        C("c", TypedValue.Kind.UINT32, false),
        FC("fc", TypedValue.Kind.UINT32, false),
        AI("ai", TypedValue.Kind.FLOAT64, false),
        AO("ao", TypedValue.Kind.FLOAT64, true);

        final String prefix;
        final TypedValue.Kind kind;
        final boolean writable;

        PointType(String prefix, TypedValue.Kind kind, boolean writable) {
            this.prefix = prefix;
            this.kind = kind;
            this.writable = writable;
        }

        /** Resolves a type prefix. */
        static PointType of(String prefix) {
            // The match is exact and case-sensitive, so it relies on parse lowercasing the text
            // first; 'AI' arrives here as 'ai'.
            for (PointType type : values()) {
                if (type.prefix.equals(prefix)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown DNP3 point type '" + prefix
                    + "' (use bi, dbi, bo, c, fc, ai or ao)");
        }
    }

    /**
     * The identity of a point: type plus index.
     *
     * @param type the point type
     * @param index the point index
     */
    record Key(PointType type, int index) {
    }

    /**
     * Group 1 is the letters before the colon, group 2 up to five digits, group 3 an optional
     * single class digit, and group 4 the whole option run such as '/sbo/pulse=500'. The pattern
     * checks shape only: 'ai:99999' and 'bi:0@7' match here and are then rejected by the
     * constructor, and 'xx:1' matches and fails in PointType.of.
     */
    private static final Pattern SYNTAX =
            Pattern.compile("([a-z]+):(\\d{1,5})(?:@(\\d))?((?:/[a-z]+(?:=\\d{1,5})?)*)");

    /** Validates the parts. */
    Dnp3Address {
        // The compact constructor runs on every construction path, parse included, so every
        // instance satisfies these ranges.
        if (index < 0 || index > 0xFFFF) {
            throw new IllegalArgumentException("DNP3 point index must be 0..65535");
        }
        if (eventClass != null && (eventClass < 0 || eventClass > 3)) {
            throw new IllegalArgumentException("DNP3 event class must be 0..3");
        }
        // A null selectBeforeOperate means no override, so only an explicit sbo or direct is
        // checked against writability.
        if (selectBeforeOperate != null && !type.writable) {
            throw new IllegalArgumentException("sbo and direct apply to bo and ao points only");
        }
        // This test comes before the range test, so 'ao:1/pulse=0' fails as a wrong type rather
        // than as an out-of-range pulse.
        if (pulseMs != null && type != PointType.BO) {
            throw new IllegalArgumentException("pulse applies to bo points only");
        }
        if (pulseMs != null && (pulseMs < 1 || pulseMs > 60_000)) {
            throw new IllegalArgumentException("pulse must be 1..60000 ms");
        }
    }

    /**
     * Parses and validates an address string.
     *
     * @param input the address
     * @return the parsed address
     * @throws IllegalArgumentException when the syntax is invalid
     */
    static Dnp3Address parse(String input) {
        if (input == null) {
            throw new IllegalArgumentException("DNP3 address is required");
        }
        // Trimming and lowercasing with Locale.ROOT make ' BO:3/SBO ' parse as 'bo:3/sbo' no
        // matter what the default locale is.
        String text = input.trim().toLowerCase(Locale.ROOT);
        Matcher m = SYNTAX.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("DNP3 address must look like ai:5, bi:12@1, bo:3/sbo"
                    + " or ao:1/direct");
        }
        PointType type = PointType.of(m.group(1));
        // Five digits always fit an int, and leading zeros are accepted, so 'ai:007' gives index
        // 7.
        int index = Integer.parseInt(m.group(2));
        Integer eventClass = m.group(3) == null ? null : Integer.parseInt(m.group(3));
        Boolean sbo = null;
        Integer pulse = null;
        String options = m.group(4);
        // Group 4 always takes part in the match, so it is an empty string, never null, when no
        // options are given.
        if (!options.isEmpty()) {
            // The run begins with '/', so substring(1) drops it before the split; '/sbo/pulse=500'
            // becomes ['sbo', 'pulse=500'].
            for (String option : options.substring(1).split("/")) {
                // sbo and direct share one tri-state value, so giving both, or either one twice,
                // counts as a duplicate.
                if (option.equals("sbo") || option.equals("direct")) {
                    if (sbo != null) {
                        throw new IllegalArgumentException("Give sbo or direct once");
                    }
                    sbo = option.equals("sbo");
                } else if (option.startsWith("pulse=")) {
                    if (pulse != null) {
                        throw new IllegalArgumentException("Give pulse once");
                    }
                    // The pattern allows at most five digits after '=', so this parse cannot
                    // overflow; a bare 'pulse' without '=' falls through to the unknown-option
                    // error instead.
                    pulse = Integer.parseInt(option.substring(6));
                } else {
                    throw new IllegalArgumentException("Unknown DNP3 address option '" + option + "'");
                }
            }
        }
        return new Dnp3Address(type, index, eventClass, sbo, pulse);
    }

    /** The point identity. */
    Key key() {
        return new Key(type, index);
    }

    /** The symbolic value kind. */
    TypedValue.Kind kind() {
        return type.kind;
    }

    /**
     * How a control of this output is dispatched: the point override when given, else the
     * connection default.
     *
     * @param connectionDefault the connection's control mode
     * @return {@code true} for select-before-operate
     */
    boolean selectBeforeOperate(boolean connectionDefault) {
        // For 'bo:3/direct' this returns false even when the connection default is true; for plain
        // 'bo:3' it returns the default.
        return selectBeforeOperate != null ? selectBeforeOperate : connectionDefault;
    }

    /** The canonical address string: type, index, then the declared class and options. */
    String canonical() {
        // The class and options are written in a fixed order whatever the input order, so
        // 'BO:03/pulse=500/sbo' becomes 'bo:3/sbo/pulse=500'.
        StringBuilder out = new StringBuilder(type.prefix).append(':').append(index);
        if (eventClass != null) {
            out.append('@').append(eventClass);
        }
        if (selectBeforeOperate != null) {
            out.append(selectBeforeOperate ? "/sbo" : "/direct");
        }
        if (pulseMs != null) {
            out.append("/pulse=").append(pulseMs);
        }
        return out.toString();
    }
}
