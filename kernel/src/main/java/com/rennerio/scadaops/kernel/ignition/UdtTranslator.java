/*
 * Turns the UDT definitions and instances of an Ignition import into SCADAOps administration
 * bodies. A definition is translated on demand through type(), which memoises each result and
 * translates a definition's base type before the definition itself, through the same path. That
 * path covers a nested type only when it is imported. Each result records the kind of every
 * parameter and which parameters name connections, so later definitions and instances can check
 * against their base. Member overrides are patched against the imported member definitions indexed
 * at construction. instance() resolves an instance's type the same way, then builds its parameters
 * and override patches.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Translates the definitions of an Ignition UDT import into SCADAOps types, and UDT instances into
 * instance bodies. Definitions are translated once each, a base or nested type before the type that
 * uses it.
 */
final class UdtTranslator {

    /**
     * A letter followed by up to 63 letters, digits or underscores, so at most 64 characters in
     * all.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,63}");

    /** The names an Ignition type supplies itself; a parameter of the same name is dropped. */
    private static final Set<String> BUILT_IN = Set.of("InstanceName", "InstancePath", "TypeName");

    /**
     * Limit on the number of slash-separated segments in a nested override key before deeper
     * overrides are dropped.
     */
    private static final int MAX_DEPTH = 8;

    /** One translated type together with what a reference to it needs to know about it. */
    record TypeResult(ObjectNode body, Map<String, String> kinds, Set<String> connections) { }

    /** One imported member and the notes it raised. */
    record MemberNode(String path, Notes notes) { }

    private final ImportIndex index;
    private final TypeShapes shapes;
    private final IgnitionImportRequest request;
    private final IgnitionTarget.Namespace target;
    private final PathResolver resolver;

    /**
     * Finished translations by type path, including refused ones with a null body, so no
     * definition is translated twice.
     */
    private final Map<String, TypeResult> results = new HashMap<>();
    /**
     * Type paths whose translation has started; entries are never removed, because results is
     * checked first and answers every later request.
     */
    private final Set<String> inProgress = new HashSet<>();
    /**
     * Notes per type path, created on the first request for that type and shared by every step of
     * its translation.
     */
    private final Map<String, Notes> typeNotes = new HashMap<>();
    /**
     * The member nodes of each translated type, filled by members() for reporting per member.
     */
    private final Map<String, List<MemberNode>> memberNodes = new HashMap<>();
    /** Every imported member definition by id, for member overrides to patch against. */
    private final Map<UUID, JsonNode> definitions = new HashMap<>();

    UdtTranslator(ImportIndex index, TypeShapes shapes, IgnitionImportRequest request,
                  IgnitionTarget.Namespace target, PathResolver resolver) {
        this.index = index;
        this.shapes = shapes;
        this.request = request;
        this.target = target;
        this.resolver = resolver;
        // Indexes every member of every imported type by id, so override() can find the definition
        // a patch applies to.
        for (ImportIndex.Type type : index.types().values()) {
            for (ImportIndex.Member member : type.members()) {
                definitions.put(member.id(), member.json());
            }
        }
    }

    /** Translates one definition, memoised, with its base type translated first. */
    TypeResult type(String typePath) {
        // A finished type is returned before the cycle check, so only a type still being
        // translated higher up the call chain counts as a cycle.
        TypeResult done = results.get(typePath);
        if (done != null) {
            return done;
        }
        Notes notes = typeNotes.computeIfAbsent(typePath, p -> new Notes());
        // add() returns false when the path is already in progress, meaning this call came back to
        // it through its own base or a nested member.
        if (!inProgress.add(typePath)) {
            // A definition that inherits, or nests, itself.
            notes.error("typeId", "the type inherits or nests itself");
            // A null body marks the type as unusable; this result is not memoised, and the first
            // call's result is stored when it finishes.
            return new TypeResult(null, Map.of(), Set.of());
        }
        // The memoised result may carry a null body when translation was refused, and callers test
        // body() for that.
        TypeResult result = translateType(index.types().get(typePath), notes);
        results.put(typePath, result);
        return result;
    }

    /**
     * Null for a type path that type() has never been asked for.
     */
    Notes notes(String typePath) {
        return typeNotes.get(typePath);
    }

    List<MemberNode> members(String typePath) {
        return memberNodes.getOrDefault(typePath, List.of());
    }

