/*
 * Wraps one JSON-like object of a stage's settings, where numbers arrive as BigDecimal alongside
 * strings, booleans, lists and maps, and turns each field into a checked Java value. Every
 * accessor goes through raw, which records the key in seen, and done compares the map's keys
 * against that set. So done must be called after the last accessor, or a valid field that was
 * never read will be reported as unknown. Nested objects and arrays get child Cfg instances whose
 * prefix extends the parent's, so an error deep in the tree names its full path, such as
 * routes[1].name.
 */
package com.rennerio.scadaops.pipelines;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Reads one stage's configuration.
 *
 * <p>Every accessor checks the type and substitutes a default for an absent field. {@link #done}
 * rejects any field no accessor asked about, so a misspelled field name is reported rather than
 * silently ignored. References and expressions are compiled at the same time, so a syntax error is
 * reported against its field too.
 */
final class Cfg {

  /** A rejected field value, with the field it belongs to. */
  static final class Invalid extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;
    /**
     * The full path of the field, prefix included, so a caller can point at the field without
     * parsing the message.
     */
    final String field;

    Invalid(String field, String message) {
      super(message);
      this.field = field;
    }
  }

  /**
   * For a nested object it ends with a dot, as object and objects build it, so prefix + key reads
   * as a path.
   */
  private final String prefix;
  private final Map<String, Object> map;
  /**
   * Keys any accessor has looked up, whether or not they were present; done relies on it.
   */
  private final Set<String> seen = new HashSet<>();

  Cfg(String prefix, Map<String, Object> map) {
    this.prefix = prefix;
    // A null map reads as empty, so every accessor returns its fallback and done finds nothing to
    // reject.
    this.map = map == null ? Map.of() : map;
  }

  static Cfg of(String prefix, Object value, String field) {
    // An absent nested object behaves like an empty one rather than failing.
    if (value == null) return new Cfg(prefix, Map.of());
    if (value instanceof Map<?, ?> m) {
      @SuppressWarnings("unchecked")
      Map<String, Object> cast = (Map<String, Object>) m;
      return new Cfg(prefix, cast);
    }
    throw new Invalid(field, "must be an object");
  }

  String field(String key) {
    return prefix + key;
  }

  Invalid bad(String key, String message) {
    return new Invalid(field(key), message);
  }

  Object raw(String key) {
    // Recorded before the lookup, so even a missing or explicitly null key counts as asked about.
    seen.add(key);
    return map.get(key);
  }

  boolean has(String key) {
    // An explicit null counts as absent here, and the key is still marked seen.
    return raw(key) != null;
  }

  String string(String key, String fallback, int max) {
    Object v = raw(key);
    if (v == null) return fallback;
    if (v instanceof String s) {
      if (s.length() > max) throw bad(key, "is longer than " + max + " characters");
      return s;
    }
    throw bad(key, "must be a string");
  }

  String required(String key, int max) {
    var s = string(key, null, max);
    // A blank value, such as three spaces, is rejected like a missing one.
    if (s == null || s.isBlank()) throw bad(key, "is required");
    return s;
  }

  boolean bool(String key, boolean fallback) {
    Object v = raw(key);
    if (v == null) return fallback;
    if (v instanceof Boolean b) return b;
    throw bad(key, "must be true or false");
  }

  long integer(String key, long fallback, long min, long max) {
    Object v = raw(key);
    if (v == null) return fallback;
    if (v instanceof BigDecimal d) {
      long value;
      try {
        // Throws for a nonzero fractional part or a value beyond long's range; 2.0 passes as 2,
        // but 2.5 fails.
        value = d.longValueExact();
      } catch (ArithmeticException e) {
        throw bad(key, "must be an integer");
      }
      if (value < min || value > max)
        throw bad(key, "must be " + min + " to " + max);
      return value;
    }
    throw bad(key, "must be a number");
  }

  BigDecimal decimal(String key, BigDecimal fallback) {
    Object v = raw(key);
    if (v == null) return fallback;
    if (v instanceof BigDecimal d) return d;
    throw bad(key, "must be a number");
  }

  UUID uuid(String key) {
    // The cap of 36 is the canonical UUID length, so a longer string fails with the length message
    // before any parsing.
    var text = string(key, null, 36);
    if (text == null) return null;
    try {
      // UUID.fromString also accepts shortened groups such as 1-2-3-4-5; comparing its padded
      // toString with the lowercased input rejects those.
      var id = UUID.fromString(text);
      // Only the canonical form is accepted, in either case.
      if (!id.toString().equals(text.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException();
      return id;
    } catch (IllegalArgumentException e) {
      throw bad(key, "must be a UUID");
    }
  }

  String choice(String key, String fallback, String... allowed) {
    // An absent field yields the fallback, which is not itself checked against allowed.
    var s = string(key, null, 64);
    if (s == null) return fallback;
    for (var a : allowed) if (a.equals(s)) return s;
    throw bad(key, "must be one of " + String.join(", ", allowed));
  }

  /** A path, or null when it is not set or empty and not required. */
  String path(String key, boolean required) {
    var s = required ? required(key, 1024) : string(key, null, 1024);
    // An empty optional path is treated as unset; a required one never gets here empty, because
    // required rejects blanks.
    if (s == null || s.isEmpty()) return null;
    var problem = Paths.problem(s);
    if (problem != null) throw bad(key, problem);
    return s;
  }

  Expr expression(String key) {
    var source = required(key, 4096);
    try {
      return Expr.compile(source);
    } catch (IllegalArgumentException e) {
      // The compiler's message is kept but tied to this field's path.
      throw bad(key, e.getMessage());
    }
  }

  Template template(String key, boolean required) {
    var source = required ? required(key, 2048) : string(key, null, 2048);
    if (source == null) return null;
    try {
      return Template.parse(source);
    } catch (IllegalArgumentException e) {
      throw bad(key, e.getMessage());
    }
  }

  List<String> strings(String key, int maxItems, int maxLength) {
    Object v = raw(key);
    if (v == null) return List.of();
    if (v instanceof List<?> list) {
      if (list.size() > maxItems) throw bad(key, "has more than " + maxItems + " entries");
      var out = new ArrayList<String>();
      for (var item : list) {
        // One bad entry fails the whole list rather than being skipped.
        if (!(item instanceof String s) || s.isEmpty() || s.length() > maxLength)
          throw bad(key, "entries must be non-empty strings of at most " + maxLength);
        out.add(s);
      }
      return List.copyOf(out);
    }
    throw bad(key, "must be an array of strings");
  }

  Cfg object(String key) {
    // The child prefix ends with a dot, so key b inside object a reports as a.b.
    return of(prefix + key + ".", raw(key), field(key));
  }

  List<Cfg> objects(String key, int maxItems) {
    Object v = raw(key);
    if (v == null) return List.of();
    if (v instanceof List<?> list) {
      if (list.size() > maxItems) throw bad(key, "has more than " + maxItems + " entries");
      var out = new ArrayList<Cfg>();
      for (int i = 0; i < list.size(); i++) {
        // Each element gets its own indexed path, such as routes[1], and its fields report as
        // routes[1].name.
        String at = prefix + key + "[" + i + "]";
        out.add(of(at + ".", list.get(i), at));
      }
      return out;
    }
    throw bad(key, "must be an array of objects");
  }

  Map<String, String> stringMap(String key, int maxEntries, int maxLength) {
    Object v = raw(key);
    if (v == null) return Map.of();
    if (v instanceof Map<?, ?> m) {
      if (m.size() > maxEntries) throw bad(key, "has more than " + maxEntries + " entries");
      var out = new LinkedHashMap<String, String>();
      for (var e : m.entrySet())
        if (e.getValue() instanceof String s && s.length() <= maxLength)
          out.put(e.getKey().toString(), s);
        else throw bad(key, "entry '" + e.getKey() + "' must be a string");
      return out;
    }
    throw bad(key, "must be an object of strings");
  }

  /** Refuses any field that no accessor asked about. */
  void done() {
    // Only this object's own keys are checked; each nested Cfg needs its own done call.
    for (var key : map.keySet()) if (!seen.contains(key)) throw new Invalid(field(key), "is not a known field");
  }

}
