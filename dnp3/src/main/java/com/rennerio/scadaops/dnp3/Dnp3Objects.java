/*
 * Decodes DNP3 response object blocks into point updates and builds the fixed request bodies the
 * adapter sends. Two static tables, filled once at class load, map a packed group/variation id to
 * a decoding spec or to a byte size to skip. parse walks a block header by header: it reads group,
 * variation and qualifier, expands the qualifier into a Range, then decodes each object through
 * read or readPacked with one shared Reader cursor. A g51 common time read earlier in the same
 * call is kept and used by later relative-time objects. Outbound builders write little-endian
 * bytes at fixed offsets; controlStatus compares an echoed command with its request.
 */
package com.rennerio.scadaops.dnp3;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * DNP3 object codec (IEEE 1815).
 *
 * <p>Knows the fixed-size object variations the adapter consumes or
 * produces: data groups (binary/analog/counter inputs, outputs) decoded
 * into {@link Update}s keyed the way {@link Dnp3Address.Key} names
 * points, command objects (CROB g12v1, analog output g41v1-4), and the
 * fixed (non data dependent) request bodies.
 */
final class Dnp3Objects {

    private Dnp3Objects() {
    }

    // -- point flags, adapter-level constants --
    static final int ONLINE = 0x01;
    static final int RESTART = 0x02;
    static final int COMM_LOST = 0x04;
    static final int REMOTE_FORCED = 0x08;
    static final int LOCAL_FORCED = 0x10;
    static final int OVER_RANGE = 0x20;
    static final int REFERENCE_ERR = 0x40;
    static final int STATE = 0x80;

    // -- qualifiers --------------------------------
    /** start-stop range, 8-bit indices. */
    static final int Q_START_STOP_8 = 0x00;
    /**
     * Each qualifier constant selects a case in range(); any other qualifier value makes parse
     * throw.
     */
    static final int Q_START_STOP_16 = 0x01;
    static final int Q_ALL = 0x06;
    static final int Q_COUNT_8 = 0x07;
    static final int Q_COUNT_16 = 0x08;
    /** count + 8-bit index prefixes. */
    static final int Q_INDEX_8 = 0x17;
    static final int Q_INDEX_16 = 0x28;

    /** CROB operation codes. */
    static final int PULSE_ON = 0x01;
    static final int LATCH_ON = 0x03;
    static final int LATCH_OFF = 0x04;

    /**
     * One decoded data point.
     *
     * @param key semantic address (group folded in, variations do not)
     * @param value decoded numeric/boolean value
     * @param flags point flags; for double-bit groups the two state
     *              bits (0x40/0x80) are cleared, the state goes into the value
     * @param time point time ({@code null} = the point carries none)
     * @param event the point arrived in an event variation (its value
     *              is a past change, not the current static value)
     */
    record Update(Dnp3Address.Key key, TypedValue value, int flags, Instant time, boolean event) {
    }

    /**
     * Wire encoding of an object's value, which picks both the Reader call and the TypedValue kind
     * produced in read.
     */
    private enum Value {
        BIT, DOUBLE_BIT, INT16, INT32, UINT16, UINT32, FLOAT32, FLOAT64, NONE
    }

    /**
     * RELATIVE objects carry a 16-bit millisecond offset that is added to the last g51 common
     * time; ABSOLUTE objects carry their own 6-byte time.
     */
    private enum Time {
        NONE, ABSOLUTE, RELATIVE
    }

    /**
     * Layout of one fixed-size object: when flags is false no flags octet is read and ONLINE is
     * assumed.
     */
    private record Spec(Dnp3Address.PointType type, boolean event, boolean flags,
                        Value value, Time time) {
    }

    /**
     * Keyed by key(group, variation); filled only by the static initializer and read afterwards,
     * so it is never changed after class load.
     */
    private static final Map<Integer, Spec> SPECS = new HashMap<>();
    /** Fixed object sizes, in bytes, of objects read past without decoding. */
    private static final Map<Integer, Integer> SKIPPED = new HashMap<>();

