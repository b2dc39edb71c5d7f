/*
 * Holds the result of one reconciliation run: a timestamp, the oracle text and one TagResult per
 * tag, each pairing source and target summaries with boundary samples and difference lines.
 * Compact constructors copy lists and maps into unmodifiable ones, which also rejects null
 * elements. acceptable() needs at least one tag and every tag at MATCH, so a single MISMATCH or
 * UNRESOLVED tag blocks acceptance.
 */
package com.rennerio.scadaops.kernel.migration.history;

import com.rennerio.scadaops.sdk.data.Quality;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The reconciliation of a range against the target history: summaries and
 * points read back and compared with what the source rows say.
 *
 * <p>Compared per tag: <b>count</b> of rows in the range; <b>first</b> and
 * <b>last</b> sample times; the per-<b>quality</b> breakdown
 * ({@link Quality.Severity}); <b>min</b>, <b>max</b> and <b>avg</b> over
 * numeric values. Floating values are compared with a relative epsilon
 * (1e-6 for FLOAT32, 1e-9 otherwise); first, last and counts are compared
 * exactly.</p>
 *
 * @param oracle what comparisons rest on
 */
public record Reconciliation(
        Instant at,
        String oracle,
        List<TagResult> tags) {

    public enum Verdict {
        /** Source and target agree on every compared dimension. */
        MATCH,
        /**
         * At least one summary field or boundary sample disagreed.
         */
        MISMATCH,
        /** The source path resolved to no signal. */
        UNRESOLVED
    }

    public Reconciliation {
        Objects.requireNonNull(at);
        Objects.requireNonNull(oracle);
        // List.copyOf throws on a null list or a null element and makes tags unmodifiable.
        tags = List.copyOf(tags);
    }

    /** Tag count per verdict across the reconciliation. */
    public long count(Verdict verdict) {
        // Linear scan over the tags on each call.
        return tags.stream().filter(t -> t.verdict() == verdict).count();
    }

    /** True when every tag reconciled. Without tags there is
     * nothing to certify — emptiness never counts as a match. */
    public boolean acceptable() {
        return !tags.isEmpty() && count(Verdict.MATCH) == tags.size();
    }

    /**
     * The reconciliation of one tag; unresolved tags carry the reason and
     * no target side.
     */
    public record TagResult(
            String sourcePath,
            UUID signal,
            Verdict verdict,
            Side source,
            Side target,
            List<Sample> samples,
            List<String> differences,
            String unresolved) {

        /**
         * signal, source, target and unresolved may be null; unresolved results always have a null
         * target side.
         */
        public TagResult {
            Objects.requireNonNull(sourcePath);
            Objects.requireNonNull(verdict);
            samples = List.copyOf(samples);
            differences = List.copyOf(differences);
        }
    }

    /**
     * One side of a summary comparison. {@code qualities} is keyed by
     * severity. {@code min}, {@code max} and {@code avg} are null for
     * non-numeric dimensions.
     */
    public record Side(
            long rows,
            Instant first,
            Instant last,
            Map<Quality.Severity, Long> qualities,
            Double min,
            Double max,
            Double avg) {

        public Side {
            // Map.copyOf throws on a null map, key or value, so an empty breakdown must be passed
            // as an empty map, not null.
            qualities = Map.copyOf(qualities);
        }
    }

    /**
     * A boundary sample point: what the source rows say next to what the
     * target stores, rendered as text.
     */
    public record Sample(Instant time, String source, String target, boolean same) {
    }
}
