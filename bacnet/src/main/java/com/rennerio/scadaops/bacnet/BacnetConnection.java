/*
 * Maintains the link to one BACnet device for the driver base class. Connecting opens a client,
 * registers with a BBMD when one is set, finds the device's route, reads its identity and only
 * then publishes the client and route; disconnecting cancels subscriptions and closes the client.
 * Each poll serves subscribed point objects from values stored by the notification callback and
 * gathers the rest into ReadPropertyMultiple batches, falling back to smaller batches, single
 * reads or polling as the device refuses features. The rpmUnsupported, batchLimit and noCov fields
 * persist across cycles and reconnections, while covs is cleared on every connect and disconnect.
 * Writes run directly, and browse calls are run on the connection's worker and awaited with a
 * timeout.
 */
package com.rennerio.scadaops.bacnet;

import com.rennerio.scadaops.bacnet.BacnetValue.ObjectId;
import com.rennerio.scadaops.driver.DriverConnection;
import com.rennerio.scadaops.driver.DriverStatus;
import com.rennerio.scadaops.driver.Values;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The live state behind one BACnet device.
 *
 * <p>The device is located by Who-Is unless a route is configured. Point objects
 * are served from COV subscriptions where the device accepts them and read
 * otherwise; reads are grouped with ReadPropertyMultiple unless the device does
 * not implement it, in which case properties are read one by one.
 */
final class BacnetConnection extends DriverConnection<BacnetSettings, BacnetAddress> {

    /** How long the device may stay silent before a keep-alive read is sent. */
    static final Duration KEEPALIVE = Duration.ofSeconds(10);

    /** The last notified Present-Value and Status-Flags, and when they arrived. */
    record CovValue(BacnetValue presentValue, BacnetValue.BitString flags, Instant received) {
    }

    /** One subscribed object: what it said last, and when it must be renewed. */
    static final class Cov {
        /**
         * Volatile because the notification callback replaces it while the poll reads it; a whole
         * new CovValue is stored each time, so a reader never sees present value and flags from
         * two different notifications.
         */
        volatile CovValue value;
        /**
         * System.nanoTime deadlines, always compared by subtraction so that a wrapping clock still
         * orders them; renewal falls at half the lifetime and expiry at the full lifetime.
         */
        long renewAtNanos;
        long expiresAtNanos;
    }

    /**
     * Our subscriber-process identifier, matched against incoming notifications.
     * Random and kept for the life of this object, so it stays the same across
     * reconnections.
     */
    private final long processId = ThreadLocalRandom.current().nextLong(1, 0x3F_FFFF);

    /**
     * Concurrent because notification() looks entries up while the poll adds and removes them. An
     * entry exists from the moment a subscription is first attempted until it is refused, fails on
     * the wire, or the link is reset.
     */
    private final Map<ObjectId, Cov> covs = new ConcurrentHashMap<>();
    /**
     * Counts only notifications that passed every filter in notification() and were stored;
     * discarded ones are not counted.
     */
    private final AtomicLong notifications = new AtomicLong();

    /** Objects that refused SubscribeCOV; polled until the settings change. */
    private final Set<ObjectId> noCov = new java.util.HashSet<>();

    /**
     * Client and route are set together once a connect has fully succeeded and cleared together in
     * disconnect; connected() needs both.
     */
    private BacnetClient client;
    private BacnetFrames.Route route;
    /**
     * Set by readIdentity or batchFailed; nothing in this class clears it, so even reconfiguration
     * and reconnection keep reading one property at a time.
     */
    private boolean rpmUnsupported;
    /** Narrowed after a segmentation error; reset on reconfiguration. */
    private int batchLimit = Integer.MAX_VALUE;
    /**
     * Deadline for the next foreign-device registration, set by register() to half the TTL ahead.
     */
    private long registrationDueNanos;

    /** Set once the scan in progress has sent a request, which makes the keep-alive unnecessary. */
    private boolean requestedThisCycle;

    /**
     * Field initialisers have already run when this body starts, so the link maintenance started
     * here sees processId, covs and the other fields initialised.
     */
    BacnetConnection(UUID resourceId, Digest revision, BacnetSettings settings) {
        super("BACnet", resourceId, revision, settings);
        startLinkMaintenance();
    }

    @Override
    protected BacnetAddress parseAddress(String id, BacnetSettings settings) {
        // The settings' device instance is passed as the default for addresses that do not name a
        // device.
        return BacnetAddress.parse(id, settings.deviceInstance());
    }

    @Override
    protected boolean enabled(BacnetSettings settings) {
        return settings.enabled();
    }

    @Override
    protected boolean transportChanged(BacnetSettings previous, BacnetSettings next) {
        // A change to anything but the transport counts as a plain reconfiguration, which calls
        // reconfigured() below.
        return !next.sameTransport(previous);
    }

