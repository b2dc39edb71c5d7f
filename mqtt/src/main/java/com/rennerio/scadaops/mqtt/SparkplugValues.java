/*
 * Converts between the program's typed values and Sparkplug metric values in both directions. On
 * the way out, metric picks a wire data type from the value's kind, fills the value union through
 * value, and attaches the quality as an Int32 property, while array types go through pack. On the
 * way in, decode reads a metric's union entry as the kind a caller asks for. It uses unpack for
 * packed arrays and the two struct overloads for templates and data sets, which call decode back
 * for each member or cell. quality reads the property back into a three-level code, and all
 * methods are static with no shared state.
 */
package com.rennerio.scadaops.mqtt;

import com.rennerio.scadaops.mqtt.SparkplugCodec.DataSet;
import com.rennerio.scadaops.mqtt.SparkplugCodec.DataType;
import com.rennerio.scadaops.mqtt.SparkplugCodec.Metric;
import com.rennerio.scadaops.mqtt.SparkplugCodec.PropertySet;
import com.rennerio.scadaops.mqtt.SparkplugCodec.PropertyValue;
import com.rennerio.scadaops.mqtt.SparkplugCodec.Template;
import com.rennerio.scadaops.mqtt.SparkplugCodec.Value;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.data.TypedValue.Kind;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Conversions between typed values and Sparkplug's wire types.
 * Arrays are packed into bytes in the Sparkplug wire format with
 * little-endian words, booleans as a count followed by bits with index 0
 * in the high bit, and strings as NUL-terminated UTF-8.
 */
final class SparkplugValues {

    /** The property that carries the quality on a Sparkplug metric. */
    static final String QUALITY = "Quality";

    /** Sparkplug quality values: GOOD, UNCERTAIN, BAD. */
    static final int GOOD = 192;
    static final int UNCERTAIN = 64;
    static final int BAD = 0;

    /** The PropertyValue field number that carries an int value. */
    static final int PROPERTY_INT_VALUE = 3;

    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private SparkplugValues() {
    }

    /**
     * The Sparkplug data type carrying a value of the kind. DECIMAL keeps
     * its digits as text.
     */
    static DataType dataType(Kind kind) {
        // Kinds with no matching Sparkplug scalar (ENUM, DECIMAL, ARRAY, STRUCT, NULL, MISSING)
        // all travel as STRING, so value(TypedValue, Kind) writes them through text; DURATION
        // shares INT64.
        return switch (kind) {
            case BOOLEAN -> DataType.BOOLEAN;
            case INT8 -> DataType.INT8;
            case INT16 -> DataType.INT16;
            case INT32 -> DataType.INT32;
            case INT64, DURATION -> DataType.INT64;
            case UINT8 -> DataType.UINT8;
            case UINT16 -> DataType.UINT16;
            case UINT32 -> DataType.UINT32;
            case UINT64 -> DataType.UINT64;
            case FLOAT32 -> DataType.FLOAT;
            case FLOAT64 -> DataType.DOUBLE;
            case STRING, ENUM, DECIMAL, ARRAY, STRUCT, NULL, MISSING -> DataType.STRING;
            case TIMESTAMP -> DataType.DATETIME;
            case BYTES -> DataType.BYTES;
        };
    }

    /** The Sparkplug quality value of a quality descriptor. */
    static int qualityCode(Quality quality) {
        // Only the severity is used, so two qualities of the same severity give the same code.
        return switch (quality.severity()) {
            case GOOD -> GOOD;
            case UNCERTAIN -> UNCERTAIN;
            case BAD -> BAD;
        };
    }

    /** The property set carrying the Sparkplug quality value. */
    static PropertySet qualityProperty(int code) {
        // One property named QUALITY whose value sits in the int field with type INT32;
        // quality(Metric) accepts that field, so a round trip through metric and quality keeps the
        // severity.
        return new PropertySet(
                List.of(QUALITY),
                List.of(new PropertyValue(DataType.INT32.code, false,
                        new Value(PROPERTY_INT_VALUE, code))));
    }