    /**
     * Builds the type body in order: name check, base, own parameters, members, parameter list,
     * defaults for inherited parameters. Any refusal returns a result with a null body.
     */
    private TypeResult translateType(ImportIndex.Type type, Notes notes) {
        TypeResult refused = new TypeResult(null, Map.of(), Set.of());
        Props props = new Props(type.entry().json());
        String name = TypeShapes.typeName(type.typePath());
        if (!IgnitionTranslator.validName(name)) {
            notes.refuse("name", "the type name " + name + " is not a valid SCADAOps name");
            return refused;
        }

        ObjectNode body = WireJson.object();
        body.put("providerId", request.providerId().toString());
        body.put("name", name);

        // The base, first — its parameters' kinds are what an override is judged against.
        Base base = base(type, props, notes, body);
        // base() returns null after it has noted why the base cannot be used, and the whole type
        // is then refused.
        if (base == null) {
            return refused;
        }
        // The base's kinds come first, and own parameters are added after, so an override keeps
        // its base position in the map.
        Map<String, String> kinds = new LinkedHashMap<>(base.kinds());
        Map<String, String> defaults = new LinkedHashMap<>(); // a binding in this context needs a value
        // Also fills defaults with every inherited name, and with every own name and its literal
        // text, for the tag context to resolve parameter references.
        List<Parameter> own = parameters(props, notes, base, defaults);
        for (Parameter p : own) {
            kinds.put(p.name(), p.kind());
        }

        TagContext context = TagContext.type(request, target, resolver, defaults);
        // Translating the members records in the context which parameters the members use as
        // connections, which parameterBodies reads next.
        members(type, base.shape(), context, body);

        // Starts from the base's connection parameters; parameterBodies adds this type's own.
        Set<String> connections = new HashSet<>(base.connections());
        body.set("parameters", parameterBodies(own, context, connections, notes));
        putDefaults(own, base, body);
        // Runs last, after base() and the other steps have consumed the properties they read.
        props.reportUnused(notes);
        return new TypeResult(body, kinds, connections);
    }

    /** The base a definition inherits. */
    private record Base(TypeShapes.Shape shape, Map<String, String> kinds, Set<String> connections) { }

    /**
     * Marks typeId and parameters as read so reportUnused does not flag them; parameters are read
     * later by parameters().
     */
    private Base base(ImportIndex.Type type, Props props, Notes notes, ObjectNode body) {
        props.consume("typeId", "parameters");
        // No base: an empty shape and no inherited kinds or connections.
        if (type.baseType() == null) {
            return new Base(null, Map.of(), Set.of());
        }
        TypeShapes.Shape shape = shapes.byReference(type.baseType());
        if (shape == null) {
            notes.error("typeId", type.baseType() + " resolves neither within the import nor in the target provider");
            return null;
        }
        // The parent id is written before the base is checked further, but a refused base refuses
        // the whole body anyway.
        body.put("parentTypeId", shape.id.toString());
        // A base already in the target is read from its stored administration body instead of
        // being translated.
        if (!shape.imported) {
            return targetBase(shape);
        }
        // Recursion through type() translates an imported base first; a cycle shows up here as a
        // null body.
        TypeResult base = type(shape.typePath);
        if (base.body() == null) {
            notes.refuse("typeId", "the base type " + shape.typePath + " is not imported");
            return null;
        }
        return new Base(shape, base.kinds(), base.connections());
    }

    /** The kinds of a base type already in the target, read from its administration body. */
    private Base targetBase(TypeShapes.Shape shape) {
        Map<String, String> kinds = new LinkedHashMap<>();
        Set<String> connections = new HashSet<>();
        targetParameters(shape.id, kinds, connections, 0);
        return new Base(shape, kinds, connections);
    }

    /**
     * Recurses to the parent before reading this type's parameters, so the root type's parameters
     * are entered first. A child that declares the same name overwrites the kind but keeps the
     * root's position. Depth 0 to 16 is read, so at most 17 levels.
     */
    private void targetParameters(UUID typeId, Map<String, String> kinds, Set<String> connections, int depth) {
        if (typeId == null || depth > 16) {
            return; // no parent, or a base chain deeper than 16
        }
        JsonNode body = target.types().get(typeId);
        if (body == null) {
            return;
        }
        targetParameters(AdministrationTarget.uuid(body.path("parentTypeId")), kinds, connections, depth + 1);
        for (JsonNode p : body.path("parameters")) {
            // A parameter with no type is taken as STRING.
            kinds.put(p.path("name").asText(), p.path("type").asText("STRING"));
            if (p.path("connection").asBoolean(false)) {
                connections.add(p.path("name").asText());
            }
        }
    }

