/*
 * Gives a module access to host-held secrets, read by id or stored under a purpose, with every
 * call tied to an invocation. find always throws an UNSUPPORTED Failure unless a host overrides
 * it.
 */
package com.rennerio.scadaops.sdk;

import java.util.Optional;
import java.util.UUID;

/** Scoped per-module secret access. */
public interface Secrets {
    /** Exact, module-scoped secret read. */
    Optional<byte[]> read(Invocation invocation, UUID secretId);

    /** Stores bytes for a purpose and returns an opaque reference. */
    UUID store(Invocation invocation, String purpose, byte[] value);

    /** Looks up the secret reference for a purpose; unsupported unless the host overrides it. */
    default Optional<UUID> find(Invocation invocation, String purpose) {
        throw new Failure(Failure.Code.UNSUPPORTED, "Secret lookup is not supported by this host");
    }
}
