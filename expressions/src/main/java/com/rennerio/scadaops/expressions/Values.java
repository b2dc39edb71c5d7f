/*
 * Defines how the expression language handles values at run time. load and own unwrap TypedValue
 * inputs into a few Java forms: Long or BigInteger for integers, Double for floats, BigDecimal,
 * String, Boolean, Instant, and the TypedValue itself for containers. convert moves a runtime
 * value between kinds, and output with typed wraps a result back into a TypedValue of the declared
 * kind. cls, arith, unify and convertible answer the matching static questions with the same class
 * groupings, so compile-time checks and run-time conversions agree. The class holds no mutable
 * state, and every failure is raised through EvalError.fail.
 */
package com.rennerio.scadaops.expressions;

import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.data.TypedValue.Kind;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Runtime value semantics for the expression language. */
final class Values {

    private Values() {}

    /** Broad value class of a kind. */
    enum Cls {
        /**
         * Conversions and compile-time checks work on these classes rather than on single kinds,
         * so all eight integer kinds share one runtime form and one set of conversion rules.
         */
        INT, FLOAT, DECIMAL, STRING, BOOLEAN, TIMESTAMP, DURATION, BYTES, NULL, OTHER
    }

    /** Static type used when a value's type is only known at run time. */
    static final Kind DYNAMIC = Kind.MISSING;
    /** Result of {@link #compare} when the values have no order (a NaN takes part). */
    static final int UNORDERED = Integer.MIN_VALUE;
    /** Maximum length of any produced TEXT value, in characters. */
    static final int MAX_TEXT = 1_048_576;
    /** Precision of decimal division. */
    static final MathContext DIVISION = new MathContext(34, RoundingMode.HALF_EVEN);

    /**
     * output returns this shared instance for every null result.
     */
    static final TypedValue NULL_VALUE = new TypedValue(Kind.NULL, null);
    static final TypedValue MISSING_VALUE = new TypedValue(Kind.MISSING, null);

    /**
     * Bounds for checkedLong.
     */
    private static final BigInteger LONG_MIN = BigInteger.valueOf(Long.MIN_VALUE);
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    /**
     * The switch has no default, so a new Kind constant must be placed here before this compiles.
     */
    static Cls cls(Kind kind) {
        return switch (kind) {
            case INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 -> Cls.INT;
            case FLOAT32, FLOAT64 -> Cls.FLOAT;
            case DECIMAL -> Cls.DECIMAL;
            case STRING, ENUM -> Cls.STRING;
            case BOOLEAN -> Cls.BOOLEAN;
            case TIMESTAMP -> Cls.TIMESTAMP;
            case DURATION -> Cls.DURATION;
            case BYTES -> Cls.BYTES;
            case NULL -> Cls.NULL;
            // MISSING is also DYNAMIC, so grouping it with containers keeps a dynamic type out of
            // every numeric, text or other scalar test.
            case MISSING, ARRAY, STRUCT -> Cls.OTHER;
        };
    }

    static boolean isContainer(Kind kind) {
        return kind == Kind.ARRAY || kind == Kind.STRUCT;
    }

    /**
     * The known element kind of an {@code ARRAY}, or null when it is unknown. ENUM reads as its
     * STRING representation.
     */
    static Kind knownElement(Kind element) {
        // NULL and DYNAMIC both mean the element type is unknown. For example, an ARRAY of ENUM
        // yields STRING, and an ARRAY of DYNAMIC yields null.
        if (element == null || element == Kind.NULL || element == DYNAMIC) return null;
        return element == Kind.ENUM ? Kind.STRING : element;
    }

    /** The kind of a runtime value. */
    static Kind kindOf(Object value) {
        if (value == null) return Kind.NULL;
        // Every Long reads as INT64 and every Double as FLOAT64, whatever narrower kind it was
        // loaded from. load keeps a BigInteger only for values needing 64 bits, which only UINT64
        // can hold.
        if (value instanceof Long) return Kind.INT64;
        if (value instanceof BigInteger) return Kind.UINT64;
        if (value instanceof Double) return Kind.FLOAT64;
        if (value instanceof BigDecimal) return Kind.DECIMAL;
        if (value instanceof String) return Kind.STRING;
        if (value instanceof Boolean) return Kind.BOOLEAN;
        if (value instanceof Instant) return Kind.TIMESTAMP;
        // Containers stay wrapped at run time and report their own type.
        if (value instanceof TypedValue x) return x.type();
        throw EvalError.fail("Unsupported runtime value");
    }