    /**
     * Packs group into the high bits and variation into the low 8 bits, e.g. g30v5 becomes 0x1E05;
     * variations above 255 would collide with the next group.
     */
    private static int key(int group, int variation) {
        return group << 8 | variation;
    }

    /**
     * Registers an object whose first octet is a flags octet.
     */
    private static void flagged(int g, int v, Dnp3Address.PointType t, boolean event,
                                Value value, Time time) {
        SPECS.put(key(g, v), new Spec(t, event, true, value, time));
    }

    /**
     * Registers an object with no flags and no time; read treats it as ONLINE.
     */
    private static void plain(int g, int v, Dnp3Address.PointType t, boolean event, Value value) {
        SPECS.put(key(g, v), new Spec(t, event, false, value, Time.NONE));
    }

    static {
        // binary input
        flagged(1, 2, Dnp3Address.PointType.BI, false, Value.BIT, Time.NONE);
        flagged(2, 1, Dnp3Address.PointType.BI, true, Value.BIT, Time.NONE);
        flagged(2, 2, Dnp3Address.PointType.BI, true, Value.BIT, Time.ABSOLUTE);
        flagged(2, 3, Dnp3Address.PointType.BI, true, Value.BIT, Time.RELATIVE);
        // double-bit binary input
        flagged(3, 2, Dnp3Address.PointType.DBI, false, Value.DOUBLE_BIT, Time.NONE);
        flagged(4, 1, Dnp3Address.PointType.DBI, true, Value.DOUBLE_BIT, Time.NONE);
        flagged(4, 2, Dnp3Address.PointType.DBI, true, Value.DOUBLE_BIT, Time.ABSOLUTE);
        flagged(4, 3, Dnp3Address.PointType.DBI, true, Value.DOUBLE_BIT, Time.RELATIVE);
        // binary output status
        flagged(10, 2, Dnp3Address.PointType.BO, false, Value.BIT, Time.NONE);
        flagged(11, 1, Dnp3Address.PointType.BO, true, Value.BIT, Time.NONE);
        flagged(11, 2, Dnp3Address.PointType.BO, true, Value.BIT, Time.ABSOLUTE);
        // counters + frozen counters
        counters(20, Dnp3Address.PointType.C, false);
        counters(21, Dnp3Address.PointType.FC, false);
        plain(21, 9, Dnp3Address.PointType.FC, false, Value.UINT32);
        plain(21, 10, Dnp3Address.PointType.FC, false, Value.UINT16);
        counters(22, Dnp3Address.PointType.C, true);
        counters(23, Dnp3Address.PointType.FC, true);
        // analog input
        flagged(30, 1, Dnp3Address.PointType.AI, false, Value.INT32, Time.NONE);
        flagged(30, 2, Dnp3Address.PointType.AI, false, Value.INT16, Time.NONE);
        // The unflagged analog variations read no flags octet, so their Update always carries
        // ONLINE.
        plain(30, 3, Dnp3Address.PointType.AI, false, Value.INT32);
        plain(30, 4, Dnp3Address.PointType.AI, false, Value.INT16);
        flagged(30, 5, Dnp3Address.PointType.AI, false, Value.FLOAT32, Time.NONE);
        flagged(30, 6, Dnp3Address.PointType.AI, false, Value.FLOAT64, Time.NONE);
        // analog input events
        analogEvents(32, Dnp3Address.PointType.AI);
        // analog output status
        flagged(40, 1, Dnp3Address.PointType.AO, false, Value.INT32, Time.NONE);
        flagged(40, 2, Dnp3Address.PointType.AO, false, Value.INT16, Time.NONE);
        flagged(40, 3, Dnp3Address.PointType.AO, false, Value.FLOAT32, Time.NONE);
        flagged(40, 4, Dnp3Address.PointType.AO, false, Value.FLOAT64, Time.NONE);
        analogEvents(42, Dnp3Address.PointType.AO);

        // skipped objects: sizes in bytes, without index prefix
        SKIPPED.put(key(12, 1), 11); // CROB: code(1)+count(1)+on(4)+off(4)+status(1)
        // Analog output command sizes are the value width used by analogOutput plus its one
        // trailing status octet: 4+1, 2+1, 4+1 and 8+1.
        SKIPPED.put(key(41, 1), 5);
        SKIPPED.put(key(41, 2), 3);
        SKIPPED.put(key(41, 3), 5);
        SKIPPED.put(key(41, 4), 9);
        // Six bytes, the same width Reader.time reads and putTime writes.
        SKIPPED.put(key(50, 1), 6); // time and date
        SKIPPED.put(key(52, 1), 2);
        SKIPPED.put(key(52, 2), 2);
    }

