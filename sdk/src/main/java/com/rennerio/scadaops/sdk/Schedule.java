/*
 * Models a recurrence as immutable data of one of three kinds and works out when it is next due.
 * The interval, calendar and cron factories validate and normalize their input. fromMap parses a
 * loosely typed wire map and hands each kind to its factory. toMap writes that shape back, and
 * equals, hashCode and toString build on it. next adds a fixed offset for an interval. For the
 * other kinds it walks forward day by day in the schedule's zone and picks the earliest listed
 * time strictly after the start.
 */
package com.rennerio.scadaops.sdk;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * A recurrence that is pure data, not code: a fixed interval, wall-clock times
 * on days of the week, or a five-field cron expression.
 */
public final class Schedule {

    /** The shape for {@link #fromMap(Map, java.time.ZoneId)}. */
    public static final String JSON_SCHEMA = """
        {"type":"object","required":["kind"],"oneOf":[
          {"additionalProperties":false,"required":["kind","everyMs"],"properties":{
            "kind":{"const":"INTERVAL"},"everyMs":{"type":"integer","minimum":1000}}},
          {"additionalProperties":false,"required":["kind","times"],"properties":{
            "kind":{"const":"CALENDAR"},
            "days":{"type":"array","uniqueItems":true,"minItems":1,"items":{"enum":["MON","TUE","WED","THU","FRI","SAT","SUN"]},"description":"Absent: every day"},
            "times":{"type":"array","minItems":1,"maxItems":24,"items":{"type":"string","pattern":"^[0-2][0-9]:[0-5][0-9]$"}},
            "zone":{"type":"string","description":"IANA time zone; absent: the gateway's"}}},
          {"additionalProperties":false,"required":["kind","expression"],"properties":{
            "kind":{"const":"CRON"},
            "expression":{"type":"string","description":"minute hour day-of-month month day-of-week"},
            "zone":{"type":"string","description":"IANA time zone; absent: the gateway's"}}}]}""";

    /** The fastest interval a module may ask for. */
    public static final long MIN_INTERVAL_MS = 1000L;

    /** The most wall-clock times a calendar schedule may name. */
    public static final int MAX_TIMES = 24;

    /** How many days past the start {@link #next(Instant)} looks for a due time
     *  before calling it none, which bounds the search. */
    static final int SEARCH_DAYS = 1465;

    /** Which recurrence this is. */
    public enum Kind { INTERVAL, CALENDAR, CRON }

    /**
     * Fields a kind does not use hold neutral values. An interval has empty days and times and
     * null expression, zone and cron. A calendar has everyMs 0 and no expression or cron. A cron
     * has everyMs 0 and empty days and times, since its times live in Cron.
     */
    private final Kind kind;
    private final long everyMs;
    private final Set<DayOfWeek> days;
    private final List<LocalTime> times;
    private final String expression;
    private final ZoneId zone;
    private final Cron cron;

    private Schedule(Kind kind, long everyMs, Set<DayOfWeek> days, List<LocalTime> times,
            String expression, ZoneId zone, Cron cron) {
        this.kind = kind;
        this.everyMs = everyMs;
        this.days = days;
        this.times = times;
        this.expression = expression;
        this.zone = zone;
        this.cron = cron;
    }

    /** The same process on a fixed delay between runs.
     *  @param every at least {@link #MIN_INTERVAL_MS} */
    public static Schedule interval(Duration every) {
        // toMillis truncates, so 1,999,999 microseconds becomes 1999 ms and is rejected. Negative
        // durations fail the same check.
        long ms = every.toMillis();
        if (ms < MIN_INTERVAL_MS) {
            throw new IllegalArgumentException("everyMs must be at least " + MIN_INTERVAL_MS);
        }
        // An interval has no zone, so zone() returns empty for it.
        return new Schedule(Kind.INTERVAL, ms, Set.of(), List.of(), null, null, null);
    }

