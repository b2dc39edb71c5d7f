/*
 * Reads a source historian through a SourceQuery. The tag registry is joined with its driver rows,
 * the partition routing table picks the tables for the wanted drivers and window, and each
 * partition can then be counted, aggregated, paged row by row, or probed for its first and last
 * rows. Every partition query covers the half-open window from <= t_stamp < to. Row values depend
 * on the data types merged through dataTypes(...), which must happen before rows or edges for
 * typed values. Ids without a registered type read as -1, and an unshown SourceValues decides what
 * that picks. The only mutable state is that data type map.
 */
package com.rennerio.scadaops.kernel.migration.history;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.Quality;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Reads the source historian's tables: the tag registry, the partition routing table and the
 *  partition tables. Partition table names are checked against a strict identifier pattern
 *  before they are put into SQL text; values are bound as parameters and row counts are capped. */
public final class HistorianSchema {

    /**
     * A letter or underscore followed by up to 127 letters, digits or underscores. Since
     * String.matches tests the whole string, names longer than 128 characters or holding any other
     * character fail.
     */
    private static final String TABLE_NAME = "[A-Za-z_][A-Za-z0-9_]{0,127}";
    private final SourceQuery query;

    public HistorianSchema(final SourceQuery query) {
        this.query = Objects.requireNonNull(query);
    }

    /** One source tag from the registry, with its driver and provider. */
    public record SourceTag(
            long id,
            String path,
            int dataType,
            long driver,
            String provider,
            Long created,
            Long retired) {
        public SourceTag {
            Objects.requireNonNull(path);
        }

        /** Overlap with the window: created before it ends AND not retired before it starts. */
        boolean overlaps(final long from, final long to) {
            // A null bound is open on that side. For example, created 100 and retired 200 overlap
            // the window 150 to 300, but a tag retired at 150 does not, since 150 > 150 is false.
            final boolean startedBefore = created == null || created < to;
            final boolean retiredAfter = retired == null || retired > from;
            return startedBefore && retiredAfter;
        }
    }

    /** One partition routing row: the table holding one driver's rows for a time range. */
    public record Partition(String table, long driver, long start, long end) {
        public Partition {
            Objects.requireNonNull(table);
        }
    }

    /** One recorded sample, its value picked by the tag's recorded type. */
    public record SourceRow(long tagId, long time, Object value, int integrity) {}

    /** One bounded scan step. */
    public record Batch(List<SourceRow> rows, boolean more) {
        public Batch {
            // The copy keeps later changes to the caller's list out of the batch.
            rows = List.copyOf(rows);
        }
    }

    /** Per-tag aggregates over a window; value aggregates come from the column the tag's
     *  recorded type uses. */
    public record Stats(
            long count,
            long first,
            long last,
            Map<Quality.Severity, Long> qualities,
            long numeric,
            Double min,
            Double max,
            double sum) {
        public Stats {
            qualities = Map.copyOf(qualities);
        }

        static Stats empty() {
            // first starts at MAX_VALUE and last at MIN_VALUE, so min and max in plus always take
            // the other side. With zero counts and null extremes, empty() leaves any Stats
            // unchanged under plus.
            return new Stats(0, Long.MAX_VALUE, Long.MIN_VALUE, Map.of(), 0, null, null, 0);
        }

        /** Fold another partition's aggregate into this one (a tag may span partitions). */
        Stats plus(final Stats other) {
            final Map<Quality.Severity, Long> merged = new EnumMap<>(
                    Quality.Severity.class);
            merged.putAll(qualities);
            // Counts are added per severity. For example, a severity counted 3 here and 2 in other
            // ends at 5, and a severity present in only one side keeps its count.
            other.qualities.forEach((severity, n) -> merged.merge(severity, n, Long::sum));
            return new Stats(
                    count + other.count, Math.min(first, other.first), Math.max(last, other.last),
                    merged, numeric + other.numeric, least(min, other.min), greatest(max, other.max),
                    sum + other.sum);
        }

        /**
         * A null side means no numeric values were seen, so the other side wins; greatest follows
         * the same rule.
         */
        private static Double least(final Double a, final Double b) {
            if (a == null) {
                return b;
            }
            if (b == null) {
                return a;
            }
            return Math.min(a, b);
        }

        private static Double greatest(final Double a, final Double b) {
            if (a == null) {
                return b;
            }
            if (b == null) {
                return a;
            }
            return Math.max(a, b);
        }
    }

