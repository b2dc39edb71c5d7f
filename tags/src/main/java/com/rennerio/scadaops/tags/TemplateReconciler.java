/*
 * Plans one reconciliation of an instance template against the instances it already owns, without
 * writing anything. The constructor loads the template definition. `plan` then checks type,
 * provider and folder, and discovers keys from the template's source: inline rows, a lookup map or
 * a paged namespace search. Each key becomes a create, update, unchanged, frozen, over-limit or
 * conflict item. Owned instances whose keys were not discovered go through `missing`, which
 * applies the removal policy and grace period. Items, writes, retires and warnings build up in
 * instance lists that are never cleared, so each call to `plan` adds to what earlier calls left
 * there.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.models.NamespaceNode;
import com.rennerio.scadaops.sdk.models.NamespacePage;
import com.rennerio.scadaops.sdk.models.NamespaceQuery;
import com.rennerio.scadaops.sdk.models.ParameterDef;
import com.rennerio.scadaops.sdk.models.TemplatePlan;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Plans one reconciliation of an instance template. The resulting
 * {@link TemplatePlan} carries the revisions observed for every instance it
 * writes or retires.
 *
 * <p>Invariants honoured here:</p>
 * <ul>
 *   <li>Ids are {@link Templates#instanceId deterministic}, so
 *       "create-if-missing" is expressed through exact {@code known}
 *       revisions instead of an apply-time name lookup.</li>
 *   <li>Names are computed once, checked against the live namespace (and
 *       within the planned batch) before anything is planned.</li>
 * </ul>
 */
final class TemplateReconciler {

    private final ModelCatalogService catalog;
    private final Modeling modeling;
    private final TagRuntime.CatalogView view;
    private final UUID templateId;
    private final Templates.TemplateDef template;

    /**
     * These lists are filled by `plan` and its helpers and handed to the `TemplatePlan` as they
     * stand.
     */
    private final List<TemplatePlan.Item> items = new ArrayList<>();
    private final List<ResourceWrite> writes = new ArrayList<>();
    private final List<TemplatePlan.Retire> retires = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    TemplateReconciler(ModelCatalogService catalog, Modeling modeling,
                       TagRuntime.CatalogView view, UUID templateId) {
        this.catalog = catalog;
        this.modeling = modeling;
        this.view = view;
        this.templateId = templateId;
        // The template is resolved when the object is built, so an unknown id fails with
        // `NOT_FOUND` before any plan exists, and later code can rely on `template` being set.
        Modeling.TemplateHead head = modeling.template(templateId);
        if (head == null) throw new Failure(Failure.Code.NOT_FOUND, "Unknown instance template");
        this.template = head.def();
    }

