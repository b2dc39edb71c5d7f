/*
 * Wraps one provider session so every operation passes through one gate: call checks the runtime
 * refusal, the closed flag and the principal before handing the action to the host service. Each
 * result is then checked against the capabilities captured at open time. Subscriptions are tracked
 * locally with their address lists and queue capacities, so poll can reject unknown ids and events
 * for addresses outside the subscription. Writes may be routed through an installed
 * DeviceWriteGuard, which gets a callback that reaches the provider through send. close releases
 * the session once and clears the subscription state, after which every path through call is
 * refused.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Session-scoped access to one open connection, backed by its provider.
 * Sessions are bound to their creating principal. Provider payloads are
 * contract-checked, and samples read or polled from this connection must come
 * from its resource and, when pinned, from its revision.
 */
public final class ConnectorAccess implements AutoCloseable {
    /**
     * Host-side handle used both for gated calls through call and for teardown through release;
     * release calls skip the refusal, closed and principal checks.
     */
    private final ExtensionRegistry.HostService<ConnectorProvider> service;
    /**
     * Session id returned by provider.open; passed to every provider method on this connection.
     */
    private final UUID session;
    /**
     * Principal of the opening invocation; call rejects any invocation whose actorId differs.
     */
    private final UUID actor;
    private final ConnectorProvider.Connection connection;
    private final ConnectorProvider.Capabilities capabilities;
    /**
     * When true, validate(ReadResult) also compares each sample's resource revision with the
     * connection revision.
     */
    private final boolean pinned;
    /**
     * Maps each subscription id to the exact address list requested; poll uses it both to confirm
     * the id exists and as the set of allowed event addresses. subscribe caps it at 64 entries.
     */
    private final Map<UUID, List<ConnectorProvider.Address>> subscriptions = new HashMap<>();
    /**
     * Queue capacity per subscription, used as the upper bound for poll limits; entries are added
     * and removed together with subscriptions.
     */
    private final Map<UUID, Integer> capacities = new HashMap<>();
    /**
     * Set only after the provider close returns or its failure is tolerated; read and written
     * under the instance monitor.
     */
    private boolean closed;
    /**
     * Volatile because write reads it without holding the monitor; null means writes go straight
     * to send.
     */
    private volatile DeviceWriteGuard guard;
    /**
     * Returns a reason to refuse provider calls, or null to allow them; by default it always
     * allows.
     */
    private Supplier<String> runtimeRefusal = () -> null;

    private ConnectorAccess(
            ExtensionRegistry.HostService<ConnectorProvider> service,
            UUID session,
            UUID actor,
            ConnectorProvider.Connection connection,
            ConnectorProvider.Capabilities capabilities,
            boolean pinned) {
        this.pinned = pinned;
        this.service = service;
        this.session = session;
        this.actor = actor;
        this.connection = connection;
        this.capabilities = capabilities;
    }

    /**
     * Opens a pinned session, so samples must also match the connection revision.
     */
    static ConnectorAccess open(
            ExtensionRegistry.HostService<ConnectorProvider> service,
            Invocation invocation,
            ConnectorProvider.Connection connection) {
        return open(service, invocation, connection, true);
    }

    /**
     * Open a provider session. When not pinned, provider samples are not held
     * to the connection revision; they must still come from the connection's
     * resource.
     */
    static ConnectorAccess open(
            ExtensionRegistry.HostService<ConnectorProvider> service,
            Invocation invocation,
            ConnectorProvider.Connection connection,
            boolean pinned) {
        // Carries the session id out of the lambda so the catch block can tell whether
        // provider.open already succeeded and a session needs closing.
        AtomicReference<UUID> opened = new AtomicReference<>();
        try {
            return service.call(invocation, provider -> {
                // Capabilities are fetched before open, so a failure here leaves no session to
                // clean up.
                ConnectorProvider.Capabilities capabilities =
                        Objects.requireNonNull(provider.capabilities(connection));
                // Remember the session so a failure after opening closes it again.
                UUID session = Objects.requireNonNull(provider.open(invocation, connection));
                opened.set(session);
                return new ConnectorAccess(service, session, invocation.actorId(), connection, capabilities, pinned);
            });
        } catch (RuntimeException opening) {
            // The session is closed only if open returned an id, through release because no
            // ConnectorAccess exists yet to gate the call. A close failure is attached as
            // suppressed, so the original error still propagates.
            if (opened.get() != null) {
                try {
                    service.release(provider -> {
                        provider.close(opened.get());
                        return null;
                    });
                } catch (RuntimeException closing) {
                    opening.addSuppressed(closing);
                }
            }
            throw opening;
        }
    }

