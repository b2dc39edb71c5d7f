/*
 * Carries one event's stage error message, with either an optional cause or an optional detail map
 * that StageTry merges into the wrapped error object.
 */
package com.rennerio.scadaops.pipelines;

import java.util.Map;

/** A runtime error in one event's transformation, optionally with a structured diagnosis. */
final class StageFailure extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /** Structured diagnosis a stage can attach. */
  private final transient Map<String, Object> detail;

  StageFailure(String message) {
    super(message);
    this.detail = null;
  }

  StageFailure(String message, Throwable cause) {
    super(message, cause);
    this.detail = null;
  }

  StageFailure(String message, Map<String, Object> detail) {
    super(message);
    this.detail = detail;
  }

  /** The structured diagnosis, when the failing stage attached one. */
  Map<String, Object> detail() {
    return detail;
  }
}
