/*
 * A value record whose compact constructor rejects bad ranges and messages, so every Diagnostic
 * that exists is valid.
 */
package com.rennerio.scadaops.expressions;

/**
 * One compile message with the source range it highlights.
 *
 * @param start the range start; never negative.
 * @param end the range end; never before {@code start}.
 * @param error true for an error, false otherwise.
 * @param message the message, 1 to 512 characters.
 */
public record Diagnostic(int start, int end, boolean error, String message) {

  /** Throws IllegalArgumentException for a bad range or a null, empty or too long message. */
  public Diagnostic {
    // The range may be empty (start equal to end), which matches CompileFailure collapsing an
    // inverted range.
    if (start < 0 || end < start) {
      throw new IllegalArgumentException("Invalid diagnostic range");
    }
    // Length is counted in UTF-16 chars, so a supplementary character uses two of the 512.
    if (message == null || message.isEmpty() || message.length() > 512) {
      throw new IllegalArgumentException("Diagnostic message must be 1 to 512 characters");
    }
  }
}
