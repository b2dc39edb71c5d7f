/*
 * Represents one reading of a signal: its typed value, quality, optional source time, required
 * receive time, an origin and a revision digest. The origin identifies the provider, an epoch and
 * a sequence number limited to the unsigned 64-bit range. The compact constructors reject any null
 * other than sourceTime.
 */
package com.rennerio.scadaops.sdk.data;

import java.math.BigInteger;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record Sample(
    UUID signalId,
    TypedValue value,
    Quality quality,
    /** Optional source timestamp; receiveTime is always required. */
    Instant sourceTime,
    Instant receiveTime,
    Origin origin,
    /** Lowercase hex digest of 64 characters. */
    String resourceRevision) {

  public record Origin(UUID providerId, UUID epoch, BigInteger sequence) {
    public Origin {
      Objects.requireNonNull(providerId);
      Objects.requireNonNull(epoch);
      Objects.requireNonNull(sequence);
      // A negative sequence fails signum, and values from 2^64 upward need 65 or more bits. 2^64-1
      // has bitLength 64 and passes.
      if (sequence.signum() < 0 || sequence.bitLength() > 64)
        throw new IllegalArgumentException("Sequence outside uint64");
    }
  }

  public Sample {
    Objects.requireNonNull(signalId);
    Objects.requireNonNull(value);
    Objects.requireNonNull(quality);
    Objects.requireNonNull(receiveTime);
    Objects.requireNonNull(origin);
    Objects.requireNonNull(resourceRevision);
    // String.matches needs the whole string to match, so uppercase digits or any other length are
    // rejected.
    if (!resourceRevision.matches("[0-9a-f]{64}"))
      throw new IllegalArgumentException("Revision digest required");
  }
}
