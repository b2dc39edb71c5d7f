package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Imports a tag bundle into a tag provider. Folders, types, instances, groups and tags are
 * revisioned resources, so the whole import is written as one resource batch.
 *
 * <p>Importing proceeds in order: <em>plan</em> what the bundle becomes, <em>resolve</em> every
 * identity (by id when keeping, by target path always), <em>rewrite</em> the bundle's references,
 * <em>check</em> what each resource depends on, <em>decide</em> each conflict by the chosen policy,
 * <em>validate</em> the whole batch, then <em>apply</em> it unless something blocks it or the run is
 * a dry run.
 *
 * <p>Externals are the bundle's typed requirements that it does not carry. They are stood in by an
 * explicit mapping to an id this gateway holds, or by a unique name match; a resource that still
 * depends on a missing one is reported as an error.
 */
public final class TagBundleImport {

    /**
     * Used only to note a batch that the resource store refused to commit.
     */
    private static final System.Logger LOG = System.getLogger(TagBundleImport.class.getName());

    /** Identity handling: keep the bundle's ids, or mint fresh ones. */
    public enum Ids { KEEP, NEW }

    /** What to do where a target path is already taken, or an id already exists. */
    public enum Conflicts { ABORT, OVERWRITE, SKIP }

    private final ResourceAdministration administration;
    private final Invocation invocation;
    /**
     * This is the request returned by ImportRoles.resolved, which is not necessarily the one the
     * caller passed to run.
     */
    private final Request request;

    private TagBundleImport(ResourceAdministration administration, Invocation invocation, Request request) {
        this.administration = administration;
        this.invocation = invocation;
        this.request = request;
    }

    /**
     * Edit authorization is checked before any resource is read. The request then passes through
     * the administration's import roles, and a new instance runs it, because every map and list
     * below belongs to a single import.
     */
    public static Report run(
            ResourceAdministration administration, Invocation invocation, Request request) {
        administration.authorizeEdit(invocation);
        request = ImportRoles.resolved(administration.importRoles(), invocation, request);
        return new TagBundleImport(administration, invocation, request).run();
    }

    /**
     * The order carries the data flow. Planning fills bundleFolders and ids. Indexing fills
     * occupied and targetPath, which resolve needs for path keys. Member and requirement mapping
     * need the final ids, and rewriting needs the complete ids and standIns maps. Deciding
     * compares the rewritten bodies.
     */
    private Report run() {
        checkTarget();
        plan();
        indexTarget();
        for (Planned p : planned) {
            resolve(p);
        }
        mapMembers();
        mapRequirements();
        for (Planned p : planned) {
            rewrite(p);
        }
        for (Planned p : planned) {
            decide(p);
        }
        for (Planned p : planned) {
            // Dependencies are checked only for resources already decided to be written; skipped,
            // reused and conflicting ones keep their disposition.
            if (p.writes()) {
                requirements(p);
            }
        }
        // Validation sees the final dispositions, so a resource that failed its dependency check
        // is no longer sent to validateAll.
        validate();
        return finish();
    }

    // ---- Parse ------------------------------------------------------------

    /**
     * What to import, and where. Without explicit mappings the request carries an empty map.
     */
    public record Request(
            TagBundles.Bundle bundle,
            UUID providerId,
            UUID folderId,
            Ids ids,
            Conflicts conflicts,
            boolean dryRun,
            Map<UUID, UUID> mappings) {

        /**
         * Bundle, provider and both policies are mandatory. folderId may be null, meaning the
         * provider root, and a null mappings becomes an empty map. Map.copyOf makes an
         * unmodifiable copy, so later changes to the caller's map do not reach the import.
         */
        public Request {
            Objects.requireNonNull(bundle);
            Objects.requireNonNull(providerId);
            Objects.requireNonNull(ids);
            Objects.requireNonNull(conflicts);
            mappings = mappings == null ? Map.of() : Map.copyOf(mappings);
        }

        /**
         * Convenience form for callers without explicit external mappings.
         */
        public Request(
                TagBundles.Bundle bundle,
                UUID providerId,
                UUID folderId,
                Ids ids,
                Conflicts conflicts,
                boolean dryRun) {
            this(bundle, providerId, folderId, ids, conflicts, dryRun, Map.of());
        }
    }

    // ---- Plan -------------------------------------------------------------

    /** A planned tag resource, carrying every resolved fact the report and the batch need. */
    private static final class Planned {
        /**
         * Resource type id; it selects the path rule, the key namespace and the place in plan
         * order.
         */
        final NamespacedId type;
        /**
         * The bundled item as parsed. Its id stays the bundle id for the ids map and for error and
         * conflict entries, and its body is never modified because rewrite works on a deep copy.
         */
        final TagBundles.Item item;
        /** The full path this resource is imported to (the planning figure and the resolution key). */
        String path;
        /** The id this one is written under — the import's own identity resolution. */
        UUID id;
        /** The target's current head at the final id, when there is one (may be retired). */
        ResourceRevision existing;
        /** Set when the target already has this id or path; drives the conflict policy. */
        String conflict;
        /** Filled by {@link #decide}. */
        Disposition disposition;
        /**
         * Short code for a create or skip: RESTORED, EXISTING, UNCHANGED or CONFLICT.
         */
        String reason;
        /**
         * Error text shown in the report when the disposition is ERROR.
         */
        String message;
        /** The rewritten body — prepared for every resource before any is written. */
        ObjectNode body;
        /** A group resolved to an existing one in place: reused, never created, never written. */
        boolean reused;

        Planned(NamespacedId type, TagBundles.Item item) {
            this.type = type;
            this.item = item;
        }

        /**
         * Only these three dispositions enter the batch; SKIP, CONFLICT and ERROR write nothing.
         */
        boolean writes() {
            return disposition == Disposition.CREATE
                    || disposition == Disposition.RESTORE
                    || disposition == Disposition.UPDATE;
        }
    }

