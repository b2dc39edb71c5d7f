/*
 * Pairs a project identifier with the version string desired for it.
 */
package com.rennerio.scadaops.kernel.fleet;

import java.util.UUID;

public record DesiredRevision(UUID projectId, String version) {
}
