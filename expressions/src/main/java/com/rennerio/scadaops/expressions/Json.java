/*
 * The JSON codec of the document functions, over TypedValue trees. encode writes compact text with
 * document members ordered by name; decode reads objects as STRUCT, arrays as ARRAY, integers that
 * fit INT64 as INT64 and other numbers as FLOAT64, and refuses duplicate members. path parses
 * "a.b[0]" into name and index steps; get and set walk them. Every failure is an EvalError.Failed.
 */
package com.rennerio.scadaops.expressions;

import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.data.TypedValue.Kind;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** TypedValue JSON codec and path access for {@link Documents}. */
final class Json {

    /**
     * Bounds nesting for the reader: the top value is read at depth 1 and each container adds 1,
     * so values may sit up to 64 levels deep, and a member at level 65 fails as nested too deeply.
     */
    private static final int MAX_DEPTH = 64;

    private Json() {
    }

    // ------------------------------------------------------------------ encode

    /** Compact JSON of a runtime value of the given static kind, or of a TypedValue. */
    static String encode(Object value, Kind kind) {
        // write fills this one buffer recursively, and its text is checked against the length
        // limit only after the walk.
        StringBuilder out = new StringBuilder();
        // A FLOAT32 is held widened to double at run time; it is written in its float form.
        write(out, kind == Kind.FLOAT32 && value instanceof Double d ? (Object) d.floatValue() : value);
        // write checks the length only before each value, so the last appended piece can overshoot
        // MAX_TEXT; Values.text catches that here.
        return Values.text(out.toString());
    }

