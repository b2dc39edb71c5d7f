/*
 * Gates reads, validation and writes of typed JSON resources behind the access policy, and turns a
 * batch of writes into one atomic compare-and-append on the resource store. Each write goes
 * through prepare, which validates it against a BatchLookup that lays the batch's own writes over
 * the stored heads, and then stamps it as a revision with a digest. apply prepares every write
 * first and reports per-item outcomes without writing if any of them fails. Otherwise it proves
 * the grant again, appends everything, audits, and only then binds secret uses, wakes the live
 * dispatcher and notes tag security changes. The commit guard, the import role resolver and the
 * secret bindings are volatile hooks that can be replaced after construction.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceLookup;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceWrite;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;

public final class ResourceAdministration {
    /**
     * READ guards listing, reading, history, referrers and preflight validation; EDIT guards
     * apply, retire and the tag name check.
     */
    public static final NamespacedId READ = new NamespacedId("com.rennerio.scadaops/resources.read");
    public static final NamespacedId EDIT = new NamespacedId("com.rennerio.scadaops/resources.edit");
    /**
     * 1 << 20 is 1,048,576. prepare compares it with bodyJson.length(), which counts UTF-16 chars,
     * not encoded bytes.
     */
    static final int MAX_BODY = 1 << 20;
    // Largest history window one request may ask for.
    public static final int MAX_HISTORY = 100;
    private static final System.Logger LOG = System.getLogger(ResourceAdministration.class.getName());
    /** Bound on resource lookups one validation may spend. */
    static final int MAX_LOOKUPS = 10_000;
    private final ResourceStore store;
    /**
     * A supplier, so each call sees the current catalog; prepare reads it once into a local so one
     * write is checked against a single catalog.
     */
    private final Supplier<TypeCatalog> types;
    private final AccessPolicy policy;
    private final AuditSink audit;
    /**
     * Not null-checked: without a dispatcher runtimeStatus answers UNWATCHED and commits wake
     * nothing.
     */
    private final LiveResourceDispatcher dispatcher;
    private final Clock clock;
    /**
     * Set through the package-private setter after construction; apply copies it into a local
     * once, so gathering and binding within one batch use the same instance.
     */
    private volatile SecretBindings secretBindings;

    public record WriteRequest(UUID resourceId, NamespacedId typeId, Integer schemaVersion,
            Digest baseRevision, String bodyJson) {
        /**
         * schemaVersion and baseRevision stay nullable; BatchLookup.add falls back to version 1
         * when the catalog has no match and schemaVersion is null.
         */
        public WriteRequest {
            Objects.requireNonNull(resourceId);
            Objects.requireNonNull(typeId);
            Objects.requireNonNull(bodyJson);
        }
    }

    /**
     * code holds a Failure.Code name, or null when the item was rejected only because its batch
     * failed or aborted, not for a fault of its own.
     */
    public record ItemOutcome(UUID resourceId, boolean ok, Digest revision, String code, String message) {}
    public record BatchOutcome(boolean committed, List<ItemOutcome> results) {
        public BatchOutcome { results = List.copyOf(results); }
    }
    public record ValidationError(String path, String message) {}
    public record ValidationOutcome(boolean valid, List<ValidationError> errors) {
        public ValidationOutcome { errors = List.copyOf(errors); }
    }
    public record Status(String state, String message, Instant since, Map<String, Object> metrics) {
        public Status {
            // A null map becomes empty; otherwise the entries are copied into a TreeMap so keys
            // iterate in sorted order, then wrapped read-only.
            metrics = metrics == null ? Map.of() : Collections.unmodifiableMap(new TreeMap<>(metrics));
        }
        /**
         * Status without metrics; the canonical constructor turns the empty map into an empty
         * read-only view.
         */
        public Status(String state, String message, Instant since) { this(state, message, since, Map.of()); }
    }

    /** Server-authoritative check run inside {@link #apply} before any write is accepted. */
    @FunctionalInterface
    public interface CommitGuard {
        void check(Invocation invocation, WriteRequest request);
    }

    /**
     * No null check: passing null switches secret gathering off for later batches.
     */
    void secretBindings(SecretBindings bindings) { this.secretBindings = bindings; }

    public ResourceAdministration(ResourceStore store, Supplier<TypeCatalog> types,
            AccessPolicy policy, AuditSink audit, LiveResourceDispatcher dispatcher, Clock clock) {
        this.store = Objects.requireNonNull(store);
        this.types = Objects.requireNonNull(types);
        this.policy = Objects.requireNonNull(policy);
        this.audit = Objects.requireNonNull(audit);
        this.dispatcher = dispatcher;
        this.clock = Objects.requireNonNull(clock);
    }

    public List<ExtensionRegistry.PublishedType> types(Invocation invocation) {
        authorize(invocation, READ, null);
        return types.get().types().stream()
            .filter(t -> LabProfile.allows(t.type().typeId()))
            .toList();
    }
    public List<ResourceStore.Listed> list(Invocation invocation, NamespacedId type, UUID parent,
            UUID after, int limit) {
        authorize(invocation, READ, null);
        return store.list(type, parent, after, limit, false);
    }
    /**
     * Authorizes against the specific resource id; history and revision call this first, so they
     * inherit both the check and the NOT_FOUND answer.
     */
    public ResourceRevision read(Invocation invocation, UUID id) {
        authorize(invocation, READ, id);
        return store.head(id).orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Resource not found"));
    }

    /**
     * Revisions committed to a resource, newest first, bounded by {@code limit}.
     * The commit log answers when its newest entry is the current head; otherwise
     * the base-chain walk answers instead.
     */
    public List<ResourceRevision> history(Invocation invocation, UUID id, int limit) {
        // Checked before any store access, so a limit of 0 or 101 fails without touching the
        // store.
        if (limit < 1 || limit > MAX_HISTORY)
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "limit must be 1 to " + MAX_HISTORY);
        ResourceRevision head = read(invocation, id);
        List<ResourceStore.Commit> commits = store.commits(id, limit);
        // The log is trusted only when its newest commit is the current head. An empty log, or one
        // whose newest entry is some other digest, falls back to walking base revisions.
        if (commits.isEmpty() || !commits.getFirst().revision().equals(head.revision()))
            return baseChain(head, id, limit);   // no log, or the log does not reach the head
        List<ResourceRevision> revisions = new ArrayList<>();
        for (ResourceStore.Commit commit : commits) {
            // The head already read is reused; older commits are fetched by digest, and a revision
            // the store no longer has is skipped, so the list can be shorter than the log.
            Optional<ResourceRevision> revision = commit.revision().equals(head.revision())
                ? Optional.of(head) : store.revision(id, commit.revision());
            // The log's commit time replaces the revision's own timestamp.
            revision.ifPresent(r -> revisions.add(committedAt(r, commit.committedAt())));
        }
        return revisions;
    }

    /**
     * Rebuilds the revision with every field kept except the timestamp.
     */
    private static ResourceRevision committedAt(ResourceRevision r, Instant at) {
        return new ResourceRevision(r.content(), r.revision(), r.authorId(), at, r.references(),
            r.typeKnown(), r.retired());
    }

    /** Follows base revisions back from the head, stopping at a gap or a cycle. */
    private List<ResourceRevision> baseChain(ResourceRevision head, UUID id, int limit) {
        List<ResourceRevision> revisions = new ArrayList<>();
        revisions.add(head);
        Set<Digest> seen = new HashSet<>();
        seen.add(head.revision());
        Digest base = head.content().baseRevision();
        // The walk ends on a null base, at the limit, or when seen.add returns false on a repeated
        // digest. For example, with limit 3 and a chain H→A→B→C it returns H, A, B.
        while (base != null && revisions.size() < limit && seen.add(base)) {
            Optional<ResourceRevision> earlier = store.revision(id, base);
            if (earlier.isEmpty()) break;
            revisions.add(earlier.get());
            base = earlier.get().content().baseRevision();
        }
        return revisions;
    }

    public ResourceRevision revision(Invocation invocation, UUID id, Digest revision) {
        ResourceRevision head = read(invocation, id);
        // The head is answered directly; any other digest is fetched from the store after the same
        // READ check on the id.
        if (head.revision().equals(revision)) return head;
        return store.revision(id, revision)
            .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Revision not found"));
    }

    /**
     * The live head carried by a stale-head rejection. A denied or broken read
     * yields empty: failing to find the head must never turn a conflict into a
     * different error.
     */
    public Optional<ResourceRevision> conflictHead(Invocation invocation, UUID id) {
        try {
            // The authorization failure is caught here too, so a caller who may not read the
            // resource just gets empty.
            authorize(invocation, READ, id);
            return store.head(id);
        } catch (Failure ex) {
            // Denials are expected and stay quiet; any other failure is logged before being
            // swallowed.
            if (ex.code() != Failure.Code.PERMISSION_DENIED)
                LOG.log(System.Logger.Level.WARNING, "Conflict head unavailable: resource=" + id, ex);
            return Optional.empty();
        }
    }

    /** Change sequence watermark; -1 = unreadable, so callers fall back to full reload. */
    public long changeMark() {
        try {
            // Only a Failure maps to -1; other runtime exceptions still propagate.
            return store.feedHead();
        } catch (Failure ex) {
            return -1;
        }
    }

    /**
     * Changes since a watermark, or {@code null} to indicate full reload is
     * required (beyond {@code limit} entries, or the feed could not be read).
     */
    public List<ResourceStore.FeedEntry> changedSince(long mark, int limit) {
        try {
            // Asks for one entry more than allowed to detect overflow: with limit 50, getting 51
            // entries back means more changed than the caller may take, so null is returned.
            List<ResourceStore.FeedEntry> entries = store.changesAfter(mark, limit + 1);
            return entries.size() > limit ? null : entries;
        } catch (Failure ex) {
            return null;
        }
    }

    /**
     * No authorization here; the caller supplies a head it has already read.
     */
    public Status runtimeStatus(ResourceRevision head) {
        if (dispatcher == null) return new Status("UNWATCHED", null, null);
        long sequence;
        // A feed that cannot be read yields UNKNOWN rather than a guessed state.
        try { sequence = store.feedHead(); } catch (Failure ex) { return new Status("UNKNOWN", null, null); }
        List<LiveResourceDispatcher.RuntimeStatus> items = dispatcher.runtimeStatus(head.content().resourceId(),
            head.content().typeId(), head.retired() ? 0 : sequence);
        if (items.isEmpty()) return new Status("UNWATCHED", null, null);
        // FAILED outranks PENDING: the first item in the FAILED state wins, then the first PENDING
        // one. Its message joins module id and error, or is null when the error is null.
        for (LiveResourceDispatcher.Delivery wanted : List.of(LiveResourceDispatcher.Delivery.FAILED,
                LiveResourceDispatcher.Delivery.PENDING)) {
            for (LiveResourceDispatcher.RuntimeStatus item : items) {
                if (item.state() != wanted) continue;
                return new Status(wanted.name(), item.error() == null ? null :
                    item.moduleId() + ": " + item.error(), item.updatedAt());
            }
        }
        // Every item is in some other state, so the answer is APPLIED, timed by the first item's
        // update.
        return new Status("APPLIED", null, items.getFirst().updatedAt());
    }

    /** Preflight one write without committing it. */
    public ValidationOutcome validate(Invocation invocation, WriteRequest request) {
        // Preflight needs only READ on the resource, not EDIT.
        authorize(invocation, READ, request.resourceId());
        try {
            // The lookup holds just this request, so lookups the type makes of the resource's own
            // id see the proposed body.
            prepare(invocation, request, new BatchLookup(List.of(request)));
            return new ValidationOutcome(true, List.of());
        } catch (Failure ex) {
            // Denials and timeouts escape as exceptions; every other failure becomes one error
            // with an empty path and a message cut to 512 chars.
            if (ex.code() == Failure.Code.PERMISSION_DENIED || ex.code() == Failure.Code.TIMEOUT) throw ex;
            return new ValidationOutcome(false, List.of(new ValidationError("", message(ex))));
        }
    }

    /**
     * Preflight a whole edit. The batch lookup has read-your-writes inside the
     * batch, so each write is validated against the earlier writes of the same
     * batch rather than only against what is stored.
     */
    public List<ValidationOutcome> validateAll(Invocation invocation, List<WriteRequest> requests) {
        List<WriteRequest> all = List.copyOf(requests);
        List<ValidationOutcome> out = new ArrayList<>();
        // Starts empty and gains each request just before it is prepared, so write n sees writes
        // 0..n but none after it. apply, by contrast, loads the whole batch up front.
        BatchLookup lookup = new BatchLookup(List.of());
        for (int n = 0; n < all.size(); n++) {
            WriteRequest request = all.get(n);
            authorize(invocation, READ, request.resourceId());
            lookup.add(request);
            try {
                prepare(invocation, request, lookup);
                out.add(new ValidationOutcome(true, List.of()));
            } catch (Failure ex) {
                if (ex.code() == Failure.Code.PERMISSION_DENIED || ex.code() == Failure.Code.TIMEOUT) throw ex;
                out.add(new ValidationOutcome(false, List.of(new ValidationError("", message(ex)))));
            }
        }
        return out;
    }

    /**
     * The default guard accepts every write.
     */
    private volatile CommitGuard guard = (invocation, request) -> {};
    /** Resolves an imported document's security names to live role ids at commit time. */
    private volatile ImportRoles.Resolver importRoles =
        (invocation, names, dryRun) -> {
            // The default resolver always fails, naming every role name it was given.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                "Tag security names roles by id: " + String.join(", ", names));
        };

    /** Replaces the default resolver, which only accepts roles named by id. */
    void importRoles(ImportRoles.Resolver resolver) {
        this.importRoles = Objects.requireNonNull(resolver);
    }

    ImportRoles.Resolver importRoles() { return importRoles; }

    public void guard(CommitGuard guard) { this.guard = Objects.requireNonNull(guard); }

    /**
     * A single write run through apply, whose batch outcome becomes either an exception or the
     * stored revision.
     */
    public ResourceRevision commit(Invocation invocation, WriteRequest request) {
        BatchOutcome outcome = apply(invocation, List.of(request));
        ItemOutcome item = outcome.results().getFirst();
        if (!outcome.committed())
            throw new Failure(item.code() == null ? Failure.Code.CONFLICT : Failure.Code.valueOf(item.code()),
                item.message() == null ? "Resource write rejected" : item.message());
        // Re-reads the committed revision by the digest the store returned.
        return store.revision(request.resourceId(), item.revision()).orElseThrow();
    }

    /** Validates all writes, then commits them atomically with one batch-level outcome. */
    public BatchOutcome apply(Invocation invocation, List<WriteRequest> requests) {
        return apply(invocation, requests, Set.of());
    }

    /**
     * Like {@link #apply}, but the writes whose resource id is in
     * {@code admitUnderRetired} are appended with the store's restore flag set.
     */
    public BatchOutcome apply(Invocation invocation, List<WriteRequest> requests, Set<UUID> admitUnderRetired) {
        List<WriteRequest> all = List.copyOf(requests);
        // Size is checked before any authorization: 0 or 1001 writes fail outright.
        if (all.isEmpty() || all.size() > ResourceStore.MAX_BATCH)
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Batch must hold 1 to 1000 writes");
        // A global EDIT gate; each write is then authorized against its own resource id inside the
        // loop.
        authorize(invocation, EDIT, null);
        List<ResourceStore.Change> changes = new ArrayList<>();
        List<ItemOutcome> invalid = new ArrayList<>();
        // Secret uses found while preparing, bound only once the batch commits.
        List<SecretBindings.Use> pendingBindings = new ArrayList<>();
        SecretBindings bindings = secretBindings;
        boolean failed = false;
        // Holds every write of the batch from the start, so each write is validated against all
        // the others, including those later in the list.
        BatchLookup lookup = new BatchLookup(all);
        String summary = null;
        for (WriteRequest request : all) {
            try {
                authorize(invocation, EDIT, request.resourceId());
                // The guard runs after authorization and before preparation, and it sees the raw
                // request.
                guard.check(invocation, request);
                ResourceRevision prepared = prepare(invocation, request, lookup);
                // Computed here, while the stored head still predates the batch.
                if (all.size() == 1) summary = summary(request, prepared);
                // Summaries are made only for single-write batches; larger batches are audited
                // without a reason.
                if (bindings != null)
                    pendingBindings.addAll(secretUses(bindings, request, prepared));
                changes.add(new ResourceStore.Append(request.baseRevision(), prepared,
                    admitUnderRetired.contains(request.resourceId())));
                // A null placeholder keeps invalid index-aligned with all, so the failure branch
                // can pair the entries by position.
                invalid.add(null);
            } catch (Failure ex) {
                // Timeouts and cancellations abort the whole call. Any other failure marks only
                // its item and the loop goes on, so every bad write in the batch gets reported.
                if (ex.code() == Failure.Code.TIMEOUT || ex.code() == Failure.Code.CANCELED) throw ex;
                failed = true;
                invalid.add(new ItemOutcome(request.resourceId(), false, null, ex.code().name(), message(ex)));
            }
        }
        if (failed) {
            List<ItemOutcome> results = new ArrayList<>();
            for (int n = 0; n < all.size(); n++) {
                // Writes that prepared fine still come back as not ok, with a null code, because
                // nothing is written.
                results.add(invalid.get(n) != null ? invalid.get(n)
                    : new ItemOutcome(all.get(n).resourceId(), false, null, null, null));
            }
            // Sequence 0 keeps changeSequence out of the audit details for a batch that wrote
            // nothing.
            record(invocation, "failed", all, 0, null);
            return new BatchOutcome(false, results);
        }
        // Re-prove the grant now, so revoking access during preparation prevents the edit.
        invocation.check(clock);
        // Only the global grant is checked again here; per-resource grants are not repeated.
        policy.authorize(invocation, "com.rennerio.scadaops.gateway", EDIT, null);
        // The store applies all changes or none and reports one status per item.
        ResourceStore.BatchResult result = store.compareAndAppendAll(changes);
        List<ItemOutcome> results = new ArrayList<>();
        for (ResourceStore.ItemResult item : result.items()) {
            results.add(switch (item.status()) {
                case COMMITTED -> new ItemOutcome(item.id(), true, item.revision(), null, null);
                case ABORTED -> new ItemOutcome(item.id(), false, null, null, null);
                // Stale heads and REFERENCED refusals are both reported as CONFLICT, carrying the
                // store's detail text.
                case CONFLICT, REFERENCED ->
                    new ItemOutcome(item.id(), false, null, "CONFLICT", item.detail());
                case MISSING_REFERENCE ->
                    new ItemOutcome(item.id(), false, null, "INVALID_CONFIGURATION", item.detail());
            });
        }
        // The summary goes into the audit only for a committed batch.
        record(invocation, result.committed() ? "succeeded" : "failed", all,
            result.sequence(), result.committed() ? summary : null);
        // Only after the durable commit: a write that didn't happen binds nothing.
        if (result.committed() && bindings != null && !pendingBindings.isEmpty())
            bindings.bind(invocation, pendingBindings);
        // The live dispatcher is woken only after a commit.
        if (result.committed() && dispatcher != null) dispatcher.wake();
        // Any committed write whose type id has the tags namespace prefix records a save time in
        // milliseconds.
        if (result.committed()
                && all.stream().anyMatch(r -> r.typeId().value().startsWith("com.rennerio.scadaops.tags/")))
            TagSecurityChanges.saved(clock.millis());
        return new BatchOutcome(result.committed(), results);
    }

    /** Checks the edit permission alone, without naming a resource. */
    public void authorizeEdit(Invocation invocation) { authorize(invocation, EDIT, null); }

    /** Who points at a resource, so clients can explain what removing it would break. */
    public List<ResourceStore.Referrer> referrers(Invocation invocation, UUID id, int limit) {
        // Needs READ in general, not READ on the resource itself.
        authorize(invocation, READ, null);
        return store.referrers(id, limit);
    }

    /** Retires a resource if its head still matches {@code expectedHead}, and audits the attempt. */
    public void retire(Invocation invocation, UUID id, Digest expectedHead) {
        // The head is read first for the NOT_FOUND answer and for the audit's type. The append
        // still compares against expectedHead, so a change made in between shows up as a conflict.
        authorize(invocation, EDIT, id);
        ResourceRevision current = store.head(id)
            .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Resource not found"));
        invocation.check(clock);
        // The grant is proved again right before the append, as in apply.
        policy.authorize(invocation, "com.rennerio.scadaops.gateway", EDIT, id);
        ResourceStore.BatchResult result = store.compareAndAppendAll(List.of(
            new ResourceStore.Retire(id, expectedHead)));
        Map<String, String> details = new HashMap<>();
        details.put("resourceId", id.toString());
        details.put("resourceType", current.content().typeId().value());
        details.put("state", "RETIRED");
        // Only a committed retire carries a change sequence.
        if (result.committed()) details.put("changeSequence", Long.toString(result.sequence()));
        // The attempt is audited before a conflict is thrown, so refused retires are recorded too.
        audit.record(invocation, EDIT, result.committed() ? "succeeded" : "failed", details);
        if (!result.committed()) {
            ResourceStore.ItemResult item = result.items().getFirst();
            throw new Failure(Failure.Code.CONFLICT,
                item.detail() == null ? "Resource head changed or already retired" : item.detail());
        }
        // Woken only after a successful retire.
        if (dispatcher != null) dispatcher.wake();
    }

    /**
     * Checks a project's addresses against the other stored projects. An
     * INVALID_CONFIGURATION failure comes back as its message; any other
     * failure is re-thrown.
     */
    public Optional<String> addressClash(UUID projectId, String bodyJson) {
        // No authorization here, and an empty lookup, so only stored projects other than projectId
        // are compared.
        try {
            ProjectApps.checkAddresses(projectId, CanonicalJson.object(bodyJson),
                otherProjects(projectId, new BatchLookup(List.of())));
            return Optional.empty();
        } catch (Failure ex) {
            if (ex.code() != Failure.Code.INVALID_CONFIGURATION) throw ex;
            // The message is optional, since a failure may carry none.
            return Optional.ofNullable(ex.getMessage());
        }
    }

    static final NamespacedId TAG = new NamespacedId("com.rennerio.scadaops.tags/tag");

    /** Whether the caller holds the edit permission, without failing. */
    private boolean mayEdit(Invocation invocation) {
        // Any Failure, not only a denial, counts as lacking the edit permission.
        try { authorizeEdit(invocation); return true; } catch (Failure refused) { return false; }
    }

    private void checkTagName(UUID self, String body, BatchLookup lookup) {
        JsonNode node = CanonicalJson.object(body);
        // Names are trimmed before being checked; a missing or non-text name, or a missing parent,
        // skips the check.
        String name = node.path("name").isTextual() ? node.path("name").textValue().trim() : null;
        UUID parent = ResourceStore.parent(body);
        if (name == null || name.isEmpty() || parent == null) return;
        // A folder's index is built once per lookup and then kept up to date by BatchLookup.add.
        Map<String, Set<UUID>> index = lookup.tagNames.computeIfAbsent(parent, p -> tagIndex(p, lookup));
        // Matching ignores case under Locale.ROOT, so "Pump " clashes with "pump". The write's own
        // id is excluded, so saving a tag again under its own name passes.
        for (UUID other : index.getOrDefault(name.toLowerCase(Locale.ROOT), Set.of()))
            if (!other.equals(self))
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "A tag named " + name + " is already in this folder: choose another name");
    }

    /** Tags one folder already stores, replaying writes of this batch on top. */
    private Map<String, Set<UUID>> tagIndex(UUID parent, BatchLookup lookup) {
        // Stored names come first, then the batch's tag writes are replayed on top of them.
        Map<UUID, String> names = storedTagNames(parent);
        for (ResourceWrite written : lookup.overlay.values()) {
            if (!TAG.equals(written.typeId())) continue;
            // A batch write in this folder replaces the stored name, unless its name is null, in
            // which case the stored name stays. A batch write in another folder removes the tag
            // from this folder.
            if (parent.equals(ResourceStore.parent(written.bodyJson()))) {
                String name = ResourceStore.name(written.bodyJson());
                if (name != null) names.put(written.resourceId(), name);
            }
            else names.remove(written.resourceId());           // moved to another folder
        }
        Map<String, Set<UUID>> index = new HashMap<>();
        // Keys are the trimmed, lower-cased names; one key can hold several ids when names already
        // clash.
        names.forEach((id, name) -> index.computeIfAbsent(name.trim().toLowerCase(Locale.ROOT),
            k -> new HashSet<>()).add(id));
        return index;
    }

    /**
     * Pages through the folder 1000 at a time, using the last resource id as the cursor.
     */
    private Map<UUID, String> storedTagNames(UUID parent) {
        Map<UUID, String> names = new HashMap<>();
        UUID after = null;
        for (;;) {
            List<ResourceStore.Listed> page;
            try { page = store.list(TAG, parent, after, 1000, false); }
            catch (Failure ex) {
                // A store that cannot list answers with the names gathered so far.
                if (ex.code() == Failure.Code.UNSUPPORTED) return names;
                throw ex;
            }
            for (ResourceStore.Listed listed : page)
                if (listed.name() != null)
                    names.put(listed.revision().content().resourceId(), listed.name());
            // A short page ends the scan; a full page of exactly 1000 costs one more call, which
            // comes back empty.
            if (page.size() < 1000) return names;
            after = page.getLast().revision().content().resourceId();
        }
    }

    /** Every other project, stored or in this batch, for the address check. */
    private Map<UUID, JsonNode> otherProjects(UUID self, BatchLookup lookup) {
        Map<UUID, JsonNode> out = new HashMap<>();
        for (UUID after = null;;) {
            List<ResourceStore.Listed> page;
            // Projects are listed with a null parent, paged like the tag scan.
            try { page = store.list(ProjectBundles.PROJECT, null, after, 1000, false); }
            catch (Failure ex) {
                // A store that cannot list leaves only the projects of this batch.
                if (ex.code() == Failure.Code.UNSUPPORTED) break;
                throw ex;
            }
            for (ResourceStore.Listed listed : page) {
                UUID id = listed.revision().content().resourceId();
                // The project being checked is left out, so it is never compared with itself.
                if (!id.equals(self))
                    out.put(id, CanonicalJson.object(listed.revision().content().bodyJson()));
            }
            if (page.size() < 1000) break;
            after = page.getLast().revision().content().resourceId();
        }
        // Batch writes go in after the stored ones, so a project edited in this batch is checked
        // by its new body.
        for (ResourceWrite written : lookup.overlay.values())
            if (ProjectBundles.PROJECT.equals(written.typeId()) && !written.resourceId().equals(self))
                out.put(written.resourceId(), CanonicalJson.object(written.bodyJson()));
        return out;
    }

    /**
     * State for one validation run: the batch's writes, the folder name indexes, and a memo of
     * store reads.
     */
    private final class BatchLookup {
        /**
         * Keyed by resource id, so a second write to the same id in a batch replaces the first.
         */
        private final Map<UUID, ResourceWrite> overlay = new HashMap<>();
        /** Tag name index per folder, built on first use and kept current by {@link #add}. */
        private final Map<UUID, Map<String, Set<UUID>>> tagNames = new HashMap<>();
        /** Sparse memo of *committed* resources only — overlay writes are checked fresh. */
        private final Map<UUID, Optional<ResourceWrite>> committed = new HashMap<>();

        BatchLookup(List<WriteRequest> requests) {
            for (WriteRequest request : requests) add(request);
        }

        void add(WriteRequest request) {
            String body;
            // A body that fails to parse is left out of the overlay, so lookups of its id fall
            // through to the store.
            try { body = CanonicalJson.canonicalObject(request.bodyJson()); }
            // Never rejected here: prepare() reports a malformed body itself.
            catch (RuntimeException malformed) { return; }
            // Prefers the catalog's schema version; otherwise uses the requested one, raised to at
            // least 1, defaulting to 1. For example, an unknown type with schemaVersion 0 gets
            // version 1.
            int version = types.get().type(request.typeId(), request.schemaVersion())
                .map(t -> t.type().schemaVersion()).orElse(
                    request.schemaVersion() == null ? 1 : Math.max(1, request.schemaVersion()));
            ResourceWrite write = new ResourceWrite(request.resourceId(), request.typeId(),
                Math.max(1, version), request.baseRevision(), null, body);
            // Written before the index update below, so an index built later through tagIndex also
            // sees this write.
            overlay.put(request.resourceId(), write);
            // Re-index only what one write can have changed, instead of rebuilding
            // every folder index after each write.
            if (TAG.equals(write.typeId()) && !tagNames.isEmpty()) {
                // A write can move a tag or rename it, so it leaves every index it
                // was in before being indexed under its new folder and name.
                for (Map<String, Set<UUID>> parentIndex : tagNames.values())
                    parentIndex.values().forEach(ids -> ids.remove(write.resourceId()));
                // Only a folder index already built gets the tag; an unbuilt one picks it up from
                // the overlay when tagIndex builds it.
                Map<String, Set<UUID>> index = tagNames.get(ResourceStore.parent(body));
                String name = ResourceStore.name(body);
                if (index != null && name != null)
                    index.computeIfAbsent(name.trim().toLowerCase(Locale.ROOT),
                        k -> new HashSet<>()).add(write.resourceId());
                return;
            }
        }

        ResourceLookup view() {
            // Each view has its own counter in a one-element array the lambda can change, so the
            // bound applies per prepare call.
            int[] count = {0};
            return id -> {
                Objects.requireNonNull(id);
                // The 10,001st lookup fails the validation.
                if (++count[0] > MAX_LOOKUPS)
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "Validation exceeded " + MAX_LOOKUPS + " resource lookups");
                // Batch writes shadow the store and are never memoized, so they always answer from
                // the current overlay.
                ResourceWrite written = overlay.get(id);
                if (written != null) return Optional.of(written);
                // The memo is shared by every view of this lookup and caches absent or retired
                // heads as empty. The store read itself runs outside the lock, so two concurrent
                // misses may both read, and the last put wins.
                synchronized (committed) {
                    Optional<ResourceWrite> known = committed.get(id);
                    if (known != null) return known;
                }
                Optional<ResourceWrite> head = store.head(id)
                    .filter(h -> !h.retired()).map(ResourceRevision::content);
                synchronized (committed) { committed.put(id, head); }
                return head;
            };
        }
    }

    /**
     * Secret uses of a prepared write, checked by the bindings against the
     * current head. A release is walked item by item through its bundle.
     */
    private List<SecretBindings.Use> secretUses(SecretBindings bindings, WriteRequest request,
            ResourceRevision prepared) {
        // The owner is looked up at the prepared schema version; a type with no owner yields no
        // secret uses.
        String owner = types.get().type(request.typeId(), prepared.content().schemaVersion())
            .map(ExtensionRegistry.PublishedType::owner).orElse(null);
        if (owner == null) return List.of();
        JsonNode body = CanonicalJson.object(prepared.content().bodyJson());
        // A release's uses come from its bundled items rather than from the release body itself.
        if (ProjectReleases.RELEASE.equals(request.typeId()))
            return bundledSecretUses(bindings, body);
        // The comparison uses the stored head from before this batch commits.
        ResourceRevision previous = store.head(request.resourceId()).orElse(null);
        return bindings.check(request.resourceId(), owner, body, previous);
    }

    private List<SecretBindings.Use> bundledSecretUses(SecretBindings bindings, JsonNode release) {
        List<SecretBindings.Use> uses = new ArrayList<>();
        // A missing bundle or resources node yields no items.
        for (JsonNode item : release.path("bundle").path("resources")) {
            UUID id;
            // An item without a parseable resourceId is skipped.
            try { id = UUID.fromString(item.path("resourceId").asText("")); }
            catch (IllegalArgumentException malformed) { continue; }
            // A child whose type is not running yet carries no binding.
            String owner = types.get()
                .type(new NamespacedId(item.path("typeId").asText("")), item.path("schemaVersion").asInt(1))
                .map(ExtensionRegistry.PublishedType::owner).orElse(null);
            // schemaVersion defaults to 1 when the item omits it.
            if (owner == null) continue;
            ResourceRevision previous = store.head(id).orElse(null);
            uses.addAll(bindings.check(id, owner, item.path("body"), previous));
        }
        return uses;
    }

    private ResourceRevision prepare(Invocation invocation, WriteRequest request, BatchLookup lookup) {
        // Steps run in this order: profile, catalog, size, parse, type validation, tag name,
        // project addresses, digest.
        LabProfile.validate(request.typeId());
        TypeCatalog catalog = types.get();
        // A type is accepted only when a running module provides it, answered as UNSUPPORTED
        // otherwise.
        ExtensionRegistry.PublishedType type = catalog.type(request.typeId(), request.schemaVersion())
            .orElseThrow(() -> new Failure(Failure.Code.UNSUPPORTED,
                "Resource type " + request.typeId() + " is not provided by a running module"));
        // Size is checked before parsing, so an oversized body is never parsed.
        if (request.bodyJson().length() > MAX_BODY)
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Resource body exceeds 1 MiB");
        String body;
        try { body = CanonicalJson.canonicalObject(request.bodyJson()); }
        catch (RuntimeException ex) { throw new Failure(Failure.Code.INVALID_CONFIGURATION,
            "Resource body must be a JSON object"); }
        // The catalog's schema version is used, not the one the request named.
        int version = type.type().schemaVersion();
        Set<UUID> references;
        try {
            // An empty answer means the type was withdrawn and becomes UNAVAILABLE.
            references = catalog.validate(request.typeId(), version, request.resourceId(), body, lookup.view())
                .orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE, "Resource type was withdrawn"));
        } catch (Failure ex) {
            // UNAVAILABLE, TIMEOUT and CANCELED keep their code. Any other Failure becomes
            // INVALID_CONFIGURATION with its message cut to 512 chars.
            throw ex.code() == Failure.Code.UNAVAILABLE || ex.code() == Failure.Code.TIMEOUT
                || ex.code() == Failure.Code.CANCELED
                ? ex : new Failure(Failure.Code.INVALID_CONFIGURATION, message(ex));
        } catch (RuntimeException ex) {
            // Other exceptions from the type get a fixed message, so their details do not reach
            // the caller.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Resource body rejected by its type");
        }
        // Only editors get the name check, so a viewer learns nothing about the
        // names in a folder from its answer.
        if (TAG.equals(request.typeId()) && mayEdit(invocation)) checkTagName(request.resourceId(), body, lookup);
        // Project addresses are checked against stored projects and this batch's projects.
        if (ProjectBundles.PROJECT.equals(request.typeId()))
            ProjectApps.checkAddresses(request.resourceId(), CanonicalJson.object(body),
                otherProjects(request.resourceId(), lookup));
        ResourceWrite write = new ResourceWrite(request.resourceId(), request.typeId(), version,
            request.baseRevision(), null, body);
        // The digest is computed over the write. The revision is stamped with the actor, the
        // current time and the validated references, and marked as a known type that is not
        // retired.
        return new ResourceRevision(write, ResourceEncoding.digest(write), invocation.actorId(),
            clock.instant(), references, true, false);
    }

    /**
     * What an edit changed, described while both its endpoints still exist.
     * Returns null rather than failing the save when no summary can be made.
     */
    private String summary(WriteRequest request, ResourceRevision prepared) {
        try {
            // before is null for a new resource or a retired one.
            JsonNode before = store.head(request.resourceId()).filter(head -> !head.retired())
                .map(head -> CanonicalJson.object(head.content().bodyJson())).orElse(null);
            return ChangeSummary.of(before, CanonicalJson.object(prepared.content().bodyJson()));
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "No change summary for the audit", ex);
            return null;
        }
    }

    private void record(Invocation invocation, String outcome, List<WriteRequest> requests,
            long changeSequence, String summary) {
        Map<String, String> details = new HashMap<>();
        // The count is always recorded; id and type are recorded only for a single write.
        details.put("resourceCount", Integer.toString(requests.size()));
        if (requests.size() == 1) {
            details.put("resourceId", requests.getFirst().resourceId().toString());
            details.put("resourceType", requests.getFirst().typeId().value());
        }
        // Failed batches pass 0, so only committed ones record a change sequence.
        if (changeSequence > 0) details.put("changeSequence", Long.toString(changeSequence));
        if (summary != null) details.put("reason", summary);
        audit.record(invocation, EDIT, outcome, details);
    }

    private void authorize(Invocation invocation, NamespacedId permission, UUID resource) {
        // The invocation is checked against the clock before the policy is asked.
        invocation.check(clock);
        policy.authorize(invocation, "com.rennerio.scadaops.gateway", permission, resource);
    }

    static String message(Failure failure) {
        // A null message falls back to the code name; text over 512 chars keeps its first 512, so
        // a 600-char message loses 88.
        String text = failure.getMessage() == null ? failure.code().name() : failure.getMessage();
        return text.length() > 512 ? text.substring(0, 512) : text;
    }
}