    static boolean isInt(Kind kind) {
        return cls(kind) == Cls.INT;
    }

    static boolean isFloat(Kind kind) {
        return kind == Kind.FLOAT32 || kind == Kind.FLOAT64;
    }

    static boolean isNumeric(Kind kind) {
        Cls c = cls(kind);
        return c == Cls.INT || c == Cls.FLOAT || c == Cls.DECIMAL;
    }

    /** Numeric result type of an arithmetic operation. */
    static Kind arith(Kind a, Kind b) {
        // A NULL operand takes the other operand's kind, and two NULLs give NULL. For example,
        // INT32 with NULL gives INT64, FLOAT32 with DECIMAL gives FLOAT64, and INT8 with DECIMAL
        // gives DECIMAL.
        if (a == Kind.NULL) a = b;
        if (b == Kind.NULL) b = a;
        if (a == Kind.NULL) return Kind.NULL;
        if (isFloat(a) || isFloat(b)) return Kind.FLOAT64;
        if (a == Kind.DECIMAL || b == Kind.DECIMAL) return Kind.DECIMAL;
        return Kind.INT64;
    }

    /**
     * The common static type of two values: NULL defers to the other, DYNAMIC absorbs anything,
     * equal types stand, and numeric classes widen.
     *
     * @return the common type, or null when the two types have none
     */
    static Kind unify(Kind a, Kind b) {
        // The NULL test comes first, so unify(NULL, DYNAMIC) is DYNAMIC. Beyond that, unify(INT8,
        // UINT64) widens through arith to INT64, and unify(STRING, INT32) is null.
        if (a == Kind.NULL) return b;
        if (b == Kind.NULL || a == b) return a;
        if (a == DYNAMIC || b == DYNAMIC) return DYNAMIC;
        return isNumeric(a) && isNumeric(b) ? arith(a, b) : null;
    }

    /**
     * A BigInteger here always exceeds Long.MAX_VALUE, because load and convert narrow anything
     * smaller to Long. That is why it is refused rather than truncated.
     */
    static long l(Object value) {
        if (value instanceof Long x) return x;
        if (value instanceof BigInteger) {
            throw EvalError.fail("UINT64 value above INT64 max; convert it with toDouble or toDecimal first");
        }
        throw EvalError.fail("Expected an integer");
    }

    /**
     * Large BigInteger or BigDecimal values round to the nearest double.
     */
    static double d(Object value) {
        if (value instanceof Double x) return x;
        if (value instanceof Long lng) return lng.doubleValue();
        if (value instanceof BigDecimal dec) return dec.doubleValue();
        if (value instanceof BigInteger big) return big.doubleValue();
        throw EvalError.fail("Expected a number");
    }

    static BigDecimal bd(Object value) {
        // BigDecimal has no NaN or infinity, so a non-finite double cannot be represented and
        // fails.
        if (value instanceof BigDecimal x) return x;
        if (value instanceof Long lng) return BigDecimal.valueOf(lng);
        if (value instanceof BigInteger big) return new BigDecimal(big);
        if (value instanceof Double dbl) {
            if (!Double.isFinite(dbl)) throw EvalError.fail("Cannot convert " + dbl + " to DECIMAL");
            // valueOf uses the double's shortest round-trip form: 0.1 means 0.1.
            return BigDecimal.valueOf(dbl);
        }
        throw EvalError.fail("Expected a number");
    }

    /** Rejects decimals whose precision or scale exceeds 400 digits. */
    static BigDecimal dec(BigDecimal value) {
        // The scale is widened to long before abs because Math.abs(Integer.MIN_VALUE) stays
        // negative and would pass the test.
        if (value.precision() > 400 || Math.abs((long) value.scale()) > 400L) {
            throw EvalError.fail("Decimal value is too large");
        }
        return value;
    }

