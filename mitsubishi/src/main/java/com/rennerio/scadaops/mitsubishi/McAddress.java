/*
 * Parses MELSEC device address text into an immutable record, validates it and renders it back in
 * a canonical form. Parsing matches the text against one regular expression, then resolves the
 * device and reads the number in that device's radix, the bit, the type and the string length.
 * Every path ends in the canonical constructor, which re-checks all fields, so hand-built records
 * obey the same rules as parsed ones. On bit devices the number counts bits, so start, bit and
 * head convert between the record's number, a 16-bit word index and the wire head used in
 * requests.
 */
package com.rennerio.scadaops.mitsubishi;

import com.rennerio.scadaops.driver.WordAddress;
import com.rennerio.scadaops.driver.WordType;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Mitsubishi MELSEC device address: {@code D100}, {@code M10},
 * {@code X1F}, with an optional {@code .bit} and an optional data type.
 *
 * <p>Bit devices (X, Y, M, L, B, SM) are addressed per bit and take no {@code .bit}.
 * Word devices (D, W, R, ZR, SD, T, C) are addressed per 16-bit word; {@code .bit} selects
 * one bit of that word. Device numbers on X, Y, B and W are hexadecimal, the rest decimal.
 *
 * @param number 24-bit device number (hex on X, Y, B, W)
 * @param type   {@code BOOL} for a bit, otherwise the word type (default BOOL on bit devices,
 *               INT on word devices)
 * @param bit    {@code 0..15} selects the bit in the word on word devices, {@code -1} means
 *               no bit
 * @param length string length for {@code STRING}
 */
