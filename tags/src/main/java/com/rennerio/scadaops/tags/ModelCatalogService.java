/*
 * Answers model-catalog queries: type and instance lookups, paged listing, browsing and search,
 * signal lookups, impact analysis for a proposed type edit, and bulk-instantiation planning. Each
 * query takes one view from the runtime at its start and works only from it; plan may replace it
 * with the view returned while waiting for a missing type. Types are flattened through a
 * ModelResolver built over that view's type definitions. Impact analysis builds a second resolver
 * over a copy with the proposed definition swapped in, then compares the member plans of each
 * instance under both resolvers. Template reconciliation needs modeling to be set first and
 * otherwise fails as unsupported.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.ImpactReport;
import com.rennerio.scadaops.sdk.models.InstancePage;
import com.rennerio.scadaops.sdk.models.InstanceQuery;
import com.rennerio.scadaops.sdk.models.InstanceSummary;
import com.rennerio.scadaops.sdk.models.InstantiatePlan;
import com.rennerio.scadaops.sdk.models.InstantiateRequest;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.NamespaceNode;
import com.rennerio.scadaops.sdk.models.NamespacePage;
import com.rennerio.scadaops.sdk.models.NamespaceQuery;
import com.rennerio.scadaops.sdk.models.ResolvedInstance;
import com.rennerio.scadaops.sdk.models.ResolvedType;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.models.SignalDiagnostics;
import com.rennerio.scadaops.sdk.models.TemplatePlan;
import com.rennerio.scadaops.sdk.models.TypeSummary;
import com.rennerio.scadaops.sdk.signals.SignalDirectory;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.rennerio.scadaops.sdk.Failure.Code.INVALID_CONFIGURATION;
import static com.rennerio.scadaops.sdk.Failure.Code.NOT_FOUND;
import static com.rennerio.scadaops.sdk.Failure.Code.UNSUPPORTED;
import static java.util.Comparator.comparing;

// ModelCatalog: resolution, browse/search, snapshot reads, change watches,
// instantiation planning and impact analysis.
final class ModelCatalogService implements ModelCatalog, SignalDirectory {
    /**
     * Supplies every view, the bad-member counts, waits for types, watches, diagnostics and
     * provider lookups; nothing is cached here between calls.
     */
    private final TagRuntime runtime;
    /**
     * Used only by compile, which plan passes to the resolver to dry-compile member rules.
     */
    private final ExpressionEngine engine;
    // Model plane facets; null while instance templates are unsupported.
    private volatile Modeling modeling;

    /**
     * Leaves modeling null, so reconcile fails until modeling(...) is called.
     */
    ModelCatalogService(TagRuntime runtime, ExpressionEngine engine) {
        this.runtime = runtime;
        this.engine = engine;
    }

    void modeling(Modeling modeling) {
        this.modeling = modeling;
    }

    @Override
    public TemplatePlan reconcile(Invocation invocation, UUID templateId) {
        // Reads the volatile field once so that the null check and the use see the same value even
        // if another thread calls modeling(...) in between.
        var view = modeling;
        if (view == null) {
            throw new Failure(UNSUPPORTED, "Instance templates are not supported");
        }
        return new TemplateReconciler(this, view, runtime.view(), templateId).plan(invocation);
    }

    /**
     * The lookup reports an id that is missing from the view as empty rather than failing, so the
     * resolver alone decides how to report a dangling parent or nested type.
     */
    static ModelResolver resolver(TagRuntime.CatalogView view) {
        return new ModelResolver(id -> Optional.ofNullable(view.types().get(id)).map(TagRuntime.TypeHead::def));
    }

    @Override
    public List<TypeSummary> types(Invocation ignored, UUID providerId) {
        // A null providerId lists types of every provider; otherwise only that provider's types
        // are kept.
        var view = runtime.view();
        var resolver = resolver(view);
        var result = new ArrayList<TypeSummary>();
        for (var entry : view.types().entrySet()) {
            if (providerId != null && !entry.getValue().def().providerId().equals(providerId)) {
                continue;
            }
            result.add(summary(view, resolver, entry.getKey()));
        }
        // Sorting on the id after the name keeps the order stable when two types share a name.
        result.sort(comparing(TypeSummary::name).thenComparing(TypeSummary::typeId));
        return result;
    }

    /**
     * Counts instances by scanning every instance in the view, so listing all types costs types ×
     * instances. A type that fails to flatten is still summarized: its status becomes INVALID, the
     * failure text becomes the diagnostic, and the member count stays 0 instead of the error
     * propagating.
     */
    private static TypeSummary summary(TagRuntime.CatalogView view, ModelResolver resolver, UUID typeId) {
        var head = view.types().get(typeId);
        var instances = 0;
        for (var instance : view.instances().values()) {
            if (instance.head().def().typeId().equals(typeId)) {
                instances++;
            }
        }
        var members = 0;
        var status = TypeSummary.Status.OK;
        String diagnostic = null;
        try {
            members = resolver.flatten(typeId).signalCount();
        } catch (Failure error) {
            status = TypeSummary.Status.INVALID;
            diagnostic = error.getMessage();
        }
        return new TypeSummary(typeId, head.def().providerId(), head.def().name(),
                head.def().parentTypeId(), members, instances, head.revision(), status, diagnostic);
    }

    @Override
    public Optional<ResolvedType> type(Invocation ignored, UUID typeId) {
        var view = runtime.view();
        if (!view.types().containsKey(typeId)) {
            return Optional.empty();
        }
        var resolver = resolver(view);
        var summary = summary(view, resolver, typeId);
        // Flattening an invalid type would throw again, so only the declared parameters are
        // returned, with empty ancestry and member lists.
        if (summary.status() != TypeSummary.Status.OK) {
            return Optional.of(new ResolvedType(summary, List.of(),
                    view.types().get(typeId).def().parameters(), List.of()));
        }
        var flat = resolver.flatten(typeId);
        return Optional.of(new ResolvedType(summary, flat.ancestry(), flat.parameters(), resolver.members(flat)));
    }

    @Override
    public ImpactReport impact(Invocation ignored, UUID typeId, String proposedBodyJson) {
        Objects.requireNonNull(typeId);
        var view = runtime.view();
        Models.TypeDef proposed;
        try {
            proposed = ModelCodec.type(proposedBodyJson);
        } catch (Failure error) {
            // A body that does not parse yields a report with no affected types or instances and
            // the parse error as its only error.
            return new ImpactReport(typeId, 0, 0, List.of(), List.of(error.getMessage()));
        }
        var errors = new ArrayList<String>();
        // Resolve the proposed definition without storing it.
        var after = new HashMap<UUID, Models.TypeDef>();
        // Copies every current definition and then overwrites the edited one, so the second
        // resolver sees the proposed body while the stored catalog is left alone.
        view.types().forEach((id, head) -> after.put(id, head.def()));
        after.put(typeId, proposed);
        var next = new ModelResolver(id -> Optional.ofNullable(after.get(id)));
        // A failure here is recorded but does not stop the analysis; per-instance effects are
        // still computed against the proposed definitions.
        try {
            var flat = next.flatten(typeId);
            next.probeExpand(flat, proposed.providerId(), proposed.name());
        } catch (Failure error) {
            errors.add(error.getMessage());
        }
        // Computed over the proposed definitions, so a parent or nesting link that the edit itself
        // introduces also counts.
        var affected = affectedTypes(after, typeId);
        var current = resolver(view);
        var counts = new LinkedHashMap<ChangeKey, int[]>();
        var paths = new HashMap<List<UUID>, String>();
        // Per member, how many instances saw no change of each kind.
        var unchanged = new HashMap<List<UUID>, Map<ImpactReport.ChangeKind, Integer>>();
        var affectedInstances = 0;
        var invalid = 0;
        String firstInvalid = null;
        var instances = new ArrayList<>(view.instances().values());
        // Sorting by id makes the instance named in the first-invalid message the same on every
        // run over the same view.
        instances.sort(comparing(TagRuntime.InstanceResult::id));
        for (var instance : instances) {
            var def = instance.head().def();
            if (!affected.contains(def.typeId())) {
                continue;
            }
            affectedInstances++;
            var path = instance.path() == null ? def.name() : instance.path();
            // An instance that fails to resolve today yields an empty map here, so every member it
            // would have after the edit is counted as ADDED.
            var before = plans(current, def, path);
            Map<List<UUID>, ModelResolver.MemberPlan> afterPlans;
            try {
                // Instances that could not resolve after the edit are counted as invalid and
                // contribute no member changes.
                afterPlans = plansOrThrow(next, def, path);
            } catch (Failure error) {
                invalid++;
                if (firstInvalid == null) {
                    firstInvalid = def.name() + ": " + error.getMessage();
                }
                continue;
            }
            // Unions member keys from both sides, keeping the current expansion order first and
            // then members that exist only after the edit.
            var keys = new LinkedHashSet<List<UUID>>(before.keySet());
            keys.addAll(afterPlans.keySet());
            for (var ids : keys) {
                var old = before.get(ids);
                var now = afterPlans.get(ids);
                // Prefers the path after the edit, so a renamed member is reported under its new
                // path.
                paths.put(ids, (now != null ? now : old).memberPath());
                var kinds = changes(old, now);
                for (var kind : kinds) {
                    counts.computeIfAbsent(new ChangeKey(ids, kind), key -> new int[1])[0]++;
                }
                // Only members present on both sides count toward the unchanged tally; ADDED and
                // REMOVED have no unchanged counterpart.
                if (old != null && now != null) {
                    for (var kind : ImpactReport.ChangeKind.values()) {
                        if (!kinds.contains(kind)) {
                            unchanged.computeIfAbsent(ids, key -> new HashMap<>())
                                    .merge(kind, 1, Integer::sum);
                        }
                    }
                }
            }
        }
        if (invalid > 0) {
            errors.add(invalid + " instance(s) would become INVALID; first: " + firstInvalid);
        }
        var changes = new ArrayList<ImpactReport.MemberChange>();
        for (var entry : counts.entrySet()) {
            var key = entry.getKey();
            // For a kind other than ADDED or REMOVED, the second figure is the number of instances
            // that kept the member and saw no change of that kind. For example, a member in three
            // instances where two see SOURCE_CHANGED reports 2 and 1.
            var shielded = key.kind() == ImpactReport.ChangeKind.ADDED || key.kind() == ImpactReport.ChangeKind.REMOVED
                    ? 0
                    : unchanged.getOrDefault(key.ids(), Map.of()).getOrDefault(key.kind(), 0);
            // The member id is the last element of the id path; the full path stays the key so
            // that nested members of equal ids stay separate.
            changes.add(new ImpactReport.MemberChange(key.ids().get(key.ids().size() - 1),
                    paths.get(key.ids()), key.kind(), entry.getValue()[0], shielded));
        }
        changes.sort(comparing(ImpactReport.MemberChange::path).thenComparing(ImpactReport.MemberChange::kind));
        return new ImpactReport(typeId, affected.size(), affectedInstances, changes, errors);
    }

    // The edited type plus every type that inherits from or nests an affected
    // type, up to a fixed point.
    static Set<UUID> affectedTypes(Map<UUID, Models.TypeDef> types, UUID typeId) {
        // Breadth-first search over the whole map; each dequeued type rescans every definition, so
        // the cost is affected × types. A type is enqueued only when first added, so inheritance
        // or nesting cycles still terminate. The LinkedHashSet keeps the edited type first and the
        // rest in discovery order.
        var affected = new LinkedHashSet<UUID>();
        affected.add(typeId);
        var queue = new ArrayDeque<>(affected);
        while (!queue.isEmpty()) {
            var changed = queue.poll();
            for (var entry : types.entrySet()) {
                if (affected.contains(entry.getKey())) {
                    continue;
                }
                var def = entry.getValue();
                // A type is reached through its parent link or through any member that nests the
                // changed type.
                var reaches = changed.equals(def.parentTypeId());
                for (var member : def.members()) {
                    if (changed.equals(member.nestedTypeId())) {
                        reaches = true;
                    }
                }
                if (reaches) {
                    affected.add(entry.getKey());
                    queue.add(entry.getKey());
                }
            }
        }
        return affected;
    }

    /**
     * Turns a resolution failure into an empty plan map; impact relies on this so that
     * already-broken instances do not abort the comparison.
     */
    private static Map<List<UUID>, ModelResolver.MemberPlan> plans(
            ModelResolver resolver, Models.InstanceDef def, String path) {
        try {
            return plansOrThrow(resolver, def, path);
        } catch (Failure error) {
            return Map.of();
        }
    }

    private static Map<List<UUID>, ModelResolver.MemberPlan> plansOrThrow(
            ModelResolver resolver, Models.InstanceDef def, String path) {
        var result = new LinkedHashMap<List<UUID>, ModelResolver.MemberPlan>();
        // Resolves without rule compilation, so only structure and value changes matter. A member
        // is keyed by its id path, and a repeated id path would keep the last plan.
        for (var plan : resolver.instance(def, path, ModelResolver.Check.NONE).expansion().signals()) {
            result.put(plan.ids(), plan);
        }
        return result;
    }

    /**
     * Returns ADDED when only the new plan exists and REMOVED when only the old one does.
     * Otherwise it returns every kind that applies, possibly several or none; an empty set means
     * the member is unchanged.
     */
    static Set<ImpactReport.ChangeKind> changes(ModelResolver.MemberPlan old, ModelResolver.MemberPlan now) {
        if (old == null) {
            return Set.of(ImpactReport.ChangeKind.ADDED);
        }
        if (now == null) {
            return Set.of(ImpactReport.ChangeKind.REMOVED);
        }
        var kinds = new LinkedHashSet<ImpactReport.ChangeKind>();
        var a = old.tag();
        var b = now.tag();
        // These are compared by identity, so the tag's data type and element type are expected to
        // be enum-like values.
        if (a.dataType() != b.dataType() || a.elementType() != b.elementType()) {
            kinds.add(ImpactReport.ChangeKind.DATA_TYPE_CHANGED);
        }
        // Source changes cover how a value is obtained: source, group, scale and deadband. Source
        // is compared with equals directly, so both tags need a non-null source here.
        if (!a.source().equals(b.source()) || !Objects.equals(a.groupId(), b.groupId())
                || !Objects.equals(a.scale(), b.scale()) || !Objects.equals(a.deadband(), b.deadband())) {
            kinds.add(ImpactReport.ChangeKind.SOURCE_CHANGED);
        }
        if (!a.alarms().equals(b.alarms())) {
            kinds.add(ImpactReport.ChangeKind.ALARMS_CHANGED);
        }
        // Everything else counts as metadata, including the member's description, its rules and a
        // changed member path.
        if (!Objects.equals(a.unit(), b.unit()) || !Objects.equals(a.history(), b.history())
                || !Objects.equals(a.writeLimits(), b.writeLimits())
                || !Objects.equals(a.display(), b.display()) || !Objects.equals(a.security(), b.security())
                || a.access() != b.access() || a.enabled() != b.enabled()
                || !Objects.equals(old.description(), now.description())
                || !Objects.equals(old.rules(), now.rules())
                || !old.memberPath().equals(now.memberPath())) {
            kinds.add(ImpactReport.ChangeKind.METADATA_CHANGED);
        }
        return kinds;
    }

    @Override
    public InstancePage instances(Invocation ignored, InstanceQuery query) {
        var view = runtime.view();
        // A null set means no type filter; with includeSubtypes, descendants at any depth are
        // added next to the type itself.
        Set<UUID> typeIds = null;
        if (query.typeId() != null) {
            typeIds = new HashSet<>();
            typeIds.add(query.typeId());
            if (query.includeSubtypes()) {
                typeIds.addAll(subtypes(view, query.typeId()));
            }
        }
        // Matches the exact path or anything below it: prefix A/B keeps A/B and A/B/C but not
        // A/BC.
        var prefix = query.pathPrefix() == null ? "" : NamespaceIndex.normalize(query.pathPrefix());
        String afterPath = null;
        UUID afterId = null;
        if (query.cursor() != null) {
            // The cursor is the path, a newline, then the instance id. Splitting at the last
            // newline keeps a path that itself contains a newline intact, and a cursor with no
            // newline fails the substring and is rejected as malformed.
            var split = query.cursor().lastIndexOf('\n');
            try {
                afterPath = query.cursor().substring(0, split);
                afterId = UUID.fromString(query.cursor().substring(split + 1));
            } catch (RuntimeException error) {
                throw new Failure(INVALID_CONFIGURATION, "Malformed cursor");
            }
        }
        // Keyed by path then id, so equal paths still page in a stable order.
        var sorted = new TreeMap<String, TagRuntime.InstanceResult>();
        for (var instance : view.instances().values()) {
            var def = instance.head().def();
            if ((query.providerId() != null && !query.providerId().equals(def.providerId()))
                    || (typeIds != null && !typeIds.contains(def.typeId()))) {
                continue;
            }
            var path = displayPath(instance);
            if (!prefix.isEmpty() && !path.equals(prefix) && !path.startsWith(prefix + "/")) {
                continue;
            }
            // The key joins the display path and the id with the same separator as the cursor, so
            // one string comparison keeps exactly the entries after the cursor.
            var key = path + "\n" + instance.id();
            if (afterPath == null || key.compareTo(afterPath + "\n" + afterId) > 0) {
                sorted.put(key, instance);
            }
        }
        var bad = runtime.badMembers();
        var items = new ArrayList<InstanceSummary>();
        String next = null;
        for (var entry : sorted.entrySet()) {
            // The next cursor is only written once another entry exists beyond a full page. For
            // example, with limit 2 and three matches, two items are returned and the cursor
            // points at the second one.
            if (items.size() == query.limit()) {
                var last = items.get(items.size() - 1);
                next = last.path() + "\n" + last.instanceId();
                break;
            }
            items.add(summary(view, entry.getValue(), bad));
        }
        return new InstancePage(items, next);
    }

    private static String displayPath(TagRuntime.InstanceResult instance) {
        // Instances without a path are listed and filtered under their bare name.
        return instance.path() == null ? instance.head().def().name() : instance.path();
    }

    /**
     * Walks each type's parent chain upward until it meets typeId. The seen set stops parent
     * cycles, and a parent missing from the view ends the walk. The result holds descendants only,
     * so callers add the root type themselves.
     */
    private static Set<UUID> subtypes(TagRuntime.CatalogView view, UUID typeId) {
        var result = new HashSet<UUID>();
        for (var entry : view.types().entrySet()) {
            var parent = entry.getValue().def().parentTypeId();
            var seen = new HashSet<UUID>();
            while (parent != null && seen.add(parent)) {
                if (parent.equals(typeId)) {
                    result.add(entry.getKey());
                    break;
                }
                var head = view.types().get(parent);
                parent = head == null ? null : head.def().parentTypeId();
            }
        }
        return result;
    }

    private static InstanceSummary summary(
            TagRuntime.CatalogView view, TagRuntime.InstanceResult instance, Map<UUID, Integer> bad) {
        var def = instance.head().def();
        var type = view.types().get(def.typeId());
        // The type name is null when the instance's type is absent from the view. Instances
        // without a resolved model report zero members, and the bad-member count defaults to 0.
        return new InstanceSummary(instance.id(), def.providerId(), displayPath(instance), def.typeId(),
                type == null ? null : type.def().name(), def.enabled(),
                instance.model() == null ? 0 : instance.model().expansion().signals().size(),
                bad.getOrDefault(instance.id(), 0), instance.head().revision(),
                instance.status(), instance.diagnostic());
    }

    @Override
    public Optional<ResolvedInstance> instance(Invocation ignored, UUID instanceId) {
        var view = runtime.view();
        var instance = view.instances().get(instanceId);
        if (instance == null) {
            return Optional.empty();
        }
        var summary = summary(view, instance, runtime.badMembers());
        // Without a resolved model only the summary is returned, with empty parameters, members
        // and overrides.
        if (instance.model() == null) {
            return Optional.of(new ResolvedInstance(summary, Map.of(), List.of(), Set.of()));
        }
        var members = new ArrayList<SignalDescriptor>();
        for (var plan : instance.model().expansion().signals()) {
            // Members whose signal has no descriptor in the view are skipped, so the list can be
            // shorter than the expansion.
            var descriptor = view.descriptors().get(instance.signalId(plan));
            if (descriptor != null) {
                members.add(descriptor);
            }
        }
        return Optional.of(new ResolvedInstance(summary, instance.model().parameters(), members,
                instance.model().overridden()));
    }

    // How long to wait for a type missing from the view: at most TYPE_WAIT,
    // keeping 500 ms of the invocation deadline in reserve.
    static Duration typeWait(Invocation invocation) {
        // With the deadline 3 s away this waits 2.5 s; with 10 s left it is capped at TYPE_WAIT;
        // with 400 ms left it returns zero.
        var left = Duration.between(Instant.now(), invocation.deadline()).minusMillis(500);
        if (left.isNegative()) {
            return Duration.ZERO;
        }
        return left.compareTo(TYPE_WAIT) < 0 ? left : TYPE_WAIT;
    }

    static final java.time.Duration TYPE_WAIT = java.time.Duration.ofSeconds(5);

    @Override
    public InstantiatePlan plan(Invocation invocation, InstantiateRequest request) {
        var view = runtime.view();
        // A type that the caller has just written may not be in the view yet, so the call waits
        // for it and continues with the view the runtime returns.
        if (request.typeId() != null && !view.types().containsKey(request.typeId())) {
            view = runtime.awaitType(request.typeId(), typeWait(invocation));
        }
        var problems = new ArrayList<String>();
        var type = view.types().get(request.typeId());
        if (type == null) {
            // Request-level problems return a plan with no writes and a single problem instead of
            // throwing.
            return empty(List.of("Unknown type " + request.typeId()));
        }
        if (!type.def().providerId().equals(request.providerId())) {
            return empty(List.of("Type " + type.def().name() + " is in another provider"));
        }
        var provider = view.providers().get(request.providerId());
        if (provider == null) {
            return empty(List.of("Unknown or inactive provider"));
        }
        var folderPath = "";
        if (request.folderId() != null) {
            folderPath = view.folderPaths().get(request.folderId());
            // The folder must resolve to a path and belong to the same provider as the request.
            if (folderPath == null || !request.providerId().equals(view.folderProviders().get(request.folderId()))) {
                return empty(List.of("Folder is unknown, unresolved or in another provider"));
            }
        }
        var resolver = resolver(view);
        ModelResolver.Flat flat;
        try {
            flat = resolver.flatten(request.typeId());
        } catch (Failure error) {
            return empty(List.of(error.getMessage()));
        }
        var used = new HashSet<String>();
        // Names already taken in the target folder come from both the namespace index and the
        // instance definitions in the same provider and folder.
        var siblings = provider.index().children(folderPath);
        if (siblings != null) {
            for (var node : siblings) {
                used.add(node.name());
            }
        }
        for (var instance : view.instances().values()) {
            var def = instance.head().def();
            if (def.providerId().equals(request.providerId()) && Objects.equals(def.folderId(), request.folderId())) {
                used.add(def.name());
            }
        }
        var writes = new ArrayList<ResourceWrite>();
        var paths = new ArrayList<String>();
        for (var k = 0; k < request.count(); k++) {
            // Adding in long keeps start + k from overflowing int for starts near the int limit.
            var index = (long) request.start() + k;
            var label = "index " + index;
            try {
                var name = expand(request.namePattern(), index);
                label = "index " + index + " (" + name + ")";
                Names.check(name, "Instance name");
                // Also catches repeats within the batch: a pattern without a placeholder expands
                // to the same name for every index, so every index after the first fails. A name
                // stays reserved even if a later step fails for its index.
                if (!used.add(name)) {
                    throw Models.invalid("name " + name + " is already used");
                }
                // Row values override the expanded pattern parameters per field.
                var texts = new LinkedHashMap<String, String>();
                for (var entry : request.parameters().entrySet()) {
                    texts.put(entry.getKey(), expand(entry.getValue(), index));
                }
                if (!request.rows().isEmpty()) {
                    // When rows are given they are indexed by k, so there must be at least count
                    // rows.
                    texts.putAll(request.rows().get(k));
                }
                var parameters = new LinkedHashMap<String, Object>();
                for (var entry : texts.entrySet()) {
                    var p = flat.parameter(entry.getKey());
                    if (p == null) {
                        throw Models.invalid("unknown parameter " + entry.getKey());
                    }
                    // Each value is parsed as the declared parameter type and then stored in its
                    // JSON form; keys the flattened type does not declare are rejected.
                    parameters.put(entry.getKey(), json(ModelResolver.convert(p, entry.getValue(), "Parameter")));
                }
                var def = new Models.InstanceDef(request.providerId(), request.folderId(), name,
                        request.typeId(), request.enabled(), parameters, Map.of());
                var path = folderPath.isEmpty() ? name : folderPath + "/" + name;
                // Resolve with rule compilation so invalid members are reported per index.
                resolver.instance(def, path, this::compile);
                writes.add(new ResourceWrite(UUID.randomUUID(), TagResourceTypes.INSTANCE, 1,
                        null, null, ModelCodec.write(def)));
                paths.add(path);
            } catch (RuntimeException error) {
                problems.add(label + ": " + ModelResolver.message(error));
            }
        }
        return new InstantiatePlan(writes, paths, flat.signalCount(), problems);
    }

    // Dry-compiles a member's rules; a failure becomes an invalid-model error
    // naming the member.
    void compile(String path, TagDef tag) {
        try {
            // Failures from the engine are rethrown as invalid-model errors so that plan reports
            // them per index.
            engine.check(tag, Names.checkPath(path));
        } catch (Failure error) {
            throw Models.invalid("Member " + path + ": " + error.getMessage());
        }
    }

    private static InstantiatePlan empty(List<String> problems) {
        return new InstantiatePlan(List.of(), List.of(), 0, problems);
    }

    /**
     * Integers become BigDecimal. FLOAT64 goes through its string form, so 0.1 stays 0.1 rather
     * than the exact binary expansion. Types without a case fall back to text.
     */
    static Object json(TypedValue value) {
        return switch (value.type()) {
            case BOOLEAN -> value.data();
            case STRING -> value.data();
            case INT32, INT64 -> new BigDecimal((BigInteger) value.data());
            case FLOAT64 -> new BigDecimal(value.data().toString());
            case DECIMAL -> value.data();
            default -> Values.text(value);
        };
    }

    // Placeholders: {index}, optionally with *factor, +offset or -offset and a
    // :width for zero padding. Negative results render with a sign.
    private static final Pattern INDEX = Pattern.compile(
            "\\{index(?:\\*(-?\\d{1,9}))?(?:([+-])(\\d{1,9}))?(?::(\\d{1,2}))?\\}");

    /**
     * Text outside placeholders is copied unchanged. With index 7, Pump{index:3} gives Pump007 and
     * {index*2+1} gives 15. With index 4, {index-10:3} gives -006, because padding applies to the
     * digits and the sign goes in front.
     */
    static String expand(String pattern, long index) {
        var matcher = INDEX.matcher(pattern);
        var out = new StringBuilder();
        while (matcher.find()) {
            var value = index;
            if (matcher.group(1) != null) {
                // Plain long arithmetic; the factor and offset are limited to nine digits by the
                // pattern.
                value *= Long.parseLong(matcher.group(1));
            }
            if (matcher.group(2) != null) {
                var offset = Long.parseLong(matcher.group(3));
                value += matcher.group(2).equals("+") ? offset : -offset;
            }
            var digits = Long.toString(Math.abs(value));
            if (matcher.group(4) != null) {
                var width = Integer.parseInt(matcher.group(4));
                if (digits.length() < width) {
                    digits = "0".repeat(width - digits.length()) + digits;
                }
            }
            // Quoting keeps the rendered number literal in the replacement text.
            matcher.appendReplacement(out,
                    Matcher.quoteReplacement((value < 0 ? "-" : "") + digits));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    @Override
    public NamespacePage browse(Invocation ignored, UUID providerId, String path, String cursor, int pageSize) {
        // Page size must be between 1 and 500 inclusive.
        if (pageSize < 1 || pageSize > 500) {
            throw new Failure(INVALID_CONFIGURATION, "Limit 1 to 500");
        }
        var view = runtime.view();
        // With no provider, the root level lists each provider as a node, sorted by name then id
        // and paged against the global namespace revision.
        if (providerId == null) {
            var nodes = new ArrayList<NamespaceNode>();
            for (var provider : view.providers().values()) {
                nodes.add(new NamespaceNode("", provider.name(), NamespaceNode.Kind.PROVIDER,
                        provider.id(), provider.id(), null, null, null, provider.index().hasChildren("")));
            }
            nodes.sort(comparing(NamespaceNode::name).thenComparing(NamespaceNode::id));
            return NamespaceIndex.page(nodes, cursor, pageSize, view.namespaceRevision(), "providers");
        }
        var provider = view.providers().get(providerId);
        if (provider == null) {
            throw new Failure(NOT_FOUND, "Unknown tag provider");
        }
        var folder = NamespaceIndex.normalize(path);
        var children = provider.index().children(folder);
        // A null child list means the normalized path is not a browsable folder in this provider.
        if (children == null) {
            throw new Failure(NOT_FOUND, "Path not found");
        }
        // The scope includes the folder, so a cursor is tied to both this listing and the index
        // revision.
        return NamespaceIndex.page(children, cursor, pageSize, provider.index().revision(), "browse:" + folder);
    }

    @Override
    public NamespacePage search(Invocation ignored, NamespaceQuery query) {
        var view = runtime.view();
        // One provider, or all providers ordered by name then id; the cursor is
        // an offset into the filtered sequence.
        var providers = new ArrayList<TagRuntime.ProviderView>();
        if (query.providerId() != null) {
            var provider = view.providers().get(query.providerId());
            if (provider == null) {
                throw new Failure(NOT_FOUND, "Unknown tag provider");
            }
            providers.add(provider);
        } else {
            providers.addAll(view.providers().values());
            providers.sort(comparing(TagRuntime.ProviderView::name)
                    .thenComparing(TagRuntime.ProviderView::id));
        }
        // A single-provider search pages against that provider's revision; a search across
        // providers uses the global one.
        var revision = query.providerId() != null
                ? providers.get(0).index().revision()
                : view.namespaceRevision();
        // The scope string holds every filter input. Kinds go through a TreeSet so that listing
        // the same kinds in another order gives the same scope.
        var scope = "search:" + query.providerId() + ":" + query.text() + ":" + query.pathPrefix()
                + ":" + new TreeSet<>(query.kinds()) + ":" + query.typeId();
        var offset = NamespaceIndex.offset(query.cursor(), revision, scope);
        Predicate<NamespaceNode> filter = NamespaceIndex.text(query.text());
        if (!query.kinds().isEmpty()) {
            filter = filter.and(node -> query.kinds().contains(node.kind()));
        }
        if (query.typeId() != null) {
            var typeIds = new HashSet<>(subtypes(view, query.typeId()));
            typeIds.add(query.typeId());
            // A type filter keeps only INSTANCE nodes whose type is the given type or one of its
            // descendants.
            filter = filter.and(node -> node.kind() == NamespaceNode.Kind.INSTANCE
                    && typeIds.contains(node.typeId()));
        }
        var prefix = NamespaceIndex.normalize(query.pathPrefix());
        var page = new ArrayList<NamespaceNode>();
        // Matches are counted across providers in order, and the first offset matches are skipped.
        // With offset 50 and limit 25, matches 50 to 74 are returned, a 76th match sets more, and
        // the next cursor carries offset 75.
        var seen = 0;
        var more = false;
        scan:
        for (var provider : providers) {
            for (var node : provider.index().under(prefix)) {
                if (!filter.test(node)) {
                    continue;
                }
                if (seen++ < offset) {
                    continue;
                }
                if (page.size() == query.limit()) {
                    more = true;
                    break scan;
                }
                page.add(node);
            }
        }
        return new NamespacePage(page, more
                ? NamespaceIndex.cursor(revision, scope, offset + page.size()) : null, revision);
    }

    @Override
    public List<SignalDescriptor> describe(Invocation ignored, List<UUID> signalIds) {
        // Results follow the request order; unknown ids are dropped and repeated ids repeat.
        if (signalIds.size() > 1000) {
            throw new Failure(INVALID_CONFIGURATION, "At most 1000 signals per call");
        }
        var descriptors = runtime.view().descriptors();
        var result = new ArrayList<SignalDescriptor>();
        for (var id : signalIds) {
            var descriptor = descriptors.get(id);
            if (descriptor != null) {
                result.add(descriptor);
            }
        }
        return result;
    }

    @Override
    public Map<UUID, Map<String, String>> metadata(Invocation ignored, Collection<UUID> ids) {
        if (ids.size() > 1000) {
            throw new Failure(INVALID_CONFIGURATION, "At most 1000 ids per call");
        }
        var all = runtime.view().metadata();
        var result = new LinkedHashMap<UUID, Map<String, String>>();
        for (var id : ids) {
            // Every requested id appears in the result, with an empty map when it has no metadata;
            // repeated ids collapse into one entry.
            result.put(id, all.getOrDefault(id, Map.of()));
        }
        return result;
    }

    @Override
    public Map<String, SignalDescriptor> resolve(Invocation ignored, UUID providerId, Collection<String> paths) {
        Objects.requireNonNull(providerId);
        if (paths.size() > 1000) {
            throw new Failure(INVALID_CONFIGURATION, "At most 1000 paths per call");
        }
        var view = runtime.view();
        var provider = view.providers().get(providerId);
        var result = new LinkedHashMap<String, SignalDescriptor>();
        // An unknown provider yields an empty map rather than NOT_FOUND, unlike browse and search.
        if (provider == null) {
            return result;
        }
        for (var path : paths) {
            // Only paths that resolve to SIGNAL nodes with a descriptor are returned, keyed by the
            // caller's path text as given rather than its normalized form.
            var node = provider.index().node(NamespaceIndex.normalize(path));
            if (node != null && node.kind() == NamespaceNode.Kind.SIGNAL) {
                var descriptor = view.descriptors().get(node.id());
                if (descriptor != null) {
                    result.put(path, descriptor);
                }
            }
        }
        return result;
    }

    @Override
    public AutoCloseable watch(Invocation ignored, UUID providerId, String pathPrefix,
            ModelCatalog.Listener listener) {
        Objects.requireNonNull(listener);
        // The listener is checked for null here; the provider and prefix go to the runtime as
        // given.
        return runtime.watch(providerId, pathPrefix, listener);
    }

    @Override
    public Optional<SignalDiagnostics> diagnostics(Invocation ignored, UUID signalId) {
        Objects.requireNonNull(signalId);
        return runtime.diagnostics(signalId);
    }

    @Override
    public Map<UUID, UUID> providersOf(Invocation ignored, Collection<UUID> signalIds) {
        // This lookup allows ten times the 1000-item limit of the other lookups.
        if (signalIds.size() > 10_000) {
            throw new Failure(INVALID_CONFIGURATION, "At most 10,000 ids per call");
        }
        return runtime.providersOf(signalIds);
    }
}
