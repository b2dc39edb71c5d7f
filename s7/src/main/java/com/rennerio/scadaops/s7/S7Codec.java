/*
 * Converts between SDK values and the raw bytes of one S7 item, using the S7Address to pick width
 * and layout. decode reads a value from a response buffer at a given offset after checking that
 * the item's full byteLength fits. encode first coerces the input with Values.convert to the
 * address's kind, then lays it out big-endian: integers and float bit patterns go through the
 * shared integer helper, text through latin1. Neither method keeps state.
 */
package com.rennerio.scadaops.s7;

import com.rennerio.scadaops.driver.Values;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * S7 wire codecs — S7 items carry big-endian, IEEE-754 floats, and
 * strings with a length header (max length byte, actual length byte).
 */
final class S7Codec {

    private S7Codec() {
    }

    /**
     * Decodes the bytes the CPU returned for address into the
     * canonical value.
     */
    static TypedValue decode(S7Address address, byte[] data, int offset)
            throws Values.ConversionException {
        int size = address.byteLength();
        // Checks the whole span, so for STRING both header bytes and the full declared length must
        // be present, e.g. 22 bytes for DB1,STRING30.20.
        if (offset < 0 || offset + size > data.length) {
            throw new Values.ConversionException("Response shorter than the address");
        }
        return switch (address.type()) {
            case BOOL -> new TypedValue(TypedValue.Kind.BOOLEAN,
                    ((data[offset] >> address.bit()) & 1) != 0);
            // Unsigned kinds use the magnitude constructor, so FF FF reads as 65535, while signed
            // kinds use the two's-complement one, so the same bytes read as -1 for INT.
            case BYTE, USINT -> new TypedValue(TypedValue.Kind.UINT8,
                    unsigned(data, offset, 1));
            case SINT -> new TypedValue(TypedValue.Kind.INT8,
                    signed(data, offset, 1));
            case WORD, UINT -> new TypedValue(TypedValue.Kind.UINT16,
                    unsigned(data, offset, 2));
            case INT -> new TypedValue(TypedValue.Kind.INT16,
                    signed(data, offset, 2));
            case DWORD, UDINT -> new TypedValue(TypedValue.Kind.UINT32,
                    unsigned(data, offset, 4));
            case DINT -> new TypedValue(TypedValue.Kind.INT32,
                    signed(data, offset, 4));
            case ULINT -> new TypedValue(TypedValue.Kind.UINT64,
                    unsigned(data, offset, 8));
            case LINT -> new TypedValue(TypedValue.Kind.INT64,
                    signed(data, offset, 8));
            case REAL -> new TypedValue(TypedValue.Kind.FLOAT32,
                    Float.intBitsToFloat(signed(data, offset, 4).intValue()));
            case LREAL -> new TypedValue(TypedValue.Kind.FLOAT64,
                    Double.longBitsToDouble(signed(data, offset, 8).longValue()));
            case CHAR -> new TypedValue(TypedValue.Kind.STRING,
                    new String(data, offset, 1, StandardCharsets.ISO_8859_1));
            case STRING -> {
                // Byte 0 is the declared maximum and byte 1 the actual length; clamping to the
                // address length keeps the read inside the checked span even when the CPU reports
                // more.
                int actual = Math.min(data[offset + 1] & 0xff, address.length());
                yield new TypedValue(TypedValue.Kind.STRING,
                        new String(data, offset + 2, actual,
                                StandardCharsets.ISO_8859_1));
            }
        };
    }

    /**
     * Encodes a value for the address. The value is converted to the
     * address's kind via the SDK coercion rules.
     */
    static byte[] encode(S7Address address, TypedValue input)
            throws Values.ConversionException {
        // The casts below expect convert to yield a Boolean, BigInteger, Float, Double or String
        // matching the address kind.
        TypedValue value = Values.convert(input, address.kind());
        return switch (address.type()) {
            case BOOL -> new byte[]{(byte) ((Boolean) value.data() ? 1 : 0)};
            case BYTE, USINT, SINT -> integer((BigInteger) value.data(), 1);
            case WORD, UINT, INT -> integer((BigInteger) value.data(), 2);
            case DWORD, UDINT, DINT -> integer((BigInteger) value.data(), 4);
            case ULINT, LINT -> integer((BigInteger) value.data(), 8);
            case REAL -> integer(BigInteger.valueOf(
                    Float.floatToIntBits((Float) value.data())), 4);
            case LREAL -> integer(BigInteger.valueOf(
                    Double.doubleToLongBits((Double) value.data())), 8);
            case CHAR -> {
                byte[] text = latin1((String) value.data());
                if (text.length != 1) {
                    throw new Values.ConversionException(
                            "CHAR takes exactly one character");
                }
                yield text;
            }
            case STRING -> {
                byte[] text = latin1((String) value.data());
                if (text.length > address.length()) {
                    throw new Values.ConversionException("Text longer than the STRING length "
                            + address.length());
                }
                // The buffer spans the full declared length, so bytes after the text stay zero:
                // "ABC" for STRING30.20 gives 20, 3, the three bytes and 17 zeros.
                byte[] out = new byte[address.byteLength()];
                out[0] = (byte) address.length();
                out[1] = (byte) text.length;
                System.arraycopy(text, 0, out, 2, text.length);
                yield out;
            }
        };
    }

    private static byte[] latin1(String text) throws Values.ConversionException {
        for (int i = 0; i < text.length(); i++) {
            // Checked up front because getBytes with ISO-8859-1 silently replaces an unmappable
            // character with '?' instead of failing.
            if (text.charAt(i) > 0xFF) {
                throw new Values.ConversionException(
                        "S7 strings hold Latin-1 characters only");
            }
        }
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static BigInteger unsigned(byte[] data, int offset, int length) {
        return new BigInteger(1, Arrays.copyOfRange(data, offset, offset + length));
    }

    private static BigInteger signed(byte[] data, int offset, int length) {
        return new BigInteger(Arrays.copyOfRange(data, offset, offset + length));
    }

    /**
     * Big-endian fixed-width encoding of either signed or unsigned
     * integers: takes the low {@code length} bytes, padding with the
     * sign — two's-complement for negatives too.
     */
    private static byte[] integer(BigInteger value, int length) {
        byte[] raw = value.toByteArray();   // big-endian, sign byte first iff needed
        byte[] out = new byte[length];
        byte pad = (byte) (value.signum() < 0 ? 0xFF : 0x00);
        // Copies the low length bytes and fills missing leading ones with pad: -2 is FE and at
        // length 2 becomes FF FE, while 65535 is 00 FF FF and at length 2 drops the sign byte to
        // give FF FF.
        for (int i = 0; i < length; i++) {
            int source = raw.length - length + i;
            out[i] = source < 0 ? pad : raw[source];
        }
        return out;
    }
}