    /**
     * Both event and static groups get flagged v1/v2 with the event mark passed in; only v5/v6
     * depend on the group.
     */
    private static void counters(int g, Dnp3Address.PointType t, boolean event) {
        flagged(g, 1, t, event, Value.UINT32, Time.NONE);
        flagged(g, 2, t, event, Value.UINT16, Time.NONE);
        // For group 20, v5/v6 are registered as unflagged static values with no time; every other
        // counter group gets flagged v5/v6 with absolute time.
        if (g == 20) {
            plain(g, 5, t, false, Value.UINT32);
            plain(g, 6, t, false, Value.UINT16);
        } else {
            flagged(g, 5, t, event, Value.UINT32, Time.ABSOLUTE);
            flagged(g, 6, t, event, Value.UINT16, Time.ABSOLUTE);
        }
    }

    /**
     * Registers v1..v8 as events: odd variations read a 32-bit integer or float, even ones a
     * 16-bit integer or 64-bit float, and v3, v4, v7, v8 add an absolute time.
     */
    private static void analogEvents(int g, Dnp3Address.PointType t) {
        flagged(g, 1, t, true, Value.INT32, Time.NONE);
        flagged(g, 2, t, true, Value.INT16, Time.NONE);
        flagged(g, 3, t, true, Value.INT32, Time.ABSOLUTE);
        flagged(g, 4, t, true, Value.INT16, Time.ABSOLUTE);
        flagged(g, 5, t, true, Value.FLOAT32, Time.NONE);
        flagged(g, 6, t, true, Value.FLOAT64, Time.NONE);
        flagged(g, 7, t, true, Value.FLOAT32, Time.ABSOLUTE);
        flagged(g, 8, t, true, Value.FLOAT64, Time.ABSOLUTE);
    }

    /** Whether this object id is understood by the codec. */
    static boolean supported(int group, int variation) {
        // Packed groups are accepted even though they have no SPECS entry; SKIPPED entries are not
        // counted, so a skippable object still reports false.
        return SPECS.containsKey(key(group, variation)) || packedBits(group, variation) > 0;
    }

    /**
     * Decodes one response object block into {@code sink}.
     *
     * @throws Dnp3Protocol.ProtocolException on malformed data or an
     *                                        object the codec cannot
     *                                        parse (a quiet skip would
     *                                        desynchronize the byte
     *                                        stream)
     */
    static void parse(byte[] objects, Consumer<Update> sink) throws Dnp3Protocol.ProtocolException {
        // The loop ends only when the cursor has consumed exactly the whole array; any short read
        // throws, so a partial trailing header fails the call.
        Reader r = new Reader(objects);
        // Holds the most recent g51 time for the rest of this call, across later blocks; it starts
        // null, so a relative time before any g51 throws.
        Instant commonTime = null;
        while (r.remaining() > 0) {
            int group = r.u8();
            int variation = r.u8();
            int qualifier = r.u8();
            Range range = range(r, qualifier, group, variation);
            // g51 carries no points: each object is a 6-byte time and only the last one read stays
            // as the common time.
            if (group == 51 && (variation == 1 || variation == 2)) {
                // common time of occurrence
                for (int i = 0; i < range.count; i++) {
                    commonTime = r.time();
                }
                continue;
            }
            // Packed groups must be checked before SPECS, since their v1 ids are not in that table
            // and would otherwise reach the unsupported-object error.
            int bits = packedBits(group, variation);
            if (bits > 0) {
                readPacked(r, group, range, bits, sink);
                continue;
            }
            // Objects with neither a spec nor a skip size stop the whole parse, because without a
            // size the next header cannot be found.
            Spec spec = SPECS.get(key(group, variation));
            if (spec == null) {
                Integer size = SKIPPED.get(key(group, variation));
                if (size == null) {
                    // no known size: the rest of the block cannot be located
                    throw new Dnp3Protocol.ProtocolException(
                            "object g" + group + "v" + variation + " is not supported");
                }
                // Skipped objects still advance past their index prefixes so the next header lines
                // up.
                r.skip(range, size);
                continue;
            }
            // Each object reads its index prefix (if any) before its body, matching the wire order
            // of index-prefixed qualifiers.
            for (int i = 0; i < range.count; i++) {
                int index = range.index(r, i);
                sink.accept(read(r, spec, index, commonTime));
            }
        }
    }

