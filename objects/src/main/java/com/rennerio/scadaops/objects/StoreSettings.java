/*
 * The common view of the S3 and Azure settings records, plus the parse step for the prefix field
 * both documents carry.
 */
package com.rennerio.scadaops.objects;

/**
 * One object store's settings, whichever of the two talks S3 or Azure Blob.
 *
 * <p>
 * This interface is only what the two settings documents share.
 */
sealed interface StoreSettings permits S3Settings, AzureSettings {

    String name();

    boolean enabled();

    /** Every key is under this prefix; empty addresses the whole bucket. */
    String prefix();

    int timeoutMs();

    /**
     * The shared <code>prefix</code> field, checked with
     * {@link Keys#problem}; absent or empty gives the empty prefix.
     */
    static String prefix(Json.Obj o) {
        // Absent or empty gives the empty prefix; otherwise a non-null message from Keys.problem
        // becomes the prefix field error.
        String prefix = o.string("prefix", null, 512);
        if (prefix == null || prefix.isEmpty())
            return "";
        String problem = Keys.problem(prefix);
        if (problem != null)
            throw o.bad("prefix", problem);
        return prefix;
    }
}
