/*
 * Scrubs credentials from text and from parsed JSON values. text() runs a fixed sequence of regex
 * passes. PRIVATE_KEY blocks and API_KEY matches are swapped for labelled markers. Authorization
 * values, bearer tokens, URL user info and secret query parameters keep their prefix and lose
 * their value. A last pass redacts the values of key=value or key: value pairs whose key contains
 * a secret word. value() walks maps and lists, and json() applies it to a JSON document, or falls
 * back to text() when parsing fails.
 */
package com.rennerio.scadaops.scripts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Removes credential material from script-authored text. Known secret
 * fields and common credential or key shapes are replaced wholesale rather
 * than selectively reformatted.
 */
final class Redaction {

    static final String REDACTED = "[redacted]";
    private static final String SECRET_WORDS = "password|passwd|pwd|secret|token|apikey|api_key|api-key|privatekey|private_key|credential|passphrase";
    /**
     * Matches a secret word anywhere in the name and ignores case, so both "dbPassword" and
     * "x_token_ttl" count as secret.
     */
    private static final Pattern SECRET_FIELD = Pattern.compile(
            "(?i).*(" + SECRET_WORDS + ").*");
    /**
     * Names ending in secretid or secretids are references, not secrets, and are exempt:
     * "tokenSecretId" is kept.
     */
    private static final Pattern SECRET_REFERENCE = Pattern.compile(
            "(?i).*(secretid|secretids)$");
    private static final Pattern PRIVATE_KEY = Pattern.compile(
            "-----BEGIN ([A-Z ]*)PRIVATE KEY-----[\\s\\S]*?-----END \\1PRIVATE KEY-----");
    private static final Pattern API_KEY = Pattern.compile("sok_[A-Za-z0-9_-]{8,}");
    private static final Pattern AUTHORIZATION = Pattern.compile(
            "(?i)(authorization['\"]?\\s*[:=]\\s*['\"]?)[^'\"\\r\\n,}]+");
    private static final Pattern BEARER = Pattern.compile(
            "(?i)(bearer\\s+)[A-Za-z0-9._~+/=-]{4,}");
    private static final Pattern URL_USER = Pattern.compile(
            "(?<=://)[^/@\\s:\"']+:[^/@\\s\"']*@");
    private static final Pattern URL_PARAMETER = Pattern.compile(
            "(?i)([?&;](?:password|passwd|pwd|token|key|secret|apikey)=)[^&\\s\"']+");
    private static final Pattern PAIR = Pattern.compile(
            "(?i)(\\b[\\w.-]*(?:" + SECRET_WORDS + ")[\\w.-]*['\"]?\\s*[:=]\\s*)"
                    + "(?!\\[redacted)(['\"]?)([^'\"\\s,;&}\\]]+)");

    private Redaction() {
    }

    static String text(String value) {
        // Null and empty strings are returned as they are.
        if (value == null || value.isEmpty()) return value;
        String result = PRIVATE_KEY.matcher(value).replaceAll("[redacted private key]");
        result = API_KEY.matcher(result).replaceAll("[redacted api key]");
        result = group(AUTHORIZATION, result);
        result = group(BEARER, result);
        result = URL_USER.matcher(result).replaceAll(Matcher.quoteReplacement("[redacted]@"));
        result = group(URL_PARAMETER, result);
        return pairs(result);
    }

    /**
     * Keeps group 1, the prefix, and replaces the rest of each match with the marker: "Bearer
     * abc123" becomes "Bearer [redacted]". With no match, the original string is returned.
     */
    private static String group(Pattern pattern, String value) {
        var m = pattern.matcher(value);
        var out = new StringBuilder();
        boolean found = false;
        while (m.find()) {
            found = true;
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + REDACTED));
        }
        if (!found) return value;
        m.appendTail(out);
        return out.toString();
    }

    private static String pairs(String value) {
        var m = PAIR.matcher(value);
        var out = new StringBuilder();
        boolean found = false;
        while (m.find()) {
            // Group 1 is stripped of quotes, spaces, colons and equals signs before the reference
            // test. For example, "apiTokenSecretId": reduces to apiTokenSecretId, so that pair is
            // left as written.
            if (SECRET_REFERENCE.matcher(m.group(1).replaceAll("['\"\\s:=]", "")).matches()) continue;
            found = true;
            // Keeps the opening quote from group 2, so secret: 'abc' becomes secret: '[redacted]'.
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + m.group(2) + REDACTED));
        }
        if (!found) return value;
        m.appendTail(out);
        return out.toString();
    }

    static boolean secretName(String name) {
        return name != null
                && SECRET_FIELD.matcher(name).matches()
                && !SECRET_REFERENCE.matcher(name).matches();
    }

    /**
     * Returns a copy whose secret-named members carry an explicit redaction
     * marker. Nested values are copied through the same transform.
     */
    static Object value(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> {
                String key = String.valueOf(k);
                // The whole value of a secret-named key is replaced, even a nested map, while a
                // null value stays null. All keys are stringified.
                out.put(key, secretName(key) && v != null ? REDACTED : value(v));
            });
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object item : list) out.add(value(item));
            return out;
        }
        // Strings also get the text() passes; numbers, booleans and null pass through unchanged.
        if (value instanceof String text) return text(text);
        return value;
    }

    static String json(String json) {
        if (json == null) return null;
        try {
            return Json.render(value(Json.parse(json)));
        } catch (RuntimeException unreadable) {
            // Input that cannot be parsed, or a failed render, falls back to plain text redaction
            // of the original string.
            return text(json);
        }
    }
}
