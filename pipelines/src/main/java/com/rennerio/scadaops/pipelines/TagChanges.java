/*
 * Tracks the last sample seen per trigger and path and turns real changes into event maps carrying
 * path, value, quality, time and previous. sample() records each read, compares it with the stored
 * baseline through changed(), and then either queues the event for immediate handling or holds it
 * until the trigger's debounce period passes. due() drains both queues for one trigger. All three
 * maps are keyed by trigger id and guarded by the instance lock, and clear() resets them together.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Filters raw tag-change events down to the ones a trigger's flow acts on. */
final class TagChanges {

    /**
     * Holds the value as converted by Tags.sample, the quality name and the time string.
     */
    private record Seen(Object value, String quality, String time) {}
    private record Pending(Map<String, Object> event, Instant dueAt) {}

    // Bound the silent paths: a trigger event is tiny, but a writer toggling
    // very many signals inside one quiet period would otherwise grow these
    // without limit. Past the cap a new path is dropped rather than admitted.
    static final int MAX_PENDING = 10_000;

    /** Last accepted sample per trigger and path, so retransmits stay silent. */
    private final Map<String, Map<String, Seen>> seen = new HashMap<>();
    /** Debounce candidates per trigger and path, latest value winning. */
    private final Map<String, LinkedHashMap<String, Pending>> pending = new HashMap<>();
    /** Changes to act on at once, drained by the next {@link #due}. */
    private final Map<String, List<Object>> immediate = new HashMap<>();

    synchronized void sample(TriggerSpec trigger, String path,
            SignalProvider.ReadResult r, Instant now) {
        Map<String, Object> current = Tags.sample(r);
        Seen next = new Seen(current.get("value"),
                (String) current.get("quality"), (String) current.get("time"));
        // The first sample for a path only seeds the baseline, because put returns null and no
        // event fires. Every sample replaces the baseline, even an unchanged retransmit.
        Seen previous = seen.computeIfAbsent(trigger.id(), k -> new HashMap<>()).put(path, next);
        if (previous == null || !changed(trigger, previous, next)) {
            return;
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("path", path);
        event.put("value", next.value());
        event.put("quality", next.quality());
        event.put("time", next.time());
        // A debounce of zero or less means no coalescing: the event is queued for the next due()
        // at once.
        if (trigger.debounceMs() <= 0) {
            event.put("previous", json(previous));
            List<Object> queued = immediate.computeIfAbsent(trigger.id(), k -> new ArrayList<>());
            // Past the cap, further immediate events for this trigger are dropped until due()
            // drains the list.
            if (queued.size() < MAX_PENDING) queued.add(event);
            return;
        }
        LinkedHashMap<String, Pending> waiting =
                pending.computeIfAbsent(trigger.id(), k -> new LinkedHashMap<>());
        // Remove-then-insert keeps the map ordered by the last change for this
        // path, so the cap below always refuses a NEW path, never one already
        // being coalesced. The latest value still wins.
        Pending earlier = waiting.remove(path);
        // The oldest previous is kept. When a path goes 1→2→3 within the quiet period, the
        // surviving event reports previous 1 and value 3, so one event spans the whole burst.
        event.put("previous", earlier != null ? earlier.event().get("previous") : json(previous));
        if (waiting.size() >= MAX_PENDING) return;
        // Each change restarts the quiet period. With debounceMs 500, changes at t=0 and t=300
        // produce one event due at t=800.
        waiting.put(path, new Pending(event, now.plusMillis(trigger.debounceMs())));
    }

    private static boolean changed(TriggerSpec trigger, Seen previous, Seen next) {
        // Value equality is decided by FlowStages.OnChange.same. A quality change alone counts
        // only when the trigger has onQuality set.
        if (!FlowStages.OnChange.same(previous.value(), next.value())) return true;
        return trigger.onQuality() && !previous.quality().equals(next.quality());
    }

    private static Map<String, Object> json(Seen seen) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("value", seen.value());
        p.put("quality", seen.quality());
        p.put("time", seen.time());
        return p;
    }

    /** Returns and clears the trigger's changes that are ready to act on. */
    synchronized List<Object> due(String triggerId, Instant now) {
        // Immediate events come first, then debounced ones in order of their last change. Entries
        // not yet due stay for a later call.
        LinkedHashMap<String, Pending> waiting = pending.get(triggerId);
        List<Object> out = new ArrayList<>();
        List<Object> queued = immediate.remove(triggerId);
        if (queued != null) out.addAll(queued);
        if (waiting == null) return out;
        var it = waiting.values().iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            // isAfter lets an entry whose dueAt equals now go out in this call.
            if (p.dueAt().isAfter(now)) continue;
            out.add(p.event());
            it.remove();
        }
        return out;
    }

    synchronized void clear() {
        seen.clear();
        pending.clear();
        immediate.clear();
    }
}
