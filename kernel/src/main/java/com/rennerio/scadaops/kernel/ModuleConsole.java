/*
 * Backs the console's module screens: it lists installed packages with their run state, previews
 * uploaded packages, prepares and applies publisher trust, changes the active selection, and
 * requests restarts. Each public method first checks a permission through the backend and records
 * every non-read outcome through the service's audit. Reads build JSON from three sources: the
 * active activation-journal entry, the module inventory, and package manifests parsed from the
 * packages directory and cached per digest. Mutations that change the active plan read that plan
 * and submit a new one under `lock`, through a short-lived host service session bound to a
 * five-minute deadline. An upload must finish inspection before `install` or `publisherRequest`
 * can use its id. A publisher request prepared by `publisherRequest` is later sent back, with
 * approvals, to `trust`.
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
import com.rennerio.scadaops.sdk.ReleaseVersion;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Backend of the Modules console screen: inventory, uploads, publisher trust,
 * install / activate / remove and restart requests.
 *
 * <p>Every mutation authorizes locally, executes through a host service
 * session and is audited.
 */
public final class ModuleConsole {

    private static final System.Logger LOG = System.getLogger(ModuleConsole.class.getName());

    /**
     * These permission ids are checked by authorize and also serve as the audit action; a denial
     * of READ is the only denial that leaves no audit entry.
     */
    public static final NamespacedId READ = ModuleAdministration.READ;
    public static final NamespacedId INSTALL = ModuleAdministration.INSTALL;
    public static final NamespacedId REMOVE = ModuleAdministration.REMOVE;
    public static final NamespacedId TRUST = ModuleAdministration.TRUST;
    public static final NamespacedId ACTIVATE = LiveActivationCoordinator.ACTIVATE;
    public static final NamespacedId RESTART = new NamespacedId("com.rennerio.scadaops/service.restart");

    /** Longest publisher trust a request may grant. */
    static final Duration MAX_TRUST = Duration.ofDays(3650);

    /**
     * Deadline for each host call created in bind: the clock's current instant plus five minutes.
     */
    private static final Duration HOST_DEADLINE = Duration.ofMinutes(5);
    /**
     * 1 << 20 is 1,048,576 bytes, the most that entry() accepts or reads for manifest.json or
     * signature.json in an installed package.
     */
    private static final int MAX_METADATA = 1 << 20;

    private final GatewayService service;
    private final WebBackend backend;
    private final ResourceStore store;
    private final ModuleUploads uploads;
    /**
     * Fixed at construction; in the of factory it comes from ModuleUploads.enabled with the home
     * directory and the process environment, so a later change to the environment has no effect on
     * a running console.
     */
    private final boolean uploadsEnabled;
    /**
     * Parsed declarations of installed packages, keyed by content digest. An entry is only ever
     * added and never replaced with different content. A package that cannot be read is not
     * cached, so it is read again on the next call.
     */
    private final Map<Digest, PackageInspection.Result> packageInfo = new ConcurrentHashMap<>();
    /**
     * Product blocks keyed by digest. Unlike packageInfo, an empty Optional is cached as well, so
     * a package without a product block, or with an unreadable one, is opened once per console
     * instance.
     */
    private final Map<Digest, java.util.Optional<com.rennerio.scadaops.sdk.entitlements.ProductDescriptor>> products =
            new ConcurrentHashMap<>();
    /**
     * Held around every read-modify-write of the active plan and every host execute call, so two
     * console requests on this instance never build plans from the same journal entry
     * concurrently.
     */
    private final Object lock = new Object();

    /**
     * Package-private; a console built here has no sweep thread, whereas the of factory starts
     * one.
     */
    ModuleConsole(GatewayService service, WebBackend backend, ResourceStore store,
            ModuleUploads uploads, boolean uploadsEnabled) {
        this.service = service;
        this.backend = backend;
        this.store = store;
        this.uploads = uploads;
        this.uploadsEnabled = uploadsEnabled;
    }

    static ModuleConsole of(GatewayService service, WebBackend backend, ResourceStore store)
            throws IOException {
        // Uploads are kept under home/incoming/console-uploads and expire according to the service
        // clock.
        Path home = service.files().home;
        ModuleUploads uploads = new ModuleUploads(
                home.resolve("incoming").resolve("console-uploads"), service.clock());
        ModuleConsole console = new ModuleConsole(service, backend, store, uploads,
                ModuleUploads.enabled(home, System.getenv()));
        // The sweep runs on its own virtual thread and is never joined; of returns as soon as the
        // thread is started.
        Thread.ofVirtual().name("scadaops-module-uploads").start(console::sweepLoop);
        return console;
    }

    /**
     * Sleeps before each sweep, so the first sweep happens a minute after start. Because the
     * stopping flag is only checked once a minute, shutdown is noticed after up to a minute unless
     * the thread is interrupted, which ends the loop at once. A runtime failure in one sweep is
     * logged and the loop continues.
     */
    private void sweepLoop() {
        while (!service.stopping()) {
            try {
                Thread.sleep(Duration.ofMinutes(1));
                uploads.sweep();
            } catch (InterruptedException interrupted) {
                return;
            } catch (RuntimeException ex) {
                LOG.log(System.Logger.Level.WARNING, "Module upload sweep failed", ex);
            }
        }
    }

    public boolean uploadsEnabled() {
        return uploadsEnabled;
    }

    ModuleUploads uploads() {
        return uploads;
    }

    // --------------------------------------------------------------- inventory

    public ObjectNode list(Invocation invocation) {
        // A package counts as active only when its digest is the one the active plan selects for
        // its module id. Every other installed digest of that module is reported as INSTALLED.
        authorize(invocation, READ);
        Optional<SqliteActivationJournal.Entry> active = service.journal().active();
        // When no entry is active this map is empty, so every package shows as inactive and
        // INSTALLED.
        Map<String, Digest> selected = active.map(a -> a.plan().packages()).orElse(Map.of());
        // Runtime statuses indexed by module id so each item can be matched in one lookup; if a
        // module id appears twice, the later status wins.
        Map<String, ModuleRuntime.Status> running = new HashMap<>();
        for (ModuleRuntime.Status s : service.coordinator().modules()) {
            running.put(s.moduleId(), s);
        }
        var root = WireJson.object();
        var items = root.putArray("items");
        for (ModuleAdministration.Installed module : service.modules().inventory()) {
            // The inventory can hold entries whose installed() is false; they are left out of the
            // listing.
            if (!module.installed()) {
                continue;
            }
            boolean isActive = module.digest().equals(selected.get(module.moduleId()));
            var item = items.addObject();
            item.put("moduleId", module.moduleId());
            item.put("version", module.version());
            item.put("digest", module.digest().hex());
            // Only an active package receives a runtime status. An inactive one gets null, which
            // makes state() return INSTALLED and message() return null.
            ModuleRuntime.Status status = isActive ? running.get(module.moduleId()) : null;
            item.put("state", state(isActive, status));
            item.put("active", isActive);
            // Empty when the package file cannot be read. The item then shows a null publisher key
            // and label, bundled false, and empty capability, type and dependency arrays.
            Optional<PackageInspection.Result> info = info(module.digest());
            Digest keyId = info.map(PackageInspection.Result::keyId).orElse(null);
            // bundledKey() may be null, and equals(null) is false, so nothing is marked bundled
            // when the gateway has no bundled publisher.
            item.put("bundled", keyId != null && keyId.equals(bundledKey()));
            var publisher = item.putObject("publisher");
            publisher.put("keyId", keyId == null ? null : keyId.hex());
            publisher.put("label", keyId == null ? null : label(keyId));
            strings(item.putArray("capabilities"),
                    info.map(PackageInspection.Result::capabilities).orElse(List.of()));
            var capabilities = backend.moduleCapabilities();
            var decision = capabilities.decision(module.moduleId());
            // The accepted list passes through a TreeSet, so it is sorted and free of duplicates
            // whatever order the decision holds.
            if (decision.isPresent()) {
                var accepted = item.putObject("capabilityDecision");
                strings(accepted.putArray("accepted"),
                        java.util.List.copyOf(new java.util.TreeSet<>(decision.get().capabilities())));
                accepted.put("by", decision.get().by());
                accepted.put("at", decision.get().at().toString());
                accepted.put("why", decision.get().why());
            } else {
                item.putNull("capabilityDecision");
            }
            // Unaccepted capabilities are computed only when a decision already exists. A module
            // that never had one lists nothing here, even when its package requests capabilities.
            strings(item.putArray("unacceptedCapabilities"),
                    decision.isEmpty() ? java.util.List.of()
                            : capabilities.missing(module.moduleId(),
                                    info.map(PackageInspection.Result::capabilities)
                                            .orElse(java.util.List.of())));
            strings(item.putArray("resourceTypes"),
                    info.map(PackageInspection.Result::resourceTypes).orElse(List.of()));
            dependencies(item.putArray("dependencies"),
                    info.map(PackageInspection.Result::dependencies).orElse(List.of()));
            // Undeployed resource changes are counted only for the selected package; other
            // packages report 0.
            item.put("pendingResources", isActive ? pendingResources(module.moduleId()) : 0);
            String message = message(isActive, status);
            if (message == null) {
                item.putNull("message");
            } else {
                item.put("message", message);
            }
        }
        // Besides the items, the response carries activation state, restart support from the
        // supervisor, and upload settings for the client.
        activation(root.putObject("activation"));
        ServiceRestart.Supervisor supervisor = backend.serviceRestart().supervisor();
        var restart = root.putObject("restart");
        restart.put("supported", supervisor.supported());
        restart.put("reason", supervisor.reason());
        var upload = root.putObject("uploads");
        upload.put("enabled", uploadsEnabled);
        upload.put("maxBytes", 268_435_456L);
        return root;
    }

