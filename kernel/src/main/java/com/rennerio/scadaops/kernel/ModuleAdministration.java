/*
 * Keeps the gateway's package inventory, publisher trust enrollments and publisher approver policy
 * in tables reached through the shared activation journal, and records each changing request as an
 * idempotent administrative operation. Mutating methods follow one path: authorize, call begin to
 * either replay a prior SUCCEEDED receipt or insert an INTENT row with an intent audit event,
 * write the table inside journal.atomic, then call finish to store SUCCEEDED and the receipt. Any
 * runtime failure after begin goes through indeterminate. Every stored row holds a canonical JSON
 * payload plus its digest, and readers recompute the digest and cross-check indexed columns,
 * raising an integrity failure on any mismatch. This instance is also the PublisherTrust given to
 * the package verifier, so package checks resolve publisher keys through require.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleDescriptor;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ReleaseVersion;
import com.rennerio.scadaops.sdk.VersionRange;

import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/** Authoritative transactional publisher trust and package inventory. */
public final class ModuleAdministration implements PublisherTrust {
    /**
     * READ guards inventory, approver and receipt reads, while INSTALL, REMOVE and TRUST guard
     * stage, remove and publisher or approver changes.
     */
    public static final NamespacedId READ = new NamespacedId("com.rennerio.scadaops/modules.read");
    public static final NamespacedId INSTALL = new NamespacedId("com.rennerio.scadaops/modules.install");

    public static final NamespacedId REMOVE = new NamespacedId("com.rennerio.scadaops/modules.remove");
    public static final NamespacedId TRUST = new NamespacedId("com.rennerio.scadaops/modules.trust");

    private final SqliteActivationJournal journal;

    private final SessionAuthority authority;

    private final DurableAudit audit;

    private final StandaloneOwnership ownership;

    /**
     * Presented to ownership.require on every authorize call, and its epoch is stamped on every
     * audit event this class writes.
     */
    private final StandaloneOwnership.Token token;

    private final PackageRepository packages;

    public ModuleAdministration(SqliteActivationJournal journal, SessionAuthority authority, DurableAudit audit,
                                StandaloneOwnership ownership, StandaloneOwnership.Token token,
                                Path packageRoot, Clock clock) throws IOException {
        this.journal = journal;
        this.authority = authority;
        this.audit = audit;
        this.ownership = ownership;
        this.token = token;
        // Reference identity check: the audit must be bound to this exact journal instance, and
        // the ownership must belong to this journal and authority, or construction fails before
        // the package repository is created.
        if (audit.journal() != journal || !ownership.belongsTo(journal, authority)) {
            throw new IllegalArgumentException("Management must share ownership/journal");
        }
        // The verifier receives this instance as its PublisherTrust, so signature checks during
        // install and open look up enrollments through require.
        this.packages = new PackageRepository(packageRoot, new ProductionPackageVerifier(
                this, clock, ProductionPackageVerifier.Limits.defaults(),
                GatewayVersion.SDK, GatewayVersion.HOST));
    }

    public PackageRepository packages() {
        return packages;
    }

    /**
     * installed is false for a dormant row left by remove, whose record is kept rather than
     * deleted.
     */
    public record Installed(Digest digest, String moduleId, String version, boolean installed) {}

    public List<Installed> inventory(Invocation invocation) {
        authorize(invocation, READ);
        return inventory();
    }

