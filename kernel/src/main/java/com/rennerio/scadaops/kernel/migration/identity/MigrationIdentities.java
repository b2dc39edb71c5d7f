/*
 * Turns a stored import request into a plan and, at apply, reruns the same conflict-settling
 * routine so that the recomputed digest can be compared with the one the caller holds. The
 * request's kind picks a tag planner or a project planner, and both feed `shown`, which merges the
 * answers kept in the store with the conflicts the planner raises. Apply writes in a fixed order
 * (early pipelines, tag bundle, project bundle, late pipelines, event scripts) and then records
 * one identity per written item, dropping the records that moved items were kept under. Retire
 * works from the candidates of the pending plan, so a plan must exist before apply or retire, and
 * retire plans again afterwards. Audit and history writes catch their own failures so they never
 * undo an action already taken.
 */
package com.rennerio.scadaops.kernel.migration.identity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.AuditSink;
import com.rennerio.scadaops.kernel.ResourceAdministration;
import com.rennerio.scadaops.kernel.TagBundleImport;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.kernel.ignition.SessionImports;
import com.rennerio.scadaops.kernel.migration.inventory.IgnitionInventory;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.io.IOException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/// Keeps the migration sessions: plans an import against a session, applies
/// it, and remembers every imported resource against the source element it
/// came from.
///
/// All access is authorized on the admin edit permission. Plan, apply and
/// retire run under one lock. Every action records an audit entry, and plan,
/// apply and retire outcomes are kept in the session's history. What is stored
/// as the pending plan is the request and its digest; apply recomputes the
/// plan and applies only when the digest the caller sent is still the one now
/// computed
public final class MigrationIdentities {

    private static final System.Logger LOG =
            System.getLogger(MigrationIdentities.class.getName());

    /**
     * Audit action ids passed to `record`; SESSION also covers choice clearing, not only create,
     * update and delete.
     */
    public static final NamespacedId SESSION =
            new NamespacedId("com.rennerio.scadaops/migration.session");
    public static final NamespacedId PLAN =
            new NamespacedId("com.rennerio.scadaops/migration.plan");
    public static final NamespacedId APPLY =
            new NamespacedId("com.rennerio.scadaops/migration.apply");
    public static final NamespacedId RETIRE =
            new NamespacedId("com.rennerio.scadaops/migration.retire");

    /// The resource type of a tag event script
    static final NamespacedId SCRIPT =
            new NamespacedId("com.rennerio.scadaops.scripts/script");
    /// The resource type of a notification pipeline
    static final NamespacedId PIPELINE =
            new NamespacedId("com.rennerio.scadaops.alarms/notificationPipeline");

    /**
     * Upper bound for names: text fields read by `optional` (except planDigest) and the new name
     * of a RENAME.
     */
    static final int MAX_TEXT = 128;
    /**
     * Upper bound for audit and history reasons (via `clip`) and for the length of each retire
     * key.
     */
    static final int MAX_REASON = 1024;

    private final ResourceAdministration administration;
    private final SessionImports imports;
    private final MigrationStore store;
    private final AuditSink audit;
    private final Clock clock;
    private final IgnitionInventory inventory;
    /**
     * Serializes plan, apply, retire, retire-candidate listing and choice deletion, so the pending
     * plan and the remembered choices cannot change between apply's digest check and its writes.
     * Session create, update and delete do not take it.
     */
    private final Object lock = new Object();

    public MigrationIdentities(ResourceAdministration administration,
                               MigrationStore store,
                               AuditSink audit,
                               Clock clock) {
        this.administration = Objects.requireNonNull(administration);
        // Built over the same administration, so project bundle writes go through the same
        // authorization and storage as the direct writes here.
        this.imports = SessionImports.over(administration);
        this.store = Objects.requireNonNull(store);
        this.audit = Objects.requireNonNull(audit);
        this.clock = Objects.requireNonNull(clock);
        // Loaded once at construction; every report is classified against this same inventory.
        this.inventory = IgnitionInventory.load();
    }

    // SESSIONS

    public List<MigrationSession> sessions(Invocation invocation) {
        administration.authorizeEdit(invocation);
        return store.sessions();
    }

    /// Fails **NOT_FOUND** when there is no such session
    public MigrationSession session(Invocation invocation, UUID id) {
        administration.authorizeEdit(invocation);
        return require(id);
    }

    /**
     * Performs no authorization check of its own; `encode(MigrationSession)` calls it once for
     * every session it writes.
     */
    public int identityCount(UUID id) {
        return store.identities(id).size();
    }

    public MigrationSession create(Invocation invocation, JsonNode body) {
        administration.authorizeEdit(invocation);
        // An absent or blank sourceKind is accepted and the session is stored as IGNITION; any
        // other value is rejected.
        var kind = optional(body, "sourceKind");
        if (kind != null && !kind.equals("IGNITION")) {
            throw invalid("sourceKind must be IGNITION");
        }
        var now = clock.instant();
        // Created and updated times start at the same instant.
        var session = new MigrationSession(UUID.randomUUID(), required(body, "name"),
                "IGNITION", optional(body, "sourceGateway"),
                optional(body, "sourceVersion"), now, now, null, null);
        store.save(session);
        record(invocation, SESSION, "succeeded", details("CREATED",
                "create session " + session.id()));
        return session;
    }

    public MigrationSession update(Invocation invocation, UUID id, JsonNode body) {
        administration.authorizeEdit(invocation);
        var current = require(id);
        // A field absent from the body keeps its current value. A present but null or blank
        // sourceGateway or sourceVersion clears it, because `optional` returns null; a present but
        // blank name fails, because `required` does not accept null.
        var next = current.declared(
                body.has("name") ? required(body, "name") : current.name(),
                body.has("sourceGateway")
                        ? optional(body, "sourceGateway") : current.sourceGateway(),
                body.has("sourceVersion")
                        ? optional(body, "sourceVersion") : current.sourceVersion(),
                clock.instant());
        store.save(next);
        record(invocation, SESSION, "succeeded", details("UPDATED",
                "update session " + id));
        return next;
    }

    public void delete(Invocation invocation, UUID id) {
        administration.authorizeEdit(invocation);
        // Checked first so that deleting an unknown id fails NOT_FOUND and writes no audit entry.
        require(id);
        store.delete(id);
        record(invocation, SESSION, "succeeded", details("DELETED",
                "delete session " + id));
    }

    // IDENTITIES

    /// Every identity that maps to a signal, across all sessions
    public List<Identity> tagIdentities() {
        // Performs no authorization check and walks every session in the store.
        var out = new ArrayList<Identity>();
        for (var session : store.sessions()) {
            for (var identity : store.identities(session.id())) {
                // Only tag identities carry a signal id; `projectIdentities` always records null
                // there, so project items never appear in this list.
                if (identity.signalId() != null) {
                    out.add(identity);
                }
            }
        }
        return out;
    }