    /** The data type a Sparkplug metric carries, as a kind. */
    static Kind kind(DataType type) {
        // Not the inverse of dataType: composite wire types read as STRUCT, every array type as
        // ARRAY, FILE as BYTES, and any type not listed here, such as TEXT or UUID, as STRING.
        return switch (type) {
            case BOOLEAN -> Kind.BOOLEAN;
            case INT8 -> Kind.INT8;
            case INT16 -> Kind.INT16;
            case INT32 -> Kind.INT32;
            case INT64 -> Kind.INT64;
            case UINT8 -> Kind.UINT8;
            case UINT16 -> Kind.UINT16;
            case UINT32 -> Kind.UINT32;
            case UINT64 -> Kind.UINT64;
            case FLOAT -> Kind.FLOAT32;
            case DOUBLE -> Kind.FLOAT64;
            case DATETIME -> Kind.TIMESTAMP;
            case BYTES, FILE -> Kind.BYTES;
            case TEMPLATE, DATASET, PROPERTYSET, PROPERTYSETLIST -> Kind.STRUCT;
            case INT8_ARRAY, INT16_ARRAY, INT32_ARRAY, INT64_ARRAY, UINT8_ARRAY,
                    UINT16_ARRAY, UINT32_ARRAY, UINT64_ARRAY, FLOAT_ARRAY, DOUBLE_ARRAY,
                    BOOLEAN_ARRAY, STRING_ARRAY, DATETIME_ARRAY -> Kind.ARRAY;
            default -> Kind.STRING;
        };
    }

    /** The element type of a Sparkplug array type, null for scalars. */
    static DataType element(DataType type) {
        // A non-null result is how value and decode recognise a packed array, and it chooses the
        // per-element layout in pack and unpack.
        return switch (type) {
            case INT8_ARRAY -> DataType.INT8;
            case INT16_ARRAY -> DataType.INT16;
            case INT32_ARRAY -> DataType.INT32;
            case INT64_ARRAY -> DataType.INT64;
            case UINT8_ARRAY -> DataType.UINT8;
            case UINT16_ARRAY -> DataType.UINT16;
            case UINT32_ARRAY -> DataType.UINT32;
            case UINT64_ARRAY -> DataType.UINT64;
            case FLOAT_ARRAY -> DataType.FLOAT;
            case DOUBLE_ARRAY -> DataType.DOUBLE;
            case BOOLEAN_ARRAY -> DataType.BOOLEAN;
            case STRING_ARRAY -> DataType.STRING;
            case DATETIME_ARRAY -> DataType.DATETIME;
            default -> null;
        };
    }

    /**
     * A typed value as the Sparkplug value of the given datatype.
     * NULL and MISSING have no union field of their own; arrays travel packed
     * in one BYTES field whose layout follows {@link #pack}.
     */
    static Value value(TypedValue value, DataType type) {
        // Nothing is encoded for absent values, whatever the requested type.
        if (value.type() == Kind.NULL || value.type() == Kind.MISSING) {
            return Value.NONE;
        }

        // Metric value union fields: 10 int, 11 long, 12 float, 13 double,
        // 14 boolean, 15 string, 16 bytes.
        DataType element = element(type);
        // Array types are checked before the scalar switch, so a scalar value given an array type
        // is packed by pack as a one-element array.
        if (element != null) {
            return new Value(16, pack(value, element));
        }
        return switch (type) {
            // All types of 32 bits or fewer share the int field and intValue keeps the low 32
            // bits, so UINT32 4294967295 is written as int -1, which decode masks back to
            // 4294967295; no narrowing to 8 or 16 bits happens here.
            case INT8, INT16, INT32, UINT8, UINT16, UINT32 ->
                    new Value(10, integer(value).intValue());

            // UINT64 values above Long.MAX_VALUE keep their low 64 bits, so 2^64-1 becomes -1L,
            // which decode restores through Long.toUnsignedString.
            case INT64, UINT64 ->
                    new Value(11, integer(value).longValue());

            // The double is narrowed to float, so 0.1 goes out as the nearest float value.
            case FLOAT -> new Value(12, (float) number(value));
            case DOUBLE -> new Value(13, number(value));
            case BOOLEAN -> new Value(14, truth(value));
            // Instants travel as epoch milliseconds in the long field; any other numeric value is
            // taken as milliseconds already, and longValueExact throws if it has no exact long
            // form.
            case DATETIME -> new Value(11, millis(value));
            // A BYTES typed value keeps its data as a Base64 string, decoded here into raw bytes;
            // decode re-encodes raw bytes the same way on the way back.
            case BYTES, FILE ->
                    new Value(16,
                            Base64.getDecoder().decode((String) bytes(value).data()));

            // Text-carrying types, plus UNKNOWN, get the form text produces, so numbers and
            // structures go out as JSON.
            case STRING, TEXT, UUID, UNKNOWN ->
                    new Value(15, text(value));

            // Composite types such as TEMPLATE and DATASET, and anything else unmatched, cannot be
            // written from a typed value.
            default -> throw new IllegalArgumentException(
                    "Sparkplug type " + type + " is not writable");
        };
    }

