/*
 * Exports one project and its member resources as a JSON bundle, parses and validates such
 * bundles, and imports them onto this gateway. On export, the project head is read, its members
 * are collected page by page across the member types, and the references their bodies make are
 * described. Those parts are then encoded to the wire shape. On import, `parse` checks the file,
 * and `plan` resolves references, rewrites the bundle and compares each item with the current
 * head. `apply` re-plans, writes every ADD and UPDATE in one batch, and only after that batch
 * commits does it retire pruned members one at a time. Planning only reads; any write goes through
 * the shared `ResourceAdministration`.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceWrite;

import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Project import and export at bundle depth: every resource of one project (the project, its
 * views, scripts, queries, assets, entities, migrations and translations) as one JSON file.
 *
 * <p>Export captures the project's current heads. Import applies the file all-or-nothing as
 * one batch. Identity is preserved: a resource keeps its UUID across the move.
 *
 * <p>Members are recognized by their body's {@code projectId}; project pins are never included.
 * Re-importing a project that exists verbatim changes nothing: every resource plans
 * {@code UNCHANGED} and no write is made. {@code prune} additionally retires members the bundle
 * does not mention, which is why it is opt-in: a member added locally after the export is, from
 * the bundle's point of view, indistinguishable from a deletion.
 */
public final class ProjectBundles {

    /** The format marker, v1. Readers reject anything else rather than guessing. */
    public static final String FORMAT = "scadaops-project/1";

    /** The project resource's fixed type. */
    public static final NamespacedId PROJECT = new NamespacedId("com.rennerio.scadaops.views/project");

    /** The resource types that reference back to a project through their body's projectId. */
    static final List<NamespacedId> MEMBER_TYPES = List.of(
            new NamespacedId("com.rennerio.scadaops.views/view"),
            new NamespacedId("com.rennerio.scadaops.scripts/script"),
            new NamespacedId("com.rennerio.scadaops.sql/query"),
            new NamespacedId("com.rennerio.scadaops.views/asset"),
            new NamespacedId("com.rennerio.scadaops.sql/entity"),
            new NamespacedId("com.rennerio.scadaops.sql/migration"),
            new NamespacedId("com.rennerio.scadaops.views/translations"));

    /** Cap on one bundle's resources. */
    static final int MAX_RESOURCES = 999;

    /**
     * One resource's content as read (exported) or written (imported): the ResourceWrite parts
     * the bundle carries. The store name derives from the body for display.
     */
    public record Item(UUID resourceId, NamespacedId typeId, int schemaVersion, String bodyJson) {
        /**
         * Rejects a null id, type or body; `schemaVersion` is accepted as any int.
         */
        public Item {
            Objects.requireNonNull(resourceId);
            Objects.requireNonNull(typeId);
            Objects.requireNonNull(bodyJson);
        }

        /** The display name an import would store for this item. */
        String name() {
            // Derived from the body on every call, so it follows whatever body the item carries,
            // including one rewritten during planning.
            return ResourceStore.name(bodyJson);
        }
    }

    /**
     * The transport: the project and its member bodies verbatim, plus the identities of the
     * resources the bodies reference.
     */
    public record Bundle(Instant exportedAt, Item project, List<Item> resources,
                         List<BundleReferences.Reference> references) {
        /**
         * `List.copyOf` makes both lists unmodifiable and throws on a null list or a null element;
         * `exportedAt` is not checked here.
         */
        public Bundle {
            Objects.requireNonNull(project);
            resources = List.copyOf(resources);
            references = List.copyOf(references);
        }

        /** A bundle with no references. */
        public Bundle(Instant exportedAt, Item project, List<Item> resources) {
            // Delegates with an empty reference list, so `references()` is never null.
            this(exportedAt, project, resources, List.of());
        }
    }

    /** What an import does (or, for a preview, would do) to one resource relative to this gateway. */
    public enum Action { ADD, UPDATE, UNCHANGED, REMOVE }

    /**
     * `baseRevision` is the head's revision when the plan was made, or null for an id the gateway
     * has never seen; `apply` passes it on as the expected revision for the write or the retire.
     */
    public record PlanItem(UUID resourceId, NamespacedId typeId, String name, Action action,
                           Digest baseRevision) {
    }

