/*
 * Holds the host and SDK releases this gateway presents, and answers whether a range admits an SDK
 * version by asking the range.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.ReleaseVersion;
import com.rennerio.scadaops.sdk.VersionRange;

/** The two versions this gateway presents and the check they are presented through. */
public final class GatewayVersion {
    public static final ReleaseVersion HOST = new ReleaseVersion(0, 1, 16);
    public static final ReleaseVersion SDK = new ReleaseVersion(0, 3, 0);

    private GatewayVersion() {}

    /**
     * Whether the given range admits the given SDK version.
     */
    public static boolean supportsSdk(VersionRange range, ReleaseVersion sdk) {
        // Delegates entirely to VersionRange.contains; a null range throws.
        return range.contains(sdk);
    }
}
