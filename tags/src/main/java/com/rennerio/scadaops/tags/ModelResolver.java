/*
 * Resolves a tag model into flattened types and concrete signal definitions. The model is a set of
 * type definitions linked by a parent type and by nested-instance members, plus keyed patch maps.
 * flatten walks the parent chain and nested types depth-first and memoizes both results and
 * failures per type in this resolver, so one resolver carries state across calls. instance binds
 * an instance's parameters and validates its override keys, then expand walks the members
 * recursively: it layers patches, substitutes {Name} tokens and materializes each signal through
 * TagCodec. probeExpand runs the same walk with placeholder values by setting the shared probing
 * flag for its duration. members builds an unsubstituted preview.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmDefinition;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.MemberRules;
import com.rennerio.scadaops.sdk.models.ParameterDef;
import com.rennerio.scadaops.sdk.models.ResolvedMember;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * The tag-model engine's read path. Turns the model — a type graph, instance declarations, and their
 * patches — into flat concrete tags: member-wise inheritance, parameter defaults and binding, nesting,
 * and expansion to materialized TagDefs.
 */
final class ModelResolver {

    /** Reads a type definition by id. */
    interface Types {
        /**
         * Returns empty for an unknown id; def caches that empty result as well as found
         * definitions.
         */
        Optional<Models.TypeDef> find(UUID typeId);
    }

    /**
     * A type flattened down the inheritance chain: the effective members, parameters and override layers
     * for one type, independent of parameter *values*. Memoized — a shared base flattens once; nested types
     * flatten recursively.
     */
    record Flat(
            UUID typeId,
            Models.TypeDef def,
            List<UUID> ancestry,
            List<ParameterDef> parameters,
            List<FlatMember> members,
            List<Layer> layers,
            int signalCount,
            int depth,
            Set<UUID> closure) {

        /**
         * Linear scan over the flattened members by id; null means no such member, and
         * checkOverrides turns that into an error.
         */
        FlatMember member(UUID memberId) {
            for (FlatMember candidate : members) {
                if (candidate.def().id().equals(memberId)) return candidate;
            }
            return null;
        }

        /**
         * Linear scan by exact parameter name; null for an unknown name, which parameters rejects
         * before binding anything.
         */
        ParameterDef parameter(String name) {
            for (ParameterDef candidate : parameters) {
                if (candidate.name().equals(name)) return candidate;
            }
            return null;
        }
    }

    /** A member with the type that declared it. */
    record FlatMember(Models.MemberDef def, UUID declaredBy) {}

    /** One patch layer in effect: the type whose members it patches and the keyed patch map. */
    record Layer(UUID typeId, Map<String, Map<String, Object>> patches) {}

    /**
     * One concrete signal produced by expansion. `ids` is the path of member ids from the expanding
     * instance down to this member ([member] for a direct member, [nestedMember, inner...] for a nested one);
     * `memberPath` is the display path joined with "/"; `declaredBy` is the type that declared the member.
     */
    record MemberPlan(
            List<UUID> ids,
            String memberPath,
            UUID declaredBy,
            TagDef tag,
            String description,
            MemberRules rules) {}

    /** One nested-instance node produced by expansion: a point, not a leaf. */
    record NestedNode(List<UUID> ids, String memberPath, UUID typeId, String typeName) {}

    /** The expansion of one instance: its concrete signals and nested nodes, in member order. */
    record Expansion(List<MemberPlan> signals, List<NestedNode> nested) {}

    /**
     * One expanded instance: its flat model, typed parameters, expansion, the ids of the members it
     * overrides, and every type its model depends on.
     */
    record InstanceModel(
            Flat flat,
            Map<String, TypedValue> parameters,
            Expansion expansion,
            Set<UUID> overridden,
            Set<UUID> types) {}

    private final Types types;
    /**
     * True only inside probeExpand's try block. The private expand passes it to signalJson, which
     * then replaces non-UUID id fields.
     */
    private boolean probing;
    /**
     * Successfully flattened types by id, filled by flatten after build returns, so a base or
     * nested type shared by several types is built once.
     */
    private final Map<UUID, Flat> memo = new HashMap<>();
    /**
     * The first Failure raised while building a type. Later flatten calls rethrow that same
     * instance instead of rebuilding.
     */
    private final Map<UUID, Failure> failures = new HashMap<>();
    /**
     * Lookup cache in front of types, including empty results, so a type missing at first lookup
     * stays missing for this resolver.
     */
    private final Map<UUID, Optional<Models.TypeDef>> defs = new HashMap<>();

    ModelResolver(Types types) {
        this.types = types;
    }

    /** Looks up a type definition, caching the result, absence included. */
    Optional<Models.TypeDef> def(UUID typeId) {
        return defs.computeIfAbsent(typeId, types::find);
    }

    /**
     * Starts with an empty chain of types under construction; the private overload pushes and pops
     * on it.
     */
    Flat flatten(UUID typeId) {
        return flatten(typeId, new ArrayList<>());
    }

