/*
 * Sets the contract for the shared store that both gateways of a pair use to elect one lease
 * holder. acquire() yields an epoch, and renew() and release() must quote the holder and that
 * epoch, so a node holding an outdated epoch can be refused. Heartbeats, node rows and events give
 * both nodes the same view of the pair and of its transition history.
 */
package com.rennerio.scadaops.kernel;

import java.time.Instant;
import java.util.List;
import java.util.OptionalLong;
import java.util.UUID;

/**
 * The shared arbiter through which the redundant pair decides which node holds the lease.
 */
public interface RedundancyArbiter {

    /** Prepares the arbiter's storage. */
    void migrate();

    /** Reads the current lease. */
    Lease lease();

    /** Tries to take the lease for {@code holder}. Returns the epoch when this node now holds the lease. */
    OptionalLong acquire(UUID holder, int leaseSeconds);

    /** Extends the lease held by {@code holder} at {@code epoch}; false when that is no longer possible. */
    boolean renew(UUID holder, long epoch, int leaseSeconds);

    /** Gives the lease up, naming the node it is handed over to. */
    void release(UUID holder, long epoch, UUID handover);

    /**
     * Each heartbeat carries this node's full row.
     */
    void heartbeat(NodeRow node);

    List<NodeRow> nodes(int staleSeconds);

    void event(String node, String event, long epoch, String detail);

    List<Event> events(int limit);

    /** The current lease. {@code holder} may be null when no node holds it. */
    record Lease(UUID holder, long epoch, boolean live, Instant expiresAt, UUID handover) {}

    /** A gateway in the pair. */
    record NodeRow(UUID id, String name, String preferredRole, String role, String url,
                   String version, Instant since, Instant lastSeen, boolean stale) {}

    /** One entry of the shared transition history. */
    record Event(Instant at, String node, String event, long epoch, String detail) {}
}