    /**
     * Set for every resource by decide, or earlier as ERROR by resolve. Dependency checks,
     * validation and batch rejection can later turn a write or a CONFLICT into ERROR.
     */
    private enum Disposition { CREATE, RESTORE, UPDATE, SKIP, CONFLICT, ERROR }

    // ---- Index ------------------------------------------------------------

    /** What currently occupies a path in the target. */
    private record Existing(UUID id, NamespacedId type) {}

    /** Every live item in the target provider, and every tag group, by path key. */
    private final Map<String, Existing> occupied = new HashMap<>();

    /** Bundle id to target id — every one of them, so references rewrite without a second decision. */
    private final Map<UUID, UUID> ids = new HashMap<>();

    /** Resource heads fetched during planning, keyed by id, to avoid re-reading the store. */
    private final Map<UUID, Optional<ResourceRevision>> heads = new HashMap<>();

    /**
     * Folder bodies keyed by bundle id, known before any resolution, since a resource's path is its
     * bundle position ({@link #path}).
     */
    private final Map<UUID, JsonNode> bundleFolders = new HashMap<>();

    /**
     * Slash path of the chosen target folder, or empty when importing at the provider root.
     * indexTarget sets it, and it becomes the root of every bundled folder, tag and instance path.
     */
    private String targetPath = "";

    /** Every typed requirement of the bundle, with how it resolved in this target. */
    private final List<Need> needs = new ArrayList<>();

    /**
     * Bundle references mapped onto ids this gateway holds, explicitly or by name. Keys are bundle
     * references, values the target ids they stand in for.
     */
    private final Map<UUID, UUID> standIns = new HashMap<>();

    /**
     * Fails with NOT_FOUND before anything is planned. The provider must be a live head of the
     * provider type. A chosen folder must be a live folder whose providerId field names that same
     * provider, so a folder from another provider, or a retired one, is reported as not found.
     */
    private void checkTarget() {
        ResourceRevision provider = head(request.providerId()).orElse(null);
        if (!live(provider, TagBundleFields.PROVIDER)) {
            throw new Failure(Failure.Code.NOT_FOUND, "Tag provider not found");
        }
        if (request.folderId() == null) {
            return;
        }
        ResourceRevision folder = head(request.folderId()).orElse(null);
        if (!live(folder, TagBundleFields.FOLDER)
                || !request.providerId().equals(TagBundleFields.uuid(
                        TagBundles.json(folder).path("providerId")))) {
            throw new Failure(Failure.Code.NOT_FOUND, "Folder not found in the tag provider");
        }
    }

    /**
     * False for no head, a retired head or a head of another type, so a retired resource never
     * counts as live.
     */
    private static boolean live(ResourceRevision head, NamespacedId type) {
        return head != null && !head.retired() && head.content().typeId().equals(type);
    }

    /**
     * Builds occupied from the target provider's folders, tags, instances and types, and from all
     * groups. Folder bodies are collected first so that each folder, tag and instance can be
     * turned into its slash path by walking parent ids.
     */
    private void indexTarget() {
        Map<UUID, JsonNode> folders = new HashMap<>();
        UUID provider = request.providerId();
        for (TagBundles.Item f : TagBundles.listAll(administration, invocation, TagBundleFields.FOLDER, provider)) {
            folders.put(f.id(), f.body());
        }
        if (request.folderId() != null) {
            // Example: a target folder 'line1' under 'plant' gives targetPath 'plant/line1', so a
            // bundled tag 'temp' at the bundle root resolves to 'plant/line1/temp'.
            targetPath = chain(request.folderId(), folders, "");
        }
        for (UUID id : folders.keySet()) {
            // Folders are indexed before tags and instances, and occupy keeps the first entry, so
            // where a folder and a tag share a path, the clash reports the folder.
            occupy("ns:" + chain(id, folders, ""), id, TagBundleFields.FOLDER);
        }
        for (NamespacedId type : List.of(TagBundleFields.TAG, TagBundleFields.INSTANCE)) {
            for (TagBundles.Item item : TagBundles.listAll(administration, invocation, type, provider)) {
                occupy("ns:" + leaf(item.body(), folders, ""), item.id(), type);
            }
        }
        for (TagBundles.Item type : TagBundles.listAll(administration, invocation, TagBundleFields.TYPE, provider)) {
            // Types are keyed by name alone in their own 'type:' namespace, so a type never
            // clashes with a folder or tag of the same name.
            occupy("type:" + TagBundleFields.name(type.body()), type.id(), TagBundleFields.TYPE);
        }
        // The provider argument is null here, as in candidates(), so group names are matched
        // without restricting them to the target provider.
        for (TagBundles.Item group : TagBundles.listAll(administration, invocation, TagBundleFields.GROUP, null)) {
            occupy("group:" + TagBundleFields.name(group.body()), group.id(), TagBundleFields.GROUP);
        }
    }

    private void occupy(String key, UUID id, NamespacedId type) {
        // putIfAbsent keeps the first occupant of a key; a later item at the same key is not
        // indexed at all.
        occupied.putIfAbsent(key, new Existing(id, type));
    }

    /** The slash path of a folder, walking parents; bounded against malformed (cyclic) input. */
    private static String chain(UUID folder, Map<UUID, JsonNode> folders, String root) {
        // Walks up through parent ids, prepending each name, and stops at a null parent, a parent
        // outside the map, or after 256 names. Example: folder 'line1' whose parent 'plant' has no
        // parent gives 'plant/line1', or 'site/plant/line1' under root 'site'.
        List<String> names = new ArrayList<>();
        UUID next = folder;
        while (next != null && folders.containsKey(next) && names.size() < 256) {
            names.addFirst(TagBundleFields.name(folders.get(next)));
            next = TagBundleFields.uuid(
                    folders.get(next).path(TagBundleFields.parentField(TagBundleFields.FOLDER)));
        }
        return join(root, String.join("/", names));
    }

