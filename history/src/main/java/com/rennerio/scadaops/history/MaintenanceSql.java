/*
 * Runs one unit of database work on a maintenance connection from a history provider, with time
 * limits applied and SQL or I/O errors turned into Failure values. transaction commits once after
 * the work returns, while autocommit leaves each statement to commit on its own; both go through
 * run, which sets the limits, runs the work and closes the connection.
 */
package com.rennerio.scadaops.history;

import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.concurrent.Executor;

final class MaintenanceSql {
    private static final System.Logger LOG = System.getLogger(MaintenanceSql.class.getName());

    /**
     * Runs the driver's network-timeout abort on the calling thread.
     */
    private static final Executor DIRECT = Runnable::run;

    private MaintenanceSql() {
    }

    @FunctionalInterface
    interface Work<T> {
        T run(Connection connection) throws SQLException, IOException;
    }

    static <T> T transaction(PostgresHistoryProvider provider, Duration timeout, Work<T> work) {
        return run(provider, timeout, false, work);
    }

    static <T> T autocommit(PostgresHistoryProvider provider, Duration timeout, Work<T> work) {
        return run(provider, timeout, true, work);
    }

    private static <T> T run(PostgresHistoryProvider provider, Duration timeout, boolean autocommit, Work<T> work) {
        try (Connection connection = provider.maintenanceConnection()) {
            // The socket timeout is five seconds longer than the statement timeout, so the server
            // normally cancels a slow query first and the error maps to TIMEOUT. Example: a 30 s
            // timeout gives 30000 ms server limits and 35000 ms here.
            connection.setNetworkTimeout(DIRECT, (int) timeout.plusSeconds(5).toMillis());
            limits(connection, timeout);
            connection.setAutoCommit(autocommit);
            T value = work.run(connection);
            // In a transaction, an exception from work skips this commit.
            if (!autocommit) {
                connection.commit();
            }
            return value;
        } catch (SQLException failure) {
            throw failure(provider, failure);
        } catch (IOException failure) {
            LOG.log(System.Logger.Level.WARNING, "History storage operation I/O failed", failure);
            throw new Failure(Failure.Code.UNAVAILABLE, "History storage operation I/O failed");
        }
    }

    private static void limits(Connection connection, Duration timeout) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            long millis = timeout.toMillis();
            // Statement and lock waits share the same millisecond limit, and UTC keeps timestamp
            // conversions independent of the server's zone.
            statement.execute("SET statement_timeout=" + millis
                    + ";SET lock_timeout=" + millis + ";SET TIME ZONE 'UTC'");
        }
        connection.commit();
    }

    /**
     * Only statement timeouts and lock waits become TIMEOUT, without logging; any other SQL error
     * is logged with the provider definition and reported as UNAVAILABLE, keeping driver detail
     * out of the message.
     */
    private static Failure failure(PostgresHistoryProvider provider, SQLException failure) {
        String state = failure.getSQLState();
        // 57014: query canceled by statement timeout; 55P03: lock not available
        if ("57014".equals(state) || "55P03".equals(state)) {
            return new Failure(Failure.Code.TIMEOUT, "History storage operation timed out");
        }
        LOG.log(System.Logger.Level.WARNING, "History storage operation failed on "
                + provider.definition(), failure);
        return new Failure(Failure.Code.UNAVAILABLE, "History storage operation failed");
    }
}
