/*
 * Executes peer writes to signals once per command id and serves their stored outcomes. write
 * validates the commandId and 1 to 256 typed items, then claims the peer and key in the PeerStore;
 * only a fresh claim goes on to perform. perform checks the deadline, resolves each signal, sets
 * aside items whose provider is not writable, and submits the rest as one batch through the
 * Submitter. Each item gets one JSON outcome in request order, and the whole array is settled in
 * the store as text, where retries and status read it back. The store, clock and submitter are
 * injected, so this logic runs without a backend.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.CommandStore;
import com.rennerio.scadaops.kernel.Commands;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.network.NetworkException;
import com.rennerio.scadaops.kernel.network.PeerStore;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * {@code signals.write} and {@code commands.status}.
 *
 * <p>Peer and command id identify the write, so only the first executes;
 * a retry replays the stored per-item outcome rather than dispatching
 * again. Each signal is resolved to its provider and the remaining items
 * are submitted as one batch under the peer-scoped writer role. The
 * per-item outcome is stored and is what {@code commands.status} returns.
 */
final class NetworkWrites {

    private static final System.Logger LOG = System.getLogger(NetworkWrites.class.getName());

    /**
     * Both suppliers are read on each call, so every write or status uses the store and clock of
     * that moment.
     */
    private final Supplier<PeerStore> store;
    private final Supplier<Instant> clock;
    private final Submitter submitter;

    NetworkWrites(Supplier<PeerStore> store, Supplier<Instant> clock, Submitter submitter) {
        this.store = store;
        this.clock = clock;
        this.submitter = submitter;
    }

    static NetworkWrites of(WebBackend backend) {
        // The production submitter tags every batch with the NETWORK source and passes the reason
        // it is given.
        return new NetworkWrites(() -> backend.network().store(),
                () -> backend.clock().instant(),
                (invocation, requests, reason) -> backend.commands()
                        .submit(invocation, CommandStore.Source.NETWORK, requests, reason, null));
    }

    @FunctionalInterface
    interface Submitter {
        List<Commands.Submitted> submit(Invocation invocation, List<Commands.Request> requests,
                String reason);
    }

    /** One resolved write item. */
    private record Item(UUID signal, TypedValue value) {}

    JsonNode write(PeerAccess access, JsonNode args) {
        // Arguments are validated before the claim, so a malformed request leaves no record in the
        // store.
        String key = commandId(args);
        List<Item> items = items(args);
        UUID peer = access.served().peer().id();
        PeerStore store = this.store.get();
        // The claim is keyed by peer and command id, so two peers may use the same id without
        // colliding.
        PeerStore.Claim claim = store.claim(peer, key, clock.get());
        // A repeated key never dispatches again. It gets the settled outcome, or an
        // all-INDETERMINATE answer while the first attempt is unsettled.
        if (!claim.fresh()) {
            return stored(claim, items);
        }
        ArrayNode outcome;
        try {
            // Only RuntimeExceptions are caught; in that case the claim is still settled, with
            // every item INDETERMINATE.
            outcome = perform(access, args, items);
        } catch (RuntimeException ex) {
            // The stored indeterminate outcome is what a retry gets back.
            LOG.log(System.Logger.Level.ERROR, "Network write " + key + " failed", ex);
            outcome = all(items, "INDETERMINATE", "The write failed on the serving gateway", null);
        }
        // Stored as JSON text; status and retries parse it back.
        store.settle(peer, key, outcome.toString());
        return outcome;
    }

    JsonNode status(PeerAccess access, JsonNode args) {
        String key = commandId(args);
        // Looked up by the same peer and key: an unknown key is NOT_FOUND, and a claimed but
        // unsettled one is UNAVAILABLE.
        PeerStore.Claim claim = store.get()
                .write(access.served().peer().id(), key)
                .orElseThrow(() -> new NetworkException(NetworkException.Code.NOT_FOUND,
                        "No write with this command id"));
        if (claim.outcome() == null) {
            throw new NetworkException(NetworkException.Code.UNAVAILABLE,
                    "The write is still in progress");
        }
        return parse(claim.outcome());
    }

