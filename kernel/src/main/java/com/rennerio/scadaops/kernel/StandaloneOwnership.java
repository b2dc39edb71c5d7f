/*
 * Grants one process exclusive ownership of the installation by raising the epoch in the journal's
 * identity row and returning a Token that later calls must present. acquire authorizes the caller
 * and writes the next epoch, owned by this instance's random process id, between an intent and an
 * outcome audit record. require accepts only that exact Token and rechecks the session authority
 * and the row, so a later claim that moves the epoch or owner makes the Token stale.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Objects;

/**
 * Installation ownership for one standalone supervisor.
 *
 * <p>High-availability mode is rejected: it needs quorum and independently
 * verified actuator fencing. Ownership is recorded as an epoch and owner in the
 * journal's identity row and checked against it on every {@link #require}.
 */
public final class StandaloneOwnership {
  /**
   * Only STANDALONE is accepted; the constructor rejects HIGH_AVAILABILITY with UNSUPPORTED.
   */
  public enum Mode { STANDALONE, HIGH_AVAILABILITY }

  public static final NamespacedId ACQUIRE =
      new NamespacedId("com.rennerio.scadaops/ownership.acquire");

  private final SqliteActivationJournal journal;
  private final SessionAuthority authority;
  private final DurableAudit audit;
  /**
   * Random per instance and written as the row's owner, so require can tell whether this instance
   * still holds the row.
   */
  private final java.util.UUID process = java.util.UUID.randomUUID();
  private volatile Token active;

  public StandaloneOwnership(
      Mode mode, SqliteActivationJournal journal, SessionAuthority authority, DurableAudit audit) {
    if (mode != Mode.STANDALONE) {
      throw new Failure(
          Failure.Code.UNSUPPORTED,
          "HA ownership requires quorum and independently verified actuator fencing");
    }
    this.journal = Objects.requireNonNull(journal);
    this.authority = Objects.requireNonNull(authority);
    this.audit = Objects.requireNonNull(audit);
    // The intent and outcome records must go to the same journal whose identity row they describe.
    if (audit.journal() != journal) {
      throw new IllegalArgumentException("Ownership and audit must share critical journal");
    }
    if (!journal.installationId().equals(authority.installationId())) {
      throw new Failure(Failure.Code.PERMISSION_DENIED, "Installation audience mismatch");
    }
  }

  /**
   * Reference equality: true only for the exact journal and session authority instances this was
   * built with.
   */
  boolean belongsTo(SqliteActivationJournal value, SessionAuthority sessions) {
    return journal == value && authority == sessions;
  }

  public synchronized Token acquire(Invocation invocation) {
    authority.authorize(
        invocation, "com.rennerio.scadaops.gateway", ACQUIRE, null);
    // A second acquire on this instance fails before touching the journal, even for another actor.
    if (active != null) {
      throw new Failure(Failure.Code.CONFLICT, "This host already owns the installation");
    }
    long epoch = journal.atomic(c -> {
      // The flag lives on the journal, so another StandaloneOwnership over the same journal also
      // gets CONFLICT; it is set only once the update has run.
      if (journal.ownerClaimed) {
        throw new Failure(Failure.Code.CONFLICT, "Installation already claimed in this process");
      }
      long previous;
      try (Statement s = c.createStatement();
          ResultSet r = s.executeQuery("SELECT epoch FROM identity WHERE id=1")) {
        r.next();
        previous = r.getLong(1);
      }
      // Example: stored epoch 4 becomes 5; refusing MAX_VALUE keeps previous + 1 from wrapping to
      // a negative epoch.
      if (previous == Long.MAX_VALUE) {
        throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Ownership epoch exhausted");
      }
      long next = previous + 1;
      java.util.UUID operation = java.util.UUID.randomUUID();
      long revision = authority.policyRevision(invocation);
      // Intent is written before the update and outcome after it, both tagged with the new epoch
      // and one operation id.
      audit.append(new DurableAudit.Event(
          operation, invocation.actorId(), invocation.correlationId(), ACQUIRE,
          "intent", "accepted", next, revision, java.util.Map.of()));
      try (PreparedStatement s =
          c.prepareStatement("UPDATE identity SET epoch=?,owner=? WHERE id=1")) {
        s.setLong(1, next);
        s.setString(2, process.toString());
        s.executeUpdate();
      }
      audit.append(new DurableAudit.Event(
          operation, invocation.actorId(), invocation.correlationId(), ACQUIRE,
          "outcome", "succeeded", next, revision, java.util.Map.of()));
      journal.ownerClaimed = true;
      return next;
    });
    // The policy revision is read again here, after the journal block has returned.
    active = new Token(epoch, invocation.actorId(), authority.policyRevision(invocation));
    return active;
  }

  public void require(Token token) {
    // Identity comparison: only the Token from this instance's acquire passes; one from another
    // StandaloneOwnership never matches.
    if (token == null || token != active) {
      throw new Failure(Failure.Code.PERMISSION_DENIED, "Current ownership proof required");
    }
    // Uses the principal and revision captured at acquire, before the row is read.
    authority.requireOwner(token.principal, token.revision);
    journal.atomic(c -> {
      try (Statement s = c.createStatement();
          ResultSet r = s.executeQuery("SELECT epoch,owner FROM identity WHERE id=1")) {
        // Fails when the row is missing, its epoch differs from the token's, or its owner is not
        // this instance's process id.
        if (!r.next()
            || r.getLong(1) != token.epoch
            || !process.toString().equals(r.getString(2))) {
          throw new Failure(Failure.Code.PERMISSION_DENIED, "Stale ownership epoch");
        }
      }
      return null;
    });
  }

  /**
   * The private constructor means tokens come only from acquire; toString shows the epoch, not the
   * principal.
   */
  public final class Token {
    private final long epoch;
    private final long revision;
    private final java.util.UUID principal;
    private Token(long epoch, java.util.UUID principal, long revision) {
      this.epoch = epoch;
      this.principal = principal;
      this.revision = revision;
    }
    public long epoch() { return epoch; }
    @Override public String toString() { return "StandaloneOwnership[epoch=" + epoch + "]"; }
  }
}
