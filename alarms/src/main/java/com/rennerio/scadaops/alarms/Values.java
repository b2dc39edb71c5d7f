/*
 * Gives TypedValue instances one numeric view so they can be rendered, compared and parsed.
 * number() is the common path: it reads integer kinds as BigInteger data, DECIMAL as BigDecimal
 * and floats as Number, and text() and equal() both build on it. literal() goes the other way,
 * turning source text into BOOLEAN, STRING or DECIMAL values, with the precision and scale worked
 * out from the parsed number.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Small helpers over {@link TypedValue}: numeric coercion, equality, a compact
 * text rendering, and a literal parser.
 */
final class Values
{
    private Values()
    {
    }

    static boolean integer(TypedValue.Kind kind)
    {
        return switch (kind) {
        case INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 -> true;
        default -> false;
        };
    }

    static boolean numeric(TypedValue.Kind kind)
    {
        return integer(kind) || kind == TypedValue.Kind.DECIMAL
                || kind == TypedValue.Kind.FLOAT32 || kind == TypedValue.Kind.FLOAT64;
    }

    /** Compact text rendering of a value; empty for {@code null}. */
    static String text(TypedValue value)
    {
        if (value == null) return "";
        // Floats go through Float.toString or Double.toString by width, so 0.1 renders as "0.1"
        // rather than the long exact binary expansion that number() would give.
        if (value.type() == TypedValue.Kind.FLOAT32 || value.type() == TypedValue.Kind.FLOAT64) {
            Number n = (Number) value.data();
            return value.type() == TypedValue.Kind.FLOAT32
                    ? String.valueOf(n.floatValue()) : String.valueOf(n.doubleValue());
        }
        BigDecimal number = number(value);
        return number != null ? number.toPlainString() : String.valueOf(value.data());
    }

    /** The numeric value as a big decimal, or {@code null} when non-numeric or non-finite. */
    static BigDecimal number(TypedValue value)
    {
        if (value == null) return null;
        Object data = value.data();
        return switch (value.type()) {
        case INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 ->
                new BigDecimal((java.math.BigInteger) data);
        case DECIMAL -> (BigDecimal) data;
        case FLOAT32, FLOAT64 -> {
            double d = ((Number) data).doubleValue();
            // new BigDecimal(double) keeps the exact binary value, so a FLOAT64 of 0.1 is not
            // equal() to the literal 0.1. NaN and infinities give null, which makes equal() false.
            yield Double.isFinite(d) ? new BigDecimal(d) : null;
        }
        default -> null;
        };
    }

    /**
     * Numeric equality by magnitude when either side is numeric (so an integer
     * matches a decimal literal), structural equality otherwise.
     */
    static boolean equal(TypedValue a, TypedValue b)
    {
        // If only one side is numeric, the other side's number() is null and the result is false,
        // so integer 5 never equals the string "5". compareTo ignores scale, so 2 equals 2.00.
        if (numeric(a.type()) || numeric(b.type())) {
            BigDecimal left = number(a);
            BigDecimal right = number(b);
            return left != null && right != null && left.compareTo(right) == 0;
        }
        // STRING and ENUM are compared by data alone, so a STRING and an ENUM holding the same
        // text are equal.
        boolean aText = a.type() == TypedValue.Kind.STRING || a.type() == TypedValue.Kind.ENUM;
        boolean bText = b.type() == TypedValue.Kind.STRING || b.type() == TypedValue.Kind.ENUM;
        if (aText && bText) {
            return a.data().equals(b.data());
        }
        return a.type() == b.type() && Objects.equals(a.data(), b.data());
    }

    /**
     * Parses a value literal: {@code true}/{@code false}, a quoted string, or a
     * decimal number (normalized to the decimal type). Returns {@code null} when
     * the text is none of these.
     */
    static TypedValue literal(String text)
    {
        if (text == null) return null;
        String t = text.strip();
        // Only the exact lowercase words match. "True" falls through, fails the number pattern and
        // yields null.
        if (t.equals("true") || t.equals("false")) {
            return new TypedValue(TypedValue.Kind.BOOLEAN, Boolean.parseBoolean(t));
        }
        // A quoted string must have no inner quote and no backslash, because no escape processing
        // is done.
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")
                && t.indexOf('"', 1) == t.length() - 1 && t.indexOf('\\') < 0) {
            return new TypedValue(TypedValue.Kind.STRING, t.substring(1, t.length() - 1));
        }
        // Accepts forms such as "1.", ".5" and "-2e3", and rejects "Infinity" or hex.
        if (!t.matches("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([eE][+-]?[0-9]+)?")) {
            return null;
        }
        BigDecimal number;
        try {
            number = new BigDecimal(t.startsWith("+") ? t.substring(1) : t);
        } catch (NumberFormatException e) {
            return null;
        }
        // An exponent can leave a negative scale: "2e3" parses as 2E+3 with scale -3 and becomes
        // 2000 with scale 0 and precision 4.
        if (number.scale() < 0) number = number.setScale(0);
        // Precision is raised to the scale so that leading fractional zeros fit: "0.05" has
        // precision 1 and scale 2, which gives precision 2.
        int precision = Math.max(number.precision(), number.scale());
        if (precision < 1) precision = 1;
        // More than 38 digits is rejected with the same null as unparseable text.
        if (precision > 38) return null;
        return new TypedValue(TypedValue.Kind.DECIMAL, number, precision, number.scale());
    }
}