    /**
     * Turns the selection and runtime status into the console's state vocabulary: INSTALLED,
     * RUNNING, RESTART_REQUIRED, FAILED or STOPPED.
     */
    private String state(boolean active, ModuleRuntime.Status status) {
        if (!active) {
            return "INSTALLED";
        }
        if (status == null) {
            // Selected but nothing runs: startup failed, or it never started
            // because the activation is stopped/recovery-required.
            return service.coordinator().restartRequired() ? "RESTART_REQUIRED" : "STOPPED";
        }
        // FAILED and BLOCKED both map to FAILED; any other status value is reported as STOPPED.
        return switch (status.state()) {
            case RUNNING -> "RUNNING";
            case RESTART_REQUIRED -> "RESTART_REQUIRED";
            case FAILED, BLOCKED -> "FAILED";
            default -> "STOPPED";
        };
    }

    /**
     * Failures reported by the module take precedence and are joined with "; ". A selected module
     * with no runtime status falls back to the service's startup failure, with the detail appended
     * after ": " when present. For example, failure "X" with detail "Y" gives "X: Y", and an empty
     * failure gives the generic text naming the coordinator state.
     */
    private String message(boolean active, ModuleRuntime.Status status) {
        if (status != null && !status.failures().isEmpty()) {
            return String.join("; ", status.failures());
        }
        if (active && status == null) {
            String failure = service.startupFailure();
            return failure.isEmpty() ? "Selected, but not running (activation "
                    + service.coordinator().state() + ")"
                    : failure + (service.startupDetail().isEmpty() ? "" : ": " + service.startupDetail());
        }
        return null;
    }

    private void activation(ObjectNode node) {
        // The coordinator's state name and generation are written into both the listing and each
        // mutation's outcome.
        node.put("state", service.coordinator().state().name());
        node.put("generation", service.coordinator().generation());
    }

    /**
     * Products of the installed modules, as their packages declare them. For a
     * module installed twice (two digests) the active digest wins, otherwise
     * the newer version.
     */
    public List<com.rennerio.scadaops.kernel.entitlements.ProductCatalog.Installed> products() {
        // The same active-digest test as list(), so products() and the listing agree on which
        // package is active.
        Optional<SqliteActivationJournal.Entry> active = service.journal().active();
        Map<String, Digest> selected = active.map(a -> a.plan().packages()).orElse(Map.of());
        Map<String, com.rennerio.scadaops.kernel.entitlements.ProductCatalog.Installed> modules =
                new java.util.TreeMap<>();
        for (var module : service.modules().inventory()) {
            if (!module.installed()) {
                continue;
            }
            boolean isActive = module.digest().equals(selected.get(module.moduleId()));
            var candidate = new com.rennerio.scadaops.kernel.entitlements.ProductCatalog.Installed(
                    module.moduleId(), module.version(), isActive,
                    product(module.moduleId(), module.digest()));
            // The TreeMap returns one entry per module id, in sorted order; when a module has two
            // installed digests, preferred() decides between them.
            modules.merge(module.moduleId(), candidate, ModuleConsole::preferred);
        }
        return List.copyOf(modules.values());
    }

    /**
     * An active candidate always beats an inactive one. Between two with the same activity, b
     * replaces a only when newer() says b's version is strictly greater. Equal or unparseable
     * versions keep the one seen first.
     */
    private static com.rennerio.scadaops.kernel.entitlements.ProductCatalog.Installed preferred(
            com.rennerio.scadaops.kernel.entitlements.ProductCatalog.Installed a,
            com.rennerio.scadaops.kernel.entitlements.ProductCatalog.Installed b) {
        if (a.active() != b.active()) {
            return a.active() ? a : b;
        }
        return newer(b.version(), a.version()) ? b : a;
    }

    private com.rennerio.scadaops.sdk.entitlements.ProductDescriptor product(
            String moduleId, Digest digest) {
        // computeIfAbsent stores the result of readProduct, empty included, so each digest's
        // archive is opened at most once here.
        return products.computeIfAbsent(digest, d -> readProduct(moduleId, d)).orElse(null);
    }