    /**
     * Check order matters: a memoized type is returned at once, a type already on the chain is a
     * cycle, and a type that failed before rethrows its cached failure.
     */
    private Flat flatten(UUID typeId, List<UUID> path) {
        Flat hit = memo.get(typeId);
        if (hit != null) return hit;
        if (path.contains(typeId)) throw cycle(path, typeId);
        Failure known = failures.get(typeId);
        if (known != null) throw known;
        // Allows at most 65 types on the chain; deeper parent or nesting chains fail even without
        // a repeat.
        if (path.size() > 64) {
            // A guard against a pathological (non-cyclic) chain.
            throw Models.invalid("Type graph is too deep");
        }
        // The type is pushed before build so recursive flatten calls for parents and nested types
        // see it, and the finally pops it on success or failure so sibling branches see only their
        // own chain.
        path.add(typeId);
        try {
            Flat flat = build(typeId, path);
            memo.put(typeId, flat);
            return flat;
        } catch (Failure failure) {
            // A failure anywhere below also becomes this type's cached failure, so every type that
            // depends on a broken one fails the same way.
            failures.put(typeId, failure);
            throw failure;
        } finally {
            path.remove(path.size() - 1);
        }
    }

    /**
     * Builds in a fixed order: parent, parameters, members, nested bounds, layers, ancestry. It
     * validates this type's own overrides last, because their keys may name inherited members.
     */
    private Flat build(UUID typeId, List<UUID> path) {
        Models.TypeDef def = def(typeId).orElseThrow(() -> Models.invalid("Unknown type " + typeId));
        Flat base = null;
        if (def.parentTypeId() != null) {
            // A direct self-parent or a parent already on the chain is reported as a cycle before
            // recursing.
            if (def.parentTypeId().equals(typeId) || path.contains(def.parentTypeId())) {
                throw cycle(path, def.parentTypeId());
            }
            // Checking existence here gives a message naming the child type; flatten would only
            // report "Unknown type".
            Optional<Models.TypeDef> parentDef = def(def.parentTypeId());
            if (parentDef.isEmpty()) {
                throw Models.invalid("Type " + def.name() + ": unknown base type " + def.parentTypeId());
            }
            base = flatten(def.parentTypeId(), path);
            // A base must belong to the same provider as the derived type.
            if (!base.def().providerId().equals(def.providerId())) {
                throw Models.invalid("Type " + def.name() + ": base type " + base.def().name()
                        + " is in another provider");
            }
        }

        // Parameters take base order; a redeclaration is rejected, a defaults entry re-defaults.
        LinkedHashMap<String, ParameterDef> parameters = new LinkedHashMap<>();
        // Inherited parameters come first in base order, then this type's own. A name may be
        // declared only once along the whole chain.
        if (base != null) {
            for (ParameterDef parameter : base.parameters()) parameters.put(parameter.name(), parameter);
        }
        for (ParameterDef parameter : def.parameters()) {
            if (parameters.containsKey(parameter.name())) {
                throw Models.invalid("Type " + def.name() + ": parameter " + parameter.name()
                        + " is already declared by a base");
            }
            parameters.put(parameter.name(), parameter);
        }
        // A defaults entry may target an own or inherited parameter, and its kind must equal the
        // declared kind. Example: a base declares Rate as DECIMAL with no default, and the child's
        // parameterDefaults sets Rate to DECIMAL 5. Rate keeps its base position but becomes
        // optional when binding.
        for (Map.Entry<String, TypedValue> entry : def.parameterDefaults().entrySet()) {
            ParameterDef declared = parameters.get(entry.getKey());
            if (declared == null) {
                throw Models.invalid("Type " + def.name() + ": parameterDefaults names unknown parameter "
                        + entry.getKey());
            }
            TypedValue value = entry.getValue();
            if (value.type() != declared.type()) {
                throw Models.invalid("Type " + def.name() + ": default of " + declared.name() + " must be "
                        + declared.type());
            }
            // Called only for its check, which applies only to connection parameters; the returned
            // text is discarded.
            if (declared.connection()) ModelCodec.canonicalUuid((String) value.data(), declared.name());
            // Rebuilt with the new default, keeping the declared name, kind, connection flag and
            // description.
            parameters.put(declared.name(), new ParameterDef(
                    declared.name(), declared.type(), declared.connection(), value, false, declared.description()));
        }

        // Inherited members come first and keep the type that declared them. Own members follow,
        // and both ids and relative paths must be unique across the chain.
        List<FlatMember> members = new ArrayList<>();
        Set<UUID> ids = new HashSet<>();
        Set<String> paths = new HashSet<>();
        if (base != null) {
            for (FlatMember inherited : base.members()) {
                members.add(inherited);
                ids.add(inherited.def().id());
                paths.add(inherited.def().relativePath());
            }
        }
        for (Models.MemberDef member : def.members()) {
            if (!ids.add(member.id())) {
                throw Models.invalid("Type " + def.name() + ": member id " + member.id() + " is already inherited");
            }
            if (!paths.add(member.relativePath())) {
                throw Models.invalid("Type " + def.name() + ": member " + member.relativePath()
                        + " collides with an inherited member");
            }
            members.add(new FlatMember(member, typeId));
        }

        // The flattened closure and its signal/depth bounds are pure functions of the definitions.
        Set<UUID> closure = new LinkedHashSet<>();
        closure.add(typeId);
        if (base != null) closure.addAll(base.closure());
        // A plain member counts one signal and a nested member counts its type's signalCount;
        // depth is 1 plus the deepest nested type. Example: three plain members plus a nested type
        // with 2 signals and depth 1 give signals 5 and depth 2. Inherited members are in the
        // loop, so the base's signals are not added again.
        int signals = 0;
        int depth = 1;
        for (FlatMember member : members) {
            if (!member.def().nested()) {
                signals++;
                continue;
            }
            UUID nestedId = member.def().nestedTypeId();
            // A nested type equal to this type or still on the chain would expand forever, so it
            // is a cycle.
            if (nestedId.equals(typeId) || path.contains(nestedId)) {
                throw cycle(path, nestedId);
            }
            if (def(nestedId).isEmpty()) {
                throw Models.invalid("Type " + def.name() + ": member " + member.def().relativePath()
                        + " names unknown type " + nestedId);
            }
            Flat nested = flatten(nestedId, path);
            if (!nested.def().providerId().equals(def.providerId())) {
                throw Models.invalid("Type " + def.name() + ": nested type " + nested.def().name()
                        + " is in another provider");
            }
            signals += nested.signalCount();
            depth = Math.max(depth, nested.depth() + 1);
            closure.addAll(nested.closure());
        }
        // Bounds apply after inheritance and nesting, so a small type can exceed them through what
        // it nests.
        if (signals > 1000) {
            throw Models.invalid("Type " + def.name() + " has " + signals
                    + " signal members after inheritance and nesting; at most 1000");
        }
        if (depth > 8) {
            throw Models.invalid("Type " + def.name() + " nests deeper than 8 levels");
        }

        // Ancestors' layers come first and this type's own last, so effective lets a derived
        // type's patch overwrite a base's patch on the same field. A type without overrides adds
        // no layer.
        List<Layer> layers = new ArrayList<>();
        if (base != null) layers.addAll(base.layers());
        if (!def.overrides().isEmpty()) layers.add(new Layer(typeId, def.overrides()));

        // Nearest first and excluding the type itself: for C extends B extends A, C's ancestry is
        // [B, A].
        List<UUID> ancestry = new ArrayList<>();
        if (base != null) {
            ancestry.add(base.typeId());
            ancestry.addAll(base.ancestry());
        }
        // Lists are copied and the closure wrapped, so a memoized Flat shared by many callers
        // cannot be changed through its accessors.
        Flat flat = new Flat(typeId, def, List.copyOf(ancestry), List.copyOf(parameters.values()),
                List.copyOf(members), List.copyOf(layers), signals, depth, Collections.unmodifiableSet(closure));
        // Runs on the finished flat so keys can reach inherited members. A failure here is cached
        // by flatten as this type's failure.
        checkOverrides(flat, def.overrides(), "Type " + def.name());
        return flat;
    }