    private static String leaf(JsonNode body, Map<UUID, JsonNode> folders, String root) {
        // A body whose folderId is absent or not in the map sits directly under the root.
        // Otherwise the folder's chain is joined under the root first, then the body's own name.
        UUID folder = TagBundleFields.uuid(body.path("folderId"));
        String parent = folder != null && folders.containsKey(folder)
                ? chain(folder, folders, root) : root;
        return join(parent, TagBundleFields.name(body));
    }

    private static String join(String parent, String child) {
        // Empty sides are dropped so no leading or doubled slash appears: join('', 'a') is 'a',
        // join('a', '') is 'a', and join('a', 'b') is 'a/b'.
        if (parent.isEmpty()) {
            return child;
        }
        return child.isEmpty() ? parent : parent + "/" + child;
    }

    // ---- Plan & resolve ---------------------------------------------------

    /** Groups, types, folders in depth order, instances, then tags; each gets its target id. */
    private void plan() {
        TagBundles.Bundle bundle = request.bundle();
        // Bundle folder bodies are indexed first because folderOrder measures depth through them.
        for (TagBundles.Item f : bundle.folders()) {
            bundleFolders.put(f.id(), f.body());
        }
        // Lists are appended in dependency order: groups and types before anything that names
        // them, parent folders before children, and instances before tags. The batch is later
        // built in this same order.
        bundle.groups().forEach(i -> planned.add(new Planned(TagBundleFields.GROUP, i)));
        TagBundleOrder.types(bundle.types()).forEach(i -> planned.add(new Planned(TagBundleFields.TYPE, i)));
        folderOrder(bundle.folders()).forEach(i -> planned.add(new Planned(TagBundleFields.FOLDER, i)));
        bundle.instances().forEach(i -> planned.add(new Planned(TagBundleFields.INSTANCE, i)));
        TagBundleOrder.tags(bundle.tags()).forEach(i -> planned.add(new Planned(TagBundleFields.TAG, i)));

        // Maps the bundle's provider reference onto the target provider, so the body rewrite moves
        // every providerId to the target.
        ids.put(bundle.providerId(), request.providerId());
        for (Planned p : planned) {
            // KEEP reuses the bundle id and NEW mints a random one; resolve may still replace it
            // with the id already at a clashing path. Every bundle id is recorded, so references
            // are rewritten even to resources that end up skipped.
            p.id = request.ids() == Ids.KEEP ? p.item.id() : UUID.randomUUID();
            ids.put(p.item.id(), p.id);
        }
    }

    /** Shallower bundle paths first, so a folder's parent is always planned before it. */
    private List<TagBundles.Item> folderOrder(List<TagBundles.Item> folders) {
        List<TagBundles.Item> order = new ArrayList<>(folders);
        // Depth is the number of slash segments in the bundle path, and the sort is stable, so
        // folders of equal depth keep bundle order. A folder whose parent is not bundled counts as
        // shallow because its chain stops there.
        order.sort(Comparator.comparingInt(f -> bundlePath(f.id()).split("/").length));
        return order;
    }

    /** A bundle folder's slash path, without its root. */
    private String bundlePath(UUID folder) {
        // Uses an empty root, so depth ignores where the import lands.
        return chain(folder, bundleFolders, "");
    }

    /**
     * Filled once by plan() in write order. Every later pass, the batch and the report follow this
     * order.
     */
    private final List<Planned> planned = new ArrayList<>();

    /**
     * The target path a planned resource is created under. A bundle folder, tag or instance imports to
     * its bundle position under the chosen root; types and groups are keyed by name.
     */
    private String path(Planned p) {
        // Example: folder 'pumps' with no bundled parent, imported under targetPath 'plant', gets
        // 'plant/pumps'. A type or group named 'Motor' gets 'Motor' whatever the target folder.
        JsonNode body = p.item.body();
        if (p.type.equals(TagBundleFields.FOLDER)) {
            return chain(p.item.id(), bundleFolders, targetPath);
        }
        if (p.type.equals(TagBundleFields.TAG) || p.type.equals(TagBundleFields.INSTANCE)) {
            return leaf(body, bundleFolders, targetPath);
        }
        return TagBundleFields.name(body);
    }

    /**
     * The path key in the namespace the type shares in the target. Folder, tag and instance paths
     * share one namespace, so they collide with each other.
     */
    private String key(Planned p) {
        // The prefixes match the keys built in indexTarget: 'ns:' for folders, tags and instances,
        // 'type:' for types and 'group:' for groups.
        if (TagBundleFields.namespaced(p.type)) {
            return "ns:" + p.path;
        }
        return (p.type.equals(TagBundleFields.TYPE) ? "type:" : "group:") + p.path;
    }

