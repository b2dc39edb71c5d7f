/*
 * Translates between OPC UA values from the Milo stack and the SDK's TypedValue, in both
 * directions. On the read side, reading() takes a DataValue, maps its status to a Quality, runs
 * the raw value through convert() and then coerce() to the expected kind, and turns any
 * IllegalArgumentException into a MISSING value with a type-mismatch quality. On the write side,
 * builtin() picks a numeric builtin code from a data-type NodeId or a Java value, and variant()
 * uses scalar() to build Milo objects for that code. The int constants at the end are the shared
 * codes; kind() and javaClass() map them to SDK kinds and Java classes.
 */
package com.rennerio.scadaops.opcua;

import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.data.TypedValue.Kind;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.XmlElement;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;

/** OPC UA Data Value, StatusCode, and typed value codecs. */
public final class UaValues
{
    /**
     * Carries the converted value, its quality and the source time; sourceTime is null when the
     * DataValue has no usable source timestamp.
     */
    public record Reading(TypedValue value, Quality quality, Instant sourceTime) {}

    public static Reading reading(DataValue value, TypedValue.Kind expected)
    {
        // A DataValue without a status code is treated as GOOD, so a bare value still yields a
        // good reading.
        var status = value.getStatusCode() == null ? StatusCode.GOOD : value.getStatusCode();
        var quality = UaQuality.quality(status);
        var raw = value.getValue() == null ? null : value.getValue().getValue();
        TypedValue typed;
        try {
            // A missing payload becomes NULL when the status is good and MISSING otherwise, so
            // consumers can tell an empty good value from a failed read.
            typed = raw == null ? new TypedValue(
                    status.isGood() ? Kind.NULL : Kind.MISSING, null) :
                    coerce(convert(raw), expected);
        } catch (IllegalArgumentException ex) {
            // Only IllegalArgumentException is caught, which is what convert(), coerce() and the
            // checks they make throw for unsupported or non-coercible values.
            typed = new TypedValue(Kind.MISSING, null);
            // The mismatch quality keeps the server's original status value alongside the local
            // reason.
            quality = UaQuality.quality(QualityCode.BAD_TYPE_MISMATCH,
                    "UA value cannot be represented as " + expected, status.getValue());
        }
        return new Reading(typed, quality, instant(value.getSourceTime()));
    }

    /**
     * Returns null for an absent or null DateTime; otherwise converts the 100 ns tick count to an
     * Instant, using BigInteger so the subtraction cannot overflow.
     */
    public static Instant instant(DateTime value)
    {
        if (value == null || value.isNull()) {
            return null;
        }
        // 100 ns ticks between 1601-01-01 and the Unix epoch
        var ticks = BigInteger.valueOf(value.getUtcTime())
                .subtract(new BigInteger("116444736000000000"));
        var div = ticks.divideAndRemainder(BigInteger.valueOf(10_000_000));
        // divideAndRemainder truncates toward zero, so a negative remainder is moved into the
        // previous second to get floor semantics. Example: ticks of -5 give [0, -5], adjusted to
        // [-1, 9999995], which is 999999500 ns before second zero.
        if (div[1].signum() < 0) {
            div[0] = div[0].subtract(BigInteger.ONE);
            div[1] = div[1].add(BigInteger.valueOf(10_000_000));
        }
        return Instant.ofEpochSecond(div[0].longValueExact(), div[1].longValueExact() * 100);
    }

