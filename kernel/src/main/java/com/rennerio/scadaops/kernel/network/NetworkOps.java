/*
 * Defines the serving side of a link. A dispatcher hands each incoming frame to call, for a single
 * result, or to open, for a stream, and passes a Served record carrying the peer, caller, route,
 * timing and connection epoch. A stream reports through an Emitter and stops when its returned
 * handle is closed. NONE refuses every operation.
 */
package com.rennerio.scadaops.kernel.network;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * The callee side of a link: a served frame becomes a call or a stream run
 * under the given {@link Served} context.
 */
public interface NetworkOps {

    /** Runs one call; the result travels back as the frame's {@code result}. */
    JsonNode call(Served served, String op, JsonNode args);

    /** Runs one stream; the returned handle stops it. */
    AutoCloseable open(Served served, String op, JsonNode args, Emitter emitter);

    /** What the dispatcher knows about one served call. */
    record Served(PeerStore.Peer peer, Caller caller, NetworkRoute route, Instant received,
                  Instant deadline, long epoch) {

        /** The export policy of the serving peer. */
        public ExportPolicy policy() {
            // Read from the serving peer's record rather than stored in this one.
            return peer.policy();
        }
    }

    /** Delivers one stream's events and its terminal end. */
    interface Emitter {

        void event(JsonNode event);

        void end(NetworkException error);

        boolean signals(int signals);
    }

    /** Points an active subscription at a new set of ids. */
    interface Subscription extends AutoCloseable {

        void set(Served served, List<UUID> cells);

        @Override
        void close();
    }

    /** The fail-closed backend: every operation is refused as unsupported. */
    NetworkOps NONE = new NetworkOps() {
        @Override
        public JsonNode call(Served served, String op, JsonNode args) {
            // The refusal names the requested op, for example "read is not served". Both methods
            // throw instead of returning, so callers never receive a null result or handle.
            throw new NetworkException(NetworkException.Code.UNSUPPORTED, op + " is not served");
        }

        @Override
        public AutoCloseable open(Served served, String op, JsonNode args, Emitter emitter) {
            throw new NetworkException(NetworkException.Code.UNSUPPORTED, op + " is not served");
        }
    };
}
