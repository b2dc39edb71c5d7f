/*
 * Exercises MemorySignalProvider through its SignalProvider contract with one provider definition
 * and two INT64 signals. The first test opens a session, publishes, reads, pages through browse
 * and checks that a session refuses a different actor. The second subscribes with a snapshot,
 * polls, overflows the subscription's capacity and recovers with resume. Each test builds a fresh
 * provider through the instance fields, and every session is opened before any publish, read or
 * subscribe call.
 */
package com.rennerio.scadaops.signals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.sdk.signals.SignalProvider.Delivery;
import com.rennerio.scadaops.sdk.signals.SignalProvider.Signal;
import com.rennerio.scadaops.sdk.signals.SignalProvider.SignalId;
import java.math.BigInteger;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class MemorySignalProviderTest {

    /**
     * A fixed instant, passed by publish as both of a sample's times, so the published samples do
     * not depend on the wall clock.
     */
    private static final Instant AT = Instant.parse("2026-01-01T00:00:00Z");
    private final SignalProvider.Provider definition =
            new SignalProvider.Provider(UUID.randomUUID(), new Digest("ab".repeat(32)), "{}");
    /**
     * Both signal ids carry the provider's resource id, so they belong to the definition the
     * sessions are opened with.
     */
    private final SignalId a = new SignalId(definition.resourceId(), UUID.randomUUID());
    private final SignalId b = new SignalId(definition.resourceId(), UUID.randomUUID());
    /**
     * The signals are registered b before a, so the path order that browse returns later cannot
     * come from this list's order.
     */
    private final MemorySignalProvider provider = new MemorySignalProvider(definition,
            List.of(new Signal(b, "Plant/b", TypedValue.Kind.INT64), new Signal(a, "Plant/a", TypedValue.Kind.INT64)),
            new MemorySignalProvider.Limits(10, 2, 10, 4, 1 << 20, 1 << 20), Clock.systemUTC());
    /**
     * The shared invocation has one fixed actor; sessions opened with it belong to that actor.
     */
    private final Invocation invocation = invocation(UUID.randomUUID());

    /**
     * Each call makes an invocation with a fresh request id, a time sixty seconds ahead and a
     * supplier that answers false; a new actor id gives a caller that does not own the session.
     */
    private static Invocation invocation(UUID actor) {
        return new Invocation(actor, UUID.randomUUID(), Instant.now().plusSeconds(60), () -> false);
    }

    private void publish(long value) {
        provider.publish(a.signalId(), new TypedValue(TypedValue.Kind.INT64, BigInteger.valueOf(value)),
                Quality.of(QualityCode.GOOD, null, null), AT, AT);
    }

    @Test
    void publishesReadsAndBrowses() {
        UUID session = provider.open(invocation, definition);
        publish(7);
        // Three ids are read: a has a published sample, b was never published and the third
        // belongs to no registered signal, which yields UNAVAILABLE and NOT_FOUND respectively.
        var results = provider.read(invocation, session, List.of(a, b, new SignalId(definition.resourceId(), UUID.randomUUID())));
        assertEquals(BigInteger.valueOf(7), results.get(0).sample().value().data());
        assertEquals(List.of(Failure.Code.UNAVAILABLE, Failure.Code.NOT_FOUND),
                List.of(results.get(1).error(), results.get(2).error()));

        // Page size one: the first page's cursor leads to the second page, and a null cursor on
        // the second marks the end of two signals.
        var first = provider.browse(invocation, session, null, 1);
        var second = provider.browse(invocation, session, first.nextCursor(), 1);
        assertEquals(List.of("Plant/a", "Plant/b"), List.of(first.signals().get(0).path(), second.signals().get(0).path()));
        assertNull(second.nextCursor());
        // Another actor cannot use the session.
        Failure denied = assertThrows(Failure.class, () -> provider.read(invocation(UUID.randomUUID()), session, List.of(a)));
        assertEquals(Failure.Code.PERMISSION_DENIED, denied.code());
    }

    @Test
    void subscribesPollsAndResyncs() {
        UUID session = provider.open(invocation, definition);
        publish(1);
        // The value 1 was published before subscribing, so the first poll is expected to deliver
        // only the later value 2.
        var snapshot = provider.snapshotSubscribe(invocation, session, List.of(a), 2);
        publish(2);
        var batch = provider.poll(invocation, session, snapshot.subscription(), snapshot.cursor(), 10);
        assertEquals(Delivery.CONTIGUOUS, batch.delivery());
        assertEquals(List.of(BigInteger.valueOf(2)), batch.events().stream().map(e -> e.sample().value().data()).toList());

        // Three more events overflow the capacity of two: the next poll asks for a resync.
        publish(3);
        publish(4);
        publish(5);
        var overflow = provider.poll(invocation, session, snapshot.subscription(), batch.cursor(), 10);
        assertEquals(Delivery.RESYNC_REQUIRED, overflow.delivery());
        // From the snapshot cursor four events wait, more than a capacity of three; the head resumes.
        assertEquals(Delivery.RESYNC_REQUIRED, provider.resume(invocation, session, List.of(a), snapshot.cursor(), 3).delivery());
        // Resuming from the overflow cursor, the head, leaves nothing waiting, so only the value
        // published afterwards comes back on the next poll.
        var resumed = provider.resume(invocation, session, List.of(a), overflow.cursor(), 10);
        publish(6);
        var next = provider.poll(invocation, session, resumed.subscription(), resumed.cursor(), 10);
        assertEquals(List.of(BigInteger.valueOf(6)), next.events().stream().map(e -> e.sample().value().data()).toList());
    }
}
