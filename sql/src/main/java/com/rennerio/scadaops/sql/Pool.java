/*
 * Keeps one HikariCP pool per datasource and connects through a driver instance fixed at
 * construction, using the datasource's own credentials. Callers borrow through connection, which
 * fails fast with the last recorded error while the datasource is marked down. Only a successful
 * attempt clears that mark, and during an outage that attempt comes from a background test started
 * by probeIfDue. The volatile failure, down and checkedAt fields are shared between caller and
 * probe threads. close shuts the pool at once, while retire first waits for borrowed connections
 * to come back.
 */
package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.Failure;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadFactory;

/** A datasource currently open in this process. */
final class Pool implements AutoCloseable {

    /**
     * One lock shared by every Pool, so driver instances are never constructed concurrently.
     */
    private static final Object DRIVER_LOCK = new Object();

    private final UUID id;
    private final DatasourceDef def;
    private final HikariDataSource pool;
    private final String poolName;

    // Probe intervals: while healthy, and while the datasource is known to be down.
    static final java.time.Duration PROBE_EVERY = java.time.Duration.ofSeconds(15);
    static final java.time.Duration PROBE_WHEN_DOWN = java.time.Duration.ofSeconds(3);
    /**
     * Set while a probe thread runs; compareAndSet in probeIfDue lets only one caller start a
     * probe.
     */
    private final java.util.concurrent.atomic.AtomicBoolean probing =
            new java.util.concurrent.atomic.AtomicBoolean();
    /**
     * Sanitized text of the last borrow failure, null after a success.
     */
    private volatile String failure;
    /**
     * The last borrow failure, rethrown unchanged to every caller while it is non-null.
     */
    private volatile java.sql.SQLException down;
    /**
     * Backdated by one healthy interval, so the first probeIfDue call is already due.
     */
    private volatile long checkedAt = System.nanoTime() - PROBE_EVERY.toNanos();

    Pool(UUID id, DatasourceDef def, String password) {
        com.rennerio.scadaops.lab.LabPolicy.requireDemoDatabase(def.jdbcUrl(), def.user());
        this.id = id;
        this.def = def;
        this.poolName = "scadaops-sql-" + id;
        // Pool threads are daemons named after the pool, so they never keep the JVM alive.
        ThreadFactory tf = runnable -> {
            Thread t = new Thread(runnable, poolName);
            t.setDaemon(true);
            // Pool threads use the platform class loader as their context loader.
            t.setContextClassLoader(ClassLoader.getPlatformClassLoader());
            return t;
        };
        HikariConfig config = new HikariConfig();
        config.setPoolName(poolName);
        config.setDataSource(new DriverSource(def, password));
        config.setAutoCommit(true);
        config.setReadOnly(def.readOnly());
        config.setMaximumPoolSize(def.maxPoolSize());
        // Zero idle connections: nothing is opened until the first call.
        config.setMinimumIdle(0);
        // Also bounds how long attempt can block on pool.getConnection.
        config.setConnectionTimeout(def.connectTimeoutMs());
        // Bound how long a checkout may spend deciding whether a retained
        // connection is still alive.
        config.setValidationTimeout(Math.max(250L, Math.min(def.connectTimeoutMs(), 5_000L)));
        // Do not fail pool construction when the database is unreachable.
        config.setInitializationFailTimeout(-1);
        // Connections are replaced after 30 minutes, closed after 5 idle minutes and kept alive
        // every 2 minutes.
        config.setMaxLifetime(java.time.Duration.ofMinutes(30).toMillis());
        config.setIdleTimeout(java.time.Duration.ofMinutes(5).toMillis());
        config.setKeepaliveTime(java.time.Duration.ofMinutes(2).toMillis());
        config.setThreadFactory(tf);
        config.setRegisterMbeans(false);
        // With no query set, HikariCP checks connections through the driver's own validity check.
        if (def.validationQuery() != null) {
            config.setConnectionTestQuery(def.validationQuery());
        }
        this.pool = new HikariDataSource(config);
    }

    UUID id() {
        return id;
    }

    DatasourceDef def() {
        return def;
    }

