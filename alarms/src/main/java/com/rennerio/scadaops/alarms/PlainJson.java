/*
 * Writes a map of typed values as JSON text by hand. It recurses through arrays and structs,
 * escapes keys with Json.quote and writes each value in the shape its kind calls for.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

/** Writes typed values as plain JSON, without type wrappers. */
final class PlainJson {

    private PlainJson() {}

    static String object(Map<String, TypedValue> row) {
        StringBuilder out = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, TypedValue> entry : row.entrySet()) {
            if (!first) out.append(',');
            first = false;
            out.append(Json.quote(entry.getKey())).append(':');
            value(entry.getValue(), out);
        }
        return out.append('}').toString();
    }

    private static void value(TypedValue value, StringBuilder out) {
        // A null value or null data writes null before the kind is read.
        Object data = value == null ? null : value.data();
        if (data == null) { out.append("null"); return; }
        switch (value.type()) {
            case BOOLEAN -> out.append(data);
            // Both float kinds go through double, so a FLOAT32 is written with the digits of its
            // widened double value.
            case FLOAT32, FLOAT64 -> number(((Number) data).doubleValue(), out);
            // toPlainString avoids exponent notation, so 1E+3 is written as 1000.
            case DECIMAL -> out.append(((BigDecimal) data).toPlainString());
            case ARRAY -> array((List<TypedValue>) data, out);
            case STRUCT -> out.append(object((Map<String, TypedValue>) data));
            default -> {
                // Integer kinds carry a BigInteger; anything else is quoted as text.
                if (data instanceof BigInteger integer && Values.integer(value.type()))
                    out.append(integer);
                else out.append(Json.quote(data.toString()));
            }
        }
    }

    private static void number(double number, StringBuilder out) {
        // JSON has no NaN or Infinity, so those are written as strings.
        if (Double.isFinite(number)) out.append(number);
        else out.append(Json.quote(String.valueOf(number)));
    }

    private static void array(List<TypedValue> items, StringBuilder out) {
        out.append('[');
        for (int i = 0; i < items.size(); i++) {
            // Commas go only between items, so an empty list gives [].
            if (i > 0) out.append(',');
            value(items.get(i), out);
        }
        out.append(']');
    }
}