    /** A side-effect-free preview of an import; {@code baseRevision} per item is CAS-ready. */
    public record Plan(UUID projectId, String projectName, List<PlanItem> items,
                       List<BundleReferences.Dependency> dependencies, Bundle bundle,
                       String addressClash) {
        /**
         * Only the two lists are copied; `addressClash` and `bundle` may be null.
         */
        public Plan {
            items = List.copyOf(items);
            dependencies = List.copyOf(dependencies);
        }

        /** A plan with no address clash. */
        public Plan(UUID projectId, String projectName, List<PlanItem> items,
                    List<BundleReferences.Dependency> dependencies, Bundle bundle) {
            // Delegates with a null clash, which `encode(Plan)` writes as JSON null.
            this(projectId, projectName, items, dependencies, bundle, null);
        }

        /** The references that could not be mapped to anything this gateway has. */
        public List<BundleReferences.Dependency> missing() {
            // Drives the refusal in `apply` when missing references are not allowed.
            return dependencies.stream().filter(d -> d.status() == BundleReferences.Status.MISSING)
                    .toList();
        }

        /**
         * Used once per `Action` value to build the summary counts of the encoded plan.
         */
        public long count(Action action) {
            return items.stream().filter(i -> i.action() == action).count();
        }

        /**
         * Points worth a reviewer's look: for now, script functions listed under
         * {@code gatewayRights}, which run with the gateway's own rights rather than the caller's
         * tag roles. Derived from the bundle's own bodies, not the plan items, so it works on a
         * no-op re-import too.
         */
        public List<String> toLookAt() {
            // Reads only script items of the (rewritten) bundle, so UNCHANGED scripts are still
            // reported.
            var out = new java.util.ArrayList<String>();
            // A plan built without a bundle has nothing to inspect and yields an empty list.
            if (bundle == null) return out;
            for (var item : bundle.resources()) {
                if (!SCRIPT.equals(item.typeId())) continue;
                com.fasterxml.jackson.databind.JsonNode body;
                // A body that fails to parse is skipped so the preview still renders; the import
                // itself would fail on it elsewhere.
                try { body = CanonicalJson.object(item.bodyJson()); }
                catch (RuntimeException unreadable) { continue; }
                var marked = body.path("gatewayRights");
                // A missing or non-array `gatewayRights` produces no line.
                if (!marked.isArray()) continue;
                // Falls back to the resource id when the body has no `name`.
                String name = body.path("name").asText(item.resourceId().toString());
                // One line per listed function, for example two entries produce two lines for the
                // same script.
                for (var function : marked) {
                    out.add("Script " + name + ": " + function.asText()
                            + "() runs with the gateway's own rights, not the caller's tag roles");
                }
            }
            // Returned as a fresh, modifiable list each call.
            return out;
        }
    }

    /** The outcome of an import: the plan it ran, whether it committed, each item's result, and the removals. */
    public record Outcome(Plan plan, boolean committed, List<ResourceAdministration.ItemOutcome> results,
                          List<UUID> removed, String error) {
        /**
         * Copied for the same reason as the other records; a null `error` means the import
         * finished without a failure message.
         */
        public Outcome {
            results = List.copyOf(results);
            removed = List.copyOf(removed);
        }
    }

    /**
     * The same id as the script entry in `MEMBER_TYPES`; `toLookAt` compares against it.
     */
    static final NamespacedId SCRIPT = new NamespacedId("com.rennerio.scadaops.scripts/script");

    private final ResourceAdministration administration;
    private final Clock clock;