    /** {@code times} on {@code days} of each week, in {@code zone}: "the factory
     *  closes at 18:00 and 22:00 on weekdays". A beat is fixed to the wall clock,
     *  so the recurrence keeps meaning what it meant across a daylight change.
     *  @param times at least one, at most {@link #MAX_TIMES} */
    public static Schedule calendar(Collection<DayOfWeek> days, Collection<LocalTime> times,
            ZoneId zone) {
        Objects.requireNonNull(zone, "zone");
        // The collections themselves are not null-checked, so a null days or times throws
        // NullPointerException.
        if (days.isEmpty()) {
            throw new IllegalArgumentException("days must name at least one day");
        }
        if (times.isEmpty()) {
            throw new IllegalArgumentException("times must name at least one time");
        }
        // The limit counts entries before duplicates are removed. Twenty-five entries that
        // collapse to fewer distinct minutes are still rejected.
        if (times.size() > MAX_TIMES) {
            throw new IllegalArgumentException("times may name at most " + MAX_TIMES + " times");
        }
        TreeSet<LocalTime> sorted = new TreeSet<>();
        // Seconds and nanos are dropped, and the TreeSet both sorts and removes duplicates.
        // 08:00:30 and 08:00 become a single 08:00 beat.
        for (LocalTime t : times) sorted.add(t.withSecond(0).withNano(0));
        // Copying through EnumSet and then Set.copyOf gives an unmodifiable day set; a null day
        // fails here.
        return new Schedule(Kind.CALENDAR, 0, Set.copyOf(EnumSet.copyOf(days)),
                List.copyOf(sorted), null, zone, null);
    }

    /** A five-field POSIX cron expression, evaluated in {@code zone}. Months and
     *  weekdays are named by number. */
    public static Schedule cron(String expression, ZoneId zone) {
        Objects.requireNonNull(zone, "zone");
        // The expression is trimmed before it is stored and parsed, so surrounding whitespace
        // affects neither parsing nor equality.
        String trimmed = Objects.requireNonNull(expression, "expression").trim();
        return new Schedule(Kind.CRON, 0, Set.of(), List.of(), trimmed, zone,
            Cron.parse(trimmed));
    }

    /** Reads the wire map written by {@link #toMap()}, resolving a missing time
     *  zone against {@code defaultZone}.
     *  @throws IllegalArgumentException a field is unknown, missing, ill-typed or not a time */
    public static Schedule fromMap(Map<String, ?> map, ZoneId defaultZone) {
        // kind is checked before the unknown-key scan, so a map with a missing kind and an extra
        // key reports the kind.
        Object kind = map.get("kind");
        if (!(kind instanceof String k)) {
            throw new IllegalArgumentException("schedule.kind is required");
        }
        // Keys valid for any kind pass this loop. An INTERVAL map that also carries times is
        // accepted, and the times are ignored.
        for (String key : map.keySet()) {
            if (!List.of("kind", "everyMs", "days", "times", "zone", "expression")
                    .contains(key)) {
                throw new IllegalArgumentException("schedule." + key + " is not a schedule field");
            }
        }
        return switch (k) {
            case "INTERVAL" -> {
                // Any Number is accepted and truncated by longValue, so 1500.9 becomes 1500 ms.
                // Values under 1000 then fail in interval.
                if (!(map.get("everyMs") instanceof Number n)) {
                    throw new IllegalArgumentException("schedule.everyMs is required");
                }
                yield interval(Duration.ofMillis(n.longValue()));
            }
            case "CALENDAR" -> {
                // An absent days entry means every day. A present but empty list leaves the set
                // empty, which calendar then rejects.
                Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
                Object rawDays = map.get("days");
                if (rawDays == null) {
                    days = EnumSet.allOf(DayOfWeek.class);
                } else if (rawDays instanceof List<?> list) {
                    for (Object d : list) days.add(day(d));
                } else {
                    throw new IllegalArgumentException("schedule.days must be a list");
                }
                if (!(map.get("times") instanceof List<?> rawTimes)) {
                    throw new IllegalArgumentException("schedule.times is required");
                }
                List<LocalTime> times = new ArrayList<>();
                // Each entry must be an HH:mm string; time() rejects anything else before calendar
                // runs.
                for (Object t : rawTimes) times.add(time(t));
                ZoneId zoneId = zone(map, defaultZone);
                try {
                    yield calendar(days, times, zoneId);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("schedule." + e.getMessage(), e);
                }
            }
            case "CRON" -> {
                // A non-string or missing expression is rejected here. Parse errors come back as
                // "schedule.expression: " followed by the Cron message.
                if (!(map.get("expression") instanceof String e)) {
                    throw new IllegalArgumentException("schedule.expression is required");
                }
                ZoneId zoneId = zone(map, defaultZone);
                try {
                    yield cron(e, zoneId);
                } catch (IllegalArgumentException ex) {
                    throw new IllegalArgumentException("schedule.expression: "
                        + ex.getMessage(), ex);
                }
            }
            default -> throw new IllegalArgumentException(
                "schedule.kind must be INTERVAL, CALENDAR or CRON");
        };
    }