    private record Parameter(String name, String kind, String value, boolean inherited) { }

    /**
     * Reads the type's own parameter declarations in order, skipping invalid or built-in names.
     */
    private List<Parameter> parameters(Props props, Notes notes, Base base, Map<String, String> defaults) {
        List<Parameter> out = new ArrayList<>();
        JsonNode parameters = props.json().path("parameters");
        // Every inherited name starts with an empty default, so a reference to it resolves even
        // when this type does not override it.
        base.kinds().keySet().forEach(inheritedName -> defaults.put(inheritedName, ""));
        if (!parameters.isObject()) {
            return out;
        }
        for (Map.Entry<String, JsonNode> entry : parameters.properties()) {
            String name = entry.getKey();
            if (!IDENTIFIER.matcher(name).matches() || BUILT_IN.contains(name)) {
                notes.drop("parameters." + name, "not a valid SCADAOps parameter name");
                continue;
            }
            JsonNode spec = entry.getValue();
            // A parameter is either an object whose value field holds the default, or a bare
            // value.
            JsonNode value = spec.isObject() ? spec.path("value") : spec;
            // Objects, arrays and null give no literal text.
            String text = value.isValueNode() && !value.isNull() ? value.asText() : null;
            // A bound default is noted, but the parameter itself is still kept with whatever text
            // was read.
            if (spec.isObject() && Props.binding(value)) {
                notes.drop("parameters." + name, "a bound default");
            }
            String kind = IgnitionDataTypes.parameterKind(spec.path("dataType").asText(null));
            boolean inherited = base.kinds().containsKey(name);
            // An override of an inherited name keeps the base kind, whatever kind this type gives
            // it.
            if (inherited) {
                kind = base.kinds().get(name); // an override keeps the base's kind, whatever its own says
                if (text != null && parameterValue(kind, text) == null) {
                    notes.drop("parameters." + name, "the default does not convert to the inherited kind");
                }
            }
            out.add(new Parameter(name, kind, text, inherited));
            // A missing literal becomes an empty default, so the name still resolves in the tag
            // context.
            defaults.put(name, text == null ? "" : text);
        }
        return out;
    }

    private ArrayNode parameterBodies(List<Parameter> own, TagContext context, Set<String> connections, Notes notes) {
        ArrayNode list = WireJson.array();
        // Notes every connection parameter that the members use but that is neither declared here
        // as a new parameter nor already a connection of the base.
        for (String used : context.connectionParameters) {
            if (own.stream().noneMatch(candidate -> candidate.name().equals(used) && !candidate.inherited())
                    && !connections.contains(used)) {
                notes.drop("parameters." + used, "names a connection but is declared by a base type");
            }
        }
        // Only new parameters are listed; inherited ones appear in parameterDefaults instead.
        for (Parameter p : own) {
            if (p.inherited()) {
                continue; // the base declares it
            }
            boolean connection = context.connectionParameters.contains(p.name());
            if (connection) {
                connections.add(p.name());
            }
            list.add(connection ? connectionParameter(p, notes) : parameter(p, notes));
        }
        return list;
    }

    /**
     * If the default cannot be read as the declared kind, the parameter becomes STRING. For
     * example, INT32 with default "abc" fails Integer.parseInt, and the retry as STRING keeps
     * "abc".
     */
    private ObjectNode parameter(Parameter p, Notes notes) {
        ObjectNode node = WireJson.object();
        node.put("name", p.name());
        ObjectNode value = parameterValue(p.kind(), p.value());
        if (value == null) {
            // A default the kind cannot hold makes the parameter text, with a note.
            notes.drop("parameters." + p.name(), "the default does not convert; the parameter is text");
            value = parameterValue("STRING", p.value());
        }
        node.put("type", value.path("type").asText());
        node.set("default", value);
        return node;
    }

