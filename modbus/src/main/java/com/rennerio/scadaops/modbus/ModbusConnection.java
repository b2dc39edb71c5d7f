/*
 * Owns one Modbus link and every poll group that runs over it, and sends all device traffic
 * through a single-thread scheduled executor. Monitors and one-shot reads build PollGroup entries,
 * replan them into blocks with BlockPlanner, and read them through send, which connects on demand
 * through ensureConnected; decoded values become samples pushed to the observer. Writes go through
 * writeNow on the same worker, which merges runs of coil writes into one request. Illegal-address
 * ranges learned while reading live in the shared poison and gaps maps, and poisonVersion tells
 * each group to replan. A fixed-delay maintainLink task keeps an idle link up and recomputes the
 * health that status() reports.
 */
package com.rennerio.scadaops.modbus;

import com.digitalpetri.modbus.client.ModbusClient;
import com.digitalpetri.modbus.client.ModbusRtuClient;
import com.digitalpetri.modbus.client.ModbusRtuClientTransport;
import com.digitalpetri.modbus.client.ModbusTcpClient;
import com.digitalpetri.modbus.pdu.ModbusRequestPdu;
import com.digitalpetri.modbus.pdu.ModbusResponsePdu;
import com.digitalpetri.modbus.pdu.ReadCoilsRequest;
import com.digitalpetri.modbus.pdu.ReadCoilsResponse;
import com.digitalpetri.modbus.pdu.ReadDiscreteInputsRequest;
import com.digitalpetri.modbus.pdu.ReadDiscreteInputsResponse;
import com.digitalpetri.modbus.pdu.ReadHoldingRegistersRequest;
import com.digitalpetri.modbus.pdu.ReadHoldingRegistersResponse;
import com.digitalpetri.modbus.pdu.ReadInputRegistersRequest;
import com.digitalpetri.modbus.pdu.ReadInputRegistersResponse;
import com.digitalpetri.modbus.pdu.WriteMultipleCoilsRequest;
import com.digitalpetri.modbus.pdu.WriteMultipleRegistersRequest;
import com.digitalpetri.modbus.pdu.WriteSingleCoilRequest;
import com.digitalpetri.modbus.pdu.WriteSingleRegisterRequest;
import com.digitalpetri.modbus.serial.client.SerialPortClientTransport;
import com.digitalpetri.modbus.tcp.client.NettyClientTransportConfig;
import com.digitalpetri.modbus.tcp.client.NettyRtuClientTransport;
import com.digitalpetri.modbus.tcp.client.NettyTcpClientTransport;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Duration;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The live state of one Modbus connection (one TCP link to a host, or one serial line with everything
 * behind it) plus its pollers, behind a single-thread executor that owns every mutable bit — so polling,
 * writes, reconfiguration and teardown never race.
 *
 * <p>Reads are planned as blocks over one unit's area and sent one after another. When a block comes
 * back as an illegal address the range is bisected until every covered tag gets its own verdict, and the
 * offending range is poisoned (not read again until {@link #POISON_REPROBE} has passed) — readable
 * neighbours keep returning values. A disconnected or disabled link stops the cycle and every tag left
 * in it goes stale with that status.</p>
 */
final class ModbusConnection implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(ModbusConnection.class.getName());

    /** How long an illegal-address range stays quiet before it is probed once more. */
    static final Duration POISON_REPROBE = Duration.ofMinutes(5);

    /** Consecutive timeouts after which the client is closed, so the next request reconnects. */
    static final int TIMEOUTS_BEFORE_RECONNECT = 3;

    /** Pause between connection attempts, and the cadence of the link maintenance. */
    private static final Duration RECONNECT_BACKOFF = Duration.ofSeconds(1);

    private final UUID resourceId;
    /**
     * Shared client resources: the timeout scheduler, executor and event loop handed to every
     * transport and client created here.
     */
    private final ModbusConnector.Resources resources;

    /**
     * The one thread that runs maintenance, poll cycles, reads, writes and reconfiguration; the
     * fields marked worker-confined below are touched only from it.
     */
    private final java.util.concurrent.ScheduledThreadPoolExecutor worker;

    /**
     * Random per instance and stamped with the sequence number on every sample's origin, so
     * samples from different connection instances can be told apart.
     */
    private final UUID epoch = UUID.randomUUID();
    /**
     * Incremented once per emitted sample; it is the running number in each sample's origin.
     */
    private final AtomicLong sequence = new AtomicLong();
    /**
     * Counts only requests that passed the enabled and connected checks in send.
     */
    private final AtomicLong requests = new AtomicLong();
    /**
     * A concurrent set because monitor, closeQuietly and close change it from caller threads while
     * the worker iterates it. One-shot read groups are never added.
     */
    private final Set<PollGroup> groups = ConcurrentHashMap.newKeySet();

    /**
     * Volatile because apply replaces it on the worker while status and callers read it from other
     * threads.
     */
    private volatile ModbusSettings settings;
    private volatile Digest revision;
    /**
     * Starts disconnected and is written only through health(next), so healthSince stays in step
     * with it.
     */
    private volatile ConnectorProvider.Health health = ConnectorProvider.Health.DISCONNECTED;
    private volatile java.time.Instant healthSince = java.time.Instant.now();

    private volatile boolean closed;

    /** Why the last connect attempt failed — or null: the worker publishes it, connection-level statuses read it. */
    private volatile String connectFailure;

    /**
     * What keeps a connected link in {@link ConnectorProvider.Health#DEGRADED DEGRADED}, or null;
     * published by the worker.
     */
    private volatile String degradedReason;

    /** Sets the health, stamping the time of every change. */
    private void health(ConnectorProvider.Health next) {
        // Only a real change moves the timestamp, so repeated updateHealth calls with the same
        // state keep the original since.
        if (health != next) {
            healthSince = java.time.Instant.now();
        }
        health = next;
    }

    /* Worker-confined from here down. */
    private ModbusClient client;
    /**
     * Set only for RTU and RTU-over-TCP clients; it stays null on plain TCP, which makes send skip
     * the raw-frame fallback.
     */
    private RtuExceptionCapture rtuCapture;
    /**
     * The System.nanoTime value before which no new connect is tried; it stays 0 until the first
     * failed attempt.
     */
    private long nextConnectNanos;
    /**
     * Reset by any answer that is neither a timeout nor a disconnect; reaching
     * TIMEOUTS_BEFORE_RECONNECT drops the client.
     */
    private int consecutiveTimeouts;
    /** Illegal-address ranges with the time of their next probe. */
    private final java.util.Map<Span, Long> poison = new java.util.HashMap<>();
    /** Unread ranges between bisected halves that both read fine, with their expiry; they bound the block plan until then. */
    private final java.util.Map<Span, Long> gaps = new java.util.HashMap<>();
    /**
     * Bumped on every change to poison or gaps and on apply; each PollGroup compares it with
     * plannedPoisonVersion to know its plan is out of date.
     */
    private long poisonVersion;

    ModbusConnection(UUID resourceId, ModbusConnector.Resources resources, Digest revision, ModbusSettings settings) {
        this.resourceId = resourceId;
        this.resources = resources;
        this.revision = revision;
        this.settings = settings;
        // The thread name carries the first eight characters of the resource id, so the worker can
        // be matched to its connection in thread dumps.
        var prefix = "scadaops-modbus-" + resourceId.toString().substring(0, 8);
        worker = new java.util.concurrent.ScheduledThreadPoolExecutor(1, runnable -> {
            var thread = new Thread(runnable, prefix);
            // A daemon thread, so a connection that is never closed does not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        });
        // Cancelled group tasks leave the queue at once instead of waiting there until their next
        // due time.
        worker.setRemoveOnCancelPolicy(true);
        // After shutdown, pending scheduled cycles and maintenance runs are dropped instead of
        // run.
        worker.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        // Starts immediately, so a connection with no monitors still connects and reports health;
        // with a fixed delay, a slow connect attempt pushes the next run back instead of letting
        // runs pile up.
        worker.scheduleWithFixedDelay(this::maintainLink, 0, RECONNECT_BACKOFF.toNanos(),
                java.util.concurrent.TimeUnit.NANOSECONDS);
    }

    /**
     * Runs every {@link #RECONNECT_BACKOFF}: while the connection is enabled and no poll group drives
     * the link, keeps it connected; then re-derives the health.
     */
    private void maintainLink() {
        // The catch matters because an uncaught exception would cancel this periodic task for
        // good, which would end link maintenance and health updates.
        try {
            var current = settings;
            // When poll groups exist, their cycles call send, which connects on demand, so
            // maintenance only has to keep an otherwise idle link up.
            if (current.enabled() && groups.isEmpty()) {
                ensureConnected(current);
            }
            updateHealth();
        } catch (RuntimeException exception) {
            LOG.log(System.Logger.Level.WARNING, "Modbus " + resourceId + ": link maintenance failed", exception);
        }
    }

    UUID resourceId() {
        return resourceId;
    }

    UUID epoch() {
        return epoch;
    }

    ModbusSettings settings() {
        return settings;
    }

    Digest revision() {
        return revision;
    }

    ConnectorProvider.Health health() {
        return health;
    }

    /**
     * The connection's {@link #health() state}, since when it holds, and the operator-facing words for
     * it when there are any: disabled, why the link is down, or why a live link is degraded.
     */
    Map<String, String> status() {
        // Health is read once so the health attribute and the choice of message agree even if the
        // worker changes it meanwhile.
        var state = health;
        var attrs = new LinkedHashMap<String, String>();
        attrs.put("health", state.name());
        attrs.put("since", healthSince.toString());
        String message;
        // A disabled connection is explained as disabled, whatever the health says.
        if (!settings.enabled()) {
            message = "The connection is disabled";
        } else if (state == ConnectorProvider.Health.DISCONNECTED) {
            var failure = connectFailure;
            message = failure == null ? "Not connected to the device yet"
                    : "Cannot connect to " + settings.endpoint() + ": " + failure;
        } else {
            // CONNECTED carries a null degradedReason, so no message is added; DEGRADED carries
            // the reason updateHealth computed.
            message = degradedReason;
        }
        if (message != null) {
            attrs.put("message", message);
        }
        return attrs;
    }

    /** Wire requests sent since start. */
    long requestCount() {
        return requests.get();
    }

    /** Reconfiguration: swap settings, drop the learning caches, re-plan every poll group. */
    void apply(Digest revision, ModbusSettings settings) {
        // Runs on the worker so the swap cannot interleave with a poll cycle or a write.
        execute(() -> {
            var previous = this.settings;
            this.revision = revision;
            this.settings = settings;
            // Only a transport change drops the link; clearing the backoff and the timeout count
            // lets the next send connect at once with the new parameters.
            if (!settings.sameTransport(previous)) {
                closeClient();
                nextConnectNanos = 0;
                consecutiveTimeouts = 0;
            }
            // Learned ranges are forgotten because a new address base, unit or device may read
            // them fine; bumping poisonVersion makes every group replan on its next cycle.
            poison.clear();
            gaps.clear();
            poisonVersion++;
            // Entries are rebuilt because parsing depends on the default unit, the address base
            // and the line mode.
            for (var group : groups) {
                group.reconfigured();
            }
            updateHealth();
        });
    }

    ConnectorProvider.Monitor monitor(Duration rate, List<ConnectorProvider.Address> addresses,
                                      ConnectorProvider.Observer observer) {
        // The rate must lie between 10 ms and 1 h inclusive; 5 ms or 2 h is rejected before
        // anything is registered or scheduled.
        if (rate.toMillis() < 10 || rate.toMillis() > 3_600_000) {
            throw new IllegalArgumentException("Rate must be 10 ms .. 1 h");
        }
        var group = new PollGroup(rate, observer);
        // Registered before scheduling, so maintainLink stops driving the link and isRead sees
        // this group.
        groups.add(group);
        // This task is queued ahead of the zero-delay first cycle on the same single thread, so
        // that cycle already sees the addresses.
        execute(() -> group.addNow(addresses));
        // Fixed rate on one thread: a cycle that overruns makes the next one start right after it
        // instead of overlapping it.
        group.task = worker.scheduleAtFixedRate(group::cycleSafely, 0, rate.toNanos(),
                java.util.concurrent.TimeUnit.NANOSECONDS);
        return group;
    }

    CompletableFuture<List<ConnectorProvider.ReadResult>> read(List<ConnectorProvider.Address> addresses) {
        var future = new CompletableFuture<List<ConnectorProvider.ReadResult>>();
        execute(() -> {
            try {
                /* A throwaway group without an observer, cycled once. */
                var group = new PollGroup(Duration.ofSeconds(1), null);
                group.addNow(addresses);
                group.cycle();
                var out = new java.util.ArrayList<ConnectorProvider.ReadResult>();
                for (var address : addresses) {
                    // Takes the result each entry emitted during the cycle; a duplicate address
                    // maps to the same entry and repeats its result.
                    out.add(group.entries.get(address).lastResult);
                }
                future.complete(List.copyOf(out));
            } catch (RuntimeException exception) {
                future.completeExceptionally(exception);
            }
        });
        return future;
    }

    CompletableFuture<List<ConnectorProvider.WriteResult>> write(List<ConnectorProvider.Write> writes) {
        var future = new CompletableFuture<List<ConnectorProvider.WriteResult>>();
        execute(() -> {
            try {
                // Any runtime failure fails the future instead of leaving it pending, since
                // execute would only log it.
                future.complete(writeNow(writes));
            } catch (RuntimeException exception) {
                future.completeExceptionally(exception);
            }
        });
        return future;
    }

    private List<ConnectorProvider.WriteResult> writeNow(List<ConnectorProvider.Write> writes) {
        // Settings are read once, so every write in the batch uses the same base, unit and mode.
        var current = settings;
        // Slots line up with the input order, so one coalesced coil send can fill several slots.
        var results = new ConnectorProvider.WriteResult[writes.size()];
        for (var i = 0; i < writes.size(); i++) {
            var write = writes.get(i);
            /* Parse and range per write: one bad address must not void the others. */
            ModbusAddress address;
            int wire;
            try {
                address = ModbusAddress.parse(write.address().id());
                wire = address.wireOffset(current.addressBase());
                // checkUnit also throws IllegalArgumentException, so an out-of-range RTU unit is
                // reported as ADDRESS_INVALID; these verdicts never reach the wire.
                checkUnit(address.unitOr(current.unitId()), current);
            } catch (IllegalArgumentException e) {
                results[i] = writeResult(write, new ModbusStatus(
                        ModbusStatus.Kind.ADDRESS_INVALID, 0, null));
                continue;
            }
            // Checked after parsing, so a read-only area gets READ_ONLY locally instead of a
            // device exception.
            if (!address.area().writable()) {
                results[i] = writeResult(write, new ModbusStatus(
                        ModbusStatus.Kind.READ_ONLY, 0, null));
                continue;
            }
            var unit = address.unitOr(current.unitId());
            if (address.area() == ModbusAddress.Area.COIL) {
                /*
                 * Coil bursts coalesce: consecutive writes to consecutive coils on the same unit
                 * become one write multiple coils (0x0F). Non-booleans cut the run here so their
                 * type mismatch surfaces on their own slot, not as a casualty of the run.
                 */
                var bits = new java.util.ArrayList<Boolean>();
                var indexes = new java.util.ArrayList<Integer>();
                // The first write of a run must itself be boolean; if it is not, only this slot
                // fails with TYPE_MISMATCH and the outer loop moves on.
                var fixed = convertOrNull(write.value(), TypedValue.Kind.BOOLEAN);
                if (fixed == null) {
                    results[i] = writeResult(write, new ModbusStatus(
                            ModbusStatus.Kind.TYPE_MISMATCH, 0, null));
                    continue;
                }
                bits.add((Boolean) fixed.data());
                indexes.add(i);
                // Extends the run while the next write is a coil on the same unit at the next
                // offset. Example: coils at wire offsets w, w+1 and w+2 holding true, false, true
                // become one three-bit request starting at w, and i ends on the third write.
                while (i + 1 < writes.size()) {
                    var next = writes.get(i + 1);
                    try {
                        var peek = ModbusAddress.parse(next.address().id());
                        if (peek.area() != ModbusAddress.Area.COIL
                                || peek.unitOr(current.unitId()) != unit
                                || peek.wireOffset(current.addressBase()) != wire + bits.size()) {
                            break;
                        }
                    } catch (IllegalArgumentException e) {
                        break; /* the next iteration parses it and fails on its own */
                    }
                    var converted = convertOrNull(next.value(), TypedValue.Kind.BOOLEAN);
                    if (converted == null) {
                        break;
                    }
                    bits.add((Boolean) converted.data());
                    i++;
                    indexes.add(i);
                }
                // A run of one uses write single coil (0x05); every write in the run shares the
                // one outcome, whether success or failure.
                var outcome = send(unit, bits.size() == 1
                        ? new WriteSingleCoilRequest(wire, bits.get(0))
                        : new WriteMultipleCoilsRequest(wire, bits.size(), RegisterCodec.packBits(bits)));
                for (var index : indexes) {
                    results[index] = writeResult(writes.get(index), outcome);
                }
            } else if (address.bit() >= 0) {
                /* a single bit of a holding register: read-modify-write of the whole register */
                results[i] = writeResult(write, writeRegisterBit(unit, wire, address, write.value(), current));
            } else {
                // Encoding follows the parsed address's type, so one value may span several
                // registers; a value that cannot be encoded fails only this slot.
                byte[] registers;
                try {
                    registers = RegisterCodec.encode(address, write.value());
                } catch (RegisterCodec.ConversionException e) {
                    results[i] = writeResult(write, new ModbusStatus(
                            ModbusStatus.Kind.TYPE_MISMATCH, 0, null));
                    continue;
                }
                /* 0x06 for a single register, unless the settings ask for 0x10 always */
                var outcome = send(unit, registers.length == Short.BYTES && !current.alwaysWriteMultiple()
                        ? new WriteSingleRegisterRequest(wire, RegisterCodec.u16(registers, 0))
                        : new WriteMultipleRegistersRequest(wire, registers.length / 2, registers));
                // Example: a 4-byte encoding goes out as 0x10 with quantity 2, while a 2-byte
                // encoding uses 0x06 unless alwaysWriteMultiple is set.
                results[i] = writeResult(write, outcome);
            }
        }
        // List.of rejects nulls, and each branch above fills every slot it handles before the loop
        // moves on.
        return List.of(results);
    }

    /** Read-modify-write of a single bit in a holding register. */
    private Outcome writeRegisterBit(int unit, int wire, ModbusAddress address,
                                     TypedValue value, ModbusSettings current) {
        // The value is converted before any traffic, so a non-boolean costs no request.
        var converted = convertOrNull(value, TypedValue.Kind.BOOLEAN);
        if (converted == null) {
            return Outcome.local(ModbusStatus.Kind.TYPE_MISMATCH);
        }
        // A failed read ends the operation with the read's outcome, which counts as sent.
        var read = send(unit, new ReadHoldingRegistersRequest(wire, 1));
        if (read.status.kind() != ModbusStatus.Kind.OK) {
            return read;
        }
        // u16 takes the first register of the reply as an int before the bit is changed.
        var bank = RegisterCodec.u16(
                ((ReadHoldingRegistersResponse) read.pdu).registers(), 0);
        // Example: bank 0x00F0 with bit 1 set becomes 0x00F2; clearing bit 4 turns 0x00F0 into
        // 0x00E0. All other bits keep the value just read.
        bank = (Boolean) converted.data()
                ? bank | (1 << address.bit()) : bank & ~(1 << address.bit());
        // For 0x10 the value is rebuilt as high byte then low byte, the Modbus register byte
        // order.
        return send(unit, current.alwaysWriteMultiple()
                ? new WriteMultipleRegistersRequest(wire, 1, new byte[] { (byte) (bank >>> 8), (byte) bank })
                : new WriteSingleRegisterRequest(wire, bank));
    }

    private static TypedValue convertOrNull(TypedValue value, TypedValue.Kind target) {
        try {
            return RegisterCodec.convert(value, target);
        } catch (RegisterCodec.ConversionException e) {
            return null;
        }
    }

    private static ConnectorProvider.WriteResult writeResult(ConnectorProvider.Write write, ModbusStatus status) {
        // Local verdicts carry no reply and are marked not sent, so writeStatus can tell them
        // apart from a refusal by the device.
        return writeResult(write, new Outcome(null, status, false));
    }

    /** The write verdict, which also depends on whether the request went on the wire. */
    private static ConnectorProvider.WriteResult writeResult(ConnectorProvider.Write write,
                                                              Outcome outcome) {
        // writeStatus gets the sent flag, so the same status kind can map differently depending on
        // whether the device saw the request.
        var status = outcome.status;
        return new ConnectorProvider.WriteResult(write.address(),
                status.writeStatus(outcome.sent), status.writeQuality(), status.providerStatus());
    }

    /** A device reply (or null), its status, and whether the request was sent at all. */
    record Outcome(ModbusResponsePdu pdu, ModbusStatus status, boolean sent) {

        static Outcome local(ModbusStatus.Kind kind) {
            return new Outcome(null, new ModbusStatus(kind, 0, null), false);
        }
    }

    private Outcome send(int unit, ModbusRequestPdu request) {
        var current = settings;
        // Disabled and disconnected return without touching the wire or the request counter, and
        // are marked not sent.
        if (!current.enabled()) {
            return new Outcome(null, ModbusStatus.DISABLED, false);
        }
        if (!ensureConnected(current)) {
            return new Outcome(null, ModbusStatus.DISCONNECTED, false);
        }
        requests.incrementAndGet();
        // The capture is cleared before each request, so lastException can only come from this
        // request's reply.
        if (rtuCapture != null) {
            rtuCapture.reset();
        }
        ModbusResponsePdu response = null;
        ModbusStatus status;
        try {
            // Waits 500 ms past the request timeout that the client itself was configured with, so
            // the client's own timeout can complete the future first.
            response = client.sendAsync(unit, request).toCompletableFuture()
                    .get(current.requestTimeout().toMillis() + 500, TimeUnit.MILLISECONDS);
            status = ModbusStatus.OK;
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the link is treated as lost, which closes the
            // client below.
            Thread.currentThread().interrupt();
            status = ModbusStatus.DISCONNECTED;
        } catch (java.util.concurrent.ExecutionException | java.util.concurrent.TimeoutException e) {
            // ModbusStatus.of turns the failure into a status kind, which the switch below acts
            // on.
            status = ModbusStatus.of(e);
            /* on RTU lines, take the exception code captured from the raw frame when the client lost it */
            if (status.kind() == ModbusStatus.Kind.EXCEPTION
                    && (status.exception() < 1 || status.exception() > 127)
                    && rtuCapture != null && rtuCapture.lastException() >= 0) {
                status = ModbusStatus.exception(rtuCapture.lastException());
            }
        }
        // Example: three timeouts in a row close the client and reset the count; the third request
        // is still reported as TIMEOUT, and the next send reconnects. Any other outcome except
        // DISCONNECTED resets the count to 0.
        switch (status.kind()) {
            case TIMEOUT -> {
                consecutiveTimeouts++;
                if (consecutiveTimeouts >= TIMEOUTS_BEFORE_RECONNECT) {
                    LOG.log(System.Logger.Level.INFO, "Modbus {0}: reconnecting after consecutive timeouts", resourceId);
                    closeClient();
                    consecutiveTimeouts = 0;
                }
            }
            case DISCONNECTED -> closeClient();
            default -> consecutiveTimeouts = 0;
        }
        // sent is true even on failure, because the request reached the client.
        return new Outcome(response, status, true);
    }

    /** Connects on demand, at most one attempt per {@link #RECONNECT_BACKOFF}. */
    private boolean ensureConnected(ModbusSettings current) {
        // A live client is reused without checking the settings again; apply closes it when the
        // transport changes.
        if (client != null && client.isConnected()) {
            return true;
        }
        // The subtraction form keeps the backoff comparison correct across nanoTime wraparound,
        // and after close no reconnect is tried.
        if (closed || System.nanoTime() - nextConnectNanos < 0) {
            return false;
        }
        // Drops a client that exists but has lost its link before building a new one.
        closeClient();
        RtuExceptionCapture capture = null;
        ModbusClient created;
        // A new client and transport are built for every attempt; the RTU modes wrap their
        // transport in an RtuExceptionCapture for send's fallback.
        if (current.mode() == ModbusSettings.Mode.TCP) {
            created = createTcpClient(current);
        } else {
            capture = new RtuExceptionCapture(createRtuTransport(current));
            created = ModbusRtuClient.create(capture, config -> config
                    .setRequestTimeout(current.requestTimeout())
                    .setTimeoutScheduler(resources.timeouts()));
        }
        try {
            // Waits one second past the transport's connect timeout, which leaves room for the
            // transport to report its own failure.
            created.connectAsync().toCompletableFuture().get(
                    current.connectTimeout().toMillis() + 1000, TimeUnit.MILLISECONDS);
            // The fields are published only after a successful connect, so a failed attempt never
            // leaves a half-made client in place.
            client = created;
            rtuCapture = capture;
            consecutiveTimeouts = 0;
            connectFailure = null;
            LOG.log(System.Logger.Level.DEBUG, "Modbus {0}: connected to {1}", resourceId, current.endpoint());
            return true;
        } catch (InterruptedException e) {
            // An interrupt falls through to the backoff and cleanup below without recording a
            // failure message.
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException | java.util.concurrent.TimeoutException
                 | RuntimeException e) {
            /* the failure is kept for the status message; the log only gets it at debug level */
            connectFailure = describe(e);
            LOG.log(System.Logger.Level.DEBUG,
                    "Modbus " + resourceId + ": connect to " + current.endpoint() + " failed",
                    e.getCause() == null ? e : e.getCause());
        }
        // Every failed attempt, interrupted or not, postpones the next one by RECONNECT_BACKOFF
        // and disconnects the client it made.
        nextConnectNanos = System.nanoTime() + RECONNECT_BACKOFF.toNanos();
        disconnectQuietly(created);
        return false;
    }

    private ModbusClient createTcpClient(ModbusSettings current) {
        return ModbusTcpClient.create(NettyTcpClientTransport.create(config -> tcp(config, current)),
                config -> config.setRequestTimeout(current.requestTimeout()).setTimeoutScheduler(resources.timeouts()));
    }

    private ModbusRtuClientTransport createRtuTransport(ModbusSettings current) {
        if (current.mode() == ModbusSettings.Mode.RTU_OVER_TCP) {
            // RTU over TCP carries RTU frames over the same socket settings that plain TCP uses.
            return NettyRtuClientTransport.create(config -> tcp(config, current));
        }
        /* serial port codes: stop bits 1 = one, 3 = two; parity 0 = none, 1 = odd, 2 = even */
        return SerialPortClientTransport.create(config -> config
                .setSerialPort(current.serialPort())
                .setBaudRate(current.baudRate())
                .setDataBits(current.dataBits())
                .setStopBits(current.stopBits() == 2 ? 3 : 1)
                .setParity(switch (current.parity()) {
                    case NONE -> 0;
                    case EVEN -> 2;
                    case ODD -> 1;
                })
                .setExecutor(resources.executor()));
    }

    private void tcp(NettyClientTransportConfig.Builder config, ModbusSettings current) {
        // Persistent connect is turned off, so reconnects come from ensureConnected and its
        // backoff.
        config.setHostname(current.host())
                .setPort(current.port())
                .setConnectTimeout(current.connectTimeout())
                .setConnectPersistent(false)
                .setEventLoopGroup(resources.eventLoop())
                .setExecutor(resources.executor());
    }

    private void closeClient() {
        // The fields are cleared first, so nothing here uses the old client again even if its
        // disconnect fails or times out.
        var previous = client;
        client = null;
        rtuCapture = null;
        if (previous != null) {
            disconnectQuietly(previous);
        }
    }

    private static void disconnectQuietly(ModbusClient client) {
        try {
            // Bounded to one second, so a hung disconnect cannot stall the worker for long.
            client.disconnectAsync().toCompletableFuture().get(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException | java.util.concurrent.TimeoutException
                 | RuntimeException ignored) {
            /* closing a dead link can always fail */
        }
    }

    /** Unit ids on RTU lines must be 1..247; TCP accepts any unit id. */
    private static void checkUnit(int unit, ModbusSettings settings) {
        // Example: unit 0 or 248 is rejected in RTU and RTU-over-TCP modes, while unit 0 passes in
        // TCP mode.
        if (settings.mode() != ModbusSettings.Mode.TCP && (unit < 1 || unit > 247)) {
            throw new IllegalArgumentException("Unit must be 1..247 on RTU lines");
        }
    }

    private void updateHealth() {
        var current = settings;
        // A client only counts as connected when the connection is enabled and the client reports
        // itself connected.
        var connected = current.enabled() && client != null && client.isConnected();
        var reason = connected ? degradedReason(current) : null;
        health(!connected ? ConnectorProvider.Health.DISCONNECTED
                : reason == null ? ConnectorProvider.Health.CONNECTED : ConnectorProvider.Health.DEGRADED);
        degradedReason = reason;
    }

    /** Whether any poll group reads this range; runs on the worker, which owns {@code bySpan}. */
    private boolean isRead(Span span) {
        // A poisoned range that no monitor reads, such as one found by a one-shot read or left
        // behind by removed tags, does not degrade the link.
        for (var group : groups) {
            var entries = group.bySpan.get(span);
            if (entries != null && !entries.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Why a connected link is degraded: read ranges the device refuses (the lowest unit and start is
     * named, as configured, with a tag that reads it), then invalid addresses, then timeouts; null when
     * nothing applies.
     */
    private String degradedReason(ModbusSettings current) {
        var read = poison.keySet().stream().filter(this::isRead).toList();
        if (!read.isEmpty()) {
            // Naming the lowest unit, then the lowest start, keeps the message stable across
            // cycles instead of following hash-map order.
            var worst = read.stream().min(Comparator.comparing(Span::unit).thenComparing(Span::start)).orElseThrow();
            String tag = null;
            for (var group : groups) {
                var inSpan = group.bySpan.get(worst);
                if (inSpan != null && !inSpan.isEmpty()) {
                    tag = inSpan.get(0).address.id();
                    break;
                }
            }
            // Example: a span on unit 1 at wire start 99 with length 3 and address base 1 gives
            // first 100, so the text is the area prefix followed by :100..102 on unit 1; a length
            // of 1 drops the ..102 part.
            var first = worst.start() + current.addressBase();
            var range = worst.area().prefix() + ":" + first
                    + (worst.length() > 1 ? ".." + (first + worst.length() - 1) : "")
                    + " on unit " + worst.unit();
            return "The device refuses " + range + " as an illegal address"
                    + (tag == null ? "" : ", read by " + tag)
                    + (read.size() == 1 ? "" : " (and " + (read.size() - 1) + " more ranges)");
        }
        // Invalid addresses are only looked up in monitor groups, and the first one met is named.
        for (var group : groups) {
            for (var entry : group.entries.values()) {
                if (entry.parsed == null) {
                    return "Invalid address " + entry.address.id() + ": " + entry.error;
                }
            }
        }
        // Example: two unanswered requests in a row read as 2 requests in a row timed out; the
        // count goes back to 0 after any other answer.
        if (consecutiveTimeouts > 0) {
            return consecutiveTimeouts == 1 ? "A request timed out"
                    : consecutiveTimeouts + " requests in a row timed out";
        }
        return null;
    }

    /** The innermost cause's message on one line, at most 200 characters. */
    private static String describe(Throwable failure) {
        // Walks to the deepest cause and stops at a cause that refers to itself, so the loop
        // always ends.
        var root = failure;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        var message = root.getMessage();
        if (message == null || message.isBlank()) {
            // A cause with no message is described by its class name.
            message = root.getClass().getSimpleName();
        }
        message = message.replaceAll("\\s+", " ").strip();
        // Example: a 250-character message keeps its first 200 characters plus an ellipsis.
        return message.length() > 200 ? message.substring(0, 200) + "…" : message;
    }

    private void execute(Runnable task) {
        try {
            // The wrapper logs failures, which the executor would otherwise keep inside a future
            // that nobody reads.
            worker.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException exception) {
                    LOG.log(System.Logger.Level.WARNING,
                            "Modbus " + resourceId + ": task failed", exception);
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException rejected) {
            // After close the executor rejects work, so callers get UNAVAILABLE instead of a
            // silent drop.
            throw new Failure(Failure.Code.UNAVAILABLE, "Modbus connection closed");
        }
    }

    @Override
    public void close() {
        // Repeated calls return early.
        if (closed) {
            return;
        }
        closed = true;
        // Groups are stopped first, so no cycle is started again while the worker shuts down.
        for (var group : groups) {
            group.closeQuietly();
        }
        groups.clear();
        // shutdownNow interrupts a running task; send and ensureConnected turn that interrupt into
        // DISCONNECTED or a failed connect.
        worker.shutdownNow();
        try {
            worker.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The client is closed from the caller's thread only after the worker has stopped or the
        // wait has run out.
        closeClient();
        health(ConnectorProvider.Health.DISCONNECTED);
    }

    /** A range of one area on one unit, in wire offsets. */
    record Span(int unit, ModbusAddress.Area area, int start, int length) { }

    /**
     * One requested address, resolved against the settings when it is created: either parsed and
     * span are both set, or both are null and error holds the parse or unit message. last keeps
     * the last good value, and lastResult keeps the last emitted result, which emit uses to drop
     * repeats.
     */
    private static final class Entry {

        final ConnectorProvider.Address address;
        final ModbusAddress parsed;
        final Span span;
        final String error;
        TypedValue last;
        ConnectorProvider.ReadResult lastResult;

        Entry(ConnectorProvider.Address address, ModbusSettings settings) {
            this.address = address;
            ModbusAddress parsed = null;
            Span span = null;
            String error = null;
            try {
                // The span starts at the wire offset under the current address base, spans the
                // address's quantity, and uses the address's unit or the default one.
                var r = ModbusAddress.parse(address.id());
                var unit = r.unitOr(settings.unitId());
                checkUnit(unit, settings);
                parsed = r;
                span = new Span(unit, r.area(), r.wireOffset(settings.addressBase()), r.quantity());
            } catch (IllegalArgumentException e) {
                parsed = null;
                error = e.getMessage();
            }
            this.parsed = parsed;
            this.span = span;
            this.error = error;
        }
    }

    /** One monitor: one fixed rate, its own block plan. Its entries and plan are touched on the worker only. */
    final class PollGroup implements ConnectorProvider.Monitor {

        final Duration rate;
        final ConnectorProvider.Observer observer;
        /**
         * Keyed by the caller's address, so adding an address again keeps its entry and its last
         * values.
         */
        final Map<ConnectorProvider.Address, Entry> entries = new LinkedHashMap<>();
        /**
         * Blocks from the last replan; each block's items carry their Span as tag.
         */
        List<BlockPlanner.Block<Span>> plan = List.of();
        /**
         * Entries per span, rebuilt together with the plan; several tags at the same span share
         * one read.
         */
        Map<Span, List<Entry>> bySpan = Map.of();
        /**
         * Set by add, remove and reconfigure; it forces a replan on the next cycle.
         */
        boolean dirty = true;
        /**
         * -1 never matches a real poisonVersion, which starts at 0.
         */
        long plannedPoisonVersion = -1;
        /**
         * The last health told to the observer; it starts null, so the first cycle always reports
         * one.
         */
        ConnectorProvider.Health reported;
        /**
         * Volatile because it is assigned on the caller's thread after scheduling and read by
         * close.
         */
        volatile ScheduledFuture<?> task;
        volatile boolean groupClosed;

        PollGroup(Duration rate, ConnectorProvider.Observer observer) {
            this.rate = rate;
            this.observer = observer;
        }

        @Override
        public void add(List<ConnectorProvider.Address> addresses) {
            // Copied on the caller's thread, so later changes to the caller's list do not reach
            // the worker.
            var copy = List.copyOf(addresses);
            ModbusConnection.this.execute(() -> {
                addNow(copy);
                // Cycles at once, so new tags get values without waiting for the next tick.
                cycleSafely();
            });
        }

        @Override
        public void remove(List<ConnectorProvider.Address> addresses) {
            var copy = List.copyOf(addresses);
            ModbusConnection.this.execute(() -> {
                // No cycle runs here; the removed tags leave bySpan at the next replan.
                copy.forEach(entries::remove);
                dirty = true;
            });
        }

        @Override
        public void close() {
            closeQuietly();
        }

        void closeQuietly() {
            // The flag stops a cycle that is already queued; cancel(false) lets a running cycle
            // finish.
            groupClosed = true;
            var scheduled = task;
            if (scheduled != null) {
                scheduled.cancel(false);
            }
            ModbusConnection.this.groups.remove(this);
        }

        void addNow(List<ConnectorProvider.Address> addresses) {
            var current = ModbusConnection.this.settings;
            for (var address : addresses) {
                // Addresses already present are skipped.
                if (!entries.containsKey(address)) {
                    entries.put(address, new Entry(address, current));
                }
            }
            dirty = true;
        }

        void reconfigured() {
            var current = ModbusConnection.this.settings;
            // Rebuilding also drops last and lastResult, so the next values are emitted afresh.
            entries.replaceAll((address, entry) -> new Entry(address, current));
            dirty = true;
        }

        void cycleSafely() {
            // A cycle can still be dequeued after cancellation or close; this check turns it into
            // a no-op.
            if (groupClosed || ModbusConnection.this.closed) {
                return;
            }
            try {
                // Caught so that one bad cycle does not cancel the fixed-rate schedule.
                cycle();
            } catch (RuntimeException exception) {
                LOG.log(System.Logger.Level.WARNING,
                        "Modbus " + ModbusConnection.this.resourceId + ": poll cycle failed", exception);
            }
        }

        void cycle() {
            var current = ModbusConnection.this.settings;
            // One timestamp drives gap expiry; removing an expired gap bumps poisonVersion, so the
            // next plan may merge across that range again.
            var start = System.nanoTime();
            /* expired gaps stop bounding the plan */
            if (ModbusConnection.this.gaps.values().removeIf(due -> start - due >= 0)) {
                ModbusConnection.this.poisonVersion++;
            }
            // Replans when entries changed here or when any group changed poison or gaps, since
            // those maps are shared by the whole connection.
            if (dirty || plannedPoisonVersion != ModbusConnection.this.poisonVersion) {
                replan(current);
            }
            var changed = new java.util.ArrayList<ConnectorProvider.ReadResult>();
            /* invalid addresses get their verdict without touching the wire */
            for (var entry : entries.values()) {
                // Invalid entries are emitted every cycle, but emit drops repeats, so the observer
                // sees each one once.
                if (entry.parsed == null) {
                    emit(entry, null, new ModbusStatus(ModbusStatus.Kind.ADDRESS_INVALID, 0, entry.error), changed);
                }
            }
            var anyBad = false;
            /* a disconnected or disabled link stops the cycle; what is left takes that status */
            ModbusStatus stop = null;
            // Blocks are read strictly one after another; once the link is gone, the remaining
            // blocks get the stop status without any request.
            for (var block : plan) {
                if (stop != null) {
                    emitAll(block.items(), stop, changed);
                    continue;
                }
                var status = readBlock(block, changed);
                if (status.kind() != ModbusStatus.Kind.OK) {
                    anyBad = true;
                }
                if (status.kind() == ModbusStatus.Kind.DISCONNECTED || status.kind() == ModbusStatus.Kind.DISABLED) {
                    stop = status;
                }
            }
            /* poisoned ranges: probe once when due, otherwise report the cached verdict */
            var now = System.nanoTime();
            // Only this group's spans are probed here, so a poisoned range no group reads is never
            // re-probed by this loop.
            for (var range : bySpan.keySet()) {
                var due = ModbusConnection.this.poison.get(range);
                if (due == null) {
                    continue;
                }
                anyBad = true;
                // A stopped link skips the probe, and the probe reads exactly the span, not a
                // larger block.
                if (stop == null && now - due >= 0) {
                    var probe = ModbusConnection.this.send(range.unit(),
                            ModbusConnection.request(range.area(), range.start(), range.length()));
                    if (probe.status.kind() == ModbusStatus.Kind.OK) {
                        ModbusConnection.this.poison.remove(range);
                        ModbusConnection.this.poisonVersion++;
                        // The probe's reply starts at the span itself, so decoding uses offset 0.
                        decode(range, range.start(), probe.pdu, changed);
                    } else {
                        // Another illegal address pushes the next probe five minutes out; other
                        // failures leave the due time as it is, so the next cycle probes again.
                        if (probe.status.isIllegalAddress()) {
                            ModbusConnection.this.poison.put(range,
                                    now + ModbusConnection.POISON_REPROBE.toNanos());
                        }
                        emitSpan(range, probe.status, changed);
                    }
                } else {
                    // Between probes the span reports exception 2 with a note, and emit keeps the
                    // last good value under that status.
                    emitSpan(range, stop != null ? stop
                            : new ModbusStatus(ModbusStatus.Kind.EXCEPTION, 2, "Illegal address (cached; re-probing)"),
                            changed);
                }
            }
            updateHealth();
            // One-shot reads stop here, after the health has been updated.
            if (observer == null) {
                return;
            }
            if (!changed.isEmpty()) {
                observer.values(List.copyOf(changed));
            }
            // Per-group health: while the link is connected, any failed block, poisoned span or
            // invalid address in this group makes it DEGRADED.
            var connected = current.enabled()
                    && ModbusConnection.this.client != null && ModbusConnection.this.client.isConnected();
            var derived = !connected ? ConnectorProvider.Health.DISCONNECTED
                    : anyBad || entries.values().stream().anyMatch(entry -> entry.parsed == null)
                    ? ConnectorProvider.Health.DEGRADED : ConnectorProvider.Health.CONNECTED;
            // Only changes are reported to the observer.
            if (derived != reported) {
                reported = derived;
                observer.health(derived);
            }
        }

        private void replan(ModbusSettings current) {
            /* group the entries by their span */
            var spans = new LinkedHashMap<Span, List<Entry>>();
            // Tags with the same span share one list, so one read feeds them all.
            for (var entry : entries.values()) {
                if (entry.span != null) {
                    spans.computeIfAbsent(entry.span, key -> new java.util.ArrayList<>()).add(entry);
                }
            }
            var items = new java.util.ArrayList<BlockPlanner.Item<Span>>();
            for (var range : spans.keySet()) {
                /* poisoned spans are only probed, never planned */
                if (!ModbusConnection.this.poison.containsKey(range)) {
                    items.add(ModbusConnection.item(range));
                }
            }
            /* poisoned ranges bound the blocks: reads go around the known-bad ranges */
            var barriers = new java.util.ArrayList<BlockPlanner.Item<Span>>();
            // Barriers come from every poisoned range and gap on the connection, not only this
            // group's, and go to BlockPlanner.plan together with the settings' limits.
            for (var range : ModbusConnection.this.poison.keySet()) {
                barriers.add(ModbusConnection.item(range));
            }
            /* unread gaps bound them too */
            for (var range : ModbusConnection.this.gaps.keySet()) {
                barriers.add(ModbusConnection.item(range));
            }
            bySpan = spans;
            plan = BlockPlanner.plan(items, current.limits(), barriers);
            dirty = false;
            // Recording the version this plan was built for means any later change anywhere
            // triggers the next replan.
            plannedPoisonVersion = ModbusConnection.this.poisonVersion;
        }

        /** Reads one block; bisects illegal ranges until every covered tag has a verdict. First failure returned. */
        private ModbusStatus readBlock(BlockPlanner.Block<Span> block, List<ConnectorProvider.ReadResult> changed) {
            // One request covers the whole block; on OK every item is decoded from the same reply
            // at its own offset.
            var outcome = ModbusConnection.this.send(block.unit(),
                    ModbusConnection.request(block.area(), block.start(), block.length()));
            if (outcome.status.kind() == ModbusStatus.Kind.OK) {
                for (var entry : block.items()) {
                    decode(entry.tag(), block.start(), outcome.pdu, changed);
                }
                return ModbusStatus.OK;
            }
            // Only an illegal address leads to splitting; every other failure marks all items in
            // the block with that status.
            if (outcome.status.isIllegalAddress()) {
                if (block.items().size() == 1) {
                    /* a single range: poison it until the next probe is due */
                    var range = block.items().get(0).tag();
                    ModbusConnection.this.poison.put(range,
                            System.nanoTime() + ModbusConnection.POISON_REPROBE.toNanos());
                    ModbusConnection.this.poisonVersion++;
                    emitSpan(range, outcome.status, changed);
                    return outcome.status;
                }
                /* split the block; when both halves read, the unread range between them is remembered as a gap until the next probe time */
                var halves = BlockPlanner.bisect(block.items());
                var low = BlockPlanner.cover(halves.get(0));
                var high = BlockPlanner.cover(halves.get(1));
                var lowStatus = readBlock(low, changed);
                /* a dead link ends it: the upper half takes the same status */
                if (lowStatus.kind() == ModbusStatus.Kind.DISCONNECTED || lowStatus.kind() == ModbusStatus.Kind.DISABLED) {
                    emitAll(high.items(), lowStatus, changed);
                    return lowStatus;
                }
                var highStatus = readBlock(high, changed);
                // Example: if the low half covers 0..1 and the high half starts at 5, gapStart is
                // 2, and a gap of length 3 over 2..4 is kept until the reprobe time, so later
                // plans stop merging across it.
                var gapStart = low.start() + low.length();
                if (lowStatus.kind() == ModbusStatus.Kind.OK && highStatus.kind() == ModbusStatus.Kind.OK
                        && high.start() > gapStart) {
                    ModbusConnection.this.gaps.put(new Span(block.unit(), block.area(), gapStart,
                            high.start() - gapStart), System.nanoTime() + ModbusConnection.POISON_REPROBE.toNanos());
                    ModbusConnection.this.poisonVersion++;
                }
                // The first failure wins: the low half's status, unless that half read fine.
                return lowStatus.kind() != ModbusStatus.Kind.OK ? lowStatus : highStatus;
            }
            emitAll(block.items(), outcome.status, changed);
            return outcome.status;
        }

        private void decode(Span block, int blockStart, ModbusResponsePdu pdu,
                            List<ConnectorProvider.ReadResult> changed) {
            // The parameter named block is the span whose entries are decoded, and blockStart is
            // where the reply begins; a span at 103 in a reply that starts at 100 is read at
            // offset 3.
            for (var entry : bySpan.getOrDefault(block, List.of())) {
                TypedValue raw;
                try {
                    raw = switch (pdu) {
                        case ReadCoilsResponse response ->
                                RegisterCodec.decodeBit(response.coils(), block.start() - blockStart);
                        case ReadDiscreteInputsResponse response ->
                                RegisterCodec.decodeBit(response.inputs(), block.start() - blockStart);
                        case ReadHoldingRegistersResponse response ->
                                RegisterCodec.decode(entry.parsed, response.registers(), block.start() - blockStart);
                        case ReadInputRegistersResponse response ->
                                RegisterCodec.decode(entry.parsed, response.registers(), block.start() - blockStart);
                        default -> throw new RegisterCodec.ConversionException("Unexpected response");
                    };
                    // The raw value is then converted to the type the address asked for; if either
                    // step fails, only this entry gets TYPE_MISMATCH.
                    raw = RegisterCodec.convert(raw, entry.address.type());
                } catch (RegisterCodec.ConversionException e) {
                    emit(entry, null, new ModbusStatus(ModbusStatus.Kind.TYPE_MISMATCH, 0, e.getMessage()), changed);
                    continue;
                }
                emit(entry, raw, ModbusStatus.OK, changed);
            }
        }

        private void emitAll(List<BlockPlanner.Item<Span>> items, ModbusStatus status,
                             List<ConnectorProvider.ReadResult> changed) {
            for (var item : items) {
                emitSpan(item.tag(), status, changed);
            }
        }

        private void emitSpan(Span block, ModbusStatus status, List<ConnectorProvider.ReadResult> changed) {
            for (var entry : bySpan.getOrDefault(block, List.of())) {
                emit(entry, null, status, changed);
            }
        }

        private void emit(Entry entry, TypedValue value, ModbusStatus status,
                          List<ConnectorProvider.ReadResult> changed) {
            var fresh = status.kind() == ModbusStatus.Kind.OK;
            // A failure keeps the last good value, or MISSING if there never was one, so consumers
            // see a stale value with a bad quality.
            var data = fresh ? value : entry.last != null ? entry.last
                    : new TypedValue(TypedValue.Kind.MISSING, null);
            var quality = Quality.of(status.readQuality(), status.diagnostic(), status.providerStatus());
            /* an unchanged value with an unchanged quality is not emitted again */
            var previous = entry.lastResult;
            // Example: a span that times out every cycle emits one STALE sample on the first
            // timeout, and none after that until the value or the quality changes.
            if (previous != null && previous.sample().value().equals(data)
                    && previous.sample().quality().equals(quality)) {
                return;
            }
            // Only fresh data becomes the last good value.
            if (fresh) {
                entry.last = data;
            }
            // Every emitted sample takes the next sequence number under this connection's epoch
            // and carries the settings revision in hex.
            var sample = new Sample(entry.address.signalId(), data, quality, null, java.time.Instant.now(),
                    new Sample.Origin(ModbusConnection.this.resourceId, ModbusConnection.this.epoch,
                            java.math.BigInteger.valueOf(ModbusConnection.this.sequence.getAndIncrement())),
                    ModbusConnection.this.revision.hex());
            var result = new ConnectorProvider.ReadResult(entry.address, sample,
                    fresh ? ConnectorProvider.Freshness.FRESH : ConnectorProvider.Freshness.STALE, null);
            entry.lastResult = result;
            changed.add(result);
        }
    }

    /**
     * The span also serves as the item's tag, so the planned blocks lead back to bySpan.
     */
    private static BlockPlanner.Item<Span> item(Span span) {
        return new BlockPlanner.Item<>(span.unit(), span.area(), span.start(), span.length(), span);
    }

    private static ModbusRequestPdu request(ModbusAddress.Area area, int start, int count) {
        // Maps each area to its Modbus read function: coils 0x01, discrete inputs 0x02, holding
        // registers 0x03, input registers 0x04.
        return switch (area) {
            case COIL -> new ReadCoilsRequest(start, count);
            case DISCRETE_INPUT -> new ReadDiscreteInputsRequest(start, count);
            case HOLDING_REGISTER -> new ReadHoldingRegistersRequest(start, count);
            case INPUT_REGISTER -> new ReadInputRegistersRequest(start, count);
        };
    }
}