    /** Fits a decimal into 38 digits, rounding fraction digits half-even. */
    static BigDecimal dec38(BigDecimal value) {
        BigDecimal x = value;
        // A negative scale stores trailing integer zeros in the exponent. For example, 1.2E+5 has
        // precision 2 and scale -4, so it has 6 integer digits, and setScale(0) gives 120000
        // exactly.
        if (x.scale() < 0) {
            if ((long) x.precision() - x.scale() > 38L) {
                throw EvalError.fail("Decimal exceeds 38 digits");
            }
            x = x.setScale(0);
        }
        // With scale at least 0, rounding to 38 significant digits drops only fraction digits. A
        // result whose scale turns negative had more than 38 integer digits. For example, a number
        // with 30 integer and 10 fraction digits keeps scale 8.
        if (x.precision() > 38) {
            x = x.round(new MathContext(38, RoundingMode.HALF_EVEN));
            if (x.scale() < 0) {
                throw EvalError.fail("Decimal exceeds 38 digits");
            }
        }
        // This only fires for small values with many leading fraction zeros. For example, 1E-40
        // (precision 1, scale 40) becomes zero at scale 38.
        if (x.scale() > 38) {
            x = x.setScale(38, RoundingMode.HALF_EVEN);
        }
        return x;
    }

    /** Narrow an integer to INT64, failing on overflow. */
    static Long checkedLong(BigInteger value) {
        // Returns the boxed Long, the runtime form of INT64.
        if (value.compareTo(LONG_MIN) < 0 || value.compareTo(LONG_MAX) > 0) {
            throw EvalError.fail("Integer overflow");
        }
        return value.longValue();
    }

    /** Truth of a BOOLEAN result; numeric conditions are tolerated as non-zero is true. */
    static boolean truth(Object value) {
        // NULL and MISSING load as null and count as false. NaN != 0.0 holds, so NaN counts as
        // true, while -0.0 counts as false.
        if (value == null) return false;
        if (value instanceof Boolean x) return x;
        if (value instanceof Long lng) return lng != 0;
        if (value instanceof Double dbl) return dbl != 0.0;
        if (value instanceof BigDecimal dec) return dec.signum() != 0;
        if (value instanceof BigInteger big) return big.signum() != 0;
        throw EvalError.fail("Expected a boolean or a number");
    }

    /**
     * Compares two values of comparable classes; numbers of any type compare by value.
     *
     * @return negative/zero/positive, or {@link #UNORDERED} when a NaN takes part
     */
    static int compare(Object a, Object b) {
        // Same-type fast paths skip the BigDecimal work in compareNumbers.
        if (a instanceof Long x && b instanceof Long y) return Long.compare(x, y);
        if (a instanceof Double da && b instanceof Double db) {
            double p = da;
            double q = db;
            // Explicit < and > are used rather than Double.compare, so that 0.0 equals -0.0 and
            // NaN is reported as unordered instead of ranked.
            if (Double.isNaN(p) || Double.isNaN(q)) return UNORDERED;
            return p < q ? -1 : (p > q ? 1 : 0);
        }
        // Mixed number types, such as a Long with a Double, take the exact path.
        if (a instanceof Number && b instanceof Number) return compareNumbers(a, b);
        if (a instanceof String sa && b instanceof String sb) return compareText(sa, sb);
        // signum keeps the result in -1..1, so it can never be mistaken for UNORDERED.
        if (a instanceof Instant ia && b instanceof Instant ib) return Integer.signum(ia.compareTo(ib));
        if (a instanceof Boolean ba && b instanceof Boolean bb) return Boolean.compare(ba, bb);
        // Values of different classes, such as a String and a Long, and all TypedValue containers,
        // land here.
        throw EvalError.fail("Values cannot be compared");
    }

    /** Exact numeric order across mixed number types; a NaN is unordered. */
    private static int compareNumbers(Object a, Object b) {
        if (a instanceof Double x && Double.isNaN(x.doubleValue())) return UNORDERED;
        if (b instanceof Double y && Double.isNaN(y.doubleValue())) return UNORDERED;
        // Infinities have no exact decimal value, so rank them directly: -inf < every finite
        // number < +inf, and two equal infinities are equal.
        if (a instanceof Double da && Double.isInfinite(da.doubleValue())) {
            if (b instanceof Double db && Double.isInfinite(db.doubleValue())) {
                // Here both values are infinite: equal signs give 0, and -inf ranks below +inf.
                return Double.compare(da, db);
            }
            return da > 0 ? 1 : -1;
        }
        if (b instanceof Double db && Double.isInfinite(db.doubleValue())) {
            return db > 0 ? -1 : 1;
        }
        // Comparing exact values avoids double rounding. For example, Long 9007199254740993
        // against Double 9007199254740992.0 gives 1, where converting the long to double would
        // call them equal. Likewise, Double 0.1 ranks above DECIMAL 0.1.
        return Integer.signum(exact(a).compareTo(exact(b)));
    }

