/*
 * Puts a fair semaphore, sized to the pool's maximum, in front of a Hikari pool. getConnection
 * takes a permit, borrows a pooled connection and hands back a proxy whose close returns the
 * permit. When the pool throws SQLException, the gate sets failing and a retry time. Callers then
 * fail fast until that time passes, and one caller wins a compare-and-set to probe. The probe
 * moves the retry time forward so the others keep failing while it runs. The first success clears
 * failing.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Failure;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTransientConnectionException;
import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * The configuration database as one kernel-shaped connection gate.
 *
 * <p>Every consumer draws from this one pool: a bounded number of physical
 * connections, and one deadline for being let in.
 *
 * <p>When acquiring a pooled connection fails, the gate latches: callers fail
 * fast, and one caller at a time is let through to probe the database after
 * the retry delay. The first success unlatches.
 */
final class RuntimeDatabase implements DataSource, AutoCloseable {

    static final int DEFAULT_POOL_SIZE = 10;
    static final int MAX_POOL_SIZE = 64;
    /**
     * Used as Hikari's connection timeout, which is also how long a caller waits for a permit.
     */
    static final Duration ACQUIRE = Duration.ofSeconds(2);
    static final Duration RETRY = Duration.ofSeconds(1);

    private final HikariDataSource pool;
    private final Semaphore gate;
    private final LongSupplier nanos;
    private final long probeNanos;
    private final AtomicLong retryAt = new AtomicLong();
    private volatile boolean failing;

    /** Pools the given driver connections. */
    RuntimeDatabase(DataSource connections, int poolSize) {
        this(pooled(connections, poolSize, ACQUIRE.toMillis()), System::nanoTime);
    }

    /**
     * @param pool  the pool to gate; its maximum size sets the number of permits
     * @param nanos the clock used for the retry latch
     */
    RuntimeDatabase(HikariDataSource pool, LongSupplier nanos) {
        this.pool = pool;
        // Fair, so callers get permits in arrival order. At most the pool's maximum number of
        // callers hold a connection or are borrowing one at any time.
        this.gate = new Semaphore(pool.getMaximumPoolSize(), true);
        this.nanos = nanos;
        // With the defaults this is 1000 ms + 2000 ms = 3 s. That covers a probe that waits its
        // full connection timeout, so no second probe starts before the first one ends.
        this.probeNanos = RETRY.toNanos() + Duration.ofMillis(pool.getConnectionTimeout()).toNanos();
    }

    /** Current occupancy: callers in a connection, the pool's size, those blocked. */
    record Usage(int inUse, int size, int waiting) {
    }

    /** Snapshot of occupancy. */
    Usage usage() {
        int size = pool.getMaximumPoolSize();
        // inUse counts permits taken, including callers still inside pool.getConnection. waiting
        // comes from getQueueLength, which is an estimate.
        return new Usage(size - gate.availablePermits(), size, gate.getQueueLength());
    }

    /** Builds the Hikari pool over the given driver connections. */
    static HikariDataSource pooled(DataSource connections, int poolSize, long acquireTimeoutMs) {
        if (poolSize < 1 || poolSize > MAX_POOL_SIZE) {
            throw new IllegalArgumentException("Pool size must be 1 to " + MAX_POOL_SIZE);
        }
        var config = new HikariConfig();
        config.setPoolName("scadaops-config");
        config.setDataSource(connections);
        config.setMaximumPoolSize(poolSize);
        config.setMinimumIdle(1);
        config.setConnectionTimeout(acquireTimeoutMs);
        // Capped at 1000 ms: an acquire timeout of 2000 gives 1000, and one of 500 gives 500.
        config.setValidationTimeout(Math.min(1000, acquireTimeoutMs));
        config.setIdleTimeout(Duration.ofMinutes(5).toMillis());
        config.setMaxLifetime(Duration.ofMinutes(30).toMillis());
        config.setAutoCommit(true);
        // A negative value lets Hikari build the pool without an initial connection, so
        // construction succeeds even while the database is down.
        config.setInitializationFailTimeout(-1);
        return new HikariDataSource(config);
    }

