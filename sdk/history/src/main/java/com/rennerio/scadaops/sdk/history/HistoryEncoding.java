/*
 * Turns one HistoryProvider.Point into a versioned binary form and back, capped at 4 MiB in both
 * directions. encode writes version 1 and then each field in a fixed order. It uses big-endian
 * DataOutputStream primitives plus helpers for text, instants, UUIDs and nested typed values.
 * decode reads the same order and then re-encodes the point. It accepts the payload only if the
 * bytes match exactly, so each point has a single valid encoding. Any decoding problem comes out
 * as one UNAVAILABLE Failure.
 */
package com.rennerio.scadaops.sdk.history;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** Versioned deterministic encoding preserving both source and receive times. */
public final class HistoryEncoding {
    private static final long MAX_BYTES = 4 * 1024 * 1024L;

    private HistoryEncoding() {}

    public static byte[] encode(HistoryProvider.Point point) {
        try {
            // BoundedBytes throws as soon as a write would pass MAX_BYTES, so an oversized point
            // fails without building the whole buffer.
            var bytes = new BoundedBytes();
            var out = new DataOutputStream(bytes);
            // Version tag; decode rejects any other value.
            out.writeInt(1);
            uuid(out, point.eventId());
            // This write order must match the order of constructor arguments in decode exactly.
            var s = point.sample(); uuid(out, s.signalId()); value(out, s.value());
            text(out, s.quality().severity().name()); text(out, s.quality().code());
            text(out, s.quality().diagnostic()); text(out, s.quality().providerStatus());
            instant(out, s.sourceTime()); instant(out, s.receiveTime());
            uuid(out, s.origin().providerId()); uuid(out, s.origin().epoch());
            // The sequence is stored as decimal text, and decode parses it back with new
            // BigInteger.
            text(out, s.origin().sequence().toString()); text(out, s.resourceRevision());
            text(out, point.metadata().revision().hex()); text(out, point.metadata().type().name());
            text(out, point.metadata().unit()); text(out, point.freshness().name());
            out.flush();
            if (bytes.size() > MAX_BYTES) throw capacity();
            return bytes.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static HistoryProvider.Point decode(byte[] payload) {
        // Rejects an oversized payload before reading anything.
        if (payload.length > MAX_BYTES) throw capacity();
        try {
            var in = new DataInputStream(new ByteArrayInputStream(payload));
            if (in.readInt() != 1) throw new IOException("Unknown payload version");
            // Java evaluates arguments left to right, so the nested constructor calls read fields
            // in the order they were written. A single 10,000-node budget, held in a one-element
            // array, is shared by the whole value tree.
            var point = new HistoryProvider.Point(uuid(in), new Sample(
                uuid(in), value(in, 0, new int[]{10_000}),
                new Quality(Quality.Severity.valueOf(text(in)), text(in), text(in), text(in)),
                instant(in), instant(in),
                new Sample.Origin(uuid(in), uuid(in), new BigInteger(text(in))),
                text(in)), new HistoryProvider.Metadata(new Digest(text(in)), TypedValue.Kind.valueOf(text(in)),
                text(in)), HistoryProvider.Freshness.valueOf(text(in)));
            // Only the canonical encoding of the decoded point is accepted.
            if (in.read() != -1 || !Arrays.equals(payload, encode(point)))
                throw new IOException("Noncanonical payload");
            return point;
        } catch (IOException | IllegalArgumentException | NullPointerException
                | DateTimeException e) {
            // Also catches enum valueOf on unknown names, null required fields rejected by
            // constructors, and out-of-range instants. The cause is not kept.
            throw new Failure(Failure.Code.UNAVAILABLE, "Invalid stored historical payload");
        }
    }

    /**
     * Writes the kind name, precision and scale, then data that depends on the kind. DECIMAL
     * writes only the unscaled value, because the scale is already in the header.
     */
    private static void value(DataOutputStream out, TypedValue value) throws IOException {
        text(out, value.type().name());
        out.writeInt(value.precision());
        out.writeInt(value.scale());
        switch (value.type()) {
            case MISSING, NULL -> {}
            case BOOLEAN -> out.writeBoolean((Boolean) value.data());
            case STRING, ENUM, BYTES -> text(out, (String) value.data());
            case TIMESTAMP -> instant(out, (Instant) value.data());
            case FLOAT32 -> out.writeInt(Float.floatToRawIntBits((Float) value.data()));
            case FLOAT64 -> out.writeLong(Double.doubleToRawLongBits((Double) value.data()));
            case DECIMAL -> text(out, ((BigDecimal) value.data()).unscaledValue().toString());
            case ARRAY -> { List<?> list = (List<?>) value.data(); out.writeInt(list.size());
                for (var item : list) value(out, (TypedValue) item); }
            // Sorting the fields by key makes the output independent of the map's iteration order.
            // The canonical comparison in decode depends on this.
            case STRUCT -> { TreeMap<String, TypedValue> sorted = new TreeMap<>();
                ((Map<?, ?>) value.data()).forEach((k, v) ->
                    sorted.put((String) k, (TypedValue) v)); out.writeInt(sorted.size());
                for (var e : sorted.entrySet()) { text(out, e.getKey());
                    value(out, e.getValue()); } }
            // Any other kind is written through toString and read back as a BigInteger.
            default -> text(out, value.data().toString());
        }
    }

    private static TypedValue value(DataInputStream in, int depth, int[] nodes)
            throws IOException {
        // Depth limits nesting to 64 levels. The node counter goes down once per value anywhere in
        // the tree, so with a budget of 10,000 the 10,001st value fails.
        if (depth > 64 || --nodes[0] < 0) throw new IOException("Value bounds exceeded");
        var kind = TypedValue.Kind.valueOf(text(in));
        int precision = in.readInt();
        int scale = in.readInt();
        Object data = switch (kind) {
            case MISSING, NULL -> null;
            case BOOLEAN -> in.readBoolean();
            case STRING, ENUM, BYTES -> text(in);
            case TIMESTAMP -> instant(in);
            case FLOAT32 -> Float.intBitsToFloat(in.readInt());
            case FLOAT64 -> Double.longBitsToDouble(in.readLong());
            // Rebuilds the decimal from the unscaled text and the scale read from the header.
            case DECIMAL -> new BigDecimal(new BigInteger(text(in)), scale);
            case ARRAY -> { int c = count(in); var l = new ArrayList<TypedValue>(c);
                for (int i = 0; i < c; i++) l.add(value(in, depth + 1, nodes)); yield l; }
            case STRUCT -> { int c = count(in); var m = new TreeMap<String, TypedValue>();
                // A repeated field name is rejected. encode cannot produce one, because its
                // TreeMap keys are unique.
                for (int i = 0; i < c; i++) if (m.put(text(in), value(in, depth + 1, nodes)) != null)
                    throw new IOException("Duplicate field"); yield m; }
            default -> new BigInteger(text(in));
        };
        return new TypedValue(kind, data, precision, scale);
    }

    private static int count(DataInputStream in) throws IOException {
        int c = in.readInt();
        // Bounds each array or struct count before any allocation, separately from the node
        // budget.
        if (c < 0 || c > 10_000) throw new IOException("Value count exceeded");
        return c;
    }

    private static void text(DataOutputStream out, String value) throws IOException {
        // A length of -1 marks null, which keeps null distinct from an empty string (length 0).
        if (value == null) { out.writeInt(-1); return; }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length); out.write(bytes);
    }

    private static String text(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n == -1) return null;
        // For a ByteArrayInputStream, available() is the exact number of bytes left. So a claimed
        // length longer than the payload fails before any bytes are read.
        if (n < 0 || n > MAX_BYTES || n > in.available()) throw new IOException("Text bound exceeded");
        byte[] bytes = in.readNBytes(n); String value = new String(bytes, StandardCharsets.UTF_8);
        // Re-encoding catches malformed UTF-8 that the decoder would otherwise quietly replace.
        if (!Arrays.equals(bytes, value.getBytes(StandardCharsets.UTF_8))) throw new IOException("Invalid UTF8");
        return value;
    }