    private static BigDecimal exact(Object value) {
        // Unlike bd, this takes the double's exact binary expansion, so the comparison is exact.
        return value instanceof Double x ? new BigDecimal(x.doubleValue()) : bd(value);
    }

    /** Code point order, which matches UTF-8 byte order (String.compareTo compares UTF-16 units). */
    static int compareText(String a, String b) {
        int i = 0;
        int j = 0;
        // Each side advances by its own code point width, so a surrogate pair counts as one step.
        // For example, U+FFFF sorts before U+1F600, while String.compareTo would put the surrogate
        // 0xD83D first.
        while (i < a.length() && j < b.length()) {
            int x = a.codePointAt(i);
            int y = b.codePointAt(j);
            if (x != y) return x < y ? -1 : 1;
            i += Character.charCount(x);
            j += Character.charCount(y);
        }
        boolean aDone = i >= a.length();
        boolean bDone = j >= b.length();
        // When one string is a prefix of the other, the shorter one sorts first.
        return aDone && bDone ? 0 : (aDone ? -1 : 1);
    }

    /** Equality; numbers of any type compare by value, other values only within the same class. */
    static boolean equal(Object a, Object b) {
        // Null equals only null.
        if (a == null || b == null) return a == b;
        // Checking the class first turns cross-class pairs into false instead of compare's
        // failure.
        if (!sameClass(a, b)) return false;
        // A NaN makes compare return UNORDERED, so NaN is unequal to everything, itself included.
        return compare(a, b) == 0;
    }

    private static boolean sameClass(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return true;
        // Any TypedValue, including a container, is unequal here even to itself, because compare
        // cannot order containers.
        if (a instanceof TypedValue || b instanceof TypedValue) return false;
        return a.getClass() == b.getClass();
    }

    static String text(String value) {
        // The limit counts UTF-16 units, as String.length does.
        if (value.length() > MAX_TEXT) {
            throw EvalError.fail("String result exceeds " + MAX_TEXT + " characters");
        }
        return value;
    }

    /**
     * The text form of a runtime value. {@code kind} selects the DURATION and FLOAT32
     * renderings, which share their runtime representation with INT64 and FLOAT64.
     */
    static String str(Object value, Kind kind) {
        if (value == null) return null;
        if (value instanceof String x) return x;
        if (value instanceof Long lng) {
            // A DURATION is held as milliseconds. For example, 90000 renders as PT1M30S.
            return kind == Kind.DURATION
                    ? Duration.ofMillis(lng).toString()
                    : Long.toString(lng);
        }
        if (value instanceof Double dbl) {
            // A FLOAT32 is held widened to double, so it is rendered as float. For example, 0.1f
            // prints 0.1 rather than 0.10000000149011612.
            return kind == Kind.FLOAT32 ? Float.toString(dbl.floatValue()) : Double.toString(dbl);
        }
        // toPlainString avoids exponents: 1E+3 prints 1000.
        if (value instanceof BigDecimal dec) return dec.toPlainString();
        if (value instanceof BigInteger big) return big.toString();
        if (value instanceof Boolean flag) return flag.toString();
        if (value instanceof Instant inst) return inst.toString();
        throw EvalError.fail("Value cannot be converted to text");
    }

    /** Load an input value, checking it against its compiled kind. */
    static Object load(TypedValue value, Kind staticKind, String path) {
        return load(value, staticKind, path, "Input '" + path + "'");
    }

    /** The runtime form of a value: null for NULL and MISSING, containers as they are. */
    static Object own(TypedValue value) {
        // own loads a value under its own type, so load's class check matches and no conversion
        // happens.
        if (value.type() == Kind.NULL || value.type() == Kind.MISSING) return null;
        if (isContainer(value.type())) return value;
        return load(value, value.type(), "", "The value");
    }

    /** One array element, loaded under the element's compiled kind when it is known. */
    static Object element(TypedValue array, int index, Kind staticKind) {
        // index must be in range, since List.get throws otherwise. The cast assumes the array's
        // data is a List of TypedValue.
        TypedValue value = ((List<TypedValue>) array.data()).get(index);
        // MISSING elements bypass load, which would reject MISSING, and read as null.
        if (staticKind == DYNAMIC || value.type() == Kind.MISSING) return own(value);
        return load(value, staticKind, "", "Element " + index);
    }