    /**
     * Maps a non-null Milo value to a TypedValue by its runtime class. Every integer width, signed
     * or unsigned, ends up as a BigInteger tagged with its exact kind, bytes become Base64 text,
     * and text-like UA types become STRING.
     */
    public static TypedValue convert(Object value)
    {
        Objects.requireNonNull(value);
        if (value instanceof Boolean b) return new TypedValue(Kind.BOOLEAN, b);
        if (value instanceof String s) return new TypedValue(Kind.STRING, s);
        if (value instanceof ByteString b) return b.isNull() ? new TypedValue(Kind.NULL, null) :
                new TypedValue(Kind.BYTES, Base64.getEncoder().encodeToString(b.bytes()));
        if (value instanceof DateTime d) return d.isNull() ? new TypedValue(Kind.NULL, null) :
                new TypedValue(Kind.TIMESTAMP, instant(d));
        if (value instanceof Byte i) return integer(Kind.INT8, i.toString());
        if (value instanceof UByte i) return integer(Kind.UINT8, i.toString());
        if (value instanceof Short i) return integer(Kind.INT16, i.toString());
        if (value instanceof UShort i) return integer(Kind.UINT16, i.toString());
        if (value instanceof Integer i) return integer(Kind.INT32, i.toString());
        if (value instanceof UInteger i) return integer(Kind.UINT32, i.toString());
        if (value instanceof Long i) return integer(Kind.INT64, i.toString());
        if (value instanceof ULong i) return integer(Kind.UINT64, i.toString());
        if (value instanceof Float f) return new TypedValue(Kind.FLOAT32, f);
        if (value instanceof Double d) return new TypedValue(Kind.FLOAT64, d);
        if (value instanceof UUID u) return new TypedValue(Kind.STRING, u.toString());
        if (value instanceof LocalizedText text) return new TypedValue(Kind.STRING,
                Objects.requireNonNullElse(text.getText(), ""));
        if (value instanceof QualifiedName name) return new TypedValue(Kind.STRING,
                name.toParseableString());
        if (value instanceof NodeId id) return new TypedValue(Kind.STRING,
                id.toParseableString());
        if (value instanceof XmlElement xml) return new TypedValue(Kind.STRING,
                Objects.requireNonNullElse(xml.getFragment(), ""));
        // Anything that is neither a handled scalar nor an array is rejected here.
        if (!value.getClass().isArray()) throw new IllegalArgumentException("Unsupported UA value");
        // Array.get boxes elements, so primitive arrays such as int[] convert the same way as
        // Integer[].
        var length = Array.getLength(value);
        // Arrays longer than 10,000 elements are refused before any allocation.
        if (length > 10_000) throw new IllegalArgumentException("Array bound exceeded");
        var values = new ArrayList<TypedValue>(length);
        for (var i = 0; i < length; i++) {
            var element = Array.get(value, i);
            // Only one dimension is supported: an element that is itself an array aborts the whole
            // conversion.
            if (element != null && element.getClass().isArray()) {
                throw new IllegalArgumentException("Matrices unsupported");
            }
            // Null elements become NULL entries so indices stay aligned with the source array.
            values.add(element == null ? new TypedValue(Kind.NULL, null) : convert(element));
        }
        return new TypedValue(Kind.ARRAY, values);
    }

    /**
     * Goes through the decimal string so that unsigned types, including values above
     * Long.MAX_VALUE, keep their exact value.
     */
    private static TypedValue integer(Kind kind, String value)
    {
        return new TypedValue(kind, new BigInteger(value));
    }

