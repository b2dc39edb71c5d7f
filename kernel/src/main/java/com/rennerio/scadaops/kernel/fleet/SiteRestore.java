/*
 * Restores a gateway's configuration from a stored backup in two phases that share one contract,
 * the plan digest. `plan` calls `compute`, which checks the backup (digest, JSON format, readable
 * resources, tables, secrets) and, if nothing refused, `diff` compares it with the live store and
 * hashes the outcome into a digest. `restore` runs under a per-gateway lock, recomputes the plan
 * and requires the caller's digest to match before anything is written. Only then does it take a
 * before-restore backup, write secrets, resource batches in dependency order, retirements, tables
 * and settings, and audit the outcome. The static `json` methods give plans and results their wire
 * form.
 */
package com.rennerio.scadaops.kernel.fleet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.kernel.ConfigurationTables;
import com.rennerio.scadaops.kernel.ResourceAdministration;
import com.rennerio.scadaops.kernel.ResourceStore;
import com.rennerio.scadaops.kernel.SecretStore;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;

/**
 * Restores a gateway's configuration from a backup: the resources and, for a
 * full restore, the stored secrets, the configuration tables and the
 * administrative settings.
 *
 * <p>The backup is read and checked before anything is written: its digest,
 * its format, that every resource type it writes has a running module, that
 * every secret those resources name is available, and — for a full restore —
 * that its tables are well formed and its secrets can be opened. If any of
 * these fails, nothing is written. Resources are then written in batches,
 * dependencies first. If a later step fails, the failure names the
 * before-restore backup taken first.
 */
public final class SiteRestore {

    /**
     * Used for unreadable backups, kept passphrases that do not fit, retirements deferred to a
     * later pass and audit calls that fail.
     */
    private static final System.Logger LOG = System.getLogger(SiteRestore.class.getName());

    /** The audited action of a restore. */
    public static final NamespacedId RESTORE = new NamespacedId("com.rennerio.scadaops/fleet.restore");
    /** The resource type backups are recorded under. */
    public static final String RESOURCE_TYPE = "com.rennerio.scadaops.fleet/backup";

    /** Permission a full restore needs in addition: the configuration tables lie outside the resource store. */
    static final NamespacedId SETTINGS_EDIT = new NamespacedId("com.rennerio.scadaops/settings.edit");
    /** Permission a full restore needs in addition: the configuration tables hold the user accounts. */
    static final NamespacedId USERS_EDIT = new NamespacedId("com.rennerio.scadaops/users.edit");

    /** Items listed per category in a plan's wire form; the counts stay exact. */
    static final int MAX_LISTED = 200;

    /**
     * Finds backups, supplies their compressed bytes and takes the before-restore backup.
     */
    private final RolloutBackups backups;
    private final ResourceStore store;
    private final Writer writer;
    /**
     * Asked only for secrets a planned write names that the backup itself does not restore.
     */
    private final Predicate<UUID> secretExists;
    /**
     * May yield null; then the identity check compares nothing and the lock falls back to a fixed
     * key.
     */
    private final Supplier<UUID> gatewayId;
    private final Rollouts.Authorizer authorizer;
    private final Rollouts.Recorder recorder;
    /**
     * Serializes restores on this gateway, so a plan is recomputed and applied without another
     * restore in between.
     */
    private final TargetLocks locks;

    /**
     * Writes what a restore changes: the resource batches and retirements and,
     * for a full restore, the secrets, the configuration tables and the
     * administrative settings. The defaulted methods restore none of those.
     */
    public interface Writer {

        /** Writes one batch; {@code restoring} names the retired objects the batch brings back. */
        ResourceAdministration.BatchOutcome apply(
                Invocation invocation, List<ResourceAdministration.WriteRequest> writes, Set<UUID> restoring);

        /** Retires an object that is not in the backup, against its expected revision. */
        void retire(Invocation invocation, UUID resourceId, Digest expected);

        /** Every resource type a running module provides a definition for. */
        Set<NamespacedId> knownTypes(Invocation invocation);

        /** A passphrase this gateway keeps for opening backup secrets, or {@code null}. */
        default String passphrase() {
            // With the default null, `openSecrets` skips straight to the warning unless the caller
            // gave a passphrase.
            return null;
        }

        /** Restores the backup's secrets; the default refuses any. */
        default void restoreSecrets(List<SecretStore.Exported> secrets) {
            // An empty list passes, so resources-only restores and backups without secrets work
            // with a writer that keeps this default.
            if (!secrets.isEmpty()) {
                throw new Failure(Failure.Code.UNSUPPORTED, "This gateway cannot restore secrets");
            }
        }

        /** The live user accounts by username, compared with the backup's in {@link #userChanges}. */
        default Map<String, UserAccess> currentUsers() {
            // An empty map makes `userChanges` return no differences at all.
            return Map.of();
        }

        /**
         * Writes the backup's configuration tables, keeping the given user, and
         * returns the rows written per table.
         */
        default Map<String, Integer> restoreTables(JsonNode tables, UUID keepUser) {
            // The default writes nothing, so the result reports no configuration rows.
            return Map.of();
        }

        /**
         * The administrative settings the backup changes, or {@code null} when
         * this gateway offers none. Shown at plan time, applied after the
         * resources.
         */
        default JsonNode installationPlan(JsonNode backup) {
            // Null means `diff` records no settings and `restoreLocked` never calls
            // `restoreInstallation`.
            return null;
        }

        /** Writes the backup's administrative settings and returns what it did. */
        default JsonNode restoreInstallation(JsonNode backup, Invocation invocation) {
            return null;
        }
    }

    /** One planned object: what it is, its name, and its current revision when it exists. */
    public record Change(UUID id, NamespacedId type, String name, Digest base) {}

    /** Why a backup cannot be restored, with a short code. */
    public record Refusal(String code, String message) {}

    /**
     * A backup entry ready to write: id, type, schema version and the canonical
     * body are bound together so the identity check compares the same bytes that
     * would be written.
     */
    record Entry(UUID id, NamespacedId type, Integer schemaVersion, String body, String name) {}