    /**
     * Resolves one planned resource's identity. The id is either the bundle's or fresh; a path clash
     * is a conflict for the policy to decide, except for tag groups, which are defined by name and
     * reuse in place.
     */
    private void resolve(Planned p) {
        // The path is computed only here, after indexTarget has set targetPath, and is kept for
        // the report even when the resource errors.
        p.path = path(p);

        // By id: KEEP restores or collides with whatever is already there.
        ResourceRevision byId =
                request.ids() == Ids.KEEP ? head(p.id).orElse(null) : null;
        // A same-id resource of another type cannot be restored or updated, so this is an error
        // and the path is not consulted.
        if (byId != null && !byId.content().typeId().equals(p.type)) {
            error(p, "Resource " + p.id + " exists as " + byId.content().typeId().value());
            return;
        }
        // A retired head of the same type is remembered but is not a conflict. Resolution goes on
        // by path, and with a free path, decide turns it into a RESTORE.
        if (byId != null && byId.retired()) {
            p.existing = byId;
        }
        // A live head at the same id is a SAME_ID conflict and takes precedence over any path
        // clash, so the path check is skipped.
        if (byId != null && !byId.retired()) {
            p.existing = byId;
            p.conflict = "SAME_ID";
            return;
        }

        // By path.
        Existing atPath = occupied.get(key(p));
        // A free path, or one already held by this very id, raises no path conflict.
        if (atPath == null || atPath.id().equals(p.id)) {
            return;
        }
        // Groups never conflict by name; an existing group with that name is adopted instead.
        if (p.type.equals(TagBundleFields.GROUP)) {
            reuse(p, atPath);
            return;
        }
        p.conflict = "SAME_PATH";
        // The head at the path is reported as the existing resource, while p.id is left unchanged
        // here.
        p.existing = head(atPath.id()).orElse(null);
        // Under ABORT the conflict is only recorded; the resource keeps its own id, and decide
        // marks it CONFLICT.
        if (request.conflicts() == Conflicts.ABORT) {
            return;
        }
        if (!atPath.type().equals(p.type)) {
            // Overwriting across resource types replaces nothing coherently.
            error(p, "The path holds a " + atPath.type().value() + " (" + atPath.id() + ")");
            return;
        }
        // Under OVERWRITE or SKIP the resource takes over the occupant's id. The ids map is
        // updated, so every reference to it in other bodies is rewritten to that id too.
        p.id = atPath.id();
        ids.put(p.item.id(), p.id);
    }

    /** A group that already exists in place is reused, not written and not re-created. */
    private void reuse(Planned p, Existing existing) {
        // The group adopts the existing id and head, and every bundle reference to it is rewritten
        // to that id.
        p.id = existing.id();
        p.existing = head(existing.id()).orElse(null);
        p.reused = true;
        ids.put(p.item.id(), p.id);
    }

    // ---- Member identity --------------------------------------------------

    /**
     * Maps member signal ids the bundle references but does not carry onto the member ids of
     * instances written under an id other than their bundle id, by recomputing each such instance's
     * members under both ids.
     */
    private void mapMembers() {
        // Collects signal ids under SIGNALS fields that are not bundle ids, so the id map would
        // not rewrite them; when there are none, nothing is recomputed.
        Set<UUID> wanted = new HashSet<>();
        for (Planned p : planned) {
            for (UUID id : TagBundleFields.values(p.item.body(), TagBundleFields.SIGNALS)) {
                if (!ids.containsKey(id)) {
                    wanted.add(id);
                }
            }
        }
        if (wanted.isEmpty()) {
            return;
        }
        // Bundled type bodies are indexed so that members can be computed for types that are not
        // in the target yet.
        Map<UUID, JsonNode> types = new HashMap<>();
        for (TagBundles.Item t : request.bundle().types()) {
            types.put(t.id(), t.body());
        }
        for (Planned p : planned) {
            // Only instances whose final id differs from their bundle id are recomputed; under
            // KEEP with no adopted path, every instance is skipped.
            if (!p.type.equals(TagBundleFields.INSTANCE) || p.id.equals(p.item.id())) {
                continue;
            }
            UUID typeId = TagBundleFields.uuid(p.item.body().path("typeId"));
            for (TagBundleFields.Member member : TagBundleFields.members(
                    p.item.id(), typeId, typeRef -> typeBody(types, typeRef))) {
                if (wanted.contains(member.signalId())) {
                    ids.put(member.signalId(), member.under(p.id).signalId());
                }
            }
        }
    }

    /** The type body a member resolves against — from the bundle, or the live target. */
    private JsonNode typeBody(Map<UUID, JsonNode> bundled, UUID id) {
        // A bundled type wins over a target type with the same id; an unknown or non-live type
        // gives null.
        JsonNode body = bundled.get(id);
        if (body != null) {
            return body;
        }
        ResourceRevision head = head(id).orElse(null);
        return live(head, TagBundleFields.TYPE) ? TagBundles.json(head) : null;
    }

    // ---- Rewrite ----------------------------------------------------------

    /**
     * Rewrites one body to the target: namespaced resources are placed under the chosen folder, every
     * bundled id takes its resolved id, and mapped externals are stood in. The result lands in the
     * planned resource's body, and everything that can veto the import works from it.
     */
    private void rewrite(Planned p) {
        // Works on a deep copy so the parsed bundle stays unchanged.
        ObjectNode body = p.item.body().deepCopy();
        if (TagBundleFields.namespaced(p.type)) {
            // Placement runs before the id rewrite because it tests the parent against bundle
            // folder ids. After rewriting, a bundled parent would carry its target id and would no
            // longer be recognised.
            placeInTarget(p.type, body);
        }
        // Every id found in the ids map is replaced, including ids of resources that end up
        // skipped or reused.
        TagBundleFields.rewrite(body, ids);
        if (!standIns.isEmpty()) {
            standIn(body);
        }
        p.body = body;
    }

    // ---- External stand-ins -----------------------------------------------