    /**
     * Names the chain from the repeated type's first position on the path. Example: path [A, B, C]
     * with repeated B gives "B -> C -> B". If the repeated type is not on the path, the whole path
     * is listed.
     */
    private Failure cycle(List<UUID> path, UUID repeated) {
        int start = Math.max(0, path.indexOf(repeated));
        List<String> names = new ArrayList<>();
        for (UUID id : path.subList(start, path.size())) names.add(name(id));
        names.add(name(repeated));
        return Models.invalid("Type cycle: " + String.join(" -> ", names));
    }

    /**
     * Falls back to the id text when the type is unknown, so cycle messages never fail on a
     * missing definition.
     */
    private String name(UUID typeId) {
        return def(typeId).map(Models.TypeDef::name).orElse(typeId.toString());
    }

    /**
     * Validates overrides keys and payload fields against the flattened member tree. Keys address a
     * member by id path from the flat's root, one nested hop per key segment: a leaf member accepts any
     * field but "parameters", a nested-instance member only the nested patch fields.
     */
    void checkOverrides(Flat flat, Map<String, Map<String, Object>> overrides, String owner) {
        // Each key is a "/"-separated path of member UUIDs. Example: for "m1/m2", m1 must be a
        // nested member of flat, and m2 is looked up in m1's flattened nested type. A segment that
        // is not a UUID makes UUID.fromString throw IllegalArgumentException.
        for (Map.Entry<String, Map<String, Object>> entry : overrides.entrySet()) {
            String key = entry.getKey();
            String[] segments = key.split("/");
            Flat scope = flat;
            FlatMember target = null;
            for (int i = 0; i < segments.length; i++) {
                target = scope.member(UUID.fromString(segments[i]));
                if (target == null) {
                    throw Models.invalid(owner + " overrides unknown member " + key);
                }
                if (i < segments.length - 1) {
                    if (!target.def().nested()) {
                        throw Models.invalid(owner + " override " + key + ": not a nested instance member");
                    }
                    // Only intermediate segments descend; the nested type was already flattened
                    // while building the owner, so this is a memo hit.
                    scope = flatten(target.def().nestedTypeId());
                }
            }
            // Fields are checked against the final target: a nested member only takes
            // NESTED_PATCH_FIELDS, and a leaf takes any field except "parameters".
            for (String field : entry.getValue().keySet()) {
                boolean allowed = target.def().nested()
                        ? Models.NESTED_PATCH_FIELDS.contains(field)
                        : !field.equals("parameters");
                if (!allowed) {
                    throw Models.invalid(owner + " override of " + key + " cannot set " + field);
                }
            }
        }
    }

    // ----- Parameter binding -----

