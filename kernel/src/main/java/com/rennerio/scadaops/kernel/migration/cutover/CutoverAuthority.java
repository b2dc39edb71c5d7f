package com.rennerio.scadaops.kernel.migration.cutover;

import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.kernel.DeviceWriteGuard;
import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.alarms.AlarmRouting;
import com.rennerio.scadaops.sdk.alarms.AlarmService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/// Answers which connections are shadowed and which alarm routes apply.
///
/// <p>Threading: [#update] swaps two immutable snapshots; the queries
/// read whichever snapshot is current. Until the first update both
/// snapshots are empty: no connection is refused and no alarm is routed.
public final class CutoverAuthority implements DeviceWriteGuard.Authority, AlarmRouting {

    private static final System.Logger LOG = System.getLogger(CutoverAuthority.class.getName());

    /// The service key of the alarm routing contract.
    public static final ServiceKey<AlarmRouting> KEY = new ServiceKey<>(
            AlarmRouting.SERVICE, AlarmRouting.class, AlarmService.READ);

    /// The descriptor of the alarm routing contract.
    public static final ExtensionDescriptor DESCRIPTOR = new ExtensionDescriptor(
            AlarmRouting.SERVICE, AlarmService.FAMILY, "1.0",
            CanonicalJson.sha256("{}".getBytes(StandardCharsets.UTF_8)),
            Set.of(AlarmService.READ));

    /// A shadowed connection and the group that owns it.
    ///
    /// @param groupId shadow group that owns the denial
    /// @param groupName display name used in the refusal reason
    public record Owner(UUID groupId, String groupName) {}

    /// The accounting seam. May be unset.
    public interface Counters {

        void refused(UUID groupId, int tags);

        void routed(UUID group);
    }

    private volatile Map<UUID, Owner> shadowed = Map.of();

    private volatile Map<UUID, AlarmRouting.Route> routes = Map.of();

    private volatile Counters counters;

    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /// @param groupName name shown in write diagnostics
    /// @return operator-facing refusal reason
    public static String reason(String groupName) {
        return "shadow: " + groupName + " \u2014 commands are owned by the reference system";
    }

    /// @param counters optional write and alarm accounting seam
    public void counters(Counters counters) {
        this.counters = counters;
    }

    /// Replaces both snapshots and notifies listeners only when alarm
    /// routing changed.
    ///
    /// @param connections currently shadowed connections
    /// @param routes alarm routes by signal
    public void update(Map<UUID, Owner> connections, Map<UUID, AlarmRouting.Route> routes) {
        this.shadowed = Map.copyOf(connections);
        var next = Map.copyOf(routes);
        var changed = !next.equals(this.routes);
        this.routes = next;
        if (changed) {
            notifyListeners();
        }
    }

    /// @param connection connection to inspect
    /// @return owning shadow group, or `null` when the write may pass
    public Owner owner(UUID connection) {
        return shadowed.get(connection);
    }

    @Override
    public String refusal(UUID connection) {
        var owner = shadowed.get(connection);
        return owner == null ? null : reason(owner.groupName());
    }

    @Override
    public void refused(UUID connection, int tags) {
        var owner = shadowed.get(connection);
        var counters = this.counters;
        if (owner == null || counters == null) {
            return;
        }
        try {
            counters.refused(owner.groupId(), tags);
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Refused writes not counted", ex);
        }
    }

    @Override
    public Map<UUID, AlarmRouting.Route> shadowRoutes(Invocation invocation) {
        return routes;
    }

    @Override
    public AutoCloseable watch(Invocation invocation, Runnable listener) {
        Objects.requireNonNull(listener);
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    @Override
    public void routed(Invocation invocation, String group, UUID signal, UUID occurrence) {
        var counters = this.counters;
        if (counters == null || group == null) {
            return;
        }
        try {
            counters.routed(UUID.fromString(group));
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Shadow alarm not counted", ex);
        }
    }

    /// Notifies watchers after an alarm-route snapshot changes.
    private void notifyListeners() {
        for (var listener : listeners) {
            try {
                listener.run();
            } catch (RuntimeException ex) {
                LOG.log(System.Logger.Level.WARNING, "Alarm route listener failed", ex);
            }
        }
    }
}
