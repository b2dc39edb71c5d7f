/*
 * Parses binding resources, loads every live one page by page, and rewrites an exported project
 * bundle from one environment's values to another's. resolve runs a single Walk over the project
 * item and then each resource item. The Walk rebuilds each JSON body, sending text under
 * secret-named fields to SECRET bindings and all other text to VALUE bindings, and it collects
 * findings in its own lists. Only after every item is rewritten does it scan the rebuilt bundle
 * for values of other environments. The nested Type class registers the binding body's schema and
 * checks bodies by reusing parse.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Named values that differ per environment.
 *
 * <p>Resolving a project bundle from a source environment to a target environment replaces every
 * field whose text equals a binding's source value with that binding's target value, and reports
 * what was replaced, what could not be, and which values belong to another environment.
 */
public final class EnvironmentBindings {

    /** The catalogued type behind one binding instance. */
    public static final NamespacedId TYPE =
            new NamespacedId("com.rennerio.scadaops.promotion/binding");

    /**
     * Caps the length in characters of each value and of the description, the same 4096 that
     * SCHEMA gives as maxLength; MAX_VALUES caps the environments per binding like maxProperties
     * 16.
     */
    static final int MAX_VALUE = 4096;
    static final int MAX_VALUES = 16;

    /** What one binding stands for: a plain value, or a secret id per environment. */
    public enum Kind { VALUE, SECRET }

    /**
     * One binding: its name, its kind and the value per environment.
     *
     * @param id the resource id of the binding
     * @param name the binding's name
     * @param kind whether the values are plain values or secret ids
     * @param values the value per environment; for SECRET a secret id on that environment's gateway
     * @param description what the value is, or null
     */
    public record Binding(UUID id, String name, Kind kind, Map<String, String> values, String description) {

        public Binding {
            // The immutable copy cannot change through the caller's map; Map.copyOf rejects null
            // keys or values, and its iteration order is unspecified, so the sorted order built by
            // values() is not kept.
            values = Map.copyOf(values);
        }

        /** The value this binding carries on one environment, or null when it has none. */
        String value(String environment) {
            // A null result is how substitute, secret and foreign tell that a binding has no value
            // for an environment.
            return values.get(environment);
        }
    }

    /**
     * One substitution: a field whose value matched a binding's source value.
     *
     * @param binding the binding's name
     * @param resourceId the resource whose field carried the value
     * @param resourceName the resource's name, or its id when it has none
     * @param field the path of the field
     */
    public record Occurrence(String binding, UUID resourceId, String resourceName, String field) {}

    /** A secret field holding a secret id that no secret binding's source value matches. */
    public record Unbound(UUID resourceId, String resourceName, String field) {}

    /**
     * A value left in the payload that equals a binding's value for an environment other than the
     * target.
     *
     * @param binding the binding the value belongs to
     * @param environment the environment the value belongs to
     * @param resourceId the resource carrying the value
     * @param resourceName the resource's name, or its id when it has none
     * @param field the path of the field
     */
    public record Foreign(String binding, String environment, UUID resourceId, String resourceName,
            String field) {}

    /**
     * One resolution of a transfer: what matched, and what the target still has to supply.
     *
     * @param bundle the payload with every matched value replaced by its target value
     * @param occurrences every match found, per binding
     * @param unbound secret ids that no secret binding matched
     * @param foreign values belonging to another environment
     * @param missingValues names of matched bindings that have no target value
     * @param targetSecrets the target's secret ids that substituted fields now point at
     */
    public record Resolution(ProjectBundles.Bundle bundle, List<Occurrence> occurrences,
            List<Unbound> unbound, List<Foreign> foreign, Set<String> missingValues,
            Set<UUID> targetSecrets) {

        public Resolution {
            // Freezes the Walk's mutable lists and sets at the moment resolve returns; Set.copyOf
            // does not keep the insertion order of the LinkedHashSets.
            occurrences = List.copyOf(occurrences);
            unbound = List.copyOf(unbound);
            foreign = List.copyOf(foreign);
            missingValues = Set.copyOf(missingValues);
            targetSecrets = Set.copyOf(targetSecrets);
        }

        /** The occurrences of one binding name. */
        public List<Occurrence> of(String binding) {
            // Matches the name exactly and keeps walk order: the project's occurrences first, then
            // each resource's in bundle order.
            return occurrences.stream().filter(o -> o.binding().equals(binding)).toList();
        }
    }

