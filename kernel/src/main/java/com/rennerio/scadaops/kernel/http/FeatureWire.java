/*
 * Turns feature model records (types, instances, signals, namespace pages, alarms, reconciliation
 * and batch outcomes) into Jackson object trees, and reads a few request fields back into typed
 * values. Every writer builds a fresh node from WireJson.object() or WireJson.array() and fills it
 * field by field, and composite writers nest the smaller ones: resolvedType uses typeSummary,
 * parameter and member, and descriptor uses history, writeLimits, display and security. Absent
 * values mostly become explicit JSON nulls rather than missing keys, so clients see a stable set
 * of keys; the few exceptions are noted where they occur. The parsers reject bad shapes through
 * WireJson.invalid, except uuid, which throws an INVALID_CONFIGURATION Failure. No state is shared
 * between calls.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.FeatureBackend;
import com.rennerio.scadaops.kernel.ResourceAdministration;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.alarms.AlarmAction;
import com.rennerio.scadaops.sdk.alarms.AlarmDefinition;
import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;
import com.rennerio.scadaops.sdk.alarms.AlarmState;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.alarms.JournalPage;
import com.rennerio.scadaops.sdk.alarms.StatusPage;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.HistorySettings;
import com.rennerio.scadaops.sdk.models.ImpactReport;
import com.rennerio.scadaops.sdk.models.InstancePage;
import com.rennerio.scadaops.sdk.models.InstanceSummary;
import com.rennerio.scadaops.sdk.models.InstantiatePlan;
import com.rennerio.scadaops.sdk.models.NamespaceNode;
import com.rennerio.scadaops.sdk.models.NamespacePage;
import com.rennerio.scadaops.sdk.models.ParameterDef;
import com.rennerio.scadaops.sdk.models.ResolvedInstance;
import com.rennerio.scadaops.sdk.models.ResolvedMember;
import com.rennerio.scadaops.sdk.models.ResolvedType;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.models.TemplatePlan;
import com.rennerio.scadaops.sdk.models.TypeSummary;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * JSON shapes of the feature models (types, instances, namespace, alarms) and the parsing of
 * their request fields. Timestamps are ISO instants, ids canonical strings. Static helpers only.
 */
final class FeatureWire {

    /**
     * Private so that the class is never instantiated; every member is static.
     */
    private FeatureWire() {
    }

    /** Puts {@code field} as text, or an explicit JSON {@code null} when absent. */
    static void put(ObjectNode node, String field, Object value) {
        // The key is always written: a null value gives {"field": null}, not an omitted key, and
        // anything else is written through toString(), so UUIDs, instants and numbers passed here
        // all arrive as JSON strings.
        if (value == null) {
            node.putNull(field);
        } else {
            node.put(field, value.toString());
        }
    }

    /** Puts {@code field} as a plain decimal string (exact magnitude), or explicit {@code null}. */
    private static void putDecimal(ObjectNode node, String field, java.math.BigDecimal value) {
        // toPlainString avoids exponent notation, so a deadband of 1E+3 is written as "1000" and
        // keeps its exact digits instead of passing through a JSON double.
        if (value == null) {
            node.putNull(field);
        } else {
            node.put(field, value.toPlainString());
        }
    }

    /**
     * Each id is written in UUID.toString() form, in the collection's own iteration order; callers
     * sort first when the order must be stable.
     */
    static ArrayNode ids(Collection<UUID> ids) {
        ArrayNode array = WireJson.array();
        for (UUID id : ids) {
            array.add(id.toString());
        }
        return array;
    }

    /**
     * Copies the texts in iteration order as JSON strings.
     */
    static ArrayNode strings(Collection<String> values) {
        ArrayNode array = WireJson.array();
        values.forEach(array::add);
        return array;
    }

    /**
     * Writes every field of the definition, so nullable ones such as setpoint, bit, expression,
     * label and notes appear as explicit nulls; enum fields use their constant names and the two
     * delays use Duration.toString().
     */
    static ObjectNode alarmDefinition(AlarmDefinition d) {
        ObjectNode node = WireJson.object();
        node.put("id", d.id().toString());
        node.put("name", d.name());
        node.put("enabled", d.enabled());
        node.put("mode", d.mode().name());
        put(node, "setpoint", d.setpoint());
        // bit is written with node.put directly rather than through the text helper, so when
        // present it keeps its own JSON type instead of becoming a string.
        if (d.bit() == null) {
            node.putNull("bit");
        } else {
            node.put("bit", d.bit());
        }
        put(node, "expression", d.expression());
        node.put("priority", d.priority().name());
        // The deadband goes through putDecimal and is written as a string, but setpoint goes
        // through put and is also text, so neither is a JSON number.
        putDecimal(node, "deadband", d.deadband());
        node.put("onDelay", d.onDelay().toString());
        node.put("offDelay", d.offDelay().toString());
        node.put("ackMode", d.ackMode().name());
        put(node, "label", d.label());
        put(node, "notes", d.notes());
        return node;
    }

