/*
 * Reads a word driver's connection body: of parses the JSON object and refuses keys outside the
 * driver's field set, and each reader returns a field or its default, refusing a value of the
 * wrong JSON type. The static checks are shared by the settings records' constructors, so a
 * record built directly is held to the same rules as a parsed one. Every refusal is an
 * IllegalArgumentException whose message names the field.
 */
package com.rennerio.scadaops.driver;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * One parsed connection body.
 */
public final class BodyReader {

    private final Map<?, ?> body;

    private BodyReader(Map<?, ?> body) {
        this.body = body;
    }

    /** Parses the body, which must be a JSON object with no key outside {@code fields}. */
    public static BodyReader of(String json, Set<String> fields) {
        if (!(Json.parse(json) instanceof Map<?, ?> body)) {
            throw new IllegalArgumentException("Connection body must be a JSON object");
        }
        for (Object key : body.keySet()) {
            if (!fields.contains(key)) {
                throw new IllegalArgumentException("Unknown field '" + key + "'");
            }
        }
        return new BodyReader(body);
    }

    /** The text, or null when absent. */
    public String string(String key) {
        Object value = body.get(key);
        if (value != null && !(value instanceof String)) {
            throw new IllegalArgumentException(key + " must be a string");
        }
        return (String) value;
    }

    public boolean bool(String key, boolean def) {
        Object value = body.get(key);
        if (value == null) {
            return def;
        }
        if (!(value instanceof Boolean b)) {
            throw new IllegalArgumentException(key + " must be true or false");
        }
        return b;
    }

    public int integer(String key, int def) {
        Integer value = optionalInteger(key);
        return value == null ? def : value;
    }

    /** The integer, or null when absent. */
    public Integer optionalInteger(String key) {
        Object value = body.get(key);
        if (value == null) {
            return null;
        }
        try {
            return ((BigDecimal) value).intValueExact();
        } catch (ClassCastException | ArithmeticException e) {
            throw new IllegalArgumentException(key + " must be an integer");
        }
    }

    /** One of the allowed texts, or {@code def} when absent. */
    public String choice(String key, String def, Set<String> allowed) {
        String value = string(key);
        if (value == null) {
            return def;
        }
        if (!allowed.contains(value)) {
            throw new IllegalArgumentException(key + " must be one of " + new TreeSet<>(allowed));
        }
        return value;
    }

    /** 64 lowercase hex digits of the SHA-256 of the UTF-8 text. */
    public static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An optional display name of at most 256 characters. */
    public static void name(String name) {
        if (name != null && name.length() > 256) {
            throw new IllegalArgumentException("name must be at most 256 characters");
        }
    }

    /** A hostname, IPv4 or IPv6 address. */
    public static void host(String host) {
        if (host == null || !host.matches("[A-Za-z0-9._:-]{1,253}")) {
            throw new IllegalArgumentException("host must be a hostname or IP address");
        }
    }

    public static void range(String field, int value, int min, int max) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(field + " must be " + min + ".." + max);
        }
    }
}
