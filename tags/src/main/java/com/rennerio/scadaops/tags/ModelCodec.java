/*
 * Parses and validates JSON text for type definitions, instances and override layers into Models
 * records, and writes an instance back out as JSON. The entry points are type and instance. Each
 * parses raw text with Json.object, refuses unknown keys and checks every field through TagCodec
 * helpers and the local check methods. Any RuntimeException is turned into a Failure by invalid.
 * Member entries, override layers and nested maps are deep-copied into unmodifiable collections by
 * freeze, and thaw gives a mutable deep copy back. Checking stops at the first broken rule, so no
 * partial result is ever returned.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmDefinition;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.ParameterDef;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/** Canonical JSON forms of type, instance and override resources. */
final class ModelCodec {

    /**
     * The private constructor leaves the class as a holder of static methods only.
     */
    private ModelCodec() {}

    /** The type definition, cross-field checked: no duplicate parameter, id or member path. */
    static Models.TypeDef type(String raw) {
        // Every RuntimeException raised below leaves through invalid, so a caller sees one Failure
        // whose message is prefixed "Invalid type resource: ".
        try {
            Map<String, Object> json = Json.object(raw);
            // Any key outside this set throws. Keys that are absent are accepted here and judged
            // one by one below.
            TagCodec.allowed(json, Set.of(
                    "providerId", "name", "parentTypeId", "description",
                    "parameters", "members", "parameterDefaults", "overrides"));

            String description = TagCodec.string(json, "description", false);
            checkDescription(description);

            List<ParameterDef> parameters = new ArrayList<>();
            // Names go into a set, so the second declaration of a name throws, while the list
            // keeps the declarations in document order.
            Set<String> parameterNames = new HashSet<>();
            for (Object item : list(json.get("parameters"), "parameters")) {
                Map<String, Object> parameter = map(item, "parameters entries");
                ParameterDef def = parameter(parameter);
                if (!parameterNames.add(def.name())) {
                    throw new IllegalArgumentException("Duplicate parameter " + def.name());
                }
                parameters.add(def);
            }
            // The count is checked only after the loop, so with 65 entries a malformed or
            // duplicate entry is reported before the count limit is.
            if (parameters.size() > 64) {
                throw new IllegalArgumentException("At most 64 parameters per type");
            }

            List<Models.MemberDef> members = new ArrayList<>();
            Set<UUID> memberIds = new HashSet<>();
            Set<String> memberPaths = new HashSet<>();
            List<Object> memberEntries = list(json.get("members"), "members");
            // Unlike the parameter count, the member count is checked before any entry is parsed.
            if (memberEntries.size() > 1000) {
                throw new IllegalArgumentException("At most 1000 members per type");
            }
            for (Object item : memberEntries) {
                Models.MemberDef member = member(map(item, "members entries"));
                // Ids and paths are tracked in separate sets: a repeated id throws even when the
                // paths differ, and a repeated relativePath throws even when the ids differ.
                if (!memberIds.add(member.id())) {
                    throw new IllegalArgumentException("Duplicate member id " + member.id());
                }
                if (!memberPaths.add(member.relativePath())) {
                    throw new IllegalArgumentException("Duplicate member " + member.relativePath());
                }
                members.add(member);
            }

            // A LinkedHashMap keeps the defaults in document order.
            Map<String, TypedValue> defaults = new LinkedHashMap<>();
            Map<String, Object> parameterDefaults = TagCodec.object(json, "parameterDefaults", false);
            if (parameterDefaults != null) {
                for (var entry : parameterDefaults.entrySet()) {
                    // Each key must match the checkIdentifier pattern, and each value must parse
                    // as a typed value of one of the PARAMETER_KINDS.
                    checkIdentifier(entry.getKey(), "parameterDefaults key");
                    TypedValue value = TagCodec.value(map(entry.getValue(), "parameterDefaults values"));
                    if (!Models.PARAMETER_KINDS.contains(value.type())) {
                        throw new IllegalArgumentException(
                                "Unsupported default type " + value.type());
                    }
                    defaults.put(entry.getKey(), value);
                }
            }

            // The scalar fields are read last, so a missing providerId or name is reported only
            // after the parameters, members and defaults have passed. parentTypeId is optional and
            // may be null.
            return new Models.TypeDef(
                    TagCodec.uuid(json, "providerId", true),
                    TagCodec.string(json, "name", true),
                    TagCodec.uuid(json, "parentTypeId", false),
                    description,
                    parameters,
                    members,
                    defaults,
                    overrides(TagCodec.object(json, "overrides", false)));
        } catch (RuntimeException ex) {
            throw invalid("type", ex);
        }
    }

