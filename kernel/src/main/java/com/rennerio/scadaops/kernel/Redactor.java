/*
 * Masks sensitive values in free text and in JSON trees, counting each replacement under the id of
 * the rule that made it. Free text goes through text(), which runs five regular-expression passes
 * in a fixed order. body() and json() deep-copy the tree and walk() it, replacing whole values by
 * field name and sending every other string leaf through text(). The per-rule counts are the only
 * state, so one instance accumulates totals over every call made on it, held in a plain
 * LinkedHashMap with no locking.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Removes secrets, e-mail addresses, contact names and source text from free text and JSON documents.
 * <p>
 * Every replacement is counted per rule, so the caller can report what was taken out.
 */
public final class Redactor {

    public static final String POLICY = "scadaops-redaction-1";

    static final String REDACTED = "[redacted]";
    /**
     * body() replaces contact names only when its type equals this id.
     */
    static final NamespacedId ROSTER = new NamespacedId("com.rennerio.scadaops.alarms/roster");

    public record Rule(String id, String description) {}

    /**
     * These ids are the keys that count() adds to, and the constructor preloads each one with zero
     * from this list.
     */
    public static final List<Rule> RULES = List.of(
        new Rule("secret-field", "Values of fields named like password, secret, token, apiKey, privateKey, credential "
            + "or passphrase (references to secrets, …SecretId, are kept)"),
        new Rule("url-credentials", "User information in URLs and password, token, key and secret parameters"),
        new Rule("private-key", "PEM private key blocks"),
        new Rule("api-key", "SCADAOps API keys (sok_…) in free text"),
        new Rule("email", "E-mail addresses"),
        new Rule("contact-name", "Contact names in rosters, and displayName or fullName fields"),
        new Rule("source", "Script code and SQL text, replaced by their length and SHA-256"));

    /**
     * Matched against the whole field name with .* on both sides, so any name containing one of
     * these words in any case qualifies: "accessToken" and "DB_PASSWORD" both do.
     */
    private static final Pattern SECRET_FIELD = Pattern.compile(
        "(?i).*(password|passwd|secret|token|apikey|api_key|privatekey|private_key|credential|passphrase).*");
    /**
     * Names ending in secretId or secretIds are exempt, so "dbPasswordSecretId" keeps its value
     * even though it contains "password".
     */
    private static final Pattern SECRET_REFERENCE = Pattern.compile("(?i).*(secretid|secretids)$");

    private static final Pattern URL_USER = Pattern.compile("(?<=://)[^/@\\s:\"']+:[^/@\\s\"']*@");
    /**
     * Group 1 keeps the delimiter and the name, and the value ends at &, whitespace or a quote:
     * "?token=abc&x=1" becomes "?token=[redacted]&x=1".
     */
    private static final Pattern URL_PARAMETER =
        Pattern.compile("(?i)([?&;](?:password|passwd|pwd|token|key|secret|apikey)=)[^&\\s\"']+");
    /**
     * The back-reference makes the END line repeat the key type of the BEGIN line, and the lazy
     * [\s\S]*? spans line breaks but stops at the first matching END, so two blocks in one string
     * are replaced separately.
     */
    private static final Pattern PRIVATE_KEY =
        Pattern.compile("-----BEGIN ([A-Z ]*)PRIVATE KEY-----[\\s\\S]*?-----END \\1PRIVATE KEY-----");
    private static final Pattern API_KEY = Pattern.compile("sok_[A-Za-z0-9_-]{8,}");
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    /** Human-readable name fields. */
    private static final Set<String> NAME_FIELDS = Set.of("displayName", "fullName");
    /** Fields holding script code or SQL text. */
    private static final Set<String> SOURCE_FIELDS = Set.of("source", "sql");

    private final Map<String, Integer> counts = new LinkedHashMap<>();

    public Redactor() {
        for (var rule : RULES) {
            counts.put(rule.id(), 0);
        }
    }

    /** How many replacements each rule made, in rule order. */
    public Map<String, Integer> counts() {
        // Returns an unmodifiable copy, so later redactions do not change a map already handed
        // out.
        return Collections.unmodifiableMap(new LinkedHashMap<>(counts));
    }

    private void count(String rule, int n) {
        if (n > 0) counts.merge(rule, n, Integer::sum);
    }