    private static void write(StringBuilder out, Object value) {
        // Containers and decoded members arrive as TypedValues, so unwrapping here lets them take
        // the same branches as plain runtime values.
        Object v = value instanceof TypedValue t ? t.data() : value;
        // The check before every value stops a large document at the next value once the text is
        // over the limit, rather than building all of it first.
        if (out.length() > Values.MAX_TEXT) {
            throw EvalError.fail("String result exceeds " + Values.MAX_TEXT + " characters");
        }
        if (v == null) {
            out.append("null");
        } else if (v instanceof List<?> list) {
            out.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) out.append(',');
                write(out, list.get(i));
            }
            out.append(']');
        } else if (v instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            // Copying into a TreeMap sorts members by key, so two documents with the same members
            // encode to the same text whatever order they were built in.
            for (var e : new TreeMap<>(map).entrySet()) {
                if (!first) out.append(',');
                first = false;
                quote(out, e.getKey().toString());
                out.append(':');
                write(out, e.getValue());
            }
            out.append('}');
        } else if (v instanceof Double d) {
            // JSON has no NaN or infinity, so non-finite doubles are written as null; a finite one
            // uses Double.toString, such as 1.0E10, which is valid JSON.
            out.append(Double.isFinite(d) ? d.toString() : "null");
        } else if (v instanceof Float f) {
            out.append(Float.isFinite(f) ? f.toString() : "null");
        } else if (v instanceof BigDecimal dec) {
            out.append(dec.toPlainString());
        } else if (v instanceof Number || v instanceof Boolean) {
            // Long, BigInteger (integers, and durations in milliseconds) and booleans.
            out.append(v);
        } else {
            // Strings, enum labels, base64 BYTES and ISO-8601 timestamps.
            quote(out, v.toString());
        }
    }

    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
            }
        }
        out.append('"');
    }

    // ------------------------------------------------------------------ decode

    /** The value JSON text holds; a scalar is allowed here. */
    static TypedValue decode(String text) {
        // The reader keeps one position; whitespace is allowed around the single top value, and
        // anything else after it is refused.
        Reader reader = new Reader(text);
        try {
            reader.skip();
            TypedValue value = reader.value(1);
            reader.skip();
            // For example, "1 2" reads 1, skips the space and fails here at position 2.
            if (reader.pos < text.length()) throw reader.error("unexpected text after the value");
            return value;
        } catch (IllegalArgumentException e) {
            throw EvalError.fail("Invalid JSON: a value exceeds the limits");
        }
    }

    private static final class Reader {
        private final String s;
        private int pos;

        Reader(String s) {
            this.s = s;
        }

        EvalError.Failed error(String what) {
            return EvalError.fail("Invalid JSON at " + pos + ": " + what);
        }

        /**
         * Only space, tab, carriage return and line feed count as whitespace.
         */
        void skip() {
            while (pos < s.length() && " \t\r\n".indexOf(s.charAt(pos)) >= 0) pos++;
        }

        /**
         * The literals are matched by prefix, so in "[truex]" true is read and the array then
         * fails on x because ']' is expected.
         */
        TypedValue value(int depth) {
            if (depth > MAX_DEPTH) throw error("nested too deeply");
            if (pos >= s.length()) throw error("a value is expected");
            char c = s.charAt(pos);
            if (c == '{') return object(depth);
            if (c == '[') return array(depth);
            if (c == '"') return new TypedValue(Kind.STRING, string());
            if (c == '-' || (c >= '0' && c <= '9')) return number();
            if (s.startsWith("true", pos)) { pos += 4; return new TypedValue(Kind.BOOLEAN, true); }
            if (s.startsWith("false", pos)) { pos += 5; return new TypedValue(Kind.BOOLEAN, false); }
            if (s.startsWith("null", pos)) { pos += 4; return Values.NULL_VALUE; }
            throw error("unexpected character");
        }

        private TypedValue object(int depth) {
            pos++;
            Map<String, TypedValue> members = new LinkedHashMap<>();
            skip();
            // The empty case is handled before the loop, so "{}" gives an empty STRUCT while "{,}"
            // fails because a member name is expected.
            if (pos < s.length() && s.charAt(pos) == '}') { pos++; return bounded(Kind.STRUCT, members); }
            while (true) {
                skip();
                if (pos >= s.length() || s.charAt(pos) != '"') throw error("a member name is expected");
                String name = string();
                skip();
                expect(':');
                skip();
                // put returns the earlier value, so the second occurrence of a name fails after
                // its value has been read; the name is clipped and made printable for the message.
                if (members.put(name, value(depth + 1)) != null) throw error("duplicate member '" + Lexer.printable(Lexer.clip(name)) + "'");
                skip();
                // After a comma the loop needs another member, so a trailing comma as in {"a":1,}
                // fails at the closing brace.
                if (pos < s.length() && s.charAt(pos) == ',') { pos++; continue; }
                expect('}');
                return bounded(Kind.STRUCT, members);
            }
        }

        private TypedValue array(int depth) {
            pos++;
            List<TypedValue> items = new ArrayList<>();
            skip();
            if (pos < s.length() && s.charAt(pos) == ']') { pos++; return bounded(Kind.ARRAY, items); }
            while (true) {
                skip();
                items.add(value(depth + 1));
                skip();
                // A trailing comma in an array, as in [1,], makes value meet ']' and fail with
                // unexpected character.
                if (pos < s.length() && s.charAt(pos) == ',') { pos++; continue; }
                expect(']');
                return bounded(Kind.ARRAY, items);
            }
        }

        private void expect(char c) {
            if (pos >= s.length() || s.charAt(pos) != c) throw error("'" + c + "' is expected");
            pos++;
        }

        private String string() {
            pos++;
            StringBuilder out = new StringBuilder();
            while (true) {
                if (pos >= s.length()) throw error("unterminated string");
                char c = s.charAt(pos++);
                if (c == '"') return out.toString();
                if (c < 0x20) throw error("control character in a string");
                if (c != '\\') { out.append(c); continue; }
                if (pos >= s.length()) throw error("unterminated escape");
                char e = s.charAt(pos++);
                switch (e) {
                    case '"', '\\', '/' -> out.append(e);
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> {
                        if (pos + 4 > s.length()) throw error("bad unicode escape");
                        try {
                            out.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad unicode escape");
                        }
                        pos += 4;
                    }
                    default -> throw error("bad escape");
                }
            }
        }

        /**
         * The grammar is an optional minus, then an integer part with no leading zero, then an
         * optional fraction and exponent; "01" and "1." fail, while "0" and "-0.5e3" pass.
         */
        private TypedValue number() {
            int start = pos;
            if (s.charAt(pos) == '-') pos++;
            int digits = pos;
            while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
            // When pos has moved past digits, the character at digits exists, so this charAt
            // cannot run past the end.
            if (pos == digits || (s.charAt(digits) == '0' && pos - digits > 1)) throw error("bad number");
            boolean integral = true;
            if (pos < s.length() && s.charAt(pos) == '.') {
                integral = false;
                int frac = ++pos;
                while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
                if (pos == frac) throw error("bad number");
            }
            if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                integral = false;
                pos++;
                if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) pos++;
                int exp = pos;
                while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
                if (pos == exp) throw error("bad number");
            }
            String text = s.substring(start, pos);
            // bitLength below 64 is the INT64 range; 9223372036854775807 stays INT64, while
            // 9223372036854775808 becomes FLOAT64 9.223372036854776E18, and "1.0" or "1e2" are
            // always FLOAT64.
            if (integral) {
                BigInteger x = new BigInteger(text);
                if (x.bitLength() < 64) return new TypedValue(Kind.INT64, x);
            }
            // An exponent too large for a double, such as 1e400, parses to Infinity.
            return new TypedValue(Kind.FLOAT64, Double.parseDouble(text));
        }
    }

    /** A container of the given kind; one beyond the TypedValue limits is an evaluation error. */
    static TypedValue bounded(Kind kind, Object data) {
        // Every rebuilt or decoded container goes through here, so the TypedValue limits surface
        // as evaluation errors rather than IllegalArgumentException.
        try {
            return new TypedValue(kind, data);
        } catch (IllegalArgumentException e) {
            throw EvalError.fail("The " + kind + " exceeds the size or depth limits");
        }
    }

    // ------------------------------------------------------------------ paths

    /** The steps of a path such as {@code line.speeds[0]}: names as Strings, indices as Integers. */
    static List<Object> path(String text) {
        // For example, "line.speeds[0]" gives the steps line, speeds and 0, and an empty text
        // gives no steps.
        List<Object> steps = new ArrayList<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (c == '[') {
                // The nearest ']' closes the index; without one the digits are empty and the path
                // fails. At most nine digits keeps Integer.valueOf within int range.
                int close = text.indexOf(']', i);
                String digits = close < 0 ? "" : text.substring(i + 1, close);
                if (digits.isEmpty() || !digits.chars().allMatch(Character::isDigit) || digits.length() > 9) {
                    throw EvalError.fail("Invalid path '" + Lexer.printable(Lexer.clip(text)) + "': bad index at " + i);
                }
                steps.add(Integer.valueOf(digits));
                i = close + 1;
            } else {
                // A dot only separates steps, so a leading dot fails, and "a..b" fails because the
                // name between the dots is empty.
                if (c == '.') {
                    if (steps.isEmpty()) throw badName(text, i);
                    i++;
                }
                int start = i;
                while (i < n && text.charAt(i) != '.' && text.charAt(i) != '[' && text.charAt(i) != ']') i++;
                if (i == start) throw badName(text, start);
                steps.add(text.substring(start, i));
            }
        }
        return steps;
    }

    private static EvalError.Failed badName(String text, int at) {
        return EvalError.fail("Invalid path '" + Lexer.printable(Lexer.clip(text)) + "': a member name is expected at " + at);
    }

    /** The value at the steps, or null when the path does not exist. */
    static TypedValue get(TypedValue root, List<Object> steps) {
        // No steps return the root itself, and a step that does not fit the kind at hand, such as
        // an index on a STRUCT, gives null rather than a failure.
        TypedValue at = root;
        for (Object step : steps) {
            if (step instanceof String name && at.type() == Kind.STRUCT) {
                at = ((Map<String, TypedValue>) at.data()).get(name);
            } else if (step instanceof Integer index && at.type() == Kind.ARRAY) {
                List<TypedValue> items = (List<TypedValue>) at.data();
                at = index < items.size() ? items.get(index) : null;
            } else {
                return null;
            }
            if (at == null) return null;
        }
        return at;
    }

    /** A copy of {@code doc} with {@code value} at the steps from {@code index} on; missing members
     * along the way become documents, and an index equal to the array size appends. */
    static TypedValue set(TypedValue doc, List<Object> steps, int index, TypedValue value) {
        // index counts the steps already taken; once all are taken the value replaces whatever
        // stood there, and each level above rebuilds its container around the new child.
        if (index == steps.size()) return value;
        Object step = steps.get(index);
        if (step instanceof String name) {
            // A missing member or a NULL becomes a new STRUCT; any other scalar or an ARRAY under
            // a name step fails.
            if (doc != null && doc.type() != Kind.STRUCT && doc.type() != Kind.NULL) {
                throw EvalError.fail("Path member '" + Lexer.printable(Lexer.clip(name)) + "' is not in a document but in " + doc.type());
            }
            // The member map is copied, so the caller's document is left unchanged and existing
            // members keep their order, with a new name added at the end.
            Map<String, TypedValue> members = doc == null || doc.type() == Kind.NULL
                    ? new LinkedHashMap<>() : new LinkedHashMap<>((Map<String, TypedValue>) doc.data());
            members.put(name, set(members.get(name), steps, index + 1, value));
            return bounded(Kind.STRUCT, members);
        }
        int at = (Integer) step;
        // Index steps never create arrays, so a path that goes through a missing member and then
        // an index fails here.
        if (doc == null || doc.type() != Kind.ARRAY) {
            throw EvalError.fail("Path index [" + at + "] is not in an array but in "
                    + (doc == null ? "a missing member" : doc.type()));
        }
        List<TypedValue> items = new ArrayList<>((List<TypedValue>) doc.data());
        // For an array of 2 items, index 2 appends and index 3 fails.
        if (at > items.size()) {
            throw EvalError.fail("Path index [" + at + "] is beyond the end of an array of " + items.size());
        }
        if (at == items.size()) items.add(set(null, steps, index + 1, value));
        else items.set(at, set(items.get(at), steps, index + 1, value));
        // Each rebuilt level is checked against the size and depth limits again, since appending
        // or nesting can push it past them.
        return bounded(Kind.ARRAY, items);
    }
}
