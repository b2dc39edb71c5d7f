/*
 * Parses, validates and prints Modbus point addresses. parse uppercases the text and splits it on
 * colons into an optional unit, an area prefix, a number with an optional bit, and then option
 * tokens. When no type is given it infers BOOL or INT16, and it passes everything to the record
 * constructor, which rechecks the combination rules so that directly built addresses obey them
 * too. quantity, wireOffset and unitOr turn an address into wire terms, and canonical prints a
 * form that parse reads back, leaving out defaults.
 */
package com.rennerio.scadaops.modbus;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Parses an extended Modbus address syntax into a typed view. Unknown suffixes, BOOL in
 * registers without {@code .bit}, and ambiguous combinations fail instead of guessing.
 *
 * Syntax: {@code [U<unit>:]<area>:<number>[.<bit>][:<type>[n]][:BE|:LE][:HF|:LF]} — area is
 * {@code C} (coil), {@code DI}, {@code HR} or {@code IR}; an unspecified unit falls back to a
 * default (see {@link #unitOr}).
 */
public record ModbusAddress(
        Integer unit, ModbusAddress.Area area, int number, int bit,
        ModbusAddress.DataType type, int length, boolean littleEndianBytes, boolean lowWordFirst) {

    /** What a register area holds on the wire; bit areas carry booleans. */
    public enum Area {
        /**
         * The second value is the Modbus read function code for the area: 1 for coils, 2 for
         * discrete inputs, 3 for holding registers and 4 for input registers.
         */
        COIL("C", 1),
        DISCRETE_INPUT("DI", 2),
        HOLDING_REGISTER("HR", 3),
        INPUT_REGISTER("IR", 4);

        private final String prefix;
        private final int function;

        Area(String prefix, int function) {
            this.prefix = prefix;
            this.function = function;
        }

        public String prefix() {
            return prefix;
        }

        public int function() {
            return function;
        }

        public boolean bits() {
            // Relies on codes 1 and 2 being the two bit areas.
            return function <= 2;
        }

        public boolean writable() {
            return this == COIL || this == HOLDING_REGISTER;
        }

        /**
         * Matching is exact and case-sensitive; parse uppercases its text before calling this.
         */
        static Area ofPrefix(String text) {
            for (Area area : values()) {
                if (area.prefix.equals(text)) {
                    return area;
                }
            }
            throw new IllegalArgumentException("Unknown area '" + text + "' (use C, DI, HR or IR)");
        }
    }

    /** Wire types. Multi-register types are big-endian by default, overridable per address. */
    public enum DataType {
        /**
         * The second value is a register count; BOOL and STRING have 0 because their size comes
         * from the bit or the length, as quantity shows. The BCD types surface as unsigned kinds.
         */
        BOOL(TypedValue.Kind.BOOLEAN, 0),
        INT16(TypedValue.Kind.INT16, 1),
        UINT16(TypedValue.Kind.UINT16, 1),
        INT32(TypedValue.Kind.INT32, 2),
        UINT32(TypedValue.Kind.UINT32, 2),
        INT64(TypedValue.Kind.INT64, 4),
        UINT64(TypedValue.Kind.UINT64, 4),
        FLOAT32(TypedValue.Kind.FLOAT32, 2),
        FLOAT64(TypedValue.Kind.FLOAT64, 4),
        BCD16(TypedValue.Kind.UINT16, 1),
        BCD32(TypedValue.Kind.UINT32, 2),
        STRING(TypedValue.Kind.STRING, 0);

        private final TypedValue.Kind kind;
        private final int registers;

        DataType(TypedValue.Kind kind, int registers) {
            this.kind = kind;
            this.registers = registers;
        }

        public TypedValue.Kind kind() {
            return kind;
        }
    }

    /** Longest STRING in characters. */
    public static final int MAX_STRING = 250;

    /**
     * A null unit means none was given, and a bit of -1 means no bit.
     */
    public ModbusAddress {
        Objects.requireNonNull(area);
        Objects.requireNonNull(type);
        if (unit != null && (unit < 0 || unit > 255)) {
            throw new IllegalArgumentException("Unit must be 0..255");
        }
        // The number may reach 0x10000, one past the last zero-based offset, so that with address
        // base 1 it maps to wire offset 65535 through wireOffset.
        if (number < 0 || number > 0x10000) {
            throw new IllegalArgumentException("Address number must be 0..65536");
        }
        if (bit < -1 || bit > 15) {
            throw new IllegalArgumentException("Bit must be 0..15");
        }
        // Bit areas allow only plain BOOL; a register with a bit must be plain BOOL; and a
        // register without a bit may not be BOOL.
        if (area.bits()) {
            if (type != DataType.BOOL || bit >= 0 || littleEndianBytes || lowWordFirst) {
                throw new IllegalArgumentException("Coils and discrete inputs are BOOL without options");
            }
        } else if (bit >= 0) {
            if (type != DataType.BOOL || littleEndianBytes || lowWordFirst) {
                throw new IllegalArgumentException("A register bit is BOOL without options");
            }
        } else if (type == DataType.BOOL) {
            throw new IllegalArgumentException("BOOL in a register requires a bit (e.g. HR:10.3)");
        }
        // STRING is the only type with a length; every other type must carry 0.
        if (type == DataType.STRING) {
            if (length < 1 || length > MAX_STRING) {
                throw new IllegalArgumentException("STRING length must be 1..250");
            }
        } else if (length != 0) {
            throw new IllegalArgumentException("Only STRING has a length");
        }
    }

    public static ModbusAddress parse(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("Address required");
        }
        // The length cap limits work on oversized input before any splitting happens.
        if (text.length() > 128) {
            throw new IllegalArgumentException("Address too long");
        }
        // The -1 limit keeps trailing empty tokens, so "HR:10:" yields an empty token that fails
        // as an unknown type instead of being dropped.
        List<String> parts = new ArrayList<>(Arrays.asList(text.trim().toUpperCase(Locale.ROOT).split(":", -1)));
        Integer unit = null;
        // A lone "U" is not read as a unit; it falls through and fails as an unknown area.
        if (parts.get(0).startsWith("U") && parts.get(0).length() > 1) {
            unit = integer(parts.remove(0).substring(1), "unit");
            // integer accepts up to six digits, so the range is checked here to give a precise
            // message.
            if (unit > 255) {
                throw new IllegalArgumentException("Unit must be 0..255");
            }
        }
        if (parts.size() < 2) {
            throw new IllegalArgumentException("Expected <area>:<number>");
        }
        Area area = Area.ofPrefix(parts.get(0));
        String location = parts.get(1);

        int bit = -1;
        // The bit is split off at the first dot, so "HR:10.3" gives number 10 and bit 3, and
        // "10.3.4" fails because "3.4" is not digits.
        int dot = location.indexOf('.');
        if (dot >= 0) {
            bit = integer(location.substring(dot + 1), "bit");
            if (bit > 15) {
                throw new IllegalArgumentException("Bit must be 0..15");
            }
            location = location.substring(0, dot);
        }
        // Up to six digits allows 999999 here; the constructor rejects anything above 65536.
        int number = integer(location, "address number");

        // These defaults must stay in step with defaultType in canonical, or round trips would
        // change the type.
        DataType type = area.bits() || bit >= 0 ? DataType.BOOL : DataType.INT16;
        int length = 0;
        boolean le = false;
        boolean lf = false;
        boolean sawType = false;
        boolean sawBytes = false;
        boolean sawWords = false;
        // Byte and word orders may come in either order, but the type token must come before both,
        // because the default branch rejects it after any order token; "HR:0:LE:FLOAT32" fails.
        for (String token : parts.subList(2, parts.size())) {
            switch (token) {
                case "BE", "LE" -> {
                    if (sawBytes) {
                        throw new IllegalArgumentException("Byte order given twice");
                    }
                    sawBytes = true;
                    le = token.equals("LE");
                }
                case "HF", "LF" -> {
                    if (sawWords) {
                        throw new IllegalArgumentException("Word order given twice");
                    }
                    sawWords = true;
                    lf = token.equals("LF");
                }
                default -> {
                    if (sawType || sawBytes || sawWords) {
                        throw new IllegalArgumentException("Unexpected token '" + token + "'");
                    }
                    sawType = true;
                    if (token.startsWith("STRING")) {
                        type = DataType.STRING;
                        // "STRING20" gives length 20, and a bare "STRING" leaves empty digits and
                        // fails in integer.
                        length = integer(token.substring("STRING".length()), "string length");
                    } else {
                        try {
                            // valueOf matches the enum name exactly against the uppercased token.
                            type = DataType.valueOf(token);
                        } catch (IllegalArgumentException e) {
                            throw new IllegalArgumentException("Unknown type '" + token + "'");
                        }
                        if (type == DataType.STRING) {
                            throw new IllegalArgumentException("STRING requires a length, e.g. STRING20");
                        }
                    }
                }
            }
        }
        // This also catches BE and HF, which leave both flags false and would pass the constructor
        // unnoticed.
        if ((sawBytes || sawWords) && type == DataType.BOOL) {
            throw new IllegalArgumentException("Byte/word order does not apply to BOOL");
        }
        return new ModbusAddress(unit, area, number, bit, type, length, le, lf);
    }

    private static int integer(String text, String what) {
        // One to six ASCII digits with no sign or spaces, so parseInt cannot overflow, and empty
        // text fails.
        if (!text.matches("[0-9]{1,6}")) {
            throw new IllegalArgumentException("Invalid " + what + " '" + text + "'");
        }
        return Integer.parseInt(text);
    }

    /** How many wire points this address covers. */
    public int quantity() {
        // A bit-addressed point takes one wire point: one coil or input, or the one register that
        // holds the bit.
        if (area.bits() || bit >= 0) {
            return 1;
        }
        // STRING packs two characters per register and rounds up, so 5 characters take 3
        // registers.
        return type == DataType.STRING ? (length + 1) / 2 : type.registers;
    }

    public TypedValue.Kind kind() {
        return type.kind();
    }

    /** The zero-based wire offset for a PLC's address base. */
    public int wireOffset(int addressBase) {
        // With base 1, number 1 gives wire 0 and number 0 gives -1, which is rejected. With base
        // 0, FLOAT64 at 65533 ends at 65537 and is rejected.
        int wire = number - addressBase;
        if (wire < 0 || wire + quantity() > 0x10000) {
            throw new IllegalArgumentException("Address outside the device range for address base " + addressBase);
        }
        return wire;
    }

    /** Effective unit, falling back to {@code defaultUnit} when none was given. */
    public int unitOr(int defaultUnit) {
        // The unit is null only when no U prefix was parsed or the constructor was given null.
        return unit == null ? defaultUnit : unit;
    }

    /** The canonical form: uppercase, defaults omitted. */
    public String canonical() {
        // "u1:hr:10:int16:be" prints as "U1:HR:10", because INT16 and big-endian are defaults; BE
        // and HF are never printed.
        StringBuilder out = new StringBuilder();
        if (unit != null) {
            out.append('U').append(unit).append(':');
        }
        out.append(area.prefix).append(':').append(number);
        if (bit >= 0) {
            out.append('.').append(bit);
        }
        DataType defaultType = area.bits() || bit >= 0 ? DataType.BOOL : DataType.INT16;
        if (type != defaultType) {
            // Ordering the type before LE and LF keeps the output acceptable to parse, which
            // requires the type token first.
            out.append(':').append(type == DataType.STRING ? "STRING" + length : type);
        }
        if (littleEndianBytes) {
            out.append(":LE");
        }
        if (lowWordFirst) {
            out.append(":LF");
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return canonical();
    }
}