    /**
     * A parameter must have an identifier name that is not in BUILT_INS and a type from
     * PARAMETER_KINDS. It must also have exactly one of required=true and a non-null default.
     */
    private static ParameterDef parameter(Map<String, Object> json) {
        TagCodec.allowed(json, Set.of("name", "type", "connection", "default", "required", "description"));
        String name = TagCodec.string(json, "name", true);
        checkIdentifier(name, "Parameter name");
        if (Models.BUILT_INS.contains(name)) {
            throw new IllegalArgumentException(
                    name + " is a built-in parameter and cannot be declared");
        }
        TypedValue.Kind type = TagCodec.kind(TagCodec.string(json, "type", true));
        if (!Models.PARAMETER_KINDS.contains(type)) {
            throw new IllegalArgumentException("Unsupported parameter type " + type);
        }
        // flag treats a missing key and a JSON null alike as false.
        boolean connection = flag(json, "connection");
        boolean required = flag(json, "required");

        Map<String, Object> rawDefault = TagCodec.object(json, "default", false);
        TypedValue defaultValue = rawDefault == null ? null : TagCodec.value(rawDefault);
        // A NULL-kind default counts as no default. So required=false with a null default fails
        // the check below, just as an absent default would.
        if (defaultValue != null && defaultValue.type() == TypedValue.Kind.NULL) {
            defaultValue = null;
        }
        // The check needs the two to differ. For example, required=true plus a default gives
        // true==true and throws, and required=false with no default gives false==false and also
        // throws.
        if (required == (defaultValue != null)) {
            throw new IllegalArgumentException(
                    "Parameter " + name + " must be either required or have a default");
        }
        if (defaultValue != null) {
            if (defaultValue.type() != type) {
                throw new IllegalArgumentException("Default of " + name + " must be " + type);
            }
            // A connection parameter's default must be a canonical UUID.
            if (connection) {
                // The cast assumes the data of a connection default is a String. If it is not, the
                // ClassCastException still leaves type through invalid as a Failure.
                canonicalUuid((String) defaultValue.data(), name);
            }
        }
        String description = TagCodec.string(json, "description", false);
        checkDescription(description);
        return new ParameterDef(name, type, connection, defaultValue, required, description);
    }

    private static Models.MemberDef member(Map<String, Object> json) {
        // The id, name and folder are read before the branch, so nested and signal members share
        // the same rules for them.
        UUID id = TagCodec.uuid(json, "id", true);
        String name = TagCodec.string(json, "name", true);
        String folder = folder(json.get("folder"));

        Map<String, Object> instanceOf = TagCodec.object(json, "instanceOf", false);
        // The presence of instanceOf alone selects the nested branch, and each branch allows a
        // different set of fields.
        if (instanceOf != null) {
            // A nested member: a type reference with optional parameter bindings.
            TagCodec.allowed(json, Models.NESTED_FIELDS);
            TagCodec.allowed(instanceOf, Set.of("typeId", "parameters"));
            UUID typeId = TagCodec.uuid(instanceOf, "typeId", true);
            Map<String, Object> parameters = TagCodec.object(instanceOf, "parameters", false);
            if (parameters != null) {
                // Nested parameter bindings must be identifier keys mapped to text.
                checkParameterTexts(parameters);
            }
            checkDescription(TagCodec.string(json, "description", false));
            // A nested member has no data type and keeps its type id. The whole entry is frozen,
            // so later readers see the original fields unchanged.
            return new Models.MemberDef(
                    id, name, folder, null, typeId, freeze(json));
        }

        TagCodec.allowed(json, Models.SIGNAL_FIELDS);
        TypedValue.Kind dataType = TagCodec.kind(TagCodec.string(json, "dataType", true));
        // Only TagDef.DATA_TYPES are accepted for a signal member.
        if (!TagDef.DATA_TYPES.contains(dataType)) {
            throw new IllegalArgumentException("Unsupported member data type " + dataType);
        }
        String elementType = TagCodec.string(json, "elementType", false);
        TagDef.checkElementType(dataType, elementType == null ? null : TagCodec.kind(elementType));
        // A member must have a source. checkSignalFields alone would accept a missing one, because
        // override layers may omit it.
        if (json.get("source") == null || json.get("source") == Json.NULL) {
            throw new IllegalArgumentException("source is required");
        }
        checkSignalFields(json, dataType);
        // A signal member records its data type and leaves the nested type id null.
        return new Models.MemberDef(id, name, folder, dataType, null, freeze(json));
    }

