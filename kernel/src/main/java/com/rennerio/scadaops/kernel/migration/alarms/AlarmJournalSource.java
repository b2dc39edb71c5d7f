/*
 * Reads an alarm event journal through SourceQuery. totals() pages per-source counts for planning,
 * events() and ends() read event rows, and data() and prior() fetch property values and earlier
 * clears and acks for given event ids. Every time bound becomes a local-time text literal in the
 * journal's zone through range(), while sources, ids and keyset cursors are bound as named
 * parameters built by placeholders(). Row values arrive as loose objects and are coerced by
 * number(), intOf(), text() and time(), which throw Failure on text they cannot read. A query that
 * hits its row cap either ends a keyset batch with more set or throws CAPACITY_EXHAUSTED.
 */
package com.rennerio.scadaops.kernel.migration.alarms;

import com.rennerio.scadaops.kernel.migration.history.SourceQuery;
import com.rennerio.scadaops.sdk.Failure;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Reads the alarm journal tables. Time ranges are written as local-time
 * literals in the journal's zone; other values are bound parameters, and
 * keysets walk the journal in capped batches.
 */
final class AlarmJournalSource {

    /** The fixed event vocabulary of the Ignition journals. */
    static final int ACTIVE = 0;
    static final int CLEAR = 1;
    static final int ACK = 2;

    /**
     * The property names that data() asks for; any other property stored for an event is never
     * read.
     */
    static final List<String> PROPERTIES =
            List.of("eventValue", "ackUser", "ackNotes", "name", "label");

    /**
     * Millisecond precision, so any finer part of an instant is dropped and a bound is rounded
     * down to its millisecond before it reaches the SQL text.
     */
    private static final DateTimeFormatter LITERAL =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Ids or event ids bound per query in data() and prior(); 250 ids run as three queries of 100,
     * 100 and 50.
     */
    private static final int ID_CHUNK = 100;
    /**
     * Above this many sources, events() adds no IN filter at all, so the batch holds events of
     * every source in the range.
     */
    private static final int MAX_SOURCE_FILTER = 200;

    /**
     * Runs every select; each call gets a fresh parameter map.
     */
    private final SourceQuery query;
    /**
     * Zone used both to write range literals and to read journal times that carry no offset.
     */
    private final ZoneId zone;

    /**
     * One journal row; null priority, type or flags become 0, and a null id makes number() throw
     * Failure.
     */
    record SourceEvent(long id, String eventId, String source, String displayPath,
                       int priority, int eventType, int flags, Instant time) {}

    /** One keyset batch; {@code more} tells whether rows were left unread. */
    record Batch(List<SourceEvent> events, boolean more) {}

    /**
     * Accumulated counts per source, with first and last the earliest and latest event time across
     * all event types.
     */
    record Totals(String source, long actives, long clears, long acks,
                  Instant first, Instant last) {

        /**
         * Sum over the three known types; a row with any other event type adds nothing to any
         * counter.
         */
        long events() {
            return actives + clears + acks;
        }

        /**
         * Returns a new Totals with n added to the counter chosen by type, and with first and last
         * widened by min and max while ignoring nulls. For example, first 10:00 with firstTime
         * 09:00 keeps 09:00, and a null first takes firstTime as it is.
         */
        Totals plus(int type, long n, Instant firstTime, Instant lastTime) {
            Instant minimum = first != null && (firstTime == null || !firstTime.isBefore(first))
                    ? first : firstTime;
            Instant maximum = last != null && (lastTime == null || !lastTime.isAfter(last))
                    ? last : lastTime;
            return new Totals(source,
                    actives + (type == ACTIVE ? n : 0),
                    clears + (type == CLEAR ? n : 0),
                    acks + (type == ACK ? n : 0), minimum, maximum);
        }
    }

    /**
     * Both arguments are required; a null throws at construction rather than at the first query.
     */
    AlarmJournalSource(SourceQuery query, ZoneId zone) {
        this.query = Objects.requireNonNull(query);
        this.zone = Objects.requireNonNull(zone);
    }

    /**
     * Half-open range [from, to) on eventtime, written as literals in the journal zone instead of
     * bound parameters.
     */
    private String range(Instant from, Instant to) {
        return "eventtime >= '" + literal(from) + "' AND eventtime < '" + literal(to)
                + "'";
    }

    private String literal(Instant instant) {
        return LITERAL.format(LocalDateTime.ofInstant(instant, zone));
    }

