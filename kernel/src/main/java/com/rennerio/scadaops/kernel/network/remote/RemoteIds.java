/*
 * Maps each (local provider, remote ID) pair to a deterministic name-based UUID and remembers, in
 * a concurrent map owned by this instance, which pair produced each ID. The static derivation
 * needs no state; learn records the reverse mapping, resolve reads it, and forget drops every
 * entry of one provider.
 */
package com.rennerio.scadaops.kernel.network.remote;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stable local IDs for remote references.
 *
 * <p>IDs are name-derived from the local provider and the remote ID, so the
 * same pair always yields the same local ID; mapping back is kept in-process.
 */
public final class RemoteIds {

   /** What a local ID maps back to: local provider + remote ID. */
   public record Ref(UUID provider, String remoteId) {
   }

   private final Map<UUID, Ref> refs = new ConcurrentHashMap<>();

   /** The local ID for a (local provider, remote ID) pair. */
   public static UUID local(UUID localProvider, String remoteId) {
      // A version 3 (MD5) name UUID over a fixed prefix, the provider UUID text and the remote ID,
      // so the result is identical across instances and restarts.
      return UUID.nameUUIDFromBytes(
         ("com.rennerio.scadaops.network/" + localProvider + "/" + remoteId)
            .getBytes(StandardCharsets.UTF_8));
   }

   /** Learns the mapping and returns the local ID. */
   public UUID learn(UUID localProvider, String remoteId) {
      UUID localId = local(localProvider, remoteId);
      // A repeat learn of the same pair derives the same key and an equal Ref, so keeping the
      // first entry loses nothing.
      refs.putIfAbsent(localId, new Ref(localProvider, remoteId));
      return localId;
   }

   public Optional<Ref> resolve(UUID localId) {
      // Empty when the ID was never learned here, or its provider has since been forgotten.
      return Optional.ofNullable(refs.get(localId));
   }

   /** Forgets the mappings of a local provider. */
   public void forget(UUID localProvider) {
      refs.values().removeIf(ref -> ref.provider().equals(localProvider));
   }
}
