/*
 * A record describes a history copy request, and its constructor normalizes the inputs before
 * validating them. Null paths become empty, a blank prefix or source provider becomes null, a null
 * folder becomes empty and any other folder is normalized, a null policy becomes
 * SKIP_EXISTING_RANGE, and a batch size of 0 becomes DEFAULT_BATCH. Any failed check throws
 * Failure with INVALID_CONFIGURATION, so every constructed request already satisfies these rules.
 */
package com.rennerio.scadaops.kernel.migration.history;

import com.rennerio.scadaops.sdk.Failure;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * What to copy. The source is a set of explicit paths or a {@code prefix} -- never
 * both, and never neither.
 *
 * @param paths           explicit source paths; mutually exclusive with {@code prefix}
 * @param prefix          a path prefix; mutually exclusive with {@code paths}
 * @param sourceProvider  the source provider, or null
 * @param from            start of the window; must be before {@code to}
 * @param to              end of the window
 * @param batchSize       rows per write; 0 chooses the default
 * @param rowsPerSecond   rows per second; must not be negative
 */
public record TransferRequest(
        UUID datasourceId,
        List<String> paths,
        String prefix,
        String sourceProvider,
        UUID targetProviderId,
        String targetFolder,
        Instant from,
        Instant to,
        Policy policy,
        int batchSize,
        int rowsPerSecond) {

    public enum Policy {
        /** A target series that already holds rows is not transferred. */
        SKIP_EXISTING_RANGE,
        /**
         * Under FAIL, TransferPlan.transferred leaves colliding series out, the same as
         * SKIP_EXISTING_RANGE.
         */
        FAIL,
        /** Series that already hold rows are transferred as well. */
        MERGE
    }

    public static final int DEFAULT_BATCH = 500;

    public static final int MAX_PATHS = 1000;

    public TransferRequest {
        Objects.requireNonNull(datasourceId, "datasourceId");
        Objects.requireNonNull(targetProviderId, "targetProviderId");
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");

        // Null means no explicit paths, so the request must then name a prefix.
        paths = paths == null ? List.of() : List.copyOf(paths);
        prefix = blankToNull(prefix);
        sourceProvider = blankToNull(sourceProvider);
        // The folder is stored normalized.
        targetFolder = targetFolder == null ? "" : TagPathResolver.normalize(targetFolder);
        policy = policy == null ? Policy.SKIP_EXISTING_RANGE : policy;
        // Only 0 is replaced, so a negative batch size reaches the range check and fails.
        if (batchSize == 0) {
            batchSize = DEFAULT_BATCH;
        }

        // Blank prefixes were already turned into null, so a blank prefix with no paths fails. For
        // example, empty paths and a null prefix give true != true, which is false and throws.
        check(paths.isEmpty() != (prefix == null), "Name source paths or a path prefix, not both");
        check(paths.size() <= MAX_PATHS, "At most " + MAX_PATHS + " source paths");
        // An empty window, where from equals to, is refused.
        check(from.isBefore(to), "from must be before to");
        // The check runs after the default is applied, so 0 passes as 500, while 1001 or -1 fails.
        check(batchSize >= 1 && batchSize <= 1_000, "batchSize must be 1 to 1000");
        check(rowsPerSecond >= 0, "rowsPerSecond must not be negative");
    }

    private static void check(boolean ok, String reason) {
        if (!ok) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, reason);
        }
    }

    /**
     * A non-blank value is stored trimmed, so " a/b " is kept as "a/b".
     */
    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }
}
