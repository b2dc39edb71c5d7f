/*
 * Validates names that become namespace path segments, and normalizes caller-supplied paths by
 * trimming whitespace and outer slashes; invalid names are reported as invalid-configuration
 * Failures.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Failure;

final class Names {

    /** Longest name accepted. */
    static final int MAX_LENGTH = 128;

    private Names() {}

    /**
     * Names enter namespace paths, so the separator, braces and control characters are rejected, as
     * are surrounding whitespace and unpaired surrogates.
     */
    static void check(String name, String what) {
        // Length is counted in UTF-16 units, so a character outside the Basic Multilingual Plane
        // uses two of the 128.
        if (name == null || name.isEmpty() || name.length() > MAX_LENGTH) {
            throw invalid(what + " must be 1 to " + MAX_LENGTH + " characters");
        }
        // strip removes Unicode whitespace, so any name that changes when stripped has leading or
        // trailing whitespace.
        if (!name.strip().equals(name)) {
            throw invalid(what + " must not start or end with whitespace");
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '/' || c == '{' || c == '}' || Character.isISOControl(c)) {
                throw invalid(what + " must not contain '/', '{', '}' or control characters");
            }
            if (Character.isSurrogate(c)) {
                // A high surrogate must be followed by a low one, and the extra increment consumes
                // the pair together; a lone low surrogate, or a high one at the end, is rejected.
                if (!Character.isHighSurrogate(c) || i + 1 >= name.length() || !Character.isLowSurrogate(name.charAt(i + 1))) {
                    throw invalid(what + " is malformed");
                }
                i++;
            }
        }
    }

    /** A path stripped of surrounding whitespace and of leading and trailing slashes. */
    static String normalize(String path) {
        String p = path.strip();
        int start = 0;
        int end = p.length();
        // Example: "  /a/b//  " strips to "/a/b//" and then becomes "a/b"; a path made only of
        // slashes becomes "", and inner double slashes are kept.
        while (start < end && p.charAt(start) == '/') {
            start++;
        }
        while (end > start && p.charAt(end - 1) == '/') {
            end--;
        }
        return p.substring(start, end);
    }

    /** Prefixes the relative path with eight placeholder segments. */
    static String checkPath(String relative) {
        return "_/_/_/_/_/_/_/_/" + relative;
    }

    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
