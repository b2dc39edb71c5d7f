package com.rennerio.scadaops.kernel.http;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.FeatureBackend;
import com.rennerio.scadaops.kernel.network.Caller;
import com.rennerio.scadaops.kernel.network.ExportPolicy;
import com.rennerio.scadaops.kernel.network.NetworkOps;
import com.rennerio.scadaops.kernel.network.NetworkRoute;
import com.rennerio.scadaops.kernel.network.PeerStore;
import com.rennerio.scadaops.sdk.Invocation;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class NetworkWritesTest {

    @Test
    void aPeerWithReadAccessIsRefusedItsWriteAndTheRefusalIsReplayed() throws Exception {
        UUID provider = UUID.randomUUID();
        UUID signal = UUID.randomUUID();
        ExportPolicy policy = ExportPolicy.parse("{\"providers\":{\"" + provider + "\":\"READ\"}}");
        Instant now = Instant.now();
        PeerStore store = PeerStore.memory();
        PeerStore.Peer peer = store.seen("ab".repeat(32), UUID.randomUUID(), "plant-a", "peer", now);
        peer = store.policy(peer.id(), policy).orElseThrow();
        Caller caller = new Caller("alice", List.of(), "CONSOLE");
        NetworkOps.Served served = new NetworkOps.Served(peer, caller,
                new NetworkRoute(1, List.of(UUID.randomUUID()), caller), now, now.plusSeconds(10), 1);
        PeerAccess access = new PeerAccess(new PeerAccess.Directory() {
            @Override public List<FeatureBackend.Listed> tagProviders() { return List.of(); }
            @Override public JsonNode tagProviderBody(UUID id) { return null; }
            @Override public Map<UUID, UUID> providersOf(Collection<UUID> ids) { return Map.of(signal, provider); }
            @Override public Invocation invocation(UUID peerId, String peerName, String user, UUID role,
                    boolean write, Instant deadline) { return null; }
        }, served);
        NetworkWrites writes = new NetworkWrites(() -> store, () -> now,
                (invocation, requests, reason) -> fail("a refused write must not be submitted"));
        JsonNode args = WireJson.MAPPER.readTree("{\"commandId\":\"c-1\",\"items\":[{\"id\":\"" + signal
                + "\",\"value\":{\"type\":\"BOOLEAN\",\"value\":true}}]}");

        JsonNode outcome = writes.write(access, args);
        assertEquals("DENIED", outcome.get(0).path("status").asText());
        assertEquals(outcome, writes.status(access, args));
        assertEquals(outcome, writes.write(access, args));
    }
}
