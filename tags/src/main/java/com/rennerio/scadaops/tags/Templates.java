/*
 * Parses and validates template definitions from JSON text into immutable records, and maps each
 * source row to a stable instance id and a generated name. parse checks the top-level object, then
 * the removal and reconcile blocks, and hands the source block to source, which builds Rows,
 * Namespace or LookupSource. Any RuntimeException raised along the way leaves parse as an
 * INVALID_CONFIGURATION Failure. generated reads and checks the reserved block stored on an
 * instance, and Generated.json writes it back with absent fields left out. expand fills a name
 * pattern from a variable map, and instanceId derives a name-based UUID, so the same template and
 * key always give the same id.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.models.NamespaceNode;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** What is generated, where from, and under what name, plus the removal schedule. */
final class Templates {
    /** Most rows a source may list, and most instances a template may have. */
    static final int MAX_ROWS = 1000;
    /**
     * The maxInstances value used when the template omits it or gives JSON null. It lies inside
     * 1..MAX_ROWS, so it passes parse's range check.
     */
    static final int DEFAULT_LIMIT = 500;
    /**
     * Upper bound for removal.graceSeconds: 365 days of 86,400 seconds, which is 31,536,000
     * seconds.
     */
    static final long MAX_GRACE_SECONDS = 365L * 24 * 3600;
    /** Bounds for the automatic reconcile interval, in seconds. */
    static final int MIN_INTERVAL = 30;
    static final int MAX_INTERVAL = 86400;
    /**
     * Applies only when a reconcile block is present but intervalSeconds is absent or null. The
     * value is kept only when the mode is AUTO.
     */
    static final int DEFAULT_INTERVAL = 300;

    /** What happens to an instance whose row disappeared. */
    enum Removal {
        KEEP,
        DISABLE,
        DELETE
    }

    /** Where a template's rows come from. */
    sealed interface Source permits Rows, Namespace, LookupSource {}

    /** An explicit, ordered table of rows. */
    record Rows(List<Row> rows) implements Source {}

    /** One row: a stable key, the names that fill the variables, per-row parameters. */
    record Row(String key, String name, Map<String, String> parameters) {}

    /**
     * The provider's own namespace: one instance per node of {@code kinds} in the
     * subtree under {@code path}. {@code kinds} holds FOLDER, INSTANCE or SIGNAL.
     */
    record Namespace(
            UUID providerId,
            String path,
            Set<NamespaceNode.Kind> kinds,
            UUID typeId
    ) implements Source {}

    /** A lookup table by id. */
    record LookupSource(
            UUID lookupId
    ) implements Source {}

    /**
     * A template, as it is stored and validated.
     *
     * @param autoIntervalSeconds seconds between automatic runs (0 = manual)
     */
    record TemplateDef(
            UUID providerId,
            String name,
            String description,
            UUID typeId,
            UUID folderId,
            Source source,
            String namePattern,
            Map<String, String> parameters,
            boolean enabled,
            int maxInstances,
            Removal removal,
            long graceSeconds,
            int autoIntervalSeconds
    ) {}

    /** The reserved "generated" block an instance carries. */
    record Generated(UUID templateId, String key, Instant missingSince, boolean frozen) {
        /**
         * Writes the fields in the order templateId, key, missingSince, frozen. missingSince is
         * omitted when null and frozen is written only when true, so generated reads either shape
         * back into an equal record.
         */
        Map<String, Object> json() {
            var out = new LinkedHashMap<String, Object>();
            out.put("templateId", templateId.toString());
            out.put("key", key);
            if (missingSince != null) out.put("missingSince", missingSince.toString());
            if (frozen) out.put("frozen", true);
            return out;
        }

        /**
         * Copies the block with only missingSince replaced. Passing null clears it, because json
         * then drops the field.
         */
        Generated missing(Instant since) {
            return new Generated(templateId, key, since, frozen);
        }
    }

    private Templates() {}