    /** What one account may do: whether it may sign in, and which roles it holds. */
    public record UserAccess(boolean enabled, Set<String> roles) {

        public UserAccess {
            // `Set.copyOf` freezes the roles, so later edits to the caller's set do not reach the
            // record; it rejects null elements.
            roles = Set.copyOf(roles);
        }
    }

    /** One user-account difference the restore would leave behind, for the operator to see. */
    public record UserChange(String username, String change) {}

    /**
     * A restore plan: the checked backup, what it would do, what would stop it,
     * and the digest a restore must name.
     */
    public record Plan(
            RolloutBackups.Backup backup,
            String gatewayId,
            List<Change> created,
            List<Change> changed,
            List<Change> retired,
            int unchanged,
            List<String> unknownTypes,
            List<Refusal> refusals,
            List<String> warnings,
            String planDigest,
            List<Entry> entries,
            boolean foreign,
            int secretCount,
            List<SecretStore.Exported> secrets,
            Map<String, Integer> configuration,
            JsonNode tables,
            JsonNode installation,
            JsonNode installationSource,
            List<UserChange> userChanges) {

        /** Whether the backup can be restored at all. */
        public boolean allowed() {
            // Refusals come only from `compute` and `diff`, so this is the one gate `checkedPlan`
            // tests before writing.
            return refusals.isEmpty();
        }

        /** Whether every secret the backup holds was opened. */
        public boolean secretsUnlocked() {
            // A backup with no secrets reports false. Example: 3 sealed secrets and 3 opened gives
            // true; 3 sealed and none opened gives false.
            return secretCount > 0 && secrets.size() == secretCount;
        }
    }

    /**
     * What a restore did: the counts, the objects it could not retire, the
     * secrets restored, the configuration-table rows written per table, and
     * what the administrative settings did.
     */
    public record Result(
            UUID backupId,
            UUID beforeBackupId,
            int created,
            int changed,
            int retired,
            List<Change> notRetired,
            int secrets,
            Map<String, Integer> configuration,
            JsonNode installation) {

        /** The audit state: {@code PARTIAL} when something could not be retired. */
        public String state() {
            return notRetired.isEmpty() ? "RESTORED" : "PARTIAL";
        }
    }

    /** Creates the service. */
    public SiteRestore(
            RolloutBackups backups,
            ResourceStore store,
            Writer writer,
            Predicate<UUID> secretExists,
            Supplier<UUID> gatewayId,
            Rollouts.Authorizer authorizer,
            Rollouts.Recorder recorder,
            TargetLocks locks) {
        this.backups = Objects.requireNonNull(backups);
        this.store = Objects.requireNonNull(store);
        this.writer = Objects.requireNonNull(writer);
        this.secretExists = Objects.requireNonNull(secretExists);
        this.gatewayId = Objects.requireNonNull(gatewayId);
        this.authorizer = Objects.requireNonNull(authorizer);
        this.recorder = Objects.requireNonNull(recorder);
        this.locks = Objects.requireNonNull(locks);
    }

    /** Plans the restore of one backup, for confirmation — resources only. */
    public Plan plan(Invocation invocation, UUID backupId) {
        // No passphrase and not full, so no secrets, tables or settings are planned.
        return plan(invocation, backupId, null, false);
    }

    /**
     * Plans a restore. {@code full} adds the secrets, the configuration tables
     * and the administrative settings; the secrets are opened with the given
     * passphrase.
     */
    public Plan plan(Invocation invocation, UUID backupId, String passphrase, boolean full) {
        // Permissions are checked before `backups.find` is called for the backup.
        authorize(invocation);
        if (full) {
            authorizeFull(invocation);
        }
        return compute(invocation, backups.find(backupId), passphrase, full);
    }

    /** The extra permissions a full restore needs. */
    private void authorizeFull(Invocation invocation) {
        // A full restore needs both permissions on top of the rollout ones.
        authorizer.authorize(invocation, SETTINGS_EDIT);
        authorizer.authorize(invocation, USERS_EDIT);
    }

    private void authorize(Invocation invocation) {
        // Every restore, full or not, needs both the rollout and the edit permission.
        authorizer.authorize(invocation, Rollouts.ROLLOUT);
        authorizer.authorize(invocation, Rollouts.EDIT);
    }

    /**
     * Checks run in order and collect refusals instead of throwing, so one plan can report several
     * problems; an unreadable or unparseable backup ends early because later checks would read
     * nothing meaningful.
     */
    private Plan compute(Invocation invocation, RolloutBackups.Backup backup, String passphrase, boolean full) {
        List<Refusal> refusals = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        byte[] json = verified(backup, refusals);
        if (json == null) {
            // The data cannot be read; nothing below can be trusted to describe it.
            return refusedPlan(backup, null, refusals, warnings);
        }
        JsonNode root = parse(json, refusals);
        if (root == null) {
            return refusedPlan(backup, null, refusals, warnings);
        }
        // Null when the backup has no gateway field, which `checkIdentity` reports as a warning.
        String taker = root.path("gatewayId").asText(null);
        boolean foreign = checkIdentity(taker, warnings);
        // Stops at the first unreadable resource, leaving one FORMAT refusal.
        List<Entry> entries = entries(root, refusals);
        // Null for a resources-only restore; `userChanges` and `restoreLocked` treat null tables
        // as none.
        JsonNode tables = full ? root.path("tables") : null;
        // A malformed table becomes a FORMAT refusal rather than an exception, so it is listed
        // with the other problems.
        try {
            ConfigurationTables.validate(tables);
        } catch (Failure failure) {
            refusals.add(new Refusal("FORMAT", failure.getMessage()));
        }
        // Secrets count only for a full restore; without a passphrase that opens
        // them they are reported as a warning.
        JsonNode sealed = root.path("secrets");
        // Outside a full restore the count is 0, which makes `openSecrets` return at once without
        // looking at any passphrase.
        int secretCount = full ? BackupSecrets.count(sealed) : 0;
        List<SecretStore.Exported> secrets = openSecrets(sealed, secretCount, passphrase, refusals, warnings);
        // Covers digest, format, resource, table and passphrase refusals; the live store is not
        // read for a backup that already failed.
        if (!refusals.isEmpty()) {
            // Any refusal so far stops the plan before it is compared with the live store.
            return refusedPlan(backup, taker, refusals, warnings);
        }
        // The settings source is carried only for a full restore; `diff` turns it into the shown
        // plan.
        return diff(invocation, backup, taker, entries, refusals, warnings,
                new Extras(foreign, secretCount, secrets, tables, full ? root.path("installation") : null));
    }

