/*
 * Converts JSON request bodies into typed definitions for tag providers, folders, tag groups and
 * tags, and turns those definitions back into JSON. Each public parser reads the body with
 * Json.object, refuses unknown keys with allowed(), reads every field through small shared helpers
 * such as string, uuid, object and decimal, and fills in defaults for absent fields. Any
 * RuntimeException on the way, including enum valueOf, UUID and Duration parse errors, is caught
 * at the public entry point and rethrown through invalid() as an INVALID_CONFIGURATION failure.
 * The serializers mostly leave out fields that hold their parse-time default, so a written body
 * reads back to an equal definition. Typed values use a recursive {type, value} object shape in
 * both directions.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmDefinition;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.MemberRules;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

/**
 * JSON in, typed resource definitions out, and back. Malformed input is refused with an
 * {@code INVALID_CONFIGURATION} failure.
 */
public final class TagCodec {
    /**
     * Every member is static; the private constructor stops anyone from creating an instance.
     */
    private TagCodec() {
    }

    /**
     * Parses a provider body such as {"name":"plant","kind":"...","remote":{...}}; name is
     * required, while kind and remote may be left out.
     */
    public static TagProviderDef provider(String body) {
        try {
            Map<String, Object> json = Json.object(body);
            // Unknown keys are checked before any field is read, so a misspelt key fails as
            // "Unknown property" and not as a missing required field.
            allowed(json, Set.of("name", "kind", "remote"));
            String kind = string(json, "kind", false);
            // An absent kind means LOCAL; a present kind must match an enum constant exactly, case
            // included, or valueOf throws and the body is refused.
            TagProviderDef.Kind parsed = kind == null ? TagProviderDef.Kind.LOCAL
                : TagProviderDef.Kind.valueOf(kind);
            // A missing or JSON-null remote block gives a null Remote rather than a default one.
            Map<String, Object> remote = object(json, "remote", false);
            return new TagProviderDef(
                string(json, "name", true),
                parsed,
                remote == null ? null : remote(remote));
        } catch (RuntimeException ex) {
            // Every parse error, whatever its type, leaves this method only as a Failure built by
            // invalid().
            throw invalid(ex);
        }
    }

    /**
     * Reads the remote block: linkId and providerId are required canonical UUIDs, while the alarms
     * and history sub-objects are optional and default to enabled.
     */
    private static TagProviderDef.Remote remote(Map<String, Object> json) {
        allowed(json, Set.of("linkId", "providerId", "alarms", "history"));
        Map<String, Object> alarms = object(json, "alarms", false);
        Map<String, Object> history = object(json, "history", false);
        // The nested blocks get their own key checks, because allowed() on the outer object looks
        // only at its direct keys.
        if (alarms != null) {
            allowed(alarms, Set.of("enabled", "mode"));
        }
        if (history != null) {
            allowed(history, Set.of("enabled"));
        }
        // Without an alarms block, or without a mode inside it, the alarm mode defaults to
        // SUBSCRIBED.
        String mode = alarms == null ? null : string(alarms, "mode", false);
        return new TagProviderDef.Remote(
            uuid(json, "linkId", true),
            uuid(json, "providerId", true),
            enabledFlag(alarms, "enabled"),
            mode == null ? TagProviderDef.AlarmMode.SUBSCRIBED : TagProviderDef.AlarmMode.valueOf(mode),
            enabledFlag(history, "enabled"));
    }

    /** Absent means on; a present value must be a boolean. */
    private static boolean enabledFlag(Map<String, Object> json, String key) {
        // A null map counts as absent too, so a remote block with no alarms or history object at
        // all gives both flags true. Example: {"linkId":...,"providerId":...} reads as alarms on
        // and history on.
        Object value = json == null ? null : json.get(key);
        if (value == null || value == Json.NULL) {
            return true;
        }
        if (value instanceof Boolean flag) {
            return flag;
        }
        throw new IllegalArgumentException(key + " must be boolean");
    }

    /**
     * Parses a folder body; providerId and name are required, while parentId and security are
     * optional. A null parentId is passed through unchanged.
     */
    public static FolderDef folder(String body) {
        try {
            Map<String, Object> json = Json.object(body);
            allowed(json, Set.of("providerId", "parentId", "name", "metadata", "security"));
            // The metadata key is accepted by allowed(), and any RuntimeException that
            // NodeMetadata.of throws turns the body into an INVALID_CONFIGURATION failure like
            // every other check.
            NodeMetadata.of(json);
            return new FolderDef(
                uuid(json, "providerId", true),
                uuid(json, "parentId", false),
                string(json, "name", true),
                security(object(json, "security", false)));
        } catch (RuntimeException ex) {
            throw invalid(ex);
        }
    }

    /**
     * The only keys a tag group body may carry; group() checks the body against this set before it
     * reads anything.
     */
    private static final Set<String> GROUP_FIELDS = Set.of("name", "rate", "mode", "slowRate", "condition",
        "oneShot", "optimisticWrites", "readAfterWrite");

    /**
     * Parses a tag group. rate is a required ISO-8601 duration such as "PT1S" read by
     * Duration.parse, so a value like "1s" is refused. slowRate is optional, and the three boolean
     * options default to false through flag().
     */
    public static TagGroupDef group(String body) {
        try {
            Map<String, Object> json = Json.object(body);
            allowed(json, GROUP_FIELDS);
            // An absent mode means DIRECT; write(TagGroupDef) leaves DIRECT out, so the default
            // round-trips.
            String mode = string(json, "mode", false);
            return new TagGroupDef(
                string(json, "name", true),
                duration(json, "rate", true),
                mode == null ? TagGroupDef.Mode.DIRECT : TagGroupDef.Mode.valueOf(mode),
                duration(json, "slowRate", false),
                string(json, "condition", false),
                flag(json, "oneShot"),
                flag(json, "optimisticWrites"),
                flag(json, "readAfterWrite"));
        } catch (RuntimeException ex) {
            throw invalid(ex);
        }
    }

    /**
     * Public entry point for a top-level tag; the false flag applies the stricter non-member rules
     * for history storeId and for reference and derived sources.
     */
    public static TagDef tag(String body) {
        try {
            return tag(Json.object(body), false);
        } catch (RuntimeException ex) {
            throw invalid(ex);
        }
    }

