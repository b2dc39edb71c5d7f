/*
 * Exports a tag provider, or one folder subtree of it, as a Bundle, and turns bundles into JSON
 * and back. export checks that the provider is live. It then has Scope load all of the provider's
 * folders once and pick the folders, instances and tags in range, and has TypeClosure collect the
 * types those instances depend on. Next it gathers the groups the items point at, enforces the
 * size cap, and has withRequirements list every referenced resource the bundle does not carry.
 * encode writes a bundle as a fixed-order document, and parse reads one back with shape, count and
 * duplicate-id checks; neither of them touches the store.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceWrite;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Portable JSON form of a tag provider's folders, types, instances and tags, and the
 * groups they use.
 * <p>Each item keeps its original id; references to resources the bundle does not
 * carry are listed as requirements.
 */
public final class TagBundles {

    /**
     * parse accepts only a document that carries exactly this format text and this version number,
     * and encode always writes both.
     */
    public static final String FORMAT = "scadaops.tags";
    public static final int VERSION = 1;
    /**
     * Caps the number of carried items. export checks it after excluded sections are dropped, and
     * parse checks it before decoding any item; requirements never count toward it.
     */
    public static final int MAX_RESOURCES = 1000;

    /** A carried resource: its id and the body it is stored under. */
    public record Item(UUID id, ObjectNode body) {
        /**
         * Only nulls are rejected; the body node is kept as given, so later edits to that node
         * show through the item.
         */
        public Item {
            Objects.requireNonNull(id);
            Objects.requireNonNull(body);
        }
    }

    /** A resource the bundle references without carrying it. */
    public record Requirement(UUID id, String type, String name) {}

    /** An exported tag provider or subtree of it. */
    public record Bundle(
            Instant exportedAt,
            UUID providerId,
            String providerName,
            String folderPath,
            List<Item> groups,
            List<Item> folders,
            List<Item> types,
            List<Item> instances,
            List<Item> tags,
            List<Requirement> requires) {

        /**
         * List.copyOf makes each list unmodifiable and throws on a null list or a null element; of
         * the scalar components, only providerId is checked.
         */
        public Bundle {
            Objects.requireNonNull(providerId);
            groups = List.copyOf(groups);
            folders = List.copyOf(folders);
            types = List.copyOf(types);
            instances = List.copyOf(instances);
            tags = List.copyOf(tags);
            requires = List.copyOf(requires);
        }

        /**
         * Counts carried items only, leaving out requires; this is the number compared with
         * MAX_RESOURCES on export.
         */
        public int size() {
            return groups.size() + folders.size() + types.size() + instances.size() + tags.size();
        }

        /**
         * Puts kinds in the order groups, types, folders, instances, tags, so if an id sat in two
         * sections the later section's kind would win; parse rejects such repeats, so only a
         * bundle built directly could hit this.
         */
        Map<UUID, NamespacedId> kinds() {
            Map<UUID, NamespacedId> kinds = new LinkedHashMap<>();
            groups.forEach(i -> kinds.put(i.id(), TagBundleFields.GROUP));
            types.forEach(i -> kinds.put(i.id(), TagBundleFields.TYPE));
            folders.forEach(i -> kinds.put(i.id(), TagBundleFields.FOLDER));
            instances.forEach(i -> kinds.put(i.id(), TagBundleFields.INSTANCE));
            tags.forEach(i -> kinds.put(i.id(), TagBundleFields.TAG));
            return kinds;
        }
    }

    /**
     * An export: a whole provider or one subtree.
     *
     * @param folderId export only this folder and its subfolders; null exports them all
     * @param includeTypes include the types used by the exported instances; false leaves
     *     their type requirements to be satisfied by the target
     * @param includeGroups include the groups the exported items stand in; false leaves
     *     their group requirements to be satisfied by the target
     */
    public record ExportRequest(UUID providerId, UUID folderId, boolean includeTypes, boolean includeGroups) {
        /**
         * Only providerId is required; a null folderId selects the whole provider.
         */
        public ExportRequest {
            Objects.requireNonNull(providerId);
        }
    }

    private final ResourceAdministration administration;
    private final Clock clock;

    /**
     * Both collaborators are required; every store read in this class goes through the
     * administration.
     */
    public TagBundles(ResourceAdministration administration, Clock clock) {
        this.administration = Objects.requireNonNull(administration);
        this.clock = Objects.requireNonNull(clock);
    }

    ResourceAdministration administration() {
        return administration;
    }

