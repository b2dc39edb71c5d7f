package com.rennerio.scadaops.kernel;

import java.io.IOException;
import java.util.Map;

/**
 * An isolation profile for worker processes. launch starts one worker for a verified worker
 * artifact inside its own confinement; closing the returned Capsule stops the process and removes
 * the confinement.
 */
interface WorkerSandbox {

    /** The profile name recorded with each job, e.g. {@code linux-python313-v1}. */
    String profileId();

    Capsule launch(ProductionPackageVerifier.VerifiedPackage.WorkerArtifact artifact) throws IOException;

    /** One launched worker. */
    interface Capsule extends AutoCloseable {

        Process process();

        /** What the confinement measured, filled in by close; empty where nothing is measured. */
        default Map<String, String> measurements() {
            return Map.of();
        }

        @Override
        void close() throws IOException;
    }

    /**
     * A launch that failed and whose cleanup failed as well, so confinement state may be left
     * behind. The launch error is the cause; the cleanup error is suppressed into it.
     */
    final class AdmissionCleanupFailure extends IOException {

        AdmissionCleanupFailure(Exception error, Exception cleanup) {
            super("Worker launch failed and its cleanup failed as well", error);
            addSuppressed(cleanup);
        }
    }
}
