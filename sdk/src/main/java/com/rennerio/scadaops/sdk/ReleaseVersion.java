/*
 * The semantic version MAJOR.MINOR.PATCH of the host, the SDK and the modules, ordered field by
 * field; toString rebuilds exactly the text that parse accepts.
 */
package com.rennerio.scadaops.sdk;

import java.util.Comparator;

/** A release version MAJOR.MINOR.PATCH. */
public record ReleaseVersion(int major, int minor, int patch) implements Comparable<ReleaseVersion> {
    private static final Comparator<ReleaseVersion> ORDER = Comparator.comparingInt(ReleaseVersion::major)
        .thenComparingInt(ReleaseVersion::minor).thenComparingInt(ReleaseVersion::patch);

    /** Parses MAJOR.MINOR.PATCH; each part is 0 or up to nine digits without a leading zero. */
    public static ReleaseVersion parse(String text) {
        if (text == null || !text.matches("(0|[1-9][0-9]{0,8})(\\.(0|[1-9][0-9]{0,8})){2}")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "A version is MAJOR.MINOR.PATCH, e.g. 1.0.0");
        }
        var parts = text.split("\\.");
        return new ReleaseVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    @Override public int compareTo(ReleaseVersion other) { return ORDER.compare(this, other); }

    @Override public String toString() { return major + "." + minor + "." + patch; }
}