    /** Bits per point for the packed groups, 0 otherwise. */
    private static int packedBits(int group, int variation) {
        // Only v1 of groups 1, 10, 80 (one bit each) and 3 (two bits) is packed; every other
        // variation returns 0.
        if (variation != 1) {
            return 0;
        }
        return switch (group) {
            case 1, 10, 80 -> 1;
            case 3 -> 2;
            default -> 0;
        };
    }

    /**
     * Packed data has no per-point index, so the point index comes from range.start plus position,
     * and each Update is marked ONLINE with no time and not an event.
     */
    private static void readPacked(Reader r, int group, Range range, int bits,
                                   Consumer<Update> sink) throws Dnp3Protocol.ProtocolException {
        if (range.prefixed) {
            throw new Dnp3Protocol.ProtocolException(
                    "packed g" + group + "v1 needs a start-stop range");
        }
        // Points are packed from the least significant bit up; a byte holds 8 single-bit or 4
        // double-bit points.
        int perByte = 8 / bits;
        // Rounds the byte count up, e.g. 6 double-bit points at 4 per byte need (6 + 3) / 4 = 2
        // bytes; the bytes are consumed even when they are then ignored.
        byte[] packed = r.bytes((range.count + perByte - 1) / perByte);
        if (group == 80) {
            return; // internal indications carry no point semantics here
        }
        var type = group == 1 ? Dnp3Address.PointType.BI
                : group == 10 ? Dnp3Address.PointType.BO : Dnp3Address.PointType.DBI;
        for (int i = 0; i < range.count; i++) {
            // Example for double-bit point i = 5: it is in byte 5 / 4 = 1, shifted right by (5 %
            // 4) * 2 = 2 and masked with 0b11.
            int raw = (packed[i / perByte] >> ((i % perByte) * bits)) & ((1 << bits) - 1);
            var value = bits == 1
                    ? new TypedValue(TypedValue.Kind.BOOLEAN, raw != 0)
                    : new TypedValue(TypedValue.Kind.UINT8, BigInteger.valueOf(raw));
            sink.accept(new Update(new Dnp3Address.Key(type, range.start + i),
                    value, 1, null, false));
        }
    }

    /**
     * Reads fields in wire order, flags first, then value, then time, so reordering the steps
     * below would misread every later object.
     */
    private static Update read(Reader r, Spec spec, int index, Instant commonTime)
            throws Dnp3Protocol.ProtocolException {
        int flags = spec.flags ? r.u8() : ONLINE;
        TypedValue value = switch (spec.value) {
            case BIT -> new TypedValue(TypedValue.Kind.BOOLEAN, (flags & STATE) != 0);
            // flags is one unsigned octet, so shifting by 6 leaves the two state bits as 0..3;
            // e.g. flags 0x81 gives value 2.
            case DOUBLE_BIT -> new TypedValue(TypedValue.Kind.UINT8,
                    BigInteger.valueOf(flags >> 6));
            case INT16 -> new TypedValue(TypedValue.Kind.INT32, BigInteger.valueOf(r.s16()));
            case INT32 -> new TypedValue(TypedValue.Kind.INT32, BigInteger.valueOf(r.s32()));
            case UINT16 -> new TypedValue(TypedValue.Kind.UINT32, BigInteger.valueOf(r.u16()));
            case UINT32 -> new TypedValue(TypedValue.Kind.UINT32, BigInteger.valueOf(r.u32()));
            case FLOAT32 -> new TypedValue(TypedValue.Kind.FLOAT32,
                    Float.intBitsToFloat(r.s32()));
            case FLOAT64 -> new TypedValue(TypedValue.Kind.FLOAT64,
                    Double.longBitsToDouble(r.s64()));
            case NONE -> throw new Dnp3Protocol.ProtocolException("object without value");
        };
        // The switch is exhaustive over Time, so spec.time is never null here.
        Instant time = switch (spec.time) {
            case NONE -> null;
            case ABSOLUTE -> r.time();
            case RELATIVE -> relative(commonTime, r.u16());
        };
        // Done after the value switch, which still needs the state bits; with flags 0x81 the
        // Update keeps 0x01.
        if (spec.value == Value.DOUBLE_BIT) {
            flags &= 0x3F; // the two state bits went into the value
        }
        return new Update(new Dnp3Address.Key(spec.type, index), value, flags,
                time, spec.event);
    }