    /** What a full restore brings besides the resources. */
    private record Extras(
            boolean foreign,
            int secretCount,
            List<SecretStore.Exported> secrets,
            JsonNode tables,
            JsonNode installation) {}

    /**
     * Opens the backup's secrets with the given passphrase or, failing that,
     * with the one this gateway keeps. A given passphrase that does not open
     * them refuses the restore; no passphrase only warns.
     */
    private List<SecretStore.Exported> openSecrets(
            JsonNode sealed, int count, String passphrase, List<Refusal> refusals, List<String> warnings) {
        // With nothing sealed, even a wrong passphrase is never tried and never refuses.
        if (count == 0) {
            return List.of();
        }
        // An empty passphrase counts as none and falls through to the kept one.
        if (passphrase != null && !passphrase.isEmpty()) {
            try {
                return BackupSecrets.open(sealed, passphrase);
            } catch (Failure failure) {
                refusals.add(new Refusal("PASSPHRASE", failure.getMessage()));
                return List.of();
            }
        }
        // Tried silently; unlike a given passphrase, its failure only leads to the warning below.
        String kept = writer.passphrase();
        if (kept != null) {
            try {
                // A kept passphrase that does not fit only leaves the secrets closed.
                return BackupSecrets.open(sealed, kept);
            } catch (Failure failure) {
                LOG.log(System.Logger.Level.DEBUG, "The kept passphrase does not open a backup", failure);
            }
        }
        // Example: a count of 1 reads "1 secret", a count of 2 reads "2 secrets".
        warnings.add("The backup holds " + count + " secret" + (count == 1 ? "" : "s")
                + " (device and database passwords, tokens); enter the backup passphrase to restore them");
        return List.of();
    }

    /** The decompressed backup when its SHA-256 matches the recorded digest. */
    private byte[] verified(RolloutBackups.Backup backup, List<Refusal> refusals) {
        byte[] json;
        try {
            // The digest is taken over the decompressed JSON, not the stored compressed bytes.
            json = inflate(backups.data(backup.id()));
        } catch (IOException ex) {
            LOG.log(System.Logger.Level.WARNING, "Backup " + backup.id() + " cannot be read", ex);
            refusals.add(new Refusal("CORRUPT", "The backup data cannot be read; it is corrupt"));
            return null;
        }
        // `HexFormat.of()` yields lowercase hex and the comparison is exact, so the recorded
        // digest must be lowercase hex of the same bytes.
        String digest = HexFormat.of().formatHex(sha256().digest(json));
        if (digest.equals(backup.digest())) {
            return json;
        }
        refusals.add(new Refusal("CORRUPT", "The backup's SHA-256 does not match its digest; it is corrupt"));
        return null;
    }