    /**
     * Resolves what the bundle needs that it does not carry: present in the target as is, mapped
     * explicitly to one of the candidates, or matched to the only candidate with the same name
     * (ignoring case).
     */
    private void mapRequirements() {
        for (TagBundles.Requirement required : request.bundle().requires()) {
            if (required.type() == null) {
                continue;
            }
            ResourceRevision head = head(required.id()).orElse(null);
            // A live resource at the required id satisfies it as is; a retired one counts as
            // absent.
            if (head != null && !head.retired()) {
                needs.add(need(required, "PRESENT", null, null, List.of()));
                continue;
            }
            // Candidates are only the first 200 by name, so an explicit mapping or a name match is
            // searched for only among those.
            List<Candidate> candidates = candidates(required.type());
            UUID asked = request.mappings().get(required.id());
            Candidate chosen = null;
            String status = "MISSING";
            // An explicit mapping takes precedence. If its target is not among the candidates, the
            // requirement stays MISSING and no name match is tried.
            if (asked != null) {
                for (Candidate c : candidates) {
                    if (c.id().equals(asked)) {
                        chosen = c;
                    }
                }
                status = chosen != null ? "MAPPED" : "MISSING";
            } else if (required.name() != null) {
                List<Candidate> named = new ArrayList<>();
                for (Candidate c : candidates) {
                    if (required.name().equalsIgnoreCase(c.name())) {
                        named.add(c);
                    }
                }
                if (named.size() == 1) {
                    chosen = named.getFirst();
                    status = "MAPPED_BY_NAME";
                }
            }
            if (chosen != null) {
                standIns.put(required.id(), chosen.id());
            }
            needs.add(need(required, status, chosen == null ? null : chosen.id(), chosen == null ? null : chosen.name(), candidates));
        }
    }

    private static Need need(
            TagBundles.Requirement required,
            String status,
            UUID mappedTo,
            String mappedName,
            List<Candidate> candidates) {
        return new Need(required.id(), required.type(), required.name(), status,
                mappedTo, mappedName, candidates);
    }

    /** The resources of the needed type, named, for the name match and the review UI (at most 200). */
    private List<Candidate> candidates(String type) {
        List<Candidate> found = new ArrayList<>();
        try {
            // An unrecognised type id makes the listing throw; that is treated as no candidates
            // rather than failing the import.
            for (TagBundles.Item item : TagBundles.listAll(
                    administration, invocation, new NamespacedId(type), null)) {
                found.add(new Candidate(item.id(), TagBundleFields.name(item.body())));
            }
        } catch (RuntimeException unknownType) {
            return List.of();
        }
        // Sorted case-insensitively by name before the cut, so the 200 kept are the alphabetically
        // first.
        found.sort(Comparator.comparing(Candidate::name, String.CASE_INSENSITIVE_ORDER));
        return found.size() > 200 ? found.subList(0, 200) : found;
    }

    /**
     * Stands mapped externals in, recursively. Runs <em>after</em> the bundled-id rewrite, so only
     * references that were left dangling are replaced.
     */
    private void standIn(JsonNode node) {
        if (node instanceof ArrayNode array) {
            for (int n = 0; n < array.size(); n++) {
                UUID id = TagBundleFields.uuid(array.get(n));
                if (id != null && standIns.containsKey(id)) {
                    array.set(n, text(standIns.get(id)));
                } else {
                    standIn(array.get(n));
                }
            }
        } else if (node instanceof ObjectNode object) {
            // Iterates a copy of the fields, so replacing a value does not disturb the walk.
            for (var field : List.copyOf(object.properties())) {
                UUID id = TagBundleFields.uuid(field.getValue());
                if (id != null && standIns.containsKey(id)) {
                    object.set(field.getKey(), text(standIns.get(id)));
                } else {
                    standIn(field.getValue());
                }
            }
        }
    }

    private static JsonNode text(UUID id) {
        return new com.fasterxml.jackson.databind.node.TextNode(id.toString());
    }

    /**
     * Places a bundled namespaced resource under the offered root when its parent was not part of the
     * bundle; a parent that <em>was</em> stays where it points.
     */
    private void placeInTarget(NamespacedId type, ObjectNode body) {
        // Example: with target folder F, a body whose parent field is absent or names an unbundled
        // folder gets F. Importing at the root removes the field instead. A bundled parent is left
        // for the id rewrite to map.
        String field = TagBundleFields.parentField(type);
        UUID parent = TagBundleFields.uuid(body.path(field));
        if (parent != null && bundleFolders.containsKey(parent)) {
            return;
        }
        if (request.folderId() == null) {
            body.remove(field);
        } else {
            body.put(field, request.folderId().toString());
        }
    }

    // ---- Decide ------------------------------------------------------------

    /**
     * The conflict policy. Reused groups are skipped; a resource without a conflict is created, or
     * restored over a retired head. A same-id resource whose live body already equals the rewritten
     * one is skipped as UNCHANGED; otherwise ABORT marks a conflict, SKIP skips it, and OVERWRITE
     * updates it unless the live body is already equal.
     */
    private void decide(Planned p) {
        // An error set by resolve stands, and such a resource gets no other disposition.
        if (p.disposition == Disposition.ERROR) {
            return;
        }
        // Reused groups are reported as skipped with reason EXISTING and are never written.
        if (p.reused) {
            skip(p, "EXISTING");
            return;
        }
        if (p.conflict == null) {
            // Without a conflict, existing can only be a retired head at the same id, so that
            // resource is restored rather than created.
            p.disposition = p.existing != null ? Disposition.RESTORE : Disposition.CREATE;
            if (p.existing != null) {
                p.reason = "RESTORED";
            }
            return;
        }
        // The id already holds this exact resource: nothing is being asked of it.
        if ("SAME_ID".equals(p.conflict) && unchanged(p)) {
            p.conflict = null;
            skip(p, "UNCHANGED");
            return;
        }
        // Under ABORT, any CONFLICT blocks the whole import in finish(); under SKIP, the target is
        // left as it is.
        p.disposition = switch (request.conflicts()) {
            case ABORT -> Disposition.CONFLICT;
            case SKIP -> Disposition.SKIP;
            // Rewriting an equal live target to the same bytes is skipped as UNCHANGED.
            case OVERWRITE -> unchanged(p) ? Disposition.SKIP : Disposition.UPDATE;
        };
        // A skip caused by the policy gets reason CONFLICT, and one over an equal body gets
        // UNCHANGED.
        if (p.disposition == Disposition.SKIP) {
            p.reason = unchanged(p) ? "UNCHANGED" : "CONFLICT";
        }
    }