    /**
     * Keeps the list order of the definitions; used by both member and descriptor for their alarms
     * arrays.
     */
    private static ArrayNode alarmDefinitions(List<AlarmDefinition> alarms) {
        ArrayNode array = WireJson.array();
        alarms.forEach(a -> array.add(alarmDefinition(a)));
        return array;
    }

    /**
     * parentTypeId is null for a type with no parent and is then written as JSON null; the
     * revision is written through its hex() form.
     */
    static ObjectNode typeSummary(TypeSummary t) {
        ObjectNode node = WireJson.object();
        node.put("typeId", t.typeId().toString());
        node.put("providerId", t.providerId().toString());
        node.put("name", t.name());
        put(node, "parentTypeId", t.parentTypeId());
        node.put("memberCount", t.memberCount());
        node.put("instanceCount", t.instanceCount());
        node.put("revision", t.revision().hex());
        node.put("status", t.status().name());
        put(node, "diagnostic", t.diagnostic());
        return node;
    }

    /**
     * A missing default is written as JSON null under the key "default"; a present one is written
     * through WireJson.typed, so it keeps the typed-value shape used elsewhere on the wire.
     */
    static ObjectNode parameter(ParameterDef p) {
        ObjectNode node = WireJson.object();
        node.put("name", p.name());
        node.put("type", p.type().name());
        node.put("connection", p.connection());
        if (p.defaultValue() == null) {
            node.putNull("default");
        } else {
            node.set("default", WireJson.typed(p.defaultValue()));
        }
        node.put("required", p.required());
        put(node, "description", p.description());
        return node;
    }

    /**
     * dataType and nestedTypeId are each nullable, so the enum name is taken only when dataType is
     * present and both fall back to explicit nulls.
     */
    static ObjectNode member(ResolvedMember m) {
        ObjectNode node = WireJson.object();
        node.put("memberId", m.memberId().toString());
        node.put("path", m.path());
        node.put("kind", m.kind().name());
        put(node, "dataType", m.dataType() == null ? null : m.dataType().name());
        put(node, "nestedTypeId", m.nestedTypeId());
        node.put("declaredBy", m.declaredBy().toString());
        put(node, "overriddenBy", m.overriddenBy());
        put(node, "sourceTemplate", m.sourceTemplate());
        put(node, "unit", m.unit());
        node.set("alarms", alarmDefinitions(m.alarms()));
        return node;
    }

    /**
     * The ancestry ids, parameters and members are written in the order the resolved type supplies
     * them.
     */
    static ObjectNode resolvedType(ResolvedType t) {
        ObjectNode node = WireJson.object();
        node.set("summary", typeSummary(t.summary()));
        node.set("ancestry", ids(t.ancestry()));
        ArrayNode parameters = node.putArray("parameters");
        t.parameters().forEach(p -> parameters.add(parameter(p)));
        ArrayNode members = node.putArray("members");
        t.members().forEach(m -> members.add(member(m)));
        return node;
    }

    /**
     * storeId, deadband and maxInterval may be absent and then become explicit nulls; maxInterval
     * is written through toString().
     */
    static ObjectNode history(HistorySettings h) {
        ObjectNode node = WireJson.object();
        node.put("enabled", h.enabled());
        put(node, "storeId", h.storeId());
        node.put("mode", h.mode());
        putDecimal(node, "deadband", h.deadband());
        put(node, "maxInterval", h.maxInterval());
        return node;
    }

    /**
     * Signal descriptors are the largest shape: scalar identity fields first, then the alarm
     * definitions, history, write limits, display and security blocks. Each optional block is
     * always present as a key and holds JSON null when the descriptor has none.
     */
    static ObjectNode descriptor(SignalDescriptor d) {
        ObjectNode node = WireJson.object();
        node.put("signal", d.signalId().toString());
        node.put("providerId", d.providerId().toString());
        node.put("path", d.path());
        node.put("type", d.type().name());
        node.put("source", d.source().name());
        node.put("writable", d.writable());
        node.put("enabled", d.enabled());
        put(node, "unit", d.unit());
        put(node, "description", d.description());
        put(node, "instanceId", d.instanceId());
        put(node, "typeId", d.typeId());
        put(node, "memberPath", d.memberPath());
        node.set("alarms", alarmDefinitions(d.alarms()));
        // history needs its own null check because the history writer reads fields of its argument
        // directly.
        if (d.history() == null) {
            node.putNull("history");
        } else {
            node.set("history", history(d.history()));
        }
        // writeLimits, display and security return a NullNode when their input is null, so they
        // can be set directly without a check here.
        node.set("writeLimits", writeLimits(d.writeLimits()));
        node.set("display", display(d.display()));
        node.set("security", security(d.security()));
        return node;
    }