    /**
     * The offset is an unsigned 16-bit value, so an event lies 0 to 65535 ms after the common
     * time.
     */
    private static Instant relative(Instant commonTime, int offsetMs)
            throws Dnp3Protocol.ProtocolException {
        if (commonTime == null) {
            throw new Dnp3Protocol.ProtocolException(
                    "relative time without a common time of occurrence (g51)");
        }
        return commonTime.plusMillis(offsetMs);
    }

    // ---- framing ---------------------------------------------------

    /** Expanded index range plus how to read each point's index. */
    private record Range(int start, int count, int prefixBytes, boolean prefixed) {
        /** Index of point {@code i}: read prefix or arithmetic. */
        int index(Reader r, int i) throws Dnp3Protocol.ProtocolException {
            // Prefixed ranges read the index from the stream and ignore start and i; unprefixed
            // ranges compute it, which for count qualifiers means indices 0..count-1.
            if (prefixBytes == 1) {
                return r.u8();
            }
            if (prefixBytes == 2) {
                return r.u16();
            }
            return start + i;
        }
    }

    /**
     * Consumes only the range field after the qualifier octet; the object bodies are left to the
     * caller.
     */
    private static Range range(Reader r, int qualifier, int group, int variation)
            throws Dnp3Protocol.ProtocolException {
        switch (qualifier) {
            case Q_START_STOP_8, Q_START_STOP_16 -> {
                boolean wide = qualifier == Q_START_STOP_16;
                int start = wide ? r.u16() : r.u8();
                int stop = wide ? r.u16() : r.u8();
                // The inclusive count below would be zero or negative, e.g. start 5 stop 4 gives
                // 0.
                if (stop < start) {
                    throw new Dnp3Protocol.ProtocolException("object range stop before start");
                }
                // Inclusive range: start 3, stop 7 gives count 5 with indices 3..7.
                return new Range(start, stop - start + 1, 0, false);
            }
            case Q_COUNT_8, Q_COUNT_16 -> {
                // count qualifiers carry no index
                int count = qualifier == Q_COUNT_16 ? r.u16() : r.u8();
                // Start is 0, so Range.index yields 0, 1, 2 and so on for these objects.
                return new Range(0, count, 0, false);
            }
            case Q_INDEX_8, Q_INDEX_16 -> {
                int count = qualifier == Q_INDEX_16 ? r.u16() : r.u8();
                // Here the count is followed by count objects, each with a 1- or 2-byte index
                // before its body.
                return new Range(0, count, qualifier == Q_INDEX_16 ? 2 : 1, true);
            }
            default -> throw new Dnp3Protocol.ProtocolException(
                    String.format(Locale.ROOT, "qualifier 0x%02X for g%dv%d is not supported",
                            qualifier, group, variation));
        }
    }

    /** Little-endian cursor with truncation checks. */
    private static final class Reader {
        private final byte[] data;
        /**
         * Read position, advanced only after need() confirms the bytes exist, so a failed read
         * leaves it unchanged.
         */
        private int at;

        Reader(byte[] data) {
            this.data = data;
        }

