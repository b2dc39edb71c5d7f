/*
 * Lets a module push one typed JSON message to a set of users. Message checks its type name,
 * payload length and user list when it is built, and send takes the invocation along with the
 * message.
 */
package com.rennerio.scadaops.sdk;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Pushes one opaque JSON message to user sessions.
 */
public interface SessionMessages {

    /** The host service for module-to-UI message delivery. */
    NamespacedId SERVICE =
        new NamespacedId("com.rennerio.scadaops.sessions/messages");

    NamespacedId SEND =
        new NamespacedId("com.rennerio.scadaops/sessions.message");

    /**
     * The payload limit counts Java chars, not encoded bytes, so 16384 chars of non-ASCII text can
     * take more than 16 KiB once encoded.
     */
    int MAX_PAYLOAD_CHARS = 16 * 1024;
    int MAX_USERS = 1_000;
    /**
     * A letter followed by up to 63 letters, digits, underscores, dots or hyphens. "alarm.ack"
     * passes and "1x" fails.
     */
    Pattern TYPE = Pattern.compile("[A-Za-z][A-Za-z0-9_.-]{0,63}");

    int send(Invocation invocation, Message message);

    /**
     * A message type, its JSON payload and the users it addresses.
     */
    record Message(String type, String payloadJson, Set<UUID> users) {
        public Message {
            if (type == null || !TYPE.matcher(type).matches())
                throw new IllegalArgumentException(
                    "Message type must match " + TYPE);
            if (payloadJson != null && payloadJson.length() > MAX_PAYLOAD_CHARS)
                throw new IllegalArgumentException(
                    "Message payload is larger than " + MAX_PAYLOAD_CHARS + " characters");
            // A null payload is allowed, and null users becomes an empty set. Set.copyOf removes
            // duplicate ids before the 1000-user limit is applied.
            users = users == null ? Set.of() : Set.copyOf(users);
            if (users.size() > MAX_USERS)
                throw new IllegalArgumentException("A message names at most " + MAX_USERS + " users");
            users.forEach(Objects::requireNonNull);
        }
    }
}