public record McAddress(Device device, int number, WordType type, int bit, int length)
        implements WordAddress {

    /**
     * Each constant holds the area code sent in a request's device field, whether the device
     * counts points per bit, and the radix its number is written in.
     */
    public enum Device {
        // device code, bit device, syntax radix
        X(0x9C, true, 16), Y(0x9D, true, 16), M(0x90, true, 10),
        L(0x92, true, 10), B(0xA0, true, 16), SM(0x91, true, 10),
        D(0xA8, false, 10), W(0xB4, false, 16), R(0xAF, false, 10), ZR(0xB0, false, 10),
        SD(0xA9, false, 10), TN(0xC2, false, 10), CN(0xC5, false, 10);

        private final int code;
        private final boolean bits;
        private final int radix;

        Device(int code, boolean bits, int radix) {
            this.code = code;
            this.bits = bits;
            this.radix = radix;
        }

        public int code() {
            return code;
        }

        public boolean bits() {
            return bits;
        }

        public int radix() {
            return radix;
        }

        // T and C are accepted as aliases of TN and CN
        static Device of(String text) {
            return switch (text) {
                case "T" -> TN;
                case "C" -> CN;
                // Only names the pattern admits reach here, and each of them names a constant once
                // T and C are handled.
                default -> valueOf(text);
            };
        }

        /**
         * Linear search over the constants by area code; returns null when no constant carries the
         * code.
         */
        public static Device ofCode(int code) {
            for (var d : values()) {
                if (d.code == code) return d;
            }
            return null;
        }
    }

    /**
     * 24 bits, matching the three head bytes that a request's device field carries.
     */
    public static final int MAX_NUMBER = 0xFF_FFFF;

    // name, number (decimal or hex by device), optional .bit, optional :TYPE, optional (length);
    // alternatives are listed longest-first so SM beats M and TN beats T
    private static final Pattern SYNTAX = Pattern.compile(
            "(?i)^\\s*(SM|SD|ZR|TN|CN|X|Y|M|L|B|D|W|R|T|C)\\s*([0-9A-F]{1,8})"
                    + "(?:\\.([0-9A-F]))?"
                    + "(?:\\s*:\\s*([A-Z]+)\\s*(?:\\(\\s*(\\d{1,4})\\s*\\))?)?\\s*$");

    public McAddress(Device device, int number, WordType type, int bit, int length) {
        if (device == null || type == null) {
            throw new IllegalArgumentException("Device and type required");
        }
        if (number < 0 || number > MAX_NUMBER) {
            throw new IllegalArgumentException("Device number out of range");
        }
        // BOOL is valid in exactly two shapes: a word device with bit 0..15, or a bit device with
        // bit -1; D100 with bit 16 and M10 with bit 0 both throw.
        if (type == WordType.BOOL) {
            boolean wordBit = !device.bits() && bit >= 0 && bit <= 15;
            if (!wordBit && !(device.bits() && bit == -1)) {
                throw new IllegalArgumentException(device.bits()
                        ? "Bit devices take no .bit" : "BOOL on a word device needs a bit 0..F");
            }
        } else {
            if (bit != -1) throw new IllegalArgumentException("Only BOOL addresses take a bit");
            // A word on a bit device covers 16 consecutive bits from a head divisible by 16, so
            // M32:INT (word 2) is accepted and M33:INT is rejected.
            if (device.bits() && number % 16 != 0) {
                throw new IllegalArgumentException(
                        "A word type on a bit device must start at a multiple of 16");
            }
        }
        // The parser accepts up to four length digits, so D20:STRING(300) is rejected here rather
        // than by the pattern.
        if (type == WordType.STRING) {
            if (length < 1 || length > 256) {
                throw new IllegalArgumentException("STRING length must be 1..256");
            }
        } else if (length != 0) {
            throw new IllegalArgumentException("Only STRING takes a length");
        }
        this.device = device;
        this.number = number;
        this.type = type;
        this.bit = bit;
        this.length = length;
    }

    public static McAddress parse(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("Address required");
        }
        // matches() requires the whole input to fit, and the pattern's leading and trailing \s*
        // let " d100 " through.
        Matcher m = SYNTAX.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a Mitsubishi device address; expected e.g. "
                    + "D100, M10, X1F, D100.3, D2:REAL or D20:STRING(10)");
        }
        // Uppercasing maps lower-case input such as d100 onto the constant names, and Locale.ROOT
        // keeps that mapping independent of the default locale.
        var device = Device.of(m.group(1).toUpperCase(Locale.ROOT));
        int number = number(m.group(2), device);
        // This check runs before the type is resolved, so X1.2 gets the bit-device message rather
        // than a type error.
        if (m.group(3) != null && device.bits()) {
            throw new IllegalArgumentException("Bit devices take no .bit");
        }
        // The bit digit is hexadecimal: D100.A gives bit 10.
        int bit = m.group(3) == null ? -1 : Integer.parseInt(m.group(3), 16);

        // The type is resolved before the length because whether a length is allowed depends on
        // it.
        WordType type = type(m.group(4), device, bit);
        int length = length(type, m.group(5));

        return new McAddress(device, number, type, bit, length);
    }

    // numbers on X, Y, B, W are hexadecimal, the rest decimal
    private static int number(String text, Device device) {
        long value;
        try {
            // Example: "1F" on X parses as 31, while the same digits on D throw
            // NumberFormatException, which is reported as "D numbers are decimal".
            value = Long.parseLong(text, device.radix());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(device.name() + " numbers are "
                    + (device.radix() == 16 ? "hexadecimal" : "decimal"));
        }
        // Eight hex digits always fit in a long, so the range is checked here and the int cast
        // below cannot overflow.
        if (value > MAX_NUMBER) {
            throw new IllegalArgumentException("Device number out of range");
        }
        return (int) value;
    }

    private static WordType type(String token, Device device, int bit) {
        // With no type token, a word device without a bit defaults to INT (D100), a word device
        // with a bit becomes BOOL (D100.3), and a bit device defaults to BOOL (M10).
        if (token == null) return !device.bits() && bit < 0 ? WordType.INT : WordType.BOOL;
        var type = WordType.of(token);
        if (bit >= 0 && type != WordType.BOOL) {
            throw new IllegalArgumentException("Only BOOL addresses take a bit");
        }
        return type;
    }

    private static int length(WordType type, String text) {
        if (type != WordType.STRING) {
            if (text != null) throw new IllegalArgumentException("Only STRING takes a length");
            return 0;
        }
        if (text == null) {
            throw new IllegalArgumentException("STRING needs a length, e.g. D20:STRING(10)");
        }
        // The pattern allows at most four digits, so parseInt cannot overflow; the constructor
        // enforces 1..256.
        return Integer.parseInt(text);
    }

    /**
     * Word index of the address: X1F gives 1 and D100 gives 100.
     */
    public int start() {
        return device.bits() ? number / 16 : number;
    }

    public int areaCode() {
        return device.code();
    }

    /**
     * On bit devices this is the position inside the 16-bit word, so X1F gives 15; addresses that
     * are not BOOL give -1.
     */
    public int bit() {
        if (type != WordType.BOOL) return -1;
        return device.bits() ? number % 16 : bit;
    }

    /**
     * The wire start of a word: bit devices are addressed per bit, so a word on a bit
     * device starts at {@code word * 16}.
     */
    static int head(Device device, int word) {
        // Reverse of start() for bit devices: word 1 on X gives head 16.
        return device.bits() ? word * 16 : word;
    }

    public String canonical() {
        var out = new StringBuilder(device.name());
        // Integer.toString writes hex digits in lower case, hence the uppercasing, so X31 is
        // rendered as X1F.
        out.append(Integer.toString(number, device.radix()).toUpperCase(Locale.ROOT));
        if (type == WordType.BOOL && !device.bits()) {
            out.append('.').append(Integer.toHexString(bit).toUpperCase(Locale.ROOT));
        }
        // A type suffix appears only when the type differs from the device default and is not
        // BOOL: D2:INT becomes "D2", M32:INT stays "M32:INT", and d20:string(10) becomes
        // "D20:STRING(10)".
        WordType natural = device.bits() ? WordType.BOOL : WordType.INT;
        if (type != natural && type != WordType.BOOL) out.append(':').append(type.name());
        if (type == WordType.STRING) out.append('(').append(length).append(')');
        return out.toString();
    }

    @Override
    public String toString() {
        return canonical();
    }
}