    /** Display block, or explicit {@code null} when none is configured. */
    static com.fasterxml.jackson.databind.JsonNode display(SignalDescriptor.Display display) {
        // Returns a shared NullNode rather than null so that callers can pass the result straight
        // to set().
        if (display == null) {
            return com.fasterxml.jackson.databind.node.NullNode.getInstance();
        }
        ObjectNode node = WireJson.object();
        // engLow and engHigh are each written as explicit nulls when absent, and with put directly
        // otherwise, keeping their own JSON type.
        if (display.engLow() == null) {
            node.putNull("engLow");
        } else {
            node.put("engLow", display.engLow());
        }
        if (display.engHigh() == null) {
            node.putNull("engHigh");
        } else {
            node.put("engHigh", display.engHigh());
        }
        node.put("format", display.format());
        node.put("documentation", display.documentation());
        node.put("tooltip", display.tooltip());
        return node;
    }

    /** Authorisation roles as sorted role-name arrays, or explicit {@code null} when absent. */
    static com.fasterxml.jackson.databind.JsonNode security(SignalDescriptor.Security security) {
        if (security == null) {
            return com.fasterxml.jackson.databind.node.NullNode.getInstance();
        }
        ObjectNode node = WireJson.object();
        ArrayNode read = node.putArray("readRoles");
        // Copying into a TreeSet sorts the role names and drops duplicates, so the arrays come out
        // in the same order however the source sets iterate.
        new java.util.TreeSet<>(security.readRoles()).forEach(read::add);
        ArrayNode write = node.putArray("writeRoles");
        new java.util.TreeSet<>(security.writeRoles()).forEach(write::add);
        return node;
    }

    /**
     * Many fields here are nullable and handled by inline ternaries: Jackson's put with a null
     * String and set with a null node both write an explicit JSON null, so every key is always
     * present.
     */
    static ObjectNode diagnostics(com.rennerio.scadaops.sdk.models.SignalDiagnostics d) {
        ObjectNode node = WireJson.object();
        node.put("signalId", d.signalId().toString());
        node.put("providerId", d.providerId().toString());
        node.put("path", d.path());
        node.put("kind", d.kind().name());
        node.put("source", d.source());
        put(node, "connectionId", d.connectionId());
        node.put("group", d.group());
        node.put("mode", d.mode());
        // rate, sourceTime, updatedAt and lastErrorAt are written with toString() when present, so
        // instants come out in ISO form.
        node.put("rate", d.rate() == null ? null : d.rate().toString());
        node.put("rateState", d.rateState());
        // value and quality go through the shared WireJson typed-value and quality shapes only
        // when present, to match the other writers.
        node.set("value", d.value() == null ? null : WireJson.typed(d.value()));
        node.set("quality", d.quality() == null ? null : WireJson.quality(d.quality()));
        node.put("sourceTime", d.sourceTime() == null ? null : d.sourceTime().toString());
        node.put("updatedAt", d.updatedAt() == null ? null : d.updatedAt().toString());
        node.put("updates", d.updates());
        node.put("evaluations", d.evaluations());
        node.put("lastEvaluationNanos", d.lastEvaluationNanos());
        node.put("lastError", d.lastError());
        node.put("lastErrorAt", d.lastErrorAt() == null ? null : d.lastErrorAt().toString());
        node.put("subscribers", d.subscribers());
        node.set("dependencies", links(d.dependencies()));
        node.set("dependents", links(d.dependents()));
        return node;
    }

    /**
     * Each link becomes an object with only the signal id and path, in list order; used for both
     * the dependency and dependent lists.
     */
    private static ArrayNode links(List<com.rennerio.scadaops.sdk.models.SignalDiagnostics.Link> links) {
        ArrayNode array = WireJson.array();
        for (com.rennerio.scadaops.sdk.models.SignalDiagnostics.Link link : links) {
            ObjectNode item = array.addObject();
            item.put("signalId", link.signalId().toString());
            item.put("path", link.path());
        }
        return array;
    }

