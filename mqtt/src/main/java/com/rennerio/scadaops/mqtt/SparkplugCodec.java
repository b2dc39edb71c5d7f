/*
 * The Sparkplug B payload in the protobuf wire format of the public Sparkplug B schema, written by
 * hand: varints, fixed 32 and 64 bit words and length-delimited fields. Each Value keeps the field
 * number of the union member it came in, so a metric's value field is 10 int, 11 long, 12 float,
 * 13 double, 14 boolean, 15 string, 16 bytes, 17 data set, 18 template, 19 extension; a property
 * value's 3 int to 11 extension; a data set cell's 1 int to 7 extension. Metadata, template
 * parameters and extensions travel as their raw encoded bytes. The payload's uuid and body fields
 * are dropped. Malformed input throws IllegalArgumentException.
 */
package com.rennerio.scadaops.mqtt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Values come back in the same union member they were decoded from, so encoding a decoded payload
 * writes each value under its original field number with the same wire type; the encoder casts
 * each value to the Java type of its member and fails on a mismatch.
 */
final class SparkplugCodec {

    private SparkplugCodec() {
    }

    /** Sparkplug B data types with their spec codes. */
    enum DataType {
        UNKNOWN(0), INT8(1), INT16(2), INT32(3), INT64(4), UINT8(5), UINT16(6), UINT32(7), UINT64(8),
        FLOAT(9), DOUBLE(10), BOOLEAN(11), STRING(12), DATETIME(13), TEXT(14), UUID(15), DATASET(16),
        BYTES(17), FILE(18), TEMPLATE(19), PROPERTYSET(20), PROPERTYSETLIST(21), INT8_ARRAY(22),
        INT16_ARRAY(23), INT32_ARRAY(24), INT64_ARRAY(25), UINT8_ARRAY(26), UINT16_ARRAY(27),
        UINT32_ARRAY(28), UINT64_ARRAY(29), FLOAT_ARRAY(30), DOUBLE_ARRAY(31), BOOLEAN_ARRAY(32),
        STRING_ARRAY(33), DATETIME_ARRAY(34);

        final int code;

        DataType(int code) {
            this.code = code;
        }

        /** The type of a code; codes outside the spec are UNKNOWN. */
        static DataType of(int code) {
            DataType[] all = values();
            // Lookup is by array position, which only works because each constant's code equals
            // its declaration index: of(12) gives STRING, while 35 or -1 give UNKNOWN.
            return code >= 0 && code < all.length ? all[code] : UNKNOWN;
        }
    }

    /** One member of a value union, by its field number; field 0 is no value. */
    record Value(int field, Object value) {
        /**
         * Field 0 is never a valid protobuf field number, so it marks "no value" without colliding
         * with any real member; encoders write nothing for it.
         */
        static final Value NONE = new Value(0, null);
    }

    record Payload(Long timestamp, List<Metric> metrics, Long seq) {
        Payload {
            // A null list becomes empty so encode can loop without a check; List.copyOf also gives
            // an unmodifiable list and rejects null metric entries.
            metrics = metrics == null ? List.of() : List.copyOf(metrics);
        }
    }

    record Metric(String name, Long alias, Long timestamp, Integer datatype, boolean historical,
                  boolean transientValue, boolean isNull, byte[] metadata, PropertySet properties,
                  Value value) {
        Metric {
            // Normalising null to NONE lets the encoder switch on value().field() without a null
            // check.
            value = value == null ? Value.NONE : value;
        }
    }

    record PropertyValue(Integer type, boolean isNull, Value value) {
        PropertyValue {
            value = value == null ? Value.NONE : value;
        }
    }

    record PropertySet(List<String> keys, List<PropertyValue> values) {
        PropertySet {
            // Keys and values are parallel lists paired by position, as the wire format carries
            // them as two separate repeated fields.
            keys = List.copyOf(keys);
            values = List.copyOf(values);
        }

        /** The value under the key, or null. */
        PropertyValue get(String key) {
            int at = keys.indexOf(key);
            // A key with no value at the same position, for example the third key when only two
            // values arrived, yields null; with duplicate keys the first one wins.
            return at < 0 || at >= values.size() ? null : values.get(at);
        }
    }

    record DataSet(List<String> columns, List<Integer> types, List<List<Value>> rows) {
    }

    /** A template; its parameters stay in their encoded form. */
    record Template(String version, List<Metric> metrics, List<byte[]> parameters, String templateRef,
                    boolean definition) {
        Template {
            metrics = metrics == null ? List.of() : List.copyOf(metrics);
            parameters = parameters == null ? List.of() : List.copyOf(parameters);
        }
    }