    /**
     * Both collaborators are required; the clock supplies only the `exportedAt` stamp of exports.
     */
    public ProjectBundles(ResourceAdministration administration, Clock clock) {
        this.administration = Objects.requireNonNull(administration);
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * Exports the project's current heads as a bundle. A retired project, or an id that is not
     * a project, is reported as not found.
     */
    public Bundle export(Invocation invocation, UUID projectId) {
        // Both a retired head and a head of another type are reported as NOT_FOUND, so an export
        // never names a non-project resource.
        ResourceRevision head = administration.read(invocation, projectId);
        if (head.retired() || !head.content().typeId().equals(PROJECT)) {
            throw new Failure(Failure.Code.NOT_FOUND, "Project not found");
        }
        var resources = new java.util.ArrayList<Item>();
        // Members come in `MEMBER_TYPES` order and, within a type, in listing order, which fixes
        // the order of `resources` in the file.
        for (ResourceRevision member : members(invocation, projectId)) resources.add(item(member));
        Item project = item(head);
        // References are described from the project and member bodies exactly as exported, before
        // anything is rewritten.
        var references = new BundleReferences(administration, invocation).describe(project, resources);
        return new Bundle(clock.instant(), project, resources, references);
    }

    /** The portable parts of one head. */
    private static Item item(ResourceRevision revision) {
        // Keeps only id, type, schema version and body; the revision and retired state stay
        // behind.
        ResourceWrite content = revision.content();
        return new Item(content.resourceId(), content.typeId(), content.schemaVersion(), content.bodyJson());
    }

    /** Every listed resource of the member types whose body's {@code projectId} is the given project. */
    private List<ResourceRevision> members(Invocation invocation, UUID projectId) {
        // Pages of 1000 are requested per type, with the last id of a page as the cursor for the
        // next; for example 2500 scripts take pages of 1000, 1000 and 500.
        List<ResourceRevision> result = new java.util.ArrayList<>();
        String project = projectId.toString();
        for (NamespacedId type : MEMBER_TYPES) {
            // A null cursor starts each type from the beginning.
            UUID after = null;
            for (;;) {
                List<ResourceStore.Listed> page = administration.list(invocation, type, null, after,
                        1000);
                for (ResourceStore.Listed listed : page) {
                    ResourceRevision head = listed.revision();
                    // An unparsable stored body throws INVALID_CONFIGURATION and aborts the whole
                    // export or plan.
                    JsonNode body = json(head.content().bodyJson());
                    // A project pin carries the project's id but is not one of its own members.
                    if (project.equals(body.path("projectId").asText(null))
                            && !com.rennerio.scadaops.kernel.ProjectReleases.isPin(head.content().bodyJson())) result.add(head);
                }
                // A short page ends the type; a page of exactly 1000 costs one more, empty
                // request.
                if (page.size() < 1000) break;
                after = page.getLast().revision().content().resourceId();
            }
        }
        // Holds heads only; `plan` uses their revisions as the base for REMOVE items.
        return result;
    }

    // ---- The wire shape -------------------------------------------------

    public static ObjectNode encode(Bundle bundle) {
        // The marker goes first so a reader can reject a foreign file before reading the rest.
        var node = com.rennerio.scadaops.kernel.http.WireJson.object();
        node.put("format", FORMAT);
        node.put("exportedAt", bundle.exportedAt().toString());
        node.set("project", encode(bundle.project()));
        var resources = node.putArray("resources");
        for (Item item : bundle.resources()) resources.add(encode(item));
        var references = node.putArray("references");
        for (var r : bundle.references()) {
            var ref = references.addObject();
            ref.put("id", r.id().toString());
            ref.put("typeId", r.typeId().value());
            // A null key is written as JSON null rather than omitted, matching what `references`
            // reads back as null.
            put(ref, "key", r.key());
        }
        return node;
    }

    /**
     * Mirrors `parseItem`: the same four fields under the same names.
     */
    private static ObjectNode encode(Item item) {
        var node = com.rennerio.scadaops.kernel.http.WireJson.object();
        node.put("resourceId", item.resourceId().toString());
        node.put("typeId", item.typeId().value());
        node.put("schemaVersion", item.schemaVersion());
        // Re-parsed rather than embedded as a string: the file stays reviewable, not an
        // escaped blob a diff tool cannot read.
        node.set("body", json(item.bodyJson()));
        return node;
    }

    /**
     * Parses a bundle: the format marker, the project member, and the resource list. Bodies are
     * canonicalized, so a body that arrives unsorted is stored canonical.
     */
    public static Bundle parse(JsonNode json) {
        // Checks run in order and the first failure is thrown, so a message names only the first
        // problem found.
        if (!json.isObject()) throw invalid("A project bundle object is required");
        if (!FORMAT.equals(json.path("format").asText(null))) {
            throw invalid("format must be " + FORMAT);
        }
        // The project goes through the same item checks as members, plus a fixed type.
        Item project = parseItem(json.path("project"), "project");
        if (!project.typeId().equals(PROJECT)) {
            throw invalid("project.typeId must be " + PROJECT.value());
        }
        JsonNode resources = json.path("resources");
        if (!resources.isArray()) throw invalid("resources must be an array");
        // The project is not counted against the cap, so a bundle holds at most 999 members plus
        // the project.
        if (resources.size() > MAX_RESOURCES) {
            throw invalid("resources holds more than " + MAX_RESOURCES + " items");
        }
        List<Item> items = new java.util.ArrayList<>();
        // Used as a set; it is seeded with the project id, so a member reusing the project's id is
        // reported as a repeat.
        Map<UUID, Boolean> seen = new LinkedHashMap<>();
        seen.put(project.resourceId(), true);
        for (int n = 0; n < resources.size(); n++) {
            Item item = parseItem(resources.get(n), "resources[" + n + "]");
            if (!MEMBER_TYPES.contains(item.typeId())) {
                throw invalid("resources[" + n + "].typeId " + item.typeId().value()
                        + " is not a project resource");
            }
            // Compared as text with the UUID's lowercase `toString`, so a member body whose
            // `projectId` is written in another case is rejected.
            String owner = json(item.bodyJson()).path("projectId").asText(null);
            if (!project.resourceId().toString().equals(owner)) {
                throw invalid("resources[" + n + "] does not belong to the bundle's project");
            }
            // `put` returns the earlier value, so any non-null result means the id was already
            // seen.
            if (seen.put(item.resourceId(), true) != null) {
                throw invalid("resources[" + n + "] repeats id " + item.resourceId());
            }
            items.add(item);
        }
        // A missing or malformed `exportedAt` falls back to `Instant.EPOCH` instead of rejecting
        // the file.
        java.time.Instant exportedAt;
        try {
            exportedAt = java.time.Instant.parse(json.path("exportedAt").asText(""));
        } catch (RuntimeException ex) {
            exportedAt = java.time.Instant.EPOCH;
        }
        // Member order is kept as in the file, and so is the order of planned items later.
        return new Bundle(exportedAt, project, items, references(json.path("references")));
    }

    /** The optional references array. */
    private static List<BundleReferences.Reference> references(JsonNode node) {
        // An absent or null array reads as no references, so files without the field still parse.
        if (node.isMissingNode() || node.isNull()) return List.of();
        if (!node.isArray()) throw invalid("references must be an array");
        List<BundleReferences.Reference> result = new java.util.ArrayList<>();
        for (int n = 0; n < node.size(); n++) {
            JsonNode r = node.get(n);
            String type = r.path("typeId").asText(null);
            // Only the presence of a slash is checked here; the same test applies to item types.
            if (type == null || !type.contains("/")) {
                throw invalid("references[" + n + "].typeId is required");
            }
            try {
                // A blank or malformed id makes `UUID.fromString` throw, which is reported per
                // index; a non-text key becomes null.
                result.add(new BundleReferences.Reference(java.util.UUID.fromString(r.path("id").asText("")),
                        new NamespacedId(type), r.path("key").isTextual() ? r.path("key").textValue() : null));
            } catch (IllegalArgumentException ex) {
                throw invalid("references[" + n + "].id must be a UUID");
            }
        }
        return result;
    }

    /**
     * `where` prefixes every message, for example `resources[3].body must be a JSON object`.
     */
    private static Item parseItem(JsonNode node, String where) {
        if (!node.isObject()) throw invalid(where + " must be an object");
        // The body must be a JSON object before anything else is read from the item.
        if (!node.path("body").isObject()) throw invalid(where + ".body must be a JSON object");
        UUID id;
        try {
            id = UUID.fromString(node.path("resourceId").asText(""));
        } catch (IllegalArgumentException ex) {
            throw invalid(where + ".resourceId must be a UUID");
        }
        String type = node.path("typeId").asText(null);
        if (type == null || !type.contains("/")) throw invalid(where + ".typeId is required");
        // A missing or non-integral schema version defaults to 1.
        int version = node.path("schemaVersion").canConvertToInt()
                ? node.path("schemaVersion").intValue() : 1;
        String body;
        try {
            // The body is re-serialized and canonicalized, so `compare` sees the canonical form
            // however the file ordered its keys.
            body = CanonicalJson.canonicalObject(node.path("body").toString());
        } catch (RuntimeException ex) {
            throw invalid(where + ".body is not canonical JSON: " + ex.getMessage());
        }
        return new Item(id, new NamespacedId(type), version, body);
    }

    /**
     * Builds the failure without throwing it; callers write `throw invalid(...)`.
     */
    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }

    /**
     * Any parse error becomes INVALID_CONFIGURATION, so callers handle a single failure kind.
     */
    private static JsonNode json(String text) {
        try {
            return com.rennerio.scadaops.kernel.http.WireJson.MAPPER.readTree(text);
        } catch (java.io.IOException ex) {
            throw invalid("Invalid JSON: " + ex.getMessage());
        }
    }

    /**
     * Writes JSON null for a null value, so optional fields are always present in the output.
     */
    private static void put(ObjectNode node, String field, String value) {
        if (value == null) node.putNull(field);
        else node.put(field, value);
    }

    // ---- Import planning and application --------------------------------

    /**
     * Plans an import without committing: bundle resources compare against the gateway's
     * current heads (new, changed, unchanged), and with {@code prune} members the bundle does
     * not mention plan removal too. A target id that exists as something else is rejected here;
     * an import never displaces a resource of another type.
     *
     * <p>References are resolved against this gateway and the bundle is rewritten to the
     * resolved identities; anything that cannot be resolved is reported MISSING.
     */
    public Plan plan(Invocation invocation, Bundle original, boolean prune) {
        // References are resolved first and the bundle is rewritten to the resolved ids, so every
        // later comparison and write uses the rewritten bodies.
        List<BundleReferences.Dependency> dependencies = new BundleReferences(administration, invocation)
                .resolve(original);
        Bundle bundle = BundleReferences.rewrite(original, dependencies);
        List<PlanItem> items = new java.util.ArrayList<>();
        // The project is compared first and is always the plan's first item.
        items.add(compare(invocation, bundle.project()));
        for (Item item : bundle.resources()) items.add(compare(invocation, item));
        // Pruning compares the gateway's current members with the bundle's member ids; a member
        // missing from the bundle is planned REMOVE with its current revision.
        if (prune) {
            Map<UUID, Item> inBundle = new LinkedHashMap<>();
            for (Item item : bundle.resources()) inBundle.put(item.resourceId(), item);
            for (ResourceRevision existing : members(invocation, bundle.project().resourceId())) {
                UUID id = existing.content().resourceId();
                if (!inBundle.containsKey(id)) {
                    items.add(new PlanItem(id, existing.content().typeId(),
                            ResourceStore.name(existing.content().bodyJson()), Action.REMOVE,
                            existing.revision()));
                }
            }
        }
        // Reported in the plan so the caller knows of a clashing project address before it writes.
        String clash = administration.addressClash(bundle.project().resourceId(), bundle.project().bodyJson())
                .orElse(null);
        // The plan carries the rewritten bundle, and that copy is the one `apply` writes.
        return new Plan(bundle.project().resourceId(), bundle.project().name(), items, dependencies,
                bundle, clash);
    }