    /** The signal fields shared by members and overrides, validated wholesale. */
    private static void checkSignalFields(Map<String, Object> json, TypedValue.Kind signalKind) {
        // signalKind is null on the override path, and then checkSource and checkWriteLimits skip
        // the rules that depend on a data type.
        Object source = json.get("source");
        if (source != null) {
            checkSource(map(source, "source"), signalKind);
        }
        // Several calls here are made only to validate. Their results are discarded, and a
        // malformed value throws.
        TagCodec.uuid(json, "groupId", false);
        Object enabled = json.get("enabled");
        if (enabled != null && !(enabled instanceof Boolean)) {
            throw new IllegalArgumentException("enabled must be a boolean");
        }
        String access = TagCodec.string(json, "access", false);
        if (access != null) {
            // valueOf throws IllegalArgumentException for any text that is not exactly the name of
            // a TagDef.Access constant, including a name in different case.
            TagDef.Access.valueOf(access);
        }
        TagCodec.string(json, "unit", false);
        TagCodec.scale(TagCodec.object(json, "scale", false));
        TagCodec.history(TagCodec.object(json, "history", false));
        // Write limits are checked after the source, so by this point any source present has
        // already been checked to be an object.
        checkWriteLimits(json, signalKind);
        TagCodec.rules(TagCodec.object(json, "rules", false), signalKind);
        TagCodec.deadband(TagCodec.object(json, "deadband", false));
        TagDef.checkDisplay(TagCodec.display(TagCodec.object(json, "display", false)));
        TagDef.checkSecurity(TagCodec.security(TagCodec.object(json, "security", false)));
        checkDescription(TagCodec.string(json, "description", false));
        Object alarms = json.get("alarms");
        // alarms may be absent or a JSON null. Any other value must be an array.
        if (alarms != null && alarms != Json.NULL) {
            checkAlarms(list(alarms, "alarms"));
        }
    }

    private static void checkWriteLimits(Map<String, Object> json, TypedValue.Kind signalKind) {
        // The limits are always parsed, but the numeric and source-kind rules below apply only
        // when a data type is known. In an override layer, any well-formed limits pass.
        SignalDescriptor.WriteLimits limits =
                TagCodec.writeLimits(TagCodec.object(json, "writeLimits", false));
        if (limits == null || signalKind == null) {
            return;
        }
        if (!Values.isNumeric(signalKind)) {
            throw new IllegalArgumentException("Write limits require a numeric data type");
        }
        // On the member path a non-null source is guaranteed by member, so map gets an object
        // here.
        Map<String, Object> source = map(json.get("source"), "source");
        // For example, limits on an EXPRESSION source throw even when the data type is numeric.
        if (!"MEMORY".equals(source.get("kind")) && !"DEVICE".equals(source.get("kind"))) {
            throw new IllegalArgumentException(
                    "Write limits apply to memory and device members only");
        }
    }

