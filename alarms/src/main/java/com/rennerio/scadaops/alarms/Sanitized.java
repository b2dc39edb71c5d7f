/*
 * Prepares free text for display: runs of whitespace become one space, e-mail local parts shrink
 * to their first character, and plus-prefixed phone numbers keep only their last four digits.
 * Results over MAX characters are cut to MAX minus one plus an ellipsis, so the output never
 * exceeds MAX.
 */
package com.rennerio.scadaops.alarms;

import java.util.regex.Pattern;

/** Cleans operator-entered text before it is shown. */
final class Sanitized {
    static final int MAX = 256;
    private static final Pattern EMAIL =
            Pattern.compile("([A-Za-z0-9])[A-Za-z0-9._%+-]*@([A-Za-z0-9.-]+)");
    private static final Pattern PHONE =
            Pattern.compile("\\+\\d{4,11}(\\d{4})\\b");
    private static final Pattern SPACE = Pattern.compile("\\s+");

    private Sanitized() {
    }

    /** Flattens whitespace, masks e-mail addresses and phone numbers, then caps the length. */
    static String reason(String text) {
        if (text == null) {
            return null;
        }
        String line = SPACE.matcher(text).replaceAll(" ").strip();
        String masked = EMAIL.matcher(line).replaceAll("$1***@$2");
        masked = PHONE.matcher(masked).replaceAll("+***$1");
        return masked.length() > MAX ? masked.substring(0, MAX - 1) + "\u2026" : masked;
    }
}