    /**
     * Only an absent zone falls back to defaultZone, which must then be non-null. A present value
     * that is not a string is rejected.
     */
    private static ZoneId zone(Map<String, ?> map, ZoneId defaultZone) {
        Object zone = map.get("zone");
        if (zone == null) return Objects.requireNonNull(defaultZone, "defaultZone");
        if (zone instanceof String z) {
            // ZoneId.of throws a RuntimeException for a malformed or unknown id; it is rethrown
            // with the field named.
            try { return ZoneId.of(z); }
            catch (RuntimeException e) {
                throw new IllegalArgumentException(
                    "schedule.zone is not a known time zone: " + z, e);
            }
        }
        throw new IllegalArgumentException("schedule.zone is a text");
    }

    /**
     * Compares against the first three letters of each enum name, ignoring case. "mon" and "Mon"
     * give MONDAY, while "MONDAY" fails.
     */
    private static DayOfWeek day(Object value) {
        if (value instanceof String s) {
            for (DayOfWeek d : DayOfWeek.values()) {
                if (d.name().substring(0, 3).equals(s.toUpperCase(Locale.ROOT))) {
                    return d;
                }
            }
        }
        throw new IllegalArgumentException(
            "schedule.days must be MON, TUE, WED, THU, FRI, SAT or SUN");
    }

    private static LocalTime time(Object value) {
        // The regex rules out forms such as "08:00:00" that LocalTime.parse would accept. "25:00"
        // passes the regex but fails to parse and ends at the same message.
        if (value instanceof String s && s.matches("\\d{2}:\\d{2}")) {
            try { return LocalTime.parse(s); }
            catch (DateTimeParseException ignored) {
                // fall through to the one message
            }
        }
        throw new IllegalArgumentException("schedule.times must be HH:mm times of day");
    }

    public Kind kind() { return kind; }

    public long everyMs() { return everyMs; }

    /**
     * For a calendar this is an unmodifiable set. It is empty for interval and cron.
     */
    public Set<DayOfWeek> days() { return days; }

    public List<LocalTime> times() { return times; }

    /**
     * Present only for cron. zone() is present for calendar and cron and empty for interval.
     */
    public Optional<String> expression() { return Optional.ofNullable(expression); }

    public Optional<ZoneId> zone() { return Optional.ofNullable(zone); }

