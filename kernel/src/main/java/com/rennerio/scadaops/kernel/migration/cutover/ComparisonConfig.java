package com.rennerio.scadaops.kernel.migration.cutover;

import com.rennerio.scadaops.sdk.Failure;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/// The pair list and thresholds of one group's comparison.
///
/// @param pairs live and reference signals, one pair per live signal
/// @param tolerance largest acceptable absolute numeric difference
/// @param minWindowSeconds matching window for acceptance
/// @param sampleSeconds how often pairs are compared
/// @param maxStaleSeconds realtime age that fails a sample
public record ComparisonConfig(List<Pair> pairs, double tolerance, int minWindowSeconds,
        int sampleSeconds, int maxStaleSeconds) {

    public ComparisonConfig {
        pairs = List.copyOf(pairs);
        if (pairs.isEmpty() || pairs.size() > MAX_PAIRS) {
            invalid("pairs must hold 1 to " + MAX_PAIRS + " items");
        }
        var signals = new HashSet<UUID>();
        for (var pair : pairs) {
            if (pair.signal().equals(pair.reference())) {
                invalid("a signal cannot be its own reference");
            }
            if (!signals.add(pair.signal())) {
                invalid("each signal is compared once");
            }
        }
        if (!Double.isFinite(tolerance) || tolerance < 0) {
            invalid("tolerance must be 0 or more");
        }
        if (minWindowSeconds < 1 || minWindowSeconds > MAX_WINDOW_SECONDS) {
            invalid("minWindowSeconds must be 1 to " + MAX_WINDOW_SECONDS);
        }
        if (sampleSeconds < 1 || sampleSeconds > 3_600) {
            invalid("sampleSeconds must be 1 to 3600");
        }
        if (maxStaleSeconds < 1 || maxStaleSeconds > MAX_WINDOW_SECONDS) {
            invalid("maxStaleSeconds must be 1 to " + MAX_WINDOW_SECONDS);
        }
    }

    /// Maximum reference pairs in one comparison.
    public static final int MAX_PAIRS = 256;

    /// Longest matching window and realtime-age limit accepted.
    public static final int MAX_WINDOW_SECONDS = 604_800;

    /// One live signal and its reference source.
    ///
    /// @param signal live signal
    /// @param path optional live signal path label
    /// @param reference reference signal it is compared with
    /// @param referencePath optional reference signal path label
    public record Pair(UUID signal, String path, UUID reference, String referencePath) {

        public Pair {
            Objects.requireNonNull(signal);
            Objects.requireNonNull(reference);
            path = label(path);
            referencePath = label(referencePath);
        }

        /// Trims a label to at most 512 characters; blank labels become `null`.
        private static String label(String path) {
            if (path == null || path.isBlank()) {
                return null;
            }
            var value = path.trim();
            return value.length() > 512 ? value.substring(0, 512) : value;
        }
    }

    private static void invalid(String reason) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, reason);
    }
}