    /** Read; a missing provider or folder fails with NOT_FOUND. */
    public Bundle export(Invocation invocation, ExportRequest request) {
        // The hidden function always answers with an empty set, so every tag in range is kept.
        return export(invocation, request, ids -> Set.of());
    }

    /**
     * As {@link #export(Invocation, ExportRequest)}, but leaves out the tags that
     * {@code hidden} names among those exported.
     */
    public Bundle export(Invocation invocation, ExportRequest request, Function<List<UUID>, Set<UUID>> hidden) {
        // The provider must exist, be unretired and have the PROVIDER type, otherwise NOT_FOUND;
        // its body supplies providerName.
        ResourceRevision provider = live(invocation, request.providerId(), TagBundleFields.PROVIDER, "Tag provider not found");
        // Scope loads every folder of the provider here; subtree then fails with NOT_FOUND for a
        // folderId not among them.
        Scope scope = new Scope(invocation, request.providerId());
        Set<UUID> folders = scope.subtree(request.folderId());
        List<Item> folderItems = scope.folderItems(folders);
        // The last argument admits items with no folderId only on a whole-provider export; a
        // subtree export takes only items whose folder lies in the subtree.
        List<Item> instances = scope.contained(TagBundleFields.INSTANCE, folders, request.folderId() == null);
        List<Item> all = scope.contained(TagBundleFields.TAG, folders, request.folderId() == null);
        // hidden receives the ids of every tag in range, in listing order, and answers which of
        // them to drop; an empty answer keeps the list as it is.
        Set<UUID> leftOut = hidden.apply(all.stream().map(Item::id).toList());
        List<Item> tags = leftOut.isEmpty() ? all : all.stream()
                .filter(t -> !leftOut.contains(t.id())).toList();

        // On a subtree export only the types reached from its instances are gathered; on a
        // whole-provider export, every type of the provider seeds the closure as well.
        List<Item> ownTypes = request.folderId() == null
                ? listAll(administration, invocation, TagBundleFields.TYPE, request.providerId())
                : List.of();
        List<Item> types = new TypeClosure(invocation).of(instances, ownTypes);
        // Groups are gathered from all closure types even when includeTypes is false; folders are
        // not consulted.
        List<Item> groups = groupItems(invocation, tags, types, instances);
        // Carried resources satisfy the references pointing at them.
        Set<UUID> inBundle = new LinkedHashSet<>();
        // Only types and groups can enter inBundle, which matches the three reference fields that
        // internal checks against it.
        if (request.includeTypes()) {
            types.forEach(t -> inBundle.add(t.id()));
        }
        if (request.includeGroups()) {
            groups.forEach(g -> inBundle.add(g.id()));
        }

        // Built with an empty requires list, which withRequirements replaces. Groups are sorted by
        // name, instances by folder path, and tags by path and then by TagBundleOrder.
        Bundle bundle = new Bundle(
                clock.instant(),
                request.providerId(),
                TagBundleFields.name(json(provider)),
                request.folderId() == null ? "" : scope.path(request.folderId()),
                request.includeGroups() ? sortedByName(groups) : List.of(),
                folderItems,
                request.includeTypes() ? TagBundleOrder.types(types) : List.of(),
                sortedByPath(instances, scope),
                TagBundleOrder.tags(sortedByPath(tags, scope)),
                List.of());
        // The cap is checked after all reads are done, and excluded types or groups do not count
        // toward it.
        if (bundle.size() > MAX_RESOURCES) {
            throw new Failure(
                    Failure.Code.INVALID_CONFIGURATION,
                    "The export holds " + bundle.size() + " resources, more than " + MAX_RESOURCES
                            + ": export a smaller folder");
        }
        return withRequirements(invocation, bundle, inBundle, types);
    }

