/*
 * Pairs an optional program with its diagnostics. The constructor ensures that a missing program
 * is always explained by at least one error.
 */
package com.rennerio.scadaops.expressions;

import java.util.List;

/** The outcome of a compilation: a program when it compiled, otherwise at least one error diagnostic. */
public record CompileResult(Program program, List<Diagnostic> diagnostics) {

  /** Throws IllegalArgumentException when a failed compilation carries no error diagnostic. */
  public CompileResult {
    diagnostics = List.copyOf(diagnostics);
    // Only the null-program case is checked; a non-null program may still come with warning or
    // error diagnostics.
    if (program == null && diagnostics.stream().noneMatch(Diagnostic::error)) {
      throw new IllegalArgumentException("A failed compilation needs an error diagnostic");
    }
  }

  public boolean ok() {
    // Success is judged only by the presence of a program, not by the diagnostics.
    return program != null;
  }
}