    /**
     * Setup problems return a failed plan with a single problem and no items. Errors for one key
     * become a `CONFLICT` item instead, so one bad key never stops the others.
     */
    TemplatePlan plan(Invocation context) {
        TagRuntime.TypeHead type = view.types().get(template.typeId());
        if (type == null) return failed("The template's type does not exist");
        if (!type.def().providerId().equals(template.providerId()))
            return failed("Type " + type.def().name() + " is in another provider");
        TagRuntime.ProviderView provider = view.providers().get(template.providerId());
        if (provider == null) return failed("Unknown or inactive provider");
        String folderPath = "";
        if (template.folderId() != null) {
            folderPath = view.folderPaths().get(template.folderId());
            if (folderPath == null
                    || !template.providerId().equals(view.folderProviders().get(template.folderId())))
                return failed("Folder is unknown, unresolved or in another provider");
        }
        ModelResolver resolver = ModelCatalogService.resolver(view);
        // Owned rows are keyed by discovery key in a `TreeMap`, so the loop over leftover keys
        // runs in key order.
        Map<String, Modeling.RawInstance> owned = existing();
        ModelResolver.Flat flat;
        Discovery discovery;
        // Both flattening the type and discovery can reject the whole template; their message
        // becomes the plan's single problem.
        try {
            flat = resolver.flatten(template.typeId());
            discovery = discover(context, owned);
        } catch (Failure | IllegalArgumentException invalid) {
            return failed(invalid.getMessage());
        }
        // Names may not collide with names used by unrelated nodes at the
        // same location; this template's own instances release theirs.
        Set<String> used = siblingNames(provider, folderPath);
        // `active` starts at all owned rows, including frozen ones and ones whose keys vanished.
        // With `maxInstances` 10 and 8 owned rows, only 2 new keys can be created.
        int active = owned.size();
        // Each discovered key removes its row from this copy, leaving only owned rows whose keys
        // disappeared.
        Map<String, Modeling.RawInstance> missing = new TreeMap<>(owned);
        // Owned instances whose keys were not discovered still exist here, so their names stay
        // reserved.
        Set<String> discovered = new HashSet<>();
        for (Found found : discovery.found()) discovered.add(found.key());
        for (Map.Entry<String, Modeling.RawInstance> entry : owned.entrySet())
            if (!discovered.contains(entry.getKey()))
                used.add(String.valueOf(entry.getValue().body().get("name")));
        for (Found found : discovery.found()) {
            UUID id = Templates.instanceId(templateId, found.key());
            Modeling.RawInstance raw = missing.remove(found.key());
            String name = null, path = null;
            try {
                // A frozen instance keeps its stored name and gets no write. Its name still goes
                // into `used`, so no new instance can take it.
                if (raw != null && raw.generated().frozen()) {
                    name = String.valueOf(raw.body().get("name"));
                    used.add(name);
                    items.add(item(found.key(), id, name, folderPath, TemplatePlan.Action.FROZEN, "Frozen"));
                    continue;
                }
                name = Templates.expand(template.namePattern(), found.variables());
                Names.check(name, "Instance name");
                path = folderPath.isEmpty() ? name : folderPath + "/" + name;
                // Only new keys are limited; existing rows are always planned. With a limit of 2
                // and `active` at 2, every further new key becomes `OVER_LIMIT`, because `active`
                // does not grow for them.
                if (raw == null && active >= template.maxInstances()) {
                    items.add(new TemplatePlan.Item(found.key(), id, name, path, TemplatePlan.Action.OVER_LIMIT,
                            "The template is limited to " + template.maxInstances() + " instances"));
                    continue;
                }
                // `add` returns false for a name already taken. This catches a clash with
                // unrelated siblings as well as two keys expanding to the same name in this batch;
                // the later key in discovery order gets the conflict.
                if (!used.add(name)) throw Models.invalid("name " + name + " is already used");
                Map<String, Object> body = body(raw, found.key(),
                        name, parameters(flat, found));
                String json = Json.write(body);
                // Full validation of the instance before anything is planned.
                resolver.instance(ModelCodec.instance(json), path, catalog::compile);
                if (raw == null) {
                    // The counter grows only after validation has passed, so rejected keys never
                    // use up the limit.
                    active++;
                    write(id, null, json);
                    items.add(new TemplatePlan.Item(found.key(), id, name, path, TemplatePlan.Action.CREATE, null));
                } else if (same(body, raw.body())) {
                    items.add(new TemplatePlan.Item(found.key(), id, name, path, TemplatePlan.Action.UNCHANGED, null));
                } else {
                    write(id, raw, json);
                    items.add(new TemplatePlan.Item(found.key(), id, name, path,
                            TemplatePlan.Action.UPDATE, changes(body, raw)));
                }
            } catch (RuntimeException rejected) {
                items.add(new TemplatePlan.Item(found.key(), id, name, path,
                        TemplatePlan.Action.CONFLICT, ModelResolver.message(rejected)));
            }
        }
        for (Map.Entry<String, Modeling.RawInstance> remaining : missing.entrySet())
            missing(remaining.getKey(), remaining.getValue(), folderPath, discovery.truncated());
        if (discovery.truncated())
            warnings.add("More than 1000 keys were discovered; only the first 1000 were considered and nothing is removed");
        // The over-limit warning reports a count of the `OVER_LIMIT` items planned above.
        long overLimit = items.stream()
                .filter(i -> i.action() == TemplatePlan.Action.OVER_LIMIT).count();
        if (overLimit > 0)
            warnings.add(overLimit + " discovered key(s) exceed the limit of "
                    + template.maxInstances() + " instances and were not created");
        // The discovered count is the size of the found list, which discovery caps at 1000.
        return new TemplatePlan(templateId, discovery.found().size(), template.maxInstances(),
                items, writes, retires, warnings, List.of());
    }

