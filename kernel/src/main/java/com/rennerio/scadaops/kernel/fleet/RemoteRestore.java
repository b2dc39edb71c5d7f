/*
 * Wraps a remote target's backup operations for the fleet kernel. Listing and plan preview pass
 * straight through to Remote. Restore runs the remote call under the target lock and turns either
 * its answer or its failure into a TargetReceipt. That receipt goes to the receipts consumer first
 * and is then audited through the recorder, so a stored receipt never waits on the audit.
 */
package com.rennerio.scadaops.kernel.fleet;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;

import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Restores one named backup on one remote fleet target.
 *
 * <p>The outcome is kept as a {@link TargetReceipt} and audited as one event. A
 * failure on the remote or in the audit log never escapes {@link #restore}; it is
 * recorded in the receipt or logged instead.
 *
 * @see RemoteRestore.Remote
 * @see SiteRestore
 */
public final class RemoteRestore {

    /**
     * Logs the failures that restore and audit catch instead of rethrowing.
     */
    private static final System.Logger LOG = System.getLogger(RemoteRestore.class.getName());

    private final Remote remote;
    private final Consumer<TargetReceipt> receipts;
    private final Rollouts.Recorder recorder;
    private final TargetLocks locks;
    /**
     * Supplies the instant stamped on each receipt.
     */
    private final Clock clock;

    public RemoteRestore(Remote remote, Consumer<TargetReceipt> receipts,
            Rollouts.Recorder recorder, TargetLocks locks, Clock clock) {
        // Every collaborator is required up front, so a missing one fails at construction rather
        // than partway through a restore.
        this.remote = Objects.requireNonNull(remote);
        this.receipts = Objects.requireNonNull(receipts);
        this.recorder = Objects.requireNonNull(recorder);
        this.locks = Objects.requireNonNull(locks);
        this.clock = Objects.requireNonNull(clock);
    }

    /** List a target's backups, as served by the target itself. */
    public JsonNode backups(Invocation invocation, FleetTarget target) {
        // Only the target's id reaches the remote, and the remote's answer is returned unchanged.
        return remote.backups(invocation, target.id());
    }

    /**
     * Preview restoring {@code backupId} on a target: the remote's plan, passed
     * through as it arrives.
     */
    public JsonNode plan(Invocation invocation, FleetTarget target, UUID backupId) {
        // backupId is checked here, so a null one fails before the remote is called; the plan is
        // returned unchanged.
        return remote.plan(invocation, target.id(), Objects.requireNonNull(backupId));
    }

    /**
     * Restore {@code backupId} on one target, synchronously, then store and audit
     * the resulting receipt.
     */
    public TargetReceipt restore(Invocation invocation, FleetTarget target, UUID backupId,
            String planDigest) {
        // This check sits before the try, so a null backupId throws to the caller instead of
        // becoming a FAILED receipt.
        Objects.requireNonNull(backupId);
        TargetReceipt receipt;
        try {
            // Serialized per target through the target locks.
            JsonNode result = locks.run(target.id(), target.name(), "restore",
                    () -> remote.restore(invocation, target.id(), backupId, planDigest));
            // ROLLED_BACK is the success state for a restore, and audit maps it, and only it, to
            // succeeded.
            receipt = receipt(target, TargetState.ROLLED_BACK,
                    restored(backupId, result), planDigest);
        } catch (Failure failure) {
            // Surface the remote's own reason in the receipt.
            receipt = receipt(target, TargetState.FAILED,
                    "The target did not restore backup " + backupId + ": " + failure.getMessage(),
                    planDigest);
        } catch (RuntimeException ex) {
            // An unexpected throw must not skip the receipt, or the audit below
            // would describe a restore that never got recorded.
            LOG.log(System.Logger.Level.WARNING, "Restore of fleet target " + target.id() + " failed", ex);
            receipt = receipt(target, TargetState.FAILED,
                    "The target did not restore backup " + backupId + ": unexpected error; see the log",
                    planDigest);
        }
        // The receipt is stored before it is audited, so an audit failure, which audit logs and
        // swallows, cannot lose the receipt.
        receipts.accept(receipt);
        audit(invocation, receipt);
        return receipt;
    }

    /** The receipt reason for a completed restore, written to be read later. */
    private static String restored(UUID backupId, JsonNode result) {
        String restored = "restored backup " + backupId;
        // Jackson's path returns a missing node for an absent field, so absent counts read as 0,
        // an absent notRetired has size 0, and an absent beforeBackupId reads as empty, which
        // drops the before-restore part.
        String before = result.path("beforeBackupId").asText("");
        String changed = result.path("created").asInt() + " created, "
                + result.path("changed").asInt() + " changed, "
                + result.path("retired").asInt() + " retired";
        String notRetired = result.path("notRetired").size() == 0 ? ""
                : "; " + result.path("notRetired").size() + " still referenced and not retired";
        String undo = before.isEmpty() ? ""
                : "; before-restore backup " + before;
        // For example, created 2, changed 1, retired 0, a notRetired list of one entry and
        // beforeBackupId b give "restored backup <id>: 2 created, 1 changed, 0 retired; 1 still
        // referenced and not retired; before-restore backup b".
        return restored + ": " + changed + notRetired + undo;
    }

    private TargetReceipt receipt(FleetTarget target, TargetState state, String reason, String planDigest) {
        // The plan digest the operator reviewed, trimmed and capped at 128 characters.
        String digest = planDigest == null || planDigest.isBlank() ? null : planDigest.trim();
        // For example, a null or blank digest is kept as null, "  abc  " becomes abc, and a
        // 200-character digest keeps only its first 128 characters.
        if (digest != null && digest.length() > 128) {
            digest = digest.substring(0, 128);
        }
        // Each receipt gets a fresh random id, the reason passes through Rollouts.clip, and the
        // other null components are left unset for restores.
        return new TargetReceipt(UUID.randomUUID(), target.id(), null, null, null,
                state, Rollouts.clip(reason), digest, null, clock.instant());
    }

    private void audit(Invocation invocation, TargetReceipt receipt) {
        try {
            // A LinkedHashMap keeps the details in insertion order when the recorder reads them.
            Map<String, String> details = new LinkedHashMap<>();
            details.put("resourceId", receipt.targetId().toString());
            details.put("resourceType", "com.rennerio.scadaops.views/publishTarget");
            details.put("state", receipt.state().name());
            // The key is added only when the receipt kept a digest, so a null digest leaves the
            // key out rather than storing a null value.
            if (receipt.planDigest() != null) {
                details.put("planDigest", receipt.planDigest());
            }
            details.put("reason", Rollouts.clip("target " + receipt.targetId() + ": " + receipt.reason()));
            // The outcome is succeeded only for ROLLED_BACK, so every FAILED receipt, whatever its
            // cause, is audited as failed.
            recorder.record(invocation, SiteRestore.RESTORE,
                    receipt.state() == TargetState.ROLLED_BACK ? "succeeded" : "failed", details);
        } catch (RuntimeException ex) {
            // Swallowed after logging, because the receipt is already stored and restore must
            // still return it.
            LOG.log(System.Logger.Level.WARNING, "Auditing a fleet restore failed", ex);
        }
    }

    /** How the client reaches a target's backup operations. */
    public interface Remote {

        /** The target's backup list. */
        JsonNode backups(Invocation invocation, UUID targetId);

        /** The target's plan for restoring one backup. */
        JsonNode plan(Invocation invocation, UUID targetId, UUID backupId);

        /**
         * Restore one backup on the target. {@code planDigest} names the plan the
         * operator reviewed and may be null. Returns the remote's answer.
         */
        JsonNode restore(Invocation invocation, UUID targetId, UUID backupId, String planDigest);
    }
}
