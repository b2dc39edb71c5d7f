/*
 * Defines what a running report can reach: the data services, secrets, scripts, roles and the
 * report registry. Every optional accessor defaults to empty or false, so an implementation only
 * has to supply registry and invocation and overrides whatever it actually provides; callers must
 * handle the empty case for each service.
 */
package com.rennerio.scadaops.reports;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.expressions.FunctionType;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.history.HistoryDirectory;
import com.rennerio.scadaops.sdk.history.LinkedHistory;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.scripts.ScriptService;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.sdk.sql.SqlService;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** The services reports reach data through. The optional accessors return empty by default. */
interface Services {
    default Optional<SqlService> sql() {
        return Optional.empty();
    }

    default Optional<HistoryAnalysisProvider> history() {
        return Optional.empty();
    }

    default Optional<HistoryDirectory> historyDirectory() {
        return Optional.empty();
    }

    default Optional<LinkedHistory> linkedHistory() {
        return Optional.empty();
    }

    default Optional<AlarmService> alarms() {
        return Optional.empty();
    }

    default Optional<ModelCatalog> catalog() {
        return Optional.empty();
    }

    /**
     * Signal providers keyed by id; empty when not overridden.
     */
    default Map<UUID, SignalProvider.Provider> providers() {
        return Map.of();
    }

    /** The available expression function types. */
    default List<FunctionType> functions() {
        // An empty list when not overridden, so no expression functions are offered.
        return List.of();
    }

    /** The secret value behind a secret id, if any. */
    default Optional<String> secret(UUID secretId) {
        return Optional.empty();
    }

    /** The script service, if any. */
    default Optional<ScriptService> scripts() {
        return Optional.empty();
    }

    /**
     * Required; there is no default.
     */
    ReportRegistry registry();

    /**
     * False unless an implementation opts in.
     */
    default boolean development() {
        return false;
    }

    /** An invocation for the given budget. */
    Invocation invocation(Duration budget);

    /** The roles held by an actor; empty by default. */
    default Set<String> roles(UUID actorId) {
        return Set.of();
    }

    /** Whether the actor may edit resources. */
    default boolean editsResources(UUID actorId) {
        // Defaults to false, so an implementation that does not override it allows no actor to
        // edit resources.
        return false;
    }
}
