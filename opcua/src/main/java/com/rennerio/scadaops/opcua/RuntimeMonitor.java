/*
 * Keeps a set of monitored addresses on one OPC UA subscription and turns their data changes,
 * refresh reads and connection failures into read results for a single observer. Public add,
 * remove and close only copy their input and hand work to runtime.enqueue. The package-private
 * bind, restore, unbind, down and terminate react to session changes. Items survive a lost
 * session: bind builds a new subscription and re-creates every item, while restore keeps a
 * surviving subscription and only re-reads current values. Both deliver and health are
 * synchronized on the monitor, so observer calls never run at the same time.
 */
package com.rennerio.scadaops.opcua;

import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.QualityCode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.subscriptions.MonitoredItemServiceOperationResult;
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaMonitoredItem;
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaSubscription;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;

final class RuntimeMonitor implements ConnectorProvider.Monitor {
    private static final System.Logger LOG = System.getLogger(RuntimeMonitor.class.getName());

    /**
     * One tracked address; ua is null whenever no server-side item is live for it. The removed
     * flag lets the listener drop notifications that arrive after the address was removed.
     */
    private static final class Item {
        final ConnectorProvider.Address address;
        OpcUaMonitoredItem ua;
        boolean removed;

        Item(ConnectorProvider.Address address) {
            this.address = address;
        }
    }

    private final ConnectionRuntime runtime;
    private final Duration rate;
    private final ConnectorProvider.Observer observer;
    /**
     * Insertion order is kept, so re-creation after bind and the failures from down follow the
     * order addresses were added; the key also makes a repeated add a no-op.
     */
    private final Map<ConnectorProvider.Address, Item> items = new LinkedHashMap<>();
    private OpcUaSubscription subscription;
    /**
     * Set when the subscription or its items could not be created, or the server reported a bad
     * status. While set, addNow reports new items as not connected and restore rebuilds instead of
     * refreshing.
     */
    private boolean needsRebuild;
    /**
     * Volatile because add, remove, close and the listener read it outside the enqueued tasks.
     */
    private volatile boolean closed;

    RuntimeMonitor(ConnectionRuntime runtime, Duration rate, ConnectorProvider.Observer observer) {
        this.runtime = runtime;
        this.rate = rate;
        this.observer = observer;
    }

    /**
     * Uses a quarter of the rate, but not below 50 ms unless the rate itself is shorter. For 1000
     * ms: max(min(1000,50), 250) = 250. For 100 ms: max(50, 25) = 50. For 20 ms: max(20, 5) = 20.
     * A zero rate is raised to 1 ms first, giving 1.
     */
    static long interval(Duration rate) {
        long millis = Math.max(1L, rate.toMillis());
        return Math.max(Math.min(millis, 50L), millis / 4L);
    }

    @Override
    public void add(List<ConnectorProvider.Address> addresses) {
        // The copy is taken before the closed check so later changes to the caller's list cannot
        // affect the queued task; the active client is looked up only when that task runs.
        List<ConnectorProvider.Address> copy = List.copyOf(addresses);
        if (closed) return;
        runtime.enqueue(() -> addNow(copy, runtime.activeClient()));
    }

    @Override
    public void remove(List<ConnectorProvider.Address> addresses) {
        List<ConnectorProvider.Address> copy = List.copyOf(addresses);
        if (closed) return;
        runtime.enqueue(() -> removeNow(copy));
    }

    @Override
    public void close() {
        // Only the first close enqueues teardown; add and remove check closed and enqueue nothing
        // after it.
        if (closed) return;
        closed = true;
        runtime.enqueue(() -> {
            dropSubscription(true);
            items.clear();
            runtime.removed(this);
        });
    }

    void addNow(List<ConnectorProvider.Address> addresses, OpcUaClient client) {
        if (closed) return;
        List<Item> fresh = new ArrayList<>();
        for (ConnectorProvider.Address address : addresses) {
            // Already tracked addresses are skipped, so only new ones get results or server items.
            if (items.containsKey(address)) continue;
            Item item = new Item(address);
            items.put(address, item);
            fresh.add(item);
        }
        if (fresh.isEmpty()) return;
        // New items stay in the map even when nothing can be created yet; a later bind re-creates
        // them. Meanwhile each one is reported once as not connected, with the runtime's state
        // message and a fixed raw status value.
        if (client == null || subscription == null || needsRebuild) {
            List<ConnectorProvider.ReadResult> down = new ArrayList<>();
            for (Item item : fresh)
                down.add(runtime.failed(item.address, QualityCode.BAD_NOT_CONNECTED,
                        runtime.stateMessage(), 2156527616L));
            deliver(down);
            return;
        }
        create(client, fresh);
    }