        int remaining() {
            return data.length - at;
        }

        /**
         * Every read calls this first, turning a short block into a ProtocolException instead of
         * an array index error.
         */
        private void need(int n) throws Dnp3Protocol.ProtocolException {
            if (remaining() < n) {
                throw new Dnp3Protocol.ProtocolException("object data truncated");
            }
        }

        int u8() throws Dnp3Protocol.ProtocolException {
            need(1);
            return data[at++] & 0xFF;
        }

        int u16() throws Dnp3Protocol.ProtocolException {
            need(2);
            // Little-endian: bytes 0x34 0x12 give 0x1234.
            int v = (data[at] & 0xFF) | ((data[at + 1] & 0xFF) << 8);
            at += 2;
            return v;
        }

        int s16() throws Dnp3Protocol.ProtocolException {
            // Casting to short sign-extends, so 0xFFFF becomes -1.
            return (short) u16();
        }

        int s32() throws Dnp3Protocol.ProtocolException {
            need(4);
            int v = 0;
            // Builds from the highest byte down: bytes 01 02 03 04 give 0x04030201.
            for (int i = 3; i >= 0; i--) {
                v = (v << 8) | (data[at + i] & 0xFF);
            }
            at += 4;
            return v;
        }

        long u32() throws Dnp3Protocol.ProtocolException {
            // Masks into a long so values above 0x7FFFFFFF stay positive.
            return s32() & 0xFFFFFFFFL;
        }

        long s64() throws Dnp3Protocol.ProtocolException {
            need(8);
            long v = 0;
            for (int i = 7; i >= 0; i--) {
                v = (v << 8) | (data[at + i] & 0xFF);
            }
            at += 8;
            return v;
        }

        /** 48-bit DNP3 time: epoch milliseconds, little endian. */
        Instant time() throws Dnp3Protocol.ProtocolException {
            need(6);
            long ms = 0;
            for (int i = 5; i >= 0; i--) {
                // Accumulates in long with 0xFFL masks, since 48 bits do not fit in an int.
                ms = (ms << 8) | (data[at + i] & 0xFFL);
            }
            at += 6;
            return Instant.ofEpochMilli(ms);
        }

        byte[] bytes(int n) throws Dnp3Protocol.ProtocolException {
            need(n);
            byte[] out = new byte[n];
            System.arraycopy(data, at, out, 0, n);
            at += n;
            return out;
        }

        void skip(Range range, int size) throws Dnp3Protocol.ProtocolException {
            // Each object takes its body size plus its index prefix, e.g. 3 CROBs with 16-bit
            // indices take 3 * (11 + 2) = 39 bytes.
            int each = size + range.prefixBytes;
            need(each * range.count);
            at += each * range.count;
        }
    }

    // ---- outbound object blocks -------------------------------------

    /** Class poll body: one g60 per class (0 = integrity poll). */
    static byte[] classes(int... classes) {
        // ByteArrayOutputStream.write never throws, so no IOException handling is needed; an empty
        // argument list yields an empty body.
        var out = new ByteArrayOutputStream();
        for (int c : classes) {
            out.write(0x3C);              // g60
            // Class numbers are assumed to be 0..3; classes(0, 1) yields 3C 01 06 3C 02 06.
            out.write(c + 1);             // v1 class 0, v2-v4 classes 1-3
            out.write(Q_ALL);             // no range
        }
        return out.toByteArray();
    }

    /** All-points read: {@code group} with variation 0. */
    static byte[] allOf(int group) {
        // Only the low 8 bits of group are kept by the cast.
        return new byte[]{(byte) group, 0, Q_ALL};
    }

    /** Time write body: g50v1 time and date, qualifier 0x07, count 1. */
    static byte[] time(Instant now) {
        // Four header bytes (group, variation, qualifier, count) plus six time bytes.
        byte[] out = new byte[10];
        out[0] = 50;
        out[1] = 1;
        out[2] = 0x07;
        out[3] = 1;
        putTime(out, 4, now);
        return out;
    }

