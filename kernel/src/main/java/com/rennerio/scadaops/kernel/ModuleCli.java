/*
 * The `module` command of GatewayMain, for module developers: validate and test a module spec
 * against its runtime directory (the module jar and its own dependencies, no SDK jars), package
 * both into a signed *.scadaopsmodule, install a package on a development gateway over HTTP, write
 * a starter project (Scaffold) and check capabilities across modules (CapabilityCheck). runSmoke
 * loads the runtime directory in a child loader that shares only the SDK with the host, constructs
 * the entry point and runs prepare and start against a recording SmokeContext.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ManagedExecution;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ServiceHandle;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.entitlements.Entitlements;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The module developer commands and the smoke runner behind them. */
final class ModuleCli {
    /** The SDK range and scope host API of packages built here: the running SDK's minor line. */
    static final String SDK_RANGE = "[" + GatewayVersion.SDK + ",0.4.0)";
    /** Packages built here need this host or a later 0.1 host. */
    static final String KERNEL_RANGE = "[" + GatewayVersion.HOST + ",0.2.0)";
    /**
     * Bounds each smoke run that validate and test start: if prepare, or prepare plus start, takes
     * longer than this, the outcome becomes TIMEOUT and report returns 1.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(20);
    /**
     * Printed to err with exit code 2 whenever no branch below matches, for example an unknown
     * command or a known command with the wrong number of arguments.
     */
    private static final String USAGE = "Usage: module validate SPEC RUNTIME_DIR | module test SPEC RUNTIME_DIR"
            + " | module package SPEC RUNTIME_DIR PUBLISHER_DIR OUT.scadaopsmodule"
            + " | module install-dev PKG --gateway URL --api-key KEY [--trust]"
            + " | module scaffold DIR ID VERSION PACKAGE CLASS SDK_REPOSITORY SDK_VERSION"
            + " | module check SPEC RUNTIME_DIR [SPEC RUNTIME_DIR ...]";

    private ModuleCli() {}