    // ---- decoding ----

    static Payload decode(byte[] bytes) {
        Reader in = new Reader(bytes);
        Long timestamp = null;
        Long seq = null;
        List<Metric> metrics = new ArrayList<>();
        while (in.more()) {
            int tag = in.tag();
            // The tag's low three bits are the wire type and the rest is the field number; unknown
            // fields, including the uuid and body, are skipped by wire type, and a repeated
            // timestamp or seq keeps the last one read.
            switch (tag >>> 3) {
                case 1 -> timestamp = in.varint(tag);
                case 2 -> metrics.add(metric(in.message(tag)));
                case 3 -> seq = in.varint(tag);
                default -> in.skip(tag);
            }
        }
        return new Payload(timestamp, metrics, seq);
    }

    private static Metric metric(Reader in) {
        String name = null;
        Long alias = null;
        Long timestamp = null;
        Integer datatype = null;
        boolean historical = false;
        boolean transientValue = false;
        boolean isNull = false;
        byte[] metadata = null;
        PropertySet properties = null;
        Value value = Value.NONE;
        while (in.more()) {
            int tag = in.tag();
            int field = tag >>> 3;
            switch (field) {
                case 1 -> name = in.string(tag);
                case 2 -> alias = in.varint(tag);
                case 3 -> timestamp = in.varint(tag);
                // The varint is unboxed and cut to its low 32 bits, which undoes the unsigned
                // widening done when encoding: 4294967295 read back is -1.
                case 4 -> datatype = (int) (long) in.varint(tag);
                case 5 -> historical = in.varint(tag) != 0;
                case 6 -> transientValue = in.varint(tag) != 0;
                case 7 -> isNull = in.varint(tag) != 0;
                case 8 -> metadata = in.bytes(tag);
                case 9 -> properties = propertySet(in.message(tag));
                case 17 -> value = new Value(field, dataSet(in.message(tag)));
                case 18 -> value = new Value(field, template(in.message(tag)));
                // Subtracting 10 maps the union field onto the scalar member numbers: field 12
                // becomes member 2 (float, fixed32), and extension field 19 becomes member 9,
                // which reads raw bytes.
                case 10, 11, 12, 13, 14, 15, 16, 19 -> value = new Value(field, scalar(in, tag, field - 10));
                default -> in.skip(tag);
            }
        }
        return new Metric(name, alias, timestamp, datatype, historical, transientValue, isNull, metadata,
                properties, value);
    }

    /** One scalar union member: 0 int, 1 long, 2 float, 3 double, 4 boolean, 5 string, 6 bytes, 9 raw. */
    private static Object scalar(Reader in, int tag, int member) {
        // Members 6 and 9, and any other number not listed, all fall to the raw length-delimited
        // read; each read also checks that the tag's wire type matches.
        return switch (member) {
            case 0 -> (int) (long) in.varint(tag);
            case 1 -> in.varint(tag);
            case 2 -> Float.intBitsToFloat(in.fixed32(tag));
            case 3 -> Double.longBitsToDouble(in.fixed64(tag));
            case 4 -> in.varint(tag) != 0;
            case 5 -> in.string(tag);
            default -> in.bytes(tag);
        };
    }

    private static PropertySet propertySet(Reader in) {
        List<String> keys = new ArrayList<>();
        List<PropertyValue> values = new ArrayList<>();
        while (in.more()) {
            int tag = in.tag();
            switch (tag >>> 3) {
                case 1 -> keys.add(in.string(tag));
                case 2 -> values.add(propertyValue(in.message(tag)));
                default -> in.skip(tag);
            }
        }
        return new PropertySet(keys, values);
    }

    private static PropertyValue propertyValue(Reader in) {
        Integer type = null;
        boolean isNull = false;
        Value value = Value.NONE;
        while (in.more()) {
            int tag = in.tag();
            int field = tag >>> 3;
            switch (field) {
                // The type code is kept as a plain Integer, not a DataType, so codes outside the
                // enum survive a round trip.
                case 1 -> type = (int) (long) in.varint(tag);
                case 2 -> isNull = in.varint(tag) != 0;
                case 9 -> value = new Value(field, propertySet(in.message(tag)));
                case 10 -> {
                    List<PropertySet> sets = new ArrayList<>();
                    // A property set list is its own message whose repeated field 1 holds the
                    // sets; other fields inside it are skipped.
                    Reader list = in.message(tag);
                    while (list.more()) {
                        int inner = list.tag();
                        if (inner >>> 3 == 1) sets.add(propertySet(list.message(inner)));
                        else list.skip(inner);
                    }
                    value = new Value(field, sets);
                }
                // Fields 3 to 8 map to members 0 to 5 (int, long, float, double, boolean, string)
                // by subtracting 3.
                case 3, 4, 5, 6, 7, 8 -> value = new Value(field, scalar(in, tag, field - 3));
                case 11 -> value = new Value(field, in.bytes(tag));
                default -> in.skip(tag);
            }
        }
        return new PropertyValue(type, isNull, value);
    }