    /** Whether the target's current live body is identical to what the import would write. */
    private boolean unchanged(Planned p) {
        // A missing or retired head always counts as different, so a restore never turns into
        // UNCHANGED.
        if (p.existing == null || p.existing.retired()) {
            return false;
        }
        // The rewritten body is canonicalised before the comparison, so field order or spacing
        // alone is not a change. The stored bodyJson is then compared as plain text.
        String body = com.rennerio.scadaops.kernel.CanonicalJson.canonicalObject(p.body.toString());
        return body.equals(p.existing.content().bodyJson());
    }

    private static void skip(Planned p, String reason) {
        p.disposition = Disposition.SKIP;
        p.reason = reason;
    }

    /**
     * Overwrites any earlier disposition; this is how dependency checks, validation and batch
     * rejection turn a write into an error.
     */
    private static void error(Planned p, String message) {
        p.disposition = Disposition.ERROR;
        p.message = message;
    }

    // ---- Check what cannot move -------------------------------------------

    /**
     * Confirms a resource can carry its rewritten references: every external, group, type and
     * connection it depends on is written by this import or live in the target. The first one
     * missing is reported as the resource's error.
     */
    private void requirements(Planned p) {
        // Ordered set, checked in this order: externals first, then group, type and parent-type
        // references, then connections. The first missing one reported is therefore stable, and
        // each duplicate is checked once.
        Set<UUID> needed = new LinkedHashSet<>();
        needed.addAll(TagBundleFields.values(p.body, TagBundleFields.EXTERNAL));
        needed.addAll(TagBundleFields.values(p.body, Set.of("groupId", "typeId", "parentTypeId")));
        // Connection references depend on the member's type, which finalType reads from the plan
        // before the target.
        needed.addAll(TagBundleFields.connectionValues(p.type, p.body, this::finalType));
        for (UUID id : needed) {
            // Any planned resource not in error satisfies the dependency, including skipped or
            // reused ones, whose ids already exist in the target.
            if (inBatch(id)) {
                continue;
            }
            ResourceRevision head = head(id).orElse(null);
            // Otherwise the id must be live in the target; a retired head does not count.
            if (head != null && !head.retired()) {
                continue;
            }
            // Only the first missing dependency is reported for each resource.
            error(p, "Needs " + describe(id)
                    + ", which this gateway does not have: create it here under that name, or choose one that stands in for it");
            return;
        }
    }

    private boolean inBatch(UUID id) {
        for (Planned p : planned) {
            // Reads dispositions as they stand, so a resource errored earlier in the same pass no
            // longer counts as in the batch.
            if (p.id.equals(id) && p.disposition != Disposition.ERROR) {
                return true;
            }
        }
        return false;
    }

    /**
     * A member's type — resolved in the world it will land in: a bundled type is not live yet, so the
     * import reads its own plan first.
     */
    private JsonNode finalType(UUID id) {
        // Matches on the final id, because connection values are read from rewritten bodies.
        for (Planned p : planned) {
            if (p.type.equals(TagBundleFields.TYPE) && p.id.equals(id)) {
                return p.body;
            }
        }
        ResourceRevision head = head(id).orElse(null);
        return live(head, TagBundleFields.TYPE) ? TagBundles.json(head) : null;
    }

    /** Renders an unresolvable id as something an operator can act on, from the bundle's own names. */
    private String describe(UUID id) {
        // Only typed requirements supply a name. Example: a tag group requirement named 'Fast'
        // reads "the tag group 'Fast'", a nameless one shows its id, and anything else reads "the
        // resource <id>". The cast lets the conditional yield either the id or the quoted name.
        for (TagBundles.Requirement r : request.bundle().requires()) {
            if (r.id().equals(id) && r.type() != null) {
                return "the " + kind(r.type()) + " "
                        + (r.name() == null ? (Object) id : "'" + r.name() + "'");
            }
        }
        return "the resource " + id;
    }

    /** A readable name for a bundled external type, for the import report and the review UI. */
    public static String kind(String type) {
        // Four known type ids get fixed words. Any other type id containing 'connection' or
        // 'device' reads as 'connection', and the rest are shown as the raw type id.
        return switch (type) {
            case "com.rennerio.scadaops.history/store" -> "history store";
            case "com.rennerio.scadaops.sql/query" -> "named query";
            case "com.rennerio.scadaops.tags/group" -> "tag group";
            case "com.rennerio.scadaops.tags/type" -> "type";
            default -> type.contains("connection") || type.contains("device")
                    ? "connection" : type;
        };
    }

    // ---- Validate & apply --------------------------------------------------

    private List<Planned> writes() {
        // The batch contents: creates, restores and updates, in plan order.
        return planned.stream().filter(Planned::writes).toList();
    }

    private List<Planned> checked() {
        // Conflicts are validated too, so a CONFLICT resource with an invalid body is reported as
        // an error.
        return planned.stream()
                .filter(p -> p.writes() || p.disposition == Disposition.CONFLICT)
                .toList();
    }

    private List<ResourceAdministration.WriteRequest> requests(List<Planned> writes) {
        List<ResourceAdministration.WriteRequest> list = new ArrayList<>();
        for (Planned p : writes) {
            list.add(write(p));
        }
        return list;
    }

    private static ResourceAdministration.WriteRequest write(Planned p) {
        // A base revision is passed only when the existing head is at the id being written, as for
        // a restore or an update of that resource. A create, or an overwrite with a fresh id,
        // carries none.
        boolean same = p.existing != null && p.existing.content().resourceId().equals(p.id);
        Digest base = same ? p.existing.revision() : null;
        return new ResourceAdministration.WriteRequest(p.id, p.type, null, base, p.body.toString());
    }

