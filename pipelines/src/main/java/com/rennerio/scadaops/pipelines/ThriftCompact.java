/*
 * Encodes and decodes structs in the Thrift compact protocol without generated classes. Reader
 * walks a byte range once and returns each struct as a map from field id to a Long, Boolean,
 * Double, byte array, list or nested map, with maps flattened into key-value lists. The static
 * accessors then pick typed fields out of such a map, falling back or failing when a field is
 * absent or of another type. Struct is the writing side: callers add fields in the order they
 * should appear, and write turns them into header bytes, zig-zag varints and length-prefixed
 * bytes, ending in a STOP byte.
 */
package com.rennerio.scadaops.pipelines;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A reader and writer for the Thrift compact protocol, as used by Parquet.
 *
 * <p>It is not a general Thrift implementation: it reads to a struct it does not know
 * and keeps the fields by id, rather than generating classes from the schema.
 */
final class ThriftCompact {

    /**
     * For a field, the type code sits in the low nibble of the header byte; a boolean field's
     * value is its type code, so no payload follows it.
     */
    static final int BOOL_TRUE = 1;
    static final int BOOL_FALSE = 2;
    static final int BYTE = 3;
    static final int I16 = 4;
    static final int I32 = 5;
    static final int I64 = 6;
    static final int DOUBLE = 7;
    static final int BINARY = 8;
    static final int LIST = 9;
    static final int SET = 10;
    static final int MAP = 11;
    static final int STRUCT = 12;

    private ThriftCompact() {}

    /**
     * Limits how many structs, lists and maps may be open at once during one read, so deeply
     * nested input fails with an exception instead of deep recursion.
     */
    private static final int MAX_DEPTH = 32;

    /** A struct keeps its fields by id: the names live in code, not in the file. */
    static final class Reader {

        private final ByteBuffer in;
        private int depth;

        Reader(byte[] bytes, int offset, int length) {
            // Byte order matters only for doubles, which are stored as eight little-endian bytes;
            // every other value is read byte by byte.
            this.in = ByteBuffer.wrap(bytes, offset, length).order(ByteOrder.LITTLE_ENDIAN);
        }

        int position() { return in.position(); }

        /** Reads a struct whose shape is not known in advance. */
        Map<Integer, Object> struct() {
            if (++depth > MAX_DEPTH) {
                throw new IllegalArgumentException("Thrift nesting is too deep");
            }
            Map<Integer, Object> fields = new LinkedHashMap<>();
            // Field ids are relative to the previous field of this same struct, so every struct,
            // nested ones included, starts from zero.
            int last = 0;
            while (true) {
                int header = u8();
                if (header == 0) break;                      // STOP
                int type = header & 0x0F;
                // Example: header 0x15 gives delta 1 and type 5 (I32), so after the start the
                // field id is 1.
                int delta = header >>> 4;
                // A field id either follows as a delta or, written when the delta would
                // not fit in the header, as a full zig-zag i16 of its own.
                int id = delta != 0 ? last + delta
                        : (int) (short) zigzag(varint());
                last = id;
                fields.put(id, type == BOOL_TRUE ? Boolean.TRUE
                      : type == BOOL_FALSE ? Boolean.FALSE
                      : value(type));
            }
            depth--;
            return fields;
        }

        private Object value(int type) {
            return switch (type) {
                // A byte is read signed and widened, so 0xFF becomes -1L; every integer type comes
                // back as a long.
                case BYTE -> (long) in.get();
                // I16, I32 and I64 share one encoding, a zig-zag varint, and are not checked
                // against their declared width.
                case I16, I32, I64 -> zigzag(varint());
                case DOUBLE -> {
                    if (in.remaining() < 8) {
                        throw new IllegalArgumentException("Thrift data ends early");
                    }
                    yield in.getDouble();
                }
                case BINARY -> binary();
                case LIST, SET -> list();
                case MAP -> map();
                case STRUCT -> struct();
                default -> throw new IllegalArgumentException("unknown Thrift type " + type);
            };
        }

        private byte[] binary() {
            long size = varint();
            // The length is checked against the bytes left before the array is allocated, so a
            // corrupt length cannot ask for more memory than the input holds.
            if (size < 0 || size > in.remaining()) {
                throw new IllegalArgumentException("Thrift binary runs past the end");
            }
            byte[] out = new byte[(int) size];
            in.get(out);
            return out;
        }

