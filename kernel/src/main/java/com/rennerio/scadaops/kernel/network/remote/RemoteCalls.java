/*
 * Holds the current channel registry and turns calls on a link into futures or bounded blocking
 * results. `start` never throws for a link that is not running; it returns an already-failed
 * future, so fan-out code can await everything the same way. `await` limits each wait to the
 * timeout plus `GRACE` and converts every kind of failure into a `NetworkException`. `call` is
 * simply `start` followed by `await`.
 */
package com.rennerio.scadaops.kernel.network.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.network.Caller;
import com.rennerio.scadaops.kernel.network.NetworkException;
import com.rennerio.scadaops.kernel.network.PeerChannel;
import com.rennerio.scadaops.kernel.network.PeerChannels;

import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/// Shared machinery for the remote gateways: the live `PeerChannels` registry and
/// timeout-bounded call execution.
final class RemoteCalls {

    /// Slack added over the invocation deadline before the caller gives up waiting.
    private static final Duration GRACE = Duration.ofSeconds(1);

    /**
     * Volatile so a registry set on one thread is seen by callers on others.
     */
    private volatile PeerChannels channels;

    /// Channel registry (null until set).
    void channels(final PeerChannels channels) {
        this.channels = channels;
    }

    PeerChannels channels() {
        return channels;
    }

    /// The channel of `linkId` when it is running right now.
    Optional<PeerChannel> find(final UUID linkId) {
        // Read once into a local so the null check and the lookup use the same registry.
        final PeerChannels current = channels;
        // With no registry set, every link counts as not running.
        return current == null ? Optional.empty() : current.channel(linkId);
    }

    /// A link that is not running rejects immediately with UNAVAILABLE.
    PeerChannel channel(final UUID linkId) {
        return find(linkId).orElseThrow(() ->
                new NetworkException(NetworkException.Code.UNAVAILABLE, "Link not running"));
    }

    boolean connected(final UUID linkId) {
        return find(linkId).map(channel -> channel.state() == PeerChannel.State.CONNECTED).orElse(false);
    }

    String name(final UUID linkId) {
        // Falls back to the link's UUID text when the link is not running.
        return find(linkId).map(PeerChannel::name).orElse(linkId.toString());
    }

    /// Issues `op` on `linkId` and returns the pending call. A link that is not running yields
    /// an already-failed future so fan-out callers can treat "not available" uniformly with
    /// "did not answer".
    CompletableFuture<JsonNode> start(final UUID linkId, final String op, final ObjectNode args,
                                      final Caller caller, final Duration timeout) {
        try {
            // Catches both the not-running rejection and any NetworkException thrown by the
            // channel while starting the call; other exceptions propagate.
            return channel(linkId).call(op, args, caller, timeout);
        } catch (final NetworkException ex) {
            return CompletableFuture.failedFuture(ex);
        }
    }

    /// Blocking call with network-failure mapping and a bounded wait (deadline + grace).
    JsonNode call(final UUID linkId, final String op, final ObjectNode args,
                  final Caller caller, final Duration timeout) {
        return await(start(linkId, op, args, caller, timeout), timeout);
    }

    /// Waits for `call` up to deadline + [#GRACE], surfacing the peer's error and failing
    /// DEADLINE_EXCEEDED with a cancel when it is exceeded.
    static JsonNode await(final CompletableFuture<JsonNode> call, final Duration timeout) {
        try {
            // Example: a 5 s timeout waits 6000 ms. `max(0, …)` turns a negative result, such as
            // -3 s giving -2000, into zero, which only checks whether the call has already
            // finished.
            return call.get(Math.max(0, timeout.plus(GRACE).toMillis()), TimeUnit.MILLISECONDS);
        } catch (final ExecutionException ex) {
            throw network(ex.getCause());
        } catch (final CancellationException ex) {
            throw new NetworkException(NetworkException.Code.UNAVAILABLE, "Call cancelled");
        } catch (final TimeoutException ex) {
            // Cancels the future so it does not stay pending after the caller gives up.
            call.cancel(true);
            throw new NetworkException(NetworkException.Code.DEADLINE_EXCEEDED, "Call deadline passed");
        } catch (final InterruptedException ex) {
            // Restores the interrupt flag before reporting the failure.
            Thread.currentThread().interrupt();
            call.cancel(true);
            throw new NetworkException(NetworkException.Code.UNAVAILABLE, "Call interrupted");
        }
    }

    /// Collapses an arbitrary failure of the exchange: a typed network status passes through;
    /// anything else maps to a generic INTERNAL while the real cause is logged locally.
    static NetworkException network(final Throwable cause) {
        if (cause instanceof NetworkException network) return network;
        // Unwraps nested CompletionExceptions until a typed cause or a plain failure is found.
        if (cause instanceof CompletionException wrapped && wrapped.getCause() != null) {
            return network(wrapped.getCause());
        }
        System.getLogger(RemoteCalls.class.getName()).log(
                System.Logger.Level.WARNING, "Gateway network call failed", cause);
        return new NetworkException(NetworkException.Code.INTERNAL, "Call failed");
    }
}
