/*
 * Resolves which provider owns each signal id by asking every registered signal directory service,
 * with a short-lived per-signal cache in front of those calls. providersOf first serves unexpired
 * cache entries. It then queries directories in the order the service registry lists them, in
 * bounded chunks, and the first directory that names a provider wins. Every queried signal, found
 * or not, is then cached for TTL, so an unknown signal is not queried again for one second.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.signals.SignalDirectory;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

final class SignalDirectories {
    static final NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/signals");
    static final Duration TTL = Duration.ofSeconds(1);

    private final ModuleServices services;
    private final Function<NamespacedId, Invocation> privileges;
    private final Clock clock;
    /**
     * Keyed by signal id; an Answer with a null provider records that no directory knew the
     * signal, so it counts as a cache hit that adds nothing to the result.
     */
    private final Map<UUID, Answer> cache = new ConcurrentHashMap<>();

    SignalDirectories(
            ModuleServices services,
            Function<NamespacedId, Invocation> privileges,
            Clock clock
    ) {
        this.services = Objects.requireNonNull(services);
        this.privileges = Objects.requireNonNull(privileges);
        this.clock = Objects.requireNonNull(clock);
    }

    Map<UUID, UUID> providersOf(Collection<UUID> signals) {
        Map<UUID, UUID> result = new HashMap<>();
        List<UUID> missing = new ArrayList<>();
        Instant now = clock.instant();
        // The LinkedHashSet drops duplicate ids while keeping request order, so each signal is
        // looked up and queried once.
        for (UUID signal : new LinkedHashSet<>(signals)) {
            Answer cached = cache.get(signal);
            if (cached != null && cached.expires().isAfter(now)) {
                if (cached.provider() != null) {
                    result.put(signal, cached.provider());
                }
            } else {
                missing.add(signal);
            }
        }
        if (missing.isEmpty()) {
            return result;
        }
        // Only checked when something must be fetched; past MAX_CACHED entries the whole cache is
        // dropped rather than evicting selectively, so later calls go back to the directories.
        if (cache.size() > MAX_CACHED) {
            cache.clear();
        }
        Map<UUID, UUID> current = new HashMap<>();
        for (ServiceKey<SignalDirectory> key : services.keys(FAMILY, SignalDirectory.class)) {
            // Recomputed per directory so signals already resolved by an earlier directory are not
            // sent to later ones.
            List<UUID> pending = missing.stream()
                    .filter(id -> !current.containsKey(id))
                    .toList();
            // Splits the request into chunks of at most MAX ids; for example 25,000 pending ids go
            // out as 10,000, 10,000 and 5,000.
            for (int offset = 0; offset < pending.size(); offset += MAX) {
                List<UUID> chunk = pending.subList(
                        offset,
                        Math.min(pending.size(), offset + MAX)
                );
                Set<UUID> requested = Set.copyOf(chunk);
                try {
                    Invocation privilege = privileges.apply(key.permission());
                    Map<UUID, UUID> answer = services.call(
                            privilege,
                            key,
                            directory -> directory.providersOf(privilege, List.copyOf(chunk))
                    );
                    if (answer != null) {
                        answer.forEach((signal, provider) -> {
                            // Entries for ids outside this chunk, or with a null key or value, are
                            // ignored; putIfAbsent keeps the first provider seen.
                            if (signal != null && provider != null && requested.contains(signal)) {
                                current.putIfAbsent(signal, provider);
                            }
                        });
                    }
                } catch (Failure failure) {
                    LOG.log(
                            System.Logger.Level.DEBUG,
                            "Signal directory unavailable: " + failure.code(),
                            failure
                    );
                }
            }
        }

        // All entries share one expiry computed from the instant taken at the start of the call,
        // not from when the directories answered.
        Instant expires = now.plus(TTL);
        for (UUID signal : missing) {
            UUID provider = current.get(signal);
            cache.put(signal, new Answer(provider, expires));
            if (provider != null) {
                result.put(signal, provider);
            }
        }
        return result;
    }

    private record Answer(UUID provider, Instant expires) {
    }

    private static final System.Logger LOG = System.getLogger(SignalDirectories.class.getName());
    private static final int MAX = 10_000;
    static final int MAX_CACHED = 100_000;
}