    protected boolean connected() {
        // A client that is open but whose device was never located does not count as connected.
        return client != null && client.isOpen() && route != null;
    }

    // --- transport --------------------------------------------------------

    @Override
    protected void connect(BacnetSettings s) throws Exception {
        // A new client is built on every connect; the current one, if any, is left untouched until
        // the handshake succeeds.
        BacnetClient fresh = newClient(s, bindAddress(s));
        fresh.open();
        // Any failure below closes the new client, so its port is not left bound, and client and
        // route keep their earlier values.
        try {
            if (s.bbmd() != null) {
                register(fresh, s);
            }
            // A configured route is used as is; otherwise the device is located.
            BacnetFrames.Route found = s.configuredRoute();
            // Only when no route is configured does the connect broadcast Who-Is, so a configured
            // route is never checked against the network.
            if (found == null) {
                found = locate(fresh, s);
            }
            // The identity read doubles as the proof that the device answers on the found route; a
            // failure here fails the whole connect.
            identity(readIdentity(fresh, found, s));
            // Old subscriptions belong to the previous link, so the next poll subscribes afresh;
            // processId is unchanged, so late notifications from them still match but find no
            // entry.
            covs.clear();
            // Published last, so connected() stays false until every step above has succeeded.
            client = fresh;
            route = found;
        } catch (Exception e) {
            fresh.close();
            throw e;
        }
    }

    private BacnetClient newClient(BacnetSettings s, java.net.InetSocketAddress bind) {
        // Every client, including the temporary ones built for discovery, feeds its notifications
        // to this connection, where processId and the device filter them.
        return new BacnetClient(bind, s.apduTimeout(), s.apduRetries(), this::notification);
    }

    private static java.net.InetSocketAddress bindAddress(BacnetSettings s) {
        // Without a configured bind address the socket listens on the local port of every
        // interface.
        return s.bindAddress() == null
                ? new java.net.InetSocketAddress(s.localPort())
                : new java.net.InetSocketAddress(s.bindAddress(), s.localPort());
    }

    /** Registers as a foreign device and schedules the renewal at half the TTL. */
    private void register(BacnetClient c, BacnetSettings s) throws IOException {
        // The TTL is sent as configured, and the renewal is planned at half of it: a 60 s TTL
        // makes the next registration due 30 s from now.
        c.registerForeignDevice(s.bbmd(), s.foreignTtlSeconds());
        registrationDueNanos = System.nanoTime()
                + (java.util.concurrent.TimeUnit.SECONDS.toNanos(s.foreignTtlSeconds()) / 2);
    }

    /** Finds the device's route with Who-Is. */
    private static BacnetFrames.Route locate(BacnetClient c, BacnetSettings s) throws IOException {
        // find returns null when no I-Am arrived, which is reported as a socket timeout so that it
        // reads like any other silence.
        BacnetServices.IAm iAm = c.find(s.deviceInstance(), s.broadcast());
        if (iAm == null) {
            throw new java.net.SocketTimeoutException(
                    "Device " + s.deviceInstance() + " did not answer Who-Is");
        }
        return iAm.route();
    }

    // Object-Name, Vendor-Name, Vendor-Identifier, Model-Name, Firmware-Revision,
    // Application-Software-Version
    private static final int[] IDENTITY = {77, 121, 120, 70, 44, 12};

    /**
     * Reads six device properties, keyed by property number, then maps them to named identity
     * entries.
     */
    private Map<String, String> readIdentity(BacnetClient c, BacnetFrames.Route r, BacnetSettings s)
            throws IOException {
        ObjectId device = new ObjectId(8, s.deviceInstance());
        List<BacnetServices.PropertyRef> refs = new ArrayList<>();
        for (int property : IDENTITY) {
            refs.add(new BacnetServices.PropertyRef(device, property, null));
        }
        Map<Integer, String> values = new HashMap<>();
        // Skipped once the device is known not to implement ReadPropertyMultiple, for example
        // after an earlier connect found out.
        if (!rpmUnsupported) {
            try {
                // A property the device reports as an error, or returns without a value, is simply
                // missing from the identity.
                for (BacnetServices.RpmResult result : c.readPropertyMultiple(r, refs)) {
                    if (result.ok() && !result.values().isEmpty()) {
                        values.put(result.ref().property(), result.values().get(0).toString());
                    }
                }
            } catch (BacnetClient.ServiceException e) {
                // Only an unsupported-service answer leads to the one-by-one fallback; any other
                // service error fails the connect.
                if (!e.status.serviceUnsupported()) {
                    throw e;
                }
                // Remembered for every later poll, fetch and reconnection.
                rpmUnsupported = true;
                log.log(System.Logger.Level.INFO,
                        "BACnet connection {0}: the device does not implement ReadPropertyMultiple; "
                                + "reading properties one by one", resourceId);
            }
        }
        // Also runs when the flag was set by the catch above in this same call, so the identity is
        // still read.
        if (rpmUnsupported) {
            readIdentitySingly(c, r, refs, values);
        }
        // Insertion order fixes the order of the identity entries; blank or missing values are
        // left out by put().
        Map<String, String> identity = new LinkedHashMap<>();
        put(identity, "vendor", values.get(121));
        put(identity, "vendorId", values.get(120));
        put(identity, "model", values.get(70));
        put(identity, "firmware", values.get(44));
        put(identity, "software", values.get(12));
        put(identity, "name", values.get(77));
        // These two entries are always present, whatever the device answered.
        identity.put("deviceInstance", Integer.toString(s.deviceInstance()));
        identity.put("address", r.toString());
        return identity;
    }

