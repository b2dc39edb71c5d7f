/*
 * Keeps one fetch configuration and status per issuer in a sorted map and mirrors each entry into
 * the TrustStore under the "source:" prefix. fetch reads the configured source, pulls bytes
 * through the Transport, and checks the issuer and the digest of the last refused document. It
 * then hands the parsed JSON to the Importer and records the outcome through succeeded or failed,
 * which persist the status and audit only changes between healthy and failing. The constructor
 * loads persisted sources first; start schedules fetchDue on a daemon thread and close stops it.
 * The shared maps are guarded by the instance monitor, while transport, import and audit run
 * outside it.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Remote revocation sources: where the kernel fetches new revocation catalogs from and
 * when.
 *
 * <p>A fetched catalog goes through the same {@link Importer} as an uploaded one, and a
 * document the kernel has already refused is not imported again until its issuer
 * publishes a different one. A failed fetch leaves the imported catalogs as they are and
 * is re-attempted once the source's interval has passed.
 */
public final class CatalogSources implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(CatalogSources.class.getName());
    private static final ObjectMapper JSON = new ObjectMapper();

    /** The action id under which fetches are audited. */
    public static final String FETCH_ACTION = "com.rennerio.scadaops/entitlements.catalogFetch";

    /** Audit type of {@link #set} and {@link #remove}. */
    public static final NamespacedId SOURCE = new NamespacedId("com.rennerio.scadaops/entitlements.catalogSource");

    /** Audit type of scheduled and on-demand fetches. */
    public static final NamespacedId FETCH = new NamespacedId("com.rennerio.scadaops/entitlements.catalogFetch");

    /** Imports one fetched document. */
    @FunctionalInterface
    public interface Importer {
        /**
         * fetch passes a null operator here, and the returned TrustView is not used by this class.
         */
        TrustView importCatalog(Invocation operator, String reason, JsonNode document);
    }

    /** How a configured address is reached. */
    @FunctionalInterface
    public interface Transport {
        /**
         * Returns the raw response body; fetch(String) turns IOException and InterruptedException
         * into a recorded failure instead of rethrowing.
         */
        byte[] fetch(CatalogSource source) throws IOException, InterruptedException;
    }

    /** The last fetch cycle of one source, as the status view shows it. */
    public record Status(
            CatalogSource source, Instant lastAttemptAt, Instant lastSuccessAt, String lastError, Long lastSequence) {

        /** When the next fetch is due; {@code null} if it has never been attempted. */
        public Instant nextAttemptAt() {
            // Example: attempted at 10:00 with a 15-minute interval gives 10:15; a null result
            // makes fetchDue treat the source as due at once.
            return lastAttemptAt == null ? null : lastAttemptAt.plus(source.interval());
        }

        /**
         * Keeps lastSuccessAt and lastSequence, so a failed attempt never erases the last good
         * sequence.
         */
        Status attempted(Instant at, String error) {
            return new Status(source, at, lastSuccessAt, error, lastSequence);
        }

        /**
         * A success sets attempt and success to the same instant and clears the error, which
         * succeeded tests before auditing a recovery.
         */
        Status succeeded(Instant at, long sequence) {
            return new Status(source, at, at, null, sequence);
        }
    }

    private final TrustStore store;
    private final IssuerKeys keys;
    private final Importer importer;
    private final Runnable changed;
    private final TrustState.Recorder recorder;
    private final Clock clock;
    private final Transport transport;
    /**
     * Keyed by issuer; the TreeMap gives list and fetchDue a stable issuer order. Guarded by this.
     */
    private final Map<String, Status> sources = new TreeMap<>();

    /**
     * The last fetched document the kernel refused — so a broken source is reported and
     * the document re-evaluated only when its issuer publishes something new.
     */
    private final Map<String, Refused> refused = new HashMap<>();

    /**
     * Null before start and after close; read and written only in synchronized methods.
     */
    private ScheduledExecutorService ticker;

    /**
     * digest is the hex SHA-256 of the raw fetched bytes, so any byte change, even whitespace,
     * counts as a new document.
     */
    private record Refused(String digest, String reason) {}

    /**
     * @param changed runs after every imported catalog
     */
    public CatalogSources(
            TrustStore store,
            IssuerKeys keys,
            Importer importer,
            Runnable changed,
            TrustState.Recorder recorder,
            Clock clock,
            Transport transport) {
        this.store = Objects.requireNonNull(store);
        this.keys = Objects.requireNonNull(keys);
        this.importer = Objects.requireNonNull(importer);
        this.changed = Objects.requireNonNull(changed);
        this.recorder = Objects.requireNonNull(recorder);
        this.clock = Objects.requireNonNull(clock);
        this.transport = Objects.requireNonNull(transport);
        // Runs last so persisted sources are present before first use; load logs store failures,
        // so construction still succeeds with no sources if the store cannot be read.
        load();
    }

    /** The HTTP transport. */
    public static Transport http() {
        return CatalogHttp::fetch;
    }

    /** Schedules the periodic fetch loop. Idempotent. */
    public synchronized void start(Duration period) {
        // A second call leaves the existing schedule and ignores the new period.
        if (ticker != null) {
            return;
        }
        ticker = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform()
                .daemon()
                .name("ih-entitlement-catalogs")
                .factory());
        // The initial delay equals the period, so the first scheduled cycle runs one period after
        // start; with a fixed delay a slow cycle postpones the next one instead of overlapping it.
        long millis = period.toMillis();
        ticker.scheduleWithFixedDelay(this::tick, millis, millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void close() {
        if (ticker != null) {
            // shutdownNow interrupts a running fetch, which fetch(String) records as an
            // interrupted failure.
            ticker.shutdownNow();
        }
        // Clearing the field lets a later start schedule again.
        ticker = null;
    }

    private void tick() {
        // A task that throws under scheduleWithFixedDelay gets no further runs, so runtime
        // failures are logged here to keep the loop alive.
        try {
            fetchDue();
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Revocation catalog fetching failed", failure);
        }
    }

    /** Fetches every source that is due. Returns how many fetches ran. */
    public int fetchDue() {
        // Read once so every source in this cycle is judged against the same instant.
        Instant now = clock.instant();
        int fetched = 0;
        // Iterates a snapshot, so sources can be set or removed while the loop fetches outside the
        // monitor.
        for (Status status : list()) {
            Instant next = status.nextAttemptAt();
            // Due when never attempted or when now is at or past the due time: with next at 10:15,
            // a cycle at 10:15 fetches and one at 10:14 does not.
            if (next == null || !now.isBefore(next)) {
                try {
                    fetch(status.source().issuer());
                } catch (Failure removed) {
                    // The source was removed after the snapshot was taken; the others still run.
                    continue;
                }
                // Counts attempts, failed ones included, because fetch records failures instead of
                // throwing.
                fetched++;
            }
        }
        return fetched;
    }

    public synchronized List<Status> list() {
        return List.copyOf(sources.values());
    }

    public synchronized Status get(String issuer) {
        Status status = sources.get(issuer);
        if (status == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "No catalog source is configured for " + issuer);
        }
        return status;
    }

    /**
     * Configures (or replaces) the source of one issuer. Changing the address resets the
     * failure state.
     */
    public Status set(Invocation invocation, CatalogSource source) {
        // Only issuers with a known public key may have a source; checked before any state
        // changes.
        if (keys.publicKey(source.issuer()).isEmpty()) {
            throw new Failure(
                    Failure.Code.INVALID_CONFIGURATION,
                    "The issuer " + source.issuer() + " is not a trusted issuer");
        }
        Status next = replace(source);
        Map<String, String> details = new LinkedHashMap<>();
        details.put("reason", "set " + source.url());
        details.put("subject", source.issuer());
        // Only the first trusted certificate is put into the audit details.
        if (!source.trustedCertificates().isEmpty()) {
            details.put("thumbprint", source.trustedCertificates().getFirst());
        }
        // Audited outside the monitor and after the change; record swallows recorder failures, so
        // set still returns the new status.
        record(invocation, SOURCE, "succeeded", details);
        return next;
    }

    private synchronized Status replace(CatalogSource source) {
        Status current = sources.get(source.issuer());
        // With the same URL, timing, error and sequence carry over, so changing the interval or
        // certificates neither makes the source due at once nor forgets a failing state; a new URL
        // starts empty and is fetched on the next fetchDue.
        boolean sameAddress = current != null && current.source().url().equals(source.url());
        Status next = sameAddress
                ? new Status(
                        source,
                        current.lastAttemptAt(),
                        current.lastSuccessAt(),
                        current.lastError(),
                        current.lastSequence())
                : new Status(source, null, null, null, null);
        sources.put(source.issuer(), next);
        // Any set forgets the refused document, so the next fetch imports it again even if its
        // bytes are unchanged.
        refused.remove(source.issuer());
        persist(next);
        return next;
    }

    /** Removes one source. */
    public void remove(Invocation invocation, String issuer) {
        synchronized (this) {
            // An unknown issuer fails before anything else is touched.
            if (sources.remove(issuer) == null) {
                throw new Failure(Failure.Code.NOT_FOUND, "No catalog source is configured for " + issuer);
            }
            refused.remove(issuer);
            // A store failure is only logged: the in-memory removal stands, but the persisted
            // entry would be loaded again on the next construction.
            try {
                store.remove(PREFIX + issuer);
            } catch (RuntimeException unavailable) {
                LOG.log(System.Logger.Level.WARNING, "Catalog source not removed durably", unavailable);
            }
        }
        record(invocation, SOURCE, "succeeded", Map.of("reason", "remove", "subject", issuer));
    }

    /**
     * Fetches one configured source now. A failed attempt does not throw: it is recorded
     * in the source's status.
     */
    public Status fetch(String issuer) {
        CatalogSource source = get(issuer).source();
        // The attempt is stamped with its start, so the interval counts from when the fetch began,
        // not from when a slow transport returned.
        Instant at = clock.instant();
        try {
            // Runs outside the monitor with the source captured above; succeeded and failed drop
            // the outcome if the source changed meanwhile.
            byte[] body = transport.fetch(source);
            long sequence = importFetched(source, body);
            return succeeded(source, at, sequence);
        } catch (Failure refused) {
            // The document was rejected before or during the import.
            return failed(source, at, refused.getMessage(), refused);
        } catch (IOException | RuntimeException failure) {
            // Transport and other runtime failures are described with the source for the status
            // message.
            return failed(source, at, CatalogHttp.describe(failure, source), failure);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the interrupting executor still sees it after the
            // failure is recorded.
            Thread.currentThread().interrupt();
            return failed(source, at, "The fetch was interrupted", interrupted);
        }
    }

    private long importFetched(CatalogSource source, byte[] body) {
        JsonNode document = document(body);
        // A missing issuer reads as an empty string and fails the comparison below.
        String issuer = document.path("payload").path("issuer").asText("");
        // Checked before the digest and the import, so a document of another issuer is neither
        // imported nor remembered as refused.
        if (!issuer.equals(source.issuer())) {
            throw new Failure(
                    Failure.Code.INVALID_CONFIGURATION,
                    "The fetched catalog is issued by '" + abbreviate(issuer) + "', not by " + source.issuer());
        }
        String digest = CanonicalJson.sha256(body).hex();
        Refused before = refused(source.issuer());
        // Example: a document is refused with reason R; on the next interval the identical bytes
        // fail with CONFLICT and R without calling the importer, while any changed bytes are
        // imported again.
        if (before != null && before.digest().equals(digest)) {
            // The kernel refuses this exact document the same way every time: not again
            // until the issuer publishes a different one.
            throw new Failure(Failure.Code.CONFLICT, before.reason());
        }
        try {
            // A null operator marks the import as made by the fetch loop; the reason names the
            // URL.
            importer.importCatalog(null, "fetch " + source.url(), document);
        } catch (Failure failure) {
            // Only a Failure from the importer is remembered; other runtime exceptions are not, so
            // that document is retried on every interval.
            rememberRefused(source.issuer(), new Refused(digest, failure.getMessage()));
            throw failure;
        }
        // Runs only after an import returned normally.
        changed.run();
        // A missing or non-numeric sequence reads as 0.
        return document.path("payload").path("sequence").asLong();
    }

    private static JsonNode document(byte[] body) {
        try {
            JsonNode node = JSON.readTree(body);
            // Arrays, scalars and a null tree are rejected the same way as malformed text.
            if (node == null || !node.isObject()) {
                throw new IOException("not an object");
            }
            return node;
        } catch (IOException malformed) {
            // The message carries no parser detail, so the status and audit text stay short.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The fetched catalog is not JSON");
        }
    }

    /**
     * Synchronized because importFetched runs outside the monitor while set, remove and succeeded
     * change this map.
     */
    private synchronized Refused refused(String issuer) {
        return refused.get(issuer);
    }

    private synchronized void rememberRefused(String issuer, Refused document) {
        refused.put(issuer, document);
    }

    private Status succeeded(CatalogSource source, Instant at, long sequence) {
        Status before;
        Status after;
        synchronized (this) {
            before = sources.get(source.issuer());
            // If the source was removed or replaced while the fetch was in flight, the outcome is
            // dropped and the current status, possibly null, is returned; equals compares the
            // whole source, so a changed interval also drops it.
            if (before == null || !before.source().equals(source)) {
                return before;
            }
            // A successful import forgets any refused document of this issuer.
            refused.remove(source.issuer());
            after = before.succeeded(at, sequence);
            sources.put(source.issuer(), after);
            persist(after);
        }
        // Only a recovery from failing is audited; routine successes leave no audit entry.
        if (before.lastError() != null) {
            record(
                    null,
                    FETCH,
                    "succeeded",
                    Map.of(
                            "reason",
                            "Revocation catalog fetched again from " + source.url(),
                            "subject",
                            source.issuer(),
                            "changeSequence",
                            Long.toString(sequence)));
        }
        return after;
    }

    private Status failed(CatalogSource source, Instant at, String message, Throwable cause) {
        // The same truncated text goes into the status, the store and the audit entry.
        String error = truncate(message == null ? "The fetch failed" : message);
        // Every failed attempt is logged, although only the first one of a failing run is audited.
        LOG.log(
                System.Logger.Level.WARNING,
                "Revocation catalog of " + source.issuer() + " not fetched from " + source.url(),
                cause);
        Status before;
        Status after;
        synchronized (this) {
            before = sources.get(source.issuer());
            if (before == null || !before.source().equals(source)) {
                return before;
            }
            // attempted keeps the last success time and sequence, so the status still shows the
            // last good catalog.
            after = before.attempted(at, error);
            sources.put(source.issuer(), after);
            persist(after);
        }
        if (before.lastError() == null) {
            // Only an entry into the failing state audits: a broken source fails the
            // same way on every interval, which is not history.
            record(
                    null,
                    FETCH,
                    "failed",
                    Map.of("reason", error, "subject", source.issuer(), "state", "failing"));
        }
        return after;
    }

    private void load() {
        try {
            for (Map.Entry<String, String> entry :
                    store.load().entrySet()) {
                // Keys without the prefix belong to other users of the same store and are skipped.
                if (entry.getKey().startsWith(PREFIX)) {
                    loadOne(entry.getValue());
                }
            }
        } catch (RuntimeException unavailable) {
            LOG.log(System.Logger.Level.WARNING, "Catalog sources not loaded", unavailable);
        }
    }

    /**
     * Each entry is parsed on its own, so one unreadable entry is skipped without losing the rest.
     */
    private void loadOne(String body) {
        try {
            JsonNode node = JSON.readTree(body);
            CatalogSource source = CatalogSource.read(node);
            Status status = new Status(
                    source,
                    instant(node.path("lastAttemptAt")),
                    instant(node.path("lastSuccessAt")),
                    node.path("lastError").isTextual()
                            ? node.path("lastError").asText()
                            : null,
                    node.path("lastSequence").isIntegralNumber()
                            ? Long.valueOf(node.path("lastSequence").asLong())
                            : null);
            // No lock needed: load is private and called only from the constructor.
            sources.put(source.issuer(), status);
        } catch (IOException | RuntimeException unreadable) {
            LOG.log(System.Logger.Level.WARNING, "A catalog source was skipped", unreadable);
        }
    }

    /**
     * Null timestamps and a null error are written as JSON null, which loadOne reads back as null
     * because they are not textual.
     */
    private void persist(Status status) {
        ObjectNode body = status.source().write();
        body.put("lastAttemptAt", text(status.lastAttemptAt()));
        body.put("lastSuccessAt", text(status.lastSuccessAt()));
        body.put("lastError", status.lastError());
        // lastSequence is left out when unknown, and loadOne then restores null.
        if (status.lastSequence() != null) {
            body.put("lastSequence", status.lastSequence());
        }
        try {
            store.save(PREFIX + status.source().issuer(), body.toString(), clock.instant());
        } catch (RuntimeException unavailable) {
            // The in-memory status stays updated even when the store write fails.
            LOG.log(System.Logger.Level.WARNING, "Catalog source not saved durably", unavailable);
        }
    }

    private void record(
            Invocation invocation, NamespacedId action, String outcome, Map<String, String> details) {
        try {
            // Audit failures never propagate, so a change or fetch is not undone by a failing
            // recorder.
            recorder.record(invocation, action, outcome, details);
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Catalog source audit not recorded", failure);
        }
    }

    private static Instant instant(JsonNode node) {
        // An unparsable timestamp throws, which loadOne catches to skip that entry.
        return node.isTextual() ? Instant.parse(node.asText()) : null;
    }

    private static String text(Instant at) {
        return at == null ? null : at.toString();
    }

    private static String abbreviate(String text) {
        // Example: a 100-character issuer becomes its first 80 characters plus "...".
        return text.length() > 80 ? text.substring(0, 80) + "..." : text;
    }

    /**
     * Shared by persist, remove and the load filter.
     */
    static final String PREFIX = "source:";

    static final int MAX_ERROR = 300;

    private static String truncate(String text) {
        // Cuts by character count with no marker: a 350-character message keeps its first 300.
        return text.length() > MAX_ERROR ? text.substring(0, MAX_ERROR) : text;
    }
}