    /** The truth a value carries; text is parsed as a Boolean. */
    private static boolean truth(TypedValue value) {
        // Order matters: a real boolean is used directly, then any value Values.numeric can read
        // is true when non-zero (0.0 false, 2 true), and only then is the text parsed, where only
        // a parsed TRUE counts as true.
        if (value.type() == Kind.BOOLEAN) {
            return (Boolean) value.data();
        }
        Double n = Values.numeric(value);
        if (n != null) {
            return n != 0;
        }
        return Values.fromText(text(value), Kind.BOOLEAN).data().equals(Boolean.TRUE);
    }

    /** The milliseconds since the epoch a value's instant counts. */
    private static long millis(TypedValue value) {
        // Shared by DATETIME scalars and DATETIME arrays, so both encode instants the same way.
        if (value.type() == Kind.TIMESTAMP) {
            return ((Instant) value.data()).toEpochMilli();
        }
        return integer(value).longValueExact();
    }

    /** The bytes a value carries; a value whose data is not already bytes is parsed from its text. */
    private static TypedValue bytes(TypedValue value) {
        // Already-BYTES values pass through unchanged; anything else is parsed from its text, and
        // the caller casts the result's data to a String just as for a BYTES value.
        if (value.type() == Kind.BYTES) {
            return value;
        }
        return Values.fromText(text(value), Kind.BYTES);
    }

    /**
     * The Sparkplug array encoding of a list: every number little-endian,
     * booleans one bit per value with index 0 in the high bit of the first
     * byte, strings each as UTF-8 terminated by a 0x00 byte. DATETIME packs
     * as int64 milliseconds since the epoch.
     */
    static byte[] pack(TypedValue value, DataType element) {
        // A non-array value is packed as a single element.
        List<TypedValue> items = value.type() == Kind.ARRAY
                ? ((List<?>) value.data()).stream().map(TypedValue.class::cast).toList()
                : List.of(value);

        // Each string is followed by one 0x00 byte, so ["a", ""] packs to 61 00 00 and an empty
        // list to no bytes at all.
        if (element == DataType.STRING) {
            var out = new ByteArrayOutputStream();
            for (TypedValue item : items) {
                out.writeBytes(text(item).getBytes(StandardCharsets.UTF_8));
                out.write(0);
            }
            return out.toByteArray();
        }

        // Three values [true, false, true] give 03 00 00 00 and then one byte 0xA0: bit i sits at
        // 0x80 >>> (i % 8) in byte 4 + i / 8, and unused low bits stay zero.
        if (element == DataType.BOOLEAN) {
            // The count leads the bits as a little-endian int32.
            var out = ByteBuffer.allocate(4 + (items.size() + 7) / 8)
                    .order(ByteOrder.LITTLE_ENDIAN);
            out.putInt(items.size());
            for (int i = 0; i < items.size(); i++) {
                if (truth(items.get(i))) {
                    // The buffer starts zeroed, and the absolute get and put set each bit without
                    // moving the write position, which stays just after the count.
                    out.put(4 + i / 8, (byte) (out.get(4 + i / 8) | (0x80 >>> (i % 8))));
                }
            }
            return out.array();
        }

        // Byte width per element; INT64, UINT64, DOUBLE and DATETIME take the 8-byte default, and
        // the buffer is sized exactly, so the puts fill it completely.
        int width = switch (element) {
            case INT8, UINT8 -> 1;
            case INT16, UINT16 -> 2;
            case INT32, UINT32, FLOAT -> 4;
            default -> 8;
        };
        var out = ByteBuffer.allocate(width * items.size()).order(ByteOrder.LITTLE_ENDIAN);
        for (TypedValue item : items) {
            switch (element) {
                // Narrowing keeps the low bits, so signed and unsigned types of one width write
                // the same bytes: INT8 -1 and UINT8 255 both become 0xFF.
                case INT8, UINT8 -> out.put(integer(item).byteValue());
                case INT16, UINT16 -> out.putShort(integer(item).shortValue());
                case INT32, UINT32 -> out.putInt(integer(item).intValue());
                case INT64, UINT64 -> out.putLong(integer(item).longValue());
                case FLOAT -> out.putFloat((float) number(item));
                case DOUBLE -> out.putDouble(number(item));
                case DATETIME -> out.putLong(millis(item));
                // Element types with no fixed-width layout are rejected here, after the buffer has
                // already been sized with the 8-byte default.
                default -> throw new IllegalArgumentException("Sparkplug array of " + element);
            }
        }
        return out.array();
    }

