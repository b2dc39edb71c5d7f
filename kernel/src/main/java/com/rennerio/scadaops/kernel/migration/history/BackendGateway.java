/*
 * Connects the history migration to the web backend. A source query runs each SQL statement as a
 * preview against one datasource. The resolver checks the target tag provider, lists that
 * provider's folders and tags, and adds the recorded tag identities to build a path resolver. The
 * target side writes points through a history backfill and reads them back through a history query
 * with a COUNT aggregate. Every backend call runs under the migration worker invocation, except
 * audit, which uses the caller's invocation when one is given. The only state held is the backend
 * reference; heldTo travels with each TargetHistory.
 */
package com.rennerio.scadaops.kernel.migration.history;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.HistoryBackfill;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.sql.SqlService;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The {@link HistoryTransfers.Gateway} backed by the web backend: SQL preview on the source,
 *  tag resources for resolving, history backfill and history queries on the target. */
public final class BackendGateway implements HistoryTransfers.Gateway {

    /**
     * Resource type ids used to check the target provider's type and to list its folders and tags.
     */
    private static final NamespacedId PROVIDER = new NamespacedId("com.rennerio.scadaops.tags/provider");
    private static final NamespacedId FOLDER = new NamespacedId("com.rennerio.scadaops.tags/folder");
    private static final NamespacedId TAG = new NamespacedId("com.rennerio.scadaops.tags/tag");
    /**
     * Timeout in milliseconds sent with every source preview.
     */
    private static final long PREVIEW_TIMEOUT_MS = 30_000L;
    private final WebBackend backend;

    public BackendGateway(final WebBackend backend) {
        this.backend = backend;
    }

    /**
     * Asks the backend on every call instead of caching the invocation in a field.
     */
    private Invocation worker() {
        return backend.migrationHistoryInvocation();
    }

    @Override
    public void authorize(final Invocation invocation, final NamespacedId permission) {
        backend.authorizeHost(invocation, permission);
    }

    @Override
    public void audit(
            final Invocation invocation, final NamespacedId action, final String outcome,
            final Map<String, String> details) {
        // A null invocation is audited as the worker, so audits without a caller still have an
        // actor.
        backend.auditMigrationHistory(invocation == null ? worker() : invocation, action, outcome, details);
    }

    @Override
    public SourceQuery source(final UUID datasourceId) {
        // The returned lambda captures datasourceId. On each call it copies params into a new
        // LinkedHashMap, so the request gets its own map in the caller's iteration order.
        return (sql, params, maxRows) -> {
            // Runs as an SQL preview under the worker invocation, with a fixed timeout.
            final var result = backend.features().sqlPreview(worker(), new SqlService.PreviewRequest(
                    datasourceId, sql, new LinkedHashMap<>(params), maxRows, PREVIEW_TIMEOUT_MS));
            // Only the column names are kept; the rows and the truncated flag pass through
            // unchanged.
            final List<String> columns = new ArrayList<>();
            for (final var column : result.columns()) {
                columns.add(column.name());
            }
            return new SourceQuery.Rows(columns, result.rows(), result.truncated());
        };
    }

    @Override
    public SignalResolver resolver(final UUID targetProviderId, final String targetFolder) {
        // One invocation serves the provider read and both listings below.
        final Invocation invocation = worker();
        final ResourceRevision provider = backend.resources().read(invocation, targetProviderId);
        // A retired provider, or a resource of another type, is reported with the same NOT_FOUND
        // as a missing one.
        if (provider.retired() || !provider.content().typeId().equals(PROVIDER)) {
            throw new Failure(Failure.Code.NOT_FOUND, "Target tag provider not found");
        }
        final TagPathResolver paths = new TagPathResolver(
                bodies(invocation, FOLDER, targetProviderId), bodies(invocation, TAG, targetProviderId), targetFolder);
        // Pairs of (source path, resource id) are kept in the backend's order, and duplicate paths
        // are passed on as they are.
        final List<Map.Entry<String, UUID>> identities = new ArrayList<>();
        for (final var identity : backend.migrationIdentities().tagIdentities()) {
            identities.add(Map.entry(identity.sourcePath(), identity.resourceId()));
        }
        return new IdentityMapResolver(paths, identities);
    }

    /**
     * Pages through every resource of the type, 1000 at a time, and keeps the non-retired ones
     * whose JSON body has a providerId equal to the provider's UUID string. A body without
     * providerId reads as null and never matches.
     */
    private Map<UUID, JsonNode> bodies(final Invocation invocation, final NamespacedId type, final UUID provider) {
        final Map<UUID, JsonNode> out = new HashMap<>();
        UUID after = null;
        for (;;) {
            final var page = backend.resources().list(invocation, type, null, after, 1000);
            for (final var listed : page) {
                final var head = listed.revision();
                if (head.retired()) {
                    continue;
                }
                final JsonNode body = json(head.content().bodyJson());
                if (provider.toString().equals(body.path("providerId").asText(null))) {
                    out.put(head.content().resourceId(), body);
                }
            }
            // A page shorter than 1000 ends the listing. With exactly 1000 resources in total, one
            // more request returns an empty page and stops here.
            if (page.size() < 1000) {
                return out;
            }
            // The next page resumes after the last listed resource id, even when that resource was
            // retired or belongs to another provider.
            after = page.getLast().revision().content().resourceId();
        }
    }

