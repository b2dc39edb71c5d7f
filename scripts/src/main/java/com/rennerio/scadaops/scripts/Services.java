/*
 * Declares what a script host supplies: the model catalog and signal provider may be absent, while
 * the live tag providers keyed by id and the Invocation are always required. The other
 * capabilities, including per-actor roles and actions, are absent unless an implementation
 * overrides them.
 */
package com.rennerio.scadaops.scripts;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.history.HistoryDirectory;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.sdk.sql.SqlService;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Shared capabilities scripts can reach. The optional ones default to empty.
 */
interface Services {
    Optional<ModelCatalog> catalog();

    Optional<SignalProvider> signals();

    default Optional<SqlService> sql() {
        return Optional.empty();
    }

    default Optional<AlarmService> alarms() {
        return Optional.empty();
    }

    default Optional<HistoryDirectory> historyDirectory() {
        return Optional.empty();
    }

    default Optional<HistoryAnalysisProvider> history() {
        return Optional.empty();
    }

    /**
     * An empty Optional and a present empty set are different results, so callers can tell whether
     * roles are provided at all.
     */
    default Optional<Set<String>> roles(UUID actorId) {
        return Optional.empty();
    }

    default Optional<Set<String>> actions(UUID actorId) {
        return Optional.empty();
    }

    Map<UUID, SignalProvider.Provider> providers();

    Invocation invocation();
}