    /**
     * Returns a copy of the bundle that differs only in requires. allTypes is the full closure
     * even when types are not carried, so connection fields can still be resolved through
     * inherited types. The LinkedHashSet keeps one entry per id in first-seen order before the
     * sort.
     */
    private Bundle withRequirements(Invocation invocation, Bundle bundle, Set<UUID> included, List<Item> allTypes) {
        // Type resolution reads the bodies already in hand.
        Map<UUID, JsonNode> typeBodies = new HashMap<>();
        allTypes.forEach(t -> typeBodies.put(t.id(), t.body()));

        Set<UUID> required = new LinkedHashSet<>();
        // References in external fields are always required.
        for (Item item : allItems(bundle)) {
            required.addAll(TagBundleFields.values(item.body(), EXTERNAL_FIELDS));
        }
        // Each item's connection fields reach their external references across the type
        // inheritance.
        for (Item item : bundle.instances()) {
            // typeBodies::get returns null for a type outside the closure.
            required.addAll(TagBundleFields.connectionValues(TagBundleFields.INSTANCE, item.body(), typeBodies::get));
        }
        for (Item item : bundle.types()) {
            required.addAll(TagBundleFields.connectionValues(TagBundleFields.TYPE, item.body(), typeBodies::get));
        }
        // A reference to what the bundle itself carries never needs satisfying.
        for (Item item : allItems(bundle)) {
            // Every group, type or parent-type reference that is not carried is added, e.g. an
            // instance's typeId when includeTypes is false.
            required.addAll(internal(item.body(), included));
        }

        List<Requirement> requires = new ArrayList<>();
        for (UUID id : required) {
            // Each id is read once; an id that no longer exists becomes a requirement with null
            // type and name instead of failing the export.
            requires.add(requirement(invocation, id));
        }
        // List.sort is stable, so requirements of the same type keep their discovery order; a null
        // type compares as the text "null".
        requires.sort(Comparator.comparing(r -> String.valueOf(r.type())));
        return new Bundle(
                bundle.exportedAt(),
                bundle.providerId(),
                bundle.providerName(),
                bundle.folderPath(),
                bundle.groups(),
                bundle.folders(),
                bundle.types(),
                bundle.instances(),
                bundle.tags(),
                requires);
    }

    /** Fields whose references always count as requirements. */
    private static final Set<String> EXTERNAL_FIELDS = TagBundleFields.EXTERNAL;

