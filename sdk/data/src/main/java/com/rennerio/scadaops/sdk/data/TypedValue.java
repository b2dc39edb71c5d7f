/*
 * Describes a value tagged with its kind and checks, on construction, that the data object fits
 * that kind. Integer kinds hold BigInteger within their bit range, DECIMAL holds a BigDecimal with
 * exact scale and bounded precision, and BYTES holds canonical base64 text. ARRAY and STRUCT data
 * are copied and must contain only TypedValue children. measure then walks the whole tree to cap
 * depth and total node count.
 */
package com.rennerio.scadaops.sdk.data;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record TypedValue(Kind type, Object data, int precision, int scale) {
  public enum Kind {
    MISSING,
    NULL,
    BOOLEAN,
    STRING,
    BYTES,
    TIMESTAMP,
    DURATION,
    ENUM,
    INT8,
    UINT8,
    INT16,
    UINT16,
    INT32,
    UINT32,
    INT64,
    UINT64,
    DECIMAL,
    FLOAT32,
    FLOAT64,
    ARRAY,
    STRUCT
  }

  public TypedValue(Kind type, Object data) {
    this(type, data, 0, 0);
  }

  public TypedValue {
    Objects.requireNonNull(type);
    // Precision and scale carry meaning only for DECIMAL and must be zero otherwise.
    if (type != Kind.DECIMAL && (precision != 0 || scale != 0)) invalid();
    switch (type) {
      case MISSING, NULL -> {
        if (data != null) invalid();
      }
      case BOOLEAN -> {
        if (!(data instanceof Boolean)) invalid();
      }
      case STRING, ENUM -> {
        text(data, type == Kind.ENUM ? 256 : 1_048_576);
        // The cast is sound because text has already required a String.
        if (type == Kind.ENUM && ((String) data).isEmpty()) invalid();
      }
      case BYTES -> {
        // 1 MiB encodes to 4 × ceil(1,048,576 / 3) = 1,398,104 base64 characters.
        text(data, 1_398_104); // canonical base64 of 1 MiB
        byte[] bytes = Base64.getDecoder().decode((String) data);
        // Re-encoding must reproduce the input exactly, which rejects non-canonical forms such as
        // missing padding.
        if (bytes.length > 1_048_576 || !Base64.getEncoder().encodeToString(bytes).equals(data))
          invalid();
      }
      case TIMESTAMP -> {
        if (!(data instanceof Instant)) invalid();
      }
      case DURATION -> {
        // At most 127 magnitude bits, so the value fits a signed 128-bit integer.
        if (!(data instanceof BigInteger value) || value.bitLength() > 127) invalid();
      }
      case INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 -> {
        if (!(data instanceof BigInteger)) invalid();
        BigInteger value = (BigInteger) data;
        int bits =
            switch (type) {
              case INT8, UINT8 -> 8;
              case INT16, UINT16 -> 16;
              case INT32, UINT32 -> 32;
              default -> 64;
            };
        // Only the unsigned kinds' names begin with U.
        boolean unsigned = type.name().startsWith("U");
        BigInteger max =
            BigInteger.ONE.shiftLeft(unsigned ? bits : bits - 1).subtract(BigInteger.ONE);
        BigInteger min = unsigned ? BigInteger.ZERO : BigInteger.ONE.shiftLeft(bits - 1).negate();
        if (value.compareTo(min) < 0 || value.compareTo(max) > 0) invalid();
      }
      case DECIMAL -> {
        if (!(data instanceof BigDecimal) || precision < 1 || precision > 38 || scale < 0 || scale > precision) invalid();
        BigDecimal value = (BigDecimal) data;
        // Scale must match exactly: 1.50 passes with scale 2, but 1.5 (scale 1) fails. Precision
        // counts significant digits.
        if (value.scale() != scale || value.precision() > precision) invalid();
      }
      case FLOAT32 -> {
        if (!(data instanceof Float)) invalid();
      }
      case FLOAT64 -> {
        if (!(data instanceof Double)) invalid();
      }
      case ARRAY -> {
        if (!(data instanceof List<?> list) || list.size() > 10_000) invalid();
        // The record keeps this copy, so later changes to the caller's list do not reach it.
        // List.copyOf throws on null elements.
        data = List.copyOf((List<?>) data);
        // Each child has already passed its own constructor checks, so only its type is tested
        // here.
        for (Object value : (List<?>) data) if (!(value instanceof TypedValue)) invalid();
      }
      case STRUCT -> {
        if (!(data instanceof Map<?, ?> map) || map.size() > 10_000) invalid();
        // Map.copyOf likewise snapshots the map and rejects null keys and values.
        data = Map.copyOf((Map<?, ?>) data);
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
          text(entry.getKey(), 1024);
          if (!(entry.getValue() instanceof TypedValue)) invalid();
        }
      }
    }
    // A one-element array gives the recursion a shared counter, so the 10,000-node budget, root
    // included, covers the whole tree.
    int[] remaining = {10_000};
    measure(type, data, 1, remaining);
  }

  private static void measure(Kind kind, Object value, int depth, int[] remaining) {
    // Every node, leaves included, consumes one unit of budget, and nesting beyond 64 levels
    // fails.
    if (depth > 64 || --remaining[0] < 0) invalid();
    Collection<?> children =
        kind == Kind.ARRAY
            ? (List<?>) value
            : kind == Kind.STRUCT ? ((Map<?, ?>) value).values() : List.of();
    for (Object child : children) {
      TypedValue v = (TypedValue) child;
      measure(v.type, v.data, depth + 1, remaining);
    }
  }

  /**
   * Length is counted in UTF-16 chars, not code points.
   */
  public static void text(Object value, int max) {
    if (!(value instanceof String text) || text.length() > max) invalid();
    String checked = (String) value;
    for (int i = 0; i < checked.length(); i++) {
      char c = checked.charAt(i);
      if (Character.isHighSurrogate(c)) {
        // A high surrogate must be followed immediately by a low one. A trailing high surrogate or
        // a lone low surrogate throws.
        if (++i >= checked.length() || !Character.isLowSurrogate(checked.charAt(i))) invalid();
      } else if (Character.isLowSurrogate(c)) invalid();
    }
  }

  private static void invalid() {
    throw new IllegalArgumentException("Invalid or oversized typed value");
  }
}