    /**
     * Throws on a type mismatch, so one foreign id rejects the whole plan.
     */
    private PlanItem compare(Invocation invocation, Item item) {
        Optional<ResourceRevision> head = find(invocation, item.resourceId());
        // A never-seen id plans ADD with a null base; a retired id plans ADD with its retired
        // revision as base.
        if (head.isEmpty() || head.get().retired()) {
            // A retired id carries its current revision, so the import restores it rather than
            // being refused.
            return new PlanItem(item.resourceId(), item.typeId(), item.name(), Action.ADD,
                    head.map(ResourceRevision::revision).orElse(null));
        }
        ResourceRevision current = head.get();
        // A resource of another type under the same id is never overwritten.
        if (!current.content().typeId().equals(item.typeId())) {
            throw invalid("Resource " + item.resourceId() + " exists with type "
                    + current.content().typeId().value() + ", not " + item.typeId().value());
        }
        // Exact string comparison of the stored body with the canonical bundle body; equal text
        // plans UNCHANGED and no write.
        boolean same = current.content().bodyJson().equals(item.bodyJson());
        return new PlanItem(item.resourceId(), item.typeId(), item.name(),
                same ? Action.UNCHANGED : Action.UPDATE, current.revision());
    }

    /**
     * Only NOT_FOUND becomes empty; any other failure, such as a refused read, propagates and ends
     * planning.
     */
    private Optional<ResourceRevision> find(Invocation invocation, UUID id) {
        try {
            return Optional.of(administration.read(invocation, id));
        } catch (Failure ex) {
            if (ex.code() == Failure.Code.NOT_FOUND) return Optional.empty();
            throw ex;
        }
    }

