/*
 * Groups the rows of a Table by key columns and computes one aggregate cell per output column for
 * each group, and also provides the number coercion and mixed-value comparison used elsewhere. The
 * map-based group turns its entries into Agg definitions and delegates to the list-based group.
 * That method resolves key indexes, buckets rows by their key values, and then calls aggregate
 * once per group and definition. Both aggregate and compare rely on number to decide whether a
 * cell counts as numeric.
 */
package com.rennerio.scadaops.reports;

import com.rennerio.scadaops.sdk.Failure;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Grouping and aggregation over a {@link Table}.
 *
 * <p>Aggregations run in BigDecimal and skip values that don't parse as numbers: SUM adds the
 * numeric values, AVG averages over them, MIN/MAX compare them numerically.
 */
final class Aggregation {

    private Aggregation() {
    }

    /**
     * @param column output column name
     * @param field  input column to aggregate (ignored for {@code COUNT})
     * @param how    {@code SUM} / {@code AVG} / {@code MIN} / {@code MAX} / {@code COUNT} /
     *               {@code FIRST} / {@code LAST}
     */
    record Agg(String column, String field, String how) {
    }

    /**
     * @param aggregates output column → aggregation ({@code SUM} / {@code AVG} / {@code MIN} /
     *                   {@code MAX} / {@code COUNT} / {@code FIRST} / {@code LAST}); input
     *                   columns are the
     *                   output names themselves
     */
    static Table group(Table in, List<String> groupBy, Map<String, String> aggregates) {
        // Each entry's key is both the output name and the input field, so the input column must
        // already carry the output name; the map's iteration order fixes the output column order.
        List<Agg> list = new ArrayList<>();
        for (Map.Entry<String, String> a : aggregates.entrySet()) {
            list.add(new Agg(a.getKey(), a.getKey(), a.getValue()));
        }
        return group(in, groupBy, list);
    }

    /**
     * @param groupBy   grouping columns; empty = one group over every row
     * @param aggregates output column definitions
     */
    static Table group(Table in, List<String> groupBy, List<Agg> aggregates) {
        // Key indexes are resolved before any row is read, so an unknown grouping column fails
        // with a configuration error and produces no partial output.
        List<Integer> keys = new ArrayList<>();
        for (String g : groupBy) {
            int i = in.index(g);
            if (i < 0) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "groupBy: no column " + g);
            }
            keys.add(i);
        }
        // List keys compare element by element, so rows with equal key values share a group, and
        // LinkedHashMap keeps groups in first-seen order; with no groupBy every key is the empty
        // list, but an input with no rows yields no groups and so no output rows.
        Map<List<Object>, List<List<Object>>> groups = new LinkedHashMap<>();
        for (List<Object> row : in.rows()) {
            List<Object> key = new ArrayList<>();
            for (int k : keys) {
                key.add(row.get(k));
            }
            groups.computeIfAbsent(key, x -> new ArrayList<>()).add(row);
        }
        // The header is the groupBy names followed by the aggregate names, matching how each row
        // is built below: key values first, then one cell per Agg in order.
        List<String> columns = new ArrayList<>(groupBy);
        for (Agg a : aggregates) {
            columns.add(a.column());
        }
        List<List<Object>> rows = new ArrayList<>();
        for (Map.Entry<List<Object>, List<List<Object>>> e : groups.entrySet()) {
            List<Object> row = new ArrayList<>(e.getKey());
            for (Agg a : aggregates) {
                row.add(aggregate(in, e.getValue(), a.field(), a.how()));
            }
            rows.add(row);
        }
        return new Table(columns, rows);
    }

    /**
     * COUNT needs no column and is the only kind that works on an unknown field; any other kind
     * returns null then, and an unrecognised how falls through to null.
     */
    static Object aggregate(Table table, List<List<Object>> rows, String field, String how) {
        int index = table.index(field);
        if (index < 0 && !how.equals("COUNT")) {
            return null;
        }
        if (how.equals("COUNT")) {
            return BigDecimal.valueOf(rows.size());
        }
        // FIRST and LAST return the raw cell, uncoerced, taken by row order within the group.
        if (how.equals("FIRST")) {
            return rows.isEmpty() ? null : rows.getFirst().get(index);
        }
        if (how.equals("LAST")) {
            return rows.isEmpty() ? null : rows.getLast().get(index);
        }

        // One pass collects every statistic, and non-numeric cells are skipped entirely, so n
        // counts numbers only: cells "2", "x", 4 give n=2, sum 6, AVG 3, MIN 2, MAX 4.
        BigDecimal sum = BigDecimal.ZERO;
        BigDecimal min = null;
        BigDecimal max = null;
        int n = 0;
        for (List<Object> row : rows) {
            BigDecimal v = number(row.get(index));
            if (v == null) {
                continue;
            }
            n++;
            sum = sum.add(v);
            min = min == null || v.compareTo(min) < 0 ? v : min;
            max = max == null || v.compareTo(max) > 0 ? v : max;
        }
        return switch (how) {
            // With no numeric cells SUM is zero, while AVG, MIN and MAX are null.
            case "SUM" -> sum;
            // DECIMAL64 bounds the quotient to 16 significant digits, so a non-terminating result
            // such as 1/3 rounds instead of throwing ArithmeticException.
            case "AVG" -> n == 0 ? null : sum.divide(BigDecimal.valueOf(n), MathContext.DECIMAL64);
            case "MIN" -> min;
            case "MAX" -> max;
            default -> null;
        };
    }

    /**
     * Non-BigDecimal numbers go through their string form, and strings are trimmed before parsing;
     * an unparseable string or any other type gives null.
     */
    static BigDecimal number(Object v) {
        if (v instanceof BigDecimal d) {
            return d;
        }
        if (v instanceof Number n) {
            return new BigDecimal(n.toString());
        }
        if (v instanceof String s) {
            try {
                return new BigDecimal(s.trim());
            } catch (NumberFormatException notANumber) {
                return null;
            }
        }
        return null;
    }

    /** Numeric-aware comparison; nulls sort first. */
    static int compare(Object a, Object b) {
        // Two numeric values compare by value, so "10" sorts after "9"; if either side is not
        // numeric the toString forms compare lexically.
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }
}
