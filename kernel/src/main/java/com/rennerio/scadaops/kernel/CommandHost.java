package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The {@code Commands.Host} backed by the live {@link WebBackend}: the clock, the authorisation
 * authority, the device reads and writes and the history come from there, while the stores, the
 * policies and the audit sink are supplied.
 */
final class CommandHost implements Commands.Host {

    private static final System.Logger LOG = System.getLogger(CommandHost.class.getName());

    private final WebBackend backend;

    private final Supplier<CommandStore> store;

    private final Supplier<CommandPolicies> policies;

    private final AuditSink audit;

    CommandHost(
            WebBackend backend,
            Supplier<CommandStore> store,
            Supplier<CommandPolicies> policies,
            AuditSink audit
    ) {
        this.backend = backend;
        this.store = store;
        this.policies = policies;
        this.audit = audit;
    }

    @Override
    public Clock clock() {
        return backend.clock();
    }

    @Override
    public CommandStore store() {
        return store.get();
    }

    @Override
    public CommandPolicies policies() {
        return policies.get();
    }

    @Override
    public void authorize(Invocation invocation, NamespacedId permission, UUID resource) {
        backend.authorizeResource(invocation, permission, resource);
    }

    @Override
    public void authorizeSome(Invocation invocation, NamespacedId permission) {
        backend.authority().authorizeSome(invocation, "com.rennerio.scadaops.gateway", permission);
    }

    @Override
    public void authorizeModule(
            Invocation invocation,
            String module,
            NamespacedId permission,
            UUID resource
    ) {
        backend.authority().authorize(invocation, module, permission, resource);
    }

    @Override
    public Invocation onBehalf(Invocation module) {
        Duration left = Duration.between(backend.clock().instant(), module.deadline());
        Duration timeout = left.compareTo(Commands.DISPATCH_DEADLINE) < 0 ? left : Commands.DISPATCH_DEADLINE;
        if (timeout.isNegative() || timeout.isZero()) {
            throw new Failure(Failure.Code.TIMEOUT, "Invocation expired");
        }
        return backend.commandInvocation(timeout, module.correlationId());
    }

    @Override
    public void simulated(Invocation requester, String origin) {
        backend.simulations().attribute(requester.correlationId(), origin, requester.actorId());
    }

    @Override
    public String username(UUID user) {
        if (user == null) {
            return "";
        }
        try {
            return backend.user(user).map(UserDirectory.User::username).orElse(user.toString());
        } catch (Failure x) {
            /* The requester's id stands in for a name that cannot be read. */
            LOG.log(System.Logger.Level.DEBUG, "Name of a requester not read", x);
            return user.toString();
        }
    }

    @Override
    public Set<UUID> roles(UUID user) {
        try {
            return backend.heldRoles(user);
        } catch (Failure x) {
            LOG.log(System.Logger.Level.WARNING, "Roles of an approver not read", x);
            /* An approver whose roles cannot be read holds none. */
            return Set.of();
        }
    }

    @Override
    public String roleName(UUID role) {
        return backend.access().snapshot().roleName(role);
    }

    @Override
    public CommandStore.Observed read(Invocation invocation, UUID signal) {
        WebBackend.SignalRead read = backend.readOne(invocation, signal);
        if (read.error() != null) {
            throw new Failure(read.error(), "The signal could not be read");
        }
        SignalProvider.ReadResult result = read.result();
        if (result.sample() == null) {
            throw new Failure(result.error(), "The signal could not be read");
        }
        return observed(result.sample());
    }

    static CommandStore.Observed observed(Sample sample) {
        Instant time = sample.sourceTime() != null ? sample.sourceTime() : sample.receiveTime();
        String value = WireJson.typed(sample.value()).toString();
        return new CommandStore.Observed(value, sample.quality().code(), time);
    }

    @Override
    public Optional<Commands.Target> resolve(Invocation invocation, UUID signal) {
        List<SignalDescriptor> found = List.of();
        try {
            found = backend.features().describe(backend.catalogLookup(), List.of(signal));
        } catch (Failure x) {
            /* An unavailable, unsupported or missing catalogue entry falls back to the device
             * registry below; any other failure propagates. */
            if (x.code() != Failure.Code.UNAVAILABLE && x.code() != Failure.Code.UNSUPPORTED
                    && x.code() != Failure.Code.NOT_FOUND) {
                throw x;
            }
        }
        if (!found.isEmpty()) {
            return Optional.of(target(found.getFirst()));
        }
        UUID provider = backend.providersOf(List.of(signal)).get(signal);
        if (provider == null) {
            return Optional.empty();
        }
        /* Known to a device but not to the catalogue: a target without path, type or unit. */
        return Optional.of(new Commands.Target(
                signal, provider, "", TypedValue.Kind.MISSING, null, true, false));
    }

