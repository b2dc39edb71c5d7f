/*
 * An unchecked exception that carries the offset range a compile error covers.
 */
package com.rennerio.scadaops.expressions;

/** A compile-time failure with its source range. */
final class CompileFailure extends RuntimeException {

  private static final long serialVersionUID = 1L;

  final int start;
  final int end;

  CompileFailure(int start, int end, String message) {
    // A null cause, disabled suppression and no writable stack trace make the exception cheap to
    // throw.
    super(message, null, false, false);
    this.start = start;
    // An inverted range collapses to an empty one at start; for example, (5, 3) becomes (5, 5).
    this.end = Math.max(start, end);
  }
}