    private static void checkSource(Map<String, Object> json, TypedValue.Kind signalKind) {
        // kind is required and selects the branch. Each branch refuses keys outside its own set,
        // and an unknown kind throws in the default arm.
        String kind = TagCodec.string(json, "kind", true);
        switch (kind) {
            case "MEMORY" -> {
                // Without a data type (an override layer) the shape is checked generically.
                if (signalKind != null) {
                    TagCodec.source(json, signalKind);
                } else {
                    // In override layers only the key names, an optional parseable initial value
                    // and a boolean persistent are checked. No data type is present to compare the
                    // initial value with.
                    TagCodec.allowed(json, Set.of("kind", "initial", "persistent"));
                    Map<String, Object> initial = TagCodec.object(json, "initial", false);
                    if (initial != null) {
                        TagCodec.value(initial);
                    }
                    Object persistent = json.get("persistent");
                    if (persistent != null && !(persistent instanceof Boolean)) {
                        throw new IllegalArgumentException("persistent must be a boolean");
                    }
                }
            }
            case "DEVICE" -> {
                // A connection id carrying a template marker is not checked as a UUID.
                TagCodec.allowed(json, Set.of("kind", "connectionId", "address"));
                String connection = TagCodec.string(json, "connectionId", true);
                // Any '{' anywhere in the text skips the UUID check. For example, "{conn}" passes,
                // and so does any text that contains a brace.
                if (connection.indexOf('{') < 0) {
                    canonicalUuid(connection, "connectionId");
                }
                String address = TagCodec.string(json, "address", true);
                // The address length counts UTF-16 chars, as String.length does, and must be
                // between 1 and 1024.
                if (address.isEmpty() || address.length() > 1024) {
                    throw new IllegalArgumentException(
                            "Device address must be 1 to 1024 characters");
                }
            }
            case "EXPRESSION" -> {
                TagCodec.allowed(json, Set.of("kind", "expression", "execution", "condition"));
                checkExpressionText(TagCodec.string(json, "expression", true), "Expression");
                String execution = TagCodec.string(json, "execution", false);
                if (execution != null) {
                    TagDef.ExpressionSource.Execution.valueOf(execution);
                }
                Map<String, Object> condition = TagCodec.object(json, "condition", false);
                if (condition != null) {
                    // Conditions.parse is called only to reject a malformed condition, and its
                    // result is discarded.
                    Conditions.parse(condition);
                }
            }
            case "REFERENCE" -> {
                TagCodec.allowed(json, Set.of("kind", "targetId", "targetPath"));
                // REFERENCE and DERIVED share checkTarget. DERIVED also requires a read expression
                // and allows an optional write expression.
                checkTarget(json, "targetId", "targetPath");
            }
            case "DERIVED" -> {
                TagCodec.allowed(json, Set.of("kind", "sourceId", "sourcePath", "read", "write"));
                checkTarget(json, "sourceId", "sourcePath");
                checkExpressionText(TagCodec.string(json, "read", true), "Derived read expression");
                String write = TagCodec.string(json, "write", false);
                if (write != null) {
                    checkExpressionText(write, "Derived write expression");
                }
            }
            case "QUERY" -> {
                TagCodec.allowed(json, Set.of("kind", "queryId", "params"));
                templatedId(TagCodec.string(json, "queryId", true), "queryId");
                Map<String, Object> params = TagCodec.object(json, "params", false);
                if (params != null) {
                    for (var entry : params.entrySet()) {
                        // Each params value must be a string and is checked as expression text. A
                        // number, boolean or JSON null throws.
                        if (entry.getValue() instanceof String text) {
                            checkExpressionText(text, "Query parameter " + entry.getKey());
                        } else {
                            throw new IllegalArgumentException("params values must be expression strings");
                        }
                    }
                }
            }
            default -> throw new IllegalArgumentException("Unknown source kind " + kind);
        }
    }

    private static void checkTarget(Map<String, Object> json, String idField, String pathField) {
        String id = TagCodec.string(json, idField, false);
        String path = TagCodec.string(json, pathField, false);
        // The check throws when both fields are null or both are present. For example, {targetId,
        // targetPath} throws, and so does {} with neither.
        if ((id == null) == (path == null)) {
            throw new IllegalArgumentException("Exactly one of " + idField + " and " + pathField + " is required");
        }
        if (id != null) {
            templatedId(id, idField);
        } else if (!path.startsWith("./") && !path.startsWith("../")) {
            throw new IllegalArgumentException(pathField + " must start with ./ or ../");
        }
    }

    /** Checks a reference as a canonical UUID unless it carries a {@code {name}} template marker. */
    private static void templatedId(String value, String field) {
        // This is the same rule as for the DEVICE connectionId: any '{' skips the check, and every
        // other value must be a canonical UUID.
        if (value.indexOf('{') < 0) {
            canonicalUuid(value, field);
        }
    }