    /** Effective write limits, or explicit {@code null} when the signal defines none. */
    static com.fasterxml.jackson.databind.JsonNode writeLimits(SignalDescriptor.WriteLimits limits) {
        // Either bound may be absent on its own, for example {"min": 0, "max": null} for a signal
        // with only a lower limit.
        if (limits == null) {
            return com.fasterxml.jackson.databind.node.NullNode.getInstance();
        }
        ObjectNode node = WireJson.object();
        if (limits.min() == null) {
            node.putNull("min");
        } else {
            node.put("min", limits.min());
        }
        if (limits.max() == null) {
            node.putNull("max");
        } else {
            node.put("max", limits.max());
        }
        return node;
    }

    /**
     * typeName and diagnostic may be absent and are then written as nulls; the revision is written
     * through hex() as in typeSummary.
     */
    static ObjectNode instanceSummary(InstanceSummary s) {
        ObjectNode node = WireJson.object();
        node.put("instanceId", s.instanceId().toString());
        node.put("providerId", s.providerId().toString());
        node.put("path", s.path());
        node.put("typeId", s.typeId().toString());
        put(node, "typeName", s.typeName());
        node.put("enabled", s.enabled());
        node.put("memberCount", s.memberCount());
        node.put("badMembers", s.badMembers());
        node.put("revision", s.revision().hex());
        node.put("status", s.status().name());
        put(node, "diagnostic", s.diagnostic());
        return node;
    }

    /**
     * nextCursor is JSON null on the last page, so clients stop paging when it is null.
     */
    static ObjectNode instancePage(InstancePage page) {
        ObjectNode node = WireJson.object();
        ArrayNode items = node.putArray("items");
        page.items().forEach(i -> items.add(instanceSummary(i)));
        put(node, "nextCursor", page.nextCursor());
        return node;
    }

    /**
     * The parameter values are keyed by parameter name, and each member is written as a full
     * signal descriptor.
     */
    static ObjectNode resolvedInstance(ResolvedInstance i) {
        ObjectNode node = WireJson.object();
        node.set("summary", instanceSummary(i.summary()));
        ObjectNode parameters = node.putObject("parameters");
        // Map iteration order decides the key order of the parameters object.
        i.parameters().forEach((k, v) -> parameters.set(k, WireJson.typed(v)));
        ArrayNode members = node.putArray("members");
        i.members().forEach(m -> members.add(descriptor(m)));
        // The overridden member ids are copied into a TreeSet so the array follows UUID natural
        // order rather than the source set's order.
        node.set("overriddenMembers", ids(new java.util.TreeSet<>(i.overriddenMembers())));
        return node;
    }

    /**
     * values uses WireJson.data, while per-member qualities are written only as quality code
     * names, for example {"level": "GOOD"} style entries keyed the same way as values.
     */
    static ObjectNode instanceValues(FeatureBackend.InstanceValues v) {
        ObjectNode node = WireJson.object();
        node.put("instanceId", v.instanceId().toString());
        put(node, "timestamp", v.timestamp());
        node.set("quality", WireJson.quality(v.quality()));
        ObjectNode values = node.putObject("values");
        v.values().forEach((k, value) -> values.set(k, WireJson.data(value)));
        ObjectNode qualities = node.putObject("qualities");
        v.qualities().forEach((k, code) -> qualities.put(k, code.name()));
        return node;
    }

    /**
     * Each member change carries its own compatibility, taken from the change kind; the overall
     * compatibility for the report is read separately from the report itself.
     */
    static ObjectNode impact(ImpactReport r) {
        ObjectNode node = WireJson.object();
        node.put("typeId", r.typeId().toString());
        node.put("affectedTypes", r.affectedTypes());
        node.put("affectedInstances", r.affectedInstances());
        ArrayNode changes = node.putArray("changes");
        for (ImpactReport.MemberChange c : r.changes()) {
            changes.addObject()
                    .put("memberId", c.memberId().toString())
                    .put("path", c.path())
                    .put("kind", c.kind().name())
                    .put("compatibility", c.kind().compatibility().name())
                    .put("instances", c.instances())
                    .put("shielded", c.shielded());
        }
        // The overall verdict is written after the change list, so the key order is typeId,
        // counts, changes, compatibility, errors.
        node.put("compatibility", r.compatibility().name());
        node.set("errors", strings(r.errors()));
        return node;
    }

    /**
     * typeId is written through its value(), and baseRevision becomes null when the write has no
     * base revision.
     */
    static ObjectNode resourceWrite(ResourceWrite w) {
        ObjectNode node = WireJson.object();
        node.put("resourceId", w.resourceId().toString());
        node.put("typeId", w.typeId().value());
        node.put("schemaVersion", w.schemaVersion());
        put(node, "baseRevision", w.baseRevision() == null ? null : w.baseRevision().hex());
        // The body is parsed from its JSON text and embedded as a JSON structure, not as an
        // escaped string.
        node.set("body", WireJson.parse(w.bodyJson()));
        return node;
    }

