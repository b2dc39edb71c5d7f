/*
 * Works out which roster contacts answer at an instant and why, and splits a time span into
 * segments over which that answer stays constant. decide runs a fixed pipeline over bit sets
 * indexed by position in roster.contacts(): presence windows with holidays, then rotation
 * narrowing, then the selected override, and finally the cause. Override bounds are converted to
 * instants once at construction, in the order of roster.overrides(), so an index found in
 * overrideSpans also selects the override. segments calls decide only at candidate instants where
 * some input can change, and merges equal neighbours.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.alarms.AlarmNotifications;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Who is on call at an instant. Presence windows select contacts first — a
 * contact without windows is always present — the rotation then drops the
 * rotation members not on shift, and an override spanning the instant either
 * replaces that set or adds to it.
 */
final class Coverage {
    /** The cause token when every contact is off duty — a coverage hole. */
    static final String GAP = "gap";
    /** The cause token when an override decided who is on call. */
    static final String OVERRIDE = "override";
    /** The cause token when the calendar's holidays changed who is on call. */
    static final String HOLIDAY = "holiday";
    /** The cause token when the rotation changed who is on call. */
    static final String ROTATION = "rotation";
    /** The cause token when presence windows alone decide. */
    static final String WINDOWS = "windows";

    /** The contacts answering at an instant, with the reason for that set. */
    record Decision(BitSet contacts, String why) {
    }

    private final NotificationConfig.Roster roster;
    private final ZoneId zone;
    private final Set<LocalDate> holidays;
    private final LocalDateTime rotationStart;
    // Override spans as instants in the zone.
    private final List<Instant[]> overrideSpans = new ArrayList<>();

    Coverage(NotificationConfig.Roster roster, ZoneId fallbackZone, Set<LocalDate> holidays) {
        this.roster = roster;
        // The roster's own zone wins, and the fallback applies only when the roster has none;
        // every local time in this class is read in this zone.
        this.zone = roster.timeZone() == null ? fallbackZone : roster.timeZone();
        this.holidays = holidays;
        var rotation = roster.rotation();
        this.rotationStart = rotation == null ? null : rotation.start();
        for (var override : roster.overrides()) {
            // Each span is half-open, from inclusive and to exclusive; its index matches
            // roster.overrides(), which decide relies on.
            overrideSpans.add(new Instant[]{instant(override.from()), instant(override.to())});
        }
    }

    ZoneId zone() {
        return zone;
    }

    /** Everyone answering the roster at this instant, in roster order; never null, possibly empty. */
    List<NotificationConfig.Contact> onCall(Instant now) {
        return contacts(decide(now).contacts());
    }

    /**
     * The contacts answering at an instant and why that set: presence windows,
     * narrowed by the rotation, then the latest-starting override spanning the
     * instant, if any.
     */
    Decision decide(Instant now) {
        var local = LocalDateTime.ofInstant(now, zone);
        var windowed = windowed(local, holidays);
        var narrowed = narrowed(windowed, now);
        var override = override(now);
        // The override is applied to the already narrowed set, so an ADD override adds to the
        // rotation's choice while any other mode discards it.
        var result = override < 0 ? narrowed : overridden(roster.overrides().get(override), narrowed);
        return new Decision(result, why(result, override, windowed, local));
    }

    /** The cause to report: a gap first, then an override, a holiday, the rotation, the windows. */
    private String why(BitSet result, int override, BitSet windowed, LocalDateTime local) {
        // The first matching cause wins, so an override that leaves nobody still reports GAP.
        if (result.isEmpty()) {
            return GAP;
        }
        if (override >= 0) {
            return OVERRIDE;
        }
        // A holiday is reported before the rotation.
        if (holidayDecided(windowed, local)) {
            return HOLIDAY;
        }
        if (rotationDecided(windowed)) {
            return ROTATION;
        }
        return WINDOWS;
    }

    /** Whether a holiday today or yesterday changed who is present. */
    private boolean holidayDecided(BitSet windowed, LocalDateTime local) {
        var date = local.toLocalDate();
        // Yesterday's date is checked as well. The holiday is named only when recomputing presence
        // with no holidays at all gives a different set.
        if (!(holidays.contains(date) || holidays.contains(date.minusDays(1)))) {
            return false;
        }
        return !windowed.equals(windowed(local, java.util.Set.of()));
    }

    /** Whether any present contact is a rotation member. */
    private boolean rotationDecided(BitSet windowed) {
        var rotation = roster.rotation();
        if (rotation == null) {
            return false;
        }
        // Reports ROTATION whenever any present contact belongs to the rotation, even when
        // narrowing removed no one.
        for (var index = windowed.nextSetBit(0); index >= 0; index = windowed.nextSetBit(index + 1)) {
            if (rotation.members().contains(roster.contacts().get(index).name())) {
                return true;
            }
        }
        return false;
    }