    /**
     * The first beat strictly after {@code after}, or empty when none is coming
     * within {@link #SEARCH_DAYS} days, which for a valid cron means the fields can
     * never coincide (for example 30 February).
     */
    public Optional<Instant> next(Instant after) {
        // An interval ignores zone and wall clock and just adds everyMs, so this branch always
        // returns a value.
        if (kind == Kind.INTERVAL) return Optional.of(after.plusMillis(everyMs));
        // The search starts on the start instant's own local date, because a later time that same
        // day may still be due.
        LocalDate date = LocalDate.ofInstant(after, zone);
        // n runs from 0 to SEARCH_DAYS inclusive, so at most 1466 dates are examined before the
        // search returns empty.
        for (int n = 0; n <= SEARCH_DAYS; n++) {
            if (matches(date)) {
                Instant first = null;
                for (LocalTime time : timesOf(date)) {
                    // With a null preferred offset, a time in a daylight gap moves forward by the
                    // gap's length, and a time in an overlap takes the earlier offset. On a
                    // spring-forward night with a one-hour gap at 02:00, 02:30 fires at 03:30.
                    Instant at = ZonedDateTime.ofLocal(
                        LocalDateTime.of(date, time), zone, null).toInstant();
                    // Every time on the date is checked and the earliest instant kept. A gap shift
                    // can move an earlier listed time past a later one, so stopping at the first
                    // hit could pick the wrong beat.
                    if (at.isAfter(after) && (first == null || at.isBefore(first))) {
                        first = at;
                    }
                }
                // A matching date whose times all fall at or before the start, usually the first
                // day, moves on to the next date.
                if (first != null) return Optional.of(first);
            }
            date = date.plusDays(1);
        }
        return Optional.empty();
    }

    /**
     * A calendar tests only the weekday; a cron checks its month, day-of-month and day-of-week
     * bits.
     */
    private boolean matches(LocalDate date) {
        if (kind == Kind.CALENDAR) return days.contains(date.getDayOfWeek());
        return cron.matches(date);
    }

    private List<LocalTime> timesOf(LocalDate date) {
        // Cron times are the sorted hour and minute pairs computed once at parse time.
        return kind == Kind.CALENDAR ? times : cron.times();
    }

    /** The wire shape {@link #fromMap(Map, java.time.ZoneId)} reads back. */
    public Map<String, Object> toMap() {
        // Each kind writes only its own fields. The zone is written as its id even when it came
        // from defaultZone, so a round trip through fromMap keeps the same zone.
        return switch (kind) {
            case INTERVAL -> Map.of("kind", kind.name(), "everyMs", everyMs);
            case CALENDAR -> {
                List<String> d = new ArrayList<>();
                // Copying through EnumSet orders the days Monday first whatever the stored set's
                // order, which keeps the list stable for equality.
                for (DayOfWeek day : EnumSet.copyOf(days)) d.add(day.name().substring(0, 3));
                List<String> t = new ArrayList<>();
                // Seconds were zeroed, so LocalTime.toString yields HH:mm, the only form time()
                // reads back.
                for (LocalTime time : times) t.add(time.toString());
                yield Map.of("kind", kind.name(), "days", d, "times", t, "zone", zone.getId());
            }
            case CRON -> Map.of("kind", kind.name(), "expression", expression,
                "zone", zone.getId());
        };
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares wire maps. "0 * * * *" and "0 0-23 * * *" fire alike but are not
        // equal.
        return o instanceof Schedule s && toMap().equals(s.toMap());
    }

    @Override
    public int hashCode() { return toMap().hashCode(); }

    @Override
    public String toString() { return "Schedule" + toMap(); }