    /**
     * Per-item results follow the outcome's order; committed is written once for the whole batch.
     */
    static ObjectNode batch(ResourceAdministration.BatchOutcome outcome) {
        ObjectNode node = WireJson.object();
        node.put("committed", outcome.committed());
        ArrayNode results = node.putArray("results");
        for (ResourceAdministration.ItemOutcome item : outcome.results()) {
            ObjectNode r = results.addObject();
            r.put("resourceId", item.resourceId().toString());
            r.put("ok", item.ok());
            // Unlike most fields in this class, revision and error are omitted entirely when
            // absent rather than written as null.
            if (item.revision() != null) {
                r.put("revision", item.revision().hex());
            }
            // When the item has a code but no message, the code is repeated as the message, so
            // error.message is never null in the output.
            if (item.code() != null) {
                r.putObject("error").put("code", item.code())
                        .put("message", item.message() == null ? item.code() : item.message());
            }
        }
        return node;
    }

    /**
     * The plan is always written; batch is JSON null when the result carries no batch outcome.
     */
    static ObjectNode instantiation(FeatureBackend.Instantiation result) {
        InstantiatePlan plan = result.plan();
        ObjectNode node = WireJson.object();
        node.set("paths", strings(plan.paths()));
        node.put("membersPerInstance", plan.membersPerInstance());
        node.set("problems", strings(plan.problems()));
        ArrayNode writes = node.putArray("writes");
        plan.writes().forEach(w -> writes.add(resourceWrite(w)));
        if (result.batch() == null) {
            node.putNull("batch");
        } else {
            node.set("batch", batch(result.batch()));
        }
        return node;
    }

    /**
     * Writes one entry per plan item with the resources that refer to its instance, then a
     * per-action tally, the write and retire counts, and the batch and retirement outcomes.
     */
    @SuppressWarnings("unchecked")
    static ObjectNode reconciliation(FeatureBackend.Reconciliation result) {
        TemplatePlan plan = result.plan();
        ObjectNode node = WireJson.object();
        node.put("templateId", plan.templateId().toString());
        node.put("discovered", plan.discovered());
        node.put("limit", plan.limit());
        ArrayNode items = node.putArray("items");
        // counts is created here so its key sits right after items, but it is only filled after
        // the loop once all actions have been tallied.
        ObjectNode counts = node.putObject("counts");
        // A TreeMap keeps the tally keys in alphabetical order; two items with action A and one
        // with action B give {"A": 2, "B": 1}.
        java.util.Map<String, Integer> totals = new java.util.TreeMap<>();
        for (TemplatePlan.Item item : plan.items()) {
            ObjectNode out = items.addObject();
            out.put("key", item.key());
            out.put("instanceId", item.instanceId().toString());
            put(out, "name", item.name());
            put(out, "path", item.path());
            out.put("action", item.action().name());
            put(out, "detail", item.detail());
            ArrayNode referencedBy = out.putArray("referencedBy");
            // An instance with no entry in the impact map gets an empty referencedBy array rather
            // than null.
            for (com.rennerio.scadaops.kernel.ResourceStore.Referrer referrer
                    : result.impact().getOrDefault(item.instanceId(), List.of())) {
                ObjectNode r = referencedBy.addObject();
                r.put("resourceId", referrer.id().toString());
                put(r, "typeId", referrer.type() == null ? null : referrer.type().value());
                put(r, "name", referrer.name());
            }
            // merge starts each action at 1 and adds 1 per further item with the same action.
            totals.merge(item.action().name(), 1, Integer::sum);
        }
        // Only actions that occur in the plan get a key; actions with no items are not written as
        // zero.
        totals.forEach(counts::put);
        node.put("writes", plan.writes().size());
        node.put("retires", plan.retires().size());
        node.set("warnings", strings(plan.warnings()));
        node.set("problems", strings(plan.problems()));
        if (result.batch() == null) {
            node.putNull("batch");
        } else {
            node.set("batch", batch(result.batch()));
        }
        node.put("retired", result.retired());
        node.set("retireProblems", strings(result.retireProblems()));
        return node;
    }

    /**
     * dataType, typeId and typeName are nullable and become explicit nulls; hasChildren lets
     * clients tell whether a node can be expanded.
     */
    static ObjectNode namespaceNode(NamespaceNode n) {
        ObjectNode node = WireJson.object();
        node.put("path", n.path());
        node.put("name", n.name());
        node.put("kind", n.kind().name());
        node.put("providerId", n.providerId().toString());
        node.put("id", n.id().toString());
        put(node, "dataType", n.dataType() == null ? null : n.dataType().name());
        put(node, "typeId", n.typeId());
        put(node, "typeName", n.typeName());
        node.put("hasChildren", n.hasChildren());
        return node;
    }

