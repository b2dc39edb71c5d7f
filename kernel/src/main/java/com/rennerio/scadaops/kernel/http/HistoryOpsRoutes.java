/*
 * Exposes history-store administration over HTTP. Each handler authorizes the caller, fans the
 * request out through a Backend to every live HistoryOperations registration, and turns the
 * records that come back into Jackson trees for the wire. Calls addressed by store, archive or job
 * go through onStore, find or onJob. These take the first registration that answers, in
 * registration order, and treat NOT_FOUND or absence as a miss. Mutating routes write audit events
 * only after the provider call succeeds. Finished jobs are audited by reportCompletions, which
 * runs on a background virtual thread started by startReporter and also from the job read routes.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.LiveActivationCoordinator;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.history.HistoryOperations;
import com.rennerio.scadaops.sdk.history.HistoryProvider;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Handler;

import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

/// The history operations REST API: store inspection, signal listing, job
/// control and archive management. Every route forwards to the
/// [HistoryOperations] registrations currently live on the kernel's
/// [LiveActivationCoordinator], re-listing them per request, so no reference
/// to an implementation is held between requests.
///
/// Routes addressed by a store, job or archive id offer the call to every
/// registration in turn and use whichever one answers.
final class HistoryOpsRoutes {

    /// The dispatch surface all routes go through.
    private final Backend backend;

    /// The admin permission gating job control and the archive routes.
    static final NamespacedId ADMIN = new NamespacedId("com.rennerio.scadaops/history.admin");

    /// The SDK-owned history read capability, gating store inspection, signal
    /// listing and job reads.
    static final NamespacedId READ = HistoryProvider.READ;

    /// Additional gate, layered on [#ADMIN], for creating, cancelling or
    /// retrying jobs of a [#MAINTENANCE] kind.
    static final NamespacedId MAINTAIN = new NamespacedId(
            "com.rennerio.scadaops/history.maintain");

    /// Audit actions: `JOB_EVENT` for every job's lifecycle, `DELETE_EVENT`
    /// additionally for a completed non-dry-run deletion with its per-signal
    /// counts.
    static final NamespacedId JOB_EVENT = new NamespacedId(
            "com.rennerio.scadaops/history.job");
    /**
     * DELETE_EVENT is written only from auditCompletion, next to the JOB_EVENT for the same job.
     * It carries the jobId so the two records can be matched.
     */
    static final NamespacedId DELETE_EVENT = new NamespacedId(
            "com.rennerio.scadaops/history.delete");

    /// The job kinds that additionally require [#MAINTAIN]. Export and copy
    /// are not among them and need only [#ADMIN].
    static final Set<HistoryOperations.JobKind> MAINTENANCE = Set.of(
            HistoryOperations.JobKind.DELETE,
            HistoryOperations.JobKind.IMPORT,
            HistoryOperations.JobKind.RETENTION,
            HistoryOperations.JobKind.COMPRESS);

    /**
     * Used only at DEBUG level, by the reporter loop and reportQuietly, when completion reporting
     * throws.
     */
    private static final System.Logger LOG =
            System.getLogger(HistoryOpsRoutes.class.getName());

    /// How many per-signal deletion counts one audit event may describe: past
    /// it, the rest is summarized as a `+N more` tail so a sweeping delete
    /// cannot blow up the event's size.
    private static final int MAX_AUDITED_SIGNALS = 50;

    /// The dispatch surface the routes use: authorization, fan-out to the
    /// live [HistoryOperations] registrations, audit, and tag security. Tests
    /// can supply a fake implementation without a real kernel.
    interface Backend {

        /// Fails unless the caller holds `permission`.
        void authorize(Invocation invocation, NamespacedId permission);

        /// Offers `call` to every live [HistoryOperations] registration and
        /// returns each answer. A throw surfaces unchanged.
        <R> List<R> each(Invocation invocation, Function<HistoryOperations, R> call);

        /// Records an operator action in the host audit log.
        void audit(Invocation invocation, NamespacedId action, String outcome, Map<String, String> details);

        /// The invocation background job-completion reports run as.
        Invocation reporter();

        /// The signals in `signals` that tag security hides from the caller.
        /// The default hides nothing.
        default Set<UUID> hidden(Invocation invocation, Collection<UUID> signals) {
            return Set.of();
        }

        /// Whether any [HistoryOperations] registration is currently live, so
        /// the completion poller does no work when no provider is loaded.
        boolean available();
    }

    /// The production [Backend], backed by `web`'s running coordinator.
    static Backend backend(WebBackend web) {
        // The anonymous Backend holds only web and asks it afresh on every call, so a registration
        // loaded or unloaded between calls is seen on the next one.
        return new Backend() {
            @Override
            public void authorize(Invocation invocation, NamespacedId permission) {
                web.authorizeHost(invocation, permission);
            }

            @Override
            public <R> List<R> each(Invocation invocation, Function<HistoryOperations, R> call) {
                // The key list is taken once at the start of each fan-out. Answers come back in
                // the order serviceKeys returns the keys, and onStore, find and onJob rely on that
                // order when they take the first answer.
                LiveActivationCoordinator coordinator = web.coordinator();
                List<R> out = new ArrayList<>();
                for (ServiceKey<HistoryOperations> key : coordinator.serviceKeys(
                        WebBackend.HISTORY_FAMILY, HistoryOperations.class)) {
                    // Every key is called, even after an earlier one has answered. An exception
                    // from one module ends the loop, and the answers collected so far are not
                    // returned.
                    out.add(coordinator.callModule(invocation, key, call));
                }
                return out;
            }

            @Override
            public void audit(Invocation invocation, NamespacedId action, String outcome,
                    Map<String, String> details) {
                web.recordHistoryEvent(invocation, action, outcome, details);
            }

            @Override
            public Invocation reporter() {
                // A new host invocation holding READ for 30 seconds is built on every reporting
                // pass, so completions are never reported as the caller of a request.
                return web.hostInvocation(READ, Duration.ofSeconds(30));
            }

            @Override
            public Set<UUID> hidden(Invocation invocation, Collection<UUID> signals) {
                return web.tagSecurity().reader(invocation).denied(signals);
            }

            @Override
            public boolean available() {
                // This uses the same family and type query as each, so at the moment of the check
                // it is true exactly when each would call at least one registration.
                return !web.coordinator().serviceKeys(
                        WebBackend.HISTORY_FAMILY, HistoryOperations.class).isEmpty();
            }
        };
    }

    HistoryOpsRoutes(Backend backend) {
        this.backend = backend;
    }

    /// Mounts every route in this class: store inspection and signal listing
    /// ([READ]), job control, and the archive routes ([ADMIN]). The archive
    /// upload streams the raw request body.
    void register(RoutesConfig routes, String v1, HttpServer server) {
        // ---- store inspection ([READ]) ----
        routes.get(v1 + "/history/stores/{id}/partitions", route(server, this::partitions));
        // Although it changes nothing, this route reads its optional day counts from the JSON
        // request body.
        routes.post(v1 + "/history/stores/{id}/retention-preview",
                route(server, this::retentionPreview));
        // ---- signal listing ([READ]) ----
        routes.get(v1 + "/history/stores/{id}/signals", route(server, this::signals));
        // ---- job control ----
        routes.get(v1 + "/history/jobs", route(server, this::jobs));
        // Job creation answers 202 instead of the default 200.
        routes.post(v1 + "/history/jobs", route(server, this::createJob, 202));
        routes.get(v1 + "/history/jobs/{id}", route(server, this::job));
        // Cancel and retry share change(), which checks ADMIN and, depending on the job's current
        // kind, MAINTAIN.
        routes.post(v1 + "/history/jobs/{id}/cancel", route(server, this::cancel));
        routes.post(v1 + "/history/jobs/{id}/retry", route(server, this::retry));
        // ---- archive management ([ADMIN]) ----
        routes.get(v1 + "/history/archives", route(server, this::archives));
        routes.get(v1 + "/history/archives/{name}", route(server, this::download));
        // The upload bypasses route(), so the body is not parsed as JSON and the handler receives
        // the raw stream instead.
        routes.post(v1 + "/history/archives", server.authedRaw((http, web, invocation) -> {
            // try-with-resources closes the request stream once upload returns or throws, whatever
            // the provider did with it.
            try (InputStream body = http.bodyInputStream()) {
                // The 201 status is set before upload runs.
                http.status(201);
                return upload(invocation, body);
            }
        }));
    }

    /// Starts a virtual thread that reports job completions every `period`
    /// until interrupted.
    void startReporter(Duration period) {
        Thread.ofVirtual().name("scadaops-history-job-audit").start(() -> {
            // This flag check catches an interrupt that arrives while reportCompletions is
            // running, and ends the loop before the next sleep.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // The sleep comes first, so the first pass runs one full period after start.
                    // An interrupt during the sleep raises InterruptedException and returns at
                    // once.
                    Thread.sleep(period);
                    reportCompletions();
                } catch (InterruptedException stop) {
                    return;
                } catch (RuntimeException failure) {
                    // Advisory reporting: a failing provider must not end the
                    // reporting loop.
                    LOG.log(System.Logger.Level.DEBUG, "History job completions not reported", failure);
                }
            }
        });
    }

    /**
     * Plain JSON routes answer with the default status 200.
     */
    private static Handler route(HttpServer server, FeatureRoutes.Handler handler) {
        return route(server, handler, 200);
    }

    /**
     * Wraps a FeatureRoutes.Handler in server.authed. The Req it builds carries the invocation,
     * the query and path parameter maps, and the parsed body.
     */
    private static Handler route(HttpServer server, FeatureRoutes.Handler handler, int status) {
        return server.authed((q) -> {
            Object result = handler.handle(new FeatureRoutes.Req(q.invocation(),
                    q.http().queryParamMap(), q.http().pathParamMap(), q.body()));
            // The status is changed only after the handler returns normally, so a handler that
            // throws never sends 202.
            if (status != 200) q.http().status(status);
            return result;
        });
    }

    // ================= store inspection =================

    /// `GET /history/stores/{id}/partitions` ([READ]) -- the store's
    /// partition map and rollup span, from the first registration that
    /// knows the store.
    Object partitions(FeatureRoutes.Req q) {
        backend.authorize(q.invocation(), READ);
        UUID store = q.id();
        // onStore asks every registration. A registration that answers NOT_FOUND is passed over,
        // and the first other answer is used.
        HistoryOperations.Partitions partitions = onStore(q.invocation(),
                ops -> ops.partitions(q.invocation(), store));
        ObjectNode node = WireJson.object();
        node.put("backend", partitions.backend());
        ArrayNode array = node.putArray("partitions");
        for (HistoryOperations.Partition p : partitions.partitions()) {
            ObjectNode item = array.addObject();
            item.put("from", p.from().toString());
            item.put("to", p.to().toString());
            item.put("rows", p.rows());
            item.put("bytes", p.bytes());
            // A null compressedBytes is sent as an explicit JSON null rather than being dropped,
            // so clients always see the key.
            if (p.compressedBytes() == null) item.putNull("compressedBytes");
            else item.put("compressedBytes", p.compressedBytes());
            item.put("compressed", p.compressed());
        }
        // The rollup object is always present. Its from and to become JSON null when the provider
        // gives no bound, through the ObjectNode overload of time.
        ObjectNode rollup = node.putObject("rollup");
        time(rollup, "from", partitions.rollupFrom());
        time(rollup, "to", partitions.rollupTo());
        return node;
    }

    /// `POST /history/stores/{id}/retention-preview` ([READ]) -- a dry-run
    /// preview of retention: how many raw partitions and rows would be
    /// dropped, what would be kept, and the rollup estimate. The body's two
    /// optional day counts are passed to the provider for this preview.
    Object retentionPreview(FeatureRoutes.Req q) {
        backend.authorize(q.invocation(), READ);
        UUID store = q.id();
        // Both counts are parsed and validated before any provider is called, so a bad value fails
        // without any fan-out. A missing count reaches the provider as null.
        Duration retention = days(q.body(), "retentionDays");
        Duration rollup = days(q.body(), "rollupRetentionDays");
        HistoryOperations.RetentionPreview preview = onStore(q.invocation(),
                ops -> ops.previewRetention(q.invocation(), store, retention, rollup));
        ObjectNode node = WireJson.object();
        node.put("dropPartitions", preview.dropPartitions());
        node.put("dropRowsEstimate", preview.dropRowsEstimate());
        time(node, "oldestKept", preview.oldestKept());
        // A null estimate is written as explicit null, so the key is always present.
        if (preview.rollupDropRowsEstimate() == null) {
            node.putNull("rollupDropRowsEstimate");
        } else {
            node.put("rollupDropRowsEstimate", preview.rollupDropRowsEstimate());
        }
        time(node, "rollupOldestKept", preview.rollupOldestKept());
        return node;
    }

    /// An optional day count from a preview body: absent or `null` yields
    /// `null`, anything else must be an integer from 1 to 36500.
    private static Duration days(JsonNode body, String field) {
        // path never returns null, so a missing field yields a MissingNode rather than an
        // exception.
        JsonNode value = body.path(field);
        if (value.isMissingNode() || value.isNull()) return null;
        // Both tests are needed. isIntegralNumber rejects 1.5 and the string "7", and
        // canConvertToInt rejects an integral value such as 3000000000 that does not fit an int.
        if (!value.canConvertToInt() || !value.isIntegralNumber()) {
            throw WireJson.invalid(field + " must be an integer");
        }
        int days = value.intValue();
        // For example, 0 and -3 fail here, 30 becomes Duration.ofDays(30), and 36501 fails.
        if (days < 1 || days > 36500) {
            throw WireJson.invalid(field + " must be 1 to 36500");
        }
        return Duration.ofDays(days);
    }

    /// `GET /history/stores/{id}/signals` ([READ]) -- one cursor-paged page
    /// of the store's signal catalog, optionally filtered by `signal`
    /// parameters, from the first registration that knows the store.
    Object signals(FeatureRoutes.Req q) {
        backend.authorize(q.invocation(), READ);
        UUID store = q.id();
        List<UUID> filter = new ArrayList<>();
        // Each repeated signal parameter is parsed with FeatureWire.uuid before the provider is
        // asked. With no signal parameters the provider receives an empty list.
        for (String text : q.params("signal")) filter.add(FeatureWire.uuid(text));
        // limit defaults to 100 and is range-checked before any registration is called.
        int limit = q.intParam("limit", 100);
        if (limit < 1 || limit > 500) throw WireJson.invalid("limit must be 1 to 500");
        HistoryOperations.SignalPage page = onStore(q.invocation(),
                ops -> ops.signals(q.invocation(), store, filter, q.param("cursor"), limit));
        ObjectNode node = WireJson.object();
        ArrayNode array = node.putArray("signals");
        // Signals hidden by tag security are left out of the page; the next
        // cursor stays as the provider gave it.
        Set<UUID> hidden = backend.hidden(q.invocation(),
                page.signals().stream().map(HistoryOperations.SignalSummary::signal).toList());
        // Filtering happens after paging, so a page can be shorter than limit, or even empty,
        // while nextCursor is still set. For example, with limit 100 and 3 hidden signals the
        // caller gets 97 entries.
        for (HistoryOperations.SignalSummary s : page.signals()) {
            if (hidden.contains(s.signal())) continue;
            ObjectNode item = array.addObject();
            item.put("signal", s.signal().toString());
            item.put("providerId", s.providerId().toString());
            item.put("rows", s.rows());
            // A null path is left out of the item, unlike first and last, which the ObjectNode
            // overload of time writes as explicit null.
            if (s.path() != null) item.put("path", s.path());
            time(item, "first", s.first());
            time(item, "last", s.last());
        }
        if (page.nextCursor() == null) node.putNull("nextCursor");
        else node.put("nextCursor", page.nextCursor());
        return node;
    }

    // ================= job control =================

    /// `GET /history/jobs` ([READ]) -- the jobs of one store (`storeId`), or
    /// across every registration when the filter is absent, newest first and
    /// capped at `limit`.
    Object jobs(FeatureRoutes.Req q) {
        backend.authorize(q.invocation(), READ);
        // Watching the list is also a chance to report finished jobs.
        reportQuietly();
        // storeId is optional. A null value selects the fan-out across every registration.
        UUID store = q.uuidParam("storeId");
        int limit = q.intParam("limit", 100);
        if (limit < 1 || limit > 500) throw WireJson.invalid("limit must be 1 to 500");
        List<HistoryOperations.Job> jobs = new ArrayList<>();
        if (store == null) {
            // Each registration gets the same limit. With two registrations and limit 100, up to
            // 200 jobs are merged here before the cut below.
            for (List<HistoryOperations.Job> part : backend.each(q.invocation(),
                    ops -> ops.jobs(q.invocation(), null, limit))) {
                jobs.addAll(part);
            }
        } else {
            // With a store filter, only the first registration that does not answer NOT_FOUND
            // supplies jobs.
            jobs.addAll(onStore(q.invocation(), ops -> ops.jobs(q.invocation(), store, limit)));
        }
        // Sorting by createdAt in reverse interleaves the merged lists from different
        // registrations, newest first.
        jobs.sort(Comparator.comparing(HistoryOperations.Job::createdAt).reversed());
        ObjectNode node = WireJson.object();
        ArrayNode array = node.putArray("jobs");
        // subList keeps the first limit entries after sorting. From 200 merged jobs and limit 100,
        // the 100 newest are returned. A shorter list is returned whole.
        for (HistoryOperations.Job job : jobs.subList(0, Math.min(limit, jobs.size()))) {
            array.add(job(job));
        }
        return node;
    }

    /// `GET /history/jobs/{id}` ([READ]) -- one job.
    Object job(FeatureRoutes.Req q) {
        backend.authorize(q.invocation(), READ);
        // Reading a job is also a chance to report finished jobs.
        reportQuietly();
        // find returns the job from the first registration that reports it, or fails with
        // NOT_FOUND.
        return job(find(q.invocation(), q.id()));
    }

    /// `POST /history/jobs` ([ADMIN]) -- creates a job on the store it names;
    /// `202` with the job document. Kinds in [#MAINTENANCE] additionally
    /// demand [#MAINTAIN].
    Object createJob(FeatureRoutes.Req q) {
        // ADMIN is checked before the body is parsed, so a caller without it gets an authorization
        // failure rather than a validation error.
        backend.authorize(q.invocation(), ADMIN);
        HistoryOperations.JobRequest request = request(q.body());
        // The MAINTAIN check needs the parsed kind, so it must come after request(). EXPORT and
        // COPY skip it.
        if (MAINTENANCE.contains(request.kind())) {
            backend.authorize(q.invocation(), MAINTAIN);
        }
        // The request goes through onStore, so the first registration not answering NOT_FOUND
        // creates the job. The audit below is written only after that succeeds, with outcome
        // "accepted".
        HistoryOperations.Job job = onStore(q.invocation(), ops -> ops.createJob(q.invocation(), request));
        backend.audit(q.invocation(), JOB_EVENT, "accepted", details(job));
        return job(job);
    }

    /// `POST /history/jobs/{id}/cancel` ([ADMIN]) -- requests cancellation and
    /// answers with the job document the provider returns.
    Object cancel(FeatureRoutes.Req q) {
        // The outcome text is what change() writes into the JOB_EVENT audit record.
        return change(q, "cancel-requested", (ops, id) -> ops.cancelJob(q.invocation(), id));
    }

    /// `POST /history/jobs/{id}/retry` ([ADMIN]) -- retries a job and answers
    /// with the job document the provider returns.
    Object retry(FeatureRoutes.Req q) {
        return change(q, "retried", (ops, id) -> ops.retryJob(q.invocation(), id));
    }

    /// The shared body of cancel and retry: the job's current kind decides
    /// whether [#MAINTAIN] is required on top of [#ADMIN]; the action runs on
    /// the registration owning the job, is audited, and the resulting job
    /// document is returned.
    private Object change(FeatureRoutes.Req q, String outcome,
                          BiFunction<HistoryOperations, UUID, HistoryOperations.Job> action) {
        backend.authorize(q.invocation(), ADMIN);
        UUID id = q.id();
        // The job is read first because the MAINTAIN decision depends on its kind. That kind is
        // taken from the job as it was before the action, not from the changed job.
        HistoryOperations.Job current = find(q.invocation(), id);
        if (MAINTENANCE.contains(current.kind())) {
            backend.authorize(q.invocation(), MAINTAIN);
        }
        // onJob locates the registration holding the id again and runs the action there.
        HistoryOperations.Job changed = onJob(q.invocation(), id,
                ops -> action.apply(ops, id));
        // The audit is written only after the action returns, so a throwing action leaves no
        // record.
        backend.audit(q.invocation(), JOB_EVENT, outcome, details(changed));
        return job(changed);
    }

    /// Parses a job-request body into the contract's request record. Only
    /// the body's shape is checked here; everything else is left to the
    /// provider.
    static HistoryOperations.JobRequest request(JsonNode body) {
        // Arrays, strings and null bodies fail here, before any field is read.
        if (!body.isObject()) throw WireJson.invalid("A job object is required");
        HistoryOperations.JobKind kind;
        try {
            // valueOf matches constant names exactly, so a lower-case "delete" is rejected with
            // the message below.
            kind = HistoryOperations.JobKind.valueOf(ApiRoutes.text(body, "kind"));
        } catch (IllegalArgumentException invalid) {
            throw WireJson.invalid("kind must be RETENTION, COMPRESS, DELETE, EXPORT, IMPORT or COPY");
        }
        List<UUID> signals = new ArrayList<>();
        JsonNode list = body.path("signals");
        if (!list.isMissingNode() && !list.isNull()) {
            if (!list.isArray()) throw WireJson.invalid("signals must be an array");
            // Each element is read with asText, so a non-string element is parsed from its text
            // form.
            for (JsonNode item : list) signals.add(FeatureWire.uuid(item.asText()));
        }
        // storeId is required, and from and to are optional instants. dryRun defaults to false.
        // archive and targetStoreId are used only when textual and otherwise become null, so a
        // numeric archive is ignored rather than rejected.
        return new HistoryOperations.JobRequest(
                FeatureWire.uuid(ApiRoutes.text(body, "storeId")),
                kind,
                signals,
                optionalInstant(body, "from"),
                optionalInstant(body, "to"),
                body.path("dryRun").asBoolean(false),
                body.path("archive").isTextual() ? body.path("archive").textValue() : null,
                body.path("targetStoreId").isTextual()
                        ? FeatureWire.uuid(body.path("targetStoreId").textValue()) : null);
    }

    private static Instant optionalInstant(JsonNode body, String field) {
        JsonNode value = body.path(field);
        // A missing or null node gives null. Any other node is read as text and parsed by
        // FeatureWire.instant, which receives the field name.
        if (value.isMissingNode() || value.isNull()) return null;
        return FeatureWire.instant(value.asText(), field);
    }

    // ================= archive management =================

    /// `GET /history/archives` ([ADMIN]) -- the archives of every
    /// registration, concatenated in registration order.
    Object archives(FeatureRoutes.Req q) {
        backend.authorize(q.invocation(), ADMIN);
        ObjectNode node = WireJson.object();
        ArrayNode array = node.putArray("archives");
        // Unlike onStore, every registration's list is kept. Archive names are not merged across
        // registrations, so the same name may appear more than once.
        for (List<HistoryOperations.Archive> part : backend.each(q.invocation(),
                ops -> ops.archives(q.invocation()))) {
            for (HistoryOperations.Archive archive : part) array.add(archive(archive));
        }
        return node;
    }

    /// `GET /history/archives/{name}` ([ADMIN]) -- the archive streamed as
    /// `application/gzip`.
    Object download(FeatureRoutes.Req q) {
        backend.authorize(q.invocation(), ADMIN);
        // The name comes from the path unchanged. The first registration that does not answer
        // NOT_FOUND supplies the stream.
        String name = q.path().get("name");
        InputStream[] opened = new InputStream[1];
        InputStream stream = onStore(q.invocation(), ops -> {
            // Once one registration has opened the archive, the rest are passed over as misses.
            if (opened[0] != null) throw new Failure(Failure.Code.NOT_FOUND, "Archive already opened");
            return opened[0] = ops.openArchive(q.invocation(), name);
        });
        // The open stream is handed to StreamDownload, so this method does not close it.
        return new HttpServer.StreamDownload("application/gzip", name, stream);
    }

    /// `POST /history/archives` ([ADMIN], raw body) -- stores an uploaded
    /// archive and answers `201` with its listing entry.
    Object upload(Invocation invocation, InputStream body) {
        backend.authorize(invocation, ADMIN);
        // The audit below runs only after a registration has stored the archive, and it records
        // the name and byte size that registration reports.
        HistoryOperations.Archive[] stored = new HistoryOperations.Archive[1];
        HistoryOperations.Archive archive = onStore(invocation, ops -> {
            // The body can be read once, so only the first registration to store it is asked.
            if (stored[0] != null) throw new Failure(Failure.Code.NOT_FOUND, "Archive already stored");
            return stored[0] = ops.storeArchive(invocation, body);
        });
        backend.audit(invocation, new NamespacedId("com.rennerio.scadaops/history.archive"), "stored",
                Map.of("name", archive.name(), "bytes", Long.toString(archive.bytes())));
        return archive(archive);
    }

    /// One archive as it appears on the wire -- the entry shape of
    /// `archives`, and the body an upload answers with.
    static ObjectNode archive(HistoryOperations.Archive archive) {
        ObjectNode item = WireJson.object();
        item.put("name", archive.name());
        item.put("bytes", archive.bytes());
        time(item, "createdAt", archive.createdAt());
        // A null store is sent as explicit null, so the key is always present.
        if (archive.store() == null) item.putNull("store");
        else item.put("store", archive.store().toString());
        time(item, "from", archive.from());
        time(item, "to", archive.to());
        ArrayNode signals = item.putArray("signals");
        for (UUID signal : archive.signals()) signals.add(signal.toString());
        return item;
    }

    // ================= job-completion reporting =================

    /// Asks every registration for up to 100 unreported finished jobs,
    /// writes their audit events, and marks each one as reported on the
    /// registration owning it. Returns how many jobs were reported.
    synchronized int reportCompletions() {
        // Checking availability first avoids building a reporter invocation when no provider is
        // loaded.
        if (!backend.available()) return 0;
        Invocation invocation = backend.reporter();
        int reported = 0;
        // Each registration returns at most 100 unreported finished jobs, so one pass handles up
        // to 100 per registration. Any more wait for the next pass.
        for (List<HistoryOperations.Job> completions : backend.each(invocation,
                ops -> ops.completions(invocation, 100))) {
            for (HistoryOperations.Job job : completions) {
                // The audit is written before the job is marked. If marking throws, the pass ends
                // and that job remains audited but unmarked on its registration.
                auditCompletion(invocation, job);
                // completionReported returns nothing, so the lambda returns null. onJob turns that
                // into an empty Optional rather than a miss, so it does not fail with NOT_FOUND.
                onJob(invocation, job.id(), ops -> {
                    ops.completionReported(invocation, job.id());
                    return null;
                });
                reported++;
            }
        }
        return reported;
    }

    private void auditCompletion(Invocation invocation, HistoryOperations.Job job) {
        // details() builds a new LinkedHashMap, so these extra keys can be added and keep their
        // insertion order after the shared ones.
        Map<String, String> details = details(job);
        details.put("createdBy", job.createdBy().toString());
        if (job.result().rows() != null) details.put("rows", Long.toString(job.result().rows()));
        if (job.error() != null) details.put("error", job.error());
        // The outcome is the job's state name in lower case. Locale.ROOT keeps the result
        // independent of the default locale.
        backend.audit(invocation, JOB_EVENT, job.state().name().toLowerCase(Locale.ROOT), details);
        // A real deletion gets its own record with the per-signal tally, so
        // what was removed where can be answered, not just that it ran.
        if (job.kind() == HistoryOperations.JobKind.DELETE && !job.dryRun()) {
            LinkedHashMap<String, String> deletion = new LinkedHashMap<>();
            deletion.put("jobId", job.id().toString());
            deletion.put("storeId", job.storeId().toString());
            deletion.put("createdBy", job.createdBy().toString());
            time(deletion, "from", job.params().from());
            time(deletion, "to", job.params().to());
            // A null row count is recorded as "0" here, while the JOB_EVENT above simply leaves
            // rows out.
            deletion.put("rows", Long.toString(job.result().rows() == null ? 0 : job.result().rows()));
            deletion.put("perSignal", perSignal(job.result().perSignal()));
            backend.audit(invocation, DELETE_EVENT,
                    job.state().name().toLowerCase(Locale.ROOT), deletion);
        }
    }

    /// The per-signal deletion tally as one compact value (`uuid=rows,…`),
    /// capped at [#MAX_AUDITED_SIGNALS] entries so one audit event stays a
    /// bounded size no matter how sweeping the delete was.
    private static String perSignal(Map<UUID, Long> counts) {
        // A null tally yields an empty value instead of failing the audit.
        if (counts == null) return "";
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (Map.Entry<UUID, Long> entry : counts.entrySet()) {
            // For example, with 52 entries, entries 1 to 50 are written. On the 51st, n equals 50,
            // so ",+2 more" is appended and the loop stops. With 3 entries nothing is cut, and
            // they appear in the map's iteration order.
            if (n == MAX_AUDITED_SIGNALS) {
                out.append(",+").append(counts.size() - n).append(" more");
                break;
            }
            // The post-increment puts a separator before every entry except the first.
            if (n++ > 0) out.append(',');
            out.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return out.toString();
    }

    /// Reports completions on route traffic, logging instead of failing the
    /// request when reporting fails.
    private void reportQuietly() {
        // Only RuntimeException is swallowed, so the read route that triggered reporting still
        // answers.
        try {
            reportCompletions();
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.DEBUG, "History job completions not reported", failure);
        }
    }

    /**
     * These are the shared audit details. Absent from, to, archive and targetStoreId are left out
     * instead of written as empty, and signals is a count, not the list.
     */
    private static Map<String, String> details(HistoryOperations.Job job) {
        LinkedHashMap<String, String> details = new LinkedHashMap<>();
        details.put("jobId", job.id().toString());
        details.put("storeId", job.storeId().toString());
        details.put("kind", job.kind().name());
        details.put("dryRun", Boolean.toString(job.dryRun()));
        details.put("signals", Integer.toString(job.params().signals().size()));
        time(details, "from", job.params().from());
        time(details, "to", job.params().to());
        if (job.params().archive() != null) details.put("archive", job.params().archive());
        if (job.params().targetStoreId() != null) {
            details.put("targetStoreId", job.params().targetStoreId().toString());
        }
        return details;
    }

    /**
     * This Map overload skips null values. The ObjectNode overload below writes explicit null
     * instead, so audit details omit keys that wire documents always carry.
     */
    private static void time(Map<String, String> details, String key, Instant value) {
        if (value != null) details.put(key, value.toString());
    }

    // ================= shared =================

    /// One job document on the wire: state, params, progress, result, error
    /// and timestamps.
    static ObjectNode job(HistoryOperations.Job job) {
        ObjectNode node = WireJson.object();
        node.put("id", job.id().toString());
        node.put("storeId", job.storeId().toString());
        node.put("kind", job.kind().name());
        node.put("state", job.state().name());
        node.put("dryRun", job.dryRun());
        ObjectNode params = node.putObject("params");
        ArrayNode signals = params.putArray("signals");
        for (UUID signal : job.params().signals()) signals.add(signal.toString());
        time(params, "from", job.params().from());
        time(params, "to", job.params().to());
        // text() uses toString, so the UUID targetStoreId is written as its string form and a null
        // becomes JSON null.
        text(params, "archive", job.params().archive());
        text(params, "targetStoreId", job.params().targetStoreId());
        ObjectNode progress = node.putObject("progress");
        progress.put("done", job.progress().done());
        // done is always a number, while a null total appears as JSON null.
        number(progress, "total", job.progress().total());
        node.set("result", result(job.result()));
        text(node, "error", job.error());
        node.put("createdBy", job.createdBy().toString());
        time(node, "createdAt", job.createdAt());
        time(node, "startedAt", job.startedAt());
        time(node, "finishedAt", job.finishedAt());
        return node;
    }

    private static ObjectNode result(HistoryOperations.JobResult result) {
        ObjectNode node = WireJson.object();
        number(node, "rows", result.rows());
        // A null tally is sent as null, which clients can tell apart from an empty object.
        if (result.perSignal() == null) {
            node.putNull("perSignal");
        } else {
            ObjectNode perSignal = node.putObject("perSignal");
            // Keys are the signal UUIDs as strings, and values are that signal's row counts.
            result.perSignal().forEach((signal, count) -> perSignal.put(signal.toString(), count));
        }
        number(node, "duplicates", result.duplicates());
        number(node, "partitions", result.partitions());
        text(node, "archive", result.archive());
        return node;
    }

    private static void time(com.fasterxml.jackson.databind.node.ObjectNode node, String field, Instant value) {
        if (value == null) node.putNull(field);
        else node.put(field, value.toString());
    }

    private static void number(com.fasterxml.jackson.databind.node.ObjectNode node, String field, Long value) {
        if (value == null) node.putNull(field);
        else node.put(field, value);
    }

    private static void text(com.fasterxml.jackson.databind.node.ObjectNode node, String field, Object value) {
        if (value == null) node.putNull(field);
        else node.put(field, value.toString());
    }

    /// Runs `call` against each live registration and returns the first
    /// success. A `NOT_FOUND` [Failure] counts as a miss; any other failure
    /// propagates. If no registration answers, fails with `NOT_FOUND`.
    private <R> R onStore(Invocation invocation, Function<HistoryOperations, R> call) {
        // The wrapper turns a NOT_FOUND Failure into an empty Optional, so one registration's miss
        // does not abort the fan-out. Any other Failure escapes each and ends the request.
        for (Optional<R> outcome : backend.each(invocation, ops -> {
            try {
                return Optional.of(call.apply(ops));
            } catch (Failure failure) {
                if (failure.code() != Failure.Code.NOT_FOUND) throw failure;
                return Optional.<R>empty();
            }
        })) {
            // The first present answer in registration order wins, even if later registrations
            // also answered.
            if (outcome.isPresent()) {
                return outcome.get();
            }
        }
        // The message names both stores and archives because download and upload also resolve
        // through here.
        throw new Failure(Failure.Code.NOT_FOUND, "History store or archive not found");
    }

    /// Finds the job on whichever registration has it, or fails with
    /// `NOT_FOUND`.
    private HistoryOperations.Job find(Invocation invocation, UUID id) {
        // Each registration answers with an Optional. An empty one means it does not hold the id.
        for (Optional<HistoryOperations.Job> found : backend.each(invocation,
                ops -> ops.job(invocation, id))) {
            if (found.isPresent()) {
                return found.get();
            }
        }
        throw new Failure(Failure.Code.NOT_FOUND, "No such history job");
    }

    /// Runs a job-addressed action on the registration that has the job,
    /// or fails with `NOT_FOUND`. Unlike [#onStore], the action's result may
    /// be `null`.
    private <R> R onJob(Invocation invocation, UUID id, Function<HistoryOperations, R> call) {
        for (Optional<R> outcome : backend.each(invocation, ops -> {
            // Each registration is first asked whether it holds the job, and the action runs only
            // where it does.
            if (ops.job(invocation, id).isPresent()) {
                return Optional.ofNullable(call.apply(ops));
            }
            return null; // not this registration's job -- ask the next one
        })) {
            // A null from the lambda marks a miss. Optional.ofNullable means an owner whose action
            // returned null still gives a non-null empty Optional, and orElse(null) passes that
            // null back, as reportCompletions expects.
            if (outcome != null) {
                return outcome.orElse(null);
            }
        }
        // Reached when no registration reports holding the id.
        throw new Failure(Failure.Code.NOT_FOUND, "No such history job");
    }
}
