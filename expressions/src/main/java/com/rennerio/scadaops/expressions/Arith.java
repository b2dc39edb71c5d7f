/*
 * Each factory switches on the operand kind once and returns a Compiler.BinOp lambda, so
 * evaluation calls the chosen lambda without checking the kind again. INT64 operations check for
 * overflow and zero divisors and throw EvalError.fail. FLOAT64 operations use plain double
 * arithmetic. Every other kind goes through the BigDecimal from Values.bd, and Values.dec wraps
 * the result.
 */
package com.rennerio.scadaops.expressions;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;

/**
 * Arithmetic for the arithmetic operators, chosen once by operand kind: INT64, FLOAT64, or decimal for any other
 * kind.
 */
final class Arith {

  private Arith() {}

  static Compiler.BinOp add(TypedValue.Kind t) {
    return switch (t) {
      case INT64 -> Arith::addInt;
      case FLOAT64 -> (a, b) -> Values.d(a) + Values.d(b);
      default -> (a, b) -> Values.dec(Values.bd(a).add(Values.bd(b)));
    };
  }

  static Compiler.BinOp sub(TypedValue.Kind t) {
    return switch (t) {
      case INT64 -> Arith::subInt;
      case FLOAT64 -> (a, b) -> Values.d(a) - Values.d(b);
      default -> (a, b) -> Values.dec(Values.bd(a).subtract(Values.bd(b)));
    };
  }

  static Compiler.BinOp mul(TypedValue.Kind t) {
    return switch (t) {
      case INT64 -> Arith::mulInt;
      case FLOAT64 -> (a, b) -> Values.d(a) * Values.d(b);
      default -> (a, b) -> Values.dec(Values.bd(a).multiply(Values.bd(b)));
    };
  }

  /** An INT64 '/' yields a double quotient; a decimal '/' divides with {@link Values#DIVISION}. */
  static Compiler.BinOp div(TypedValue.Kind t) {
    return switch (t) {
      case INT64 -> (a, b) -> {
            // Both operands are read before the zero check. Casting l to double before dividing
            // means 7 / 2 yields 3.5, not 3, and Long.MIN_VALUE / -1 cannot overflow.
            long r = Values.l(b), l = Values.l(a);
            if (r == 0) {
              throw EvalError.fail("Division by zero");
            }
            return (double) l / r;
          };
      // No zero check here: a double divisor of zero gives Infinity or NaN under Java rules
      // instead of an EvalError.
      case FLOAT64 -> (a, b) -> Values.d(a) / Values.d(b);
      default -> (a, b) -> {
              BigDecimal r = Values.bd(b);
              if (r.signum() == 0) {
                throw EvalError.fail("Division by zero");
              }
              return Values.dec(Values.bd(a).divide(r, Values.DIVISION));
            };
    };
  }

  /** '%' keeps the operand kind. */
  static Compiler.BinOp mod(TypedValue.Kind t) {
    return switch (t) {
      case INT64 -> (a, b) -> {
            long r = Values.l(b), l = Values.l(a);
            if (r == 0) {
              throw EvalError.fail("Division by zero");
            }
            // Java's % takes the dividend's sign, so -7 % 2 gives -1, and Long.MIN_VALUE % -1
            // gives 0 without throwing.
            return l % r;
          };
      case FLOAT64 -> (a, b) -> Values.d(a) % Values.d(b);
      default -> (a, b) -> {
              BigDecimal r = Values.bd(b);
              if (r.signum() == 0) {
                throw EvalError.fail("Division by zero");
              }
              // BigDecimal.remainder also takes the dividend's sign, which matches the INT64
              // branch.
              return Values.dec(Values.bd(a).remainder(r));
            };
    };
  }

  /** Overflow-checked long addition: {@code (x ^ r) & (y ^ r)} has the sign bit set exactly when the sum wrapped. */
  static Object addInt(Object a, Object b) {
    long x = Values.l(a), y = Values.l(b), r = x + y;
    // For example, x = Long.MAX_VALUE and y = 1 wrap to r = Long.MIN_VALUE. Both x ^ r and y ^ r
    // are then negative, so the AND is negative and the call throws.
    if (((x ^ r) & (y ^ r)) < 0) {
      throw EvalError.fail("Integer overflow");
    }
    return r;
  }

  /** Overflow-checked long subtraction: it wraps when the operands differ in sign and the result's sign differs from x. */
  static Object subInt(Object a, Object b) {
    long x = Values.l(a), y = Values.l(b), r = x - y;
    // For example, x = Long.MIN_VALUE and y = 1 wrap to r = Long.MAX_VALUE. Both x ^ y and x ^ r
    // are negative, so the call throws.
    if (((x ^ y) & (x ^ r)) < 0) {
      throw EvalError.fail("Integer overflow");
    }
    return r;
  }

  /** Long multiplication overflows exactly when the 128-bit product does not fit a long, i.e. when the high word is not just the low word's sign. */
  static Object mulInt(Object a, Object b) {
    long x = Values.l(a), y = Values.l(b);
    long hi = Math.multiplyHigh(x, y), lo = x * y;
    // For example, x = 2^62 and y = 2 give lo = Long.MIN_VALUE, so lo >> 63 is -1. The high word
    // hi is 0, and the mismatch throws.
    if (hi != (lo >> 63)) {
      throw EvalError.fail("Integer overflow");
    }
    return lo;
  }
}