    private static JsonNode json(final String body) {
        try {
            return WireJson.MAPPER.readTree(body);
        } catch (final IOException unreadable) {
            // A parse error becomes INVALID_CONFIGURATION, and the body text is left out of the
            // message.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "A tag resource is not JSON");
        }
    }

    @Override
    public TargetHistory target(final UUID jobId) {
        return target(jobId, null);
    }

    @Override
    public TargetHistory target(final UUID jobId, final UUID heldTo) {
        // Backfilled points carry "migration:" followed by the job id as their source, or plain
        // "migration" when the job id is null.
        final String source = jobId == null ? "migration" : "migration:" + jobId;
        // The anonymous view binds source and heldTo, and each method delegates to the private
        // methods below.
        return new TargetHistory() {
            @Override
            public Written write(final List<Point> points) {
                return BackendGateway.this.write(points, source, heldTo);
            }

            @Override
            public Window window(final UUID signal, final Instant from, final Instant to) {
                return BackendGateway.this.window(signal, from, to, heldTo);
            }

            @Override
            public String refusal(final UUID signal) {
                return BackendGateway.this.refusal(signal, heldTo);
            }
        };
    }

    /** "WRITE_ROLES" when the signal's security does not let the held roles both read and write
     *  it; null when allowed, when no roles are held, or when the signal has no security. */
    private String refusal(final UUID signal, final UUID heldTo) {
        if (heldTo == null) {
            return null;
        }
        // The signal is described under the worker invocation, and only the first description is
        // consulted.
        final var described = backend.features().describe(worker(), List.of(signal));
        if (described.isEmpty() || described.getFirst().security() == null) {
            return null;
        }
        final var security = described.getFirst().security();
        final var roles = backend.roleNames(heldTo);
        // For example, roles that may read but not write the signal give "WRITE_ROLES".
        return security.mayRead(roles) && security.mayWrite(roles) ? null : "WRITE_ROLES";
    }

    /** Backfills the points under the held roles; rejections map back to their points. */
    private TargetHistory.Written write(final List<TargetHistory.Point> points, final String source,
            final UUID heldTo) {
        final List<HistoryBackfill.Item> items = new ArrayList<>();
        // The list index becomes the item's id, so each rejection's index leads back to
        // points.get(index) below.
        for (int index = 0; index < points.size(); index++) {
            final var point = points.get(index);
            items.add(new HistoryBackfill.Item(
                    index, point.signal(), point.value(), point.severity(), point.time()));
        }
        // A fresh HistoryBackfill is built per call. It runs under the worker invocation with
        // heldTo as the held roles and the job's source label.
        final var result = new HistoryBackfill(backend)
                .backfill(worker(), heldTo, items, List.of(), source);
        final List<TargetHistory.Rejection> rejected = new ArrayList<>();
        for (final var rejection : result.rejected()) {
            final var point = points.get(rejection.index());
            rejected.add(new TargetHistory.Rejection(point.signal(), point.time(), rejection.code(),
                    rejection.message()));
        }
        // The admitted and duplicate counts come straight from the backfill result.
        return new TargetHistory.Written(result.admitted(), result.duplicates(), rejected);
    }

    /** The signal's history in range: a count from COUNT buckets when there are any, otherwise
     *  the raw points themselves. */
    private TargetHistory.Window window(final UUID signal, final Instant from, final Instant to,
            final UUID heldTo) {
        // Asks for one signal, at most 10,000 results, a COUNT aggregate and source-time basis.
        // Only the first series is read, since exactly one signal was requested.
        final var series = backend.queryHistory(
                worker(), heldTo, List.of(signal), from, to, true, 10_000,
                EnumSet.of(HistoryAnalysisProvider.Aggregate.COUNT),
                HistoryProvider.TimeBasis.SOURCE_TIME).getFirst();
        if (series.error() != null) {
            // The series' own error code is kept in the thrown Failure.
            throw new Failure(series.error(), "The signal's history could not be read");
        }
        final var found = series.series();
        if (!found.buckets().isEmpty()) {
            // Bucket counts are summed and truncated to long, and buckets without a COUNT are
            // skipped. For example, buckets with 3.0, none and 5.0 give 8, returned without
            // points.
            long count = 0;
            for (final var bucket : found.buckets()) {
                final Double n = bucket.values().get(HistoryAnalysisProvider.Aggregate.COUNT);
                if (n != null) {
                    count += n.longValue();
                }
            }
            return new TargetHistory.Window(false, List.of(), count);
        }
        // No buckets: take the raw points, source time first.
        final List<TargetHistory.Point> points = new ArrayList<>();
        for (final var point : found.points()) {
            final var sample = point.sample();
            // Receive time is used when a sample has no source time.
            final var time = sample.sourceTime() != null ? sample.sourceTime() : sample.receiveTime();
            points.add(new TargetHistory.Point(signal, time, WireJson.data(sample.value()),
                    sample.quality().severity()));
        }
        // The count of a raw window is simply the number of points returned.
        return new TargetHistory.Window(true, points, points.size());
    }
}
