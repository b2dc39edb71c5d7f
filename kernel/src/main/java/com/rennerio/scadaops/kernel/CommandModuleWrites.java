/*
 * Bridges module write requests to the command pipeline. Each write becomes a module command
 * request, and the whole batch is submitted in one call to the current Commands. Each resulting
 * stored command is then mapped back to a write result carrying a status, a quality code, an
 * optional failure code, a detail text and the command id.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Turns module write requests into commands and the commands back into module-facing results. */
final class CommandModuleWrites implements ModuleWrites {

    /**
     * Looked up on every write call, so each batch goes to whatever Commands the supplier yields
     * at that moment.
     */
    private final Supplier<Commands> commands;

    CommandModuleWrites(Supplier<Commands> commands) {
        this.commands = commands;
    }

    @Override
    public List<SignalProvider.WriteResult> write(
            String module,
            Invocation invocation,
            List<SignalProvider.WriteRequest> writes
    ) {
        List<Commands.Request> requests = new ArrayList<>();
        for (SignalProvider.WriteRequest write : writes) {
            requests.add(Commands.Request.module(write));
        }
        List<Commands.Submitted> submitted = commands.get().submitModule(invocation, module, requests);
        List<SignalProvider.WriteResult> results = new ArrayList<>();
        // Results are paired with writes by index, so submitModule must return one entry per
        // request, in request order; a shorter list throws IndexOutOfBoundsException.
        for (int n = 0; n < writes.size(); n++) {
            results.add(result(writes.get(n).id(), submitted.get(n).command()));
        }
        return List.copyOf(results);
    }

    static SignalProvider.WriteResult result(
            SignalProvider.SignalId id,
            CommandStore.Command command
    ) {
        SignalProvider.WriteStatus status = status(command);
        QualityCode code = qualityCode(command);
        // A non-null error must be the name of a Failure.Code constant, since valueOf throws
        // IllegalArgumentException for any other text.
        var error = Commands.error(command);
        return new SignalProvider.WriteResult(
                id,
                status,
                code,
                error == null ? null : Failure.Code.valueOf(error),
                detail(command),
                command.id());
    }

    static String detail(CommandStore.Command command) {
        return Commands.detail(command);
    }

    private static SignalProvider.WriteStatus status(CommandStore.Command command) {
        return switch (command.state()) {
            case CONFIRMED -> SignalProvider.WriteStatus.CONFIRMED;
            case ACCEPTED -> SignalProvider.WriteStatus.ACCEPTED;
            case INDETERMINATE -> SignalProvider.WriteStatus.INDETERMINATE;
            // Any state other than these three is reported to the module as rejected.
            default -> SignalProvider.WriteStatus.REJECTED;
        };
    }

    private static QualityCode qualityCode(CommandStore.Command command) {
        String quality = Commands.quality(command);
        // A missing or unrecognised quality name both fall back to BAD_WRITE_REJECTED, so the
        // result always carries a code.
        if (quality == null) {
            return QualityCode.BAD_WRITE_REJECTED;
        }
        try {
            return QualityCode.valueOf(quality);
        } catch (IllegalArgumentException x) {
            return QualityCode.BAD_WRITE_REJECTED;
        }
    }
}
