/*
 * Notification text templates and the text shaping the channels share. A template is plain text
 * with placeholders such as {{alarm.name}}; the names are those Channels.values fills. validate
 * refuses an unclosed or unknown placeholder when a profile is saved; render fills them in.
 */
package com.rennerio.scadaops.alarms;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Templates of subjects and texts, and the SMS, one-line and XML forms of a text. */
final class MessageTemplates {

    /** The longest SMS a provider concatenates: 10 segments of 160 characters. */
    static final int SMS_MAX = 1600;

    static final Set<String> NAMES = Set.of("alarm.name", "alarm.source", "alarm.priority", "alarm.state",
            "alarm.time", "alarm.value", "stage", "contact.name", "ack.link", "ack.code");

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([A-Za-z.]+)\\s*}}");

    private MessageTemplates() {}

    /** Refuses an unknown placeholder or a stray "{{"; null and empty templates pass. */
    static void validate(String template, String field) {
        if (template == null) return;
        Matcher m = PLACEHOLDER.matcher(template);
        while (m.find()) {
            if (!NAMES.contains(m.group(1)))
                throw Json.invalid("Template " + field + " names the unknown placeholder " + m.group(1)
                        + "; known: " + String.join(", ", new java.util.TreeSet<>(NAMES)));
        }
        if (m.replaceAll("").contains("{{"))
            throw Json.invalid("Template " + field + " has an unclosed placeholder");
    }

    /** The template with each placeholder replaced by its value, an empty one when absent. */
    static String render(String template, Map<String, String> values) {
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value = values.get(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Line breaks and tabs become single spaces, so the text fits a header or a spoken line. */
    static String oneLine(String s) {
        return s == null ? "" : s.replaceAll("[\\r\\n\\t]+", " ").strip();
    }

    /** The text cut to what one SMS can carry. */
    static String sms(String s) {
        return cut(s, SMS_MAX);
    }

    /** At most n characters, the last an ellipsis when cut; never splits a surrogate pair. */
    static String cut(String s, int n) {
        if (s == null) return "";
        if (s.length() <= n) return s;
        int end = n - 1;
        if (end > 0 && Character.isHighSurrogate(s.charAt(end - 1))) end--;
        return s.substring(0, Math.max(end, 0)) + "…";
    }

    /** Escapes text for XML content and attribute values (TwiML). */
    static String xml(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&apos;");
                default -> {
                    if (c >= 0x20 || c == '\n' || c == '\r' || c == '\t') out.append(c);
                }
            }
        }
        return out.toString();
    }
}
