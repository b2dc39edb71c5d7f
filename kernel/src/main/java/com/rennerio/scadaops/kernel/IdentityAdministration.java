/*
 * Replaces a stored principal under optimistic revision control, guarded by the identity-edit
 * permission and a standalone-ownership token. Every attempt is recorded in the durable audit as
 * an intent and an outcome. The intent is written before the change, so any attempt that passes
 * the first checks leaves a trail even if no outcome record can be written.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class IdentityAdministration {
    public static final NamespacedId EDIT = new NamespacedId("com.rennerio.scadaops/identities.edit");
    private final PostgresIdentityDirectory directory;
    private final SessionAuthority authority;
    private final StandaloneOwnership ownership;
    private final StandaloneOwnership.Token token;
    private final DurableAudit audit;

    public IdentityAdministration(PostgresIdentityDirectory directory, SessionAuthority authority,
                                  StandaloneOwnership ownership, StandaloneOwnership.Token token, DurableAudit audit) {
        this.directory = Objects.requireNonNull(directory);
        this.authority = Objects.requireNonNull(authority);
        this.ownership = Objects.requireNonNull(ownership);
        this.token = Objects.requireNonNull(token);
        this.audit = Objects.requireNonNull(audit);
    }

    /**
     * Permission and ownership are checked, then checked again after the intent record is written,
     * so the replace proceeds only if both still hold at that point; the policy revision read
     * before the intent is stamped on every event.
     */
    public void replace(Invocation invocation, UUID operation, long expectedRevision, IdentityDirectory.Principal next) {
        authority.authorize(invocation, "com.rennerio.scadaops.gateway", EDIT, next.id());
        ownership.require(token);
        long policy = authority.policyRevision(invocation);
        audit.append(event(invocation, operation, policy, next.id(), "intent", "accepted"));
        String failedOutcome = "denied";
        try {
            authority.authorize(invocation, "com.rennerio.scadaops.gateway", EDIT, next.id());
            ownership.require(token);
            failedOutcome = "indeterminate";
            // replace returns false when the stored revision differs from expectedRevision, and
            // that becomes CONFLICT.
            if (!directory.replace(expectedRevision, next)) {
                failedOutcome = "failed";
                throw new Failure(Failure.Code.CONFLICT, "Identity revision changed");
            }
            audit.append(event(invocation, operation, policy, next.id(), "outcome", "succeeded"));
        } catch (RuntimeException ex) {
            try {
                audit.append(event(invocation, operation, policy, next.id(), "outcome", failedOutcome));
            } catch (RuntimeException suppressed) {
                ex.addSuppressed(suppressed);
            }
            throw ex;
        }
    }

    private DurableAudit.Event event(Invocation i, UUID operation, long policy, UUID target, String phase, String outcome) {
        // Each event carries the ownership token's epoch and the target identity id alongside the
        // actor and correlation ids.
        return new DurableAudit.Event(operation, i.actorId(), i.correlationId(), EDIT, phase,
                outcome, token.epoch(), policy, Map.of("identityId", target.toString()));
    }
}