    /**
     * Converts a value to the expected kind only when no information is lost, and throws
     * IllegalArgumentException otherwise. Matching kinds, MISSING and NULL pass through unchanged.
     */
    public static TypedValue coerce(TypedValue value, Kind expected)
    {
        var actual = value.type();
        if (actual == expected || actual == Kind.MISSING || actual == Kind.NULL) {
            return value;
        }
        // Scalars become their toString form; BYTES, ARRAY and any other kinds cannot become
        // strings.
        if (expected == Kind.STRING) {
            return switch (actual) {
                case BOOLEAN, INT8, UINT8, INT16, UINT16, INT32, UINT32,
                        INT64, UINT64 -> new TypedValue(Kind.STRING, value.data().toString());
                case FLOAT32, FLOAT64, TIMESTAMP -> new TypedValue(Kind.STRING, value.data().toString());
                case ENUM -> new TypedValue(Kind.STRING, (String) value.data());
                default -> throw new IllegalArgumentException("Not coercible");
            };
        }
        // Computed once up front; it is null for fractional, non-finite or non-numeric data.
        var integer = exactInteger(value);
        // Every integer target accepts any exact integer. The value is only re-tagged here, not
        // range-checked against the target width.
        if (isInteger(expected)) {
            if (integer == null) throw new IllegalArgumentException("Not an exact integer");
            return new TypedValue(expected, integer);
        }
        if (expected == Kind.BOOLEAN) {
            // Only 0 and 1 qualify, so 1.0 becomes true while 2 or 0.5 are rejected.
            if (integer != null && (integer.signum() == 0 || integer.equals(BigInteger.ONE))) {
                return new TypedValue(Kind.BOOLEAN, integer.signum() != 0);
            }
            throw new IllegalArgumentException("Not a boolean");
        }
        if (expected == Kind.FLOAT64) {
            if (actual == Kind.FLOAT32) return new TypedValue(Kind.FLOAT64,
                    ((Float) value.data()).doubleValue());
            // At most 53 significant bits fit a double exactly: 9007199254740991 has bitLength 53
            // and is accepted, 2^53 has bitLength 54 and falls through to the error.
            if (isInteger(actual) && integer.abs().bitLength() <= 53) {
                return new TypedValue(Kind.FLOAT64, integer.doubleValue());
            }
        }
    if (expected == Kind.FLOAT32) {
        if (actual == Kind.FLOAT64) {
            double source = (Double) value.data();
            var narrowed = (float) source;
            // Narrowing is allowed only when it round-trips exactly; NaN is let through explicitly
            // because NaN never equals itself. 0.5 passes, 0.1 does not.
            if (Double.isNaN(source) || narrowed == source) {
                return new TypedValue(Kind.FLOAT32, narrowed);
            }
        }
        // The float mantissa holds 24 bits: 16777215 converts, while 16777216 has bitLength 25 and
        // is rejected.
        if (isInteger(actual) && integer.abs().bitLength() <= 24) {
            return new TypedValue(Kind.FLOAT32, integer.floatValue());
        }
        }
        throw new IllegalArgumentException("Not coercible");
    }

    private static boolean isInteger(Kind kind)
    {
        return switch (kind) {
            case INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 -> true;
            default -> false;
        };
    }

    /**
     * Returns the value as an exact BigInteger, or null when it has no exact integer form.
     * Booleans map to 0 and 1, and floats qualify only when finite and already whole, e.g. 3.0
     * gives 3 and 3.5 gives null.
     */
    private static BigInteger exactInteger(TypedValue value)
    {
        var data = value.data();
        if (data instanceof BigInteger b) return b;
        if (data instanceof Boolean b) return b ? BigInteger.ONE : BigInteger.ZERO;
        if (data instanceof BigDecimal d) {
            try { return d.toBigIntegerExact(); }
            catch (ArithmeticException ex) { return null; }
        }
        if (data instanceof Float || data instanceof Double) {
            var number = ((Number) data).doubleValue();
            return Double.isNaN(number) || Double.isInfinite(number) ||
                    number != Math.rint(number) ? null :
                    new BigDecimal(number).toBigIntegerExact();
        }
        return null;
    }

    /**
     * Accepts only numeric identifiers in namespace 0. Identifiers inside the contiguous
     * BOOLEAN..BYTESTRING range are returned as they are; a few other identifiers are folded onto
     * one of those codes, and everything else returns 0, meaning unsupported.
     */
    public static int builtin(NodeId dataType)
    {
        if (dataType == null || dataType.getNamespaceIndex().intValue() != 0 ||
                !(dataType.getIdentifier() instanceof UInteger id)) {
            return 0;
        }
        int value = id.intValue();
        if (value >= BOOLEAN && value <= BYTESTRING) {
            return value;
        }
        return switch (value) {
            case 295 -> STRING;
            case 294 -> DATETIME;
            case 290 -> DOUBLE;
            case 288, 289 -> UINT32;
            case 311 -> BYTESTRING;
            case 29, 256 -> INT32;
            default -> 0;
        };
    }

