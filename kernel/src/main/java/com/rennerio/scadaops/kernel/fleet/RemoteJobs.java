/*
 * Runs the fleet backup job against a peer gateway. backup calls Remote.backup through
 * TargetLocks.run, keyed by the target's id and name with the operation 'backup'. It turns the
 * answer or the failure into a TargetReceipt, passes that receipt to Rollouts.Recorder as an audit
 * record and returns it. A runtime failure of the backup or of the audit does not escape. encode
 * renders any receipt as a JSON object.
 */
package com.rennerio.scadaops.kernel.fleet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;

import java.time.Clock;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Fleet jobs on a peer gateway: a backup, run under the target's lock, recorded as a receipt and
 * audited. A target that takes no backup yields a {@code FAILED} receipt with the reason.
 */
public final class RemoteJobs implements FleetJobs {

    private static final System.Logger LOG = System.getLogger(RemoteJobs.class.getName());

    /** One job invocation against the peer, returning the action's output. */
    @FunctionalInterface
    public interface Remote {

        /**
         * Takes a backup on the peer, returning its summary ({@code backupId}, {@code digest},
         * {@code resourceCount}).
         */
        JsonNode backup(Invocation invocation, UUID targetId);
    }

    private final Remote remote;
    private final Rollouts.Recorder recorder;
    private final Clock clock;
    private final TargetLocks locks;

    /** Uses a fresh lock set. */
    public RemoteJobs(Remote remote, Rollouts.Recorder recorder, Clock clock) {
        this(remote, recorder, clock, new TargetLocks());
    }

    public RemoteJobs(Remote remote, Rollouts.Recorder recorder, Clock clock, TargetLocks locks) {
        this.locks = Objects.requireNonNull(locks);
        this.remote = Objects.requireNonNull(remote);
        this.recorder = Objects.requireNonNull(recorder);
        this.clock = Objects.requireNonNull(clock);
    }

    @Override
    public TargetReceipt backup(Invocation invocation, FleetTarget target, UUID rolloutId) {
        TargetReceipt receipt;
        try {
            JsonNode answer = locks.run(target.id(), target.name(), "backup",
                    () -> remote.backup(invocation, target.id()));
            // taken runs inside the try, so an answer without a backupId is caught below as a
            // Failure and yields the FAILED reason 'The target took no backup: the answer named no
            // backup'.
            receipt = receipt(target, TargetState.HEALTHY, taken(answer), rolloutId);
        } catch (Failure failure) {
            receipt = receipt(target, TargetState.FAILED,
                    "The target took no backup: " + failure.getMessage(), rolloutId);
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Backup of fleet target " + target.id() + " failed", ex);
            // Other failures keep their details in the log only; the receipt carries a fixed text.
            receipt = receipt(target, TargetState.FAILED,
                    "The target took no backup: unexpected error; see the gateway log", rolloutId);
        }
        // Audited after the receipt is decided, for success and failure alike.
        audit(invocation, receipt);
        return receipt;
    }

    private static String taken(JsonNode answer) {
        String id = answer.path("backupId").asText("");
        if (id.isEmpty()) {
            throw new Failure(Failure.Code.UNAVAILABLE, "the answer named no backup");
        }
        // Example: backupId b1, resourceCount 12 and digest d give 'Backup b1 taken: 12 resources,
        // digest d'; a missing resourceCount reads as 0.
        return "Backup " + id + " taken: " + answer.path("resourceCount").asInt()
                + " resources, digest " + answer.path("digest").asText("");
    }

    private TargetReceipt receipt(FleetTarget target, TargetState state, String reason, UUID rolloutId) {
        // A fresh random id and the clock's time; projectId, version, previousVersion and
        // planDigest are left null.
        return new TargetReceipt(UUID.randomUUID(), target.id(), null, null, null,
                state, reason, null, rolloutId, clock.instant());
    }

    private void audit(Invocation invocation, TargetReceipt receipt) {
        String reason = receipt.reason();
        if (receipt.rolloutId() != null) {
            // The rollout id is prefixed before the reason is clipped, so it is part of the
            // clipped text.
            reason = "rollout " + receipt.rolloutId() + ": " + reason;
        }
        try {
            // Auditing is best effort: a failed record is logged, the receipt still stands.
            recorder.record(invocation, RolloutBackups.BACKUP,
                    receipt.state() == TargetState.HEALTHY ? "succeeded" : "failed",
                    Map.of("resourceId", receipt.targetId().toString(),
                            "resourceType", "com.rennerio.scadaops.views/publishTarget",
                            "state", receipt.state().name(),
                            "reason", Rollouts.clip(reason)));
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Auditing a fleet backup failed", ex);
        }
    }

    /** A receipt rendered as JSON; a missing reason renders as an empty string. */
    public static ObjectNode encode(TargetReceipt receipt) {
        ObjectNode node = WireJson.object();
        node.put("id", receipt.id().toString());
        node.put("targetId", receipt.targetId().toString());
        node.put("projectId", receipt.projectId() == null ? null : receipt.projectId().toString());
        node.put("version", receipt.version());
        node.put("previousVersion", receipt.previousVersion());
        node.put("state", receipt.state().name());
        // projectId and rolloutId are null-checked before toString; version, previousVersion and
        // planDigest are written as given, so a null becomes a JSON null.
        node.put("reason", receipt.reason() == null ? "" : receipt.reason());
        node.put("planDigest", receipt.planDigest());
        node.put("rolloutId", receipt.rolloutId() == null ? null : receipt.rolloutId().toString());
        node.put("at", receipt.at().toString());
        return node;
    }
}