        private List<Object> list() {
            if (++depth > MAX_DEPTH) {
                throw new IllegalArgumentException("Thrift nesting is too deep");
            }
            int header = u8();
            // The header packs the element count in the high nibble and the element type in the
            // low one; a count nibble of 15 means the real count follows as a varint.
            long size = header >>> 4;
            int type = header & 0x0F;
            if (size == 15) size = varint();
            // Every element takes at least one byte, so a count above the remaining bytes cannot
            // be valid and is rejected before the list is sized.
            if (size < 0 || size > in.remaining()) {
                throw new IllegalArgumentException("Thrift list is larger than its bytes");
            }
            List<Object> items = new ArrayList<>((int) size);
            for (long i = 0; i < size; i++) {
                // A boolean inside a list is a whole byte, not a value in the header.
                if (type == BOOL_TRUE || type == BOOL_FALSE) items.add(u8() == 1);
                else items.add(value(type));
            }
            depth--;
            return items;
        }

        /** Reads a map as a flat list of key, value, key, value. */
        private List<Object> map() {
            if (++depth > MAX_DEPTH) {
                throw new IllegalArgumentException("Thrift nesting is too deep");
            }
            long size = varint();
            if (size < 0 || size > in.remaining()) {
                throw new IllegalArgumentException("Thrift map is larger than its bytes");
            }
            List<Object> pairs = new ArrayList<>();
            // An empty map is only its zero size, with no key-and-value type byte after it.
            if (size == 0) {
                depth--;
                return pairs;
            }
            // High nibble is the key type and low nibble the value type, shared by every pair.
            int types = u8();
            for (long i = 0; i < size; i++) {
                pairs.add(value(types >>> 4));
                pairs.add(value(types & 0x0F));
            }
            depth--;
            return pairs;
        }

        private int u8() {
            if (!in.hasRemaining()) {
                throw new IllegalArgumentException("Thrift data ends early");
            }
            return in.get() & 0xFF;
        }

        private long varint() {
            long result = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                int b = u8();
                // Seven payload bits per byte, least significant group first, continuing while the
                // high bit is set: 0xAC 0x02 decodes to 44 + 2·128 = 300.
                result |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return result;
            }
            // Ten bytes already cover 64 bits, so a continuation bit on the tenth byte means the
            // input is malformed.
            throw new IllegalArgumentException("Thrift varint is too long");
        }