    private ArrayNode perform(PeerAccess access, JsonNode args, List<Item> items) {
        // A missing timeoutMs reads as 0, and zero or a negative value disables the deadline
        // check.
        long timeoutMs = args.path("timeoutMs").asLong(0);
        Instant now = clock.get();
        // A timeoutMs shorter than the time already spent since the request
        // was received is a lapsed deadline: expired before any dispatch.
        if (timeoutMs > 0 && now.isAfter(access.served().received().plusMillis(timeoutMs))) {
            // Example: received at t with timeoutMs 500 and checked at t + 600 ms, every item
            // answers EXPIRED without being resolved.
            return all(items, "EXPIRED", "The write's deadline passed before dispatch", null);
        }
        ArrayNode out = WireJson.array();
        // One outcome per request position, so the answer keeps request order even though only
        // some items are submitted.
        ObjectNode[] slots = new ObjectNode[items.size()];
        List<Integer> submit = new ArrayList<>();
        // All signals are resolved in one call; repeated ids get the same resolution.
        Map<UUID, Object> resolved = access.resolve(
                items.stream().map(Item::signal).toList());
        for (int n = 0; n < items.size(); n++) {
            Object provider = resolved.get(items.get(n).signal());
            if (provider instanceof NetworkException.Code code) {
                // A NOT_FOUND resolution answers REJECTED with "No such signal"; any other code
                // answers DENIED.
                slots[n] = item(items.get(n).signal(), denied(code), message(code), null, null);
            } else if (!access.access((UUID) provider).writes()) {
                slots[n] = item(items.get(n).signal(), "DENIED",
                        "The provider is read only for this peer", null, null);
            } else {
                submit.add(n);
            }
        }
        // Example: of four items, item 1 is unknown, so submit is [0, 2, 3]; the batch fills slots
        // 0, 2 and 3, and slot 1 keeps its REJECTED entry.
        if (!submit.isEmpty()) {
            submit(access, items, submit, slots);
        }
        for (ObjectNode slot : slots) {
            out.add(slot);
        }
        return out;
    }

    /**
     * Submits the surviving items as one batch. When the submission fails,
     * every item of the batch answers {@code DENIED} or {@code REJECTED}
     * with the failure's message.
     */
    private void submit(PeerAccess access, List<Item> items, List<Integer> indexes,
            ObjectNode[] slots) {
        List<Commands.Request> requests = new ArrayList<>();
        for (int index : indexes) {
            requests.add(Commands.Request.value(items.get(index).signal(),
                    items.get(index).value()));
        }
        List<Commands.Submitted> submitted;
        try {
            // The batch runs as the peer-scoped writer, with the access label as its reason.
            submitted = submitter.submit(access.writer(), requests, access.label());
        } catch (Failure failure) {
            // A Failure fails the whole batch: PERMISSION_DENIED maps to DENIED and any other code
            // to REJECTED, with one shared message. Other exceptions propagate to write.
            String status = failure.code() == Failure.Code.PERMISSION_DENIED ? "DENIED"
                    : "REJECTED";
            for (int index : indexes) {
                slots[index] = item(items.get(index).signal(), status, failure.getMessage(),
                        null, null);
            }
            return;
        }
        for (int n = 0; n < indexes.size(); n++) {
            // The n-th submitted answer goes to the slot of the n-th surviving index, so answers
            // are matched to items by position.
            slots[indexes.get(n)] = outcome(submitted.get(n));
        }
    }

    private static ObjectNode outcome(Commands.Submitted submitted) {
        CommandStore.Command command = submitted.command();
        String code = Commands.detail(command);
        String message = command.message();
        // Code "X" with message "m" gives "X: m"; when only one of them is present it is used
        // alone, and with neither the detail stays null.
        String detail = code == null ? message
                : message == null ? code : code + ": " + message;
        // A command id is reported only when the submission was stored; otherwise remoteCommandId
        // is null.
        return item(command.signal(), status(command.state(), command.code()), detail,
                Commands.quality(command), submitted.stored() ? command.id() : null);
    }

    /**
     * The eight-status vocabulary of the network protocol; an approval wall
     * rides on the {@code APPROVAL_REQUIRED} reason code, a lapsed
     * deadline on {@code EXPIRED}.
     */
    static String status(CommandStore.State state, String code) {
        // PENDING_APPROVAL becomes APPROVAL_REQUIRED, DISPATCHING becomes INDETERMINATE and
        // CANCELLED becomes REJECTED, while the other listed states keep their own name. The
        // switch expression must cover every State, so a new constant has to be mapped here.
        return switch (state) {
            case CONFIRMED, ACCEPTED, FAILED, INDETERMINATE, DENIED, EXPIRED, PENDING_APPROVAL ->
                    switch (state) {
                        case PENDING_APPROVAL -> "APPROVAL_REQUIRED";
                        default -> state.name();
                    };
            case DISPATCHING -> "INDETERMINATE";
            case REJECTED -> rejected(code);
            case CANCELLED -> "REJECTED";
        };
    }

