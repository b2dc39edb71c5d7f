/*
 * Time filter for sample queries, with inclusive bounds at nanosecond precision over rows that
 * store a microsecond ts and its sub-microsecond ts_ns. A null bound leaves that side open, and
 * ALL has none. sql() and bind() must be used together, since each set bound adds three
 * placeholders in the same order.
 */
package com.rennerio.scadaops.history;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Instant;
import java.time.OffsetDateTime;

record SampleRange(Instant from, Instant to) {
    static final SampleRange ALL = new SampleRange(null, null);

    String sql() {
        StringBuilder out = new StringBuilder();
        if (from != null) {
            // Example: from 12:00:00.000001500 binds ts 12:00:00.000001 and ts_ns 500, so a row at
            // that microsecond needs ts_ns of at least 500 while any later microsecond passes.
            out.append(" AND ts>=? AND (ts>? OR ts_ns>=?)");
        }
        if (to != null) {
            out.append(" AND ts<=? AND (ts<? OR ts_ns<=?)");
        }
        return out.toString();
    }

    int bind(PreparedStatement statement, int index) throws SQLException {
        if (from != null) {
            index = bindBound(statement, index, from);
        }
        if (to != null) {
            index = bindBound(statement, index, to);
        }
        // Returns the next free parameter index for the caller's own placeholders.
        return index;
    }

    private static int bindBound(PreparedStatement statement, int index, Instant bound) throws SQLException {
        OffsetDateTime micros = HistoryJobLedger.time(SampleRows.micros(bound));
        statement.setObject(index++, micros);
        statement.setObject(index++, micros);
        statement.setShort(index++, SampleRows.subMicros(bound));
        return index;
    }
}
