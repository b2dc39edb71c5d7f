/*
 * Encodes and decodes BACnet tag headers and their content octets to and from byte arrays. Writer
 * appends tag headers and primitive content to a growing buffer, using content() and the static
 * octet helpers for each value kind. Reader walks a fixed slice of a buffer with one cursor:
 * readTag() consumes a header and leaves the cursor on the content, then a typed method consumes
 * exactly that many octets. Callers must read each header before its content, and must consume or
 * skip every primitive's content before the next readTag(), or the following header is read from
 * content octets.
 */
package com.rennerio.scadaops.bacnet;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Minimal BACnet tag codec: just what a BACnet/IP client or server needs to
 * encode and decode APDUs. Application data tags, context-specific tags and
 * opening/closing (constructed) tags are supported.
 */
final class BacnetTags {

    // Application tag numbers.
    static final int NULL = 0;
    static final int BOOLEAN = 1;
    static final int UNSIGNED = 2;
    static final int SIGNED = 3;
    static final int REAL = 4;
    static final int DOUBLE = 5;
    static final int OCTET_STRING = 6;
    static final int CHARACTER_STRING = 7;
    static final int BIT_STRING = 8;
    static final int ENUMERATED = 9;
    static final int DATE = 10;
    static final int TIME = 11;
    static final int OBJECT_ID = 12;

    /** Character-string encoding identifiers used by this codec (UTF-8). */
    static final int CHARSET_UTF8 = 0;

    /**
     * These are values of the low three bits of a tag's first octet: 5 means the length follows in
     * extended form, and 6 or 7 with the context bit set mark an opening or closing tag.
     */
    private static final int LVT_OPENING = 6;
    private static final int LVT_CLOSING = 7;
    private static final int LVT_EXTENDED = 5;

    private BacnetTags() {
    }

    /** A decoded tag header; for primitives {@code length} is the content octet count. */
    record Tag(int number, boolean context, int length, boolean opening, boolean closing) {

        /**
         * Opening and closing tags are excluded so that a constructed element sharing the same
         * number never matches a lookup for a primitive context value.
         */
        boolean isContext(int ctxNumber) {
            return context && !opening && !closing && number == ctxNumber;
        }

        boolean isOpening(int ctxNumber) {
            return opening && number == ctxNumber;
        }

        boolean isClosing(int ctxNumber) {
            return closing && number == ctxNumber;
        }
    }

    // ---- Encoding ----------------------------------------------------------

    /** Appends tagged data to a fresh {@link ByteArrayOutputStream}-backed buffer. */
    static final class Writer {

        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] toByteArray() {
            return out.toByteArray();
        }

        Writer raw(int b) {
            out.write(b);
            return this;
        }

        Writer raw(byte[] bytes) {
            out.writeBytes(bytes);
            return this;
        }

        /**
         * This writes a single octet with no content, for example tag 2 gives (2 << 4) | 0x08 | 6
         * = 0x2E, and closing(2) gives 0x2F; every opening must be followed later by the matching
         * closing or the reader's depth counting fails.
         */
        Writer opening(int tag) {
            first(tag, true, LVT_OPENING);
            return this;
        }

        Writer closing(int tag) {
            first(tag, true, LVT_CLOSING);
            return this;
        }

        /**
         * The value is written in as few octets as it needs, so 300 becomes the two content octets
         * 0x01 0x2C behind header 0x?A with length 2.
         */
        Writer contextUnsigned(int tag, long value) {
            return context(tag, unsignedBytes(value));
        }

        /**
         * Enumerated values share the unsigned octet layout; only the tag number tells them apart.
         */
        Writer contextEnumerated(int tag, long value) {
            return contextUnsigned(tag, value);
        }

        /**
         * Unlike the application boolean, a context boolean carries one content octet (0 or 1),
         * and Reader.contextBoolean requires exactly that length.
         */
        Writer contextBoolean(int tag, boolean value) {
            return context(tag, new byte[]{(byte) (value ? 1 : 0)});
        }

        Writer contextObjectId(int tag, BacnetValue.ObjectId id) {
            return context(tag, objectIdBytes(id));
        }

