/*
 * Describes a half-open window of host versions and tests membership using ReleaseVersion's
 * ordering. A window whose minimum is not below its maximum is rejected when built.
 */
package com.rennerio.scadaops.sdk;

import java.util.Objects;

/** Inclusive minimum, exclusive maximum host-version compatibility window. */
public record VersionRange(ReleaseVersion minimum, ReleaseVersion maximumExclusive) {
    public VersionRange { Objects.requireNonNull(minimum); Objects.requireNonNull(maximumExclusive);
        if (minimum.compareTo(maximumExclusive) >= 0) throw new IllegalArgumentException("Empty version range"); }
    public boolean contains(ReleaseVersion v) {
        // The minimum itself is inside the range; the exclusive maximum itself is not.
        return minimum.compareTo(v) <= 0 && v.compareTo(maximumExclusive) < 0;
    }
}