    private EnvironmentBindings() {}

    /** Parses and enforces one binding body; an invalid body fails with INVALID_CONFIGURATION. */
    public static Binding parse(UUID id, String bodyJson) {
        var body = CanonicalJson.object(bodyJson);
        for (var field : body.properties()) {
            // Any key outside the four is rejected, as additionalProperties false does in SCHEMA.
            if (!Set.of("name", "description", "kind", "values").contains(field.getKey())) {
                throw bad("unknown field '" + field.getKey() + "'");
            }
        }
        // A missing name reads as "" and so fails the pattern, which allows one letter followed by
        // up to 63 more characters, 1 to 64 in all.
        var name = body.path("name").asText("");
        if (!name.matches("[A-Za-z][A-Za-z0-9_.-]{0,63}")) {
            throw bad("name must be 1 to 64 letters, digits, _, . or -, starting with a letter");
        }
        // An absent kind defaults to VALUE; valueOf is case-sensitive, so "secret" is rejected.
        var kind = kind(body.path("kind").asText("VALUE"));
        // A description that is not a string is taken as absent rather than rejected.
        var description = body.path("description").isTextual()
                ? body.get("description").asText() : null;
        if (description != null && description.length() > MAX_VALUE) {
            throw bad("description is longer than " + MAX_VALUE);
        }
        return new Binding(id, name, kind, values(body.path("values"), kind), description);
    }

    private static Kind kind(String text) {
        try {
            return Kind.valueOf(text);
        } catch (IllegalArgumentException ex) {
            throw bad("kind must be VALUE or SECRET");
        }
    }

    private static Map<String, String> values(JsonNode node, Kind kind) {
        // A missing values field is a MissingNode, not an object, so it fails here; this keeps
        // values required.
        if (!node.isObject()) throw bad("values must be an object of environment names");
        if (node.size() > MAX_VALUES) {
            throw bad("values names at most " + MAX_VALUES + " environments");
        }
        var values = new TreeMap<String, String>();
        for (var e : node.properties()) {
            // The key must already be in normalized form: "test" normalizes to "TEST", which
            // differs from the key, so it is rejected, and so is " TEST".
            var environment = Environments.normalizeOrNull(e.getKey());
            if (environment == null || !environment.equals(e.getKey())) {
                throw bad("values." + e.getKey() + ": not an environment name in upper case");
            }
            // Numbers, booleans and "" all fail; only non-empty strings are kept.
            if (!e.getValue().isTextual() || e.getValue().textValue().isEmpty()) {
                throw bad("values." + e.getKey() + " must be a non-empty string");
            }
            var value = e.getValue().textValue();
            if (value.length() > MAX_VALUE) throw bad("values." + e.getKey() + " is too long");
            // Every SECRET value must parse as a UUID, so that secret() can later add the target
            // value to targetSecrets.
            if (kind == Kind.SECRET && uuid(value) == null) {
                throw bad("values." + e.getKey()
                        + " must be a secret id on that environment's gateway");
            }
            values.put(environment, value);
        }
        return values;
    }