    /**
     * Applies the bundle: ADD/UPDATE items as one batch, then removals one by one, member type
     * by member type. A rejected batch applies no removals.
     */
    public Outcome apply(Invocation invocation, Bundle bundle, boolean prune) {
        // The default refuses a bundle with missing references.
        return apply(invocation, bundle, prune, false);
    }

    /**
     * @param allowMissing when true, write the bundle even though it references resources this
     *        gateway does not have. Planning still lists them, so the import is an informed
     *        decision.
     */
    public Outcome apply(Invocation invocation, Bundle original, boolean prune, boolean allowMissing) {
        // Plans again instead of trusting an earlier preview, so base revisions reflect the heads
        // at apply time and can differ from what the caller was shown.
        Plan plan = plan(invocation, original, prune);
        Bundle bundle = plan.bundle();
        List<BundleReferences.Dependency> missing = plan.missing();
        // Returns before any write; `committed` is false and the message lists what is missing.
        if (!missing.isEmpty() && !allowMissing) {
            return new Outcome(plan, false, List.of(), List.of(), missingMessage(missing));
        }
        // Keyed by id so each plan item finds its rewritten item; the project is included because
        // it is planned too.
        Map<UUID, Item> items = new LinkedHashMap<>();
        items.put(bundle.project().resourceId(), bundle.project());
        for (Item item : bundle.resources()) items.put(item.resourceId(), item);

        List<ResourceAdministration.WriteRequest> writes = new java.util.ArrayList<>();
        // Retired ids the plan re-adds; the batch is allowed to restore them.
        Set<UUID> restore = new java.util.HashSet<>();
        // UNCHANGED and REMOVE items produce no write, so a verbatim re-import submits an empty
        // batch and skips the store entirely.
        for (PlanItem p : plan.items()) {
            if (p.action() != Action.ADD && p.action() != Action.UPDATE) continue;
            Item item = items.get(p.resourceId());
            // ADD with a base revision marks a retired id, which the batch must be allowed to
            // restore.
            if (p.action() == Action.ADD && p.baseRevision() != null) restore.add(item.resourceId());
            writes.add(new ResourceAdministration.WriteRequest(item.resourceId(), item.typeId(),
                    null, p.baseRevision(), item.bodyJson()));
        }
        List<ResourceAdministration.ItemOutcome> results = List.of();
        // With no writes the batch is skipped and `results` stays empty.
        if (!writes.isEmpty()) {
            ResourceAdministration.BatchOutcome outcome = administration.apply(invocation, writes, restore);
            results = outcome.results();
            // A refused batch returns before any removal, so nothing changes at all.
            if (!outcome.committed()) return new Outcome(plan, false, results, List.of(),
                    rejectedMessage(plan, results));
        }
        List<UUID> removed = new java.util.ArrayList<>();
        // Removals run type by type in `MEMBER_TYPES` order, so views are retired before scripts,
        // whatever order the plan lists them in.
        for (NamespacedId type : MEMBER_TYPES) {
            for (PlanItem p : plan.items()) {
                if (p.action() != Action.REMOVE || !p.typeId().equals(type)) continue;
                try {
                    // Each retire passes the plan's revision as the expected base.
                    administration.retire(invocation, p.resourceId(), p.baseRevision());
                    removed.add(p.resourceId());
                } catch (Failure ex) {
                    // The writes already landed: name the failure and report which removals
                    // carried over.
                    return new Outcome(plan, true, results, removed,
                            "Could not remove " + p.name() + ": " + ex.getMessage());
                }
            }
        }
        // Only reached when the batch committed (or was empty) and every planned removal
        // succeeded.
        return new Outcome(plan, true, results, removed, null);
    }

    /**
     * The sentence for a batch the store refused, naming each refused resource by its plan name.
     */
    private static String rejectedMessage(Plan plan, List<ResourceAdministration.ItemOutcome> results) {
        // Plan names map ids to readable labels; an id not in the plan falls back to its UUID
        // text.
        Map<UUID, String> names = new LinkedHashMap<>();
        for (PlanItem p : plan.items()) names.put(p.resourceId(), p.name());
        List<String> refused = new java.util.ArrayList<>();
        for (var result : results) {
            // Items that succeeded, or failed without a message, add no sentence.
            if (result.ok() || result.message() == null) continue;
            refused.add(names.getOrDefault(result.resourceId(), result.resourceId().toString())
                    + " was refused. " + sentence(result.message()));
        }
        // For example one refused view named Main yields the fixed lead sentence followed by `Main
        // was refused. Base revision mismatch.`
        return refused.isEmpty() ? "The import was refused as a whole and nothing was changed."
                : "The import was refused as a whole and nothing was changed. "
                  + String.join(" ", refused);
    }

