/*
 * Reports how an activation plan would affect each module's saved checkpoints and the shared
 * transition history. It first checks that the candidates match the plan's package ids one to one.
 * Inside one `journal.atomic` call, it compares the active plan, stored checkpoint snapshots and
 * governance markers with each candidate's checkpoint contract. Each checkpoint key gets a status,
 * problems become blockers, and the projected receipt and byte totals are checked against fixed
 * history limits. The encoded report is size-checked, canonicalized and digested, and it is
 * compatible only when no blocker was recorded.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.checkpoints.Checkpoint;
import com.rennerio.scadaops.sdk.checkpoints.CheckpointSchema;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Builds a checkpoint and history impact report for an activation plan. */
final class CheckpointPreflight {
    /**
     * Limit in UTF-8 bytes for the encoded report: 768 * 1024 = 786432.
     */
    static final int MAX_REPORT_BYTES = 768 * 1024;

    record Report(
            String canonicalJson,
            Digest digest,
            boolean compatible,
            Set<String> modules
    ) {
        /**
         * `Set.copyOf` makes an unmodifiable copy, so later changes to the `TreeSet` passed in do
         * not reach the report.
         */
        Report { modules = Set.copyOf(modules); }
    }

    private CheckpointPreflight() { }

    /**
     * Fails with INVALID_CONFIGURATION if two candidates share a descriptor id, or if the
     * candidate ids differ from the plan's package ids. An empty candidate list therefore passes
     * only with an empty plan.
     */
    static Report inspect(SqliteActivationJournal journal, ActivationPlan plan,
            List<ModuleRuntime.Candidate> candidates) {
        Objects.requireNonNull(journal);
        Objects.requireNonNull(plan);
        Objects.requireNonNull(candidates);
        TreeMap<String, ModuleRuntime.Candidate> byId = new TreeMap<>();
        for (ModuleRuntime.Candidate c : candidates)
            if (byId.put(c.descriptor().id(), c) != null) invalid();
        if (!byId.keySet().equals(plan.packages().keySet())) invalid();
        return journal.atomic(connection -> {
            CheckpointTransitions.validate(journal);
            Optional<SqliteActivationJournal.Entry> active = journal.active();
            // With no active entry, `previous` is empty, so every module's `sourcePackage` becomes
            // "" and its package counts as changed.
            Map<String, Digest> previous = active.map(e -> e.plan().packages()).orElse(Map.of());
            // Sorted union of active and planned ids, so modules dropped by the plan still appear,
            // and modules are always listed in a fixed order.
            TreeSet<String> ids = new TreeSet<>(previous.keySet());
            ids.addAll(plan.packages().keySet());
            ModuleCheckpointStore store = new ModuleCheckpointStore(journal);
            ArrayList<Map<String, Object>> modules = new ArrayList<>();
            ArrayList<Map<String, String>> blockers = new ArrayList<>();
            long receiptCount; long historyBytes;
            try (Statement s = connection.createStatement();
                 ResultSet r = s.executeQuery("SELECT " +
                         "(SELECT count(*) FROM checkpoint_transition)," +
                         "(SELECT coalesce(sum(length(content)),0) FROM checkpoint_history)")) {
                // An aggregate-only SELECT always yields exactly one row, and `coalesce` turns the
                // byte sum of an empty history into 0.
                r.next(); receiptCount = r.getLong(1); historyBytes = r.getLong(2);
            }
            long addedReceipts = 0, addedBytes = 0;
            for (String id : ids) {
                ModuleRuntime.Candidate matched = byId.get(id);
                CheckpointContract contract = matched == null ? null : matched.checkpointContract();
                Map<String, Checkpoint> saved = store.snapshot(id);
                // These stay "" when the module has no governance row; an empty `markerContract`
                // later means the module was never governed.
                String markerContract = "", markerOperation = "", markerReceipt = "";
                try (PreparedStatement s = connection.prepareStatement(
                        "SELECT operation,contract_digest,receipt_digest FROM checkpoint_governance WHERE module_id=?")) {
                    s.setString(1, id);
                    try (ResultSet r = s.executeQuery()) {
                        if (r.next()) { markerOperation = r.getString(1); markerContract = r.getString(2); markerReceipt = r.getString(3); }
                    }
                }
                // A module is removed when it is in the active plan but has no candidate; its keys
                // are only listed as retained.
                boolean removed = matched == null;
                // A module that was governed under a contract before may not come back without
                // one.
                if (!removed && contract == null && !markerContract.isEmpty()) blockers.add(blocker(id, "", "GOVERNED_CONTRACT_REQUIRED"));
                TreeSet<String> keys = new TreeSet<>(saved.keySet());
                if (contract != null) keys.addAll(contract.entries().keySet());
                ArrayList<Map<String, Object>> inventory = new ArrayList<>();
                boolean migration = false; long retainedBytes = 0;
                for (String key : keys) {
                    Checkpoint checkpoint = saved.get(key);
                    CheckpointContract.Entry entry = contract == null ? null : contract.entries().get(key);
                    String status;
                    // Checks are tried in order. For example, a saved schema (2, d) against a
                    // target (3, e) whose sources include (2, d) gives "migrate". If the sources
                    // lack (2, d), the key gets "unsupported" and a blocker.
                    if (removed) status = "retained";
                    else if (contract == null) status = markerContract.isEmpty() ? "legacy" : "unsupported";
                    else if (checkpoint == null) status = "new";
                    else if (entry == null) { status = "unsupported"; blockers.add(blocker(id, key, "UNDECLARED_RETAINED_KEY")); }
                    else {
                        CheckpointSchema schema = new CheckpointSchema(checkpoint.schemaVersion(), checkpoint.schemaDigest());
                        if (schema.equals(entry.target())) status = "unchanged";
                        else if (entry.sources().contains(schema)) { status = "migrate"; migration = true; }
                        else { status = "unsupported"; blockers.add(blocker(id, key, "UNSUPPORTED_SOURCE_SCHEMA")); }
                    }
                    TreeMap<String, Object> item = new TreeMap<>();
                    item.put("key", key); item.put("status", status);
                    // Keys declared only by the contract have no saved checkpoint, so `current` is
                    // an empty map for them.
                    item.put("current", checkpoint == null ? Map.of() : Map.of(
                            "revision", checkpoint.revision().hex(),
                            "schemaVersion", checkpoint.schemaVersion(),
                            "schemaDigest", checkpoint.schemaDigest().hex(),
                            "contentBytes", checkpoint.content().length));
                    item.put("target", entry == null ? Map.of() : schema(entry.target()));
                    inventory.add(item);
                    // Only the size of content already stored is counted, not the size after
                    // migration.
                    if (checkpoint != null) retainedBytes += checkpoint.content().length;
                }
                // A module adds one receipt when it has a contract and either its package digest
                // changed, its contract digest differs from the governance marker, or some key
                // migrates. Removed modules never count. A module with the same package, the same
                // contract and no migration adds 0.
                boolean transition = contract != null && (!Objects.equals(previous.get(id), plan.packages().get(id))
                        || !contract.digest().hex().equals(markerContract) || migration);
                // A module that transitions is assumed to copy all of its current checkpoint bytes
                // into history.
                if (transition) { addedReceipts++; addedBytes += retainedBytes; }
                TreeMap<String, Object> module = new TreeMap<>();
                module.put("moduleId", id); module.put("action", removed ? "remove" : "select");
                module.put("sourcePackage", hex(previous.get(id)));
                module.put("targetPackage", hex(plan.packages().get(id)));
                module.put("sourceContract", markerContract);
                module.put("targetContract", contract == null ? "" : contract.digest().hex());
                module.put("governanceOperation", markerOperation);
                module.put("governanceReceipt", markerReceipt);
                module.put("checkpoints", inventory);
                module.put("additionalReceipts", transition ? 1 : 0);
                module.put("additionalHistoryBytes", transition ? retainedBytes : 0L);
                modules.add(module);
            }
            // History capacity: at most 128 transition receipts and 4 MiB of retained content.
            if (receiptCount + addedReceipts > CheckpointTransitions.MAX_RECEIPTS) blockers.add(blocker("", "", "HISTORY_RECEIPT_CAPACITY"));
            // Limits cover existing plus added totals: 127 existing receipts plus 2 new ones is
            // 129, which blocks.
            if (historyBytes + addedBytes > CheckpointTransitions.MAX_HISTORY_BYTES) blockers.add(blocker("", "", "HISTORY_BYTE_CAPACITY"));
            TreeMap<String, Object> root = new TreeMap<>();
            // `TreeMap` keeps the keys sorted, so the same inputs always encode to the same text.
            root.put("formatVersion", 1);
            root.put("planDigest", CanonicalJson.digestObject(plan.canonicalJson()).hex());
            root.put("activeOperation", active.map(a -> a.operationId().toString()).orElse(""));
            root.put("compatible", blockers.isEmpty());
            root.put("modules", modules);
            root.put("blockers", blockers);
            root.put("history", Map.of("receiptCount", receiptCount, "historyBytes", historyBytes,
                    "additionalReceipts", addedReceipts, "additionalHistoryBytes", addedBytes,
                    "maximumReceipts", CheckpointTransitions.MAX_RECEIPTS, "maximumHistoryBytes", CheckpointTransitions.MAX_HISTORY_BYTES));
            root.put("limitations", List.of(
                    "PINNED_RESOURCES_AND_PROVIDER_VALIDATION_NOT_VERIFIED",
                    "CALLBACK_AVAILABILITY_NOT_VERIFIED",
                    "MIGRATION_OUTPUT_SIZE_NOT_VERIFIED",
                    "RUNTIME_EXECUTION_NOT_VERIFIED",
                    "LEGACY_STATE_COMPATIBILITY_NOT_VERIFIED",
                    "CAPACITY_NOT_RESERVED"));
            String encoded = CanonicalJson.encode(root);
            // The size is checked on the encoded text before canonicalizing; a report that is too
            // large fails instead of being cut short.
            if (encoded.getBytes(StandardCharsets.UTF_8).length > MAX_REPORT_BYTES)
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Checkpoint review exceeds response capacity");
            String canonical = CanonicalJson.canonicalObject(encoded);
            // `modules` is the full id union, including removed modules, not just the plan's
            // packages.
            return new Report(canonical, CanonicalJson.digestObject(canonical), blockers.isEmpty(), ids);
        });
    }

    private static Map<String, Object> schema(CheckpointSchema value) {
        return Map.of("schemaVersion", value.schemaVersion(), "schemaDigest", value.schemaDigest().hex());
    }
    /**
     * Plan-wide blockers use "" for both module and key.
     */
    private static Map<String, String> blocker(String module, String key, String code) {
        return Map.of("moduleId", module, "key", key, "code", code);
    }
    /**
     * An absent digest, such as a module with no previous package, is shown as "".
     */
    private static String hex(Digest value) { return value == null ? "" : value.hex(); }
    private static void invalid() { throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Checkpoint review candidates do not match deployment"); }
}