    /**
     * Picks the builtin code from the value's class, or from the component class for an array, so
     * boxed and primitive arrays both resolve. Nested arrays and unlisted classes give 0.
     */
    public static int builtin(Object value)
    {
        if (value == null) {
            return 0;
        }
        var type = value.getClass().isArray() ? value.getClass().getComponentType() :
                value.getClass();
        if (type == Boolean.class || type == boolean.class) return BOOLEAN;
        if (type == Byte.class || type == byte.class) return SBYTE;
        if (type == UByte.class) return BYTE;
        if (type == Short.class || type == short.class) return INT16;
        if (type == UShort.class) return UINT16;
        if (type == Integer.class || type == int.class) return INT32;
        if (type == UInteger.class) return UINT32;
        if (type == Long.class || type == long.class) return INT64;
        if (type == ULong.class) return UINT64;
        if (type == Float.class || type == float.class) return FLOAT;
        if (type == Double.class || type == double.class) return DOUBLE;
        if (type == String.class) return STRING;
        if (type == DateTime.class) return DATETIME;
        if (type == UUID.class) return GUID;
        if (type == ByteString.class) return BYTESTRING;
        return 0;
    }

    /**
     * Inverse of the builtin codes for reading: GUID reads as STRING because convert() renders
     * UUIDs as text. Unknown codes give null rather than throwing.
     */
    public static Kind kind(int builtin)
    {
        return switch (builtin) {
            case BOOLEAN -> Kind.BOOLEAN;
            case SBYTE -> Kind.INT8;
            case BYTE -> Kind.UINT8;
            case INT16 -> Kind.INT16;
            case UINT16 -> Kind.UINT16;
            case INT32 -> Kind.INT32;
            case UINT32 -> Kind.UINT32;
            case INT64 -> Kind.INT64;
            case UINT64 -> Kind.UINT64;
            case FLOAT -> Kind.FLOAT32;
            case DOUBLE -> Kind.FLOAT64;
            case STRING, GUID -> Kind.STRING;
            case DATETIME -> Kind.TIMESTAMP;
            case BYTESTRING -> Kind.BYTES;
            default -> null;
        };
    }

    /**
     * Builds a Milo Variant for the given builtin code. Arrays are created with the exact element
     * class from javaClass(), e.g. UInteger[] for UINT32, and each element is converted by
     * scalar(), so one bad element fails the whole write.
     */
    public static Variant variant(TypedValue value, int builtin, boolean array)
    {
        if (array) {
            if (value.type() != Kind.ARRAY) {
                throw new IllegalArgumentException("Array value required");
            }
            // This cast relies on ARRAY values carrying a List of TypedValue, as convert()
            // produces.
            var source = (List<TypedValue>) value.data();
            var target = Array.newInstance(javaClass(builtin), source.size());
            for (var i = 0; i < source.size(); i++) {
                Array.set(target, i, scalar(source.get(i), builtin));
            }
            return new Variant(target);
        }
        return new Variant(scalar(value, builtin));
    }

    private static Class<?> javaClass(int builtin)
    {
        return switch (builtin) {
            case BOOLEAN -> Boolean.class;
            case SBYTE -> Byte.class;
            case BYTE -> UByte.class;
            case INT16 -> Short.class;
            case UINT16 -> UShort.class;
            case INT32 -> Integer.class;
            case UINT32 -> UInteger.class;
            case INT64 -> Long.class;
            case UINT64 -> ULong.class;
            case FLOAT -> Float.class;
            case DOUBLE -> Double.class;
            case STRING -> String.class;
            case DATETIME -> DateTime.class;
            case GUID -> UUID.class;
            case BYTESTRING -> ByteString.class;
            default -> throw new IllegalArgumentException("Unsupported UA data type");
        };
    }