    /**
     * Returns the Failure instead of throwing it, so every caller writes throw bad(...); each
     * message is prefixed with "binding: ".
     */
    private static Failure bad(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, "binding: " + message);
    }

    /** Every binding that is not retired, read in pages of 1000. */
    public static List<Binding> load(ResourceAdministration administration, Invocation invocation) {
        var result = new ArrayList<Binding>();
        UUID after = null;
        while (true) {
            // Keyset paging: each call asks for up to 1000 entries after the last resource id of
            // the previous page.
            var page = administration.list(invocation, TYPE, null, after, 1000);
            for (var listed : page) {
                var head = listed.revision();
                // Retired heads are skipped but still move the cursor, because the cursor comes
                // from the page's last entry.
                if (head.retired()) continue;
                // A stored body that no longer parses throws the Failure and aborts the whole
                // load.
                result.add(parse(head.content().resourceId(), head.content().bodyJson()));
            }
            // A short page ends the loop; with exactly 2000 bindings a third call returns an empty
            // page and ends it.
            if (page.size() < 1000) return result;
            after = page.getLast().revision().content().resourceId();
        }
    }

    /**
     * Replaces the {@code source} values of the bindings in one payload by their {@code target}
     * values, then looks for values that still belong to another environment.
     */
    public static Resolution resolve(ProjectBundles.Bundle bundle, List<Binding> bindings,
            String source, String target) {
        // One Walk serves every item, so findings from all items accumulate in its lists.
        var walk = new Walk(bindings, source, target);
        var project = walk.item(bundle.project());
        var resources = new ArrayList<ProjectBundles.Item>();
        for (var item : bundle.resources()) resources.add(walk.item(item));
        // exportedAt and references pass through unchanged; only item bodies are rewritten.
        var bound = new ProjectBundles.Bundle(bundle.exportedAt(), project, resources, bundle.references());
        // Runs after every substitution so that it sees target values in place and reports only
        // what was left over.
        walk.checkForeign(bound);
        return new Resolution(bound, walk.occurrences, walk.unbound, walk.foreign,
                walk.missing, walk.secrets);
    }

    /** True when any item of the bundle references a secret. */
    static boolean namesSecrets(ProjectBundles.Bundle bundle) {
        // Copies the list so that adding the project leaves the bundle's own list unchanged.
        var all = new ArrayList<>(bundle.resources());
        all.add(bundle.project());
        for (var item : all) {
            if (!SecretBindings.references(CanonicalJson.object(item.bodyJson())).isEmpty()) return true;
        }
        return false;
    }

    /** One walk over one payload: substitutes values and collects the findings. */
    private static final class Walk {

        private final List<Binding> bindings;
        private final String source;
        private final String target;
        final List<Occurrence> occurrences = new ArrayList<>();
        final List<Unbound> unbound = new ArrayList<>();
        final List<Foreign> foreign = new ArrayList<>();
        final Set<String> missing = new LinkedHashSet<>();
        final Set<UUID> secrets = new LinkedHashSet<>();
        /**
         * The item being walked, which name() and every finding read; item() and checkForeign set
         * it before walking, so a Walk serves one resolve at a time.
         */
        private ProjectBundles.Item current;

        Walk(List<Binding> bindings, String source, String target) {
            this.bindings = bindings;
            this.source = source;
            this.target = target;
        }

        ProjectBundles.Item item(ProjectBundles.Item item) {
            current = item;
            // node() sets fields and elements in place, so it works on a deep copy of the parsed
            // tree.
            var body = CanonicalJson.object(item.bodyJson()).deepCopy();
            var replaced = node(body, "", false);
            var json = CanonicalJson.canonicalObject(replaced.toString());
            return new ProjectBundles.Item(item.resourceId(), item.typeId(), item.schemaVersion(), json);
        }

        private JsonNode node(JsonNode node, String path, boolean secretList) {
            if (node.isObject()) {
                var object = (ObjectNode) node;
                var replaced = new LinkedHashMap<String, JsonNode>();
                for (var e : object.properties()) {
                    var field = e.getKey();
                    var at = path.isEmpty() ? field : path + "." + field;
                    // A text field whose name ends in "SecretId" is a single secret id; a field
                    // ending in "SecretIds" marks its direct text elements as secret ids; the two
                    // suffixes never overlap.
                    if (field.endsWith("SecretId") && e.getValue().isTextual()) {
                        replaced.put(field, secret(e.getValue().textValue(), at));
                    } else {
                        replaced.put(field, node(e.getValue(), at, field.endsWith("SecretIds")));
                    }
                }
                // Values are gathered first and set after the loop, so the object is not changed
                // while its properties are being iterated; set replaces each value under its
                // existing key.
                replaced.forEach(object::set);
                return object;
            }
            if (node.isArray()) {
                var array = (ArrayNode) node;
                for (int i = 0; i < array.size(); i++) {
                    // Paths read like "channels[0].hostSecretId", joining keys with dots and
                    // indexes in brackets.
                    var at = path + "[" + i + "]";
                    var element = array.get(i);
                    // The secret flag reaches only direct text elements; nested arrays and objects
                    // are walked as plain values.
                    if (secretList && element.isTextual()) {
                        array.set(i, secret(element.textValue(), at));
                    } else {
                        array.set(i, node(element, at, false));
                    }
                }
                return array;
            }
            // Only string leaves are substituted; numbers, booleans and nulls come back unchanged.
            if (node.isTextual()) return value(node.textValue(), path);
            return node;
        }

        /** One value: substituted by a value binding whose source value equals it, or left as it stands. */
        private JsonNode value(String text, String path) {
            // The first VALUE binding in list order whose source value equals the text wins; a
            // binding with no source value never matches, since equals(null) is false.
            for (var binding : bindings) {
                if (binding.kind() != Kind.VALUE) continue;
                if (text.equals(binding.value(source))) return substitute(binding, text, path);
            }
            return TextNode.valueOf(text);
        }

        /**
         * One secret field. A secret binding whose source value equals it replaces it with the
         * target's value; a secret id no binding matches is kept and recorded as unbound.
         */
        private JsonNode secret(String text, String path) {
            for (var binding : bindings) {
                if (binding.kind() != Kind.SECRET) continue;
                if (!text.equals(binding.value(source))) continue;
                var replaced = substitute(binding, text, path);
                // A target value is recorded only when it parses as a UUID; if there is none,
                // substitute has already kept the old text.
                var id = uuid(binding.value(target));
                // The target secret the field now points at.
                if (id != null) secrets.add(id);
                return replaced;
            }
            // Unmatched text counts as unbound only when it parses as a UUID; other text under a
            // secret field is kept without a record.
            if (uuid(text) != null) unbound.add(new Unbound(current.resourceId(), name(), path));
            return TextNode.valueOf(text);
        }

        private JsonNode substitute(Binding binding, String text, String path) {
            // The occurrence is recorded even when no target value exists. For example, HOST with
            // values {DEV: "a", PROD: "b"}, resolved from DEV to TEST, records the match, keeps
            // "a" and adds HOST to missing.
            occurrences.add(new Occurrence(binding.name(), current.resourceId(), name(), path));
            var next = binding.value(target);
            if (next == null) {
                missing.add(binding.name());
                return TextNode.valueOf(text);
            }
            return TextNode.valueOf(next);
        }

        private String name() {
            var name = current.name();
            // A resource without a name is reported under its id as a string.
            return name == null ? current.resourceId().toString() : name;
        }

        /**
         * Every text in the substituted payload that equals a binding's value for another
         * environment than the target. A source value counts only when the binding has a target
         * value, since otherwise it was left in place on purpose; a text equal to the target value
         * never counts.
         */
        void checkForeign(ProjectBundles.Bundle bundle) {
            // Same order as resolve, project first, so findings line up with the occurrences.
            var all = new ArrayList<ProjectBundles.Item>();
            all.add(bundle.project());
            all.addAll(bundle.resources());
            for (var item : all) {
                current = item;
                // Re-parses the substituted body; object keys are never checked, only values.
                foreign(CanonicalJson.object(item.bodyJson()), "");
            }
        }

        private void foreign(JsonNode node, String path) {
            if (node.isObject()) {
                for (var e : node.properties()) {
                    foreign(e.getValue(),
                            path.isEmpty() ? e.getKey() : path + "." + e.getKey());
                }
                return;
            }
            if (node.isArray()) {
                for (int i = 0; i < node.size(); i++) foreign(node.get(i), path + "[" + i + "]");
                return;
            }
            if (!node.isTextual()) return;
            var text = node.textValue();
            for (var binding : bindings) {
                for (var e : binding.values().entrySet()) {
                    // With values {DEV: "a", TEST: "b", PROD: "c"}, from DEV to TEST: text "c" is
                    // foreign as PROD, and a leftover "a" is foreign as DEV. A leftover can only
                    // remain in a field of the other kind, such as a VALUE binding's source value
                    // inside a SecretId field.
                    boolean other = !e.getKey().equals(target) && !e.getKey().equals(source);
                    boolean leftover = e.getKey().equals(source) && binding.value(target) != null;
                    if (!other && !leftover) continue;
                    // A text equal to the target value is never reported, even when another
                    // environment shares that value.
                    if (text.equals(e.getValue()) && !text.equals(binding.value(target))) {
                        foreign.add(new Foreign(binding.name(), e.getKey(),
                                current.resourceId(), name(), path));
                    }
                }
            }
        }
    }

    /**
     * Returns null both for null and for text UUID.fromString rejects, so callers test a single
     * null.
     */
    private static UUID uuid(String text) {
        if (text == null) return null;
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** The {@code com.rennerio.scadaops.promotion/binding} resource type, activated live. */
    public static final class Type implements ResourceType {

        /**
         * A single stateless instance; everything it holds is constant.
         */
        public static final Type INSTANCE = new Type();

        /** The JSON schema of a binding body; {@link EnvironmentBindings#parse} enforces the same rules. */
        static final String SCHEMA = """
                {"$schema":"https://json-schema.org/draft/2020-12/schema","type":"object",\
                "additionalProperties":false,"required":["name","values"],\
                "properties":{"name":{"type":"string",\
                "pattern":"^[A-Za-z][A-Za-z0-9_.-]{0,63}$"},\
                "description":{"type":"string","maxLength":4096},\
                "kind":{"enum":["VALUE","SECRET"],"default":"VALUE"},\
                "values":{"type":"object","maxProperties":16,\
                "propertyNames":{"pattern":"^[A-Z][A-Z0-9_]{0,31}$"},\
                "additionalProperties":{"type":"string","minLength":1,"maxLength":4096},\
                "description":"The value per environment; for SECRET, a secret id on that environment's gateway"}}}""";
        /**
         * Computed once from the UTF-8 bytes of SCHEMA, so any edit to the schema text changes
         * schemaDigest. SCHEMA's propertyNames pattern matches Environments' PATTERN; parse also
         * requires SECRET values to be UUIDs, which the schema does not express.
         */
        private static final Digest DIGEST = CanonicalJson.sha256(SCHEMA.getBytes(StandardCharsets.UTF_8));

        private Type() {}

        @Override public NamespacedId typeId() { return TYPE; }
        @Override public int schemaVersion() { return 1; }
        @Override public Digest schemaDigest() { return DIGEST; }

        @Override
        public Set<UUID> validate(String canonicalBodyJson) {
            // parse needs an id only to build a Binding, so a random one is used and the result
            // discarded; an invalid body throws its Failure, and a valid one reports no ids.
            parse(UUID.randomUUID(), canonicalBodyJson);
            return Set.of();
        }

        @Override public Activation activation() { return Activation.LIVE; }

        @Override public String schemaJson() { return SCHEMA; }
    }
}