    /**
     * Instance ids derive from the template id and the row key, so the same row
     * of the same template always maps to the same instance id.
     */
    static UUID instanceId(UUID templateId, String key) {
        // The newlines keep the template id and the key apart, and the fixed prefix sets the hash
        // input. nameUUIDFromBytes gives a version 3 (MD5-based) UUID, so equal input always gives
        // an equal id. Changing the prefix or the separators would change every derived id.
        var material = "com.rennerio.scadaops.tags/template\n" + templateId + '\n' + key;
        return UUID.nameUUIDFromBytes(material.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Unknown top-level keys are refused first. Name, description, pattern, parameters, flags and
     * the nested blocks are then checked in turn. providerId, typeId, folderId and source are read
     * last, while the record is built. For example, {"removal":{"policy":"DELETE"}} with no
     * graceSeconds gives DELETE with a grace of 0.
     */
    static TemplateDef parse(String text) {
        try {
            var json = Json.object(text);
            TagCodec.allowed(json, Set.of(
                    "providerId", "name", "description", "typeId", "folderId", "source",
                    "namePattern", "parameters", "enabled", "maxInstances", "removal", "reconcile"));
            var name = TagCodec.string(json, "name", true);
            Names.check(name, "Template name");
            var description = TagCodec.string(json, "description", false);
            if (description != null && description.length() > 1024) {
                throw new IllegalArgumentException("description is at most 1024 characters");
            }
            var pattern = TagCodec.string(json, "namePattern", false);
            // With no pattern, each instance is named after its row's name variable alone.
            if (pattern == null) pattern = "{name}";
            if (pattern.isBlank() || pattern.length() > 256) {
                throw new IllegalArgumentException("namePattern is 1 to 256 characters");
            }
            var parameters = texts(TagCodec.object(json, "parameters", false), "parameters");
            // Only the keys are checked here. texts has already limited the values to strings,
            // numbers or booleans of at most 4096 characters.
            for (var key : parameters.keySet()) ModelCodec.checkIdentifier(key, "Parameter name");
            var enabledValue = json.get("enabled");
            if (enabledValue != null && enabledValue != Json.NULL && !(enabledValue instanceof Boolean)) {
                throw new IllegalArgumentException("enabled must be a boolean");
            }
            // Absent or JSON null means enabled. An explicit false is the only way to disable a
            // template.
            var enabled = !(enabledValue instanceof Boolean flag) || flag;
            var maxInstances = whole(json.get("maxInstances"), "maxInstances", DEFAULT_LIMIT);
            // whole returns a long, so this check runs before the int cast when the record is
            // built. A value of 5000, for example, fails here.
            if (maxInstances < 1 || maxInstances > MAX_ROWS) {
                throw new IllegalArgumentException("maxInstances is 1 to " + MAX_ROWS);
            }
            // Without a removal block, instances whose rows vanish are kept, with no grace.
            var removal = Removal.KEEP;
            var grace = 0L;
            var removalJson = TagCodec.object(json, "removal", false);
            if (removalJson != null) {
                TagCodec.allowed(removalJson, Set.of("policy", "graceSeconds"));
                removal = enumOf(Removal.class, TagCodec.string(removalJson, "policy", true), "removal.policy");
                grace = whole(removalJson.get("graceSeconds"), "removal.graceSeconds", 0);
                if (grace < 0 || grace > MAX_GRACE_SECONDS) {
                    throw new IllegalArgumentException("removal.graceSeconds is 0 to " + MAX_GRACE_SECONDS);
                }
            }
            // Zero means manual. Under MANUAL, intervalSeconds is still range-checked and then
            // discarded, so {"mode":"MANUAL","intervalSeconds":10} is refused even though the
            // interval goes unused.
            var reconcileInterval = 0;
            var reconcileJson = TagCodec.object(json, "reconcile", false);
            if (reconcileJson != null) {
                TagCodec.allowed(reconcileJson, Set.of("mode", "intervalSeconds"));
                var mode = TagCodec.string(reconcileJson, "mode", true);
                if (!mode.equals("MANUAL") && !mode.equals("AUTO")) {
                    throw new IllegalArgumentException("reconcile.mode is MANUAL or AUTO");
                }
                var interval = whole(reconcileJson.get("intervalSeconds"), "reconcile.intervalSeconds",
                        DEFAULT_INTERVAL);
                if (interval < MIN_INTERVAL || interval > MAX_INTERVAL) {
                    throw new IllegalArgumentException("reconcile.intervalSeconds is " + MIN_INTERVAL + " to "
                            + MAX_INTERVAL);
                }
                // The range check above keeps the interval well within int.
                if (mode.equals("AUTO")) reconcileInterval = (int) interval;
            }
            return new TemplateDef(
                    TagCodec.uuid(json, "providerId", true),
                    name, description,
                    TagCodec.uuid(json, "typeId", true),
                    TagCodec.uuid(json, "folderId", false),
                    source(TagCodec.object(json, "source", true)),
                    pattern, parameters, enabled, (int) maxInstances, removal, grace, reconcileInterval);
        } catch (RuntimeException e) {
            // A Failure passes through with its own code. Any other RuntimeException, including a
            // ClassCastException or an error from the nested source parsing, is wrapped with its
            // message.
            if (e instanceof Failure failure) throw failure;
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid template resource: " + e.getMessage());
        }
    }

    /**
     * Dispatches on kind and refuses keys that do not belong to that kind. The unchecked cast is
     * needed because each row arrives as a raw map.
     */
    @SuppressWarnings("unchecked")
    private static Source source(Map<String, Object> json) {
        var kind = TagCodec.string(json, "kind", true);
        return switch (kind) {
            case "ROWS" -> {
                TagCodec.allowed(json, Set.of("kind", "rows"));
                var rows = ModelCodec.list(json.get("rows"), "source.rows");
                // The count is checked before any row is parsed, so an oversized list is refused
                // without walking it.
                if (rows.size() > MAX_ROWS) throw new IllegalArgumentException("At most " + MAX_ROWS + " rows");
                var parsed = new ArrayList<Row>();
                var keys = new LinkedHashSet<String>();
                for (var value : rows) {
                    if (!(value instanceof Map<?, ?> rawRow)) {
                        throw new IllegalArgumentException("Each row is an object");
                    }
                    var row = (Map<String, Object>) rawRow;
                    TagCodec.allowed(row, Set.of("key", "name", "parameters"));
                    var key = key(TagCodec.string(row, "key", true));
                    // add returns false for a repeated key. Keys must be unique because instanceId
                    // derives from them: two rows sharing a key would map to one instance.
                    if (!keys.add(key)) {
                        throw new IllegalArgumentException("Row key " + key + " repeats");
                    }
                    // The row name may be absent, which leaves it null. Row parameters default to
                    // an empty map.
                    parsed.add(new Row(key, TagCodec.string(row, "name", false),
                            texts(TagCodec.object(row, "parameters", false), "row parameters")));
                }
                // List.copyOf gives an unmodifiable list in the input order.
                yield new Rows(List.copyOf(parsed));
            }
            case "NAMESPACE" -> {
                TagCodec.allowed(json, Set.of("kind", "providerId", "path", "kinds", "typeId"));
                var path = TagCodec.string(json, "path", true);
                if (path.isBlank() || path.length() > 256) {
                    throw new IllegalArgumentException("source.path is 1 to 256 characters");
                }
                var kinds = EnumSet.noneOf(NamespaceNode.Kind.class);
                var rawKinds = json.get("kinds");
                // kinds may be absent or JSON null. Each item is read through String.valueOf, so a
                // non-string item is matched by its text form.
                if (rawKinds != null && rawKinds != Json.NULL) {
                    for (var item : ModelCodec.list(rawKinds, "source.kinds")) {
                        var value = enumOf(NamespaceNode.Kind.class, String.valueOf(item), "source.kinds");
                        // PROVIDER is a valid constant of the enum but is refused here, so only
                        // FOLDER, INSTANCE or SIGNAL reach the set.
                        if (value == NamespaceNode.Kind.PROVIDER) {
                            throw new IllegalArgumentException("source.kinds are FOLDER, INSTANCE or SIGNAL");
                        }
                        kinds.add(value);
                    }
                }
                // A kinds list that is absent, null or empty falls back to FOLDER alone. For
                // example, "kinds": [] gives {FOLDER}.
                if (kinds.isEmpty()) kinds.add(NamespaceNode.Kind.FOLDER);
                // Here providerId and typeId are optional, unlike the template's own required
                // providerId and typeId.
                yield new Namespace(
                        TagCodec.uuid(json, "providerId", false), path, Set.copyOf(kinds),
                        TagCodec.uuid(json, "typeId", false));
            }
            case "LOOKUP" -> {
                TagCodec.allowed(json, Set.of("kind", "lookupId"));
                yield new LookupSource(TagCodec.uuid(json, "lookupId", true));
            }
            default -> throw new IllegalArgumentException("source.kind is ROWS, NAMESPACE or LOOKUP");
        };
    }

    /**
     * Used for row keys and for the key in the generated block alike. Only the length is checked,
     * so a whitespace-only key passes.
     */
    private static String key(String key) {
        if (key.isEmpty() || key.length() > 1024) {
            throw new IllegalArgumentException("A key is 1 to 1024 characters");
        }
        return key;
    }

    /**
     * A null map gives an empty map. Numbers are written with toPlainString, so 1E+3 becomes
     * "1000", and booleans become "true" or "false". Nested objects, lists and null values are
     * refused. The length limit applies to the converted text.
     */
    private static Map<String, String> texts(Map<String, Object> raw, String what) {
        var out = new LinkedHashMap<String, String>();
        if (raw == null) return out;
        for (var entry : raw.entrySet()) {
            var value = entry.getValue();
            String text;
            if (value instanceof String s) text = s;
            else if (value instanceof BigDecimal n) text = n.toPlainString();
            else if (value instanceof Boolean b) text = b.toString();
            else throw new IllegalArgumentException(what + " values are strings, numbers or booleans");
            if (text.length() > 4096) {
                throw new IllegalArgumentException(what + " values are at most 4096 characters");
            }
            out.put(entry.getKey(), text);
        }
        return out;
    }

    /**
     * Absent or JSON null gives the fallback. longValueExact refuses fractions such as 2.5 and
     * values outside the long range, but accepts 3.0 as 3. Strings such as "30" are refused.
     */
    private static long whole(Object value, String what, long fallback) {
        if (value == null || value == Json.NULL) return fallback;
        if (value instanceof BigDecimal number) {
            try {
                return number.longValueExact();
            } catch (ArithmeticException e) {
                throw new IllegalArgumentException(what + " must be a whole number");
            }
        }
        throw new IllegalArgumentException(what + " must be a whole number");
    }

    /**
     * Matching is exact and case-sensitive, so "delete" is refused for Removal. The message names
     * the field and the offending text.
     */
    private static <E extends Enum<E>> E enumOf(Class<E> type, String text, String what) {
        try {
            return Enum.valueOf(type, text);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(what + " does not allow " + text);
        }
    }

    /**
     * The reserved block, when an instance has one; a malformed block is refused
     * rather than replaced by a default.
     */
    @SuppressWarnings("unchecked")
    static Generated generated(Map<String, Object> instanceJson) {
        var raw = instanceJson.get("generated");
        // An instance with no block, or a JSON null one, carries no generated block, and null is
        // returned.
        if (raw == null || raw == Json.NULL) return null;
        if (!(raw instanceof Map<?, ?>)) {
            throw new IllegalArgumentException("generated must be an object");
        }
        var json = (Map<String, Object>) raw;
        TagCodec.allowed(json, Set.of("templateId", "key", "missingSince", "frozen"));
        var since = TagCodec.string(json, "missingSince", false);
        var frozen = json.get("frozen");
        if (frozen != null && frozen != Json.NULL && !(frozen instanceof Boolean)) {
            throw new IllegalArgumentException("generated.frozen must be a boolean");
        }
        Instant missingSince;
        try {
            // Instant.parse accepts the form that Instant.toString writes, so the output of json
            // round-trips.
            missingSince = since == null ? null : Instant.parse(since);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("generated.missingSince must be an ISO-8601 instant");
        }
        // templateId and key are required. frozen is true only for an explicit boolean true.
        return new Generated(
                TagCodec.uuid(json, "templateId", true),
                key(TagCodec.string(json, "key", true)),
                missingSince,
                frozen instanceof Boolean flag && flag);
    }

    /**
     * Substitutes each {@code {variable}} in the pattern; {@code \{} writes a
     * literal brace. An unclosed brace or an unknown variable is refused.
     */
    static String expand(String pattern, Map<String, String> variables) {
        // Scans left to right. For example, "{site}-\{x}" with site=A gives "A-{x}". A backslash
        // before any other character, and a lone }, are copied literally. The variable name is
        // everything up to the next }, so "{a{b}" looks up "a{b".
        var out = new StringBuilder();
        var i = 0;
        while (i < pattern.length()) {
            var c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length() && pattern.charAt(i + 1) == '{') {
                out.append('{');
                i += 2;
                continue;
            }
            if (c == '{') {
                // The search starts at i, so it finds the first closing brace after this opening
                // one.
                var end = pattern.indexOf('}', i);
                if (end < 0) throw new IllegalArgumentException("Unclosed { in " + pattern);
                var variable = pattern.substring(i + 1, end);
                var value = variables.get(variable);
                // An absent variable and one mapped to null are both refused. The message lists
                // the known names in the map's iteration order.
                if (value == null) {
                    throw new IllegalArgumentException(
                            "Unknown variable {" + variable + "}; known: "
                                    + String.join(", ", variables.keySet()));
                }
                out.append(value);
                i = end + 1;
                continue;
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }
}