    private static DataSet dataSet(Reader in) {
        List<String> columns = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        List<List<Value>> rows = new ArrayList<>();
        while (in.more()) {
            int tag = in.tag();
            switch (tag >>> 3) {
                case 2 -> columns.add(in.string(tag));
                case 3 -> {
                    // Wire type 2 means the types arrive packed as one length-delimited run of
                    // bare varints, read until the sub-reader is empty; otherwise each tag carries
                    // a single type.
                    if ((tag & 7) == 2) {
                        Reader packed = in.message(tag);
                        while (packed.more()) types.add((int) packed.rawVarint());
                    } else {
                        types.add((int) (long) in.varint(tag));
                    }
                }
                case 4 -> {
                    List<Value> row = new ArrayList<>();
                    Reader r = in.message(tag);
                    while (r.more()) {
                        int inner = r.tag();
                        if (inner >>> 3 != 1) {
                            r.skip(inner);
                            continue;
                        }
                        // Each row element is a cell message; a cell with no recognised field
                        // stays NONE but is still added, so cell positions keep lining up with the
                        // columns.
                        Reader cell = r.message(inner);
                        Value v = Value.NONE;
                        while (cell.more()) {
                            int t = cell.tag();
                            int f = t >>> 3;
                            // Cell fields 1 to 7 map to members 0 to 6, except extension field 7,
                            // which is sent to member 9; both 6 and 9 end in the raw bytes branch.
                            if (f >= 1 && f <= 7) v = new Value(f, scalar(cell, t, f == 7 ? 9 : f - 1));
                            else cell.skip(t);
                        }
                        row.add(v);
                    }
                    rows.add(row);
                }
                default -> in.skip(tag);
            }
        }
        return new DataSet(columns, types, rows);
    }

    private static Template template(Reader in) {
        String version = null;
        String templateRef = null;
        boolean definition = false;
        List<Metric> metrics = new ArrayList<>();
        List<byte[]> parameters = new ArrayList<>();
        while (in.more()) {
            int tag = in.tag();
            switch (tag >>> 3) {
                case 1 -> version = in.string(tag);
                case 2 -> metrics.add(metric(in.message(tag)));
                // Parameters are copied out as encoded bytes and never parsed.
                case 3 -> parameters.add(in.bytes(tag));
                case 4 -> templateRef = in.string(tag);
                case 5 -> definition = in.varint(tag) != 0;
                default -> in.skip(tag);
            }
        }
        return new Template(version, metrics, parameters, templateRef, definition);
    }

    /** A protobuf reader over one message's bytes. */
    private static final class Reader {
        private final byte[] bytes;
        /**
         * The cursor; a nested Reader shares the same array but has its own at and end, so it can
         * never read past its parent message's bounds.
         */
        private int at;
        private final int end;

        Reader(byte[] bytes) {
            this(bytes, 0, bytes.length);
        }

        private Reader(byte[] bytes, int at, int end) {
            this.bytes = bytes;
            this.at = at;
            this.end = end;
        }

        boolean more() {
            return at < end;
        }

        int tag() {
            long tag = rawVarint();
            // Field number 0 is invalid in protobuf, and a tag above Integer.MAX_VALUE could not
            // be held in the int returned, so both are rejected.
            if (tag >>> 3 == 0 || tag > Integer.MAX_VALUE) throw bad("field number");
            return (int) tag;
        }

        long rawVarint() {
            long value = 0;
            // Seven bits per byte, least significant group first, at most ten bytes; a byte with
            // its top bit clear is non-negative as a Java byte and ends the number, so 0x96 0x01
            // gives 0x16 | 1 << 7 = 150.
            for (int shift = 0; shift < 64; shift += 7) {
                if (at >= end) throw bad("varint");
                byte b = bytes[at++];
                value |= (long) (b & 0x7F) << shift;
                if (b >= 0) return value;
            }
            // Reached only when the tenth byte still has its continuation bit set.
            throw bad("varint");
        }

        Long varint(int tag) {
            expect(tag, 0);
            return rawVarint();
        }

