/*
 * Tallies one transaction-group execution and produces its SqlService.GroupExecution record.
 * Callers set db and captured directly, feed tag-write results through writes or writeFailed, and
 * add text through error(String). They call done() last. The device outcome only moves toward the
 * worse value by a fixed ranking, so the record shows the least certain write seen.
 */
package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.sdk.sql.SqlService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The tally of one execution, turned into a {@link SqlService.GroupExecution} record. */
final class Execution {

    /** An operator-readable error detail never exceeds this length. */
    static final int MAX_ERROR = 1024;

    final UUID id = UUID.randomUUID();
    final Instant at;
    /**
     * Stays SKIPPED unless the caller records a database attempt.
     */
    SqlService.DbOutcome db = SqlService.DbOutcome.SKIPPED;
    boolean captured;
    private SqlService.DeviceOutcome device = SqlService.DeviceOutcome.NONE;
    private final List<UUID> commandIds = new ArrayList<>();
    private final List<UUID> pending = new ArrayList<>();
    /**
     * Details are joined with "; " and cut only when read, so appending keeps every detail in
     * order until then.
     */
    private final StringBuilder error = new StringBuilder();
    /**
     * Indeterminate writes without a command id cannot be followed up by id, so they are only
     * counted.
     */
    private int unknownWithoutId;

    Execution(Instant at) {
        this.at = at;
    }

    void error(String detail) {
        if (detail == null || detail.isBlank()) return;
        if (!error.isEmpty()) error.append("; ");
        error.append(detail);
    }

    /** The joined error details, bounded — null when the execution was clean. */
    String error() {
        if (error.isEmpty()) return null;
        return error.length() > MAX_ERROR ? error.substring(0, MAX_ERROR) : error.toString();
    }

    void writes(String kind, List<SignalProvider.WriteResult> results) {
        int rejected = 0;
        for (SignalProvider.WriteResult r : results) {
            // Every result carrying a command id is recorded whatever its status; indeterminate
            // ones are also listed in pending.
            if (r.commandId() != null) commandIds.add(r.commandId());
            if (r.status() == SignalProvider.WriteStatus.INDETERMINATE) {
                if (r.commandId() != null) pending.add(r.commandId());
                else unknownWithoutId++;
            }
            if (r.status() == SignalProvider.WriteStatus.REJECTED) rejected++;
            device = worse(device, outcome(r.status()));
        }
        if (rejected > 0) {
            // One error entry per call. For example, three rejections give "kind: 3 tag write(s)
            // rejected (detail)", where the detail comes from the first rejected result that has
            // one.
            error(kind + ": " + rejected + " tag write(s) rejected" + detail(results));
        }
    }

    void writeFailed(String kind, String reason) {
        // The dispatch itself failed — the command must not be treated as accepted.
        device = worse(device, SqlService.DeviceOutcome.REJECTED);
        error(kind + ": " + reason);
    }

    private static String detail(List<SignalProvider.WriteResult> results) {
        for (SignalProvider.WriteResult r : results) {
            if (r.status() == SignalProvider.WriteStatus.REJECTED && r.detail() != null) {
                return " (" + r.detail() + ")";
            }
        }
        return "";
    }

    List<UUID> pending() {
        return pending;
    }

    int unknownWithoutId() {
        return unknownWithoutId;
    }

    SqlService.DeviceOutcome device() {
        return device;
    }

    SqlService.GroupExecution done() {
        return new SqlService.GroupExecution(id, at, db, device, commandIds, pending, error());
    }

    static SqlService.DeviceOutcome outcome(SignalProvider.WriteStatus status) {
        return switch (status) {
            case CONFIRMED -> SqlService.DeviceOutcome.CONFIRMED;
            case ACCEPTED -> SqlService.DeviceOutcome.ACCEPTED;
            case REJECTED -> SqlService.DeviceOutcome.REJECTED;
            case INDETERMINATE -> SqlService.DeviceOutcome.INDETERMINATE;
        };
    }

    static SqlService.DeviceOutcome worse(SqlService.DeviceOutcome a, SqlService.DeviceOutcome b) {
        // Ties keep a. INDETERMINATE outranks REJECTED, so worse(REJECTED, INDETERMINATE) is
        // INDETERMINATE: an unknown result outweighs a known rejection.
        return rank(a) >= rank(b) ? a : b;
    }

    private static int rank(SqlService.DeviceOutcome outcome) {
        return switch (outcome) {
            case NONE -> 0;
            case CONFIRMED -> 1;
            case ACCEPTED -> 2;
            case REJECTED -> 3;
            case INDETERMINATE -> 4;
        };
    }
}
