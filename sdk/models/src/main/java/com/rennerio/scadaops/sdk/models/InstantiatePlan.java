/*
 * Holds the writes a bulk instantiation would apply, with a path list aligned index by index to
 * the writes and any problems found.
 */
package com.rennerio.scadaops.sdk.models;

import com.rennerio.scadaops.sdk.ResourceWrite;

import java.util.List;

/**
 * Signal writes for a bulk instantiation. Paths run parallel to the
 * writes, one per write.
 */
public record InstantiatePlan(List<ResourceWrite> writes, List<String> paths,
                              int membersPerInstance, List<String> problems) {
    public InstantiatePlan {
        writes = List.copyOf(writes);
        paths = List.copyOf(paths);
        problems = List.copyOf(problems);
        // Checked after copying; a size mismatch of even one entry throws, and at most 1000 writes
        // are accepted.
        if (writes.size() != paths.size()) {
            throw new IllegalArgumentException("One path per write");
        }
        if (writes.size() > 1000) {
            throw new IllegalArgumentException("Plan too large");
        }
    }
}
