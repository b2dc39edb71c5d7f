/*
 * Sends a project bundle to another gateway over that gateway's REST API and records the outcome
 * locally. Every publish path, whether from authoring revisions, a current release, a stored
 * snapshot or a prebuilt bundle, ends in send. send checks the secret gate, digests the bundle,
 * signs in with the target's stored password and imports the bundle, optionally releasing it
 * afterwards, and always logs out. Only a committed, non-dry-run import is recorded: a snapshot
 * for later rollback (pruned per target) and one publication record per project and target pair.
 * RemoteGateway holds the cookie jar and CSRF token shared by all calls of one signed-in session,
 * so login must precede the other calls.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.io.IOException;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

/**
 * Publishes a project bundle to another running gateway through that
 * gateway's own REST interface, and remembers what was published.
 */
public final class ProjectPublisher {

    /** Where publishing failures and release errors surface. */
    private static final System.Logger LOG = System.getLogger(ProjectPublisher.class.getName());

    /**
     * Resource type ids for the three record kinds kept here; reads compare a head's type against
     * them, and listings filter by them.
     */
    public static final NamespacedId TARGET =
            new NamespacedId("com.rennerio.scadaops.views/publishTarget");
    public static final NamespacedId PUBLICATION =
            new NamespacedId("com.rennerio.scadaops.views/publication");
    public static final NamespacedId SNAPSHOT =
            new NamespacedId("com.rennerio.scadaops.views/publishSnapshot");

    /**
     * Per-request timeout for every call to the target; the separate 10-second connect timeout is
     * set when the HTTP client is built.
     */
    static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * Header that carries the token returned by login on every later request of the session.
     */
    static final String CSRF_HEADER = "X-SCADAOps-CSRF";

    /** Publish snapshots retained per target. */
    static final int MAX_SNAPSHOTS = 5;

    /**
     * The largest bundle a snapshot is kept for, measured on the length of the
     * JSON document itself. A larger bundle is published without a snapshot.
     */
    static final int MAX_SNAPSHOT_BYTES = 900_000;

    /** How a publication came about. */
    public enum Trigger {
        MANUAL, SCHEDULED, ROLLBACK, PROMOTION;

        /**
         * The lowercase enum name as stored in records and API output, for example PROMOTION
         * becomes "promotion".
         */
        String wire() {
            return name().toLowerCase();
        }
    }

    /**
     * Source of the target's password; send and open zero the returned array once login has been
     * attempted.
     */
    public interface SecretReader {
        /** The decrypted password; empty when the secret does not exist. */
        Optional<byte[]> read(Invocation invocation, UUID secretId);
    }

    /**
     * @param prune      delete target resources the bundle does not contain
     * @param dryRun     exercise the import; write nothing
     * @param release    release the project on the target once the import commits
     * @param comment    the release comment (blank derives one)
     * @param fromRelease send the project's current release instead of reading
     *                   its authoring revisions
     * @param allowMissing passed to the target's import as its allowMissing flag
     * @param secretsChecked the caller vouches for the bundle's secret
     *                   bindings, so the secret gate lets it pass
     */
    public record Options(boolean prune, boolean dryRun, boolean release,
                          String comment, boolean fromRelease,
                          boolean allowMissing, boolean secretsChecked) {

        /** secretsChecked defaults to false. */
        public Options(boolean prune, boolean dryRun, boolean release, String comment,
                       boolean fromRelease, boolean allowMissing) {
            // Keeps older six-argument callers working; with secretsChecked false, a bundle that
            // names secrets is refused by requireSecretsChecked.
            this(prune, dryRun, release, comment, fromRelease, allowMissing, false);
        }

        /**
         * A plain publish: no release, no comment, authoring revisions rather than the current
         * release, allowMissing off, secrets unchecked.
         */
        public static Options of(boolean prune, boolean dryRun) {
            return new Options(prune, dryRun, false, null, false, false);
        }
    }

    /** A configured publish target, as recorded. */
    public record Target(UUID id, String name, String baseUrl, String username, UUID passwordSecretId,
                         List<String> trustedCertificates, String environment) {
        public Target {
            // Copies the pins into an immutable list; a null list or null entry makes List.copyOf
            // throw NullPointerException.
            trustedCertificates = List.copyOf(trustedCertificates);
        }

        /** @param trustedCertificates the certificates pinned for this target */
        public Target(UUID id, String name, String baseUrl, String username, UUID passwordSecretId,
                      List<String> trustedCertificates) {
            // Environment defaults to null here and in the five-argument form, which also pins no
            // certificates.
            this(id, name, baseUrl, username, passwordSecretId, trustedCertificates, null);
        }

        public Target(UUID id, String name, String baseUrl, String username, UUID passwordSecretId) {
            this(id, name, baseUrl, username, passwordSecretId, List.of());
        }
    }

    /**
     * @param bundleDigest the digest of the sent bundle
     * @param remote       the target's own import report
     */
    public record Result(Target target, UUID projectId, boolean dryRun, boolean prune, Instant at,
                         String bundleDigest, int resources, JsonNode remote,
                         UUID publicationId, UUID snapshotId, Trigger trigger,
                         JsonNode release, String releaseError) {

        /** Whether the target's import committed (a dry run never does). */
        public boolean applied() {
            // Same test send uses to decide whether to record: a missing "committed" counts as
            // false, and any non-null "error" field, even alongside committed true, means not
            // applied.
            return !dryRun && remote.path("committed").asBoolean(false)
                    && remote.path("error").isNull();
        }
    }