    /**
     * @param member true when parsing a STRUCT member, which may leave the history store and the
     *        reference or derived source id unset.
     */
    static TagDef tag(Map<String, Object> json, boolean member) {
        // The same key list serves top-level tags and STRUCT members; the member flag changes only
        // which fields are required, not which keys are allowed.
        allowed(json, Set.of("providerId", "folderId", "name", "dataType", "elementType", "source", "groupId", "enabled",
            "access", "unit", "scale", "history", "alarms", "writeLimits", "deadband", "display", "security",
            "metadata"));
        NodeMetadata.of(json);
        // dataType is required, and it is read first because both the source and the memory
        // initial value are checked against it.
        TypedValue.Kind dataType = kind(string(json, "dataType", true));
        String elementType = string(json, "elementType", false);
        // An absent enabled means true; any present value that is not a Boolean is refused rather
        // than coerced.
        Object enabled = json.get("enabled");
        if (enabled != null && !(enabled instanceof Boolean)) {
            throw new IllegalArgumentException("enabled must be a boolean");
        }
        String access = string(json, "access", false);
        // History is parsed before the storeId rule runs, so a history block with a malformed
        // field fails on that field first.
        TagDef.HistoryDef history = history(object(json, "history", false));
        // A top-level tag with enabled history must name its store; members may leave it unset.
        if (!member && history != null && history.enabled() && history.storeId() == null) {
            throw new IllegalArgumentException("Enabled history requires storeId");
        }
        // Arguments are evaluated left to right, so for a body with several problems the first
        // failing field in this order is the one reported.
        return new TagDef(
            uuid(json, "providerId", true),
            uuid(json, "folderId", false),
            string(json, "name", true),
            dataType,
            source(object(json, "source", true), dataType, member),
            uuid(json, "groupId", false),
            enabled == null || (Boolean) enabled,
            access == null ? TagDef.Access.READ_WRITE : TagDef.Access.valueOf(access),
            string(json, "unit", false),
            scale(object(json, "scale", false)),
            history,
            alarms(json.get("alarms")),
            writeLimits(object(json, "writeLimits", false)),
            deadband(object(json, "deadband", false)),
            display(object(json, "display", false)),
            security(object(json, "security", false)),
            elementType == null ? null : kind(elementType));
    }

    /**
     * Reads an optional deadband block: mode is required, and value must be a number or a numeric
     * string, because decimal() throws when it is absent.
     */
    static TagDef.Deadband deadband(Map<String, Object> json) {
        if (json == null) {
            return null;
        }
        allowed(json, Set.of("mode", "value"));
        return new TagDef.Deadband(TagDef.Deadband.Mode.valueOf(string(json, "mode", true)),
            decimal(json, "value"));
    }

    /**
     * Reads display hints; engLow and engHigh must be JSON numbers (strings are refused here) and
     * are narrowed to double, while the text fields are optional.
     */
    static SignalDescriptor.Display display(Map<String, Object> json) {
        if (json == null) {
            return null;
        }
        allowed(json, Set.of("engLow", "engHigh", "format", "documentation", "tooltip"));
        return new SignalDescriptor.Display(
            number(json, "engLow"),
            number(json, "engHigh"),
            string(json, "format", false),
            string(json, "documentation", false),
            string(json, "tooltip", false));
    }

    /**
     * Reads read and write role lists; a missing list becomes an empty set, so a security block
     * with neither key still gives a non-null Security with two empty sets.
     */
    static SignalDescriptor.Security security(Map<String, Object> json) {
        if (json == null) {
            return null;
        }
        allowed(json, Set.of("readRoles", "writeRoles"));
        return new SignalDescriptor.Security(roles(json, "readRoles"), roles(json, "writeRoles"));
    }

    /**
     * Returns the roles in first-seen order. Example: ["op","eng"] gives {op, eng}, while
     * ["op","op"] is refused as a duplicate rather than merged.
     */
    private static Set<String> roles(Map<String, Object> json, String key) {
        Object raw = json.get(key);
        if (raw == null || raw == Json.NULL) {
            return Set.of();
        }
        if (!(raw instanceof List<?> list)) {
            throw new IllegalArgumentException("security." + key + " must be an array");
        }
        // The size is checked on the raw list before any entry is read, so 33 entries are refused
        // even if some would have been duplicates.
        if (list.size() > 32) {
            throw new IllegalArgumentException("At most 32 roles per list");
        }
        Set<String> roles = new LinkedHashSet<>();
        for (Object item : list) {
            if (!(item instanceof String role)) {
                throw new IllegalArgumentException("security." + key + " entries must be strings");
            }
            // Set.add returns false for a repeat, which is how a duplicate is detected in the same
            // pass that builds the result.
            if (!roles.add(role)) {
                throw new IllegalArgumentException("Duplicate role " + role);
            }
        }
        return roles;
    }

    /**
     * Reads an optional number as a double; the error text names display, although rules() uses
     * this helper as well. A numeric string is refused here, unlike in decimal().
     */
    private static Double number(Map<String, Object> json, String key) {
        Object value = json.get(key);
        if (value == null || value == Json.NULL) {
            return null;
        }
        if (value instanceof BigDecimal number) {
            return number.doubleValue();
        }
        throw new IllegalArgumentException("display." + key + " must be a number");
    }

    /** Absent means false; a present non-boolean value is refused rather than coerced to false. */
    static boolean flag(Map<String, Object> json, String key) {
        // Used for the group options and alarm flags, where absence or JSON null means false and
        // anything other than a Boolean fails.
        Object value = json.get(key);
        if (value == null || value == Json.NULL) {
            return false;
        }
        if (value instanceof Boolean flag) {
            return flag;
        }
        throw new IllegalArgumentException(key + " must be a boolean");
    }

    /**
     * Reads optional write bounds; either bound may be left out, and each is stored as a nullable
     * double.
     */
    static SignalDescriptor.WriteLimits writeLimits(Map<String, Object> json) {
        if (json == null) {
            return null;
        }
        allowed(json, Set.of("min", "max"));
        return new SignalDescriptor.WriteLimits(bound(json, "min"), bound(json, "max"));
    }

    /**
     * The same check as number() with writeLimits in the error text; a BigDecimal is narrowed to
     * double, so very long decimals lose precision.
     */
    private static Double bound(Map<String, Object> json, String key) {
        Object value = json.get(key);
        if (value == null || value == Json.NULL) {
            return null;
        }
        if (value instanceof BigDecimal number) {
            return number.doubleValue();
        }
        throw new IllegalArgumentException("writeLimits." + key + " must be a number");
    }

    /**
     * Per-member rules. Bounds that do not fit the data type are refused; returns null when no rule is
     * set.
     */
    static MemberRules rules(Map<String, Object> json, TypedValue.Kind dataType) {
        // Every field is read and type-checked first; the checks that tie bounds to the data type
        // run only after the MemberRules object is built.
        if (json == null) {
            return null;
        }
        allowed(json, Set.of("required", "nullable", "default", "allowed", "min", "max", "minLength", "maxLength",
            "pattern", "minItems", "maxItems"));
        // These stay tri-state: null means unset, which json(MemberRules) then leaves out instead
        // of writing false.
        Boolean required = optionalFlag(json, "required");
        Boolean nullable = optionalFlag(json, "nullable");
        // The default must be a full typed value of the member's data type; a NULL or MISSING
        // default is refused, so a null default is expressed by leaving the key out.
        TypedValue defaultValue = typedValue(json.get("default"), "rules.default", dataType);

        List<TypedValue> allowed = new ArrayList<>();
        Object list = json.get("allowed");
        // Each allowed entry goes through the same typed-value checks, so one entry of the wrong
        // type fails the whole rules block.
        if (list != null && list != Json.NULL) {
            if (!(list instanceof List<?> items)) {
                throw new IllegalArgumentException("rules.allowed must be an array");
            }
            for (Object item : items) {
                allowed.add(typedValue(item, "rules.allowed[]", dataType));
            }
        }

        Double min = number(json, "min");
        Double max = number(json, "max");
        // Length and item counts must be whole numbers that fit an int.
        Integer minLength = count(json, "minLength");
        Integer maxLength = count(json, "maxLength");
        String pattern = string(json, "pattern", false);
        // The pattern is compiled only to reject bad syntax at configuration time; the original
        // string, not the compiled Pattern, is what gets stored.
        if (pattern != null) {
            try {
                Pattern.compile(pattern);
            } catch (PatternSyntaxException invalid) {
                throw new IllegalArgumentException("rules.pattern is not a valid regular expression");
            }
        }
        Integer minItems = count(json, "minItems");
        Integer maxItems = count(json, "maxItems");
        MemberRules rules = new MemberRules(required, nullable, defaultValue, allowed,
            min, max, minLength, maxLength, pattern, minItems, maxItems);

        // With a null dataType these fit checks are skipped and any bound combination is kept.
        // Example: min on a STRING member is refused, while maxLength on an ENUM member passes.
        if (dataType != null) {
            boolean text = dataType == TypedValue.Kind.STRING || dataType == TypedValue.Kind.ENUM;
            if ((min != null || max != null) && !Values.isNumeric(dataType)) {
                throw new IllegalArgumentException("rules.min and rules.max need a numeric data type");
            }
            // Length bounds and pattern apply to STRING and ENUM values.
            if ((minLength != null || maxLength != null || pattern != null)
                && !text) {
                throw new IllegalArgumentException("rules.minLength, maxLength and pattern need STRING");
            }
            if ((minItems != null || maxItems != null) && dataType != TypedValue.Kind.ARRAY) {
                throw new IllegalArgumentException("rules.minItems and maxItems need ARRAY");
            }
        }

        // A rules block whose fields are all unset collapses to null, so {} and a missing rules
        // key give the same result.
        return rules.any() ? rules : null;
    }

