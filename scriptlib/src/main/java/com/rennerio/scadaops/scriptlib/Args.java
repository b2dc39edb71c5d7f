/*
 * Parses one call's JSON argument text into a string-keyed map and offers typed readers for it:
 * text, boolean, bounded integer and string dict. Each reader returns its fallback when the name
 * is absent or null. Otherwise it accepts the value or throws an INVALID_CONFIGURATION failure
 * prefixed with the call's label. The namespaces build one Args per call and reuse invalid() so
 * their own checks report in the same form.
 */
package com.rennerio.scadaops.scriptlib;

import com.rennerio.scadaops.sdk.Failure;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The arguments of one function call, read strictly.
 *
 * <p>Every argument is checked for its type and its range, and anything outside of it is
 * refused as an invalid configuration naming the function and the argument.
 */
final class Args {

  private final String label;
  /**
   * Keys are in the parsed object's order, and a JSON null value is treated everywhere like an
   * absent key.
   */
  private final Map<String, Object> values;

  Args(String label, String json) {
    this.label = label;
    Object parsed;
    try {
      // Null or blank argument text counts as an empty object, so every optional reader falls back
      // to its default and every required one fails as missing.
      parsed = json == null || json.isBlank() ? Map.of() : Json.parse(json);
    } catch (IllegalArgumentException invalid) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, label + ": arguments are not JSON");
    }
    if (parsed instanceof Map<?, ?> map) {
      Map<String, Object> copy = new LinkedHashMap<>();
      // Keys go through String.valueOf so the map is String-keyed; keys that stringify alike
      // overwrite one another, the later winning.
      map.forEach((k, v) -> copy.put(String.valueOf(k), v));
      this.values = copy;
    } else {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION,
          label + ": arguments must be an object");
    }
  }

  String label() {
    return label;
  }

  boolean has(String name) {
    // A key present with a JSON null value counts as not given.
    return values.get(name) != null;
  }

  Object raw(String name) {
    return values.get(name);
  }

  String text(String name, String fallback) {
    Object value = values.get(name);
    if (value == null) {
      return fallback;
    }
    if (value instanceof String text) {
      return text;
    }
    // Numbers and booleans are accepted as text too.
    if (value instanceof BigDecimal || value instanceof Boolean) {
      // Lets a script pass 5 or true where text is expected and get "5" or "true".
      return String.valueOf(value);
    }
    throw invalid(name + " must be text");
  }

  String requiredText(String name) {
    String value = text(name, null);
    // An empty string is refused like a missing value, but whitespace-only text passes.
    if (value == null || value.isEmpty()) {
      throw invalid(name + " is required");
    }
    return value;
  }

  boolean bool(String name, boolean fallback) {
    Object value = values.get(name);
    if (value == null) {
      return fallback;
    }
    if (value instanceof Boolean flag) {
      return flag;
    }
    throw invalid(name + " must be true or false");
  }

  long integer(String name, long fallback, long min, long max) {
    Object value = values.get(name);
    if (value == null) {
      return fallback;
    }
    if (value instanceof BigDecimal number
        && (number.scale() <= 0 || number.stripTrailingZeros().scale() <= 0)) {
      // Both bounds are inclusive: with 100 and 60000, 100 passes and 99 is refused.
      if (number.compareTo(BigDecimal.valueOf(min)) < 0
          || number.compareTo(BigDecimal.valueOf(max)) > 0) {
        throw invalid(name + " must be between " + min + " and " + max);
      }
      return number.longValue();
    }
    throw invalid(name + " must be an integer");
  }

  /** A dict value as a string map; non-text values are rendered as JSON, null as empty. */
  Map<String, String> textMap(String name) {
    Object value = values.get(name);
    Map<String, String> out = new LinkedHashMap<>();
    if (value == null) {
      return out;
    }
    if (value instanceof Map<?, ?> map) {
      // A null value is kept under its key as "" rather than dropped.
      map.forEach((k, v) -> out.put(String.valueOf(k), v == null ? "" : stringOf(v)));
      return out;
    }
    throw invalid(name + " must be a dict");
  }

  private static String stringOf(Object value) {
    // Text passes through unquoted, and anything else (numbers, booleans, lists, dicts) is
    // rendered as JSON.
    return value instanceof String text ? text : Json.render(value);
  }

  /**
   * Returned rather than thrown, so callers write throw args.invalid(...) and their branch visibly
   * ends there.
   */
  Failure invalid(String detail) {
    return new Failure(Failure.Code.INVALID_CONFIGURATION, label + ": " + detail);
  }
}
