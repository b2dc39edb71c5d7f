/*
 * Checks the release-version rules in one test: parse and toString round-trip, ordering is numeric
 * field by field, a VersionRange includes its lower bound and excludes its upper, malformed text
 * fails with INVALID_CONFIGURATION, and a range whose two bounds are equal is refused with
 * IllegalArgumentException.
 */
package com.rennerio.scadaops.sdk;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VersionRulesTest {
    @Test void parsesOrdersAndChecksWindows() {
        var v = ReleaseVersion.parse("0.10.2");
        assertEquals("0.10.2", v.toString());
        assertTrue(v.compareTo(ReleaseVersion.parse("0.9.30")) > 0, "numeric, not textual order");
        var window = new VersionRange(ReleaseVersion.parse("0.3.0"), ReleaseVersion.parse("0.4.0"));
        assertTrue(window.contains(ReleaseVersion.parse("0.3.0")));
        assertTrue(window.contains(ReleaseVersion.parse("0.3.9")));
        assertFalse(window.contains(ReleaseVersion.parse("0.4.0")));
        for (var bad : new String[] {"1.0", "01.0.0", "1.0.0-rc", "x.y.z"}) {
            var failure = assertThrows(Failure.class, () -> ReleaseVersion.parse(bad), bad);
            assertEquals(Failure.Code.INVALID_CONFIGURATION, failure.code());
        }
        assertThrows(IllegalArgumentException.class, () -> new VersionRange(v, v));
    }
}