    @Override
    public String runtimeRefusal() {
        return backend.trialRuntimeRefusal();
    }

    @Override
    public String entitlementRefusal(Commands.Target target) {
        return backend.entitlementAdmission(target.signal());
    }

    @Override
    public boolean entitlementsRestrict() {
        return backend.entitlements().admissionRestricted();
    }

    static Commands.Target target(SignalDescriptor d) {
        boolean history = d.history() != null && d.history().enabled();
        return new Commands.Target(d.signalId(), d.providerId(), d.path(), d.type(), d.unit(),
                d.writable(), history, d.writeLimits(), d.security());
    }

    @Override
    public void audit(Invocation invocation, NamespacedId action, String outcome, Map<String, String> details) {
        audit.record(invocation, action, outcome, details);
    }

    @Override
    public AuditLevel auditLevel() {
        return backend.auditLevel();
    }

    @Override
    public boolean byKey(Invocation invocation) {
        return backend.authority().byKey(invocation);
    }

    @Override
    public void auditAll(List<AuditSink.Entry> entries) {
        audit.recordAll(entries);
    }

    @Override
    public Commands.Authority open(UUID user, Instant deadline) {
        Duration lifetime = Duration.between(backend.clock().instant(), deadline).plus(Duration.ofSeconds(30));
        SessionAuthority.Session session = backend.authority().keySession(user, lifetime);
        try {
            SessionAuthority.Call call =
                    session.bind(UUID.randomUUID(), deadline, () -> false);
            return new Commands.Authority() {
                @Override
                public Invocation invocation() {
                    return call.invocation();
                }

                @Override
                public void close() {
                    try {
                        call.close();
                    } finally {
                        session.close();
                    }
                }
            };
        } catch (RuntimeException x) {
            session.close();
            throw x;
        }
    }

    @Override
    public boolean fenceOpen() {
        return ActuationFence.open();
    }

    @Override
    public Commands.Outcome write(Invocation invocation, Commands.Target target, TypedValue value) {
        List<Commands.Outcome> outcomes =
                outcomes(() -> List.of(backend.writeOne(invocation, target.signal(), value)));
        return outcomes.getFirst();
    }

    /**
     * Runs device writes under the write guard and applies the guard's refusal to each outcome.
     */
    static List<Commands.Outcome> outcomes(
            Supplier<List<WebBackend.SignalWriteOutcome>> write
    ) {
        DeviceWriteGuard.Noted<List<WebBackend.SignalWriteOutcome>> noted =
                DeviceWriteGuard.noting(write);
        String refusal = noted.refusal();
        return noted.value().stream()
                .map(r -> Commands.refused(
                        Commands.outcome(r.status(), r.code(), r.error()), refusal))
                .toList();
    }

    @Override
    public List<Commands.Outcome> writeAll(
            Invocation invocation,
            UUID provider,
            List<Commands.Target> targets,
            List<TypedValue> values
    ) {
        List<UUID> signals = targets.stream().map(Commands.Target::signal).toList();
        return outcomes(() -> backend.writeMany(invocation, provider, signals, values));
    }

    @Override
    public Commands.Outcome admit(
            Invocation invocation,
            Commands.Target target,
            TypedValue value,
            Quality.Severity quality,
            Instant timestamp,
            UUID eventId
    ) {
        HistoryProvider.Point point =
                point(target, value, quality, timestamp, eventId, backend.clock().instant());
        HistoryProvider.Receipt receipt = backend.admitHistory(invocation, target, point);
        String message = receipt.admitted() > 0 ? "Stored in history" : "History already held this point";
        return new Commands.Outcome(
                CommandStore.State.CONFIRMED, null, QualityCode.GOOD.name(), message);
    }

    static HistoryProvider.Point point(
            Commands.Target target,
            TypedValue value,
            Quality.Severity quality,
            Instant timestamp,
            UUID eventId,
            Instant now
    ) {
        Digest revision = metadataRevision(target.type(), target.unit());
        UUID provider = target.providerId() == null ? target.signal() : target.providerId();
        Sample sample = new Sample(
                target.signal(),
                value,
                Quality.of(QualityCode.generic(quality), null, null),
                timestamp,
                now,
                new Sample.Origin(provider, eventId, BigInteger.ZERO),
                revision.hex());
        return new HistoryProvider.Point(
                eventId, sample, new HistoryProvider.Metadata(revision, target.type(), target.unit()));
    }

    static Digest metadataRevision(TypedValue.Kind type, String unit) {
        String text = type.name() + '\0' + (unit == null ? "\u0001" : unit);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return new Digest(HexFormat.of().formatHex(hash));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    @Override
    public Invocation system() {
        return backend.hostInvocation(Commands.DISPATCH, Duration.ofSeconds(30));
    }
}