    /**
     * Converts one TypedValue to the Java object Milo expects for the code, based mainly on the
     * data's runtime type, and throws when the data cannot be represented.
     */
    private static Object scalar(TypedValue value, int builtin)
    {
        var data = value.data();
        return switch (builtin) {
            case BOOLEAN -> {
                // Besides real booleans, any data with an exact value of 0 or 1 is accepted, such
                // as INT32 1 or FLOAT64 0.0.
                if (data instanceof Boolean b) yield b;
                var integer = exactInteger(value);
                if (integer == null || (integer.signum() != 0 &&
                        !integer.equals(BigInteger.ONE))) {
                    throw new IllegalArgumentException("Boolean value required");
                }
                yield integer.signum() != 0;
            }
            case SBYTE, BYTE, INT16, UINT16, INT32, UINT32, INT64, UINT64 -> {
                // Booleans are rejected explicitly because exactInteger() would otherwise turn
                // true into 1.
                if (data instanceof Boolean) {
                    throw new IllegalArgumentException("Integer value required");
                }
                var integer = exactInteger(value);
                if (integer == null) throw new IllegalArgumentException("Integer value required");
                new TypedValue(kind(builtin), integer);
                // The exact* conversions throw ArithmeticException when the value does not fit.
                // Unsigned types are first narrowed to the next wider signed type, which can hold
                // their full range, e.g. UINT32 goes through long.
                yield switch (builtin) {
                    case SBYTE -> integer.byteValueExact();
                    case BYTE -> Unsigned.ubyte(integer.shortValueExact());
                    case INT16 -> integer.shortValueExact();
                    case UINT16 -> Unsigned.ushort(integer.intValueExact());
                    case INT32 -> integer.intValueExact();
                    case UINT32 -> Unsigned.uint(integer.longValueExact());
                    case INT64 -> integer.longValueExact();
                    default -> Unsigned.ulong(integer);
                };
            }
            case FLOAT, DOUBLE -> {
                // Any Number is accepted, so integer kinds carrying BigInteger can be written to
                // float nodes.
                if (data instanceof Boolean || !(data instanceof Number n)) {
                    throw new IllegalArgumentException("Numeric value required");
                }
                double number = n.doubleValue();
                if (builtin == FLOAT) {
                    // Finite doubles beyond the float range are refused instead of becoming
                    // infinity, e.g. 1e39. NaN and infinities pass through unchanged.
                    if (Double.isFinite(number) && Math.abs(number) > Float.MAX_VALUE) {
                        throw new IllegalArgumentException("Float out of range");
                    }
                    // An existing Float is passed on as it is, avoiding a round trip through
                    // double.
                    yield data instanceof Float f ? f : (float) number;
                }
                yield data instanceof Double d ? d : number;
            }
            case STRING -> {
                if (data instanceof String s) yield s;
                throw new IllegalArgumentException("String value required");
            }
            case DATETIME -> {
                if (data instanceof Instant t) yield new DateTime(t);
                throw new IllegalArgumentException("Timestamp value required");
            }
            case GUID -> {
                // The GUID must be in the textual form that convert() produces for UUIDs;
                // UUID.fromString throws IllegalArgumentException on malformed text.
                if (data instanceof String s) yield UUID.fromString(s);
                throw new IllegalArgumentException("GUID string required");
            }
            case BYTESTRING -> {
                // The kind is checked rather than the data type because BYTES data is a Base64
                // string that is indistinguishable from ordinary text; decoding reverses
                // convert().
                if (value.type() == Kind.BYTES) {
                    yield ByteString.of(Base64.getDecoder().decode((String) data));
                }
                throw new IllegalArgumentException("Bytes value required");
            }
            default -> throw new IllegalArgumentException("Unsupported UA data type");
        };
    }

    /**
     * Only the upper 16 bits of the status code are compared, so the two codes match whatever
     * their lower-order bits contain.
     */
    static boolean addressError(StatusCode status)
    {
        var raw = status.getValue() & 0xFFFF0000L;
        return raw == 0x80340000L || raw == 0x80330000L;
    }

    private UaValues() {}

    /**
     * These builtin codes match the namespace-0 identifiers that builtin(NodeId) returns
     * unchanged, so they must stay contiguous from BOOLEAN to BYTESTRING for its range check to
     * hold.
     */
    static final int BOOLEAN = 1, SBYTE = 2, BYTE = 3, INT16 = 4, UINT16 = 5,
            INT32 = 6, UINT32 = 7, INT64 = 8, UINT64 = 9, FLOAT = 10,
            DOUBLE = 11, STRING = 12, DATETIME = 13, GUID = 14,
            BYTESTRING = 15;
}
