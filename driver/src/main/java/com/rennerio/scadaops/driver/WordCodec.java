/*
 * Turns the 16-bit words read from a word-addressed PLC into typed values and back. Numbers of
 * two or four words are joined in the configured word order; strings hold two Latin-1 characters
 * per word, in the byte order the PLC family uses, and end at the first NUL.
 */
package com.rennerio.scadaops.driver;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigInteger;

/**
 * Decodes and encodes the words of one {@link WordAddress}.
 */
public final class WordCodec {

    private WordCodec() {
    }

    /** Word order of values longer than one word. */
    public enum WordOrder {
        /** The low word at the lower address. */
        CDAB,
        /** The high word at the lower address. */
        ABCD
    }

    /**
     * How a PLC family lays values out in words.
     *
     * @param wordOrder    order of the words of 32- and 64-bit values
     * @param lowByteFirst whether a string's first character sits in the low byte of its word
     */
    public record Layout(WordOrder wordOrder, boolean lowByteFirst) {
    }

    /**
     * Decodes the address's value from {@code words}, starting at {@code offset}.
     *
     * @throws Values.ConversionException when the words do not hold the whole value
     */
    public static TypedValue decode(WordAddress address, int[] words, int offset, Layout layout)
            throws Values.ConversionException {
        WordType type = address.type();
        int count = type.words(address.length());
        if (offset < 0 || offset + count > words.length) {
            throw new Values.ConversionException("Response too short for " + address.canonical());
        }
        if (type == WordType.BOOL) {
            return new TypedValue(TypedValue.Kind.BOOLEAN, ((words[offset] >> address.bit()) & 1) == 1);
        }
        if (type == WordType.STRING) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < address.length(); i++) {
                int word = words[offset + i / 2];
                boolean low = (i % 2 == 0) == layout.lowByteFirst();
                char c = (char) (low ? word & 0xFF : (word >> 8) & 0xFF);
                if (c == 0) {
                    break;
                }
                text.append(c);
            }
            return new TypedValue(TypedValue.Kind.STRING, text.toString());
        }
        long bits = 0;
        for (int i = 0; i < count; i++) {
            // Word i in significance order, 0 being the lowest.
            int at = layout.wordOrder() == WordOrder.CDAB ? i : count - 1 - i;
            bits |= (long) (words[offset + at] & 0xFFFF) << (16 * i);
        }
        return switch (type) {
            case INT -> new TypedValue(type.kind(), BigInteger.valueOf((short) bits));
            case DINT -> new TypedValue(type.kind(), BigInteger.valueOf((int) bits));
            case LINT -> new TypedValue(type.kind(), BigInteger.valueOf(bits));
            case UINT, UDINT -> new TypedValue(type.kind(), BigInteger.valueOf(bits));
            case ULINT -> new TypedValue(type.kind(), new BigInteger(Long.toUnsignedString(bits)));
            case REAL -> new TypedValue(type.kind(), Float.intBitsToFloat((int) bits));
            case LREAL -> new TypedValue(type.kind(), Double.longBitsToDouble(bits));
            default -> throw new Values.ConversionException("Cannot decode " + type);
        };
    }

    /**
     * The words that hold {@code value} at the address; a BOOL is written as a bit, not here.
     *
     * @throws Values.ConversionException when the value does not convert to the address's type
     */
    public static int[] encode(WordAddress address, TypedValue value, Layout layout)
            throws Values.ConversionException {
        WordType type = address.type();
        if (type == WordType.BOOL) {
            throw new Values.ConversionException("A BOOL is written as a bit");
        }
        TypedValue converted = Values.convert(value, type.kind());
        int[] words = new int[type.words(address.length())];
        if (type == WordType.STRING) {
            String text = (String) converted.data();
            if (text.length() > address.length()) {
                throw new Values.ConversionException("Text longer than " + address.length());
            }
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // A NUL would end the text early when read back, and above 255 there is no byte.
                if (c == 0 || c > 255) {
                    throw new Values.ConversionException("STRING holds single-byte characters only");
                }
                boolean low = (i % 2 == 0) == layout.lowByteFirst();
                words[i / 2] |= low ? c : c << 8;
            }
            return words;
        }
        long bits = switch (type) {
            case REAL -> Float.floatToRawIntBits((Float) converted.data());
            case LREAL -> Double.doubleToRawLongBits((Double) converted.data());
            default -> ((BigInteger) converted.data()).longValue();
        };
        for (int i = 0; i < words.length; i++) {
            int at = layout.wordOrder() == WordOrder.CDAB ? i : words.length - 1 - i;
            words[at] = (int) (bits >>> (16 * i)) & 0xFFFF;
        }
        return words;
    }
}
