/*
 * A record holds everything a history transfer needs: the validated request, one Tag per source
 * series, the partitions to read, a map from data type id to type, and a digest fingerprint. A
 * tag's Status is derived from whether it has a signal and whether the target already holds rows.
 * transferred, count and rows are computed from these on each call. The static digest method
 * builds a fixed text from the request, tags and partition tables and hashes it with SHA-256, so
 * two plans built from the same inputs carry the same digest.
 */
package com.rennerio.scadaops.kernel.migration.history;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Everything a transfer needs, fingerprinted by {@code digest}.
 */
public record TransferPlan(
        TransferRequest request,
        List<Tag> tags,
        List<PartitionPlan> partitions,
        Map<Long, Integer> dataTypes,
        String digest) {

    public enum Status { READY, COLLISION, UNRESOLVED }

    /**
     * One source series. {@code signal} is null when it cannot be transferred, and
     * {@code unresolved} names why.
     */
    public record Tag(
            String sourcePath,
            List<Long> sourceIds,
            int dataType,
            UUID signal,
            String targetPath,
            String kind,
            String unresolved,
            long existing,
            long rows) {
        public Tag {
            Objects.requireNonNull(sourcePath);
            sourceIds = List.copyOf(sourceIds);
        }

        /**
         * A null signal wins over existing. Otherwise existing 3 gives COLLISION and existing 0
         * gives READY.
         */
        public Status status() {
            if (signal == null) {
                return Status.UNRESOLVED;
            }
            return existing > 0 ? Status.COLLISION : Status.READY;
        }

        /**
         * Only rows changes, and the status stays the same, since it does not depend on rows.
         */
        Tag withRows(long count) {
            return new Tag(sourcePath, sourceIds, dataType, signal, targetPath, kind, unresolved, existing, count);
        }
    }

    public record PartitionPlan(String table, long driver, long start, long end, long rows) {
        public PartitionPlan {
            Objects.requireNonNull(table);
        }

        HistorianSchema.Partition partition() {
            return new HistorianSchema.Partition(table, driver, start, end);
        }
    }

    /**
     * The stored digest is only required to be non-null, and it is not checked against the digest
     * these fields would produce.
     */
    public TransferPlan {
        Objects.requireNonNull(request);
        tags = List.copyOf(tags);
        partitions = List.copyOf(partitions);
        dataTypes = Map.copyOf(dataTypes);
        Objects.requireNonNull(digest);
    }

    /** Series that will be written: resolved, and either new or colliding under the merge policy. */
    public List<Tag> transferred() {
        return tags.stream().filter(this::transfers).toList();
    }

    private boolean transfers(Tag tag) {
        return switch (tag.status()) {
            case READY -> true;
            // Under FAIL and SKIP_EXISTING_RANGE alike, colliding series are left out here, and
            // only MERGE includes them.
            case COLLISION -> request.policy() == TransferRequest.Policy.MERGE;
            case UNRESOLVED -> false;
        };
    }

    public long count(Status status) {
        return tags.stream().filter(tag -> tag.status() == status).count();
    }

    /**
     * The sum of partition estimates, which is 0 when there are no partitions.
     */
    public long rows() {
        return partitions.stream().mapToLong(PartitionPlan::rows).sum();
    }

    public static final String NOT_IN_SOURCE = "NOT_IN_SOURCE";

    public static final String NO_HISTORY_STORE = "NO_HISTORY_STORE";

    public static final String READ_ROLES = "READ_ROLES";

    public static final String WRITE_ROLES = "WRITE_ROLES";

    static String digest(TransferRequest request, List<Tag> tags, List<PartitionPlan> partitions) {
        // The first line is a fixed header, so changing it changes every digest.
        StringBuilder text = new StringBuilder("scadaops/migration-history-plan/1\n");
        text.append(request.datasourceId()).append('\n');
        // The paths are appended through the list's toString, so path order affects the digest.
        text.append(request.paths()).append('\n');
        text.append(request.prefix()).append('\n');
        text.append(request.sourceProvider()).append('\n');
        text.append(request.targetProviderId()).append('\n');
        text.append(request.targetFolder()).append('\n');
        text.append(request.from().toEpochMilli()).append('-').append(request.to().toEpochMilli()).append('\n');
        text.append(request.policy()).append('\n');

        // Tag order matters, and status is included, so a target gaining its first rows changes
        // the digest. existing, rows, dataType, batchSize and rowsPerSecond are not included, so
        // they can change without changing it.
        for (Tag tag : tags) {
            text.append(tag.sourcePath()).append('|').append(tag.sourceIds()).append('|')
                    .append(tag.signal()).append('|').append(tag.unresolved()).append('|')
                    .append(tag.status()).append('\n');
        }
        // Only partition table names go in, so different bounds or row estimates on the same
        // tables give the same digest.
        for (PartitionPlan partition : partitions) {
            text.append(partition.table()).append('\n');
        }
        return sha256(text.toString());
    }

    /**
     * The result is 64 lowercase hex characters, the format HexFormat.of() produces for the
     * 32-byte hash.
     */
    private static String sha256(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
