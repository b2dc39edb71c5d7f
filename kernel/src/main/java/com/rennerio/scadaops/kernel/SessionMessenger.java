/*
 * Validates and forwards session messages: send rejects null arguments, runs the check, parses any
 * payload as JSON and then hands users, type, payload and the invocation's actor to the sink,
 * returning the sink's count. The check and the sink are swapped at runtime through checkWith and
 * deliverTo and sit in volatile fields, so a send in flight uses whichever was set when it read
 * them. KEY and DESCRIPTOR are the constants under which this service is exposed.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.SessionMessages;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The kernel's implementation of {@link SessionMessages}: it runs the configured check on the
 * invocation, requires the payload to be JSON and hands the message to an injected {@link Sink}.
 *
 * <p>Unwired, the sink delivers to nobody and reports zero deliveries, and the check accepts every
 * invocation.
 */
public final class SessionMessenger implements SessionMessages
{
    /** Where deliveries go: who receives it, what it is, what it says, who sent it. */
    @FunctionalInterface
    public interface Sink
    {
        /**
         * The returned count is passed back by send unchanged.
         */
        int deliver(Set<UUID> users, String type, String payloadJson, UUID actor);
    }

    /** Service key for the session messages contract. */
    public static final ServiceKey<SessionMessages> KEY =
        new ServiceKey<>(SessionMessages.SERVICE, SessionMessages.class, SessionMessages.SEND);

    /** Descriptor of this service, hashed over an empty configuration. */
    public static final ExtensionDescriptor DESCRIPTOR = new ExtensionDescriptor(
        SessionMessages.SERVICE, SessionMessages.SERVICE, "1.0",
        CanonicalJson.sha256("{}".getBytes(StandardCharsets.UTF_8)), Set.of(SessionMessages.SEND));

    /**
     * Used only to parse for validation; the parsed tree is discarded and the original string is
     * delivered.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Volatile so a sink set on one thread is seen by sending threads without locking; the default
     * reports zero deliveries.
     */
    private volatile Sink sink = (users, type, payload, from) -> 0;
    private volatile Consumer<Invocation> check = i -> {};

    /** Wires the delivery mechanism; {@code null} restores the sink that delivers to nobody. */
    public void deliverTo(Sink sink)
    {
        this.sink = sink != null ? sink : (u, t, p, f) -> 0;
    }

    /** Sets the check run on every invocation; {@code null} restores the check that accepts all. */
    public void checkWith(Consumer<Invocation> check)
    {
        this.check = check != null ? check : i -> {};
    }

    /**
     * Runs the check first, then validates the payload as JSON and delivers the message. Returns the
     * number of deliveries reported by the sink.
     */
    @Override
    public int send(final Invocation invocation, final SessionMessages.Message message)
    {
        // Both arguments are required before the check runs.
        if (invocation == null || message == null)
        {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invocation and message required");
        }
        // A Consumer can only reject by throwing, so a rejected invocation ends here before
        // payload validation or delivery.
        check.accept(invocation);
        // A null payload skips validation and reaches the sink as null.
        if (message.payloadJson() != null)
        {
            try
            {
                // Example: {"a":1} parses and passes, while the text not json throws and is
                // reported as a Failure.
                JSON.readTree(message.payloadJson());
            }
            catch (Exception malformed)
            {
                // Every exception from parsing maps to the same Failure, and the parser's message
                // is dropped.
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Message payload must be JSON");
            }
        }
        // Users and type are forwarded without checks here; the sink decides what they mean.
        return sink.deliver(message.users(), message.type(), message.payloadJson(), invocation.actorId());
    }
}
