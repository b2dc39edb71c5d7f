/*
 * Reads and writes Parquet value encodings, all little-endian. Decoding goes through Input, a
 * bounded cursor, and values() picks the reader for an encoding: plain, dictionary lookup over
 * hybrid indices, boolean RLE, the DELTA family or BYTE_STREAM_SPLIT. The DELTA_BYTE_ARRAY reader
 * chains into the DELTA_LENGTH_BYTE_ARRAY reader, and both begin with the DELTA_BINARY_PACKED
 * reader. Encoding goes the other way: varint, rle, hybrid and plain build byte arrays in a
 * ByteArrayOutputStream. A dictionary encoding needs the dictionary values decoded earlier by the
 * caller; apart from that, no state is shared between calls.
 */
package com.rennerio.scadaops.pipelines;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Parquet's value encodings: PLAIN, dictionaries, RLE/bit-packing hybrid, bit
 * packing, the three DELTA encodings and BYTE_STREAM_SPLIT. Both directions
 * live here.
 * <p>
 * Everything is little-endian (Parquet's convention). Int96 is exposed as
 * raw bytes.
 */
final class ParquetEncodings {

    private ParquetEncodings() {
    }

    /**
     * Physical type codes, matching Parquet's Type enum; plain(), plainValue() and
     * byteStreamSplit() switch on them.
     */
    static final int BOOLEAN = 0;
    static final int INT32 = 1;
    static final int INT64 = 2;
    static final int INT96 = 3;
    static final int FLOAT = 4;
    static final int DOUBLE = 5;
    static final int BYTE_ARRAY = 6;
    static final int FIXED_LEN_BYTE_ARRAY = 7;

    /**
     * Encoding codes, matching Parquet's Encoding enum. Value 1 has no constant here, so values()
     * rejects it through its default branch.
     */
    static final int PLAIN = 0;
    static final int PLAIN_DICTIONARY = 2;
    static final int RLE = 3;
    static final int BIT_PACKED = 4;
    static final int DELTA_BINARY_PACKED = 5;
    static final int DELTA_LENGTH_BYTE_ARRAY = 6;
    static final int DELTA_BYTE_ARRAY = 7;
    static final int RLE_DICTIONARY = 8;
    static final int BYTE_STREAM_SPLIT = 9;

    /** A little-endian cursor over a window of the file. */
    static final class Input {
        /**
         * The window set by the constructor bounds every read, and each read moves the position
         * forward.
         */
        final ByteBuffer buffer;

        Input(byte[] bytes, int offset, int length) {
            // wrap() leaves the array offset at 0 and puts the position at offset, so remaining()
            // equals length, and slice() can use arrayOffset() plus position() as an absolute
            // index.
            this.buffer = ByteBuffer.wrap(bytes, offset, length).order(ByteOrder.LITTLE_ENDIAN);
        }

        int remaining() {
            return buffer.remaining();
        }

        /**
         * Masking turns the signed byte into 0..255.
         */
        int u8() {
            need(1);
            return buffer.get() & 0xFF;
        }

        int i32() {
            need(4);
            return buffer.getInt();
        }

        /**
         * need() runs before the allocation, so a huge length taken from the data throws instead
         * of allocating.
         */
        byte[] bytes(int n) {
            if (n < 0) {
                throw new IllegalArgumentException("negative Parquet length");
            }
            need(n);
            byte[] out = new byte[n];
            buffer.get(out);
            return out;
        }

        /**
         * Unsigned LEB128: each byte gives 7 bits, low bits first, and a set high bit means more
         * bytes follow. Example: 0x96 0x01 gives 0x16 | 1<<7 = 150. An eleventh continuation byte
         * throws.
         */
        long varint() {
            long result = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                int b = u8();
                result |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) {
                    return result;
                }
            }
            throw new IllegalArgumentException("Parquet varint is too long");
        }

        long zigzag() {
            long n = varint();
            // Zigzag decoding maps 0,1,2,3 to 0,-1,1,-2. Example: n=3 gives 1 ^ -1 = -2.
            return (n >>> 1) ^ -(n & 1);
        }

        Input slice(int n) {
            need(n);
            // The sub-cursor shares the backing array and covers the next n bytes. The parent then
            // skips those bytes, so its reading resumes after the slice however much of the slice
            // gets read.
            Input sub = new Input(buffer.array(), buffer.arrayOffset() + buffer.position(), n);
            buffer.position(buffer.position() + n);
            return sub;
        }

        private void need(int n) {
            if (buffer.remaining() < n) {
                throw new IllegalArgumentException("Parquet data ends early");
            }
        }
    }

    /** Bits needed to hold values up to maxValue. */
    static int bitWidth(long maxValue) {
        // Examples: 0 gives 0, 5 gives 3, 8 gives 4; a negative value gives 64.
        return 64 - Long.numberOfLeadingZeros(maxValue);
    }

    // ==================== RLE / bit-packing hybrid ====================

    /**
     * Values of bitWidth bits each, least significant bit first - the packing
     * used by the hybrid and the DELTA miniblocks.
     */
    static long[] unpack(byte[] packed, int bitWidth, int count) {
        // bit is one cursor that runs across all values. Bit b of a value comes from byte bit>>>3
        // at position bit&7. Example: byte 0x88 at width 3 gives 0 and then 1.
        long[] out = new long[count];
        long bit = 0;
        for (int i = 0; i < count; i++) {
            long value = 0;
            for (int b = 0; b < bitWidth; b++) {
                int at = (int) (bit >>> 3);
                // If the bytes run out partway through, the values already done are kept, the
                // partial value is dropped and the remaining entries stay 0.
                if (at >= packed.length) {
                    return out;
                }
                if (((packed[at] >>> (bit & 7)) & 1) != 0) {
                    value |= 1L << b;
                }
                bit++;
            }
            out[i] = value;
        }
        return out;
    }

    /** Hybrid levels/dictionary indices: repeated runs and bit-packed groups of 8. */
    static int[] hybrid(Input in, int bitWidth, int count) {
        int[] out = new int[count];
        if (bitWidth == 0) {
            // Nothing to store: either every value is 0, or the page is empty.
            return out;
        }
        // Decoded values are stored in an int array, so widths above 32 are refused.
        if (bitWidth > 32) {
            throw new IllegalArgumentException("Parquet bit width over 32");
        }
        int produced = 0;
        // A repeated value takes ceil(bitWidth/8) bytes: one byte for width 3, two bytes for width
        // 9.
        int runBytes = (bitWidth + 7) / 8;
        while (produced < count) {
            long header = in.varint();
            // If the header's low bit is 0, the header holds a repeated run of header>>>1 copies;
            // if it is 1, it holds header>>>1 bit-packed groups of 8 values.
            if ((header & 1) == 0) {
                long run = header >>> 1;
                int value = 0;
                for (int i = 0; i < runBytes; i++) {
                    value |= in.u8() << (8 * i);
                }
                // A run longer than the values still needed is cut off at count.
                for (long i = 0; i < run && produced < count; i++) {
                    out[produced++] = value;
                }
            } else {
                long groups = header >>> 1;
                // The values to unpack are capped at what is still needed, rounded up by up to 7.
                // Example: 3 groups (24 values) with 5 still needed unpacks 12. Eight values of w
                // bits fill w bytes, so the groups take groups*bitWidth bytes, capped at what
                // remains in the input.
                long inRun = Math.min(groups * 8, count - produced + 7);
                int byteCount = (int) Math.min(groups * bitWidth, in.remaining());
                long[] packed = unpack(in.bytes(byteCount), bitWidth, (int) inRun);
                for (int i = 0; i < inRun && produced < count; i++) {
                    out[produced++] = (int) packed[i];
                }
            }
        }
        return out;
    }

    /** Repeated runs only, never bit-packed groups. */
    static byte[] rle(int[] values, int count, int bitWidth) {
        // Each maximal run of equal values becomes a header run<<1 followed by the value in
        // little-endian bytes. Example: [7,7,7,2] at width 3 encodes as 06 07 02 02.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int runBytes = (bitWidth + 7) / 8;
        for (int i = 0; i < count; ) {
            int value = values[i];
            int run = 1;
            while (i + run < count && values[i + run] == value) {
                run++;
            }
            varint(out, (long) run << 1);
            for (int b = 0; b < runBytes; b++) {
                out.write((value >>> (8 * b)) & 0xFF);
            }
            i += run;
        }
        return out.toByteArray();
    }

    /**
     * Encodes values[from, to) in the hybrid format that the reading hybrid() decodes.
     */
    static byte[] hybrid(int[] values, int from, int to, int bitWidth) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = from;
        while (i < to) {
            // A run of eight or more costs one header instead of eight values.
            int run = runLength(values, i, to);
            // At width 0 every value is written as a run, and the run carries no value bytes.
            if (run >= 8 || bitWidth == 0) {
                rleRun(out, values[i], run, bitWidth);
                i += run;
                continue;
            }
            // Otherwise gather literals until the next run is worth breaking for.
            int start = i;
            int groups = 0;
            // Capping groups at 63 keeps the header, at most (63<<1)|1 = 127, to one varint byte.
            // The check for a run of 8 or more is skipped for the first group, so each pass of the
            // outer loop moves forward. A final group may be partial.
            while (i < to && groups < 63) {
                if (groups > 0 && runLength(values, i, to) >= 8) {
                    break;
                }
                i = Math.min(to, i + 8);
                groups++;
            }
            varint(out, ((long) groups << 1) | 1);
            // Example: [1,2,3] at width 2 gives header 0x03, then pack fills 8 slots in 2 bytes:
            // 0x39 0x00.
            out.writeBytes(pack(values, start, i, groups * 8, bitWidth));
        }
        return out.toByteArray();
    }

    /**
     * Counts the equal values starting at at, never fewer than 1.
     */
    private static int runLength(int[] values, int at, int to) {
        int run = 1;
        while (at + run < to && values[at + run] == values[at]) {
            run++;
        }
        return run;
    }

    private static void rleRun(ByteArrayOutputStream out, int value, int run, int bitWidth) {
        varint(out, (long) run << 1);
        int runBytes = (bitWidth + 7) / 8;
        for (int b = 0; b < runBytes; b++) {
            out.write((value >>> (8 * b)) & 0xFF);
        }
    }

    /**
     * The bit order mirrors unpack(). Slots past to are filled with 0. Here slots is always a
     * multiple of 8, so slots*bitWidth/8 bytes hold every bit.
     */
    private static byte[] pack(int[] values, int from, int to, int slots, int bitWidth) {
        byte[] packed = new byte[slots * bitWidth / 8];
        long bit = 0;
        for (int i = 0; i < slots; i++) {
            int value = from + i < to ? values[from + i] : 0;
            for (int b = 0; b < bitWidth; b++) {
                if (((value >>> b) & 1) != 0) {
                    packed[(int) (bit >>> 3)] |= (byte) (1 << (bit & 7));
                }
                bit++;
            }
        }
        return packed;
    }

    /**
     * Writes the reverse of Input.varint, treating the value as unsigned through >>>. Example: 300
     * gives 0xAC 0x02. A negative value takes 10 bytes.
     */
    static void varint(ByteArrayOutputStream out, long value) {
        long v = value;
        while ((v & ~0x7FL) != 0) {
            out.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    // ==================== PLAIN ====================

    /** PLAIN values. BOOLEAN data is a bit stream with no count stored alongside. */
    static List<Object> plain(Input in, int type, int typeLength, int count) {
        // Capping the starting capacity keeps a large count from the data from allocating a huge
        // list up front.
        List<Object> out = new ArrayList<>(Math.min(count, 1 << 16));
        if (type == BOOLEAN) {
            // Booleans are packed LSB first, eight to a byte, with count supplied by the caller,
            // so ceil(count/8) bytes are read.
            byte[] packed = in.bytes((count + 7) / 8);
            for (int i = 0; i < count; i++) {
                out.add(((packed[i >>> 3] >>> (i & 7)) & 1) != 0);
            }
            return out;
        }
        for (int i = 0; i < count; i++) {
            out.add(plainValue(in, type, typeLength));
        }
        return out;
    }

    private static Object plainValue(Input in, int type, int typeLength) {
        return switch (type) {
            case INT32 -> in.i32();
            // The low word is masked so that sign extension cannot set the high bits. Example:
            // without the mask, a low word of -1 would turn every upper bit on.
            case INT64 -> { long low = in.i32() & 0xFFFFFFFFL; yield low | ((long) in.i32() << 32); }
            case FLOAT -> Float.intBitsToFloat(in.i32());
            case DOUBLE -> { long low = in.i32() & 0xFFFFFFFFL; yield Double.longBitsToDouble(low | ((long) in.i32() << 32)); }
            case INT96 -> in.bytes(12);
            // The 4-byte length prefix goes to bytes(), which throws on a negative length.
            case BYTE_ARRAY -> in.bytes(in.i32());
            case FIXED_LEN_BYTE_ARRAY -> in.bytes(typeLength);
            default -> throw new IllegalArgumentException("unknown Parquet type " + type);
        };
    }

    /**
     * Only BOOLEAN, INT64, DOUBLE and BYTE_ARRAY are written; any other type throws. Each element
     * is cast to Boolean, Long, Double or byte[] according to type.
     */
    static byte[] plain(int type, List<Object> values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (type == BOOLEAN) {
            int current = 0;
            for (int i = 0; i < values.size(); i++) {
                if ((Boolean) values.get(i)) {
                    current |= 1 << (i & 7);
                }
                // A byte is written after every eighth flag, and the check below writes any
                // partial last byte. Example: 10 flags give 2 bytes.
                if ((i & 7) == 7) {
                    out.write(current);
                    current = 0;
                }
            }
            if ((values.size() & 7) != 0) {
                out.write(current);
            }
            return out.toByteArray();
        }
        // One scratch buffer serves every value. clear() moves the position back to 0, so each put
        // fills the first 4 or 8 bytes of array(), and only those bytes are copied.
        ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        for (Object v : values) {
            b.clear();
            switch (type) {
                case INT64 -> out.write(b.putLong((Long) v).array(), 0, 8);
                case DOUBLE -> out.write(b.putDouble((Double) v).array(), 0, 8);
                case BYTE_ARRAY -> {
                    byte[] bytes = (byte[]) v;
                    out.write(b.putInt(bytes.length).array(), 0, 4);
                    out.writeBytes(bytes);
                }
                default -> throw new IllegalArgumentException("cannot write Parquet type " + type);
            }
        }
        return out.toByteArray();
    }

    // ==================== DELTA ====================

    /** DELTA_BINARY_PACKED, as signed 64-bit values. */
    static long[] deltaBinaryPacked(Input in, int expected) {
        // The header holds the block size, the miniblocks per block, the total value count and the
        // first value as zigzag.
        long blockSize = in.varint();
        long miniblocks = in.varint();
        long total = in.varint();
        long first = in.zigzag();
        // Rules checked: the block is a multiple of 128 and at most 2^20; miniblocks are 1..1024
        // and divide the block evenly; each miniblock holds a multiple of 32 values. Example:
        // 128/4 = 32 passes.
        if (blockSize <= 0 || blockSize > (1 << 20) || blockSize % 128 != 0
                || miniblocks <= 0 || miniblocks > 1024 || blockSize % miniblocks != 0
                || (blockSize / miniblocks) % 32 != 0) {
            throw new IllegalArgumentException("invalid DELTA_BINARY_PACKED header");
        }
        // Checking against the caller's count before allocating keeps the array size tied to it.
        if (total != expected) {
            throw new IllegalArgumentException("DELTA_BINARY_PACKED holds the wrong number of values");
        }
        int perBlock = (int) (blockSize / miniblocks);
        long[] out = new long[(int) total];
        if (total == 0) {
            return out;
        }
        out[0] = first;
        int filled = 1;
        long last = first;
        while (filled < total) {
            // Each block starts with a zigzag minimum delta and one width byte per miniblock. All
            // width bytes are read, even for miniblocks past the last value.
            long minDelta = in.zigzag();
            int[] widths = new int[(int) miniblocks];
            for (int i = 0; i < miniblocks; i++) {
                widths[i] = in.u8();
            }
            for (int i = 0; i < miniblocks && filled < total; i++) {
                if (widths[i] > 64) {
                    throw new IllegalArgumentException("DELTA bit width over 64");
                }
                // A whole miniblock is consumed even when fewer values remain. Example: 32 values
                // at width 5 take 20 bytes.
                int byteCount = perBlock * widths[i] / 8;
                long[] deltas = unpack(in.bytes(byteCount), widths[i], (int) Math.min(perBlock, total - filled));
                for (int j = 0; j < perBlock && filled < total; j++) {
                    // Long addition wraps on overflow. Example: first 7, minDelta -2, deltas [0,3]
                    // give 5 and then 6.
                    last = last + minDelta + deltas[j];
                    out[filled++] = last;
                }
            }
        }
        return out;
    }

    /** DELTA_LENGTH_BYTE_ARRAY: the lengths, then all the bytes end to end. */
    static List<Object> deltaLengthByteArray(Input in, int count) {
        // The bytes of the values follow the lengths block directly in the same input.
        long[] lengths = deltaBinaryPacked(in, count);
        List<Object> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            out.add(in.bytes((int) lengths[i]));
        }
        return out;
    }

    /** DELTA_BYTE_ARRAY: how much to keep from the previous value, then the rest. */
    static List<Object> deltaByteArray(Input in, int count) {
        // Prefix lengths come first, then the suffixes in DELTA_LENGTH_BYTE_ARRAY form. Example:
        // "apple" then "apply" are stored as prefixes 0 and 4 with suffixes "apple" and "y".
        long[] prefixes = deltaBinaryPacked(in, count);
        List<Object> suffixes = deltaLengthByteArray(in, count);
        List<Object> out = new ArrayList<>(count);
        // previous starts empty, so the first prefix has to be 0.
        byte[] previous = new byte[0];
        for (int i = 0; i < count; i++) {
            byte[] suffix = (byte[]) suffixes.get(i);
            int prefix = (int) prefixes[i];
            if (prefix < 0 || prefix > previous.length) {
                throw new IllegalArgumentException("invalid DELTA_BYTE_ARRAY prefix");
            }
            byte[] value = new byte[prefix + suffix.length];
            System.arraycopy(previous, 0, value, 0, prefix);
            System.arraycopy(suffix, 0, value, prefix, suffix.length);
            out.add(value);
            previous = value;
        }
        return out;
    }

    // ==================== BYTE_STREAM_SPLIT ====================

    /** The i-th byte of every value is stored together; reassemble them in order. */
    static List<Object> byteStreamSplit(Input in, int type, int typeLength, int count) {
        int elementSize = switch (type) {
            case INT32, FLOAT -> 4;
            case INT64, DOUBLE -> 8;
            case FIXED_LEN_BYTE_ARRAY -> typeLength;
            default -> throw new IllegalArgumentException("BYTE_STREAM_SPLIT on type " + type);
        };
        // Stream k holds byte k of every value, count bytes per stream. Example: two FLOATs stored
        // as a0 b0 a1 b1 a2 b2 a3 b3 become a0a1a2a3 b0b1b2b3.
        byte[] streams = in.bytes(elementSize * count);
        byte[] joined = new byte[elementSize * count];
        for (int value = 0; value < count; value++) {
            for (int stream = 0; stream < elementSize; stream++) {
                joined[value * elementSize + stream] = streams[stream * count + value];
            }
        }
        // Once the bytes are interleaved back into place, they are PLAIN data of the same type.
        return plain(new Input(joined, 0, joined.length), type, typeLength, count);
    }

    // ==================== dispatch ====================

    /**
     * Decode {@code count} values of any encoding. A dictionary encoding needs
     * the dictionary that came before it in the column chunk.
     */
    static List<Object> values(Input in, int encoding, int type, int typeLength, int count,
                               List<Object> dictionary) {
        return switch (encoding) {
            case PLAIN -> plain(in, type, typeLength, count);
            case PLAIN_DICTIONARY, RLE_DICTIONARY -> {
                if (dictionary == null) {
                    throw new IllegalArgumentException("no Parquet dictionary page");
                }
                // Dictionary data starts with a one-byte index width, and the hybrid indices
                // follow with no length prefix.
                int width = in.u8();
                int[] indices = hybrid(in, width, count);
                List<Object> out = new ArrayList<>(count);
                for (int index : indices) {
                    if (index < 0 || index >= dictionary.size()) {
                        throw new IllegalArgumentException("Parquet dictionary index out of range");
                    }
                    out.add(dictionary.get(index));
                }
                yield out;
            }
            case RLE -> {
                if (type != BOOLEAN) {
                    throw new IllegalArgumentException("RLE values that are not booleans");
                }
                // Boolean RLE starts with a 4-byte length, then hybrid data at width 1. Slicing
                // keeps the reads inside that length and moves the parent past all of it.
                Input body = in.slice(in.i32());
                List<Object> out = new ArrayList<>(count);
                for (int v : hybrid(body, 1, count)) {
                    out.add(v != 0);
                }
                yield out;
            }
            case DELTA_BINARY_PACKED -> {
                long[] longs = deltaBinaryPacked(in, count);
                List<Object> out = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    // INT32 columns keep the low 32 bits through the cast; every other type stays
                    // Long.
                    out.add(type == INT32 ? (Object) (int) longs[i] : longs[i]);
                }
                yield out;
            }
            case DELTA_LENGTH_BYTE_ARRAY -> deltaLengthByteArray(in, count);
            case DELTA_BYTE_ARRAY -> deltaByteArray(in, count);
            case BYTE_STREAM_SPLIT -> byteStreamSplit(in, type, typeLength, count);
            default -> throw new IllegalArgumentException("Parquet encoding " + encoding + " unsupported");
        };
    }
}