    /** A store reason arrives as a bare phrase; an alert reads better as a sentence. */
    private static String sentence(String message) {
        // For example ` base revision mismatch ` becomes `Base revision mismatch.`; a blank
        // message stays empty.
        String text = message.strip();
        if (text.isEmpty()) return text;
        text = Character.toUpperCase(text.charAt(0)) + text.substring(1);
        return text.endsWith(".") ? text : text + ".";
    }

    /**
     * Names at most five entries, preferring the key over the id; for example seven missing gives
     * `... 7 resources this gateway does not have: a, b, c, d, e, …`.
     */
    private static String missingMessage(List<BundleReferences.Dependency> missing) {
        var text = new StringBuilder("The bundle references ").append(missing.size())
                .append(missing.size() == 1 ? " resource" : " resources")
                .append(" this gateway does not have: ");
        for (int n = 0; n < missing.size() && n < 5; n++) {
            var d = missing.get(n);
            if (n > 0) text.append(", ");
            text.append(d.key() != null ? d.key() : d.id().toString());
        }
        if (missing.size() > 5) text.append(", …");
        return text.toString();
    }

    // ---- Plan / outcome wire shapes ---------------------------------------

    public static ObjectNode encode(Plan plan) {
        // The summary always carries all four actions in lowercase, with zero for unused ones.
        var node = com.rennerio.scadaops.kernel.http.WireJson.object();
        node.put("projectId", plan.projectId().toString());
        put(node, "projectName", plan.projectName());
        var summary = node.putObject("summary");
        for (Action action : Action.values()) {
            summary.put(action.name().toLowerCase(), plan.count(action));
        }
        var items = node.putArray("items");
        for (PlanItem p : plan.items()) {
            var i = items.addObject();
            i.put("resourceId", p.resourceId().toString());
            i.put("typeId", p.typeId().value());
            put(i, "name", p.name());
            i.put("action", p.action().name());
            // A null base revision is written as JSON null, marking an id the gateway has never
            // had.
            if (p.baseRevision() == null) i.putNull("baseRevision");
            else i.put("baseRevision", p.baseRevision().hex());
        }
        // Null when the plan is clear, so a caller branches on presence.
        put(node, "addressClash", plan.addressClash());
        // Recomputed from the plan's bundle each time the plan is encoded.
        var look = node.putArray("toLookAt");
        plan.toLookAt().forEach(look::add);
        var dependencies = node.putArray("dependencies");
        for (BundleReferences.Dependency d : plan.dependencies()) {
            var dep = dependencies.addObject();
            dep.put("id", d.id().toString());
            put(dep, "typeId", d.typeId() == null ? null : d.typeId().value());
            put(dep, "key", d.key());
            dep.put("status", d.status().name());
            put(dep, "resolvedId", d.resolvedId() == null ? null : d.resolvedId().toString());
            var by = dep.putArray("referencedBy");
            d.referencedBy().forEach(by::add);
        }
        return node;
    }

    public static ObjectNode encode(Outcome outcome) {
        // An outcome extends the plan's shape, so callers can read both through one parser.
        ObjectNode node = encode(outcome.plan());
        node.put("committed", outcome.committed());
        var results = node.putArray("results");
        for (var item : outcome.results()) {
            var r = results.addObject();
            r.put("resourceId", item.resourceId().toString());
            r.put("ok", item.ok());
            // Unlike `baseRevision`, a missing revision is omitted, not written as null.
            if (item.revision() != null) r.put("revision", item.revision().hex());
            if (item.code() != null) {
                var error = r.putObject("error");
                error.put("code", item.code());
                // The message falls back to the code so `error.message` is never null.
                error.put("message", item.message() == null ? item.code() : item.message());
            }
        }
        var removed = node.putArray("removed");
        for (UUID id : outcome.removed()) removed.add(id.toString());
        put(node, "error", outcome.error());
        return node;
    }
}
