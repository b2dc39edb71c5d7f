/*
 * Serves remote provider configuration from a map that is reloaded through the supplier at most
 * once per TTL on the given clock. find and all both go through the synchronized current, so loads
 * never overlap and readers always get one whole map. A failed load keeps the previous map yet
 * still restarts the TTL, so a failing loader is retried at most every two seconds rather than on
 * every call.
 */
package com.rennerio.scadaops.kernel.network.remote;

import com.rennerio.scadaops.sdk.Failure;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

/** A short-TTL cached view of the remote provider configuration. */
public final class CachedConfigs implements RemoteProviders.Configs {

	private static final System.Logger LOG = System.getLogger(CachedConfigs.class.getName());
	static final Duration TTL = Duration.ofSeconds(2);

	private final Supplier<List<RemoteProvider>> loader;
	private final Clock clock;
	private Map<UUID, RemoteProvider> loaded = Map.of();
	private Instant at;

	public CachedConfigs(Supplier<List<RemoteProvider>> loader, Clock clock) {
		this.loader = loader;
		this.clock = clock;
	}

	/** {@inheritDoc} */
	@Override
	public Optional<RemoteProvider> find(UUID provider) {
		return Optional.ofNullable(current().get(provider));
	}

	/** {@inheritDoc} */
	@Override
	public List<RemoteProvider> all() {
		return List.copyOf(current().values());
	}

	private synchronized Map<UUID, RemoteProvider> current() {
		Instant now = clock.instant();
		// Example: loaded at 10.0 s, a call at 11.9 s reuses the map and one at 12.0 s reloads,
		// since the bound is exclusive.
		if (at == null || !now.isBefore(at.plus(TTL))) {
			try {
				Map<UUID, RemoteProvider> next = new LinkedHashMap<>();
				for (RemoteProvider provider : loader.get()) {
					// A duplicate id keeps the later provider at the earlier one's position.
					next.put(provider.id(), provider);
				}
				loaded = Collections.unmodifiableMap(next);
			} catch (Failure failure) {
				// Keeps the last loaded view.
				LOG.log(System.Logger.Level.DEBUG, "Remote providers not reloaded", failure);
			}
			at = now;
		}
		return loaded;
	}
}
