/*
 * Holds the in-memory state of one history job while it runs, and persists that state step by
 * step. The cursor, done, total and result fields start from the ledger entry. The job code
 * changes them inside each step's work, and the ledger writes them back in the same transaction as
 * that work. After every step the afterStep callback receives the job id, and a pending shutdown
 * ends the run with Stopped. A false answer from the ledger ends it with Canceled.
 */
package com.rennerio.scadaops.history;

import com.rennerio.scadaops.sdk.history.HistoryOperations;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class HistoryJobRun {
    static final Duration STEP_TIMEOUT = Duration.ofMinutes(10);

    final HistoryOperationsService.Store store;
    final HistoryJobLedger ledger;
    final HistoryOperations.Job job;
    final Map<String, Object> cursor;
    final Clock clock;
    private final BooleanSupplier stopping;
    private final Consumer<UUID> afterStep;
    long done;
    Long total;
    HistoryOperations.JobResult result;

    HistoryJobRun(
            HistoryOperationsService.Store store,
            HistoryJobLedger.Entry entry,
            Clock clock,
            BooleanSupplier stopping,
            Consumer<UUID> afterStep) {
        this.store = store;
        this.ledger = new HistoryJobLedger(store.provider().schema(), store.id());
        this.job = entry.job();
        // Copied into a mutable map so job code can store resume positions that the next recorded
        // step writes back.
        this.cursor = new LinkedHashMap<>(HistoryOpsJson.parseObject(entry.cursor()));
        this.clock = clock;
        this.stopping = stopping;
        this.afterStep = afterStep;
        this.done = job.progress().done();
        this.total = job.progress().total();
        this.result = job.result();
    }

    /**
     * True while the cursor is empty, meaning no step has stored a resume position yet.
     */
    boolean fresh() {
        return cursor.isEmpty();
    }

    String schemaName() {
        return store.provider().settings().schema();
    }

    void step(MaintenanceSql.Work<?> work) {
        MaintenanceSql.transaction(store.provider(), STEP_TIMEOUT, connection -> {
            work.run(connection);
            // Recorded after the work so the ledger sees the counters, result and cursor the work
            // just changed.
            record(connection);
            return null;
        });
        afterStep.accept(job.id());
        checkStopping();
    }

    void checkpoint() {
        // Records current progress with no other work, for example after setup has filled total
        // and result.
        step(connection -> null);
    }

    private void record(Connection connection) throws SQLException {
        var cursorJson = HistoryOpsJson.write(cursor);
        if (!ledger.progress(connection, job.id(), done, total, cursorJson, result)) {
            throw new Canceled();
        }
    }

    void checkStopping() {
        if (stopping.getAsBoolean()) {
            throw new Stopped();
        }
    }

    static final class Canceled extends RuntimeException {
        private static final long serialVersionUID = 1;

        Canceled() {
            // Stack traces and suppression are disabled because these exceptions are used as
            // control-flow signals.
            super("History job canceled", null, false, false);
        }
    }

    static final class Stopped extends RuntimeException {
        private static final long serialVersionUID = 1;

        Stopped() {
            super("History job interrupted by shutdown", null, false, false);
        }
    }
}
