/*
 * Serves a batch read of signals by splitting it per provider, opening one access per provider,
 * and putting the answers back into the caller's order. A failure from one provider only marks
 * that provider's entries with its failure code. A final pass keeps the total encoded size of the
 * results within 4,194,304 bytes by swapping entries that do not fit for small capacity-exhausted
 * results.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.signals.SignalBytes;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.time.Clock;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class SignalRouter {
    @FunctionalInterface
    interface Opener {
        SignalAccess open(Invocation invocation, java.util.UUID providerId);
    }

    private final Opener opener;
    private final Clock clock;

    SignalRouter(Opener opener, Clock clock) {
        this.opener = Objects.requireNonNull(opener);
        this.clock = Objects.requireNonNull(clock);
    }

    public List<SignalProvider.ReadResult> read(
            Invocation invocation,
            List<SignalProvider.SignalId> request
    ) {
        List<SignalProvider.SignalId> requested = List.copyOf(request);
        // Accepts between 1 and 256 ids; anything else is rejected before any provider is opened.
        if (requested.isEmpty() || requested.size() > 256) {
            throw new IllegalArgumentException("Signal batch bound exceeded");
        }
        // Maps each provider id to the positions of its ids in the request, in first-seen order,
        // so the original order can be restored.
        LinkedHashMap<java.util.UUID, List<Integer>> providers = new LinkedHashMap<>();
        for (int index = 0; index < requested.size(); index++) {
            providers.computeIfAbsent(
                    requested.get(index).providerId(),
                    identifier -> new ArrayList<>()
            ).add(index);
        }
        java.util.ArrayList<SignalProvider.ReadResult> result = new java.util.ArrayList<>(
                java.util.Collections.nCopies(requested.size(), null)
        );
        for (Map.Entry<java.util.UUID, List<Integer>> group : providers.entrySet()) {
            List<SignalProvider.SignalId> selected = group.getValue().stream()
                    .map(requested::get)
                    .toList();
            List<SignalProvider.ReadResult> read;
            try {
                // The invocation is rechecked before each provider, so a check that fails partway
                // keeps the earlier groups' results and fails only the remaining groups.
                invocation.check(clock);
                try (SignalAccess access = opener.open(invocation, group.getKey())) {
                    // The provider's results are placed by position, so its list must match
                    // selected in length and order.
                    read = access.read(invocation, selected);
                }
            } catch (Failure failure) {
                read = selected.stream()
                        .map(id -> new SignalProvider.ReadResult(id, null, null, failure.code()))
                        .toList();
            }
            for (int index = 0; index < group.getValue().size(); index++) {
                result.set(group.getValue().get(index), read.get(index));
            }
        }
        long total = 0;
        for (int index = 0; index < result.size(); index++) {
            SignalProvider.ReadResult current = result.get(index);
            SignalProvider.ReadResult fallback = new SignalProvider.ReadResult(
                    current.id(),
                    null,
                    null,
                    Failure.Code.CAPACITY_EXHAUSTED
            );
            // Reserves room for every later entry as a fallback; with 3 results and a fallback
            // size of f bytes, index 0 must fit within the limit minus 2f. An entry that would
            // break that budget is replaced, so later entries can still be written at least as
            // fallbacks.
            long reserve = (result.size() - index - 1)
                    * SignalBytes.result(fallback);
            if (total + SignalBytes.result(current) + reserve > 4_194_304L) {
                current = fallback;
                result.set(index, current);
            }
            total += SignalBytes.result(current);
        }
        return List.copyOf(result);
    }

}