    /** g80v1 start-stop 7..7 - clears the restart flag (IIN1.7). */
    static byte[] clearRestart() {
        // Bytes are group 80, variation 1, qualifier start-stop 8-bit, start 7, stop 7, then one
        // packed byte whose bit 0 carries point 7's value of 0.
        return new byte[]{(byte) 80, 1, 0, 7, 7, 0};
    }

    /**
     * One CROB as SELECT/OPERATE body: g12v1, index-prefixed 16-bit,
     * one object.
     */
    static byte[] crob(int index, int operation, int onMs, int offMs) {
        // 7 header bytes plus the 11-byte CROB body, the same body size SKIPPED uses for g12v1.
        byte[] out = new byte[18];
        header(out, 12, 1, index);
        out[7] = (byte) operation;
        out[8] = 1;                 // count
        putU32(out, 9, onMs);
        putU32(out, 13, offMs);
        out[17] = 0;                // status, set by the outstation in its echo
        return out;
    }

    /**
     * One analog output command as SELECT/OPERATE body: g41v1-4,
     * index-prefixed 16-bit, one object.
     */
    static byte[] analogOutput(int index, int variation, Number value) {
        // Value width for each variation; any other variation fails before a buffer is built.
        int size = switch (variation) {
            case 1, 3 -> 4;
            case 2 -> 2;
            case 4 -> 8;
            default -> throw new IllegalArgumentException("g41 variation 1..4");
        };
        // 7 header bytes, the value, and a trailing status octet left at 0; e.g. v2 gives 10
        // bytes.
        byte[] out = new byte[7 + size + 1];
        header(out, 41, variation, index);
        switch (variation) {
            case 1 -> putU32(out, 7, value.intValue());
            // Writes the 16-bit value low byte first, matching putU32's byte order.
            case 2 -> {
                out[7] = (byte) value.shortValue();
                out[8] = (byte) (value.shortValue() >> 8);
            }
            case 3 -> putU32(out, 7, Float.floatToIntBits(value.floatValue()));
            default -> {
                long bits = Double.doubleToLongBits(value.doubleValue());
                for (int i = 0; i < 8; i++) {
                    out[7 + i] = (byte) (bits >>> (8 * i));
                }
            }
        }
        return out;
    }

    /**
     * Always writes a 16-bit index prefix with count 1, so the body starts at offset 7; indices
     * above 65535 lose their high bits.
     */
    private static void header(byte[] out, int group, int variation, int index) {
        out[0] = (byte) group;
        out[1] = (byte) variation;
        out[2] = Q_INDEX_16;
        out[3] = 1;                 // count 1, low byte
        out[4] = 0;                 // count high byte
        // Index low byte first.
        out[5] = (byte) index;
        out[6] = (byte) (index >>> 8);   // index high byte
    }

    /**
     * Returns the control-status octet of an echoed command object
     * (SELECT echo / OPERATE response): its last octet is the status,
     * the rest must equal the request.
     *
     * @return status code, or -1 when the echo does not match
     */
    static int controlStatus(byte[] request, byte[] response) {
        // Length mismatch is reported as -1 rather than as a status value, which is otherwise
        // always 0..255.
        if (response.length != request.length) {
            return -1;
        }
        // Every byte but the last must match, so the status octet is the only byte the outstation
        // may change; e.g. an 18-byte CROB echo differing only at byte 17 returns that byte.
        for (int i = 0; i < request.length - 1; i++) {
            if (request[i] != response[i]) {
                return -1;
            }
        }
        // Masked so status codes above 127 stay positive.
        return response[response.length - 1] & 0xFF;
    }

    /** Writes {@code time} as 6-byte little-endian epoch milliseconds at {@code offset}. */
    static void putTime(byte[] out, int offset, Instant time) {
        // Keeps only the low 48 bits of the millisecond count, the width Reader.time reads back.
        long ms = time.toEpochMilli();
        for (int i = 0; i < 6; i++) {
            out[offset + i] = (byte) (ms >>> (8 * i));
        }
    }

    /**
     * Writes the lowest byte first; a negative value writes its two's-complement bytes.
     */
    private static void putU32(byte[] out, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            out[offset + i] = (byte) (value >>> (8 * i));
        }
    }
}