        private static long zigzag(long n) {
            // Undoes zig-zag: 0→0, 1→-1, 2→1, 3→-2.
            return (n >>> 1) ^ -(n & 1);
        }
    }

    /** Reads one struct. */
    static Map<Integer, Object> read(byte[] bytes, int offset, int length) {
        // Bytes after the struct's STOP byte within the range are neither read nor checked.
        return new Reader(bytes, offset, length).struct();
    }

    /** Builds and writes a struct. */
    static final class Struct {

        private record Field(int id, int type, Object value) {}

        /**
         * Written in insertion order; rising ids give one-byte headers, and any other order still
         * encodes because a delta that does not fit falls back to a full id.
         */
        private final List<Field> fields = new ArrayList<>();

        Struct i32(int id, long value) {
            fields.add(new Field(id, I32, value));
            return this;
        }

        Struct i16(int id, long value) {
            fields.add(new Field(id, I16, value));
            return this;
        }

        Struct i64(int id, long value) {
            fields.add(new Field(id, I64, value));
            return this;
        }

        Struct i8(int id, long value) {
            fields.add(new Field(id, BYTE, value));
            return this;
        }

        Struct bool(int id, boolean value) {
            // The stored boolean is never written; the chosen type code alone carries it.
            fields.add(new Field(id, value ? BOOL_TRUE : BOOL_FALSE, value));
            return this;
        }

        Struct string(int id, String value) {
            fields.add(new Field(id, BINARY, value.getBytes(StandardCharsets.UTF_8)));
            return this;
        }

        Struct binary(int id, byte[] value) {
            // Cloned so that later changes to the caller's array do not change what is written.
            fields.add(new Field(id, BINARY, value.clone()));
            return this;
        }

        Struct struct(int id, Struct value) {
            fields.add(new Field(id, STRUCT, value));
            return this;
        }

        /**
         * A list of one element type, recorded once in the list header. Integer items
         * are widened to long before they are encoded.
         */
        Struct list(int id, int itemType, List<?> items) {
            fields.add(new Field(id, LIST, new TypedList(itemType, items)));
            return this;
        }

        private record TypedList(int type, List<?> items) {}

        /** Encodes the struct, ending with its STOP byte, without a surrounding frame. */
        byte[] bytes() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            write(out);
            return out.toByteArray();
        }

        void write(ByteArrayOutputStream out) {
            // Matches the reader: deltas start from zero in every struct, including nested ones
            // written through this method.
            int last = 0;
            for (Field f : fields) {
                int delta = f.id() - last;
                // Example: field 1 of type I32 at the start gives header 0x15; field 20 after
                // field 1 has delta 19, so header 0x05 is followed by zigzag(20) = 40, the byte
                // 0x28.
                if (delta > 0 && delta <= 15) {
                    out.write(delta << 4 | f.type());
                } else {
                    // The delta does not fit in the header nibble, so the field id goes
                    // out as a zig-zag i16 of its own rather than being silently misread.
                    out.write(f.type());
                    varint(out, zigzag(f.id()));
                }
                last = f.id();
                if (f.type() != BOOL_TRUE && f.type() != BOOL_FALSE) {
                    value(out, f.type(), f.value());
                }
            }
            out.write(0);                                    // STOP
        }

        private static void value(ByteArrayOutputStream out, int type, Object value) {
            switch (type) {
                case BYTE -> out.write((int) (long) (Long) value);
                case I16, I32, I64 -> varint(out, zigzag((Long) value));
                case BINARY -> {
                    byte[] bytes = value instanceof String s
                            ? s.getBytes(StandardCharsets.UTF_8) : (byte[]) value;
                    varint(out, bytes.length);
                    out.writeBytes(bytes);
                }
                case LIST -> {
                    TypedList list = (TypedList) value;
                    int size = list.items().size();
                    // Counts 0 to 14 fit in the header's high nibble; from 15 up, the nibble is
                    // 0xF and the count follows as a varint, as the reader expects.
                    if (size < 15) {
                        out.write(size << 4 | list.type());
                    } else {
                        out.write(0xF0 | list.type());
                        varint(out, size);
                    }
                    for (Object item : list.items()) {
                        // Widened because the integer cases cast to Long, so Integer items would
                        // otherwise fail with a ClassCastException.
                        if (item instanceof Integer i) item = (long) i;
                        value(out, list.type(), item);
                    }
                }
                // A nested struct writes its own fields and STOP byte with no length prefix in
                // front.
                case STRUCT -> ((Struct) value).write(out);
                default -> throw new IllegalArgumentException("unsupported Thrift type " + type);
            }
        }

        private static long zigzag(long n) {
            // Zig-zag: 0→0, -1→1, 1→2, -2→3; n >> 63 is all ones for negatives, so the sign moves
            // into the low bit.
            return (n << 1) ^ (n >> 63);
        }

        private static void varint(ByteArrayOutputStream out, long value) {
            long v = value;
            // Emits seven bits at a time, with the high bit marking that more follow; the unsigned
            // shift lets a negative value end after ten bytes.
            while ((v & ~0x7FL) != 0) {
                out.write((int) ((v & 0x7F) | 0x80));
                v >>>= 7;
            }
            out.write((int) v);
        }
    }

    /** A field that is missing or not an integer reads as {@code fallback}. */
    static long integer(Map<Integer, Object> struct, int id, long fallback) {
        // Booleans, doubles and byte arrays are not Long, so they also give the fallback.
        return struct.get(id) instanceof Long l ? l : fallback;
    }

    static long required(Map<Integer, Object> struct, int id, String name) {
        if (struct.get(id) instanceof Long l) return l;
        throw new IllegalArgumentException("Parquet " + name + " missing");
    }

    static String string(Map<Integer, Object> struct, int id) {
        return struct.get(id) instanceof byte[] b ? new String(b, StandardCharsets.UTF_8) : null;
    }

    @SuppressWarnings("unchecked")
    static Map<Integer, Object> struct(Map<Integer, Object> struct, int id) {
        // Nested structs read back as maps keyed by field id, which is what this cast assumes; an
        // absent field gives null.
        return struct.get(id) instanceof Map<?, ?> m ? (Map<Integer, Object>) m : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<Integer, Object> struct, int id) {
        // A missing or non-list field gives an empty list, so callers can iterate without a null
        // check; a map field also comes back here as its key-value list.
        return struct.get(id) instanceof List<?> l ? (List<Object>) l : List.of();
    }
}