    /** Borrow a connection. */
    Connection connection() throws java.sql.SQLException {
        // Read once into a local, so the check and the throw see the same exception even if a
        // probe clears the field meanwhile.
        java.sql.SQLException known = down;
        if (known != null) {
            // A known outage fails fast; a background probe starts once the window has elapsed.
            probeIfDue();
            // Nothing here retries the borrow, so while down only a successful probe lets callers
            // through again.
            throw known;
        }
        return attempt();
    }

    /** The borrow blocks up to connectTimeout. */
    private Connection attempt() throws java.sql.SQLException {
        // The LabPolicy check repeats on every attempt, not only at construction.
        com.rennerio.scadaops.lab.LabPolicy.requireDemoDatabase(def.jdbcUrl(), def.user());
        // Stamping every attempt pushes the next probe back by a full window.
        checkedAt = System.nanoTime();
        try {
            Connection c = pool.getConnection();
            failure = null;
            down = null;
            return c;
        } catch (java.sql.SQLException refused) {
            String message = refused.getMessage() == null ? "" : refused.getMessage();
            Throwable cause = refused.getCause();
            // The cause's message is put in front when the outer message does not already contain
            // it. For example, the outer message "P - Connection is not available" with cause
            // "Connection refused" becomes "Connection refused (P - Connection is not available)".
            if (cause != null && cause.getMessage() != null && !message.contains(cause.getMessage())) {
                message = cause.getMessage() + " (" + message + ")";
            }
            // Replaces the internal pool name with the datasource name and keeps the SQL state,
            // vendor code and original exception as cause.
            java.sql.SQLException named = new java.sql.SQLException(
                    message.replace(poolName, "Datasource " + def.name()),
                    refused.getSQLState(), refused.getErrorCode(), refused);
            failure = Errors.sanitize(named);
            down = named;
            throw named;
        }
    }

    String failure() {
        return failure;
    }

    /** Start at most one background validation once the probe window has elapsed. */
    void probeIfDue() {
        // The window is 15 s while healthy and 3 s while down. Two seconds after the last attempt
        // on a down datasource, no probe starts.
        java.time.Duration every = down == null ? PROBE_EVERY : PROBE_WHEN_DOWN;
        if (System.nanoTime() - checkedAt < every.toNanos()) {
            return;
        }
        // Losing the race means another probe is already running.
        if (!probing.compareAndSet(false, true)) {
            return;
        }
        // Set before the thread starts so a slow probe does not reopen the window.
        checkedAt = System.nanoTime();
        // The probe's outcome is seen only through the down and failure fields that attempt
        // updates.
        Thread.ofVirtual().name(poolName + "-probe").start(() -> {
            try {
                test();
            } catch (RuntimeException ignored) {
                // Probe failures are not propagated.
            } finally {
                // Cleared in finally, so a failed probe does not block the next one.
                probing.set(false);
            }
        });
    }