    /**
     * Reads one {type, value} object for rules; JSON null or absence gives null, which rules()
     * treats as no default.
     */
    private static TypedValue typedValue(Object raw, String what, TypedValue.Kind dataType) {
        if (raw == null || raw == Json.NULL) {
            return null;
        }
        if (!(raw instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException(what + " must be a typed value {type, value}");
        }
        // The unchecked cast relies on JSON objects being parsed as maps keyed by String; value()
        // then applies its own key and type checks.
        TypedValue value = value((Map<String, Object>) map);
        if (value.type() == TypedValue.Kind.NULL || value.type() == TypedValue.Kind.MISSING) {
            throw new IllegalArgumentException(what + " cannot be null");
        }
        // The kind must match exactly. Example: a FLOAT32 default for a FLOAT64 member is refused,
        // even though both are numeric.
        if (dataType != null && value.type() != dataType) {
            throw new IllegalArgumentException(what + " must be " + dataType);
        }
        return value;
    }

    /**
     * Like flag(), but an absent value stays null instead of becoming false, so unset and false
     * can be told apart.
     */
    private static Boolean optionalFlag(Map<String, Object> json, String key) {
        Object value = json.get(key);
        if (value == null || value == Json.NULL) {
            return null;
        }
        if (value instanceof Boolean flag) {
            return flag;
        }
        throw new IllegalArgumentException("rules." + key + " must be a boolean");
    }

    /**
     * Example: 3 and 3.0 both give 3, because intValueExact only rejects a non-zero fraction; 3.5
     * or a value beyond int range raises ArithmeticException, which is reported as "must be a
     * whole number".
     */
    private static Integer count(Map<String, Object> json, String key) {
        Object value = json.get(key);
        if (value == null || value == Json.NULL) {
            return null;
        }
        if (value instanceof BigDecimal d) {
            try {
                return d.intValueExact();
            } catch (ArithmeticException fraction) {
                throw new IllegalArgumentException("rules." + key + " must be a whole number");
            }
        }
        throw new IllegalArgumentException("rules." + key + " must be a whole number");
    }

    /**
     * Writes only the rules that are set, so reading the output back with rules() gives the same
     * values; numbers are written as BigDecimal, which count() and number() accept.
     */
    static Map<String, Object> json(MemberRules rules) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (rules.required() != null) {
            out.put("required", rules.required());
        }
        if (rules.nullable() != null) {
            out.put("nullable", rules.nullable());
        }
        if (rules.defaultValue() != null) {
            out.put("default", json(rules.defaultValue()));
        }
        if (!rules.allowed().isEmpty()) {
            out.put("allowed", rules.allowed().stream().map(TagCodec::json).toList());
        }
        if (rules.min() != null) {
            // BigDecimal.valueOf goes through Double.toString, so 0.1 is written as 0.1 and not as
            // the long binary expansion that new BigDecimal(0.1) would give.
            out.put("min", BigDecimal.valueOf(rules.min()));
        }
        if (rules.max() != null) {
            out.put("max", BigDecimal.valueOf(rules.max()));
        }
        if (rules.minLength() != null) {
            out.put("minLength", BigDecimal.valueOf(rules.minLength()));
        }
        if (rules.maxLength() != null) {
            out.put("maxLength", BigDecimal.valueOf(rules.maxLength()));
        }
        if (rules.pattern() != null) {
            out.put("pattern", rules.pattern());
        }
        if (rules.minItems() != null) {
            out.put("minItems", BigDecimal.valueOf(rules.minItems()));
        }
        if (rules.maxItems() != null) {
            out.put("maxItems", BigDecimal.valueOf(rules.maxItems()));
        }
        return out;
    }

