/*
 * Summarises a type as an immutable record: its ids, name, revision and status are required, and
 * negative member or instance counts are rejected.
 */
package com.rennerio.scadaops.sdk.models;

import com.rennerio.scadaops.sdk.Digest;

import java.util.Objects;
import java.util.UUID;

/**
 * Resumen de un tipo: sus recuentos de miembros e instancias, su revisión y su estado.
 */
public record TypeSummary(
    UUID typeId, UUID providerId, String name, UUID parentTypeId,
    int memberCount, int instanceCount, Digest revision, Status status, String diagnostic) {

  public enum Status {
    OK,
    INVALID
  }

  public TypeSummary {
    Objects.requireNonNull(typeId);
    Objects.requireNonNull(providerId);
    Objects.requireNonNull(name);
    Objects.requireNonNull(revision);
    Objects.requireNonNull(status);
    // Zero counts are valid, and parentTypeId and diagnostic may be null.
    if (memberCount < 0 || instanceCount < 0) {
      throw new IllegalArgumentException("Invalid counts");
    }
  }
}
