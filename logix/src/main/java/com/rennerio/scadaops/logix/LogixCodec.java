/*
 * Converts between Logix reply or write data and TypedValue. typed splits a reply into its type
 * code or structure handle and the value bytes, and decode turns those bytes into a TypedValue by
 * type. encode goes the other way, after Values.convert has coerced the input to the type's kind.
 * Numbers travel low byte first: decode reverses them into the big-endian order that BigInteger
 * expects, and integer writes them back little-endian. Only atomic types and STRING are handled;
 * other structures get a null type and are refused.
 */
package com.rennerio.scadaops.logix;

import com.rennerio.scadaops.driver.Values;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Encodes and decodes Logix values. */
final class LogixCodec {
    private LogixCodec() {}

    /** A reply's type, its structure handle (0 for an atomic type) and the value data. */
    record Typed(LogixType type, int handle, byte[] data) {}

    /** Splits reply data into its type code or structure handle and the value that follows. */
    static Typed typed(byte[] data) throws Values.ConversionException {
        if (data.length < 2) throw new Values.ConversionException("Reply carries no type");
        // Any code other than the structure code is looked up as an atomic type.
        int code = Cip.u16(data, 0);
        if (code == 0x02A0) { // structure, followed by its handle
            if (data.length < 4) throw new Values.ConversionException("Reply carries no structure handle");
            int handle = Cip.u16(data, 2);
            // Only this handle maps to a type; every other structure keeps a null type along with
            // its handle, and decode rejects it.
            var type = handle == 0x0FCE ? LogixType.STRING : null; // the STRING structure handle
            return new Typed(type, handle, Arrays.copyOfRange(data, 4, data.length));
        }
        return new Typed(LogixType.ofCode(code), 0, Arrays.copyOfRange(data, 2, data.length));
    }

    /** Decodes a value of an atomic type or a STRING; other structures are rejected. */
    static TypedValue decode(LogixType type, byte[] data) throws Values.ConversionException {
        if (type == null) throw new Values.ConversionException("Structure tags are read by member");
        if (type == LogixType.STRING) {
            if (data.length < 4) throw new Values.ConversionException("STRING shorter than its length field");
            // The length is read as unsigned 32 bits; a value above Integer.MAX_VALUE turns
            // negative in the cast and is caught by the check below.
            int length = (int) Cip.u32(data, 0);
            if (length < 0 || length > data.length - 4)
                throw new Values.ConversionException("STRING length exceeds the data");
            // Only length characters are taken, so the unused rest of the STRING capacity is
            // ignored, and ISO-8859-1 maps each byte to one char.
            return new TypedValue(TypedValue.Kind.STRING, new String(data, 4, length, StandardCharsets.ISO_8859_1));
        }
        if (data.length < type.size()) throw new Values.ConversionException("Value shorter than its type");
        // Copying keeps the reply array safe from the in-place reverse and drops any bytes beyond
        // the type size.
        byte[] bigEndian = reverse(Arrays.copyOf(data, type.size()));
        return switch (type) {
            // Any nonzero first byte reads as true.
            case BOOL -> new TypedValue(TypedValue.Kind.BOOLEAN, data[0] != 0);
            // Signed types use the two's-complement constructor and unsigned ones a positive
            // magnitude, so bytes FE FF read as -2 for INT and 65534 for UINT.
            case SINT -> new TypedValue(TypedValue.Kind.INT8, new BigInteger(bigEndian));
            case INT -> new TypedValue(TypedValue.Kind.INT16, new BigInteger(bigEndian));
            case DINT -> new TypedValue(TypedValue.Kind.INT32, new BigInteger(bigEndian));
            case LINT -> new TypedValue(TypedValue.Kind.INT64, new BigInteger(bigEndian));
            case USINT, BYTE -> new TypedValue(TypedValue.Kind.UINT8, new BigInteger(1, bigEndian));
            case UINT, WORD -> new TypedValue(TypedValue.Kind.UINT16, new BigInteger(1, bigEndian));
            case UDINT, DWORD -> new TypedValue(TypedValue.Kind.UINT32, new BigInteger(1, bigEndian));
            case ULINT, LWORD -> new TypedValue(TypedValue.Kind.UINT64, new BigInteger(1, bigEndian));
            // The bit pattern passes through a BigInteger and back to an int, so all 32 bits
            // survive before being read as a float.
            case REAL -> new TypedValue(TypedValue.Kind.FLOAT32, Float.intBitsToFloat(new BigInteger(bigEndian).intValue()));
            case LREAL -> new TypedValue(TypedValue.Kind.FLOAT64, Double.longBitsToDouble(new BigInteger(bigEndian).longValue()));
            // This case cannot be reached because STRING returned above; it keeps the enum switch
            // exhaustive.
            case STRING -> throw new IllegalStateException();
        };
    }

