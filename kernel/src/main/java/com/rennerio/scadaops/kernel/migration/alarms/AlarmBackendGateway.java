/*
 * Bridges the alarm transfer code to the web backend. Nearly every backend call runs as the fixed
 * migration worker invocation; authorization checks the caller's own invocation, and auditing
 * falls back to the worker only when no invocation is given. Source reads become bounded SQL
 * previews. The resolver is built from the target provider's live folders and tags plus the
 * recorded tag identities. Journal writes and retention checks go to the first running
 * journal-import module of the alarm family, and reads of imported events page through the
 * journal, keeping only events marked as imported from the named source.
 */
package com.rennerio.scadaops.kernel.migration.alarms;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.ResourceStore;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.kernel.migration.history.SourceQuery;
import com.rennerio.scadaops.kernel.migration.identity.Identity;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmJournalImport;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.alarms.JournalPage;
import com.rennerio.scadaops.sdk.alarms.JournalQuery;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.sql.SqlService;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/** Adapts the execution context's alarm capabilities to the transfer gateway. */
public final class AlarmBackendGateway implements AlarmTransfers.Gateway {

    /**
     * Resource type ids used to pick tag providers, folders and tags out of the resource store;
     * the resolver also checks the target provider's type against PROVIDER.
     */
    private static final NamespacedId PROVIDER =
            new NamespacedId("com.rennerio.scadaops.tags/provider");
    private static final NamespacedId FOLDER =
            new NamespacedId("com.rennerio.scadaops.tags/folder");
    private static final NamespacedId TAG = new NamespacedId("com.rennerio.scadaops.tags/tag");

    /**
     * Time limit given to every source preview query: 30 seconds, in milliseconds.
     */
    private static final long PREVIEW_TIMEOUT_MS = 30_000L;

    private final WebBackend backend;

    public AlarmBackendGateway(WebBackend backend) {
        this.backend = backend;
    }

    /** The fixed worker identity. */
    private Invocation worker() {
        return backend.migrationAlarmsInvocation();
    }

    @Override
    public void authorize(Invocation invocation, NamespacedId permission) {
        backend.authorizeHost(invocation, permission);
    }

    @Override
    public void audit(Invocation invocation, NamespacedId action, String outcome, Map<String, String> details) {
        // A null invocation is audited as the worker, so steps with no caller still record an
        // actor.
        backend.auditMigrationAlarms(invocation == null ? worker() : invocation, action, outcome, details);
    }

    @Override
    public SourceQuery source(UUID datasourceId) {
        // The returned query captures the datasource id. Each call copies the parameters into an
        // insertion-ordered map, so their iteration order is kept, and it runs as the worker
        // rather than the original caller.
        return (sql, parameters, maxRows) -> {
            SqlService.PreviewRequest request = new SqlService.PreviewRequest(
                    datasourceId, sql, new LinkedHashMap<>(parameters), maxRows, PREVIEW_TIMEOUT_MS);
            SqlService.PreviewResult result = backend.features().sqlPreview(worker(), request);
            // Only column names are carried over; rows and the truncated flag pass through exactly
            // as the preview returned them.
            List<String> columns = new ArrayList<>();
            for (SqlService.Column column : result.columns()) {
                columns.add(column.name());
            }
            return new SourceQuery.Rows(columns, result.rows(), result.truncated());
        };
    }

    @Override
    public AlarmResolver resolver(UUID targetProviderId, String targetFolder) {
        Invocation invocation = worker();
        ResourceRevision provider = backend.resources().read(invocation, targetProviderId);
        // A retired resource and a resource of another type are both reported as not found, so
        // passing a folder or tag id as the provider fails the same way as a missing id.
        if (provider.retired() || !provider.content().typeId().equals(PROVIDER)) {
            throw new Failure(Failure.Code.NOT_FOUND, "Target tag provider not found");
        }
        // Identities are kept as a list of source-path to resource-id pairs in listing order, with
        // no merging of repeated paths.
        List<Map.Entry<String, UUID>> identities = new ArrayList<>();
        for (Identity identity : backend.migrationIdentities().tagIdentities()) {
            identities.add(Map.entry(identity.sourcePath(), identity.resourceId()));
        }
        return new TagAlarmResolver(
                bodies(invocation, FOLDER, targetProviderId),
                bodies(invocation, TAG, targetProviderId),
                targetFolder, targetProviderId, identities);
    }