    /** Most tag ids in one IN-list; longer id sets are split into chunks. */
    static final int ID_CHUNK = 500;

    /** The full registry, keyset-paged by id (bounded per page, next page by last id). */
    public List<SourceTag> tags() {
        final List<SourceTag> out = new ArrayList<>();
        // Starting below every possible id makes the first page begin at the smallest id.
        long after = Long.MIN_VALUE;
        for (;;) {
            final var rows = query.select(
                    "SELECT te.id, te.tagpath, te.datatype, te.created, te.retired, s.drvid, d.provider "
                            + "FROM sqlth_te te JOIN sqlth_scinfo s ON s.id = te.scid "
                            + "JOIN sqlth_drv d ON d.id = s.drvid WHERE te.id > :after ORDER BY te.id",
                    Map.of("after", after), 1000);
            for (final var row : rows.rows()) {
                out.add(tag(rows, row));
            }
            // A page that is neither truncated nor full is the last one. Otherwise the next page
            // is fetched after the last id read.
            if (!rows.truncated() && rows.rows().size() < 1000) {
                return out;
            }
            // When nothing has been read, there is no id to resume after, so the empty list is
            // returned.
            if (out.isEmpty()) {
                return out;
            }
            after = out.getLast().id();
        }
    }

    private static SourceTag tag(final SourceQuery.Rows rows, final List<Object> row) {
        final Map<String, Object> values = SourceQuery.named(rows, row);
        // A missing datatype reads as -1 and a missing provider as an empty string, while null
        // created and retired stay null. id and drvid must be numbers or numeric text, else number
        // throws.
        return new SourceTag(
                number(values.get("id")).longValue(),
                String.valueOf(values.get("tagpath")),
                intOr(values.get("datatype"), -1),
                number(values.get("drvid")).longValue(),
                values.get("provider") == null ? "" : String.valueOf(values.get("provider")),
                longOrNull(values.get("created")),
                longOrNull(values.get("retired")));
    }

