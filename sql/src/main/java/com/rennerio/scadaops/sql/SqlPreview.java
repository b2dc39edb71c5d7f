package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.sql.SqlService;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs one statement as a preview, against one datasource, and returns what it returned. One
 * shot, bounded in rows and time, on a connection that cannot change anything.
 */
final class SqlPreview {
    /** The inside of a transaction that is only ever rolled back. */
    interface Query {
        /**
         * A thrown SQLException still passes through readOnly's rollback and restore before
         * reaching run.
         */
        SqlService.PreviewResult run() throws SQLException;
    }

    private static final System.Logger LOG = System.getLogger(SqlPreview.class.getName());

    private SqlPreview() {}

    static SqlService.PreviewResult run(SqlEngine engine, SqlService.PreviewRequest request) {
        String refusal = StatementGuard.refusal(request.sql());
        if (refusal != null) {
            // A preview only reads; a statement that changes anything is refused here.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "MUTATION_NOT_PREVIEWED: " + refusal);
        }
        NamedSql compiled = NamedSql.compile(request.sql());
        List<Object> values = bound(compiled, request.params());

        Pool pool = engine.pool(request.datasourceId());
        try (Connection connection = pool.connection()) {
            return readOnly(connection, pool.def().driver(),
                    () -> query(connection, compiled, values, request));
        } catch (SQLTimeoutException failure) {
            throw new Failure(Failure.Code.TIMEOUT, Errors.sanitize(failure));
        } catch (SQLException failure) {
            throw new Failure(Errors.code(failure), Errors.sanitize(failure));
        }
    }

    /**
     * The values for the placeholders a compiled statement kept, in their order. A parameter the
     * statement does not name, or a placeholder without a value, is refused.
     */
    static List<Object> bound(NamedSql compiled, Map<String, Object> params) {
        // Surplus names are checked first, so an extra parameter is refused even when every
        // placeholder has a value: SQL naming only id, given id and limit, fails on limit.
        for (String name : params.keySet()) {
            if (!compiled.names().contains(name)) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Unknown parameter " + name);
            }
        }
        List<Object> out = new ArrayList<>();
        // Values line up with compiled.names(); position i becomes JDBC parameter i + 1 in query.
        for (String name : compiled.names()) {
            if (!params.containsKey(name)) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Parameter " + name + " has no value");
            }
            // A key present with a null value passes containsKey and is bound as SQL null.
            out.add(value(name, params.get(name)));
        }
        return out;
    }

    private static Object value(String name, Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        // BigDecimal first: it is a Number, but is bound as it is rather than rebuilt from its text.
        if (value instanceof BigDecimal decimal) {
            return GroupSql.bindable(decimal);
        }
        if (value instanceof Number number) {
            // Other numbers go through their decimal text: Integer 42 becomes 42, and Double 0.1
            // becomes 0.1 rather than the binary expansion of the double.
            return GroupSql.bindable(new BigDecimal(number.toString()));
        }
        throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                "Parameter " + name + " must be a string, a number, a boolean or null");
    }

    /**
     * Run the query on a connection switched to read-only, and roll back whatever it did anyway.
     *
     * <p>For SQLite its {@code query_only} pragma is used instead of the read-only flag, and
     * switched back off afterwards, so the connection does not keep that setting.
     */
    static SqlService.PreviewResult readOnly(Connection connection, DatasourceDef.Driver driver, Query query)
            throws SQLException {
        boolean sqlite = driver == DatasourceDef.Driver.SQLITE;
        if (sqlite) {
            pragma(connection, "ON");
        } else {
            connection.setReadOnly(true);
        }
        // With autocommit off the query runs inside a transaction, so the rollback below can
        // discard it.
        connection.setAutoCommit(false);
        try {
            return query.run();
        } finally {
            // The nested finally blocks still reset autocommit and read-only state when rollback
            // throws. restore logs its own failure instead of throwing, so it does not replace the
            // query's exception.
            try {
                connection.rollback();
            } finally {
                connection.setAutoCommit(true);
                restore(connection, sqlite);
            }
        }
    }

    private static void restore(Connection connection, boolean sqlite) {
        try {
            if (sqlite) {
                pragma(connection, "OFF");
            } else {
                connection.setReadOnly(false);
            }
        } catch (SQLException failure) {
            LOG.log(System.Logger.Level.WARNING, "Preview connection not restored", failure);
        }
    }

    /**
     * state is only ever the literal ON or OFF passed from this class.
     */
    private static void pragma(Connection connection, String state) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA query_only = " + state);
        }
    }

    private static SqlService.PreviewResult query(Connection connection, NamedSql compiled, List<Object> values,
            SqlService.PreviewRequest request) throws SQLException {
        long started = System.nanoTime();
        try (PreparedStatement statement = connection.prepareStatement(compiled.jdbc())) {
            // Pool.seconds turns the millisecond timeout into the seconds that setQueryTimeout
            // takes.
            statement.setQueryTimeout(Pool.seconds(request.timeoutMs()));
            // One row past the limit, so the result can report that it was cut rather than that it
            // happened to end there.
            statement.setMaxRows(request.maxRows() + 1);
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            // execute returns false when the statement produced an update count rather than a
            // result set; the preview then has no columns or rows and is not truncated.
            if (!statement.execute()) {
                return new SqlService.PreviewResult(List.of(), List.of(), false, elapsed(started));
            }
            try (ResultSet resultSet = statement.getResultSet()) {
                return rows(resultSet, request.maxRows(), started);
            }
        }
    }

    private static SqlService.PreviewResult rows(ResultSet resultSet, int maxRows, long started)
            throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        int width = meta.getColumnCount();
        List<SqlService.Column> columns = new ArrayList<>(width);
        for (int i = 1; i <= width; i++) {
            // String.valueOf turns a missing type name into the text "null".
            columns.add(new SqlService.Column(meta.getColumnLabel(i), String.valueOf(meta.getColumnTypeName(i))));
        }
        List<List<Object>> rows = new ArrayList<>();
        boolean truncated = false;
        while (resultSet.next()) {
            // The check follows a successful next(), so a result of exactly maxRows rows ends when
            // next() returns false and is not marked truncated; with maxRows 10, an eleventh row
            // sets truncated and is dropped.
            if (rows.size() == maxRows) {
                truncated = true;
                break;
            }
            List<Object> row = new ArrayList<>(width);
            for (int i = 1; i <= width; i++) {
                row.add(SqlEngine.value(resultSet, i));
            }
            rows.add(row);
        }
        return new SqlService.PreviewResult(columns, rows, truncated, elapsed(started));
    }

    private static long elapsed(long started) {
        // Nanoseconds to whole milliseconds, truncated; the span covers preparing, executing and
        // reading the rows.
        return (System.nanoTime() - started) / 1_000_000L;
    }
}
