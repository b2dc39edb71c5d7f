/*
 * Describes what a pipeline run can reach in the platform. The catalog, signal, provider, history,
 * invocation and secret lookups must be implemented. Every other capability has a default that
 * reports it absent, so an implementation overrides only what it actually delivers. Run reaches
 * this through Env and asks it for roles when it looks up the person who started a run.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ai.AiService;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.history.HistoryDirectory;
import com.rennerio.scadaops.sdk.mcp.McpClientService;
import com.rennerio.scadaops.sdk.messaging.MessagingService;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.objects.ObjectStoreService;
import com.rennerio.scadaops.sdk.scripts.ScriptService;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.sdk.sql.SqlService;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Everything a pipeline can be handed.
 *
 * <p>Each optional piece is an Optional because the platform can run without
 * it.
 */
interface Services
{
	Optional<ModelCatalog> catalog();

	Optional<SignalProvider> signals();

	/**
	 * A plain map rather than an Optional, unlike the single services around it.
	 */
	Map<UUID, SignalProvider.Provider> providers();

	Optional<HistoryDirectory> historyDirectory();

	Optional<HistoryAnalysisProvider> historyQuery();

	/** The SQL service; empty when not delivered. */
	default Optional<SqlService> sql()
	{
		return Optional.empty();
	}

	/** The roles a person holds; empty when they are not known. */
	default Optional<Set<String>> roles(final UUID actorId)
	{
		// Run.heldTo turns an empty answer into null roles and caches it. A Failure thrown here
		// instead makes it refuse the run.
		return Optional.empty();
	}

	/** The script service; empty when none was delivered. */
	default Optional<ScriptService> scripts()
	{
		return Optional.empty();
	}

	/** The configured connections of one type, by id, with their text form. */
	default Map<UUID, String> connections(final NamespacedId type)
	{
		// The default Map.of() is immutable, so callers must not try to add to it.
		return Map.of();
	}

	/** A messaging service for a connection type; empty when not delivered. */
	default Optional<MessagingService> messaging(final NamespacedId connectionType)
	{
		return Optional.empty();
	}

	/** An object store bound to one configured connection; empty when not delivered. */
	default Optional<ObjectStoreService> objects(final UUID connectionId)
	{
		// Bound to one connection id, whereas messaging is chosen by connection type.
		return Optional.empty();
	}

	/** The AI capability; empty when not delivered. */
	default Optional<AiService> ai()
	{
		return Optional.empty();
	}

	/** The MCP client capability; empty when not delivered. */
	default Optional<McpClientService> mcp()
	{
		return Optional.empty();
	}

	/** The identity service calls are made with. */
	Invocation invocation();

	/** A secret's value. */
	String secret(UUID secretId);
}
