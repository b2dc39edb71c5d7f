/*
 * Declares the contract for writes made on behalf of a person through a named channel. It carries
 * identifiers for its family, its service and WRITE_AS_USER, a constant status text
 * PENDING_APPROVAL, and a MAX_CHANNEL length. Only write must be implemented. The refused hook
 * does nothing by default, and mayWrite denies by default.
 */
package com.rennerio.scadaops.sdk.signals;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.List;
import java.util.UUID;

/**
 * Writes attributed to an individual person, kept separate from {@link SignalProvider#WRITE}.
 */
public interface PersonWrites {
    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/person-writes");
    NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.commands/person-writes");

    NamespacedId WRITE_AS_USER = new NamespacedId("com.rennerio.scadaops/signals.write-as-user");

    String PENDING_APPROVAL = "PENDING_APPROVAL";

    /** Maximum channel length. */
    int MAX_CHANNEL = 200;

    /**
     * Performs the requested writes on behalf of the given person through the given channel.
     */
    List<SignalProvider.WriteResult> write(Invocation invocation, UUID personId, String channel,
            List<SignalProvider.WriteRequest> requests);

    /**
     * Records a refused write. The default does nothing.
     */
    default void refused(Invocation invocation, String channel, String account, UUID userId,
            String path, String reason) {
    }

    /**
     * Whether the user may currently write {@code signal} through this surface. This is advisory
     * only. The default denies everything.
     */
    default boolean mayWrite(Invocation invocation, UUID userId, SignalProvider.SignalId signal) {
        // Returns false for every argument, so an implementation that does not override this
        // reports that no user may write any signal.
        return false;
    }
}