    /**
     * Fills values for every reference the device answers; a transport failure, unlike a service
     * error, ends the loop and fails the connect.
     */
    private static void readIdentitySingly(BacnetClient c, BacnetFrames.Route r,
                                           List<BacnetServices.PropertyRef> refs,
                                           Map<Integer, String> values) throws IOException {
        for (BacnetServices.PropertyRef ref : refs) {
            try {
                List<BacnetValue> read = c.readProperty(r, ref);
                if (!read.isEmpty()) {
                    values.put(ref.property(), read.get(0).toString());
                }
            } catch (BacnetClient.ServiceException e) {
                // Refusing Object-Name fails the identity read, and so the connect; other refused
                // properties are skipped.
                if (ref.property() == 77) {
                    // Object-Name is required; the other identity properties are optional.
                    throw e;
                }
            }
        }
    }

    /**
     * Null and blank values are dropped, so the identity never holds an empty entry.
     */
    private static void put(Map<String, String> out, String key, String value) {
        if (value != null && !value.isBlank()) {
            out.put(key, value);
        }
    }

    /**
     * The fields are cleared before any network traffic, so connected() is false from the start of
     * the teardown.
     */
    protected void disconnect() {
        BacnetClient old = client;
        BacnetFrames.Route oldRoute = route;
        client = null;
        route = null;
        if (old == null) {
            return;
        }
        // Without a route there is nowhere to send cancellations, and the subscriptions are only
        // forgotten.
        if (oldRoute != null) {
            // Cancel the subscriptions so the device stops sending notifications.
            for (ObjectId object : covs.keySet()) {
                old.cancelCov(oldRoute, processId, object);
            }
        }
        // Cleared even when no cancellation was sent, so the next connect starts with no cached
        // values.
        covs.clear();
        old.close();
    }

    @Override
    protected void reconfigured(BacnetSettings settings) {
        // Refused objects get another SubscribeCOV attempt and batches return to the configured
        // size; rpmUnsupported is kept.
        noCov.clear();
        batchLimit = Integer.MAX_VALUE;
    }

    protected DriverStatus invalidAddress(String message) {
        return BacnetStatus.addressInvalid(message);
    }

    protected DriverStatus disabledStatus() {
        return BacnetStatus.DISABLED;
    }

    protected DriverStatus disconnectedStatus() {
        return BacnetStatus.DISCONNECTED;
    }

    // --- observation ------------------------------------------------------

    /** Notifications received since the connection was created. */
    long notificationCount() {
        return notifications.get();
    }

    /** The objects currently subscribed. */
    Set<ObjectId> subscribed() {
        // A snapshot, so callers cannot change the map and are not affected by later changes.
        return Set.copyOf(covs.keySet());
    }

    boolean rpmUnsupported() {
        return rpmUnsupported;
    }

    /** The port actually bound, or 0 when there is no client. */
    int localPort() {
        // Read into a local once, so a concurrent disconnect cannot null the field between the
        // check and the call.
        BacnetClient c = client;
        return c == null ? 0 : c.localPort();
    }

    // --- notifications ----------------------------------------------------

    /** Stores a COV notification for a subscribed object of our device. */
    private void notification(BacnetServices.CovNotification n) {
        // Notifications for any other subscriber process, including other connections sharing the
        // network, are ignored.
        if (n.processId() != processId) {
            return;
        }
        // Only notifications from the device object of the configured instance count; the settings
        // are read per notification, so a change of instance takes effect at once.
        if (n.device().type() != 8
                || n.device().instance() != settings().deviceInstance()) {
            return;
        }
        // Notifications for objects without an entry, such as refused or never-subscribed ones,
        // are dropped.
        Cov cov = covs.get(n.object());
        if (cov == null) {
            return;
        }
        // The new value starts from the previous one, so a notification carrying only the present
        // value keeps the earlier flags, and the reverse.
        CovValue previous = cov.value;
        BacnetValue presentValue = previous == null ? null : previous.presentValue();
        BacnetValue.BitString flags = previous == null ? null : previous.flags();
        for (BacnetServices.PropertyValue v : n.values()) {
            // An empty value list leaves the known present value in place.
            if (v.property() == 85 && !v.values().isEmpty()) {
                presentValue = v.first();
            }
            if (v.property() == 111 && v.first().data() instanceof BacnetValue.BitString b) {
                flags = b;
            }
        }
        // A first notification that carries only flags is dropped entirely, flags included, and
        // not counted.
        if (presentValue == null) {
            // No present value known yet.
            return;
        }
        // The received time is when this connection stored the value, not a time sent by the
        // device.
        cov.value = new CovValue(presentValue, flags, java.time.Instant.now());
        notifications.incrementAndGet();
    }

