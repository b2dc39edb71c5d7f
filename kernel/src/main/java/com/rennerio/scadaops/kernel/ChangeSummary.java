/*
 * Builds a one-line summary of a save from two JSON snapshots. of walks the union of top-level
 * field names and skips fields that same treats as unchanged. Each changed field is rendered as a
 * list of named entries when both sides are name-keyed lists, and otherwise through describe,
 * which goes one level into objects and shows short scalar values rendered by value.
 * Secret-looking field names appear only as labels, text values pass through withoutCredentials,
 * and the whole text is capped at MAX_LENGTH.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The operator-facing summary of a saved definition, derived by structurally comparing the
 * top-level fields of the two snapshots.
 *
 * <p>The comparison goes at most one level into objects, never renders the value of a field whose
 * name matches {@link #SECRET}, and strips credentials from rendered text values.
 */
final class ChangeSummary {

    /**
     * The cap includes the ellipsis: a 700-character text becomes its first 599 characters plus
     * "…", 600 in all.
     */
    static final int MAX_LENGTH = 600;

    /**
     * With nine changed entries, named lists the first six and then "3 more".
     */
    private static final int MAX_NAMES = 6;

    /** The longest single value rendered inline; longer values are omitted. */
    static final int MAX_VALUE = 60;

    private ChangeSummary() {
    }

    /** {@code before} is null for a creation. */
    static String of(JsonNode before, JsonNode after) {
        // A creation is summarised without looking at after.
        if (before == null) {
            return "Created";
        }
        // Field order is before's fields first, then fields that exist only in after.
        Set<String> keys = new LinkedHashSet<>();
        before.fieldNames().forEachRemaining(keys::add);
        after.fieldNames().forEachRemaining(keys::add);
        List<String> parts = new ArrayList<>();
        for (String key : keys) {
            JsonNode old = before.get(key);
            JsonNode now = after.get(key);
            if (same(old, now)) {
                continue;
            }
            String named = named(old, now);
            parts.add(named == null ? describe(key, old, now, 0) : words(key) + " (" + named + ")");
        }
        // Reached when every difference is blank against blank, for example JSON null against an
        // absent field.
        if (parts.isEmpty()) {
            return "Saved without a change";
        }
        String text = "Changed " + String.join(", ", parts);
        return text.length() > MAX_LENGTH ? text.substring(0, MAX_LENGTH - 1) + "\u2026" : text;
    }

    /**
     * Null, JSON null, missing and empty containers are all equal, so {} against [] counts as
     * unchanged. Anything else is compared with Jackson's deep equals.
     */
    private static boolean same(JsonNode a, JsonNode b) {
        if (blank(a) && blank(b)) {
            return true;
        }
        return a != null && a.equals(b);
    }

    private static boolean blank(JsonNode node) {
        return node == null || node.isNull() || node.isMissingNode()
                || (node.isContainerNode() && node.isEmpty());
    }

    /** The names of the entries that were added, removed or changed in a list of {@code {name,...}}
     * objects, or null when the two values are not such lists. */
    private static String named(JsonNode old, JsonNode now) {
        // A blank side counts as an empty list, so a list created from nothing reports every entry
        // as added. Entries are matched by name, not position: [{name:a},{name:b}] against
        // [{name:b},{name:a}] differs under same but yields "order" here.
        Map<String, JsonNode> before = byName(old);
        Map<String, JsonNode> after = byName(now);
        if (before == null || after == null) {
            return null;
        }
        List<String> out = new ArrayList<>();
        // Added and changed names come in after's order, then removed ones in before's order.
        for (Map.Entry<String, JsonNode> e : after.entrySet()) {
            JsonNode was = before.get(e.getKey());
            if (was == null) {
                out.add(e.getKey() + " added");
            } else if (!was.equals(e.getValue())) {
                out.add(e.getKey() + " changed");
            }
        }
        for (String name : before.keySet()) {
            if (!after.containsKey(name)) {
                out.add(name + " removed");
            }
        }
        if (out.isEmpty()) {
            // Every entry is intact: only the positions changed
            return "order";
        }
        if (out.size() > MAX_NAMES) {
            int more = out.size() - MAX_NAMES;
            out = new ArrayList<>(out.subList(0, MAX_NAMES));
            out.add(more + " more");
        }
        return String.join(", ", out);
    }

    /**
     * Returns null, meaning not a named list, for a non-array, for any item that is not an object
     * with a non-blank text name, or for a repeated key.
     */
    private static Map<String, JsonNode> byName(JsonNode list) {
        if (blank(list)) {
            return new LinkedHashMap<>();
        }
        if (!list.isArray()) {
            return null;
        }
        Map<String, JsonNode> out = new LinkedHashMap<>();
        for (JsonNode item : list) {
            JsonNode name = item.isObject() ? item.get("name") : null;
            if (name == null || !name.isTextual() || name.asText().isBlank()) {
                return null;
            }
            // A repeated (possibly truncated) name cannot be matched by name, so the value is not such a list
            String text = name.asText();
            // Names are cut to MAX_VALUE characters before use as keys, and put returns the
            // earlier item when a key repeats.
            if (out.put(text.length() > MAX_VALUE ? text.substring(0, MAX_VALUE) : text, item) != null) {
                return null;
            }
        }
        return out;
    }