    public List<Identity> identities(Invocation invocation, UUID id) {
        administration.authorizeEdit(invocation);
        require(id);
        return store.identities(id);
    }

    /// The session's last stored report; fails **NOT_FOUND** when the session
    /// has not planned yet
    public JsonNode report(Invocation invocation, UUID id) {
        administration.authorizeEdit(invocation);
        require(id);
        // The report is kept as text and parsed on each read; damaged text fails UNAVAILABLE
        // through `parse`.
        return store.report(id)
                .map(MigrationIdentities::parse)
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND,
                        "The session has no plan yet"));
    }

    /// The loaded Ignition inventory as JSON
    public JsonNode inventory(Invocation invocation) {
        administration.authorizeEdit(invocation);
        return inventory.json();
    }

    // PLAN

    /// Builds the plan for the request, stores the request and its digest as
    /// the session's pending plan, and stores the plan's report. Applies
    /// nothing; blocking items are shown here and refused at apply
    public ObjectNode plan(Invocation invocation, UUID id, JsonNode body) {
        administration.authorizeEdit(invocation);
        synchronized (lock) {
            var session = require(id);
            // Stripping sessionId, choices and planDigest makes the digest depend only on what is
            // imported, so a plan request and its later recomputation from the stored text produce
            // the same plan.
            var request = request(body);
            try {
                // Remembered answers are applied here too, so the digest the caller receives
                // already reflects them and apply's recomputation can match it.
                var plan = shown(planner(invocation, session, request), session.id()).plan();
                var digest = plan.planDigest();
                // The request text is kept, not the plan, because apply and retire recompute the
                // plan from it against the target's current state.
                store.savePending(id, new MigrationStore.Pending(request.toString(), digest));
                store.save(session.planned(digest, clock.instant()));
                var nodes = plan.encode();
                // The report is placed in the returned nodes and also stored alone, so `report`
                // can serve it later without replanning.
                nodes.set("report", report(plan, false));
                store.saveReport(id, nodes.path("report").toString());
                record(invocation, PLAN, "succeeded", planDetails(plan, "PLANNED"));
                history(invocation, id, "PLAN", "PLANNED", nodes, null);
                return nodes;
            } catch (Failure failure) {
                record(invocation, PLAN, "failed", details("FAILED",
                        "plan: " + failure.getMessage()));
                history(invocation, id, "PLAN", "FAILED", WireJson.object(), failure.getMessage());
                throw failure;
            }
        }
    }

    /// A tag planner for a tag import, a project planner otherwise
    private Planner planner(Invocation invocation, MigrationSession session, JsonNode request) {
        var identities = store.identities(session.id());
        // The request's kind alone decides the planner; every kind other than TAGS goes to the
        // project planner.
        if (SessionImports.kind(request) == SessionImports.Kind.TAGS) {
            return new TagPlanner(imports, administration, invocation, session, identities, request);
        }
        return new ProjectPlanner(imports, administration, invocation, session, identities,
                request, clock);
    }

    /// The request the plan is a function of: the wire body with the session,
    /// the choices and the digest removed
    private static JsonNode request(JsonNode body) {
        if (!body.isObject()) {
            throw invalid("An import request object is required");
        }
        // Works on a copy, so the caller's body keeps its choices and digest; `importInSession`
        // relies on this and reads choices from it afterwards.
        var request = ((ObjectNode) body).deepCopy();
        // For example a body with sessionId, choices and planDigest beside the import fields keeps
        // only the import fields.
        request.remove(List.of("sessionId", "choices", "planDigest"));
        return request;
    }

    /// What was shown for conflicts, derived by the same rule at plan and at
    /// apply: run, settle what the remembered answers decide, rerun, and once
    /// more over whatever the rerun exposed
    private record Shown(Planner.Outcome outcome, Map<String, Planner.Resolution> remembered,
                         Map<String, ImportPlan.Item> conflicts, ImportPlan plan) {}

    /**
     * The first run has no resolutions. Each round gathers the conflicts no resolution covers,
     * looks up the remembered answers for them and reruns with everything settled so far.
     * Resolutions are built non-strict, so a remembered rename whose name is now invalid or taken
     * settles nothing. For example, a first run raises conflicts A and B with a remembered answer
     * only for A, so A is settled and the planner reruns; if that rerun raises C with no
     * remembered answer, the second round settles nothing and stops.
     */
    private Shown shown(Planner planner, UUID sessionId) {
        var stored = store.choices(sessionId);
        var outcome = planner.run(Map.of());
        // The first item seen for a key is kept, so the existing id and suggested name come from
        // the run that first raised it.
        Map<String, ImportPlan.Item> conflicts = new LinkedHashMap<>();
        Map<String, Planner.Resolution> resolutions = new LinkedHashMap<>();
        // At most two reruns after the first run, so answers that keep exposing new conflicts
        // cannot loop.
        for (var round = 0; round < 2; round++) {
            var open = unresolved(outcome.plan(), resolutions.keySet());
            for (var item : open) {
                conflicts.putIfAbsent(item.key(), item);
            }
            var inputs = remembered(stored, open, outcome.plan().scope());
            var more = resolutions(open, inputs, outcome, Set.of());
            // When nothing new was settled the last outcome already stands, so no rerun is needed.
            if (more.isEmpty()) {
                break;
            }
            resolutions.putAll(more);
            outcome = planner.run(resolutions);
        }
        // Adds the conflicts raised by the final run, which the loop has not yet collected when it
        // used up its rounds.
        for (var item : unresolved(outcome.plan(), resolutions.keySet())) {
            conflicts.putIfAbsent(item.key(), item);
        }
        return new Shown(outcome, resolutions, conflicts,
                marked(outcome.plan(), resolutions, conflicts));
    }

    /**
     * A conflict counts as open when the planner gave it no choice and no resolution already
     * covers its key.
     */
    private static List<ImportPlan.Item> unresolved(ImportPlan plan, Set<String> resolved) {
        var out = new ArrayList<ImportPlan.Item>();
        for (var item : plan.conflicts()) {
            if (item.choice() == null && !resolved.contains(item.key())) {
                out.add(item);
            }
        }
        return out;
    }

    /// The decisions kept for this session, settled for the item that raised
    /// them. A remembered ADOPT of another existing resource settles nothing
    private static Map<String, ChoiceInput> remembered(List<MigrationStore.Choice> stored,
                                                        List<ImportPlan.Item> items,
                                                        String planScope) {
        var out = new LinkedHashMap<String, ChoiceInput>();
        for (var item : items) {
            // An item without its own scope falls back to the plan's scope; `remember` saves under
            // the same rule, so saved answers are found again here.
            var scope = item.scope() == null ? planScope : item.scope();
            for (var choice : stored) {
                if (!choice.scope().equals(scope) || !choice.key().equals(item.key())) {
                    continue;
                }
                var value = parseChoice(choice.choice());
                // For example, a remembered ADOPT of existing resource X is ignored when the item
                // now conflicts with Y. A remembered RENAME or SKIP applies whatever existing id
                // it was saved with.
                var otherResource = value == ImportPlan.Choice.ADOPT
                        && choice.existingId() != null
                        && !choice.existingId().equals(item.existingId());
                // Stored text that is not a choice name is skipped. If several stored answers
                // match the same scope and key, the last one in the list wins.
                if (value != null && !otherResource) {
                    out.put(item.key(), new ChoiceInput(value, choice.name()));
                }
            }
        }
        return out;
    }

    /**
     * Null or unknown text yields null instead of an exception, so one bad stored record cannot
     * fail planning.
     */
    private static ImportPlan.Choice parseChoice(String text) {
        try {
            return ImportPlan.Choice.valueOf(text);
        } catch (IllegalArgumentException | NullPointerException ex) {
            return null;
        }
    }

    /// Marks the items a remembered answer settled
    private static ImportPlan marked(ImportPlan plan, Map<String, Planner.Resolution> remembered,
                                     Map<String, ImportPlan.Item> conflicts) {
        // With no remembered answers the plan is returned unchanged, avoiding a copy.
        if (remembered.isEmpty()) {
            return plan;
        }
        var items = new ArrayList<ImportPlan.Item>();
        for (var item : plan.items()) {
            var conflict = conflicts.get(item.key());
            // Only an item that was both settled by a remembered answer and collected as a
            // conflict is marked, taking the existing id and suggested name from the collected
            // conflict.
            if (remembered.containsKey(item.key()) && conflict != null) {
                items.add(item.remembered(conflict.existingId(), conflict.suggestedName()));
            } else {
                items.add(item);
            }
        }
        return plan.withItems(items);
    }

    /// Applies the session's pending plan when the body names its digest. The
    /// plan is recomputed from the stored request and applies only when the
    /// digest still matches
    public ObjectNode apply(Invocation invocation, UUID id, JsonNode body) {
        administration.authorizeEdit(invocation);
        synchronized (lock) {
            var session = require(id);
            // `optional` skips its length bound for planDigest, so a long digest is accepted here.
            var digest = required(body, "planDigest");
            var pending = store.pending(id)
                    .orElse(null);
            // Compared with the stored pending plan before anything is recomputed, so a digest
            // from an older or replaced plan fails CONFLICT at once.
            if (pending == null || !pending.planDigest().equals(digest)) {
                throw stale("The plan digest is not the session's pending plan: plan again");
            }
            try {
                // The plan is rebuilt from the stored request; the body only contributes the
                // digest and the caller's choices.
                var outcome = applyPlan(invocation, session, parse(pending.requestJson()),
                        body, digest);
                var applied = outcome.path("applied").asBoolean();
                // Only a successful apply marks the session applied; blocked or failed outcomes
                // keep the pending plan, so the caller can answer and apply again.
                if (applied) {
                    store.save(require(id).applied(clock.instant()));
                }
                // The report is stored for applied, blocked and failed outcomes alike, replacing
                // the plan's report.
                store.saveReport(id, outcome.path("report").toString());
                record(invocation, APPLY, applied ? "succeeded" : "failed",
                        applyDetails(outcome));
                // A non-applied outcome carries reason BLOCKED or FAILED, which becomes the
                // history state.
                var historyState = applied ? "APPLIED" : outcome.path("reason").asText("FAILED");
                history(invocation, id, "APPLY", historyState, outcome, null);
                return outcome;
            } catch (Failure failure) {
                record(invocation, APPLY, "failed", details("FAILED",
                        "apply: " + failure.getMessage()));
                history(invocation, id, "APPLY", "FAILED", WireJson.object(), failure.getMessage());
                throw failure;
            }
        }
    }

    /// Plans the request and, unless it is a dry run, applies it against that
    /// plan's digest with the given choices. A dry run returns the plan with
    /// `applied` false
    public ObjectNode importInSession(Invocation invocation, UUID id, JsonNode body) {
        // Plan and apply each take the lock on their own, so a plan stored by another caller in
        // between makes this apply fail CONFLICT.
        var plan = plan(invocation, id, body);
        if (body.path("dryRun").asBoolean(false)) {
            plan.put("applied", false);
            return plan;
        }
        var apply = WireJson.object();
        // Uses the digest of the plan just made, so this apply only goes ahead if recomputation
        // yields the same plan.
        apply.put("planDigest", plan.path("planDigest").asText());
        // Only an object of choices is forwarded; choices in any other form are left out here.
        if (body.path("choices").isObject()) {
            apply.set("choices", body.path("choices"));
        }
        return apply(invocation, id, apply);
    }

    private ObjectNode applyPlan(Invocation invocation, MigrationSession session,
                                 JsonNode request, JsonNode body, String digest) {
        // Choices are parsed before any planning, so malformed choices fail without rerunning the
        // planner.
        var given = choices(body.path("choices"));
        var planner = planner(invocation, session, request);
        var shown = shown(planner, session.id());
        // The shown plan is rebuilt with the same `shown` routine as at plan time; any change in
        // the target or the remembered answers changes the digest and fails CONFLICT.
        requireSame(shown.plan(), digest);
        // Remembered answers apply unless the caller gave a new one for the
        // same item
        var merged = new LinkedHashMap<String, ChoiceInput>();
        shown.remembered().forEach((key, r) -> merged.put(key, new ChoiceInput(r.choice(), r.name())));
        // For example, a remembered SKIP for item A and a given ADOPT for A end up as ADOPT,
        // because the given choices are put last.
        merged.putAll(given);
        Map<String, ImportPlan.Item> conflicts = new LinkedHashMap<>(shown.conflicts());
        // Only the caller's own keys are strict: a rename the caller gave with an invalid or taken
        // name fails the apply, while such a remembered rename is quietly dropped.
        var resolutions = resolutions(List.copyOf(conflicts.values()), merged, shown.outcome(), given.keySet());
        var last = planner.run(resolutions);
        // Up to two more rounds settle the conflicts the answers themselves
        // raised, for items an answer covers
        for (var round = 0; round < 2; round++) {
            var fresh = unresolved(last.plan(), resolutions.keySet());
            // Only new conflicts that some answer covers are pursued; other new conflicts stay
            // open and show up in the plan's blocking list.
            fresh.removeIf(candidate -> !merged.containsKey(candidate.key()));
            if (fresh.isEmpty()) {
                break;
            }
            for (var item : fresh) {
                conflicts.putIfAbsent(item.key(), item);
            }
            resolutions.putAll(resolutions(fresh, merged, last, given.keySet()));
            last = planner.run(resolutions);
        }
        // Saved after the final resolutions are known, but before anything is written, so answers
        // are kept even when the writes fail.
        remember(session.id(), given, resolutions, conflicts, last.plan().scope());
        // The result's type decides the apply path, since each planner returns its own result
        // type.
        if (last instanceof TagPlanner.Result tags) {
            return applyTags(invocation, session, tags);
        }
        var result = (ProjectPlanner.Result) last;
        return applyProject(invocation, session, result);
    }

    /// The plan applies only if recomputing now yields the digest the caller
    /// sent
    private static void requireSame(ImportPlan plan, String digest) {
        if (!plan.planDigest().equals(digest)) {
            throw stale("The target changed since the plan was made: plan again");
        }
    }

    /// Remembers the caller's answers that settled a conflict, so the next plan
    /// settles those items with them. Only decisions the caller gave are kept
    private void remember(UUID sessionId, Map<String, ChoiceInput> given,
                          Map<String, Planner.Resolution> resolutions,
                          Map<String, ImportPlan.Item> conflicts, String planScope) {
        var now = clock.instant();
        for (var key : given.keySet()) {
            var resolution = resolutions.get(key);
            var item = conflicts.get(key);
            // A given answer for a key that was not a conflict, or that settled nothing, is not
            // kept.
            if (resolution != null && item != null) {
                store.saveChoice(new MigrationStore.Choice(sessionId,
                        item.scope() == null ? planScope : item.scope(), key,
                        resolution.choice().name(), resolution.name(),
                        resolution.existingId(), now));
            }
        }
    }

    private ObjectNode applyTags(Invocation invocation, MigrationSession session,
                                 TagPlanner.Result last) {
        // A plan with blocking items writes nothing and is reported with reason BLOCKED.
        if (!last.plan().blocking().isEmpty()) {
            return blocked(last.plan());
        }
        // The tag bundle is written first; its event scripts are written only after it has
        // applied.
        var report = writeTags(invocation, last);
        if (!report.applied()) {
            return failed(last.plan(), errors(report));
        }
        var scripts = scripts(invocation, last);
        var recorded = tagIdentities(session, last, report);
        // New identity records are saved before the old keys of moved items are removed.
        store.saveIdentities(session.id(), recorded);
        forgetMoved(session.id(), last.scope(), last.moved());
        var outcome = applied(last.plan(), recorded.size());
        outcome.set("scripts", scripts);
        return outcome;
    }

    private TagBundleImport.Report writeTags(Invocation invocation, TagPlanner.Result last) {
        var tags = last.tags();
        // The bundle keeps its ids and overwrites conflicting tags under the plan's provider and
        // folder.
        return TagBundleImport.run(administration, invocation, new TagBundleImport.Request(
                last.bundle(), tags.providerId(), tags.folderId(),
                TagBundleImport.Ids.KEEP, TagBundleImport.Conflicts.OVERWRITE, false));
    }

    private List<Identity> tagIdentities(MigrationSession session, TagPlanner.Result last,
                                         TagBundleImport.Report report) {
        // A folder written where the target already had one takes that folder's id, so its
        // identity names the folder that holds the tags.
        var folders = new HashMap<String, UUID>();
        for (var entry : report.updates()) {
            folders.put(entry.type() + ":" + entry.path(), entry.id());
        }
        for (var entry : report.skips()) {
            folders.put(entry.type() + ":" + entry.path(), entry.id());
        }
        var recorded = new ArrayList<Identity>();
        var now = clock.instant();
        for (var p : last.planned()) {
            // Skipped entries were not written, so they get no identity record.
            if (p.skipped) {
                continue;
            }
            var id = p.type.equals(TagPlanner.FOLDER) ? folders.getOrDefault(p.type + ":" + TagPlanner.absolute(
                    last.tags().folderPath(), p.targetName == null ? p.source.path()
                    : TagPlanner.sibling(p.source.path(), p.targetName)), p.id) : p.id;
            recorded.add(new Identity(session.id(), last.scope(), p.source.kind(),
                    p.source.path(), p.source.sourceId(), id, p.type, p.signalId(),
                    p.source.digest(), p.targetName, now));
        }
        return recorded;
    }

    /// Removes the records the moved identities were kept under before
    private void forgetMoved(UUID sessionId, String scope, Map<String, Identity> moved) {
        if (moved.isEmpty()) {
            return;
        }
        // `earlierKeys` yields the keys the moved identities were kept under before the move,
        // which are the records to drop.
        var keys = new ArrayList<>(Planner.earlierKeys(moved));
        store.removeIdentities(sessionId, scope, keys);
    }

    /// Writes the event scripts of the tags the plan kept: a retired script is
    /// restored, and a live one is rewritten only when its tag was written and
    /// its body changed
    private ArrayNode scripts(Invocation invocation, TagPlanner.Result last) {
        // `kept` holds every tag that was not skipped; `written` holds the kept tags whose action
        // was not UNCHANGED.
        var written = new HashSet<UUID>();
        var kept = new HashSet<UUID>();
        for (var p : last.planned()) {
            if (p.skipped) {
                continue;
            }
            kept.add(p.id);
            if (p.action != ImportPlan.Action.UNCHANGED) {
                written.add(p.id);
            }
        }
        var writes = new ArrayList<ResourceAdministration.WriteRequest>();
        var restore = new HashSet<UUID>();
        for (var script : last.tags().scripts()) {
            // A script whose tag was skipped or is not in the plan is never touched.
            if (!kept.contains(script.tagId())) {
                continue;
            }
            var head = head(invocation, script.id());
            var live = head != null && !head.retired();
            // A live script is left alone when its tag was not written, or when its body already
            // equals the new one. For example, a live script of a tag that was written and whose
            // body differs is rewritten at the head revision; a retired script is restored; a
            // script with no head is created.
            if (live && !written.contains(script.tagId())
                    || live && head.content().bodyJson().equals(script.bodyJson())) {
                continue;
            }
            // Retired scripts are listed for restoring, while their write request carries no base
            // revision, since only live scripts use the head revision.
            if (head != null && head.retired()) {
                restore.add(script.id());
            }
            writes.add(new ResourceAdministration.WriteRequest(script.id(),
                    SCRIPT, null, live ? head.revision() : null, script.bodyJson()));
        }
        var out = WireJson.array();
        if (writes.isEmpty()) {
            return out;
        }
        // All script writes and restores go in one batch.
        var batch = administration.apply(invocation, writes, restore);
        if (!batch.committed()) {
            // The tags are already written; a failed script batch is logged and
            // reported per script, not as a failed import
            LOG.log(System.Logger.Level.WARNING,
                    "Migration session: the tag event scripts did not apply");
        }
        for (var result : batch.results()) {
            var item = out.addObject();
            item.put("scriptId", result.resourceId().toString());
            // A result counts as ok only if the whole batch committed, so per-script results never
            // show success for a rolled-back batch.
            item.put("ok", result.ok() && batch.committed());
            if (result.message() != null) {
                item.put("message", result.message());
            }
        }
        return out;
    }

    private ObjectNode applyProject(Invocation invocation, MigrationSession session,
                                    ProjectPlanner.Result last) {
        // Blocking items stop the project apply before any pipeline, tag or bundle is written.
        if (!last.plan().blocking().isEmpty()) {
            return blocked(last.plan());
        }
        // Without a bundle the apply succeeds with zero identities and saves no identity records.
        if (last.bundle() == null) {
            // Nothing to write
            return applied(last.plan(), 0);
        }
        // Pipelines not marked late go in before the tags and the project
        // bundle; late ones after the bundle
        var early = writePipelines(invocation, last.pipelines(), false);
        // A null outcome means there were no early pipelines; a batch that did not commit stops
        // the apply before tags are written.
        if (early != null && !early.committed()) {
            return failed(last.plan(), errors(early, "pipelines"));
        }
        TagBundleImport.Report tagged = null;
        if (last.tags() != null) {
            tagged = writeTags(invocation, last.tags());
            if (!tagged.applied()) {
                return failed(last.plan(), errors(tagged));
            }
        }
        // If the bundle fails, the pipelines and tags already written stay written; the outcome
        // only reports the failure.
        var outcome = imports.applyProject(invocation, last.bundle());
        // Late pipelines, scripts and identity records follow only when the bundle committed with
        // no error.
        if (outcome.committed() && outcome.error() == null) {
            var late = writePipelines(invocation, last.pipelines(), true);
            if (late != null && !late.committed()) {
                return failed(last.plan(), errors(late, "pipelines that call the project's scripts"));
            }
            var scripts = last.tags() == null
                    ? WireJson.array() : scripts(invocation, last.tags());
            // Project and tag identities are saved in a single call, so both sets are recorded
            // together.
            var recorded = projectIdentities(session, last);
            if (last.tags() != null) {
                recorded.addAll(tagIdentities(session, last.tags(), tagged));
            }
            store.saveIdentities(session.id(), recorded);
            forgetMoved(session.id(), last.scope(), last.moved());
            // Tag items may have moved under their own scope, so their earlier keys are removed
            // separately.
            if (last.tags() != null) {
                forgetMoved(session.id(), last.tags().scope(), last.tags().moved());
            }
            var outcomeNodes = applied(last.plan(), recorded.size());
            outcomeNodes.set("scripts", scripts);
            return outcomeNodes;
        }
        // Collects the bundle-level error first, then each resource's message, prefixed with its
        // resource id.
        var errors = new ArrayList<String>();
        if (outcome.error() != null) {
            errors.add(outcome.error());
        }
        for (var result : outcome.results()) {
            if (result.message() != null) {
                errors.add(result.resourceId() + ": " + result.message());
            }
        }
        return failed(last.plan(), errors);
    }

    /// Writes either the early or the late pipelines, restoring retired ones;
    /// null when there is none to write
    private ResourceAdministration.BatchOutcome writePipelines(
            Invocation invocation, List<ProjectPlanner.PipelineWrite> pipelines, boolean late) {
        var writes = new ArrayList<ResourceAdministration.WriteRequest>();
        var restore = new HashSet<UUID>();
        for (var pipeline : pipelines) {
            // Only pipelines whose late flag equals the requested one are written in this pass.
            if (pipeline.late() != late) {
                continue;
            }
            var head = head(invocation, pipeline.id());
            var live = head != null && !head.retired();
            if (head != null && head.retired()) {
                restore.add(pipeline.id());
            }
            // A live or retired pipeline is written at its head revision, and a retired one is
            // also restored. A pipeline with no head is created with no base revision.
            writes.add(new ResourceAdministration.WriteRequest(pipeline.id(),
                    PIPELINE, null, live || restore.contains(pipeline.id())
                            ? head.revision() : null, pipeline.bodyJson()));
        }
        // Null, not an empty outcome, signals that this pass had nothing to write.
        if (writes.isEmpty()) {
            return null;
        }
        return administration.apply(invocation, writes, restore);
    }

    private List<Identity> projectIdentities(MigrationSession session, ProjectPlanner.Result last) {
        var recorded = new ArrayList<Identity>();
        var now = clock.instant();
        // only items in this plan's scope that were neither skipped nor left
        // in conflict
        for (var item : last.plan().items()) {
            // Only items in this plan's scope that were neither skipped nor left in conflict get
            // identity records.
            if (!last.scope().equals(item.scope())
                    || item.choice() == ImportPlan.Choice.SKIP
                    || item.action() == ImportPlan.Action.CONFLICT) {
                continue;
            }
            // The identity already mapped under this key provides the earlier target name for
            // items that were not renamed.
            var previous = last.mapped().get(item.key());
            recorded.add(new Identity(session.id(), last.scope(), item.kind(), item.path(),
                    last.sourceIds().get(item.key()), item.resourceId(), item.resourceType(),
                    null, item.digest(), targetName(item, previous, last), now));
        }
        return recorded;
    }

    /// A renamed project or pipeline keeps its target path; another renamed
    /// resource the last segment of its resource name. Otherwise the earlier
    /// target name, if any
    private static String targetName(ImportPlan.Item item, Identity previous,
                                     ProjectPlanner.Result last) {
        // For example, a renamed item of another kind whose resource name is proj/scripts/util
        // keeps util. A missing resource name gives an empty string, because the index after a
        // not-found slash is 0.
        if (item.choice() == ImportPlan.Choice.RENAME) {
            if (item.kind().equals("PROJECT") || item.kind().equals("PIPELINE")) {
                return item.targetPath();
            }
            var full = last.resourceNames().getOrDefault(item.key(), "");
            return full.substring(full.lastIndexOf('/') + 1);
        }
        // Items that were not renamed keep the earlier identity's target name, or none if the item
        // has no earlier record.
        return previous == null ? null : previous.targetName();
    }

    /**
     * Returns null only for NOT_FOUND; every other failure, including authorization, is rethrown.
     */
    private ResourceRevision head(Invocation invocation, UUID id) {
        try {
            return administration.read(invocation, id);
        } catch (Failure ex) {
            if (ex.code() != Failure.Code.NOT_FOUND) {
                throw ex;
            }
            return null;
        }
    }

    // CHOICES

    record ChoiceInput(ImportPlan.Choice choice, String name) {}

    /// The caller's conflict choices by item key: a bare choice, or an object
    /// with a choice and the new name a RENAME writes under
    static Map<String, ChoiceInput> choices(JsonNode node) {
        // A missing or null choices node means no answers; any other non-object fails.
        var out = new LinkedHashMap<String, ChoiceInput>();
        if (node.isMissingNode() || node.isNull()) {
            return out;
        }
        if (!node.isObject()) {
            throw invalid("choices must map item keys to ADOPT, RENAME or SKIP");
        }
        for (var entry : node.properties()) {
            var value = entry.getValue();
            // Accepts "SKIP" or {"choice":"RENAME","name":"New"}. Any other node type gives an
            // empty choice, which `valueOf` rejects.
            var choice = value.isTextual() ? value.textValue() : value.path("choice").asText("");
            var name = value.isObject() ? value.path("name").asText(null) : null;
            try {
                // `valueOf` is case-sensitive, so "skip" is rejected along with unknown names.
                out.put(entry.getKey(), new ChoiceInput(
                        ImportPlan.Choice.valueOf(choice), name));
            } catch (IllegalArgumentException ex) {
                throw invalid("The choice of " + entry.getKey()
                        + " must be ADOPT, RENAME or SKIP");
            }
        }
        return out;
    }

    /// Which conflicts the given choices settle, and the name a RENAME writes
    /// under. A rename whose name is invalid or taken settles nothing, and is
    /// an error when its key is in `strict`
    static Map<String, Planner.Resolution> resolutions(List<ImportPlan.Item> conflicts,
            Map<String, ChoiceInput> choices, Planner.Outcome outcome, Set<String> strict) {
        var out = new LinkedHashMap<String, Planner.Resolution>();
        for (var item : conflicts) {
            var choice = choices.get(item.key());
            if (choice == null) {
                continue;
            }
            String name = null;
            if (choice.choice() == ImportPlan.Choice.RENAME) {
                // A blank or missing name falls back to the item's suggested name; any other name
                // is stripped first.
                name = choice.name() == null || choice.name().isBlank()
                        ? item.suggestedName() : choice.name().strip();
                var problem = nameProblem(item, name, outcome);
                // Strict keys fail the whole call; others are dropped, so the conflict stays open.
                if (problem != null && strict.contains(item.key())) {
                    throw invalid(problem);
                }
                if (problem != null) {
                    continue;
                }
            }
            // The resolution carries the existing id of the conflicting item, which `remember`
            // saves and `remembered` compares against later.
            out.put(item.key(), new Planner.Resolution(
                    choice.choice(), item.existingId(), name));
        }
        return out;
    }

    private static String nameProblem(ImportPlan.Item item, String name,
                                      Planner.Outcome outcome) {
        // The name must be 1 to MAX_TEXT characters with no slash; a slash would add a path
        // segment.
        if (name == null || name.isEmpty() || name.length() > MAX_TEXT
                || name.contains("/")) {
            return "The new name of " + item.key()
                    + " must be 1 to " + MAX_TEXT + " characters without '/'";
        }
        // Availability is decided by the planner outcome the conflict came from.
        if (!outcome.free(item, name)) {
            return "The name " + name + " is already in use";
        }
        return null;
    }

    // LEDGER

    /// The decisions kept for this session
    public List<MigrationStore.Choice> rememberedChoices(Invocation invocation, UUID id) {
        administration.authorizeEdit(invocation);
        require(id);
        return store.choices(id);
    }

    /// Forgets one item's remembered decision, so the next plan asks for it
    /// again
    public void forgetChoice(Invocation invocation, UUID id, String scope, String key) {
        administration.authorizeEdit(invocation);
        require(id);
        // Checked after the session lookup, so an unknown session fails NOT_FOUND even when scope
        // or key is blank.
        if (scope == null || scope.isBlank() || key == null || key.isBlank()) {
            throw invalid("scope and key are required");
        }
        // Deleted under the lock so a concurrent apply's recomputation does not read the choices
        // while they change.
        synchronized (lock) {
            if (!store.deleteChoice(id, scope, key)) {
                throw new Failure(Failure.Code.NOT_FOUND, "No remembered choice for " + key);
            }
        }
        record(invocation, SESSION, "succeeded", details("CHOICE_CLEARED",
                "forget the remembered choice of " + key + " in session " + id));
    }

    public static ObjectNode encode(MigrationStore.Choice choice) {
        var node = WireJson.object();
        node.put("scope", choice.scope());
        node.put("key", choice.key());
        node.put("choice", choice.choice());
        // Name and existing id may be null, so they go through `ImportPlan.put` instead of a plain
        // put.
        ImportPlan.put(node, "name", choice.name());
        ImportPlan.put(node, "existingId", choice.existingId());
        node.put("decidedAt", choice.decidedAt().toString());
        return node;
    }

    // HISTORY

    /// The session's plan, apply and retire outcomes
    public List<MigrationStore.HistoryEntry> history(Invocation invocation, UUID id) {
        administration.authorizeEdit(invocation);
        require(id);
        return store.history(id);
    }

    private void history(Invocation invocation, UUID id, String action, String outcome,
                         JsonNode out, String reason) {
        // The item count is the size of the node's items array, or 0 when it has none, as in a
        // failure's empty object.
        history(invocation, id, action, outcome, out, out.path("items").size(), reason);
    }

    private void history(Invocation invocation, UUID id, String action, String outcome,
                         JsonNode out, int items, String reason) {
        // A failed history write is logged, not raised
        try {
            // Import kind and digest are read from the node and stored as null when absent.
            store.saveHistory(new MigrationStore.HistoryEntry(UUID.randomUUID(), id, action,
                    clock.instant(), invocation.actorId(), out.path("importKind").asText(null),
                    out.path("planDigest").asText(null), outcome,
                    out.path("counts").isObject() ? out.path("counts").toString() : null,
                    items, reason == null ? null : clip(reason)));
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING,
                    "Keeping the migration plan history failed", ex);
        }
    }

    public static ObjectNode encode(MigrationStore.HistoryEntry entry) {
        var node = WireJson.object();
        node.put("id", entry.id().toString());
        node.put("action", entry.action());
        node.put("at", entry.at().toString());
        ImportPlan.put(node, "actorId", entry.actorId());
        ImportPlan.put(node, "importKind", entry.importKind());
        ImportPlan.put(node, "planDigest", entry.planDigest());
        node.put("outcome", entry.outcome());
        // Entries saved without counts are written with an empty counts object.
        node.set("counts", entry.countsJson() == null
                ? WireJson.object() : parse(entry.countsJson()));
        node.put("items", entry.items());
        ImportPlan.put(node, "reason", entry.reason());
        return node;
    }

    // RETIRE

    /// The retire candidates of the session's pending plan; fails **CONFLICT**
    /// when the session has not planned yet
    public List<ImportPlan.Retire> retireCandidates(Invocation invocation, UUID id) {
        administration.authorizeEdit(invocation);
        synchronized (lock) {
            // The plan is recomputed under the lock, so the candidates reflect the target's
            // current state, not the state when the plan was stored.
            return candidates(invocation, require(id));
        }
    }

    private List<ImportPlan.Retire> candidates(Invocation invocation, MigrationSession session) {
        var pending = store.pending(session.id())
                .orElse(null);
        if (pending == null) {
            throw stale("The session has no plan yet: plan an import before retiring its candidates");
        }
        var request = parse(pending.requestJson());
        var planner = planner(invocation, session, request);
        // Runs the planner once with no resolutions; remembered answers do not shape the retire
        // candidates.
        return planner.run(Map.of()).plan().retireCandidates();
    }

    /// Retires the confirmed candidates by resource id, deepest paths first,
    /// and then plans the pending request again
    public ObjectNode retire(Invocation invocation, UUID id, JsonNode body) {
        administration.authorizeEdit(invocation);
        // Keys are validated before the confirmation flag, so a malformed key list fails first.
        var keys = retireKeys(body);
        if (!body.path("confirmed").asBoolean(false)) {
            throw invalid("Confirm the retirement of the listed items");
        }
        synchronized (lock) {
            var session = require(id);
            Map<String, ImportPlan.Retire> candidates = new LinkedHashMap<>();
            for (var retire : candidates(invocation, session)) {
                candidates.put(retire.key(), retire);
            }
            // Any key that is not a candidate refuses the whole request, and nothing is retired.
            var refused = keys.stream()
                    .filter(key -> !candidates.containsKey(key))
                    .toList();
            if (!refused.isEmpty()) {
                var reason = "not retire candidates of the plan: " + String.join(", ", refused);
                record(invocation, RETIRE, "failed",
                        retireDetails("REFUSED", id, keys.size(), reason));
                throw stale("Not retire candidates of the session's plan (plan again): " + refused);
            }
            var selected = new ArrayList<ImportPlan.Retire>();
            for (var key : keys) {
                selected.add(candidates.get(key));
            }
            // deepest paths first, so contents go before their folders
            selected.sort((a, b) -> depth(b.path()) - depth(a.path()));
            // The count passed on is the number of distinct keys, not the raw array size.
            return finishRetire(invocation, session, keys.size(), retireAll(invocation, id, selected));
        }
    }

    private static List<String> retireKeys(JsonNode body) {
        var node = body.path("keys");
        // Between 1 and 500 entries; each one must be non-blank text of at most MAX_REASON
        // characters.
        if (!node.isArray() || node.isEmpty() || node.size() > 500) {
            throw invalid("keys must list 1 to 500 retire candidates");
        }
        // Duplicates are dropped with their first position kept: ["x","y","x"] becomes ["x","y"].
        var keys = new LinkedHashSet<String>();
        for (var key : node) {
            if (!key.isTextual() || key.textValue().isBlank()
                    || key.textValue().length() > MAX_REASON) {
                throw invalid("Each key must be a retire candidate's key");
            }
            keys.add(key.textValue());
        }
        return List.copyOf(keys);
    }

    private static int depth(String path) {
        // For example, a/b gives 2 and /a/b gives 3, since the empty segment before the leading
        // slash is counted.
        return path.split("/").length;
    }

    private ObjectNode retireAll(Invocation invocation, UUID id,
                                 List<ImportPlan.Retire> selected) {
        // Identities are indexed by key so each retired candidate's record can be found directly.
        Map<String, Identity> identities = new LinkedHashMap<>();
        for (var identity : store.identities(id)) {
            identities.put(identity.key(), identity);
        }
        var out = WireJson.object();
        out.put("sessionId", id.toString());
        var retired = out.putArray("retired");
        var failed = out.putArray("failed");
        for (var candidate : selected) {
            // Each candidate is tried on its own; one refusal does not stop the rest.
            var problem = retireResource(invocation, candidate.resourceId());
            var entry = (problem == null ? retired : failed).addObject();
            entry.put("key", candidate.key());
            entry.put("resourceId", candidate.resourceId().toString());
            entry.put("resourceType", candidate.resourceType());
            if (problem != null) {
                entry.put("message", problem);
                continue;
            }
            // drop the identity record of a retired candidate
            var identity = identities.get(candidate.key());
            // The identity record is dropped only after its resource was retired, or was already
            // gone or retired.
            if (identity != null) {
                store.removeIdentities(id, identity.scope(), List.of(candidate.key()));
            }
        }
        return out;
    }

    private String retireResource(Invocation invocation, UUID id) {
        var head = head(invocation, id);
        // A missing or already retired resource counts as retired, so retrying a partial
        // retirement succeeds for the parts already done.
        if (head == null || head.retired()) {
            // already gone or retired
            return null;
        }
        try {
            administration.retire(invocation, id, head.revision());
            return null;
        } catch (Failure refused) {
            // A refusal becomes that candidate's message in the failed list, not a thrown failure.
            return refused.code() + ": " + refused.getMessage();
        }
    }

    /// Audits the retirement and keeps it in the history, then plans the
    /// pending request again
    private ObjectNode finishRetire(Invocation invocation, MigrationSession session,
                                    int named, ObjectNode out) {
        var failed = out.path("failed").size();
        // Any failed candidate makes the outcome PARTIAL, and the audit entry is recorded as
        // failed.
        var outcome = failed == 0 ? "RETIRED" : "PARTIAL";
        var reason = retireReason(out);
        record(invocation, RETIRE, failed == 0 ? "succeeded" : "failed",
                retireDetails(outcome, session.id(), named, reason));
        var entry = WireJson.object();
        var counts = entry.putObject("counts");
        counts.put("retired", out.path("retired").size());
        counts.put("failed", failed);
        // The history entry counts the named keys as its items, with the retired and failed counts
        // in its counts.
        history(invocation, session.id(), "RETIRE", outcome, entry, named, reason);
        var pending = store.pending(session.id())
                .orElse(null);
        if (pending == null) {
            return out;
        }
        try {
            // Java monitors are reentrant, so `plan` can take the lock this thread already holds.
            // Planning again replaces the pending plan and its digest, so a digest taken before
            // the retirement no longer applies.
            out.set("plan", plan(invocation, session.id(), parse(pending.requestJson())));
        } catch (Failure replan) {
            // The retirement already happened; the caller can plan again
            out.put("planError", replan.getMessage());
        }
        return out;
    }

    private static String retireReason(ObjectNode out) {
        var retired = new ArrayList<String>();
        out.path("retired").forEach(r -> retired.add(r.path("key").asText()));
        var refused = new ArrayList<String>();
        out.path("failed").forEach(r -> refused.add(r.path("key").asText()));
        // For example, the reason reads "retired a, b; refused c".
        var reason = "retired " + String.join(", ", retired);
        if (!refused.isEmpty()) {
            reason += "; refused " + String.join(", ", refused);
        }
        return reason;
    }

    private static Map<String, String> retireDetails(String state, UUID sessionId,
                                                     int count, String reason) {
        var details = details(state, "session " + sessionId + ": " + reason);
        details.put("resourceCount", Integer.toString(count));
        return details;
    }

    public static ObjectNode encode(ImportPlan.Retire retire) {
        var node = WireJson.object();
        node.put("key", retire.key());
        node.put("kind", retire.kind());
        node.put("path", retire.path());
        ImportPlan.put(node, "resourceId", retire.resourceId());
        node.put("resourceType", retire.resourceType());
        return node;
    }

    private ObjectNode blocked(ImportPlan plan) {
        var out = plan.encode();
        out.put("applied", false);
        out.put("reason", "BLOCKED");
        out.set("report", report(plan, false));
        return out;
    }

    private ObjectNode failed(ImportPlan plan, List<String> errors) {
        var out = plan.encode();
        out.put("applied", false);
        out.put("reason", "FAILED");
        var list = out.putArray("errors");
        errors.forEach(list::add);
        out.set("report", report(plan, false));
        return out;
    }

    /**
     * The identity count is passed in because the plan alone does not say how many records were
     * saved.
     */
    private ObjectNode applied(ImportPlan plan, int identities) {
        var out = plan.encode();
        out.put("applied", true);
        out.put("identities", identities);
        out.set("report", report(plan, true));
        return out;
    }

    private static List<String> errors(ResourceAdministration.BatchOutcome batch, String what) {
        var out = new ArrayList<String>();
        for (var result : batch.results()) {
            if (result.message() != null) {
                out.add(result.resourceId() + ": " + result.message());
            }
        }
        // A batch that failed without per-resource messages still yields one error naming what did
        // not apply.
        if (out.isEmpty()) {
            out.add("The " + what + " did not apply");
        }
        return out;
    }

    private static List<String> errors(TagBundleImport.Report report) {
        var out = new ArrayList<String>();
        for (var entry : report.errors()) {
            out.add(entry.path() + ": " + entry.message());
        }
        // A tag import that failed without error entries still yields one generic error.
        if (out.isEmpty()) {
            out.add("The tag bundle import did not apply");
        }
        return out;
    }

    private ObjectNode report(ImportPlan plan, boolean applied) {
        // The inventory classifies the plan's nodes, and the plan's key fields and generation time
        // are added on top.
        var out = inventory.classify(plan.nodes());
        out.put("sessionId", plan.sessionId().toString());
        out.put("importKind", plan.importKind());
        out.put("planDigest", plan.planDigest());
        out.put("applied", applied);
        out.put("generatedAt", clock.instant().toString());
        return out;
    }

    // ENCODING

    public ObjectNode encode(MigrationSession session) {
        var node = WireJson.object();
        node.put("id", session.id().toString());
        node.put("name", session.name());
        node.put("sourceKind", session.sourceKind());
        ImportPlan.put(node, "sourceGateway", session.sourceGateway());
        ImportPlan.put(node, "sourceVersion", session.sourceVersion());
        node.put("createdAt", session.createdAt().toString());
        node.put("updatedAt", session.updatedAt().toString());
        ImportPlan.put(node, "lastPlanDigest", session.lastPlanDigest());
        ImportPlan.put(node, "lastAppliedAt", session.lastAppliedAt());
        // Reads the store once for each encoded session.
        node.put("identityCount", identityCount(session.id()));
        return node;
    }

    public static ObjectNode encode(Identity identity) {
        var node = WireJson.object();
        node.put("key", identity.key());
        node.put("scope", identity.scope());
        node.put("kind", identity.kind());
        node.put("sourcePath", identity.sourcePath());
        ImportPlan.put(node, "sourceId", identity.sourceId());
        node.put("resourceId", identity.resourceId().toString());
        node.put("resourceType", identity.resourceType());
        ImportPlan.put(node, "signalId", identity.signalId());
        node.put("digest", identity.digest());
        ImportPlan.put(node, "targetName", identity.targetName());
        node.put("importedAt", identity.importedAt().toString());
        return node;
    }

    // HELPERS

    private MigrationSession require(UUID id) {
        return store.session(id)
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Migration session not found"));
    }

    private static String required(JsonNode body, String field) {
        var value = optional(body, field);
        if (value == null) {
            throw invalid(field + " is required");
        }
        return value;
    }

    private static String optional(JsonNode body, String field) {
        var node = body.path(field);
        // Missing, null or blank values all count as absent; any non-text value fails.
        if (node.isMissingNode() || node.isNull()) {
            return null;
        }
        if (!node.isTextual()) {
            throw invalid(field + " must be a text");
        }
        var text = node.textValue().strip();
        if (text.isEmpty()) {
            return null;
        }
        // a plan digest is the one long value; the bound is for names
        if (text.length() > MAX_TEXT && !field.equals("planDigest")) {
            throw invalid(field + " must be at most " + MAX_TEXT + " characters");
        }
        return text;
    }

    private static JsonNode parse(String json) {
        try {
            // The shared mapper reads every stored request, report and counts text.
            return WireJson.MAPPER.readTree(json);
        } catch (IOException ex) {
            // Stored text the service wrote is not client input; the record is
            // damaged
            throw new Failure(Failure.Code.UNAVAILABLE, "A stored migration record cannot be read");
        }
    }

    static Failure invalid(String message) {
        // Invalid client input is reported as INVALID_CONFIGURATION.
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }

    private static Failure stale(String message) {
        // A plan that no longer matches the store or the target is reported as CONFLICT, so the
        // caller knows to plan again.
        return new Failure(Failure.Code.CONFLICT, message);
    }

    // AUDIT

    private static Map<String, String> details(String state, String reason) {
        Map<String, String> details = new LinkedHashMap<>();
        details.put("state", state);
        details.put("reason", clip(reason));
        return details;
    }

    /**
     * The reason summarizes the counts per action; the digest and item count are separate details.
     */
    private static Map<String, String> planDetails(ImportPlan plan, String state) {
        var details = details(state, "session " + plan.sessionId() + " "
                + plan.importKind() + ": " + summary(plan));
        details.put("planDigest", plan.planDigest());
        details.put("resourceCount", Integer.toString(plan.items().size()));
        return details;
    }

    private static Map<String, String> applyDetails(ObjectNode out) {
        var applied = out.path("applied").asBoolean();
        var state = applied ? "APPLIED" : out.path("reason").asText("FAILED");
        // The counts go into the reason as JSON text.
        var details = details(state, "session " + out.path("sessionId").asText()
                + " " + out.path("importKind").asText()
                + ": " + out.path("counts").toString());
        details.put("planDigest", out.path("planDigest").asText());
        details.put("resourceCount", Integer.toString(out.path("items").size()));
        return details;
    }

    private static String summary(ImportPlan plan) {
        var out = new StringBuilder();
        // Writes one "NAME count" pair for each action in enum order, then the retire candidate
        // count and the blocking count.
        for (var action : ImportPlan.Action.values()) {
            out.append(action.name()).append(' ').append(plan.count(action)).append(", ");
        }
        out.append("RETIRE-CANDIDATE ").append(plan.retireCandidates().size());
        out.append(", blocking ").append(plan.blocking().size());
        return out.toString();
    }

    static String clip(String text) {
        // For example, a 1030-character text becomes its first 1023 characters plus an ellipsis,
        // 1024 characters in all.
        return text.length() <= MAX_REASON
                ? text : text.substring(0, MAX_REASON - 1) + "\u2026";
    }

    private void record(Invocation invocation, NamespacedId action, String outcome,
                        Map<String, String> details) {
        // A failed audit write is logged, not raised
        try {
            // Runs after the action has taken effect, so a failing audit sink must not make a
            // completed action look failed.
            audit.record(invocation, action, outcome, details);
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Auditing a migration action failed", ex);
        }
    }
}
