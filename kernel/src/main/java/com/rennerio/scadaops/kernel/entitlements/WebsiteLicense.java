/*
 * Keeps this installation's licence state in a private JSON file that holds an Ed25519 key pair,
 * an optional installed certificate, pending activation requests per environment, and stored
 * signed revocation tokens. Construction loads that file and turns it into a state string.
 * exportRequest writes a signed offline activation request, creating keys if none exist. install
 * verifies the matching response and stores its certificate. check sends a signed status request
 * off the lock and records any revocation. Every change is made on a deep copy, saved through a
 * temporary file and an atomic move, and adopted only after the save succeeds.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.InstallationFiles;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Kernel-owned signed-certificate state and signed revocation checks. */
public final class WebsiteLicense implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(WebsiteLicense.class.getName());
    private final Path file;
    private final String environment;
    private final WebsiteLicenseProtocol protocol;
    private final Clock clock;
    private final StatusTransport transport;
    private final DownloadTrial trial;
    private final DownloadTrialReports reports;
    /**
     * Lets only one status check run at a time; a caller of check that finds one already running
     * gets "unavailable" at once instead of waiting.
     */
    private final AtomicBoolean checking = new AtomicBoolean();
    /**
     * Becomes null when loading fails before a key pair is read, which makes exportRequest fail
     * its precondition until the file is repaired.
     */
    private ObjectNode document;
    private KeyPair identity;
    private WebsiteLicenseProtocol.Certificate certificate;
    /**
     * Holds "unlicensed", "licensed", "revoked", "invalid-certificate", or the message of an
     * Ineligible thrown while loading. It is volatile so that refusal and checkWhenDue can read it
     * without the lock.
     */
    private volatile String state = "unlicensed";
    /**
     * The earliest instant at which checkWhenDue runs a check; Instant.MIN makes the first call
     * due at once.
     */
    private volatile Instant next = Instant.MIN;
    /**
     * Counts consecutive checks that did not succeed; it drives the backoff in runCheck and is
     * reset only by a successful check or an install.
     */
    private int failures;
    /**
     * Set when a verified revocation could not be written, so the next check retries the save
     * before it contacts the server.
     */
    private boolean revocationSavePending;
    private Instant rateLimitedUntil = Instant.MIN;

    /**
     * The presence of the classpath resource marks a trial build, which is always pinned to
     * staging and gets a trial and a report sink. Otherwise the environment comes from
     * SCADAOPS_WEBSITE_LICENSE_ENV, defaulting to production, and offline mode applies only when
     * SCADAOPS_WEBSITE_LICENSE_OFFLINE is exactly "1".
     */
    public static WebsiteLicense forGateway(Path secrets, Clock clock) {
        if (WebsiteLicense.class.getResource("/website-licensing/download-trial") != null) {
            DownloadTrialReports reports = new DownloadTrialReports(secrets, clock);
            return new WebsiteLicense(secrets, "staging", clock, pinned("staging"),
                    request -> send("staging", request),
                    new DownloadTrial(secrets, clock, System::nanoTime, reports::record), reports);
        }
        return new WebsiteLicense(secrets,
                System.getenv().getOrDefault("SCADAOPS_WEBSITE_LICENSE_ENV", "production"), clock,
                "1".equals(System.getenv("SCADAOPS_WEBSITE_LICENSE_OFFLINE")));
    }

    public WebsiteLicense(Path secrets, String environment, Clock clock, boolean offline) {
        // The offline transport answers every request with null, so checks report "unavailable"
        // and never use the network.
        this(secrets, environment, clock, pinned(environment),
                offline ? request -> null : request -> send(environment, request));
    }

    WebsiteLicense(Path secrets, String environment, Clock clock, WebsiteLicenseProtocol protocol,
            StatusTransport transport) {
        this(secrets, environment, clock, protocol, transport, null);
    }

    WebsiteLicense(Path secrets, String environment, Clock clock, WebsiteLicenseProtocol protocol,
            StatusTransport transport, DownloadTrial trial) {
        this(secrets, environment, clock, protocol, transport, trial, null);
    }

    private WebsiteLicense(Path secrets, String environment, Clock clock, WebsiteLicenseProtocol protocol,
            StatusTransport transport, DownloadTrial trial, DownloadTrialReports reports) {
        this.trial = trial;
        this.reports = reports;
        this.file = secrets.resolve("website-license.json");
        this.environment = environment;
        this.clock = clock;
        this.protocol = protocol;
        this.transport = transport;
        // Loading must come first because the trial only resumes when the loaded state is still
        // "unlicensed".
        load();
        // Trial accounting resumes only when no certificate is in effect.
        if (trial != null && "unlicensed".equals(state)) {
            trial.resume();
        }
    }

    private void load() {
        // A missing file is not an error. The state starts as an empty document with no keys, so
        // the state stays "unlicensed".
        if (Files.notExists(file, LinkOption.NOFOLLOW_LINKS)) {
            document = WebsiteLicenseProtocol.JSON.createObjectNode();
            document.putObject("revocations");
            return;
        }
        try {
            InstallationFiles.requirePrivateFile(file);
            // Reads at most 8 MiB, the same limit that save enforces when writing.
            document = (ObjectNode) WebsiteLicenseProtocol.JSON.readTree(InstallationFiles.readBytes(file, 8 * 1024 * 1024));
            String x = WebsiteLicenseProtocol.string(document.path("publicKey"));
            identity = new KeyPair(WebsiteLicenseProtocol.publicKey(x),
                    KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(
                            WebsiteLicenseProtocol.decode(WebsiteLicenseProtocol.string(document.path("privateKey")), -1))));
            WebsiteLicenseProtocol.require(document.path("revocations").isObject());
            if (document.has("certificate")) {
                certificate = protocol.certificate(WebsiteLicenseProtocol.string(document.path("certificate")), identity);
                state = decision(document, certificate);
            } else if (!document.path("revocations").isEmpty()) {
                state = "invalid-certificate";
            }
        } catch (WebsiteLicenseProtocol.Ineligible ex) {
            // The refusal text from an ineligible certificate becomes the state. The key pair and
            // document stay loaded, so a new request or response can still be handled.
            state = ex.getMessage();
        } catch (IOException | GeneralSecurityException | RuntimeException ex) {
            certificate = null;
            // The document is kept only when the key pair was read, so a later exportRequest
            // reuses that identity; without keys the whole file is treated as unusable.
            if (identity == null) document = null;
            state = "invalid-certificate";
            LOG.log(System.Logger.Level.WARNING, "Could not load website license state", ex);
        }
    }

    public synchronized Map<String, String> status() {
        // Without a trial the result is an immutable map with only state and environment.
        if (trial == null) return Map.of("state", state, "environment", environment);
        java.util.HashMap<String, String> status = new java.util.HashMap<>();
        status.put("state", state);
        status.put("environment", environment);
        // Trial fields appear only while no certificate is in effect, matching the cases where
        // refusal asks the trial.
        if ("unlicensed".equals(state)) {
            DownloadTrial.Status evaluation = trial.status();
            status.put("trialState", evaluation.state());
            status.put("remainingSeconds", Long.toString(evaluation.remainingSeconds()));
        }
        if (reports != null) {
            status.put("reportingConsent", Boolean.toString(reports.consent()));
        }
        return status;
    }

    public Map<String, String> reportingConsent(boolean enabled) {
        // Only trial builds create a report sink, so other builds reject consent changes.
        if (reports == null) throw new Failure(Failure.Code.UNSUPPORTED, "Trial build required");
        reports.consent(enabled);
        return status();
    }

    public void reportStartup(boolean ready) {
        if (reports != null) reports.record(ready ? "startup_succeeded" : "startup_failed");
    }

    @Override
    public void close() {
        if (reports != null) reports.close();
    }

    public synchronized Map<String, String> startTrial(boolean reset) {
        if (trial == null) throw new Failure(Failure.Code.UNSUPPORTED, "Trial build required");
        // A trial can start only while unlicensed, so an installed, revoked or invalid certificate
        // cannot be bypassed this way.
        if (!"unlicensed".equals(state)) {
            throw new Failure(Failure.Code.CONFLICT, "The current licence state prevents a trial");
        }
        trial.start(reset);
        return status();
    }

    /** Returns the runtime refusal for trial builds, or null when no trial is configured. */
    public String trialRuntimeRefusal() {
        return trial == null ? null : refusal();
    }

    /**
     * Returns null when the runtime may run, and otherwise a message. For example, state "revoked"
     * gives "Entitlement restricted: scadaops:runtime is revoked". An unlicensed trial build whose
     * trial state is anything but "running" gives "... is trial " followed by that state.
     */
    public String refusal() {
        // Reads the volatile state once so every branch judges the same value without holding the
        // lock.
        String current = state;
        if ("licensed".equals(current)) return null;
        // Without a trial, an unlicensed installation is not restricted.
        if ("unlicensed".equals(current)) {
            if (trial == null) return null;
            current = trial.status().state();
            if ("running".equals(current)) return null;
            current = "trial " + current;
        }
        return "Entitlement restricted: scadaops:runtime is " + current;
    }

    public synchronized JsonNode exportRequest() {
        try {
            WebsiteLicenseProtocol.require(document != null && document.path("revocations").isObject());
            JsonNode pending = document.path("pending").path(environment);
            // Reuses this environment's pending request while its createdAt is under 29 days old.
            // For example, one created 10 days ago is returned unchanged, and a missing createdAt
            // reads as 0 and forces a new request.
            if (pending.isObject() && pending.path("createdAt").longValue()
                    > clock.instant().minus(Duration.ofDays(29)).getEpochSecond()) return pending.deepCopy();
            // New keys are generated only when none exist, so every request from this installation
            // carries the same identity once it is saved.
            KeyPair keys = identity == null ? KeyPairGenerator.getInstance("Ed25519").generateKeyPair() : identity;
            String x = WebsiteLicenseProtocol.publicX(keys.getPublic());
            ObjectNode proof = WebsiteLicenseProtocol.JSON.createObjectNode().put("formatVersion", 1)
                    .put("type", "rennerio-offline-request").put("operation", "activate").put("issuer", protocol.issuer())
                    .put("requestId", UUID.randomUUID().toString()).put("productId", "scadaops").put("applicationMajor", 1)
                    .put("createdAt", clock.instant().getEpochSecond())
                    .put("installationThumbprint", WebsiteLicenseProtocol.thumbprint(x)).put("activationId", "")
                    .put("activationGeneration", 0).put("licenseId", "");
            // The signature covers the proof while it still contains the thumbprint, before that
            // field is swapped for the full public key. A verifier must rebuild that signed form.
            String signature = WebsiteLicenseProtocol.encode(WebsiteLicenseProtocol.sign(keys.getPrivate(),
                    "rennerio-offline-request-v1\n" + WebsiteLicenseProtocol.JSON.writeValueAsString(proof)));
            proof.remove("installationThumbprint");
            proof.putObject("installationPublicKey").put("kty", "OKP").put("crv", "Ed25519").put("x", x);
            proof.put("signature", signature);
            // The keys and pending request are saved on a copy, and identity is adopted only after
            // the save succeeds, so a failed write leaves memory matching the disk.
            ObjectNode updated = document.deepCopy();
            updated.put("publicKey", x).put("privateKey", WebsiteLicenseProtocol.encode(keys.getPrivate().getEncoded()));
            updated.withObjectProperty("pending").set(environment, proof);
            save(updated);
            identity = keys;
            return proof.deepCopy();
        } catch (IOException | GeneralSecurityException | RuntimeException ex) {
            throw failure("Could not export the activation request", ex);
        }
    }

    public synchronized Map<String, String> install(String body) {
        try {
            // Caps the body before parsing and requires a key pair, which exists only after a load
            // with keys or an exportRequest.
            WebsiteLicenseProtocol.require(body.length() <= 36_000 && identity != null);
            JsonNode response = WebsiteLicenseProtocol.JSON.readTree(body);
            WebsiteLicenseProtocol.exact(response, "formatVersion type requestId issuer productId activationId certificateSerial certificate");
            WebsiteLicenseProtocol.require(WebsiteLicenseProtocol.number(response.path("formatVersion"), 1L) == 1L);
            WebsiteLicenseProtocol.equal(response, "type", "rennerio-license-response");
            WebsiteLicenseProtocol.equal(response, "issuer", protocol.issuer());
            WebsiteLicenseProtocol.equal(response, "productId", "scadaops");
            // The response must answer the request pending for this environment, so a response to
            // an older or foreign request is rejected.
            String pending = WebsiteLicenseProtocol.string(document.path("pending").path(environment).path("requestId"));
            WebsiteLicenseProtocol.equal(response, "requestId", pending);
            String compact = WebsiteLicenseProtocol.string(response.path("certificate"));
            // The certificate is checked against this installation's key pair before any of its
            // fields are compared with the response.
            WebsiteLicenseProtocol.Certificate candidate = protocol.certificate(compact, identity);
            WebsiteLicenseProtocol.equal(response, "activationId", candidate.activation());
            WebsiteLicenseProtocol.equal(response, "certificateSerial", candidate.serial());
            ObjectNode updated = document.deepCopy().put("certificate", compact);
            // The decision runs on the updated copy, so a revocation already stored for the same
            // scope makes the new certificate "revoked" at once.
            String verified = decision(updated, candidate);
            updated.withObjectProperty("pending").remove(environment);
            save(updated);
            certificate = candidate;
            state = verified;
            // Resetting next and failures makes the next checkWhenDue verify the new certificate
            // immediately.
            next = Instant.MIN;
            failures = 0;
            return status();
        } catch (IOException | GeneralSecurityException | RuntimeException ex) {
            throw failure("Activation response could not be installed", ex);
        }
    }

    public void checkWhenDue() {
        // Polling the trial status lets it account for elapsed time.
        if (trial != null && "unlicensed".equals(state)) trial.status();
        // Runs a check whenever the current time has reached next, including times exactly equal
        // to it.
        if (!clock.instant().isBefore(next)) check();
    }

    public Map<String, String> check() {
        String outcome = "unavailable";
        // When another check already holds the flag, the result is the current status with check
        // set to "unavailable".
        if (checking.compareAndSet(false, true)) {
            try {
                outcome = runCheck();
            } finally {
                checking.set(false);
            }
        }
        java.util.HashMap<String, String> response = new java.util.HashMap<>(status());
        response.put("check", outcome);
        return response;
    }

    /**
     * Takes a snapshot of the certificate and keys under the lock, then does the network call
     * without the lock so install and status are not blocked. The early returns before the try
     * skip the backoff in finally.
     */
    private String runCheck() {
        WebsiteLicenseProtocol.Certificate observed;
        KeyPair keys;
        boolean rateLimited = false;
        synchronized (this) {
            if (revocationSavePending && !persistRevocations(document)) {
                // While a revocation is still unsaved, no new request is sent; the retry is
                // deferred by 60 seconds.
                next = clock.instant().plusSeconds(60);
                return "unavailable";
            }
            observed = certificate; keys = identity;
            if (observed == null) return "not-configured";
            if ("revoked".equals(state)) return "revoked";
            if (clock.instant().isBefore(rateLimitedUntil)) return "unavailable";
        }
        try {
            // The fresh nonce is in both the signed proof and the request, and protocol.revoked
            // receives it to tie the answer to this request.
            String nonce = WebsiteLicenseProtocol.nonce();
            ObjectNode proof = WebsiteLicenseProtocol.JSON.createObjectNode().put("issuer", protocol.issuer())
                    .put("certificateSerial", observed.serial()).put("nonce", nonce);
            ObjectNode request = WebsiteLicenseProtocol.JSON.createObjectNode().put("formatVersion", 1)
                    .put("certificateSerial", observed.serial()).put("nonce", nonce)
                    .put("signature", WebsiteLicenseProtocol.encode(WebsiteLicenseProtocol.sign(keys.getPrivate(),
                            "rennerio-license-status-request-v1\n" + WebsiteLicenseProtocol.JSON.writeValueAsString(proof))));
            JsonNode response = transport.send(request);
            // Null means no usable answer, either offline or a non-200 reply; the finally block
            // then applies the backoff.
            if (response == null) return "unavailable";
            WebsiteLicenseProtocol.exact(response, "statusToken");
            String token = WebsiteLicenseProtocol.string(response.path("statusToken"));
            boolean revoked = protocol.revoked(token, observed, nonce);
            synchronized (this) {
                if (revoked) {
                    ObjectNode updated = document.deepCopy();
                    // The token is stored under the scope of the certificate that was checked, not
                    // under whatever certificate is installed now.
                    updated.withObjectProperty("revocations").put(scope(observed), token);
                    boolean persisted = persistRevocations(updated);
                    // Only an installed certificate with the same scope becomes revoked, so one
                    // installed during the request with a different scope keeps its state.
                    if (certificate != null && scope(certificate).equals(scope(observed))) state = "revoked";
                    if (!persisted) return "unavailable";
                }
                // If install replaced the certificate during the request, this result is dropped
                // and the new certificate's schedule is left alone.
                if (certificate != observed) return "unavailable";
                failures = 0;
                // A successful check schedules the next one 15 minutes later, which also makes the
                // finally block skip the backoff.
                next = clock.instant().plus(Duration.ofMinutes(15));
                return revoked ? "revoked" : "active";
            }
        } catch (RateLimited ex) {
            rateLimited = true;
            return "unavailable";
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return "unavailable";
        } catch (Exception ex) {
            LOG.log(System.Logger.Level.DEBUG, "Website license status unavailable", ex);
            return "unavailable";
        } finally {
            synchronized (this) {
                if (rateLimited) rateLimitedUntil = clock.instant().plusSeconds(60);
                // Backoff applies only when next was not moved ahead and the certificate is
                // unchanged. The delays double from the failure count: 60 s, 120 s, 240 s, 480 s,
                // then 960 s from the fifth failure on. A 429 adds 60 s and also blocks requests
                // until rateLimitedUntil.
                if (certificate == observed && !clock.instant().isBefore(next)) {
                    long delay = 60L << Math.min(failures++, 4);
                    next = clock.instant().plusSeconds(delay + (rateLimited ? 60 : 0));
                }
            }
        }
    }

    /**
     * A stored token for the certificate's scope is passed to protocol.revoked with no nonce
     * before "revoked" is returned. An exception from that call propagates, so load reports an
     * invalid certificate and install fails.
     */
    private String decision(ObjectNode data, WebsiteLicenseProtocol.Certificate cert) throws IOException, GeneralSecurityException {
        JsonNode saved = data.path("revocations").path(scope(cert));
        if (saved.isMissingNode()) return "licensed";
        protocol.revoked(WebsiteLicenseProtocol.string(saved), cert, null);
        return "revoked";
    }

    /**
     * The scope is a JSON array of issuer, license, activation and generation, so certificates
     * that differ only in generation, such as 2 and 3, get separate revocation entries.
     */
    private String scope(WebsiteLicenseProtocol.Certificate cert) throws IOException {
        return WebsiteLicenseProtocol.JSON.writeValueAsString(new Object[] {protocol.issuer(), cert.license(),
                cert.activation(), cert.generation()});
    }

    private boolean persistRevocations(ObjectNode updated) {
        try {
            save(updated);
            return true;
        } catch (IOException ex) {
            // On a failed write the revocation is still adopted in memory and flagged, so it
            // survives until a later check saves it.
            document = updated;
            revocationSavePending = true;
            LOG.log(System.Logger.Level.ERROR, "Could not persist signed website revocation", ex);
            return false;
        }
    }

    private void save(ObjectNode updated) throws IOException {
        // The staging file uses a random name in the same directory, so the move can be atomic and
        // writers never share a temporary file.
        Path staging = file.resolveSibling(".website-license-" + UUID.randomUUID());
        byte[] bytes = WebsiteLicenseProtocol.JSON.writeValueAsBytes(updated);
        if (bytes.length > 8 * 1024 * 1024) throw new IOException("Website license state is too large");
        try {
            InstallationFiles.write(staging, bytes);
            Files.move(staging, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // Syncing the directory makes the rename itself durable; document is replaced only
            // after that succeeds.
            InstallationFiles.sync(file.getParent());
            document = updated;
            revocationSavePending = false;
        } finally { Files.deleteIfExists(staging); }
    }

    private static WebsiteLicenseProtocol pinned(String environment) {
        // Only the two pinned environments are accepted, because each needs its own trust file on
        // the classpath.
        if (!"production".equals(environment) && !"staging".equals(environment)) {
            throw new IllegalArgumentException("Invalid website license environment");
        }
        try (InputStream input = WebsiteLicense.class.getResourceAsStream("/website-licensing/" + environment + "-trust.json")) {
            JsonNode profile = WebsiteLicenseProtocol.JSON.readTree(input);
            Map<String, PublicKey> keys = new HashMap<>();
            // Each entry under keys maps a key identifier to a public key built from its x value;
            // the resulting map and the issuer and audience form the verifier.
            Iterator<Map.Entry<String, JsonNode>> fields = profile.path("keys").properties().iterator();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> key = fields.next();
                keys.put(key.getKey(), WebsiteLicenseProtocol.publicKey(WebsiteLicenseProtocol.string(key.getValue().path("x"))));
            }
            return new WebsiteLicenseProtocol(WebsiteLicenseProtocol.string(profile.path("issuer")),
                    WebsiteLicenseProtocol.string(profile.path("audience")), keys);
        } catch (IOException | GeneralSecurityException ex) {
            throw new IllegalStateException("Could not load pinned website license trust", ex);
        }
    }

    private static JsonNode send(String environment, ObjectNode document) throws Exception {
        URI endpoint = URI.create("staging".equals(environment)
                ? "https://licensing-staging.vendor.example/v1/license-status"
                : "https://license.vendor.example/v1/license-status");
        HttpRequest request = HttpRequest.newBuilder(endpoint).timeout(Duration.ofSeconds(5))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(WebsiteLicenseProtocol.JSON.writeValueAsString(document))).build();
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NEVER).build();
        try {
            // The whole exchange is bounded: 5 seconds to connect, 5 seconds for the response
            // headers, and 5 more seconds to read the body.
            HttpResponse<InputStream> response = client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream()).get(5, TimeUnit.SECONDS);
            try (InputStream input = response.body()) {
                // A 429 raises RateLimited, which runCheck turns into a longer delay; every other
                // non-200 code counts as no answer.
                if (response.statusCode() == 429) throw new RateLimited();
                if (response.statusCode() != 200) return null;
                // Reading one byte past the 8192 limit is what lets an oversized body be detected.
                // The read runs on a virtual thread so the timed get can stop waiting for a
                // stalled stream.
                FutureTask<byte[]> task = new FutureTask<>(() -> input.readNBytes(8193));
                Thread.ofVirtual().start(task);
                byte[] body = task.get(5, TimeUnit.SECONDS);
                WebsiteLicenseProtocol.require(body.length <= 8192);
                return WebsiteLicenseProtocol.JSON.readTree(body);
            }
        } finally {
            // The client is shut down on every path, including timeouts, so no connection outlives
            // the call.
            client.shutdownNow();
        }
    }

    /**
     * A null result means no usable answer; exceptions are logged by runCheck and also count as no
     * answer.
     */
    @FunctionalInterface interface StatusTransport { JsonNode send(ObjectNode request) throws Exception; }
    /**
     * As an IOException it passes through send's throws clause, and runCheck catches it before the
     * general Exception handler.
     */
    private static final class RateLimited extends IOException { private static final long serialVersionUID = 1; }
    /**
     * The full cause is only logged, and callers get a fixed message with an invalid-configuration
     * code.
     */
    private static Failure failure(String message, Exception ex) {
        LOG.log(System.Logger.Level.WARNING, message, ex);
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