    /** A typed parameter value, or {@code null} when the literal cannot be read as its kind. */
    static ObjectNode parameterValue(String kind, String text) {
        ObjectNode value = WireJson.object();
        value.put("type", kind);
        try {
            switch (kind) {
                case "BOOLEAN" -> value.put("value", text != null && Boolean.parseBoolean(text.trim()));
                case "INT32" -> value.put("value", text == null ? 0 : Integer.parseInt(text.trim()));
                case "INT64" -> value.put("value", text == null ? "0" : Long.toString(Long.parseLong(text.trim())));
                case "FLOAT64" -> value.put("value", text == null ? 0.0 : Double.parseDouble(text.trim()));
                default -> value.put("value", text == null ? "" : text);
            }
            return value;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * A connection parameter is always STRING. Its default is the id of the connection its device
     * name maps to in the request, and a parameter with no such mapping is marked required.
     */
    private ObjectNode connectionParameter(Parameter p, Notes notes) {
        ObjectNode node = WireJson.object();
        node.put("name", p.name());
        node.put("type", "STRING");
        node.put("connection", true);
        UUID mapped = p.value() == null ? null : request.connections().get(deviceName(p.value()));
        if (mapped != null) {
            node.set("default", parameterValue("STRING", mapped.toString()));
        } else {
            node.put("required", true);
            notes.info("parameters." + p.name() + ": a connection; its default " + p.value() + " is not mapped");
        }
        return node;
    }

    /** A connection value with the brackets of {@code [name]} removed. */
    static String deviceName(String value) {
        String text = value.trim();
        if (text.startsWith("[") && text.endsWith("]")) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    /** The defaults this type sets for parameters its base declares. */
    private void putDefaults(List<Parameter> own, Base base, ObjectNode body) {
        ObjectNode defaults = WireJson.object();
        for (Parameter p : own) {
            if (p.inherited() && p.value() != null) {
                ObjectNode value = parameterValue(base.kinds().get(p.name()), p.value());
                if (value != null) {
                    defaults.set(p.name(), value);
                }
            }
        }
        if (!defaults.isEmpty()) {
            body.set("parameterDefaults", defaults);
        }
    }

    // The members ------------------------------------------------------------------------------

    private void members(ImportIndex.Type type, TypeShapes.Shape base, TagContext context, ObjectNode body) {
        // Inherited member shapes keyed by member path, used to tell an override from a new
        // member.
        Map<String, TypeShapes.MemberShape> inherited = base == null ? Map.of() : TypeShapes.members(base);
        ArrayNode members = body.putArray("members");
        ObjectNode overrides = WireJson.object();
        List<MemberNode> nodes = new ArrayList<>();
        Notes typeNotes = notes(type.typePath());

        for (ImportIndex.Member member : type.members()) {
            Notes notes = new Notes();
            // The node path is the type entry's path joined to the member path with a slash.
            nodes.add(new MemberNode(type.entry().pathText() + "/" + member.path(), notes));

            // A path the base already has becomes an override patch with an empty key prefix,
            // never a new member.
            TypeShapes.MemberShape over = inherited.get(member.path());
            if (over != null) {
                // A member the base declares is overridden, never redefined.
                override(member.json(), over, context, notes, overrides, "");
                continue;
            }
            ObjectNode translated = member(member, context, notes);
            // A refused member is left out of the body, and the type records that it was not
            // imported.
            if (translated == null) {
                typeNotes.drop("members", member.path() + " is not imported");
                continue;
            }
            members.add(translated);
        }
        if (!overrides.isEmpty()) {
            body.set("overrides", overrides);
        }
        memberNodes.put(type.typePath(), nodes);
    }

    /**
     * Refuses a member with an invalid name or a refused tag translation; a member that names a
     * nested type becomes an instance reference instead.
     */
    private ObjectNode member(ImportIndex.Member member, TagContext context, Notes notes) {
        if (!IgnitionTranslator.validName(member.name())) {
            notes.refuse("name", "not a valid SCADAOps name");
            return null;
        }
        ObjectNode out = WireJson.object();
        out.put("id", member.id().toString());
        out.put("name", member.name());
        // Folder names are joined with slashes; a member at the top level gets no folder field.
        if (!member.folder().isEmpty()) {
            out.put("folder", String.join("/", member.folder()));
        }
        if (member.nestedType() != null) {
            return nested(member, context, notes, out);
        }
        ObjectNode fields = TagTranslator.translate(new Props(member.json()), context, notes);
        // The member's own notes decide: any refusal raised by the tag translation drops the
        // member.
        if (notes.refused()) {
            return null;
        }
        out.setAll(fields);
        return out;
    }

    /**
     * Builds an instanceOf reference to the nested type. A nested type already in the target is
     * accepted as it is, while an imported one must translate, which may recurse through type().
     */
    private ObjectNode nested(ImportIndex.Member member, TagContext context, Notes notes, ObjectNode out) {
        Props props = new Props(member.json());
        // `typeId` and `parameters` are read here.
        props.consume("typeId", "parameters");
        TypeShapes.Shape shape = shapes.byReference(member.nestedType());
        if (shape == null) {
            notes.error("typeId", member.nestedType() + " resolves neither within the import nor in the target");
            return null;
        }
        if (shape.imported && type(shape.typePath).body() == null) {
            notes.refuse("typeId", "the nested type " + shape.typePath + " is not imported");
            return null;
        }
        ObjectNode instanceOf = out.putObject("instanceOf");
        instanceOf.put("typeId", shape.id.toString());
        ObjectNode parameters = nestedParameters(props.json().path("parameters"), context, notes);
        if (!parameters.isEmpty()) {
            instanceOf.set("parameters", parameters);
        }
        // Overrides inside a nested instance of a definition are dropped with a note.
        for (JsonNode child : props.json().path("tags")) {
            if (Patches.overrides(child)) {
                notes.drop("tags", "overrides inside a nested instance of a definition are not imported");
            }
        }
        props.reportUnused(notes);
        return out;
    }

    /**
     * Returns each parameter value as text. A binding is rendered through the context's template,
     * and a scalar value is rendered as its text. Anything else is dropped with a note.
     */
    private ObjectNode nestedParameters(JsonNode parameters, TagContext context, Notes notes) {
        ObjectNode out = WireJson.object();
        if (!parameters.isObject()) {
            return out;
        }
        for (Map.Entry<String, JsonNode> entry : parameters.properties()) {
            // An object that is itself a binding is kept whole; any other object gives its value
            // field.
            JsonNode value = entry.getValue().isObject() && !Props.binding(entry.getValue())
                    ? entry.getValue().path("value") : entry.getValue();
            String text = Props.binding(value) ? context.template(value)
                    : value.isValueNode() ? value.asText() : null;
            if (text == null) {
                notes.drop("parameters." + entry.getKey(), "not a value or parameter binding");
                continue;
            }
            out.put(entry.getKey(), text);
        }
        return out;
    }

    /**
     * One override patch, keyed by the member's id prefixed with the key of the nested instance
     * that contains it.
     */
    private void override(JsonNode node, TypeShapes.MemberShape member, TagContext context, Notes notes,
                          ObjectNode overrides, String key) {
        String id = key + member.id();
        // A leaf member becomes one patch; a nested instance member recurses into its own members.
        if (!member.instance()) {
            // A leaf member is patched only when the node overrides something.
            if (!Patches.overrides(node)) {
                return;
            }
            // Looks up the imported definition by member id; an empty patch is not written.
            ObjectNode patch = Patches.patch(node, definitions.get(member.id()), context, notes);
            if (!patch.isEmpty()) {
                overrides.set(id, patch);
            }
            return;
        }
        // A nested instance member: its parameters and the overrides inside it.
        nestedOverride(node, member, context, notes, overrides, id);
    }

    /**
     * Writes the nested instance's parameter overrides under its key, then walks the overrides of
     * its children with the key plus a slash as their prefix.
     */
    private void nestedOverride(JsonNode node, TypeShapes.MemberShape member, TagContext context, Notes notes,
                                ObjectNode overrides, String id) {
        Props props = new Props(node);
        props.consume("typeId");
        if (props.has("parameters")) {
            ObjectNode parameters = nestedParameters(props.get("parameters"), context, notes);
            if (!parameters.isEmpty()) {
                overrides.putObject(id).set("parameters", parameters);
            }
        }
        props.reportUnused(notes);
        // Overrides nested too deep are dropped.
        if (id.split("/").length >= MAX_DEPTH) {
            notes.drop("tags", "overrides nested deeper than " + MAX_DEPTH + " levels are not imported");
            return;
        }
        walkOverrides(node.path("tags"), "", member.nested(), context, notes, overrides, id + "/");
    }

    /** Walks an instance's overrides, resolving each path against its nested type. */
    private void walkOverrides(JsonNode tags, String folder, TypeShapes.Shape type, TagContext context, Notes notes,
                               ObjectNode overrides, String key) {
        // Null when the member has no nested type shape, in which case nothing is walked.
        if (type == null) {
            return;
        }
        Map<String, TypeShapes.MemberShape> members = TypeShapes.members(type);
        for (JsonNode child : tags) {
            // Paths build up through folders, so a tag B inside folder A is looked up as "A/B".
            String path = folder + child.path("name").asText("");
            // Folders are not members: their children are walked with the same type and key, and
            // only the path grows.
            if (new Props(child).tagType().equals("folder")) {
                walkOverrides(child.path("tags"), path + "/", type, context, notes, overrides, key);
                continue;
            }
            TypeShapes.MemberShape member = members.get(path);
            if (member == null) {
                // A child that is not a member is noted only when it actually overrides something.
                if (Patches.overrides(child)) {
                    notes.drop("tags", path + " is not a member of the type");
                }
                continue;
            }
            override(child, member, context, notes, overrides, key);
        }
    }

    // The instances ----------------------------------------------------------------------------

    /** The administration body of one UDT instance member; {@code null} on a refused instance. */
    ObjectNode instance(ImportIndex.Entry entry, UUID folderId, Notes notes) {
        Props props = new Props(entry.json());
        // The type reference is normalised before lookup, and an absent typeId resolves as the
        // empty string.
        String reference = ImportIndex.normalize(props.json().path("typeId").asText(""));
        props.consume("typeId", "parameters", "enabled");
        TypeShapes.Shape shape = shapes.byReference(reference);
        if (shape == null) {
            notes.missing("UDT", reference);
            notes.error("typeId", reference + " resolves neither within the import nor in the target provider");
            return null;
        }
        TypeResult type = shape.imported ? type(shape.typePath) : targetResult(shape);
        if (type.body() == null) {
            notes.missing("UDT", reference);
            notes.refuse("typeId", "the type " + reference + " is not imported");
            return null;
        }

        ObjectNode body = WireJson.object();
        body.put("providerId", request.providerId().toString());
        // A null folder id leaves the instance without a folder field.
        if (folderId != null) {
            body.put("folderId", folderId.toString());
        }
        body.put("name", entry.name());
        body.put("typeId", shape.id.toString());
        // The enabled flag is carried over when the instance sets it.
        if (props.json().has("enabled")) {
            // Written only when the source has the key, so an instance without it keeps the
            // target's own default.
            body.put("enabled", props.bool("enabled", true));
        }
        ObjectNode parameters = instanceParameters(props.json().path("parameters"), type, notes);
        // An unmapped connection parameter refuses the whole instance.
        if (parameters == null) {
            return null;
        }
        body.set("parameters", parameters);

        // The tag context is built from the instance's own path, unlike the type context, which
        // uses parameter defaults.
        TagContext context = TagContext.tag(request, target, resolver, entry.path());
        ObjectNode overrides = WireJson.object();
        // Overrides at instance level start with an empty key, so each key begins with the member
        // id.
        walkOverrides(props.json().path("tags"), "", shape, context, notes, overrides, "");
        if (!overrides.isEmpty()) {
            body.set("overrides", overrides);
        }
        props.reportUnused(notes);
        return body;
    }

    /** A type already in the target, contributing its kinds and connections to an instance. */
    private TypeResult targetResult(TypeShapes.Shape shape) {
        // The body is an empty object rather than null, so instance() treats a target type as
        // usable.
        Base base = targetBase(shape);
        return new TypeResult(WireJson.object(), base.kinds(), base.connections());
    }

    /**
     * Names the type does not declare are dropped with a note. A null value is skipped without a
     * note, and any other non-scalar value is noted.
     */
    private ObjectNode instanceParameters(JsonNode parameters, TypeResult type, Notes notes) {
        ObjectNode out = WireJson.object();
        if (!parameters.isObject()) {
            return out;
        }
        for (Map.Entry<String, JsonNode> entry : parameters.properties()) {
            String name = entry.getKey();
            JsonNode value = entry.getValue().isObject() && !Props.binding(entry.getValue())
                    ? entry.getValue().path("value") : entry.getValue();
            if (!type.kinds().containsKey(name)) {
                notes.drop("parameters." + name, "not a parameter of the type");
                continue;
            }
            if (!value.isValueNode() || value.isNull()) {
                if (!value.isNull()) {
                    notes.drop("parameters." + name, "not a value");
                }
                continue;
            }
            if (!type.connections().contains(name)) {
                // A value that is not a connection is copied as its JSON node, keeping its number,
                // boolean or text type.
                out.set(name, value);
                continue;
            }
            // A connection value is replaced by the mapped connection id; "[PLC1]" is looked up as
            // "PLC1", and an unmapped name returns null for the whole map.
            UUID connection = request.connections().get(deviceName(value.asText()));
            if (connection == null) {
                notes.refuse("parameters." + name, "the connection " + value.asText() + " is not mapped");
                return null;
            }
            out.put(name, connection.toString());
        }
        return out;
    }

}
