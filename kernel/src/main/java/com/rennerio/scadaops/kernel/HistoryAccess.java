/*
 * Wraps one history provider session, bound at open time to the actor who opened it and to one
 * permission, either read or ingest. Each operation first claims the operating flag, so a second
 * call made while one is running fails with CONFLICT and does not wait. Provider calls go through
 * the host service and are wrapped in authorization checks, and the provider's answers are checked
 * against what was asked. Anything that does not match is rejected as a contract violation.
 * Closing releases the provider session through the host service.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.history.HistoryProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/** History session bound to one actor and one permission; operations on it do not overlap. */
public final class HistoryAccess implements AutoCloseable {

    private final ExtensionRegistry.HostService<HistoryProvider> service;
    private final AccessPolicy policy;
    private final HistoryProvider.Provider provider;
    private final NamespacedId permission;
    private final UUID session;
    private final UUID actor;
    /**
     * Set by enter and cleared in each operation's finally; it also orders access to closed, which
     * is only read or written while the flag is held.
     */
    private final AtomicBoolean operating = new AtomicBoolean();
    private boolean closed;

    private HistoryAccess(ExtensionRegistry.HostService<HistoryProvider> service, AccessPolicy policy,
                          HistoryProvider.Provider provider,
                          NamespacedId permission, UUID session, UUID actor) {
        this.service = service;
        this.policy = policy;
        this.provider = provider;
        this.permission = permission;
        this.session = session;
        this.actor = actor;
    }