    private void removeNow(List<ConnectorProvider.Address> addresses) {
        List<OpcUaMonitoredItem> drop = new ArrayList<>();
        for (ConnectorProvider.Address address : addresses) {
            Item item = items.remove(address);
            if (item == null) continue;
            // The item is marked before its server item is dropped, so a notification already in
            // flight for it is ignored by the listener.
            item.removed = true;
            if (item.ua != null) drop.add(item.ua);
            item.ua = null;
        }
        OpcUaSubscription current = subscription;
        // Local state has been updated by now; the server call is skipped when nothing was live or
        // there is no session to send it on.
        if (drop.isEmpty() || current == null || runtime.activeClient() == null) return;
        try {
            current.removeMonitoredItems(drop);
            current.deleteMonitoredItems();
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.DEBUG, "Monitored item delete failed", e);
        }
    }

    void bind(OpcUaClient client) {
        if (closed) return;
        // The old subscription is deleted on the server when it belongs to the active client, and
        // otherwise only reset locally.
        dropSubscription(true);
        OpcUaSubscription created = new OpcUaSubscription(client, interval(rate));
        created.setMaxMonitoredItemsPerCall(Unsigned.uint(1000));
        created.setSubscriptionListener(new Listener());
        try {
            created.createAsync().toCompletableFuture()
                    .get(runtime.timeoutMs(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            LOG.log(System.Logger.Level.DEBUG, "Subscription create failed; retried on next session", e);
            needsRebuild = true;
            return;
        }
        subscription = created;
        needsRebuild = false;
        // Old monitored-item handles belonged to the previous subscription, so all are cleared and
        // the whole map is created again on the new one.
        for (Item item : items.values()) item.ua = null;
        create(client, new ArrayList<>(items.values()));
    }

    void restore(OpcUaClient client) {
        if (closed) return;
        // The client is compared by identity: a new client object means a new session, so the
        // subscription has to be rebuilt. Otherwise the existing items still deliver changes, and
        // only current values are re-read.
        if (needsRebuild || subscription == null || subscription.getClient() != client) {
            bind(client);
            return;
        }
        refresh(client);
    }

    void unbind() {
        // Purely local: no server call is made, and items are kept for a later bind.
        OpcUaSubscription current = subscription;
        subscription = null;
        for (Item item : items.values()) item.ua = null;
        if (current != null) current.reset();
    }

    void down(QualityCode code, String message, long status) {
        // Every tracked address receives the same failure, for example a quality code and message
        // describing a lost connection.
        if (closed || items.isEmpty()) return;
        List<ConnectorProvider.ReadResult> results = new ArrayList<>();
        for (Item item : items.values()) results.add(runtime.failed(item.address, code, message, status));
        deliver(results);
    }

    void terminate() {
        // Unlike close, this runs at once on the calling thread, clears state directly and does
        // not call runtime.removed.
        closed = true;
        unbind();
        items.clear();
    }

    private void dropSubscription(boolean delete) {
        OpcUaSubscription current = subscription;
        subscription = null;
        if (current == null) return;
        // The server delete is tried only when asked for and when the subscription belongs to the
        // currently active client; otherwise, or if the delete fails or times out, the
        // subscription is reset locally.
        if (!delete || runtime.activeClient() != current.getClient()) {
            current.reset();
            return;
        }
        try {
            current.deleteAsync().toCompletableFuture()
                    .get(runtime.timeoutMs(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            LOG.log(System.Logger.Level.DEBUG, "Subscription delete failed", e);
            current.reset();
        }
    }

    private void create(OpcUaClient client, List<Item> fresh) {
        OpcUaSubscription target = subscription;
        // Without a subscription the items are left with no server item and no failure is
        // reported; bind creates them later.
        if (target == null) return;
        List<ConnectorProvider.ReadResult> failures = new ArrayList<>();
        Set<OpcUaMonitoredItem> created = Collections.newSetFromMap(new IdentityHashMap<>());
        List<OpcUaMonitoredItem> uas = new ArrayList<>();
        for (Item item : fresh) {
            Optional<NodeId> node = ConnectionRuntime.resolve(client, item.address.id());
            // Addresses whose node id cannot be resolved fail at once with an address-invalid
            // quality, and no server item is made for them.
            if (node.isEmpty()) {
                failures.add(runtime.failed(item.address, QualityCode.BAD_ADDRESS_INVALID,
                        "Unknown node or namespace", 2150891520L));
                continue;
            }
            OpcUaMonitoredItem ua = OpcUaMonitoredItem.newDataItem(node.get());
            ua.setSamplingInterval(interval(rate));
            // A queue of one that discards the oldest value keeps only the latest sample per item.
            ua.setQueueSize(Unsigned.uint(1));
            ua.setDiscardOldest(true);
            // The user object links the server item back to its Item, which both the rejection
            // loop below and the listener rely on.
            ua.setUserObject(item);
            item.ua = ua;
            uas.add(ua);
            created.add(ua);
        }
        if (!uas.isEmpty()) {
            target.addMonitoredItems(uas);
            List<MonitoredItemServiceOperationResult> results;
            try {
                // The identity set limits this call to items made in this batch, so items already
                // live on the subscription are not sent again.
                results = target.createMonitoredItems(created::contains);
            } catch (RuntimeException e) {
                LOG.log(System.Logger.Level.DEBUG, "Monitored item create failed", e);
                results = List.of();
                needsRebuild = true;
                for (OpcUaMonitoredItem ua : uas)
                    if (ua.getUserObject().orElse(null) instanceof Item item)
                        failures.add(runtime.failed(item.address, QualityCode.BAD_NOT_CONNECTED,
                                "Monitored item create failed", 2156527616L));
            }
            for (MonitoredItemServiceOperationResult result : results) {
                if (result.isGood()) continue;
                OpcUaMonitoredItem ua = result.monitoredItem();
                if (!(ua.getUserObject().orElse(null) instanceof Item item)) continue;
                // The per-item operation status is preferred; the service-level status is used
                // only when the item has none.
                long status = result.operationResult().map(StatusCode::getValue)
                        .orElse(result.serviceResult().getValue());
                item.ua = null;
                // A rejected item is detached from both the Item and the subscription, so refresh
                // and the listener skip it from then on.
                target.removeMonitoredItem(ua);
                failures.add(runtime.failed(item.address, UaQuality.code(status),
                        "Monitored item rejected", status));
            }
        }
        deliver(failures);
    }

    private void refresh(OpcUaClient client) {
        List<Item> live = new ArrayList<>();
        List<NodeId> nodes = new ArrayList<>();
        for (Item item : items.values()) {
            if (item.ua == null) continue;
            live.add(item);
            nodes.add(item.ua.getReadValueId().getNodeId());
        }
        // Reads go in chunks of 1000 node ids. With 2500 live items the chunks are [0,1000),
        // [1000,2000) and [2000,2500), and index 1500 maps to values.get(500) of the second chunk.
        // A max age of 0 asks the server for fresh values rather than cached ones.
        for (int start = 0; start < nodes.size(); start += 1000) {
            int end = Math.min(nodes.size(), start + 1000);
            try {
                List<DataValue> values = client.readValuesAsync(0.0, TimestampsToReturn.Both,
                                nodes.subList(start, end))
                        .get(runtime.timeoutMs(), TimeUnit.MILLISECONDS);
                List<ConnectorProvider.ReadResult> results = new ArrayList<>();
                for (int i = start; i < end; i++)
                    results.add(runtime.result(live.get(i).address, values.get(i - start)));
                deliver(results);
            } catch (Exception e) {
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                LOG.log(System.Logger.Level.DEBUG, "Refresh read failed", e);
            }
        }
    }

    synchronized void deliver(List<ConnectorProvider.ReadResult> results) {
        if (closed || results.isEmpty()) return;
        // Results go out in slices of at most 10000, so 25000 results become calls of 10000, 10000
        // and 5000. An exception from the observer skips only that slice.
        for (int start = 0; start < results.size(); start += 10000) {
            try {
                observer.values(results.subList(start, Math.min(results.size(), start + 10000)));
            } catch (RuntimeException e) {
                LOG.log(System.Logger.Level.WARNING, "OPC UA observer failed", e);
            }
        }
    }

    synchronized void health(ConnectorProvider.Health health) {
        if (closed) return;
        try {
            observer.health(health);
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING, "OPC UA observer failed", e);
        }
    }

    private final class Listener implements OpcUaSubscription.SubscriptionListener {
        @Override
        public void onDataReceived(OpcUaSubscription s, List<OpcUaMonitoredItem> monitored,
                                   List<DataValue> values) {
            // Notifications from a replaced subscription, or with mismatched list sizes, are
            // dropped whole.
            if (s != subscription || monitored.size() != values.size()) return;
            List<ConnectorProvider.ReadResult> results = new ArrayList<>(monitored.size());
            for (int i = 0; i < monitored.size(); i++) {
                OpcUaMonitoredItem ua = monitored.get(i);
                if (!(ua.getUserObject().orElse(null) instanceof Item item) || item.removed) continue;
                results.add(runtime.result(item.address, values.get(i)));
            }
            deliver(results);
        }

        @Override
        public void onTransferFailed(OpcUaSubscription s, StatusCode status) {
            LOG.log(System.Logger.Level.INFO, "OPC UA subscription transfer failed ("
                    + UaQuality.raw(status.getValue()) + "); recreating");
            runtime.enqueue(() -> {
                // The rebuild is done on the queue and only if the failing subscription is still
                // the current one. With no active client only needsRebuild is set, and the next
                // restore does the bind.
                if (s != subscription) return;
                needsRebuild = true;
                OpcUaClient client = runtime.activeClient();
                if (client != null) bind(client);
            });
        }

        @Override
        public void onStatusChanged(OpcUaSubscription s, StatusCode status) {
            // Good status changes need no action; any bad one triggers the same rebuild as a
            // failed transfer.
            if (status.isGood()) return;
            runtime.enqueue(() -> {
                if (s != subscription) return;
                needsRebuild = true;
                OpcUaClient client = runtime.activeClient();
                if (client != null) bind(client);
            });
        }
    }
}
