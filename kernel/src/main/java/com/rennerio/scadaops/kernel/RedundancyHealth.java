/*
 * Turns one Observation of this node's redundancy state into a single health check result.
 * evaluate() tries its checks in order of severity: arbiter reachability, lease consistency, the
 * peer, then mirror lag. The first check that finds a problem supplies the status and the message,
 * so only one problem is reported at a time. Each helper returns null when there is no problem and
 * a message otherwise, and the OK summary relies on the lease and peer checks having passed.
 */
package com.rennerio.scadaops.kernel;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * The health check of the redundant pair.
 * <p>
 * It is an error when the arbiter does not answer, when this node is fenced or acts as active without the live lease,
 * or when no node holds a live lease. It is a warning when the other node is missing or stale, or when checkpoints
 * written on the active node are slow to reach the arbiter.
 */
public final class RedundancyHealth {

    public static final String ID = "redundancy";
    public static final String RUNBOOK = "redundancy";

    static final String SUBJECT = "Redundant pair";

    /** Number of checkpoints waiting to be mirrored above which a warning is raised. */
    static final int MIRROR_PENDING_WARNING = 100;

    /** How long the mirror may run behind before the operator is told. */
    static final Duration MIRROR_LAG_WARNING = Duration.ofMinutes(2);

    private RedundancyHealth() {}

    /** Everything the check needs, taken at one instant so the verdict is internally consistent. */
    public record Observation(RedundancyNode.Status status, int pendingCheckpoints, Instant lastMirroredAt, Instant now) {}

    public static HealthMonitor.Check evaluate(Observation observation) {
        var status = observation.status();

        // Tested before anything else, so an unreachable arbiter is reported as this single error.
        if (!status.arbiterReachable()) {
            return check(HealthMonitor.Status.ERROR, "The arbiter (configuration database) does not answer; this node "
                + "can neither renew nor take the lease");
        }

        var lease = lease(status);
        if (lease != null) return check(HealthMonitor.Status.ERROR, lease);

        var peer = peer(status);
        if (peer != null) return check(HealthMonitor.Status.WARNING, peer);

        var mirror = mirror(observation);
        if (mirror != null) return check(HealthMonitor.Status.WARNING, mirror);

        return check(HealthMonitor.Status.OK, summary(status));
    }

    /** Null when the pair agrees on a single live active node, as described by this node's own records. */
    private static String lease(RedundancyNode.Status status) {
        var lease = status.lease();
        var self = status.config().nodeName();
        // holds is true only when the lease exists, is live and names this node.
        boolean holds = lease != null && lease.live() && status.nodeId().equals(lease.holder());

        // Fencing is reported before any lease comparison.
        if (status.role() == RedundancyNode.Role.FENCED) {
            return self + " is fenced: it lost the lease and refuses every write until it restarts";
        }
        if (status.role() == RedundancyNode.Role.ACTIVE && !holds) {
            return self + " acts as active but does not hold a live lease";
        }
        // Reached only when the node is ACTIVE and holds is true, so lease is not null here; an
        // active node at epoch 4 facing a lease at epoch 5 fails.
        if (status.role() == RedundancyNode.Role.ACTIVE && lease.epoch() != status.epoch()) {
            return self + " acts as active at epoch " + status.epoch()
                + " but the lease is at epoch " + lease.epoch();
        }
        // A node in any other role passes once some node holds a live lease.
        if (lease == null || !lease.live() || lease.holder() == null) {
            return "No node holds a live lease; no gateway of the pair is active";
        }
        return null;
    }

    /** Null when the other node is registered and sends heartbeats. */
    private static String peer(RedundancyNode.Status status) {
        var other = other(status.nodes(), status);
        // The peer is the first row whose id differs from this node's.
        if (other.isEmpty()) return "The other node has never registered with the arbiter";
        var peer = other.get();
        if (peer.stale()) {
            return "The other node " + peer.name() + " sends no heartbeat (last seen "
                + peer.lastSeen() + "); it cannot take over";
        }
        return null;
    }

    /** Null unless this node is active and checkpoints written here are slow to reach the arbiter. */
    private static String mirror(Observation observation) {
        // Lag is judged only on the active node.
        if (observation.status().role() != RedundancyNode.Role.ACTIVE) return null;
        int pending = observation.pendingCheckpoints();
        // More than 100 queued checkpoints raise a warning whatever their age.
        if (pending > MIRROR_PENDING_WARNING) {
            return pending + " checkpoints are waiting to be mirrored to the arbiter";
        }
        var last = observation.lastMirroredAt();
        // Below that limit, pending work warns once the last successful mirror is more than two
        // minutes old: last at 12:00:00 and now at 12:02:01 gives a warning. With no mirror yet
        // (null), no lag warning is raised.
        if (pending > 0 && last != null && last.plus(MIRROR_LAG_WARNING).isBefore(observation.now())) {
            return pending + " checkpoints are waiting; the last was mirrored at " + last;
        }
        return null;
    }

    private static String summary(RedundancyNode.Status status) {
        // orElseThrow and status.lease() cannot fail here, because peer() and lease() both
        // returned null before summary() is called.
        var peer = other(status.nodes(), status).orElseThrow();
        return status.config().nodeName() + " " + status.role() + ", "
            + peer.name() + " " + peer.role()
            + ", lease epoch " + status.lease().epoch();
    }

    private static Optional<RedundancyArbiter.NodeRow> other(List<RedundancyArbiter.NodeRow> nodes, RedundancyNode.Status status) {
        // With more than two rows, only the first other row is used.
        return nodes.stream().filter(n -> !n.id().equals(status.nodeId())).findFirst();
    }

    private static HealthMonitor.Check check(HealthMonitor.Status status, String message) {
        return HealthMonitor.check(ID, status, SUBJECT, message, RUNBOOK, List.of());
    }
}
