/*
 * Validates a system.session.sendMessage call and hands the result to the send function supplied
 * at construction. The checks run in a fixed order: function name, actor permission, type pattern,
 * payload size, then user names. The first check that fails ends the call before anything is sent.
 * The message carries the type, the payload rendered as JSON, and the set of resolved user ids.
 */
package com.rennerio.scadaops.scriptlib;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Identities;
import com.rennerio.scadaops.sdk.SessionMessages;
import com.rennerio.scadaops.sdk.scripts.ScriptNamespace;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * {@code system.session}: messages to the console sessions that are open now.
 *
 * <p>A script may send a typed message with an optional payload to every open
 * session, or to those of the named users. The permission check runs only for
 * a run that has an actor; a gateway-started run has none and is not checked.
 */
final class SessionNamespace implements ScriptNamespace {

    static final String NAME = "session";

    static final String SEND = "sessions.message";

    private final Directory directory;
    /**
     * Returns how many sessions got the message; when it is null, delivery is unavailable.
     */
    private final java.util.function.Function<SessionMessages.Message, Integer> send;

    SessionNamespace(Directory directory,
            java.util.function.Function<SessionMessages.Message, Integer> send) {
        this.directory = directory;
        this.send = send;
    }

    @Override
    public Descriptor descriptor() {
        return new Descriptor(NAME, "Messages to the console sessions that are open now",
                List.of(
                        new Function("sendMessage",
                                "Sends a message of a type (letters, digits, _ . -) with an optional payload "
                                        + "to the open sessions, or to those of the named users; returns how many got it.",
                                List.of(
                                        new Parameter("type", "string", true,
                                                "The message type the views' handlers hear"),
                                        new Parameter("payload", "object", false,
                                                "Any JSON value, at most 16 KiB"),
                                        new Parameter("users", "array", false,
                                                "Usernames; every open session when absent")),
                                "integer")));
    }

    @Override
    public String call(CallContext context, String function, String argsJson) {
        Args args = new Args("system.session." + function, argsJson);
        if (!function.equals("sendMessage")) {
            throw new Failure(Failure.Code.UNSUPPORTED, "system.session." + function);
        }
        // The permission check runs before any argument is read, so a denied caller gets the
        // permission failure rather than any argument error.
        if (context.actorId() != null && !directory.mayMessage(context.actorId())) {
            throw new Failure(Failure.Code.PERMISSION_DENIED,
                    "system.session.sendMessage: your roles do not let you send messages to sessions");
        }

        String type = args.requiredText("type");
        if (!SessionMessages.TYPE.matcher(type).matches()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "system.session.sendMessage: type must be letters, digits, _ . or -, starting with a letter");
        }

        Object payload = args.raw("payload");
        // The limit is measured on this rendered text, counted in Java chars: 16 × 1024 = 16384.
        String payloadJson = payload == null ? null : Json.render(payload);
        // 16 KiB
        if (payloadJson != null && payloadJson.length() > 16384) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "system.session.sendMessage: payload is larger than 16 KiB");
        }

        // Insertion order keeps the order of the names, and a name listed twice adds its id only
        // once.
        Set<UUID> users = new LinkedHashSet<>();
        Object named = args.raw("users");
        if (named != null) {
            if (!(named instanceof List<?> list)) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "system.session.sendMessage: users must be a list of usernames");
            }
            for (Object name : list) {
                // Each element is turned into text first, so a number 42 looks up the user 42; one
                // unknown name fails the whole call before anything is sent.
                Identities.User user = directory.byUsername(String.valueOf(name))
                        .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND,
                                "system.session.sendMessage: no user " + name));
                users.add(user.id());
            }
            // An explicit empty list returns 0 without sending, because an empty set is what an
            // absent users argument sends in order to reach every open session.
            if (users.isEmpty()) {
                return Json.render(0);
            }
        }

        // Checked after validation, so malformed calls fail on their arguments even where delivery
        // is unavailable.
        if (send == null) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "system.session.sendMessage: this gateway does not deliver session messages");
        }
        return Json.render(send.apply(new SessionMessages.Message(type, payloadJson, users)));
    }
}