    /** Open and validate one connection without changing caller transaction state. */
    void test() {
        String query = def.validationQuery() == null ? "SELECT 1" : def.validationQuery();
        // Calls attempt directly and bypasses the fast-fail in connection, which lets a probe
        // clear the down mark. Closing the connection returns it to the pool.
        try (Connection c = attempt(); Statement s = c.createStatement()) {
            s.setQueryTimeout(seconds(def.connectTimeoutMs()));
            s.execute(query);
        } catch (java.sql.SQLException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, Errors.sanitize(e));
        }
    }

    /** Milliseconds rounded up to whole seconds, at least one. */
    static int seconds(long milliseconds) {
        // Rounds up: 2500 gives 3, 1000 gives 1, and zero or negative gives 1.
        return (int) Math.max(1, (milliseconds + 999) / 1000);
    }

    Map<String, Object> metrics() {
        Map<String, Object> out = new java.util.LinkedHashMap<>();
        // Counts are boxed as Long; without a bean, only the configured values appear.
        com.zaxxer.hikari.HikariPoolMXBean bean = pool.getHikariPoolMXBean();
        if (bean != null) {
            out.put("activeConnections", (long) bean.getActiveConnections());
            out.put("idleConnections", (long) bean.getIdleConnections());
            out.put("pendingThreads", (long) bean.getThreadsAwaitingConnection());
        }
        out.put("maxPoolSize", (long) def.maxPoolSize());
        out.put("driver", def.driver().name());
        return out;
    }

    @Override
    public void close() {
        pool.close();
    }

    /**
     * Close the pool in the background once its active connections are
     * returned, waiting at most the given time.
     */
    void retire(java.time.Duration maximumWait) {
        Thread closer = new Thread(() -> {
            long deadline = System.nanoTime() + maximumWait.toNanos();
            try {
                // Polls every 100 ms until no connections are borrowed or the deadline passes, so
                // a 10 s wait means at most about 100 polls.
                while (System.nanoTime() < deadline && active() > 0) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            pool.close();
        }, poolName + "-retire");
        closer.setDaemon(true);
        closer.start();
    }

    boolean closed() {
        return pool.isClosed();
    }

    private int active() {
        com.zaxxer.hikari.HikariPoolMXBean bean = pool.getHikariPoolMXBean();
        // A missing bean counts as none active, so retire closes at once.
        return bean == null ? 0 : bean.getActiveConnections();
    }

    /** Connects through a fixed driver instance with the datasource's credentials. */
    private static final class DriverSource implements javax.sql.DataSource {

        private final DatasourceDef def;
        private final java.sql.Driver driver;
        private final java.util.Properties props = new java.util.Properties();

        DriverSource(DatasourceDef def, String password) {
            this.def = def;
            synchronized (DRIVER_LOCK) {
                // The switch expression must cover every Driver constant, so a new constant will
                // not compile here until it is handled.
                this.driver = switch (def.driver()) {
                    case POSTGRESQL -> new org.postgresql.Driver();
                    case SQLITE -> new org.sqlite.JDBC();
                    case SQLSERVER -> new com.microsoft.sqlserver.jdbc.SQLServerDriver();
                };
            }
            // User and password are sent only when present.
            if (def.user() != null) {
                props.setProperty("user", def.user());
            }
            if (password != null) {
                props.setProperty("password", password);
            }
            if (def.driver() == DatasourceDef.Driver.POSTGRESQL) {
                // The PostgreSQL connectTimeout and loginTimeout properties take whole seconds,
                // hence the rounding.
                int seconds = seconds(def.connectTimeoutMs());
                props.setProperty("connectTimeout", Integer.toString(seconds));
                props.setProperty("loginTimeout", Integer.toString(seconds));
                props.setProperty("tcpKeepAlive", "true");
                props.setProperty("ApplicationName", "SCADAOps sql " + def.name());
                // GSSAPI encryption is not negotiated.
                props.setProperty("gssEncMode", "disable");
            } else if (def.driver() == DatasourceDef.Driver.SQLSERVER) {
                props.setProperty("loginTimeout", Integer.toString(seconds(def.connectTimeoutMs())));
                props.setProperty("applicationName", "SCADAOps sql " + def.name());
            }
        }

        @Override
        public Connection getConnection() throws java.sql.SQLException {
            com.rennerio.scadaops.lab.LabPolicy.requireDemoDatabase(def.jdbcUrl(), def.user());
            // Connects through this driver instance directly rather than through DriverManager. A
            // driver returns null for a URL it does not accept, and that is turned into SQL state
            // 08001.
            Connection c = driver.connect(def.jdbcUrl(), props);
            if (c == null) {
                throw new java.sql.SQLException("Unsupported JDBC URL", "08001");
            }
            return c;
        }

        @Override
        public Connection getConnection(String user, String password) throws java.sql.SQLException {
            // Hikari must borrow through the no-argument overload, because only the fixed
            // credentials are accepted.
            throw new java.sql.SQLFeatureNotSupportedException(
                    "Credentials are fixed by the datasource");
        }

        @Override
        public java.io.PrintWriter getLogWriter() {
            return null;
        }

        @Override
        public void setLogWriter(java.io.PrintWriter out) {
            // Ignored.
        }

        @Override
        public void setLoginTimeout(int seconds) {
            // Timeout is fixed at construction.
        }

        @Override
        public int getLoginTimeout() {
            // Zero is reported because the timeouts come from the driver properties set at
            // construction.
            return 0;
        }

        @Override
        public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
            throw new java.sql.SQLFeatureNotSupportedException();
        }

        @Override
        public <T> T unwrap(Class<T> type) throws java.sql.SQLException {
            // Nothing is wrapped, which matches isWrapperFor always answering false.
            throw new java.sql.SQLException("Not a wrapper");
        }

        @Override
        public boolean isWrapperFor(Class<?> type) {
            return false;
        }
    }
}