    private final ResourceAdministration administration;
    private final ProjectBundles bundles;
    private final ProjectReleases releases;
    private final SecretReader secrets;
    private final Clock clock;
    /**
     * Gateway name sent as the origin of promotions; null until from is called, which encoded
     * turns into an empty value.
     */
    private String origin;
    /**
     * Read only by target(), so it governs every path that resolves a target by id.
     */
    private boolean plainAllowed;
    /** Optional supplier of authored asset bytes; absent means assets do not travel. */
    private ProjectAssets assets;

    /** Allow publishing to targets whose address is plain http. */
    public ProjectPublisher allowPlain(boolean allowed) {
        // Returns this so it can be chained with from and withAssets after construction.
        this.plainAllowed = allowed;
        return this;
    }

    /**
     * Attach an asset supplier so published projects carry their authored files.
     * Without one (the default) assets do not travel.
     */
    public ProjectPublisher withAssets(ProjectAssets assets) {
        // Null, the default, leaves send's bundle JSON without a "files" field.
        this.assets = assets;
        return this;
    }

    /**
     * Names this gateway to the target; a promotion that is not a dry run
     * sends it, with the actor, as query parameters of the import.
     */
    public ProjectPublisher from(String gatewayName) {
        // Used only in send's sender query, which is built only for non-dry-run promotions.
        this.origin = gatewayName;
        return this;
    }

    /**
     * The bundle and release helpers share this instance's administration and clock, so exports,
     * releases and records read the same store and stamp the same time source.
     */
    public ProjectPublisher(ResourceAdministration administration, SecretReader secrets, Clock clock) {
        this.administration = Objects.requireNonNull(administration);
        this.bundles = new ProjectBundles(administration, clock);
        this.releases = new ProjectReleases(administration, clock);
        this.secrets = Objects.requireNonNull(secrets);
        this.clock = Objects.requireNonNull(clock);
    }

    public Result publish(Invocation invocation, UUID projectId, UUID targetId, boolean prune, boolean dryRun,
                          String actor) {
        // A manual trigger, with the option defaults of Options.of.
        return publish(invocation, projectId, targetId, prune, dryRun, actor, Trigger.MANUAL);
    }

    public Result publish(Invocation invocation, UUID projectId, UUID targetId, boolean prune, boolean dryRun,
                          String actor, Trigger trigger) {
        // Wraps the two flags in Options.of, so no release is made and the bundle comes from
        // authoring revisions.
        return publish(invocation, projectId, targetId, Options.of(prune, dryRun), actor, trigger);
    }

    public Result publish(Invocation invocation, UUID projectId, UUID targetId, Options options,
                          String actor, Trigger trigger) {
        // Resolving the target first means a disabled or disallowed plain-http target fails before
        // any bundle is built.
        Target target = target(invocation, targetId);
        ProjectBundles.Bundle bundle;
        if (options.fromRelease()) {
            // fromRelease sends the bundle frozen in the project's current release; without a
            // release this fails with INVALID_CONFIGURATION instead of falling back to authoring
            // revisions.
            ProjectReleases.Release current = releases.current(invocation, projectId)
                    .orElseThrow(() -> new Failure(Failure.Code.INVALID_CONFIGURATION,
                            "The project has no release to send"));
            bundle = current.bundle();
        } else {
            bundle = bundles.export(invocation, projectId);
        }
        // A null snapshot id makes send take a fresh snapshot when the import applies.
        return send(invocation, target, bundle, options, actor, trigger, null);
    }

    /** Publish a stored snapshot's bundle again (a rollback to it). */
    public Result rollback(Invocation invocation, UUID projectId, UUID snapshotId, boolean dryRun, String actor) {
        // find turns a missing resource into empty, so an unknown id and a resource of another
        // type both end in the same NOT_FOUND.
        ResourceRevision head = find(invocation, snapshotId)
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Snapshot not found"));
        // Retired snapshots, pruned by snapshot(), can no longer be rolled back to.
        if (head.retired() || !head.content().typeId().equals(SNAPSHOT)) {
            throw new Failure(Failure.Code.NOT_FOUND, "Snapshot not found");
        }
        JsonNode body = json(head.content().bodyJson());
        // The project id must match exactly; a snapshot body without projectId yields null and is
        // refused too.
        if (!projectId.toString().equals(body.path("projectId").asText(null))) {
            throw new Failure(Failure.Code.NOT_FOUND, "Snapshot belongs to another project");
        }
        // The target is read afresh rather than taken from the snapshot, so a target disabled or
        // made plain since then is refused; a missing targetId makes UUID.fromString throw
        // IllegalArgumentException.
        Target target = target(invocation, UUID.fromString(body.path("targetId").asText()));
        // The stored bundle is parsed back from the snapshot body rather than re-exported, so the
        // resent state is exactly the one published then.
        ProjectBundles.Bundle bundle = ProjectBundles.parse(body.path("bundle"));
        // A rollback resends a full past state: orphans of the interim
        // publications have to go with it, or the target keeps resources the
        // project abandoned since.
        Options options = new Options(true, dryRun, false, null, false, false, true);
        // Passing the snapshot id makes send reuse it in the publication record instead of taking
        // a new snapshot of the same bundle.
        return send(invocation, target, bundle, options, actor, Trigger.ROLLBACK, snapshotId);
    }

    /** Publish an already-built bundle (a promotion) with recorded provenance. */
    public Result publishBundle(Invocation invocation, Target target, ProjectBundles.Bundle bundle,
                                Options options, String actor, Trigger trigger) {
        // Takes an already-resolved Target, so target()'s enabled and plain-transport checks do
        // not run on this path.
        return send(invocation, target, bundle, options, actor, trigger, null);
    }