    /** The contacts present by their windows; a contact without windows is always present. */
    private BitSet windowed(LocalDateTime local, Set<LocalDate> holidayDates) {
        var result = new BitSet();
        var contacts = roster.contacts();
        for (var i = 0; i < contacts.size(); i++) {
            var windows = contacts.get(i).onCall();
            // Bit i stands for roster.contacts().get(i); every bit set in this class uses the same
            // indexing.
            if (windows.isEmpty() || covered(windows, local, holidayDates)) {
                result.set(i);
            }
        }
        return result;
    }

    private static boolean covered(List<NotificationConfig.Window> windows, LocalDateTime local,
                                   Set<LocalDate> holidayDates) {
        for (var window : windows) {
            if (window.covers(local, holidayDates)) {
                return true;
            }
        }
        return false;
    }

    /** The first rotation member on shift now. */
    String member(Instant now) {
        // Needs a rotation and at least one name on shift; List.getFirst throws on an empty list.
        return members(now).getFirst();
    }

    /** The rotation members on shift now. */
    List<String> members(Instant now) {
        var rotation = roster.rotation();
        var shift = shiftAt(now);
        var members = rotation.members().size();
        // More on-call slots than members are capped, so no name repeats within one shift.
        var count = Math.min(rotation.onCallCount(), members);
        // floorMod: before the start the count runs negative and % would not
        // wrap around.
        var names = new ArrayList<String>(count);
        for (var i = 0; i < count; i++) {
            // Each shift takes the next count members in a cycle. With members A, B, C and count
            // 2: shift 0 gives A and B, shift 1 gives slots 2 and 0 (C and A), and shift -1 gives
            // slots 1 and 2 (B and C).
            var slot = Math.floorMod(shift * count + i, members);
            names.add(rotation.members().get(slot));
        }
        return List.copyOf(names);
    }

    /** Drops the present rotation members that are not on shift now. */
    private BitSet narrowed(BitSet windowed, Instant now) {
        // Without a rotation, the presence windows alone decide. Contacts outside the rotation are
        // never dropped.
        var rotation = roster.rotation();
        if (rotation == null) {
            return windowed;
        }
        var current = members(now);
        // Cloned so that the windowed set stays intact for why.
        var result = (BitSet) windowed.clone();
        for (var index = result.nextSetBit(0); index >= 0; index = result.nextSetBit(index + 1)) {
            var name = roster.contacts().get(index).name();
            if (rotation.members().contains(name) && !current.contains(name)) {
                result.clear(index);
            }
        }
        return result;
    }

    /** The number of the shift an instant falls in. */
    private long shiftAt(Instant now) {
        // Estimate from local time, then correct against the actual hand-over instants.
        var elapsed = Duration.between(rotationStart, LocalDateTime.ofInstant(now, zone)).getSeconds();
        // Needs a rotation, because rotationStart is null otherwise. Example: with a start at
        // 06:00 local and 12-hour shifts, 19:00 local on the same day is 13 hours elapsed, giving
        // shift 1. Across a daylight-saving change, local elapsed time differs from real time, so
        // the loops adjust until handover(shift) <= now < handover(shift + 1).
        var shift = Math.floorDiv(elapsed, shiftSeconds());
        while (handover(shift).isAfter(now)) {
            shift--;
        }
        while (!handover(shift + 1).isAfter(now)) {
            shift++;
        }
        return shift;
    }

    /** When a shift starts, its local start read in the zone. */
    private Instant handover(long shift) {
        // As with ZonedDateTime, a start inside a daylight-saving gap moves forward, and one
        // inside an overlap takes the earlier offset.
        return instant(rotationStart.plusSeconds(shift * shiftSeconds()));
    }

    private long shiftSeconds() {
        // The 3_600L literal makes the multiplication run in long.
        return roster.rotation().shiftHours() * 3_600L;
    }

    /** The latest-starting override spanning the instant, or -1. */
    private int override(Instant now) {
        var selected = -1;
        for (var i = 0; i < overrideSpans.size(); i++) {
            var span = overrideSpans.get(i);
            var spans = !now.isBefore(span[0]) && now.isBefore(span[1]);
            if (!spans) {
                continue;
            }
            // Among spanning overrides the latest start wins; on equal starts the later one in the
            // list wins, because an equal start is not before the selected one.
            if (selected < 0 || !span[0].isBefore(overrideSpans.get(selected)[0])) {
                selected = i;
            }
        }
        return selected;
    }

    private BitSet overridden(NotificationConfig.RosterOverride override, BitSet available) {
        // ADD keeps the narrowed set and adds the named contacts; any other mode starts empty, so
        // only the named contacts answer. Names not in the roster match nothing.
        var result = override.mode() == NotificationConfig.OverrideMode.ADD
                ? (BitSet) available.clone() : new BitSet();
        for (var i = 0; i < roster.contacts().size(); i++) {
            if (override.contacts().contains(roster.contacts().get(i).name())) {
                result.set(i);
            }
        }
        return result;
    }