    private void validate() {
        List<Planned> writes = checked();
        if (writes.isEmpty()) {
            return;
        }
        // Outcomes are read by index, so validateAll's results are taken in request order. A
        // failing resource becomes ERROR with the first error's message, or 'Invalid' when there
        // is none.
        List<ResourceAdministration.ValidationOutcome> outcomes =
                administration.validateAll(invocation, requests(writes));
        for (int n = 0; n < writes.size(); n++) {
            ResourceAdministration.ValidationOutcome outcome = outcomes.get(n);
            if (!outcome.valid()) {
                error(writes.get(n), firstError(outcome));
            }
        }
    }

    private static String firstError(ResourceAdministration.ValidationOutcome outcome) {
        return outcome.errors().isEmpty() ? "Invalid" : outcome.errors().getFirst().message();
    }

    private boolean hasErrors() {
        return planned.stream().anyMatch(p -> p.disposition == Disposition.ERROR);
    }

    private Report finish() {
        // && binds tighter than ||, so any error blocks the import, and so does any CONFLICT under
        // ABORT.
        boolean blocked = hasErrors() || request.conflicts() == Conflicts.ABORT
                && planned.stream().anyMatch(p -> p.disposition == Disposition.CONFLICT);
        // A blocked import or a dry run writes nothing and reports the full plan with applied
        // false.
        if (blocked || request.dryRun()) {
            return report(false);
        }
        List<Planned> writes = writes();
        // When every resource is skipped there is nothing to send, so the report says applied
        // without calling apply.
        if (writes.isEmpty()) {
            return report(true);
        }
        // The ids of RESTORE writes are handed to apply alongside the write requests.
        Set<UUID> restore = new HashSet<>();
        for (Planned p : writes) {
            if (p.disposition == Disposition.RESTORE) {
                restore.add(p.id);
            }
        }
        ResourceAdministration.BatchOutcome outcome =
                administration.apply(invocation, requests(writes), restore);
        // On rejection, per-item failures are moved onto the plan before the report is built, so
        // the report carries them as errors.
        if (!outcome.committed()) {
            rejected(writes, outcome);
        }
        return report(outcome.committed());
    }

    /**
     * Maps a rejected batch's per-item failures onto the planned resources, so the report shows which
     * write was refused; if no item carries a failure, the first write is marked instead.
     */
    private void rejected(List<Planned> writes, ResourceAdministration.BatchOutcome outcome) {
        LOG.log(System.Logger.Level.INFO, "Tag bundle import rejected by the resource batch");
        // Results are matched to writes by index, up to the shorter of the two lists. writes is
        // never empty here, and no error exists before this loop, since any earlier error blocked
        // the import.
        for (int n = 0; n < writes.size() && n < outcome.results().size(); n++) {
            ResourceAdministration.ItemOutcome item = outcome.results().get(n);
            // An item with a code is an error; its message is shown, or the code when the message
            // is null.
            if (item.code() != null) {
                error(writes.get(n), item.message() == null ? item.code() : item.message());
            }
        }
        if (!hasErrors()) {
            error(writes.getFirst(), "The resource batch was rejected");
        }
    }

    /**
     * Creates, updates and skips carry the final id. Conflicts and errors carry the bundle id, and
     * conflicts also carry the id of the resource in the way.
     */
    private Report report(boolean applied) {
        List<Entry> creates = new ArrayList<>();
        List<Entry> updates = new ArrayList<>();
        List<Entry> skips = new ArrayList<>();
        List<Entry> conflicts = new ArrayList<>();
        List<Entry> errors = new ArrayList<>();
        for (Planned p : planned) {
            String type = p.type.value();
            if (p.conflict != null) {
                conflicts.add(new Entry(type, p.item.id(), p.path, existingId(p), p.conflict, null));
                // A conflict that is skipped is also reported as the skip; one that aborts is not.
            }
            // decide has given every planned resource a disposition by now. CONFLICT falls to the
            // default branch and is listed only among conflicts.
            switch (p.disposition) {
                case CREATE, RESTORE -> creates.add(new Entry(type, p.id, p.path, null, p.reason, null));
                case UPDATE -> updates.add(new Entry(type, p.id, p.path, null, null, null));
                case SKIP -> skips.add(new Entry(type, p.id, p.path, null, p.reason, null));
                case ERROR -> errors.add(new Entry(type, p.item.id(), p.path, null, null, p.message));
                default -> {
                }
            }
        }
        // needs is included even for a blocked import or a dry run, so a client can bind missing
        // externals and retry.
        return new Report(request.dryRun(), applied, creates, updates, skips, conflicts, errors, needs);
    }

    private static UUID existingId(Planned p) {
        return p.existing == null ? null : p.existing.content().resourceId();
    }

    private Optional<ResourceRevision> head(UUID id) {
        // Memoises each lookup, including absent results, so a resource is read from the store at
        // most once per import.
        return heads.computeIfAbsent(id, k -> TagBundles.find(administration, invocation, k));
    }

    // ---- Parse the HTTP body ------------------------------------------------

    /** A parsed request body. Omitted policies default to keeping ids and aborting on conflicts. */
    public static Request parse(JsonNode json) {
        // Structural errors throw TagBundles.invalid before any Request is built.
        if (!json.isObject()) {
            throw TagBundles.invalid("An import request object is required");
        }
        TagBundles.Bundle bundle = TagBundles.parse(json.path("bundle"));
        UUID provider = TagBundleFields.uuid(json.path("providerId"));
        if (provider == null) {
            throw TagBundles.invalid("providerId must be a UUID");
        }
        JsonNode folder = json.path("folderId");
        // folderId may be missing or null for the provider root. Any other value that is not a
        // UUID is rejected rather than ignored.
        UUID folderId = folder.isMissingNode() || folder.isNull() ? null : TagBundleFields.uuid(folder);
        if (folderId == null && !folder.isMissingNode() && !folder.isNull()) {
            throw TagBundles.invalid("folderId must be a UUID");
        }
        return new Request(
                bundle,
                provider,
                folderId,
                choice(Ids.class, json.path("ids"), Ids.KEEP, "ids"),
                choice(Conflicts.class, json.path("conflicts"), Conflicts.ABORT, "conflicts"),
                json.path("dryRun").asBoolean(false),
                mappings(json.path("mappings")));
    }