    // --- polling ----------------------------------------------------------

    /** A link fault, as far up a cycle as it has to travel. */
    private static final class CycleFailure extends Exception {
        private static final long serialVersionUID = 1L;
        final transient BacnetStatus status;

        CycleFailure(BacnetStatus status) {
            // Suppression and stack trace are turned off, so throwing it costs little; the status
            // diagnostic is the message.
            super(status.diagnostic(), null, false, false);
            this.status = status;
        }
    }

    /** A worker-thread body that may fail on the wire. */
    private interface WorkerTask<T> {
        /**
         * Like Callable, but limited to IOException, which onWorker catches together with runtime
         * exceptions.
         */
        T run() throws IOException;
    }

    @Override
    protected void poll(PollGroup group, BacnetSettings s) {
        // Reset at the start of every cycle; request() sets it whenever a subscription, read or
        // keep-alive goes out.
        requestedThisCycle = false;
        try {
            // Renewal comes first, so the registration is current before any request of this cycle
            // is sent.
            renewRegistration(s);
            List<Entry> toRead = new ArrayList<>();
            long now = System.nanoTime();
            for (Entry e : group.entries()) {
                // Entries whose address did not parse get nothing from this method.
                if (e.parsed == null) {
                    continue; // address did not parse
                }
                // A null result falls through to a read: for example an object subscribed this
                // cycle has no notification yet, so its value is read now and served from the
                // cache in later cycles. A second entry on the same object finds the renewal not
                // yet due and gets the cached value.
                CovValue cached = usesCov(e.parsed, s) ? subscription(e.parsed.object(), s, now) : null;
                if (cached != null) {
                    emitCov(group, e, cached);
                } else {
                    toRead.add(e);
                }
            }
            // All entries that need reading share one fetch, so they can be batched together.
            if (!toRead.isEmpty()) {
                readEntries(group, toRead, s);
            }
            // Last, so it can tell whether anything was sent during this cycle.
            keepAlive(s);
        } catch (CycleFailure f) {
            // The failure's status is emitted for the whole group, however far the cycle had got.
            group.emitAll(f.status);
        }
    }

    private void renewRegistration(BacnetSettings s) throws CycleFailure {
        // Runs only when a BBMD is configured and the half-TTL deadline has passed.
        if (s.bbmd() != null && System.nanoTime() - registrationDueNanos >= 0) {
            try {
                register(client, s);
            } catch (IOException e) {
                throw new CycleFailure(failure(e));
            }
        }
    }

    /**
     * Reads the device's name when nothing was sent this cycle and the device has
     * been silent for {@link #KEEPALIVE}, so that a lost link is noticed.
     */
    private void keepAlive(BacnetSettings s) throws CycleFailure {
        // Any request already sent this cycle proves the link, as does having no client to check.
        if (requestedThisCycle || client == null) {
            return;
        }
        // With a 10 s KEEPALIVE, a last response 4 s ago means no read; 12 s ago means Object-Name
        // is read.
        if (System.nanoTime() - client.lastResponseNanos() < KEEPALIVE.toNanos()) {
            return;
        }
        ObjectId device = new ObjectId(8, s.deviceInstance());
        try {
            request();
            // Object-Name is read because readIdentitySingly already requires the device to answer
            // it.
            client.readProperty(route, new BacnetServices.PropertyRef(
                    device, 77, null));
        } catch (BacnetClient.ServiceException e) {
            // It answered, which is all that was asked.
        } catch (IOException e) {
            // Only a transport failure aborts the cycle; failure() also reports the link lost.
            throw new CycleFailure(failure(e));
        }
    }

    /** Counts one request and marks this cycle as having sent something. */
    private void request() {
        countRequest();
        requestedThisCycle = true;
    }

