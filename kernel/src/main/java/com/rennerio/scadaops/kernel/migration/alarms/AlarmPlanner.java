/*
 * Builds an AlarmPlan in two passes. It first totals the journal over the requested range, picks
 * the sources the request names or its prefix matches, and resolves each one while counting how
 * many sources land on every target alarm id. A second pass then needs those complete counts to
 * mark shared targets, asks the target how many imports already exist for each ready source, and
 * gives the list to AlarmPlan.of().
 */
package com.rennerio.scadaops.kernel.migration.alarms;

import com.rennerio.scadaops.kernel.migration.alarms.AlarmJournalSource.Totals;
import com.rennerio.scadaops.sdk.alarms.AlarmIds;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** Totals the source journal, resolves each source and predicts collisions. */
final class AlarmPlanner {

    private AlarmPlanner() {
    }

    static AlarmPlan plan(AlarmRequest request, AlarmJournalSource source, AlarmResolver resolver,
            AlarmTarget target) {
        // Read before the journal is totalled and passed into the plan unchanged.
        Instant retainedFrom = target.retainedFrom();
        Map<String, Totals> totals = source.totals(request.from(), request.to());

        Map<String, Totals> selected = select(request, totals);
        Map<String, AlarmResolver.Resolution> resolved = new LinkedHashMap<>();
        // Count of resolved sources per target alarm id, filled fully before any Source is built.
        Map<UUID, Integer> targets = new HashMap<>();

        for (String path : selected.keySet()) {
            AlarmResolver.Resolution resolution = resolver.resolve(AlarmSourcePath.parse(path));
            resolved.put(path, resolution);
            if (resolution.resolved()) {
                // Two paths that resolve to the same tag and definition raise the count for that
                // alarm id to 2.
                targets.merge(alarmId(resolution), 1, Integer::sum);
            }
        }

        String key = AlarmPlan.sourceKey(request.datasourceId());
        List<AlarmPlan.Source> sources = new ArrayList<>();
        for (Map.Entry<String, Totals> entry : selected.entrySet()) {
            AlarmResolver.Resolution resolution = resolved.get(entry.getKey());
            sources.add(source(request, key, entry.getKey(), entry.getValue(), resolution, targets, target));
        }
        return AlarmPlan.of(request, sources, retainedFrom);
    }

    /**
     * The result is a TreeMap, so sources appear sorted by path. With no prefix, every requested
     * path is kept even if the journal has none of its events, using zero totals.
     */
    private static Map<String, Totals> select(AlarmRequest request, Map<String, Totals> totals) {
        Map<String, Totals> out = new TreeMap<>();
        if (request.prefix() == null) {
            for (String path : request.sources()) {
                out.put(path, totals.getOrDefault(path, new Totals(path, 0, 0, 0, null, null)));
            }
            return out;
        }
        String prefix = normalized(request.prefix());
        for (Map.Entry<String, Totals> entry : totals.entrySet()) {
            AlarmSourcePath parsed = AlarmSourcePath.parse(entry.getKey());
            // Prefix match ignores case and leading slashes, the provider match ignores case, and
            // paths that fail to parse are left out.
            if (parsed != null && normalized(parsed.tagPath()).startsWith(prefix)
                    && (request.sourceProvider() == null
                            || parsed.provider().equalsIgnoreCase(request.sourceProvider()))) {
                out.put(entry.getKey(), entry.getValue());
            }
        }
        return out;
    }

    /**
     * For example, " /Site/Pump" becomes "site/pump".
     */
    private static String normalized(String path) {
        String text = path.trim().toLowerCase(Locale.ROOT);
        while (text.startsWith("/")) {
            text = text.substring(1);
        }
        return text;
    }

    private static AlarmPlan.Source source(AlarmRequest request, String key, String path, Totals totals,
            AlarmResolver.Resolution resolution, Map<UUID, Integer> targets, AlarmTarget target) {
        AlarmSourcePath parsed = AlarmSourcePath.parse(path);
        // The resolver's reason comes first; SHARED_TARGET replaces it for a resolved source whose
        // alarm id was counted more than once.
        String reason = resolution.unresolved();
        if (resolution.resolved() && targets.get(alarmId(resolution)) > 1) {
            reason = AlarmPlan.SHARED_TARGET;
        }
        // NOT_IN_SOURCE is set only when no other reason applies.
        if (reason == null && totals.events() == 0) {
            reason = AlarmPlan.NOT_IN_SOURCE;
        }

        long existing = 0;
        AlarmPlan.Status status = AlarmPlan.Status.UNRESOLVED;
        if (reason == null) {
            // The target is queried only for sources with no reason; existing counts imports
            // already made under this datasource key for that alarm over the same range.
            existing = target.imported(alarmId(resolution), request.from(), request.to(), key).size();
            status = existing > 0 ? AlarmPlan.Status.COLLISION : AlarmPlan.Status.READY;
        }

        // Target fields stay null unless the source is ready or colliding, while counts and times
        // are always filled.
        boolean ok = reason == null;
        return new AlarmPlan.Source(path, parsed == null ? null : parsed.tagPath(),
                parsed == null ? null : parsed.alarm(), status, reason,
                ok ? resolution.tagId() : null,
                ok ? resolution.providerId() : null,
                ok ? resolution.targetPath() : null,
                ok ? alarmId(resolution) : null,
                ok ? resolution.definitionId() : null,
                ok ? resolution.alarmName() : null,
                ok ? resolution.label() : null,
                ok ? resolution.priority().name() : null,
                totals.events(), totals.actives(), totals.clears(), totals.acks(),
                totals.first(), totals.last(), existing);
    }

    /**
     * The target alarm id derived from the tag id and the definition id, used both for counting
     * shared targets and for the plan entries.
     */
    static UUID alarmId(AlarmResolver.Resolution resolution) {
        return AlarmIds.alarmId(resolution.tagId(), resolution.definitionId());
    }
}
