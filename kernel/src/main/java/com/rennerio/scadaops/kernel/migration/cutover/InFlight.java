/*
 * Declares how writes held during a cutover are looked up by command id and then resolved one at a
 * time, either by discarding them or by replaying them. Every call takes the caller's Invocation,
 * and items returned by list are passed back, along with a note, to discard or replay.
 */
package com.rennerio.scadaops.kernel.migration.cutover;

import com.rennerio.scadaops.sdk.Invocation;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Writes held in flight during a cutover, each of which is either replayed or discarded.
 */
public interface InFlight {

    /** What kind of write the {@link Item} is. */
    enum Kind { PENDING_APPROVAL, UNRECONCILED }

    /** The resolution chosen for one held write. */
    enum Resolution { DISCARD, REPLAY }

    /**
     * One held write. {@code commandId} is the key to act on; {@code state} is free text.
     */
    record Item(Kind kind, UUID commandId, UUID signal, String path, String state, Instant at) {
        /**
         * Only kind and commandId are required; signal, path, state and at may be null.
         */
        public Item {
            Objects.requireNonNull(kind);
            Objects.requireNonNull(commandId);
        }
    }

    /** The writes held for the given ids. */
    List<Item> list(Invocation invocation, Set<UUID> commandIds);

    /** Drops one held write. */
    void discard(Invocation invocation, Item item, String note);

    /** Replays one held write and returns an id for the replay. */
    UUID replay(Invocation invocation, Item item, String note);
}