    /**
     * Only Present-Value and the whole Status-Flags of point objects qualify; an indexed
     * Status-Flags address or any other property is always read.
     */
    private boolean usesCov(BacnetAddress a, BacnetSettings s) {
        // Present-Value and the whole of Status-Flags arrive with COV notifications.
        boolean property = a.isPresentValue()
                || (a.property() == 111 && a.index() == null);
        // Objects in noCov are excluded until reconfigured() clears the set.
        return s.covEnabled() && property && BacnetObjects.isPoint(a.object().type()) && !noCov.contains(a.object());
    }

    /**
     * The cached value, or {@code null} when the object must be read this cycle.
     *
     * <p>A subscription is renewed half way through its lifetime.
     */
    private CovValue subscription(ObjectId object, BacnetSettings s, long now) throws CycleFailure {
        // While the renewal is not yet due the cache answers, and may answer null, meaning no
        // notification has arrived yet.
        Cov cov = covs.get(object);
        if (cov != null && now - cov.renewAtNanos < 0) {
            return cov.value;
        }
        // Computed before a missing entry is created, so a new entry counts as expired.
        boolean expired = cov == null || now - cov.expiresAtNanos >= 0;
        if (cov == null) {
            cov = new Cov();
            // Added before the request, so a notification arriving as soon as the device accepts
            // finds its entry.
            covs.put(object, cov);
        }
        if (expired) {
            // Example with a 300 s lifetime subscribed at t: at t+100 s the cache answers, at
            // t+200 s it is renewed and the value kept, at t+320 s the value is dropped and the
            // object is read until a notification arrives.
            cov.value = null; // the value of an expired subscription is not trusted
        }
        try {
            request();
            // The lifetime in seconds goes to the device; the same figure sets the local deadlines
            // below.
            client.subscribeCov(route, processId, object, s.covConfirmed(), s.covLifetimeSeconds());
        } catch (BacnetClient.ServiceException e) {
            // Refused: polled instead until the settings change.
            covs.remove(object);
            noCov.add(object);
            log.log(System.Logger.Level.INFO,
                    "BACnet connection {0}: {1} refused SubscribeCOV ({2}); polling it",
                    resourceId, object, e.status.providerStatus());
            return null;
        } catch (IOException e) {
            // Removed so the next cycle subscribes again from scratch; the whole cycle then ends
            // with a link status.
            covs.remove(object);
            throw new CycleFailure(failure(e));
        }
        long lifetime = java.util.concurrent.TimeUnit.SECONDS.toNanos(s.covLifetimeSeconds());
        // Deadlines are measured from the cycle's start time, not from the device's reply.
        cov.renewAtNanos = now + lifetime / 2;
        cov.expiresAtNanos = now + lifetime;
        return cov.value;
    }

    private void emitCov(PollGroup group, Entry e, CovValue cached) {
        BacnetAddress a = e.parsed;
        // A Status-Flags entry is served the flags themselves as its value, since they are never
        // used as a qualifier for it.
        if (a.property() == 111) {
            if (cached.flags() == null) {
                group.emit(e, null, BacnetStatus.protocol("The notification carried no status flags"));
                return;
            }
            emitValue(group, e, List.of(new BacnetValue(8, cached.flags())), null);
            return;
        }
        // A Present-Value entry is qualified by the stored flags and stamped with the time the
        // notification was stored.
        emitValue(group, e, List.of(cached.presentValue()),
                BacnetStatus.fromFlags(cached.flags()), cached.received());
    }

    /** Emits a value without a timestamp of its own. */
    private void emitValue(PollGroup group, Entry e, List<BacnetValue> values, BacnetStatus flags) {
        emitValue(group, e, values, flags, null);
    }

    private void emitValue(PollGroup group, Entry e, List<BacnetValue> values, BacnetStatus flags,
                           java.time.Instant changed) {
        // Without flags the value counts as good.
        BacnetStatus status = flags == null ? BacnetStatus.OK : flags;
        // When the flags translate to a non-OK status, the entry gets that status and no value at
        // all.
        if (!status.ok()) {
            // A flagged value is reported as its status, without the value.
            group.emit(e, null, status);
            return;
        }
        TypedValue value;
        try {
            // The wire values are converted to the type configured on the entry's address; a
            // failed conversion is reported as a type mismatch.
            value = BacnetCodec.decode(e.parsed, values, e.address.type());
        } catch (Values.ConversionException ex) {
            group.emit(e, null, BacnetStatus.typeMismatch(ex.getMessage()));
            return;
        }
        group.emit(e, value, status, changed);
    }