    /**
     * A failed plan has no items or writes and reports zero discovered keys. A null message, such
     * as from an exception without one, is replaced by generic text.
     */
    private TemplatePlan failed(String problem) {
        return new TemplatePlan(templateId, 0, template.maxInstances(), List.of(), List.of(), List.of(),
                List.of(), List.of(problem == null ? "The template could not be planned" : problem));
    }

    /**
     * A null name yields a null path; otherwise the path is the folder path joined to the name, or
     * the bare name at the root.
     */
    private static TemplatePlan.Item item(String key, UUID id, String name, String folderPath,
                                          TemplatePlan.Action action, String detail) {
        String path = name == null ? null
                : (folderPath.isEmpty() ? name : folderPath + "/" + name);
        return new TemplatePlan.Item(key, id, name, path, action, detail);
    }

    /**
     * Only rows stored under the deterministic id of their key are claimed. Rows tagged with this
     * template under any other id are neither updated nor retired by this plan.
     */
    private Map<String, Modeling.RawInstance> existing() {
        Map<String, Modeling.RawInstance> result = new TreeMap<>();
        for (Map.Entry<UUID, Modeling.RawInstance> entry : modeling.instances().entrySet()) {
            Templates.Generated generated = entry.getValue().generated();
            // Only rows stored under the deterministic id of their key are
            // claimed by this template.
            if (generated != null && generated.templateId().equals(templateId)
                    && entry.getKey().equals(Templates.instanceId(templateId, generated.key())))
                result.put(generated.key(), entry.getValue());
        }
        return result;
    }

    /**
     * Collects names at the target location held by nodes or instances outside this template.
     * Names of any instance tagged with this template are skipped among the namespace children,
     * because `plan` reserves them again as it handles each key.
     */
    private Set<String> siblingNames(TagRuntime.ProviderView provider, String folderPath) {
        Set<String> used = new HashSet<>();
        Set<String> own = new HashSet<>();
        for (Map.Entry<UUID, Modeling.RawInstance> entry : modeling.instances().entrySet()) {
            Templates.Generated generated = entry.getValue().generated();
            if (generated != null && generated.templateId().equals(templateId))
                own.add(String.valueOf(entry.getValue().body().get("name")));
        }
        List<NamespaceNode> siblings = provider.index().children(folderPath);
        if (siblings != null) {
            for (NamespaceNode node : siblings) if (!own.contains(node.name())) used.add(node.name());
        }
        // Other instances at the same location.
        for (Map.Entry<UUID, Modeling.RawInstance> entry : modeling.instances().entrySet()) {
            Modeling.RawInstance raw = entry.getValue();
            if (raw.generated() != null && raw.generated().templateId().equals(templateId)) continue;
            // Provider ids are compared as strings against the string stored in each body.
            if (!template.providerId().toString().equals(raw.body().get("providerId"))) continue;
            // An absent `folderId` and `Json.NULL` both count as no folder, which matches a
            // template placed at the root.
            if (!Objects.equals(template.folderId() == null ? null : template.folderId().toString(),
                    raw.body().get("folderId") == Json.NULL ? null
                            : raw.body().get("folderId"))) continue;
            used.add(String.valueOf(raw.body().get("name")));
        }
        return used;
    }

    /**
     * `variables` feed the name pattern and parameter expressions. `literals` are per-row
     * parameter texts that override the expanded ones.
     */
    private record Found(String key, Map<String, String> variables,
                         Map<String, String> literals) {}