    /**
     * Chains to the metadata overload with an empty map, which in turn passes null limits, so
     * neither metadata nor writeLimits keys are added.
     */
    static ObjectNode namespacePage(NamespacePage page) {
        return namespacePage(page, java.util.Map.of());
    }

    /**
     * Tree slice including per-node metadata: a node with entries in {@code metadata} carries them
     * as a {@code metadata} object.
     */
    static ObjectNode namespacePage(NamespacePage page, java.util.Map<UUID, java.util.Map<String, String>> metadata) {
        return namespacePage(page, metadata, null);
    }

    /**
     * Tree slice with each signal leaf's effective write limits ({@code null} when it defines none).
     * Only signal leaves carry the key, and only when {@code limits} is given.
     */
    static ObjectNode namespacePage(NamespacePage page,
                                    java.util.Map<UUID, java.util.Map<String, String>> metadata,
                                    java.util.Map<UUID, SignalDescriptor.WriteLimits> limits) {
        ObjectNode node = WireJson.object();
        ArrayNode nodes = node.putArray("nodes");
        for (NamespaceNode n : page.nodes()) {
            ObjectNode item = namespaceNode(n);
            // Non-signal nodes never get the key; a signal whose id has no entry in limits gets
            // writeLimits: null through the NullNode path.
            if (limits != null && n.kind() == NamespaceNode.Kind.SIGNAL) {
                item.set("writeLimits", writeLimits(limits.get(n.id())));
            }
            // metadata must not be null, since getOrDefault is called on it; the shorter overloads
            // pass an empty map for that reason.
            java.util.Map<String, String> values = metadata.getOrDefault(n.id(), java.util.Map.of());
            // The metadata key is left out for nodes without entries instead of being written as
            // an empty object.
            if (!values.isEmpty()) {
                ObjectNode meta = item.putObject("metadata");
                values.forEach(meta::put);
            }
            nodes.add(item);
        }
        // namespaceRevision is written through toString() and sent with every page alongside the
        // cursor.
        put(node, "nextCursor", page.nextCursor());
        node.put("namespaceRevision", page.namespaceRevision().toString());
        return node;
    }

    /** An actor as an object carrying both identifiers; explicit {@code null} when absent. */
    private static void actor(ObjectNode node, String field, UUID id, String label) {
        // Both parts null gives a single JSON null; otherwise an object is written even if one
        // part is missing, for example {"id": null, "label": "x"} for an actor known only by
        // label.
        if (id == null && label == null) {
            node.putNull(field);
            return;
        }
        ObjectNode actor = node.putObject(field);
        if (id == null) {
            actor.putNull("id");
        } else {
            actor.put("id", id.toString());
        }
        put(actor, "label", label);
    }

    /**
     * Writes one alarm row: identity ids, state and timestamps, the acknowledging actor, value and
     * input quality, shelving, note count and eventSeq, then the shared displayPath and
     * properties.
     */
    static ObjectNode alarmStatus(AlarmStatus s) {
        ObjectNode node = WireJson.object();
        node.put("alarmId", s.alarmId().toString());
        node.put("occurrenceId", s.occurrenceId().toString());
        node.put("definitionId", s.definitionId().toString());
        node.put("source", s.sourceSignalId().toString());
        node.put("providerId", s.providerId().toString());
        node.put("sourcePath", s.sourcePath());
        node.put("name", s.name());
        put(node, "label", s.label());
        node.put("priority", s.priority().name());
        node.put("state", s.state().name());
        node.put("activeTime", s.activeTime().toString());
        put(node, "clearTime", s.clearTime());
        put(node, "ackTime", s.ackTime());
        // Both acknowledgement fields go through actor, so an unacknowledged alarm gets ackBy:
        // null.
        actor(node, "ackBy", s.ackActorId(), s.ackActorLabel());
        node.set("value", WireJson.typed(s.value()));
        node.set("inputQuality", WireJson.quality(s.inputQuality()));
        node.put("shelved", s.shelved());
        put(node, "shelvedUntil", s.shelvedUntil());
        node.put("noteCount", s.noteCount());
        node.put("eventSeq", s.eventSeq());
        annotations(node, s.displayPath(), s.properties());
        return node;
    }

    /**
     * Shared by alarmStatus and alarmEvent so both shapes carry displayPath and a properties
     * object written the same way; an empty map gives {}.
     */
    private static void annotations(ObjectNode node, String displayPath,
                                    Map<String, TypedValue> properties) {
        put(node, "displayPath", displayPath);
        ObjectNode values = node.putObject("properties");
        properties.forEach((name, value) -> values.set(name, WireJson.typed(value)));
    }

