/*
 * Parses a source path string into its provider, tag path and alarm name. It returns null instead
 * of throwing for any input it cannot read.
 */
package com.rennerio.scadaops.kernel.migration.alarms;

import java.util.Objects;

/**
 * A parsed source path of the form prov:provider:/tag:tag path:/alm:alarm name.
 */
record AlarmSourcePath(String provider, String tagPath, String alarm) {

    AlarmSourcePath {
        Objects.requireNonNull(provider);
        Objects.requireNonNull(tagPath);
        Objects.requireNonNull(alarm);
    }

    /**
     * @return the parsed path, or {@code null} when a segment is unknown or missing, or the tag path
     *         or alarm is blank
     */
    static AlarmSourcePath parse(String path) {
        if (path == null) {
            return null;
        }
        String provider = null;
        String tag = null;
        String alarm = null;
        // Segments are split on ":/", so "prov:p:/tag:Area/Pump:/alm:High" yields p, Area/Pump and
        // High. A repeated segment keeps its last value, and any other prefix rejects the whole
        // path.
        for (String segment : path.trim().split(":/")) {
            if (segment.startsWith("prov:")) {
                provider = segment.substring(5);
            } else if (segment.startsWith("tag:")) {
                tag = segment.substring(4);
            } else if (segment.startsWith("alm:")) {
                alarm = segment.substring(4);
            } else {
                return null;
            }
        }
        // A blank provider is accepted; only the tag path and the alarm name must be non-blank.
        if (provider == null || tag == null || alarm == null || tag.isBlank() || alarm.isBlank()) {
            return null;
        }
        return new AlarmSourcePath(provider, tag, alarm);
    }
}
