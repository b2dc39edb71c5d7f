/*
 * The data table a report source returns: named columns and rows of cells in column order.
 * Sources build it, calculations and aggregations read it by column name, and the composer lays
 * it out; it is not the layout table of ReportDocument.
 */
package com.rennerio.scadaops.reports;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Columns and rows of one report source. */
record Table(List<String> columns, List<List<Object>> rows) {

    /** No columns and no rows: the table of a failed or skipped source. */
    static final Table EMPTY = new Table(List.of(), List.of());

    /** Position of the column, -1 when the table has none of that name. */
    int index(String column) {
        return columns.indexOf(column);
    }

    /** The row's cell in the named column; null when there is no such column or the row is short. */
    Object cell(List<Object> row, String column) {
        int i = index(column);
        return i < 0 || i >= row.size() ? null : row.get(i);
    }

    /** The row as column name to cell, in column order. */
    Map<String, Object> rowMap(List<Object> row) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < columns.size(); i++) {
            out.put(columns.get(i), i < row.size() ? row.get(i) : null);
        }
        return out;
    }

    /** At most the first max rows. */
    Table limit(int max) {
        return rows.size() <= max ? this : new Table(columns, rows.subList(0, Math.max(0, max)));
    }
}