    static ArrayNode alarmStatuses(List<AlarmStatus> statuses) {
        ArrayNode array = WireJson.array();
        statuses.forEach(s -> array.add(alarmStatus(s)));
        return array;
    }

    /**
     * The page's eventSeq is written next to the items and cursor.
     */
    static ObjectNode statusPage(StatusPage page) {
        ObjectNode node = WireJson.object();
        node.set("items", alarmStatuses(page.items()));
        put(node, "nextCursor", page.nextCursor());
        node.put("eventSeq", page.eventSeq());
        return node;
    }

    /**
     * As in batch, a missing message falls back to the error code's name, and the error object is
     * omitted entirely on success.
     */
    static ObjectNode actionResult(AlarmAction.Result r) {
        ObjectNode node = WireJson.object();
        node.put("alarmId", r.alarmId().toString());
        put(node, "occurrenceId", r.occurrenceId());
        node.put("ok", r.ok());
        if (r.error() != null) {
            node.putObject("error")
                    .put("code", r.error().name())
                    .put("message", r.message() == null ? r.error().name() : r.message());
        }
        return node;
    }

    static ObjectNode actionResponse(List<AlarmAction.Result> results) {
        ObjectNode node = WireJson.object();
        ArrayNode array = node.putArray("results");
        results.forEach(r -> array.add(actionResult(r)));
        return node;
    }

    /**
     * occurrenceId, stateAfter and shelvedUntil are nullable and become explicit nulls; value and
     * quality are checked here because the WireJson writers are only called with present values.
     */
    static ObjectNode alarmEvent(AlarmEvent e) {
        ObjectNode node = WireJson.object();
        node.put("seq", e.seq());
        node.put("eventId", e.eventId().toString());
        node.put("time", e.time().toString());
        node.put("kind", e.kind().name());
        node.put("alarmId", e.alarmId().toString());
        put(node, "occurrenceId", e.occurrenceId());
        node.put("source", e.sourceSignalId().toString());
        node.put("sourcePath", e.sourcePath());
        node.put("name", e.name());
        node.put("priority", e.priority().name());
        put(node, "stateAfter", e.stateAfter() == null ? null : e.stateAfter().name());
        if (e.value() == null) {
            node.putNull("value");
        } else {
            node.set("value", WireJson.typed(e.value()));
        }
        if (e.quality() == null) {
            node.putNull("quality");
        } else {
            node.set("quality", WireJson.quality(e.quality()));
        }
        actor(node, "actor", e.actorId(), e.actorLabel());
        put(node, "note", e.note());
        put(node, "shelvedUntil", e.shelvedUntil());
        annotations(node, e.displayPath(), e.properties());
        return node;
    }

    /**
     * retainedFrom is null when the page reports none; pendingEvents is written as given.
     */
    static ObjectNode journalPage(JournalPage page) {
        ObjectNode node = WireJson.object();
        ArrayNode events = node.putArray("events");
        page.events().forEach(e -> events.add(alarmEvent(e)));
        put(node, "nextCursor", page.nextCursor());
        put(node, "retainedFrom", page.retainedFrom());
        node.put("pendingEvents", page.pendingEvents());
        return node;
    }

    /**
     * Parses a wire {@code AlarmFilter} object (states/minPriority/providerId/path/text/includeShelved,
     * all optional) into the SPI filter. A null or missing node means match-all; malformed shapes and
     * unknown enum values are rejected as invalid input.
     */
    static AlarmFilter alarmFilter(com.fasterxml.jackson.databind.JsonNode node) {
        // A missing field, an explicit null, or no node at all all return the shared ALL filter.
        if (node == null || node.isMissingNode() || node.isNull()) {
            return AlarmFilter.ALL;
        }
        if (!node.isObject()) {
            throw WireJson.invalid("filter must be an object");
        }
        // An absent or null states field leaves this set empty.
        java.util.Set<AlarmState> states = java.util.EnumSet.noneOf(AlarmState.class);
        com.fasterxml.jackson.databind.JsonNode list = node.path("states");
        if (!list.isMissingNode() && !list.isNull()) {
            if (!list.isArray()) {
                throw WireJson.invalid("states must be an array");
            }
            // Each element is read with asText, so a number, object or null element produces text
            // that is not a constant name and is rejected as an unknown state.
            for (com.fasterxml.jackson.databind.JsonNode state : list) {
                states.add(enumValue(AlarmState.class, state.asText(), "state"));
            }
        }
        // Read up front so a non-string minPriority fails before the filter is built; its enum
        // lookup runs inside the supplier.
        String priority = optionalText(node, "minPriority");
        // An empty string for path or text becomes null through optionalText and is treated like
        // an absent field; includeShelved defaults to false when missing.
        return com.rennerio.scadaops.kernel.FeatureBackend.valid(() ->
                new AlarmFilter(states,
                        priority == null ? null : enumValue(AlarmPriority.class, priority, "minPriority"),
                        optionalUuid(node, "providerId"),
                        optionalText(node, "path"),
                        optionalText(node, "text"),
                        node.path("includeShelved").asBoolean(false)));
    }

