/*
 * Keeps a per-module, hash-linked chain of checkpoint-migration receipts in SQLite next to the
 * activation journal, and re-checks the whole chain before every read or write. apply runs in one
 * journal transaction and does these steps in order: it validates the store, then checks the live
 * checkpoint heads, the quiesced activation and the governance marker against the caller's
 * expectations, then enforces capacity, copies the current checkpoints into history, writes the
 * replacements, appends a receipt and moves the module's governance marker to that receipt.
 * validate rebuilds the chain from checkpoint_transition in sequence order, then cross-checks the
 * history rows and the governance markers against it, and throws INVALID_CONFIGURATION on any
 * mismatch.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.checkpoints.Checkpoint;
import com.rennerio.scadaops.sdk.checkpoints.CheckpointWrite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

final class CheckpointTransitions {
    /**
     * Cap on receipts across all modules; apply refuses once 128 exist, and validate rejects a
     * table holding more.
     */
    static final int MAX_RECEIPTS = 128;
    /**
     * 4 MiB cap on the summed content length of all history rows, counted the same way by apply
     * and by validate.
     */
    static final long MAX_HISTORY_BYTES = 4L * 1024 * 1024;
    /**
     * These DDL strings are compared character-for-character with sqlite_master.sql by schema(),
     * so the tables must have been created from exactly this text; any change in spacing or column
     * order fails validation.
     */
    static final String RECEIPT_SCHEMA = "CREATE TABLE checkpoint_transition(sequence INTEGER PRIMARY KEY,operation TEXT NOT NULL,module_id TEXT NOT NULL,payload TEXT NOT NULL,digest TEXT NOT NULL,UNIQUE(operation,module_id))";
    static final String HISTORY_SCHEMA = "CREATE TABLE checkpoint_history(operation TEXT NOT NULL,module_id TEXT NOT NULL,checkpoint_key TEXT NOT NULL,generation INTEGER NOT NULL CHECK(generation>0),schema_version INTEGER NOT NULL CHECK(schema_version>0),schema_digest TEXT NOT NULL,content BLOB NOT NULL,content_digest TEXT NOT NULL,revision TEXT NOT NULL,PRIMARY KEY(operation,module_id,checkpoint_key))";
    static final String MARKER_SCHEMA = "CREATE TABLE checkpoint_governance(module_id TEXT PRIMARY KEY,operation TEXT NOT NULL,contract_digest TEXT NOT NULL,receipt_digest TEXT NOT NULL)";
    private final SqliteActivationJournal journal;

    CheckpointTransitions(SqliteActivationJournal journal) {
        this.journal = Objects.requireNonNull(journal);
    }

    /**
     * Runs full store validation through currentContract, so an inconsistent store throws instead
     * of returning false.
     */
    boolean governed(String moduleId) {
        return currentContract(moduleId).isPresent();
    }

    /**
     * Validates the whole store, then reads the marker; the result is empty for a module that has
     * never been migrated.
     */
    Optional<Digest> currentContract(String moduleId) {
        return journal.atomic(c -> {
            validate(c);
            try (PreparedStatement s = c.prepareStatement("SELECT contract_digest FROM checkpoint_governance WHERE module_id=?")) {
                s.setString(1, moduleId);
                try (ResultSet r = s.executeQuery()) {
                    return r.next() ? Optional.of(new Digest(r.getString(1))) : Optional.empty();
                }
            }
        });
    }

    /**
     * A null sourcePackage or sourceContract means "none": no prior package for the module, or no
     * governance marker yet.
     */
    void apply(UUID operation, String moduleId, Digest sourcePackage, Digest targetPackage, Digest sourceContract, Digest targetContract, Map<String, Checkpoint> expected, List<CheckpointWrite> replacements) {
        Objects.requireNonNull(operation);
        Objects.requireNonNull(targetPackage); Objects.requireNonNull(targetContract); Objects.requireNonNull(expected); Objects.requireNonNull(replacements);
        journal.atomic(c -> {
            // staged=true lets existing receipts reference activations that are still QUIESCED, as
            // the current one is.
            validate(c, true);
            var store = new ModuleCheckpointStore(journal);
            var actual = store.snapshot(moduleId);
            // Compares only key-to-revision maps, so any checkpoint written since the caller took
            // expected makes this fail with CONFLICT.
            if (!heads(actual).equals(heads(expected))) throw new Failure(Failure.Code.CONFLICT, "Module checkpoint namespace changed");
            var activation = journal.entries().stream().filter(e -> e.operationId().equals(operation)).findFirst().orElseThrow(() -> new Failure(Failure.Code.CONFLICT, "Checkpoint activation is missing"));
            // The operation must be quiesced and its plan must install targetPackage for this
            // module.
            if (activation.state() != SqliteActivationJournal.State.QUIESCED || !targetPackage.equals(activation.plan().packages().get(moduleId))) throw new Failure(Failure.Code.CONFLICT, "Checkpoint activation does not match target package");
            Digest previousPackage = null;
            // The source package is the one the replaced activation's plan gave this module; it
            // stays null when there is no expected active operation or that plan lacks the module.
            if (activation.expectedActive() != null) {
                var prior = journal.entries().stream().filter(e -> e.operationId().equals(activation.expectedActive())).findFirst().orElseThrow();
                previousPackage = prior.plan().packages().get(moduleId);
            }
            if (!Objects.equals(sourcePackage, previousPackage)) throw new Failure(Failure.Code.CONFLICT, "Checkpoint source package changed");
            // An empty string marks a module's first receipt, which is the value validate requires
            // there.
            String previousDigest = "";
            try (PreparedStatement s = c.prepareStatement("SELECT contract_digest,receipt_digest FROM checkpoint_governance WHERE module_id=?")) {
                s.setString(1, moduleId); try (ResultSet r = s.executeQuery()) {
                    // A governed module needs the matching stored contract; an ungoverned one
                    // needs a null sourceContract.
                    if (r.next()) { if (sourceContract == null || !r.getString(1).equals(sourceContract.hex())) throw new Failure(Failure.Code.CONFLICT, "Checkpoint source contract changed"); previousDigest = r.getString(2); }
                    else if (sourceContract != null) throw new Failure(Failure.Code.CONFLICT, "Checkpoint source contract is ungoverned");
                }
            }
            // Both totals cover every module, not just this one.
            long count; long bytes; try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT (SELECT count(*) FROM checkpoint_transition),(SELECT coalesce(sum(length(content)),0) FROM checkpoint_history)")) { r.next(); count = r.getLong(1); bytes = r.getLong(2); }
            // Bytes about to be copied into history; for example, 3.9 MiB already stored plus 200
            // KiB of current content exceeds the cap and is refused.
            long retained = actual.values().stream().mapToLong(x -> x.content().length).sum();
            // Uses >= because this call adds one receipt.
            if (count >= MAX_RECEIPTS || bytes + retained > MAX_HISTORY_BYTES) throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Checkpoint transition history capacity exhausted");
            var replaced = new HashSet<String>();
            // Each replacement must name an existing key, and at most once; keys can't be added or
            // removed, and unlisted keys keep their checkpoint.
            for (var replacement : replacements) if (!actual.containsKey(replacement.key()) || !replaced.add(replacement.key())) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Migration must replace distinct existing checkpoint keys");
            // Copies every current checkpoint of the module into history under this operation
            // before any write; validate later requires these rows to equal the receipt's
            // priorHeads.
            try (PreparedStatement s = c.prepareStatement("INSERT INTO checkpoint_history SELECT ?,module_id,checkpoint_key,generation,schema_version,schema_digest,content,content_digest,revision FROM module_checkpoint WHERE module_id=?")) { s.setString(1, operation.toString()); s.setString(2, moduleId); s.executeUpdate(); }
            // Writes that shrink their checkpoint go first, growing ones last.
            var writes = new ArrayList<>(replacements); writes.sort(Comparator.comparingInt(item -> item.content().length - actual.get(item.key()).content().length));
            // Passes the snapshot's revision as the expected one for each key. The sort key is the
            // size delta, so a write shrinking a checkpoint by 100 bytes runs before one growing
            // another by 50.
            for (var write : writes) store.write(moduleId, write, actual.get(write.key()).revision());
            // A TreeMap keeps the fields in sorted order before encoding.
            var fields = new TreeMap<String, Object>();
            // Null sources become "", matching validate's empty-or-digest rule; targetHeads is
            // re-read after the writes.
            fields.put("formatVersion", 1); fields.put("operation", operation.toString()); fields.put("moduleId", moduleId); fields.put("sourcePackage", sourcePackage == null ? "" : sourcePackage.hex()); fields.put("targetPackage", targetPackage.hex()); fields.put("sourceContract", sourceContract == null ? "" : sourceContract.hex()); fields.put("targetContract", targetContract.hex()); fields.put("previousReceipt", previousDigest); fields.put("priorHeads", heads(actual)); fields.put("targetHeads", heads(store.snapshot(moduleId)));
            // The payload is canonicalised before hashing, since validate requires a stored
            // payload to equal its canonical form.
            String payload = CanonicalJson.canonicalObject(CanonicalJson.encode(fields)); String digest = CanonicalJson.digestObject(payload).hex();
            // sequence is left to SQLite as the rowid, and validate requires the values to run 1,
            // 2, 3 with no gaps.
            try (PreparedStatement s = c.prepareStatement("INSERT INTO checkpoint_transition(operation,module_id,payload,digest) VALUES(?,?,?,?)")) { s.setString(1, operation.toString()); s.setString(2, moduleId); s.setString(3, payload); s.setString(4, digest); s.executeUpdate(); }
            // Upserts the marker so it points at the new receipt and contract, which validate
            // checks against the latest receipt.
            try (PreparedStatement s = c.prepareStatement("INSERT INTO checkpoint_governance VALUES(?,?,?,?) ON CONFLICT(module_id) DO UPDATE SET operation=excluded.operation,contract_digest=excluded.contract_digest,receipt_digest=excluded.receipt_digest")) { s.setString(1, moduleId); s.setString(2, operation.toString()); s.setString(3, targetContract.hex()); s.setString(4, digest); s.executeUpdate(); }
            return null;
        });
    }

    /**
     * Returns a sorted key-to-revision-hex map, and rejects an entry whose map key differs from
     * the checkpoint's own key.
     */
    private static Map<String, String> heads(Map<String, Checkpoint> checkpoints) {
        var result = new TreeMap<String, String>();
        checkpoints.forEach((key, value) -> { if (!key.equals(value.key())) invalid(); result.put(key, value.revision().hex()); });
        return result;
    }

    /**
     * Standalone check in non-staged mode, so every receipt's activation must already be
     * COMMITTED.
     */
    static void validate(SqliteActivationJournal journal) { journal.atomic(c -> { validate(c); return null; }); }

    /**
     * prior holds the receipt's priorHeads, which are compared later with the history rows of the
     * same operation and module.
     */
    private record Receipt(String operation, String module, String contract, String digest, Map<String, String> prior) {}

    private static void validate(Connection c) throws SQLException { validate(c, false); }

    private static void validate(Connection c, boolean staged) throws SQLException {
        schema(c, "checkpoint_transition", RECEIPT_SCHEMA); schema(c, "checkpoint_history", HISTORY_SCHEMA); schema(c, "checkpoint_governance", MARKER_SCHEMA);
        // receipts is keyed "operation/module"; latest holds each module's last receipt seen in
        // sequence order.
        var receipts = new HashMap<String, Receipt>(); var latest = new HashMap<String, Receipt>(); int count = 0; long sequence = 0;
        // typeof columns catch values SQLite's dynamic typing would accept, such as text stored in
        // the INTEGER sequence column.
        try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT *,typeof(sequence) AS sequence_type,typeof(operation) AS operation_type,typeof(module_id) AS module_type,typeof(payload) AS payload_type,typeof(digest) AS digest_type,length(payload) AS payload_size FROM checkpoint_transition ORDER BY sequence")) {
            while (r.next()) {
                // Sequences must be integers counting 1, 2, 3 with no gaps, and payloads are
                // limited to 65536 characters.
                if (++count > MAX_RECEIPTS || !r.getString("sequence_type").equals("integer") || r.getLong("sequence") != ++sequence || r.getLong("payload_size") > 65536L) invalid();
                for (var field : List.of("operation_type", "module_type", "payload_type", "digest_type")) if (!r.getString(field).equals("text")) invalid();
                String payload = r.getString("payload"), digest = r.getString("digest"), module = r.getString("module_id"), operation = r.getString("operation"); var n = CanonicalJson.object(payload);
                SignedManifest.fields(n, "formatVersion", "operation", "moduleId", "sourcePackage", "targetPackage", "sourceContract", "targetContract", "previousReceipt", "priorHeads", "targetHeads");
                // formatVersion must be exactly the integer 1, the payload must already be
                // canonical, and its digest must match the stored one.
                if (!n.path("formatVersion").isIntegralNumber() || !n.path("formatVersion").canConvertToInt() || n.path("formatVersion").asInt() != 1 || !payload.equals(CanonicalJson.canonicalObject(payload)) || !CanonicalJson.digestObject(payload).hex().equals(digest)) invalid();
                for (var field : List.of("operation", "moduleId", "sourcePackage", "targetPackage", "sourceContract", "targetContract", "previousReceipt")) if (!n.path(field).isTextual()) invalid();
                // The UUID round-trip rejects non-canonical spellings such as uppercase; module
                // ids are a lowercase letter plus 1 to 255 more characters.
                if (!UUID.fromString(operation).toString().equals(operation) || !operation.equals(n.path("operation").asText()) || !module.matches("[a-z][a-z0-9.-]{1,255}") || !module.equals(n.path("moduleId").asText())) invalid();
                // Building a Digest here serves as a format check; the targetPackage value itself
                // is discarded.
                new Digest(n.path("targetPackage").asText()); String contract = new Digest(n.path("targetContract").asText()).hex();
                for (var optional : List.of("sourcePackage", "sourceContract", "previousReceipt")) if (!n.path(optional).asText().isEmpty()) new Digest(n.path(optional).asText());
                // Links the chain: previousReceipt must be the module's prior receipt digest and
                // sourceContract its prior target contract, with both "" for the first receipt.
                var previous = latest.get(module); if (!n.path("previousReceipt").asText().equals(previous == null ? "" : previous.digest()) || !n.path("sourceContract").asText().equals(previous == null ? "" : previous.contract())) invalid();
                Map<String, String> prior = readHeads(n.path("priorHeads")), target = readHeads(n.path("targetHeads"));
                // Prior and target heads share one key set, because migrations only replace
                // existing keys.
                if (!prior.keySet().equals(target.keySet())) invalid();
                validateActivation(c, operation, module, n.path("sourcePackage").asText(), n.path("targetPackage").asText(), staged);
                // A second receipt for the same operation and module is rejected.
                var receipt = new Receipt(operation, module, contract, digest, prior); if (receipts.put(operation + "/" + module, receipt) != null) invalid(); latest.put(module, receipt);
            }
        }
        long bytes = 0; int rows = 0; var historyHeads = new HashMap<String, Map<String, String>>();
        try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT *,length(content) AS content_size,typeof(content) AS content_type,typeof(generation) AS generation_type,typeof(schema_version) AS schema_type,typeof(module_id) AS module_type,typeof(checkpoint_key) AS key_type,typeof(schema_digest) AS schema_digest_type,typeof(content_digest) AS content_digest_type,typeof(revision) AS revision_type,typeof(operation) AS operation_type FROM checkpoint_history")) {
            while (r.next()) {
                // History is capped at 8192 rows, with a running byte total checked against the
                // same 4 MiB cap.
                if (++rows > 8192 || !r.getString("operation_type").equals("text") || (bytes += r.getLong("content_size")) > MAX_HISTORY_BYTES) invalid();
                var stored = ModuleCheckpointStore.decode(r); String ref = r.getString("operation") + "/" + r.getString("module_id");
                // Every history row must belong to some receipt.
                if (!receipts.containsKey(ref)) invalid();
                historyHeads.computeIfAbsent(ref, ignored -> new TreeMap<>()).put(stored.checkpoint().key(), stored.checkpoint().revision().hex());
            }
        }
        // Each receipt's priorHeads must equal its history rows exactly; empty priorHeads means no
        // rows.
        for (var entry : receipts.entrySet()) if (!entry.getValue().prior().equals(historyHeads.getOrDefault(entry.getKey(), Map.of()))) invalid();
        var seen = new HashSet<String>();
        try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT *,typeof(module_id) AS module_type,typeof(operation) AS operation_type,typeof(contract_digest) AS contract_type,typeof(receipt_digest) AS receipt_type FROM checkpoint_governance")) {
            // Each module may have only one marker, and it must match that module's latest receipt
            // in operation, contract and digest.
            while (r.next()) { for (var field : List.of("module_type", "operation_type", "contract_type", "receipt_type")) if (!r.getString(field).equals("text")) invalid(); String module = r.getString("module_id"); var last = latest.get(module); if (last == null || !seen.add(module) || !last.operation().equals(r.getString("operation")) || !last.contract().equals(r.getString("contract_digest")) || !last.digest().equals(r.getString("receipt_digest"))) invalid(); }
        }
        // Every module that has receipts must also have a marker.
        if (!seen.equals(latest.keySet())) invalid();
    }

    /**
     * Confirms the receipt's operation exists with an allowed state and a plan that installs
     * target for the module, then recomputes the source package.
     */
    private static void validateActivation(Connection c, String operation, String module, String source, String target, boolean staged) throws SQLException {
        String prior;
        try (PreparedStatement s = c.prepareStatement("SELECT expected_active,plan,state FROM activation WHERE operation=?")) {
            s.setString(1, operation); try (ResultSet r = s.executeQuery()) { if (!r.next() || !(staged ? Set.of("QUIESCED", "COMMITTED") : Set.of("COMMITTED")).contains(r.getString(3)) || !new Digest(target).equals(ActivationPlan.parse(r.getString(2)).packages().get(module))) invalid(); prior = r.getString(1); }
        }
        Digest expected = null;
        if (prior != null) {
            // The replaced activation must be COMMITTED; the expected source is the package its
            // plan gave this module.
            try (PreparedStatement s = c.prepareStatement("SELECT plan,state FROM activation WHERE operation=?")) { s.setString(1, prior); try (ResultSet r = s.executeQuery()) { if (!r.next() || !r.getString(2).equals("COMMITTED")) invalid(); expected = ActivationPlan.parse(r.getString(1)).packages().get(module); } }
        }
        // The source must be "" when there is no prior activation or its plan lacks the module.
        if (!source.equals(expected == null ? "" : expected.hex())) invalid();
    }

    private static Map<String, String> readHeads(JsonNode node) {
        // At most 64 checkpoint heads per receipt side.
        if (!node.isObject() || node.size() > 64) invalid();
        // Keys are 1 to 128 characters starting with a lowercase letter, and each value must parse
        // as a Digest.
        var result = new TreeMap<String, String>(); node.properties().forEach(e -> { if (!e.getKey().matches("[a-z][a-z0-9._-]{0,127}") || !e.getValue().isTextual()) invalid(); result.put(e.getKey(), new Digest(e.getValue().asText()).hex()); });
        return result;
    }

    private static void schema(Connection c, String table, String expected) throws SQLException {
        boolean found = false;
        // Allows exactly one table row plus unnamed automatic indexes (sql is null) such as those
        // SQLite creates for keys; any trigger, view or explicit index fails.
        try (PreparedStatement s = c.prepareStatement("SELECT type,sql FROM sqlite_master WHERE tbl_name=?")) { s.setString(1, table); try (ResultSet r = s.executeQuery()) { while (r.next()) { if (!r.getString(1).equals("table")) { if (r.getString(1).equals("index") && r.getString(2) == null) continue; invalid(); } if (found || !expected.equals(r.getString(2))) invalid(); found = true; } } }
        if (!found) invalid();
    }

    /**
     * Every integrity check throws this same configuration failure.
     */
    private static void invalid() { throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Checkpoint transition integrity failure"); }
}