    private static String rejected(String code) {
        // A REJECTED command is refined by its reason code: TAG_PERMISSION gives DENIED, EXPIRED
        // gives EXPIRED, and null or any unlisted code gives REJECTED.
        if ("APPROVAL_REQUIRED".equals(code)) {
            return "APPROVAL_REQUIRED";
        }
        if ("EXPIRED".equals(code)) {
            return "EXPIRED";
        }
        if (code != null && DENIALS.contains(code)) {
            return "DENIED";
        }
        return "REJECTED";
    }

    /**
     * Reason codes that turn a REJECTED command into DENIED on the wire.
     */
    private static final Set<String> DENIALS =
            Set.of("PERMISSION_DENIED", "TAG_PERMISSION", "POLICY_DENIED");

    private static String denied(NetworkException.Code code) {
        return code == NetworkException.Code.NOT_FOUND ? "REJECTED" : "DENIED";
    }

    private static String message(NetworkException.Code code) {
        return code == NetworkException.Code.NOT_FOUND
                ? "No such signal" : "The signal's provider is not exported";
    }

    private static ObjectNode item(UUID signal, String status, String detail, String quality,
            UUID remoteCommandId) {
        ObjectNode node = WireJson.object();
        node.put("id", signal.toString());
        node.put("status", status);
        // quality and detail are left out when null, while remoteCommandId is always written, as
        // JSON null when absent.
        if (quality != null) {
            node.put("quality", quality);
        }
        if (detail != null) {
            node.put("detail", detail);
        }
        if (remoteCommandId == null) {
            node.putNull("remoteCommandId");
        } else {
            node.put("remoteCommandId", remoteCommandId.toString());
        }
        return node;
    }

    private static ArrayNode all(List<Item> items, String status, String detail, String quality) {
        ArrayNode out = WireJson.array();
        for (Item item : items) {
            out.add(item(item.signal(), status, detail, quality, null));
        }
        return out;
    }

    private static JsonNode stored(PeerStore.Claim claim, List<Item> items) {
        if (claim.outcome() != null) {
            return parse(claim.outcome());
        }
        // Nothing is stored yet, so the answer is built from the retry's own items.
        return all(items, "INDETERMINATE", "The same write is still in progress", null);
    }

    private static JsonNode parse(String outcome) {
        try {
            // A stored outcome that no longer parses surfaces as INTERNAL instead of an
            // IOException.
            return WireJson.MAPPER.readTree(outcome);
        } catch (IOException ex) {
            throw new NetworkException(NetworkException.Code.INTERNAL,
                    "The stored outcome is unreadable");
        }
    }

    private static String commandId(JsonNode args) {
        String key = args.path("commandId").asText("");
        // commandId must be non-blank and at most 128 characters; a missing field reads as empty
        // and is refused.
        if (key.isBlank() || key.length() > 128) {
            throw new NetworkException(NetworkException.Code.BAD_REQUEST,
                    "commandId is required");
        }
        return key;
    }

    private static List<Item> items(JsonNode args) {
        JsonNode list = args.path("items");
        // A missing or non-array items field is refused like an empty list.
        if (!list.isArray() || list.isEmpty() || list.size() > 256) {
            throw new NetworkException(NetworkException.Code.BAD_REQUEST,
                    "items must hold 1 to 256 writes");
        }
        List<Item> out = new ArrayList<>();
        for (JsonNode item : list) {
            // Ids and values are checked as they are read, so the first bad item fails the whole
            // request before anything is claimed.
            UUID signal = NetworkServing.uuid(item.path("id"), "items.id");
            TypedValue value;
            try {
                value = WireJson.parseTyped(item.path("value"));
            } catch (Failure failure) {
                throw new NetworkException(NetworkException.Code.BAD_REQUEST,
                        "items.value is not a typed value");
            }
            out.add(new Item(signal, value));
        }
        return out;
    }
}