    /** Encodes a value into the data that follows the type code. */
    static byte[] encode(LogixType type, TypedValue input) throws Values.ConversionException {
        if (type == null) throw new Values.ConversionException("Structure tags are written by member");
        // The casts below rely on convert returning the Java class each kind uses: Boolean,
        // BigInteger, Float, Double or String.
        var value = Values.convert(input, type.kind());
        return switch (type) {
            // true is written as all ones and false as zero.
            case BOOL -> new byte[] {(byte) ((Boolean) value.data() ? 0xFF : 0)};
            // Signed and unsigned types of the same width share one byte encoding.
            case SINT, USINT, BYTE -> integer((BigInteger) value.data(), 1);
            case INT, UINT, WORD -> integer((BigInteger) value.data(), 2);
            case DINT, UDINT, DWORD -> integer((BigInteger) value.data(), 4);
            case LINT, ULINT, LWORD -> integer((BigInteger) value.data(), 8);
            case REAL -> integer(BigInteger.valueOf(Float.floatToIntBits((Float) value.data())), 4);
            case LREAL -> integer(BigInteger.valueOf(Double.doubleToLongBits((Double) value.data())), 8);
            case STRING -> {
                var text = (String) value.data();
                // Each char is checked first because getBytes with ISO-8859-1 replaces unmappable
                // characters with '?' rather than failing.
                for (int i = 0; i < text.length(); i++)
                    if (text.charAt(i) > 255)
                        throw new Values.ConversionException("STRING holds single-byte characters only");
                byte[] chars = text.getBytes(StandardCharsets.ISO_8859_1);
                if (chars.length > 82)
                    throw new Values.ConversionException("Text longer than the STRING capacity of 82");
                // The buffer has the full STRING size, so everything after the text stays zero;
                // "ABC" gives length 3 in the first four bytes, then the three characters, then
                // zeros.
                byte[] out = new byte[LogixType.STRING.size()];
                System.arraycopy(integer(BigInteger.valueOf(chars.length), 4), 0, out, 0, 4);
                System.arraycopy(chars, 0, out, 4, chars.length);
                yield out;
            }
        };
    }

    /** Little-endian two's-complement integer of {@code n} bytes. */
    static byte[] integer(BigInteger value, int n) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[n];
        // The sign byte fills any width beyond the value's own bytes.
        byte pad = (byte) (value.signum() < 0 ? 0xFF : 0);
        for (int i = 0; i < n; i++) {
            // Walks raw from its last, least significant byte: -2 with n=2 turns raw [FE] into
            // [FE, FF], and 255 with n=1 turns raw [00, FF] into [FF], dropping the sign byte.
            // Likewise 65535 with n=4 gives [FF, FF, 00, 00], and wider values keep only their low
            // n bytes.
            int source = raw.length - 1 - i;
            out[i] = source < 0 ? pad : raw[source];
        }
        return out;
    }

    private static byte[] reverse(byte[] bytes) {
        // Swaps from both ends in place and returns the same array.
        for (int i = 0, end = bytes.length - 1; i < end; i++, end--) {
            byte swap = bytes[i];
            bytes[i] = bytes[end];
            bytes[end] = swap;
        }
        return bytes;
    }
}
