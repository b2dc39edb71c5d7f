/*
 * Drives a release cutover for a standalone installation by moving each operation through the
 * states PREPARED, SELECTED, STARTING, CONFIRMED, BLOCKED and ABORTED. Operations are stored in
 * the activation journal's service_cutover table, and a single service_selection row holds a
 * revision counter and the selected operation. prepare records an intent, select commits it by
 * bumping the revision, starting and confirm bracket a candidate start, and retry returns a
 * STARTING or BLOCKED cutover to SELECTED. Every change authorizes the installation owner, reruns
 * preflight checks where relevant, and writes an audit event in the same journal transaction.
 * admission and offline let startup code and the command line read or change this state without a
 * running gateway.
 */
package com.rennerio.scadaops.kernel.ops;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.ActivationPlan;
import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.kernel.DependencyResolver;
import com.rennerio.scadaops.kernel.DurableAudit;
import com.rennerio.scadaops.kernel.GatewayService;
import com.rennerio.scadaops.kernel.GatewayVersion;
import com.rennerio.scadaops.kernel.InstallationFiles;
import com.rennerio.scadaops.kernel.LiveActivationCoordinator;
import com.rennerio.scadaops.kernel.ModuleAdministration;
import com.rennerio.scadaops.kernel.PostgresIdentityDirectory;
import com.rennerio.scadaops.kernel.PostgresResourceStore;
import com.rennerio.scadaops.kernel.ProductionPackageVerifier;
import com.rennerio.scadaops.kernel.ResourceStore;
import com.rennerio.scadaops.kernel.SessionAuthority;
import com.rennerio.scadaops.kernel.SignedManifest;
import com.rennerio.scadaops.kernel.SqliteActivationJournal;
import com.rennerio.scadaops.kernel.StandaloneOwnership;
import com.rennerio.scadaops.kernel.WindowsNative;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleDescriptor;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class ServiceCutover {
    /**
     * States that count as an unfinished cutover; prepare refuses a new intent while any entry is
     * in one of them.
     */
    private static final Set<String> PENDING = Set.of("PREPARED", "SELECTED", "STARTING", "BLOCKED");
    private final SqliteActivationJournal journal;
    private final SessionAuthority authority;
    private final DurableAudit audit;
    private final StandaloneOwnership ownership;
    private final StandaloneOwnership.Token token;
    private final ModuleAdministration modules;
    private final ResourceStore resources;
    /**
     * The only actor id that authorize accepts, whatever the session policy would otherwise allow.
     */
    private final UUID owner;
    /**
     * Configuration digest captured when this object is built; preflight compares it with the
     * value stored in the request, so a configuration change after prepare makes select, retry and
     * starting fail.
     */
    private final String configDigest;
    /**
     * Called with "prepared", "selected", "starting" or "confirmed" after each transaction
     * commits; the shorter constructor passes a no-op.
     */
    private final Consumer<String> checkpoint;

    /**
     * One service_cutover row: the canonical request JSON, its hex digest, the state name and how
     * many candidate starts have begun.
     */
    public record Entry(
            UUID operation,
            JsonNode request,
            String digest,
            String state,
            int attempt
    ) {
    }

    public ServiceCutover(SqliteActivationJournal journal, SessionAuthority authority, DurableAudit audit,
                          StandaloneOwnership ownership, StandaloneOwnership.Token token,
                          ModuleAdministration modules, ResourceStore resources, UUID owner,
                          String configDigest) {
        this(journal, authority, audit, ownership, token, modules, resources, owner, configDigest, step -> { });
    }

    public ServiceCutover(SqliteActivationJournal journal, SessionAuthority authority, DurableAudit audit,
                          StandaloneOwnership ownership, StandaloneOwnership.Token token,
                          ModuleAdministration modules, ResourceStore resources, UUID owner,
                          String configDigest, Consumer<String> checkpoint) {
        this.journal = journal;
        this.authority = authority;
        this.audit = audit;
        this.ownership = ownership;
        this.token = token;
        this.modules = modules;
        this.resources = resources;
        this.owner = owner;
        this.configDigest = configDigest;
        this.checkpoint = checkpoint;
    }

    /**
     * The owner check runs first, so any other actor is denied before the policy lookup, ownership
     * token check and audit chain verification. prepare, select and retry call this again inside
     * their transaction, so the checks also hold at the moment of writing.
     */
    private void authorize(Invocation invocation) {
        if (!invocation.actorId().equals(owner)) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "Installation owner required");
        }
        authority.authorize(invocation, "com.rennerio.scadaops.gateway",
                LiveActivationCoordinator.ACTIVATE, null);
        ownership.require(token);
        audit.verify();
    }

    /**
     * Appends an audit event named "com.rennerio.scadaops/service.cutover" plus the action
     * suffix (for example ".select" or ".attempt.2"), tagged with the ownership epoch, the policy
     * revision and the plan digest with the resulting state.
     */
    private void event(
            Invocation invocation,
            Entry cutover,
            String action,
            String phase,
            String outcome,
            String state
    ) {
        audit.append(new DurableAudit.Event(
                cutover.operation(),
                invocation.actorId(),
                invocation.correlationId(),
                new NamespacedId("com.rennerio.scadaops/service.cutover" + action),
                phase,
                outcome,
                token.epoch(),
                authority.policyRevision(invocation),
                Map.of("planDigest", cutover.digest(), "state", state)
        ));
    }

    /**
     * Loads every cutover row in insertion order. Each stored request is re-digested and compared
     * with its stored digest, must carry all required fields and must name this installation. More
     * than 256 rows is treated as an error, which is why prepare refuses to insert once 256 exist.
     * The returned list is an unmodifiable copy.
     */
    public static List<Entry> entries(SqliteActivationJournal journal) {
        return journal.atomic(connection -> {
            ArrayList<Entry> result = new ArrayList<>();
            try (Statement statement = connection.createStatement();
                    ResultSet rows = statement.executeQuery(
                            "SELECT * FROM service_cutover ORDER BY rowid")) {
                while (rows.next()) {
                    if (result.size() >= 256) {
                        throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                                "Cutover receipt retention bound");
                    }
                    String request = rows.getString("request");
                    String digest = rows.getString("digest");
                    if (!CanonicalJson.digestObject(request).hex().equals(digest)) {
                        throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                                "Cutover receipt checksum mismatch");
                    }
                    JsonNode node = CanonicalJson.object(request);
                    SignedManifest.fields(node,
                            "installationId", "configDigest", "path", "key",
                            "runtimeManifestSha256", "archiveSha256", "hostVersion",
                            "expectedRevision", "activationDigest");
                    if (!node.path("installationId").asText().equals(journal.installationId().toString())) {
                        throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                                "Cutover installation mismatch");
                    }
                    result.add(new Entry(UUID.fromString(rows.getString("operation")), node,
                            digest, rows.getString("state"), rows.getInt("attempt")));
                }
            }
            return List.copyOf(result);
        });
    }

    /**
     * Linear lookup through a fresh entries read; an unknown operation id fails with NOT_FOUND.
     */
    private Entry entry(UUID operation) {
        return entries(journal).stream()
                .filter(item -> item.operation().equals(operation))
                .findFirst()
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Cutover missing"));
    }

    /**
     * Reads the current selection revision; a missing id=1 row is treated as a broken store
     * instead of defaulting to zero.
     */
    public static long revision(SqliteActivationJournal journal) {
        return journal.atomic(connection -> {
            try (Statement statement = connection.createStatement();
                    ResultSet rows = statement.executeQuery(
                            "SELECT revision FROM service_selection WHERE id=1")) {
                if (!rows.next()) {
                    throw new IOExceptionAsState();
                }
                return rows.getLong(1);
            }
        });
    }

    // Signals an inconsistent or missing service selection record.
    private static final class IOExceptionAsState extends IllegalStateException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Returns the selected cutover, or null when there is none, after checking that the selection
     * row and the cutover table agree. A null operation is accepted only at revision 0 with every
     * entry PREPARED or ABORTED. Otherwise the named entry must exist, be in a selected-or-later
     * state, and have expectedRevision one below the stored revision, since select writes
     * expected+1. For example, an entry prepared with expectedRevision 4 matches only a row at
     * revision 5. Any mismatch throws IOExceptionAsState.
     */
    public static Entry selected(SqliteActivationJournal journal) {
        return journal.atomic(connection -> {
            long revision;
            String operation;
            try (Statement statement = connection.createStatement();
                    ResultSet rows = statement.executeQuery(
                            "SELECT revision,operation FROM service_selection WHERE id=1")) {
                if (!rows.next()) {
                    throw new IOExceptionAsState();
                }
                revision = rows.getLong(1);
                operation = rows.getString(2);
            }
            if (operation == null) {
                // The noneMatch of "not PREPARED or ABORTED" means every entry is in one of those
                // two states; an empty table passes as well.
                if (revision == 0 && entries(journal).stream()
                        .noneMatch(item -> !Set.of("PREPARED", "ABORTED").contains(item.state()))) {
                    return null;
                }
                throw new IOExceptionAsState();
            }
            Entry cutover = entries(journal).stream()
                    .filter(item -> item.operation().toString().equals(operation))
                    .findFirst()
                    .orElseThrow(IOExceptionAsState::new);
            if (!Set.of("SELECTED", "STARTING", "BLOCKED", "CONFIRMED").contains(cutover.state())
                    || Long.parseLong(cutover.request().path("expectedRevision").asText())
                    != revision - 1) {
                throw new IOExceptionAsState();
            }
            return cutover;
        });
    }

    /**
     * Builds a canonical JSON summary of the revision, the selected operation id (an empty string
     * when nothing is selected) and, for each entry, its id, state, attempt, release path and
     * runtime manifest digest. Calling selected first means an inconsistent store fails here
     * instead of being reported.
     */
    public static String status(SqliteActivationJournal journal) {
        Entry current = selected(journal);
        return CanonicalJson.encode(Map.of(
                "revision", Long.toString(revision(journal)),
                "selectedOperation", current == null ? "" : current.operation().toString(),
                "operations", entries(journal).stream().map(item -> Map.of(
                        "operationId", item.operation().toString(),
                        "state", item.state(),
                        "attempt", item.attempt(),
                        "release", item.request().path("path").asText(),
                        "runtimeManifestSha256",
                        item.request().path("runtimeManifestSha256").asText()
                )).toList()
        ));
    }

    /**
     * Digest of the active activation plan's canonical JSON, or of an empty object when no plan is
     * active. prepare stores this value, and preflight compares it so that a plan change between
     * steps is detected.
     */
    private String activeDigest() {
        return CanonicalJson.digestObject(journal.active()
                .map(item -> item.plan().canonicalJson()).orElse("{}")).hex();
    }

    /**
     * Checks a release directory and returns its verified envelope. The path must be absolute,
     * already normalized, equal to its real path (so it contains no symlinks or dot segments) and
     * free of CR or LF. When release pins are configured, the path and key must match them first.
     * The release's host capability file must then agree with this host's host and SDK versions
     * and the exact journal and protocol numbers below.
     */
    private static JsonNode candidate(Path path, byte[] key) throws Exception {
        if (WindowsNative.enabled()) {
            throw new Failure(Failure.Code.UNSUPPORTED, "POSIX cutover profile required");
        }
        if (!path.isAbsolute() || !path.normalize().equals(path.toRealPath())
                || path.toString().contains("\n") || path.toString().contains("\r")) {
            throw new IOException("Real absolute release path required");
        }
        ReleaseInstaller.Pinned pins = ReleaseInstaller.pinned();
        if (pins != null) {
            ReleaseInstaller.requirePinned(path, key, pins);
        }
        JsonNode envelope = ReleaseInstaller.verified(path, key);
        JsonNode capabilities = CanonicalJson.object(InstallationFiles.read(
                path.resolve("lib/host-capabilities.json"), 4096));
        SignedManifest.fields(capabilities, "hostVersion", "sdkVersion",
                "journalVersion", "cutoverProtocol");
        // The release must match this host's versions, journal format and cutover protocol.
        if (!GatewayVersion.HOST.toString().equals(envelope.path("hostVersion").asText())
                || !GatewayVersion.HOST.toString().equals(
                capabilities.path("hostVersion").asText())
                || !GatewayVersion.SDK.toString().equals(
                capabilities.path("sdkVersion").asText())
                || !capabilities.path("journalVersion").isInt()
                || capabilities.path("journalVersion").intValue() != 11
                || !capabilities.path("cutoverProtocol").isInt()
                || capabilities.path("cutoverProtocol").intValue() != 1) {
            throw new Failure(Failure.Code.UNSUPPORTED,
                    "Release cutover compatibility profile mismatch");
        }
        return envelope;
    }

    /**
     * Re-verifies the stored release path with the stored Base64 key and requires that the host
     * version and both digests are unchanged since prepare. A release whose files were replaced in
     * place therefore fails even if it still verifies.
     */
    private static void verifyCandidate(Entry cutover) throws Exception {
        JsonNode node = cutover.request();
        JsonNode envelope = candidate(Path.of(node.path("path").asText()),
                Base64.getDecoder().decode(node.path("key").asText()));
        for (String name : List.of("hostVersion", "archiveSha256", "runtimeManifestSha256")) {
            if (!node.path(name).equals(envelope.path(name))) {
                throw new IOException("Pinned release identity changed");
            }
        }
    }

    /**
     * Checks that must hold before a cutover is recorded or advanced. The release identity,
     * configuration digest and active plan digest must match the prepared request. No activation
     * journal entry may await reconciliation and no worker job may be RUNNING. When a plan is
     * active, its modules must be installed, each pinned resource revision must exist and its head
     * must not be retired, each pinned package must open with a matching id, and the package set
     * must resolve against this SDK.
     */
    private void preflight(Entry cutover) throws Exception {
        verifyCandidate(cutover);
        if (!cutover.request().path("configDigest").asText().equals(configDigest)
                || !cutover.request().path("activationDigest").asText().equals(activeDigest())) {
            throw new Failure(Failure.Code.CONFLICT, "Installation changed after preparation");
        }
        if (journal.entries().stream().anyMatch(item -> Set.of(
                SqliteActivationJournal.State.PREPARED,
                SqliteActivationJournal.State.QUIESCED,
                SqliteActivationJournal.State.BLOCKED).contains(item.state()))) {
            throw new Failure(Failure.Code.CONFLICT, "Activation reconciliation required");
        }
        journal.atomic(connection -> {
            try (Statement statement = connection.createStatement();
                    ResultSet rows = statement.executeQuery(
                            "SELECT 1 FROM worker_job WHERE state='RUNNING' LIMIT 1")) {
                if (rows.next()) {
                    throw new Failure(Failure.Code.CONFLICT, "Worker cleanup/recovery required");
                }
            }
            return null;
        });
        // With no active plan there are no modules, resources or packages to check, so the
        // remaining checks are skipped.
        if (journal.active().isEmpty()) {
            return;
        }
        ActivationPlan plan = journal.active().orElseThrow().plan();
        modules.requireInstalled(plan);
        for (Map.Entry<UUID, Digest> pin : plan.resources().entrySet()) {
            if (resources.revision(pin.getKey(), pin.getValue()).isEmpty()
                    || resources.head(pin.getKey()).orElseThrow().retired()) {
                throw new Failure(Failure.Code.CONFLICT, "Pinned resource unavailable");
            }
        }
        ArrayList<ModuleDescriptor> descriptors = new ArrayList<>();
        for (Map.Entry<String, Digest> pin : plan.packages().entrySet()) {
            try (ProductionPackageVerifier.VerifiedPackage verified =
                         modules.packages().open(pin.getValue())) {
                // The map key is the expected module id; a digest that now opens a different
                // module is a conflict.
                if (!verified.descriptor().id().equals(pin.getKey())) {
                    throw new Failure(Failure.Code.CONFLICT, "Package identity mismatch");
                }
                descriptors.add(verified.descriptor());
            }
        }
        DependencyResolver.resolve(descriptors, GatewayVersion.SDK,
                DependencyResolver.GATEWAY_SCOPES);
    }

    /**
     * Records a cutover intent for the release at path, checked against selection revision
     * expected. Repeating a call with the same operation id and an identical request returns the
     * status without writing. The same id with any different field, including a changed config or
     * active digest, is a conflict. A new intent needs the current revision, no pending cutover,
     * and fewer than 256 stored entries.
     */
    public String prepare(
            Invocation invocation,
            UUID operation,
            long expected,
            Path path,
            byte[] key
    ) throws Exception {
        authorize(invocation);
        // select later writes expected+1, so Long.MAX_VALUE would overflow; negative values can
        // never match a stored revision.
        if (expected < 0 || expected == Long.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid selection revision");
        }
        JsonNode envelope = candidate(path, key);
        // Insertion order only affects the encoding, because the request is canonicalized before
        // it is digested; the digest is what makes replays comparable.
        LinkedHashMap<String, Object> request = new LinkedHashMap<>();
        request.put("installationId", journal.installationId().toString());
        request.put("configDigest", configDigest);
        request.put("path", path.toString());
        request.put("key", Base64.getEncoder().encodeToString(key));
        request.put("expectedRevision", Long.toString(expected));
        request.put("activationDigest", activeDigest());
        for (String name : List.of("hostVersion", "archiveSha256", "runtimeManifestSha256")) {
            request.put(name, envelope.path(name).asText());
        }
        String json = CanonicalJson.canonicalObject(CanonicalJson.encode(request));
        Entry cutover = new Entry(operation, CanonicalJson.object(json),
                CanonicalJson.digestObject(json).hex(), "PREPARED", 0);
        Optional<Entry> old = entries(journal).stream()
                .filter(item -> item.operation().equals(operation)).findFirst();
        if (old.isPresent()) {
            if (!old.get().digest().equals(cutover.digest())) {
                throw new Failure(Failure.Code.CONFLICT, "Cutover operation reused");
            }
            return status(journal);
        }
        // Checked after the replay branch, so an identical retry still succeeds even after the
        // revision has moved on.
        if (revision(journal) != expected || entries(journal).stream()
                .anyMatch(item -> PENDING.contains(item.state()))) {
            throw new Failure(Failure.Code.CONFLICT, "Selection changed or cutover pending");
        }
        // Keeps the table within the 256-row bound that entries enforces on read; a 257th row
        // would make every later read fail.
        if (entries(journal).size() >= 256) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Cutover retention bound");
        }
        preflight(cutover);
        journal.atomic(connection -> {
            authorize(invocation);
            // The audit intent is appended before the row is inserted, in the same transaction, so
            // neither is kept without the other.
            event(invocation, cutover, "", "intent", "accepted", "PREPARED");
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO service_cutover VALUES(?,?,?,'PREPARED',0)")) {
                statement.setString(1, operation.toString());
                statement.setString(2, json);
                statement.setString(3, cutover.digest());
                statement.executeUpdate();
            }
            return null;
        });
        checkpoint.accept("prepared");
        return status(journal);
    }

    /**
     * Commits a PREPARED cutover as the selection. A cutover that is already selected or further
     * along returns the status unchanged, so repeated calls are harmless. Inside the transaction
     * the revision must still equal the prepared expectedRevision. The transaction then moves the
     * entry to SELECTED and writes expected+1 and the operation id; for example, prepared at
     * revision 4 leaves the row at revision 5 naming this operation.
     */
    public String select(Invocation invocation, UUID operation) throws Exception {
        authorize(invocation);
        Entry cutover = entry(operation);
        if (Set.of("SELECTED", "STARTING", "BLOCKED", "CONFIRMED")
                .contains(cutover.state())) {
            return status(journal);
        }
        if (!cutover.state().equals("PREPARED")) {
            throw new Failure(Failure.Code.CONFLICT, "Cutover is not prepared");
        }
        preflight(cutover);
        journal.atomic(connection -> {
            authorize(invocation);
            long expected = Long.parseLong(cutover.request().path("expectedRevision").asText());
            if (revision(journal) != expected) {
                throw new Failure(Failure.Code.CONFLICT, "Selection changed");
            }
            update(cutover, "SELECTED", 0);
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE service_selection SET revision=?,operation=? WHERE id=1")) {
                statement.setLong(1, expected + 1);
                statement.setString(2, operation.toString());
                statement.executeUpdate();
            }
            event(invocation, cutover, ".select", "outcome", "succeeded", "SELECTED");
            return null;
        });
        checkpoint.accept("selected");
        return status(journal);
    }

    /**
     * Retires an intent that was never selected. Aborting an ABORTED entry returns the status
     * again, and any other state than PREPARED is refused. The audit outcome is recorded as
     * failed.
     */
    public String abort(Invocation invocation, UUID operation) {
        authorize(invocation);
        Entry cutover = entry(operation);
        if (cutover.state().equals("ABORTED")) {
            return status(journal);
        }
        if (!cutover.state().equals("PREPARED")) {
            throw new Failure(Failure.Code.CONFLICT, "Only an unselected intent can be aborted");
        }
        journal.atomic(connection -> {
            update(cutover, "ABORTED", 0);
            event(invocation, cutover, "", "outcome", "failed", "ABORTED");
            return null;
        });
        return status(journal);
    }

    /**
     * Puts a STARTING or BLOCKED cutover back into SELECTED without changing its attempt count, so
     * the next starting call counts a new attempt. A SELECTED entry returns the status unchanged.
     * A STARTING entry means the previous start never reported, so that attempt is first logged as
     * indeterminate. For example, STARTING at attempt 3 logs ".attempt.3" as indeterminate, then
     * ".retry.3", and starting later moves it to attempt 4. Entries at 16 attempts cannot be
     * retried.
     */
    public String retry(Invocation invocation, UUID operation) throws Exception {
        authorize(invocation);
        Entry cutover = entry(operation);
        if (cutover.state().equals("SELECTED")) {
            return status(journal);
        }
        if (!Set.of("STARTING", "BLOCKED").contains(cutover.state())
                || cutover.attempt() >= 16) {
            throw new Failure(Failure.Code.CONFLICT, "Cutover cannot retry");
        }
        preflight(cutover);
        journal.atomic(connection -> {
            authorize(invocation);
            if (cutover.state().equals("STARTING")) {
                event(invocation, cutover, ".attempt." + cutover.attempt(), "outcome",
                        "indeterminate", "BLOCKED");
            }
            update(cutover, "SELECTED", cutover.attempt());
            event(invocation, cutover, ".retry." + cutover.attempt(), "outcome",
                    "succeeded", "SELECTED");
            return null;
        });
        return status(journal);
    }

    /**
     * Compare-and-set on the row: the update matches only when state and attempt still equal those
     * in the Entry read earlier. If another writer moved the row, zero rows change and a CONFLICT
     * is thrown, which aborts the enclosing transaction with its audit event.
     */
    private void update(Entry cutover, String state, int attempt) {
        journal.atomic(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE service_cutover SET state=?,attempt=? "
                            + "WHERE operation=? AND state=? AND attempt=?")) {
                statement.setString(1, state);
                statement.setInt(2, attempt);
                statement.setString(3, cutover.operation().toString());
                statement.setString(4, cutover.state());
                statement.setInt(5, cutover.attempt());
                if (statement.executeUpdate() != 1) {
                    throw new Failure(Failure.Code.CONFLICT, "Cutover checkpoint changed");
                }
            }
            return null;
        });
    }

    /**
     * Decides which release may run at startup. Any PREPARED entry must be selected or aborted
     * first. With no selection, the result is null, or a failure in recovery mode. Otherwise the
     * selected release is re-verified and, when executing is given, its real path must equal the
     * selected path. Outside recovery the cutover must be SELECTED or CONFIRMED; STARTING or
     * BLOCKED means a start was interrupted or failed and needs recovery.
     */
    public static Path admission(SqliteActivationJournal journal, Path executing, boolean recovery)
            throws Exception {
        if (entries(journal).stream().anyMatch(item -> item.state().equals("PREPARED"))) {
            throw new Failure(Failure.Code.CONFLICT, "Prepared cutover requires select or abort");
        }
        Entry cutover = selected(journal);
        if (cutover == null) {
            if (recovery) {
                throw new Failure(Failure.Code.CONFLICT, "Managed release required");
            }
            return null;
        }
        verifyCandidate(cutover);
        Path selected = Path.of(cutover.request().path("path").asText());
        if (executing != null && !selected.equals(executing.toRealPath())) {
            throw new Failure(Failure.Code.CONFLICT, "Executing release is not selected");
        }
        if (!recovery && !Set.of("SELECTED", "CONFIRMED").contains(cutover.state())) {
            throw new Failure(Failure.Code.INDETERMINATE,
                    "Interrupted cutover requires explicit recovery");
        }
        return selected;
    }

    /**
     * Marks the start of a candidate attempt by moving SELECTED to STARTING and incrementing the
     * attempt. It does nothing when nothing is selected or the cutover is already CONFIRMED. The
     * check attempt >= 16 means at most 16 starts are ever recorded for one operation.
     */
    public void starting(Invocation invocation) throws Exception {
        authorize(invocation);
        Entry cutover = selected(journal);
        if (cutover == null || cutover.state().equals("CONFIRMED")) {
            return;
        }
        if (!cutover.state().equals("SELECTED") || cutover.attempt() >= 16) {
            throw new Failure(Failure.Code.CONFLICT, "Cutover not ready");
        }
        preflight(cutover);
        journal.atomic(connection -> {
            update(cutover, "STARTING", cutover.attempt() + 1);
            event(invocation, cutover, ".attempt." + (cutover.attempt() + 1), "intent",
                    "accepted", "STARTING");
            return null;
        });
        checkpoint.accept("starting");
    }

    /**
     * Ends a candidate start. A healthy result moves STARTING to CONFIRMED and writes both the
     * attempt event and the overall outcome event. An unhealthy one records BLOCKED. With no
     * selection, or an already CONFIRMED cutover, nothing happens.
     */
    public void confirm(Invocation invocation, boolean healthy) {
        authorize(invocation);
        Entry cutover = selected(journal);
        if (cutover == null || cutover.state().equals("CONFIRMED")) {
            return;
        }
        if (!cutover.state().equals("STARTING")) {
            throw new Failure(Failure.Code.CONFLICT, "No candidate start in progress");
        }
        journal.atomic(connection -> {
            update(cutover, healthy ? "CONFIRMED" : "BLOCKED", cutover.attempt());
            event(invocation, cutover, ".attempt." + cutover.attempt(), "outcome",
                    healthy ? "succeeded" : "failed", healthy ? "CONFIRMED" : "BLOCKED");
            if (healthy) {
                event(invocation, cutover, "", "outcome", "succeeded", "CONFIRMED");
            }
            return null;
        });
        // The exception is thrown only after the BLOCKED state and its audit event have committed,
        // so the failure survives for retry or recovery.
        if (!healthy) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Candidate health gate failed");
        }
        checkpoint.accept("confirmed");
    }

    /**
     * Requires a selected cutover, then calls the journal's interrupted-activation recovery and
     * audits it as indeterminate in one transaction. The event uses a fresh random id rather than
     * the cutover's operation id. The cutover state itself is left unchanged.
     */
    public void recoveryOnly(Invocation invocation) {
        authorize(invocation);
        Entry cutover = selected(journal);
        if (cutover == null) {
            throw new Failure(Failure.Code.CONFLICT, "Managed selection required");
        }
        journal.atomic(connection -> {
            journal.recoverInterrupted();
            audit.append(new DurableAudit.Event(UUID.randomUUID(), invocation.actorId(),
                    invocation.correlationId(),
                    new NamespacedId("com.rennerio.scadaops/service.cutover.recovery"),
                    "outcome", "indeterminate", token.epoch(),
                    authority.policyRevision(invocation),
                    Map.of("planDigest", cutover.digest(), "state", "RECOVERY_ONLY")));
            return null;
        });
    }

    /**
     * Command-line entry point: args[0] is the command and args[1] the installation directory.
     * cutover-status and selected-release only read the journal and return before any login. The
     * remaining commands log in as the installation owner, acquire standalone ownership, and build
     * a ServiceCutover whose config digest comes from the canonical installation file.
     */
    public static String offline(String[] args) throws Exception {
        InstallationFiles files = InstallationFiles.open(Path.of(args[1]));
        try (SqliteActivationJournal journal = new SqliteActivationJournal(
                files.home.resolve("critical.db"), files.installation)) {
            GatewayService.anchor(journal, files, false);
            if (args[0].equals("cutover-status")) {
                return status(journal);
            }
            if (args[0].equals("selected-release")) {
                // No executing path is passed and recovery is off, so this reports the release
                // only when it is in SELECTED or CONFIRMED state.
                Path path = admission(journal, null, false);
                if (path == null) {
                    throw new Failure(Failure.Code.CONFLICT, "No selected release");
                }
                return path.toString();
            }
            Clock clock = Clock.systemUTC();
            PostgresIdentityDirectory identities = new PostgresIdentityDirectory(
                    files.database, files.installation);
            SessionAuthority authority = new SessionAuthority(identities, files.installation, clock, 256);
            DurableAudit audit = new DurableAudit(journal, clock, authority);
            try (SessionAuthority.Session session = GatewayService.login(
                    authority, files.owner, files.privateKey);
                    SessionAuthority.Call call = session.bind(
                            UUID.randomUUID(), clock.instant().plusSeconds(60), () -> false)) {
                StandaloneOwnership ownership = new StandaloneOwnership(
                        StandaloneOwnership.Mode.STANDALONE, journal, authority, audit);
                StandaloneOwnership.Token token = ownership.acquire(call.invocation());
                ModuleAdministration modules = new ModuleAdministration(
                        journal, authority, audit, ownership, token,
                        files.home.resolve("packages"), clock);
                PostgresResourceStore resources = new PostgresResourceStore(files.database);
                // The result is discarded, so this only checks that the resource store can be
                // queried before any cutover command runs.
                resources.head(UUID.randomUUID());
                ServiceCutover control = new ServiceCutover(journal, authority, audit,
                        ownership, token, modules, resources, files.owner,
                        CanonicalJson.digestObject(files.canonical).hex());
                return switch (args[0]) {
                    // For prepare-cutover, args[2] is the release path, args[3] a file holding the
                    // key, args[4] the operation id and args[5] the expected selection revision.
                    case "prepare-cutover" -> control.prepare(call.invocation(),
                            UUID.fromString(args[4]), Long.parseLong(args[5]),
                            Path.of(args[2]), InstallationFiles.readBytes(Path.of(args[3]), 4096));
                    case "select-cutover" -> control.select(call.invocation(),
                            UUID.fromString(args[2]));
                    case "abort-cutover" -> control.abort(call.invocation(),
                            UUID.fromString(args[2]));
                    case "retry-cutover" -> control.retry(call.invocation(),
                            UUID.fromString(args[2]));
                    default -> throw new IllegalArgumentException("Unknown cutover command");
                };
            }
        }
    }
}