    /**
     * The values inside a Sparkplug array encoding. A BOOLEAN_ARRAY recovers
     * its length from the leading count; every other array is read to the
     * end of its bytes.
     */
    static List<TypedValue> unpack(byte[] bytes, DataType element) {
        var out = new ArrayList<TypedValue>();

        // Splits on every 0x00, the inverse of pack: 61 00 00 yields "a" and "", and empty input
        // gives an empty list.
        if (element == DataType.STRING) {
            int start = 0;
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] == 0) {
                    out.add(new TypedValue(Kind.STRING,
                            new String(bytes, start, i - start, StandardCharsets.UTF_8)));
                    start = i + 1;
                }
            }
            if (start < bytes.length) {
                // A trailing unterminated string is taken whole.
                out.add(new TypedValue(Kind.STRING,
                        new String(bytes, start, bytes.length - start, StandardCharsets.UTF_8)));
            }
            return out;
        }

        var in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        if (element == DataType.BOOLEAN) {
            // The count must be present and fit the bit bytes after it; with 5 bytes the count may
            // be at most 8, and a negative or larger count is rejected before any bit is read.
            // Extra bytes beyond the count are ignored.
            if (bytes.length < 4) {
                throw new IllegalArgumentException("Boolean array without a count");
            }
            int count = in.getInt();
            if (count < 0 || count > (bytes.length - 4) * 8) {
                throw new IllegalArgumentException("Boolean array count exceeds its bytes");
            }
            // Bits are read in the same high-bit-first order that pack writes.
            for (int i = 0; i < count; i++) {
                out.add(new TypedValue(Kind.BOOLEAN,
                        (bytes[4 + i / 8] & (0x80 >>> (i % 8))) != 0));
            }
            return out;
        }

        Kind kind = kind(element);
        // Reads fixed-width elements until the buffer is used up; a length that is not a multiple
        // of the width ends in a BufferUnderflowException from the last partial read.
        while (in.hasRemaining()) {
            TypedValue special = null;
            BigDecimal number = switch (element) {
                case INT8 -> BigDecimal.valueOf(in.get());
                case INT16 -> BigDecimal.valueOf(in.getShort());
                case INT32 -> BigDecimal.valueOf(in.getInt());
                case INT64, DATETIME -> BigDecimal.valueOf(in.getLong());
                // Unsigned elements are widened with masks so the full range survives: byte 0xFF
                // reads as 255, and a UINT64 with all bits set reads as 18446744073709551615.
                case UINT8 -> BigDecimal.valueOf(in.get() & 0xFFL);
                case UINT16 -> BigDecimal.valueOf(in.getShort() & 0xFFFFL);
                case UINT32 -> BigDecimal.valueOf(Integer.toUnsignedLong(in.getInt()));
                case UINT64 -> new BigDecimal(new BigInteger(Long.toUnsignedString(in.getLong())));
                // A float goes through its shortest decimal string, so 0.1f becomes 0.1 rather
                // than its exact binary expansion; NaN and infinity keep their floating value
                // with no BigDecimal.
                case FLOAT -> {
                    float f = in.getFloat();
                    special = Float.isFinite(f) ? null : new TypedValue(kind, f);
                    yield special == null ? new BigDecimal(Float.toString(f)) : null;
                }
                case DOUBLE -> {
                    double d = in.getDouble();
                    special = Double.isFinite(d) ? null : new TypedValue(kind, d);
                    yield special == null ? BigDecimal.valueOf(d) : null;
                }
                default -> throw new IllegalArgumentException("Sparkplug array of " + element);
            };
            // kind(element) gives the element kind, so DATETIME elements reach fromNumber as epoch
            // milliseconds with the TIMESTAMP kind.
            out.add(number == null ? special : Values.fromNumber(number, kind));
        }
        return out;
    }

    /** A typed value as the Sparkplug value of the kind. */
    static Value value(TypedValue value, Kind kind) {
        if (value.type() == Kind.NULL || value.type() == Kind.MISSING) {
            return Value.NONE;
        }
        Object d = value.data();
        // Unlike the DataType overload, this one picks the wire type from the kind itself and
        // never packs arrays: ARRAY maps to STRING and goes out as JSON text. BOOLEAN, TIMESTAMP
        // and BYTES data are read directly, so non-Boolean data gives false, and other data
        // classes throw ClassCastException, which metric turns into a null metric.
        return switch (dataType(kind)) {
            case INT8, INT16, INT32, UINT8, UINT16, UINT32 ->
                    new Value(10, integer(value).intValue());

            case INT64, UINT64 -> new Value(11, integer(value).longValue());
            case FLOAT -> new Value(12, (float) number(value));
            case DOUBLE -> new Value(13, number(value));
            case BOOLEAN -> new Value(14, Boolean.TRUE.equals(d));
            case DATETIME -> new Value(11, ((Instant) d).toEpochMilli());
            case BYTES -> new Value(16, java.util.Base64.getDecoder().decode((String) d));
            default -> new Value(15, text(value));
        };
    }

    /** An integral value of a numeric value. */
    private static BigInteger integer(TypedValue value) {
        // BigInteger, Long and BigDecimal data keep every digit, so they are not rounded; other
        // numbers go through a Double. toBigInteger drops the fraction toward zero, so 2.9
        // becomes 2 and -2.9 becomes -2.
        if (value.data() instanceof BigInteger b) {
            return b;
        }
        if (value.data() instanceof Long l) {
            return BigInteger.valueOf(l);
        }
        if (value.data() instanceof BigDecimal d) {
            return d.toBigInteger();
        }
        Double n = Values.numeric(value);
        if (n == null) {
            throw Values.mismatch(value.type());
        }
        return BigDecimal.valueOf(n).toBigInteger();
    }

    /** A numeric value of a numeric value. */
    private static double number(TypedValue value) {
        // Non-numeric values throw Values.mismatch, which metric catches and turns into a null
        // metric.
        Double n = Values.numeric(value);
        if (n == null) {
            throw Values.mismatch(value.type());
        }
        return n;
    }

    /** The text of any value: the string itself or the value as JSON. */
    private static String text(TypedValue value) {
        // DECIMAL uses toPlainString, so 1E+3 reads as 1000 with no exponent; every other kind,
        // including numbers and structures, takes Values.json.
        return switch (value.type()) {
            case STRING, ENUM -> (String) value.data();
            case DECIMAL -> ((BigDecimal) value.data()).toPlainString();
            default -> Values.json(value);
        };
    }

    /** A typed value as the Sparkplug metric carrying it. */
    static Metric metric(
            String name, Long alias, Kind kind, TypedValue value,
            Quality quality, Instant timestamp, boolean withType) {

        // A null reference, NULL and MISSING all set the metric's null flag and carry no union
        // entry.
        boolean isNull = value == null
                || value.type() == Kind.NULL || value.type() == Kind.MISSING;

        Value v;
        // A conversion failure, such as text that is not a number for an INT32 kind, is not thrown
        // to the caller; the metric goes out flagged null with no value instead.
        try {
            v = isNull ? Value.NONE : value(value, kind);
        } catch (RuntimeException e) {
            v = Value.NONE;
            isNull = true;
        }

        // The type code is sent only when withType is set, and the quality property only when a
        // quality is given, so quality(Metric) reads a metric without one as GOOD.
        return new Metric(name, alias,
                timestamp == null ? null : timestamp.toEpochMilli(),
                withType ? dataType(kind).code : null,
                false, false, isNull,
                null,
                quality == null ? null : qualityProperty(qualityCode(quality)),
                v);
    }

    /** The value a Sparkplug metric carries as of the requested kind. */
    static TypedValue decode(Metric metric, DataType type, Kind kind) {
        // Field 0 marks an empty union, so a metric with no value decodes to NULL even when its
        // null flag is false.
        if (metric.isNull() || metric.value().field() == 0) {
            return new TypedValue(Kind.NULL, null);
        }
        Object v = metric.value().value();

        // Templates and data sets are recognised by their value's class before the declared type
        // is looked at, and structured accepts only a STRUCT or STRING request for them.
        if (v instanceof Template t) {
            return structured(struct(t), kind);
        }
        if (v instanceof DataSet d) {
            return structured(struct(d), kind);
        }

        DataType element = element(type);
        if (element != null) {
            // An array type must carry raw bytes; anything else is a mismatch for the requested
            // kind.
            if (!(v instanceof byte[] bytes)) {
                throw Values.mismatch(kind);
            }
            return structured(new TypedValue(Kind.ARRAY, unpack(bytes, element)), kind);
        }

        // Integer types become an exact BigDecimal first: narrow signed types are cut to their
        // width (an INT8 sent as int 200 reads as -56) and unsigned ones are masked (UINT16 int -1
        // reads as 65535).
        BigDecimal number = switch (type) {
            case INT8 -> BigDecimal.valueOf((byte) ((Integer) v).intValue());
            case INT16 -> BigDecimal.valueOf((short) ((Integer) v).intValue());
            case INT32 -> BigDecimal.valueOf((Integer) v);
            case INT64 -> BigDecimal.valueOf((Long) v);
            case UINT8 -> BigDecimal.valueOf(((Integer) v) & 0xFFL);
            case UINT16 -> BigDecimal.valueOf(((Integer) v) & 0xFFFFL);
            case UINT32 -> BigDecimal.valueOf(Integer.toUnsignedLong((Integer) v));
            case UINT64 -> new BigDecimal(new BigInteger(Long.toUnsignedString((Long) v)));

            // Non-finite floats give null here and fall through to the second switch, where only a
            // FLOAT32 or FLOAT64 request can hold NaN or infinity.
            case FLOAT -> v instanceof Float f && Float.isFinite(f)
                    ? new BigDecimal(Float.toString(f)) : null;

            case DOUBLE -> v instanceof Double d && Double.isFinite(d)
                    ? BigDecimal.valueOf(d) : null;

            default -> null;
        };
        if (type == DataType.DATETIME && kind != Kind.TIMESTAMP) {
            // A timestamp read as a number is the epoch milliseconds it is.
            number = BigDecimal.valueOf((Long) v);
        }
        // Every numeric path, finite floats included, leaves conversion to the requested kind to
        // Values.fromNumber.
        if (number != null) {
            return Values.fromNumber(number, kind);
        }

        // Only values with no numeric form reach here: non-finite floats, booleans, timestamps
        // read as TIMESTAMP, bytes, text and UNKNOWN.
        return switch (type) {
            case FLOAT, DOUBLE -> {
                double d = v instanceof Float f ? f : (Double) v;
                if (kind == Kind.FLOAT64) {
                    yield new TypedValue(kind, d);
                }
                if (kind == Kind.FLOAT32) {
                    yield new TypedValue(kind, (float) d);
                }
                throw Values.mismatch(kind);
            }
            case BOOLEAN -> {
                boolean b = (Boolean) v;
                // A boolean read as another kind becomes 1 or 0 through fromNumber.
                yield kind == Kind.BOOLEAN
                        ? new TypedValue(kind, b)
                        : Values.fromNumber(b ? BigDecimal.ONE : BigDecimal.ZERO, kind);
            }
            // Reached only when kind is TIMESTAMP, because the step above already turned every
            // other request into a number.
            case DATETIME -> new TypedValue(kind, Instant.ofEpochMilli((Long) v));
            case BYTES -> {
                if (kind != Kind.BYTES) {
                    throw Values.mismatch(kind);
                }
                // Raw bytes are re-encoded to the Base64 string that BYTES values hold, mirroring
                // value(TypedValue, DataType).
                yield new TypedValue(kind, Base64.getEncoder().encodeToString((byte[]) v));
            }
            // Text-carrying types are parsed into the requested kind by Values.fromText.
            case STRING, TEXT, UUID -> Values.fromText((String) v, kind);
            // struct and cell infer a type before they call decode, so UNKNOWN reaches here only
            // when inferredType found no typed field; a string is still accepted as text.
            case UNKNOWN -> {
                if (v instanceof String text) {
                    yield Values.fromText(text, kind);
                }
                throw new IllegalArgumentException("Sparkplug metric without a known type");
            }
            default -> throw new IllegalArgumentException("Sparkplug type " + type + " is not supported");
        };
    }

    /** A kind the reader asked for holds the structured value as-is; STRING takes the structure as its JSON text. */
    private static TypedValue structured(TypedValue value, Kind kind) {
        if (kind == value.type()) {
            return value;
        }
        if (kind == Kind.STRING) {
            return new TypedValue(kind, Values.json(value));
        }
        throw Values.mismatch(kind);
    }

    /** A Sparkplug template as the struct its member paths describe. */
    static TypedValue struct(Template template) {
        // Members keep template order in a LinkedHashMap, and unnamed members are skipped. A
        // member with no datatype gets one from its union field, and decode recurses here for
        // nested templates.
        Map<String, TypedValue> members = new LinkedHashMap<>();
        for (Metric member : template.metrics()) {
            if (member.name() == null) {
                continue;
            }
            DataType type = member.datatype() == null
                    ? inferredType(member) : DataType.of(member.datatype());
            TypedValue value;
            try {
                // Each member is read as kind(type), its natural kind, so nested templates come
                // back as STRUCT and arrays as ARRAY; a member that fails becomes NULL without
                // failing the template.
                value = decode(member, type, kind(type));
            } catch (IllegalArgumentException | ClassCastException | BufferUnderflowException e) {
                value = new TypedValue(Kind.NULL, null);
            }
            // A repeated name replaces the earlier member's value but keeps its first position.
            members.put(member.name(), value);
        }
        return new TypedValue(Kind.STRUCT, nest(members));
    }

    /** A Sparkplug data set as three arrays: the columns, their types and one array per row. */
    static TypedValue struct(DataSet dataSet) {
        // Column names and type names become STRING arrays. Each row becomes an ARRAY of cells,
        // each decoded with the type at the same index, or UNKNOWN when the row is longer than the
        // type list.
        List<TypedValue> columns = new ArrayList<>();
        for (String c : dataSet.columns()) {
            columns.add(new TypedValue(Kind.STRING, c));
        }
        List<TypedValue> types = new ArrayList<>();
        List<DataType> columnTypes = new ArrayList<>();
        for (Integer t : dataSet.types()) {
            // type.name() is the enum constant's name, so an INT32 column is listed as "INT32".
            DataType type = DataType.of(t);
            columnTypes.add(type);
            types.add(new TypedValue(Kind.STRING, type.name()));
        }
        List<TypedValue> rows = new ArrayList<>();
        for (List<Value> row : dataSet.rows()) {
            List<TypedValue> cells = new ArrayList<>();
            for (int i = 0; i < row.size(); i++) {
                DataType type = i < columnTypes.size() ? columnTypes.get(i) : DataType.UNKNOWN;
                cells.add(cell(row.get(i), type));
            }
            rows.add(new TypedValue(Kind.ARRAY, cells));
        }
        // Map.of builds an immutable map with no set iteration order, unlike the LinkedHashMap
        // that templates use.
        return new TypedValue(Kind.STRUCT, Map.of(
                "columns", new TypedValue(Kind.ARRAY, columns),
                "types", new TypedValue(Kind.ARRAY, types),
                "rows", new TypedValue(Kind.ARRAY, rows)));
    }

    /** One cell of a data set row, decoded through its column's data type. */
    private static TypedValue cell(Value cell, DataType type) {
        // Field 0 means the cell holds no value.
        if (cell.field() == 0) {
            return new TypedValue(Kind.NULL, null);
        }
        // A data set value's field n carries the type a metric carries at field n + 9.
        int metricField = cell.field() - 1 + 10;
        // Wrapping the cell in a bare metric lets decode and inferredType handle it; a cell at
        // field 1 becomes metric field 10, the int field, and in an UNKNOWN column it is read as
        // INT32.
        Metric asMetric = new Metric(null, null, null, null, false, false, false, null,
                null, new Value(metricField, cell.value()));
        DataType effective = type == DataType.UNKNOWN ? inferredType(asMetric) : type;
        // A cell that cannot be decoded as its column's type reads as NULL, so one bad cell does
        // not lose the whole data set.
        try {
            return decode(asMetric, effective, kind(effective));
        } catch (IllegalArgumentException | ClassCastException | BufferUnderflowException e) {
            return new TypedValue(Kind.NULL, null);
        }
    }

    /** Flat member paths nested by their "/" segments. */
    private static Map<String, TypedValue> nest(Map<String, TypedValue> flat) {
        // Names are split on every "/" with empty segments kept, so "a/b" and "a/c" become a
        // struct a holding b and c, and "a//b" has a level with an empty name.
        Map<String, Object> tree = new LinkedHashMap<>();
        for (var e : flat.entrySet()) {
            String[] path = e.getKey().split("/", -1);
            Map<String, Object> level = tree;
            for (int i = 0; i < path.length - 1; i++) {
                Object next = level.get(path[i]);
                // A segment that already holds a leaf is replaced by a map, so "a" followed by
                // "a/b" keeps only the struct; in the reverse order, the later leaf replaces the
                // struct at the final put.
                if (!(next instanceof Map<?, ?>)) {
                    next = new LinkedHashMap<String, Object>();
                    level.put(path[i], next);
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> child = (Map<String, Object>) next;
                level = child;
            }
            level.put(path[path.length - 1], e.getValue());
        }
        return typed(tree);
    }

    /**
     * Every intermediate map is turned into a STRUCT recursively, and each leaf is the TypedValue
     * that nest placed there.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, TypedValue> typed(Map<String, Object> tree) {
        Map<String, TypedValue> out = new LinkedHashMap<>();
        for (var e : tree.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof Map<?, ?> m
                    ? new TypedValue(Kind.STRUCT, typed((Map<String, Object>) m))
                    : (TypedValue) e.getValue());
        }
        return out;
    }

    /** The type inferred from the value's member of the union. */
    static DataType inferredType(Metric metric) {
        // Only the union field is used, so an int-field value is always taken as INT32 and a
        // long-field value as INT64, never as an unsigned or DATETIME type; a string in any
        // unlisted field counts as STRING.
        Object v = metric.value().value();
        return switch (metric.value().field()) {
            case 10 -> DataType.INT32;
            case 11 -> DataType.INT64;
            case 12 -> DataType.FLOAT;
            case 13 -> DataType.DOUBLE;
            case 14 -> DataType.BOOLEAN;
            case 16 -> DataType.BYTES;
            case 17 -> DataType.DATASET;
            case 18 -> DataType.TEMPLATE;
            default -> v instanceof String ? DataType.STRING : DataType.UNKNOWN;
        };
    }

    /** The quality a metric carries in its Quality PropertySet. */
    static QualityCode quality(Metric metric) {
        // A missing property set, a missing Quality entry or one outside the two accepted fields
        // all read as GOOD.
        if (metric.properties() == null) {
            return QualityCode.GOOD;
        }
        PropertyValue p = metric.properties().get(QUALITY);
        if (p == null
                || (p.value().field() != PROPERTY_INT_VALUE && p.value().field() != 4)) {
            return QualityCode.GOOD;
        }
        // Codes map by threshold: 192 and above is GOOD, 64 to 191 UNCERTAIN, and anything below
        // 64, negatives included, BAD, so 100 reads as UNCERTAIN.
        long code = ((Number) p.value().value()).longValue();
        if (code >= GOOD) {
            return QualityCode.GOOD;
        }
        if (code >= UNCERTAIN) {
            return QualityCode.UNCERTAIN;
        }
        return QualityCode.BAD;
    }
}