    /** The partitions of the wanted drivers that overlap the window, table names checked. */
    public List<Partition> partitions(final Collection<Long> drivers, final long from, final long to) {
        // The whole routing table is read in one call of at most 1000 rows and filtered here
        // rather than in SQL.
        final var rows = query.select(
                "SELECT pname, drvid, start_time, end_time FROM sqlth_partitions ORDER BY start_time, pname",
                Map.of(), 1000);
        if (rows.truncated()) {
            // A truncated routing table would silently drop partitions.
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "More than 1000 history partitions");
        }
        final List<Partition> out = new ArrayList<>();
        for (final var row : rows.rows()) {
            final Map<String, Object> values = SourceQuery.named(rows, row);
            final Partition partition = new Partition(
                    String.valueOf(values.get("pname")),
                    number(values.get("drvid")).longValue(),
                    number(values.get("start_time")).longValue(),
                    number(values.get("end_time")).longValue());
            // Keeps partitions of the wanted drivers whose start to end range meets the window.
            // For example, a partition from 0 to 100 is skipped for a window from 100 to 200,
            // since end <= from.
            if (!drivers.contains(partition.driver())
                    || partition.start() >= to || partition.end() <= from) {
                continue;
            }
            // Only kept partitions have their names checked, so a bad name on an unrelated
            // partition is never reached.
            out.add(checked(partition));
        }
        return out;
    }

    private static Partition checked(final Partition partition) {
        // The only string spliced into SQL text: refuse anything but a plain identifier.
        if (!partition.table().matches(TABLE_NAME)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "A history partition has an unusable table name");
        }
        return partition;
    }

    /** Source row counts per tag in one partition + window (chunked IN-lists, bound). */
    public Map<Long, Long> counts(final Partition partition, final Collection<Long> ids,
            final long from, final long to) {
        // Each chunk runs one grouped query of at most 1000 result rows, and per-tag counts are
        // summed with merge.
        final Map<Long, Long> out = new HashMap<>();
        for (final var chunk : chunks(ids)) {
            final var rows = query.select(
                    "SELECT tagid, COUNT(*) AS n FROM " + checked(partition).table()
                            + " WHERE " + where(chunk) + " GROUP BY tagid",
                    range(from, to), 1000);
            for (final var row : rows.rows()) {
                out.merge(number(rows.get(row, "tagid")).longValue(),
                        number(rows.get(row, "n")).longValue(), Long::sum);
            }
        }
        return out;
    }

    /** A bounded, resumable read: after (t_stamp, tagid) keyset, ordered, capped. */
    public Batch rows(
            final Partition partition, final Collection<Long> ids, final long from, final long to,
            final Long afterTime, final long afterTag, final int limit) {
        // No ids means no query, which avoids building an empty IN list.
        if (ids.isEmpty()) {
            return new Batch(List.of(), false);
        }
        // Unlike counts and stats, this reads all ids in one unchunked IN list, so the size is
        // capped here.
        if (ids.size() > 2000) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "A transfer reads at most 2000 tag ids");
        }
        Map<String, Object> params = new LinkedHashMap<>(range(from, to));
        String sql = "SELECT tagid, intvalue, floatvalue, stringvalue, datevalue, dataintegrity, t_stamp "
                + "FROM " + checked(partition).table() + " WHERE " + where(ids);
        // Resumes strictly after (afterTime, afterTag) in (t_stamp, tagid) order. On a first page
        // afterTime is null and afterTag is ignored.
        if (afterTime != null) {
            sql += " AND (t_stamp > :afterTime OR (t_stamp = :afterTime AND tagid > :afterTag))";
            params.put("afterTime", afterTime);
            params.put("afterTag", afterTag);
        }
        sql += " ORDER BY t_stamp, tagid";
        // One row past the page is requested, up to 1000 rows. For example, limit 200 asks for
        // 201, and getting 201 back means more rows follow, with row 201 as next. When wanted is
        // 1000 or more, only truncation can signal more, and next stays null.
        final int wanted = SourceQuery.limit(limit);
        final int asked = Math.min(wanted + 1, 1000);
        final var rows = query.select(sql, params, asked);
        final List<SourceRow> out = new ArrayList<>();
        for (final var row : rows.rows()) {
            out.add(row(rows, row));
        }
        // More rows exist when the source truncated or returned the extra row asked for past the page.
        final boolean more = rows.truncated() || out.size() > wanted;
        if (!more) {
            return new Batch(out, false);
        }
        // Cut the page to the limit, keeping the first row past it to compare keys with.
        final SourceRow next = out.size() > wanted ? out.get(wanted) : null;
        if (out.size() > wanted) {
            out.subList(wanted, out.size()).clear();
        }
        // When the next row is unknown or shares the page's last key, drop that key's rows so the
        // keyset resume does not skip the rest of them.
        if (next == null || sameKey(next, out.getLast())) {
            trimBoundary(out);
        }
        return new Batch(out, true);
    }

    /** Drop the trailing rows that share the last row's (t_stamp, tagid) key, so the next page
     *  resumes before them. A page made only of that key is kept whole, since resuming before it
     *  would never advance. */
    static void trimBoundary(final List<SourceRow> rows) {
        if (rows.isEmpty()) {
            return;
        }
        final SourceRow last = rows.getLast();
        int keep = rows.size();
        // Walks back while rows share the last row's key. For example, keys (1,a), (2,b), (2,b)
        // keep only the first row.
        while (keep > 0 && sameKey(rows.get(keep - 1), last)) {
            keep--;
        }
        if (keep == 0) {
            return; // the whole page is one boundary group: keep it (progress), never loop
        }
        rows.subList(keep, rows.size()).clear();
    }

    /** Two rows are the same keyset boundary (the order is (t_stamp, tagid)). */
    private static boolean sameKey(final SourceRow a, final SourceRow b) {
        // The (t_stamp, tagid) pair matches the ORDER BY and resume condition used in rows.
        return a.time() == b.time() && a.tagId() == b.tagId();
    }

    /** Per-tag aggregates (value aggregates over the numeric column of the recorded type). */
    public Map<Long, Stats> stats(final Partition partition, final Collection<Long> ids,
            final Map<Long, Integer> dataTypes, final long from, final long to) {
        // Rows are grouped per tag and data integrity, so one tag yields one row per quality,
        // folded together with Stats::plus. A truncated result fails instead, because a dropped
        // group would skew the comparison.
        final Map<Long, Stats> out = new HashMap<>();
        for (final var chunk : chunks(ids)) {
            final var rows = query.select(
                    "SELECT tagid, dataintegrity, COUNT(*) AS n, MIN(t_stamp) AS first_t, MAX(t_stamp) AS last_t,"
                            + " COUNT(intvalue) AS ni, MIN(intvalue) AS mini, MAX(intvalue) AS maxi, SUM(intvalue) AS sumi,"
                            + " COUNT(floatvalue) AS nf, MIN(floatvalue) AS minf, MAX(floatvalue) AS maxf, SUM(floatvalue) AS sumf"
                            + " FROM " + checked(partition).table() + " WHERE " + where(chunk)
                            + " GROUP BY tagid, dataintegrity",
                    range(from, to), 1000);
            if (rows.truncated()) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Too many quality groups to compare");
            }
            for (final var row : rows.rows()) {
                final Map<String, Object> values = SourceQuery.named(rows, row);
                final long id = number(values.get("tagid")).longValue();
                // A tag missing from dataTypes passes -1, which gives no value aggregates.
                final Stats stats = stats(values, dataTypes.getOrDefault(id, -1));
                out.merge(id, stats, Stats::plus);
            }
        }
        return out;
    }

    private static Stats stats(final Map<String, Object> values, final int dataType) {
        final int integrity = intOr(values.get("dataintegrity"), 0);
        final long count = number(values.get("n")).longValue();
        final Map<Quality.Severity, Long> qualities = new EnumMap<>(Quality.Severity.class);
        qualities.put(SourceValues.severity(integrity), count);
        // Data type 0 reads the int columns (ni, mini, maxi, sumi) and 1 the float ones (nf, minf,
        // maxf, sumf). Any other type gets numeric 0, null min and max, and sum 0.
        final String suffix = dataType == 0 ? "i" : dataType == 1 ? "f" : null;
        final long numeric = suffix == null ? 0 : number(values.get("n" + suffix)).longValue();
        final Double min = suffix == null ? null : doubleOrNull(values.get("min" + suffix));
        final Double max = suffix == null ? null : doubleOrNull(values.get("max" + suffix));
        // SQL SUM over only nulls is null, and that is stored as a sum of 0.
        final Double sum = suffix == null ? null : doubleOrNull(values.get("sum" + suffix));
        return new Stats(count, number(values.get("first_t")).longValue(),
                number(values.get("last_t")).longValue(), qualities, numeric, min, max,
                sum == null ? 0 : sum);
    }

    /** The first and last rows of the window. */
    public List<SourceRow> edges(final Partition partition, final Collection<Long> ids,
            final long from, final long to) {
        // Two single-row queries, ascending then descending, give zero to two rows. With one row
        // in the window, the same row appears twice.
        final List<SourceRow> out = new ArrayList<>();
        if (ids.isEmpty()) {
            return out;
        }
        final String select = "SELECT tagid, intvalue, floatvalue, stringvalue, datevalue, dataintegrity, t_stamp "
                + "FROM " + checked(partition).table() + " WHERE " + where(ids);
        for (final String order : List.of(" ORDER BY t_stamp, tagid", " ORDER BY t_stamp DESC, tagid DESC")) {
            final var rows = query.select(select + order, range(from, to), 1);
            for (final var row : rows.rows()) {
                out.add(row(rows, row));
            }
        }
        return out;
    }

    /** Extract one row: the value is picked by the tag's registered data type; unknown ids
     *  read as untyped (-1). */
    private SourceRow row(final SourceQuery.Rows rows, final List<Object> row) {
        final Map<String, Object> values = SourceQuery.named(rows, row);
        final long tagId = number(values.get("tagid")).longValue();
        // Looks the tag up in the map filled by dataTypes(...). Before that, every value is picked
        // as type -1.
        final Integer dataType = dataTypes.get(tagId);
        final Object value = SourceValues.pick(dataType == null ? -1 : dataType,
                values.get("intvalue"), values.get("floatvalue"), values.get("stringvalue"),
                values.get("datevalue"));
        return new SourceRow(tagId, number(values.get("t_stamp")).longValue(), value,
                intOr(values.get("dataintegrity"), 0));
    }

    /**
     * Shared by row and dataType and filled only through dataTypes(...). It is a plain HashMap
     * that only grows.
     */
    private final Map<Long, Integer> dataTypes = new HashMap<>();

    /** The recorded data type for one id (-1 unknown). */
    public int dataType(final long id) {
        return dataTypes.getOrDefault(id, -1);
    }

    /** Merge registered data types. */
    public HistorianSchema dataTypes(final Map<Long, Integer> types) {
        // A later type for the same id replaces the earlier one. Returns this so the call can be
        // chained after the constructor.
        dataTypes.putAll(types);
        return this;
    }
    /**
     * Ids are longs, so only digits, commas and minus signs enter the SQL text. The window stays
     * bound as :from and :to and is half-open.
     */
    private static String where(final Collection<Long> ids) {
        final StringBuilder in = new StringBuilder("tagid IN (");
        boolean first = true;
        for (final long id : ids) {
            if (!first) {
                in.append(',');
            }
            in.append(id);
            first = false;
        }
        return in.append(") AND t_stamp >= :from AND t_stamp < :to").toString();
    }

    private static Map<String, Object> range(final long from, final long to) {
        // Insertion order puts from before to. rows copies this map and adds the keyset parameters
        // to it.
        final Map<String, Object> params = new LinkedHashMap<>();
        params.put("from", from);
        params.put("to", to);
        return params;
    }

    /** Split ids into IN-lists of at most ID_CHUNK ids. */
    static List<List<Long>> chunks(final Collection<Long> ids) {
        final List<List<Long>> out = new ArrayList<>();
        List<Long> current = new ArrayList<>();
        for (final long id : ids) {
            current.add(id);
            if (current.size() == ID_CHUNK) {
                out.add(current);
                current = new ArrayList<>();
            }
        }
        if (!current.isEmpty()) {
            out.add(current);
        }
        return out;
    }

    /**
     * Numbers pass through as they are. Text is trimmed and parsed as a BigDecimal, which throws
     * NumberFormatException when it is not a decimal. Anything else, null included, becomes an
     * INVALID_CONFIGURATION failure.
     */
    static Number number(final Object value) {
        if (value instanceof Number n) {
            return n;
        }
        if (value instanceof String text) {
            // Numbers held as text are parsed as decimals.
            return new BigDecimal(text.trim());
        }
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The history table holds a non-number");
    }

    /**
     * Only null takes the fallback; any other value must be a number or numeric text.
     */
    private static int intOr(final Object value, final int fallback) {
        return value == null ? fallback : number(value).intValue();
    }

    private static Long longOrNull(final Object value) {
        return value == null ? null : number(value).longValue();
    }

    private static Double doubleOrNull(final Object value) {
        return value == null ? null : number(value).doubleValue();
    }
}
