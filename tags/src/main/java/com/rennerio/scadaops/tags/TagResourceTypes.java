/*
 * Defines the tag-plane resource kinds. Each kind pairs a classpath JSON schema and its SHA-256
 * digest with a validator that parses a canonical body and returns the ids of the resources it
 * depends on. Body-only validators check the body's shape, reject the System provider and collect
 * references. Lookup validators also read other stored resources through ResourceLookup: they
 * reject remote providers, walk tag reference and derived chains for cycles and excess length, and
 * resolve type hierarchies under a lookup budget. Type.validate drops back to the body-only path
 * whenever either piece is absent.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceLookup;
import com.rennerio.scadaops.sdk.ResourceType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/** Tag-plane resource types, schemas, graph edges, and cycle validation. */
public final class TagResourceTypes {

    /**
     * Kind ids that stored resources carry as their typeId; the lookup helpers compare against
     * them, so findTag accepts only TAG resources and the types source accepts only TYPE
     * resources.
     */
    public static final NamespacedId PROVIDER = new NamespacedId("com.rennerio.scadaops.tags/provider");
    public static final NamespacedId FOLDER = new NamespacedId("com.rennerio.scadaops.tags/folder");
    public static final NamespacedId GROUP = new NamespacedId("com.rennerio.scadaops.tags/group");
    public static final NamespacedId TAG = new NamespacedId("com.rennerio.scadaops.tags/tag");
    public static final NamespacedId TYPE = new NamespacedId("com.rennerio.scadaops.tags/type");
    public static final NamespacedId INSTANCE = new NamespacedId("com.rennerio.scadaops.tags/instance");
    public static final NamespacedId LOOKUP = new NamespacedId("com.rennerio.scadaops.tags/lookup");
    public static final NamespacedId TEMPLATE = new NamespacedId("com.rennerio.scadaops.tags/template");
    public static final NamespacedId SIMULATION =
            new NamespacedId("com.rennerio.scadaops.tags/simulation");

    /**
     * Caps the stored-type lookups one types() source may make during a single validation; the
     * failure message states the same figure.
     */
    static final int MAX_LOOKUPS = 10000;
    /**
     * Every Type reports this as its schemaVersion, so all kinds share one version number.
     */
    public static final int SCHEMA_VERSION = 1;

    private TagResourceTypes() {}

    /**
     * Constructing each Type loads and hashes its schema, so a missing schema file fails here with
     * IllegalStateException. Provider, group, lookup, template and simulation are built without a
     * lookup validator and always take the body-only path. The engine is captured by the group,
     * tag and instance validators.
     */
    public static List<ResourceType> all(ExpressionEngine engine) {
        return List.of(
                new Type(PROVIDER, "provider", body -> {
                    // Parsed only so a malformed provider body fails; a provider references
                    // nothing.
                    TagCodec.provider(body);
                    return Set.of();
                }),
                new Type(FOLDER, "folder", TagResourceTypes::folderReferences,
                        TagResourceTypes::validateFolder),
                new Type(GROUP, "group", body -> {
                    TagGroupDef group = TagCodec.group(body);
                    // The condition is optional and is checked by the engine only when present.
                    if (group.condition() != null) engine.checkCondition(group.condition());
                    return Set.of();
                }),
                new Type(TAG, "tag", body -> tagReferences(checkTag(body, engine), Set.of()),
                        (id, body, lookup) -> validateTag(id, body, lookup, engine)),
                new Type(TYPE, "type", body -> typeReferences(ModelCodec.type(body)),
                        (id, body, lookup) -> validateType(id, body, lookup)),
                new Type(INSTANCE, "instance", body -> instanceReferences(ModelCodec.instance(body), null),
                        (id, body, lookup) -> validateInstance(id, body, lookup, engine)),
                new Type(LOOKUP, "lookup", body -> {
                    Lookups.Query query = Lookups.parse(body).query();
                    // A lookup with a query depends on that query's id; a lookup without a query
                    // depends on nothing.
                    return query == null ? Set.of() : Set.of(query.queryId());
                }),
                new Type(TEMPLATE, "template", TagResourceTypes::templateReferences),
                new Type(SIMULATION, "simulation", TagResourceTypes::simulationReferences));
    }