    /** The provider's live folders or tags by id, read page by page. */
    private Map<UUID, JsonNode> bodies(Invocation invocation, NamespacedId type, UUID provider) {
        // Lists every resource of the type across all providers, then keeps only those whose
        // body's providerId text matches; a body without that field reads as null and is dropped.
        Map<UUID, JsonNode> out = new HashMap<>();
        UUID after = null;
        while (true) {
            // Pages of 1000 are keyed by the last resource id seen; a null after starts from the
            // beginning.
            List<ResourceStore.Listed> page = backend.resources().list(invocation, type, null, after, 1000);
            for (ResourceStore.Listed listed : page) {
                ResourceRevision head = listed.revision();
                if (head.retired()) {
                    continue;
                }
                JsonNode body = json(head.content().bodyJson());
                if (provider.toString().equals(body.path("providerId").asText(null))) {
                    out.put(head.content().resourceId(), body);
                }
            }
            // A short page ends the walk, while a full page always triggers one more request,
            // which may come back empty. For example, 2000 resources take three calls: 1000, 1000,
            // then 0.
            if (page.size() < 1000) {
                return out;
            }
            after = page.getLast().revision().content().resourceId();
        }
    }

    private static JsonNode json(String body) {
        try {
            return WireJson.MAPPER.readTree(body);
        } catch (IOException unreadable) {
            // One unparsable stored body fails the whole resolver build as an invalid
            // configuration instead of skipping that resource.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "A tag resource is not JSON");
        }
    }

    @Override
    public AlarmTarget target() {
        // The import module is looked up afresh on every call, so a module that stops or starts
        // between calls is seen on the next one.
        return new AlarmTarget() {
            @Override
            public AlarmJournalImport.Result write(String importId, List<AlarmJournalImport.Event> events) {
                return importer(s -> s.append(worker(), importId, events));
            }

            @Override
            public Instant retainedFrom() {
                return importer(s -> s.retainedFrom(worker()));
            }

            @Override
            public List<AlarmEvent> imported(UUID alarmId, Instant from, Instant to, String source) {
                return AlarmBackendGateway.this.imported(alarmId, from, to, source);
            }
        };
    }

    private <R> R importer(Function<AlarmJournalImport, R> call) {
        // Picks the first running AlarmJournalImport in the alarm family; if there is none, it
        // fails UNAVAILABLE before any call is made.
        ServiceKey<AlarmJournalImport> key = backend.modules()
                .first(AlarmService.FAMILY, AlarmJournalImport.class)
                .orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE, "No running alarm journal import"));
        return backend.modules().call(worker(), key, call);
    }

    /** Every journal event of the alarm that was imported from the given source. */
    private List<AlarmEvent> imported(UUID alarmId, Instant from, Instant to, String source) {
        List<AlarmEvent> out = new ArrayList<>();
        String cursor = null;
        do {
            // Each page asks for up to 1000 events of the import kinds for this one alarm within
            // the time window. Paging follows the journal's cursor until it comes back null.
            JournalQuery query = new JournalQuery(from, to, null, AlarmJournalImport.KINDS,
                    Set.of(alarmId), cursor, 1_000, true);
            JournalPage page = backend.features().journal(worker(), query);
            for (AlarmEvent event : page.events()) {
                // The source filter is applied here, not in the query, so pages full of events
                // from other sources still cost a round trip.
                if (from(event, source)) {
                    out.add(event);
                }
            }
            cursor = page.nextCursor();
        } while (cursor != null);
        return out;
    }

    private static boolean from(AlarmEvent event, String source) {
        // Both properties must be present. imported must hold Boolean TRUE and importSource must
        // equal source, so an event with imported false or a different source name is left out.
        TypedValue imported = event.properties().get("imported");
        TypedValue origin = event.properties().get("importSource");
        return imported != null && Boolean.TRUE.equals(imported.data())
                && origin != null && source.equals(origin.data());
    }
}