    /** A parsed five-field cron expression. */
    private record Cron(BitSet minutes, BitSet hours, BitSet daysOfMonth,
            BitSet months, BitSet daysOfWeek, boolean domRestricted,
            boolean dowRestricted, List<LocalTime> times) {

        static Cron parse(String expression) {
            // Splits on any run of whitespace; this relies on cron() having trimmed, since a
            // leading space would give an empty first field.
            String[] fields = expression.split("\\s+");
            if (fields.length != 5) {
                throw new IllegalArgumentException(
                    "must have five fields: minute, hour, day of month, month, day of week");
            }
            BitSet minutes = field(fields[0], 0, 59, "minute");
            BitSet hours = field(fields[1], 0, 23, "hour");
            BitSet dom = field(fields[2], 1, 31, "day of month");
            BitSet months = field(fields[3], 1, 12, "month");
            // Day of week accepts 0 to 7 so that both 0 and 7 can name Sunday.
            BitSet dow = field(fields[4], 0, 7, "day of week");
            // 7 is another name for Sunday
            if (dow.get(7)) {
                dow.set(0);
            }
            // Builds every hour and minute pair in ascending order. "0,30 9-10 * * *" yields
            // 09:00, 09:30, 10:00 and 10:30, and there are at most 1440 entries.
            List<LocalTime> times = new ArrayList<>();
            for (int h = hours.nextSetBit(0); h >= 0; h = hours.nextSetBit(h + 1)) {
                for (int m = minutes.nextSetBit(0); m >= 0; m = minutes.nextSetBit(m + 1)) {
                    times.add(LocalTime.of(h, m));
                }
            }
            return new Cron(minutes, hours, dom, months, dow,
                !fields[2].equals("*"), !fields[4].equals("*"), List.copyOf(times));
        }

        /**
         * The month must always match. "0 9 13 * 5" fires on the 13th and on every Friday. "0 9 13
         * * *" fires only on the 13th, because its unrestricted day-of-week field has every bit
         * set.
         */
        boolean matches(LocalDate date) {
            if (!months.get(date.getMonthValue())) return false;
            boolean dom = daysOfMonth.get(date.getDayOfMonth());
            // java.time numbers Monday 1 through Sunday 7, and % 7 turns Sunday into 0 to match
            // cron numbering. That is why bit 7 is copied into bit 0 at parse time.
            boolean dow = daysOfWeek.get(date.getDayOfWeek().getValue() % 7);
            // Vixie cron: a day restricted in both fields fires when either matches.
            return domRestricted && dowRestricted ? (dom || dow) : (dom && dow);
        }

        /**
         * Reads a comma list of parts. Each part is *, a single value or an a-b range, optionally
         * followed by /step, and every number is range-checked against min and max.
         */
        private static BitSet field(String text, int min, int max, String name) {
            BitSet bits = new BitSet(max + 1);
            // The -1 limit keeps empty parts, so "1,,2" or a trailing comma fails in number
            // instead of being skipped.
            for (String part : text.split(",", -1)) {
                int step = 1;
                String range = part;
                int slash = part.indexOf('/');
                if (slash >= 0) {
                    step = number(part.substring(slash + 1), 1, max, name);
                    range = part.substring(0, slash);
                }
                int from;
                int to;
                if (range.equals("*")) {
                    from = min;
                    to = max;
                } else if (range.contains("-")) {
                    // A leading minus, as in "-5", splits into an empty start that number rejects.
                    String[] ends = range.split("-", -1);
                    if (ends.length != 2) throw bad(name, part);
                    from = number(ends[0], min, max, name);
                    to = number(ends[1], min, max, name);
                    // Descending ranges such as 22-2 are rejected rather than wrapped around.
                    if (from > to) throw bad(name, part);
                } else {
                    from = number(range, min, max, name);
                    // A single value with a step runs to the field maximum, so "5/20" in minutes
                    // means 5, 25 and 45.
                    to = slash >= 0 ? max : from;
                }
                for (int v = from; v <= to; v += step) bits.set(v);
            }
            return bits;
        }

        /**
         * Returns only values from min to max. Non-numbers and out-of-range numbers share one
         * message that names the field and its bounds.
         */
        private static int number(String text, int min, int max, String name) {
            try {
                int v = Integer.parseInt(text);
                if (v >= min && v <= max) return v;
            } catch (NumberFormatException ignored) {
                // message below
            }
            throw new IllegalArgumentException(name + " must be a number from " + min + " to "
                + max + ", not '" + text + "'");
        }

        private static IllegalArgumentException bad(String name, String part) {
            return new IllegalArgumentException(name + " field '" + part + "' is not valid");
        }
    }
}