        int fixed32(int tag) {
            expect(tag, 5);
            if (end - at < 4) throw bad("fixed32");
            int v = (bytes[at] & 0xFF) | (bytes[at + 1] & 0xFF) << 8 | (bytes[at + 2] & 0xFF) << 16
                    | (bytes[at + 3] & 0xFF) << 24;
            at += 4;
            return v;
        }

        long fixed64(int tag) {
            expect(tag, 1);
            if (end - at < 8) throw bad("fixed64");
            long v = 0;
            // Walking from the last byte to the first and shifting left assembles a little-endian
            // word, so byte 0 ends up in the lowest 8 bits.
            for (int i = 7; i >= 0; i--) v = v << 8 | (bytes[at + i] & 0xFF);
            at += 8;
            return v;
        }

        Reader message(int tag) {
            expect(tag, 2);
            int length = length();
            // The sub-reader is bounded by the checked length and this reader jumps past it at
            // once, so the caller may read the inner message later or only partly.
            Reader inner = new Reader(bytes, at, at + length);
            at += length;
            return inner;
        }

        byte[] bytes(int tag) {
            expect(tag, 2);
            int length = length();
            // The bytes are copied out, so the result does not alias the input buffer.
            byte[] out = java.util.Arrays.copyOfRange(bytes, at, at + length);
            at += length;
            return out;
        }

        String string(int tag) {
            return new String(bytes(tag), StandardCharsets.UTF_8);
        }

        void skip(int tag) {
            switch (tag & 7) {
                // Fixed-width fields are skipped by reading them; wire types 3 and 4 (groups) and
                // 6 and 7 are not supported and throw.
                case 0 -> rawVarint();
                case 1 -> fixed64(tag);
                case 2 -> at += length();
                case 5 -> fixed32(tag);
                default -> throw bad("wire type " + (tag & 7));
            }
        }

        private int length() {
            long length = rawVarint();
            // A varint of 2^63 or more comes back negative as a long, so the sign check together
            // with the end bound keeps the cast to int and the array indexes in range.
            if (length < 0 || length > end - at) throw bad("length");
            return (int) length;
        }

        private static void expect(int tag, int wireType) {
            if ((tag & 7) != wireType) throw bad("wire type of field " + (tag >>> 3));
        }

        private static IllegalArgumentException bad(String what) {
            return new IllegalArgumentException("Malformed Sparkplug payload: " + what);
        }
    }

    // ---- encoding ----

    static byte[] encode(Payload payload) {
        Writer out = new Writer();
        // Writer.varint drops null values, so an absent timestamp or seq is left out of the output
        // rather than written as zero.
        out.varint(1, payload.timestamp());
        // Each nested message is fully encoded into its own array first, so its length is known
        // before it is written as a length-delimited field.
        for (Metric metric : payload.metrics()) out.message(2, metric(metric));
        out.varint(3, payload.seq());
        return out.bytes();
    }

    private static byte[] metric(Metric m) {
        Writer out = new Writer();
        out.string(1, m.name());
        out.varint(2, m.alias());
        out.varint(3, m.timestamp());
        // Widening as unsigned keeps a negative int at five bytes instead of a ten-byte
        // sign-extended varint, and decoding truncates it back.
        out.varint(4, m.datatype() == null ? null : Integer.toUnsignedLong(m.datatype()));
        // Flags are written only when true, matching the protobuf default of false, so a decode
        // and re-encode reproduces the same bytes.
        if (m.historical()) out.varint(5, 1L);
        if (m.transientValue()) out.varint(6, 1L);
        if (m.isNull()) out.varint(7, 1L);
        if (m.metadata() != null) out.bytes(8, m.metadata());
        if (m.properties() != null) out.message(9, propertySet(m.properties()));
        Value v = m.value();
        switch (v.field()) {
            case 0 -> { }
            case 17 -> out.message(17, dataSet((DataSet) v.value()));
            case 18 -> out.message(18, template((Template) v.value()));
            // Every other field is a scalar member by subtraction, e.g. 14 becomes 4 and must hold
            // a Boolean; field 19 becomes 9 and must hold a byte array.
            default -> scalar(out, v.field(), v.field() - 10, v.value());
        }
        return out.bytes();
    }