    private record Discovery(List<Found> found, boolean truncated) {}

    /**
     * Rows are never truncated. Lookup entries are capped at 1000, and namespace discovery reports
     * its own truncation.
     */
    private Discovery discover(Invocation context,
                               Map<String, Modeling.RawInstance> existing) {
        List<Found> result = new ArrayList<>();
        boolean truncated = false;
        switch (template.source()) {
            case Templates.Rows rows -> {
                for (Templates.Row row : rows.rows()) {
                    Map<String, String> variables = new LinkedHashMap<>();
                    variables.put("key", row.key());
                    // A row without a name uses its key as the `name` variable.
                    variables.put("name", row.name() == null ? row.key() : row.name());
                    result.add(new Found(row.key(), variables, row.parameters()));
                }
            }
            case Templates.LookupSource source -> {
                Map<String, Object> entries = modeling.lookups.sourceEntries(source.lookupId());
                // A null entry map means either that the lookup map is missing or that it has not
                // loaded; `byId` tells the two apart for the message.
                if (entries == null) {
                    throw Models.invalid(modeling.lookups.byId(source.lookupId()) == null
                            ? "The template's lookup map does not exist"
                            : "The template's lookup map has not loaded its entries yet");
                }
                // Sorting by key makes the choice of the first 1000 entries the same on every run.
                for (Map.Entry<String, Object> entry : new TreeMap<>(entries).entrySet()) {
                    // The check runs before adding, so exactly 1000 entries are kept. Truncation
                    // is flagged only when a 1001st entry exists, so a map with exactly 1000
                    // entries is not truncated.
                    if (result.size() == 1000) {
                        truncated = true;
                        break;
                    }
                    Map<String, String> variables = new LinkedHashMap<>();
                    variables.put("key", entry.getKey());
                    variables.put("name", entry.getKey());
                    variables.put("value", Values.text(Lookups.typed(entry.getValue())));
                    result.add(new Found(entry.getKey(), variables, Map.of()));
                }
            }
            case Templates.Namespace namespace -> truncated = namespace(context, namespace, existing, result);
        }
        return new Discovery(result, truncated);
    }

    private boolean namespace(Invocation context, Templates.Namespace source,
                              Map<String, Modeling.RawInstance> existing, List<Found> result) {
        // Without a source provider, the template's own provider is searched.
        UUID providerId = source.providerId() == null ? template.providerId() : source.providerId();
        if (!view.providers().containsKey(providerId))
            throw Models.invalid("The source provider is unknown or inactive");
        // Our own nodes under this template never count as discoveries
        // (otherwise scanning the namespace this template writes into would
        // discover itself).
        Set<UUID> own = new HashSet<>();
        // This template's own instances are recognised by their deterministic ids, computed from
        // the owned keys.
        for (String key : existing.keySet()) own.add(Templates.instanceId(templateId, key));
        // The search is narrowed by `source.path()`. The glob is then matched against each node's
        // full path, because `matches` needs the entire path to fit.
        Pattern filter = glob(source.path());
        String cursor = null;
        // Pages of 500 are requested, following `nextCursor` until it is null. It returns true
        // only when a 1001st matching node is seen, so exactly 1000 matches is not truncation.
        do {
            NamespacePage page = catalog.search(context, new NamespaceQuery(
                    providerId, source.path(), null, source.kinds(), source.typeId(), cursor, 500));
            for (NamespaceNode node : page.nodes()) {
                if (own.contains(node.id()) || !filter.matcher(node.path()).matches()) continue;
                if (result.size() == 1000) return true;
                Map<String, String> variables = new LinkedHashMap<>();
                variables.put("key", node.path());
                variables.put("name", node.name());
                variables.put("path", node.path());
                int slash = node.path().lastIndexOf('/');
                // For `a/b/c` the parent is `a/b`; a node without a slash gets an empty parent.
                variables.put("parent", slash < 0 ? "" : node.path().substring(0, slash));
                // Metadata of the node becomes variables named `meta.` plus the metadata key.
                Map<String, String> metadata = view.metadata().get(node.id());
                if (metadata != null) for (Map.Entry<String, String> entry : metadata.entrySet())
                    variables.put("meta." + entry.getKey(), entry.getValue());
                result.add(new Found(node.path(), variables, Map.of()));
            }
            cursor = page.nextCursor();
        } while (cursor != null);
        return false;
    }