    /**
     * References are collected into a LinkedHashSet, so two entries on the same property are read
     * once and the read order follows the entries.
     */
    private void readEntries(PollGroup group, List<Entry> entries, BacnetSettings s) throws CycleFailure {
        // Status-Flags is read alongside each Present-Value.
        Set<BacnetServices.PropertyRef> refs = new LinkedHashSet<>();
        for (Entry e : entries) {
            refs.add(e.parsed.ref());
            if (e.parsed.isPresentValue()) {
                // A Present-Value entry also asks for its object's Status-Flags, which merges with
                // an entry that already reads the whole Status-Flags.
                refs.add(flagsRef(e.parsed.object()));
            }
        }
        Map<BacnetServices.PropertyRef, Object> results = new HashMap<>();
        try {
            // Copied to an ArrayList because fetch cuts it into subList batches.
            fetch(new ArrayList<>(refs), s, results);
        } catch (IOException e) {
            // A transport failure discards every result gathered so far and fails the cycle.
            throw new CycleFailure(failure(e));
        }
        for (Entry e : entries) {
            emitRead(group, e, results);
        }
    }

    private static BacnetServices.PropertyRef flagsRef(ObjectId object) {
        return new BacnetServices.PropertyRef(object, 111, null);
    }

    /**
     * Emits one entry's read result; a Present-Value is qualified by its object's
     * Status-Flags when those were read.
     *
     * <p>A result is values or a status; a property missing from the reply is
     * reported as a protocol error.
     */
    private void emitRead(PollGroup group, Entry e, Map<BacnetServices.PropertyRef, Object> results) {
        // The map holds either the property's values or the status the device or the batch logic
        // recorded for it.
        Object result = results.get(e.parsed.ref());
        if (result instanceof BacnetStatus status) {
            group.emit(e, null, status);
            return;
        }
        if (result == null) {
            group.emit(e, null, BacnetStatus.protocol("The device left the property out of its reply"));
            return;
        }
        BacnetStatus flags = null;
        // Flags qualify the value only when their own read succeeded with a bit string; a failed
        // flags read leaves the value unqualified.
        if (e.parsed.isPresentValue()
                && results.get(flagsRef(e.parsed.object())) instanceof List<?> list
                && !list.isEmpty() && ((BacnetValue) list.get(0)).data() instanceof BacnetValue.BitString bits) {
            flags = BacnetStatus.fromFlags(bits);
        }
        // Safe as far as the map goes: only value lists and statuses are stored in it.
        @SuppressWarnings("unchecked")
        List<BacnetValue> values = (List<BacnetValue>) result;
        emitValue(group, e, values, flags);
    }

    /**
     * Reads the properties to a map, by group when the device can and one at a
     * time when it cannot.
     */
    void fetch(List<BacnetServices.PropertyRef> refs, BacnetSettings s,
               Map<BacnetServices.PropertyRef, Object> out) throws IOException {
        // The flag may already be set from the identity read or an earlier cycle.
        if (rpmUnsupported) {
            readSingly(refs, out);
            return;
        }
        // Example: 20 properties per request and no narrowed limit give batches of 20; after a
        // segmentation error in a batch of 20 the limit is 10. The floor of 1 keeps the loop
        // moving if the setting is zero or negative.
        int size = Math.max(1, Math.min(s.maxPropertiesPerRequest(), batchLimit));
        // For 45 references in batches of 20, the slices are [0,20), [20,40) and [40,45).
        for (int start = 0; start < refs.size(); start += size) {
            readBatch(refs.subList(start, Math.min(refs.size(), start + size)), out);
        }
    }

    private void readBatch(List<BacnetServices.PropertyRef> batch, Map<BacnetServices.PropertyRef, Object> out)
            throws IOException {
        // Checked again because an earlier batch of the same fetch may have just found the service
        // unsupported.
        if (rpmUnsupported) {
            readSingly(batch, out);
            return;
        }
        List<BacnetServices.RpmResult> results;
        try {
            request();
            results = client.readPropertyMultiple(route, batch);
        } catch (BacnetClient.ServiceException e) {
            batchFailed(batch, e.status, out);
            return;
        }
        for (BacnetServices.RpmResult r : results) {
            if (r.ok()) {
                out.put(r.ref(), r.values());
            } else {
                out.put(r.ref(), BacnetStatus.error(r.errorClass(), r.errorCode()));
            }
        }
    }

    /**
     * Handles a rejected batch: reads one by one when ReadPropertyMultiple is
     * unsupported, halves the batch after a segmentation error, otherwise reads the
     * batch one by one, or records the error for a single property.
     */
    private void batchFailed(List<BacnetServices.PropertyRef> batch, BacnetStatus status,
                             Map<BacnetServices.PropertyRef, Object> out) throws IOException {
        // Switches the connection to single reads for good and reads this batch that way.
        if (status.serviceUnsupported()) {
            rpmUnsupported = true;
            log.log(System.Logger.Level.INFO,
                    "BACnet connection {0}: the device refused ReadPropertyMultiple ({1}); "
                            + "reading properties one by one", resourceId, status.providerStatus());
            readSingly(batch, out);
            return;
        }
        // Example: a batch of 20 is halved into two of 10 and the limit becomes 10; if a half
        // fails again it splits to 5, and so on down to single properties.
        if (status.kind() == BacnetStatus.Kind.SEGMENTATION && batch.size() > 1) {
            // Too big: split it, and keep the smaller limit for later batches.
            int half = batch.size() / 2;
            batchLimit = Math.max(1, half);
            readBatch(batch.subList(0, half), out);
            readBatch(batch.subList(half, batch.size()), out);
            return;
        }
        // Any other error on a multi-property batch is retried property by property, so each
        // property gets its own result.
        if (batch.size() > 1) {
            readSingly(batch, out);
            return;
        }
        // A lone property cannot be split further, so the batch's error becomes its result.
        out.put(batch.get(0), status);
    }