    private static void scalar(Writer out, int field, int member, Object value) {
        switch (member) {
            // An int member uses the same unsigned widening as the datatype code, so -1 is written
            // as 4294967295.
            case 0 -> out.varint(field, Integer.toUnsignedLong(((Number) value).intValue()));
            case 1 -> out.varint(field, ((Number) value).longValue());
            case 2 -> out.fixed32(field, Float.floatToIntBits(((Number) value).floatValue()));
            case 3 -> out.fixed64(field, Double.doubleToLongBits(((Number) value).doubleValue()));
            case 4 -> out.varint(field, (Boolean) value ? 1L : 0L);
            case 5 -> out.string(field, (String) value);
            default -> out.bytes(field, (byte[]) value);
        }
    }

    private static byte[] propertySet(PropertySet set) {
        Writer out = new Writer();
        // All keys are written before all values; the decoder pairs them by position, so both
        // lists keep their order.
        for (String key : set.keys()) out.string(1, key);
        for (PropertyValue value : set.values()) out.message(2, propertyValue(value));
        return out.bytes();
    }

    @SuppressWarnings("unchecked")
    private static byte[] propertyValue(PropertyValue p) {
        Writer out = new Writer();
        out.varint(1, p.type() == null ? null : Integer.toUnsignedLong(p.type()));
        if (p.isNull()) out.varint(2, 1L);
        Value v = p.value();
        switch (v.field()) {
            case 0 -> { }
            case 9 -> out.message(9, propertySet((PropertySet) v.value()));
            case 10 -> {
                Writer list = new Writer();
                // Each set is wrapped as field 1 of a list message, the inverse of the decode loop
                // for field 10.
                for (PropertySet set : (List<PropertySet>) v.value()) list.message(1, propertySet(set));
                out.message(10, list.bytes());
            }
            case 11 -> out.bytes(11, (byte[]) v.value());
            default -> scalar(out, v.field(), v.field() - 3, v.value());
        }
        return out.bytes();
    }

    private static byte[] dataSet(DataSet d) {
        Writer out = new Writer();
        // The column count is written from the column list, while decoding skips field 1 and
        // recounts from the names.
        out.varint(1, (long) d.columns().size());
        for (String column : d.columns()) out.string(2, column);
        // Types are written one tag each, not packed; the decoder accepts either form.
        for (Integer type : d.types()) out.varint(3, Integer.toUnsignedLong(type));
        for (List<Value> row : d.rows()) {
            Writer r = new Writer();
            for (Value cell : row) {
                Writer c = new Writer();
                // A NONE cell still produces an empty cell message, which keeps later cells in
                // their column; extension field 7 goes through member 9 and needs a byte array.
                if (cell.field() != 0) scalar(c, cell.field(), cell.field() == 7 ? 9 : cell.field() - 1, cell.value());
                r.message(1, c.bytes());
            }
            out.message(4, r.bytes());
        }
        return out.bytes();
    }

    private static byte[] template(Template t) {
        Writer out = new Writer();
        out.string(1, t.version());
        for (Metric metric : t.metrics()) out.message(2, metric(metric));
        for (byte[] parameter : t.parameters()) out.bytes(3, parameter);
        out.string(4, t.templateRef());
        // Only a true definition flag is written, as with the metric flags.
        if (t.definition()) out.varint(5, 1L);
        return out.bytes();
    }

    /** A protobuf writer; null values are left out. */
    private static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        void varint(int field, Long value) {
            if (value == null) return;
            // The field number shifted left three with no low bits set is a tag with wire type 0,
            // the varint type.
            raw((long) field << 3);
            raw(value);
        }

        void fixed32(int field, int value) {
            raw((long) field << 3 | 5);
            // ByteArrayOutputStream.write keeps only the low 8 bits of its argument, so each shift
            // emits the next byte, least significant first.
            for (int i = 0; i < 4; i++) out.write(value >>> (8 * i));
        }

        void fixed64(int field, long value) {
            raw((long) field << 3 | 1);
            for (int i = 0; i < 8; i++) out.write((int) (value >>> (8 * i)));
        }

        void string(int field, String value) {
            if (value != null) bytes(field, value.getBytes(StandardCharsets.UTF_8));
        }

        void bytes(int field, byte[] value) {
            raw((long) field << 3 | 2);
            // The length prefix is itself a varint, followed by the raw payload bytes.
            raw(value.length);
            out.writeBytes(value);
        }

        void message(int field, byte[] encoded) {
            bytes(field, encoded);
        }

        private void raw(long value) {
            // While any bits above the low seven remain, emit seven bits with the continuation bit
            // set; the unsigned shift lets a negative long end after ten bytes, and 300 becomes
            // 0xAC 0x02.
            while ((value & ~0x7FL) != 0) {
                out.write((int) (value & 0x7F) | 0x80);
                value >>>= 7;
            }
            out.write((int) value);
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