    /**
     * A simulation depends only on its scenario's provider, which must not be the System provider.
     */
    private static Set<UUID> simulationReferences(String body) {
        var scenario = Scenarios.parse(body);
        notSystem(scenario.providerId());
        return Set.of(scenario.providerId());
    }

    /**
     * References are the provider, type and folder, plus the lookup id for a LookupSource or the
     * source provider for a Namespace. Whichever does not apply stays null and is dropped by ids.
     */
    private static Set<UUID> templateReferences(String body) {
        var template = Templates.parse(body);
        notSystem(template.providerId());
        UUID lookup = template.source() instanceof Templates.LookupSource source
                ? source.lookupId() : null;
        UUID sourceProvider = template.source() instanceof Templates.Namespace namespace
                ? namespace.providerId() : null;
        return ids(template.providerId(), template.typeId(), template.folderId(), lookup, sourceProvider);
    }

    /**
     * SystemTags.owns decides ownership; every kind that routes its provider through here is
     * refused under the System provider.
     */
    private static void notSystem(UUID providerId) {
        if (SystemTags.owns(providerId)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "The System provider is read-only");
        }
    }

    /**
     * A top-level folder has a null parentId, which ids drops, so it references only its provider.
     */
    private static Set<UUID> folderReferences(String body) {
        FolderDef folder = TagCodec.folder(body);
        notSystem(folder.providerId());
        return ids(folder.providerId(), folder.parentId());
    }

    /**
     * References are computed first so parse and System-provider failures surface before the
     * remote check reads the lookup.
     */
    static Set<UUID> validateFolder(UUID id, String body, ResourceLookup lookup) {
        Set<UUID> references = folderReferences(body);
        notRemote(lookup, TagCodec.folder(body).providerId());
        return references;
    }

    /** Rejects folders and tags placed under a remote provider. */
    static void notRemote(ResourceLookup lookup, UUID providerId) {
        var provider = lookup.find(providerId);
        // An unknown id or a resource of another kind passes silently here; for types and
        // instances, checkProvider rejects the wrong-kind case before calling this.
        if (provider.isEmpty() || !provider.get().typeId().equals(PROVIDER)) return;
        TagProviderDef def;
        try {
            def = TagCodec.provider(provider.get().bodyJson());
        } catch (Failure ignored) {
            // A provider body that does not parse is not checked here.
            return;
        }
        if (def.isRemote()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Provider " + def.name() + " is a remote provider: its folders and tags live on the remote gateway");
        }
    }

    /**
     * Shared by the body-only and lookup tag paths. The name must pass Names.checkPath before the
     * engine checks the tag against that path.
     */
    private static TagDef checkTag(String body, ExpressionEngine engine) {
        TagDef tag = TagCodec.tag(body);
        notSystem(tag.providerId());
        engine.check(tag, Names.checkPath(tag.name()));
        return tag;
    }

    /**
     * Gathers provider, folder, group, device connection, history store and query id, dropping
     * nulls, then adds the extra targets. The returned set is immutable.
     */
    private static Set<UUID> tagReferences(TagDef tag, Set<UUID> targets) {
        UUID connection = tag.source() instanceof TagDef.DeviceSource device ? device.connectionId() : null;
        UUID query = tag.source() instanceof TagDef.QuerySource source ? source.queryId() : null;
        UUID store = tag.history() == null ? null : tag.history().storeId();
        Set<UUID> result = new LinkedHashSet<>(ids(
                tag.providerId(), tag.folderId(), tag.groupId(), connection, store, query));
        result.addAll(targets);
        return Set.copyOf(result);
    }

    /**
     * Walks the chain of reference and derived targets that starts at this tag. A tag with no
     * target needs no walk. The target is kept as a dependency only when it resolves to a stored
     * tag.
     */
    static Set<UUID> validateTag(UUID id, String body, ResourceLookup lookup, ExpressionEngine engine) {
        TagDef tag = checkTag(body, engine);
        notRemote(lookup, tag.providerId());
        UUID first = chainTarget(tag);
        if (first == null) return tagReferences(tag, Set.of());

        // Maps visited ids to names, seeded with the tag under validation so a chain leading back
        // to it counts as a cycle. Example: A refers to B, B derives from C, C refers to A, giving
        // "Reference cycle: A -> B -> C -> A".
        Map<UUID, String> chain = new LinkedHashMap<>();
        chain.put(id, tag.name());
        UUID next = first;
        // Set only when the first target resolves to a tag; a target that is not a known tag ends
        // the walk and is not added.
        boolean firstIsTag = false;
        // Counts hops. Eight hops are allowed; if the eighth target tag still has a target, the
        // walk fails before that ninth target is looked up, even if it would not resolve.
        int depth = 1;
        while (next != null) {
            // The cycle test runs before the lookup, so a repeated id fails without a second
            // fetch.
            if (chain.containsKey(next)) throw cycle(chain, next);
            TagDef target = findTag(lookup, next);
            if (target == null) break;   // not a known tag: the chain ends here
            if (next.equals(first)) firstIsTag = true;
            chain.put(next, target.name());
            next = chainTarget(target);
            if (next != null && ++depth > 8) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "Reference chain is longer than 8"
                                + ": " + String.join(" -> ", chain.values()));
            }
        }
        return tagReferences(tag, firstIsTag ? Set.of(first) : Set.of());
    }

    /**
     * Appends the repeated name again so the message shows where the loop closes.
     */
    private static Failure cycle(Map<UUID, String> chain, UUID repeated) {
        List<String> names = new ArrayList<>(chain.values());
        names.add(chain.get(repeated));
        return new Failure(Failure.Code.INVALID_CONFIGURATION,
                "Reference cycle: " + String.join(" -> ", names));
    }

    /**
     * A missing, non-tag or unparsable resource all give null, and the caller treats each as the
     * end of the chain.
     */
    private static TagDef findTag(ResourceLookup lookup, UUID id) {
        var found = lookup.find(id);
        if (found.isEmpty() || !found.get().typeId().equals(TAG)) return null;
        try {
            return TagCodec.tag(found.get().bodyJson());
        } catch (Failure ignored) {
            return null;
        }
    }

    /**
     * Only reference and derived sources link one tag to another; every other source ends a chain.
     */
    private static UUID chainTarget(TagDef tag) {
        return switch (tag.source()) {
            case TagDef.ReferenceSource reference -> reference.targetId();
            case TagDef.DerivedSource derived -> derived.sourceId();
            default -> null;
        };
    }

    /** Type source with a lookup budget; the overlay type is served for its own id. */
    private static ModelResolver.Types types(ResourceLookup lookup, UUID overlayId,
            Models.TypeDef overlay) {
        // A one-element array lets the lambda update the counter. One counter serves every call
        // made through this source, so the budget covers a whole resolution, and overlay hits are
        // not counted.
        int[] count = {0};
        return typeId -> {
            // Serves the submitted body for its own id instead of the stored copy, so a new or
            // edited type resolves as submitted.
            if (typeId.equals(overlayId) && overlay != null) return Optional.of(overlay);
            if (++count[0] > MAX_LOOKUPS) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "Validation exceeded 10,000 resource lookups");
            }
            var found = lookup.find(typeId);
            // Missing, non-type and unparsable ids all resolve to empty; ModelResolver decides how
            // to treat that.
            if (found.isEmpty() || !found.get().typeId().equals(TYPE)) return Optional.empty();
            try {
                return Optional.of(ModelCodec.type(found.get().bodyJson()));
            } catch (Failure ignored) {
                return Optional.empty();
            }
        };
    }

    /**
     * The provider is checked first, then the type is flattened and a trial expansion is run; any
     * Failure from these steps propagates unchanged.
     */
    static Set<UUID> validateType(UUID id, String body, ResourceLookup lookup) {
        var def = ModelCodec.type(body);
        checkProvider(lookup, def.providerId());
        var resolver = new ModelResolver(types(lookup, id, def));
        var flat = resolver.flatten(id);
        resolver.probeExpand(flat, def.providerId(), def.name());
        return typeReferences(def);
    }

    static Set<UUID> validateInstance(UUID id, String body, ResourceLookup lookup,
            ExpressionEngine engine) {
        var def = ModelCodec.instance(body);
        checkProvider(lookup, def.providerId());
        // Built with no overlay, so the instance resolves only against stored types.
        var resolver = new ModelResolver(types(lookup, null, null));
        // Rejects a missing or unresolvable type up front with a message that names the instance.
        if (resolver.def(def.typeId()).isEmpty()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Instance " + def.name() + ": unknown or retired type " + def.typeId());
        }
        // Called for each expanded member tag, whose path is checked under the instance name. For
        // example, instance Pump1 with member Motor/Speed is checked as Pump1/Motor/Speed.
        // Failures are rethrown with the member path as a prefix.
        var model = resolver.instance(def,
                def.name(), (path, tag) -> {
                    try {
                        engine.check(tag, Names.checkPath(def.name() + "/" + path));
                    } catch (Failure failure) {
                        throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                                "Member " + path + ": " + failure.getMessage());
                    }
                });
        // Passing the model adds the resolved connections and per-signal ids to the declared
        // references.
        return instanceReferences(def, model);
    }

    /**
     * An absent provider passes, and a present resource of another kind is rejected. The remote
     * check runs in either case.
     */
    private static void checkProvider(ResourceLookup lookup, UUID providerId) {
        var provider = lookup.find(providerId);
        if (provider.isPresent() && !provider.get().typeId().equals(PROVIDER)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "providerId is not a tag provider");
        }
        notRemote(lookup, providerId);
    }

    /**
     * Collects the provider, the parent type, the default values of connection parameters, the
     * parameterDefaults entries that name a connection parameter, nested member types, and ids
     * read from member bodies and override patches. These values are cast to String and parsed
     * with UUID.fromString.
     */
    private static Set<UUID> typeReferences(Models.TypeDef def) {
        notSystem(def.providerId());
        Set<UUID> result = new LinkedHashSet<>();
        result.add(def.providerId());
        if (def.parentTypeId() != null) result.add(def.parentTypeId());
        for (var parameter : def.parameters()) {
            if (parameter.connection() && parameter.defaultValue() != null) {
                result.add(UUID.fromString((String) parameter.defaultValue().data()));
            }
        }
        // Each default is matched by name against the declared connection parameters; defaults for
        // other parameters add nothing.
        for (var parameter : def.parameterDefaults().entrySet()) {
            for (var option : def.parameters()) {
                if (option.connection() && option.name().equals(parameter.getKey())) {
                    result.add(UUID.fromString((String) parameter.getValue().data()));
                }
            }
        }
        for (var member : def.members()) {
            if (member.nested()) result.add(member.nestedTypeId());
            else memberReferences(member.body(), result);
        }
        for (var patch : def.overrides().values()) memberReferences(patch, result);
        return Set.copyOf(result);
    }

    /**
     * Reads raw member maps for groupId, history.storeId, source.connectionId and source.queryId.
     * Connection and query strings containing '{' are skipped, so only literal ids become
     * references.
     */
    private static void memberReferences(Map<String, Object> body, Set<UUID> result) {
        if (body.get("groupId") instanceof String group) {
            result.add(UUID.fromString(group));
        }
        if (body.get("history") instanceof Map<?, ?> history
                && history.get("storeId") instanceof String store) {
            result.add(UUID.fromString(store));
        }
        if (body.get("source") instanceof Map<?, ?> source) {
            if (source.get("connectionId") instanceof String connection
                    && connection.indexOf('{') < 0) {
                result.add(UUID.fromString(connection));
            }
            if (source.get("queryId") instanceof String query && query.indexOf('{') < 0) {
                result.add(UUID.fromString(query));
            }
        }
    }

    /**
     * The body-only path passes a null model and gets only declared ids and override ids. With a
     * model, the resolved connection parameters and each expanded signal's connection, query,
     * group and store are added as well.
     */
    private static Set<UUID> instanceReferences(Models.InstanceDef def,
            ModelResolver.InstanceModel model) {
        notSystem(def.providerId());
        Set<UUID> result = new LinkedHashSet<>();
        result.add(def.providerId());
        if (def.folderId() != null) result.add(def.folderId());
        result.add(def.typeId());
        for (var patch : def.overrides().values()) memberReferences(patch, result);
        if (model != null) {
            for (var parameter : model.flat().parameters()) {
                if (parameter.connection()) {
                    // Each connection parameter's resolved value is read as a UUID string from the
                    // model's parameter map.
                    result.add(UUID.fromString((String)
                            model.parameters().get(parameter.name()).data()));
                }
            }
            for (var plan : model.expansion().signals()) {
                TagDef tag = plan.tag();
                if (tag.source() instanceof TagDef.DeviceSource device) result.add(device.connectionId());
                if (tag.source() instanceof TagDef.QuerySource query) result.add(query.queryId());
                if (tag.groupId() != null) result.add(tag.groupId());
                if (tag.history() != null && tag.history().storeId() != null) {
                    result.add(tag.history().storeId());
                }
            }
        }
        return Set.copyOf(result);
    }

    public static String schema(String name) {
        // The path is relative to this class's package; a missing file raises
        // IllegalStateException and a read error raises UncheckedIOException.
        try (var in = TagResourceTypes.class.getResourceAsStream("schema/" + name + ".schema.json")) {
            if (in == null) throw new IllegalStateException("Missing schema " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    static Digest digest(String text) {
        try {
            // Lowercase hex of the SHA-256 of the UTF-8 bytes. SHA-256 must be present on every
            // Java platform, so the catch is not expected to run.
            return new Digest(HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Drops nulls and duplicates and returns an immutable set.
     */
    private static Set<UUID> ids(UUID... ids) {
        Set<UUID> result = new LinkedHashSet<>();
        for (UUID id : ids) if (id != null) result.add(id);
        return Set.copyOf(result);
    }

    /**
     * Second-phase validator that can read other stored resources; it returns references just as
     * the body-only validator does.
     */
    interface LookupValidator {
        Set<UUID> validate(UUID resourceId, String bodyJson, ResourceLookup lookup);
    }

    /**
     * Loads the schema and digest once, at construction, and reuses them for every call.
     */
    private static final class Type implements ResourceType {
        private final NamespacedId id;
        private final String schema;
        private final Digest digest;
        private final Function<String, Set<UUID>> validator;
        private final LookupValidator lookupValidator;

        Type(NamespacedId id, String name, Function<String, Set<UUID>> validator) {
            this(id, name, validator, null);
        }

        Type(NamespacedId id, String name, Function<String, Set<UUID>> validator,
                LookupValidator lookupValidator) {
            this.id = id;
            this.schema = schema(name);
            this.digest = digest(schema);
            this.validator = validator;
            this.lookupValidator = lookupValidator;
        }

        @Override public NamespacedId typeId() { return id; }
        @Override public int schemaVersion() { return SCHEMA_VERSION; }
        @Override public Digest schemaDigest() { return digest; }
        @Override public Set<UUID> validate(String canonicalBodyJson) {
            return validator.apply(canonicalBodyJson);
        }
        @Override public Set<UUID> validate(UUID resourceId, String canonicalBodyJson,
                ResourceLookup lookup) {
            // Drops back to the body-only validator when either the validator or the lookup is
            // missing, which skips the remote, chain and type-resolution checks.
            if (lookupValidator == null || lookup == null) return validate(canonicalBodyJson);
            return lookupValidator.validate(resourceId, canonicalBodyJson, lookup);
        }
        /**
         * Every tag-plane kind reports LIVE activation.
         */
        @Override public Activation activation() { return Activation.LIVE; }
        @Override public String schemaJson() { return schema; }
    }
}