    /**
     * An absent bound is left out, so limits with neither bound serialize as an empty object.
     */
    static Map<String, Object> json(SignalDescriptor.WriteLimits limits) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (limits.min() != null) {
            out.put("min", BigDecimal.valueOf(limits.min()));
        }
        if (limits.max() != null) {
            out.put("max", BigDecimal.valueOf(limits.max()));
        }
        return out;
    }

    /**
     * Parses a source with the stricter top-level rules, where reference and derived sources need
     * their target or source id.
     */
    static TagDef.Source source(Map<String, Object> json, TypedValue.Kind dataType) {
        return source(json, dataType, false);
    }

    /**
     * Dispatches on the required kind string; each case checks its own allowed keys, because the
     * keys differ per kind. An unrecognised kind reaches the default branch.
     */
    static TagDef.Source source(Map<String, Object> json, TypedValue.Kind dataType, boolean member) {
        String kind = string(json, "kind", true);
        return switch (kind) {
            case "DEVICE" -> {
                allowed(json, Set.of("kind", "connectionId", "address"));
                yield new TagDef.DeviceSource(uuid(json, "connectionId", true), string(json, "address", true));
            }
            case "MEMORY" -> {
                allowed(json, Set.of("kind", "initial", "persistent"));
                Map<String, Object> initial = object(json, "initial", false);
                // Without an initial block the memory tag starts as a typed NULL value, which the
                // type check just below always lets through.
                TypedValue value = initial == null ? new TypedValue(TypedValue.Kind.NULL, null) : value(initial);
                Object persistent = json.get("persistent");
                if (persistent != null && !(persistent instanceof Boolean)) {
                    throw new IllegalArgumentException("persistent must be a boolean");
                }
                // A non-null initial value must have the tag's data type.
                if (value.type() != dataType && value.type() != TypedValue.Kind.NULL) {
                    throw new IllegalArgumentException("Memory initial value type must match dataType");
                }
                yield new TagDef.MemorySource(value, persistent != null && (Boolean) persistent);
            }
            case "EXPRESSION" -> {
                allowed(json, Set.of("kind", "expression", "execution", "condition"));
                String execution = string(json, "execution", false);
                // Conditions.parse runs only when a condition block is present, so the data type
                // check comes first and a non-BOOLEAN tag is refused before its condition is
                // parsed. With a null dataType the check is skipped.
                Map<String, Object> condition = object(json, "condition", false);
                // A condition needs a BOOLEAN tag; parsing it here refuses a malformed condition at
                // configuration time.
                if (condition != null && dataType != null && dataType != TypedValue.Kind.BOOLEAN) {
                    throw new IllegalArgumentException("A condition needs the BOOLEAN data type");
                }
                yield new TagDef.ExpressionSource(
                    string(json, "expression", true),
                    execution == null ? TagDef.ExpressionSource.Execution.EVENT_DRIVEN
                        : TagDef.ExpressionSource.Execution.valueOf(execution),
                    condition == null ? null : Conditions.parse(condition));
            }
            case "REFERENCE" -> {
                // For a top-level reference, targetPath is not in the allowed set, so it is always
                // null and targetId is required. For a member, both are optional.
                allowed(json, member ? REFERENCE_MEMBER_FIELDS : REFERENCE_FIELDS);
                // A member alias may leave targetId out and read a sibling through targetPath.
                yield new TagDef.ReferenceSource(uuid(json, "targetId", !member), string(json, "targetPath", false));
            }
            case "DERIVED" -> {
                // Follows the same member rule as references; read is always required, and write
                // is optional for both kinds of tag.
                allowed(json, member ? DERIVED_MEMBER_FIELDS : DERIVED_FIELDS);
                // A member derived tag may leave sourceId out and name its source through sourcePath.
                yield new TagDef.DerivedSource(uuid(json, "sourceId", !member), string(json, "sourcePath", false),
                    string(json, "read", true), string(json, "write", false));
            }
            case "QUERY" -> {
                // A query source holds only the query binding and its parameters.
                allowed(json, Set.of("kind", "queryId", "params"));
                // A missing params object gives an empty map, and an unknown key such as
                // "expression" is refused by the allowed check.
                yield new TagDef.QuerySource(uuid(json, "queryId", true), params(json.get("params")));
            }
            // Kind names are matched case-sensitively, so "device" falls through to here.
            default -> throw new IllegalArgumentException("Unknown source kind " + kind);
        };
    }

    // Only members may name their reference target or derived source by path.
    private static final Set<String> REFERENCE_FIELDS = Set.of("kind", "targetId");
    /**
     * The member sets add the path field to the top-level sets; source() picks the set from the
     * member flag.
     */
    private static final Set<String> REFERENCE_MEMBER_FIELDS = Set.of("kind", "targetId", "targetPath");
    private static final Set<String> DERIVED_FIELDS = Set.of("kind", "sourceId", "read", "write");
    private static final Set<String> DERIVED_MEMBER_FIELDS = Set.of("kind", "sourceId", "sourcePath", "read", "write");

    /**
     * Returns the parameters in their input order; each value must be a string and is not parsed
     * here.
     */
    private static Map<String, String> params(Object raw) {
        if (raw == null || raw == Json.NULL) {
            return Map.of();
        }
        if (!(raw instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("params must be an object");
        }
        // Parameter values are expression strings.
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!(entry.getValue() instanceof String expression)) {
                throw new IllegalArgumentException("params values must be expression strings");
            }
            // The key cast assumes JSON object keys are strings, since the JSON reader builds maps
            // keyed by String.
            result.put((String) entry.getKey(), expression);
        }
        return result;
    }

    /**
     * Reads a scale block: every bound and filterWeight is an optional decimal, mode defaults to
     * LINEAR and clamp to NONE.
     */
    static TagDef.LinearScale scale(Map<String, Object> json) {
        if (json == null) {
            return null;
        }
        allowed(json, Set.of("rawLow", "rawHigh", "engLow", "engHigh", "mode", "clamp", "filterWeight"));
        String mode = string(json, "mode", false);
        String clamp = string(json, "clamp", false);
        return new TagDef.LinearScale(
            optionalDecimal(json, "rawLow"),
            optionalDecimal(json, "rawHigh"),
            optionalDecimal(json, "engLow"),
            optionalDecimal(json, "engHigh"),
            mode == null ? TagDef.LinearScale.Mode.LINEAR : TagDef.LinearScale.Mode.valueOf(mode),
            clamp == null ? TagDef.LinearScale.Clamp.NONE : TagDef.LinearScale.Clamp.valueOf(clamp),
            optionalDecimal(json, "filterWeight"));
    }

    /**
     * Writes only the fields that differ from what scale() would assume, leaving out null bounds
     * and the LINEAR and NONE defaults. Decimals are written as BigDecimal values.
     */
    static Map<String, Object> json(TagDef.LinearScale scale) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (scale.rawLow() != null) {
            out.put("rawLow", scale.rawLow());
        }
        if (scale.rawHigh() != null) {
            out.put("rawHigh", scale.rawHigh());
        }
        if (scale.engLow() != null) {
            out.put("engLow", scale.engLow());
        }
        if (scale.engHigh() != null) {
            out.put("engHigh", scale.engHigh());
        }
        if (scale.mode() != TagDef.LinearScale.Mode.LINEAR) {
            out.put("mode", scale.mode().name());
        }
        if (scale.clamp() != TagDef.LinearScale.Clamp.NONE) {
            out.put("clamp", scale.clamp().name());
        }
        if (scale.filterWeight() != null) {
            out.put("filterWeight", scale.filterWeight());
        }
        return out;
    }

    /**
     * Turns absence or JSON null into null before calling decimal(), which would otherwise refuse
     * a missing value as "must be a number".
     */
    private static BigDecimal optionalDecimal(Map<String, Object> json, String key) {
        Object value = json.get(key);
        return value == null || value == Json.NULL ? null : decimal(json, key);
    }

    /**
     * Reads a history block; enabled must be present, mode defaults to CHANGE, the deadband to
     * zero, and maxInterval is an optional ISO-8601 duration.
     */
    static TagDef.HistoryDef history(Map<String, Object> json) {
        if (json == null) {
            return null;
        }
        allowed(json, Set.of("enabled", "storeId", "mode", "deadband", "maxInterval"));
        Object enabled = json.get("enabled");
        // Unlike most booleans in this class, enabled has no default here: a missing value fails
        // the instanceof test and is refused.
        if (!(enabled instanceof Boolean)) {
            throw new IllegalArgumentException("history.enabled must be a boolean");
        }
        String mode = string(json, "mode", false);
        // The deadband is read raw, so that absence can give zero before decimal() would refuse
        // it.
        Object deadband = json.get("deadband");
        Duration maxInterval = duration(json, "maxInterval", false);
        return new TagDef.HistoryDef(
            (Boolean) enabled,
            uuid(json, "storeId", false),
            mode == null ? TagDef.HistoryDef.Mode.CHANGE : TagDef.HistoryDef.Mode.valueOf(mode),
            deadband == null || deadband == Json.NULL ? BigDecimal.ZERO : decimal(json, "deadband"),
            maxInterval);
    }

    /**
     * Reads up to 32 alarms; a missing key gives an empty list, and every entry must be an object.
     */
    static List<AlarmDefinition> alarms(Object raw) {
        if (raw == null || raw == Json.NULL) {
            return List.of();
        }
        if (!(raw instanceof List<?> list)) {
            throw new IllegalArgumentException("alarms must be an array");
        }
        if (list.size() > 32) {
            throw new IllegalArgumentException("At most 32 alarms per signal");
        }
        List<AlarmDefinition> result = new java.util.ArrayList<>();
        for (Object item : list) {
            if (!(item instanceof Map<?, ?> map)) {
                throw new IllegalArgumentException("alarms entries must be objects");
            }
            // The element is known to be a Map, and cast() only changes its static type so alarm()
            // can read it.
            result.add(alarm(cast(map)));
        }
        // TagDef.checkAlarms runs once every alarm has parsed on its own, and sees the whole list;
        // the result is then copied into an unmodifiable list.
        TagDef.checkAlarms(result);
        return List.copyOf(result);
    }

    // The fields an alarm may carry.
    static final Set<String> ALARM_FIELDS = Set.of("id", "name", "enabled", "mode", "setpoint", "bit", "expression",
        "priority", "deadband", "onDelay", "offDelay", "ackMode", "label", "notes", "pipelineIds", "setpointHigh",
        "inclusiveLow", "inclusiveHigh", "displayPath", "ackNotesRequired", "shelvingAllowed", "timestampSource",
        "properties", "clearPipelineIds", "ackPipelineIds");

    /**
     * Reads one alarm: id, name and mode are required; enabled defaults to true, priority to
     * MEDIUM, the deadband to zero and ackMode to MANUAL. The extra settings are gathered into
     * Options.
     */
    static AlarmDefinition alarm(Map<String, Object> json) {
        allowed(json, ALARM_FIELDS);
        Object enabled = json.get("enabled");
        // A JSON null here counts as absent and means enabled, which is looser than the enabled
        // check in tag().
        if (enabled != null && enabled != Json.NULL && !(enabled instanceof Boolean)) {
            throw new IllegalArgumentException("alarm enabled must be a boolean");
        }
        Object bit = json.get("bit");
        Integer bitValue = null;
        if (bit != null && bit != Json.NULL) {
            if (!(bit instanceof BigDecimal number)) {
                throw new IllegalArgumentException("alarm bit must be an integer");
            }
            // A fractional or oversized bit such as 1.5 makes intValueExact throw
            // ArithmeticException, which the public entry points turn into an
            // INVALID_CONFIGURATION failure.
            bitValue = number.intValueExact();
        }
        Object deadband = json.get("deadband");
        String priority = string(json, "priority", false);
        String ackMode = string(json, "ackMode", false);
        return new AlarmDefinition(
            uuid(json, "id", true),
            string(json, "name", true),
            enabled == null || enabled == Json.NULL || (Boolean) enabled,
            AlarmDefinition.Mode.valueOf(string(json, "mode", true)),
            string(json, "setpoint", false),
            bitValue,
            string(json, "expression", false),
            priority == null ? AlarmPriority.MEDIUM : AlarmPriority.valueOf(priority),
            deadband == null || deadband == Json.NULL ? BigDecimal.ZERO : decimal(json, "deadband"),
            duration(json, "onDelay", false),
            duration(json, "offDelay", false),
            ackMode == null ? AlarmDefinition.AckMode.MANUAL : AlarmDefinition.AckMode.valueOf(ackMode),
            string(json, "label", false),
            string(json, "notes", false),
            pipelineIds(json),
            alarmOptions(json));
    }

    /**
     * Reads the less common alarm settings from the same object as alarm(), so their keys must
     * also be in ALARM_FIELDS.
     */
    static AlarmDefinition.Options alarmOptions(Map<String, Object> json) {
        String timestamp = string(json, "timestampSource", false);
        return new AlarmDefinition.Options(
            string(json, "setpointHigh", false),
            flag(json, "inclusiveLow"),
            flag(json, "inclusiveHigh"),
            string(json, "displayPath", false),
            flag(json, "ackNotesRequired"),
            // Shelving defaults on, so absence means allowed.
            (json.get("shelvingAllowed") == null || json.get("shelvingAllowed") == Json.NULL)
                || flag(json, "shelvingAllowed"),
            timestamp == null ? null : AlarmDefinition.TimestampSource.valueOf(timestamp),
            alarmProperties(json),
            pipelineIds(json, "clearPipelineIds"),
            pipelineIds(json, "ackPipelineIds"));
    }

    /**
     * Reads the alarm's property map; every value must be a string and every name an identifier.
     * The result is a TreeMap, so the names come back sorted.
     */
    static Map<String, String> alarmProperties(Map<String, Object> json) {
        Map<String, Object> raw = object(json, "properties", false);
        if (raw == null) {
            return Map.of();
        }
        // At most 32 string values under identifier names.
        if (raw.size() > 32) {
            throw new IllegalArgumentException("An alarm has at most 32 properties");
        }
        // Sorting by name gives the same iteration order for equal property sets, whatever the
        // input order.
        Map<String, String> properties = new TreeMap<>();
        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            if (!(entry.getValue() instanceof String text)) {
                throw new IllegalArgumentException("properties values must be expression strings");
            }
            // Example: "_tag1" and "Zone" pass, while "1zone", "a-b" or a 65-character name are
            // refused.
            if (!entry.getKey().matches("[A-Za-z_][A-Za-z0-9_]{0,63}")) {
                throw new IllegalArgumentException("Alarm property names are identifiers of at most 64 characters");
            }
            properties.put(entry.getKey(), text);
        }
        return properties;
    }

    /**
     * Reads the main pipelineIds list using the shared rules for pipeline lists.
     */
    static List<UUID> pipelineIds(Map<String, Object> json) {
        return pipelineIds(json, "pipelineIds");
    }

    /**
     * Each pipeline list holds at most 4 distinct canonical UUID strings and keeps their
     * first-seen order; a missing key gives an empty list.
     */
    static List<UUID> pipelineIds(Map<String, Object> json, String key) {
        Object raw = json.get(key);
        if (raw == null || raw == Json.NULL) {
            return List.of();
        }
        if (!(raw instanceof List<?> list)) {
            throw new IllegalArgumentException(key + " must be an array");
        }
        if (list.size() > 4) {
            throw new IllegalArgumentException("An alarm names at most 4 pipelines in " + key);
        }
        Set<UUID> ids = new LinkedHashSet<>();
        for (Object item : list) {
            if (!(item instanceof String text)) {
                throw new IllegalArgumentException(key + " entries must be UUID strings");
            }
            // Entries are compared after parsing, so two spellings of one UUID would collide here,
            // but canonical() already refuses every spelling except the lowercase one.
            if (!ids.add(canonical(text, key + " entries"))) {
                throw new IllegalArgumentException(key + " must be unique");
            }
        }
        return List.copyOf(ids);
    }

    /**
     * Unlike uuid(), a parse error is caught here and given a message that names the list.
     */
    private static UUID canonical(String text, String what) {
        UUID id;
        try {
            id = UUID.fromString(text);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(what + " must be canonical UUIDs");
        }
        // UUID.toString is lowercase and fully padded, so an uppercase or unpadded string parses
        // but fails this comparison.
        if (!id.toString().equals(text)) {
            throw new IllegalArgumentException(what + " must be canonical UUIDs");
        }
        return id;
    }

    /**
     * Writes an alarm so that alarm() can read it back: id, name, enabled, mode, priority,
     * deadband, both delays and ackMode are always written, and the optional fields only when set.
     */
    static Map<String, Object> json(AlarmDefinition alarm) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", alarm.id().toString());
        out.put("name", alarm.name());
        out.put("enabled", alarm.enabled());
        out.put("mode", alarm.mode().name());
        if (alarm.setpoint() != null) {
            out.put("setpoint", alarm.setpoint());
        }
        if (alarm.bit() != null) {
            out.put("bit", new BigDecimal(alarm.bit()));
        }
        if (alarm.expression() != null) {
            out.put("expression", alarm.expression());
        }
        out.put("priority", alarm.priority().name());
        // The deadband is written as a plain string without an exponent, which decimal() accepts
        // because it parses strings as well as numbers.
        out.put("deadband", alarm.deadband().toPlainString());
        out.put("onDelay", alarm.onDelay().toString());
        out.put("offDelay", alarm.offDelay().toString());
        out.put("ackMode", alarm.ackMode().name());
        if (alarm.label() != null) {
            out.put("label", alarm.label());
        }
        if (alarm.notes() != null) {
            out.put("notes", alarm.notes());
        }
        if (!alarm.pipelines().isEmpty()) {
            out.put("pipelineIds", alarm.pipelines().stream().map(UUID::toString).toList());
        }
        putOptions(out, alarm.options());
        return out;
    }

    /**
     * Writes only the options that differ from what alarmOptions() assumes for a missing key, so
     * the serialized alarm stays minimal and still round-trips.
     */
    private static void putOptions(Map<String, Object> out, AlarmDefinition.Options options) {
        if (options.setpointHigh() != null) {
            out.put("setpointHigh", options.setpointHigh());
        }
        if (options.inclusiveLow()) {
            out.put("inclusiveLow", true);
        }
        if (options.inclusiveHigh()) {
            out.put("inclusiveHigh", true);
        }
        if (options.displayPath() != null) {
            out.put("displayPath", options.displayPath());
        }
        if (options.ackNotesRequired()) {
            out.put("ackNotesRequired", true);
        }
        // Shelving reads as allowed when the key is absent, so only false needs to be written.
        if (!options.shelvingAllowed()) {
            out.put("shelvingAllowed", false);
        }
        if (options.timestampSource() != AlarmDefinition.TimestampSource.SYSTEM) {
            out.put("timestampSource", options.timestampSource().name());
        }
        if (!options.properties().isEmpty()) {
            out.put("properties", new LinkedHashMap<>(options.properties()));
        }
        if (!options.clearPipelines().isEmpty()) {
            out.put("clearPipelineIds", options.clearPipelines().stream().map(UUID::toString).toList());
        }
        if (!options.ackPipelines().isEmpty()) {
            out.put("ackPipelineIds", options.ackPipelines().stream().map(UUID::toString).toList());
        }
    }

    /**
     * The unchecked cast is confined to this method so that callers do not each need a
     * suppression.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Map<?, ?> map) {
        return (Map<String, Object>) map;
    }

    /**
     * Parses a {type, value} object into a TypedValue, recursing through arrays and structs. The
     * type is required, and the shape of value depends on it.
     */
    public static TypedValue value(Map<String, Object> json) {
        allowed(json, Set.of("type", "value"));
        TypedValue.Kind kind = kind(string(json, "type", true));
        Object raw = json.get("value");
        // NULL and MISSING must carry no value; every other kind requires one, so {"type":"INT32"}
        // is refused with "Value required".
        if (kind == TypedValue.Kind.NULL || kind == TypedValue.Kind.MISSING) {
            if (raw != null && raw != Json.NULL) {
                throw new IllegalArgumentException("Null values carry no data");
            }
            return new TypedValue(kind, null);
        }
        if (raw == null || raw == Json.NULL) {
            throw new IllegalArgumentException("Value required");
        }
        return switch (kind) {
            case BOOLEAN -> {
                if (raw instanceof Boolean b) {
                    yield new TypedValue(TypedValue.Kind.BOOLEAN, b);
                }
                throw new IllegalArgumentException("Expected boolean");
            }
            // STRING and ENUM both need a JSON string; the enum text is not checked against any
            // list here.
            case STRING, ENUM -> new TypedValue(kind, text(raw));
            case BYTES -> {
                String text = text(raw);
                // The base64 text is checked and then kept as the string, not decoded into bytes.
                if (!Values.isBase64(text)) {
                    throw new IllegalArgumentException("Expected base64");
                }
                yield new TypedValue(TypedValue.Kind.BYTES, text);
            }
            case ARRAY -> array(raw);
            case STRUCT -> document(raw);
            // Instant.parse needs an ISO-8601 instant in UTC with a trailing Z; an offset or a
            // bare date throws and is refused.
            case TIMESTAMP -> new TypedValue(TypedValue.Kind.TIMESTAMP, Instant.parse(text(raw)));
            // Accepts a number or numeric string, and toBigIntegerExact refuses any fraction, so
            // 1.5 fails while 2.0 gives 2.
            case DURATION -> new TypedValue(TypedValue.Kind.DURATION,
                new BigDecimal(numberText(raw)).toBigIntegerExact());
            case DECIMAL -> {
                // Values.decimal returns null when the value is outside the range it allows, and
                // that null is reported as out of range.
                TypedValue v = Values.decimal(new BigDecimal(numberText(raw)));
                if (v == null) {
                    throw new IllegalArgumentException("Decimal out of range");
                }
                yield v;
            }
            case FLOAT32, FLOAT64 -> {
                String text = numberText(raw);
                // The three special strings map to the IEEE values; anything else is parsed as a
                // decimal and rounded to the nearest double.
                double result = switch (text) {
                    case "NaN" -> Double.NaN;
                    case "Infinity" -> Double.POSITIVE_INFINITY;
                    case "-Infinity" -> Double.NEGATIVE_INFINITY;
                    default -> new BigDecimal(text).doubleValue();
                };
                // FLOAT32 narrows the parsed double, so a value like 0.1 is stored as the nearest
                // float.
                yield kind == TypedValue.Kind.FLOAT32
                    ? new TypedValue(TypedValue.Kind.FLOAT32, (float) result)
                    : new TypedValue(TypedValue.Kind.FLOAT64, result);
            }
            default -> {
                // The remaining numeric kinds are treated as integers; toBigIntegerExact refuses
                // fractions, and any range check happens outside this method.
                if (Values.isNumeric(kind)) {
                    yield new TypedValue(kind, new BigDecimal(numberText(raw)).toBigIntegerExact());
                }
                throw new IllegalArgumentException("Unsupported value type");
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static TypedValue array(Object raw) {
        // Each element must itself be a typed value object, and a nested array recurses through
        // value().
        if (!(raw instanceof List<?> list)) {
            throw new IllegalArgumentException("Expected an array");
        }
        List<TypedValue> items = new java.util.ArrayList<>(list.size());
        for (Object item : list) {
            items.add(nested(item));
        }
        return new TypedValue(TypedValue.Kind.ARRAY, items);
    }

    @SuppressWarnings("unchecked")
    private static TypedValue document(Object raw) {
        // Struct members keep their input order here, while json(TypedValue) writes them sorted by
        // name.
        if (!(raw instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("Expected an object");
        }
        Map<String, TypedValue> fields = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            fields.put((String) entry.getKey(), nested(entry.getValue()));
        }
        return new TypedValue(TypedValue.Kind.STRUCT, fields);
    }

    /**
     * Shared by arrays and structs: every nested item must be a {type, value} object, and is
     * parsed again by value().
     */
    private static TypedValue nested(Object item) {
        if (!(item instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("Array elements and document members are typed values");
        }
        return value(cast(map));
    }

    /**
     * Writes a TypedValue in the shape value() reads: the type name plus a value whose JSON form
     * depends on the kind.
     */
    public static Map<String, Object> json(TypedValue value) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", value.type().name());
        Object data = value.data();
        Object jsonValue = switch (value.type()) {
            case BOOLEAN -> data;
            case ARRAY -> ((List<TypedValue>) data).stream().map(TagCodec::json).toList();
            case STRUCT -> {
                // A TreeMap sorts the member names so that equal structs serialize identically.
                Map<String, Object> fields = new TreeMap<>();
                ((Map<String, TypedValue>) data).forEach((k, v) -> fields.put(k, json(v)));
                yield fields;
            }
            case FLOAT32, FLOAT64 -> {
                double d = ((Number) data).doubleValue();
                // Finite floats become JSON numbers built from the value's own text; NaN and the
                // infinities become "NaN", "Infinity" and "-Infinity" strings, which value() maps
                // back.
                yield Double.isFinite(d) ? new BigDecimal(data.toString()) : data.toString();
            }
            // NULL and MISSING write the JSON null marker, which value() requires for these kinds.
            case NULL, MISSING -> Json.NULL;
            // Integer kinds up to 32 bits are written as JSON numbers.
            case INT8, UINT8, INT16, UINT16, INT32, UINT32 ->
                new BigDecimal((BigInteger) data);
            // Every other kind, wider integers included, is written using Values.text; value()
            // reads numbers through numberText, which accepts strings as well.
            default -> Values.text(value);
        };
        out.put("value", jsonValue);
        return out;
    }

    /**
     * Serializes a tag definition to JSON.
     */
    public static String write(TagDef tag) {
        // Serializes a tag in the key order that tag() lists; optional parts are left out when
        // null or empty, so they read back as null or empty.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("providerId", tag.providerId().toString());
        if (tag.folderId() != null) {
            out.put("folderId", tag.folderId().toString());
        }
        out.put("name", tag.name());
        out.put("dataType", tag.dataType().name());
        if (tag.elementType() != null) {
            out.put("elementType", tag.elementType().name());
        }
        out.put("source", json(tag.source()));
        if (tag.groupId() != null) {
            out.put("groupId", tag.groupId().toString());
        }
        // enabled and access are always written, even at their defaults of true and READ_WRITE.
        out.put("enabled", tag.enabled());
        out.put("access", tag.access().name());
        if (tag.unit() != null) {
            out.put("unit", tag.unit());
        }
        if (tag.scale() != null) {
            out.put("scale", json(tag.scale()));
        }
        if (tag.history() != null) {
            Map<String, Object> history = new LinkedHashMap<>();
            history.put("enabled", tag.history().enabled());
            if (tag.history().storeId() != null) {
                history.put("storeId", tag.history().storeId().toString());
            }
            history.put("mode", tag.history().mode().name());
            // The history mode and deadband are always written, although history() would default
            // them to CHANGE and zero.
            history.put("deadband", tag.history().deadband().toPlainString());
            if (tag.history().maxInterval() != null) {
                history.put("maxInterval", tag.history().maxInterval().toString());
            }
            out.put("history", history);
        }
        if (!tag.alarms().isEmpty()) {
            out.put("alarms", tag.alarms().stream().map(TagCodec::json).toList());
        }
        if (tag.writeLimits() != null) {
            out.put("writeLimits", json(tag.writeLimits()));
        }
        if (tag.deadband() != null) {
            out.put("deadband", json(tag.deadband()));
        }
        if (tag.display() != null) {
            out.put("display", json(tag.display()));
        }
        if (tag.security() != null) {
            out.put("security", json(tag.security()));
        }
        return Json.write(out);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Map<String, Object> json(TagDef.Source value) {
        Map<String, Object> source = new LinkedHashMap<>();
        // The pattern switch has no default branch, so the compiler requires these cases to cover
        // every TagDef.Source subtype.
        switch (value) {
            case TagDef.DeviceSource d -> {
                source.put("kind", "DEVICE");
                source.put("connectionId", d.connectionId().toString());
                source.put("address", d.address());
            }
            case TagDef.MemorySource m -> {
                source.put("kind", "MEMORY");
                source.put("initial", json(m.initial()));
                source.put("persistent", m.persistent());
            }
            case TagDef.ExpressionSource e -> {
                source.put("kind", "EXPRESSION");
                source.put("expression", e.expression());
                // When execution is left out, source() reads it back as EVENT_DRIVEN.
                if (e.execution() == TagDef.ExpressionSource.Execution.FIXED_RATE) {
                    source.put("execution", e.execution().name());
                }
                if (e.condition() != null) {
                    source.put("condition", e.condition().json());
                }
            }
            case TagDef.ReferenceSource r -> {
                source.put("kind", "REFERENCE");
                if (r.targetId() != null) {
                    source.put("targetId", r.targetId().toString());
                }
                if (r.targetPath() != null) {
                    source.put("targetPath", r.targetPath());
                }
            }
            case TagDef.DerivedSource d -> {
                source.put("kind", "DERIVED");
                if (d.sourceId() != null) {
                    source.put("sourceId", d.sourceId().toString());
                }
                if (d.sourcePath() != null) {
                    source.put("sourcePath", d.sourcePath());
                }
                source.put("read", d.read());
                if (d.write() != null) {
                    source.put("write", d.write());
                }
            }
            case TagDef.QuerySource q -> {
                source.put("kind", "QUERY");
                source.put("queryId", q.queryId().toString());
                if (!q.params().isEmpty()) {
                    source.put("params", new LinkedHashMap<>(q.params()));
                }
            }
            case TagDef.SystemSource s -> {
                source.put("kind", "SYSTEM");
                source.put("metric", s.metric());
            }
        }
        return source;
    }

    /**
     * The deadband value is written as a plain string, which decimal() reads back on parsing.
     */
    static Map<String, Object> json(TagDef.Deadband deadband) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("mode", deadband.mode().name());
        out.put("value", deadband.value().toPlainString());
        return out;
    }

    /**
     * Writes only the display fields that are set; engLow and engHigh go out as BigDecimal because
     * number() accepts only numbers.
     */
    static Map<String, Object> json(SignalDescriptor.Display display) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (display.engLow() != null) {
            out.put("engLow", BigDecimal.valueOf(display.engLow()));
        }
        if (display.engHigh() != null) {
            out.put("engHigh", BigDecimal.valueOf(display.engHigh()));
        }
        if (display.format() != null) {
            out.put("format", display.format());
        }
        if (display.documentation() != null) {
            out.put("documentation", display.documentation());
        }
        if (display.tooltip() != null) {
            out.put("tooltip", display.tooltip());
        }
        return out;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static Map<String, Object> json(SignalDescriptor.Security security) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Sorted, so equal role sets always serialize identically regardless of set iteration order.
        out.put("readRoles", new java.util.ArrayList(new TreeSet(security.readRoles())));
        out.put("writeRoles", new java.util.ArrayList(new TreeSet(security.writeRoles())));
        return out;
    }

    /**
     * A provider that is not remote is written with its name alone; reading that back gives kind
     * LOCAL and no remote block.
     */
    public static String write(TagProviderDef provider) {
        if (!provider.isRemote()) {
            // Map.of gives an immutable single-entry map, which is enough because only the name is
            // written.
            return Json.write(Map.of("name", provider.name()));
        }
        TagProviderDef.Remote remote = provider.remote();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", provider.name());
        out.put("kind", provider.kind().name());
        Map<String, Object> body = new LinkedHashMap<>();
        // A remote provider writes every remote field, defaults included, so remote() reads the
        // block back without relying on its defaults.
        body.put("linkId", remote.linkId().toString());
        body.put("providerId", remote.providerId().toString());
        Map<String, Object> alarms = new LinkedHashMap<>();
        alarms.put("enabled", remote.alarmsEnabled());
        alarms.put("mode", remote.alarmMode().name());
        body.put("alarms", alarms);
        // The history policy is always written out explicitly.
        body.put("history", Map.of("enabled", remote.historyEnabled()));
        out.put("remote", body);
        return Json.write(out);
    }

    /**
     * Writes a folder in the key order that folder() accepts; a null parentId or security is left
     * out and reads back as null.
     */
    public static String write(FolderDef folder) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("providerId", folder.providerId().toString());
        if (folder.parentId() != null) {
            out.put("parentId", folder.parentId().toString());
        }
        out.put("name", folder.name());
        if (folder.security() != null) {
            out.put("security", json(folder.security()));
        }
        return Json.write(out);
    }

    /**
     * Writes a group, leaving out DIRECT mode and false options because group() defaults to
     * exactly those values.
     */
    public static String write(TagGroupDef group) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", group.name());
        out.put("rate", group.rate().toString());
        if (group.mode() != TagGroupDef.Mode.DIRECT) {
            out.put("mode", group.mode().name());
        }
        if (group.slowRate() != null) {
            out.put("slowRate", group.slowRate().toString());
        }
        if (group.condition() != null) {
            out.put("condition", group.condition());
        }
        if (group.oneShot()) {
            out.put("oneShot", true);
        }
        if (group.optimisticWrites()) {
            out.put("optimisticWrites", true);
        }
        if (group.readAfterWrite()) {
            out.put("readAfterWrite", true);
        }
        return Json.write(out);
    }

    /**
     * Refuses the first key that is not in the given set; only the direct keys of this object are
     * checked, never nested ones.
     */
    static void allowed(Map<String, Object> json, Set<String> keys) {
        for (String key : json.keySet()) {
            if (!keys.contains(key)) {
                throw new IllegalArgumentException("Unknown property " + key);
            }
        }
    }

    /**
     * Parses a data type name, refusing anything else with the full list of accepted names.
     */
    static TypedValue.Kind kind(String name) {
        // Example: "INT33" is refused with a message listing every Kind constant. A null name
        // makes valueOf throw NullPointerException, which is caught to give the missing-type
        // message.
        try {
            return TypedValue.Kind.valueOf(name);
        } catch (IllegalArgumentException | NullPointerException unknown) {
            throw new IllegalArgumentException(
                (name == null ? "A data type is missing" : "\"" + name + "\" is not a data type")
                    + "; one of "
                    + Arrays.stream(TypedValue.Kind.values()).map(Enum::name).collect(Collectors.joining(", ")));
        }
    }

    /**
     * Absence and JSON null are treated alike: refused when required, null otherwise. A number
     * where a string is expected is refused and never converted.
     */
    static String string(Map<String, Object> json, String key, boolean required) {
        Object value = json.get(key);
        if (value == null || value == Json.NULL) {
            if (required) {
                throw new IllegalArgumentException(key + " is required");
            }
            return null;
        }
        if (value instanceof String s) {
            return s;
        }
        throw new IllegalArgumentException(key + " must be a string");
    }

    /**
     * UUID.fromString errors are not caught here; they propagate and become failures at the public
     * entry point.
     */
    static UUID uuid(Map<String, Object> json, String key, boolean required) {
        String text = string(json, key, required);
        if (text == null) {
            return null;
        }
        UUID id = UUID.fromString(text);
        // Only the lowercase, fully padded form is accepted. Example: "0-0-0-0-1" parses, but it
        // prints as "00000000-0000-0000-0000-000000000001", so it is refused.
        if (!id.toString().equals(text)) {
            throw new IllegalArgumentException(key + " must be a canonical UUID");
        }
        return id;
    }

    /**
     * Reads an ISO-8601 duration such as "PT30S"; a malformed one makes Duration.parse throw, and
     * the body is refused.
     */
    static Duration duration(Map<String, Object> json, String key, boolean required) {
        String text = string(json, key, required);
        return text == null ? null : Duration.parse(text);
    }

    /**
     * Accepts a JSON number or a numeric string; a string like "abc" throws NumberFormatException,
     * and absence or JSON null is refused as "must be a number".
     */
    static BigDecimal decimal(Map<String, Object> json, String key) {
        Object value = json.get(key);
        if (value instanceof BigDecimal d) {
            return d;
        }
        if (value instanceof String s) {
            return new BigDecimal(s);
        }
        throw new IllegalArgumentException(key + " must be a number");
    }

    /**
     * Returns the nested object as a map; absence and JSON null count as unset, and arrays or
     * scalars are refused.
     */
    static Map<String, Object> object(Map<String, Object> json, String key, boolean required) {
        Object value = json.get(key);
        if (value == null || value == Json.NULL) {
            if (required) {
                throw new IllegalArgumentException(key + " is required");
            }
            return null;
        }
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException(key + " must be an object");
        }
        return (Map<String, Object>) value;
    }

    /**
     * Only a JSON string is accepted; numbers and booleans are refused, with no conversion.
     */
    static String text(Object raw) {
        if (raw instanceof String s) {
            return s;
        }
        throw new IllegalArgumentException("Expected string");
    }

    /**
     * toPlainString avoids an exponent, so 1E+3 becomes "1000"; strings pass through, which
     * carries the special float names and numbers written as text.
     */
    static String numberText(Object raw) {
        if (raw instanceof BigDecimal d) {
            return d.toPlainString();
        }
        if (raw instanceof String s) {
            return s;
        }
        throw new IllegalArgumentException("Expected number");
    }

    /**
     * A Failure passes through unchanged, and any other exception is wrapped; one with no message
     * uses its class name, for example "Invalid tag resource: NullPointerException".
     */
    static Failure invalid(RuntimeException ex) {
        if (ex instanceof Failure failure) {
            return failure;
        }
        String message = ex.getMessage();
        return new Failure(Failure.Code.INVALID_CONFIGURATION,
            "Invalid tag resource: " + (message == null ? ex.getClass().getSimpleName() : message));
    }
}
