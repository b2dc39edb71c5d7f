/*
 * Declares the durable store for target metadata, label-selector assignments and per-target
 * receipts. Through FleetInventory.Reports it also keeps remote reports, so one store can be
 * handed to FleetInventory. Memory is a process-local implementation that holds every value as a
 * FleetCodec-encoded string and decodes it on each read, so callers get new objects every time.
 * All of its methods synchronize on the instance, and receipts are capped at KEEP_RECEIPTS per
 * target when saved.
 */
package com.rennerio.scadaops.kernel.fleet;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * The fleet's durable state: target metadata, assignments, receipts and kept remote reports.
 */
public interface FleetStore extends FleetInventory.Reports {

    /** The receipts kept per target. */
    int KEEP_RECEIPTS = 100;

    /** Operator-supplied metadata for a target. */
    record TargetMeta(UUID targetId, Map<String, String> labels, String inventoryId) {

        public TargetMeta {
            // Null labels become empty; the copy is immutable and rejects null keys or values.
            labels = labels == null ? Map.of() : Map.copyOf(labels);
        }
    }

    /** A desired-state pin for the targets its selector matches. */
    record Assignment(UUID id, UUID projectId, String version, Map<String, String> selector, Instant updatedAt) {

        public Assignment {
            selector = selector == null ? Map.of() : Map.copyOf(selector);
        }

        /** Whether {@code labels} carry every selector pair. An empty selector matches everything. */
        public boolean matches(Map<String, String> labels) {
            for (Map.Entry<String, String> entry : selector.entrySet()) {
                // A label the target lacks reads as null, which never equals a selector value.
                // Example: selector {region=west} matches {region=west, tier=edge} but not
                // {tier=edge}.
                if (!entry.getValue().equals(labels.get(entry.getKey()))) {
                    return false;
                }
            }
            return true;
        }

        public DesiredRevision desired() {
            return new DesiredRevision(projectId, version);
        }
    }

    Map<UUID, TargetMeta> targetMeta();

    void saveTargetMeta(TargetMeta meta);

    List<Assignment> assignments();

    void saveAssignment(Assignment assignment);

    boolean removeAssignment(UUID assignmentId);

    void saveReceipt(TargetReceipt receipt);

    /** Most recent first; at most {@code limit}. */
    List<TargetReceipt> receipts(UUID targetId, int limit);

    static FleetStore memory() {
        return new Memory();
    }

    final class Memory implements FleetStore {

        /**
         * Keyed by target id: re-saving an id replaces its body in place, keeping first-insertion
         * order.
         */
        private final Map<UUID, String> meta = new LinkedHashMap<>();
        private final Map<UUID, String> assignments = new LinkedHashMap<>();
        /**
         * Receipts of all targets in one list, in save order; receipts() does the sorting.
         */
        private final List<String> receipts = new ArrayList<>();
        /**
         * One kept report per link id; saveReport replaces the previous one.
         */
        private final Map<UUID, String> reports = new LinkedHashMap<>();

        @Override
        public synchronized Map<UUID, TargetMeta> targetMeta() {
            Map<UUID, TargetMeta> out = new LinkedHashMap<>();
            for (Map.Entry<UUID, String> entry : meta.entrySet()) {
                out.put(entry.getKey(), FleetCodec.decodeMeta(entry.getValue()));
            }
            return out;
        }

        @Override
        public synchronized void saveTargetMeta(TargetMeta value) {
            meta.put(value.targetId(), FleetCodec.encode(value));
        }

        @Override
        public synchronized List<Assignment> assignments() {
            List<Assignment> out = new ArrayList<>();
            for (String body : assignments.values()) {
                out.add(FleetCodec.decodeAssignment(body));
            }
            return out;
        }

        @Override
        public synchronized void saveAssignment(Assignment assignment) {
            assignments.put(assignment.id(), FleetCodec.encode(assignment));
        }

        @Override
        public synchronized boolean removeAssignment(UUID id) {
            return assignments.remove(id) != null;
        }

        @Override
        public synchronized void saveReceipt(TargetReceipt receipt) {
            receipts.add(FleetCodec.encode(receipt));
            // This target's receipts, newest first and uncapped.
            List<TargetReceipt> mine = receipts(receipt.targetId(), Integer.MAX_VALUE);
            // Drops every receipt past the newest 100. Example: saving the 101st leaves mine at
            // 101, and n = 100 removes only the oldest.
            for (int n = KEEP_RECEIPTS; n < mine.size(); n++) {
                String id = mine.get(n).id().toString();
                // Matched by receipt id across the whole list, which holds every target's
                // receipts.
                receipts.removeIf(body -> FleetCodec.decodeReceipt(body).id().toString().equals(id));
            }
        }

        @Override
        public synchronized List<TargetReceipt> receipts(UUID targetId, int limit) {
            List<TargetReceipt> mine = new ArrayList<>();
            for (String body : receipts) {
                TargetReceipt receipt = FleetCodec.decodeReceipt(body);
                if (receipt.targetId().equals(targetId)) {
                    mine.add(receipt);
                }
            }
            mine.sort(Comparator.comparing(TargetReceipt::at).reversed());
            // limit must not be negative; the result is an immutable copy.
            return List.copyOf(mine.subList(0, Math.min(limit, mine.size())));
        }

        @Override
        public synchronized List<FleetInventory.Kept> reports() {
            List<FleetInventory.Kept> out = new ArrayList<>();
            for (String body : reports.values()) {
                out.add(FleetCodec.decodeReport(body));
            }
            return out;
        }

        @Override
        public synchronized void saveReport(FleetInventory.Kept kept) {
            reports.put(kept.linkId(), FleetCodec.encode(kept));
        }

        /**
         * Returns the stored encoded form of the first receipt with this id.
         */
        public synchronized Optional<String> receiptBody(UUID id) {
            for (String body : receipts) {
                if (FleetCodec.decodeReceipt(body).id().equals(id)) {
                    return Optional.of(body);
                }
            }
            return Optional.empty();
        }
    }
}
