/*
 * Turns address text into a checked, immutable Omron address and turns it back into one fixed
 * spelling. parse matches the text against SYNTAX and maps the prefix to an Area. It works out the
 * type and the STRING length from the suffix, then passes everything to the constructor. The
 * constructor enforces every range rule, so a record built directly is checked the same way. The
 * FINS word and bit codes are the Area's base codes plus the EM bank, and canonical rebuilds text
 * that parse accepts, with aliases and letter case normalized.
 */
package com.rennerio.scadaops.omron;

import com.rennerio.scadaops.driver.WordAddress;
import com.rennerio.scadaops.driver.WordType;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An Omron word or bit address.
 *
 * <p>Syntax: an area — {@code CIO}, {@code W}, {@code H}, {@code A}, {@code D} or {@code E0_}..{@code EC_} —
 * a word number, then the usual driver suffix: {@code .bit} for a BOOL, {@code :TYPE} for a scalar and
 * {@code :STRING(n)} for text. {@code W}, {@code H}, {@code A} and {@code D} also accept the spellings
 * {@code WR}, {@code HR}, {@code AR} and {@code DM}.
 *
 * @param area   memory area
 * @param bank   EM bank (0..C), or 0 for every fixed area
 * @param word   zero-based word number
 * @param type   logical type of the data
 * @param bit    bit number 0..15, or -1 for a word address
 * @param length STRING length 1..256, otherwise 0
 */
public record OmronAddress(Area area, int bank, int word, WordType type, int bit, int length) implements WordAddress {

    /** The highest EM bank number. */
    public static final int MAX_BANK = 12;

    /** A FINS memory area with its word and bit area codes and its highest word. */
    public enum Area {
        /** Core I/O. */
        CIO("CIO", 0xB0, 0x30, 6143),
        /** Work area. */
        WR("W", 0xB1, 0x31, 511),
        /** Holding area. */
        HR("H", 0xB2, 0x32, 1535),
        /** Auxiliary area; A0..A447 are read-only. */
        AR("A", 0xB3, 0x33, 959),
        /** Data memory. */
        DM("D", 0x82, 0x02, 32767),
        /** Extended data memory, in banks 0..{@value OmronAddress#MAX_BANK}; the bank is added to the codes. */
        EM("E", 0xA0, 0x20, 32767);

        /**
         * The short spelling is what canonical emits, so WR, HR, AR and DM are never written back.
         */
        private final String prefix;
        /**
         * Both codes are base values; for EM the bank is added by wordCode and bitCode, e.g. bank
         * 3 gives 0xA3 and 0x23.
         */
        private final int wordCode;
        private final int bitCode;
        /**
         * Inclusive upper bound used by the constructor's range check.
         */
        private final int last;

        Area(String prefix, int wordCode, int bitCode, int last) {
            this.prefix = prefix;
            this.wordCode = wordCode;
            this.bitCode = bitCode;
            this.last = last;
        }

        /** The syntax prefix used for this area. */
        public String prefix() {
            return prefix;
        }

        /** @return the highest addressable word within the area. */
        public int last() {
            return last;
        }

        /**
         * Any text outside the listed spellings maps to EM, so callers must pass only SYNTAX
         * matches: an EM match such as "E0_" or "EM1F_" still carries its bank and underscore and
         * falls through to the default.
         */
        static Area of(String prefix) {
            return switch (prefix) {
                case "CIO" -> CIO;
                case "W", "WR" -> WR;
                case "H", "HR" -> HR;
                case "A", "AR" -> AR;
                case "D", "DM" -> DM;
                default -> EM;
            };
        }
    }

    /**
     * Groups: 1 the area with any EM bank and underscore, 2 the hex bank (EM only), 3 the word, 4
     * the bit, 5 the type name, 6 the STRING length. The pattern limits only digit counts, so bit
     * 16 or bank 1F get through here and are rejected by the constructor.
     */
    private static final Pattern SYNTAX = Pattern.compile(
            "(?i)^\\s*(CIO|WR|W|HR|H|AR|A|DM|D|EM?([0-9A-F]{1,2})_)\\s*(\\d{1,6})"
                    + "(?:\\.(\\d{1,2}))?"
                    + "(?:\\s*:\\s*([A-Z]+)\\s*(?:\\(\\s*(\\d{1,4})\\s*\\))?)?\\s*$");

