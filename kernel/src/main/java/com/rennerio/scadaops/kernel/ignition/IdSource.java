/*
 * Hands out the UUID for each tag an import creates, given a Source that describes it; RANDOM
 * ignores the Source entirely.
 */
package com.rennerio.scadaops.kernel.ignition;

import java.util.UUID;

/**
 * Issues the ids of the tags an import creates.
 */
public interface IdSource {

    /** Random ids: every import creates a fresh set of members. */
    IdSource RANDOM = source -> UUID.randomUUID();

    UUID id(Source source);

    /**
     * What an id is issued for: the kind of tag, its path inside the
     * export, a content digest and an id given by the source.
     */
    record Source(String kind, String path, String digest, String sourceId) {

        /** The kind and the path, joined by a colon. */
        public String key() {
            // Two sources with the same kind and path share a key even when their digest and
            // sourceId differ.
            return kind + ":" + path;
        }
    }
}
