/*
 * Declares the lookup from a source tag path to a signal. Its Resolution value either carries a
 * signal with its target path and kind, or one reason string such as NOT_FOUND, AMBIGUOUS or
 * NO_HISTORY.
 */
package com.rennerio.scadaops.kernel.migration.history;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.Objects;
import java.util.UUID;

/**
 * Maps migrated source tag paths to SCADAOps signals.
 */
public interface SignalResolver {

    // Unresolved reasons.
    String NOT_FOUND = "NOT_FOUND";
    String AMBIGUOUS = "AMBIGUOUS";
    /** The signal exists but does not store history. */
    String NO_HISTORY = "NO_HISTORY";

    /** One path's outcome: resolved signal or an isolating reason, never both. */
    record Resolution(String sourcePath, UUID signal, String targetPath, TypedValue.Kind kind, String unresolved) {

        public Resolution {
            Objects.requireNonNull(sourcePath);
            // Exactly one of signal and reason must be set; passing both, or neither, throws
            // IllegalArgumentException.
            if ((signal == null) == (unresolved == null)) {
                throw new IllegalArgumentException(
                        "A resolution has a signal or a reason, not both");
            }
            if (signal != null) {
                // A resolved signal must carry its kind, while targetPath may still be null.
                Objects.requireNonNull(kind);
            }
        }

        public static Resolution of(String sourcePath, UUID signal, String targetPath, TypedValue.Kind kind) {
            return new Resolution(sourcePath, signal, targetPath, kind, null);
        }

        public static Resolution unresolved(String sourcePath, String reason) {
            return new Resolution(sourcePath, null, null, null, reason);
        }

        public boolean resolved() {
            return signal != null;
        }
    }

    /** Resolves one source path. */
    Resolution resolve(String sourcePath);
}