    private static void checkExpressionText(String value, String what) {
        // isBlank rejects whitespace-only text, so "   " fails even though its length is 3.
        if (value.isBlank() || value.length() > 4096) {
            throw new IllegalArgumentException(
                    what + " must be 1 to 4096 characters");
        }
    }

    private static void checkAlarms(List<Object> alarms) {
        // The cap of 32 is checked before any entry is parsed.
        if (alarms.size() > 32) {
            throw new IllegalArgumentException(
                    "At most 32 alarms per signal");
        }
        // Ids and names must each be unique within this signal's alarm list only, not across
        // signals.
        Set<UUID> ids = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (Object item : alarms) {
            Map<String, Object> alarm = map(item, "alarms entries");
            TagCodec.allowed(alarm, TagCodec.ALARM_FIELDS);
            if (!ids.add(TagCodec.uuid(alarm, "id", true))) {
                throw new IllegalArgumentException("Duplicate alarm id");
            }
            if (!names.add(TagCodec.string(alarm, "name", true))) {
                throw new IllegalArgumentException("Duplicate alarm name");
            }
            // mode must be exactly the name of an AlarmDefinition.Mode constant.
            AlarmDefinition.Mode.valueOf(TagCodec.string(alarm, "mode", true));
            for (String field : List.of("setpoint", "expression", "label", "notes")) {
                // These optional fields are only checked to be strings when they are present.
                TagCodec.string(alarm, field, false);
            }
            TagCodec.pipelineIds(alarm);
            TagCodec.alarmOptions(alarm);
            Object deadband = alarm.get("deadband");
            // A deadband may be a string or a number parsed as BigDecimal. The text of a string
            // deadband is not checked here.
            if (deadband != null && deadband != Json.NULL
                    && !(deadband instanceof String) && !(deadband instanceof BigDecimal)) {
                throw new IllegalArgumentException("alarm deadband must be a decimal string");
            }
        }
    }

    /**
     * Override keys are {@code /}-separated paths of canonical member ids, at most
     * eight segments deep.
     */
    static Map<String, Map<String, Object>> overrides(Map<String, Object> json) {
        if (json == null) {
            // A missing overrides object gives an empty immutable map.
            return Map.of();
        }
        if (json.size() > 1000) {
            throw new IllegalArgumentException(
                    "At most 1000 overrides");
        }
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (var entry : json.entrySet()) {
            String path = entry.getKey();
            // The limit of -1 keeps empty segments, so "a/" or "a//b" yields an empty segment that
            // fails canonicalUuid instead of being dropped. For example, "id1/id2" gives two
            // segments, and each must be canonical.
            String[] segments = path.split("/", -1);
            // Nine or more segments throw, so eight is the deepest path allowed.
            if (segments.length > 8) {
                throw new IllegalArgumentException("Override path too deep: " + path);
            }
            for (String segment : segments) {
                canonicalUuid(segment, "override key");
            }
            // Each value is checked as a layer by patch, and the result keeps document order.
            result.put(path, patch(map(entry.getValue(), "override values")));
        }
        return result;
    }

    /** One override layer, validated and returned frozen. */
    static Map<String, Object> patch(Map<String, Object> json) {
        TagCodec.allowed(json, Models.PATCH_FIELDS);
        // source, enabled and access cannot be cleared.
        if (json.containsKey("source") && json.get("source") == Json.NULL) {
            throw new IllegalArgumentException("source cannot be cleared");
        }
        if (json.get("enabled") == Json.NULL) {
            throw new IllegalArgumentException("enabled cannot be cleared");
        }
        if (json.get("access") == Json.NULL) {
            throw new IllegalArgumentException("access cannot be cleared");
        }
        if (json.containsKey("folder")) {
            // folder is checked only when the key is present. An explicit null passes and means
            // the type's root.
            folder(json.get("folder"));
        }
        checkSignalFields(json, null); // an override carries no data type
        Object parameters = json.get("parameters");
        if (parameters != null) {
            // Layer parameters follow the same text-only rule as the bindings of nested members.
            checkParameterTexts(map(parameters, "parameters"));
        }
        // The layer comes back unmodifiable, so a caller that wants to edit it must thaw it first.
        return freeze(json);
    }