    /**
     * Refuses a bundle that names secrets unless the caller vouches for them:
     * secrets never travel between gateways.
     *
     * <p>@throws Failure when the bundle names secrets the caller cannot vouch
     * for
     */
    static void requireSecretsChecked(ProjectBundles.Bundle bundle, Options options) {
        // The bundle is inspected only when the caller has not vouched, so secretsChecked true
        // skips it entirely.
        if (!options.secretsChecked() && EnvironmentBindings.namesSecrets(bundle)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "The project names secrets, which never travel between gateways; "
                            + "promote its release with SECRET environment bindings so the "
                            + "target uses its own secrets");
        }
    }

    /** URL-form-encode a free-text value for a publish query parameter. */
    private static String encoded(String value) {
        // Null becomes the empty string, so a missing origin or actor is sent as an empty
        // parameter; for example "gw a" becomes "gw+a".
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /** An authenticated remote session, held for a batch of remote operations. */
    static final class Session implements AutoCloseable {
        /**
         * One signed-in gateway; callers use it in try-with-resources so close logs out even when
         * an operation throws.
         */
        private final RemoteGateway gateway;

        Session(RemoteGateway gateway) {
            this.gateway = gateway;
        }

        String environment() { return gateway.environment(); }
        JsonNode modules() { return gateway.modules(); }
        JsonNode secrets(Collection<UUID> ids) { return gateway.secrets(ids); }
        /**
         * A dry-run import that neither prunes nor allows missing resources, so the target reports
         * what it would do without writing.
         */
        JsonNode plan(ObjectNode bundle) { return gateway.importProject(bundle, true, false, false); }
        JsonNode backup() { return gateway.backup(); }
        JsonNode resources(String type) { return gateway.resources(type); }
        JsonNode write(ObjectNode write) { return gateway.write(write); }
        JsonNode importTags(ObjectNode request) { return gateway.importTags(request); }

        @Override
        public void close() {
            // Logout swallows Failure, so closing never replaces the exception of the operation
            // inside the try block.
            gateway.logout();
        }
    }

    /** Open one authenticated session to a target, closed by the returned session. */
    Session open(Invocation invocation, Target target) {
        // A missing password secret fails before any connection is opened.
        byte[] password = secrets.read(invocation, target.passwordSecretId())
                .orElseThrow(() -> new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "The publish target's password secret does not exist"));
        try {
            // If construction or login throws, no Session is returned, and the finally block still
            // zeroes the password bytes.
            RemoteGateway gateway = new RemoteGateway(target.baseUrl(), target.trustedCertificates());
            gateway.login(target.username(), new String(password, StandardCharsets.UTF_8));
            return new Session(gateway);
        } finally {
            // Runs on success and on failure; the bytes are not needed once login has been
            // attempted.
            Arrays.fill(password, (byte) 0);
        }
    }

    /** Take the remote target's configuration backup through its own kernel. */
    public JsonNode remoteBackup(Invocation invocation, UUID targetId) {
        Target target = target(invocation, targetId);
        // The session closes, and so logs out, before the backup is returned or any failure
        // propagates.
        try (Session session = open(invocation, target)) {
            return session.backup();
        }
    }

    /** List a remote target's backup history - the backups held at the target. */
    public JsonNode remoteBackups(Invocation invocation, UUID targetId) {
        Target target = target(invocation, targetId);
        try (Session session = open(invocation, target)) {
            // Uses the gateway directly because Session exposes no wrapper for the backup list.
            return session.gateway.backups();
        }
    }

    /** Plan a remote target's restore of one of its own backups, through its kernel. */
    public JsonNode remoteRestorePlan(Invocation invocation, UUID targetId, UUID backupId) {
        Target target = target(invocation, targetId);
        try (Session session = open(invocation, target)) {
            // The plan comes from the target; remoteRestore sends back the plan digest the caller
            // obtained here.
            return session.gateway.restorePlan(backupId);
        }
    }

    /** Restore a remote target's backup through its own restore path. */
    public JsonNode remoteRestore(Invocation invocation, UUID targetId, UUID backupId, String planDigest) {
        Target target = target(invocation, targetId);
        try (Session session = open(invocation, target)) {
            return session.gateway.restore(backupId, planDigest);
        }
    }

    /**
     * The digest of the project as it would be sent now, computed locally
     * from its bundle without a remote call.
     */
    public String currentDigest(Invocation invocation, UUID projectId) {
        // Same computation as the bundleDigest stored in publication records, so it can be
        // compared with lastPublishedDigest without contacting the target.
        return digest(bundles.export(invocation, projectId));
    }

    private Result send(Invocation invocation, Target target, ProjectBundles.Bundle bundle,
                        Options options, String actor, Trigger trigger, UUID snapshotId) {
        boolean prune = options.prune();
        boolean dryRun = options.dryRun();
        // The secret gate runs before the bundle is encoded or the password read, so a refused
        // bundle costs no network traffic.
        requireSecretsChecked(bundle, options);
        UUID projectId = bundle.project().resourceId();
        // The encoded JSON is what travels and what a snapshot stores, including files when assets
        // are attached.
        ObjectNode bundleJson = ProjectBundles.encode(bundle);
        if (assets != null) {
            // Assets ride alongside the bundle; the digest covers the project
            // and its resources only.
            bundleJson.set("files", assets.files(bundle.resources()));
        }
        // Computed from the bundle, not from bundleJson, so attaching assets never changes the
        // digest.
        String digest = digest(bundle);
        // Read here rather than through open because send manages the gateway itself, keeping the
        // release inside the same signed-in session.
        byte[] password = secrets.read(invocation, target.passwordSecretId())
                .orElseThrow(() -> new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "The publish target's password secret does not exist"));
        JsonNode remote;
        JsonNode release = null;
        String releaseError = null;
        try {
            RemoteGateway gateway = new RemoteGateway(target.baseUrl(), target.trustedCertificates());
            gateway.login(target.username(), new String(password, StandardCharsets.UTF_8));
            try {
                // Origin and actor reach the target only for promotions that will write; a dry run
                // or any other trigger sends no extra parameters.
                String sender = trigger == Trigger.PROMOTION && !dryRun
                        ? "&origin=" + encoded(origin) + "&by=" + encoded(actor)
                        : "";
                // Remote failures surface from check as Failure and propagate out of send after
                // logout, so nothing is recorded locally.
                remote = gateway.importProject(bundleJson, dryRun, prune, options.allowMissing(), sender);
                // The same committed test as Result.applied, computed here to decide whether to
                // release inside the open session.
                boolean committed = remote.path("committed").asBoolean(false)
                        && remote.path("error").isNull();
                // Release only after a committed real import, and only when asked; a dry run or
                // uncommitted import never releases.
                if (!dryRun && committed && options.release()) {
                    try {
                        // On release failure, release stays null and releaseError carries the
                        // message, so the caller sees an applied import that was not released.
                        release = gateway.release(projectId, releaseComment(options, actor));
                    } catch (Failure failure) {
                        // The import committed; a failed release must not hide
                        // that. Record what happened and let the result say so.
                        LOG.log(System.Logger.Level.WARNING, "Project " + projectId
                                + " was imported on " + target.name() + " but not released", failure);
                        releaseError = "Imported but not released: " + failure.getMessage();
                    }
                }
            } finally {
                // Inner finally: the session is logged out whether the import or release succeeded
                // or threw.
                gateway.logout();
            }
        } finally {
            // Outer finally: the password bytes are cleared even when gateway construction or
            // login fails.
            Arrays.fill(password, (byte) 0);
        }

        // One instant stamps the result, the snapshot and the publication, so they share the same
        // timestamp.
        Instant at = clock.instant();
        UUID publication = null;
        // For a rollback this keeps the snapshot being restored; for any other trigger it stays
        // null unless a snapshot is taken below.
        UUID snapshot = snapshotId;
        // Recording is skipped for a dry run and for an import the target did not commit, leaving
        // publicationId null in the result.
        boolean applied = !dryRun && remote.path("committed").asBoolean(false)
                && remote.path("error").isNull();
        if (applied) {
            // A rollback resends an existing snapshot, so a new one would duplicate it and push an
            // older one out of the five kept.
            if (trigger != Trigger.ROLLBACK) {
                // Null when the bundle exceeds MAX_SNAPSHOT_BYTES; the publication is then
                // recorded without a snapshot id.
                snapshot = snapshot(invocation, target, bundle, bundleJson, at, digest, actor, trigger);
            }
            // asInt yields 0 when the release response has no version field; a skipped or failed
            // release records null.
            Integer version = release == null ? null : release.path("version").asInt();
            publication = record(invocation, projectId, target, at, digest, bundle, remote, actor,
                    trigger, snapshot, version);
        }
        // The resource count is the bundle's size, not the target's report, which stays available
        // in remote.
        return new Result(target, projectId, dryRun, prune, at, digest, bundle.resources().size(),
                remote, publication, snapshot, trigger, release, releaseError);
    }

    private static String releaseComment(Options options, String actor) {
        if (options.comment() != null && !options.comment().isBlank()) {
            return options.comment();
        }
        // For example, a blank comment with actor "ops" gives "Published by ops", and a null or
        // blank actor gives just "Published".
        return "Published" + (actor == null || actor.isBlank() ? "" : " by " + actor);
    }

    public Target target(Invocation invocation, UUID targetId) {
        // read is expected to throw for an unknown id; unlike find, that failure is not turned
        // into empty here.
        ResourceRevision head = administration.read(invocation, targetId);
        // A retired target, or a resource of another type under this id, reads as not found.
        if (head.retired() || !head.content().typeId().equals(TARGET)) {
            throw new Failure(Failure.Code.NOT_FOUND, "Publish target not found");
        }
        JsonNode body = json(head.content().bodyJson());
        // A target without an "enabled" field counts as enabled.
        if (!body.path("enabled").asBoolean(true)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The publish target is disabled");
        }
        // SecurityPosture.plainTarget decides from the stored body; the check is skipped entirely
        // once allowPlain(true) was called.
        if (!plainAllowed && SecurityPosture.plainTarget(body)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Publishing over plain HTTP is off on this gateway: give the target "
                            + "an https:// address, or an administrator allows plain "
                            + "transport on the Security page");
        }
        // A missing trustedCertificates field iterates as empty, leaving the target unpinned.
        List<String> pins = new ArrayList<>();
        for (JsonNode pin : body.path("trustedCertificates")) {
            pins.add(pin.asText());
        }
        // A missing environment stays null; a present one goes through
        // Environments.normalizeOrNull.
        String environment = body.path("environment").asText(null);
        // A missing or malformed passwordSecretId reads as "" or bad text, and UUID.fromString
        // throws IllegalArgumentException.
        return new Target(targetId, body.path("name").asText(), body.path("baseUrl").asText(),
                body.path("username").asText(), UUID.fromString(body.path("passwordSecretId").asText()),
                pins, Environments.normalizeOrNull(environment));
    }

    /**
     * SHA-256 over the project and every resource (id and body), the resources
     * sorted by resource id - derivable from the bundle alone.
     */
    static String digest(ProjectBundles.Bundle bundle) {
        // Every JDK provides SHA-256, so the checked exception is rethrown unchecked rather than
        // declared.
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // The project item is fed first and outside the sort, so it cannot trade places with a
            // resource.
            feed(sha, bundle.project());
            List<ProjectBundles.Item> items = new ArrayList<>(bundle.resources());
            // Sorting by UUID.compareTo makes the digest independent of the order the bundle lists
            // resources in.
            items.sort((a, b) -> a.resourceId().compareTo(b.resourceId()));
            for (ProjectBundles.Item item : items) {
                feed(sha, item);
            }
            // A 64-character lowercase hex string of the 32-byte hash.
            return HexFormat.of().formatHex(sha.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each item contributes its id, a colon, its body text and a newline, in that order.
     */
    private static void feed(MessageDigest sha, ProjectBundles.Item item) {
        // Uses the UUID's canonical string form, so equal ids always contribute equal bytes.
        sha.update(item.resourceId().toString().getBytes(StandardCharsets.UTF_8));
        // The separators keep the id/body boundary and item boundaries unambiguous, so shifting
        // text between adjacent fields changes the input.
        sha.update((byte) ':');
        sha.update(item.bodyJson().getBytes(StandardCharsets.UTF_8));
        sha.update((byte) '\n');
    }

    /** The deterministic publication resource id for a project and a target. */
    public static UUID publicationId(UUID projectId, UUID targetId) {
        // A name-based UUID from a fixed text, so the same project and target always map to the
        // same id and a later publication overwrites the earlier record.
        return UUID.nameUUIDFromBytes(
                ("publication:" + projectId + ":" + targetId).getBytes(StandardCharsets.UTF_8));
    }

    private UUID record(Invocation invocation, UUID projectId, Target target, Instant at, String digest,
                        ProjectBundles.Bundle bundle, JsonNode remote, String actor, Trigger trigger,
                        UUID snapshotId, Integer releaseVersion) {
        // One record per project and target: each publication replaces the last one for that pair
        // instead of adding history.
        UUID id = publicationId(projectId, target.id());
        ObjectNode body = WireJson.object();
        body.put("projectId", projectId.toString());
        body.put("projectName", bundle.project().name());
        body.put("targetId", target.id().toString());
        body.put("targetName", target.name());
        body.put("publishedAt", at.toString());
        // A null actor is stored as the empty string, never as a JSON null.
        body.put("by", actor == null ? "" : actor);
        body.put("bundleDigest", digest);
        body.put("resources", bundle.resources().size());
        body.put("trigger", trigger.wire());
        // An explicit null, so readers always find the key even when no snapshot was kept.
        if (snapshotId == null) {
            body.putNull("snapshotId");
        } else {
            body.put("snapshotId", snapshotId.toString());
        }
        if (releaseVersion == null) {
            body.putNull("releaseVersion");
        } else {
            body.put("releaseVersion", releaseVersion);
        }
        // One counter per ProjectBundles.Action, named by its lowercase name; an action absent
        // from the remote summary records 0.
        ObjectNode summary = body.putObject("summary");
        for (ProjectBundles.Action action : ProjectBundles.Action.values()) {
            String key = action.name().toLowerCase();
            summary.put(key, remote.path("summary").path(key).asInt(0));
        }
        // The live head's revision becomes the write's base, and a first or previously retired
        // record writes with a null base.
        Optional<Digest> base = find(invocation, id)
                .filter(h -> !h.retired()).map(ResourceRevision::revision);
        // The body is canonicalised before the commit so equal content always produces the same
        // stored text.
        administration.commit(invocation, new ResourceAdministration.WriteRequest(
                id, PUBLICATION, null, base.orElse(null), CanonicalJson.canonicalObject(body.toString())));
        return id;
    }

    /** The project's publications, newest first. */
    public List<ResourceRevision> publications(Invocation invocation, UUID projectId) {
        // Filtered to this project and sorted by publishedAt, newest first, through ofProject.
        return ofProject(invocation, PUBLICATION, projectId, "publishedAt");
    }

    /** The digest last published to a target, if any. */
    public Optional<String> lastPublishedDigest(Invocation invocation, UUID projectId, UUID targetId) {
        // Empty when the project was never applied to this target or its record is retired; a
        // record without bundleDigest maps to empty too.
        return find(invocation, publicationId(projectId, targetId))
                .filter(h -> !h.retired())
                .map(h -> json(h.content().bodyJson()).path("bundleDigest").asText(null));
    }

    public List<ResourceRevision> snapshots(Invocation invocation, UUID projectId) {
        // All targets' snapshots together, newest first by takenAt; snapshot() filters them per
        // target.
        return ofProject(invocation, SNAPSHOT, projectId, "takenAt");
    }

    private UUID snapshot(Invocation invocation, Target target, ProjectBundles.Bundle bundle,
                          ObjectNode bundleJson, Instant at, String digest, String actor, Trigger trigger) {
        // Compares the character count of the whole bundle JSON, files included when assets are
        // attached, against the limit.
        if (bundleJson.toString().length() > MAX_SNAPSHOT_BYTES) {
            // Rollback becomes unavailable for this bundle, but the publication
            // is still recorded.
            LOG.log(System.Logger.Level.WARNING, "Project " + bundle.project().resourceId()
                    + " published without a snapshot: too large");
            return null;
        }
        // A random id: unlike the publication record, every snapshot is a new resource.
        UUID id = UUID.randomUUID();
        ObjectNode body = WireJson.object();
        body.put("projectId", bundle.project().resourceId().toString());
        body.put("projectName", bundle.project().name());
        body.put("targetId", target.id().toString());
        body.put("takenAt", at.toString());
        body.put("by", actor == null ? "" : actor);
        body.put("trigger", trigger.wire());
        body.put("bundleDigest", digest);
        body.put("resources", bundle.resources().size());
        body.set("bundle", bundleJson);
        // The new snapshot is committed before pruning, so it is counted among the kept ones.
        administration.commit(invocation, new ResourceAdministration.WriteRequest(
                id, SNAPSHOT, null, null, CanonicalJson.canonicalObject(body.toString())));
        // Keep only the newest MAX_SNAPSHOTS snapshots per target; a snapshot
        // that cannot be retired must not fail the publication.
        List<ResourceRevision> kept = new ArrayList<>();
        // The list is newest first, so per-target order is preserved while collecting.
        for (ResourceRevision existing : snapshots(invocation, bundle.project().resourceId())) {
            if (target.id().toString().equals(json(existing.content().bodyJson())
                    .path("targetId").asText())) {
                kept.add(existing); // snapshots() is newest first
            }
        }
        // For example, with seven snapshots for this target, indexes 5 and 6, the two oldest, are
        // retired and the newest five remain.
        for (int i = MAX_SNAPSHOTS; i < kept.size(); i++) {
            ResourceRevision old = kept.get(i);
            try {
                // Retired at the revision just listed; a failure is logged and the loop continues
                // with the next one.
                administration.retire(invocation, old.content().resourceId(), old.revision());
            } catch (Failure failure) {
                LOG.log(System.Logger.Level.WARNING, "Could not retire an old publish snapshot", failure);
            }
        }
        return id;
    }

    /** Head revisions of a record type belonging to the project, newest first. */
    private List<ResourceRevision> ofProject(Invocation invocation, NamespacedId type, UUID projectId,
                                             String instantField) {
        // Collects live heads whose projectId matches, page by page, then sorts once at the end.
        List<ResourceRevision> result = new ArrayList<>();
        String project = projectId.toString();
        UUID after = null;
        while (true) {
            // Pages of at most 1000, resuming after the last listed resource id.
            List<ResourceStore.Listed> page = administration.list(invocation, type, null, after, 1000);
            for (ResourceStore.Listed listed : page) {
                ResourceRevision head = listed.revision();
                if (head.retired() || !project.equals(json(head.content().bodyJson())
                        .path("projectId").asText(null))) {
                    continue;
                }
                result.add(head);
            }
            // A short page means the end: 2500 matching records arrive as pages of 1000, 1000 and
            // 500, while exactly 1000 costs one extra empty page.
            if (page.size() < 1000) {
                break;
            }
            // The cursor uses the last listed entry, whether or not it belonged to this project.
            after = page.getLast().revision().content().resourceId();
        }
        // Descending string comparison of the named field; a missing field compares as "" and
        // sorts last.
        result.sort((a, b) -> json(b.content().bodyJson()).path(instantField).asText("")
                .compareTo(json(a.content().bodyJson()).path(instantField).asText("")));
        return result;
    }

    /**
     * Turns only NOT_FOUND into empty; any other Failure from read propagates unchanged.
     */
    private Optional<ResourceRevision> find(Invocation invocation, UUID id) {
        try {
            return Optional.of(administration.read(invocation, id));
        } catch (Failure failure) {
            if (failure.code() == Failure.Code.NOT_FOUND) {
                return Optional.empty();
            }
            throw failure;
        }
    }

    /** Encode a publish result for an API response. */
    public static ObjectNode encode(Result result) {
        // Only id, name and baseUrl of the target are encoded; username, secret id and pins stay
        // out of the response.
        ObjectNode node = WireJson.object();
        node.put("projectId", result.projectId().toString());
        ObjectNode target = node.putObject("target");
        target.put("id", result.target().id().toString());
        target.put("name", result.target().name());
        target.put("baseUrl", result.target().baseUrl());
        node.put("dryRun", result.dryRun());
        node.put("prune", result.prune());
        node.put("at", result.at().toString());
        node.put("bundleDigest", result.bundleDigest());
        node.put("resources", result.resources());
        // The target's report is embedded unchanged.
        node.set("remote", result.remote());
        if (result.publicationId() == null) {
            node.putNull("publicationId");
        } else {
            node.put("publicationId", result.publicationId().toString());
        }
        if (result.snapshotId() == null) {
            node.putNull("snapshotId");
        } else {
            node.put("snapshotId", result.snapshotId().toString());
        }
        node.put("trigger", result.trigger().wire());
        if (result.release() == null) {
            node.putNull("release");
        } else {
            node.set("release", result.release());
        }
        if (result.releaseError() == null) {
            node.putNull("releaseError");
        } else {
            node.put("releaseError", result.releaseError());
        }
        return node;
    }

    /** Encode a recorded publication for an API response. */
    public static ObjectNode encode(ResourceRevision publication) {
        // The body is parsed from the stored text, so the returned tree is a separate object
        // callers may edit.
        ObjectNode node = WireJson.object();
        node.put("resourceId", publication.content().resourceId().toString());
        node.put("revision", publication.revision().hex());
        node.set("body", json(publication.content().bodyJson()));
        return node;
    }

    /** A snapshot without its bundle: what the history listing shows. */
    public static ObjectNode encodeSnapshot(ResourceRevision snapshot) {
        // The body parsed by encode is a fresh tree, so removing the bundle leaves the stored
        // snapshot untouched.
        ObjectNode node = encode(snapshot);
        ((ObjectNode) node.get("body")).remove("bundle");
        return node;
    }

    /**
     * Jackson's parse errors are IOExceptions, so malformed stored text becomes an
     * INVALID_CONFIGURATION Failure.
     */
    private static JsonNode json(String text) {
        try {
            return WireJson.MAPPER.readTree(text);
        } catch (IOException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid JSON: " + ex.getMessage());
        }
    }

    /**
     * The client side: one authenticated session against the target gateway,
     * speaking plain REST through the JDK's HTTP client with a cookie jar; once
     * signed in, every request carries the CSRF header.
     */
    static final class RemoteGateway {
        /**
         * One client per gateway instance; its cookie manager keeps the session cookie from login
         * for later calls.
         */
        private final HttpClient http;
        private final String base;
        /**
         * Null until login succeeds, so the login request goes out without the CSRF header.
         */
        private String csrf;
        /** The gateway's trusted certificates, or null when none are configured. */
        private final PinnedTrust pinned;

        RemoteGateway(String baseUrl) {
            this(baseUrl, List.of());
        }

        /** @param trustedCertificates the certificates pinned for the gateway */
        RemoteGateway(String baseUrl, List<String> trustedCertificates) {
            this.base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
            // An empty pin list leaves the client's default SSL context in place.
            this.pinned = trustedCertificates.isEmpty() ? null : new PinnedTrust(trustedCertificates);
            // Redirects are not followed, so a 3xx answer reaches check and fails as
            // INVALID_CONFIGURATION instead of being sent on elsewhere.
            HttpClient.Builder builder = HttpClient.newBuilder()
                    .cookieHandler(new CookieManager())
                    .connectTimeout(Duration.ofSeconds(10))
                    .followRedirects(HttpClient.Redirect.NEVER);
            // The SSL context comes from PinnedTrust when certificates are pinned.
            if (pinned != null) {
                builder.sslContext(pinned.context());
            }
            this.http = builder.build();
        }

        void login(String username, String password) {
            ObjectNode body = WireJson.object().put("username", username).put("password", password);
            // The password travels in the JSON body of this one request over the client's
            // transport.
            HttpResponse<String> response = send("/auth/login", body);
            // Tested before check so rejected credentials get their own message; a 403 still
            // reaches check as PERMISSION_DENIED.
            if (response.statusCode() == 401) {
                throw new Failure(Failure.Code.PERMISSION_DENIED,
                        "The publish target rejected the credentials");
            }
            JsonNode json = check(response, "sign in to the publish target");
            // Without a token no later request could pass the target's CSRF check, so a missing
            // one fails the login.
            this.csrf = json.path("csrfToken").asText(null);
            if (this.csrf == null) {
                throw new Failure(Failure.Code.UNAVAILABLE, "The publish target returned no session");
            }
        }

        JsonNode importProject(ObjectNode bundle, boolean dryRun, boolean prune, boolean allowMissing) {
            return importProject(bundle, dryRun, prune, allowMissing, "");
        }

        JsonNode importProject(ObjectNode bundle, boolean dryRun, boolean prune, boolean allowMissing,
                               String sender) {
            // Flags are written as "true" or "false"; the sender text, when not empty, already
            // begins with "&".
            String query = "?dryRun=" + dryRun + "&prune=" + prune + "&allowMissing=" + allowMissing + sender;
            return check(send("/projects/import" + query, bundle), "import on the publish target");
        }

        JsonNode release(UUID projectId, String comment) {
            ObjectNode body = WireJson.object().put("comment", comment);
            // The project id goes into the path, and the comment in the body.
            return check(send("/projects/" + projectId + "/release", body),
                    "release on the publish target");
        }

        /** The target's configured environment name, or null when it has none. */
        String environment() {
            JsonNode json = check(get("/system/environment"), "read the target's environment");
            // A missing name normalises to null.
            return Environments.normalizeOrNull(json.path("name").asText(null));
        }

        /** The target's installed-module inventory ({@code GET /modules}). */
        JsonNode modules() {
            return check(get("/modules"), "read the target's modules");
        }

        /** Which of the given secret ids exist on the target. */
        JsonNode secrets(Collection<UUID> ids) {
            ObjectNode body = WireJson.object();
            ArrayNode list = body.putArray("ids");
            for (UUID id : ids) {
                list.add(id.toString());
            }
            return check(send("/secrets/exists", body), "check secrets on the target");
        }

        /** The target's resources of a record type. */
        JsonNode resources(String type) {
            // Asks for at most 1000 records in one request, without paging; the type is
            // URL-encoded.
            String query = "?limit=1000&type=" + URLEncoder.encode(type, StandardCharsets.UTF_8);
            return check(get("/resources" + query), "list resources on the target");
        }

        /** Commit one resource write on the target through its own API. */
        JsonNode write(ObjectNode write) {
            return check(send("/resources", write), "create a resource on the target");
        }

        /** Import tag configuration on the target. */
        JsonNode importTags(ObjectNode request) {
            return check(send("/tags/import", request), "import tags on the target");
        }

        /** Take the target's configuration backup now, through its own kernel. */
        JsonNode backup() {
            // POST with an empty JSON object starts the backup, while the GET in backups lists
            // them.
            return check(send("/fleet/backups", WireJson.object()), "take a backup on the target");
        }

        /** The target's backup history. */
        JsonNode backups() {
            return check(get("/fleet/backups"), "list the target's backups");
        }

        /** Plan the restore of one of the target's own backups. */
        JsonNode restorePlan(UUID backupId) {
            return check(send("/fleet/backups/" + backupId + "/restore/plan", WireJson.object()),
                    "plan the restore on the target");
        }

        /** Restore the target's own backup through its own restore. */
        JsonNode restore(UUID backupId, String planDigest) {
            ObjectNode body = WireJson.object().put("planDigest", planDigest);
            return check(send("/fleet/backups/" + backupId + "/restore", body),
                    "restore on the target");
        }

        /** End the remote session so publishing does not strand sessions there. */
        void logout() {
            // exchange converts network errors into Failure, so unreachable targets are swallowed
            // here too; other runtime exceptions still propagate.
            try {
                send("/auth/logout", WireJson.object());
            } catch (Failure ignored) {
                // Failing to log out must not mask the result of the publish
                // itself.
            }
        }

        private HttpResponse<String> get(String path) {
            // Every path is rooted at base plus "/api/v1".
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "/api/v1" + path))
                    .timeout(TIMEOUT)
                    .GET();
            return exchange(request);
        }

        private HttpResponse<String> send(String path, JsonNode body) {
            // POST with a JSON body; even calls that need no data send "{}".
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "/api/v1" + path))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
            return exchange(request);
        }

        private HttpResponse<String> exchange(HttpRequest.Builder request) {
            // Only sessions that have completed login carry the token.
            if (csrf != null) {
                request.header(CSRF_HEADER, csrf);
            }
            try {
                // The response body is read as a string for check to parse.
                return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
            } catch (SSLHandshakeException ex) {
                // A handshake failure becomes a PERMISSION_DENIED naming the certificate problem
                // rather than a generic unreachable error.
                throw untrusted(ex);
            } catch (IOException ex) {
                // A handshake failure may also arrive wrapped in another IOException.
                if (ex.getCause() instanceof SSLHandshakeException cause) {
                    throw untrusted(cause);
                }
                // An exception without a message would say "unreachable: null";
                // name what went wrong instead.
                String cause = ex.getMessage() != null ? ex.getMessage()
                        : ex instanceof ConnectException
                                ? "nothing answers at its address (check the host and the port)"
                        : ex instanceof HttpTimeoutException
                                ? "it did not answer in time"
                        : ex.getClass().getSimpleName();
                // Other I/O failures become UNAVAILABLE; for example a refused connection with no
                // message reads "nothing answers at its address".
                throw new Failure(Failure.Code.UNAVAILABLE,
                        "The publish target is unreachable: " + cause);
            } catch (InterruptedException ex) {
                // The interrupt flag is restored before converting, so callers further up can
                // still see the interruption.
                Thread.currentThread().interrupt();
                throw new Failure(Failure.Code.UNAVAILABLE, "Interrupted while publishing");
            }
        }

        /** Name the certificate presented, or the reason none is trusted. */
        private Failure untrusted(SSLHandshakeException ex) {
            LOG.log(System.Logger.Level.INFO, "TLS handshake with the publish target failed", ex);
            // When pinning is configured and PinnedTrust reports a presented certificate, the
            // message names it; otherwise it explains how to establish trust.
            if (pinned != null && pinned.presented() != null) {
                return new Failure(Failure.Code.PERMISSION_DENIED,
                        "The publish target presented certificate " + pinned.presented()
                                + ", which is not among its trusted certificates");
            }
            return new Failure(Failure.Code.PERMISSION_DENIED,
                    "The publish target's certificate is not trusted; pin its SHA-256 "
                            + "thumbprint in trustedCertificates or install a certificate "
                            + "from a trusted authority");
        }

        private static JsonNode check(HttpResponse<String> response, String what) {
            JsonNode json;
            try {
                // A missing or blank body counts as an empty object, so status-only responses
                // still pass on 2xx.
                json = response.body() == null || response.body().isBlank()
                        ? WireJson.object() : WireJson.MAPPER.readTree(response.body());
            } catch (IOException ex) {
                // The body is parsed before the status is looked at, so a non-JSON error page
                // reports "invalid response" instead of its HTTP status.
                throw new Failure(Failure.Code.UNAVAILABLE,
                        "Could not " + what + ": invalid response");
            }
            int status = response.statusCode();
            // Any 2xx returns the parsed body unchanged.
            if (status >= 200 && status < 300) {
                return json;
            }
            // Prefers error.message, then a top-level message, then nothing.
            String message = json.path("error").path("message").asText(
                    json.path("message").asText(""));
            // For example 401 and 403 give PERMISSION_DENIED, 404 gives NOT_FOUND, and 409 or a
            // 3xx redirect gives INVALID_CONFIGURATION.
            Failure.Code code = switch (status) {
                case 403, 401 -> Failure.Code.PERMISSION_DENIED;
                case 404 -> Failure.Code.NOT_FOUND;
                default -> Failure.Code.INVALID_CONFIGURATION;
            };
            // Any 5xx overrides the switch result, so 503 ends as UNAVAILABLE.
            if (status >= 500) {
                code = Failure.Code.UNAVAILABLE;
            }
            // For example a 404 with message "gone" reads "Could not import on the publish target
            // (HTTP 404): gone".
            throw new Failure(code, "Could not " + what + " (HTTP " + status + ")"
                    + (message.isEmpty() ? "" : ": " + message));
        }
    }
}
