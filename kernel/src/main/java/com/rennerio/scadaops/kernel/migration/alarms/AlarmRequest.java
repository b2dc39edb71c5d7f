/*
 * Validates and normalises one transfer request in its compact constructor. Every AlarmRequest
 * that exists therefore has exactly one way of naming sources, a non-empty window, a batch size in
 * range and a zone id that parses. Blank strings are trimmed, turned into null or given defaults
 * before the checks run. Any rule that fails raises a Failure with INVALID_CONFIGURATION.
 */
package com.rennerio.scadaops.kernel.migration.alarms;

import com.rennerio.scadaops.sdk.Failure;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A request to transfer alarm journals from one journal datasource to a SCADAOps target.
 *
 * <p>Sources are named either as a list of source paths or by a tag path prefix. The window is one
 * [from, to) interval shared by every source; {@code sourceZone} names the source journal's zone.
 */
public record AlarmRequest(
        UUID datasourceId, List<String> sources, String prefix, String sourceProvider,
        UUID targetProviderId, String targetFolder, Instant from, Instant to, String sourceZone,
        Policy policy, int batchSize, int eventsPerSecond) {

    public static final int DEFAULT_BATCH = 500;
    public static final int MAX_SOURCES = 1_000;

    public enum Policy {
        /** Sources that already have imported events for this datasource are skipped. */
        SKIP_IMPORTED,
        /** A source with any imported event for this datasource fails the run. */
        FAIL
    }

    public AlarmRequest {
        Objects.requireNonNull(datasourceId, "datasourceId");
        Objects.requireNonNull(targetProviderId, "targetProviderId");
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        sources = sources == null ? List.of() : List.copyOf(sources);
        prefix = blankToNull(prefix);
        sourceProvider = blankToNull(sourceProvider);
        targetFolder = targetFolder == null ? "" : targetFolder.trim();
        // A blank or missing zone falls back to UTC; otherwise the trimmed id is checked at the
        // end of the constructor.
        sourceZone = sourceZone == null || sourceZone.isBlank() ? "UTC" : sourceZone.trim();
        policy = policy == null ? Policy.SKIP_IMPORTED : policy;
        // Only zero selects the default of 500. A negative size is kept as it is and rejected by
        // the range check below.
        if (batchSize == 0) {
            batchSize = DEFAULT_BATCH;
        }
        // Passes only when exactly one of the two is given. An empty list with no prefix fails,
        // and so does a list together with a prefix.
        check(sources.isEmpty() != (prefix == null), "Name alarm sources or a tag path prefix, not both");
        check(sources.size() <= MAX_SOURCES, "At most " + MAX_SOURCES + " alarm sources");
        check(from.isBefore(to), "from must be before to");
        check(batchSize >= 1 && batchSize <= 1000, "batchSize must be 1 to 1000");
        // Zero is allowed here; AlarmRunner treats it as no pacing.
        check(eventsPerSecond >= 0, "eventsPerSecond must not be negative");
        zone(sourceZone);
    }

    /** The configured zone. {@code sourceZone} is validated, so the parse is expected to succeed. */
    ZoneId zone() {
        return zone(sourceZone);
    }

    private static ZoneId zone(String text) {
        try {
            return ZoneId.of(text);
        } catch (DateTimeException unknown) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "sourceZone must be a time zone id");
        }
    }

    private static void check(boolean condition, String violation) {
        if (!condition) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, violation);
        }
    }

    private static String blankToNull(String text) {
        return text == null || text.isBlank() ? null : text.trim();
    }
}
