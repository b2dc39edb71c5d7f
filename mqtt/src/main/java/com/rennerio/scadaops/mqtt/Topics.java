/*
 * MQTT topic rules of this package: publish topics and UNS topic templates are checked, signal
 * paths are trimmed and made relative to a source path, include and exclude globs become patterns
 * ('*' within one level, '**' across levels), and a subscription filter with '+' and '#' is
 * matched against a topic as a broker matches it.
 */
package com.rennerio.scadaops.mqtt;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Topics {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^}]*)}");

    private Topics() {
    }

    /** A topic a message may be published to: no wildcards, no NUL, at most 65535 bytes. */
    static void checkPublishTopic(String topic) {
        if (topic == null || topic.isEmpty()) {
            throw new IllegalArgumentException("must not be empty");
        }
        if (topic.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("must not contain NUL");
        }
        if (topic.indexOf('+') >= 0 || topic.indexOf('#') >= 0) {
            throw new IllegalArgumentException("must not contain the wildcards + and #");
        }
        if (topic.getBytes(StandardCharsets.UTF_8).length > 65_535) {
            throw new IllegalArgumentException("is longer than 65535 bytes");
        }
    }

    /** A UNS topic template: {path} once at least, no other placeholder, no wildcards or NUL. */
    static void checkTemplate(String template) {
        Matcher m = PLACEHOLDER.matcher(template);
        boolean path = false;
        while (m.find()) {
            if (!m.group(1).equals("path")) {
                throw new IllegalArgumentException("has the unknown placeholder {" + m.group(1) + "}");
            }
            path = true;
        }
        if (!path) {
            throw new IllegalArgumentException("must contain {path}");
        }
        checkPublishTopic(template);
    }

    /** The topic of a template for a signal or instance path. */
    static String resolve(String prefix, String template, String path) {
        return prefix + template.replace("{path}", path);
    }

    /** The path without surrounding blanks and slashes. */
    static String trim(String path) {
        String p = path.strip();
        int start = 0;
        int end = p.length();
        while (start < end && p.charAt(start) == '/') start++;
        while (end > start && p.charAt(end - 1) == '/') end--;
        return p.substring(start, end);
    }

    /** The path below base: "" for base itself, null for a path outside it. */
    static String relative(String base, String path) {
        String b = trim(base);
        String p = trim(path);
        if (b.isEmpty()) return p;
        if (p.equals(b)) return "";
        return p.startsWith(b + "/") ? p.substring(b.length() + 1) : null;
    }

    /** A glob as a pattern over whole relative paths: '*' within a level, '**' across levels. */
    static Pattern glob(String glob) {
        StringBuilder regex = new StringBuilder();
        int i = 0;
        while (i < glob.length()) {
            if (glob.startsWith("**/", i)) {
                regex.append("(?:.*/)?");
                i += 3;
            } else if (glob.startsWith("**", i)) {
                regex.append(".*");
                i += 2;
            } else if (glob.charAt(i) == '*') {
                regex.append("[^/]*");
                i++;
            } else {
                int next = i;
                while (next < glob.length() && glob.charAt(next) != '*') next++;
                regex.append(Pattern.quote(glob.substring(i, next)));
                i = next;
            }
        }
        return Pattern.compile(regex.toString());
    }

    /** Whether a subscription filter matches a topic; wildcards at the first level skip '$' topics. */
    static boolean matches(String filter, String topic) {
        if (topic.startsWith("$") && (filter.startsWith("+") || filter.startsWith("#"))) return false;
        String[] f = filter.split("/", -1);
        String[] t = topic.split("/", -1);
        for (int i = 0; i < f.length; i++) {
            if (f[i].equals("#")) return true;
            if (i >= t.length) return false;
            if (!f[i].equals("+") && !f[i].equals(t[i])) return false;
        }
        return f.length == t.length;
    }
}
