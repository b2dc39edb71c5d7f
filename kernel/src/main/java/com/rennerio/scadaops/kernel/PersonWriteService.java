/*
 * Implements PersonWrites by forwarding a module's writes for a user to a bound Gate, asking a
 * bound Check whether the user may write a signal, and reporting refusals to a bound Recorder. The
 * three collaborators sit in volatile fields that can be bound at any time. Each method reads its
 * field once, so it uses one consistent value. Until a gate is bound, write fails with
 * UNAVAILABLE. Until a check is bound, mayWrite refuses everything. Results come back in request
 * order, paired by position with the commands the gate returns.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.signals.PersonWrites;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The gateway's {@link PersonWrites} implementation: writes a module makes on
 * a user's behalf, submitted through the command gate.
 */
public final class PersonWriteService implements PersonWrites {
    /** The service key this implementation is offered under. */
    public static final ServiceKey<PersonWrites> KEY = new ServiceKey<>(
            PersonWrites.SERVICE, PersonWrites.class, PersonWrites.WRITE_AS_USER);

    /**
     * The digest is computed over the UTF-8 bytes of the JSON text "{}", and WRITE_AS_USER is the
     * only capability declared.
     */
    public static final ExtensionDescriptor DESCRIPTOR = new ExtensionDescriptor(
            PersonWrites.SERVICE, PersonWrites.FAMILY, "1.0",
            CanonicalJson.sha256("{}".getBytes(StandardCharsets.UTF_8)),
            Set.of(PersonWrites.WRITE_AS_USER));

    /** The gateway's command pipeline. */
    @FunctionalInterface public interface Gate {
        /**
         * write pairs the returned list with the requests by index, so the gate must return at
         * least one command per request, in the same order.
         */
        List<CommandStore.Command> submit(UUID userId, String channel,
                                          List<Commands.Request> requests);
    }

    /** Records a refused write on the caller's behalf. */
    @FunctionalInterface public interface Recorder {
        void refused(Invocation invocation, UUID actorId,
                     Map<String, String> details);
    }

    /** Decides whether a user may write a signal. */
    @FunctionalInterface public interface Check {
        boolean mayWrite(UUID userId, SignalProvider.SignalId signal);
    }

    /**
     * Volatile, so a bind on one thread is seen by calls on other threads without locking.
     */
    private volatile Gate gate;
    private volatile Check check;
    private volatile Recorder recorder;

    /**
     * Replaces only the gate and leaves any bound check as it was.
     */
    public void bind(Gate gate) {
        this.gate = gate;
    }

    public void recorder(Recorder recorder) {
        this.recorder = recorder;
    }

    /** Records a refused write, if a recorder is bound and there is an invocation. */
    public void refused(Invocation invocation,
                        String channel, String account, UUID userId,
                        String path, String reason) {
        Recorder current = recorder;
        if (current == null || invocation == null) return;
        Map<String, String> details = new LinkedHashMap<>();
        // Each call records one refused write, so the count is always "1".
        details.put("signalCount", "1");
        put(details, "channel", channel);
        put(details, "account", account);
        put(details, "path", path);
        put(details, "reason", reason);
        if (userId != null) details.put("userId", userId.toString());
        // When no user is given, the refusal is charged to the invocation's own actor.
        current.refused(invocation, userId == null ? invocation.actorId() : userId, details);
    }

    private static void put(Map<String, String> details, String key, String value) {
        if (value == null || value.isBlank()) return;
        String text = value.strip();
        // Values are stripped and capped at 200 characters. A 250-character value is kept as its
        // first 199 characters plus an ellipsis, which makes 200, and a value of 200 characters or
        // fewer is kept whole.
        details.put(key, text.length() <= 200 ? text : text.substring(0, 199) + "…");
    }

    /**
     * Sets the check and the gate together. A caller between the two writes can still see the new
     * check with the old gate.
     */
    public void bind(Gate gate, Check check) {
        this.check = check;
        this.gate = gate;
    }

    @Override
    public boolean mayWrite(Invocation invocation, UUID userId, SignalProvider.SignalId signal) {
        Check current = check;
        // Refuses with no user, no signal or no bound check, so nothing is permitted by default.
        if (userId == null || signal == null || current == null) return false;
        try {
            return current.mayWrite(userId, signal);
        } catch (RuntimeException refused) {
            // A check that fails refuses the write.
            return false;
        }
    }

    @Override
    public List<SignalProvider.WriteResult> write(Invocation invocation, UUID userId, String channel,
                                                  List<SignalProvider.WriteRequest> requests) {
        if (userId == null) throw new Failure(Failure.Code.PERMISSION_DENIED,
                "No user to write as");
        // The length is measured before stripping, so surrounding spaces count toward the 200
        // limit, but the stripped text is what the gate receives.
        if (channel == null || channel.isBlank() || channel.length() > 200) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "channel must be 1 to 200 characters");
        }
        Gate current = gate;
        if (current == null) {
            throw new Failure(Failure.Code.UNAVAILABLE, "The command service is not running here");
        }
        List<Commands.Request> items = new ArrayList<>();
        // Builds one command request per write, in order, which the positional pairing below
        // depends on.
        for (SignalProvider.WriteRequest write : requests) items.add(Commands.Request.module(write));
        List<CommandStore.Command> commands = current.submit(userId, channel.strip(), items);
        List<SignalProvider.WriteResult> out = new ArrayList<>();
        for (int n = 0; n < requests.size(); n++) {
            // A gate that returns fewer commands than there were requests causes an
            // IndexOutOfBoundsException here, after it has already accepted the submission.
            out.add(result(requests.get(n).id(), commands.get(n)));
        }
        return List.copyOf(out);
    }

    /** A command held for approval is reported as accepted and pending approval. */
    static SignalProvider.WriteResult result(SignalProvider.SignalId id, CommandStore.Command command) {
        // A held command is reported as ACCEPTED with GOOD quality, carrying "PENDING_APPROVAL"
        // and the command id so the caller can track it. Every other state is mapped by
        // CommandModuleWrites.result.
        return command.state() == CommandStore.State.PENDING_APPROVAL
                ? new SignalProvider.WriteResult(id, SignalProvider.WriteStatus.ACCEPTED,
                QualityCode.GOOD, null,
                "PENDING_APPROVAL", command.id())
                : CommandModuleWrites.result(id, command);
    }
}