        /**
         * This writes the content octets verbatim after the header; the caller supplies the
         * already encoded content.
         */
        Writer context(int tag, byte[] content) {
            header(tag, true, content.length);
            out.writeBytes(content);
            return this;
        }

        Writer value(BacnetValue value) {
            // An application boolean has no content octets, so true becomes the single octet 0x11
            // and false becomes 0x10.
            if (value.tag() == BOOLEAN) {
                // Boolean keeps its value in the length/value/type field.
                header(BOOLEAN, false, Boolean.TRUE.equals(value.data()) ? 1 : 0);
                return this;
            }
            byte[] content = content(value);
            header(value.tag(), false, content.length);
            out.writeBytes(content);
            return this;
        }

        /** Tag header for a primitive of {@code length} content octets. */
        private void header(int tag, boolean context, int length) {
            // Lengths 0 to 4 fit directly in the three length bits; 5 and above put the marker 5
            // there and write the real length after the tag octets.
            first(tag, context, length <= 4 ? length : LVT_EXTENDED);
            if (length > 4) {
                writeExtendedLength(length);
            }
        }

        private void first(int tag, boolean context, int lvt) {
            // Tag numbers above 14 put 15 in the high nibble and then the number in a following
            // octet, so tag 20 context gives 0xF8|lvt then 0x14.
            boolean extendedTag = tag > 14;
            out.write(((extendedTag ? 15 : tag) << 4)
                    | (context ? 0x08 : 0)
                    | lvt);
            if (extendedTag) {
                out.write(tag);
            }
        }

