/*
 * Runs a full link between two generated gateway identities over a websocket on this machine.
 * Gateway B is served by Javalin, and each connection is handed to its own PeerSession. Gateway A
 * connects with a LinkChannel that expects B's key fingerprint. The test waits until the link is
 * pending, approves A on B, then checks one successful call that echoes the caller and one refused
 * call whose NOT_EXPORTED code crosses the link.
 */
package com.rennerio.scadaops.kernel.network;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.SystemSettings;

import io.javalin.Javalin;

import java.time.Clock;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.junit.jupiter.api.Test;

/** Gateway A links to gateway B over a real websocket on this machine, as NetworkRoutes serves it. */
class LinkLoopTest {

    @Test
    void aLinkWaitsForApprovalThenCarriesCallsAndTheirErrorCodes() throws Exception {
        NetworkIdentity a = NetworkIdentity.generate(UUID.randomUUID(), "plant-a");
        NetworkIdentity b = NetworkIdentity.generate(UUID.randomUUID(), "plant-b");
        GatewayNetwork served = new GatewayNetwork(b, SystemSettings.memory(), PeerStore.memory(), Clock.systemUTC(), "0.1.16");
        // The stub ops refuse signals.read with NOT_EXPORTED, answer any other call with the
        // caller's user and the route's hops, and refuse every stream as UNSUPPORTED.
        served.ops(new NetworkOps() {
            @Override public JsonNode call(Served s, String op, JsonNode args) {
                if (op.equals("signals.read")) {
                    throw new NetworkException(NetworkException.Code.NOT_EXPORTED, "not for you");
                }
                return Frames.object().put("user", s.caller().user()).put("hops", s.route().hops());
            }
            @Override public AutoCloseable open(Served s, String op, JsonNode args, Emitter emitter) {
                throw new NetworkException(NetworkException.Code.UNSUPPORTED, op);
            }
        });
        Javalin app = Javalin.create(cfg -> cfg.routes.ws(Frames.PATH, ws -> {
            ws.onConnect(ctx -> {
                Session jetty = ctx.session;
                // The transport's send blocks up to 30 seconds for Jetty to finish each write, and
                // close passes the code and reason straight to Jetty.
                PeerSession session = served.accept(new PeerSession.Transport() {
                    @Override public void send(String text) throws Exception {
                        Callback.Completable done = new Callback.Completable();
                        jetty.sendText(text, done);
                        done.get(30, TimeUnit.SECONDS);
                    }
                    @Override public void close(int code, String reason) {
                        jetty.close(code, reason, Callback.NOOP);
                    }
                }, String.valueOf(jetty.getRemoteSocketAddress()));
                ctx.attribute("peer", session);
                // The attribute is stored before opened runs, so onMessage can find the session
                // for any reply.
                session.opened();
            });
            ws.onMessage(ctx -> ((PeerSession) ctx.attribute("peer")).message(ctx.message()));
            ws.onClose(ctx -> ((PeerSession) ctx.attribute("peer")).closed());
        })).start("localhost", 0);
        // The endpoint is plain http with allowInsecure set, and the fingerprint is computed from
        // B's public key, so A expects exactly that key.
        LinkConfig config = LinkConfig.parse(UUID.randomUUID(), "{\"name\":\"plant-b\",\"endpoint\":\"http://localhost:"
                + app.port() + "\",\"allowInsecure\":true,\"peerFingerprint\":\"" + NetworkIdentity.fingerprintOf(b.publicKey()) + "\"}");
        try (LinkChannel link = new LinkChannel(a, config, Clock.systemUTC(), "0.1.16", 1, Duration.ofMillis(50))) {
            // Until B approves it, A sits as a PENDING peer on B; getFirst relies on A being B's
            // only peer.
            await(() -> link.state() == PeerChannel.State.PENDING_APPROVAL);
            PeerStore.Peer pending = served.peers().getFirst();
            assertEquals(PeerStore.State.PENDING, pending.state());
            served.approve(pending.id());
            await(() -> link.state() == PeerChannel.State.CONNECTED);
            assertEquals(b.gatewayId(), link.peerGatewayId());

            // The answer carries alice back, which shows that the Caller reaches the served side.
            JsonNode answer = link.call("providers.list", Frames.object(), new Caller("alice", java.util.List.of(), "CONSOLE"),
                    Duration.ofSeconds(5)).get(10, TimeUnit.SECONDS);
            assertEquals("alice", answer.path("user").asText());
            CompletionException refused = assertThrows(CompletionException.class,
                    () -> link.call("signals.read", Frames.object(), null, Duration.ofSeconds(5)).join());
            assertEquals(NetworkException.Code.NOT_EXPORTED, ((NetworkException) refused.getCause()).code());
        } finally {
            app.stop();
        }
    }

    /**
     * Polls every 20 ms and fails with "timed out" once 15 seconds have passed.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < until, "timed out");
            Thread.sleep(20);
        }
    }
}
