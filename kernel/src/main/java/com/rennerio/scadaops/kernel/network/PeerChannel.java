/*
 * Describes the caller's side of a link to one enrolled peer. A unary call resolves a future, a
 * stream delivers events and a terminal end to a listener, and state listeners see every health
 * transition. The channel and each stream report an epoch, which identifies the connection they
 * belong to.
 */
package com.rennerio.scadaops.kernel.network;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * One link to an enrolled peer: unary calls and streams addressed by
 * {@code op} name, plus the link's health.
 */
public interface PeerChannel {

    UUID linkId();

    String name();

    UUID peerGatewayId();

    /** The current health of the link. */
    State state();

    /** The epoch of the current connection. */
    long epoch();

    /** The operations the peer negotiated. */
    Set<String> capabilities();

    /** One unary call; the future resolves with the result body. */
    CompletableFuture<JsonNode> call(String op, ObjectNode args, Caller caller, Duration timeout);

    /** Opens one stream, delivering its events to the listener. */
    Stream open(String op, ObjectNode args, Caller caller, StreamListener listener);

    /** Fires on every state transition; returns a token whose close detaches it. */
    AutoCloseable onStateChange(Consumer<State> listener);

    enum State { DISABLED, CONNECTING, CONNECTED, DISCONNECTED, PENDING_APPROVAL, DENIED, INCOMPATIBLE, PEER_KEY_MISMATCH }

    /** One caller's stream in one epoch. */
    interface Stream extends AutoCloseable {

        /**
         * Passed to StreamListener.event, so one listener can tell several streams apart.
         */
        long id();

        /** The epoch the stream was opened in. */
        long epoch();

        @Override
        void close();
    }

    interface StreamListener {

        void event(long streamId, JsonNode event);

        void end(NetworkException error);
    }
}