    /** The instance resource. */
    static Models.InstanceDef instance(String raw) {
        // A failure here carries the prefix "Invalid instance resource: ".
        try {
            Map<String, Object> json = Json.object(raw);
            TagCodec.allowed(json, Set.of(
                    "providerId", "folderId", "name", "typeId", "enabled", "parameters", "overrides", "metadata", "generated"));
            // Both calls are made only to validate metadata and generated, and their results are
            // not kept in the InstanceDef.
            NodeMetadata.of(json);
            Templates.generated(json);
            Object enabled = json.get("enabled");
            // A JSON null for enabled is not a Boolean, so it throws here instead of falling back
            // to the default.
            if (enabled != null && !(enabled instanceof Boolean)) {
                throw new IllegalArgumentException("enabled must be a boolean");
            }
            Map<String, Object> parameters = new LinkedHashMap<>();
            Map<String, Object> raw_parameters = TagCodec.object(json, "parameters", false);
            if (raw_parameters != null) {
                for (var entry : raw_parameters.entrySet()) {
                    checkIdentifier(entry.getKey(), "Parameter name");
                    Object value = entry.getValue();
                    // Values must be scalars: strings, numbers parsed as BigDecimal, or booleans.
                    // A JSON null, an object or an array throws.
                    if (!(value instanceof String)
                            && !(value instanceof BigDecimal)
                            && !(value instanceof Boolean)) {
                        throw new IllegalArgumentException(
                                "Parameter " + entry.getKey() + " must be a string, number or boolean");
                    }
                    parameters.put(entry.getKey(), value);
                }
            }
            // enabled defaults to true when absent, and folderId may be null.
            return new Models.InstanceDef(
                    TagCodec.uuid(json, "providerId", true),
                    TagCodec.uuid(json, "folderId", false),
                    TagCodec.string(json, "name", true),
                    TagCodec.uuid(json, "typeId", true),
                    enabled == null || (Boolean) enabled,
                    parameters,
                    overrides(TagCodec.object(json, "overrides", false)));
        } catch (RuntimeException ex) {
            throw invalid("instance", ex);
        }
    }

