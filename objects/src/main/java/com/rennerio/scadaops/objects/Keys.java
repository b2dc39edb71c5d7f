/*
 * Validates object keys and listing prefixes and percent-encodes them for request paths. problem
 * returns the first rule a key breaks as a message fragment, or null when it breaks none. check
 * and checkPrefix turn that fragment into an INVALID_CONFIGURATION Failure. checkPrefix also maps
 * null or empty to the empty prefix, which means the whole store.
 */
package com.rennerio.scadaops.objects;

import com.rennerio.scadaops.sdk.Failure;

import java.nio.charset.StandardCharsets;

/**
 * Object keys as one value shape for listing, reading, writing and deleting. A key is a
 * name, not a path: it must not start with {@code /}, and no {@code /}-separated segment
 * may be {@code .} or {@code ..}.
 */
final class Keys {

    private static final String HEX = "0123456789ABCDEF";

    private Keys() { }

    /** Why a key is not usable, or null when it is. */
    static String problem(String key) {
        // The checks run in order and a key reports only its first problem, so "/../x" reports the
        // leading slash.
        if (key == null || key.isEmpty()) {
            return "is empty";
        }
        if (key.length() > 1024) {
            return "is longer than 1024 characters";
        }
        if (key.startsWith("/")) {
            return "must not start with /";
        }
        for (var i = 0; i < key.length(); i++) {
            if (Character.isISOControl(key.charAt(i))) {
                return "contains a control character";
            }
        }
        // Segments, not text: "a..b" is a name, "a/../b" is not.
        for (var segment : key.split("/", -1)) {
            if (segment.equals(".") || segment.equals("..")) {
                return "must not contain . or .. segments";
            }
        }
        return null;
    }

    /**
     * The key, checked.
     *
     * @throws Failure invalid-configuration for a key that is not usable
     */
    static String check(String key) {
        var problem = problem(key);
        if (problem != null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "key " + problem);
        }
        return key;
    }

    /**
     * A listing prefix, checked: null or empty means the whole store, anything else must
     * pass the key checks.
     */
    static String checkPrefix(String prefix) {
        if (prefix == null || prefix.isEmpty()) {
            return "";
        }
        var problem = problem(prefix);
        if (problem != null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "prefix " + problem);
        }
        return prefix;
    }

    /**
     * The text percent-encoded for a URL path: RFC 3986 unreserved characters pass (and
     * {@code /} when kept), everything else, spaces included, becomes %XX of its UTF-8 bytes.
     */
    static String encode(String segment, boolean slash) {
        var out = new StringBuilder();
        for (var b : segment.getBytes(StandardCharsets.UTF_8)) {
            // Each UTF-8 byte is masked to 0..255 first, because Java bytes are signed and a
            // negative value would index HEX wrongly.
            var c = b & 0xFF;
            if (unreserved(c) || slash && c == '/') {
                out.append((char) c);
            } else {
                // For example, encode("a b/é", true) gives "a%20b/%C3%A9"; with slash false, the
                // slash becomes %2F.
                out.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xF));
            }
        }
        return out.toString();
    }

    private static boolean unreserved(int c) {
        return c >= 'A' && c <= 'Z'
            || c >= 'a' && c <= 'z'
            || c >= '0' && c <= '9'
            || c == '-' || c == '.' || c == '_' || c == '~';
    }
}