    static Object load(TypedValue value, Kind staticKind, String path, String label) {
        Object v = switch (value.type()) {
            // Integer kinds are stored as BigInteger. Values below 64 bits become Long: UINT64
            // 2^63 has bitLength 64 and stays a BigInteger, while INT64 minimum has bitLength 63
            // and fits.
            case INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 -> {
                BigInteger x = (BigInteger) value.data();
                yield x.bitLength() < 64 ? x.longValue() : x;
            }
            case FLOAT32 -> ((Float) value.data()).doubleValue();
            case FLOAT64, DECIMAL, STRING, ENUM, BOOLEAN, TIMESTAMP, BYTES -> value.data();
            case DURATION -> {
                BigInteger x = (BigInteger) value.data();
                // A duration needs to fit a signed long of milliseconds.
                if (x.bitLength() > 63) {
                    throw EvalError.fail(label + " duration is out of range");
                }
                yield x.longValue();
            }
            case NULL -> null;
            case ARRAY, STRUCT -> {
                // Containers convert nowhere, so they must match the compiled container kind
                // exactly unless that kind is DYNAMIC.
                if (staticKind != value.type() && staticKind != DYNAMIC) {
                    throw EvalError.fail(label + " has type " + value.type()
                            + " but was compiled as " + staticKind);
                }
                yield value;
            }
            // MISSING, among others, falls here, so load rejects a MISSING input.
            default -> throw EvalError.fail(label + " has type " + value.type()
                    + ", which expressions do not support");
        };
        // Only a change of class converts. An INT32 input compiled as FLOAT64 becomes a Double,
        // while one compiled as INT64 stays as loaded. A NULL input always passes, since convert
        // returns null.
        if (staticKind != DYNAMIC && cls(value.type()) != cls(staticKind)) {
            // A value of another class than compiled is converted; a failed conversion is
            // reported as the type mismatch.
            try {
                return convert(v, value.type(), staticKind);
            } catch (EvalError.Failed ex) {
                throw EvalError.fail(label + " has type " + value.type()
                        + " but was compiled as " + staticKind);
            }
        }
        return v;
    }

    /**
     * Convert a value to {@code to}. Strings and booleans parse into other kinds, fractions
     * round half-even to integers, and impossible conversions fail.
     */
    static Object convert(Object v, Kind from, Kind to) {
        // Null passes through every target kind.
        if (v == null) return null;
        return switch (cls(to)) {
            case INT -> {
                // integral rounds and parses, then fits checks range. For example, '300' to UINT8
                // parses to 300, whose bitLength 9 exceeds 8, and fails.
                BigInteger x = integral(v, from, to);
                if (!fits(x, to)) throw EvalError.fail(describe(v, from) + " is out of " + to + " range");
                yield x.bitLength() < 64 ? x.longValue() : x;
            }
            case FLOAT -> {
                double x = floating(v, from, to);
                if (to == Kind.FLOAT32) {
                    float f = (float) x;
                    // Only a finite double that overflows float fails, such as 1e39. Infinities
                    // stay infinite, and tiny values underflow to zero without error.
                    if (Float.isInfinite(f) && !Double.isInfinite(x)) {
                        throw EvalError.fail(describe(v, from) + " is out of FLOAT32 range");
                    }
                    // The runtime form stays Double; typed narrows it again on output.
                    yield (double) f;
                }
                yield x;
            }
            case DECIMAL -> dec38(decimal(v, from, to));
            case STRING -> {
                // str uses the source kind, so DURATION to STRING gives the ISO form, such as
                // PT1M30S.
                String s = str(v, from);
                if (to == Kind.ENUM && (s.isEmpty() || s.length() > 256)) {
                    throw EvalError.fail("ENUM text must be 1 to 256 characters");
                }
                yield text(s);
            }
            case BOOLEAN -> {
                if (v instanceof Boolean) yield v;
                // Only the words true and false, in any case and after stripping, are accepted.
                // '1' fails.
                if (v instanceof String s && cls(from) == Cls.STRING) {
                    String t = s.strip();
                    if (t.equalsIgnoreCase("true")) yield Boolean.TRUE;
                    if (t.equalsIgnoreCase("false")) yield Boolean.FALSE;
                    throw cannot(v, from, to);
                }
                // A non-zero number is true, using the same rule as truth.
                if (v instanceof Number && isNumeric(from)) yield truth(v);
                throw cannot(v, from, to);
            }
            case TIMESTAMP -> {
                if (v instanceof Instant) yield v;
                if (v instanceof String s && cls(from) == Cls.STRING) {
                    try {
                        // Instant.parse takes an ISO-8601 instant with a UTC offset, the form str
                        // writes for timestamps.
                        yield Instant.parse(s.strip());
                    } catch (DateTimeParseException ex) {
                        throw cannot(v, from, to);
                    }
                }
                throw cannot(v, from, to);
            }
            case DURATION -> {
                if (from != Kind.DURATION && cls(from) != Cls.INT) throw cannot(v, from, to);
                // l rejects a BigInteger, so a UINT64 above INT64 max cannot become a duration.
                yield l(v);
            }
            case BYTES -> {
                if (from == Kind.BYTES) yield v;
                throw cannot(v, from, to);
            }
            case NULL, OTHER -> throw cannot(v, from, to);
        };
    }

