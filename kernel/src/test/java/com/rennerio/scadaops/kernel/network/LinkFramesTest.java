/*
 * Drives a client session by hand: a recording websocket keeps the frames the session sends, and
 * the test feeds the peer's replies to receive. This covers the handshake, a failed call result
 * and a broken frame without any network. A second test checks how PeerSession.translate maps
 * failures to network codes.
 */
package com.rennerio.scadaops.kernel.network;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Failure;

import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class LinkFramesTest {

    /** Records what the session sends; the peer's answers are fed to the session by the test. */
    static final class Socket implements WebSocket {
        final List<String> sent = new ArrayList<>();
        /**
         * sendText is synchronized so concurrent sends append to the list one at a time; the other
         * sends complete at once and keep nothing.
         */
        @Override public synchronized CompletableFuture<WebSocket> sendText(CharSequence data, boolean last) {
            sent.add(data.toString());
            return CompletableFuture.completedFuture(this);
        }
        @Override public CompletableFuture<WebSocket> sendBinary(ByteBuffer data, boolean last) { return CompletableFuture.completedFuture(this); }
        @Override public CompletableFuture<WebSocket> sendPing(ByteBuffer message) { return CompletableFuture.completedFuture(this); }
        @Override public CompletableFuture<WebSocket> sendPong(ByteBuffer message) { return CompletableFuture.completedFuture(this); }
        @Override public CompletableFuture<WebSocket> sendClose(int statusCode, String reason) { return CompletableFuture.completedFuture(this); }
        @Override public void request(long n) {}
        @Override public String getSubprotocol() { return ""; }
        @Override public boolean isOutputClosed() { return false; }
        @Override public boolean isInputClosed() { return false; }
        @Override public void abort() {}
    }

    @Test
    void aResultWithAnUnknownCodeFailsTheCallAsInternalAndABrokenFrameEndsTheLink() throws Exception {
        LinkConfig config = LinkConfig.parse(UUID.randomUUID(),
                "{\"name\":\"plant-b\",\"endpoint\":\"https://peer.invalid\",\"peerFingerprint\":\"" + "ab".repeat(32) + "\"}");
        LinkCounters counters = new LinkCounters();
        ClientSession session = new ClientSession(config, counters, Clock.systemUTC(), new AtomicLong());
        Socket socket = new Socket();
        session.socket(socket);
        // The peer's hello is fed in first, and awaitHandshake then hands back that same frame.
        session.receive("{\"type\":\"hello\",\"protocol\":1}");
        assertEquals("hello", session.awaitHandshake(Duration.ofSeconds(1)).path("type").asText());
        session.establish(7, Set.of("signals.read"), "plant-b");
        try {
            CompletableFuture<JsonNode> bogus = session.call(Frames.frame("call").put("op", "signals.read"), Duration.ofSeconds(5));
            // The id is read from the first recorded frame, the call just sent, and the forged
            // result must echo it for the session to match it to the call.
            long first = Frames.parse(socket.sent.get(0)).path("id").asLong();
            // BOGUS is no network code, yet the call still fails, as INTERNAL, and the in-flight
            // counter drops back to zero.
            session.receive("{\"type\":\"result\",\"id\":" + first + ",\"ok\":false,\"error\":{\"code\":\"BOGUS\",\"message\":\"odd\"}}");
            assertEquals(NetworkException.Code.INTERNAL, code(bogus));
            assertEquals(0, counters.inflight());
            // A frame that is not JSON ends the link, and a call still pending then ends UNAVAILABLE.
            CompletableFuture<JsonNode> pending = session.call(Frames.frame("call").put("op", "signals.read"), Duration.ofSeconds(5));
            session.receive("{not json");
            assertFalse(session.live());
            assertEquals(NetworkException.Code.UNAVAILABLE, code(pending));
        } finally {
            // abort runs even when an assertion fails, so the session is always torn down.
            session.abort("test over");
        }
    }

    @Test
    void aForwardedCodeIsKeptOnlyWhenItNamesANetworkCode() {
        // A message that starts with the FORWARDED prefix names a network code: LOOP names one and
        // is kept, while BOGUS does not and the result is UNAVAILABLE.
        assertEquals(NetworkException.Code.LOOP,
                PeerSession.translate(new Failure(Failure.Code.UNAVAILABLE, PeerSession.FORWARDED + "LOOP")).code());
        assertEquals(NetworkException.Code.UNAVAILABLE,
                PeerSession.translate(new Failure(Failure.Code.UNAVAILABLE, PeerSession.FORWARDED + "BOGUS")).code());
        // Without the prefix, PERMISSION_DENIED maps to DENIED.
        assertEquals(NetworkException.Code.DENIED,
                PeerSession.translate(new Failure(Failure.Code.PERMISSION_DENIED, "no")).code());
    }

    /**
     * Joins the call, which must fail, and unwraps the NetworkException from the
     * CompletionException that join throws; a cause of any other type fails the cast.
     */
    private static NetworkException.Code code(CompletableFuture<JsonNode> call) {
        CompletionException failed = assertThrows(CompletionException.class, call::join);
        return ((NetworkException) failed.getCause()).code();
    }
}
