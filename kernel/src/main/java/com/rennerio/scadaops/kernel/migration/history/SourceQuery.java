/*
 * Defines read-only, parameterized access to the historian database. Results come back as a column
 * list plus value rows, with a truncated flag. limit checks a requested row bound against the
 * ceiling before it is passed to select. get and named then read values back by column name.
 */
package com.rennerio.scadaops.kernel.migration.history;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Read access to the source historian database through parameterized
 * {@code SELECT}s, bounded by the caller's {@code maxRows}.
 */
public interface SourceQuery {

    /** Hard ceiling for a single query's result set. */
    int MAX_ROWS = 1000;

    /**
     * A materialized result set with its column names.
     */
    record Rows(List<String> columns, List<List<Object>> rows, boolean truncated) {

        public Rows {
            columns = List.copyOf(columns);
            rows = List.copyOf(rows);
        }

        /**
         * Reads one column of one row, matching the column name case
         * insensitively. Unknown columns fail instead of returning null.
         */
        public Object get(List<Object> row, String column) {
            // Columns are scanned in order, so with duplicate names the first wins. The same index
            // reads the row, so the row must have at least as many values as there are columns.
            for (int n = 0; n < columns.size(); n++) {
                if (columns.get(n).equalsIgnoreCase(column)) {
                    return row.get(n);
                }
            }
            throw new IllegalArgumentException("No column " + column);
        }
    }

    /**
     * Runs a parameterized {@code SELECT}.
     */
    Rows select(String sql, Map<String, Object> params, int maxRows);

    /** Validates a caller-requested bound against {@link #MAX_ROWS}. */
    static int limit(int maxRows) {
        // Example: 0 or 1001 throw, while 1 and 1000 pass and are returned unchanged for inline
        // use.
        if (maxRows < 1 || maxRows > MAX_ROWS) {
            throw new IllegalArgumentException("maxRows must be 1 to " + MAX_ROWS);
        }
        return maxRows;
    }

    /** Keys a row by its lower-cased column names. */
    static Map<String, Object> named(Rows rows, List<Object> row) {
        Objects.requireNonNull(row);
        // After lower-casing, columns "Value" and "VALUE" share one key and the later column's
        // value overwrites the earlier.
        Map<String, Object> out = new HashMap<>();
        for (int n = 0; n < rows.columns().size(); n++) {
            out.put(rows.columns().get(n).toLowerCase(Locale.ROOT), row.get(n));
        }
        return out;
    }
}