    /** The integral value in `v`, rounded half-even, rejecting anything non-finite or too large. */
    private static BigInteger integral(Object v, Kind from, Kind to) {
        if (v instanceof Long x) return BigInteger.valueOf(x);
        if (v instanceof BigInteger big) return big;
        // Booleans map to 1 and 0.
        if (v instanceof Boolean flag) return flag ? BigInteger.ONE : BigInteger.ZERO;
        if (v instanceof Double dbl) {
            if (!Double.isFinite(dbl)) throw EvalError.fail("Cannot convert " + dbl + " to " + to);
            // The exact binary value of the double, not its shortest decimal form.
            return roundToInteger(new BigDecimal(dbl), v, from, to);
        }
        if (v instanceof BigDecimal dec) return roundToInteger(dec, v, from, to);
        if (v instanceof String s && cls(from) == Cls.STRING) {
            // Strings round half-even after parsing: '2.5' gives 2, and '3.5' gives 4.
            return roundToInteger(parseDecimal(s, from, to), v, from, to);
        }
        throw cannot(v, from, to);
    }

    private static BigInteger roundToInteger(BigDecimal x, Object v, Kind from, Kind to) {
        // More than 21 integer digits exceeds every integer kind; failing here avoids
        // materializing a huge integer.
        if ((long) x.precision() - x.scale() > 21) {
            throw EvalError.fail(describe(v, from) + " is out of " + to + " range");
        }
        // Half-even turns -2.5 into -2. After setScale(0), toBigIntegerExact has no fraction left
        // to reject.
        return x.setScale(0, RoundingMode.HALF_EVEN).toBigIntegerExact();
    }

    private static double floating(Object v, Kind from, Kind to) {
        if (v instanceof Boolean x) return x ? 1.0 : 0.0;
        // BigDecimal and BigInteger round to the nearest double.
        if (v instanceof Number) return d(v);
        if (v instanceof String s && cls(from) == Cls.STRING) {
            String t = s.strip();
            // Only decimal literals and the special values Double.toString writes are accepted,
            // not every spelling Double.parseDouble takes.
            return switch (t) {
                case "NaN" -> Double.NaN;
                case "Infinity", "+Infinity" -> Double.POSITIVE_INFINITY;
                case "-Infinity" -> Double.NEGATIVE_INFINITY;
                // Double.parseDouble would also take forms such as 0x1p3 or 1.5f. Going through
                // BigDecimal rejects them.
                default -> parseDecimal(t, from, to).doubleValue();
            };
        }
        throw cannot(v, from, to);
    }

    private static BigDecimal decimal(Object v, Kind from, Kind to) {
        if (v instanceof Boolean x) return x ? BigDecimal.ONE : BigDecimal.ZERO;
        // bd rejects non-finite doubles and keeps 0.1 as 0.1.
        if (v instanceof Number) return bd(v);
        if (v instanceof String s && cls(from) == Cls.STRING) return parseDecimal(s, from, to);
        throw cannot(v, from, to);
    }

    private static BigDecimal parseDecimal(String s, Kind from, Kind to) {
        String t = s.strip();
        // The length bound keeps huge digit strings out.
        if (t.isEmpty() || t.length() > 400) throw cannot(s, from, to);
        // ASCII only: BigDecimal would also accept non-ASCII digits.
        for (int k = 0; k < t.length(); k++) {
            if (t.charAt(k) > 0x7F) throw cannot(s, from, to);
        }
        try {
            // BigDecimal accepts a sign and exponent forms such as 1.5E+3.
            return new BigDecimal(t);
        } catch (NumberFormatException ex) {
            throw cannot(s, from, to);
        }
    }