    public ConnectorProvider.Capabilities capabilities() {
        return capabilities;
    }

    /**
     * Health has no capability check; only the gate in call applies.
     */
    public synchronized ConnectorProvider.Health health(Invocation invocation) {
        return call(invocation, provider -> Objects.requireNonNull(provider.health(invocation, session)));
    }

    public synchronized ConnectorProvider.BrowsePage browse(Invocation invocation, String cursor, int limit) {
        supports(ConnectorProvider.Operation.BROWSE);
        // The page limit is checked against the provider's declared maxPage before any provider
        // call.
        ConnectorProvider.bound(limit, capabilities.maxPage());
        if (cursor != null) {
            // The result of TypedValue.text is unused, so the call acts only as a check on the
            // cursor text, with a 4096 bound.
            TypedValue.text(cursor, 4_096);
        }
        return call(invocation, provider -> {
            ConnectorProvider.BrowsePage page =
                    Objects.requireNonNull(provider.browse(invocation, session, cursor, limit));
            // Three contract checks: no more addresses than requested, no repeated address id (the
            // id set comes out smaller than the list), and every address type among the declared
            // types. For example, ids a, b, a give a set of 2 for a list of 3 and fail.
            if (page.addresses().size() > limit
                    || new HashSet<>(page.addresses().stream().map(ConnectorProvider.Address::id).toList()).size()
                            != page.addresses().size()
                    || page.addresses().stream()
                            .anyMatch(address -> !capabilities.types().contains(address.type()))) {
                malformed();
            }
            return page;
        });
    }

    public synchronized List<ConnectorProvider.ReadResult> read(
            Invocation invocation, List<ConnectorProvider.Address> addresses) {
        supports(ConnectorProvider.Operation.READ);
        // Copies the list and enforces maxBatch and the declared types before the provider is
        // called.
        List<ConnectorProvider.Address> request = request(addresses);
        return call(invocation, provider -> {
            List<ConnectorProvider.ReadResult> result = List.copyOf(provider.read(invocation, session, request));
            if (result.size() != request.size()) {
                malformed();
            }
            // Results must line up with the request by position, so a provider that reorders
            // addresses is rejected even if the set matches. Each sample is then checked for
            // resource and, when pinned, revision.
            for (int index = 0; index < request.size(); index++) {
                if (!result.get(index).address().equals(request.get(index))) {
                    malformed();
                }
                validate(result.get(index));
            }
            return result;
        });
    }