    /** Field names that look like they hold a credential; their values are never rendered. A bare
     * {@code key} only matches as the whole name, a trailing "key" after any letter, digit,
     * underscore or hyphen matches too (so "api_key" and "signing-key" are covered). */
    private static final Pattern SECRET = Pattern.compile(
            "(?i)pass(word)?|pwd|secret|token|api[-_]?key|credential|private[-_]?key|hash"
                    + "|access[-_]?key|^key$|[a-z0-9_-]key$|^pin$|pin[-_]?code"
                    + "|community|authori[sz]ation");

    /** A URI carrying a userInfo. */
    private static final Pattern URL_USERINFO = Pattern.compile("(?i)([a-z][a-z0-9+.-]*://)[^/@\\s]+@");

    /** A query parameter whose name looks like it holds a secret; only its value is cleared, other
     * parameters stay visible. */
    private static final Pattern SECRET_PARAM = Pattern.compile(
            "(?i)([?&;](?:[a-z0-9_.-]*(?:pass(?:word)?|pwd|secret|token|key|sig(?:nature)?|auth|credential)[a-z0-9_.-]*)=)[^&;#\\s]*");

    /** The text with every URI userInfo and every secret-named query parameter value replaced with
     * {@code ***}, searched anywhere in the text. */
    static String withoutCredentials(String text) {
        String out = URL_USERINFO.matcher(text).replaceAll("$1***@");
        return SECRET_PARAM.matcher(out).replaceAll("$1***");
    }

    /** One field, described one level deep: {@code objects} is true when either side is an object
     * and the other is an object or blank, so creating or removing an object is still described
     * by its changed keys.
     *
     * <p>Values are rendered only when both sides have a short, single-line form; otherwise
     * neither is shown. */
    private static String describe(String key, JsonNode old, JsonNode now, int depth) {
        String label = words(key);
        // find matches anywhere in the name case-insensitively, so "apiToken" and "adminPassword"
        // both show only their label, hiding both values.
        if (SECRET.matcher(key).find()) {
            return label;
        }
        // An object field is described by the names of the subfields that changed
        boolean objects = (old == null || old.isObject() || blank(old))
                && (now == null || now.isObject() || blank(now))
                && ((old != null && old.isObject()) || (now != null && now.isObject()));
        // The depth limit allows a single recursion. At depth 1 an object subfield falls through
        // to value, which renders it as JSON only if it is short.
        if (objects && depth < 1) {
            Set<String> keys = new LinkedHashSet<>();
            if (old != null && old.isObject()) {
                old.fieldNames().forEachRemaining(keys::add);
            }
            if (now != null && now.isObject()) {
                now.fieldNames().forEachRemaining(keys::add);
            }
            List<String> inner = new ArrayList<>();
            for (String k : keys) {
                JsonNode a = old == null ? null : old.get(k);
                JsonNode b = now == null ? null : now.get(k);
                if (same(a, b)) {
                    continue;
                }
                String named = named(a, b);
                // The one recursion: a secret subfield stays a bare label, a scalar one shows its value
                inner.add(named == null ? describe(k, a, b, depth + 1) : words(k) + " (" + named + ")");
            }
            // If every subfield difference turned out to be blank against blank, only the label is
            // shown.
            return inner.isEmpty() ? label : label + " (" + String.join(", ", inner) + ")";
        }
        // Both sides must render or neither is shown, for example "retries: 3 → 5"; a long value
        // on one side leaves the bare label.
        String a = value(old);
        String b = value(now);
        if (a == null || b == null) {
            return label;
        }
        return label + ": " + a + " \u2192 " + b;
    }

    /** A value rendered for the summary, or null when it has no short inline form. */
    private static String value(JsonNode node) {
        // Blank renders as "none", so an added field reads "none → value".
        if (blank(node)) {
            return "none";
        }
        String text;
        if (node.isTextual()) {
            // The two quotes count toward MAX_VALUE, leaving 58 characters for the text itself.
            text = "\"" + withoutCredentials(node.asText()) + "\"";
        } else if (node.isNumber() || node.isBoolean()) {
            text = node.asText();
        } else if (node.isArray()) {
            // Scalar items are listed bare; an array holding containers is shown as JSON if short
            List<String> items = new ArrayList<>();
            for (JsonNode item : node) {
                if (item.isContainerNode()) {
                    // One container item makes the whole array render as compact JSON, or not at
                    // all when longer than MAX_VALUE or holding a secret-named key.
                    return node.toString().length() <= ChangeSummary.MAX_VALUE && !hasSecret(node)
                            ? node.toString() : null;
                }
                items.add(withoutCredentials(item.asText()));
            }
            text = String.join(", ", items);
        } else {
            if (hasSecret(node)) {
                return null;
            }
            text = node.toString();
        }
        // Only a single line inside the limit is rendered
        return text.length() <= MAX_VALUE && text.indexOf('\n') < 0 ? text : null;
    }

    /** True when any field name at any depth inside the node matches {@link #SECRET}. */
    private static boolean hasSecret(JsonNode node) {
        if (node.isObject()) {
            for (Iterator<String> it = node.fieldNames(); it.hasNext(); ) {
                if (SECRET.matcher(it.next()).find()) {
                    return true;
                }
            }
        }
        for (JsonNode child : node) {
            if (hasSecret(child)) {
                return true;
            }
        }
        return false;
    }

    /** {@code chartLayout} -> "chart layout", {@code historyStart} -> "history start". */
    private static String words(String key) {
        // Only a lowercase letter or digit followed by a capital is split, so "max_retries" gives
        // "max retries" and "HTTPPort" gives "httpport".
        return key.replaceAll("([a-z0-9])([A-Z])", "$1 $2").replace('_', ' ').toLowerCase();
    }
}
