/*
 * A single-method callback, usable as a lambda, that applies a list of write requests to a named
 * signal provider for one invocation and returns write results.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.util.List;

@FunctionalInterface
public interface ModuleWrites {
    List<SignalProvider.WriteResult> write(String signalProviderName, Invocation invocation,
                                           List<SignalProvider.WriteRequest> writes);
}