        private void writeExtendedLength(int length) {
            // Lengths up to 253 take one octet, up to 65535 take the marker 254 plus two
            // big-endian octets (300 gives 254, 0x01, 0x2C), and larger lengths take 255 plus four
            // octets.
            if (length < 254) {
                out.write(length);
            } else if (length < 65536) {
                out.write(254);
                out.write(length >> 8);
                out.write(length);
            } else {
                out.write(255);
                out.writeBytes(ByteBuffer.allocate(4).putInt(length).array());
            }
        }
    }

    /** Encodes an application value's content octets (tag header excluded). */
    static byte[] content(BacnetValue value) {
        // The data object must already be the boxed type the tag expects (Long for unsigned,
        // signed and enumerated, Float for real, and so on); any other type fails the cast with
        // ClassCastException.
        Object data = value.data();
        return switch (value.tag()) {
            case NULL -> new byte[0];
            case BOOLEAN -> new byte[]{(byte) (Boolean.TRUE.equals(data) ? 1 : 0)};
            case UNSIGNED, ENUMERATED -> unsignedBytes((long) data);
            case SIGNED -> signedBytes((long) data);
            case REAL -> ByteBuffer.allocate(4).putFloat((float) data).array();
            case DOUBLE -> ByteBuffer.allocate(8).putDouble((double) data).array();
            // The array is cloned so later changes to the value's array do not alter the encoded
            // output.
            case OCTET_STRING -> ((byte[]) data).clone();
            case CHARACTER_STRING -> characterString((String) data);
            case BIT_STRING -> bitString((BacnetValue.BitString) data);
            case DATE -> dateBytes((BacnetValue.Date) data);
            case TIME -> timeBytes((BacnetValue.Time) data);
            case OBJECT_ID -> objectIdBytes((BacnetValue.ObjectId) data);
            default -> throw new IllegalArgumentException("Unknown application tag " + value.tag());
        };
    }

    /** Minimal-length big-endian unsigned octets. */
    static byte[] unsignedBytes(long value) {
        // The length grows while the value, compared unsigned, does not fit: 0 gives one octet
        // 0x00, 300 is at least 256 but below 65536 and gives 0x01 0x2C, and any negative long
        // counts as huge and takes all 8 octets.
        int length = 1;
        while (length < 8 && Long.compareUnsigned(value, 1L << (8 * length)) >= 0) {
            length++;
        }
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[length - 1 - i] = (byte) (value >>> (8 * i));
        }
        return out;
    }

    /** Minimal-length big-endian two's-complement octets. */
    static byte[] signedBytes(long value) {
        // The length grows until the value fits the signed range of that many octets: -129 is
        // outside -128..127, fits -32768..32767, and gives 0xFF 0x7F.
        int length = 1;
        while (length < 8) {
            long min = -(1L << (8 * length - 1));
            long max = (1L << (8 * length - 1)) - 1;
            if (value >= min && value <= max) {
                break;
            }
            length++;
        }
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[length - 1 - i] = (byte) (value >>> (8 * i));
        }
        return out;
    }

    private static byte[] characterString(String text) {
        // The first content octet names the character set, and the UTF-8 octets follow, so "ab"
        // encodes as 0x00 0x61 0x62.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[bytes.length + 1];
        out[0] = CHARSET_UTF8;
        System.arraycopy(bytes, 0, out, 1, bytes.length);
        return out;
    }

    private static byte[] bitString(BacnetValue.BitString bits) {
        // The first octet counts the unused low bits of the last octet. For 10 bits that gives two
        // data octets and 16 - 10 = 6 unused. Bit 9 sets 0x80 >> 1 = 0x40 in the second data
        // octet, leftmost bit first, which mirrors Reader.bitString.
        int bytes = (bits.length() + 7) / 8;
        byte[] out = new byte[1 + bytes];
        out[0] = (byte) (bytes * 8 - bits.length());
        for (int i = 0; i < bits.length(); i++) {
            if (bits.get(i)) {
                out[1 + i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        return out;
    }

    private static byte[] dateBytes(BacnetValue.Date date) {
        // An unspecified year is written as 0xFF and a known year as its offset from 1900, so 1990
        // becomes 90. Month, day and day of week pass through as single octets.
        int year = date.year() == BacnetValue.Date.UNSPECIFIED ? 0xFF : date.year() - 1900;
        return new byte[]{(byte) year, (byte) date.month(), (byte) date.day(), (byte) date.dayOfWeek()};
    }

    private static byte[] timeBytes(BacnetValue.Time time) {
        return new byte[]{(byte) time.hour(), (byte) time.minute(), (byte) time.second(), (byte) time.hundredths()};
    }

    static byte[] objectIdBytes(BacnetValue.ObjectId id) {
        // The type takes the top 10 bits and the instance the low 22, so type 8 with instance 1234
        // packs to 33554432 + 1234 = 33555666. The ObjectId range checks keep the two fields from
        // overlapping.
        int raw = (id.type() << 22) | id.instance();
        return ByteBuffer.allocate(4).putInt(raw).array();
    }

    // ---- Decoding ----------------------------------------------------------

    /** Streaming decoder over an APDU body buffer. */
    static final class Reader {

        /**
         * The cursor pos moves forward only, except that peek restores it. The end index is
         * exclusive, and every read is bounded by it rather than by the array length.
         */
        private final byte[] data;
        private int pos;
        private final int end;

        Reader(byte[] data) {
            this(data, 0, data.length);
        }

        /**
         * This lets a Reader decode a slice of a larger frame, for example from an APDU offset up
         * to an exclusive end index.
         */
        Reader(byte[] data, int offset, int end) {
            this.data = data;
            this.pos = offset;
            this.end = end;
        }

        boolean atEnd() {
            return pos >= end;
        }

        int position() {
            return pos;
        }

        /** Peeks the next tag header without consuming it. */
        Tag peek() {
            // The cursor is restored in finally, so even a header that throws while being read
            // leaves the position unchanged for the caller.
            if (atEnd()) {
                return null;
            }
            int saved = pos;
            try {
                return readTag();
            } finally {
                pos = saved;
            }
        }

        /** Reads a tag header; primitive tags leave the reader at the content octets. */
        Tag readTag() {
            // A number of 15 in the high nibble means the real tag number is in the next octet.
            int first = u8();
            int number = first >> 4;
            if (number == 15) {
                number = u8();
            }
            boolean context = (first & 0x08) != 0;
            int lvt = first & 0x07;
            // Opening and closing are recognised only with the context bit set; an application tag
            // with length bits 6 is read as an ordinary primitive of length 6.
            if (context && lvt == LVT_OPENING) {
                return new Tag(number, true, 0, true, false);
            }
            if (context && lvt == LVT_CLOSING) {
                return new Tag(number, true, 0, false, true);
            }
            // Boolean application tag carries the value in the length field.
            if (!context && number == BOOLEAN) {
                // The returned length here is the boolean value, 0 or 1, not an octet count. No
                // content follows, so callers must not skip or read content for it.
                return new Tag(number, false, lvt, false, false);
            }
            int length = lvt == LVT_EXTENDED ? extendedLength() : lvt;
            // Checking against the remaining frame here means later content reads can trust the
            // length. A length of 300 with only 10 octets left fails at once.
            if (length < 0 || length > end - pos) {
                throw new BacnetFormatException("Tag content exceeds the frame");
            }
            return new Tag(number, context, length, false, false);
        }

        private int extendedLength() {
            // The layout mirrors Writer.writeExtendedLength. A value of 254 means two length
            // octets follow, and 255 means four.
            int first = u8();
            if (first < 254) {
                return first;
            }
            if (first == 254) {
                return (u8() << 8) | u8();
            }
            // The first octet is widened to long before the 24-bit shift, so a set top bit gives a
            // large positive value instead of a negative int. That value is then rejected if it
            // exceeds Integer.MAX_VALUE.
            long length = ((long) u8() << 24) | (u8() << 16) | (u8() << 8) | u8();
            if (length > Integer.MAX_VALUE) {
                throw new BacnetFormatException("Tag length too large");
            }
            return (int) length;
        }

        /** Consumes the next tag, requiring it to be opening tag {@code tag}. */
        void expectOpening(int tag) {
            // These methods consume the header even when it does not match, so after the exception
            // the reader is positioned past it.
            Tag t = readTag();
            if (!t.isOpening(tag)) {
                throw new BacnetFormatException("Expected opening tag " + tag);
            }
        }

        void expectClosing(int tag) {
            Tag t = readTag();
            if (!t.isClosing(tag)) {
                throw new BacnetFormatException("Expected closing tag " + tag);
            }
        }

        /**
         * These methods only peek, so the caller can branch on optional elements; they return
         * false at the end of the frame.
         */
        boolean nextIsOpening(int tag) {
            Tag t = peek();
            return t != null && t.isOpening(tag);
        }

        boolean nextIsClosing(int tag) {
            Tag t = peek();
            return t != null && t.isClosing(tag);
        }

        boolean nextIsContext(int tag) {
            Tag t = peek();
            return t != null && t.isContext(tag);
        }

        /** Reads unsigned content of the next context tag {@code tag}. */
        long contextUnsigned(int tag) {
            Tag t = readTag();
            if (!t.isContext(tag)) {
                throw new BacnetFormatException("Expected context tag " + tag);
            }
            return unsigned(t.length());
        }

        /** Reads the next context unsigned if present, else null. */
        java.lang.Long optionalContextUnsigned(int tag) {
            // The result is null when the next tag is absent or is any other tag; the boxed Long
            // lets callers tell absence from zero.
            return nextIsContext(tag) ? contextUnsigned(tag) : null;
        }

        boolean contextBoolean(int tag) {
            Tag t = readTag();
            // The length must be exactly 1, the single content octet written by
            // Writer.contextBoolean.
            if (!t.isContext(tag) || t.length() != 1) {
                throw new BacnetFormatException("Expected context boolean " + tag);
            }
            return u8() != 0;
        }

        BacnetValue.ObjectId contextObjectId(int tag) {
            Tag t = readTag();
            // An object identifier always takes four octets, the 10-bit type and 22-bit instance
            // layout decoded by objectId().
            if (!t.isContext(tag) || t.length() != 4) {
                throw new BacnetFormatException("Expected context object identifier " + tag);
            }
            return objectId();
        }

        /** Reads the next application-tagged value in full. */
        BacnetValue value() {
            Tag t = readTag();
            // Context and constructed tags are rejected here, so callers expecting a choice of
            // encodings must peek first.
            if (t.context() || t.opening() || t.closing()) {
                throw new BacnetFormatException("Expected an application tag");
            }
            return applicationContent(t);
        }

        /** Reads application values until the closing tag {@code tag} is consumed. */
        java.util.List<BacnetValue> valuesUntilClosing(int tag) {
            // Each element gets exactly one list slot. An element that is not a flat application
            // value becomes a CONSTRUCTED placeholder, so positions in the list still match
            // positions in the encoded sequence.
            java.util.List<BacnetValue> values = new java.util.ArrayList<>();
            while (true) {
                Tag t = peek();
                // Running out of frame before the closing tag is an error rather than a short
                // list.
                if (t == null) {
                    throw new BacnetFormatException("Missing closing tag " + tag);
                }
                if (t.isClosing(tag)) {
                    readTag();
                    return values;
                }
                // A closing tag with a different number also reaches this branch, and
                // skipConstructed then throws "Unexpected closing tag".
                if (t.context() || t.opening() || t.closing()) {
                    // A context-tagged or nested constructed element: skip it whole;
                    // only flat application elements are decoded.
                    skipConstructed();
                    values.add(new BacnetValue(BacnetValue.CONSTRUCTED, null));
                    continue;
                }
                values.add(value());
            }
        }

        /** Skips one element whole: a tag and, if opening, everything to its closing. */
        void skipConstructed() {
            Tag t = readTag();
            // The depth counter treats nested opening and closing tags alike whatever their
            // number. Skipping therefore ends at the closing tag that balances the first opening,
            // not necessarily one with the same number.
            if (t.opening()) {
                int depth = 1;
                while (depth > 0) {
                    Tag inner = readTag();
                    if (inner.opening()) {
                        depth++;
                    } else if (inner.closing()) {
                        depth--;
                    } else if (!inner.context() && inner.number() == BOOLEAN) {
                        continue;   // value-less primitive
                    } else {
                        skip(inner.length());
                    }
                }
            } else if (t.closing()) {
                throw new BacnetFormatException("Unexpected closing tag");
            } else if (!t.context() && t.number() == BOOLEAN) {
                // The boolean's value lives in the tag itself; no content.
            } else {
                skip(t.length());
            }
        }

        private void skip(int length) {
            if (length > end - pos) {
                throw new BacnetFormatException("Truncated content");
            }
            pos += length;
        }

        private BacnetValue applicationContent(Tag t) {
            int length = t.length();
            return switch (t.number()) {
                case NULL -> new BacnetValue(NULL, null);
                case BOOLEAN -> new BacnetValue(BOOLEAN, length != 0);
                case UNSIGNED -> new BacnetValue(UNSIGNED, unsigned(length));
                case SIGNED -> new BacnetValue(SIGNED, signed(length));
                case REAL -> new BacnetValue(REAL, Float.intBitsToFloat((int) fixed(length, 4)));
                case DOUBLE -> new BacnetValue(DOUBLE, Double.longBitsToDouble(fixed(length, 8)));
                case OCTET_STRING -> new BacnetValue(OCTET_STRING, bytes(length));
                case CHARACTER_STRING -> new BacnetValue(CHARACTER_STRING, characterString(length));
                case BIT_STRING -> new BacnetValue(BIT_STRING, bitString(length));
                case ENUMERATED -> new BacnetValue(ENUMERATED, unsigned(length));
                case DATE -> new BacnetValue(DATE, date(length));
                case TIME -> new BacnetValue(TIME, time(length));
                case OBJECT_ID -> {
                    if (length != 4) {
                        throw new BacnetFormatException("Object identifier must be 4 octets");
                    }
                    yield new BacnetValue(OBJECT_ID, objectId());
                }
                default -> throw new BacnetFormatException("Reserved application tag " + t.number());
            };
        }

        /**
         * Between 1 and 8 octets are accumulated big-endian. Eight octets with the top bit set
         * give a negative long that callers treat as unsigned, as BacnetValue.toString does.
         */
        long unsigned(int length) {
            if (length < 1 || length > 8) {
                throw new BacnetFormatException("Bad unsigned length");
            }
            long value = 0;
            for (int i = 0; i < length; i++) {
                value = (value << 8) | u8();
            }
            return value;
        }

        private long signed(int length) {
            if (length < 1 || length > 8) {
                throw new BacnetFormatException("Bad signed length");
            }
            // Casting the first octet to byte sign-extends it: 0xFF 0x7F gives -1, then (-1 << 8)
            // | 0x7F = -129, the inverse of signedBytes.
            long value = (byte) u8();
            for (int i = 1; i < length; i++) {
                value = (value << 8) | u8();
            }
            return value;
        }

        /**
         * The exact octet count is required. REAL reads 4 octets whose int bits become the float,
         * and DOUBLE reads 8 octets whose long bits become the double.
         */
        private long fixed(int length, int expected) {
            if (length != expected) {
                throw new BacnetFormatException("Expected " + expected + " octets, got " + length);
            }
            long value = 0;
            for (int i = 0; i < length; i++) {
                value = (value << 8) | u8();
            }
            return value;
        }

        /**
         * The octets are copied out, so the returned array does not share storage with the frame.
         */
        private byte[] bytes(int length) {
            if (length > end - pos) {
                throw new BacnetFormatException("Truncated content");
            }
            byte[] out = new byte[length];
            System.arraycopy(data, pos, out, 0, length);
            pos += length;
            return out;
        }

        private String characterString(int length) {
            if (length < 1) {
                throw new BacnetFormatException("Character string without a character set");
            }
            // The character set octet is part of the tag length, so the text itself is length - 1
            // octets. Set 0 decodes as UTF-8, 4 as UTF-16BE and 5 as ISO-8859-1; any other set is
            // rejected after its octets are consumed.
            int charset = u8();
            byte[] bytes = bytes(length - 1);
            Charset cs = switch (charset) {
                case CHARSET_UTF8 -> StandardCharsets.UTF_8;
                case 4 -> StandardCharsets.UTF_16BE;
                case 5 -> StandardCharsets.ISO_8859_1;
                default -> throw new BacnetFormatException(
                        "Unsupported character set " + charset);
            };
            return new String(bytes, cs);
        }

        private BacnetValue.BitString bitString(int length) {
            if (length < 1) {
                throw new BacnetFormatException("Bit string without the unused-bits octet");
            }
            int unused = u8();
            // An unused count above 7 cannot describe one octet, and with no data octets any
            // nonzero count would make the bit count negative.
            if (unused > 7 || (length == 1 && unused != 0)) {
                throw new BacnetFormatException("Bad unused bit count");
            }
            byte[] bytes = bytes(length - 1);
            int bits = bytes.length * 8 - unused;
            // Bits are packed into a long mask, so more than 64 would not fit, for example 9 data
            // octets with 0 unused give 72.
            if (bits > 64) {
                throw new BacnetFormatException("Bit strings longer than 64 bits unsupported");
            }
            long mask = 0;
            // Bit i is the i-th bit from the left of the data octets, stored at mask bit i,
            // matching the BitString.get layout that Writer's bitString reads.
            for (int i = 0; i < bits; i++) {
                if ((bytes[i / 8] & (0x80 >> (i % 8))) != 0) {
                    mask |= 1L << i;
                }
            }
            return new BacnetValue.BitString(bits, mask);
        }

        private BacnetValue.Date date(int length) {
            if (length != 4) {
                throw new BacnetFormatException("Date must be 4 octets");
            }
            // The year octet 0xFF maps back to -1 (Date.UNSPECIFIED) and any other value is offset
            // by 1900, so 90 reads as 1990; month, day and day of week are kept as raw octets,
            // including 0xFF.
            int year = u8();
            return new BacnetValue.Date(year == 0xFF ? -1 : year + 1900,
                    u8(), u8(), u8());
        }

        private BacnetValue.Time time(int length) {
            if (length != 4) {
                throw new BacnetFormatException("Time must be 4 octets");
            }
            return new BacnetValue.Time(u8(), u8(), u8(), u8());
        }

        private BacnetValue.ObjectId objectId() {
            // The first octet is widened to long so the 32-bit value stays positive. The top 10
            // bits give the type and the low 22 bits give the instance: 33555666 yields type 8 and
            // instance 1234.
            long raw = ((long) u8() << 24) | (u8() << 16) | (u8() << 8) | u8();
            return new BacnetValue.ObjectId((int) (raw >>> 22), (int) (raw & ((1 << 22) - 1)));
        }

        private int u8() {
            // Every single-octet read goes through this bounds check against the slice end, which
            // turns any overrun into BacnetFormatException rather than an array index error or a
            // read of octets past the slice.
            if (pos >= end) {
                throw new BacnetFormatException("Truncated frame");
            }
            return data[pos++] & 0xFF;
        }
    }
}