    /** Enum lookup that reports unknown or missing names as invalid input. */
    static <E extends Enum<E>> E enumValue(Class<E> type, String text, String field) {
        // The lookup is exact and case-sensitive against the constant names; a null text throws
        // NullPointerException, which is caught so it reports the same message.
        try {
            return Enum.valueOf(type, text);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw WireJson.invalid("Unknown " + field);
        }
    }

    /**
     * Returns null when the field is missing or null, throws on any non-string value, and
     * otherwise returns its text.
     */
    static String optionalText(com.fasterxml.jackson.databind.JsonNode node, String field) {
        com.fasterxml.jackson.databind.JsonNode value = node.path(field);
        if (value.isMissingNode() || value.isNull()) {
            return null;
        }
        // A present field of the wrong JSON type (e.g. "path": {}) is rejected, not read as null.
        if (!value.isTextual()) {
            throw WireJson.invalid(field + " must be a string");
        }
        // An empty string is folded into null, so callers cannot tell "" from an absent field.
        return value.textValue().isEmpty() ? null : value.textValue();
    }

    /**
     * Missing, null and empty values give null; any other text must parse as a UUID or uuid
     * throws.
     */
    static UUID optionalUuid(com.fasterxml.jackson.databind.JsonNode node, String field) {
        String text = optionalText(node, field);
        return text == null ? null : uuid(text);
    }

    /** Parses a canonical UUID, reporting malformed ids as an invalid-configuration failure. */
    static UUID uuid(String text) {
        // requireNonNull turns a null argument into NullPointerException, so it fails with the
        // same Failure as malformed text.
        try {
            return UUID.fromString(java.util.Objects.requireNonNull(text));
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid UUID");
        }
    }

    /** Parses an ISO instant, reporting malformed values as invalid input. */
    static Instant instant(String text, String field) {
        // The text must carry a zone such as a trailing Z; a null argument is reported like
        // malformed text.
        try {
            return Instant.parse(java.util.Objects.requireNonNull(text));
        } catch (java.time.format.DateTimeParseException | NullPointerException e) {
            throw WireJson.invalid(field + " must be an ISO instant");
        }
    }

    /** Parses an ISO-8601 duration, reporting malformed values as invalid input. */
    static Duration duration(String text, String field) {
        // PT5S gives five seconds; text that is not an ISO-8601 duration, or null, is reported as
        // invalid for the named field.
        try {
            return Duration.parse(java.util.Objects.requireNonNull(text));
        } catch (java.time.format.DateTimeParseException | NullPointerException e) {
            throw WireJson.invalid(field + " must be an ISO-8601 duration");
        }
    }

    /** Parses a kind name, reporting unknown values as invalid input. */
    static TypedValue.Kind kind(String text, String field) {
        // Uses the same exact-name lookup, so unknown kinds fail with "Unknown " followed by the
        // field name.
        return enumValue(TypedValue.Kind.class, text, field);
    }

    /** Reads an optional JSON object of scalar members as a map of their texts. */
    static Map<String, String> stringMap(com.fasterxml.jackson.databind.JsonNode node, String field) {
        // Unlike optionalText, this takes the field's own node, already looked up by the caller;
        // missing or null yields an immutable empty map.
        if (node.isMissingNode() || node.isNull()) {
            return Map.of();
        }
        if (!node.isObject()) {
            throw WireJson.invalid(field + " must be an object");
        }
        // A LinkedHashMap keeps the members in document order.
        Map<String, String> map = new java.util.LinkedHashMap<>();
        node.properties().forEach(e -> {
            com.fasterxml.jackson.databind.JsonNode v = e.getValue();
            // Scalars (string/number/boolean) are taken by their text; objects and arrays are rejected.
            if (!v.isTextual() && !v.isNumber() && !v.isBoolean()) {
                throw WireJson.invalid(field + " values must be strings");
            }
            // asText gives "5" for the number 5 and "true" for true, so numbers and booleans
            // arrive as their text; the first object or array value aborts the whole read.
            map.put(e.getKey(), v.asText());
        });
        return map;
    }
}
