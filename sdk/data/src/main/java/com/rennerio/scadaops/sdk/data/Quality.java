/*
 * Holds and validates the quality attached to a sample: a severity plus a required code text, with
 * optional diagnostic and provider status texts. Each text is length-capped and checked for paired
 * surrogates through TypedValue.text. The code text is free-form, so normalized maps it back to a
 * QualityCode only when name and severity both agree.
 */
package com.rennerio.scadaops.sdk.data;

import java.util.Objects;

public record Quality(Severity severity, String code, String diagnostic, String providerStatus) {
  public enum Severity { GOOD, UNCERTAIN, BAD }

  public Quality {
    Objects.requireNonNull(severity);
    // TypedValue.text throws on null, so the isEmpty check below never sees a null code.
    TypedValue.text(code, 256);
    if (code.isEmpty()) throw new IllegalArgumentException("Quality code required");
    if (diagnostic != null) TypedValue.text(diagnostic, 1024);
    if (providerStatus != null) TypedValue.text(providerStatus, 4096);
  }

  /** Creates a quality carrying the severity and name of the given code. */
  public static Quality of(QualityCode code, String diagnostic, String providerStatus) {
    return new Quality(code.severity(), code.name(), diagnostic, providerStatus);
  }

  /**
   * Returns the matching code only when both its name and severity agree. Otherwise falls back
   * to the generic code for this severity.
   */
  public QualityCode normalized() {
    // For example, code "BAD_TIMEOUT" with severity UNCERTAIN matches no constant, since
    // BAD_TIMEOUT is BAD, and yields UNCERTAIN.
    for (QualityCode value : QualityCode.values())
      if (value.name().equals(code) && value.severity() == severity) return value;
    return QualityCode.generic(severity);
  }
}
