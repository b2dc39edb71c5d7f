/*
 * Parses S7 address text into a validated record of area, data-block number, data type, byte
 * offset, bit and string length, and prints it back as canonical text. parse tries three regular
 * expressions in turn, maps the matched letters through Area.ofLetter and DataType.ofToken, and
 * hands the pieces to of. of decides whether the trailing number is a bit or a length before the
 * compact constructor checks every field against the others. byteLength and kind give the span and
 * SDK kind needed to read or write the item, and canonical is the inverse of parse.
 */
package com.rennerio.scadaops.s7;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Siemens S7 (ISO-on-TCP) address: area (DB/I/Q/M), byte offset,
 * optional bit, and a data type.
 *
 * <p>Two textual forms are accepted:</p>
 *
 * <ul>
 *   <li>Canonical: {@code DB1,INT10}, {@code DB1,X0.3},
 *       {@code DB1,REAL20}, {@code DB1,STRING30.20}, {@code M,W10},
 *       {@code I,X0.0}.</li>
 *   <li>STEP 7 style: {@code DB1.DBD10}, {@code DB1.DBX0.3},
 *       {@code M10.0}, {@code MW20}, {@code IX0.1}, {@code QB0}.</li>
 * </ul>
 */
public record S7Address(
        Area area, int db, DataType type, int offset, int bit, int length) {

    /**
     * Longest STRING accepted, and also the length a STRING address gets when its text has no
     * suffix.
     */
    public static final int MAX_STRING = 254;
    /**
     * Upper bound both for byte offsets and for data-block numbers; the constructor also keeps the
     * last byte of the item at or below it.
     */
    public static final int MAX_OFFSET = 65_535;

    /** Storage area. The enum carries the canonical prefix. */
    public enum Area {
        INPUT("I", 0x81),
        OUTPUT("Q", 0x82),
        FLAG("M", 0x83),
        DATA_BLOCK("DB", 0x84);

        private final String prefix;
        private final int code;

        Area(String prefix, int code) {
            this.prefix = prefix;
            this.code = code;
        }

        public String prefix() { return prefix; }
        public int code() { return code; }

        static Area ofLetter(String letter) {
            return switch (letter) {
                case "I", "E" -> INPUT;
                case "Q", "A" -> OUTPUT;
                case "M" -> FLAG;
                case "DB" -> DATA_BLOCK;
                default -> throw new IllegalArgumentException(
                        "Unknown area '" + letter + "'");
            };
        }
    }

    /** Data type. Each maps to an SDK kind and a byte size. */
    public enum DataType {
        BOOL("X", TypedValue.Kind.BOOLEAN, 1),
        BYTE("B", TypedValue.Kind.UINT8, 1),
        WORD("W", TypedValue.Kind.UINT16, 2),
        DWORD("D", TypedValue.Kind.UINT32, 4),
        SINT("SINT", TypedValue.Kind.INT8, 1),
        USINT("USINT", TypedValue.Kind.UINT8, 1),
        INT("INT", TypedValue.Kind.INT16, 2),
        UINT("UINT", TypedValue.Kind.UINT16, 2),
        DINT("DINT", TypedValue.Kind.INT32, 4),
        UDINT("UDINT", TypedValue.Kind.UINT32, 4),
        LINT("LINT", TypedValue.Kind.INT64, 8),
        ULINT("ULINT", TypedValue.Kind.UINT64, 8),
        REAL("REAL", TypedValue.Kind.FLOAT32, 4),
        LREAL("LREAL", TypedValue.Kind.FLOAT64, 8),
        CHAR("CHAR", TypedValue.Kind.STRING, 1),
        // String storage is flexible: length + 2 header bytes.
        STRING("STRING", TypedValue.Kind.STRING, 0);

        private final String token;
        private final TypedValue.Kind kind;
        /**
         * Byte width of fixed-size types; STRING keeps 0 here because its width depends on the
         * address length, so byteLength and the constructor add length plus two header bytes
         * instead of reading this.
         */
        private final int size;

        DataType(String token, TypedValue.Kind kind, int size) {
            this.token = token;
            this.kind = kind;
            this.size = size;
        }

        public String token() { return token; }
        public TypedValue.Kind kind() { return kind; }

        /**
         * One-letter tokens and long names both resolve here, so DB1,BYTE4 and DB1,B4 give equal
         * addresses; canonical always prints the token stored in the enum, here B.
         */
        static DataType ofToken(String token) {
            return switch (token) {
                case "X", "BOOL" -> BOOL;
                case "B", "BYTE" -> BYTE;
                case "W", "WORD" -> WORD;
                case "D", "DWORD" -> DWORD;
                case "SINT" -> SINT;
                case "USINT" -> USINT;
                case "INT" -> INT;
                case "UINT" -> UINT;
                case "DINT" -> DINT;
                case "UDINT" -> UDINT;
                case "LINT" -> LINT;
                case "ULINT" -> ULINT;
                case "REAL" -> REAL;
                case "LREAL" -> LREAL;
                case "CHAR" -> CHAR;
                case "STRING" -> STRING;
                default -> throw new IllegalArgumentException(
                        "Unknown data type '" + token + "'");
            };
        }
    }

    /**
     * Area (DB with its number, or one area letter), a comma, a type token of letters, the byte
     * offset and an optional dot suffix; group 2 holds a number only when the area is DB, and (?i)
     * makes letters case-insensitive.
     */
    private static final Pattern CANONICAL = Pattern.compile(
            "(?i)^\\s*(DB\\s*(\\d+)|[IEQAM])\\s*,\\s*([A-Z]+)\\s*(\\d+)"
            + "(?:\\.(\\d+))?\\s*$");
    /**
     * Only the size letters X, B, W and D may follow the second DB, so DB1.DBD10 becomes a DWORD,
     * never a REAL.
     */
    private static final Pattern STEP7_DB = Pattern.compile(
            "(?i)^\\s*DB\\s*(\\d+)\\.DB([XBWD])\\s*(\\d+)(?:\\.(\\d+))?\\s*$");
    /**
     * The size letter is optional and parse treats its absence as BOOL, so M10.0 is bit 0 of byte
     * 10 while M10 fails for lack of a bit. The three patterns never overlap: only CANONICAL
     * allows a comma, and this one cannot start with D.
     */
    private static final Pattern STEP7_AREA = Pattern.compile(
            "(?i)^\\s*([IEQAM])([XBWD])?\\s*(\\d+)(?:\\.(\\d+))?\\s*$");

    /**
     * Cross-checks the fields: db is 0 outside data blocks, bit is -1 unless the type is BOOL, and
     * length is 0 unless the type is STRING.
     */
    public S7Address {
        if (area == null || type == null) {
            throw new IllegalArgumentException("Area and type required");
        }
        if (area == Area.DATA_BLOCK) {
            if (db < 1 || db > MAX_OFFSET) {
                throw new IllegalArgumentException(
                        "Data block number must be 1..65535");
            }
        } else if (db != 0) {
            throw new IllegalArgumentException(
                    "Data block number must be 1..65535");
        }
        if (offset < 0 || offset > MAX_OFFSET) {
            throw new IllegalArgumentException("Byte offset must be 0..65535");
        }
        if (type == DataType.BOOL) {
            if (bit < 0 || bit > 7) {
                throw new IllegalArgumentException("Bit must be 0..7");
            }
        } else if (bit != -1) {
            throw new IllegalArgumentException("Only BOOL addresses take a bit");
        }
        if (type == DataType.STRING) {
            if (length < 1 || length > MAX_STRING) {
                throw new IllegalArgumentException(
                        "STRING length must be 1..254");
            }
        } else if (length != 0) {
            throw new IllegalArgumentException(
                    "Only STRING takes a length");
        }
        // Computed here rather than through byteLength because a compact constructor body runs
        // before the record fields are assigned, so byteLength would still see length as 0.
        int size = type == DataType.STRING ? length + 2 : type.size;
        // Example: DB1,LREAL65530 needs 65530 + 8 - 1 = 65537 and is rejected, while
        // DB1,LREAL65528 ends exactly at 65535; the sum cannot overflow since offset is at most
        // 65535 and size at most 256.
        if (offset + size - 1 > MAX_OFFSET) {
            throw new IllegalArgumentException(
                    "Address runs past the end of the area");
        }
    }

    /** Parses either supported form; see the class documentation. */
    public static S7Address parse(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("Address required");
        }
        Matcher m = CANONICAL.matcher(text);
        if (m.matches()) {
            // Locale.ROOT keeps upper-casing independent of the default locale, so a lower-case i
            // cannot become a letter that ofLetter rejects.
            String areaTok = m.group(1).toUpperCase(Locale.ROOT);
            // Group 1 is either DB plus its number, possibly with spaces between, or a single
            // letter, so a DB prefix alone settles the area.
            Area area = areaTok.startsWith("DB")
                    ? Area.DATA_BLOCK
                    : Area.ofLetter(areaTok);
            int db = area == Area.DATA_BLOCK
                    ? number(m.group(2), "Data block number") : 0;
            DataType type = DataType.ofToken(m.group(3).toUpperCase(Locale.ROOT));
            return of(area, db, type, m.group(4), m.group(5));
        }
        m = STEP7_DB.matcher(text);
        if (m.matches()) {
            DataType type = DataType.ofToken(m.group(2).toUpperCase(Locale.ROOT));
            return of(Area.DATA_BLOCK, number(m.group(1), "Data block number"),
                    type, m.group(3), m.group(4));
        }
        m = STEP7_AREA.matcher(text);
        if (m.matches()) {
            Area area = Area.ofLetter(m.group(1).toUpperCase(Locale.ROOT));
            DataType type = DataType.BOOL;
            if (m.group(2) != null) {
                type = DataType.ofToken(m.group(2).toUpperCase(Locale.ROOT));
            }
            // Non-DB areas always pass db 0, which the constructor requires.
            return of(area, 0, type, m.group(3), m.group(4));
        }
        throw new IllegalArgumentException("Not an S7 address; expected e.g. "
                + "DB1,INT10, DB1,X0.3, DB1,REAL20, DB1,STRING30.20, M,W10 "
                + "or I,X0.0");
    }

    /**
     * Builds an address from the parsed parts; the suffix is the bit for
     * BOOL and the length for STRING (default 254).
     */
    private static S7Address of(Area area, int db, DataType type,
                                String offset, String bitOrLength) {
        int off = number(offset, "Byte offset");
        int bit = -1;
        int len = 0;
        if (type == DataType.BOOL) {
            if (bitOrLength == null) {
                throw new IllegalArgumentException(
                        "BOOL addresses need a bit, e.g. X0.3");
            }
            bit = number(bitOrLength, "Bit");
        } else if (type == DataType.STRING) {
            // With no suffix a STRING takes the maximum length, e.g. DB1,STRING30 spans bytes 30
            // to 30 + 254 + 2 - 1 = 285.
            len = bitOrLength == null ? MAX_STRING
                    : number(bitOrLength, "STRING length");
        } else if (bitOrLength != null) {
            throw new IllegalArgumentException(
                    "Only BOOL addresses take a bit and STRING a length");
        }
        return new S7Address(area, db, type, off, bit, len);
    }

    /**
     * The patterns pass only runs of digits, so parseInt fails only when the number exceeds int
     * range; that failure is reported as an IllegalArgumentException like every other parse error.
     */
    private static int number(String text, String what) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(what + " is out of range");
        }
    }

    /** Bytes the address spans in the area. */
    public int byteLength() {
        // STRING adds its two header bytes: DB1,STRING30.20 spans 22 bytes.
        return type == DataType.STRING ? length + 2 : type.size;
    }

    /** The SDK kind values read at this address carry. */
    public TypedValue.Kind kind() {
        return type.kind();
    }

    /** Canonical text form; parse(canonical()) yields an equal address. */
    public String canonical() {
        var sb = new StringBuilder();
        // Non-DB areas print only the enum prefix, so an address parsed from MW10 prints as M,W10.
        sb.append(area == Area.DATA_BLOCK ? "DB" + db : area.prefix());
        sb.append(',').append(type.token()).append(offset);
        if (type == DataType.BOOL) {
            sb.append('.').append(bit);
        } else if (type == DataType.STRING && length != MAX_STRING) {
            sb.append('.').append(length);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return canonical();
    }
}