    /**
     * Reads only groupId, typeId and parentTypeId, and returns every id found there that is not in
     * included.
     */
    private static Set<UUID> internal(JsonNode body, Set<UUID> included) {
        Set<UUID> ids = new LinkedHashSet<>();
        for (UUID id : TagBundleFields.values(body, Set.of("groupId", "typeId", "parentTypeId"))) {
            if (!included.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * A missing resource yields a requirement with null type and name; otherwise the type is the
     * stored typeId and the name comes from the stored body.
     */
    private Requirement requirement(Invocation invocation, UUID id) {
        Optional<ResourceRevision> head = find(administration, invocation, id);
        if (head.isEmpty()) {
            return new Requirement(id, null, null);
        }
        ResourceWrite content = head.get().content();
        return new Requirement(id, content.typeId().value(), ResourceStore.name(content.bodyJson()));
    }

    /**
     * Every group an exported item stands in, resolved from their ids so that a group
     * living elsewhere in the database is carried too.
     */
    private List<Item> groupItems(Invocation invocation, List<Item> tags, List<Item> types, List<Item> instances) {
        // Ids are collected from groupId in tags, then types, then instances, so duplicates are
        // read once.
        Set<UUID> ids = new LinkedHashSet<>();
        for (List<Item> items : List.of(tags, types, instances)) {
            for (Item item : items) {
                ids.addAll(TagBundleFields.values(item.body(), Set.of("groupId")));
            }
        }
        List<Item> groups = new ArrayList<>();
        for (UUID id : ids) {
            Optional<ResourceRevision> head = find(administration, invocation, id);
            // A missing, retired or non-group id is dropped here, but since it is not in included,
            // internal still reports it as a requirement when includeGroups is set.
            if (head.isPresent() && !head.get().retired()
                    && head.get().content().typeId().equals(TagBundleFields.GROUP)) {
                groups.add(item(head.get()));
            }
        }
        return groups;
    }

    /**
     * The types an export needs: the instances' types with their whole inheritance chain
     * and the types their members instantiate; and, on a whole-provider export, every
     * type of the provider.
     */
    private final class TypeClosure {
        private final Invocation invocation;
        /**
         * Insertion-ordered memo that also serves as the visited set, so cycles through
         * parentTypeId or members end.
         */
        private final Map<UUID, Item> found = new LinkedHashMap<>();

        TypeClosure(Invocation invocation) {
            this.invocation = invocation;
        }

        /**
         * Instance types are visited first and the provider's own types second; the result is in
         * first-visit depth-first order, which TagBundleOrder reorders for the bundle.
         */
        List<Item> of(List<Item> instances, List<Item> ownTypes) {
            for (Item instance : instances) {
                visit(TagBundleFields.uuid(instance.body().path("typeId")));
            }
            for (Item type : ownTypes) {
                visit(type.id());
            }
            return List.copyOf(found.values());
        }

        private void visit(UUID id) {
            // An id that was skipped as missing or not a type is never recorded, so it is read
            // again each time something references it.
            if (id == null || found.containsKey(id)) {
                return;
            }
            // A missing, retired or non-type resource is skipped.
            Optional<ResourceRevision> head = find(administration, invocation, id);
            if (head.isEmpty() || head.get().retired()
                    || !head.get().content().typeId().equals(TagBundleFields.TYPE)) {
                return;
            }
            Item type = item(head.get());
            // Recorded before recursing, so a type that points back at itself stops at the check
            // above.
            found.put(id, type);
            visit(TagBundleFields.uuid(type.body().path("parentTypeId")));
            // Types that members instantiate travel too.
            for (JsonNode member : type.body().path("members")) {
                visit(TagBundleFields.uuid(member.path("instanceOf").path("typeId")));
            }
        }
    }

    /** Folder paths, as a position depends on the folders above it within a provider. */
    private final class Scope {
        /**
         * Every folder of the provider, loaded once; all subtree, path and depth lookups read this
         * map and never the store.
         */
        private final Map<UUID, Item> folders = new LinkedHashMap<>();
        private final Invocation invocation;
        private final UUID providerId;

        Scope(Invocation invocation, UUID providerId) {
            this.invocation = invocation;
            this.providerId = providerId;
            for (Item folder : TagBundles.listAll(TagBundles.this.administration, invocation, TagBundleFields.FOLDER, providerId)) {
                folders.put(folder.id(), folder);
            }
        }

        /** The requested folder and all its descendants; every folder when null. */
        Set<UUID> subtree(UUID root) {
            // A null root returns a fresh copy, so callers may change the set.
            if (root == null) {
                return new LinkedHashSet<>(folders.keySet());
            }
            if (!folders.containsKey(root)) {
                throw new Failure(Failure.Code.NOT_FOUND, "Folder not found");
            }
            Set<UUID> subtree = new LinkedHashSet<>();
            subtree.add(root);
            // Fixed-point loop: each pass adds the folders whose parent is already in the set,
            // until a pass adds nothing. For root R, child A, and grandchild B listed before A,
            // pass 1 adds A, pass 2 adds B, and pass 3 ends the loop.
            boolean grew = true;
            while (grew) {
                grew = false;
                for (Item folder : folders.values()) {
                    if (subtree.contains(TagBundleFields.uuid(folder.body().path("parentId")))) {
                        grew |= subtree.add(folder.id());
                    }
                }
            }
            return subtree;
        }

        List<Item> folderItems(Set<UUID> ids) {
            List<Item> items = new ArrayList<>();
            for (UUID id : ids) {
                // The ids come from subtree, so every lookup finds a folder.
                items.add(folders.get(id));
            }
            // Sorting by depth, then by path, puts parents before children, e.g. Plant (depth 1)
            // before Plant/Line1 (depth 2).
            items.sort(Comparator.comparingInt((Item i) -> depth(i.id())).thenComparing(i -> path(i.id())));
            return items;
        }

        /**
         * Lists every resource of this kind in the provider and filters by folderId in memory.
         */
        List<Item> contained(NamespacedId type, Set<UUID> in, boolean root) {
            List<Item> items = new ArrayList<>();
            for (Item item : TagBundles.listAll(TagBundles.this.administration, invocation, type, providerId)) {
                UUID folder = TagBundleFields.uuid(item.body().path("folderId"));
                if (folder == null ? root : in.contains(folder)) {
                    items.add(item);
                }
            }
            return items;
        }

        /**
         * Walks parentId upward and prepends names, stopping at a null parent, a folder outside
         * the map, or 256 names. A folder Line1 under Plant gives Plant/Line1, and an unknown
         * folder gives the empty text.
         */
        String path(UUID folder) {
            List<String> names = new ArrayList<>();
            UUID next = folder;
            // Bounded so a cycle of parents cannot loop forever.
            while (next != null && folders.containsKey(next) && names.size() < 256) {
                JsonNode body = folders.get(next).body();
                names.addFirst(TagBundleFields.name(body));
                next = TagBundleFields.uuid(body.path("parentId"));
            }
            return String.join("/", names);
        }

        String itemPath(Item item) {
            UUID folder = TagBundleFields.uuid(item.body().path("folderId"));
            String name = TagBundleFields.name(item.body());
            // A folderless item's path is its bare name.
            return folder == null ? name : path(folder) + "/" + name;
        }

        private int depth(UUID folder) {
            // Counts segments, so Plant/Line1 is 2; the empty path of an unknown folder also
            // counts as 1, because split returns one empty element.
            return path(folder).split("/").length;
        }
    }

    private static List<Item> sortedByName(List<Item> items) {
        // Sorts a copy, so the input list is left unchanged.
        List<Item> sorted = new ArrayList<>(items);
        sorted.sort(Comparator.comparing(i -> TagBundleFields.name(i.body())));
        return sorted;
    }

    private static List<Item> sortedByPath(List<Item> items, Scope scope) {
        List<Item> sorted = new ArrayList<>(items);
        // The path is recomputed for each comparison.
        sorted.sort(Comparator.comparing(scope::itemPath));
        return sorted;
    }

    /**
     * Uses the same section order as kinds.
     */
    static List<Item> allItems(Bundle bundle) {
        List<Item> all = new ArrayList<>();
        all.addAll(bundle.groups());
        all.addAll(bundle.types());
        all.addAll(bundle.folders());
        all.addAll(bundle.instances());
        all.addAll(bundle.tags());
        return all;
    }

    /** Every resource of a kind, optionally of one provider. */
    static List<Item> listAll(ResourceAdministration administration, Invocation invocation, NamespacedId type, UUID providerId) {
        // Keyset paging in steps of 1000, each page starting after the last resourceId seen. The
        // provider filter runs after a page is read, so it never affects when paging ends. A total
        // that is an exact multiple of 1000 costs one extra empty read; a null providerId keeps
        // every resource.
        List<Item> items = new ArrayList<>();
        UUID after = null;
        while (true) {
            List<ResourceStore.Listed> page = administration.list(invocation, type, null, after, 1000);
            for (ResourceStore.Listed listed : page) {
                Item item = item(listed.revision());
                if (providerId != null && !providerId.equals(TagBundleFields.uuid(item.body().path("providerId")))) {
                    continue;
                }
                items.add(item);
            }
            if (page.size() < 1000) {
                return items;
            }
            after = page.getLast().revision().content().resourceId();
        }
    }

    /**
     * Only NOT_FOUND becomes an empty result; any other failure propagates.
     */
    static Optional<ResourceRevision> find(ResourceAdministration administration, Invocation invocation, UUID id) {
        try {
            return Optional.of(administration.read(invocation, id));
        } catch (Failure ex) {
            if (ex.code() == Failure.Code.NOT_FOUND) {
                return Optional.empty();
            }
            throw ex;
        }
    }

    /**
     * A missing, retired or wrong-type resource all fail alike, with NOT_FOUND and the given
     * message.
     */
    private ResourceRevision live(Invocation invocation, UUID id, NamespacedId type, String notFound) {
        ResourceRevision head = find(administration, invocation, id).orElse(null);
        if (head == null || head.retired() || !head.content().typeId().equals(type)) {
            throw new Failure(Failure.Code.NOT_FOUND, notFound);
        }
        return head;
    }

    static Item item(ResourceRevision head) {
        return new Item(head.content().resourceId(), json(head));
    }

    /**
     * The deep copy keeps each item's body apart from the node that CanonicalJson.object returned;
     * the cast expects the stored body to be a JSON object.
     */
    static ObjectNode json(ResourceRevision head) {
        return (ObjectNode) CanonicalJson.object(head.content().bodyJson()).deepCopy();
    }

    /** The bundle as an ordered JSON document, each item under its own id. */
    public static ObjectNode encode(Bundle bundle) {
        // Fields go out in a fixed order: header, source, the five sections, then requires.
        ObjectNode node = WireJson.object();
        node.put("format", FORMAT);
        node.put("version", VERSION);
        node.put("exportedAt", bundle.exportedAt().toString());
        ObjectNode source = node.putObject("source");
        source.put("providerId", bundle.providerId().toString());
        source.put("providerName", bundle.providerName());
        source.put("folderPath", bundle.folderPath());

        node.set("groups", items(bundle.groups()));
        node.set("folders", items(bundle.folders()));
        node.set("types", items(bundle.types()));
        node.set("instances", items(bundle.instances()));
        node.set("tags", items(bundle.tags()));

        // A null type or name is written as an explicit JSON null through putText.
        ArrayNode requires = node.putArray("requires");
        for (Requirement r : bundle.requires()) {
            ObjectNode item = requires.addObject();
            item.put("id", r.id().toString());
            putText(item, "type", r.type());
            putText(item, "name", r.name());
        }
        return node;
    }

    private static JsonNode items(List<Item> items) {
        ArrayNode array = WireJson.array();
        for (Item item : items) {
            ObjectNode node = array.addObject();
            node.put("id", item.id().toString());
            // The body node is attached as it is, so the document shares nodes with the bundle's
            // items.
            node.set("body", item.body());
        }
        return array;
    }

    private static void putText(ObjectNode node, String field, String value) {
        if (value == null) {
            node.putNull(field);
        } else {
            node.put(field, value);
        }
    }

    /** Decode and check the form; a malformed bundle is INVALID_CONFIGURATION. */
    public static Bundle parse(JsonNode json) {
        // Checks run in order: object shape, format, version, providerId, total count, and then
        // the items of each section.
        if (!json.isObject()) {
            throw invalid("bundle must be an object");
        }
        if (!FORMAT.equals(json.path("format").asText(null))) {
            throw invalid("bundle.format must be scadaops.tags");
        }
        if (json.path("version").asInt(-1) != VERSION) {
            throw invalid("bundle.version must be " + VERSION);
        }
        UUID provider = TagBundleFields.uuid(json.path("source").path("providerId"));
        if (provider == null) {
            throw invalid("bundle.source.providerId must be a UUID");
        }
        // The raw node sizes are summed before any item is checked, so an oversized bundle is
        // rejected without decoding; a missing section counts 0.
        int total = 0;
        for (String section : SECTIONS) {
            total += json.path(section).size();
        }
        if (total > MAX_RESOURCES) {
            throw invalid("The bundle holds " + total + " resources, more than " + MAX_RESOURCES
                    + " in one import");
        }

        Map<String, List<Item>> sections = new HashMap<>();
        // One seen-set is shared by all sections, so an id that appears twice anywhere, even once
        // in groups and once in tags, is rejected.
        Set<UUID> seen = new LinkedHashSet<>();
        for (String section : SECTIONS) {
            sections.put(section, section(json, section, seen));
        }
        // providerName and folderPath default to the empty text when absent.
        return new Bundle(
                exportedAt(json),
                provider,
                json.path("source").path("providerName").asText(""),
                json.path("source").path("folderPath").asText(""),
                sections.get("groups"),
                sections.get("folders"),
                sections.get("types"),
                sections.get("instances"),
                sections.get("tags"),
                requirements(json.path("requires")));
    }

    private static final List<String> SECTIONS = List.of("groups", "folders", "types", "instances", "tags");

    private static List<Item> section(JsonNode json, String section, Set<UUID> seen) {
        JsonNode array = json.path(section);
        // A missing or null section means an empty one; any other non-array value is invalid.
        if (array.isMissingNode() || array.isNull()) {
            return List.of();
        }
        if (!array.isArray()) {
            throw invalid("bundle." + section + " must be an array");
        }
        List<Item> items = new ArrayList<>();
        for (int n = 0; n < array.size(); n++) {
            String where = "bundle." + section + "[" + n + "]";
            UUID id = TagBundleFields.uuid(array.get(n).path("id"));
            if (id == null) {
                throw invalid(where + ".id must be a UUID");
            }
            if (!(array.get(n).path("body") instanceof ObjectNode body)) {
                throw invalid(where + ".body must be an object");
            }
            if (!seen.add(id)) {
                throw invalid(where + " repeats id " + id);
            }
            // The body is copied, so the Bundle shares no nodes with the parsed input.
            items.add(new Item(id, body.deepCopy()));
        }
        return items;
    }

    private static List<Requirement> requirements(JsonNode array) {
        List<Requirement> list = new ArrayList<>();
        // A missing or non-array requires yields no requirements; within an entry, id is mandatory
        // and type and name are kept only when they are text.
        if (!array.isArray()) {
            return list;
        }
        for (JsonNode r : array) {
            UUID id = TagBundleFields.uuid(r.path("id"));
            if (id == null) {
                throw invalid("bundle.requires[].id must be a UUID");
            }
            list.add(new Requirement(id, text(r.path("type")), text(r.path("name"))));
        }
        return list;
    }

    private static String text(JsonNode node) {
        return node.isTextual() ? node.textValue() : null;
    }

    private static Instant exportedAt(JsonNode json) {
        try {
            // A missing or unparseable timestamp falls back to Instant.EPOCH instead of failing
            // the parse.
            return Instant.parse(json.path("exportedAt").asText(""));
        } catch (RuntimeException ex) {
            return Instant.EPOCH;
        }
    }

    /**
     * Returns the Failure without throwing it; callers throw it themselves.
     */
    static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
