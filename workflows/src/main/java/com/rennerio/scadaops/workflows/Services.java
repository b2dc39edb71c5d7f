/*
 * Lists what the engine looks up from the platform. An implementation must supply catalog(),
 * signals(), providers() and invocation(Duration). The scripts, roles and functions lookups
 * default to empty values, so an implementation that does not provide them gives no scripting
 * service, unknown roles and no authoring functions.
 */
package com.rennerio.scadaops.workflows;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.expressions.FunctionType;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.scripts.ScriptService;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * The services the engine reads.
 */
interface Services {

    Optional<ModelCatalog> catalog();

    Optional<SignalProvider> signals();

    /** The registered signal providers by id. */
    Map<UUID, SignalProvider.Provider> providers();

    /** The scripting service, when available; empty by default. */
    default Optional<ScriptService> scripts() {
        return Optional.empty();
    }

    /** The roles of the given actor, when known; empty by default. */
    default Optional<Set<String>> roles(UUID actorId) {
        return Optional.empty();
    }

    /** The functions available for authoring and validation; none by default. */
    default List<FunctionType> functions() {
        return List.of();
    }

    /** An invocation bounded by the given timeout. */
    Invocation invocation(Duration timeout);
}