    /** Event counts per source over [from, to), keyset-paged by name. */
    Map<String, Totals> totals(Instant from, Instant to) {
        // LinkedHashMap keeps sources in the order the pages return them, which is ascending by
        // source name.
        Map<String, Totals> out = new LinkedHashMap<>();
        String after = "";
        while (true) {
            // Groups by source and event type, so one source yields up to three rows of interest
            // and the 1000-row cap counts groups rather than events.
            SourceQuery.Rows rows = query.select("""
                    SELECT source, eventtype, COUNT(*) AS n,
                           MIN(eventtime) AS first_t, MAX(eventtime) AS last_t
                    FROM alarm_events WHERE %s AND source > :after
                    GROUP BY source, eventtype ORDER BY source, eventtype""".formatted(
                    range(from, to)), Map.of("after", after), 1_000);
            List<List<Object>> page = new ArrayList<>(rows.rows());
            // The source of the final row on the page, whose groups may be split across the row
            // cap.
            String last = page.isEmpty() ? null : text(rows.get(page.getLast(), "source"));
            if (rows.truncated()) {
                // On a truncated page every row of that last source is dropped, so it is counted
                // whole on the next page instead of partly on two.
                page.removeIf(row -> Objects.equals(text(rows.get(row, "source")), last));
            }
            for (List<Object> row : page) {
                add(out, rows, row);
            }
            // An untruncated page is the final one, and its last source is kept because nothing of
            // it was cut off.
            if (!rows.truncated()) {
                return out;
            }
            // Reached only when one source filled a whole page by itself, so paging by source name
            // could never move past it.
            if (page.isEmpty()) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                        "An alarm source has too many rows");
            }
            // The next page starts after the last source that was fully counted, which is the one
            // just before the dropped source.
            after = text(rows.get(page.getLast(), "source"));
        }
    }

    /**
     * Merges one grouped row into out; rows whose source is null are skipped.
     */
    private void add(Map<String, Totals> out, SourceQuery.Rows rows, List<Object> row) {
        String source = text(rows.get(row, "source"));
        if (source == null) {
            return;
        }
        Totals totals = out.getOrDefault(source, new Totals(source, 0, 0, 0, null, null));
        out.put(source, totals.plus(number(rows.get(row, "eventtype")).intValue(),
                number(rows.get(row, "n")).longValue(),
                time(rows.get(row, "first_t")), time(rows.get(row, "last_t"))));
    }

    /** One keyset batch of events for sources in scope, in id order. */
    Batch events(Instant from, Instant to, long afterId, Collection<String> sources, int limit) {
        // HashMap so placeholders() can add s0, s1 and so on next to the after cursor.
        Map<String, Object> params = new HashMap<>();
        params.put("after", afterId);
        String sql = "SELECT id, eventid, source, displaypath, priority, eventtype, "
                + "eventflags, eventtime FROM alarm_events WHERE " + range(from, to)
                + " AND id > :after";
        // An empty collection, or one larger than MAX_SOURCE_FILTER, adds no source filter.
        if (!sources.isEmpty() && sources.size() <= MAX_SOURCE_FILTER) {
            sql += " AND source IN (" + placeholders("s", sources, params) + ")";
        }
        // Ordered by id so the caller can pass the last id read as afterId to get the next batch.
        SourceQuery.Rows rows = query.select(sql + " ORDER BY id", params,
                SourceQuery.limit(limit));
        // more comes from rows.truncated(), meaning the limit was hit and rows beyond it may
        // remain.
        return new Batch(events(rows), rows.truncated());
    }

    /** The earliest or latest events of one source in the range. */
    List<SourceEvent> ends(String source, Instant from, Instant to, int n, boolean last) {
        // With last set the order is descending, so the latest events come first; otherwise the
        // earliest come first. At most n rows are read.
        SourceQuery.Rows rows = query.select("""
                SELECT id, eventid, source, displaypath, priority, eventtype, eventflags, eventtime
                FROM alarm_events WHERE %s AND source = :source ORDER BY id%s"""
                        .formatted(range(from, to), last ? " DESC" : ""),
                Map.of("source", source), SourceQuery.limit(n));
        return events(rows);
    }

    /**
     * Reads columns by name, so column order in the SELECT does not matter.
     */
    private List<SourceEvent> events(SourceQuery.Rows rows) {
        List<SourceEvent> out = new ArrayList<>();
        for (List<Object> row : rows.rows()) {
            Map<String, Object> values = SourceQuery.named(rows, row);
            out.add(new SourceEvent(number(values.get("id")).longValue(), text(values.get("eventid")),
                    text(values.get("source")), text(values.get("displaypath")),
                    intOf(values.get("priority")), intOf(values.get("eventtype")),
                    intOf(values.get("eventflags")), time(values.get("eventtime"))));
        }
        return out;
    }

    /** The custom data of the named events, keyed by event id then property name. */
    Map<Long, Map<String, Object>> data(Collection<Long> ids) {
        // An id with no matching property rows is absent from the result rather than mapped to an
        // empty map.
        Map<Long, Map<String, Object>> out = new HashMap<>();
        // Copied to a list so it can be cut into chunks with subList.
        List<Long> all = List.copyOf(ids);
        for (int from = 0; from < all.size(); from += ID_CHUNK) {
            List<Long> chunk = all.subList(from, Math.min(all.size(), from + ID_CHUNK));
            // A fresh map per chunk, because placeholder numbering restarts at i0 and would clash
            // with the previous chunk.
            Map<String, Object> params = new HashMap<>();
            // Prefixes p and i keep the five property names and the chunk ids apart in one map.
            String names = placeholders("p", PROPERTIES, params);
            String keys = placeholders("i", chunk, params);
            SourceQuery.Rows rows = query.select("SELECT id, propname, dtype, intvalue, "
                    + "floatvalue, strvalue FROM alarm_event_data WHERE propname IN ("
                    + names + ") AND id IN (" + keys + ")", params, 1_000);
            // At most 100 ids times five properties are expected, but a cut-off result throws
            // rather than returning partial data.
            if (rows.truncated()) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Alarm event data has too many rows");
            }
            for (List<Object> row : rows.rows()) {
                Map<String, Object> values = SourceQuery.named(rows, row);
                // If the same property occurs twice for an id, the later row overwrites the
                // earlier one.
                out.computeIfAbsent(number(values.get("id")).longValue(), key -> new HashMap<>())
                        .put(text(values.get("propname")), value(values));
            }
        }
        return out;
    }

    /**
     * For each event id, how many of its source events before {@code beforeId}
     * were [0] clears and [1] acks.
     */
    Map<String, int[]> prior(Collection<String> eventIds, long beforeId) {
        // Counts run across all chunks into one map, keyed by the journal's eventid text.
        Map<String, int[]> out = new HashMap<>();
        List<String> all = List.copyOf(eventIds);
        for (int from = 0; from < all.size(); from += ID_CHUNK) {
            List<String> chunk = all.subList(from, Math.min(all.size(), from + ID_CHUNK));
            Map<String, Object> params = new HashMap<>();
            // Only rows with an id below beforeId count, so events at or after the current batch
            // are left out.
            params.put("before", beforeId);
            SourceQuery.Rows rows = query.select("SELECT eventid, eventtype FROM alarm_events "
                    + "WHERE id < :before AND eventid IN (" + placeholders("e", chunk, params) + ")", params, 1_000);
            if (rows.truncated()) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "An alarm occurrence has too many rows");
            }
            for (List<Object> row : rows.rows()) {
                Map<String, Object> values = SourceQuery.named(rows, row);
                int type = intOf(values.get("eventtype"));
                // The entry is created before the type is checked, so an event id with only active
                // rows maps to {0, 0}.
                int[] seen = out.computeIfAbsent(text(values.get("eventid")), key -> new int[2]);
                if (type == CLEAR) {
                    seen[0]++;
                }
                if (type == ACK) {
                    seen[1]++;
                }
            }
        }
        return out;
    }

    /**
     * Adds one parameter per value named prefix plus index and returns their references joined by
     * commas. For example, prefix s with values a and b gives ":s0, :s1" and puts s0=a and s1=b;
     * an empty collection returns an empty string.
     */
    private static String placeholders(String prefix, Collection<?> values,
                                        Map<String, Object> params) {
        List<String> names = new ArrayList<>();
        int n = 0;
        for (Object value : values) {
            String name = prefix + n++;
            params.put(name, value);
            names.add(":" + name);
        }
        return String.join(", ", names);
    }

    /** Picks the stored value by data type: 0 integer, 1 float, otherwise text first. */
    private static Object value(Map<String, Object> values) {
        // A missing dtype becomes -1, which matches neither typed case and falls through to the
        // text-first order.
        int type = values.get("dtype") == null ? -1 : intOf(values.get("dtype"));
        Object integer = values.get("intvalue");
        Object real = values.get("floatvalue");
        Object text = values.get("strvalue");
        if (type == 0 && integer != null) {
            return number(integer).longValue();
        }
        if (type == 1 && real != null) {
            return number(real).doubleValue();
        }
        // When the typed column is empty, text wins next, then the integer, then the float; dtype
        // 0 with a null intvalue and strvalue x returns x.
        if (text != null) {
            return text.toString();
        }
        if (integer != null) {
            return number(integer).longValue();
        }
        return real == null ? null : number(real).doubleValue();
    }

    /**
     * Numbers are taken as epoch milliseconds; text with Z or a trailing offset is parsed with
     * that offset, and any other date text is read as local time in the journal zone.
     */
    Instant time(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number n) {
            return Instant.ofEpochMilli(n.longValue());
        }
        String text = value.toString().trim();
        try {
            if (text.endsWith("Z") || text.matches(".*[+-]\\d\\d:?\\d\\d$")) {
                // A space between date and time is turned into T so the ISO parsers accept it.
                return OffsetDateTime.parse(text.replace(' ', 'T')).toInstant();
            }
            return LocalDateTime.parse(text.replace(' ', 'T')).atZone(zone).toInstant();
        } catch (DateTimeParseException unreadable) {
            try {
                // Text that is not a date at all is tried as epoch milliseconds before it is given
                // up.
                return Instant.ofEpochMilli(Long.parseLong(text));
            } catch (NumberFormatException notNumber) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "An alarm event time is unreadable");
            }
        }
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Null becomes 0, and decimals are cut to their integer part by intValue().
     */
    private static int intOf(Object value) {
        return value == null ? 0 : number(value).intValue();
    }

    /**
     * Non-numeric objects are parsed from their trimmed text as BigDecimal; null becomes the text
     * null and so throws Failure.
     */
    private static Number number(Object value) {
        if (value instanceof Number n) {
            return n;
        }
        try {
            return new BigDecimal(String.valueOf(value).trim());
        } catch (NumberFormatException unreadable) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "An alarm journal number is unreadable");
        }
    }
}