    /** {@code {"<bundle id>": "<target id>", …}} — explicit external stand-ins. */
    private static Map<UUID, UUID> mappings(JsonNode node) {
        // A missing or null node gives an empty map. Any key or value that is not a UUID rejects
        // the whole request.
        Map<UUID, UUID> found = new HashMap<>();
        if (node.isMissingNode() || node.isNull()) {
            return found;
        }
        if (!node.isObject()) {
            throw TagBundles.invalid("mappings must be an object of ids");
        }
        for (java.util.Map.Entry<String, JsonNode> entry : node.properties()) {
            UUID to = TagBundleFields.uuid(entry.getValue());
            UUID from;
            try {
                from = UUID.fromString(entry.getKey());
            } catch (IllegalArgumentException ex) {
                from = null;
            }
            if (from == null || to == null) {
                throw TagBundles.invalid("mappings must be an object of ids");
            }
            found.put(from, to);
        }
        return found;
    }

    /**
     * Values must match an enum constant exactly, so 'keep' is rejected; the message lists the
     * allowed constants, for example [KEEP, NEW].
     */
    private static <E extends Enum<E>> E choice(Class<E> type, JsonNode node, E fallback, String field) {
        if (node.isMissingNode() || node.isNull()) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, node.asText());
        } catch (IllegalArgumentException ex) {
            throw TagBundles.invalid(field + " must be one of " + java.util.Arrays.toString(type.getEnumConstants()));
        }
    }

    // ---- Report ------------------------------------------------------------

    /** One resource's fate, with the id it holds now and the path it holds it at. */
    public record Entry(
            String type, UUID id, String path, UUID existingId, String reason, String message) {}

    /**
     * A target that can stand in for a missing external — what the review UI offers to bind to, and
     * what a requirement's name is matched against.
     */
    public record Candidate(UUID id, String name) {}

    /**
     * One typed requirement of the bundle, with how it resolved and the resources it could be mapped
     * to, so a client can bind one without a second round trip.
     */
    public record Need(
            UUID id,
            String type,
            String name,
            String status,
            UUID mappedTo,
            String mappedName,
            List<Candidate> candidates) {

        /**
         * Copies the list, so later changes to the list passed in do not show in the Need.
         */
        public Need {
            candidates = List.copyOf(candidates);
        }
    }

    /**
     * The import's outcome. A dry run and the real import report in the same shape; {@code applied}
     * tells whether anything was committed.
     */
    public record Report(
            boolean dryRun,
            boolean applied,
            List<Entry> creates,
            List<Entry> updates,
            List<Entry> skips,
            List<Entry> conflicts,
            List<Entry> errors,
            List<Need> requirements) {

        /**
         * Every list is copied. A null requirements list becomes empty; the other lists must not
         * be null, since List.copyOf rejects null.
         */
        public Report {
            creates = List.copyOf(creates);
            updates = List.copyOf(updates);
            skips = List.copyOf(skips);
            conflicts = List.copyOf(conflicts);
            errors = List.copyOf(errors);
            requirements = requirements == null ? List.of() : List.copyOf(requirements);
        }

        /** A report without requirements. */
        public Report(
                boolean dryRun,
                boolean applied,
                List<Entry> creates,
                List<Entry> updates,
                List<Entry> skips,
                List<Entry> conflicts,
                List<Entry> errors) {
            this(dryRun, applied, creates, updates, skips, conflicts, errors, List.of());
        }
    }

    /** The report as the JSON body of the HTTP response. */
    public static ObjectNode encode(Report report) {
        // Field names follow the record components, and each requirement also gets the readable
        // kind of its type.
        ObjectNode node = WireJson.object();
        node.put("dryRun", report.dryRun());
        node.put("applied", report.applied());
        node.set("creates", entries(report.creates()));
        node.set("updates", entries(report.updates()));
        node.set("skips", entries(report.skips()));
        node.set("conflicts", entries(report.conflicts()));
        node.set("errors", entries(report.errors()));
        ArrayNode requirements = node.putArray("requirements");
        for (Need need : report.requirements()) {
            ObjectNode item = requirements.addObject();
            item.put("id", need.id().toString());
            item.put("type", need.type());
            item.put("kind", kind(need.type()));
            item.put("name", need.name());
            item.put("status", need.status());
            if (need.mappedTo() != null) {
                item.put("mappedTo", need.mappedTo().toString());
            }
            if (need.mappedName() != null) {
                item.put("mappedName", need.mappedName());
            }
            ArrayNode candidates = item.putArray("candidates");
            for (Candidate c : need.candidates()) {
                candidates.addObject().put("id", c.id().toString()).put("name", c.name());
            }
        }
        return node;
    }

    /**
     * existingId, reason and message are written only when set. id is always present, since every
     * Entry is built with either the final id or the bundle id.
     */
    private static JsonNode entries(List<Entry> entries) {
        ArrayNode array = WireJson.array();
        for (Entry e : entries) {
            ObjectNode item = array.addObject();
            item.put("type", e.type());
            item.put("id", e.id().toString());
            item.put("path", e.path());
            if (e.existingId() != null) {
                item.put("existingId", e.existingId().toString());
            }
            if (e.reason() != null) {
                item.put("reason", e.reason());
            }
            if (e.message() != null) {
                item.put("message", e.message());
            }
        }
        return array;
    }
}