    static HistoryAccess open(ExtensionRegistry.HostService<HistoryProvider> service, AccessPolicy policy, Invocation context,
                                     HistoryProvider.Provider provider, NamespacedId permission) {
        // Only the two history permissions can bind a session; the permission chosen here is the
        // only one later calls accept.
        if (!permission.equals(HistoryProvider.READ) && !permission.equals(HistoryProvider.INGEST)) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "History permission mismatch");
        }
        // Holds the session id outside the lambda so the failure path can close a session the
        // provider already opened.
        AtomicReference<UUID> opened = new AtomicReference<>();
        try {
            // A null id from the provider fails at once, and no id is recorded to close
            // afterwards.
            return service.call(context, registered -> {
                UUID id = Objects.requireNonNull(
                        registered.open(context, provider));
                opened.set(id);
                return new HistoryAccess(
                        service, policy, provider, permission, id, context.actorId());
            });
        } catch (RuntimeException failure) {
            // Release a session the provider opened before the failure.
            if (opened.get() != null) {
                // A cleanup failure is attached to the original failure rather than replacing it.
                try {
                    service.release(registered -> {
                        registered.close(opened.get());
                        return null;
                    });
                } catch (RuntimeException cleanup) {
                    failure.addSuppressed(cleanup);
                }
            }
            throw failure;
        }
    }

    public HistoryProvider.Receipt admit(Invocation context, List<HistoryProvider.Point> points) {
        // enter is called before the try, so a call that fails to claim the flag does not clear
        // the flag held by the running operation.
        enter(context, HistoryProvider.INGEST);
        try {
            List<HistoryProvider.Point> request = HistoryProvider.points(points);
            HistoryProvider.bound(request.size(), 256);
            // Each distinct pair of provider id and signal id is authorized once, even when
            // several points share a signal.
            List<HistoryProvider.SignalId> ids = request.stream()
                    .map(point -> new HistoryProvider.SignalId(
                            point.sample().origin().providerId(), point.sample().signalId()))
                    .distinct().toList();
            return call(context, registered -> {
                authorize(context, ids);
                HistoryProvider.Receipt result = Objects.requireNonNull(
                        registered.admit(context, session, request));
                // The receipt must name this provider, and admitted plus duplicates must equal the
                // request size, summed as long so it cannot overflow. For example, 10 points with
                // 7 admitted and 3 duplicates pass; 7 and 2 fail.
                if (!result.providerId().equals(provider.resourceId())
                        || (long) result.admitted() + result.duplicates() != request.size()) {
                    malformed();
                }
                // Authorization is checked again after the provider call.
                authorize(context, ids);
                return result;
            });
        } finally {
            operating.set(false);
        }
    }

    public HistoryProvider.Page query(Invocation context, HistoryProvider.Query query) {
        enter(context, HistoryProvider.READ);
        try {
            Objects.requireNonNull(query);
            return call(context, registered -> {
                authorize(context, query.signals());
                HistoryProvider.Page result = Objects.requireNonNull(
                        registered.query(context, session, query));
                // Each point must be one of the requested signals, have a time under the query's
                // basis, lie in the range where from is included and to is not, and meet the
                // GOOD_ONLY filter if that filter is set.
                if (result.points().size() > query.limit()) {
                    malformed();
                }
                HashSet<UUID> events = new HashSet<>();
                HistoryProvider.Point previous = null;
                for (HistoryProvider.Point point : result.points()) {
                    var sample = point.sample();
                    HistoryProvider.SignalId id = new HistoryProvider.SignalId(
                            sample.origin().providerId(), sample.signalId());
                    var time = query.timeBasis().time(sample);
                    if (!query.signals().contains(id)
                            || time == null
                            || time.isBefore(query.from())
                            || !time.isBefore(query.to())
                            || query.quality() == HistoryProvider.QualityFilter.GOOD_ONLY
                            && sample.quality().severity() != Quality.Severity.GOOD) {
                        malformed();
                    }
                    // Event ids must be unique, and each point must sort strictly after the one
                    // before it, so the page is in order with no ties.
                    if (!events.add(point.eventId())
                            || previous != null && compare(previous, point, query.timeBasis()) >= 0) {
                        malformed();
                    }
                    previous = point;
                }
                // Authorization is checked again before the result is returned.
                authorize(context, query.signals());
                return result;
            });
        } finally {
            operating.set(false);
        }
    }

    /**
     * Both the provider id and the signal id are checked against the session's permission, so a
     * failure on either one stops the operation.
     */
    private void authorize(Invocation context, List<HistoryProvider.SignalId> ids) {
        for (HistoryProvider.SignalId id : ids) {
            policy.authorize(context, "com.rennerio.scadaops.gateway", permission, id.providerId());
            policy.authorize(context, "com.rennerio.scadaops.gateway", permission, id.signalId());
        }
    }

    /**
     * Orders by time under the chosen basis, then by origin epoch, origin sequence, provider id,
     * signal id and event id. Two points compare equal only when all of these match.
     */
    private static int compare(HistoryProvider.Point a, HistoryProvider.Point b,
                               HistoryProvider.TimeBasis basis) {
        var left = a.sample();
        var right = b.sample();
        int result = basis.time(left).compareTo(basis.time(right));
        if (result == 0) {
            result = uuid(left.origin().epoch(), right.origin().epoch());
        }
        if (result == 0) {
            result = left.origin().sequence().compareTo(right.origin().sequence());
        }
        if (result == 0) {
            result = uuid(left.origin().providerId(), right.origin().providerId());
        }
        if (result == 0) {
            result = uuid(left.signalId(), right.signalId());
        }
        if (result == 0) {
            result = uuid(a.eventId(), b.eventId());
        }
        return result;
    }

    /**
     * Compares the two halves as unsigned values, so an id with high bits 0x8000… sorts after one
     * with 0x7fff…, the same order as their hex text.
     */
    private static int uuid(UUID a, UUID b) {
        int high = Long.compareUnsigned(a.getMostSignificantBits(), b.getMostSignificantBits());
        return high != 0 ? high : Long.compareUnsigned(
                a.getLeastSignificantBits(), b.getLeastSignificantBits());
    }

    private void enter(Invocation context, NamespacedId required) {
        // The caller must be the actor who opened the session, and the operation must need the
        // permission the session was opened with.
        if (!actor.equals(context.actorId()) || !permission.equals(required)) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "History session authority mismatch");
        }
        enter();
    }

    private void enter() {
        if (!operating.compareAndSet(false, true)) {
            throw new Failure(Failure.Code.CONFLICT, "History session operation already in progress");
        }
    }

    private <R> R call(Invocation context,
                       Function<HistoryProvider, R> operation) {
        // Checked inside each operation, so a call made after close fails with UNAVAILABLE before
        // it reaches the provider.
        if (closed) {
            throw new Failure(Failure.Code.UNAVAILABLE, "History session closed");
        }
        return service.call(context, operation);
    }

    private static void malformed() {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                "History provider violated its declared contract");
    }

    @Override
    public void close() {
        // Close claims the same flag without an actor check, so closing while an operation runs
        // fails with CONFLICT. A repeated close returns without doing anything.
        enter();
        try {
            if (closed) {
                return;
            }
            try {
                service.release(registered -> {
                    registered.close(session);
                    return null;
                });
            } catch (Failure failure) {
                // UNAVAILABLE only counts as closed when the host service itself is gone.
                if (failure.code() != Failure.Code.UNAVAILABLE || service.available()) {
                    throw failure;
                }
            }
            closed = true;
        } finally {
            operating.set(false);
        }
    }
}