    /**
     * Binds an instance's raw parameter values to the flattened parameter set: every supplied name must
     * exist and every parameter converges to a typed value (supplied over default) — a required parameter
     * absent from both is an error.
     */
    static Map<String, TypedValue> parameters(Flat flat, Map<String, ?> supplied, String owner) {
        // Unknown supplied names are rejected before any value is converted.
        for (String name : supplied.keySet()) {
            if (flat.parameter(name) == null) {
                throw Models.invalid(owner + ": unknown parameter " + name);
            }
        }
        // Bound in the flat's parameter order; a null supplied value counts as absent and falls
        // back to the default. Example: Host (STRING, required) and Rate (DECIMAL, default 5) with
        // only Host supplied bind Host converted, then Rate 5; with nothing supplied, Host is
        // reported missing.
        Map<String, TypedValue> bound = new LinkedHashMap<>();
        for (ParameterDef parameter : flat.parameters()) {
            Object raw = supplied.get(parameter.name());
            if (raw != null) {
                bound.put(parameter.name(), convert(parameter, raw, owner));
            } else if (parameter.defaultValue() != null) {
                bound.put(parameter.name(), parameter.defaultValue());
            } else {
                throw Models.invalid(owner + ": missing required parameter " + parameter.name());
            }
        }
        return bound;
    }

    /** Converts one raw JSON scalar (boolean, number or string) to the parameter's declared type. */
    static TypedValue convert(ParameterDef parameter, Object raw, String owner) {
        TypedValue value = null;
        try {
            if (raw instanceof Boolean bool) {
                value = Values.coerce(new TypedValue(TypedValue.Kind.BOOLEAN, bool), parameter.type(), true);
            } else if (raw instanceof BigDecimal number) {
                if (parameter.type() != TypedValue.Kind.BOOLEAN) {
                    value = Values.fromNumber(number, parameter.type(), true);
                }
            } else if (raw instanceof String text) {
                value = Values.coerce(
                        new TypedValue(TypedValue.Kind.STRING, text), parameter.type(), true);
            }
        } catch (RuntimeException ignored) {
            value = null;
        }
        if (value == null || value.type() != parameter.type()) {
            throw Models.invalid(owner + ": parameter " + parameter.name() + " value '" + text(raw)
                    + "' is not a " + parameter.type());
        }
        // A connection parameter's converted text must also pass the UUID check. Its
        // IllegalArgumentException becomes a model error naming the parameter.
        if (parameter.connection()) {
            try {
                ModelCodec.canonicalUuid((String) value.data(), parameter.name());
            } catch (IllegalArgumentException ex) {
                throw Models.invalid(owner + ": parameter " + parameter.name() + " must be a connection id");
            }
        }
        return value;
    }

    private static String text(Object raw) {
        // Numbers print in plain notation, so 1E+3 shows as 1000. Text longer than 64 characters
        // is cut to 64 and marked with "...".
        String shown = raw instanceof BigDecimal number ? number.toPlainString() : String.valueOf(raw);
        return shown.length() > 64 ? shown.substring(0, 64) + "..." : shown;
    }

    /** The canonical text a bound value substitutes as. */
    static String canonical(TypedValue value) {
        // The text a value contributes to {Name} substitution and to the template-preview defaults
        // in members.
        return Values.text(value);
    }

    /**
     * Stand-in parameter values for probing: each parameter's default, or a neutral zero of its kind.
     */
    static Map<String, TypedValue> probe(Flat flat) {
        Map<String, TypedValue> values = new LinkedHashMap<>();
        for (ParameterDef parameter : flat.parameters()) {
            TypedValue value;
            if (parameter.defaultValue() != null) {
                value = parameter.defaultValue();
            } else {
                value = switch (parameter.type()) {
                    case BOOLEAN -> new TypedValue(TypedValue.Kind.BOOLEAN, Boolean.FALSE);
                    case STRING -> new TypedValue(TypedValue.Kind.STRING,
                            parameter.connection() ? PROBE_UUID : "0");
                    case DECIMAL -> Values.decimal(BigDecimal.ZERO);
                    case FLOAT64 -> new TypedValue(TypedValue.Kind.FLOAT64, Double.valueOf(0.0));
                    default -> new TypedValue(parameter.type(), BigInteger.ZERO);
                };
            }
            values.put(parameter.name(), value);
        }
        return values;
    }

    /** The zero UUID stands in for a connection parameter or id field during probing. */
    static final String PROBE_UUID = "00000000-0000-0000-0000-000000000000";

    // ----- Substitution -----

