/*
 * Declares the contract between a signal provider and its consumer: start hands over a Sink that
 * then receives descriptor snapshots, descriptor changes, samples and problem codes, write submits
 * write requests whose results come back through a callback, and close ends the source.
 */
package com.rennerio.scadaops.mqtt;

import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The consumed side of the signal bus: delivers descriptors and samples to a {@link Sink}
 * and accepts writes through {@link #write}.
 */
interface SignalSource extends AutoCloseable {

    /**
     * Registers the Sink that every later delivery goes to.
     */
    void start(Sink sink);

    /** Signal-type label for the given id. */
    String typeName(UUID descriptorId);

    /** The source provider's name. */
    String providerName();

    /** @param onComplete receives the results of the writes */
    void write(List<SignalProvider.WriteRequest> requests, Consumer<List<SignalProvider.WriteResult>> onComplete);

    /**
     * Redeclared without a throws clause, so callers, try-with-resources included, need not handle
     * the checked Exception of AutoCloseable.close.
     */
    @Override
    void close();

    /** Callbacks the source delivers onto. */
    interface Sink {

        void snapshot(Map<UUID, SignalDescriptor> descriptors);

        void changed(List<SignalDescriptor> updated, List<UUID> removed);

        void samples(List<Sample> samples);

        /** A source problem, reported rather than thrown. */
        void problem(String code);
    }
}
