/*
 * The strict value coercion the drivers share: convert brings a TypedValue to another kind,
 * integral and text read it as a whole number or as text, and fit checks a number against a kind's
 * range. Each raises ConversionException rather than rounding integers or guessing. Modbus
 * RegisterCodec builds its register codec on this class.
 */
package com.rennerio.scadaops.driver;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Strict conversions between {@link TypedValue} kinds, with range validation.
 */
public class Values {

  protected Values() {
    // Static helpers; codecs may extend this class to call them by their short names.
  }

  /** Raised when a value cannot be converted, is out of range, or is unsupported. */
  public static final class ConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a conversion failure with a safe, human readable message.
     *
     * @param message clear diagnostic for plan validation, the frontend, or audit
     */
    public ConversionException(String message) {
      super(message);
    }
  }

  /**
   * Strictly converts a value to another type, rejecting lossy or ambiguous variants.
   *
   * @param value source value
   * @param target requested type
   * @return converted value of exactly {@code target}; identical source/target is returned as-is
   * @throws ConversionException on malformed text, invalid bools, out-of-range values or
   *     unsupported targets
   */
  public static TypedValue convert(TypedValue value, TypedValue.Kind target)
      throws ConversionException {
    // A value already of the target kind comes back as the same instance with no further checks.
    if (value.type() == target) {
      return value;
    }
    try {
      return switch (target) {
        case STRING -> new TypedValue(target, text(value));
        case BOOLEAN -> {
          BigInteger n = whole(value);
          // Only a value that equals exactly 0 or 1 is accepted; 1.0 becomes true, while 0.5 fails
          // toBigIntegerExact and is reported as out of range.
          if (n.signum() == 0 || n.equals(BigInteger.ONE)) {
            yield new TypedValue(target, n.signum() != 0);
          }
          throw new ConversionException("Not a boolean value");
        }
        // All integer kinds share whole. Malformed numeric text throws NumberFormatException, a
        // subclass of IllegalArgumentException, so the catch below reports it as out of range.
        case INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 ->
            new TypedValue(target, whole(value));
        case FLOAT32 -> {
          // A FLOAT64 source narrows directly instead of through its exact decimal expansion.
          if (value.type() == TypedValue.Kind.FLOAT64) {
            yield floatOf(target, (float) ((Double) value.data()).doubleValue(), value);
          }
          BigDecimal exact = decimal(value);
          float f = exact.floatValue();
          // Integer sources must convert exactly: 16777217 would become 16777216 as a float and is
          // rejected, while decimal and text sources may round.
          if (integer(value) && new BigDecimal(f).compareTo(exact) != 0) {
            throw new ConversionException("Integer not exactly representable as FLOAT32");
          }
          yield floatOf(target, f, value);
        }
        case FLOAT64 -> {
          if (value.type() == TypedValue.Kind.FLOAT32) {
            // Widening a float to a double is always exact, so no checks are needed.
            yield new TypedValue(target, (double) ((Float) value.data()));
          }
          BigDecimal exact = decimal(value);
          double d = exact.doubleValue();
          if (integer(value) && new BigDecimal(d).compareTo(exact) != 0) {
            throw new ConversionException("Integer not exactly representable as FLOAT64");
          }
          // Text such as "1e400" overflows to infinity and is rejected here.
          if (!Double.isFinite(d)) {
            throw new ConversionException("Value out of FLOAT64 range");
          }
          yield new TypedValue(target, d);
        }
        default -> throw new ConversionException("Unsupported target type " + target);
      };
    } catch (IllegalArgumentException | ArithmeticException e) {
      // ArithmeticException comes from exact conversions such as toBigIntegerExact, and
      // IllegalArgumentException includes number parsing failures.
      throw new ConversionException("Value out of range for " + target);
    }
  }

  private static TypedValue floatOf(TypedValue.Kind target, float f, TypedValue source)
      throws ConversionException {
    // A non-finite FLOAT64 source passes through; any other overflow to infinity is rejected.
    boolean sourceFinite = source.type() != TypedValue.Kind.FLOAT64
        || Double.isFinite((Double) source.data());
    // For example a FLOAT64 of 1e300 becomes infinity as a float and is rejected, while a FLOAT64
    // NaN or infinity is kept as the matching float.
    if (sourceFinite && !Float.isFinite(f)) {
      throw new ConversionException("Value out of FLOAT32 range");
    }
    return new TypedValue(target, f);
  }

  private static boolean integer(TypedValue value) {
    return switch (value.type()) {
      case BOOLEAN, INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 -> true;
      default -> false;
    };
  }

  private static BigInteger whole(TypedValue value) throws ConversionException {
    return switch (value.type()) {
      // Float and decimal sources must be whole numbers, so 2.5 throws ArithmeticException.
      // decimal and whole call each other only for kinds the other handles directly, so they
      // never loop.
      case BOOLEAN -> (Boolean) value.data() ? BigInteger.ONE : BigInteger.ZERO;
      case INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 -> (BigInteger) value.data();
      case STRING -> new BigInteger(((String) value.data()).trim());
      case FLOAT32, FLOAT64, DECIMAL -> decimal(value).toBigIntegerExact();
      default -> throw new ConversionException("Not a numeric value");
    };
  }

  private static BigDecimal decimal(TypedValue value) throws ConversionException {
    return switch (value.type()) {
      // The BigDecimal is the exact binary value, so 0.1f gives 0.100000001490116119384765625 and
      // not 0.1.
      case FLOAT32 -> finite(((Float) value.data()).floatValue());
      case FLOAT64 -> finite((Double) value.data());
      case STRING -> new BigDecimal(((String) value.data()).trim());
      case DECIMAL -> (BigDecimal) value.data();
      default -> new BigDecimal(whole(value));
    };
  }

  /**
   * BigDecimal has no NaN or infinity, so these values are refused with a clear message.
   */
  private static BigDecimal finite(double f) throws ConversionException {
    if (!Double.isFinite(f)) {
      throw new ConversionException("Non-finite value");
    }
    return new BigDecimal(f);
  }

  /** The value as text, for scalar kinds. */
  public static String text(TypedValue value) throws ConversionException {
    return switch (value.type()) {
      // Integers print as plain decimal digits and floats in Java's shortest round-trip form;
      // DECIMAL uses toPlainString to avoid exponent notation.
      case BOOLEAN, INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64, FLOAT32, FLOAT64 ->
          String.valueOf(value.data());
      case DECIMAL -> ((BigDecimal) value.data()).toPlainString();
      case STRING -> (String) value.data();
      default -> throw new ConversionException("Not a scalar value");
    };
  }

  /**
   * The value as a whole number.
   *
   * @throws ConversionException for a non-numeric value, a fraction or malformed numeric text
   */
  public static BigInteger integral(TypedValue value) throws ConversionException {
    try {
      return whole(value);
    } catch (IllegalArgumentException | ArithmeticException e) {
      throw new ConversionException("Not a whole number");
    }
  }

  /**
   * Returns the number when it lies within the range of the integer kind.
   *
   * @throws ConversionException when it does not
   */
  public static BigInteger fit(BigInteger number, TypedValue.Kind kind) throws ConversionException {
    try {
      // TypedValue checks the range of every integer kind on construction.
      new TypedValue(kind, number);
      return number;
    } catch (IllegalArgumentException e) {
      throw new ConversionException("Value out of range for " + kind);
    }
  }
}