    private List<NotificationConfig.Contact> contacts(BitSet indices) {
        var selected = new ArrayList<NotificationConfig.Contact>();
        for (var i = indices.nextSetBit(0); i >= 0; i = indices.nextSetBit(i + 1)) {
            selected.add(roster.contacts().get(i));
        }
        return List.copyOf(selected);
    }

    private Instant instant(LocalDateTime local) {
        return local.atZone(zone).toInstant();
    }

    /**
     * The decisions over a span as segments: a new segment starts at each
     * candidate instant where the decision changes, and the last one ends at
     * {@code until}.
     */
    List<AlarmNotifications.CoverageSegment> segments(Instant from, Instant until) {
        var result = new ArrayList<AlarmNotifications.CoverageSegment>();
        // When from is before until, the first point is from itself, so start and current are set
        // before the final segment is added.
        List<Instant> points = new ArrayList<>(candidates(from, until));
        Decision current = null;
        Instant start = null;
        for (var point : points) {
            var decision = decide(point);
            // Decision is a record, so equality compares both the contact bits and the cause; a
            // change in cause alone starts a new segment.
            if (current != null && current.equals(decision)) {
                continue;
            }
            if (current != null) {
                result.add(segment(start, point, current));
            }
            current = decision;
            start = point;
        }
        // The last open segment runs to until, which is not itself probed.
        result.add(segment(start, until, current));
        return List.copyOf(result);
    }

    private AlarmNotifications.CoverageSegment segment(Instant from, Instant to, Decision decision) {
        var names = new ArrayList<String>();
        for (var contact : contacts(decision.contacts())) {
            names.add(contact.name());
        }
        return new AlarmNotifications.CoverageSegment(from, to, names, decision.why());
    }

    /**
     * The instants in {@code [from, to)} at which {@link #decide} can answer
     * differently: the start, the local window and override bounds, the zone
     * transitions, the hand-overs and the override edges.
     */
    private SortedSet<Instant> candidates(Instant from, Instant to) {
        var result = new TreeSet<Instant>();
        // from is always a point, and subSet keeps only instants from from up to but excluding to,
        // dropping hand-overs and override edges outside the span.
        result.add(from);
        addLocalBounds(result, from, to);
        addTransitions(result, from, to);
        addHandovers(result, from, to);
        for (var span : overrideSpans) {
            result.add(span[0]);
            result.add(span[1]);
        }
        return result.subSet(from, to);
    }

    private void addLocalBounds(SortedSet<Instant> into, Instant from, Instant to) {
        var times = new TreeSet<LocalTime>();
        // Midnight is a candidate because the local date, and with it any holiday's effect,
        // changes there.
        times.add(LocalTime.MIDNIGHT);
        for (var contact : roster.contacts()) {
            for (var window : contact.onCall()) {
                times.add(window.from());
                times.add(window.to());
            }
        }
        for (var override : roster.overrides()) {
            // Override bounds are added at every valid offset, so both readings of a time inside
            // an overlap become candidates.
            addLocal(into, override.from());
            addLocal(into, override.to());
        }
        // Start a day early for windows that cross midnight.
        var date = LocalDate.ofInstant(from, zone).minusDays(1);
        var last = LocalDate.ofInstant(to, zone).plusDays(1);
        while (!date.isAfter(last)) {
            for (var time : times) {
                addLocal(into, date.atTime(time));
            }
            date = date.plusDays(1);
        }
    }

    /** A local bound as the instants it names: one per valid offset, none in a gap. */
    private void addLocal(SortedSet<Instant> into, LocalDateTime local) {
        // An overlap yields two instants and a gap yields none, so every real instant a wall-clock
        // bound names is kept.
        for (var offset : zone.getRules().getValidOffsets(local)) {
            into.add(local.toInstant(offset));
        }
    }

    private void addTransitions(SortedSet<Instant> into, Instant from, Instant to) {
        var rules = zone.getRules();
        // nextTransition returns the first transition strictly after its argument, so starting one
        // second early includes a transition exactly at from.
        var next = rules.nextTransition(from.minusSeconds(1));
        while (next != null && next.getInstant().isBefore(to)) {
            into.add(next.getInstant());
            next = rules.nextTransition(next.getInstant());
        }
    }

    private void addHandovers(SortedSet<Instant> into, Instant from, Instant to) {
        if (roster.rotation() == null) {
            return;
        }
        // shiftAt(from) gives the shift whose hand-over is at or before from; an earlier hand-over
        // is trimmed later by subSet.
        var shift = shiftAt(from);
        while (handover(shift).isBefore(to)) {
            into.add(handover(shift));
            shift++;
        }
    }
}
