/*
 * The project's one JSON reader and writer. parse turns text into plain values: ordered maps,
 * lists, strings, BigDecimal numbers, booleans and null; render writes such values back as compact
 * text. Obj reads one object field by field, with defaults and bounds, and done rejects the keys
 * that no reader asked for. Other packages reach these members through their own small subclass
 * named Json, which may add what only that package calls.
 */
package com.rennerio.scadaops.driver;

import com.rennerio.scadaops.sdk.Failure;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Parses and renders JSON; see {@link Obj} for the strict reader of one object.
 */
public class Json {

    protected Json() {
    }

    /**
     * Parses one JSON value: a {@link LinkedHashMap} for an object, a {@link List} for an array,
     * {@link BigDecimal} for every number, {@link String}, {@link Boolean} or {@code null}.
     *
     * @throws IllegalArgumentException when the text is not exactly one JSON value
     */
    public static Object parse(String text) {
        if (text == null) throw new IllegalArgumentException("JSON text is missing");
        Reader reader = new Reader(text);
        Object value = reader.value();
        reader.space();
        if (reader.at < text.length()) throw reader.error("text after the value");
        return value;
    }

    /** Parses a JSON object; anything else, bad text included, is an invalid-configuration failure. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(String text) {
        Object value;
        try {
            value = parse(text);
        } catch (IllegalArgumentException e) {
            throw invalid(e.getMessage());
        }
        if (!(value instanceof Map<?, ?> map)) throw invalid("The body must be a JSON object");
        return (Map<String, Object>) map;
    }

    /** The failure a caller throws for a configuration it refuses. */
    public static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }

    /** The text as a JSON string literal, quotes included. */
    public static String quote(String text) {
        StringBuilder out = new StringBuilder(text.length() + 2);
        quote(text, out);
        return out.toString();
    }

    /**
     * Compact JSON text of maps, lists, strings, numbers, booleans and null. Enums, UUIDs and
     * dates are written as strings; any other type is refused.
     */
    public static String render(Object value) {
        StringBuilder out = new StringBuilder();
        render(value, out);
        return out.toString();
    }

    private static void render(Object value, StringBuilder out) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof CharSequence || value instanceof Character || value instanceof Enum<?>
                || value instanceof UUID || value instanceof TemporalAccessor) {
            quote(value.toString(), out);
        } else if (value instanceof Boolean || value instanceof BigDecimal || value instanceof BigInteger
                || value instanceof Long || value instanceof Integer || value instanceof Short
                || value instanceof Byte) {
            out.append(value);
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (!Double.isFinite(d)) throw new IllegalArgumentException("JSON has no number " + value);
            out.append(value);
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) out.append(',');
                first = false;
                quote(String.valueOf(entry.getKey()), out);
                out.append(':');
                render(entry.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof Iterable<?> items) {
            out.append('[');
            boolean first = true;
            for (Object item : items) {
                if (!first) out.append(',');
                first = false;
                render(item, out);
            }
            out.append(']');
        } else {
            throw new IllegalArgumentException("No JSON form for " + value.getClass().getName());
        }
    }

    private static void quote(String text, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    else out.append(c);
                }
            }
        }
        out.append('"');
    }

    /** Recursive-descent reader over the text; at is the next character. */
    private static final class Reader {
        private final String text;
        private int at;

        Reader(String text) {
            this.text = text;
        }

        IllegalArgumentException error(String message) {
            return new IllegalArgumentException("Invalid JSON at character " + at + ": " + message);
        }

        void space() {
            while (at < text.length()) {
                char c = text.charAt(at);
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
                at++;
            }
        }

        Object value() {
            space();
            if (at >= text.length()) throw error("a value is missing");
            char c = text.charAt(at);
            return switch (c) {
                case '{' -> object();
                case '[' -> array();
                case '"' -> string();
                case 't' -> literal("true", Boolean.TRUE);
                case 'f' -> literal("false", Boolean.FALSE);
                case 'n' -> literal("null", null);
                default -> {
                    if (c == '-' || (c >= '0' && c <= '9')) yield number();
                    throw error("unexpected '" + c + "'");
                }
            };
        }

        private Map<String, Object> object() {
            Map<String, Object> out = new LinkedHashMap<>();
            at++;
            space();
            if (peek() == '}') {
                at++;
                return out;
            }
            while (true) {
                space();
                if (peek() != '"') throw error("a key must be a string");
                String key = string();
                space();
                if (peek() != ':') throw error("':' expected");
                at++;
                if (out.containsKey(key)) throw error("key '" + key + "' repeats");
                out.put(key, value());
                space();
                char c = peek();
                at++;
                if (c == '}') return out;
                if (c != ',') throw error("',' or '}' expected");
            }
        }

        private List<Object> array() {
            List<Object> out = new ArrayList<>();
            at++;
            space();
            if (peek() == ']') {
                at++;
                return out;
            }
            while (true) {
                out.add(value());
                space();
                char c = peek();
                at++;
                if (c == ']') return out;
                if (c != ',') throw error("',' or ']' expected");
            }
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            at++;
            while (true) {
                if (at >= text.length()) throw error("unterminated string");
                char c = text.charAt(at++);
                if (c == '"') return out.toString();
                if (c < 0x20) throw error("control character in a string");
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (at >= text.length()) throw error("unterminated string");
                char e = text.charAt(at++);
                switch (e) {
                    case '"', '\\', '/' -> out.append(e);
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> {
                        if (at + 4 > text.length()) throw error("short \\u escape");
                        try {
                            out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        } catch (NumberFormatException bad) {
                            throw error("bad \\u escape");
                        }
                        at += 4;
                    }
                    default -> throw error("bad escape \\" + e);
                }
            }
        }

        private BigDecimal number() {
            int start = at;
            if (peek() == '-') at++;
            if (peek() == '0') at++;
            else if (!digits()) throw error("digit expected");
            if (peek() == '.') {
                at++;
                if (!digits()) throw error("digit expected after '.'");
            }
            if (peek() == 'e' || peek() == 'E') {
                at++;
                if (peek() == '+' || peek() == '-') at++;
                if (!digits()) throw error("digit expected in the exponent");
            }
            try {
                return new BigDecimal(text.substring(start, at));
            } catch (NumberFormatException | ArithmeticException e) {
                throw error("number out of range");
            }
        }

        private boolean digits() {
            int start = at;
            while (at < text.length() && text.charAt(at) >= '0' && text.charAt(at) <= '9') at++;
            return at > start;
        }

        private Object literal(String word, Object value) {
            if (!text.startsWith(word, at)) throw error("unexpected '" + text.charAt(at) + "'");
            at += word.length();
            return value;
        }

        private char peek() {
            return at < text.length() ? text.charAt(at) : '\0';
        }
    }

    /**
     * A strict reader of one JSON object that remembers the keys it read. Each reader treats an
     * absent key and an explicit null alike, checks the type and bounds, and reports a problem as
     * an {@link IllegalArgumentException} naming the field, such as {@code settings.port must be
     * 1 to 65535}. {@link #done} then rejects every key that no reader asked for.
     */
    public static class Obj {
        private final String where;
        private final Map<String, Object> map;
        private final Set<String> read = new HashSet<>();

        /** Wraps a parsed object; where names it in messages, e.g. {@code chart.steps[3]}. */
        @SuppressWarnings("unchecked")
        public Obj(String where, Object map) {
            if (!(map instanceof Map<?, ?> m)) throw new IllegalArgumentException(where + " must be an object");
            this.where = where;
            this.map = (Map<String, Object>) m;
        }

        /** Parses text that must hold one JSON object. */
        public static Obj parse(String where, String json) {
            Object value;
            try {
                value = Json.parse(json);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(where + " is not valid JSON: " + e.getMessage());
            }
            return new Obj(where, value);
        }

        public String where() {
            return where;
        }

        /** Whether the key is present, even with a null value; it does not count as read. */
        public boolean has(String key) {
            return map.containsKey(key);
        }

        /** The keys in their order in the text. */
        public Set<String> keys() {
            return Collections.unmodifiableSet(map.keySet());
        }

        /** The value as parsed ({@code Map} for an object), marking the key as read. */
        public Object raw(String key) {
            read.add(key);
            return map.get(key);
        }

        /** The error for one field; the caller throws it. */
        public IllegalArgumentException bad(String key, String message) {
            return new IllegalArgumentException(where + "." + key + " " + message);
        }

        /** Refuses any key that no reader asked for. */
        public void done() {
            for (String key : map.keySet()) {
                if (!read.contains(key)) throw bad(key, "is not a known field");
            }
        }

        public String string(String key, String def, int maxLen) {
            Object v = raw(key);
            if (v == null) return def;
            if (!(v instanceof String s)) throw bad(key, "must be a string");
            if (s.length() > maxLen) throw bad(key, "is longer than " + maxLen + " characters");
            return s;
        }

        /** A string that must be present and not blank. */
        public String required(String key, int maxLen) {
            String s = string(key, null, maxLen);
            if (s == null || s.isBlank()) throw bad(key, "is required");
            return s;
        }

        public long integer(String key, long def, long min, long max) {
            Long value = optionalInteger(key, min, max);
            return value == null ? def : value;
        }

        /** An integer within min..max, or null when absent. */
        public Long optionalInteger(String key, long min, long max) {
            BigDecimal d = decimal(key);
            if (d == null) return null;
            long value;
            try {
                value = d.longValueExact();
            } catch (ArithmeticException e) {
                throw bad(key, "must be an integer");
            }
            if (value < min || value > max) throw bad(key, "must be " + min + " to " + max);
            return value;
        }

        /** A number, or null when absent. */
        public BigDecimal decimal(String key) {
            Object v = raw(key);
            if (v == null) return null;
            if (!(v instanceof BigDecimal d)) throw bad(key, "must be a number");
            return d;
        }

        public boolean bool(String key, boolean def) {
            Object v = raw(key);
            if (v == null) return def;
            if (!(v instanceof Boolean b)) throw bad(key, "must be true or false");
            return b;
        }

        /** A UUID in its canonical form, or null when absent. */
        public UUID uuid(String key) {
            String text = string(key, null, 36);
            if (text == null) return null;
            try {
                UUID id = UUID.fromString(text);
                if (id.toString().equals(text.toLowerCase(Locale.ROOT))) return id;
            } catch (IllegalArgumentException e) {
                // reported below
            }
            throw bad(key, "must be a UUID");
        }

        /** The nested object as a reader named where.key, or null when absent. */
        public Obj object(String key) {
            Object v = raw(key);
            if (v == null) return null;
            if (!(v instanceof Map<?, ?>)) throw bad(key, "must be an object");
            return new Obj(where + "." + key, v);
        }

        /** One of the enum's constant names, exactly. */
        public <E extends Enum<E>> E enumeration(String key, Class<E> type, E def) {
            String text = string(key, null, 64);
            if (text == null) return def;
            for (E constant : type.getEnumConstants()) {
                if (constant.name().equals(text)) return constant;
            }
            List<String> names = new ArrayList<>();
            for (E constant : type.getEnumConstants()) names.add(constant.name());
            throw bad(key, "must be one of " + String.join(", ", names));
        }

        /** An array of non-empty strings, or def when absent. */
        public List<String> strings(String key, List<String> def, int maxItems, int maxLen) {
            Object v = raw(key);
            if (v == null) return def;
            if (!(v instanceof List<?> list)) throw bad(key, "must be an array of strings");
            if (list.size() > maxItems) throw bad(key, "has more than " + maxItems + " entries");
            List<String> out = new ArrayList<>();
            for (Object item : list) {
                if (!(item instanceof String s) || s.isEmpty() || s.length() > maxLen) {
                    throw bad(key, "entries must be non-empty strings of at most " + maxLen + " characters");
                }
                out.add(s);
            }
            return List.copyOf(out);
        }
    }
}
