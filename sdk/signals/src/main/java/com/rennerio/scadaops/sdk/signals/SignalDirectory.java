/*
 * Declares a lookup from signal identities to their provider identities for one invocation, with a
 * MAX_IDS constant of 10,000.
 */
package com.rennerio.scadaops.sdk.signals;

import com.rennerio.scadaops.sdk.Invocation;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/** Bounded runtime directory from signal identity to its provider identity. */
public interface SignalDirectory {
    int MAX_IDS = 10_000;

    Map<UUID, UUID> providersOf(Invocation invocation, Collection<UUID> signalIds);
}