    /**
     * Unauthorized overload used internally by stage, remove and requireInstalled, which have
     * already authorized or do not need a principal.
     */
    List<Installed> inventory() {
        return journal.atomic(c -> {
            ArrayList<Installed> entries = new ArrayList<>();
            try (Statement s = c.createStatement(); ResultSet rows =
                    s.executeQuery("SELECT * FROM module_inventory ORDER BY module_id,digest")) {
                while (rows.next()) {
                    JsonNode n = CanonicalJson.object(rows.getString("payload"));
                    // A row is accepted only if its payload hashes to payload_digest and the
                    // payload's digest, moduleId and installed flag agree with the indexed
                    // columns, with an installed column of 1 pairing with JSON true.
                    if (!CanonicalJson.digestObject(n.toString()).hex().equals(rows.getString("payload_digest"))
                            || !n.path("digest").asText().equals(rows.getString("digest"))
                            || !n.path("moduleId").asText().equals(rows.getString("module_id"))
                            || !n.path("installed").isBoolean()
                            || n.path("installed").asBoolean() != (rows.getInt("installed") == 1)) corrupt();
                    // version has no column of its own, so it is taken from the checked payload.
                    entries.add(new Installed(new Digest(rows.getString("digest")),
                            rows.getString("module_id"), n.path("version").asText(), rows.getInt("installed") == 1));
                    // The check runs after add, so the 1,001st row fails, while stage refuses new
                    // digests once 1,000 rows exist.
                    if (entries.size() > 1_000) throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                            "Foundation inventory limit reached");
                }
            }
            return List.copyOf(entries);
        });
    }

    /**
     * An unknown key is PERMISSION_DENIED. A stored row whose payload digest, revision column or
     * embedded public key disagrees is treated as corruption rather than as a missing publisher.
     */
    @Override
    public PublisherTrust.Enrollment require(Digest keyId) {
        return journal.atomic(c -> {
            JsonNode n; try (PreparedStatement s = c.prepareStatement(
                    "SELECT revision,payload,digest FROM publisher WHERE key_id=?")) {
                s.setString(1, keyId.hex());
                try (ResultSet r = s.executeQuery()) {
                    if (!r.next()) throw new Failure(Failure.Code.PERMISSION_DENIED, "Unknown publisher");
                    n = CanonicalJson.object(r.getString(2));
                    // The revision column must equal the revision inside the payload, since both
                    // are written together by every upsert below.
                    if (!CanonicalJson.digestObject(n.toString()).hex().equals(r.getString(3))
                            || r.getLong(1) != n.path("revision").asLong()) corrupt();
                }
            }
            PublisherTrust.Enrollment decoded = decodeEnrollment(n);
            // Recomputing the key id from the decoded public key ties the row's key_id to the key
            // material it actually stores.
            if (!PublisherTrust.keyId(decoded.publicKey()).equals(keyId)) corrupt();
            return decoded;
        });
    }

    public record Publisher(Digest keyId, long revision, PublisherTrust.Enrollment enrollment) {}

    /**
     * Lists enrollments in key order, decoding each through require so the same integrity checks
     * apply. More than 1,000 rows fails with CAPACITY_EXHAUSTED.
     */
    public List<Publisher> publishers() {
        return journal.atomic(c -> {
            ArrayList<Publisher> result = new ArrayList<>();
            try (Statement s = c.createStatement(); ResultSet r = s.executeQuery(
                    "SELECT key_id,revision FROM publisher ORDER BY key_id")) {
                while (r.next()) {
                    Digest keyId = new Digest(r.getString(1));
                    result.add(new Publisher(keyId, r.getLong(2), require(keyId)));
                    if (result.size() > 1_000) throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                            "Publisher limit reached");
                }
            }
            return List.copyOf(result);
        });
    }

    /**
     * Loads the whole list and filters it, so any corrupt row fails the lookup even for an
     * unrelated key.
     */
    public Optional<Publisher> publisher(Digest keyId) {
        return publishers().stream().filter(p -> p.keyId().equals(keyId)).findFirst();
    }

    public PublisherApprovals.Policy approvers() {
        return journal.atomic(c -> {
            try (Statement s = c.createStatement(); ResultSet r = s.executeQuery(
                    "SELECT revision,payload,digest FROM publisher_approvers")) {
                // No row means no policy has been configured. Only the first row is read, and
                // configureApprovers always writes id 1.
                if (!r.next()) return PublisherApprovals.NONE;
                if (!PublisherApprovals.digest(r.getString(2)).hex()
                        .equals(r.getString(3))) corrupt();
                PublisherApprovals.Policy policy = PublisherApprovals
                        .decode(r.getString(2));
                // The stored revision column must match the revision decoded from the payload.
                if (policy.revision() != r.getLong(1)) corrupt();
                return policy;
            }
        });
    }

    public PublisherApprovals.Policy approvers(Invocation i) {
        authorize(i, READ);
        return approvers();
    }

    /**
     * The first configuration needs IdentityAdministration.EDIT and the owner flag. Later changes
     * need TRUST and must carry approvals that PublisherApprovals.verify accepts against the
     * current policy. Example: current revision 3 with expected 3 parses the new policy as
     * revision 4.
     */
    public synchronized String configureApprovers(Invocation i, UUID operation,
            long expected, JsonNode request, List<PublisherApprovals.Approval> approvals,
            UUID installation, boolean owner) {
        PublisherApprovals.Policy current = approvers();
        NamespacedId action = current.configured() ? TRUST : IdentityAdministration.EDIT;
        authorize(i, action);
        if (!current.configured() && !owner) {
            throw new Failure(Failure.Code.PERMISSION_DENIED,
                    "The installation owner configures the first approvers");
        }
        // Checked before the ticket is begun and again inside the transaction, so the write is
        // based on the revision read in the same atomic block.
        if (expected != current.revision()) {
            throw new Failure(Failure.Code.CONFLICT, "Approver revision changed");
        }
        List<String> approvedBy = current.configured() ? PublisherApprovals
                .verify(current, installation, request, approvals) : List.of();
        PublisherApprovals.Policy next = PublisherApprovals.parse(expected + 1, request);
        String payload = PublisherApprovals.encode(next);
        // The request digest covers both the new policy and the approver list, so reusing an
        // operation id with different approvals conflicts in begin.
        Ticket ticket = begin(i, operation, action, CanonicalJson.encode(Map.of(
                "approvers", CanonicalJson.object(payload),
                "approvedBy", String.join(",", approvedBy))));
        // A matching SUCCEEDED operation returns its stored receipt and writes nothing.
        if (ticket.replayed() != null) return ticket.replayed();
        try {
            return journal.atomic(c -> {
                if (approvers().revision() != expected) throw new Failure(
                        Failure.Code.CONFLICT, "Approver revision changed");
                try (PreparedStatement s = c.prepareStatement(
                        "INSERT INTO publisher_approvers VALUES(1,?,?,?) ON CONFLICT(id) "
                                + "DO UPDATE SET revision=excluded.revision,"
                                + "payload=excluded.payload,digest=excluded.digest")) {
                    s.setLong(1, next.revision());
                    s.setString(2, payload);
                    s.setString(3, PublisherApprovals.digest(payload).hex());
                    s.executeUpdate();
                }
                return finish(i, ticket, payload);
            });
        } catch (RuntimeException ex) {
            indeterminate(i, ticket, ex);
            throw ex;
        }
    }

    /**
     * Passes a null request, so it succeeds only while no approver policy is configured.
     */
    public synchronized String enroll(Invocation i, UUID operation, long expected,
                                      PublisherTrust.Enrollment enrollment) {
        return enroll(i, operation, expected, enrollment, null, List.of(), null);
    }

    public synchronized String enroll(Invocation i, UUID operation, long expected,
                                      PublisherTrust.Enrollment enrollment,
                                      JsonNode request, List<PublisherApprovals.Approval>
            approvals, UUID installation) {
        authorize(i, TRUST);
        PublisherApprovals.Policy policy = approvers();
        List<String> approvedBy = List.of();
        if (policy.configured()) {
            if (request == null) throw new Failure(Failure.Code.PERMISSION_DENIED,
                    "Publisher trust needs approvals from the approvers");
            approvedBy = PublisherApprovals.verify(policy, installation, request, approvals);
        }
        // expected must be a non-negative revision that can be incremented, so Long.MAX_VALUE is
        // refused, and the enrollment must name 1 to 1,000 modules.
        if (expected < 0 || expected == Long.MAX_VALUE || enrollment.moduleIds().isEmpty()
                || enrollment.moduleIds().size() > 1_000) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid publisher revision or modules");
        // A ModuleDescriptor is built and discarded for each id, so any id its constructor rejects
        // fails the enrollment before anything is written.
        for (String id : enrollment.moduleIds()) new ModuleDescriptor(id, GatewayVersion.SDK,
                new VersionRange(GatewayVersion.SDK, new ReleaseVersion(
                        GatewayVersion.SDK.major(), GatewayVersion.SDK.minor() + 1, 0)),
                List.of(), Set.of(), List.of());
        // The payload is round-tripped through decodeEnrollment, so an enrollment that readers
        // would reject is never stored.
        String payload = encodeEnrollment(enrollment, expected + 1);
        decodeEnrollment(CanonicalJson.object(payload));
        Digest key = PublisherTrust.keyId(enrollment.publicKey());
        Ticket ticket = begin(i, operation, TRUST, CanonicalJson.encode(Map.of(
                "keyId", key.hex(), "expected", Long.toString(expected),
                "enrollment", CanonicalJson.object(payload),
                "approvedBy", String.join(",", approvedBy))));
        if (ticket.replayed() != null) return ticket.replayed();
        try {
            return journal.atomic(c -> {
                // Authorization is checked again inside the transaction, because the earlier
                // checks ran before begin committed.
                authorize(i, TRUST);
                long current = 0; try (PreparedStatement s = c.prepareStatement(
                        "SELECT revision FROM publisher WHERE key_id=?")) {
                    s.setString(1, key.hex());
                    try (ResultSet r = s.executeQuery()) {
                        if (r.next()) {
                            // An existing row is decoded through require, so a corrupted record
                            // fails the update instead of being overwritten.
                            current = r.getLong(1); require(key); // Integrity test.
                        }
                    }
                }
                // expected 0 creates a key that has no row. Otherwise expected must equal the
                // stored revision; for example, stored revision 2 with expected 2 writes revision
                // 3.
                if (current != expected) throw new Failure(Failure.Code.CONFLICT,
                        "Publisher revision changed");
                try (PreparedStatement s = c.prepareStatement(
                        "INSERT INTO publisher VALUES(?,?,?,?) ON CONFLICT(key_id) DO UPDATE SET "
                                + "revision=excluded.revision,payload=excluded.payload,digest=excluded.digest")) {
                    s.setString(1, key.hex()); s.setLong(2, expected + 1); s.setString(3, payload);
                    s.setString(4, CanonicalJson.digestObject(payload).hex()); s.executeUpdate();
                }
                return finish(i, ticket, CanonicalJson.encode(Map.of(
                        "keyId", key.hex(), "revision", Long.toString(expected + 1))));
            });
        } catch (RuntimeException ex) { indeterminate(i, ticket, ex); throw ex; }
    }

    /**
     * Copies the package into the repository, opens it verified, and upserts an installed
     * inventory row keyed by digest, using the descriptor's module id and version.
     */
    public synchronized String stage(Invocation i, UUID operation, Path source,
                                     Digest digest) throws IOException {
        authorize(i, INSTALL);
        Ticket ticket = begin(i, operation, INSTALL,
                CanonicalJson.encode(Map.of("digest", digest.hex())));
        if (ticket.replayed() != null) return ticket.replayed();
        try {
            // The limit is 1,000 distinct digests. Restaging a digest already present, installed
            // or dormant, is still allowed at the limit.
            if (inventory().size() >= 1_000 && inventory().stream()
                    .noneMatch(x -> x.digest().equals(digest))) throw new Failure(
                    Failure.Code.CAPACITY_EXHAUSTED, "Foundation inventory limit reached");
            // Authorization is checked again after the copy, which may take a while.
            packages.install(source, digest); authorize(i, INSTALL);
            // The verified package stays open until the inventory transaction returns, and
            // try-with-resources closes it on every path.
            try (ProductionPackageVerifier.VerifiedPackage verified = packages.open(digest)) {
                ModuleDescriptor d = verified.descriptor();
                String payload = CanonicalJson.canonicalObject(CanonicalJson.encode(Map.of(
                        "digest", digest.hex(), "moduleId", d.id(),
                        "version", d.version().toString(), "installed", true)));
                return journal.atomic(c -> {
                    authorize(i, INSTALL);
                    // A conflict on digest revives a dormant row by setting installed back to 1
                    // and replacing its payload and payload digest.
                    try (PreparedStatement s = c.prepareStatement(
                            "INSERT INTO module_inventory VALUES(?,?,1,?,?) ON CONFLICT(digest) "
                                    + "DO UPDATE SET installed=1,payload=excluded.payload,"
                                    + "payload_digest=excluded.payload_digest")) {
                        s.setString(1, digest.hex()); s.setString(2, d.id());
                        s.setString(3, payload);
                        s.setString(4, CanonicalJson.digestObject(payload).hex());
                        s.executeUpdate();
                    }
                    return finish(i, ticket, payload);
                });
            }
        } catch (IOException | RuntimeException ex) { indeterminate(i, ticket, ex); throw ex; }
    }

    /** Enrolls a bundled first-party publisher key for the given modules. */
    public synchronized boolean enrollBundled(Invocation i, PublicKey key, Set<String> moduleIds,
                                               Clock clock) {
        // Requires ACTIVATE instead of TRUST and uses no operation ticket or approver check. It
        // cannot be replayed by id and appends only an outcome event.
        authority.authorize(i, "com.rennerio.scadaops.gateway", LiveActivationCoordinator.ACTIVATE, null);
        ownership.require(token); audit.verify();
        // An empty module set writes nothing and reports false.
        if (moduleIds.isEmpty()) return false;
        Digest keyId = PublisherTrust.keyId(key);
        Instant now = clock.instant();
        return journal.atomic(c -> {
            long current = 0; PublisherTrust.Enrollment existing = null;
            try (PreparedStatement s = c.prepareStatement(
                    "SELECT revision FROM publisher WHERE key_id=?")) {
                s.setString(1, keyId.hex());
                try (ResultSet r = s.executeQuery()) {
                    if (r.next()) { current = r.getLong(1); existing = require(keyId); }
                }
            }
            // The TreeSet copy sorts and removes duplicates before any merge with the existing
            // modules.
            Set<String> ids = new TreeSet<>(moduleIds);
            if (existing != null) {
                // A revoked key is never re-enabled here.
                if (existing.revoked()) return false;
                // No write is needed when the enrollment already covers every requested module,
                // has started, and stays valid more than 30 days past now. Example: validUntil at
                // now plus 31 days skips, and now plus 20 days refreshes.
                if (existing.moduleIds().containsAll(ids) && existing.validFrom().isBefore(now)
                        && existing.validUntil().isAfter(now.plus(Duration.ofDays(30)))) return false;
                // Otherwise the union keeps previously enrolled modules, and the validity window
                // is renewed.
                ids.addAll(existing.moduleIds());
            }
            // The new window starts one day before now and runs 3650 days past it.
            PublisherTrust.Enrollment enrollment = new PublisherTrust.Enrollment(
                    key, now.minus(Duration.ofDays(1)), now.plus(Duration.ofDays(3650)),
                    false, Set.copyOf(ids));
            String payload = encodeEnrollment(enrollment, current + 1);
            try (PreparedStatement s = c.prepareStatement("INSERT INTO publisher VALUES(?,?,?,?) "
                    + "ON CONFLICT(key_id) DO UPDATE SET revision=excluded.revision,payload=excluded.payload,digest=excluded.digest")) {
                s.setString(1, keyId.hex()); s.setLong(2, current + 1); s.setString(3, payload);
                s.setString(4, CanonicalJson.digestObject(payload).hex()); s.executeUpdate();
            }
            // No ticket exists here, so the event gets a fresh random id and carries the key id as
            // its planDigest.
            audit.append(new DurableAudit.Event(UUID.randomUUID(), i.actorId(), i.correlationId(),
                    TRUST, "outcome", "succeeded", token.epoch(), authority.policyRevision(i),
                    Map.of("reason", "bundled-first-party-publisher", "planDigest", keyId.hex())));
            return true;
        });
    }

    /** Blocks activation when a package is not installed or is dormant from a prior removal. */
    public synchronized void requireInstalled(ActivationPlan plan) {
        // Each plan entry must match a row that is installed with both the same module id and the
        // same digest. A dormant row, or the same module at another digest, fails with CONFLICT.
        List<Installed> installed = inventory();
        for (Map.Entry<String, Digest> p : plan.packages().entrySet()) {
            if (installed.stream().noneMatch(x -> x.installed() && x.moduleId().equals(p.getKey())
                    && x.digest().equals(p.getValue()))) throw new Failure(Failure.Code.CONFLICT,
                    "Deployment package is not installed");
        }
    }

    /**
     * Marks the inventory row dormant instead of deleting it, so a later stage of the same digest
     * can revive it.
     */
    public synchronized String remove(Invocation i, UUID operation, Digest digest) {
        authorize(i, REMOVE);
        Ticket ticket = begin(i, operation, REMOVE,
                CanonicalJson.encode(Map.of("digest", digest.hex())));
        if (ticket.replayed() != null) return ticket.replayed();
        try {
            return journal.atomic(c -> {
                authorize(i, REMOVE);
                // Refused while any worker job for this digest is in the RUNNING state.
                try (PreparedStatement pending = c.prepareStatement(
                        "SELECT 1 FROM worker_job WHERE package_digest=? AND state='RUNNING'")) {
                    pending.setString(1, digest.hex());
                    try (ResultSet row = pending.executeQuery()) {
                        if (row.next()) throw new Failure(Failure.Code.CONFLICT,
                                "Package has a running or unreconciled worker job");
                    }
                }
                // Also refused while the active plan selects the digest, or while any journal
                // entry in PREPARED, QUIESCED or BLOCKED references it.
                if (journal.active().map(a -> a.plan().packages().containsValue(digest)).orElse(false)
                        || journal.entries().stream().anyMatch(a ->
                        Set.of(SqliteActivationJournal.State.PREPARED, SqliteActivationJournal.
                                State.QUIESCED, SqliteActivationJournal.State.BLOCKED)
                                .contains(a.state()) && a.plan().packages().containsValue(digest))) {
                    throw new Failure(Failure.Code.CONFLICT,
                            "Package is selected or pending; commit a valid deactivation plan first");
                }
                // A digest that is already dormant is still found and rewritten with installed
                // false. NOT_FOUND occurs only when no row exists at all.
                Installed item = inventory().stream().filter(m -> m.digest().equals(digest)).findFirst()
                        .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Package is not installed"));
                String payload = CanonicalJson.canonicalObject(CanonicalJson.encode(Map.of(
                        "digest", digest.hex(), "moduleId", item.moduleId(),
                        "version", item.version(), "installed", false)));
                try (PreparedStatement s = c.prepareStatement(
                        "UPDATE module_inventory SET installed=0,payload=?,payload_digest=? WHERE digest=?")) {
                    s.setString(1, payload); s.setString(2, CanonicalJson.digestObject(payload).hex());
                    s.setString(3, digest.hex()); s.executeUpdate();
                }
                // The receipt states that the package data was kept.
                return finish(i, ticket, CanonicalJson.encode(Map.of(
                        "digest", digest.hex(), "installed", false, "dataPreserved", true)));
            });
        } catch (RuntimeException ex) { indeterminate(i, ticket, ex); throw ex; }
    }

    /**
     * Reports the stored action, state and receipt for an operation id. The receipt is empty while
     * the state is INTENT or INDETERMINATE, because only finish fills that column.
     */
    public String receipt(Invocation i, UUID operation) {
        authorize(i, READ);
        return journal.atomic(c -> {
            try (PreparedStatement s = c.prepareStatement(
                    "SELECT action,state,receipt FROM administration WHERE operation=?")) {
                s.setString(1, operation.toString());
                try (ResultSet r = s.executeQuery()) {
                    if (!r.next()) throw new Failure(Failure.Code.NOT_FOUND, "Operation unknown");
                    return CanonicalJson.encode(Map.of("action", r.getString(1), "state", r.getString(2),
                            "receipt", Objects.toString(r.getString(3), "")));
                }
            }
        });
    }

    /**
     * digest is the request digest and policy the authority's policy revision taken at begin.
     * replayed is non-null only when a prior SUCCEEDED record matched.
     */
    record Ticket(UUID operation, NamespacedId action, Digest digest, long policy, String replayed) {}

    private Ticket begin(Invocation i, UUID operation, NamespacedId action, String request) {
        // The digest binds the actor to the canonical request, so the same operation id sent by
        // another actor or with other parameters is a CONFLICT.
        Digest digest = CanonicalJson.digestObject(CanonicalJson.encode(Map.of(
                "principal", i.actorId().toString(), "request", CanonicalJson.object(request))));
        long policy = authority.policyRevision(i);
        return journal.atomic(c -> {
            authorize(i, action);
            try (PreparedStatement s = c.prepareStatement(
                    "SELECT action,request_digest,state,receipt FROM administration WHERE operation=?")) {
                s.setString(1, operation.toString());
                try (ResultSet r = s.executeQuery()) {
                    // A reused id must match both action and request digest. Any state other than
                    // SUCCEEDED raises INDETERMINATE instead of running the operation again.
                    if (r.next()) {
                        if (!r.getString(1).equals(action.value()) || !r.getString(2).equals(digest.hex())) {
                            throw new Failure(Failure.Code.CONFLICT, "Operation ID used for another request");
                        }
                        if (!r.getString(3).equals("SUCCEEDED")) throw new Failure(
                                Failure.Code.INDETERMINATE, "Prior operation requires inspection; no implicit replay");
                        return new Ticket(operation, action, digest, policy, r.getString(4));
                    }
                }
            }
            Ticket ticket = new Ticket(operation, action, digest, policy, null);
            // The intent audit event is appended before the INTENT row, inside the same atomic
            // block.
            audit.append(event(i, ticket, "intent", "accepted"));
            try (PreparedStatement s = c.prepareStatement("INSERT INTO administration VALUES(?,?,?,'INTENT',NULL)")) {
                s.setString(1, operation.toString()); s.setString(2, action.value());
                s.setString(3, digest.hex()); s.executeUpdate();
            }
            return ticket;
        });
    }

    /**
     * Appends the success event, then stores SUCCEEDED with the receipt that later replays of this
     * id return.
     */
    private String finish(Invocation i, Ticket t, String receipt) throws SQLException {
        audit.append(event(i, t, "outcome", "succeeded"));
        journal.atomic(c -> {
            try (PreparedStatement s = c.prepareStatement(
                    "UPDATE administration SET state='SUCCEEDED',receipt=? WHERE operation=?")) {
                s.setString(1, receipt); s.setString(2, t.operation().toString()); s.executeUpdate();
            } return null;
        }); return receipt;
    }

    /**
     * If recording the indeterminate state fails, that failure is attached to the original error
     * as suppressed, so the caller still sees the original error.
     */
    private void indeterminate(Invocation i, Ticket t, Exception error) {
        try { journal.atomic(c -> {
            audit.append(event(i, t, "outcome", "indeterminate"));
            try (PreparedStatement s = c.prepareStatement(
                    "UPDATE administration SET state='INDETERMINATE' WHERE operation=?")) {
                s.setString(1, t.operation().toString()); s.executeUpdate();
            } return null; }); } catch (RuntimeException ex) { error.addSuppressed(ex); }
    }

    /**
     * Every event carries the token epoch and the policy revision captured at begin, with the
     * request digest stored as planDigest.
     */
    private DurableAudit.Event event(Invocation i, Ticket t, String phase, String outcome) {
        return new DurableAudit.Event(t.operation(), i.actorId(), i.correlationId(), t.action(),
                phase, outcome, token.epoch(), t.policy(), Map.of("planDigest", t.digest().hex()));
    }

    /**
     * Each check also requires the ownership token to be current and calls audit.verify, so any
     * failure stops the operation before it writes.
     */
    private void authorize(Invocation i, NamespacedId action) {
        authority.authorize(i, "com.rennerio.scadaops.gateway", action, null);
        ownership.require(token); audit.verify();
    }

    /**
     * Produces a canonical form with module ids sorted, so equal enrollments encode to identical
     * text and identical digests.
     */
    static String encodeEnrollment(PublisherTrust.Enrollment e, long revision) {
        return CanonicalJson.canonicalObject(CanonicalJson.encode(Map.of(
                "key", Base64.getEncoder().encodeToString(e.publicKey().getEncoded()),
                "revision", revision, "validFrom", e.validFrom().toString(),
                "validUntil", e.validUntil().toString(), "revoked", e.revoked(),
                "moduleIds", e.moduleIds().stream().sorted().toList())));
    }

    /**
     * Module ids must be unique strings, 1 to 1,000 of them. The key must be a base64 X.509
     * Ed25519 public key, and any parse failure becomes INVALID_CONFIGURATION. The revision is not
     * read here; require checks it separately.
     */
    static PublisherTrust.Enrollment decodeEnrollment(JsonNode n) {
        try {
            Set<String> modules = new HashSet<>();
            for (JsonNode id : SignedManifest.array(n, "moduleIds", 1_000)) {
                if (!id.isTextual() || !modules.add(id.textValue())) throw new IllegalArgumentException(
                        "Invalid or duplicate module ID");
            }
            if (modules.isEmpty()) throw new IllegalArgumentException("Publisher requires explicit modules");
            return new PublisherTrust.Enrollment(KeyFactory.getInstance("Ed25519").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(SignedManifest.string(n, "key")))),
                    Instant.parse(SignedManifest.string(n, "validFrom")),
                    Instant.parse(SignedManifest.string(n, "validUntil")),
                    SignedManifest.bool(n, "revoked"), modules);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid publisher enrollment");
        }
    }

    /**
     * Every integrity mismatch becomes INVALID_CONFIGURATION, separate from the NOT_FOUND and
     * CONFLICT outcomes.
     */
    private static void corrupt() {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Management record integrity failure");
    }
}