    private void readSingly(List<BacnetServices.PropertyRef> refs, Map<BacnetServices.PropertyRef, Object> out)
            throws IOException {
        // One request per property; a transport failure ends the loop and propagates.
        for (BacnetServices.PropertyRef ref : refs) {
            try {
                request();
                out.put(ref, client.readProperty(route, ref));
            } catch (BacnetClient.ServiceException e) {
                // The device's error is this property's result.
                out.put(ref, e.status);
            }
        }
    }

    /**
     * Turns an IOException into the status to report; service errors mean the device answered, so
     * only other failures are treated as a lost link.
     */
    private BacnetStatus failure(IOException e) {
        if (e instanceof BacnetClient.ServiceException se) {
            return se.status;
        }
        // Anything but a service error means the link is gone.
        linkLost(e);
        return e instanceof java.net.SocketTimeoutException
                ? BacnetStatus.TIMEOUT : BacnetStatus.LINK_LOST;
    }

    // --- write ------------------------------------------------------------

    @Override
    protected List<ConnectorProvider.WriteResult> writeNow(List<ConnectorProvider.Write> writes, BacnetSettings s) {
        // Writes run in order, and each gets its own result, so one failed write does not stop the
        // later ones.
        List<ConnectorProvider.WriteResult> results = new ArrayList<>(writes.size());
        for (ConnectorProvider.Write w : writes) {
            results.add(writeResult(w, writeOne(w, s)));
        }
        return results;
    }

    /**
     * Address and value are checked before the enabled and connection checks, so a malformed write
     * is reported as such even while the device is off or unreachable.
     */
    private BacnetStatus writeOne(ConnectorProvider.Write w, BacnetSettings s) {
        BacnetAddress a;
        try {
            a = BacnetAddress.parse(w.address().id(), s.deviceInstance());
        } catch (IllegalArgumentException e) {
            return BacnetStatus.addressInvalid(e.getMessage());
        }
        BacnetValue value;
        try {
            value = BacnetCodec.encode(a, w.value());
        } catch (Values.ConversionException e) {
            return BacnetStatus.typeMismatch(e.getMessage());
        }
        if (!s.enabled()) {
            return BacnetStatus.DISABLED;
        }
        if (!ensureConnected(s)) {
            return BacnetStatus.DISCONNECTED;
        }
        try {
            // Counted directly rather than through request(), so a write does not touch the poll's
            // keep-alive flag.
            countRequest();
            client.writeProperty(route, a.ref(), value, a.priority());
            return BacnetStatus.OK;
        } catch (IOException e) {
            return failure(e);
        }
    }

    // --- browse (worker thread) ------------------------------------------

    List<BacnetServices.IAm> discover(Long low, Long high) {
        // The caller waits 30 s beyond the Who-Is wait, leaving room for the worker to reach the
        // task.
        Duration wait = settings().discoverTimeout();
        return onWorker(() -> discoverNow(low, high), wait.plusSeconds(30));
    }

    private List<BacnetServices.IAm> discoverNow(Long low, Long high) throws IOException {
        BacnetSettings s = settings();
        // An open client is enough here; the device need not have been located.
        if (client != null && client.isOpen()) {
            // Reuse the open client.
            return client.whoIs(low, high, s.broadcast(), s.discoverTimeout());
        }
        // A temporary client is built on the configured port; if that cannot be bound, an
        // ephemeral port is used instead.
        BacnetClient temporary = newClient(s, bindAddress(s));
        try {
            temporary.open();
        } catch (java.net.BindException e) {
            temporary = newClient(s, new java.net.InetSocketAddress(0));
            temporary.open();
        }
        try {
            // The temporary client registers itself too, so its Who-Is is forwarded when a BBMD is
            // configured.
            if (s.bbmd() != null) {
                temporary.registerForeignDevice(s.bbmd(), s.foreignTtlSeconds());
            }
            return temporary.whoIs(low, high, s.broadcast(), s.discoverTimeout());
        } finally {
            temporary.close();
        }
    }