    private static boolean fits(BigInteger x, Kind kind) {
        int bits = switch (kind) {
            // Kinds outside the listed sizes fall to 64 bits, covering INT64 and UINT64.
            case INT8, UINT8 -> 8;
            case INT16, UINT16 -> 16;
            case INT32, UINT32 -> 32;
            default -> 64;
        };
        // Unsigned kinds are recognized by the U prefix of their name.
        boolean unsigned = kind.name().startsWith("U");
        // Signed kinds get one bit fewer because bitLength excludes the sign. For example, INT8
        // allows bitLength up to 7, which is -128 through 127, and UINT8 allows 0 through 255.
        return unsigned ? x.signum() >= 0 && x.bitLength() <= bits : x.bitLength() <= bits - 1;
    }

    /**
     * Returns the failure rather than throwing it, so callers write throw cannot(...) and the
     * compiler sees the branch end.
     */
    private static EvalError.Failed cannot(Object v, Kind from, Kind to) {
        return EvalError.fail("Cannot convert " + describe(v, from) + " to " + to);
    }

    /** The value as error messages show it: shortened, printable, and quoted when a string. */
    private static String describe(Object v, Kind from) {
        String text;
        try {
            text = str(v, from);
        } catch (EvalError.Failed ex) {
            // Values str refuses, such as byte data, fall back to String.valueOf.
            text = String.valueOf(v);
        }
        // Text is cut to 60 characters plus an ellipsis, which keeps huge inputs out of messages.
        if (text.length() > 60) text = text.substring(0, 60) + "...";
        return v instanceof String ? "'" + Lexer.printable(text) + "'" : Lexer.printable(text);
    }

    /**
     * Whether `from` can be cast to `to`.
     *
     * @return 0 when the cast is allowed, 1 when it is allowed and rounds a fraction to an
     *     integer, -1 when the cast does not exist
     */
    static int convertible(Kind from, Kind to) {
        // Nothing casts to DYNAMIC or NULL.
        if (to == DYNAMIC || to == Kind.NULL) return -1;
        // A dynamic source is allowed here and is checked by convert at run time.
        if (from == DYNAMIC) return 0;
        if (isContainer(to)) return from == to || from == Kind.NULL ? 0 : -1;
        Cls f = cls(from);
        // NULL casts to any scalar kind, since convert passes null through.
        if (f == Cls.NULL) return cls(to) != Cls.OTHER && to != Kind.NULL ? 0 : -1;
        if (f == Cls.OTHER) return -1;
        return switch (cls(to)) {
            // FLOAT and DECIMAL to INT are marked 1 because convert rounds them half-even.
            // DURATION reads as its milliseconds.
            case INT -> f == Cls.INT || f == Cls.BOOLEAN || f == Cls.STRING || f == Cls.DURATION
                    ? 0 : ((f == Cls.FLOAT || f == Cls.DECIMAL) ? 1 : -1);
            case FLOAT, DECIMAL -> (f == Cls.INT || f == Cls.FLOAT || f == Cls.DECIMAL
                    || f == Cls.BOOLEAN || f == Cls.STRING) ? 0 : -1;
            // Every scalar except byte data has a text form through str.
            case STRING -> f == Cls.BYTES ? -1 : 0;
            case BOOLEAN ->
                    (f == Cls.BOOLEAN || f == Cls.INT || f == Cls.FLOAT || f == Cls.DECIMAL || f == Cls.STRING)
                            ? 0 : -1;
            case TIMESTAMP -> (f == Cls.TIMESTAMP || f == Cls.STRING) ? 0 : -1;
            case DURATION -> (f == Cls.DURATION || f == Cls.INT) ? 0 : -1;
            case BYTES -> f == Cls.BYTES ? 0 : -1;
            case NULL, OTHER -> -1;
        };
    }