    /**
     * Reads the configured pool size out of the standalone configuration, with the
     * default when none is set.
     */
    static int poolSize(Path home) throws IOException {
        return poolSize(GatewayJson.read(home));
    }

    /** {@link #poolSize(Path)} for an already-read configuration. */
    static int poolSize(JsonNode root) {
        var size = GatewayJson.section(root, "database").path("poolSize");
        // A missing or explicit null poolSize gives 10.
        if (size.isMissingNode() || size.isNull()) {
            return DEFAULT_POOL_SIZE;
        }
        // Rejects non-integers such as 4.5, values too large for an int, and values outside 1 to
        // 64 such as 0 or 65.
        if (!size.isIntegralNumber() || !size.canConvertToInt()
                || size.intValue() < 1 || size.intValue() > MAX_POOL_SIZE) {
            throw invalid("database.poolSize must be an integer from 1 to " + MAX_POOL_SIZE);
        }
        return size.intValue();
    }

    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }

    @Override
    public Connection getConnection() throws SQLException {
        if (failing) {
            // Only the caller that wins the compare-and-set probes; the rest fail fast.
            long until = retryAt.get();
            long now = nanos.getAsLong();
            // If the retry time has not been reached, the caller fails fast. Once it has, callers
            // race to move retryAt forward by probeNanos, and only the winner goes on to probe.
            // failing stays true meanwhile, so later callers keep being refused.
            if (now - until < 0 || !retryAt.compareAndSet(until, now + probeNanos)) {
                throw new SQLTransientConnectionException("Configuration database unreachable", "08001");
            }
        }
        // The permit is taken before the pool is asked, and any failure below gives it back.
        acquire();
        try {
            var connection = pool.getConnection();
            failing = false;
            return gated(connection);
        } catch (SQLException | RuntimeException failure) {
            gate.release();
            // Only SQLException latches the gate, with the retry one second out. A
            // RuntimeException is rethrown without changing the latch.
            if (failure instanceof SQLException) {
                retryAt.set(nanos.getAsLong() + RETRY.toNanos());
                failing = true;
            }
            throw failure;
        }
    }

    /**
     * Takes a permit within the pool's connection timeout, or fails with a
     * transient connection error.
     */
    private void acquire() throws SQLException {
        try {
            // The permit wait and the pool's own wait each use the connection timeout, so one call
            // can block for about twice that long.
            if (gate.tryAcquire(pool.getConnectionTimeout(), TimeUnit.MILLISECONDS)) {
                return;
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, then reports busy like a timeout does.
            Thread.currentThread().interrupt();
        }
        throw new SQLTransientConnectionException("Configuration database busy", "08001");
    }

    /** A connection whose {@code close} also returns its permit. */
    private Connection gated(Connection connection) {
        var released = new AtomicBoolean();
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {
            Connection.class
        }, (proxy, method, args) -> {
            // Only the no-argument close releases the permit.
            boolean closing = method.getName().equals("close") && method.getParameterCount() == 0;
            try {
                return method.invoke(connection, args);
            } catch (InvocationTargetException ex) {
                // Unwraps reflection's wrapper, so callers see the connection's own exception.
                throw ex.getCause();
            } finally {
                // The release runs even when close throws. The flag returns the permit at most
                // once, however often close is called.
                if (closing && released.compareAndSet(false, true)) {
                    gate.release();
                }
            }
        });
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        throw new SQLFeatureNotSupportedException("Pooled credentials are fixed");
    }

    /** The pool's maximum number of connections. */
    int maximumPoolSize() {
        return pool.getMaximumPoolSize();
    }

    // The rest of the contract is the pool's business.

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return pool.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        pool.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        pool.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return pool.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return pool.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> type) throws SQLException {
        // Returns this gate for types it implements and asks the pool for everything else.
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        return pool.unwrap(type);
    }

    @Override
    public boolean isWrapperFor(Class<?> type) throws SQLException {
        return type.isInstance(this) || pool.isWrapperFor(type);
    }

    @Override
    public void close() {
        // Closes the pool only; the semaphore is left as it is.
        pool.close();
    }
}
