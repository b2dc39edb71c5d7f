/*
 * Answers the fleet pane's audit query by walking the durable audit store twice, once under the
 * fleet action prefix and once under the promotion action. Each walk pages backwards through the
 * store and keeps only exact fleet actions whose target and rollout selectors match. query merges
 * the two walks by record sequence, newest first, and trims the result to the clamped limit. Each
 * kept record becomes a flat wire entry, with the principal id replaced by a display name where
 * the supplied lookup knows one.
 */
package com.rennerio.scadaops.kernel.fleet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.kernel.DurableAudit;
import com.rennerio.scadaops.kernel.http.WireJson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The audit trail of fleet actions and promotions, read from the durable audit
 * store.
 *
 * <p>Filters are applied server-side and the result is bounded: fetching the
 * whole trail to filter here would hand the caller an audit store to scroll
 * for the answer to one incident.
 */
public final class FleetAudit {

    /**
     * Every action starting with this prefix counts as a fleet action, and the fleet walk asks the
     * store for exactly this prefix.
     */
    public static final String FLEET_PREFIX = "com.rennerio.scadaops/fleet.";
    public static final String PROMOTE = "com.rennerio.scadaops/project.promote";

    /** One stored page: the durable audit store's page contract, narrowed. */
    @FunctionalInterface
    public interface Pager {

        /**
         * scan passes 0 as before for the first page, then the sequence of the last record on the
         * previous page, and always asks for PAGE records.
         */
        DurableAudit.Page page(long before, int pageSize, String prefix);
    }

    // Bounding how many pages one query may walk bounds its work on a trail
    // that outgrows memory.
    public static final int PAGE = 500;
    /**
     * With PAGE 500 and MAX_PAGES 4, one walk reads at most 2000 records per prefix, whatever
     * limit is asked for.
     */
    public static final int MAX_PAGES = 4;
    public static final int MAX_LIMIT = 500;

    private record Found(long sequence, ObjectNode entry) {
    }

    private FleetAudit() {
    }

    /**
     * The fleet actions and promotions that match the given target and rollout,
     * newest first, bounded by {@code limit}. A null or blank selector matches
     * every event.
     */
    public static ArrayNode query(Pager pager, String targetId, String rolloutId,
                                  int limit, java.util.function.Function<String, String> names) {
        // Clamps the limit to 1..MAX_LIMIT: a limit of 0 or less asks for 1 entry, and a limit of
        // 10000 asks for 500.
        int bounded = Math.max(1, Math.min(limit, MAX_LIMIT));
        List<Found> found = new ArrayList<>();
        // Each walk may return up to bounded entries, so the merged list holds at most twice
        // bounded before it is trimmed.
        found.addAll(scan(pager, FLEET_PREFIX, targetId, rolloutId, bounded, names));
        found.addAll(scan(pager, PROMOTE, targetId, rolloutId, bounded, names));
        // Sequence is the only ordering shared by the two walks, so sorting on it interleaves them
        // into one newest-first list that the loop below cuts at bounded.
        found.sort(Comparator.comparingLong(Found::sequence).reversed());
        ArrayNode out = WireJson.array();
        for (Found f : found) {
            if (out.size() >= bounded) {
                break;
            }
            out.add(f.entry());
        }
        return out;
    }

    private static List<Found> scan(Pager pager, String prefix, String targetId, String rolloutId,
                                    int limit, java.util.function.Function<String, String> names) {
        List<Found> found = new ArrayList<>();
        long before = 0;
        // The walk ends when the page budget is spent or enough matches are found, whichever comes
        // first.
        for (int page = 0; page < MAX_PAGES && found.size() < limit; page++) {
            DurableAudit.Page read = pager.page(before, PAGE, prefix);
            for (DurableAudit.Record record : read.records()) {
                JsonNode event = CanonicalJson.object(record.canonicalJson());
                // Walking a prefix also returns other actions that merely share
                // it; only the exact fleet actions are kept.
                if (!isFleetAction(event.path("action").asText())) {
                    continue;
                }
                if (!matches(event, targetId, rolloutId)) {
                    continue;
                }
                found.add(new Found(record.sequence(), entry(record, event, names)));
                if (found.size() >= limit) {
                    break;
                }
            }
            // A page shorter than PAGE means the store has nothing older under this prefix, so no
            // further page is requested.
            if (read.records().size() < PAGE) {
                break;
            }
            // The last record's sequence becomes the cursor for the next page.
            before = read.records().getLast().sequence();
        }
        return found;
    }

    /**
     * The events the fleet pane is about, exactly: a promotion, or one of the
     * fleet actions — and not another action that only shares the promotion's
     * prefix.
     */
    public static boolean isFleetAction(String action) {
        return PROMOTE.equals(action) || action.startsWith(FLEET_PREFIX);
    }

    /**
     * An event matches when both the target and the rollout selectors name it:
     * by its resource id, ignoring case, or by appearing in its recorded reason.
     */
    public static boolean matches(JsonNode event, String targetId, String rolloutId) {
        // Both selectors must name the event. A blank selector names every event, so passing only
        // a rollout id filters on the rollout alone.
        return names(event, targetId) && names(event, rolloutId);
    }

    private static boolean names(JsonNode event, String id) {
        if (id == null || id.isBlank()) {
            return true;
        }
        JsonNode details = event.path("details");
        if (id.equalsIgnoreCase(details.path("resourceId").asText(""))) {
            return true;
        }
        // The resource id comparison ignores case but the reason search does not: a target id
        // "ABC" matches resourceId "abc", but not a reason that reads "rollback of abc".
        return details.path("reason").asText("").contains(id);
    }

    private static ObjectNode entry(DurableAudit.Record record, JsonNode event,
                                    java.util.function.Function<String, String> names) {
        ObjectNode entry = WireJson.object();
        JsonNode details = event.path("details");
        entry.put("at", event.path("time").asText());
        entry.put("action", event.path("action").asText());
        entry.put("outcome", event.path("outcome").asText());
        String principal = event.path("principalId").asText();
        String name = names.apply(principal);
        // When the name lookup returns null, the raw principal id is shown as the subject.
        entry.put("subject", name != null ? name : principal);
        entry.put("resourceId", details.path("resourceId").asText(null));
        entry.put("reason", details.path("reason").asText(null));
        entry.put("sequence", record.sequence());
        return entry;
    }
}