    /**
     * Apply the declared output kind to a run-time value, descending into arrays.
     *
     * @param from     the value's static kind; DYNAMIC when statically unknown
     * @param to       the declared output kind, or null to keep the value's kind
     * @param toElement the declared element kind, or null to keep the elements as they are
     */
    static TypedValue output(Object v, Kind from, Kind to, Kind toElement) {
        if (v == null) return NULL_VALUE;
        // A DYNAMIC value is typed from its Java class, so a Double resolves as FLOAT64 here.
        Kind actual = from == DYNAMIC ? kindOf(v) : from;
        if (isContainer(actual)) {
            return container((TypedValue) v, to, toElement);
        }
        if (isContainer(to)) {
            // A scalar result never becomes a container.
            throw EvalError.fail("The result is " + actual + ", which cannot convert to " + to);
        }
        return output(v, actual, to);
    }

    private static TypedValue container(TypedValue value, Kind to, Kind toElement) {
        if (to != null && to != value.type()) {
            throw EvalError.fail("The result is " + value.type() + ", which cannot convert to " + to);
        }
        // Only an ARRAY with a declared element kind is rebuilt. STRUCTs and arrays without an
        // element kind return unchanged.
        if (to != Kind.ARRAY || toElement == null) return value;
        List<TypedValue> items = (List<TypedValue>) value.data();
        List<TypedValue> out = new ArrayList<>(items.size());
        // A new list is built, so the source array is left as it was.
        for (int i = 0; i < items.size(); i++) {
            out.add(convertElement(items.get(i), i, toElement));
        }
        return new TypedValue(Kind.ARRAY, out);
    }

    /** Convert one element, naming its position in any failure. */
    private static TypedValue convertElement(TypedValue item, int index, Kind to) {
        // NULL and MISSING elements both become NULL.
        if (item.type() == Kind.NULL || item.type() == Kind.MISSING) return NULL_VALUE;
        if (item.type() == to) return item;
        if (isContainer(item.type())) {
            throw EvalError.fail("Element " + index + " is " + item.type() + ", not " + to);
        }
        try {
            // ENUM elements are read as STRING.
            return output(own(item), cls(item.type()) == Cls.STRING ? Kind.STRING : item.type(), to);
        } catch (EvalError.Failed ex) {
            // The index is prefixed to the inner message, as in Element 2: Cannot convert 'abc' to
            // INT32.
            throw EvalError.fail("Element " + index + ": " + ex.getMessage());
        }
    }

    /**
     * Convert the single value `v` of kind `from` to `to`, or keep its kind when `to` is null.
     */
    static TypedValue output(Object v, Kind from, Kind to) {
        if (v == null) return NULL_VALUE;
        // A null to keeps the value's own kind, so only re-wrapping happens.
        Kind target = to == null ? from : to;
        if (target == from) {
            // Fast path: the value already has the requested type.
            if (target == Kind.FLOAT64) return new TypedValue(Kind.FLOAT64, v);
            if (target == Kind.BOOLEAN) return new TypedValue(Kind.BOOLEAN, v);
            if (target == Kind.STRING) return typed(Kind.STRING, v);
        }
        // Every other case goes through convert, which also re-checks ranges when the kinds
        // already match. For example, INT8 to INT8 still passes through fits.
        return typed(target, convert(v, from, target));
    }

    /** Wrap a runtime value as a TypedValue of the given kind, re-canonicalizing DECIMAL. */
    private static TypedValue typed(Kind kind, Object v) {
        try {
            return switch (kind) {
                case INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 -> new TypedValue(
                        kind, v instanceof Long x ? BigInteger.valueOf(x) : v);
                // The narrowing is within range, because convert already rejected FLOAT32
                // overflow.
                case FLOAT32 -> new TypedValue(kind, (float) (double) (Double) v);
                case DECIMAL -> {
                    BigDecimal x = dec38((BigDecimal) v);
                    // The third argument is the larger of digit count and scale, with a minimum of
                    // 1. For example, 0.05 has precision 1 and scale 2, so it passes 2, and 0
                    // passes 1.
                    yield new TypedValue(kind, x, Math.max(1, Math.max(x.precision(), x.scale())),
                            x.scale());
                }
                // Duration milliseconds are stored as BigInteger, the form load reads back.
                case DURATION -> new TypedValue(kind, BigInteger.valueOf((Long) v));
                default -> new TypedValue(kind, v);
            };
        } catch (IllegalArgumentException | ClassCastException ex) {
            throw EvalError.fail("Result cannot be represented as " + kind);
        }
    }

    /** The upper-case name of a kind. */
    static String kindName(Kind kind) {
        // Locale.ROOT keeps casing independent of the default locale, so a Turkish locale does not
        // change how i is uppercased.
        return kind.name().toUpperCase(Locale.ROOT);
    }
}
