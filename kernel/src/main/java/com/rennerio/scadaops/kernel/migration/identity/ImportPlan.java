/*
 * Immutable result of planning an import: the action for each item, the retire candidates, the
 * blockers and the source nodes. Package-private withers on Item (conflict, scoped, remembered,
 * noted) and on the plan (withItems, with) return changed copies, so a planner can rebuild items
 * and blockers step by step without mutating anything. planDigest hashes only the fields that
 * matter to a decision, so the same plan contents always give the same confirmation digest. encode
 * renders the full wire form, including per-action counts, that digest and the canApply flag.
 */
package com.rennerio.scadaops.kernel.migration.identity;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.kernel.ignition.SessionImports;
import com.rennerio.scadaops.kernel.ignition.SourceDigest;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The import-reasoning product: every planned item with its action, the tracked
 * resources absent from this source, and whatever blocks the apply.
 */
public record ImportPlan(
        UUID sessionId,
        String importKind,
        String scope,
        List<Item> items,
        List<Retire> retireCandidates,
        List<Blocker> blocking,
        List<SessionImports.Node> nodes) {

    /**
     * The order of these constants fixes the order of the counts object in encode, because encode
     * iterates Action.values().
     */
    public enum Action {
        UNCHANGED,
        UPDATE,
        CREATE,
        CONFLICT;

        /**
         * The wire label is the constant name, so renaming a constant changes the JSON that
         * clients see.
         */
        String wire() {
            return name();
        }
    }

    /** The operator's answer for one conflict. */
    public enum Choice { ADOPT, RENAME, SKIP }

    /** Reason prefix of the blockers an operator's choice can resolve. */
    static final String CONFLICT_REASON = "unresolved conflict";

    /**
     * One planned source entry. The withers below copy every component and replace only the ones
     * they name.
     */
    public record Item(
            String key,
            String kind,
            String path,
            String targetPath,
            Action action,
            UUID resourceId,
            String resourceType,
            UUID signalId,
            String digest,          // source digest
            UUID existingId,        // CONFLICT: the holder of the target
            String suggestedName,
            Choice choice,
            String note,
            String scope,           // null when unscoped
            boolean remembered,     // the choice was applied from a remembered decision
            String movedFrom) {

        /**
         * Only key and action are checked. Every other component may be null, and encode writes a
         * null as JSON null through put.
         */
        public Item {
            Objects.requireNonNull(key);
            Objects.requireNonNull(action);
        }

        /** An unscoped, not remembered, not moved item. */
        public Item(String key, String kind, String path, String targetPath, Action action,
                    UUID resourceId, String resourceType, UUID signalId, String digest,
                    UUID existingId, String suggestedName, Choice choice, String note) {
            // Delegates to the canonical constructor, so the null checks on key and action still
            // apply.
            this(key, kind, path, targetPath, action, resourceId, resourceType,
                    signalId, digest, existingId, suggestedName, choice, note, null, false, null);
        }

        /**
         * Reclassifies any item as CONFLICT against the given holder and suggested name. It keeps
         * choice, note, scope and remembered, so a choice already attached survives the
         * reclassification.
         */
        Item conflict(UUID existing, String suggested) {
            return new Item(key, kind, path, targetPath, Action.CONFLICT, resourceId, resourceType,
                    signalId, digest, existing, suggested, choice, note, scope, remembered, movedFrom);
        }

        /**
         * Only the scope changes; action, choice and note are kept as they are.
         */
        Item scoped(String value) {
            return new Item(key, kind, path, targetPath, action, resourceId, resourceType,
                    signalId, digest, existingId, suggestedName, choice, note, value, remembered, movedFrom);
        }

        /**
         * Sets remembered to true and records the holder and name from the decision. It does not
         * itself change the action or the choice.
         */
        Item remembered(UUID existing, String suggested) {
            return new Item(key, kind, path, targetPath, action, resourceId, resourceType,
                    signalId, digest, existing, suggested, choice, note, scope, true, movedFrom);
        }

        /** Append a line to the note, separated by "; ". */
        Item noted(String line) {
            // A null note plus "x" gives "x"; a note "a" plus "b" gives "a; b".
            String next = note == null ? line : note + "; " + line;
            return new Item(key, kind, path, targetPath, action, resourceId, resourceType,
                    signalId, digest, existingId, suggestedName, choice, next, scope, remembered, movedFrom);
        }
    }

    /**
     * A recorded mapping that was not planned under its key in this run, together with the
     * resource it points to.
     */
    public record Retire(String key, String kind, String path, UUID resourceId, String resourceType) {
    }

    /**
     * The key is null for blockers raised against a source node rather than an item, and encode
     * writes it as JSON null.
     */
    public record Blocker(String key, String path, String reason) {
    }

    /**
     * List.copyOf makes the plan immutable, and it throws on a null list or a null element, so
     * every list passed in must be non-null and free of nulls.
     */
    public ImportPlan {
        items = List.copyOf(items);
        retireCandidates = List.copyOf(retireCandidates);
        blocking = List.copyOf(blocking);
        nodes = List.copyOf(nodes);
    }

    /**
     * Linear scan on every call; encode calls it once for each Action.
     */
    public long count(Action action) {
        return items.stream().filter(i -> i.action() == action).count();
    }

    /**
     * Keeps the current blockers. Use with when an item change should also change what blocks the
     * apply.
     */
    ImportPlan withItems(List<Item> next) {
        return new ImportPlan(sessionId, importKind, scope, next, retireCandidates, blocking, nodes);
    }

    ImportPlan with(List<Item> next, List<Blocker> blockers) {
        return new ImportPlan(sessionId, importKind, scope, next, retireCandidates, blockers, nodes);
    }

    /**
     * Returns the first item with the key, or null when none has it; if keys repeat, later items
     * are never found.
     */
    Item item(String key) {
        for (Item item : items) {
            if (item.key().equals(key)) {
                return item;
            }
        }
        return null;
    }

    public List<Item> conflicts() {
        return items.stream().filter(i -> i.action() == Action.CONFLICT).toList();
    }

    /** Digest over every decision, retire candidate and blocker. */
    public String planDigest() {
        // Builds a JSON text in a fixed field order and hashes it with SourceDigest.text. Equal
        // contents in the same order always give the same digest, and reordering items changes it.
        ObjectNode node = WireJson.object();
        node.put("sessionId", sessionId.toString());
        node.put("importKind", importKind);
        node.put("scope", scope);
        ArrayNode list = node.putArray("items");
        for (Item item : items) {
            ObjectNode entry = list.addObject();
            // Only key, action, resourceId, digest, existingId and targetPath enter the digest.
            // Changing a note, choice, suggested name or scope leaves the digest unchanged.
            entry.put("key", item.key());
            entry.put("action", item.action().name());
            // String.valueOf turns null into "null", which keeps an absent value distinct from a
            // present one.
            entry.put("resourceId", String.valueOf(item.resourceId()));
            entry.put("digest", String.valueOf(item.digest()));
            entry.put("existingId", String.valueOf(item.existingId()));
            entry.put("targetPath", String.valueOf(item.targetPath()));
        }
        ArrayNode retire = node.putArray("retire");
        for (Retire r : retireCandidates) {
            retire.add(r.key());
        }
        ArrayNode blockers = node.putArray("blocking");
        for (Blocker b : blocking) {
            // A node-level blocker has a null key, so it contributes an entry such as
            // "null|missing dependency: x".
            blockers.add(b.key() + "|" + b.reason());
        }
        return SourceDigest.text(node.toString());
    }

    public ObjectNode encode() {
        ObjectNode out = WireJson.object();
        out.put("sessionId", sessionId.toString());
        out.put("importKind", importKind);
        out.put("scope", scope);
        // Recomputed on every encode rather than stored, so it always matches the lists being
        // sent.
        out.put("planDigest", planDigest());
        ObjectNode counts = out.putObject("counts");
        for (Action action : Action.values()) {
            counts.put(action.wire(), count(action));
        }
        // Added after the action counts. For two creates, one conflict and three retire
        // candidates, the object is UNCHANGED 0, UPDATE 0, CREATE 2, CONFLICT 1, RETIRE-CANDIDATE
        // 3.
        counts.put("RETIRE-CANDIDATE", retireCandidates.size());
        ArrayNode list = out.putArray("items");
        for (Item item : items) {
            list.add(encode(item));
        }
        ArrayNode retire = out.putArray("retireCandidates");
        for (Retire r : retireCandidates) {
            retire.add(encode(r));
        }
        ArrayNode blockers = out.putArray("blocking");
        for (Blocker b : blocking) {
            blockers.add(encode(b));
        }
        // A plan with only conflict blockers is applicable; any other blocker,
        // a missing dependency or an error note, is not.
        out.put("canApply", blocking.stream().allMatch(b -> b.reason().startsWith(CONFLICT_REASON)));
        return out;
    }

    private static ObjectNode encode(Item item) {
        ObjectNode node = WireJson.object();
        node.put("key", item.key());
        node.put("kind", item.kind());
        node.put("path", item.path());
        put(node, "targetPath", item.targetPath());
        node.put("action", item.action().wire());
        put(node, "resourceId", item.resourceId());
        put(node, "resourceType", item.resourceType());
        put(node, "signalId", item.signalId());
        put(node, "digest", item.digest());
        put(node, "existingId", item.existingId());
        put(node, "suggestedName", item.suggestedName());
        // Sends the choice constant's name, or JSON null when no choice has been made.
        put(node, "choice", item.choice() == null ? null : item.choice().name());
        put(node, "note", item.note());
        put(node, "scope", item.scope());
        node.put("remembered", item.remembered());
        put(node, "movedFrom", item.movedFrom());
        return node;
    }

    private static ObjectNode encode(Retire retire) {
        ObjectNode node = WireJson.object();
        node.put("key", retire.key());
        node.put("kind", retire.kind());
        node.put("path", retire.path());
        put(node, "resourceId", retire.resourceId());
        node.put("resourceType", retire.resourceType());
        return node;
    }

    private static ObjectNode encode(Blocker blocker) {
        ObjectNode node = WireJson.object();
        put(node, "key", blocker.key());
        put(node, "path", blocker.path());
        node.put("reason", blocker.reason());
        return node;
    }

    /**
     * Writes JSON null for null and toString otherwise, so UUIDs go out as their canonical string
     * form.
     */
    static void put(ObjectNode node, String field, Object value) {
        if (value == null) {
            node.putNull(field);
        } else {
            node.put(field, value.toString());
        }
    }
}