    /** Decompresses one backup, capped so a damaged or hostile stream cannot exhaust memory. */
    static byte[] inflate(byte[] data) throws IOException {
        // Any gzip or size error surfaces as `IOException`, which `verified` turns into a CORRUPT
        // refusal.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            long total = 0;
            // Reading stops at end of stream, where `read` returns -1.
            for (int read; (read = in.read(buffer)) > 0; ) {
                total += read;
                // Checked before the chunk is buffered, so at most 67,108,864 decompressed bytes
                // are ever held; one byte more throws.
                if (total > 67108864L) {
                    throw new IOException("backup larger than allowed");
                }
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    private static JsonNode parse(byte[] json, List<Refusal> refusals) {
        JsonNode root;
        try {
            // Jackson's parse errors are `IOException`s, so any malformed JSON lands in the FORMAT
            // refusal below.
            root = WireJson.MAPPER.readTree(json);
        } catch (IOException ex) {
            refusals.add(new Refusal("FORMAT", "The backup is not valid JSON"));
            return null;
        }
        // A missing format reads as "" and is refused; only the two listed format names are
        // accepted, and `resources` must be an array so `entries` can iterate it.
        String format = root.path("format").asText("");
        if ((!"scadaops-configuration-backup-v2".equals(format) && !"scadaops-configuration-backup-v1".equals(format))
                || !root.path("resources").isArray()) {
            // The echoed format is clipped to 80 characters so a long value cannot flood the
            // message.
            refusals.add(new Refusal("FORMAT", "The backup's format '" + clip(format, 80) + "' is not one this gateway reads"));
            return null;
        }
        return root;
    }

    /** Whether the backup was taken by another gateway — the warning case, never a refusal. */
    private boolean checkIdentity(String taker, List<String> warnings) {
        UUID self = gatewayId.get();
        // A backup without a gateway field warns but is not treated as foreign.
        if (taker == null) {
            warnings.add("The backup does not name the gateway that took it");
            return false;
        }
        // Compared as text with `UUID.toString`, which is lowercase; a taker written in uppercase
        // therefore counts as another gateway.
        if (self != null && !taker.equals(self.toString())) {
            warnings.add("The backup was taken by another gateway ("
                    + clip(taker, 64)
                    + "); restoring replaces this gateway's configuration with that gateway's, and this gateway keeps its own identity and certificates");
            return true;
        }
        return false;
    }

    private static List<Entry> entries(JsonNode root, List<Refusal> refusals) {
        List<Entry> entries = new ArrayList<>();
        // `parse` has already ensured this is an array.
        for (JsonNode node : root.path("resources")) {
            try {
                // Any runtime exception while reading one resource, such as an unparseable id,
                // refuses the whole backup.
                entries.add(entry(node));
            } catch (RuntimeException ex) {
                refusals.add(new Refusal("FORMAT", "The backup holds a resource that cannot be read"));
                // The partial list is returned but never used, because the refusal makes `compute`
                // return a refused plan.
                return entries;
            }
        }
        return entries;
    }

    private static Entry entry(JsonNode node) {
        // A missing id reads as "" and makes `UUID.fromString` throw, which `entries` reports.
        UUID id = UUID.fromString(node.path("id").asText());
        NamespacedId type = new NamespacedId(node.path("type").asText());
        JsonNode version = node.path("schemaVersion");
        // Only a positive integer is kept; 0, negatives, text or a missing field give null.
        Integer schemaVersion = version.isInt() && version.intValue() > 0 ? version.intValue() : null;
        // The body is canonicalized once here, so the same string is compared in `same`, scanned
        // for references and written.
        String body = CanonicalJson.canonicalObject(node.path("body").toString());
        String name = ResourceStore.name(body);
        return new Entry(id, type, schemaVersion, body, name);
    }

    private static Plan refusedPlan(RolloutBackups.Backup backup, String taker, List<Refusal> refusals, List<String> warnings) {
        // No digest and no entries, so `checkedPlan` refuses it before any digest comparison.
        return new Plan(
                backup, taker, List.of(), List.of(), List.of(), 0, List.of(), List.copyOf(refusals),
                List.copyOf(warnings), null, List.of(), false, 0, List.of(), Map.of(), null, null, null,
                List.of());
    }

    private Plan diff(
            Invocation invocation,
            RolloutBackups.Backup backup,
            String taker,
            List<Entry> entries,
            List<Refusal> refusals,
            List<String> warnings,
            Extras extras) {
        // Retired heads are included so a retired object the backup holds can be brought back
        // against its retired revision.
        Map<UUID, ResourceRevision> live = liveHeads();
        List<Change> created = new ArrayList<>();
        List<Change> changed = new ArrayList<>();
        int unchanged = 0;
        Set<UUID> inBackup = new LinkedHashSet<>();
        // Only objects that differ from their live head are written.
        List<Entry> writes = new ArrayList<>();
        for (Entry entry : entries) {
            inBackup.add(entry.id());
            ResourceRevision head = live.get(entry.id());
            // No head means a new object with no base; a retired head keeps its revision as base,
            // which `writeAll` uses to mark it restoring.
            if (head == null || head.retired()) {
                Digest base = head == null ? null : head.revision();
                created.add(new Change(entry.id(), entry.type(), entry.name(), base));
                writes.add(entry);
            } else if (same(head, entry)) {
                unchanged++;
            } else {
                changed.add(new Change(entry.id(), entry.type(), entry.name(), head.revision()));
                writes.add(entry);
            }
        }
        List<Change> retired = new ArrayList<>();
        for (ResourceRevision head : live.values()) {
            // Already retired objects missing from the backup stay as they are; only live ones are
            // planned for retirement.
            if (!head.retired() && !inBackup.contains(head.content().resourceId())) {
                retired.add(change(head));
            }
        }
        // Only types about to be written must be known: a backup whose unknown-type objects
        // already match the store is not refused.
        List<String> unknown = unknownTypes(invocation, writes);
        if (!unknown.isEmpty()) {
            refusals.add(new Refusal("UNKNOWN_TYPE", "No running module provides the resource types "
                    + String.join(", ", unknown)));
        }
        // Only the resources that would be written need their secrets available.
        Set<UUID> restoredSecrets = new LinkedHashSet<>();
        // Secrets the backup restores count as available, so their ids need not exist yet.
        for (SecretStore.Exported secret : extras.secrets()) {
            restoredSecrets.add(secret.id());
        }
        checkSecrets(writes, restoredSecrets, refusals);
        Map<String, Integer> configuration = ConfigurationTables.counts(extras.tables());
        // `path` gives a missing node when the backup has no settings field, which is treated like
        // none.
        JsonNode installation = extras.installation() != null && !extras.installation().isMissingNode()
                ? writer.installationPlan(extras.installation())
                : null;
        // The digest covers the backup, every planned write and retirement with its base revision,
        // the restored secret ids, the table row counts and the setting changes, so any live edit
        // between plan and restore changes it.
        String digest = planDigest(backup, created, changed, retired, restoredSecrets, configuration, installation);
        // Refusals added here, UNKNOWN_TYPE and SECRET_MISSING, still yield a digest, but
        // `allowed` is false.
        return new Plan(backup, taker, List.copyOf(created), List.copyOf(changed), List.copyOf(retired),
                unchanged, unknown, List.copyOf(refusals), List.copyOf(warnings), digest, List.copyOf(writes),
                extras.foreign(), extras.secretCount(), List.copyOf(extras.secrets()), configuration,
                extras.tables(), installation, extras.installation(), userChanges(extras.tables(), writer.currentUsers()));
    }

    /**
     * How the backup's user accounts differ from the live ones, for the
     * operator to see before a full restore. Empty when the backup has no user
     * table or no username column, or no live accounts are known.
     */
    static List<UserChange> userChanges(JsonNode tables, Map<String, UserAccess> current) {
        JsonNode users = tables == null ? null : tables.path("ih_user");
        // With no live accounts known, nothing is compared, even when the backup holds users.
        if (users == null || !users.isObject() || current.isEmpty()) {
            return List.of();
        }
        List<String> columns = new ArrayList<>();
        for (JsonNode column : users.path("columns")) {
            columns.add(column.asText());
        }
        // Columns are found by header name and each row is an array read by position, so column
        // order in the backup does not matter.
        int name = columns.indexOf("username");
        int roles = columns.indexOf("roles");
        int enabled = columns.indexOf("enabled");
        if (name < 0) {
            return List.of();
        }
        // Sorted so the list reads the same each time.
        Map<String, UserAccess> backup = new TreeMap<>();
        for (JsonNode row : users.path("rows")) {
            // A missing or JSON-null username skips the row.
            String username = row.path(name).asText(null);
            if (username == null) {
                continue;
            }
            Set<String> names = new TreeSet<>();
            if (roles >= 0) {
                // Blank fragments are not roles.
                for (String part : row.path(roles).asText("").split(",")) {
                    if (!part.isBlank()) {
                        names.add(part.strip());
                    }
                }
            }
            // Without an enabled column every backup account counts as enabled. Example: "t",
            // "TRUE" and "1" are enabled; "0", "f" and "yes" are not.
            boolean on = enabled < 0 || isTrue(row.path(enabled).asText(""));
            backup.put(username, new UserAccess(on, names));
        }
        List<UserChange> out = new ArrayList<>();
        // One line per account, first matching case only: a returning account, then a sign-in
        // change, then a role change, so an account whose sign-in and roles both change shows only
        // the sign-in change.
        for (Map.Entry<String, UserAccess> e : backup.entrySet()) {
            UserAccess now = current.get(e.getKey());
            UserAccess then = e.getValue();
            if (now == null) {
                out.add(new UserChange(e.getKey(), then.enabled()
                        ? "comes back and may sign in (" + roleWords(then.roles()) + ")"
                        : "comes back, disabled"));
            } else if (now.enabled() != then.enabled()) {
                out.add(new UserChange(e.getKey(),
                        then.enabled() ? "may sign in again" : "may no longer sign in"));
            } else if (!new TreeSet<>(now.roles()).equals(new TreeSet<>(then.roles()))) {
                out.add(new UserChange(e.getKey(), "roles become " + roleWords(then.roles())
                        + " (now " + roleWords(now.roles()) + ")"));
            }
        }
        // Live accounts missing from the backup follow, sorted by name.
        for (Map.Entry<String, UserAccess> e : new TreeMap<>(current).entrySet()) {
            if (!backup.containsKey(e.getKey())) {
                out.add(new UserChange(e.getKey(), "is not in the backup and goes"));
            }
        }
        return List.copyOf(out);
    }

    private static String roleWords(Set<String> roles) {
        List<String> out = new ArrayList<>();
        for (String role : new TreeSet<>(roles)) {
            // Only the rest of each name is lowercased. Example: "ADMIN" reads "Admin", while
            // "operator" stays "operator".
            out.add(role.isEmpty() ? role : role.charAt(0) + role.substring(1).toLowerCase(Locale.ROOT));
        }
        return String.join(", ", out);
    }

    private static boolean isTrue(String text) {
        return text.equalsIgnoreCase("t") || text.equalsIgnoreCase("true") || text.equals("1");
    }

    /** Whether the current head already holds the backup's body of that type. */
    private static boolean same(ResourceRevision head, Entry entry) {
        // A body moved to another type counts as changed even when the text matches.
        if (!head.content().typeId().equals(entry.type())) {
            return false;
        }
        // The live body is canonicalized the same way as the backup's, so formatting alone never
        // counts as a change.
        return CanonicalJson.canonicalObject(head.content().bodyJson()).equals(entry.body());
    }

    private static Change change(ResourceRevision head) {
        String name = ResourceStore.name(head.content().bodyJson());
        return new Change(head.content().resourceId(), head.content().typeId(), name, head.revision());
    }

    /** The head revision of every object, retired ones included, read page by page. */
    private Map<UUID, ResourceRevision> liveHeads() {
        Map<UUID, ResourceRevision> heads = new LinkedHashMap<>();
        UUID after = null;
        while (true) {
            // Pages of 1000 are read after the last id seen.
            List<ResourceStore.Listed> page = store.list(null, null, after, 1000, true);
            for (ResourceStore.Listed listed : page) {
                heads.put(listed.revision().content().resourceId(), listed.revision());
            }
            // A short page ends the listing; a full one asks again, so exactly 1000 objects cost
            // one extra empty request.
            if (page.size() < 1000) {
                return heads;
            }
            after = page.getLast().revision().content().resourceId();
        }
    }

    private List<String> unknownTypes(Invocation invocation, List<Entry> writes) {
        // With nothing to write, the writer is not asked for its types.
        if (writes.isEmpty()) {
            return List.of();
        }
        Set<NamespacedId> known = writer.knownTypes(invocation);
        Set<String> unknown = new LinkedHashSet<>();
        for (Entry entry : writes) {
            // Duplicates collapse and the first-seen order is kept for the refusal message.
            if (!known.contains(entry.type())) {
                unknown.add(entry.type().value());
            }
        }
        return List.copyOf(unknown);
    }

    /** Refuses unless every secret the planned writes name is available afterwards. */
    private void checkSecrets(List<Entry> writes, Set<UUID> restored, List<Refusal> refusals) {
        Set<UUID> missing = new LinkedHashSet<>();
        for (Entry entry : writes) {
            for (UUID secret : secretReferences(CanonicalJson.object(entry.body()))) {
                // Secrets restored by the backup are checked first; only the rest are looked up.
                if (!restored.contains(secret) && !secretExists.test(secret)) {
                    missing.add(secret);
                }
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        List<String> ids = new ArrayList<>();
        for (UUID id : missing) {
            ids.add(id.toString());
        }
        // Every missing id is listed in one refusal.
        refusals.add(new Refusal("SECRET_MISSING", "The backup names secrets this gateway does not hold and the backup does not restore"
                + " (enter the backup passphrase, or take backups with a passphrase set): "
                + String.join(", ", ids)));
    }

    /**
     * The secret identifiers referenced by body fields: {@code *SecretId}
     * names one, {@code *SecretIds} a list.
     */
    static Set<UUID> secretReferences(JsonNode node) {
        Set<UUID> found = new LinkedHashSet<>();
        collect(node, found);
        return found;
    }

    /**
     * Walks arrays and object values depth-first; scalars at the top are ignored.
     */
    private static void collect(JsonNode node, Set<UUID> found) {
        if (node.isArray()) {
            for (JsonNode item : node) {
                collect(item, found);
            }
            return;
        }
        if (!node.isObject()) {
            return;
        }
        for (Map.Entry<String, JsonNode> field : node.properties()) {
            String name = field.getKey();
            JsonNode value = field.getValue();
            // The suffix match is case-sensitive. Example: "passwordSecretId" with text names one
            // secret and "tokenSecretIds" with an array names several; any other field, including
            // a non-text `*SecretId`, is searched further.
            if (name.endsWith("SecretId") && value.isTextual()) {
                addSecret(value.textValue(), found);
            } else if (name.endsWith("SecretIds") && value.isArray()) {
                for (JsonNode item : value) {
                    // Non-text items read as "" and are then dropped by `addSecret`.
                    addSecret(item.asText(""), found);
                }
            } else {
                collect(value, found);
            }
        }
    }

    private static void addSecret(String text, Set<UUID> found) {
        try {
            // Text that is not a UUID is ignored rather than refused.
            found.add(UUID.fromString(text));
        } catch (IllegalArgumentException ignored) {
            // Not an identifier.
        }
    }

    private static String planDigest(
            RolloutBackups.Backup backup,
            List<Change> created,
            List<Change> changed,
            List<Change> retired,
            Set<UUID> secrets,
            Map<String, Integer> configuration,
            JsonNode installation) {
        List<String> lines = new ArrayList<>();
        // A version line, so a plan hashed under another layout can never match.
        lines.add("scadaops-restore-plan-v2");
        lines.add(backup.id() + " " + backup.digest());
        add(lines, "create", created);
        add(lines, "change", changed);
        add(lines, "retire", retired);
        // Sorted so the same set always gives the same digest.
        List<UUID> sortedSecrets = new ArrayList<>(secrets);
        Collections.sort(sortedSecrets);
        for (UUID secret : sortedSecrets) {
            lines.add("secret " + secret);
        }
        configuration.forEach((table, rows) -> lines.add("table " + table + " " + rows));
        if (installation != null) {
            for (JsonNode change : installation.path("changes")) {
                // `to` is written as JSON text, so a string and a number with the same digits hash
                // differently.
                lines.add("setting " + change.path("key").asText() + " " + change.path("to").toString());
            }
        }
        // Lines are joined with "\n" without a trailing newline and hashed as UTF-8 with SHA-256,
        // in lowercase hex.
        byte[] text = String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
        return HexFormat.of().formatHex(sha256().digest(text));
    }

    private static void add(List<String> lines, String verb, List<Change> changes) {
        List<Change> sorted = new ArrayList<>(changes);
        // Sorted by id so the digest does not depend on the order the store listed the objects.
        sorted.sort(Comparator.comparing(Change::id));
        for (Change change : sorted) {
            // New objects carry "-"; changed and returning objects carry their base revision, so a
            // live edit alters the line.
            String base = change.base() == null ? "-" : change.base().hex();
            lines.add(verb + " " + change.id() + " " + base);
        }
    }

    /** Restores the confirmed plan — resources only. */
    public Result restore(Invocation invocation, UUID backupId, String planDigest) {
        return restore(invocation, backupId, planDigest, null, false);
    }

    /**
     * Restores the confirmed plan: the plan is recomputed and must carry the
     * digest that was shown; then the current state is backed up, the secrets
     * and resources written, the objects not in the backup retired and — for a
     * full restore — the configuration tables and administrative settings
     * written. The outcome is audited either way.
     */
    public Result restore(Invocation invocation, UUID backupId, String planDigest, String passphrase, boolean full) {
        authorize(invocation);
        if (full) {
            authorizeFull(invocation);
        }
        UUID self = gatewayId.get();
        // A fixed fallback key still serializes restores when this gateway has no id.
        UUID key = self == null ? new UUID(0, 0) : self;
        // The plan is recomputed inside the lock, so the digest check and the writes see the same
        // store.
        return locks.run(key, "this gateway", "restore",
                () -> restoreLocked(invocation, backupId, planDigest, passphrase, full));
    }

    private Result restoreLocked(Invocation invocation, UUID backupId, String planDigest, String passphrase, boolean full) {
        Plan plan;
        try {
            // A refused or stale plan is audited with the digest the caller sent, then rethrown
            // unchanged.
            plan = checkedPlan(invocation, backupId, planDigest, passphrase, full);
        } catch (Failure failure) {
            audit(invocation, backupId, planDigest, "failed", "FAILED", 0, failure.getMessage());
            throw failure;
        }
        // Taken after the plan is accepted and before the first write, so a failure can name it.
        RolloutBackups.Backup before;
        try {
            before = backups.take(invocation, "Before restore of backup " + backupId);
        } catch (RuntimeException failure) {
            audit(invocation, backupId, plan.planDigest(), "failed", "FAILED", 0, failure.getMessage());
            throw failure;
        }
        JsonNode installation = null;
        List<Change> notRetired;
        Map<String, Integer> configuration;
        try {
            // Secrets go first because `checkSecrets` counted the backup's secrets as available to
            // the resources written next.
            writer.restoreSecrets(plan.secrets());
            writeAll(invocation, plan);
            // Retirement runs after the writes, once the backup's bodies are in place.
            notRetired = retireAll(invocation, plan.retired());
            // Tables are written only for a full restore with counted rows; the acting user's id
            // is passed as the account to keep.
            configuration = plan.tables() != null && !plan.configuration().isEmpty()
                    ? writer.restoreTables(plan.tables(), invocation.actorId())
                    : Map.of();
            // Settings run last, and only when the shown plan lists changes.
            if (plan.installation() != null && !plan.installation().path("changes").isEmpty()) {
                installation = writer.restoreInstallation(plan.installationSource(), invocation);
            }
        } catch (Failure failure) {
            // The stored failure code is kept and the message names the before-restore backup, the
            // one to restore to undo partial writes.
            String reason = failure.getMessage() + "; the restore stopped; backup " + before.id()
                    + " holds the configuration from before it";
            audit(invocation, backupId, plan.planDigest(), "failed", "FAILED", 0, reason);
            throw new Failure(failure.code(), reason);
        }
        // Retired counts only what went. Example: 10 planned and 2 held back by conflicts gives 8
        // retired, 2 not retired, and state PARTIAL.
        Result result = new Result(backupId, before.id(), plan.created().size(), plan.changed().size(),
                plan.retired().size() - notRetired.size(), notRetired, plan.secrets().size(),
                configuration, installation);
        audit(invocation, backupId, plan.planDigest(), "succeeded", result.state(),
                result.created() + result.changed() + result.retired(), describe(result));
        return result;
    }

    private Plan checkedPlan(Invocation invocation, UUID backupId, String planDigest, String passphrase, boolean full) {
        Plan plan = compute(invocation, backups.find(backupId), passphrase, full);
        // Every refusal becomes "CODE: message", joined with "; " into one failure.
        if (!plan.allowed()) {
            List<String> messages = new ArrayList<>();
            for (Refusal refusal : plan.refusals()) {
                messages.add(refusal.code() + ": " + refusal.message());
            }
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The backup cannot be restored: "
                    + String.join("; ", messages));
        }
        // A missing or different digest means the live state or the backup no longer matches what
        // the operator confirmed.
        if (planDigest == null || !planDigest.equals(plan.planDigest())) {
            throw new Failure(Failure.Code.CONFLICT,
                    "The configuration changed since the plan was made; plan the restore again");
        }
        return plan;
    }

    /**
     * Writes the planned resources, dependencies before dependents, in batches
     * of a thousand; a batch the store does not commit stops the restore.
     */
    private void writeAll(Invocation invocation, Plan plan) {
        if (plan.entries().isEmpty()) {
            return;
        }
        // Each write carries the base revision from the plan: null for new objects, the live head
        // for changed ones, the retired revision for returning ones.
        Map<UUID, Digest> bases = new HashMap<>();
        // Retired objects the backup brings back are written against their
        // retired revision and marked as restoring.
        Set<UUID> restore = new LinkedHashSet<>();
        for (Change change : plan.created()) {
            bases.put(change.id(), change.base());
            if (change.base() != null) {
                restore.add(change.id());
            }
        }
        for (Change change : plan.changed()) {
            bases.put(change.id(), change.base());
        }
        // Ordered across all entries first, so a dependency in an earlier batch is committed
        // before its dependents.
        List<Entry> ordered = dependencyOrder(plan.entries());
        int written = 0;
        // Example: 2,500 entries give batches of 1000, 1000 and 500.
        for (int from = 0; from < ordered.size(); from += 1000) {
            List<Entry> batch = ordered.subList(from, Math.min(ordered.size(), from + 1000));
            List<ResourceAdministration.WriteRequest> writes = new ArrayList<>();
            Set<UUID> restoring = new LinkedHashSet<>();
            for (Entry entry : batch) {
                writes.add(new ResourceAdministration.WriteRequest(entry.id(), entry.type(), entry.schemaVersion(),
                        bases.get(entry.id()), entry.body()));
                if (restore.contains(entry.id())) {
                    restoring.add(entry.id());
                }
            }
            ResourceAdministration.BatchOutcome outcome = writer.apply(invocation, writes, restoring);
            if (!outcome.committed()) {
                // Earlier committed batches stay written. Example: if the second batch fails, the
                // message says "past the first 1000 resources".
                throw new Failure(Failure.Code.CONFLICT, "The restore was not applied"
                        + (written == 0 ? "" : " past the first " + written + " resources")
                        + ": " + errors(outcome));
            }
            written += batch.size();
        }
    }

    /**
     * Dependencies before dependents, so that a body's references point at
     * resources written earlier. Identifiers naming resources outside the list
     * are ignored.
     */
    static List<Entry> dependencyOrder(List<Entry> entries) {
        Map<UUID, Entry> byId = new LinkedHashMap<>();
        for (Entry entry : entries) {
            byId.put(entry.id(), entry);
        }
        Map<UUID, Set<UUID>> needs = new HashMap<>();
        Map<UUID, List<UUID>> neededBy = new HashMap<>();
        for (Entry entry : entries) {
            Set<UUID> named = new LinkedHashSet<>();
            // Only ids of entries in this list count as dependencies, and a body naming its own id
            // does not depend on itself.
            collectIds(CanonicalJson.object(entry.body()), byId.keySet(), named);
            named.remove(entry.id());
            needs.put(entry.id(), named);
            for (UUID target : named) {
                neededBy.computeIfAbsent(target, k -> new ArrayList<>()).add(entry.id());
            }
        }
        List<Entry> out = new ArrayList<>();
        ArrayDeque<UUID> ready = new ArrayDeque<>();
        // Seeds are taken in the backup's order, so independent entries keep their original order.
        for (Entry entry : entries) {
            if (needs.get(entry.id()).isEmpty()) {
                ready.add(entry.id());
            }
        }
        Set<UUID> done = new LinkedHashSet<>();
        while (!ready.isEmpty()) {
            UUID id = ready.poll();
            // Skips an id already emitted, should it be queued twice.
            if (!done.add(id)) {
                continue;
            }
            out.add(byId.get(id));
            for (UUID dependent : neededBy.getOrDefault(id, List.of())) {
                Set<UUID> left = needs.get(dependent);
                left.remove(id);
                // A dependent becomes ready once its last dependency has been emitted.
                if (left.isEmpty() && !done.contains(dependent)) {
                    ready.add(dependent);
                }
            }
        }
        // Entries caught in a cycle follow in their original order.
        for (Entry entry : entries) {
            if (!done.contains(entry.id())) {
                out.add(entry);
            }
        }
        return out;
    }

    private static void collectIds(JsonNode node, Set<UUID> known, Set<UUID> found) {
        if (node.isTextual()) {
            String text = node.textValue();
            // Only 36-character text is parsed, which skips most plain strings cheaply.
            if (text.length() == 36) {
                try {
                    UUID id = UUID.fromString(text);
                    if (known.contains(id)) {
                        found.add(id);
                    }
                } catch (IllegalArgumentException ignored) {
                    // Not an identifier; plain text.
                }
            }
            return;
        }
        // Both object values and array items are searched; field names are never treated as ids.
        if (node.isContainerNode()) {
            for (JsonNode child : node) {
                collectIds(child, known, found);
            }
        }
    }

    private static String errors(ResourceAdministration.BatchOutcome outcome) {
        List<String> errors = new ArrayList<>();
        for (ResourceAdministration.ItemOutcome item : outcome.results()) {
            // At most five item messages keep the failure short.
            if (item.message() != null && errors.size() < 5) {
                errors.add(item.resourceId() + ": " + item.message());
            }
        }
        // Used when the store gave no message for any item.
        return errors.isEmpty() ? "the resource store refused the batch" : String.join("; ", errors);
    }

    /**
     * Retires every resource the backup does not hold, in passes as long as a
     * pass retires something; what conflicts keep back is returned.
     */
    private List<Change> retireAll(Invocation invocation, List<Change> retired) {
        // Example: A and B both go, and B references A. In pass one A conflicts and B is retired;
        // in pass two A goes. A pass that retires nothing ends the loop.
        List<Change> pending = new ArrayList<>(retired);
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = false;
            List<Change> left = new ArrayList<>();
            for (Change change : pending) {
                if (retireOne(invocation, change)) {
                    progress = true;
                } else {
                    left.add(change);
                }
            }
            pending = left;
        }
        return List.copyOf(pending);
    }

    private boolean retireOne(Invocation invocation, Change change) {
        try {
            writer.retire(invocation, change.id(), change.base());
            return true;
        } catch (Failure failure) {
            // Only conflicts defer; any other failure stops the restore and reaches the handler in
            // `restoreLocked`.
            if (failure.code() != Failure.Code.CONFLICT) {
                throw failure;
            }
            LOG.log(System.Logger.Level.DEBUG,
                    "Resource " + change.id() + " not retired by the restore yet: " + failure.getMessage());
            return false;
        }
    }

    private static String describe(Result result) {
        // Rows are summed over all tables. Example: 12 and 3 rows read "15 configuration rows".
        String text = "Restored backup " + result.backupId() + ": " + result.created() + " created, "
                + result.changed() + " changed, " + result.retired() + " retired, " + result.secrets()
                + " secrets, " + result.configuration().values().stream().mapToInt(Integer::intValue).sum()
                + " configuration rows; before-restore backup " + result.beforeBackupId();
        if (result.notRetired().isEmpty()) {
            return text;
        }
        return text + "; " + result.notRetired().size() + " still referenced and not retired";
    }

    private void audit(
            Invocation invocation,
            UUID backupId,
            String planDigest,
            String outcome,
            String state,
            int count,
            String reason) {
        try {
            Map<String, String> details = new LinkedHashMap<>();
            // The audit entry names the backup as the resource, not the objects restored.
            details.put("resourceId", backupId.toString());
            details.put("resourceType", RESOURCE_TYPE);
            if (planDigest != null && !planDigest.isBlank()) {
                details.put("planDigest", clip(planDigest, 128));
            }
            details.put("state", state);
            details.put("resourceCount", Integer.toString(count));
            // `Rollouts.clip` bounds the reason, which may hold long failure text.
            details.put("reason", Rollouts.clip(reason));
            recorder.record(invocation, RESTORE, outcome, details);
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Auditing a restore failed", ex);
        }
    }

    /** Shared wire shape for a plan; the secret values never appear in it. */
    public static ObjectNode json(Plan plan) {
        ObjectNode node = WireJson.object();
        node.put("backupId", plan.backup().id().toString());
        node.set("backup", plan.backup().json());
        // The gateway that took the backup, which may be null.
        node.put("gatewayId", plan.gatewayId());
        node.put("allowed", plan.allowed());
        // Null for a refused plan, which therefore cannot be confirmed.
        node.put("planDigest", plan.planDigest());
        node.set("created", changes(plan.created()));
        node.set("changed", changes(plan.changed()));
        node.set("retired", changes(plan.retired()));
        node.put("unchanged", plan.unchanged());
        ArrayNode unknown = node.putArray("unknownTypes");
        plan.unknownTypes().forEach(unknown::add);
        ArrayNode refusals = node.putArray("refusals");
        for (Refusal refusal : plan.refusals()) {
            refusals.addObject().put("code", refusal.code()).put("message", refusal.message());
        }
        ArrayNode warnings = node.putArray("warnings");
        plan.warnings().forEach(warnings::add);
        node.put("foreign", plan.foreign());
        ObjectNode secrets = node.putObject("secrets");
        secrets.put("count", plan.secretCount());
        // Tells whether every sealed secret was opened; the secret values themselves are never put
        // on the wire.
        secrets.put("unlocked", plan.secretsUnlocked());
        node.set("configuration", configuration(plan.configuration()));
        node.set("installation", plan.installation());
        ArrayNode users = node.putArray("userChanges");
        for (UserChange change : plan.userChanges()) {
            users.addObject().put("username", change.username()).put("change", change.change());
        }
        return node;
    }

    private static ArrayNode configuration(Map<String, Integer> counts) {
        ArrayNode list = WireJson.MAPPER.createArrayNode();
        counts.forEach((table, rows) -> list.addObject()
                .put("table", table)
                .put("label", ConfigurationTables.label(table))
                .put("rows", rows));
        return list;
    }

    private static ObjectNode changes(List<Change> changes) {
        ObjectNode node = WireJson.object();
        node.put("count", changes.size());
        ArrayNode items = node.putArray("items");
        // At most 200 items are listed, while `count` stays exact.
        for (Change change : changes.subList(0, Math.min(MAX_LISTED, changes.size()))) {
            items.add(change(change));
        }
        return node;
    }

    private static ObjectNode change(Change change) {
        ObjectNode node = WireJson.object();
        node.put("id", change.id().toString());
        node.put("type", change.type().value());
        node.put("name", change.name());
        return node;
    }

    /** The restore's result on the wire; a partial restore lists what it did not retire. */
    public static ObjectNode json(Result result) {
        ObjectNode node = WireJson.object();
        node.put("backupId", result.backupId().toString());
        // The before-restore backup is where an operator can go back to.
        node.put("beforeBackupId", result.beforeBackupId().toString());
        node.put("state", result.state());
        node.put("created", result.created());
        node.put("changed", result.changed());
        node.put("retired", result.retired());
        ArrayNode left = node.putArray("notRetired");
        for (Change change : result.notRetired()) {
            left.add(change(change));
        }
        node.put("secrets", result.secrets());
        node.set("configuration", configuration(result.configuration()));
        node.set("installation", result.installation());
        return node;
    }

    private static String clip(String text, int max) {
        // Null reads as "", so callers can clip values that may be missing.
        if (text == null) {
            return "";
        }
        return text.length() <= max ? text : text.substring(0, max);
    }

    private static MessageDigest sha256() {
        try {
            // Every Java platform must provide SHA-256, so the exception branch is not expected to
            // run.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