    public synchronized UUID subscribe(
            Invocation invocation, List<ConnectorProvider.Address> addresses, int capacity) {
        supports(ConnectorProvider.Operation.SUBSCRIBE);
        ConnectorProvider.bound(capacity, capabilities.maxQueue());
        List<ConnectorProvider.Address> request = request(addresses);
        // The quota is checked after argument validation and before any provider call; with 64
        // live subscriptions the next is refused.
        if (subscriptions.size() >= 64) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Connection subscription quota exhausted");
        }
        // created is set only after the duplicate check, so a reused id is never unsubscribed in
        // the catch block, which would tear down the existing subscription with that id.
        AtomicReference<UUID> created = new AtomicReference<>();
        try {
            UUID id = call(invocation, provider -> {
                UUID value = Objects.requireNonNull(provider.subscribe(invocation, session, request, capacity));
                if (subscriptions.containsKey(value)) {
                    malformed();
                }
                created.set(value);
                return value;
            });
            // Local bookkeeping happens only once the provider call has returned, so a failed
            // subscribe leaves both maps unchanged.
            subscriptions.put(id, request);
            capacities.put(id, capacity);
            return id;
        } catch (RuntimeException rejected) {
            if (created.get() != null) {
                try {
                    service.release(provider -> {
                        provider.unsubscribe(session, created.get());
                        return null;
                    });
                } catch (RuntimeException cleanup) {
                    rejected.addSuppressed(cleanup);
                }
            }
            throw rejected;
        }
    }

    public synchronized ConnectorProvider.Batch poll(
            Invocation invocation, UUID subscription, int limit) {
        // No supports check here: an id can only be in the map after a successful subscribe.
        List<ConnectorProvider.Address> addresses = subscriptions.get(subscription);
        if (addresses == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown subscription");
        }
        ConnectorProvider.bound(limit, capacities.get(subscription));
        return call(invocation, provider -> {
            ConnectorProvider.Batch batch =
                    Objects.requireNonNull(provider.poll(invocation, session, subscription, limit));
            // Events may not exceed the limit, each must name a subscribed address, and a non-null
            // sample's origin epoch must equal the batch epoch. Events with a null sample skip the
            // epoch test.
            if (batch.events().size() > limit) {
                malformed();
            }
            for (ConnectorProvider.ReadResult event : batch.events()) {
                if (!addresses.contains(event.address())
                        || event.sample() != null && !event.sample().origin().epoch().equals(batch.epoch())) {
                    malformed();
                }
                validate(event);
            }
            return batch;
        });
    }

    /** The connection this session was opened on. */
    public ConnectorProvider.Connection connection() {
        return connection;
    }

    /** One page of nodes under the given parent node. */
    public synchronized ConnectorProvider.NodePage browseNodes(
            Invocation invocation, String parentNodeId, String continuation, int limit) {
        // Unlike browse, the limit here is fixed at 1 to 10000 rather than bounded by
        // capabilities. An out-of-range value raises IllegalArgumentException instead of a
        // Failure.
        if (limit < 1 || limit > 10_000) {
            throw new IllegalArgumentException("Browse limit outside supported range");
        }
        if (parentNodeId != null) {
            TypedValue.text(parentNodeId, 4_096);
        }
        if (continuation != null) {
            TypedValue.text(continuation, 4_096);
        }
        return call(invocation, provider -> {
            ConnectorProvider.NodePage page = Objects.requireNonNull(
                    provider.browseNodes(invocation, session, parentNodeId, continuation, limit));
            // Only the page size is checked; node kinds and ids are returned as the provider gives
            // them.
            if (page.nodes().size() > limit) {
                malformed();
            }
            return page;
        });
    }

    /** Abandon a browse continuation early. */
    public synchronized void releaseContinuation(String continuation) {
        TypedValue.text(continuation, 4_096);
        // Goes through release rather than call, so it reaches the provider without the refusal,
        // closed or principal checks.
        service.release(provider -> {
            provider.releaseContinuation(session, continuation);
            return null;
        });
    }

    /**
     * Check candidate addresses against the provider. Results keep the
     * request order.
     */
    public synchronized List<ConnectorProvider.AddressCheck> validate(
            Invocation invocation, List<String> addresses) {
        // Copied before the size check, so null elements fail at List.copyOf. An empty list or
        // more than 1000 entries is refused without reaching the provider.
        List<String> request = List.copyOf(addresses);
        if (request.isEmpty() || request.size() > 1_000) {
            throw new IllegalArgumentException("Validate 1 to 1000 addresses");
        }
        return call(invocation, provider -> {
            List<ConnectorProvider.AddressCheck> result =
                    List.copyOf(provider.validate(invocation, session, request));
            if (result.size() != request.size()) {
                malformed();
            }
            // Each check must echo its input string at the same position as the request.
            for (int index = 0; index < request.size(); index++) {
                if (!result.get(index).input().equals(request.get(index))) {
                    malformed();
                }
            }
            return result;
        });
    }

    /** Route device writes through the given guard. */
    ConnectorAccess guarded(DeviceWriteGuard value) {
        // Installs the guard with a refusal supplier that always allows calls.
        return guarded(value, () -> null);
    }

    /** Route device writes through the guard and refuse provider calls while refusal gives a reason. */
    ConnectorAccess guarded(DeviceWriteGuard value, Supplier<String> refusal) {
        // Both fields are overwritten in place for all later calls, and the same instance is
        // returned for chaining.
        guard = value;
        runtimeRefusal = refusal;
        return this;
    }

    public List<ConnectorProvider.WriteResult> write(
            Invocation invocation,
            List<ConnectorProvider.Write> writes,
            Duration wait) {
        // ActuationFence.require runs before any argument handling, so a refused write never
        // copies or bounds its input.
        ActuationFence.require();
        List<ConnectorProvider.Write> request = List.copyOf(writes);
        // For writes, the batch size itself is what gets bounded by maxBatch.
        ConnectorProvider.bound(request.size(), capabilities.maxBatch());
        // With a guard installed the write goes through it; otherwise it is sent directly.
        DeviceWriteGuard current = guard;
        // The guard gets the resource id, the invocation, a null argument, the request and a
        // callback that sends a list through send. Whatever list the guard passes to the callback
        // is what reaches the provider.
        CompletableFuture<List<ConnectorProvider.WriteResult>> future = current == null
                ? send(invocation, request)
                : current.write(
                        connection.resourceId(), invocation, null, request,
                        pending -> send(invocation, pending));
        try {
            // The wait covers the whole future, guard included. toMillis truncates, so a
            // sub-millisecond wait becomes a 0 ms wait.
            List<ConnectorProvider.WriteResult> result =
                    List.copyOf(future.get(wait.toMillis(), TimeUnit.MILLISECONDS));
            // Results are matched to the original request by position and address, so a guard that
            // changes the batch makes the write report a contract violation.
            if (result.size() != request.size()) {
                malformed();
            }
            for (int index = 0; index < request.size(); index++) {
                if (!result.get(index).address().equals(request.get(index).address())) {
                    malformed();
                }
            }
            return result;
        } catch (TimeoutException indeterminate) {
            // A timeout only stops waiting and the future is left running, so the device may still
            // apply the write; hence INDETERMINATE.
            throw new Failure(Failure.Code.INDETERMINATE, "Write outcome unknown");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new Failure(Failure.Code.CANCELED, "Write wait interrupted");
        } catch (ExecutionException indeterminate) {
            // Any exceptional completion, from the provider or the guard, is also reported as
            // indeterminate, and the cause is not attached.
            throw new Failure(Failure.Code.INDETERMINATE, "Write outcome unknown");
        }
    }

    /**
     * Synchronized, so the provider write runs under the monitor while write itself waits on the
     * future without holding it.
     */
    private synchronized CompletableFuture<List<ConnectorProvider.WriteResult>> send(
            Invocation invocation, List<ConnectorProvider.Write> request) {
        return call(invocation, provider -> Objects.requireNonNull(provider.write(invocation, session, request)));
    }

    public synchronized void unsubscribe(UUID subscription) {
        // Unknown ids return silently, so a repeated unsubscribe is a no-op.
        if (!subscriptions.containsKey(subscription)) {
            return;
        }
        service.release(provider -> {
            provider.unsubscribe(session, subscription);
            return null;
        });
        // Local entries are removed only if release returns normally; if the provider throws, the
        // subscription stays tracked and can be retried.
        subscriptions.remove(subscription);
        capacities.remove(subscription);
    }

    /**
     * Shared by read and subscribe: copies the list, bounds its size by maxBatch and refuses
     * undeclared address types with UNSUPPORTED before the provider sees them.
     */
    private List<ConnectorProvider.Address> request(List<ConnectorProvider.Address> addresses) {
        List<ConnectorProvider.Address> result = List.copyOf(addresses);
        ConnectorProvider.bound(result.size(), capabilities.maxBatch());
        if (result.stream().anyMatch(address -> !capabilities.types().contains(address.type()))) {
            throw new Failure(Failure.Code.UNSUPPORTED, "Address type not supported");
        }
        return result;
    }

    private <R> R call(Invocation invocation, Function<ConnectorProvider, R> action) {
        // Every provider call is refused while a runtime refusal reason is set,
        // once the connection is closed, or for another principal.
        String refusal = runtimeRefusal.get();
        // The refusal is checked first, so its reason wins even on a closed connection or for
        // another principal.
        if (refusal != null) {
            throw new Failure(Failure.Code.UNAVAILABLE, refusal);
        }
        if (closed) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Connection closed");
        }
        if (!actor.equals(invocation.actorId())) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "Session belongs to another principal");
        }
        return service.call(invocation, action);
    }

    /**
     * A sample must come from this connection's resource and, when pinned,
     * from its revision.
     */
    private void validate(ConnectorProvider.ReadResult result) {
        // A sample fails when pinned and its resourceRevision differs from the hex form of the
        // connection revision, or, pinned or not, when its origin providerId differs from the
        // connection's resourceId. A null sample always passes.
        if (result.sample() != null
                && (pinned && !result.sample().resourceRevision().equals(connection.revision().hex())
                || !result.sample().origin().providerId().equals(connection.resourceId()))) {
            malformed();
        }
    }

    private void supports(ConnectorProvider.Operation operation) {
        // Operations not declared in the opening capabilities fail before any provider call.
        if (!capabilities.operations().contains(operation)) {
            throw new Failure(Failure.Code.UNSUPPORTED, "Connector operation not supported");
        }
    }

    private static void malformed() {
        // Always throws; callers rely on this and do not return after calling it.
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Connector violated its declared contract");
    }

    @Override
    public synchronized void close() {
        // Closing twice is a no-op.
        if (closed) {
            return;
        }
        try {
            service.release(provider -> {
                provider.close(session);
                return null;
            });
        } catch (Failure unavailable) {
            // An unavailable failure from a provider that is no longer
            // available is tolerated; any other failure is rethrown.
            if (unavailable.code() != Failure.Code.UNAVAILABLE || service.available()) {
                throw unavailable;
            }
        }
        // closed is set only after release returns or its failure is tolerated; a rethrown failure
        // leaves the session open so close can be retried.
        closed = true;
        subscriptions.clear();
        capacities.clear();
    }
}