    /** {@code **} matches across levels, {@code *} within one level, case-insensitively. */
    static Pattern glob(String global) {
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < global.length(); i++) {
            char current = global.charAt(i);
            if (current == '*') {
                if (i + 1 < global.length() && global.charAt(i + 1) == '*') {
                    pattern.append(".*");
                    i++;
                } else pattern.append("[^/]*");
            } else pattern.append(Pattern.quote(String.valueOf(current)));
        }
        return Pattern.compile(pattern.toString(), Pattern.CASE_INSENSITIVE);
    }

    /**
     * Template expressions are expanded with the key's variables, then literals replace entries of
     * the same name. Each text is converted by its flattened parameter definition, and any unknown
     * parameter rejects the key.
     */
    private Map<String, Object> parameters(ModelResolver.Flat flat, Found found) {
        Map<String, String> texts = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : template.parameters().entrySet())
            texts.put(entry.getKey(), Templates.expand(entry.getValue(), found.variables()));
        texts.putAll(found.literals());
        Map<String, Object> parameters = new TreeMap<>();
        for (Map.Entry<String, String> entry : texts.entrySet()) {
            ParameterDef def = flat.parameter(entry.getKey());
            if (def == null) throw Models.invalid("unknown parameter " + entry.getKey());
            parameters.put(entry.getKey(), ModelCatalogService.json(
                    ModelResolver.convert(def, entry.getValue(), "Parameter")));
        }
        return parameters;
    }

    /** Planned body of a generated instance; other keys of an existing
     *  body are preserved on update. */
    private Map<String, Object> body(Modeling.RawInstance raw, String key,
                                     String name, Map<String, Object> parameters) {
        // Starting from a copy of the stored body keeps keys this planner does not set.
        Map<String, Object> body = raw == null ? new LinkedHashMap<>()
                : new LinkedHashMap<>(raw.body());
        body.put("providerId", template.providerId().toString());
        // A template at the root removes `folderId` rather than storing a null.
        if (template.folderId() == null) body.remove("folderId");
        else body.put("folderId", template.folderId().toString());
        body.put("name", name);
        body.put("typeId", template.typeId().toString());
        // An instance returning after being marked missing gets the template's `enabled` value
        // again. Otherwise a stored boolean is kept, so a manual toggle survives updates.
        boolean returning = raw != null && raw.generated().missingSince() != null;
        if (raw == null || returning || !(body.get("enabled") instanceof Boolean))
            body.put("enabled", template.enabled());
        body.put("parameters", parameters);
        // The `generated` record is rebuilt from this template and key, so missing-since and
        // frozen values stored earlier are replaced.
        body.put("generated", new Templates.Generated(templateId, key, null, false).json());
        return body;
    }

    /**
     * The expected revision is the one read for the existing row, or null for a new row.
     */
    private void write(UUID id, Modeling.RawInstance old, String json) {
        writes.add(new ResourceWrite(id, TagResourceTypes.INSTANCE, 1,
                old == null ? null : old.revision(), null, json));
    }

    /**
     * Checks run in a fixed order: frozen, keep-or-truncated, first mark with grace, pending,
     * delete, then disable.
     */
    private void missing(String key, Modeling.RawInstance raw, String folderPath, boolean truncated) {
        UUID id = Templates.instanceId(templateId, key);
        String name = String.valueOf(raw.body().get("name"));
        Templates.Generated generated = raw.generated();
        if (generated.frozen()) {
            items.add(item(key, id, name, folderPath, TemplatePlan.Action.FROZEN, "Frozen; its key is missing"));
            return;
        }
        // Keys missing from a truncated discovery are never removed.
        if (template.removal() == Templates.Removal.KEEP || truncated) {
            items.add(item(key, id, name, folderPath, TemplatePlan.Action.KEEP, "Its key is missing"));
            return;
        }
        Instant now = modeling.clock.instant();
        Instant since = generated.missingSince();
        // With a grace period, a first disappearance only marks the instance
        // as missing; the grace is measured from that moment.
        if (since == null && template.graceSeconds() > 0) {
            Map<String, Object> body = new LinkedHashMap<>(raw.body());
            body.put("generated", generated.missing(now).json());
            write(id, raw, Json.write(body));
            items.add(item(key, id, name, folderPath, TemplatePlan.Action.MARK_MISSING,
                    "Removal after " + now.plusSeconds(template.graceSeconds())));
            return;
        }
        // With a grace of 3600 seconds and `since` at 10:00, `due` is 11:00, so a run at 10:30
        // reports pending removal.
        Instant due = since == null ? now : since.plusSeconds(template.graceSeconds());
        if (now.isBefore(due)) {
            // Nothing is removed before `due`.
            items.add(item(key, id, name, folderPath, TemplatePlan.Action.PENDING_REMOVAL,
                    "Removal after " + due));
            return;
        }
        if (template.removal() == Templates.Removal.DELETE) {
            // The retirement carries the revision read now, tying it to the row as planned.
            retires.add(new TemplatePlan.Retire(id, raw.revision()));
            items.add(item(key, id, name, folderPath, TemplatePlan.Action.DELETE, null));
            return;
        }
        // Nothing is written only when the instance is both disabled and already marked. A
        // disabled instance without a mark still gets one.
        if (Boolean.FALSE.equals(raw.body().get("enabled")) && since != null) {
            // Already disabled while marked missing: nothing to write.
            items.add(item(key, id, name, folderPath, TemplatePlan.Action.DISABLE, "Already disabled"));
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>(raw.body());
        body.put("enabled", false);
        // Reuse the ORIGINAL `missingSince`: re-marking on every run would
        // push the deadline away forever.
        body.put("generated", generated.missing(since == null ? now : since).json());
        write(id, raw, Json.write(body));
        items.add(item(key, id, name, folderPath, TemplatePlan.Action.DISABLE, null));
    }

    /**
     * Lists the top-level fields that differ, in a fixed order. Other keys kept from the old body
     * are not reported.
     */
    private static String changes(Map<String, Object> planned, Modeling.RawInstance old) {
        List<String> differences = new ArrayList<>();
        for (String field : List.of("name", "folderId", "typeId", "enabled", "parameters", "generated"))
            if (!same(planned.get(field), old.body().get(field))) differences.add(field);
        return String.join(", ", differences);
    }

    /** Recursive equality where {@code null} and {@code Json.NULL} are the
     *  same value and numbers compare numerically (1.0 equals 1). */
    static boolean same(Object first, Object second) {
        if (first == Json.NULL) first = null;
        if (second == Json.NULL) second = null;
        if (first == null || second == null) return first == second;
        if (first instanceof BigDecimal leftNumber
                && second instanceof BigDecimal rightNumber)
            return leftNumber.compareTo(rightNumber) == 0;
        if (first instanceof Map<?, ?> leftMap && second instanceof Map<?, ?> rightMap) {
            Set<Object> keys = new HashSet<>(leftMap.keySet());
            keys.addAll(rightMap.keySet());
            for (Object key : keys) if (!same(leftMap.get(key), rightMap.get(key))) return false;
            return true;
        }
        if (first instanceof List<?> firstList && second instanceof List<?> secondList) {
            if (firstList.size() != secondList.size()) return false;
            for (int i = 0; i < firstList.size(); i++)
                if (!same(firstList.get(i), secondList.get(i))) return false;
            return true;
        }
        return first.equals(second);
    }
}