    private static void instant(DataOutputStream out, Instant time) throws IOException {
        // Writes a presence flag, then the seconds as a long and the nanos as an int.
        out.writeBoolean(time != null);
        if (time != null) { out.writeLong(time.getEpochSecond()); out.writeInt(time.getNano()); }
    }

    private static Instant instant(DataInputStream in) throws IOException {
        if (!in.readBoolean()) return null;
        long seconds = in.readLong(); int nanos = in.readInt();
        // Checks the nano field here. Seconds outside Instant's range make ofEpochSecond throw
        // DateTimeException, which decode catches.
        if (nanos < 0 || nanos > 999_999_999) throw new IOException("Invalid nanoseconds");
        return Instant.ofEpochSecond(seconds, nanos);
    }

    private static void uuid(DataOutputStream out, UUID id) throws IOException {
        // Always 16 bytes: the high long, then the low long.
        out.writeLong(id.getMostSignificantBits()); out.writeLong(id.getLeastSignificantBits());
    }
    private static UUID uuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    /**
     * Limits the buffer size during writing rather than afterwards.
     */
    private static final class BoundedBytes extends ByteArrayOutputStream {
        @Override public synchronized void write(int value) { reserve(1); super.write(value); }
        @Override public synchronized void write(byte[] buffer, int offset, int length) {
            reserve(length); super.write(buffer, offset, length);
        }
        private void reserve(int length) {
            // Subtracting from the limit avoids overflow in count + length. For example, with
            // count at 4,194,300, a 10-byte write sees 4 bytes left and throws.
            if (length > MAX_BYTES - count) throw capacity();
        }
    }
    private static Failure capacity() {
        // Each call creates a new Failure with the same code and message.
        return new Failure(Failure.Code.CAPACITY_EXHAUSTED, "History payload byte budget exceeded");
    }
}