    public OmronAddress(Area area, int bank, int word, WordType type, int bit, int length) {
        if (area == null || type == null) {
            throw new IllegalArgumentException("Area and type required");
        }
        // Fixed areas must carry bank 0, which keeps their wordCode and bitCode equal to the plain
        // area codes.
        if (area == Area.EM ? (bank < 0 || bank > MAX_BANK) : (bank != 0)) {
            throw new IllegalArgumentException("EM bank must be 0..C");
        }
        if (type == WordType.BOOL) {
            if (bit < 0 || bit > 15) {
                throw new IllegalArgumentException("Bit must be 0..15");
            }
        } else if (bit != -1) {
            throw new IllegalArgumentException("Only BOOL addresses take a bit");
        }
        if (type == WordType.STRING) {
            if (length < 1 || length > 256) {
                throw new IllegalArgumentException("STRING length must be 1..256");
            }
        } else if (length != 0) {
            throw new IllegalArgumentException("Only STRING takes a length");
        }
        // The whole value must fit in the area: its last word, word plus the type's word count
        // minus one, may not pass last(). A type taking two words therefore fits at D32766 but
        // fails at D32767.
        if (word < 0 || word + type.words(length) - 1 > area.last()) {
            throw new IllegalArgumentException("Address out of range: " + area.prefix()
                    + " words are 0.." + area.last());
        }
        this.area = area;
        this.bank = bank;
        this.word = word;
        this.type = type;
        this.bit = bit;
        this.length = length;
    }

    /** Parses an Omron address; throws {@link IllegalArgumentException} on malformed text. */
    public static OmronAddress parse(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("Address required");
        }
        Matcher m = SYNTAX.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("Not an Omron address; expected e.g. D100, D100.5, "
                    + "CIO10.0, W20, H5:REAL, E0_100 or D20:STRING(10)");
        }
        // Upper-casing with the root locale keeps Area.of independent of the default locale, e.g.
        // "dm100" gives DM.
        String prefix = m.group(1).toUpperCase(java.util.Locale.ROOT);
        Area area = Area.of(prefix);
        // The bank is hexadecimal, so "EC_5" gives bank 12, while "E10_5" gives 16, which the
        // constructor rejects.
        int bank = m.group(2) == null ? 0 : Integer.parseInt(m.group(2), 16);
        int word = Integer.parseInt(m.group(3));
        int bit = m.group(4) == null ? -1 : Integer.parseInt(m.group(4));
        WordType type = type(m.group(5), bit);
        int length = length(type, m.group(6));
        return new OmronAddress(area, bank, word, type, bit, length);
    }

    private static WordType type(String name, int bit) {
        if (name == null) {
            // Without a type suffix, a bit implies BOOL and a bare word implies INT, so "D100.5"
            // is BOOL and "D100" is INT.
            return bit >= 0 ? WordType.BOOL : WordType.INT;
        }
        WordType type = WordType.of(name);
        // These repeat the constructor's bit rule but word the error for address text before any
        // record is built.
        if (bit >= 0 && type != WordType.BOOL) {
            throw new IllegalArgumentException("Only BOOL addresses take a bit");
        } else if (bit < 0 && type == WordType.BOOL) {
            throw new IllegalArgumentException("BOOL addresses need a bit, e.g. D100.5");
        }
        return type;
    }

    private static int length(WordType type, String declared) {
        if (type != WordType.STRING) {
            if (declared != null) {
                throw new IllegalArgumentException("Only STRING takes a length");
            }
            return 0;
        } else if (declared == null) {
            throw new IllegalArgumentException("STRING needs a length, e.g. D20:STRING(10)");
        }
        // At most four digits means parseInt cannot overflow; the 1..256 range is left to the
        // constructor.
        return Integer.parseInt(declared);
    }

    /** @return the single-word FINS code for this area and bank. */
    public int wordCode() {
        return area.wordCode + bank;
    }

    /** @return the FINS code for a bit in this area and bank. */
    public int bitCode() {
        return area.bitCode + bank;
    }

    @Override
    public int areaCode() {
        return wordCode();
    }

    @Override
    public int start() {
        return word;
    }

    @Override
    public String canonical() {
        StringBuilder out = new StringBuilder(area.prefix());
        // Only EM writes its bank, in upper-case hex, so bank 12 word 5 gives "EC_5".
        if (area == Area.EM) {
            out.append(Integer.toHexString(bank).toUpperCase(java.util.Locale.ROOT)).append('_');
        }
        out.append(word);
        // INT is the default type and is left out; BOOL shows only its bit, because parse infers
        // BOOL from the bit.
        if (type == WordType.BOOL) {
            out.append('.').append(bit);
        } else if (type != WordType.INT) {
            out.append(':').append(type.name());
        }
        if (type == WordType.STRING) {
            out.append('(').append(length).append(')');
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return canonical();
    }
}