    /**
     * Substitutes `{Name}` tokens from the bound values; `\{` is a literal brace. Unknown and unclosed
     * tokens stay literal.
     */
    static String substitute(String text, Map<String, String> values) {
        // Text that is null or has no '{' is returned as the same object, unchanged.
        if (text == null || text.indexOf('{') < 0) return text;
        StringBuilder out = new StringBuilder(text.length() + 16);
        int i = 0;
        int length = text.length();
        while (i < length) {
            char c = text.charAt(i);
            // A backslash before '{' emits a literal '{' and drops the backslash; a backslash
            // anywhere else is copied as is.
            if (c == '\\' && i + 1 < length && text.charAt(i + 1) == '{') {
                out.append('{');
                i += 2;
                continue;
            }
            if (c == '{') {
                // The token name is everything up to the next '}'. If the name is not in values,
                // or there is no closing brace, only the '{' is copied and scanning resumes after
                // it, so the rest of the token stays literal. Example: "{Line}-\{x}" with Line=L1
                // gives "L1-{x}". Replacements are never rescanned.
                int close = text.indexOf('}', i + 1);
                if (close > 0) {
                    String replacement = values.get(text.substring(i + 1, close));
                    if (replacement != null) {
                        out.append(replacement);
                        i = close + 1;
                        continue;
                    }
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    // ----- Expansion -----

    /**
     * Expands one instance declaration into its concrete signal plans: parameters bind against the
     * flattened type, overrides are checked against the member tree, and each member's effective body —
     * its definition under every covering override patch — is materialized.
     */
    InstanceModel instance(Models.InstanceDef instance, String instancePath, Check check) {
        // Order: flatten, provider match, parameter binding, override validation against the
        // member tree, then expansion with the instance's patches as the outermost layer.
        Flat flat = flatten(instance.typeId());
        String owner = "Instance " + instance.name();
        if (!flat.def().providerId().equals(instance.providerId())) {
            throw Models.invalid(owner + ": type " + flat.def().name() + " is in another provider");
        }
        Map<String, TypedValue> bound = parameters(flat, instance.parameters(), owner);
        checkOverrides(flat, instance.overrides(), owner);
        // The instance layer carries a null type id. Being outer, it is applied after every
        // type-owned layer, so instance patches win.
        List<Layer> outer = instance.overrides().isEmpty()
                ? List.of()
                : List.of(new Layer(null, instance.overrides()));
        Expansion expansion = expand(
                flat, bound, instance.providerId(), instance.name(), instancePath, instance.enabled(), outer, check);
        Set<UUID> overridden = new LinkedHashSet<>();
        // Records the final member id of each key. Example: "m1/m2" records m2, the member
        // actually patched inside the nested instance.
        for (String key : instance.overrides().keySet()) {
            overridden.add(UUID.fromString(key.substring(key.lastIndexOf('/') + 1)));
        }
        return new InstanceModel(flat, bound, expansion, Set.copyOf(overridden), flat.closure());
    }

    /**
     * Expands a type with stand-in parameter values and no overrides; non-UUID id fields are replaced
     * by the probe UUID.
     */
    Expansion probeExpand(Flat flat, UUID providerId, String instanceName) {
        // The finally resets the flag even when expansion fails, so later instance calls never see
        // probe behaviour. instancePath is just the instance name, the instance counts as enabled,
        // there are no outer patches and no per-signal check.
        probing = true;
        try {
            return expand(flat, probe(flat), providerId, instanceName, instanceName, true, List.of(), Check.NONE);
        } finally { probing = false; }
    }

    /** Per-signal expansion hook. */
    interface Check {
        /**
         * No-op hook for expansions that need no per-signal validation.
         */
        Check NONE = (path, tag) -> {};

        void member(String memberPath, TagDef tag);
    }

    /**
     * Substitutes canonical parameter text and starts the recursion at the root, with empty id and
     * path prefixes. Signals and nested nodes collect in mutable lists and are returned as
     * immutable copies.
     */
    Expansion expand(
            Flat flat,
            Map<String, TypedValue> bound,
            UUID providerId,
            String instanceName,
            String instancePath,
            boolean instanceEnabled,
            List<Layer> outer,
            Check check) {
        var out = new Expansion(new ArrayList<>(), new ArrayList<>());
        expand(flat, texts(bound), providerId, instanceName, instancePath,
                instanceEnabled, outer, List.of(), "", check, out);
        return new Expansion(List.copyOf(out.signals), List.copyOf(out.nested));
    }

    /**
     * Canonical text per bound value, keyed by parameter name, for substitute.
     */
    private static Map<String, String> texts(Map<String, TypedValue> bound) {
        Map<String, String> texts = new HashMap<>();
        bound.forEach((name, value) -> texts.put(name, canonical(value)));
        return texts;
    }

    /**
     * Runs once per type level, appending to out in member order. A nested node is recorded before
     * its own members, so it precedes its descendants.
     */
    private void expand(
            Flat flat,
            Map<String, String> parameterTexts,
            UUID providerId,
            String instanceName,
            String instancePath,
            boolean instanceEnabled,
            List<Layer> outer,
            List<UUID> idPrefix,
            String pathPrefix,
            Check check,
            Expansion out) {
        // Per-level values: the InstanceName, InstancePath and TypeName entries are put after the
        // parameters, so they shadow a parameter of the same name.
        Map<String, String> values = new HashMap<>(parameterTexts);
        values.put("InstanceName", instanceName);
        values.put("InstancePath", instancePath);
        values.put("TypeName", flat.def().name());
        // This type's own layers, ancestors first, then the layers handed down from the level
        // above, so outer patches apply last and win.
        List<Layer> layers = new ArrayList<>(flat.layers());
        layers.addAll(outer);

        for (FlatMember member : flat.members()) {
            Models.MemberDef defn = member.def();
            String memberId = defn.id().toString();
            Map<String, Object> body = effective(defn, layers, memberId);
            // Example: prefix "Pump1", folder "Status" and name "Run" give memberPath
            // "Pump1/Status/Run"; with no folder it is "Pump1/Run".
            String folder = ModelCodec.folder(body.get("folder"));
            String name = defn.name();
            String relative = folder == null ? name : folder + "/" + name;
            String memberPath = pathPrefix.isEmpty() ? relative : pathPrefix + "/" + relative;
            List<UUID> ids = new ArrayList<>(idPrefix);
            ids.add(defn.id());

            // A nested member substitutes its declared hop parameters with this level's values,
            // one pass only. The result binds against the nested type, so its defaults fill gaps
            // and its unknown names fail.
            if (defn.nested()) {
                Flat nested = flatten(defn.nestedTypeId());
                Map<String, Object> hop = ModelCodec.map(body.get("instanceOf"), "instanceOf");
                Map<String, Object> boundRaw = new LinkedHashMap<>();
                if (hop.get("parameters") instanceof Map<?, ?> declared) {
                    for (Map.Entry<?, ?> entry : declared.entrySet()) {
                        // Each hop substitutes once: the parent's values apply, unknown tokens stay literal.
                        boundRaw.put((String) entry.getKey(), substitute((String) entry.getValue(), values));
                    }
                }
                Map<String, TypedValue> boundNested = parameters(nested, boundRaw, "Nested member " + memberPath);
                // Outer-owned overrides of this member's signals pass one hop deeper; the hop itself never does.
                List<Layer> passDown = new ArrayList<>();
                // Only keys under this member pass down, with the first segment stripped. Example:
                // "m1/m2" becomes "m2" for m1's nested expansion. A key equal to the member id
                // patched the hop itself and was already applied by effective.
                String prefix = memberId + "/";
                for (Layer layer : layers) {
                    Map<String, Map<String, Object>> patches = new LinkedHashMap<>();
                    layer.patches().forEach((key, patch) -> {
                        if (key.startsWith(prefix)) patches.put(key.substring(prefix.length()), patch);
                    });
                    if (!patches.isEmpty()) passDown.add(new Layer(layer.typeId(), patches));
                }
                out.nested.add(new NestedNode(List.copyOf(ids), memberPath, nested.typeId(), nested.def().name()));
                // The nested level sees the member's name as InstanceName and the parent
                // instancePath extended by the member's folder-qualified name. Ids and memberPath
                // carry the prefix so plans stay addressable from the root.
                expand(nested, texts(boundNested), providerId, defn.name(), instancePath + "/" + relative,
                        instanceEnabled, passDown, ids, memberPath, check, out);
                continue;
            }

            // Materialization through the tag codec; any failure is reported against the member path.
            TagDef projected;
            try {
                // Any failure in projection or the tag codec is rethrown as a model error prefixed
                // with the member path, with the codec's generic prefix removed by message.
                Map<String, Object> spec = signalJson(body, providerId, defn.name(), values, probing);
                projected = TagCodec.tag(spec, true);
            } catch (RuntimeException ex) {
                throw Models.invalid("Member " + memberPath + ": " + message(ex));
            }
            // An instance's enabled=false wins over a signal's desired true.
            if (!instanceEnabled && projected.enabled()) projected = projected.withEnabled(false);
            // The description is substituted with the same values as the spec; a missing or
            // non-string description stays null.
            String description = substitute(string(body.get("description")), values);
            // Runs after the enabled adjustment and before the plan is recorded, so a throwing
            // check aborts the whole expansion.
            check.member(memberPath, projected);
            out.signals.add(new MemberPlan(
                    List.copyOf(ids),
                    memberPath,
                    member.declaredBy(),
                    projected,
                    description,
                    rules(body, projected.dataType())));
        }
    }

    /** The effective body of one member: the definition under every covering patch, outer layers last. */
    static Map<String, Object> effective(Models.MemberDef defn, List<Layer> layers, String memberId) {
        // Copy-on-write: the definition body is thawed only when a patch first covers the member.
        // With no patch, the definition's own body is returned, so callers must not mutate it.
        // Only exact member-id keys apply here; deeper keys reach nested members through passDown.
        Map<String, Object> body = null;
        for (Layer layer : layers) {
            Map<String, Object> patch = layer.patches().get(memberId);
            if (patch == null) continue;
            if (body == null) body = ModelCodec.thaw(defn.body());
            apply(body, patch);
        }
        return body == null ? defn.body() : body;
    }

    @SuppressWarnings("unchecked")
    private static void apply(Map<String, Object> body, Map<String, Object> patch) {
        // Each patch field replaces the body field as a whole with no deep merge, except
        // "parameters". Json.NULL deletes the field. Example: {unit: "bar", folder: Json.NULL}
        // sets the unit and removes the folder.
        for (Map.Entry<String, Object> field : patch.entrySet()) {
            String key = field.getKey();
            Object value = field.getValue();
            if (key.equals("parameters")) {
                // A parameters patch replaces individual declared values of the body's own hop.
                Map<String, Object> hop = ModelCodec.map(body.get("instanceOf"), "instanceOf");
                // Existing hop parameters are kept and patch entries overwrite them by name, so a
                // patch can change one nested parameter without restating the rest.
                Map<String, Object> merged = new LinkedHashMap<>();
                if (hop.get("parameters") instanceof Map<?, ?> current) {
                    current.forEach((k, v) -> merged.put((String) k, v));
                }
                ModelCodec.map(value, "parameters").forEach(merged::put);
                hop.put("parameters", merged);
            } else if (value == Json.NULL) {
                body.remove(key);
            } else {
                body.put(key, ModelCodec.thaw(value));
            }
        }
    }

    /** The string-valued source fields substituted at instance level. */
    static final List<String> TEMPLATED_SOURCE_FIELDS = List.of(
            "connectionId", "address", "expression", "targetId", "sourceId", "read", "write", "queryId");
    /**
     * Source fields that must hold a UUID after substitution. Only these are replaced during
     * probing.
     */
    private static final List<String> ID_FIELDS = List.of("targetId", "sourceId", "queryId");
    private static final List<String> TEMPLATED_ALARM_FIELDS =
            List.of("label", "setpoint", "expression", "deadband", "setpointHigh", "displayPath");

    /**
     * Only top-level string values are substituted; numbers, booleans and nested structures pass
     * through untouched.
     */
    private static Map<String, Object> substituteValues(Map<?, ?> values, Map<String, String> vals) {
        Map<String, Object> mapped = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            mapped.put((String) entry.getKey(), value instanceof String text ? substitute(text, vals) : value);
        }
        return mapped;
    }

    /** The TagSpec-shaped projection of one signal's effective body. */
    private static Map<String, Object> signalJson(
            Map<String, Object> body,
            UUID providerId,
            String name,
            Map<String, String> values,
            boolean probe) {
        // Uses the member's own name, not its path. The optional fields are copied verbatim
        // whenever the key exists, explicit null values included, leaving their validation to
        // TagCodec.
        Map<String, Object> spec = new LinkedHashMap<>();
        spec.put("providerId", providerId.toString());
        spec.put("name", name);
        spec.put("dataType", body.get("dataType"));
        if (body.containsKey("elementType")) spec.put("elementType", body.get("elementType"));
        spec.put("source", source(body, values, probe));
        for (String optional : List.of("groupId", "enabled", "access", "scale", "history", "writeLimits", "deadband", "security")) {
            if (body.containsKey(optional)) spec.put(optional, body.get(optional));
        }
        // A map display is copied before its documentation and tooltip are substituted, so the
        // shared body is not changed. A non-map display passes through as is.
        if (body.get("display") instanceof Map<?, ?> display) {
            Map<String, Object> copy = ModelCodec.thaw(ModelCodec.map(display, "display"));
            for (String field : List.of("documentation", "tooltip")) {
                if (copy.get(field) instanceof String text) copy.put(field, substitute(text, values));
            }
            spec.put("display", copy);
        } else if (body.containsKey("display")) {
            spec.put("display", body.get("display"));
        }
        if (body.get("unit") instanceof String unit) {
            spec.put("unit", substitute(unit, values));
        }
        // Each alarm is thawed into a copy, then its templated string fields and its properties
        // values are substituted.
        if (body.get("alarms") instanceof List<?> alarms) {
            List<Object> specified = new ArrayList<>();
            for (Object alarm : alarms) {
                Map<String, Object> copy = ModelCodec.thaw(ModelCodec.map(alarm, "alarms entries"));
                for (String field : TEMPLATED_ALARM_FIELDS) {
                    if (copy.get(field) instanceof String text) copy.put(field, substitute(text, values));
                }
                if (copy.get("properties") instanceof Map<?, ?> declared) {
                    copy.put("properties", substituteValues(declared, values));
                }
                specified.add(copy);
            }
            spec.put("alarms", specified);
        }
        return spec;
    }

    private static Map<String, Object> source(Map<String, Object> body, Map<String, String> values, boolean probe) {
        // Works on a thawed copy, so substituting the source never writes into the member body.
        Map<String, Object> source = ModelCodec.thaw(ModelCodec.map(body.get("source"), "source"));
        for (String field : TEMPLATED_SOURCE_FIELDS) {
            if (source.get(field) instanceof String text) source.put(field, substitute(text, values));
        }
        // Probing stands in for id-shaped fields that are not UUIDs after substitution.
        if (probe) {
            // Example: a targetId of "{Target}" with no such parameter stays literal and is not a
            // UUID, so a probe replaces it with PROBE_UUID for the codec's checks.
            for (String field : ID_FIELDS) {
                if (source.get(field) instanceof String text && !isUuid(text)) source.put(field, PROBE_UUID);
            }
        }
        if (source.get("params") instanceof Map<?, ?> params) {
            Map<String, Object> mapped = new LinkedHashMap<>();
            // Only string values of the params map are substituted; other values are copied
            // unchanged.
            params.forEach((k, v) -> mapped.put((String) k, v instanceof String text ? substitute(text, values) : v));
            source.put("params", mapped);
        }
        return source;
    }

    private static boolean isUuid(String text) {
        try {
            // The round trip rejects non-canonical forms that UUID.fromString accepts, such as
            // uppercase hex, since toString always prints lowercase.
            return UUID.fromString(text).toString().equals(text);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    private static String string(Object value) {
        // Non-string values, null included, read as absent.
        return value instanceof String text ? text : null;
    }

    @SuppressWarnings("unchecked")
    private static MemberRules rules(
            Map<String, Object> body, TypedValue.Kind dataType) {
        // Rules are parsed against the member's data type; a body without a rules map yields null.
        if (body.get("rules") instanceof Map<?, ?> rules) {
            return TagCodec.rules((Map<String, Object>) rules, dataType);
        }
        return null;
    }

    static String message(RuntimeException ex) {
        // A message-less exception reports its simple class name. The generic codec prefix is
        // stripped, so "Invalid tag resource: bad unit" reads "Member Pump1/Run: bad unit".
        String message = ex.getMessage();
        if (message == null) return ex.getClass().getSimpleName();
        return message.startsWith("Invalid tag resource: ")
                ? message.substring("Invalid tag resource: ".length())
                : message;
    }

    // ----- Resolved views -----

    /**
     * The preview/read source: members straight off the flattened model, bodies effective, no instance
     * substitution. Signal entries carry the raw source field for their kind (address, expression,
     * targetId or targetPath, read for DERIVED, queryId for QUERY).
     */
    List<ResolvedMember> members(Flat flat) {
        // Only parameters with a default contribute, and these texts are used only for alarm
        // deadbands; source, unit and rules stay unsubstituted.
        Map<String, String> defaults = new HashMap<>();
        for (ParameterDef parameter : flat.parameters()) {
            if (parameter.defaultValue() != null) {
                defaults.put(parameter.name(), canonical(parameter.defaultValue()));
            }
        }
        List<ResolvedMember> out = new ArrayList<>();
        for (FlatMember member : flat.members()) {
            Models.MemberDef defn = member.def();
            String id = defn.id().toString();
            UUID overriddenBy = null;
            // The last layer with an exact id key wins, so overriddenBy names the most-derived
            // type that patches the member.
            for (Layer layer : flat.layers()) {
                if (layer.patches().containsKey(id)) overriddenBy = layer.typeId();
            }
            Map<String, Object> body = effective(defn, flat.layers(), id);
            String folder = ModelCodec.folder(body.get("folder"));
            String path = folder == null ? defn.name() : folder + "/" + defn.name();
            // A nested member is listed as an INSTANCE entry carrying its nested type, with no
            // data type, source, unit, alarms or rules.
            if (defn.nested()) {
                out.add(new ResolvedMember(
                        defn.id(), path, ResolvedMember.Kind.INSTANCE, null, defn.nestedTypeId(),
                        member.declaredBy(), overriddenBy, null, null, List.of(), null));
                continue;
            }
            Map<String, Object> source = ModelCodec.map(body.get("source"), "source");
            String sourceKind = (String) source.get("kind");
            // Picks the raw source text shown for the kind: a REFERENCE prefers targetId and falls
            // back to targetPath, and any unlisted kind shows nothing.
            String templateSource = switch (sourceKind) {
                case "DEVICE" -> string(source.get("address"));
                case "EXPRESSION" -> string(source.get("expression"));
                case "REFERENCE" -> firstString(source, "targetId", "targetPath");
                case "DERIVED" -> string(source.get("read"));
                case "QUERY" -> string(source.get("queryId"));
                default -> null;
            };
            out.add(new ResolvedMember(
                    defn.id(), path, resolvedKind(sourceKind), defn.dataType(), null, member.declaredBy(),
                    overriddenBy, templateSource, string(body.get("unit")),
                    templateAlarms(body.get("alarms"), defaults), rules(body, defn.dataType())));
        }
        return out;
    }

    static ResolvedMember.Kind resolvedKind(String kind) {
        // Only DEVICE and MEMORY map to their own kinds; every other source kind, REFERENCE,
        // DERIVED and QUERY included, is reported as EXPRESSION.
        return switch (kind) {
            case "DEVICE" -> ResolvedMember.Kind.DEVICE;
            case "MEMORY" -> ResolvedMember.Kind.MEMORY;
            default -> ResolvedMember.Kind.EXPRESSION;
        };
    }

    private static String firstString(Map<String, Object> source, String key, String fallback) {
        // Returns the key's string when present, otherwise the fallback's, otherwise null.
        String value = string(source.get(key));
        return value != null ? value : string(source.get(fallback));
    }

    /** Raw alarm bodies for template preview: parameter placeholders substitute their declared
     *  defaults; a deadband that is not numeric after substitution falls back to "0". */
    @SuppressWarnings("unchecked")
    private static List<AlarmDefinition> templateAlarms(Object raw, Map<String, String> defaults) {
        // A missing or non-list alarms field previews as no alarms.
        if (!(raw instanceof List<?> list)) return List.of();
        List<AlarmDefinition> out = new ArrayList<>();
        for (Object entry : list) {
            try {
                Map<String, Object> copy = ModelCodec.thaw(ModelCodec.map(entry, "alarms entries"));
                // Only a string deadband is substituted. Example: "{Band}" with no default for
                // Band stays literal, fails to parse as a number, and previews as "0".
                if (copy.get("deadband") instanceof String text) {
                    String substituted = substitute(text, defaults);
                    try {
                        new BigDecimal(substituted);
                        copy.put("deadband", substituted);
                    } catch (NumberFormatException ignored) {
                        copy.put("deadband", "0");
                    }
                }
                // Any failure while copying or parsing an entry drops just that entry, so the rest
                // of the preview survives.
                out.add(TagCodec.alarm(copy));
            } catch (RuntimeException ignored) {
                // A structurally invalid alarm is skipped in the preview.
            }
        }
        return out;
    }

}