    /**
     * Builds the JSON object in a fixed key order: providerId, folderId, name, typeId, enabled,
     * parameters, overrides.
     */
    static String write(Models.InstanceDef instance) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("providerId", instance.providerId().toString());
        // folderId is left out when null, and overrides when empty, while enabled and parameters
        // are always written.
        if (instance.folderId() != null) {
            out.put("folderId", instance.folderId().toString());
        }
        out.put("name", instance.name());
        out.put("typeId", instance.typeId().toString());
        out.put("enabled", instance.enabled());
        // Copying into a TreeMap sorts the parameter keys, so the same parameters give the same
        // text whatever their insertion order.
        out.put("parameters", new TreeMap<>(instance.parameters()));
        if (!instance.overrides().isEmpty()) {
            out.put("overrides", instance.overrides());
        }
        return Json.write(out);
    }

    /**
     * A member folder path, or {@code null} for the type's root. {@code .} and {@code ..}
     * segments are refused.
     */
    static String folder(Object raw) {
        // An absent value, a JSON null and an empty string all mean the type's root and return
        // null.
        if (raw == null || raw == Json.NULL) {
            return null;
        }
        if (!(raw instanceof String text)) {
            throw new IllegalArgumentException("folder must be a string");
        }
        if (text.isEmpty()) {
            return null;
        }
        if (text.length() > 512) {
            throw new IllegalArgumentException(
                    "Member folder too long");
        }
        // The limit of -1 keeps empty segments from "a//b" or a trailing slash, so they reach
        // Names.check instead of being dropped. Seventeen or more segments throw.
        String[] segments = text.split("/", -1);
        if (segments.length > 16) {
            throw new IllegalArgumentException(
                    "Member folder too deep");
        }
        for (String segment : segments) {
            Names.check(segment, "Member folder segment");
            // Names.check runs first, so a segment it rejects reports that error rather than the
            // dot rule.
            if (segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("Member folders cannot contain . or ..");
            }
        }
        return text;
    }

    static void checkIdentifier(String value, String what) {
        // matches needs the whole string to fit: a letter first, then at most 63 more letters,
        // digits or underscores, for 64 chars in all. For example, "speed_1" passes, while
        // "1speed", "_x" and null fail.
        if (value == null || !value.matches("[A-Za-z][A-Za-z0-9_]{0,63}")) {
            throw new IllegalArgumentException(
                    what + " must be an identifier [A-Za-z][A-Za-z0-9_]*");
        }
    }

    private static void checkParameterTexts(Map<String, Object> parameters) {
        for (var entry : parameters.entrySet()) {
            checkIdentifier(entry.getKey(), "Parameter name");
            // Only text is allowed, unlike instance parameters, which also take numbers and
            // booleans. A JSON null value fails the instanceof test and throws.
            if (!(entry.getValue() instanceof String text)
                    || text.length() > 4096) {
                throw new IllegalArgumentException("Nested parameter " + entry.getKey()
                        + " must be text of at most 4096 characters");
            }
        }
    }

    private static void checkDescription(String description) {
        // A null description is allowed. Only the 1024-char cap is enforced.
        if (description != null && description.length() > 1024) {
            throw new IllegalArgumentException("Description too long");
        }
    }

    /** Parses text that must be a UUID in canonical form. */
    static UUID canonicalUuid(String value, String what) {
        UUID id;
        try {
            // fromString accepts non-canonical forms such as uppercase hex, so the parsed id is
            // printed again and compared with the input. Uppercase hex parses but prints in
            // lowercase, so the comparison fails and the call throws.
            id = UUID.fromString(value);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(what + " must be a canonical UUID");
        }
        if (!id.toString().equals(value)) {
            throw new IllegalArgumentException(what + " must be a canonical UUID");
        }
        return id;
    }

    private static boolean flag(Map<String, Object> json, String key) {
        Object value = json.get(key);
        // A missing key and a JSON null both count as false, and any other non-Boolean throws.
        if (value == null || value == Json.NULL) {
            return false;
        }
        if (!(value instanceof Boolean flag)) {
            throw new IllegalArgumentException(key + " must be a boolean");
        }
        return flag;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value, String what) {
        // Only the outer type is checked, and the cast is unchecked. A null or non-map value
        // throws with the message "must be objects".
        if (value instanceof Map<?, ?> map) {
            return (Map<String, Object>) map;
        }
        throw new IllegalArgumentException(what + " must be objects");
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object value, String what) {
        // An absent value or a JSON null gives an empty immutable list. Otherwise the caller's own
        // list is returned, not a copy.
        if (value == null || value == Json.NULL) {
            return List.of();
        }
        if (value instanceof List<?> list) {
            return (List<Object>) list;
        }
        throw new IllegalArgumentException(what + " must be an array");
    }

    @SuppressWarnings("unchecked")
    static <T> T freeze(T value) {
        // Maps and lists are copied recursively into unmodifiable wrappers over fresh collections,
        // so later changes to the input never reach the frozen value. Scalars are shared as they
        // are, and a non-String map key throws ClassCastException.
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (var entry : map.entrySet()) {
                copy.put((String) entry.getKey(), freeze(entry.getValue()));
            }
            return (T) Collections.unmodifiableMap(copy);
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            for (Object item : list) {
                copy.add(freeze(item));
            }
            return (T) Collections.unmodifiableList(copy);
        }
        return value;
    }

    /** A mutable deep copy of a frozen value. */
    @SuppressWarnings("unchecked")
    static <T> T thaw(T value) {
        // Every level is rebuilt as a new LinkedHashMap or ArrayList that keeps the key order.
        // Changes to the copy never touch the frozen source, while scalars stay shared.
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (var entry : map.entrySet()) {
                copy.put((String) entry.getKey(), thaw(entry.getValue()));
            }
            return (T) copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            for (Object item : list) {
                copy.add(thaw(item));
            }
            return (T) copy;
        }
        return value;
    }

    private static Failure invalid(String what, RuntimeException ex) {
        // An existing Failure is returned unchanged, so its code and message are not wrapped a
        // second time.
        if (ex instanceof Failure failure) {
            return failure;
        }
        // Some exceptions carry no message, and then the simple class name is used in its place.
        String message = ex.getMessage();
        return new Failure(Failure.Code.INVALID_CONFIGURATION,
                "Invalid " + what + " resource: "
                        + (message == null ? ex.getClass().getSimpleName() : message));
    }
}