    /**
     * Dispatches on the command word and the exact argument count, and returns the process exit
     * code: 0 on success, 1 when a step throws or a report finds a failed run or a problem, 2 for
     * usage. Example: "module validate spec.json" has two arguments, matches no branch and exits
     * 2.
     */
    static int run(String[] args, PrintStream out, PrintStream err) {
        // An empty command lets a call with no arguments reach the usage message without indexing
        // past the array, and keeps the failure message well formed.
        String command = args.length > 0 ? args[0] : "";
        try {
            // The manifest is built first, so spec fields and archive rules are checked before any
            // module code is loaded; the smoke run then uses start=false, so only prepare runs.
            if (args.length == 3 && command.equals("validate")) {
                Manifest manifest = manifest(Path.of(args[1]), Path.of(args[2]));
                SmokeRun run = runSmoke(Path.of(args[1]), Path.of(args[2]), TIMEOUT, false);
                try {
                    return report(out, run, Map.of("state", "VALID", "id", run.moduleId(),
                            "version", manifest.spec.path("version").asText(), "artifacts", manifest.contents.size()));
                } finally {
                    // In a finally block so the module is stopped and disposed, its owned
                    // resources closed and its class loader released even when report throws.
                    run.closeOwned();
                }
            }
            if (args.length == 3 && command.equals("test")) {
                // The manifest result is discarded and the call is made only for its checks;
                // unlike validate, this smoke run also calls start.
                manifest(Path.of(args[1]), Path.of(args[2]));
                SmokeRun run = runSmoke(Path.of(args[1]), Path.of(args[2]), TIMEOUT, true);
                try {
                    // The summary lists what the module registered, required, found and watched;
                    // its state is the outcome, and report replaces it with FAILED when the run
                    // did not prepare or start.
                    return report(out, run, run.context.summary(run.outcome));
                } finally {
                    run.closeOwned();
                }
            }
            // Prints the result map of pack as one line of canonical JSON.
            if (args.length == 5 && command.equals("package")) {
                out.println(CanonicalJson.encode(pack(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]),
                        Path.of(args[4]))));
                return 0;
            }
            // The flags are matched by position: args[2] must be --gateway, args[4] must be
            // --api-key, and a seventh argument is accepted only when it is --trust. Seven
            // arguments ending in anything else fall through to usage.
            if ((args.length == 6 || args.length == 7) && command.equals("install-dev")
                    && args[2].equals("--gateway") && args[4].equals("--api-key")
                    && (args.length == 6 || args[6].equals("--trust"))) {
                out.println(installDev(Path.of(args[1]), args[3], args[5], args.length == 7));
                return 0;
            }
            // Passes the seven remaining arguments to Scaffold.write in order and reports the
            // target directory.
            if (args.length == 8 && command.equals("scaffold")) {
                Scaffold.write(Path.of(args[1]), args[2], args[3], args[4], args[5], args[6], args[7]);
                out.println(CanonicalJson.encode(Map.of("state", "SCAFFOLDED", "directory", args[1])));
                return 0;
            }
            // Takes any number of arguments; everything after the command word goes to
            // CapabilityCheck.run, whose return value is the exit code.
            if (command.equals("check")) {
                return CapabilityCheck.run(java.util.Arrays.copyOfRange(args, 1, args.length), out);
            }
        } catch (Exception ex) {
            // A Failure shows its code name, any other exception its simple class name, for
            // example "module package failed: NoSuchFileException spec.json".
            err.println("module " + command + " failed: "
                    + (ex instanceof Failure f ? f.code().name() + " " : ex.getClass().getSimpleName() + " ")
                    + ex.getMessage());
            return 1;
        }
        err.println(USAGE);
        return 2;
    }

    /** Prints the summary and every capability finding; problems or a failed run give exit 1. */
    private static int report(PrintStream out, SmokeRun run, Map<String, Object> summary) {
        // The findings cover this single run only, so only checks that can apply within one module
        // can report here.
        List<CapabilityCheck.Finding> findings = CapabilityCheck.check(List.of(run));
        // Only PREPARED and STARTED count as success; TIMEOUT, INTERRUPTED, NOT_RUN and every
        // "FAILED ..." outcome set the state to FAILED and add the outcome.
        boolean ok = run.outcome.equals("STARTED") || run.outcome.equals("PREPARED");
        // Copied into a mutable, ordered map, because validate passes an immutable Map.of and the
        // state entry may need replacing.
        Map<String, Object> result = new LinkedHashMap<>(summary);
        if (!ok) {
            result.put("state", "FAILED");
            result.put("outcome", run.outcome);
        }
        out.println(CanonicalJson.encode(result));
        // Findings are printed after the summary line, each indented; any problem turns the exit
        // code into 1 even after a successful run, while notes leave it unchanged.
        for (CapabilityCheck.Finding finding : findings) {
            out.println("  " + (finding.problem() ? "PROBLEM " : "note    ") + finding.message());
            ok &= !finding.problem();
        }
        return ok ? 0 : 1;
    }

    /** A spec turned into an unsigned manifest, checked by the gateway's own manifest rules. */
    record Manifest(JsonNode spec, Map<String, Object> json, Map<String, byte[]> contents) {}

    /**
     * Reads the spec with a limit of 65,536 bytes, checks its fields, gathers the runtime files,
     * derives NOTICE.txt and sbom.json, and builds the manifest map. Building a SignedManifest
     * from it is the final check, and any exception along the way ends the command.
     */
    static Manifest manifest(Path specFile, Path runtime) throws IOException {
        JsonNode spec = CanonicalJson.object(InstallationFiles.read(specFile, 65_536));
        // A spec with "scope": "worker" makes a worker package: the files of RUNTIME_DIR (the
        // Python entrypoint and its modules) under a worker scope instead of jars under a gateway one.
        boolean worker = spec.path("scope").asText("").equals("worker");
        // The worker field list differs from the gateway one only by adding scope.
        SignedManifest.fields(spec, worker
                ? new String[] {"id", "version", "entrypoint", "capabilities", "resourceTypes", "dependencies", "scope"}
                : new String[] {"id", "version", "entrypoint", "capabilities", "resourceTypes", "dependencies"});
        // A TreeMap keyed by archive path keeps the files in path order; keys are "lib/NAME.jar"
        // for a gateway package and the bare file name for a worker package.
        Map<String, Path> files = new java.util.TreeMap<>();
        List<Path> jars = new ArrayList<>();
        try (var list = Files.list(runtime)) {
            // A worker takes every regular file, so subdirectories are skipped; a gateway package
            // takes only names ending in .jar and ignores any other file. Sorting keeps the order
            // stable from one run to the next.
            for (Path jar : list.filter(p -> worker ? Files.isRegularFile(p)
                    : p.getFileName().toString().endsWith(".jar")).sorted().toList()) {
                files.put((worker ? "" : "lib/") + jar.getFileName(), jar);
                jars.add(jar);
            }
        }
        // For a worker the list holds every regular file, so an empty runtime directory is
        // rejected here as well.
        if (jars.isEmpty()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "No jar in " + runtime);
        }
        // The gateway's archive rules: no SDK, kernel or platform classes, no class twice.
        var limits = ProductionPackageVerifier.Limits.defaults();
        if (!worker) {
            // Jar contents are inspected against the default limits on expanded size and entry
            // count; worker files are not inspected.
            PackageFiles.inspectJars(jars, limits.expandedBytes(), limits.entries());
        }
        String id = spec.path("id").asText();
        String version = spec.path("version").asText();
        Map<String, byte[]> contents = new LinkedHashMap<>();
        List<Map<String, Object>> artifacts = new ArrayList<>();
        // Artifacts follow the path order of the runtime files, and contents keeps the same
        // insertion order, which is later the entry order of the archive.
        for (var file : files.entrySet()) {
            artifacts.add(artifact(contents, file.getKey(), Files.readAllBytes(file.getValue())));
        }
        // The notice lists the archive path of every runtime file, with the lib/ prefix in gateway
        // packages.
        artifacts.add(artifact(contents, "NOTICE.txt", notice(id, version, files.keySet())));
        // Built from the artifacts collected so far, so the SBOM covers the runtime files and
        // NOTICE.txt but not itself.
        artifacts.add(artifact(contents, "sbom.json", sbom(id, version, artifacts)));
        // Sorting after NOTICE.txt and sbom.json are added puts the manifest's artifact list in
        // path order; uppercase sorts first, so "NOTICE.txt" comes before "lib/a.jar", which comes
        // before "sbom.json".
        artifacts.sort((a, b) -> ((String) a.get("path")).compareTo((String) b.get("path")));
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("formatVersion", 1);
        manifest.put("id", id);
        manifest.put("version", version);
        manifest.put("sdkRange", SDK_RANGE);
        manifest.put("kernelRange", KERNEL_RANGE);
        manifest.put("dependencies", spec.path("dependencies"));
        // Always exactly one scope: a worker gets its own fixed hostApi range and isolated-worker
        // trust, and a gateway package gets SDK_RANGE as hostApi and trusted-host trust.
        manifest.put("scopes", List.of(worker
                ? Map.of("scope", "worker", "entrypoint", spec.path("entrypoint").asText(),
                        "hostApi", "[1.0.0,2.0.0)", "trust", "isolated-worker")
                : Map.of("scope", "gateway", "entrypoint", spec.path("entrypoint").asText(),
                        "hostApi", SDK_RANGE, "trust", "trusted-host")));
        manifest.put("capabilities", spec.path("capabilities"));
        manifest.put("resourceTypes", spec.path("resourceTypes"));
        manifest.put("artifacts", artifacts);
        manifest.put("upgradeMode", "restart");
        manifest.put("stateSchemaVersion", 1);
        manifest.put("sbomPath", "sbom.json");
        manifest.put("noticePath", "NOTICE.txt");
        // Built only to check the encoded manifest against the running SDK and host versions; the
        // object is discarded, and a rejection here aborts validate, test and package.
        new SignedManifest(CanonicalJson.encode(manifest), GatewayVersion.SDK, GatewayVersion.HOST);
        return new Manifest(spec, manifest, contents);
    }

    /**
     * Stores the bytes in contents under their path and returns the manifest entry: the hex
     * SHA-256, the size and an executable flag that is true only for paths ending in .jar, so
     * worker files, NOTICE.txt and sbom.json are never marked executable.
     */
    private static Map<String, Object> artifact(Map<String, byte[]> contents, String path, byte[] bytes) {
        contents.put(path, bytes);
        Map<String, Object> artifact = new LinkedHashMap<>();
        artifact.put("path", path);
        artifact.put("sha256", CanonicalJson.sha256(bytes).hex());
        artifact.put("sizeBytes", bytes.length);
        artifact.put("executable", path.endsWith(".jar"));
        return artifact;
    }

    /**
     * Despite its name, the parameter jars receives the archive path of every runtime file,
     * including worker files.
     */
    private static byte[] notice(String id, String version, java.util.Collection<String> jars) {
        StringBuilder text = new StringBuilder(id + " " + version + "\n\nThis package bundles:\n");
        jars.forEach(jar -> text.append("  ").append(jar).append('\n'));
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Every artifact passed in becomes a file component with its SHA-256, and the metadata names
     * the module id and version from the spec.
     */
    private static byte[] sbom(String id, String version, List<Map<String, Object>> artifacts) {
        List<Map<String, Object>> components = new ArrayList<>();
        for (Map<String, Object> a : artifacts) {
            components.add(Map.of("type", "file", "name", a.get("path"),
                    "hashes", List.of(Map.of("alg", "SHA-256", "content", a.get("sha256")))));
        }
        return CanonicalJson.encode(Map.of("bomFormat", "CycloneDX", "specVersion", "1.5",
                "metadata", Map.of("component", Map.of("type", "application", "name", id, "version", version)),
                "components", components)).getBytes(StandardCharsets.UTF_8);
    }

    /** Builds, signs and writes the package; the first run makes the publisher key pair. */
    static Map<String, Object> pack(Path spec, Path runtime, Path publisher, Path out)
            throws IOException, GeneralSecurityException {
        // The manifest is built first, so an invalid spec fails before a publisher directory or
        // key is created.
        Manifest built = manifest(spec, runtime);
        Files.createDirectories(publisher);
        Path privateFile = publisher.resolve("publisher.pk8");
        // A key pair is created only when publisher.pk8 is missing, and publisher.der is rewritten
        // so it matches the new private key; otherwise both existing files are used as found.
        if (!Files.exists(privateFile)) {
            KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            InstallationFiles.write(privateFile, pair.getPrivate().getEncoded());
            Files.deleteIfExists(publisher.resolve("publisher.der"));
            Files.write(publisher.resolve("publisher.der"), pair.getPublic().getEncoded());
        }
        // Both key files are read with a limit of 4,096 bytes, and the private key is decoded as a
        // PKCS#8 Ed25519 key.
        PrivateKey key = KeyFactory.getInstance("Ed25519").generatePrivate(
                new PKCS8EncodedKeySpec(InstallationFiles.readBytes(privateFile, 4096)));
        // The public key is passed on as base64, and its key id is written into signature.json.
        var publicKey = InstallationFiles.publicKey(Base64.getEncoder().encodeToString(
                InstallationFiles.readBytes(publisher.resolve("publisher.der"), 4096)));
        // This canonical text is what is signed, what manifestSha256 hashes and what is written as
        // manifest.json, so the three match byte for byte.
        String canonical = CanonicalJson.canonicalObject(CanonicalJson.encode(built.json));
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key);
        signer.update(canonical.getBytes(StandardCharsets.UTF_8));
        Map<String, Object> signature = new LinkedHashMap<>();
        signature.put("algorithm", "Ed25519");
        signature.put("keyId", PublisherTrust.keyId(publicKey).hex());
        signature.put("manifestSha256", CanonicalJson.digestObject(canonical).hex());
        signature.put("signatureBase64", Base64.getEncoder().encodeToString(signer.sign()));
        // The timestamp is truncated to whole seconds.
        signature.put("signedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        // The archive is written to a temporary file beside out and moved over it only when
        // complete, so out is replaced only by a finished package.
        Path temporary = Files.createTempFile(out.toAbsolutePath().getParent(), ".package-", ".tmp");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temporary))) {
            // Entry order: manifest.json, then signature.json, then the runtime files, NOTICE.txt
            // and sbom.json in the order they were added.
            entry(zip, "manifest.json", canonical.getBytes(StandardCharsets.UTF_8));
            entry(zip, "signature.json", CanonicalJson.encode(signature).getBytes(StandardCharsets.UTF_8));
            for (var content : built.contents.entrySet()) {
                entry(zip, content.getKey(), content.getValue());
            }
        }
        Files.move(temporary, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("state", "PACKAGED");
        result.put("id", built.spec.path("id").asText());
        result.put("version", built.spec.path("version").asText());
        result.put("package", out.toString());
        // The digest is taken from the file now at out, after the move.
        result.put("digest", PackageFiles.digest(out).hex());
        result.put("keyId", signature.get("keyId"));
        return result;
    }

    private static void entry(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    /** Uploads a package with an API key, optionally trusts its publisher for it, and installs it. */
    static String installDev(Path pkg, String gateway, String apiKey, boolean trust)
            throws IOException, InterruptedException {
        // Connecting may take up to 10 seconds; send adds a two-minute timeout to every request.
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        String base = gateway.replaceAll("/+$", "") + "/api/v1/modules";
        // The package goes up as raw bytes; the response supplies the uploadId, moduleId and
        // capabilities used by the later calls.
        JsonNode upload = send(client, HttpRequest.newBuilder(URI.create(base + "/uploads"))
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "application/octet-stream")
                .header("X-Filename", pkg.getFileName().toString())
                .POST(HttpRequest.BodyPublishers.ofFile(pkg)));
        String uploadId = upload.path("uploadId").asText();
        // Trusting takes two calls: the first returns a request object, and the second submits
        // that object back.
        if (trust) {
            // A package does not carry its publisher key: it is publisher.der beside the package
            // (tools/modules) or in publisher/ (the scaffold's layout).
            Path der = pkg.toAbsolutePath().resolveSibling("publisher.der");
            // The fallback path is relative to the working directory.
            der = Files.isRegularFile(der) ? der : Path.of("publisher", "publisher.der");
            // The trust request covers only the uploaded module id and is valid for 365 days from
            // now, in whole seconds.
            JsonNode request = post(client, base + "/publishers/request", apiKey, Map.of("uploadId", uploadId,
                    "publicKey", Base64.getEncoder().encodeToString(InstallationFiles.readBytes(der, 4096)),
                    "moduleIds", List.of(upload.path("moduleId").asText()),
                    "validUntil", Instant.now().plus(365, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()));
            // Submits the request member returned by the previous call unchanged.
            post(client, base + "/publishers", apiKey, Map.of("request", request.path("request")));
        }
        // The developer installing the package accepts what it declares.
        return post(client, base + "/uploads/" + uploadId + "/install", apiKey,
                Map.of("activate", true, "acceptCapabilities", upload.path("capabilities"))).toString();
    }

    /**
     * Sends the body as canonical JSON, carrying the same bearer API key as the upload.
     */
    private static JsonNode post(HttpClient client, String url, String apiKey, Object body)
            throws IOException, InterruptedException {
        return send(client, HttpRequest.newBuilder(URI.create(url))
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(CanonicalJson.encode(body))));
    }

    private static JsonNode send(HttpClient client, HttpRequest.Builder request)
            throws IOException, InterruptedException {
        // Every request gets a two-minute timeout, and the response body is read as a string.
        HttpResponse<String> response = client.send(request.timeout(Duration.ofMinutes(2)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Any status outside 2xx becomes an IOException carrying the status, the path and the
        // body, which run prints as "IOException HTTP ...".
        if (response.statusCode() / 100 != 2) {
            throw new IOException("HTTP " + response.statusCode() + " from " + response.uri().getPath()
                    + ": " + response.body());
        }
        // A blank body becomes an empty object, so later path() lookups give missing nodes instead
        // of a parse failure.
        return CanonicalJson.object(response.body().isBlank() ? "{}" : response.body());
    }

    /**
     * Loads the runtime directory with only the SDK shared, constructs the entry point and runs
     * prepare, and start when {@code start} is set, within the timeout.
     */
    static SmokeRun runSmoke(Path spec, Path runtimeDir, Duration timeout, boolean start) throws IOException {
        // The spec is read again here; only its id and entrypoint are used.
        JsonNode json = CanonicalJson.object(InstallationFiles.read(spec, 65_536));
        List<URL> urls = new ArrayList<>();
        try (var list = Files.list(runtimeDir)) {
            // Only jar files join the class path, sorted by name.
            for (Path jar : list.filter(p -> p.getFileName().toString().endsWith(".jar")).sorted().toList()) {
                urls.add(jar.toUri().toURL());
            }
        }
        // With SdkOnly as parent, SDK types are the host's own classes, so the cast to
        // GatewayModule works, while other host classes stay out of reach.
        URLClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), new SdkOnly());
        SmokeContext context = new SmokeContext(json.path("id").asText());
        SmokeRun run = new SmokeRun(json, context, loader);
        // A separate thread runs the lifecycle so the caller can stop waiting at the timeout; the
        // thread's context class loader is set to the module loader.
        ExecutorService lifecycle = Executors.newSingleThreadExecutor();
        Future<String> result = lifecycle.submit(() -> {
            Thread.currentThread().setContextClassLoader(loader);
            // Loaded without initialization; the class is initialized when its constructor is
            // called.
            Class<?> type = Class.forName(json.path("entrypoint").asText(), false, loader);
            if (!GatewayModule.class.isAssignableFrom(type)) {
                throw new Failure(Failure.Code.UNSUPPORTED, "Entry point does not implement GatewayModule");
            }
            // Stored in the run before prepare, so closeOwned can stop and dispose the module even
            // when prepare or start fails or times out.
            run.module = (GatewayModule) type.getConstructor().newInstance();
            run.module.prepare(context);
            if (!start) {
                return "PREPARED";
            }
            // Set before start, so any service registration made during start fails with CONFLICT.
            context.started = true;
            run.module.start();
            return "STARTED";
        });
        try {
            run.outcome = result.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException ex) {
            // Cancelling with true interrupts the lifecycle thread.
            result.cancel(true);
            run.outcome = "TIMEOUT";
        } catch (java.util.concurrent.ExecutionException ex) {
            Throwable cause = ex.getCause();
            // Example: a Failure with code CONFLICT and message "Registration is prepare-only"
            // gives "FAILED CONFLICT: Registration is prepare-only"; any other exception gives its
            // fully qualified class name.
            run.outcome = "FAILED " + (cause instanceof Failure f ? f.code().name() : cause.getClass().getName())
                    + ": " + cause.getMessage();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            run.outcome = "INTERRUPTED";
        } finally {
            // shutdown does not wait, so a task that is still running may continue after the run
            // is returned.
            lifecycle.shutdown();
        }
        return run;
    }

    /** One smoke run: the spec, what the module did, and how it ended. */
    static final class SmokeRun {
        final JsonNode json;
        final SmokeContext context;
        final URLClassLoader loader;
        /**
         * Volatile because the lifecycle thread writes it and the caller reads it in closeOwned.
         */
        volatile GatewayModule module;
        String outcome = "NOT_RUN";

        SmokeRun(JsonNode json, SmokeContext context, URLClassLoader loader) {
            this.json = json;
            this.context = context;
            this.loader = loader;
        }

        String moduleId() {
            return json.path("id").asText();
        }

        /** Stops the module and closes what it handed to own, newest first. */
        void closeOwned() {
            // Read once, so stop and dispose act on the same instance.
            GatewayModule started = module;
            if (started != null) {
                try {
                    // Stop comes before dispose; failures, including LinkageError from classes
                    // that cannot be loaded, are swallowed so cleanup continues.
                    started.stop();
                } catch (Exception | LinkageError ignored) {
                    // Dispose and the owned resources still follow.
                }
                try {
                    started.dispose();
                } catch (Exception | LinkageError ignored) {
                    // The owned resources are closed below either way.
                }
            }
            List<AutoCloseable> owned;
            // Copied under the context's monitor, the one own takes, so a concurrent own cannot
            // change the list during the copy; clearing it means a second call closes nothing
            // twice.
            synchronized (context) {
                owned = new ArrayList<>(context.owned);
                context.owned.clear();
            }
            // Reversed so the most recently owned resource closes first.
            Collections.reverse(owned);
            for (AutoCloseable resource : owned) {
                try {
                    resource.close();
                } catch (Exception ignored) {
                    // Each owned resource gets its close.
                }
            }
            // shutdownNow interrupts any task submitted through execution().
            context.executor.shutdownNow();
            try {
                // The loader is closed last, after every call into module code that might still
                // load classes.
                loader.close();
            } catch (IOException ignored) {
                // Nothing else holds the loader.
            }
        }
    }

    /** A module context without a host that records what the module registers and resolves. */
    static final class SmokeContext implements ModuleContext {
        record Find(NamespacedId family, NamespacedId typeId, Class<?> contract) {}

        final String moduleId;
        /**
         * putIfAbsent on this map is what detects a duplicate service key.
         */
        final Map<ServiceKey<?>, Object> staged = Collections.synchronizedMap(new LinkedHashMap<>());
        final List<ExtensionDescriptor> extensions = Collections.synchronizedList(new ArrayList<>());
        final List<ResourceType> resourceTypes = Collections.synchronizedList(new ArrayList<>());
        final List<ServiceKey<?>> required = Collections.synchronizedList(new ArrayList<>());
        final List<Find> found = Collections.synchronizedList(new ArrayList<>());
        final List<NamespacedId> watchedTypes = Collections.synchronizedList(new ArrayList<>());
        /**
         * Guarded by the context's own monitor instead of a synchronized list.
         */
        final List<AutoCloseable> owned = new ArrayList<>();
        /**
         * Each task submitted through execution() gets its own virtual thread.
         */
        final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
        /**
         * Volatile because register may run on a thread other than the one that set it.
         */
        volatile boolean started;

        SmokeContext(String moduleId) {
            this.moduleId = moduleId;
        }

        @Override public String moduleId() {
            return moduleId;
        }

        /**
         * Synchronized on the context, the same monitor closeOwned locks to drain the list.
         */
        @Override public synchronized <T extends AutoCloseable> T own(T resource) {
            owned.add(resource);
            return resource;
        }

        /**
         * A registration after start fails; a second registration of the same key fails with
         * CONFLICT and keeps the first service.
         */
        @Override public <T> void register(ServiceKey<T> key, T service) {
            if (started) {
                throw new Failure(Failure.Code.CONFLICT, "Registration is prepare-only");
            }
            if (staged.putIfAbsent(key, service) != null) {
                throw new Failure(Failure.Code.CONFLICT, "Duplicate staged service");
            }
        }

        /**
         * Extensions and resource types have no start check and accept duplicates.
         */
        @Override public void register(ExtensionDescriptor descriptor) {
            extensions.add(descriptor);
        }

        @Override public void register(ResourceType type) {
            resourceTypes.add(type);
        }

        /**
         * The key is recorded, and every call through the handle fails with UNAVAILABLE, so a
         * module that calls a required service during prepare or start ends with that failure.
         */
        @Override public <T> ServiceHandle<T> require(ServiceKey<T> key) {
            required.add(key);
            return new ServiceHandle<>() {
                @Override public <R> R call(Invocation invocation, java.util.function.Function<T, R> operation) {
                    throw new Failure(Failure.Code.UNAVAILABLE, "No provider in a smoke run: " + key.id());
                }
            };
        }

        /**
         * Every lookup is recorded and returns empty.
         */
        @Override public <T> Optional<ServiceHandle<T>> find(NamespacedId family, NamespacedId typeId, Class<T> contract) {
            found.add(new Find(family, typeId, contract));
            return Optional.empty();
        }

        /**
         * Only the type id is recorded; the watcher is not stored and is never called.
         */
        @Override public void watch(NamespacedId typeId, ResourceWatcher watcher) {
            watchedTypes.add(typeId);
        }

        /**
         * Entitlements are unprotected for this module id.
         */
        @Override public Entitlements entitlements() {
            return com.rennerio.scadaops.kernel.entitlements.EntitlementService.unprotected(moduleId);
        }

        /**
         * The lane is ignored; every task runs on the context executor, which closeOwned shuts
         * down.
         */
        @Override public ManagedExecution execution() {
            return new ManagedExecution() {
                @Override public <T> Future<T> submit(Lane lane, Invocation invocation, java.util.concurrent.Callable<T> task) {
                    return executor.submit(task);
                }
            };
        }

        /**
         * The deadline is now plus the timeout, and the cancellation check always reports false.
         */
        @Override public Invocation invocation(Duration timeout) {
            return new Invocation(HostPrincipals.moduleId(moduleId), UUID.randomUUID(),
                    Instant.now().plus(timeout), () -> false);
        }

        /**
         * Each list is in recording order; services follow registration order through the
         * LinkedHashMap.
         */
        Map<String, Object> summary(String outcome) {
            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("state", outcome);
            summary.put("id", moduleId);
            summary.put("services", staged.keySet().stream().map(k -> k.id().toString()).toList());
            summary.put("extensions", extensions.stream().map(e -> e.typeId().toString()).toList());
            summary.put("resourceTypes", resourceTypes.stream().map(t -> t.typeId().toString()).toList());
            summary.put("required", required.stream().map(k -> k.id().toString()).toList());
            summary.put("found", found.stream().map(f -> f.typeId().toString()).toList());
            summary.put("watched", watchedTypes.stream().map(NamespacedId::toString).toList());
            return summary;
        }
    }

    /** The module's parent: SDK types from the host, platform classes otherwise. */
    private static final class SdkOnly extends ClassLoader {
        /**
         * The null parent makes the bootstrap loader the default parent, though loadClass below
         * decides every lookup itself.
         */
        SdkOnly() {
            super(null);
        }

        /**
         * SDK package names go to the host's SDK loader and everything else to the platform
         * loader, so other host classes and libraries on the application class path cannot be
         * loaded this way.
         */
        @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            return name.startsWith("com.rennerio.scadaops.sdk.")
                    ? GatewayModule.class.getClassLoader().loadClass(name)
                    : ClassLoader.getPlatformClassLoader().loadClass(name);
        }

        /**
         * Resource lookups follow the same split as loadClass, using slash-separated paths.
         */
        @Override public URL getResource(String name) {
            return name.startsWith("com/rennerio/scadaops/sdk/")
                    ? GatewayModule.class.getClassLoader().getResource(name)
                    : ClassLoader.getPlatformClassLoader().getResource(name);
        }
    }
}
