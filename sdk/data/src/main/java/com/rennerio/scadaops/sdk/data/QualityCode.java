/*
 * Lists the known quality codes, each with a numeric value from which its severity is derived
 * rather than stored. Values below 100 are good, 100 to 199 uncertain, and 200 and above bad.
 * Lookups go from number to constant through ofCode and from severity to its generic constant
 * through generic, which Quality.normalized uses as its fallback.
 */
package com.rennerio.scadaops.sdk.data;

/** Quality codes; the numeric range of a code determines its severity. */
public enum QualityCode {
  GOOD(0),
  GOOD_OVERRIDE(1),
  UNCERTAIN(100),
  UNCERTAIN_LAST_KNOWN_VALUE(101),
  UNCERTAIN_INITIAL_VALUE(102),
  UNCERTAIN_EU_EXCEEDED(103),
  UNCERTAIN_SENSOR_NOT_ACCURATE(104),
  BAD(200),
  BAD_NOT_CONNECTED(201),
  BAD_COMM_FAILURE(202),
  BAD_TIMEOUT(203),
  BAD_WAITING_FOR_INITIAL_DATA(204),
  BAD_DEVICE_FAILURE(210),
  BAD_DEVICE_BUSY(211),
  BAD_OUT_OF_SERVICE(212),
  BAD_DISABLED(213),
  BAD_ADDRESS_INVALID(220),
  BAD_TYPE_MISMATCH(221),
  BAD_CONFIGURATION(222),
  BAD_REFERENCE_NOT_FOUND(223),
  BAD_EXPRESSION_ERROR(224),
  BAD_ACCESS_DENIED(230),
  BAD_READ_ONLY(231),
  BAD_WRITE_REJECTED(232);

  /**
   * Numbers are sparse within each band, for example nothing between 204 and 210.
   */
  private final int code;

  QualityCode(int code) {
    this.code = code;
  }

  public int code() {
    return code;
  }

  public Quality.Severity severity() {
    // Computed on each call from the number, so a constant's severity always follows its band.
    return severityOf(code);
  }

  public boolean isGood() {
    return severity() == Quality.Severity.GOOD;
  }

  public static Quality.Severity severityOf(int code) {
    if (code < 0) throw new IllegalArgumentException("Quality code must not be negative");
    // For example, 103 is not below 100 but is below 200, giving UNCERTAIN, while 232 gives BAD.
    return code < 100 ? Quality.Severity.GOOD : code < 200 ? Quality.Severity.UNCERTAIN : Quality.Severity.BAD;
  }

  public static QualityCode ofCode(int code) {
    // Linear scan over all constants. A number inside a band with no constant, such as 205, still
    // throws.
    for (QualityCode value : values()) if (value.code == code) return value;
    throw new IllegalArgumentException("Unknown quality code " + code);
  }

  /** Generic code for the given severity. */
  public static QualityCode generic(Quality.Severity severity) {
    // Returns the band's base constant, whose numbers are 0, 100 and 200.
    return switch (severity) {
      case GOOD -> GOOD;
      case UNCERTAIN -> UNCERTAIN;
      case BAD -> BAD;
    };
  }
}
