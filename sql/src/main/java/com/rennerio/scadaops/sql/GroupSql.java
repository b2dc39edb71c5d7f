/*
 * Builds and runs the SQL that moves a transaction group's values into its target table. Table and
 * column names come from TransactionGroupDef and are spliced into the statement text, while every
 * value is bound as a parameter. Single-row groups read with select and then write with update, or
 * with insert when select returned null. KEY mode pins the row with a WHERE on the key column;
 * FIRST mode treats the whole table as one row and refuses tables with several. BLOCK mode writes
 * one row per index through updateBlock, APPEND mode batches queued entries through insertRows,
 * and most bound values pass through bindable first.
 */
package com.rennerio.scadaops.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * The database statements of the group aggregator: reads and writes of a
 * group's table.
 *
 * <p>Every statement runs with {@link #TIMEOUT_SECONDS}.</p>
 */
final class GroupSql {

    /** Statement timeout in seconds, applied to every group statement. */
    static final int TIMEOUT_SECONDS = 30;

    private GroupSql() {
    }

    /** A problem with the rows of the target table. */
    static final class RowProblem extends java.sql.SQLException {
        private static final long serialVersionUID = 1L;
        RowProblem(String message) {
            super(message);
        }
    }

    /** The item columns, in field order. */
    static List<String> columns(TransactionGroupDef def) {
        // Returns a fresh list on every call, so callers such as updateBlock can append to it
        // without touching the definition.
        List<String> out = new ArrayList<>();
        for (TransactionGroupDef.Item item : def.items()) {
            out.add(item.column());
        }
        return out;
    }

    /**
     * The current values of {@code def}'s columns, in field order, or null when
     * the target row does not exist. FIRST fails on more than one row
     * rather than guessing which one is meant.
     */
    static List<Object> select(Connection c, TransactionGroupDef def) throws SQLException {
        List<String> columns = columns(def);
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", columns));
        sql.append(" FROM ").append(def.table());
        boolean keyed = def.standard().keyMode() == TransactionGroupDef.KeyMode.KEY;
        if (keyed) {
            sql.append(" WHERE ").append(def.standard().key().column()).append(" = ?");
        }
        try (var s = c.prepareStatement(sql.toString())) {
            s.setQueryTimeout(TIMEOUT_SECONDS);
            // Two rows are enough to tell one row from several, so the driver never has to return
            // more than that.
            s.setMaxRows(2);
            if (keyed) {
                s.setObject(1, bindable(def.standard().key().value()));
            }
            try (var rs = s.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                List<Object> row = new ArrayList<>(columns.size());
                for (int i = 1; i <= columns.size(); i++) {
                    row.add(SqlEngine.value(rs, i));
                }
                // In KEY mode a second matching row is not an error, and the first row read is
                // returned. Example: in FIRST mode over a three-row table, two rows are fetched,
                // the second is seen, and this throws.
                if (!keyed && rs.next()) {
                    throw new RowProblem("keyMode FIRST needs a table with one row; it has several");
                }
                return row;
            }
        }
    }

    /**
     * Update a single row: the keyed row, or — in FIRST mode — THE row, which
     * must then be the only one the table has.
     *
     * @return rows updated
     */
    static int update(Connection c, TransactionGroupDef def, List<String> columns,
                      List<Object> values, Instant at) throws SQLException {
        boolean keyed = def.standard().keyMode() == TransactionGroupDef.KeyMode.KEY;
        if (!keyed) {
            // Checked before building the UPDATE because the FIRST-mode statement has no WHERE and
            // would otherwise change every row in the table.
            requireOneRow(c, def);
        }
        // Copies are made so the timestamp column and its value can be appended without changing
        // the caller's lists. set and bound stay equal in length and paired by position.
        List<String> set = new ArrayList<>(columns);
        List<Object> bound = new ArrayList<>(values);
        if (def.timestampExplicit()) {
            set.add(def.timestampColumn());
            bound.add(Timestamp.from(at));
        }
        // A null where column makes updateWhere emit no WHERE clause, which is the FIRST-mode
        // case.
        String where = keyed ? def.standard().key().column() : null;
        Object whereValue = keyed ? def.standard().key().value() : null;
        return updateWhere(c, def.table(), set, bound, where, whereValue);
    }

    /** FIRST mode: fails when the table has more than one row. */
    private static void requireOneRow(Connection c, TransactionGroupDef def) throws SQLException {
        try (var s = c.prepareStatement("SELECT count(*) FROM " + def.table())) {
            s.setQueryTimeout(TIMEOUT_SECONDS);
            try (var rs = s.executeQuery()) {
                // An empty table counts 0 and passes, and the UPDATE that follows then reports 0
                // rows updated.
                long rows = rs.next() ? rs.getLong(1) : 0;
                if (rows > 1) {
                    throw new RowProblem(
                            "keyMode FIRST needs a table with one row; it has " + rows);
                }
            }
        }
    }

    /**
     * Insert the row {@link #select} found missing. In KEY mode the key
     * column rides the INSERT; FIRST mode inserts the item columns alone.
     */
    static void insert(Connection c, TransactionGroupDef def, List<Object> values, Instant at)
            throws SQLException {
        List<String> columns = new ArrayList<>();
        List<Object> bound = new ArrayList<>();
        // In KEY mode the key takes the first column and the first parameter, ahead of the item
        // values, so the column and value lists stay paired.
        if (def.standard().keyMode() == TransactionGroupDef.KeyMode.KEY) {
            columns.add(def.standard().key().column());
            bound.add(def.standard().key().value());
        }
        columns.addAll(columns(def));
        bound.addAll(values);
        if (def.timestampExplicit()) {
            columns.add(def.timestampColumn());
            bound.add(Timestamp.from(at));
        }
        insert(c, def.table(), columns, bound);
    }

    /**
     * BLOCK: one UPDATE per row, by index column (starting at 1); a missing row
     * is inserted together with its index.
     */
    static void updateBlock(Connection c, TransactionGroupDef def,
                            List<List<Object>> rows, Instant at) throws SQLException {
        List<String> columns = columns(def);
        // columns is a fresh list, so adding the timestamp column is local to this call; each
        // row's values get the matching timestamp below.
        if (def.timestampExplicit()) {
            columns.add(def.timestampColumn());
        }
        String index = def.block().rowIndexColumn();
        for (int r = 0; r < rows.size(); r++) {
            List<Object> values = new ArrayList<>(rows.get(r));
            if (def.timestampExplicit()) {
                values.add(Timestamp.from(at));
            }
            // Row positions are 1-based. Three supplied rows write where the index column is 1, 2
            // and 3, and rows with larger indices are left untouched.
            long rowIndex = r + 1;
            if (updateWhere(c, def.table(), columns, values, index, rowIndex) <= 0) {
                // The row does not exist yet: insert it with its index, so
                // the next UPDATE finds it.
                List<String> insertColumns = new ArrayList<>(columns);
                insertColumns.add(index);
                // The index goes at the end of both lists, after the timestamp, so insertColumns
                // and values still line up position by position.
                values.add(rowIndex);
                insert(c, def.table(), insertColumns, values);
            }
        }
    }

    /** UPDATE {@code table} SET columns WHERE whereColumn = whereValue. */
    static int updateWhere(Connection c, String table, List<String> columns, List<Object> values,
                           String whereColumn, Object whereValue) throws SQLException {
        // Example: columns a and b with whereColumn k give UPDATE t SET a = ?, b = ? WHERE k = ?,
        // with the values bound at 1 and 2 and the where value at 3.
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(columns.get(i)).append(" = ?");
        }
        if (whereColumn != null) {
            sql.append(" WHERE ").append(whereColumn).append(" = ?");
        }
        try (var s = c.prepareStatement(sql.toString())) {
            s.setQueryTimeout(TIMEOUT_SECONDS);
            for (int i = 0; i < values.size(); i++) {
                s.setObject(i + 1, bindable(values.get(i)));
            }
            if (whereColumn != null) {
                s.setObject(values.size() + 1, bindable(whereValue));
            }
            return s.executeUpdate();
        }
    }

    /** INSERT INTO {@code table} (columns) VALUES (...). */
    static void insert(Connection c, String table, List<String> columns, List<Object> values)
            throws SQLException {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
        sql.append(String.join(", ", columns)).append(") VALUES (");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        sql.append(')');
        try (var s = c.prepareStatement(sql.toString())) {
            s.setQueryTimeout(TIMEOUT_SECONDS);
            for (int i = 0; i < values.size(); i++) {
                s.setObject(i + 1, bindable(values.get(i)));
            }
            s.executeUpdate();
        }
    }

    /** APPEND: every pending row in one batch. */
    static void insertRows(Connection c, String insertSql, List<GroupQueue.Entry> pending)
            throws SQLException {
        try (var s = c.prepareStatement(insertSql)) {
            s.setQueryTimeout(TIMEOUT_SECONDS);
            for (GroupQueue.Entry entry : pending) {
                SqlRuntime.Row row = entry.row();
                // The prepared statement must take the row time as its first parameter and the
                // row's values from the second on, in the order of row.values().
                s.setTimestamp(1, Timestamp.from(row.time()));
                for (int i = 0; i < row.values().size(); i++) {
                    s.setObject(i + 2, row.values().get(i));
                }
                s.addBatch();
            }
            // One executeBatch covers the whole pending list, so all entries go to the driver in a
            // single batch.
            s.executeBatch();
        }
    }

    /**
     * A value ready for binding: a whole {@link BigDecimal} or a
     * {@link BigInteger} becomes a long, a fractional {@link BigDecimal} a
     * double; anything else is returned as it is.
     */
    static Object bindable(Object value) {
        // Example: 42.0 is exact as a long and binds as 42, while 4.25 makes longValueExact throw
        // and binds as the double 4.25. A whole value beyond the long range also throws there and
        // falls back to a double.
        if (value instanceof BigDecimal d) {
            try {
                return d.longValueExact();
            } catch (ArithmeticException fractional) {
                return d.doubleValue();
            }
        }
        if (value instanceof BigInteger i) {
            return i.longValue();
        }
        return value;
    }
}