    /** Removes secrets from one line of free text, such as a log entry or a message. */
    public String text(String value) {
        // Null and empty input come back as given and count nothing.
        if (value == null || value.isEmpty()) return value;
        // Key blocks are replaced whole before the per-token passes run.
        var result = replace(PRIVATE_KEY, value, "[redacted private key]", "private-key");
        result = replace(API_KEY, result, "[redacted api key]", "api-key");
        result = replace(URL_USER, result, "[redacted]@", "url-credentials");
        result = replaceGroup(URL_PARAMETER, result, "url-credentials");
        result = replace(EMAIL, result, "[email]", "email");
        return result;
    }

    private String replace(Pattern pattern, String value, String with, String rule) {
        var m = pattern.matcher(value);
        int n = 0;
        var out = new StringBuilder();
        while (m.find()) {
            n++;
            // quoteReplacement keeps '$' and '\' in the replacement from being read as group
            // references.
            m.appendReplacement(out, Matcher.quoteReplacement(with));
        }
        // With no match, the input instance itself is returned and nothing is counted; otherwise
        // appendTail copies the text after the last match.
        if (n == 0) return value;
        m.appendTail(out);
        count(rule, n);
        return out.toString();
    }

    /** Keeps the matched prefix (url?password=) and removes what follows it. */
    private String replaceGroup(Pattern pattern, String value, String rule) {
        var m = pattern.matcher(value);
        int n = 0;
        var out = new StringBuilder();
        while (m.find()) {
            n++;
            // Group 1 is taken from the input, so it is quoted as well.
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + REDACTED));
        }
        if (n == 0) return value;
        m.appendTail(out);
        count(rule, n);
        return out.toString();
    }

    /** Redacts a typed body. Roster bodies also have the names of their contacts replaced. */
    public JsonNode body(NamespacedId type, JsonNode body) {
        // deepCopy leaves the caller's tree unchanged, and the copy is what gets returned.
        return walk(body.deepCopy(), null, ROSTER.equals(type), false);
    }

    /** Redacts a JSON document without any knowledge of its type. */
    public JsonNode json(JsonNode node) {
        return walk(node.deepCopy(), null, false, false);
    }

    private JsonNode walk(JsonNode node, String field, boolean roster, boolean inContacts) {
        if (node.isObject()) {
            var object = (ObjectNode) node;
            // The names are collected into a list first, so put() and set() replace values while
            // no iteration over the object's properties is running.
            for (String name : object.properties().stream().map(Map.Entry::getKey).toList()) {
                var value = object.get(name);
                // A secret field loses its whole value, even an object or an array, and counts
                // once; a JSON null stays null.
                if (secretField(name) && !value.isNull()) {
                    object.put(name, REDACTED);
                    count("secret-field", 1);
                } else if (SOURCE_FIELDS.contains(name) && value.isTextual()) {
                    object.put(name, digest(value.textValue()));
                    count("source", 1);
                } else if ((NAME_FIELDS.contains(name) || (inContacts && name.equals("name"))) && value.isTextual()) {
                    object.put(name, "[contact]");
                    count("contact-name", 1);
                } else {
                    // Every other value recurses, and an array passes its own inContacts flag on
                    // to each element.
                    object.set(name, walk(value, name, roster, roster && name.equals("contacts")));
                }
            }
            return object;
        }
        if (node.isArray()) {
            var array = (ArrayNode) node;
            for (int i = 0; i < array.size(); i++) {
                array.set(i, walk(array.get(i), field, roster, inContacts));
            }
            return array;
        }
        if (node.isTextual()) {
            var redacted = text(node.textValue());
            // The original node is kept when nothing changed, so unchanged strings are not
            // reallocated.
            return redacted.equals(node.textValue()) ? node : TextNode.valueOf(redacted);
        }
        return node;
    }

    static boolean secretField(String name) {
        return SECRET_FIELD.matcher(name).matches() && !SECRET_REFERENCE.matcher(name).matches();
    }

    private static String digest(String text) {
        try {
            // Every Java platform must support SHA-256 in MessageDigest, so the catch below only
            // wraps the checked exception.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8));
            // The length is String.length(), counted in UTF-16 code units, while the hash covers
            // the UTF-8 bytes; equal sources give equal digests, so a change stays detectable
            // without the text.
            return "[omitted: " + text.length() + " characters, sha256 " + HexFormat.of().formatHex(hash) + "]";
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