    /** The device's objects, with their names. */
    Map<ObjectId, String> objects() {
        // Example: a 3 s APDU timeout with 2 retries gives 3 × 2 × 3 = 18 s, plus 60 s of margin,
        // 78 s in all.
        Duration timeout = settings().apduTimeout().multipliedBy(2L * (settings().apduRetries() + 1));
        return onWorker(this::objectsNow, timeout.plusSeconds(60));
    }

    private Map<ObjectId, String> objectsNow() throws IOException {
        BacnetSettings s = settings();
        // The device is connected on demand; if that fails, the browse fails as unavailable.
        if (!ensureConnected(s)) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Device not connected");
        }
        ObjectId device = new ObjectId(8, s.deviceInstance());
        List<ObjectId> list = objectList(device);
        List<BacnetServices.PropertyRef> names = new ArrayList<>();
        for (ObjectId object : list) {
            names.add(new BacnetServices.PropertyRef(object, 77, null));
        }
        Map<BacnetServices.PropertyRef, Object> read = new HashMap<>();
        // Names go through fetch, so they are batched, split and retried like poll reads.
        fetch(names, s, read);
        Map<ObjectId, String> out = new LinkedHashMap<>();
        for (BacnetServices.PropertyRef ref : names) {
            Object value = read.get(ref);
            // An object whose name could not be read is still listed, with a null name.
            String name = value instanceof List<?> v && !v.isEmpty() ? v.get(0).toString() : null;
            out.put(ref.object(), name);
        }
        return out;
    }

    /**
     * The object list, without the device object itself.
     *
     * <p>Read whole first; when the device answers with a segmentation error or an
     * abort, it is read element by element instead.
     */
    private List<ObjectId> objectList(ObjectId device) throws IOException {
        BacnetServices.PropertyRef whole = new BacnetServices.PropertyRef(
                device, 76, null);
        List<BacnetValue> values;
        try {
            request();
            values = client.readProperty(route, whole);
        } catch (BacnetClient.ServiceException e) {
            // Only segmentation errors and aborts suggest the list is too large to send whole; any
            // other error propagates.
            if (e.status.kind() != BacnetStatus.Kind.SEGMENTATION
                    && e.status.kind() != BacnetStatus.Kind.ABORT) {
                throw e;
            }
            values = objectListByIndex(device);
        }
        List<ObjectId> out = new ArrayList<>();
        for (BacnetValue v : values) {
            // Values that are not object identifiers, and the device object itself, are left out.
            if (v.data() instanceof ObjectId id && id.type() != 8) {
                out.add(id);
            }
        }
        return out;
    }

    private List<BacnetValue> objectListByIndex(ObjectId device) throws IOException {
        // Index 0 holds the number of elements in the list.
        request();
        List<BacnetValue> count = client.readProperty(route,
                new BacnetServices.PropertyRef(device, 76, 0));
        // A missing or non-Long count gives 0, so nothing further is read and the list comes back
        // empty.
        long size = !count.isEmpty() && count.get(0).data() instanceof Long n ? n : 0;
        List<BacnetValue> out = new ArrayList<>();
        // One request per element, capped: a count of 8000 reads only elements 1 to 5000.
        for (int i = 1; i <= Math.min(size, MAX_OBJECT_LIST); i++) {
            request();
            out.addAll(client.readProperty(route,
                    new BacnetServices.PropertyRef(device, 76, i)));
        }
        return out;
    }

    /** The most Object-List elements read by index. */
    private static final int MAX_OBJECT_LIST = 5000;

    /** Runs the task on the connection's worker and waits for it up to the timeout. */
    private <T> T onWorker(WorkerTask<T> task, Duration timeout) {
        // The future carries the worker's result or exception back to the waiting caller.
        java.util.concurrent.CompletableFuture<T> result = new java.util.concurrent.CompletableFuture<>();
        execute(() -> {
            try {
                result.complete(task.run());
            } catch (IOException | RuntimeException e) {
                result.completeExceptionally(e);
            }
        });
        try {
            // On timeout the task is not cancelled and may still finish on the worker after the
            // caller has given up.
            return result.get(timeout.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            throw new Failure(Failure.Code.TIMEOUT, "The device did not answer in time");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Failure(Failure.Code.CANCELED, "Interrupted");
        } catch (java.util.concurrent.ExecutionException e) {
            // A Failure raised by the task, such as the not-connected case, reaches the caller as
            // it is.
            if (e.getCause() instanceof Failure f) {
                throw f;
            }
            log.log(System.Logger.Level.DEBUG, "BACnet browse failed", e.getCause());
            // A service error contributes its diagnostic; any other cause is reported as no
            // answer.
            String reason = e.getCause() instanceof BacnetClient.ServiceException se
                    ? se.status.diagnostic() : "no answer";
            throw new Failure(Failure.Code.UNAVAILABLE, "BACnet request failed: " + reason);
        }
    }
}