    private java.util.Optional<com.rennerio.scadaops.sdk.entitlements.ProductDescriptor> readProduct(
            String moduleId, Digest digest) {
        // Installs are content-addressed: the file name is the digest. When an
        // entry cannot be read the product is simply absent, logged so a broken
        // package is diagnosable instead of silently invisible.
        Path file = service.files().home.resolve("packages").resolve(digest.hex() + ".scadaopsmodule");
        // Only manifest.json is read; a manifest with no "product" key yields an empty product
        // without an error.
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(file.toFile())) {
            JsonNode manifest = CanonicalJson.object(entry(zip, "manifest.json"));
            if (!manifest.has("product")) {
                return java.util.Optional.empty();
            }
            // A product block that ProductManifest.parse rejects with a runtime exception is
            // caught below, logged, and cached as absent like any other read failure.
            return java.util.Optional.of(com.rennerio.scadaops.kernel.entitlements
                    .ProductManifest.parse(moduleId, manifest.get("product")));
        } catch (IOException | RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING,
                    "Product block of an installed package not readable: digest=" + digest.hex(), ex);
            return java.util.Optional.empty();
        }
    }

    // ----------------------------------------- staged installation (uploads)

    /** Accepts an upload, inspects it and caches the inspection. */
    public ObjectNode upload(Invocation invocation, InputStream body, String fileName,
            long declaredLength) throws IOException {
        // The permission check comes first, so a caller without INSTALL is refused and audited
        // before the upload setting is even considered.
        authorize(invocation, INSTALL);
        // With uploads turned off, the request body is never read; the refusal is audited as
        // denied and raised as PERMISSION_DENIED.
        if (!uploadsEnabled) {
            audit(invocation, INSTALL, "denied",
                    Map.of("reason", "upload: uploads are turned off"));
            throw new Failure(Failure.Code.PERMISSION_DENIED,
                    "Module uploads are turned off on this gateway (scadaops.http.moduleUploads)");
        }
        // Stores the body under the caller's actor id. The upload's inspection stays null until
        // the assignment below completes, and inspected() treats null as still in progress.
        ModuleUploads.Upload upload = uploads.store(invocation.actorId(), fileName, body, declaredLength);
        try {
            // Inspection checks the package against the SDK and host versions and can look up
            // enrolled publisher keys through enrolledKey.
            upload.inspection = PackageInspection.inspect(upload.file, uploads.directory(),
                    this::enrolledKey, GatewayVersion.SDK, GatewayVersion.HOST);
        } catch (IOException | RuntimeException ex) {
            // A package that cannot be inspected is discarded at once. The failure is audited with
            // the upload's digest under planDigest, and the original exception is rethrown
            // unchanged.
            uploads.discard(upload);
            audit(invocation, INSTALL, "failed", Map.of(
                    "reason", "upload refused: " + reason(ex),
                    "planDigest", upload.digest.hex()));
            throw ex;
        }
        PackageInspection.Result result = upload.inspection;
        audit(invocation, INSTALL, "succeeded", Map.of(
                "reason", "upload " + result.moduleId() + " " + result.version(),
                "planDigest", upload.digest.hex()));
        // The response has the same shape inspection() gives for any later look at the upload.
        return inspection(upload);
    }

    public void discard(Invocation invocation, String uploadId) {
        authorize(invocation, INSTALL);
        // require only finds uploads stored under the caller's own actor id.
        ModuleUploads.Upload upload = uploads.require(invocation.actorId(), uploadId);
        uploads.discard(upload);
        audit(invocation, INSTALL, "succeeded",
                Map.of("reason", "upload discarded", "planDigest", upload.digest.hex()));
    }

    ObjectNode inspection(ModuleUploads.Upload upload) {
        // Assembles the preview of an inspected upload: signature check, publisher trust,
        // compatibility with the active plan, the action an install would take, and capability
        // changes.
        PackageInspection.Result result = upload.inspection;
        ObjectNode node = WireJson.object();
        node.put("uploadId", upload.id.toString());
        node.put("fileName", upload.fileName);
        node.put("size", upload.size);
        node.put("digest", upload.digest.hex());
        node.put("expiresAt", upload.expiresAt.toString());
        node.put("moduleId", result.moduleId());
        node.put("version", result.version());
        strings(node.putArray("capabilities"), result.capabilities());
        strings(node.putArray("resourceTypes"), result.resourceTypes());
        dependencies(node.putArray("dependencies"), result.dependencies());
        node.put("kernelRange", result.kernelRange());
        node.put("sdkRange", result.sdkRange());
        Optional<ModuleAdministration.Publisher> publisher = service.modules().publisher(result.keyId());
        // The enrolled publisher's key is preferred; otherwise the key embedded in the package is
        // used. With neither, key is null and valid stays null, meaning the signature could not be
        // checked at all, which is different from false.
        PublicKey key = publisher.map(p -> p.enrollment().publicKey()).orElse(result.embeddedKey());
        Boolean valid = key == null ? null : PackageInspection.verify(result, key);
        ObjectNode signature = node.putObject("signature");
        if (valid == null) {
            signature.putNull("valid");
        } else {
            signature.put("valid", valid);
        }
        signature.put("keyId", result.keyId().hex());
        // keyAvailable tells the client whether any key, enrolled or embedded, was found to verify
        // with.
        publisher(node.putObject("publisher"), result, publisher, key != null);
        // The approver threshold is included so the client knows how many approvals a trust
        // request will need.
        node.putObject("approvers").put("threshold", service.modules().approvers().threshold());
        List<String> compatibility = compatibility(result);
        ObjectNode compatible = node.putObject("compatibility");
        compatible.put("ok", compatibility.isEmpty());
        strings(compatible.putArray("problems"), compatibility);
        // Compares the upload with the active package of the same module, or with the newest
        // installed one when none is active.
        Current installed = installed(result.moduleId());
        if (installed == null) {
            node.putNull("installed");
        } else {
            ObjectNode current = node.putObject("installed");
            current.put("digest", installed.digest().hex());
            current.put("version", installed.version());
            current.put("active", installed.active());
        }
        node.put("action", action(result, installed));
        capabilityChanges(node.putObject("capabilityChanges"), result, installed);
        // Integrity, signature and compatibility problems in one list; trust is
        // reported apart in trustProblem.
        List<String> problems = new ArrayList<>(result.integrityProblems());
        // A failed verification adds the signature problem only once, even when the inspection's
        // integrity problems already carry the same text.
        if (Boolean.FALSE.equals(valid) && !problems.contains(SIGNATURE_PROBLEM)) {
            problems.add(SIGNATURE_PROBLEM);
        }
        problems.addAll(compatibility);
        strings(node.putArray("problems"), problems);
        String trust = trustProblem(result, publisher);
        // When no trust problem was found but no key was available to verify with, the client is
        // told that the publisher key is needed.
        if (trust == null && valid == null) {
            trust = "The publisher's public key is needed (publisher.der)";
        }
        if (trust == null) {
            node.putNull("trustProblem");
        } else {
            node.put("trustProblem", trust);
        }
        return node;
    }

    /**
     * Capability delta against what this gateway has accepted for the module
     * and what its installed package requested.
     */
    private void capabilityChanges(ObjectNode node, PackageInspection.Result result,
            Current installed) {
        // Requested capabilities are sorted and deduplicated first, so all three output lists
        // follow a stable order.
        String moduleId = result.moduleId();
        java.util.List<String> requested =
                java.util.List.copyOf(new java.util.TreeSet<>(result.capabilities()));
        // added holds what the gateway's capability record reports as not yet accepted for this
        // module.
        java.util.List<String> added = backend.moduleCapabilities().missing(moduleId, requested);
        // before is the union of the accepted decision and whatever the installed package
        // requested. Example: accepted {a,b}, installed package asks for {b,c}, upload asks for
        // {b,d}, and missing() returns [d]: added is [d], kept is [b], removed is [a, c].
        java.util.Set<String> before = new java.util.TreeSet<>();
        backend.moduleCapabilities().decision(moduleId)
                .ifPresent(d -> before.addAll(d.capabilities()));
        if (installed != null) {
            info(installed.digest()).ifPresent(i -> before.addAll(i.capabilities()));
        }
        java.util.List<String> kept = new java.util.ArrayList<>();
        for (String c : requested) {
            if (!added.contains(c)) {
                kept.add(c);
            }
        }
        java.util.List<String> removed = new java.util.ArrayList<>();
        // Iterating the TreeSet keeps removed in sorted order.
        for (String c : before) {
            if (!requested.contains(c)) {
                removed.add(c);
            }
        }
        if (installed == null) {
            node.putNull("installedVersion");
        } else {
            node.put("installedVersion", installed.version());
        }
        strings(node.putArray("added"), added);
        strings(node.putArray("kept"), kept);
        strings(node.putArray("removed"), removed);
    }

    /**
     * Shared by inspection() when it decides whether the signature problem is already listed.
     */
    private static final String SIGNATURE_PROBLEM =
            "The package signature does not verify with the publisher key";

    /**
     * trusted requires all three conditions: the module id is enrolled, the enrollment is not
     * revoked, and now lies in the half-open window [validFrom, validUntil). Example: validUntil
     * 12:00:00 with now exactly 12:00:00 is no longer current.
     */
    private void publisher(ObjectNode node, PackageInspection.Result result,
            Optional<ModuleAdministration.Publisher> publisher, boolean keyAvailable) {
        Instant now = service.clock().instant();
        PublisherTrust.Enrollment enrollment = publisher.map(ModuleAdministration.Publisher::enrollment)
                .orElse(null);
        boolean allowed = enrollment != null && enrollment.moduleIds().contains(result.moduleId());
        boolean revoked = enrollment != null && enrollment.revoked();
        boolean current = enrollment != null
                && !now.isBefore(enrollment.validFrom()) && now.isBefore(enrollment.validUntil());
        node.put("keyId", result.keyId().hex());
        node.put("label", label(result.keyId()));
        node.put("known", enrollment != null);
        node.put("trusted", allowed && !revoked && current);
        node.put("moduleIdAllowed", allowed);
        node.put("revoked", revoked);
        if (enrollment == null) {
            node.putNull("validUntil");
        } else {
            node.put("validUntil", enrollment.validUntil().toString());
        }
        node.put("keyAvailable", keyAvailable);
    }

    /**
     * Defers the decision to the enrollment's own authorize check. On refusal, the message is
     * chosen in fixed order: revocation first, then a module id not enrolled, and otherwise the
     * validity window.
     */
    private String trustProblem(PackageInspection.Result result,
            Optional<ModuleAdministration.Publisher> publisher) {
        if (publisher.isEmpty()) {
            return "The publisher is not trusted on this gateway";
        }
        PublisherTrust.Enrollment enrollment = publisher.get().enrollment();
        try {
            enrollment.authorize(result.moduleId(), service.clock().instant());
            return null;
        } catch (Failure ex) {
            if (enrollment.revoked()) {
                return "The publisher's trust was revoked";
            }
            if (!enrollment.moduleIds().contains(result.moduleId())) {
                return "The publisher is not trusted for module " + result.moduleId();
            }
            return "The publisher's trust is not valid now";
        }
    }

    /**
     * Starts from the inspection's own compatibility problems and adds one problem for each
     * required dependency that is not satisfied by the active selection. Optional dependencies are
     * never checked.
     */
    private List<String> compatibility(PackageInspection.Result result) {
        List<String> problems = new ArrayList<>(result.compatibilityProblems());
        Map<String, String> versions = selectedVersions();
        for (PackageInspection.Dependency dependency : result.dependencies()) {
            if (dependency.optional()) {
                continue;
            }
            // A dependency whose module is not in the active plan, or whose selected digest is not
            // in the inventory, has no version here and is reported as not active.
            String version = versions.get(dependency.moduleId());
            if (version == null) {
                problems.add("Requires module " + dependency.moduleId() + " "
                        + dependency.versionRange() + ", which is not active");
                continue;
            }
            try {
                // Example: dependency x is active at version 2.1 and its range excludes 2.1, which
                // gives "Requires module x <range>; version 2.1 is active".
                if (!SignedManifest.range(dependency.versionRange())
                        .contains(ReleaseVersion.parse(version))) {
                    problems.add("Requires module " + dependency.moduleId() + " "
                            + dependency.versionRange() + "; version " + version + " is active");
                }
            } catch (RuntimeException invalidRange) {
                // An unparseable range, or an unparseable active version, produces this single
                // problem instead of an exception.
                problems.add("Dependency " + dependency.moduleId() + " has an invalid version range");
            }
        }
        return problems;
    }

    /**
     * Maps each selected module id to its version. A module is matched by digest against the
     * active plan only, not by the installed flag. With no active entry the map is empty.
     */
    private Map<String, String> selectedVersions() {
        Map<String, String> versions = new HashMap<>();
        Optional<SqliteActivationJournal.Entry> active = service.journal().active();
        if (active.isEmpty()) {
            return versions;
        }
        Map<String, Digest> packages = active.get().plan().packages();
        for (ModuleAdministration.Installed module : service.modules().inventory()) {
            if (module.digest().equals(packages.get(module.moduleId()))) {
                versions.put(module.moduleId(), module.version());
            }
        }
        return versions;
    }

    /** The installed package of a module: the active one, else the newest. */
    private record Current(Digest digest, String version, boolean active) {}

    /**
     * Returns the active package as soon as it is seen. Otherwise it keeps the newest installed
     * one; an unparseable version never displaces the current candidate, so the first one seen
     * wins among those. Returns null when the module has no installed package.
     */
    private Current installed(String moduleId) {
        Digest active = service.journal().active()
                .map(a -> a.plan().packages().get(moduleId)).orElse(null);
        Current newest = null;
        for (ModuleAdministration.Installed module : service.modules().inventory()) {
            if (!module.installed() || !module.moduleId().equals(moduleId)) {
                continue;
            }
            if (module.digest().equals(active)) {
                return new Current(module.digest(), module.version(), true);
            }
            if (newest == null || newer(module.version(), newest.version())) {
                newest = new Current(module.digest(), module.version(), false);
            }
        }
        return newest;
    }

    /**
     * True only when first is strictly greater; any parse failure counts as not newer, so the
     * caller keeps what it already has.
     */
    private static boolean newer(String first, String second) {
        try {
            return ReleaseVersion.parse(first).compareTo(ReleaseVersion.parse(second)) > 0;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Same digest means REINSTALL. Otherwise the versions decide: for example, installed 1.2.0 and
     * upload 1.3.0 give UPGRADE, and the reverse gives DOWNGRADE. Equal or unparseable versions
     * fall back to REINSTALL.
     */
    private static String action(PackageInspection.Result result, Current installed) {
        if (installed == null) {
            return "INSTALL";
        }
        if (installed.digest().equals(result.digest())) {
            return "REINSTALL";
        }
        try {
            int order = ReleaseVersion.parse(result.version()).compareTo(ReleaseVersion.parse(installed.version()));
            return order > 0 ? "UPGRADE" : order < 0 ? "DOWNGRADE" : "REINSTALL";
        } catch (RuntimeException invalidVersion) {
            return "REINSTALL";
        }
    }

    // -------------------------------------------------------------- publishers

    public ObjectNode publishers(Invocation invocation) {
        // Lists every enrollment, revoked ones included, followed by the approval policy that
        // trust requests are checked against.
        authorize(invocation, READ);
        ObjectNode root = WireJson.object();
        var items = root.putArray("items");
        Digest bundled = bundledKey();
        for (ModuleAdministration.Publisher publisher : service.modules().publishers()) {
            PublisherTrust.Enrollment enrollment = publisher.enrollment();
            var item = items.addObject();
            item.put("keyId", publisher.keyId().hex());
            item.put("label", label(publisher.keyId()));
            // Module ids are sorted so the response order does not depend on how the enrollment
            // stores them.
            strings(item.putArray("moduleIds"), new java.util.TreeSet<>(enrollment.moduleIds()));
            item.put("validFrom", enrollment.validFrom().toString());
            item.put("validUntil", enrollment.validUntil().toString());
            item.put("revoked", enrollment.revoked());
            item.put("revision", publisher.revision());
            item.put("bundled", publisher.keyId().equals(bundled));
        }
        PublisherApprovals.Policy policy = service.modules().approvers();
        var approvers = root.putObject("approvers");
        approvers.put("threshold", policy.threshold());
        var keys = approvers.putArray("keys");
        for (PublisherApprovals.Approver approver : policy.approvers()) {
            keys.addObject().put("keyId", approver.keyId()).put("label", approver.label());
        }
        return root;
    }

    /**
     * Prepares an {@code enrollPublisher} request for approval. With an
     * {@code uploadId} the key and the module id come from the verified
     * package.
     */
    public ObjectNode publisherRequest(Invocation invocation, JsonNode body) {
        // Only prepares a request: nothing is changed on the gateway here, and the success audit
        // records that a request was prepared, with its thumbprint.
        authorize(invocation, TRUST);
        try {
            ObjectNode request = buildRequest(invocation, body);
            // keyIdHex is carried out of buildRequest and removed before the response, so the
            // returned request holds exactly the canonical fields that trust() will later submit.
            Digest keyId = new Digest(request.path("keyIdHex").asText());
            request.remove("keyIdHex");
            audit(invocation, TRUST, "succeeded", Map.of(
                    "reason", "publisher request prepared", "thumbprint", keyId.hex()));
            ObjectNode response = WireJson.object();
            response.set("request", request);
            response.put("keyId", keyId.hex());
            // The installation id is returned beside the request, presumably so approvers can tell
            // which gateway the request targets; this code only passes it on.
            response.put("installationId", service.files().installation.toString());
            response.putObject("approvers").put("threshold", service.modules().approvers().threshold());
            return response;
        } catch (Failure ex) {
            audit(invocation, TRUST, "failed", Map.of("reason", "publisher request: " + reason(ex)));
            throw ex;
        }
    }

    /**
     * Builds the canonical {@code enrollPublisher} request; the key id travels
     * alongside in {@code keyIdHex}, which {@link #publisherRequest} strips.
     */
    private ObjectNode buildRequest(Invocation invocation, JsonNode body) {
        // The publisher key is resolved in this order: an explicit publicKey, then the upload's
        // enrolled or embedded key when uploadId is given, then an already enrolled publisher
        // named by keyId. The first source that yields a key wins.
        if (body == null || !body.isObject()) {
            throw invalid("Expected {uploadId?, publicKey?, keyId?, moduleIds, validUntil, revoke?}");
        }
        PublicKey key = body.hasNonNull("publicKey") ? publicKey(body.path("publicKey").asText()) : null;
        java.util.Set<String> moduleIds = new java.util.TreeSet<>();
        // A missing or non-array moduleIds iterates as empty. Any non-string element is refused,
        // and the TreeSet sorts and deduplicates the ids.
        for (JsonNode id : body.path("moduleIds")) {
            if (!id.isTextual()) {
                throw invalid("moduleIds are module id strings");
            }
            moduleIds.add(id.asText());
        }
        if (body.hasNonNull("uploadId")) {
            ModuleUploads.Upload upload = uploads.require(invocation.actorId(),
                    body.path("uploadId").asText());
            PackageInspection.Result result = inspected(upload);
            if (key == null) {
                key = service.modules().publisher(result.keyId())
                        .map(p -> p.enrollment().publicKey())
                        .orElse(result.embeddedKey());
            }
            if (key == null) {
                throw invalid("The package does not carry its publisher's public key; supply publicKey");
            }
            // Whatever key was supplied must be the one whose key id signed the uploaded package.
            if (!PublisherTrust.keyId(key).equals(result.keyId())) {
                throw invalid("The public key is not the key that signed the package");
            }
            // A key that matches by id but does not verify the signature is refused as
            // PERMISSION_DENIED, not as invalid input.
            if (!PackageInspection.verify(result, key)) {
                throw new Failure(Failure.Code.PERMISSION_DENIED,
                        "The package signature does not verify with this key");
            }
            // The package's own module id is used only when the body named no modules.
            if (moduleIds.isEmpty()) {
                moduleIds.add(result.moduleId());
            }
        }
        // keyId is consulted only when neither publicKey nor uploadId produced a key, and it must
        // name a publisher that is already enrolled; otherwise the result is NOT_FOUND.
        if (key == null && body.hasNonNull("keyId")) {
            Digest named = digest(body.path("keyId").asText());
            key = service.modules().publisher(named)
                    .map(p -> p.enrollment().publicKey())
                    .orElseThrow(() -> new Failure(
                            Failure.Code.NOT_FOUND, "Unknown publisher"));
        }
        if (key == null) {
            throw invalid("Name the publisher by uploadId, publicKey or keyId");
        }
        Digest keyId = PublisherTrust.keyId(key);
        Optional<ModuleAdministration.Publisher> existing = service.modules().publisher(keyId);
        // The existing enrollment's module ids are merged in, so a request built here can add
        // modules to a publisher but never narrow its list.
        existing.ifPresent(publisher -> moduleIds.addAll(publisher.enrollment().moduleIds()));
        if (moduleIds.isEmpty()) {
            throw invalid("moduleIds must name at least one module");
        }
        for (String id : moduleIds) {
            // An id must start with a lowercase letter followed by 1 to 255 of [a-z0-9.-]: "a" is
            // refused because it is too short, while "com.example.pump" passes.
            if (!id.matches("[a-z][a-z0-9.-]{1,255}")) {
                throw invalid("Invalid module id " + id);
            }
        }
        // Truncating to whole seconds makes validFrom, and the bounds checked below,
        // second-precise.
        Instant now = service.clock().instant().truncatedTo(ChronoUnit.SECONDS);
        Instant validUntil;
        try {
            // A missing validUntil reads as an empty string, which fails to parse and is reported
            // as invalid.
            validUntil = Instant.parse(body.path("validUntil").asText(""));
        } catch (RuntimeException ex) {
            throw invalid("validUntil must be an ISO-8601 UTC instant");
        }
        // Example: with now 12:00:00, a validUntil of 12:05:00 is refused and 12:05:01 is
        // accepted. The upper bound is inclusive at now plus MAX_TRUST.
        if (!validUntil.isAfter(now.plus(Duration.ofMinutes(5)))
                || validUntil.isAfter(now.plus(MAX_TRUST))) {
            throw invalid("validUntil must be between 5 minutes and 10 years from now");
        }
        boolean revoke = body.path("revoke").asBoolean(false);
        // An existing enrollment keeps its validFrom while that still precedes validUntil.
        Instant validFrom = existing.map(p -> p.enrollment().validFrom())
                .filter(v -> v.isBefore(validUntil)).orElse(now);
        Map<String, Object> enrollment = new LinkedHashMap<>();
        enrollment.put("key", Base64.getEncoder().encodeToString(key.getEncoded()));
        enrollment.put("validFrom", validFrom.toString());
        // validUntil is truncated only when written, so fractional seconds in the input pass the
        // range check but never reach the request.
        enrollment.put("validUntil", validUntil.truncatedTo(ChronoUnit.SECONDS).toString());
        enrollment.put("revoked", revoke);
        enrollment.put("moduleIds", java.util.List.copyOf(moduleIds));
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("action", "enrollPublisher");
        request.put("operationId", java.util.UUID.randomUUID().toString());
        // A new publisher expects revision 0; an existing one expects its current revision, which
        // lets the service reject a request prepared against an older state.
        request.put("expectedRevision", existing.map(ModuleAdministration.Publisher::revision)
                .orElse(0L));
        request.put("enrollment", enrollment);
        // Encoding and parsing back yields the canonical form. keyIdHex is added afterwards so it
        // is never part of that canonical content.
        ObjectNode canonical = (ObjectNode) CanonicalJson.object(CanonicalJson.encode(request));
        canonical.put("keyIdHex", keyId.hex());
        return canonical;
    }

    /**
     * Applies a prepared {@code enrollPublisher} request, with the approvals
     * passed alongside it, through a host service session.
     */
    public ObjectNode trust(Invocation invocation, JsonNode body) throws IOException {
        authorize(invocation, TRUST);
        // The body must wrap the prepared request under "request"; approvals are optional beside
        // it.
        if (body == null || !body.path("request").isObject()) {
            throw invalid("Expected {request, approvals?}");
        }
        // Works on a deep copy so attaching approvals never changes the caller's JSON.
        ObjectNode request = (ObjectNode) body.path("request").deepCopy();
        // A request that already embeds approvals is refused; approvals may only arrive beside it,
        // where they are parsed before being attached.
        if (!"enrollPublisher".equals(request.path("action").asText())
                || request.has("approvals")) {
            throw invalid("request must be the prepared enrollPublisher request without approvals");
        }
        // The approvals are only passed on here; the service checks them.
        List<PublisherApprovals.Approval> approvals = PublisherApprovals.approvals(body.get("approvals"));
        // With no approvals the request is submitted without an approvals field at all.
        if (!approvals.isEmpty()) {
            request.set("approvals", body.get("approvals").deepCopy());
        }
        // Worked out before the session opens, so a failed execution can still be audited with the
        // thumbprint. A malformed key fails here, before the try block, and leaves no failed audit
        // entry.
        String keyId = keyIdOf(request);
        String modules = String.join(",", moduleIdsOf(request));
        boolean revoke = request.path("enrollment").path("revoked").asBoolean(false);
        String reason = (revoke ? "revoke publisher for " : "trust publisher for ") + modules;
        // The session is limited to modules.trust and is closed together with the bound call when
        // this block ends.
        try (var session = backend.hostServiceSession("module-trust", Set.of("modules.trust"));
             var call = bind(session)) {
            String receipt;
            synchronized (lock) {
                receipt = service.execute(call.invocation(), request.toString());
            }
            // The receipt is expected to carry keyId and revision; its keyId, rather than the one
            // computed above, is the thumbprint recorded on success.
            JsonNode result = CanonicalJson.object(receipt);
            audit(invocation, TRUST, "succeeded", Map.of(
                    "reason", trim(reason + " approvals=" + approvals.size()),
                    "thumbprint", result.path("keyId").asText()));
            ObjectNode node = WireJson.object();
            node.put("keyId", result.path("keyId").asText());
            node.put("revision", Long.parseLong(result.path("revision").asText()));
            return node;
        } catch (IOException | RuntimeException ex) {
            audit(invocation, TRUST, "failed",
                    Map.of("reason", trim(reason + ": " + reason(ex)), "thumbprint", keyId));
            throw ex;
        }
    }

    /**
     * The Failure raised by publicKey() is replaced with a message that names the request field
     * that was malformed.
     */
    private static String keyIdOf(ObjectNode request) {
        try {
            return PublisherTrust.keyId(publicKey(request.path("enrollment").path("key").asText())).hex();
        } catch (Failure ex) {
            throw invalid("request.enrollment.key is not an Ed25519 public key");
        }
    }

    /**
     * Used only for the audit reason; element types are not checked here.
     */
    private static java.util.List<String> moduleIdsOf(ObjectNode request) {
        java.util.List<String> ids = new ArrayList<>();
        for (JsonNode id : request.path("enrollment").path("moduleIds")) {
            ids.add(id.asText());
        }
        return ids;
    }

    // --------------------------------------------------------- install / select

    /**
     * Stages the uploaded package and, unless {@code activate} is false,
     * activates it together with the other selected packages. Only the
     * uploader's own uploads are found.
     */
    public ObjectNode install(Invocation invocation, String uploadId,
            JsonNode body) throws IOException {
        // Activation defaults to on: a null body, or one without "activate", activates. Only an
        // explicit false stages the package without selecting it.
        boolean activate = body == null || body.path("activate").asBoolean(true);
        // Both permissions are checked before the upload is looked up, so a caller lacking
        // ACTIVATE learns nothing about the upload id.
        authorize(invocation, INSTALL);
        if (activate) {
            authorize(invocation, ACTIVATE);
        }
        ModuleUploads.Upload upload = uploads.require(invocation.actorId(), uploadId);
        // Raises CONFLICT while the upload's inspection is still null.
        PackageInspection.Result result = inspected(upload);
        String what = result.moduleId() + " " + result.version();
        // The lock spans the compatibility check, staging, capability acceptance and the new plan,
        // so the active entry read below is the one the compatibility check saw.
        synchronized (lock) {
            List<String> compatibility = compatibility(result);
            if (!compatibility.isEmpty()) {
                audit(invocation, INSTALL, "failed", Map.of(
                        "reason", trim("install " + what + ": " + String.join("; ", compatibility)),
                        "planDigest", upload.digest.hex()));
                throw new Failure(Failure.Code.CONFLICT, String.join("; ", compatibility));
            }
            try (var session = backend.hostServiceSession("module-install", Set.of("modules.install"));
                 var call = bind(session)) {
                // Stages the uploaded file under its digest through a session scoped to
                // modules.install.
                service.stageUpload(call.invocation(), upload.file, upload.digest);
            } catch (IOException | RuntimeException ex) {
                audit(invocation, INSTALL, "failed", Map.of(
                        "reason", trim("install " + what + ": " + reason(ex)),
                        "planDigest", upload.digest.hex()));
                throw ex;
            }
            audit(invocation, INSTALL, "succeeded",
                    Map.of("reason", "install " + what, "planDigest", upload.digest.hex()));
            // The upload is discarded only after staging succeeded; after a staging failure it
            // stays available for a retry until it expires.
            uploads.discard(upload);
            if (!activate) {
                return outcome(result.moduleId(), result.version(), upload.digest);
            }
            // This runs after staging, so a capability refusal here leaves the package installed
            // but not selected.
            acceptCapabilities(invocation, result.moduleId(), result.version(),
                    result.capabilities(), body);
            Optional<SqliteActivationJournal.Entry> active = service.journal().active();
            // Copies the active selection into a TreeMap and points this module at the new digest;
            // resource pins are carried over unchanged.
            Map<String, Digest> packages = new java.util.TreeMap<>(
                    active.map(a -> a.plan().packages()).orElse(Map.of()));
            Map<java.util.UUID, Digest> resources = active.map(a -> a.plan().resources()).orElse(Map.of());
            packages.put(result.moduleId(), upload.digest);
            apply(invocation, new ActivationPlan(resources, packages), "activate " + what);
            return outcome(result.moduleId(), result.version(), upload.digest);
        }
    }

    /** Selects an installed digest for its module and activates the new selection. */
    public ObjectNode activate(Invocation invocation, String moduleId, JsonNode body)
            throws IOException {
        authorize(invocation, ACTIVATE);
        // The digest must be 64 lowercase hex characters; a null body or a missing digest fails
        // this check.
        Digest digest = digest(body == null ? "" : body.path("digest").asText(""));
        // The package is found by digest among installed packages only, and its module id must
        // match the path's module id.
        ModuleAdministration.Installed installed = service.modules().inventory().stream()
                .filter(module -> module.installed() && module.digest().equals(digest))
                .findFirst()
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Package is not installed"));
        if (!installed.moduleId().equals(moduleId)) {
            throw invalid("The package is module " + installed.moduleId() + ", not " + moduleId);
        }
        String what = moduleId + " " + installed.version();
        synchronized (lock) {
            // When the package cannot be read, neither the compatibility check nor capability
            // acceptance runs, and the selection proceeds without them.
            Optional<PackageInspection.Result> info = info(digest);
            if (info.isPresent()) {
                List<String> compatibility = compatibility(info.get());
                if (!compatibility.isEmpty()) {
                    audit(invocation, ACTIVATE, "failed", Map.of(
                            "reason", trim("activate " + what + ": " + String.join("; ", compatibility))));
                    throw new Failure(Failure.Code.CONFLICT, String.join("; ", compatibility));
                }
            }
            if (info.isPresent()) {
                acceptCapabilities(invocation, moduleId, installed.version(),
                        info.get().capabilities(), body);
            }
            Optional<SqliteActivationJournal.Entry> active = service.journal().active();
            Map<String, Digest> packages = new java.util.TreeMap<>(
                    active.map(a -> a.plan().packages()).orElse(Map.of()));
            Map<java.util.UUID, Digest> resources = active.map(a -> a.plan().resources()).orElse(Map.of());
            packages.put(moduleId, digest);
            apply(invocation, new ActivationPlan(resources, packages), "activate " + what);
            return outcome(moduleId, installed.version(), digest);
        }
    }

    /** Removes a module from the active selection and unpins the resources of its types. */
    public ObjectNode deactivate(Invocation invocation, String moduleId) throws IOException {
        authorize(invocation, ACTIVATE);
        synchronized (lock) {
            Optional<SqliteActivationJournal.Entry> active = service.journal().active();
            // The module must be in the active plan; otherwise there is nothing to deactivate and
            // the result is CONFLICT.
            Digest digest = active.map(a -> a.plan().packages().get(moduleId)).orElse(null);
            if (digest == null) {
                throw new Failure(Failure.Code.CONFLICT, "Module " + moduleId + " is not active");
            }
            // Active modules that require this one (optional dependencies aside)
            // block its deactivation.
            List<String> dependents = dependents(moduleId, true);
            if (!dependents.isEmpty()) {
                String message = "Deactivate the modules that require " + moduleId
                        + " first: " + String.join(", ", dependents);
                audit(invocation, ACTIVATE, "failed", Map.of("reason", trim("deactivate " + moduleId + ": " + message)));
                throw new Failure(Failure.Code.CONFLICT, message);
            }
            // Resource types come from the package's declaration. If the package is unreadable the
            // set is empty and every pin is kept.
            Set<String> types = new java.util.TreeSet<>(info(digest)
                    .map(PackageInspection.Result::resourceTypes).orElse(List.of()));
            Map<String, Digest> packages = new java.util.TreeMap<>(active.get().plan().packages());
            packages.remove(moduleId);
            Map<java.util.UUID, Digest> resources = new HashMap<>();
            // A pin is kept unless its revision is found in the store and has one of this module's
            // types; pins whose revision cannot be found stay in the plan.
            for (Map.Entry<java.util.UUID, Digest> pin : active.get().plan().resources().entrySet()) {
                Optional<ResourceRevision> revision =
                        store.revision(pin.getKey(), pin.getValue());
                boolean owned = revision
                        .map(r -> types.contains(r.content().typeId().value())).orElse(false);
                if (!owned) {
                    resources.put(pin.getKey(), pin.getValue());
                }
            }
            // The version is looked up by digest only for the response; it is "" when the
            // inventory no longer has that digest.
            String version = service.modules().inventory().stream()
                    .filter(module -> module.digest().equals(digest))
                    .map(ModuleAdministration.Installed::version).findFirst().orElse("");
            apply(invocation, new ActivationPlan(resources, packages), "deactivate " + moduleId);
            return outcome(moduleId, version, digest);
        }
    }

    /**
     * Pins every current head of the module's deployment resources in one
     * activation plan, replacing the earlier pins of those types.
     */
    public ObjectNode deployResources(Invocation invocation, String moduleId) throws IOException {
        authorize(invocation, ACTIVATE);
        synchronized (lock) {
            Optional<SqliteActivationJournal.Entry> active = service.journal().active();
            Digest digest = active.map(a -> a.plan().packages().get(moduleId)).orElse(null);
            if (digest == null) {
                throw new Failure(Failure.Code.CONFLICT, "Module " + moduleId + " is not active");
            }
            // Only types this module publishes in the coordinator's catalog with DEPLOYMENT
            // activation are redeployed.
            Set<String> types = deploymentTypes(moduleId);
            Map<java.util.UUID, Digest> resources = new HashMap<>();
            // Every existing pin of those types is dropped first, so resources that no longer have
            // a head leave the plan.
            for (Map.Entry<java.util.UUID, Digest> pin : active.get().plan().resources().entrySet()) {
                if (!ownedBy(pin.getKey(), pin.getValue(), types)) {
                    resources.put(pin.getKey(), pin.getValue());
                }
            }
            int deployed = 0;
            // Each current head is pinned at its head revision. Example: three heads of one type
            // give deployed 3, whatever the old pins were.
            for (String type : types) {
                for (ResourceRevision head : heads(new NamespacedId(type))) {
                    resources.put(head.content().resourceId(), head.revision());
                    deployed++;
                }
            }
            String version = service.modules().inventory().stream()
                    .filter(module -> module.digest().equals(digest))
                    .map(ModuleAdministration.Installed::version).findFirst().orElse("");
            // The package selection is resubmitted unchanged; only resource pins differ.
            apply(invocation, new ActivationPlan(resources, active.get().plan().packages()),
                    "deploy " + deployed + " resources of " + moduleId);
            ObjectNode node = outcome(moduleId, version, digest);
            node.put("deployed", deployed);
            return node;
        }
    }

    /** Does the active plan lag the module's resources? Counts what a redeploy would change. */
    private int pendingResources(String moduleId) {
        // Example: head A at r2 pinned at r1 counts, head B at r1 pinned at r1 does not, and a
        // pinned resource C of these types with no head counts, so the result is 2. A module with
        // no deployment types returns 0 without paging the store.
        Set<String> types = deploymentTypes(moduleId);
        if (types.isEmpty()) {
            return 0;
        }
        Map<java.util.UUID, Digest> pins = service.journal().active()
                .map(a -> a.plan().resources()).orElse(Map.of());
        int pending = 0;
        Set<java.util.UUID> current = new HashSet<>();
        for (String type : types) {
            for (ResourceRevision head : heads(new NamespacedId(type))) {
                current.add(head.content().resourceId());
                if (!head.revision().equals(pins.get(head.content().resourceId()))) {
                    pending++;
                }
            }
        }
        // Pinned resources of these types that no longer have a head count too.
        for (Map.Entry<java.util.UUID, Digest> pin : pins.entrySet()) {
            if (!current.contains(pin.getKey()) && ownedBy(pin.getKey(), pin.getValue(), types)) {
                pending++;
            }
        }
        return pending;
    }

    /**
     * Types are read from the coordinator's catalog, so a module that is not loaded publishes none
     * and reports nothing pending.
     */
    private Set<String> deploymentTypes(String moduleId) {
        Set<String> types = new java.util.TreeSet<>();
        for (ExtensionRegistry.PublishedType published : service.coordinator().catalog().types()) {
            if (published.owner().equals(moduleId)
                    && published.type().activation() == ResourceType.Activation.DEPLOYMENT) {
                types.add(published.type().typeId().value());
            }
        }
        return types;
    }

    /**
     * False when the store has no such revision, so unknown pins are never treated as this
     * module's.
     */
    private boolean ownedBy(java.util.UUID resource, Digest revision, Set<String> types) {
        return store.revision(resource, revision)
                .map(r -> types.contains(r.content().typeId().value())).orElse(false);
    }

    /**
     * Pages through the store 1,000 listings at a time, continuing after the last resource id of
     * each full page. A page shorter than 1,000 ends the loop, so an exact multiple of 1,000 costs
     * one extra, empty query.
     */
    private List<ResourceRevision> heads(NamespacedId type) {
        List<ResourceRevision> result = new ArrayList<>();
        java.util.UUID after = null;
        while (true) {
            List<ResourceStore.Listed> page = store.list(type, null, after, 1_000, false);
            for (ResourceStore.Listed listed : page) {
                result.add(listed.revision());
            }
            if (page.size() < 1_000) {
                return result;
            }
            after = page.getLast().revision().content().resourceId();
        }
    }

    /** What removing or deactivating the module would touch. */
    public ObjectNode impact(Invocation invocation, String moduleId) {
        // Read-only: it names what removing the module would touch, based on the active or newest
        // installed package.
        authorize(invocation, READ);
        Current current = installed(moduleId);
        if (current == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Module " + moduleId + " is not installed");
        }
        // Counts resources of every type the package declares, across all pages; an unreadable
        // package gives no types and a count of 0.
        List<String> types = info(current.digest())
                .map(PackageInspection.Result::resourceTypes).orElse(List.of());
        ObjectNode node = WireJson.object();
        strings(node.putArray("resourceTypes"), types);
        long count = 0;
        for (String type : types) {
            count += count(new NamespacedId(type));
        }
        node.put("resources", count);
        // Here optional dependents are included, unlike the check deactivate performs.
        strings(node.putArray("dependents"), dependents(moduleId, false));
        return node;
    }

    /** The active modules that {@code moduleId} is a dependency of, optional ones included when asked. */
    private List<String> dependents(String moduleId, boolean requiredOnly) {
        // Walks the active selection in module-id order, skipping the module itself and any
        // package that cannot be read. Each dependent is listed once, because the inner loop stops
        // at its first matching dependency.
        List<String> result = new ArrayList<>();
        Optional<SqliteActivationJournal.Entry> active = service.journal().active();
        if (active.isEmpty()) {
            return result;
        }
        for (Map.Entry<String, Digest> selected : new java.util.TreeMap<>(active.get().plan().packages()).entrySet()) {
            if (selected.getKey().equals(moduleId)) {
                continue;
            }
            Optional<PackageInspection.Result> info = info(selected.getValue());
            if (info.isEmpty()) {
                continue;
            }
            for (PackageInspection.Dependency dependency : info.get().dependencies()) {
                if (dependency.moduleId().equals(moduleId)
                        && (!requiredOnly || !dependency.optional())) {
                    result.add(selected.getKey());
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The same keyset paging as heads(), counting listings instead of keeping them.
     */
    private long count(NamespacedId type) {
        long count = 0;
        java.util.UUID after = null;
        while (true) {
            List<ResourceStore.Listed> page = store.list(type, null, after, 1_000, false);
            count += page.size();
            if (page.size() < 1_000) {
                return count;
            }
            after = page.getLast().revision().content().resourceId();
        }
    }

    /**
     * Asks the supervisor to restart the gateway.
     *
     * @param invocation authorized and audited like every other mutation
     * @param body       optional {@code reason}, at most 200 characters, kept
     *                   in the audit log
     * @return that the restart was requested and by which supervisor
     * @throws Failure {@code CONFLICT} when the supervisor cannot restart the
     *                 gateway
     */
    public ObjectNode restart(Invocation invocation, JsonNode body) {
        authorize(invocation, RESTART);
        // A null body, or one without reason, gives an empty reason and the audit text is then
        // just "restart".
        String reason = body == null ? "" : body.path("reason").asText("");
        // One line, whatever arrives: this string reaches the audit log.
        reason = reason.replaceAll("\\p{Cntrl}", " ").strip();
        // Example: "a\nb" becomes "a b"; after stripping, anything beyond 200 characters is cut.
        if (reason.length() > 200) {
            reason = reason.substring(0, 200);
        }
        ServiceRestart restart = backend.serviceRestart();
        // An unsupported supervisor is audited as failed and reported as CONFLICT with the
        // supervisor's own explanation.
        if (!restart.supervisor().supported()) {
            audit(invocation, RESTART, "failed",
                    Map.of("reason", trim("restart: " + restart.supervisor().reason())));
            throw new Failure(Failure.Code.CONFLICT, restart.supervisor().reason());
        }
        // Audited before the restart is requested.
        audit(invocation, RESTART, "succeeded", Map.of(
                "reason", trim("restart" + (reason.isEmpty() ? "" : ": " + reason)),
                "state", "RESTARTING"));
        // audit() rethrows its own failures, so if the success record cannot be written the
        // restart is never requested.
        restart.request();
        ObjectNode node = WireJson.object();
        node.put("restarting", true);
        node.put("supervisor", restart.supervisor().name());
        return node;
    }

    /** Uninstalls a package by its digest. */
    public ObjectNode remove(Invocation invocation, String digestIdentity) {
        authorize(invocation, REMOVE);
        // The digest is checked for format before any session is opened.
        Digest digest = digest(digestIdentity);
        // The request carries a fresh operation id on every call.
        String request = CanonicalJson.encode(Map.of(
                "action", "remove",
                "operationId", UUID.randomUUID().toString(),
                "digest", digest.hex()));
        try (var session = backend.hostServiceSession("module-remove", Set.of("modules.remove"));
             var call = bind(session)) {
            String receipt;
            synchronized (lock) {
                receipt = service.execute(call.invocation(), request);
            }
            audit(invocation, REMOVE, "succeeded",
                    Map.of("reason", "remove package", "planDigest", digest.hex()));
            return (ObjectNode) CanonicalJson.object(receipt);
        } catch (IOException ex) {
            audit(invocation, REMOVE, "failed",
                    Map.of("reason", trim("remove: " + reason(ex)), "planDigest", digest.hex()));
            throw new Failure(Failure.Code.UNAVAILABLE, "Package removal failed");
        } catch (RuntimeException ex) {
            audit(invocation, REMOVE, "failed",
                    Map.of("reason", trim("remove: " + reason(ex)), "planDigest", digest.hex()));
            throw ex;
        }
    }

    // ----------------------------------------------------------------- internals

    private void apply(Invocation invocation, ActivationPlan plan, String what) throws IOException {
        // Refuses a new plan while the coordinator is BLOCKED or ACTIVATING. The message says
        // restart when modules could not unload, and recover-or-restart otherwise.
        LiveActivationCoordinator coordinator = service.coordinator();
        if (coordinator.state() == LiveActivationCoordinator.State.BLOCKED
                || coordinator.state() == LiveActivationCoordinator.State.ACTIVATING) {
            String message = coordinator.restartRequired()
                    ? "Modules could not unload; restart the gateway before another change"
                    : "Activation is " + coordinator.state()
                            + "; recover it (System > Support) or restart the gateway first";
            audit(invocation, ACTIVATE, "failed", Map.of("reason", trim(what + ": " + message)));
            throw new Failure(Failure.Code.CONFLICT, message);
        }
        Optional<SqliteActivationJournal.Entry> active = service.journal().active();
        // A fresh operation id, used both in the request and to find this operation's journal
        // entry if rollback is needed.
        UUID operation = UUID.randomUUID();
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("action", "activate");
        request.put("operationId", operation.toString());
        // expectedActive is the active operation id, or a JSON null node when nothing is active,
        // so the key is always present in the encoded request.
        request.put("expectedActive", active.isPresent() ? active.get().operationId().toString()
                : CanonicalJson.object("{\"x\":null}").get("x"));
        request.put("plan", CanonicalJson.object(plan.canonicalJson()));
        // The session may both activate and reconcile deployments; the same bound call is reused
        // by rollback for abort and recover.
        try (var session = backend.hostServiceSession("module-activation",
                Set.of("deployments.activate", "deployments.reconcile"));
             var call = bind(session)) {
            try {
                service.execute(call.invocation(), CanonicalJson.encode(request));
            } catch (IOException | RuntimeException ex) {
                // When modules could not unload, no rollback is attempted: the outcome is audited
                // as indeterminate and the caller is told to restart.
                if (coordinator.restartRequired()) {
                    // The previous modules would not unload, so a fallback
                    // cannot be started in the same process.
                    audit(invocation, ACTIVATE, "indeterminate", Map.of(
                            "reason", trim(what + ": " + reason(ex) + "; modules could not unload"),
                            "planDigest", CanonicalJson.digestObject(plan.canonicalJson()).hex()));
                    LOG.log(System.Logger.Level.ERROR,
                            "Console activation failed and needs a restart: " + what, ex);
                    throw new Failure(Failure.Code.UNAVAILABLE,
                            "Activation failed and modules could not unload; restart the gateway "
                                    + "and reconcile the blocked activation through local administration");
                }
                // Roll back a blocked staging and report whether the previous
                // selection runs again.
                boolean restored = rollback(call.invocation(), operation, active.isPresent(), ex);
                audit(invocation, ACTIVATE, "failed", Map.of(
                        "reason", trim(what + ": " + reason(ex)
                                + (restored ? "; previous selection restored" : "")),
                        "planDigest", CanonicalJson.digestObject(plan.canonicalJson()).hex()));
                // A Failure keeps its code, and its message gains a note when the previous
                // selection was restored; any other exception becomes UNAVAILABLE.
                if (ex instanceof Failure failure) {
                    throw new Failure(failure.code(),
                            "Activation failed: " + failure.getMessage()
                                    + (restored ? "; the previous selection was activated again" : ""));
                }
                throw new Failure(Failure.Code.UNAVAILABLE, "Activation failed; see the gateway log");
            }
        }
        // Success can still mean deferred: when the coordinator needs a restart, the audit records
        // RESTART_REQUIRED instead of RUNNING.
        boolean deferred = coordinator.restartRequired();
        audit(invocation, ACTIVATE, "succeeded", Map.of(
                "reason", trim(what + (deferred ? "; committed, starts after a restart" : "")),
                "state", deferred ? "RESTART_REQUIRED" : "RUNNING",
                "planDigest", CanonicalJson.digestObject(plan.canonicalJson()).hex()));
    }

    /**
     * Aborts a blocked staging and, when there was a selection before,
     * recovers it. Returns whether it worked; a failure here is logged with the
     * original cause and never masks it.
     */
    private boolean rollback(Invocation host, UUID operation, boolean hadSelection, Exception cause) {
        // Only an operation the journal records as blocked is aborted.
        boolean blocked = service.journal().entries().stream()
                .anyMatch(entry -> entry.operationId().equals(operation)
                        && entry.state() == SqliteActivationJournal.State.BLOCKED);
        // An operation that never reached BLOCKED in the journal is left alone and reported as not
        // restored.
        if (!blocked) {
            return false;
        }
        try {
            // abortBlocked must succeed before recover runs; recover runs only when a selection
            // existed before, and it uses its own new operation id.
            service.execute(host, CanonicalJson.encode(Map.of(
                    "action", "abortBlocked", "operationId", operation.toString())));
            if (hadSelection) {
                service.execute(host, CanonicalJson.encode(Map.of(
                        "action", "recover", "operationId", UUID.randomUUID().toString())));
            }
            LOG.log(System.Logger.Level.WARNING,
                    "Console activation failed and was rolled back: operation=" + operation, cause);
            return true;
        } catch (IOException | RuntimeException rollbackFailure) {
            // A rollback failure is attached to the original cause as suppressed and logged
            // together with it; the method returns false instead of throwing.
            cause.addSuppressed(rollbackFailure);
            LOG.log(System.Logger.Level.ERROR,
                    "Console activation failed and could not be rolled back: operation=" + operation, cause);
            return false;
        }
    }

    private ObjectNode outcome(String moduleId, String version, Digest digest) {
        ObjectNode node = WireJson.object();
        node.put("moduleId", moduleId);
        node.put("version", version);
        node.put("digest", digest.hex());
        activation(node.putObject("activation"));
        // Selection is judged from the journal after the change, so a deactivated module reports
        // INSTALLED.
        boolean selected = digest.equals(
                service.journal().active().map(a -> a.plan().packages().get(moduleId)).orElse(null));
        ModuleRuntime.Status status = service.coordinator().modules().stream()
                .filter(s -> s.moduleId().equals(moduleId)).findFirst().orElse(null);
        // Selected-but-not-running is STOPPED, not FAILED (as in list()).
        String state = state(selected, selected ? status : null);
        boolean restartRequired = service.coordinator().restartRequired();
        // A selected module with no runtime status while the coordinator needs a restart is
        // reported as RESTART_REQUIRED.
        if (restartRequired && selected && status == null) {
            state = "RESTART_REQUIRED";
        }
        node.put("moduleState", state);
        node.put("restartRequired", restartRequired);
        // restartRecommended is true in every outcome.
        node.put("restartRecommended", true);
        return node;
    }

    /** Every installed package declaration, parsed once per immutable digest. */
    Optional<PackageInspection.Result> info(Digest digest) {
        // A check-then-put rather than an atomic compute: two concurrent misses may both parse the
        // same archive, and the last put wins with identical content.
        PackageInspection.Result cached = packageInfo.get(digest);
        if (cached != null) {
            return Optional.of(cached);
        }
        Path file = service.files().home.resolve("packages")
                .resolve(digest.hex() + ".scadaopsmodule");
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(file.toFile())) {
            JsonNode manifest = CanonicalJson.object(entry(zip, "manifest.json"));
            // Only keyId is taken from signature.json; the signature itself is not verified on
            // this path.
            JsonNode envelope = CanonicalJson.object(entry(zip, "signature.json"));
            // Size comes from the file on disk. The null arguments and the empty problem lists
            // fill the inspection fields this path does not read, so integrity and compatibility
            // problems from an upload inspection are never available here.
            PackageInspection.Result result = PackageInspection.declared(digest, Files.size(file), manifest,
                    new Digest(envelope.path("keyId").asText()), null, null, null, null,
                    List.of(), List.of());
            packageInfo.put(digest, result);
            return Optional.of(result);
        } catch (IOException | RuntimeException ex) {
            // The inventory still shows the package; only what it offers is unknown.
            LOG.log(System.Logger.Level.WARNING,
                    "Installed package not readable: digest=" + digest.hex(), ex);
            return Optional.empty();
        }
    }

    private static String entry(java.util.zip.ZipFile zip, String name) throws IOException {
        java.util.zip.ZipEntry entry = zip.getEntry(name);
        // Metadata is refused when absent or when its declared size exceeds MAX_METADATA. An
        // unknown size (-1) passes, but the read below still stops at MAX_METADATA bytes.
        if (entry == null || entry.getSize() > MAX_METADATA) {
            throw new IOException("Package metadata missing: " + name);
        }
        try (InputStream in = zip.getInputStream(entry)) {
            // Decoded as UTF-8.
            return new String(in.readNBytes(MAX_METADATA), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private static PackageInspection.Result inspected(ModuleUploads.Upload upload) {
        PackageInspection.Result result = upload.inspection;
        // Upload inspection is assigned after the file is stored, so a request arriving in between
        // finds null here.
        if (result == null) {
            // Stored, but the inspection is still running.
            throw new Failure(Failure.Code.CONFLICT, "The upload is still being read");
        }
        return result;
    }

    /**
     * Passed to PackageInspection.inspect so that an upload signed by an enrolled publisher is
     * checked against the enrolled key.
     */
    private Optional<PublicKey> enrolledKey(Digest keyId) {
        return service.modules().publisher(keyId).map(p -> p.enrollment().publicKey());
    }

    private Digest bundledKey() {
        // Null when the gateway has no bundled publisher; callers compare with equals on a
        // non-null key id, so null never matches.
        return service.bundledPublisher().orElse(null);
    }

    private String label(Digest keyId) {
        if (keyId.equals(bundledKey())) {
            return "SCADAOps (bundled modules)";
        }
        // Example: a key id whose hex starts "0123456789ab..." is labelled "Publisher
        // 0123456789ab".
        return "Publisher " + keyId.hex().substring(0, 12);
    }

    private static void strings(ArrayNode array, Iterable<String> values) {
        for (String value : values) {
            array.add(value);
        }
    }

    private static void dependencies(ArrayNode array, List<PackageInspection.Dependency> values) {
        for (PackageInspection.Dependency dependency : values) {
            array.addObject().put("moduleId", dependency.moduleId())
                    .put("versionRange", dependency.versionRange())
                    .put("optional", dependency.optional());
        }
    }

    private SessionAuthority.Call bind(SessionAuthority.Session session) {
        // Each call gets a random id, the five-minute deadline, and a supplier that always returns
        // false.
        return session.bind(UUID.randomUUID(), service.clock().instant().plus(HOST_DEADLINE), () -> false);
    }

    private void authorize(Invocation invocation, NamespacedId permission) {
        try {
            // Only PERMISSION_DENIED on a non-READ permission is audited; every other failure code
            // is rethrown without an entry.
            backend.authorizeHost(invocation, permission);
        } catch (Failure ex) {
            // Denials show up in the audit log; plain reads stay out of it.
            if (permission != READ && ex.code() == Failure.Code.PERMISSION_DENIED) {
                audit(invocation, permission, "denied", Map.of("reason", "permission " + permission.value()));
            }
            throw ex;
        }
    }

    /**
     * Audit action used when capability decisions are recorded, either by an administrator or by
     * reconcileCapabilities.
     */
    static final NamespacedId CAPABILITIES = new NamespacedId("com.rennerio.scadaops/modules.capabilities");

    /**
     * Records that {@code requested} is accepted for this module/version, or
     * refuses when capabilities not yet accepted are asked for without an
     * acknowledgement in {@code acceptCapabilities}. Nothing is recorded when
     * nothing new is asked for.
     */
    void acceptCapabilities(Invocation invocation, String moduleId, String version,
            List<String> requested, com.fasterxml.jackson.databind.JsonNode body) {
        // The caller must list every capability that is not yet accepted in
        // body.acceptCapabilities; acknowledging already accepted ones is unnecessary. Example:
        // requested [a,b], accepted [a], body lists [b]: accepted and recorded as [a,b] with "new:
        // b". If the body lists nothing, the result is CONFLICT naming b.
        var capabilities = backend.moduleCapabilities();
        List<String> missing = capabilities.missing(moduleId, requested);
        if (missing.isEmpty()) {
            return;
        }
        Set<String> given = new TreeSet<>();
        if (body != null) {
            for (com.fasterxml.jackson.databind.JsonNode c : body.path("acceptCapabilities")) {
                given.add(c.asText());
            }
        }
        List<String> unaccepted = new ArrayList<>();
        for (String c : missing) {
            if (!given.contains(c)) {
                unaccepted.add(c);
            }
        }
        // The refusal comes before any further permission check, and nothing is recorded.
        if (!unaccepted.isEmpty()) {
            throw new Failure(Failure.Code.CONFLICT, trim("Accept what " + moduleId + " " + version
                    + " asks for before it is activated: " + String.join(", ", unaccepted)));
        }
        // Recording a decision also needs INSTALL, which the activate path has not checked by
        // itself.
        authorize(invocation, INSTALL);
        // The decision records the username when one is known, otherwise the actor id as a string.
        String by = backend.usernameOf(invocation.actorId()).orElse(invocation.actorId().toString());
        // The full requested list is recorded, not just the new part, so the decision replaces
        // what was accepted before for this module.
        capabilities.accept(moduleId, version, requested, by, "accepted by an administrator");
        audit(invocation, CAPABILITIES, "succeeded", Map.of(
                "reason", trim("accepted for " + moduleId + " " + version + ": "
                        + String.join(", ", new TreeSet<>(requested))
                        + " (new: " + String.join(", ", missing) + ")")));
    }

    /**
     * Accepts the capabilities of the active package of a module, with the
     * same acknowledgement that activation asks for.
     */
    public ObjectNode acceptActive(Invocation invocation, String moduleId, JsonNode body) {
        authorize(invocation, INSTALL);
        // The module's package is taken from the active plan; a module that is not active is
        // NOT_FOUND, as is an unreadable package.
        Optional<SqliteActivationJournal.Entry> active = service.journal().active();
        Digest digest = active.map(a -> a.plan().packages().get(moduleId))
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "The module is not active"));
        PackageInspection.Result info = info(digest)
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "The package is not readable"));
        // Under the lock, so acceptance cannot interleave with an install or activate that records
        // decisions for the same module.
        synchronized (lock) {
            acceptCapabilities(invocation, moduleId, info.version(), info.capabilities(), body);
        }
        ObjectNode out = WireJson.object();
        out.put("moduleId", moduleId);
        // The response echoes the decision now stored, sorted, which may include capabilities
        // accepted earlier.
        strings(out.putArray("accepted"), java.util.List.copyOf(new java.util.TreeSet<>(
                backend.moduleCapabilities().decision(moduleId).orElseThrow().capabilities())));
        return out;
    }

    /**
     * Records a decision by "gateway" for every active module that has none,
     * noting whether the module is a bundled one.
     */
    void reconcileCapabilities(Invocation invocation) {
        var capabilities = backend.moduleCapabilities();
        // With no active entry there is nothing to record.
        Optional<SqliteActivationJournal.Entry> active = service.journal().active();
        if (active.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Digest> entry : active.get().plan().packages().entrySet()) {
            String moduleId = entry.getKey();
            // Modules that already have a decision are never overwritten; unreadable packages are
            // skipped and get none.
            if (capabilities.decision(moduleId).isPresent()) {
                continue;
            }
            Optional<PackageInspection.Result> info = info(entry.getValue());
            if (info.isEmpty()) {
                continue;
            }
            Digest keyId = info.get().keyId();
            // Bundled status decides only the recorded reason; both kinds are accepted in full
            // under the name "gateway".
            boolean bundled = keyId != null && keyId.equals(bundledKey());
            String why = bundled ? "first-party module shipped with the distribution"
                    : "activated through local administration or before capabilities were reviewed";
            capabilities.accept(moduleId, info.get().version(), info.get().capabilities(), "gateway", why);
            audit(invocation, CAPABILITIES, "succeeded", Map.of("reason", trim(
                    "recorded for " + moduleId + " " + info.get().version()
                            + " (" + why + "): " + String.join(", ", new java.util.TreeSet<>(info.get().capabilities())))));
        }
    }

    private void audit(Invocation invocation, NamespacedId action, String outcome, Map<String, String> details) {
        try {
            // A failed audit is logged and rethrown, so the calling operation stops at that point;
            // in restart() this prevents the restart request.
            service.record(invocation, action, outcome, details);
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.ERROR,
                    "Module administration audit failed: action=" + action.value() + " outcome=" + outcome, ex);
            throw ex;
        }
    }

    private static String reason(Exception ex) {
        // Example: a Failure with code CONFLICT and message "Module x is not active" gives
        // "CONFLICT Module x is not active". Any other exception contributes only its class simple
        // name, never its message.
        if (ex instanceof Failure failure) {
            return String.valueOf(failure.code())
                    + (failure.getMessage() == null ? "" : " " + failure.getMessage());
        }
        return ex.getClass().getSimpleName();
    }

    private static String trim(String text) {
        // Audit reasons are capped at 1,000 characters.
        return text.length() > 1_000 ? text.substring(0, 1_000) : text;
    }

    private static Digest digest(String text) {
        // Only lowercase hex is accepted; uppercase input is refused, not normalised.
        if (text == null || !text.matches("[0-9a-f]{64}")) {
            throw invalid("Expected a 64-character lowercase SHA-256 digest");
        }
        return new Digest(text);
    }

    static PublicKey publicKey(String base64) {
        try {
            // Surrounding whitespace is stripped before decoding. Bad base64 and bad key material
            // both end in the same invalid-input failure.
            return KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64.strip())));
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw invalid("publicKey must be a base64 X.509 DER Ed25519 public key (publisher.der)");
        }
    }

    private static Failure invalid(String message) {
        // Every input error in this class is reported as INVALID_CONFIGURATION.
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
